package unnamed;

import javax.microedition.rms.RecordStore;

/** The record store "save": one record per save slot, empty while the slot is unused. */
public final class SaveStore {
    static final int SLOTS = 3;
    private RecordStore store;

    RecordStore open() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("save", true);
            while (store.getNumRecords() < SLOTS) {
                store.addRecord(null, 0, 0);
            }
        }
        return store;
    }

    /** The slot's bytes; null when it is empty or cannot be read. */
    byte[] read(int slot) {
        try {
            byte[] data = open().getRecord(slot + 1);
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        }
    }

    boolean write(int slot, byte[] data) {
        try {
            open().setRecord(slot + 1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // already closed
        }
        store = null;
    }
}
