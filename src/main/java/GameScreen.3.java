/*
 * Holds the game canvas state in static fields, turns gameplay events into effects, and loads
 * level, actor and sprite data from packed resource streams. dispatchEvent maps an actor's kind,
 * the current gameState and a second code to an effect number. spawnEffect turns that number into
 * an applyEffect call or a banner or page update, then clamps progress and scale and may start a
 * flash through flags. loadEntry and loadLevel seek to an entry and read its fields in a fixed
 * order, so every read must stay in step with the file layout. loadTables builds the index map
 * that loadPart gives to font sprites. refreshSprites, loadSprite and setSprite fill or drop
 * entries of the shared sprites array.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	/**
	 * Subtracted from the floating-text countdown on each drawFloatText call.
	 */
	private static int frameStep;
	static int gameState;
	static int progress;
	static int score;
	static int scale;
	static int level;
	/**
	 * Set to 4 * 4096 when spawnEffect starts a flash; a positive value means a flash is still
	 * running.
	 */
	private static int flashTimer;
	/**
	 * Priority of the running flash, stored as kind + 73; a new effect replaces the flash only if
	 * its own kind + 73 is at least this value.
	 */
	private static int flashTime;
	/**
	 * Written only by effect kind 15.
	 */
	private static int pageOffset;
	static int flags;
	private static int bannerTimer;
	static boolean paused2;
	private static int bannerIndex;
	/**
	 * Indexed by resource id, because setSprite stores each loaded sprite under the id it was
	 * loaded from.
	 */
	static Sprite[] sprites;
	private static byte[][] frameData;
	private static Image[][] frameImages;
	/**
	 * chainA holds an index into damageSteps for each floating text slot, and chainB holds that
	 * slot's countdown, which starts from 4096.
	 */
	private static int[] chainA;
	private static int[] chainB;
	static int sceneIndex;
	private static Sprite[] fonts;
	private static int eatenCount;
	private static int pauseTimer;
	private static boolean dialogOpen;
	/**
	 * Built by loadTables with 560 entries, each mapping a costList value back to its position in
	 * costList.
	 */
	private static short[] spriteMap;
	private static short[][] spriteOffsets;
	static int stepCounter;
	private static int playerOffset;
	private static int[] bufferInts;
	private static int cardY;
	private static int fadeE;
	private static int originX;
	private static int originY;
	private static int colorBase;
	private static int colorMid;
	private static int colorHigh;
	private static int colorLow;
	private static int colorAlt;
	private static int fogStart;
	private static int buttonState;
	private static int buttonCount;
	static int cellWidth;
	static int cellHeight;
	private static int colorTop;
	private static int colorBottom;
	private static int colorLeft;
	private static int backgroundColor;
	static byte difficulty;
	static int dashTimer;
	static int charSpacing;
	static int bitCount;
	static int baseline;
	static int segmentCount;
	static int[] angleStep;
	static int[] glyphHeights;
	static byte[] byteTable;
	private static int glyphTotal;
	static boolean autoPlayFlag;
	static int counter;
	private static int groupCount;
	private static byte[] bytesC;
	private static short[][][] groupData;
	static short[][] groupKeys;
	private static int pairCount;
	private static int[] intsF;
	private static int[][] intGrid;
	private static byte[] byteBuf;
	static short[][] pairCodes;
	static short[][] mapTiles;
	static int[] intsA;
	static int[] intsB;
	private static int textCount;
	static byte[] buffer;
	static short[] objectOffsetX;
	static short[] objectFlags;
	static byte[] bytesB;
	private static int objectShift;
	private static int fogDistanceA;
	private static int fogDistanceB;
	private static int fogDistanceC;
	private static int paletteSize;
	private static int[] intsP;
	private static short[] objectSizeA;
	private static short[] objectSizeB;
	private static int colorEdge;
	private static int colorFill;
	private static int colorLine;
	private static int colorGlow;
	private static int colorDim;
	private static int gapHeight;
	private static int gapWidth;
	private static int gapDepth;
	private static int colorHover;
	private static int colorPress;
	private static int[] intsQ;
	private static int[] intsR;
	private static int[] intsS;
	static Actor player;
	private static int bonusBase;
	private static boolean bonusActive;
	static final int[] damageSteps;
	private static int[] costList;
	private static boolean[] costFlags;

	/**
	 * Draws the "+N" bonus text for slot 0 only, lifting it as chainB counts down. With chainB at
	 * 4096 the lift is 0; at 2048 it is (2048 * 30) / 4096 = 15 pixels; near zero it approaches 30
	 * pixels. The value shown is damageSteps[chainA[0]].
	 */
	static void drawFloatText( int drawX, int drawY ) {
		for ( int i = 0; i < 1; i++ ) {
			if ( chainB[ i ] > 0 ) {
				int dist = ( 4096 - chainB[ i ] ) * 30 / 4096;
				fonts[ 2 ].style = 0;
				drawText( "+" + damageSteps[ chainA[ i ] ] , 2, drawX, drawY - dist, 17 );
				// The countdown drops after drawing and may go negative; once it is not positive,
				// the text stops being drawn.
				chainB[ i ] -= frameStep;
			}
		}
	}

	/**
	 * Every case except an early return in case 15 ends in the shared clamps and flash logic
	 * below. A kind without a case, such as 9, which dispatchEvent can send, runs only that shared
	 * part.
	 */
	static void spawnEffect( int kind ) {
		switch ( kind ) {
			// Kind 20 sets bonusActive and then falls through to the same applyEffect call as kind
			// 16.
			case 20:
				bonusActive = true;
			case 16:
				applyEffect( false, 8, 15, 1536, 1, 2, true );
				break;
			case 0:
				applyEffect( false, 2, 2, 10, 5, 6, false );
				break;
			case 1:
				applyEffect( false, 3, 3, 20, 7, 8, false );
				break;
			case 4:
				applyEffect( false, 3, 1, 16, 9, 10, false );
				break;
			case 6:
				applyEffect( true, 4, 2, 85, 3, 4, false );
				break;
			case 15: {
				// Returning here skips the clamps and the flash below, unlike the break that ends
				// the other cases.
				if ( player.tier >= 2 ) {
					return;
				}
				pageOffset = segmentCount - player.xpOffset + bonusBase;
				// Scales the difference by 1024/100; a difference of 50 gives (50 << 10) / 100 =
				// 512.
				pageOffset = ( pageOffset << 10 ) / 100;
				break;
			}
			case 2:
				applyEffect( true, 1, 2, 25, 13, -1, false );
				break;
			case 3: {
				if ( player.points > 227555 ) {
					applyEffect( false, 3, 3, 512, 11, 12, false );
				}
				break;
			}
			case 5: {
				// Maps points between 170666 and 341333 onto 0..4096. For example, 256000 points
				// gives (85334 << 12) / 170667 = 2048. That makes bannerIndex 4 + 3 = 7, the
				// second argument 2 + 4 = 6 and the third 512 + 256 = 768. At the cap of 4096,
				// these become 10, 10 and 1024.
				if ( gameState != 4 && player.points > 170666 ) {
					int percent;
					if ( player.points >= 341333 ) {
						percent = 4096;
					} else {
						percent = ( ( player.points - 170666 ) << 12 ) / 170667;
					}
					bannerIndex = 4 + ( Math.min( Math.max( percent, 0 ), 4096 ) * 6 >> 12 );
					applyEffect( true, bannerIndex, 2 + ( Math.min( Math.max( percent, 0 ), 4096 ) << 3 >> 12 ),
							512 + ( Math.min( Math.max( percent, 0 ), 4096 ) << 9 >> 12 ), 13, -1, false );
					// Besides the effect, this case sets paused2, resets playerOffset, starts a
					// banner countdown of 4 * 4096 and switches to screen 49.
					paused2 = true;
					playerOffset = 0;
					bannerTimer = 4096 * 4;
					setScreen( 49 );
				}
				break;
			}
			case 7:
			case 12:
				applyEffect( true, 3, 5, 51, 3, 4, false );
				break;
			case 8:
			case 10:
			case 14:
				// Kinds 8 and 10 pass true as the first argument; kind 14 passes false.
				applyEffect( ( kind != 14 ), 5, 5, 256, 3, 4, true );
				break;
			case 11:
				applyEffect( true, 5, 5, 256, 3, 4, true );
				break;
			case 13:
				applyEffect( true, 5, 5, 256, 3, 4, true );
				break;
			case 18:
				applyEffect( false, 9, 20, 1536, 1, 2, true );
				break;
			case 17:
				applyEffect( true, 9, 20, 2048, 1, 2, true );
				break;
			case 19:
				applyEffect( true, 8, 15, 768, 1, 2, true );
				break;
		}
		// Clamps progress to at most 250 and scale to at most 4096, whichever case ran.
		if ( progress > 250 ) {
			progress = 250;
		}
		if ( scale > 4096 ) {
			scale = 4096;
		}
		// A flash starts when none is running, or when the new priority is at least the running
		// one. It never starts while gameState is 2 or 3.
		if ( ( flashTimer <= 0 || kind + 73 >= flashTime )
				&& gameState != 3 && gameState != 2 ) {
			if ( flashTimer > 0 ) {
				// Bit 128 is set only when a still-running flash is being replaced; bit 1 is set
				// for every flash that starts.
				flags |= 128;
			}
			flags |= 1;
			flashTime = kind + 73;
			flashTimer = 4096 * 4;
		}
	}

	/**
	 * Starts a countdown of 3 * 4096 in pauseTimer and sets dialogOpen; flashTimer and flags are
	 * left alone.
	 */
	static void triggerFlash() {
		pauseTimer = 4096 * 3;
		dialogOpen = true;
	}

	/**
	 * char2 == 0 selects the first branch; any other value selects the second. In gameState 4, the
	 * first branch picks effect 17, 20 or 19 by kind and state, then returns, so eatenCount and
	 * flag 16 stay unchanged. In the second branch, a kind-1 actor outside gameState 4 gets effect
	 * 9 or 8 by player.lives when char2 is 3, and effect 10 otherwise.
	 */
	static void dispatchEvent(Actor hero, int char2) {
		if ( char2 == 0 ) {
			if ( gameState == 4 ) {
				if ( hero.kind == 3 ) {
					spawnEffect( 17 );
				} else {
					if ( hero.state == 0 ) {
						spawnEffect( 20 );
					} else {
						spawnEffect( 19 );
					}
				}
				return;
			}
			if ( gameState == 1 ) {
				// hero2 refers to the same actor as hero.
				Actor hero2 = hero;
				if ( hero.kind == 3 ) {
					eatenCount++;
				} else if ( hero2.kind == 1 ) {
					eatenCount++;
				}
				flags |= 16;
			}
			// Runs after the gameState 1 bookkeeping. Kinds other than 1 and 3 trigger no effect
			// here.
			if ( hero.kind == 3 ) {
				spawnEffect( 17 );
			} else if ( hero.kind == 1 ) {
				spawnEffect( 16 );
			}
		} else {
			if ( hero.kind == 2 ) {
				if ( gameState == 4 ) {
					spawnEffect( 12 );
				} else {
					spawnEffect( 7 );
				}
			} else if ( hero.kind == 1 ) {
				if ( gameState == 4 ) {
					if ( hero.state == 0 ) {
						spawnEffect( 14 );
					} else {
						spawnEffect( 13 );
					}
				} else if ( char2 == 3 ) {
					if ( player.lives > 1 ) {
						spawnEffect( 9 );
					} else {
						spawnEffect( 8 );
					}
				} else {
					spawnEffect( 10 );
				}
			} else if ( hero.kind == 3 ) {
				spawnEffect( 11 );
			}
		}
	}

	/**
	 * Fills hero from record idx of resource "/6" and returns the record's first byte, or -1 if an
	 * exception is thrown before that byte is read. Later failures are swallowed, leaving hero
	 * partly filled.
	 */
	private static int loadEntry( int idx, Actor hero ) {
		int level = -1;
		try {
			Resources.open( "/6" );
			Resources.seek( idx );
			hero.setBounds( 0, 0, 0, 0 );
			level = Resources.readByte();
			hero.flagged = ( Resources.readByte() != 0 );
			// Shifting by 12 stores speed with 4096 as one unit.
			hero.speed = Resources.readShort() << 12;
			hero.label = Resources.readBits( Resources.readShort(), 8 );
			for ( int i = 0; i < 4; i++ ) {
				int ml = Resources.readShort();
				// A stored 36 becomes (36 << 12) * 10 / 36 = 40960.
				hero.weights[ i ] = ( ml << 12 ) * 10 / 36;
			}
			int n = Resources.readByte();
			// steps gets one more entry than the count read, with a leading 0 before the n stored
			// values.
			hero.steps = new int[ n + 1 ];
			hero.steps[ 0 ] = 0;
			for ( int i = 0; i < n; i++ ) {
				int ml = Resources.readShort();
				hero.steps[ i + 1 ] = ( ml << 12 ) * 10 / 36;
			}
			hero.stats = new short[ 12 ];
			// A byte of 50 gives (500 << 12) / 1000 = 2048.
			hero.stats[ 0 ] = ( short ) ( ( ( Resources.readByte() * 10 ) << 12 ) / 1000 );
			hero.stats[ 1 ] = ( short ) ( ( ( Resources.readByte() * 10 ) << 12 ) / 1000 );
			hero.stats[ 2 ] = ( short ) ( Resources.readByte() * 100 );
			// cost copies the already-scaled stats[2], which is the byte times 100.
			hero.cost = hero.stats[ 2 ];
			hero.stats[ 4 ] = ( short ) Resources.readByte();
			hero.stats[ 5 ] = ( short ) Resources.readByte();
			hero.stats[ 6 ] = ( short ) Resources.readByte();
			hero.stats[ 7 ] = ( short ) Resources.readByte();
			hero.stats[ 8 ] = ( short ) Resources.readByte();
			hero.stats[ 9 ] = ( short ) ( Resources.readByte() * 10 );
			hero.stats[ 10 ] = ( short ) Resources.readByte();
			hero.stats[ 11 ] = ( short ) Resources.readByte();
			// Each of the six message tables is a count byte followed by count * 3 bytes.
			// Actor.messages is shared by all actors and is replaced on every kind-0 load.
			if ( hero.kind == 0 ) {
				Actor.messages = new byte[ 6 ][];
				for ( int i = 0; i < 6; i++ ) {
					n = Resources.readByte();
					Actor.messages[ i ] = new byte[ n * 3 ];
					if ( n > 0 ) {
						Resources.read( Actor.messages[ i ], 0, n * 3 );
					}
				}
			} else {
				// message tables are only kept for kind 0
				for ( int i = 0; i < 6; i++ ) {
					Resources.skip( Resources.readByte() * 3 );
				}
			}
			// The last field of the record; the byte is cast so that values above 127 become
			// negative.
			hero.offset = ( byte ) Resources.readByte();
		} catch ( Exception e ) {
		}
		return level;
	}

	/**
	 * Every costList value indexes spriteMap and receives its position in costList. Unlisted ids
	 * stay 0, the same as the id at position 0.
	 */
	private static void loadTables() {
		spriteMap = new short[ 560 ];
		spriteOffsets = new short[ 3 ][ 4 ];
		try {
			int eCount = costList.length;
			for ( int i = 0; i < spriteMap.length; i++ ) {
				spriteMap[ i ] = 0;
			}
			for ( int i = 0; i < eCount; i++ ) {
				spriteMap[ costList[ i ] ] = ( byte ) i;
			}
			// No resource is opened here, so these seeks act on whichever resource is currently
			// open. Entries 1 to 3 supply four shorts each.
			for ( int i = 0; i < 3; i++ ) {
				Resources.seek( i + 1 );
				for ( int j = 0; j < 4; j++ ) {
					spriteOffsets[ i ][ j ] = ( short ) Resources.readShort();
				}
			}
		} catch ( Exception e ) {
		}
	}

	/**
	 * mode selects both the fonts slot and the spriteOffsets row, so it must be 0, 1 or 2.
	 * loadTables must already have run, or spriteOffsets is still null.
	 */
	private static void loadPart( int idx, int mode ) {
		fonts[ mode ] = new Sprite();
		fonts[ mode ].setFrames( Resources.load( idx ), 0, 0, -1 );
		fonts[ mode ].indexMap = spriteMap;
		fonts[ mode ].offsets = spriteOffsets[ mode ];
	}

	/**
	 * Only fonts[1] is released. Its per-frame image arrays are emptied and unlinked before
	 * release is called.
	 */
	private static void releasePart() {
		Sprite seg;
		if ( ( seg = fonts[ 1 ] ) != null ) {
			if ( seg.images != null ) {
				for ( int i = 0; i < seg.frameCount; i++ ) {
					if ( seg.images[ i ] != null ) {
						for ( int j = 0; j < seg.images[ i ].length; j++ ) {
							seg.images[ i ][ j ] = null;
						}
						seg.images[ i ] = null;
					}
				}
			}
			seg.release();
		}
	}

	// Reads the level header, colours and object tables; stg selects the stage whose object flags are kept.
	private static void loadLevel( int idx, int stg ) {
		try {
			Resources.open( "/2" );
			Resources.seek( idx );
			// Each group record is 7 skipped bytes, a byte kept as skipCount only for group stg,
			// 38 skipped bytes, a block of count * 5 bytes, and then a short count of object flag
			// shorts. All records are read to keep the stream aligned, but only group stg's flags
			// are stored.
			int mGroup = Resources.readByte();
			int skipCount = 0;
			for ( int j = 0; j < mGroup; j++ ) {
				Resources.skip( 7 );
				if ( j == stg ) {
					skipCount = Resources.readByte();
				} else {
					Resources.readByte();
				}
				Resources.skip( 38 );
				Resources.skip( Resources.readByte() * 5 );
				int nObj = Resources.readShort();
				if ( j == stg ) {
					objectFlags = new short[ nObj ];
					for ( int i = 0; i < nObj; i++ ) {
						objectFlags[ i ] = ( short ) Resources.readShort();
					}
				} else {
					Resources.skip( nObj << 1 );
				}
			}
			// The fields below are read in the exact byte order of the level header; adding or
			// removing a read shifts every later field.
			bufferInts = new int[ 7 ];
			bufferInts[ 0 ] = Resources.readByte();
			bufferInts[ 1 ] = Resources.readByte();
			cardY = 4 + Resources.readByte();
			fadeE  = 4 + Resources.readByte();
			originX     = Resources.readByte();
			originY     = Resources.readByte();
			// Each colour is fully opaque, with alpha 255 and three bytes taken as red, green and
			// blue.
			colorBase    = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorMid   = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorHigh   = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorLow = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorAlt = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );

			fogStart = Resources.readShort();
			bufferInts[ 2 ] = Resources.readByte();
			bufferInts[ 3 ] = Resources.readByte();
			bufferInts[ 4 ] = Resources.readShort();
			bufferInts[ 5 ] = Resources.readShort();
			bufferInts[ 6 ] = Resources.readShort();
			buttonState   = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			buttonCount  =  255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			// Three header bytes are read and discarded only to keep alignment.
			Resources.readByte();
			Resources.readByte();
			Resources.readByte();
			cellWidth   = Resources.readShort();
			cellHeight = Resources.readShort();
			colorTop  = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorBottom  = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			// high nibble (3 bits) gives the column count, low nibble a bit mask of used columns
			byte packed = ( byte ) Resources.readByte();
			difficulty = ( byte ) ( ( packed & 112 ) >> 4 );
			baseline = ( byte ) ( packed & 15 );
			// dashTimer is twice cellWidth divided by the column count, and charSpacing is the
			// centred start offset. With cellWidth 60 and 3 columns, dashTimer is 40 and
			// charSpacing is -120 / 2 + 20 = -40. A zero column count throws here, and the catch
			// leaves the remaining fields unread.
			charSpacing = -( ( dashTimer = ( cellWidth << 1 ) / difficulty ) * difficulty ) / 2 + dashTimer / 2;
			bitCount = 0;
			// Counts the set bits of baseline within the first difficulty columns. For example,
			// baseline 5 (binary 101) with 3 columns gives 2.
			for ( int i = 0; i < difficulty; i++ ) {
				if ( ( ( baseline >> i ) & 1 ) == 1 ) {
					bitCount++;
				}
			}
			colorLeft  = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			backgroundColor = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			// The byte value 255 is stored as -1.
			if ( ( glyphTotal = Resources.readByte() ) == 255 ) {
				glyphTotal = -1;
			}
			colorEdge = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorFill   = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorLine = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorGlow  = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorDim  = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			gapDepth   = Resources.readShort();
			gapWidth  = Resources.readShort();
			gapHeight = Resources.readShort();
			colorHover  = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			colorPress  = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
			objectShift    = Resources.readShort();
			fogDistanceA = Resources.readByte();
			fogDistanceB = Resources.readByte();
			fogDistanceC = Resources.readByte();
			// With a palette size of zero, the three tables are set to null rather than keeping
			// the previous level's arrays.
			if ( ( paletteSize = Resources.readByte() ) != 0 ) {
				intsP = new int[ paletteSize ];
				objectSizeA = new short[ paletteSize ];
				objectSizeB = new short[ paletteSize ];
				for ( int i = 0; i < paletteSize; i++ ) {
					intsP[ i ] = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
					objectSizeA[ i ] = ( short ) Resources.readShort();
					objectSizeB[ i ] = ( short ) Resources.readShort();
				}
			} else {
				intsP = null;
				objectSizeA = null;
				objectSizeB = null;
			}
			int tileCount;
			if ( ( tileCount = Resources.readShort() ) > 0 ) {
				intsA = new int[ tileCount ];
				intsB = new int[ tileCount ];
				pairCodes = new short[ tileCount ][];
				mapTiles = new short[ tileCount ][];
				for ( int i = 0; i < tileCount; i++ ) {
					// Each tile record holds four bytes, where 255 means none. A pair is stored
					// only when both of its values exist, and two shorts follow the bytes.
					int sprIdMap1r = ( ( sprIdMap1r = Resources.readByte() ) == 255 ) ? ( -1 ) : ( sprIdMap1r );
					int sprIdMap1d = ( ( sprIdMap1d = Resources.readByte() ) == 255 ) ? ( -1 ) : ( sprIdMap1d );
					int sprIdMap2r = ( ( sprIdMap2r = Resources.readByte() ) == 255 ) ? ( -1 ) : ( sprIdMap2r );
					int sprIdMap2d = ( ( sprIdMap2d = Resources.readByte() ) == 255 ) ? ( -1 ) : ( sprIdMap2d );
					if ( sprIdMap1r >= 0 && sprIdMap1d >= 0 ) {
						pairCodes[ i ] = new short[ 2 ];
						pairCodes[ i ][ 0 ] = ( short ) sprIdMap1r;
						pairCodes[ i ][ 1 ] = ( short ) sprIdMap1d;
					}
					if ( sprIdMap2r >= 0 && sprIdMap2d >= 0 ) {
						mapTiles[ i ] = new short[ 3 ];
						mapTiles[ i ][ 0 ] = ( short ) sprIdMap2r;
						mapTiles[ i ][ 1 ] = ( short ) sprIdMap2d;
						mapTiles[ i ][ 2 ] = 0;
					}
					intsA[ i ] = Resources.readShort();
					intsB[ i ] = Resources.readShort();
				}
			}
			// Each group has nItems key pairs stored as shorts, then a count of entries. Each
			// entry starts with a type byte: type 0 carries three bytes, types 1 and 3 four
			// shorts, and type 2 six shorts. Any other type reads nothing more and leaves the
			// entry null.
			if ( ( groupCount = Resources.readShort() ) > 0 ) {
				bytesC = new byte[ groupCount ];
				groupData = new short[ groupCount ][][];
				groupKeys = new short[ groupCount ][];
				for ( int i = 0; i < groupCount; i++ ) {
					int nItems;
					if ( ( nItems = Resources.readByte() ) > 0 ) {
						groupKeys[ i ] = new short[ nItems << 1 ];
						for ( int j = 0; j < groupKeys[ i ].length; j++ ) {
							groupKeys[ i ][ j ] = ( short ) Resources.readShort();
						}
					}
					bytesC[ i ] = ( byte ) Resources.readByte();
					groupData[ i ] = new short[ bytesC[ i ] ][];
					for ( int j = 0; j < bytesC[ i ]; j++ ) {
						byte type;
						if ( ( type = ( byte ) Resources.readByte() ) == 0 ) {
							groupData[ i ][ j ] = new short[ 4 ];
							groupData[ i ][ j ][ 0 ] = ( short ) type;
							groupData[ i ][ j ][ 1 ] = ( short ) Resources.readByte();
							groupData[ i ][ j ][ 2 ] = ( short ) Resources.readByte();
							groupData[ i ][ j ][ 3 ] = ( short ) Resources.readByte();
						} else if ( type == 1 ) {
							groupData[ i ][ j ] = new short[ 5 ];
							groupData[ i ][ j ][ 0 ] = ( short ) type;
							groupData[ i ][ j ][ 1 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 2 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 3 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 4 ] = ( short ) Resources.readShort();
						} else if ( type == 2 ) {
							groupData[ i ][ j ] = new short[ 7 ];
							groupData[ i ][ j ][ 0 ] = ( short ) type;
							groupData[ i ][ j ][ 1 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 2 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 3 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 4 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 5 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 6 ] = ( short ) Resources.readShort();
						} else if ( type == 3 ) {
							groupData[ i ][ j ] = new short[ 5 ];
							groupData[ i ][ j ][ 0 ] = ( short ) type;
							groupData[ i ][ j ][ 1 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 2 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 3 ] = ( short ) Resources.readShort();
							groupData[ i ][ j ][ 4 ] = ( short ) Resources.readShort();
						}
					}
				}
			}
			// Each record holds a short, a byte and two opaque colours.
			if ( ( pairCount = Resources.readShort() ) > 0 ) {
				intsF = new int[ pairCount ];
				byteBuf = new byte[ pairCount ];
				intGrid     = new int[ pairCount ][ 2 ];
				for ( int i = 0; i < pairCount; i++ ) {
					intsF[ i ] = Resources.readShort();
					byteBuf[ i ] = ( byte ) Resources.readByte();
					for ( int j = 0; j < 2; j++ ) {
						intGrid[ i ][ j ] = 255 << 24 | Resources.readByte() << 16 | ( Resources.readByte() & 255 ) << 8 | ( Resources.readByte() & 255 );
					}
				}
			}
			if ( ( textCount = Resources.readShort() ) > 0 ) {
				buffer = new byte[ textCount ];
				objectOffsetX = new short[ textCount ];
				for ( int i = 0; i < textCount; i++ ) {
					buffer[ i ] = ( byte ) Resources.readByte();
					objectOffsetX[ i ] = ( short ) Resources.readShort();
				}
			}
			final int SIZEO = 8;
			// Actor.pairs is reset to eight zeroed two-int slots on every level load.
			Actor.pairs = new int[ SIZEO ][];
			for ( int i = 0; i < SIZEO; i++ ) {
				Actor.pairs[ i ] = new int[ 2 ];
			}
			Resources.readByte();
			// skip the segment tables of the preceding groups
			for ( int i = 0; i < skipCount; i++ ) {
				// segmentCount briefly holds each skipped count, and the next line overwrites it.
				Resources.skip( ( segmentCount = Resources.readShort() ) * 5 );
			}
			angleStep = new int[ segmentCount = Resources.readShort() ];
			glyphHeights = new int[ segmentCount ];
			byteTable = new byte[ segmentCount ];
			for ( int i = 0; i < segmentCount; i++ ) {
				int ml = Resources.readShort();
				int mrs;
				// Two 5-bit fields, at bits 11-15 and 6-10, are sign-extended by subtracting 32
				// above 15, then scaled by 2048/360. A field of 10 gives 20480 / 360 = 56; a field
				// of 31 becomes -1 and gives -5. The low 6 bits go to byteTable.
				if ( ( mrs = ml >> 11 & 31 ) > 15 ) {
					mrs -= 32;
				}
				angleStep[ i ] = ( mrs << 11 ) / 360;
				if ( ( mrs = ml >> 6 & 31 ) > 15 ) {
					mrs -= 32;
				}
				glyphHeights[ i ] = ( mrs << 11 ) / 360;
				byteTable[ i ] = ( byte ) ( ml & 63 );
			}
			// A level flag is used only where the stage flag is 0. For this, objectFlags needs at
			// least segmentCount entries.
			for ( int i = 0; i < segmentCount; i++ ) {
				short ml = ( short ) Resources.readShort();
				if ( objectFlags[ i ] == 0 ) {
					objectFlags[ i ] = ml;
				}
				// For flags whose top nibble is 4, the low 11 bits select a text entry, and that
				// entry picks a tile. In gameState 4 or 5 the flag is cleared unless that tile's
				// second code is 1.
				if ( ( objectFlags[ i ] & 0xf000 ) == 16384 ) {
					int midx = buffer[ objectFlags[ i ] & 0x7ff ] & 255;
					short mtile = pairCodes[ midx ][ 1 ];
					if ( ( gameState == 5 || gameState == 4 ) && mtile != 1 ) {
						objectFlags[ i ] = 0;
					}
				}
			}
			bytesB = new byte[ segmentCount ];
			for ( int i = 0; i < segmentCount; i++ ) {
				bytesB[ i ] = ( byte ) Resources.readByte();
			}
			// These arrays are sized tileCount + 10 because refreshSprites builds tile frames at
			// slot i + 10, leaving slots 0 to 9 below the tile range.
			frameImages = new Image[ tileCount + 10 ][];
			frameData = new byte[ tileCount + 10 ][];
			// autoPlayFlag is true except in gameState 2, 3 or 5.
			if ( gameState != 5 && gameState != 2 && gameState != 3 ) {
				autoPlayFlag = true;
			} else {
				autoPlayFlag = false;
			}
			counter = 0;

			// These three four-entry tables are fixed values, not read from the resource.
			intsQ = new int[] { 280, 280, 260, 250 };
			intsR = new int[] { 128, 128, 120, 115 };
			intsS = new int[] {   0,   0,   10,  20 };
			// close is reached only when every read succeeds; an exception skips it, and fields
			// after the failing read keep their earlier values.
			Resources.close();
		} catch ( Exception e ) {
		}
	}

	/**
	 * With addFlag false, this only marks in costFlags the first code of each tile pair and each
	 * mapTiles entry. With addFlag true, it builds frames for each tile (type 1 when the first
	 * code is 20, otherwise 4), then clears those sprites and releases each mapTiles sprite that
	 * has a frame source.
	 */
	private static void refreshSprites( boolean addFlag ) {

		for ( int i = 0; i < pairCodes.length; i++ ) {
			if ( pairCodes[ i ] != null ) {
				short col = pairCodes[ i ][ 0 ];
				short row = pairCodes[ i ][ 1 ];
				if ( addFlag ) {
					int mtype = 4;
					if ( col == 20 ) {
						mtype = 1;
					}
					buildSpriteFrames( i + 10, col, row, -1, -1, mtype );
				} else {
					costFlags[ col ] = true;
				}
				short sparrin;
				if ( mapTiles[ i ] != null && ( sparrin = mapTiles[ i ][ 0 ] ) >= 0 && !addFlag ) {
					costFlags[ sparrin ] = true;
				}
			}
		}
		if ( addFlag ) {

			// This loop also visits tiles with no pair code, so their mapTiles sprites are still
			// released.
			for ( int i = 0; i < pairCodes.length; i++ ) {
				if ( pairCodes[ i ] != null ) {
					short col;
					short i2 = ( col = pairCodes[ i ][ 0 ] );
					sprites[ i2 ] = null;
				}
				Sprite mcarrin;
				if ( mapTiles[ i ] != null && ( mcarrin = sprites[ mapTiles[ i ][ 0 ] ] ).frameSource != null ) {
					mcarrin.setBounds( 0, 0, -1, -1 );
					mcarrin.release();
				}
			}
		}
		// Runs after either mode, once sprite references have been dropped.
		System.gc();
	}

	// Mixes two opaque colours channel by channel; f runs from 0 (all c2) to 256 (all c1).
	private static int blendColor( int c1, int c2, int f ) {
		int mshft = 16711680;
		int mtex = -16777216;
		if ( f <= 0 ) {
			return c2;
		}
		if ( f >= 256 ) {
			return c1;
		}
		// Blends red, green and blue in turn using masks 0xFF0000, 0xFF00 and 0xFF, with alpha
		// fixed at 255 by mtex's start value. Blending red 0xFFFF0000 with blue 0xFF0000FF at f
		// 128 gives 0xFF7F007F. When a red sum overflows int, the arithmetic shift adds sign bits,
		// but the mask after it removes them.
		while ( mshft > 0 ) {
			mtex |= ( ( ( c1 & mshft ) * f + ( c2 & mshft ) * ( 256 - f ) ) >> 8 ) & mshft;
			mshft >>= 8;
		}
		return mtex;
	}

	/**
	 * Loads resource id as frames at x, y. With addFlag, bounds are set for every frame and the
	 * sprite is released before it is returned.
	 */
	private static Sprite loadSprite( int id, boolean addFlag, int x, int y ) {
		Sprite spr;
		( spr = new Sprite() ).setFrames( Resources.load( id ), 0, x, y );
		if ( addFlag ) {
			for ( int i = 0; i < spr.frameCount; i++ ) {
				spr.setBounds( i, x, y, -1 );
			}
			spr.release();
		}
		return spr;
	}

	/**
	 * The sprite is stored at the same index as its resource id, at x 0 and y -1.
	 */
	private static void setSprite( int idx, boolean addFlag ) {
		sprites[ idx ] = loadSprite( idx, addFlag, 0, -1 );
	}
}
