/*
 * Checks that SaveData keeps its text and number slots in an RMS record store, where values reach
 * storage only on close or flush. A fresh SaveData then reads them back. The second test opens the
 * store directly to pin down which record holds which slot. Phone.boot runs once before both
 * tests.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveDataTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void flushedValuesSurviveACloseAndReopenAndOthersDoNot() {
        SaveData save = new SaveData();
        save.setNumber(7, 1234);
        save.setText(3, "CDNIPJF");
        save.close();
        SaveData reopened = new SaveData();
        assertEquals(1234, reopened.getNumber(7));
        assertEquals("CDNIPJF", reopened.getText(3));
        reopened.setNumber(7, 99);
        // reopened still holds 99 unflushed, so a new instance reads the stored 1234.
        assertEquals(1234, new SaveData().getNumber(7));
        reopened.flush();
        assertEquals(99, new SaveData().getNumber(7));
    }

    @Test
    public void recordsHoldLabelsCountersTextsThenNumbers() throws Exception {
        SaveData save = new SaveData();
        save.setText(0, "flags");
        save.setNumber(1, 1971);
        save.flush();
        // With false the store is not created, so this succeeds only because the flush above wrote
        // it.
        RecordStore store = RecordStore.openRecordStore("QFA", false);
        assertEquals("AAA", new String(store.getRecord(4)));
        assertEquals("0", new String(store.getRecord(5)));
        // Text slot 0 lands in record 9, and number slot 1 below in record 40. Numbers are stored
        // as decimal text.
        assertEquals("flags", new String(store.getRecord(9)));
        assertEquals("1971", new String(store.getRecord(40)));
        store.closeRecordStore();
    }
}
