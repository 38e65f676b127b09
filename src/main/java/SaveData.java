import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record layout, 1-based: 1-4 labels, 5-8 counters, 9-38 texts, 39-88 numbers. dirty[k] marks
 * record k+1, so the 88 flags cover all four arrays.
 */
public final class SaveData {
	private boolean[] dirty;
	public int[] counters = new int[4];
	public String[] labels = new String[4];
	private String[] texts;
	private int[] numbers;
	private RecordStore store = null;

	public SaveData() {
		// Prepare dirty flags
		texts = new String[30];
		numbers = new int[50];
		// The length must equal 4+4+30+50, and the offsets 8 and 38 in setText and setNumber
		// depend on this order.
		dirty = new boolean[88];

		for (int i = 0; i < dirty.length; i++) {
			dirty[i] = false;
		}

		// Open or create record store
		try {
			store = RecordStore.openRecordStore("QFA", true); // true: create if needed

			// Records are created only when the store holds fewer than 88; a store that already
			// has enough is read as it is.
			if (store.getNumRecords() < dirty.length) { // If not enough records, create 'em
				byte[] dummy = { '0' };

				for (int i = 0; i < dirty.length; i++) {
					store.addRecord(dummy, 0, dummy.length);
				}

				// Add default labels to savefile
				for (int i = 0; i < labels.length; i++) {
					// Labels are written straight to the store and numbers go through dirty flags
					// and the flush below, while counters and texts keep the placeholder "0".
					writeRecord(i + 1, "AAA");
				}

				for (int i = 0; i < numbers.length; i++) { // Add 0's
					setNumber(i, 0);
				}

				flush(); // write changes to savefile
			}

		} catch (Exception e) {
			System.out.println("RecStore Exception (cnstrctr):" + e);
		}

		// Load from savefile

		int recId = 1; // records start at 1!

		// Load labels:
		for (int i = 0; i < labels.length; i++) {
			// Ids are assigned by position, so this load order must match flush and the layout
			// above.
			labels[i] = readString(recId++);
		}

		// Load counters:
		for (int i = 0; i < counters.length; i++) {
			counters[i] = readInt(recId++);
		}

		// Load texts:
		for (int i = 0; i < texts.length; i++) {
			texts[i] = readString(recId++);
		}

		// Load numbers:
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = readInt(recId++);
		}

		flush(); // save (if necessary)
	}

	public final void close() {
		flush();

		// flush runs first so pending changes reach the store before it closes.
		if (store == null) {
			return;
		}

		try {
			store.closeRecordStore();
			store = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	private int readInt(int recId) {
		return parseInt(readString(recId)); // Load string, and convert to int
	}

	/**
	 * Removes the whole store by name, and any exception is ignored.
	 */
	public static void deleteStore() {
		try {
			RecordStore.deleteRecordStore("QFA");
		} catch (Exception e) {
		}
	}

	public final int getNumber(int i) {
		return numbers[i];
	}

	public final String getText(int i) {
		return texts[i];
	}

	/**
	 * Each byte becomes one char, so only single-byte characters read back as written. Returns
	 * null when the store throws.
	 */
	private String readString(int recId) {
		byte[] rawBytes = null;
		String s = "";

		// Load from savefile (with exception handling)
		try {
			rawBytes = store.getRecord(recId);
		} catch (RecordStoreException e) {
			System.out.println("Exception (load): " + e + " ID=" + recId);
			return null;
		}

		if (rawBytes != null) {
			for (int i = 0; i < rawBytes.length; i++) { // convert from byte[] to string
				s = s + (char) rawBytes[i];
			}

			return s;
		}

		System.out.println("Record ID=" + recId + " doesn't exist"); // Error: record should already exist (!)
		return "0";
	}

	public final void flush() {
		// recId walks 0..87 across all four arrays in load order, and the record id is recId + 1.
		int recId = 0;

		// Save labels
		for (int i = 0; i < labels.length; recId++, i++) {
			if (dirty[recId]) {
				writeRecord(recId + 1, labels[i]);
			}
		}

		// Save counters
		for (int i = 0; i < counters.length; recId++, i++) {
			if (dirty[recId]) {
				writeRecord(recId + 1, "" + counters[i]);
			}
		}

		for (int i = 0; i < texts.length; recId++, i++) {
			if (dirty[recId]) {
				writeRecord(recId + 1, texts[i]);
			}
		}

		for (int i = 0; i < numbers.length; recId++, i++) {
			if (dirty[recId]) {
				writeRecord(recId + 1, "" + numbers[i]);
			}
		}

		// Flags clear even when writeRecord printed an exception.
		for (int i = 0; i < dirty.length; i++) { // consider savefile clean
			dirty[i] = false;
		}
	}

	private void writeRecord(int recId, String data) {
		byte[] rawBytes = data.getBytes();

		try {
			store.setRecord(recId, rawBytes, 0, rawBytes.length);
		} catch (RecordStoreException e) {
			System.out.println("Exception (save): " + e + " ID=" + recId);
		}
	}

	public final void setNumber(int i, int numb) {
		numbers[i] = numb;
		// 38 = 4 labels + 4 counters + 30 texts, so number 1 marks record 40.
		dirty[38 + i] = true;
	}

	public final void setText(int i, String textData) {
		texts[i] = textData;
		// 8 = labels + counters, so text 0 is record 9.
		dirty[8 + i] = true;
	}

	/**
	 * Accepts only decimal digits with no sign. "1971" gives ((1*10+9)*10+7)*10+1.
	 */
	private static int parseInt(String s) {
		int n = 0;

		for (int i = 0; i < s.length(); i++) {
			n *= 10;
			n += s.charAt(i) - '0';
		}

		return n;
	}
}
