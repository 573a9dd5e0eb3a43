/*
 * Loads one stage of a level from a packed resource into shared static fields, then builds scaled
 * sprites and tinted, mirrored image strips from that data. loadLevel walks the stream in a fixed
 * order: stage records (path points and tile flags kept only for the chosen stage), then header
 * colours and sizes, layers, animation steps, sprites, items and the per-segment map. prepareTiles
 * reads the layer tables that loadLevel fills and either builds sprites into slots from 10 up or
 * only flags tile ids. rebuildImage samples a 64x16 texture into pixelCache, and
 * createGradientImages turns it into one strip per width through fillGradientRow and blendColor.
 * Nothing is passed between calls, so loadLevel must run before the other methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   static final int[][] animFrames;
   static final int[][] animTimings;
   static final int bufferSize;
   static int gameMode;
   static Sprite[] sprites;
   static int[] pixelBuffer;
   static byte[][] tileData;
   /**
    * One row per slot: slots 0 to 9 are fixed, and slot 10 + t belongs to layer t, sized in
    * loadLevel.
    */
   static Image[][] tileImages;
   static int[] header;
   static int[] pixelCache;
   static Image[] bgImages;
   static int paddedWidth;
   static int paddedHeight;
   static int mapScaleX;
   static int mapScaleY;
   static int colorLight;
   static int colorDark;
   static int colorTop;
   static int bottomColor;
   static int colorHighlight;
   static int fogStart;
   static Image[][] frameImages;
   static int colorHud;
   static int colorText;
   static int roadWidth;
   static int tileHeight;
   static int colorMenu;
   static int colorMenuSel;
   static int colorBottom;
   static int colorGlow;
   static byte laneCount;
   static int stride;
   static int offsetAdjust;
   /**
    * Number of lanes among the first laneCount whose bit is set in layerMask.
    */
   static int activeLayers;
   static int layerMask;
   static int mapWidth;
   /**
    * Per map segment, the first signed 5-bit field of the packed word, scaled to 2048 units per
    * full turn; mapCols holds the second field.
    */
   static int[] mapRows;
   static int[] mapCols;
   /**
    * Low 6 bits of each segment's packed word.
    */
   static byte[] byteMap;
   /**
    * -1 when the stream stores 255.
    */
   static int transparentIndex;
   static boolean isDemo;
   static int scrollOffset;
   static int animationCount;
   static byte[] animStepCounts;
   /**
    * Per animation, one short array per step; element 0 is the step type, and the array length
    * depends on that type.
    */
   static short[][][] animSteps;
   static short[][] animData2;
   static int spriteCount;
   static int[] lookup;
   static int[][] lookupGrid;
   static byte[] spriteFlags;
   /**
    * Per layer, {tile id, second value}, or null when either byte was 255.
    */
   static short[][] frameA;
   /**
    * Per layer, {tile id, second value, 0}, or null when either byte was 255; element 0 indexes
    * sprites.
    */
   static short[][] frameB;
   static int[] offsetsX;
   static int[] offsetsY;
   static int itemCount;
   static byte[] extraData;
   static short[] itemValues;
   /**
    * One flag per map segment for the chosen stage; it must be at least mapWidth long, because
    * loadLevel indexes it by segment.
    */
   static short[] tileFlags;
   static byte[] segmentTypes;
   static int entityCount;
   static int shadeBase;
   static int endTile;
   static int shadeLow;
   static int paletteCount;
   static int[] countD;
   static short[] paletteKeys;
   static short[] paletteValues;
   static int colorOutline;
   static int colorFill;
   static int colorShadow;
   static int colorBorder;
   static int colorAccent;
   static int startIndex;
   static int exitY;
   static int cameraDistance;
   static int colorEven;
   static int colorOdd;
   static int[] rowA;
   static int[] radiusTable;
   static int[] delayTable;
   /**
    * Set through markTileRevealed for tile ids from frameA and frameB.
    */
   static boolean[] loadedFlags;
   /**
    * Three ints per point (short, byte, short as read), so point p starts at index p * 3.
    */
   static int[] pathPoints;
   static int pathLength;
   static final int[] levelThresholds;

	/**
	 * Reads the whole record in stream order, so any read that is added or dropped shifts every
	 * later field. Any exception, including a bad index or a division by zero, is swallowed by the
	 * empty catch: the remaining fields keep their earlier values and the reader is not closed.
	 */
	private static void loadLevel(int levelIndex, int stageIndex) {
      try {
         BitReader.open("/2");
         BitReader.select(levelIndex);
         // Every stage record is walked, because each has a variable length and the shared header
         // follows only after the last one.
         int stageCount = BitReader.readByte();
         int extraCount = 0;

         for(int stage = 0; stage < stageCount; ++stage) {
            BitReader.skip(7);
            if (stage == stageIndex) {
               // extraCount is the number of map blocks that come before this stage's map further
               // down the stream.
               extraCount = BitReader.readByte();
            } else {
               BitReader.readByte();
            }

            BitReader.skip(38);
            int pointCount = BitReader.readByte();
            int p;
            if (stage == stageIndex) {
               pathLength = pointCount;
               pathPoints = new int[pathLength * 3];

               for(p = 0; p < pathLength; ++p) {
                  pathPoints[p * 3 + 0] = BitReader.readShort();
                  pathPoints[p * 3 + 1] = BitReader.readByte();
                  pathPoints[p * 3 + 2] = BitReader.readShort();
               }
            } else {
               // Five bytes per point, matching the short, byte and short read for the selected
               // stage.
               BitReader.skip(5 * pointCount);
            }

            int flagCount = BitReader.readShort();
            if (stage == stageIndex) {
               tileFlags = new short[flagCount];

               for(int t = 0; t < flagCount; ++t) {
                  short flag = (short)BitReader.readShort();
                  tileFlags[t] = (short)flag;
               }
            } else {
               BitReader.skip(flagCount * 2);
            }
         }

         // Header slots 4, 5 and 6 later feed createGradientImages as the divisor and the low and
         // high tint edges.
         header = new int[7];
         header[0] = BitReader.readByte();
         header[1] = BitReader.readByte();
         paddedWidth = 16 + BitReader.readByte();
         paddedHeight = 16 + BitReader.readByte();
         mapScaleX = BitReader.readByte();
         mapScaleY = BitReader.readByte();
         // Three bytes, read red then green then blue, are packed into an opaque ARGB int; the
         // same pattern recurs for every colour below.
         colorLight = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorDark = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorTop = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         bottomColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorHighlight = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         fogStart = BitReader.readShort();
         header[2] = BitReader.readByte();
         header[3] = BitReader.readByte();
         header[4] = BitReader.readShort();
         header[5] = BitReader.readShort();
         header[6] = BitReader.readShort();
         colorHud = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorText = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         BitReader.readByte();
         BitReader.readByte();
         BitReader.readByte();
         roadWidth = BitReader.readShort();
         tileHeight = BitReader.readShort();
         colorMenu = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorMenuSel = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         // Bits 4 to 6 hold the lane count and bits 0 to 3 the lane mask.
         byte packed = (byte)BitReader.readByte();
         laneCount = (byte)((packed & 0x70) >> 4);
         layerMask = (byte)(packed & 0xf);
         // Lanes are spaced evenly across twice roadWidth and centred on zero. For example,
         // roadWidth 60 with 3 lanes gives stride 120 / 3 = 40 and offsetAdjust -60 + 20 = -40, so
         // the lanes sit at -40, 0 and 40. A lane count of 0 throws here.
         stride = roadWidth * 2 / laneCount;
         offsetAdjust = -(stride * laneCount) / 2 + stride / 2;
         activeLayers = 0;

         // Counts mask bits only below laneCount. For example, mask 0b1101 with 3 lanes gives 2.
         for(int lane = 0; lane < laneCount; ++lane) {
            if ((layerMask >> lane & 1) == 1) {
               ++activeLayers;
            }
         }

         colorBottom = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorGlow = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         transparentIndex = BitReader.readByte();
         if (transparentIndex == 255) {
            transparentIndex = -1;
         }

         colorOutline = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorFill = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorShadow = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorBorder = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorAccent = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         cameraDistance = BitReader.readShort();
         exitY = BitReader.readShort();
         startIndex = BitReader.readShort();
         colorEven = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         colorOdd = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
         entityCount = BitReader.readShort();
         shadeBase = BitReader.readByte();
         endTile = BitReader.readByte();
         shadeLow = BitReader.readByte();
         paletteCount = BitReader.readByte();
         int i;
         // With no palette entries, all three arrays are reset to null, so readers must check for
         // null.
         if (paletteCount != 0) {
            countD = new int[paletteCount];
            paletteKeys = new short[paletteCount];
            paletteValues = new short[paletteCount];

            for(i = 0; i < paletteCount; ++i) {
               countD[i] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
               paletteKeys[i] = (short)BitReader.readShort();
               paletteValues[i] = (short)BitReader.readShort();
            }
         } else {
            countD = null;
            paletteKeys = null;
            paletteValues = null;
         }

         int layerCount;
         if ((layerCount = BitReader.readShort()) > 0) {
            offsetsX = new int[layerCount];
            offsetsY = new int[layerCount];
            frameA = new short[layerCount][];
            frameB = new short[layerCount][];

            for(int l = 0; l < layerCount; ++l) {
               // 255 marks a missing entry
               int rawAx;
               int ax = (rawAx = BitReader.readByte()) == 255 ? -1 : rawAx;
               int rawAy;
               int ay = (rawAy = BitReader.readByte()) == 255 ? -1 : rawAy;
               int rawBx;
               int bx = (rawBx = BitReader.readByte()) == 255 ? -1 : rawBx;
               int rawBy;
               int by = (rawBy = BitReader.readByte()) == 255 ? -1 : rawBy;
               if (ax >= 0 && ay >= 0) {
                  frameA[l] = new short[2];
                  frameA[l][0] = (short)ax;
                  frameA[l][1] = (short)ay;
               }

               if (bx >= 0 && by >= 0) {
                  // The third element starts at 0 and is the only one not read from the stream.
                  frameB[l] = new short[3];
                  frameB[l][0] = (short)bx;
                  frameB[l][1] = (short)by;
                  frameB[l][2] = 0;
               }

               offsetsX[l] = BitReader.readShort();
               offsetsY[l] = BitReader.readShort();
            }
         } else {
            offsetsX = new int[0];
            offsetsY = new int[0];
            frameA = new short[0][];
            frameB = new short[0][];
         }

         animationCount = BitReader.readShort();
         if (animationCount > 0) {
            animStepCounts = new byte[animationCount];
            animSteps = new short[animationCount][][];
            animData2 = new short[animationCount][];

            int anim;
            int rawLen;
            for(anim = 0; anim < animationCount; ++anim) {
               // The optional data is rawLen pairs of shorts; it stays null when rawLen is 0.
               if ((rawLen = BitReader.readByte()) > 0) {
                  animData2[anim] = new short[rawLen * 2];

                  for(int q = 0; q < animData2[anim].length; ++q) {
                     animData2[anim][q] = (short)BitReader.readShort();
                  }
               }

               animStepCounts[anim] = (byte)BitReader.readByte();
               animSteps[anim] = new short[animStepCounts[anim]][];

               for(int s = 0; s < animStepCounts[anim]; ++s) {
                  byte type;
                  // Step sizes by type: 0 reads three bytes, 1 and 3 read four shorts, 2 reads six
                  // shorts. Any other type leaves the entry null and reads nothing more.
                  switch(type = (byte)BitReader.readByte()) {
                  case 0:
                     animSteps[anim][s] = new short[4];
                     animSteps[anim][s][0] = (short)type;
                     animSteps[anim][s][1] = (short)BitReader.readByte();
                     animSteps[anim][s][2] = (short)BitReader.readByte();
                     animSteps[anim][s][3] = (short)BitReader.readByte();
                     break;
                  case 1:
                  case 3:
                     animSteps[anim][s] = new short[5];
                     animSteps[anim][s][0] = (short)type;
                     animSteps[anim][s][1] = (short)BitReader.readShort();
                     animSteps[anim][s][2] = (short)BitReader.readShort();
                     animSteps[anim][s][3] = (short)BitReader.readShort();
                     animSteps[anim][s][4] = (short)BitReader.readShort();
                     break;
                  case 2:
                     animSteps[anim][s] = new short[7];
                     animSteps[anim][s][0] = (short)type;
                     animSteps[anim][s][1] = (short)BitReader.readShort();
                     animSteps[anim][s][2] = (short)BitReader.readShort();
                     animSteps[anim][s][3] = (short)BitReader.readShort();
                     animSteps[anim][s][4] = (short)BitReader.readShort();
                     animSteps[anim][s][5] = (short)BitReader.readShort();
                     animSteps[anim][s][6] = (short)BitReader.readShort();
                  }
               }
            }
         }

         spriteCount = BitReader.readShort();
         if (spriteCount > 0) {
            lookup = new int[spriteCount];
            spriteFlags = new byte[spriteCount];
            lookupGrid = new int[spriteCount][2];

            int j;
            for(i = 0; i < spriteCount; ++i) {
               lookup[i] = BitReader.readShort();
               spriteFlags[i] = (byte)BitReader.readByte();

               for(j = 0; j < 2; ++j) {
                  lookupGrid[i][j] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
               }
            }
         }

         itemCount = BitReader.readShort();
         if (itemCount > 0) {
            extraData = new byte[itemCount];
            itemValues = new short[itemCount];

            for(i = 0; i < itemCount; ++i) {
               extraData[i] = (byte)BitReader.readByte();
               itemValues[i] = (short)BitReader.readShort();
            }
         }

         // Replaced on every load with eight zeroed int pairs.
         Actor.statPairs = new int[8][];

         for(i = 0; i < 8; ++i) {
            Actor.statPairs[i] = new int[2];
         }

         BitReader.readByte();

         // Skips the map blocks of earlier stages. Each entry is 5 bytes (packed word, flag short,
         // type byte), which matches the three per-segment reads below.
         for(i = 0; i < extraCount; ++i) {
            mapWidth = BitReader.readShort();
            BitReader.skip(mapWidth * 5);
         }

         mapWidth = BitReader.readShort();
         mapRows = new int[mapWidth];
         mapCols = new int[mapWidth];
         byteMap = new byte[mapWidth];

         // each word packs two signed 5-bit angles (degrees) and a 6-bit value
         for(i = 0; i < mapWidth; ++i) {
            int word;
            int sx;
            // A 5-bit field above 15 is taken as negative. For example, raw 31 becomes -1.
            if ((sx = (word = BitReader.readShort()) >> 11 & 0x1f) > 15) {
               sx -= 32;
            }
            // Converts degrees to units of 2048 per turn, truncating toward zero. For example, 15
            // gives 30720 / 360 = 85, and -1 gives -5.
            mapRows[i] = (sx << 11) / 360;
            int sy;
            if ((sy = word >> 6 & 0x1f) > 15) {
               sy -= 32;
            }
            mapCols[i] = (sy << 11) / 360;
            byteMap[i] = (byte)(word & 0x3f);
         }

         // A non-zero flag from the stage record wins over the map's value.
         for(i = 0; i < mapWidth; ++i) {
            short value = (short)BitReader.readShort();
            if (tileFlags[i] == 0) {
               tileFlags[i] = (short)value;
            }

            // When the top nibble is 4, the low 11 bits index extraData, and that byte selects a
            // layer. In modes 4 and 5, the flag is cleared unless that layer's second value is 1.
            // A null frameA entry throws and ends the load.
            if ((tileFlags[i] & '\uf000') == 16384) {
               int typeIdx = extraData[tileFlags[i] & 2047] & 255;
               short s2 = frameA[typeIdx][1];
               if ((gameMode == 5 || gameMode == 4) && s2 != 1) {
                  tileFlags[i] = 0;
               }
            }
         }

         segmentTypes = new byte[mapWidth];

         for(i = 0; i < mapWidth; ++i) {
            segmentTypes[i] = (byte)BitReader.readByte();
         }

         // Ten fixed slots plus one per layer, matching the 10 + t slots used by prepareTiles.
         tileImages = new Image[10 + layerCount][];
         tileData = new byte[10 + layerCount][];
         // True for every mode except 2, 3 and 5.
         isDemo = gameMode != 5 && gameMode != 2 && gameMode != 3;
         scrollOffset = 0;
         rowA = new int[4];
         rowA[0] = 280;
         rowA[1] = 280;
         rowA[2] = 260;
         rowA[3] = 250;
         radiusTable = new int[4];
         radiusTable[0] = 128;
         radiusTable[1] = 128;
         radiusTable[2] = 120;
         radiusTable[3] = 115;
         delayTable = new int[4];
         delayTable[0] = 0;
         delayTable[1] = 0;
         delayTable[2] = 10;
         delayTable[3] = 20;
         BitReader.close();
      } catch (Exception e) {
      }

   }

   /**
    * With build true, builds a scaled sprite in slot 10 + t for each layer and then drops the
    * source sprites. With build false, it only flags the tile ids each layer uses. The second loop
    * runs only after every layer has been built from its source.
    */
   private static void prepareTiles(boolean build) {
      int t;
      short tileA;
      for(t = 0; t < frameA.length; ++t) {
         if (frameA[t] != null) {
            tileA = frameA[t][0];
            short tileB = frameA[t][1];
            if (build) {
               // Four scale steps, or one for tile id 21.
               int steps = 4;
               if (tileA == 21) {
                  steps = 1;
               }

               buildScaledSprite(10 + t, tileA, tileB, -1, -1, steps);

               for(int step = 1; step < steps + 1; ++step) {
                  // Scale factor 4096 / step, so four steps give 4096, 2048, 1365 and 1024.
                  drawAnimFrame(10 + t, 4096 / step, 0, 0, 0);
               }
            } else {
               // frameB tile ids are flagged only in this pass; the build pass handles them in the
               // second loop.
               markTileRevealed(tileA);
            }

            short tileC;
            if (frameB[t] != null && (tileC = frameB[t][0]) >= 0 && !build) {
               markTileRevealed(tileC);
            }
         }
      }

      if (build) {
         for(t = 0; t < frameA.length; ++t) {
            if (frameA[t] != null) {
               // Clears the source slot, so a later build needs it loaded again through
               // cacheSprite.
               releaseSprite(tileA = frameA[t][0]);
            }

            Sprite sprite;
            // Only frame 0 is transformed for frameB sprites, and only if their data is loaded.
            if (frameB[t] != null && (sprite = sprites[frameB[t][0]]).loaded != null) {
               sprite.transform(0, 0, -1, -1);
               sprite.finish();
            }
         }
      }

      // Collects garbage only when less than 50000 bytes remain free.
      if (Runtime.getRuntime().freeMemory() < 50000L) {
         System.gc();
      }

   }

   /**
    * Replaces the background image at index with a row of tinted strips in frameImages[index]. The
    * source image is dropped before building, to free memory.
    */
   private static void rebuildImage(int index) throws Exception {
      // Fills pixelCache from a 64x16 region of the image, which is the 64-wide, 16-row layout
      // that fillGradientRow samples.
      scrollPixels(bgImages[index], pixelCache, 0, 64, 0, 0, 64, 16);
      bgImages[index] = null;
      if (Runtime.getRuntime().freeMemory() < 50000L) {
         System.gc();
      }

      createGradientImages(pixelCache, frameImages[index], 22, 518, colorTop, bottomColor, header[5], header[6], header[4]);
   }

   /**
    * Builds one image per width from `from` to `to` in steps of 8; from 22 to 518 that is 63
    * images, each 2 rows high. images must hold that many, and pixelBuffer must hold at least 2 *
    * to ints.
    */
   private static void createGradientImages(int[] colors, Image[] images, int from, int to, int colorAbove, int colorBelow, int lowEdge, int highEdge, int divisor) {
      int count = 0;
      int imageIndex = 0;

      for(int y = from; y <= to; y += 8) {
         int blend = 0;
         int tint = 0;
         int tintValue;
         // Widths at or above highEdge fade toward colorAbove and widths at or below lowEdge fade
         // toward colorBelow, reaching full tint at the ends of the range; widths between get no
         // tint. For example, highEdge 400 and to 518 at width 462 give (62 << 8) / 118 = 134.
         if (y >= highEdge) {
            blend = (y - highEdge << 8) / (to - highEdge);
            tintValue = colorAbove;
            tint = tintValue;
         } else if (y <= lowEdge) {
            // Both operands are negative here, so blend is positive.
            blend = (y - lowEdge << 8) / (from - lowEdge);
            tintValue = colorBelow;
            tint = tintValue;
         }

         // The texture row offset shrinks as the width grows. For example, width 22 with divisor
         // 100 gives 11636 * 15 / 100 = 1745, and 1745 % 16 = 1.
         int rate = 256000 / y;
         int scaled = rate * 15 / divisor;
         int offset = scaled % 16;
         fillGradientRow(colors, pixelBuffer, y, offset, 2, tint, blend);
         images[imageIndex++] = Image.createRGBImage(pixelBuffer, y, 2, false);
      }

   }

   /**
    * Writes `rows` rows of `width` pixels into dst. Each half-row stretches one full 64-pixel
    * source row across width / 2 columns, so an odd width leaves its middle column unwritten.
    */
   private static void fillGradientRow(int[] src, int[] dst, int width, int rowOffset, int rows, int tint, int alpha) {
      // Fixed-point step: width / 2 columns advance 32768 / 2 >> 8 = 64 source pixels. For
      // example, width 64 gives step 512, which is 2 pixels per column.
      int step = 32768 / width;

      for(int row = 0; row < rows; ++row) {
         int pos;
         // Reduces the row index modulo 16, the number of source rows.
         for(pos = rowOffset + row; pos >= 16; pos -= 16) {}

         // fixed-point position (8 fractional bits) in a 64-pixel source row
         int srcPos = 64 * pos << 8;
         int base = row * width;

         // rows are mirrored around the centre
         for(int col = 0; col < width >> 1; ++col) {
            int value = src[srcPos >> 8];
            // Interpolates with the next pixel, except at the last pixel of a source row, so
            // reading never crosses into the following row.
            if (((srcPos >> 8) + 1) % 64 != 0) {
               int next;
               value = blendColor(next = src[(srcPos >> 8) + 1], value, srcPos & 255);
            }

            // Applies the tint after interpolation, so alpha 0 keeps the texture colour unchanged.
            int blended = blendColor(tint, value, alpha);
            dst[base + col] = blended;
            dst[base + (width - col - 1)] = blended;
            srcPos += step;
         }
      }

   }

   /**
    * Mixes fg over bg by alpha out of 256 per colour channel, and the result is always opaque. For
    * example, red 200 over red 100 at alpha 128 gives (25600 + 12800) >> 8 = 150.
    */
   private static int blendColor(int fg, int bg, int alpha) {
      int mask = 16711680;
      int result = -16777216;
      if (alpha <= 0) {
         return bg;
      } else if (alpha >= 256) {
         return fg;
      } else {
         for(; mask > 0; mask >>= 8) {
            // The red product can overflow into the sign bit, but the mask discards everything
            // above the channel after the shift, so each channel stays correct.
            result |= (fg & mask) * alpha + (bg & mask) * (256 - alpha) >> 8 & mask;
         }

         return result;
      }
   }

   /**
    * Flags a tile id as used; the index must lie inside loadedFlags.
    */
   private static void markTileRevealed(int index) {
      loadedFlags[index] = true;
   }

   /**
    * Loads sprite data for a resource id. When prepare is true, it transforms every frame at (x,
    * y) and then finishes the sprite.
    */
   private static Sprite loadSprite(int id, boolean prepare, int x, int y) throws Exception {
      Sprite sprite;
      (sprite = new Sprite()).load(BitReader.openResource(id), 0, x, y);
      if (prepare) {
         // Every frame is transformed before finish is called.
         for(int f = 0; f < sprite.frameCount; ++f) {
            sprite.transform(f, x, y, -1);
         }

         sprite.finish();
      }

      return sprite;
   }

   /**
    * Stores the sprite at its id, so sprites must be long enough for every id used.
    */
   private static void cacheSprite(int id, boolean prepare) throws Exception {
      sprites[id] = loadSprite(id, prepare, 0, -1);
   }

   /**
    * The slot stays null until cacheSprite loads it again.
    */
   private static void releaseSprite(int id) {
      sprites[id] = null;
   }
}
