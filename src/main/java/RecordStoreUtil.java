/*
 * Wraps RMS record stores so that each call opens the named store, does one operation and closes
 * it, turning exceptions into return values: false, id -1, or the one-byte array {-1}. It also
 * packs ints as four big-endian bytes and opens resources from the jar.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {

    public static final boolean createStore(String name) {
        try {
            // Opening with create true makes the store if it is missing, so this is also true when
            // the store already exists.
            RecordStore.openRecordStore(name, true).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean storeExists(String name) {
        try {
            // Opening with create false throws when the store is missing, which gives false.
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final int addRecord(String name, byte[] data) {
        int id = -1;
        RecordStore store = null;
        try {
            id = (store = RecordStore.openRecordStore(name, false)).addRecord(data, 0, data.length);
            store.closeRecordStore();
            return id;
        } catch (Exception e) {
            try {
                // If opening failed, store is still null and this close throws, and that exception
                // is swallowed.
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            return id;
        }
    }

    public static final boolean setRecord(String name, int id, byte[] data) {
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore(name, false)).setRecord(id, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    public static final byte[] readRecord(String name, int id) {
        RecordStore store = null;
        try {
            byte[] data = new byte[(store = RecordStore.openRecordStore(name, false)).getRecordSize(id)];
            store.getRecord(id, data, 0);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            // Callers tell failure apart by a length of 1, as SaveData does.
            return new byte[]{-1};
        }
    }

    public static final int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        // Big-endian: bytes 0, 0, 1, 100 give 256 + 100 = 356; masking with 255 stops negative
        // bytes from sign-extending.
        return ((b1 & 255) << 24) + ((b2 & 255) << 16)
                + ((b3 & 255) << 8) + (b4 & 255);
    }

    public static final byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >> 24 & 255);
        bytes[1] = (byte) (value >> 16 & 255);
        bytes[2] = (byte) (value >> 8 & 255);
        bytes[3] = (byte) (value & 255);
        return bytes;
    }

    public static final DataInputStream openResource(String path) {
        try {
            // path.getClass() is String's class, so a path starting with / resolves from the jar
            // root.
            return new DataInputStream(path.getClass().getResourceAsStream(path));
        } catch (Exception e) {
            return null;
        }
    }

}
