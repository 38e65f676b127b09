/*
 * Holds keys until the hero's coordinates change to check each direction. It then walks down into
 * a wall and checks that the hero stops there while the camera scrolls.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WalkTest {
    @Test
    public void keysMoveTheHeroUntilAWallAndTheViewFollows() {
        GameScreen game = Phone.newGame();
        int x = game.playerX;
        int y = game.playerY;
        Phone.holdUntil('6', () -> game.playerX > x);
        // Key 6 moved the hero along x only.
        assertEquals(y, game.playerY);
        Phone.holdUntil('9', () -> game.playerY > y);
        assertTrue(game.playerX > x);
        Phone.holdUntil(-3, () -> game.playerX < x);
        Phone.holdUntil(-1, () -> game.playerY < y);

        // walking down stops on the last floor row before the wall at row 62, and the view scrolls
        int cameraY = game.cameraY;
        // Rows are 8 pixels tall, so y 495 gives row 61.
        Phone.holdUntil('8', () -> game.playerY / 8 == 61);
        // Holding 8 for five more frames must leave the hero on row 61.
        game.hud.keyPressed('8');
        Phone.frames(5);
        game.hud.keyReleased('8');
        assertEquals(61, game.playerY / 8);
        assertTrue(game.cameraY > cameraY);
    }
}
