import javax.microedition.rms.RecordStore;

/**
 * Keeps one block of bytes under a name, in a record store of that name.
 */
public final class Storage {

    public static boolean exists(String name) {
        // MIDP returns null, not an empty array, when no store exists.
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The bytes saved under name, or null when the store holds none.
    public static byte[] load(String name) throws Exception {
        // Opening with create set makes an empty store when none exists.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            // save keeps a single record, so the first one enumerated is the saved block.
            return store.enumerateRecords(null, null, false).nextRecord();
        } finally {
            store.closeRecordStore();
        }
    }

    // Replaces whatever was saved under name.
    public static void save(byte[] data, String name) throws Exception {
        // Deleting first leaves exactly one record in the store.
        if (exists(name)) {
            RecordStore.deleteRecordStore(name);
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
