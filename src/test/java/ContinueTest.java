/*
 * Checks that a save survives the trip back to the main menu. The first test saves through the
 * in-game menu, quits, continues from item 0, and compares level, position, gold, potions,
 * experience, an encoded inventory item and two unlock flags. The second checks that New Game asks
 * first once a save exists, that the right soft key backs out of the question, and that confirming
 * starts a game at x 300.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ContinueTest {
    @Test
    public void continueRestoresTheSavedGame() {
        GameScreen game = Phone.newGame();
        Phone.standAt(game, 296, 300);
        Phone.press('5');                   // the chief sets flag 1 and clears flag 2
        game.gold = 42;
        game.potionCount = 3;
        game.experience[0] = 17;
        // The item goes in through decode and is compared later through encode, so the save must
        // keep the exact text.
        game.inventory[2].decode("CCJJKJFFTFFFF");
        Phone.standAt(game, 250, 410);
        game.menuState = 23;                // Save, as the in-game menu picks it
        game.menuOpen = true;
        // State 24 is also the state saveLoadCloseAndQuit waits for after Save, and quitting waits
        // until it is reached.
        Phone.waitFor(() -> game.menuState == 24);
        Phone.quitToMenu();
        assertTrue("the save unlocks the menu", Phone.view.unlocked);

        // After quitting, the cursor rests on item 5. Digit 8 wraps it to item 0, which resumes
        // the save.
        Phone.press('8');
        assertEquals(0, Phone.view.phase);
        Phone.press('5');
        Phone.waitFor(() -> Phone.view.currentGame != null);
        GameScreen resumed = Phone.view.currentGame;
        // Because this is a different GameScreen object, the values below can only have come from
        // the save.
        assertTrue(resumed != game);
        assertEquals(1, resumed.map.level);
        assertEquals(250, resumed.playerX);
        assertEquals(410, resumed.playerY);
        assertEquals(42, resumed.gold);
        assertEquals(3, resumed.potionCount);
        assertEquals(17, resumed.experience[0]);
        assertEquals("CCJJKJFFTFFFF", resumed.inventory[2].encode());
        assertTrue(resumed.unlockFlags[1]);
        assertFalse(resumed.unlockFlags[2]);
    }

    @Test
    public void newGameWithASaveAsksFirst() {
        Phone.newGame();
        Phone.quitToMenu();
        // From item 5, two presses of 8 reach item 1, the New Game entry once a save exists.
        Phone.press('8');
        Phone.press('8');
        assertEquals(1, Phone.view.phase);
        Phone.press('5');
        assertEquals(6, Phone.view.phase);
        Phone.press(-7);
        assertEquals("right soft goes back", 1, Phone.view.phase);
        // The first 5 opens the question again and the second confirms it.
        Phone.press('5');
        Phone.press('5');
        Phone.waitFor(() -> Phone.view.currentGame != null);
        assertEquals(300, Phone.view.currentGame.playerX);
    }
}
