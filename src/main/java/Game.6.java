/*
 * Draws the in-race screen of a 128x160 full-screen canvas: the header and footer bands, a HUD
 * whose parts are repainted from dirty bits in redrawFlags, a progress bar with a boost span,
 * dialog boxes, message bands, and the perspective projection of the next track segments. All
 * state is static and shared. renderFrame reads values such as player, counters, itemScores, the
 * mode in difficulty2 and the cooldown/messageId pair, and clears each redrawFlags bit once its
 * element is painted. projectTrack fills per-slot arrays indexed 0..8 with camera-relative and
 * screen-space results. graphics must be set before any draw method runs, since it starts as null.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {

    static int[] bufferA;
    static int[] bufferB;
    static int[] colorBuffer;

    static int slotCount = 3;

    static boolean paused = false;

    static Graphics graphics = null;

    static boolean paused2 = false;

    /**
     * renderFrame takes this modulo 6 to pick which HUD group may repaint on a given frame.
     */
    static int frameCounter = 0;

    /**
     * When set, renderFrame repaints the header and footer bands and marks every HUD element
     * dirty.
     */
    static boolean needsRedraw;

    static String playerName;
    static int frameTime;

    static int cursorX2;
    static int cursorY2;

    static int difficulty2;

    /**
     * Three entries; renderFrame clamps indices at or above the length so modes 2 and 3 stay
     * within 0..2.
     */
    static int[] counters = new int[3];
    static int animFrame;
    static int animTimer;

    static int[] itemScores;

    static int cameraX;
    static int cameraY;

    static boolean useMetric;

    static int accumulator;
    static int bonus3;
    static int bulletY;
    static int progress;
    static int itemCount;

    static int cooldown;
    static int messageId;

    /**
     * Dirty bits for HUD elements: 2 and 4 the buttons[11] gauge, 8 the rank digit, 0x10 and 0x20
     * the mode icons, 0x40 bonus3 and 0x10000 the speed readout; each bit is cleared once its
     * element is drawn.
     */
    static int redrawFlags;

    static int carSteer;

    static SpriteSheet[] buttons;
    static SpriteSheet[] fonts;
    static SpriteSheet focusLayer;

    static int cameraScale;
    static int cameraShift;

    static int cameraAngle;
    static int brakeAmount;
    static int cameraSegment;
    static int cameraPitch;
    static int cameraHeight;
    static int cameraOffset;
    static int horizonLine;
    static int colorA;
    static int lanePos;
    static int colorB;
    static int trackLength;

    static int[] cosTable2;
    static int[] posY;
    static int mapHeight;

    static int[] projSegment;
    static int[] colOffsets;
    static int[] colStarts;
    static int[] colEnds;
    static int[] edgeX;
    static int[] colCosts;

    static int[] edgeZ;
    static int[] clipLeft;
    static int[] clipRight;
    static short[] laneCounts;

    static short[] actorFlags;
    static int[] actorX;

    static int[] actorY;
    static int[] actorZ;
    static RaceCar player;
    static RaceCar cameraData;

    static int initialRank;

    static boolean endFlag;
    static int rankCount;

    static int bestTime2;

    /**
     * Row 0 colours the unfilled rest of the progress bar and row 1 the boost span.
     */
    static final int[][] barColors;

    private static void renderFrame() {

        graphics.setClip(0, 0, 128, 160);
        translateOrigin(0, 0);
        // bit mask selecting which HUD elements may be redrawn this frame
        int j2 = 1 << frameCounter % 6;
        setClipRect(0, 0, 128, 160);

        // Full redraw: forcing 0x40 into j2 makes every staggered check below pass this frame,
        // because each gate mask includes 0x40.
        if (needsRedraw) {
            j2 |= 0x40; // 64
            graphics.setColor(colorA);
            fillClippedRect(0, 0, 128, 20);
            graphics.setColor(colorB);
            fillClippedRect(0, 132, 128, 28);
            graphics.setColor(16777215);
            graphics.drawLine(0, 19, 128, 19);

            drawStartupBar();

            // In modes 2 and 3 the rank icons move left from x 31 and 42 to x 1 and 12, and the
            // frame at x 25 is omitted.
            if (difficulty2 != 3 && difficulty2 != 2) {
                focusLayer.drawFrame(graphics, 25, 16, 10, 0);
            }

            int j3 = 31;

            if (difficulty2 == 3 || difficulty2 == 2) {
                j3 = 1;
            }

            focusLayer.drawFrame(graphics, 24, j3, 1, 0);

            j3 = 42;

            if (difficulty2 == 3 || difficulty2 == 2) {
                j3 = 12;
            }

            focusLayer.drawFrame(graphics, 15 + rankCount, j3, 10, 0);

            if (difficulty2 == 0 || difficulty2 == 1) {
                buttons[11].currentPalette = 0;
                buttons[11].drawFrame(graphics, 0, 70, 10, 0);
            }

            drawStringById(useMetric ? 59 : 60, 0, 102, 142, 20);
            drawStringById(61, 0, 12, 135, 20);
            // Marks the HUD elements dirty so the gated blocks below repaint them over the next
            // six frames; mode 1 also gets bit 0x20, and modes 0 and 1 get the gauge fill bit 4.
            redrawFlags = 328184;

            if (difficulty2 == 1) {
                redrawFlags |= 0x20;
            }

            if (difficulty2 == 0 || difficulty2 == 1) {
                redrawFlags |= 4;
            }
        }

        // Mode 3: the top timer shows itemScores[20] and the second row shows
        // counters[initialRank], using index 2 when initialRank is 3 or more, with label text 62
        // plus that index; palette 3 is restored to 0 afterwards.
        if (difficulty2 == 3) {
            drawTimer(itemScores[20], 0, 66, 1, 24, true, colorA);
            fonts[0].currentPalette = 3;
            int k2 = initialRank;
            if (initialRank >= counters.length) {
                k2 = 2;
            }
            drawTimer(counters[k2], 0, 66, 10, 24, true, colorA);
            // The label area is cleared from 66 plus fonts[0].textMetrics[3] to the right edge
            // first, so a shorter label leaves nothing of the previous one.
            int k3 = 66 + fonts[0].textMetrics[3];
            graphics.setColor(colorA);
            fillClippedRect(k3, 10, 128 - k3, fonts[0].textMetrics[2]);
            drawStringById(62 + k2, 0, k3, 10, 20);
            fonts[0].currentPalette = 0;
        }

        if (difficulty2 == 2) {
            drawTimer(bestTime2 + itemScores[19], 0, 66, 1, 24, true, colorA);
            fonts[0].currentPalette = 3;
            // The index counts down from the end: with three counters, initialRank 0 or 1 gives 2,
            // 2 gives 1, and 3 or more gives 0; the label id 64 - l2 runs the other way.
            int l2 = counters.length - 1 - initialRank + 1;
            if (initialRank >= counters.length) {
                l2 = 0;
            } else if (l2 >= counters.length - 1) {
                l2 = counters.length - 1;
            }
            drawTimer(counters[l2], 0, 66, 10, 24, true, colorA);
            int i3 = 66 + fonts[0].textMetrics[3];
            graphics.setColor(colorA);
            fillClippedRect(i3, 10, 128 - i3, fonts[0].textMetrics[2]);
            drawStringById(64 - l2, 0, i3, 10, 20);
            fonts[0].currentPalette = 0;
        }

        // Each element below repaints only when its dirty bit is set and j2 matches its gate, so
        // the work spreads over the six-frame cycle.
        if (redrawFlags != 0) {
            graphics.setColor(colorA);
            // Example: frameCounter 7 gives 7 % 6 = 1 and j2 = 2, so on that frame only this gauge
            // group may repaint.
            if ((j2 & 0x42) != 0) {
                if ((redrawFlags & 2) != 0) {
                    buttons[11].currentPalette = 0;
                    buttons[11].drawFrame(graphics, 0, 70, 10, 0);
                    redrawFlags = redrawFlags & -3;
                }
                if ((redrawFlags & 4) != 0) {
                    int k3 = buttons[11].getFrameWidth(0);
                    int i4;
                    // The fill redraws buttons[11] frame 0 in palette 1 under a clip i4 pixels
                    // wide, where i4 = accumulator * frameWidth / 250; for a 50-px frame,
                    // accumulator 125 gives 25 px and 250 shows it whole. A result of 0 draws
                    // nothing but still clears the bit.
                    if ((i4 = accumulator * k3 / 250) > 0) {
                        graphics.setClip(70, 0, i4, 20);
                        buttons[11].currentPalette = 1;
                        buttons[11].drawFrame(graphics, 0, 70, 10, 0);
                        // Restores the full-screen clip so later drawing is not cut to the gauge.
                        graphics.setClip(0, 0, 128, 160);
                    }
                    redrawFlags = redrawFlags & -5;
                }
            }
            if ((redrawFlags & 8) != 0) {
                if ((j2 & 0x44) != 0) {
                    int l3 = difficulty2 != 3 && difficulty2 != 2 ? 31 : 1;
                    fillClippedRect(l3, 10, 6, 7);
                    // Draws frame 16 + rank - 1 with rank clamped to 1..rankCount: rank 0 draws
                    // frame 16, and rank 9 with rankCount 4 draws frame 19.
                    focusLayer.drawFrame(graphics, 16 + Math.min(Math.max(player.rank, 1), rankCount) - 1, l3, 10, 0);
                    redrawFlags = redrawFlags & -9;
                }
            }
            if (difficulty2 != 2 && difficulty2 != 3) {
                if ((redrawFlags & 0x10) != 0 && (j2 & 0x48) != 0) {
                    int j4 = 0;
                    fillClippedRect(1, 2, 14, 15);
                    if (difficulty2 == 1) {
                        // Counts how many of the first mapHeight cars have a positive
                        // carStats[...][0]; the frame grows with the number that do not, so
                        // mapHeight 4 with 3 positive gives frame 7.
                        for (int j5 = 0; j5 < mapHeight; j5++) {
                            if (RaceCar.carStats[j5][0] > 0) j4++;
                        }
                        focusLayer.drawFrame(graphics, 6 + mapHeight - j4, 1, 2, 0);
                    } else {
                        focusLayer.drawFrame(graphics, 7 + initialRank, 1, 2, 0);
                    }
                    redrawFlags = redrawFlags & -17;
                }
            }
            if (difficulty2 != 2 && difficulty2 != 3) {
                if ((redrawFlags & 0x20) != 0 && (j2 & 0x48) != 0) {
                    int k4 = difficulty2 == 1 ? 15 : 16;
                    fillClippedRect(21, 10, 6, 7);
                    focusLayer.drawFrame(graphics, k4 + mapHeight, 21, 10, 0);
                    redrawFlags = redrawFlags & -33;
                }
            }
            if ((redrawFlags & 0x40) != 0 && (j2 & 0x50) != 0) {
                fillClippedRect(72, 1, 52, 9);
                drawNumber(bonus3, 58, 0, 0, 124, 1, 24);
                redrawFlags = redrawFlags & -65;
            }
            // While cooldown is positive the message is redrawn every frame; cooldown is not
            // decreased here, and messageId -1 draws no text.
            if (cooldown > 0) {
                if (messageId != -1) {
                    if (difficulty2 != 5 || messageId != 33) {
                        drawStringById(messageId, 0, 64, 24, 17);
                    }
                    if (difficulty2 == 5 && messageId == 33) {
                        // Mode 5 message 33 appends a distance: relativeDistance >> 10, times 10,
                        // and with useMetric times 914/1000 and unit text 56, otherwise unit text
                        // 57. For example, 10240 gives 10, then 100, then 91 with useMetric.
                        int k6 = player.relativeDistance(cameraData);
                        int i5;
                        int l4 = k6 >> 10;
                        if (useMetric) {
                            l4 = (l4 *= 10) * 914 / 1000;
                            i5 = 56;
                        } else {
                            l4 *= 10;
                            i5 = 57;
                        }
                        drawText(MathUtil.lookupText(messageId) + formatNumber(l4, i5, 0), 0, 64, 24, 17);
                    }
                }
                // Bit 1 is cleared on every frame with an active cooldown, whether or not text was
                // drawn.
                redrawFlags = redrawFlags & -2;
            }
        }
        if ((redrawFlags & 0x10000) != 0 && (j2 & 0x60) != 0) {
            graphics.setColor(colorB);
            fillClippedRect(84, 142, 16, 9);
            fonts[0].currentPalette = 1;
            // The speed readout clears x 84..100 in colorB first, draws its digits in palette 1,
            // and resets the palette to 0 afterwards.
            int i6 = scaleByMode(player.speed);
            drawNumber(i6, -1, 0, 0, 100, 142, 24);
            fonts[0].currentPalette = 0;
            redrawFlags = redrawFlags & 0xfffeffff;
        }
        // The progress bar is drawn every frame, outside the dirty-bit scheme.
        drawSpeedBar();

        // carSteer counts down by frameTime and may end below zero; drawBackgroundAt(14, 37) runs
        // only while it is positive.
        if (carSteer > 0) {
            carSteer -= frameTime;
            graphics.setClip(0, 0, 128, 160);
            drawBackgroundAt(14, 37);
        }
    }

    /**
     * An id of -1 clears both message bands without text; any other id is looked up and centred on
     * row 13 before the startup bar is drawn.
     */
    private static void showStatusById(int i) {
        drawMessage(i == -1 ? null : MathUtil.lookupText(i), 13);
        drawStartupBar();
    }

    /**
     * Blacks out the top 26 rows and the bottom 33 (from y 127), then centres s at (64, i). With
     * endFlag, a second line with string 46 and bulletY goes 127 rows lower, so i = 13 puts it at
     * y 140 inside the bottom band. A null s only clears.
     */
    private static void drawMessage(String s, int i) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        fillClippedRect(0, 0, 128, 26);
        fillClippedRect(0, 0x7f, 128, 33);
        if (s != null) {
            drawText(s, 0, 64, i, 3);
            if (endFlag) {
                drawStringById(46, 0, 49, i + 160 - 33, 3);
                drawNumber(bulletY, 58, 0, 0, 84, i + 160 - 33, 3);
            }
        }
    }

    private static void drawSpeedBar() {

        // Nothing in this method paints the span from x 17 up to the fill end, so that part stays
        // as focusLayer frame 0 draws it.
        focusLayer.drawFrame(graphics, 0, 12, 146, 0);

        // bar positions are in 20.12 fixed point
        int maxSpeed = 168 * 1024;
        // fillPixels maps progress/itemCount onto the 42-px bar (168*1024 >> 12), so itemCount
        // must be nonzero. With progress 1 and itemCount 2, the fill ends at x 17 + 21 = 38 and
        // barEnd is 59.
        int fillPixels = maxSpeed * progress / itemCount;
        int barStart = (17 << 12) + fillPixels;
        int barEnd = (17 << 12) + maxSpeed;

        if (RaceCar.boostTimer > 0) {
            // The boost span is as wide as 1024 * boostTimer / 20000 extra progress units would
            // be, clamped so it never passes barEnd; barStart then moves past it.
            int boostWidth = maxSpeed * 1024 / itemCount * RaceCar.boostTimer / 20000;
            if (barStart > barEnd) {
                barStart = barEnd;
            }
            if (barStart + boostWidth > barEnd) {
                boostWidth = barEnd - barStart;
            }

            drawSlantedBands(barStart >> 12, 147, boostWidth >> 12, 4, barColors[1]);
            barStart += boostWidth;

            if (barStart > barEnd) {
                barStart = barEnd;
            }

        }

        // remaining always equals barEnd - barStart, the unfilled rest; with no boost and progress
        // 1 of 2 it spans x 38 to 59.
        int remaining = maxSpeed - (barStart - (17 << 12));
        if (barStart + remaining > barEnd) {
            remaining = barEnd - barStart;
        }
        drawSlantedBands(barStart >> 12, 147, remaining >> 12, 4, barColors[0]);
    }

    /**
     * Centres a box of i text rows plus a 15-px footer, height 15*(i+1)+4, so i = 3 gives 64 px at
     * top 48. A negative k or l omits that footer label (k on the right, l on the left). Returns
     * top; rows are 15 px apart, the spacing fillRowBox uses.
     */
    private static int drawDialog(int i, int j, int k, int l) {
        int j1 = 15 * (i + 1) + 4;
        int top = (160 - j1) / 2;
        graphics.setColor(j);
        fillClippedRect(3, top, 122, j1);
        graphics.setColor(16777215);
        graphics.drawRect(3, top, 121, j1 - 1);
        graphics.drawLine(3, top + j1 - 15, 124, top + j1 - 15);
        if (k >= 0) {
            drawStringById(k, 0, 116, top + j1 - 7, 10);
        }
        if (l >= 0) {
            drawStringById(l, 0, 12, top + j1 - 7, 6);
        }
        return top;
    }

    /**
     * Fills row j of a box whose top is i at y = i + 15*j, 14 px tall with a 1-px black outline,
     * leaving a 1-px gap before the next row.
     */
    private static void fillRowBox(int i, int j, int k) {
        graphics.setColor(k);
        graphics.fillRect(8, i + j * 15, 112, 14);
        graphics.setColor(0);
        graphics.drawRect(8, i + j * 15, 111, 13);
    }

    /**
     * Paints rows 0, 2, ..., 158 in colour i and leaves the odd rows unchanged.
     */
    private static void drawScanlines(int i) {
        graphics.setColor(i);
        for (int j = 0; j < 160; j += 2) {
            graphics.fillRect(0, j, 128, 1);
        }
    }

    /**
     * Projects the next 8 track segments, plus the end point after them, to screen coordinates.
     * <p>
     * For each segment the world-space position and direction are stored, and, when the far end
     * lies at depth 500 or more, its screen position, projected road width and projection scale.
     * A near end closer than depth 500 is clipped to that depth.
     * Perspective formula: screenY = horizon - (worldY * projScale / depth)
     * The projected width is clamped to the range -150..800.
     */
    private static void projectTrack() {
        int z = 0;
        int x = 0;
        int y = 0;
        // Starts at the camera's segment, heading and slope; the accumulators begin at the negated
        // camera position, so every point is camera-relative.
        int segmentIndex = cameraSegment;
        int angleAccum = cameraAngle;
        int nextAngle = posY[segmentIndex] - brakeAmount;
        int accumOffset = -cameraHeight;
        int accumStart = -cameraPitch;
        int accumEnd = -cameraShift;
        // lean is the player's progress times its segment's slope term, plus one full step of the
        // camera segment when the two segments differ; together with cameraOffset it lowers the
        // starting height.
        int lean = player.segProgress * MathUtil.sine(512 - (posY[player.segIndex] - brakeAmount)) >> 12;
        if (player.segIndex != cameraSegment) {
            lean += MathUtil.sine(512 - (posY[cameraSegment] - brakeAmount)) << 10 >> 12;
        }
        accumEnd -= lean + cameraOffset;
        int halfTrack = lanePos << 1;
        int i;
        // Eight slots; each records its segment's start accumulators and direction terms, then
        // advances the accumulators to the segment's far end.
        for (i = 0; i < 8; i++) {
            laneCounts[i] = 0;
            actorFlags[i] = 0;
            int curSinAngle = -MathUtil.sine(512 - angleAccum);
            clipLeft[i] = angleAccum;
            int curSinPitch = MathUtil.sine(angleAccum) * MathUtil.sine(nextAngle) >> 12;
            int curCosPitch = MathUtil.sine(512 - nextAngle);
            projSegment[i] = segmentIndex;
            colOffsets[i] = accumOffset;
            colStarts[i] = accumStart;
            colEnds[i] = accumEnd;
            edgeX[i] = curSinAngle;
            colCosts[i] = curSinPitch;
            edgeZ[i] = curCosPitch;
            int x1 = accumOffset - lanePos;
            int z1 = accumStart;
            int y1 = accumEnd;
            // Each component steps by its direction term << 10 >> 12, a quarter of the raw sine
            // value.
            accumOffset += curSinAngle << 10 >> 12;
            accumStart += curSinPitch << 10 >> 12;
            accumEnd += curCosPitch << 10 >> 12;
            // Going by use rather than names, x now holds the far end's depth, z its lateral
            // position and y its height; for the near end, z1 is depth, x1 lateral and y1 height.
            z = accumOffset - lanePos;
            x = accumStart;
            y = accumEnd;
            clipRight[i] = 0;
            actorZ[i] = 0;
            // Only segments whose far end reaches depth 500 are projected; otherwise actorZ and
            // clipRight stay 0, marking the slot as not projected.
            if (x >= 500) {
                if (z1 < 500) {
                    // Linear interpolation to depth 500: with z1 = 100 and a far depth of 900, x1
                    // and y1 move halfway toward the far end.
                    x1 = (z - x1) * (500 - z1) / (x - z1) + x1;
                    y1 = (y - y1) * (500 - z1) / (x - z1) + y1;
                    z1 = 500;
                }
                // The scale comes from the near end after clipping, whose depth is at least 500,
                // so the division never divides by zero.
                int localProjScale = (cameraScale << 12) / z1;
                int screenX = 64 + (x1 * localProjScale >> 12);
                int screenY = horizonLine - (y1 * localProjScale >> 12);
                int screenZ = halfTrack * localProjScale >> 12;
                // Rounds an odd screenY up to the next even value: 37 becomes 38, and 38 stays 38.
                screenY = screenY + 1 & -2;
                // When the width is clamped, screenX shifts by half the amount removed; above 800
                // it also adds excess * cameraHeight / (2 * lanePos), so lanePos must be nonzero.
                if (screenZ < -150) {
                    screenX += screenZ + 150 >> 1;
                    screenZ = -150;
                } else if (screenZ > 800) {
                    int excess = screenZ - 800;
                    screenX += (excess >> 1) + excess * cameraHeight / (lanePos << 1);
                    screenZ = 800;
                }
                actorX[i] = screenX;
                actorY[i] = screenY;
                actorZ[i] = screenZ;
                clipRight[i] = localProjScale;
            }
            segmentIndex++;
            // The track is a loop: the index wraps to 0 after trackLength - 1.
            if (segmentIndex >= trackLength) {
                segmentIndex = 0;
            }
            // The heading accumulates the next segment's cosTable2 entry, while the slope is read
            // fresh from posY.
            angleAccum += cosTable2[segmentIndex];
            nextAngle = posY[segmentIndex] - brakeAmount;
        }
        // Slot 8 receives the end point of the last segment, so these arrays need at least 9
        // entries; it is projected at any nonzero depth without clipping, and only the lower width
        // limit applies. A zero depth leaves actorZ[8] at 0.
        if (x != 0) {
            int localProjScale = (cameraScale << 12) / x;
            int screenX = 64 + (z * localProjScale >> 12);
            int screenY = horizonLine - (y * localProjScale >> 12);
            int screenZ = halfTrack * localProjScale >> 12;
            screenY = screenY + 1 & -2;
            colOffsets[i] = accumOffset;
            colStarts[i] = accumStart;
            colEnds[i] = accumEnd;
            if (screenZ < -150) {
                screenX += screenZ + 150 >> 1;
                screenZ = -150;
            }
            actorX[i] = screenX;
            actorY[i] = screenY;
            actorZ[i] = screenZ;
            clipRight[i] = localProjScale;
        } else {
            actorZ[i] = 0;
        }
    }

}
