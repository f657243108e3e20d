/*
 * Keeps one shared MIDP RecordStore open at a time in the static recordStore field. Callers open a
 * store by name with openStore, read or write records by id with loadRecord and saveRecord, then
 * release it with closeStore. The two helpers at the top do all three steps for the store EF003
 * with 64 records. A store with no records is seeded when it is opened, and openFreshStore deletes
 * any existing store first so that seeding applies. Errors are printed and swallowed, so a failure
 * shows up only as a null record or an unchanged store.
 */
package talradex.system;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	static RecordStore recordStore;

	/**
	 * Base minus the record's first byte: base 10 with a stored byte of 3 gives 7.
	 */
	static int readRecordOffset(int recordId, int base) {
		openStore("EF003", 64, (byte[][]) null);
		byte[] data = loadRecord(recordId);
		closeStore();
		return base - data[0];
	}

	static void writeRecordByte(int recordId, int value) {
		openStore("EF003", 64, (byte[][]) null);
		byte[] data;
		(data = new byte[1])[0] = (byte) value;
		saveRecord(data, recordId);
		closeStore();
	}

	public static void openStore(String name, int recordCount, byte[][] initialRecords) {
		try {
			// A store of the same name that is already open is reused, and the seed arguments are
			// then ignored.
			if (recordStore != null && recordStore.getName().equals(name)) {
				return;
			}
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() != 0) {
				return;
			}
			// A new store is filled with the given records, or with single zero bytes
			if (initialRecords != null) {
				// initialRecords must hold at least recordCount arrays.
				for (int index = 0; index < recordCount; ++index) {
					recordStore.addRecord(initialRecords[index], 0,
							initialRecords[index].length);
				}
			} else {
				byte[] empty = new byte[1];

				for (int index = 0; index < recordCount; ++index) {
					recordStore.addRecord(empty, 0, empty.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void closeStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				recordStore = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * If the store has records, the record with this id is overwritten; in an empty store the data
	 * is appended and recordId is not used.
	 */
	public static void saveRecord(byte[] data, int recordId) {
		try {
			if (recordStore == null) {
				return;
			}
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(recordId, data, 0, data.length);
				return;
			}
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when no store is open, when the store is empty, or when the read fails.
	 */
	public static byte[] loadRecord(int recordId) {
		try {
			if (recordStore == null || recordStore.getNumRecords() <= 0) {
				return null;
			}
			return recordStore.getRecord(recordId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static DataInputStream readRecord(int recordId) {
		return new DataInputStream(new ByteArrayInputStream(loadRecord(recordId)));
	}

	/**
	 * An old store of this name is deleted, so the new one is seeded with recordCount single zero
	 * bytes. The store is left open.
	 */
	public static void createStore(String name, int recordCount) {
		openFreshStore(name, recordCount, null);
	}

	/**
	 * Every record of from goes into a fresh store named to, which is left open.
	 */
	public static void copyStore(String from, String to) {
		try {
			RecordStore source = RecordStore.openRecordStore(from, true);
			byte[][] records = new byte[source.getNumRecords()][];
			for (int index = 0; index < records.length; ++index) {
				// Record ids start at 1, so array slot i holds record i+1.
				records[index] = source.getRecord(index + 1);
			}
			source.closeRecordStore();
			openFreshStore(to, records.length, records);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * closeStore runs first so that a store open under this name is closed before it is deleted.
	 */
	private static void openFreshStore(String name, int recordCount, byte[][] initialRecords) {
		closeStore();
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// There was no store of this name yet.
		}
		openStore(name, recordCount, initialRecords);
	}
}
