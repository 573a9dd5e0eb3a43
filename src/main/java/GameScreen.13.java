/*
 * Drives a canvas's seven-row menu and its point tally. The menu is drawn in full or in part,
 * moved with navigation keys, and switches screens when a row is chosen. Points picked by
 * gameState, rank, bonusActive and playerState build a capped total. That total is mapped to one
 * of 30 levels, and advanceBar moves a 208-pixel bar toward the new level step by step. Unlocks
 * and achievements are flagged once each and posted to small per-type queues through queueEvent.
 * The file also turns mutable images gray band by band, rescales fixed-point values by one of two
 * factors, and passes media end, error and stop events to Resources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All fields are static, so menu, tally and queue state is shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Text ids for the seven menu rows, in row order. Its length is the row count passed to
     * handleNavigation.
     */
    private static int[] menuCodes = new int[]{4, 8, 12, 7, 5, 9, 10};
    static Graphics screenGraphics;
    static byte[] keyState;
    static boolean allUnlocked;
    private static boolean menuOpen;
    private static boolean helpOpen;
    private static boolean inputChanged;
    /**
     * Index 0 is the highlighted row and index 1 the row highlighted on the last update, so a
     * partial repaint can redraw both.
     */
    private static int[] cursorPos;
    private static boolean inputEnabled;
    /**
     * Index 0 asks updateMenu to repaint the rows. Index 1, set when row 2 or 3 is chosen, also
     * blanks the highlighted row's strip first.
     */
    private static boolean[] dirty;
    static byte[] playerState;
    static int gameState;
    private static byte[][][] achievementThresholds;
    private static int[][][] achievementIds;
    private static boolean confirmPending2;
    private static boolean soundOn;
    private static int level;
    private static int bonusCount;
    private static int coins;
    private static int bonusTime;
    private static int progressStep;
    private static boolean levelUp;
    private static boolean canContinue;
    static int score;
    static int combo;
    static int flags;
    static Sprite[] sprites;
    private static int[] lineBuffer;
    private static Sprite[] fonts;
    static int cursorY2;
    static int baseY;
    static int[] intsA;
    static int[] intsD;
    static int[] intsE;
    static int[] intsG;
    static int[] colorTable;
    static int[] edgeY;
    static int[] edgeW;
    static int[] heightMap;
    static int[] frameIndexes;

    static int rank;
    private static boolean bonusActive;
    private static int[][] birdPositions;
    /**
     * Point thresholds read by level: level n spans keypadCodes[n-1] up to keypadCodes[n], and
     * entry 29 caps cheatLength.
     */
    private static int[] keypadCodes;
    private static int[] keypadCosts;
    private static int[][] baseGains;
    private static int[][] tierPrices;
    private static int[][] specialGainsA;
    private static int[][] specialGainsB;
    private static int[][] fieldInfo;
    private static byte[][] unlockFlags;
    private static byte[] byteTableC;
    private static byte[][] achievementFlags;
    /**
     * Event queues filled by queueEvent: one row per type 0 to 4, ten slots each, with -1 marking
     * a free slot.
     */
    private static int[][] cachedImages;

    private static int cheatLength;
    private static int cheatMax;
    private static int bonusPoints;
    private static int barWidth;
    private static int[][] scoreGains;

    private static void updateMenu() {
        int y = 0;
        int item = 0;
        if (allUnlocked) {
            // A full repaint after menuOpen, helpOpen or inputChanged puts the highlight back on
            // row 0 and sets the previous row to match.
            if (menuOpen || helpOpen || inputChanged) {
                cursorPos[1] = cursorPos[0] = 0;
            }

            dirty[0] = true;
        }

        if (allUnlocked) {
            if (menuOpen || helpOpen) {
                // Background layers are repainted only when menuOpen or helpOpen is set.
                drawRoad();
                paintFrame();
            }

            setClipRect(0, 0, 208, 208);
            fonts[0].setStyle(1);
            y = drawPanel(7, 0, 2, 1);
            y += 14;
            fonts[2].setStyle(0);
            drawLabel(3, 2, 104, y, 3);
            y += 12;

            for (item = 0; item < 7; ++item) {
                drawMenuItem(y, item);
                y += 12;
            }

            allUnlocked = false;
            dirty[0] = false;
        } else if (dirty[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 48, 49, 112);
            if (dirty[1]) {
                screenGraphics.fillRect(74, 68 + cursorPos[0] * 12, 134, 12);
            }

            drawMenuItem(74 + cursorPos[0] * 12, cursorPos[0]);
            if (cursorPos[0] != cursorPos[1]) {
                drawMenuItem(74 + cursorPos[1] * 12, cursorPos[1]);
            }

            dirty[0] = false;
        }

        // Rows 2 and 3 are toggles. While one is highlighted, handleToggle runs on every update
        // and its result decides whether the next update repaints.
        if (cursorPos[0] == 2) {
            dirty[0] = handleToggle(0);
        } else if (cursorPos[0] == 3) {
            dirty[0] = handleToggle(1);
        }

        // inputEnabled is false only while row 0 is highlighted, until that row is chosen.
        inputEnabled = cursorPos[0] != 0;
        // Records this update's row before navigation, so the next partial repaint knows which row
        // to clear.
        cursorPos[1] = cursorPos[0];
        // A confirmed row 0, 1, 4, 5 or 6 switches screens, and rows 1, 5 and 6 share a target.
        // Rows 2 and 3 only ask for a cleared highlight.
        if (handleNavigation(0, menuCodes.length, 11, 12, true)) {
            switch(cursorPos[0]) {
                case 0:
                    inputEnabled = true;
                    setScreen(42);
                    break;
                case 1:
                    setScreen(44);
                    break;
                case 2:
                case 3:
                    dirty[1] = true;
                    break;
                case 4:
                    setScreen(46);
                    break;
                case 5:
                    setScreen(44);
                    break;
                case 6:
                    setScreen(44);
            }
        }

        // A negative keyState[19] leads to the same screen as row 0, whichever row is highlighted.
        if (keyState[19] < 0) {
            setScreen(42);
        }

    }

    private static void drawMenuItem(int y, int item) {
        // The highlighted row gets a marker sprite raised 3 pixels and font style 1. Other rows
        // use style 0.
        if (cursorPos[0] == item) {
            sprites[49].drawFrame(screenGraphics, 0, 25, y - 3, 0);
            fonts[0].setStyle(1);
        } else {
            fonts[0].setStyle(0);
        }

        // Rows 2 and 3 append a state text: soundOn picks 14 or 13, and confirmPending2 picks 25
        // or 26. Every other row draws its label alone.
        int suffix = -1;
        if (item == 2) {
            suffix = soundOn ? 14 : 13;
        } else if (item == 3) {
            suffix = confirmPending2 ? 25 : 26;
        }

        if (suffix == -1) {
            drawLabel(menuCodes[item], 0, 74, y, 6);
        } else {
            drawText(new StringBuffer().append(Resources.getText(menuCodes[item])).append(Resources.getText(suffix)).toString(), 0, 74, y, 6);
        }

    }

    private static void applyVolume() {
        // Channel 0 is either full or muted, never in between.
        Resources.setVolume(0, soundOn ? 100 : 0);
    }

    // Reads a band of pixels and spreads its rows out to a stride of dstW.
    private static void shiftImageRows(Image img, int[] dst, int dstX, int dstW, int srcX, int srcY, int srcW, int srcH) {
        int row;
        // getRGB packs srcH rows at stride srcW from index 0 of dst, reading from x 0 of row srcY.
        img.getRGB(dst, 0, srcW, 0, srcY, srcW, srcH);
        int offset;
        // With equal widths the rows already sit at the right stride, as in grayscaleImage, so
        // nothing moves.
        if ((offset = (dstW - srcW) * srcH) == 0) {
            return;
        }
        // Rows move last to first, so a moved row never lands on a lower row still waiting. Row r
        // ends up at r*dstW: with srcW 8, dstW 10 and srcH 3, offset starts at 6 and row 2 moves
        // from index 16 to 20.
        for (row = srcH - 1; row >= 0; --row) {
            offset -= dstW - srcW;
            for (int col = 0; col < srcW; ++col) {
                dst[row * srcW + offset + col] = dst[row * srcW + col];
                dst[row * srcW + col] = 0;
            }
        }
    }

    private static void checkUnlockLevels() {
        // Each entry unlocks once, when level reaches column 3 of its requirement row. Each unlock
        // queues a type 4 event with its index and adds 2 to bonusCount.
        for (int i = 0; i < byteTableC.length; i++) {
            if (byteTableC[i] == 0 && level >= GameData.unlockRequirements[i][3]) {
                byteTableC[i] = 1;
                queueEvent(4, i);
                bonusCount += 2;
            }
        }
    }

    private static void updateScore() {
        int prevLength = cheatLength;
        cheatMax = 0;
        // Nothing is added once cheatLength has reached the cap in keypadCodes[29].
        if (prevLength < keypadCodes[29]) {
            // State 5 pays only at rank 0, and state 4 only while bonusActive, both from a row
            // picked by playerState[1]. Other states pay from baseGains for ranks 0 to 2, and
            // nothing above that.
            if (gameState == 5) {
                if (rank == 0) {
                    cheatMax = specialGainsA[playerState[1]][0];
                }
            } else if (gameState == 4) {
                if (bonusActive) {
                    cheatMax = specialGainsB[playerState[1]][0];
                }
            } else if (rank < 3) {
                cheatMax = baseGains[gameState][rank];
            }
            // A playerState[4] of 2 adds a fifth, rounded down, so a gain of 57 becomes 68.
            if (playerState[4] == 2) {
                cheatMax += cheatMax / 5;
            }
            cheatLength += cheatMax;
            // Reaching the cap clamps the total and adds one to bonusCount. The guard above stops
            // this from happening twice.
            if (cheatLength >= keypadCodes[29]) {
                bonusCount++;
                cheatLength = keypadCodes[29];
            }
            // Each flag is set once its fieldInfo threshold is met, queuing type 1 with the row in
            // the high 16 bits plus the id. Column 0 also queues type 0 with the row.
            for (int r = 0; r < unlockFlags.length; r++) {
                for (int c = 0; c < unlockFlags[r].length; c++) {
                    if (cheatLength >= fieldInfo[r][c] && unlockFlags[r][c] == 0) {
                        unlockFlags[r][c] = 1;
                        queueEvent(1, (r << 16) + achievementIds[r][c][0]);
                        if (c == 0) {
                            queueEvent(0, r);
                        }
                    }
                }
            }
        }
    }

    private static void updateLevelProgress() {
        int prevLevel = level;
        // canContinue is true only when the recomputed level is higher than before.
        canContinue = (level = findLevelForScore(cheatLength)) > prevLevel;
        int idx = level < 30 ? level : 29;
        // Level 30 reuses band 29, so the index stays in range. The bar shows how far into the
        // band the total is, scaled to 208: band 100 to 300 with 150 points gives 208*50/200 = 52.
        int progress = 208 * (cheatLength - keypadCodes[idx - 1]) / (keypadCodes[idx] - keypadCodes[idx - 1]);

        barWidth = progress;
        if (level != 30) {
            // progressStep becomes the index of the first keypadCosts entry above the level, or
            // the table length at level 30. If no entry is above a lower level, it keeps its old
            // value.
            for (int i = 0; i < keypadCosts.length; i++) {
                if (level < keypadCosts[i]) {
                    progressStep = i;
                    break;
                }
            }
        } else {
            progressStep = keypadCosts.length;
        }

        checkUnlockLevels();
    }

    private static int findLevelForScore(int score) {
        int result = 30;
        // Returns the first index from 1 to 29 whose threshold exceeds the score, or else 30. So
        // the result is never below 1.
        for (int i = 1; i < 30; i++) {
            if (score < keypadCodes[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    private static boolean advanceBar() {
        int idx = level < 30 ? level : 29;
        // target uses the level held before this step, so after a level-up the next call
        // recomputes it for the new band.
        int target = 208 * (cheatLength - keypadCodes[idx - 1]) / (keypadCodes[idx] - keypadCodes[idx - 1]);

        // The bar grows 4 pixels per call. bonusPoints is the number of points those pixels stand
        // for in this band.
        barWidth += 4;
        bonusPoints = barWidth * (keypadCodes[idx] - keypadCodes[idx - 1]) / 208;
        // A full bar with a full target means the points reach past this band. The level rises and
        // the bar restarts at 0, except at level 30, where it stays full.
        if (barWidth >= 208 && target >= 208 && level < 30) {
            level++;
            levelUp = true;
            if (level < 30) {
                barWidth = 0;
            }
            canContinue = true;
        }
        // Returns true once the target is reached, snapping to it and to the exact points. A
        // target of 52 is reached on the 13th call from 0.
        if (barWidth >= target) {
            barWidth = target;
            bonusPoints = cheatLength - keypadCodes[idx - 1];
            return true;
        }

        return false;
    }

    private static void updateTimeAchievements() {
        int r;
        int c;
        // Picks the gain by the same rules as updateScore, but from the second column of the
        // special tables and from tierPrices for other states.
        scoreGains[0][1] = 0;
        if (gameState == 5) {
            if (rank == 0) {
                scoreGains[0][1] = specialGainsA[playerState[1]][1];
            }
        } else if (gameState == 4) {
            if (bonusActive) {
                scoreGains[0][1] = specialGainsB[playerState[1]][1];
            }
        } else if (rank < 3) {
            scoreGains[0][1] = tierPrices[gameState][rank];
        }

        score += scoreGains[0][1];
        // coins grows by the whole running score, not just this gain.
        coins += score;
        long totalValue = coins + bonusTime;
        // Checks start at row 2 and column 1, and thresholds count in units of 10000, so a 5 needs
        // 50000. Each met entry queues type 3 and adds one to bonusCount.
        for (r = 2; r < achievementFlags.length; ++r) {
            for (c = 1; c < achievementFlags[r].length; ++c) {
                if (totalValue >= achievementThresholds[r][c][0] * 10000 && achievementFlags[r][c] == 0) {
                    achievementFlags[r][c] = 1;
                    queueEvent(3, (r << 16) + c);
                    bonusCount++;
                }
            }
        }
    }

    private static boolean advanceClamped(int[] state, int delta) {
        // A non-positive delta jumps state[0] straight to state[1]. With {10, 20} and delta 4 the
        // result is 14 and false. A later step past 20 clamps to 20 and returns true.
        if (delta <= 0) {
            state[0] = state[1];
            return true;
        } else {
            state[0] += delta;
            if (state[0] >= state[1]) {
                state[0] = state[1];
                return true;
            } else {
                return false;
            }
        }
    }

    // Stores the value in the first free (-1) slot of the queue for this event type.
    private static void queueEvent(int type, int value) {
        // Queues are created on first use, and each starts with all slots at -1.
        if (cachedImages == null) {
            cachedImages = new int[5][];
        }

        if (cachedImages[type] == null) {
            cachedImages[type] = new int[10];

            for (int i = 0; i < cachedImages[type].length; ++i) {
                cachedImages[type][i] = -1;
            }
        }

        // When all ten slots are taken the value is dropped. A value of -1 would read as a free
        // slot.
        for (int slot = 0; slot < cachedImages[type].length; ++slot) {
            if (cachedImages[type][slot] == -1) {
                cachedImages[type][slot] = value;
                return;
            }
        }

    }

    private static void randomizeOffsets() {
        // Each of the five rows gets a new pair: column 0 from randomRange(0, 2048) and column 1
        // from randomRange(0, 50).
        for (int i = 0; i < 5; i++) {
            birdPositions[i][0] = Resources.randomRange(0, 2048);
            birdPositions[i][1] = Resources.randomRange(0, 50);
        }
    }

    private static void grayscaleImage(Image img, int threshold) {
        Graphics gc = img.getGraphics();

        // Works in bands of as many whole rows as lineBuffer holds. A 100-wide image with a
        // 2000-entry buffer takes 20 rows per band, so 50 rows run as 0-20, 20-40 and 40-50.
        int bufferHeight = lineBuffer.length / img.getWidth();
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        int bandTop = 0;
        int bandBottom = 0;

        while (bandTop < imgHeight) {
            if ((bandBottom += bufferHeight) > imgHeight) {
                bandBottom = imgHeight;
            }

            shiftImageRows(img, lineBuffer, 0, imgWidth, 0, bandTop, imgWidth, bandBottom - bandTop);

            int totalPixels = (bandBottom - bandTop) * imgWidth;
            for (int i = 0; i < totalPixels; i++) {
                // Gray is the plain mean of the three color bytes. The shift pair leaves a value
                // from 0 to 255 unchanged.
                int alpha = ((lineBuffer[i] >> 0 & 255) + (lineBuffer[i] >> 8 & 255) + (lineBuffer[i] >> 16 & 255)) / 3;
                int gray = alpha << 12 >> 12;
                // The mean fills all three color bytes and leaves alpha at zero, which
                // createRGBImage ignores because processAlpha is false.
                lineBuffer[i] = gray + (gray << 8) + (gray << 16);
            }

            // Each band is drawn back over its own rows through the image's Graphics, so the image
            // must be mutable.
            gc.drawImage(Image.createRGBImage(lineBuffer, imgWidth, bandBottom - bandTop, false), 0, bandTop, Graphics.LEFT | Graphics.TOP);
            bandTop = bandBottom;
        }

    }

    private static int convertUnits(int value) {
        // Scales by 3.6 when confirmPending2 is set, or else by 2.237, then drops 12 low bits. For
        // example, 40960 gives 36 or 22.
        if (value == 0) {
            return 0;
        } else {
            int tmp;
            if (confirmPending2) {
                tmp = value * 36 / 10 >> 12;
            } else {
                tmp = value * 2237 / 1000 >> 12;
            }
            return tmp;
        }
    }
    public final void playerUpdate(Player player, String event, Object eventData){
        try{
            // End of media, error and stop all go to Resources.handlePlayerEnd. Any exception is
            // printed here instead of being thrown to the caller.
            if(event.equals("endOfMedia") || event.equals("error")){
                Resources.handlePlayerEnd();
            }else if(event.equals("stopped")){
                Resources.handlePlayerEnd();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
