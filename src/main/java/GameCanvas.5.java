/*
 * Holds the game's shared state in static fields and draws the in-race screen on a MIDP Canvas:
 * the heads-up display, the end-of-race progress bar, full-screen messages and a camera shake. The
 * shake moves the origin of the shared screenGraphics through setOffset, and every clip helper
 * subtracts that offset, so clip rectangles stay in fixed screen coordinates while the picture
 * shakes. drawHud picks a boost view, a combo message view or the normal HUD; in the normal HUD a
 * bit set of dirty sections and a six-frame rotation decide what is repainted. releaseResources
 * drops almost every loaded table, image and actor at once, keeping only the current level's
 * sprite.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method here works on one shared set of fields and one shared
 * screenGraphics, and none of them needs an instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final int[][] bossInfo;
    static final int frameDelay;
    static final int[][] animFrames;
    static final int bufferSize;
    static final int[][] gridTable;
    static Graphics screenGraphics;
    static byte[] keyStates;
    static long lastTickTime;
    static boolean inGame;
    static int frameCounter;
    static int levelCount;
    static long elapsedTime;
    public static boolean isGameOver;
    static int screenMode;
    static int lastScreen;
    static int maxChoice2;
    static boolean forceEnd;
    static boolean running;
    static int frameDelta;
    static byte[] settings;
    static int gameMode;
    static int[] rankTimes;
    static boolean compactLayout;
    /**
     * drawHud reads this on a 0 to 250 scale: it becomes a bar width of animPhase * 55 / 250
     * pixels, and the full value of 250 turns on the blinking indicator.
     */
    static int animPhase;
    static int bestScore2;
    static int bonusCount;
    static int flashDeadline;
    static int distance;
    /**
     * Bit set of HUD sections waiting to be repainted. drawHud clears a section's bit after
     * drawing it, but it never clears bits 1, 0x1000 and 0x2000, so those sections are drawn again
     * on every frame while their bits stay set.
     */
    static int dirtyFlags;
    static int currentSpeed;
    static int maxLives;
    static int lastTargetSpeed;
    static int lastDisplaySpeed;
    static int brightness;
    static int baseBrightness;
    static Image bannerImage;
    static Sprite[] sprites;
    static byte[][] tileData;
    static Image[][] tileImages;
    static int[][] tileIndexes;
    static int flashTimer;
    static Image backBuffer3;
    static Graphics backGraphics;
    static int[] cellX;
    static int[] cellY;
    static boolean[] cellVisited;
    static int comboCount;
    static Sprite[] uiSprites;
    static Sprite activeLayer;
    static int ammo;
    static boolean comboActive;
    static int[] header;
    static Image titleImage;
    static Image bannerImage2;
    static int colorLight;
    static Image[][] frameImages;
    static int colorBottom;
    static short[] glyphWidths;
    static int[] mapRows;
    static int[] mapCols;
    static byte[] byteMap;
    static int laneCount2;
    static byte[] animStepCounts;
    static short[][][] animSteps;
    static short[][] animData2;
    static int[] lookup;
    static int[][] lookupGrid;
    static byte[] spriteFlags;
    static short[][] frameA;
    static short[][] frameB;
    static int[] offsetsX;
    static int[] offsetsY;
    static byte[] extraData;
    static short[] itemValues;
    static short[] tileFlags;
    static byte[] segmentTypes;
    static int[] healthValues;
    static int[] particleBaseX;
    static int[] particleBaseZ;
    static int[] colCounts;
    static int[] hitDamage;
    static int[] ammo2;
    static int[] particleScaleY;
    static int[] lifetimes;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;
    static short[] frontCounts;
    static Actor[][] objectGrid;
    static short[] drawCounts;
    static Actor[][] drawObjects;
    static int[] countA;
    static int[] bottomYs;
    static int[] countC;
    static int[] countD;
    static short[] paletteKeys;
    static short[] paletteValues;
    static int[] rowA;
    static int[] radiusTable;
    static int[] delayTable;
    static Actor player;
    static Actor enemy;
    static Actor ball;
    static Actor boostTimer;
    static Actor ball2;
    static Actor bonusBox;
    static Actor[] actors;
    static int choice;
    static int distance2;
    static int kills;
    static int hitCount2;
    static String bannerText;
    static int bannerTimer2;
    static long bonusTime;
    static int chainCount;
    static int alertCount;
    static boolean boostOn;
    static int endTimer;
    static int maxChoice;
    static int animFrame;
    /**
     * Shared output of formatNumber; the digits of the last number formatted lie between
     * digitStart (inclusive) and digitEnd (exclusive).
     */
    static final byte[] digitBuffer;
    static int digitStart;
    static int digitEnd;
    static int shakeDuration;
    /**
     * Milliseconds-style countdown for the current shake; zero or below means no shake is running.
     */
    static int shakeTimer;
    static int shakeX;
    static int shakeY;
    /**
     * Flips between 1 and -1 on each updateShake call, so the screen jumps back and forth around
     * its rest position.
     */
    static int shakeSign;
    static int shakeAmount;
    /**
     * Translation currently applied to screenGraphics; setOffset keeps this pair in step with the
     * Graphics origin, and the clip helpers subtract it.
     */
    static int offsetX;
    static int offsetY;
    static int[] pathPoints;

    /**
     * Nulls the level's tables, images and actors so the heap can reclaim them. Actors get
     * dispose() before their reference is dropped. For nested arrays, each row is nulled before
     * the outer array, so any other holder of the outer array can no longer reach the rows either.
     */
    private static void releaseResources() throws Exception {
        header = null;
        bannerImage = null;
        BitReader.releaseCache(0);
        BitReader.releaseBank(0);
        // The group index depends on settings[5], so releaseResources must run while settings
        // still holds the value used when that group was loaded.
        BitReader.releaseGroup(2 + settings[5]);
        BitReader.releaseGroup(5);
        BitReader.releaseGroup(6);
        BitReader.releaseGroup(7);
        healthValues = null;
        particleBaseX = null;
        particleBaseZ = null;
        colCounts = null;
        hitDamage = null;
        ammo2 = null;
        particleScaleY = null;
        lifetimes = null;
        clipBottom = null;
        clipLeft = null;
        clipWidth = null;
        frontCounts = null;
        drawCounts = null;
        pathPoints = null;
        if (objectGrid != null) {
            for (int i = 0; i < objectGrid.length; i++) {
                objectGrid[i] = null;
            }
            objectGrid = (Actor[][]) null;
        }
        if (drawObjects != null) {
            for (int i = 0; i < drawObjects.length; i++) {
                drawObjects[i] = null;
            }
            drawObjects = (Actor[][]) null;
        }
        countA = null;
        bottomYs = null;
        countC = null;
        titleImage = null;
        bannerImage2 = null;
        mapRows = null;
        mapCols = null;
        byteMap = null;
        countD = null;
        paletteKeys = null;
        paletteValues = null;
        offsetsX = null;
        offsetsY = null;
        glyphWidths = null;
        if (frameA != null) {
            for (int i = 0; i < frameA.length; i++) {
                frameA[i] = null;
            }
            frameA = (short[][]) null;
        }
        if (frameB != null) {
            for (int i = 0; i < frameB.length; i++) {
                frameB[i] = null;
            }
            frameB = (short[][]) null;
        }
        extraData = null;
        itemValues = null;
        tileFlags = null;
        segmentTypes = null;
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                if (frameImages[i] != null) {
                    for (int j = 0; j < frameImages[i].length; j++) {
                        frameImages[i][j] = null;
                    }
                }
                frameImages[i] = null;
            }
            frameImages = (Image[][]) null;
        }
        animStepCounts = null;
        animData2 = (short[][]) null;
        if (animSteps != null) {
            for (int i = 0; i < animSteps.length; i++) {
                if (animSteps[i] != null) {
                    for (int j = 0; j < animSteps[i].length; j++) {
                        animSteps[i][j] = null;
                    }
                    animSteps[i] = (short[][]) null;
                }
            }
            animSteps = (short[][][]) null;
        }
        rowA = null;
        radiusTable = null;
        delayTable = null;
        Actor.shadowData = null;
        Actor.trailData = null;
        Actor.markData = null;
        Actor.edgeData = null;
        Actor.laneData = null;
        Actor.zoneData = null;
        Actor.curveData = null;
        activeLayer = null;
        if (player != null) {
            player.dispose();
            player = null;
        }
        if (bonusBox != null) {
            bonusBox.dispose();
            bonusBox = null;
        }
        if (boostTimer != null) {
            boostTimer.dispose();
            boostTimer = null;
        }
        if (ball != null) {
            ball.dispose();
            ball = null;
        }
        if (enemy != null) {
            enemy.dispose();
            enemy = null;
        }
        if (ball2 != null) {
            ball2.dispose();
            ball2 = null;
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].dispose();
                    actors[i] = null;
                }
            }
            actors = null;
        }
        if (Actor.pathTable != null) {
            for (int i = 0; i < Actor.pathTable.length; i++) {
                Actor.pathTable[i] = null;
            }
            Actor.pathTable = (int[][]) null;
        }
        cellX = null;
        cellY = null;
        cellVisited = null;
        if (tileData != null) {
            for (int i = 0; i < tileData.length; i++) {
                tileData[i] = null;
            }
            tileData = (byte[][]) null;
        }
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = (Image[][]) null;
        }
        if (tileIndexes != null) {
            for (int i = 0; i < tileIndexes.length; i++) {
                tileIndexes[i] = null;
            }
            tileIndexes = (int[][]) null;
        }
        backBuffer3 = null;
        backGraphics = null;
        Actor.spriteData = null;
        Actor.frameData = null;
        // BitReader.releaseAll runs only after the specific caches, banks and groups above have
        // been released one by one.
        BitReader.releaseAll();
        // A negative settings[4] is treated as level 1, so levelTable is never indexed with a
        // negative value.
        byte level = settings[4] < 0 ? (byte) 1 : settings[4];
        // the sprite used by the current level is kept loaded
        int skip = GameData.levelTable[level][1];
        // Releases the 54 sprite slots, the same count that drawLayers walks. Only the one slot
        // named in levelTable for this level is kept.
        for (int i = 0; i < 54; i++) {
            if (i != skip) {
                releaseSprite(i);
            }
        }
        lookup = null;
        spriteFlags = null;
        lookupGrid = (int[][]) null;
        Actor.behaviourTable = (byte[][]) null;
        clearLayers();
        // A collection is asked for only when less than 50000 bytes remain free after all
        // references have been dropped.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
    }

    /**
     * Draws every loaded sprite image at the origin with anchor 20 (TOP | LEFT). Unless gameMode
     * is 2 or 3, it then draws animation sets 0 to 4 at the screen centre (66, 88) at scales 4096
     * / iter, which gives 4096, 2048, 1365 and 1024 for iter 1 to 4. After that it draws animation
     * set 5, all 63 images of both frameImages rows, and runs one game update and one full frame.
     */
    private static void drawLayers() {
        for (int i = 0; i < 54; i++) {
            if (sprites[i] != null) {
                // Rows and columns are bounded by rowCount and columnCount rather than by array
                // lengths, and a null images array or row is skipped.
                for (int j = 0; j < sprites[i].rowCount; j++) {
                    if (sprites[i].images != null && sprites[i].images[j] != null) {
                        for (int k = 0; k < sprites[i].columnCount; k++) {
                            if (sprites[i].images[j][k] != null) {
                                screenGraphics.drawImage(sprites[i].images[j][k], 0, 0, 20);
                            }
                        }
                    }
                }
            }
        }
        if (gameMode != 2 && gameMode != 3) {
            for (int iter = 1; iter < 5; iter++) {
                drawAnimFrame(0, 4096 / iter, 66, 88, 0);
            }
            for (int iter = 1; iter < 2; iter++) {
                drawAnimFrame(1, 4096 / iter, 66, 88, 0);
            }
            for (int iter = 1; iter < 2; iter++) {
                drawAnimFrame(1, 4096 / iter, 66, 88, 0);
            }
            for (int iter = 1; iter < 4; iter++) {
                drawAnimFrame(3, 4096 / iter, 66, 88, 0);
                drawAnimFrame(2, 4096 / iter, 66, 88, 0);
            }
            for (int iter = 1; iter < 4; iter++) {
                drawAnimFrame(4, 4096 / iter, 66, 88, 0);
            }
        }
        for (int iter = 1; iter < 2; iter++) {
            drawAnimFrame(5, 4096 / iter, 66, 88, 0);
        }
        for (int i = 0; i < 63; i++) {
            screenGraphics.drawImage(frameImages[0][i], 0, 0, 20);
        }
        for (int i = 0; i < 63; i++) {
            screenGraphics.drawImage(frameImages[1][i], 0, 0, 20);
        }
        try {
            updateGame(frameDelta);
            drawFrame();
        } catch (Exception e) {
        }
    }

    /**
     * Only screen mode 47 accepts shakes; in any other mode the call is ignored. x and y give the
     * shake direction, and amount gives its strength.
     */
    static void startShake(int duration, int x, int y, int amount) {
        if (screenMode != 47) {
            return;
        }
        // a weaker shake does not replace one still running
        if (shakeTimer > 0 && shakeAmount > amount) {
            return;
        }
        // The shake starts at full strength: shakeTimer equals shakeDuration, so the first
        // updateShake call uses scale = amount << 12.
        shakeDuration = duration;
        shakeX = x;
        shakeY = y;
        shakeAmount = amount;
        shakeSign = 1;
        shakeTimer = duration;
    }

    /**
     * Ends any shake at once and puts the screenGraphics origin back at (0, 0).
     */
    private static void stopShake() {
        shakeTimer = 0;
        setOffset(0, 0);
    }

    /**
     * Moves the screen by a displacement that decays linearly as shakeTimer runs down. While
     * comboActive or boostOn is set, nothing happens, and the timer does not advance either.
     */
    private static void updateShake(int elapsed) throws Exception {
        if (comboActive) {
            return;
        }
        if (boostOn) {
            return;
        }
        if (shakeTimer > 0) {
            // Computed as (shakeTimer * shakeAmount) << 12 and then divided by the duration, which
            // gives 12-bit fixed point. For example, duration 300, timer 150 and amount 4 give
            // (600 << 12) / 300 = 8192, which is 2.0; with shakeX 3 the horizontal offset is (3 *
            // 8192) >> 12 = 6 pixels, and its sign alternates.
            int scale = shakeTimer * shakeAmount << 12;
            scale /= shakeDuration;
            setOffset((shakeX * scale >> 12) * shakeSign,
                    ((shakeY * scale) >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeTimer -= elapsed;
            // Once the timer runs out, the origin is restored exactly, so no leftover offset stays
            // applied.
            if (shakeTimer <= 0) {
                setOffset(0, 0);
            }
        }
    }

    /**
     * translate is relative in MIDP, so only the difference from the current offset is applied.
     * This makes the Graphics origin end up at exactly (x, y), whatever the previous offset was.
     */
    private static void setOffset(int x, int y) {
        screenGraphics.translate(x - offsetX, y - offsetY);
        offsetX = x;
        offsetY = y;
    }

    /**
     * Clips to the band between the 20-pixel top strip and the bottom strip that starts at y 156.
     */
    private static void resetClip() {
        setClipRect(0, 20, 132, 136);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // setClip works in translated coordinates, so subtracting the offset keeps the rectangle
        // fixed on the physical screen during a shake.
        screenGraphics.setClip(x - offsetX, y - offsetY, w, h);
    }

    private static void intersectClip(int x, int y, int w, int h) {
        // Narrows the existing clip instead of replacing it, using the same offset correction as
        // setClipRect.
        screenGraphics.clipRect(x - offsetX, y - offsetY, w, h);
    }

    /**
     * Draws the overlay for the current frame. It always resets the shake offset to zero first, so
     * the HUD never moves with the shake.
     */
    private static void drawHud() throws Exception {
        setOffset(0, 0);
        // Drawn only on level 0 and while chainCount is below 3276. The sprite's x position runs
        // from 62 to 132 as chainCount grows; for example, a chainCount of 1638 gives 62 + 70 *
        // 1638 / 3276 = 97.
        if (chainCount < 3276 && settings[4] == 0) {
            if (currentSpeed < maxLives) {
                uiSprites[2].palette = 0;
                measureText(wrapText(BitReader.getString(94), 2, 112), 2, 66, 50, 17);
            }
            int energyPct = 62 + 70 * chainCount / 3276;
            sprites[GameData.levelTable[0][1]].paint(screenGraphics, 0, energyPct, 176, 0);
        }
        if (alertCount > 0) {
            activeLayer.paint(screenGraphics, 20, 66, 88, 0);
        }
        // The three branches are mutually exclusive: boostOn takes priority over comboActive, and
        // the normal HUD runs only when neither is set.
        if (boostOn) {
            drawProgressBar();
            drawBanner();
        } else if (comboActive) {
            setClipRect(0, 0, 132, 176);
            drawMessage(BitReader.getTextBytes(flashDeadline), 160, 17);
            // Resets the displayed speed to 4096 and the target to 0, so the speed display starts
            // over when the normal HUD returns.
            lastDisplaySpeed = 4096;
            lastTargetSpeed = 0;
        } else {
            // each frame selects one of six HUD sections to refresh
            int mask = 1 << frameCounter % 6;
            setClipRect(0, 0, 132, 176);
            // A forced full redraw clears the strips, marks the sections used by this game mode as
            // dirty, and adds 0x40 to mask. Every section test includes 0x40, so all dirty
            // sections are drawn in this same frame instead of waiting for their turn.
            if (forceEnd) {
                lastDisplaySpeed = 4096;
                lastTargetSpeed = 0;
                mask |= 0x40;
                screenGraphics.setColor(colorLight);
                fillClippedRect(0, 0, 132, 20);
                screenGraphics.setColor(colorBottom);
                fillClippedRect(0, 156, 132, 20);
                if (gameMode == 0 || gameMode == 1) {
                    uiSprites[2].palette = 0;
                    uiSprites[2].paint(screenGraphics, 134, 72, 10, 0);
                }
                drawBanner();
                if (gameMode == 3 || gameMode == 2) {
                    // Modes 2 and 3 use a different set of dirty sections from the other modes.
                    // Modes 0 and 1 also get the bar section (4), and bit 1 is added only when
                    // bonusCount is positive and the mode is not 2 or 3.
                    dirtyFlags |= 0x138C8;
                } else {
                    dirtyFlags |= 0x100F8;
                }
                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    dirtyFlags |= 4;
                }
                if (bonusCount > 0 && gameMode != 3 && gameMode != 2) {
                    dirtyFlags |= 1;
                }
                if ((dirtyFlags & 0x10) != 0) {
                    uiSprites[2].palette = 0;
                    drawText("/", 2, 20, 1, 17);
                }
                uiSprites[2].palette = 0;
                int xPos = 40;
                int yPos = 46;
                if (gameMode == 2 || gameMode == 3) {
                    xPos = 3;
                    yPos = 9;
                }
                drawResourceText(23, 2, xPos, 1, 20);
                drawText(new StringBuffer().append("/").append(maxChoice).toString(),
                        2, yPos, 10, 20);
            }
            int item;
            if (dirtyFlags != 0) {
                screenGraphics.setColor(colorLight);
                // Bit 2 repaints the base gauge image, and bit 4 overdraws it with palette 1,
                // clipped to a width that grows with animPhase.
                if ((mask & 0x42) != 0) {
                    if ((dirtyFlags & 2) != 0) {
                        uiSprites[2].palette = 0;
                        uiSprites[2].paint(screenGraphics, 134, 72, 10, 0);
                        dirtyFlags &= 0xfffffffd;
                    }
                    if ((dirtyFlags & 4) != 0) {
                        // For example, an animPhase of 125 gives 125 * 55 / 250 = 27 pixels. The
                        // clip is reset to the full 132 by 176 screen at once, so later drawing is
                        // not cut off.
                        item = animPhase * 55;
                        item /= 250;
                        if (item > 0) {
                            setClipRect(72, 0, item, 20);
                            uiSprites[2].palette = 1;
                            uiSprites[2].paint(screenGraphics, 134, 72, 10, 0);
                            setClipRect(0, 0, 132, 176);
                            uiSprites[2].palette = 0;
                        }
                        dirtyFlags &= 0xfffffffb;
                    }
                }
                if ((dirtyFlags & 8) != 0 && (mask & 0x44) != 0) {
                    // The progress value is clamped to the range 1 to maxChoice before it is
                    // shown, so a value of 0, or one above the total, never appears.
                    item = Math.min(Math.max(player.progress, 1), maxChoice);
                    uiSprites[2].palette = 0;
                    int xPos = 46;
                    int yPos = 10;
                    if (gameMode == 3 || gameMode == 2) {
                        xPos = 9;
                    }
                    // The old digits are erased with fillClippedRect using the colorLight set
                    // above, and only then is the new number drawn right-aligned at xPos.
                    fillClippedRect(xPos - 7, yPos, 7, 7);
                    drawText(new StringBuffer().append("").append(item).toString(),
                            2, xPos, yPos, 24);
                    dirtyFlags &= 0xfffffff7;
                }
                if (gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x10) != 0 && (mask & 0x48) != 0) {
                    fillClippedRect(0, 0, 14, 15);
                    // Mode 1 shows ammo. The other modes show choice + 1, drawn in palette 1 while
                    // choice is below 3 and in palette 0 from then on.
                    if (gameMode == 1) {
                        item = ammo;
                        uiSprites[2].palette = 0;
                    } else {
                        item = choice + 1;
                        if (choice < 3) {
                            uiSprites[2].palette = 1;
                        } else {
                            uiSprites[2].palette = 0;
                        }
                    }
                    uiSprites[2].paint(screenGraphics, 135 + item, 0, 0, 0);
                    dirtyFlags &= 0xffffffef;
                }
                if (gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x20) != 0 && (mask & 0x48) != 0) {
                    if (gameMode == 1) {
                        // Mode 1 shows rankTimes[0] and the other modes show laneCount2; either
                        // way one is added when drawn, so the value shown is item + 1.
                        item = rankTimes[0] - 1;
                    } else {
                        item = laneCount2;
                    }
                    fillClippedRect(23, 1, 8, 7);
                    uiSprites[2].palette = 0;
                    drawText(new StringBuffer().append("").append(item + 1).toString(),
                            2, 23, 1, 20);
                    dirtyFlags &= 0xffffffdf;
                }
                if ((dirtyFlags & 0x40) != 0 && (mask & 0x50) != 0) {
                    fillClippedRect(83, 0, 45, 9);
                    uiSprites[2].palette = 1;
                    drawNumber(bestScore2, 108, 0, 2, 128, 0, 24);
                    dirtyFlags &= 0xffffffbf;
                    uiSprites[2].palette = 0;
                }
                if ((dirtyFlags & 0x200) != 0) {
                    dirtyFlags &= 0xfffffdff;
                }
                if ((dirtyFlags & 0x400) != 0) {
                    fillClippedRect(0, 24, 0, -2);
                    dirtyFlags &= 0xfffffbff;
                }
                if ((dirtyFlags & 0x80) != 0) {
                    int xPos = 0;
                    if (gameMode == 4 || gameMode == 5) {
                        xPos = 0;
                    }
                    fillClippedRect(xPos, 24, 132, -2);
                    dirtyFlags &= 0xffffff7f;
                }
                // flashDeadline holds a text index, and -1 means there is no flash text. Index 88
                // also appends the distance, which is scaled by 1000 / 914 when compactLayout is
                // off (914 becomes 1000) and formatted into digitBuffer.
                if ((dirtyFlags & 1) != 0 && flashDeadline != -1) {
                    String localString = BitReader.getString(flashDeadline);
                    uiSprites[2].prepareText(localString, 0, localString.length());
                    if (flashDeadline == 88) {
                        item = distance;
                        if (!compactLayout) {
                            item = item * 1000 / 914;
                        }
                        formatNumber(item, compactLayout ? 106 : 107, 0);
                        uiSprites[2].prepareText(new String(digitBuffer, "UTF-8"), digitStart, digitEnd);
                        // The highlight range is set only while the digits are prepared and
                        // joined, then set back to -1, so later text is not highlighted.
                        Sprite.highlightStart = digitStart;
                        Sprite.highlightEnd = digitEnd;
                        localString = new StringBuffer().append(localString)
                                .append(new String(digitBuffer, digitStart, digitEnd - digitStart,
                                        "UTF-8")).toString();
                        Sprite.highlightStart = -1;
                        Sprite.highlightEnd = -1;
                    }
                    // The joined string is wrapped to the full 132-pixel width and centred at x
                    // 66, y 24.
                    measureText(wrapText(localString, 2, 132), 2, 66, 24, 17);
                    if (flashDeadline != 88) {
                        Math.min(comboCount, 3);
                    }
                }
                // The race-running sections are skipped once player.state is -1; the results table
                // further down covers that case.
                if (player.state != -1) {
                    if ((dirtyFlags & 0x800) != 0) {
                        // Mode 3 clamps choice to 2 and reads rankTimes in ascending order. Mode 2
                        // first subtracts one from a positive choice, so choice 3 gives 2, and
                        // reads rankTimes in reverse order through 2 - item.
                        if (gameMode == 3) {
                            item = choice;
                            if (item > 2) {
                                item = 2;
                            }
                            uiSprites[2].palette = 2;
                            drawResourceText(66 + item, 2, 63, 1, 17);
                            drawText(formatTime((long) rankTimes[0 + item], 11),
                                    2, 63, 10, 17);
                        } else if (gameMode == 2) {
                            item = choice;
                            if (item > 0) {
                                item--;
                            }
                            if (item > 2) {
                                item = 2;
                            }
                            uiSprites[2].palette = 2;
                            drawResourceText(66 + item, 2, 63, 1, 17);
                            drawText(formatTime((long) rankTimes[2 - item], 11),
                                    2, 63, 10, 17);
                        }
                        dirtyFlags &= 0xfffff7ff;
                    }
                    if ((dirtyFlags & 0x1000) != 0) {
                        uiSprites[2].palette = 3;
                        if (gameMode == 3) {
                            drawResourceText(47, 2, 1, 25, 20);
                            uiSprites[2].palette = 2;
                            drawResourceText(69, 2, 128, 25, 24);
                        } else if (gameMode == 2) {
                            drawResourceText(48, 2, 1, 25, 20);
                        }
                        uiSprites[2].palette = 3;
                        drawText(formatTime((long) distance2, 11), 2, 30, 35, 17);
                    }
                    if ((dirtyFlags & 0x2000) != 0) {
                        if (gameMode == 3) {
                            if (bonusTime > 0L) {
                                drawText(new StringBuffer().append("+").append(bonusTime)
                                        .append(".0 S").toString(), 2, 128, 35, 24);
                            } else {
                                drawText("0.0 S", 2, 128, 35, 24);
                            }
                        } else if (gameMode == 2) {
                            if (hitCount2 > 0) {
                                uiSprites[2].palette = 0;
                                drawText(new StringBuffer().append("").append(kills).toString(),
                                        2, 66, 64, 17);
                            }
                            // bannerTimer2 counts frames; the banner text is shown once per frame
                            // until the counter reaches 0.
                            if (bannerText != null && bannerTimer2 > 0) {
                                uiSprites[2].palette = 1;
                                drawText(bannerText, 2, 66, 96, 17);
                                bannerTimer2--;
                            }
                        }
                    }
                }
                // Bit 0x10000 repaints the speed needle on its rotation slot; it is set in every
                // forced redraw in all modes.
                if ((dirtyFlags & 0x10000) != 0 && (mask & 0x60) != 0) {
                    drawSpeedNeedle();
                    dirtyFlags &= 0xfffeffff;
                }
            }
            drawGearBar();
            setClipRect(0, 0, 132, 176);
            if ((gameMode == 0 || gameMode == 1) && animPhase == 250) {
                if (screenMode == 47 || screenMode == 48 || screenMode == 49 || screenMode == 51) {
                    // When animPhase is full, the indicator switches palette every 8 frames, using
                    // bit 3 of animFrame, in screen modes 47, 48, 49 and 51.
                    if ((animFrame >> 3 & 1) == 0) {
                        uiSprites[2].palette = 0;
                    } else {
                        uiSprites[2].palette = 1;
                    }
                }
                uiSprites[2].paint(screenGraphics, 134, 72, 10, 0);
            }
            uiSprites[2].palette = 0;
            // flashTimer counts down by frameDelta, and drawFlash runs on each frame while it is
            // still positive.
            if (flashTimer > 0) {
                flashTimer -= frameDelta;
                drawFlash(2, 50);
            }
        }
        // Results view: three rows spaced 10 pixels apart starting at y 16. Each row has a label
        // right-aligned at x 61 and a value left-aligned at x 71; mode 1 shows raw numbers and
        // modes 2 and 3 show formatted times. In mode 4 only the title is drawn.
        if (player.state == -1) {
            uiSprites[2].palette = 0;
            drawResourceText(49, 2, 66, 1, 17);
            int item = 16;
            String localString = "";
            if (gameMode == 4) {
                uiSprites[2].palette = 1;
            } else {
                for (int localItem = 0; localItem < 3; localItem++) {
                    uiSprites[2].palette = 1;
                    drawResourceText(66 + localItem, 2, 61, item, 24);
                    if (gameMode == 1) {
                        localString = new StringBuffer().append("")
                                .append(rankTimes[2 - localItem]).append(" ").toString();
                    } else if (gameMode == 2) {
                        localString = formatTime((long) rankTimes[2 - localItem], 11);
                    } else if (gameMode == 3) {
                        localString = formatTime((long) rankTimes[0 + localItem], 11);
                    }
                    drawText(localString, 2, 71, item, 20);
                    item += 10;
                }
            }
        }
    }

    /**
     * Sets brightness to 1024 plus the player's progress between the previous checkpoint and the
     * current one, scaled to 512 and clamped to the range 0 to 768. Actor.checkpointIndex must be
     * at least 1. For example, checkpoints 1000 and 2000 with trackPos 1500 give 256, so
     * brightness becomes 1280.
     */
    private static void updateBrightness(int parm1) {
        brightness = 1024;
        int k = player.checkpoints[Actor.checkpointIndex - 1];
        int l = player.checkpoints[Actor.checkpointIndex];
        int j;
        int i = ((player.trackPos - k) * 512) / (l - k);
        if (i > 768) {
            i = 768;
        } else if (i < 0) {
            i = 0;
        }
        brightness += i;
        // While the player is moving, brightness blends from baseBrightness toward the computed
        // value by weight j in 12-bit fixed point. A parm1 of 820 or more gives j = 4096, which is
        // the full value; bit 4 of animFrame then adds 0 or 16 as a flicker.
        if (player.trackPos != player.prevTrackPos) {
            j = Math.min(Math.max(5 * parm1, 0), 0x1000);
            brightness = baseBrightness + ((j * ((brightness & 0x7ff) - baseBrightness)) >> 12);
            brightness += animFrame & 0x10;
        }
    }

    /**
     * Plays the end-of-race intro driven by time left on endTimer: i = 14336 - endTimer is the
     * time already spent. Over the first 2048 units the black top and bottom strips grow from 0 to
     * 20 pixels; for example, i = 1024 gives 10 pixels.
     */
    private static void drawProgressBar() {
        int j = 0;
        int k = 0;
        int l = 0;
        int i = 14336 - endTimer;
        setClipRect(0, 0, 132, 176);
        if (i < 2048) {
            j = 20 * i / 2048;
            k = 20 * i / 2048;
        } else {
            j = 20;
            k = 20;
            // From 2048 to 3686 a line grows leftward from x 132 at y 10, up to 95 pixels; for
            // example, i = 2867 gives 95 * 819 / 1638 = 47.
            if (i < 3686) {
                l = 95 * (i - 2048) / 1638;
            } else {
                l = 95;
            }
        }
        // Only level 1 adds its wrapped text and its level sprite over the intro.
        int i1 = settings[4];
        if (i1 == 1) {
            uiSprites[2].palette = 0;
            measureText(wrapText(BitReader.getString(95), 2, 92), 2, 86, 60, 17);
            sprites[GameData.levelTable[i1][1]].paint(screenGraphics, 0, -20, 176, 0);
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 132, j);
        screenGraphics.fillRect(0, 176 - k, 132, 176);
        sprites[29].paint(screenGraphics, 0, 0, j - 20, 0);
        screenGraphics.setColor(7704471);
        screenGraphics.drawLine(132, 10, 132 - l, 10);
        uiSprites[0].palette = 0;
        // The heading's y position is tied to the strip height, so it slides in with the top
        // strip; the bottom text, skipped in screen mode 43, rises with the bottom strip in the
        // same way.
        drawResourceText(70, 0, 71, 12 - (20 - j), 17);
        if (screenMode != 43) {
            uiSprites[0].palette = 1;
            measureText(wrapText(BitReader.getString(72), 0, 122), 0, 71, 161 + (20 - k), 17);
        }
        // While the line is growing, sprite 29 is revealed in step with it. After that, frame set
        // 1 of sprite 29 loops at y 156, and animFrame modulo the frame count picks the frame.
        if (i > 2048) {
            if (i < 3686) {
                Actor.drawReveal(sprites[29], 0, 0, 156, i - 2048, 3686);
            } else {
                i1 = sprites[29].getFrameCount(1);
                sprites[29].paintFrame(screenGraphics, 1, animFrame % i1, 0, 156, 0);
            }
        }
    }

    /**
     * Paints black strips over the top and bottom 20 pixels, then draws the text wrapped to 122
     * pixels and centred at x 66, using the y and anchor given. A null text, or screen mode 43,
     * draws only the strips and the banner.
     */
    private static void drawMessage(byte[] parm1, int parm2, int parm3) {
        screenGraphics.setColor(0);
        fillClippedRect(0, 0, 132, 20);
        fillClippedRect(0, 156, 132, 20);
        if (parm1 != null && screenMode != 43) {
            drawText(wrapTextBytes(parm1, 2, 122), 2, 66, parm2, parm3);
        }
        drawBanner();
    }
}
