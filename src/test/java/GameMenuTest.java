/*
 * Works the in-game menu through key presses. pick opens the menu with the right soft key into
 * state 99, moves the cursor with 8 and picks with -6. The first test drinks a potion on the
 * status page, then equips, takes off and discards a weapon. The second saves, loads, closes and
 * quits. The third shows that, during a battle, the right soft key opens state 1 instead, from
 * which the menu can load or quit.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class GameMenuTest {
    /** Opens the in-game menu and picks its entry at index (0 status, 1 items, 2 save, 3 load, 4 quit, 5 close). */
    private static void pick(GameScreen game, int index) {
        Phone.press(-7);
        assertEquals(99, game.menuState);
        // Digit 8 moves the cursor one entry down until it reaches index.
        while (game.mainMenuIndex != index) {
            Phone.press('8');
        }
        Phone.press(-6);
    }

    @Test
    public void statusDrinksPotionsAndItemsAreEquippedTakenOffAndDiscarded() {
        GameScreen game = Phone.newGame();
        game.health[0] = 1;
        pick(game, 0);
        assertEquals(2, game.menuState);
        // Digit 1 on the status page drinks a potion: health refills to its maximum and the potion
        // count goes from 5 to 4.
        Phone.press('1');
        assertEquals(28, game.menuState);
        assertEquals(game.maxHealth[0], game.health[0]);
        assertEquals(4, game.potionCount);
        Phone.press(-6);

        game.inventory[3].decode("BBJMJJFFFFFFF");  // a weapon with 3 speed
        // The weapon's speed bonus shows up in defense[0], so it rises by 3 when the weapon is
        // equipped and falls back when it is taken off.
        int speed = game.defense[0];
        pick(game, 1);
        assertEquals(6, game.menuState);
        // One 6 press puts the cursor on slot 3, where the weapon was decoded, and 5 opens that
        // item in state 8.
        Phone.press('6');
        assertEquals(3, game.inventoryIndex);
        Phone.press('5');
        assertEquals(8, game.menuState);
        // Digit 1 equips the weapon into weaponSlots[0] and jumps to the status page.
        Phone.press('1');
        assertEquals("equipped: the status page", 2, game.menuState);
        assertEquals(1, game.weaponSlots[0].type);
        assertEquals(speed + 3, game.defense[0]);
        // From the status page, -7 goes to state 9. There, 6 takes the weapon off, returns it to
        // the slot under the cursor, and goes back to the items list.
        Phone.press(-7);
        assertEquals(9, game.menuState);
        Phone.press('6');
        assertEquals(6, game.menuState);
        assertEquals(0, game.weaponSlots[0].type);
        assertEquals(speed, game.defense[0]);
        assertEquals(1, game.inventory[game.inventoryIndex].type);
        // Digit 3 asks to discard the item in state 27, and -6 confirms. Afterwards every slot is
        // empty, which shows the weapon was the only item.
        Phone.press('3');
        assertEquals(27, game.menuState);
        Phone.press(-6);
        assertEquals(6, game.menuState);
        for (PlayerStats item : game.inventory) {
            assertEquals(0, item.type);
        }
        Phone.press(-6);
        assertFalse(game.menuOpen);
    }

    @Test
    public void saveLoadCloseAndQuit() {
        GameScreen game = Phone.newGame();
        // The saved position differs from the later 260,300, so a load that works shows up as a
        // change back to 250,400.
        Phone.standAt(game, 250, 400);
        pick(game, 2);
        Phone.waitFor(() -> game.menuState == 24);
        Phone.press(-6);
        assertFalse(game.menuOpen);
        // A fresh SaveData reads the stored record, whose number 4 holds playerX, as NewGameTest
        // also shows.
        assertEquals(250, new SaveData().getNumber(4));
        Phone.standAt(game, 260, 300);
        pick(game, 3);
        Phone.waitFor(() -> !game.menuOpen);
        assertEquals(250, game.playerX);
        assertEquals(400, game.playerY);
        pick(game, 5);
        assertFalse(game.menuOpen);
        // Quit leaves the game: the menu view becomes visible and currentGame is cleared.
        pick(game, 4);
        Phone.waitFor(() -> Phone.view.visible);
        assertNull(Phone.view.currentGame);
    }

    @Test
    public void inBattleTheMenuQuitsOrLoads() {
        GameScreen game = Phone.newGame();
        Phone.standAt(game, 400, 345);
        Phone.waitFor(() -> game.inBattle);
        // In battle, the right soft key opens state 1 rather than the 99 that pick expects, so the
        // keys are pressed by hand here.
        Phone.press(-7);
        assertEquals(1, game.menuState);
        Phone.press(-7);
        assertEquals(22, game.menuState);
        // Loading from state 22 ends the battle and puts the hero back on level 1 at the saved x
        // of 300.
        Phone.press(-6);
        Phone.waitFor(() -> !game.menuOpen);
        assertFalse(game.inBattle);
        assertEquals(1, game.map.level);
        assertEquals(300, game.playerX);

        Phone.standAt(game, 400, 345);
        Phone.waitFor(() -> game.inBattle);
        // From state 1, -6 quits to the main menu, which settles on item 5.
        Phone.press(-7);
        Phone.press(-6);
        Phone.waitFor(() -> Phone.view.visible);
        assertNull(Phone.view.currentGame);
        Phone.waitFor(() -> Phone.view.phase == 5);
    }
}
