/*
 * Draws one frame of a pseudo-3D road scene into the shared screenGraphics. drawRoad first walks
 * eight segments ahead of the camera and stores each segment start's camera-relative position,
 * screen edge, width and perspective scale in per-slot arrays. A front-to-back pass then fills the
 * road surface and side structures, narrows a horizontal clip window as it goes, and records that
 * window per slot. Background layers fill only what is left of that window. Actors are then
 * queued, and a back-to-front pass draws banners, gap frames, shapes, walls, sprites and actors,
 * each clipped to its slot's recorded window so nearer road hides farther things. All state is in
 * static fields, so the projection arrays must be filled before either drawing pass reads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * drawRoad issues every draw call through this context and repeatedly resets and narrows its
     * clip within one frame.
     */
    static Graphics screenGraphics;
    /**
     * While this is 2 or 3, drawRoad does not queue actorE, actorA, actorD or actorB; the player
     * is queued in every state.
     */
    static int gameState;
    static int progress;
    static boolean paused;
    static int soundIndex;
    /**
     * Numerator of the perspective scale: a point at depth z gets scale (focalLength << 12) / z, a
     * 12-bit fixed-point factor applied to x and y.
     */
    static int focalLength;
    /**
     * Negated to give the eye height before the player's rise and heightOffset are subtracted.
     */
    private static int cameraHeight;
    /**
     * Added to 640 in the sprite scale numerator, so raising it enlarges every roadside sprite at
     * the same depth.
     */
    static int spriteScaleBias;
    /**
     * Read by drawRoad as the heading of the first visible segment; each later segment adds its
     * own angleStep entry to it.
     */
    private static int dialogMode;
    /**
     * Subtracted from each segment's glyphHeights entry to give the pitch used when stepping and
     * when computing the player's rise.
     */
    private static int baseAngle;
    /**
     * Index of the first visible road segment; both road passes start here and wrap to 0 at
     * segmentCount.
     */
    private static int dialogTimer;
    /**
     * Negated to give the depth of the first segment start relative to the camera.
     */
    static int stepCounter;
    /**
     * Negated to give the lateral start of the road centre; it also sets how far an over-wide road
     * row is shifted sideways.
     */
    private static int cameraX;
    private static int heightOffset;
    /**
     * horizonY is the screen row that height zero projects to; greater heights project above it.
     */
    static int viewY;
    static int viewZ;
    static int horizonY;
    private static Image logo;
    private static Image groundImage;
    /**
     * Horizontal wrap offset of the logo layer in the 208-pixel-wide view; the layer is drawn as
     * two pieces split at this column.
     */
    private static int logoScroll;
    /**
     * Top row of the logo layer; the band from row 36 down to it is filled with colorBase.
     */
    private static int logoY;
    /**
     * Horizontal wrap offset of groundImage, used the same way as logoScroll.
     */
    private static int cardWidth;
    private static int groundY;
    /**
     * Vertical offset of the centre the speed lines radiate from (row 114 plus this), also
     * shortening each line as it grows.
     */
    private static int linesOffsetY;
    private static int colorBase;
    private static int colorMid;
    private static int colorLow;
    private static int colorAlt;
    /**
     * Depth where fog starts; fog weight rises linearly from 0 there to 256 at depth 8192, so this
     * must stay below 8192 or the fog division fails.
     */
    private static int fogStart;
    /**
     * Two sets of two-row road tiles, picked by segment parity; tile i is used for row widths 22 +
     * 8*i through 29 + 8*i.
     */
    private static Image[][] buttonImages;
    /**
     * colorCellA and colorCellB alternate by segment parity as the base color of the ground beside
     * the road.
     */
    private static int colorCellA;
    private static int colorCellB;
    /**
     * Half the road width in world units; the road spans from centre minus cellWidth to centre
     * plus cellWidth.
     */
    static int cellWidth;
    private static int colorTop;
    private static int colorBottom;
    private static int colorLeft;
    /**
     * Number of lanes each road row is divided into; lane-closure counts from segmentLanes are
     * measured against it and it is used as a divisor, so it must not be zero.
     */
    static byte difficulty;
    /**
     * Per-tile pixel width of one lane, indexed like the tile images, used to crop closed lanes
     * out of each road row.
     */
    private static short[] fontShorts;
    /**
     * Number of road segments; segment indexes wrap to 0 when they reach it.
     */
    static int segmentCount;
    /**
     * Per-segment heading change, added when stepping onto that segment.
     */
    static int[] angleStep;
    /**
     * Per-segment pitch before baseAngle is subtracted.
     */
    static int[] glyphHeights;
    /**
     * Per-segment lane closures: bits 2-3 count lanes closed from the left, bits 4-5 from the
     * right.
     */
    static byte[] segmentLanes;
    /**
     * Number of parts in each polygon shape, indexing the part arrays in groupData.
     */
    private static byte[] shapePartCounts;
    /**
     * Shape parts: element 0 selects color, rectangle, triangle or line, and the rest hold that
     * part's values.
     */
    private static short[][][] groupData;
    /**
     * patternWidths gives the world-unit shoulder width of each side pattern, intGrid its two
     * parity colors and patternSides which sides it has (bit 0 left, bit 1 right).
     */
    private static int[] patternWidths;
    private static int[][] intGrid;
    private static byte[] patternSides;
    /**
     * Sprite data: base height per type, type and lateral offset per sprite index.
     */
    static int[] spriteBaseHeights;
    static byte[] spriteTypes;
    static short[] objectOffsetX;
    /**
     * Per-segment object word: top four bits select sprite, wall or shape, bit 0x800 mirrors it,
     * and the low 11 bits index the object.
     */
    static short[] objectFlags;
    /**
     * Per-segment flags: bits 0xc0 select walled, patterned-shoulder or gap kind, low bits hold
     * sides or pattern index, 0x10 closes a gap with a frame and 0x20 restarts side outlines.
     */
    static byte[] segmentFlags;
    /**
     * Per-slot arrays, slot 0 nearest: drawSegment holds the segment index, segmentX/Z/Y the
     * camera-relative start point and the next three the direction vector of that step.
     */
    private static int[] drawSegment;
    static int[] segmentX;
    static int[] segmentZ;
    static int[] segmentY;
    static int[] colorTable;
    static int[] edgeY;
    static int[] edgeW;
    /**
     * Perspective scale per slot; 0 marks a slot whose start was not projected, and shape parts
     * test for it before using a slot.
     */
    private static int[] hpValues;
    /**
     * Clip bottom, left and width recorded per slot by the front-to-back pass; slot 8 holds what
     * remains after the road for the background.
     */
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    /**
     * Per-slot entry counts for actorGrid and actorGridB, cleared at the start of each frame's
     * projection loop.
     */
    private static short[] actorCounts;
    private static Actor[][] actorGrid;
    private static short[] bulletTimers;
    private static Actor[][] actorGridB;
    /**
     * Highest screen row the road surface has reached so far; the background and ground fill stop
     * at it.
     */
    private static int roadTop;
    /**
     * Screen x of the road's left edge per slot.
     */
    static int[] heightMap;
    /**
     * Screen row of each slot's start, rounded up to an even row.
     */
    private static int[] colCounts;
    /**
     * Projected road width per slot; 0 means the slot is not visible.
     */
    static int[] frameIndexes;
    /**
     * Wall geometry and shades: wallOffset is the gap beyond the road edge, the three shades are
     * blend weights for front, dark side and light side, and the arrays are indexed by wall
     * number.
     */
    private static int wallOffset;
    private static int wallFrontShade;
    private static int wallDarkShade;
    private static int wallLightShade;
    private static int[] wallColors;
    private static short[] wallWidths;
    private static short[] wallHeights;
    /**
     * Colors of gap structures, alternating by segment parity for the edge and fill.
     */
    private static int colorEdge;
    private static int colorFill;
    private static int colorLine;
    private static int colorGlow;
    private static int colorDim;
    /**
     * Gap structure sizes: gapDepth is the world height of the opening top, gapHeight the side
     * frame width as a fraction of 1024 of the opening, gapWidth the frame top height relative to
     * gapDepth.
     */
    private static int gapHeight;
    private static int gapWidth;
    private static int gapDepth;
    /**
     * Parity colors for walled segments, fogged toward colorAlt.
     */
    private static int colorHover;
    private static int colorPress;
    static Actor player;
    static Actor actorA;
    static Actor actorB;
    static Actor actorC;
    static Actor actorD;
    static Actor actorE;
    static Actor[] actors;
    /**
     * While set, the actors array is not queued and the speed-line and car overlays are skipped.
     */
    static boolean exploded;
    /**
     * Five speed lines: element 0 is an angle in the 2048-step table, element 1 adds to the line
     * length.
     */
    private static int[][] birdPositions;
    /**
     * Sideways skew of the speed-line ends, a tenth of the lateral drift between slots 0 and 3 so
     * the lines lean with the road curve.
     */
    private static int lineShiftX;
    static int animTick;
    /**
     * Screen pan; drawing that must cover the whole view is offset by -cameraPanX, and cameraPanY
     * bands outside the view are filled with flat colors.
     */
    private static int cameraPanX;
    private static int cameraPanY;
    /**
     * Car outline vertices as x, y, height triples, and for each of eight animation frames the
     * vertex indexes to draw.
     */
    private static int[] carPoints;
    private static int[][] carFrames;

    // ===================== ROAD RENDERING =====================
    private static void drawRoad() {
        // Far end of the last step; after the loop it is the end of slot 7, which becomes slot 8
        // when still in front of the camera.
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int segIdx = dialogTimer;
        int heading = dialogMode;
        int pitch = glyphHeights[segIdx] - baseAngle;
        int rx = -cameraX;
        int rz = -stepCounter;
        int eyeY = -cameraHeight;
        // Player rise along the road: distance times the 512-offset lookup of its segment's pitch,
        // scaled down by 12 bits from the table's fixed-point range.
        int playerRise = player.distance * Trig.sinTable[512 - (glyphHeights[player.segment] - baseAngle) & 0x7ff] >> 12;
        // When the player is past the first visible segment, one full segment length (1 << 10,
        // matching each step below) is added at the first segment's pitch.
        if (player.segment != dialogTimer) {
            playerRise += Trig.sinTable[512 - (glyphHeights[dialogTimer] - baseAngle) & 0x7ff] << 10 >> 12;
        }
        // Camera-relative road height at slot 0, so the road drops as the player rises.
        int ry = eyeY - (playerRise + heightOffset);
        // Road width in world units, projected per slot into frameIndexes.
        int roadWidth = cellWidth << 1;
        int ez = 0;
        int seg;
        // project the start of each of the 8 visible road segments
        for (seg = 0; seg < 8; seg++) {
            actorCounts[seg] = 0;
            bulletTimers[seg] = 0;
            // Direction of this segment from heading and pitch, table values indexed modulo 2048
            // by the 0x7ff mask; ez mixes heading and pitch, ey comes from pitch alone.
            int ex = -Trig.sinTable[512 - heading & 0x7ff];
            ez = Trig.sinTable[heading & 0x7ff] * Trig.sinTable[pitch & 0x7ff] >> 12;
            short ey = Trig.sinTable[512 - pitch & 0x7ff];
            // Slot start is stored before stepping, so slot n holds where segment n begins.
            drawSegment[seg] = segIdx;
            segmentX[seg] = rx;
            segmentZ[seg] = rz;
            segmentY[seg] = ry;
            colorTable[seg] = ex;
            edgeY[seg] = ez;
            edgeW[seg] = ey;
            // Left edge of the road at the segment start; road centre minus cellWidth.
            int startX = rx - cellWidth;
            int startZ = rz;
            int startY = ry;
            // Each step adds a quarter of the table-scale direction, so a segment is about 1024
            // world units long.
            rx += ex >> 2;
            rz += ez >> 2;
            ry += ey >> 2;
            endX = rx - cellWidth;
            endZ = rz;
            endY = ry;
            // Width and scale start at 0 so a slot whose far end is behind the near plane at depth
            // 500 stays invisible.
            frameIndexes[seg] = 0;
            hpValues[seg] = 0;
            if (endZ >= 500) {
                // clip the near end of the segment to the near plane
                if (startZ < 500) {
                    // Linear clip to depth 500; e.g. startZ 300, endZ 1300, startX 0, endX 200
                    // gives 200*200/1000 = 40, so startX becomes 40.
                    startX = (endX - startX) * (500 - startZ) / (endZ - startZ) + startX;
                    startY = (endY - startY) * (500 - startZ) / (endZ - startZ) + startY;
                    startZ = 500;
                }
                // Example: focalLength 256 and depth 1024 give scale 1024, so a point 400 units
                // right lands at 104 + 100 = 204.
                int scale = (focalLength << 12) / startZ;
                int sy = horizonY - (startY * scale >> 12);
                int sx = 104 + (startX * scale >> 12);
                int ww = roadWidth * scale >> 12;
                // Rounds the row up to even, e.g. 57 becomes 58 and 58 stays 58, since road rows
                // are drawn two at a time.
                int fixY = sy + 1 & ~1;
                // Narrow rows are widened to the smallest tile width and recentred; e.g. width 16
                // moves sx by (16-22)>>1 = -3.
                if (ww < 22) {
                    sx += ww - 22 >> 1;
                    ww = 22;
                } else if (ww > 518) {
                    int excess = ww - 518;
                    sx += (excess >> 1) + excess * cameraX / (cellWidth << 1);
                    ww = 518;
                }
                heightMap[seg] = sx;
                colCounts[seg] = fixY;
                frameIndexes[seg] = ww;
                hpValues[seg] = scale;
            }
            segIdx++;
            if (segIdx >= segmentCount) {
                segIdx = 0;
            }
            // Heading advances by the next segment's angleStep after the index wraps, so the
            // change applies from the start of that segment.
            heading += angleStep[segIdx];
            pitch = glyphHeights[segIdx] - baseAngle;
        }
        // Slot 8 is the far end of slot 7; it stays width 0 unless projected here, which ends the
        // front-to-back pass after slot 7.
        frameIndexes[seg] = 0;
        hpValues[seg] = 0;
        // Projected only when the end is past the near plane and the last step still moves away
        // from the camera; no upper width cap is applied here.
        if (endZ >= 500 && ez > 0) {
            int scale = (focalLength << 12) / endZ;
            int sy = horizonY - (endY * scale >> 12);
            int sx = 104 + (endX * scale >> 12);
            int ww = roadWidth * scale >> 12;
            int fixY = sy + 1 & ~1;
            segmentX[seg] = rx;
            segmentZ[seg] = rz;
            segmentY[seg] = ry;
            if (ww < 22) {
                sx += ww - 22 >> 1;
                ww = 22;
            }
            heightMap[seg] = sx;
            colCounts[seg] = fixY;
            frameIndexes[seg] = ww;
            hpValues[seg] = scale;
        }
        resetClip();
        int lastFlipL = 0;
        int lastFlipR = 0;
        int shoulderLeftX = 0;
        int shoulderRightX = 0;
        int outlinePass = 0;
        int hasLeftEdge = 0;
        int hasRightEdge = 0;
        int drawSeg = dialogTimer;
        // Road fill starts at row 184, the bottom of the 36–184 view band, and moves up.
        roadTop = 184;
        int y = 184;
        // Horizontal clip window for the rest of the road, starting as the full 208-pixel view
        // shifted by the pan.
        int clipL = 0 - cameraPanX;
        int clipW = 208;
        int clipR = clipL + 208;
        screenGraphics.setColor(16711680);
        resetClip();
        // draw the road surface front to back, narrowing the horizontal clip as it goes
        for (int c = 0; c < 8; c++) {
            int leftDone = 0;
            int rightDone = 0;
            // A slot is drawn only when both its start and end were projected.
            if (frameIndexes[c] != 0 && frameIndexes[c + 1] != 0) {
                // The slot's clip is recorded before this slot narrows it, so scenery drawn in
                // this slot is clipped only by nearer road.
                clipBottom[c] = y;
                clipLeft[c] = clipL;
                clipWidth[c] = clipW;
                int leftX = heightMap[c];
                int minusY1 = colCounts[c];
                int d1 = frameIndexes[c];
                int leftXR = heightMap[c + 1];
                int minusY2 = colCounts[c + 1];
                int d2 = frameIndexes[c + 1];
                int flipStateL = segmentLanes[drawSeg] >> 2 & 3;
                int flipStateR = segmentLanes[drawSeg] >> 4 & 3;
                int pointLX;
                int pointRX;
                int widthGrow;
                int slope;
                // Three cases: no closed lanes keeps full edges; closures reaching difficulty
                // collapse the road to its centre with zero width; otherwise edges move in by
                // whole lanes.
                if (flipStateL <= 0 && flipStateR <= 0) {
                    pointLX = leftX;
                    pointRX = leftXR;
                    widthGrow = d1;
                    slope = d2;
                } else if (flipStateL + flipStateR >= difficulty) {
                    pointLX = leftX + (d1 >> 1);
                    pointRX = leftXR + (d2 >> 1);
                    widthGrow = 0;
                    slope = 0;
                } else {
                    // Example: width 120, difficulty 4, one lane closed each side gives lane width
                    // 30, left edge +30 and width 120 - 60 = 60.
                    int rl = d1 / difficulty;
                    int rr = d2 / difficulty;
                    int dl = rl * flipStateL;
                    int dr = rr * flipStateL;
                    pointLX = leftX + dl;
                    widthGrow = d1 - (dl + rl * flipStateR);
                    pointRX = leftXR + dr;
                    slope = d2 - (dr + rr * flipStateR);
                }
                // A change in lane closures restarts side outlines so their corners are taken from
                // this slot.
                if (flipStateL != lastFlipL || flipStateR != lastFlipR) {
                    outlinePass = 0;
                }
                lastFlipL = flipStateL;
                lastFlipR = flipStateR;
                byte flags = segmentFlags[drawSeg];
                // Skips slots that start above row 36 or end below row 184, but the segment index
                // still advances.
                if (minusY1 >= 36 && minusY2 <= 184) {
                    // Fog weight 0–256; e.g. fogStart 4096 and depth 6144 give (2048 << 8) / 4096
                    // = 128.
                    int fogEz = segmentZ[c];
                    int fogB;
                    if (fogEz > fogStart) {
                        fogB = (fogEz - fogStart << 8) / (8192 - fogStart);
                    } else {
                        fogB = 0;
                    }
                    // Walled kind: side fills run from row 36 down to roadTop outside the road
                    // edges and shrink the clip window so farther content stays inside the
                    // opening.
                    if ((flags & 0xc0) == 128) {
                        // Which sides are walled is taken only on the first slot of an outline run
                        // and kept while the run lasts.
                        if (outlinePass == 0) {
                            hasLeftEdge = (flags & 1) != 0 ? 1 : 0;
                            hasRightEdge = (flags & 2) != 0 ? 1 : 0;
                        }
                        int col = (drawSeg & 1) == 0 ? colorHover : colorPress;
                        int fillColor = blendColor(colorAlt, col, fogB);
                        screenGraphics.setColor(fillColor);
                        int fillBottom = roadTop;
                        if (hasLeftEdge != 0) {
                            int spanStart;
                            int spanEnd;
                            // The span covers the wider of the two edge positions; when the edge
                            // moves right going away, this slot's own clip is pulled in too.
                            if (pointLX < pointRX) {
                                spanStart = pointLX;
                                spanEnd = pointRX;
                            } else {
                                spanStart = pointRX;
                                spanEnd = pointLX;
                                if (pointLX > clipL) {
                                    clipWidth[c] += clipLeft[c] - spanEnd;
                                    clipLeft[c] = spanEnd;
                                }
                            }
                            if (spanEnd > clipR) {
                                spanEnd = clipR;
                            }
                            if (spanEnd > clipL) {
                                // The first slot of a run, and slot 0, extends the fill to the
                                // screen edge.
                                if (outlinePass == 0 || c == 0) {
                                    spanStart = 0 - cameraPanX;
                                }
                                if (spanStart < clipL) {
                                    spanStart = clipL;
                                }
                                screenGraphics.fillRect(spanStart, 36, spanEnd - spanStart, fillBottom - 36);
                                // Clip window now starts at the wall's inner edge.
                                clipW += clipL - spanEnd;
                                clipL = spanEnd;
                            }
                            leftDone = 1;
                        }
                        if (hasRightEdge != 0) {
                            int spanEnd = pointLX + widthGrow;
                            int spanStart;
                            if ((spanStart = pointRX + slope) > spanEnd) {
                                int tmp = spanEnd;
                                spanEnd = spanStart;
                                spanStart = tmp;
                                // When the right edge moves left going away, this slot's clip
                                // width is cut at the wall.
                                if (tmp < clipR) {
                                    clipWidth[c] = spanStart - clipLeft[c];
                                }
                            }
                            if (spanStart < clipL) {
                                spanStart = clipL;
                            }
                            if (spanStart < clipR) {
                                if (outlinePass == 0 || c == 0) {
                                    spanEnd = 208 - cameraPanX;
                                }
                                if (spanEnd > clipR) {
                                    spanEnd = clipR;
                                }
                                screenGraphics.fillRect(spanStart, 36, spanEnd - spanStart, fillBottom - 36);
                                clipW = spanStart - clipL;
                            }
                            rightDone = 1;
                        }
                        outlinePass = 1;
                    }
                    // Right clip bound is recomputed after any narrowing above.
                    clipR = clipL + clipW;
                    // The far end is lower on screen than the near end, so this slot's surface is
                    // hidden; only clipBottom is raised to its near row.
                    if (minusY1 < minusY2) {
                        if (minusY1 < y) {
                            y = minusY1 + 1;
                        }
                        clipBottom[c] = y;
                    } else if (minusY1 >= minusY2) {
                        // Road rows are drawn from the near row upward, clamped at least two rows
                        // above roadTop and above row 184 so nothing already drawn is overpainted.
                        int row = minusY1;
                        if (minusY1 >= roadTop) {
                            row = roadTop - 2;
                        } else if (row >= 184) {
                            row = 182;
                        }
                        if (minusY2 < 36) {
                            minusY2 = 36;
                        }
                        // Drawn only when at least one row is visible and the clip window is not
                        // empty.
                        if (row >= minusY2 && clipWidth[c] > 0) {
                            int cellColor = (drawSeg & 1) == 0 ? colorCellA : colorCellB;
                            int groundCol = blendColor(colorLow, cellColor, fogB);
                            // Patterned-shoulder kind: shoulders of patternWidths[patIdx] world
                            // units are drawn outside the chosen sides, fading toward colorAlt.
                            if ((flags & 0xc0) == 64) {
                                int patIdx = flags & 0xf;
                                int patColor = intGrid[patIdx][drawSeg & 1];
                                int baseCol = blendColor(colorAlt, patColor, fogB);
                                int patW = patternWidths[patIdx];
                                int nextScale = hpValues[c + 1];
                                // Shoulder start points come from this slot only on the first slot
                                // of a run; later slots continue from the previous far edge.
                                if (outlinePass == 0) {
                                    hasLeftEdge = 0;
                                    hasRightEdge = 0;
                                    byte sides = patternSides[patIdx];
                                    int scaledPatW = patW * hpValues[c] >> 12;
                                    if ((sides & 1) != 0) {
                                        shoulderLeftX = pointLX - scaledPatW;
                                        hasLeftEdge = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        shoulderRightX = pointLX + widthGrow + scaledPatW;
                                        hasRightEdge = 1;
                                    }
                                    outlinePass = 1;
                                }
                                // Shoulder width at the far end, scaled by the next slot's scale.
                                int scRN = patW * nextScale >> 12;
                                int leftLimit = 0;
                                if (hasLeftEdge != 0) {
                                    int oldL = shoulderLeftX;
                                    int newL;
                                    // The far shoulder edge becomes the near edge of the next slot
                                    // in the run.
                                    shoulderLeftX = newL = pointRX - scRN;
                                    int farEdge = newL;
                                    int nearEdge = oldL;
                                    int nearEdgeY = minusY1;
                                    int cornerX;
                                    int cornerY;
                                    int innerX;
                                    // When the shoulder widens going away, its near corner is
                                    // clipped to clipL by interpolating the row where the slanted
                                    // edge meets it.
                                    if (farEdge > nearEdge) {
                                        if (nearEdge < clipL) {
                                            nearEdgeY = minusY2 + (minusY1 - minusY2) * (clipL - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = clipL;
                                        }
                                        cornerX = nearEdge;
                                        cornerY = minusY2;
                                        innerX = farEdge;
                                    } else {
                                        if (farEdge < clipL) {
                                            farEdge = clipL;
                                        }
                                        cornerX = farEdge;
                                        cornerY = minusY1;
                                        innerX = nearEdge;
                                    }
                                    int max;
                                    // Only drawn when the road's left edge is right of clipL;
                                    // ground fills from the corner to the road, a triangle draws
                                    // the slant and a rectangle fills from clipL to the corner.
                                    if ((max = Math.max(pointLX + 4, pointRX + 4)) > clipL) {
                                        if (max > innerX) {
                                            screenGraphics.setColor(groundCol);
                                            screenGraphics.fillRect(cornerX, minusY2, max - cornerX, minusY1 - minusY2);
                                        }
                                        screenGraphics.setColor(baseCol);
                                        if (innerX > clipL) {
                                            screenGraphics.fillTriangle(nearEdge, nearEdgeY, farEdge, minusY2, cornerX, cornerY);
                                        }
                                        if (cornerX > clipL) {
                                            screenGraphics.fillRect(clipL, minusY2, cornerX - clipL, minusY1 - minusY2);
                                        }
                                    }
                                    leftDone = 1;
                                    // Right-side ground fill starts no further left than this, so
                                    // it never paints over the left shoulder.
                                    leftLimit = Math.max(pointLX, pointRX);
                                }
                                if (hasRightEdge != 0) {
                                    int oldR = shoulderRightX;
                                    int newR;
                                    shoulderRightX = newR = pointRX + slope + scRN;
                                    int farEdge = newR;
                                    int nearEdge = oldR;
                                    int nearEdgeY = minusY1;
                                    int cornerX;
                                    int innerX;
                                    int cornerY;
                                    if (farEdge < nearEdge) {
                                        // Mirror of the left case, clipped against clipR.
                                        if (nearEdge > clipR) {
                                            nearEdgeY = minusY2 + (minusY1 - minusY2) * (clipR - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = clipR;
                                        }
                                        cornerX = nearEdge;
                                        innerX = farEdge;
                                        cornerY = minusY2;
                                    } else {
                                        if (farEdge > clipR) {
                                            farEdge = clipR;
                                        }
                                        cornerX = farEdge;
                                        innerX = nearEdge;
                                        cornerY = minusY1;
                                    }
                                    int min;
                                    if ((min = Math.min(pointLX + widthGrow - 4, pointRX + slope - 4)) < clipR) {
                                        if (min < innerX) {
                                            screenGraphics.setColor(groundCol);
                                            if (min < leftLimit) {
                                                min = leftLimit;
                                            }
                                            screenGraphics.fillRect(min, minusY2, cornerX - min, minusY1 - minusY2);
                                        }
                                        screenGraphics.setColor(baseCol);
                                        if (innerX < clipR) {
                                            screenGraphics.fillTriangle(nearEdge, nearEdgeY, farEdge, minusY2, cornerX, cornerY);
                                        }
                                        if (cornerX < clipR) {
                                            screenGraphics.fillRect(cornerX, minusY2, clipR - cornerX, minusY1 - minusY2);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }
                            // Sides without shoulders get plain ground from the clip edge to 4
                            // pixels inside the road edge, letting the road rows overlap it.
                            if (leftDone == 0) {
                                int min = Math.min(Math.max(pointLX, pointRX) + 4, clipR);
                                if (clipL < min) {
                                    screenGraphics.setColor(groundCol);
                                    screenGraphics.fillRect(clipL, minusY2, min - clipL, minusY1 - minusY2);
                                }
                            }
                            if (rightDone == 0) {
                                int max = Math.max(Math.min(pointLX + widthGrow, pointRX + slope) - 4, clipL);
                                if (clipR > max) {
                                    screenGraphics.setColor(groundCol);
                                    screenGraphics.fillRect(max, minusY2, clipR - max, minusY1 - minusY2);
                                }
                            }
                            // 16.16 fixed-point edge position and width, stepped two rows at a time
                            int rateL = (leftXR - leftX << 16) / (minusY2 - minusY1 - 1);
                            int rateW = (d2 - d1 << 16) / (minusY2 - minusY1 - 1);
                            int rowX = (leftX << 16) + (row - minusY1) * rateL;
                            int rowW = (d1 << 16) + (row - minusY1) * rateW;
                            int stepL = rateL << 1;
                            int stepW = rateW << 1;
                            // A road collapsed by closed lanes draws no rows and just marks its
                            // far row as the new top.
                            if (flipStateL + flipStateR < difficulty) {
                                Image[] images = buttonImages[drawSeg & 1];
                                while (row >= minusY2) {
                                    int rowWidth = rowW >> 16;
                                    // Tile by width; e.g. width 60 gives (60-22)>>3 = 4.
                                    int tileIdx = rowWidth - 22 >> 3;
                                    int width = images[tileIdx].getWidth();
                                    // The tile is centred on the row, then closed left lanes are
                                    // skipped in the source and closed right lanes cut from the
                                    // used width.
                                    int startX = (rowX >> 16) - (width - rowWidth >> 1);
                                    int srcX = fontShorts[tileIdx] * flipStateL;
                                    int destX = startX + srcX;
                                    int usedW = width - (srcX + fontShorts[tileIdx] * flipStateR);
                                    int overlap;
                                    // Crop to this slot's recorded clip on the left by moving the
                                    // source start; the right overflow is cut from the width.
                                    if ((overlap = destX - clipLeft[c]) < 0) {
                                        usedW += overlap;
                                        srcX -= overlap;
                                        destX = clipLeft[c];
                                    }
                                    int overflow;
                                    if ((overflow = clipLeft[c] + clipWidth[c] - (destX + usedW)) < 0) {
                                        usedW += overflow;
                                    }
                                    if (usedW > 0) {
                                        // Anchor 20 is Graphics.TOP | Graphics.LEFT; each call
                                        // draws a two-row strip.
                                        screenGraphics.drawRegion(images[tileIdx], srcX, 0, usedW, 2, 0, destX, row, 20);
                                    }
                                    row -= 2;
                                    rowX -= stepL;
                                    rowW -= stepW;
                                }
                                // The loop leaves row two above the last drawn strip, so adding 2
                                // gives the topmost road row.
                                roadTop = row + 2;
                            } else {
                                roadTop = minusY2;
                            }
                        }
                    }
                }
                drawSeg++;
                if (drawSeg >= segmentCount) {
                    drawSeg = 0;
                }
                // Flag 0x20 ends the current outline run after this slot.
                if ((flags & 0x20) != 0) {
                    outlinePass = 0;
                }
            } else {
                drawSeg++;
                if (drawSeg >= segmentCount) {
                    drawSeg = 0;
                }
            }
        }
        // Slot 8 keeps the clip left after all road slots, used for the background.
        clipLeft[8] = clipL;
        clipWidth[8] = clipW;
        resetClip();
        int height = groundImage.getHeight();
        int groundBottom;
        // Ground layer is cut so it ends at roadTop.
        if ((groundBottom = groundY + height) > roadTop) {
            height = roadTop - groundY;
            groundBottom = roadTop;
        }
        // Background is skipped entirely when the road closes the whole window.
        if (clipWidth[8] > 0) {
            resetClip();
            // Fills the strip uncovered by vertical pan, above or below the view band.
            if (cameraPanY > 0) {
                screenGraphics.setColor(colorBase);
                screenGraphics.fillRect(0 - cameraPanX, 36 - cameraPanY, 208, cameraPanY);
            } else if (cameraPanY < 0) {
                screenGraphics.setColor(colorLeft);
                screenGraphics.fillRect(0 - cameraPanX, 184, 208, -cameraPanY);
            }
            screenGraphics.clipRect(clipLeft[8], 36, clipWidth[8], 148);
            int logoHeight = logo.getHeight();
            int logoBottom;
            // Logo layer is likewise cut at roadTop.
            if ((logoBottom = logoY + logoHeight) > roadTop) {
                logoHeight = roadTop - logoY;
                logoBottom = roadTop;
            }
            if (logoY > 36) {
                screenGraphics.setColor(colorBase);
                screenGraphics.fillRect(0 - cameraPanX, 36, 208, Math.min(logoY, roadTop) - 36);
            }
            // colorMid fills between the logo and ground layers; if the ground starts above the
            // logo's end, the logo is cut there instead.
            if (logoBottom < groundBottom) {
                screenGraphics.setColor(colorMid);
                fillClipped(0 - cameraPanX, logoBottom, 208, groundBottom - logoBottom);
            } else {
                logoHeight = groundBottom - logoY;
            }
            // horizontally wrapping background layers
            if (logoHeight > 0) {
                // Two pieces wrap the layer; e.g. logoScroll 50 draws source 0–158 at x 50 and
                // source 158–208 at x 0.
                screenGraphics.drawRegion(logo, 0, 0, 208 - logoScroll, logoHeight, 0, logoScroll - cameraPanX, logoY, 0);
                screenGraphics.drawRegion(logo, 208 - logoScroll, 0, logoScroll, logoHeight, 0, -cameraPanX, logoY, 0);
            }
            if (height > 0) {
                screenGraphics.drawRegion(groundImage, 0, 0, 208 - cardWidth, height, 0, cardWidth - cameraPanX, groundY, 0);
                screenGraphics.drawRegion(groundImage, 208 - cardWidth, 0, cardWidth, height, 0, -cameraPanX, groundY, 0);
            }
            // Any gap between the ground layer and the road is filled with colorLow.
            if (groundBottom < roadTop) {
                screenGraphics.setColor(colorLow);
                screenGraphics.fillRect(0 - cameraPanX, groundBottom, 208, roadTop - groundBottom);
            }
        }
        // Actors are queued after the road pass and after the per-slot counts were cleared in the
        // projection loop, before the back-to-front pass reads them.
        if (!exploded) {
            for (int k = 0; k < actors.length; k++) {
                insertActor(actors[k]);
            }
        }
        if (gameState != 2 && gameState != 3) {
            insertActor(actorE);
        }
        if (gameState != 2 && gameState != 3) {
            insertActor(actorA);
        }
        if (gameState != 2 && gameState != 3) {
            insertActor(actorD);
        }
        if (gameState != 2 && gameState != 3) {
            insertActor(actorB);
        }
        // The player is queued last and in every state.
        insertActor(player);
        int gapLeft = 0;
        int gapRight = 0;
        int gapTop = 0;
        int gapOpen = 0;
        // Example: slot 3 centre 300 units right of slot 0 gives a skew of 30 pixels.
        lineShiftX = (segmentX[3] - segmentX[0]) / 10;
        // draw scenery and actors back to front
        for (int c = 7; c >= 0; c--) {
            resetClip();
            screenGraphics.clipRect(clipLeft[c], 36, clipWidth[c], clipBottom[c] - 36);
            int segment = drawSegment[c];
            int baseX = segmentX[c];
            int baseZ = segmentZ[c];
            int baseY = segmentY[c];
            int scale = hpValues[c];
            int fog;
            if (baseZ > fogStart) {
                fog = (baseZ - fogStart << 8) / (8192 - fogStart);
            } else {
                fog = 0;
            }
            // checkered banner over the first segment
            if (segment == 0 && baseZ > 500) {
                int topY3d = baseY + 800;
                int bottomY3d = baseY + 500;
                int flagLeft;
                int flagRight = (flagLeft = heightMap[c]) + frameIndexes[c];
                int flagTop = horizonY - (topY3d * scale >> 12);
                int flagBottom = horizonY - (bottomY3d * scale >> 12);
                for (int row = 0; row < 2; row++) {
                    int shade = row & 1;
                    for (int col = 0; col < 8; col++) {
                        if (shade == 0) {
                            screenGraphics.setColor(0);
                        } else {
                            screenGraphics.setColor(16777215);
                        }
                        fillClipped(((flagRight - flagLeft) * col >> 3) + flagLeft, ((flagBottom - flagTop) * row >> 1) + flagTop,
                                (flagRight - flagLeft >> 3) + 1, (flagBottom - flagTop >> 1) + 1);
                        // Shade toggles each cell and starts from the row parity, giving a
                        // checkerboard.
                        shade = shade + 1 & 1;
                    }
                }
                screenGraphics.setColor(0);
                screenGraphics.drawLine(flagLeft, flagTop, flagLeft, colCounts[c]);
                screenGraphics.drawLine(flagRight, flagTop, flagRight, colCounts[c]);
            }
            // Pending effect of actorC is drawn at slot 2, between farther and nearer scenery.
            if (actorC.pendingEffect && c == 2) {
                actorC.drawEffect();
            }
            byte segFlags;
            // Gap kind: consecutive flagged segments form a chain; the farther segment's opening,
            // kept in gapLeft, gapRight and gapTop, is joined to this one.
            if ((segFlags = segmentFlags[segment]) != 0 && (segFlags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                // Slot 0 uses the full view so the opening reaches the screen edges.
                if (c == 0) {
                    left = 0 - cameraPanX;
                    right = 208 - cameraPanX;
                    top = 36;
                } else {
                    right = (left = heightMap[c]) + frameIndexes[c];
                    top = horizonY - ((baseY + gapDepth) * scale >> 12);
                }
                // Fills the band above the farther opening and the side columns between the two
                // openings down to the farther slot's road row.
                if (gapOpen != 0) {
                    int edgeColor;
                    int fillColor;
                    if ((segment & 1) == 0) {
                        edgeColor = colorEdge;
                        fillColor = colorFill;
                    } else {
                        edgeColor = colorLine;
                        fillColor = colorGlow;
                    }
                    if (fog > 0) {
                        edgeColor = blendColor(colorAlt, edgeColor, fog);
                        fillColor = blendColor(colorAlt, fillColor, fog);
                    }
                    int nextTop = colCounts[c + 1];
                    screenGraphics.setColor(fillColor);
                    fillClipped(left, top, right - left, gapTop - top);
                    screenGraphics.setColor(edgeColor);
                    fillClipped(left, gapTop, gapLeft - left, nextTop - gapTop);
                    fillClipped(gapRight, gapTop, right - gapRight, nextTop - gapTop);
                }
                gapLeft = left;
                gapRight = right;
                gapTop = top;
                gapOpen = 1;
                // Flag 0x10 adds side posts and a top beam of colorDim around the opening and ends
                // the chain.
                if ((segFlags & 0x10) != 0) {
                    int frameW = (right - left) * gapHeight >> 10;
                    int baseLine = colCounts[c];
                    // Frame top sits above the opening by the road-to-opening height times
                    // gapWidth / gapDepth.
                    int frameTop = top - (baseLine - top) * gapWidth / gapDepth;
                    int frameColor = colorDim;
                    if (fog > 0) {
                        frameColor = blendColor(colorAlt, frameColor, fog);
                    }
                    screenGraphics.setColor(frameColor);
                    fillClipped(left - frameW, frameTop, frameW, baseLine - frameTop);
                    fillClipped(right, frameTop, frameW, baseLine - frameTop);
                    fillClipped(left, frameTop, right - left, top - frameTop);
                    gapOpen = 0;
                }
            } else {
                gapOpen = 0;
            }
            short objFlags;
            // Objects are drawn only past depth 500, which also keeps the sprite scale division
            // nonzero.
            if ((objFlags = objectFlags[segment]) != 0 && baseZ > 500) {
                // polygon shapes: color, rectangle, triangle and line parts
                if ((objFlags & 0xf000) == 12288 && c != 0 && c < 15) {
                    int flip = (objFlags & 0x800) != 0 ? 1 : 0;
                    int shape = objFlags & 0x7ff;
                    int color = 0;
                    for (int part = 0; part < shapePartCounts[shape]; part++) {
                        short[] ss;
                        // Part 0 sets the color for later parts, 1 fills a rectangle in this
                        // slot's space, 2 and 3 draw a triangle or line whose vertices may lie on
                        // later slots.
                        if ((ss = groupData[shape][part])[0] == 0) {
                            // Color from red, green and blue values in elements 1 to 3.
                            color = ss[3] + (ss[2] << 8) + (ss[1] << 16);
                            if (fog != 0) {
                                color = blendColor(colorAlt, color, fog);
                            }
                        } else if (ss[0] == 1) {
                            int x1;
                            int x0;
                            if (flip != 0) {
                                // Mirroring negates the x offset and swaps which corner is left.
                                x0 = (x1 = -ss[1] + baseX) - ss[3];
                            } else {
                                x1 = (x0 = ss[1] + baseX) + ss[3];
                            }
                            int y0;
                            int y1 = (y0 = ss[2] + baseY) + ss[4];
                            int sx0 = 104 + (x0 * scale >> 12);
                            int sx1 = 104 + (x1 * scale >> 12);
                            int sy1 = horizonY - (y1 * scale >> 12);
                            int sy0 = horizonY - (y0 * scale >> 12);
                            screenGraphics.setColor(color);
                            fillClipped(sx0, sy1, sx1 - sx0, sy0 - sy1);
                        } else if (ss[0] == 2) {
                            // The top bits of each height word give how many slots ahead the
                            // vertex lies; the low 13 bits are its height.
                            int seg0 = c + (ss[2] >> 14);
                            int seg1 = c + (ss[4] >> 14);
                            int seg2 = c + (ss[6] >> 14);
                            // Triangles need slots up to 7, lines up to 8; any unprojected slot
                            // has scale 0 and skips the part.
                            if (seg0 < 8 && seg1 < 8 && seg2 < 8) {
                                int scale0 = hpValues[seg0];
                                int scale1 = hpValues[seg1];
                                int scale2 = hpValues[seg2];
                                if (scale0 != 0 && scale1 != 0 && scale2 != 0) {
                                    int y0 = (ss[2] & 0x1fff) + segmentY[seg0];
                                    int y1 = (ss[4] & 0x1fff) + segmentY[seg1];
                                    int y2 = (ss[6] & 0x1fff) + segmentY[seg2];
                                    int x0;
                                    int x1;
                                    int x2;
                                    if (flip != 0) {
                                        x0 = -ss[1] + segmentX[seg0];
                                        x1 = -ss[3] + segmentX[seg1];
                                        x2 = -ss[5] + segmentX[seg2];
                                    } else {
                                        x0 = ss[1] + segmentX[seg0];
                                        x1 = ss[3] + segmentX[seg1];
                                        x2 = ss[5] + segmentX[seg2];
                                    }
                                    int sx0 = 104 + (x0 * scale0 >> 12);
                                    int sx1 = 104 + (x1 * scale1 >> 12);
                                    int sx2 = 104 + (x2 * scale2 >> 12);
                                    int sy0 = horizonY - (y0 * scale0 >> 12);
                                    int sy1 = horizonY - (y1 * scale1 >> 12);
                                    int sy2 = horizonY - (y2 * scale2 >> 12);
                                    screenGraphics.setColor(color);
                                    drawTriangle(sx0, sy0, sx1, sy1, sx2, sy2);
                                }
                            }
                        } else if (ss[0] == 3) {
                            int seg0 = c + (ss[2] >> 14);
                            int seg1 = c + (ss[4] >> 14);
                            if (seg0 <= 8 && seg1 <= 8) {
                                int scale0 = hpValues[seg0];
                                int scale1 = hpValues[seg1];
                                if (scale0 != 0 && scale1 != 0) {
                                    int y0 = (ss[2] & 0x1fff) + segmentY[seg0];
                                    int y1 = (ss[4] & 0x1fff) + segmentY[seg1];
                                    int x0;
                                    int x1;
                                    if (flip != 0) {
                                        x0 = -ss[1] + segmentX[seg0];
                                        x1 = -ss[3] + segmentX[seg1];
                                    } else {
                                        x0 = ss[1] + segmentX[seg0];
                                        x1 = ss[3] + segmentX[seg1];
                                    }
                                    int sx0 = 104 + (x0 * scale0 >> 12);
                                    int sx1 = 104 + (x1 * scale1 >> 12);
                                    int sy0 = horizonY - (y0 * scale0 >> 12);
                                    int sy1 = horizonY - (y1 * scale1 >> 12);
                                    screenGraphics.setColor(color);
                                    screenGraphics.drawLine(sx0, sy0, sx1, sy1);
                                }
                            }
                        }
                    }
                }
                // roadside wall block with a shaded side face
                // A wall block needs the next segment's projection for its side face, so
                // segment 7 is skipped.
                if ((objFlags & 0xf000) == 8192 && c < 7) {
                    int flip = (objFlags & 0x800) != 0 ? 1 : 0;
                    int wall = objFlags & 0x7ff;
                    // Wall starts wallOffset beyond the road edge; mirroring puts it the same
                    // distance left of the centre.
                    int near = cellWidth + wallOffset;
                    short wallW = wallWidths[wall];
                    if (flip != 0) {
                        near = -near - wallW;
                    }
                    int far = near + wallW;
                    int left = 104 + ((baseX + near) * scale >> 12);
                    int right = 104 + ((baseX + far) * scale >> 12);
                    int top = horizonY - ((baseY + wallHeights[wall]) * scale >> 12);
                    int bottom = horizonY - (baseY * scale >> 12);
                    int nextScale = hpValues[c + 1];
                    int nextY = segmentY[c + 1];
                    int nextTop = horizonY - ((nextY + wallHeights[wall]) * nextScale >> 12);
                    int nextBottom = horizonY - (nextY * nextScale >> 12);
                    // Front face is the wall color darkened by wallFrontShade, then fogged.
                    int frontColor = blendColor(wallColors[wall], 0, wallFrontShade);
                    if (fog != 0) {
                        frontColor = blendColor(colorAlt, frontColor, fog);
                    }
                    screenGraphics.setColor(frontColor);
                    fillClipped(left, top, right - left, bottom - top);
                    int nextRight = 104 + ((segmentX[c + 1] + far) * nextScale >> 12);
                    int nextLeft = 104 + ((segmentX[c + 1] + near) * nextScale >> 12);
                    // If the far right edge lies right of the near one, the right side face is
                    // visible and drawn light; otherwise the left face is drawn dark, each as two
                    // triangles.
                    if (nextRight > right) {
                        int sideColor = blendColor(wallColors[wall], 16777215, wallLightShade);
                        if (fog != 0) {
                            sideColor = blendColor(colorAlt, sideColor, fog);
                        }
                        screenGraphics.setColor(sideColor);
                        drawTriangle(right, top, nextRight, nextTop, right, bottom);
                        drawTriangle(nextRight, nextTop, right, bottom, nextRight, nextBottom);
                    } else {
                        int sideColor = blendColor(wallColors[wall], 0, wallDarkShade);
                        if (fog != 0) {
                            sideColor = blendColor(colorAlt, sideColor, fog);
                        }
                        screenGraphics.setColor(sideColor);
                        drawTriangle(nextLeft, nextTop, left, top, nextLeft, nextBottom);
                        drawTriangle(left, top, nextLeft, nextBottom, left, bottom);
                    }
                }
                // scaled sprite
                if ((objFlags & 0xf000) == 4096) {
                    int flip = (objFlags & 0x800) != 0 ? 1 : 0;
                    int sprite = objFlags & 0x7ff;
                    short offsetX = objectOffsetX[sprite];
                    int type = spriteTypes[sprite] & 0xff;
                    int spriteX = offsetX + baseX;
                    int spriteY = spriteBaseHeights[type] + baseY;
                    // Scale capped at 4096; e.g. depth 1280 with bias 0 gives 640*4096/1280 =
                    // 2048, half size.
                    drawFrame(type + 10, Math.min(4096, (640 + spriteScaleBias << 12) / baseZ), 104 + (spriteX * scale >> 12),
                            horizonY - (spriteY * scale >> 12), flip != 0 ? 1 : 0);
                }
            }
            if (c <= 12) {
                // Entries in actorGridB are drawn before actorGrid for the same slot.
                Actor[] behind = actorGridB[c];
                short behindCount = bulletTimers[c];
                for (int k = 0; k < behindCount; k++) {
                    behind[k].drawBehind();
                }
                Actor[] front = actorGrid[c];
                short frontCount = actorCounts[c];
                for (int k = 0; k < frontCount; k++) {
                    front[k].draw();
                }
            }
        }
        resetClip();
        // Overlays are drawn over the whole view, clipped one pixel inside the band.
        if (!exploded && player.level > 1) {
            resetClip();
            screenGraphics.clipRect(1 - cameraPanX, 37 - cameraPanY, 206, 146);
            for (int k = 0; k < 5; k++) {
                // Each line runs from radius 20 to its length along its angle, centred at column
                // 104.
                int dirX = Trig.sinTable[512 - birdPositions[k][0] & 0x7ff] << 4;
                int dirY = Trig.sinTable[birdPositions[k][0] & 0x7ff] << 4;
                int length = (60 - linesOffsetY + birdPositions[k][1]) / 10;
                // Angles 624 to 1416 of the 2048 steps use colorTop, the rest colorBottom.
                if (birdPositions[k][0] >= 624 && birdPositions[k][0] <= 1416) {
                    screenGraphics.setColor(colorTop);
                } else {
                    screenGraphics.setColor(colorBottom);
                }
                screenGraphics.drawLine(104 + (dirX * 20 >> 12), 114 + linesOffsetY + (dirY * 20 >> 12), 104 + lineShiftX + (dirX * length >> 12),
                        114 + linesOffsetY + (dirY * length >> 12));
            }
            if (player.level > 2) {
                // Eight frames, each held for two ticks.
                int frame = animTick >> 1 & 7;
                int[] points = carFrames[frame];
                for (int k = 0; k < points.length; k++) {
                    int p = points[k] * 3;
                    // Vertex follows the player's lateral position, lane and height.
                    int x0 = carPoints[p] + player.lateral - player.lane * 15;
                    int y0 = carPoints[p + 1] + player.height;
                    int y1 = 184 - carPoints[p + 2];
                    int x1;
                    // Guards the perspective division when the vertex sits on row 125.
                    if (y0 == 125) {
                        x1 = x0;
                    } else {
                        // Line end is projected toward column 104 at row 125; e.g. x0 64, y0 165,
                        // y1 175 gives 104 - 50 = 54.
                        x1 = 104 - ((104 - x0 << 12) / (125 - y0) * (125 - y1) >> 12);
                    }
                    screenGraphics.setColor(14600869);
                    screenGraphics.drawLine(x0, y0, x1, y1);
                }
            }
        }
    }
}
