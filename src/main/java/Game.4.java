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
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

 public final class Game extends FullCanvas implements Runnable {
   static int[] dataValues;
   static int[][] dataRows;
   static int[] slotValues;
   static int[] slotFlags;
   static int[][] chunkIndices;
   static int stage2;
   static int frameCount;
   static byte[] inputState;
   static int difficulty2;
   static int[][] cellStates;
   static int[][] cellBuffers;
   static short[][] cellFlags;
   static int[] cellCounts;
   static int selectedIndex;
   static int[] activeIds;
   static int accumulator;
   static byte[][] offsetTable;
   static Image[][] fontGlyphs;
   static SpriteSheet[] fonts;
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
   /**
    * Seven slots filled by loadLevel; slot 1 is never written there and stays 0.
    */
   static int[] fogRange;
   static int baseX;
   static int endFrame;
   static int colorA;
   static int colorB2;
   static int colorC;
   static int colorD;
   static int colorE;
   static int fadeStart;
   static int colorF;
   static int colorG;
   static int lanePos;
   static int menuDelay;
   static int colorB;
   /**
    * Lane count from bits 4 to 6 of one level byte, so it lies in 0 to 7.
    */
   static byte flagCount;
   static int cursorX;
   static int cursorY;
   /**
    * Number of set bits among the low flagCount bits of flagBits.
    */
   static int bitCount;
   static int flagBits;
   static int trackLength;
   /**
    * Per track segment, the first packed signed angle, scaled by 2048/360.
    */
   static int[] cosTable2;
   /**
    * Per track segment, the second packed signed angle, scaled the same way as cosTable2.
    */
   static int[] posY;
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
    * Per link record, a pair of bytes, or null when either byte was the 255 marker.
    */
   static short[][] enemyData;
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
   static short[] cellIndices;
   static byte[] cellFlags2;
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
   static int[] animXs;
   static int[] animYs;
   static int[] animZs;
   static RaceCar player;
   static RaceCar bossData;
   static RaceCar cameraData;
   /**
    * The accumulator value seen on the previous updateProgress call, used to detect threshold
    * crossings.
    */
   static int betIndex;
   /**
    * Running sum of updateProgress amounts, reset to 0 after RaceCar.resetRival fires or while the
    * boss is active.
    */
   static int betTotal;

/**
 * Adds n to betTotal under mode-specific conditions and calls RaceCar.resetRival when set limits
 * are reached.
 */
private static void updateProgress(final int n) {
        if (Game.difficulty2 == 5) {
            if (Game.stage2 == 46) {
                final byte b = Game.inputState[3];
                // Only input states 0, 1 and 2 count, and only while no boss is active.
                if ((b == 0 || b == 2 || b == 1) && !Game.bossData.active) {
                    Game.betTotal += n;
                    // Example: betTotal 19990 plus n 20 gives 20010, which resets the rival once
                    // and restarts the sum at 0.
                    if (Game.betTotal >= 20000) {
                        RaceCar.resetRival();
                        Game.betTotal = 0;
                    }
                }
            }
            if (Game.player.lap >= 2 && !Game.cameraData.active) {
                return;
            }
        }
        else if (Game.difficulty2 == 0 || Game.difficulty2 == 1) {
            // Clamps the previous value down so that a falling accumulator cannot register as a
            // later upward crossing.
            if (Game.betIndex > Game.accumulator) {
                Game.betIndex = Game.accumulator;
            }
            int n2 = 0;
            if (Game.accumulator >= 95 && Game.accumulator < 172) {
                // Fires only on the call where the accumulator has just entered the 95 to 171 band
                // from below it, not on every call inside the band.
                if (Game.betIndex < 95) {
                    RaceCar.resetRival();
                }
            }
            else if (Game.accumulator >= 172 && Game.accumulator < 210) {
                if (Game.betIndex < 172) {
                }
            }
            else if ((Game.accumulator < 210 || Game.accumulator >= 250) && Game.accumulator >= 250) {
                int n3;
                if (Game.bossData.active) {
                    n3 = 0;
                }
                else if (Game.betTotal >= 40000) {
                    RaceCar.resetRival();
                    n3 = 0;
                }
                else {
                    n3 = Game.betTotal + n;
                }
                Game.betTotal = n3;
            }
            // Recorded after the band checks so the next call compares against this call's value.
            Game.betIndex = Game.accumulator;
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
            MathUtil.openResource("/12");
            MathUtil.selectChunk(n);
            // Clears the car before filling, so fields not read below start from the reset state.
            raceCar.reset(0, 0, 0, 0);
            MathUtil.skipBytes(1);
            unsignedByte = MathUtil.readUnsignedByte();
            raceCar.locked = (MathUtil.readUnsignedByte() != 0);
            // Shifting left by 12 multiplies by 4096; for example, 3 becomes 12288.
            raceCar.accelRate = MathUtil.readUnsignedShort() << 12;
            raceCar.drag = MathUtil.readBits(MathUtil.readUnsignedShort(), 8);
            for (int i = 0; i < 4; ++i) {
                // Scales by 4096 and then by 10/36; for example, 36 gives 36*4096*10/36 = 40960.
                // The product stays within int range only while the stored value is at most 52428.
                raceCar.gearSpeeds[i] = (MathUtil.readUnsignedShort() << 12) * 10 / 36;
            }
            final int unsignedByte2 = MathUtil.readUnsignedByte();
            // One slot more than the stored count, so slot 0 holds the zero threshold and the
            // stored values follow from slot 1.
            raceCar.gearThresholds = new int[unsignedByte2 + 1];
            raceCar.gearThresholds[0] = 0;
            for (int j = 0; j < unsignedByte2; ++j) {
                raceCar.gearThresholds[j + 1] = (MathUtil.readUnsignedShort() << 12) * 10 / 36;
            }
            raceCar.dims = new short[9];
            // A byte times 40; for example, 5 becomes 200.
            raceCar.dims[0] = (short)(MathUtil.readUnsignedByte() * 10 << 2);
            raceCar.dims[1] = (short)(MathUtil.readUnsignedByte() * 10 << 2);
            raceCar.dims[2] = (short)(MathUtil.readUnsignedByte() * 100);
            raceCar.lateralOffset = raceCar.dims[2];
            raceCar.dims[3] = (short)MathUtil.readUnsignedByte();
            raceCar.dims[4] = (short)(MathUtil.readUnsignedByte() * 10);
            raceCar.dims[5] = (short)(MathUtil.readUnsignedByte() * 10);
            raceCar.dims[6] = (short)MathUtil.readUnsignedByte();
            raceCar.dims[7] = (short)MathUtil.readUnsignedByte();
            raceCar.dims[8] = (short)MathUtil.readUnsignedByte();
            final int unsignedByte3 = MathUtil.readUnsignedByte();
            if (raceCar.kind == 0) {
                RaceCar.score = unsignedByte3;
                // Each of the score records holds 6 X bytes followed by 6 Y bytes in the file,
                // split here into the two parallel arrays.
                RaceCar.spriteOffsetX = new byte[RaceCar.score * 6];
                RaceCar.spriteOffsetY = new byte[RaceCar.score * 6];
                RaceCar.spriteFrames = new byte[RaceCar.score * 6];
                RaceCar.spriteScale = new byte[RaceCar.score * 6];
                for (int k = 0; k < RaceCar.score; ++k) {
                    MathUtil.readFully(RaceCar.spriteOffsetX, k * 6, 6);
                    MathUtil.readFully(RaceCar.spriteOffsetY, k * 6, 6);
                }
                // A locked car sets only frames 0 to 5 to 13. Otherwise the first two records
                // (indices 0 to 11) get frame 13, except index 5, which gets 15, and scale 1 at
                // indices 2, 3, 4, 9 and 10. The unlocked branch therefore needs score to be at
                // least 2.
                if (raceCar.locked) {
                    for (int l = 0; l < 6; ++l) {
                        RaceCar.spriteFrames[l] = 13;
                    }
                }
                else {
                    final byte[] spriteFrames = RaceCar.spriteFrames;
                    final int n2 = 0;
                    final byte b = 13;
                    spriteFrames[n2] = b;
                    RaceCar.spriteScale[0] = 0;
                    RaceCar.spriteFrames[6] = b;
                    RaceCar.spriteScale[6] = 0;
                    RaceCar.spriteFrames[1] = b;
                    RaceCar.spriteScale[1] = 0;
                    RaceCar.spriteFrames[7] = b;
                    RaceCar.spriteScale[7] = 0;
                    RaceCar.spriteFrames[2] = b;
                    RaceCar.spriteScale[2] = 1;
                    RaceCar.spriteFrames[8] = b;
                    RaceCar.spriteScale[8] = 0;
                    RaceCar.spriteFrames[3] = b;
                    RaceCar.spriteScale[3] = 1;
                    RaceCar.spriteFrames[9] = b;
                    RaceCar.spriteScale[9] = 1;
                    RaceCar.spriteFrames[4] = b;
                    RaceCar.spriteScale[4] = 1;
                    RaceCar.spriteFrames[10] = b;
                    RaceCar.spriteScale[10] = 1;
                    RaceCar.spriteFrames[5] = 15;
                    RaceCar.spriteScale[5] = 0;
                    RaceCar.spriteFrames[11] = b;
                    RaceCar.spriteScale[11] = 0;
                }
            }
            else {
                // Other cars skip the same 12 bytes per record that the player branch reads.
                MathUtil.skipBytes(6 * unsignedByte3 * 2);
            }
            MathUtil.skipBytes(4);
            raceCar.heading = (byte)MathUtil.readUnsignedByte();
        }
        catch (Exception ex) {}
        return unsignedByte;
    }
    
    /**
     * Reads the palette-cell chunk for slot n into activeIds, cellCounts, cellBuffers, cellFlags
     * and cellStates. cellStates[n] must already have at least 8 entries, covering every id read.
     */
    private static void readFrameData(final int n) {
        MathUtil.selectChunk(Game.chunkIndices[n][0]);
        Game.activeIds[n] = MathUtil.readUnsignedByte();
        MathUtil.skipBytes(14);
        MathUtil.skipBytes(9 + 2 * MathUtil.readUnsignedByte());
        MathUtil.skipBytes(2 * (6 * MathUtil.readUnsignedByte()));
        Game.cellCounts[n] = MathUtil.readInt();
        final int unsignedByte = MathUtil.readUnsignedByte();
        Game.cellBuffers[n] = new int[unsignedByte];
        for (int i = 0; i < unsignedByte; ++i) {
            // Packs three bytes into an opaque ARGB colour; for example, 255, 128, 0 becomes
            // 0xFFFF8000.
            Game.cellBuffers[n][i] = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
        }
        Game.cellFlags[n][0] = (short)MathUtil.readUnsignedShort();
        Game.cellFlags[n][1] = (short)MathUtil.readUnsignedByte();
        Game.cellFlags[n][2] = (short)MathUtil.readUnsignedByte();
        Game.cellFlags[n][3] = (short)(MathUtil.readUnsignedByte() * 10);
        Game.cellFlags[n][4] = (short)MathUtil.readUnsignedShort();
        Game.cellFlags[n][5] = (short)MathUtil.readUnsignedShort();
        for (int unsignedByte2 = MathUtil.readUnsignedByte(), j = 0; j < unsignedByte2; ++j) {
            final int unsignedByte3 = MathUtil.readUnsignedByte();
            Game.cellStates[n][unsignedByte3] = MathUtil.readUnsignedShort();
        }
        // Sets bit 0 in the first 8 state entries after the explicit values are stored, so those
        // entries always have that bit.
        for (int k = 0; k < 8; ++k) {
            final int[] array = Game.cellStates[n];
            final int n2 = k;
            array[n2] |= 0x1;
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
            MathUtil.openResource("/2");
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
            Game.menuDelay = MathUtil.readUnsignedShort();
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
            Game.cursorX = Game.lanePos * 2 / Game.flagCount;
            Game.cursorY = -(Game.cursorX * Game.flagCount) / 2 + Game.cursorX / 2;
            Game.bitCount = 0;
            // Example: flagBits 0101 with 3 lanes counts bits 0 and 2, giving bitCount 2.
            for (int k = 0; k < Game.flagCount; ++k) {
                if ((Game.flagBits >> k & 0x1) == 0x1) {
                    ++Game.bitCount;
                }
            }
            Game.colorB = (0xFF000000 | MathUtil.readUnsignedByte() << 16 | (MathUtil.readUnsignedByte() & 0xFF) << 8 | (MathUtil.readUnsignedByte() & 0xFF) << 0);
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
                for (int n6 = 0; n6 < Game.groupCount; ++n6) {
                    final int unsignedByte6 = MathUtil.readUnsignedByte();
                    if (unsignedByte6 > 0) {
                        // Bounds are stored as pairs, so a count of k reads 2k shorts.
                        Game.groupBounds[n6] = new short[unsignedByte6 * 2];
                        for (int n7 = 0; n7 < Game.groupBounds[n6].length; ++n7) {
                            Game.groupBounds[n6][n7] = (short)MathUtil.readUnsignedShort();
                        }
                    }
                    Game.groupSizes[n6] = (byte)MathUtil.readUnsignedByte();
                    Game.groupFrames[n6] = new short[Game.groupSizes[n6]][];
                    for (int n8 = 0; n8 < Game.groupSizes[n6]; ++n8) {
                        // record type decides the record's length and field widths; unknown types are skipped
                        final byte b = (byte)MathUtil.readUnsignedByte();
                        // Type 0 reads three bytes, type 2 six shorts, types 1 and 3 four shorts.
                        // An unknown type reads nothing further and leaves its entry null.
                        if (b == 0) {
                            Game.groupFrames[n6][n8] = new short[4];
                            Game.groupFrames[n6][n8][0] = (short)b;
                            Game.groupFrames[n6][n8][1] = (short)MathUtil.readUnsignedByte();
                            Game.groupFrames[n6][n8][2] = (short)MathUtil.readUnsignedByte();
                            Game.groupFrames[n6][n8][3] = (short)MathUtil.readUnsignedByte();
                        }
                        else if (b == 2) {
                            Game.groupFrames[n6][n8] = new short[7];
                            Game.groupFrames[n6][n8][0] = (short)b;
                            Game.groupFrames[n6][n8][1] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[n6][n8][2] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[n6][n8][3] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[n6][n8][4] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[n6][n8][5] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[n6][n8][6] = (short)MathUtil.readUnsignedShort();
                        }
                        else if (b == 1 || b == 3) {
                            Game.groupFrames[n6][n8] = new short[5];
                            Game.groupFrames[n6][n8][0] = (short)b;
                            Game.groupFrames[n6][n8][1] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[n6][n8][2] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[n6][n8][3] = (short)MathUtil.readUnsignedShort();
                            Game.groupFrames[n6][n8][4] = (short)MathUtil.readUnsignedShort();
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
            switch (Game.difficulty2) {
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
            RaceCar.carStats = new int[Game.mapHeight + 1][];
            for (int n21 = 0; n21 < Game.mapHeight + 1; ++n21) {
                RaceCar.carStats[n21] = new int[3];
            }
            for (int n22 = 0; n22 < Game.mapHeight; ++n22) {
                if (n22 < 3) {
                    // The first three rows get 30/128 of bonusCount and the rest 20/128; for
                    // example, bonusCount 128 gives 30 and 20.
                    RaceCar.carStats[n22][1] = 30 * RaceCar.bonusCount >> 7;
                }
                else {
                    RaceCar.carStats[n22][1] = 20 * RaceCar.bonusCount >> 7;
                }
                RaceCar.carStats[n22][0] = RaceCar.carStats[n22][1];
                RaceCar.carStats[n22][2] = n22;
            }
            MathUtil.readUnsignedByte();
            // Skips n3 earlier track sections, each a length short followed by 5 bytes per entry,
            // to reach the wanted section.
            for (int n23 = 0; n23 < n3; ++n23) {
                Game.trackLength = MathUtil.readUnsignedShort();
                MathUtil.skipBytes(Game.trackLength * 5);
            }
            Game.trackLength = MathUtil.readUnsignedShort();
            Game.cosTable2 = new int[Game.trackLength];
            Game.posY = new int[Game.trackLength];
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
                Game.cosTable2[n24] = (n25 << 11) / 360;
                // For 0x8C05, bits 6 to 10 give 16, which becomes -16, and (-16<<11)/360 truncates
                // to -91. The low 6 bits stored below give 5.
                int n26 = unsignedShort3 >> 6 & 0x1F;
                if (n26 > 15) {
                    n26 -= 32;
                }
                Game.posY[n24] = (n26 << 11) / 360;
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
                    if ((Game.difficulty2 == 5 || Game.difficulty2 == 4) && n29 != 1 && n29 != 2) {
                        Game.cellIndices[n27] = 0;
                    }
                }
            }
            // Appends the extra-tile records after the effect records and retags each target cell
            // as 0x1000 plus its merged position. Example: with 10 effect records, extra tile 0
            // becomes 4106.
            if (Game.extraTileTypes != null) {
                final byte[] array9 = new byte[Game.paletteIndex.length + Game.extraTileTypes.length];
                final short[] array10 = new short[Game.paletteColors.length + Game.bestTimes.length];
                System.arraycopy(Game.paletteIndex, 0, array9, 0, Game.paletteIndex.length);
                System.arraycopy(Game.extraTileTypes, 0, array9, Game.paletteIndex.length, Game.extraTileTypes.length);
                System.arraycopy(Game.paletteColors, 0, array10, 0, Game.paletteColors.length);
                System.arraycopy(Game.bestTimes, 0, array10, Game.paletteColors.length, Game.bestTimes.length);
                for (int n30 = 0; n30 < Game.extraTileTypes.length; ++n30) {
                    final short n31 = Game.extraTileX[n30];
                    Game.cellIndices[n31] = (short)(4096 + Game.paletteIndex.length + n30);
                }
                Game.paletteIndex = array9;
                Game.paletteColors = array10;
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
            MathUtil.closeResource();
        }
        catch (Exception ex2) {}
    }
}
