/*
 * Plays whole battles in the running MIDlet. Placing the hero on fixed map positions starts a
 * battle, and Phone key presses fight it. A win grants experience, opens the level-up box and
 * leaves the enemy marked defeated. A loss reloads the last flushed save, so gold, potions and
 * position revert to what the save holds.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BattleTest {
    @Test
    public void aWonBattleGivesExperienceTheLevelUpBoxAndAReward() {
        GameScreen game = Phone.newGame();
        // The 29 experience plus the 2 this win adds reaches 31, which passes the 30 that
        // xpRequired(1) returns, so the hero reaches level 2.
        game.experience[0] = 29;
        game.defense[0] = 2;                // one hit fells the wave-0 enemy (2 hit points)
        game.health[0] = game.maxHealth[0] = 40;
        Phone.standAt(game, 400, 345);
        Phone.waitFor(() -> game.inBattle);
        BattleScene battle = game.battle;
        // map.level reads 30 while the battle runs and is back at 1 once it ends.
        assertEquals(30, game.map.level);

        Phone.press('0');
        assertEquals("a potion per idle hero", 4, battle.bombCount);
        // Each 5 press attacks again until the battle closes.
        while (game.inBattle) {
            Phone.press('5');
        }
        assertEquals(1, game.map.level);
        assertTrue(game.enemyDefeated[0]);
        assertEquals(4, game.potionCount);
        assertEquals(29 + 2, game.experience[0]);
        assertTrue(game.levelUpMenu);
        assertEquals(2, game.level[0]);
        Phone.waitFor(() -> game.menuOpen && game.menuState == 7);
    }

    @Test
    public void aLostBattleReloadsTheLastFlushedSave() {
        GameScreen game = Phone.newGame();
        game.gold = 99;
        game.potionCount = 0;
        game.health[0] = 1;
        Phone.standAt(game, 416, 430);      // wave 1: two enemies
        Phone.waitFor(() -> game.inBattle);
        // Digit 8 sends the lone hero to the second lane, where, with 1 hit point, it loses the
        // battle.
        Phone.press('8');
        Phone.waitFor(() -> game.battle.hp[1] > 0); // the lone hero moved to the second lane
        Phone.waitFor(() -> !game.inBattle && !game.menuOpen);
        assertEquals(1, game.map.level);
        assertEquals(300, game.playerX);
        assertEquals(380, game.playerY);
        // The 99 gold and 0 potions were set after the save, so the reload restores 0 gold and 5
        // potions.
        assertEquals(0, game.gold);
        assertEquals(5, game.potionCount);
        assertFalse(game.enemyDefeated[1]);
    }
}
