/*
 * Staged loading and teardown for the game screen, with all state held in static fields.
 * runLoadStep and runInitStep each run one case of a switch chosen by dialogX on every call, then
 * advance dialogX and return false until their last case returns true, so a caller that calls them
 * repeatedly spreads the work across several calls with a System.gc before each step. A case that
 * needs several passes decrements dialogX and advances dialogY, so it runs again on the next call.
 * runLoadStep reads the resource banks into per-slot, per-item and sound tables, and
 * releaseLevelData drops most of them again. runInitStep loads the level, builds the scaled ground
 * strips, creates the actors, marks the sprites they need in costFlags and then loads and builds
 * those sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    /**
     * Per-item rows; column 0 is the seek offset of that item's record in bank "/2" and the first
     * argument passed to loadLevel.
     */
    private static int[][] itemStats;
    private static int itemCount;
    /**
     * Per-slot rows; column 0 is the seek offset of the slot's record in bank "/6" and the key
     * passed to loadEntry, and column 2 is a sprite id loaded in runLoadStep case 21.
     */
    static final int[][] defaultFlags;
    /**
     * Number of slots; it sizes the per-slot arrays and bounds the repeated cases 4, 16 and 21 of
     * runLoadStep.
     */
    private static int slotCount;
    static Graphics screenGraphics;
    /**
     * When this equals 35, runLoadStep case 34 starts sound 1 instead of sound 0.
     */
    private static int backScreenId;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int difficulty2;
    private static Sprite currentMenu;
    /**
     * Indices read here: [0] selected slot, [1] item index into itemStats, [2] second loadLevel
     * argument, [4] stage (a negative value is treated as 1), [5] offset added to 2 to pick the
     * music sound.
     */
    static byte[] playerState;
    static int gameState;
    static boolean paused;
    static int[] counters;
    private static String infoText;
    private static boolean inMenu;
    private static int fadeLevel;
    private static int[] labelKeys;
    private static int[] iconIds;
    private static byte[] itemCounts;
    private static int[][] itemNames;
    private static byte[][] frameBytes;
    private static byte[][][] achievementThresholds;
    private static byte[] animTable;
    private static int[] currentValues2;
    private static int[] currentValues;
    private static byte[][] equippedItems;
    private static byte[] columnBuffer;
    private static int[][] spriteMasks;
    private static int[][] colorPalette;
    private static byte[] attrBytes;
    private static short[][] baseValues;
    private static int[] cellIndices;
    private static byte menuCount;
    private static byte[][][] frameData;
    private static int[][][] achievementIds;
    private static int[] frameOffsets;
    static int combo;
    static int flags;
    static boolean paused2;
    private static Image bannerImage;
    static Sprite[] sprites;
    private static int[] lineBuffer;
    private static Image flashImage;
    private static Graphics flashGraphics;
    private static int[] chainA;
    private static int[] chainB;
    private static boolean[] chainFlags;
    private static Sprite[] fonts;
    static Sprite currentScene;
    private static short[] dialogShorts;
    private static short[][] dialogGrid;
    /**
     * Step counter shared by runLoadStep and runInitStep; each call runs the case equal to it and
     * then increments it.
     */
    private static int dialogX;
    /**
     * Sub-step index used by cases that repeat across several calls; a case resets it to 0 before
     * the next repeating case reads it.
     */
    private static int dialogY;
    static int frameCounter;
    private static int[] groundSpec;
    private static int[] rowSizes;
    private static Image[] rowImages;
    private static Image logo;
    private static Image groundImage;
    private static int colorHigh;
    private static int colorLow;
    private static Image[][] buttonImages;
    static int gameTimer;
    private static int backgroundColor;
    static byte difficulty;
    private static short[] buttonWidths;
    static int[] valueTable;
    static int[] limitTable;
    static byte[] stateBytes;
    static boolean running;
    static int counterValue;
    static int counterLimit;
    static short[][] pathTable;
    private static int[] drawSegment;
    static int[] columnLeft;
    static int[] columnRight;
    static int[] columnTop;
    static int[] rowLeft;
    static int[] rowRight;
    static int[] rowTop;
    private static int[] hpValues;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] bucketCounts;
    private static Actor[][] actorGrid;
    private static short[] bulletTimers;
    private static Actor[][] actorGridB;
    static int[] heightMap;
    private static int[] colCounts;
    static int[] frameIndexes;
    private static int mapCursor;
    static Actor player;
    static Actor actorA;
    static Actor actorB;
    static Actor actorC;
    static Actor actorD;
    static Actor actorE;
    static Actor[] actors;
    private static int[] frameTotals;
    /**
     * One entry per sprite id (52); runInitStep sets the ids it needs, case 14 loads each flagged
     * id, and case 27 drops the array.
     */
    private static boolean[] costFlags;
    private static boolean audioReady;
    private static int[][] shortTable;

    /**
     * Runs one loading step and returns true only when it reaches case 39, which returns before
     * dialogX is incremented, so later calls keep returning true.
     */
    private static boolean runLoadStep() {
        int i;
        int n10;
        int offset;
        System.gc();
        switch (dialogX) {
            case 1: {
                Resources.open("/3");
                Resources.loadTexts(0, difficulty2);
                Resources.close();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                saveState();
                if (bufferImage == null) {
                    // The 208x208 off-screen buffer is created only when absent, so repeated loads
                    // reuse it until releaseLevelData clears it.
                    bufferImage = Image.createImage(208, 208);
                    bufferGraphics = bufferImage.getGraphics();
                }
                spriteMasks = new int[slotCount][9];
                colorPalette = new int[slotCount][];
                attrBytes = new byte[slotCount];
                baseValues = new short[slotCount][6];
                columnBuffer = new byte[9];
                currentValues = new int[5];
                frameOffsets = new int[slotCount];
                Resources.open("/6");
                dialogY = 0;
                break;
            }
            case 4: {
                if (dialogY < slotCount) {
                    n10 = dialogY;
                    // Each pass parses one slot record from bank "/6", which case 3 opened; the
                    // skips below step past fields that are not kept.
                    Resources.seek(defaultFlags[n10][0]);
                    frameOffsets[n10] = Resources.readByte();
                    Resources.skip(13);
                    Resources.skip(Resources.readByte() * 2 + 11);
                    i = 0;
                    while (i < 6) {
                        offset = Resources.readByte();
                        Resources.skip(offset * 3);
                        ++i;
                    }
                    offset = Resources.readByte();
                    colorPalette[n10] = new int[offset];
                    for (i = 0; i < offset; ++i) {
                        // Packs three bytes into an opaque ARGB colour, e.g. 0x12, 0x34, 0x56 give
                        // 0xFF123456; the first byte needs no mask because any sign bits land only
                        // in the alpha bits, which are already all set.
                        colorPalette[n10][i] = -16777216 | Resources.readByte() << 16 | (Resources.readByte() & 255) << 8 | Resources.readByte() & 255;
                    }
                    attrBytes[n10] = (byte) Resources.readByte();
                    baseValues[n10][0] = (short) Resources.readShort();
                    baseValues[n10][1] = (short) Resources.readShort();
                    baseValues[n10][2] = (short) Resources.readByte();
                    baseValues[n10][3] = (short) Resources.readByte();
                    int n11 = 0;
                    n11 = Resources.readByte();
                    i = 0;
                    while (i < n11) {
                        int n12 = Resources.readByte();
                        // The record lists index/value pairs, so only the listed masks are set and
                        // the rest stay 0 until the loop below; each index must be below 9.
                        spriteMasks[n10][n12] = Resources.readShort();
                        ++i;
                    }
                    // Bit 0 is set in all nine masks, so an unlisted mask ends up as 1.
                    for (i = 0; i < 9; ++i) {
                        int[] nArray = spriteMasks[n10];
                        nArray[i] = nArray[i] | 1;
                    }
                    // Mask 0 is replaced by one bit per colour read, e.g. a 5-colour palette gives
                    // (1 << 5) - 1 = 31.
                    spriteMasks[n10][0] = (1 << offset) - 1;
                    // The decrement cancels the increment at the end of the method, so case 4 runs
                    // again for the next slot; once dialogY reaches slotCount the bank is closed
                    // and the steps move on.
                    --dialogX;
                    ++dialogY;
                    break;
                }
                Resources.close();
                break;
            }
            case 5: {
                Resources.open("/4");
                break;
            }
            case 6: {
                currentMenu = new Sprite();
                currentMenu = loadSprite(25, false, 0, -1);
                currentMenu.loadFrames(1, 0, -1, -1);
                currentMenu.setPalette(0);
                pushBuffer();
                currentMenu.draw(screenGraphics, 0, 127, 0, 0);
                popBuffer();
                currentMenu.build();
                System.gc();
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                Resources.open("/5");
                break;
            }
            case 10: {
                // The old font is released and memory collected before loadPart fills the slot
                // again.
                fonts[0] = null;
                System.gc();
                loadPart(0, 0);
                break;
            }
            case 11: {
                break;
            }
            case 12: {
                fonts[1] = null;
                System.gc();
                loadPart(1, 1);
                fonts[1].loadFrames(1, 0, -1, -1);
                fonts[1].loadFrames(0, 0, -1, -1);
                fonts[1].loadFrames(2, 0, -1, -1);
                fonts[1].build();
                break;
            }
            case 13: {
                loadPart(2, 2);
                break;
            }
            case 14: {
                dialogY = 0;
                sprites[8] = loadSprite(8, false, 16, 31);
                break;
            }
            case 15: {
                break;
            }
            case 16: {
                if (dialogY < slotCount) {
                    // An attribute of -1 marks a slot with no sprite to load.
                    if (attrBytes[dialogY] != -1) {
                        setSprite(attrBytes[dialogY], false);
                    }
                    --dialogX;
                    ++dialogY;
                    break;
                }
                dialogY = 0;
                break;
            }
            case 17: {
                // Loads GameConfig.spriteCount consecutive sprites starting at id 30, one per
                // call.
                if (dialogY < GameConfig.spriteCount) {
                    setSprite(30 + dialogY, false);
                    ++dialogY;
                    --dialogX;
                    break;
                }
                dialogY = 0;
                break;
            }
            case 18: {
                setSprite(33, true);
                break;
            }
            case 19: {
                setSprite(34, true);
                break;
            }
            case 20: {
                setSprite(35, true);
                setSprite(36, false);
                break;
            }
            case 21: {
                if (dialogY < slotCount) {
                    setSprite(defaultFlags[dialogY][2], false);
                    ++dialogY;
                    --dialogX;
                    break;
                }
                // After every slot sprite is loaded, the selected slot is ensured with its first
                // equipped item.
                ensureLoaded(playerState[0], equippedItems[playerState[0]][0]);
                dialogY = 0;
                break;
            }
            case 22: {
                setSprite(47, true);
                break;
            }
            case 23: {
                setSprite(48, false);
                setSprite(49, true);
                break;
            }
            case 24: {
                setSprite(50, false);
                break;
            }
            case 25: {
                setSprite(51, true);
                Resources.close();
                break;
            }
            case 26: {
                break;
            }
            case 27: {
                break;
            }
            case 28: {
                break;
            }
            case 29: {
                break;
            }
            case 30: {
                break;
            }
            case 31: {
                int n14;
                Resources.open("/1");
                n10 = 4;
                Resources.seek(4);
                // Entries 1 to 4 are read from offset 4 of bank "/1"; entry 0 is left at 0.
                animTable = new byte[5];
                for (offset = 1; offset < 5; ++offset) {
                    n14 = Resources.readByte();
                    animTable[offset] = (byte) n14;
                }
                labelKeys = new int[9];
                iconIds = new int[9];
                itemCounts = new byte[9];
                itemNames = new int[9][];
                frameBytes = new byte[9][];
                achievementThresholds = new byte[9][][];
                for (offset = 0; offset < 9; ++offset) {
                    labelKeys[offset] = Resources.readShort();
                    iconIds[offset] = Resources.readByte();
                    itemCounts[offset] = (byte) Resources.readByte();
                    itemNames[offset] = new int[itemCounts[offset]];
                    // Each entry holds n10 + 1 = 5 bytes: [0] is read directly and [1..4] are
                    // unpacked from nibbles below.
                    achievementThresholds[offset] = new byte[itemCounts[offset]][n10 + 1];
                    frameBytes[offset] = new byte[itemCounts[offset]];
                    // Entry 0 of each group carries only a name, so its five values stay 0.
                    itemNames[offset][0] = Resources.readShort();
                    for (int offset2 = 1; offset2 < itemCounts[offset]; ++offset2) {
                        int n15 = Resources.readShort();
                        // The low 12 bits hold the name and the top 4 bits, shifted down below,
                        // hold one sign flag per value.
                        itemNames[offset][offset2] = n15 & 4095;
                        frameBytes[offset][offset2] = (byte) Resources.readByte();
                        achievementThresholds[offset][offset2][0] = (byte) Resources.readByte();
                        n15 >>= 12;
                        int n16 = Resources.readShort();
                        int n17 = n15;
                        for (int j = 1; j < n10 + 1; ++j) {
                            // each value is a 4-bit nibble; the sign bits come from the top of the first short
                            achievementThresholds[offset][offset2][j] = (byte) (n16 >> (j - 1 << 2) & 15);
                            // For example a packed short 0x4321 with sign bits 0b0010 gives values
                            // 1, -2, 3, 4: bit j-1 negates value j.
                            if ((n17 >> j - 1 & 1) == 0) continue;
                            achievementThresholds[offset][offset2][j] = (byte) (-achievementThresholds[offset][offset2][j]);
                        }
                    }
                }
                // frameTotals[k] sums, over all 9 groups, the largest value k within that group;
                // because entry 0 is always 0, each group adds at least 0.
                frameTotals = new int[n10 + 1];
                for (offset = 1; offset < n10 + 1; ++offset) {
                    for (i = 0; i < 9; ++i) {
                        n14 = achievementThresholds[i][0][offset];
                        for (int offset3 = 1; offset3 < itemCounts[i]; ++offset3) {
                            if (n14 >= achievementThresholds[i][offset3][offset]) continue;
                            n14 = achievementThresholds[i][offset3][offset];
                        }
                        frameTotals[offset] = frameTotals[offset] + n14;
                    }
                }
                // i becomes the largest item count of the 9 groups.
                i = 0;
                for (offset = 0; offset < 9; ++offset) {
                    if (i >= itemCounts[offset]) continue;
                    i = itemCounts[offset];
                }
                int n19 = 0;
                int n20 = 0;
                int n21 = 0;
                // cellIndices gets room for the largest of that count, slotCount, itemCount and 9,
                // so it can index any of those lists.
                n19 = Math.max(i, slotCount);
                n20 = Math.max(n19, itemCount);
                n21 = Math.max(n20, 9);
                menuCount = 0;
                cellIndices = new int[n21];
                Resources.close();
                break;
            }
            case 32: {
                int n25;
                int n26;
                frameData = new byte[itemCount][][];
                achievementIds = new int[itemCount][][];
                Resources.open("/2");
                int n27 = 0;
                for (n27 = 0; n27 < itemCount; ++n27) {
                    // Each item's record in bank "/2" starts at its itemStats offset and begins
                    // with its entry count.
                    Resources.seek(itemStats[n27][0]);
                    n26 = 0;
                    n26 = Resources.readByte();
                    frameData[n27] = new byte[n26][32];
                    achievementIds[n27] = new int[n26][10];
                    for (n10 = 0; n10 < n26; ++n10) {
                        // Fields are read in file order but stored out of index order: [0], [6],
                        // [7], [8], [1], [9], [2], [3], [4], [5], then 32 raw bytes into
                        // frameData.
                        achievementIds[n27][n10][0] = Resources.readByte();
                        achievementIds[n27][n10][6] = Resources.readShort();
                        achievementIds[n27][n10][7] = Resources.readShort();
                        achievementIds[n27][n10][8] = Resources.readShort();
                        achievementIds[n27][n10][1] = Resources.readByte();
                        achievementIds[n27][n10][9] = Resources.readByte();
                        achievementIds[n27][n10][2] = Resources.readByte();
                        achievementIds[n27][n10][3] = Resources.readShort();
                        achievementIds[n27][n10][4] = Resources.readByte();
                        achievementIds[n27][n10][5] = Resources.readByte();
                        Resources.read(frameData[n27][n10], 0, 32);
                        // Skips a byte-counted list of 5-byte records and then a short-counted
                        // list of 2-byte records.
                        n25 = Resources.readByte();
                        Resources.skip(n25 * 5);
                        n25 = Resources.readShort();
                        Resources.skip(n25 << 1);
                        // Only entries of type 2 or 3 have fields 6 to 8 multiplied by 1000, e.g.
                        // 12 becomes 12000.
                        if (achievementIds[n27][n10][0] != 3 && achievementIds[n27][n10][0] != 2) continue;
                        int[] nArray = achievementIds[n27][n10];
                        nArray[6] = nArray[6] * 1000;
                        nArray = achievementIds[n27][n10];
                        nArray[7] = nArray[7] * 1000;
                        nArray = achievementIds[n27][n10];
                        nArray[8] = nArray[8] * 1000;
                    }
                }
                Resources.close();
                break;
            }
            case 33: {
                Resources.open("/7");
                Resources.loadSound(0);
                Resources.loadSound(1);
                Resources.loadSound(7);
                Resources.close();
                break;
            }
            case 34: {
                // Sounds 0, 1 and 7 were loaded in case 33, so either choice here is ready to
                // play.
                if (backScreenId == 35) {
                    Resources.playSound(1, 0);
                } else {
                    Resources.playSound(0, 0);
                }
                applyVolume();
                break;
            }
            case 35: {
                break;
            }
            case 36: {
                break;
            }
            case 37: {
                updateLevelProgress();
                break;
            }
            case 38: {
                break;
            }
            case 39: {
                return true;
            }
        }
        // Cases that repeat decrement dialogX first, so this increment leaves them on the same
        // case for the next call.
        ++dialogX;
        return false;
    }

    /**
     * Drops the off-screen buffer, texts, sounds and most tables built by runLoadStep;
     * colorPalette, attrBytes, baseValues and cellIndices are kept.
     */
    private static void releaseLevelData() {
        int n;
        bufferImage = null;
        bufferGraphics = null;
        // The stage sprite is the only sprite slot kept, found the same way runInitStep case 16
        // finds it, with a negative stage treated as stage 1.
        int n3 = playerState[4] < 0 ? 1 : playerState[4];
        int n4 = GameConfig.stageInfo[n3][1];
        for (n = 0; n < 52; ++n) {
            if (n == n4) continue;
            sprites[n] = null;
        }
        Resources.freeTexts(0);
        Resources.releaseBank(0);
        Resources.unloadSound(0);
        Resources.unloadSound(1);
        Resources.unloadSound(7);
        animTable = null;
        labelKeys = null;
        iconIds = null;
        itemCounts = null;
        itemNames = null;
        frameBytes = null;
        achievementThresholds = null;
        currentValues = null;
        spriteMasks = null;
        columnBuffer = null;
        frameData = null;
        achievementIds = null;
        frameOffsets = null;
        releasePart();
        Resources.clearCache();
        infoText = null;
    }

    /**
     * Runs one level-setup step in the same way as runLoadStep, returning true only from case 28.
     */
    private static boolean runInitStep() {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        System.gc();
        switch (dialogX) {
            case 1: {
                saveState();
                costFlags = new boolean[52];
                Resources.open("/3");
                Resources.loadTexts(1, difficulty2);
                shortTable = new int[10][3];
                break;
            }
            case 2: {
                Resources.open("/7");
                // The music sound is 2 plus playerState[5]; sounds 5, 6 and 7 are loaded as well,
                // and the music starts before the rest of the level is built.
                Resources.loadSound(2 + playerState[5]);
                Resources.loadSound(5);
                Resources.loadSound(6);
                Resources.loadSound(7);
                Resources.playSound(2 + playerState[5], 0);
                drawSegment = new int[8];
                columnLeft = new int[9];
                columnRight = new int[9];
                columnTop = new int[9];
                rowLeft = new int[8];
                rowRight = new int[8];
                rowTop = new int[8];
                hpValues = new int[9];
                clipBottom = new int[8];
                clipLeft = new int[9];
                clipWidth = new int[9];
                bucketCounts = new short[8];
                actorGrid = new Actor[8][10];
                bulletTimers = new short[8];
                actorGridB = new Actor[8][10];
                heightMap = new int[9];
                colCounts = new int[9];
                frameIndexes = new int[9];
                bannerImage = Image.createImage(70, 60);
                break;
            }
            case 3: {
                // In menu mode the level for fadeLevel is loaded with 0 as its second argument;
                // otherwise the item and argument come from playerState.
                if (inMenu) {
                    loadLevel(itemStats[fadeLevel][0], 0);
                    break;
                }
                loadLevel(itemStats[playerState[1]][0], playerState[2]);
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                Resources.open("/4");
                // groundSpec entries 0 and 1 name the logo and ground images, 2 and 3 the two row
                // images loaded in case 6, and 4 to 6 the values used in case 7.
                logo = Resources.loadImage(groundSpec[0]);
                groundImage = Resources.loadImage(groundSpec[1]);
                // rowSizes serves as a 64 x 16 pixel buffer, and buttonImages has 63 slots per row
                // image, one for each width 22, 30, ..., 518 built in case 7.
                rowSizes = new int[1024];
                rowImages = new Image[2];
                buttonImages = new Image[2][63];
                dialogY = 0;
                break;
            }
            case 6: {
                // One row image is loaded per call, and case 6 repeats until both are present.
                rowImages[dialogY] = Resources.loadImage(groundSpec[2 + dialogY]);
                ++dialogY;
                if (dialogY < 2) {
                    --dialogX;
                    break;
                }
                dialogY = 0;
                break;
            }
            case 7: {
                // Each pass takes one row image, frees it after shiftImageRows, and builds its 63
                // strips into buttonImages[n9].
                n9 = dialogY++;
                shiftImageRows(rowImages[n9], rowSizes, 0, 64, 0, 0, 64, 16);
                rowImages[n9] = null;
                System.gc();
                n = 22;
                int n10 = 518;
                n2 = groundSpec[5];
                n3 = groundSpec[6];
                n4 = groundSpec[4];
                int n11 = n3;
                int n12 = n2;
                int n13 = colorLow;
                int n14 = colorHigh;
                int n15 = 0;
                int n16 = 0;
                int[] pixbuf = rowSizes;
                int[] line = lineBuffer;
                // one two-pixel-high row per width, mirrored around its centre and faded towards the edge colours
                for (int i = n; i <= n10; i += 8) {
                    n15 = 0;
                    n5 = 0;
                    // n15 is a fade weight out of 256 towards colorHigh at widths from
                    // groundSpec[6] up, or towards colorLow at widths up to groundSpec[5]; with
                    // groundSpec[6] = 400, width 462 gives (62 << 8) / 118 = 134, and with
                    // groundSpec[5] = 100 the narrowest width 22 gives 256.
                    if (i >= n11) {
                        n15 = (i - n11 << 8) / (n10 - n11);
                        n5 = n14;
                    } else if (i <= n12) {
                        n15 = (i - n12 << 8) / (n - n12);
                        n5 = n13;
                    }
                    // Picks which of the 16 source rows a width starts on, e.g. width 256 with
                    // groundSpec[4] = 100 gives 256000 / 256 = 1000, then 1000 * 15 / 100 = 150,
                    // and 150 % 16 = 6; groundSpec[4] must be non-zero.
                    n6 = 256000 / i;
                    n7 = n6 * 15 / n4;
                    n7 %= 16;
                    // The step is 8.8 fixed point, so half a strip (i / 2 pixels) advances about
                    // 64 source pixels, one full source row.
                    int step = 32768 / i;
                    // The second line of each strip samples the next source row, wrapping from row
                    // 15 back to row 0.
                    for (int j = 0; j < 2; ++j) {
                        int pos = n7 + j;
                        while (pos >= 16) {
                            pos -= 16;
                        }
                        // Converts the row number into an 8.8 fixed-point position at the start of
                        // that row, which is 64 pixels wide.
                        pos = pos * 64 << 8;
                        int base = j * i;
                        for (int k = 0; k < i >> 1; ++k) {
                            n8 = pixbuf[pos >> 8];
                            // Unless at the last pixel of a source row, the sample is mixed with
                            // its right neighbour by the fractional part of the position.
                            if (((pos >> 8) + 1) % 64 != 0) {
                                n8 = blendColor(pixbuf[(pos >> 8) + 1], n8, pos & 255);
                            }
                            n8 = blendColor(n5, n8, n15);
                            line[base + k] = n8;
                            // Writing each sample at both k and i - k - 1 mirrors the half-strip,
                            // so the strip is symmetric about its centre.
                            line[base + (i - k - 1)] = n8;
                            pos += step;
                        }
                    }
                    // lineBuffer must hold at least 2 * 518 ints, since the widest strip is 518
                    // pixels by 2 lines.
                    buttonImages[n9][n16++] = Image.createRGBImage(lineBuffer, i, 2, false);
                }
                if (dialogY < 2) {
                    --dialogX;
                    break;
                }
                break;
            }
            case 8: {
                buttonWidths = new short[63];
                for (n = 0; n < 63; ++n) {
                    if (buttonImages[0][n] == null) continue;
                    // Widths are divided by difficulty, e.g. a 262-pixel strip with difficulty 2
                    // gives 131; difficulty must be non-zero.
                    buttonWidths[n] = (short) (buttonImages[0][n].getWidth() / difficulty);
                }
                // The ground specification and the pixel buffer are no longer needed once all
                // strips exist.
                groundSpec = null;
                rowSizes = null;
                System.gc();
                break;
            }
            case 9: {
                Resources.close();
                break;
            }
            case 10: {
                refreshSprites(false);
                break;
            }
            case 11: {
                // Marks sprite ids 5, 6 and 7 for loading in case 14.
                costFlags[5] = true;
                costFlags[7] = true;
                costFlags[6] = true;
                break;
            }
            case 12: {
                costFlags[26] = true;
                costFlags[49] = true;
                costFlags[28] = true;
                break;
            }
            case 13: {
                player = new Actor(0);
                // loadEntry returns the sprite id used for the player's body, and that id is
                // marked for loading.
                mapCursor = loadEntry(defaultFlags[playerState[0]][0], player);
                costFlags[mapCursor] = true;
                // Sprite 8 supplies the player's overlay, so it is only needed when the player has
                // one.
                if (!player.noOverlay) {
                    costFlags[8] = true;
                }
                actors = new Actor[2];
                for (n2 = 0; n2 < 2; ++n2) {
                    actors[n2] = new Actor(4);
                }
                // In game states 2 and 3 the actors and sprites guarded by this test are not
                // created.
                if (gameState != 2 && gameState != 3) {
                    costFlags[4] = true;
                    actorA = new Actor(2);
                    actorA.stats = new short[12];
                    actorA.stats[6] = 120;
                    actorA.stats[9] = 200;
                }
                if (gameState != 2 && gameState != 3) {
                    actorD = new Actor(1);
                    actorD.copyFrom(player);
                    // The copy of the player carries half the player's stats[9], e.g. 150 becomes
                    // 75.
                    actorD.stats[9] = (short) (actorD.stats[9] / 2);
                }
                if (gameState != 2 && gameState != 3) {
                    actorB = new Actor(3);
                    loadEntry(10, actorB);
                    actorB.stats[9] = (short) (actorB.stats[9] / 2);
                    costFlags[9] = true;
                }
                actorC = new Actor(5);
                costFlags[3] = true;
                if (gameState != 2 && gameState != 3) {
                    actorE = new Actor(6);
                    actorE.stats = new short[12];
                    actorE.stats[6] = 200;
                    actorE.stats[9] = 200;
                    costFlags[21] = true;
                }
                System.gc();
                if (gameState != 2 && gameState != 3) {
                    costFlags[21] = true;
                }
                costFlags[2] = true;
                dialogY = 0;
                Resources.open("/5");
                break;
            }
            case 14: {
                // Skips ahead to the next flagged sprite id; each call loads one sprite and
                // repeats case 14 until id 52 is reached, then closes bank "/5".
                while (dialogY < 52) {
                    if (costFlags[dialogY]) break;
                    ++dialogY;
                }
                if (dialogY < 52) {
                    setSprite(dialogY, false);
                    ++dialogY;
                    --dialogX;
                    break;
                }
                dialogY = 0;
                Resources.close();
                break;
            }
            case 15: {
                for (n2 = 0; n2 < sprites[6].palettes[0].length; ++n2) {
                    // Entries whose alpha byte is 0 stay as they are; every other entry of palette
                    // 0 takes the background colour.
                    if ((sprites[6].palettes[0][n2] & -16777216) == 0) continue;
                    sprites[6].palettes[0][n2] = backgroundColor;
                }
                if (gameState != 2 && gameState != 3) {
                    sprites[9].loadFrames(0, 0, -1, -1);
                    sprites[9].build();
                }
                sprites[5].loadFrames(0, 0, -1, -1);
                sprites[5].build();
                sprites[7].loadFrames(0, 0, -1, -1);
                sprites[7].build();
                sprites[6].loadFrames(0, 0, -1, -1);
                sprites[6].build();
                break;
            }
            case 16: {
                int n18;
                sprites[3].loadFrames(0, 0, -1, -1);
                sprites[3].build();
                sprites[26].loadFrames(0, 0, -1, -1);
                sprites[26].build();
                sprites[49].loadFrames(0, 0, -1, -1);
                sprites[49].build();
                n2 = playerState[4] < 0 ? 1 : playerState[4];
                n18 = GameConfig.stageInfo[n2][1];
                // The same stage sprite that releaseLevelData keeps is prepared here.
                sprites[n18].loadFrames(0, 0, -1, -1);
                sprites[n18].build();
                break;
            }
            case 17: {
                // The dialog font shares sprite 2 and takes its character widths and offsets from
                // the dialog tables.
                fonts[2] = sprites[2];
                fonts[2].charWidths = dialogShorts;
                fonts[2].charOffsets = dialogGrid[2];
                fonts[2].loadFrames(0, 0, -1, -1);
                if (gameState != 2 && gameState != 3) {
                    fonts[2].loadFrames(1, 1, 13, -1);
                } else {
                    fonts[2].loadFrames(1, 0, -1, -1);
                    fonts[2].loadFrames(3, 0, -1, -1);
                    fonts[2].loadFrames(2, 0, -1, -1);
                }
                fonts[2].build();
                currentScene = sprites[26];
                // The static Actor sprite fields must be set before any Actor draws, and the ids
                // must match those flagged in cases 11 to 13.
                Actor.bodySprite = sprites[mapCursor];
                Actor.rivalSprite = sprites[9];
                Actor.shadowSprite = sprites[5];
                Actor.markerSprite = sprites[7];
                Actor.fieldSprite = sprites[6];
                Actor.ballSprite = sprites[3];
                break;
            }
            case 18: {
                if (gameState != 2 && gameState != 3) {
                    // pick a random palette that differs from the one the player wears
                    n2 = Resources.randomInt(0, player.paletteCount);
                    if (n2 == equippedItems[playerState[0]][0]) {
                        n2 = (n2 + 1) % player.paletteCount;
                    }
                    sprites[mapCursor].setPalette(n2);
                    n2 = sprites[mapCursor].animationFrame(2, 0);
                    buildSpriteFrames(0, mapCursor, n2, -1, -1, 4);
                    n2 = sprites[mapCursor].animationFrame(1, 0);
                    if (player.noOverlay) {
                        buildSpriteFrames(1, mapCursor, n2, -1, -1, 1);
                    } else {
                        sprites[8].palette = 0;
                        n = sprites[8].animationFrame(player.stats[10], 0);
                        buildSpriteFrames(1, mapCursor, n2, 8, n, 1);
                    }
                }
                // Without an overlay, the extra increment plus the one at the end of the method
                // skips case 19.
                if (player.noOverlay) {
                    ++dialogX;
                    break;
                }
                dialogY = 0;
                break;
            }
            case 19: {
                Sprite sprite = sprites[8];
                n2 = equippedItems[playerState[0]][1];
                // Pass 0 uses the animation in stats[10] and pass 1 the one in stats[11]; only the
                // frame parts those animations use are loaded in the equipped palette.
                if (dialogY == 0) {
                    n = player.stats[10];
                } else {
                    n = player.stats[11];
                }
                for (int i = 0; i < sprite.animationLength(n); ++i) {
                    int n19 = sprite.animationFrame(n, i);
                    for (n3 = 0; n3 < sprite.framePartCount(n19); ++n3) {
                        int n20 = sprite.framePart(n19, n3);
                        sprite.loadFrames(n2, n20, n20, -1);
                    }
                }
                ++dialogY;
                if (dialogY < 2) {
                    --dialogX;
                    break;
                }
                // Once both passes are done, the overlay sprite is built and handed to
                // Actor.overlaySprite, and its slot in sprites is cleared.
                sprite.build();
                sprite.palette = n2;
                Actor.overlaySprite = sprite;
                sprites[8] = null;
                break;
            }
            case 20: {
                // The body sprite is rebuilt in the palette of the selected slot's first equipped
                // item.
                sprites[mapCursor].palette = equippedItems[playerState[0]][0];
                sprites[mapCursor].loadFrames(sprites[mapCursor].palette, 0, -1, -1);
                sprites[mapCursor].build();
                break;
            }
            case 21: {
                break;
            }
            case 22: {
                if (gameState != 2 && gameState != 3) {
                    buildSpriteFrames(3, 4, 2, -1, -1, 3);
                    buildSpriteFrames(2, 4, 1, -1, -1, 3);
                    // Sprite 4 is dropped after its frames are copied into slots 3 and 2.
                    sprites[4] = null;
                }
                System.gc();
                break;
            }
            case 23: {
                buildSpriteFrames(5, 6, 1, -1, -1, 1);
                refreshSprites(true);
                break;
            }
            case 24: {
                if (gameState != 2 && gameState != 3) {
                    Sprite sprite = sprites[21];
                    sprite.loadFrames(0, 0, -1, -1);
                    sprite.build();
                    buildSpriteFrames(4, 21, 0, -1, -1, 3);
                    for (int i = 0; i < sprite.frameCount; ++i) {
                        // Only frames 3 and 4 of sprite 21's current palette keep their images;
                        // the rest are set to null.
                        if (i >= 3 && i <= 4) continue;
                        sprite.images[sprite.palette][i] = null;
                    }
                }
                break;
            }
            case 25: {
                Actor source = player;
                int[] scales = currentValues2;
                Actor actor = source;
                for (int i = 0; i < 4; ++i) {
                    // The four attributes are scaled with mode 1 and power with mode 3, all
                    // against currentValues2.
                    actor.attributes[i] = scaleStat(actor.attributes[i], 1, scales);
                }
                actor.power = scaleStat(actor.power, 3, scales);
                break;
            }
            case 26: {
                flashImage = Image.createImage(138, 16);
                flashGraphics = flashImage.getGraphics();
                chainA = new int[1];
                chainB = new int[1];
                chainFlags = new boolean[1];
                // resetGame runs after the flash buffer and chain arrays exist, so it can use
                // them.
                resetGame();
                break;
            }
            case 27: {
                // The load flags are only needed while setting up and are dropped before the final
                // step.
                costFlags = null;
                break;
            }
            case 28: {
                return true;
            }
        }
        ++dialogX;
        return false;
    }
}
