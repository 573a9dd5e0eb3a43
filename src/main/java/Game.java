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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All fields and nearly all methods are static, so every instance of this canvas shares one game
 * state; FullCanvas lets it receive the soft keys as ordinary key events.
 */
public final class Game extends FullCanvas implements Runnable {
    /**
     * Filled by initData with one more slot than its listed entries; the final slot always
     * receives 10.
     */
    /**
     * String ids of the main menu rows. They are drawn bottom-up, with the last entry at y 130 and
     * each earlier one 13 pixels higher. Ids 8 and 9 get palette 3 and an arrow image beside them.
     */
    static int[] mainMenuItems;
    static int[] menuKeys;
    static int[] optionItems;
    static int[] pauseMenuItems;
    /**
     * String ids of the information pages, one per page. cursor[menuLevel] picks the page, and the
     * left or right arrow is hidden on the first or last page.
     */
    static int[] infoPages;
	/**
	 * Menu tree rows: entry 0 is the screen id shown for a node, and entries from 3 on hold child
	 * node indices, where -1 means go back.
	 */
    static int[][] tileRows;
    /**
     * Score thresholds in units of 10000 points, indexed by unlockLevel. The results screen
     * compares the score from before the race with threshold times 10000, and the cheat sets
     * unlockLevel to the last index.
     */
    static byte[] levelCounts;
    /**
     * Bonus per finishing position 0 to 2, copied into results[0] when a placed race is won.
     */
    static int[] priceTable;
    /**
     * Amounts listed on the wager screen. The chosen index goes into selection[3], and the amount
     * is added to the reward when an event of type 5 is won.
     */
    static int[] wagerValues;
    static int[] buttonIds;
    /**
     * Sizes bitMasks and, multiplied by 6, bestScores and enemyTypes, so it must keep its value
     * until initData has run.
     */
  /**
   * Number of slots; step 18 sizes its per-slot arrays by it and step 15 uses it as one lower
   * bound for buffer sizes.
   */
    static int slotCount = 3;
    /**
     * One row per track: [1] is its caption id, [2] and [3] are string ids drawn on the track
     * screen, and [4] and [5] offset its map marker from x 64 and from the top of the map frame.
     */
    static int[][] levelMap;
    /**
     * Row count for categoryNames and backupStates; saveStateSlot and loadStateSlot accept slots
     * below this value.
     */
  /**
   * Row count for the per-row cell arrays and activeIds allocated in load step 1.
   */
    static int gridRows = 4;
    /**
     * One row per car: [1] is the caption id and [2] a frame of sprites[4]. On the car screen the
     * value 1 is drawn as string 262 instead of that frame.
     */
    static int[][] actionTable;
    /**
     * One row per results line: [0] is the label string, [2] the results index of the main number,
     * and [1], when above zero, a results index drawn as a second number to its left.
     */
    static int[][] boardCells;
    /**
     * Key slots that must be pressed in this order on the main menu to toggle cheatsEnabled.
     */
    static int[] cursorList;
    static boolean debugOverlay = false;
    static int[] altKeys;
    static int[] backKeys;
    /**
     * Replaced at the start of every rendered frame together with directGraphics, so between
     * frames it still refers to the previous paint's context.
     */
  /**
   * Current drawing target; beginOffscreen swaps it for offscreenGraphics and endOffscreen puts it
   * back.
   */
    static Graphics graphics = null;
    static DirectGraphics directGraphics = null;
    /**
     * Set by the run loop at the start of each frame and used to pace the 83 ms wait.
     */
    static long frameStartTime;
    // key states seen by the game this frame
	/**
	 * A negative entry counts as a pressed key; indices 6 and 13 both confirm a menu choice.
	 */
  /**
   * Indexed by key; processInput and runSelectionScreen act when an entry is below zero.
   */
    /**
     * Per-slot key state. The code treats a negative entry as a press. Slots 6 and 13 confirm, 14
     * goes back, and 13 also pauses a race.
     */
    static byte[] key;
    // key states as reported by key events
    static byte[] keyInput;
    /**
     * Maps key slots to the action codes passed to DeviceCapabilities.handleInput. It is built on
     * screens 4 and 7 and cleared once the prompt is answered.
     */
    static byte[] inputKeyMap;
    /**
     * setState sets stateJustChanged; at the end of each render it is copied here and then
     * cleared, so code in the next frame can tell that a state change happened during the previous
     * drawFrame.
     */
    static boolean screenEntered;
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
    /**
     * renderFrame takes this modulo 6 to pick which HUD group may repaint on a given frame.
     */
    static int frameCounter = 0;
    /**
     * Milliseconds between the last two rendered frames; for example, paints at 1000 and 1085 give
     * 85.
     */
    static int frameDelta = 0;
    /**
     * Reset when the game resumes, so the time spent hidden never lands in frameDelta.
     */
  /**
   * Masked with 0x1FF to give a 0 to 511 animation phase for RaceCar.drawAnimated.
   */
    private static long lastPaintTime = 0L;
    static long totalTime = 0L;
    /**
     * Any negative value ends the run loop; exitGame and an exception during a frame both set -1.
     */
    /**
     * Id of the screen that updateStage runs this frame. Screens 46 and above are race stages and
     * can be paused.
     */
    static int state;
    /**
     * These hold -1 when no state is recorded.
     */
    static int previousScreen;
    static int nextState;
    /**
     * Race screen to go back to when the pause menu resumes through screen 41.
     */
    static int pausedScreen;
  /**
   * Current step of the staged loading. Game step 12 steps it back so that the same step runs
   * again.
   */
    /**
     * Sub-stage of the current screen. In the shops 0 means browsing, 66 the purchase confirmation
     * and 6 the not-enough-money message.
     */
    static byte step;
    /**
     * Set on every state change, pause and resume.
     */
    /**
     * When set, renderFrame repaints the header and footer bands and marks every HUD element
     * dirty.
     */
    static boolean needsRedraw;
    /**
     * True from resumeGame until the end of the next rendered frame.
     */
    static boolean interrupted;
    static String playerName;
    static boolean stage2 = false;
  /**
   * Elapsed time per frame; it drives both tickTimer's countdown and the easing in scrollRows.
   */
    static int frameTime;
    static Graphics offscreenGraphics;
    static Image offscreenImage;
    static Image backgroundImage;
  /**
   * Holds the on-screen Graphics while drawing is redirected; null at all other times.
   */
    static Graphics savedGraphics = null;
    static int levelIndex;
    static long splashTime;
    static Image backgroundImage2;
    static Image iconImage;
    static String languageName;
    static boolean hasBonus;
    static int firstArrowX;
    static int firstArrowY;
    static int secondArrowX;
    static int secondArrowY;
	/**
	 * Cursor position for each menu row, cleared by enterMenu and stepped by moveMenuCursor.
	 */
    /**
     * Selected row per menu level. The level above the current one, cursor[menuLevel + 1], holds
     * the yes/no choice of purchase dialogs.
     */
    static int[] cursor;
    static int cursorRow;
    static boolean choiceFlag;
    /**
     * Per menu level, set when that level's list must be fully redrawn instead of only its
     * highlighted row.
     */
    static boolean[] levelDirty;
	/**
	 * Parent node for each menu depth, so at most ten levels can be pushed.
	 */
    static int[] nodeStack;
	/**
	 * Current menu depth, which is also the next free nodeStack slot.
	 */
    static int menuLevel;
    static int currentNode;
    /**
     * Current choices: [0] car, [1] track, [2] event on that track and [3] wager row. Records and
     * medals are stored at track * 6 + event.
     */
    static byte[] selection;
    static int raceMode;
    /**
     * Room for three scores.
     */
  /**
   * Three stage time limits, filled by resetState2 from fields 6 to 8 of the chosen stage record.
   */
    /**
     * Three entries; renderFrame clamps indices at or above the length so modes 2 and 3 stay
     * within 0..2.
     */
    static int[] counters = new int[3];
    static int animFrame;
    static int titleTimer;
    static boolean raceWon;
    static boolean autoDrive;
    /**
     * Race results read by the results screen: [0] place bonus, [13] wager or extra reward, [14]
     * total reward, [16] events unlocked, [17] cars unlocked, [18] upgrades unlocked and [20] race
     * time.
     */
    static int[] results;
    static String creditsText;
    static int creditsPos;
    static int creditsIndex;
    static int creditsScroll;
    static boolean quickRace;
    static int[] offsetX;
    static int[] slotFrames;
    static byte[] levelSlots;
    static int[][] faceIndices;
    static int[][] colCache;
    /**
     * Indexed [slot][entry][stat], holding the four stat bytes that computeWeightedStats sums
     * across all eight slots.
     */
    static byte[][][] animFrames;
    /**
     * Four per-level values read first by loadLevelData and used as the second percentage in
     * computeWeightedStats.
     */
    static short[] tileFlags;
    static int[][] itemOffsets;
    /**
     * Together with curLevels, holds 12-bit factors whose scaled results blendColor compares to
     * choose a palette.
     */
    static int[] levelSpawns;
    static int[] upgradeStats;
    /**
     * Per car, the chosen upgrade of each category. Category 0 is the paint, used directly as the
     * car sprite palette.
     */
    static byte[][] categoryNames;
    /**
     * Per category, the upgrade highlighted on the upgrade list. It is shown live, and category 0
     * paints the car preview from it.
     */
    static byte[] currentState;
    /**
     * Per car and category, a bitmask of bought upgrades. Category 0 entries are never bought.
     */
    static byte[][] backupStates;
    /**
     * Per car and category, a bitmask of the upgrades that car can take at all.
     */
    static int[][] cellStates;
    static int[][] carColors;
    static short[][] carSpecs;
    static int[] carPrices;
    /**
     * Scratch list shared by screens: the upgrade ids behind list rows, and on the results screen
     * the results indexes still to reveal, where -1 marks one already drawn.
     */
    static byte[] tempList;
    /**
     * Scratch flags whose meaning depends on the screen: new events per slot (their index, or -1),
     * new upgrades per category, new upgrade rows, and car flags from newCarMask.
     */
    static byte[] newFlags;
    static byte[] effectBuffer;
    static byte itemCount;
    static int scrollOffset;
    static int cursorX;
    static int cursorY;
    static byte[][][] frameData;
    /**
     * Per track and event: [0] is the event type used as raceMode, [2] the player level needed,
     * and [3] the distance shown on the event screen.
     */
    static int[][][] events;
    static boolean cursorLocked;
    /**
     * Counts down from 6000 for the not-enough-money message. On the results screen it counts up,
     * and each 4000 reveals one row.
     */
    static int messageTimer;
    static int[] activeIds;
    static int blinkTimer = 0;
  /**
   * -1 means tickTimer is still counting blinkTimer down; 0 and above is a step count.
   */
    static int blinkStep = -1;
    static boolean useMetric;
    static int soundMode;
    static boolean musicPending = true;
    static int bonus;
    static int money;
    static int experience;
    static int pendingExperience;
  /**
   * Stages whose field 2 is at or below this value are counted in phase when load step 18
   * reads the stage records.
   */
    static byte playerLevel = 1;
    static int currentLevel;
    /**
     * Best result per track * 6 + event, where 0 means none yet. Type 3 keeps the lowest time,
     * type 2 the highest bestValue and the others the highest reward.
     */
    static int[] bestScores;
    /**
     * Best medal per track * 6 + event, stored as medal + 1, so 0 means none and 1 is the best. A
     * new medal replaces only a worse one.
     */
    static byte[] enemyTypes;
    /**
     * Bitmask of unlocked cars, bit n for car n. The cheat value 15 sets the four bits that
     * carCount covers.
     */
    static byte activeMask;
    static byte clearBits;
    static byte unlockedStages;
    static byte phase;
    static int bestTime;
    /**
     * Per track, a bitmask of events already shown. An unlocked event whose bit is clear blinks on
     * the track and event screens.
     */
    static byte[] bitMasks;
    /**
     * Per upgrade category, a bitmask of upgrades already shown on the upgrade list.
     */
    static short[] effectTimers;
    static int accumulator;
    static int reward;
    static int bulletY;
    static int fuel;
    static int maxFuel;
    static int cooldown;
    static int messageId;
    /**
     * Accumulates frameTime once the player has stopped after the finish. It is 0 only on the
     * first such frame, which plays the jingle.
     */
    static long finishTimer;
    /**
     * Dirty bits for HUD elements: 2 and 4 the buttons[11] gauge, 8 the rank digit, 0x10 and 0x20
     * the mode icons, 0x40 bonus3 and 0x10000 the speed readout; each bit is cleared once its
     * element is drawn.
     */
    /**
     * Bit flags set during a race: 0x80 when raceClock drops below 12000, 0x20000 and 0x40000 when
     * engine revs cross the top speed, and 0x80000 for a good launch.
     */
    static int eventFlags;
    static int currentTarget;
    static int angle;
    static boolean active;
    static int carSteer;
    static boolean shaking;
    static SpriteSheet[] buttons;
    static SpriteSheet[] sprites;
    static short[] iconIds;
    /**
     * Per slot, the byte pairs of draw offsets for each pre-scaled image that createScaledImages
     * builds; fontGlyphs holds the matching images.
     */
    static byte[][] offsetTable;
    static Image[][] fontGlyphs;
    static int[][] attrTable;
    static int focusIndex;
    static int transitionTarget;
    static Image backBuffer3;
    static Graphics fogGraphics;
    /**
     * Runs 2, 1, 0 and then -1 through updateTransition, which stops doing anything once it is
     * negative.
     */
    static int fadeTimer;
    static int messageCode;
    static SpriteSheet[] fonts;
    static SpriteSheet focusLayer;
    static byte hits;
    static int fogDistance;
    static boolean slowMotion;
   /**
    * One glyph-lookup row per sprite sheet, indexed by character code (0 to 559), holding the
    * glyph position for that code or 0.
    */
    static short[][] colorIndexMap;
   /**
    * Four shorts per sprite sheet, read by loadColorMaps and handed to the sheet as its text
    * metrics.
    */
    static short[][] frameTable;
    static String hintText;
    static int focalLength;
    static int cameraDistance;
    static int bonusPoints;
    static int cameraAngle;
    static int brakeAmount;
    static int cameraSegment;
    static int cameraPitch;
    static int cameraHeight;
    static int centering;
    static int cameraOffset;
    static int curveSumX;
    static int driftAmount;
    static int cameraTransition;
    static int horizonLine;
   /**
    * Seven slots filled by loadLevel; slot 1 is never written there and stays 0.
    */
    static int[] fogRange;
    static Image hudImage;
    static int bgOffset;
    static int baseX;
    static int fadeLevel;
    static int endFrame;
    static int scaleX;
    static int colorA;
    static int colorB2;
    static int colorC;
    static int colorD;
    static int colorE;
	/**
	 * Depth beyond which drawSegments fades block side faces toward colorE, reaching full fade at
	 * depth 8192.
	 */
    static int fadeStart;
    static int colorF;
    static int colorG;
    static int lanePos;
    static int shoulder;
    static int dialogStyle;
   /**
    * Lane count from bits 4 to 6 of one level byte, so it lies in 0 to 7.
    */
    static byte flagCount;
    static int laneWidth;
    static int firstLaneX;
   /**
    * Number of set bits among the low flagCount bits of flagBits.
    */
    static int bitCount;
    static int flagBits;
	/**
	 * Number of segments in the track loop; segment differences wrap modulo this.
	 */
    static int trackLength;
   /**
    * Per track segment, the first packed signed angle, scaled by 2048/360.
    */
    static int[] curveX;
   /**
    * Per track segment, the second packed signed angle, scaled the same way as cosTable2.
    */
    static int[] curveY;
    static byte[] mapData;
    static int defaultIndex;
    static int mapHeight;
    static int groupCount;
    static byte[] groupSizes;
    static short[][][] groupFrames;
    static short[][] groupBounds;
    static int itemCount2;
    static int[] itemIds;
    static int[][] columnFlags;
    static byte[] hitMap;
   /**
    * Per link record, a pair of bytes, or null when either byte was the 255 marker. With no track
    * loaded it holds no records, so the loaders' first steps find nothing to build.
    */
    static short[][] enemyData = new short[0][];
   /**
    * Per link record, two bytes plus a third slot set to 0, or null when either byte was the 255
    * marker.
    */
    static short[][] enemyLinks;
    static int[] linkCosts;
    static int[] linkFlags;
    static int effectCount;
    static byte[] paletteIndex;
    static short[] paletteColors;
   /**
    * Extra-tile records of the selected entry, kept only until loadLevel merges them into
    * paletteIndex and paletteColors.
    */
    static byte[] extraTileTypes;
    static short[] extraTileX;
    static short[] bestTimes;
   /**
    * Per track segment a tagged short: the top nibble selects the kind, and the low bits index
    * paletteIndex.
    */
	/**
	 * Scenery code per track cell: the top four bits pick the kind (0x1000 sprite, 0x2000 block,
	 * 0x3000 vector group), bit 11 mirrors it and the low 11 bits index its tables.
	 */
    static short[] cellIndices;
    static byte[] cellFlags2;
	/**
	 * Track cell projected into each visible slot, with slot 0 nearest; queueObject measures car
	 * slots from slot 0.
	 */
    static int[] projSegment;
	/**
	 * Per-slot projection results: colOffsets holds horizontal world offset, colStarts depth,
	 * colEnds vertical base and clipRight the scale in 1/4096 units; a zero scale makes
	 * drawSegments skip shapes that need that slot.
	 */
    static int[] colOffsets;
    static int[] colStarts;
    static int[] colEnds;
    static int[] edgeX;
    static int[] colCosts;
    static int[] edgeZ;
    static int[] clipLeft;
    static int[] clipRight;
    static int[] clipTop;
    static int[] clipBottom;
    static int[] clipScratch;
	/**
	 * Cars queued per slot this frame; queueObject only increments these, so they must be zeroed
	 * before each frame's queueing.
	 */
    static short[] laneCounts;
    static RaceCar[][] actorGrid;
    static short[] actorFlags;
	/**
	 * Cars of kind 0 or 4 per slot, counted by actorFlags.
	 */
    static RaceCar[][] activeObjects;
    static int actorCount;
    static int[] actorX;
    static int[] actorY;
    static int[] actorZ;
    static int actorHealth;
    static int actorSpeed;
    static int actorTimer;
    static int actorState;
    static int[] actorTypes;
    static short[] animIds;
    static short[] animFrames2;
    static int animSpeed;
    static int animTime;
    static int animLoop;
    static int animDone;
    /**
     * Camera distance for each player.cameraMode, eased toward during a camera transition,
     * together with the pitch and field-of-view tables that follow.
     */
    static int[] animXs;
    static int[] animYs;
    static int[] animZs;
  /**
   * Layer index returned by readStageHeader for the player; it picks the sheet used as
   * RaceCar.leftSprite and the one recoloured in game steps 15 and 16.
   */
    static int mirrorX;
  /**
   * Next layer that game step 12 checks; it runs from 0 to 13 across repeated calls.
   */
    static int layerCursor;
    static RaceCar player;
    static RaceCar bossData;
    static int targetIndex;
    static RaceCar rival;
    static RaceCar[] aiCars;
    static int initialRank;
   /**
    * Running sum of updateProgress amounts, reset to 0 after RaceCar.resetRival fires or while the
    * boss is active.
    */
    static int introTimer;
    static boolean endFlag;
    static int transitionTimer;
    static int startSegment;
    static int lapCount;
    static int cheatProgress;
    static boolean cheatsEnabled;
    // letters reachable from the number keys for text entry
    // characters cycled through by repeated presses of each digit key
    static char[][] keyLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    static int bestTime2;
    static int colorIndex;
    /**
     * Frames left in which pressing the same digit again cycles the last letter instead of adding
     * a new one; set to 27 on each letter and counted down once per updatePlayerName call.
     */
    static int keyTimeout;
    static int menuBottom;
    static int menuTop;
    static int rivalTime;
    static Image arrowImage;
    static int creditsImageLine;
    // character codes in the order of the font's glyphs
    static final int[] unicodeCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59,
            63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
            76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
            203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
            531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
            551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
    /**
     * Twelve characters long, and final, so the array itself is never replaced.
     */
	/**
	 * Scratch buffer shared by drawTimer and formatNumber, which fill it from the right end; a
	 * returned String must be built before the next call overwrites it.
	 */
    static final char[] charBuffer = new char[12];
    /**
     * Sixteen ascending amounts, from 5 up to 50000.
     */
	/**
	 * Point amounts indexed by the index argument of addPoints and by betIndex; any index must
	 * stay within 0..15.
	 */
    static final int[] bets = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
   /**
    * The accumulator value seen on the previous updateProgress call, used to detect threshold
    * crossings.
    */
    static int amountIndex;
    static int amount;
  /**
   * One flag per layer, 13 in all, set by markDirty. Game step 12 loads only the layers that are
   * flagged. The array exists only between game steps 1 and 24.
   */
    static boolean[] boolFlags;
    static boolean drawEnabled;
    static int barX;
    static int panelHeight;
  /**
   * Translation currently applied to graphics. translateOrigin and setClipRect read it to turn
   * absolute coordinates into relative ones.
   */
    static int originX;
    static int originY;
    /**
     * Row 0 colours the unfilled rest of the progress bar and row 1 the boost span.
     */
    static final int[][] barColors;
    static boolean clearedFlag;
    static Image bandImage;
    static int bandVariant;
    static int previewTimer;
    static int skyColor;
    static int skyOffset;
    static int skyHeight;
    /**
     * Indexed by inputState[1] and inputState[2]; each entry is a flat list of triples: packed
     * setting (type above the low byte, density in the low byte), start y, start segment index.
     */
    static int[][][] objectRefs;
    static int[][] objectStates;
    static final int[] dotColors;
    static final int[] blueColors;
    static int[] particleX;
    static int[] particleY;
    /**
     * Per-particle colour index, sideways step and fall step, parallel to particleX and particleY;
     * indices up to 22 are used, since a group's base is at most 20 and spans three entries.
     */
    static byte[] channelVolumes;
    static byte[] channelPans;
    static byte[] channelFlags;
    static int channelCount;
    static int channelIndex;
    static int channelRate;
    static int channelPhase;
    static int channelLength;
    /**
     * Rewards indexed by race mode and then by position or row: [0] is experience and [1] money in
     * thousands.
     */
    static byte[][][] rewardTable;
  /**
   * Per-level targets, used as the divisor for the progress bar width in drawStatusBar.
   */
    /**
     * Experience needed to leave each player level. Its length is the level cap, and the player
     * rank is the level divided by a fifth of that length.
     */
    /**
     * Entry 0 is never read, because bonusLevel starts at 1 and only grows.
     */
    static byte[] levelExperience;
    static long startMillis;
    /**
     * Nonzero while the clock is paused, holding the moment it was paused.
     */
    static long endTime;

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
        boolFlags = null;
        byte[] indexPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        drawEnabled = true;
        originX = 0;
        originY = 0;
        barColors = new int[][]{{16316664, 15790320, 10531000, 11053232}, {16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 57360, 57360}};
        clearedFlag = false;
        bandVariant = -1;
        skyColor = 6610664;
        dotColors = new int[]{16777215, 13434879, 10092543};
        blueColors = new int[]{13619151, 9408399, 12566463};
        // Five parallel arrays of 24 entries, one slot per star index.
        particleX = new int[24];
        particleY = new int[24];
        channelVolumes = new byte[24];
        channelPans = new byte[24];
        channelFlags = new byte[24];
        channelPhase = 0;
        // Six groups of three pairs each; within every pair both numbers are equal.
        rewardTable = new byte[][][]{{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
                {{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
                {{60, 60}, {80, 80}, {100, 100}}};
        levelExperience = new byte[]{0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
    }

    /**
     * Both key arrays get 15 slots, one for each value mapKey can return (0 to 14). setState(1)
     * copies the default state 0 into previousState, so it is reset to -1 afterwards to mean no
     * earlier state.
     */
    Game() {
        key = new byte[15];
        keyInput = new byte[15];
        setScreen(1);
        previousScreen = -1;
        nextState = -1;
        pausedScreen = -1;
        needsRedraw = true;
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
        pauseClock();
        paused = true;
        needsRedraw = true;
        clearKeyStates();
        // Sound errors are swallowed, so the pause always completes and paused stays set.
        try {
            MathUtil.stopAllSounds();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike pauseGame, this runs even when the game was not paused, so every show resets the key
     * state and requests a full repaint.
     */
    private static void resumeGame() {
        needsRedraw = true;
        interrupted = true;
        clearKeyStates();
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
            frameCounter++;
        }
        // The key snapshot is taken before drawFrame, so every key check inside the frame sees the
        // same values.
        updateKeys();
        try {
            graphics = graphicsContext;
            directGraphics = DirectUtils.getDirectGraphics(graphicsContext);
            updateStage();
        } catch (Throwable e) {
            e.printStackTrace();
            state = -1;
        }
        System.currentTimeMillis();
        interrupted = false;
        // Runs after drawFrame, so a setState call made while drawing becomes visible here for the
        // whole next frame.
        screenEntered = stateJustChanged;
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
            key[i] = keyInput[i];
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
    private static void clearKeyStates() {
        for (int i = 0; i < 15; i++) {
            key[i] = 0;
            keyInput[i] = 0;
        }
    }

    /**
     * Reads the frame snapshot rather than keyInput, so it reports only releases that this frame
     * sees; slot 0 is skipped.
     */
    private static boolean isAnyKeyReleased() {
        for (int i = 1; i < 15; i++) {
            if (key[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every change restarts stateStep at 0 and requests a full repaint, even when newState equals
     * the current state.
     */
    private static void setScreen(int newState) {
        previousScreen = state;
        state = newState;
        step = 0;
        needsRedraw = true;
        stateJustChanged = true;
    }

    /**
     * Stores the state that goToNextState will move to later.
     */
    static void setScreenAndSaveReturn(int newState, int followingState) {
        setScreen(newState);
        nextState = followingState;
    }

    /**
     * If nextState is still -1, this sets state to -1 and the run loop stops.
     */
    private static void advanceScreen() {
        setScreen(nextState);
    }

    /**
     * setState overwrites previousState with the current state, so two calls in a row toggle
     * between the same two states: state 5 with previous 3 becomes state 3 with previous 5.
     */
    private static void goToPreviousState() {
        setScreen(previousScreen);
    }

    /*
     * Holds the game's shared state in static fields and provides set-up, level loading, stat scaling,
     * sprite pre-scaling and low-level drawing for a full-screen canvas that also implements Runnable.
     * initData fills the fixed lookup tables, picking their lengths from DeviceCapabilities, and
     * allocates the working buffers. loadLevelData reads one level record from MathUtil's data stream
     * into parallel per-slot arrays. computeWeightedStats turns the chosen entries of those arrays
     * into four 12-bit fixed-point factors, which scaleCharacter applies to a RaceCar.
     * createScaledImages builds a zoom sequence that drawFrame later picks from by progress, and the
     * drawing helpers all go through the shared graphics and directGraphics fields, which must be set
     * before any of them is called.
     */
    private static void initData() {
        int[] menuList;
        int lastIndex;
        // The device capabilities decide how long the list is, and every branch leaves its last
        // slot empty for the shared assignment after the if. With both modes there are 9 slots, 0
        // to 7 are filled, and slot 8 gets 10.
        if (DeviceCapabilities.hasExtraMode() && DeviceCapabilities.hasSecondExtraMode()) {
            mainMenuItems = new int[9];
            mainMenuItems[0] = 2;
            mainMenuItems[1] = 3;
            mainMenuItems[2] = 8;
            mainMenuItems[3] = 9;
            mainMenuItems[4] = 5;
            mainMenuItems[5] = 4;
            mainMenuItems[6] = 6;
            mainMenuItems[7] = 7;
            menuList = mainMenuItems;
            lastIndex = 8;
        } else if (DeviceCapabilities.hasExtraMode()) {
            mainMenuItems = new int[8];
            mainMenuItems[0] = 2;
            mainMenuItems[1] = 3;
            mainMenuItems[2] = 8;
            mainMenuItems[3] = 5;
            mainMenuItems[4] = 4;
            mainMenuItems[5] = 6;
            mainMenuItems[6] = 7;
            menuList = mainMenuItems;
            lastIndex = 7;
        } else {
            mainMenuItems = new int[7];
            mainMenuItems[0] = 2;
            mainMenuItems[1] = 3;
            mainMenuItems[2] = 5;
            mainMenuItems[3] = 4;
            mainMenuItems[4] = 6;
            mainMenuItems[5] = 7;
            menuList = mainMenuItems;
            lastIndex = 6;
        }

        // Writes the final entry into whichever array the branch above allocated.
        menuList[lastIndex] = 10;
        menuKeys = new int[2];
        menuKeys[0] = 11;
        menuKeys[1] = 34;
        optionItems = new int[3];
        optionItems[0] = 12;
        optionItems[1] = 13;
        optionItems[2] = 14;
        pauseMenuItems = new int[7];
        pauseMenuItems[0] = 1;
        pauseMenuItems[1] = 2;
        pauseMenuItems[2] = 3;
        pauseMenuItems[3] = 4;
        pauseMenuItems[4] = 7;
        pauseMenuItems[5] = 6;
        pauseMenuItems[6] = 8;
        infoPages = new int[8];
        infoPages[0] = 73;
        infoPages[1] = 74;
        infoPages[2] = 75;
        infoPages[3] = 76;
        infoPages[4] = 77;
        infoPages[5] = 78;
        infoPages[6] = 79;
        infoPages[7] = 80;
        altKeys = new int[3];
        altKeys[0] = 33;
        altKeys[1] = 34;
        altKeys[2] = 11;
        backKeys = new int[3];
        backKeys[0] = 33;
        backKeys[1] = 34;
        backKeys[2] = 11;
        // Each branch below chooses a row, an index and a value, and a single store after the if
        // writes it. For example, the middle branch ends up setting tileRows[18][0] to 4, while
        // the last branch sets tileRows[0][9] to 12.
        int[] targetRow;
        int targetIndex;
        int targetValue;
        if (DeviceCapabilities.hasExtraMode() && DeviceCapabilities.hasSecondExtraMode()) {
            tileRows = new int[20][];
            tileRows[0] = new int[12];
            tileRows[0][0] = 16;
            tileRows[0][1] = 10;
            tileRows[0][2] = 121;
            tileRows[0][3] = 6;
            tileRows[0][4] = 16;
            tileRows[0][5] = 18;
            tileRows[0][6] = 19;
            tileRows[0][7] = 8;
            tileRows[0][8] = 17;
            tileRows[0][9] = 9;
            tileRows[0][10] = 10;
            tileRows[0][11] = 12;
            tileRows[18] = new int[1];
            tileRows[18][0] = 4;
            tileRows[19] = new int[1];
            targetRow = tileRows[19];
            targetIndex = 0;
            targetValue = 7;
        } else if (DeviceCapabilities.hasExtraMode()) {
            tileRows = new int[19][];
            tileRows[0] = new int[11];
            tileRows[0][0] = 16;
            tileRows[0][1] = 10;
            tileRows[0][2] = 121;
            tileRows[0][3] = 6;
            tileRows[0][4] = 16;
            tileRows[0][5] = 18;
            tileRows[0][6] = 8;
            tileRows[0][7] = 17;
            tileRows[0][8] = 9;
            tileRows[0][9] = 10;
            tileRows[0][10] = 12;
            tileRows[18] = new int[1];
            targetRow = tileRows[18];
            targetIndex = 0;
            targetValue = 4;
        } else {
            tileRows = new int[18][];
            tileRows[0] = new int[10];
            tileRows[0][0] = 16;
            tileRows[0][1] = 10;
            tileRows[0][2] = 121;
            tileRows[0][3] = 6;
            tileRows[0][4] = 16;
            tileRows[0][5] = 8;
            tileRows[0][6] = 17;
            tileRows[0][7] = 9;
            tileRows[0][8] = 10;
            targetRow = tileRows[0];
            targetIndex = 9;
            targetValue = 12;
        }

        // The deferred store chosen by the branch above. Rows 1 to 17 below are filled the same
        // way on every device.
        targetRow[targetIndex] = targetValue;
        tileRows[1] = new int[4];
        tileRows[1][0] = 30;
        tileRows[1][1] = 123;
        tileRows[1][2] = 121;
        tileRows[1][3] = 15;
        tileRows[2] = new int[4];
        tileRows[2][0] = 27;
        tileRows[2][1] = 123;
        tileRows[2][2] = 121;
        tileRows[2][3] = 3;
        tileRows[3] = new int[4];
        tileRows[3][0] = 28;
        tileRows[3][1] = 123;
        tileRows[3][2] = 121;
        tileRows[3][3] = 5;
        tileRows[4] = new int[5];
        tileRows[4][0] = 32;
        tileRows[4][1] = 123;
        tileRows[4][2] = 121;
        tileRows[4][3] = 5;
        tileRows[4][4] = 1;
        tileRows[5] = new int[1];
        tileRows[5][0] = 38;
        tileRows[6] = new int[1];
        tileRows[6][0] = 37;
        tileRows[7] = new int[1];
        tileRows[7][0] = -1;
        tileRows[8] = new int[6];
        tileRows[8][0] = 19;
        tileRows[8][1] = 123;
        tileRows[8][2] = 121;
        tileRows[8][3] = 777;
        tileRows[8][4] = 777;
        tileRows[8][5] = 12;
        tileRows[9] = new int[3];
        tileRows[9][0] = 20;
        tileRows[9][1] = 123;
        tileRows[9][2] = 10;
        tileRows[10] = new int[3];
        tileRows[10][0] = 21;
        tileRows[10][1] = 123;
        tileRows[10][2] = 10;
        tileRows[11] = new int[3];
        tileRows[11][0] = 29;
        tileRows[11][1] = 123;
        tileRows[11][2] = 121;
        tileRows[12] = new int[6];
        tileRows[12][0] = 17;
        tileRows[12][1] = 10;
        tileRows[12][2] = 121;
        tileRows[12][3] = -1;
        tileRows[12][4] = 7;
        tileRows[12][5] = 14;
        tileRows[13] = new int[6];
        tileRows[13][0] = 24;
        tileRows[13][1] = 123;
        tileRows[13][2] = 121;
        tileRows[13][3] = 11;
        tileRows[13][4] = 1;
        tileRows[13][5] = 2;
        tileRows[14] = new int[3];
        tileRows[14][0] = 22;
        tileRows[14][1] = 10;
        tileRows[14][2] = 10;
        tileRows[15] = new int[4];
        tileRows[15][0] = 31;
        tileRows[15][1] = 123;
        tileRows[15][2] = 121;
        tileRows[15][3] = -1;
        tileRows[16] = new int[4];
        tileRows[16][0] = 23;
        tileRows[16][1] = 123;
        tileRows[16][2] = 121;
        tileRows[16][3] = 13;
        tileRows[17] = new int[4];
        tileRows[17][0] = 26;
        tileRows[17][1] = 123;
        tileRows[17][2] = 10;
        tileRows[17][2] = -1;
        // Twenty-two values that rise from 0 to 100.
        levelCounts = new byte[22];
        levelCounts[0] = 0;
        levelCounts[1] = 1;
        levelCounts[2] = 3;
        levelCounts[3] = 5;
        levelCounts[4] = 8;
        levelCounts[5] = 11;
        levelCounts[6] = 14;
        levelCounts[7] = 18;
        levelCounts[8] = 22;
        levelCounts[9] = 26;
        levelCounts[10] = 30;
        levelCounts[11] = 35;
        levelCounts[12] = 40;
        levelCounts[13] = 45;
        levelCounts[14] = 50;
        levelCounts[15] = 55;
        levelCounts[16] = 60;
        levelCounts[17] = 65;
        levelCounts[18] = 70;
        levelCounts[19] = 75;
        levelCounts[20] = 85;
        levelCounts[21] = 100;
        priceTable = new int[3];
        priceTable[0] = 5000;
        priceTable[1] = 2500;
        priceTable[2] = 1000;
        wagerValues = new int[3];
        wagerValues[0] = 10000;
        wagerValues[1] = 20000;
        wagerValues[2] = 50000;
        buttonIds = new int[6];
        buttonIds[0] = 41;
        buttonIds[1] = 42;
        buttonIds[2] = 43;
        buttonIds[3] = 44;
        buttonIds[4] = 45;
        buttonIds[5] = 46;
        levelMap = new int[3][6];
        levelMap[0][0] = 0;
        levelMap[0][1] = 152;
        levelMap[0][2] = 18;
        levelMap[0][3] = 155;
        levelMap[0][4] = -25;
        levelMap[0][5] = 18;
        levelMap[1][0] = 1;
        levelMap[1][1] = 153;
        levelMap[1][2] = 19;
        levelMap[1][3] = 156;
        levelMap[1][4] = 0;
        levelMap[1][5] = 15;
        levelMap[2][0] = 2;
        levelMap[2][1] = 154;
        levelMap[2][2] = 20;
        levelMap[2][3] = 157;
        levelMap[2][4] = 32;
        levelMap[2][5] = 21;
        actionTable = new int[4][3];
        actionTable[0][0] = 0;
        actionTable[0][1] = 129;
        actionTable[0][2] = 0;
        actionTable[1][0] = 1;
        actionTable[1][1] = 130;
        actionTable[1][2] = 1;
        actionTable[2][0] = 2;
        actionTable[2][1] = 131;
        actionTable[2][2] = 2;
        actionTable[3][0] = 3;
        actionTable[3][1] = 132;
        actionTable[3][2] = 3;
        boardCells = new int[8][3];
        boardCells[0][0] = 101;
        boardCells[0][1] = -1;
        boardCells[0][2] = 0;
        boardCells[1][0] = 102;
        boardCells[1][1] = 2;
        boardCells[1][2] = 1;
        boardCells[2][0] = 103;
        boardCells[2][1] = 4;
        boardCells[2][2] = 3;
        boardCells[3][0] = 104;
        boardCells[3][1] = 6;
        boardCells[3][2] = 5;
        boardCells[4][0] = 105;
        boardCells[4][1] = 8;
        boardCells[4][2] = 7;
        boardCells[5][0] = 106;
        boardCells[5][1] = 10;
        boardCells[5][2] = 9;
        boardCells[6][0] = 107;
        boardCells[6][1] = 12;
        boardCells[6][2] = 11;
        boardCells[7][0] = 109;
        boardCells[7][1] = -1;
        boardCells[7][2] = 13;
        cursorList = new int[4];
        cursorList[0] = 3;
        cursorList[1] = 2;
        cursorList[2] = 7;
        cursorList[3] = 9;
        RaceCar.roster = (int[][]) null;
        fogDistance = 0;
        slowMotion = false;
        raceWon = false;
        autoDrive = true;
        buttons = new SpriteSheet[13];
        sprites = new SpriteSheet[10];
        fonts = new SpriteSheet[1];
        // The same array object is given to SpriteSheet.pixelBuffer, so what one side writes into
        // it the other side sees.
        iconIds = new short[4096];
        SpriteSheet.pixelBuffer = iconIds;
        bestTime = 0;
        bitMasks = new byte[slotCount];
        effectTimers = new short[8];
        bonus = 0;
        selection = new byte[4];
        useMetric = false;
        soundMode = 1;
        activeMask = 1;
        categoryNames = new byte[gridRows][8];
        backupStates = new byte[gridRows][8];
        // Both per-slot tables get 6 entries for each of the slotCount slots, 18 in total with the
        // default count of 3.
        bestScores = new int[slotCount * 6];
        enemyTypes = new byte[slotCount * 6];
        for (int index = 0; index < enemyTypes.length; ++index) {
            enemyTypes[index] = 0;
        }

        results = new int[21];
        // Called only after all tables and buffers above are allocated, and before levelSpawns and
        // the level index are set.
        initMenuArrays();
        resetState();
        levelSpawns = new int[4];
        levelIndex = 0;
        focalLength = 0;
        endFlag = false;
        hasBonus = true;
        // MathUtil is initialised last, after all of this class's tables exist.
        MathUtil.init();
    }

    /**
     * The itemCount reset and a timer of 2 start the three-step sequence that updateTransition
     * plays back over its next three calls.
     */
    static void startTransition(int target) {
        focusIndex = 0;
        fadeTimer = 2;
        transitionTarget = target;
    }

    // Draws the transition banner over several frames, counting the timer down.
    private static void updateTransition() {
        if (fadeTimer < 0) {
            return;
        }
        // Step 2 paints the 100 by 18 box into fogGraphics with a white border inset by one pixel.
        // Step 1 draws the target's text at the centre point (50, 9). Step 0 sets itemCount to
        // 16000. The decrement then takes the timer to -1, so further calls return straight away.
        switch (fadeTimer) {
            case 0:
                focusIndex = 16000;
                break;
            case 1:
                fonts[0].drawText(fogGraphics, MathUtil.getString(transitionTarget), 100 / 2, 18 / 2, 1 | 2);
                break;
            case 2:
                fogGraphics.setColor(2263091);
                fogGraphics.fillRect(0, 0, 100, 18);
                fogGraphics.setColor(0xffffff);
                fogGraphics.drawRect(1, 1, 97, 15);
                break;
            default:
                break;
        }

        --fadeTimer;
    }

    private static void drawBackgroundAt(int x, int y) {
        // An anchor of 0 is treated by MIDP as top-left, so x and y give the image's top-left
        // corner.
        graphics.drawImage(backBuffer3, x, y, 0);
    }

    /**
     * The reads must follow the record layout exactly. First come four bytes for tileFlags. Then,
     * for each of 8 slots, come two ints of offset, a byte count, and for every entry two ints,
     * four stat bytes and one more int.
     */
    private static void loadLevelData(int levelId) {
        MathUtil.selectChunk(levelId);
        tileFlags = new short[4];

        int slot;
        for (slot = 0; slot < 4; ++slot) {
            tileFlags[slot] = (short) MathUtil.readUnsignedByte();
        }

        offsetX = new int[8];
        slotFrames = new int[8];
        levelSlots = new byte[8];
        faceIndices = new int[8][];
        colCache = new int[8][];
        animFrames = new byte[8][][];
        itemOffsets = new int[8][];

        for (slot = 0; slot < 8; ++slot) {
            offsetX[slot] = MathUtil.readInt();
            slotFrames[slot] = MathUtil.readInt();
            levelSlots[slot] = (byte) MathUtil.readUnsignedByte();
            // The count read for each slot sets the length of all four per-entry arrays for that
            // slot, so all four arrays share one length.
            faceIndices[slot] = new int[levelSlots[slot]];
            animFrames[slot] = new byte[levelSlots[slot]][4];
            colCache[slot] = new int[levelSlots[slot]];
            itemOffsets[slot] = new int[levelSlots[slot]];

            for (int entry = 0; entry < levelSlots[slot]; ++entry) {
                faceIndices[slot][entry] = MathUtil.readInt();
                colCache[slot][entry] = MathUtil.readInt();

                for (int stat = 0; stat < 4; ++stat) {
                    animFrames[slot][entry][stat] = (byte) MathUtil.readUnsignedByte();
                }

                itemOffsets[slot][entry] = MathUtil.readInt();
            }
        }

    }

    // Sums the selected entries' percentages and converts them to 12-bit fixed point.
    private static void computeWeightedStats(int[] stats, byte[] selection) {
        // selection needs one entry per slot, each below that slot's levelSlots count, and
        // loadLevelData must have run first.
        int stat;
        for (stat = 0; stat < 4; ++stat) {
            stats[stat] = 0;
        }

        for (int slot = 0; slot < 8; ++slot) {
            for (stat = 0; stat < 4; ++stat) {
                stats[stat] += animFrames[slot][selection[slot]][stat];
            }
        }

        // For example, a sum of 50 with tileFlags 80 gives 50<<12 = 204800, then /100 = 2048, then
        // *80 = 163840, then /100 = 1638, which is about 0.4 in 12-bit fixed point.
        for (stat = 0; stat < 4; ++stat) {
            stats[stat] = stats[stat] << 12;
            stats[stat] /= 100;
            stats[stat] *= tileFlags[stat];
            stats[stat] /= 100;
        }

    }

    /**
     * Adds value times factor over 4096 to the value, so the factor acts as a fixed-point
     * percentage change. For example, a value of 1000 with a factor of 2048 gives 1500. Stat 1 has
     * its sign flipped, so the same factor gives 500 instead. A large value times factor can
     * overflow int.
     */
    private static int scaleValue(int value, int statIndex, int[] stats) {
        int factor = stats[statIndex];
        if (statIndex == 1) {
            factor = -factor;
        }

        return value + (value * factor >> 12);
    }

    /**
     * Both levels are applied to the same value and only the change after the 12-bit shift decides
     * the palette. For example, a value of 100 with levels 4505 and 4096 gives 110 against 100, so
     * palette 2 is chosen. A value of 10 with levels 4200 and 4096 gives 10 against 10, so palette
     * 0 is chosen.
     */
    private static void blendColor(int value, int spriteIndex, int statIndex) {
        int current = value * upgradeStats[statIndex] >> 12;
        int previous = value * levelSpawns[statIndex] >> 12;
        SpriteSheet sprite;
        int palette;
        int delta = current - previous;
        if (delta > 0) {
            sprite = fonts[spriteIndex];
            palette = 2;
        } else if (delta < 0) {
            sprite = fonts[spriteIndex];
            palette = 3;
        } else {
            sprite = fonts[spriteIndex];
            palette = 0;
        }

        // The palette is stored on the sheet and is used by whatever draws with that sheet next.
        sprite.currentPalette = palette;
    }

    /**
     * Copies byte by byte, so the categoryNames row stays a separate array from currentState. The
     * slot must be below gridRows.
     */
    private static void saveStateSlot(int slot) {
        for (int index = 0; index < 8; ++index) {
            categoryNames[slot][index] = currentState[index];
        }

    }

    /**
     * Overwrites all 8 bytes of currentState with the stored row.
     */
    private static void loadStateSlot(int slot) {
        for (int index = 0; index < 8; ++index) {
            currentState[index] = categoryNames[slot][index];
        }

    }

    /**
     * Works in place, so calling it twice on the same car compounds the factors. Stat 0 scales the
     * four gear speeds, stat 3 scales the shared statValue, and stat 1, whose sign scaleValue
     * flips, scales drag, so a higher stat 1 lowers drag.
     */
    private static void scaleCharacter(RaceCar car, int[] stats) {
        for (int gear = 0; gear < 4; ++gear) {
            car.gearSpeeds[gear] = scaleValue(car.gearSpeeds[gear], 0, stats);
        }

        maxFuel = scaleValue(maxFuel, 3, stats);
        car.coastDrag = scaleValue(car.coastDrag, 1, stats);
    }

    // Pre-renders a sprite frame at increasing scales, storing each image and its draw offset.
    private static void createScaledImages(int slot, int spriteIndex, int frame, int count) {
        // The frame is first drawn unscaled into its own buffer. Its bounds are shifted by minus
        // the minimum corner, so the frame's top-left lands at (0, 0).
        int[] bounds = new int[4];
        byte[] pixels = SpriteSheet.rowBuffer;
        SpriteSheet sprite = buttons[spriteIndex];
        sprite.computeFrameBounds(bounds, frame, 0, 0, 0);
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        byte[] source = new byte[width * height];

        for (int index = 0; index < source.length; ++index) {
            source[index] = 0;
        }

        sprite.renderSequence(source, width, height, frame, -bounds[0], -bounds[1]);
        byte[] offsets = new byte[count << 1];
        Image[] images = new Image[count];

        // Step i uses the scale (i+1)/count in 12-bit, so with a count of 4 the scales are 1024,
        // 2048, 3072 and 4096, and the last image is full size. A size of at least 1 by 1 is
        // always kept.
        for (int step = 0; step < count; ++step) {
            int scale = (step + 1 << 12) / count;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }

            if (scaledHeight < 1) {
                scaledHeight = 1;
            }

            // The scaled bounds origin is stored as the draw offset and cast to byte, so offsets
            // outside -128 to 127 wrap.
            offsets[step << 1] = (byte) (bounds[0] * scale >> 12);
            offsets[(step << 1) + 1] = (byte) (bounds[1] * scale >> 12);

            for (int y = 0; y < scaledHeight; ++y) {
                for (int x = 0; x < scaledWidth; ++x) {
                    // Nearest-neighbour sampling about the centre. For example, with a width of 40
                    // at scale 2048 the scaled width is 20: x=0 maps to (-10<<12)/2048 + 20 = 0,
                    // and x=19 maps to 18 + 20 = 38. The clamps below keep the rounded source
                    // inside the frame.
                    int srcX = (x - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int srcY = (y - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }

                    if (srcX >= width) {
                        srcX = width - 1;
                    }

                    if (srcY < 0) {
                        srcY = 0;
                    }

                    if (srcY >= height) {
                        srcY = height - 1;
                    }

                    // The shared SpriteSheet.rowBuffer is reused for every step with a stride of
                    // scaledWidth, so it must hold at least width times height bytes.
                    pixels[x + y * scaledWidth] = source[srcX + srcY * width];
                }
            }

            // encodePng's output is read back from offset 0, with SpriteSheet.outputPos passed to
            // createImage as the length of the encoded data.
            images[step] = Image.createImage(sprite.encodePng(sprite.palettes[sprite.currentPalette], false, sprite.currentPalette, pixels, scaledWidth, scaledHeight, true, 0), 0, SpriteSheet.outputPos);
        }

        offsetTable[slot] = offsets;
        fontGlyphs[slot] = images;
    }

    // Picks the pre-scaled image for a 12-bit fixed-point progress and draws it; returns the image index.
    static int drawModel(int slot, int progress, int x, int y, int transform) {
        Image[] frames = fontGlyphs[slot];
        int index = frames.length;
        // Clamps the progress to 4096 (1.0 in 12-bit), so the last image is the largest index
        // used.
        if (progress > 4096) {
            progress = 4096;
        }

        // For example, with 4 images a progress of 4096 gives 16383>>12 = 3, 2048 gives 8191>>12 =
        // 1, and 1 gives 0. The progress must be positive, because 0 gives -1>>12 = -1, which is
        // not a valid index.
        index = index * progress - 1 >> 12;
        byte[] offsets = offsetTable[slot];
        int offsetIndex = index << 1;
        int drawX = x + offsets[offsetIndex];
        int drawY = y + offsets[offsetIndex + 1];
        Image frameImage = frames[index];
        // The transform argument is an index into SpriteSheet.transforms, not a DirectGraphics
        // constant.
        directGraphics.drawImage(frameImage, drawX, drawY, 0, SpriteSheet.transforms[transform]);
        return index;
    }

    /**
     * Trims the rectangle to the current clip before filling, and draws nothing when they do not
     * overlap. For example, with the clip at x 0 to 176, x=-10 and width 50 become x=0 and width
     * 40.
     */
    private static void fillClippedRect(int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int shift = clipX - x;
                x += shift;
                width -= shift;
            }

            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }

            if (y < clipY) {
                int shift = clipY - y;
                y += shift;
                height -= shift;
            }

            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }

            graphics.fillRect(x, y, width, height);
        }

    }

    /**
     * Only passes its six coordinates on to SpriteSheet.fillTriangle with the shared graphics.
     */
    static void drawSpriteFrame(int x1, int y1, int x2, int y2, int x3, int y3) {
        SpriteSheet.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    // Fills a triangle by drawing lines from each point of the first edge to the apex.
    private static void drawLineSet(int x1, int y1, int x2, int y2, int apexX, int apexY) {
        int maxX;
        int minX;
        if (x1 > x2) {
            maxX = x1;
            minX = x2;
        } else {
            maxX = x2;
            minX = x1;
        }

        // The longer span decides which axis advances one pixel per step, so the edge is walked
        // without gaps.
        int spanX = maxX - minX;
        int maxY;
        int minY;
        if (y1 > y2) {
            maxY = y1;
            minY = y2;
        } else {
            maxY = y2;
            minY = y1;
        }

        int spanY = maxY - minY;
        // When both edge points are the same, the fan is a single line to the apex.
        if (spanX == 0 && spanY == 0) {
            graphics.drawLine(x1, y1, apexX, apexY);
        } else {
            int step;
            // The division is by x1-x2 only here, where spanX > spanY means spanX is at least 1.
            // In the other branch spanY is at least spanX and not zero, so y1-y2 is never zero.
            // For example, on the edge (0,0)-(4,2), step 2 gives x=2 and y = 2*(-2)/(-4) = 1.
            if (spanX > spanY) {
                for (step = 0; step <= spanX; ++step) {
                    // Each step draws two lines, one walking from each end of the edge, so every
                    // point of the edge is reached with integer rounding from both directions.
                    graphics.drawLine(x1 + (x1 < x2 ? step : -step), y1 + (x1 < x2 ? step : -step) * (y1 - y2) / (x1 - x2), apexX, apexY);
                    graphics.drawLine(x2 + (x1 > x2 ? step : -step), y2 + (x1 > x2 ? step : -step) * (y1 - y2) / (x1 - x2), apexX, apexY);
                }
            } else {
                for (step = 0; step <= spanY; ++step) {
                    graphics.drawLine(x1 + (y1 < y2 ? step : -step) * (x1 - x2) / (y1 - y2), y1 + (y1 < y2 ? step : -step), apexX, apexY);
                    graphics.drawLine(x2 + (y1 > y2 ? step : -step) * (x1 - x2) / (y1 - y2), y2 + (y1 > y2 ? step : -step), apexX, apexY);
                }
            }

        }
    }

    /*
     * Draws heads-up text for a full-screen canvas, saves and restores game progress in a record
     * store, and turns placement outcomes into score, counter and message changes. All state is held
     * in static fields shared by every method, so the arrays used by resetState and loadStage must
     * already be allocated before either is called. Placement flows from onPlacement, which picks an
     * event id, to triggerEvent, which picks the amounts, to addPoints, which applies them.
     * triggerEvent then clamps the totals and decides whether the event's message replaces the one on
     * screen. Text output goes through fonts indexed by the callers' f argument, always into GR.
     */
	/**
	 * Renders time t as "MM:SS.hh" with fixed-width digits, optionally over a 42-pixel-wide
	 * background box aligned like the text by the same anchor bits.
	 */
	private static void drawTimer(int t, int f, int x, int y, int anchor, boolean drawBG, int bgColor) {
		// Extract time components
		int mm = minutesOf(t);
		int ss = secondsOf(t);
		int hh = millisOf(t);

		// Clamp mm to [0, 99]
		if(mm < 0) {
			mm = 0;
		} else if(mm > 99) {
			mm = 99;
		}

		// millisOf gives a value reduced here to two digits, so 450 becomes 45 and the text ends
		// in ".45"; inputs of 1000 or more would give a first digit past '9'.
		hh /= 10;

		// Prepare characters from right to left
		int count = charBuffer.length;
		charBuffer[--count] = (char) (hh % 10 + 0x30);
		charBuffer[--count] = (char) (hh / 10 + 0x30);
		charBuffer[--count] = '.';
		charBuffer[--count] = (char) (ss % 10 + 0x30);
		charBuffer[--count] = (char) (ss / 10 + 0x30);
		charBuffer[--count] = ':';
		charBuffer[--count] = (char) (mm % 10 + 0x30);
		charBuffer[--count] = (char) (mm / 10 + 0x30);

		// Enforce fixed-width characters
		SpriteSheet.fixedCharWidth = 6;

		// Draw background rectangle if needed
		if(drawBG) {
			graphics.setColor(bgColor);
			int rectX = x;
			int rectY = y;
			int rectWidth = 42, rectHeight = SpriteSheet.textHeight;

			// Moves the box the same way the anchor moves the text, so the box stays under the
			// digits for RIGHT or HCENTER and for BOTTOM or VCENTER.
			if((anchor & Graphics.RIGHT) != 0) {
				rectX -= rectWidth;
			} else if((anchor & Graphics.HCENTER) != 0) {
				rectX -= rectWidth / 2;
			}

			if((anchor & Graphics.BOTTOM) != 0) {
				rectY -= rectHeight;
			} else if((anchor & Graphics.VCENTER) != 0) {
				rectY -= rectHeight >> 1;
			}

			fillClippedRect(rectX, rectY, rectWidth, SpriteSheet.textHeight);
		}

		// Convert char array to string and draw it
		drawText(new String(charBuffer, count, charBuffer.length - count), f, x, y, anchor);

		// Reset fixed-width character size
		SpriteSheet.fixedCharWidth = -1;
	}

	/**
	 * Returns the pixel width that the font's drawText left in SpriteSheet.textWidth, so callers
	 * can place the next item beside the number.
	 */
	private static int drawNumber(int n, int s, int cl, int f, int x, int y, int anchor) {
		drawText(formatNumber(n, s, cl), f, x, y, anchor);
		return SpriteSheet.textWidth;
	}

	/**
	 * Builds the number from its last digit towards the front: optional suffix text s (skipped
	 * when s < 0), a '.' after cl digits, a space every three digits when s is 65 or 58, and a
	 * leading '-'.
	 */
	private static String formatNumber(int n, int s, int cl) {
		int i = 0;
		boolean isNegative = n < 0;
		int absValue = Math.abs(n);
		int index = charBuffer.length - 1;

		// Append suffix if present
		if(s >= 0) {
			String suffixStr = MathUtil.getString(s);
			char[] temp = suffixStr.toCharArray();
			int tempLength = temp.length;
			index -= tempLength;
			// The suffix goes at the very end of the buffer with one space before it, and the
			// digits are written in front of that space.
			System.arraycopy(temp, 0, charBuffer, index + 1, tempLength);
			charBuffer[index--] = ' ';
		}

		// Convert number to characters (reverse order)
		do {
			++i;
			charBuffer[index--] = (char) (absValue % 10 + 0x30);
			absValue /= 10;

			// With n=12345 and cl=2 the point goes in after the digits 5 and 4, giving "123.45".
			if(cl == i) {
				charBuffer[index--] = '.';
			}

			// Add spaces for thousands separator
			if(((s == 65) || (s == 58)) && (i % 3 == 0)) {
				charBuffer[index--] = ' ';
			}
		} while((index >= 0) && (absValue > 0));

		// Add minus sign if negative
		if(isNegative) {
			charBuffer[index--] = '-';
		}

		// Return formatted string
		return new String(charBuffer, index + 1, charBuffer.length - index - 1);
	}

	/**
	 * Starting at index i, returns where the next line should begin so that its words fit in width
	 * wd. It returns the end of the text, the index just after a '\n', or the index of the last
	 * space that still fit.
	 */
	private static int findLineBreak(String s, int f, int i, int wd) {
		int nextIndex = i;
		int strLength = s.length();
		boolean inWord = true;
		int lineWidth = 0;
		int lastBreakIndex = nextIndex;
		int wordStartIndex = nextIndex;

		// Widths are added one word at a time as each word ends, and runs of spaces add a fixed 4
		// pixels each, so a single word wider than wd leaves lastBreakIndex equal to i.
		while(lineWidth < wd) {
			// Handle end of string or newline
			if((nextIndex == strLength) || (s.charAt(nextIndex) == '\n')) {
				if(inWord) {
					fonts[f].measureText(s, wordStartIndex, nextIndex);
					lineWidth += SpriteSheet.textWidth;
				}

				if(lineWidth < wd) {
					// A newline is stepped over so the next line starts after it; at the end of
					// the string nothing is skipped.
					return nextIndex + ((nextIndex >= strLength) ? 0 : 1);
				}

				return lastBreakIndex;
			}

			if(inWord) {
				if(s.charAt(nextIndex) == ' ') {
					// Word ends here: add its width
					fonts[f].measureText(s, wordStartIndex, nextIndex);
					lineWidth += SpriteSheet.textWidth;
					if(lineWidth >= wd) {
						return lastBreakIndex;
					}
					lastBreakIndex = nextIndex;
					inWord = false;
				} else {
					++nextIndex;
				}
			} else {
				if(s.charAt(nextIndex) == ' ') {
					lineWidth += 4; // fixed space width
					++nextIndex;
				} else {
					wordStartIndex = nextIndex;
					inWord = true;
				}
			}
		}

		return lastBreakIndex;
	}

	/**
	 * Replaces the space at each break point chosen by findLineBreak with '\n'. It scans the
	 * unchanged s while editing the copy, so indices in both stay the same because only single
	 * characters are swapped.
	 */
	private static String wrapText(String s, int f, int w) {
		int strLength = s.length();
		StringBuffer wrappedText = new StringBuffer();
		wrappedText.append(s);

		int startIdx = 0;
		while(startIdx != strLength) {
			int breakIdx = findLineBreak(s, f, startIdx, w);

			// findLineBreak returns its start index when nothing fits; jumping to the end ends the
			// loop and leaves the rest of the text on the current line.
			if(breakIdx == startIdx) {
				breakIdx = strLength; // fallback for infinite loop
			}

			// If the break already follows a '\n' in the source, no character is replaced.
			if((breakIdx != strLength) &&
			   (s.charAt(breakIdx - 1) != '\n')) {
				wrappedText.setCharAt(breakIdx, '\n');
			}

			startIdx = breakIdx;
		}

		return wrappedText.toString();
	}

	private static void drawString(int sid, int f, int x, int y, int anchor) {
		drawText(MathUtil.getString(sid), f, x, y, anchor);
	}

	private static void drawText(String text, int f, int x, int y, int anchor) {
		fonts[f].drawText(graphics, text, x, y, anchor);
	}

	private static void drawTextOutlined(String s, int f, int x, int y, int anchor) {
		fonts[f].drawMultilineText(graphics, s, x, y, anchor);
	}

	/**
	 * Picks the frame from the global frameCounter, so all animations advance together and wrap;
	 * an animation with zero parts makes the modulo throw.
	 */
	private static void drawAnimation(Graphics g, SpriteSheet sset, int aid, int x, int y, int anchor) {
		int frameCnt = sset.getPartCount(aid);
		int frameNo = frameCounter % frameCnt;
		sset.drawPart(g, aid, frameNo, x, y, anchor);
	}

	/**
	 * Clears progress for a new game: most counters and arrays go to 0, while backupStates,
	 * effectTimers, bonusLevel, activeMask and clearBits go to 1. It does not touch levelIndex,
	 * damageValue or hasBonus.
	 */
	private static void resetState() {
		stage2 = false;
		playerName = null;
		useMetric = false;

		for(int i = 0; i < selection.length; ++i) {
			selection[i] = 0;
		}

		for(int i = 0; i < bitMasks.length; ++i) {
			bitMasks[i] = 0;
		}

		bestTime = 0;
		bonus = 0;
		money = 0;
		experience = 0;
		playerLevel = 1;
		activeMask = 1;
		currentLevel = 0;

		for(int i = 0; i < categoryNames.length; ++i) {
			for(int j = 0; j < categoryNames[i].length; ++j) {
				categoryNames[i][j] = 0;
			}
		}

		for(int i = 0; i < backupStates.length; ++i) {
			for(int j = 0; j < backupStates[i].length; ++j) {
				backupStates[i][j] = 1;
			}
		}

		for(int i = 0; i < effectTimers.length; ++i) {
			effectTimers[i] = 1;
		}

		clearBits = 1;

		for(int i = 0; i < bestScores.length; ++i) {
			bestScores[i] = 0;
		}

		for(int i = 0; i < enemyTypes.length; ++i) {
			enemyTypes[i] = 0;
		}
	}

	/**
	 * Save/load game state to/from RecordStore.
	 *
	 * @param save true for save, false for load
	 * @return success flag
	 */
	private static boolean persistData(boolean save) {
		RecordStore rs = null;
		RecordEnumeration re = null;

		try {
			// A fixed 317-byte record; the highest offset used is 206 (enemyTypes at 189 plus 18
			// bytes), so the rest stays zero.
			byte[] data = new byte[317];
			// Opened with create set to true, so a first run makes an empty store and the load
			// path then gets no record.
			rs = RecordStore.openRecordStore("ASP4", true);
			re = rs.enumerateRecords(null, null, false);

			if(save) {
				// Record version and level number
				data[0] = 27;
				data[1] = (byte) levelIndex;

				// Player name
				data[2] = (byte) (stage2 ? 1 : 0);

				if(stage2) {
					byte[] name = playerName.getBytes();
					for(int i = 0; i < 7; ++i) {
						// The name is cut to 7 bytes or padded with zeros; trim() on load removes
						// that zero padding because it strips characters at or below a space.
						data[3 + i] = (i < name.length) ? name[i] : 0;
					}
				}

				// Basic flags and values
				data[10] = (byte) (useMetric ? 1 : 0);
				data[11] = (byte) soundMode;
				data[12] = (byte) (hasBonus ? 1 : 0);

				System.arraycopy(selection, 0, data, 13, 4);
				// With slotCount 3 this fills offsets 17 to 19, which is right before bestTime at
				// 20.
				System.arraycopy(bitMasks, 0, data, 17, slotCount);

				// Best time
				data[20] = (byte) (bestTime >>> 8);
				data[21] = (byte) (bestTime & 0xFF);

				for(int i = 0; i < 8; ++i) {
					data[22 + 2 * i] = (byte) (effectTimers[i] >>> 8);
					data[22 + 2 * i + 1] = (byte) (effectTimers[i] & 0xFF);
				}

				data[38] = (byte) (bonus >>> 24);
				data[39] = (byte) (bonus >>> 16);
				data[40] = (byte) (bonus >>> 8);
				data[41] = (byte) (bonus & 0xFF);

				data[42] = (byte) (money >>> 24);
				data[43] = (byte) (money >>> 16);
				data[44] = (byte) (money >>> 8);
				data[45] = (byte) (money & 0xFF);

				data[46] = (byte) (experience >>> 24);
				data[47] = (byte) (experience >>> 16);
				data[48] = (byte) (experience >>> 8);
				data[49] = (byte) (experience & 0xFF);

				data[50] = playerLevel;
				data[51] = activeMask;
				data[52] = clearBits;

				// Each row takes 8 bytes: categoryNames rows sit at 53 to 84 and backupStates rows
				// at 85 to 116, which holds only while rowCount is 4.
				for(int i = 0; i < gridRows; ++i) {
					System.arraycopy(categoryNames[i], 0, data, 53 + i * 8, 8);
					System.arraycopy(backupStates[i], 0, data, 85 + i * 8, 8);
				}

				// 18 big-endian ints (slotCount times 6) fill offsets 117 to 188, right before
				// enemyTypes.
				for(int i = 0; i < slotCount * 6; ++i) {
					data[117 + (i << 2)] = (byte) (bestScores[i] >>> 24);
					data[117 + (i << 2) + 1] = (byte) (bestScores[i] >>> 16);
					data[117 + (i << 2) + 2] = (byte) (bestScores[i] >>> 8);
					data[117 + (i << 2) + 3] = (byte) (bestScores[i] & 0xFF);
				}

				System.arraycopy(enemyTypes, 0, data, 189, slotCount * 6);

				// Write to RMS
				if(re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}

				return true;
			}

			// Load stage
			try {
				// nextRecordId on an empty enumeration throws InvalidRecordIDException, which
				// leads to the final return false.
				data = rs.getRecord(re.nextRecordId());

				if(data[0] == 27) {
					levelIndex = data[1];
					stage2 = data[2] == 1;

					if(stage2) {
						playerName = new String(data, 3, 7, "ISO-8859-1").trim();
					}

					useMetric = data[10] != 0;
					soundMode = data[11];
					hasBonus = data[12] != 0;

					System.arraycopy(data, 13, selection, 0, 4);
					System.arraycopy(data, 17, bitMasks, 0, slotCount);

					bestTime = (short) ((data[20] & 0xFF) << 8 | data[21] & 0xFF);

					for(int i = 0; i < 8; ++i) {
						effectTimers[i] = (short) ((data[22 + 2 * i] & 0xFF) << 8 | data[22 + 2 * i + 1] & 0xFF);
					}

					bonus = (data[38] & 0xFF) << 24 |
							(data[39] & 0xFF) << 16 |
							(data[40] & 0xFF) << 8 |
							data[41] & 0xFF;

					money = (data[42] & 0xFF) << 24 |
								(data[43] & 0xFF) << 16 |
								(data[44] & 0xFF) << 8 |
								data[45] & 0xFF;

					experience = (data[46] & 0xFF) << 24 |
								(data[47] & 0xFF) << 16 |
								(data[48] & 0xFF) << 8 |
								data[49] & 0xFF;

					playerLevel = data[50];
					activeMask = data[51];
					clearBits = data[52];

					for(int i = 0; i < gridRows; ++i) {
						for(int j = 0; j < 8; ++j) {
							categoryNames[i][j] = data[53 + i * 8 + j];
							backupStates[i][j] = data[85 + i * 8 + j];
						}
					}

					for(int i = 0; i < slotCount * 6; ++i) {
						bestScores[i] = (data[117 + (i << 2)] & 0xFF) << 24 |
										(data[117 + (i << 2) + 1] & 0xFF) << 16 |
										(data[117 + (i << 2) + 2] & 0xFF) << 8 |
										data[117 + (i << 2) + 3] & 0xFF;
					}

					System.arraycopy(data, 189, enemyTypes, 0, slotCount * 6);
				}
				return true;
			} catch (InvalidRecordIDException ex) {
				re.reset();
			}
		} catch (Exception ex) {
			return false;
		} finally {
			// Runs on every path, including the early returns, so the enumeration and store are
			// always released.
			if(re != null) re.destroy();
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception ex) {
				}
			}
		}
		return false;
	}

	/**
	 * Finishes the stage once: halves the score and keeps the lost half.
	 */
	static void onBusted() {
		if(!endFlag) {
			cameraHeight = player.progress;
			endFlag = true;
			transitionTimer = 0;
			RaceCar.stopEffect();
			player.throttleMode = 1;
			state = 47;
			bulletY = reward;

			if(reward > 0) {
				reward >>= 1;
			}

			bulletY -= reward;
		}
	}

	/**
	 * Adds bets[i] to score, or subtracts it when negative is set and difficulty is 4, with score
	 * floored at 0. The same amount goes to itemScores[is] when is >= 0, which is not floored, and
	 * itemScores[cs] is counted up once when cs >= 0.
	 */
	private static void addPoints(boolean negative, int i, int a, int p, int is, int cs, boolean pf) {
		int points = bets[i];
		accumulator += a;
		fuel += p;
		eventFlags |= 0x80000;

		// These flag bits are set before the early returns, so every call marks them whatever its
		// score outcome.
		if((raceMode == 0) || (raceMode == 1)) {
			eventFlags |= 4;
		}

		// Add/subtract these points to the current score
		if((raceMode == 4) && negative) {
			reward -= points;
			if(reward < 0) {
				reward = 0;
			}
			eventFlags |= 0x40;
			if(is >= 0) {
				results[is] -= points;
			}
			if(cs < 0) {
				return;
			}
		} else {
			reward += points;
			eventFlags |= 0x40;
			if(is >= 0) {
				results[is] += points;
			}
			if(cs < 0) {
				return;
			}
		}
		results[cs]++;
	}

	/**
	 * Maps an event id to point, boost and accumulator amounts for addPoints; unknown ids change
	 * no score but still go through clamping and the message logic.
	 */
	static void playCue(int eid) {
		boolean negative;
		int index;
		int a;
		int p;
		int is;
		int cs;
		boolean pf;

		switch(eid) {
			case 0:
				negative = false;
				index = 2;
				a = 2;
				p = 10;
				is = 5;
				cs = 6;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 1:
				negative = false;
				index = 3;
				a = 3;
				p = 20;
				is = 7;
				cs = 8;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 2:
				negative = true;
				index = 1;
				a = 2;
				p = 25;
				is = -1;
				cs = -1;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 3:
				// Awards points only above this speed threshold, in the same speed units as case
				// 5.
				if(player.speed > 227555) {
					negative = false;
					index = 3;
					a = 3;
					p = 512;
					is = 11;
					cs = 12;
					pf = false;
					addPoints(negative, index, a, p, is, cs, pf);
				}
				break;
			case 4:
				negative = false;
				index = 1;
				a = 2;
				p = 256;
				is = 9;
				cs = 10;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 5:
				if((raceMode != 4) && (player.speed > 170666)) {
					// Speed ratio in 1/4096 units
					int ratio = (player.speed >= 341333) ? 4096 : (player.speed - 170666 << 12) / 170667;
					carSteer = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
					// negative is true, but this branch runs only when difficulty is not 4, so
					// addPoints always adds here.
					addPoints(true, carSteer, 2 + (Math.min(Math.max(ratio, 0), 4096) * 8 >> 12),
							512 + (Math.min(Math.max(ratio, 0), 4096) * 512 >> 12), -1, -1, false);
					active = true;
					centering = 0;
					setScreen(48);
				}
				break;
			case 6:
				negative = true;
				index = 4;
				a = 2;
				p = 85;
				is = 3;
				cs = 4;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 7:
			case 12:
				negative = true;
				index = 3;
				a = 5;
				p = 51;
				is = 3;
				cs = 4;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 8:
			case 10:
			case 14:
				negative = eid != 14;
				index = 5;
				a = 5;
				p = 256;
				is = 3;
				cs = 4;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 11:
				negative = true;
				index = 5;
				a = 5;
				p = 256;
				is = 3;
				cs = 4;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 13:
				negative = true;
				index = 5;
				a = 5;
				p = 256;
				is = 3;
				cs = 4;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 16:
			case 20:
				negative = false;
				index = 8;
				a = 15;
				p = 1536;
				is = 1;
				cs = 2;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 17:
				negative = true;
				index = 9;
				a = 20;
				p = 2048;
				is = 1;
				cs = 2;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 18:
				negative = false;
				index = 9;
				a = 20;
				p = 1536;
				is = 1;
				cs = 2;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 19:
				negative = true;
				index = 8;
				a = 15;
				p = 768;
				is = 1;
				cs = 2;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			default:
				break;
		}

		/* Clamp event parameters */
		if(accumulator > 250) {
			accumulator = 250;
		}
		if(fuel > maxFuel) {
			fuel = maxFuel;
		}

		/* Show the event message unless a more important one is still shown */
		if((cooldown <= 12000) || (eid + 18 > messageId)) {
			if((eid <= 2) && (cooldown > 0) && (cooldown <= 12000)) {
				return;
			}

			eventFlags |= 1;
			if(cooldown > 0) {
				// Marks that an earlier message was still counting down when this one took over.
				eventFlags |= 0x80;
			}

			messageId = eid + 18;
			cooldown = 16000;
		}
	}

	static void setTimeLimit() {
		fogDistance = 12000;
		slowMotion = true;
	}

	/**
	 * Adds to combo: type 3 adds 1, type 1 adds 2 for carIndex 0 to 2 and 1 otherwise, and other
	 * types add nothing. The 0x100 flag is set in every case.
	 */
	private static void updateCombo(RaceCar hero) {
		if(hero.kind != 3) {
			if(hero.kind == 1) {
				int carNo = hero.slot;
				if((carNo >= 0) && (carNo <= 2)) {
					hits += 2;
				} else {
					++hits;
				}
			}
		} else {
			++hits;
		}

		eventFlags |= 0x100;
	}

	/**
	 * Picks the event for the given player and direction and triggers it.
	 * @param hero
	 * @param dir
	 */
	static void onPlacement(RaceCar hero, int dir) {
		int eid;

		if(dir == 0) {
			if(raceMode == 4) {
				if(hero.kind == 3) {
					eid = 17;
				} else if(hero.slot == 0) {
					eid = 20;
				} else {
					eid = 19;
				}
			} else {
				// The combo counts only at difficulty 1 with dir 0, and it is counted before the
				// check for an unsupported type, so it still updates when no event follows.
				if(raceMode == 1) {
					updateCombo(hero);
				}

				if(hero.kind == 3) {
					eid = 17;
				} else if(hero.kind == 1) {
					eid = 16;
				} else {
					return;
				}
			}
		} else {
			if(hero.kind == 2) {
				if(raceMode == 4) {
					eid = 12;
				} else {
					eid = 7;
				}
			} else if(hero.kind == 1) {
				if(raceMode == 4) {
					eid = (hero.slot == 0) ? 14 : 13;
				} else {
					if(dir == 3) {
						eid = 8;
					} else {
						eid = 10;
					}
				}
			} else if(hero.kind == 3) {
				eid = 11;
			} else {
				return;
			}
		}

		playCue(eid);
	}

    /*
     * Loads packed level, car-header, palette-cell and font data from numbered resource chunks into
     * shared static arrays, and keeps a running total that periodically calls RaceCar.resetRival. Each
     * loader positions MathUtil's reader with selectChunk, after openResource for loadLevel and
     * readStageHeader, and then reads fields strictly in file order, so any change to one read shifts
     * every later field. loadColorMaps and readFrameData select chunks without opening a resource, so
     * they rely on one already being open. loadColorMaps must run before loadSprite, because
     * loadSprite hands its arrays to the sprite sheet. Read failures are swallowed, which can leave
     * fields partly filled.
     */
/**
 * Adds n to betTotal under mode-specific conditions and calls RaceCar.resetRival when set limits
 * are reached.
 */
private static void updateProgress(final int n) {
        if (Game.raceMode == 5) {
            if (Game.state == 46) {
                final byte b = Game.selection[3];
                // Only input states 0, 1 and 2 count, and only while no boss is active.
                if ((b == 0 || b == 2 || b == 1) && !Game.bossData.active) {
                    Game.introTimer += n;
                    // Example: betTotal 19990 plus n 20 gives 20010, which resets the rival once
                    // and restarts the sum at 0.
                    if (Game.introTimer >= 20000) {
                        RaceCar.spawnRival();
                        Game.introTimer = 0;
                    }
                }
            }
            if (Game.player.lap >= 2 && !Game.rival.active) {
                return;
            }
        }
        else if (Game.raceMode == 0 || Game.raceMode == 1) {
            // Clamps the previous value down so that a falling accumulator cannot register as a
            // later upward crossing.
            if (Game.amountIndex > Game.accumulator) {
                Game.amountIndex = Game.accumulator;
            }
            int n2 = 0;
            if (Game.accumulator >= 95 && Game.accumulator < 172) {
                // Fires only on the call where the accumulator has just entered the 95 to 171 band
                // from below it, not on every call inside the band.
                if (Game.amountIndex < 95) {
                    RaceCar.spawnRival();
                }
            }
            else if (Game.accumulator >= 172 && Game.accumulator < 210) {
                if (Game.amountIndex < 172) {
                }
            }
            else if ((Game.accumulator < 210 || Game.accumulator >= 250) && Game.accumulator >= 250) {
                int n3;
                if (Game.bossData.active) {
                    n3 = 0;
                }
                else if (Game.introTimer >= 40000) {
                    RaceCar.spawnRival();
                    n3 = 0;
                }
                else {
                    n3 = Game.introTimer + n;
                }
                Game.introTimer = n3;
            }
            // Recorded after the band checks so the next call compares against this call's value.
            Game.amountIndex = Game.accumulator;
        }
    }
    
    /**
     * Reads one car header chunk from resource "/12" into raceCar and returns the second header
     * byte, or -1 if reading failed before reaching it. For the player car (kind 0) it also
     * rebuilds the shared RaceCar sprite tables.
     */
    private static int readStageHeader(final int n, final RaceCar raceCar) {
        int unsignedByte = -1;
        try {
            MathUtil.openArchive("/12");
            MathUtil.selectChunk(n);
            // Clears the car before filling, so fields not read below start from the reset state.
            raceCar.reset(0, 0, 0, 0);
            MathUtil.skipBytes(1);
            unsignedByte = MathUtil.readUnsignedByte();
            raceCar.altSprite = (MathUtil.readUnsignedByte() != 0);
            // Shifting left by 12 multiplies by 4096; for example, 3 becomes 12288.
            raceCar.accelRate = MathUtil.readUnsignedShort() << 12;
            raceCar.coastDrag = MathUtil.readBits(MathUtil.readUnsignedShort(), 8);
            for (int i = 0; i < 4; ++i) {
                // Scales by 4096 and then by 10/36; for example, 36 gives 36*4096*10/36 = 40960.
                // The product stays within int range only while the stored value is at most 52428.
                raceCar.gearSpeeds[i] = (MathUtil.readUnsignedShort() << 12) * 10 / 36;
            }
            final int unsignedByte2 = MathUtil.readUnsignedByte();
            // One slot more than the stored count, so slot 0 holds the zero threshold and the
            // stored values follow from slot 1.
            raceCar.shiftPoints = new int[unsignedByte2 + 1];
            raceCar.shiftPoints[0] = 0;
            for (int j = 0; j < unsignedByte2; ++j) {
                raceCar.shiftPoints[j + 1] = (MathUtil.readUnsignedShort() << 12) * 10 / 36;
            }
            raceCar.specs = new short[9];
            // A byte times 40; for example, 5 becomes 200.
            raceCar.specs[0] = (short)(MathUtil.readUnsignedByte() * 10 << 2);
            raceCar.specs[1] = (short)(MathUtil.readUnsignedByte() * 10 << 2);
            raceCar.specs[2] = (short)(MathUtil.readUnsignedByte() * 100);
            raceCar.lateralLimit = raceCar.specs[2];
            raceCar.specs[3] = (short)MathUtil.readUnsignedByte();
            raceCar.specs[4] = (short)(MathUtil.readUnsignedByte() * 10);
            raceCar.specs[5] = (short)(MathUtil.readUnsignedByte() * 10);
            raceCar.specs[6] = (short)MathUtil.readUnsignedByte();
            raceCar.specs[7] = (short)MathUtil.readUnsignedByte();
            raceCar.specs[8] = (short)MathUtil.readUnsignedByte();
            final int unsignedByte3 = MathUtil.readUnsignedByte();
            if (raceCar.kind == 0) {
                RaceCar.flameCount = unsignedByte3;
                // Each of the score records holds 6 X bytes followed by 6 Y bytes in the file,
                // split here into the two parallel arrays.
                RaceCar.flameOffsetX = new byte[RaceCar.flameCount * 6];
                RaceCar.flameOffsetY = new byte[RaceCar.flameCount * 6];
                RaceCar.flameFrames = new byte[RaceCar.flameCount * 6];
                RaceCar.flameFlips = new byte[RaceCar.flameCount * 6];
                for (int k = 0; k < RaceCar.flameCount; ++k) {
                    MathUtil.readFully(RaceCar.flameOffsetX, k * 6, 6);
                    MathUtil.readFully(RaceCar.flameOffsetY, k * 6, 6);
                }
                // A locked car sets only frames 0 to 5 to 13. Otherwise the first two records
                // (indices 0 to 11) get frame 13, except index 5, which gets 15, and scale 1 at
                // indices 2, 3, 4, 9 and 10. The unlocked branch therefore needs score to be at
                // least 2.
                if (raceCar.altSprite) {
                    for (int l = 0; l < 6; ++l) {
                        RaceCar.flameFrames[l] = 13;
                    }
                }
                else {
                    RaceCar.flameFrames[0] = 13;
                    RaceCar.flameFlips[0] = 0;
                    RaceCar.flameFrames[6] = 13;
                    RaceCar.flameFlips[6] = 0;
                    RaceCar.flameFrames[1] = 13;
                    RaceCar.flameFlips[1] = 0;
                    RaceCar.flameFrames[7] = 13;
                    RaceCar.flameFlips[7] = 0;
                    RaceCar.flameFrames[2] = 13;
                    RaceCar.flameFlips[2] = 1;
                    RaceCar.flameFrames[8] = 13;
                    RaceCar.flameFlips[8] = 0;
                    RaceCar.flameFrames[3] = 13;
                    RaceCar.flameFlips[3] = 1;
                    RaceCar.flameFrames[9] = 13;
                    RaceCar.flameFlips[9] = 1;
                    RaceCar.flameFrames[4] = 13;
                    RaceCar.flameFlips[4] = 1;
                    RaceCar.flameFrames[10] = 13;
                    RaceCar.flameFlips[10] = 1;
                    RaceCar.flameFrames[5] = 15;
                    RaceCar.flameFlips[5] = 0;
                    RaceCar.flameFrames[11] = 13;
                    RaceCar.flameFlips[11] = 0;
                }
            }
            else {
                // Other cars skip the same 12 bytes per record that the player branch reads.
                MathUtil.skipBytes(6 * unsignedByte3 * 2);
            }
            MathUtil.skipBytes(4);
            raceCar.model = (byte)MathUtil.readUnsignedByte();
        }
        catch (Exception ex) {}
        return unsignedByte;
    }
    
    /**
     * Reads the palette-cell chunk for slot n into activeIds, cellCounts, cellBuffers, cellFlags
     * and cellStates. cellStates[n] must already have at least 8 entries, covering every id read.
     */
    private static void readFrameData(final int n) {
        MathUtil.selectChunk(Game.actionTable[n][0]);
        Game.activeIds[n] = MathUtil.readUnsignedByte();
        MathUtil.skipBytes(14);
        MathUtil.skipBytes(9 + 2 * MathUtil.readUnsignedByte());
        MathUtil.skipBytes(2 * (6 * MathUtil.readUnsignedByte()));
        Game.carPrices[n] = MathUtil.readInt();
        final int unsignedByte = MathUtil.readUnsignedByte();
        Game.carColors[n] = new int[unsignedByte];
        for (int i = 0; i < unsignedByte; ++i) {
            // Packs three bytes into an opaque ARGB colour; for example, 255, 128, 0 becomes
            // 0xFFFF8000.
            Game.carColors[n][i] = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
        }
        Game.carSpecs[n][0] = (short)MathUtil.readUnsignedShort();
        Game.carSpecs[n][1] = (short)MathUtil.readUnsignedByte();
        Game.carSpecs[n][2] = (short)MathUtil.readUnsignedByte();
        Game.carSpecs[n][3] = (short)(MathUtil.readUnsignedByte() * 10);
        Game.carSpecs[n][4] = (short)MathUtil.readUnsignedShort();
        Game.carSpecs[n][5] = (short)MathUtil.readUnsignedShort();
        for (int unsignedByte2 = MathUtil.readUnsignedByte(), j = 0; j < unsignedByte2; ++j) {
            final int unsignedByte3 = MathUtil.readUnsignedByte();
            Game.cellStates[n][unsignedByte3] = MathUtil.readUnsignedShort();
        }
        // Sets bit 0 in the first 8 state entries after the explicit values are stored, so those
        // entries always have that bit.
        for (int k = 0; k < 8; ++k) {
            Game.cellStates[n][k] |= 0x1;
        }
        // Overwrites entry 0 with a mask holding one bit per colour read; for example, 3 colours
        // give 7.
        Game.cellStates[n][0] = (1 << unsignedByte) - 1;
    }
    
    /**
     * Builds the single glyph map and metrics row from chunk 0 of the open resource.
     */
    private static void loadColorMaps() {
        Game.colorIndexMap = new short[1][560];
        Game.frameTable = new short[1][4];
        try {
            for (int i = 0; i < 1; ++i) {
                MathUtil.selectChunk(0 + i);
                MathUtil.skipBytes(4);
                for (int j = 0; j < 4; ++j) {
                    Game.frameTable[i][j] = (short)MathUtil.readUnsignedShort();
                }
                // Every code in unicodeCodes must be below 560 to index the map.
                final int length = Game.unicodeCodes.length;
                for (int k = 0; k < Game.colorIndexMap[i].length; ++k) {
                    // Zeroing first makes codes absent from unicodeCodes map to glyph 0.
                    Game.colorIndexMap[i][k] = 0;
                }
                for (int l = 0; l < length; ++l) {
                    // The byte cast wraps positions above 127 to negative values; for example, 200
                    // is stored as -56.
                    Game.colorIndexMap[i][Game.unicodeCodes[l]] = (short)(byte)l;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Loads block n into sheet slot n2 and shares that slot's glyph map and metrics arrays by
     * reference. Only slot 0 exists, as built by loadColorMaps.
     */
    private static void loadSprite(final int n, final int n2) {
        Game.fonts[n2] = new SpriteSheet();
        Game.fonts[n2].load(MathUtil.readBlock(n), 0);
        Game.fonts[n2].glyphIndex = Game.colorIndexMap[n2];
        Game.fonts[n2].textMetrics = Game.frameTable[n2];
    }
    
    /**
     * Reads level chunk n from resource "/2". Entry n2 of the leading record list supplies the
     * extra tiles and the number of track sections to skip. After that come the level colours,
     * counts, lane data, link, group, item and effect records, and finally the per-segment track
     * arrays.
     */
    private static void loadLevel(final int n, final int n2) {
        int n3 = 0;
        try {
            MathUtil.openArchive("/2");
            MathUtil.selectChunk(n);
            final int unsignedByte = MathUtil.readUnsignedByte();
            for (int i = 0; i < unsignedByte; ++i) {
                int n4;
                // Both branches consume 14 fixed bytes: 7 skipped plus 1 read plus 6 skipped for
                // the selected entry, or 14 skipped for any other.
                if (i == n2) {
                    MathUtil.skipBytes(7);
                    n3 = MathUtil.readUnsignedByte();
                    n4 = 6;
                }
                else {
                    n4 = 14;
                }
                MathUtil.skipBytes(n4);
                MathUtil.skipBytes(MathUtil.readUnsignedByte() * 5);
                final int unsignedShort = MathUtil.readUnsignedShort();
                if (i == n2 && unsignedShort > 0) {
                    Game.extraTileTypes = new byte[unsignedShort];
                    Game.extraTileX = new short[unsignedShort];
                    Game.bestTimes = new short[unsignedShort];
                    for (int j = 0; j < unsignedShort; ++j) {
                        Game.extraTileTypes[j] = (byte)MathUtil.readUnsignedByte();
                        Game.extraTileX[j] = (short)MathUtil.readUnsignedByte();
                        Game.bestTimes[j] = (short)MathUtil.readUnsignedShort();
                    }
                }
                else {
                    // Each extra-tile record is 4 bytes (byte, byte, short), matching the reads in
                    // the branch above.
                    MathUtil.skipBytes(4 * unsignedShort);
                }
            }
            Game.fogRange = new int[7];
            Game.fogRange[0] = MathUtil.readUnsignedByte();
            Game.baseX = MathUtil.readUnsignedByte();
            Game.endFrame = MathUtil.readUnsignedByte();
            Game.colorA = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.colorB2 = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.colorC = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.colorD = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.colorE = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.fadeStart = MathUtil.readUnsignedShort();
            Game.fogRange[2] = MathUtil.readUnsignedByte();
            Game.fogRange[3] = MathUtil.readUnsignedByte();
            Game.fogRange[4] = MathUtil.readUnsignedShort();
            Game.fogRange[5] = MathUtil.readUnsignedShort();
            Game.fogRange[6] = MathUtil.readUnsignedShort();
            Game.colorF = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.colorG = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            Game.lanePos = MathUtil.readUnsignedShort();
            Game.shoulder = MathUtil.readUnsignedShort();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            // high nibble: number of lanes, low nibble: lane bit mask
            final byte flagCount = (byte)MathUtil.readUnsignedByte();
            Game.flagCount = (byte)((flagCount & 0x70) >> 4);
            Game.flagBits = (byte)(flagCount & 0xF);
            // A lane count of 0 makes this division throw; the catch swallows it and leaves the
            // rest of the level unread. Example: lanePos 300 with 3 lanes gives cursorX 200 and
            // cursorY -(200*3)/2 + 100 = -200.
            Game.laneWidth = Game.lanePos * 2 / Game.flagCount;
            Game.firstLaneX = -(Game.laneWidth * Game.flagCount) / 2 + Game.laneWidth / 2;
            Game.bitCount = 0;
            // Example: flagBits 0101 with 3 lanes counts bits 0 and 2, giving bitCount 2.
            for (int k = 0; k < Game.flagCount; ++k) {
                if ((Game.flagBits >> k & 0x1) == 0x1) {
                    ++Game.bitCount;
                }
            }
            Game.dialogStyle = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            Game.defaultIndex = MathUtil.readUnsignedByte();
            // 255 is turned into -1 so callers can test for a missing index with a negative check.
            if (Game.defaultIndex == 255) {
                Game.defaultIndex = -1;
            }
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedByte();
            MathUtil.readUnsignedShort();
            MathUtil.readUnsignedShort();
            MathUtil.readUnsignedShort();
            Game.animSpeed = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.animTime = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.animLoop = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.animDone = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
            Game.actorHealth = MathUtil.readUnsignedShort();
            MathUtil.readUnsignedByte();
            Game.actorSpeed = MathUtil.readUnsignedByte();
            Game.actorTimer = MathUtil.readUnsignedByte();
            Game.actorState = MathUtil.readUnsignedByte();
            // Each actor record is an RGB colour and two shorts; a zero count leaves the three
            // arrays null rather than empty.
            if (Game.actorState != 0) {
                Game.actorTypes = new int[Game.actorState];
                Game.animIds = new short[Game.actorState];
                Game.animFrames2 = new short[Game.actorState];
                for (int l = 0; l < Game.actorState; ++l) {
                    Game.actorTypes[l] = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
                    Game.animIds[l] = (short)MathUtil.readUnsignedShort();
                    Game.animFrames2[l] = (short)MathUtil.readUnsignedShort();
                }
            }
            else {
                Game.actorTypes = null;
                Game.animIds = null;
                Game.animFrames2 = null;
            }
            final int unsignedShort2 = MathUtil.readUnsignedShort();
            if (unsignedShort2 > 0) {
                Game.linkCosts = new int[unsignedShort2];
                Game.linkFlags = new int[unsignedShort2];
                Game.enemyData = new short[unsignedShort2][];
                Game.enemyLinks = new short[unsignedShort2][];
                for (int n5 = 0; n5 < unsignedShort2; ++n5) {
                    // 255 marks an absent value
                    int unsignedByte2 = MathUtil.readUnsignedByte();
                    if (unsignedByte2 == 255) {
                        unsignedByte2 = -1;
                    }
                    int unsignedByte3 = MathUtil.readUnsignedByte();
                    if (unsignedByte3 == 255) {
                        unsignedByte3 = -1;
                    }
                    int unsignedByte4 = MathUtil.readUnsignedByte();
                    if (unsignedByte4 == 255) {
                        unsignedByte4 = -1;
                    }
                    int unsignedByte5 = MathUtil.readUnsignedByte();
                    if (unsignedByte5 == 255) {
                        unsignedByte5 = -1;
                    }
                    // Only a complete pair is stored; if either byte was 255, the entry stays
                    // null.
                    if (unsignedByte2 >= 0 && unsignedByte3 >= 0) {
                        (Game.enemyData[n5] = new short[2])[0] = (short)unsignedByte2;
                        Game.enemyData[n5][1] = (short)unsignedByte3;
                    }
                    if (unsignedByte4 >= 0 && unsignedByte5 >= 0) {
                        (Game.enemyLinks[n5] = new short[3])[0] = (short)unsignedByte4;
                        Game.enemyLinks[n5][1] = (short)unsignedByte5;
                        Game.enemyLinks[n5][2] = 0;
                    }
                    Game.linkCosts[n5] = MathUtil.readUnsignedShort();
                    Game.linkFlags[n5] = MathUtil.readUnsignedShort();
                }
            }
            Game.groupCount = MathUtil.readUnsignedShort();
            if (Game.groupCount > 0) {
                Game.groupSizes = new byte[Game.groupCount];
                Game.groupFrames = new short[Game.groupCount][][];
                Game.groupBounds = new short[Game.groupCount][];
                for (int group = 0; group < Game.groupCount; ++group) {
                    final int boundCount = MathUtil.readUnsignedByte();
                    if (boundCount > 0) {
                        // Bounds are stored as pairs, so a count of k reads 2k shorts.
                        Game.groupBounds[group] = new short[boundCount * 2];
                        for (int bound = 0; bound < Game.groupBounds[group].length; ++bound) {
                            Game.groupBounds[group][bound] = (short)MathUtil.readUnsignedShort();
                        }
                    }
                    Game.groupSizes[group] = (byte)MathUtil.readUnsignedByte();
                    Game.groupFrames[group] = new short[Game.groupSizes[group]][];
                    for (int part = 0; part < Game.groupSizes[group]; ++part) {
                        // record type decides the record's length and field widths; unknown types are skipped
                        final byte b = (byte)MathUtil.readUnsignedByte();
                        // Type 0 reads three bytes, type 2 six shorts, types 1 and 3 four shorts.
                        // An unknown type reads nothing further and leaves its entry null.
                        if (b == 0) {
                            Game.groupFrames[group][part] = new short[4];
                            Game.groupFrames[group][part][0] = (short)b;
                            Game.groupFrames[group][part][1] = (short)MathUtil.readUnsignedByte();
                            Game.groupFrames[group][part][2] = (short)MathUtil.readUnsignedByte();
                            Game.groupFrames[group][part][3] = (short)MathUtil.readUnsignedByte();
                        }
                        else if (b == 2) {
                            Game.groupFrames[group][part] = new short[7];
                            Game.groupFrames[group][part][0] = (short)b;
                            Game.groupFrames[group][part][1] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[group][part][2] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[group][part][3] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[group][part][4] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[group][part][5] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[group][part][6] = (short)MathUtil.readUnsignedShort();
                        }
                        else if (b == 1 || b == 3) {
                            Game.groupFrames[group][part] = new short[5];
                            Game.groupFrames[group][part][0] = (short)b;
                            Game.groupFrames[group][part][1] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[group][part][2] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[group][part][3] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[group][part][4] = (short)MathUtil.readUnsignedShort();
                        }
                    }
                }
            }
            Game.itemCount2 = MathUtil.readUnsignedShort();
            if (Game.itemCount2 > 0) {
                Game.itemIds = new int[Game.itemCount2];
                Game.hitMap = new byte[Game.itemCount2];
                Game.columnFlags = new int[Game.itemCount2][2];
                for (int n18 = 0; n18 < Game.itemCount2; ++n18) {
                    Game.itemIds[n18] = MathUtil.readUnsignedShort();
                    Game.hitMap[n18] = (byte)MathUtil.readUnsignedByte();
                    for (int n19 = 0; n19 < 2; ++n19) {
                        // Each item carries two packed RGB colours.
                        Game.columnFlags[n18][n19] = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
                    }
                }
            }
            Game.effectCount = MathUtil.readUnsignedShort();
            if (Game.effectCount > 0) {
                Game.paletteIndex = new byte[Game.effectCount];
                Game.paletteColors = new short[Game.effectCount];
                for (int n20 = 0; n20 < Game.effectCount; ++n20) {
                    Game.paletteIndex[n20] = (byte)MathUtil.readUnsignedByte();
                    Game.paletteColors[n20] = (short)MathUtil.readUnsignedShort();
                }
            }
            // Sets the number of car-stat rows per mode; any other mode keeps the previous
            // mapHeight.
            switch (Game.raceMode) {
                case 0:
                case 1:
                    Game.mapHeight = 7;
                    break;
                case 2:
                case 3:
                    Game.mapHeight = 0;
                    break;
                case 4:
                    Game.mapHeight = 5;
                    break;
                case 5:
                    Game.mapHeight = 1;
                    break;
            }
            // One more row than mapHeight is allocated; the last row is left at zeros.
            RaceCar.roster = new int[Game.mapHeight + 1][];
            for (int n21 = 0; n21 < Game.mapHeight + 1; ++n21) {
                RaceCar.roster[n21] = new int[3];
            }
            for (int n22 = 0; n22 < Game.mapHeight; ++n22) {
                if (n22 < 3) {
                    // The first three rows get 30/128 of bonusCount and the rest 20/128; for
                    // example, bonusCount 128 gives 30 and 20.
                    RaceCar.roster[n22][1] = 30 * RaceCar.rivalHealthBase >> 7;
                }
                else {
                    RaceCar.roster[n22][1] = 20 * RaceCar.rivalHealthBase >> 7;
                }
                RaceCar.roster[n22][0] = RaceCar.roster[n22][1];
                RaceCar.roster[n22][2] = n22;
            }
            MathUtil.readUnsignedByte();
            // Skips n3 earlier track sections, each a length short followed by 5 bytes per entry,
            // to reach the wanted section.
            for (int n23 = 0; n23 < n3; ++n23) {
                Game.trackLength = MathUtil.readUnsignedShort();
                MathUtil.skipBytes(Game.trackLength * 5);
            }
            Game.trackLength = MathUtil.readUnsignedShort();
            Game.curveX = new int[Game.trackLength];
            Game.curveY = new int[Game.trackLength];
            Game.mapData = new byte[Game.trackLength];
            for (int n24 = 0; n24 < Game.trackLength; ++n24) {
                // two signed 5-bit angles and a 6-bit value packed into one short
                final int unsignedShort3 = MathUtil.readUnsignedShort();
                // Bits 11 to 15 hold a 5-bit value, where values above 15 are negative. Example:
                // 0x8C05 gives 17, which becomes -15, and (-15<<11)/360 truncates to -85.
                int n25 = unsignedShort3 >> 11 & 0x1F;
                if (n25 > 15) {
                    n25 -= 32;
                }
                Game.curveX[n24] = (n25 << 11) / 360;
                // For 0x8C05, bits 6 to 10 give 16, which becomes -16, and (-16<<11)/360 truncates
                // to -91. The low 6 bits stored below give 5.
                int n26 = unsignedShort3 >> 6 & 0x1F;
                if (n26 > 15) {
                    n26 -= 32;
                }
                Game.curveY[n24] = (n26 << 11) / 360;
                Game.mapData[n24] = (byte)(unsignedShort3 & 0x3F);
            }
            Game.cellIndices = new short[Game.trackLength];
            for (int n27 = 0; n27 < Game.trackLength; ++n27) {
                final short cellIndices = (short)MathUtil.readUnsignedShort();
                Game.cellIndices[n27] = cellIndices;
                // Tag 0x4 cells resolve through paletteIndex to a link record. In modes 4 and 5,
                // cells whose record's second value is not 1 or 2 are cleared to 0.
                if ((cellIndices & 0xF000) == 0x4000) {
                    final int n28 = Game.paletteIndex[cellIndices & 0x7FF] & 0xFF;
                    final short n29 = Game.enemyData[n28][1];
                    if ((Game.raceMode == 5 || Game.raceMode == 4) && n29 != 1 && n29 != 2) {
                        Game.cellIndices[n27] = 0;
                    }
                }
            }
            // Appends the extra-tile records after the effect records and retags each target cell
            // as 0x1000 plus its merged position. Example: with 10 effect records, extra tile 0
            // becomes 4106.
            if (Game.extraTileTypes != null) {
                final byte[] mergedIndex = new byte[Game.paletteIndex.length + Game.extraTileTypes.length];
                final short[] mergedColors = new short[Game.paletteColors.length + Game.bestTimes.length];
                System.arraycopy(Game.paletteIndex, 0, mergedIndex, 0, Game.paletteIndex.length);
                System.arraycopy(Game.extraTileTypes, 0, mergedIndex, Game.paletteIndex.length, Game.extraTileTypes.length);
                System.arraycopy(Game.paletteColors, 0, mergedColors, 0, Game.paletteColors.length);
                System.arraycopy(Game.bestTimes, 0, mergedColors, Game.paletteColors.length, Game.bestTimes.length);
                for (int tile = 0; tile < Game.extraTileTypes.length; ++tile) {
                    Game.cellIndices[Game.extraTileX[tile]] = (short)(4096 + Game.paletteIndex.length + tile);
                }
                Game.paletteIndex = mergedIndex;
                Game.paletteColors = mergedColors;
                // Clearing these stops a later load that has no extra tiles from merging stale
                // records again.
                Game.extraTileTypes = null;
                Game.extraTileX = null;
                Game.bestTimes = null;
            }
            Game.cellFlags2 = new byte[Game.trackLength];
            for (int n32 = 0; n32 < Game.trackLength; ++n32) {
                Game.cellFlags2[n32] = (byte)MathUtil.readUnsignedByte();
            }
            // Sized as 6 fixed slots plus one per link record.
            Game.fontGlyphs = new Image[6 + unsignedShort2][];
            Game.offsetTable = new byte[6 + unsignedShort2][];
            Game.animXs = new int[4];
            Game.animXs[0] = 280;
            Game.animXs[1] = 280;
            Game.animXs[2] = 260;
            Game.animXs[3] = 250;
            Game.animYs = new int[4];
            Game.animYs[0] = 128;
            Game.animYs[1] = 128;
            Game.animYs[2] = 120;
            Game.animYs[3] = 115;
            Game.animZs = new int[4];
            Game.animZs[0] = 0;
            Game.animZs[1] = 0;
            Game.animZs[2] = 10;
            Game.animZs[3] = 20;
            MathUtil.closeArchive();
        }
        catch (Exception ex2) {}
    }

    /*
     * Loads and releases a game's resources in numbered steps and tracks the drawing origin for the
     * screen. runLoadStep and runGameStep each do one step per call, chosen by a switch on the step
     * number, and share everything through static fields. The steps must run in order: an archive
     * opened in one step is often read and closed by later steps, and later steps read arrays and
     * layers that earlier steps filled. resetState2 and releaseResources undo the two sequences,
     * copying the few values still needed before dropping the rest. The small helpers at the end keep
     * graphics translation and clipping consistent with originX and originY.
     */
  /**
   * With build true, every non-null enemy entry gets scaled images in slot 6+index, made from
   * layer enemyData[index][0] with value [1], and variant 2 when that layer is 6, else 3. A second
   * pass then builds and frees any linked sheet that still has pixel data. With build false,
   * nothing is built: the enemy layer and any non-negative linked layer are only flagged, so that
   * game step 12 loads them. enemyLinks is read with the same index, so it needs at least as many
   * entries as enemyData.
   */
  private static void setupEnemyLayers(boolean build) {
    for (int index = 0; index < enemyData.length; index++)
      if (enemyData[index] != null) {
        short location = enemyData[index][0];
        short p = enemyData[index][1];
        if (build)
          createScaledImages(6 + index, location, p,
              location == 6 ? 2 : 3);
        else
          markDirty(location);
        if (enemyLinks[index] != null) {
          short p2 = enemyLinks[index][0];
          if (p2 >= 0 && !build)
            markDirty(p2);
        }
      }
    if (build)
      for (int index = 0; index < enemyData.length; index++)
        if (enemyLinks[index] != null) {
          SpriteSheet p = buttons[enemyLinks[index][0]];
          if (p.pixelData != null) {
            p.buildImages(0, 0, -1, -1);
            p.releaseBuffers();
          }
        }
  }

  /**
   * Mixes two colours one channel at a time: t is the weight of a out of 256, and b gets the rest.
   * The mask starts at the red byte and moves down eight bits per pass. Example with a green byte
   * of 0xFF in a, 0 in b and t=128: (0xFF00*128)>>8 = 0x7F80, masked to 0x7F00. A blended result
   * always has alpha 0xFF, while the two early returns give back a or b unchanged, alpha included.
   */
  private static int blendColor2(int a, int b, int t) {
    int i = 16711680;
    int color = -16777216;
    if (t <= 0)
      return b;
    if (t >= 256)
      return a;
    for (; i > 0; i >>= 8) {
      int c1 = a & i;
      int c2 = b & i;
      // In the red pass the sum can pass the int range and turn negative. The arithmetic shift and
      // the mask keep only bits 16 to 23, which the wrap does not change, so the channel still
      // comes out right.
      color |= (c1 * t + c2 * (256 - t) >> 8) & i;
    }
    return color;
  }

  private static void markDirty(int a) {
    boolFlags[a] = true;
  }

  /**
   * Makes a sprite sheet from the data for index a. With b true, it builds images for every
   * palette and then frees the load buffers. With b false, no images are built here and the caller
   * must build them later.
   */
  private static SpriteSheet createLayer(int a, boolean b) {
    SpriteSheet g = new SpriteSheet();
    g.load(MathUtil.readBlock(a), 0);
    if (b) {
      for (int i = 0; i < g.paletteCount; i++)
        g.buildImages(i, 0, -1, -1);
      g.releaseBuffers();
    }
    return g;
  }

  private static void loadOverlay(int a, boolean b) {
    sprites[a] = Game.createLayer(a, b);
  }

  private static void clearOverlay(int a) {
    sprites[a] = null;
  }

  private static void loadLayer(int a, boolean b) {
    buttons[a] = createLayer(a, b);
  }

  private static void clearLayer(int a) {
    buttons[a] = null;
  }

  /**
   * Runs one step of the menu-side load and returns true only at step 26, which marks the end.
   * Step numbers with no case do nothing and return false, so the caller can advance through them.
   */
  private static boolean runLoadStep(int state) {
    switch (state) {
    case 1:
      setupEnemyLayers(true);
      cellStates = new int[gridRows][8];
      carColors = new int[gridRows][];
      carSpecs = new short[gridRows][6];
      carPrices = new int[gridRows];
      currentState = new byte[8];
      upgradeStats = new int[4];
      activeIds = new int[gridRows];
      // Memory is collected before the archive is opened. The archive stays open for step 2, which
      // reads frame data for each row and then closes it.
      System.gc();
      MathUtil.openArchive("/12");
      break;
    case 2:
      for (int index = 0; index < gridRows; index++) {
        readFrameData(index);
      }
      MathUtil.closeArchive();
      break;
    case 3:
      // Entries are read here only while drawEnabled is false.
      if (!drawEnabled) {
        MathUtil.openArchive("/6");
        MathUtil.loadEntries(1, levelIndex);
        MathUtil.closeArchive();
      }
      break;
    case 4:
      MathUtil.openArchive("/4");
      // iconImage is loaded once and kept between runs, while arrowImage is loaded every time
      // because resetState2 sets it to null.
      if (iconImage == null)
        iconImage = MathUtil.loadImage(3);
      arrowImage = MathUtil.loadImage(4);
      MathUtil.closeArchive();
      break;
    case 5:
      // This archive stays open through steps 6 to 11, so overlays 0 to 4, the active ids and
      // overlay 9 all come from it. Step 11 closes it.
      MathUtil.openArchive("/11");
      loadOverlay(0, true);
      break;
    case 6: {
      loadOverlay(1, true);
      SpriteSheet g = sprites[1];
      // partStarts[15] shifted left by two gives the byte offset of part 15's first four-byte
      // frame record. Its first byte, read unsigned, selects the image in palette 0 that becomes
      // the background.
      int index = g.frameRecords[g.partStarts[15] << 2] & 0xFF;
      backgroundImage = g.images[0][index];
      break;
    }
    case 7:
      loadOverlay(2, true);
      loadOverlay(3, true);
      break;
    case 8:
      loadOverlay(4, true);
      break;
    case 9:
    case 10:
      // Steps 9 and 10 run the same loop. The null check means ids already loaded, including
      // duplicates within activeIds, are skipped. These overlays are loaded without building
      // images.
      for (int i = 0; i < activeIds.length; i++)
        if (sprites[activeIds[i]] == null)
          loadOverlay(activeIds[i], false);
      break;
    case 11:
      loadOverlay(9, true);
      MathUtil.closeArchive();
      break;
    case 12:
      if (drawEnabled) {
        // The font builds palettes 1, 3 and 2 and then frees its buffers, only when drawEnabled is
        // set.
        fonts[0].buildImages(1, 0, -1, -1);
        fonts[0].buildImages(3, 0, -1, -1);
        fonts[0].buildImages(2, 0, -1, -1);
        fonts[0].releaseBuffers();
      }
      break;
    case 15:
      MathUtil.openArchive("/1");
      if (drawEnabled)
        MathUtil.loadBlock(2, -1, -1);
      loadLevelData(1);
      byte maxLevel = 0;
      for (int i = 0; i < 8; i++)
        if (maxLevel < levelSlots[i])
          maxLevel = levelSlots[i];
      // Sizes the shared byte buffers at no less than 8 entries. Example: largest slot 5, gridRows
      // 4 and slotCount 3 give max(5,4,3,8) = 8. levelSlots must have at least 8 entries by this
      // point.
      int bufferSize = Math.max(Math.max(Math.max(maxLevel, gridRows), slotCount), 8);
      tempList = new byte[bufferSize];
      itemCount = 0;
      newFlags = new byte[bufferSize];
      effectBuffer = new byte[bufferSize];
      MathUtil.closeArchive();
      break;
    case 18:
      frameData = new byte[slotCount][][];
      events = new int[slotCount][][];
      objectRefs = new int[slotCount][][];
      objectStates = new int[slotCount][];
      unlockedStages = 0;
      MathUtil.openArchive("/2");
      // Each slot's entry starts with its stage count, followed by one record per stage. The reads
      // must keep exactly this order and these widths to stay in step with the archive.
      for (int i = 0; i < slotCount; i++) {
        MathUtil.selectChunk(levelMap[i][0]);
        int numOfStages = MathUtil.readUnsignedByte();
        frameData[i] = new byte[numOfStages][1];
        events[i] = new int[numOfStages][10];
        objectRefs[i] = new int[numOfStages][];
        objectStates[i] = new int[numOfStages];
        for (int stage = 0; stage < numOfStages; stage++) {
          events[i][stage][0] = MathUtil.readUnsignedByte();
          events[i][stage][6] = MathUtil.readUnsignedShort();
          events[i][stage][7] = MathUtil.readUnsignedShort();
          events[i][stage][8] = MathUtil.readUnsignedShort();
          events[i][stage][1] = MathUtil.readUnsignedByte();
          events[i][stage][2] = MathUtil.readUnsignedByte();
          if (events[i][stage][2] <= playerLevel)
            unlockedStages++;
          events[i][stage][3] = MathUtil.readUnsignedShort();
          events[i][stage][4] = MathUtil.readUnsignedByte();
          events[i][stage][5] = MathUtil.readUnsignedByte();
          events[i][stage][9] = MathUtil.readUnsignedByte();
          // Turns the raw byte into a value with 12 fraction bits, scaled by 10/36. Example: 18
          // gives 18*4096*10/36 = 20480, which is 5.0.
          events[i][stage][9] = (events[i][stage][9] << 12) * 10 / 36;
          int entries = MathUtil.readUnsignedByte();
          objectStates[i][stage] = entries;
          objectRefs[i][stage] = new int[entries * 3];
          for (int index = 0; index < entries; index++) {
            objectRefs[i][stage][index * 3 + 0] = MathUtil.readUnsignedShort();
            objectRefs[i][stage][index * 3 + 1] = MathUtil.readUnsignedByte();
            objectRefs[i][stage][index * 3 + 2] = MathUtil.readUnsignedShort();
          }
          // Skips a trailing block whose length is four times the short just read, so the next
          // record starts in the right place.
          MathUtil.skipBytes(4 * MathUtil.readUnsignedShort());
        }
      }
      MathUtil.closeArchive();
      break;
    case 21:
      MathUtil.openArchive("/5");
      if (backgroundImage2 == null)
        backgroundImage2 = MathUtil.loadImage(0);
      MathUtil.closeArchive();
      break;
    case 23:
      MathUtil.openArchive("/10");
      MathUtil.loadTable(0);
      if (drawEnabled)
        MathUtil.loadTable(8);
      MathUtil.closeArchive();
      break;
    case 25:
      // Stop at the first level whose threshold is not exceeded by the bonus
      currentLevel = 0;
      // Example: levelCounts {0,1,3} and bonus 25000. The first check, 25000 > 10000, passes, so
      // currentLevel becomes 1. The next, 25000 > 30000, fails, so it stays 1.
      while (currentLevel < levelCounts.length - 1 && bonus > levelCounts[currentLevel + 1] * 10000)
        currentLevel++;
      for (int i = 0; i < 8; i++)
        effectTimers[i] = i == 0 ? (short) -1 : (short) (effectTimers[i] | 1);
      break;
    case 26:
      drawEnabled = false;
      return true;
    }
    return false;
  }

  /**
   * Frees the menu-side images, layers and tables once a stage has been chosen. inputState[1]
   * selects the slot and inputState[2] the stage. The stage's bonus count, time limits and field 9
   * are copied out before levelData is set to null, so those reads must stay above that line.
   */
  private static void resetState2() {
    bandImage = null;
    bandVariant = -1;
    backgroundImage = null;
    arrowImage = null;
    for (int index = 0; index < 13; index++)
      clearLayer(index);
    for (int i = 0; i < 10; i++)
      clearOverlay(i);
    MathUtil.releaseTable(0);
    tileFlags = null;
    offsetX = null;
    slotFrames = null;
    levelSlots = null;
    faceIndices = null;
    colCache = null;
    animFrames = null;
    upgradeStats = null;
    cellStates = null;
    currentState = null;
    tempList = null;
    newFlags = null;
    effectBuffer = null;
    RaceCar.rivalHealthBase = events[selection[1]][selection[2]][5];
    int dif = 1;
    // Difficulty modes 2 and 3 multiply the stored times by 1000; the other modes use them as
    // stored.
    if (raceMode == 2 || raceMode == 3)
      dif = 1000;
    counters[0] = events[selection[1]][selection[2]][6] * dif;
    counters[1] = events[selection[1]][selection[2]][7] * dif;
    counters[2] = events[selection[1]][selection[2]][8] * dif;
    animFrame = events[selection[1]][selection[2]][9];
    frameData = null;
    events = null;
    activeIds = null;
    // When dirty2 is set, the help text is picked at random from the block that starts at 88.
    // Otherwise it is fixed by difficulty2, counted from 94.
    hintText = MathUtil.getString(raceWon ? 88 + MathUtil.randomInt(0, 5) : 94 + raceMode);
    MathUtil.cleanup();
  }

  /**
   * Runs one step of race loading. It returns true for every step except 26, which returns false
   * to end the sequence; this is the opposite sense from runLoadStep.
   */
  private static boolean runGameStep(int state) {
    switch (state) {
    case 1:
      fonts[0].releaseBuffers();
      // Records the chosen stage as a bit in its slot's mask, and the player's choice in bestTime.
      // Example: stage 3 sets bit 8.
      bitMasks[selection[1]] |= (1 << selection[2]);
      bestTime |= (1 << selection[0]);
      setupEnemyLayers(true);
      backgroundImage2 = null;
      boolFlags = new boolean[13];
      System.gc();
      MathUtil.openArchive("/7");
      MathUtil.loadEntries(0, levelIndex);
      break;
    case 2:
      MathUtil.openArchive("/10");
      MathUtil.loadTable(1);
      MathUtil.loadTable(2);
      MathUtil.loadTable(3);
      MathUtil.loadTable(-1);
      MathUtil.loadTable(4);
      MathUtil.loadTable(5);
      MathUtil.loadTable(6);
      MathUtil.loadTable(7);
      // The per-column arrays come in sizes 8 and 9, so that the ones holding edges have one more
      // entry than there are columns.
      projSegment = new int[8];
      colOffsets = new int[9];
      colStarts = new int[9];
      colEnds = new int[9];
      edgeX = new int[8];
      colCosts = new int[8];
      edgeZ = new int[8];
      clipLeft = new int[8];
      clipRight = new int[9];
      clipTop = new int[8];
      clipBottom = new int[9];
      clipScratch = new int[9];
      laneCounts = new short[8];
      actorGrid = new RaceCar[8][10];
      actorFlags = new short[8];
      activeObjects = new RaceCar[8][10];
      actorX = new int[9];
      actorY = new int[9];
      actorZ = new int[9];
      actorCount = 132;
      break;
    case 3:
      loadLevel(levelMap[selection[1]][0], selection[2]);
      break;
    case 5:
      MathUtil.openArchive("/4");
      hudImage = MathUtil.loadImage(fogRange[0]);
      MathUtil.closeArchive();
      break;
    case 8:
      setupEnemyLayers(false);
      break;
    case 9:
      markDirty(0);
      break;
    case 10:
      markDirty(10);
      markDirty(11);
      break;
    case 11:
      player = new RaceCar(0);
      // The player starts at the last segment of the track with progress 1023. The previous
      // position is set equal to the current one, so both start the same.
      mirrorX = readStageHeader(actionTable[selection[0]][0], player);
      player.segment = trackLength - 1;
      player.progress = 1023;
      player.lap = 0;
      player.prevSegment = player.segment;
      player.prevProgress = player.progress;
      player.prevLap = player.lap;
      player.slideDir = 0;
      RaceCar.gearIndex = 1;
      player.active = true;
      RaceCar.trailAnim = -1;
      markDirty(mirrorX);
      aiCars = new RaceCar[2];
      for (int i = 0; i < 2; i++)
        aiCars[i] = new RaceCar(4);
      int currentSegment = 0;
      rival = new RaceCar(1);
      rival.copyFrom(player);
      // The camera starts as a copy of the player, and then dims[5] is halved; the boss entry gets
      // the same halving.
      rival.specs[5] >>= 1;
      bossData = new RaceCar(3);
      readStageHeader(4, bossData);
      bossData.specs[5] >>= 1;
      // Layers 1, 7 and mirrorX are flagged here, 0 in step 9 and 10 and 11 in step 10. Step 12
      // loads them from the archive opened just below.
      markDirty(1);
      markDirty(7);
      layerCursor = 0;
      MathUtil.openArchive("/8");
      break;
    case 12:
      if (boolFlags[layerCursor])
        loadLayer(layerCursor, false);
      layerCursor++;
      // While layers remain, loadStep is stepped back so that this step runs again for the next
      // layer. After the thirteenth layer the cursor resets and the archive from step 11 is
      // closed.
      if (layerCursor >= 13) {
        layerCursor = 0;
        MathUtil.closeArchive();
      } else
        step--;
      break;
    case 14:
      // Uses layers 0, 1, 10 and 11, which earlier steps flagged and step 12 loaded. Layer 11
      // builds two palettes, the others one.
      buttons[1].buildImages(0, 0, -1, -1);
      buttons[1].releaseBuffers();
      buttons[0].buildImages(0, 0, -1, -1);
      buttons[0].releaseBuffers();
      buttons[11].buildImages(0, 0, -1, -1);
      buttons[11].buildImages(1, 0, -1, -1);
      buttons[11].releaseBuffers();
      buttons[10].buildImages(0, 0, -1, -1);
      buttons[10].releaseBuffers();
      focusLayer = buttons[10];
      RaceCar.markerSprite = buttons[10];
      RaceCar.playerSprite = buttons[mirrorX];
      RaceCar.copSprite = buttons[1];
      RaceCar.effectSprite = buttons[0];
      break;
    case 15:
      int newIndex;
      // Picks a random palette for the player's sheet. If it matches the one stored for
      // inputState[0], it moves to the next one, wrapping modulo heading. Example: heading 4,
      // stored 2, draw 2 gives 3.
      if ((newIndex = MathUtil.randomInt(0, player.model)) == categoryNames[selection[0]][0])
        newIndex = (newIndex + 1) % player.model;
      SpriteSheet g = buttons[mirrorX];
      g.currentPalette = newIndex;
      g.buildImages(newIndex, 0, -1, -1);
      // The buffers are kept here, so that step 16 can build the sheet again with the stored
      // palette and then free them.
      createScaledImages(0, mirrorX, player.altSprite ? 0 : 2, 3);
      createScaledImages(1, mirrorX, player.altSprite ? 0 : 3, 3);
      break;
    case 16:
      g = buttons[mirrorX];
      newIndex = categoryNames[selection[0]][0];
      g.currentPalette = newIndex;
      g.buildImages(newIndex, 0, -1, -1);
      g.releaseBuffers();
      break;
    case 19:
      setupEnemyLayers(true);
      break;
    case 20:
      g = buttons[7];
      g.buildImages(0, 0, -1, -1);
      g.releaseBuffers();
      // Keeps only frames 0 and 1 of the current palette and drops every other frame image.
      for (int index = 0; index < g.frameCount; index++)
        if (index < 0 || index > 1)
          g.images[g.currentPalette][index] = null;
      break;
    case 21:
      maxFuel = 4096;
      scaleCharacter(player, levelSpawns);
      break;
    case 23:
      MathUtil.finishLoading();
      break;
    case 24:
      resetRace();
      // boolFlags is dropped once loading ends, so markDirty must not be called again until step 1
      // allocates it anew.
      boolFlags = null;
      break;
    case 26:
      return false;
    }
    return true;
  }

  /**
   * Drops every race-side array, sprite and car. For nested arrays it clears the inner entries
   * before the outer reference. The null checks let it run even when the race load never reached
   * the step that allocates a given structure.
   */
  private static void releaseResources() {
    fogRange = null;
    MathUtil.releaseTable(0);
    MathUtil.releaseTable(1);
    projSegment = null;
    colOffsets = null;
    colStarts = null;
    colEnds = null;
    edgeX = null;
    colCosts = null;
    edgeZ = null;
    clipLeft = null;
    clipRight = null;
    clipTop = null;
    clipBottom = null;
    clipScratch = null;
    laneCounts = null;
    actorFlags = null;
    if (actorGrid != null) {
      for (int index = 0; index < actorGrid.length; index++)
        actorGrid[index] = null;
      actorGrid = null;
    }
    if (activeObjects != null) {
      for (int index = 0; index < activeObjects.length; index++)
        activeObjects[index] = null;
      activeObjects = null;
    }
    actorX = null;
    actorY = null;
    actorZ = null;
    hudImage = null;
    curveX = null;
    curveY = null;
    mapData = null;
    actorTypes = null;
    animIds = null;
    animFrames2 = null;
    linkCosts = null;
    linkFlags = null;
    if (enemyData != null) {
      for (int index = 0; index < enemyData.length; index++)
        enemyData[index] = null;
      enemyData = new short[0][];
    }
    if (enemyLinks != null) {
      for (int index = 0; index < enemyLinks.length; index++)
        enemyLinks[index] = null;
      enemyLinks = null;
    }
    paletteIndex = null;
    paletteColors = null;
    cellIndices = null;
    cellFlags2 = null;
    groupSizes = null;
    groupBounds = null;
    if (groupFrames != null) {
      for (int index = 0; index < groupFrames.length; index++)
        if (groupFrames[index] != null) {
          for (int i = 0; i < groupFrames[index].length; i++)
            groupFrames[index][i] = null;
          groupFrames[index] = null;
        }
      groupFrames = null;
    }
    animXs = null;
    animYs = null;
    animZs = null;
    RaceCar.markerSprite = null;
    RaceCar.playerSprite = null;
    RaceCar.copSprite = null;
    RaceCar.effectSprite = null;
    focusLayer = null;
    if (player != null) {
      player.release();
      player = null;
    }
    if (bossData != null) {
      bossData.release();
      bossData = null;
    }
    if (rival != null) {
      rival.release();
      rival = null;
    }
    if (aiCars != null) {
      for (int index = 0; index < aiCars.length; index++)
        if (aiCars[index] != null) {
          aiCars[index].release();
          aiCars[index] = null;
        }
      aiCars = null;
    }
    if (RaceCar.roster != null) {
      for (int index = 0; index < RaceCar.roster.length; index++)
        RaceCar.roster[index] = null;
      RaceCar.roster = null;
    }
    if (offsetTable != null) {
      for (int index = 0; index < offsetTable.length; index++)
        offsetTable[index] = null;
      offsetTable = null;
    }
    if (fontGlyphs != null) {
      for (int index = 0; index < fontGlyphs.length; index++)
        fontGlyphs[index] = null;
      fontGlyphs = null;
    }
    if (attrTable != null) {
      for (int index = 0; index < attrTable.length; index++)
        attrTable[index] = null;
      attrTable = null;
    }
    backBuffer3 = null;
    fogGraphics = null;
    MathUtil.cleanup();
    for (int i = 0; i < 13; i++)
      clearLayer(i);
    itemIds = null;
    hitMap = null;
    columnFlags = null;
    RaceCar.flameOffsetX = null;
    RaceCar.flameOffsetY = null;
    RaceCar.flameFrames = null;
    RaceCar.flameFlips = null;
  }

  /**
   * Replaces the current alert when none is active or when the new priority is at least the
   * current one, so among equal priorities the later call wins. x and y are not used.
   */
  static void setAlert(int id, int x, int y, int priority) {
    if (barX <= 0 || panelHeight <= priority) {
      panelHeight = priority;
      barX = id;
    }
  }

  /**
   * Clears the alert, so that the next setAlert is always accepted, and moves the origin back to
   * 0,0.
   */
  private static void resetTranslate() {
    barX = 0;
    translateOrigin(0, 0);
  }

  /**
   * Graphics.translate adds to the translation already in place, so only the difference from the
   * tracked origin is applied. Example: from (10,5) to (0,0) it calls translate(-10,-5).
   */
  private static void translateOrigin(int x, int y) {
    graphics.translate(x - originX, y - originY);
    originX = x;
    originY = y;
  }

  static void setClipDefault() {
    setClipRect(0, 20, 128, 112);
  }

  /**
   * Coordinates are absolute; subtracting the origin undoes the current translation. Once
   * screenPhase reaches 46, the clip is left as it is.
   */
  private static void setClipRect(int x, int y, int w, int h) {
    if (state < 46)
      graphics.setClip(x - originX, y - originY, w, h);
  }

  /**
   * The colour is set before drawLineSet, so its lines are drawn in that colour.
   */
  private static void drawStartupBar() {
    graphics.setColor(16711680);
    drawLineSet(2, 153, 9, 153, 5, 158);
  }

    /*
     * Draws the in-race screen of a 128x160 full-screen canvas: the header and footer bands, a HUD
     * whose parts are repainted from dirty bits in redrawFlags, a progress bar with a boost span,
     * dialog boxes, message bands, and the perspective projection of the next track segments. All
     * state is static and shared. renderFrame reads values such as player, counters, itemScores, the
     * mode in difficulty2 and the cooldown/messageId pair, and clears each redrawFlags bit once its
     * element is painted. projectTrack fills per-slot arrays indexed 0..8 with camera-relative and
     * screen-space results. graphics must be set before any draw method runs, since it starts as null.
     */
    private static void drawScene() {

        graphics.setClip(0, 0, 128, 160);
        translateOrigin(0, 0);
        // bit mask selecting which HUD elements may be redrawn this frame
        int j2 = 1 << frameCounter % 6;
        setClipRect(0, 0, 128, 160);

        // Full redraw: forcing 0x40 into j2 makes every staggered check below pass this frame,
        // because each gate mask includes 0x40.
        if (needsRedraw) {
            j2 |= 0x40; // 64
            graphics.setColor(colorA);
            fillClippedRect(0, 0, 128, 20);
            graphics.setColor(dialogStyle);
            fillClippedRect(0, 132, 128, 28);
            graphics.setColor(16777215);
            graphics.drawLine(0, 19, 128, 19);

            drawStartupBar();

            // In modes 2 and 3 the rank icons move left from x 31 and 42 to x 1 and 12, and the
            // frame at x 25 is omitted.
            if (raceMode != 3 && raceMode != 2) {
                focusLayer.drawFrame(graphics, 25, 16, 10, 0);
            }

            int j3 = 31;

            if (raceMode == 3 || raceMode == 2) {
                j3 = 1;
            }

            focusLayer.drawFrame(graphics, 24, j3, 1, 0);

            j3 = 42;

            if (raceMode == 3 || raceMode == 2) {
                j3 = 12;
            }

            focusLayer.drawFrame(graphics, 15 + lapCount, j3, 10, 0);

            if (raceMode == 0 || raceMode == 1) {
                buttons[11].currentPalette = 0;
                buttons[11].drawFrame(graphics, 0, 70, 10, 0);
            }

            drawString(useMetric ? 59 : 60, 0, 102, 142, 20);
            drawString(61, 0, 12, 135, 20);
            // Marks the HUD elements dirty so the gated blocks below repaint them over the next
            // six frames; mode 1 also gets bit 0x20, and modes 0 and 1 get the gauge fill bit 4.
            eventFlags = 328184;

            if (raceMode == 1) {
                eventFlags |= 0x20;
            }

            if (raceMode == 0 || raceMode == 1) {
                eventFlags |= 4;
            }
        }

        // Mode 3: the top timer shows itemScores[20] and the second row shows
        // counters[initialRank], using index 2 when initialRank is 3 or more, with label text 62
        // plus that index; palette 3 is restored to 0 afterwards.
        if (raceMode == 3) {
            drawTimer(results[20], 0, 66, 1, 24, true, colorA);
            fonts[0].currentPalette = 3;
            int k2 = initialRank;
            if (initialRank >= counters.length) {
                k2 = 2;
            }
            drawTimer(counters[k2], 0, 66, 10, 24, true, colorA);
            // The label area is cleared from 66 plus fonts[0].textMetrics[3] to the right edge
            // first, so a shorter label leaves nothing of the previous one.
            int k3 = 66 + fonts[0].textMetrics[3];
            graphics.setColor(colorA);
            fillClippedRect(k3, 10, 128 - k3, fonts[0].textMetrics[2]);
            drawString(62 + k2, 0, k3, 10, 20);
            fonts[0].currentPalette = 0;
        }

        if (raceMode == 2) {
            drawTimer(bestTime2 + results[19], 0, 66, 1, 24, true, colorA);
            fonts[0].currentPalette = 3;
            // The index counts down from the end: with three counters, initialRank 0 or 1 gives 2,
            // 2 gives 1, and 3 or more gives 0; the label id 64 - l2 runs the other way.
            int l2 = counters.length - 1 - initialRank + 1;
            if (initialRank >= counters.length) {
                l2 = 0;
            } else if (l2 >= counters.length - 1) {
                l2 = counters.length - 1;
            }
            drawTimer(counters[l2], 0, 66, 10, 24, true, colorA);
            int i3 = 66 + fonts[0].textMetrics[3];
            graphics.setColor(colorA);
            fillClippedRect(i3, 10, 128 - i3, fonts[0].textMetrics[2]);
            drawString(64 - l2, 0, i3, 10, 20);
            fonts[0].currentPalette = 0;
        }

        // Each element below repaints only when its dirty bit is set and j2 matches its gate, so
        // the work spreads over the six-frame cycle.
        if (eventFlags != 0) {
            graphics.setColor(colorA);
            // Example: frameCounter 7 gives 7 % 6 = 1 and j2 = 2, so on that frame only this gauge
            // group may repaint.
            if ((j2 & 0x42) != 0) {
                if ((eventFlags & 2) != 0) {
                    buttons[11].currentPalette = 0;
                    buttons[11].drawFrame(graphics, 0, 70, 10, 0);
                    eventFlags = eventFlags & -3;
                }
                if ((eventFlags & 4) != 0) {
                    int k3 = buttons[11].getFrameWidth(0);
                    int i4;
                    // The fill redraws buttons[11] frame 0 in palette 1 under a clip i4 pixels
                    // wide, where i4 = accumulator * frameWidth / 250; for a 50-px frame,
                    // accumulator 125 gives 25 px and 250 shows it whole. A result of 0 draws
                    // nothing but still clears the bit.
                    if ((i4 = accumulator * k3 / 250) > 0) {
                        graphics.setClip(70, 0, i4, 20);
                        buttons[11].currentPalette = 1;
                        buttons[11].drawFrame(graphics, 0, 70, 10, 0);
                        // Restores the full-screen clip so later drawing is not cut to the gauge.
                        graphics.setClip(0, 0, 128, 160);
                    }
                    eventFlags = eventFlags & -5;
                }
            }
            if ((eventFlags & 8) != 0) {
                if ((j2 & 0x44) != 0) {
                    int l3 = raceMode != 3 && raceMode != 2 ? 31 : 1;
                    fillClippedRect(l3, 10, 6, 7);
                    // Draws frame 16 + rank - 1 with rank clamped to 1..rankCount: rank 0 draws
                    // frame 16, and rank 9 with rankCount 4 draws frame 19.
                    focusLayer.drawFrame(graphics, 16 + Math.min(Math.max(player.lap, 1), lapCount) - 1, l3, 10, 0);
                    eventFlags = eventFlags & -9;
                }
            }
            if (raceMode != 2 && raceMode != 3) {
                if ((eventFlags & 0x10) != 0 && (j2 & 0x48) != 0) {
                    int j4 = 0;
                    fillClippedRect(1, 2, 14, 15);
                    if (raceMode == 1) {
                        // Counts how many of the first mapHeight cars have a positive
                        // carStats[...][0]; the frame grows with the number that do not, so
                        // mapHeight 4 with 3 positive gives frame 7.
                        for (int j5 = 0; j5 < mapHeight; j5++) {
                            if (RaceCar.roster[j5][0] > 0) j4++;
                        }
                        focusLayer.drawFrame(graphics, 6 + mapHeight - j4, 1, 2, 0);
                    } else {
                        focusLayer.drawFrame(graphics, 7 + initialRank, 1, 2, 0);
                    }
                    eventFlags = eventFlags & -17;
                }
            }
            if (raceMode != 2 && raceMode != 3) {
                if ((eventFlags & 0x20) != 0 && (j2 & 0x48) != 0) {
                    int k4 = raceMode == 1 ? 15 : 16;
                    fillClippedRect(21, 10, 6, 7);
                    focusLayer.drawFrame(graphics, k4 + mapHeight, 21, 10, 0);
                    eventFlags = eventFlags & -33;
                }
            }
            if ((eventFlags & 0x40) != 0 && (j2 & 0x50) != 0) {
                fillClippedRect(72, 1, 52, 9);
                drawNumber(reward, 58, 0, 0, 124, 1, 24);
                eventFlags = eventFlags & -65;
            }
            // While cooldown is positive the message is redrawn every frame; cooldown is not
            // decreased here, and messageId -1 draws no text.
            if (cooldown > 0) {
                if (messageId != -1) {
                    if (raceMode != 5 || messageId != 33) {
                        drawString(messageId, 0, 64, 24, 17);
                    }
                    if (raceMode == 5 && messageId == 33) {
                        // Mode 5 message 33 appends a distance: relativeDistance >> 10, times 10,
                        // and with useMetric times 914/1000 and unit text 56, otherwise unit text
                        // 57. For example, 10240 gives 10, then 100, then 91 with useMetric.
                        int k6 = player.distanceTo(rival);
                        int i5;
                        int l4 = k6 >> 10;
                        if (useMetric) {
                            l4 = (l4 *= 10) * 914 / 1000;
                            i5 = 56;
                        } else {
                            l4 *= 10;
                            i5 = 57;
                        }
                        drawText(MathUtil.getString(messageId) + formatNumber(l4, i5, 0), 0, 64, 24, 17);
                    }
                }
                // Bit 1 is cleared on every frame with an active cooldown, whether or not text was
                // drawn.
                eventFlags = eventFlags & -2;
            }
        }
        if ((eventFlags & 0x10000) != 0 && (j2 & 0x60) != 0) {
            graphics.setColor(dialogStyle);
            fillClippedRect(84, 142, 16, 9);
            fonts[0].currentPalette = 1;
            // The speed readout clears x 84..100 in colorB first, draws its digits in palette 1,
            // and resets the palette to 0 afterwards.
            int i6 = scaleByMode(player.speed);
            drawNumber(i6, -1, 0, 0, 100, 142, 24);
            fonts[0].currentPalette = 0;
            eventFlags = eventFlags & 0xfffeffff;
        }
        // The progress bar is drawn every frame, outside the dirty-bit scheme.
        drawSpeedBar();

        // carSteer counts down by frameTime and may end below zero; drawBackgroundAt(14, 37) runs
        // only while it is positive.
        if (carSteer > 0) {
            carSteer -= frameTime;
            graphics.setClip(0, 0, 128, 160);
            drawBackgroundAt(14, 37);
        }
    }

    /**
     * An id of -1 clears both message bands without text; any other id is looked up and centred on
     * row 13 before the startup bar is drawn.
     */
    private static void showStatusById(int i) {
        drawMessage(i == -1 ? null : MathUtil.getString(i), 13);
        drawStartupBar();
    }

    /**
     * Blacks out the top 26 rows and the bottom 33 (from y 127), then centres s at (64, i). With
     * endFlag, a second line with string 46 and bulletY goes 127 rows lower, so i = 13 puts it at
     * y 140 inside the bottom band. A null s only clears.
     */
    private static void drawMessage(String s, int i) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        fillClippedRect(0, 0, 128, 26);
        fillClippedRect(0, 0x7f, 128, 33);
        if (s != null) {
            drawText(s, 0, 64, i, 3);
            if (endFlag) {
                drawString(46, 0, 49, i + 160 - 33, 3);
                drawNumber(bulletY, 58, 0, 0, 84, i + 160 - 33, 3);
            }
        }
    }

    private static void drawSpeedBar() {

        // Nothing in this method paints the span from x 17 up to the fill end, so that part stays
        // as focusLayer frame 0 draws it.
        focusLayer.drawFrame(graphics, 0, 12, 146, 0);

        // bar positions are in 20.12 fixed point
        int maxSpeed = 168 * 1024;
        // fillPixels maps progress/itemCount onto the 42-px bar (168*1024 >> 12), so itemCount
        // must be nonzero. With progress 1 and itemCount 2, the fill ends at x 17 + 21 = 38 and
        // barEnd is 59.
        int fillPixels = maxSpeed * fuel / maxFuel;
        int barStart = (17 << 12) + fillPixels;
        int barEnd = (17 << 12) + maxSpeed;

        if (RaceCar.boostTimer > 0) {
            // The boost span is as wide as 1024 * boostTimer / 20000 extra progress units would
            // be, clamped so it never passes barEnd; barStart then moves past it.
            int boostWidth = maxSpeed * 1024 / maxFuel * RaceCar.boostTimer / 20000;
            if (barStart > barEnd) {
                barStart = barEnd;
            }
            if (barStart + boostWidth > barEnd) {
                boostWidth = barEnd - barStart;
            }

            drawSlantedBands(barStart >> 12, 147, boostWidth >> 12, 4, barColors[1]);
            barStart += boostWidth;

            if (barStart > barEnd) {
                barStart = barEnd;
            }

        }

        // remaining always equals barEnd - barStart, the unfilled rest; with no boost and progress
        // 1 of 2 it spans x 38 to 59.
        int remaining = maxSpeed - (barStart - (17 << 12));
        if (barStart + remaining > barEnd) {
            remaining = barEnd - barStart;
        }
        drawSlantedBands(barStart >> 12, 147, remaining >> 12, 4, barColors[0]);
    }

    /**
     * Centres a box of i text rows plus a 15-px footer, height 15*(i+1)+4, so i = 3 gives 64 px at
     * top 48. A negative k or l omits that footer label (k on the right, l on the left). Returns
     * top; rows are 15 px apart, the spacing fillRowBox uses.
     */
    private static int drawDialog(int i, int j, int k, int l) {
        int j1 = 15 * (i + 1) + 4;
        int top = (160 - j1) / 2;
        graphics.setColor(j);
        fillClippedRect(3, top, 122, j1);
        graphics.setColor(16777215);
        graphics.drawRect(3, top, 121, j1 - 1);
        graphics.drawLine(3, top + j1 - 15, 124, top + j1 - 15);
        if (k >= 0) {
            drawString(k, 0, 116, top + j1 - 7, 10);
        }
        if (l >= 0) {
            drawString(l, 0, 12, top + j1 - 7, 6);
        }
        return top;
    }

    /**
     * Fills row j of a box whose top is i at y = i + 15*j, 14 px tall with a 1-px black outline,
     * leaving a 1-px gap before the next row.
     */
    private static void drawHighlightBar(int i, int j, int k) {
        graphics.setColor(k);
        graphics.fillRect(8, i + j * 15, 112, 14);
        graphics.setColor(0);
        graphics.drawRect(8, i + j * 15, 111, 13);
    }

    /**
     * Paints rows 0, 2, ..., 158 in colour i and leaves the odd rows unchanged.
     */
    private static void drawScanlines(int i) {
        graphics.setColor(i);
        for (int j = 0; j < 160; j += 2) {
            graphics.fillRect(0, j, 128, 1);
        }
    }

    /**
     * Projects the next 8 track segments, plus the end point after them, to screen coordinates.
     * <p>
     * For each segment the world-space position and direction are stored, and, when the far end
     * lies at depth 500 or more, its screen position, projected road width and projection scale.
     * A near end closer than depth 500 is clipped to that depth.
     * Perspective formula: screenY = horizon - (worldY * projScale / depth)
     * The projected width is clamped to the range -150..800.
     */
    private static void projectTrack() {
        int z = 0;
        int x = 0;
        int y = 0;
        // Starts at the camera's segment, heading and slope; the accumulators begin at the negated
        // camera position, so every point is camera-relative.
        int segmentIndex = cameraSegment;
        int angleAccum = cameraAngle;
        int nextAngle = curveY[segmentIndex] - brakeAmount;
        int accumOffset = -cameraHeight;
        int accumStart = -cameraPitch;
        int accumEnd = -cameraDistance;
        // lean is the player's progress times its segment's slope term, plus one full step of the
        // camera segment when the two segments differ; together with cameraOffset it lowers the
        // starting height.
        int lean = player.progress * MathUtil.sine(512 - (curveY[player.segment] - brakeAmount)) >> 12;
        if (player.segment != cameraSegment) {
            lean += MathUtil.sine(512 - (curveY[cameraSegment] - brakeAmount)) << 10 >> 12;
        }
        accumEnd -= lean + cameraOffset;
        int halfTrack = lanePos << 1;
        int i;
        // Eight slots; each records its segment's start accumulators and direction terms, then
        // advances the accumulators to the segment's far end.
        for (i = 0; i < 8; i++) {
            laneCounts[i] = 0;
            actorFlags[i] = 0;
            int curSinAngle = -MathUtil.sine(512 - angleAccum);
            clipLeft[i] = angleAccum;
            int curSinPitch = MathUtil.sine(angleAccum) * MathUtil.sine(nextAngle) >> 12;
            int curCosPitch = MathUtil.sine(512 - nextAngle);
            projSegment[i] = segmentIndex;
            colOffsets[i] = accumOffset;
            colStarts[i] = accumStart;
            colEnds[i] = accumEnd;
            edgeX[i] = curSinAngle;
            colCosts[i] = curSinPitch;
            edgeZ[i] = curCosPitch;
            int x1 = accumOffset - lanePos;
            int z1 = accumStart;
            int y1 = accumEnd;
            // Each component steps by its direction term << 10 >> 12, a quarter of the raw sine
            // value.
            accumOffset += curSinAngle << 10 >> 12;
            accumStart += curSinPitch << 10 >> 12;
            accumEnd += curCosPitch << 10 >> 12;
            // Going by use rather than names, x now holds the far end's depth, z its lateral
            // position and y its height; for the near end, z1 is depth, x1 lateral and y1 height.
            z = accumOffset - lanePos;
            x = accumStart;
            y = accumEnd;
            clipRight[i] = 0;
            actorZ[i] = 0;
            // Only segments whose far end reaches depth 500 are projected; otherwise actorZ and
            // clipRight stay 0, marking the slot as not projected.
            if (x >= 500) {
                if (z1 < 500) {
                    // Linear interpolation to depth 500: with z1 = 100 and a far depth of 900, x1
                    // and y1 move halfway toward the far end.
                    x1 = (z - x1) * (500 - z1) / (x - z1) + x1;
                    y1 = (y - y1) * (500 - z1) / (x - z1) + y1;
                    z1 = 500;
                }
                // The scale comes from the near end after clipping, whose depth is at least 500,
                // so the division never divides by zero.
                int localProjScale = (focalLength << 12) / z1;
                int screenX = 64 + (x1 * localProjScale >> 12);
                int screenY = horizonLine - (y1 * localProjScale >> 12);
                int screenZ = halfTrack * localProjScale >> 12;
                // Rounds an odd screenY up to the next even value: 37 becomes 38, and 38 stays 38.
                screenY = screenY + 1 & -2;
                // When the width is clamped, screenX shifts by half the amount removed; above 800
                // it also adds excess * cameraHeight / (2 * lanePos), so lanePos must be nonzero.
                if (screenZ < -150) {
                    screenX += screenZ + 150 >> 1;
                    screenZ = -150;
                } else if (screenZ > 800) {
                    int excess = screenZ - 800;
                    screenX += (excess >> 1) + excess * cameraHeight / (lanePos << 1);
                    screenZ = 800;
                }
                actorX[i] = screenX;
                actorY[i] = screenY;
                actorZ[i] = screenZ;
                clipRight[i] = localProjScale;
            }
            segmentIndex++;
            // The track is a loop: the index wraps to 0 after trackLength - 1.
            if (segmentIndex >= trackLength) {
                segmentIndex = 0;
            }
            // The heading accumulates the next segment's cosTable2 entry, while the slope is read
            // fresh from posY.
            angleAccum += curveX[segmentIndex];
            nextAngle = curveY[segmentIndex] - brakeAmount;
        }
        // Slot 8 receives the end point of the last segment, so these arrays need at least 9
        // entries; it is projected at any nonzero depth without clipping, and only the lower width
        // limit applies. A zero depth leaves actorZ[8] at 0.
        if (x != 0) {
            int localProjScale = (focalLength << 12) / x;
            int screenX = 64 + (z * localProjScale >> 12);
            int screenY = horizonLine - (y * localProjScale >> 12);
            int screenZ = halfTrack * localProjScale >> 12;
            screenY = screenY + 1 & -2;
            colOffsets[i] = accumOffset;
            colStarts[i] = accumStart;
            colEnds[i] = accumEnd;
            if (screenZ < -150) {
                screenX += screenZ + 150 >> 1;
                screenZ = -150;
            }
            actorX[i] = screenX;
            actorY[i] = screenY;
            actorZ[i] = screenZ;
            clipRight[i] = localProjScale;
        } else {
            actorZ[i] = 0;
        }
    }

    /*
     * Draws a pseudo-3D road view and advances one game tick on a Nokia full-screen canvas. renderRoad
     * walks eight projected slices from near to far, starting at cameraSegment. For each slice it
     * reads screen x, y and width from actorX, actorY and actorZ, and segment flags from mapData and
     * cellFlags2. It then paints walls, roadside bands, ground and two-pixel road rows, narrowing a
     * horizontal clip window and an unpainted bottom row as it goes. updateGame moves the player,
     * camera, boss and AI cars and resolves hits. It then recomputes the rank and smooths the camera
     * values (cameraSegment, centering, brakeAmount, bgOffset, fadeLevel) that rendering reads.
     */
	/**
	 * actorCount is reused here as the lowest screen row still unpainted; it starts at 132 and
	 * each drawn strip raises it, so farther slices only paint above nearer ones. clipLeft and
	 * clipWidth form the horizontal window that walls leave open, and each slice saves its own
	 * window in clipBottom and clipScratch.
	 */
	private static void renderRoad() {
		int prevLeftLanes = 0;
		int prevRightLanes = 0;
		int leftEdge = 0;
		int rightEdge = 0;
		int inGroup = 0;
		int drawLeft = 0;
		int drawRight = 0;
		int segment = cameraSegment;
		actorCount = 132;
		int topY = 132;
		int clipLeft = 0;
		int clipWidth = 128;
		int clipEnd = 128;
		graphics.setColor(16711680);
		// Each slice also reads index slice + 1, so the projected arrays need nine entries. A
		// slice with zero width is skipped, but segment still advances so segments stay aligned
		// with slices.
		for(int slice = 0; slice < 8; slice++) {
			int leftDone = 0;
			int rightDone = 0;
			if(actorZ[slice] == 0) {
				if(++segment >= trackLength) {
					segment = 0;
				}
			} else {
				clipTop[slice] = topY;
				clipBottom[slice] = clipLeft;
				clipScratch[slice] = clipWidth;
				int nearBaseX = actorX[slice];
				int nearY = actorY[slice];
				int nearBaseWidth = actorZ[slice];
				int farBaseX = actorX[slice + 1];
				int farY = actorY[slice + 1];
				int farBaseWidth = actorZ[slice + 1];
				// lanes cut away on the left and right of this segment
				int leftLanes = mapData[segment] >> 2 & 3;
				int rightLanes = mapData[segment] >> 4 & 3;
				int nearX;
				int farX;
				int nearWidth;
				int farWidth;
				// There are three cases: nothing cut, every lane cut (the road collapses to zero
				// width at its centre), or whole lanes trimmed. For example, with flagCount 4,
				// width 100 and one lane cut on each side, the lane width is 25, x moves right by
				// 25 and the width becomes 50.
				if(leftLanes <= 0 && rightLanes <= 0) {
					nearX = nearBaseX;
					farX = farBaseX;
					nearWidth = nearBaseWidth;
					farWidth = farBaseWidth;
				} else if(leftLanes + rightLanes >= flagCount) {
					nearX = nearBaseX + (nearBaseWidth >> 1);
					farX = farBaseX + (farBaseWidth >> 1);
					nearWidth = 0;
					farWidth = 0;
				} else {
					int nearLaneWidth = nearBaseWidth / flagCount;
					int farLaneWidth = farBaseWidth / flagCount;
					int nearOffset = nearLaneWidth * leftLanes;
					int farOffset = farLaneWidth * leftLanes;
					nearX = nearBaseX + nearOffset;
					nearWidth = nearBaseWidth - (nearOffset + nearLaneWidth * rightLanes);
					farX = farBaseX + farOffset;
					farWidth = farBaseWidth - (farOffset + farLaneWidth * rightLanes);
				}
				int farSpan = farWidth;
				// A change in the lane cut starts a new group, so the next wall or band picks its
				// sides again.
				if(leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
					inGroup = 0;
				}
				prevLeftLanes = leftLanes;
				prevRightLanes = rightLanes;
				byte cellFlags = cellFlags2[segment];
				// Slices are drawn only when the near edge is at or below row 20, where every fill
				// starts, and the far edge is no lower than 132.
				if(nearY >= 20 && farY <= 132) {
					// wall segment: fill the side columns up to the top of the view
					if((cellFlags & 0xc0) == 128) {
						// Sides are chosen from flag bits 1 and 2 only at the first segment of a
						// group; later segments reuse drawLeft and drawRight.
						if(inGroup == 0) {
							drawLeft = (cellFlags & 1) != 0 ? 1 : 0;
							drawRight = (cellFlags & 2) != 0 ? 1 : 0;
						}
						int color = (segment & 1) == 0 ? animSpeed : animTime;
						graphics.setColor(color);
						int bottom = actorCount;
						if(drawLeft != 0) {
							int spanStart;
							int spanEnd;
							if(nearX < farX) {
								spanStart = nearX;
								spanEnd = farX;
							} else {
								spanStart = farX;
								spanEnd = nearX;
								if(nearX > clipLeft) {
									clipScratch[slice] += clipBottom[slice] - spanEnd;
									clipBottom[slice] = spanEnd;
								}
							}
							if(spanEnd > clipEnd) {
								spanEnd = clipEnd;
							}
							if(spanEnd > clipLeft) {
								// The first segment of a group, or the nearest slice, stretches
								// the left wall out to screen column 0.
								if(inGroup == 0 || slice == 0) {
									spanStart = 0;
								}
								if(spanStart < clipLeft) {
									spanStart = clipLeft;
								}
								graphics.fillRect(spanStart, 20, spanEnd - spanStart, bottom - 20);
								// clipLeft moves to the wall's inner edge and clipWidth shrinks by
								// the same amount, so farther slices cannot draw over the wall.
								clipWidth += clipLeft - spanEnd;
								clipLeft = spanEnd;
							}
							leftDone = 1;
						}
						if(drawRight != 0) {
							int spanEnd = nearX + nearWidth;
							int spanStart;
							if((spanStart = farX + farSpan) > spanEnd) {
								int swap = spanEnd;
								spanEnd = spanStart;
								spanStart = swap;
								if(swap < clipEnd) {
									clipScratch[slice] = spanStart - clipBottom[slice];
								}
							}
							if(spanStart < clipLeft) {
								spanStart = clipLeft;
							}
							if(spanStart < clipEnd) {
								// This mirrors the left wall: it reaches column 128, and clipWidth
								// is cut so the window ends where this wall begins.
								if(inGroup == 0 || slice == 0) {
									spanEnd = 128;
								}
								if(spanEnd > clipEnd) {
									spanEnd = clipEnd;
								}
								graphics.fillRect(spanStart, 20, spanEnd - spanStart, bottom - 20);
								clipWidth = spanStart - clipLeft;
							}
							rightDone = 1;
						}
						inGroup = 1;
					}
					// clipEnd is recomputed because either wall may have changed the window.
					clipEnd = clipLeft + clipWidth;
					// When the far edge projects lower than the near edge, no rows are drawn; only
					// topY is updated.
					if(nearY < farY) {
						if(nearY < topY) {
							topY = nearY + 1;
						}
						clipTop[slice] = topY;
					} else if(nearY >= farY) {
						int rowY = nearY;
						int limit;
						// The start row is clamped to two rows above the painted area, or to 130,
						// so rows never overdraw nearer slices.
						if(nearY >= actorCount) {
							limit = actorCount - 2;
							rowY = limit;
						} else if(rowY >= 132) {
							limit = 130;
							rowY = limit;
						}
						if(farY < 20) {
							farY = 20;
						}
						// Nothing is drawn when this slice's saved window has no width.
						if(rowY >= farY && clipScratch[slice] > 0) {
							int groundColor = (segment & 1) == 0 ? colorF : colorG;
							// roadside band segment
							if((cellFlags & 0xc0) == 64) {
								int sideIndex = cellFlags & 0xf;
								int sideColor = columnFlags[sideIndex][segment & 1];
								int sideWidth = itemIds[sideIndex];
								int farScale = clipRight[slice + 1];
								// Band edges are set only at the start of a group. After that,
								// each slice starts from the previous far edge kept in leftEdge
								// and rightEdge, so the band stays continuous. sideWidth is scaled
								// by clipRight >> 12; for example, 40 * 2048 >> 12 gives 20
								// pixels.
								if(inGroup == 0) {
									drawLeft = 0;
									drawRight = 0;
									byte sideFlags = hitMap[sideIndex];
									int nearExtra = sideWidth * clipRight[slice] >> 12;
									if((sideFlags & 1) != 0) {
										leftEdge = nearX - nearExtra;
										drawLeft = 1;
									}
									if((sideFlags & 2) != 0) {
										rightEdge = nearX + nearWidth + nearExtra;
										drawRight = 1;
									}
									inGroup = 1;
								}
								int farExtra = sideWidth * farScale >> 12;
								int leftLimit = 0;
								int doneFlag;
								// With the road fully cut away, the band fills the whole width
								// between farY and nearY, and both sides count as done.
								if(nearWidth == 0 && farSpan == 0) {
									graphics.setColor(sideColor);
									graphics.fillRect(0, farY, 128, nearY - farY);
									doneFlag = leftDone = 1;
									rightDone = doneFlag;
								} else {
									if(drawLeft != 0) {
										int prevEdge = leftEdge;
										int newEdge;
										leftEdge = newEdge = farX - farExtra;
										drawClippedBandRight(prevEdge, newEdge, nearX + 4, farX + 4, nearY, farY, clipLeft, groundColor, sideColor);
										leftDone = 1;
										// leftLimit is handed to the right band; it stays 0 when
										// no left band was drawn.
										leftLimit = Math.max(nearX, farX);
									}
									if(drawRight != 0) {
										int prevEdge = rightEdge;
										int newEdge;
										rightEdge = newEdge = farX + farSpan + farExtra;
										drawClippedBandLeft(prevEdge, newEdge, nearX + nearWidth - 4, farX + farSpan - 4, nearY, farY, leftLimit, clipEnd, groundColor, sideColor);
										doneFlag = 1;
										rightDone = doneFlag;
									}
								}
							}
							// A side not covered by a wall or band gets plain ground from the clip
							// window to the road edge, overlapping the road by 4 pixels.
							if(leftDone == 0) {
								int edge = Math.max(nearX, farX) + 4;
								int min = Math.min(edge, clipEnd);
								if(clipLeft < min) {
									graphics.setColor(groundColor);
									graphics.fillRect(clipLeft, farY, min - clipLeft, nearY - farY);
								}
							}
							if(rightDone == 0) {
								int edge = Math.min(nearX + nearWidth, farX + farSpan) - 4;
								int max = Math.max(edge, clipLeft);
								if(clipEnd > max) {
									graphics.setColor(groundColor);
									graphics.fillRect(max, farY, clipEnd - max, nearY - farY);
								}
							}
							// 16.16 fixed-point interpolation of road position and width per row
							int xStep = (farBaseX - nearBaseX << 16) / (farY - nearY - 1);
							int widthStep = (farBaseWidth - nearBaseWidth << 16) / (farY - nearY - 1);
							// Interpolation starts at rowY, which may have been clamped above
							// nearY.
							int xFixed = (nearBaseX << 16) + (rowY - nearY) * xStep;
							int widthFixed = (nearBaseWidth << 16) + (rowY - nearY) * widthStep;
							// Rows are two pixels tall, so each step is doubled.
							int xStep2 = xStep * 2;
							int widthStep2 = widthStep * 2;
							int lastRow;
							if(leftLanes + rightLanes < flagCount) {
								while(rowY >= farY) {
									int rowWidth = widthFixed >> 16;
									int rowX = xFixed >> 16;
									int laneOffset = rowWidth / flagCount * leftLanes;
									int startX = rowX + laneOffset;
									int spanWidth = rowWidth - (laneOffset + rowWidth / flagCount * rightLanes);
									// Spans are clipped against this slice's saved window, not the
									// current clipLeft.
									int overflowLeft = startX - clipBottom[slice];
									int laneStartX = startX;
									if(overflowLeft < 0) {
										spanWidth += overflowLeft;
										startX = clipBottom[slice];
									}
									int overflowRight;
									if((overflowRight = clipBottom[slice] + clipScratch[slice] - (startX + spanWidth)) < 0) {
										spanWidth += overflowRight;
									}
									int roadColor = animLoop;
									int lineColor = animDone;
									int farThreshold = fogRange[6];
									int nearThreshold = fogRange[5];
									int blend;
									int fogColor;
									// fade the road colours towards the near or far tint
									if(rowWidth >= farThreshold) {
										blend = (rowWidth - farThreshold << 8) / (800 - farThreshold);
										roadColor = blendColor2(colorC, roadColor, blend);
										fogColor = colorC;
										lineColor = blendColor2(fogColor, lineColor, blend);
									} else if(rowWidth <= nearThreshold) {
										blend = (nearThreshold - rowWidth << 8) / (nearThreshold + 150);
										roadColor = blendColor2(colorD, roadColor, blend);
										fogColor = colorD;
										lineColor = blendColor2(fogColor, lineColor, blend);
									}
									graphics.setColor(roadColor);
									fillClippedRect(startX, rowY, spanWidth, 2);
									int laneCount = flagCount - leftLanes - rightLanes;
									// lane markings on every other slice
									if(projSegment[slice] % 2 == 1 && laneCount > 1) {
										graphics.setColor(lineColor);
										int laneWidth;
										int markWidth;
										if((markWidth = (laneWidth = rowWidth / flagCount) / 10) < 1) {
											markWidth = 1;
										}
										for(int lane = 1; lane < laneCount; lane++) {
											fillClippedRect(laneStartX + laneWidth * lane - markWidth / 2, rowY, markWidth, 2);
										}
									}
									rowY -= 2;
									xFixed -= xStep2;
									widthFixed -= widthStep2;
								}
								// lastRow is the topmost row drawn, so farther slices stop above
								// it; a fully cut road leaves farY instead.
								lastRow = rowY + 2;
							} else {
								lastRow = farY;
							}
							actorCount = lastRow;
						}
					}
				}
				if(++segment >= trackLength) {
					segment = 0;
				}
				// Flag bit 0x20 ends the current group after this segment.
				if((cellFlags & 0x20) != 0) {
					inGroup = 0;
				}
			}
		}
		// Index 8 holds the window left after all slices.
		clipBottom[8] = clipLeft;
		clipScratch[8] = clipWidth;
	}

	/**
	 * Every car advances by delta first. Track spawning and hit checks run only while the player
	 * is not recovering. Rank and camera values follow.
	 */
	private static void updateGame(int delta) {
		clearedFlag = true;
		player.updatePlayer(delta);
		player.updateKnock(delta);
		rival.updateOpponent(delta);
		rival.updateKnock(delta);
		bossData.updateRival(delta);
		bossData.updateKnock(delta);

		for(int i = 0; i < aiCars.length; ++i) {
			aiCars[i].updatePickup(delta);
		}

		player.checkTrackEvents();
		if(!player.crashed) {
			for(int i = 0; i < aiCars.length; ++i) {
				if(aiCars[i].active) {
					aiCars[i].checkCollision();
				}
			}

			if(rival.active) {
				rival.checkTrackEvents();
				rival.checkCollision();
			}
		}

		if(!player.crashed && bossData.active) {
			bossData.checkTrackEvents();
			bossData.checkCollision();
		}

		// The rank is chosen by difficulty2. Mode 5 without canRetry drops to the code after this
		// block's if. With canRetry set, every mode except 4 leaves the rank unchanged.
		rankUpdate: {
			if(raceMode != 5 || autoDrive) {
				if(autoDrive && raceMode != 4) {
					break rankUpdate;
				}

				// Modes 0, 1 and 4 take the rank from carStats[...][2], plus one when cameraData
				// is active, not recovering, and relativeDistance(player) is positive.
				if(raceMode == 0 || raceMode == 1 || raceMode == 4) {
					initialRank = RaceCar.roster[rival.slot][2];
					if(rival.active && !rival.crashed && rival.distanceTo(player) > 0) {
						++initialRank;
					}
					break rankUpdate;
				}

				if(raceMode == 3) {
					int score = results[20];

					for(int i = 0; i < counters.length; ++i) {
						if(score < counters[i]) {
							initialRank = i;
							break;
						}

						initialRank = counters.length;
					}
				} else if(raceMode == 2) {
					// Mode 2 scans from the highest threshold down. For example, with counters
					// {10, 20, 30} and total 25, the loop stops at i = 1, giving rank 3 - 1 - 1 =
					// 1.
					int total = bestTime2 + results[19];

					for(int i = counters.length - 1; i >= 0; --i) {
						if(total > counters[i]) {
							initialRank = counters.length - 1 - i;
							break;
						}
					}
				}
				break rankUpdate;
			}

			// Mode 5 has two racers, so the rank is 0 or 1.
			if(rival.active) {
				initialRank = 0;
				if(rival.distanceTo(player) > 0) {
					++initialRank;
				}
			} else if(rival.health() <= 0) {
				initialRank = 0;
			} else {
				initialRank = 1;
			}
		}

		// Bit 0x10 of dirtyFlags marks a rank change.
		if(currentTarget != initialRank) {
			eventFlags |= 0x10;
			currentTarget = initialRank;
		}

		horizonLine = 65 + (scaleX >> 1);
		// This is exponential smoothing. delta is clamped to 0..4096 and used as a fraction of
		// 4096; delta 1024 moves centering a quarter of the way toward -lateralVelocity >> 4. The
		// result is then held within ±150.
		centering += Math.min(Math.max(delta, 0), 4096) * ((-player.lateralSpeed >> 4) - centering) >> 12;
		if(Math.abs(centering) > 150) {
			centering = (centering >= 0 ? 1 : -1) * 150;
		}

		// The same smoothing runs five times faster, toward airTimer.
		cameraOffset += Math.min(Math.max(delta * 5, 0), 4096) * (player.height - cameraOffset) >> 12;
		cameraSegment = player.segment;
		// The camera sits 640 + bonusPoints units behind the player in a 1024-unit segment. A
		// negative result borrows the previous segment, wrapping at trackLength; for example,
		// progress 300 gives -340, which becomes 684.
		cameraPitch = player.progress - (640 + bonusPoints);
		int heightBase;
		int angleBase;
		int angle;
		if(cameraPitch < 0) {
			cameraPitch += 1024;
			cameraSegment--;
			if(cameraSegment < 0) {
				cameraSegment += trackLength;
			}

			cameraAngle = -(curveX[player.segment] * player.progress) >> 10;
			cameraHeight = player.posX;
			cameraHeight -= MathUtil.sine(512 - cameraAngle) << 10 >> 12;
			heightBase = cameraHeight;
			angleBase = 512;
			angle = cameraAngle + curveX[player.segment];
		} else {
			cameraAngle = curveX[player.segment] * (1024 - player.progress) >> 10;
			heightBase = player.posX;
			angleBase = 512;
			angle = cameraAngle;
		}

		cameraHeight = heightBase - (MathUtil.sine(angleBase - angle) * player.progress >> 12);
		// centering shifts the camera only while active is false.
		if(!active) {
			cameraHeight += centering;
		}

		// brakeAmount follows posY[cameraSegment] at three times the base rate.
		brakeAmount += Math.min(Math.max(delta * 3, 0), 4096) * (curveY[cameraSegment] - brakeAmount) >> 12;
		// & 0x7ff keeps 11 bits, and 128 * ... >> 11 maps that to a 0..127 pixel scroll; for
		// example, 1024 gives 64.
		bgOffset = 128 * ((curveSumX + (curveX[player.segment] * player.progress >> 10) << 5) / endFrame & 0x7ff) >> 11;
		int height = driftAmount + (curveY[player.segment] * player.progress >> 10);
		int slope = ((MathUtil.sine(512 - brakeAmount) << 11) / endFrame >> 12) + scaleX;
		fadeLevel = baseX + (height << 0) / endFrame + slope;
		// fadeLevel never falls to 20 or below.
		if(fadeLevel <= 20) {
			fadeLevel = 21;
		}

		updateProgress(delta);
		// In mode 5, the player is reset when cameraData is inactive and within 80 units (after >>
		// 10). Event 15 fires on every tick where segIndex is a multiple of 20 while cameraData's
		// durability is positive.
		if(raceMode == 5) {
			if(!rival.active && Math.abs(player.distanceTo(rival) >> 10) < 80) {
				resetPlayerState();
			}

			if(rival.health() > 0 && player.segment % 20 == 0) {
				playCue(15);
			}
		}
	}

	/**
	 * The per-frame update of the bust sequence (screen 47), which runs instead of updateGame: the
	 * busted player stays where the police car stopped it, while the opponent races on and every
	 * car's knock and crash timers keep running. No track events, hits or rank changes happen.
	 */
	private static void updateFinish() {
		player.updateKnock(frameTime);
		rival.updateOpponent(frameTime);
		rival.updateKnock(frameTime);
		bossData.updateKnock(frameTime);
	}

    /*
     * Renders a pseudo-3D racing view on a 128-pixel-wide Nokia full-screen canvas and keeps race,
     * scoring and menu state in static fields. Each frame, renderScene projects the track, paints the
     * backdrop and road, and queues every active car into per-segment depth slots. drawSegments then
     * paints the slots from far to near, so nearer scenery and cars cover farther ones, and the HUD
     * goes on last. resetRace must run before a race so that camera, timers and per-mode values start
     * out consistent. The menu helpers walk a tree stored in tileRows and push each parent node on
     * nodeStack as the player descends.
     */
	/**
	 * Every point is projected as x = 64 + (worldX * scale >> 12) and y = horizonLine - (worldY *
	 * scale >> 12); for example, worldX 100 at scale 2048 lands at x 114.
	 */
	private static void drawSegments() {
		for (int seg = 7; seg >= 0; seg--) {
			int cell = projSegment[seg];
			int offsetX = colOffsets[seg];
			int depth = colStarts[seg];
			int baseY = colEnds[seg];
			int scale = clipRight[seg];
			// Fog weight rises linearly from 0 at fadeStart toward 256 at depth 8192; for example,
			// fadeStart 4096 and depth 6144 give (2048 << 8) / 4096 = 128.
			int fog = depth > fadeStart ? (depth - fadeStart << 8) / (8192 - fadeStart) : 0;
			// Only slots deeper than 500 draw stripes or scenery, which also keeps depth well
			// above zero for the sprite scaling below.
			if (cell == 0 && depth > 500) {
				// checkered line across the road
				int lineTop = baseY + 800;
				int lineBottom = baseY + 500;
				int left = actorX[seg];
				int right = left + actorZ[seg];
				int topY = horizonLine - (lineTop * scale >> 12);
				int bottomY = horizonLine - (lineBottom * scale >> 12);

				// Each row starts on its own parity and the columns alternate black and white, so
				// the two rows form a checkerboard.
				for (int row = 0; row < 2; row++) {
					int parity = row & 1;

					for (int col = 0; col < 8; col++) {
						graphics.setColor(parity == 0 ? 0 : 16777215);
						// On screen 49 the stripes are drawn 15 pixels lower.
						if (state == 49) {
							fillClippedRect(((right - left) * col >> 3) + left, ((bottomY - topY) * row >> 1) + topY + 15, (right - left >> 3) + 1, (bottomY - topY >> 1) + 1);
						} else {
							fillClippedRect(((right - left) * col >> 3) + left, ((bottomY - topY) * row >> 1) + topY, (right - left >> 3) + 1, (bottomY - topY >> 1) + 1);
						}

						parity = parity + 1 & 1;
					}
				}
			}

			short flags;
			if ((flags = cellIndices[cell]) != 0 && depth > 500) {
				// Vector groups are skipped in slot 0; a group's parts are colour commands
				// followed by shapes drawn in the current colour.
				if ((flags & '\uf000') == '\u3000' && seg != 0 && seg < 15) {
					boolean mirrored = (flags & 2048) != 0;
					int group = flags & 2047;
					int color = 0;

					for (int part = 0; part < groupSizes[group]; part++) {
						short[] shape;
						if ((shape = groupFrames[group][part])[0] == 0) {
							// Type 0 sets the colour from the red, green and blue parts in
							// shape[1], shape[2] and shape[3].
							color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
						} else if (shape[0] == 1) {
							int right;
							int left;
							if (mirrored) {
								right = -shape[1] + offsetX;
								left = right - shape[3];
							} else {
								left = shape[1] + offsetX;
								right = left + shape[3];
							}

							int bottom = shape[2] + baseY;
							int top = bottom + shape[4];
							int x0 = 64 + (left * scale >> 12);
							int x1 = 64 + (right * scale >> 12);
							int y0 = horizonLine - (top * scale >> 12);
							int y1 = horizonLine - (bottom * scale >> 12);
							graphics.setColor(color);
							fillClippedRect(x0, y0, x1 - x0, y1 - y0);
						} else if (shape[0] == 2) {
							// Type 2 has three points that may lie in later slots: shape[i] >> 14
							// gives each point's slot step and the low 13 bits its height, so each
							// point uses its own slot's offset and scale.
							int seg0 = seg + (shape[2] >> 14);
							int seg1 = seg + (shape[4] >> 14);
							int seg2 = seg + (shape[6] >> 14);
							// If any point falls past slot 7 or in a slot with zero scale, the
							// whole shape is skipped.
							if (seg0 < 8 && seg1 < 8 && seg2 < 8) {
								int scale0 = clipRight[seg0];
								int scale1 = clipRight[seg1];
								int scale2 = clipRight[seg2];
								if (scale0 != 0 && scale1 != 0 && scale2 != 0) {
									int worldY0 = (shape[2] & 8191) + colEnds[seg0];
									int worldY1 = (shape[4] & 8191) + colEnds[seg1];
									int worldY2 = (shape[6] & 8191) + colEnds[seg2];
									int worldX0;
									int worldX1;
									int shiftX2;
									if (mirrored) {
										worldX0 = -shape[1] + colOffsets[seg0];
										worldX1 = -shape[3] + colOffsets[seg1];
										shiftX2 = -shape[5];
									} else {
										worldX0 = shape[1] + colOffsets[seg0];
										worldX1 = shape[3] + colOffsets[seg1];
										shiftX2 = shape[5];
									}

									int worldX2 = shiftX2 + colOffsets[seg2];
									int x0 = 64 + (worldX0 * scale0 >> 12);
									int x1 = 64 + (worldX1 * scale1 >> 12);
									int x2 = 64 + (worldX2 * scale2 >> 12);
									int y0 = horizonLine - (worldY0 * scale0 >> 12);
									int y1 = horizonLine - (worldY1 * scale1 >> 12);
									int y2 = horizonLine - (worldY2 * scale2 >> 12);
									graphics.setColor(color);
									drawSpriteFrame(x0, y0, x1, y1, x2, y2);
								}
							}
						} else if (shape[0] == 3) {
							// Type 3 is a line whose two points are encoded the same way, except
							// that slot 8 is accepted as an endpoint.
							int seg0 = seg + (shape[2] >> 14);
							int seg1 = seg + (shape[4] >> 14);
							if (seg0 <= 8 && seg1 <= 8) {
								int scale0 = clipRight[seg0];
								int scale1 = clipRight[seg1];
								if (scale0 != 0 && scale1 != 0) {
									int worldY0 = (shape[2] & 8191) + colEnds[seg0];
									int worldY1 = (shape[4] & 8191) + colEnds[seg1];
									int worldX0;
									int shiftX1;
									if (mirrored) {
										worldX0 = -shape[1] + colOffsets[seg0];
										shiftX1 = -shape[3];
									} else {
										worldX0 = shape[1] + colOffsets[seg0];
										shiftX1 = shape[3];
									}

									int worldX1 = shiftX1 + colOffsets[seg1];
									int x0 = 64 + (worldX0 * scale0 >> 12);
									int x1 = 64 + (worldX1 * scale1 >> 12);
									int y0 = horizonLine - (worldY0 * scale0 >> 12);
									int y1 = horizonLine - (worldY1 * scale1 >> 12);
									graphics.setColor(color);
									graphics.drawLine(x0, y0, x1, y1);
								}
							}
						}
					}
				}

				// Blocks read slot seg + 1 to build their side face, so the farthest slot draws
				// no block; its cars are still drawn.
				if ((flags & '\uf000') == 8192 && seg < 7) {
					boolean mirrored = (flags & 2048) != 0;
					int index = flags & 2047;
					// The near face starts at lanePos + actorHealth and is animIds[index] wide and
					// animFrames2[index] high; mirroring reflects it across world x 0.
					int left = lanePos + actorHealth;
					short width = animIds[index];
					if (mirrored) {
						left = -left - width;
					}

					int right = left + width;
					int x0 = 64 + ((offsetX + left) * scale >> 12);
					int x1 = 64 + ((offsetX + right) * scale >> 12);
					int y0 = horizonLine - ((baseY + animFrames2[index]) * scale >> 12);
					int y1 = horizonLine - (baseY * scale >> 12);
					int nextScale = clipRight[seg + 1];
					int nextBase = colEnds[seg + 1];
					int nextTop = horizonLine - ((nextBase + animFrames2[index]) * nextScale >> 12);
					int nextBottom = horizonLine - (nextBase * nextScale >> 12);
					int wallColor = actorTypes[index];
					graphics.setColor(wallColor);
					fillClippedRect(x0, y0, x1 - x0, y1 - y0);
					int nextRight = 64 + ((colOffsets[seg + 1] + right) * nextScale >> 12);
					int nextLeft = 64 + ((colOffsets[seg + 1] + left) * nextScale >> 12);
					int ax;
					int ay;
					int bx;
					int by;
					int cx;
					int cy;
					// side face toward the road, lit or shaded by side
					if (nextRight > x1) {
						int shade = blendColor2(actorTypes[index], 16777215, actorTimer);
						if (fog != 0) {
							shade = blendColor2(colorE, shade, fog);
						}

						graphics.setColor(shade);
						drawSpriteFrame(x1, y0, nextRight, nextTop, x1, y1);
						ax = nextRight;
						ay = nextTop;
						bx = x1;
						by = y1;
						cx = nextRight;
						cy = nextBottom;
					} else {
						int shade = blendColor2(actorTypes[index], 0, actorSpeed);
						if (fog != 0) {
							shade = blendColor2(colorE, shade, fog);
						}

						graphics.setColor(shade);
						drawSpriteFrame(nextLeft, nextTop, x0, y0, nextLeft, nextBottom);
						ax = x0;
						ay = y0;
						bx = nextLeft;
						by = nextBottom;
						cx = x0;
						cy = y1;
					}

					// The two point triples share an edge and together cover the quad between this
					// face's edge and the matching edge in the next slot.
					drawSpriteFrame(ax, ay, bx, by, cx, cy);
				}

				if ((flags & '\uf000') == 4096) {
					boolean unmirrored = (flags & 2048) == 0;
					int index = flags & 2047;
					short shift = paletteColors[index];
					int frame = paletteIndex[index] & 255;
					int spriteX = shift + offsetX;
					int spriteY = linkCosts[frame] + baseY;
					// Sprite scale is (640 + bonusPoints) * 4096 / depth, capped at 4096; for
					// example, depth 1280 with no bonus gives 2048, which is half size.
					drawModel(6 + frame, Math.min(4096, (640 + bonusPoints << 12) / depth), 64 + (spriteX * scale >> 12), horizonLine - (spriteY * scale >> 12), unmirrored ? 1 : 0);
				}
			}

			// Cars are drawn after their slot's scenery, in the order queueObject sorted them.
			if (seg <= 12) {
				RaceCar[] cars = actorGrid[seg];
				short count = laneCounts[seg];
				for (int i = 0; i < count; i++) {
					cars[i].draw();
				}
			}
		}
	}

	/**
	 * Fills a band between top and bottom out to the wider extent in fillColor. The slanted edge
	 * runs from (edgeX1, bottom) to (edgeX2, top), and that edge and the area left of it go in
	 * edgeColor. Everything is clipped at clipMin, and nothing is drawn when both extents are at
	 * or below clipMin.
	 */
	private static void drawClippedBandRight(int edgeX1, int edgeX2, int extentA, int extentB,
			int bottom, int top, int clipMin, int fillColor, int edgeColor) {
		int edgeY = bottom;
		int innerX;
		int cornerY;
		int outerX;
		if (edgeX2 > edgeX1) {
			if (edgeX1 < clipMin) {
				// An edge starting left of clipMin is cut where it crosses clipMin; for example,
				// top 40, bottom 50, edgeX1 -10, edgeX2 30 and clipMin 0 give y = 40 + 10 * (-30)
				// / (-40) + 1 = 48.
				edgeY = top + (bottom - top) * (clipMin - edgeX2) / (edgeX1 - edgeX2) + 1;
				edgeX1 = clipMin;
			}

			innerX = edgeX1;
			cornerY = top;
			outerX = edgeX2;
		} else {
			if (edgeX2 < clipMin) {
				edgeX2 = clipMin;
			}

			innerX = edgeX2;
			cornerY = bottom;
			outerX = edgeX1;
		}

		int max;
		if ((max = Math.max(extentA, extentB)) > clipMin) {
			if (max > outerX) {
				graphics.setColor(fillColor);
				graphics.fillRect(innerX, top, max - innerX, bottom - top);
			}

			graphics.setColor(edgeColor);
			if (outerX > clipMin) {
				drawSpriteFrame(edgeX1, edgeY, edgeX2, top, innerX, cornerY);
			}

			if (innerX > clipMin) {
				graphics.fillRect(clipMin, top, innerX - clipMin, bottom - top);
			}
		}

	}

	/**
	 * Mirror of drawClippedBandRight: the fill runs from the narrower extent, raised to clipMin,
	 * up to innerX. The edge is clipped at clipMax, and edgeColor fills from innerX to clipMax.
	 */
	private static void drawClippedBandLeft(int edgeX1, int edgeX2, int extentA, int extentB,
			int bottom, int top, int clipMin, int clipMax, int fillColor, int edgeColor) {
		int edgeY = bottom;
		int innerX;
		int outerX;
		int cornerY;
		if (edgeX2 < edgeX1) {
			if (edgeX1 > clipMax) {
				edgeY = top + (bottom - top) * (clipMax - edgeX2) / (edgeX1 - edgeX2) + 1;
				edgeX1 = clipMax;
			}

			innerX = edgeX1;
			outerX = edgeX2;
			cornerY = top;
		} else {
			if (edgeX2 > clipMax) {
				edgeX2 = clipMax;
			}

			innerX = edgeX2;
			outerX = edgeX1;
			cornerY = bottom;
		}

		int min;
		if ((min = Math.min(extentA, extentB)) < clipMax) {
			if (min < outerX) {
				graphics.setColor(fillColor);
				if (min < clipMin) {
					min = clipMin;
				}

				graphics.fillRect(min, top, innerX - min, bottom - top);
			}

			graphics.setColor(edgeColor);
			if (outerX < clipMax) {
				drawSpriteFrame(edgeX1, edgeY, edgeX2, top, innerX, cornerY);
			}

			if (innerX < clipMax) {
				graphics.fillRect(innerX, top, clipMax - innerX, bottom - top);
			}
		}

	}

	/**
	 * projectTrack must run first because the backdrop test and queueObject read its per-slot
	 * results, and cars must be queued before drawSegments draws them.
	 */
	private static void renderScene() {
		projectTrack();
		// The backdrop is repainted only when clipScratch[8] is positive or a redraw is forced;
		// actorCount is its lower screen limit, and the image band is cut short rather than pass
		// it.
		if (clipScratch[8] > 0 || needsRedraw) {
			int height = hudImage.getHeight();
			int imageBottom;
			if ((imageBottom = fadeLevel + height) > actorCount) {
				height = actorCount - fadeLevel;
				imageBottom = actorCount;
			}

			if (fadeLevel > 20) {
				graphics.setColor(colorA);
				int skyBottom = fadeLevel;
				if (actorCount < fadeLevel) {
					skyBottom = actorCount;
				}
				graphics.fillRect(0, 20, 128, skyBottom - 20);
			}

			graphics.setColor(colorB2);
			if (height > 0) {
				graphics.setClip(0, fadeLevel, 128, height);
				// Drawing the image twice, 128 pixels apart, lets bgOffset scroll it without a
				// gap; afterwards the clip goes back to the area below the top 20 rows.
				graphics.drawImage(hudImage, bgOffset, fadeLevel, 20);
				graphics.drawImage(hudImage, bgOffset - 128, fadeLevel, 20);
				graphics.setClip(0, 20, 128, 112);
			}

			if (imageBottom < actorCount) {
				graphics.setColor(colorD);
				graphics.fillRect(0, imageBottom, 128, actorCount - imageBottom);
			}
		}

		renderRoad();
		if (!endFlag) {
			for (int i = 0; i < aiCars.length; ++i) {
				queueObject(aiCars[i]);
			}
		}

		if (rival.slot >= 0) {
			queueObject(rival);
		}

		if (!autoDrive) {
			queueObject(bossData);
		}

		// The player is queued last, so at equal progress in a slot it sorts after the others and
		// is drawn on top.
		queueObject(player);
		drawSegments();
		drawParticles();
	}

	private static void queueObject(RaceCar car) {
		if (!car.active) {
			return;
		}
		int slot;
		// For example, trackLength 200, nearest segment 198 and car segment 2 give -196 + 200 =
		// slot 4.
		if ((slot = car.segment - projSegment[0]) < 0) {
			slot += trackLength;
		}

		// Slot 7 takes only cars whose progress is below cameraPitch, and projectSprite can still
		// reject the car.
		if ((slot < 7 || slot == 7 && car.progress < cameraPitch) && car.project(slot)) {
			short count = laneCounts[slot];
			RaceCar[] cars = actorGrid[slot];
			int insertAt = 0;
			// keep each slot sorted, farthest first
			if (count < cars.length) {
				for (; insertAt < count && cars[insertAt].progress >= car.progress; ++insertAt) {
					;
				}

				for (int i = count; i > insertAt; --i) {
					cars[i] = cars[i - 1];
				}

				cars[insertAt] = car;
				++laneCounts[slot];
			}

			// Kinds 0 and 4 are recorded in activeObjects whether or not the slot had room.
			if (car.kind == 0 || car.kind == 4) {
				activeObjects[slot][actorFlags[slot]] = car;
				++actorFlags[slot];
			}
		}
	}

	private static void resetRace() {
		rivalTime = 0;
		focalLength = 128;
		cameraDistance = 1080;
		scaleX = 0;
		raceWon = false;
		autoDrive = false;

		for (int i = 0; i < 2; ++i) {
			aiCars[i].active = false;
		}

		rival.active = false;
		bossData.active = false;
		player.reset(0, trackLength - 1, 1023, 0);
		player.slideDir = 0;
		RaceCar.gearIndex = 1;
		player.active = true;
		RaceCar.trailAnim = -1;
		cameraAngle = 0;
		brakeAmount = 0;
		cameraSegment = player.segment;
		// The camera starts 640 units behind the player, and a negative value borrows a 1024-unit
		// segment; for example, progress 300 gives -340, so 684 on the previous segment, with
		// segment 0 wrapping to trackLength - 1.
		cameraPitch = player.progress - 640;
		cameraHeight = player.posX;
		centering = 0;
		curveSumX = 0;
		driftAmount = 0;
		if (cameraPitch < 0) {
			cameraPitch += 1024;
			--cameraSegment;
			if (cameraSegment < 0) {
				cameraSegment += trackLength;
			}
		}

		bgOffset = 0;
		horizonLine = 65;
		accumulator = 0;
		RaceCar.offroadSoundTimer = 4000;
		RaceCar.speedSoundTimer = 4000;
		fuel = maxFuel / 4;
		reward = 0;
		bulletY = 0;
		introTimer = 0;
		endFlag = false;
		cameraHeight = player.posX;
		hits = 0;
		messageId = -1;
		cooldown = 0;
		RaceCar.setupPursuer();
		// Starting target per mode: 1 for mode 5, 0 for mode 3, counters.length (3) for mode 2,
		// otherwise mapHeight.
		initialRank = raceMode == 5 ? 1 : (raceMode == 3 ? 0 : (raceMode == 2 ? counters.length : mapHeight));
		finishTimer = 0L;
		lapCount = 3;

		for (int i = 0; i < results.length; ++i) {
			results[i] = 0;
		}

		bestTime2 = 0;
		if (raceMode == 5) {
			startSegment = 80;
			lapCount = 2;
		} else if (raceMode == 4) {
			// itemScores was just cleared, so entry 13 starts at exactly 10000; the array needs at
			// least 14 entries.
			reward = 10000;
			results[13] += 10000;
			fuel = maxFuel;
		} else if (raceMode == 3) {
			lapCount = 1;
		}

		active = false;
		carSteer = 0;
		fadeTimer = -1;
		focusIndex = -1;
		// The 100 by 18 offscreen image is created once and reused across races.
		if (backBuffer3 == null) {
			backBuffer3 = Image.createImage(100, 18);
			fogGraphics = backBuffer3.getGraphics();
		}

		fadeLevel = baseX;
		bgOffset = 0;
		RaceCar.stopEffect();
		fogDistance = 0;
		slowMotion = false;
		eventFlags = 0;
		currentTarget = initialRank;
		angle = 1024;
		bonusPoints = 0;
		cameraTransition = 0;
		cameraOffset = 0;
		RaceCar.impactTimer = 0;
		RaceCar.boostTimer = 0;

		for (int i = 0; i < mapHeight; ++i) {
			int base;
			if (i < 3) {
				base = 30;
			} else {
				base = 20;
			}

			// The base stat is 30 for the first three cars and 20 for the rest, scaled by
			// bonusCount / 128; for example, bonusCount 64 gives 15 and 10. carStats needs
			// mapHeight rows.
			RaceCar.roster[i][1] = base * RaceCar.rivalHealthBase >> 7;
			RaceCar.roster[i][0] = RaceCar.roster[i][1];
			RaceCar.roster[i][2] = i;
		}
	}

	/**
	 * Four mask entries, 5 filled slots, 3 set bits and 7 unlocked cells give 20 + 2 * 6 + 7 = 39.
	 * actionTable must be non-empty since its length divides 24, and with no bits set the mask
	 * term goes negative.
	 */
	private static int computeScore() {
		int score = countActiveSlots() * 4 + (countActiveMask() - 1) * (24 / actionTable.length) + countUnlockedItems();
		if (playerLevel == 20) {
			++score;
		}

		return score;
	}

	private static int countUnlockedItems() {
		int count = 0;

		for (int row = 0; row < faceIndices.length; ++row) {
			for (int col = 0; col < faceIndices[row].length; ++col) {
				// Zero cells never count; other cells count once currentLevel reaches their value.
				if (faceIndices[row][col] != 0 && faceIndices[row][col] <= currentLevel) {
					++count;
				}
			}
		}

		return count;
	}

	private static int countActiveSlots() {
		int count = 0;

		// Only the first slotCount * 6 entries are checked, which is 18 with the default
		// slotCount.
		for (int i = 0; i < slotCount * 6; ++i) {
			if (enemyTypes[i] != 0) {
				++count;
			}
		}

		return count;
	}

	private static int countActiveMask() {
		int count = 0;

		for (int bit = 0; bit < actionTable.length; ++bit) {
			if ((activeMask >> bit & 1) == 1) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Overwrites rather than adds to totals[0..2], counting slots of types 1, 2 and 3; any other
	 * value is ignored.
	 */
	private static void countSlotTypes(int[] totals) {
		totals[0] = 0;
		totals[1] = 0;
		totals[2] = 0;

		for (int i = 0; i < slotCount * 6; ++i) {
			if (enemyTypes[i] == 1) {
				++totals[0];
			}

			if (enemyTypes[i] == 2) {
				++totals[1];
			}

			if (enemyTypes[i] == 3) {
				++totals[2];
			}
		}

	}

	/**
	 * Allocates menu state for ten levels and must run before enterMenu.
	 */
	private static void initMenuArrays() {
		cursor = new int[10];
		levelDirty = new boolean[10];
		nodeStack = new int[10];
		choiceFlag = true;
	}

	private static void enterMenu(int node) {
		for (int i = 0; i < 10; ++i) {
			cursor[i] = 0;
			levelDirty[i] = false;
		}

		menuLevel = 0;
		currentNode = node;
		choiceFlag = true;
	}

	/**
	 * A -1 child goes back. Otherwise the current node is pushed and the child's screen shown, and
	 * a screen of -1 closes the menu first.
	 */
	private static void selectChild(int choice) {
		int child;
		if ((child = tileRows[currentNode][choice + 3]) == -1) {
			goBackMenu();
		} else {
			int screen = tileRows[child][0];
			nodeStack[menuLevel] = currentNode;
			if (-1 == screen) {
				persistData(true);
			}

			setScreen(screen);
			currentNode = child;
			++menuLevel;
		}
	}

	/**
	 * At depth 0 nothing happens; otherwise the parent is popped, its screen is restored and
	 * choiceFlag is set again.
	 */
	private static void goBackMenu() {
		if (menuLevel > 0) {
			--menuLevel;
			currentNode = nodeStack[menuLevel];
			choiceFlag = true;
			setScreen(tileRows[currentNode][0]);
		}
	}

	/**
	 * Returns true at once when choiceFlag is set and key 6 or 13 is pressed. Otherwise the prev
	 * and next keys move childIndex[row], which stops at 0 and count - 1 unless wrap is set. For
	 * example, with count 4 at index 0, prev goes to 3 when wrapping and stays at 0 otherwise. If
	 * both keys are pressed, both steps apply and cursorRow ends at 1.
	 */
	private static boolean moveMenuCursor(int row, int count, int prevKey, int nextKey,
			boolean wrap) {
		cursorRow = 0;
		if (choiceFlag && (key[6] < 0 || key[13] < 0)) {
			return true;
		} else {
			if (key[prevKey] < 0) {
				cursorRow = -1;
				if (cursor[row] == 0) {
					if (wrap) {
						cursor[row] = count - 1;
					}
				} else {
					--cursor[row];
				}

				levelDirty[row] = true;
			}

			if (key[nextKey] < 0) {
				cursorRow = 1;
				if (cursor[row] == count - 1) {
					if (wrap) {
						cursor[row] = 0;
					}
				} else {
					++cursor[row];
				}

				levelDirty[row] = true;
			}

			return false;
		}
	}

    /*
     * Draws the menu and garage screens of a game on a 128x160 canvas, keeping all of its state in
     * static fields. Drawing goes through the static graphics field, which beginOffscreen can point at
     * a cached image until endOffscreen restores it. Most screens fill the space between a header
     * (sprites[1] frame 1) and a bottom bar (sprites[1] frame 2), clipping content to that gap and
     * then resetting the clip to the full screen. Input comes from keyStates, where a negative entry
     * triggers an action. Car figures come from carSpecs, scaled by upgrade levels before display.
     */
  private static void drawSelectedPanel(boolean showFirst, boolean showSecond) {
    fonts[0].currentPalette = 0;
    // Stages 16, 23, 19 and 20 keep the strip behind the soft-key labels uncleared. Stage 21
    // passes this test, so its taller strip below is filled in the same colour.
    if ((state != 16) && (state != 23) && (state != 19) && (state != 20))
    {
      graphics.setColor(15792376);
      fillClippedRect(0, 151, 128, 9);
    }

    if (state == 21)
    {
      fillClippedRect(0, 149, 128, 11);
    }

    if (showFirst)
    {
      drawOptionRow(tileRows[currentNode][1], false);
    }

    if (showSecond)
    {
      drawOptionRow(tileRows[currentNode][2], true);
    }

  }

  /**
   * flag false puts the label on the right: sprite frame 4 at x 128, text at x 118 with anchor 40
   * (RIGHT|BOTTOM in Graphics terms). flag true uses frame 5 at x 0, text at x 11 with anchor 36
   * (LEFT|BOTTOM). Label id 10 draws nothing.
   */
  private static void drawOptionRow(int row, boolean flag) {
    boolean bool = !flag;

    if (row == 10) {
      return;
    }

    int frame;
    int textX;
    int anchor;
    if (bool) {
      frame = 4;
      textX = 118;
      anchor = 40;
    } else {
      frame = 5;
      textX = 11;
      anchor = 36;
    }

    sprites[0].drawFrame(graphics, frame, bool ? 128 : 0, 160, 0);
    drawString(row, 0, textX, 159, anchor);

  }

  private static void drawTitleScreen() {
    // Loaded lazily from resource "/5". Failures are swallowed, so titleImage stays null and the
    // load is tried again on the next call.
    if (backgroundImage2 == null) {
      bandImage = null;
      try
      {
        MathUtil.openArchive("/5");
        backgroundImage2 = MathUtil.loadImage(0);
        MathUtil.closeArchive();
      }
      catch (Exception exception) {
      }
    }
    graphics.drawImage(backgroundImage2, 0, 0, 0);
    fonts[0].currentPalette = 1;
    drawString(166, 0, 64, 150, 33);
    fonts[0].currentPalette = 0;
  }

  /**
   * Fills the gap between the header and the bottom bar with two copies of one cached image. Each
   * copy is half the gap plus one row. With a header 20 high and a bottom of 140, the image is 61
   * high: one copy covers 20 to 80 and the other 79 to 139.
   */
  private static void drawPreviewBand(int variant) {
    int topHeight = sprites[1].getFrameHeight(1);

    int[] bounds = SpriteSheet.tmpBoundsA;

    // bounds[1] of frame 2 placed at y 160 is read as where the bottom bar starts; ten pixels
    // above it are kept free.
    sprites[1].computeFrameBounds(bounds, 2, 64, 160, 0);

    int bottom = bounds[1] - 10;

    // Rebuilt only when the variant changes. Rebuilding also drops the offscreen cache, so
    // flushOffscreen draws nothing until beginOffscreen recreates it.
    if ((bandImage == null) || (bandVariant != variant)) {
      offscreenImage = null;
      offscreenGraphics = null;
      bandImage = Image.createImage(128, (bottom - topHeight >> 1) + 1);
      bandVariant = variant;
      Graphics imageGraphics = bandImage.getGraphics();

      // Drawing at -topHeight makes the image start at the part of the frame just below the
      // header.
      sprites[1].drawFrame(imageGraphics, variant, 64, -topHeight, 0);
    }

    int height = bandImage.getHeight();

    // the lower copy is drawn mirrored
    directGraphics.drawImage(bandImage, 0, topHeight, 0, 0);
    directGraphics.drawImage(bandImage, 0, bottom - height, 0, SpriteSheet.transforms[2]);
  }

  /**
   * mode 0 draws only the top edge, 1 only the bottom ledge, 2 both; any other value draws
   * nothing. drawSpriteFrame is passed three corner points per shape.
   */
  private static void drawFrameLines(int height, int mode) {
    boolean drawTop = (mode == 2) || (mode == 0);
    boolean drawBottom = (mode == 2) || (mode == 1);

    int topY = sprites[1].getFrameHeight(1);
    if (drawTop) {
      graphics.setColor(1585208);
      drawSpriteFrame(0, topY, 0, topY + height - 1, 128, topY + height - 1);

      graphics.setColor(0);
      drawSpriteFrame(0, topY, 128, topY, 128, topY + height - 1);
    }

    if (drawBottom)
    {
      int lineY = topY + height;

      graphics.setColor(0);
      drawSpriteFrame(0, lineY, 10, lineY, 10, lineY + 5);
      drawSpriteFrame(128, lineY, 118, lineY, 118, lineY + 5);
      fillClippedRect(10, lineY, 108, 6);

      graphics.setColor(1581096);
      graphics.drawLine(10, lineY, 118, lineY);
      graphics.drawLine(11, lineY + 1, 117, lineY + 1);
    }

  }

  private static void setMessageCode(int code) {
    messageCode = code;
  }

  /**
   * compact false also draws the header with the current message, plus statusSuffix in stage 24.
   * The progress bar is hidden in stages 19, 20 and 21.
   */
  private static void drawStatusBar(boolean compact) {
    if (!compact) {
      sprites[1].drawFrame(graphics, 1, 64, 0, 0);
      fonts[0].currentPalette = 3;
      int half = sprites[1].getFrameHeight(1) / 2;

      String str = MathUtil.getString(messageCode);

      if (state == 24)
      {
        str = str + " " + playerName;
      }

      drawText(str, 0, 74, half, 3);
      fonts[0].currentPalette = 0;
    }

    if ((state != 20) && (state != 21) && (state != 19)) {
      int barY = 160 - sprites[1].getFrameHeight(2) - 10 + 2;
      graphics.setColor(0);
      fillClippedRect(0, barY, 128, 1);

      // Width scales progress against the goal of the current level. Progress 30 with a goal of 60
      // gives 64 pixels. Past the last level the bar is full.
      int fillWidth = (playerLevel < levelExperience.length) ? (experience * 128 / levelExperience[playerLevel]) : 128;
      graphics.setColor(fogDistance);
      fillClippedRect(0, barY, fillWidth, 1);
      sprites[1].drawFrame(graphics, 2, 64, 150, 0);
      fonts[0].currentPalette = 0;
      drawScoreBar();

      if (compact) {
        // In compact mode an animated marker rides at the end of the filled part.
        RaceCar.drawAnimation(sprites[1], 0, fillWidth, barY, (int) (lastPaintTime & 0x1FFL), 512);
      }
    }

  }

  /**
   * Clips drawing to the area between the header (plus top + 1) and ten pixels above the bottom
   * bar. It then resets the clip to the full screen, because later drawing assumes no clip.
   */
  private static void drawSelectedPanel(int top, int variant, boolean withPanel) {
    int panelTop = 0;
    int panelBottom = 0;

    int headHeight;
    if (withPanel) {
      panelTop = (headHeight = sprites[1].getFrameHeight(1)) + (top + 1);
      int[] bounds = SpriteSheet.tmpBoundsA;

      sprites[1].computeFrameBounds(bounds, 2, 0, 160, 0);

      panelBottom = bounds[1] - 10;

    }

    if (withPanel) {
      setClipRect(0, panelTop, 128, panelBottom - panelTop);
    }

    drawPreviewBand(variant);

    if (withPanel)
    {
      setClipRect(0, 0, 128, 160);
    }

  }

  private static void drawIconPanel(int top, boolean withPanel) {
    int panelTop = 0;
    int panelBottom = 0;

    int headHeight;
    if (withPanel) {
      panelTop = (headHeight = sprites[1].getFrameHeight(1)) + (top + 1);
      int[] bounds = SpriteSheet.tmpBoundsA;

      sprites[1].computeFrameBounds(bounds, 2, 0, 160, 0);

      panelBottom = bounds[1] - 10;

    }

    if (withPanel) {
      setClipRect(0, panelTop, 128, panelBottom - panelTop);
    }

    // Anchor 24 is RIGHT|TOP, so the image's right edge sits at x 64 and its top at y 80.
    graphics.drawImage(iconImage, 64, 80, 24);
    if (withPanel)
    {
      setClipRect(0, 0, 128, 160);
    }

  }

  private static void setCursorPos(int posX, int posY)
  {
    cursorX = posX;
    cursorY = posY;
  }

  private static void setCursorOrigin(int posX, int posY)
  {
    cursorX = posX;
    cursorY = posY;
  }

  /**
   * Index 0 toggles difficulty between 0 and 1 and index 1 toggles useMetric, each when key 5,
   * 6, 7 or 13 triggers. Other indices never change anything. The return value tells the caller
   * whether the stage was reloaded.
   */
  private static boolean handleToggle(int index)
  {
    boolean changed = false;

    if (index == 0) {
      if ((key[5] < 0) || (key[7] < 0) || (key[6] < 0) || (key[13] < 0))
      {
        soundMode = (soundMode + 1) % 2;
        changed = true;
      }

      if (changed)
      {
        // Both settings reset MathUtil; difficulty 1 also sets a delay of 8 afterwards, so the
        // order matters.
        if (soundMode == 0)
        {
          MathUtil.stopAllSounds();
        }
        else
        {
          MathUtil.stopAllSounds();
          MathUtil.playTone(8);
        }
      }

    } else if (index == 1) {
      if ((key[5] < 0) || (key[7] < 0) || (key[6] < 0) || (key[13] < 0))
      {
        useMetric = !useMetric;
        changed = true;
      }
    }

    if (changed)
    {
      persistData(true);
    }

    return changed;
  }

  /**
   * The 128x160 image is created once and reused. Each call must be paired with endOffscreen
   * before the next, because savedGraphics holds only one saved target.
   */
  private static void beginOffscreen()
  {
    if (offscreenImage == null) {
      offscreenImage = Image.createImage(128, 160);
      offscreenGraphics = offscreenImage.getGraphics();
    }
    savedGraphics = graphics;

    graphics = offscreenGraphics;
  }

  private static void endOffscreen() {
    graphics = savedGraphics;
    savedGraphics = null;
  }

  private static void flushOffscreen() {
    if (offscreenImage != null) {
      graphics.drawImage(offscreenImage, 0, 0, 0);
    }
  }

  /**
   * While blinkStep is -1, blinkTimer is reduced by frameDelta each call; once it reaches zero or
   * below, the step becomes 0. From then on every call resets the timer to 16000 and advances the
   * step by one.
   */
  private static void tickTimer() {
    int next;
    if (blinkStep == -1) {
      if ((blinkTimer -= frameTime) > 0) return;
      next = 0;
    }
    else {
      blinkTimer = 16000;
      next = blinkStep + 1;
    }

    blinkStep = next;
  }

  private static void drawCoinIcon(int posX, int posY) {
    RaceCar.drawAnimation(sprites[1], 1, posX, posY, (int) (lastPaintTime & 0x1FFL), 512);
  }

  /**
   * Selected buttons use frames 0 to 3, picked by bit 0 of stateBits and isFirst. Others use frame
   * 4 or 5, picked by bit 1. The part shown cycles with frameCounter.
   */
  private static void drawItemButton(int x, int y, boolean selected, int stateBits, boolean isFirst)
  {
    int frame;
    int partCount;
    if (selected)
    {
      if ((stateBits & 0x1) == 0) {
        frame = isFirst ? 0 : 2;
      }
      else {
        frame = isFirst ? 1 : 3;
      }
    }
    else
    {
      frame = (stateBits & 0x2) == 0 ? 4 : 5;

    }

    partCount = sprites[0].getPartCount(frame);

    sprites[0].drawPart(graphics, frame, frameCounter % partCount, x, y, 0);
  }

  private static void drawCaption(int label, int x, int centerOffset)
  {
    // Vertical centre of the row just below the header, offset by centerOffset.
    int midY = sprites[1].getFrameHeight(1) + centerOffset + sprites[0].getFrameHeight(0) / 2;

    int iconW = sprites[1].getFrameWidth(10);
    int iconH = sprites[1].getFrameHeight(10);

    sprites[1].drawFrame(graphics, 10, x - iconW / 2, midY - iconH / 2, 0);

    int textW = sprites[0].getFrameWidth(0);

    drawString(label, 0, x, midY, 3);

    int partCount = sprites[0].getPartCount(0);

    // The arrows sit on either side of the icon, half an arrow width beyond its edges. Both cycle
    // using the part count of frame 0.
    sprites[0].drawPart(graphics, 1, frameCounter % partCount, x - iconW / 2 - textW / 2, midY, 0);

    sprites[0].drawPart(graphics, 0, frameCounter % partCount, x + iconW / 2 + textW / 2, midY, 0);
  }

  /**
   * Writes an x, y, width, height rectangle for a full-width row one arrow height tall, placed
   * start + 1 pixels below the header.
   */
  private static void computePanelBounds(int[] values, int start)
  {
    values[0] = 0;
    values[1] = (sprites[1].getFrameHeight(1) + start + 1);
    values[2] = 128;
    values[3] = (sprites[0].getFrameHeight(0) + 1);
  }

  private static void drawButtonAt(int posX, int posY)
  {
    int iconH = sprites[1].getFrameHeight(10);

    int textW = sprites[0].getFrameWidth(0);

    posX -= 2;
    sprites[1].drawFrame(graphics, 10, posX - textW / 2, posY - iconH / 2, 0);

    int partCount = sprites[0].getPartCount(0);

    sprites[0].drawPart(graphics, 0, frameCounter % partCount, posX, posY, 0);
  }

  /**
   * Gives the rectangle of an arrow drawn left of x. It spans x - textW - 6 to x - 2 and is
   * vertically centred on y.
   */
  private static void measureButton(int[] bounds, int x, int y)
  {
    int textW = sprites[0].getFrameWidth(0);

    int textH = sprites[0].getFrameHeight(0);

    bounds[0] = (x - textW - 2 - 4);
    bounds[1] = (y - (textH >> 1));
    bounds[2] = (textW + 4);
    bounds[3] = textH;
  }

  private static void drawArrowButton(int posX, int posY, boolean left)
  {
    posY -= 2;
    int index;
    if (left) {
      index = 0;
      posX -= 2;
    }
    else {
      index = 1;
      posX += 2;
    }

    int partCount = sprites[0].getPartCount(index);

    sprites[0].drawPart(graphics, index, frameCounter % partCount, posX, posY, 0);
  }

  private static void drawScoreBar()
  {
    fonts[0].currentPalette = 1;
    // Scores above seven digits are shown as 9999999.
    if (money < 10000000) {
      drawNumber(money, 65, 0, 0, 2, 149, 36);
    }
    else
    {
      drawNumber(9999999, 65, 0, 0, 2, 149, 36);
    }

    fonts[0].currentPalette = 0;

    // The level number is right-aligned at 126. The value drawNumber returns is subtracted from
    // 126 to place string 22 to its left.
    drawString(22, 0, 126 - drawNumber(playerLevel, -1, 0, 0, 126, 149, 40), 149, 40);
  }

  /**
   * Four label and value rows, 9 pixels apart. Labels end at x and values start at x + 4. Spec 2
   * is shown times ten; spec 0 is converted when useMetric is off.
   */
  private static void drawStatRows(int x, int y, int index)
  {
    fonts[0].currentPalette = 0;
    drawString(137, 0, x, y + 0, 24);
    drawString(138, 0, x, y + 9, 24);
    drawString(134, 0, x, y + 18, 24);
    drawString(133, 0, x, y + 27, 24);

    drawNumber(carSpecs[index][4], 66, 0, 0, x + 4, y + 0, 20);

    drawNumber(carSpecs[index][2] * 10, 67, 0, 0, x + 4, y + 9, 20);

    drawNumber(carSpecs[index][1], 64, 1, 0, x + 4, y + 18, 20);
    if (useMetric) {
      drawNumber(carSpecs[index][0], 62, 0, 0, x + 4, y + 27, 20);
      return;
    }

    // kilometres to miles
    drawNumber(carSpecs[index][0] * 1000 / 1609, 63, 0, 0, x + 4, y + 27, 20);
  }

  private static void drawDetailPanel()
  {
    // Upgrade levels are weighted into upgradeStats, which scaleValue then uses for every figure
    // below.
    computeWeightedStats(upgradeStats, currentState);

    computeWeightedStats(levelSpawns, categoryNames[selection[0]]);

    drawString(133, 0, 55, 54, 24);
    drawString(134, 0, 55, 62, 24);
    drawString(138, 0, 55, 70, 24);
    drawString(140, 0, 55, 78, 24);
    int distance;
    blendColor(carSpecs[selection[0]][0], 0, 0);

    distance = scaleValue(carSpecs[selection[0]][0], 0, upgradeStats);

    if (useMetric) {
      drawNumber(distance, 62, 0, 0, 73, 54, 20);
    }
    else
    {
      drawNumber(distance * 1000 / 1609, 63, 0, 0, 73, 54, 20);
    }

    blendColor(carSpecs[selection[0]][1], 0, 1);
    drawNumber(scaleValue(carSpecs[selection[0]][1], 1, upgradeStats), 64, 1, 0, 73, 62, 20);

    blendColor(carSpecs[selection[0]][2], 0, 2);

    drawNumber(scaleValue(carSpecs[selection[0]][2], 2, upgradeStats) * 10, 67, 0, 0, 73, 70, 20);

    blendColor(carSpecs[selection[0]][3], 0, 3);
    drawNumber(scaleValue(carSpecs[selection[0]][3], 3, upgradeStats), 72, 0, 0, 73, 78, 20);

    fonts[0].currentPalette = 0;
  }

  private static void scrollRows(int index) {
    // ease the scroll offset back towards zero
    scrollOffset += Math.min(Math.max(frameTime * 3, 0), 4096) * (0 - scrollOffset) >> 12;
    // A step of one toward zero after the easing lets the offset reach 0 even when the shift
    // rounds the eased step to nothing.
    if (scrollOffset < 0) {
      scrollOffset = scrollOffset + 1;
    } else if (scrollOffset > 0) {
      scrollOffset = scrollOffset - 1;
    }

    int stepX = 24;

    int startX = 9 + scrollOffset;

    int i = cursor[index];

    // slots left of the current one, walking backwards around the ring of 8
    while (startX + sprites[3].getOffsetX(slotFrames[i], 0) > -stepX) {
      if (i == cursor[index]) {
        sprites[3].currentPalette = 0;
      }
      else
      {
        sprites[3].currentPalette = 1;
      }

      sprites[3].drawFrame(graphics, slotFrames[i], startX, 95, 0);

      // Slot marks are never drawn in stage 31.
      if ((newFlags[i] != 0) && (31 != state))
      {
        drawRowIcon(slotFrames[i], startX);
      }

      i--;
      startX -= stepX;

      if (i < 0) {
        i = 7;
      }
    }

    // Starts one step right of the current slot and wraps index 8 to 0, stopping once a slot
    // starts at or beyond the right edge.
    startX = 9 + scrollOffset + stepX;

    int j = cursor[index] + 1;
    if (j == 8) {
      j = 0;
    }
    sprites[3].currentPalette = 1;

    // slots right of the current one
    while (startX + sprites[3].getOffsetX(slotFrames[j], 0) < 128) {
      sprites[3].drawFrame(graphics, slotFrames[j], startX, 95, 0);

      if ((j != 8) && (newFlags[j] != 0) && (31 != state))
      {
        drawRowIcon(slotFrames[j], startX);
      }

      startX += stepX;

      if (++j == 8) {
        j = 0;
      }
    }
  }

  private static void drawRowIcon(int frame, int x) {
    int lpCenterX = x + sprites[3].getOffsetX(frame, 0);
    int lpCenterY = 92;
    drawRowMark(lpCenterX, lpCenterY);
  }

  private static void drawRowMark(int posX, int posY) {
    RaceCar.drawAnimation(sprites[1], 1, posX, posY, (int) (lastPaintTime & 0x1FFL), 512);
  }

  private static void updateHitMarks()
  {
    tickTimer();
    // markY is 25 for every slot, so marks lie in one row 25 pixels apart starting at x 111. A
    // mark shows where the highlight is negative and the flag is not -1.
    for (int i = 0; i < itemCount; i++)
    {
      int markX = 14 + i * 25;

      int markY = 25 + i * 0;

      if ((tempList[i] < 0) && (newFlags[i] != -1)) {
        drawCoinIcon(markX + 97, markY + 5);
      }
    } }

  private static boolean runSelectionScreen(int index) {
    // The first frame after menuDirty resets the cursor and renders the static parts into the
    // offscreen cache. Later frames only blit that cache and draw the animated cursor.
    if (needsRedraw) {
      cursor[index] = 0;
      needsRedraw = false;
      beginOffscreen();
      setClipRect(0, 0, 128, 160);
      setCursorPos(64, 73 + cursor[index] * 13);
      drawTitleScreen();
      drawString(119, 0, 64, 47, 3);
      drawString(117, 0, 64, 73, 3);
      drawString(118, 0, 64, 86, 3);
      drawOptionRow(121, true);
      drawOptionRow(123, false);
      endOffscreen();
      setClipRect(0, 0, 128, 160);
    }

    // The cursor sits left of the entry, 13 pixels per step matching rows at 73 and 86. It is
    // offset by half of SpriteSheet.textWidth.
    setCursorOrigin(59 - (SpriteSheet.textWidth >> 1), 73 + cursor[index] * 13);

    flushOffscreen();

    drawItemButton(cursorX, cursorY, true, 0, true);

    // Key 14 resets the cursor and reports completion immediately; other keys go to
    // moveMenuCursor.
    if (key[14] < 0) {
      cursor[index] = 0;
      return true;
    }

    return moveMenuCursor(index, 2, 3, 9, true);
  }

  private static void drawCarPanel() {
    int headerH = sprites[2].getFrameHeight(0);

    int[] bounds = SpriteSheet.tmpBoundsA;

    sprites[1].computeFrameBounds(bounds, 2, 0, 160, 0);

    // Places the header image so its bottom sits ten pixels above the bottom bar.
    sprites[2].drawFrame(graphics, 0, 0, bounds[1] - 10 - headerH, 0);
  }

  private static void drawPanelFrame()
  {
    int topH = sprites[1].getFrameHeight(1);

    topH += 71;

    int[] bounds = SpriteSheet.tmpBoundsA;

    sprites[1].computeFrameBounds(bounds, 2, 0, 160, 0);

    int bottom = bounds[1] - 10;

    // barX is used as the panel's top y, here and in drawSlotEditor. The panel starts 71 pixels
    // below the header. In stage 66 it is instead a fixed 49 pixels tall, ending at the same
    // bottom.
    barX = topH;
    panelHeight = bottom - topH;

    if (step == 66)
    {
      barX = bottom - 49;
      panelHeight = 49;
    }

    graphics.setColor(0);
    fillClippedRect(21, barX, 104, panelHeight);
    graphics.setColor(16777215);
    graphics.drawRect(21, barX, 104, panelHeight);
  }

  /**
   * The label and the value share one centre at 3/8 of the height. The two choices sit at a third
   * and two thirds of the width, at 7/8 of the height. With x 0 and w 120 they are at 40 and 80. A
   * mode other than 0 or 1 leaves cursorX unchanged.
   */
  private static void drawConfirmDialog(int x, int y, int w, int h, int value, int mode)
  {
    int centerX = x + w / 2;
    int centerY = y + h * 3 / 8;

    drawTextOutlined(MathUtil.getString(25), 0, centerX, centerY, 3);

    drawNumber(value, 65, 0, 0, centerX, centerY, 3);

    int leftX = x + w / 3;
    int rightX = leftX + w / 3;

    int buttonY;
    cursorY = buttonY = y + h - h / 8;
    drawString(117, 0, leftX, buttonY, 3);

    if (mode == 0) {
      cursorX = leftX - SpriteSheet.textWidth / 2;
    }

    drawString(118, 0, rightX, buttonY, 3);

    if (mode == 1) {
      cursorX = rightX - SpriteSheet.textWidth / 2;
    }

    drawItemButton(cursorX, cursorY, true, 0, false);
  }

  private static void drawNoMoneyDialog(int x, int y, int w, int h) {
    int centerX = x + w / 2;
    int centerY = y + h / 2;

    drawTextOutlined(wrapText(MathUtil.getString(26), 0, w), 0, centerX, centerY, 3);
  }

  /**
   * Depends on barX and panelHeight set by drawPanelFrame. Menu currentMenu - 1 picks the
   * category. Cursor 0 there shows the car's colour swatches; anything else lists that category's
   * items.
   */
  private static void drawSlotEditor()
  {
    int n = menuLevel - 1;
    boolean drawPreview = cursor[n] == 0;

    int[] bounds = new int[4];
    sprites[0].computeSequenceBounds(bounds, 2, 0, 0, 0);

    int footW = bounds[2] - bounds[0];

    if (drawPreview) {
      // colour swatches of the selected car
      int length = carColors[selection[0]].length;

      cursorX = 23 + footW;

      int swatchX = cursorX + 4;

      // ((barX << 1) + panelHeight) / 2 is the panel's middle. Rows are 8 apart, so the list is
      // centred on it.
      int i6 = ((barX << 1) + panelHeight) / 2 - 8 * length / 2 + 1;

      // Width leaves equal margins inside the panel, which runs from 21 to 125. With footW 10,
      // swatchX is 37 and the width 72, ending at 109: sixteen pixels spare on each side.
      int j7 = 104 - (swatchX - 21) * 2;

      for (int i7 = 0; i7 < length; i7++) {
        graphics.setColor(carColors[selection[0]][i7]);
        fillClippedRect(swatchX, i6, j7, 4);

        graphics.setColor(0);
        graphics.drawRect(swatchX, i6, j7, 4);

        graphics.setColor(16777215);
        graphics.drawRect(swatchX - 1, i6 - 1, j7 + 2, 6);

        // If the cursor is past the last swatch, cursorY keeps its previous value.
        if (i7 == cursor[menuLevel]) {
          cursorY = (i6 + 4);
        }

        i6 += 8;
      }

      drawItemButton(cursorX, cursorY, true, 0, false);
    }
    else
    {
      // item list of the selected category
      int itemH = fonts[0].textMetrics[2] + fonts[0].textMetrics[1];

      cursorX = 23 + footW;

      int labelX = cursorX + 20;

      // Starts one and a half rows above the panel middle, so three rows are centred.
      int itemsY = ((barX << 1) + panelHeight) / 2 - itemH * 3 / 2;
      // Parsed as (cursorX + labelX) >> 1: the midpoint, cursorX + 10.
      int iconX = cursorX + labelX >> 1;

      int count = colCache[cursor[n]].length;

      for (int i = 0; i < count; i++)
      {
        if (i == cursor[menuLevel]) {
          cursorY = itemsY;
        }

        if (effectBuffer[i] == 1) {
          sprites[1].drawFrame(graphics, 12, iconX, itemsY, 0);
        }

        if (newFlags[i] == 1) {
          int part = frameCounter % sprites[1].getPartCount(1);

          int iconW = sprites[1].getFrameWidth(15);

          sprites[1].drawPart(graphics, 1, part, iconX - (iconW >> 1), itemsY, 0);
        }

        // ownedItems holds one bit per item for each car and category. Items whose bit is clear
        // show their cost right-aligned at x 124.
        if ((backupStates[selection[0]][cursor[n]] >> i & 1) != 1)
        {
          drawNumber(itemOffsets[cursor[n]][i], 65, 0, 0, 124, itemsY, 10);
        }

        drawString(colCache[cursor[n]][i], 0, labelX, itemsY, 6);

        itemsY += itemH;
      }

      drawItemButton(cursorX, cursorY, true, 0, false);
    }

  }

    /*
     * Draws a full-screen menu and name-entry interface, with all its state held in static fields
     * shared between calls, and reads input from keyStates, where a negative entry counts as a pressed
     * key. drawChildSlots draws the selected child of the current menu, as a colour bar under a root
     * parent or as an icon, text and label otherwise, then adds arrow buttons for neighbouring slots.
     * updatePlayerName runs once per frame: it initialises on its first call, then redraws, takes
     * multi-tap letters, deletes, confirms or backs out. drawSlantedBands draws a stair-stepped stack
     * of coloured lines.
     */
    private static void drawChildSlots() {
        int menuIndex = menuLevel - 1;
        // The slot counts as root when the parent menu's selection is 0; it then gets a colour bar
        // instead of an icon and label.
        boolean root  = cursor[menuIndex] == 0;
        int sel       = cursor[menuLevel];
        int bw        = 104;
        int bh        = 4;

        // Equals menuBottom + menuTop / 2; for example menuBottom 40 and menuTop 20 give 50.
        int cy = ((menuBottom << 1) + menuTop) / 2;

        if (root) {
            scrollOffset    = 23;
            int bx     = scrollOffset + 4;
            int by     = ((menuBottom << 1) + menuTop + 3) / 2 - bh + 1;
            // Because bx is always 27 here, fillW is always 104 - 12 = 92.
            int fillW  = bw - (bx - 21) * 2;
            graphics.setColor(carColors[selection[0]][sel]);
            fillClippedRect(bx, by, fillW, bh);
            graphics.setColor(0);
            graphics.drawRect(bx, by, fillW, bh);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(bx - 1, by - 1, fillW + 2, bh + 2);
        } else {
            if (newFlags[sel] == 1) {
                int frame = frameCounter % sprites[1].getPartCount(1);
                int iw    = sprites[1].getFrameWidth(15);
                sprites[1].drawPart(graphics, 1, frame, 33 - (iw >> 1), cy, 0);
            }
            // Bit sel of the stored byte for this parent entry; the scrolled text is drawn only
            // when that bit is clear.
            boolean unlocked = ((backupStates[selection[0]][cursor[menuIndex]] >> sel) & 1) == 1;
            if (!unlocked) {
                drawNumber(itemOffsets[cursor[menuIndex]][sel], 65, 0, 0, 124, cy, 10);
            }
            drawString(colCache[cursor[menuIndex]][cursor[menuLevel]], 0, 43, cy, 6);
        }

        // An arrow is shown toward a neighbouring slot only if that slot exists and its
        // effectBuffer entry is not 1; direction 0 sits at menuBottom and direction 2 at
        // menuBottom + menuTop.
        if (sel != 0 && effectBuffer[sel - 1] != 1) {
            scrollOffset    = 62;
            cursorX   = menuBottom;
            drawItemButton(scrollOffset, cursorX, false, 0, false);
        }
        if (sel < itemCount - 1 && effectBuffer[sel + 1] != 1) {
            scrollOffset    = 62;
            cursorX   = menuBottom + menuTop;
            drawItemButton(scrollOffset, cursorX, false, 2, false);
        }
    }

    private static void updatePlayerName() {
        // Stage 0 sets up entry once, and the increment keeps later calls from repeating it.
        if (step == 0) {
            bestTime2 = -1;
            colorIndex  = -1;
            keyTimeout   = 0;
            if (stage2) {
                selectChild(0);
                return;
            }
            playerName = new String(MathUtil.getString(23));
            step++;
            // fall through into first frame
        }

        if (needsRedraw) {
            sprites[1].drawFrame(graphics, 9, 64, 0, 0);
            needsRedraw          = false;
            fonts[0].currentPalette = 0;
            drawString(29, 0, 64, 30, 17);
            drawString(30, 0, 64, 55, 17);
        }

        boolean drawFirst  = true;
        boolean drawSecond = playerName.length() > 0;

        drawSelectedPanel(drawFirst, drawSecond);

        { int iw = sprites[1].getFrameWidth(10); sprites[1].drawFrame(graphics, 10, 64 - iw / 2, 40, 0); }
        if (playerName.length() > 0) {
            fonts[0].measureText(playerName, -1, -1);
            // The shift binds more loosely than the subtraction, so this is (128 - width) / 2; a
            // width of 40 gives x = 44.
            int   tw  = 128 - SpriteSheet.textWidth >> 1;
            String base = playerName.substring(0, playerName.length() - 1);
            fonts[0].currentPalette = 0;
            // While a letter can still be cycled, the last character blinks, hidden for 5 of every
            // 10 frames.
            if (keyTimeout > 0 && frameCounter % 10 < 5) {
                if (base.length() > 0) {
                    drawText(base, 0, tw, 42, 20);
                }
            } else {
                drawText(playerName, 0, tw, 42, 20);
            }
        }

        if (keyTimeout > 0) keyTimeout--;

        if (key[13] < 0 && playerName.length() > 0) {
            stage2 = true;
            // Any exception from loadStage is ignored, and the child is selected anyway.
            try { persistData(true); } catch (Exception e) {}
            selectChild(0);
        }

        // Keys 2 to 10 map to keyLetters rows 0 to 8; the break means only the first pressed key
        // is handled in a frame.
        for (int k = 0; k < 9; k++) {
            if (key[2 + k] < 0) {
                // A repeat press of the same key inside the timeout removes the last character so
                // the next letter replaces it; pressing row 1 twice gives "A", then "B".
                if (k == bestTime2 && keyTimeout > 0) {
                    colorIndex = (colorIndex + 1) % keyLetters[bestTime2].length;
                    playerName = playerName.substring(0, playerName.length() - 1);
                } else if (playerName.length() < 7) {
                    bestTime2 = k;
                    colorIndex  = 0;
                }
                // The name is capped at 7 characters; a new key pressed on a full name changes
                // nothing.
                if (playerName.length() < 7) {
                    playerName  = playerName + keyLetters[bestTime2][colorIndex];
                    keyTimeout  = 27;
                }
                break;
            }
        }

        if (key[12] < 0 && playerName.length() > 0) {
            playerName = playerName.substring(0, playerName.length() - 1);
            if (playerName.length() == 0) needsRedraw = true;
            // Clearing the timeout makes the next digit press start a new letter.
            keyTimeout = 0;
        }

        if (key[14] < 0) {
            goBackMenu();
            playerName = null;
        }
    }

    /**
     * Each of the numBands lines is startAlpha pixels long and one pixel left of and below the one
     * before, so colors needs at least numBands entries.
     */
    private static void drawSlantedBands(int startX, int startY, int startAlpha, int numBands, int[] colors) {
        for (int i = 0; i < numBands; i++) {
            graphics.setColor(colors[i]);
            graphics.drawLine(startX, startY, startX + startAlpha, startY);
            startX--;
            startY++;
        }
    }

    /*
     * Runs the whole game as a state machine that advances one frame per call: updateStage switches on
     * the static screen id and handles boot and resource loading, the title and menus, the garage, the
     * car and upgrade shops, track and event selection, results, the pause dialogs, the countdown and
     * the race itself. All state is in static fields that persist across frames. step orders the work
     * inside one screen, and needsRedraw with screenEntered marks a fresh entry. cursor and levelDirty
     * are indexed by menuLevel so nested menus keep their own rows. Screens change through setScreen,
     * setScreenAndSaveReturn and advanceScreen, with screens 12 and 13 placed between menu and race
     * stages.
     */
    /**
     * Every field is static, so all methods and every frame of updateStage share one copy of the game
     * state, whichever instance runs the loop.
     */
    // Runs one frame of the current screen.
    private void updateStage() {
        // Timers below run in frameTime units, four per frameDelta unit. A frameDelta of 50 gives
        // 200, so the 6000 message timer lasts 30 such frames.
        frameTime = frameDelta << 2;
        // Only race stages (screen 46 and above) react to an interruption or a press of slot 13.
        // The current screen is kept so screen 41 can resume it. The clock is paused here only for
        // the key press, not for an interruption.
        if (state >= 46 && (interrupted || key[13] < 0)) {
            pausedScreen = state;
            if (!interrupted) {
                pauseClock();
            }
            setScreen(42);
            clearKeyStates();
        }
        switch (state) {
            // Exit sequence over three frames: clear to black and stop sounds, then save in a
            // later frame so the black screen is painted before the write, then leave through
            // screen -1, which no case handles.
            case 0:
                if (step == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    MathUtil.stopAllSounds();
                    step++;
                    break;
                }
                if (step == 1) {
                    persistData(true);
                    step++;
                    break;
                }
                setScreen(-1);
                break;
            // Boot frame: paint white, let other threads run, show the device screen, initialise
            // data, and keep the splash image from resource "/3" before moving to the splash
            // screen.
            case 1:
                graphics.setColor(16777215);
                fillClippedRect(0, 0, 128, 160);
                Thread.yield();
                DeviceCapabilities.drawScreen(GameMidlet.midlet, GameMidlet.iconData, 128, 160);
                initData();
                MathUtil.openArchive("/3");
                backgroundImage2 = MathUtil.loadImage(0);
                MathUtil.closeArchive();
                setScreen(2);
                break;
            // Splash screen. Step 0, or any repaint, draws the splash and restarts the 3000 ms
            // count. Steps 1 to 4 each load one resource pack per frame, so the splash stays on
            // screen while loading.
            case 2:
                if (step != 0 && !needsRedraw) {
                    if (step == 1) {
                        try {
                            // Reads the saved data. If reading throws, the state is reset and the
                            // defaults are written so later steps see a valid save.
                            persistData(false);
                        } catch (Throwable e) {
                            resetState();
                            persistData(true);
                        }
                        MathUtil.openArchive("/1");
                        loadColorMaps();
                        MathUtil.closeArchive();
                        step++;
                        break;
                    }
                    if (step == 2) {
                        MathUtil.openArchive("/6");
                        MathUtil.selectTable(0);
                        // Table 0 holds one language name per language, so languageIndex picks
                        // this language's name before table 1 loads its strings.
                        languageName = MathUtil.getString(0 + levelIndex);
                        MathUtil.loadEntries(1, levelIndex);
                        MathUtil.closeArchive();
                        step++;
                        break;
                    }
                    if (step == 3) {
                        MathUtil.openArchive("/9");
                        loadSprite(0, 0);
                        MathUtil.closeArchive();
                        fonts[0].buildImages(0, 0, -1, -1);
                        step++;
                        break;
                    }
                    if (step == 4) {
                        MathUtil.openArchive("/11");
                        loadOverlay(0, true);
                        MathUtil.closeArchive();
                        step++;
                        break;
                    }
                    // Leaves only once all four loads are done and the splash has been visible for
                    // more than 3000 ms since it was last drawn. The splash image is then dropped.
                    if (step == 5 && paintTime - splashTime > 3000L) {
                        setScreen(14);
                        backgroundImage2 = null;
                    }
                    break;
                }
                setClipRect(0, 0, 128, 160);
                graphics.setColor(16777215);
                fillClippedRect(0, 0, 128, 160);
                graphics.drawImage(backgroundImage2, 64, 80, 3);
                splashTime = paintTime;
                if (needsRedraw) {
                    needsRedraw = false;
                    break;
                }
                step++;
                break;
            // Language prompt. Builds the key-slot to action map used by screens 6 and 8, then
            // starts one of two prompt styles and routes through screen 13 with the matching input
            // screen.
            case 4:
            case 7: {
                inputKeyMap = new byte[15];
                inputKeyMap[0] = 0;
                inputKeyMap[3] = 21;
                inputKeyMap[9] = 32;
                inputKeyMap[5] = 23;
                inputKeyMap[7] = 24;
                inputKeyMap[6] = 25;
                inputKeyMap[3] = 21;
                inputKeyMap[5] = 23;
                inputKeyMap[6] = 25;
                inputKeyMap[7] = 24;
                inputKeyMap[9] = 32;
                inputKeyMap[11] = 0;
                inputKeyMap[13] = 25;
                inputKeyMap[14] = 26;
                int inputScreen;
                if (state == 4) {
                    DeviceCapabilities.startPrompt(MathUtil.getString(1), 0);
                    inputScreen = 6;
                } else {
                    DeviceCapabilities.startAltPrompt(MathUtil.getString(1), 0);
                    inputScreen = 8;
                }
                setScreenAndSaveReturn(13, inputScreen);
                break;
            }
            // Sends one action per frame to the prompt. A mapped key press gives its action, and
            // the highest pressed slot wins.
            case 6:
            case 8: {
                byte action = 0;
                for (int index = 0; index != inputKeyMap.length; index++) {
                    if (key[index] < 0) {
                        action = inputKeyMap[index];
                    }
                }
                // A press of slot 6 or 13 always sends action 25. Otherwise a press of slot 14
                // sends 26. Once handleInput reports completion the map is dropped and loading
                // starts.
                if (key[6] >= 0 && key[13] >= 0) {
                    if (key[14] < 0) {
                        action = 26;
                    }
                } else {
                    action = 25;
                }
                DeviceCapabilities.attach(graphics);
                if (DeviceCapabilities.handleInput(action)) {
                    inputKeyMap = null;
                    setScreenAndSaveReturn(12, 16);
                }
                break;
            }
            // Loading screen. The first frame only draws the bar. Each later frame loads part step
            // through loadResources, and the bar is drawn against a total of 26.
            case 12:
                if (needsRedraw) {
                    setClipRect(0, 0, 128, 160);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 128, 160);
                }
                drawProgressBar(64, 75, step, 26, needsRedraw);
                needsRedraw = false;
                // When loadResources returns true the root menu is reset, keys are cleared so a
                // held key does not select anything, and the screen moves on.
                if (step > 0 && runLoadStep(step)) {
                    enterMenu(0);
                    clearKeyStates();
                    advanceScreen();
                    needsRedraw = true;
                    break;
                }
                step++;
                break;
            // Releases the offscreen buffer before finishLoading, then moves on at once.
            case 13:
                offscreenImage = null;
                offscreenGraphics = null;
                resetState2();
                advanceScreen();
                break;
            // Sound choice: two rows at y 80 and 95. Confirming stores the row as soundMode, where
            // 0 keeps music off because every playSound call checks soundMode, and then loads with
            // screen 15 passed.
            case 14:
                if (needsRedraw) {
                    cursor[0] = 0;
                    setCursorPos(24, 80 + cursor[0] * 15);
                }
                setClipRect(0, 0, 128, 160);
                graphics.setColor(0);
                fillClippedRect(0, 0, 128, 160);
                fonts[0].currentPalette = 0;
                drawString(120, 0, 64, 50, 3);
                drawOptionRow(121, true);
                drawOptionRow(10, false);
                for (int row = 0; row < 2; row++) {
                    drawString(117 + row, 0, 64, 80 + row * 15, 3);
                    if (row == cursor[0]) {
                        setCursorOrigin(64 - SpriteSheet.textWidth / 2, 80 + row * 15);
                    }
                }
                drawItemButton(cursorX, cursorY, true, 0, false);
                needsRedraw = false;
                levelDirty[0] = false;
                if (moveMenuCursor(0, 2, 3, 9, true)) {
                    soundMode = cursor[0];
                    setScreenAndSaveReturn(12, 15);
                }
                break;
            // Title screen. Music starts once when sound is on, because musicPending is cleared
            // after playSound.
            case 15:
                if (step == 0) {
                    if (soundMode != 0 && musicPending) {
                        MathUtil.playTone(0);
                        musicPending = false;
                    }
                    setClipRect(0, 0, 128, 160);
                    drawTitleScreen();
                    // The prompt blinks with a 512 ms period: it shows while the low nine bits of
                    // elapsedTime are at most 255, so it is visible half the time.
                    if ((lastPaintTime & 0x1ffL) <= 255L) {
                        drawString(0, 0, 64, 130, 33);
                    }
                    if (isAnyKeyReleased()) {
                        titleTimer = 4000;
                        step++;
                    }
                    break;
                }
                // titleTimer is set to 4000 on the key press and zeroed here, so the move to
                // screen 16 happens on the frame after the press has been handled.
                if (titleTimer <= 0) {
                    setScreen(16);
                }
                titleTimer = 0;
                break;
            case 16: {
                // Entering the keys of cheatSequence in order toggles the cheats.
                if (key[cursorList[cheatProgress]] < 0) {
                    cheatProgress = cheatProgress + 1;
                } else if (isAnyKeyReleased()) {
                    cheatProgress = 0;
                }
                // Progress resets to 0 on completion, so cheatSequence[cheatProgress] stays in
                // bounds and the same sequence toggles the cheats back off.
                if (cheatProgress == cursorList.length) {
                    cheatProgress = 0;
                    cheatsEnabled = !cheatsEnabled;
                }
                // With cheats on, slot 4 sets score and money to 4999999, the top unlock level,
                // the level cap and the bits of all four cars.
                if (cheatsEnabled && key[4] < 0) {
                    bonus = 4999999;
                    money = 4999999;
                    currentLevel = levelCounts.length - 1;
                    playerLevel = (byte) levelExperience.length;
                    activeMask = 15;
                    needsRedraw = true;
                }
                // The static part of the menu is drawn into the offscreen buffer only on entry.
                // Later frames copy it back and draw just the highlighted row over it.
                if (screenEntered) {
                    if (soundMode != 0 && musicPending) {
                        MathUtil.playTone(0);
                        musicPending = false;
                    }
                    if (screenEntered && (previousScreen == 24 || previousScreen == 12)) {
                        enterMenu(0);
                        if (previousScreen == 24) {
                            cursor[0] = 1;
                        }
                    }
                    levelDirty[0] = true;
                    beginOffscreen();
                }
                SpriteSheet font = fonts[0];
                font.currentPalette = 0;
                if (screenEntered) {
                    drawTitleScreen();
                    // Rows run bottom-up: item i sits at y 130 - (length - 1 - i) * 13. With five
                    // items, item 4 is at 130 and item 0 at 78. The arrow positions use Font.width
                    // as left by the drawString just before.
                    for (int item = mainMenuItems.length - 1, row = 0; item >= 0; item--, row++) {
                        if (mainMenuItems[item] != 8 && mainMenuItems[item] != 9) {
                            font.currentPalette = 0;
                        } else {
                            font.currentPalette = 3;
                        }
                        drawString(mainMenuItems[item], 0, 34, 130 - row * 13, 6);
                        if (levelDirty[0] && mainMenuItems[item] == 8) {
                            firstArrowX = 34 + SpriteSheet.textWidth + 2;
                            firstArrowY = 130 - row * 13;
                        }
                        if (levelDirty[0] && mainMenuItems[item] == 9) {
                            secondArrowX = 34 + SpriteSheet.textWidth + 2;
                            secondArrowY = 130 - row * 13;
                        }
                    }
                    drawSelectedPanel(true, true);
                    endOffscreen();
                }
                // The cached menu is copied back first, and the selected row is then redrawn with
                // its highlight frame and cursor so it sits on top.
                flushOffscreen();
                for (int item = mainMenuItems.length - 1, row = 0; item >= 0; item--, row++) {
                    if (item == cursor[0]) {
                        if (mainMenuItems[item] != 8 && mainMenuItems[item] != 9) {
                            fonts[0].currentPalette = 0;
                        } else {
                            fonts[0].currentPalette = 3;
                        }
                        sprites[1].drawFrame(graphics, 10, 24, 130 - row * 13 - 7, 0);
                        drawString(mainMenuItems[item], 0, 34, 130 - row * 13, 6);
                        setCursorOrigin(34, 130 - (mainMenuItems.length - 1 - cursor[0]) * 13);
                        drawArrowButton(cursorX, cursorY, true);
                    }
                }
                if (DeviceCapabilities.hasChoice()) {
                    DeviceCapabilities.drawPicture(graphics, backgroundImage, firstArrowX, firstArrowY, 6);
                    DeviceCapabilities.drawPictureAlt(graphics, backgroundImage, secondArrowX, secondArrowY, 6);
                }
                levelDirty[0] = false;
                // A confirmed row opens its submenu through selectChild with the row index.
                if (moveMenuCursor(0, mainMenuItems.length, 3, 9, true)) {
                    selectChild(cursor[0]);
                }
                break;
            }
            // Waits for the menu transition of this level. When returning from options with row 1
            // selected, row 2 is opened instead.
            case 17:
                if (runSelectionScreen(menuLevel)) {
                    if (previousScreen == 19 && cursor[menuLevel] == 1) {
                        cursor[menuLevel] = 2;
                    }
                    selectChild(cursor[menuLevel]);
                }
                break;
            // Options list. Row 0 shows the sound state and row 1 the units. Only confirming row 2
            // opens a child; the toggles are handled by handleToggle on menu level 1.
            case 19:
                if (needsRedraw || levelDirty[menuLevel]) {
                    if (screenEntered) {
                        if (previousScreen == 16) {
                            cursor[menuLevel] = 0;
                        }
                        setMessageCode(5);
                    }
                    itemCount = (byte) optionItems.length;
                    beginOffscreen();
                    setClipRect(0, 0, 128, 160);
                    drawTitleScreen();
                    drawStatusBar(false);
                    fonts[0].currentPalette = 0;
                    for (int row = 0; row < itemCount; row++) {
                        drawString(optionItems[row], 0, 24, 60 + row * 14, 6);
                        int valueText = -1;
                        if (row == 0) {
                            valueText = soundMode == 0 ? 16 : 17;
                        } else if (row == 1) {
                            valueText = useMetric ? 62 : 63;
                        }
                        if (valueText != -1) {
                            drawText(MathUtil.getString(valueText), 0, 24 + SpriteSheet.textWidth, 60 + row * 14, 6);
                        }
                    }
                    drawSelectedPanel(true, true);
                    endOffscreen();
                    needsRedraw = false;
                    levelDirty[menuLevel] = false;
                }
                setCursorOrigin(19, 60 + cursor[menuLevel] * 14);
                flushOffscreen();
                drawItemButton(cursorX, cursorY, true, 0, true);
                if (moveMenuCursor(menuLevel, itemCount, 3, 9, true) && cursor[menuLevel] == 2) {
                    selectChild(2);
                }
                if (menuLevel == 1) {
                    // levelDirty is OR-ed with the toggle result, so a change forces a redraw but
                    // never cancels one already pending.
                    levelDirty[menuLevel] = levelDirty[menuLevel] || handleToggle(cursor[menuLevel]);
                }
                if (key[14] < 0) {
                    goBackMenu();
                }
                break;
            // Information pages. The page text is wrapped to 94 pixels and redrawn into the
            // offscreen buffer only when the page changes.
            case 20:
                if (needsRedraw) {
                    if (screenEntered) {
                        setMessageCode(6);
                        cursor[menuLevel] = 0;
                    }
                    levelDirty[menuLevel] = true;
                    needsRedraw = false;
                    setClipRect(0, 0, 128, 160);
                }
                if (levelDirty[menuLevel]) {
                    beginOffscreen();
                    setClipRect(0, 0, 128, 160);
                    drawTitleScreen();
                    drawStatusBar(false);
                    fonts[0].currentPalette = 1;
                    fonts[0].currentPalette = 0;
                    drawSelectedPanel(true, true);
                    drawTextOutlined(wrapText(MathUtil.getString(infoPages[cursor[menuLevel]]), 0, 94), 0, 64, 80, 3);
                    endOffscreen();
                    levelDirty[menuLevel] = false;
                }
                flushOffscreen();
                tickTimer();
                // The left arrow at x 2 is hidden on page 0 and the right arrow at x 126 on the
                // last page. Slots 5 and 7 move between pages.
                if (cursor[menuLevel] != 0) {
                    drawItemButton(2, 75, true, 1, true);
                }
                if (cursor[menuLevel] != infoPages.length - 1) {
                    drawItemButton(126, 75, true, 0, true);
                }
                moveMenuCursor(menuLevel, infoPages.length, 5, 7, false);
                if (key[14] < 0) {
                    goBackMenu();
                }
                break;
            // Credits. On entry the text starts at string 161 and creditsScroll is -1, so the
            // first frame's scroll value is 0.
            case 21: {
                if (needsRedraw) {
                    setClipRect(0, 0, 128, 160);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 128, 160);
                    setMessageCode(7);
                    drawSelectedPanel(true, true);
                    if (screenEntered) {
                        creditsImageLine = -1;
                        creditsIndex = 161;
                        creditsPos = 0;
                        creditsText = MathUtil.getString(creditsIndex);
                        creditsScroll = -1;
                        beginOffscreen();
                        setClipRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 128, 160);
                        endOffscreen();
                    }
                    needsRedraw = false;
                }
                // The credits scroll through an offscreen buffer of 11 lines of 10 pixels.
                int scroll = (creditsScroll + 1) % 110;
                // The buffer is a ring of 11 text lines. A new 10-pixel line is rendered only when
                // the scroll value enters a line different from the previous frame's.
                int line = scroll / 10;
                if (creditsScroll / 10 != line) {
                    // The next string is fetched only when the current one is used up and no image
                    // is in progress. After string 261 the text is no longer replaced, so each new
                    // line draws blank and the index keeps counting.
                    if (creditsPos >= creditsText.length() && creditsImageLine <= 0) {
                        creditsIndex++;
                        // Reaching string 256 places creditsImage at this ring line, in place of
                        // text.
                        if (creditsIndex == 256) {
                            creditsImageLine = line;
                        }
                        if (creditsIndex <= 261) {
                            creditsText = null;
                            String text = MathUtil.getString(creditsIndex);
                            // String 162 gets the MIDlet-Version application property appended, or
                            // "0.0.0" when the property is missing or empty.
                            if (creditsIndex == 162) {
                                String version = ((MIDlet) GameMidlet.midlet).getAppProperty("MIDlet-Version");
                                if (version == null || version.length() == 0) {
                                    version = "0.0.0";
                                }
                                text = text + version;
                            }
                            creditsText = text;
                            creditsPos = 0;
                        }
                    }
                    beginOffscreen();
                    int lineY = line * 10;
                    fillClippedRect(0, lineY, 128, 10);
                    if (creditsIndex <= 261) {
                        if (creditsImageLine >= 0) {
                            // The image spans the ring line where it was placed and the one after
                            // it. Each line is clipped to its own 10 pixels, and the image
                            // position is taken from creditsImageLine.
                            if (line - creditsImageLine < 2) {
                                setClipRect(0, lineY, 128, 10);
                                int imageY = creditsImageLine * 10 % 110 + 10;
                                graphics.drawImage(arrowImage, 64, imageY, 3);
                                setClipRect(0, 0, 128, 160);
                            }
                            if (line - creditsImageLine >= 1) {
                                creditsImageLine = -1;
                            }
                        } else {
                            int start;
                            // Leading spaces are skipped, and findLineBreak picks the end of the
                            // next part of the string that fits in 108 pixels, so long strings
                            // span several lines.
                            for (start = creditsPos; start < creditsText.length() && creditsText.charAt(start) == ' '; start++) {
                            }
                            creditsPos = findLineBreak(creditsText, 0, start, 108);
                            fonts[0].currentPalette = 0;
                            drawText(creditsText.substring(start, creditsPos), 0, 64, lineY, 17);
                        }
                    }
                    endOffscreen();
                }
                tickTimer();
                creditsScroll = scroll;
                // The ring is shown in the window from y 17 to 117. At scroll 30 the first copy
                // shows buffer rows 40 to 109 at y 17 to 86, and the second shows rows 0 to 29 at
                // y 87 to 116, so the newest rows enter at the bottom.
                if (scroll < 100) {
                    setClipRect(0, 17, 128, 100 - scroll);
                    graphics.drawImage(offscreenImage, 0, 17 - scroll - 10, 0);
                }
                int visible = Math.min(scroll, 100);
                setClipRect(0, 117 - visible, 128, visible);
                graphics.drawImage(offscreenImage, 0, 117 - scroll, 0);
                setClipRect(0, 0, 128, 160);
                drawStatusBar(false);
                // Credits end on the back key, or once the string index passes 273. After the last
                // string at 261 that is twelve blank lines, 120 pixels, of scrolling.
                if (creditsIndex <= 273 && key[14] >= 0) {
                    break;
                }
                goBackMenu();
                break;
            }
            // Clears all progress and writes the cleared state to storage at once.
            case 22:
                resetState();
                persistData(true);
                goBackMenu();
                goBackMenu();
                break;
            case 23:
                offscreenGraphics = null;
                offscreenImage = null;
                updatePlayerName();
                break;
            // Garage. Coming from screen 23 it drops the menu images and sets up the menu for
            // level 13; any other entry saves progress.
            case 24: {
                if (needsRedraw) {
                    if (screenEntered && previousScreen == 23) {
                        backgroundImage2 = null;
                        offscreenImage = null;
                        offscreenGraphics = null;
                        enterMenu(13);
                    } else if (screenEntered) {
                        persistData(true);
                    }
                    levelDirty[menuLevel] = true;
                    needsRedraw = false;
                    setMessageCode(31);
                    drawStatusBar(false);
                    drawSelectedPanel(true, true);
                    drawFrameLines(34, 0);
                    // The car is drawn in its current paint, and savedColor keeps that paint so
                    // the car screen can restore it when a colour change is abandoned.
                    SpriteSheet carSprite = sprites[activeIds[selection[0]]];
                    carSprite.currentPalette = categoryNames[selection[0]][0];
                    keyTimeout = categoryNames[selection[0]][0];
                    carSprite.drawFrame(graphics, 0, 85, 48, 0);
                    sprites[4].drawFrame(graphics, actionTable[selection[0]][2], 30, 38, 0);
                    drawSelectedPanel(34, 9, levelDirty[menuLevel]);
                    drawFrameLines(34, 1);
                }
                if (levelDirty[menuLevel]) {
                    drawSelectedPanel(34, 9, levelDirty[menuLevel]);
                    drawFrameLines(34, 1);
                }
                // Row spacing comes from frameTable[0][1] + [0][2]. On partial redraws only the
                // highlighted row is redrawn, after its bounds are clipped and the panel repainted
                // under it.
                int spacing = frameTable[0][1] + frameTable[0][2];
                for (int row = 0; row < altKeys.length; row++) {
                    if (row == cursor[menuLevel]) {
                        int[] bounds = SpriteSheet.tmpBoundsA;
                        measureButton(bounds, 58, 90 + row * spacing);
                        setClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                        drawSelectedPanel(34, 9, false);
                        setClipRect(0, 0, 128, 160);
                        drawButtonAt(58, 90 + row * spacing);
                    }
                    if (row == cursor[menuLevel] || levelDirty[menuLevel]) {
                        drawString(altKeys[row], 0, 58, 90 + row * spacing, 6);
                    }
                }
                levelDirty[menuLevel] = false;
                if (moveMenuCursor(menuLevel, altKeys.length, 3, 9, true)) {
                    selectChild(cursor[menuLevel]);
                }
                // Back from the garage always goes straight to the main menu.
                if (key[14] < 0) {
                    setScreen(16);
                }
                break;
            }
            // Statistics page, drawn once per redraw. When statusText is set it sits between two
            // small rounded boxes.
            case 26:
                if (needsRedraw) {
                    if (screenEntered) {
                        setMessageCode(4);
                    }
                    drawPreviewBand(9);
                    drawStatusBar(false);
                    drawSelectedPanel(true, false);
                    if (playerName != null) {
                        int textY = sprites[1].getFrameHeight(1);
                        textY += 15;
                        int boxY = textY - 3;
                        graphics.setColor(0);
                        graphics.fillRoundRect(10, boxY, 15, 6, 6, 6);
                        graphics.fillRoundRect(103, boxY, 15, 6, 6, 6);
                        graphics.setColor(16777215);
                        graphics.drawRoundRect(10, boxY, 15, 6, 6, 6);
                        graphics.drawRoundRect(103, boxY, 15, 6, 6, 6);
                        drawText(playerName, 0, 64, textY, 3);
                    }
                    int lineHeight = fonts[0].textMetrics[2] + 4;
                    // Rank is the level divided by a fifth of the level count. With 25 levels,
                    // level 12 gives 12 / 5 = 2, so string 56 is drawn.
                    int rank = playerLevel / (levelExperience.length / 5);
                    drawString(53, 0, 64, 44, 17);
                    int lineY = 44 + lineHeight;
                    fonts[0].currentPalette = 1;
                    drawString(54 + rank, 0, 64, lineY, 17);
                    lineY += lineHeight;
                    fonts[0].currentPalette = 0;
                    int[] stats = new int[3];
                    countSlotTypes(stats);
                    for (int row = 0; row < 3; row++) {
                        drawString(38 + row, 0, 64, lineY, 24);
                        drawNumber(stats[row], -1, 0, 0, 69, lineY, 20);
                        lineY += lineHeight;
                    }
                    drawString(60, 0, 64, lineY, 24);
                    drawNumber(countActiveSlots(), -1, 0, 0, 69, lineY, 20);
                    lineY += lineHeight;
                    drawString(21, 0, 64, lineY, 24);
                    drawNumber(computeScore(), 68, 0, 0, 69, lineY, 20);
                    needsRedraw = false;
                }
                if (key[14] < 0) {
                    goBackMenu();
                }
                break;
            // Track map. Entering from anywhere but the garage rebuilds the menu path through
            // level 13 and child 2, and the cursor starts on the last chosen track.
            case 27: {
                if (needsRedraw) {
                    if (screenEntered) {
                        if (previousScreen != 24) {
                            enterMenu(13);
                            cursor[menuLevel] = 2;
                            selectChild(2);
                        }
                        cursor[menuLevel] = selection[1];
                        setMessageCode(35);
                    }
                    drawStatusBar(false);
                    drawFrameLines(50, 0);
                    sprites[1].drawFrame(graphics, 4, 64, sprites[1].getFrameHeight(1), 0);
                    quickRace = false;
                    levelDirty[menuLevel] = true;
                    needsRedraw = false;
                }
                // On partial frames drawing is clipped to the panel bounds, so only the preview
                // area changes while the map stays.
                if (!levelDirty[menuLevel]) {
                    int[] bounds = SpriteSheet.tmpBoundsA;
                    computePanelBounds(bounds, 50);
                    setClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                }
                drawSelectedPanel(50, 9, levelDirty[menuLevel]);
                drawFrameLines(50, 1);
                drawIconPanel(50, levelDirty[menuLevel]);
                if (!levelDirty[menuLevel]) {
                    setClipRect(0, 0, 128, 160);
                }
                int mapY = sprites[1].getFrameHeight(1);
                sprites[1].drawFrame(graphics, 5, 64, mapY, 0);
                for (int track = 0; track < slotCount; track++) {
                    int requiredLevel = events[track][0][2];
                    int markerX = 64 + levelMap[track][4];
                    int markerY = mapY + levelMap[track][5];
                    // Marker per track: frame 24 when the selected track is locked, frame 23 when
                    // it is selected and unlocked, and for the others a blink while they have an
                    // unlocked event whose seen bit is clear.
                    if (track == cursor[menuLevel] && playerLevel < requiredLevel) {
                        sprites[1].drawFrame(graphics, 24, markerX, markerY, 0);
                    } else if (track != cursor[menuLevel] || playerLevel < requiredLevel) {
                        // Blink the marker of a track that has an unlocked event not seen yet.
                        for (int event = 0; event < events[track].length; event++) {
                            if ((bitMasks[track] >> event & 1) != 1 && playerLevel >= events[track][event][2]) {
                                int frames = sprites[1].getPartCount(3);
                                sprites[1].drawPart(graphics, 3, frameCounter % frames, markerX, markerY, 0);
                                break;
                            }
                        }
                    } else {
                        sprites[1].drawFrame(graphics, 23, markerX, markerY, 0);
                    }
                    if (track == cursor[menuLevel]) {
                        drawAnimation(graphics, sprites[0], 4, markerX + 1, markerY, 0);
                    }
                }
                // A track counts as unlocked when the player level reaches the level of its first
                // event. If not, a lock and string 22 with that level are shown, and
                // selectionEnabled blocks confirming.
                if (levelDirty[menuLevel]) {
                    int requiredLevel = events[cursor[menuLevel]][0][2];
                    boolean unlocked;
                    if (playerLevel >= requiredLevel) {
                        unlocked = true;
                        drawString(150, 0, 52, 90, 20);
                        drawString(151, 0, 52, 115, 20);
                        drawString(levelMap[cursor[menuLevel]][3], 0, 124, 99, 24);
                        drawString(levelMap[cursor[menuLevel]][2], 0, 124, 124, 24);
                    } else {
                        unlocked = false;
                        sprites[1].drawFrame(graphics, 12, 75, 99, 0);
                        drawString(52, 0, 75, 110, 17);
                        drawText(MathUtil.getString(22) + " " + events[cursor[menuLevel]][0][2], 0, 75, 120, 17);
                    }
                    choiceFlag = unlocked;
                    drawSelectedPanel(true, unlocked);
                    levelDirty[menuLevel] = false;
                    itemCount = 0;
                }
                drawCaption(levelMap[cursor[menuLevel]][1], 64, 50);
                // Confirming stores the track, restarts event choice at event 0 and opens the
                // event screen.
                if (moveMenuCursor(menuLevel, slotCount, 5, 7, true)) {
                    selection[1] = (byte) cursor[menuLevel];
                    selection[2] = 0;
                    selectChild(0);
                    break;
                }
                if (key[14] < 0) {
                    goBackMenu();
                }
                break;
            }
            // Event list of the chosen track. It is built on entry and then redrawn only for dirty
            // frames or while new events blink.
            case 28: {
                if (needsRedraw) {
                    if (screenEntered) {
                        setMessageCode(36);
                        cursor[menuLevel] = selection[2];
                        // On entry every unlocked event whose seen bit is clear is marked seen at
                        // once. newFlags keeps its index for this visit, so it still blinks until
                        // the screen is left.
                        for (int event = 0; event < events[selection[1]].length; event++) {
                            if ((bitMasks[selection[1]] >> event & 1) != 1 && playerLevel >= events[selection[1]][event][2]) {
                                newFlags[event] = (byte) event;
                                bitMasks[selection[1]] = (byte) (bitMasks[selection[1]] | 1 << event);
                            } else {
                                newFlags[event] = -1;
                            }
                        }
                        fonts[0].currentPalette = 0;
                    }
                    drawStatusBar(false);
                    needsRedraw = false;
                    levelDirty[menuLevel] = true;
                }
                if (!levelDirty[menuLevel]) {
                    int[] bounds = SpriteSheet.tmpBoundsA;
                    computePanelBounds(bounds, 35);
                    setClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                }
                if (levelDirty[menuLevel]) {
                    drawFrameLines(35, 0);
                }
                drawSelectedPanel(35, 9, levelDirty[menuLevel]);
                drawFrameLines(35, 1);
                if (!levelDirty[menuLevel]) {
                    setClipRect(0, 0, 128, 160);
                }
                boolean hasNew = false;
                for (int event = 0; event < events[selection[1]].length; event++) {
                    if (newFlags[event] >= 0) {
                        hasNew = true;
                    }
                }
                if (levelDirty[menuLevel] || hasNew) {
                    drawString(levelMap[selection[1]][1], 0, 64, 88, 3);
                    boolean showSoftKey = false;
                    boolean canSelect = false;
                    if (events[selection[1]][cursor[menuLevel]] != null) {
                        if (playerLevel >= events[selection[1]][cursor[menuLevel]][2]) {
                            showSoftKey = true;
                            canSelect = true;
                            // Distances are stored metric. The other unit multiplies by 1000 and
                            // divides by 914, so 400 shows as 437.
                            if (useMetric) {
                                drawNumber(events[selection[1]][cursor[menuLevel]][3], 70, 0, 0, 66, 95, 17);
                            } else {
                                drawNumber(events[selection[1]][cursor[menuLevel]][3] * 1000 / 914, 71, 0, 0, 66, 95, 17);
                            }
                            drawString(47, 0, 66, 104, 17);
                            // Records are indexed track * 6 + event, so a track holds at most six
                            // events. A zero record shows "--".
                            int recordIndex = selection[1] * 6 + cursor[menuLevel];
                            if (bestScores[recordIndex] != 0) {
                                int eventType = events[selection[1]][cursor[menuLevel]][0];
                                fonts[0].currentPalette = 1;
                                // Types 2 and 3 keep their best value in a form drawn as a time,
                                // and the other types as a plain number.
                                if (eventType != 2 && eventType != 3) {
                                    drawNumber(bestScores[recordIndex], 65, 0, 0, 66, 113, 17);
                                } else {
                                    drawTimer(bestScores[recordIndex], 0, 66, 113, 17, false, 0);
                                }
                            } else {
                                drawText("--", 0, 66, 113, 17);
                            }
                        } else {
                            showSoftKey = true;
                            canSelect = false;
                            drawString(52, 0, 66, 104, 17);
                            drawText(MathUtil.getString(22) + " " + events[selection[1]][cursor[menuLevel]][2], 0, 66, 113, 17);
                            sprites[1].drawFrame(graphics, 12, 64, 98, 0);
                        }
                        choiceFlag = canSelect;
                    }
                    drawSelectedPanel(showSoftKey, canSelect);
                    itemCount = 6;
                    sprites[1].drawFrame(graphics, 6, 64, 25, 0);
                    // Event icons start at x 14 and are 25 pixels apart. A locked event shows
                    // frame 8 of sprites[1], and an unlocked one its type frame from sprites[3].
                    int iconX = 14;
                    for (int event = 0; event < events[selection[1]].length; event++) {
                        if (events[selection[1]][event] != null) {
                            SpriteSheet icon;
                            int frame;
                            if (playerLevel < events[selection[1]][event][2]) {
                                icon = sprites[1];
                                frame = 8;
                            } else {
                                int eventType = events[selection[1]][event][0];
                                if (event == cursor[menuLevel]) {
                                    sprites[3].currentPalette = 0;
                                } else {
                                    sprites[3].currentPalette = 1;
                                }
                                icon = sprites[3];
                                frame = 0 + eventType;
                            }
                            icon.drawFrame(graphics, frame, iconX, 25, 0);
                            if (event == cursor[menuLevel]) {
                                sprites[1].drawFrame(graphics, 7, iconX, 25, 0);
                            }
                            if (newFlags[event] >= 0) {
                                int frames = sprites[1].getPartCount(2);
                                sprites[1].drawPart(graphics, 2, frameCounter % frames, iconX, 25, 0);
                            }
                        } else {
                            tempList[event] = (byte) event;
                        }
                        iconX += 25;
                    }
                }
                drawCaption(buttonIds[events[selection[1]][cursor[menuLevel]][0]], 64, 35);
                // The medal sprite palette is the stored medal minus one, since 0 in medals means
                // none.
                int medalIndex = selection[1] * 6 + cursor[menuLevel];
                if (enemyTypes[medalIndex] != 0) {
                    SpriteSheet medal = sprites[9];
                    medal.currentPalette = enemyTypes[medalIndex] - 1;
                    drawAnimation(graphics, medal, 0, 112, 121, 0);
                }
                levelDirty[menuLevel] = false;
                // A confirmed event of type 5 first goes to the wager screen. Any other opens the
                // child menu directly.
                if (moveMenuCursor(menuLevel, events[selection[1]].length, 5, 7, true)) {
                    selection[2] = (byte) cursor[menuLevel];
                    if (events[selection[1]][selection[2]][0] == 5) {
                        setScreen(35);
                    } else {
                        selectChild(0);
                    }
                }
                if (key[14] < 0) {
                    goBackMenu();
                }
                break;
            }
            // Car shop. confirmLevel, one level above the list, holds the yes/no row of the
            // purchase dialog.
            case 29: {
                int confirmLevel = menuLevel + 1;
                // After an interruption an open dialog returns with its first row selected.
                if (interrupted && step > 0) {
                    cursor[confirmLevel] = 0;
                }
                if (needsRedraw) {
                    setClipRect(0, 0, 128, 160);
                    if (screenEntered) {
                        cursor[menuLevel] = selection[0];
                        // On entry newFlags gets 0 for each car whose bit is set in newCarMask and
                        // 1 for the others, and the screen starts browsing.
                        for (int car = 0; car < gridRows; car++) {
                            if ((bestTime >> car & 1) == 1) {
                                newFlags[car] = 0;
                            } else {
                                newFlags[car] = 1;
                            }
                        }
                        step = 0;
                    }
                    levelDirty[menuLevel] = true;
                    cursorRow = 0;
                    setMessageCode(32);
                    drawStatusBar(false);
                }
                colorIndex = categoryNames[cursor[menuLevel]][0];
                // A locked car is drawn in its sprite's last palette and cannot be chosen. An
                // unlocked car shows its paint swatches.
                boolean unlocked = (activeMask >> cursor[menuLevel] & 1) == 1;
                if (needsRedraw || levelDirty[menuLevel] && step == 0) {
                    if (!levelDirty[menuLevel]) {
                        sprites[0].getFrameWidth(0);
                        int height = sprites[0].getFrameHeight(0);
                        setClipRect(0, sprites[1].getFrameHeight(1) + 50 + sprites[0].getFrameHeight(0) / 2 - height / 2, 128, height);
                    }
                    drawFrameLines(50, 0);
                }
                if (needsRedraw || step == 0) {
                    if (!levelDirty[menuLevel]) {
                        int[] bounds = SpriteSheet.tmpBoundsA;
                        computePanelBounds(bounds, 50);
                        setClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                        drawCarPanel();
                    } else {
                        int top = 50 + sprites[1].getFrameHeight(1) + 1;
                        setClipRect(0, top, 128, 160 - top);
                        drawCarPanel();
                        setClipRect(0, 0, 128, 160);
                    }
                    drawFrameLines(50, 1);
                    drawCaption(actionTable[cursor[menuLevel]][1], 64, 50);
                    setClipRect(0, 0, 128, 160);
                }
                SpriteSheet carSprite = sprites[activeIds[cursor[menuLevel]]];
                if (levelDirty[menuLevel]) {
                    if (!unlocked) {
                        carSprite.currentPalette = carSprite.paletteCount - 1;
                    } else {
                        carSprite.currentPalette = colorIndex;
                        // Swatches are 4 pixels square at x 115, starting at y 98 and 8 pixels
                        // apart. The current colour gets a white frame and the others a grey one.
                        int swatchY = 98;
                        for (int color = 0; color < carColors[cursor[menuLevel]].length; color++) {
                            graphics.setColor(carColors[cursor[menuLevel]][color]);
                            fillClippedRect(115, swatchY, 4, 4);
                            graphics.setColor(0);
                            graphics.drawRect(115, swatchY, 4, 4);
                            if (color == colorIndex) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(8947848);
                            }
                            graphics.drawRect(114, swatchY - 1, 6, 6);
                            swatchY += 8;
                        }
                    }
                    sprites[activeIds[cursor[menuLevel]]].drawFrame(graphics, 0, 64, 125, 0);
                    // The price is shown only for a car that is unlocked but not yet bought.
                    if (unlocked && (clearBits >> cursor[menuLevel] & 1) != 1) {
                        MathUtil.getString(27);
                        drawString(27, 0, 64, 92, 3);
                        drawNumber(carPrices[cursor[menuLevel]], 65, 0, 0, 64, 125, 3);
                    }
                    if (actionTable[cursor[menuLevel]][2] == 1) {
                        drawString(262, 0, 16, 36, 3);
                    } else {
                        sprites[4].drawFrame(graphics, actionTable[cursor[menuLevel]][2], 16, 36, 0);
                    }
                    boolean canSelect;
                    if (unlocked) {
                        canSelect = true;
                        drawStatRows(73, 25, cursor[menuLevel]);
                    } else {
                        canSelect = false;
                        sprites[1].drawFrame(graphics, 12, 64, 130, 0);
                        drawTextOutlined(MathUtil.getString(24), 0, 73, 25, 17);
                        int lineHeight = fonts[0].textMetrics[2] + fonts[0].textMetrics[1];
                        drawString(152 + cursor[menuLevel] - 1, 0, 73, 25 + lineHeight, 17);
                    }
                    drawSelectedPanel(true, canSelect);
                    choiceFlag = unlocked;
                    levelDirty[menuLevel] = false;
                    needsRedraw = false;
                }
                // Steps 66 and 6 draw their dialog over the car panel each frame. In the no-money
                // dialog the select key is drawn disabled.
                if (step > 0) {
                    graphics.setColor(0);
                    fillClippedRect(16, 54, 96, 53);
                    graphics.setColor(16777215);
                    graphics.drawRect(16, 54, 96, 53);
                    if (step == 66) {
                        drawConfirmDialog(16, 54, 96, 53, carPrices[cursor[menuLevel]], cursor[confirmLevel]);
                    } else if (step == 6) {
                        drawNoMoneyDialog(16, 54, 96, 53);
                        drawSelectedPanel(true, false);
                    }
                }
                if (step == 0) {
                    // Slots 3 and 9 cycle the paint of an unlocked car and wrap at both ends. From
                    // colour 0, going back selects the last colour. The choice is written to
                    // carSetup at once.
                    if (unlocked && key[3] < 0) {
                        colorIndex--;
                        if (colorIndex < 0) {
                            colorIndex = carColors[cursor[menuLevel]].length - 1;
                        }
                        categoryNames[cursor[menuLevel]][0] = (byte) colorIndex;
                        levelDirty[menuLevel] = true;
                    } else if (unlocked && key[9] < 0) {
                        colorIndex++;
                        if (colorIndex >= carColors[cursor[menuLevel]].length) {
                            colorIndex = 0;
                        }
                        categoryNames[cursor[menuLevel]][0] = (byte) colorIndex;
                        levelDirty[menuLevel] = true;
                    }
                    if (!cursorLocked) {
                        // Moving to another car restores the paint this car had on entry, so
                        // colour browsing does not stick to a car that was not chosen.
                        if (key[5] < 0 || key[7] < 0) {
                            categoryNames[cursor[menuLevel]][0] = (byte) keyTimeout;
                        }
                        // Confirming an owned car selects it and leaves. An affordable car opens
                        // the purchase dialog with row 1 selected, and otherwise the message shows
                        // for 6000.
                        if (moveMenuCursor(menuLevel, gridRows, 5, 7, true)) {
                            if ((clearBits >> cursor[menuLevel] & 1) == 1) {
                                selection[0] = (byte) cursor[menuLevel];
                                goBackMenu();
                            } else if (money >= carPrices[cursor[menuLevel]]) {
                                step = 66;
                                cursor[confirmLevel] = 1;
                            } else {
                                step = 6;
                                messageTimer = 6000;
                            }
                        }
                        // The car the cursor arrives on keeps the paint it has on entry.
                        if (key[5] < 0 || key[7] < 0) {
                            keyTimeout = categoryNames[cursor[menuLevel]][0];
                        }
                    }
                    if (key[14] < 0) {
                        categoryNames[cursor[menuLevel]][0] = (byte) keyTimeout;
                        goBackMenu();
                    }
                    break;
                }
                if (step == 66) {
                    // Row 1 sets the car's owned bit, takes its price from money and returns to
                    // browsing. Row 0 and the back key return without buying.
                    if (moveMenuCursor(confirmLevel, 2, 5, 7, true)) {
                        if (cursor[confirmLevel] != 0) {
                            if (cursor[confirmLevel] == 1) {
                                clearBits |= 1 << cursor[menuLevel];
                                money -= carPrices[cursor[menuLevel]];
                                needsRedraw = true;
                                step = 0;
                            }
                        } else {
                            needsRedraw = true;
                            step = 0;
                        }
                    }
                    if (key[14] < 0) {
                        needsRedraw = true;
                        step = 0;
                    }
                    break;
                }
                // The message closes when its timer runs out or on a confirm or back press.
                if (step == 6) {
                    messageTimer -= frameTime;
                    if (messageTimer <= 0 || key[6] < 0 || key[13] < 0 || key[14] < 0) {
                        needsRedraw = true;
                        step = 0;
                    }
                }
                break;
            }
            // Upgrade categories of the selected car. On entry, unless returning from the upgrade
            // list, the cursor resets and the car setup is synced.
            case 30: {
                if (needsRedraw) {
                    if (previousScreen != 31 && screenEntered) {
                        cursor[menuLevel] = 0;
                        loadStateSlot(selection[0]);
                    }
                    levelDirty[menuLevel] = true;
                    needsRedraw = false;
                    // Count the unlocked upgrades of each category not seen yet.
                    for (int category = 0; category < 8; category++) {
                        newFlags[category] = 0;
                        for (int upgrade = 0; upgrade < levelSlots[category]; upgrade++) {
                            if (currentLevel >= faceIndices[category][upgrade]
                                    && (cellStates[selection[0]][category] >> upgrade & 1) == 1
                                    && (effectTimers[category] >> upgrade & 1) != 1 && category != 0) {
                                newFlags[category]++;
                            }
                        }
                    }
                    setMessageCode(34);
                    drawStatusBar(false);
                    drawFrameLines(70, 0);
                    SpriteSheet carSprite = sprites[activeIds[selection[0]]];
                    carSprite.currentPalette = categoryNames[selection[0]][0];
                    carSprite.drawFrame(graphics, 0, 85, 50, 0);
                    sprites[4].drawFrame(graphics, actionTable[selection[0]][2], 30, 35, 0);
                    drawDetailPanel();
                    drawSelectedPanel(true, true);
                }
                // The list scrolls by 24 pixels per unit of scrollStep each frame, and scrollRows
                // draws the rows at the new offset.
                scrollOffset += cursorRow * 24;
                drawSelectedPanel(70, 14, true);
                drawFrameLines(70, 1);
                if (levelDirty[menuLevel]) {
                    setClipRect(0, 0, 128, 160);
                    levelDirty[menuLevel] = false;
                }
                scrollRows(menuLevel);
                drawItemButton(10, 115, false, 0, false);
                drawString(offsetX[cursor[menuLevel]], 0, 20, 115, 20);
                // Eight categories. Confirming opens the upgrade list for the category under the
                // cursor.
                if (moveMenuCursor(menuLevel, 8, 5, 7, true)) {
                    selectChild(0);
                }
                if (key[14] < 0) {
                    goBackMenu();
                }
                break;
            }
            // Upgrade list for the category chosen one level below. confirmLevel again holds the
            // purchase dialog choice.
            case 31: {
                int categoryLevel = menuLevel - 1;
                int confirmLevel = menuLevel + 1;
                if (needsRedraw) {
                    needsRedraw = false;
                    levelDirty[menuLevel] = true;
                    if (interrupted && step == 66) {
                        cursor[confirmLevel] = 0;
                    }
                    if (screenEntered) {
                        cursor[menuLevel] = 0;
                        step = 0;
                        loadStateSlot(selection[0]);
                    }
                    itemCount = 0;
                    // Only upgrades the car can take are listed. Those above the unlock level are
                    // only flagged in lockedFlags, and the rest go into tempList. On entry the
                    // cursor lands on the upgrade the car has fitted.
                    for (int upgrade = 0; upgrade < levelSlots[cursor[categoryLevel]]; upgrade++) {
                        if ((cellStates[selection[0]][cursor[categoryLevel]] >> upgrade & 1) == 1) {
                            if (faceIndices[cursor[categoryLevel]][upgrade] > currentLevel) {
                                effectBuffer[upgrade] = 1;
                            } else {
                                effectBuffer[upgrade] = 0;
                                tempList[itemCount] = (byte) upgrade;
                                if (screenEntered && upgrade == categoryNames[selection[0]][cursor[categoryLevel]]) {
                                    cursor[menuLevel] = itemCount;
                                }
                                itemCount++;
                            }
                        }
                    }
                    if (step == 1 && itemCount > carColors[selection[0]].length) {
                        itemCount = (byte) carColors[selection[0]].length;
                    }
                    // On entry each listed upgrade not seen before is marked seen, and newFlags
                    // records it for its row while the list stays open.
                    if (screenEntered) {
                        for (int row = 0; row < newFlags.length; row++) {
                            if (row < itemCount) {
                                if ((effectTimers[cursor[categoryLevel]] >> tempList[row] & 1) != 1) {
                                    effectTimers[cursor[categoryLevel]] |= 1 << tempList[row];
                                    newFlags[row] = 1;
                                } else {
                                    newFlags[row] = 0;
                                }
                            } else {
                                newFlags[row] = 0;
                            }
                        }
                    }
                    drawStatusBar(false);
                    drawSelectedPanel(70, 14, true);
                    scrollRows(categoryLevel);
                    drawString(offsetX[cursor[categoryLevel]], 0, 20, 115, 20);
                    drawFrameLines(70, 1);
                    drawSelectedPanel(true, true);
                }
                if (levelDirty[menuLevel]) {
                    drawFrameLines(70, 0);
                    SpriteSheet carSprite = sprites[activeIds[selection[0]]];
                    byte[] setup;
                    // Category 0 shows the paint highlighted in previewSetup, so moving through
                    // colours repaints the car. The other categories draw the fitted setup.
                    if (cursor[categoryLevel] == 0) {
                        setup = currentState;
                    } else {
                        setup = categoryNames[selection[0]];
                    }
                    carSprite.currentPalette = setup[0];
                    carSprite.drawFrame(graphics, 0, 85, 50, 0);
                    sprites[4].drawFrame(graphics, actionTable[selection[0]][2], 30, 35, 0);
                    drawDetailPanel();
                    levelDirty[menuLevel] = false;
                }
                setClipRect(0, 0, 128, 160);
                drawPanelFrame();
                // The list scrolls when its height exceeds four text lines, each line the font's
                // metrics[1] + metrics[2].
                boolean scrollable = panelHeight > 4 * (fonts[0].textMetrics[2] + fonts[0].textMetrics[1]);
                if (step == 0) {
                    if (scrollable) {
                        drawSlotEditor();
                    } else {
                        drawChildSlots();
                    }
                } else if (step == 66) {
                    drawConfirmDialog(21, barX, 104, panelHeight, itemOffsets[cursor[categoryLevel]][cursor[menuLevel]], cursor[confirmLevel]);
                } else if (step == 6) {
                    drawNoMoneyDialog(21, barX, 104, panelHeight);
                    drawSelectedPanel(true, false);
                }
                if (step == 0) {
                    // Confirming an unbought upgrade outside category 0 asks to buy it or shows
                    // the money message. Confirming paint or an owned upgrade saves, applies
                    // previewSetup to the car and leaves.
                    if (moveMenuCursor(menuLevel, itemCount, 3, 9, scrollable)) {
                        if (cursor[categoryLevel] != 0 && (backupStates[selection[0]][cursor[categoryLevel]] >> cursor[menuLevel] & 1) != 1) {
                            if (money >= itemOffsets[cursor[categoryLevel]][cursor[menuLevel]]) {
                                step = 66;
                                cursor[confirmLevel] = 1;
                            } else {
                                step = 6;
                                messageTimer = 6000;
                            }
                        } else {
                            persistData(true);
                            saveStateSlot(selection[0]);
                            goBackMenu();
                        }
                    } else {
                        // While browsing, the highlighted row is kept as the preview of this
                        // category. The back key calls syncCarSetup before leaving, which drops
                        // it.
                        currentState[cursor[categoryLevel]] = (byte) cursor[menuLevel];
                    }
                    if (key[14] < 0) {
                        loadStateSlot(selection[0]);
                        goBackMenu();
                    }
                    break;
                }
                if (step == 66) {
                    // Buying applies the preview, takes the price, sets the bought bit for this
                    // row, saves and leaves the list. Declining returns to browsing.
                    if (moveMenuCursor(confirmLevel, 2, 5, 7, true)) {
                        if (cursor[confirmLevel] == 0) {
                            step = 0;
                        } else if (cursor[confirmLevel] == 1) {
                            saveStateSlot(selection[0]);
                            money -= itemOffsets[cursor[categoryLevel]][cursor[menuLevel]];
                            backupStates[selection[0]][cursor[categoryLevel]] |= 1 << cursor[menuLevel];
                            persistData(true);
                            goBackMenu();
                        }
                        levelDirty[menuLevel] = true;
                    }
                    if (key[14] < 0) {
                        step = 0;
                        levelDirty[menuLevel] = true;
                    }
                    break;
                }
                if (step == 6) {
                    messageTimer -= frameTime;
                    if (messageTimer <= 0 || key[6] < 0 || key[13] < 0 || key[14] < 0) {
                        step = 0;
                    }
                }
                break;
            }
            // Saves over separate frames. The frame that resets step does nothing else, then step
            // 1 saves and step 2 returns to the main menu after a quick race or to the track map
            // otherwise.
            case 34:
                if (needsRedraw) {
                    needsRedraw = false;
                    step = 0;
                }
                if (step == 1) {
                    persistData(true);
                    step++;
                    break;
                }
                if (step == 2) {
                    setScreen(quickRace ? 16 : 27);
                    break;
                }
                step++;
                break;
            // Wager choice drawn over the event screen. Rows are 10 pixels apart from y 96, and
            // confirming stores the row in selection[3] before opening the next menu.
            case 35:
                if (needsRedraw) {
                    if (screenEntered) {
                        cursor[1] = 0;
                    }
                    setCursorPos(46, 96 + 10 * cursor[0]);
                    needsRedraw = false;
                    levelDirty[1] = true;
                    graphics.setColor(0);
                    fillClippedRect(16, 81, 96, 46);
                    graphics.setColor(14840883);
                    graphics.drawRect(16, 81, 95, 45);
                    fonts[0].currentPalette = 0;
                    drawString(87, 0, 64, 85, 17);
                    fonts[0].currentPalette = 1;
                    for (int row = 0; row < wagerValues.length; row++) {
                        drawNumber(wagerValues[row], 65, 0, 0, 46, 96 + row * 10, 20);
                    }
                }
                setCursorOrigin(43, 99 + cursor[1] * 10);
                updateHitMarks();
                graphics.setColor(0);
                // Each frame clears the 10-pixel strip left of the rows before drawing the marker,
                // so the previous marker position does not linger.
                fillClippedRect(cursorX - 10, 95, 10, wagerValues.length * 10);
                drawItemButton(cursorX, cursorY, true, 0, false);
                levelDirty[1] = false;
                if (moveMenuCursor(1, wagerValues.length, 3, 9, true)) {
                    selection[3] = (byte) cursor[1];
                    selectChild(0);
                }
                if (key[14] < 0) {
                    setScreen(28);
                }
                break;
            // Results screen. On entry it derives the unlock counts, saves the final progress, and
            // then shows the gains row by row.
            case 36: {
                if (needsRedraw) {
                    setClipRect(0, 0, 128, 160);
                    if (screenEntered) {
                        levelDirty[0] = true;
                        itemCount = -1;
                        step = 0;
                        results[17] = 0;
                        results[16] = 0;
                        results[18] = 0;
                        int oldLevel;
                        // oldLevel is the last threshold below the score before this race. With
                        // thresholds 0, 5, 12, a score of 130000 and a reward of 40000, 90000
                        // passes 50000 but not 120000, so oldLevel is 1.
                        for (oldLevel = 0; oldLevel < levelCounts.length - 1 && bonus - results[14] > levelCounts[oldLevel + 1] * 10000; oldLevel++) {
                        }
                        // Count the upgrades unlocked by the levels gained in this race.
                        for (int level = oldLevel + 1; level <= currentLevel; level++) {
                            for (int category = 0; category < 8; category++) {
                                for (int upgrade = 0; upgrade < levelSlots[category]; upgrade++) {
                                    if (faceIndices[category][upgrade] == level) {
                                        results[18]++;
                                    }
                                }
                            }
                        }
                        // Winning a type 5 event unlocks the car numbered one above the chosen
                        // track, if that car exists and is still locked.
                        if (raceMode == 5 && selection[1] + 1 < gridRows && (activeMask >> selection[1] + 1 & 1) != 1) {
                            activeMask |= 1 << selection[1] + 1;
                            results[17]++;
                        }
                        itemCount = -1;
                        needsRedraw = false;
                        // Progress is updated and saved, then level and experience are set back,
                        // so the saved data is already final while the screen animates the gain
                        // from the old values.
                        byte savedLevel = playerLevel;
                        int savedExperience = experience;
                        int savedPending = pendingExperience;
                        advanceSegments();
                        persistData(true);
                        playerLevel = savedLevel;
                        experience = savedExperience;
                        pendingExperience = savedPending;
                        nextState = quickRace ? 16 : 27;
                        setMessageCode(100);
                    }
                }
                if (levelDirty[0]) {
                    beginOffscreen();
                    setClipRect(0, 0, 128, 160);
                    drawTitleScreen();
                    graphics.setColor(15792376);
                    fillClippedRect(0, 150, 128, 10);
                    graphics.setColor(0);
                    drawStatusBar(false);
                    if (step == 1) {
                        if (itemCount > 0) {
                            fonts[0].currentPalette = 0;
                            drawString(115, 0, 4, 26, 20);
                        } else {
                            fonts[0].currentPalette = 0;
                            drawString(116, 0, 64, 26, 17);
                        }
                        drawString(111, 0, 60, 97, 24);
                        drawNumber(results[14], 65, 0, 0, 64, 97, 20);
                    }
                    endOffscreen();
                    messageTimer = 0;
                    levelDirty[0] = false;
                }
                // messageTimer counts up and each 4000 reveals a new row. At frameTime 200 that is
                // one row every 20 frames, and the offscreen buffer gets each row only once.
                messageTimer += frameTime;
                int row = messageTimer / 4000;
                if (step == 0) {
                    if (row < boardCells.length && itemCount != row) {
                        beginOffscreen();
                        itemCount = (byte) row;
                        fonts[0].currentPalette = 0;
                        drawString(boardCells[row][0], 0, 10, 26 + row * 12, 20);
                        drawNumber(results[boardCells[row][2]], 65, 0, 0, 118, 26 + row * 12, 24);
                        if (boardCells[row][1] > 0) {
                            fonts[0].currentPalette = 1;
                            drawNumber(results[boardCells[row][1]], 69, 0, 0, 114 - SpriteSheet.textWidth, 26 + row * 12, 24);
                        }
                        endOffscreen();
                    }
                    flushOffscreen();
                    // Hand out the experience gained one point per frame.
                    if (row >= boardCells.length + 1 && pendingExperience > 0 && playerLevel < levelExperience.length) {
                        pendingExperience--;
                        if (pendingExperience >= 0) {
                            experience = experience + 1;
                        } else {
                            experience = experience + (1 + pendingExperience);
                        }
                        // A level up subtracts the experience that level needed, raises the level,
                        // and adds the events that become available at the new level to
                        // results[16].
                        byte needed = levelExperience[playerLevel];
                        if (experience >= needed) {
                            if (playerLevel < levelExperience.length) {
                                experience -= needed;
                                playerLevel++;
                                for (int track = 0; track < events.length; track++) {
                                    for (int event = 0; event < events[track].length; event++) {
                                        if (events[track][event][2] == playerLevel) {
                                            results[16]++;
                                        }
                                    }
                                }
                            } else {
                                experience = levelExperience[levelExperience.length - 1];
                                pendingExperience = 0;
                            }
                        }
                    }
                    if (playerLevel >= levelExperience.length) {
                        pendingExperience = 0;
                    }
                    if (row >= boardCells.length + 1 && pendingExperience <= 0) {
                        drawOptionRow(121, true);
                    }
                    drawStatusBar(playerLevel < levelExperience.length);
                    // The screen continues only after all rows plus one period, with no experience
                    // left, and on a confirm press. It then lists the non-zero unlock counts for
                    // cars, events and upgrades.
                    if (key[6] >= 0 && key[13] >= 0 || row < boardCells.length + 1 || pendingExperience > 0) {
                        break;
                    }
                    itemCount = 0;
                    if (results[17] > 0) {
                        tempList[itemCount] = 17;
                        itemCount++;
                    }
                    if (results[16] > 0) {
                        tempList[itemCount] = 16;
                        itemCount++;
                    }
                    if (results[18] > 0) {
                        tempList[itemCount] = 18;
                        itemCount++;
                    }
                    step = 1;
                    levelDirty[0] = true;
                    break;
                }
                // Unlock lines appear one per 4000. The line for results index n uses string 113 +
                // n - 16, so events use 113, cars 114 and upgrades 115. A drawn line is set to -1
                // so it gets a check mark.
                if (row < itemCount && tempList[row] != -1) {
                    beginOffscreen();
                    fonts[0].currentPalette = 0;
                    drawNumber(results[tempList[row]], -1, 0, 0, 30, 45 + row * 12, 20);
                    drawString(113 + tempList[row] - 16, 0, 30 + SpriteSheet.textWidth + 4, 45 + row * 12, 20);
                    tempList[row] = -1;
                    endOffscreen();
                }
                flushOffscreen();
                setClipRect(0, 0, 128, 160);
                for (int line = 0; line < itemCount; line++) {
                    if (tempList[line] == -1) {
                        drawRowMark(10, 48 + line * 12);
                    }
                }
                // The prompt blinks every 16 frames once all lines are out, and any key then
                // leaves through advanceScreen after dropping the buffer.
                if (row >= itemCount && (frameCounter >> 4 & 1) == 0) {
                    drawString(0, 0, 64, 107, 17);
                }
                if (isAnyKeyReleased() && step > 0 && row >= itemCount) {
                    offscreenImage = null;
                    offscreenGraphics = null;
                    advanceScreen();
                }
                break;
            }
            // Quick race: counts the leading tracks whose first event is within the unlock level
            // and picks one of them at random, always with event 0.
            case 37: {
                quickRace = true;
                int trackLimit;
                for (trackLimit = 0; trackLimit < slotCount && events[trackLimit][0][2] <= currentLevel; trackLimit++) {
                }
                selection[1] = (byte) MathUtil.randomInt(0, trackLimit);
                selection[2] = 0;
                setScreen(38);
                break;
            }
            // Switches from menu music to sound 8 when sound is on, takes the race mode from the
            // event type, and goes through screen 13 to the race loader.
            case 38:
                drawOptionRow(10, true);
                drawOptionRow(10, false);
                if (soundMode != 0) {
                    MathUtil.stopSound(0);
                    MathUtil.playTone(8);
                }
                raceMode = events[selection[1]][selection[2]][0];
                MathUtil.getString(levelMap[selection[1]][1]);
                setScreenAndSaveReturn(13, 39);
                break;
            // Race loading. Each frame runs loadRaceStep for the current step and moves on. Menu
            // images are released on the first step so the race data has room.
            case 39:
                if (needsRedraw) {
                    step = 0;
                    setClipRect(0, 0, 128, 160);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 128, 160);
                    graphics.drawImage(iconImage, 0, 160, 36);
                    fonts[0].currentPalette = 0;
                    drawTextOutlined(wrapText(hintText, 0, 108), 0, 124, 90, 10);
                }
                if (step == 0) {
                    releaseResources();
                    backgroundImage2 = null;
                }
                drawProgressBar(64, 15, step, 26, needsRedraw);
                needsRedraw = false;
                // When loadRaceStep reports no more work, the countdown starts and all race
                // results are cleared.
                if (!runGameStep(step++)) {
                    setScreen(49);
                    for (int index = 0; index < results.length; index++) {
                        results[index] = 0;
                    }
                }
                break;
            // After a race: a win goes to the results screen, a loss in a normal race goes back to
            // the track map, and anything else goes to the main menu, always through loading
            // screen 12.
            case 40: {
                releaseResources();
                int nextScreen;
                if (raceWon) {
                    nextScreen = 36;
                } else if (autoDrive && !quickRace) {
                    nextScreen = 27;
                } else {
                    nextScreen = 16;
                }
                setScreenAndSaveReturn(12, nextScreen);
                musicPending = true;
                needsRedraw = true;
                break;
            }
            // Resumes the paused race, unless an interruption is still pending, in which case the
            // pause menu stays.
            case 41:
                if (interrupted) {
                    setScreen(42);
                    clearKeyStates();
                    break;
                }
                resumeClock();
                setScreen(pausedScreen);
                clearKeyStates();
                break;
            // Pause menu over a faded copy of the race scene. Rows 2 and 3 show the sound and unit
            // settings next to their label.
            case 42:
                if (needsRedraw) {
                    renderScene();
                    drawScene();
                    drawScanlines(0);
                    if (stateJustChanged || screenEntered) {
                        cursor[0] = 0;
                    }
                    levelDirty[0] = true;
                    needsRedraw = false;
                    MathUtil.stopAllSounds();
                }
                if (levelDirty[0]) {
                    setClipRect(0, 0, 128, 160);
                    drawDialog(7, dialogStyle, 15, 16);
                    for (int row = 0; row < 7; row++) {
                        if (row == cursor[0]) {
                            graphics.setColor(colorA);
                            graphics.fillRect(15, 20 + 15 * row, 98, 14);
                            graphics.setColor(0);
                            graphics.drawRect(15, 20 + 15 * row, 97, 13);
                        }
                        int valueText = -1;
                        if (row == 2) {
                            valueText = soundMode == 0 ? 9 : 10;
                        } else if (row == 3) {
                            valueText = useMetric ? 59 : 60;
                        }
                        if (valueText == -1) {
                            drawString(pauseMenuItems[row], 0, 64, 20 + 15 * row + 7, 3);
                        } else {
                            drawText(MathUtil.getString(pauseMenuItems[row]) + MathUtil.getString(valueText), 0, 64,
                                    20 + 15 * row + 7, 3);
                        }
                    }
                    levelDirty[0] = false;
                }
                // The highlighted row 2 toggles sound through handleToggle(0), whose result
                // decides the redraw. Row 3 toggles the units and is redrawn every frame it is
                // selected.
                if (cursor[0] == 2) {
                    levelDirty[0] = handleToggle(0);
                }
                if (cursor[0] == 3) {
                    levelDirty[0] = handleToggle(1);
                    levelDirty[0] = true;
                }
                // Rows 1, 5 and 6 all open the yes/no dialog, which reads cursor[0] to know what
                // to confirm. Row 4 opens help and row 0 resumes.
                if (moveMenuCursor(0, pauseMenuItems.length, 3, 9, true)) {
                    switch (cursor[0]) {
                        case 0:
                            setScreen(41);
                            break;
                        case 1:
                            setScreen(43);
                            break;
                        case 4:
                            setScreen(45);
                            break;
                        case 5:
                            setScreen(43);
                            break;
                        case 6:
                            setScreen(43);
                            break;
                        default:
                            break;
                    }
                }
                if (key[14] < 0) {
                    setScreen(41);
                }
                break;
            // Yes/no dialog for the pause actions, with "no" selected first. The back key or "no"
            // returns to the pause menu.
            case 43:
                if (needsRedraw) {
                    renderScene();
                    drawScene();
                    drawScanlines(7171437);
                    cursor[1] = 0;
                    levelDirty[1] = true;
                    needsRedraw = false;
                }
                if (levelDirty[1]) {
                    setClipRect(0, 0, 128, 160);
                    int top = drawDialog(3, dialogStyle, 15, 16);
                    top += 7;
                    drawString(11, 0, 64, top + 1, 3);
                    top += 15;
                    for (int row = 0; row < 2; row++) {
                        if (row == cursor[1]) {
                            drawHighlightBar(top - 7, row, colorA);
                        }
                        drawString(row == 0 ? 12 : 13, 0, 64, top + 15 * row, 3);
                    }
                    levelDirty[1] = false;
                }
                if (key[14] < 0) {
                    setScreen(42);
                    break;
                }
                // On "yes" the race result is cleared. Row 5 leaves through screen 40, which then
                // goes to the main menu, row 6 exits the game, and row 1 restarts the race at the
                // countdown.
                if (moveMenuCursor(1, 2, 3, 9, true)) {
                    if (cursor[1] == 0) {
                        setScreen(42);
                    } else {
                        raceWon = false;
                        autoDrive = false;
                        if (cursor[0] == 5) {
                            enterMenu(0);
                            setScreen(40);
                        } else if (cursor[0] == 6) {
                            setScreen(0);
                        } else if (cursor[0] == 1) {
                            resetRace();
                            setScreen(49);
                        }
                    }
                }
                break;
            // Offered after a lost race, with the second row preselected. Row 0 leaves through
            // screen 40, and row 1 restarts and goes back to the countdown.
            case 44:
                if (needsRedraw) {
                    MathUtil.stopSound(0);
                    renderScene();
                    drawScene();
                    drawScanlines(7171437);
                    cursor[1] = 1;
                    levelDirty[1] = true;
                    needsRedraw = false;
                }
                if (levelDirty[1]) {
                    setClipRect(0, 0, 128, 160);
                    int top = drawDialog(3, dialogStyle, -1, 16);
                    top += 7;
                    drawString(41, 0, 64, top, 3);
                    top += 15;
                    for (int row = 0; row < 2; row++) {
                        if (row == cursor[1]) {
                            drawHighlightBar(top - 7, row, colorA);
                        }
                        drawString(row == 0 ? 12 : 13, 0, 64, top + 15 * row, 3);
                    }
                    levelDirty[1] = false;
                }
                if (moveMenuCursor(1, 2, 3, 9, true)) {
                    if (cursor[1] == 0) {
                        setScreen(40);
                    } else {
                        resetRace();
                        setScreen(49);
                    }
                }
                break;
            // Two-page help: page 0 is string 17 and page 1 the race hint. The dialog height
            // follows the number of lines after wrapping to 117 pixels.
            case 45:
                if (needsRedraw) {
                    if (screenEntered) {
                        cursor[1] = 0;
                    }
                    levelDirty[1] = true;
                    needsRedraw = false;
                }
                if (levelDirty[1]) {
                    String text = wrapText(cursor[1] == 0 ? MathUtil.getString(17) : hintText, 0, 117);
                    int lines = 1;
                    for (int index = 0; index < text.length(); index++) {
                        if (text.charAt(index) == '\n') {
                            lines++;
                        }
                    }
                    renderScene();
                    needsRedraw = true;
                    drawScene();
                    needsRedraw = false;
                    drawScanlines(7171437);
                    setClipRect(0, 0, 128, 160);
                    int top = drawDialog(lines, dialogStyle, 15, cursor[1] < 1 ? 14 : -1);
                    drawTextOutlined(text, 0, 64, top + 15 * lines / 2, 3);
                    levelDirty[1] = false;
                }
                // Confirm goes from page 0 to page 1. Back steps to page 0, and on page 0 it
                // closes the help.
                if ((key[6] < 0 || key[13] < 0) && cursor[1] < 1) {
                    cursor[1]++;
                    levelDirty[1] = true;
                }
                if (key[14] < 0) {
                    if (cursor[1] > 0) {
                        levelDirty[1] = true;
                        cursor[1]--;
                    } else {
                        goToPreviousState();
                    }
                }
                break;
            // Race frame. Drawing is clipped to the area from y 20 to 132, and the full screen is
            // reset only for overlays.
            case 46:
                graphics.setClip(0, 20, 128, 112);
                // With cheats on, slot 10 ends the race with a winning result for each mode, and
                // slot 8 toggles the position overlay.
                if (cheatsEnabled) {
                    if (key[10] < 0) {
                        player.lap = lapCount + 1;
                        reward = 20000;
                        if (raceMode != 0 && raceMode != 3) {
                            if (raceMode != 5 && raceMode != 2) {
                                if (raceMode == 1) {
                                    hits = 10;
                                } else if (raceMode == 4) {
                                    RaceCar.roster[0][0] = 0;
                                }
                            } else {
                                initialRank = 0;
                            }
                        } else {
                            initialRank = (byte) MathUtil.randomInt(0, 3);
                        }
                    }
                    if (key[8] < 0) {
                        debugOverlay = !debugOverlay;
                    }
                }
                // A race ends when the player has passed the last lap, or in mode 4 when slow
                // motion is over and the first target counter is at or below 0.
                autoDrive = player.lap > lapCount || raceMode == 4 && fogDistance <= 0 && RaceCar.roster[0][0] <= 0;
                // Slow motion runs the race at a third of the speed: frameTime 200 becomes 66.
                // When it ends the scene is fully redrawn.
                if (fogDistance > 0) {
                    fogDistance -= frameTime;
                    if (fogDistance <= 0) {
                        needsRedraw = true;
                        slowMotion = false;
                    } else {
                        frameTime /= 3;
                        slowMotion = true;
                    }
                }
                updateTransition();
                // Flag 0x80 is set on the single frame when the clock drops through 12000, since
                // the clock was at or above 12000 before this frame's subtraction.
                if (!slowMotion && cooldown > 0) {
                    cooldown -= frameTime;
                    if (cooldown + frameTime >= 12000 && cooldown < 12000) {
                        eventFlags |= 0x80;
                    }
                }
                // Shake decays by 200 * frameTime / 4096 per frame, so about 9 at frameTime 200,
                // and stops at 0.
                if (bonusPoints > 0) {
                    bonusPoints -= 200 * frameTime >> 12;
                    if (bonusPoints < 0) {
                        bonusPoints = 0;
                    }
                }
                updateGame(frameTime);
                if (active) {
                    active = false;
                }
                renderScene();
                // The camera eases toward the target for its mode by the share of the 6000
                // transition still left. At 3000 left, a distance of 400 with target 280 becomes
                // 280 + 120 / 2 = 340.
                if (cameraTransition > 0) {
                    cameraTransition -= frameTime;
                    if (cameraTransition < 0) {
                        cameraTransition = 0;
                    }
                    int target = animXs[player.throttleMode];
                    cameraDistance = target + (cameraDistance - target) * cameraTransition / 6000;
                    target = animYs[player.throttleMode];
                    focalLength = target + (focalLength - target) * cameraTransition / 6000;
                    target = animZs[player.throttleMode];
                    scaleX = target + (scaleX - target) * cameraTransition / 6000;
                }
                // The win rule depends on the mode: first place for type 5, at least 6 hits for
                // type 1, an empty target counter for type 4, and one of the top three places
                // otherwise.
                if (autoDrive) {
                    raceWon = false;
                    if (raceMode == 5) {
                        raceWon = initialRank == 0;
                    } else if (raceMode == 1) {
                        raceWon = hits >= 6;
                    } else if (raceMode != 0 && raceMode != 3) {
                        if (raceMode == 4) {
                            raceWon = RaceCar.roster[0][0] <= 0;
                        } else if (raceMode == 3) {
                            raceWon = initialRank <= 2;
                        } else if (raceMode == 2) {
                            raceWon = initialRank <= 2;
                        }
                    } else {
                        raceWon = initialRank <= 2;
                    }
                    // Placed wins show the overlay frame 3 - place, so first place shows frame 3.
                    // In type 1 the hits give the place: 10 for first, 8 for second and 6 for
                    // third.
                    if (raceWon && raceMode != 4) {
                        int place = initialRank;
                        if (raceMode == 1) {
                            if (hits >= 10) {
                                place = 0;
                            } else if (hits >= 8) {
                                place = 1;
                            } else if (hits >= 6) {
                                place = 2;
                            }
                        }
                        RaceCar.markerSprite.drawFrame(graphics, 1 + (2 - place), 64, 80, 0);
                    }
                    graphics.setColor(0);
                    for (int lineY = 73; lineY < 87; lineY += 2) {
                        fillClippedRect(0, lineY, 128, 1);
                    }
                    drawText(MathUtil.getString(raceWon ? 39 : raceMode == 5 ? 44 : 40), 0, 64, 78, 3);
                    // The outcome is settled only once the player has stopped. The jingle plays on
                    // the first stopped frame, while finishTimer is still 0.
                    if (player.speed == 0) {
                        int jingle = raceWon ? 1 : 2;
                        if (finishTimer == 0L) {
                            MathUtil.playTone(jingle);
                        }
                        // Past 20000 of stopped time the reward is added. Money from rewardTable
                        // rows counts in thousands, and experience goes to pendingExperience for
                        // the results screen to hand out.
                        if (finishTimer > 20000L || finishTimer > 40000L) {
                            int medal = 0;
                            rewardCalculation: {
                                if (raceMode == 5) {
                                    if (raceWon) {
                                        reward += wagerValues[selection[3]];
                                        reward += rewardTable[5][selection[1]][1] * 1000;
                                        results[13] = wagerValues[selection[3]];
                                        results[0] = 10000;
                                        medal = 0;
                                        pendingExperience = rewardTable[5][selection[1]][0];
                                    } else {
                                        medal = 3;
                                        results[13] = 0;
                                        results[0] = 0;
                                    }
                                } else if (raceMode == 1) {
                                    results[13] = 0;
                                    results[0] = 0;
                                    medal = 3;
                                    if (hits >= 10) {
                                        reward += rewardTable[1][0][1] * 1000;
                                        pendingExperience = rewardTable[1][0][0];
                                        results[0] = 10000;
                                        medal = 0;
                                    } else if (hits >= 8) {
                                        reward += rewardTable[1][1][1] * 1000;
                                        pendingExperience = rewardTable[1][1][0];
                                        results[0] = 5000;
                                        medal = 1;
                                    } else if (hits >= 6) {
                                        reward += rewardTable[1][2][1] * 1000;
                                        pendingExperience = rewardTable[1][2][0];
                                        results[0] = 2500;
                                        medal = 2;
                                    }
                                } else if (raceMode == 0) {
                                    results[0] = 0;
                                    results[13] = 0;
                                    if (initialRank < 3) {
                                        reward += rewardTable[0][initialRank][1] * 1000;
                                        pendingExperience = rewardTable[0][initialRank][0];
                                        results[0] = priceTable[initialRank];
                                        results[13] = 0;
                                    }
                                    medal = initialRank;
                                } else if (raceMode == 4) {
                                    results[0] = 0;
                                    if (raceWon) {
                                        reward += rewardTable[4][selection[1]][1] * 1000;
                                        pendingExperience = rewardTable[4][selection[1]][0];
                                        results[13] = rewardTable[4][selection[1]][1] * 1000;
                                        medal = 0;
                                    } else {
                                        medal = RaceCar.roster[0][0] <= RaceCar.roster[0][1] ? 1
                                                : RaceCar.roster[0][0] < RaceCar.roster[0][1] ? 2 : 3;
                                    }
                                } else {
                                    int tableIndex;
                                    if (raceMode == 3) {
                                        if (!raceWon) {
                                            break rewardCalculation;
                                        }
                                        reward += rewardTable[3][initialRank][1] * 1000;
                                        tableIndex = 3;
                                    } else {
                                        if (raceMode != 2 || !raceWon) {
                                            break rewardCalculation;
                                        }
                                        reward += rewardTable[2][initialRank][1] * 1000;
                                        tableIndex = 2;
                                    }
                                    pendingExperience = rewardTable[tableIndex][initialRank][0];
                                    results[0] = priceTable[initialRank];
                                    medal = initialRank;
                                }
                            }
                            // A win adds the reward to score and money, each capped at 9999999,
                            // updates the record and medal for this event, and goes to the exit
                            // screen. A loss opens the retry dialog.
                            if (raceWon) {
                                bonus += reward;
                                money += reward;
                                results[14] = reward;
                                if (bonus > 9999999) {
                                    bonus = 9999999;
                                }
                                if (money > 9999999) {
                                    money = 9999999;
                                }
                                // Type 2 keeps the highest bestValue, and type 3 keeps the lowest
                                // time, with 0 meaning no time yet. Every other type keeps the
                                // highest reward.
                                int recordIndex = selection[1] * 6 + selection[2];
                                if (raceMode == 2) {
                                    if (bestScores[recordIndex] < bestTime2) {
                                        bestScores[recordIndex] = bestTime2;
                                    }
                                } else if (raceMode == 3) {
                                    if (bestScores[recordIndex] == 0 || bestScores[recordIndex] > results[20]) {
                                        bestScores[recordIndex] = results[20];
                                    }
                                } else if (bestScores[recordIndex] < reward) {
                                    bestScores[recordIndex] = reward;
                                }
                                // Only medals 0 to 2 are kept. A stored medal is replaced only
                                // when none exists or the new one is better, that is smaller.
                                if (medal <= 2) {
                                    int medalIndex = selection[1] * 6 + selection[2];
                                    if (enemyTypes[medalIndex] == 0 || enemyTypes[medalIndex] > medal + 1) {
                                        enemyTypes[medalIndex] = (byte) (medal + 1);
                                    }
                                }
                                setScreen(40);
                                break;
                            }
                            setScreen(44);
                            break;
                        }
                        finishTimer += (long) frameTime;
                    }
                }
                // In type 3 the race time is tracked every frame until the finish, so results[20]
                // holds the final time for the record.
                if (raceMode == 3 && !autoDrive) {
                    results[20] = getElapsedMillis();
                }
                translateOrigin(0, 0);
                if (slowMotion) {
                    setClipRect(0, 0, 128, 160);
                    drawMessage(MathUtil.getString(messageId), 10);
                    drawStartupBar();
                } else {
                    drawScene();
                }
                if (slowMotion) {
                    resetTranslate();
                }
                needsRedraw = false;
                if (cheatsEnabled && debugOverlay) {
                    setClipRect(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 12);
                    graphics.setColor(16711680);
                    graphics.drawString("seg: " + player.segment + " x,y: " + player.posX + "," + player.progress, 0, 0, 0);
                }
                if ((frameCounter & 7) == 0) {
                }
                break;
            // Runs after a race incident. After 14000 of transition the racers reset, the screen
            // fades to black for 400, and play continues through screen 50.
            case 47:
                updateFinish();
                transitionTimer += frameTime;
                renderScene();
                if (transitionTimer >= 14000) {
                    translateOrigin(0, 0);
                    key[6] = 0;
                    accumulator = 0;
                    RaceCar.stopEffect();
                    endFlag = false;
                    fadeTimer = 400;
                    setScreenAndSaveReturn(50, 46);
                    // A rival that is still racing and within 10000 of the player is moved to
                    // follow the player, so it stays in the race after the reset.
                    if (rival.active && !rival.crashed && rival.followState != 3 && rival.followState != 2
                            && Math.abs(player.distanceTo(rival)) < 10000) {
                        rival.placeAt(player, 10240);
                        rival.timer = 0;
                    }
                    // In type 5, a reset before lap 2 adds 30 bonus time and shows bonus message
                    // 15.
                    if (raceMode == 5 && player.lap < 2) {
                        startSegment += 30;
                        startTransition(15);
                    }
                }
                if (endFlag) {
                    translateOrigin(0, 0);
                    showStatusById(45);
                }
                break;
            case 49: {
                // Start sequence: camera sweep, then the countdown while the player revs the engine.
                graphics.setClip(0, 20, 128, 112);
                introTimer += frameTime;
                RaceCar.updateEffect(frameTime);
                int countdownFrame = -1;
                // Stages change every 2400 after the 6000 sweep: 8400, 10800, 13200 and 15600. The
                // stage is taken from introTimer, so a long frame can skip straight to a later
                // stage.
                if (introTimer > 6000) {
                    step = 1;
                }
                if (introTimer > 8400) {
                    step = 2;
                }
                if (introTimer > 10800) {
                    step = 3;
                }
                if (introTimer > 13200) {
                    step = 4;
                }
                if (introTimer > 15600) {
                    step = 5;
                }
                switch (step) {
                    case 0: {
                        cameraDistance = 280;
                        // The sweep eases the camera from 1080 to 280 on a squared curve in 12-bit
                        // fixed point. At introTimer 3000, remaining is 2048, eased is 1024, and
                        // the distance is 280 + 200 = 480.
                        int remaining = 4096 - (introTimer << 12) / 6000;
                        int eased = remaining * remaining >> 12;
                        cameraDistance += 800 * eased >> 12;
                        player.throttleMode = 0;
                        if (introTimer > 6000) {
                            step++;
                        }
                        break;
                    }
                    case 1:
                        cameraDistance = 280;
                        if (introTimer > 8400) {
                            step++;
                        }
                        break;
                    case 2:
                        cameraDistance = 280;
                        countdownFrame = 1;
                        if (introTimer > 10800) {
                            step++;
                        }
                        break;
                    case 3:
                        cameraDistance = 280;
                        countdownFrame = 2;
                        if (introTimer > 13200) {
                            step++;
                        }
                        break;
                    case 4:
                        player.throttleMode = 1;
                        countdownFrame = 3;
                        if (introTimer > 15600) {
                            step++;
                        }
                        break;
                    case 5: {
                        countdownFrame = -1;
                        player.speed = 0;
                        // launchValue between 1280 and 1536 maps to 2048 to 4096 and earns a start
                        // boost of a quarter of maxBoost. Since (1280 - 1024) * 8 = 2048, anything
                        // outside that band gets no boost.
                        int launch = (angle - 1024 << 12) / 512;
                        if (launch >= 2048 && launch <= 4096) {
                            fuel = maxFuel / 4;
                            eventFlags |= 0x80000;
                        }
                        if (raceMode == 3) {
                            startTimer();
                        }
                        setScreen(46);
                        clearKeyStates();
                        eventFlags |= 0x40000;
                        break;
                    }
                    default:
                        break;
                }
                renderScene();
                player.speed = 0;
                drawScene();
                graphics.setClip(0, 0, 128, 160);
                if (introTimer >= 6000 && introTimer < 8400) {
                    drawString(0, 0, 64, 81, 17);
                }
                if (countdownFrame != -1) {
                    RaceCar.markerSprite.drawFrame(graphics, countdownFrame, 64, 80, 0);
                }
                int oldSpeed = player.speed;
                int topSpeed = player.gearSpeeds[1];
                int revTarget;
                // Holding slot 6 or 3 revs toward 150% of the car's stats[1] speed. Otherwise the
                // target is 0.
                if (key[6] <= 0 && key[3] <= 0) {
                    revTarget = 0;
                } else {
                    player.updateBob(frameTime);
                    revTarget = topSpeed * 150 / 100;
                }
                // Speed moves toward the target by min(frameTime * 3, 4096) / 4096 of the gap. At
                // frameTime 200 that is 600 / 4096, about 15% per frame.
                player.speed = player.speed + (Math.min(Math.max(frameTime * 3, 0), 4096) * (revTarget - player.speed) >> 12);
                // The launch revs (angle, 1024 at rest) ease the same way toward 1792 while a key is
                // held and back toward 1024 when none is; their value at the start decides the boost.
                angle += Math.min(Math.max(frameTime * 3, 0), 4096) * ((revTarget == 0 ? 1024 : 1792) - angle) >> 12;
                // Flag 0x20000 marks revs rising through the top speed, and 0x40000 marks them
                // falling back below it.
                if (oldSpeed < topSpeed && player.speed >= topSpeed) {
                    eventFlags |= 0x20000;
                    break;
                }
                if (oldSpeed >= topSpeed && player.speed < topSpeed) {
                    eventFlags |= 0x40000;
                }
                break;
            }
            // Black fade. When fadeTimer runs out the player is placed back at its lap, segment
            // and lateral position with the last value 0, its finish, flip and penalty state is
            // cleared, the police car leaves, and the screen moves on.
            case 50:
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                fadeTimer -= frameTime;
                if (fadeTimer < 0) {
                    player.reset(player.lap, player.segment, player.progress, 0);
                    cameraHeight = player.posX;
                    player.slideStarted = false;
                    player.crashed = false;
                    player.slideDir = 0;
                    RaceCar.impactTimer = 0;
                    RaceCar.effectAnim = -1;
                    RaceCar.despawnRival();
                    advanceScreen();
                }
                break;
            default:
                break;
        }
        // Cleared at the end of every frame, whatever the screen, so no flag set during this frame
        // carries into the next.
        clearedFlag = false;
    }

    /*
     * Keeps the race screen's state in static fields and, in the code shown, draws a moving particle
     * overlay, runs a pausable clock, fills bonus bars and draws a small progress bar. drawParticles
     * picks a particle type and density for the player's position from objectRefs, then projects up to
     * 24 particles into a 128x160 view using the per-slot tables colEnds, clipRight and actorX.
     * respawnParticle, initParticleGroup and resetParticles refill the shared particle arrays. The
     * clock pairs startMillis with endTime, where a nonzero endTime means paused.
     */
    private static void resetPlayerState() {
        rival.active = true;
        rival.followState = 2;
        rival.speed = player.speed;
    }

    private static void drawParticles() {
        int prevPhase = channelPhase;
        byte kindA = selection[1];
        byte kindB = selection[2];
        final int[] points;
        final int pointCount = (points = objectRefs[kindA][kindB]).length / 3;
        for (int index = 0; index < pointCount; index++) {
            // A triple applies when the player has reached its (y, segment) start but not the next
            // triple's start; if none matches, the previous setting stays.
            if (player.lap >= points[3 * index + 1]
                    && player.segment >= points[3 * index + 2]
                    && (index == pointCount - 1 || player.lap < points[3 * (index + 1) + 1]
                    || player.lap == points[3 * (index + 1) + 1]
                    && player.segment < points[3 * (index + 1) + 2])) {
                // 高位：粒子类型，低字节：粒子密度
                channelPhase = points[3 * index + 0];
                channelLength = channelPhase & 255;
                channelPhase >>>= 8;
            }
        }
        if (channelPhase == 0) {
            return;
        }
        // A change of type re-seeds every particle, so positions from the other type are not
        // reused.
        if (prevPhase != channelPhase) {
            resetParticles();
        }
        // Density 0 keeps the type but draws nothing.
        if (channelLength == 0) {
            return;
        }
        setClipDefault();
        channelCount = cameraSegment;
        // On each new camera segment the group rotation advances (mod 8) and the group now in slot
        // 7 is refilled.
        if (channelCount != channelIndex) {
            channelRate++;
            channelRate %= 8;
            channelIndex = channelCount;
            initParticleGroup(7);
        }
        int lineWidth = 5;
        for (int slot = 0; slot < 8; slot++) {
            // Line width shrinks every two slots: 4,4,3,3,2,2,1,1 for slots 0 to 7.
            if ((slot % 2) == 0) {
                if (--lineWidth <= 0) {
                    lineWidth = 1;
                }
            }
            setClipDefault();
            int colEnd = colEnds[slot];
            int clipEnd = clipRight[slot];
            int actorXVal = actorX[slot];
            // With channelRate 0, slots 0 to 7 get bases 0,8,16,3,11,19,6,14, each drawing three
            // consecutive particles.
            int base = ((slot + channelRate) * 8) % 21;
            for (int k = 0; k < 3; k++) {
                int idx = base + k;
                // Projects around centre column 64; the products are 12-bit fixed point, hence the
                // shift.
                int sx = 64 + ((actorXVal + lanePos + particleX[idx] * clipEnd) >> 12);
                if (particleY[idx] < 0 || (sx < 0) || (sx > 128)) {
                    // Only the first channelLength*3/4 particles of a slot respawn: density 2
                    // gives 1, density 4 or more gives all 3; the rest stay hidden once out of
                    // view.
                    if (k < channelLength * 3 / 4) {
                        respawnParticle(idx);
                        sx = 64 + ((actorXVal + lanePos + particleX[idx] * clipEnd) >> 12);
                    } else {
                        continue;
                    }
                }
                int sy = horizonLine - ((colEnd + particleY[idx] + cameraOffset) * clipEnd >> 12);
                // Movement happens after sx and sy are taken, so it shows next frame; in type 1,
                // sideways drift stops above speed 50.
                if (clearedFlag) {
                    if (channelPhase != 1 || player.speed <= 50) {
                        particleX[idx] += channelPans[idx] * 5;
                    }
                    particleY[idx] -= channelFlags[idx] * 5;
                }
                // Points on the centre column or horizon line are skipped too.
                if ((sx != 64 && sy != horizonLine) && (sx >= 0 && sy >= 0) && (sx <= 128) && (sy <= 160)) {
                    if (channelPhase == 2) {
                        graphics.setColor(dotColors[channelVolumes[idx]]);
                        graphics.fillRect(sx, sy, lineWidth, lineWidth);
                    } else if (channelPhase == 1) {
                        graphics.setColor(blueColors[channelVolumes[idx]]);
                        graphics.drawLine(sx, sy, sx + -lineWidth, sy + lineWidth + 2);
                    }
                }
            }
        }
    }

    private static void respawnParticle(int idx) {
        if (channelPhase == 2) {
            particleX[idx] = MathUtil.randomInt(-1600, 1600);
            particleY[idx] = MathUtil.randomInt(120, 1400);
            // Retries until the sideways step is nonzero, so every particle drifts.
            for (channelPans[idx] = 0; channelPans[idx] == 0; ) {
                channelPans[idx] = (byte) MathUtil.randomInt(-2, 2);
            }
            channelFlags[idx] = (byte) MathUtil.randomInt(1, 4);
            channelVolumes[idx] = (byte) MathUtil.randomInt(0, dotColors.length - 1);
        } else if (channelPhase == 1) {
            // Type 1 uses a narrower x range, starts higher and falls much faster per move.
            particleX[idx] = MathUtil.randomInt(-800, 800);
            particleY[idx] = MathUtil.randomInt(700, 1400);
            for (channelPans[idx] = 0; channelPans[idx] == 0; ) {
                channelPans[idx] = (byte) MathUtil.randomInt(-3, -1);
            }
            channelFlags[idx] = (byte) MathUtil.randomInt(20, 25);
            channelVolumes[idx] = (byte) MathUtil.randomInt(0, blueColors.length - 1);
        }
    }

    private static void initParticleGroup(int group) {
        // Same base formula as drawParticles, so a group number maps to the particles drawn in
        // that slot.
        int base = ((group + channelRate) * 8) % 21;
        for (int k = 0; k < 3; k++) {
            if (k < channelLength * 3 / 4) {
                respawnParticle(base + k);
            }
        }
    }

    private static void resetParticles() {
        if (channelPhase == 0) {
            return;
        }
        // Syncing both trackers stops the next drawParticles call from rotating again.
        channelCount = cameraSegment;
        channelIndex = cameraSegment;
        channelRate = 0;
        for (int group = 0; group < 8; group++) {
            initParticleGroup(group);
        }
    }

    private static void advanceSegments() {
        if (playerLevel <= levelExperience.length) {
            // Example: barLengths {_,10,20}, level 1, ammoCount 4, bonus2 15: 6 finishes level 1
            // (bonus2 9), then ammoCount becomes 9 at level 2; leftover bonus2 stays once the last
            // level is reached.
            while (playerLevel < levelExperience.length && pendingExperience > 0) {
                int delta = levelExperience[playerLevel] - experience;
                if (pendingExperience >= delta) {
                    pendingExperience -= delta;
                    playerLevel++;
                    experience = 0;
                } else {
                    experience += pendingExperience;
                    pendingExperience = 0;
                }
            }
        }
    }

    static void startTimer() {
		endTime = 0;
		startMillis = System.currentTimeMillis();
	}

	static int getElapsedMillis() {
		// While paused, returns the span frozen at the pause.
		if (endTime != 0) return (int) (endTime - startMillis);
		else return (int) (System.currentTimeMillis() - startMillis);
	}

    private static void pauseClock() {
        // Only the first pause is recorded, so repeated calls keep the earlier freeze point.
        if (endTime == 0) {
            endTime = System.currentTimeMillis();
        }
    }

    private static void resumeClock() {
        // Shifts the start forward by the paused span; relies on endTime having been set by
        // pauseClock.
        startMillis += System.currentTimeMillis() - endTime;
        endTime = 0;
    }

    private static int minutesOf(int elapsedMillis) {
        // Example: 125432 ms gives 2 minutes, 5 seconds and 432 ms across these three helpers.
        return elapsedMillis / 60000;
    }

    private static int secondsOf(int elapsedMillis) {
        return elapsedMillis % 60000 / 1000;
    }

    private static int millisOf(int elapsedMillis) {
        return elapsedMillis % 1000;
    }

    private static void drawProgressBar(int x, int y, int filled, int total, boolean showLabel) {
        // Moves x to the left edge of a 50-pixel bar centred on the given x.
        x -= 25;
        y--;
        // Frame, grey track and label are drawn only when empty or when asked.
        if (filled == 0 || showLabel) {
            graphics.setColor(0);
            graphics.drawRect(x - 1, y - 1, 51, 3);
            graphics.setColor(0x484848);
            fillClippedRect(x, y, 50, 2);
            fonts[0].currentPalette = 0;
            drawText(languageName, 0, x + 25, y - 1 - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (filled > 0) {
            graphics.setColor(0xff0000);
            // Width is half the percentage: filled 3 of 4 gives 300/4 = 75, then 37 pixels.
            fillClippedRect(x, y, filled * 100 / total / 2, 2);
        }
    }

    private static int scaleByMode(int value) {
        // Because + binds tighter than >>, the shift is 12: value 40960 gives 36 in metric mode
        // and 22 otherwise.
        return value == 0 ? 0 : useMetric ? value * 36 / 10 >> 9 + 3 : value * 22 / 10 >> 9 + 3;
    }
}
