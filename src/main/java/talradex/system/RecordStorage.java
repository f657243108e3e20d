package talradex.system;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	static RecordStore recordStore;

	/**
	 * Returns base minus the record's first byte, so base 10 and stored 3 give 7; the store is
	 * closed before returning.
	 */
	static int readRecordOffset(int recordId, int base) {
		openStore("EF003", 64, (byte[][]) null);
		byte[] data = loadRecord(recordId);
		closeStore();
		return base - data[0];
	}

	/**
	 * Only the low byte of value is kept; it replaces the record's contents.
	 */
	static void writeRecordByte(int recordId, int value) {
		openStore("EF003", 64, (byte[][]) null);
		byte[] data;
		(data = new byte[1])[0] = (byte) value;
		saveRecord(data, recordId);
		closeStore();
	}

	private static void openStore(String name, int recordCount, byte[][] initialRecords) {
		try {
			// A store of this name that is still open is reused as it is.
			if (recordStore != null && recordStore.getName().equals(name)) {
				return;
			}
			recordStore = RecordStore.openRecordStore(name, true);
			// An existing store keeps its records; only a new, empty one is seeded.
			if (recordStore.getNumRecords() != 0) {
				return;
			}
			// A new store is filled with the given records, or with single zero bytes
			if (initialRecords != null) {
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

	private static void closeStore() {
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

	private static void saveRecord(byte[] data, int recordId) {
		try {
			if (recordStore == null) {
				return;
			}
			// setRecord needs an existing record, so an empty store gets data appended instead.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(recordId, data, 0, data.length);
				return;
			}
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static byte[] loadRecord(int recordId) {
		try {
			if (recordStore == null || recordStore.getNumRecords() <= 0) {
				return null;
			}
			byte[] record;
			return record = recordStore.getRecord(recordId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
