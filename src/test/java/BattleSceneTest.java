/*
 * Drives a BattleScene directly, one update per tick, with a DialogueView whose key fields the
 * tests set and clear by hand. start opens a one-hero battle with a chosen attack, defence and hit
 * points, and runUntilHeroIsBack ticks until update reports the end or until both the hero's
 * action state and the first enemy's state are back at 0. The tests cover damage taken as attack
 * less defence with a floor of 0, the end of the battle when either side falls, a potion, and
 * moving the lone hero between lanes.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BattleSceneTest {
    private BattleScene battle;
    private DialogueView keys;

    @Before
    public void boot() {
        Phone.boot();
        // The battle reads held digits and up/down presses from this view, so each test writes
        // those fields before an update and clears them after.
        keys = new DialogueView(176, 208);
        battle = new BattleScene();
    }

    /** A lone hero against wave 0: one enemy of 2 hit points and attack 1. */
    private void start(int attack, int defence, int hp) {
        // Each hero group is a flag followed by five values. Only the first group is switched on,
        // so the second and third slots stay empty.
        battle.startBattle(0, 0, true, attack, defence, hp, 4, 2,
                false, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, 0, 5, keys);
    }

    private void ticks(int n) {
        for (int tick = 0; tick < n; tick++) {
            battle.update();
        }
    }

    /**
     * The 500-tick cap makes a clash that never resolves fail with an AssertionError instead of
     * hanging. The tick > 1 check skips the first two updates; without it the loop would return at
     * once, because both states start at 0.
     */
    private boolean runUntilHeroIsBack() {
        for (int tick = 0; tick < 500; tick++) {
            boolean over = battle.update();
            if (over || (battle.actionState[0] == 0 && battle.enemyState[0] == 0 && tick > 1)) {
                return over;
            }
        }
        throw new AssertionError("no end to the clash");
    }

    @Test
    public void hitsTakeTheAttackerAttackLessTheDefence() {
        start(1, 0, 4);
        battle.attackInterval = Integer.MAX_VALUE;  // the enemy stays home
        // Digit 5 is held for exactly one update, so the hero attacks once: the enemy's 2 hit
        // points less 1 leaves 1.
        keys.digitKeysHeld[5] = true;
        battle.update();
        keys.digitKeysHeld[5] = false;
        assertFalse(runUntilHeroIsBack());
        assertEquals(1, battle.enemyHp[0]);
        assertEquals(1, battle.damageShown[0]);

        battle.attackInterval = 1;                  // the enemy sets off at once
        assertFalse(runUntilHeroIsBack());
        // The enemy's attack of 1 against defence 0 takes the hero from 4 to 3.
        assertEquals(3, battle.hp[0]);

        // A fresh start resets the hit points. With defence 5, the enemy's hit of 1 gives 1 - 5 =
        // -4, which is held at 0, so the hero keeps all 4.
        start(1, 5, 4);
        battle.attackInterval = 1;
        assertFalse(runUntilHeroIsBack());
        assertEquals("never below 0", 4, battle.hp[0]);
        assertEquals(0, battle.damageShown[3]);
    }

    @Test
    public void theBattleEndsWhenEitherSideIsDown() {
        // Attack 2 fells the 2-hit-point enemy in one blow. Digit 5 stays held, and state 99 marks
        // the fallen enemy. The hero keeps 4 because the enemy never set off.
        start(2, 0, 4);
        battle.attackInterval = Integer.MAX_VALUE;
        keys.digitKeysHeld[5] = true;
        assertTrue("won", runUntilHeroIsBack());
        assertEquals(99, battle.enemyState[0]);
        assertEquals(4, battle.hp[0]);

        keys.digitKeysHeld[5] = false;
        // With 1 hit point, the enemy's single hit of 1 ends the battle, leaving the hero at 0 and
        // in action state 99.
        start(1, 0, 1);
        battle.attackInterval = 1;
        assertTrue("lost", runUntilHeroIsBack());
        assertEquals(0, battle.hp[0]);
        assertEquals(99, battle.actionState[0]);
    }

    @Test
    public void aPotionRefillsAndTheLoneHeroChangesLaneEvenAfterAPartyBattle() {
        // A two-hero battle runs first, so the one-hero start that follows shows that lane state
        // left over from it is reset.
        battle.startBattle(0, 0, true, 1, 0, 4, 4, 2, true, 1, 0, 4, 4, 2, false, 0, 0, 0, 0, 0, 5, keys);
        start(1, 0, 1);
        battle.attackInterval = Integer.MAX_VALUE;
        // One update with digit 0 held uses a potion: bombCount reads 4 and the hero enters action
        // state 8. Fifteen ticks later, hp is back from 1 to 4.
        keys.digitKeysHeld[0] = true;
        battle.update();
        keys.digitKeysHeld[0] = false;
        assertEquals(4, battle.bombCount);
        assertEquals(8, battle.actionState[0]);
        ticks(15);
        assertEquals(4, battle.hp[0]);

        // A down press moves the lone hero to the second lane, and its hit points move with it:
        // slot 0 drops to 0 and slot 1 holds 4.
        keys.downPressed = true;
        battle.update();
        keys.downPressed = false;
        ticks(20);
        assertEquals(0, battle.hp[0]);
        assertEquals(4, battle.hp[1]);
        assertEquals(0, battle.heroType[1]);

        // An up press brings the hero back, after which slot 0 holds the 4 hit points again.
        keys.upPressed = true;
        battle.update();
        keys.upPressed = false;
        ticks(20);
        assertEquals("back in the top lane", 4, battle.hp[0]);
    }
}
