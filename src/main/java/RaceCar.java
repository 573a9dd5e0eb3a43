/*
 * Simulates and draws every moving object on the track with one class, with kind choosing the
 * behaviour: 0 is the player, 1 opponents, 2 traffic, 3 the chaser drawn with copSprite, 4
 * pickups, and 6 and 7 are other objects. Positions are track-relative: lap, segment and progress
 * in 1/1024 of a segment, plus a lateral posX. advance keeps the position normalized, and
 * trackDistance compares two positions. The per-kind update methods set targetSpeed and a steering
 * value, then call integrate, which saves the prev* fields before moving; checkCollision and
 * checkTrackEvents sweep between those saved and current positions, call knock, and updateKnock
 * counts the resulting state down. project must run before draw, because draw only reads the
 * screenX, screenY and screenScale that project stores; static fields hold the roster, lane
 * scratch tables and the player's effect, boost and sound timers.
 */
import javax.microedition.lcdui.Graphics;

final class RaceCar {
    /**
     * Chooses the branch taken in draw, health, damage, knock and the edge handling; the
     * constructor stores it narrowed to a byte.
     */
    int kind;
    boolean active;
    int followState;
    int slot;
    /**
     * Nine tuning values read by index: [0] and [1] divide the steering change and the friction in
     * integrate, [4] is the body width and [5] the body length used by collisions and lanes.
     */
    short[] specs;
    int model;
    /**
     * Blend rate toward targetSpeed in integrate, applied in 1/4096 steps per dt.
     */
    int accelRate;
    /**
     * Deceleration used by integrate only when targetSpeed is exactly 0.
     */
    int coastDrag;
    /**
     * Target speeds indexed by throttleMode (0 to 3); updateRival also uses entries 1 and 2 of the
     * player's array to derive its chase speed.
     */
    int[] gearSpeeds;
    /**
     * Ascending speed thresholds that move the shared gearIndex up and down in updatePlayer.
     */
    int[] shiftPoints;
    boolean altSprite;
    /**
     * Index into gearSpeeds: 1 is normal driving, 2 and 3 are the two boost levels set by
     * engageBoost, and 0 is selected while key 9 is held.
     */
    int throttleMode;
    int speed;
    int targetSpeed;
    /**
     * Change made to speed by the blend step of the last integrate; updatePlayer subtracts it to
     * recover the speed from before that step.
     */
    int speedDelta;
    /**
     * Distance added to progress by the last integrate; checkCollision uses it as the forward part
     * of each car's motion.
     */
    int forwardStep;
    // Pickups reuse this as the index of the track cell that spawned them.
    int lateralLimit;
    int lateralSpeed;
    // Pickups reuse this as their model index.
    int lean;
    int prevLean;
    /**
     * 0 when not sliding, otherwise 1 or 2; startSlide is the only method that sets a non-zero
     * value and endSlide clears it.
     */
    int slideDir;
    boolean slideStarted;
    boolean slideEnding;
    int segment;
    int prevSegment;
    int posX;
    int prevPosX;
    int progress;
    int prevProgress;
    /**
     * Height above the road; 0 means grounded, and code sets it to 1 to start an airborne phase
     * that integrate then tracks.
     */
    int height;
    /**
     * Largest height of the current jump, used by updatePlayer to scale the landing alert.
     */
    int peakHeight;
    int lap;
    int prevLap;
    /**
     * Output of project, read by draw.
     */
    int screenX;
    int screenY;
    int screenScale;
    // Pickups reuse this as their lateral offset from the player.
    int slope;
    /**
     * For pickups, the pickup effect chosen in checkCollision; the alternate player sprite uses it
     * as a frame variant.
     */
    int variant;
    int verticalSpeed;
    boolean landed;
    /**
     * 0 when inside the open road, 1 when the body overlaps the edge given by edgeSide (1 left, 2
     * right), and 2 when it is entirely past it; rewritten by checkEdges on every integrate.
     */
    int edgeContact;
    int edgeSide;
    /**
     * knocked blocks speed and steering control in integrate until updateKnock clears it; crashed
     * marks the long reason 0 or 4 knock.
     */
    boolean knocked;
    int knockTimer;
    boolean crashed;
    /**
     * Once set, updateOpponent takes its cruise speed from Game.animFrame instead of the player's
     * gear.
     */
    boolean paceLocked;
    /**
     * Countdown shared by two uses: the pickup fly-in animation and the chaser's hold-off after a
     * knock.
     */
    int timer;
    /**
     * Scales spawnRival's starting health as 100 * rivalHealthBase >> 7, so 128 gives 100.
     */
    static int rivalHealthBase;
    /**
     * Flame tables hold rows of six entries; drawPlayer starts at an entry chosen by lean and
     * steps by 6 for each of flameCount flames.
     */
    static int flameCount;
    static byte[] flameOffsetX;
    static byte[] flameOffsetY;
    static byte[] flameFrames;
    static byte[] flameFlips;
    static int bobOffset;
    static int bobTimer;
    /**
     * Impact animation queued when the player drives through a linked piece; drawPlayer plays it
     * over 1600 as impactTimer runs down.
     */
    static int impactTimer;
    static int impactSheet;
    static int impactFrame;
    static int impactOffsetX;
    /**
     * Gear chosen from shiftPoints; gear 0 makes updatePlayer aim for zero speed.
     */
    static int gearIndex;
    static int effectAnim;
    static int effectTime;
    static int effectDuration;
    static boolean effectLoops;
    /**
     * Trail animation index, or -1 when none; trailTime both times it and measures how long a
     * slide lasted.
     */
    static int trailAnim;
    static int trailTime;
    // Per opponent: health, max health, race position.
    static int[][] roster;
    static SpriteSheet markerSprite = null;
    static SpriteSheet playerSprite = null;
    static SpriteSheet copSprite = null;
    static SpriteSheet effectSprite = null;
    /**
     * Lateral drift from the road curve computed by the last integrate with followCurve set, kept
     * so collision and knock code can add it to lateralSpeed.
     */
    static int slopeDrift;
    /**
     * Each counts down and replays its cue every 4000 while its condition holds.
     */
    static int offroadSoundTimer;
    static int speedSoundTimer;
    /**
     * Counts down one boost period of 20000; each new period costs 1024 fuel.
     */
    static int boostTimer;
    /**
     * Scratch tables shared by all cars and rebuilt by updateLanes; four entries, so lanes beyond
     * four are not tracked.
     */
    static int[] laneCenters = new int[4];
    static boolean[] laneBlocked = new boolean[4];
    /**
     * ownLane and playerLane keep their last values and serve as the fallback when findLane finds
     * no lane that fully holds the car.
     */
    static int lanesInUse;
    static int ownLane;
    static int playerLane;

    private void endSlide() {
        // Clears all slide state and moves the time stored in Game.results[19] into
        // Game.bestTime2, zeroing the source so it is only counted once.
        slideDir = 0;
        slideStarted = false;
        slideEnding = false;
        Game.bestTime2 += Game.results[19];
        Game.results[19] = 0;
    }

    private void startSlide(int direction) {
        // A slide starts only in normal throttle, at speed 102400 or more, not knocked, grounded,
        // on a curved segment and when no slide is already running.
        if (throttleMode == 1 && speed >= 102400 && !knocked && Game.curveX[segment] != 0 && height <= 0
                && slideDir == 0) {
            slideDir = direction;
            slideStarted = true;
            slideEnding = false;
            if (Game.raceMode == 2) {
                Game.startTimer();
            }
        }
    }

    RaceCar(int kind) {
        // specs and shiftPoints are left unallocated here; copyFrom allocates them.
        this.kind = (byte) kind;
        gearSpeeds = new int[4];
        altSprite = false;
    }

    final void copyFrom(RaceCar source) {
        // Resets position and motion first, so the copied car starts with cleared state; it uses
        // this car's own gearSpeeds for targetSpeed because they are copied afterwards.
        reset(0, 0, 0, 0);
        altSprite = source.altSprite;
        coastDrag = source.coastDrag;
        accelRate = source.accelRate;
        for (int i = 0; i < 4; i++) {
            gearSpeeds[i] = source.gearSpeeds[i];
        }
        // Fresh arrays are allocated for shiftPoints and specs, so later changes such as the
        // specs[3] scaling in setupPursuer do not reach the source.
        shiftPoints = new int[source.shiftPoints.length];
        for (int i = 0; i < source.shiftPoints.length; i++) {
            shiftPoints[i] = source.shiftPoints[i];
        }
        specs = new short[9];
        for (int i = 0; i < 9; i++) {
            specs[i] = source.specs[i];
        }
        lateralLimit = source.lateralLimit;
        model = source.model;
    }

    final void updatePickup(int dt) {
        // Two phases: while knocked the pickup has been collected and flies into the player;
        // otherwise it stays in place and expires once it falls behind.
        if (!active) {
            return;
        }
        if (knocked) {
            // Collected: follow the player while the pickup animation runs.
            posX = Game.player.posX;
            // The collected pickup is anchored half a player length ahead of the player.
            progress = Game.player.progress + (Game.player.specs[5] >> 1);
            segment = Game.player.segment;
            lap = Game.player.lap;
            if (timer > 0) {
                timer -= dt;
                if (timer < 0) {
                    timer = 0;
                }
                // The offsets stored at collection shrink linearly with timer: with slope 600 and
                // timer 600 the pickup sits 300 to the side, and it reaches the anchor when timer
                // hits 0.
                posX -= slope * timer / 1200;
                advance(-(lateralLimit * timer) / 1200);
                return;
            }
            active = false;
            crashed = false;
            return;
        }
        prevProgress = progress;
        prevSegment = segment;
        prevPosX = posX;
        prevLap = lap;
        lateralSpeed = 0;
        // Expires once more than 1024 (one segment) behind the player; variants 2 and 3 also write
        // -4096 into the cell that spawned them.
        if (distanceTo(Game.player) < -1024) {
            active = false;
            if (variant == 3 || variant == 2) {
                Game.cellIndices[lateralLimit] = -4096;
            }
        }
    }

    private void drawPickup(int x, int y, int scale) {
        Game.drawModel(lean, scale, x, y, 0);
    }

    /**
     * Tests this object against the player over the whole last step and applies the result;
     * returns true on contact, and every returning branch before that returns false.
     */
    final boolean checkCollision() {
        if (knocked) {
            return false;
        }
        RaceCar player = Game.player;
        if (Game.autoDrive) {
            return false;
        }
        // Objects more than 100 apart in height pass over or under each other.
        if (Math.abs(height - player.height) > 100) {
            return false;
        }
        int halfWidth;
        short length;
        // Pickups use a fixed 300-wide, 400-long box instead of their specs.
        if (kind == 4) {
            halfWidth = 150;
            length = 400;
        } else {
            halfWidth = specs[4] >> 1;
            length = specs[5];
        }
        int playerHalfWidth = player.specs[4] >> 1;
        short playerLength = player.specs[5];
        int gap = distanceTo(player);
        int prevGap = prevDistanceTo(player);
        int nearGap;
        int farGap;
        // Forward overlap is swept: nearGap and farGap span the previous and current gaps, so a
        // fast pass still counts. For example, gap 500, previous gap -200, player length 300 and
        // length 400 give nearGap -200 and farGap 500, and both tests pass.
        if (prevGap > gap) {
            nearGap = gap;
            farGap = prevGap;
        } else {
            nearGap = prevGap;
            farGap = gap;
        }
        if (playerLength >= nearGap && farGap + length >= 0) {
            int left = posX - halfWidth;
            int right = posX + halfWidth;
            int playerLeft;
            int playerMax;
            // The player's side extent likewise covers both the previous and the current posX.
            if (player.posX < player.prevPosX) {
                playerLeft = player.posX - playerHalfWidth;
                playerMax = player.prevPosX;
            } else {
                playerLeft = player.prevPosX - playerHalfWidth;
                playerMax = player.posX;
            }
            int playerRight = playerMax + playerHalfWidth;
            if (playerRight >= left && right >= playerLeft) {
                // Kind 6 reports contact with no other effect.
                if (kind == 6) {
                    return true;
                }
                if (kind == 4) {
                    // Collecting marks the pickup knocked so updatePickup starts its fly-in, and
                    // each variant applies its own fuel, reward or flag change; variants 0, 2 and
                    // 3 also write -4096 into the spawning cell, stored in lateralLimit.
                    knocked = true;
                    switch (variant) {
                        case 0:
                            if (Game.accumulator > 0) {
                                Game.accumulator = 0;
                                Game.cellIndices[lateralLimit] = -4096;
                                Game.eventFlags |= 2;
                            }
                            break;
                        case 1:
                            if (Game.fuel < Game.maxFuel) {
                                Game.fuel += 1024;
                                if (Game.fuel > Game.maxFuel) {
                                    Game.fuel = Game.maxFuel;
                                }
                                Game.eventFlags |= 0x80000;
                            }
                            break;
                        case 2:
                            if (Game.fuel < Game.maxFuel) {
                                Game.fuel = Game.maxFuel;
                                Game.eventFlags |= 0x80000;
                            }
                            Game.cellIndices[lateralLimit] = -4096;
                            break;
                        case 3:
                            Game.reward += Game.bets[11];
                            Game.eventFlags |= 0x40;
                            Game.cellIndices[lateralLimit] = -4096;
                            break;
                        case 4:
                            Game.reward += Game.bets[8];
                            Game.eventFlags |= 0x40;
                            break;
                        default:
                            break;
                    }
                    // Stores the pickup's side and forward offsets from the player so updatePickup
                    // can shrink them to zero over 1200.
                    timer = 1200;
                    slope = player.posX - posX;
                    lateralLimit = -distanceTo(player);
                    return true;
                }
                // Objects with negative targetSpeed skip the impulse model: both sides are knocked
                // at once.
                if (targetSpeed < 0) {
                    player.knock(0);
                    knock(3);
                    return true;
                }
                int dx = posX - prevPosX;
                int step = forwardStep;
                int playerDx = player.posX - player.prevPosX;
                int playerStep = player.forwardStep;
                int relX = dx - playerDx;
                int relZ = step - playerStep;
                // The relative motion is split into side and forward shares that sum to about
                // 4096. For example, relX 3 and relZ 4 give lengthSq 25, sideShare 1474 and
                // frontShare 2621; a zero vector is treated as purely forward to avoid dividing by
                // zero.
                int lengthSq = relX * relX + relZ * relZ;
                if (lengthSq == 0) {
                    relZ = 1;
                    lengthSq = 1;
                }
                int sideShare = (relX * relX << 12) / lengthSq;
                int frontShare = (relZ * relZ << 12) / lengthSq;
                int sideImpulse = Math.abs(lateralSpeed - (player.lateralSpeed + slopeDrift)) * sideShare >> 12;
                // The side push is a quarter of the side impulse, at least 500, and signed by
                // relX.
                int sidePush = sideImpulse * 1024 >> 12;
                if (sidePush < 500) {
                    sidePush = 500;
                }
                if (relX < 0) {
                    sidePush = -sidePush;
                }
                int frontImpulse = Math.abs(speed - player.speed) * frontShare >> 12;
                // The forward push equals the forward impulse, is raised to 11377 when there is
                // forward motion, is signed by relZ, and is limited to -79644 on the negative
                // side.
                int frontPush = frontImpulse * 4096 >> 12;
                if (relZ != 0 && frontPush < 11377) {
                    frontPush = 11377;
                }
                if (relZ < 0) {
                    frontPush = -frontPush;
                }
                if (frontPush < -79644) {
                    frontPush = -79644;
                }
                // The pushes are equal and opposite in speed, but the player receives only half of
                // the side push.
                lateralSpeed -= sidePush;
                player.lateralSpeed += sidePush >> 1;
                speed -= frontPush;
                player.speed += frontPush;
                boolean pushedAside = false;
                // When more than a quarter of the relative motion is forward, an overlapping car
                // is moved out along the track; otherwise, when it is beside the player, it is
                // moved to touch the player's nearer side.
                if (frontShare > 1024) {
                    if (posX > player.posX - playerHalfWidth - halfWidth
                            && posX < player.posX + playerHalfWidth + halfWidth) {
                        if (prevGap > 0 && gap < playerLength) {
                            advance(playerLength - gap);
                        } else if (prevGap < 0 && gap > 0) {
                            advance(-gap);
                        }
                    }
                } else if (gap >= 0 && gap <= playerLength) {
                    if (relX < 0) {
                        posX = player.posX + playerHalfWidth + halfWidth;
                    } else {
                        posX = player.posX - playerHalfWidth - halfWidth;
                    }
                    pushedAside = true;
                }
                int damageAmount;
                // Damage grows with the player's boost level: 3, 6 with throttleMode 2, and 9 with
                // throttleMode 3.
                if (Game.player.throttleMode == 2) {
                    damageAmount = 6;
                } else if (Game.player.throttleMode == 3) {
                    damageAmount = 9;
                } else {
                    damageAmount = 3;
                }
                damage(damageAmount);
                int health = health();
                // The car is knocked away from the player's side and the player the opposite way;
                // zero health turns it into a crash (reason 0), and a non-sideways hit uses reason
                // 3.
                if (posX < player.posX) {
                    if (health <= 0) {
                        knock(0);
                    } else if (pushedAside) {
                        knock(2);
                    } else {
                        knock(3);
                    }
                    player.knock(1);
                } else {
                    if (health <= 0) {
                        knock(0);
                    } else if (pushedAside) {
                        knock(1);
                    } else {
                        knock(3);
                    }
                    player.knock(2);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Handles the track cells crossed during the last step, then the road edges; only jump cells
     * affect non-player kinds in the cell walk.
     */
    final void checkTrackEvents() {
        if (Game.autoDrive) {
            return;
        }
        if (crashed) {
            return;
        }
        // The lateral extent is swept between prevPosX and posX, as in checkCollision.
        int halfWidth = specs[4] >> 1;
        int left;
        int rightMax;
        if (posX > prevPosX) {
            left = prevPosX - halfWidth;
            rightMax = posX;
        } else {
            left = posX - halfWidth;
            rightMax = prevPosX;
        }
        int right = rightMax + halfWidth;
        int cellIndex = prevSegment;
        // Walk every track cell crossed since the last tick.
        while (cellIndex != segment) {
            // Starts after prevSegment and wraps with the track length, so the segment reached by
            // this step is included and the starting one is not.
            cellIndex = (cellIndex + 1) % Game.trackLength;
            short cell = Game.cellIndices[cellIndex];
            // The top four bits of a cell give its type and the remaining bits its parameter.
            int cellType = cell & 0xf000;
            if (cellType == 28672 && height == 0) {
                int jump = cell & 0xfff;
                // Jump cells launch a grounded car with a vertical speed scaled by speed up to a
                // cap: jump 100 at speed 113777 gives 49 << 12, and speeds of 227555 or more give
                // the full 100 << 12.
                if (speed < 227555) {
                    verticalSpeed = jump * speed / 227555 << 12;
                } else {
                    verticalSpeed = jump << 12;
                }
                height = 1;
            }
            if (kind == 0) {
                if ((Game.cellFlags2[cellIndex] & 0xff) == 208 && edgeContact != 0) {
                    knock(0);
                }
                if (cellType == 12288) {
                    // Wall cells list [start, end] pairs; bit 0x800 mirrors them across the centre
                    // line by negating and swapping each pair. A null list returns from the whole
                    // method, skipping the remaining cells and the edge check.
                    short[] walls = Game.groupBounds[cell & 0x7ff];
                    if (walls == null) {
                        return;
                    }
                    int mirrored = cell & 0x800;
                    int count = walls.length;
                    for (int w = 0; w < count; w += 2) {
                        int wallStart = walls[w];
                        int wallEnd = walls[w + 1];
                        if (mirrored != 0) {
                            int swap = wallStart;
                            wallStart = -wallEnd;
                            wallEnd = -swap;
                        }
                        int overlapLeft = wallEnd - left;
                        int overlapRight = right - wallStart;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            int reason;
                            // An overlap under 100 on either side repositions the car and knocks
                            // it sideways; a deeper one moves it back to the start of the crossed
                            // cell and crashes it.
                            if (overlapLeft < 100) {
                                posX = wallStart + halfWidth;
                                prevPosX = posX;
                                reason = 1;
                            } else if (overlapRight < 100) {
                                posX = wallEnd - halfWidth;
                                prevPosX = posX;
                                reason = 2;
                            } else {
                                // The advance puts the car at progress 0 of cellIndex: segment 12,
                                // progress 300 and cellIndex 10 advance by -2348 to segment 10.
                                advance(-progress - (segment - cellIndex << 10));
                                reason = 0;
                            }
                            knock(reason);
                        }
                    }
                    continue;
                }
                if (cellType == 4096) {
                    int piece = cell & 0x7ff;
                    // A piece's size comes through paletteIndex into linkFlags; a size of 0
                    // returns from the whole method.
                    short pieceX = Game.paletteColors[piece];
                    int sizeIndex = Game.paletteIndex[piece] & 0xff;
                    int size = Game.linkFlags[sizeIndex];
                    if (size == 0) {
                        return;
                    }
                    int pieceLeft = pieceX - (size >> 1);
                    int pieceRight = pieceX + (size >> 1);
                    int overlapLeft = pieceRight - left;
                    int overlapRight = right - pieceLeft;
                    if (overlapLeft > 0 && overlapRight > 0) {
                        // Pieces with no enemyLinks entry are solid and handled like walls; linked
                        // pieces are driven through, cutting the player's speed to a third and
                        // queueing their impact animation.
                        if (Game.enemyLinks[sizeIndex] == null) {
                            if (overlapLeft < 100) {
                                posX = pieceLeft + halfWidth;
                                prevPosX = posX;
                                knock(1);
                                continue;
                            }
                            if (overlapRight < 100) {
                                posX = pieceRight - halfWidth;
                                prevPosX = posX;
                                knock(2);
                                continue;
                            }
                            advance(-progress - (segment - cellIndex << 10));
                            knock(0);
                            continue;
                        }
                        if (this == Game.player) {
                            speed /= 3;
                        }
                        impactSheet = Game.enemyLinks[sizeIndex][0];
                        impactFrame = Game.enemyLinks[sizeIndex][1];
                        impactTimer = 1600;
                        // The impact animation is offset by the piece's lateral distance from the
                        // car, scaled by focalLength / 640.
                        impactOffsetX = (pieceX - posX) * Game.focalLength / 640;
                        Game.playCue(6);
                        Game.setAlert(1600, 0, 1, 2);
                    }
                    continue;
                }
                if (cellType == 16384) {
                    // Spawn cells are ignored within the last 50 cells of the final lap.
                    if (lap >= Game.lapCount && cellIndex + 50 >= Game.trackLength) {
                        continue;
                    }
                    int piece = cell & 0x7ff;
                    short pieceX = Game.paletteColors[piece];
                    int itemType = Game.paletteIndex[piece] & 0xff;
                    // Uses the first inactive of the two aiCars slots as a pickup placed 20
                    // segments ahead, wrapping into the next lap; when both slots are active the
                    // cell spawns nothing.
                    for (int n = 0; n < 2; n++) {
                        if (!Game.aiCars[n].active) {
                            RaceCar item = Game.aiCars[n];
                            item.active = true;
                            item.knocked = false;
                            item.segment = cellIndex + 20;
                            item.lap = lap;
                            if (item.segment >= Game.trackLength) {
                                item.segment -= Game.trackLength;
                                item.lap++;
                            }
                            item.progress = 0;
                            item.posX = pieceX;
                            item.height = Game.linkCosts[itemType];
                            item.prevSegment = item.segment;
                            item.prevProgress = item.progress;
                            item.prevPosX = item.posX;
                            item.prevLap = item.lap;
                            // Fills the fields that pickups reuse: lean holds the model index,
                            // lateralLimit the spawning cell.
                            item.lean = 6 + itemType;
                            item.variant = Game.enemyData[itemType][1];
                            item.lateralLimit = cellIndex;
                            break;
                        }
                    }
                    continue;
                }
                if (cellType == 32768) {
                    if (height == 0) {
                        knock(4);
                    }
                    continue;
                }
                // Only type 0x6000 cells on laps up to Game.lapCount reach startTransition.
                if (cellType == 20480 || cellType != 24576 || lap > Game.lapCount) {
                    continue;
                }
                Game.startTransition(cell & 0xfff);
            }
        }
        if (!crashed && edgeContact != 0) {
            // The low two bits of mapData mark walled sides: 1 left, 2 right, 3 both.
            int closedSides = Game.mapData[segment] & 3;
            boolean leftWall = closedSides == 3 || closedSides == 1;
            boolean rightWall = closedSides == 3 || closedSides == 2;
            if (kind == 0) {
                // The player is pushed back inside a walled edge and knocked away from it; an
                // unwalled edge has no effect here.
                if (edgeSide == 1 && leftWall) {
                    posX = leftEdge() + (specs[4] >> 1);
                    knock(1);
                }
                if (edgeSide != 2 || !rightWall) {
                    return;
                }
                posX = rightEdge() - (specs[4] >> 1);
                knock(2);
            } else {
                // Other kinds only react when already knocked and either partly over a walled edge
                // or fully past any edge; then they lose all health and crash.
                if (!knocked
                        || (edgeContact != 1 || edgeSide != 1 || !leftWall)
                                && (edgeContact != 1 || edgeSide != 2 || !rightWall) && edgeContact != 2) {
                    return;
                }
                damage(health());
                knock(0);
            }
        }
    }

    /**
     * Applies a hit by reason: 1 and 2 are sideways bounces for 1600, 0 is a full crash for 12000,
     * 4 is a crash for 12000 without the launch, and other values only set knocked for 1600.
     */
    private void knock(int reason) {
        knocked = true;
        crashed = false;
        if (kind == 0) {
            endSlide();
        }
        if (reason == 1) {
            if (kind == 0) {
                // The player is given a lateral speed of at least 50 away from the hit, measured
                // together with the curve drift.
                if (lateralSpeed + slopeDrift < 50) {
                    lateralSpeed = 50 - slopeDrift;
                }
                Game.setAlert(1600, 1, 0, 2);
            } else {
                // Non-players only show a lean toward the hit side.
                lean = -1;
            }
            knockTimer = 1600;
        } else if (reason == 2) {
            if (kind == 0) {
                if (lateralSpeed + slopeDrift > -50) {
                    lateralSpeed = -50 - slopeDrift;
                }
                Game.setAlert(1600, 1, 0, 2);
            } else {
                lean = 1;
            }
            knockTimer = 1600;
        } else if (reason == 0) {
            crashed = true;
            knockTimer = 12000;
            // This speed carries the car to the mirror position over the crash: posX 600 gives
            // -409, and -409 over 12000 moves about -1200.
            lateralSpeed = (-(posX * 2) << 12) / knockTimer;
            if (height == 0) {
                verticalSpeed = MathUtil.randomInt(600, 1000) << 12;
                height = 1;
            }
            if (kind == 0) {
                // A crashing player drops out of boost and back to normal throttle.
                throttleMode = 1;
                Game.cameraTransition = 6000;
                boostTimer = 0;
                Game.setAlert(1600, 0, 1, 4);
            } else {
                Game.setTimeLimit();
                Game.setAlert(2400, MathUtil.randomInt(-1, 2), MathUtil.randomInt(-1, 2), 4);
            }
        } else {
            if (reason == 4) {
                crashed = true;
                knockTimer = 12000;
            } else {
                knockTimer = 1600;
            }
        }
        // Every knock of a non-player is reported to Game.onPlacement with its reason.
        if (kind != 0) {
            Game.onPlacement(this, reason);
        }
        try {
            // Tone 5 plays for crashes and tone 3 otherwise, each only when nothing is already
            // playing; sound errors are ignored.
            if (!crashed) {
                if (!MathUtil.isPlaying()) {
                    MathUtil.playTone(3);
                }
                return;
            }
            if (MathUtil.isPlaying()) {
                return;
            }
            MathUtil.playTone(5);
        } catch (Exception ignored) {
        }
    }

    static void spawnRival() {
        // Brings Game.bossData in 1500 behind the player, in the free lane nearest lane 0 that
        // avoids the player, matched to the player's speed; it uses roster row Game.mapHeight and
        // does nothing while it is already active.
        if (!Game.slowMotion && !Game.player.crashed) {
            RaceCar rival = Game.bossData;
            RaceCar player = Game.player;
            if (!rival.active) {
                rival.reset(player.lap, player.segment, player.progress, -1500);
                rival.active = true;
                rival.updateLanes(true);
                rival.posX = freeLaneX(0);
                rival.slot = Game.mapHeight;
                rival.speed = player.speed;
                rival.targetSpeed = player.speed;
                roster[Game.mapHeight][1] = 100 * rivalHealthBase >> 7;
                roster[Game.mapHeight][0] = roster[Game.mapHeight][1];
                roster[Game.mapHeight][2] = -1;
                rival.followState = 0;
                Game.rivalTime = 0;
            }
        }
    }

    static void despawnRival() {
        Game.bossData.active = false;
    }

    final void updateRival(int dt) {
        if (!active) {
            return;
        }
        // Drives Game.bossData through a follow state machine; chaseSpeed is midway between the
        // player's gears 1 and 2, so 200000 and 300000 give 250000.
        Game.rivalTime += dt;
        RaceCar player = Game.player;
        RaceCar pursuer = Game.rival;
        int playerGearLow = player.gearSpeeds[1];
        int playerGearHigh = player.gearSpeeds[2];
        int playerX = player.posX;
        int playerSpeed = player.speed;
        updateLanes(false);
        int chaseSpeed = playerGearLow + (playerGearHigh - playerGearLow >> 1);
        boolean pursuerNear = false;
        // pursuerNear is true when Game.rival is active, not crashed, holds a roster slot and is
        // within 2000 of the player.
        if (pursuer.active && !pursuer.crashed && Math.abs(pursuer.distanceTo(player)) < 2000
                && pursuer.slot >= 0) {
            pursuerNear = true;
        }
        if (!crashed) {
            boolean playerCrashed = player.crashed;
            boolean playerOffRoad = player.edgeContact == 2;
            boolean playerSlow = player.speed <= 79644;
            int dx = Math.abs(posX - player.posX);
            int gapAbs = Math.abs(distanceTo(player));
            if (playerCrashed) {
                // With the player crashed, the car matches speed, aims 500 to one side and closes
                // the gap by dt * 2 / 4096 per tick: gap 2048 at dt 50 becomes 1998.
                speed = targetSpeed = player.speed;
                integrate(dt, steerToward(posX < playerX ? playerX - 500 : playerX + 500), false);
                int gap = distanceTo(player);
                placeAt(player, gap + (Math.min(Math.max(dt << 1, 0), 4096) * (0 - gap) >> 12));
                return;
            }
            // Being level with and within 400 of a player who is off the road and slow, or fully
            // stopped, calls Game.onBusted.
            if (dx <= 400 && gapAbs <= 50 && playerOffRoad && playerSlow) {
                Game.onBusted();
                return;
            }
            if (player.speed == 0 && dx <= 400 && gapAbs <= 50 && !Game.autoDrive) {
                Game.onBusted();
                return;
            }
        }
        switch (followState) {
            case 0: {
                // State 0 closes in from behind at chaseSpeed along the centre, and moves to state
                // 1 once no more than 200 behind.
                targetSpeed = chaseSpeed;
                integrate(dt, steerToward(0), false);
                if (distanceTo(player) >= -200) {
                    followState = 1;
                    if (!MathUtil.isPlaying()) {
                        MathUtil.playTone(-1);
                    }
                }
                return;
            }
            case 1: {
                int aimX;
                // State 1 runs alongside; after a knock it holds 500 to the side for 2000 before
                // aiming straight at the player.
                if (timer >= 0) {
                    timer -= dt;
                    aimX = posX > playerX ? playerX + 500 : playerX - 500;
                } else {
                    aimX = playerX;
                }
                int steer = steerToward(aimX);
                if (!knocked) {
                    // While the player is no faster than chaseSpeed, the car copies the player's
                    // speed and forward position exactly.
                    if (playerSpeed <= chaseSpeed) {
                        speed = playerSpeed;
                        targetSpeed = speed;
                        integrate(dt, steer, false);
                        segment = player.segment;
                        progress = player.progress;
                        forwardStep = player.forwardStep;
                    } else {
                        speed = chaseSpeed;
                        targetSpeed = speed;
                        integrate(dt, steer, false);
                    }
                } else {
                    timer = 2000;
                    integrate(dt, steer, false);
                }
                // Switches to state 2 when the pursuer is near or this car has fallen behind the
                // player.
                if (!pursuerNear && distanceTo(player) >= 0) {
                    return;
                }
                followState = 2;
                return;
            }
            case 2: {
                // State 2 trails by 200, or runs level when the pursuer is away and the car is at
                // least 200 off the player's line.
                int wantedGap = !pursuerNear && Math.abs(posX - playerX) >= 200 ? 0 : -200;
                int gap = trackDistance(lap, segment, progress, player.prevLap, player.prevSegment,
                        player.prevProgress);
                if (!knocked) {
                    speed = playerSpeed;
                    // Speed follows the gap error: wanting -200 at gap 0 gives playerSpeed - 11377
                    // - 2275, capped at chaseSpeed.
                    speed += 11377 * (wantedGap - gap) / 200;
                    speed += (wantedGap - gap >= 0 ? 1 : -1) * 2275;
                    if (speed > chaseSpeed) {
                        speed = chaseSpeed;
                    }
                    targetSpeed = speed;
                }
                integrate(dt, steerToward(playerX + (playerX < 0 ? 400 : -400)), false);
                int currentGap = distanceTo(player);
                // Having drawn level while wanting to be level, the car is snapped to the player's
                // position and returns to state 1 with the hold-off timer set.
                if (currentGap >= 0 && wantedGap == 0 && Math.abs(posX - playerX) >= 200) {
                    advance(-currentGap);
                    timer = 2000;
                    followState = 1;
                }
                return;
            }
            default:
                return;
        }
    }

    private void drawCop(int x, int y, int scale) {
        if (crashed) {
            drawCrash(x, y);
            return;
        }
        copSprite.drawFrame(Game.graphics, 2 + lean, x, y, 0);
        if (!Game.autoDrive) {
            drawMarker(x, y, scale);
        }
    }

    private void drawObstacle(int x, int y, int scale) {
        // Shifts the model against posX, scaled by screenScale, from the x that project computed.
        Game.drawModel(0, 4096, x + -((posX << 1) * scale >> 12), y, 0);
    }

    final boolean project(int view) {
        // Interpolates the view's per-column tables by progress, then divides by depth for
        // perspective; returns false with the screen fields untouched when the point is not in
        // front of the camera.
        int depth = (Game.colCosts[view] * progress >> 12) + Game.colStarts[view];
        if (depth <= 0) {
            return false;
        }
        int worldX = (Game.edgeX[view] * progress >> 12) + posX + Game.colOffsets[view];
        int worldY = (Game.edgeZ[view] * progress >> 12) + Game.colEnds[view];
        // 64 is the horizontal screen centre; height lifts the sprite above the ground line.
        int x = 64 + worldX * Game.focalLength / depth;
        int groundY = Game.horizonLine - worldY * Game.focalLength / depth;
        int y;
        if (height == 0) {
            y = groundY;
        } else {
            y = Game.horizonLine - (worldY + height) * Game.focalLength / depth;
        }
        // Scale is 4096 at depth 640: 2621440 / 640 = 4096.
        int scale = 2621440 / depth;
        screenX = x;
        screenY = y;
        screenScale = scale;
        return true;
    }

    final void draw() {
        Game.setClipDefault();
        switch (kind) {
            case 0:
                drawPlayer(screenX, screenY);
                return;
            case 1:
                drawOpponent(screenX, screenY, screenScale);
                return;
            case 2:
                drawTraffic(screenX, screenY, screenScale);
                return;
            case 3:
                drawCop(screenX, screenY, screenScale);
                return;
            case 4:
                drawPickup(screenX, screenY, screenScale);
                return;
            case 6:
                return;
            case 7:
                drawObstacle(screenX, screenY, screenScale);
                return;
            default:
                return;
        }
    }

    // Returns true once the animation has reached its last frame.
    static boolean drawAnimation(SpriteSheet sprite, int anim, int x, int y, int time, int duration) {
        // The frame is proportional to time: 6 frames, time 800 and duration 1600 give frame 3;
        // later times hold the last frame.
        boolean finished = false;
        int frames = sprite.getPartCount(anim);
        int frame = time * frames / duration;
        if (frame > frames - 1) {
            frame = frames - 1;
            finished = true;
        }
        sprite.drawPart(Game.graphics, anim, frame, x, y, 0);
        return finished;
    }

    /**
     * Draws a red marker for opponents (kind 1) and blue for others: an edge arrow when the car is
     * off-screen, a position digit or marker above it when on-screen, and a bottom arrow when it
     * is more than 300 behind.
     */
    private void drawMarker(int x, int y, int scale) {
        int gap = distanceTo(Game.player);
        Graphics graphics = Game.graphics;
        graphics.setColor(kind == 1 ? 16711680 : 255);
        if (!Game.slowMotion) {
            int x1;
            int y1;
            int x2;
            int y2;
            int x3;
            int y3;
            if (gap > -300) {
                // A car at or past the right edge gets a right-pointing arrow at x 116 to 128; one
                // at or left of 0 gets the mirror at 0 to 12.
                if (x >= 128) {
                    x1 = 116;
                    y1 = 110;
                    x2 = 116;
                    y2 = 98;
                    x3 = 128;
                    y3 = 104;
                } else {
                    if (x > 0) {
                        if (kind == 1) {
                            int lift = Math.min(Math.max(-40 * scale >> 12, -20), 0);
                            if (Game.raceMode != 4 && Game.raceMode != 5) {
                                SpriteSheet digits = Game.fonts[0];
                                int position = roster[slot][2];
                                // A position equal to Game.initialRank is shown one higher; the
                                // digit colour palette changes at positions 3 and 6.
                                if (Game.initialRank == roster[slot][2]) {
                                    position++;
                                }
                                int frame = 1 + position;
                                if (position < 3) {
                                    digits.currentPalette = 1;
                                } else if (position < 6) {
                                    digits.currentPalette = 3;
                                } else {
                                    digits.currentPalette = 2;
                                }
                                int offsetY = lift - (digits.textMetrics[2] + digits.textMetrics[1]);
                                digits.drawFrame(Game.graphics, frame, x - 3, y + offsetY, 0);
                                digits.currentPalette = 0;
                                return;
                            }
                            int frame = slot == 0 ? 5 : 4;
                            markerSprite.drawFrame(Game.graphics, frame, x, y + lift, 0);
                            return;
                        }
                        return;
                    }
                    x1 = 12;
                    y1 = 110;
                    x2 = 12;
                    y2 = 98;
                    x3 = 0;
                    y3 = 104;
                }
            } else {
                // For cars far behind, a large scale pulls x toward the left edge, as x * 8192 /
                // scale.
                if (scale > 8192) {
                    x = (x << 13) / scale;
                }
                x1 = x;
                y1 = 132;
                x2 = x + 6;
                y2 = 126;
                x3 = x - 6;
                y3 = 126;
            }
            Game.drawSpriteFrame(x1, y1, x2, y2, x3, y3);
        }
    }

    private static void drawEffect(int x, int y) {
        if (effectAnim >= 0) {
            drawAnimation(effectSprite, effectAnim, x, y, effectTime, effectDuration);
        }
    }

    /**
     * A looping effect wraps its time; a one-shot effect stops once its time passes the duration.
     */
    static void updateEffect(int dt) {
        if (effectAnim >= 0) {
            effectTime += dt;
            if (effectTime > effectDuration) {
                if (effectLoops) {
                    effectTime -= effectDuration;
                    return;
                }
                stopEffect();
            }
        }
    }

    static void stopEffect() {
        effectAnim = -1;
        effectTime = 0;
    }

    private void drawCrash(int x, int y) {
        // Crash drawing has three phases by knockTimer: a still frame above 10500, the tumble
        // animation over the next 4500, then a still frame; posX's sign picks the side.
        boolean still = true;
        int frame;
        if (knockTimer > 10500) {
            frame = posX >= 0 ? 0 : 4;
        } else if (knockTimer > 6000) {
            frame = 1;
            if (posX < 0) {
                frame = 0;
            }
            still = false;
        } else {
            frame = posX < 0 ? 0 : 4;
        }
        if (still) {
            if (kind == 0) {
                playerSprite.drawPart(Game.graphics, frame, 0, x, y, 0);
                return;
            }
            if (kind == 3) {
                copSprite.drawPart(Game.graphics, frame, 0, x, y, 0);
                return;
            }
            Game.drawModel(1, 4096, x, y, 0);
            return;
        }
        drawAnimation(effectSprite, frame, x, y, 10500 - knockTimer, 4500);
    }

    /**
     * Copies the other car's track position, not its lateral position, then moves by offset.
     */
    final void placeAt(RaceCar other, int offset) {
        segment = other.segment;
        progress = other.progress;
        lap = other.lap;
        advance(offset);
    }

    final int health() {
        // Kinds 0 and 2 and cars without a roster slot report a fixed 100.
        if (kind == 0) {
            return 100;
        }
        if (kind == 2) {
            return 100;
        }
        if (slot >= 0) {
            return roster[slot][0];
        }
        return 100;
    }

    private void damage(int amount) {
        // Opponents always take damage; kind 3 only while knockTimer is not positive. Health never
        // goes below 0.
        if (kind == 1 || kind == 3 && knockTimer <= 0) {
            roster[slot][0] -= amount;
            if (roster[slot][0] < 0) {
                roster[slot][0] = 0;
            }
        }
    }

    private void restoreHealth() {
        roster[slot][0] = roster[slot][1];
    }

    private int steerToward(int targetX) {
        // Clamps the target into the open road, allowing for half the body width, and stores a
        // sixty-fourth of the offset in lateralLimit: an offset of 640 gives 10.
        int halfWidth = specs[4] >> 1;
        int minX = leftEdge() + halfWidth;
        int maxX = rightEdge() - halfWidth;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX > maxX) {
            targetX = maxX;
        }
        int delta = targetX - posX;
        lateralLimit = delta >> 6;
        return delta;
    }

    static void setupPursuer() {
        RaceCar pursuer = Game.rival;
        int mode = Game.raceMode;
        // Mode 5 parks the pursuer inactive far ahead with 130 health; modes 0, 1 and 4 start it
        // active 4608 ahead, using the last roster row; other modes leave it unchanged.
        if (mode == 5) {
            Game.mapHeight = 1;
            pursuer.active = false;
            pursuer.slot = 0;
            pursuer.paceLocked = false;
            pursuer.placeAt(Game.player, Game.startSegment + Game.trackLength << 10);
            roster[0][1] = 130;
            roster[0][0] = 130;
            pursuer.specs[3] *= 0;
            pursuer.specs[3] /= 100;
            pursuer.restoreHealth();
        } else if (mode == 0 || mode == 1 || mode == 4) {
            pursuer.reset(Game.player.lap, Game.player.segment, Game.player.progress, 4608);
            pursuer.slot = Game.mapHeight - 1;
            pursuer.active = true;
            pursuer.posX = 0;
            pursuer.followState = 0;
            pursuer.speed = 0;
            pursuer.restoreHealth();
            if (mode == 1) {
                // Mode 1 doubles specs[3]; mode 4 does the same and sets roster row 0 to 40
                // health.
                Game.rival.specs[3] *= 200;
                Game.rival.specs[3] /= 100;
                return;
            }
            if (mode == 4) {
                roster[0][1] = 40;
                roster[0][0] = roster[0][1];
                pursuer.specs[3] *= 200;
                pursuer.specs[3] /= 100;
            }
        }
    }

    /**
     * Reuses this car for the next opponent in the roster, ahead (forward) or behind (backward);
     * nothing happens outside modes 0, 1 and 4 or past either end of the roster.
     */
    private void advanceRoster(boolean backward) {
        if (Game.raceMode == 0 || Game.raceMode == 1 || Game.raceMode == 4) {
            int next = slot;
            if (Game.raceMode == 1) {
                // Skip opponents that are already out of the race.
                if (!backward) {
                    do {
                        next++;
                    } while (next < Game.mapHeight && roster[next][0] == 0);
                } else {
                    while (--next >= 0 && roster[next][0] == 0) {
                    }
                }
            } else {
                next += backward ? -1 : 1;
            }
            if (next < 0 || next >= Game.mapHeight) {
                return;
            }
            int previous = slot;
            // Going back respawns the car 9216 ahead of the player's previous position, going
            // forward 1000 behind, with its race position one step past the old slot's.
            reset(Game.player.prevLap, Game.player.prevSegment, Game.player.prevProgress, backward ? 9216 : -1000);
            roster[next][2] = roster[previous][2] + (backward ? -1 : 1);
            slot = next;
            followState = backward ? 0 : 3;
            updateLanes(false);
            posX = freeLaneX(0);
            active = true;
            speed = Game.player.speed;
            restoreHealth();
        }
    }

    /**
     * Returns the first lane whose width fully contains the car's body, or fallback when it
     * straddles lanes.
     */
    private int findLane(int fallback) {
        int left = posX - specs[4] / 2;
        int right = posX + specs[4] / 2;
        for (int lane = 0; lane < lanesInUse; lane++) {
            int laneLeft = laneCenters[lane] - Game.laneWidth / 2;
            int laneRight = laneCenters[lane] + Game.laneWidth / 2;
            if (left >= laneLeft && right <= laneRight) {
                return lane;
            }
        }
        return fallback;
    }

    private void updateLanes(boolean avoidPlayer) {
        // Lane centres start at Game.firstLaneX and step by the lane width; mapData bits 2-3 and
        // 4-5 give how many lanes are closed from the left and right.
        byte lanes = Game.flagCount;
        int laneWidth = Game.laneWidth;
        int firstLane = Game.firstLaneX;
        lanesInUse = lanes;
        laneCenters[0] = firstLane;
        for (int lane = 1; lane < lanesInUse; lane++) {
            laneCenters[lane] = laneCenters[lane - 1] + laneWidth;
        }
        ownLane = findLane(ownLane);
        playerLane = Game.player.findLane(playerLane);
        for (int lane = 0; lane < laneBlocked.length; lane++) {
            laneBlocked[lane] = false;
        }
        int closedLeft = Game.mapData[segment] >> 2 & 3;
        for (int lane = 0; lane < closedLeft; lane++) {
            laneBlocked[lane] = true;
        }
        int closedRight = Game.mapData[segment] >> 4 & 3;
        // The right-most closedRight lanes are blocked. laneBlocked is cleared at the start of
        // each update.
        for (int lane = Game.flagCount - 1; lane >= Game.flagCount - closedRight; lane--) {
            laneBlocked[lane] = true;
        }
        // When the car was level with the player at the previous tick, lanes on the player's side
        // (except the player's own lane) are blocked so the car does not cut across; otherwise
        // only the player's lane is blocked.
        if (avoidPlayer) {
            int x = posX;
            int playerX = Game.player.posX;
            short playerWidth = Game.player.specs[4];
            if (prevDistanceTo(Game.player) == 0) {
                if (x > playerX) {
                    for (int lane = 0; lane < lanesInUse; lane++) {
                        if (laneCenters[lane] <= playerX + playerWidth / 2 && lane != playerLane) {
                            laneBlocked[lane] = true;
                        }
                    }
                } else {
                    for (int lane = 0; lane < lanesInUse; lane++) {
                        if (laneCenters[lane] >= playerX + playerWidth / 2 && lane != playerLane) {
                            laneBlocked[lane] = true;
                        }
                    }
                }
            } else {
                laneBlocked[playerLane] = true;
            }
        }
    }

    /**
     * Returns the free lane closest to target, with ties going to the higher index, or -1 when
     * every lane is blocked; target 0 with lanes 1 and 2 free gives 1.
     */
    private static int nearestFreeLane(int target) {
        int best = -1;
        for (int lane = 0; lane < lanesInUse; lane++) {
            if (!laneBlocked[lane]) {
                if (best != -1) {
                    int distance = Math.abs(target - lane);
                    int bestDistance = Math.abs(target - best);
                    if (distance >= bestDistance && distance != bestDistance) {
                        continue;
                    }
                }
                best = lane;
            }
        }
        return best;
    }

    private static int freeLaneX(int target) {
        int lane = nearestFreeLane(target);
        return lane >= 0 ? laneCenters[lane] : 0;
    }

    final void updateOpponent(int dt) {
        if (!active) {
            return;
        }
        if (crashed) {
            integrate(dt, 0, false);
            return;
        }
        if (Game.autoDrive) {
            speed = targetSpeed = Game.player.speed;
            lateralSpeed = 0;
            integrate(dt, 0, false);
            lean = -1;
            return;
        }
        int gap = trackDistance(lap, segment, progress, Game.player.prevLap, Game.player.prevSegment,
                Game.player.prevProgress);
        // Cruise speed drops with roster slot: slot 4 gives gearSpeeds[1] * 26 / 32.
        int cruise = paceLocked ? Game.animFrame : Game.player.gearSpeeds[1] * (28 - (slot >> 1)) >> 5;
        // Gap bands choose the state: more than 9716 ahead recycles the car forward at a sixteenth
        // of cruise speed, more than 1500 behind recycles it backward, and between -1500 and -1000
        // the state is kept.
        if (gap > 9716) {
            followState = 2;
            cruise >>= 4;
            advanceRoster(false);
        } else if (gap > 2048) {
            followState = 0;
        } else if (gap > -1000) {
            followState = 1;
        } else if (gap < -1500) {
            followState = 3;
            advanceRoster(true);
        }
        // The leading opponent becomes pace-locked once it falls behind in modes 4 and 5.
        if (slot == 0 && gap < 0 && (Game.raceMode == 5 || Game.raceMode == 4)) {
            paceLocked = true;
        }
        if (!knocked) {
            // Eases the car toward the centre line: posX 800 at dt 100 moves by -14.
            posX += dt * (-posX * 12 >> 4) >> 12;
            targetSpeed = cruise;
        }
        integrate(dt, 0, false);
    }

    private void drawOpponent(int x, int y, int scale) {
        if (crashed) {
            drawCrash(x, y);
            return;
        }
        // Converts the segment into an index relative to the first projected segment, wrapping
        // past the track end.
        int segmentOffset = segment - Game.projSegment[0];
        if (segmentOffset < 0) {
            segmentOffset = segment + Game.trackLength - Game.projSegment[0];
        }
        int rise = Game.actorY[segmentOffset] - Game.horizonLine;
        int dx = posX - Game.player.posX;
        int modelIndex;
        int flip;
        // Small sprites use model 0; near the horizon, model 1 (flipped by side) is used only when
        // far enough to the side for the distance; otherwise model 1 is always used.
        if (scale < 1877) {
            modelIndex = 0;
            flip = 0;
        } else if (Math.abs(rise) < 68) {
            if (Math.abs(dx) >= segmentOffset * 10) {
                modelIndex = 1;
                flip = dx < 0 ? 0 : 1;
            } else {
                modelIndex = 0;
                flip = 0;
            }
        } else {
            modelIndex = 1;
            flip = dx < 0 ? 0 : 1;
        }
        Game.drawModel(modelIndex, scale, x, y, flip);
        if (!Game.autoDrive && slot >= 0) {
            drawMarker(x, y, scale);
        }
    }

    final void reset(int lap, int segment, int progress, int offset) {
        paceLocked = false;
        posX = 0;
        prevPosX = posX;
        this.lap = lap;
        this.segment = segment;
        this.progress = progress;
        // prev* are copied after the advance, so the next collision sweep sees no motion.
        advance(offset);
        prevLap = this.lap;
        prevProgress = this.progress;
        prevSegment = this.segment;
        height = 0;
        verticalSpeed = 0;
        slope = 0;
        variant = 0;
        speed = 0;
        speedDelta = 0;
        forwardStep = 0;
        throttleMode = 1;
        targetSpeed = gearSpeeds[throttleMode];
        knocked = false;
        knockTimer = 0;
        crashed = false;
        lateralSpeed = 0;
        lean = 0;
        prevLean = lean;
        slot = -1;
        // The player keeps roster slot 2 and restarts the body bob.
        if (kind == 0) {
            bobOffset = 0;
            bobTimer = 1200;
            slot = 2;
        }
        followState = -1;
        edgeContact = 0;
    }

    final void release() {
        gearSpeeds = null;
        specs = null;
    }

    final void updatePlayer(int dt) {
        // Runs the player's tick: input, boost and fuel, target speed, integrate, then pose,
        // landing, limits, gears, sounds and trail; auto-drive replaces all of this with a braking
        // coast.
        prevLean = lean;
        updateEffect(dt);
        if (impactTimer > 0) {
            impactTimer -= dt;
        }
        if (Game.autoDrive) {
            if (slideDir != 0) {
                endSlide();
            }
            lateralSpeed = 0;
            boostTimer = 0;
            // Auto-drive brakes by 113777 per 4096 of dt and lets the body sway with a trail
            // effect.
            speed -= 113777 * dt >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            integrate(dt, 0, false);
            trailTime += dt;
            if (!crashed) {
                if (!altSprite && (lap > Game.lapCount || Game.raceMode != 1 && Game.raceMode != 4)) {
                    throttleMode = 1;
                    if (speed > 68266) {
                        if (lean != 0) {
                            if (trailTime > 800) {
                                trailTime = 0;
                                if (lean < 0) {
                                    if (lean > -2) {
                                        lean--;
                                    }
                                } else if (lean > 0 && lean < 2) {
                                    lean++;
                                }
                                trailAnim = lean < 0 ? 10 : 11;
                            }
                        } else {
                            if (trailTime > 1200) {
                                lean = posX > 0 ? -1 : 1;
                                trailTime = 0;
                            }
                            trailAnim = -1;
                        }
                    } else {
                        trailAnim = -1;
                    }
                } else {
                    throttleMode = 0;
                    trailAnim = -1;
                    lean = 0;
                }
            }
            Game.eventFlags |= 0x10000;
            return;
        }
        boolean grounded = height == 0;
        // In the air the player keeps drifting, with the lateral speed growing by a sixteenth per
        // 4096 of dt, unless a key overrides it.
        int steer = grounded ? 0 : lateralSpeed + ((lateralSpeed >> 4) * dt >> 12);
        byte boostKey = Game.key[6];
        byte boostAltKey = Game.key[3];
        boolean boostPressed = boostKey == 1 || boostAltKey == 1;
        boolean boostHeld = boostKey > 0 || boostAltKey > 0;
        if (!crashed) {
            if (Game.key[5] > 0) {
                // Keys 5 and 7 steer at the full lateralLimit (a quarter while sliding); keys 2
                // and 4 try to start a slide instead.
                steer = -lateralLimit;
                if (slideDir != 0) {
                    steer >>= 2;
                }
            } else if (Game.key[7] > 0) {
                steer = lateralLimit;
                if (slideDir != 0) {
                    steer >>= 2;
                }
            } else if (Game.key[2] > 0) {
                startSlide(1);
            } else if (Game.key[4] > 0) {
                startSlide(2);
            }
            if (Game.key[9] > 0) {
                if (throttleMode != 0) {
                    if (throttleMode > 1) {
                        boostTimer = 0;
                    }
                    throttleMode = 0;
                    if (!MathUtil.isPlaying()) {
                        MathUtil.playTone(7);
                    }
                    Game.cameraTransition = 6000;
                }
            } else if (boostHeld && Game.fuel >= 1024 && slideDir == 0) {
                if (boostPressed && 49 != Game.state) {
                    if (throttleMode < 2) {
                        engageBoost(2);
                        if (!MathUtil.isPlaying()) {
                            MathUtil.playTone(6);
                        }
                    } else if (throttleMode == 2) {
                        engageBoost(3);
                        if (!MathUtil.isPlaying()) {
                            MathUtil.stopAllSounds();
                            MathUtil.playTone(6);
                        }
                    }
                } else if (boostHeld && throttleMode == 2 && boostTimer < 12000) {
                    engageBoost(3);
                }
            } else if (boostTimer <= 0) {
                throttleMode = 1;
            }
        }
        // At the end of each boost period a held key buys another period for 1024 fuel; otherwise
        // the player returns to normal throttle.
        if (boostTimer > 0) {
            boostTimer -= dt;
            if (boostTimer <= 0) {
                if (boostHeld && Game.fuel >= 1024) {
                    boostTimer = 20000;
                    Game.fuel -= 1024;
                    Game.eventFlags |= 0x80000;
                } else {
                    throttleMode = 1;
                    Game.cameraTransition = 6000;
                }
            }
        }
        if (!grounded) {
            targetSpeed = speed;
        } else if (gearIndex == 0) {
            targetSpeed = 0;
        } else {
            targetSpeed = gearSpeeds[throttleMode];
        }
        // At the road edge boosting loses a quarter of its target, while normal throttle gets
        // 136533 when partly over and 56888 when fully past.
        if (edgeContact != 0 && throttleMode != 0 && grounded) {
            if (throttleMode >= 2) {
                targetSpeed = targetSpeed * 3 >> 2;
            } else if (edgeContact == 1) {
                targetSpeed = 136533;
            } else {
                targetSpeed = 56888;
            }
        }
        // The curve only pulls the car while it is grounded and not crashed.
        integrate(dt, steer, grounded && !crashed);
        if (prevLap != lap) {
            Game.eventFlags |= 8;
        }
        boolean onGround = height == 0;
        if (throttleMode == 0 && slideDir == 0) {
            lean = 0;
        } else if (slideDir != 0) {
            if (slideDir == 1) {
                lean = !slideStarted && !slideEnding ? -2 : -1;
            } else {
                lean = !slideStarted && !slideEnding ? 2 : 1;
            }
            if (slideStarted) {
                slideStarted = false;
            }
            if (slideEnding) {
                endSlide();
            }
        } else {
            int sway = lateralSpeed;
            // Sideways speed past 900/1024 of lateralLimit starts a slide, and past 230/1024 sets
            // a lean of ±1; a pose already held keeps the same thresholds, and otherwise lean
            // eases one step toward 0 per tick.
            int leanIn = lateralLimit * 230 >> 10;
            int slideIn = lateralLimit * 900 >> 10;
            int leanHold = lateralLimit * 230 >> 10;
            int slideHold = lateralLimit * 900 >> 10;
            if (sway <= -slideIn || sway <= -slideHold && prevLean == -2) {
                startSlide(1);
            } else if (sway >= slideIn || sway >= slideHold && prevLean == 2) {
                startSlide(2);
            } else if (sway > -leanIn && (sway > -leanHold || prevLean != -1)) {
                if (sway < leanIn && (sway < leanHold || prevLean != 1)) {
                    if (lean > 0) {
                        lean--;
                    } else if (lean < 0) {
                        lean++;
                    }
                } else {
                    lean = 1;
                }
            } else {
                lean = -1;
            }
        }
        if (landed && !crashed) {
            // The landing alert grows with peakHeight up to 300: 150 gives impact 2048, an alert
            // of 1600 and strength 3.
            int impact = (peakHeight << 12) / 300;
            if (impact > 4096) {
                impact = 4096;
            }
            Game.setAlert(800 + (1600 * impact >> 12), 0, 1, 6 * impact >> 12);
            Game.playCue(3);
        }
        // Raises the flag whenever speed crosses a multiple of 2048 compared with before this
        // tick's blend step.
        if (speed << 1 >> 12 != speed - speedDelta << 1 >> 12) {
            Game.eventFlags |= 0x10000;
        }
        // Clamps posX to the road plus shoulder; hitting the limit ends a slide.
        if (posX >= Game.lanePos + Game.shoulder) {
            posX = Game.lanePos + Game.shoulder;
            if (slideDir != 0) {
                slideEnding = true;
            }
        } else if (posX <= -(Game.lanePos + Game.shoulder)) {
            posX = -(Game.lanePos + Game.shoulder);
            if (slideDir != 0) {
                slideEnding = true;
            }
        }
        // Gears shift with hysteresis: up when above the current shift point, down when below the
        // one before.
        while (gearIndex < shiftPoints.length - 1 && speed > shiftPoints[gearIndex]) {
            gearIndex++;
        }
        while (gearIndex > 1 && speed < shiftPoints[gearIndex - 1]) {
            gearIndex--;
        }
        if (speed > 0) {
            if (speed > 227555) {
                speedSoundTimer -= dt;
                if (speedSoundTimer < 0) {
                    speedSoundTimer += 4000;
                    Game.playCue(speed > 341333 ? 1 : 0);
                }
            }
            int roadX = posX + Game.lanePos;
            // Converts the road position to a lane index with flooring: roadX -10 with width 300
            // gives lane -1.
            int lane = roadX < 0 ? roadX / Game.laneWidth - 1 : roadX / Game.laneWidth;
            if (lane < Game.flagCount && lane >= 0
                    && (Game.flagBits >> Game.flagCount - lane - 1 & 1) == 0) {
                offroadSoundTimer -= dt;
                if (offroadSoundTimer < 0) {
                    offroadSoundTimer += 4000;
                    Game.playCue(2);
                }
            }
            updateBob(dt);
        }
        if (!altSprite) {
            // Entering a full slide starts a trail; leaving one clears it, with a cue and tone
            // when it lasted over 4000.
            if (onGround) {
                if (prevLean != lean || landed) {
                    if (Math.abs(lean) == 2) {
                        trailAnim = lean < 0 ? 10 : 11;
                        trailTime = 0;
                    } else if (Math.abs(prevLean) == 2) {
                        trailAnim = -1;
                        if (trailTime > 4000) {
                            Game.playCue(4);
                            if (!MathUtil.isPlaying()) {
                                MathUtil.playTone(4);
                            }
                        }
                    }
                }
            } else if (trailAnim >= 0) {
                trailAnim = -1;
            }
        }
        if (trailAnim >= 0) {
            trailTime += dt;
        }
        if (slideDir != 0 && Game.raceMode == 2) {
            Game.results[19] = Game.getElapsedMillis();
        }
        if (slideDir != 0) {
            // Sliding refills fuel each tick by a share of maxFuel set by Game.defaultIndex,
            // capped at maxFuel.
            Game.fuel += Math.abs(Game.maxFuel * (Game.defaultIndex << 12) / 10000 >> 12);
            if (Game.fuel > Game.maxFuel) {
                Game.fuel = Game.maxFuel;
            }
        }
    }

    /**
     * Each boost engagement spends 1024 fuel up front and starts a 20000 period; level 2 grants
     * 250 bonus points and level 3 grants 150.
     */
    private void engageBoost(int mode) {
        this.throttleMode = mode;
        Game.cameraTransition = 6000;
        if (this.throttleMode == 2) {
            Game.bonusPoints = 250;
            Game.setAlert(6000, 0, 1, 2);
        } else {
            Game.bonusPoints = 150;
            Game.setAlert(6000, 0, 1, 3);
        }
        boostTimer = 20000;
        Game.fuel -= 1024;
        Game.eventFlags |= 0x80000;
    }

    final void updateBob(int dt) {
        // The bob picks a new offset from MathUtil.randomInt(-1, 2) and waits 1200, 800 or 400 as
        // the lean grows.
        bobTimer -= dt;
        if (bobTimer <= 0) {
            bobOffset = MathUtil.randomInt(-1, 2);
            if (lean == 0) {
                bobTimer += 1200;
            } else if (Math.abs(lean) == 1) {
                bobTimer += 800;
            } else {
                bobTimer += 400;
            }
        }
    }

    /**
     * Layers are drawn in order: slow-motion overlay, impact animation, body or crash, trail, the
     * mode 4 overlay, then flames or the current effect.
     */
    private void drawPlayer(int x, int y) {
        if (Game.slowMotion) {
            Game.buttons[7].drawFrame(Game.graphics, 0, x, y, 0);
        }
        if (impactTimer > 0) {
            drawAnimation(Game.buttons[impactSheet], impactFrame, x + impactOffsetX, y, 1600 - impactTimer,
                    1600);
        }
        int bodyY = y + bobOffset;
        if (crashed) {
            drawCrash(x, bodyY);
        } else {
            if (trailAnim >= 0) {
                // The trail shifts opposite the sideways speed, by up to 15 when lateralSpeed
                // equals lateralLimit.
                int trailX = x - 15 * lateralSpeed / lateralLimit;
                drawAnimation(effectSprite, trailAnim, trailX, bodyY, trailTime & 0x3ff, 1024);
            }
            if (altSprite) {
                variant = 0;
                int frame = 0;
                if (throttleMode != 0) {
                    if (height == 0) {
                        if (lean != 0) {
                            frame = lean;
                        } else if (20000 - boostTimer < 4000) {
                            variant = 1;
                            frame = 0;
                        }
                    } else {
                        variant = 1;
                        frame = 0;
                    }
                }
                int wheelFrame = speed > 0 ? Game.frameCounter & 1 : 0;
                playerSprite.drawPart(Game.graphics, frame, wheelFrame, x, bodyY, 0);
            } else {
                drawPlayerBody(x, bodyY);
            }
            if (!crashed && !altSprite && Game.raceMode == 4) {
                int flip = 0;
                int frame;
                if (lean > 0) {
                    frame = 7 - lean;
                    flip = 1;
                } else {
                    frame = 7 + lean;
                }
                effectSprite.drawPart(Game.graphics, frame, Game.frameCounter & 1, x, bodyY + 9, flip);
            }
        }
        if (height == 0 && throttleMode >= 2) {
            // Flames start at table entry lean + 2, or 5 for variant 1, and step by 6 per flame;
            // level 3 uses the frame one before level 2.
            int flame = variant == 1 ? 5 : lean + 2;
            for (int n = 0; n < flameCount; n++) {
                Graphics graphics = Game.graphics;
                int frame = throttleMode == 2 ? flameFrames[flame] : flameFrames[flame] - 1;
                effectSprite.drawPart(graphics, frame, Game.frameCounter & 1, x + flameOffsetX[flame],
                        bodyY + flameOffsetY[flame], flameFlips[flame]);
                flame += 6;
            }
        } else {
            drawEffect(x - lean * 17, bodyY);
        }
    }

    private void drawPlayerBody(int x, int y) {
        // Lean ±1 and ±2 map to frames 0 to 4 around the neutral frame 2; neutral uses frame 5
        // when throttleMode is 0, and other lean values draw nothing.
        int frame;
        switch (lean) {
            case -2:
            case -1:
            case 1:
            case 2:
                frame = 2 + lean;
                break;
            case 0:
                frame = throttleMode == 0 ? 5 : 2;
                break;
            default:
                return;
        }
        playerSprite.drawPart(Game.graphics, frame, 0, x, y, 0);
    }

    private void drawTraffic(int x, int y, int scale) {
        // Objects with negative targetSpeed use model 3, others model 2.
        if (targetSpeed < 0) {
            Game.drawModel(3, scale, x, y, 0);
            return;
        }
        Game.drawModel(2, scale, x, y, 0);
    }

    final int distanceTo(RaceCar other) {
        // Positive when this car is ahead of other.
        return trackDistance(lap, segment, progress, other.lap, other.segment, other.progress);
    }

    private int prevDistanceTo(RaceCar other) {
        return trackDistance(prevLap, prevSegment, prevProgress, other.prevLap, other.prevSegment,
                other.prevProgress);
    }

    // Distance along the track in 1/1024 segment units.
    private static int trackDistance(int lapA, int segmentA, int progressA, int lapB, int segmentB,
            int progressB) {
        // lap 2, segment 3, progress 100 against lap 1, segment 98, progress 900 on a 100-segment
        // track gives 5 segments, so 5120 + 100 - 900 = 4320.
        int lapSegments = (lapA - lapB) * Game.trackLength;
        int segments = lapSegments + (segmentA - segmentB);
        return (segments << 10) + progressA - progressB;
    }

    private void advance(int amount) {
        // Normalizes any amount into 0 to 1023, carrying whole segments and wrapping laps in both
        // directions; only the player adds each forward-crossed segment's curve values to the
        // global sums.
        progress += amount;
        while (progress >= 1024) {
            if (kind == 0) {
                Game.curveSumX += Game.curveX[segment];
                Game.driftAmount += Game.curveY[segment];
            }
            progress -= 1024;
            segment++;
            if (segment == Game.trackLength) {
                lap++;
                segment = 0;
            }
        }
        while (progress < 0) {
            progress += 1024;
            segment--;
            if (segment < 0) {
                segment = Game.trackLength - 1;
                lap--;
            }
        }
    }

    private void integrate(int dt, int steer, boolean followCurve) {
        // Saves the previous position first; the collision and track sweeps depend on these
        // values.
        prevPosX = posX;
        prevProgress = progress;
        prevSegment = segment;
        prevLap = lap;
        if (!knocked) {
            int slideMinSpeed = 102400;
            // With zero target the car coasts by coastDrag (a quarter of it while sliding), and
            // the slide cut-off speed rises by half to 153600.
            if (targetSpeed == 0) {
                speedDelta = -(coastDrag * dt >> 12);
                if (slideDir != 0) {
                    speedDelta >>= 2;
                }
                speed += speedDelta;
                if (speed < 0) {
                    speed = 0;
                }
                slideMinSpeed += slideMinSpeed >> 1;
            } else {
                int rate = accelRate;
                speedDelta = speed;
                // Moves speed toward the target by a blend factor clamped to 0..4096: dt 100 at
                // rate 4096 covers 100/4096 of the gap; a small constant push follows.
                speed += Math.min(Math.max(dt * rate >> 12, 0), 4096) * (targetSpeed - speed) >> 12;
                speedDelta = speed - speedDelta;
                speed += 2000 * dt >> 12;
            }
            if (slideDir != 0 && speed < slideMinSpeed) {
                slideEnding = true;
            }
            if (speed == 0) {
                lean = 0;
                lateralSpeed = 0;
                if (kind == 0) {
                    slopeDrift = 0;
                }
            } else {
                if (slideDir != 0) {
                    // A slide ends on straights or when the curve changes direction.
                    int previous = segment - 1;
                    if (previous < 0) {
                        previous += Game.trackLength;
                    }
                    int curve = Game.curveX[segment];
                    int previousCurve = Game.curveX[previous];
                    // Compares the sign bits of the two curve values to detect a direction change.
                    if (curve == 0 || ((curve ^ previousCurve) & 0x80000000) != 0) {
                        slideEnding = true;
                    }
                }
                if (steer == 0) {
                    // Without steering, friction reduces lateralSpeed toward 0 by dt *
                    // lateralLimit / specs[1], snapping to 0 when the step is larger.
                    int friction = dt * lateralLimit / specs[1];
                    if (Math.abs(friction) >= Math.abs(lateralSpeed)) {
                        lateralSpeed = 0;
                    } else if (lateralSpeed >= 0) {
                        if (lateralSpeed > 0) {
                            lateralSpeed -= friction;
                        }
                    } else {
                        lateralSpeed += friction;
                    }
                } else {
                    // Steering moves lateralSpeed toward steer, at least 2 per tick so it cannot
                    // stall, twice as fast in the air, with half of the change applied.
                    int change = dt * (steer - lateralSpeed) / specs[0];
                    if (lateralSpeed != steer && change == 0) {
                        change = steer > lateralSpeed ? 2 : -2;
                    }
                    if (height != 0) {
                        change <<= 1;
                    }
                    lateralSpeed += change >> 1;
                }
            }
        }
        boolean curveApplies = true;
        // A slide toward one side ignores a curve bending the other way.
        if (slideDir == 1 && Game.curveX[segment] > 0 || slideDir == 2 && Game.curveX[segment] < 0) {
            curveApplies = false;
        }
        if (followCurve && curveApplies) {
            if (slideDir != 0 && !slideEnding) {
                // While sliding, lateralSpeed is forced to ±lateralLimit scaled by dt / specs[0].
                lateralSpeed = slideDir == 1 ? -lateralLimit : lateralLimit;
                lateralSpeed = lateralSpeed * dt / specs[0];
            }
            // The curve pull grows with curve and speed: curveX 91 at speed 91022 gives a drift of
            // 1100, and only a quarter of it applies when not steering.
            int curve = (Game.curveX[segment] << 12) / 91;
            int speedFactor = 1100 * ((speed << 12) / 91022) >> 12;
            int drift = speedFactor * curve >> 12;
            if (steer == 0) {
                posX += (drift * dt >> 12) >> 2;
            } else {
                posX += drift * dt >> 12;
            }
            slopeDrift = drift;
        }
        // In the air, lateral motion is halved.
        if (height == 0) {
            posX += lateralSpeed * dt >> 12;
        } else {
            posX += (lateralSpeed >> 1) * dt >> 12;
        }
        forwardStep = (speed * dt >> 12) / 40;
        int previousSlope = Game.curveY[segment];
        advance(forwardStep);
        slope = Game.curveY[segment];
        landed = false;
        if (height == 0) {
            // Take off when the road drops away sharply.
            if (previousSlope - slope > 22) {
                verticalSpeed = MathUtil.sine(512 - previousSlope) * forwardStep / dt;
                height = (verticalSpeed >> 12) * dt >> 12;
                height -= MathUtil.sine(512 - slope) * progress >> 12;
                peakHeight = height;
            }
        } else {
            height += (verticalSpeed >> 12) * dt >> 12;
            height -= MathUtil.sine(512 - slope) * forwardStep >> 12;
            if (height > peakHeight) {
                peakHeight = height;
            }
            // Gravity removes dt * 2200 from verticalSpeed each tick while airborne.
            verticalSpeed -= dt * 2200;
            if (height <= 0) {
                landed = true;
                // Landing faster than 4915200 bounces: a moving crashed car keeps a quarter of its
                // speed, one on flat road a third; other landings stop at height 0.
                if (crashed && speed > 0 && verticalSpeed < -4915200) {
                    verticalSpeed = -verticalSpeed / 4;
                    height = 1;
                } else if (verticalSpeed < -4915200 && slope == 0) {
                    verticalSpeed = -(verticalSpeed / 3);
                    height = 1;
                } else {
                    verticalSpeed = 0;
                    height = 0;
                }
            }
        }
        checkEdges();
    }

    private int leftEdge() {
        // Closed lanes move the edge inward: lanePos 600, width 300 and one closed lane give -300.
        int closedLanes = Game.mapData[segment] >> 2 & 3;
        return -Game.lanePos + closedLanes * Game.laneWidth;
    }

    private int rightEdge() {
        int closedLanes = Game.mapData[segment] >> 4 & 3;
        return Game.lanePos - closedLanes * Game.laneWidth;
    }

    private void checkEdges() {
        // The right edge is tested last, so it wins when the car touches both.
        edgeContact = 0;
        int halfWidth = specs[4] >> 1;
        int left = leftEdge();
        if (posX - halfWidth < left) {
            edgeSide = 1;
            edgeContact = posX + halfWidth < left ? 2 : 1;
        }
        int right = rightEdge();
        if (posX + halfWidth > right) {
            edgeSide = 2;
            edgeContact = posX - halfWidth > right ? 2 : 1;
        }
    }

    final void updateKnock(int dt) {
        if (crashed) {
            // During a crash the player's speed and lateral speed decay by a factor of dt * 1.5 /
            // 4096; once nearly stopped, landed and timed out, it is busted if Game.bossData is
            // active, otherwise a fade and screen change start.
            knockTimer = knockTimer > dt ? knockTimer - dt : 0;
            if (kind == 0) {
                speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
                lateralSpeed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - lateralSpeed) >> 12;
                if (speed < 11377 && Math.abs(lateralSpeed) < 50 && height == 0 && knockTimer == 0) {
                    if (Game.bossData.active) {
                        Game.onBusted();
                        return;
                    }
                    Game.fadeTimer = 400;
                    Game.setScreenAndSaveReturn(50, 46);
                    return;
                }
            } else {
                // Crashed non-players run 11377 slower than the player and recover once more than
                // 1024 behind; an opponent is then recycled backward, and kind 3 despawns
                // Game.bossData.
                speed = Game.player.speed - 11377;
                if (speed < 0) {
                    speed = 0;
                }
                if (distanceTo(Game.player) < -1024) {
                    knocked = false;
                    crashed = false;
                    if (kind == 1) {
                        active = false;
                        advanceRoster(true);
                        if (Game.raceMode == 1) {
                            Game.eventFlags |= 0x20;
                            return;
                        }
                    } else if (kind == 3) {
                        despawnRival();
                        return;
                    }
                }
            }
        } else if (knockTimer > 0) {
            // A non-crash knock ends when its timer runs out, and non-players straighten their
            // lean.
            knockTimer -= dt;
            if (knockTimer <= 0) {
                knocked = false;
                if (kind != 0) {
                    lean = 0;
                }
            }
        }
    }
}
