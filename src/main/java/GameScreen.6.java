/*
 * Advances one frame of a racing game held entirely in static fields: it flags long curves ahead,
 * moves and collides the actors, works out the race position, eases the camera, places two
 * parallax background layers, applies a decaying screen shake and runs spawn timers. The actors
 * move first, then their bounds are refreshed, then collisions run, so hits use this frame's
 * positions. Modes 2 and 3 drive only the player, the flight actor and the bonuses. Positions and
 * offsets are fixed-point, with 1024 units per track segment and 4096 standing for one in blend
 * and shake factors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    static Graphics graphics;
    static boolean hudDirty;
    static byte[] options;
    static int gameMode;
    /**
     * Time limits in milliseconds that decide the position in modes 2 and 3; indices 0 to 2 are
     * read.
     */
    private static int[] positionThresholds;
    static boolean positionLocked;
    static int[] counters;
    static int progress;
    static int canvasWidth;
    static int canvasHeight;
    static int dirtyFlags;
    private static int lastPosition;
    static boolean freeCamera;
    static int score;
    static Session session;
    private static boolean shakeSuppressed;
    static int cameraShift;
    static int cameraLag;
    private static int curveAngle;
    private static int pitch;
    private static int cameraSegment;
    static int cameraOffset;
    private static int cameraHeight;
    private static int cameraRoll;
    private static int cameraHeading;
    static int trackX;
    static int trackY;
    static int horizonY;
    private static int farLayerX;
    private static int farLayerBaseY;
    private static int farLayerY;
    private static int nearLayerX;
    private static int nearLayerBaseY;
    private static int nearLayerY;
    private static int farLayerDepth;
    private static int nearLayerDepth;
    private static int horizonShift;
    static int viewDistance;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static boolean rivalEnabled;
    static Actor actorPlayer;
    static Actor actorPack;
    static boolean rivalPending;
    static Actor actorCorn;
    static Actor actorFlight;
    static Actor actorJump;
    static Actor actorExtra;
    static Actor[] bonuses;
    static int position;
    static int timeMillis;
    static long timeSeconds;
    static boolean finished;
    private static int rivalStartOffset;
    static int totalLaps;
    static boolean longCurve;
    private static int lastProgress;
    private static int cornTimer;
    private static int flightTimer;
    private static int shakeDuration;
    private static int shakeTime;
    private static int shakeX;
    private static int shakeY;
    private static int shakeSign;
    private static int shakeStrength;

    // Per-frame update: actors, race position, camera, parallax layers, screen shake and spawn timers.
    private static void updateGame(int delta) {
        // longCurve is set only when the player's segment curves and each of the next eight
        // segments, wrapping at segmentCount, curves the same way; a straight or reversed segment
        // ahead gives a product of zero or less and keeps it false.
        longCurve = false;
        if (segmentCurves[actorPlayer.segment] != 0) {
            int signChange = 0;
            for (int ahead = 1; ahead <= 8; ahead++) {
                int curve = segmentCurves[(actorPlayer.segment + ahead) % segmentCount];
                if (segmentCurves[actorPlayer.segment] * curve <= 0) {
                    signChange = 1;
                    break;
                }
            }
            if (signChange == 0) {
                longCurve = true;
            }
        }
        actorPlayer.updateControl(delta);
        actorPlayer.move(delta);
        if (gameMode != 2 && gameMode != 3) {
            actorPack.updateFollow(delta);
            actorPack.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            actorJump.updateRival(delta);
            actorJump.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            actorCorn.updatePatrol(delta);
            actorCorn.move(delta);
        }
        actorFlight.updateFlight(delta);
        for (int j = 0; j < bonuses.length; j++) {
            bonuses[j].updateBonus(delta);
        }
        // A crashed player skips every collision test below.
        actorPlayer.updateBounds();
        if (!actorPlayer.crashed) {
            for (int j = 0; j < bonuses.length; j++) {
                if (bonuses[j].active) {
                    bonuses[j].collideWithPlayer();
                }
            }
            if (gameMode != 2 && gameMode != 3 && actorJump.active) {
                actorJump.updateBounds();
                actorJump.collideWithPlayer();
            }
            if (gameMode != 2 && gameMode != 3 && actorPack.active) {
                actorPack.collideWithPlayer();
            }
        }
        if (gameMode != 2 && gameMode != 3) {
            actorExtra.updateEscort(delta);
        }
        if (gameMode != 2 && gameMode != 3 && !actorPlayer.crashed && actorCorn.active) {
            actorCorn.updateBounds();
            actorCorn.collideWithPlayer();
        }
        if (!positionLocked) {
            // In mode 5 the position is 0 or 1: an active rival counts one when its distance to
            // the player is above -100, and an inactive one counts one while it still has pending
            // entries.
            if (gameMode == 5) {
                if (actorJump.active) {
                    position = 0;
                    if (actorJump.distanceTo(actorPlayer) > -100) {
                        position++;
                    }
                } else if (actorJump.pendingCount() <= 0) {
                    position = 0;
                } else {
                    position = 1;
                }
            } else if (gameMode == 2) {
                // The position steps down at most once per frame, reading thresholds[3 -
                // position], so position 3 checks index 0 and position 1 checks index 2; it needs
                // a position of at most 3 to stay in range.
                if (position > 0 && timeMillis >= positionThresholds[3 - position]) {
                    position--;
                    if (lastPosition != position) {
                        hudDirty = true;
                    }
                    if (position < 0) {
                        position = 0;
                    }
                }
            } else if (gameMode == 3) {
                // The elapsed time is timeMillis plus whole seconds; with thresholds 30000, 50000
                // and 60000, a time of 45000 gives position 1 and 60000 or more gives 3.
                if (timeMillis + timeSeconds * 1000L < positionThresholds[2]) {
                    for (int j = 0; j < 3; j++) {
                        int threshold = positionThresholds[j + 0];
                        if (timeMillis + timeSeconds * 1000L <= threshold) {
                            position = j;
                            break;
                        }
                    }
                } else {
                    position = 3;
                }
                if (lastPosition != position) {
                    hudDirty = true;
                }
            } else {
                // The rival's rank, plus one while the rival is active and its distance to the
                // player is above -100.
                position = actorJump.rank;
                if (actorJump.active && actorJump.distanceTo(actorPlayer) > -100) {
                    position++;
                }
            }
        }
        // Recording lastPosition makes a change mark the HUD bit 0x10 only once, and only outside
        // modes 1 to 3.
        if (lastPosition != position) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                dirtyFlags |= 0x10;
            }
            lastPosition = position;
        }
        horizonY = 120 + (horizonShift >> 1);
        cameraRoll = 0;
        // The heading eases toward the player's by delta*5/4096 of the gap each frame, clamped to
        // the whole gap; a delta of 100 closes about 12 percent, and 820 or more snaps it.
        cameraHeading += Math.min(Math.max(delta * 5, 0), 4096) * (actorPlayer.heading - cameraHeading) >> 12;
        cameraSegment = actorPlayer.segment;
        // The camera sits behind the player; step back one segment when it falls before the current one.
        if ((cameraOffset = actorPlayer.segmentOffset - (640 + cameraLag)) < 0) {
            cameraOffset += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            // Behind the segment start, the height subtracts the rise of a full segment at the
            // curve angle plus the player's offset at the next angle; the sine table is indexed
            // within its 2048 entries by the mask.
            curveAngle = -(segmentCurves[actorPlayer.segment] * actorPlayer.segmentOffset) >> 10;
            cameraHeight = (cameraHeight = (cameraHeight = actorPlayer.altitude) - (Trig.sin[512 - curveAngle & 0x7ff] << 10 >> 12))
                    - (Trig.sin[512 - (curveAngle + segmentCurves[actorPlayer.segment]) & 0x7ff] * actorPlayer.segmentOffset >> 12);
        } else {
            curveAngle = segmentCurves[actorPlayer.segment] * (1024 - actorPlayer.segmentOffset) >> 10;
            cameraHeight = actorPlayer.altitude - (Trig.sin[512 - curveAngle & 0x7ff] * actorPlayer.segmentOffset >> 12);
        }
        if (!freeCamera) {
            cameraHeight = cameraHeight;
        }
        // The pitch eases toward the camera segment's slope at delta*3/4096 of the gap per frame.
        pitch += Math.min(Math.max(delta * 3, 0), 4096) * (segmentSlopes[cameraSegment] - pitch) >> 12;
        // Parallax background layers
        int trackPosX = trackX + (segmentCurves[actorPlayer.segment] * actorPlayer.segmentOffset >> 10);
        // The track position is scaled by 128 over the layer depth, wrapped to 0..2047, then
        // mapped to 0..207; with 1000 and depth 64 that is 2000, then 203. A larger depth scrolls
        // slower, and each depth must be nonzero.
        farLayerX = 208 * ((trackPosX << 7) / farLayerDepth & 0x7ff) >> 11;
        nearLayerX = 208 * ((trackPosX << 7) / nearLayerDepth & 0x7ff) >> 11;
        int trackPosY = trackY + (segmentSlopes[actorPlayer.segment] * actorPlayer.segmentOffset >> 10);
        // The pitch term and the vertical track offset are likewise divided by each layer's depth,
        // so the far layer shifts less.
        int farPitch = ((Trig.sin[512 - pitch & 0x7ff] << 13) / farLayerDepth >> 12) + horizonShift;
        int nearPitch = ((Trig.sin[512 - pitch & 0x7ff] << 13) / nearLayerDepth >> 12) + horizonShift;
        farLayerY = farLayerBaseY + (trackPosY << 2) / farLayerDepth + farPitch;
        nearLayerY = nearLayerBaseY + (trackPosY << 2) / nearLayerDepth + nearPitch;
        int shakeStep = delta;
        // The amplitude shrinks with the remaining time; strength 8, duration 1000 and time 500
        // give 16384, so a shakeX of 3 moves 12 pixels. The sign flips every frame to jitter, and
        // the view is reset when time runs out.
        if (!shakeSuppressed && !finished && shakeTime > 0) {
            int amplitude = (shakeTime * shakeStrength << 12) / shakeDuration;
            translateView((shakeX * amplitude >> 12) * shakeSign, (shakeY * amplitude >> 12) * shakeSign);
            shakeSign = -shakeSign;
            if ((shakeTime -= shakeStep) <= 0) {
                translateView(0, 0);
            }
        }
        int timerStep = delta;
        if (gameMode == 5) {
            byte difficulty = options[3];
            // Each timer only advances while its actor is inactive; the flight timer runs
            // difficulty+1 times faster, so difficulty 1 halves the 40960 wait.
            if (!actorCorn.active && (cornTimer += timerStep) >= 20480) {
                Actor.spawnCorn();
                cornTimer = 0;
            }
            if (!actorFlight.active && (flightTimer += timerStep * (difficulty + 1)) >= 40960) {
                Actor.spawnFlight();
                flightTimer = 0;
            }
            // After the second lap an inactive rival is queued only if rivals are enabled.
            if (actorPlayer.lap >= 2 && !actorJump.active) {
                rivalPending = rivalEnabled;
            }
        } else if (gameMode == 0 || gameMode == 1) {
            // Pulling lastProgress down when progress falls lets the 95 and 172 crossings fire
            // again on the next pass, once each.
            if (lastProgress > progress) {
                lastProgress = progress;
            }
            if (progress >= 95 && lastProgress < 95) {
                Actor.spawnCorn();
            }
            if (progress >= 172 && lastProgress < 172) {
                Actor.spawnBonusWave();
            }
            if (progress >= 210) {
                if (flightTimer >= 20480) {
                    // On the last lap, flights stop spawning within the final 20 segments, and the
                    // full timer waits for the next frame.
                    if (actorPlayer.lap < totalLaps || actorPlayer.segment <= segmentCount - 20) {
                        Actor.spawnFlight();
                        flightTimer = 0;
                    }
                } else {
                    flightTimer += timerStep;
                }
            }
            if (progress >= 250 && gameMode != 2 && gameMode != 3) {
                // The corn timer stays at zero while corn is active, so the 40960 wait counts from
                // when it leaves.
                if (actorCorn.active) {
                    cornTimer = 0;
                } else if (cornTimer >= 40960) {
                    Actor.spawnCorn();
                    cornTimer = 0;
                } else {
                    cornTimer += timerStep;
                }
            }
            lastProgress = progress;
        }
        if (gameMode == 5) {
            // On the frame the player enters lap 2, the rival appears rivalStartOffset segments
            // behind, in the player's lane.
            if (actorPlayer.lap == 2 && actorPlayer.lap != actorPlayer.previousLap) {
                actorJump.active = true;
                actorJump.placeBehind(actorPlayer, rivalStartOffset << 10);
                actorJump.state = 2;
                actorJump.lane = actorPlayer.lane;
                rivalPending = false;
            }
            // While rival entries are pending, the effect fires on every frame spent on a segment
            // divisible by 50.
            if (!actorJump.active && actorJump.pendingCount() > 0 && actorPlayer.segment % 50 == 0) {
                spawnEffect(15);
            }
        }
    }
}
