/*
 * Runs the game's single full-screen canvas. A thread started on run() requests a repaint about
 * every 83 ms until state goes negative, then destroys the MIDlet. Each paint measures elapsed
 * time, copies key input into a per-frame snapshot through updateKeys, and hands the Graphics and
 * its Nokia DirectGraphics to drawFrame. Key events only write into keyInput, so game code sees
 * one fixed key state for a whole frame. State changes go through setState, which records where
 * the game came from and flags a full repaint. The canvas visibility callbacks drive pause and
 * resume.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and nearly all methods are static, so every instance of this canvas shares one game
 * state; FullCanvas lets it receive the soft keys as ordinary key events.
 */
public final class Game extends FullCanvas implements Runnable {
    static int[] lookupTable;
    static int[] offsetTable;
    static int[] widthTable;
    static int[] heightTable;
    static int[] colorTable;
    static int[][] gridData;
    static byte[] byteBuffer;
    static int[] positionX;
    static int[] positionY;
    static int[] velocityX;
    static int spacing = 3;
    static int[][] cellData;
    static int margin = 4;
    static int[][] spriteRects;
    static int[][] frameRects;
    static int[] velocityY;
    static boolean optionFlag = false;
    static int[] targetX;
    static int[] targetY;
    /**
     * Replaced at the start of every rendered frame together with directGraphics, so between
     * frames it still refers to the previous paint's context.
     */
    static Graphics graphics = null;
    static DirectGraphics directGraphics = null;
    /**
     * Set by the run loop at the start of each frame and used to pace the 83 ms wait.
     */
    static long frameStartTime;
    // key states seen by the game this frame
    static byte[] keys;
    // key states as reported by key events
    static byte[] keyInput;
    static byte[] keyBackup;
    /**
     * setState sets stateJustChanged; at the end of each render it is copied here and then
     * cleared, so code in the next frame can tell that a state change happened during the previous
     * drawFrame.
     */
    static boolean stateChangedLastFrame;
    static boolean stateJustChanged;
    static boolean paused = false;
    static long paintTime;
    /**
     * Stays false until run starts, and render draws nothing before then.
     */
    static boolean running = false;
    /**
     * Counts rendered frames, except frames drawn while state is 42 or 45.
     */
    static int frameCount = 0;
    /**
     * Milliseconds between the last two rendered frames; for example, paints at 1000 and 1085 give
     * 85.
     */
    static int frameDelta = 0;
    /**
     * Reset when the game resumes, so the time spent hidden never lands in frameDelta.
     */
    private static long lastPaintTime = 0L;
    static long totalTime = 0L;
    /**
     * Any negative value ends the run loop; exitGame and an exception during a frame both set -1.
     */
    static int state;
    /**
     * These hold -1 when no state is recorded.
     */
    static int previousState;
    static int nextState;
    static int queuedState;
    static byte stateStep;
    /**
     * Set on every state change, pause and resume.
     */
    static boolean fullRepaint;
    /**
     * True from resumeGame until the end of the next rendered frame.
     */
    static boolean resumed;
    static String message;
    static boolean messageVisible = false;
    static int messageTimer;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Image backgroundImage;
    static Graphics backgroundGraphics = null;
    static int loadProgress;
    static long loadStartTime;
    static Image logoImage;
    static Image titleImage;
    static Image fontImage;
    static String title;
    static boolean loading;
    static int menuIndex;
    static int menuCount;
    static int menuTop;
    static int menuScroll;
    static int[] menuItems;
    static int selection;
    static boolean menuOpen;
    static boolean[] unlocked;
    static int[] levelScores;
    static int level;
    static int world;
    static byte[] levelData;
    static int score;
    /**
     * Room for three scores.
     */
    static int[] highScores = new int[3];
    static int bonus;
    static int timeLeft;
    static boolean gameOver;
    static boolean levelComplete;
    static int[] counters;
    static String playerName;
    static int cursorX;
    static int cursorY;
    static int cursorFrame;
    static boolean cursorVisible;
    static int[] columnHeights;
    static int[] rowWidths;
    static byte[] tileFlags;
    static int[][] tileColors;
    static int[][] tileOffsets;
    static byte[][][] animations;
    static short[] frameIndices;
    static int[][] pathPoints;
    static int[] pathX;
    static int[] pathY;
    static byte[][] mapLayers;
    static byte[] mapCells;
    static byte[][] collisionMap;
    static int[][] spawnPoints;
    static int[][] wayPoints;
    static short[][] frameData;
    static int[] palette;
    static byte[] objectTypes;
    static byte[] objectStates;
    static byte[] objectTimers;
    static byte objectCount;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static byte[][][] tileSets;
    static int[][][] sceneData;
    static boolean sceneReady;
    static int sceneIndex;
    static int[] sceneOrder;
    static int effectTimer = 0;
    static int selectedItem = -1;
    static boolean dragging;
    static int dragX;
    static boolean showHints = true;
    static int hintIndex;
    static int hintTimer;
    static int comboCount;
    static int comboTimer;
    static byte speed = 1;
    static int moves;
    static int[] moveHistory;
    static byte[] undoBuffer;
    static byte direction;
    static byte turn;
    static byte phase;
    static int phaseTimer;
    static byte[] phaseOrder;
    static short[] textOffsets;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int textLine;
    static int textLines;
    static int textScroll;
    static long textTime;
    static int popupX;
    static int popupY;
    static int popupTimer;
    static boolean popupVisible;
    static int popupType;
    static boolean shaking;
    static Sprite[] sprites;
    static Sprite[] effectSprites;
    static short[] spriteIds;
    static byte[][] spriteFrames;
    static Image[][] images;
    static int[][] imageSizes;
    static int screenWidth;
    static int screenHeight;
    static Image overlayImage;
    static Graphics overlayGraphics;
    static int overlayX;
    static int overlayY;
    static Sprite[] uiSprites;
    static Sprite cursorSprite;
    static byte blinkPhase;
    static int blinkTimer;
    static boolean blinkOn;
    static short[][] textTable;
    static short[][] helpTable;
    static String statusText;
    static int statusX;
    static int statusY;
    static int scrollX;
    static int scrollY;
    static int scrollTargetX;
    static int scrollTargetY;
    static int scrollSpeed;
    static int boardX;
    static int boardY;
    static int boardWidth;
    static int boardHeight;
    static int cellWidth;
    static int cellHeight;
    static int columns;
    static int[] rowOffsets;
    static Image boardImage;
    static int barX;
    static int barY;
    static int barWidth;
    static int barHeight;
    static int barValue;
    static int barMax;
    static int iconX;
    static int iconY;
    static int iconFrame;
    static int arrowX;
    static int arrowY;
    static int arrowFrame;
    static int fadeLevel;
    static int fadeStep;
    static int fadeColor;
    static int fadeTarget;
    static byte fadeMode;
    static int transitionTimer;
    static int transitionX;
    static int transitionY;
    static int transitionWidth;
    static int transitionHeight;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleLife;
    static int particleCount;
    static int particleColor;
    static int particleSpeed;
    static byte[] particleTypes;
    static short[][][] shapeData;
    static short[][] shapeOutlines;
    static int shapeCount;
    static int[] shapeColors;
    static int[][] shapeBounds;
    static byte[] shapeFlags;
    static short[][] pointsX;
    static short[][] pointsY;
    static int[] boundsMin;
    static int[] boundsMax;
    static int pointCount;
    static byte[] pieceTypes;
    static short[] pieceX;
    static byte[] pieceRotations;
    static short[] pieceY;
    static short[] pieceTargetX;
    static short[] pieceTargetY;
    static byte[] pieceStates;
    static int[] slotX;
    static int[] slotY;
    static int[] slotWidth;
    static int[] slotHeight;
    static int[] slotColor;
    static int[] slotValue;
    static int[] slotOwner;
    static int[] slotTimer;
    static int[] slotFlags;
    static int[] slotOrder;
    static int[] slotLinks;
    static int[] slotLimits;
    static short[] actorIds;
    static Actor[][] actorGrid;
    static short[] enemyIds;
    static Actor[][] enemyGrid;
    static int actorCount;
    static int[] actorX;
    static int[] actorY;
    static int[] actorHealth;
    static int spawnTimer;
    static int spawnCount;
    static int spawnX;
    static int spawnY;
    static int[] spawnQueue;
    static short[] routeX;
    static short[] routeY;
    static int routeLength;
    static int routeIndex;
    static int routeStep;
    static int routeTimer;
    static int[] damage;
    static int[] armor;
    static int[] rewards;
    static int gold;
    static int lives;
    static Actor player;
    static Actor target;
    static int targetIndex;
    static Actor selectedActor;
    static Actor[] actors;
    static int wave;
    static int waveTimer;
    static boolean waveActive;
    static int inputX;
    static int inputY;
    static int inputKey;
    static int inputTimer;
    static boolean inputActive;
    // letters reachable from the number keys for text entry
    static char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    static int letterIndex;
    static int letterKey;
    static int letterTimer;
    static int textCursor;
    static int textLength;
    static int textLimit;
    static Image keyboardImage;
    static int keyboardRow;
    // character codes in the order of the font's glyphs
    static final int[] fontCharacters = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59,
            63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
            76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
            203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
            531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
            551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
    /**
     * Twelve characters long, and final, so the array itself is never replaced.
     */
    static final char[] textBuffer = new char[12];
    /**
     * Sixteen ascending amounts, from 5 up to 50000.
     */
    static final int[] amountSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    static int amountIndex;
    static int amount;
    static boolean[] achievements;
    static boolean soundOn;
    static int volume;
    static int optionIndex;
    static int optionScroll;
    static int optionCount;
    static final int[][] colorSchemes;
    static boolean colorSchemeChanged;
    static Image previewImage;
    static int previewIndex;
    static int previewTimer;
    static int skyColor;
    static int skyOffset;
    static int skyHeight;
    static int[][][] gradients;
    static int[][] gradientColors;
    static final int[] highlightColors;
    static final int[] shadowColors;
    static int[] starX;
    static int[] starY;
    static byte[] starSpeed;
    static byte[] starSize;
    static byte[] starColor;
    static int starCount;
    static int starTimer;
    static int starPhase;
    static int starOffset;
    static int starMode;
    static byte[][][] difficultyTable;
    static byte[] levelBonus;
    static long sessionStart;
    static long sessionTime;

    static {
        // PNG signature and chunk names
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrName = {73, 72, 68, 82};
        byte[] plteName = {80, 76, 84, 69};
        byte[] trnsName = {116, 82, 78, 83};
        byte[] idatName = {73, 68, 65, 84};
        byte[] iendName = {73, 69, 78, 68};
        byte[] rgbaHeader = {8, 6, 0, 0, 0};
        byte[] indexedHeader = {8, 3, 0, 0, 0};
        byte[] transparentTrns = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] opaqueTrns = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        achievements = null;
        byte[] indexPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        soundOn = true;
        optionScroll = 0;
        optionCount = 0;
        colorSchemes = new int[][]{{16316664, 15790320, 10531000, 11053232}, {16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 57360, 57360}};
        colorSchemeChanged = false;
        previewIndex = -1;
        skyColor = 6610664;
        highlightColors = new int[]{16777215, 13434879, 10092543};
        shadowColors = new int[]{13619151, 9408399, 12566463};
        // Five parallel arrays of 24 entries, one slot per star index.
        starX = new int[24];
        starY = new int[24];
        starSpeed = new byte[24];
        starSize = new byte[24];
        starColor = new byte[24];
        starOffset = 0;
        // Six groups of three pairs each; within every pair both numbers are equal.
        difficultyTable = new byte[][][]{{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
                {{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
                {{60, 60}, {80, 80}, {100, 100}}};
        levelBonus = new byte[]{0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
    }

    /**
     * Both key arrays get 15 slots, one for each value mapKey can return (0 to 14). setState(1)
     * copies the default state 0 into previousState, so it is reset to -1 afterwards to mean no
     * earlier state.
     */
    Game() {
        keys = new byte[15];
        keyInput = new byte[15];
        setState(1);
        previousState = -1;
        nextState = -1;
        queuedState = -1;
        fullRepaint = true;
    }

    /**
     * pauseGame has the same guard, so a hide while already paused changes nothing.
     */
    public final void hideNotify() {
        if (paused) {
            return;
        }
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * Calling it again while paused does nothing. Keys are cleared so that no key stays marked as
     * held or released once play resumes.
     */
    private static void pauseGame() {
        if (paused) {
            return;
        }
        prepareForPause();
        paused = true;
        fullRepaint = true;
        clearKeys();
        // Sound errors are swallowed, so the pause always completes and paused stays set.
        try {
            SoundManager.stopAll();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike pauseGame, this runs even when the game was not paused, so every show resets the key
     * state and requests a full repaint.
     */
    private static void resumeGame() {
        fullRepaint = true;
        resumed = true;
        clearKeys();
        // Restarting the paint clock here keeps the first frameDelta after resuming from including
        // the whole time spent hidden.
        lastPaintTime = System.currentTimeMillis();
        if (paused) {
            paused = false;
        }
    }

    /**
     * The run loop checks state before each frame, so the game ends once the current frame's wait
     * is over.
     */
    static void exitGame() {
        state = -1;
    }

    public final void run() {
        try {
            running = true;
            // No repaint is requested while paused, but the loop keeps spinning at the same pace
            // so it can pick up again as soon as paused is cleared.
            while (state >= 0) {
                frameStartTime = System.currentTimeMillis();
                if (!paused) {
                    repaint();
                }
                // wait out the rest of the 83 ms frame
                while (System.currentTimeMillis() - frameStartTime < 83L) {
                    // This waits by yielding in a loop; a frame that already took 83 ms or more
                    // starts the next one at once, and slow frames are not made up later.
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = -1;
        }
        // Reached both when state is set negative and after an exception in the loop.
        GameMidlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphicsContext) {
        render(graphicsContext);
    }

    /**
     * Draws nothing until run has started, or while paused.
     */
    private void render(Graphics graphicsContext) {
        if (!running) {
            return;
        }
        if (paused) {
            return;
        }
        paintTime = System.currentTimeMillis();
        frameDelta = (int) (paintTime - lastPaintTime);
        lastPaintTime = paintTime;
        totalTime += (long) frameDelta;
        // States 42 and 45 leave frameCount unchanged, although time still adds up in totalTime.
        if (state != 42 && state != 45) {
            frameCount++;
        }
        // The key snapshot is taken before drawFrame, so every key check inside the frame sees the
        // same values.
        updateKeys();
        try {
            graphics = graphicsContext;
            directGraphics = DirectUtils.getDirectGraphics(graphicsContext);
            drawFrame();
        } catch (Throwable e) {
            e.printStackTrace();
            state = -1;
        }
        System.currentTimeMillis();
        resumed = false;
        // Runs after drawFrame, so a setState call made while drawing becomes visible here for the
        // whole next frame.
        stateChangedLastFrame = stateJustChanged;
        stateJustChanged = false;
    }

    /**
     * A key already held (positive) ignores further press events, so its value counts frames held
     * rather than repeat events. A key whose release has not yet been seen (negative) is reset and
     * restarts: -3 becomes 0 and then 1. The 126 cap keeps the count inside a byte.
     */
    protected final void keyPressed(int keyCode) {
        byte key = mapKey(keyCode);
        if (keyInput[key] > 0) {
            return;
        }
        if (keyInput[key] < 0) {
            keyInput[key] = 0;
        }
        if (keyInput[key] < 126) {
            keyInput[key]++;
        }
    }

    /**
     * Negating keeps the size of the hold count; for example, held 7 becomes -7. A key that is not
     * marked as held is left unchanged.
     */
    protected final void keyReleased(int keyCode) {
        byte key = mapKey(keyCode);
        // a negative value marks a released key
        if (keyInput[key] > 0) {
            keyInput[key] *= -1;
        }
    }

    // Maps a key code to a slot: 1..10 for keys 0..9, 11 for '*', 12 for '#', 13 and 14 for the soft keys.
    private static byte mapKey(int keyCode) {
        // Code -10 goes to slot 0, the same slot as every unmapped code, and isAnyKeyReleased
        // never checks that slot.
        if (keyCode == -10) {
            return 0;
        }
        try {
            int gameAction;
            // Game actions are tried first: UP goes to slot 3, LEFT to 5, RIGHT to 7, DOWN to 9
            // and FIRE to 6. These are the same slots as the keys 2, 4, 6, 8 and 5, so directional
            // keys and the number pad act alike. If getGameAction throws or returns another
            // action, the raw code is matched below.
            if ((gameAction = ((Canvas) GameMidlet.canvas).getGameAction(keyCode)) == 1) {
                return 3;
            }
            if (gameAction == 2) {
                return 5;
            }
            if (gameAction == 5) {
                return 7;
            }
            if (gameAction == 6) {
                return 9;
            }
            if (gameAction == 8) {
                return 6;
            }
        } catch (Exception e) {}
        // Raw codes 1, 2, 5 and 6 are also matched directly, giving the same slots as the game
        // actions with those values.
        if (keyCode == 1) {
            return 3;
        }
        if (keyCode == 2) {
            return 5;
        }
        if (keyCode == 5) {
            return 7;
        }
        if (keyCode == 6) {
            return 9;
        }
        if (keyCode == 35) {
            return 12;
        }
        if (keyCode == 42) {
            return 11;
        }
        // Character codes 48 to 57 are the digits '0' to '9', each placed one slot above its
        // digit.
        if (keyCode == 48) {
            return 1;
        }
        if (keyCode == 49) {
            return 2;
        }
        if (keyCode == 50) {
            return 3;
        }
        if (keyCode == 51) {
            return 4;
        }
        if (keyCode == 52) {
            return 5;
        }
        if (keyCode == 53) {
            return 6;
        }
        if (keyCode == 54) {
            return 7;
        }
        if (keyCode == 55) {
            return 8;
        }
        if (keyCode == 56) {
            return 9;
        }
        if (keyCode == 57) {
            return 10;
        }
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        return 0;
    }

    // Copies the key input for this frame and advances the hold counters; soft keys release after one frame.
    private static void updateKeys() {
        // A released key (negative) is seen for exactly one frame and then cleared. A held key
        // counts up once per frame until it reaches 126. Soft keys in slots 13 and 14 are negated
        // right after counting, so one press shows as held for one frame and released in the next:
        // a press stores 1, this frame sees 1 and stores -2, and the next frame sees -2 and stores
        // 0.
        for (int i = 0; i < 15; i++) {
            keys[i] = keyInput[i];
            if (keyInput[i] != 0) {
                if (keyInput[i] < 0) {
                    keyInput[i] = 0;
                } else if (keyInput[i] < 126) {
                    keyInput[i]++;
                    if (i >= 13) {
                        keyInput[i] = (byte) (keyInput[i] * -1);
                    }
                }
            }
        }
    }

    /**
     * Clears both the snapshot and the pending input, so the current frame loses any key already
     * read.
     */
    private static void clearKeys() {
        for (int i = 0; i < 15; i++) {
            keys[i] = 0;
            keyInput[i] = 0;
        }
    }

    /**
     * Reads the frame snapshot rather than keyInput, so it reports only releases that this frame
     * sees; slot 0 is skipped.
     */
    private static boolean isAnyKeyReleased() {
        for (int i = 1; i < 15; i++) {
            if (keys[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every change restarts stateStep at 0 and requests a full repaint, even when newState equals
     * the current state.
     */
    private static void setState(int newState) {
        previousState = state;
        state = newState;
        stateStep = 0;
        fullRepaint = true;
        stateJustChanged = true;
    }

    /**
     * Stores the state that goToNextState will move to later.
     */
    static void setStateThen(int newState, int followingState) {
        setState(newState);
        nextState = followingState;
    }

    /**
     * If nextState is still -1, this sets state to -1 and the run loop stops.
     */
    private static void goToNextState() {
        setState(nextState);
    }

    /**
     * setState overwrites previousState with the current state, so two calls in a row toggle
     * between the same two states: state 5 with previous 3 becomes state 3 with previous 5.
     */
    private static void goToPreviousState() {
        setState(previousState);
    }
}
