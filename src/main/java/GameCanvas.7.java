/*
 * Renders one frame of the track view in fixed-point perspective. drawFrame prepares the segments
 * and paints the sky and the two horizontally wrapped background images. It then files the visible
 * actors into per-segment lists with insertObject and calls drawTrack. drawTrack walks eight
 * segments from farthest to nearest, so nearer geometry overdraws farther geometry. Inside each
 * segment's clip it draws the checkered board, walls and roofs, roadside items, then its actors'
 * shadows and bodies. All state lives in static fields, so the lists must be filled before
 * drawTrack reads them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Track rendering: road segments, walls and roofs, roadside shapes and sprites,
// the background bands and the per-segment object draw lists. Helpers such as
// resetClip, fillClippedRect, blendColor and drawTriangle are declared with the
// rest of the class.
public final class GameCanvas extends Canvas implements Runnable {
    static final int[][] dataTable;
    static Graphics screenGraphics;
    static int canvasState;
    static int canvasSubState;
    static byte stateCode;
    static boolean stateFlag;
    static boolean updateFlag;
    static int gameMode;
    static int cameraMode;
    /**
     * Depth limit for segment 7: an actor there is listed only when its depth is below this, while
     * actors in segments 0 to 6 are not tested against it.
     */
    static int dangerDistance;
    /**
     * Screen y that projected heights are subtracted from, so a height of zero lands here at any
     * scale.
     */
    static int horizonY;
    static Image titleImage;
    static Image bannerImage2;
    static int hudX;
    static int gridScrollX;
    static int hudY;
    static int gridScrollY;
    static int cameraZ;
    static int colorLight;
    static int colorDark;
    static int bottomColor;
    static int colorHighlight;
    /**
     * Distance beyond which segment colors are blended with colorHighlight; the blend weight
     * reaches 256 at distance 8192.
     */
    static int fogStart;
    /**
     * Added to entityCount to give the lateral offset of block items from the segment's x.
     */
    static int roadWidth;
    static int colorMenuSel;
    static int colorMenu;
    static int colorBottom;
    static int mapWidth;
    /**
     * Shape scripts for kind-3 items: animStepCounts[i] steps in animSteps[i], each a short array
     * whose element 0 selects color (0), rectangle (1), triangle (2) or line (3).
     */
    static byte[] animStepCounts;
    static short[][][] animSteps;
    /**
     * Sprite item tables: itemValues gives the x offset, extraData the frame entry read as 0..255,
     * and offsetsX the height for that entry.
     */
    static int[] offsetsX;
    static byte[] extraData;
    static short[] itemValues;
    /**
     * Per-tile roadside item: bits 12 to 15 choose the kind (1 sprite, 2 block, 3 shape), bit 11
     * mirrors it and bits 0 to 10 index its tables; 0 means no item.
     */
    static short[] tileFlags;
    /**
     * Per-tile flags: bits 7 and 6 both set give the tile walls, and bit 4 adds a roof.
     */
    static byte[] segmentTypes;
    /**
     * Tile index of each drawn segment, 0 nearest; entry 0 is also the origin insertObject
     * measures actor x against.
     */
    static int[] healthValues;
    /**
     * Per-segment world x of the track line, added to every lateral offset before projection.
     */
    static int[] particleBaseX;
    /**
     * Per-segment distance, used for fog, the 500 cut-off for boards and items, and sprite scale.
     */
    static int[] particleBaseZ;
    /**
     * Per-segment ground height that item heights are added to.
     */
    static int[] particleBaseY;
    /**
     * Per-segment projection scale in 1/4096 units: an offset v maps to v * scale >> 12 pixels,
     * and 0 marks a segment that item steps skip.
     */
    static int[] lifetimes;
    /**
     * Per-segment clip: left, width and bottom, with the top always at y 20; slot 8 is the
     * background, skipped when its width is 0.
     */
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;
    /**
     * Actors drawn in each segment, kept sorted by descending depth by insertObject, with
     * frontCounts holding how many entries are used.
     */
    static short[] frontCounts;
    static Actor[][] objectGrid;
    /**
     * Actors whose shadows are drawn in each segment before the bodies, in insertion order.
     */
    static short[] drawCounts;
    static Actor[][] drawObjects;
    /**
     * Lowest y the background images and fills may reach; image heights are cut so they end here.
     */
    static int clipTop;
    /**
     * Left x, bottom y and width of each segment's span on screen, used for the board and wall
     * edges.
     */
    static int[] countA;
    static int[] bottomYs;
    static int[] countC;
    static int entityCount;
    /**
     * Blend weights for block faces: shadeBase darkens the front, shadeDark darkens a left face
     * and shadeLight lightens a right face.
     */
    static int shadeBase;
    static int shadeDark;
    static int shadeLight;
    /**
     * Base color of each block item, indexed like particleKeys and particleValues, which give its
     * width and height.
     */
    static int[] countD;
    static short[] particleKeys;
    static short[] particleValues;
    /**
     * Wall colors: even tiles use colorFill for the front and colorOutline for the sides, odd
     * tiles colorBorder and colorShadow; colorAccent fills roofs.
     */
    static int colorOutline;
    static int colorFill;
    static int colorShadow;
    static int colorBorder;
    static int colorAccent;
    /**
     * Roof overhang as a fraction of the wall's screen width, in 1/1024 units.
     */
    static int roofOverhang;
    /**
     * cameraDistance is the wall height above a segment's ground and the roof divisor, so it must
     * be nonzero when a roofed tile is drawn; exitY scales how far the roof front rises.
     */
    static int exitY;
    static int cameraDistance;
    static Actor player;
    static Actor enemy;
    static Actor ball;
    static Actor boostTimer;
    static Actor ball2;
    static Actor bonusBox;
    static Actor[] actors;
    /**
     * When set, actors are not listed and the lines over the track are skipped.
     */
    static boolean boostOn;
    /**
     * Five entries of angle, masked to 0..2047, and length offset for the lines drawn in
     * drawFrame.
     */
    static int[][] particles;
    static int particleSpread;
    /**
     * Half of it, masked to 0..7, picks the lineGroups entry, so each group stays for two
     * consecutive values.
     */
    static int startIndex;
    static int offsetX;
    static int offsetY;
    /**
     * Vertex triples of x, y and z, indexed by the vertex numbers listed in lineGroups.
     */
    static int[] lineCoords;
    static int[][] lineGroups;

    private static void drawTrack() throws Exception {
        // State of the last wall drawn: its edges and top y, which the next nearer wall uses as
        // its far outline. hasPrev starts false, so seg 7 never reads bottomYs[seg + 1].
        int prevLeftX = 0, prevRightX = 0, prevBottomY = 0;
        boolean hasPrev = false;

        // Example: track x of 100 at segment 0 and 300 at segment 3 gives a spread of 20, which
        // shifts the outer ends of the lines in drawFrame.
        particleSpread = (particleBaseX[3] - particleBaseX[0]) / 10;

        // Draw segments from the farthest to the nearest
        for (int seg = 7; seg >= 0; seg--) {
            resetClip();
            // The top edge is fixed at 20 and the height runs down to the segment's bottom, so
            // nothing in this segment spills over nearer ones drawn later.
            screenGraphics.clipRect(clipLeft[seg], 20, clipWidth[seg], clipBottom[seg] - 20);
            
            int segIdx = healthValues[seg];
            int segLength = particleBaseX[seg]; 
            int segDistance = particleBaseZ[seg]; 
            int colIdx = particleBaseY[seg]; 
            int projWidth = lifetimes[seg]; 
            
            // Calculate Z-based fog factor
            int fogAlpha;
            if (segDistance > fogStart) {
                // Example: fogStart 4096 and distance 6144 give (2048 << 8) / 4096 = 128, a half
                // blend.
                fogAlpha = ((segDistance - fogStart) << 8) / (8192 - fogStart);
            } else {
                fogAlpha = 0; 
            }

            // Segment tile 0: checkered board
            if (segIdx == 0 && segDistance > 500) {
                // Board heights 500 to 800 above the ground, projected like every point: y =
                // horizonY - (height * scale >> 12).
                int cfgY1s = colIdx + 800, cfgY1e = colIdx + 500;
                int cfgX1s = countA[seg], cfgX1e = cfgX1s + countC[seg];
                int startX = cfgX1s, endX = cfgX1e;
                int high = horizonY - (cfgY1s * projWidth >> 12);
                int low = horizonY - (cfgY1e * projWidth >> 12);
                // Two rows of eight cells; row 0 starts black and row 1 white, so colors alternate
                // in both directions. Each cell is one pixel wider and taller to close gaps left
                // by the shifts.
                for (int i = 0; i < 2; i++) {
                    boolean br_test = (i & 1) != 0;
                    for (int j = 0; j < 8; j++) {
                        screenGraphics.setColor(br_test ? 0xFFFFFF : 0);
                        fillClippedRect(startX + ((endX - startX) * j >> 3), high + ((low - high) * i >> 1), (endX - startX >> 3) + 1, (low - high >> 1) + 1);
                        br_test = !br_test;
                    }
                }
                screenGraphics.setColor(0);
                // Black poles down each side of the board to the segment's bottom.
                screenGraphics.drawLine(startX, high, startX, bottomYs[seg]);
                screenGraphics.drawLine(endX, high, endX, bottomYs[seg]);
            }

            // Drawn after segment 2's board but before its walls and actors, so those and all
            // nearer segments cover it.
            if (boostTimer.visible && seg == 2) boostTimer.drawEffect();

            // Draw wall segments
            byte st = segmentTypes[segIdx];
            if (st == 0 || (st & 0xC0) != 0xC0) {
                hasPrev = false;
            }
            if (st != 0 && (st & 0xC0) == 0xC0) {
                int leftX2, rightX2, shTopY;
                // Walls of nearer segments come from countA and countC, and their top lies
                // cameraDistance above the ground.
                if (seg == 0) { // Nearest segment spans the whole screen width
                    leftX2 = 0 - offsetX; 
                    rightX2 = 132 - offsetX;
                    shTopY = 20;
                } else {
                    leftX2 = countA[seg];
                    rightX2 = leftX2 + countC[seg];
                    shTopY = horizonY - ((colIdx + cameraDistance) * projWidth >> 12);
                }
                
                int botY = shTopY;
                // A front face needs the farther wall's outline, so the first wall after a gap or
                // a roof draws nothing and only records its edges.
                if (hasPrev) {
                    // Wall with side color
                    int wallColor, sideColor;
                    if ((segIdx & 1) == 0) {
                        sideColor = colorOutline;
                        wallColor = colorFill;
                    } else {
                        sideColor = colorShadow;
                        wallColor = colorBorder;
                    }
                    
                    // Apply fog to both colors
                    if (fogAlpha > 0) {
                        sideColor = blendColor(colorHighlight, sideColor, fogAlpha);
                        wallColor = blendColor(colorHighlight, wallColor, fogAlpha);
                    }
                    
                    int nextBotY = bottomYs[seg + 1];
                    
                    // Fill wall
                    screenGraphics.setColor(wallColor);
                    // The front face runs from this wall's top down to the farther wall's top; the
                    // side strips then fill the x gaps between the two outlines down to the
                    // farther segment's bottom.
                    fillClippedRect(leftX2, botY, rightX2 - leftX2, prevBottomY - botY);
                    
                    // Fill side
                    screenGraphics.setColor(sideColor);
                    fillClippedRect(leftX2, prevBottomY, prevLeftX - leftX2, nextBotY - prevBottomY);
                    fillClippedRect(prevRightX, prevBottomY, rightX2 - prevRightX, nextBotY - prevBottomY);
                }
                
                prevLeftX = leftX2; prevRightX = rightX2; prevBottomY = botY; hasPrev = true;
                
                if ((st & (byte) 0x10) != 0) { 
                    // Example: a wall 80 pixels wide with roofOverhang 256 overhangs 80 * 256 >>
                    // 10 = 20 pixels on each side.
                    int rSlope = (rightX2 - leftX2) * roofOverhang >> 10; 
                    int rBackX = bottomYs[seg];
                    // Despite its name this is a y: the roof front rises above the wall top by the
                    // wall's drop to the segment bottom times exitY / cameraDistance.
                    int rFrontX = botY - ((rBackX - botY) * exitY / cameraDistance);
                    
                    int roofColor = colorAccent;
                    if (fogAlpha > 0) {
                        roofColor = blendColor(colorHighlight, roofColor, fogAlpha);
                    }
                    
                    screenGraphics.setColor(roofColor);
                    
                    fillClippedRect(leftX2 - rSlope, rFrontX, rSlope, rBackX - rFrontX);
                    fillClippedRect(rightX2, rFrontX, rSlope, rBackX - rFrontX);
                    
                    fillClippedRect(leftX2, rFrontX, rightX2 - leftX2, botY - rFrontX);
                    
                    // Clearing hasPrev stops the next nearer wall from drawing a front face back
                    // to this roofed one.
                    hasPrev = false;
                }
            }

            // Draw roadside objects of the segment tile
            short item = tileFlags[segIdx];
            if (item != 0) {
                if (segDistance > 500) {
                    // Shapes built from color, rectangle, triangle and line steps
                    if ((item & (short) 0xF000) == (3 << 12) && seg != 0 && seg < 15) {
                        boolean flip = (item & 2048) != 0; 
                        int sprGblIdx = item & 2047; 
                        int rgbIdx = 0;
                        for (int dEntryIdx = 0; dEntryIdx < animStepCounts[sprGblIdx]; dEntryIdx++) {
                            short[] dEntry = animSteps[sprGblIdx][dEntryIdx];
                            if (dEntry[0] == 0) {
                                // Color steps hold red, green and blue in elements 1 to 3.
                                rgbIdx = (dEntry[1] << 16) + (dEntry[2] << 8) + dEntry[3];
                                if (fogAlpha != 0) {
                                    rgbIdx = blendColor(colorHighlight, rgbIdx, fogAlpha);
                                }
                            } else if (dEntry[0] == 1) { 
                                int dAsX, dAeX;
                                // Mirroring reflects the rectangle about the segment x: an offset
                                // of 10 and width 30 give 10..40, or -40..-10 when flipped.
                                if (flip) {
                                    dAeX = segLength + (-dEntry[1]);
                                    dAsX = dAeX - dEntry[3];
                                } else {
                                    dAsX = segLength + dEntry[1]; 
                                    dAeX = dAsX + dEntry[3];
                                }
                                int dAsY = colIdx + dEntry[2]; 
                                int dAeY = dAsY + dEntry[4];

                                int dTsX = 66 + (dAsX * projWidth >> 12); 
                                int dTeX = 66 + (dAeX * projWidth >> 12);
                                // World y grows upward and screen y downward, so the higher world
                                // edge gives the top screen row.
                                int dTsY = horizonY - (dAeY * projWidth >> 12); 
                                int dTeY = horizonY - (dAsY * projWidth >> 12);
                                
                                screenGraphics.setColor(rgbIdx);
                                fillClippedRect(dTsX, dTsY, dTeX - dTsX, dTeY - dTsY);
                            } else if (dEntry[0] == 2) { 
                                // Each vertex packs a segment offset from seg in the bits from 14
                                // up and a height in the low 13 bits. Example: 16484 is segment
                                // seg + 1 at height 100. This lets a shape reach into farther
                                // segments.
                                int d2SasIdx = seg + (dEntry[2] >> 14), d2SbsIdx = seg + (dEntry[4] >> 14), d2SceIdx = seg + (dEntry[6] >> 14);
                                if (d2SasIdx >= 8 || d2SbsIdx >= 8 || d2SceIdx >= 8) {
                                    // continue skips only this step; the remaining steps of the
                                    // shape still run.
                                    continue;
                                }
                                int d2SasPw = lifetimes[d2SasIdx];
                                int d2SbsPw = lifetimes[d2SbsIdx]; 
                                int d2SceVw = lifetimes[d2SceIdx];
                                if (d2SasPw == 0 || d2SbsPw == 0 || d2SceVw == 0) {
                                    continue;
                                }

                                int d2SasZ = particleBaseY[d2SasIdx] + (dEntry[2] & 8191);
                                int d2SbsZ = particleBaseY[d2SbsIdx] + (dEntry[4] & 8191);
                                int d2SceZ = particleBaseY[d2SceIdx] + (dEntry[6] & 8191);

                                int d2SasX, d2SbsX, d2SceX;
                                if (flip) {
                                    d2SasX = particleBaseX[d2SasIdx] + (-dEntry[1]); 
                                    d2SbsX = particleBaseX[d2SbsIdx] + (-dEntry[3]); 
                                    d2SceX = particleBaseX[d2SceIdx] + (-dEntry[5]);
                                } else {
                                    d2SasX = particleBaseX[d2SasIdx] + dEntry[1]; 
                                    d2SbsX = particleBaseX[d2SbsIdx] + dEntry[3]; 
                                    d2SceX = particleBaseX[d2SceIdx] + dEntry[5];
                                } 
                                
                                int d2TasX = 66 + (d2SasX * d2SasPw >> 12); 
                                int d2TbsX = 66 + (d2SbsX * d2SbsPw >> 12); 
                                int d2TceX = 66 + (d2SceX * d2SceVw >> 12);
                                int d2TasY = horizonY - (d2SasZ * d2SasPw >> 12); 
                                int d2TbsY = horizonY - (d2SbsZ * d2SbsPw >> 12); 
                                int d2TceY = horizonY - (d2SceZ * d2SceVw >> 12);

                                screenGraphics.setColor(rgbIdx);
                                drawTriangle(d2TasX, d2TasY, d2TbsX, d2TbsY, d2TceX, d2TceY);
                            } else if (dEntry[0] == 3) {
                                int d1SasIdx = seg + (dEntry[2] >> 14); 
                                int d1SbsIdx = seg + (dEntry[4] >> 14);
                                // Same vertex packing as triangles; a line whose end cannot be
                                // projected is dropped.
                                if (d1SasIdx > 8 || d1SbsIdx > 8) {
                                    continue;
                                }

                                int d1SasPw = lifetimes[d1SasIdx]; 
                                int d1SbsPw = lifetimes[d1SbsIdx];
                                if (d1SasPw == 0 || d1SbsPw == 0) {
                                    continue;
                                }

                                int d1SasZ = particleBaseY[d1SasIdx] + (dEntry[2] & 8191); 
                                int d1SbsZ = particleBaseY[d1SbsIdx] + (dEntry[4] & 8191);
                                int d1SasX, d1SbsX; 
                                if (flip) {
                                    d1SasX = particleBaseX[d1SasIdx] + (-dEntry[1]); 
                                    d1SbsX = particleBaseX[d1SbsIdx] + (-dEntry[3]);
                                } else {
                                    d1SasX = particleBaseX[d1SasIdx] + dEntry[1]; 
                                    d1SbsX = particleBaseX[d1SbsIdx] + dEntry[3];
                                } 
                                
                                int d1TasX = 66 + (d1SasX * d1SasPw >> 12), d1TasY = horizonY - (d1SasZ * d1SasPw >> 12);
                                int d1TbsX = 66 + (d1SbsX * d1SbsPw >> 12), d1TbsY = horizonY - (d1SbsZ * d1SbsPw >> 12);
                                
                                screenGraphics.setColor(rgbIdx);
                                screenGraphics.drawLine(d1TasX, d1TasY, d1TbsX, d1TbsY);
                            }
                        }
                    }

                    // Block with a shaded side face towards the next segment
                    if ((item & (short) 0xF000) == (2 << 12) && seg < 7) {
                        // The side face needs segment seg + 1, so blocks are not drawn at seg 7;
                        // its sprite item and object lists are still drawn.
                        boolean flip = (item & 2048) != 0; 
                        int sprIdx = item & 2047;
                        int sW = roadWidth + entityCount; 
                        short sim = particleKeys[sprIdx];
                        if (flip) {
                            // Mirroring moves the block to the other side: an offset of 400 and
                            // width 100 give 400..500, or -500..-400 when flipped.
                            sW = -sW - sim;
                        }
                        int se = sW + sim;
                        
                        int sAsX = 66 + ((segLength + sW) * projWidth >> 12); 
                        int sAeX = 66 + ((segLength + se) * projWidth >> 12);
                        int sAsY = horizonY - ((colIdx + particleValues[sprIdx]) * projWidth >> 12); 
                        int sAeY = horizonY - (colIdx * projWidth >> 12);
                        
                        // The block's back edge sits at the next segment's ground and scale,
                        // giving the far face heights sBsY and sBeY.
                        int pNw = lifetimes[seg + 1]; 
                        int sBcIdx = particleBaseY[seg + 1]; 
                        int sBsY = horizonY - ((sBcIdx + particleValues[sprIdx]) * pNw >> 12); 
                        int sBeY = horizonY - (sBcIdx * pNw >> 12);
                        
                        int sRgbIdx = countD[sprIdx]; 
                        sRgbIdx = blendColor(sRgbIdx, 0, shadeBase);
                        if (fogAlpha != 0) {
                            sRgbIdx = blendColor(colorHighlight, sRgbIdx, fogAlpha);
                        }
                        screenGraphics.setColor(sRgbIdx); 
                        fillClippedRect(sAsX, sAsY, sAeX - sAsX, sAeY - sAsY);
                        
                        int tAX, tAY, tBX, tBY, tCX, tCY;
                        int pcNsAeX = 66 + ((particleBaseX[seg + 1] + se) * pNw >> 12); 
                        int pcNsAsX = 66 + ((particleBaseX[seg + 1] + sW) * pNw >> 12);
                        // If the far right edge projects further right than the near right edge,
                        // the right face shows and is lightened; otherwise the left face shows and
                        // is darkened.
                        if (pcNsAeX > sAeX) {
                            sRgbIdx = countD[sprIdx]; 
                            sRgbIdx = blendColor(sRgbIdx, 0xFFFFFF, shadeLight);
                            if (fogAlpha != 0) {
                                sRgbIdx = blendColor(colorHighlight, sRgbIdx, fogAlpha);
                            }
                            screenGraphics.setColor(sRgbIdx);
                            drawTriangle(sAeX, sAsY, pcNsAeX, sBsY, sAeX, sAeY);
                            tAX = pcNsAeX;
                            tAY = sBsY;
                            tBX = sAeX;
                            tBY = sAeY;
                            tCX = pcNsAeX;
                            tCY = sBeY;
                        } else {
                            sRgbIdx = countD[sprIdx]; 
                            sRgbIdx = blendColor(sRgbIdx, 0, shadeDark); 
                            if (fogAlpha != 0) {
                                sRgbIdx = blendColor(colorHighlight, sRgbIdx, fogAlpha);
                            }
                            screenGraphics.setColor(sRgbIdx); 
                            drawTriangle(pcNsAsX, sBsY, sAsX, sAsY, pcNsAsX, sBeY);
                            tAX = sAsX;
                            tAY = sAsY;
                            tBX = pcNsAsX;
                            tBY = sBeY;
                            tCX = sAsX;
                            tCY = sAeY;
                        } 
                        // Second half of the visible side face; both triangles use the side color
                        // set above.
                        drawTriangle(tAX, tAY, tBX, tBY, tCX, tCY);
                    }
                    // Scaled sprite
                    if ((item & (short) 0xF000) == (1 << 12)) {
                        boolean flip = (item & 2048) != 0; 
                        int iSprBlock = item & 2047;
                        // Sprite items are placed by their own x offset and a height from the
                        // frame entry, not by the block or shape tables.
                        int iSprO = itemValues[iSprBlock] + segLength; 
                        int iFileEntry = (extraData[iSprBlock] & 255);
                        int iFileX = iSprO; 
                        int iFileY = offsetsX[iFileEntry] + colIdx;
                        int iY = (640 + cameraMode) << 12; 
                        // Sprite scale in 1/4096 units, capped at full size: with cameraMode 0 and
                        // distance 1280 it is 640 * 4096 / 1280 = 2048, half size. The distance is
                        // above 500 here, so the division cannot be by zero.
                        iY = Math.min(4096, iY / segDistance);
                        int iAX = iFileX * projWidth >> 12; 
                        iAX = 66 + iAX;
                        int iAY = iFileY * projWidth >> 12; 
                        iAY = horizonY - iAY;
                        drawAnimFrame(10 + iFileEntry, iY, iAX, iAY, flip ? 1 : 0);
                    }
                }
            }

            if (seg <= 12) {
                Actor[] spr_arr = drawObjects[seg];
                short spr_size = drawCounts[seg];
                // Shadows first, then bodies, so every actor in a segment stands on top of all
                // shadows there; bodies come in descending depth order.
                for (int i = 0; i < spr_size; i++) {
                    spr_arr[i].drawShadow();
                }

                spr_arr = objectGrid[seg];
                spr_size = frontCounts[seg];
                for (int i = 0; i < spr_size; i++) {
                    spr_arr[i].draw();
                }
            }
        }
        // Restores the full clip for whatever draws after the track.
        resetClip();
    }

    // Fills a wall band whose slanted edge runs from (bottomX, bottomY) to (topX, topY),
    // cut off on the left at limitX.
    private static void fillWallRight(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int limitX, int outerColor, int innerColor) {
        // Draws across one wall band from topY to bottomY: innerColor on the side of the slanted
        // edge towards limitX, outerColor from the edge out to the larger of edgeA and edgeB.
        int clippedY = bottomY;
        int innerX;
        int innerY;
        int outerX;
        if (topX > bottomX) {
            if (bottomX < limitX) {
                // Moves the lower end of the edge to where it crosses limitX. Example: bottomX 10,
                // topX 50, bottomY 100, topY 60 and limitX 30 give 60 + 40 * -20 / -40 + 1 = 81.
                clippedY = topY + (bottomY - topY) * (limitX - topX) / (bottomX - topX) + 1;
                bottomX = limitX;
            }
            innerX = bottomX;
            innerY = topY;
            outerX = topX;
        } else {
            if (topX < limitX) {
                topX = limitX;
            }
            innerX = topX;
            innerY = bottomY;
            outerX = bottomX;
        }
        int farX = Math.max(edgeA, edgeB);
        if (farX > limitX) {
            // The outer rectangle is painted first and partly overwritten by the inner triangle,
            // so this order makes the slanted boundary.
            if (farX > outerX) {
                screenGraphics.setColor(outerColor);
                screenGraphics.fillRect(innerX, topY, farX - innerX, bottomY - topY);
            }
            screenGraphics.setColor(innerColor);
            if (outerX > limitX) {
                screenGraphics.fillTriangle(bottomX, clippedY, topX, topY, innerX, innerY);
            }
            if (innerX > limitX) {
                // Fills the straight part between limitX and the edge's inner end.
                screenGraphics.fillRect(limitX, topY, innerX - limitX, bottomY - topY);
            }
        }
    }

    // Mirror of fillWallRight: the band is cut off on the right at rightX and its
    // outer part starts no further left than leftX.
    private static void fillWallLeft(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int leftX, int rightX, int outerColor, int innerColor) {
        int clippedY = bottomY;
        int innerX;
        int outerX;
        int innerY;
        if (topX < bottomX) {
            if (bottomX > rightX) {
                // Same crossing formula as fillWallRight, measured against rightX.
                clippedY = topY + (bottomY - topY) * (rightX - topX) / (bottomX - topX) + 1;
                bottomX = rightX;
            }
            innerX = bottomX;
            outerX = topX;
            innerY = topY;
        } else {
            if (topX > rightX) {
                topX = rightX;
            }
            innerX = topX;
            outerX = bottomX;
            innerY = bottomY;
        }
        int nearX = Math.min(edgeA, edgeB);
        if (nearX < rightX) {
            if (nearX < outerX) {
                screenGraphics.setColor(outerColor);
                // The outer part never starts left of leftX.
                if (nearX < leftX) {
                    nearX = leftX;
                }
                screenGraphics.fillRect(nearX, topY, innerX - nearX, bottomY - topY);
            }
            screenGraphics.setColor(innerColor);
            if (outerX < rightX) {
                screenGraphics.fillTriangle(bottomX, clippedY, topX, topY, innerX, innerY);
            }
            if (innerX < rightX) {
                screenGraphics.fillRect(innerX, topY, rightX - innerX, bottomY - topY);
            }
        }
    }

    private static void drawFrame() throws Exception {
        buildTrackSegments();
        resetClip();
        drawRoadScanlines();
        resetClip();
        // Banner bottom, cut at clipTop so the banner never draws below that line.
        int sY2 = (bannerImage2).getHeight();
        int sY3 = gridScrollY + sY2;
        if (sY3 > clipTop) {
            sY2 = clipTop - gridScrollY;
            sY3 = clipTop;
        }
        // Called before the background is painted.
        updateWeather(true);
        
        // Draw background only if there are background elements
        if (clipWidth[8] > 0) {
            resetClip();
            
            // Draw background fill for the scroll area
            if (offsetY > 0) {
                screenGraphics.setColor(colorLight);
                // Uncovered strips above y 20 or below y 156, depending on the sign of offsetY,
                // get the sky or bottom color.
                screenGraphics.fillRect(0 - offsetX, 20 - offsetY, 132, offsetY);
            } else if (offsetY < 0) {
                screenGraphics.setColor(colorBottom);
                screenGraphics.fillRect(0 - offsetX, 156, 132, -offsetY);
            }
            
            // Clip to background area
            screenGraphics.clipRect(clipLeft[8], 20, clipWidth[8], 136);
            
            int tH = titleImage.getHeight();
            int tBY = gridScrollX + tH;
            if (tBY > clipTop) {
                tH = clipTop - gridScrollX;
                tBY = clipTop;
            }
            
            // Only draw top fill if image is scrolled down (not at top of screen)
            if (gridScrollX > 20) {
                screenGraphics.setColor(colorLight);
                screenGraphics.fillRect(0 - offsetX, 20, 132, Math.min(gridScrollX, clipTop) - 20);
            }
            
            // Fill the gap between the two images
            if (tBY < sY3) {
                screenGraphics.setColor(colorDark);
                fillClippedRect(0 - offsetX, tBY, 132, sY3 - tBY);
            } else {
                tH = sY3 - gridScrollX;
            }
            
            // Draw the upper image, wrapped horizontally
            if (tH > 0) {
                // Wraps the image sideways by hudX: its columns 0..131-hudX are drawn starting at
                // hudX, and the last hudX columns at x 0. Example: hudX 32 puts columns 0..99 at
                // 32 and 100..131 at 0.
                screenGraphics.drawRegion(titleImage, 0, 0, 132 - hudX, tH, 0, hudX - offsetX, gridScrollX, 0);
                screenGraphics.drawRegion(titleImage, 132 - hudX, 0, hudX, tH, 0, -offsetX, gridScrollX, 0);
            }
            
            // Draw banner
            if (sY2 > 0) {
                // Same wrap for the banner using hudY.
                screenGraphics.drawRegion(bannerImage2, 0, 0, 132 - hudY, sY2, 0, hudY - offsetX, gridScrollY, 0);
                screenGraphics.drawRegion(bannerImage2, 132 - hudY, 0, hudY, sY2, 0, -offsetX, gridScrollY, 0);
            }
            
            // Fill bottom area if background doesn't reach bottom
            if (sY3 < clipTop) {
                screenGraphics.setColor(bottomColor);
                screenGraphics.fillRect(0 - offsetX, sY3, 132, clipTop - sY3);
            }
        }
        
        // Actors are listed before drawTrack runs. Among equal depths the one inserted later draws
        // later, so the player, inserted last, draws on top.
        if (!boostOn) {
            for (int i = 0; i < actors.length; i++) {
                insertObject(actors[i]);
            }
        }
        if (gameMode != 2 && gameMode != 3) {
            insertObject(bonusBox);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertObject(enemy);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertObject(ball2);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertObject(ball);
        }
        insertObject(player);
        drawTrack();
        drawParticles(screenGraphics, true);

        if (!boostOn && player.stage > 1) {
            resetClip();
            intersectClip(1, 21, 130, 134);
            for (int i = 0; i < 5; i++) {
                // Cosine and sine of the particle's angle
                int nCX = BitReader.sinTable[(512 - particles[i][0]) & 0x7ff] << 4;
                int nCY = BitReader.sinTable[particles[i][0] & 0x7ff] << 4;
                // Outer radius of the line, in tenths: the particle's length offset plus 60, minus
                // cameraZ.
                int sEa = (60 - cameraZ + particles[i][1]) / 10;

                boolean bHD = particles[i][0] >= 624 && particles[i][0] <= 1416;
                
                screenGraphics.setColor(bHD ? colorMenuSel : colorMenu);
                int iF = 98 + cameraZ;
                int iLA = 66 + particleSpread;
                // Each line runs from radius 20 around (66, 98 + cameraZ) out to radius sEa around
                // a centre moved right by particleSpread.
                screenGraphics.drawLine(66 + (nCX * 20 >> 12), iF + (nCY * 20 >> 12), iLA + (nCX * sEa >> 12), iF + (nCY * sEa >> 12));
            }
            
            if (player.stage > 2) {
                // Picks one of eight vertex groups to draw this frame.
                int[] laIn = lineGroups[startIndex >> 1 & 7];
                for (int i = 0; i < laIn.length; i++) {
                    int iLA = laIn[i] * 3; // Each vertex has 3 components: x, y, z
                    int iVX = lineCoords[iLA] + player.screenX - player.lean * 15;
                    int iVY = lineCoords[iLA + 1] + player.screenY;
                    int iF = 156 - lineCoords[iLA + 2];
                    // Extends the line from the vertex through (66, 75) to row iF: x = 66 - (66 -
                    // iVX) / (75 - iVY) * (75 - iF). Example: vertex (46, 55) and iF 35 give 26. A
                    // vertex on row 75 keeps its x to avoid dividing by zero.
                    int iFocY = (iVY == 75) ? iVX : 66 - (((66 - iVX << 12) / (75 - iVY)) * (75 - iF) >> 12);
                    screenGraphics.setColor(0xDECAA5);
                    screenGraphics.drawLine(iVX, iVY, iFocY, iF);
                }
            }
        }
    }

    private static void insertObject(Actor obj) {
        if (!obj.visible) {
            return;
        }

        // Segment offset from the nearest drawn tile, wrapped by mapWidth. Example: mapWidth 100,
        // tile 98 and x 2 give 4.
        int ind = obj.x - healthValues[0];
        if (ind < 0) {
            ind += mapWidth; // Wrap around the end of the track
        }

        // Segments 0 to 6 always take the actor; segment 7 only when its depth is below
        // dangerDistance.
        if (ind >= 7 && (ind != 7 || obj.depth >= dangerDistance)) {
            return;
        }
        // Skip objects that do not project onto this segment
        if (!obj.project(ind)) {
            return;
        }

        // Insert into the segment's list, sorted by descending depth
        Actor[] arr;
        short arrSz = frontCounts[ind];
        arr = objectGrid[ind];

        // A full list leaves the actor out of the bodies, though it may still enter the shadow
        // list.
        if (arrSz < arr.length) {
            int pos = 0;
            // Moves past entries of equal or greater depth, so ties keep insertion order. Example:
            // depths 900, 500, 200 plus 500 give 900, 500, 500, 200.
            while (pos < arrSz && arr[pos].depth >= obj.depth) {
                pos++;
            }
            for (int i = arrSz; i > pos; i--) {
                arr[i] = arr[i - 1];
            }
            arr[pos] = obj;
            frontCounts[ind]++;
        }

        // Only kinds 0 and 4 go into the shadow list
        if (obj.kind != 0 && obj.kind != 4) {
            return;
        }

        // The shadow list is appended without a capacity check, so its array must hold every kind
        // 0 or 4 actor that can land in one segment.
        short spr_size = drawCounts[ind];
        drawObjects[ind][spr_size] = obj;
        drawCounts[ind]++;
    }

}
