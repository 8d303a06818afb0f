/*
 * Reads the first record of a named MIDP record store through one shared static handle that is
 * opened, read and closed in turn.
 */
import javax.microedition.rms.RecordStore;

public final class RecordHelper {
    static RecordStore store;

    /**
     * Returns null when the store cannot be opened, since openRecordStore with false does not
     * create a missing store. A failed read prints the trace, still closes the store, and returns
     * null.
     */
    public static byte[] readRecord(String name) {
        openStore(name);
        byte[] data = null;
        if (store == null) {
            return null;
        } else {
            try {
                data = store.getRecord(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeStore();

            return data;
        }
    }

    /**
     * Open failures are silently ignored and leave the field null. The shared static field is
     * reused by every caller.
     */
    public static void openStore(String name) {
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            store = null;
            return;
        }
    }

    public static void closeStore() {
        if (store == null) {
            return;
        } else {
            try {
                // store is reset to null only after a successful close; if closing fails it keeps
                // the old handle.
                store.closeRecordStore();
                store = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
