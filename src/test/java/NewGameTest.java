/*
 * Starts a new game from main menu item 0. It checks that level 1 opens at 300,380 with the menu
 * view hidden, and that the save written at the start already holds level 1 and that position in
 * numbers 3, 4 and 5.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NewGameTest {
    @Test
    public void newGameLoadsLevelOneAtTheStartAndWritesTheSave() {
        GameView view = Phone.boot();
        Phone.press('5');
        Phone.waitFor(() -> view.currentGame != null);
        GameScreen game = view.currentGame;
        assertFalse(view.visible);
        assertEquals(1, game.map.level);
        assertEquals(300, game.playerX);
        assertEquals(380, game.playerY);
        SaveData save = new SaveData();
        assertEquals(1971, save.getNumber(1));
        assertEquals(1, save.getNumber(3));
        assertEquals(300, save.getNumber(4));
        assertEquals(380, save.getNumber(5));
    }
}
