/*
 * Packs a saved game's detail state into one shared 172-byte buffer and moves it to and from the
 * DETAIL_GAME record store. Callers fill the buffer through the set methods, then call saveDetail,
 * which adds or overwrites a record and returns its id. Later, loadDetail with that id swaps in
 * the stored bytes, and the get methods copy each section back out. The buffer is static, so each
 * call sees whatever the previous call left there.
 */
import javax.microedition.rms.RecordStore;

final class DetailStore {

    /**
     * Layout: bytes 0–6 main screen, 7–10 engine variables, 11–74 colors, 75–138 characters,
     * 139–171 time; 7 + 4 + 64 + 64 + 33 = 172.
     */
    public static byte[] data = new byte[172];

    public static void setMainScreenData(byte[] source, int length) {
        // The length only decides whether a message is logged; seven bytes are copied from source
        // either way, and the other setters work the same way with their own sizes.
        if (length != 7) {
            System.out.println("SAVE GAME : Invalid Main Screen Variables data");
        }
        System.arraycopy(source, 0, data, 0, 7);
    }

    public static void setEngineVariables(byte[] source, int length) {
        if (length != 4) {
            System.out.println("SAVE GAME : Invalid Engine Variables data");
        }
        System.arraycopy(source, 0, data, 7, 4);
    }

    public static void setEngineColors(byte[] source, int length) {
        if (length != 64) {
            System.out.println("SAVE GAME : Invalid Engine Color data");
        }
        System.arraycopy(source, 0, data, 11, 64);
    }

    public static void setEngineCharacters(byte[] source, int length) {
        if (length != 64) {
            System.out.println("SAVE GAME : Invalid Engine Charater data");
        }
        System.arraycopy(source, 0, data, 75, 64);
    }

    public static void setTimeData(byte[] source, int length) {
        if (length != 33) {
            System.out.println("SAVE GAME : Invalid Time data");
        }
        System.arraycopy(source, 0, data, 139, 33);
    }

    // Adds a new record when recordId is 0, otherwise overwrites it; returns the record id or -1.
    public static byte saveDetail(byte recordId) {
        RecordStore store = null;
        try {
            byte result = recordId;
            store = RecordStore.openRecordStore("DETAIL_GAME", true);
            if (recordId == 0) {
                store.addRecord(data, 0, data.length);
                // The new record's id is taken as the record count after the add, so an empty
                // store gives id 1.
                result = (byte) store.getNumRecords();
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
            store.closeRecordStore();
            return result;
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception closing) {
            }
            return -1;
        }
    }

    public static boolean loadDetail(byte recordId) {
        RecordStore store = null;
        try {
            // data is assigned only after getRecord returns, so on any failure the previous buffer
            // stays in place and false is returned.
            data = (store = RecordStore.openRecordStore("DETAIL_GAME", true)).getRecord(recordId);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception closing) {
            }
            return false;
        }
    }

    public static void getMainScreenData(byte[] target) {
        System.arraycopy(data, 0, target, 0, 7);
    }

    public static void getEngineVariables(byte[] target) {
        System.arraycopy(data, 7, target, 0, 4);
    }

    public static void getEngineColors(byte[] target) {
        System.arraycopy(data, 11, target, 0, 64);
    }

    public static void getEngineCharacters(byte[] target) {
        System.arraycopy(data, 75, target, 0, 64);
    }

    public static void getTimeData(byte[] target) {
        System.arraycopy(data, 139, target, 0, 33);
    }
}
