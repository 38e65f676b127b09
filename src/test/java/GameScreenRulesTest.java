/*
 * Builds a second GameScreen beside the one the booted MIDlet runs, with its own DialogueView for
 * keys and an offscreen 176x208 Graphics, and advances it with update then paint. Methods such as
 * tryMove, loadLevel, xpRequired, checkLevelUp, saveGame and loadGame are invoked through
 * Phone.call, which finds them by name and argument count with reflection. The tests cover what
 * blocks movement, the conditions for buying, experience thresholds and level-up choices, the
 * difference between flushed saves and snapshots, and which flags the contact door changes.
 */
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Drives a GameScreen of its own, tick by tick, beside the running MIDlet. */
public class GameScreenRulesTest {
    private GameScreen game;
    private DialogueView hud;
    private Graphics screen;

    @Before
    public void newGame() {
        GameView view = Phone.boot();
        screen = Phone.screen();
        hud = new DialogueView(176, 208);
        game = new GameScreen(176, 208, hud, view, new MapScroller(176, 208, 8), false);
    }

    /** One game tick, then one painted frame, as GameView runs them. */
    private void tick() {
        game.update();
        game.paint(screen);
    }

    private boolean move(int x, int y, int dx, int dy) {
        game.playerX = x;
        game.playerY = y;
        // tryMove takes a pixel step on each axis and reports whether the hero could move; the
        // Boolean from the reflective call is unboxed here.
        return (Boolean) Phone.call(game, "tryMove", dx, dy);
    }

    @Test
    public void wallsEdgesAndClosedGatesStopTheHero() {
        assertFalse("pen wall, tile 300", move(160, 436, 0, 6));
        assertTrue(move(160, 436, 0, -6));
        assertFalse("gate 59 closed while flag 6", move(120, 436, 0, 6));
        // Clearing flag 6 opens gate 59, so the same step down then succeeds.
        game.unlockFlags[6] = false;
        assertTrue(move(120, 436, 0, 6));

        Phone.call(game, "loadLevel", 30);  // all floor, to the very edge
        // Stepping left from x 18 by 4 would enter the two-tile edge and is refused, while
        // stepping right is allowed. A step down of 6 from y 204 is refused as well.
        assertFalse("two-tile edge", move(18, 100, -4, 0));
        assertTrue(move(18, 100, 4, 0));
        assertFalse(move(100, 204, 0, 6));
    }

    @Test
    public void buyingNeedsEnoughGoldAndAFreeSlot() {
        game.menuOpen = true;
        game.hoverChestIndex = 1;           // the item shop, second on level 1
        game.stockIndex = 0;
        // calculateValue(false) is the buying price, so a purse one gold short must be refused.
        int price = game.chestInventories[1][0].calculateValue(false);
        game.gold = price - 1;
        // State 14 is the stock list, and softKeyOneHeld buys the item under stockIndex on the
        // next tick.
        game.menuState = 14;
        hud.softKeyOneHeld = true;
        tick();
        assertEquals("not enough gold", 20, game.menuState);
        assertEquals(price - 1, game.gold);

        game.gold = price;
        // With every slot taken, the purchase fails even with exact gold: the state stays 14 and
        // no gold is spent.
        for (PlayerStats item : game.inventory) {
            item.type = 1;
        }
        game.menuState = 14;
        hud.softKeyOneHeld = true;
        tick();
        assertEquals("no free slot", 14, game.menuState);
        assertEquals(price, game.gold);

        // Freeing only slot 17 shows that the bought item goes to the free slot wherever it is,
        // and the gold falls from price to 0.
        game.inventory[17].type = 0;
        hud.softKeyOneHeld = true;
        tick();
        assertEquals(16, game.menuState);
        assertEquals(0, game.gold);
        assertEquals(17, game.inventoryIndex);
    }

    @Test
    public void experienceThresholdsAndTheLevelUpChoices() {
        assertEquals(30, Phone.call(game, "xpRequired", 1));
        assertEquals(110, Phone.call(game, "xpRequired", 2));
        assertEquals(390, Phone.call(game, "xpRequired", 4));

        game.experience[0] = 1000;          // enough for levels 2 to 7, one box each
        // checkLevelUp raises one level at a time: level reads 2 and the level-up box opens, with
        // more levels still owed.
        Phone.call(game, "checkLevelUp");
        assertTrue(game.levelUpMenu);
        assertEquals(2, game.level[0]);
        game.health[0] = 1;
        // Each answer closes one box and raises the level by one. Digit 1 adds 2 to base health
        // and refills health, 4 adds 1 to agility, and 7 adds 1 to defense.
        int[] keys = {1, 4, 7};
        for (int key : keys) {
            hud.digitKeysHeld[key] = true;
            tick();
            hud.digitKeysHeld[key] = false;
        }
        // The soft key answers a fourth box, so the level reads 2 + 4 = 6 and the box for the next
        // level is still open.
        hud.softKeyOneHeld = true;
        tick();
        assertEquals(4 + 2, game.baseHealth[0]);
        assertEquals(game.maxHealth[0], game.health[0]);
        assertEquals(2 + 1, game.baseAgility[0]);
        assertEquals(1 + 1, game.baseDefense[0]);
        assertEquals(6, game.level[0]);
        assertTrue(game.levelUpMenu);
    }

    @Test
    public void loadGoesBackToTheLastFlushedSave() {
        game.gold = 42;
        game.enemyDefeated[1] = true;
        game.unlockFlags[3] = true;
        // The armour text goes in through decode and is compared through encode after the load.
        game.armorSlots[0].decode("CBJJJLFFFFFFT");
        game.playerX = 250;
        // saveGame(true) writes a flushed save, while saveGame(false) only takes a snapshot.
        // loadGame reads the flushed save, so 42 gold and x 250 come back, not 7 and 100.
        Phone.call(game, "saveGame", true);
        game.gold = 7;
        game.playerX = 100;
        Phone.call(game, "saveGame", false);    // a snapshot, as before a battle or a door
        Phone.call(game, "loadGame");
        assertEquals(42, game.gold);
        assertEquals(250, game.playerX);
        assertTrue(game.enemyDefeated[1]);
        assertFalse(game.enemyDefeated[0]);
        assertTrue(game.unlockFlags[3]);
        assertEquals("CBJJJLFFFFFFT", game.armorSlots[0].encode());
    }

    @Test
    public void theContactDoorUsesTheFlagsOfItsOwnId() {
        // Flag 12 is the one taking pickup 173 sets in PickupTest. With it set, one tick with the
        // hero on the contact door at 210,475 carries the hero to level 8, and flags 1 and 2 keep
        // their starting values.
        game.unlockFlags[12] = true;
        game.playerX = 210;
        game.playerY = 475;
        tick();
        assertEquals(8, game.map.level);
        assertFalse("flag 1 is the chief's to set", game.unlockFlags[1]);
        assertTrue("flag 2 is the chief's to clear", game.unlockFlags[2]);
    }
}
