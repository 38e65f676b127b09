/*
 * Walks the hero onto two pickups on level 1. The first reward's type is read at run time, and the
 * expected values follow from it: type 3 adds its count to gold, type 4 adds a potion, and types 1
 * and 2 go into inventory slot 0. The second pickup shows once flag 5 is set and flag 6 is clear.
 * It sets flag 12, and the right soft key takes its weapon and opens the items list.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PickupTest {
    @Test
    public void touchingAPickupShowsItsRewardAndTheSoftKeysTakeIt() {
        GameScreen game = Phone.newGame();
        Phone.standAt(game, 400, 215);      // pickup 170
        Phone.waitFor(() -> game.menuOpen && game.menuState == 7);
        PlayerStats reward = game.rewardUnit;
        int type = reward.type;
        int gold = game.gold + (type == 3 ? reward.count : 0);
        int potions = game.potionCount + (type == 4 ? 1 : 0);
        // -6 takes the reward and closes the box.
        Phone.press(-6);
        assertFalse(game.menuOpen);
        assertEquals(gold, game.gold);
        assertEquals(potions, game.potionCount);
        assertEquals(type == 1 || type == 2 ? type : 0, game.inventory[0].type);

        game.unlockFlags[5] = true;         // as NPC 62 leaves it: pickup 173 shows
        game.unlockFlags[6] = false;
        Phone.standAt(game, 120, 470);
        Phone.waitFor(() -> game.menuOpen && game.menuState == 7);
        assertTrue(game.unlockFlags[12]);
        Phone.press(-7);
        assertEquals("the items list", 6, game.menuState);
        assertTrue(game.menuOpen);
        // The weapon goes to slot 1 when the first reward already filled slot 0, and to slot 0
        // otherwise.
        int slot = type == 1 || type == 2 ? 1 : 0;
        assertEquals("a weapon", 1, game.inventory[slot].type);
        assertEquals(3, game.inventory[slot].level);
    }
}
