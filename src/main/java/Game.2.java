/*
 * Holds the game's shared state in static fields and provides set-up, level loading, stat scaling,
 * sprite pre-scaling and low-level drawing for a full-screen canvas that also implements Runnable.
 * initData fills the fixed lookup tables, picking their lengths from DeviceCapabilities, and
 * allocates the working buffers. loadLevelData reads one level record from MathUtil's data stream
 * into parallel per-slot arrays. computeWeightedStats turns the chosen entries of those arrays
 * into four 12-bit fixed-point factors, which scaleCharacter applies to a RaceCar.
 * createScaledImages builds a zoom sequence that drawFrame later picks from by progress, and the
 * drawing helpers all go through the shared graphics and directGraphics fields, which must be set
 * before any of them is called.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

    /**
     * Filled by initData with one more slot than its listed entries; the final slot always
     * receives 10.
     */
    static int[] cosTable;
    static int[] menuKeys;
    static int[] angleBuffer;
    static int[] bufferA;
    static int[] bufferB;
    static int[][] tileRows;
    static byte[] levelCounts;
    static int[] priceTable;
    static int[] colorBuffer;
    static int[] buttonIds;
    /**
     * Sizes bitMasks and, multiplied by 6, bestScores and enemyTypes, so it must keep its value
     * until initData has run.
     */
    static int slotCount = 3;
    static int[][] levelMap;
    /**
     * Row count for categoryNames and backupStates; saveStateSlot and loadStateSlot accept slots
     * below this value.
     */
    static int gridRows = 4;
    static int[][] actionTable;
    static int[][] boardCells;
    static int[] cursorList;
    static boolean suspend = false;
    static int[] altKeys;
    static int[] backKeys;
    static Graphics graphics = null;
    static DirectGraphics directGraphics = null;
    static int levelIndex;
    static boolean hasBonus;
    static int stageValue;
    static int stepValue;
    static int modeValue;
    static byte[] inputState;
    static boolean canBuy;
    static boolean canRetry;
    static int[] itemScores;
    static int[] offsetX;
    static int[] offsetY;
    static byte[] levelSlots;
    static int[][] faceIndices;
    static int[][] colCache;
    /**
     * Indexed [slot][entry][stat], holding the four stat bytes that computeWeightedStats sums
     * across all eight slots.
     */
    static byte[][][] animFrames;
    /**
     * Four per-level values read first by loadLevelData and used as the second percentage in
     * computeWeightedStats.
     */
    static short[] tileFlags;
    static int[][] itemOffsets;
    /**
     * Together with curLevels, holds 12-bit factors whose scaled results blendColor compares to
     * choose a palette.
     */
    static int[] levelSpawns;
    static int[] curLevels;
    static byte[][] categoryNames;
    static byte[] currentState;
    static byte[][] backupStates;
    static int auxValue;
    static boolean useMetric;
    static int damageValue;
    static int bonus;
    static int[] bestScores;
    static byte[] enemyTypes;
    static byte activeMask;
    static int bestTime;
    static byte[] bitMasks;
    static short[] effectTimers;
    static int statValue;
    static SpriteSheet[] buttons;
    static SpriteSheet[] elements;
    static short[] iconIds;
    /**
     * Per slot, the byte pairs of draw offsets for each pre-scaled image that createScaledImages
     * builds; fontGlyphs holds the matching images.
     */
    static byte[][] offsetTable;
    static Image[][] fontGlyphs;
    static int itemCount;
    static int transitionTarget;
    static Image fogImage;
    static Graphics fogGraphics;
    /**
     * Runs 2, 1, 0 and then -1 through updateTransition, which stops doing anything once it is
     * negative.
     */
    static int transitionTimer;
    static SpriteSheet[] fonts;
    static int fogDistance;
    static boolean hasSave;
    static int bonusFrames;
    static boolean muted;

    private static void initData() {
        int[] menuList;
        int lastIndex;
        // The device capabilities decide how long the list is, and every branch leaves its last
        // slot empty for the shared assignment after the if. With both modes there are 9 slots, 0
        // to 7 are filled, and slot 8 gets 10.
        if (DeviceCapabilities.hasExtraMode() && DeviceCapabilities.hasSecondExtraMode()) {
            cosTable = new int[9];
            cosTable[0] = 2;
            cosTable[1] = 3;
            cosTable[2] = 8;
            cosTable[3] = 9;
            cosTable[4] = 5;
            cosTable[5] = 4;
            cosTable[6] = 6;
            cosTable[7] = 7;
            menuList = cosTable;
            lastIndex = 8;
        } else if (DeviceCapabilities.hasExtraMode()) {
            cosTable = new int[8];
            cosTable[0] = 2;
            cosTable[1] = 3;
            cosTable[2] = 8;
            cosTable[3] = 5;
            cosTable[4] = 4;
            cosTable[5] = 6;
            cosTable[6] = 7;
            menuList = cosTable;
            lastIndex = 7;
        } else {
            cosTable = new int[7];
            cosTable[0] = 2;
            cosTable[1] = 3;
            cosTable[2] = 5;
            cosTable[3] = 4;
            cosTable[4] = 6;
            cosTable[5] = 7;
            menuList = cosTable;
            lastIndex = 6;
        }

        // Writes the final entry into whichever array the branch above allocated.
        menuList[lastIndex] = 10;
        menuKeys = new int[2];
        menuKeys[0] = 11;
        menuKeys[1] = 34;
        angleBuffer = new int[3];
        angleBuffer[0] = 12;
        angleBuffer[1] = 13;
        angleBuffer[2] = 14;
        bufferA = new int[7];
        bufferA[0] = 1;
        bufferA[1] = 2;
        bufferA[2] = 3;
        bufferA[3] = 4;
        bufferA[4] = 7;
        bufferA[5] = 6;
        bufferA[6] = 8;
        bufferB = new int[8];
        bufferB[0] = 73;
        bufferB[1] = 74;
        bufferB[2] = 75;
        bufferB[3] = 76;
        bufferB[4] = 77;
        bufferB[5] = 78;
        bufferB[6] = 79;
        bufferB[7] = 80;
        altKeys = new int[3];
        altKeys[0] = 33;
        altKeys[1] = 34;
        altKeys[2] = 11;
        backKeys = new int[3];
        backKeys[0] = 33;
        backKeys[1] = 34;
        backKeys[2] = 11;
        // Each branch below chooses a row, an index and a value, and a single store after the if
        // writes it. For example, the middle branch ends up setting tileRows[18][0] to 4, while
        // the last branch sets tileRows[0][9] to 12.
        int[] targetRow;
        int targetIndex;
        int targetValue;
        if (DeviceCapabilities.hasExtraMode() && DeviceCapabilities.hasSecondExtraMode()) {
            tileRows = new int[20][];
            tileRows[0] = new int[12];
            tileRows[0][0] = 16;
            tileRows[0][1] = 10;
            tileRows[0][2] = 121;
            tileRows[0][3] = 6;
            tileRows[0][4] = 16;
            tileRows[0][5] = 18;
            tileRows[0][6] = 19;
            tileRows[0][7] = 8;
            tileRows[0][8] = 17;
            tileRows[0][9] = 9;
            tileRows[0][10] = 10;
            tileRows[0][11] = 12;
            tileRows[18] = new int[1];
            tileRows[18][0] = 4;
            tileRows[19] = new int[1];
            targetRow = tileRows[19];
            targetIndex = 0;
            targetValue = 7;
        } else if (DeviceCapabilities.hasExtraMode()) {
            tileRows = new int[19][];
            tileRows[0] = new int[11];
            tileRows[0][0] = 16;
            tileRows[0][1] = 10;
            tileRows[0][2] = 121;
            tileRows[0][3] = 6;
            tileRows[0][4] = 16;
            tileRows[0][5] = 18;
            tileRows[0][6] = 8;
            tileRows[0][7] = 17;
            tileRows[0][8] = 9;
            tileRows[0][9] = 10;
            tileRows[0][10] = 12;
            tileRows[18] = new int[1];
            targetRow = tileRows[18];
            targetIndex = 0;
            targetValue = 4;
        } else {
            tileRows = new int[18][];
            tileRows[0] = new int[10];
            tileRows[0][0] = 16;
            tileRows[0][1] = 10;
            tileRows[0][2] = 121;
            tileRows[0][3] = 6;
            tileRows[0][4] = 16;
            tileRows[0][5] = 8;
            tileRows[0][6] = 17;
            tileRows[0][7] = 9;
            tileRows[0][8] = 10;
            targetRow = tileRows[0];
            targetIndex = 9;
            targetValue = 12;
        }

        // The deferred store chosen by the branch above. Rows 1 to 17 below are filled the same
        // way on every device.
        targetRow[targetIndex] = targetValue;
        tileRows[1] = new int[4];
        tileRows[1][0] = 30;
        tileRows[1][1] = 123;
        tileRows[1][2] = 121;
        tileRows[1][3] = 15;
        tileRows[2] = new int[4];
        tileRows[2][0] = 27;
        tileRows[2][1] = 123;
        tileRows[2][2] = 121;
        tileRows[2][3] = 3;
        tileRows[3] = new int[4];
        tileRows[3][0] = 28;
        tileRows[3][1] = 123;
        tileRows[3][2] = 121;
        tileRows[3][3] = 5;
        tileRows[4] = new int[5];
        tileRows[4][0] = 32;
        tileRows[4][1] = 123;
        tileRows[4][2] = 121;
        tileRows[4][3] = 5;
        tileRows[4][4] = 1;
        tileRows[5] = new int[1];
        tileRows[5][0] = 38;
        tileRows[6] = new int[1];
        tileRows[6][0] = 37;
        tileRows[7] = new int[1];
        tileRows[7][0] = -1;
        tileRows[8] = new int[6];
        tileRows[8][0] = 19;
        tileRows[8][1] = 123;
        tileRows[8][2] = 121;
        tileRows[8][3] = 777;
        tileRows[8][4] = 777;
        tileRows[8][5] = 12;
        tileRows[9] = new int[3];
        tileRows[9][0] = 20;
        tileRows[9][1] = 123;
        tileRows[9][2] = 10;
        tileRows[10] = new int[3];
        tileRows[10][0] = 21;
        tileRows[10][1] = 123;
        tileRows[10][2] = 10;
        tileRows[11] = new int[3];
        tileRows[11][0] = 29;
        tileRows[11][1] = 123;
        tileRows[11][2] = 121;
        tileRows[12] = new int[6];
        tileRows[12][0] = 17;
        tileRows[12][1] = 10;
        tileRows[12][2] = 121;
        tileRows[12][3] = -1;
        tileRows[12][4] = 7;
        tileRows[12][5] = 14;
        tileRows[13] = new int[6];
        tileRows[13][0] = 24;
        tileRows[13][1] = 123;
        tileRows[13][2] = 121;
        tileRows[13][3] = 11;
        tileRows[13][4] = 1;
        tileRows[13][5] = 2;
        tileRows[14] = new int[3];
        tileRows[14][0] = 22;
        tileRows[14][1] = 10;
        tileRows[14][2] = 10;
        tileRows[15] = new int[4];
        tileRows[15][0] = 31;
        tileRows[15][1] = 123;
        tileRows[15][2] = 121;
        tileRows[15][3] = -1;
        tileRows[16] = new int[4];
        tileRows[16][0] = 23;
        tileRows[16][1] = 123;
        tileRows[16][2] = 121;
        tileRows[16][3] = 13;
        tileRows[17] = new int[4];
        tileRows[17][0] = 26;
        tileRows[17][1] = 123;
        tileRows[17][2] = 10;
        tileRows[17][2] = -1;
        // Twenty-two values that rise from 0 to 100.
        levelCounts = new byte[22];
        levelCounts[0] = 0;
        levelCounts[1] = 1;
        levelCounts[2] = 3;
        levelCounts[3] = 5;
        levelCounts[4] = 8;
        levelCounts[5] = 11;
        levelCounts[6] = 14;
        levelCounts[7] = 18;
        levelCounts[8] = 22;
        levelCounts[9] = 26;
        levelCounts[10] = 30;
        levelCounts[11] = 35;
        levelCounts[12] = 40;
        levelCounts[13] = 45;
        levelCounts[14] = 50;
        levelCounts[15] = 55;
        levelCounts[16] = 60;
        levelCounts[17] = 65;
        levelCounts[18] = 70;
        levelCounts[19] = 75;
        levelCounts[20] = 85;
        levelCounts[21] = 100;
        priceTable = new int[3];
        priceTable[0] = 5000;
        priceTable[1] = 2500;
        priceTable[2] = 1000;
        colorBuffer = new int[3];
        colorBuffer[0] = 10000;
        colorBuffer[1] = 20000;
        colorBuffer[2] = 50000;
        buttonIds = new int[6];
        buttonIds[0] = 41;
        buttonIds[1] = 42;
        buttonIds[2] = 43;
        buttonIds[3] = 44;
        buttonIds[4] = 45;
        buttonIds[5] = 46;
        levelMap = new int[3][6];
        levelMap[0][0] = 0;
        levelMap[0][1] = 152;
        levelMap[0][2] = 18;
        levelMap[0][3] = 155;
        levelMap[0][4] = -25;
        levelMap[0][5] = 18;
        levelMap[1][0] = 1;
        levelMap[1][1] = 153;
        levelMap[1][2] = 19;
        levelMap[1][3] = 156;
        levelMap[1][4] = 0;
        levelMap[1][5] = 15;
        levelMap[2][0] = 2;
        levelMap[2][1] = 154;
        levelMap[2][2] = 20;
        levelMap[2][3] = 157;
        levelMap[2][4] = 32;
        levelMap[2][5] = 21;
        actionTable = new int[4][3];
        actionTable[0][0] = 0;
        actionTable[0][1] = 129;
        actionTable[0][2] = 0;
        actionTable[1][0] = 1;
        actionTable[1][1] = 130;
        actionTable[1][2] = 1;
        actionTable[2][0] = 2;
        actionTable[2][1] = 131;
        actionTable[2][2] = 2;
        actionTable[3][0] = 3;
        actionTable[3][1] = 132;
        actionTable[3][2] = 3;
        boardCells = new int[8][3];
        boardCells[0][0] = 101;
        boardCells[0][1] = -1;
        boardCells[0][2] = 0;
        boardCells[1][0] = 102;
        boardCells[1][1] = 2;
        boardCells[1][2] = 1;
        boardCells[2][0] = 103;
        boardCells[2][1] = 4;
        boardCells[2][2] = 3;
        boardCells[3][0] = 104;
        boardCells[3][1] = 6;
        boardCells[3][2] = 5;
        boardCells[4][0] = 105;
        boardCells[4][1] = 8;
        boardCells[4][2] = 7;
        boardCells[5][0] = 106;
        boardCells[5][1] = 10;
        boardCells[5][2] = 9;
        boardCells[6][0] = 107;
        boardCells[6][1] = 12;
        boardCells[6][2] = 11;
        boardCells[7][0] = 109;
        boardCells[7][1] = -1;
        boardCells[7][2] = 13;
        cursorList = new int[4];
        cursorList[0] = 3;
        cursorList[1] = 2;
        cursorList[2] = 7;
        cursorList[3] = 9;
        RaceCar.carStats = (int[][]) null;
        fogDistance = 0;
        hasSave = false;
        canBuy = false;
        canRetry = true;
        buttons = new SpriteSheet[13];
        elements = new SpriteSheet[10];
        fonts = new SpriteSheet[1];
        // The same array object is given to SpriteSheet.pixelBuffer, so what one side writes into
        // it the other side sees.
        iconIds = new short[4096];
        SpriteSheet.pixelBuffer = iconIds;
        bestTime = 0;
        bitMasks = new byte[slotCount];
        effectTimers = new short[8];
        bonus = 0;
        inputState = new byte[4];
        useMetric = false;
        damageValue = 1;
        activeMask = 1;
        categoryNames = new byte[gridRows][8];
        backupStates = new byte[gridRows][8];
        // Both per-slot tables get 6 entries for each of the slotCount slots, 18 in total with the
        // default count of 3.
        bestScores = new int[slotCount * 6];
        enemyTypes = new byte[slotCount * 6];
        for (int index = 0; index < enemyTypes.length; ++index) {
            enemyTypes[index] = 0;
        }

        itemScores = new int[21];
        // Called only after all tables and buffers above are allocated, and before levelSpawns and
        // the level index are set.
        initMenuArrays();
        resetState();
        levelSpawns = new int[4];
        levelIndex = 0;
        bonusFrames = 0;
        muted = false;
        hasBonus = true;
        // MathUtil is initialised last, after all of this class's tables exist.
        MathUtil.init();
    }

    /**
     * The itemCount reset and a timer of 2 start the three-step sequence that updateTransition
     * plays back over its next three calls.
     */
    static void startTransition(int target) {
        itemCount = 0;
        transitionTimer = 2;
        transitionTarget = target;
    }

    // Draws the transition banner over several frames, counting the timer down.
    private static void updateTransition() {
        if (transitionTimer < 0) {
            return;
        }
        // Step 2 paints the 100 by 18 box into fogGraphics with a white border inset by one pixel.
        // Step 1 draws the target's text at the centre point (50, 9). Step 0 sets itemCount to
        // 16000. The decrement then takes the timer to -1, so further calls return straight away.
        switch (transitionTimer) {
            case 0:
                itemCount = 16000;
                break;
            case 1:
                fonts[0].drawFrame(fogGraphics, MathUtil.getText(transitionTarget), 100 / 2, 18 / 2, 1 | 2);
                break;
            case 2:
                fogGraphics.setColor(2263091);
                fogGraphics.fillRect(0, 0, 100, 18);
                fogGraphics.setColor(0xffffff);
                fogGraphics.drawRect(1, 1, 97, 15);
                break;
            default:
                break;
        }

        --transitionTimer;
    }

    private static void drawBackgroundAt(int x, int y) {
        // An anchor of 0 is treated by MIDP as top-left, so x and y give the image's top-left
        // corner.
        graphics.drawImage(fogImage, x, y, 0);
    }

    /**
     * The reads must follow the record layout exactly. First come four bytes for tileFlags. Then,
     * for each of 8 slots, come two ints of offset, a byte count, and for every entry two ints,
     * four stat bytes and one more int.
     */
    private static void loadLevelData(int levelId) {
        MathUtil.openData(levelId);
        tileFlags = new short[4];

        int slot;
        for (slot = 0; slot < 4; ++slot) {
            tileFlags[slot] = (short) MathUtil.readByte();
        }

        offsetX = new int[8];
        offsetY = new int[8];
        levelSlots = new byte[8];
        faceIndices = new int[8][];
        colCache = new int[8][];
        animFrames = new byte[8][][];
        itemOffsets = new int[8][];

        for (slot = 0; slot < 8; ++slot) {
            offsetX[slot] = MathUtil.readInt();
            offsetY[slot] = MathUtil.readInt();
            levelSlots[slot] = (byte) MathUtil.readByte();
            // The count read for each slot sets the length of all four per-entry arrays for that
            // slot, so all four arrays share one length.
            faceIndices[slot] = new int[levelSlots[slot]];
            animFrames[slot] = new byte[levelSlots[slot]][4];
            colCache[slot] = new int[levelSlots[slot]];
            itemOffsets[slot] = new int[levelSlots[slot]];

            for (int entry = 0; entry < levelSlots[slot]; ++entry) {
                faceIndices[slot][entry] = MathUtil.readInt();
                colCache[slot][entry] = MathUtil.readInt();

                for (int stat = 0; stat < 4; ++stat) {
                    animFrames[slot][entry][stat] = (byte) MathUtil.readByte();
                }

                itemOffsets[slot][entry] = MathUtil.readInt();
            }
        }

    }

    // Sums the selected entries' percentages and converts them to 12-bit fixed point.
    private static void computeWeightedStats(int[] stats, byte[] selection) {
        // selection needs one entry per slot, each below that slot's levelSlots count, and
        // loadLevelData must have run first.
        int stat;
        for (stat = 0; stat < 4; ++stat) {
            stats[stat] = 0;
        }

        for (int slot = 0; slot < 8; ++slot) {
            for (stat = 0; stat < 4; ++stat) {
                stats[stat] += animFrames[slot][selection[slot]][stat];
            }
        }

        // For example, a sum of 50 with tileFlags 80 gives 50<<12 = 204800, then /100 = 2048, then
        // *80 = 163840, then /100 = 1638, which is about 0.4 in 12-bit fixed point.
        for (stat = 0; stat < 4; ++stat) {
            stats[stat] = stats[stat] << 12;
            stats[stat] /= 100;
            stats[stat] *= tileFlags[stat];
            stats[stat] /= 100;
        }

    }

    /**
     * Adds value times factor over 4096 to the value, so the factor acts as a fixed-point
     * percentage change. For example, a value of 1000 with a factor of 2048 gives 1500. Stat 1 has
     * its sign flipped, so the same factor gives 500 instead. A large value times factor can
     * overflow int.
     */
    private static int scaleValue(int value, int statIndex, int[] stats) {
        int factor = stats[statIndex];
        if (statIndex == 1) {
            factor = -factor;
        }

        return value + (value * factor >> 12);
    }

    /**
     * Both levels are applied to the same value and only the change after the 12-bit shift decides
     * the palette. For example, a value of 100 with levels 4505 and 4096 gives 110 against 100, so
     * palette 2 is chosen. A value of 10 with levels 4200 and 4096 gives 10 against 10, so palette
     * 0 is chosen.
     */
    private static void blendColor(int value, int spriteIndex, int statIndex) {
        int current = value * curLevels[statIndex] >> 12;
        int previous = value * levelSpawns[statIndex] >> 12;
        SpriteSheet sprite;
        int palette;
        int delta = current - previous;
        if (delta > 0) {
            sprite = fonts[spriteIndex];
            palette = 2;
        } else if (delta < 0) {
            sprite = fonts[spriteIndex];
            palette = 3;
        } else {
            sprite = fonts[spriteIndex];
            palette = 0;
        }

        // The palette is stored on the sheet and is used by whatever draws with that sheet next.
        sprite.currentPalette = palette;
    }

    /**
     * Copies byte by byte, so the categoryNames row stays a separate array from currentState. The
     * slot must be below gridRows.
     */
    private static void saveStateSlot(int slot) {
        for (int index = 0; index < 8; ++index) {
            categoryNames[slot][index] = currentState[index];
        }

    }

    /**
     * Overwrites all 8 bytes of currentState with the stored row.
     */
    private static void loadStateSlot(int slot) {
        for (int index = 0; index < 8; ++index) {
            currentState[index] = categoryNames[slot][index];
        }

    }

    /**
     * Works in place, so calling it twice on the same car compounds the factors. Stat 0 scales the
     * four gear speeds, stat 3 scales the shared statValue, and stat 1, whose sign scaleValue
     * flips, scales drag, so a higher stat 1 lowers drag.
     */
    private static void scaleCharacter(RaceCar car, int[] stats) {
        for (int gear = 0; gear < 4; ++gear) {
            car.gearSpeeds[gear] = scaleValue(car.gearSpeeds[gear], 0, stats);
        }

        statValue = scaleValue(statValue, 3, stats);
        car.drag = scaleValue(car.drag, 1, stats);
    }

    // Pre-renders a sprite frame at increasing scales, storing each image and its draw offset.
    private static void createScaledImages(int slot, int spriteIndex, int frame, int count) {
        // The frame is first drawn unscaled into its own buffer. Its bounds are shifted by minus
        // the minimum corner, so the frame's top-left lands at (0, 0).
        int[] bounds = new int[4];
        byte[] pixels = SpriteSheet.rowBuffer;
        SpriteSheet sprite = buttons[spriteIndex];
        sprite.computeFrameBounds(bounds, frame, 0, 0, 0);
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        byte[] source = new byte[width * height];

        for (int index = 0; index < source.length; ++index) {
            source[index] = 0;
        }

        sprite.renderSequence(source, width, height, frame, -bounds[0], -bounds[1]);
        byte[] offsets = new byte[count << 1];
        Image[] images = new Image[count];

        // Step i uses the scale (i+1)/count in 12-bit, so with a count of 4 the scales are 1024,
        // 2048, 3072 and 4096, and the last image is full size. A size of at least 1 by 1 is
        // always kept.
        for (int step = 0; step < count; ++step) {
            int scale = (step + 1 << 12) / count;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }

            if (scaledHeight < 1) {
                scaledHeight = 1;
            }

            // The scaled bounds origin is stored as the draw offset and cast to byte, so offsets
            // outside -128 to 127 wrap.
            offsets[step << 1] = (byte) (bounds[0] * scale >> 12);
            offsets[(step << 1) + 1] = (byte) (bounds[1] * scale >> 12);

            for (int y = 0; y < scaledHeight; ++y) {
                for (int x = 0; x < scaledWidth; ++x) {
                    // Nearest-neighbour sampling about the centre. For example, with a width of 40
                    // at scale 2048 the scaled width is 20: x=0 maps to (-10<<12)/2048 + 20 = 0,
                    // and x=19 maps to 18 + 20 = 38. The clamps below keep the rounded source
                    // inside the frame.
                    int srcX = (x - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int srcY = (y - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }

                    if (srcX >= width) {
                        srcX = width - 1;
                    }

                    if (srcY < 0) {
                        srcY = 0;
                    }

                    if (srcY >= height) {
                        srcY = height - 1;
                    }

                    // The shared SpriteSheet.rowBuffer is reused for every step with a stride of
                    // scaledWidth, so it must hold at least width times height bytes.
                    pixels[x + y * scaledWidth] = source[srcX + srcY * width];
                }
            }

            // encodePng's output is read back from offset 0, with SpriteSheet.outputPos passed to
            // createImage as the length of the encoded data.
            images[step] = Image.createImage(sprite.encodePng(sprite.palettes[sprite.currentPalette], false, sprite.currentPalette, pixels, scaledWidth, scaledHeight, true, 0), 0, SpriteSheet.outputPos);
        }

        offsetTable[slot] = offsets;
        fontGlyphs[slot] = images;
    }

    // Picks the pre-scaled image for a 12-bit fixed-point progress and draws it; returns the image index.
    static int drawFrame(int slot, int progress, int x, int y, int transform) {
        Image[] frames = fontGlyphs[slot];
        int index = frames.length;
        // Clamps the progress to 4096 (1.0 in 12-bit), so the last image is the largest index
        // used.
        if (progress > 4096) {
            progress = 4096;
        }

        // For example, with 4 images a progress of 4096 gives 16383>>12 = 3, 2048 gives 8191>>12 =
        // 1, and 1 gives 0. The progress must be positive, because 0 gives -1>>12 = -1, which is
        // not a valid index.
        index = index * progress - 1 >> 12;
        byte[] offsets = offsetTable[slot];
        int offsetIndex = index << 1;
        int drawX = x + offsets[offsetIndex];
        int drawY = y + offsets[offsetIndex + 1];
        Image frameImage = frames[index];
        // The transform argument is an index into SpriteSheet.transforms, not a DirectGraphics
        // constant.
        directGraphics.drawImage(frameImage, drawX, drawY, 0, SpriteSheet.transforms[transform]);
        return index;
    }

    /**
     * Trims the rectangle to the current clip before filling, and draws nothing when they do not
     * overlap. For example, with the clip at x 0 to 176, x=-10 and width 50 become x=0 and width
     * 40.
     */
    private static void fillClippedRect(int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int shift = clipX - x;
                x += shift;
                width -= shift;
            }

            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }

            if (y < clipY) {
                int shift = clipY - y;
                y += shift;
                height -= shift;
            }

            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }

            graphics.fillRect(x, y, width, height);
        }

    }

    /**
     * Only passes its six coordinates on to SpriteSheet.fillTriangle with the shared graphics.
     */
    static void drawSpriteFrame(int x1, int y1, int x2, int y2, int x3, int y3) {
        SpriteSheet.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    // Fills a triangle by drawing lines from each point of the first edge to the apex.
    private static void drawLineSet(int x1, int y1, int x2, int y2, int apexX, int apexY) {
        int maxX;
        int minX;
        if (x1 > x2) {
            maxX = x1;
            minX = x2;
        } else {
            maxX = x2;
            minX = x1;
        }

        // The longer span decides which axis advances one pixel per step, so the edge is walked
        // without gaps.
        int spanX = maxX - minX;
        int maxY;
        int minY;
        if (y1 > y2) {
            maxY = y1;
            minY = y2;
        } else {
            maxY = y2;
            minY = y1;
        }

        int spanY = maxY - minY;
        // When both edge points are the same, the fan is a single line to the apex.
        if (spanX == 0 && spanY == 0) {
            graphics.drawLine(x1, y1, apexX, apexY);
        } else {
            int step;
            // The division is by x1-x2 only here, where spanX > spanY means spanX is at least 1.
            // In the other branch spanY is at least spanX and not zero, so y1-y2 is never zero.
            // For example, on the edge (0,0)-(4,2), step 2 gives x=2 and y = 2*(-2)/(-4) = 1.
            if (spanX > spanY) {
                for (step = 0; step <= spanX; ++step) {
                    // Each step draws two lines, one walking from each end of the edge, so every
                    // point of the edge is reached with integer rounding from both directions.
                    graphics.drawLine(x1 + (x1 < x2 ? step : -step), y1 + (x1 < x2 ? step : -step) * (y1 - y2) / (x1 - x2), apexX, apexY);
                    graphics.drawLine(x2 + (x1 > x2 ? step : -step), y2 + (x1 > x2 ? step : -step) * (y1 - y2) / (x1 - x2), apexX, apexY);
                }
            } else {
                for (step = 0; step <= spanY; ++step) {
                    graphics.drawLine(x1 + (y1 < y2 ? step : -step) * (x1 - x2) / (y1 - y2), y1 + (y1 < y2 ? step : -step), apexX, apexY);
                    graphics.drawLine(x2 + (y1 > y2 ? step : -step) * (x1 - x2) / (y1 - y2), y2 + (y1 > y2 ? step : -step), apexX, apexY);
                }
            }

        }
    }
}
