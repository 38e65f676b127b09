/*
 * Runs the heal shop on level 1 at 216,200, which opens in state 12. Digit 1 heals to full. Digit
 * 2 buys a potion, which is refused without enough gold, and costs 5 of 7 gold otherwise. Digit 3
 * leaves. After the refusal, -6 closes the menu; after a heal or a purchase, it returns to the
 * shop's menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class HealShopTest {
    @Test
    public void theHealShopHealsAndSellsPotions() {
        GameScreen game = Phone.newGame();
        game.health[0] = 1;
        Phone.standAt(game, 216, 200);
        Phone.press('5');
        assertEquals(12, game.menuState);
        Phone.press('1');
        assertEquals(17, game.menuState);
        assertEquals(game.maxHealth[0], game.health[0]);
        Phone.press(-6);
        Phone.press('2');
        assertEquals("not enough gold", 20, game.menuState);
        assertEquals(5, game.potionCount);
        Phone.press(-6);
        assertFalse(game.menuOpen);

        game.gold = 7;
        Phone.press('5');
        Phone.press('2');
        assertEquals(18, game.menuState);
        assertEquals(2, game.gold);
        assertEquals(6, game.potionCount);
        Phone.press(-6);
        assertEquals(12, game.menuState);
        Phone.press('3');
        assertFalse(game.menuOpen);
    }
}
