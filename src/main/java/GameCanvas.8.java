/*
 * Holds the whole game's state in static fields and drives race setup, menu navigation and menu
 * and loading-screen drawing from them. startLevel rebuilds every race variable for the current
 * gameMode; menus move through menuGraph, with a stack of visited menu ids so menuBack can return.
 * Input comes from the keys array, where a negative entry counts as pressed. Drawing goes to
 * whatever gfx currently points at, which beginBuffer swaps to an off-screen image until endBuffer
 * restores it. Static screens are drawn into that buffer only when marked dirty, and the buffer is
 * copied out every frame with animated parts drawn on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every method here shares one set of game, menu and drawing state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final int[][] areaTable;
    static final int[][] transitionTable;
    static final int[][] characterInfo;
    static final int[] offsetTable;
    static boolean dialogOpen;
    /**
     * Holds 1 or 2 for the two dialog options; updateDialogBox flips it with 3 - dialogChoice and
     * returns it on confirm.
     */
    static int dialogChoice;
    /**
     * Current drawing target; beginBuffer points it at bufferGfx and endBuffer puts the screen
     * graphics back.
     */
    static Graphics gfx;
    /**
     * Per-key state read as pressed when negative; confirm is any of 15, 19 or 6 and back is 18
     * throughout this code.
     */
    static byte[] keys;
    static boolean suspended;
    static boolean interrupted;
    static int tick;
    static int gameState;
    static boolean menuReset;
    static boolean introShown;
    static boolean menuEnter;
    static boolean exitRequested;
    static int stateTimer;
    static Graphics bufferGfx;
    static Image buffer;
    /**
     * Single save slot for gfx, so beginBuffer calls cannot be nested without losing the screen
     * graphics.
     */
    static Graphics savedGfx;
    static int bufferX;
    static int bufferY;
    static Image logo;
    static Sprite backgroundSprite;
    static Sprite cornerAnim;
    static byte[][] textTable;
    static Image[] images;
    static byte[] loadingText;
    /**
     * Cursor position per menu slot; index is the menu or depth number passed by the caller,
     * limited to 10 slots.
     */
    static int[] menuCursor;
    static boolean menuActive;
    static boolean menuSound;
    static boolean[] menuDirty;
    /**
     * Menu ids pushed by selectMenuItem and popped by menuBack; menuDepth is the next free slot.
     */
    static int[] menuStack;
    static int menuDepth;
    static int menuId;
    static byte[] selection;
    static int gameMode;
    static boolean finishReached;
    static boolean finishPassed;
    static int[] stats;
    static int[] scoreTable;
    static int[] upgrades;
    static byte[][] characterPalettes;
    static int[][] characterFrames;
    static short[][] characterStats;
    static int menuResult;
    static boolean soundOn;
    static boolean musicOn;
    static int playerLevel;
    static int[] collectionCounts;
    static byte[][] trackStatus;
    static int money;
    static int distance;
    static int boostEnergy;
    static int speedFactor;
    static int speedRatio;
    static int comboCount;
    static int comboTarget;
    static long elapsedTime;
    static int speedTimer;
    static int targetSpeed;
    static int displaySpeed;
    static int lastSpeed;
    static int speedDelta;
    static int scale;
    static int rivalsLeft;
    static int zoom;
    static int crashCount;
    static boolean crashed;
    static Sprite[] sprites;
    static int trickState;
    static int trickId;
    static int lastTrick;
    static int trickTimer;
    static int[] trickScores;
    static int airTime;
    static int jumpHeight;
    static int landTimer;
    static Sprite[] fonts;
    static int checkpoint;
    static int checkpointTimer;
    static boolean checkpointHit;
    static byte[] hintText;
    static Sprite loadingSprite;
    static int cameraHeight;
    static int cameraDistance;
    static int shakeAmount;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int cameraSegment;
    static int cameraPos;
    static int cameraLane;
    static int cameraTilt;
    static int cameraSway;
    static int cameraVelX;
    static int cameraVelY;
    static int cameraTimer;
    static int horizon;
    static int weatherTimer;
    static int skyColor;
    static int currentSkyColor;
    static int fogTimer;
    static int groundColor;
    static int currentGroundColor;
    static int finishTimer;
    static int segmentCount;
    static int maxRivals;
    static boolean ghostEnabled;
    static int difficulty;
    static Entity player;
    static Entity ghost;
    static boolean ghostActive;
    static int ghostDistance;
    static Entity pickup;
    static Entity marker;
    static Entity helper;
    static Entity target;
    static Entity[] obstacles;
    static int rivalCount;
    static int rank;
    static int challengeScore;
    static int challengeBest;
    static String challengeName;
    static int challengeTimer;
    static long trialTime;
    static int bonusCount;
    static int bonusTimer;
    static int bonusValue;
    static boolean bonusActive;
    static int timeLimit;
    static boolean levelComplete;
    static int frameCount;
    static boolean resultShown;
    /**
     * Per profile row: -1 means no flashing marker, 0 means one is pending until the label is
     * drawn, and a positive value is the marker's x position.
     */
    static int[] newMarkers;
    public static String playerName;
    static int[] savedValues;
    static int playCount;
    static final int[] levelThresholds;
    static byte[] itemStatus;
    static byte[] trophyStatus;
    static byte[][] upgradeStatus;
    static int[][] replayData;
    static int experience;
    static int xpBarWidth;
    static boolean xpBarGrowing;

    private static void startLevel() throws Exception {
        // playCount is copied from the saved values before anything else so later code sees this
        // run's count.
        playCount = savedValues[0];
        if (playCount >= 140) {
            Util.randomInt(0, 100);
        }
        prepareLevel();
        // Camera and finish state are reset before any entity is placed so nothing from the last
        // race carries over.
        cameraHeight = 128;
        cameraDistance = 1080;
        finishTimer = 0;
        finishReached = false;
        finishPassed = false;
        for (int n = 0; n < 2; n++) {
            obstacles[n].active = false;
        }
        // Modes 2 and 3 keep the ghost, helper, pickup and target as they were; every other mode
        // switches them off.
        if (gameMode != 2 && gameMode != 3) {
            ghost.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            helper.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            pickup.active = false;
        }
        marker.active = false;
        if (gameMode != 2 && gameMode != 3) {
            target.active = false;
        }
        // Player starts in the last segment at offset 1023; modes 2 and 3 place it again further
        // below.
        player.place(0, segmentCount - 1, 1023, 0);
        player.speed = 0;
        player.steer = 0;
        player.active = true;
        Entity.hitCount = 0;
        Entity.lastHit = -1;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraSegment = player.x;
        // The camera trails the player by 640 units; with an offset of 1023 it sits at 383 in the
        // same segment.
        cameraPos = player.offset - 640;
        cameraLane = player.z;
        cameraTilt = 0;
        cameraVelX = 0;
        cameraVelY = 0;
        // the camera starts behind the player, possibly in the previous segment
        if (cameraPos < 0) {
            // Example: an offset of 300 gives -340, which becomes 684 in the previous segment;
            // segment 0 wraps to segmentCount - 1.
            cameraPos += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        weatherTimer = 0;
        fogTimer = 0;
        horizon = 88;
        distance = 0;
        Entity.scaleX = 4096;
        Entity.scaleY = 4096;
        // Speeds use 4096 as 1.0; e.g. baseSpeed 100 with upgrades[4] 2048 gives topSpeed 150 and
        // speedRatio 100 * 4096 / 150 = 2730.
        short baseSpeed = characterStats[selection[0]][3];
        int topSpeed = baseSpeed + (baseSpeed * upgrades[4] >> 12);
        speedRatio = baseSpeed * 4096 / topSpeed;
        speedFactor = 1024;
        boostEnergy = 0;
        bonusCount = 0;
        bonusTimer = 0;
        bonusValue = 0;
        bonusActive = false;
        cameraLane = player.z;
        checkpoint = 0;
        comboTarget = -1;
        comboCount = 0;
        ghostActive = ghostEnabled;
        ghostDistance = 16384;
        maxRivals = 7;
        for (int n = 0; n < 7; n++) {
            // Multiplication runs before the shift, so difficulty 128 gives speeds 30 for the
            // first three rivals and 20 for the rest; difficulty 64 halves them to 15 and 10.
            Entity.aiSpeeds[n][1] = (n < 3 ? 30 : 20) * difficulty >> 7;
            Entity.aiSpeeds[n][0] = Entity.aiSpeeds[n][1];
        }
        if (gameMode != 2 && gameMode != 3) {
            Entity.resetTraffic();
        }
        // Mode 5 races one rival, mode 3 none, mode 2 three, and all other modes maxRivals (7);
        // this must be set before spawnRivals runs.
        rivalCount = gameMode == 5 ? 1 : gameMode == 3 ? 0 : gameMode == 2 ? 3 : maxRivals;
        spawnRivals();
        elapsedTime = 0L;
        // Stats are cleared after the rivals spawn and before the mode branch, so the 30000 that
        // mode 4 adds to stats[13] is not wiped.
        for (int n = 0; n < stats.length; n++) {
            stats[n] = 0;
        }
        player.lap = 0;
        Entity.activeCount = 1;
        if (gameMode == 5) {
            timeLimit = 20;
        } else if (gameMode == 4) {
            boostEnergy = 30000;
            stats[13] += 30000;
            speedFactor = 4096;
        } else if (gameMode == 3) {
            // This placement comes after the camera was positioned, so the camera keeps its place
            // from the first placement.
            player.place(0, segmentCount - 1, -7168, 0);
            player.maxSpeed = 68266;
            trialTime = 0L;
            player.lap = -1;
        } else if (gameMode == 2) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.maxSpeed = 68266;
            challengeScore = 0;
            challengeBest = 0;
            challengeName = "";
            challengeTimer = 0;
            player.lap = -1;
        }
        rank = 0;
        crashed = false;
        crashCount = 0;
        trickState = 0;
        lastTrick = -1;
        trickId = -1;
        trickTimer = 0;
        for (int n = 0; n < 1; n++) {
            trickScores[n] = 0;
        }
        airTime = 0;
        jumpHeight = 0;
        landTimer = 0;
        currentSkyColor = skyColor;
        currentGroundColor = groundColor;
        weatherTimer = 0;
        fogTimer = 0;
        Entity.resetEffects();
        checkpointTimer = 0;
        checkpointHit = false;
        speedTimer = 0;
        targetSpeed = speedFactor;
        lastSpeed = speedFactor;
        displaySpeed = speedFactor;
        speedDelta = 0;
        scale = 4096;
        // The rivals-left counter starts at the per-mode rival count chosen above.
        rivalsLeft = rivalCount;
        zoom = 1024;
        shakeAmount = 0;
        resetRaceHud();
        frameCount = 0;
        cameraTimer = 0;
        cameraSway = 0;
        Entity.effectTimer = 0;
        Entity.effectCount = 0;
        levelComplete = false;
        resultShown = false;
        // Each replay row is dropped before the outer array, so nothing from a previous run stays
        // reachable through replayData.
        if (replayData != null) {
            for (int n = 0; n < replayData.length; n++) {
                replayData[n] = null;
            }
            replayData = (int[][]) null;
        }
    }

    private static void initMenus() {
        // All menu arrays have 10 slots, which bounds both the menu ids used as cursor indexes and
        // the stack depth.
        menuCursor = new int[10];
        menuDirty = new boolean[10];
        menuStack = new int[10];
        menuActive = true;
        collectionCounts = new int[5];
    }

    private static void openMenu(int menu) {
        // Opening a menu resets every cursor and empties the stack, so no history from an earlier
        // menu survives.
        for (int n = 0; n < 10; n++) {
            menuCursor[n] = 0;
            menuDirty[n] = false;
        }
        menuDepth = 0;
        menuId = menu;
        menuActive = true;
    }

    private static void selectMenuItem(int item) {
        int next;
        // Column item + 3 of the current node names the next node; -1 there acts as a back entry.
        if ((next = menuGraph[menuId][item + 3]) == -1) {
            menuBack();
            return;
        }
        int screen = menuGraph[next][0];
        // The current id is pushed before menuId changes, so menuBack can restore it; menuDepth
        // must stay below 10.
        menuStack[menuDepth] = menuId;
        enterScreen(screen);
        menuId = next;
        menuDepth++;
    }

    private static void menuBack() {
        // At depth 0 there is nothing to pop, so back does nothing.
        if (menuDepth > 0) {
            menuDepth--;
            menuId = menuStack[menuDepth];
            menuActive = true;
            enterScreen(menuGraph[menuId][0]);
        }
    }

    // returns true when the item is confirmed; otherwise moves the cursor
    private static boolean handleMenuInput(int menu, int itemCount, int prevKey, int nextKey, boolean wrap) {
        // Confirm is only accepted while menuActive; it returns true at once, so no cursor
        // movement is applied in that frame.
        if (menuActive && (keys[15] < 0 || keys[19] < 0 || keys[6] < 0)) {
            if (menuSound) {
                try {
                    // The click is skipped while channel 0 is still playing, and sound errors are
                    // swallowed so the confirm still goes through.
                    if (!Util.isPlaying(0)) {
                        Util.playSound(7, 0, 1);
                    }
                } catch (Exception e) {}
            }
            return true;
        }
        // prevKey 11 or 3 enables both of those keys as back-movers; other prevKey values turn
        // this pair off.
        if ((prevKey == 11 || prevKey == 3) && (keys[11] < 0 || keys[3] < 0)) {
            // At the first item the cursor jumps to the last one only when wrap is set; without
            // wrap it stays at 0.
            if (menuCursor[menu] == 0) {
                if (wrap) {
                    menuCursor[menu] = itemCount - 1;
                }
            } else {
                menuCursor[menu] = menuCursor[menu] - 1;
            }
            // Dirty is set even when the cursor could not move, so the caller redraws anyway.
            menuDirty[menu] = true;
        }
        // The 13/5 pair, when enabled by prevKey, moves the cursor back exactly as the 11/3 pair
        // does.
        if ((prevKey == 13 || prevKey == 5) && (keys[13] < 0 || keys[5] < 0)) {
            if (menuCursor[menu] == 0) {
                if (wrap) {
                    menuCursor[menu] = itemCount - 1;
                }
            } else {
                menuCursor[menu] = menuCursor[menu] - 1;
            }
            menuDirty[menu] = true;
        }
        if ((nextKey == 12 || nextKey == 9) && (keys[12] < 0 || keys[9] < 0)) {
            // Example: with two items and wrap on, pressing forward on item 1 returns to item 0.
            if (menuCursor[menu] == itemCount - 1) {
                if (wrap) {
                    menuCursor[menu] = 0;
                }
            } else {
                menuCursor[menu] = menuCursor[menu] + 1;
            }
            menuDirty[menu] = true;
        }
        if ((nextKey == 14 || nextKey == 7) && (keys[14] < 0 || keys[7] < 0)) {
            if (menuCursor[menu] == itemCount - 1) {
                if (wrap) {
                    menuCursor[menu] = 0;
                }
            } else {
                menuCursor[menu] = menuCursor[menu] + 1;
            }
            menuDirty[menu] = true;
        }
        return false;
    }

    private static void drawMenuBackground() {
        gfx.setColor(0);
        fillArea(0, 0, 132, 176);
        backgroundSprite.palette = 1;
        backgroundSprite.drawFrame(gfx, 0, 0, 0, 0);
        drawCopyright(false);
    }

    private static void drawCornerAnim() {
        int frames = cornerAnim.frameCount(0);
        // The animation plays its frames and then holds frame 0 for the rest of each 60-frame
        // cycle; 20 frames means frame 0 is shown for 40 more frames.
        int frame = frameCount % 60;
        cornerAnim.drawAnim(gfx, 0, frame < frames ? frame : 0, 7, 0, 0);
    }

    private static void drawCopyright(boolean highlighted) {
        Sprite font;
        int palette;
        // Both branches use the same font and differ only in palette.
        if (highlighted) {
            font = fonts[0];
            palette = 1;
        } else {
            font = fonts[0];
            palette = 0;
        }
        font.palette = palette;
        drawString("\u00a9 2008 EXAMPLE GAMES", 0, 66, 163, 17);
    }

    private static void acceptMenuResult(int menu, int result) {
        menuResult = result;
    }

    private static void returnMenuResult(int menu, int result) {
        menuResult = result;
    }

    private static boolean toggleOption(int option) throws Exception {
        boolean toggled = false;
        // Option 0 toggles music and option 1 toggles sound, each only when a confirm key is
        // pressed; the result tells the caller whether anything changed.
        if (option == 0) {
            if (keys[15] < 0 || keys[19] < 0 || keys[6] < 0) {
                musicOn = !musicOn;
                applyMusicSetting();
                toggled = true;
            }
        } else if (option == 1 && (keys[15] < 0 || keys[19] < 0 || keys[6] < 0)) {
            soundOn = !soundOn;
            toggled = true;
            applySoundSetting();
        }
        return toggled;
    }

    // redirects drawing into the off-screen buffer
    private static void beginBuffer() {
        savedGfx = gfx;
        gfx = bufferGfx;
    }

    private static void endBuffer() {
        // Clearing the slot makes a second endBuffer set gfx to null, so calls must be paired one
        // to one.
        gfx = savedGfx;
        savedGfx = null;
    }

    private static void drawBuffer() {
        // Must run after endBuffer; while gfx is still the buffer's graphics this would draw the
        // buffer onto itself.
        gfx.drawImage(buffer, 0, 0, 0);
    }

    private static boolean ensureFrames(int character, int anim) {
        boolean loaded = false;
        Sprite sprite;
        // Loading happens when the frame table, the animation's slot or its first entry is
        // missing; the result is true only when frames were loaded.
        if ((sprite = sprites[characterInfo[character][2]]).frames == null || sprite.frames[anim] == null
                || sprite.frames[anim][0] == null) {
            sprite.loadFrames(anim, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static void releaseFrames(int character) {
        Sprite sprite;
        if ((sprite = sprites[characterInfo[character][2]]).frames == null) {
            return;
        }
        for (int n = 0; n < characterFrames[character].length; n++) {
            if (sprite.frames[n] != null) {
                // Only the first entry of each slot is cleared, which is exactly what ensureFrames
                // checks, so the next request reloads that animation.
                sprite.frames[n][0] = null;
            }
        }
    }

    private static boolean updateYesNoMenu(int menu) {
        // The static part is drawn into the buffer only on a dirty flag or menuReset; menuReset
        // also puts the cursor back on the first option.
        if (menuDirty[menu] || menuReset) {
            if (menuReset) {
                menuCursor[menu] = 0;
            }
            menuReset = false;
            menuDirty[menu] = false;
            beginBuffer();
            setClip(0, 0, 132, 176);
            drawMenuBackground();
            gfx.setColor(0);
            gfx.fillRect(0, 35, 132, 90);
            // Game state 34 asks the question from text 225; every other state uses text 5.
            String question = wrapText(Util.getText(gameState == 34 ? 225 : 5), 2, 112);
            fonts[2].palette = 0;
            drawParagraph(question, 2, 66, 45, 17);
            drawSoftKeys(2, 1, 0);
            endBuffer();
            setClip(0, 0, 132, 176);
            menuDirty[menu] = false;
        }
        // The buffer is copied every frame and the options are drawn over it, so the highlight can
        // change without a full redraw.
        drawBuffer();
        for (int n = 0; n < 2; n++) {
            Sprite font;
            int palette;
            if (menuCursor[menu] == n) {
                font = fonts[0];
                palette = 1;
            } else {
                font = fonts[0];
                palette = 0;
            }
            font.palette = palette;
            // Row 0 shows text 13 at y 97 and row 1 shows text 14 at y 110, 13 pixels apart to
            // match the cursor step.
            drawText(n == 1 ? 14 : 13, 0, 56, 97 + 13 * n, 6);
        }
        drawCornerAnim();
        drawCursor(true, 30, 97 + menuCursor[menu] * 13 - 3, true);
        // Back forces the cursor to row 0 and reports a confirm, so the caller treats it as
        // choosing the first option.
        if (keys[18] < 0) {
            menuCursor[menu] = 0;
            return true;
        }
        return handleMenuInput(menu, 2, 11, 12, true);
    }

    private static void loadLoadingSprite() throws Exception {
        // With no outfit selected (negative selection[4]) sprite 53 is used instead.
        int spriteId = selection[4] >= 0 ? GameData.outfits[selection[4]][1] : 53;
        // An already-loaded sprite is reused, and only a fresh load also loads its frames.
        if (sprites != null && sprites[spriteId] != null) {
            loadingSprite = sprites[spriteId];
            return;
        }
        loadingSprite = loadSprite(spriteId, false, 0, -1);
        loadingSprite.loadFrames(0, 0, -1, -1);
    }

    private static void drawLoadingScreen() {
        setClip(0, 0, 132, 176);
        gfx.setColor(14607345);
        fillArea(0, 0, 132, 176);
        Sprite background;
        if (loadingSprite != null) {
            loadingSprite.palette = 0;
            background = loadingSprite;
        } else {
            // Without a loading sprite the screen falls back to outfit 1, whose sprite must
            // already be loaded.
            byte outfit = selection[4] < 0 ? (byte) 1 : selection[4];
            int spriteId = GameData.outfits[outfit][1];
            sprites[spriteId].palette = 0;
            background = sprites[spriteId];
        }
        background.drawFrame(gfx, 0, 0, 176, 0);
        fonts[0].palette = 0;
        if (hintText != null) {
            drawByteParagraph(hintText, 0, 130, 25, 24);
        }
        drawProgressFrame(66, 15);
    }

    private static void drawProgressFrame(int x, int y) {
        // The 100-pixel track is centred on x, so x 66 spans 16 to 116; the outline is drawn one
        // pixel larger on each side.
        x -= 50;
        y--;
        gfx.setColor(0);
        gfx.drawRect(x - 1, y - 1, 101, 3);
        gfx.setColor(4737096);
        fillArea(x, y, 100, 2);
        fonts[0].palette = 0;
        drawBytes(loadingText, 0, 66, y - 1 - 2, 33);
    }

    private static void drawProgressBar(int x, int y, int value, int max) {
        x -= 50;
        y--;
        if (value > 0) {
            gfx.setColor(16747057);
            // Fill width is value * 100 / max, so value 3 of max 4 fills 75 pixels; nothing is
            // drawn for zero or a negative value.
            fillArea(x, y, value * 100 / max, 2);
        }
    }

    private static void pickHint() {
        hintText = null;
        // The hint is one of the raw texts from 247 to 254, within the bounds as Util.randomInt
        // treats them, wrapped for the loading screen.
        hintText = wrapBytes(Util.getRawText(Util.randomInt(247, 254)), 0, 61);
    }

    private static void enableSound() {
        soundOn = true;
    }

    private static void drawMenuHeader(Graphics graphics, String title, int icon, int banner, int bottom,
            String leftLabel, String rightLabel, boolean arrow, boolean xpBar) throws Exception {
        // A negative banner index skips the banner; the other header frames are always drawn.
        if (banner >= 0) {
            sprites[32].drawFrame(gfx, banner, 66, 0, 0);
        }
        gfx.setColor(0);
        gfx.fillRect(0, 18, 132, bottom - 18);
        gfx.setColor(1585208);
        // The triangle covers the lower-left half of the black band from y 18 down to bottom.
        gfx.fillTriangle(0, 18, 0, bottom, 132, bottom);
        sprites[32].drawFrame(gfx, 3, 66, bottom, 0);
        sprites[32].drawFrame(gfx, 1, 66, 0, 0);
        fonts[2].palette = 2;
        drawString(title, 2, 80, 12, 3);
        if (icon >= 0) {
            sprites[32].drawFrame(gfx, icon, 10, 10, 0);
        }
        if (arrow) {
            sprites[32].drawFrame(gfx, 0, 66, bottom - 3, 0);
        }
        if (xpBar) {
            sprites[32].drawFrame(gfx, 2, 66, 169, 0);
            // The level used for the bar is capped at 29, and playerLevel must be at least 1 so
            // index shownLevel - 1 is valid.
            int shownLevel = playerLevel < 30 ? playerLevel : 29;
            // Progress between the previous and current thresholds is scaled to 132 pixels; e.g.
            // thresholds 100 and 200 with 150 experience give 66.
            int fullWidth = 132 * (experience - levelThresholds[shownLevel - 1])
                    / (levelThresholds[shownLevel] - levelThresholds[shownLevel - 1]);
            gfx.setColor(7639706);
            gfx.fillRect(0, 154, 132, 4);
            gfx.setColor(0);
            gfx.fillRect(1, 155, 130, 2);
            gfx.setColor(6610664);
            // The filled part uses xpBarWidth rather than fullWidth, and a sparkle is drawn at its
            // tip while it is still growing towards fullWidth.
            gfx.fillRect(1, 155, xpBarWidth - 2, 2);
            if (xpBarWidth < fullWidth && xpBarGrowing) {
                int frames = sprites[32].frameCount(0);
                sprites[32].drawAnim(gfx, 0, frameCount % frames, xpBarWidth, 155, 0);
            }
            // Five tick marks at x 22, 44, 66, 88 and 110 split the bar into six parts.
            for (int n = 1; n < 6; n++) {
                graphics.setColor(7639706);
                graphics.fillRect(n * 22, 155, 1, 2);
            }
            fonts[2].palette = 0;
            drawString(Util.getText(175), 2, 115, 159, 24);
            drawString(String.valueOf(playerLevel), 2, 117, 159, 20);
            fonts[1].palette = 1;
            drawString(formatMoney(money), 1, 1, 161, 20);
        }
        drawSoftKeyLabels(leftLabel, rightLabel);
    }

    private static int updateDialogBox(String text, int type, int y, int width, int height) {
        gfx.setColor(16777215);
        // The white box is centred across 132 pixels (width 100 starts at x 16), and the black box
        // inset by one pixel leaves a white border.
        gfx.fillRect(132 - width >> 1, y, width, height);
        gfx.setColor(0);
        gfx.fillRect((132 - width >> 1) + 1, y + 1, width - 2, height - 2);
        fonts[1].palette = 0;
        drawParagraph(text, 1, 66, y + 5, 17);
        int optionY;
        // Options sit in the bottom 30 pixels of the box; e.g. y 40 with height 80 puts the type-0
        // options at 97 and 108 and the cursor at 98 or 109.
        int cursorY = (optionY = y + height - 30) + 1;
        fonts[1].palette = 0;
        if (type == 0) {
            optionY += 7;
            cursorY += 7;
            drawText(14, 1, 66, optionY, 17);
            optionY += 11;
            drawText(13, 1, 66, optionY, 17);
            // Choice 1 puts the cursor beside text 14 and choice 2 beside text 13, one 11-pixel
            // row lower.
            cursorY += (dialogChoice - 1) * 11;
        } else if (type == 1) {
            optionY += 2;
            cursorY += 2;
            drawText(0, 1, 66, optionY, 17);
        }
        sprites[46].drawFrame(gfx, 7, 30, cursorY, 0);
        // Back is checked first and always closes the dialog with result 2, even if a confirm key
        // is also pressed.
        if (keys[18] < 0) {
            dialogOpen = false;
            return 2;
        }
        // With no confirm key down the dialog stays open and returns 0; up keys flip the choice
        // only in type 0, while down keys flip it in either type.
        if (keys[15] >= 0 && keys[19] >= 0 && keys[6] >= 0) {
            if (type == 0 && (keys[11] < 0 || keys[3] < 0) || keys[12] < 0 || keys[9] < 0) {
                dialogChoice = 3 - dialogChoice;
            }
            return 0;
        }
        dialogOpen = false;
        // A type-1 dialog has a single option and always answers 2 on confirm; type 0 answers with
        // dialogChoice.
        if (type == 1) {
            return 2;
        }
        return dialogChoice;
    }

    private static void drawSoftKeys(int leftText, int rightText, int palette) {
        try {
            // A negative text id leaves that label out; a failed text lookup is swallowed and no
            // labels are drawn.
            drawSoftKeyLabelsColored(leftText < 0 ? null : Util.getText(leftText),
                    rightText < 0 ? null : Util.getText(rightText), palette);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawSoftKeyLabels(String left, String right) {
        drawSoftKeyLabelsColored(left, right, 0);
    }

    private static void drawSoftKeyLabelsColored(String left, String right, int palette) {
        fonts[0].palette = palette;
        if (left != null) {
            // Left label and its frame sit at the bottom-left corner and the right ones at the
            // bottom-right corner.
            sprites[46].drawFrame(gfx, 5, 0, 176, 0);
            drawString(left, 0, 9, 175, 36);
        }
        if (right != null) {
            sprites[46].drawFrame(gfx, 4, 132, 176, 0);
            drawString(right, 0, 123, 175, 40);
        }
    }

    private static void drawCursor(boolean primary, int x, int y, boolean blink) {
        int frame = primary ? 0 : 2;
        if (blink) {
            // Blinking switches frames every four ticks: ticks 0 to 3 show frame 0 (or 2), ticks 4
            // to 7 show frame 1 (or 3).
            frame = tick % 8 < 4 ? 2 : 3;
            if (primary) {
                frame = tick % 8 < 4 ? 0 : 1;
            }
        }
        sprites[46].drawFrame(gfx, frame, x, y, 0);
    }

    private static void countCollection() {
        // Counts are cleared first so repeated calls do not add up.
        for (int n = 0; n < collectionCounts.length; n++) {
            collectionCounts[n] = 0;
        }
        for (int n = 0; n < trackStatus.length; n++) {
            for (int m = 0; m < trackStatus[n].length; m++) {
                // Track entries of 0, 1 and 2 go to buckets 0 to 2 and any other value is not
                // counted; items count only at status 2, trophies at any non-zero status.
                if (trackStatus[n][m] == 0) {
                    collectionCounts[0]++;
                } else if (trackStatus[n][m] == 1) {
                    collectionCounts[1]++;
                } else if (trackStatus[n][m] == 2) {
                    collectionCounts[2]++;
                }
            }
        }
        for (int n = 0; n < itemStatus.length; n++) {
            if (itemStatus[n] == 2) {
                collectionCounts[3]++;
            }
        }
        for (int n = 0; n < trophyStatus.length; n++) {
            if (trophyStatus[n] != 0) {
                collectionCounts[4]++;
            }
        }
    }

    private static void updateProfileMenu() throws Exception {
        byte character = selection[0];
        // A fresh entry resets the cursor and redraws the header and character; a dirty flag alone
        // redraws only the outfit and the rows over the buffer.
        if (menuEnter) {
            menuCursor[menuDepth] = 0;
        }
        if (menuEnter || menuDirty[menuDepth]) {
            beginBuffer();
            if (menuEnter) {
                for (int n = 0; n < 4; n++) {
                    newMarkers[n] = -1;
                }
                // a zero marker is placed next to its label once the label is drawn
                for (int n = 1; n < itemStatus.length; n++) {
                    if (itemStatus[n] == 1) {
                        newMarkers[0] = 0;
                        break;
                    }
                }
                for (int n = 0; n < upgradeStatus.length; n++) {
                    for (int m = 1; m < upgradeStatus[n].length; m++) {
                        if (upgradeStatus[n][m] == 1) {
                            newMarkers[1] = 0;
                            // The break leaves only the inner loop; later rows may set the same
                            // marker to 0 again, which changes nothing.
                            break;
                        }
                    }
                }
                for (int n = 0; n < trophyStatus.length; n++) {
                    if (trophyStatus[n] == 1) {
                        newMarkers[2] = 0;
                        break;
                    }
                }
                drawMenuHeader(gfx, new StringBuffer().append(Util.getText(162)).append("\n").toString(), 14, 12,
                        70, Util.getText(2), Util.getText(1), false, true);
                fonts[2].palette = 2;
                fonts[2].drawString(gfx, playerName, 80, 11, 1);
                int icon = characterInfo[character][4];
                int spriteId = characterInfo[character][2];
                sprites[spriteId].palette = characterPalettes[character][0];
                sprites[spriteId].drawFrame(gfx, 0, 90, 60, 0);
                sprites[48].drawFrame(gfx, icon, 30, 40, 0);
                if (characterInfo[character][5] > 0) {
                    // The overlay from sprite 8 is shifted by the base frame's own offsets so it
                    // lines up with the character drawn at 90, 60.
                    int offsetY = sprites[spriteId].frameOffsetY(0, 0);
                    int offsetX = sprites[spriteId].frameOffsetX(0, 0);
                    sprites[8].palette = characterPalettes[character][1];
                    sprites[8].drawFrame(gfx, characterInfo[character][5], 90 + offsetX, 60 + offsetY, 0);
                }
            }
            byte outfit;
            if ((outfit = selection[4]) >= 0) {
                int spriteId = GameData.outfits[outfit][1];
                // The outfit is clipped above y 154 so it does not cover the experience bar; the
                // full clip is restored right after.
                setClip(0, 0, 132, 154);
                sprites[spriteId].palette = 0;
                sprites[spriteId].drawFrame(gfx, 0, -16, 192, 0);
                setClip(0, 0, 132, 176);
            }
            int rowY = 80;
            for (int n = 0; n < GameData.menuLabels.length; n++) {
                int palette = 0;
                if (menuCursor[menuDepth] == n) {
                    palette = 2;
                }
                fonts[2].palette = palette;
                drawText(GameData.menuLabels[n], 2, 45, rowY, 6);
                if (newMarkers[n] == 0) {
                    // A pending marker is placed one pixel after the label just drawn, using the
                    // width the text call left in Sprite.lastTextWidth; newMarkers has only four
                    // slots, so menuLabels must not be longer.
                    newMarkers[n] = 45 + Sprite.lastTextWidth + 1;
                }
                sprites[32].drawFrame(gfx, GameData.menuIcons[n], 33, rowY, 0);
                rowY += 15;
            }
            menuDirty[menuDepth] = false;
            endBuffer();
        }
        drawBuffer();
        for (int n = 0; n < GameData.menuLabels.length; n++) {
            // Markers flash five ticks on and five ticks off, 4 pixels above their 15-pixel-spaced
            // rows.
            if (newMarkers[n] > 0 && tick % 10 < 5) {
                sprites[32].drawFrame(gfx, 27, newMarkers[n], 80 + n * 15 - 4, 0);
            }
        }
        drawCursor(true, 5, 80 + menuCursor[menuDepth] * 15, true);
        // Cursor slots here are indexed by menuDepth rather than menuId; confirm follows menuGraph
        // through selectMenuItem.
        if (handleMenuInput(menuDepth, GameData.menuLabels.length, 11, 12, true)) {
            selectMenuItem(menuCursor[menuDepth]);
        }
        // Back is checked after confirm handling, so both can act in the same frame.
        if (keys[18] < 0) {
            menuBack();
        }
    }
}
