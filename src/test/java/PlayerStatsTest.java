/*
 * Checks PlayerStats built with null. encode and decode must round-trip every field, including a
 * negative value, and decode must overwrite flags already set. calculateValue gives a buying price
 * above the selling price, half again for armour, and fixed or floored values for the other cases.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayerStatsTest {
    @Test
    public void decodeReadsWhatEncodeWrites() {
        PlayerStats item = new PlayerStats(null);
        item.type = 2;
        item.level = 3;
        item.valueE = 4;
        item.valueF = -1;
        item.valueG = 6;
        item.valueH = 0;
        item.flags[1] = true;
        item.flags[6] = true;
        String text = item.encode();
        assertEquals("CDNIPJFTFFFFT", text);
        PlayerStats copy = new PlayerStats(null);
        // Flag 0 is set beforehand, so a copy that encodes back to the same text shows that decode
        // clears flags the text leaves false.
        copy.flags[0] = true;
        copy.decode(text);
        assertEquals(text, copy.encode());
        assertEquals(-1, copy.valueF);
    }

    @Test
    public void theShopSellsDearerThanItBuysAndPricesHaveFloors() {
        PlayerStats weapon = new PlayerStats(null);
        weapon.type = 1;
        weapon.level = 1;
        weapon.flags[2] = true;
        // The buying price of 453 is half again the selling price of 302, and armour's 679 is half
        // again 453, rounded down from 679.5.
        assertEquals("sell", 302, weapon.calculateValue(true));
        assertEquals("buy", 453, weapon.calculateValue(false));
        weapon.type = 2;
        assertEquals("armour costs half again", 679, weapon.calculateValue(false));
        weapon.type = 4;
        // Type 4 is valued at 1 and type 0 at 0, whatever the level and flags.
        assertEquals(1, weapon.calculateValue(false));
        weapon.type = 0;
        assertEquals(0, weapon.calculateValue(false));

        PlayerStats poor = new PlayerStats(null);
        poor.type = 1;
        poor.flags[0] = true;               // a negative bonus drives the value below 0
        // The negative bonus would push the raw value below zero, but the floors still give 2 to
        // sell and 7 to buy.
        assertEquals(2, poor.calculateValue(true));
        assertEquals(7, poor.calculateValue(false));

        PlayerStats best = new PlayerStats(null);
        best.type = 1;
        best.level = 3;
        for (int flag = 2; flag <= 5; flag++) {
            best.flags[flag] = true;    // bonuses 1 + 6 + 3 + 5 = 15, the most a roll gives
        }
        // The expected selling price works out to 800 + 1,280,000 - 60 = 1,280,740.
        assertEquals(800 + 20 * 64000 - 10 * 6, best.calculateValue(true));
    }
}
