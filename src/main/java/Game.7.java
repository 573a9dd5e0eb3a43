/*
 * Draws a pseudo-3D road view and advances one game tick on a Nokia full-screen canvas. renderRoad
 * walks eight projected slices from near to far, starting at cameraSegment. For each slice it
 * reads screen x, y and width from actorX, actorY and actorZ, and segment flags from mapData and
 * cellFlags2. It then paints walls, roadside bands, ground and two-pixel road rows, narrowing a
 * horizontal clip window and an unpainted bottom row as it goes. updateGame moves the player,
 * camera, boss and AI cars and resolves hits. It then recomputes the rank and smooths the camera
 * values (cameraSegment, centering, brakeAmount, bgOffset, fadeLevel) that rendering reads.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {

	static int[] bufferA;
	static int[] bufferB;
	static int[][] tileRows;
	static int[] colorBuffer;
	static int slotCount = 3;
	static boolean paused = false;
	static Graphics graphics = null;
	static DirectGraphics directGraphics = null;
	static int counter;
	static int counter2;
	static int frameCounter2;
	static int lastKey;
	static int difficulty2;
	static int[] counters = new int[3];
	static int cursorY2;
	static boolean canRetry;
	static int[] itemScores;
	static int selectedId;
	static int topItem;
	static int cursorIndex;
	static int dirtyFlags;
	static int currentTarget;
	static boolean active;
	static int bonusPoints;
	static int cameraAngle;
	static int brakeAmount;
	static int cameraSegment;
	static int cameraPitch;
	static int cameraHeight;
	static int centering;
	static int cameraOffset;
	static int bgScrollBase;
	static int driftAmount;
	static int horizonLine;
	static int[] thresholds;
	static int bgOffset;
	static int baseX;
	static int fadeLevel;
	static int endFrame;
	static int scaleX;
	static int colorC;
	static int colorD;
	static int colorF;
	static int colorG;
	static byte flagCount;
	static int trackLength;
	static int[] cosTable2;
	static int[] posY;
	static byte[] mapData;
	static int[] itemIds;
	static int[][] columnFlags;
	static byte[] itemFlags;
	static byte[] cellFlags2;
	static int[] projRight;
	static int[] clipRight;
	static int[] clipTop;
	static int[] clipBottom;
	static int[] clipScratch;
	static int actorCount;
	static int[] actorX;
	static int[] actorY;
	static int[] actorZ;
	static int animSpeed;
	static int animTime;
	static int animLoop;
	static int animDone;
	static RaceCar player;
	static RaceCar bossData;
	static RaceCar cameraData;
	static RaceCar[] aiCars;
	static int initialRank;
	static int bestTime2;
	static boolean clearedFlag;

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
									byte sideFlags = itemFlags[sideIndex];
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
									int farThreshold = thresholds[6];
									int nearThreshold = thresholds[5];
									int blend;
									int fogColor;
									// fade the road colours towards the near or far tint
									if(rowWidth >= farThreshold) {
										blend = (rowWidth - farThreshold << 8) / (800 - farThreshold);
										roadColor = blendColor(colorC, roadColor, blend);
										fogColor = colorC;
										lineColor = blendColor(fogColor, lineColor, blend);
									} else if(rowWidth <= nearThreshold) {
										blend = (nearThreshold - rowWidth << 8) / (nearThreshold + 150);
										roadColor = blendColor(colorD, roadColor, blend);
										fogColor = colorD;
										lineColor = blendColor(fogColor, lineColor, blend);
									}
									graphics.setColor(roadColor);
									fillRow(startX, rowY, spanWidth, 2);
									int laneCount = flagCount - leftLanes - rightLanes;
									// lane markings on every other slice
									if(projRight[slice] % 2 == 1 && laneCount > 1) {
										graphics.setColor(lineColor);
										int laneWidth;
										int markWidth;
										if((markWidth = (laneWidth = rowWidth / flagCount) / 10) < 1) {
											markWidth = 1;
										}
										for(int lane = 1; lane < laneCount; lane++) {
											fillRow(laneStartX + laneWidth * lane - markWidth / 2, rowY, markWidth, 2);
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
		player.update(delta);
		player.updateRecovery(delta);
		cameraData.updateSteering(delta);
		cameraData.updateRecovery(delta);
		bossData.updateAi(delta);
		bossData.updateRecovery(delta);

		for(int i = 0; i < aiCars.length; ++i) {
			aiCars[i].advance(delta);
		}

		player.spawnFromTrack();
		if(!player.recovering) {
			for(int i = 0; i < aiCars.length; ++i) {
				if(aiCars[i].active) {
					aiCars[i].hitsPlayer();
				}
			}

			if(cameraData.active) {
				cameraData.spawnFromTrack();
				cameraData.hitsPlayer();
			}
		}

		if(!player.recovering && bossData.active) {
			bossData.spawnFromTrack();
			bossData.hitsPlayer();
		}

		// The rank is chosen by difficulty2. Mode 5 without canRetry drops to the code after this
		// block's if. With canRetry set, every mode except 4 leaves the rank unchanged.
		rankUpdate: {
			if(difficulty2 != 5 || canRetry) {
				if(canRetry && difficulty2 != 4) {
					break rankUpdate;
				}

				// Modes 0, 1 and 4 take the rank from carStats[...][2], plus one when cameraData
				// is active, not recovering, and relativeDistance(player) is positive.
				if(difficulty2 == 0 || difficulty2 == 1 || difficulty2 == 4) {
					initialRank = RaceCar.carStats[cameraData.carIndex][2];
					if(cameraData.active && !cameraData.recovering && cameraData.relativeDistance(player) > 0) {
						++initialRank;
					}
					break rankUpdate;
				}

				if(difficulty2 == 3) {
					int score = itemScores[20];

					for(int i = 0; i < counters.length; ++i) {
						if(score < counters[i]) {
							initialRank = i;
							break;
						}

						initialRank = counters.length;
					}
				} else if(difficulty2 == 2) {
					// Mode 2 scans from the highest threshold down. For example, with counters
					// {10, 20, 30} and total 25, the loop stops at i = 1, giving rank 3 - 1 - 1 =
					// 1.
					int total = bestTime2 + itemScores[19];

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
			if(cameraData.active) {
				initialRank = 0;
				if(cameraData.relativeDistance(player) > 0) {
					++initialRank;
				}
			} else if(cameraData.getDurability() <= 0) {
				initialRank = 0;
			} else {
				initialRank = 1;
			}
		}

		// Bit 0x10 of dirtyFlags marks a rank change.
		if(currentTarget != initialRank) {
			dirtyFlags |= 0x10;
			currentTarget = initialRank;
		}

		horizonLine = 65 + (scaleX >> 1);
		// This is exponential smoothing. delta is clamped to 0..4096 and used as a fraction of
		// 4096; delta 1024 moves centering a quarter of the way toward -lateralVelocity >> 4. The
		// result is then held within ±150.
		centering += Math.min(Math.max(delta, 0), 4096) * ((-player.lateralVelocity >> 4) - centering) >> 12;
		if(Math.abs(centering) > 150) {
			centering = (centering >= 0 ? 1 : -1) * 150;
		}

		// The same smoothing runs five times faster, toward airTimer.
		cameraOffset += Math.min(Math.max(delta * 5, 0), 4096) * (player.airTimer - cameraOffset) >> 12;
		cameraSegment = player.segIndex;
		// The camera sits 640 + bonusPoints units behind the player in a 1024-unit segment. A
		// negative result borrows the previous segment, wrapping at trackLength; for example,
		// progress 300 gives -340, which becomes 684.
		cameraPitch = player.segProgress - (640 + bonusPoints);
		int heightBase;
		int angleBase;
		int angle;
		if(cameraPitch < 0) {
			cameraPitch += 1024;
			cameraSegment--;
			if(cameraSegment < 0) {
				cameraSegment += trackLength;
			}

			cameraAngle = -(cosTable2[player.segIndex] * player.segProgress) >> 10;
			cameraHeight = player.posX;
			cameraHeight -= FixedMath.sinLookup(512 - cameraAngle) << 10 >> 12;
			heightBase = cameraHeight;
			angleBase = 512;
			angle = cameraAngle + cosTable2[player.segIndex];
		} else {
			cameraAngle = cosTable2[player.segIndex] * (1024 - player.segProgress) >> 10;
			heightBase = player.posX;
			angleBase = 512;
			angle = cameraAngle;
		}

		cameraHeight = heightBase - (FixedMath.sinLookup(angleBase - angle) * player.segProgress >> 12);
		// centering shifts the camera only while active is false.
		if(!active) {
			cameraHeight += centering;
		}

		// brakeAmount follows posY[cameraSegment] at three times the base rate.
		brakeAmount += Math.min(Math.max(delta * 3, 0), 4096) * (posY[cameraSegment] - brakeAmount) >> 12;
		// & 0x7ff keeps 11 bits, and 128 * ... >> 11 maps that to a 0..127 pixel scroll; for
		// example, 1024 gives 64.
		bgOffset = 128 * ((bgScrollBase + (cosTable2[player.segIndex] * player.segProgress >> 10) << 5) / endFrame & 0x7ff) >> 11;
		int height = driftAmount + (posY[player.segIndex] * player.segProgress >> 10);
		int slope = ((FixedMath.sinLookup(512 - brakeAmount) << 11) / endFrame >> 12) + scaleX;
		fadeLevel = baseX + (height << 0) / endFrame + slope;
		// fadeLevel never falls to 20 or below.
		if(fadeLevel <= 20) {
			fadeLevel = 21;
		}

		updateProgress(delta);
		// In mode 5, the player is reset when cameraData is inactive and within 80 units (after >>
		// 10). Event 15 fires on every tick where segIndex is a multiple of 20 while cameraData's
		// durability is positive.
		if(difficulty2 == 5) {
			if(!cameraData.active && Math.abs(player.relativeDistance(cameraData) >> 10) < 80) {
				resetPlayerState();
			}

			if(cameraData.getDurability() > 0 && player.segIndex % 20 == 0) {
				triggerEvent(15);
			}
		}
	}
}
