/*
 * Loads map 99 through MapScroller and checks its column and row counts, its tile values and its
 * entry table. It then shows that asking again for the level already loaded leaves tileMap
 * untouched.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MapScrollerTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void loadMapParsesHeaderTilesAndEntries() {
        MapScroller map = new MapScroller(176, 208, 8);
        map.loadMap(99);                    // test data: 3 x 2 tiles and 2 entries
        assertEquals(3, map.mapColumns);
        assertEquals(2, map.mapRows);
        // tileMap is indexed by column first, then row, so [1][0] is the second tile of the top
        // row.
        assertEquals(300, map.tileMap[0][0]);
        assertEquals(200, map.tileMap[1][0]);
        assertEquals(5, map.tileMap[2][0]);
        assertEquals(7, map.tileMap[0][1]);
        assertEquals(256, map.tileMap[1][1]);
        assertEquals(2, map.entryCount);
        short[] entries = new short[6];
        // Only the first six values are compared, three for each of the two entries.
        System.arraycopy(map.entries, 0, entries, 0, 6);
        assertArrayEquals(new short[] {1, 1, 181, 2, 0, 0}, entries);

        // A tile is changed before reloading the same index, so a reread of the data would be
        // visible.
        map.tileMap[0][0] = 1;
        map.loadMap(99);
        assertEquals("the same index is not read again", 1, map.tileMap[0][0]);
    }
}
