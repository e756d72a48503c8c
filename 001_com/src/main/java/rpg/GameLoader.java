/*
 * Keeps the game's state in static fields and moves it between three stores: packed data files in
 * the jar, save slots in the record stores named "rcd_" plus the slot number, and downloaded game
 * data in the stores "game_0" and "game_1". initGame or loadAllData fill unitStats from the packed
 * "h.bin" entry, with 27 shorts per unit, and getStat and setStat reach a member's row through
 * partyMembers. saveState and loadState write and read the same four records in the same layout.
 * loadState fills weaponStock, bookStock, partyMembers and unitStats in place, so initGame must
 * have allocated them first. run picks an episode, downloads it and reports the result to
 * GameController.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameLoader implements Runnable {
    // game state
    public static short[] unitStats;
    /**
     * Entry 0 counts the stored pairs and entries 1 to 2 * count hold them; the 21 entries
     * initGame allocates leave room for 10 pairs.
     */
    public static short[] bookStock;
    /**
     * Same layout as bookStock; the 61 entries initGame allocates leave room for 30 pairs.
     */
    public static short[] weaponStock;
    /**
     * Number of leading entries of partyMembers in use.
     */
    public static int partySize;
    /**
     * Unit ids of the party in member order; the member index passed to getStat or setStat is an
     * index into this array.
     */
    public static int[] partyMembers;
    /**
     * Saved as 16 bits, so only the low 16 bits survive a save and load.
     */
    public static int gold;
    /**
     * Also saved as 16 bits; clampToLimit compares it with a member's stat 22.
     */
    public static int troops;
    /**
     * Set by loadStage and written as byte 0 of a save header.
     */
    public static byte stage;
    public static byte mapId;
    /**
     * Byte 10 of a save header; run reads it from the chosen slot to pick the episode to download.
     */
    public static byte difficulty = 1;
    public static short mapX;
    public static short mapY;
    /**
     * Bit set with 8 flags per byte: flag id is bit id & 7 of byte id >>> 3, so the 32 bytes from
     * initGame hold ids 0 to 255.
     */
    public static byte[] flags;
    public static short[] enemyData;
    /**
     * Item table of 11 bytes per item, read by getItemBonus.
     */
    public static byte[] items;
   /**
    * The five name tables are filled by parseStrings and are null when their resource holds no
    * strings.
    */
   public static String[] actionNames;
   public static String[] statusNames;
   public static String[] weaponNames;
   public static String[] mapNames;
   public static String[] heroNames;
   public static byte[] battleTable;
    public static byte[] tactics;

    /**
     * Returns the smaller of the party's troops and stat 22 of the given member.
     */
    public static int clampToLimit(int id) {
        int value = GameLoader.getStat(id, 22);
        // Returns whichever is smaller: troops 500 and stat 22 of 300 give 300, troops 120 gives
        // 120, and equal values give the stat.
        if (GameLoader.troops >= value) {
            return value;
        }
        return GameLoader.troops;
    }

    /**
     * Reads four bytes at offset as a big-endian int, taking the lower three bytes unsigned; bytes
     * 00 00 01 2C give 300, and offset + 3 must lie inside data.
     */
    private static int readInt(byte[] data, int offset) {
        // the first byte only contributes its sign bits
        return (data[offset + 0] & 0xFF000000) |
                ((data[offset + 1] & 0xFF) << 16) |
                ((data[offset + 2] & 0xFF) << 8) |
                (data[offset + 3] & 0xFF);
    }

    /**
     * Convert an array of bytes into an array of shorts.
     */
    private static short[] toShortArray(byte[] in) {
        short[] out = null;
        // One short per two bytes, read big-endian; an odd trailing byte is dropped, so 5 bytes
        // give 2 shorts.
        final int len = in.length / 2;

        // A failed read leaves the remaining entries at 0 and the array is still returned.
        try {
            out = new short[len];
            ByteArrayInputStream bs = new ByteArrayInputStream(in);
            DataInputStream di = new DataInputStream(bs);
            for (int idx = 0; idx < len; ++idx) {
                out[idx] = di.readShort();
            }
        } catch (IOException ex) {
        }
        return out;
    }

    /**
     * Extract a part from a buffer of parts, each prefixed by its size.
     */
    public static byte[] getPart(byte[] data, int index) {
        byte[] part = null;
        int offset = 0;
        int partNo = 0;
        // Each part is a 4-byte size followed by that many bytes, and the loop hops from size
        // field to size field until it reaches part index; with parts of 3 and 5 bytes, part 1's
        // size sits at offset 7 and its bytes start at 11.
        while (data != null && offset < data.length) {
            int size = readInt(data, offset);
            offset += 4;
            if (partNo == index) {
                part = new byte[size];
                // A size larger than the bytes left makes arraycopy throw.
                System.arraycopy(data, offset, part, 0, part.length);
                break;
            }
            offset += size;
            ++partNo;
        }
        // Null when data is null or holds fewer than index + 1 parts.
        return part;
    }

    /**
     * Check that a buffer of parts, each prefixed by its size, ends exactly
     * with its last part.
     */
    private static boolean hasValidParts(byte[] data, int offset) {
        // True only when the size fields tile the buffer from offset exactly to its end, with no
        // negative size and no partial field; a 12-byte buffer checked from 4 passes with one size
        // of 4 and fails with 5. An offset already at the end passes.
        while (offset < data.length) {
            if (data.length - offset < 4) {
                return false;
            }
            int size = readInt(data, offset);
            offset += 4;
            if (size < 0 || size > data.length - offset) {
                return false;
            }
            offset += size;
        }
        return true;
    }

    /**
     * Returns the index of the first member after from whose stat 18 is 0, or -1 when the scan
     * reaches partySize; from = -1 starts the scan at member 0.
     */
    public static int findNextIdle(int from) {
        int idx;
        for (idx = from + 1; idx < GameLoader.partySize; ++idx) {
            if (GameLoader.getStat(idx, 18) == 0) {
                break;
            }
        }
        if (idx == GameLoader.partySize) {
            idx = -1;
        }
        return idx;
    }

    /**
     * Load a resource from a packaged file.
     */
    public static byte[] loadPackedResource(String resFile, String name) {
        int offset = -1;
        int size = -1;
        int curPos = 0;
        int curOffset = 0;
        byte res[] = null;
        InputStream is = null;
        DataInputStream di = null;

        // The lookup compares names without the .bin suffix, so "h.bin" matches the index entry
        // "h".
        if (name.endsWith(".bin")) {
            name = name.substring(0, name.length() - 4);
        }
        try {
            is = resFile.getClass().getResourceAsStream("/data/" + resFile);
            di = new DataInputStream(is);
            // The file starts with an index of entries, each a name ended by '-' followed by a
            // big-endian offset and size. Entries are read until a name matches; a name missing
            // from the index runs into end of file, whose EOFException leaves res null.
            while (size == -1) {
                String cur = "";
                byte b = di.readByte();
                ++curPos;
                while (b != '-') {
                    cur += (char) b;
                    b = di.readByte();
                    ++curPos;
                }
                if (cur.compareTo(name) == 0) {
                    offset = di.readInt();
                    size = di.readInt();
                } else {
                    di.readInt();
                    di.readInt();
                }
                // curPos counts the bytes consumed so far: one per name byte including the '-',
                // plus 8 for the two ints.
                curPos += 8;
            }

            res = new byte[size];
            // skip to the resource
            curOffset = offset - curPos;
            // offset counts from the start of the file, so only offset - curPos bytes remain;
            // after a 40-byte index an offset of 100 skips 60. skip may skip fewer bytes than
            // asked, so the loop repeats until the remainder is 0.
            while ((curOffset -= di.skip(curOffset)) != 0) {
            }
            // read the resource
            di.read(res);
            di.close();
        } catch (IOException ex) {
        }
        return res;
    }

    public static void setPosition(int map, int x, int y) {
        GameLoader.mapId = (byte) map;
        GameLoader.mapX = (short) x;
        GameLoader.mapY = (short) y;
    }

    public static boolean isFlagSet(int id) {
        // Flag 10, for example, is bit 2 of flags[1].
        return (GameLoader.flags[id >>> 3] & (1 << (id & 7))) != 0;
    }

    public static int getStat(int member, int statIndex) {
        // member is a position in partyMembers, not a unit id: with partyMembers[0] = 4,
        // getStat(0, 3) reads unitStats[4 * 27 + 3], which is unitStats[111].
        return unitStats[partyMembers[member] * 27 + statIndex];
    }

    /**
     * items holds 11-byte rows per item. Bytes 7/8 and 9/10 are two pairs of type and bonus. Item
     * 0 in stat 13 gives no bonus.
     */
    public static int getItemBonus(int member, int itemType) {
        // Stat 13 is used as a row number into items. With row 2 and itemType 5, items[29] is
        // compared first and items[30] returned on a match, then items[31] and items[32], so the
        // first matching pair wins and the bonus comes back as a signed byte.
        int weapon = GameLoader.unitStats[GameLoader.partyMembers[member] * 27 + 13];
        if (weapon > 0) {
            if (GameLoader.items[weapon * 11 + 7] == itemType) {
                return GameLoader.items[weapon * 11 + 8];
            }
            if (GameLoader.items[weapon * 11 + 9] == itemType) {
                return GameLoader.items[weapon * 11 + 10];
            }
        }
        return 0;
    }

    public static void loadState(int slot) {
        RecordStore rs = null;
        byte[] header = null;
        byte[] partyData = null;
        byte[] memberStats = null;

        try {
            rs = RecordStore.openRecordStore("rcd_" + slot, true);
            final int numRecords = rs.getNumRecords();
            // Opening with create set makes a new, empty store for an unused slot, and the method
            // then returns without touching any state.
            if (numRecords == 0) {
                rs.closeRecordStore();
                return;
            }

            // Record ids start at 1 and follow saveState's order: header, flags, party data,
            // member stats; flags is replaced by the array read here.
            header = rs.getRecord(1);
            flags = rs.getRecord(2);

            partyData = rs.getRecord(3);
            memberStats = rs.getRecord(4);
            rs.closeRecordStore();
            // Header byte 0, which saveState fills from stage, is left unread.
            mapId = header[1];
            // 16-bit little-endian fields, so mapX, mapY, gold and troops come back in the
            // range 0 to 65535.
            mapX = (short) ((header[2] & 0xff) + ((header[3] & 0xff) << 8) & 0xffff);
            GameLoader.mapY = (short) ((header[4] & 0xff) + ((header[5] & 0xff) << 8) & 0xffff);
            GameLoader.gold = ((header[6] & 0xff) + ((header[7] & 0xff) << 8)) & 0xffff;
            troops = (header[8] & 0xff) + ((header[9] & 0xff) << 8) & 0xffff;
            difficulty = header[10];

            // load the party
            partySize = partyData[0] & 0xff;
            // partyData holds the party count, the weapon pair count and the book pair count, then
            // the member unit ids, then 2 bytes per weapon pair and per book pair, all read
            // unsigned; a party of 2 with one weapon pair and no books takes 7 bytes.
            weaponStock[0] = (short) (partyData[1] & 0xff);
            bookStock[0] = (short) (partyData[2] & 0xff);
            int start = 3;
            for (int idx2 = 0; idx2 < partySize;) {
                partyMembers[idx2] = partyData[start++] & 0xff;
                ++idx2;
            }
            // Pair entries go to indices 1 to 2 * count, so a weapon count above 30 or a book
            // count above 10 would run past the arrays initGame allocates.
            for (int idx2 = 1; idx2 < weaponStock[0] * 2 + 1;) {
                weaponStock[idx2] = (short) (partyData[start++] & 0xff);
                ++idx2;
            }
            for (int idx2 = 1; idx2 < bookStock[0] * 2 + 1;) {
                bookStock[idx2] = (short) (partyData[start++] & 0xff);
                ++idx2;
            }

            // Each member has 10 bytes: stats 3, 13, 17 and 18 as one unsigned byte each, then
            // stats 20, 21 and 22 as 16-bit little-endian values.
            for (int idx = 0; idx < partySize; ++idx) {
                // load the data that is modified
                setStat(idx, 3, memberStats[idx * 10 + 0] & 0xff);
                setStat(idx, 13, memberStats[idx * 10 + 1] & 0xff);
                setStat(idx, 17, memberStats[idx * 10 + 2] & 0xff);
                setStat(idx, 18, memberStats[idx * 10 + 3] & 0xff);
                // computeDerivedStats takes a unit id and rewrites stats 20 to 24 from stat 3 and
                // stats 6 to 10. It has to run after stat 3 is restored and before the saved stats
                // 20 to 22 are written back; stats 23 and 24 keep the computed values.
                computeDerivedStats(partyMembers[idx], unitStats);
                for (int idx2 = 0; idx2 < 3; ++idx2) {
                    setStat(idx, 20 + idx2, ((memberStats[idx * 10 + 4 + 2 * idx2] & 0xff) +
                            ((memberStats[idx * 10 + 4 + 2 * idx2 + 1] & 0xff) << 8)));
                }
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Maps a download record number to a store and record id. Numbers below 8 read that record of
     * "game_0", others read record number - 7 of "game_1", and numbers above 13 first drop by 12;
     * 9 reads game_1 record 2, and 20 becomes 8 and reads game_1 record 1.
     */
    public static byte[] readGameRecord(int i) {
        RecordStore rs = null;
        if (i > 13) {
            i -= 12;
        }
        try {
            int off = i;
            if (off < 8) {
                // Stores are opened without creating them, so a missing download raises
                // RecordStoreException and gives null, which run uses to tell that nothing has
                // been downloaded.
                rs = RecordStore.openRecordStore("game_0", false);
            } else {
                off -= 7;
                rs = RecordStore.openRecordStore("game_1", false);
            }
            byte[] data = rs.getRecord(off);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreException ex) {
        }
        return null;
    }

    public static void deleteSaves() {
        try {
            // If "game_0" cannot be deleted, the exception also skips the delete of "game_1".
            RecordStore.deleteRecordStore("game_0");
            RecordStore.deleteRecordStore("game_1");
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * The response starts with a 4-byte total length, then size-prefixed parts. Record 1 of
     * "game_0" stores the episode, and each part becomes the next record.
     */
    private static boolean downloadGame(int episode) {
        HttpConnection hc = null;
        InputStream is = null;
        byte[] file = null;
        int len = -1;

        // The query sends the episode and a second value that is 12 for episode 1 and 10 for any
        // other episode.
        String url = "http://downloads.example/rttk2_s40/RPGServlet?E=" + episode + "&G=" + (episode == 1 ? 12 : 10);
        // wait a little
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
        }
        // open the connection, download the data
        try {
            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod("GET");
            is = hc.openInputStream();
            // getLength gives -1 when the server sends no length, which fails the check below like
            // any response shorter than the 4-byte total.
            len = (int) hc.getLength();
            if (len >= 4) {
                byte[] raw = new byte[len];
                // The data must arrive in one read whose count equals the total in its first 4
                // bytes, and that total includes those 4 bytes. A 15-byte response holds 15, then
                // a size of 7 and 7 bytes, and hasValidParts checks that the parts fill the rest
                // exactly.
                int bytesRead = is.read(raw);
                if (bytesRead != readInt(raw, 0) || !hasValidParts(raw, 4)) {
                    return false;
                }
                file = raw;
            } else {
                return false;
            }
        } catch (IOException ex) {
            return false;
        } finally {
            // The stream and the connection are closed whether the download succeeded or not.
            try {
                if (is != null) {
                    is.close();
                }
                if (hc != null) {
                    hc.close();
                }
            } catch (IOException ex) {
            }
        }
        // save the saved games
        if (file != null) {
            try {
                byte[] tempBuffer;
                int offset;
                int recNo;
                int partSize;
                RecordStore rs;
                System.gc();
                rs = RecordStore.openRecordStore("game_0", true);
                // A "game_0" that already has records holds an earlier download, so both stores
                // are deleted and "game_0" is recreated, which makes its record ids start again at
                // 1.
                if (rs.getNumRecords() > 0) {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("game_0");
                    RecordStore.deleteRecordStore("game_1");
                    rs = RecordStore.openRecordStore("game_0", true);
                }
                // Record 1 is a single byte with the episode, which run later reads back to choose
                // the next episode.
                tempBuffer = new byte[]{(byte) episode};
                rs.addRecord(tempBuffer, 0, tempBuffer.length);
                recNo = 2;
                // Parts start after the 4-byte total; hasValidParts has already checked that each
                // size fits.
                for (offset = 4; offset < file.length;) {
                    partSize = readInt(file, offset);
                    offset += 4;
                    // recNo is the number readGameRecord uses. Parts 1 to 6 become records 2 to 7
                    // of "game_0", and from recNo 8 on, parts go to "game_1", whose ids in a fresh
                    // store count from 1, matching readGameRecord's subtraction of 7.
                    if (recNo == 8) {
                        rs.closeRecordStore();
                        rs = RecordStore.openRecordStore("game_1", true);
                    }
                    rs.addRecord(file, offset, partSize);
                    offset += partSize;
                    ++recNo;
                }
                rs.closeRecordStore();

            } catch (RecordStoreException ex) {
                return false;
            }
            System.gc();
            return true;
        }
        return false;
    }

    public static int readSavedByte(int slot, int offset) {
        RecordStore rs = null;
        int res = -1;
        try {
            rs = RecordStore.openRecordStore("rcd_" + slot, false);
            // Returns the signed header byte at offset, or -1 when the slot's store or its first
            // record is missing; a stored 0xFF byte also reads as -1.
            res = rs.getRecord(1)[offset];
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        return res;
    }

    public static void loadStage() {
        // Reads stat 3 of unit row 4 directly, not through partyMembers; initGame puts unit 4
        // first in the party. The byte cast keeps only the low 8 bits.
        stage = (byte) GameLoader.unitStats[4 * 27 + 3];
    }

    public static boolean isPartyStillAlive() {
        int count = 0;
        for (int idx = 0; idx < partySize; ++idx) {
            if (unitStats[partyMembers[idx] * 27 + 18] == 11) {
                ++count;
            }
        }
        // Counts members whose stat 18 is 11 and returns true while that count is below partySize
        // - 1, so a party of 4 passes with up to 2 such members and a party of 1 always returns
        // false.
        if (count < partySize - 1) {
            return true;
        }
        return false;
    }

    /**
     * Compute a value from a growth type (1 to 16) and a level (1 to 99).
     * Any other input gives 0.
     */
    public static int computeIndex(int type, int level) {
        int factors[] = new int[]{
            3, 6,
            3, 5,
            3, 4,
            3, 3,
            3, 2,
            2, 7,
            2, 6,
            2, 5,
            2, 4,
            2, 3,
            2, 2,
            1, 5,
            1, 3,
            1, 2,
            1, 1,
            7, 3};
        int sum = 0;
        // test, if the type and the level are valid
        if ((type > 0) && (type <= 16) && (level > 0) && (level <= 99)) {
            // The sum is (level - 1) + a * level * (level - 1) / 2 + b * (level - 1), with a and b
            // the type's pair; type 1 (3, 6) at level 3 gives 2 + 9 + 12 = 23, and level 1 always
            // gives 0.
            sum = level - 1 + (level * (level - 1) * factors[2 * (type - 1)]) / 2 + (factors[2 * (type - 1) + 1] * (level - 1));
        }
        return sum;
    }

    /**
     * idx is a unit row, not a member index; each of stats 20 to 24 takes computeIndex of the
     * matching growth type in stats 6 to 10 at the level in stat 3.
     */
    private static void computeDerivedStats(int idx, short[] stats) {
        short lv = stats[idx * 27 + 3];
        for (int k = 0; k < 5; ++k) {
            stats[idx * 27 + k + 20] = (short) computeIndex(stats[idx * 27 + k + 6], lv);
        }
    }

    private static void computeAllStats(short[] u) {
        // Every full 27-short row is recomputed; a partial row at the end is skipped.
        for (int idx = 0; idx < u.length / 27; ++idx) {
            computeDerivedStats(idx, u);
        }
    }

    public static void initGame() {
        // Units 4 to 7 start the party, and the six-slot array caps partySize at 6 for getStat,
        // setStat and loadState.
        partyMembers = new int[]{
            4,
            5,
            6,
            7,
            0,
            0};
        partySize = 4;
        troops = 500;
        gold = 500;
        weaponStock = null;
        bookStock = null;
        // Fresh stock arrays start with count 0 in entry 0, so a new game owns no weapons or
        // books.
        weaponStock = new short[61];
        bookStock = new short[21];
        // Reloading the table discards any stats changed during earlier play.
        unitStats = toShortArray(loadPackedResource("dc.bin", "h.bin"));
        computeAllStats(unitStats);

        // 32 bytes give flag ids 0 to 255, and flag 0 starts set.
        flags = new byte[32];
        // set the first flag
        flags[0] |= 1;
    }

    public static void loadAllData() {
        // Every table comes from the packed file "dc.bin"; unitStats is loaded again here and
        // needs computeAllStats before its stats 20 to 24 are valid.
        enemyData = toShortArray(GameLoader.loadPackedResource("dc.bin", "e.bin"));
        battleTable = GameLoader.loadPackedResource("dc.bin", "et.bin");

        unitStats = toShortArray(GameLoader.loadPackedResource("dc.bin", "h.bin"));
        items = GameLoader.loadPackedResource("dc.bin", "w.bin");
        tactics = GameLoader.loadPackedResource("dc.bin", "b.bin");

        computeAllStats(unitStats);

        // load the strings
        heroNames = parseStrings(GameLoader.loadPackedResource("dc.bin", "sh.bin"));
        mapNames = parseStrings(GameLoader.loadPackedResource("dc.bin", "sm.bin"));
        actionNames = parseStrings(GameLoader.loadPackedResource("dc.bin", "sa.bin"));
        weaponNames = parseStrings(GameLoader.loadPackedResource("dc.bin", "sw.bin"));
        statusNames = parseStrings(GameLoader.loadPackedResource("dc.bin", "sat.bin"));
        System.gc();

    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            // Any failure, including a missing entry that leaves pngData null, is caught and
            // yields a null image.
            byte pngData[] = loadPackedResource("res.bin", path);
            image = Image.createImage(pngData, 0, pngData.length);
        } catch (Exception ex) {
        }

        return image;
    }

    public final void run() {
        int idx = 0;
        if (GameLoader.readGameRecord(1) == null) {
            // Byte 10 of the chosen slot's save header is the difficulty, which chooses what Load
            // downloads; a new game downloads episode 1. Once a download exists, 3 - its stored
            // value alternates between 1 and 2.
            idx = ScreenPainter.menuCursor == 0 ? -1 : GameLoader.readSavedByte(ScreenPainter.selectedIndex, 10);
            if (idx == -1) {
                idx = 1;
            }
        } else {
            // A stored episode of 1 gives 2, and 2 gives 1.
            idx = 3 - GameLoader.readGameRecord(1)[0];
        }
        // GameController gets state 11 after a successful download and 9 after a failed one.
        if (downloadGame(idx)) {
            GameController.setState(11);
        } else {
            GameController.setState(9);
        }
    }

    public static void saveState(int slot) {
        RecordStore rs = null;

        // The header is stage, mapId, then mapX, mapY, gold and troops as 16-bit little-endian
        // pairs, then difficulty. Gold 1234 (0x04D2) becomes bytes 0xD2 and 0x04, and anything
        // above 65535 loses its upper bits.
        byte[] header = new byte[11];
        header[0] = GameLoader.stage;
        header[1] = mapId;
        header[2] = (byte) (mapX & 0xff);
        header[3] = (byte) ((mapX >> 8) & 0xFF);
        header[4] = (byte) (mapY & 0xff);
        header[5] = (byte) ((mapY >> 8) & 0xFF);
        header[6] = (byte) (gold & 0xff);
        header[7] = (byte) ((gold >> 8) & 0xFF);
        header[8] = (byte) (troops & 0xff);
        header[9] = (byte) ((troops >> 8) & 0xFF);
        header[10] = difficulty;

        byte[] flagData = GameLoader.flags;

        // Sized for the three counts, the member ids and both pair lists; 4 members, 2 weapon
        // pairs and no books need 3 + 4 + 4 = 11 bytes.
        byte[] partyData = new byte[3 + GameLoader.partySize + 2 * weaponStock[0] + 2 * bookStock[0]];
        partyData[0] = (byte) GameLoader.partySize;
        partyData[1] = (byte) weaponStock[0];
        partyData[2] = (byte) bookStock[0];
        int start = 3;
        for (int idx2 = 0; idx2 < GameLoader.partySize;) {
            partyData[start++] = (byte) GameLoader.partyMembers[idx2];
            ++idx2;
        }
        for (int idx2 = 1; idx2 < weaponStock[0] * 2 + 1;) {
            partyData[start++] = (byte) weaponStock[idx2];
            ++idx2;
        }
        for (int idx2 = 1; idx2 < bookStock[0] * 2 + 1;) {
            partyData[start++] = (byte) bookStock[idx2];
            ++idx2;
        }

        // Mirrors the 10-byte member layout loadState reads; stats 3, 13, 17 and 18 keep only
        // their low 8 bits, so values 0 to 255 come back unchanged.
        byte[] members = new byte[10 * GameLoader.partySize];
        for (int idx = 0; idx < GameLoader.partySize; ++idx) {
            members[idx * 10 + 0] = (byte) GameLoader.getStat(idx, 3);
            members[idx * 10 + 1] = (byte) GameLoader.getStat(idx, 13);
            members[idx * 10 + 2] = (byte) GameLoader.getStat(idx, 17);
            members[idx * 10 + 3] = (byte) GameLoader.getStat(idx, 18);
            for (int k = 0; k < 3; ++k) {
                final int xp = GameLoader.getStat(idx, 20 + k);
                members[idx * 10 + 4 + 2 * k] = (byte) (xp & 0xff);
                members[idx * 10 + 4 + 2 * k + 1] = (byte) ((xp >> 8) & 0xff);
            }
        }
        try {
            // The store is opened without create, so a missing store throws into the fallback
            // below, and setRecord on a store without record 1 throws there too. The fallback adds
            // the four records, which get ids 1 to 4 in a fresh store, in loadState's order.
            rs = RecordStore.openRecordStore("rcd_" + slot, false);
            // save the rest of the data
            rs.setRecord(1, header, 0, header.length);
            rs.setRecord(2, flagData, 0, flagData.length);
            rs.setRecord(3, partyData, 0, partyData.length);
            rs.setRecord(4, members, 0, members.length);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                // A store that opened but had no records is closed before it is opened again.
                if (rs != null) {
                    rs.closeRecordStore();
                }
                rs = RecordStore.openRecordStore("rcd_" + slot, true);
                rs.addRecord(header, 0, header.length);
                rs.addRecord(flagData, 0, flagData.length);
                rs.addRecord(partyData, 0, partyData.length);
                rs.addRecord(members, 0, members.length);
                rs.closeRecordStore();
            } catch (RecordStoreException ex2) {
            }
        }
        System.gc();
    }

    public static void setFlag(int id, boolean value) {
        // Clears the bit, then ORs in the new value, so setFlag(10, true) sets bit 2 of flags[1]
        // and setFlag(10, false) clears it.
        GameLoader.flags[id >>> 3] &= ~(1 << (id & 7));
        GameLoader.flags[id >>> 3] |= (value ? 1 : 0) << (id & 7);
    }

    public static void setStat(int member, int statIndex, int value) {
        // member goes through partyMembers as in getStat, and value keeps only its low 16 bits.
        unitStats[partyMembers[member] * 27 + statIndex] = (short) value;
    }

    /** Parse the strings file to an array of Strings.
     */
    public static String[] parseStrings(byte[] strings) {
        // Room for at most 80 strings; the result is trimmed to the number found.
        String[] array = new String[80];
        StringBuffer nameBuffer = new StringBuffer();
        int idx = 0;
        // The first two bytes are skipped. After them the text is UTF-16 little-endian, and each
        // string ends with the units \r and \n (bytes 0D 00 0A 00). A 00 00 unit where a string
        // would start ends the list, so 41 00 42 00 0D 00 0A 00 gives "AB".
        int start = 2;

        if (strings != null) {
            while ((start < strings.length) && ((strings[start] != 0) || (strings[start + 1] != 0))) {
                // The do-while takes at least one unit before it looks for \r\n.
                do {
                    char c = (char) ((strings[start] & 0xFF) | ((strings[start + 1] & 0xFF) << 8));
                    start += 2;
                    nameBuffer.append(c);
                } while ((strings[start] != '\r') || (strings[start + 1] != 0) ||
                        (strings[start + 2] != '\n') || (strings[start + 3] != 0));
                start += 4;
                array[idx++] = nameBuffer.toString();
                nameBuffer.delete(0, nameBuffer.length());
            }
        }
        // Null input or no strings gives null, not an empty array.
        if (idx > 0) {
            String[] result = new String[idx];
            System.arraycopy(array, 0, result, 0, idx);
            array = result;
        } else {
            array = null;
        }
        return array;
    }
}
