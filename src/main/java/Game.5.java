/*
 * Loads and releases a game's resources in numbered steps and tracks the drawing origin for the
 * screen. runLoadStep and runGameStep each do one step per call, chosen by a switch on the step
 * number, and share everything through static fields. The steps must run in order: an archive
 * opened in one step is often read and closed by later steps, and later steps read arrays and
 * layers that earlier steps filled. resetState2 and releaseResources undo the two sequences,
 * copying the few values still needed before dropping the rest. The small helpers at the end keep
 * graphics translation and clipping consistent with originX and originY.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
  static int[] bufferA;
  static int[] bufferB;
  static byte[] levelCounts;
  static int[] colorBuffer;
  static int[] buttonIds;
  /**
   * Number of slots; step 18 sizes its per-slot arrays by it and step 15 uses it as one lower
   * bound for buffer sizes.
   */
  static int slotCount = 3;
  static int[][] levelMap;
  /**
   * Row count for the per-row cell arrays and activeIds allocated in load step 1.
   */
  static int gridRows = 4;
  static int[][] actionTable;
  static int[] cursorList;
  static int[] altKeys;
  static int[] backKeys;
  static Graphics graphics = null;
  static DirectGraphics directGraphics = null;
  static long lastFrameTime;
  static int screenPhase;
  /**
   * Current step of the staged loading. Game step 12 steps it back so that the same step runs
   * again.
   */
  static byte loadStep;
  static Image backgroundImage;
  static int levelIndex;
  static Image backgroundImage2;
  static Image iconImage;
  static int menuOffset;
  static int menuTarget;
  static byte[] inputState;
  static int difficulty2;
  /**
   * Three stage time limits, filled by resetState2 from fields 6 to 8 of the chosen stage record.
   */
  static int[] stageTimes = new int[3];
  static int animFrame;
  static boolean dirty2;
  static int[] offsetX;
  static int[] offsetY;
  static byte[] levelSlots;
  static int[][] faceIndices;
  static int[][] colCache;
  static byte[][][] animFrames;
  static short[] tileFlags;
  static int[] playerSetup;
  static int[] curLevels;
  static byte[][] categoryNames;
  static byte[] currentState;
  static int[][] cellStates;
  static int[][] cellBuffers;
  static short[][] cellFlags;
  static int[] cellCounts;
  static byte[] itemFlags;
  static byte[] flags;
  static byte[] effectBuffer;
  static byte columnCount;
  static int viewDepth;
  static byte[][][] frameData;
  static int[][][] levelData;
  static int[] activeIds;
  static int bonus;
  /**
   * Stages whose field 2 is at or below this value are counted in unlockedStages when load step 18
   * reads the stage records.
   */
  static byte bonusLevel = 1;
  static int currentLevel;
  static byte unlockedStages;
  static int bestTime;
  static byte[] levelSpawns;
  static short[] effectTimers;
  static int itemCount;
  static SpriteSheet[] buttons;
  static SpriteSheet[] elements;
  static byte[][] offsetTable;
  static Image[][] fontGlyphs;
  static int[][] attrTable;
  static Image backBuffer3;
  static Graphics backBuffer2;
  static SpriteSheet[] fonts;
  static SpriteSheet focusLayer;
  static String helpText;
  static int[] fogRange;
  static Image hudImage;
  static int trackLength;
  static int[] cosTable2;
  static int[] posY;
  static byte[] mapData;
  static byte[] groupSizes;
  static short[][][] groupFrames;
  static short[][] groupBounds;
  static int[] itemIds;
  static int[][] columnFlags;
  static byte[] itemTypes;
  static short[][] enemyData;
  static short[][] enemyLinks;
  static int[] animXs;
  static int[] animYs;
  static byte[] paletteIndex;
  static short[] paletteColors;
  static short[] cellIndices;
  static byte[] cellFlags2;
  static int[] projSegment;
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
  static short[] laneCounts;
  static RaceCar[][] actorGrid;
  static short[] actorFlags;
  static RaceCar[][] activeObjects;
  static int actorCount;
  static int[] actorX;
  static int[] actorY;
  static int[] actorZ;
  static int[] actorTypes;
  static short[] animIds;
  static short[] animFrames2;
  static int[] animZs;
  static int[] animScales;
  static int[] animStates;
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
  static RaceCar cameraData;
  static RaceCar[] aiCars;
  static Image arrowImage;
  /**
   * One flag per layer, 13 in all, set by markDirty. Game step 12 loads only the layers that are
   * flagged. The array exists only between game steps 1 and 24.
   */
  static boolean[] boolFlags;
  static boolean drawEnabled;
  static int alertId;
  static int alertPriority;
  /**
   * Translation currently applied to graphics. translateOrigin and setClipRect read it to turn
   * absolute coordinates into relative ones.
   */
  static int originX;
  static int originY;
  static Image cachedImage;
  static int cachedVariant;
  static int[][][] objectRefs;
  static int[][] objectStates;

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
    g.load(MathUtil.readSpriteData(a), 0);
    if (b) {
      for (int i = 0; i < g.paletteCount; i++)
        g.buildImages(i, 0, -1, -1);
      g.releaseBuffers();
    }
    return g;
  }

  private static void loadOverlay(int a, boolean b) {
    elements[a] = Game.createLayer(a, b);
  }

  private static void clearOverlay(int a) {
    elements[a] = null;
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
      cellBuffers = new int[gridRows][];
      cellFlags = new short[gridRows][6];
      cellCounts = new int[gridRows];
      currentState = new byte[8];
      curLevels = new int[4];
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
      SpriteSheet g = elements[1];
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
        if (elements[activeIds[i]] == null)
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
      itemFlags = new byte[bufferSize];
      columnCount = 0;
      flags = new byte[bufferSize];
      effectBuffer = new byte[bufferSize];
      MathUtil.closeArchive();
      break;
    case 18:
      frameData = new byte[slotCount][][];
      levelData = new int[slotCount][][];
      objectRefs = new int[slotCount][][];
      objectStates = new int[slotCount][];
      unlockedStages = 0;
      MathUtil.openArchive("/2");
      // Each slot's entry starts with its stage count, followed by one record per stage. The reads
      // must keep exactly this order and these widths to stay in step with the archive.
      for (int i = 0; i < slotCount; i++) {
        MathUtil.seekEntry(levelMap[i][0]);
        int numOfStages = MathUtil.readByte();
        frameData[i] = new byte[numOfStages][1];
        levelData[i] = new int[numOfStages][10];
        objectRefs[i] = new int[numOfStages][];
        objectStates[i] = new int[numOfStages];
        for (int stage = 0; stage < numOfStages; stage++) {
          levelData[i][stage][0] = MathUtil.readByte();
          levelData[i][stage][6] = MathUtil.readShort();
          levelData[i][stage][7] = MathUtil.readShort();
          levelData[i][stage][8] = MathUtil.readShort();
          levelData[i][stage][1] = MathUtil.readByte();
          levelData[i][stage][2] = MathUtil.readByte();
          if (levelData[i][stage][2] <= bonusLevel)
            unlockedStages++;
          levelData[i][stage][3] = MathUtil.readShort();
          levelData[i][stage][4] = MathUtil.readByte();
          levelData[i][stage][5] = MathUtil.readByte();
          levelData[i][stage][9] = MathUtil.readByte();
          // Turns the raw byte into a value with 12 fraction bits, scaled by 10/36. Example: 18
          // gives 18*4096*10/36 = 20480, which is 5.0.
          levelData[i][stage][9] = (levelData[i][stage][9] << 12) * 10 / 36;
          int entries = MathUtil.readByte();
          objectStates[i][stage] = entries;
          objectRefs[i][stage] = new int[entries * 3];
          for (int index = 0; index < entries; index++) {
            objectRefs[i][stage][index * 3 + 0] = MathUtil.readShort();
            objectRefs[i][stage][index * 3 + 1] = MathUtil.readByte();
            objectRefs[i][stage][index * 3 + 2] = MathUtil.readShort();
          }
          // Skips a trailing block whose length is four times the short just read, so the next
          // record starts in the right place.
          MathUtil.skip(4 * MathUtil.readShort());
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
    cachedImage = null;
    cachedVariant = -1;
    backgroundImage = null;
    arrowImage = null;
    for (int index = 0; index < 13; index++)
      clearLayer(index);
    for (int i = 0; i < 10; i++)
      clearOverlay(i);
    MathUtil.releaseTable(0);
    tileFlags = null;
    offsetX = null;
    offsetY = null;
    levelSlots = null;
    faceIndices = null;
    colCache = null;
    animFrames = null;
    curLevels = null;
    cellStates = null;
    currentState = null;
    itemFlags = null;
    flags = null;
    effectBuffer = null;
    RaceCar.bonusCount = levelData[inputState[1]][inputState[2]][5];
    int dif = 1;
    // Difficulty modes 2 and 3 multiply the stored times by 1000; the other modes use them as
    // stored.
    if (difficulty2 == 2 || difficulty2 == 3)
      dif = 1000;
    stageTimes[0] = levelData[inputState[1]][inputState[2]][6] * dif;
    stageTimes[1] = levelData[inputState[1]][inputState[2]][7] * dif;
    stageTimes[2] = levelData[inputState[1]][inputState[2]][8] * dif;
    animFrame = levelData[inputState[1]][inputState[2]][9];
    frameData = null;
    levelData = null;
    activeIds = null;
    // When dirty2 is set, the help text is picked at random from the block that starts at 88.
    // Otherwise it is fixed by difficulty2, counted from 94.
    helpText = MathUtil.getText(dirty2 ? 88 + MathUtil.random(0, 5) : 94 + difficulty2);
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
      levelSpawns[inputState[1]] |= (1 << inputState[2]);
      bestTime |= (1 << inputState[0]);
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
      loadLevel(levelMap[inputState[1]][0], inputState[2]);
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
      mirrorX = readStageHeader(actionTable[inputState[0]][0], player);
      player.segIndex = trackLength - 1;
      player.segProgress = 1023;
      player.lap = 0;
      player.prevSegIndex = player.segIndex;
      player.prevSegProgress = player.segProgress;
      player.prevLap = player.lap;
      player.stage = 0;
      RaceCar.gearIndex = 1;
      player.active = true;
      RaceCar.signalAnim = -1;
      markDirty(mirrorX);
      aiCars = new RaceCar[2];
      for (int i = 0; i < 2; i++)
        aiCars[i] = new RaceCar(4);
      int currentSegment = 0;
      cameraData = new RaceCar(1);
      cameraData.copyFrom(player);
      // The camera starts as a copy of the player, and then dims[5] is halved; the boss entry gets
      // the same halving.
      cameraData.dims[5] >>= 1;
      bossData = new RaceCar(3);
      readStageHeader(4, bossData);
      bossData.dims[5] >>= 1;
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
        loadStep--;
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
      RaceCar.carSprite = buttons[10];
      RaceCar.leftSprite = buttons[mirrorX];
      RaceCar.rightSprite = buttons[1];
      RaceCar.popupSprite = buttons[0];
      break;
    case 15:
      int newIndex;
      // Picks a random palette for the player's sheet. If it matches the one stored for
      // inputState[0], it moves to the next one, wrapping modulo heading. Example: heading 4,
      // stored 2, draw 2 gives 3.
      if ((newIndex = MathUtil.random(0, player.heading)) == categoryNames[inputState[0]][0])
        newIndex = (newIndex + 1) % player.heading;
      SpriteSheet g = buttons[mirrorX];
      g.spriteScale = newIndex;
      g.buildImages(newIndex, 0, -1, -1);
      // The buffers are kept here, so that step 16 can build the sheet again with the stored
      // palette and then free them.
      createScaledImages(0, mirrorX, player.locked ? 0 : 2, 3);
      createScaledImages(1, mirrorX, player.locked ? 0 : 3, 3);
      break;
    case 16:
      g = buttons[mirrorX];
      newIndex = categoryNames[inputState[0]][0];
      g.spriteScale = newIndex;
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
          g.images[g.spriteScale][index] = null;
      break;
    case 21:
      itemCount = 4096;
      applyCarSetup(player, playerSetup);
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
    cosTable2 = null;
    posY = null;
    mapData = null;
    actorTypes = null;
    animIds = null;
    animFrames2 = null;
    animXs = null;
    animYs = null;
    if (enemyData != null) {
      for (int index = 0; index < enemyData.length; index++)
        enemyData[index] = null;
      enemyData = null;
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
    animZs = null;
    animScales = null;
    animStates = null;
    RaceCar.carSprite = null;
    RaceCar.leftSprite = null;
    RaceCar.rightSprite = null;
    RaceCar.popupSprite = null;
    focusLayer = null;
    if (player != null) {
      player.releaseArrays();
      player = null;
    }
    if (bossData != null) {
      bossData.releaseArrays();
      bossData = null;
    }
    if (cameraData != null) {
      cameraData.releaseArrays();
      cameraData = null;
    }
    if (aiCars != null) {
      for (int index = 0; index < aiCars.length; index++)
        if (aiCars[index] != null) {
          aiCars[index].releaseArrays();
          aiCars[index] = null;
        }
      aiCars = null;
    }
    if (RaceCar.carStats != null) {
      for (int index = 0; index < RaceCar.carStats.length; index++)
        RaceCar.carStats[index] = null;
      RaceCar.carStats = null;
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
    backBuffer2 = null;
    MathUtil.cleanup();
    for (int i = 0; i < 13; i++)
      clearLayer(i);
    itemIds = null;
    itemTypes = null;
    columnFlags = null;
    RaceCar.spriteOffsetX = null;
    RaceCar.spriteOffsetY = null;
    RaceCar.spriteFrames = null;
    RaceCar.spriteScale = null;
  }

  /**
   * Replaces the current alert when none is active or when the new priority is at least the
   * current one, so among equal priorities the later call wins. x and y are not used.
   */
  static void setAlert(int id, int x, int y, int priority) {
    if (alertId <= 0 || alertPriority <= priority) {
      alertPriority = priority;
      alertId = id;
    }
  }

  /**
   * Clears the alert, so that the next setAlert is always accepted, and moves the origin back to
   * 0,0.
   */
  private static void resetTranslate() {
    alertId = 0;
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
    if (screenPhase < 46)
      graphics.setClip(x - originX, y - originY, w, h);
  }

  /**
   * The colour is set before drawLineSet, so its lines are drawn in that colour.
   */
  private static void drawStartupBar() {
    graphics.setColor(16711680);
    drawLineSet(2, 153, 9, 153, 5, 158);
  }
}
