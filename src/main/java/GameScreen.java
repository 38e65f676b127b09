/*
 * Runs the overworld, menus and save handling of a tile-based game with a three-member party,
 * drawing through javax.microedition.lcdui Graphics. Each call to update advances one step from
 * the held keys, and paint draws the state that step left. Per-id lookup tables built in the
 * constructor tell loadLevel how to sort each map entry into gates, enemies, pickups, shops and
 * plain items. The same tables tell drawWorld and update what an entry does when touched or used.
 * Hover flags are recomputed by drawWorld during paint and read by the next update, so the two
 * calls must alternate. Menus are one menuState number that update switches on and paint draws,
 * battles hand control to BattleScene until its update reports the end, and saveGame and loadGame
 * share one SaveData layout.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps the three party members in parallel arrays indexed 0 to 2: unit 0 is always active, while
 * units 1 and 2 count only while unlockFlags[3] and unlockFlags[7] are set.
 */
public final class GameScreen {

    /**
     * Repainted from inside loadLevel and startBattle so a loading or battle-start frame appears
     * while update is still running; paint also draws the main menu entries from its menuSprite.
     */
    public GameView canvas;
    /**
     * Half-width in pixels of the square around an enemy that starts a battle; loadLevel sets 12
     * on levels whose levelScale is 2 and 38 elsewhere.
     */
    private int enemyRadius;
    /**
     * Half-width of the square around a shop within which drawWorld marks it as hovered.
     */
    private int triggerRadius;
    /**
     * Half-width of the square around a pickup within which checkPickups collects it.
     */
    private int pickupRadius;
    /**
     * True after saveGame(false) refreshed only the in-memory copy; loadGame then drops saveData
     * and builds a new SaveData before reading.
     */
    public boolean loadPending;
    /**
     * Set together with hoverTalk by drawWorld; update reads this one to start a text, while paint
     * reads hoverTalk to show the selection icon.
     */
    private boolean hoverTalkActive;
    /**
     * True while a text box is open: paint shows drawScrollList for hoverTalkText, and update
     * pages the text instead of moving the player.
     */
    private boolean talking;
    public boolean hoverTalk;
    /**
     * These hover flags and their Index and Id companions are recomputed during each paint by
     * drawWorld and consumed by the next update, so they describe what the player stood near when
     * the last frame was drawn.
     */
    public boolean hoverChest;
    public boolean hoverItem;
    public boolean hoverItemActive;
    /**
     * Thirteen progress flags. An entity is active only while unlockFlags[flagGroup[id]] is true.
     * Flags 3 and 7 enable units 1 and 2, flag 9 raises helpRequested, flag 11 is cleared when a
     * battle starts, and a gate blocks while its key flag is true.
     */
    public boolean[] unlockFlags;
    /**
     * Set by loadLevel for each shop index whose stock kind is 0; update picks the heal menu from
     * tileKind of the hovered shop id.
     */
    public boolean[] healShop;
    /**
     * Indexed by an enemy's tileKind; drawWorld draws only enemies whose entry is true.
     */
    public boolean[] typeEnabled;
    /**
     * Behavior class of each of the 182 map ids. loadLevel gives types 4, 5, 6 and 8 their own
     * lists and puts every other type into the item list, where drawWorld acts on 0 (talk within
     * 30 px), 1 (use with a key), 3 (drawn object) and 7 (used on contact).
     */
    public char[] tileType;
    /**
     * Per-id parameter whose meaning follows tileType: the text index for talk points, the target
     * level for types 1 and 7, the sprite frame or special sprite for type 3, the enemy kind, the
     * pickup tier passed to roll, or a shop's stock kind, where 0 means a heal shop.
     */
    public char[] tileKind;
    /**
     * Second per-id parameter: an enemy's sprite frame, a hidden marker for a pickup when nonzero,
     * or, for types 1 and 7, the id of the entrance item the player is placed on after the level
     * change.
     */
    public char[] tileSub;
    /**
     * Index into unlockFlags that must be true for an id to be shown or to react. Most ids keep 0,
     * whose flag starts true and is not among the setFlagOnUse or clearFlagOnUse targets.
     */
    public char[] flagGroup;
    /**
     * Flag index set when an id is used, where 0 means none, so flag 0 can never be set this way.
     * Example: using id 62 sets flag 5 and, through clearFlagOnUse, clears flag 6.
     */
    public char[] setFlagOnUse;
    /**
     * Flag index cleared on use. Every caller applies it after setFlagOnUse, so an id that named
     * the same flag in both tables would leave that flag false.
     */
    public char[] clearFlagOnUse;
    /**
     * Indexed by level index, including battle maps 30 to 35, and passed to playMusic.
     */
    private static final int[] musicIds = {
        0, 0, 0, 0, 0, 0, 4, 4,
        3, 3, 3, 3, 1, 1, 2, 2,
        2, 2, 3, 3, 3, 1, 1, 1,
        1, 1, 3, 3, 3, 3, 0, 3,
        3, 3, 3, 3, 0, 0
    };
    /**
     * Highest tileMap value that tryMove treats as walkable, one entry per tile sheet 1 to 6, read
     * at walkableLimits[sheet - 1].
     */
    private static int[] walkableLimits = {286, 159, 273, 234, 300, 264};
    /**
     * Tile sheet for levels 1 to 34, read at levelSheets[level - 1]; startBattle also uses it to
     * choose battle map 29 + sheet.
     */
    private static int[] levelSheets = {1, 1, 1, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5, 5, 5, 3, 3, 3, 4, 4, 4, 4, 4, 6, 6,
            6, 6, 5, 3, 4, 5, 6};
    /**
     * Supplies the key state, which update reads and then clears so that one press acts once, plus
     * text drawing, music and the player name.
     */
    public DialogueView hud;
    /**
     * Holds the loaded tile map, its entry triples and the scroll position from which cameraX and
     * cameraY are derived.
     */
    public MapScroller map;
    public Random random;
    public SpriteImage playerSprite;
    public SpriteImage enemySprite;
    public SpriteImage iconSprite;
    public SpriteImage coinSprite;
    public SpriteImage crystalSprite;
    public SpriteImage trapSprite;
    public SpriteImage selectionSprite;
    public SpriteImage weaponSprite;
    public SpriteImage shieldSprite;
    public SpriteImage cursorSprite;
    public Font font;
    public int screenWidth;
    public int screenHeight;
    private int tileSize;
    /**
     * Pixel origin of one tile that tryMove refuses to enter; tryMove multiplies the target column
     * and row by tileSize before comparing them with it.
     */
    public int lastTileX;
    public int lastTileY;
    /**
     * Player position in map pixels, not tiles; tryMove divides by tileSize to find the tile.
     */
    public int playerX;
    public int playerY;
    /**
     * Top-left of the view in map pixels, recomputed in update from map.offsetX/offsetY plus the
     * view tile times tileSize; all sprite drawing subtracts it.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Scratch item filled by roll for the reward screen, state 7; accepting a storable reward
     * swaps it into an empty inventory slot.
     */
    public PlayerStats rewardUnit;
    /**
     * Per-unit stats, index 0 to 2. damage, defense, agility and maxHealth are the base values
     * plus equipment, rebuilt by recomputeStats, while health is the current value.
     */
    public int[] level;
    public int[] experience;
    public int[] health;
    public int[] damage;
    public int[] defense;
    public int[] agility;
    public int[] maxHealth;
    /**
     * Potions are shared by the party; the battle receives them, and endBattle reads the remainder
     * back from battle.bombCount.
     */
    public int potionCount;
    public int gold;
    /**
     * Set by loadLevel from the current tile sheet.
     */
    public int walkableLimit;
    /**
     * hoverChestId is the map id, used to look up tileKind; hoverChestIndex is the position in the
     * shop arrays and in chestInventories.
     */
    public int hoverChestId;
    public int hoverChestIndex;
    public int hoverItemId;
    public int hoverItemIndex;
    private int hoverTalkText;
    private int hoverTalkId;
    /**
     * Experience total of the last won battle; the next update with no menu and no battle turns it
     * into a reward tier and clears it.
     */
    public int pendingReward;
    public boolean menuOpen;
    /**
     * Selects both the screen that paint draws and the handler that update runs while menuOpen;
     * states 0 to 28 and 99 are used.
     */
    public int menuState;
    /**
     * Current inventory slot. findEmptySlot, findFilledSlot and the slot-stepping methods move it,
     * and buying, selling, equipping and discarding act on it.
     */
    public int inventoryIndex;
    /**
     * Current slot among the hovered shop's 18 stock slots.
     */
    public int stockIndex;
    /**
     * Top-left pixel of every bordered box that drawFrame draws, and the anchor for the drawStats
     * and drawScrollList text.
     */
    public int originX;
    public int originY;
    /**
     * Computed when a stocked shop opens; state 13 offers buying or selling only while the
     * matching flag is true.
     */
    public boolean canBuy;
    public boolean canSell;
    /**
     * Created on demand by saveGame or loadGame, and set back to null when a load finds no valid
     * save.
     */
    public SaveData saveData;
    /**
     * Eighteen item slots, where a slot of type 0 is empty; items move between slots, shops,
     * equipment and rewardUnit only through PlayerStats.swap.
     */
    public PlayerStats[] inventory;
    public PlayerStats[] weaponSlots;
    public PlayerStats[] armorSlots;
    /**
     * Line offset into the current text; update adds 8 per page, and paint shows up to 8 lines
     * from it.
     */
    private int textScroll;
    /**
     * True while a unit waits to choose its level-up bonus; checkLevelUp sets it after it has
     * already raised the level.
     */
    public boolean levelUpMenu;
    public int upgradeUnit;
    /**
     * Index into the enemy arrays of the foe being fought; endBattle marks that enemy defeated.
     */
    public int battleTarget;
    /**
     * Overworld level stored at battle start so endBattle can reload that map and its music.
     */
    public int battleLevel;
    public SpriteImage markerSprite;
    public BattleScene battle;
    /**
     * True only while paint is inside its drawing branch.
     */
    public boolean painting;
    public int mainMenuIndex;
    private int frameCount;
    /**
     * Sends the first trip to level 6 to level 8 at a fixed spot instead; interact clears it after
     * that trip.
     */
    private boolean firstEntry;
    /**
     * Index into moveDx and moveDy: 0 down, 1 up, 2 left, 3 right, 4 up-left, 5 up-right, 6
     * down-right, 7 down-left.
     */
    public int facingDir;
    /**
     * Counts successful steps while a direction key is held and drops to 0 when none is;
     * drawPlayer uses its low two bits as the walk frame.
     */
    public int walkStep;
    /**
     * Step vectors for the eight facing directions, rebuilt by loadLevel for each level's scale.
     */
    public int[] moveDx;
    public int[] moveDy;
    /**
     * Triples the walking speed, lets tryMove ignore walkableLimit, fixes gold at 1276 on every
     * update and raises unit 0's stats at each battle start.
     */
    public boolean cheatMode;
    /**
     * True while loadLevel runs; during that time paint shows only the loading line.
     */
    private boolean loading;
    /**
     * Cleared at the start of update and set again at its end, so paint draws only after a full
     * update step; startBattle sets it early for its single mid-update repaint.
     */
    private boolean frameReady;
    /**
     * Parallel per-enemy arrays, valid for indexes below enemyCount, with positions in pixels.
     */
    public boolean[] enemyDefeated;
    public int[] enemyKind;
    public int[] enemyId;
    public int[] enemyFrame;
    /**
     * Parallel per-shop arrays for up to 6 shops, valid below shopCount; shopId holds the map id.
     */
    public int[] shopX;
    public int[] shopY;
    public int[] shopId;
    /**
     * Number of stocked slots per shop: 9 after loadLevel, lowered on each buy and raised on each
     * sell; chestCursor cycles within it.
     */
    public int[] chestUsedSlots;
    public int[] chestCursor;
    public PlayerStats[][] chestInventories;
    public int[] enemyX;
    public int[] enemyY;
    public int enemyCount;
    /**
     * Parallel per-pickup arrays valid below pickupCount; pickupKind is the tier passed to roll,
     * and pickupVisible hides only the marker.
     */
    public int[] pickupKind;
    public int[] pickupX;
    public int[] pickupY;
    public int[] pickupId;
    public boolean[] pickupVisible;
    public boolean[] pickupTaken;
    public int pickupCount;
    public boolean paused;
    public int shopCount;
    public int moveStep;
    public SpriteImage tileSprite;
    /**
     * Gate positions are kept in tiles, not pixels, so tryMove compares them with column and row
     * directly.
     */
    public int[] gateX;
    public int[] gateY;
    public int[] gateKeys;
    public int gateCount;
    /**
     * Every map entry that is not a gate, enemy, pickup or shop, with its position in pixels and
     * its map id.
     */
    public int[] itemX;
    public int[] itemY;
    public int[] itemIds;
    public int itemCount;
    /**
     * Set whenever no menu or text is open while unlockFlags[9] is on; this class only ever sets
     * it.
     */
    public boolean helpRequested;
    /**
     * While true, update hands each step to battle.update, and paint draws the battle layout.
     */
    public boolean inBattle;
    /**
     * True only during startBattle's single repaint, so that paint adds the battle-start line over
     * the map.
     */
    public boolean battleStarting;
    /**
     * Stats before equipment; level-up choices raise these, and recomputeStats adds the equipment
     * bonuses on top.
     */
    public int[] baseHealth;
    public int[] baseDefense;
    public int[] baseAgility;
    public int[] baseDamage;
    /**
     * Movement step per level, read at levelScale[levelIndex] without the minus one that
     * levelSheets uses.
     */
    public int[] levelScale;
    /**
     * visibleLines holds the first dialogue line of each text index and totalLines the last;
     * drawScrollList and update derive the scrolling range from their difference.
     */
    public int[] visibleLines;
    public int[] totalLines;

    /**
     * Builds the lookup tables and empty containers first, so that newGame or loadGame can fill
     * them. It then stores the resulting state at once with saveGame(true), derives the equipped
     * stats and starts the level's music.
     */
    public GameScreen(int screenWidth, int screenHeight, DialogueView hud, GameView gameView, MapScroller map, boolean resume) {
        // Only enemies whose kind has a true entry here are drawn; kinds 3 to 5, 18 and 28 to 33
        // stay false.
        typeEnabled = new boolean[35];
        typeEnabled[0] = true;
        typeEnabled[1] = true;
        typeEnabled[2] = true;
        typeEnabled[6] = true;
        typeEnabled[7] = true;
        typeEnabled[8] = true;
        typeEnabled[9] = true;
        typeEnabled[10] = true;
        typeEnabled[11] = true;
        typeEnabled[12] = true;
        typeEnabled[13] = true;
        typeEnabled[14] = true;
        typeEnabled[15] = true;
        typeEnabled[16] = true;
        typeEnabled[17] = true;
        typeEnabled[19] = true;
        typeEnabled[20] = true;
        typeEnabled[21] = true;
        typeEnabled[22] = true;
        typeEnabled[23] = true;
        typeEnabled[24] = true;
        typeEnabled[25] = true;
        typeEnabled[26] = true;
        typeEnabled[27] = true;
        typeEnabled[34] = true;

        // Flags 0, 2, 4, 6, 8, 10 and 11 start on; flags 1, 3, 5, 7, 9 and 12 start off and are
        // turned on by using ids.
        unlockFlags = new boolean[13];
        unlockFlags[0] = true;
        unlockFlags[2] = true;
        unlockFlags[4] = true;
        unlockFlags[6] = true;
        unlockFlags[8] = true;
        unlockFlags[10] = true;
        unlockFlags[11] = true;

        // Every per-id table has 182 entries, so each id in the map data must be below 182.
        clearFlagOnUse = new char[182];
        clearFlagOnUse[4] = 2;
        clearFlagOnUse[39] = 4;
        clearFlagOnUse[62] = 6;
        clearFlagOnUse[91] = 8;
        clearFlagOnUse[132] = 10;
        clearFlagOnUse[168] = 11;

        flagGroup = new char[182];
        flagGroup[5] = 1;
        flagGroup[6] = 2;
        flagGroup[39] = 4;
        flagGroup[40] = 4;
        flagGroup[41] = 6;
        flagGroup[51] = 6;
        flagGroup[52] = 6;
        flagGroup[59] = 6;
        flagGroup[62] = 6;
        flagGroup[70] = 4;
        flagGroup[90] = 8;
        flagGroup[91] = 8;
        flagGroup[153] = 5;
        flagGroup[168] = 11;
        flagGroup[173] = 5;
        flagGroup[174] = 12;

        setFlagOnUse = new char[182];
        setFlagOnUse[4] = 1;
        setFlagOnUse[39] = 3;
        setFlagOnUse[62] = 5;
        setFlagOnUse[91] = 7;
        setFlagOnUse[132] = 9;
        setFlagOnUse[173] = 12;

        tileKind = new char[182];
        tileKind[1] = 1;
        tileKind[2] = 2;
        tileKind[3] = 3;
        tileKind[4] = 4;
        tileKind[5] = 6;
        tileKind[6] = 5;
        tileKind[9] = 1;
        tileKind[10] = 2;
        tileKind[11] = 3;
        tileKind[12] = 4;
        tileKind[14] = 1;
        tileKind[15] = 8;
        tileKind[16] = 6;
        tileKind[17] = 9;
        tileKind[18] = 8;
        tileKind[19] = 10;
        tileKind[20] = 8;
        tileKind[21] = 11;
        tileKind[22] = 10;
        tileKind[23] = 9;
        tileKind[24] = 11;
        tileKind[25] = 9;
        tileKind[26] = 11;
        tileKind[27] = 2;
        tileKind[28] = 11;
        tileKind[29] = 2;
        tileKind[30] = 6;
        tileKind[31] = 12;
        tileKind[33] = 13;
        tileKind[34] = 12;
        tileKind[35] = 13;
        tileKind[36] = 13;
        tileKind[37] = 12;
        tileKind[38] = 6;
        tileKind[39] = 6;
        tileKind[40] = 5;
        tileKind[41] = 14;
        tileKind[42] = 6;
        tileKind[43] = 15;
        tileKind[44] = 14;
        tileKind[45] = 14;
        tileKind[46] = 15;
        tileKind[47] = 16;
        tileKind[48] = 14;
        tileKind[49] = 17;
        tileKind[50] = 16;
        tileKind[51] = 9;
        tileKind[52] = 7;
        tileKind[53] = 3;
        tileKind[54] = 6;
        tileKind[55] = 7;
        tileKind[56] = 8;
        tileKind[57] = 8;
        tileKind[58] = 9;
        tileKind[60] = 4;
        tileKind[62] = 10;
        tileKind[63] = 15;
        tileKind[64] = 16;
        tileKind[65] = 17;
        tileKind[66] = 11;
        tileKind[67] = 12;
        tileKind[68] = 13;
        tileKind[69] = 14;
        tileKind[70] = 13;
        tileKind[71] = 14;
        tileKind[72] = 15;
        tileKind[73] = 16;
        tileKind[74] = 17;
        tileKind[75] = 11;
        tileKind[76] = 12;
        tileKind[77] = 18;
        tileKind[78] = 19;
        tileKind[79] = 20;
        tileKind[80] = 21;
        tileKind[81] = 22;
        tileKind[82] = 7;
        tileKind[83] = 4;
        tileKind[84] = 18;
        tileKind[85] = 7;
        tileKind[86] = 19;
        tileKind[87] = 18;
        tileKind[88] = 20;
        tileKind[89] = 19;
        tileKind[90] = 6;
        tileKind[91] = 23;
        tileKind[92] = 10;
        tileKind[93] = 24;
        tileKind[94] = 25;
        tileKind[95] = 26;
        tileKind[96] = 22;
        tileKind[98] = 21;
        tileKind[99] = 22;
        tileKind[100] = 23;
        tileKind[101] = 22;
        tileKind[102] = 23;
        tileKind[103] = 22;
        tileKind[104] = 24;
        tileKind[105] = 23;
        tileKind[106] = 24;
        tileKind[107] = 21;
        tileKind[108] = 25;
        tileKind[109] = 24;
        tileKind[110] = 7;
        tileKind[111] = 25;
        tileKind[112] = 5;
        tileKind[113] = 7;
        tileKind[114] = 27;
        tileKind[115] = 28;
        tileKind[116] = 26;
        tileKind[117] = 7;
        tileKind[118] = 27;
        tileKind[119] = 26;
        tileKind[120] = 27;
        tileKind[121] = 26;
        tileKind[122] = 28;
        tileKind[123] = 26;
        tileKind[124] = 28;
        tileKind[125] = 26;
        tileKind[126] = 29;
        tileKind[127] = 28;
        tileKind[128] = 29;
        tileKind[129] = 28;
        tileKind[130] = 7;
        tileKind[132] = 29;
        tileKind[133] = 29;
        tileKind[134] = 30;
        tileKind[136] = 1;
        tileKind[137] = 2;
        tileKind[138] = 3;
        tileKind[139] = 4;
        tileKind[140] = 5;
        tileKind[141] = 6;
        tileKind[142] = 7;
        tileKind[143] = 8;
        tileKind[144] = 9;
        tileKind[145] = 10;
        tileKind[146] = 11;
        tileKind[147] = 12;
        tileKind[148] = 13;
        tileKind[149] = 14;
        tileKind[150] = 15;
        tileKind[151] = 16;
        tileKind[152] = 17;
        tileKind[153] = 18;
        tileKind[154] = 19;
        tileKind[155] = 20;
        tileKind[156] = 21;
        tileKind[157] = 22;
        tileKind[158] = 23;
        tileKind[159] = 24;
        tileKind[160] = 25;
        tileKind[161] = 26;
        tileKind[162] = 27;
        tileKind[163] = 28;
        tileKind[164] = 29;
        tileKind[165] = 30;
        tileKind[166] = 31;
        tileKind[167] = 32;
        tileKind[168] = 33;
        tileKind[170] = 1;
        tileKind[171] = 2;
        tileKind[172] = 3;
        tileKind[173] = 4;
        tileKind[174] = 6;
        tileKind[176] = 1;
        tileKind[177] = 2;
        tileKind[178] = 3;
        tileKind[179] = 2;
        tileKind[180] = 3;
        tileKind[181] = 34;

        tileSub = new char[182];
        tileSub[5] = 13;
        tileSub[14] = 7;
        tileSub[15] = 16;
        tileSub[16] = 15;
        tileSub[17] = 18;
        tileSub[18] = 17;
        tileSub[19] = 20;
        tileSub[20] = 19;
        tileSub[21] = 22;
        tileSub[22] = 21;
        tileSub[23] = 24;
        tileSub[24] = 23;
        tileSub[25] = 26;
        tileSub[26] = 25;
        tileSub[27] = 28;
        tileSub[28] = 27;
        tileSub[29] = 30;
        tileSub[30] = 29;
        tileSub[31] = 32;
        tileSub[33] = 34;
        tileSub[34] = 35;
        tileSub[35] = 34;
        tileSub[36] = 37;
        tileSub[37] = 36;
        tileSub[38] = 31;
        tileSub[41] = 42;
        tileSub[42] = 41;
        tileSub[43] = 44;
        tileSub[44] = 43;
        tileSub[45] = 46;
        tileSub[46] = 45;
        tileSub[47] = 48;
        tileSub[48] = 47;
        tileSub[49] = 50;
        tileSub[50] = 49;
        tileSub[53] = 54;
        tileSub[54] = 53;
        tileSub[60] = 61;
        tileSub[82] = 83;
        tileSub[83] = 82;
        tileSub[84] = 85;
        tileSub[85] = 84;
        tileSub[86] = 87;
        tileSub[87] = 86;
        tileSub[88] = 89;
        tileSub[89] = 88;
        tileSub[96] = 97;
        tileSub[98] = 99;
        tileSub[99] = 98;
        tileSub[100] = 101;
        tileSub[101] = 100;
        tileSub[102] = 103;
        tileSub[103] = 102;
        tileSub[104] = 105;
        tileSub[105] = 104;
        tileSub[106] = 107;
        tileSub[107] = 106;
        tileSub[108] = 109;
        tileSub[109] = 108;
        tileSub[110] = 111;
        tileSub[111] = 110;
        tileSub[112] = 113;
        tileSub[113] = 112;
        tileSub[116] = 117;
        tileSub[117] = 116;
        tileSub[118] = 119;
        tileSub[119] = 118;
        tileSub[120] = 121;
        tileSub[121] = 120;
        tileSub[122] = 123;
        tileSub[123] = 122;
        tileSub[124] = 125;
        tileSub[125] = 124;
        tileSub[126] = 127;
        tileSub[127] = 126;
        tileSub[128] = 129;
        tileSub[129] = 128;
        tileSub[130] = 133;
        tileSub[133] = 130;
        tileSub[134] = 131;
        tileSub[138] = 1;
        tileSub[139] = 1;
        tileSub[140] = 1;
        tileSub[141] = 2;
        tileSub[142] = 2;
        tileSub[143] = 2;
        tileSub[144] = 3;
        tileSub[145] = 3;
        tileSub[146] = 3;
        tileSub[147] = 4;
        tileSub[148] = 4;
        tileSub[149] = 4;
        tileSub[150] = 5;
        tileSub[151] = 5;
        tileSub[152] = 5;
        tileSub[153] = 6;
        tileSub[154] = 7;
        tileSub[155] = 7;
        tileSub[156] = 7;
        tileSub[157] = 8;
        tileSub[158] = 8;
        tileSub[159] = 8;
        tileSub[160] = 5;
        tileSub[161] = 5;
        tileSub[162] = 5;
        tileSub[163] = 5;
        tileSub[164] = 2;
        tileSub[165] = 4;
        tileSub[166] = 3;
        tileSub[167] = 3;
        tileSub[168] = 1;
        tileSub[174] = 41;
        tileSub[179] = 1;
        tileSub[180] = 1;
        tileSub[181] = 8;

        tileType = new char[182];
        tileType[5] = 1;
        tileType[7] = 2;
        tileType[8] = 3;
        tileType[9] = 3;
        tileType[10] = 3;
        tileType[11] = 3;
        tileType[12] = 3;
        tileType[13] = 2;
        tileType[14] = 1;
        tileType[15] = 1;
        tileType[16] = 1;
        tileType[17] = 1;
        tileType[18] = 1;
        tileType[19] = 1;
        tileType[20] = 1;
        tileType[21] = 1;
        tileType[22] = 1;
        tileType[23] = 1;
        tileType[24] = 1;
        tileType[25] = 1;
        tileType[26] = 1;
        tileType[27] = 1;
        tileType[28] = 1;
        tileType[29] = 1;
        tileType[30] = 1;
        tileType[31] = 1;
        tileType[32] = 2;
        tileType[33] = 1;
        tileType[34] = 1;
        tileType[35] = 1;
        tileType[36] = 1;
        tileType[37] = 1;
        tileType[38] = 1;
        tileType[40] = 3;
        tileType[41] = 1;
        tileType[42] = 1;
        tileType[43] = 1;
        tileType[44] = 1;
        tileType[45] = 1;
        tileType[46] = 1;
        tileType[47] = 1;
        tileType[48] = 1;
        tileType[49] = 1;
        tileType[50] = 1;
        tileType[51] = 3;
        tileType[53] = 1;
        tileType[54] = 1;
        tileType[55] = 3;
        tileType[56] = 3;
        tileType[59] = 4;
        tileType[60] = 1;
        tileType[61] = 2;
        tileType[63] = 3;
        tileType[64] = 3;
        tileType[65] = 3;
        tileType[68] = 3;
        tileType[69] = 3;
        tileType[74] = 3;
        tileType[75] = 3;
        tileType[76] = 3;
        tileType[82] = 1;
        tileType[83] = 1;
        tileType[84] = 1;
        tileType[85] = 1;
        tileType[86] = 1;
        tileType[87] = 1;
        tileType[88] = 1;
        tileType[89] = 1;
        tileType[90] = 3;
        tileType[92] = 3;
        tileType[96] = 1;
        tileType[97] = 2;
        tileType[98] = 1;
        tileType[99] = 1;
        tileType[100] = 1;
        tileType[101] = 1;
        tileType[102] = 1;
        tileType[103] = 1;
        tileType[104] = 1;
        tileType[105] = 1;
        tileType[106] = 1;
        tileType[107] = 1;
        tileType[108] = 1;
        tileType[109] = 1;
        tileType[110] = 1;
        tileType[111] = 1;
        tileType[112] = 1;
        tileType[113] = 1;
        tileType[116] = 1;
        tileType[117] = 1;
        tileType[118] = 1;
        tileType[119] = 1;
        tileType[120] = 1;
        tileType[121] = 1;
        tileType[122] = 1;
        tileType[123] = 1;
        tileType[124] = 1;
        tileType[125] = 1;
        tileType[126] = 1;
        tileType[127] = 1;
        tileType[128] = 1;
        tileType[129] = 1;
        tileType[130] = 1;
        tileType[131] = 2;
        tileType[133] = 1;
        tileType[134] = 1;
        tileType[135] = 5;
        tileType[136] = 5;
        tileType[137] = 5;
        tileType[138] = 5;
        tileType[139] = 5;
        tileType[140] = 5;
        tileType[141] = 5;
        tileType[142] = 5;
        tileType[143] = 5;
        tileType[144] = 5;
        tileType[145] = 5;
        tileType[146] = 5;
        tileType[147] = 5;
        tileType[148] = 5;
        tileType[149] = 5;
        tileType[150] = 5;
        tileType[151] = 5;
        tileType[152] = 5;
        tileType[153] = 5;
        tileType[154] = 5;
        tileType[155] = 5;
        tileType[156] = 5;
        tileType[157] = 5;
        tileType[158] = 5;
        tileType[159] = 5;
        tileType[160] = 5;
        tileType[161] = 5;
        tileType[162] = 5;
        tileType[163] = 5;
        tileType[164] = 5;
        tileType[165] = 5;
        tileType[166] = 5;
        tileType[167] = 5;
        tileType[168] = 5;
        tileType[169] = 6;
        tileType[170] = 6;
        tileType[171] = 6;
        tileType[172] = 6;
        tileType[173] = 6;
        tileType[174] = 7;
        tileType[175] = 8;
        tileType[176] = 8;
        tileType[177] = 8;
        tileType[178] = 8;
        tileType[179] = 6;
        tileType[180] = 6;
        tileType[181] = 5;

        visibleLines = new int[]{0, 5, 12, 16, 20, 74, 77, 95, 97, 103, 406, 118, 121, 124, 138, 147, 154, 157, 160,
                170, 184, 192, 197, 200, 222, 231, 236, 242, 251, 254, 354, 361};
        totalLines = new int[]{4, 11, 15, 19, 64, 76, 94, 96, 102, 111, 420, 120, 123, 137, 146, 153, 156, 159, 169,
                183, 191, 196, 199, 221, 230, 235, 241, 250, 253, 277, 360, 367};
        // Units start at levels 1, 2 and 4 with current stats equal to their base values;
        // experience starts at 0 for all three.
        baseDamage = new int[]{0, 3, 8};
        baseDefense = new int[]{1, 4, 8};
        level = new int[]{1, 2, 4};
        health = new int[]{4, 14, 18};
        baseHealth = new int[]{4, 14, 18};
        baseAgility = new int[]{2, 4, 6};
        damage = new int[]{0, 3, 8};
        defense = new int[]{1, 4, 8};
        maxHealth = new int[]{4, 14, 18};
        agility = new int[]{2, 4, 6};
        experience = new int[3];
        // Example: level 1 reads index 1, a step of 6 pixels, while levels 6 and 7 read 2.
        levelScale = new int[]{4, 6, 6, 6, 6, 6, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
                4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

        mainMenuIndex = 0;
        firstEntry = true;
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
        cheatMode = false;
        loading = false;
        frameReady = false;
        enemyRadius = 38;
        pickupRadius = 38;
        triggerRadius = 18;
        helpRequested = false;
        // Capacities: 80 enemies, 60 pickups, 80 items, 20 gates and 6 shops per level. loadLevel
        // fills these arrays without bound checks, so a map must stay within them.
        enemyDefeated = new boolean[80];
        enemyKind = new int[80];
        enemyId = new int[80];
        enemyFrame = new int[80];
        enemyX = new int[80];
        enemyY = new int[80];
        // Stock for six shops of 18 slots each, kept across levels; loadLevel tops up slots 0 to 8
        // of each shop index it fills and empties slots 9 to 17.
        chestInventories = new PlayerStats[6][18];
        shopX = new int[6];
        shopY = new int[6];
        shopId = new int[6];
        chestUsedSlots = new int[6];
        chestCursor = new int[6];
        canBuy = true;
        canSell = false;
        healShop = new boolean[6];
        stockIndex = 0;
        pickupTaken = new boolean[61];
        pickupKind = new int[60];
        pickupX = new int[60];
        pickupY = new int[60];
        pickupId = new int[60];
        pickupVisible = new boolean[60];
        pendingReward = 0;
        inventory = new PlayerStats[18];
        weaponSlots = new PlayerStats[3];
        armorSlots = new PlayerStats[3];
        rewardUnit = new PlayerStats(random);
        itemIds = new int[80];
        itemX = new int[80];
        itemY = new int[80];
        gateX = new int[20];
        gateY = new int[20];
        gateKeys = new int[20];
        playerSprite = null;
        enemySprite = null;
        iconSprite = null;
        coinSprite = null;
        hoverTalk = false;
        hoverChest = false;
        hoverItem = false;
        selectionSprite = null;
        tileSprite = null;
        facingDir = 1;
        walkStep = 0;
        // moveStep is still 0 here, so both arrays start as all zeros; loadLevel overwrites every
        // entry before the player can move.
        moveDx = new int[]{0, 0, -moveStep, moveStep, -moveStep, moveStep, moveStep, -moveStep};
        moveDy = new int[]{moveStep, -moveStep, 0, 0, -moveStep, -moveStep, moveStep, moveStep};
        potionCount = 5;
        gold = 0;
        frameCount = 0;
        menuOpen = false;
        inBattle = false;
        battleStarting = false;
        paused = false;
        saveData = null;
        loadPending = false;
        hoverTalkActive = false;
        talking = false;
        battle = null;
        painting = false;
        originX = 4;
        originY = 10;
        battle = new BattleScene();
        PlayerStats.renderer = hud;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.hud = hud;
        this.canvas = gameView;
        this.map = map;
        this.tileSize = map.tileSize;
        this.levelUpMenu = false;
        this.random = new Random();
        // Every shop and inventory slot holds an object from the start, and this class marks a
        // slot as empty with type 0 rather than null.
        for (int shop = 0; shop < 6; ++shop) {
            for (int slot = 0; slot < 18; ++slot) {
                this.chestInventories[shop][slot] = new PlayerStats(this.random);
            }
        }
        this.playerSprite = new SpriteImage(58921, 4, 5, true);
        this.iconSprite = new SpriteImage(61484, 5, 3, true);
        this.enemySprite = new SpriteImage(64759, 3, 3, true);
        this.coinSprite = new SpriteImage(10065, 1, 1, true);
        this.crystalSprite = new SpriteImage(27159, 1, 1, true);
        this.trapSprite = new SpriteImage(67382, 1, 1, true);
        this.selectionSprite = new SpriteImage(58384, 1, 2, true);
        this.tileSprite = new SpriteImage(307, 3, 3, true);
        this.weaponSprite = new SpriteImage(24029, 4, 1, true);
        this.shieldSprite = new SpriteImage(23600, 4, 1, true);
        this.markerSprite = new SpriteImage(0, 1, 1, true);
        this.cursorSprite = new SpriteImage(28585, 4, 1, true);

        for (int slot = 0; slot < 18; ++slot) {
            this.inventory[slot] = new PlayerStats(this.random);
        }
        this.inventoryIndex = 0;
        for (int unit = 0; unit < 3; ++unit) {
            this.weaponSlots[unit] = new PlayerStats(this.random);
            this.armorSlots[unit] = new PlayerStats(this.random);
        }
        // resume chooses between restoring the stored save and a fresh start; loadGame itself
        // falls back to newGame when the store holds no valid save.
        if (!resume) {
            this.newGame();
        } else {
            this.loadGame();
        }
        // Writes the starting state to the store right away, even after a load.
        this.saveGame(true);
        // Applies equipment bonuses, which neither loadGame nor newGame applies itself.
        this.refreshStats();
        this.paused = false;
        // musicIds is indexed by the raw level number, unlike levelSheets.
        this.hud.playMusic(musicIds[this.map.level]);

    }

    /**
     * Total experience needed to leave level lvl. Experience is not reduced on a level-up, so the
     * thresholds grow with the level: level 1 needs 30, level 2 needs 110 and level 4 needs 390.
     */
    private static int xpRequired(int lvl) {
        return lvl * (lvl + 1) * 20 - 10;
    }

    /**
     * Scrolls the map so the player sits in the middle of the view, clamped to the map edges.
     * Example: with playerX 40 and map.width 176, cx would be -48 and becomes 0.
     */
    private void centerCamera() {
        int cx = playerX - (map.width >> 1);
        int cy = playerY - (map.height >> 1);
        if (cx < 0) {
            cx = 0;
        }

        if (cy < 0) {
            cy = 0;
        }

        // The far clamp stops one pixel short of the last full view position.
        if (cx >= map.mapColumns * tileSize - map.width) {
            cx = map.mapColumns * tileSize - map.width - 1;
        }

        if (cy >= map.mapRows * tileSize - map.height) {
            cy = map.mapRows * tileSize - map.height - 1;
        }

        map.setPosition(cx, cy);
    }

    /**
     * Looks for a unit whose experience has reached its threshold. The loop runs downward, so the
     * lowest such index wins, and at most one level is granted per call. Example: unit 0 at level
     * 1 with 35 experience passes 30, becomes level 2 and opens the level-up choice.
     */
    private void checkLevelUp() {
        boolean needsUpgrade = false;
        int unitNeedingUpgrade = 0;
        for (int index = 2; index >= 0; index--) {
            if (experience[index] >= xpRequired(level[index])) {
                needsUpgrade = true;
                unitNeedingUpgrade = index;
            }
        }

        levelUpMenu = needsUpgrade;
        upgradeUnit = unitNeedingUpgrade;
        if (levelUpMenu) {
            // Raising the level before the choice is made means the next checkLevelUp compares
            // against the higher threshold, so a unit with enough experience for two levels
            // reopens the choice once per level.
            level[unitNeedingUpgrade]++;
        }
    }

    /**
     * Draws a bordered box of totalTiles by maxTiles cells of tileSprite at originX, originY: a
     * black fill first, then frames 0, 2, 6 and 8 at the corners, 1 and 7 along the top and bottom
     * edges, and 3 and 5 down the sides.
     */
    private void drawFrame(Graphics g, int totalTiles, int maxTiles) {
        // Resets the clip to the full screen, since earlier drawing may have left a smaller one.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(originX, originY, totalTiles * tileSprite.frameWidth, maxTiles * tileSprite.frameHeight);
        tileSprite.drawFrame(g, originX, originY, 0);
        tileSprite.drawFrame(g, originX + (totalTiles - 1) * tileSprite.frameWidth, originY, 2);
        tileSprite.drawFrame(g, originX, originY + (maxTiles - 1) * tileSprite.frameHeight, 6);
        tileSprite.drawFrame(g, originX + (totalTiles - 1) * tileSprite.frameWidth, originY + (maxTiles - 1) * tileSprite.frameHeight, 8);
        for (int index = 1; index < totalTiles - 1; ++index) {
            tileSprite.drawFrame(g, index * tileSprite.frameWidth + originX, originY, 1);
            tileSprite.drawFrame(g, index * tileSprite.frameWidth + originX, originY + (maxTiles - 1) * tileSprite.frameHeight, 7);
        }

        for (int row = 1; row < maxTiles - 1; ++row) {
            tileSprite.drawFrame(g, originX, row * tileSprite.frameHeight + originY, 3);
            tileSprite.drawFrame(g, originX + (totalTiles - 1) * tileSprite.frameWidth, row * tileSprite.frameHeight + originY, 5);
        }

    }

    /**
     * Shows up to eight lines of text textIndex, starting at textScroll, inside a 12 by 10 box.
     */
    private void drawScrollList(Graphics g, int textIndex) {
        int lastOffset = totalLines[textIndex] - visibleLines[textIndex];
        this.drawFrame(g, 12, 10);

        for (int line = 0; line < 8; ++line) {
            if (line + textScroll <= lastOffset) {
                this.hud.drawDialogueLineAt(g, originX + tileSprite.frameWidth + 16, originY + tileSprite.frameHeight + line * this.hud.lineHeight - 5, visibleLines[textIndex] + line + textScroll + 2);
            }
        }

    }

    /**
     * Draws an item preview: the item itself, then for type 1 or 2 a weapon or shield frame chosen
     * by its level, or for type 3 its count.
     */
    private void drawUnit(Graphics g, PlayerStats unit) {
        unit.paint(g, 0, 20);
        switch (unit.type) {
            case 1:
                weaponSprite.drawFrameAligned(g, 43, -(weaponSprite.frameHeight >> 1) + 14, unit.level, 1);
                break;
            case 2:
                shieldSprite.drawFrameAligned(g, 43, -(shieldSprite.frameHeight >> 1) + 12, unit.level, 1);
                break;
            case 3:
                hud.drawNumberAligned(g, 0, 60, unit.count, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the sprite frame from facingDir and walkStep and draws the player centred on playerX;
     * diagonal directions 4 and 5 reuse the up frames, and 6 and 7 reuse the down frames.
     */
    private void drawPlayer(Graphics g) {
        if (this.playerSprite != null) {
            int frame;
            if (this.walkStep == 0) {
                frame = this.facingDir;
                if (frame > 3) {
                    if (frame < 6) {
                        frame = 1;
                    } else {
                        frame = 0;
                    }
                }
            } else {
                // Example: facing right (3) at walkStep 6 gives frame 4 + 12 + 2 = 18, and facing
                // up-left (4) counts as up and cycles through frames 8 to 11.
                int direction = this.facingDir;
                if (direction > 3) {
                    if (direction < 6) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                }

                // walking frames follow the four standing frames
                frame = 4 + (direction << 2) + (this.walkStep & 3);
            }

            // The sprite's bottom edge sits tileSize / 2 - 2 pixels below playerY, so playerY acts
            // as the position of the feet.
            this.playerSprite.drawFrame(g, this.playerX - this.cameraX - (this.playerSprite.frameWidth >> 1), this.playerY - this.cameraY - this.playerSprite.frameHeight + (this.tileSize >> 1) - 2, frame);
        }

    }

    /**
     * Fills the status box for units 0 to 2 and does nothing for any other value. Gold is shown
     * only for unit 0, and the experience line shows the current total beside xpRequired for the
     * unit's level.
     */
    private void drawStats(Graphics g, int unit) {
        if (unit >= 0 && unit <= 2) {
            if (unit == 0) {
                this.playerSprite.drawFrame(g, this.originX + this.tileSprite.frameWidth, this.originY + this.tileSprite.frameHeight, 5);
            } else {
                this.iconSprite.drawFrame(g, this.originX + this.tileSprite.frameWidth - 7, this.originY + this.tileSprite.frameHeight - 7, 4 + unit);
            }

            this.hud.drawDialogueLine(g, (-this.screenWidth >> 1) - 2, this.screenHeight >> 1, 282, 8);
            this.hud.drawNumber(g, (this.screenWidth >> 1) + 8, this.screenHeight >> 1, this.health[unit]);
            this.hud.drawText(g, (this.screenWidth >> 1) + 28, this.screenHeight >> 1, "/");
            this.hud.drawNumber(g, (this.screenWidth >> 1) + 40, this.screenHeight >> 1, this.maxHealth[unit]);
            this.hud.drawDialogueLine(g, (-this.screenWidth >> 1) - 2, (this.screenHeight >> 1) + this.hud.lineHeight, 283, 8);
            this.hud.drawNumber(g, (this.screenWidth >> 1) + 40, (this.screenHeight >> 1) + this.hud.lineHeight, this.agility[unit]);
            this.hud.drawDialogueLine(g, (-this.screenWidth >> 1) - 2, (this.screenHeight >> 1) + (this.hud.lineHeight << 1), 284, 8);
            this.hud.drawNumber(g, (this.screenWidth >> 1) + 40, (this.screenHeight >> 1) + (this.hud.lineHeight << 1), this.defense[unit]);
            this.hud.drawDialogueLine(g, (-this.screenWidth >> 1) - 2, (this.screenHeight >> 1) + this.hud.lineHeight * 3, 285, 8);
            this.hud.drawNumber(g, (this.screenWidth >> 1) + 40, (this.screenHeight >> 1) + this.hud.lineHeight * 3, this.damage[unit]);
            if (unit == 0) {
                this.hud.drawDialogueLine(g, -(this.screenWidth >> 1) - 3, (this.screenHeight >> 1) + this.hud.lineHeight * 4, 370, 8);
                this.hud.drawNumber(g, (this.screenWidth >> 1) + 40, (this.screenHeight >> 1) + this.hud.lineHeight * 4, this.gold);
            }

            this.hud.drawDialogueLine(g, (-this.screenWidth >> 1) + 10, 26, 289, 8);
            this.hud.drawNumber(g, (this.screenWidth >> 1) + 13, 26, this.level[unit]);
            this.hud.drawDialogueLine(g, (-this.screenWidth >> 1) + 10, 44, 291, 8);
            this.hud.drawNumber(g, (this.screenWidth >> 1) + 13 + 16, 44, this.experience[unit]);
            this.hud.drawDialogueLine(g, 0, 62, 290, 2);
            this.hud.drawNumber(g, (this.screenWidth >> 1) + this.hud.charWidth * 3 - 32 + 16, 56 + this.hud.lineHeight + 9, xpRequired(this.level[unit]));
            this.hud.drawDialogueLine(g, -(this.screenWidth >> 1), 56 + this.hud.lineHeight + 9, 292, 8);
            // Equipped items are drawn only when the slot holds the matching type: 1 for weapons
            // and 2 for armor.
            if (this.weaponSlots[unit].type == 1) {
                this.weaponSprite.drawFrame(g, 141, 17, this.weaponSlots[unit].level);
            }

            if (this.armorSlots[unit].type == 2) {
                this.shieldSprite.drawFrame(g, 120, 28, this.armorSlots[unit].level);
            }

        }
    }

    /**
     * Draws objects, enemies and pickup markers, and during the same pass recomputes every hover
     * flag and fires contact items. update relies on this, so hover state is only as fresh as the
     * last overworld paint.
     */
    private void drawWorld(Graphics g) {

        // Every hover flag is cleared first, so a flag that no longer applies does not linger from
        // the previous frame.
        this.hoverTalk = false;
        this.hoverChest = false;
        this.hoverItem = false;
        this.hoverTalkActive = false;
        this.hoverItemActive = false;
        boolean playerDrawn = false;

        char kind;
        int index;
        for (index = 0; index < this.itemCount; ++index) {
            // Type 3 objects appear only while their flag group is on.
            if (this.tileType[this.itemIds[index]] == 3 && this.unlockFlags[this.flagGroup[this.itemIds[index]]]) {
                kind = this.tileKind[this.itemIds[index]];
                // objects below the player are drawn over the player
                if (!playerDrawn && this.itemY[index] > this.playerY) {
                    playerDrawn = true;
                    this.drawPlayer(g);
                }

                // Kinds below 15 are frames of iconSprite, for example id 40 with kind 5 draws
                // frame 5, and kind 17 uses the trap image; kinds 15 and 16 are left to the last
                // loop.
                if (kind < 15) {
                    this.iconSprite.drawFrame(g, this.itemX[index] - this.cameraX - (this.iconSprite.frameWidth >> 1), this.itemY[index] - this.cameraY - this.iconSprite.frameHeight + (this.tileSize >> 1), kind);
                } else if (kind == 17) {
                    this.trapSprite.draw(g, this.itemX[index] - this.cameraX - (this.trapSprite.frameWidth >> 1), this.itemY[index] - this.cameraY - this.trapSprite.frameHeight);
                }
            }

            // type 0 opens a text when the player stands near it
            if (this.tileType[this.itemIds[index]] == 0
                    && this.playerX >= this.itemX[index] - 30
                    && this.playerX <= this.itemX[index] + 30
                    && this.playerY >= this.itemY[index] - 30
                    && this.playerY <= this.itemY[index] + 30
                    && this.unlockFlags[this.flagGroup[this.itemIds[index]]]) {
                this.hoverTalk = true;
                this.hoverTalkActive = true;
                this.hoverTalkId = this.itemIds[index];
                this.hoverTalkText = this.tileKind[this.itemIds[index]];
            }

            // type 1 is used on key press, type 7 on contact
            if ((this.tileType[this.itemIds[index]] == 1 || this.tileType[this.itemIds[index]] == 7)
                    && this.playerX >= this.itemX[index] - 25
                    && this.playerX <= this.itemX[index] + 25
                    && this.playerY >= this.itemY[index] - 25
                    && this.playerY <= this.itemY[index] + 25
                    && this.unlockFlags[this.flagGroup[this.itemIds[index]]]) {
                if (this.tileType[this.itemIds[index]] == 1) {
                    this.hoverItem = true;
                    this.hoverItemActive = true;
                    this.hoverItemIndex = index;
                    this.hoverItemId = this.itemIds[index];
                } else if (!this.inBattle) {
                    // Type 7 acts on contact without a key, and not during a battle. Its id is read
                    // first, since interact replaces the level's lists.
                    int id = this.itemIds[index];
                    this.interact(index);
                    if (this.setFlagOnUse[id] != 0) {
                        this.unlockFlags[this.setFlagOnUse[id]] = true;
                    }

                    if (this.clearFlagOnUse[id] != 0) {
                        this.unlockFlags[this.clearFlagOnUse[id]] = false;
                    }
                }
            }
        }

        // When several shops are in range, the last one in list order wins.
        for (index = 0; index < this.shopCount; ++index) {
            if (this.playerX >= this.shopX[index] - this.triggerRadius
                    && this.playerX <= this.shopX[index] + this.triggerRadius
                    && this.playerY >= this.shopY[index] - this.triggerRadius
                    && this.playerY <= this.shopY[index] + this.triggerRadius) {
                this.hoverChest = true;
                this.hoverChestIndex = index;
                this.hoverChestId = this.shopId[index];
            }
        }

        // Defeated enemies and enemies of a disabled kind are skipped.
        for (index = 0; index < this.enemyCount; ++index) {
            if (!this.enemyDefeated[index] && this.typeEnabled[this.enemyKind[index]]) {
                this.enemySprite.drawFrame(g, this.enemyX[index] - this.cameraX - (this.enemySprite.frameWidth >> 1), this.enemyY[index] - this.cameraY - this.enemySprite.frameHeight, this.enemyFrame[index]);
            }
        }

        // A marker needs the pickup to be untaken, its flag group on and pickupVisible set; hidden
        // pickups can still be collected in checkPickups.
        for (index = 0; index < this.pickupCount; ++index) {
            if (!this.pickupTaken[index] && this.unlockFlags[this.flagGroup[this.pickupId[index]]] && this.pickupVisible[index]) {
                this.markerSprite.draw(g, this.pickupX[index] - this.cameraX - (this.markerSprite.frameWidth >> 1), this.pickupY[index] - this.cameraY - this.markerSprite.frameHeight);
            }
        }

        // If no type 3 object lay lower than the player, the player is drawn here, after the
        // enemies and markers.
        if (!playerDrawn) {
            this.drawPlayer(g);
        }

        // Kind 16 with coinSprite and kind 15 with crystalSprite are drawn last, over the player
        // and every enemy.
        for (index = 0; index < this.itemCount; ++index) {
            if (this.tileType[this.itemIds[index]] == 3) {
                kind = this.tileKind[this.itemIds[index]];
                if (kind == 16) {
                    this.coinSprite.draw(g, this.itemX[index] - this.cameraX - 4, this.itemY[index] - this.cameraY - this.coinSprite.frameHeight);
                }

                if (kind == 15) {
                    this.crystalSprite.draw(g, this.itemX[index] - this.cameraX - (this.crystalSprite.frameWidth >> 1), this.itemY[index] - this.cameraY - this.crystalSprite.frameHeight);
                }
            }
        }

    }

    /**
     * Restores the game from saveData, or starts a new game when number slot 1 lacks the marker;
     * reading starts at number slot 6 and text slot 2, after the fixed header.
     */
    private void loadGame() {
        // A pending in-memory copy from saveGame(false) is thrown away, so the load starts from a
        // new SaveData.
        if (loadPending) {
            loadPending = false;
            saveData = null;
        }
        int numberIndex = 6;
        int textIndex = 2;

        if (saveData == null) {
            saveData = new SaveData();
        }

        // 1971 marks a valid save
        if (saveData.getNumber(1) != 1971) {
            newGame();
            // saveData is cleared again, so the next save builds a new one.
            saveData = null;
            return;
        }

        String flags = saveData.getText(1);
        // loadLevel has to run before the flag string is read. It sets enemyCount, which says how
        // many leading characters belong to enemies, and it resets every enemyDefeated to false for
        // the loop below to overwrite.
        loadLevel(saveData.getNumber(3));
        // The player position is restored after loadLevel, which does not set it.
        playerX = saveData.getNumber(4);
        playerY = saveData.getNumber(5);
        int flagIndex = 0;

        // The flag string holds one T or F per enemy, then one per unlock flag. It must be at
        // least enemyCount + 13 characters long or charAt throws.
        for (int index = 0; index < enemyCount; ++index) {
            if (flags.charAt(flagIndex++) == 'T') {
                enemyDefeated[index] = true;
            } else {
                enemyDefeated[index] = false;
            }
        }

        for (int index = 0; index < unlockFlags.length; ++index) {
            if (flags.charAt(flagIndex++) == 'T') {
                unlockFlags[index] = true;
            } else {
                unlockFlags[index] = false;
            }
        }

        // Each unit's block repeats potionCount and gold; saveGame writes the same values three
        // times, so the block read last gives the same result.
        for (int unit = 0; unit < 3; ++unit) {
            health[unit] = saveData.getNumber(numberIndex++);
            baseHealth[unit] = saveData.getNumber(numberIndex++);
            baseDefense[unit] = saveData.getNumber(numberIndex++);
            baseDamage[unit] = saveData.getNumber(numberIndex++);
            baseAgility[unit] = saveData.getNumber(numberIndex++);
            experience[unit] = saveData.getNumber(numberIndex++);
            level[unit] = saveData.getNumber(numberIndex++);
            potionCount = saveData.getNumber(numberIndex++);
            gold = saveData.getNumber(numberIndex++);
        }

        // Armor comes before the weapon for each unit, the same order that saveGame writes.
        for (int unit = 0; unit < 3; ++unit) {
            armorSlots[unit].decode(saveData.getText(textIndex++));
            weaponSlots[unit].decode(saveData.getText(textIndex++));
        }

        for (int slot = 0; slot < 18; ++slot) {
            inventory[slot].decode(saveData.getText(textIndex++));
        }

        hud.playerName = saveData.getText(textIndex);
        // Resets the scroll before centerCamera, which computes an absolute position from playerX
        // and playerY.
        map.setPosition(0, 0);
        centerCamera();
    }

    /**
     * Resets all per-level lists and refills them from the map entries of levelIndex, which is
     * 1-based here: levelSheets[levelIndex - 1] picks the tile sheet and its walkable threshold.
     */
    private void loadLevel(int levelIndex) {
        // loading is raised and a repaint requested so paint shows the loading line; the short
        // sleep gives that frame time to appear before the lists change.
        loading = true;
        canvas.repaint();

        GameView.sleep(80);
        // Cheat mode triples the step, which also widens the diagonal steps below.
        int speed = 1;
        if (cheatMode) {
            speed = 3;
        }

        moveStep = levelScale[levelIndex] * speed;
        moveDx[2] = -levelScale[levelIndex] * speed;
        moveDx[3] = levelScale[levelIndex] * speed;
        moveDy[0] = levelScale[levelIndex] * speed;
        moveDy[1] = -levelScale[levelIndex] * speed;
        // Diagonal steps use 1 + (step + 1) / 2 per axis: a step of 6 gives 4, a step of 4 gives
        // 3, a step of 2 gives 2, and the cheat step of 18 gives 10.
        moveDx[4] = -(1 + (levelScale[levelIndex] * speed + 1) / 2);
        moveDy[4] = -(1 + (levelScale[levelIndex] * speed + 1) / 2);
        moveDx[5] = 1 + (levelScale[levelIndex] * speed + 1) / 2;
        moveDy[5] = -(1 + (levelScale[levelIndex] * speed + 1) / 2);
        moveDx[6] = 1 + (levelScale[levelIndex] * speed + 1) / 2;
        moveDy[6] = 1 + (levelScale[levelIndex] * speed + 1) / 2;
        moveDx[7] = -(1 + (levelScale[levelIndex] * speed + 1) / 2);
        moveDy[7] = 1 + (levelScale[levelIndex] * speed + 1) / 2;
        // Levels with the small scale of 2, levels 6 and 7, also shrink the enemy contact square
        // from 38 to 12 pixels.
        if (levelScale[levelIndex] == 2) {
            enemyRadius = 12;
        } else {
            enemyRadius = 38;
        }

        // The counts are reset but the old array contents are left; the loop rewrites every slot
        // below each new count.
        enemyCount = 0;
        pickupCount = 0;
        shopCount = 0;
        map.selectTileSheet(levelSheets[levelIndex - 1]);
        // Example: level 6 maps to sheet levelSheets[5] = 2, so walkableLimit = walkableLimits[1]
        // = 159. tryMove accepts only tiles whose value is at most this.
        walkableLimit = walkableLimits[levelSheets[levelIndex - 1] - 1];
        map.loadMap(levelIndex);
        int entry = 0;
        itemCount = 0;
        gateCount = 0;

        // each map entry is x, y and tile id
        for (int count = 0; count < map.entryCount; ++count) {
            // The tileType of the entry's third value, its id, decides which list gets the entry.
            // Entries are consumed three at a time through entry, so each branch must read exactly
            // three values.
            if (tileType[map.entries[entry + 2]] == 4) {
                gateX[gateCount] = map.entries[entry++];
                gateY[gateCount] = map.entries[entry++];
                // A gate keeps tile coordinates and stores its flag group as its key. Example: id
                // 59 has flagGroup 6, so it blocks while unlockFlags[6] is on, and using id 62
                // clears that flag.
                gateKeys[gateCount++] = flagGroup[map.entries[entry++]];
            } else if (tileType[map.entries[entry + 2]] == 5) {
                enemyDefeated[enemyCount] = false;
                // Enemy, pickup, shop and item positions are converted from tiles to pixels.
                enemyX[enemyCount] = map.entries[entry++] * tileSize;
                enemyY[enemyCount] = map.entries[entry++] * tileSize;
                enemyKind[enemyCount] = tileKind[map.entries[entry]];
                enemyId[enemyCount] = map.entries[entry];
                enemyFrame[enemyCount] = tileSub[map.entries[entry++]];
                ++enemyCount;
            } else if (tileType[map.entries[entry + 2]] == 6) {
                pickupTaken[pickupCount] = false;
                pickupX[pickupCount] = map.entries[entry++] * tileSize;
                pickupY[pickupCount] = map.entries[entry++] * tileSize;
                pickupKind[pickupCount] = tileKind[map.entries[entry]];
                pickupVisible[pickupCount] = true;
                // A nonzero tileSub hides the marker; for example id 179 (sub 1) is hidden, while
                // id 170 (sub 0) shows.
                if (tileSub[map.entries[entry]] != 0) {
                    pickupVisible[pickupCount] = false;
                }

                pickupId[pickupCount] = map.entries[entry++];
                ++pickupCount;
            } else if (tileType[map.entries[entry + 2]] == 8) {
                shopX[shopCount] = map.entries[entry++] * tileSize;
                shopY[shopCount] = map.entries[entry++] * tileSize;
                shopId[shopCount] = map.entries[entry++];
                // Example: shop id 175 has stock kind 0 and becomes a heal shop, while id 176 has
                // kind 1 and is stocked with items rolled at tier 1.
                char stockKind = tileKind[shopId[shopCount]];
                // A shop of stock kind 0 holds no stock; in update it opens the heal and potion
                // menu. Here it only marks healShop for its index.
                if (stockKind != 0) {
                    chestUsedSlots[shopCount] = 0;
                    chestCursor[shopCount] = 0;

                    // the first nine slots are stocked with weapons or armor
                    for (int slot = 0; slot < 18; ++slot) {
                        if (slot < 9) {
                            // A slot that already holds a weapon or armor keeps it; any other slot
                            // is rolled with the stock kind until it yields type 1 or 2, and the
                            // loop ends only when roll produces one of those. Slots 9 to 17 are
                            // emptied so that sold items have room.
                            while (this.chestInventories[this.shopCount][slot].type != 1 && this.chestInventories[this.shopCount][slot].type != 2) {
                                this.chestInventories[this.shopCount][slot].roll(stockKind);
                            }

                            ++this.chestUsedSlots[this.shopCount];
                        } else {
                            this.chestInventories[this.shopCount][slot].type = 0;
                        }
                    }

                    ++this.shopCount;
                    // continue skips the heal-shop marking below, which applies only to stock kind
                    // 0.
                    continue;
                }
                healShop[shopCount] = true;
                ++shopCount;
            } else {
                // All remaining ids go to the item list that drawWorld scans.
                this.itemX[this.itemCount] = this.map.entries[entry++] * this.tileSize;
                this.itemY[this.itemCount] = this.map.entries[entry++] * this.tileSize;
                this.itemIds[this.itemCount++] = this.map.entries[entry++];
            }
        }

        loading = false;
    }

    /**
     * Starts a fresh game on level 1 at a fixed spot, or in cheat mode on level 30 with the camera
     * centred, then writes the store.
     */
    private void newGame() {
        if (!cheatMode) {
            loadLevel(1);
            map.setPosition(200, 100);
            playerX = 300;
            playerY = 380;
        } else {
            loadLevel(30);
            map.setPosition(0, 0);
            playerX = 112;
            playerY = 80;
            centerCamera();
        }

        saveGame(true);
    }

    /**
     * Moves the player by (dx, dy) only when all of these hold: the target column is from 2 to
     * below mapColumns - 2, the row is from 2 to mapRows - 2, the tileMap value is at most
     * walkableLimit (ignored in cheat mode), it is not the tile at lastTileX/lastTileY, and no
     * closed gate stands there. Example with tileSize 16: target (37, 50) is column 2, row 3, the
     * first column allowed.
     */
    private boolean tryMove(int dx, int dy) {
        // Checks the tile of the target pixel, not the current one, so the player stops before
        // entering a blocked tile.
        int targetX = dx + playerX;
        int targetY = dy + playerY;
        int column = targetX / tileSize;
        int row = targetY / tileSize;
        if (column >= 2 && row >= 2 && (column * tileSize != lastTileX || row * tileSize != lastTileY)) {
            if (column < map.mapColumns - 2 && row <= map.mapRows - 2 && (map.tileMap[column][row] <= walkableLimit || cheatMode)) {
                if (gateCount != 0) {
                    for (int gate = 0; gate < gateCount; ++gate) {
                        // Only an exact tile match blocks, and only while the gate's key flag is
                        // on.
                        if (gateX[gate] == column && gateY[gate] == row && unlockFlags[gateKeys[gate]]) {
                            return false;
                        }
                    }
                }

                playerX += dx;
                playerY += dy;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Draws one frame from the state update left: the loading line while loadLevel runs, nothing
     * until frameReady is set, and otherwise the map, world or battle, followed by the menu for
     * menuState or the overworld soft-key hints.
     */
    public final void paint(Graphics g) {
        if (loading) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            hud.drawDialogueLine(g, 0, 0, 376, 3);
        } else if (frameReady) {
            painting = true;
            if (this.map != null) {
                this.map.paint(g, 0, 0);
            }

            // In battle the layout keeps the map above y = 150 and puts a bordered panel below for
            // battle.paint.
            if (this.inBattle) {
                if (this.map != null) {
                    this.map.paint(g, 0, 0);
                }

                g.setColor(0, 0, 0);
                g.setClip(0, 150, screenWidth, screenHeight - 160 + 10);
                g.fillRect(0, 150, screenWidth, screenHeight - 160 + 10);

                // Draws the panel's top and bottom border pieces, one tile per column across the
                // screen.
                for (int column = 0; column < screenWidth / tileSprite.frameWidth; ++column) {
                    tileSprite.drawFrame(g, tileSprite.frameWidth * (column + 1), 150, 1);
                    tileSprite.drawFrameAligned(g, tileSprite.frameWidth * (column + 1), 0, 7, 32);
                }

                for (int row = 0; row < (screenHeight - 160) / tileSprite.frameHeight; ++row) {
                    tileSprite.drawFrame(g, 0, 160 + tileSprite.frameHeight * (row + 1) - 10, 3);
                    tileSprite.drawFrameAligned(g, 0, 160 + tileSprite.frameHeight * (row + 1) - 10, 5, 8);
                    tileSprite.drawFrame(g, 0, 160 + tileSprite.frameHeight * (row + 1), 3);
                    tileSprite.drawFrameAligned(g, 0, 160 + tileSprite.frameHeight * (row + 1), 5, 8);
                }

                tileSprite.drawFrame(g, 0, 150, 0);
                tileSprite.drawFrameAligned(g, 0, 150, 2, 8);
                tileSprite.drawFrameAligned(g, 0, 0, 6, 32);
                tileSprite.drawFrameAligned(g, 0, 0, 8, 40);

                battle.paint(g);
            } else {
                if (!this.talking && !this.levelUpMenu && this.map != null) {
                    this.map.paint(g, 0, 0);
                    // The battle-start line is shown only during startBattle's single repaint.
                    if (this.battleStarting) {
                        this.hud.drawDialogueLine(g, 0, 20, 391, 2);
                    }
                }

                // drawWorld runs even while text or the level-up box is open, so the hover flags
                // stay current underneath them.
                this.drawWorld(g);
                if (this.talking) {
                    this.drawScrollList(g, this.hoverTalkText);
                }

                // Labels the three level-up keys 1, 4 and 7 that update reads; the text uses fixed
                // coordinates inside a 176-pixel-wide clip.
                if (this.levelUpMenu) {
                    this.drawFrame(g, 12, 9);
                    g.setClip(0, 0, 176, 180);
                    g.setColor(14329120);
                    g.drawString("升级", 69, 30, 0);
                    g.drawString("(1)   生命", 37, 60, 0);
                    g.drawString("(4)   攻击", 37, 78, 0);
                    g.drawString("(7)   速度", 37, 96, 0);
                }
            }

            // While a menu is open, its screen is drawn over the world; states without a branch
            // here draw nothing extra.
            if (this.menuOpen) {
                if (this.menuState == 0) {
                    this.hud.drawDialogueLine(g, 1, -1, 0, 32);
                    this.hud.drawDialogueLine(g, -1, -1, 294, 40);
                }

                if (this.menuState == 1) {
                    this.hud.drawDialogueLine(g, 1, -1, 0, 32);
                    this.hud.drawDialogueLine(g, -1, -1, 293, 40);
                }

                int unit;
                // States 2, 3 and 4 show units 0, 1 and 2. The extra label appears only when the
                // unit has equipment, the same test update applies before the second soft key
                // opens states 9 to 11.
                if (this.menuState >= 2 && this.menuState <= 4) {
                    this.drawFrame(g, 12, 11);
                    unit = this.menuState - 2;
                    if (unit >= 0 && unit <= 2) {
                        this.drawStats(g, unit);
                        if (this.armorSlots[unit].type == 2 || this.weaponSlots[unit].type == 1) {
                            g.drawString("宝物", 28, 178, 0);
                        }
                    }
                }

                if (this.menuState == 5) {
                    this.hud.drawDialogueLine(g, 1, -1, 0, 32);
                    this.hud.drawDialogueLine(g, -1, -1, 334, 40);
                }

                if (this.menuState == 6) {
                    this.drawFrame(g, 12, 9);
                    this.hud.drawDialogueLine(g, 1, -1, 392, 32);
                    // State 6 previews the current slot with its position out of 18; the use and
                    // discard hints appear only for a filled slot.
                    this.drawUnit(g, this.inventory[this.inventoryIndex]);
                    if (this.inventory[this.inventoryIndex].type != 0) {
                        this.hud.drawDialogueLine(g, 0, 138 - this.hud.lineHeight - 1, 467, 2);
                        this.hud.drawDialogueLine(g, 0, 138, 342, 2);
                    }

                    this.hud.drawText(g, 24, 27, "/");
                    this.hud.drawNumber(g, 14, 20, this.inventoryIndex + 1);
                    this.hud.drawNumber(g, 29, 33, 18);
                }

                if (this.menuState == 7) {
                    this.drawFrame(g, 12, 9);
                    this.drawUnit(g, this.rewardUnit);
                    // The experience line is shown only for a battle reward; update sets totalHp
                    // to 0 when this screen is left, so later pickup rewards omit it.
                    if (this.battle.totalHp > 0) {
                        this.hud.drawDialogueLine(g, -this.screenWidth >> 1, 135, 469, 8);
                        this.hud.drawNumber(g, (this.screenWidth >> 1) + 4 + 48, 135, this.battle.totalHp);
                    }

                    this.hud.drawDialogueLine(g, 1, -1, 392, 32);
                }

                int lineY;
                if (this.menuState == 8) {
                    this.drawFrame(g, 12, 8);
                    lineY = 40;
                    this.hud.drawDialogueLine(g, 20, 40, 343, 2);
                    this.hud.drawDialogueLineAt(g, 30, 40, 297);
                    // Each extra unit line appears only while that unit is in the party, matching
                    // keys 4 and 7 in update's state 8.
                    if (this.unlockFlags[3]) {
                        lineY = 40 + this.hud.lineHeight;
                        this.hud.drawDialogueLine(g, 20, lineY, 344, 2);
                        this.hud.drawDialogueLineAt(g, 30, lineY, 299);
                    }

                    if (this.unlockFlags[7]) {
                        lineY += this.hud.lineHeight;
                        this.hud.drawDialogueLine(g, 20, lineY, 345, 2);
                        this.hud.drawDialogueLineAt(g, 30, lineY, 300);
                    }
                }

                // Lists what unit menuState - 9 can take off: armor with key 4 and the weapon with
                // key 6 in update.
                if (this.menuState >= 9 && this.menuState <= 11) {
                    this.drawFrame(g, 12, 8);
                    this.hud.drawDialogueLine(g, 0, 20, 350, 2);
                    lineY = 50;
                    unit = this.menuState - 9;
                    if (unit >= 0 && unit <= 2) {
                        if (this.armorSlots[unit].type == 2) {
                            this.hud.drawDialogueLine(g, 0, lineY, 351, 2);
                            lineY += this.hud.lineHeight << 1;
                        }

                        if (this.weaponSlots[unit].type == 1) {
                            this.hud.drawDialogueLine(g, 0, lineY, 352, 2);
                        }
                    }
                }

                if (this.menuState >= 12 && this.menuState <= 20) {
                    if (this.menuState < 14 || this.menuState == 15) {
                        this.drawFrame(g, 12, 10);
                    }

                    if (this.menuState == 12) {
                        this.hud.drawDialogueLineAt(g, 20, 20, 297);
                        this.hud.drawDialogueLine(g, 0, 20, 353, 2);
                        this.hud.drawDialogueLineAt(g, 20, 20 + (this.hud.lineHeight << 1), 298);
                        this.hud.drawDialogueLine(g, 0, 20 + (this.hud.lineHeight << 1), 354, 2);
                        this.hud.drawDialogueLine(g, -10, 20 + this.hud.lineHeight * 3 + 3, 341, 2);
                        // The 5 shown here matches the potion price that update charges in state
                        // 12.
                        this.hud.drawNumber(g, this.screenWidth >> 1, 20 + this.hud.lineHeight * 4 + 3, 5);
                        this.hud.drawDialogueLine(g, -(this.screenWidth >> 1) - 3, 20 + this.hud.lineHeight * 4 + 3, 468, 8);
                        this.hud.drawDialogueLineAt(g, 20, 20 + this.hud.lineHeight * 6, 472);
                        this.hud.drawDialogueLine(g, 0, 20 + this.hud.lineHeight * 6, 473, 2);
                    }

                    if (this.menuState == 13) {
                        lineY = 20;
                        // Only the options computed when the shop opened are listed, stacked from
                        // y 20 so that no gap is left.
                        if (this.canBuy) {
                            this.hud.drawDialogueLineAt(g, 20, 20, 297);
                            this.hud.drawDialogueLine(g, 0, 20, 354, 2);
                            lineY = 20 + this.hud.lineHeight * 2;
                        }

                        if (this.canSell) {
                            this.hud.drawDialogueLineAt(g, 20, lineY, 298);
                            this.hud.drawDialogueLine(g, 0, lineY, 355, 2);
                            lineY += this.hud.lineHeight * 2;
                        }

                        this.hud.drawDialogueLineAt(g, 20, lineY, 472);
                        this.hud.drawDialogueLine(g, 0, lineY, 473, 2);
                    }

                    int price;
                    if (this.menuState == 14) {
                        this.drawFrame(g, 12, 10);
                        this.drawUnit(g, this.chestInventories[this.hoverChestIndex][this.stockIndex]);
                        this.hud.drawText(g, 24, 27, "/");
                        this.hud.drawNumber(g, 14, 20, this.stockIndex + 1);
                        this.hud.drawNumber(g, 29, 33, 18);
                        // Buying uses calculateValue(false) and selling uses calculateValue(true),
                        // the same calls update uses to charge and to pay.
                        price = this.chestInventories[this.hoverChestIndex][this.stockIndex].calculateValue(false);
                        this.hud.drawDialogueLine(g, -(this.screenWidth >> 1) - 3, (this.screenHeight >> 1) + this.hud.lineHeight * 3 - 16, 468, 8);
                        this.hud.drawNumber(g, (this.screenWidth >> 1) + 40, (this.screenHeight >> 1) + this.hud.lineHeight * 3 - 16, price);
                        this.hud.drawDialogueLine(g, -(this.screenWidth >> 1) - 3, (this.screenHeight >> 1) + this.hud.lineHeight * 4 - 16, 370, 8);
                        this.hud.drawNumber(g, (this.screenWidth >> 1) + 40, (this.screenHeight >> 1) + this.hud.lineHeight * 4 - 16, this.gold);
                        // The soft-key labels use fixed coordinates inside a 176 by 208 clip,
                        // independent of screenWidth and screenHeight.
                        g.setClip(0, 0, 176, 208);
                        g.setFont(this.font);
                        g.drawString("买", 0, 195, 0);
                        g.drawString("返回", 148, 195, 0);
                    }

                    if (this.menuState == 15 && this.inventory[this.inventoryIndex].type != 0) {
                        this.drawFrame(g, 12, 10);
                        this.drawUnit(g, this.inventory[this.inventoryIndex]);
                        this.hud.drawText(g, 24, 27, "/");
                        this.hud.drawNumber(g, 14, 20, this.inventoryIndex + 1);
                        this.hud.drawNumber(g, 29, 33, 18);
                        price = this.inventory[this.inventoryIndex].calculateValue(true);
                        this.hud.drawDialogueLine(g, -(this.screenWidth >> 1) - 3, (this.screenHeight >> 1) + this.hud.lineHeight * 3 - 16, 370, 8);
                        this.hud.drawNumber(g, (this.screenWidth >> 1) + 40, (this.screenHeight >> 1) + this.hud.lineHeight * 3 - 16, price);
                        g.setClip(0, 0, 176, 208);
                        g.setFont(this.font);
                        g.drawString("卖", 0, 195, 0);
                        g.drawString("返回", 148, 195, 0);
                    }

                    if (this.menuState >= 16 && this.menuState <= 19) {
                        // textScroll is forced to 0 so that the confirmation shows text 30 from
                        // its start: offsets 0 to 6, drawn as dialogue ids 356 to 362.
                        this.textScroll = 0;
                        this.drawScrollList(g, 30);
                        g.setClip(0, 0, 176, 208);
                        g.setFont(this.font);
                        g.drawString("是", 0, 195, 0);
                    }

                    if (this.menuState == 20) {
                        this.drawFrame(g, 12, 8);
                        this.hud.drawDialogueLineAt(g, 37, 60, 363);
                        this.hud.drawDialogueLineAt(g, 37, 76, 364);
                        this.hud.drawDialogueLineAt(g, 37, 92, 365);
                    }
                }

                if (this.menuState >= 21 && this.menuState <= 26) {
                    int messageOffset = this.menuState - 21;
                    if (this.menuState > 22) {
                        this.drawFrame(g, 12, 6);
                        this.hud.drawDialogueLine(g, 0, 30, messageOffset + 372, 2);
                    } else {
                        this.hud.drawDialogueLine(g, -1, -1, messageOffset + 372, 40);
                        this.hud.drawDialogueLine(g, 1, -1, 0, 32);
                    }
                }

                if (this.menuState == 27) {
                    this.drawFrame(g, 12, 8);
                    this.hud.drawDialogueLine(g, 0, 30 + this.hud.lineHeight, 466, 2);
                    this.hud.drawDialogueLine(g, 1, -1, 0, 32);
                    this.hud.drawDialogueLine(g, -1, -1, 1, 40);
                }

                if (this.menuState == 28) {
                    this.drawFrame(g, 12, 8);
                    this.hud.drawDialogueLine(g, 0, 30 + this.hud.lineHeight, 475, 2);
                    this.hud.drawDialogueLine(g, 1, -1, 392, 32);
                }

                // Main menu: the cursor row follows mainMenuIndex, and the six entries are frames
                // of the view's menuSprite, in the same order as the targets array in update.
                if (this.menuState == 99) {
                    this.drawFrame(g, 12, 10);

                    this.cursorSprite.drawFrame(g, 20, 20 + (this.hud.lineHeight + 6) * this.mainMenuIndex, 3);
                    this.canvas.menuSprite.drawFrame(g, 45, (this.hud.lineHeight + 6) * 1 - 5, 6);
                    this.canvas.menuSprite.drawFrame(g, 45, (this.hud.lineHeight + 6) * 2 - 5, 7);
                    this.canvas.menuSprite.drawFrame(g, 45, (this.hud.lineHeight + 6) * 3 - 5, 8);
                    this.canvas.menuSprite.drawFrame(g, 45, (this.hud.lineHeight + 6) * 4 - 5, 9);
                    this.canvas.menuSprite.drawFrame(g, 45, (this.hud.lineHeight + 6) * 5 - 5, 4);
                    this.canvas.menuSprite.drawFrame(g, 45, (this.hud.lineHeight + 6) * 6 - 5, 10);
                }
            } else {
                // Outside menus, the selection icon shows which soft-key action is available,
                // based on the hover flags.
                if (this.hoverTalk || this.hoverChest) {
                    this.selectionSprite.drawFrameAligned(g, 1, -1, 0, 32);
                }

                if (this.hoverItem && !this.inBattle) {
                    this.selectionSprite.drawFrameAligned(g, 1, -1, 1, 32);
                }

                if (!this.inBattle) {
                    g.setClip(0, 0, 176, 208);
                    g.setFont(this.font);
                    g.drawString("菜单", 148, 195, 0);
                }
            }

            // Drawn last so that it stays on top of any menu.
            if (this.cheatMode) {
                this.hud.drawText(g, 1, 1, "Cheatmode on");
            }

            this.painting = false;
            ++this.frameCount;
        }
    }

    /**
     * Advances the game by one step: menus first, then the battle, a text, the level-up choice or
     * overworld movement. Returns false only when the player quits from state 1 or the main menu,
     * and true otherwise, including while paused.
     */
    public final boolean update() {
        if (paused) {
            return true;
        }

        // The second soft key opens the main menu, or state 1 during a battle; the key flag is
        // cleared so the menu handler below does not see the same press.
        if (!this.menuOpen && this.hud.softKeyTwoHeld) {
            this.hud.softKeyTwoHeld = false;
            this.menuState = 99;
            if (this.inBattle) {
                this.menuState = 1;
            }

            this.menuOpen = true;
        }

        // frameReady stays false until this step finishes, so paint skips half-updated state.
        this.frameReady = false;
        if (!this.menuOpen && !this.talking && this.unlockFlags[9]) {
            this.helpRequested = true;
        }

        int index;
        // Example: pendingReward 35 passes the 20 and 30 steps, so the reward is rolled at tier 2;
        // anything below 20 gives tier 0.
        if (!this.menuOpen && !this.inBattle && this.pendingReward > 0) {
            int tier = 0;
            if (this.pendingReward >= 20) {
                ++tier;
            }

            if (this.pendingReward >= 30) {
                ++tier;
            }

            if (this.pendingReward >= 40) {
                ++tier;
            }

            this.rewardUnit.roll(tier);
            this.pendingReward = 0;
            // The reward screen opens even while a level-up choice is pending; levelUpMenu is
            // handled only after the menu closes, since the menu branch excludes it.
            this.menuState = 7;
            this.menuOpen = true;
        }

        if (this.menuOpen) {
            // The soft keys are copied and cleared once, so each case sees a press only in the
            // step where it happened.
            boolean softOne = this.hud.softKeyOneHeld;
            boolean softTwo = this.hud.softKeyTwoHeld;
            this.hud.softKeyOneHeld = false;
            this.hud.softKeyTwoHeld = false;
            switch (this.menuState) {
                // The first soft key shows unit 0's stats, and the second goes to state 5 and from
                // there to the inventory.
                case 0:
                    if (softOne) {
                        this.menuState = 2;
                    }

                    if (softTwo) {
                        this.menuState = 5;
                    }
                    break;
                // Returning false here is one of the two quit paths; the second soft key offers
                // the save-or-load choice, going straight to state 22 during a battle.
                case 1:
                    if (softOne) {
                        return false;
                    }

                    if (softTwo) {
                        if (this.inBattle) {
                            this.menuState = 22;
                        } else {
                            this.menuState = 21;
                        }
                    }
                    break;
                // States 2 to 4 page through the units in the party: the first soft key moves to
                // the next joined unit, or closes the menu after the last one.
                case 2:
                    if (softOne) {
                        if (this.unlockFlags[3]) {
                            this.menuState = 3;
                        } else if (this.unlockFlags[7]) {
                            this.menuState = 4;
                        } else {
                            this.menuOpen = false;
                        }
                    }

                    // Opens the unequip screen only when the unit has armor or a weapon.
                    if (softTwo && (this.armorSlots[0].type == 2 || this.weaponSlots[0].type == 1)) {
                        this.menuState = 9;
                    }

                    // Key 1 uses a potion to refill this unit to maxHealth; a unit at 0 health
                    // cannot be revived this way.
                    if (this.hud.digitKeysHeld[1] && this.potionCount > 0 && this.health[0] > 0) {
                        this.hud.digitKeysHeld[1] = false;
                        --this.potionCount;
                        this.health[0] = this.maxHealth[0];
                        this.menuState = 28;
                    }
                    break;
                case 3:
                    if (softOne) {
                        if (this.unlockFlags[7]) {
                            this.menuState = 4;
                        } else {
                            this.menuOpen = false;
                        }
                    }

                    if (softTwo && (this.armorSlots[1].type == 2 || this.weaponSlots[1].type == 1)) {
                        this.menuState = 10;
                    }

                    if (this.hud.digitKeysHeld[1] && this.potionCount > 0 && this.health[1] > 0) {
                        this.hud.digitKeysHeld[1] = false;
                        --this.potionCount;
                        this.health[1] = this.maxHealth[1];
                        this.menuState = 28;
                    }
                    break;
                case 4:
                    if (softOne) {
                        this.menuOpen = false;
                    }

                    if (softTwo && (this.armorSlots[2].type == 2 || this.weaponSlots[2].type == 1)) {
                        this.menuState = 11;
                    }

                    if (this.hud.digitKeysHeld[1] && this.potionCount > 0 && this.health[2] > 0) {
                        this.hud.digitKeysHeld[1] = false;
                        --this.potionCount;
                        this.health[2] = this.maxHealth[2];
                        this.menuState = 28;
                    }
                    break;
                // Entering the inventory on an empty slot jumps to the first filled one, if any.
                case 5:
                    if (softOne) {
                        this.menuState = 6;
                        if (this.inventory[this.inventoryIndex].type == 0) {
                            findFilledSlot();
                        }
                    }

                    if (softTwo) {
                        this.menuState = 1;
                    }
                    break;
                // Browsing wraps around and visits only filled slots.
                case 6:
                    if (this.hud.digitKeysHeld[6] || this.hud.rightPressed) {
                        this.hud.digitKeysHeld[6] = false;
                        this.hud.rightPressed = false;
                        nextSlot();
                    }

                    if (this.hud.digitKeysHeld[4] || this.hud.leftPressed) {
                        this.hud.digitKeysHeld[4] = false;
                        this.hud.leftPressed = false;
                        this.previousSlot();
                    }

                    // Key 5 on a filled slot opens the unit choice for equipping it.
                    if (this.hud.digitKeysHeld[5]) {
                        this.hud.digitKeysHeld[5] = false;
                        if (this.inventory[this.inventoryIndex].type != 0) {
                            this.menuState = 8;
                        }
                    }

                    if (softOne) {
                        this.menuOpen = false;
                    }

                    if (softTwo) {
                        this.menuState = 6;
                    }

                    if (this.hud.digitKeysHeld[3]) {
                        this.hud.digitKeysHeld[3] = false;
                        this.menuState = 27;
                    }
                    break;
                case 7:
                    // battle.totalHp is cleared so the reward screen stops showing the experience
                    // line.
                    if (softOne || softTwo) {
                        this.battle.totalHp = 0;
                        if (softOne) {
                            this.menuState = 0;
                            this.menuOpen = false;
                        } else {
                            this.menuState = 6;
                        }

                        // gold and potions are used up at once, other rewards go to the inventory
                        if (this.rewardUnit.type != 0
                                && this.rewardUnit.type != 3
                                && this.rewardUnit.type != 4) {
                            // Finds the first empty inventory slot; when all 18 are full, the
                            // reward is not stored.
                            for (index = 0; index < 18 && this.inventory[index].type != 0; ++index) {
                            }

                            if (index < 18 && this.inventory[index].type == 0) {
                                PlayerStats.swap(this.inventory[index], this.rewardUnit);
                            }
                            // This break leaves the switch, so the gold and potion handling below
                            // is skipped for stored items, and the screen chosen above stays.
                            break;
                        }

                        // Gold and potion rewards, and empty ones, always close the menu, even
                        // when the second soft key asked for the inventory.
                        if (this.rewardUnit.type == 3) {
                            this.gold += this.rewardUnit.count;
                        }

                        if (this.rewardUnit.type == 4) {
                            ++this.potionCount;
                        }

                        this.menuState = 0;
                        this.menuOpen = false;
                    }
                    break;
                case 8:
                    if (softOne || softTwo) {
                        this.menuOpen = false;
                    }

                    // Keys 1, 4 and 7 equip the current item on units 0, 1 and 2, and keys 4 and 7
                    // work only while that unit is in the party. The swap pairs the current
                    // inventory slot with the unit's armor or weapon slot, and the menu moves to
                    // that unit's stats.
                    if (this.hud.digitKeysHeld[1]) {
                        this.hud.digitKeysHeld[1] = false;
                        if (this.inventory[this.inventoryIndex].type == 2) {
                            // States 9 to 11 use the same swap call, inventory slot first, with
                            // an empty slot to take equipment off.
                            PlayerStats.swap(this.inventory[this.inventoryIndex], this.armorSlots[0]);
                        } else if (this.inventory[this.inventoryIndex].type == 1) {
                            PlayerStats.swap(this.inventory[this.inventoryIndex], this.weaponSlots[0]);
                        }

                        this.refreshStats();
                        this.menuState = 2;
                    }

                    if (this.hud.digitKeysHeld[4] && this.unlockFlags[3]) {
                        this.hud.digitKeysHeld[4] = false;
                        if (this.inventory[this.inventoryIndex].type == 2) {
                            PlayerStats.swap(this.inventory[this.inventoryIndex], this.armorSlots[1]);
                        } else if (this.inventory[this.inventoryIndex].type == 1) {
                            PlayerStats.swap(this.inventory[this.inventoryIndex], this.weaponSlots[1]);
                        }

                        this.refreshStats();
                        this.menuState = 3;
                    }

                    if (this.hud.digitKeysHeld[7] && this.unlockFlags[7]) {
                        this.hud.digitKeysHeld[7] = false;
                        if (this.inventory[this.inventoryIndex].type == 2) {
                            PlayerStats.swap(this.inventory[this.inventoryIndex], this.armorSlots[2]);
                        } else if (this.inventory[this.inventoryIndex].type == 1) {
                            PlayerStats.swap(this.inventory[this.inventoryIndex], this.weaponSlots[2]);
                        }

                        this.refreshStats();
                        this.menuState = 4;
                    }
                    break;
                case 9:
                case 10:
                case 11:
                    // States 9 to 11 map to units 0 to 2; the range check only guards the array
                    // index.
                    index = this.menuState - 9;
                    if (index < 0 || index > 2) {
                        this.menuOpen = false;
                        break;
                    }

                    // Unequipping needs a free inventory slot: findEmptySlot moves inventoryIndex
                    // there before the swap with the armor slot. With a full inventory the key
                    // does nothing.
                    if (this.armorSlots[index].type == 2 && this.hud.digitKeysHeld[4]) {
                        this.hud.digitKeysHeld[4] = false;
                        if (this.findEmptySlot()) {
                            PlayerStats.swap(this.inventory[this.inventoryIndex], this.armorSlots[index]);
                            this.refreshStats();
                            this.menuState = 6;
                            break;
                        }
                    }

                    if (this.weaponSlots[index].type == 1 && this.hud.digitKeysHeld[6]) {
                        this.hud.digitKeysHeld[6] = false;
                        if (this.findEmptySlot()) {
                            PlayerStats.swap(this.inventory[this.inventoryIndex], this.weaponSlots[index]);
                            this.refreshStats();
                            this.menuState = 6;
                        }
                    }
                    break;
                // Shop and heal screens. Without a soft key, the digit and arrow keys act; with
                // one, states 14 and 15 buy or sell, states 16 to 19 move on from their message,
                // and any other state closes the menu.
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    if (!softOne && !softTwo) {
                        if (this.hud.digitKeysHeld[1]) {
                            this.hud.digitKeysHeld[1] = false;
                            if (this.menuState == 12) {
                                // Heal-shop key 1 refills all three units, dead or not, for free.
                                for (index = 0; index < 3; ++index) {
                                    this.health[index] = this.maxHealth[index];
                                }

                                this.menuState = 17;
                            }

                            if (this.menuState == 13 && this.canBuy) {
                                this.stockIndex = 0;

                                // Buying starts at the first stocked slot, stopping at slot 17
                                // even if that slot is empty.
                                while (this.chestInventories[this.hoverChestIndex][this.stockIndex].type == 0 && this.stockIndex < 17) {
                                    ++this.stockIndex;
                                }

                                this.menuState = 14;
                            }
                        }

                        if (this.hud.digitKeysHeld[2]) {
                            this.hud.digitKeysHeld[2] = false;
                            if (this.menuState == 12) {
                                // Key 2 buys one potion for 5 gold, or shows state 20 when gold is
                                // short.
                                if (this.gold >= 5) {
                                    this.gold -= 5;
                                    ++this.potionCount;
                                    this.menuState = 18;
                                } else {
                                    this.menuState = 20;
                                }
                            }

                            if (this.menuState == 13 && this.canSell) {
                                this.findFilledSlot();
                                this.menuState = 15;
                            }
                        }

                        if (this.hud.digitKeysHeld[3] && (this.menuState == 12 || this.menuState == 13)) {
                            this.menuOpen = false;
                        }

                        if (this.hud.leftPressed) {
                            if (this.menuState == 14) {
                                this.previousStockSlot();
                            }

                            if (this.menuState == 15) {
                                this.previousSlot();
                            }

                            this.hud.leftPressed = false;
                        }

                        if (!this.hud.rightPressed) {
                            break;
                        }

                        this.hud.rightPressed = false;
                        if (this.menuState == 14) {
                            this.nextStockSlot();
                        }

                        if (this.menuState == 15) {
                            this.nextSlot();
                        }
                        break;
                    }

                    // Example purchase: an item priced 12 with 20 gold leaves 8 gold, and the
                    // stock item is swapped with the first empty inventory slot. Without a free
                    // inventory slot, nothing happens.
                    if (this.menuState == 14 && softOne || this.menuState == 15 && softOne) {
                        // buy
                        if (this.menuState == 14) {
                            if (this.chestInventories[this.hoverChestIndex][this.stockIndex].calculateValue(false) <= this.gold) {
                                if (this.findEmptySlot()) {
                                    this.gold -= this.chestInventories[this.hoverChestIndex][this.stockIndex].calculateValue(false);
                                    PlayerStats.swap(this.chestInventories[this.hoverChestIndex][this.stockIndex], this.inventory[this.inventoryIndex]);
                                    this.nextStockSlot();
                                    --this.chestUsedSlots[this.hoverChestIndex];
                                    this.menuState = 16;
                                }
                            } else {
                                this.menuState = 20;
                            }
                        }

                        // A buy attempt stops here; only state 15 falls through to selling.
                        if (this.menuState != 15) {
                            break;
                        }

                        // sell
                        this.gold += this.inventory[this.inventoryIndex].calculateValue(true);
                        // Example sale: with stock in slots 0 to 8 and slots 9 to 17 empty, the
                        // search stops at once on slot 17, and the sold item goes there.
                        this.stockIndex = 17;

                        while (this.chestInventories[this.hoverChestIndex][this.stockIndex].type != 0 && this.stockIndex > 0) {
                            --this.stockIndex;
                        }

                        if (this.chestInventories[this.hoverChestIndex][this.stockIndex].type == 0) {
                            PlayerStats.swap(this.chestInventories[this.hoverChestIndex][this.stockIndex], this.inventory[this.inventoryIndex]);
                            ++this.chestUsedSlots[this.hoverChestIndex];
                        } else {
                            // With no empty stock slot, the item is still paid for and removed
                            // from the inventory.
                            this.inventory[this.inventoryIndex].type = 0;
                        }

                        this.menuState = 19;
                        break;
                    }

                    // After a message, buying returns to the stock list, while healing and potion
                    // buying return to the heal menu.
                    if (this.menuState >= 16 && this.menuState <= 19) {
                        if (this.menuState == 16) {
                            this.menuState = 14;
                        }

                        if (this.menuState == 17) {
                            this.menuState = 12;
                        }

                        if (this.menuState == 18) {
                            this.menuState = 12;
                        }

                        if (this.menuState != 19) {
                            break;
                        }

                        // After a sale, the next filled slot is offered for sale; with none left,
                        // the menu closes.
                        if (this.nextSlot()) {
                            this.menuState = 15;
                            break;
                        }

                        this.menuOpen = false;
                        break;
                    }

                    this.menuOpen = false;
                    break;
                // The first soft key saves through state 23; the second leads to the load
                // confirmation in state 22.
                case 21:
                    if (softOne) {
                        this.menuState = 23;
                    }

                    if (softTwo) {
                        this.menuState = 22;
                    }
                    break;
                // The first soft key leaves any battle and loads through state 25; the second
                // closes the menu.
                case 22:
                    if (softTwo) {
                        this.menuOpen = false;
                    }

                    if (softOne) {
                        this.inBattle = false;
                        this.menuState = 25;
                    }
                    break;
                // Saving happens on the step after state 23 is entered, so the state is written
                // once, and state 24 then waits for a key.
                case 23:
                    this.saveGame(true);
                    this.menuState = 24;
                    break;
                case 24:
                    if (softOne || softTwo) {
                        this.menuOpen = false;
                    }
                    break;
                // State 25 is a chosen load and state 26 follows a lost battle; both reload and
                // close the menu.
                case 25:
                case 26:
                    this.loadGame();
                    this.menuOpen = false;
                    break;
                // Discarding empties the slot and moves to the next filled one.
                case 27:
                    if (softOne) {
                        this.inventory[this.inventoryIndex].type = 0;
                        this.nextSlot();
                        this.menuState = 6;
                    }

                    if (softTwo) {
                        this.menuState = 6;
                    }
                    break;
                case 28:
                    if (softOne || softTwo) {
                        this.menuOpen = false;
                    }
                    break;
                case 99:
                    // menu states for the entries of the main menu; 100 quits, 101 closes the menu
                    int[] targets = new int[]{2, 6, 23, 25, 100, 101};
                    if (softOne) {
                        // Targets below 100 are menu states; entering the inventory on an empty
                        // slot jumps to the first filled one.
                        int target = targets[this.mainMenuIndex];
                        if (target < 100) {
                            this.menuState = target;
                            if (this.menuState == 6 && this.inventory[this.inventoryIndex].type == 0) {
                                this.findFilledSlot();
                            }
                        } else {
                            if (target == 100) {
                                return false;
                            }

                            if (target == 101) {
                                this.menuOpen = false;
                            }
                        }
                    }

                    // Up and down, or keys 2 and 8, move the cursor and wrap between 0 and 5; for
                    // example, up from 0 goes to 5.
                    if (this.hud.upPressed || this.hud.digitKeysHeld[2]) {
                        --this.mainMenuIndex;
                        if (this.mainMenuIndex < 0) {
                            this.mainMenuIndex = 5;
                        }

                        this.hud.upPressed = false;
                        this.hud.digitKeysHeld[2] = false;
                    }

                    if (this.hud.downPressed || this.hud.digitKeysHeld[8]) {
                        ++this.mainMenuIndex;
                        if (this.mainMenuIndex > 5) {
                            this.mainMenuIndex = 0;
                        }

                        this.hud.downPressed = false;
                        this.hud.digitKeysHeld[8] = false;
                    }
                    break;
                default:
                    break;
            }
        }

        // Cheat key 5 sets unit 0's experience exactly to its threshold, so checkLevelUp raises
        // one level.
        if (this.cheatMode && this.hud.digitKeysHeld[5] && this.menuState < 6) {
            this.hud.digitKeysHeld[5] = false;
            this.experience[0] = xpRequired(this.level[0]);
            this.checkLevelUp();
        }

        if (this.cheatMode) {
            this.gold = 1276;
        }

        // With a menu open, nothing else runs this step.
        if (this.menuOpen) {
            this.frameReady = true;
        } else {
            // Contact checks run only while the player walks freely on the overworld.
            if (!this.inBattle && !this.levelUpMenu && !this.menuOpen && !this.talking) {
                this.checkPickups();
            }

            if (this.inBattle && !this.menuOpen) {
                if (this.battle.update()) {
                    this.endBattle();
                    // When every battle slot is at 0 health, state 26 reloads on the next step.
                    // endBattle's saveGame(false) has set loadPending, so loadGame discards the
                    // in-memory copy and starts from a new SaveData.
                    if (this.battle.hp[0] <= 0 && this.battle.hp[1] <= 0 && this.battle.hp[2] <= 0) {
                        this.menuOpen = true;
                        this.menuState = 26;
                    } else {
                        // Only living units in the party gain the battle's totalHp as experience.
                        // Example: unit 0 at level 1 with 10 experience wins 25 and reaches 35,
                        // past its threshold of 30.
                        if (this.health[0] > 0) {
                            this.experience[0] += this.battle.totalHp;
                        }

                        if (this.unlockFlags[3] && this.health[1] > 0) {
                            this.experience[1] += this.battle.totalHp;
                        }

                        if (this.unlockFlags[7] && this.health[2] > 0) {
                            this.experience[2] += this.battle.totalHp;
                        }

                        this.checkLevelUp();
                        // The same total becomes the input for the reward tier on the next step.
                        this.pendingReward = this.battle.totalHp;
                    }
                }
            } else if (this.talking) {
                // Each page press advances 8 lines and ends the text once the offset passes the
                // last one. Example: text 4 spans 44 offsets, so textScroll goes 8, 16, 24, 32,
                // 40, 48 and the text ends on the sixth press.
                if (this.hud.downPressed || this.hud.digitKeysHeld[5] || this.hud.softKeyOneHeld) {
                    this.textScroll += 8;
                    if (this.textScroll > this.totalLines[this.hoverTalkText] - this.visibleLines[this.hoverTalkText]) {
                        this.talking = false;
                    }

                    this.hud.softKeyOneHeld = false;
                    this.hud.digitKeysHeld[5] = false;
                    this.hud.downPressed = false;
                }

                if (this.hud.softKeyTwoHeld) {
                    this.hud.softKeyTwoHeld = false;
                    this.talking = false;
                }
            } else if (this.levelUpMenu) {
                // Key 1 adds 2 to base health and refills the unit, key 4 adds 1 to agility, key 7
                // adds 1 to defense, and the first soft key skips the bonus.
                if (this.hud.digitKeysHeld[1]) {
                    this.baseHealth[this.upgradeUnit] += 2;
                    this.refreshStats();
                    this.health[this.upgradeUnit] = this.maxHealth[this.upgradeUnit];
                    this.levelUpMenu = false;
                }

                if (this.hud.digitKeysHeld[4]) {
                    this.baseAgility[this.upgradeUnit]++;
                    this.levelUpMenu = false;
                }

                if (this.hud.digitKeysHeld[7]) {
                    this.baseDefense[this.upgradeUnit]++;
                    this.levelUpMenu = false;
                }

                if (this.hud.softKeyOneHeld) {
                    this.levelUpMenu = false;
                }

                // Closing the choice re-derives the stats and checks again, so another unit, or
                // the same unit with enough experience for a further level, opens the choice next.
                if (!this.levelUpMenu) {
                    this.refreshStats();
                    this.checkLevelUp();
                }
            } else {
                // The use key acts on whatever drawWorld marked in the last paint; a talk, a shop
                // and an item can all fire in one step when the player stands near several.
                if (this.hud.softKeyOneHeld || this.hud.digitKeysHeld[5]) {
                    if (this.hoverTalkActive) {
                        // Example: talking at id 62 sets flag 5 and clears flag 6, which opens the
                        // gate with id 59.
                        if (this.setFlagOnUse[this.hoverTalkId] != 0) {
                            this.unlockFlags[this.setFlagOnUse[this.hoverTalkId]] = true;
                        }

                        if (this.clearFlagOnUse[this.hoverTalkId] != 0) {
                            this.unlockFlags[this.clearFlagOnUse[this.hoverTalkId]] = false;
                        }

                        this.textScroll = 0;
                        this.hud.softKeyOneHeld = false;
                        this.hud.digitKeysHeld[5] = false;
                        this.talking = true;
                    }

                    // A shop whose id has stock kind 0 opens the heal menu; other shops first
                    // compute what can be bought and sold.
                    if (this.hoverChest) {
                        this.menuOpen = true;
                        if (this.tileKind[this.hoverChestId] == 0) {
                            this.menuState = 12;
                        } else {
                            // & rather than && makes both calls run, so nextStockSlot always moves
                            // stockIndex even when the inventory is full. Buying needs a free
                            // inventory slot and another stocked shop slot; selling needs any
                            // filled inventory slot.
                            this.canBuy = findEmptySlot() & nextStockSlot();
                            // Called after findEmptySlot, so inventoryIndex ends on the first
                            // filled slot when one exists, ready for state 15.
                            this.canSell = findFilledSlot();
                            if (!this.canSell && !this.canBuy) {
                                // With nothing to buy or sell, state 16 is shown.
                                this.menuState = 16;
                            } else {
                                this.menuState = 13;
                            }
                        }
                    }

                    // Item use runs interact first, which may load another level; the flags are
                    // then applied using hoverItemId, which the call does not change.
                    if (this.hoverItemActive) {
                        this.interact(this.hoverItemIndex);
                        if (this.setFlagOnUse[this.hoverItemId] != 0) {
                            this.unlockFlags[this.setFlagOnUse[this.hoverItemId]] = true;
                        }

                        if (this.clearFlagOnUse[this.hoverItemId] != 0) {
                            this.unlockFlags[this.clearFlagOnUse[this.hoverItemId]] = false;
                        }
                    }

                    this.hud.softKeyOneHeld = false;
                }

                // Later key checks override earlier ones, so with down and right held, the player
                // faces and moves right only.
                boolean moving = false;
                if (this.hud.downPressed || this.hud.digitKeysHeld[8]) {
                    moving = true;
                    this.facingDir = 0;
                }

                if (this.hud.upPressed || this.hud.digitKeysHeld[2]) {
                    moving = true;
                    this.facingDir = 1;
                }

                if (this.hud.leftPressed || this.hud.digitKeysHeld[4]) {
                    moving = true;
                    this.facingDir = 2;
                }

                if (this.hud.rightPressed || this.hud.digitKeysHeld[6]) {
                    moving = true;
                    this.facingDir = 3;
                }

                if (this.hud.digitKeysHeld[1]) {
                    moving = true;
                    this.facingDir = 4;
                }

                if (this.hud.digitKeysHeld[3]) {
                    moving = true;
                    this.facingDir = 5;
                }

                if (this.hud.digitKeysHeld[9]) {
                    moving = true;
                    this.facingDir = 6;
                }

                if (this.hud.digitKeysHeld[7]) {
                    moving = true;
                    this.facingDir = 7;
                }

                // walkStep advances only when tryMove succeeds, and drops to 0 when no direction
                // key is held.
                if (moving) {
                    if (this.tryMove(this.moveDx[this.facingDir], this.moveDy[this.facingDir])) {
                        ++this.walkStep;
                    }
                } else {
                    this.walkStep = 0;
                }

                // The camera is read before and after scrolling: the first read decides whether
                // the player is within 70 pixels of a view edge, and the second gives the position
                // used for drawing.
                this.cameraX = this.map.offsetX + this.map.viewColumn * this.tileSize;
                this.cameraY = this.map.offsetY + this.map.viewRow * this.tileSize;
                if (this.playerX < this.cameraX + 70) {
                    this.map.scrollLeft(this.moveStep);
                }

                if (this.playerX > this.cameraX + this.map.width - 70) {
                    this.map.scrollRight(this.moveStep);
                }

                if (this.playerY < this.cameraY + 70) {
                    this.map.scrollUp(this.moveStep);
                }

                if (this.playerY > this.cameraY + this.map.height - 70) {
                    this.map.scrollDown(this.moveStep);
                }

                this.cameraX = this.map.offsetX + this.map.viewColumn * this.tileSize;
                this.cameraY = this.map.offsetY + this.map.viewRow * this.tileSize;
            }

            this.frameReady = true;
        }

        return true;
    }

    /**
     * Handles contact on the overworld: the first enemy in range starts a battle, and if none did,
     * every untaken pickup in range is collected.
     */
    private void checkPickups() {
        // touching an enemy starts a battle
        int index;
        for (index = 0; index < this.enemyCount; ++index) {
            if (!this.enemyDefeated[index]
                    && this.playerX >= this.enemyX[index] - enemyRadius
                    && this.playerX <= this.enemyX[index] + enemyRadius
                    && this.playerY >= this.enemyY[index] - enemyRadius
                    && this.playerY <= this.enemyY[index] + enemyRadius
                    && this.unlockFlags[this.flagGroup[this.enemyId[index]]]) {
                // Flag 11 starts on and is cleared at every battle start.
                this.unlockFlags[11] = false;
                this.startBattle(index);
                // Setting index to enemyCount ends the loop, so one contact starts only one
                // battle.
                index = this.enemyCount;
            }
        }

        // touching a pickup shows its reward
        if (!this.inBattle) {
            for (index = 0; index < this.pickupCount; ++index) {
                if (!this.pickupTaken[index]
                        && this.unlockFlags[this.flagGroup[this.pickupId[index]]]
                        && this.playerX >= this.pickupX[index] - pickupRadius
                        && this.playerX <= this.pickupX[index] + pickupRadius
                        && this.playerY >= this.pickupY[index] - pickupRadius
                        && this.playerY <= this.pickupY[index] + pickupRadius) {
                    // Collecting marks the pickup taken, rolls rewardUnit with the pickup's tier
                    // and opens reward state 7.
                    this.pickupTaken[index] = true;
                    this.menuOpen = true;
                    this.menuState = 7;
                    this.rewardUnit.roll(this.pickupKind[index]);
                    if (this.setFlagOnUse[this.pickupId[index]] != 0) {
                        this.unlockFlags[this.setFlagOnUse[this.pickupId[index]]] = true;
                    }

                    if (this.clearFlagOnUse[this.pickupId[index]] != 0) {
                        this.unlockFlags[this.clearFlagOnUse[this.pickupId[index]]] = false;
                    }
                }
            }
        }
    }

    /**
     * Writes the whole game state into saveData. With saveNow false it only refreshes the
     * in-memory copy and sets loadPending, so the next loadGame throws that copy away. With
     * saveNow true the store is deleted, rewritten and flushed. Number slots: 1 is the save
     * marker, 2 the music setting, 3 the level, 4 and 5 the player position, then nine per unit
     * from 6 (unit 0 uses 6 to 14, unit 2 ends at 32). Text slots: 1 is the flag string, 2 to 7
     * armor and weapon per unit, 8 to 25 the inventory, 26 the player name. loadGame reads the
     * same layout, so both must change together.
     */
    private void saveGame(boolean saveNow) {
        // loadPending is set only for in-memory saves; a flushed save clears it.
        loadPending = saveNow ? false : true;

        int numberIndex = 1;
        int textIndex = 1;
        if (saveNow) {
            // Deletes the store first, then rewrites every slot below and flushes at the end.
            SaveData.deleteStore();
        }

        if (saveData == null) {
            saveData = new SaveData();
        }

        // Enemy flags come first, one per enemyCount, then one per unlock flag. loadGame splits
        // the string in this order.
        String flags = "";
        // Example with 2 enemies where only the first is defeated: the string starts "TF",
        // followed by 13 characters for the unlock flags.
        for (int index = 0; index < this.enemyCount; ++index) {
            if (this.enemyDefeated[index]) {
                flags = flags + "T";
            } else {
                flags = flags + "F";
            }
        }

        for (int index = 0; index < this.unlockFlags.length; ++index) {
            if (this.unlockFlags[index]) {
                flags = flags + "T";
            } else {
                flags = flags + "F";
            }
        }

        this.saveData.setText(textIndex++, flags);
        this.saveData.setNumber(numberIndex++, 1971);
        if (this.hud.musicEnabled) {
            this.saveData.setNumber(numberIndex++, 1);
        } else {
            this.saveData.setNumber(numberIndex++, 0);
        }

        this.saveData.setNumber(numberIndex++, this.map.level);
        this.saveData.setNumber(numberIndex++, this.playerX);
        this.saveData.setNumber(numberIndex++, this.playerY);

        for (int unit = 0; unit < 3; ++unit) {
            this.saveData.setNumber(numberIndex++, this.health[unit]);
            this.saveData.setNumber(numberIndex++, this.baseHealth[unit]);
            this.saveData.setNumber(numberIndex++, this.baseDefense[unit]);
            this.saveData.setNumber(numberIndex++, this.baseDamage[unit]);
            this.saveData.setNumber(numberIndex++, this.baseAgility[unit]);
            this.saveData.setNumber(numberIndex++, this.experience[unit]);
            this.saveData.setNumber(numberIndex++, this.level[unit]);
            this.saveData.setNumber(numberIndex++, this.potionCount);
            this.saveData.setNumber(numberIndex++, this.gold);
        }

        for (int unit = 0; unit < 3; ++unit) {
            this.saveData.setText(textIndex++, this.armorSlots[unit].encode());
            this.saveData.setText(textIndex++, this.weaponSlots[unit].encode());
        }

        for (int slot = 0; slot < 18; ++slot) {
            this.saveData.setText(textIndex++, this.inventory[slot].encode());
        }

        // A null name is replaced with an empty string before it is stored.
        if (this.hud.playerName == null) {
            this.hud.playerName = "";
        }

        this.saveData.setText(textIndex, this.hud.playerName);
        if (saveNow) {
            this.saveData.flush();
        }

    }

    /**
     * Moves inventoryIndex to the first empty slot and returns true; with all 18 slots filled, it
     * returns false and leaves the index unchanged.
     */
    private boolean findEmptySlot() {
        for (int slot = 0; slot < 18; ++slot) {
            if (this.inventory[slot].type == 0) {
                this.inventoryIndex = slot;
                return true;
            }
        }

        return false;
    }

    /**
     * Moves inventoryIndex to the first filled slot and returns true; with all 18 slots empty, it
     * returns false and leaves the index unchanged.
     */
    private boolean findFilledSlot() {
        for (int slot = 0; slot < 18; ++slot) {
            if (this.inventory[slot].type != 0) {
                this.inventoryIndex = slot;
                return true;
            }
        }

        return false;
    }

    /**
     * Moves inventoryIndex forward to the next filled slot, wrapping from 17 to 0, and returns
     * true; it returns false after a full circle back to the start, even if the starting slot is
     * filled. Example: with only slot 5 filled and the index at 5, it returns false and the index
     * stays 5.
     */
    private boolean nextSlot() {
        byte searching = 1;
        int start = this.inventoryIndex;
        ++this.inventoryIndex;
        if (this.inventoryIndex == 18) {
            this.inventoryIndex = 0;
        }

        while (this.inventory[this.inventoryIndex].type == 0 && searching == 1) {
            ++this.inventoryIndex;
            if (this.inventoryIndex == 18) {
                this.inventoryIndex = 0;
            }

            if (this.inventoryIndex == start) {
                searching = 0;
            }
        }

        return searching == 1;
    }

    /**
     * Same forward search over the hovered shop's stock. On success, chestCursor also advances and
     * wraps to 0 when it reaches chestUsedSlots, for example from 8 to 0 with 9 stocked slots.
     */
    private boolean nextStockSlot() {
        byte searching = 1;
        int start = this.stockIndex;
        ++this.stockIndex;
        if (this.stockIndex == 18) {
            this.stockIndex = 0;
        }

        while (this.chestInventories[this.hoverChestIndex][this.stockIndex].type == 0 && searching == 1) {
            ++this.stockIndex;
            if (this.stockIndex == 18) {
                this.stockIndex = 0;
            }

            if (this.stockIndex == start) {
                searching = 0;
            }
        }

        if (searching == 1) {
            ++this.chestCursor[this.hoverChestIndex];
            if (this.chestCursor[this.hoverChestIndex] == this.chestUsedSlots[this.hoverChestIndex]) {
                this.chestCursor[this.hoverChestIndex] = 0;
            }
        }

        return searching == 1;
    }

    /**
     * Backward counterpart of nextSlot, wrapping from 0 to 17, with no result; after a full circle
     * the index is back at its start.
     */
    private void previousSlot() {
        byte searching = 1;
        int start = this.inventoryIndex;
        --this.inventoryIndex;
        if (this.inventoryIndex == -1) {
            this.inventoryIndex = 17;
        }

        while (this.inventory[this.inventoryIndex].type == 0 && searching == 1) {
            --this.inventoryIndex;
            if (this.inventoryIndex == -1) {
                this.inventoryIndex = 17;
            }

            if (this.inventoryIndex == start) {
                searching = 0;
            }
        }

    }

    /**
     * Backward stock search; on success, chestCursor steps back and wraps to chestUsedSlots - 1.
     */
    private void previousStockSlot() {
        byte searching = 1;
        int start = this.stockIndex;
        --this.stockIndex;
        if (this.stockIndex == -1) {
            this.stockIndex = 17;
        }

        while (this.chestInventories[this.hoverChestIndex][this.stockIndex].type == 0 && searching == 1) {
            --this.stockIndex;
            if (this.stockIndex == -1) {
                this.stockIndex = 17;
            }

            if (this.stockIndex == start) {
                searching = 0;
            }
        }

        if (searching == 1) {
            --this.chestCursor[this.hoverChestIndex];
            if (this.chestCursor[this.hoverChestIndex] < 0) {
                this.chestCursor[this.hoverChestIndex] = this.chestUsedSlots[this.hoverChestIndex] - 1;
            }
        }

    }

    /**
     * Switches to the battle map for the current level's sheet and hands the party's current stats
     * to BattleScene. Example: on level 1, sheet 1 gives battle map 30 and musicIds[30].
     */
    private void startBattle(int target) {
        // The in-memory save is refreshed first and marked as pending.
        saveGame(false);
        battleStarting = true;
        // frameReady is forced so that this mid-update repaint shows the battle-start line, and
        // the short sleep lets it appear.
        frameReady = true;
        this.canvas.repaint();
        GameView.sleep(50);
        battleStarting = false;
        battleTarget = target;
        battleLevel = map.level;
        int sheet = levelSheets[battleLevel - 1];
        // Only the map is swapped; this class's enemy, pickup, item and shop lists keep the
        // overworld level, so battleTarget still indexes them when endBattle runs.
        map.loadMap(29 + sheet);
        map.setPosition(0, 0);
        // Cheat mode overwrites unit 0's derived stats directly; the next recomputeStats rebuilds
        // them from the base values.
        if (cheatMode) {
            damage[0] = 50;
            agility[0] = 20;
            defense[0] = 50;
        }

        // Potions enter the battle as potionCount and come back through battle.bombCount in
        // endBattle.
        battle.startBattle(enemyKind[target],
                enemyFrame[target],
                true,
                defense[0],
                damage[0],
                health[0],
                maxHealth[0],
                agility[0],
                unlockFlags[3],
                defense[1],
                damage[1],
                health[1],
                maxHealth[1],
                agility[1],
                unlockFlags[7],
                defense[2],
                damage[2],
                health[2],
                maxHealth[2],
                agility[2],
                potionCount,
                hud);
        if (hud.musicEnabled) {
            hud.playMusic(musicIds[29 + sheet]);
        }

        inBattle = true;
    }

    /**
     * Copies the battle outcome back and restores the overworld map, camera and music.
     */
    private void endBattle() {
        // The in-memory save is refreshed before the results are copied, so it still holds the
        // health and potion count from before the battle ended.
        saveGame(false);
        health[0] = battle.hp[0];
        // Units not in the party keep their health.
        if (this.unlockFlags[3]) {
            this.health[1] = this.battle.hp[1];
        }

        if (this.unlockFlags[7]) {
            this.health[2] = this.battle.hp[2];
        }

        this.potionCount = this.battle.bombCount;
        // Reloads the overworld map by the level number stored at battle start; loadLevel is not
        // called, so the enemy states and positions stay as they were.
        this.map.loadMap(this.battleLevel);
        this.enemyDefeated[this.battleTarget] = true;
        this.centerCamera();
        if (this.hud.musicEnabled) {
            this.hud.playMusic(musicIds[this.battleLevel]);
        }

        this.inBattle = false;
    }

    /**
     * Follows an exit item: the item's tileKind is the level to load, and its tileSub is the id of
     * the entrance item to place the player on. Example: id 14 loads level 1 and puts the player
     * on the item with id 7.
     */
    private void interact(int index) {
        char targetLevel = tileKind[itemIds[index]];
        char entranceId = tileSub[itemIds[index]];
        // The in-memory save is refreshed and marked as pending before the level changes.
        saveGame(false);
        System.out.println(new StringBuffer("c  ").append((int) targetLevel).toString());

        // The first exit toward level 6 goes to level 8 at a fixed spot instead, once per
        // GameScreen instance.
        if (targetLevel == 6 && this.firstEntry) {
            this.loadLevel(8);
            this.map.setPosition(88, 415);
            this.playerX = 176;
            this.playerY = 592;
            this.firstEntry = false;
        } else {
            this.loadLevel(targetLevel);
        }

        // place the player on the matching entrance of the new level
        for (int item = 0; item < this.itemCount; ++item) {
            if (this.itemIds[item] == entranceId) {
                this.playerX = this.itemX[item];
                System.out.println(new StringBuffer("iPlayerXpix").append(this.playerX).toString());
                this.playerY = this.itemY[item];
                System.out.println(new StringBuffer("iPlayerYpix").append(this.playerY).toString());
                this.centerCamera();
                this.cameraX = this.map.offsetX + this.map.viewColumn * this.tileSize;
                this.cameraY = this.map.offsetY + this.map.viewRow * this.tileSize;
            }
        }

        if (this.hud.musicEnabled) {
            this.hud.playMusic(musicIds[targetLevel]);
        }

    }

    /**
     * Recomputes unit 0 always, and units 1 and 2 only while they are in the party.
     */
    private void refreshStats() {
        this.recomputeStats(0);
        if (this.unlockFlags[3]) {
            this.recomputeStats(1);
        }

        if (this.unlockFlags[7]) {
            this.recomputeStats(2);
        }

    }

    /**
     * Starts from the base values and adds every bonus of an equipped weapon and armor, then
     * clamps: maxHealth, agility and defense to at least 1, damage to at least 0, and health to no
     * more than maxHealth. Example: base defense 1 with armor valueF -3 gives -2, which is raised
     * to 1.
     */
    private void recomputeStats(int unit) {
        this.maxHealth[unit] = this.baseHealth[unit];
        this.agility[unit] = this.baseAgility[unit];
        this.defense[unit] = this.baseDefense[unit];
        this.damage[unit] = this.baseDamage[unit];
        if (this.weaponSlots[unit].type == 1) {
            this.maxHealth[unit] += this.weaponSlots[unit].valueG;
            this.agility[unit] += this.weaponSlots[unit].valueH;
            this.defense[unit] += this.weaponSlots[unit].valueF;
            this.damage[unit] += this.weaponSlots[unit].valueE;
        }

        if (this.armorSlots[unit].type == 2) {
            this.maxHealth[unit] += this.armorSlots[unit].valueG;
            this.agility[unit] += this.armorSlots[unit].valueH;
            this.defense[unit] += this.armorSlots[unit].valueF;
            this.damage[unit] += this.armorSlots[unit].valueE;
        }

        if (this.maxHealth[unit] < 1) {
            this.maxHealth[unit] = 1;
        }

        if (this.agility[unit] < 1) {
            this.agility[unit] = 1;
        }

        if (this.defense[unit] < 1) {
            this.defense[unit] = 1;
        }

        if (this.damage[unit] < 0) {
            this.damage[unit] = 0;
        }

        // Lowering maxHealth by taking equipment off also lowers current health, while raising it
        // never heals.
        if (this.health[unit] > this.maxHealth[unit]) {
            this.health[unit] = this.maxHealth[unit];
        }

    }

}
