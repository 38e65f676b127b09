/*
 * Walks the main menu with no save present. Digit 8 moves down and skips item 1, and 2 moves up
 * and wraps from item 0 to exit at item 5. Help opens in phase 20, turns pages through
 * dialogueIndex, and returns to item 2 after the fifth page. About opens in phase 40, and 5 leaves
 * it at item 4.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainMenuTest {
    @Test
    public void cursorSkipsNewGameWithoutASaveAndOpensHelpAndAbout() {
        GameView view = Phone.boot();
        Phone.press('8');
        assertEquals("item 1 is skipped", 2, view.phase);
        Phone.press(-1);
        assertEquals(0, view.phase);
        Phone.press('2');
        assertEquals("the cursor wraps to exit", 5, view.phase);
        Phone.press(-2);
        Phone.press('8');
        Phone.press('5');
        assertEquals("help", 20, view.phase);
        Phone.press('8');
        Phone.press('8');
        Phone.press('2');
        assertEquals(1, view.dialogueIndex);
        for (int page = 1; page < 5; page++) {
            Phone.press('8');
        }
        assertEquals("past the fifth page", 2, view.phase);
        Phone.press('8');
        Phone.press(-6);
        assertEquals("about", 40, view.phase);
        Phone.press('5');
        assertEquals(4, view.phase);
    }
}
