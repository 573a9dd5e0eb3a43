/*
 * Runs the post-race screens, name entry and the rain effect, with all state kept in static fields
 * shared with the rest of the game's state machine. Each update method is called once per frame
 * for its state. When stateEntered is set, it draws the fixed layout between beginBackBuffer and
 * endBackBuffer; then every frame it calls drawBackBuffer, draws the moving parts, polls keyStates
 * and moves on with setState. The results screen counts money rows up and then passes to state 36
 * when experience was earned, or to state 37 with the unlock pages reset; the experience screen
 * also ends in state 37, and the unlock pages end in finishUnlocks. Weather is advanced by
 * updateWeather from the player's road distance and drawn by drawWeather over the projected road
 * segments.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Column 0 holds the text id of a part name and column 1 its frame in sprite 34, as read by
     * the unlock pages.
     */
    static final int[][] partTable;
    /**
     * Column 1 is the text id of the vehicle name; the row index also selects vehicleImages.
     */
    static final int[][] vehicleTable;
    /**
     * Column 2 is the sprite index shown for a track and column 3 its name text id.
     */
    static final int[][] trackTable;
    /**
     * For result rows 1 to 8, column 2 indexes statValues to give the row's target amount.
     */
    static final int[][] resultTable;
    static final int[] baseValues;
    static boolean active;
    static Graphics screenGraphics;
    /**
     * The update methods treat a negative entry as a key held down this frame.
     */
    static byte[] keyStates;
    static boolean running;
    static long startTime;
    static boolean visible;
    static int tick;
    static int subState;
    static int previousState;
    /**
     * When set, update methods rebuild their fixed layout and reset their counters before the
     * per-frame work.
     */
    static boolean stateEntered;
    static boolean fullRepaint;
    static int frameDelta;
    /**
     * Drawing done between beginBackBuffer and endBackBuffer happens only on entering a state,
     * while drawBackBuffer runs every frame before the per-frame drawing.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    static int menuCursor;
    static Image[] vehicleImages;
    static boolean[] dirtyFlags;
    static int[] itemCounts;
    static int menuDepth;
    static int menuNode;
    static byte[] settings;
    static int gameMode;
    static boolean raceWon;
    static int[] statValues;
    static int currentIndex;
    static boolean demoMode;
    static int animFrame;
    static int[] categoryNames;
    static int[] categoryIcons;
    static int[][] categoryLevelNames;
    static int currentLevel;
    static boolean refreshRequested;
    static boolean levelUpPending;
    /**
     * A positive value counts down the level-up message by frameDelta; a negative value tells
     * updateExperience to finish.
     */
    static long messageTimer;
    static int money;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static int focalLength;
    static int currentSegment;
    static int horizonY;
    static int roadWidth;
    static int segmentLength;
    static byte[] segmentTypes;
    static int[] visibleSegments;
    static int[] segmentX;
    static int[] segmentZ;
    static int[] segmentY;
    static int[] segmentDx;
    static int[] segmentDz;
    static int[] segmentDy;
    static Actor player;
    static int racePosition;
    static int segmentCount;
    static int frameCounter;
    /**
     * The characters that one number key cycles through, indexed by key 0 to 8.
     */
    static char[][] keyChars;
    static int lastKey;
    static int keyCharIndex;
    /**
     * Frames left in which pressing the same key again replaces the last character instead of
     * adding one; set to 27 on each press.
     */
    static int keyTimeout;
    public static String playerName;
    /**
     * Flat triples of intensity, segment and offset, read pairwise by updateWeather;
     * weatherPointCount is the number of triples.
     */
    static int[] weatherPoints;
    static int weatherPointCount;
    static int weatherIntensity;
    static final int[] dropColors;
    static int[] dropX;
    static int[] dropY;
    static byte[] dropColor;
    static byte[] dropDx;
    static byte[] dropDy;
    static int weatherSegment;
    static int lastWeatherSegment;
    /**
     * Rotates through 0 to 7, one step per new road segment, and shifts which drop slots each
     * batch index covers.
     */
    static int dropBatchOffset;
    static int weatherType;
    static int weatherLevel;
    static int dropCount;
    static int[] splashX;
    static int[] splashZ;
    static short[] splashSegment;
    static short[] splashFrame;
    static int splashCount;
    /**
     * Cumulative experience at each level boundary: the bar runs from entry level - 1 to entry
     * level.
     */
    static final int[] levelThresholds;
    static int[][] unlockPages;
    static int unlockPage;
    static int unlockScroll;
    static int experience;
    static int earnedExperience;
    static int levelExperience;
    static int barFill;
    static boolean barAnimating;
    static int slideOffset;
    /**
     * Column 0 is the amount shown so far and column 1 the row's target, both advanced by countUp.
     */
    static int[][] resultRows;
    static boolean resultsShown;
    static int resultFlags;

    // format bits: 1 minutes, 2 seconds, 4 milliseconds, 8 hundredths, 16 tenths
    private static String formatTime(long time, int format) {
        int minutes = (int) (time / 60000L);
        int seconds = (int) (time % 60000L / 1000L);
        int totalSeconds = (int) (time / 1000L);
        int totalHundredths = (int) time / 10;
        int totalTenths = (int) time / 100;
        int millis = (int) (time % 1000L);
        int hundredths = (int) (time % 1000L) / 10;
        int tenths = (int) (time % 1000L) / 100;
        String text = "";
        StringBuffer buffer;
        if (format == 0) {
            buffer = new StringBuffer().append(text).append(time);
        } else {
            if ((format & 1) != 0) {
                text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
            }
            if ((format & 2) != 0) {
                StringBuffer part;
                int value;
                if ((format & 1) != 0) {
                    part = new StringBuffer().append(text).append(":").append(seconds < 10 ? "0" : "");
                    value = seconds;
                } else {
                    part = new StringBuffer().append("");
                    value = totalSeconds;
                }
                text = part.append(value).toString();
            }
            StringBuffer part;
            int value;
            if ((format & 4) != 0) {
                if ((format & 2) == 0) {
                    buffer = new StringBuffer().append("").append(time);
                } else {
                    part = new StringBuffer().append(text).append(".").append(millis < 10 ? "00" : millis < 100 ? "0" : "");
                    value = millis;
                    buffer = part.append(value);
                }
            } else {
                if ((format & 8) != 0) {
                    if ((format & 2) != 0) {
                        part = new StringBuffer().append(text).append(".").append(hundredths < 10 ? "0" : "");
                        value = hundredths;
                    } else {
                        part = new StringBuffer().append("");
                        value = totalHundredths;
                    }
                } else {
                    // With no fraction bit, the minutes and seconds text built so far is the
                    // result.
                    if ((format & 0x10) == 0) {
                        return text;
                    }
                    if ((format & 2) != 0) {
                        part = new StringBuffer().append(text).append(".");
                        value = tenths;
                    } else {
                        part = new StringBuffer().append("");
                        value = totalTenths;
                    }
                }
                buffer = part.append(value);
            }
        }
        text = buffer.toString();
        return text;
    }

    // groups digits by three, separated by spaces, and appends the currency sign
    private static String formatMoney(int amount) {
        String sign = amount < 0 ? "-" : "";
        int abs = Math.abs(amount);
        String digits = "";
        int rest = abs;
        int count = 0;
        while (rest >= 10) {
            int digit = rest % 10;
            // The space goes between this digit and the three already collected; at count 0 rest
            // still equals abs, so none is placed after the last digit.
            digits = new StringBuffer().append(digit).append(count % 3 == 0 && rest != abs ? " " : "").append(digits).toString();
            rest /= 10;
            count++;
        }
        String result;
        return result = new StringBuffer().append(sign).append(rest).append(count % 3 == 0 && rest != abs ? " " : "").append(digits)
                .append(" $").toString();
    }

    /**
     * Counts the race earnings up row by row over a panel drawn once on entry. The first press in
     * key slot 15, 19 or 6 completes every row, and a press after completion saves and leaves.
     */
    private static void updateResults() throws Exception {
        if (stateEntered) {
            // All bits set means every row label and value still has to be drawn.
            resultFlags = -1;
            resultsShown = false;
            messageTimer = 0L;
            resultRows[0][0] = 0;
            // Shown values start at zero; rows 1 to 8 take their targets from statValues, while
            // rows 0 and 9 keep whatever target they already hold.
            for (int row = 1; row <= 8; row++) {
                resultRows[row][0] = 0;
                resultRows[row][1] = statValues[resultTable[row][2]];
            }
            beginBackBuffer();
            drawResultPanel(screenGraphics, BitReader.getText(172), 16, 12, 40, null, BitReader.getText(0), false, false);
            int titleId = 262;
            // The placing glyph and label appear only after a win outside game modes 1, 4 and 5;
            // positions 1 and 2 use palette 0, the others palette 1.
            if (raceWon) {
                titleId = 261;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
                    int position = racePosition;
                    uiSprites[2].glyphWidth(136 + position);
                    int palette = 1;
                    if (position == 1 || position == 2) {
                        palette = 0;
                    }
                    uiSprites[2].palette = palette;
                    drawResourceLabel(298 + position, 2, 130, 29, 24);
                }
            }
            uiSprites[2].palette = 2;
            drawText(BitReader.getText(titleId), 2, 2, 24, 20);
            endBackBuffer();
        }
        drawBackBuffer();
        uiSprites[1].palette = 0;
        uiSprites[2].palette = 3;
        // low bits: row label still to draw, bits from 16 up: row value still counting
        for (int row = 0; row < 10; row++) {
            // Row 9 is shown only in game mode 5 after a win, but reaching index 9 marks the list
            // complete either way.
            if (row != 9 || gameMode == 5 && raceWon) {
                if ((resultFlags & 1 << row) != 0) {
                    beginBackBuffer();
                    // Each label is drawn into the buffer once, then its bit is cleared so later
                    // frames skip it.
                    drawResourceText(302 + row, 1, 3, 50 + row * 10, 20, false);
                    endBackBuffer();
                    resultFlags &= ~(1 << row);
                }
                if ((resultFlags & 1 << row + 16) != 0) {
                    // While a row is still counting, its current value is drawn straight to the
                    // screen each frame over the buffered layout.
                    drawText(formatMoney(resultRows[0 + row][0]), 2, 129, 50 + row * 10, 24);
                }
                // countUp gets one twentieth of the row target as its step. A false result stops
                // the loop, so the rows below wait until this row returns true.
                if (!countUp(resultRows[0 + row], resultRows[0 + row][1] / 20)) {
                    break;
                }
                // Once countUp returns true, the value is written into the buffer and its bit
                // cleared, so it stays visible without per-frame drawing.
                beginBackBuffer();
                drawText(formatMoney(resultRows[0 + row][0]), 2, 129, 50 + row * 10, 24);
                endBackBuffer();
                resultFlags &= ~(1 << row + 16);
            }
            if (row == 9) {
                resultsShown = true;
            }
        }
        if (resultsShown) {
            uiSprites[2].palette = 2;
            drawText(BitReader.getText(228), 2, 5, 155, 20);
            drawText(formatMoney(money), 2, 127, 155, 24);
        }
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            if (resultsShown) {
                saveGame();
                // The game is saved before leaving. With earned experience the next state is 36;
                // otherwise it is 37, with the unlock pages reset to the first page and top entry.
                if (earnedExperience > 0) {
                    setState(36);
                    return;
                }
                setState(37);
                unlockPage = 0;
                unlockScroll = 0;
                return;
            }
            // The first press passes every row to countUp with step 0 and marks the list complete,
            // so the next press leaves.
            for (int row = 0; row < 10; row++) {
                countUp(resultRows[0 + row], 0);
            }
            resultsShown = true;
        }
    }

    /**
     * Shows the earned experience, then animates the level bar toward the new total. If a level
     * was gained, a message with the new level follows. When messageTimer turns negative, the
     * experience is committed, the game saved and state 37 entered.
     */
    private static void updateExperience() throws Exception {
        // When settings[4] is 2, the experience digits move 35 pixels right, and a wrapped text
        // with sprite 52 replaces the placing label.
        int shift = settings[4] == 2 ? 35 : 0;
        if (stateEntered || refreshRequested) {
            refreshRequested = false;
            beginBackBuffer();
            messageTimer = 0L;
            slideOffset = 0;
            barAnimating = true;
            drawResultPanel(screenGraphics, BitReader.getText(172), 16, 12, 50, null, BitReader.getText(0), false, true);
            if (settings[4] != 2) {
                int column = 0;
                int row = 0;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1) {
                    int position = racePosition;
                    uiSprites[2].glyphWidth(136 + position);
                    int glyphX = 0;
                    int glyphY = 0;
                    int palette = 1;
                    if (position == 1 || position == 2) {
                        palette = 0;
                    }
                    uiSprites[2].palette = palette;
                    drawResourceLabel(298 + position, 2, 130, 29, 24);
                }
                uiSprites[1].palette = 0;
                drawText(BitReader.getText(261), 1, 2, 24, 20);
            } else {
                uiSprites[0].palette = 0;
                measureText(wrapText(BitReader.getRawText(287), 0, 132), 0, 66, 25, 17);
                // The sprite is clipped at y 154 so it stays above the bar; the clip is then
                // restored to 132 by 176.
                setClip(0, 0, 132, 154);
                sprites[52].palette = 0;
                sprites[52].drawFrame(screenGraphics, 0, slideOffset, 168, 0);
                setClip(0, 0, 132, 176);
            }
            uiSprites[1].palette = 0;
            drawResourceLabel(285, 1, shift == 0 ? 66 : 130, 64, 0x10 | (shift == 0 ? 1 : 8));
            // Digits are drawn as glyph frames from 135, 2 pixels apart and centred in the
            // 132-pixel width, so only values below 1000 map to single digit frames. For 45 the
            // hundreds digit is skipped and its width set to -2, which makes tensX equal x; the
            // plus sign sits 2 pixels left of x.
            int hundreds = earnedExperience / 100;
            int tens = earnedExperience % 100 / 10;
            int units = earnedExperience % 10;
            int hundredsWidth = uiSprites[2].glyphWidth(135 + hundreds);
            int tensWidth = uiSprites[2].glyphWidth(135 + tens);
            int unitsWidth = uiSprites[2].glyphWidth(135 + units);
            uiSprites[2].palette = 1;
            int x;
            if (hundreds > 0) {
                x = (132 - (hundredsWidth + tensWidth + unitsWidth + 4) >> 1) + shift;
                uiSprites[2].drawFrame(screenGraphics, 135 + hundreds, x, 76, 0);
            } else {
                x = (132 - (tensWidth + unitsWidth + 2) >> 1) + shift;
                hundredsWidth = -2;
            }
            int tensX;
            int unitsX = (tensX = x + hundredsWidth + 2) + tensWidth + 2;
            uiSprites[2].drawFrame(screenGraphics, 135 + tens, tensX, 76, 0);
            uiSprites[2].drawFrame(screenGraphics, 135 + units, unitsX, 76, 0);
            drawText("+", 2, x - 2, 80, 24);
            endBackBuffer();
        }
        drawBackBuffer();
        // The level is clamped to 29, and currentLevel must be at least 1 because the lower
        // threshold is read at levelIndex - 1. targetFill scales progress within the level to 132
        // pixels: with thresholds 100 and 300 and 200 experience, it is 66.
        int levelIndex = currentLevel < 30 ? currentLevel : 29;
        int targetFill = 132 * (experience - levelThresholds[levelIndex - 1]) / (levelThresholds[levelIndex] - levelThresholds[levelIndex - 1]);
        // Draws a 4-pixel frame at y 154, a black 130 by 2 inside it, and a fill barFill - 2
        // pixels wide.
        screenGraphics.setColor(7639706);
        screenGraphics.fillRect(0, 154, 132, 4);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(1, 155, 130, 2);
        screenGraphics.setColor(6610664);
        screenGraphics.fillRect(1, 155, barFill - 2, 2);
        // While the fill is still below its target, an animated sprite marks the tip, its frame
        // taken from frameCounter.
        if (barFill < targetFill && barAnimating) {
            int frames = sprites[32].frameCount(0);
            sprites[32].drawAnimFrame(screenGraphics, 0, frameCounter % frames, barFill, 155, 0);
        }
        // Five ticks at 22-pixel steps split the bar into six parts.
        for (int mark = 1; mark < 6; mark++) {
            screenGraphics.setColor(7639706);
            screenGraphics.fillRect(mark * 22, 155, 1, 2);
        }
        uiSprites[0].palette = 0;
        int shownLevel = currentLevel < 30 ? currentLevel : 29;
        // The text shows total experience (lower threshold plus levelExperience) against the next
        // threshold.
        int current = levelThresholds[shownLevel - 1] + levelExperience;
        int target = levelThresholds[shownLevel];
        measureText(new StringBuffer().append(BitReader.getText(285)).append(":\n").append(current).append("/").append(target).toString(), 0, 130, 146,
                40);
        long timer;
        if (barAnimating) {
            // A finished bar animation only stops the animation when a level was gained; the
            // message timer then starts at a fixed length.
            if (stepBarAnimation() && levelUpPending) {
                barAnimating = false;
                timer = 12288L;
                messageTimer = timer;
            }
        } else if (messageTimer > 0L) {
            // level-up message with the new level number
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 48, 132, 56);
            uiSprites[1].palette = 0;
            drawResourceLabel(286, 1, 66, 56, 17);
            Sprite font;
            Graphics graphics;
            int frame;
            int x;
            if (currentLevel >= 10) {
                int tensFrame = 135 + currentLevel / 10;
                int tensX = 66 - uiSprites[2].glyphWidth(tensFrame) - 2;
                uiSprites[2].drawFrame(screenGraphics, tensFrame, tensX, 68, 0);
                int unitsFrame = 135 + currentLevel % 10;
                font = uiSprites[2];
                graphics = screenGraphics;
                frame = unitsFrame;
                x = 68;
            } else {
                int digitFrame = 135 + currentLevel;
                int digitX = 132 - uiSprites[2].glyphWidth(digitFrame) >> 1;
                font = uiSprites[2];
                graphics = screenGraphics;
                frame = digitFrame;
                x = digitX;
            }
            font.drawFrame(graphics, frame, x, 68, 0);
            // Landing exactly on zero is turned into -1, and overshooting leaves the timer
            // negative anyway; either case ends the state below.
            messageTimer -= (long) frameDelta;
            if (messageTimer == 0L) {
                timer = -1L;
                messageTimer = timer;
            }
        }
        // A press completes the bar at once. If the bar was already done (and, in the panel
        // layout, the slide had reached -7), a running message is cancelled. Otherwise the slide
        // is forced to -7 and the level-up message starts, or the state ends at once.
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            skipBarAnimation();
            stepBarAnimation();
            long next;
            if (!barAnimating && (settings[4] != 2 || slideOffset >= -7)) {
                if (messageTimer > 0L) {
                    next = -1L;
                    messageTimer = next;
                }
            } else {
                slideOffset = -7;
                barAnimating = false;
                next = levelUpPending ? 12288L : -1L;
                messageTimer = next;
            }
        }
        if (messageTimer < 0L) {
            commitExperience();
            saveGame();
            setState(37);
            unlockPage = 0;
            unlockScroll = 0;
        }
    }

    /**
     * Calls BitReader.advanceCounter only while counters[0] is below 7, then enters state 16.
     * Outside demo mode it opens menu 25 when Features is available and enabled, 24 when it is
     * only available, otherwise 0, and selects item 1.
     */
    private static void finishUnlocks() throws Exception {
        if (BitReader.counters[0] < 7) {
            BitReader.advanceCounter();
        }
        setState(16);
        if (demoMode) {
            return;
        }
        openMenu(Features.available() && Features.enabled() ? 25 : Features.available() ? 24 : 0);
        selectMenuItem(1);
    }

    // pages of newly unlocked entries; each entry holds a group in the high and an item in the low 16 bits
    private static void updateUnlocks() throws Exception {
        if (unlockPages == null) {
            finishUnlocks();
            return;
        }
        // A null page takes one frame: the page is advanced and nothing is drawn.
        if (unlockPages[unlockPage] == null) {
            if (unlockPage == 4) {
                finishUnlocks();
                return;
            }
            unlockPage++;
            unlockScroll = 0;
            return;
        }
        drawResultPanel(screenGraphics, BitReader.getText(245), 16, 12, 50, null, BitReader.getText(183), false, true);
        uiSprites[2].palette = 0;
        drawText(BitReader.getText(255), 2, 66, 25, 17);
        measureText(wrapText(BitReader.getText(256 + unlockPage), 2, 132), 2, 66, 40, 17);
        String label = null;
        int textX = 0;
        int textY = 0;
        int textAnchor = 0;
        int spriteIndex = 0;
        int frame = 0;
        int imageWidth = 0;
        int iconX = 0;
        int iconY = 0;
        int shown = 0;
        int total = 0;
        for (int entry = 0; entry < unlockPages[unlockPage].length && unlockPages[unlockPage][entry] != -1; entry++) {
            // Only the three-entry window is drawn, but every entry is counted into total so the
            // scroll arrows and the scroll limit know the list length.
            if (entry >= unlockScroll && entry < unlockScroll + 3) {
                Image image = null;
                int group = unlockPages[unlockPage][entry] >> 16;
                int item = unlockPages[unlockPage][entry] & 0xffff;
                int top;
                // Page 0 centres a vehicle image under its name. Pages 1 and 3 stack entries 24
                // pixels apart with a sprite 34 frame at the left, naming the vehicle and part, or
                // the category, its level name and the item number. Pages 2 and 4 centre one
                // sprite under the name.
                if (unlockPage == 0) {
                    label = BitReader.getText(vehicleTable[item][1]);
                    image = vehicleImages[item];
                    textX = 66;
                    textY = 60;
                    textAnchor = 17;
                    if (image != null) {
                        imageWidth = image.getWidth();
                    }
                    iconX = 132 - imageWidth >> 1;
                    top = 76;
                    iconY = top;
                } else if (unlockPage == 1) {
                    String vehicleName = BitReader.getText(vehicleTable[group][1]);
                    label = new StringBuffer().append(vehicleName).append("\n").append(BitReader.getText(partTable[item][0])).toString();
                    textX = 40;
                    textY = 60 + shown * 24;
                    textAnchor = 20;
                    spriteIndex = 34;
                    frame = partTable[item][1];
                    iconX = 20;
                    top = textY - 1;
                    iconY = top;
                } else if (unlockPage == 2) {
                    label = BitReader.getText(trackTable[item][3]);
                    textX = 66;
                    textY = 55;
                    textAnchor = 17;
                    spriteIndex = trackTable[item][2];
                    frame = 0;
                    iconX = 66;
                    top = 110;
                    iconY = top;
                } else if (unlockPage == 3) {
                    String categoryName = BitReader.getText(categoryNames[group]);
                    label = new StringBuffer().append(categoryName).append("\n").append(BitReader.getText(categoryLevelNames[group][item])).append(" ").append(item)
                            .toString();
                    textX = 40;
                    textY = 60 + shown * 24;
                    textAnchor = 20;
                    spriteIndex = 34;
                    frame = categoryIcons[group];
                    iconX = 20;
                    top = textY + 0;
                    iconY = top;
                } else if (unlockPage == 4) {
                    label = BitReader.getText(Achievements.entries[item][0]);
                    textX = 66;
                    textY = 55;
                    textAnchor = 17;
                    spriteIndex = Achievements.entries[item][1];
                    frame = 0;
                    imageWidth = sprites[spriteIndex].glyphWidth(0);
                    iconX = 132 - imageWidth >> 1;
                    top = 160;
                    iconY = top;
                }
                uiSprites[1].palette = 0;
                uiSprites[1].palette = 0;
                drawText(label, 1, textX, textY, textAnchor);
                setClip(0, 0, 132, 176);
                // Sprite icons are clipped above y 154, while images use the full screen.
                if (image != null) {
                    screenGraphics.drawImage(image, iconX, iconY, 0);
                } else {
                    setClip(0, 0, 132, 154);
                    sprites[spriteIndex].drawFrame(screenGraphics, frame, iconX, iconY, 0);
                }
                setClip(0, 0, 132, 176);
                shown++;
            }
            total++;
        }
        // Arrows show when entries lie above or below the window.
        if (unlockScroll > 0) {
            sprites[46].drawFrame(screenGraphics, 6, 66, 54, 2);
        }
        if (unlockScroll + 3 < total) {
            sprites[46].drawFrame(screenGraphics, 6, 66, 137, 0);
        }
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            if (unlockPage == 4) {
                finishUnlocks();
            } else {
                unlockPage++;
                unlockScroll = 0;
            }
        }
        int newScroll;
        // Key slots 11 or 3 scroll up and slots 12 or 9 scroll down, one entry per frame a key
        // reads as down. Scrolling stops at the top and once the last entry is inside the window.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if (keyStates[12] >= 0 && keyStates[9] >= 0 || unlockScroll + 3 >= total) {
                return;
            }
            newScroll = unlockScroll + 1;
        } else {
            if (unlockScroll <= 0) {
                return;
            }
            newScroll = unlockScroll - 1;
        }
        unlockScroll = newScroll;
    }

    // multi-tap name entry on the number keys
    private static void updateNameEntry() throws Exception {
        if (stateEntered) {
            lastKey = -1;
            keyCharIndex = -1;
            keyTimeout = 0;
            if (playerName != null && playerName.length() > 0) {
                if (previousState == 16) {
                    selectMenuItem(0);
                    return;
                }
                closeNameEntry();
                return;
            }
            playerName = new String();
            beginBackBuffer();
            sprites[32].drawFrame(screenGraphics, 12, 66, 0, 0);
            uiSprites[1].palette = 0;
            drawText(BitReader.getText(170), 1, 66, 45, 17);
            sprites[32].drawFrame(screenGraphics, 28, 66, 60, 0);
            uiSprites[1].palette = 0;
            measureText(wrapText(BitReader.getText(297), 1, 122), 1, 66, 96, 17);
            endBackBuffer();
        }
        drawBackBuffer();
        if (playerName.length() > 0) {
            uiSprites[1].measureString(playerName, 0, playerName.length());
            uiSprites[1].palette = 0;
            // The name is centred using the width that measureString leaves in Sprite.textWidth.
            int textX = (132 - Sprite.textWidth >> 1) + 0;
            String withoutLast = playerName.substring(0, playerName.length() - 1);
            String shownText;
            // the character still being chosen blinks
            if (keyTimeout > 0 && tick % 10 < 5) {
                if (withoutLast.length() > 0) {
                    shownText = withoutLast;
                    drawText(shownText, 2, textX, 58, 20);
                }
            } else {
                shownText = playerName;
                drawText(shownText, 2, textX, 58, 20);
            }
        }
        // The second soft key label appears only once the name has a character.
        drawSoftKeys(BitReader.getText(2), playerName.length() > 0 ? BitReader.getText(1) : null);
        if (keyTimeout > 0) {
            keyTimeout--;
        }
        // A save failure is ignored, so the name is still accepted and menu item 0 selected.
        if (keyStates[19] < 0 && playerName.length() > 0) {
            try {
                saveGame();
            } catch (Exception ignored) {}
            selectMenuItem(0);
        }
        // Key slots 2 to 10 map to keyChars 0 to 8, and only the first pressed key per frame is
        // handled. The same key before keyTimeout runs out replaces the last character with the
        // next one in its cycle, wrapping around; another key starts a new character if there are
        // fewer than 8. Example: key 0 pressed twice within 27 frames leaves keyChars[0][1].
        int key = 0;
        while (key < 9) {
            if (keyStates[2 + key] >= 0) {
                key++;
                continue;
            }
            if (key == lastKey && keyTimeout > 0) {
                keyCharIndex = (keyCharIndex + 1) % keyChars[lastKey].length;
                playerName = playerName.substring(0, playerName.length() - 1);
            } else if (playerName.length() < 8) {
                lastKey = key;
                keyCharIndex = 0;
            }
            // Checked after the last character was removed, so cycling still works at 8
            // characters, while a new key is ignored then.
            if (playerName.length() < 8) {
                playerName = new StringBuffer().append(playerName).append(keyChars[lastKey][keyCharIndex]).toString();
                keyTimeout = 27;
            }
            break;
        }
        // Slot 13, unless slot 5 is also down, deletes the last character and ends the timeout, so
        // the next press starts a fresh character.
        if (keyStates[13] < 0 && keyStates[5] >= 0 && playerName.length() > 0) {
            playerName = playerName.substring(0, playerName.length() - 1);
            keyTimeout = 0;
        }
        // Slot 18 cancels: the name entry closes and playerName is cleared.
        if (keyStates[18] < 0) {
            closeNameEntry();
            playerName = null;
        }
    }

    /**
     * Places a splash at a segment index from BitReader.random(0, 2) and sideways up to 300 beyond
     * roadWidth on either side. splashZ goes up to 1024, which drawWeather scales by >> 12 along
     * the segment, and the animation restarts.
     */
    private static void resetSplash(int index) {
        splashSegment[index] = (short) BitReader.random(0, 2);
        splashX[index] = BitReader.random(-(roadWidth + 300), roadWidth + 300);
        splashZ[index] = BitReader.random(0, 1024);
        splashFrame[index] = 0;
    }

    /**
     * Only rain (weatherType 2) respawns a drop: a random column, a start height of -100 to 20 so
     * drops enter from above, a fall speed of 13 and a random dropColors index.
     */
    private static void resetDrop(int index) {
        if (weatherType == 2) {
            // faster driving slants the rain more
            int slant = 1;
            int value;
            if (player.speed > 341333) {
                value = 3;
                slant = value;
            } else if (player.speed > 227555) {
                value = 2;
                slant = value;
            }
            dropX[index] = BitReader.random(0, 132);
            dropY[index] = BitReader.random(-100, 20);
            int fromCenter = dropX[index] - 66;
            dropDx[index] = (byte) (fromCenter * slant / 44);
            dropDy[index] = 13;
            dropColor[index] = (byte) BitReader.random(0, dropColors.length - 1);
        }
    }

    /**
     * Batches are runs of 15 drop slots starting at (batch + dropBatchOffset) * 15 mod 105, so
     * batch 7 with offset 3 starts at slot 45. Only the first weatherLevel * 15 / 4 drops of a
     * batch are respawned: 7 for level 2, all 15 for level 4.
     */
    private static void resetDropBatch(int batch) {
        int first = (batch + dropBatchOffset) * 15 % 105;
        for (int offset = 0; offset < 15; offset++) {
            if (offset < weatherLevel * 15 / 4) {
                resetDrop(first + offset);
            }
        }
    }

    /**
     * Ties the weather to the current segment and clears the batch rotation before every batch and
     * all 15 splashes are reset.
     */
    private static void initWeather() {
        weatherType = 0;
        weatherSegment = currentSegment;
        lastWeatherSegment = currentSegment;
        dropBatchOffset = 0;
        for (int batch = 0; batch < 8; batch++) {
            resetDropBatch(batch);
        }
        for (int splash = 0; splash < 15; splash++) {
            resetSplash(splash);
        }
    }

    /**
     * Does nothing unless update is true. Each new road segment rotates dropBatchOffset through 8
     * values and respawns batch 7 at the new offset, so a different group of slots is refreshed
     * per segment.
     */
    private static void updateWeather(boolean update) {
        if (!update) {
            return;
        }
        weatherSegment = currentSegment;
        if (weatherSegment != lastWeatherSegment) {
            dropBatchOffset++;
            dropBatchOffset %= 8;
            lastWeatherSegment = weatherSegment;
            resetDropBatch(7);
        }
        weatherType = 0;
        // Intensity is found only while the player is within segments 1 to segmentCount, by linear
        // interpolation over the weather point pair that spans the distance. With intensity 100 at
        // segment 10 and 200 at segment 20, both at offset 0, segment 15 at offset 0 gives 150.
        if (player.segment > 0 && player.segment <= segmentCount) {
            int distance = player.segment * segmentLength + player.offset;
            // weather points are triples of intensity, segment and offset; interpolate between neighbours
            for (int point = 0; point < weatherPointCount - 1; point++) {
                int startIntensity = weatherPoints[point * 3 + 0];
                int startSegment = weatherPoints[point * 3 + 1];
                int startOffset = weatherPoints[point * 3 + 2];
                int start = startSegment * segmentLength + startOffset;
                int endIntensity = weatherPoints[(point + 1) * 3 + 0];
                int endSegment = weatherPoints[(point + 1) * 3 + 1];
                int endOffset = weatherPoints[(point + 1) * 3 + 2];
                int end = endSegment * segmentLength + endOffset;
                if (distance >= start && distance <= end) {
                    weatherIntensity = (distance - start) * (endIntensity - startIntensity) / (end - start) + startIntensity;
                    if (weatherIntensity >= 140) {
                        BitReader.random(0, 100);
                    }
                    // From 155 it rains: level 3 or 4 from 200 up, else level 1 or 2. Below 155
                    // weatherType is 0, but weatherLevel keeps its last value.
                    if (weatherIntensity >= 155) {
                        weatherType = 2;
                        if (weatherIntensity >= 200) {
                            weatherLevel = BitReader.random(3, 4);
                            break;
                        }
                        weatherLevel = BitReader.random(1, 2);
                        break;
                    }
                    weatherType = 0;
                    break;
                }
            }
        }
        // The counts follow weatherLevel whether or not it rains, so weatherLevel must remain a
        // valid WeatherConfig index.
        dropCount = WeatherConfig.dropCounts[weatherLevel];
        splashCount = WeatherConfig.splashCounts[weatherLevel];
    }

    /**
     * Draws rain lines and road splashes, moving them one step when animate is set. Nothing is
     * drawn unless weatherType and weatherLevel are both non-zero, and only type 2 has drawing.
     */
    private static void drawWeather(Graphics graphics, boolean animate) {
        if (weatherType != 0 && weatherLevel != 0) {
            updateProjection();
            if (weatherType == 2) {
                // Only the nearest visible segment decides whether the whole rain layer is
                // skipped.
                int segmentIndex = visibleSegments[0];
                byte type;
                // no rain on covered segments
                if (((type = segmentTypes[segmentIndex]) & 0xc0) == 192) {
                    return;
                }
                for (int drop = 0; drop < dropCount; drop++) {
                    // A drop is drawn only once it is below y 20, as a line slanted by dropDx
                    // whose length is BitReader.random(15, 20) less dropDx.
                    if (drop < dropCount && dropY[drop] > 20) {
                        graphics.setColor(dropColors[dropColor[drop]]);
                        int length = BitReader.random(15, 20) - dropDx[drop];
                        graphics.drawLine(dropX[drop], dropY[drop], dropX[drop] + dropDx[drop], dropY[drop] + length);
                    }
                    // Each step moves the drop by dropDx sideways, adds 2 to its fall speed and
                    // moves it down. A drop leaving the 132-pixel width or passing y 156 is
                    // respawned.
                    if (animate) {
                        dropX[drop] += dropDx[drop];
                        dropDy[drop] += 2;
                        dropY[drop] += dropDy[drop];
                        if (dropX[drop] < 0 || dropX[drop] > 132 || dropY[drop] > 156) {
                            resetDrop(drop);
                        }
                    }
                    // Splashes share the drop loop, so only indices below both dropCount and
                    // splashCount are handled.
                    if (drop < splashCount) {
                        short segment = splashSegment[drop];
                        int depth;
                        // The splash point is moved along its segment by splashZ >> 12 and
                        // projected: x is centred on 66 and scaled by focalLength / depth, and y
                        // is measured up from horizonY. Points with a depth of 0 or less are
                        // neither drawn nor animated.
                        if ((depth = (segmentDz[segment] * splashZ[drop] >> 12) + segmentZ[segment]) > 0) {
                            int screenX = 66 + ((segmentDx[segment] * splashZ[drop] >> 12) + splashX[drop] + segmentX[segment]) * focalLength / depth;
                            int height = (segmentDy[segment] * splashZ[drop] >> 12) + segmentY[segment];
                            int screenY = horizonY - height * focalLength / depth;
                            Actor.splashSprite.drawAnimFrame(screenGraphics, 2, splashFrame[drop], screenX, screenY, 0);
                            if (animate) {
                                // Frames 0 and 1 are shown, then the splash respawns at a new
                                // spot.
                                splashFrame[drop]++;
                                if (splashFrame[drop] == 2) {
                                    resetSplash(drop);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }
}
