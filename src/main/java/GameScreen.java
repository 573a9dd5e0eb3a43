/*
 * Runs the game as a full-screen GameCanvas driven by its own thread, using static tables and
 * state shared across screens. run() loops while screenId is not negative: each pass calls
 * update() with the off-screen Graphics, copies the key buffer into keyState, flushes, and waits
 * until at least 66 ms have passed since the pass began. keyPressed and keyReleased run on the
 * platform's event thread and only touch keyBuffer, under its own lock. hideNotify and showNotify
 * pause and resume audio channel 0 and clear input. setScreen and its helpers switch screens and
 * remember where to return, and resetScreen ends the loop, which then destroys the application.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Main game canvas: static tables and state, lifecycle callbacks, key handling and the main loop.
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener{
	private static int[] menuIdsA = new int[]{153,154,155,173,156,157,158};
	/**
	 * Same list as menuIdsA with 159 and 160 inserted after the first two entries; menuIdsC below
	 * inserts only 159.
	 */
	private static int[] menuIdsB = new int[]{153,154,159,160,155,173,156,157,158};
	private static int[] menuIdsC = new int[]{153,154,159,155,173,156,157,158};
	private static int[] hudSlots = new int[]{15,23,28};
	private static int[] menuCodes = new int[]{4,8,12,7,5,9,10};
	/**
	 * The last six values, 276 to 281, are the same six codes that make up the third column of
	 * itemData.
	 */
	private static int[] eventIds = new int[]{267,268,269,270,271,272,273,274,276,277,280,281,279,278};
	/**
	 * Rows differ in length, so code reading a row must check its length; rows 24 and 25 repeat
	 * row 0 with 20, or 20 and 22, inserted after its fifth entry.
	 */
	private static int[][] commandTable = new int[][]{
	/*   0 */ new int[]{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, 
	/*   1 */ new int[]{28, 2, 1, 12, 17, 2, 3}, 
	/*   2 */ new int[]{31, 2, 1, -1}, 
	/*   3 */ new int[]{25, 2, 1, 4}, 
	/*   4 */ new int[]{26, 2, 1, 6, 19}, 
	/*   5 */ new int[]{32, 2, 1, 6, 1, 2}, 
	/*   6 */ new int[]{39}, 
	/*   7 */ new int[]{38}, 
	/*   8 */ new int[]{0}, 
	/*   9 */ new int[]{18, 2, 1}, 
	/*  10 */ new int[]{19, 2, 10}, 
	/*  11 */ new int[]{20, 2, 10}, 
	/*  12 */ new int[]{27, 2, 1, -1}, 
	/*  13 */ new int[]{17, 10, 1, -1, 8}, 
	/*  14 */ new int[]{21, 2, 1, 15}, 
	/*  15 */ new int[]{22, 2, 1, 12, 17, 2, 3}, 
	/*  16 */ new int[]{23, 2, 10}, 
	/*  17 */ new int[]{29, 2, 10, 18, 3}, 
	/*  18 */ new int[]{30, 2, 10, -1}, 
	/*  19 */ new int[]{33, 2, 10, 6}, 
	/*  20 */ new int[]{4, 10, 10, 21}, 
	/*  21 */ new int[]{6, 10, 10, 0}, 
	/*  22 */ new int[]{7, 10, 10, 21}, 
	/*  23 */ new int[]{8, 10, 10, 0}, 
	/*  24 */ new int[]{16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13}, 
	/*  25 */ new int[]{16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13}};
	/**
	 * 31 ascending values: 0 and 8000, then steps of 20000 up to 300000, then steps of 50000 up to
	 * 1000000.
	 */
	private static int[] scoreThresholds = new int[]{0,8000,20000,40000,60000,80000,100000,120000,140000,160000,180000,200000,220000,240000,260000,280000,300000,350000,400000,450000,500000,550000,600000,650000,700000,750000,800000,850000,900000,950000,1000000};
	/**
	 * Six rows of three; the third column holds 276 to 281, which also appear in eventIds.
	 */
	private static int[][] itemData = new int[][]{{215,5,276},{216,3,277},{219,0,278},{217,2,279},{218,17,280},{220,6,281}};
	/**
	 * Six rows; their first column holds each of 0 to 5 exactly once, in the order 0,3,1,2,4,5.
	 */
	private static int[][] itemStats = new int[][]{/*   0 */ new int[]{0,202,25,196,1}, 
	/*   1 */ new int[]{3,205,25,196,1}, 
	/*   2 */ new int[]{1,203,25,197,4}, 
	/*   3 */ new int[]{2,204,25,198,0}, 
	/*   4 */ new int[]{4,206,25,199,3}, 
	/*   5 */ new int[]{5,207,25,200,2}};
	/**
	 * Taken from the table length (6), so it follows itemStats if rows are added or removed.
	 */
	private static int itemCount = itemStats.length;
	/**
	 * Ten rows whose first column equals the row index; column 5 is -1 only in rows 4 and 9.
	 */
	static final int[][] defaultFlags = new int[][]{/*   0 */ new int[]{0,0,37,185,13,36,2,0}, 
	/*   1 */ new int[]{1,0,38,188,8,37,2,0}, 
	/*   2 */ new int[]{2,0,39,193,3,33,1,65000}, 
	/*   3 */ new int[]{3,0,40,190,10,39,1,105000}, 
	/*   4 */ new int[]{4,0,41,189,4,-1,0,10000}, 
	/*   5 */ new int[]{5,0,42,192,12,32,0,350000}, 
	/*   6 */ new int[]{6,0,43,187,9,38,0,135000}, 
	/*   7 */ new int[]{7,0,44,191,2,35,0,240000}, 
	/*   8 */ new int[]{8,0,45,194,6,34,0,600000}, 
	/*   9 */ new int[]{9,0,46,186,4,-1,0,25000}};
	/**
	 * Sizes slotFlags and the rows of slotStates, so both follow the row count of defaultFlags
	 * (10).
	 */
	private static int slotCount = defaultFlags.length;
	/**
	 * The first column runs 302 to 310 in order; -1 appears only in the first and last rows.
	 */
	private static int[][] buttonMap = new int[][]{{302,-1,0},{303,2,1},{304,4,3},{305,6,5},{306,8,7},{307,10,9},{308,12,11},{309,15,14},{310,-1,13}};
	private static int[] cheatKeySeq = new int[]{3,2,7,9};
	private static boolean confirmPending;
	private static int confirmState;
	/**
	 * Points at the canvas's off-screen Graphics from the first frame on and stays null before
	 * that; the error handlers in run() draw through it.
	 */
	static Graphics screenGraphics = null;
	private static long lastFrameTime;
	/**
	 * -1 means run() has not yet made a pass, so the first pass never triggers the suspend check.
	 */
	private static long lastRunTime = -1L;
	/**
	 * Snapshot of keyBuffer indexed by button code 0..19, taken after each update(), so update()
	 * sees the state copied at the end of the previous pass. A positive value counts frames held,
	 * a negative one marks a release, and 0 means idle.
	 */
	static byte[] keyState;
	/**
	 * Written by the key callbacks on the event thread and read by run(); it is also the lock both
	 * sides hold.
	 */
	private static byte[] keyBuffer;
	private static byte[] savedKeys;
	/**
	 * Set by hideNotify and cleared by showNotify; while it is true, run() keeps looping without
	 * updating or flushing.
	 */
	static boolean hidden = false;
	private static long frameStartTime;
	private static long frameEndTime;
	private static boolean running = false;
	private static int frameCounter = 0;
	/**
	 * Milliseconds since the previous update, capped at 819 so that a long stall does not become
	 * one huge time step.
	 */
	static int elapsedMs = 0;
	private static long lastTimeA = 0L;
	private static long lastTimeB = 0L;
	/**
	 * Running total of the capped elapsedMs values.
	 */
	static long keyMask = 0L;
	/**
	 * run() keeps looping only while this is zero or more; resetScreen sets it to -1.
	 */
	private static int screenId;
	/**
	 * The screen active before the last setScreen call; goBack2 returns to it.
	 */
	private static int currentLevel;
	/**
	 * Set only by setScreenWithBack and used by restoreScreen, so it keeps its value across the
	 * setScreen calls in between.
	 */
	private static int backScreenId;
	private static int pendingScreenId;
	private static byte screenSubState;
	static boolean allUnlocked;
	/**
	 * Copied into menuOpen at the start of the next update pass and then cleared, so menuOpen is
	 * true for exactly one update after showNotify.
	 */
	private static boolean justShown;
	private static boolean menuOpen;
	private static boolean helpOpen;
	/**
	 * Set by setScreen and copied into helpOpen after each update, so helpOpen is true during the
	 * one update that follows the pass in which the screen changed.
	 */
	private static boolean inputChanged;
	private static int frameStep;
	private static Graphics flashGraphics;
	private static Image flashImage;
	private static Graphics bufferGraphics = null;
	private static int menuDepth2;
	private static int menuIndex;
	private static Image logo;
	private static Sprite menuSprite;
	private static byte[] dataBytes;
	private static boolean initialized;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int[] menuValues;
	private static boolean menuDirty;
	private static boolean inputEnabled;
	private static boolean[] menuFlags;
	private static int[] menuTimers;
	private static int cursorX;
	private static int cursorY;
	static byte[] playerState;
	static int stage;
	private static int[] topScores = new int[3];
	private static boolean gameStarted;
	static boolean firstRun;
	static int[] counters;
	private static String titleText;
	private static String message;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textLines;
	private static boolean textScrolling;
	private static int textCount;
	private static int[] lineStarts;
	private static int[] lineEnds;
	private static byte[] levelData;
	private static int[][] trackPoints;
	private static byte[][] tileMap;
	private static byte[][][] tileLayers;
	private static byte[] tileFlags;
	private static int[] currentValues;
	private static int[] targetValues;
	private static byte[][] slotStates;
	private static byte[] segmentBytes;
	private static int[][] roadSegments;
	private static int[][] roadCurves;
	private static byte[] segmentTypes;
	private static short[][] shortGrid;
	private static int[] segmentColors;
	private static byte roadType;
	private static int roadLength;
	private static int roadIndex;
	private static int roadOffset;
	private static byte[][][] animFrames;
	private static int[][][] animOffsets;
	private static int[] animTimes;
	private static int animIndex;
	private static boolean paused;
	private static boolean soundOn;
	private static int soundId;
	private static int soundVolume;
	private static int nextSound;
	private static int[] categoryCounts;
	private static byte[][] frameBytes;
	private static int[][] amounts;
	private static int loadStep;
	private static int loadTotal;
	private static int loadProgress;
	private static boolean loading;
	private static boolean loadDone;
	private static long lastSaveTime;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	private static int clipLeft;
	private static int clipWidth;
	private static int clipBottom;
	private static long timerStart;
	static int cameraY;
	private static int cameraX;
	private static int cameraZ;
	private static int cameraHeight;
	private static int playerOffset;
	private static int heightOffset;
	private static int originX;
	private static int originY;
	private static int cardY;
	private static int cardHeight;
	static boolean autoPlayFlag;
	private static int bonusCount;
	private static Image groundImage;
	private static boolean canContinue;
	static Sprite[] sprites;
	/**
	 * Allocated with 10000 ints in initResources and shared with Sprite.pixelBuffer.
	 */
	private static int[] lineBuffer;
	private static byte[][] bestRanks;
	private static Image[][] imageSets;
	private static int cursorOffsetX;
	private static int cursorOffsetY;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int scrollX;
	private static int scrollY;
	private static int[] objectX;
	private static int[] objectY;
	private static boolean[] objectVisible;
	private static int objectCount;
	private static int hitHeight;
	private static int barDrawnC;
	static int frameCounter2;
	private static Sprite[] fonts;
	static Sprite currentScene;
	private static int fontIndex;
	private static int pauseTimer;
	private static boolean dialogOpen;
	private static short[] fontShorts;
	private static short[][] glyphWidths;
	private static byte[] glyphData;
	private static byte[] glyphMap;
	private static Sprite dialogSprite;
	private static int dialogX;
	private static int dialogY;
	static int dialogWidth;
	private static int dialogHeight;
	static int cursorY2;
	private static int dialogLines;
	private static int dialogLine;
	private static int dialogScroll;
	static int horizonY;
	private static int horizonBottom;
	private static int pageOffset;
	private static int flashTime;
	static int cellWidth;
	static int cellHeight;
	static int gridColumns;
	static int gridRows;
	private static int[] skyColors;
	private static int[] groundColors;
	private static Image[] backgrounds;
	private static Image skyImage;
	private static Image horizonImage;
	private static int backgroundColor;
	private static int skyTop;
	private static int skyBottom;
	private static int groundTop;
	private static int groundBottom;
	private static int backgroundX;
	private static int backgroundY;
	private static int backgroundSpeed;
	private static int parallaxX;
	private static int parallaxY;
	private static int layerCount;
	private static int layerIndex;
	private static int glyphTotal;
	private static int groupCount;
	private static int pairCount;
	private static Image[][] layerImages;
	private static int spriteIndex;
	private static int spriteFrame;
	static int screenWidth;
	static int screenHeight;
	private static int colorDim;
	private static int colorHover;
	private static int colorPress;
	private static int gapHeight;
	static byte gameMode;
	private static short[] objectSizeA;
	static int trackLength;
	static int trackWidth;
	static int laneCount;
	static int lapCount;
	static int raceTime;
	static int[] trackX;
	static int[] trackZ;
	static byte[] buffer;
	private static int gapWidth;
	static int totalLaps;
	static boolean raceStarted;
	static int raceState;
	static int raceTimer;
	private static int gapDepth;
	private static byte[] sectorTypes;
	private static short[][][] sectorShapes;
	static short[][] sectorPoints;
	private static int sectorCount;
	private static int[] sectorStarts;
	private static int[][] sectorBounds;
	private static byte[] sectorFlags;
	static short[][] leftEdges;
	static short[][] rightEdges;
	static int[] edgeX;
	static int[] edgeW;
	private static int edgeCount;
	static byte[] objectTypes;
	static short[] objectOffsetX;
	static short[] objectOffsetY;
	static byte[] objectFrames;
	private static int[] drawSegment;
	static int[] projectedX;
	static int[] projectedY;
	static int[] projectedScale;
	static int[] projectedW;
	static int[] segmentClip;
	static int[] colorTable;
	private static int[] drawX;
	private static int[] drawY;
	private static int[] drawW;
	private static int[] drawH;
	private static short[] bucketCounts;
	private static Actor[][] actorGrid;
	private static short[] laneCounts;
	private static Actor[][] laneActors;
	private static int actorCount;
	static int[] frameIndexes;
	private static int[] actorOrder;
	static int[] actorDepths;
	private static int objectShift;
	private static int paletteSize;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTime;
	private static int[] paletteColors;
	private static short[] spriteWidths;
	private static short[] spriteHeights;
	private static int playerLane;
	private static int playerSpeed;
	private static int playerMaxSpeed;
	private static int playerAccel;
	private static int playerX;
	private static int playerZ;
	private static int playerSteer;
	private static int playerBoost;
	private static int playerDamage;
	private static int playerPosition;
	private static int[] lapTimes;
	private static int[] splitTimes;
	private static int[] bestSplits;
	private static int currentLap;
	static Actor player;
	static Actor actorA;
	static boolean playerFinished;
	static int playerRank;
	static Actor actorB;
	static int opponentCount;
	static Actor actorC;
	static Actor actorD;
	static Actor leader;
	static Actor[] actors;
	static int elapsedScore;
	static int raceScore;
	private static int bestTime;
	private static int resultState;
	private static String resultText;
	private static int comboCount;
	static long bestTime2;
	private static int fadeTimer;
	private static int cameraY2;
	private static int fadeColor;
	private static int fadeStep;
	static boolean bonusActive;
	private static int autoPlay;
	private static int autoSteer;
	static int money;
	private static boolean musicStarted;
	private static int[][] popupQueue = new int[5][2];
	private static int popupCount = 0;
	private static int popupTimer;
	private static boolean popupVisible;
	static int selectedCar;
	private static boolean resumeFlag = false;
	static boolean cheatsEnabled;
	private static boolean demoMode = false;
	private static int[] rewardValues;
	/**
	 * Fixed 30-byte storage, so any writer must keep nameLength and nameCursor within 30.
	 */
	private static byte[] nameBuffer = new byte[30];
	private static int nameLength = 0;
	private static int nameCursor = 0;
	private static boolean nameEditing = false;
	/**
	 * Sixteen ascending amounts.
	 */
	static final int[] damageSteps = new int[]{
			5,10,25,50,100,250,500,1000,
			2000,3000,5000,10000,15000,20000,30000,50000};
	private static int keypadIndex;
	private static int cursorBlink;
	private static int lastKey;
	private static int[] keypadCodes = new int[]{48,49,50,51,52,53,54,55,56,57,40,41,37,45,43,61,47,95,46,58,44,59,63,33,
			39,34,38,60,62,64,169,164,35,42,176,186,36,65,66,67,68,69,70,71,72,73,74,75,76,
			77,78,79,80,81,82,83,84,85,86,87,88,89,90,192,193,194,195,196,199,200,201,202,
			203,204,205,206,207,209,210,211,212,213,214,217,218,219,220,223,161,191,528,529,530,
			531,532,533,513,534,535,536,537,538,539,540,541,542,543,544,545,546,547,548,549,550,
			551,552,553,554,555,556,557,558,559,304,286,350,260,280,262,321,323,346,377,379};
	private static boolean[] charEnabled = null;
	private static int bonusB;
	private static int cameraPanX;
	private static int selectedSlot;
	private static int scrollOffset;
	private static int charIndex;
	private static int itemCursor;
	private static int shopPage = 0;
	private static int shopScroll = 0;
	private static int[] carPoints = new int[]{-15,-20,15,16,-20,5,-9,-24,2,10,-24,2,-4,-24,2,5,-24,2,0,-24,2,-13,-20,5,
			14,-20,15};
	private static int[][] itemGroups = new int[][]{{2,5,7,8},{3,4},{0,6},{5,8},{1,2},{0,8},{4,5,7,8},{0,1,2,3,6}};
	private static int groupIndex;
	/**
	 * One status entry for each element of GameData.entries.
	 */
	private static int[] itemStatus = new int[GameData.entries.length];
	private static int itemTotal = 0;
	private static boolean itemChanged = false;
	private static int keyRepeatTime;
	/**
	 * Nine multi-tap key groups; groups 6 and 8 hold four letters and the others hold three.
	 */
	private static char[][] keypadChars = new char[][]{{'.',',','-'},{'A','B','C'},{'D','E','F'},{'G','H','I'},{'J','K','L'},
			{'M','N','O'},{'P','Q','R','S'},{'T','U','V'},{'W','X','Y','Z'}};
	private static int charKey;
	private static int charTimer;
	private static int charPos;
	private static String playerName;
	/**
	 * Thirty ascending values; levelRewards splits exactly these thirty values into six rows of
	 * five.
	 */
	private static int[] baseGains = new int[]{0,10,30,50,60,100,125,140,190,220,240,300,330,360,420,440,500,530,560,620,
			700,730,800,900,1000,1200,1400,1600,1800,2000};
	private static int[] tierPrices = new int[]{5,10,16,22,30};
	/**
	 * Six rows of three values, each row descending, like the rows of specialGainsB.
	 */
	private static int[][] specialGainsA = new int[][]{{30,20,10},{80,60,40},{40,30,20},{60,40,20},{50,30,20},{100,80,60}};
	private static int[][] specialGainsB = new int[][]{{45000,30000,15000},{120000,90000,60000},{60000,45000,30000},{90000,60000,30000},
			{50000,30000,20000},{200000,150000,90000}};
	private static int[][] fieldInfo = new int[][]{{60,90000},{60,90000},{80,150000},{80,150000},{80,150000},{100,200000}};
	/**
	 * Row 3 is all zeros, whereas every row of fieldInfo is non-zero.
	 */
	private static int[][] fieldInfoB = new int[][]{{20,30000},{20,30000},{30,45000},{0,0},{30,45000},{40,60000}};
	/**
	 * Six rows of five that together hold each baseGains value exactly once, with each row
	 * ascending.
	 */
	private static int[][] levelRewards = new int[][]{{0,10,30,100,240},{220,360,530,800,1000},{50,60,190,330,440},
			{420,560,730,1200,1600},{125,140,300,500,620},{700,900,1400,1800,2000}};
	/**
	 * Six entries, one for each row of levelRewards and each row of unlockFlags.
	 */
	private static int[] maxLevels = new int[]{3,6,4,7,5,8};
	/**
	 * Shaped 6 by 5 like levelRewards; frameBytes and amounts get the same shape in initResources.
	 */
	private static byte unlockFlags[][] = new byte[6][5];
	private static byte[] slotFlags = new byte[slotCount];
	private static byte[] entryFlags = new byte[GameData.entryCount];
	private static byte achievementFlags[][] = new byte[9][4];
	private static int[][] cachedValues;
	private static int menuPage;
	private static int menuItem;
	private static int menuItems;
	private static int menuTop;
	private static int menuBottom;
	private static int menuScroll;
	private static boolean menuLocked;
	private static int cheatLevel;
	private static int[][] cheatCodes;
	private static boolean cheatInput;
	private static int cheatActive;

	/**
	 * super(false) keeps the keyPressed and keyReleased callbacks active, which the input scheme
	 * relies on. The key arrays are allocated first because clearInputs and the loop index them.
	 */
	GameScreen(){
		super(false);
		keyState = new byte[20];
		keyBuffer = new byte[20];
		setScreen(1);
		// setScreen copied the default screenId 0 into currentLevel, so these lines clear both
		// return targets to -1 after the first screen is chosen.
		currentLevel = -1;
		backScreenId = -1;
		pendingScreenId = -1;
		screenSubState = 0;
		allUnlocked = true;
		setFullScreenMode(true);
	}

	/**
	 * Marks the canvas hidden and clears every key, so keys held when the app is hidden do not
	 * stay down afterwards.
	 */
	public final void hideNotify(){
		hidden = true;
		confirmState = 2;
		clearInputs();
		try{
			if(!Resources.isPlaying(0)) return;
			// When channel 0 is playing, a sound state of 7 or more stops it and a lower state
			// only pauses it; any audio exception is ignored.
			if(Resources.soundStates[0] >= 7) Resources.stop(0);
			else Resources.pause(0);
		}catch(Exception e) {}
	}

	/**
	 * Resetting lastFrameTime and lastTimeA makes the first elapsedMs after resuming measure from
	 * now, so it does not include the time spent hidden.
	 */
	public final void showNotify(){
		resumeFlag = true;
		allUnlocked = true;
		justShown = true;
		clearInputs();
		lastFrameTime = lastTimeA = System.currentTimeMillis();
		try{
			// Screens below 43 resume channel 0 and screens from 47 up stop it, while screens 43
			// to 46 leave audio as it is.
			if(screenId < 43) Resources.resume(0);
			else if(screenId >= 47) if(Resources.isPlaying(0)) Resources.stop(0);
		}catch(Exception e) {}
		hidden = false;
	}
	
	static void resetScreen(){
		screenId = -1;
	}

	public final void run(){
		try{
			// Removes any command listener before the loop starts.
			setCommandListener(null);
			running = true;
			while(screenId >= 0){
				if(resumeFlag){
					// Only screens 15, 16, 17 and 25 to 31 restart channel 0 from the start after
					// a resume, and only when soundOn is set; resumeFlag is cleared in every case.
					boolean audio = (screenId == 15 | screenId == 16 | screenId == 17 | (screenId >= 25 & screenId <= 31));
					if((audio & soundOn)){
						Resources.stop(0);
						try{
							Resources.play(0,0,1);
						}catch(Exception e) {}
					}
					resumeFlag = false;
				}
				// A long gap since the last pass means the app was suspended; run the pause/resume cycle
				if((System.currentTimeMillis() - lastRunTime) > 3000 && lastRunTime != -1 && ((screenId >= 15 && screenId <= 39) || (screenId >= 42 && screenId <= 51))){
					hideNotify();
					showNotify();
				}
				lastRunTime = System.currentTimeMillis();
				if(!hidden){
					lastFrameTime = System.currentTimeMillis();
					lastTimeB = System.currentTimeMillis();
					// GameCanvas hands back Graphics for its off-screen buffer; nothing appears on
					// screen until flushGraphics copies it.
					Graphics bufferedgraphics = getGraphics();
					if(running && !hidden){
						menuOpen = justShown;
						justShown = false;
						// For example, a pass starting at 1066 ms after the previous one at 1000
						// gives 66; a 5-second gap gives 5000, which is capped to 819.
						elapsedMs = (int)((frameStartTime = System.currentTimeMillis()) - lastTimeA);
						lastTimeA = frameStartTime;
						if(elapsedMs > 819) elapsedMs = 819;
						keyMask += (long) elapsedMs;
						frameCounter ++;
						try{
							screenGraphics = bufferedgraphics;
							// If update() throws, the exception is drawn in red at y 40, 60 and 80
							// and the loop continues with the next pass.
							update();
						}catch(Exception exception1){
							screenGraphics.setColor(0xff0000);
							String s = exception1.toString().substring(0, 15);
							String s1 = exception1.toString().substring(16, exception1.toString().length() - 1);
							screenGraphics.drawString(s, 0, 40, 0);
							screenGraphics.drawString(s1, 0, 60, 0);
							screenGraphics.drawString(String.valueOf(exception1.getMessage()), 0, 80, 0);
						}
						System.currentTimeMillis();
						// Forces a collection when less than 20000 bytes are free.
						if(Runtime.getRuntime().freeMemory() < 20000L)
							System.gc();
						// Positive entries count frames a key is held; negative ones mark a release and clear next frame
						synchronized(keyBuffer){
						for(int j = 0; j < 20; j++){
							keyState[j] = keyBuffer[j];
							if(keyBuffer[j] != 0)
								if(keyBuffer[j] < 0)
									keyBuffer[j] = 0;
								else
								if(keyBuffer[j] < 126){
									keyBuffer[j]++;
									if(j >= 18) keyBuffer[j] = (byte)-keyBuffer[j];
								}
						}
						}

						helpOpen = inputChanged;
						inputChanged = false;
					}
					frameEndTime = System.currentTimeMillis();
					flushGraphics();
					// Yields until 66 ms have passed since the pass began, which limits the loop
					// to about 15 frames per second.
					while(System.currentTimeMillis() - lastFrameTime < 66L)
						Thread.yield();
				}
			}
		}catch(Exception exception){
			exception.printStackTrace();
			screenGraphics.setColor(0xff0000);
			String s = exception.toString().substring(0, 15);
			String s2 = exception.toString().substring(16, exception.toString().length() - 1);
			screenGraphics.drawString(s, 0, 40, 0);
			screenGraphics.drawString(s2, 0, 60, 0);
			screenGraphics.drawString(String.valueOf(exception.getMessage()), 0, 80, 0);
		}
		// Reached when screenId goes negative or an exception escapes the loop, and in both cases
		// it shuts the application down.
		GloftASP4.instance.destroyApp(true);
	}

	/**
	 * Left empty because all drawing goes through getGraphics and flushGraphics in run().
	 */
	public final void paint(Graphics g){}

	/**
	 * Ignores keycode -10. A key already held is ignored, which filters out repeats. Every other
	 * held key is turned into a release, so at most one key counts as held at a time. Unmapped
	 * codes land on button 0, which hasPendingInput skips.
	 */
	protected final void keyPressed(int keycode){
		if(keycode == -10)
			return;
		byte b = keyToButton(keycode);
		synchronized(keyBuffer){
		if(keyBuffer[b] > 0) return;
		for(int i = 0; i < 20; i ++) if(keyBuffer[i] > 0 && b != i) keyBuffer[i] = (byte) -keyBuffer[i];
		keyBuffer[b] = 1;
		}
	}

	/**
	 * Left empty because run() counts how long a key is held.
	 */
	protected final void keyRepeated(int i){}

	/**
	 * Negates the entry only while it is positive; if another key press has already released it,
	 * nothing changes.
	 */
	protected final void keyReleased(int keycode){
		byte b = keyToButton(keycode);
		synchronized(keyBuffer){
			if(keyBuffer[b] > 0){
				keyBuffer[b] = (byte)-keyBuffer[b];
				return;
			}
		}
	}

	/**
	 * Uses the absolute value, so a code and its negative map to the same button; for example, -5
	 * and 5 both give 15. The MIDP key codes KEY_NUM0 to KEY_NUM9 (48 to 57) map to 1 to 10,
	 * KEY_POUND maps to 17, KEY_STAR to 16, and anything unlisted to 0.
	 */
	private static byte keyToButton(int keycode){
		switch(Math.abs(keycode)){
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
		case 35:
			return 17;
		case 1:
			return 11;
		case 2:
			return 12;
		case 5:
			return 15;
		case 6:
			return 18;
		case 7:
			return 19;
		case 42:
			return 16;
		case 3:
			return 13;
		case 4:
			return 14;
		}
		return 0;
	}

	/**
	 * Clears both the working buffer and the snapshot, so the next update sees no key as pressed
	 * or released.
	 */
	private static void clearInputs(){
		for(int i = 0; i < 20; i++){
			keyState[i] = 0;
			keyBuffer[i] = 0;
		}
	}

	/**
	 * True when any button 1 to 19 is in its one-pass released state; button 0, which collects
	 * unmapped keys, is skipped.
	 */
	private static boolean hasPendingInput(){
		for(int i = 1; i < 20; i++) if(keyState[i] < 0) return true;
		return false;
	}

	/**
	 * Saves the outgoing screen in currentLevel, resets the sub-state to 0 and raises
	 * inputChanged; screens 12 and 40 also reset the dialog position to 0,0.
	 */
	private static void setScreen(int newScreenId){
		currentLevel = screenId;
		screenId = newScreenId;
		screenSubState = 0;
		allUnlocked = true;
		inputChanged = true;
		if(screenId == 12 || screenId == 40){
			dialogY = 0;
			dialogX = 0;
		}
	}

	/**
	 * Sets backScreenId after the switch, so a later restoreScreen returns to j no matter how many
	 * screens were visited in between.
	 */
	static void setScreenWithBack(int i, int j){
		setScreen(i);
		backScreenId = j;
	}

	private static void restoreScreen(){
		setScreen(backScreenId);
	}

	private static void goBack2(){
		setScreen(currentLevel);
	}

	/**
	 * Allocates the shared arrays and sprite tables at fixed sizes, points Sprite.pixelBuffer at
	 * the same 10000-int array as lineBuffer, and starts with sound off and input disabled.
	 * resetState() runs only after every array here exists, and initialized is set last.
	 */
	private static void initResources(){
		Actor.current = null;
		pauseTimer = 0;
		dialogOpen = false;
		gameStarted = false;
		firstRun = true;
		sprites = new Sprite[52];
		fonts = new Sprite[3];
		Sprite.pixelBuffer = lineBuffer = new int[10000];
		playerState = new byte[6];
		slotStates = new byte[slotCount][9];
		counters = new int[22];
		menuValues = new int[10];
		menuFlags = new boolean[10];
		menuTimers = new int[10];
		menuDirty = true;
		categoryCounts = new int[5];
		currentValues = new int[5];
		menuDepth2 = -1;
		Resources.init(8, 100);
		inputEnabled = false;
		soundOn = false;
		frameBytes = new byte[6][5];
		amounts = new int[6][5];
		resetState();
		initialized = true;
	}
}
