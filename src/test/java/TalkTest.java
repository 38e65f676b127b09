/*
 * Starts a game, stands the hero on a talk spot and presses 5 to open paged text. It checks the
 * story flags set on opening and that the box closes after its last page. A second talker at
 * 144,365 then sets other flags.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TalkTest {
    @Test
    public void talkingOpensTheTextPagesItAndSetsTheStoryFlags() {
        GameScreen game = Phone.newGame();
        Phone.standAt(game, 296, 300);
        assertTrue(game.hoverTalk);
        Phone.press('5');
        // The private talking field is read through Phone.get and cast to Boolean.
        assertTrue("text box open", (Boolean) Phone.get(game, "talking"));
        assertTrue("door 5 opens", game.unlockFlags[1]);
        assertFalse("the blocker goes", game.unlockFlags[2]);
        Phone.press(-2);
        for (int page = 0; page < 4; page++) {
            Phone.press('5');
        }
        assertTrue((Boolean) Phone.get(game, "talking"));
        // This is the sixth press of 5 after opening, and it closes the box.
        Phone.press('5');
        assertFalse("closed after the last page", (Boolean) Phone.get(game, "talking"));

        Phone.standAt(game, 144, 365);
        Phone.press('5');
        assertFalse("gate 59 opens", game.unlockFlags[6]);
        assertTrue("pickup 173 shows", game.unlockFlags[5]);
    }
}
