/*
 * Draws the racing game's overlay and frees its level data, keeping all state in static fields
 * shared through the single Graphics g. paintFrame picks one of three layouts (ending sequence,
 * dialog, or normal HUD) and then, once the player's stage is -1, a results table. In the normal
 * HUD, each element has a bit in dirtyFlags, and blinkTick spreads the repainting of those
 * elements over six frames. All drawing helpers take absolute 208x208 screen coordinates and
 * convert them through viewX/viewY, so the translation of g must change only through
 * translateView. releaseResources drops every per-level reference and loads the next resource
 * slots, and it must run before those fields are used again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    /**
     * Shared target of every draw call here; it must be set before paintFrame or any helper runs,
     * and its translation must always equal (viewX, viewY).
     */
    static Graphics g;
	/**
	 * paintFrame uses blinkTick % 6 to choose which single HUD group to refresh in this frame.
	 */
	private static int blinkTick;
	private static int gameState;
	 /**
	  * When true, paintFrame repaints the HUD backgrounds, marks every group dirty and forces all
	  * groups to draw in the same frame.
	  */
	 static boolean fullRedraw;
	/**
	 * Time elapsed this frame; paintFrame subtracts it from popupTimer.
	 */
	private static int frameDelta;
	 static byte playerState[];
	 static int gameMode;
	private static int records[];
	private static boolean metricUnits;
	 static int powerLevel;
	 static int score;
	 static int pendingAction;
	private static int messageTimer;
	private static int messageId;
	private static int messageValue;
	 /**
	  * One bit per HUD element: 1 message, 2 gauge frame, 4 power fill, 8 star count, 0x10 track
	  * icon, 0x20 index number, 0x40 score, 0x80 and 0x400 strip clears, 0x800 record row, 0x1000
	  * race time, 0x2000 bonus or notice, 0x10000 speed dial.
	  */
	 static int dirtyFlags;
	/**
	 * The three bar values are fixed point, with 4096 as a full bar: paintColorBar maps them onto
	 * 63 pixels.
	 */
	private static int barCurrent;
	private static int barTarget;
	private static int barPeak;
	/**
	 * Last values paintColorBar drew; setting them to 4096/0 makes the next comparison see a
	 * change and repaint the bar.
	 */
	private static int drawnBarTarget;
	private static int drawnBarPeak;
	/**
	 * Angle in 2048 steps per turn (masked with 0x7ff); drawnNeedleAngle keeps the last one
	 * painted so updateAngle can ease toward the new value.
	 */
	private static int needleAngle;
	private static int drawnNeedleAngle;
	private static Image loadingImage;
	 static Sprite sprites[];
	private static byte frameBytes[][];
	private static Image frameImages[][];
	private static int popupTimer;
	private static Image popupImage;
	private static Graphics popupGraphics;
	private static int slotIds[];
	private static int slotTimes[];
	private static boolean slotActive[];
	private static int messageLines;
	 static int selectedItem;
	private static Sprite fonts[];
	 static Sprite hudSprite;
	private static int trackIcon;
	private static boolean dialogMode;
	 static int cameraX;
	 static int cursorY2;
	 static int stepCounter;
	 static int baseX;
	private static int pathTable[];
	private static Image backImage;
	private static Image frontImage;
	private static int hudColor;
	private static Image tileImages[][];
	private static int lineColor;
	private static short tileIndex[];
	 static int bitCount;
	 static int nodeX[];
	 static int nodeY[];
	 static byte nodeType[];
	 static int lapIndex;
	private static byte mapBytes[];
	private static short layerShapes[][][];
	 static short shapeTable[][];
	private static int eventIds[];
	private static int eventData[][];
	private static byte eventFlags[];
	 static short routePoints[][];
	 static short routeWidths[][];
	 static int checkpointX[];
	 static int checkpointY[];
	 static byte checkpointType[];
	 static short markerX[];
	 static short markerY[];
	 static byte markerType[];
	private static int segmentStart[];
	 static int segmentX[];
	 static int segmentY[];
	 static int segmentZ[];
	 static int segmentDx[];
	 static int segmentDy[];
	 static int segmentDz[];
	private static int objectX[];
	private static int objectY[];
	private static int objectZ[];
	private static int objectKind[];
	private static short enemyCounts[];
	private static Actor enemyGroups[][];
	private static short pickupCounts[];
	private static Actor pickupGroups[][];
	 static int trackLeft[];
	private static int trackRight[];
	 static int trackHeight[];
	private static int propIds[];
	private static short propX[];
	private static short propY[];
	private static int lightX[];
	private static int lightY[];
	private static int lightColor[];
	 static Actor player;
	 static Actor shadow;
	 static Actor target;
	 static Actor marker;
	 static Actor ghost;
	 static Actor guide;
	 static Actor opponents[];
	 static int raceIndex;
	 static int raceTime;
	private static String noticeText;
	private static int noticeTimer;
	 static long bonusSeconds;
	private static int introProgress;
	private static int flashTimer;
	 static boolean endingMode;
	private static int endingTimer;
	 static int totalStars;
	 static int animTick;
	/**
	 * Digit buffer read after formatNumber; numberStart and numberEnd give the slice that is
	 * drawn.
	 */
	private static byte numberText[];
	private static int numberStart;
	private static int numberEnd;
	/**
	 * State of the single active effect set by queueEffect; effectPriority decides whether a new
	 * request may replace it.
	 */
	private static int effectDuration;
	private static int effectRemaining;
	private static int effectX;
	private static int effectY;
	private static int effectStep;
	private static int effectPriority;
	/**
	 * Current translation applied to g, used to turn absolute coordinates into g's translated
	 * space.
	 */
	private static int viewX;
	private static int viewY;

    /**
     * Nulls every per-level array, image and actor so the heap can reclaim them, then swaps
     * resource slot 0 for slots 2+playerState[5], 5, 6 and 7.
     */
    private static void releaseResources()
    {
        pathTable = null;
        loadingImage = null;
        Resources.releaseSlot(0);
        Resources.releaseSlotGroup(0);
        Resources.loadSlot(2 + playerState[5]);
        Resources.loadSlot(5);
        Resources.loadSlot(6);
        Resources.loadSlot(7);
        segmentStart = null;
        segmentX = null;
        segmentY = null;
        segmentZ = null;
        segmentDx = null;
        segmentDy = null;
        segmentDz = null;
        objectX = null;
        objectY = null;
        objectZ = null;
        objectKind = null;
        enemyCounts = null;
        pickupCounts = null;
        // Inner entries are nulled before the outer array, so a reference held elsewhere to the
        // outer array no longer reaches the groups.
        if(enemyGroups != null)
        {
            for(int i = 0; i < enemyGroups.length; i++)
                enemyGroups[i] = null;

            enemyGroups = null;
        }
        if(pickupGroups != null)
        {
            for(int i = 0; i < pickupGroups.length; i++)
                pickupGroups[i] = null;

            pickupGroups = null;
        }
        trackLeft = null;
        trackRight = null;
        trackHeight = null;
        backImage = null;
        frontImage = null;
        nodeX = null;
        nodeY = null;
        nodeType = null;
        propIds = null;
        propX = null;
        propY = null;
        checkpointX = null;
        checkpointY = null;
        tileIndex = null;
        if(routePoints != null)
        {
            for(int i = 0; i < routePoints.length; i++)
                routePoints[i] = null;

            routePoints = null;
        }
        if(routeWidths != null)
        {
            for(int i = 0; i < routeWidths.length; i++)
                routeWidths[i] = null;

            routeWidths = null;
        }
        checkpointType = null;
        markerX = null;
        markerY = null;
        markerType = null;
        if(tileImages != null)
        {
            for(int i = 0; i < tileImages.length; i++)
            {
                if(tileImages[i] != null)
                {
                    for(int j = 0; j < tileImages[i].length; j++)
                        tileImages[i][j] = null;

                }
                tileImages[i] = null;
            }

            tileImages = null;
        }
        mapBytes = null;
        shapeTable = null;
        if(layerShapes != null)
        {
            for(int i = 0; i < layerShapes.length; i++)
            {
                if(layerShapes[i] != null)
                {
                    for(int j = 0; j < layerShapes[i].length; j++)
                        layerShapes[i][j] = null;

                    layerShapes[i] = null;
                }
            }

            layerShapes = null;
        }
        lightX = null;
        lightY = null;
        lightColor = null;
        Actor.angleStep = null;
        Actor.spriteData = null;
        Actor.spriteBytes = null;
        Actor.layerA = null;
        Actor.layerB = null;
        Actor.layerC = null;
        Actor.layerD = null;
        hudSprite = null;
        if(player != null)
        {
            player.release();
            player = null;
        }
        if(guide != null)
        {
            guide.release();
            guide = null;
        }
        if(marker != null)
        {
            marker.release();
            marker = null;
        }
        if(target != null)
        {
            target.release();
            target = null;
        }
        if(shadow != null)
        {
            shadow.release();
            shadow = null;
        }
        if(ghost != null)
        {
            ghost.release();
            ghost = null;
        }
        if(opponents != null)
        {
            for(int i = 0; i < opponents.length; i++)
                if(opponents[i] != null)
                {
                    opponents[i].release();
                    opponents[i] = null;
                }

            opponents = null;
        }
        // The pool arrays live on Actor and are cleared here with the rest of the level, so Actor
        // code must rebuild them before spawning actors.
        if(Actor.actorPool != null)
        {
            for(int i = 0; i < Actor.actorPool.length; i++)
                Actor.actorPool[i] = null;

            Actor.actorPool = null;
        }
        slotIds = null;
        slotTimes = null;
        slotActive = null;
        if(frameBytes != null)
        {
            for(int i = 0; i < frameBytes.length; i++)
                frameBytes[i] = null;

            frameBytes = null;
        }
        if(frameImages != null)
        {
            for(int i = 0; i < frameImages.length; i++)
                frameImages[i] = null;

            frameImages = null;
        }
        popupImage = null;
        popupGraphics = null;
        Actor.paletteCache = null;
        Actor.tileCache = null;
        Resources.clearCache();
        // A negative scene index in playerState[4] falls back to scene 1; only that scene's sprite
        // among the 52 slots is kept, so the screen can still be drawn.
        byte mode = playerState[4] >= 0 ? playerState[4] : (byte)1;
        int keep = GameData.sceneTable[mode][1];
        for(int i = 0; i < 52; i++)
            if(i != keep)
                sprites[i] = null;

        eventIds = null;
        eventFlags = null;
        eventData = null;
        Actor.actorCache = null;
        releasePart();
        // Runs after releasePart so that the references dropped there can also be collected.
        System.gc();
    }

    /**
     * A request replaces the current effect only when none is running or its priority is at least
     * as high. For example, with a priority-3 effect still running, a priority-2 call is ignored
     * and a priority-3 call restarts the effect with its own duration.
     */
    static void queueEffect(int duration, int x, int y, int priority)
    {
        if(effectRemaining <= 0 || effectPriority <= priority)
        {
            effectDuration = duration;
            effectX = x;
            effectY = y;
            effectPriority = priority;
            effectStep = 1;
            effectRemaining = duration;
        }
    }

    /**
     * Stops any running effect and returns g to untranslated coordinates.
     */
    private static void resetView()
    {
        effectRemaining = 0;
        translateView(0, 0);
    }

    /**
     * Graphics.translate is cumulative, so only the difference is applied: with viewX at 5,
     * translateView(0, 0) calls translate(-5, ...), and the stored offsets then match g again.
     */
    private static void translateView(int x, int y)
    {
        g.translate(x - viewX, y - viewY);
        viewX = x;
        viewY = y;
    }

    /**
     * Limits drawing to the play area between the 36-pixel top HUD and the bottom strip that
     * starts at y 184 (36 + 148).
     */
    private static void resetClip()
    {
        setClipRect(0, 36, 208, 148);
    }

    /**
     * Subtracts the view offset so callers can pass absolute screen coordinates whatever
     * translation is active.
     */
    private static void setClipRect(int x, int y, int w, int h)
    {
        g.setClip(x - viewX, y - viewY, w, h);
    }

    /**
     * Any Throwable thrown during painting is passed to sneakyRethrow and its result is thrown,
     * which lets checked exceptions such as the UTF-8 decoding in the message path leave this
     * method undeclared.
     */
    private static void paintFrame()
    {
        try
        {
            // Starts from zero translation so the fixed HUD coordinates below land on screen.
            translateView(0, 0);
            if(introProgress < 3276 && playerState[4] == 0)
            {
                if(barCurrent < barTarget)
                {
                    fonts[2].setFrame(0);
                    drawLabel(wrapText(Resources.readString(94), 2, 128), 2, 104, 70, 17);
                }
                // The intro scene slides down as introProgress moves from 0 to 3276: at progress
                // 1638 the sprite is drawn at y 143 + 32 = 175, and at the limit it reaches 208.
                int introY = 143 + (65 * introProgress) / 3276;
                sprites[GameData.sceneTable[0][1]].draw(g, 0, introY, 208, 0);
            }
            if(flashTimer > 0)
                hudSprite.draw(g, 20, 104, 104, 0);
            if(endingMode)
            {
                int fadeX = 0;
                int fadeY = 0;
                int lineLength = 0;
                // Ending time counts up from zero as endingTimer falls from 14336. During the
                // first 2048 units the black bars grow: at 1024 the top bar is 20 and the bottom
                // bar 17 pixels tall. From 2048 to 3686 the line grows to 137 pixels, reaching 68
                // at 2867.
                int elapsed = 14336 - endingTimer;
                setClipRect(0, 0, 208, 208);
                int topBar;
                int bottomBar;
                if(elapsed < 2048)
                {
                    topBar = (40 * elapsed) / 2048;
                    bottomBar = (35 * elapsed) / 2048;
                } else
                {
                    topBar = 40;
                    bottomBar = 35;
                    if(elapsed < 3686)
                        lineLength = (137 * (elapsed - 2048)) / 1638;
                    else
                        lineLength = 137;
                }
                byte mode;
                if((mode = playerState[4]) == 1)
                {
                    fonts[2].setFrame(0);
                    drawLabel(wrapText(Resources.readString(95), 2, 128), 2, 104, 60, 17);
                    sprites[GameData.sceneTable[mode][1]].draw(g, 0, -20, 208, 0);
                }
                g.setColor(0);
                g.fillRect(0, 0, 208, topBar);
                g.fillRect(0, 208 - bottomBar, 208, 208);
                // The header sprite rides on the top bar: its offset goes from -40 to 0 as the bar
                // opens.
                sprites[28].draw(g, 0, 0, topBar - 40, 0);
                g.setColor(7704471);
                g.drawLine(208, 20, 208 - lineLength, 20);
                fonts[0].setFrame(0);
                drawLabel(70, 0, 104, 23 - (40 - topBar), 17);
                if(gameState != 43)
                {
                    fonts[2].setFrame(0);
                    drawLabel(72, 2, 104, 191 + (35 - bottomBar), 3);
                }
                // The second sprite is first revealed by cropping in proportion to elapsed time;
                // once fully shown it loops its animation frames by animTick.
                if(elapsed > 2048)
                {
                    if(elapsed < 3686)
                        Actor.drawCropped(sprites[28], 0, 0, 173, elapsed - 2048, 3686);
                    else
                    {
                        int frames = sprites[28].frameCount(1);
                        sprites[28].drawFrame(g, 1, animTick % frames, 0, 173, 0);
                    }
                }
                drawBanner();
            } else
            if(dialogMode)
            {
                setClipRect(0, 0, 208, 208);
                byte messageBytes[] = Resources.readStringBytes(messageId);
                int textLeft = 17;
                int textTop = 188;
                byte text[] = messageBytes;
                g.setColor(0);
                fillClipped(0, 0, 208, 36);
                fillClipped(0, 184, 208, 24);
                if(text != null && gameState != 43)
                    drawTextBytes(wrapTextBytes(text, 2, 198), 2, 104, 188, 17);
                drawBanner();
                drawnBarPeak = 4096;
                drawnBarTarget = 0;
            } else
            {
                // one HUD group is refreshed per frame unless a full redraw is pending
                int phase = 1 << blinkTick % 6;
                setClipRect(0, 0, 208, 208);
                g.setColor(lineColor);
                g.drawLine(0, 184, 208, 184);
                if(fullRedraw)
                {
                    drawnBarPeak = 4096;
                    drawnBarTarget = 0;
                    phase |= 0x40;
                    g.setColor(hudColor);
                    fillClipped(0, 0, 208, 36);
                    g.setColor(lineColor);
                    fillClipped(0, 184, 208, 24);
                    if(gameMode == 0 || gameMode == 1)
                    {
                        fonts[2].mirror = 0;
                        fonts[2].draw(g, 134, 134, 10, 0);
                    }
                    drawBanner();
                    // Modes 2 and 3 mark star count, score, strip, record row, race time, bonus
                    // and dial (0x138c8); the other modes mark star count, icon, index, score,
                    // strip and dial (0x100f8).
                    if(gameMode == 3 || gameMode == 2)
                        dirtyFlags |= 0x138c8;
                    else
                        dirtyFlags |= 0x100f8;
                    if(gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
                        dirtyFlags |= 4;
                    if(messageTimer > 0 && gameMode != 3 && gameMode != 2)
                        dirtyFlags |= 1;
                    if((dirtyFlags & 0x10) != 0)
                    {
                        fonts[2].mirror = 0;
                        drawText("/", 2, 30, 1, 17);
                    }
                    fonts[2].mirror = 0;
                    int labelX;
                    int countX;
                    // Modes 2 and 3 leave out the icon and index slots, so the star label moves
                    // from x 60 to x 3.
                    if(gameMode == 2 || gameMode == 3)
                    {
                        labelX = 3;
                        countX = 9;
                    } else
                    {
                        labelX = 60;
                        countX = 66;
                    }
                    drawLabel(23, 2, labelX, 1, 20);
                    drawText("/" + totalStars, 2, countX, 11, 20);
                }
                if(dirtyFlags != 0)
                {
                    g.setColor(hudColor);
                    if((phase & 0x42) != 0)
                    {
                        if((dirtyFlags & 2) != 0)
                        {
                            fonts[2].mirror = 0;
                            fonts[2].draw(g, 134, 134, 10, 0);
                            dirtyFlags &= ~2;
                        }
                        if((dirtyFlags & 4) != 0)
                        {
                            int gaugeWidth;
                            // The fill width scales powerLevel over 68 pixels: 250 fills all 68,
                            // and 125 gives 34. The clip cuts the mirror-1 frame so only that many
                            // pixels of it cover the gauge frame.
                            if((gaugeWidth = (powerLevel * 68) / 250) > 0)
                            {
                                setClipRect(134, 0, gaugeWidth, 36);
                                fonts[2].mirror = 1;
                                fonts[2].draw(g, 134, 134, 10, 0);
                                setClipRect(0, 0, 208, 208);
                                fonts[2].mirror = 0;
                            }
                            dirtyFlags &= ~4;
                        }
                    }
                    if((dirtyFlags & 8) != 0 && (phase & 0x44) != 0)
                    {
                        // The count is kept between 1 and totalStars: zero stars show as 1. When
                        // totalStars is 0 the min lets 0 through.
                        int shown = Math.min(Math.max(player.stars, 1), totalStars);
                        fonts[2].mirror = 0;
                        int countX = 66;
                        if(gameMode == 3 || gameMode == 2)
                            countX = 9;
                        // Clears the 7x9 box that ends at countX before drawing the new count
                        // there.
                        fillClipped(countX - 7, 9 + 2, 7, 9);
                        drawText("" + shown, 2, countX, 11, 24);
                        dirtyFlags &= ~8;
                    }
                    if(gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x10) != 0 && (phase & 0x48) != 0)
                    {
                        fillClipped(1, 0, 25, 23);
                        int icon;
                        if(gameMode == 1)
                        {
                            icon = trackIcon;
                            fonts[2].mirror = 0;
                        } else
                        {
                            icon = raceIndex + 1;
                            fonts[2].mirror = 0;
                        }
                        fonts[2].draw(g, 135 + icon, 1, 0, 0);
                        dirtyFlags &= ~0x10;
                    }
                    if(gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x20) != 0 && (phase & 0x48) != 0)
                    {
                        int offset = 0;
                        int index;
                        // Mode 1 shows records[0] and the other modes show lapIndex + 1, so the
                        // number drawn always comes from index + 1.
                        if(gameMode == 1)
                            index = records[0] - 1;
                        else
                            index = lapIndex;
                        fillClipped(1 + 32, 1, 12, 9);
                        fonts[2].mirror = 0;
                        drawText("" + (index + 1), 2, 1 + 32, 1, 20);
                        dirtyFlags &= ~0x20;
                    }
                    if((dirtyFlags & 0x40) != 0 && (phase & 0x50) != 0)
                    {
                        fillClipped(152, 0, 52, 9);
                        fonts[2].mirror = 1;
                        drawNumber(score, 52 + 56, 0, 2, 52 + 152, 0, 24);
                        dirtyFlags &= ~0x40;
                        fonts[2].mirror = 0;
                    }
                    // This bit is cleared without drawing anything.
                    if((dirtyFlags & 0x200) != 0)
                        dirtyFlags &= ~0x200;
                    if((dirtyFlags & 0x400) != 0)
                    {
                        fillClipped(0, 22, 30, 14);
                        dirtyFlags &= ~0x400;
                    }
                    if((phase & 0x41) != 0)
                    {
                        if((dirtyFlags & 0x80) != 0)
                        {
                            if(gameMode == 4 || gameMode == 5)
                                fillClipped(0, 22, 208, 14);
                            else
                                fillClipped(30, 22, 178, 14);
                            dirtyFlags &= ~0x80;
                        }
                        if((dirtyFlags & 1) != 0)
                        {
                            if(messageId != -1)
                            {
                                String s = Resources.readString(messageId);
                                fonts[2].drawString(s, 0, s.length());
                                int width = Sprite.textWidth;
                                // Centres the message on x 104. Outside modes 4 and 5 it is pushed
                                // to at least x 30 to stay clear of the left slot: a 180-pixel
                                // message would start at 14 and is moved to 30.
                                int textX = 104 - (width >> 1);
                                if(gameMode != 4 && gameMode != 5 && textX < 30)
                                    textX = 30;
                                if(messageId == 88)
                                {
                                    int value = messageValue;
                                    // With metricUnits off, the value is scaled by 1000/914, so
                                    // 914 becomes 1000; strings 106 and 107 supply the matching
                                    // unit text.
                                    if(!metricUnits)
                                        value = (value * 1000) / 914;
                                    formatNumber(value, metricUnits ? 106 : 107, 0);
                                    fonts[2].drawString(new String(numberText, "UTF-8"), numberStart, numberEnd);
                                    // The label moves left by half the number's width so that
                                    // label and number are centred together. The number is drawn
                                    // right after the label, and Sprite.clipX/clipY limit it to
                                    // the numberStart..numberEnd slice before being reset to -1.
                                    textX -= Sprite.textWidth >> 1;
                                    Sprite.clipX = numberStart;
                                    Sprite.clipY = numberEnd;
                                    drawTextBytes(numberText, 2, textX + width, 26, 20);
                                    Sprite.clipX = -1;
                                    Sprite.clipY = -1;
                                }
                                drawLabel(messageId, 2, textX, 26, 20);
                                if(messageId != 88)
                                    Math.min(messageLines, 3);
                            }
                            dirtyFlags &= ~1;
                        }
                    }
                    if(player.stage != -1)
                    {
                        if((dirtyFlags & 0x800) != 0)
                        {
                            if(gameMode == 3)
                            {
                                int row;
                                // Mode 3 reads records in order with the row capped at 2. Mode 2
                                // uses raceIndex - 1 (not below 0), capped at 2, and reads records
                                // in reverse: for raceIndex 4 the row is 2 and records[0] is
                                // shown.
                                if((row = raceIndex) > 2)
                                    row = 2;
                                fonts[2].setFrame(2);
                                drawLabel(row + 66, 2, 104, 1, 17);
                                drawText(formatTime((long)records[row + 0], 11), 2, 104, 11, 17);
                            } else
                            if(gameMode == 2)
                            {
                                int row;
                                if((row = raceIndex > 0 ? raceIndex - 1 : raceIndex) > 2)
                                    row = 2;
                                fonts[2].setFrame(2);
                                drawLabel(row + 66, 2, 104, 1, 17);
                                drawText(formatTime((long)records[2 - row], 11), 2, 104, 11, 17);
                            }
                            dirtyFlags &= ~0x800;
                        }
                        if((dirtyFlags & 0x1000) != 0)
                        {
                            fonts[2].setFrame(3);
                            if(gameMode == 3)
                            {
                                drawLabel(47, 2, 104, 25, 17);
                                fonts[2].setFrame(2);
                                drawLabel(69, 2, 104 + 99, 25, 24);
                            } else
                            if(gameMode == 2)
                                drawLabel(48, 2, 104, 25, 17);
                            fonts[2].setFrame(3);
                            drawText(formatTime((long)raceTime, 11), 2, 104, 37, 17);
                        }
                        // Mode 3 shows the bonus as "+N.0 S", or "0.0 S" when there is none. The
                        // mode 2 notice loses one noticeTimer tick per painted frame until it
                        // stops showing.
                        if((dirtyFlags & 0x2000) != 0)
                            if(gameMode == 3)
                            {
                                if(bonusSeconds > 0L)
                                    drawText("+" + bonusSeconds + ".0 S", 2, 104 + 99, 37, 24);
                                else
                                    drawText("0.0 S", 2, 104 + 99, 37, 24);
                            } else
                            if(gameMode == 2 && noticeText != null && noticeTimer > 0)
                            {
                                fonts[2].setFrame(1);
                                drawText(noticeText, 2, 104, 120, 17);
                                noticeTimer--;
                            }
                    }
                    if((dirtyFlags & 0x10000) != 0 && (phase & 0x60) != 0)
                    {
                        // On a partial update the clip is limited to the dial box, so the redraw
                        // cannot touch the neighbouring HUD.
                        if(!fullRedraw)
                            setClipRect(134, 191, 52 + 1, 18 + 1);
                        hudSprite.draw(g, 7, 199, 208, 0);
                        if(gameMode == 4)
                            hudSprite.draw(g, 8, 199, 208, 0);
                        fonts[0].mirror = 0;
                        drawLabel(metricUnits ? 25 : 26, 0, 171, 201, 20);
                        fonts[2].setFrame(0);
                        drawNumber(convertUnits(player.current), -1, 0, 2, 164, 197, 24);
                        drawText("" + Actor.stageNumber, 0, 178, 192, 24);
                        // needle tip on the dial centred at (179, 205)
                        int needleX = 179 + (Resources.sinTable[needleAngle & 0x7ff] * 11 >> 12);
                        int needleY = 205 + (Resources.sinTable[512 - needleAngle & 0x7ff] * 11 >> 12);
                        // Two black lines under four coloured ones make the needle about two
                        // pixels thick with an edge.
                        g.setColor(0);
                        g.drawLine(179, 207, needleX, needleY);
                        g.drawLine(181, 205, needleX, needleY);
                        g.setColor(9575936);
                        g.drawLine(179, 205, needleX, needleY);
                        g.drawLine(179, 206, needleX, needleY);
                        g.drawLine(180, 205, needleX, needleY);
                        g.drawLine(180, 206, needleX, needleY);
                        drawnNeedleAngle = needleAngle;
                        setClipRect(0, 0, 208, 208);
                        dirtyFlags &= ~0x10000;
                    }
                }
                paintColorBar();
                setClipRect(0, 0, 208, 208);
                // A full power gauge in modes 0 and 1 is redrawn every frame. In states 47, 48, 49
                // and 51 it switches frame variant every 8 animTick steps, so it blinks.
                if((gameMode == 0 || gameMode == 1) && powerLevel == 250)
                {
                    if(gameState == 47 || gameState == 48 || gameState == 49 || gameState == 51)
                        if((animTick >> 3 & 1) == 0)
                            fonts[2].mirror = 0;
                        else
                            fonts[2].mirror = 1;
                    fonts[2].draw(g, 134, 134, 10, 0);
                }
                fonts[2].mirror = 0;
                // The popup is drawn as a prebuilt image at (35, 76) until frameDelta has used up
                // popupTimer.
                if(popupTimer > 0)
                {
                    popupTimer -= frameDelta;
                    int popupY = 76;
                    int popupX = 35;
                    g.drawImage(popupImage, 35, 76, 0);
                }
            }
            // Results table: a title and three rows 12 pixels apart from y 17. Mode 1 shows the
            // raw records in reverse, mode 2 shows times in reverse, and mode 3 shows times in
            // order. Mode 4 draws only the title.
            if(player.stage == -1)
            {
                fonts[2].setFrame(0);
                drawLabel(49, 2, 104, 2, 17);
                int rowY = 17;
                String s1 = "";
                if(gameMode == 4)
                {
                    fonts[2].setFrame(1);
                    return;
                }
                for(int row = 0; row < 3; row++)
                {
                    fonts[2].setFrame(1);
                    drawLabel(row + 66, 2, 94, rowY, 24);
                    if(gameMode == 1)
                        s1 = "" + records[2 - row] + " ";
                    else
                    if(gameMode == 2)
                        s1 = formatTime((long)records[2 - row], 11);
                    else
                    if(gameMode == 3)
                        s1 = formatTime((long)records[row + 0], 11);
                    drawText(s1, 2, 104 + 10, rowY, 20);
                    rowY += 12;
                }

            }
        }
        catch(Throwable thrown)
        {
            throw sneakyRethrow(thrown);
        }
    }

    /**
     * The needle starts at 1024 and gains (current - low) * 512 / (high - low), clamped to 0..768.
     * With thresholds 100 and 200 and a current of 150, the offset is 256 and the angle 1280.
     * stageNumber must be at least 1, and the two thresholds must differ.
     */
    private static void updateAngle(int frames)
    {
        needleAngle = 1024;
        int low = player.levels[Actor.stageNumber - 1];
        int high = player.levels[Actor.stageNumber];
        int offset;
        if((offset = ((player.current - low) << 9) / (high - low)) > 768)
            offset = 768;
        else
        if(offset < 0)
            offset = 0;
        needleAngle += offset;
        // While the value is still changing, the needle eases from the last drawn angle with a
        // weight of frames * 5 out of 4096, capped at 4096. At 100 frames the weight is 500, which
        // covers about 12% of the gap. animTick & 0x10 adds 0 or 16 as a wobble.
        if(player.current != player.target)
        {
            int weight = Math.min(Math.max(frames * 5, 0), 4096);
            needleAngle = drawnNeedleAngle + ((weight * ((needleAngle & 0x7ff) - drawnNeedleAngle)) >> 12) + (animTick & 0x10);
        }
    }

    /**
     * Redraws only when the peak or target has changed since the last paint. The clip starts at
     * the lower of the old and new target, so a shrinking target also erases its old pixels.
     */
    private static void paintColorBar()
    {
        if(drawnBarPeak != barPeak || drawnBarTarget != barTarget)
        {
            int left = 10 + ((63 * Math.min(drawnBarTarget, barTarget)) >> 12);
            setClipRect(left, 198, 72, 9);
            hudSprite.draw(g, 6, 10, 207, 0);
            // Values from 0 to 4096 map onto x 16 to 79: barCurrent 2048 gives 16 + 31 = 47. Each
            // of the six rows is shifted one pixel left per row, so the bar slants. The base shade
            // runs from the current position to the end, the second shade covers peak to current,
            // and the third covers target to current.
            int currentX = 6 + 10 + ((63 * barCurrent) >> 12);
            int targetX = 6 + 10 + ((63 * barTarget) >> 12);
            int peakX = 6 + 10 + ((63 * barPeak) >> 12);
            for(int row = 0; row < 6; row++)
            {
                g.setColor(Palette.barShades[0][row]);
                g.drawLine(currentX - row, 199 + row, 79 - row, 199 + row);
                if(barCurrent != barPeak)
                {
                    g.setColor(Palette.barShades[1][row]);
                    g.drawLine(peakX - row, 199 + row, currentX - row, 199 + row);
                }
                if(barCurrent != barTarget)
                {
                    g.setColor(Palette.barShades[2][row]);
                    g.drawLine(targetX - row, 199 + row, currentX - row, 199 + row);
                }
            }

            drawnBarPeak = barPeak;
            drawnBarTarget = barTarget;
        }
    }

    /**
     * Panel height is 8 pixels of margin plus 12 per line, with one extra line for the title: 2
     * lines give 44 pixels, centred at startY 82, which is returned to the caller. A failed string
     * read is ignored and leaves that text null.
     */
    private static int drawPanel(int lines, int style, int titleId, int msgId)
    {
        int h = 4 + (lines + 1) * 12 + 4;
        int startY = (208 - h) / 2;
        g.setColor(0);
        fillClipped(0, startY, 208, h);
        // The ending layout blanks a taller 35-pixel bottom strip from y 173, to match its bottom
        // bar; otherwise only the last 15 pixels are cleared.
        if(endingMode)
            fillClipped(0, 173, 208, 35);
        else
            fillClipped(0, 193, 208, 15);
        String title = null;
        String message = null;
        try
        {
            if(msgId >= 0)
                message = Resources.readString(msgId);
            if(titleId >= 0)
                title = Resources.readString(titleId);
        }
        catch(Exception exception) { }
        drawMessagesAt(title, message, 0);
        return startY;
    }

    /**
     * Shared by the ending, dialog and full-redraw paths, so the sprite in slot 49 must still be
     * loaded while any of them can run.
     */
    private static void drawBanner()
    {
        sprites[49].draw(g, 6, 0, 208, 0);
    }

}
