/*
 * Keeps the race screen's state in static fields and, in the code shown, draws a moving particle
 * overlay, runs a pausable clock, fills bonus bars and draws a small progress bar. drawParticles
 * picks a particle type and density for the player's position from objectRefs, then projects up to
 * 24 particles into a 128x160 view using the per-slot tables colEnds, clipRight and actorX.
 * respawnParticle, initParticleGroup and resetParticles refill the shared particle arrays. The
 * clock pairs startMillis with endTime, where a nonzero endTime means paused.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    static int[] bufferA;
    static int[] colorBuffer;

    static Graphics graphics = null;
    static byte[] keyStates;
    static boolean nextPending;

    static boolean paused2 = false;
    static boolean dirty = false;

    static Image background;
    static String statusText;

    static boolean[] childVisited;
    static byte[] inputState;

    static int animTimer;
    static int cameraX;
    static byte[][][] animFrames;
    static boolean useMetric;

    static int ammoCount;
    static int bonus2;
    static byte bonusLevel = 1;

    static int messageId;
    static int roundCounter;

    static int currentTarget;

    static int angle;
    static int lastUpdate;

    static int carSteer;

    static SpriteSheet[] fonts;

    static int cameraSegment;
    static int cameraOffset;
    static int horizonLine; // 地平线

    static int lanePos;
    static int[] colEnds;
    static int[] clipRight;
    static int[] actorX;
    static RaceCar player; // 玩家

    static RaceCar cameraData;
    
    static boolean clearedFlag;
    
    /**
     * Indexed by inputState[1] and inputState[2]; each entry is a flat list of triples: packed
     * setting (type above the low byte, density in the low byte), start y, start segment index.
     */
    static int[][][] objectRefs;
    static final int[] dotColors;
    static final int[] blueColors;
    static int[] particleX; // 粒子 x
    static int[] particleY; // 粒子 y
    /**
     * Per-particle colour index, sideways step and fall step, parallel to particleX and particleY;
     * indices up to 22 are used, since a group's base is at most 20 and spans three entries.
     */
    static byte[] channelVolumes;
    static byte[] channelPans;
    static byte[] channelFlags;
    static int channelCount;
    static int channelIndex;
    static int channelRate;
    static int channelPhase;
    static int channelLength;
    /**
     * Entry 0 is never read, because bonusLevel starts at 1 and only grows.
     */
    static byte[] barLengths;

    static long startMillis;
    /**
     * Nonzero while the clock is paused, holding the moment it was paused.
     */
    static long endTime;

    private static void resetPlayerState() {
        cameraData.active = true;
        cameraData.phase = 2;
        cameraData.speed = player.speed;
    }

    private static void drawParticles() {
        int prevPhase = channelPhase;
        byte kindA = inputState[1];
        byte kindB = inputState[2];
        final int[] points;
        final int pointCount = (points = objectRefs[kindA][kindB]).length / 3;
        for (int index = 0; index < pointCount; index++) {
            // A triple applies when the player has reached its (y, segment) start but not the next
            // triple's start; if none matches, the previous setting stays.
            if (player.y >= points[3 * index + 1]
                    && player.segIndex >= points[3 * index + 2]
                    && (index == pointCount - 1 || player.y < points[3 * (index + 1) + 1]
                    || player.y == points[3 * (index + 1) + 1]
                    && player.segIndex < points[3 * (index + 1) + 2])) {
                // 高位：粒子类型，低字节：粒子密度
                channelPhase = points[3 * index + 0];
                channelLength = channelPhase & 255;
                channelPhase >>>= 8;
            }
        }
        if (channelPhase == 0) {
            return;
        }
        // A change of type re-seeds every particle, so positions from the other type are not
        // reused.
        if (prevPhase != channelPhase) {
            resetParticles();
        }
        // Density 0 keeps the type but draws nothing.
        if (channelLength == 0) {
            return;
        }
        setClipDefault();
        channelCount = cameraSegment;
        // On each new camera segment the group rotation advances (mod 8) and the group now in slot
        // 7 is refilled.
        if (channelCount != channelIndex) {
            channelRate++;
            channelRate %= 8;
            channelIndex = channelCount;
            initParticleGroup(7);
        }
        int lineWidth = 5;
        for (int slot = 0; slot < 8; slot++) {
            // Line width shrinks every two slots: 4,4,3,3,2,2,1,1 for slots 0 to 7.
            if ((slot % 2) == 0) {
                if (--lineWidth <= 0) {
                    lineWidth = 1;
                }
            }
            setClipDefault();
            int colEnd = colEnds[slot];
            int clipEnd = clipRight[slot];
            int actorXVal = actorX[slot];
            // With channelRate 0, slots 0 to 7 get bases 0,8,16,3,11,19,6,14, each drawing three
            // consecutive particles.
            int base = ((slot + channelRate) * 8) % 21;
            for (int k = 0; k < 3; k++) {
                int idx = base + k;
                // Projects around centre column 64; the products are 12-bit fixed point, hence the
                // shift.
                int sx = 64 + ((actorXVal + lanePos + particleX[idx] * clipEnd) >> 12);
                if (particleY[idx] < 0 || (sx < 0) || (sx > 128)) {
                    // Only the first channelLength*3/4 particles of a slot respawn: density 2
                    // gives 1, density 4 or more gives all 3; the rest stay hidden once out of
                    // view.
                    if (k < channelLength * 3 / 4) {
                        respawnParticle(idx);
                        sx = 64 + ((actorXVal + lanePos + particleX[idx] * clipEnd) >> 12);
                    } else {
                        continue;
                    }
                }
                int sy = horizonLine - ((colEnd + particleY[idx] + cameraOffset) * clipEnd >> 12);
                // Movement happens after sx and sy are taken, so it shows next frame; in type 1,
                // sideways drift stops above speed 50.
                if (clearedFlag) {
                    if (channelPhase != 1 || player.speed <= 50) {
                        particleX[idx] += channelPans[idx] * 5;
                    }
                    particleY[idx] -= channelFlags[idx] * 5;
                }
                // Points on the centre column or horizon line are skipped too.
                if ((sx != 64 && sy != horizonLine) && (sx >= 0 && sy >= 0) && (sx <= 128) && (sy <= 160)) {
                    if (channelPhase == 2) {
                        graphics.setColor(dotColors[channelVolumes[idx]]);
                        graphics.fillRect(sx, sy, lineWidth, lineWidth);
                    } else if (channelPhase == 1) {
                        graphics.setColor(blueColors[channelVolumes[idx]]);
                        graphics.drawLine(sx, sy, sx + -lineWidth, sy + lineWidth + 2);
                    }
                }
            }
        }
    }

    private static void respawnParticle(int idx) {
        if (channelPhase == 2) {
            particleX[idx] = MathUtil.randomInt(-1600, 1600);
            particleY[idx] = MathUtil.randomInt(120, 1400);
            // Retries until the sideways step is nonzero, so every particle drifts.
            for (channelPans[idx] = 0; channelPans[idx] == 0; ) {
                channelPans[idx] = (byte) MathUtil.randomInt(-2, 2);
            }
            channelFlags[idx] = (byte) MathUtil.randomInt(1, 4);
            channelVolumes[idx] = (byte) MathUtil.randomInt(0, dotColors.length - 1);
        } else if (channelPhase == 1) {
            // Type 1 uses a narrower x range, starts higher and falls much faster per move.
            particleX[idx] = MathUtil.randomInt(-800, 800);
            particleY[idx] = MathUtil.randomInt(700, 1400);
            for (channelPans[idx] = 0; channelPans[idx] == 0; ) {
                channelPans[idx] = (byte) MathUtil.randomInt(-3, -1);
            }
            channelFlags[idx] = (byte) MathUtil.randomInt(20, 25);
            channelVolumes[idx] = (byte) MathUtil.randomInt(0, blueColors.length - 1);
        }
    }

    private static void initParticleGroup(int group) {
        // Same base formula as drawParticles, so a group number maps to the particles drawn in
        // that slot.
        int base = ((group + channelRate) * 8) % 21;
        for (int k = 0; k < 3; k++) {
            if (k < channelLength * 3 / 4) {
                respawnParticle(base + k);
            }
        }
    }

    private static void resetParticles() {
        if (channelPhase == 0) {
            return;
        }
        // Syncing both trackers stops the next drawParticles call from rotating again.
        channelCount = cameraSegment;
        channelIndex = cameraSegment;
        channelRate = 0;
        for (int group = 0; group < 8; group++) {
            initParticleGroup(group);
        }
    }

    private static void advanceSegments() {
        if (bonusLevel <= barLengths.length) {
            // Example: barLengths {_,10,20}, level 1, ammoCount 4, bonus2 15: 6 finishes level 1
            // (bonus2 9), then ammoCount becomes 9 at level 2; leftover bonus2 stays once the last
            // level is reached.
            while (bonusLevel < barLengths.length && bonus2 > 0) {
                int delta = barLengths[bonusLevel] - ammoCount;
                if (bonus2 >= delta) {
                    bonus2 -= delta;
                    bonusLevel++;
                    ammoCount = 0;
                } else {
                    ammoCount += bonus2;
                    bonus2 = 0;
                }
            }
        }
    }

    static void startTimer() {
		endTime = 0;
		startMillis = System.currentTimeMillis();
	}

	static int getElapsedMillis() {
		// While paused, returns the span frozen at the pause.
		if (endTime != 0) return (int) (endTime - startMillis);
		else return (int) (System.currentTimeMillis() - startMillis);
	}

    private static void pauseClock() {
        // Only the first pause is recorded, so repeated calls keep the earlier freeze point.
        if (endTime == 0) {
            endTime = System.currentTimeMillis();
        }
    }

    private static void resumeClock() {
        // Shifts the start forward by the paused span; relies on endTime having been set by
        // pauseClock.
        startMillis += System.currentTimeMillis() - endTime;
        endTime = 0;
    }

    private static int minutesOf(int elapsedMillis) {
        // Example: 125432 ms gives 2 minutes, 5 seconds and 432 ms across these three helpers.
        return elapsedMillis / 60000;
    }

    private static int secondsOf(int elapsedMillis) {
        return elapsedMillis % 60000 / 1000;
    }

    private static int millisOf(int elapsedMillis) {
        return elapsedMillis % 1000;
    }

    private static void drawProgressBar(int x, int y, int filled, int total, boolean showLabel) {
        // Moves x to the left edge of a 50-pixel bar centred on the given x.
        x -= 25;
        y--;
        // Frame, grey track and label are drawn only when empty or when asked.
        if (filled == 0 || showLabel) {
            graphics.setColor(0);
            graphics.drawRect(x - 1, y - 1, 51, 3);
            graphics.setColor(0x484848);
            fillClippedRect(x, y, 50, 2);
            fonts[0].currentPalette = 0;
            drawText(statusText, 0, x + 25, y - 1 - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (filled > 0) {
            graphics.setColor(0xff0000);
            // Width is half the percentage: filled 3 of 4 gives 300/4 = 75, then 37 pixels.
            fillClippedRect(x, y, filled * 100 / total / 2, 2);
        }
    }

    private static int scaleByMode(int value) {
        // Because + binds tighter than >>, the shift is 12: value 40960 gives 36 in metric mode
        // and 22 otherwise.
        return value == 0 ? 0 : useMetric ? value * 36 / 10 >> 9 + 3 : value * 22 / 10 >> 9 + 3;
    }
	
}
