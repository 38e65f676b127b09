/*
 * Runs a three-lane side-view battle between up to three heroes and a wave of enemies. startBattle
 * loads the wave's enemy stats from per-wave tables and packs the active heroes into the lanes.
 * After that the caller runs update and paint each tick. update reads held keys to start charges,
 * heals and lane shifts, then moves heroes and enemies through numbered state machines that share
 * per-lane arrays indexed 0..2. It returns true once one side has no hp left. The two sides meet
 * in startAttack, which decides who lands a hit, and in popup slots that paint draws as rising
 * damage numbers.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BattleScene {
  public SpriteImage[] heroSprites;
  public SpriteImage barSprite;
  public SpriteImage[] enemySprites;
  public SpriteImage shadowSprite;
  /**
   * Ground y of each lane: 70, 108 and 146, so lanes are 38 pixels apart. Sprites stand on this
   * row because frameHeight is subtracted when they are drawn.
   */
  private int[] laneY;
  private int laneMid;
  /**
   * y of each lane's hp readout in paint; the number is drawn 8 above it and the bar 5 above it.
   */
  private static final int[] enemyRowY = new int[] { 0xa3, 0xb2, 0xc1 };
  /**
   * Set when the lane's enemy starts advancing; cleared when the lane's hero walks back home.
   */
  public boolean[] attacking;
  /**
   * Set when the lane's hero charges; cleared when the lane's enemy gets back to its start, or by
   * startBattle.
   */
  public boolean[] hitFlag;
  /**
   * Counts painted frames; drives the two-frame walk cycle and the heal blink.
   */
  public int frameCount;
  /**
   * Popup slots: 0..2 show damage dealt to the enemy in that lane, and 3..5 show damage taken by
   * the hero in lane slot-3.
   */
  public int[] damageShown;
  /**
   * Painted frames left for each popup; 0 means hidden.
   */
  public int[] popTimer;
  public int[] popX;
  public int[] popY;
  public int[] heroDefense;
  public int[] heroAttack;
  // Hero states: 98 = empty slot, 99 = defeated
  public int[] actionState;
  public int[] heroType;
  public int[] hp;
  public int[] maxHp;
  /**
   * Lane index each hero had when the battle began; swapSlots carries it along with the hero.
   */
  public int[] slotOrder;
  public int heroCount;
  public int[] moveSpeed;
  public int[] actionTimer;
  public int[] heroX;
  public int[] heroY;
  /**
   * Sum of the wave's starting enemy hp. For example wave 2 has 3 enemies of 3 hp, so 9.
   */
  public int totalHp;
  public int enemyAttack;
  // Enemy states: 98 = empty slot, 99 = defeated
  public int[] enemyState;
  public int[] enemyHp;
  public int enemyCount;
  /**
   * Pixels an enemy moves per tick, taken from enemySpeedTable and possibly reduced in
   * startBattle.
   */
  public int moveStep;
  /**
   * Ticks an enemy has spent in state 4 or 5 since startAttack reset it.
   */
  public int[] stateTimer;
  public int attackInterval;
  /**
   * Enemy x per lane; enemies start at 8 and advance rightward toward heroX.
   */
  public int[] posX;
  private int stageIndex;
  /**
   * Enemies per wave, indexed like the four stat tables. All five tables hold 35 entries, so
   * waveIndex runs 0..34.
   */
  public int[] waveSizes = new int[] { 1, 2, 3, 1, 2, 2, 1, 2, 3, 1, 2, 2, 2, 2, 3, 1, 2, 3, 1, 1, 2,
      3, 2, 2, 3, 2, 2, 3, 2, 3, 2, 2, 3, 2,
      1 };
  public int[] enemyAttackTable;
  public int[] enemyHpTable;
  public int[] enemySpeedTable;
  public int[] attackIntervalTable;
  public int bombCount;
  public DialogueView input;
  public Random random;
  /**
   * When true, paint draws nothing. update sets it first and clears it only if the battle goes on.
   */
  public boolean idle;
  /**
   * True when hero 2 or hero 3 joined; selects which lane-shift rules update applies.
   */
  public boolean hasPartners;

  /**
   * Fills the per-wave stat tables, sizes the per-lane arrays to 3 and the popup arrays to 6, and
   * creates the sprites. The 9 enemy sets are chosen by the enemyType passed to startBattle.
   */
  public BattleScene() {
    this.enemyAttackTable = new int[] { 1, 2, 2, 1, 2, 3, 3, 3, 3, 6, 6, 6, 10, 9, 8, 3, 2, 2, 7, 12, 10, 8, 20, 30, 20, 6,
        6, 6, 8, 4, 8, 4,
        6, 0, 30 };
    this.enemyHpTable = new int[] { 2, 4, 3, 2, 3, 3, 2, 2, 8, 12, 12, 12, 15, 13, 12, 4, 4, 4, 45, 20, 18, 16, 30, 24,
        18, 3, 3, 4, 14, 8, 10, 1, 10, 3, 60 };
    this.enemySpeedTable = new int[] { 5, 4, 5, 3, 4, 4, 4, 3, 3, 9, 8, 8, 8, 7, 6, 8, 7, 7, 13, 12, 10, 10, 14, 10, 10,
        8, 9, 8, 7, 4, 8, 3,
        5, 3, 18 };
    this.attackIntervalTable = new int[] { 5, 6, 7, 18, 12, 7, 10, 7, 3, 5, 7, 10, 9, 4, 1, 7, 4, 4, 4, 4, 6, 8, 2, 2,
        2, 4, 6, 8, 6, 4, 5, 1,
        1, 10, 5 };
    this.hasPartners = false;
    this.enemyHp = new int[3];
    this.enemyState = new int[3];
    this.stageIndex = 0;
    this.enemySprites = new SpriteImage[9];
    this.posX = new int[3];
    this.stateTimer = new int[3];
    this.hitFlag = new boolean[3];
    this.barSprite = null;
    this.heroAttack = new int[3];
    this.heroDefense = new int[3];
    this.hp = new int[3];
    this.maxHp = new int[3];
    this.moveSpeed = new int[3];
    this.actionState = new int[3];
    this.attacking = new boolean[3];
    this.heroSprites = new SpriteImage[3];
    this.heroType = new int[3];
    this.heroX = new int[3];
    this.heroY = new int[3];
    this.actionTimer = new int[3];
    this.slotOrder = new int[3];
    this.totalHp = 0;

    this.damageShown = new int[6];
    this.popX = new int[6];
    this.popY = new int[6];
    this.popTimer = new int[6];

    this.laneMid = 108;
    this.laneY = new int[3];
    this.laneY[0] = 70;
    this.laneY[1] = this.laneMid;
    this.laneY[2] = 146;
    this.idle = true;
    this.frameCount = 0;

    for (int k = 0; k < 9; k++) {
      if (k + 1 == 1) {
        this.enemySprites[k] = new SpriteImage(83257, 3, 2, false);
      }
      if (k + 1 == 2) {
        this.enemySprites[k] = new SpriteImage(81800, 3, 2, false);
      }
      if (k + 1 == 3) {
        this.enemySprites[k] = new SpriteImage(80380, 3, 2, false);
      }
      if (k + 1 == 4) {
        this.enemySprites[k] = new SpriteImage(78757, 3, 2, false);
      }
      if (k + 1 == 5) {
        this.enemySprites[k] = new SpriteImage(77337, 3, 2, false);
      }
      if (k + 1 == 6) {
        this.enemySprites[k] = new SpriteImage(75798, 3, 2, false);
      }
      if (k + 1 == 7) {
        this.enemySprites[k] = new SpriteImage(74573, 3, 2, false);
      }
      if (k + 1 == 8) {
        this.enemySprites[k] = new SpriteImage(72974, 3, 2, false);
      }
      if (k + 1 == 9) {
        this.enemySprites[k] = new SpriteImage(71453, 3, 2, false);
      }
    }

    // Hero sprites are indexed by heroType, not by lane.
    this.heroSprites[0] = new SpriteImage(70272, 3, 2, true);
    this.heroSprites[1] = new SpriteImage(69087, 3, 2, true);
    this.heroSprites[2] = new SpriteImage(67945, 3, 2, true);
    this.shadowSprite = new SpriteImage(58639, 1, 1, true);
    new SpriteImage(28585, 4, 1, true);
    this.barSprite = new SpriteImage(67725, 1, 1, true);
  }

  /**
   * Resets the scene for one wave. A hero's argument group is used only when its flag is true and
   * its hp is above 0. waveIndex selects every enemy stat (0..34), and enemyType selects the enemy
   * sprite set (0..8).
   */
  public final void startBattle(int waveIndex, int enemyType, boolean hero1Active, int hero1Attack,
      int hero1Defense, int hero1Hp, int hero1MaxHp, int hero1Speed, boolean hero2Active, int hero2Attack,
      int hero2Defense, int hero2Hp, int hero2MaxHp, int hero2Speed, boolean hero3Active, int hero3Attack,
      int hero3Defense, int hero3Hp, int hero3MaxHp, int hero3Speed, int bombs, DialogueView view) {
    if (hero1Hp <= 0) {
      hero1Active = false;
    }
    if (hero2Hp <= 0) {
      hero2Active = false;
    }
    if (hero3Hp <= 0) {
      hero3Active = false;
    }
    this.input = view;
    this.enemyCount = this.waveSizes[waveIndex];
    this.bombCount = bombs;
    this.random = new Random();
    this.totalHp = 0;
    // All three lanes are cleared first, so a smaller wave keeps no enemy from the previous
    // battle.
    for (int k = 0; k < 3; k++) {
      this.enemyState[k] = 98;
      this.enemyHp[k] = 0;
    }
    for (int k = 0; k < this.enemyCount; k++) {
      // Slots beyond enemyCount keep enemyHp 0 and state 98.
      this.enemyHp[k] = this.enemyHpTable[waveIndex];
      this.totalHp += this.enemyHpTable[waveIndex];
      this.enemyState[k] = 0;
      this.posX[k] = 8;
      this.hitFlag[k] = false;
    }
    for (int k = 0; k < 3; k++) {
      // Heroes start at x 136 on their own lane row; update's state 3 treats that x as home.
      this.heroX[k] = 136;
      this.heroY[k] = this.laneY[k];
      this.attacking[k] = false;
      // Both arrays start as the identity; the packing below overwrites heroType.
      this.heroType[k] = k;
      this.slotOrder[k] = k;
    }
    for (int k = 0; k < 6; k++) {
      this.popTimer[k] = 0;
    }
    this.enemyAttack = this.enemyAttackTable[waveIndex];
    this.moveStep = this.enemySpeedTable[waveIndex];
    this.attackInterval = this.attackIntervalTable[waveIndex];
    int partners = 0;
    if (hero2Active) {
      partners++;
    }
    if (hero3Active) {
      partners++;
    }
    // Enemies move slower when more heroes take part
    if (this.moveStep > 4 && partners == 1) {
      // For example, speed 9 with one partner becomes 9/2+1 = 5, and with two partners 9/3+2 = 5.
      // Speeds of 4 or less with one partner, or 5 or less with two, are kept.
      this.moveStep = this.moveStep / 2 + 1;
    }
    if (this.moveStep > 5 && partners == 2) {
      this.moveStep = this.moveStep / 3 + 2;
    }
    this.stageIndex = enemyType;
    int loadedCount = 0;
    for (int k = 0; k < 9; k++) {
      if (this.enemySprites[k].loaded) {
        loadedCount++;
      }
    }
    // Keep at most two enemy sprite sets in memory
    if (loadedCount > 2) {
      for (int k = 0; k < 9; k++) {
        if (this.enemySprites[k].loaded) {
          this.enemySprites[k].unload();
          k = 9;
        }
      }
    }
    this.heroCount = 0;
    this.hasPartners = false;
    if (hero1Active) {
      // Active heroes fill lanes from 0 upward in the order hero 1, 2, 3.
      this.heroAttack[this.heroCount] = hero1Attack;
      this.heroDefense[this.heroCount] = hero1Defense;
      this.hp[this.heroCount] = hero1Hp;
      this.maxHp[this.heroCount] = hero1MaxHp;
      this.heroType[this.heroCount] = 0;
      this.actionState[this.heroCount] = 0;
      this.moveSpeed[this.heroCount] = hero1Speed;
      this.heroCount++;
    }
    if (hero2Active) {
      this.hasPartners = true;
      this.heroAttack[this.heroCount] = hero2Attack;
      this.heroDefense[this.heroCount] = hero2Defense;
      this.hp[this.heroCount] = hero2Hp;
      this.maxHp[this.heroCount] = hero2MaxHp;
      this.heroType[this.heroCount] = 1;
      this.actionState[this.heroCount] = 0;
      this.moveSpeed[this.heroCount] = hero2Speed;
      this.heroCount++;
    }
    if (hero3Active) {
      this.hasPartners = true;
      this.heroAttack[this.heroCount] = hero3Attack;
      this.heroDefense[this.heroCount] = hero3Defense;
      this.hp[this.heroCount] = hero3Hp;
      this.maxHp[this.heroCount] = hero3MaxHp;
      this.heroType[this.heroCount] = 2;
      this.actionState[this.heroCount] = 0;
      this.moveSpeed[this.heroCount] = hero3Speed;
      this.heroCount++;
    }
    // Gives the empty lanes the unused types, so heroType is a permutation of 0..2 across all
    // three lanes. For example, only hero 2 gives [1,0,2]. restoreSlotOrder relies on this.
    if (this.heroCount == 1) {
      if (hero2Active) {
        this.heroType[1] = 0;
        this.heroType[2] = 2;
      }
      if (hero3Active) {
        this.heroType[1] = 0;
        this.heroType[2] = 1;
      }
    }
    if (this.heroCount == 2) {
      if (hero1Active && hero2Active) {
        this.heroType[2] = 2;
      }
      if (hero1Active && hero3Active) {
        this.heroType[2] = 1;
      }
      if (hero2Active && hero3Active) {
        this.heroType[2] = 0;
      }
    }
    // Empty lanes get hp 0, so updateAllies counts them as dead; paint also skips their readout
    // because of state 98.
    while (this.heroCount < 3) {
      this.hp[this.heroCount] = 0;
      this.actionState[this.heroCount++] = 98;
    }
  }

  /**
   * Each live popup is drawn, then moved up 2 px and jittered sideways. The timer counts painted
   * frames, so popups only age while paint runs. nextInt can be negative, so the remainder is
   * -2..2 and the jitter -3..1.
   */
  private void drawPoppingNumbers(Graphics g) {
    for (int k = 0; k < 6; k++) {
      if (this.popTimer[k] > 0) {
        this.popTimer[k]--;
        this.input.drawNumber(g, this.popX[k], this.popY[k], this.damageShown[k]);
        this.popY[k] -= 2;
        this.popX[k] += this.random.nextInt() % 3 - 1;
      }
    }
  }

  /**
   * enemyHp is the lane's enemy hp, drawn beside its bar. Hero k's heroAttack is taken from it.
   */
  private void enemyTakeDamage(int enemyIdx) {
    this.enemyHp[enemyIdx] -= this.heroAttack[enemyIdx];
    if (this.enemyHp[enemyIdx] <= 0) {
      // State 99 is matched by no case in updateEnemies and by no branch in paint's enemy drawing.
      this.enemyState[enemyIdx] = 99;
    }
    showDamageNumber(enemyIdx, this.heroAttack[enemyIdx]);
  }

  /**
   * Hero k loses enemyAttack minus its heroDefense, never below 0; for example enemyAttack 6
   * against heroDefense 4 costs 2 hp. hp is clamped at 0 and the slot becomes 99. The popup goes to slot k+3.
   */
  private void damageAlly(int allyIdx) {
    int d;
    if ((d = this.enemyAttack - this.heroDefense[allyIdx]) > 0) {
      this.hp[allyIdx] -= d;
      if (this.hp[allyIdx] <= 0) {
        this.actionState[allyIdx] = 99;
        this.hp[allyIdx] = 0;
      }
    } else {
      d = 0;
    }
    showDamageNumber(allyIdx + 3, d);
  }

  /**
   * Draws enemies, heroes, hp readouts, the bomb counter and then popups, so popups sit on top.
   * frameCount advances only when something is drawn.
   */
  public final void paint(Graphics g) {
    if (this.idle) {
      return;
    }

    for (int k = 0; k < this.enemyCount; k++) {
      // Idle, advancing and retreating enemies alternate frames 0/1. State 4 shows frames 3,3,4,4
      // as stateTimer runs 0..3, and state 5 holds frame 2.
      if (this.enemyState[k] == 0 || this.enemyState[k] == 1 || this.enemyState[k] == 3) {
        this.enemySprites[this.stageIndex].drawFrame(g, this.posX[k],
            this.laneY[k] - this.enemySprites[this.stageIndex].frameHeight, this.frameCount >> 2 & 1);
      } else if (this.enemyState[k] == 4) {
        this.enemySprites[this.stageIndex].drawFrame(g, this.posX[k],
            this.laneY[k] - this.enemySprites[this.stageIndex].frameHeight, 3 + (this.stateTimer[k] >> 1));
      } else if (this.enemyState[k] == 5) {
        this.enemySprites[this.stageIndex].drawFrame(g, this.posX[k],
            this.laneY[k] - this.enemySprites[this.stageIndex].frameHeight, 2);
      }
    }
    for (int k = 0; k < this.heroCount; k++) {
      int type = this.heroType[k];
      // Heroes in these states are drawn at their moving y (heroY); while clashing (4, 5) they
      // sit on their lane row. The frame alternates 0/1 every 4 painted frames.
      if (this.actionState[k] == 0 || this.actionState[k] == 1 || this.actionState[k] == 3
          || this.actionState[k] == 6 || this.actionState[k] == 7 || this.actionState[k] == 8) {
        this.heroSprites[type].drawFrame(g, this.heroX[k],
            this.heroY[k] - this.heroSprites[type].frameHeight, this.frameCount >> 2 & 1);
      } else if (this.actionState[k] == 4) {
        this.heroSprites[type].drawFrame(g, this.heroX[k],
            this.laneY[k] - this.heroSprites[type].frameHeight, 3 + (this.actionTimer[k] >> 1));
      } else if (this.actionState[k] == 5) {
        this.heroSprites[type].drawFrame(g, this.heroX[k],
            this.laneY[k] - this.heroSprites[type].frameHeight, 2);
      }
      // A healing hero (state 8) is overlaid with the shadow sprite on alternate pairs of frames,
      // so it blinks.
      if (this.actionState[k] == 8 && (this.frameCount >> 1 & 1) == 0) {
        this.shadowSprite.draw(g, this.heroX[k], this.heroY[k] - this.heroSprites[type].frameHeight);
      }
    }
    for (int k = 0; k < this.enemyCount; k++) {
      // An enemy's number and bar disappear once its hp is 0 or less.
      if (this.enemyHp[k] > 0) {
        this.input.drawNumber(g, 29, enemyRowY[k] - 8, this.enemyHp[k]);
        this.barSprite.draw(g, 11, enemyRowY[k] - 5);
      }
    }
    for (int k = 0; k < 3; k++) {
      // Every non-empty lane gets a readout, including defeated heroes, which show 0.
      if (this.actionState[k] != 98) {
        this.input.drawNumberAligned(g, -17, enemyRowY[k] - 8, this.hp[k], 8);
        this.barSprite.drawAligned(g, -11, enemyRowY[k] - 5, 8);
      }
    }

    // Bomb icon and the remaining bombCount.
    this.shadowSprite.drawAligned(g, -90 - this.shadowSprite.frameWidth - 2 + 6, 173, 8);
    this.input.drawNumberAligned(g, -69, 170, this.bombCount, 8);

    drawPoppingNumbers(g);
    this.frameCount++;
  }

  /**
   * Runs one tick: keys first, then heroes, then enemies. As soon as all heroes or all enemies
   * have hp 0 or less, it puts the lanes back in type order and returns true. Heroes are checked
   * first, so the enemies of that tick do not move once the party falls.
   */
  public final boolean update() {
    this.idle = true;
    for (int k = 0; k < 3; k++) {
      // Key 5 sends every idle hero whose lane holds an enemy (state below 98) into a charge.
      if (this.input.digitKeysHeld[5] && this.actionState[k] == 0 && this.enemyState[k] < 98) {
        this.actionState[k] = 1;
        this.hitFlag[k] = true;
      }
      // Each idle hero uses one bomb, so with three idle heroes key 0 can spend three in one tick.
      // A hero that key 5 just sent charging is no longer in state 0 and spends none.
      if (this.input.digitKeysHeld[0] && this.actionState[k] == 0 && this.bombCount > 0) {
        this.bombCount--;
        this.actionState[k] = 8;
        this.actionTimer[k] = 15;
      }
    }
    // Without partners, down puts lanes 0 and 1 into state 7 and up puts lanes 1 and 2 into state
    // 6.
    if (!this.hasPartners) {
      System.out.println("b1");
      if (this.input.digitKeysHeld[8] || this.input.downPressed) {
        // A shift needs both lanes' enemies near their start, dead or retreating, and both heroes
        // idle or dead. The limit is 38*3/moveStep + 8; for example, moveStep 5 gives 114/5 = 22,
        // so 30.
        int limit = (this.laneY[1] - this.laneY[0]) * 3 / this.moveStep;
        limit += 8;
        if ((this.posX[0] < limit || this.enemyHp[0] <= 0 || this.enemyState[0] == 3)
            && (this.posX[1] < limit || this.enemyHp[1] <= 0 || this.enemyState[1] == 3)
            && (this.actionState[0] == 0 || this.hp[0] <= 0) && (this.actionState[1] == 0 || this.hp[1] <= 0)
            && (this.hp[1] > 0 || this.actionState[2] != 6)) {
          if (this.hp[0] > 0) {
            this.actionState[0] = 7;
          }
          if (this.hp[1] > 0) {
            this.actionState[1] = 7;
          }
        }
      }
      if (this.input.digitKeysHeld[2] || this.input.upPressed) {
        int limit = (this.laneY[2] - this.laneY[1]) * 3 / this.moveStep;
        limit += 8;
        if ((this.posX[1] < limit || this.enemyHp[1] <= 0 || this.enemyState[1] == 3)
            && (this.posX[2] < limit || this.enemyHp[2] <= 0 || this.enemyState[2] == 3)
            && (this.actionState[1] == 0 || this.hp[1] <= 0) && (this.actionState[2] == 0 || this.hp[2] <= 0)
            && (this.hp[1] > 0 || this.actionState[0] != 7)) {
          if (this.hp[1] > 0) {
            this.actionState[1] = 6;
          }
          if (this.hp[2] > 0) {
            this.actionState[2] = 6;
          }
        }
      }
    } else {
      System.out.println("b2");
      // With partners, the two lanes move in opposite directions (7 down, 6 up), so their heroes
      // trade places.
      if (this.input.digitKeysHeld[8] || this.input.downPressed) {
        int limit = (this.laneY[1] - this.laneY[0]) * 3 / this.moveStep;
        limit += 8;
        if ((this.posX[0] < limit || this.enemyHp[0] <= 0 || this.enemyState[0] == 3)
            && (this.posX[1] < limit || this.enemyHp[1] <= 0 || this.enemyState[1] == 3)
            && (this.actionState[0] == 0 || this.hp[0] <= 0) && (this.actionState[1] == 0 || this.hp[1] <= 0)
            && (this.hp[1] > 0 || this.actionState[2] != 6)) {
          if (this.hp[0] > 0) {
            this.actionState[0] = 7;
          }
          if (this.hp[1] > 0) {
            this.actionState[1] = 6;
          }
        }
      }
      if (this.input.digitKeysHeld[2] || this.input.upPressed) {
        int limit = (this.laneY[2] - this.laneY[1]) * 3 / this.moveStep;
        limit += 8;
        if ((this.posX[1] < limit || this.enemyHp[1] <= 0 || this.enemyState[1] == 3)
            && (this.posX[2] < limit || this.enemyHp[2] <= 0 || this.enemyState[2] == 3)
            && (this.actionState[1] == 0 || this.hp[1] <= 0) && (this.actionState[2] == 0 || this.hp[2] <= 0)
            && (this.hp[1] > 0 || this.actionState[0] != 7)) {
          if (this.hp[1] > 0) {
            this.actionState[1] = 7;
          }
          if (this.hp[2] > 0) {
            this.actionState[2] = 6;
          }
        }
      }
    }
    if (updateAllies()) {
      restoreSlotOrder();
      return true;
    }
    if (updateEnemies()) {
      restoreSlotOrder();
      return true;
    }
    this.idle = false;
    return false;
  }

  /**
   * Advances every enemy lane one tick and reports whether none has hp above 0. hp is read before
   * this tick's moves, and damage here only reaches heroes.
   */
  private boolean updateEnemies() {
    boolean allDead = true;
    for (int k = 0; k < this.enemyCount; k++) {
      if (this.enemyHp[k] > 0) {
        allDead = false;
      }
      switch (this.enemyState[k]) {
        case 0:
          // Roughly one chance in attackInterval per tick, and only while the lane's hero is idle,
          // charging or healing; an interval of 1 attacks at once.
          if (this.random.nextInt() % this.attackInterval == 0 && (this.actionState[k] == 0
              || this.actionState[k] == 8 || this.actionState[k] == 1)) {
            this.enemyState[k] = 1;
            this.attacking[k] = true;
          }
          break;
        case 1:
          this.posX[k] += this.moveStep;
          // The clash starts when the enemy's right edge passes heroX; if the lane's hero is dead
          // the enemy turns back instead.
          if (this.posX[k] + this.enemySprites[this.stageIndex].frameWidth > this.heroX[k] && this.hp[k] > 0) {
            startAttack(k);
          }
          if (this.hp[k] <= 0) {
            this.enemyState[k] = 3;
          }
          break;
        case 3:
          // Back at x 8 the enemy is idle again and its lane's hitFlag is cleared.
          if (this.posX[k] <= 8) {
            this.hitFlag[k] = false;
            this.enemyState[k] = 0;
          } else {
            this.posX[k] -= this.moveStep;
          }
          break;
        case 4:
          // The hit lands on the fourth tick in state 4; state 5 only waits five ticks and then
          // retreats.
          if (++this.stateTimer[k] == 4) {
            damageAlly(k);
            this.enemyState[k] = 3;
          }
          break;
        case 5:
          if (++this.stateTimer[k] == 5) {
            this.enemyState[k] = 3;
          }
          break;
        default:
          break;
      }
    }
    return allDead;
  }

  /**
   * Heroes' counterpart of updateEnemies, plus lane shifts (6 up, 7 down) and healing (8). Empty
   * lanes hold hp 0, so allDead is true when no lane has hp above 0.
   */
  private boolean updateAllies() {
    boolean allDead = true;
    for (int k = 0; k < 3; k++) {
      if (this.hp[k] > 0) {
        allDead = false;
      }
      switch (this.actionState[k]) {
        case 1:
          // A charging hero moves left by its moveSpeed until it overlaps the lane's enemy sprite.
          this.heroX[k] -= this.moveSpeed[k];
          if (this.heroX[k] < this.posX[k] + this.enemySprites[this.stageIndex].frameWidth) {
            startAttack(k);
          }
          break;
        case 3:
          // Home is x 136, the start position set by startBattle.
          if (this.heroX[k] >= 136) {
            this.attacking[k] = false;
            this.actionState[k] = 0;
          } else {
            this.heroX[k] += this.moveSpeed[k];
          }
          break;
        case 4:
          if (++this.actionTimer[k] == 4) {
            enemyTakeDamage(k);
            this.actionState[k] = 3;
          }
          break;
        case 5:
          if (++this.actionTimer[k] == 5) {
            this.actionState[k] = 3;
          }
          break;
        case 6:
          this.heroY[k] -= 3;
          // Moves up 3 px per tick. The move completes only if the hero above is dead; that lane
          // becomes idle with this hero's data, and this lane becomes empty (98).
          if (this.hp[k - 1] <= 0 && this.heroY[k] < this.laneY[k - 1]) {
            this.heroY[k] = this.laneY[k - 1];
            this.heroY[k - 1] = this.laneY[k];

            this.actionState[k - 1] = 0;
            this.actionState[k] = 98;
            swapSlots(k - 1, k);
          }
          break;
        case 7:
          this.heroY[k] += 3;
          // heroY values are set crosswise, and then swapSlots exchanges them with the rest of the
          // data, so each slot ends on its own lane row. The lane left behind is idle only if the
          // hero it receives is alive.
          if (this.heroY[k] > this.laneY[k + 1]) {
            this.heroY[k] = this.laneY[k + 1];
            this.heroY[k + 1] = this.laneY[k];
            if (this.hp[k + 1] > 0) {
              this.actionState[k] = 0;
            } else {
              this.actionState[k] = 98;
            }
            this.actionState[k + 1] = 0;
            swapSlots(k, k + 1);
          }
          break;
        case 8:
          // After 15 ticks of healing the hero's hp returns to maxHp.
          if (--this.actionTimer[k] == 0) {
            this.hp[k] = this.maxHp[k];

            this.actionState[k] = 0;
          }
          break;
        default:
          break;
      }
    }
    return allDead;
  }

  // Swaps heroes back into the order given by their types.
  private void restoreSlotOrder() {
    // Because heroType is a permutation of 0..2, the three checks sort any arrangement. For
    // example, [2,1,0] becomes [2,0,1], then [0,2,1], then [0,1,2].
    if (this.heroType[2] == 0) {
      swapSlots(1, 2);
    }
    if (this.heroType[1] == 0) {
      swapSlots(0, 1);
    }
    if (this.heroType[1] == 2) {
      swapSlots(1, 2);
    }
  }

  /**
   * Enemy-lane popups appear at the enemy's posX and hero popups at heroX, each on the lane row
   * minus the sprite height. They live 20 painted frames, and a new value in the same slot
   * replaces the old popup. A damage of 0 still shows.
   */
  private void showDamageNumber(int battleSlot, int damage) {
    this.damageShown[battleSlot] = damage;
    if (battleSlot < 3) {
      this.popX[battleSlot] = this.posX[battleSlot];
      this.popY[battleSlot] = this.laneY[battleSlot] - this.enemySprites[this.stageIndex].frameHeight;
    } else {
      this.popX[battleSlot] = this.heroX[battleSlot - 3];
      this.popY[battleSlot] = this.laneY[battleSlot - 3] - this.heroSprites[battleSlot - 3].frameHeight;
    }
    this.popTimer[battleSlot] = 20;
  }

  /**
   * Starts a clash in one lane for both sides. Each side defaults to state 5, which only waits,
   * and is raised to 4, which deals a hit, if it came far enough: the hero at x 94 or less, the
   * enemy at 50 or more. So both, one or neither may land. For example, a hero still at home (136)
   * never hits.
   */
  private void startAttack(int enemyIdx) {
    this.stateTimer[enemyIdx] = 0;
    this.actionTimer[enemyIdx] = 0;

    this.enemyState[enemyIdx] = 5;
    this.actionState[enemyIdx] = 5;
    if (this.heroX[enemyIdx] <= 94) {
      this.actionState[enemyIdx] = 4;
    }
    if (this.posX[enemyIdx] >= 50) {
      this.enemyState[enemyIdx] = 4;
    }
  }

  /**
   * Exchanges nine per-hero arrays between two lanes so a hero's stats follow it to the new lane.
   * actionState, actionTimer and attacking stay with the lane, so callers set states themselves.
   */
  private void swapSlots(int first, int second) {
    int t;
    t = this.slotOrder[second];
    this.slotOrder[second] = this.slotOrder[first];
    this.slotOrder[first] = t;
    t = this.heroAttack[second];
    this.heroAttack[second] = this.heroAttack[first];
    this.heroAttack[first] = t;
    t = this.heroDefense[second];
    this.heroDefense[second] = this.heroDefense[first];
    this.heroDefense[first] = t;
    t = this.hp[second];
    this.hp[second] = this.hp[first];
    this.hp[first] = t;
    t = this.maxHp[second];
    this.maxHp[second] = this.maxHp[first];
    this.maxHp[first] = t;
    t = this.moveSpeed[second];
    this.moveSpeed[second] = this.moveSpeed[first];
    this.moveSpeed[first] = t;
    t = this.heroType[second];
    this.heroType[second] = this.heroType[first];
    this.heroType[first] = t;
    t = this.heroX[second];
    this.heroX[second] = this.heroX[first];
    this.heroX[first] = t;
    t = this.heroY[second];
    this.heroY[second] = this.heroY[first];
    this.heroY[first] = t;
  }
}
