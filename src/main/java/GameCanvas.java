/*
 * Drives a full-screen MIDP game canvas. run() keeps a repaint loop going through
 * Display.callSerially until menuID goes negative, and each paint goes through renderFrame, which
 * measures a capped frame time, calls updateScreen and then ages the key state. Key events write
 * only key2, and advanceKeys copies it into key once per frame, so the code reading key sees one
 * fixed snapshot per frame. hideNotify and showNotify pause and resume by setting loaded and
 * handling sound channel 0. Screens are switched through enterScreen, which records the screen
 * being left. Almost all state is static and shared, and initGameData allocates the arrays that
 * resetSession then fills.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Menu lists of text ids. MEDIUM inserts 159 after 154, and FULL inserts both 159 and 160
     * there; otherwise all three keep the same order.
     */
    static final int[] MENU_ITEMS_SHORT = {153, 154, 155, 173, 156, 157, 158};
    static final int[] MENU_ITEMS_FULL = {153, 154, 159, 160, 155, 173, 156, 157, 158};
    static final int[] MENU_ITEMS_MEDIUM = {153, 154, 159, 155, 173, 156, 157, 158};
    static final int[] CHECKPOINTS = {15, 23, 28};
    static final int[] SEQUENCE = {4, 8, 12, 7, 5, 9, 10};
    static final int[] HINT_TEXT_IDS = {267, 268, 269, 270, 271, 272, 273, 274, 276, 277, 280, 281, 279, 278};
    /**
     * Rows vary in length. The last two rows repeat row 0, with 20 and then 20 and 22 inserted
     * after its fifth value.
     */
    static final int[][] SCRIPT_TABLE = {{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1},
            {25, 2, 1, 4}, {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1}, {19, 2, 10},
            {20, 2, 10}, {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3}, {23, 2, 10},
            {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21},
            {8, 10, 10, 0}, {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13}, {16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13}};
    /**
     * 31 ascending values: 0, then 8000, then steps of 20000 up to 300000, then steps of 50000 up
     * to 1000000.
     */
    static final int[] levelThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
            220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
            750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] BONUS_DEFS;
    static final int[][] CHARACTER_DEFS;
    static final int CHARACTER_COUNT;
    static final int[][] ITEM_DEFS;
    static final int ITEM_COUNT;
    static final int[][] RANK_DEFS;
    static final int[] SPECIAL_ITEMS;
    static boolean vibrationEnabled;
    /**
     * Set to 2 whenever the canvas is hidden.
     */
    static int interruptState;
    /**
     * The Graphics of the current paint call. renderFrame stores it before updateScreen, and run
     * and drawBackBuffer draw through it.
     */
    static Graphics g;
    /**
     * Per-frame snapshot of key2 taken by advanceKeys. anyKeyHeld reads this snapshot, so a slot's
     * value cannot change in the middle of a frame.
     */
    static byte[] key;
    /**
     * Written by the key callbacks and indexed by the slot numbers from mapKey. Slot 0 is shared
     * by every unmapped key code.
     */
    static byte[] key2;
    static byte[] keyHistory;
    /**
     * True while the canvas is hidden; renderFrame skips the whole frame while it is set.
     */
    static boolean loaded;
    static long currentTime;
    static boolean initialized;
    static int frameCounter;
    /**
     * Milliseconds since the previous frame, capped at 819.
     */
    static int frameDelta;
    private static long lastPaintTime;
    static long elapsedTime;
    /**
     * Reentrancy guard for renderFrame. resumeGame clears it, so painting can restart after the
     * canvas was hidden.
     */
    public static boolean running;
    /**
     * Current screen id. A negative value makes run() destroy the app instead of scheduling
     * another frame.
     */
    static int menuID;
    static int lastScreen;
    /**
     * Screen that reenterScreen switches to; set by changeScreen.
     */
    static int nextScreen;
    static int pendingScreen;
    static byte received;
    static boolean screenShake;
    static boolean forceEnd;
    static boolean forceEndFrame;
    static boolean screenChangedLastFrame;
    /**
     * Set by enterScreen and cleared at the end of each frame after being copied to
     * screenChangedLastFrame, so the following frame can tell that the screen was just entered.
     */
    static boolean screenChanged;
    static int selection;
    static Graphics mainGraphics;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int selectedRow;
    static int selectedColumn;
    static Image backgroundImage;
    static Sprite fontSprite;
    static Sprite smallFontSprite;
    static byte[][] resourceData;
    static Image[] images;
    static byte[] levelData;
    static boolean dataInitialized;
    static int scrollX;
    static int scrollY;
    static int cursorX;
    static int cursorY;
    static int[] menuPositions;
    static boolean menuActive;
    static boolean dialogOpen;
    static boolean[] optionStates;
    static int[] optionValues;
    static int optionCount;
    static int optionIndex;
    static byte[] isMusicOn;
    static int menuLength;
    static int[] highlightTimers;
    static boolean hasNewHighScore;
    static boolean readyToStart;
    static int[] levelValues;
    static String titleText;
    static String messageText;
    static int messageX;
    static int messageY;
    static int messageWidth;
    static int messageHeight;
    static boolean messageVisible;
    static int messageLines;
    static int[] lineStarts;
    static int[] lineEnds;
    static byte[] mapData;
    static int[][] mapLayers;
    static byte[][] tileData;
    static byte[][][] tileSets;
    static byte[] collisionData;
    static int[] currentLevel;
    static int[] levelProgress;
    static byte[][] scoreArray;
    static byte[] itemFlags;
    static int[][] spawnPoints;
    static int[][] pathPoints;
    static byte[] triggerData;
    static short[][] animationFrames;
    static int[] animationTimes;
    static byte direction;
    static int worldWidth;
    static int worldHeight;
    static int viewMode;
    static byte[][][] moduleData;
    static int[][][] frameData;
    static int[] moduleOffsets;
    static int moduleCount;
    static boolean premiumFullUnlocked;
    static boolean levelActive;
    static int levelTimer;
    static int levelTime;
    static int levelGoal;
    static int selectedLevel;
    static int[] levelResults;
    static byte[][] levelState;
    static int[][] levelScores;
    static int selectedWorld;
    static int worldUnlockState;
    static int worldCount;
    static boolean worldCompleted;
    static boolean levelCompleted;
    static long levelStartTime;
    static int bonusScore;
    static int timeBonus;
    static int comboCount;
    static int comboTimer;
    static int maxCombo;
    static int hitCount;
    static int missCount;
    static long pauseStartTime;
    static int countdown;
    static int countdownTimer;
    static int fadeLevel;
    static int fadeDirection;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int flashColor;
    static int flashTimer;
    static int transitionStep;
    static boolean transitionActive;
    static int transitionType;
    static Image transitionImage;
    static boolean transitionReady;
    static Sprite[] activeSprites;
    static int[] pixelBuffer;
    static byte[][] spriteData;
    static Image[][] spriteImages;
    static int[][] spritePalettes;
    static int bannerTimer;
    static int bannerTextId;
    static Image backBuffer;
    static Graphics backGraphics;
    static int status;
    static int bannerY;
    static int[] particleX;
    static int[] particleY;
    static boolean[] particleActive;
    static int particleCount;
    static int windX;
    static int windY;
    static int gravity;
    static Sprite[] dialogBuffer;
    static Sprite hudSprite;
    static int hudScore;
    static int scoreEntriesCount;
    static boolean hasNewHighScore2;
    static short[] highScores;
    static short[][] highScoreTable;
    static byte[] highScoreNames;
    static byte[] highScoreRanks;
    static Sprite iconSprite;
    static int sceneType;
    static int sceneSubtype;
    static int sceneTimer;
    static int sceneStep;
    static int sceneX;
    static int sceneY;
    static int sceneWidth;
    static int sceneHeight;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeed;
    static int viewWidth;
    static int viewHeight;
    static int viewOffset;
    static int[] layerOffsetsX;
    static int[] layerOffsetsY;
    static Image[] layerImages;
    static Image skyImage;
    static Image groundImage;
    static int playerX;
    static int playerY;
    static int playerSpeedX;
    static int playerSpeedY;
    static int playerState;
    static int playerFrame;
    static int playerTimer;
    static int playerLives;
    static int playerEnergy;
    static int playerPower;
    static int playerJump;
    static int playerDirection;
    static int playerTargetX;
    static int playerTargetY;
    static int playerAnimation;
    static Image[][] characterImages;
    static int opponentX;
    static int opponentY;
    static int opponentState;
    static int opponentFrame;
    static int opponentTimer;
    static int opponentSpeed;
    static int opponentDirection;
    static int opponentAnimation;
    static byte opponentType;
    static short[] pathNodes;
    static int pathLength;
    static int pathIndex;
    static int pathTimer;
    static int pathX;
    static int pathY;
    static int[] objectX;
    static int[] objectY;
    static byte[] objectTypes;
    static int objectCount;
    static int objectIndex;
    static boolean objectsVisible;
    static int objectTimer;
    static int objectFrame;
    static int objectState;
    static byte[] objectFlags;
    static short[][][] animationSets;
    static short[][] animationSequences;
    static int animationCount;
    static int[] animationIds;
    static int[][] animationRanges;
    static byte[] frameCounts;
    static short[][] frameModules;
    static short[][] frameOffsets;
    static int[] frameWidths;
    static int[] frameHeights;
    static int frameCount;
    static byte[] moduleFlags;
    static short[] moduleWidths;
    static short[] moduleHeights;
    static byte[] modulePalettes;
    static int[] actorX;
    static int[] actorY;
    static int[] actorSpeedX;
    static int[] actorSpeedY;
    static int[] actorState;
    static int[] actorFrame;
    static int[] actorTimer;
    static int[] actorType;
    static int[] actorFlags;
    static int[] actorTargetX;
    static int[] actorTargetY;
    static short[] actorIds;
    static Actor[][] actorGrid;
    static short[] enemyIds;
    static Actor[][] enemyGrid;
    static int enemyCount;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyState;
    static int spawnTimer;
    static int spawnIndex;
    static int spawnCount;
    static int spawnDelay;
    static int waveIndex;
    static int[] waveData;
    static short[] waveEnemies;
    static short[] waveTimes;
    static int bossX;
    static int bossY;
    static int bossState;
    static int bossTimer;
    static int bossEnergy;
    static int bossFrame;
    static int bossPhase;
    static int bossAttack;
    static int bossDirection;
    static int bossSpeed;
    static int[] projectileX;
    static int[] projectileY;
    static int[] projectileState;
    static int projectileCount;
    static Actor playerActor;
    static Actor targetActor;
    static boolean targetLocked;
    static int targetIndex;
    static Actor selectedActor;
    static int actorCount;
    static Actor leaderActor;
    static Actor followerActor;
    static Actor bossActor;
    static Actor[] actors;
    static int pickupX;
    static int pickupY;
    static int pickupType;
    static int pickupTimer;
    static String statusText;
    static int statusTimer;
    static long statusTime;
    static int rewardScore;
    static int rewardBonus;
    static int rewardTotal;
    static int rewardStep;
    static boolean rewardShown;
    static int medalType;
    static int medalTimer;
    static int medalIndex;
    static boolean medalEarned;
    static int[][] markerPositions;
    static int markerCount;
    static int compressedDataLen;
    static boolean wasAutoPaused;
    static int saveSlot;
    static boolean saveExists;
    static boolean saveDirty;
    static int[] saveValues;
    static final byte[] saveBuffer;
    static int saveIndex;
    static int saveLength;
    static boolean saveLoaded;
    static final int[] SCORE_STEPS;
    static int scoreStep;
    static int scoreAdd;
    static int scoreDisplay;
    static final int[] FONT_CHARS;
    static boolean[] characterFlags;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int textColor;
    static int textAlign;
    static int effectX;
    static int effectY;
    static int[] effectOffsets;
    static int[][] segmentTable;
    static int segmentIndex;
    static int[] entryStates;
    private static int inputTimer;
    public static boolean nameEntered;
    static int nameCursor;
    static char[][] keypadLetters;
    static int keypadKey;
    static int keypadIndex;
    static int keypadTimer;
    public static String playerName;
    static int[] nameChars;
    static int nameLength;
    static int nameMaxLength;
    static final int[] SHADE_COLORS;
    static int[] starX;
    static int[] starY;
    static byte[] starSpeed;
    static byte[] starColor;
    static byte[] starSize;
    static int starCount;
    static int starTimer;
    static int starSpeedFactor;
    static int starDirection;
    static int starOffsetX;
    static int starOffsetY;
    static int[] sparkX;
    static int[] sparkY;
    static short[] sparkTimer;
    static short[] sparkFrame;
    static int sparkCount;
    static final int[] UNLOCK_COSTS;
    static final int[] RANK_STEPS;
    static final int[][] TARGET_TIMES;
    static final int[][] TARGET_SCORES;
    static final int[][] BONUS_REWARDS;
    static final int[][] EXTRA_REWARDS;
    static final int[][] WORLD_UNLOCK_COSTS;
    static final int[] WORLD_LEVEL_COUNTS;
    static byte[][] medalTable;
    static byte[] itemOwned;
    static byte[] entryFlags;
    static byte[][] upgradeTable;
    static int[][] upgradeValues;
    static int upgradeIndex;
    static int upgradeLevel;
    static int score;
    static int money;
    static int moneyDisplay;
    static int unlockLevel;
    static boolean unlockShown;
    static int unlockIndex;
    static int[][] unlockPositions;
    static boolean unlockPending;
    static int unlockTimer;

    static {
        int[] delays = {8000, 4000, 2000};
        int[] bonuses = {5000, 10000, 25000};
        BONUS_DEFS = new int[][]{{215, 5, 276}, {216, 3, 277}, {219, 0, 278}, {217, 2, 279}, {218, 19, 280}, {220, 6, 281}};
        CHARACTER_DEFS = new int[][]{{0, 202, 25, 196, 1}, {3, 205, 25, 196, 1}, {1, 203, 25, 197, 4}, {2, 204, 25, 198, 0},
                {4, 206, 25, 199, 3}, {5, 207, 25, 200, 2}};
        // Derived from the table, so adding a row updates the count; with six rows it is 6.
        CHARACTER_COUNT = CHARACTER_DEFS.length;
        ITEM_DEFS = new int[][]{{4, 0, 38, 185, 13, 40, 2, 0}, {0, 0, 37, 188, 8, 41, 2, 0}, {5, 0, 41, 193, 3, 37, 1, 65000},
                {6, 0, 40, 190, 10, 43, 1, 105000}, {7, 0, 43, 189, 4, -1, 0, 10000},
                {2, 0, 36, 192, 12, 36, 0, 350000}, {8, 0, 42, 187, 9, 42, 0, 135000},
                {3, 0, 39, 191, 2, 39, 0, 240000}, {1, 0, 35, 194, 6, 38, 0, 600000}, {9, 0, 44, 186, 4, -1, 0, 25000}};
        // Ten rows, so ITEM_COUNT is 10. itemOwned and the first dimension of scoreArray are sized
        // from it.
        ITEM_COUNT = ITEM_DEFS.length;
        RANK_DEFS = new int[][]{{302, -1, 0}, {303, 2, 1}, {304, 4, 3}, {305, 6, 5}, {306, 8, 7}, {307, 10, 9}, {308, 12, 11},
                {309, 15, 14}, {310, -1, 13}};
        SPECIAL_ITEMS = new int[]{3, 2, 7, 9};
        g = null;
        loaded = false;
        initialized = false;
        frameCounter = 0;
        frameDelta = 0;
        lastPaintTime = 0L;
        elapsedTime = 0L;
        System.currentTimeMillis();
        running = false;
        bufferGraphics = null;
        highlightTimers = new int[3];
        markerPositions = new int[5][2];
        markerCount = 0;
        saveDirty = false;
        saveBuffer = new byte[30];
        saveIndex = 0;
        saveLength = 0;
        saveLoaded = false;
        // 16 ascending step sizes from 5 to 50000.
        SCORE_STEPS = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        FONT_CHARS = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        characterFlags = null;
        effectX = 0;
        effectY = 0;
        effectOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        segmentTable = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        // Sized from GameData. Reading that field here runs GameData's static initializer first if
        // it has not run yet.
        entryStates = new int[GameData.entries.length];
        inputTimer = 0;
        nameEntered = false;
        // Nine groups in the usual phone keypad order. Index 0 holds punctuation, the groups at
        // indices 6 and 8 hold four letters, and the rest hold three.
        keypadLetters = new char[][]{{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        int[] colors = {16777215, 13434879, 10092543};
        SHADE_COLORS = new int[]{13619151, 9408399, 12566463};
        starX = new int[120];
        starY = new int[120];
        starSpeed = new byte[120];
        starColor = new byte[120];
        starSize = new byte[120];
        starDirection = 1;
        sparkX = new int[15];
        sparkY = new int[15];
        sparkTimer = new short[15];
        sparkFrame = new short[15];
        // 30 ascending costs. WORLD_UNLOCK_COSTS below holds exactly these 30 values, regrouped
        // into six ascending rows of five.
        UNLOCK_COSTS = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
                700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
        RANK_STEPS = new int[]{5, 10, 16, 22, 30};
        // One row of three descending values per world, six rows in all. This matches the six
        // entries of WORLD_LEVEL_COUNTS and the six rows of TARGET_SCORES, BONUS_REWARDS and
        // EXTRA_REWARDS.
        TARGET_TIMES = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
        TARGET_SCORES = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
                {50000, 30000, 20000}, {200000, 150000, 90000}};
        BONUS_REWARDS = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
        // The fourth row is all zero.
        EXTRA_REWARDS = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
        WORLD_UNLOCK_COSTS = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
                {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
        WORLD_LEVEL_COUNTS = new int[]{3, 6, 4, 7, 5, 8};
        // Six rows of five, the same shape as levelState and levelScores allocated in
        // initGameData.
        medalTable = new byte[6][5];
        itemOwned = new byte[ITEM_COUNT];
        entryFlags = new byte[GameData.entryCount];
        upgradeTable = new byte[9][4];
    }

    /**
     * Allocates the 20 key slots and enters screen 1. Only then does it mark the canvas
     * initialized, so renderFrame does nothing until construction finishes.
     */
    GameCanvas() {
        key = new byte[20];
        key2 = new byte[20];
        enterScreen(1);
        // Overwrites the screen that enterScreen just recorded. Calling returnToLastScreen before
        // any other change would set menuID to -1, which run() treats as exit.
        lastScreen = -1;
        nextScreen = -1;
        pendingScreen = -1;
        received = 0;
        screenShake = true;
        setFullScreenMode(true);
        setFullScreenMode(true);
        initialized = true;
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * Sets loaded first, so any frame painted after this point is skipped. It then clears both key
     * arrays, so no press or release survives the interruption.
     */
    private static void pauseGame() {
        loaded = true;
        interruptState = 2;
        clearKeys();
        // Any exception from the sound calls is swallowed, so the pause always completes.
        try {
            // Music on channel 0 is only paused, keeping it resumable, when a level is active and
            // the screen is 15–17, 21–35 or 47 and above. In every other case the channel is
            // stopped and released and pausedSound is set to -1, so resume will not restart it.
            if (BitReader.isPlaying(0) && levelActive && (menuID >= 15 && menuID <= 17 || menuID >= 21 && menuID <= 35 || menuID >= 47)) {
                BitReader.pause(0);
                return;
            }
            BitReader.stop(0);
            BitReader.release(0);
            BitReader.pausedSound = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Undoes the pause. It clears running so the next paint is not taken for a frame still in
     * progress, and sets forceEnd so the first frame after resuming sees forceEndFrame. It also
     * resets lastPaintTime so the hidden period is not counted as frame time.
     */
    private static void resumeGame() {
        running = false;
        screenShake = true;
        forceEnd = true;
        clearKeys();
        lastPaintTime = System.currentTimeMillis();

        try {
            // Resuming covers fewer screens than pausing: 47 and above are left out. On those
            // screens channel 0 is stopped and released here even if pauseGame only paused it.
            if (levelActive && (menuID >= 15 && menuID <= 17 || menuID >= 21 && menuID <= 35)) {
                // A pausedSound of -1 means there is nothing to resume. It is set back to -1 after
                // playing, so a second showNotify does not replay it.
                if (BitReader.pausedSound != -1) {
                    BitReader.play(BitReader.pausedSound, 0, BitReader.volume[0]);
                    BitReader.pausedSound = -1;
                }
            } else {
                BitReader.stop(0);
                BitReader.release(0);
                BitReader.pausedSound = -1;
            }
        } catch (Exception e) {
        }

        // Cleared last, so frames run again only after the sound state is settled.
        loaded = false;
    }

    /**
     * Stops nothing directly. The next run() call sees the negative menuID and destroys the app.
     */
    static void requestExit() {
        menuID = -1;
    }

    /**
     * One step of the game loop. While menuID is non-negative it requests a repaint, queues itself
     * again with callSerially so it runs after pending paint events, and sleeps 30 ms. The loop
     * lasts only as long as each call re-queues itself.
     */
    public final void run() {
        String firstLine;
        String secondLine;
        try {
            if (menuID >= 0) {
                repaint();
                Display.getDisplay(GloftASP4.instance).callSerially(this);
                Thread.sleep(30L);
            } else {
                // Frees memory before asking the MIDlet to destroy itself; no further run() is
                // queued, so the loop ends here.
                System.gc();
                GloftASP4.instance.destroyApp(true);
            }
        } catch (Exception e) {
            // Prints the exception and writes its text in three lines through the Graphics last
            // stored by renderFrame.
            e.printStackTrace();
            g.setColor(16711680);
            firstLine = e.toString().substring(0, 15);
            secondLine = e.toString().substring(16, e.toString().length() - 1);
            g.drawString(firstLine, 0, 40, 0);
            g.drawString(secondLine, 0, 60, 0);
            g.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
        }
    }

    public final void paint(Graphics g1) {
        renderFrame(g1);
    }

    /**
     * One frame: skip checks, time measurement, the screen update, a low-memory collection, key
     * aging and flag resets, in that order.
     */
    private static void renderFrame(Graphics g) {
        // Blocks an overlapping call. It is set before the initialized and loaded checks, so those
        // returns leave it set until resumeGame clears it.
        if (running) return;
        running = true;
        if (!initialized) return;
        if (loaded) return;

        // forceEnd is consumed here. It is copied to forceEndFrame for the whole frame and
        // cleared, so a request from resumeGame affects exactly one frame.
        forceEndFrame = forceEnd;
        forceEnd = false;
        currentTime = System.currentTimeMillis();
        frameDelta = (int) (currentTime - lastPaintTime);
        lastPaintTime = currentTime;
        // Caps a long gap to 819 ms; for example, 2000 ms after a stall becomes 819. Timers driven
        // by frameDelta and elapsedTime then jump by at most that much in one frame.
        if (frameDelta > 819) {
            frameDelta = 819;
        }

        elapsedTime += (long) frameDelta;
        ++frameCounter;

        try {
            // Stored in the static field so updateScreen and the drawing helpers use the Graphics
            // of this paint call.
            GameCanvas.g = g;
            updateScreen();
        } catch (Exception e) {
            // An exception from updateScreen is drawn as text instead of ending the frame, so key
            // aging and the flag resets below still run.
            g.setColor(16711680);
            String firstLine = e.toString().substring(0, 15);
            String secondLine = e.toString().substring(16, e.toString().length() - 1);
            g.drawString(firstLine, 0, 40, 0);
            g.drawString(secondLine, 0, 60, 0);
            g.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
        }

        System.currentTimeMillis();
        // Forces a garbage collection when less than 50000 bytes of heap are free.
        if (Runtime.getRuntime().freeMemory() < 50000L && Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }

        // Keys are aged after the update, so updateScreen saw the snapshot taken at the end of the
        // previous frame.
        advanceKeys();
        screenChangedLastFrame = screenChanged;
        screenChanged = false;
        // Released only after all per-frame work, so the next paint can start a new frame.
        running = false;
    }

    // key2 counts the frames a key is held; a negative value marks a release not yet consumed
    protected final void keyPressed(int keyCode) {
        // A slot already counting a hold ignores further presses, so a repeated press event does
        // not restart the count. Any other held slot is turned into a release, keeping at most one
        // key held. For example, with slot 3 held at count 4, pressing slot 5 leaves key2[3] = -4
        // and key2[5] = 1. A press on a slot with a pending release overwrites it with 1, so that
        // release is never seen.
        byte keyIndex;
        if ((key2[keyIndex = mapKey(keyCode)] > 0)) return;
        for (int other = 0; other < 20; ++other) {
            if ((key2[other] > 0) && (keyIndex != other)) {
                key2[other] = (byte) (key2[other] * -1);
            }
        }
        key2[keyIndex] = 1;
    }

    /**
     * Repeat events are ignored; hold duration comes from the per-frame count in key2.
     */
    protected final void keyRepeated(int i) {
    }

    protected final void keyReleased(int keyCode) {
        byte keyIndex;
        // Only a held slot is negated. A release for a slot already released or never pressed
        // changes nothing. The negative value keeps the hold count, so 7 becomes -7.
        if ((key2[keyIndex = mapKey(keyCode)] > 0)) key2[keyIndex] = (byte) (key2[keyIndex] * -1);
    }

    /**
     * The standard digit codes 48–57 (KEY_NUM0 to KEY_NUM9) map to slots 1–10, 42 (KEY_STAR) to 16
     * and 35 (KEY_POUND) to 17. The negative device codes map to slots 11–15, 18 and 19. Every
     * other code shares slot 0, which anyKeyHeld skips.
     */
    private static byte mapKey(int keyCode) {
        switch (keyCode) {
            case -62:
                return 14;
            case -61:
                return 13;
            case -60:
                return 12;
            case -59:
                return 11;
            case -26:
                return 15;
            case -4:
                return 19;
            case -1:
                return 18;
            case 35:
                return 17;
            case 42:
                return 16;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Runs once per frame. A release is copied into key for exactly one frame and then zeroed. A
     * hold grows by one per frame and stops at 126, which keeps it within byte range. Example:
     * pressing slot 5 gives key[5] = 1, 2, 3 on successive frames; releasing at count 3 sets key2
     * to -3, then key[5] reads -3 for one frame and 0 after.
     */
    private static void advanceKeys() {
        for (int index = 0; index < 20; ++index) {
            key[index] = key2[index];
            if (key2[index] != 0) {
                if (key2[index] < 0) {
                    key2[index] = 0;
                } else if (key2[index] < 126) {
                    ++key2[index];
                    // keys 18 and 19 are released right after one frame
                    if (index >= 18) {
                        // Example for slot 18: key2 goes from 1 to 2 and then to -2, so key[18]
                        // reads 1 this frame, -2 the next, then 0.
                        key2[index] = (byte) (key2[index] * -1);
                    }
                }
            }
        }
    }

    /**
     * Used on pause and resume, so no press or release from before the interruption reaches game
     * code.
     */
    private static void clearKeys() {
        for (int index = 0; index < 20; ++index) {
            key[index] = 0;
            key2[index] = 0;
        }
    }

    /**
     * Scans slots 1 to 19 of the snapshot and returns true at the first negative value, that is, a
     * slot released in the current frame. Slot 0 is never checked, and zero or positive slots
     * alone give false.
     */
    private static boolean anyKeyHeld() {
        int index = 1;

        boolean found;
        do {
            if (index >= 20) {
                return false;
            }
        } while (key[index++] >= 0);

        found = true;
        return found;
    }

    /**
     * Records the screen being left in lastScreen, resets received, and sets screenShake and
     * screenChanged so the new screen starts fresh. Screens 12 and 40 also reset their scene type
     * and subtype.
     */
    private static void enterScreen(int screenType) {
        lastScreen = menuID;
        menuID = screenType;
        received = 0;
        screenShake = true;
        screenChanged = true;
        if (menuID == 12 || menuID == 40) {
            sceneSubtype = 0;
            sceneType = 0;
        }
    }

    /**
     * Switches now and stores the screen to go to afterwards for reenterScreen. A request to
     * follow with 47 while on screen 40 is dropped entirely, so neither menuID nor nextScreen
     * changes.
     */
    static void changeScreen(int screenType, int followingScreen) {
        if ((followingScreen == 47) && (menuID == 40)) {
            return;
        }
        enterScreen(screenType);
        nextScreen = followingScreen;
    }

    /**
     * nextScreen is not cleared, so calling this again re-enters the same screen.
     */
    private static void reenterScreen() {
        enterScreen(nextScreen);
    }

    /**
     * enterScreen overwrites lastScreen with the current screen, so two calls in a row switch back
     * and forth between the same two screens.
     */
    private static void returnToLastScreen() {
        enterScreen(lastScreen);
    }

    /**
     * Allocates the shared buffers. Sprite.pixelBuffer points at the same 10000-int array as
     * pixelBuffer, so both refer to one buffer. isMusicOn and scoreArray must exist before
     * resetSession writes into them. dataInitialized is set last, so a call that throws does not
     * set it.
     */
    private static void initGameData() throws Exception {
        Actor.animationData = null;
        scoreEntriesCount = 0;
        hasNewHighScore2 = false;
        hasNewHighScore = false;
        readyToStart = true;
        activeSprites = new Sprite[54];
        dialogBuffer = new Sprite[3];
        pixelBuffer = new int[10000];
        Sprite.pixelBuffer = pixelBuffer;
        isMusicOn = new byte[6];
        scoreArray = new byte[ITEM_COUNT][9];
        levelValues = new int[22];
        initMenuArrays();
        currentLevel = new int[5];
        selectedRow = -1;
        BitReader.init(8, 100);
        dialogOpen = false;
        levelActive = false;
        levelState = new byte[6][5];
        levelScores = new int[6][5];
        resetSession();
        dataInitialized = true;
    }

    /**
     * Returns progress and settings to a new-game state. World, level, score and unlock values go
     * to zero before updateLevel is called. The six isMusicOn entries get fixed defaults, every
     * scoreArray cell becomes 0, and playerName is cleared.
     */
    private static void resetSession() {
        selectedWorld = 0;
        score = 0;
        unlockLevel = 0;
        worldUnlockState = 0;
        selectedLevel = 0;
        updateLevel();
        isMusicOn[4] = (byte) -1;
        isMusicOn[1] = (byte) 0;
        isMusicOn[2] = (byte) 0;
        isMusicOn[0] = (byte) 1;
        isMusicOn[3] = (byte) 0;
        isMusicOn[5] = (byte) 0;

        for (int item = 0; item < ITEM_COUNT; ++item) {
            for (int column = 0; column < 9; ++column) {
                scoreArray[item][column] = 0;
            }
        }
        premiumFullUnlocked = true;
        compressedDataLen = 0;
        wasAutoPaused = false;
        playerName = null;
    }

    /**
     * Sets status to 2, so the next three updatePickupFlash calls draw the box, then the text,
     * then set bannerTimer. A new call restarts the sequence even if one is in progress.
     */
    static void startPickupFlash(int textId) {
        bannerTimer = 0;
        status = 2;
        bannerTextId = textId;
    }

    // draws the banner into the back buffer over several frames
    private static void updatePickupFlash() {
        // status drops by one per call, and a negative value means no banner work is pending. The
        // cases run once each, in the order 2, 1, 0, so the text lands on the already filled box.
        if (status < 0) return;
        switch (status) {
            case 0:
                // Final step: bannerTimer jumps from 0 to 16384 once drawing is complete.
                bannerTimer = 16384;
                break;
            case 1:
                // Palette 0 is set on the third dialog sprite before drawing. dialogBuffer gets
                // its three slots in initGameData, so that call must have run first.
                dialogBuffer[2].palette = 0;
                dialogBuffer[2].drawString(backGraphics, BitReader.getString(bannerTextId), 64, 8, 3);
                break;
            case 2:
                // Fills a 128 by 16 strip and outlines it with drawRect(0, 0, 127, 15), since
                // drawRect covers one pixel more than its width and height.
                backGraphics.setColor(2244064);
                backGraphics.fillRect(0, 0, 128, 16);
                backGraphics.setColor(16777215);
                backGraphics.drawRect(0, 0, 127, 15);
                break;
            default:
                break;
        }
        --status;
    }

    /**
     * Draws the whole back buffer at the given point on the current frame's Graphics, with anchor
     * 0, which MIDP treats as top-left.
     */
    private static void drawBackBuffer(int x, int y) {
        g.drawImage(backBuffer, x, y, 0);
    }
}
