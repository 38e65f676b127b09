/*
 * Speaks to the king at 296,75, which sets unlock flag 9, then presses 5 until the game closes
 * into the credits in phase 10. The credits scroll by themselves from frame to frame, and a 5
 * press returns to main menu item 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EndingTest {
    @Test
    public void theKingEndsTheGameIntoTheCredits() {
        GameScreen game = Phone.newGame();
        Phone.standAt(game, 296, 75);
        Phone.press('5');
        assertTrue(game.unlockFlags[9]);
        while (Phone.view.currentGame != null) {
            Phone.press('5');
        }
        assertEquals(10, Phone.view.phase);
        int scroll = Phone.view.creditsScroll;
        Phone.frames(3);
        assertTrue(Phone.view.creditsScroll > scroll);
        Phone.press('5');
        assertEquals(0, Phone.view.phase);
    }
}
