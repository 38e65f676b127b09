/*
 * Walks the hero through doors on level 1 and beyond. talk finishes a whole conversation, and at
 * waits for a level change and then checks the exact arrival pixel. Door 5 at 216,300 stays shut
 * until the chief at 296,300 has been spoken to. Talking at 144,365 and taking the reward at
 * 120,470 lets the contact door act on touch.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DoorTest {
    private static void talk(GameScreen game, int x, int y) {
        Phone.standAt(game, x, y);
        Phone.press('5');
        // Phone.get reads the talking field by reflection, and each 5 press advances the dialogue
        // until it ends.
        while ((Boolean) Phone.get(game, "talking")) {
            Phone.press('5');
        }
    }

    private static void at(GameScreen game, int level, int x, int y) {
        // The level changes in the game loop after the key press, so the check waits for the level
        // before comparing the position.
        Phone.waitFor(() -> game.map.level == level);
        assertEquals(x, game.playerX);
        assertEquals(y, game.playerY);
    }

    @Test
    public void doorsTakeTheHeroToTheirLevelsEntrances() {
        GameScreen game = Phone.newGame();
        Phone.standAt(game, 216, 300);
        Phone.press('5');
        // Three frames give the door time to act, so a level still at 1 means the door really
        // stayed shut.
        Phone.frames(3);
        assertEquals("door 5 is shut until the chief is spoken to", 1, game.map.level);

        talk(game, 296, 300);
        Phone.standAt(game, 216, 300);
        Phone.press('5');
        at(game, 8, 176, 592);              // the first entry to level 6 lands in level 8
        Phone.standAt(game, 176, 500);
        Phone.press('5');
        at(game, 1, 160, 112);              // door 14 leads to entrance 7
        Phone.standAt(game, 216, 300);
        Phone.press('5');
        at(game, 6, 80, 96);                // entrance 13

        Phone.standAt(game, 80, 208);
        Phone.press('5');
        at(game, 1, 160, 112);
        talk(game, 144, 365);               // opens gate 59 and shows pickup 173
        Phone.standAt(game, 120, 470);
        // Touching the pickup opens its reward box, and -6 takes the reward and closes it.
        Phone.waitFor(() -> game.menuOpen && game.menuState == 7);
        Phone.press(-6);
        game.playerX = 210;                 // the contact door acts on touch
        game.playerY = 475;
        at(game, 6, 240, 96);               // entrance 41
    }
}
