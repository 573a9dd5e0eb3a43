/*
 * Loads the resources for the menu and for a game in small steps, so the work can be spread over
 * many frames. loadMenuStep and loadGameStep each do the work for the current value of the shared
 * static loadStep and then advance it, so the caller keeps calling until one returns true. A step
 * that walks a list uses loadIndex as its cursor and decrements loadStep, so the increment at the
 * end leaves the same step to run on the next call. unloadMenu frees menu data between the two
 * loaders but keeps the current stage's sprite, which loadGameStep later prepares. All state lives
 * in static fields shared by these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[][] STAGE_TABLE;
    // Map entries; column 0 is the resource offset of the map data
    static final int[][] MAP_ENTRIES;
    /**
     * Number of map rows; sizes mapEntryNames and mapEntryInfo, and is one of the bounds for
     * workBuffer's length.
     */
    static final int MAP_COUNT;
    // Character entries; column 0 selects the entity sprite, column 2 its resource
    static final int[][] CHARACTER_TABLE;
    /**
     * Number of character rows; sizes every per-character array built in menu step 3 and bounds
     * the per-character loops in menu steps 4, 16 and 21.
     */
    static final int CHARACTER_COUNT;
    static final int[][] LAYOUT_TABLE;
    static final int[] LAYOUT_VALUES;
    static boolean statusFlag;
    static Graphics screenGraphics;
    static byte[] recordData;
    static byte[] stringData;
    static byte[] levelBytes;
    static boolean optionFlag;
    static boolean settingFlag;
    static int currentState;
    static byte subState;
    static boolean inputFlag;
    static boolean drawFlag;
    static Graphics backBufferGraphics;
    /**
     * Created once at 132 by 176 and reused while non-null; unloadMenu sets it to null, so the
     * next menu load creates a new one.
     */
    static Image backBuffer;
    static Graphics bufferGraphics;
    static int language;
    static Image logoImage;
    static Sprite titleSprite;
    static Sprite menuSprite;
    static byte[][] menuImageData;
    static Image[] menuImages;
    /**
     * selection[0] indexes CHARACTER_TABLE and characterPalettes, selection[1] picks the
     * MAP_ENTRIES row, selection[2] is passed to loadMap, selection[4] indexes
     * GameData.stageSprites (a negative value falls back to 1), and 2 plus selection[5] picks the
     * game sound.
     */
    static byte[] selection;
    /**
     * Values 2 and 3 skip creating the rival, shadow, guard and chaser entities and the sprites
     * only they use.
     */
    static int gameType;
    static boolean menuFlag;
    static int[] menuOptions;
    static String titleText;
    static String infoText;
    static int menuX;
    static int menuY;
    static int menuTimer;
    /**
     * When true, the game loads MAP_ENTRIES[fixedMapIndex] with 0 as loadMap's second argument,
     * instead of the row and value from selection[1] and selection[2].
     */
    static boolean useFixedMap;
    static int fixedMapIndex;
    static int[] menuValues;
    static int[] menuLimits;
    static byte[] itemCounts;
    static int[][] menuGrid;
    static byte[][] menuRows;
    static byte[][][] menuPages;
    static byte[] menuFlags;
    static int[] playerStats;
    static int[] menuState;
    /**
     * Per character, column 0 is the palette for the player's own sprite and column 1 the palette
     * for the overlay sprite 8.
     */
    static byte[][] characterPalettes;
    static byte[] slotStates;
    static int[][] characterStats;
    static int[][] characterData;
    static byte[] characterSpriteIds;
    static short[][] characterAttributes;
    /**
     * Sized in menu step 31 to the largest of the item counts, CHARACTER_COUNT, MAP_COUNT and 9,
     * so it is never shorter than 9.
     */
    static int[] workBuffer;
    static byte workCount;
    static byte[][][] mapEntryNames;
    /**
     * Per map and entry, ten ints read in menu step 32; for entry types 2 and 3, slots 6 to 8 hold
     * the stored value times 1000.
     */
    static int[][][] mapEntryInfo;
    static int[] characterScores;
    static Image previewImage;
    /**
     * Indexed by sprite number, 0 to 53, the same range that spriteNeeded covers and that
     * unloadMenu releases.
     */
    static Sprite[] sprites;
    static Image hudImage;
    static Graphics hudGraphics;
    static int[] hudValues;
    static int[] hudTargets;
    static boolean[] hudDirty;
    /**
     * Three layer sprites; the menu loads its own, and game step 17 replaces slot 2 with
     * sprites[2].
     */
    static Sprite[] layerSprites;
    static Sprite effectSprite;
    static short[] basePalette;
    static short[][] palettes;
    /**
     * Step counter shared by both loaders; it must be reset before a new load sequence, as neither
     * loader resets it. Steps with no case only advance it.
     */
    static int loadStep;
    /**
     * Cursor for steps that repeat; each such step resets it to 0 when it finishes or before the
     * next list begins.
     */
    static int loadIndex;
    static int[] tileResourceIds;
    static int[] pixelBuffer;
    static Image[] tileSheets;
    static Image backgroundImage;
    static Image foregroundImage;
    /**
     * Two rows of 63 images, built one row per call in game step 7; a null entry is skipped when
     * frame counts are computed.
     */
    static Image[][] tileImages;
    static int shadowColor;
    /**
     * Divisor for tile frame counts in game step 8, so it must be nonzero by then.
     */
    static byte frameWidth;
    /**
     * For each tile, the width of its image in row 0 divided by frameWidth; an image 96 pixels
     * wide with frameWidth 16 gives 6 frames.
     */
    static short[] tileFrameCounts;
    static int[] entityX;
    static int[] entityY;
    static int[] entitySpeed;
    static int[] entityTarget;
    static int[] spawnX;
    static int[] spawnY;
    static int[] spawnTimer;
    static int[] entityState;
    static int[] spawnType;
    static int[] entityTimer;
    static int[] entityFlags;
    static short[] groupSizes;
    static Entity[][] groupMembers;
    static short[] groupTimers;
    static Entity[][] groupPool;
    static int[] trailX;
    static int[] trailY;
    static int[] trailTimer;
    static int playerSpriteIndex;
    static Entity player;
    static Entity rival;
    static Entity guard;
    static Entity marker;
    static Entity playerShadow;
    static Entity chaser;
    static Entity[] pickups;
    /**
     * Marks which of the 54 sprites game step 14 must load; filled by markSprite in steps 11 to 13
     * and set to null in step 27.
     */
    static boolean[] spriteNeeded;
    static final int[] COLOR_TABLE;
    /**
     * A zero in column 0 makes menu step 8 draw that image into a mutable copy and tint it; any
     * other value keeps the decoded image as it is.
     */
    static byte[][] menuImageFlags;
    static int[][] eventTable;

    // Loads the menu resources one step per call; returns true once everything is loaded.
    private static boolean loadMenuStep() throws Exception {
        // Each call first forces a collection when free memory falls below 50000 bytes, before the
        // step allocates anything.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        switch (loadStep) {
            case 1:
                {
                    // The text opened here is read and closed in one step, so no resource stays
                    // open into step 2.
                    Resources.open("/3");
                    Resources.loadText(0, language);
                    Resources.close();
                    break;
                }
            case 3:
                {
                    // The character arrays are allocated here, before step 4 fills them one
                    // character per call.
                    prepareLoading();
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(132, 176);
                        backBufferGraphics = backBuffer.getGraphics();
                    }
                    characterStats = new int[CHARACTER_COUNT][9];
                    characterData = new int[CHARACTER_COUNT][];
                    characterSpriteIds = new byte[CHARACTER_COUNT];
                    characterAttributes = new short[CHARACTER_COUNT][6];
                    slotStates = new byte[9];
                    menuState = new int[5];
                    characterScores = new int[CHARACTER_COUNT];
                    // This stays open across the repeated step 4 calls and is closed only after
                    // the last character.
                    Resources.open("/7");
                    loadIndex = 0;
                    break;
                }
            case 4:
                // With CHARACTER_COUNT 3, step 4 runs four times: it loads characters 0, 1 and 2,
                // and on the fourth call the cursor equals 3, so the resource is closed and the
                // counter moves on to 5.
                if (loadIndex < CHARACTER_COUNT) {
                    loadCharacter(loadIndex);
                    loadStep--;
                    loadIndex++;
                    break;
                }
                Resources.close();
                break;
            case 5:
                {
                    // This stays open through steps 6, 7 and 8, and step 8 closes it after the
                    // menu images are read.
                    Resources.open("/4");
                    break;
                }
            case 6:
                titleSprite = new Sprite();
                titleSprite = loadSprite(25, false, 0, -1);
                titleSprite.prepare(1, 0, -1, -1);
                titleSprite.palette = 0;
                // The title is drawn onto the screen between pushClip and popClip, before commit
                // is called.
                pushClip();
                titleSprite.draw(screenGraphics, 0, 0, 0, 0);
                popClip();
                titleSprite.commit();
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    System.gc();
                }
                break;
            case 7:
                menuSprite = loadSprite(26, false, 0, -1);
                menuSprite.prepare(0, 0, -1, -1);
                menuSprite.commit();
                break;
            case 8:
                menuImageData = new byte[6][];
                // Six consecutive blocks starting at block 27 are read as the raw data for the
                // menu images.
                for (int index = 0; index < 6; index++) {
                    menuImageData[index] = Resources.readBlock(27 + index);
                }
                menuImages = new Image[6];
                for (int index = 0; index < 6; index++) {
                    if (menuImageFlags[index][0] == 0) {
                        // Copy into a mutable image so it can be tinted
                        Image image = Image.createImage(menuImageData[index], 0, menuImageData[index].length);
                        // An image decoded from bytes cannot be drawn on, so a blank mutable image
                        // of the same size is made and the decoded one is copied in before
                        // tinting.
                        menuImages[index] = Image.createImage(image.getWidth(), image.getHeight());
                        Graphics graphics = menuImages[index].getGraphics();
                        graphics.drawImage(image, 0, 0, 0);
                        tintImage(menuImages[index], 4096);
                    } else {
                        menuImages[index] = Image.createImage(menuImageData[index], 0, menuImageData[index].length);
                    }
                }
                Resources.close();
                break;
            case 9:
                {
                    // This stays open for every sprite read in steps 10 to 25 and is closed in
                    // step 25.
                    Resources.open("/5");
                    break;
                }
            case 10:
                // The old reference is dropped before the memory check, so the collector can
                // reclaim the previous layer before the new one is loaded.
                layerSprites[0] = null;
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    System.gc();
                }
                loadLayer(0, 0);
                // The first argument of prepare selects a palette, so layer 0 is prepared in
                // palettes 0 to 4 and then committed once.
                layerSprites[0].prepare(1, 0, -1, -1);
                layerSprites[0].prepare(0, 0, -1, -1);
                layerSprites[0].prepare(2, 0, -1, -1);
                layerSprites[0].prepare(3, 0, -1, -1);
                layerSprites[0].prepare(4, 0, -1, -1);
                layerSprites[0].commit();
                break;
            case 11:
                layerSprites[1] = null;
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    System.gc();
                }
                loadLayer(1, 1);
                layerSprites[1].prepare(1, 0, -1, -1);
                layerSprites[1].prepare(0, 0, -1, -1);
                layerSprites[1].prepare(2, 0, -1, -1);
                layerSprites[1].prepare(3, 0, -1, -1);
                layerSprites[1].commit();
                break;
            case 12:
                layerSprites[2] = null;
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    System.gc();
                }
                loadLayer(2, 2);
                // Layer 2 is split over two calls: palettes 2 and 3 here, palettes 0 and 1 in step
                // 13, which also commits.
                layerSprites[2].prepare(2, 0, -1, -1);
                layerSprites[2].prepare(3, 0, -1, -1);
                break;
            case 13:
                layerSprites[2].prepare(0, 0, -1, -1);
                layerSprites[2].prepare(1, 0, -1, -1);
                layerSprites[2].commit();
                break;
            case 14:
                loadIndex = 0;
                // Sprite 8 is loaded at the start of the sprite phase; steps 15 and 26 to 30 have
                // no case and only advance the counter.
                sprites[8] = loadSprite(8, false, 16, 31);
                break;
            case 16:
                if (loadIndex < CHARACTER_COUNT) {
                    // An id of -1 marks a character with no entity sprite, and no load is
                    // requested for it.
                    if (characterSpriteIds[loadIndex] != -1) {
                        requireSprite(characterSpriteIds[loadIndex], false);
                    }
                    loadStep--;
                    loadIndex++;
                    break;
                }
                loadIndex = 0;
                break;
            case 17:
                // Sprites 51 onward are requested one per call, GameData.extraSpriteCount of them,
                // in the same repeat pattern as step 4.
                if (loadIndex < GameData.extraSpriteCount) {
                    requireSprite(51 + loadIndex, true);
                    loadIndex++;
                    loadStep--;
                    break;
                }
                loadIndex = 0;
                break;
            case 18:
                requireSprite(45, true);
                break;
            case 19:
                requireSprite(32, true);
                break;
            case 20:
                requireSprite(33, true);
                requireSprite(34, true);
                break;
            case 21:
                {
                    if (loadIndex < CHARACTER_COUNT) {
                        // Column 2 of each character row names the sprite to request; after the
                        // last one, the palette of the selected character is applied from its
                        // column 0.
                        requireSprite(CHARACTER_TABLE[loadIndex][2], false);
                        loadIndex++;
                        loadStep--;
                        break;
                    }
                    byte character = selection[0];
                    selectCharacterPalette(character, characterPalettes[character][0]);
                    loadIndex = 0;
                    break;
                }
            case 22:
                requireSprite(31, true);
                break;
            case 23:
                requireSprite(30, false);
                requireSprite(46, true);
                break;
            case 24:
                requireSprite(48, false);
                break;
            case 25:
                requireSprite(50, true);
                // This closes the resource opened in step 9.
                Resources.close();
                break;
            case 31:
                {
                    Resources.open("/1");
                    readSection(4);
                    byte largest = 0;
                    // The largest of the nine item counts read by readSection is found here.
                    for (int index = 0; index < 9; index++) {
                        if (largest < itemCounts[index]) {
                            largest = itemCounts[index];
                        }
                    }
                    int max;
                    int max1;
                    // Worked example: largest count 5, CHARACTER_COUNT 8 and MAP_COUNT 12 give max
                    // 8, then max1 12, and max2 stays 12 because it is already 9 or more.
                    int max2 = Math.max(max1 = Math.max(max = Math.max(largest, CHARACTER_COUNT), MAP_COUNT), 9);
                    workCount = 0;
                    workBuffer = new int[max2];
                    Resources.close();
                    break;
                }
            case 32:
                {
                    mapEntryNames = new byte[MAP_COUNT][][];
                    mapEntryInfo = new int[MAP_COUNT][][];
                    Resources.open("/2");
                    for (int map = 0; map < MAP_COUNT; map++) {
                        // Column 0 of the map row is the offset where that map's entry list
                        // starts; its first byte is the entry count.
                        Resources.seek(MAP_ENTRIES[map][0]);
                        int entryCount = Resources.readByte();
                        mapEntryNames[map] = new byte[entryCount][32];
                        mapEntryInfo[map] = new int[entryCount][10];
                        for (int entry = 0; entry < entryCount; entry++) {
                            // The read order fixes the record layout: a type byte, three shorts,
                            // three bytes, one short, two bytes and a 32-byte name.
                            mapEntryInfo[map][entry][0] = Resources.readByte();
                            mapEntryInfo[map][entry][6] = Resources.readShort();
                            mapEntryInfo[map][entry][7] = Resources.readShort();
                            mapEntryInfo[map][entry][8] = Resources.readShort();
                            mapEntryInfo[map][entry][1] = Resources.readByte();
                            mapEntryInfo[map][entry][9] = Resources.readByte();
                            mapEntryInfo[map][entry][2] = Resources.readByte();
                            mapEntryInfo[map][entry][3] = Resources.readShort();
                            mapEntryInfo[map][entry][4] = Resources.readByte();
                            mapEntryInfo[map][entry][5] = Resources.readByte();
                            Resources.readFully(mapEntryNames[map][entry], 0, 32);
                            // The rest of each record is skipped: a count byte followed by that
                            // many 5-byte items, then a short count followed by that many 2-byte
                            // items.
                            Resources.skip(5 * Resources.readByte());
                            int count;
                            Resources.skip((count = Resources.readShort()) * 2);
                            // For entry types 3 and 2, the three shorts are scaled up, so a stored
                            // 15 becomes 15000.
                            if (mapEntryInfo[map][entry][0] == 3 || mapEntryInfo[map][entry][0] == 2) {
                                mapEntryInfo[map][entry][6] *= 1000;
                                mapEntryInfo[map][entry][7] *= 1000;
                                mapEntryInfo[map][entry][8] *= 1000;
                            }
                        }
                    }
                    Resources.close();
                    break;
                }
            case 33:
                {
                    Resources.open("/6");
                    // Sounds 0, 1 and 7 are loaded here, the same three that unloadMenu stops and
                    // unloads.
                    Resources.loadSound(0);
                    Resources.loadSound(1);
                    Resources.loadSound(7);
                    Resources.close();
                    break;
                }
            case 34:
                // Sound 1 plays when currentState is 35, and sound 0 plays in every other state.
                Resources.playSound(currentState == 35 ? 1 : 0, 0);
                loadMenuExtras();
                break;
            case 37:
                finishMenuLoad();
                break;
            case 39:
                // This returns without advancing, so any further call also returns true until
                // loadStep is reset.
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    // Frees everything loaded for the menu except the sprite of the current stage.
    private static void unloadMenu() throws Exception {
        backBuffer = null;
        backBufferGraphics = null;
        // The stage is found by the same rule as game step 16, a negative selection[4] meaning
        // stage 1, so the sprite kept here is the one that step prepares.
        byte stage = selection[4] < 0 ? (byte) 1 : selection[4];
        int keptSprite = GameData.stageSprites[stage][1];
        // Every sprite number from 0 to 53 is released except that stage sprite.
        for (int index = 0; index < 54; index++) {
            if (index != keptSprite) {
                releaseSprite(index);
            }
        }
        // Sound 0 is stopped and its player released before the menu sounds are unloaded.
        Resources.stopSound(0);
        Resources.releasePlayer(0);
        Resources.unloadSound(0);
        Resources.unloadSound(1);
        Resources.unloadSound(7);
        menuFlags = null;
        menuValues = null;
        menuLimits = null;
        itemCounts = null;
        menuGrid = (int[][]) null;
        menuRows = (byte[][]) null;
        menuPages = (byte[][][]) null;
        menuState = null;
        characterStats = (int[][]) null;
        slotStates = null;
        mapEntryNames = (byte[][][]) null;
        mapEntryInfo = (int[][][]) null;
        characterScores = null;
        freeMenuState();
        Resources.clearCache();
        if (menuImageData != null) {
            // Each block is cleared before the array itself is dropped.
            for (int index = 0; index < menuImageData.length; index++) {
                menuImageData[index] = null;
            }
            menuImageData = (byte[][]) null;
        }
        menuImages = null;
        infoText = null;
        menuSprite = null;
    }

    // Loads the game resources one step per call and draws the progress; returns true when done.
    private static boolean loadGameStep() throws Exception {
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        switch (loadStep) {
            case 1:
                {
                    prepareLoading();
                    // The needed-sprite marks start all false for each game load and are filled in
                    // steps 11 to 13.
                    spriteNeeded = new boolean[54];
                    Resources.open("/3");
                    Resources.loadText(1, language);
                    eventTable = new int[10][3];
                    break;
                }
            case 2:
                {
                    Resources.open("/6");
                    // The game sound is chosen as 2 plus selection[5], and the same number is
                    // played right away.
                    Resources.loadSound(2 + selection[5]);
                    Resources.loadSound(5);
                    Resources.loadSound(6);
                    Resources.loadSound(7);
                    Resources.playSound(2 + selection[5], 0);
                    entityX = new int[8];
                    entityY = new int[9];
                    entitySpeed = new int[9];
                    entityTarget = new int[9];
                    spawnX = new int[8];
                    spawnY = new int[8];
                    spawnTimer = new int[8];
                    entityState = new int[9];
                    spawnType = new int[8];
                    entityTimer = new int[9];
                    entityFlags = new int[9];
                    groupSizes = new short[8];
                    groupMembers = new Entity[8][10];
                    groupTimers = new short[8];
                    groupPool = new Entity[8][10];
                    trailX = new int[9];
                    trailY = new int[9];
                    trailTimer = new int[9];
                    // A 70 by 60 image is created here for the preview.
                    previewImage = Image.createImage(70, 60);
                    break;
                }
            case 3:
                if (useFixedMap) {
                    loadMap(MAP_ENTRIES[fixedMapIndex][0], 0);
                    break;
                }
                loadMap(MAP_ENTRIES[selection[1]][0], selection[2]);
                break;
            case 5:
                {
                    Resources.open("/4");
                    // Entries 0 and 1 of tileResourceIds name the two whole images, and entries 2
                    // and 3 name the tile sheets read in step 6.
                    backgroundImage = Resources.readImage(tileResourceIds[0]);
                    foregroundImage = Resources.readImage(tileResourceIds[1]);
                    pixelBuffer = new int[1024];
                    tileSheets = new Image[2];
                    tileImages = new Image[2][63];
                    loadIndex = 0;
                    break;
                }
            case 6:
                // One sheet is read per call, the cursor running 0 then 1, before it is reset for
                // step 7.
                tileSheets[loadIndex] = Resources.readImage(tileResourceIds[2 + loadIndex]);
                loadIndex++;
                if (loadIndex < 2) {
                    loadStep--;
                    break;
                }
                loadIndex = 0;
                break;
            case 7:
                // Step 7 builds tile row 0 on the first call and row 1 on the second, then moves
                // on.
                buildTileImages(loadIndex++);
                if (loadIndex < 2) {
                    loadStep--;
                }
                break;
            case 8:
                tileFrameCounts = new short[63];
                for (int index = 0; index < 63; index++) {
                    if (tileImages[0][index] != null) {
                        tileFrameCounts[index] = (short) (tileImages[0][index].getWidth() / frameWidth);
                    }
                }
                // The tile ids and pixel buffer are only used while building tiles, so they are
                // dropped once frame counts are known.
                tileResourceIds = null;
                pixelBuffer = null;
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    System.gc();
                }
                break;
            case 9:
                Resources.close();
                break;
            case 10:
                prepareScene(false);
                break;
            case 11:
                markSprite(5);
                markSprite(7);
                markSprite(6);
                break;
            case 12:
                markSprite(27);
                markSprite(46);
                markSprite(29);
                break;
            case 13:
                {
                    player = new Entity(0);
                    // The player's sprite number comes from the selected character's row, and it
                    // is remembered for steps 17 to 20.
                    playerSpriteIndex = initEntity(CHARACTER_TABLE[selection[0]][0], player);
                    markSprite(playerSpriteIndex);
                    // The overlay sprite 8 is marked only for a player that is not plain; step 18
                    // applies the same test when it decides whether to run step 19.
                    if (!player.plain) {
                        markSprite(8);
                    }
                    pickups = new Entity[2];
                    for (int index = 0; index < 2; index++) {
                        pickups[index] = new Entity(4);
                    }
                    // Sprites 4, 10 and 22 are marked only under this test, and steps 15, 18, 22
                    // and 24 apply the same test before they use them.
                    if (gameType != 2 && gameType != 3) {
                        markSprite(4);
                        rival = new Entity(2);
                        rival.params = new short[12];
                        rival.params[6] = 120;
                        rival.params[9] = 200;
                    }
                    if (gameType != 2 && gameType != 3) {
                        int index = 0;
                        playerShadow = new Entity(1);
                        // The copy is taken before params[9] is halved, so only the shadow's value
                        // changes and the player's stays as it was.
                        playerShadow.copyFrom(player);
                        playerShadow.params[9] /= 2;
                    }
                    if (gameType != 2 && gameType != 3) {
                        guard = new Entity(3);
                        initEntity(10, guard);
                        guard.params[9] /= 2;
                        markSprite(10);
                    }
                    marker = new Entity(5);
                    markSprite(3);
                    if (gameType != 2 && gameType != 3) {
                        chaser = new Entity(6);
                        chaser.params = new short[12];
                        chaser.params[6] = 200;
                        chaser.params[9] = 200;
                        markSprite(22);
                    }
                    if (Runtime.getRuntime().freeMemory() < 50000L) {
                        System.gc();
                    }
                    if (gameType != 2 && gameType != 3) {
                        markSprite(22);
                    }
                    markSprite(2);
                    loadIndex = 0;
                    // This stays open for the sprite loads in step 14 and is closed when no marked
                    // sprite is left.
                    Resources.open("/5");
                    break;
                }
            case 14:
                // Load the next marked sprite, one per step
                while (loadIndex < 54 && !spriteNeeded[loadIndex]) {
                    loadIndex++;
                }
                if (loadIndex < 54) {
                    requireSprite(loadIndex, false);
                    loadIndex++;
                    loadStep--;
                    break;
                }
                loadIndex = 0;
                Resources.close();
                break;
            case 15:
                // Replace every non-transparent color of the shadow sprite
                for (int index = 0; index < sprites[6].colors[0].length; index++) {
                    // Only entries whose top byte is nonzero are replaced; entries with a zero top
                    // byte keep their value.
                    if ((sprites[6].colors[0][index] & ~0xffffff) != 0) {
                        sprites[6].colors[0][index] = shadowColor;
                    }
                }
                if (gameType != 2 && gameType != 3) {
                    sprites[10].prepare(0, 0, -1, -1);
                    sprites[10].commit();
                }
                sprites[5].prepare(0, 0, -1, -1);
                sprites[5].commit();
                sprites[7].prepare(0, 0, -1, -1);
                sprites[7].commit();
                sprites[6].prepare(0, 0, -1, -1);
                sprites[6].commit();
                break;
            case 16:
                {
                    sprites[3].prepare(0, 0, -1, -1);
                    sprites[3].commit();
                    sprites[27].prepare(0, 0, -1, -1);
                    sprites[27].commit();
                    sprites[46].prepare(0, 0, -1, -1);
                    sprites[46].commit();
                    sprites[29].prepare(0, 0, -1, -1);
                    sprites[29].commit();
                    byte stage = selection[4] < 0 ? (byte) 1 : selection[4];
                    int stageSprite = GameData.stageSprites[stage][1];
                    sprites[stageSprite].prepare(0, 0, -1, -1);
                    sprites[stageSprite].commit();
                    break;
                }
            case 17:
                // The palette pair is set on sprites[2] before palettes 0 and 1 are prepared, and
                // the loaded sprites are then shared through Entity's static fields.
                layerSprites[2] = sprites[2];
                layerSprites[2].sourcePalette = basePalette;
                layerSprites[2].targetPalette = palettes[2];
                layerSprites[2].prepare(0, 0, -1, -1);
                layerSprites[2].prepare(1, 0, -1, -1);
                effectSprite = sprites[27];
                Entity.playerSprite = sprites[playerSpriteIndex];
                Entity.guardSprite = sprites[10];
                Entity.smokeSprite = sprites[5];
                Entity.sparkSprite = sprites[7];
                Entity.shadowSprite = sprites[6];
                Entity.markerSprite = sprites[3];
                break;
            case 18:
                if (gameType != 2 && gameType != 3) {
                    // Opponent palette: random, but never the player's own
                    int palette;
                    // Worked example: with 4 variants and the player's palette 2, a draw of 2
                    // becomes (2+1)%4 = 3; with the player's palette 3, a draw of 3 wraps to 0.
                    if ((palette = Resources.nextInt(0, player.variants)) == characterPalettes[selection[0]][0]) {
                        palette = (palette + 1) % player.variants;
                    }
                    // The player's sprite is switched to the opponent palette only while the
                    // opponent frames are composed, and step 20 switches it back.
                    sprites[playerSpriteIndex].palette = palette;
                    Sprite sprite = sprites[playerSpriteIndex];
                    if (player.plain) {}
                    int firstFrame = sprite.getFrame(2, 0);
                    composeFrame(0, playerSpriteIndex, firstFrame, -1, -1, 4);
                    Sprite sprite1 = sprites[playerSpriteIndex];
                    if (player.plain) {}
                    int secondFrame = sprite1.getFrame(1, 0);
                    int layer;
                    int spriteIndex;
                    int frame;
                    int overlayIndex;
                    int overlayFrame;
                    if (player.plain) {
                        layer = 1;
                        spriteIndex = playerSpriteIndex;
                        frame = secondFrame;
                        overlayIndex = -1;
                        overlayFrame = -1;
                    } else {
                        sprites[8].palette = 0;
                        layer = 1;
                        spriteIndex = playerSpriteIndex;
                        frame = secondFrame;
                        overlayIndex = 8;
                        overlayFrame = sprites[8].getFrame(player.params[10], 0);
                    }
                    // Frame 1 of the player sprite is composed into slot 1; a player that is not
                    // plain also gets a frame of sprite 8 overlaid, taken from the animation in
                    // params[10].
                    composeFrame(layer, spriteIndex, frame, overlayIndex, overlayFrame, 1);
                }
                if (player.plain) {
                    // For a plain player, this extra increment plus the one at the end moves the
                    // counter from 18 to 20, so step 19 is skipped.
                    loadStep++;
                    break;
                }
                loadIndex = 0;
                break;
            case 19:
                {
                    Sprite sprite = sprites[8];
                    byte palette = characterPalettes[selection[0]][1];
                    short[] params;
                    int paramIndex;
                    // Step 19 runs twice: on the first call it prepares the parts of the animation
                    // in params[10], and on the second those in params[11].
                    if (loadIndex == 0) {
                        params = player.params;
                        paramIndex = 10;
                    } else {
                        params = player.params;
                        paramIndex = 11;
                    }
                    short animation = params[paramIndex];
                    for (int index = 0; index < sprite.getFrameCount(animation); index++) {
                        int frame = sprite.getFrame(animation, index);
                        for (int partIndex = 0; partIndex < sprite.getPartCount(frame); partIndex++) {
                            int part = sprite.getPart(frame, partIndex);
                            // Each part is prepared in the overlay palette from column 1, and the
                            // sprite is committed only after both animations are done.
                            sprite.prepare(palette, part, part, -1);
                        }
                    }
                    loadIndex++;
                    if (loadIndex < 2) {
                        loadStep--;
                        break;
                    }
                    sprite.commit();
                    sprite.palette = palette;
                    Entity.overlaySprite = sprite;
                    releaseSprite(8);
                    break;
                }
            case 20:
                {
                    Sprite sprite = sprites[playerSpriteIndex];
                    // The palette from column 0 replaces the random opponent palette set in step
                    // 18.
                    byte palette = characterPalettes[selection[0]][0];
                    sprite.palette = palette;
                    sprite.prepare(palette, 0, -1, -1);
                    sprite.commit();
                    break;
                }
            case 22:
                if (gameType != 2 && gameType != 3) {
                    // Frames 2 and 1 of sprite 4 are composed into slots 3 and 2 before sprite 4
                    // is released.
                    composeFrame(3, 4, 2, -1, -1, 3);
                    composeFrame(2, 4, 1, -1, -1, 3);
                    releaseSprite(4);
                }
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    System.gc();
                }
                break;
            case 23:
                composeFrame(5, 6, 1, -1, -1, 1);
                prepareScene(true);
                break;
            case 24:
                if (gameType != 2 && gameType != 3) {
                    Sprite sprite = sprites[22];
                    sprite.prepare(0, 0, -1, -1);
                    sprite.commit();
                    // The images are cleared after this call, so composeFrame still sees every
                    // image of sprite 22.
                    composeFrame(4, 22, 0, -1, -1, 3);
                    // Keep only images 3 and 4 of the current palette
                    for (int index = 0; index < sprite.imageCount; index++) {
                        if (index < 3 || index > 4) {
                            sprite.images[sprite.palette][index] = null;
                        }
                    }
                }
                break;
            case 25:
                applyStats(player, playerStats);
                break;
            case 26:
                // The HUD is drawn into a 128 by 16 image, with one-element arrays for its value,
                // target and dirty flag.
                hudImage = Image.createImage(128, 16);
                hudGraphics = hudImage.getGraphics();
                hudValues = new int[1];
                hudTargets = new int[1];
                hudDirty = new boolean[1];
                renderHud();
                break;
            case 27:
                spriteNeeded = null;
                break;
            default:
                break;
        }
        // From step 27 on, each call also calls updateLoading; steps 28 to 49 have no case and do
        // only this and the drawing below.
        if (loadStep > 26) {
            updateLoading();
        }
        drawLoadingScreen();
        // The bar is drawn for the current step out of 50, so it fills as loadStep rises toward
        // 50.
        drawProgressBar(66, 15, loadStep, 50);
        // At 50 the HUD is drawn again and true is returned without advancing, so further calls at
        // 50 also return true.
        if (loadStep >= 50) {
            renderHud();
            return true;
        }
        loadStep++;
        return false;
    }
}
