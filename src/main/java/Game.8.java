/*
 * Renders a pseudo-3D racing view on a 128-pixel-wide Nokia full-screen canvas and keeps race,
 * scoring and menu state in static fields. Each frame, renderScene projects the track, paints the
 * backdrop and road, and queues every active car into per-segment depth slots. drawSegments then
 * paints the slots from far to near, so nearer scenery and cars cover farther ones, and the HUD
 * goes on last. resetRace must run before a race so that camera, timers and per-mode values start
 * out consistent. The menu helpers walk a tree stored in tileRows and push each parent node on
 * nodeStack as the player descends.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
	static int[] bufferB;

	/**
	 * Menu tree rows: entry 0 is the screen id shown for a node, and entries from 3 on hold child
	 * node indices, where -1 means go back.
	 */
	static int[][] tileRows;

	static int[] colorBuffer;

	static int slotCount = 3;

	static int gridRows = 4;

	static int[][] actionTable;

	static int[][] colCache;

	static Graphics graphics = null;

	static DirectGraphics directGraphics = null;

	/**
	 * A negative entry counts as a pressed key; indices 6 and 13 both confirm a menu choice.
	 */
	static byte[] keyStates;

	static int currentScreen;

	static boolean needsRedraw;

	/**
	 * Cursor position for each menu row, cleared by enterMenu and stepped by moveMenuCursor.
	 */
	static int[] childIndex;

	static int cursorRow;

	static boolean choiceFlag;

	static boolean[] childVisited;

	/**
	 * Parent node for each menu depth, so at most ten levels can be pushed.
	 */
	static int[] nodeStack;

	/**
	 * Current menu depth, which is also the next free nodeStack slot.
	 */
	static int currentMenu;

	static int currentNode;

	static int difficulty2;

	static int[] counters = new int[3];

	static boolean canBuy;

	static boolean canRetry;

	static int[] itemScores;

	static int cameraY;

	static int cameraZ;

	static int[][] boardCells;

	static int laneOffset;

	static int soundLevel;

	static int cursorX3;

	static int cursorY3;

	static int elapsedTime = 0;

	static byte bonusLevel = 1;

	static int currentLevel;

	static byte[] enemyTypes;

	static byte activeMask;

	static int accumulator;

	static int bonus3;

	static int bulletY;

	static int progress;

	static int itemCount;

	static int cooldown;

	static int messageId;

	static long elapsed;

	static int raceTimer;

	static int currentTarget;

	static int angle;

	static boolean active;

	static int carSteer;

	static int focusIndex;

	static Image backBuffer3;

	static Graphics backBuffer2;

	static int hoverIndex;

	static byte combo;

	static int fogDistance;

	static boolean hasSave;

	static int cameraScale;

	static int cameraShift;

	static int bonusPoints;

	static int cameraAngle;

	static int brakeAmount;

	static int cameraSegment;

	static int cameraPitch;

	static int cameraHeight;

	static int centering;

	static int cameraOffset;

	static int difficulty;

	static int driftAmount;

	static int boostTimer;

	static int horizonLine;

	static Image hudImage;

	static int bgOffset;

	static int baseX;

	static int fadeLevel;

	static int scaleX;

	static int colorA;

	static int colorB2;

	static int colorD;

	static int colorE;

	/**
	 * Depth beyond which drawSegments fades block side faces toward colorE, reaching full fade at
	 * depth 8192.
	 */
	static int fadeStart;

	static int lanePos;

	/**
	 * Number of segments in the track loop; segment differences wrap modulo this.
	 */
	static int trackLength;

	static int mapHeight;

	static byte[] groupSizes;

	static short[][][] groupFrames;

	static int[] linkCosts;

	static byte[] paletteIndex;

	static short[] paletteColors;

	/**
	 * Scenery code per track cell: the top four bits pick the kind (0x1000 sprite, 0x2000 block,
	 * 0x3000 vector group), bit 11 mirrors it and the low 11 bits index its tables.
	 */
	static short[] cellIndices;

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

	static int[] clipRight;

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

	static int[] actorZ;

	static int actorHealth;

	static int actorSpeed;

	static int actorTimer;

	static int[] actorTypes;

	static short[] animIds;

	static short[] animFrames2;

	static RaceCar player;

	static RaceCar bossData;

	static RaceCar cameraData;

	static RaceCar[] aiCars;

	static int initialRank;

	static int rankBonus;

	static boolean endFlag;

	static int bonusTimer;

	static int rankCount;

	static int bestTime2;

	static int blinkTimer;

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
						if (currentScreen == 49) {
							fillBox(((right - left) * col >> 3) + left, ((bottomY - topY) * row >> 1) + topY + 15, (right - left >> 3) + 1, (bottomY - topY >> 1) + 1);
						} else {
							fillBox(((right - left) * col >> 3) + left, ((bottomY - topY) * row >> 1) + topY, (right - left >> 3) + 1, (bottomY - topY >> 1) + 1);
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
							fillBox(x0, y0, x1 - x0, y1 - y0);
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

				// Blocks read slot seg + 1 to build their side face, so the farthest slot is
				// skipped.
				if ((flags & '\uf000') == 8192) {
					if (seg >= 7) {
						continue;
					}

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
					fillBox(x0, y0, x1 - x0, y1 - y0);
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
						int shade = blendColor(actorTypes[index], 16777215, actorTimer);
						if (fog != 0) {
							shade = blendColor(colorE, shade, fog);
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
						int shade = blendColor(actorTypes[index], 0, actorSpeed);
						if (fog != 0) {
							shade = blendColor(colorE, shade, fog);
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
					drawFrame(6 + frame, Math.min(4096, (640 + bonusPoints << 12) / depth), 64 + (spriteX * scale >> 12), horizonLine - (spriteY * scale >> 12), unmirrored ? 1 : 0);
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

		if (cameraData.carIndex >= 0) {
			queueObject(cameraData);
		}

		if (!canRetry) {
			queueObject(bossData);
		}

		// The player is queued last, so at equal progress in a slot it sorts after the others and
		// is drawn on top.
		queueObject(player);
		drawSegments();
		drawHud();
	}

	private static void queueObject(RaceCar car) {
		if (!car.active) {
			return;
		}
		int slot;
		// For example, trackLength 200, nearest segment 198 and car segment 2 give -196 + 200 =
		// slot 4.
		if ((slot = car.segIndex - projSegment[0]) < 0) {
			slot += trackLength;
		}

		// Slot 7 takes only cars whose progress is below cameraPitch, and projectSprite can still
		// reject the car.
		if ((slot < 7 || slot == 7 && car.segProgress < cameraPitch) && car.projectSprite(slot)) {
			short count = laneCounts[slot];
			RaceCar[] cars = actorGrid[slot];
			int insertAt = 0;
			// keep each slot sorted, farthest first
			if (count < cars.length) {
				for (; insertAt < count && cars[insertAt].segProgress >= car.segProgress; ++insertAt) {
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
		blinkTimer = 0;
		cameraScale = 128;
		cameraShift = 1080;
		scaleX = 0;
		canBuy = false;
		canRetry = false;

		for (int i = 0; i < 2; ++i) {
			aiCars[i].active = false;
		}

		cameraData.active = false;
		bossData.active = false;
		player.reset(0, trackLength - 1, 1023, 0);
		player.stage = 0;
		RaceCar.gearIndex = 1;
		player.active = true;
		RaceCar.signalAnim = -1;
		cameraAngle = 0;
		brakeAmount = 0;
		cameraSegment = player.segIndex;
		// The camera starts 640 units behind the player, and a negative value borrows a 1024-unit
		// segment; for example, progress 300 gives -340, so 684 on the previous segment, with
		// segment 0 wrapping to trackLength - 1.
		cameraPitch = player.segProgress - 640;
		cameraHeight = player.posX;
		centering = 0;
		difficulty = 0;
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
		RaceCar.wheelTimer = 4000;
		RaceCar.smokeTimer = 4000;
		progress = itemCount / 4;
		bonus3 = 0;
		bulletY = 0;
		rankBonus = 0;
		endFlag = false;
		cameraHeight = player.posX;
		combo = 0;
		messageId = -1;
		cooldown = 0;
		RaceCar.clearPopup();
		// Starting target per mode: 1 for mode 5, 0 for mode 3, counters.length (3) for mode 2,
		// otherwise mapHeight.
		initialRank = difficulty2 == 5 ? 1 : (difficulty2 == 3 ? 0 : (difficulty2 == 2 ? counters.length : mapHeight));
		elapsed = 0L;
		rankCount = 3;

		for (int i = 0; i < itemScores.length; ++i) {
			itemScores[i] = 0;
		}

		bestTime2 = 0;
		if (difficulty2 == 5) {
			bonusTimer = 80;
			rankCount = 2;
		} else if (difficulty2 == 4) {
			// itemScores was just cleared, so entry 13 starts at exactly 10000; the array needs at
			// least 14 entries.
			bonus3 = 10000;
			itemScores[13] += 10000;
			progress = itemCount;
		} else if (difficulty2 == 3) {
			rankCount = 1;
		}

		active = false;
		carSteer = 0;
		hoverIndex = -1;
		focusIndex = -1;
		// The 100 by 18 offscreen image is created once and reused across races.
		if (backBuffer3 == null) {
			backBuffer3 = Image.createImage(100, 18);
			backBuffer2 = backBuffer3.getGraphics();
		}

		fadeLevel = baseX;
		bgOffset = 0;
		RaceCar.resetEffects();
		fogDistance = 0;
		hasSave = false;
		raceTimer = 0;
		currentTarget = initialRank;
		angle = 1024;
		bonusPoints = 0;
		boostTimer = 0;
		cameraOffset = 0;
		RaceCar.effectTimer = 0;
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
			RaceCar.carStats[i][1] = base * RaceCar.bonusCount >> 7;
			RaceCar.carStats[i][0] = RaceCar.carStats[i][1];
			RaceCar.carStats[i][2] = i;
		}
	}

	/**
	 * Four mask entries, 5 filled slots, 3 set bits and 7 unlocked cells give 20 + 2 * 6 + 7 = 39.
	 * actionTable must be non-empty since its length divides 24, and with no bits set the mask
	 * term goes negative.
	 */
	private static int computeScore() {
		int score = countActiveSlots() * 4 + (countActiveMask() - 1) * (24 / actionTable.length) + countUnlockedItems();
		if (bonusLevel == 20) {
			++score;
		}

		return score;
	}

	private static int countUnlockedItems() {
		int count = 0;

		for (int row = 0; row < boardCells.length; ++row) {
			for (int col = 0; col < boardCells[row].length; ++col) {
				// Zero cells never count; other cells count once currentLevel reaches their value.
				if (boardCells[row][col] != 0 && boardCells[row][col] <= currentLevel) {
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
		childIndex = new int[10];
		childVisited = new boolean[10];
		nodeStack = new int[10];
		choiceFlag = true;
	}

	private static void enterMenu(int node) {
		for (int i = 0; i < 10; ++i) {
			childIndex[i] = 0;
			childVisited[i] = false;
		}

		currentMenu = 0;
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
			nodeStack[currentMenu] = currentNode;
			if (-1 == screen) {
				closeMenu(true);
			}

			setScreen(screen);
			currentNode = child;
			++currentMenu;
		}
	}

	/**
	 * At depth 0 nothing happens; otherwise the parent is popped, its screen is restored and
	 * choiceFlag is set again.
	 */
	private static void goBackMenu() {
		if (currentMenu > 0) {
			--currentMenu;
			currentNode = nodeStack[currentMenu];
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
		if (choiceFlag && (keyStates[6] < 0 || keyStates[13] < 0)) {
			return true;
		} else {
			if (keyStates[prevKey] < 0) {
				cursorRow = -1;
				if (childIndex[row] == 0) {
					if (wrap) {
						childIndex[row] = count - 1;
					}
				} else {
					--childIndex[row];
				}

				childVisited[row] = true;
			}

			if (keyStates[nextKey] < 0) {
				cursorRow = 1;
				if (childIndex[row] == count - 1) {
					if (wrap) {
						childIndex[row] = 0;
					}
				} else {
					++childIndex[row];
				}

				childVisited[row] = true;
			}

			return false;
		}
	}
}
