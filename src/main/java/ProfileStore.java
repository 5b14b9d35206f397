/*
 * Keeps five player profiles in memory and stores each one as a fixed 79-byte record in the RMS
 * store "profileRec", with profile i at record ID i + 1. The constructor sizes every per-profile
 * array from profileCount and then loads the store, seeding default records when it is empty.
 * Setters change only the arrays; a change reaches storage only when saveRecord, saveRecords or
 * resetProfile packs the profile into the shared recordBuffer and writes it. Loading and saving
 * share that one buffer, so each write must be preceded by packRecord for the same profile.
 * setMode and setVariant turn menu positions into codes, and the name, date and time lookups pass
 * straight through to SaveManager.
 */
import javax.microedition.rms.RecordStore;

final class ProfileStore
{

    /**
     * Every per-profile array is sized from this value when an instance is built, so changing it
     * afterwards does not resize existing arrays.
     */
    public static byte profileCount = 5;
    public static final byte colorOrder[] = {
        4, 2, 3, 0, 1
    };
    /**
     * Read through getColorName by profile-style index 0 to 4.
     */
    public static String colorNames[] = {
        "BLUE", "MANGETA", "GREEN", "RED", "SKYBLUE"
    };
    /**
     * Read through getDisplayColorName, which takes a byte index.
     */
    public static String displayColorNames[] = {
        "Blue", "Maroon", "LGreen", "Red", "SkyBlue"
    };
    public static String avatarNames[] = {
        "AVATAR 1", "AVATAR 2", "AVATAR 3", "AVATAR 4", "AVATAR 5"
    };
    /**
     * Set in the static initializer from avatarNames, so it is 5 here.
     */
    public static final byte avatarCount;
    public String profileNames[];
    public byte statuses[];
    public byte progresses[];
    public byte levels[];
    /**
     * Scratch area for one serialized profile; loadRecords replaces it with the array returned by
     * getRecord, so its length then follows the stored record.
     */
    byte recordBuffer[];
    /**
     * Scores, timers, counters and tallies each hold 11 slots per profile, but tallies slots 3, 7
     * and 8 have no byte in the record layout, so they are never persisted.
     */
    public byte scores[][];
    public byte timers[][];
    public byte counters[][];
    public byte tallies[][];
    public byte bonuses[][];
    public byte ratings[][];
    /**
     * Badges are cleared by resetRecord but have no place in the record, so they exist only in
     * memory; of tokens, only slot 1 is stored, at byte 23.
     */
    public byte badges[][];
    public byte tokens[][];
    /**
     * Opened at the start of each load or save and closed and set back to null at the end.
     */
    public static RecordStore recordStore = null;
    /**
     * When true, loadRecords returns at once without touching the store.
     */
    private static boolean initialized = false;
    /**
     * Written by setMode; variantCode below is written by setVariant.
     */
    public byte modeCode;
    public byte variantCode;

    public ProfileStore()
    {
        profileNames = new String[profileCount];
        statuses = new byte[profileCount];
        progresses = new byte[profileCount];
        levels = new byte[profileCount];
        recordBuffer = new byte[79];
        scores = new byte[profileCount][11];
        timers = new byte[profileCount][11];
        counters = new byte[profileCount][11];
        tallies = new byte[profileCount][11];
        bonuses = new byte[profileCount][24];
        ratings = new byte[profileCount][5];
        badges = new byte[profileCount][7];
        tokens = new byte[profileCount][3];
        // loadRecords catches and prints its own errors; if the store cannot be opened, the arrays
        // keep their zero defaults and the names stay null.
        try
        {
            loadRecords();
        }
        catch(Exception exception) { }
    }

    private void loadRecords()
        throws Exception
    {
        if(initialized)
            return;

        try
        {
            // Passing true creates the store on first run.
            recordStore = RecordStore.openRecordStore("profileRec", true);
            int recordCount = recordStore.getNumRecords();
            int index = 0;
            // An empty store gets one default record per profile, added in order so that IDs 1 to
            // 5 line up with profiles 0 to 4.
            if(recordCount == 0)
            {
                for(int j = 0; j < profileCount; j++)
                {
                    try
                    {
                        // Runs once per profile; a failure is only printed, so the default record
                        // is still added.
                        SaveManager.initRecords();
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    resetRecord(j);
                    // resetRecord has just packed the defaults into recordBuffer, so this writes
                    // them.
                    recordStore.addRecord(recordBuffer, 0, 79);
                }

            }
            // recordCount still holds the count read before seeding, so after seeding this loop
            // runs zero times and the loop below resets all five profiles in memory again.
            for(index = 0; index < recordCount; index++)
            {
                // Record IDs start at 1, hence index + 1.
                recordBuffer = recordStore.getRecord(index + 1);
                unpackRecord(index);
            }

            // Profiles without a stored record, such as 3 and 4 when only two records exist, get
            // defaults in memory only; no record is added for them.
            for(; index < profileCount; index++)
                resetRecord(index);

            recordStore.getNumRecords();
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch(Exception error)
        {
            System.out.println("Exception in opening profiling records" + error);
        }
    }

    /**
     * Order matters: resetRecord clears the arrays and packs the defaults, saveRecord repacks and
     * writes them to record i + 1, and then SaveManager slots 0 to 3 for this profile are cleared.
     */
    public final void resetProfile(int i)
    {
        resetRecord(i);
        saveRecord(i);
        resetCounters(i);
    }

    /**
     * Passes the codes 0 to 3 to SaveManager.clearRecord for profile i.
     */
    public static void resetCounters(int i)
    {
        SaveManager.clearRecord(i, (byte)0);
        SaveManager.clearRecord(i, (byte)1);
        SaveManager.clearRecord(i, (byte)2);
        SaveManager.clearRecord(i, (byte)3);
    }

    /**
     * setRecord needs records 1 to profileCount to exist already, which loadRecords ensures on an
     * empty store. A failure is printed and the profiles after it are not written.
     */
    public final void saveRecords()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("profileRec", true);
            for(int i = 0; i < profileCount; i++)
            {
                packRecord(i);
                recordStore.setRecord(i + 1, recordBuffer, 0, 79);
            }

            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch(Exception exception)
        {
            System.out.println("saveRecords" + exception);
        }
    }

    /**
     * Writes only profile i, to record i + 1, leaving the other records as they are.
     */
    public final void saveRecord(int i)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("profileRec", true);
            packRecord(i);
            recordStore.setRecord(i + 1, recordBuffer, 0, 79);
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch(Exception exception)
        {
            System.out.println("saveRecords1" + exception);
        }
    }

    /**
     * Zeroing first means that if packRecord stops partway, the unwritten bytes are zero rather
     * than the previous profile's data.
     */
    private final void clearBuffer()
    {
        for(byte n = 0; n < 79; n++)
            recordBuffer[n] = 0;

    }

    /**
     * Record layout: bytes 0 to 4 hold the name, 5 the status, 6 the progress and 7 the level.
     * Most of the remaining slots follow a repeating score, timer, counter, tally pattern, with
     * tally slot 2 at 22, ratings at 39 to 43 and bonuses at 47 to 70.
     */
    private void unpackRecord(int i)
    {
        try
        {
            // The name comes from the first five bytes in the platform default encoding, so the
            // placeholder "-----" round-trips unchanged.
            profileNames[i] = new String(recordBuffer, 0, 5);
            statuses[i] = recordBuffer[5];
            progresses[i] = recordBuffer[6];
            levels[i] = recordBuffer[7];
            // Each helper reads its own bytes, so the call order does not matter; unpackTallies
            // also fills tokens[1], the bonuses and the ratings.
            unpackTallies(i);
            unpackScores(i);
            unpackTimers(i);
            unpackCounters(i);
        }
        catch(Exception exception)
        {
            // On any exception, such as a stored record shorter than 79 bytes, the message is
            // printed and the fields not yet copied keep their previous values.
            System.out.println("stoaredlevel=");
        }
    }

    private void unpackScores(int i)
    {
        // Offsets mirror packRecord: each score sits at the start of its group, for example slot 3
        // at 19 and slot 9 at 71.
        scores[i][0] = recordBuffer[8];
        scores[i][1] = recordBuffer[12];
        scores[i][2] = recordBuffer[16];
        scores[i][3] = recordBuffer[19];
        scores[i][4] = recordBuffer[24];
        scores[i][5] = recordBuffer[28];
        scores[i][6] = recordBuffer[32];
        scores[i][7] = recordBuffer[36];
        scores[i][8] = recordBuffer[44];
        scores[i][9] = recordBuffer[71];
        scores[i][10] = recordBuffer[75];
    }

    private void unpackTimers(int i)
    {
        // Each timer is the byte after its score, for example slot 8 at 45.
        timers[i][0] = recordBuffer[9];
        timers[i][1] = recordBuffer[13];
        timers[i][2] = recordBuffer[17];
        timers[i][3] = recordBuffer[20];
        timers[i][4] = recordBuffer[25];
        timers[i][5] = recordBuffer[29];
        timers[i][6] = recordBuffer[33];
        timers[i][7] = recordBuffer[37];
        timers[i][8] = recordBuffer[45];
        timers[i][9] = recordBuffer[72];
        timers[i][10] = recordBuffer[76];
    }

    private void unpackCounters(int i)
    {
        // Each counter is two bytes after its score, for example slot 10 at 77.
        counters[i][0] = recordBuffer[10];
        counters[i][1] = recordBuffer[14];
        counters[i][2] = recordBuffer[18];
        counters[i][3] = recordBuffer[21];
        counters[i][4] = recordBuffer[26];
        counters[i][5] = recordBuffer[30];
        counters[i][6] = recordBuffer[34];
        counters[i][7] = recordBuffer[38];
        counters[i][8] = recordBuffer[46];
        counters[i][9] = recordBuffer[73];
        counters[i][10] = recordBuffer[77];
    }

    private void unpackTallies(int i)
    {
        // Slots 3, 7 and 8 are skipped because the layout has no byte for them.
        tallies[i][0] = recordBuffer[11];
        tallies[i][1] = recordBuffer[15];
        tallies[i][2] = recordBuffer[22];
        // Token slot 1 shares the tally routine because its byte, 23, sits right after tally slot
        // 2.
        tokens[i][1] = recordBuffer[23];
        tallies[i][4] = recordBuffer[27];
        tallies[i][5] = recordBuffer[31];
        tallies[i][6] = recordBuffer[35];
        bonuses[i][0] = recordBuffer[47];
        bonuses[i][1] = recordBuffer[48];
        bonuses[i][2] = recordBuffer[49];
        bonuses[i][3] = recordBuffer[50];
        bonuses[i][4] = recordBuffer[51];
        bonuses[i][5] = recordBuffer[52];
        bonuses[i][6] = recordBuffer[53];
        bonuses[i][7] = recordBuffer[54];
        bonuses[i][8] = recordBuffer[55];
        bonuses[i][9] = recordBuffer[56];
        bonuses[i][10] = recordBuffer[57];
        bonuses[i][11] = recordBuffer[58];
        bonuses[i][12] = recordBuffer[59];
        bonuses[i][13] = recordBuffer[60];
        bonuses[i][14] = recordBuffer[61];
        bonuses[i][15] = recordBuffer[62];
        bonuses[i][16] = recordBuffer[63];
        bonuses[i][17] = recordBuffer[64];
        bonuses[i][18] = recordBuffer[65];
        bonuses[i][19] = recordBuffer[66];
        bonuses[i][20] = recordBuffer[67];
        bonuses[i][21] = recordBuffer[68];
        bonuses[i][22] = recordBuffer[69];
        bonuses[i][23] = recordBuffer[70];
        ratings[i][0] = recordBuffer[39];
        ratings[i][1] = recordBuffer[40];
        ratings[i][2] = recordBuffer[41];
        ratings[i][3] = recordBuffer[42];
        ratings[i][4] = recordBuffer[43];
        tallies[i][9] = recordBuffer[74];
        tallies[i][10] = recordBuffer[78];
    }

    private void resetRecord(int i)
    {
        try
        {
            // The placeholder is exactly five bytes, so packRecord copies it whole, and
            // getProfileName reports it as null.
            profileNames[i] = "-----";
            statuses[i] = 0;
            progresses[i] = 0;
            levels[i] = 0;
            for(byte j = 0; j < 11; j++)
            {
                scores[i][j] = 0;
                timers[i][j] = 0;
                counters[i][j] = 0;
                // Tallies 3, 7 and 8 are left as they are, the same slots that have no byte in the
                // record.
                if(j != 3 && j != 8 && j != 7)
                    tallies[i][j] = 0;
            }

            for(byte j = 0; j < 24; j++)
                bonuses[i][j] = 0;

            for(byte j = 0; j < 5; j++)
                ratings[i][j] = 0;

            for(byte j = 0; j < 7; j++)
                badges[i][j] = 0;

            for(byte j = 0; j < 3; j++)
                tokens[i][j] = 0;

        }
        catch(Exception exception)
        {
            System.out.println("Exception for testing..." + exception);
        }
        // Packing at the end leaves the defaults in recordBuffer, which loadRecords then passes
        // straight to addRecord.
        packRecord(i);
    }

    // Serializes profile i into the 79-byte record buffer.
    private void packRecord(int i)
    {
        try
        {
            clearBuffer();
            // Exactly five bytes are copied: a longer name is cut to its first five bytes, and a
            // name shorter than five bytes makes arraycopy throw before copying, so the catch
            // leaves the zeroed buffer to be written.
            System.arraycopy(profileNames[i].getBytes(), 0, recordBuffer, 0, 5);
            recordBuffer[5] = statuses[i];
            recordBuffer[6] = progresses[i];
            recordBuffer[7] = levels[i];
            recordBuffer[8] = scores[i][0];
            recordBuffer[9] = timers[i][0];
            recordBuffer[10] = counters[i][0];
            recordBuffer[11] = tallies[i][0];
            recordBuffer[12] = scores[i][1];
            recordBuffer[13] = timers[i][1];
            recordBuffer[14] = counters[i][1];
            recordBuffer[15] = tallies[i][1];
            recordBuffer[16] = scores[i][2];
            recordBuffer[17] = timers[i][2];
            recordBuffer[18] = counters[i][2];
            recordBuffer[19] = scores[i][3];
            recordBuffer[20] = timers[i][3];
            recordBuffer[21] = counters[i][3];
            recordBuffer[22] = tallies[i][2];
            recordBuffer[23] = tokens[i][1];
            recordBuffer[24] = scores[i][4];
            recordBuffer[25] = timers[i][4];
            recordBuffer[26] = counters[i][4];
            recordBuffer[27] = tallies[i][4];
            recordBuffer[28] = scores[i][5];
            recordBuffer[29] = timers[i][5];
            recordBuffer[30] = counters[i][5];
            recordBuffer[31] = tallies[i][5];
            recordBuffer[32] = scores[i][6];
            recordBuffer[33] = timers[i][6];
            recordBuffer[34] = counters[i][6];
            recordBuffer[35] = tallies[i][6];
            recordBuffer[36] = scores[i][7];
            recordBuffer[37] = timers[i][7];
            recordBuffer[38] = counters[i][7];
            recordBuffer[39] = ratings[i][0];
            recordBuffer[40] = ratings[i][1];
            recordBuffer[41] = ratings[i][2];
            recordBuffer[42] = ratings[i][3];
            recordBuffer[43] = ratings[i][4];
            recordBuffer[44] = scores[i][8];
            recordBuffer[45] = timers[i][8];
            recordBuffer[46] = counters[i][8];
            recordBuffer[47] = bonuses[i][0];
            recordBuffer[48] = bonuses[i][1];
            recordBuffer[49] = bonuses[i][2];
            recordBuffer[50] = bonuses[i][3];
            recordBuffer[51] = bonuses[i][4];
            recordBuffer[52] = bonuses[i][5];
            recordBuffer[53] = bonuses[i][6];
            recordBuffer[54] = bonuses[i][7];
            recordBuffer[55] = bonuses[i][8];
            recordBuffer[56] = bonuses[i][9];
            recordBuffer[57] = bonuses[i][10];
            recordBuffer[58] = bonuses[i][11];
            recordBuffer[59] = bonuses[i][12];
            recordBuffer[60] = bonuses[i][13];
            recordBuffer[61] = bonuses[i][14];
            recordBuffer[62] = bonuses[i][15];
            recordBuffer[63] = bonuses[i][16];
            recordBuffer[64] = bonuses[i][17];
            recordBuffer[65] = bonuses[i][18];
            recordBuffer[66] = bonuses[i][19];
            recordBuffer[67] = bonuses[i][20];
            recordBuffer[68] = bonuses[i][21];
            recordBuffer[69] = bonuses[i][22];
            recordBuffer[70] = bonuses[i][23];
            recordBuffer[71] = scores[i][9];
            recordBuffer[72] = timers[i][9];
            recordBuffer[73] = counters[i][9];
            recordBuffer[74] = tallies[i][9];
            recordBuffer[75] = scores[i][10];
            recordBuffer[76] = timers[i][10];
            recordBuffer[77] = counters[i][10];
            recordBuffer[78] = tallies[i][10];
        }
        catch(Exception exception)
        {
            // Packing errors are only printed; the caller still writes whatever the buffer holds.
            System.out.println("////name=" + profileNames[i] + "level=" + levels[i]);
        }
    }

    /**
     * Group 0 gives 0 to 2 for options 1 to 3; group 1 gives 4 to 6 for choice 0 with options 1 to
     * 3, and 7 or 8 for choices 1 and 2; group 2 gives 9 or 10 for choices 0 and 1; group 4 gives
     * 3. Any other combination leaves modeCode unchanged, so setMode(1, 2, 0) yields 5 while
     * setMode(1, 4, 0) keeps the old value.
     */
    public final void setMode(byte group, byte option, byte choice)
    {
        if(group == 0)
        {
            if(option == 1)
                modeCode = 0;
            else
            if(option == 2)
                modeCode = 1;
            else
            if(option == 3)
                modeCode = 2;
        } else
        if(group == 1)
        {
            if(choice == 0)
            {
                if(option == 1)
                    modeCode = 4;
                else
                if(option == 2)
                    modeCode = 5;
                else
                if(option == 3)
                    modeCode = 6;
            } else
            if(choice == 1)
                modeCode = 7;
            else
            if(choice == 2)
                modeCode = 8;
        } else
        if(group == 2)
        {
            if(choice == 0)
                modeCode = 9;
            else
            if(choice == 1)
                modeCode = 10;
        } else
        if(group == 4)
            modeCode = 3;
    }

    /**
     * Group 1 with option 1 or 2 copies the choice as is; group 4 gives 1 for choice 2 or 11 and 0
     * otherwise; other inputs leave variantCode unchanged. The final else belongs to the inner
     * choice test, so group 4 always sets a value.
     */
    public final void setVariant(byte group, byte option, byte choice)
    {
        if(group == 1)
        {
            if(option == 1)
                variantCode = choice;
            else
            if(option == 2)
                variantCode = choice;
        } else
        if(group == 4)
            if(choice == 2 || choice == 11)
                variantCode = 1;
            else
                variantCode = 0;
    }

    public final String getProfileName(int i)
    {
        // The placeholder written by resetRecord stands for an empty slot, so callers get null
        // instead of "-----".
        if(profileNames[i].equals("-----"))
            return null;
        else
            return profileNames[i];
    }

    public final void setProfileName(String s, int i)
    {
        // The name is copied whole in memory, but only its first five bytes reach the record on
        // save.
        profileNames[i] = new String(s);
    }

    public final byte getStatus(int i)
    {
        return statuses[i];
    }

    public final void setStatus(byte value, int i)
    {
        statuses[i] = value;
    }

    public static String getColorName(int i)
    {
        return colorNames[i];
    }

    public final byte getProgress(int i)
    {
        return progresses[i];
    }

    public final void setProgress(byte value, int i)
    {
        progresses[i] = value;
    }

    public static final String getDisplayColorName(byte index)
    {
        return displayColorNames[index];
    }

    /**
     * Note the index order in these accessors: the index within the profile comes first and the
     * profile second, so storage is indexed as [profile][index].
     */
    public final void setScore(byte value, int index, int profile)
    {
        scores[profile][index] = value;
    }

    public final byte getScore(int index, int profile)
    {
        return scores[profile][index];
    }

    public final void setTimer(byte value, int index, int profile)
    {
        timers[profile][index] = value;
    }

    public final byte getTimer(int index, int profile)
    {
        return timers[profile][index];
    }

    public final void setCounter(byte value, int index, int profile)
    {
        counters[profile][index] = value;
    }

    public final byte getCounter(int index, int profile)
    {
        return counters[profile][index];
    }

    public final void setTally(byte value, int index, int profile)
    {
        tallies[profile][index] = value;
    }

    /**
     * Valid index ranges differ by array: 0 to 10 for scores, timers, counters and tallies, 0 to
     * 23 for bonuses and 0 to 4 for ratings.
     */
    public final void setBonus(byte value, int index, int profile)
    {
        bonuses[profile][index] = value;
    }

    public final void setRating(byte value, int index, int profile)
    {
        ratings[profile][index] = value;
    }

    public final byte getTally(int index, int profile)
    {
        return tallies[profile][index];
    }

    public final byte getRating(int index, int profile)
    {
        return ratings[profile][index];
    }

    public static String getModeName(int profileIndex, int slotIndex)
    {
        // This and the three lookups below pass both indexes unchanged to the matching SaveManager
        // method.
        return SaveManager.getModeName(profileIndex, slotIndex);
    }

    public static String getOptionName(int profileIndex, int slotIndex)
    {
        return SaveManager.getOptionName(profileIndex, slotIndex);
    }

    public static String getDateText(int profileIndex, int slotIndex)
    {
        return SaveManager.getDateText(profileIndex, slotIndex);
    }

    public static String getTimeText(int profileIndex, int slotIndex)
    {
        return SaveManager.getTimeText(profileIndex, slotIndex);
    }

    static 
    {
        // Runs once when the class loads, before any instance exists.
        avatarCount = (byte)avatarNames.length;
    }
}
