/*
 * Keeps a 16-byte summary record for each profile and slot in the SAVED_GAMES store, four slots
 * per profile, and links each one to a full detail record held by DetailStore. Every getter reads
 * through loadRecord, which fills recordBuffer from the store. Writes are built in writeBuffer:
 * setMode and setOption fill it, then saveRecord adds the current date and time, saves the detail
 * record and writes the summary. Byte 0 is the mode (-1 means empty), byte 1 the option, bytes
 * 2–11 ASCII digits of day, month, year, hour and minute, and bytes 12–15 a detail id per slot.
 */
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

final class SaveManager {

    public static String displayText = "";
    /**
     * Replaced wholesale by each loadRecord, so it holds whatever record was read last.
     */
    public static byte[] recordBuffer = new byte[16];
    /**
     * Persists between calls, so bytes that setMode, setOption or saveRecord do not rewrite keep
     * their earlier values when the buffer is written again.
     */
    public static byte[] writeBuffer = new byte[16];
    public static RecordStore recordStore = null;
    public static String[] modeNames = null;
    public static String[] optionNames = null;

    private static void initNames() {
        modeNames = new String[4];
        optionNames = new String[3];
        // The index matches byte 0 of a record as produced by setMode: 0 classic, 1 speed chess, 2
        // situation, 3 puzzle.
        modeNames[0] = "CLASSIC";
        modeNames[2] = "SITUATION";
        modeNames[1] = "SPEED CHESS";
        modeNames[3] = "PUZZLE";
        optionNames[0] = TextRenderer.getString(41);
        optionNames[1] = TextRenderer.getString(42);
        optionNames[2] = TextRenderer.getString(43);
    }

    public static void initRecords() {
        try {
            openStore();
            int count;
            // Records are created only when the store is empty; with 3 profiles that gives 12
            // blank records, ids 1 to 12.
            if ((count = recordStore.getNumRecords()) == 0) {
                count = 4 * ProfileStore.profileCount;

                for (int index = 0; index < count; ++index) {
                    resetRecord();
                    recordStore.addRecord(recordBuffer, 0, 16);
                }
            }
            closeStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openStore() {
        try {
            // A handle that is still open is closed first, so recordStore only ever holds one
            // handle.
            if (recordStore != null) {
                closeStore();
            }
            recordStore = RecordStore.openRecordStore("SAVED_GAMES", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void closeStore() {
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Record id is profileIndex * 4 + slotIndex + 1; byte 0 == -1 marks an empty record.
    private static boolean loadRecord(int profileIndex, int slotIndex) {
        try {
            // Names are built lazily here, so getModeName and getOptionName can index them as soon
            // as this returns true.
            if (optionNames == null) {
                initNames();
            }
            ++profileIndex;
            ++slotIndex;
            openStore();
            // Each profile has its own four ids: profile 1, slot 2 gives 1 * 4 + 3 = 7.
            recordBuffer = recordStore.getRecord((profileIndex - 1) * 4 + slotIndex);
            closeStore();
            if (recordBuffer[0] == -1) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Marks recordBuffer empty and zeroes the option and date bytes; bytes 12–15 keep whatever
     * recordBuffer already held.
     */
    private static void resetRecord() {
        byte index;
        recordBuffer[0] = -1;
        recordBuffer[1] = 0;

        for (index = 0; index < 10; ++index) {
            recordBuffer[2 + index] = 0;
        }
    }

    public static String getModeName(int profileIndex, int slotIndex) {
        if (loadRecord(profileIndex, slotIndex)) {
            // Byte 0 indexes modeNames directly, so only the values 0–3 map to a name.
            return modeNames[recordBuffer[0]];
        } else {
            return "-----";
        }
    }

    public static String getOptionName(int profileIndex, int slotIndex) {
        if (loadRecord(profileIndex, slotIndex)) {
            return optionNames[recordBuffer[1]];
        } else {
            return "";
        }
    }

    public static byte getMode(int profileIndex, int slotIndex) {
        if (loadRecord(profileIndex, slotIndex)) {
            return recordBuffer[0];
        } else {
            return -1;
        }
    }

    public static byte getOption(int profileIndex, int slotIndex) {
        if (loadRecord(profileIndex, slotIndex)) {
            return recordBuffer[1];
        } else {
            return -1;
        }
    }

    public static String getDateText(int profileIndex, int slotIndex) {
        if (loadRecord(profileIndex, slotIndex)) {
            // Rebuilds day/month/year from the six stored ASCII digits; for example, a day of 7 is
            // stored as '0','7' and prints as 07.
            displayText = "" + (char) recordBuffer[2] + "" + (char) recordBuffer[3] + "/" + (char) recordBuffer[4] + "" + (char) recordBuffer[5] + "/" + (char) recordBuffer[6] + "" + (char) recordBuffer[7];
            return displayText;
        } else {
            return "";
        }
    }

    public static String getTimeText(int profileIndex, int slotIndex) {
        if (loadRecord(profileIndex, slotIndex)) {
            displayText = "" + (char) recordBuffer[8] + "" + (char) recordBuffer[9] + ":" + (char) recordBuffer[10] + "" + (char) recordBuffer[11];
            return displayText;
        } else {
            return "";
        }
    }

    public static void setMode(int mode, int subMode) {
        // Mode 0 stores 0, and mode 1 stores subMode + 1 for subModes 0–2; any other mode stores
        // -1. Mode 1 with another subMode leaves byte 0 unchanged.
        if (mode == 0) {
            writeBuffer[0] = 0;
        } else if (mode == 1) {
            switch (subMode) {
                case 0:
                    writeBuffer[0] = 1;
                    break;
                case 1:
                    writeBuffer[0] = 2;
                    break;
                case 2:
                    writeBuffer[0] = 3;
            }
        } else {
            writeBuffer[0] = -1;
        }
    }

    public static void setOption(int option) {
        // Options 1–3 map to the stored values 0–2 that index optionNames; any other value leaves
        // byte 1 unchanged.
        if (option == 1) {
            writeBuffer[1] = 0;
        }
        if (option == 2) {
            writeBuffer[1] = 1;
        }
        if (option == 3) {
            writeBuffer[1] = 2;
        }
    }

    public static boolean saveRecord(int profileIndex, byte slotIndex) {
        try {
            byte detailId = 0;
            Calendar calendar = Calendar.getInstance();
            String text;
            // Day, month (zero-based in Calendar), hour and minute are zero-padded to two ASCII
            // digits.
            if (calendar.get(Calendar.DAY_OF_MONTH) <= 9) {
                text = "0" + calendar.get(Calendar.DAY_OF_MONTH);
            } else {
                text = "" + calendar.get(Calendar.DAY_OF_MONTH);
            }
            writeBuffer[2] = (byte) text.charAt(0);
            writeBuffer[3] = (byte) text.charAt(1);
            if (calendar.get(Calendar.MONTH) + 1 <= 9) {
                text = "0" + (calendar.get(Calendar.MONTH) + 1);
            } else {
                text = "" + (calendar.get(Calendar.MONTH) + 1);
            }
            writeBuffer[4] = (byte) text.charAt(0);
            writeBuffer[5] = (byte) text.charAt(1);
            // Only the third and fourth characters are kept, which are the last two digits of a
            // four-digit year.
            text = "" + calendar.get(Calendar.YEAR);
            writeBuffer[6] = (byte) text.charAt(2);
            writeBuffer[7] = (byte) text.charAt(3);
            if (calendar.get(Calendar.HOUR_OF_DAY) <= 9) {
                text = "0" + calendar.get(Calendar.HOUR_OF_DAY);
            } else {
                text = "" + calendar.get(Calendar.HOUR_OF_DAY);
            }
            writeBuffer[8] = (byte) text.charAt(0);
            writeBuffer[9] = (byte) text.charAt(1);
            if (calendar.get(Calendar.MINUTE) <= 9) {
                text = "0" + calendar.get(Calendar.MINUTE);
            } else {
                text = "" + calendar.get(Calendar.MINUTE);
            }
            writeBuffer[10] = (byte) text.charAt(0);
            writeBuffer[11] = (byte) text.charAt(1);

            // Reuse the existing detail record of this slot, if any.
            if (loadRecord(profileIndex, slotIndex) && recordBuffer[12 + slotIndex] != 0) {
                detailId = recordBuffer[12 + slotIndex];
            }
            byte savedId;
            // A detail id of 0 makes DetailStore add a new record, and any other id overwrites
            // that record. A result of -1 means the detail save failed, and the summary is then
            // not written.
            if ((savedId = DetailStore.saveDetail(detailId)) == -1) {
                return false;
            } else {
                writeBuffer[12 + slotIndex] = savedId;
                openStore();
                // Uses the same id formula as loadRecord; for example, profile 0, slot 3 writes id
                // 4.
                recordStore.setRecord(profileIndex * 4 + slotIndex + 1, writeBuffer, 0, 16);
                closeStore();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte getSavedValue(int profileIndex, int slotIndex) {
        if (loadRecord(profileIndex, slotIndex)) {
            // This is the detail id saved for this slot, suitable for DetailStore.loadDetail.
            return recordBuffer[12 + slotIndex];
        } else {
            return -1;
        }
    }

    public static boolean clearRecord(int profileIndex, byte slotIndex) {
        try {
            // Only byte 0 is set to the empty marker. The other bytes of writeBuffer go out as
            // earlier calls left them, and readers ignore them once byte 0 is -1.
            writeBuffer[0] = -1;
            openStore();
            recordStore.setRecord(profileIndex * 4 + slotIndex + 1, writeBuffer, 0, 16);
            closeStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
