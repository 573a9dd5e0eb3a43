/*
 * Holds the game's screen and session state in static fields and provides the drawing, menu and
 * race-setup routines that use it. Each frame, visible actors go into per-segment draw buckets
 * ahead of a base segment (insertActor), and resetGame rebuilds the race state for the mode in
 * gameState. Menus form a stack: openSubmenu pushes the current menu id into countArray at
 * menuDepth, goBack pops it, and cursorPos and dirty are indexed by menu level. Static menu
 * screens are drawn once into bufferImage between pushBuffer and popBuffer, then blitted each
 * frame before the live cursor. Input is read from keyState, where a negative entry counts as a
 * press.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    static final int[][] defaultFlags;
    private static boolean confirmPending;
    private static int confirmState;
    static Graphics graphics;
    /**
     * Key table read by index; every shown check treats a negative value as "pressed", so index 19
     * acts as back and 15, 18 and 6 as confirm.
     */
    static byte[] keyState;

    private static int frameCounter;
    private static int screenId;
    static boolean allUnlocked;
    private static boolean helpOpen;
    /**
     * Target for off-screen drawing; pushBuffer swaps it into graphics so the ordinary draw
     * helpers render into bufferImage.
     */
    private static Graphics bufferGraphics;
    private static Image bufferImage;

    /**
     * Saves the screen Graphics while drawing is redirected; it holds only one level, so
     * pushBuffer calls must not nest.
     */
    private static Graphics previousGraphics;
    private static Sprite currentMenu2;
    private static byte[] loadedData;
    /**
     * Cursor index per menu level; enterMenu resets the first 10 slots.
     */
    private static int[] cursorPos;
    private static boolean menuDirty;
    private static boolean inputEnabled;
    /**
     * Per-level redraw flags; when set, the menu rebuilds its buffered background on the next
     * frame.
     */
    private static boolean[] dirty;
    /**
     * Stack of parent menu ids, indexed by menuDepth, used by openSubmenu and goBack.
     */
    private static int[] countArray;
    private static int menuDepth;
    private static int currentMenu;
    static byte[] playerState;
    static int gameState;
    private static boolean hasBonus;
    static boolean paused;
    static int[] counters;
    private static int[] currentValues;
    private static byte[][] equippedItems;
    private static int[][] colorPalette;
    private static short[][] baseValues;
    private static boolean confirmPending2;
    private static boolean soundOn;
    private static int level;
    private static int coins;
    static int progress;
    static int score;
    static int scale;
    static int combo;
    private static int flashTimer;
    private static int flashTime;
    private static long elapsedTime;
    static int flags;
    private static int animStart;
    private static int animEnd;
    private static int animStep;
    private static int animDir;
    private static int barDrawnC;
    private static int cameraMode;
    private static int hitHeight;
    private static int bannerTimer;
    static boolean paused2;
    static Sprite[] sprites;
    private static int fadeAlpha;
    private static int mapPosB;
    private static int cursorOffsetX;
    private static int cursorOffsetY;
    private static int[] chainB;
    private static int chainCount;
    private static int chainIndex;
    private static int chainLength;
    static int sceneIndex;
    private static Sprite[] fonts;
    static Sprite currentScene;
    private static int dialogIndex;
    private static int pauseTimer;
    private static boolean dialogOpen;
    private static byte[] dialogExtra;
    private static Sprite dialogObject;
    static int cameraX;
    private static int cameraHeight;
    static int cursorY2;
    private static int dialogMode;
    private static int baseAngle;
    private static int dialogTimer;
    static int stepCounter;
    private static int accumulatedOffset;
    private static int playerOffset;
    private static int heightOffset;
    static int baseX;
    static int baseY;
    static int frameCounter2;
    static int horizonY;
    private static int cardX;
    private static int cardY;
    private static int cardWidth;
    private static int cardHeight;
    private static int fadeE;
    private static int fadeF;
    private static int cameraZ;
    static int cellWidth;
    static int cellHeight;
    static byte difficulty;
    static int dashTimer;
    static int charSpacing;
    static int bitCount;
    static int baseline;
    static int segmentCount;
    static int[] angleStep;
    static int countA;
    static boolean autoPlayFlag;
    static int branchId;
    static short[][] mapTiles;
    static int[] intsA;
    static int[] intsB;
    /**
     * Element 0 is the base segment that insertActor measures bucket distance from.
     */
    private static int[] drawSegment;
    static int[] intsE;
    /**
     * Number of actors currently held in each row of actorGrid.
     */
    private static short[] bucketCounts;
    private static Actor[][] actorGrid;
    /**
     * Despite its name, used as the fill count for each row of actorGridB.
     */
    private static short[] bulletTimers;
    private static Actor[][] actorGridB;
    static int[] frameIndexes;
    static Actor player;
    static Actor actorA;
    static boolean crashed;
    static int gravity;
    static Actor actorB;
    static Actor actorC;
    static Actor actorD;
    static Actor actorE;
    static Actor[] actors;
    static int rank;
    static int elapsedScore;
    private static int serverState;
    private static int retryCount;
    private static String message;
    private static int messageTimer;
    static long bestTime;
    private static int comboCount;
    private static int bestCombo;
    private static int introTimer;
    static boolean exploded;
    private static int bonusBase;
    private static boolean bonusActive;
    static int animTick;
    static boolean hasLeader;
    private static int[] itemStatus;
    private static String enteredName;
    private static int[] keypadCodes;
    private static byte[] byteTableB;
    private static byte[] byteTableC;
    private static byte[][] achievementFlags;
    private static int[][] cachedImages;
    private static int cheatLength;
    private static int barWidth;
    private static boolean audioReady;


    // Puts a visible actor into its segment's draw bucket, kept sorted by position.
    private static void insertActor(Actor a) {
        if (!a.active) {
            return;
        }
        int bi;
        // Bucket index is how many segments ahead of the base segment the actor is, wrapped around
        // the track; e.g. segmentCount 100, base 98, actor segment 2 gives -96 + 100 = 4.
        if ((bi = a.segment - drawSegment[0]) < 0) {
            bi += segmentCount;
        }
        // Buckets 0 to 6 take any actor; bucket 7 takes only actors whose segmentPos is before
        // stepCounter; actors farther ahead are not drawn.
        if (bi < 7 || bi == 7 && a.segmentPos < stepCounter) {
            if (a.isVisibleAt(bi)) {
                int n;
                short n2 = bucketCounts[bi];
                Actor[] array;
                // A full bucket skips the sorted insert, though the actor can still enter the
                // secondary list below.
                if (n2 < (array = actorGrid[bi]).length) {
                    n = 0;
                    // Rows are kept in descending segmentPos, and ties go after existing entries;
                    // e.g. [900, 500, 100] with a new 500 stops at n = 2, giving [900, 500, 500,
                    // 100].
                    while (n < n2 && array[n].segmentPos >= a.segmentPos) {
                        ++n;
                    }
                    // Shifts the tail one slot right to open index n.
                    for (int j = n2; j > n; --j) {
                        array[j] = array[j - 1];
                    }
                    array[n] = a;
                    bucketCounts[bi]++;
                }
                // Kinds 0 and 4 are also appended, unsorted and in arrival order, to the secondary
                // grid for this bucket.
                if (a.kind == 0 || a.kind == 4) {
                    actorGridB[bi][bulletTimers[bi]] = a;
                    bulletTimers[bi]++;
                }
            }
        }
    }


    /**
     * Rebuilds all per-race state for the mode in gameState. Modes 2 and 3 keep actorA, actorB,
     * actorD and actorE as they are, skip traffic and place the player at -7168. Mode 4 starts
     * with 30000 score, and mode 5 sets a bonus base. The order matters: counters are cleared
     * before mode 4 adds to counters[13], and scale is final before the animation values copy it.
     */
    private static void resetGame() {
        cameraX = 128;
        cameraHeight = 1080;
        cameraZ = 0;
        hasBonus = false;
        paused = false;
        for (int i2 = 0; i2 < 2; i2++) {
            actors[i2].active = false;
        }
        // Modes 2 and 3 keep these actors; actorC and actors[0..1] are always switched off.
        if (gameState != 2 && gameState != 3) {
            actorA.active = false;
        }
        if (gameState != 2 && gameState != 3) {
            actorD.active = false;
        }
        if (gameState != 2 && gameState != 3) {
            actorB.active = false;
        }
        actorC.active = false;
        if (gameState != 2 && gameState != 3) {
            actorE.active = false;
        }
        player.placeAt(0, segmentCount - 1, 1023, 0);
        player.speed = 0;
        player.turnRate = 0;
        player.active = true;
        Actor.spawnCount = 0;
        Actor.targetIndex = -1;
        dialogMode = 0;
        baseAngle = 0;
        dialogTimer = player.segment;
        // The camera trails the player by 640 units within a 1024-unit segment; e.g. segmentPos
        // 100 gives -540, which becomes 484 in the previous segment, wrapping from segment 0 to
        // segmentCount - 1.
        stepCounter = player.segmentPos - 640;
        accumulatedOffset = player.lateralPos;
        playerOffset = 0;
        baseX = 0;
        baseY = 0;
        if (stepCounter < 0) {
            stepCounter += 1024;
            if (--dialogTimer < 0) {
                dialogTimer += segmentCount;
            }
        }
        cardX = 0;
        cardHeight = 0;
        horizonY = 120;
        progress = 0;
        Actor.speedScale = 4096;
        Actor.gripScale = 4096;
        int n4;
        // Fixed point with 4096 as 1.0: combo = 4096 / (1 + currentValues[4]/4096). E.g. base 100
        // with currentValues[4] 4096 gives n3 = 200 and combo = 409600 / 200 = 2048, one half.
        int n3 = ((n4 = baseValues[playerState[0]][3]) + (n4 * currentValues[4] >> 12));
        combo = (n4 << 12) / n3;
        scale = 1024;
        score = 0;
        comboCount = 0;
        bestCombo = 0;
        introTimer = 0;
        exploded = false;
        accumulatedOffset = player.lateralPos;
        dialogIndex = 0;
        flashTime = -1;
        flashTimer = 0;
        crashed = autoPlayFlag;
        gravity = 16384;
        countA = 7;
        // The first three lanes get a gap of 30*branchId/128 and the rest 20*branchId/128
        // (branchId 128 gives 30 and 20); both columns start equal.
        for (int i3 = 0; i3 < 7; i3++) {
            if (i3 < 3) {
                Actor.laneGaps[i3][1] = 30 * branchId >> 7;
            } else {
                Actor.laneGaps[i3][1] = 20 * branchId >> 7;
            }
            Actor.laneGaps[i3][0] = Actor.laneGaps[i3][1];
        }
        if (gameState != 2 && gameState != 3) {
            Actor.spawnTraffic();
        }
        // Starting rank per mode: 5 gives 1, 3 gives 0, 2 gives 3, and any other mode starts last
        // at countA (7).
        if (gameState == 5) {
            rank = 1;
        } else if (gameState == 3) {
            rank = 0;
        } else if (gameState == 2) {
            rank = 3;
        } else {
            rank = countA;
        }
        randomizeOffsets();
        elapsedTime = 0L;
        for (int i3 = 0; i3 < counters.length; i3++) {
            counters[i3] = 0;
        }
        player.state = 0;
        Actor.lap = 1;
        if (gameState == 5) {
            bonusBase = 20;
        } else if (gameState == 4) {
            score = 30000;
            // Runs after the counter clear above, so counters[13] ends at exactly 30000.
            counters[13] += 30000;
            scale = 4096;
        } else if (gameState == 3) {
            player.placeAt(0, segmentCount - 1, -7168, 0);
            player.topSpeed = 68266;
            bestTime = 0L;
            player.state = -1;
            player.timer = 0;
        } else if (gameState == 2) {
            player.placeAt(0, segmentCount - 1, -7168, 0);
            player.topSpeed = 68266;
            serverState = 0;
            retryCount = 0;
            message = "";
            messageTimer = 0;
            player.state = -1;
            player.timer = 0;
        }

        elapsedScore = 0;
        paused2 = false;
        bannerTimer = 0;
        fadeAlpha = 0;
        cursorOffsetX = -1;
        mapPosB = -1;
        cursorOffsetY = 0;
        for (int i2 = 0; i2 < 1; i2++) {
            chainB[i2] = 0;
        }
        chainCount = 0;
        chainIndex = 0;
        chainLength = 0;
        cardWidth = cardY;
        fadeF = fadeE;
        cardX = 0;
        cardHeight = 0;
        Actor.resetAll();
        pauseTimer = 0;
        dialogOpen = false;
        flags = 0;
        // Copies scale as set above: 4096 in mode 4, otherwise 1024.
        animStart = scale;
        animStep = scale;
        animEnd = scale;
        animDir = 0;
        barDrawnC = 4096;
        cameraMode = rank;
        hitHeight = 1024;
        cursorY2 = 0;
        resetView();
        animTick = 0;
        frameCounter2 = 0;
        heightOffset = 0;
        Actor.eventCount = 0;
        Actor.hitCount = 0;
        bonusActive = false;
        hasLeader = false;
        // Drops the cached image rows and then the array, so they are rebuilt when next needed.
        if (cachedImages != null) {
            for (int i2 = 0; i2 < cachedImages.length; i2++) {
                cachedImages[i2] = null;
            }
            cachedImages = null;
        }
    }

    /**
     * Starts a fresh menu tree rooted at menu n: all level cursors and redraw flags cleared, stack
     * emptied, and menuDirty set so confirm keys are accepted.
     */
    private static void enterMenu(int n) {
        for (int i = 0; i < 10; i++) {
            cursorPos[i] = 0;
            dirty[i] = false;
        }
        menuDepth = 0;
        currentMenu = n;
        menuDirty = true;
    }

    private static void openSubmenu(int n) {
        int n2;
        // Column n+3 of the current menu's row holds the child menu for option n; -1 makes that
        // option act as back.
        if ((n2 = commandTable[currentMenu][n + 3]) == -1) {
            goBack();
            return;
        }
        final int n3 = commandTable[n2][0];
        // The parent is pushed at the old depth before menuDepth grows, so goBack can restore it.
        countArray[menuDepth] = currentMenu;
        setScreen(n3);
        currentMenu = n2;
        ++menuDepth;
    }


    private static void goBack() {
        // At the root (depth 0) back does nothing.
        if (menuDepth > 0) {
            --menuDepth;
            currentMenu = countArray[menuDepth];
            menuDirty = true;
            setScreen(commandTable[currentMenu][0]);
        }
    }

    /**
     * Moves cursorPos[n] over n2 items and reports a confirm press. n3 selects the up key pair
     * (11/3 or 13/5), n4 selects the down pair (12/9 or 14/7), and b enables wrapping. A move only
     * sets dirty[n] and returns false; true means confirm was pressed while menuDirty is set.
     */
    private static boolean handleNavigation(int n, int n2, int n3, int n4, boolean b) {
        // Exceptions from the sound calls are swallowed, so a confirm is still reported when audio
        // fails.
        if (menuDirty && (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0)) {
            try {
                if (inputEnabled) {
                    if (!Resources.isPlaying(0)) {
                        Resources.playSound(7, 0, 1);
                    }
                }
            } catch (Exception ex) {
            }
            return true;
        }
        if ((n3 == 11 || n3 == 3) && (keyState[11] < 0 || keyState[3] < 0)) {
            // With b set, up from the first item wraps to the last; e.g. n2 = 2 moves the cursor
            // from 0 to 1.
            if (cursorPos[n] == 0) {
                if (b) {
                    cursorPos[n] = n2 - 1;
                }
            } else {
                cursorPos[n] = cursorPos[n] - 1;
            }
            dirty[n] = true;
        }
        if ((n3 == 13 || n3 == 5) && (keyState[13] < 0 || keyState[5] < 0)) {
            if (cursorPos[n] == 0) {
                if (b) {
                    cursorPos[n] = n2 - 1;
                }
            } else {
                cursorPos[n] = cursorPos[n] - 1;
            }
            dirty[n] = true;
        }
        if ((n4 == 12 || n4 == 9) && (keyState[12] < 0 || keyState[9] < 0)) {
            // With b set, down from the last item wraps to 0; without it the cursor stays put.
            if (cursorPos[n] == n2 - 1) {
                if (b) {
                    cursorPos[n] = 0;
                }
            } else {
                cursorPos[n] = cursorPos[n] + 1;
            }
            dirty[n] = true;
        }
        if ((n4 == 14 || n4 == 7) && (keyState[14] < 0 || keyState[7] < 0)) {
            if (cursorPos[n] == n2 - 1) {
                if (b) {
                    cursorPos[n] = 0;
                }
            } else {
                cursorPos[n] = cursorPos[n] + 1;
            }
            dirty[n] = true;
        }
        return false;
    }

    /**
     * Clears the 208×208 screen to black, draws the title image and the credit line.
     */
    private static void drawSplash() {
        graphics.setColor(0);
        fillClipped(0, 0, 208, 208);
        currentMenu2.setPalette(1);
        currentMenu2.drawFrame(graphics, 0, 127, 0, 0);
        drawCopyright(false);
    }

    private static void drawCopyright(boolean b) {
        if (b) {
            fonts[0].setPalette(1);
        } else {
            fonts[0].setPalette(0);
        }
        drawText("\u00a9 2008 EXAMPLE GAMES", 0, 104, 196, 17);
    }

    /**
     * Option 0 toggles sound and reapplies the volume; option 1 toggles confirmPending2 and saves
     * it at once. Returns true only when a confirm key caused a toggle.
     */
    private static boolean handleToggle(int n) {
        boolean b = false;
        if (n == 0) {
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                soundOn = !soundOn;
                applyVolume();
                b = true;
            }
        } else if (n == 1) {
            if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
                confirmPending2 = !confirmPending2;
                b = true;
                saveState();
            }
        }
        return b;
    }

    private static void pushBuffer() {
        previousGraphics = graphics;
        graphics = bufferGraphics;
    }


    private static void popBuffer() {
        graphics = previousGraphics;
        previousGraphics = null;
    }

    private static void drawBackground() {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static boolean ensureLoaded(int n, int n2) {
        boolean b = false;
        final Sprite sprite;
        // The sprite comes from column 2 of the row n; image set n2 is built when the set array,
        // the row or its first image is missing, and true reports that a build happened.
        if ((sprite = sprites[defaultFlags[n][2]]).images == null || sprite.images[n2] == null || sprite.images[n2][0] == null) {
            sprite.buildImages(n2, 0, 0, -1);
            b = true;
        }
        return b;
    }


    private static void unloadImages(int n) {
        final Sprite sprite;
        if ((sprite = sprites[defaultFlags[n][2]]).images == null) {
            return;
        }
        // Clears only the first image of each set from 0 through colorPalette[n].length inclusive,
        // keeping the set arrays.
        for (int i = 0; i <= colorPalette[n].length; ++i) {
            if (sprite.images[i] != null) {
                sprite.images[i][0] = null;
            }
        }
    }

    private static boolean drawOptionMenu(final int n) {
        // The buffered background is rebuilt only when this level is dirty or allUnlocked is set;
        // allUnlocked also resets the cursor and is consumed here.
        if (dirty[n] || allUnlocked) {
            if (allUnlocked) {
                cursorPos[n] = 0;
            }
            allUnlocked = false;
            dirty[n] = false;
            pushBuffer();
            setClipRect(0, 0, 208, 208);
            drawSplash();
            graphics.setColor(0);
            graphics.fillRect(0, 60, 208, 90);
            final String wrapText;
            // Screen 34 shows prompt string 225; any other screen shows string 5.
            if (screenId == 34) {
                wrapText = wrapText(Resources.getString(225), 2, 188);
            } else {
                wrapText = wrapText(Resources.getString(5), 2, 188);
            }
            fonts[2].setPalette(0);
            measureText(wrapText, 2, 104, 70, 17);
            showMessage(2, 1, 0);
            popBuffer();
            setClipRect(0, 0, 208, 208);
            dirty[n] = false;
        }
        drawBackground();
        // Options are redrawn every frame so the highlight follows the cursor: label 13 at y 115,
        // label 14 at y 129.
        for (int i = 0; i < 2; ++i) {
            if (cursorPos[n] == i) {
                fonts[0].setPalette(1);
            } else {
                fonts[0].setPalette(0);
            }
            drawLabel((i == 1) ? 14 : 13, 0, 94, 115 + i * 14, 6);
        }
        drawCursor(true, 45, 115 + cursorPos[n] * 14 - 3, true);
        // Back is treated as choosing the first option: the cursor resets to 0 and true is
        // returned.
        if (keyState[19] < 0) {
            cursorPos[n] = 0;
            return true;
        }
        return handleNavigation(n, 2, 11, 12, true);
    }


    private static void loadPortrait() {
        int id;
        // A negative character slot means none is chosen, and portrait sprite 32 is used instead.
        if (playerState[4] >= 0) {
            id = GameData.characterTable[playerState[4]][1];
        } else {
            id = 32;
        }
        // Reuses a sprite already in the table; otherwise loads one and builds its first image
        // set.
        if (sprites != null && sprites[id] != null) {
            dialogObject = sprites[id];
            return;
        }
        (dialogObject = loadSprite(id, false, 0, -1)).buildImages(0, 0, -1, -1);
    }


    private static void drawPortraitPanel() {
        setClipRect(0, 0, 208, 208);
        graphics.setColor(14607345);
        fillClipped(0, 0, 208, 208);
        if (dialogObject != null) {
            dialogObject.setPalette(0);
            dialogObject.drawFrame(graphics, 0, 0, 208, 0);
        } else {
            // Without a loaded portrait, the fallback reads character 1 when no character is
            // chosen.
            final byte b = playerState[4] < 0 ? (byte) 1 : playerState[4];
            final int n = GameData.characterTable[b][1];
            sprites[n].setPalette(0);
            sprites[n].drawFrame(graphics, 0, 0, 208, 0);
        }
        fonts[0].spacing = 0;
        if (dialogExtra != null) {
            measureTextBytes(dialogExtra, 0, 104, 69, 3);
        }
        int n2 = 30;
        int n3 = 104;

        graphics.setColor(0);
        // Outlines the progress bar and fills its 100×2 track at (54, 29); drawProgressBar paints
        // over that track.
        graphics.drawRect(53, 28, 101, 3);
        graphics.setColor(4737096);
        fillClipped(54, 29, 100, 2);
        fonts[0].setPalette(0);
        drawTextBytes(loadedData, 0, 104, 26, 33);
    }


    /**
     * Fills n3/n4 of the 100-pixel track; e.g. 3 of 12 gives 25 pixels. Nothing is drawn when n3
     * is zero or negative.
     */
    private static void drawProgressBar(int n, int n2, int n3, int n4) {
        if (n3 > 0) {
            graphics.setColor(16747057);
            fillClipped(54, 29, n3 * 100 / n4, 2);
        }
    }


    private static void loadMessage() {
        dialogExtra = null;
        // Picks a random message id between 247 and 254 and wraps it to 138 pixels for the
        // portrait panel.
        dialogExtra = wrapTextBytes(Resources.getTextBytes(Resources.randomBetween(247, 254)), 0, 138);
    }

    /**
     * Sets the same flag that option 1 of handleToggle flips.
     */
    private static void markDirty() {
        confirmPending2 = true;
    }


    /**
     * Draws the full-screen panel: a black area from y 25 to n3 with a dark diagonal, header
     * frames, the title, and optional icon n. b adds a bottom-edge frame, b2 adds the level bar,
     * and s and s2 become the soft-key labels. All drawing goes to the static graphics field.
     */
    private static void drawInfoPanel(final Graphics graphics, final String text, final int n, final int n2, final int n3, final String s, final String s2, final boolean b, final boolean b2) {
        if (n2 >= 0) {
            sprites[34].drawFrame(GameScreen.graphics, n2, 104, 0, 0);
        }
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, 25, 208, n3 - 25);
        GameScreen.graphics.setColor(1585208);
        GameScreen.graphics.fillTriangle(0, 25, 0, n3, 208, n3);
        sprites[34].drawFrame(GameScreen.graphics, 3, 104, n3, 0);
        sprites[34].drawFrame(GameScreen.graphics, 1, 104, 0, 0);
        fonts[1].setPalette(0);
        drawText(text, 1, 121, 15, 3);
        if (n >= 0) {
            sprites[34].drawFrame(GameScreen.graphics, n, 13, 13, 0);
        }
        if (b) {
            sprites[34].drawFrame(GameScreen.graphics, 0, 104, n3 - 3, 0);
        }
        if (b2) {
            // Bar showing progress between the current and the next level threshold.
            sprites[34].drawFrame(GameScreen.graphics, 2, 104, 195, 0);
            // Levels above 29 reuse the last threshold pair.
            final int n4 = (level < 30) ? level : 29;
            // Target fill is the share of the way from one threshold to the next over 208 pixels;
            // e.g. thresholds 100 and 300 with cheatLength 200 give 208*100/200 = 104.
            final int n5 = 208 * (cheatLength - keypadCodes[n4 - 1]) / (keypadCodes[n4] - keypadCodes[n4 - 1]);
            GameScreen.graphics.setColor(7639706);
            GameScreen.graphics.fillRect(0, 174, 208, 5);
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(1, 175, 206, 3);
            GameScreen.graphics.setColor(6610664);
            GameScreen.graphics.fillRect(1, 175, barWidth - 2, 3);
            // The animated tip is shown at the drawn width while it is still below the target and
            // audio is ready.
            if (barWidth < n5 && audioReady) {
                final int frameCount = sprites[34].getFrameCount(0);
                sprites[34].drawAnimFrame(GameScreen.graphics, 0, animTick % frameCount, barWidth, 175, 0);
            }
            // Seven tick marks split the bar into eight 26-pixel sections.
            for (int i = 1; i < 8; ++i) {
                graphics.setColor(7639706);
                graphics.fillRect(i * 26, 175, 1, 3);
            }
            fonts[1].setPalette(1);
            drawText(Resources.getString(175), 1, 178, 183, 24);
            drawText(String.valueOf(level), 1, 193, 183, 20);
            fonts[1].setPalette(2);
            drawText(formatNumber(coins), 1, 10, 183, 20);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 195, 208, 13);
        final String s4 = s2;
        final String s5 = s;
        drawMessagesAt(s, s4, 0);
    }


    /**
     * Draws a centered confirm box and handles its keys. It returns 0 while waiting; 2 on back, or
     * on confirm in mode 1; and on confirm in mode 0, confirmState (1 or 2). The box left edge is
     * (208 - width) >> 1, e.g. width 160 gives 24.
     */
    private static int drawDialog(final String s, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(16777215);
        graphics.fillRect(208 - n3 >> 1, n2, n3, n4);
        graphics.setColor(0);
        graphics.fillRect((208 - n3 >> 1) + 1, n2 + 1, n3 - 2, n4 - 2);
        fonts[0].setPalette(1);
        measureText(s, 0, 104, n2 + 10, 17);
        int n5 = n2 + n4 - 25;
        int n6;
        n6 = n5 - 2;
        fonts[0].setPalette(1);
        if (n == 0) {
            drawLabel(14, 0, 104, n5, 17);
            n5 += 12;
            drawLabel(13, 0, 104, n5, 17);
            // confirmState 1 points at the first row (label 14) and 2 at the row 12 pixels lower
            // (label 13).
            n6 += (confirmState - 1) * 12;
        } else if (n == 1) {
            drawLabel(0, 0, 104, n5, 17);
        }
        sprites[49].drawFrame(graphics, 7, 55, n6, 0);
        if (keyState[19] < 0) {
            confirmPending = false;
            return 2;
        }
        // No confirm key is down, so only the selection can change this frame.
        if (keyState[15] >= 0 && keyState[18] >= 0 && keyState[6] >= 0) {
            // By operator precedence, the up keys toggle only in mode 0, but the down keys 12 and
            // 9 toggle in any mode; 3 - confirmState swaps 1 and 2.
            if (n == 0 && (keyState[11] < 0 || keyState[3] < 0) || keyState[12] < 0 || keyState[9] < 0) {
                confirmState = 3 - confirmState;
            }
            return 0;
        }
        confirmPending = false;
        if (n == 1) {
            return 2;
        }
        return confirmState;
    }


    /**
     * The left label is string n, or nothing when n is negative; the right label is always string
     * 1. Lookup failures are ignored.
     */
    private static void showMessage(int n, final int n2, final int n3) {
        try {
            drawMessagesAt((n < 0) ? null : Resources.getString(n), Resources.getString(1), 0);
        } catch (Exception ex) {
        }
    }


    private static void drawMessages(final String s, final String s2) {
        drawMessagesAt(s, s2, 0);
    }


    /**
     * Draws the right label at the bottom-right corner and the left label at the bottom-left, each
     * on its corner frame; a null string skips that side.
     */
    private static void drawMessagesAt(final String text, final String s, final int n) {
        fonts[0].setPalette(n);
        if (text != null) {
            sprites[49].drawFrame(graphics, 4, 208, 208, 0);
            drawText(text, 0, 193, 205, 40);
        }
        if (s != null) {
            sprites[49].drawFrame(graphics, 5, 0, 208, 0);
            drawText(s, 0, 15, 205, 36);
        }
    }


    /**
     * Frames 0/1 are the selected cursor and 2/3 the other; with blinking on, the frame switches
     * every 4 ticks, e.g. frameCounter 5 gives 5 % 8 = 5, so frame 1 when b is set.
     */
    private static void drawCursor(final boolean b, final int n, final int n2, final boolean b2) {
        int n3 = b ? 0 : 2;
        if (b2) {
            n3 = ((frameCounter % 8 < 4) ? 2 : 3);
            if (b) {
                n3 = ((frameCounter % 8 < 4) ? 0 : 1);
            }
        }
        sprites[49].drawFrame(graphics, n3, n, n2, 0);
    }


    private static void drawItemList() {
        byte b;
        b = playerState[0];
        // helpOpen forces a cursor reset and a full rebuild, including the portrait and new-item
        // markers.
        if (helpOpen) {
            cursorPos[menuDepth] = 0;
        }
        if (helpOpen || dirty[menuDepth]) {
            pushBuffer();
            if (helpOpen) {
                // -1 means no marker; 0 marks a category with a flagged entry, later turned into
                // an x position.
                for (int j = 0; j < 4; ++j) {
                    itemStatus[j] = -1;
                }
                // Both this scan and the achievement scan skip index 0; break in the achievement
                // scan leaves only the inner loop.
                for (int i = 1; i < byteTableB.length; ++i) {
                    if (byteTableB[i] == 1) {
                        itemStatus[0] = 0;
                        break;
                    }
                }
                for (int i = 0; i < achievementFlags.length; ++i) {
                    for (int k = 1; k < achievementFlags[i].length; ++k) {
                        if (achievementFlags[i][k] == 1) {
                            itemStatus[1] = 0;
                            break;
                        }
                    }
                }
                for (int i = 0; i < byteTableC.length; ++i) {
                    if (byteTableC[i] == 1) {
                        itemStatus[2] = 0;
                        break;
                    }
                }
                drawInfoPanel(graphics, new StringBuffer().append(Resources.getString(162)).append("\n").toString(), 13, 11, 75, Resources.getString(2), Resources.getString(1), false, true);
                fonts[1].setPalette(0);
                fonts[1].drawString(graphics, enteredName, 100, 15, 1);
                final int n = defaultFlags[b][4];
                final int n2 = defaultFlags[b][2];
                sprites[n2].setPalette(equippedItems[b][0]);
                sprites[n2].drawFrame(graphics, 0, 135, 75, 0);
                sprites[50].drawFrame(graphics, n, 50, 58, 0);
                // A positive column 5 adds an overlay frame, placed at the main sprite's anchor
                // offset from (135, 75).
                if (defaultFlags[b][5] > 0) {
                    final int c = sprites[n2].getAnchorY(0, 0);
                    final int b2 = sprites[n2].getAnchorX(0, 0);
                    sprites[8].setPalette(equippedItems[b][1]);
                    sprites[8].drawFrame(graphics, defaultFlags[b][5], b2 + 135, c + 75, 0);
                }
            }
            int i = 87;
            for (int k = 0; k < GameData.menuLabels.length; ++k) {
                int n3 = 1;
                if (cursorPos[menuDepth] == k) {
                    n3 = 0;
                }
                fonts[1].setPalette(n3);
                drawLabel(GameData.menuLabels[k], 1, 80, i, 6);
                if (itemStatus[k] == 0) {
                    // After the label is drawn, the marker moves just past its text: 80 + measured
                    // width + 4.
                    itemStatus[k] = 80 + Sprite.lastTextWidth + 4;
                }
                sprites[34].drawFrame(graphics, GameData.menuIcons[k], 63, i + 2, 0);
                i += 21;
            }
            final boolean[] dirty = GameScreen.dirty;
            final int menuDepth = GameScreen.menuDepth;
            // Clears the redraw flag for the current level so the rebuild runs once.
            dirty[menuDepth] = (GameScreen.dirty[menuDepth] = false);
            popBuffer();
        }
        drawBackground();
        for (int j = 0; j < GameData.menuLabels.length; ++j) {
            // Markers blink at the stored x, 5 ticks on and 5 off.
            if (itemStatus[j] > 0 && frameCounter % 10 < 5) {
                sprites[34].drawFrame(graphics, 25, itemStatus[j], 87 + j * 21 - 4, 0);
            }
        }
        drawCursor(true, 25, 87 + cursorPos[menuDepth] * 21 + 2, true);
        // Confirm opens the child menu of the highlighted row; back pops one level.
        if (handleNavigation(menuDepth, GameData.menuLabels.length, 11, 12, true)) {
            openSubmenu(cursorPos[menuDepth]);
        }
        if (keyState[19] < 0) {
            goBack();
        }
    }
}
