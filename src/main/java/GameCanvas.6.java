/*
 * Draws the race HUD gauges and a centred text panel, projects the track ahead of the camera,
 * paints the walls and road surface, and advances one frame of game state. All of these routines
 * share state through static fields. updateGame first moves the actors, works out the displayed
 * place, and sets the camera fields cameraX, camX, camY, cameraZoom, dangerDistance and
 * heightSmooth. buildTrackSegments then reads those fields and fills the per-boundary arrays
 * countA, bottomYs, countC, lifetimes and particleScaleY for nine boundaries. drawRoadScanlines
 * reads those arrays, so the three must run in that order each frame. The HUD routines redraw only
 * inside small clip boxes and reset or keep the clip as noted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[][] gridTable;
    static final int[][] animFrames;
    static final int[][] bossInfo;
    static Graphics screenGraphics;
    static int counter;
    static long refTime;
    static int screenMode;
    static int startFrame;
    static int endFrame;
    static int actionId;
    static byte state;
    static boolean forceEnd;
    static int gameMode;
    static int[] rankTimes;
    static boolean ready;
    static int[] statCounters;
    static boolean compactLayout;
    /**
     * Bit 16 is set by updateGame when the displayed place changes, except in modes 1, 2 and 3.
     */
    static int dirtyFlags;
    static int currentSpeed;
    static int maxLives;
    static int displaySpeed;
    /**
     * The values drawGearBar last drew; it redraws nothing while displaySpeed and maxLives still
     * match them.
     */
    static int lastTargetSpeed;
    static int lastDisplaySpeed;
    static int displayedRank;
    /**
     * The needle angle, in the 2048-step units the sin table is indexed with; baseBrightness keeps
     * the angle last drawn.
     */
    static int brightness;
    static int baseBrightness;
    static boolean noDrift;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static Sprite activeLayer;
    /**
     * Projection factor: a point at depth d is scaled by (cameraY << 12) / d.
     */
    static int cameraY;
    static int cameraHeight2;
    static int cameraMode;
    static int camX;
    static int camY;
    static int cameraX;
    /**
     * Depth of the camera inside its segment, 0 to 1023, used as the starting depth offset of the
     * projection.
     */
    static int dangerDistance;
    /**
     * Sideways camera offset from the road centre line, subtracted from every projected x.
     */
    static int cameraZoom;
    static int bumpOffset;
    static int heightSmooth;
    static int hitCount;
    static int mapOriginY;
    static int horizonY;
    static int hudX;
    static int gridW;
    static int gridScrollX;
    static int hudY;
    static int gridH;
    static int gridScrollY;
    static int mapScaleX;
    static int mapScaleY;
    static int cameraZ;
    static int bottomColor;
    static int colorHighlight;
    static int fogStart;
    static Image[][] frameImages;
    static int colorHud;
    static int colorText;
    /**
     * Half the road width; the projection measures x from the left edge (x minus roadWidth) and
     * uses roadWidth << 1 as the full span.
     */
    static int roadWidth;
    static byte laneCount;
    static short[] glyphWidths;
    static int mapWidth;
    static int[] mapRows;
    static int[] mapCols;
    /**
     * Per segment, bits 2-3 give the count of closed lanes on the left and bits 4-5 the count on
     * the right.
     */
    static byte[] laneMasks;
    static int[] lookup;
    static int[][] lookupGrid;
    static byte[] spriteFlags;
    /**
     * Per segment, bits 6-7 choose the kind (128 is a tall wall, 64 a ground-level side strip).
     * Bit 5 ends a wall run. For kind 128, bits 0-1 pick the walled sides; for kind 64, the low
     * four bits pick a style.
     */
    static byte[] segmentTypes;
    /**
     * particleBaseX through segmentSlopes hold, per boundary, the segment index, the
     * camera-relative start point and the direction vector written by buildTrackSegments.
     */
    static int[] particleBaseX;
    static int[] particleBaseZ;
    static int[] particleScaleY;
    static int[] colCounts;
    static int[] hitDamage;
    static int[] ammo2;
    static int[] segmentSlopes;
    /**
     * Projection scale of each boundary; 0 marks a boundary that was not projected.
     */
    static int[] lifetimes;
    /**
     * Clip state saved before each segment narrows it; nine entries, because the final clip goes
     * in the last one.
     */
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;
    static short[] frontCounts;
    static short[] drawCounts;
    /**
     * Screen row above which farther road may still be drawn; it starts at 156 and only moves up
     * as nearer road is painted.
     */
    static int clipTop;
    /**
     * Per boundary: screen x of the road's left edge, screen row rounded up to even, and width; a
     * width of 0 means the boundary is not visible.
     */
    static int[] countA;
    static int[] bottomYs;
    static int[] countC;
    static int colorEven;
    static int colorOdd;
    static Actor player;
    static Actor enemy;
    static Actor ball;
    static Actor boostTimer;
    static Actor ball2;
    static Actor bonusBox;
    static Actor[] actors;
    /**
     * Place or rank index computed in updateGame and copied to displayedRank.
     */
    static int choice;
    static int distance2;
    /**
     * Added to distance2 as bonusTime * 1000 before comparing against rankTimes in mode 3.
     */
    static long bonusTime;
    static boolean tallFooter;
    static boolean nearCorner;
    static int offsetX;

    /**
     * Gauge values map to pixels as v * 42 >> 12, so 4096 spans 42 px; for example 2048 gives 21,
     * drawn from x = 8 + 21 + 5 = 34.
     */
    private static void drawGearBar() {
        if (lastDisplaySpeed != displaySpeed || lastTargetSpeed != maxLives) {
            // The clip starts at the smaller of the old and new maxLives position, so the part of
            // the bar that shrank is also repainted.
            setClipRect((Math.min(lastTargetSpeed, maxLives) * 42 >> 12) + 8, 164, 50, 8);
            activeLayer.drawFrame(screenGraphics, 6, 8, 172, 0);
            int currentX = (currentSpeed * 42 >> 12) + 8 + 5;
            int maxX = (maxLives * 42 >> 12) + 8 + 5;
            int displayX = (displaySpeed * 42 >> 12) + 8 + 5;

            // Five rows, each shifted one pixel left per row, give the bar a slanted left edge.
            // Later colours overwrite earlier ones: shade 0 runs from currentX to the right end,
            // then shade 1 fills between displayX and currentX, and shade 2 fills between maxX and
            // currentX.
            for (int row = 0; row < 5; ++row) {
                screenGraphics.setColor(Palette.shades[0][row]);
                screenGraphics.drawLine(currentX - row, 165 + row, 55 - row, 165 + row);
                if (currentSpeed != displaySpeed) {
                    screenGraphics.setColor(Palette.shades[1][row]);
                    screenGraphics.drawLine(displayX - row, 165 + row, currentX - row, 165 + row);
                }

                if (currentSpeed != maxLives) {
                    screenGraphics.setColor(Palette.shades[2][row]);
                    screenGraphics.drawLine(maxX - row, 165 + row, currentX - row, 165 + row);
                }
            }

            // Remember what was drawn so the bar is skipped until either value changes.
            lastDisplaySpeed = displaySpeed;
            lastTargetSpeed = maxLives;
        }
    }

    /**
     * Fills a band of 13 px per line plus 27 px, centred on the 176-row screen, and returns its
     * top row. For example, 2 lines give a height of 53 and a top of (176 - 53) / 2 = 61.
     */
    private static int drawPanel(int lines, int color, int firstTextId, int secondTextId) {
        int height = 13 * (lines + 1) + 14;
        int top = (176 - height) / 2;
        screenGraphics.setColor(color);
        fillClippedRect(0, top, 132, height);
        int footerX;
        int footerY;
        int footerWidth;
        int footerHeight;
        // The footer band is 20 rows from row 156 when tallFooter is set, otherwise 12 rows from
        // row 164; it uses the panel colour.
        if (tallFooter) {
            footerX = 0;
            footerY = 156;
            footerWidth = 132;
            footerHeight = 20;
        } else {
            footerX = 0;
            footerY = 164;
            footerWidth = 132;
            footerHeight = 12;
        }

        fillClippedRect(footerX, footerY, footerWidth, footerHeight);
        String firstText = null;
        String secondText = null;

        // A negative id means no text. The second text is read first, so if that read throws, the
        // first text stays null as well.
        try {
            if (secondTextId >= 0) {
                secondText = BitReader.readString(secondTextId);
            }

            if (firstTextId >= 0) {
                firstText = BitReader.readString(firstTextId);
            }
        } catch (Exception e) {
            // a text that cannot be read is left blank
        }

        // The caller places its own content relative to the returned top row.
        drawCaptionsAt(firstText, secondText, 0);
        return top;
    }

    private static void drawBanner() {
        sprites[46].drawFrame(screenGraphics, 6, 132, 176, 1);
    }

    private static void drawSpeedNeedle() {
        // With forceEnd set, whatever clip is already in effect is kept, so the gauge is not
        // limited to its own box.
        if (!forceEnd) {
            setClipRect(75, 164, 45, 12);
        }

        activeLayer.drawFrame(screenGraphics, 7, 125, 176, 0);
        if (gameMode == 4) {
            activeLayer.drawFrame(screenGraphics, 8, 125, 176, 0);
        }

        uiSprites[0].palette = 0;
        // compactLayout chooses text resource 25 instead of 26.
        drawResourceText(compactLayout ? 25 : 26, 0, 101, 170, 20);
        uiSprites[2].palette = 0;
        drawNumber(frameIndexFor(player.speed), -1, 0, 2, 95, 165, 24);
        drawText(Actor.gear + "", 0, 110, 164, 24);
        // Needle tip lies 6 px from the pivot near (107, 173): x follows the sine of the angle, y
        // follows the cosine read at 512 - angle; table values are treated as 4096 = 1.
        int needleX = 107 + (BitReader.sinTable[brightness & 2047] * 6 >> 12);
        int needleY = 173 + (BitReader.sinTable[512 - brightness & 2047] * 6 >> 12);
        // Black lines from two offset pivots outline the needle. The four coloured lines from a
        // 2x2 block of pivots then draw it about two pixels thick on top.
        screenGraphics.setColor(0);
        screenGraphics.drawLine(107, 175, needleX, needleY);
        screenGraphics.drawLine(109, 173, needleX, needleY);
        screenGraphics.setColor(9575936);
        screenGraphics.drawLine(107, 173, needleX, needleY);
        screenGraphics.drawLine(107, 174, needleX, needleY);
        screenGraphics.drawLine(108, 173, needleX, needleY);
        screenGraphics.drawLine(108, 174, needleX, needleY);
        baseBrightness = brightness;
        // Restore the full 132 x 176 clip for the drawing that follows.
        setClipRect(0, 0, 132, 176);
    }

    // Projects the next eight track segments in front of the camera into screen space.
    private static void buildTrackSegments() throws Exception {
        // Positions are camera-relative: x sideways, y depth, z height. The walk starts at the
        // camera's segment and heading, with pitch measured against the smoothed camera pitch
        // camY.
        int endX = 0;
        int endY = 0;
        int endZ = 0;
        int segment = cameraX;
        int heading = camX;
        int pitch = mapCols[segment] - camY;
        int x = -cameraZoom;
        int y = -dangerDistance;
        int z = -cameraHeight2;
        // Height gained by the player inside its segment is progress times the cosine of the
        // segment pitch. When the camera sits one segment behind, that segment's full rise (cosine
        // << 10 >> 12, i.e. length 1024) is added too.
        int drop = player.progress * BitReader.sinTable[512 - (mapCols[player.x] - camY) & 2047] >> 12;
        if (player.x != cameraX) {
            drop += BitReader.sinTable[512 - (mapCols[cameraX] - camY) & 2047] << 10 >> 12;
        }

        // Lowering every point by the player's climb and smoothed height keeps the camera at a
        // fixed height above the player.
        z -= drop + heightSmooth;
        int roadSpan = roadWidth << 1;
        int dirY = 0;

        int i;
        // Each step stores a boundary's start point and direction, then advances by the direction
        // >> 2, which is 1024 units per segment for a unit vector of 4096.
        for (i = 0; i < 8; ++i) {
            frontCounts[i] = 0;
            drawCounts[i] = 0;
            int dirX = -BitReader.sinTable[512 - heading & 2047];
            dirY = BitReader.sinTable[heading & 2047] * BitReader.sinTable[pitch & 2047] >> 12;
            short dirZ = BitReader.sinTable[512 - pitch & 2047];
            particleBaseX[i] = segment;
            particleBaseZ[i] = x;
            particleScaleY[i] = y;
            colCounts[i] = z;
            hitDamage[i] = dirX;
            ammo2[i] = dirY;
            segmentSlopes[i] = dirZ;
            int nearX = x - roadWidth;
            int nearY = y;
            int nearZ = z;
            x += dirX >> 2;
            y += dirY >> 2;
            z += dirZ >> 2;
            endX = x - roadWidth;
            endY = y;
            endZ = z;
            // Cleared first so a boundary behind the near plane is skipped by drawRoadScanlines.
            countC[i] = 0;
            lifetimes[i] = 0;
            // Only segments whose far end reaches depth 500 are projected.
            if (endY >= 500) {
                // clip the segment against the near plane
                if (nearY < 500) {
                    nearX = (endX - nearX) * (500 - nearY) / (endY - nearY) + nearX;
                    nearZ = (endZ - nearZ) * (500 - nearY) / (endY - nearY) + nearZ;
                    nearY = 500;
                }

                // Screen centre is x = 66; height is measured up from horizonY, so higher points
                // appear higher on screen.
                int scale = (cameraY << 12) / nearY;
                int screenY = horizonY - (nearZ * scale >> 12);
                int screenX = 66 + (nearX * scale >> 12);
                int width = roadSpan * scale >> 12;
                // Rounded up to an even row because the road is painted two rows at a time.
                int evenY = screenY + 1 & -2;
                // Widths are kept within 22 to 518; 22 is the smallest width the road image frames
                // start from. For wider rows, the excess is recentred and shifted in proportion to
                // cameraZoom over the full road span.
                if (width < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    screenX += (excess >> 1) + excess * cameraZoom / (roadWidth << 1);
                    width = 518;
                }

                countA[i] = screenX;
                bottomYs[i] = evenY;
                countC[i] = width;
                lifetimes[i] = scale;
            }

            // Segments wrap to 0 at mapWidth. The next segment's curve is added to the heading,
            // and its pitch is taken relative to camY.
            ++segment;
            if (segment >= mapWidth) {
                segment = 0;
            }

            heading += mapRows[segment];
            pitch = mapCols[segment] - camY;
        }

        // The ninth boundary, the far end of the last segment, is projected only when its depth is
        // at least 500 and the last dirY is positive. It gets no near-plane interpolation and no
        // upper width limit.
        countC[i] = 0;
        lifetimes[i] = 0;
        if (endY >= 500 && dirY > 0) {
            int scale = (cameraY << 12) / endY;
            int screenY = horizonY - (endZ * scale >> 12);
            int screenX = 66 + (endX * scale >> 12);
            int width = roadSpan * scale >> 12;
            int evenY = screenY + 1 & -2;
            particleBaseZ[i] = x;
            particleScaleY[i] = y;
            colCounts[i] = z;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }

            countA[i] = screenX;
            bottomYs[i] = evenY;
            countC[i] = width;
            lifetimes[i] = scale;
        }
    }

    // Draws side walls and the road surface from near to far; each drawn part narrows the clip of the farther ones.
    private static void drawRoadScanlines() {
        // Everything is kept between rows 20 and 156; clipX and clipW form the horizontal window
        // that walls shrink as they are drawn.
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftWallX = 0;
        int rightWallX = 0;
        boolean inRun = false;
        boolean leftSide = false;
        boolean rightSide = false;
        int segment = cameraX;
        clipTop = 156;
        int bottom = 156;
        int clipX = 0 - offsetX;
        int clipW = 132;
        int clipRight = clipX + 132;
        screenGraphics.setColor(16711680);
        resetClip();

        // A segment is handled only when both its near and far boundaries were projected;
        // otherwise only the segment index advances.
        for (int i = 0; i < 8; ++i) {
            boolean leftDone = false;
            boolean rightDone = false;
            if (countC[i] != 0 && countC[i + 1] != 0) {
                // Saves the clip as it was before this segment narrows it; the road rows of this
                // segment are clipped to it.
                clipBottom[i] = bottom;
                clipLeft[i] = clipX;
                clipWidth[i] = clipW;
                int nearX = countA[i];
                int nearY = bottomYs[i];
                int nearW = countC[i];
                int farX = countA[i + 1];
                int farY = bottomYs[i + 1];
                int farW = countC[i + 1];
                int leftLanes = laneMasks[segment] >> 2 & 3;
                int rightLanes = laneMasks[segment] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearWidth;
                int farWidth;
                // With no closed lanes the whole width is used. If the closed lanes cover all
                // laneCount lanes, the width collapses to 0 at the centre. Otherwise each closed
                // lane removes width / laneCount; for example, width 120 with 4 lanes and one
                // closed on the left gives left + 30 and width 90.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearWidth = nearW;
                    farWidth = farW;
                } else if (leftLanes + rightLanes >= laneCount) {
                    nearLeft = nearX + (nearW >> 1);
                    farLeft = farX + (farW >> 1);
                    nearWidth = 0;
                    farWidth = 0;
                } else {
                    int nearLane = nearW / laneCount;
                    int farLane = farW / laneCount;
                    int nearSkip = nearLane * leftLanes;
                    int farSkip = farLane * leftLanes;
                    nearLeft = nearX + nearSkip;
                    nearWidth = nearW - (nearSkip + nearLane * rightLanes);
                    farLeft = farX + farSkip;
                    farWidth = farW - (farSkip + farLane * rightLanes);
                }

                // A change in closed lanes ends the current wall run, so wall sides are chosen
                // again.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    inRun = false;
                }

                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte type = segmentTypes[segment];
                // Skips segments lying wholly above row 20 or below row 156.
                if (nearY >= 20 && farY <= 156) {
                    int depth = particleScaleY[i];
                    // Fog is 0 up to fogStart and rises linearly to 256 at depth 8192; for
                    // example, fogStart 4096 and depth 6144 give (2048 << 8) / 4096 = 128.
                    int fog = depth > fogStart ? (depth - fogStart << 8) / (8192 - fogStart) : 0;
                    if ((type & 192) == 128) {
                        // Which sides are walled is taken from the first segment of a run and kept
                        // until the run ends.
                        if (!inRun) {
                            leftSide = (type & 1) != 0;
                            rightSide = (type & 2) != 0;
                        }

                        int baseColor = (segment & 1) == 0 ? colorEven : colorOdd;
                        int wallColor = blendColor(colorHighlight, baseColor, fog);
                        screenGraphics.setColor(wallColor);
                        int top = clipTop;
                        // The left wall fills from the window's left edge, or the screen's left
                        // edge at a run start or the first segment, across to the road's outer
                        // left edge. The window then starts at that edge, so farther segments are
                        // not drawn behind the wall.
                        if (leftSide) {
                            int left;
                            int right;
                            if (nearLeft < farLeft) {
                                left = nearLeft;
                                right = farLeft;
                            } else {
                                left = farLeft;
                                right = nearLeft;
                                // When the road edge moves left with depth, the saved clip for
                                // this segment is also narrowed so its road rows stay right of the
                                // wall.
                                if (nearLeft > clipX) {
                                    clipWidth[i] += clipLeft[i] - right;
                                    clipLeft[i] = right;
                                }
                            }

                            if (right > clipRight) {
                                right = clipRight;
                            }

                            if (right > clipX) {
                                if (!inRun || i == 0) {
                                    left = 0 - offsetX;
                                }

                                if (left < clipX) {
                                    left = clipX;
                                }

                                screenGraphics.fillRect(left, 20, right - left, top - 20);
                                clipW += clipX - right;
                                clipX = right;
                            }

                            leftDone = true;
                        }

                        // Mirror of the left wall: it fills from the road's right edge to the
                        // window's right side, then shrinks clipW so the window ends at the wall.
                        if (rightSide) {
                            int right = nearLeft + nearWidth;
                            int left = farLeft + farWidth;
                            if (left > right) {
                                int swap = right;
                                right = left;
                                left = swap;
                                if (swap < clipRight) {
                                    clipWidth[i] = left - clipLeft[i];
                                }
                            }

                            if (left < clipX) {
                                left = clipX;
                            }

                            if (left < clipRight) {
                                if (!inRun || i == 0) {
                                    right = 132 - offsetX;
                                }

                                if (right > clipRight) {
                                    right = clipRight;
                                }

                                screenGraphics.fillRect(left, 20, right - left, top - 20);
                                clipW = left - clipX;
                            }

                            rightDone = true;
                        }

                        inRun = true;
                    }

                    // The window's right edge is recomputed after any wall changed clipX or clipW.
                    clipRight = clipX + clipW;
                    // A near boundary that sits above the far one on screen is not filled; only
                    // the bottom limit saved for this segment moves up to just below it.
                    if (nearY < farY) {
                        if (nearY < bottom) {
                            bottom = nearY + 1;
                        }

                        clipBottom[i] = bottom;
                    } else if (nearY >= farY) {
                        // Painting starts at the near row but not below two rows above clipTop,
                        // since nearer road already covers those rows, and never below row 154.
                        int y = nearY;
                        if (nearY >= clipTop) {
                            y = clipTop - 2;
                        } else if (y >= 156) {
                            y = 154;
                        }

                        if (farY < 20) {
                            farY = 20;
                        }

                        if (y >= farY && clipWidth[i] > 0) {
                            int groundBase = (segment & 1) == 0 ? colorHud : colorText;
                            int groundColor = blendColor(bottomColor, groundBase, fog);
                            // Kind 64 draws ground-level strips beside the road. The style picks a
                            // colour pair by segment parity, a width that is scaled by each
                            // boundary's projection scale, and the sides to draw.
                            if ((type & 192) == 64) {
                                int style = type & 15;
                                int sideBase = lookupGrid[style][segment & 1];
                                int sideColor = blendColor(colorHighlight, sideBase, fog);
                                int sideWidth = lookup[style];
                                int farScale = lifetimes[i + 1];
                                // At a run start the outer strip edges come from the near
                                // boundary. After that, each segment continues from the far edges
                                // of the previous one.
                                if (!inRun) {
                                    leftSide = false;
                                    rightSide = false;
                                    byte sides = spriteFlags[style];
                                    int nearSide = sideWidth * lifetimes[i] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftWallX = nearLeft - nearSide;
                                        leftSide = true;
                                    }

                                    if ((sides & 2) != 0) {
                                        rightWallX = nearLeft + nearWidth + nearSide;
                                        rightSide = true;
                                    }

                                    inRun = true;
                                }

                                int farSide = sideWidth * farScale >> 12;
                                int leftEdge = 0;
                                if (leftSide) {
                                    int prevX = leftWallX;
                                    leftWallX = farLeft - farSide;
                                    // The fill helpers get the previous and new outer edge, the
                                    // road edge moved 4 px inward at both ends, both rows, the
                                    // window limit and the two colours.
                                    fillWallRight(prevX, leftWallX, nearLeft + 4, farLeft + 4, nearY, farY, clipX, groundColor, sideColor);
                                    leftDone = true;
                                    leftEdge = Math.max(nearLeft, farLeft);
                                }

                                if (rightSide) {
                                    int prevX = rightWallX;
                                    rightWallX = farLeft + farWidth + farSide;
                                    fillWallLeft(prevX, rightWallX, nearLeft + nearWidth - 4, farLeft + farWidth - 4, nearY, farY, leftEdge, clipRight, groundColor, sideColor);
                                    rightDone = true;
                                }
                            }

                            // Sides without a strip get plain ground from the window edge to 4 px
                            // inside the road edge, so ground and road overlap with no gap.
                            if (!leftDone) {
                                int edge = Math.min(Math.max(nearLeft, farLeft) + 4, clipRight);
                                if (clipX < edge) {
                                    screenGraphics.setColor(groundColor);
                                    screenGraphics.fillRect(clipX, farY, edge - clipX, nearY - farY);
                                }
                            }

                            if (!rightDone) {
                                int edge = Math.max(Math.min(nearLeft + nearWidth, farLeft + farWidth) - 4, clipX);
                                if (clipRight > edge) {
                                    screenGraphics.setColor(groundColor);
                                    screenGraphics.fillRect(edge, farY, clipRight - edge, nearY - farY);
                                }
                            }

                            // road surface is drawn every second line, stepping in 16.16 fixed point
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            // Steps are per row in 16.16 fixed point and start at row y rather
                            // than nearY, so clipped rows are skipped. For example, x going from
                            // 10 to 40 while rows go from 100 to 70 gives a step of 30 * 65536 /
                            // -31; because rows count upward on screen, rowX grows as y drops.
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            int rowX = (nearX << 16) + (y - nearY) * stepX;
                            int rowW = (nearW << 16) + (y - nearY) * stepW;
                            int stepX2 = stepX << 1;
                            int stepW2 = stepW << 1;
                            int newTop;
                            // The road image is drawn only when at least one lane is open; images
                            // alternate by segment parity.
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] images = frameImages[segment & 1];

                                while (y >= farY) {
                                    int lineWidth = rowW >> 16;
                                    // Each frame covers 8 px more width starting from 22, so a 60
                                    // px row uses frame (60 - 22) >> 3 = 4. The image is centred
                                    // on the row even when it is wider than the row.
                                    int frame = lineWidth - 22 >> 3;
                                    int width = images[frame].getWidth();
                                    int drawX = (rowX >> 16) - (width - lineWidth >> 1);
                                    // Closed lanes are cut from the image using that frame's
                                    // per-lane pixel width.
                                    int srcX = glyphWidths[frame] * leftLanes;
                                    int destX = drawX + srcX;
                                    int drawWidth = width - (srcX + glyphWidths[frame] * rightLanes);
                                    // Clips to this segment's saved window: overflow on the left
                                    // shifts both source and destination, and overflow on the
                                    // right shortens the strip.
                                    int overLeft = destX - clipLeft[i];
                                    if (overLeft < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = clipLeft[i];
                                    }

                                    int overRight = clipLeft[i] + clipWidth[i] - (destX + drawWidth);
                                    if (overRight < 0) {
                                        drawWidth += overRight;
                                    }

                                    if (drawWidth > 0) {
                                        // Anchor 20 is Graphics.TOP | Graphics.LEFT; each call
                                        // draws one two-row strip.
                                        screenGraphics.drawRegion(images[frame], srcX, 0, drawWidth, 2, 0, destX, y, 20);
                                    }

                                    y -= 2;
                                    rowX -= stepX2;
                                    rowW -= stepW2;
                                }

                                newTop = y + 2;
                            } else {
                                newTop = farY;
                            }

                            // Farther segments may only paint above the last row drawn here, or
                            // above farY when every lane is closed.
                            clipTop = newTop;
                        }
                    }
                }

                ++segment;
                if (segment >= mapWidth) {
                    segment = 0;
                }

                // Bit 5 of the segment type ends a wall run after this segment.
                if ((type & 32) != 0) {
                    inRun = false;
                }
            } else {
                ++segment;
                if (segment >= mapWidth) {
                    segment = 0;
                }
            }
        }

        // The final window is stored in the ninth slot.
        clipLeft[8] = clipX;
        clipWidth[8] = clipW;
    }

    private static void updateGame(int delta) throws Exception {
        nearCorner = false;
        // nearCorner is set when the player's segment curves and each of the next 8 segments
        // curves the same way. A straight or opposite curve ahead makes the product 0 or negative
        // and clears it.
        if (mapRows[player.x] != 0) {
            boolean turnChanges = false;

            for (int ahead = 1; ahead <= 8; ++ahead) {
                int curve = mapRows[(player.x + ahead) % mapWidth];
                if (mapRows[player.x] * curve <= 0) {
                    turnChanges = true;
                    break;
                }
            }

            if (!turnChanges) {
                nearCorner = true;
            }
        }

        // The player always moves first; enemy, ball2 and ball move only outside modes 2 and 3.
        player.steer(delta);
        player.move(delta);
        if (gameMode != 2 && gameMode != 3) {
            enemy.think(delta);
            enemy.move(delta);
        }

        if (gameMode != 2 && gameMode != 3) {
            ball2.chase(delta);
            ball2.move(delta);
        }

        if (gameMode != 2 && gameMode != 3) {
            ball.drift(delta);
            ball.move(delta);
        }

        boostTimer.animate(delta);

        for (int k = 0; k < actors.length; ++k) {
            actors[k].tick(delta);
        }

        // The player is kept on the track before any collision test; a crashed player skips all of
        // them.
        player.clampToTrack();
        if (!player.crashed) {
            for (int k = 0; k < actors.length; ++k) {
                if (actors[k].active) {
                    actors[k].collideWithPlayer();
                }
            }

            if (gameMode != 2 && gameMode != 3 && ball2.active) {
                ball2.clampToTrack();
                ball2.collideWithPlayer();
            }

            if (gameMode != 2 && gameMode != 3 && enemy.active) {
                enemy.collideWithPlayer();
            }
        }

        if (gameMode != 2 && gameMode != 3) {
            bonusBox.updateBonus(delta);
        }

        if (gameMode != 2 && gameMode != 3 && !player.crashed && ball.active) {
            ball.clampToTrack();
            ball.collideWithPlayer();
        }

        // While ready is false the place shown depends on the mode. In mode 5 and the default
        // mode, ball2 within -100 of the player adds one place.
        if (!ready) {
            if (gameMode == 5) {
                if (!ball2.active) {
                    choice = ball2.pendingCount() <= 0 ? 0 : 1;
                } else {
                    choice = 0;
                    if (ball2.distanceTo(player) > -100) {
                        choice = choice + 1;
                    }
                }
            } else if (gameMode == 2) {
                // In mode 2 the place counts down as distance2 reaches each threshold; for
                // example, choice 3 with distance2 at or over rankTimes[0] becomes 2. The first
                // change in rank sets forceEnd unless screenMode is 40.
                if (choice > 0 && distance2 >= rankTimes[3 - choice]) {
                    --choice;
                    if (screenMode != 40 && displayedRank != choice) {
                        forceEnd = true;
                    }

                    if (choice < 0) {
                        choice = 0;
                    }
                }
            } else if (gameMode == 3) {
                // Total time is distance2 + bonusTime * 1000, computed as a long. The place is the
                // first k with total <= rankTimes[k], or 3 when total reaches rankTimes[2]. For
                // example, thresholds 60000, 90000 and 120000 with a total of 75000 give 1.
                if (distance2 + bonusTime * 1000L < rankTimes[2]) {
                    for (int k = 0; k < 3; ++k) {
                        if (distance2 + bonusTime * 1000L <= rankTimes[0 + k]) {
                            choice = k;
                            break;
                        }
                    }
                } else {
                    choice = 3;
                }

                if (screenMode != 40 && displayedRank != choice) {
                    forceEnd = true;
                }
            } else {
                choice = ball2.place;
                if (ball2.active && ball2.distanceTo(player) > -100) {
                    choice = choice + 1;
                }
            }
        }

        if (displayedRank != choice) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                dirtyFlags |= 16;
            }

            displayedRank = choice;
        }

        // The horizon moves down by half of cameraZ.
        horizonY = 88 + (cameraZ >> 1);
        bumpOffset = 0;
        // Smoothed height moves toward player.height by a fraction min(delta * 5, 4096) / 4096 of
        // the gap; for example, delta 100 closes about 12% of it.
        heightSmooth += Math.min(Math.max(delta * 5, 0), 4096) * (player.height - heightSmooth) >> 12;
        cameraX = player.x;
        // The camera trails the player by 640 + cameraMode units. If that lands behind the segment
        // start, it moves to the previous segment with 1024 added; for example, progress 300 and
        // cameraMode 0 give 684 in the previous segment.
        dangerDistance = player.progress - (640 + cameraMode);
        int zoomBase;
        int angle;
        if (dangerDistance < 0) {
            dangerDistance += 1024;
            --cameraX;
            if (cameraX < 0) {
                cameraX += mapWidth;
            }

            camX = -(mapRows[player.x] * player.progress) >> 10;
            cameraZoom = player.z;
            cameraZoom -= BitReader.sinTable[512 - camX & 2047] << 10 >> 12;
            zoomBase = cameraZoom;
            angle = camX + mapRows[player.x];
        } else {
            camX = mapRows[player.x] * (1024 - player.progress) >> 10;
            zoomBase = player.z;
            angle = camX;
        }

        // Sideways camera offset is the base offset minus the cosine of the heading times how far
        // the player is through the segment.
        cameraZoom = zoomBase - (BitReader.sinTable[512 - angle & 2047] * player.progress >> 12);
        if (!noDrift) {
            cameraZoom += bumpOffset;
        }

        // Camera pitch eases toward the camera segment's pitch at delta * 3 / 4096 per frame,
        // capped at a full step.
        camY += Math.min(Math.max(delta * 3, 0), 4096) * (mapCols[cameraX] - camY) >> 12;
        int travel = hitCount + (mapRows[player.x] * player.progress >> 10);
        // Wraps the scaled travel to 0..2047 and maps it onto the 132 px width; for example, 1024
        // gives 66.
        hudX = 132 * ((travel << 7) / mapScaleX & 2047) >> 11;
        hudY = 132 * ((travel << 7) / mapScaleY & 2047) >> 11;
        int climb = mapOriginY + (mapCols[player.x] * player.progress >> 10);
        int offsetNear = ((BitReader.sinTable[512 - camY & 2047] << 13) / mapScaleX >> 12) + cameraZ;
        int offsetFar = ((BitReader.sinTable[512 - camY & 2047] << 13) / mapScaleY >> 12) + cameraZ;
        // Grid scroll combines the base offset, the climb scaled by the map scale, and the pitch
        // cosine term plus cameraZ.
        gridScrollX = gridW + (climb << 2) / mapScaleX + offsetNear;
        gridScrollY = gridH + (climb << 2) / mapScaleY + offsetFar;
        updateShake(delta);
        updateTimers(delta);
        if (gameMode == 5) {
            // In mode 5, playback starts once, on the frame the player's phase changes to 2.
            if (player.phase == 2 && player.phase != player.lastPhase) {
                startPlayback();
            }

            // Stage settings 15 load when ball2 is inactive with entries pending and the player is
            // on a segment index divisible by 50.
            if (!ball2.active && ball2.pendingCount() > 0 && player.x % 50 == 0) {
                loadStageSettings(15);
            }
        }
    }
}
