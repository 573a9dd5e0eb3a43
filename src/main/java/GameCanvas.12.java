/*
 * Keeps all game state in static fields and provides the menu, scoring, unlock and image helpers
 * that a Canvas-based game loop calls. The menu repaints everything when forceEnd is set;
 * otherwise it repaints only the old and new cursor rows, which are tracked in cursorPos4. Points
 * flow from advanceScore into checksum. updateLevel or stepProgress then turn checksum into a
 * level and a 132-pixel progress bar using levelThresholds, and updateSpeed feeds coins in the
 * same way. Each crossed threshold flips a flag in flagsB, imageFlags or gridData and posts a
 * record through queueEvent, so each unlock is reported once. grayscaleImage uses scrollPixels and
 * pixelBuffer to recolor a mutable image in chunks of rows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Text ids for the seven menu rows, read by drawResourceText and BitReader.getText. The array
     * length is also the row count passed to checkMenuInput.
     */
    static final int[] characterSpriteIds = {4, 8, 12, 7, 5, 9, 10};

    static final int[][] animFrames;
    static final int bufferSize;

    static final int[][] bossInfo;

    static int cursor2;

    static Graphics screenGraphics;

    static byte[] keyStates;

    static int frameDelta2;

    static long elapsedTime;

    /**
     * When set, updateMenu repaints the whole menu on its next call and then clears the flag.
     */
    static boolean forceEnd;
    static boolean inGame;
    static boolean dirty;
    static boolean fullRedraw;
    static boolean isInitialized;

    /**
     * Menu cursor: [0] is the current row and [1] is the row it held before the last input, so a
     * partial repaint can redraw both.
     */
    static int[] cursorPos4;

    static boolean changed;

    /**
     * [0] asks updateMenu for a partial repaint. [1] makes that repaint clear the current row's
     * background; it is set when row 2 or 3 is chosen.
     */
    static boolean[] changed2;

    /**
     * Index 1 selects the row of modeScores and modeBonuses. When index 4 equals 2, every score
     * award gains a fifth.
     */
    static byte[] settings;

    static int gameMode;

    static boolean hasHighScore;

    static boolean ready;

    static int[] statCounters;

    static String titleText;

    static String appVersion;

    static int hintCount;

    static int cursor;

    static int creditCount;

    static int lives;

    static boolean autoPlay;

    static int currentIndex;

    static int[] bonusCodes;

    static int[] highScores;

    static byte[][][] animData;

    static int[][][] frames;

    static boolean compactLayout;

    static boolean hardMode;

    static int currentLevel;

    static int bestScore;

    static int coins;

    static int goldBonus;

    static int bonus;

    static boolean levelUp;

    static boolean hasBonus;

    static int bestScore2;

    static Sprite[] sprites;

    static int[] pixelBuffer;

    static Sprite[] uiSprites;

    static Actor player;

    static boolean lastFlag;

    static Actor ball2;

    static int choice;

    static int bonusPoints;

    static boolean bonusActive;

    static int[][] particles;

    /**
     * Score needed for each level. Entry 29 is also the cap that checksum never passes.
     */
    static final int[] levelThresholds;

    static final int[] levelCaps;

    static final int[][] stageScores;

    static final int[][] stageBonuses;

    static final int[][] modeScores;

    static final int[][] modeBonuses;

    static final int[][] unitCodes;

    static byte[][] imageFlags;

    static byte[] flagsA;

    static byte[] flagsB;

    static byte[][] gridData;

    /**
     * Built lazily by queueEvent: five event types with ten slots each, where -1 marks a free
     * slot.
     */
    static int[][] eventQueue;

    /**
     * Running score, raised by advanceScore and clamped to levelThresholds[29].
     */
    static int checksum;

    static int finalScore;

    static int bonusScore;

    /**
     * Progress bar width in pixels, from 0 to 132 across the current level's score span.
     */
    static int barFill;

    static int[][] rankings;

    /**
     * Repaints the menu and handles one frame of input. The partial path redraws rows at 55 +
     * row*13, which must line up with the rows the full path lays out from drawPanel's result.
     */
    private static void updateMenu() throws Exception {
        int y = 0;
        int item;
        if (forceEnd) {
            // A full repaint after a screen change puts the cursor back on row 0.
            if (dirty || fullRedraw || isInitialized) {
                int[] positions = cursorPos4;
                cursorPos4[1] = 0;
                positions[0] = 0;
            }
            changed2[0] = true;
        }
        if (forceEnd) {
            if (dirty || fullRedraw) {
                drawFrame();
                drawHud();
            }
            setClipRect(0, 0, 132, 176);
            uiSprites[0].style = 1;
            y = drawPanel(7, 0, 2, 1);
            y += 13;
            uiSprites[2].style = 0;
            drawResourceText(3, 2, 66, y, 3);
            y += 13;
            for (item = 0; item < 7; item++) {
                drawMenuItem(y, item);
                y += 13;
            }
            forceEnd = false;
            changed2[0] = false;
        } else {
            if (changed2[0]) {
                screenGraphics.setColor(0);
                // Clears the marker column left of the rows so the old highlight sprite
                // disappears.
                screenGraphics.fillRect(0, 29, 34, 118);
                if (changed2[1]) {
                    screenGraphics.fillRect(34, 49 + cursorPos4[0] * 13, 98, 13);
                }
                drawMenuItem(55 + cursorPos4[0] * 13, cursorPos4[0]);
                if (cursorPos4[0] != cursorPos4[1]) {
                    drawMenuItem(55 + cursorPos4[1] * 13, cursorPos4[1]);
                }
                changed2[0] = false;
            }
        }
        // Rows 2 and 3 hand soft keys to handleSoftKey, and its result decides whether the next
        // frame repaints.
        if (cursorPos4[0] == 2) {
            changed2[0] = handleSoftKey(0);
        } else if (cursorPos4[0] == 3) {
            changed2[0] = handleSoftKey(1);
        }
        changed = cursorPos4[0] != 0;
        // Saved before input is read, so after a move the old row is still in [1] for the next
        // partial repaint.
        cursorPos4[1] = cursorPos4[0];
        if (checkMenuInput(0, characterSpriteIds.length, 11, 12, true)) {
            switch (cursorPos4[0]) {
                case 0:
                    changed = true;
                    playSfx(42);
                    break;
                case 1:
                    playSfx(44);
                    break;
                case 2:
                case 3:
                    changed2[1] = true;
                    break;
                case 4:
                    playSfx(46);
                    break;
                case 5:
                    playSfx(44);
                    break;
                case 6:
                    playSfx(44);
                    break;
            }
        }
        // A negative keyStates entry at 18 plays the same sound as selecting row 0, whatever the
        // cursor position.
        if (keyStates[18] < 0) {
            playSfx(42);
        }
    }

    /**
     * Draws one menu row at y. The selected row gets sprite 46 as a marker 2 pixels higher and
     * highlight style 1. Rows 2 and 3 append a second text chosen by hardMode or compactLayout, so
     * row 2 with hardMode set shows text 12 followed by text 14.
     */
    private static void drawMenuItem(int y, int index) {
        int suffix = -1;
        Sprite spriteLocal;
        int flag;
        if (cursorPos4[0] == index) {
            sprites[46].draw(screenGraphics, 0, 12, y - 2, 0);
            spriteLocal = uiSprites[0];
            flag = 1;
        } else {
            spriteLocal = uiSprites[0];
            flag = 0;
        }
        spriteLocal.style = flag;
        if (index == 2) {
            suffix = hardMode ? 14 : 13;
        } else {
            if (index == 3) {
                suffix = compactLayout ? 25 : 26;
            }
        }
        if (suffix == -1) {
            drawResourceText(characterSpriteIds[index], 0, 34, y, 6);
        } else {
            drawCaptions(new StringBuffer().append(BitReader.getText(characterSpriteIds[index])).append(BitReader.getText(suffix)).toString(), 0, 34, y, 6);
        }
    }

    private static void applyVolume() throws Exception {
        int level = hardMode ? 100 : 0;
        BitReader.setVolume(0, level);
    }

    /**
     * Activates ball2 on the player, passing bonusPoints shifted left by 10 bits (3 becomes 3072).
     * It also sets state 2, copies the player's facing and clears lastFlag.
     */
    private static void startPlayback() {
        ball2.active = true;
        ball2.attachTo(player, bonusPoints << 10);
        ball2.state = 2;
        ball2.direction = player.direction;
        lastFlag = false;
    }

    // Reads a block of pixels packed at stride scanW, then moves its rows to stride width starting at dx.
    private static void scrollPixels(Image image, int[] buffer, int dx, int width, int dy, int height, int scanW, int scanH) {
        // getRGB takes x, y, width and height, so dy is the source x, height is the source y, and
        // the block read is scanW by scanH.
        image.getRGB(buffer, 0, scanW, dy, height, scanW, scanH);
        int stride = width - scanW;
        int dst = stride * scanH + dx;
        // Zero means the target layout matches the packed one, as when grayscaleImage passes width
        // equal to scanW and dx 0, so nothing moves.
        if (dst == 0) return;
        int row = scanH - 1;
        while (true) {
            if (row < 0) break;
            int offset = row * scanW;
            // dst drops by stride on each row, so row r's cells are written at r*scanW + stride*r
            // + dx and its old cells are set to 0. Rows are handled from last to first.
            dst -= stride;
            int col = 0;
            while (true) {
                if (col >= scanW) break;
                buffer[offset + dst + col] = buffer[offset + col];
                buffer[offset + col] = 0;
                col++;
            }
            row--;
        }
    }

    /**
     * Puts all unlock tables in their starting state: flagsA comes from column 6 of bossInfo, and
     * flagsB and imageFlags are cleared with only imageFlags[0][0] open. gridData gets 2 in rows 0
     * and 1 and in column 0, a value that checkGoldMilestones and fillDefaults both leave alone,
     * and 0 everywhere else.
     */
    private static void resetTables() {
        int row;
        int col;
        for (row = 0; row < flagsA.length; row++) {
            flagsA[row] = (byte) bossInfo[row][6];
        }
        for (row = 0; row < flagsB.length; row++) {
            flagsB[row] = 0;
        }
        for (row = 0; row < imageFlags.length; row++) {
            for (col = 0; col < imageFlags[row].length; col++) {
                imageFlags[row][col] = 0;
            }

        }
        for (row = 0; row < gridData.length; row++) {
            for (col = 0; col < gridData[row].length; col++) {
                gridData[row][col] = (byte) ((row == 0 || row == 1 || col == 0) ? 2 : 0);
            }

        }
        imageFlags[0][0] = 1;
    }

    /**
     * Opens every still-closed entry by setting it to 1, without queueing events or raising
     * bestScore as the unlock checks do. flagsA[0] and gridData column 0 are skipped, and entries
     * that are 2 stay 2.
     */
    private static void fillDefaults() {
        int row;
        int col;
        for (row = 1; row < flagsA.length; row++) {
            if (flagsA[row] == 0) {
                flagsA[row] = 1;
            }
        }
        for (row = 0; row < flagsB.length; row++) {
            if (flagsB[row] == 0) {
                flagsB[row] = 1;
            }

        }
        for (row = 0; row < imageFlags.length; row++) {
            for (col = 0; col < imageFlags[row].length; col++) {
                if (imageFlags[row][col] == 0) {
                    imageFlags[row][col] = 1;
                }
            }

        }
        for (row = 0; row < gridData.length; row++) {
            for (col = 1; col < gridData[row].length; col++) {
                if (gridData[row][col] == 0) {
                    gridData[row][col] = 1;
                }
            }
        }
    }

    /**
     * Opens each flagsB entry whose level requirement in column 3 of GameData.unlockTable has been
     * reached. Each opening posts a type 4 event and adds 2 to bestScore, and the zero check means
     * it happens only once per entry.
     */
    private static void unlockMilestones() {
        for (int index = 0; index < flagsB.length; index++) {
            if (flagsB[index] == 0 && currentLevel >= GameData.unlockTable[index][3]) {
                flagsB[index] = 1;
                queueEvent(4, index);
                bestScore += 2;
            }
        }

    }

    /**
     * Opens imageFlags cells once checksum reaches their unitCodes value. Each opening posts a
     * type 1 event with the row in the high 16 bits and the cell's first frames entry below it, so
     * row 2 with frame 5 gives 131077. Opening a column 0 cell also posts a type 0 event for that
     * row.
     */
    private static void checkUnlocks() {
        for (int row = 0; row < imageFlags.length; row++) {
            for (int col = 0; col < imageFlags[row].length; col++) {
                if (checksum >= unitCodes[row][col] && imageFlags[row][col] == 0) {
                    imageFlags[row][col] = 1;
                    queueEvent(1, (row << 16) + frames[row][col][0]);
                    if (col == 0) {
                        queueEvent(0, row);
                    }
                }
            }
        }

    }

    /**
     * Opens gridData cells once coins plus goldBonus reach ten thousand times the cell's first
     * animData byte, so a byte of 3 means 30000. Rows 0 and 1 and column 0 are never checked. Each
     * opening posts a type 3 event with row<<16 plus the column and adds 1 to bestScore.
     */
    private static void checkGoldMilestones() {
        long total = coins + goldBonus;
        for (int row = 2; row < gridData.length; row++) {
            for (int col = 1; col < gridData[row].length; col++) {
                if (total >= animData[row][col][0] * 10000 && gridData[row][col] == 0) {
                    gridData[row][col] = 1;
                    queueEvent(3, (row << 16) + col);
                    bestScore++;
                }
            }
        }

    }

    /**
     * Awards one round's points while checksum is below the cap. Mode 5 pays modeScores only for
     * choice 0, and mode 4 pays modeBonuses only when bonusActive is set. Other modes pay
     * stageScores for choices below 3; in every other case 0 is added.
     */
    private static void advanceScore() {
        int current = checksum;
        finalScore = 0;
        if (current < levelThresholds[29]) {
            if (gameMode == 5) {
                if (choice == 0) {
                    finalScore = modeScores[settings[1]][0];
                }
            } else {
                if (gameMode == 4) {
                    if (bonusActive) {
                        finalScore = modeBonuses[settings[1]][0];
                    }
                } else {
                    if (choice < 3) {
                        finalScore = stageScores[gameMode][choice];
                    }
                }
            }
            if (settings[4] == 2) {
                // Adds an integer fifth: 47 becomes 47 + 9 = 56.
                finalScore += finalScore / 5;
            }
            checksum += finalScore;
            // Reaching the cap clamps the score and adds 1 to bestScore. Later calls skip the
            // award entirely, so this happens once.
            if (checksum >= levelThresholds[29]) {
                bestScore++;
                checksum = levelThresholds[29];
            }
            checkUnlocks();
        }
    }

    /**
     * Sets the level directly from checksum and sets the bar to the share of the level's span
     * already earned; thresholds 100 and 200 with checksum 150 give 66 pixels. Level 30 reuses
     * span 29, where the capped score fills all 132 pixels. bonus becomes the first levelCaps
     * index above the level, or the array length at level 30. If no cap is higher, bonus keeps its
     * old value.
     */
    private static void updateLevel() {
        int previousLevel = currentLevel;
        currentLevel = levelForScore(checksum);
        hasBonus = currentLevel > previousLevel;
        int level = currentLevel < 30 ? currentLevel : 29;
        barFill = 132 * (checksum - levelThresholds[level - 1]) / (levelThresholds[level] - levelThresholds[level - 1]);
        if (currentLevel != 30) {
            for (int index = 0; index < levelCaps.length; index++) {
                if (currentLevel < levelCaps[index]) {
                    bonus = index;
                    break;
                }
            }
        } else {
            bonus = levelCaps.length;
        }
        unlockMilestones();
    }

    /**
     * Returns the first index from 1 to 29 whose threshold is above score, or 30 if there is none.
     * Index 0 is never read, so the result is at least 1 and level - 1 is a valid index for
     * callers.
     */
    private static int levelForScore(int score) {
        int level = 30;
        for (int index = 1; index < 30; index++) {
            if (score < levelThresholds[index]) {
                level = index;
                break;
            }
        }
        return level;
    }

    // Moves the progress bar 4 pixels towards the current score; true once it has caught up.
    private static boolean stepProgress() {
        int level;
        int target;
        level = currentLevel < 30 ? currentLevel : 29;
        // target is computed from the level at entry, so after a level-up inside this call the
        // reset bar is compared with the old span's target until the next call recomputes it.
        target = 132 * (checksum - levelThresholds[level - 1]) / (levelThresholds[level] - levelThresholds[level - 1]);
        barFill += 4;
        // Turns the bar back into points earned within the span. Each call adds 4 pixels, so an
        // empty bar needs 33 calls to fill.
        bonusScore = barFill * (levelThresholds[level] - levelThresholds[level - 1]) / 132;
        // A full bar raises the level and sets levelUp and hasBonus. At level 30 the bar stays
        // full instead of restarting.
        if (barFill >= 132 && target >= 132 && currentLevel < 30) {
            currentLevel++;
            levelUp = true;
            if (currentLevel < 30) {
                barFill = 0;
            }
            hasBonus = true;
        }
        if (barFill >= target) {
            barFill = target;
            // On finishing, bonusScore is set exactly instead of from the rounded bar width.
            bonusScore = checksum - levelThresholds[level - 1];
            return true;
        }
        return false;
    }

    /**
     * Uses the same mode and choice rules as advanceScore, but reads column 1 and stageBonuses
     * into rankings[0][1], which starts at 0, so nothing is added when no case applies. bestScore2
     * accumulates these values and its whole running total is added to coins, so two awards of 10
     * add 10 and then 20.
     */
    private static void updateSpeed() {
        rankings[0][1] = 0;
        if (gameMode == 5) {
            if (choice == 0) {
                rankings[0][1] = modeScores[settings[1]][1];
            }
        } else {
            if (gameMode == 4) {
                if (bonusActive) {
                    rankings[0][1] = modeBonuses[settings[1]][1];
                }
            } else {
                if (choice < 3) {
                    rankings[0][1] = stageBonuses[gameMode][choice];
                }
            }
        }
        bestScore2 += rankings[0][1];
        coins += bestScore2;
        checkGoldMilestones();
    }

    /**
     * Moves counter[0] toward the limit in counter[1], clamps it there and returns true once it
     * arrives; {90,100} with delta 15 ends at 100. A delta of zero or less jumps straight to the
     * limit.
     */
    private static boolean advanceCounter(int[] counter, int delta) {
        if (delta <= 0) {
            counter[0] = counter[1];
            return true;
        }
        counter[0] += delta;
        if (counter[0] >= counter[1]) {
            counter[0] = counter[1];
            return true;
        }
        return false;
    }

    /**
     * Stores value in the first free slot among its type's ten, and type must be 0 to 4. When all
     * ten slots are taken the value is dropped. A value of -1 would read as a free slot.
     */
    private static void queueEvent(int type, int value) {
        if (eventQueue == null) {
            eventQueue = new int[5][];
        }
        if (eventQueue[type] == null) {
            eventQueue[type] = new int[10];
            for (int slot = 0; slot < eventQueue[type].length; slot++) {
                eventQueue[type][slot] = -1;
            }
        }
        for (int slot = 0; slot < eventQueue[type].length; slot++) {
            if (eventQueue[type][slot] == -1) {
                eventQueue[type][slot] = value;
                break;
            }
        }
    }

    /**
     * Gives each of the five particle rows new values from BitReader.randomRange over 0 to 2048
     * and 0 to 50.
     */
    private static void randomizeOffsets() {
        for (int index = 0; index < 5; index++) {
            particles[index][0] = BitReader.randomRange(0, 2048);
            particles[index][1] = BitReader.randomRange(0, 50);
        }
    }

    // Turns the image gray in chunks that fit the pixel buffer; alpha is a 12-bit fixed-point brightness factor.
    private static void grayscaleImage(Image image, int alpha) {
        // getGraphics needs a mutable image; MIDP throws IllegalStateException for an immutable
        // one.
        Graphics graphics = image.getGraphics();
        // pixelBuffer must hold at least one full row; otherwise the chunk size is 0 and start
        // never advances.
        int rowsPerChunk = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int end = 0;
        int start = 0;
        while (start < height) {
            if ((end += rowsPerChunk) > height) {
                end = height;
            }
            // Width equals the scan width and dx is 0, so scrollPixels only reads rows start to
            // end into the buffer.
            scrollPixels(image, pixelBuffer, 0, width, 0, start, width, end - start);
            for (int p = 0; p < (end - start) * width; p++) {
                int sum;
                int gray = (sum = (pixelBuffer[p] & 255) + (pixelBuffer[p] >> 8 & 255) + (pixelBuffer[p] >> 16 & 255)) / 3;
                // Brightness is the channel average times alpha/4096: red 90, green 60 and blue 30
                // average 60, and alpha 2048 gives 30 on all three channels. The alpha byte
                // becomes 0, and drawRGB is told to ignore alpha.
                gray = (gray * alpha) >> 12;
                pixelBuffer[p] = (gray) + (gray << 8) + (gray << 16);
            }
            graphics.drawRGB(pixelBuffer, 0, width, 0, start, width, end - start, false);
            start = end;
        }

    }

    /**
     * Multiplies value by 3.6 in compact layout or by about 2.237 otherwise, then drops 12
     * fractional bits; 4096 gives 3 or 2. The right shift rounds negative results down.
     */
    private static int scaleValue(int value) {
        if ((value == 0)) {
            return 0;
        }
        if ((compactLayout)) {
            return ((value * 36) / 10) >> 12;
        }
        return ((value * 2237) / 1000) >> 12;
    }
}
