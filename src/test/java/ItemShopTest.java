/*
 * Buys and then sells one item at the item shop at 320,200, with enough gold for any stock. The
 * expected gold comes from calculateValue(false) on the stock entry and calculateValue(true) on
 * the bought item, so the checks hold whatever the shop stocks.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ItemShopTest {
    @Test
    public void theItemShopBuysAndSells() {
        GameScreen game = Phone.newGame();
        game.gold = 100000;
        Phone.standAt(game, 320, 200);
        Phone.press('5');
        assertEquals(13, game.menuState);
        Phone.press('1');
        assertEquals(14, game.menuState);
        int first = game.stockIndex;
        // -4 moves the stock cursor and -3 moves it back, so the purchase is made on the first
        // entry again.
        Phone.press(-4);
        assertTrue(game.stockIndex != first);
        Phone.press(-3);
        assertEquals(first, game.stockIndex);
        PlayerStats stock = game.chestInventories[game.hoverChestIndex][first];
        int price = stock.calculateValue(false);
        int type = stock.type;
        Phone.press(-6);
        assertEquals("bought", 16, game.menuState);
        assertEquals(100000 - price, game.gold);
        // The purchase lands in slot 0 of the inventory.
        assertEquals(type, game.inventory[0].type);
        Phone.press(-6);
        assertEquals(14, game.menuState);
        Phone.press(-7);
        assertFalse(game.menuOpen);

        Phone.press('5');
        Phone.press('2');
        assertEquals(15, game.menuState);
        int value = game.inventory[0].calculateValue(true);
        Phone.press(-6);
        assertEquals("sold", 19, game.menuState);
        assertEquals(100000 - price + value, game.gold);
        assertEquals(0, game.inventory[0].type);
        Phone.press(-6);
        // Selling the only item leaves nothing to sell, so -6 closes the menu instead of returning
        // to the list.
        assertFalse("nothing more to sell", game.menuOpen);
        Phone.press('5');
        Phone.press('3');
        assertFalse(game.menuOpen);
    }
}
