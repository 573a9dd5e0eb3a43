/*
 * The game's utility class: static members only.
 * - Resource packs "/1".."/12": one pack is current at a time; a sequential read cursor over its
 *   chunks (big-endian numbers), whole chunks as byte copies or images, and string tables.
 * - The angle table (2048 steps to the circle, 12-bit fixed point; callers read sine(512 - a) as
 *   the sine of a) and random numbers.
 * - Sound: 9 slots of MIDI files from pack "/10", played one at a time through MMAPI.
 *
 * Pack file: u16 chunkCount; u32 offset[chunkCount + 1], relative to the first byte after this
 * table (chunk i is data[offset[i] .. offset[i + 1])); then the data.
 * String-table chunk: u8 languageCount L; L blocks, each u16 stringCount S and
 * S x { u16 byteLength; that many UTF-8 bytes }.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class MathUtil {

    // The current pack: its bytes, the absolute start of each chunk (count + 1 entries, the last
    // one is the end of the data) and the read cursor.
    private static byte[] pack;
    private static int[] chunkStart;
    private static int pos;

    // Chunks kept by loadBlock, dropped by cleanup
    private static byte[] block;

    // The current string list
    private static String[] strings;

    // cosine of angle i (2048 to the circle), scaled by 4096: callers take sine(512 - a) as the
    // sine of a (road heading, pitch and jumps step forward by sine(0) = 4096)
    private static short[] sineTable;
    private static Random random;

    // Sound slots, the player of the sound now playing and its id
    private static byte[][] sounds;
    private static volatile Player player;
    private static int playerId = -1;
    private static volatile boolean playing;

    // Clears the playing flag when the current player ends, stops or fails
    private static final PlayerListener listener = new PlayerListener() {
        public void playerUpdate(Player p, String event, Object data) {
            if (p == player && (END_OF_MEDIA.equals(event) || STOPPED.equals(event)
                    || CLOSED.equals(event) || ERROR.equals(event))) {
                playing = false;
            }
        }
    };

    /** Allocates the sine table, the random generator, the sound slots and an empty string list. */
    static void init() {
        sineTable = new short[2048];
        for (int i = 0; i < 2048; i++) {
            sineTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
        random = new Random();
        sounds = new byte[9][];
        strings = new String[0];
    }

    /** Frees the loadBlock cache. */
    static void cleanup() {
        block = null;
        System.gc();
    }

    /** Called once a race has loaded: closes any pack still open. */
    static void finishLoading() {
        closeArchive();
        System.gc();
    }

    // ---------------------------------------------------------------------------------------------
    // Packs

    /** Reads the whole resource name into memory and makes it the current pack. */
    static void openArchive(String name) {
        closeArchive();
        InputStream in = MathUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        pack = out.toByteArray();
        // the chunk table: count, then count + 1 offsets after the data start
        pos = 0;
        int count = readUnsignedShort();
        int base = 2 + 4 * (count + 1);
        chunkStart = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            chunkStart[i] = base + readInt();
        }
    }

    /** Drops the current pack, if any. */
    static void closeArchive() {
        pack = null;
        chunkStart = null;
        pos = 0;
    }

    /** Puts the read cursor at the first byte of chunk chunk. */
    static void selectChunk(int chunk) {
        pos = chunkStart[chunk];
    }

    static int readUnsignedByte() {
        return pack[pos++] & 0xFF;
    }

    static int readUnsignedShort() {
        return (pack[pos++] & 0xFF) << 8 | (pack[pos++] & 0xFF);
    }

    static int readInt() {
        return (pack[pos++] & 0xFF) << 24 | (pack[pos++] & 0xFF) << 16
                | (pack[pos++] & 0xFF) << 8 | (pack[pos++] & 0xFF);
    }

    static void skipBytes(int n) {
        pos += n;
    }

    /** Copies the next len bytes into dst from off. */
    static void readFully(byte[] dst, int off, int len) {
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    /** A stored value with bits fraction bits, turned into 12-bit fixed point. */
    static int readBits(int value, int bits) {
        return (value << 12) >> bits;
    }

    /** A copy of the bytes of chunk chunk; the cursor does not move. */
    static byte[] readBlock(int chunk) {
        int start = chunkStart[chunk];
        byte[] b = new byte[chunkStart[chunk + 1] - start];
        System.arraycopy(pack, start, b, 0, b.length);
        return b;
    }

    /** The PNG in chunk chunk as an image. */
    static Image loadImage(int chunk) {
        int start = chunkStart[chunk];
        return Image.createImage(pack, start, chunkStart[chunk + 1] - start);
    }

    /** Keeps chunks first..last (last -1: through the last chunk) in memory until cleanup. */
    static void loadBlock(int first, int last, int unused) {
        if (last < 0) {
            last = chunkStart.length - 2;
        }
        int start = chunkStart[first];
        block = new byte[chunkStart[last + 1] - start];
        System.arraycopy(pack, start, block, 0, block.length);
    }

    // ---------------------------------------------------------------------------------------------
    // Strings

    /**
     * Makes block min(language, L - 1) of string-table chunk table the current string list.
     * Moves the read cursor.
     */
    static void loadEntries(int table, int language) {
        selectChunk(table);
        int languages = readUnsignedByte();
        int wanted = Math.min(language, languages - 1);
        // skip the blocks of the languages before the wanted one
        for (int b = 0; b < wanted; b++) {
            for (int s = readUnsignedShort(); s > 0; s--) {
                skipBytes(readUnsignedShort());
            }
        }
        String[] list = new String[readUnsignedShort()];
        try {
            for (int i = 0; i < list.length; i++) {
                int len = readUnsignedShort();
                list[i] = new String(pack, pos, len, "UTF-8");
                pos += len;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        strings = list;
    }

    /** Loads a table that is not localized (the language names): its first block. */
    static void selectTable(int table) {
        loadEntries(table, 0);
    }

    /** String id of the current list; "" for an id outside it. */
    static String getString(int id) {
        if (id < 0 || id >= strings.length) {
            return "";
        }
        return strings[id];
    }

    // ---------------------------------------------------------------------------------------------
    // Maths

    /** Table value of angle (2048 to the circle, any value): its cosine, 12-bit fixed point. */
    static int sine(int angle) {
        return sineTable[angle & 2047];
    }

    /** Uniform in [min, max); min when max <= min. */
    static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (random.nextInt() >>> 1) % (max - min);
    }

    // ---------------------------------------------------------------------------------------------
    // Sound: none of these throw

    /** Loads sound id (chunk id of the open pack "/10") into slot id; id < 0 does nothing. */
    static void loadTable(int id) {
        try {
            if (id >= 0) {
                sounds[id] = readBlock(id);
            }
        } catch (Throwable t) {
        }
    }

    /** Frees slot id, stopping the sound first if it is the one playing. */
    static void releaseTable(int id) {
        try {
            stopSound(id);
            sounds[id] = null;
        } catch (Throwable t) {
        }
    }

    /** Plays sound id in place of the current one, if sound is on; sound 0 (music) loops. */
    static void playTone(int id) {
        try {
            if (Game.soundMode == 0 || id < 0) {
                return;
            }
            byte[] data = sounds[id];
            if (data == null || data.length < 4) {
                return;
            }
            stopAllSounds();
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            if (p == null) {
                return;
            }
            p.addPlayerListener(listener);
            if (id == 0) {
                p.setLoopCount(-1);
            }
            // set before start, since the end event can come at once
            player = p;
            playerId = id;
            playing = true;
            p.realize();
            p.prefetch();
            p.start();
        } catch (Throwable t) {
            playing = false;
        }
    }

    static boolean isPlaying() {
        return playing;
    }

    /** Stops the current sound if it is sound id. */
    static void stopSound(int id) {
        try {
            if (player != null && playerId == id) {
                stopAllSounds();
            }
        } catch (Throwable t) {
        }
    }

    /** Stops and closes the current player. */
    static void stopAllSounds() {
        try {
            Player p = player;
            player = null;
            playerId = -1;
            playing = false;
            if (p != null) {
                p.stop();
                p.close();
            }
        } catch (Throwable t) {
        }
    }
}
