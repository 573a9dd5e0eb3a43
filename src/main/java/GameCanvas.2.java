/*
 * Maps gameplay events to effect parameters, runs per-mode countdown cues, and decodes unit,
 * palette and lookup records through BitReader into shared static tables. triggerEvent picks an
 * effect code from the actor's kind, the event code and gameMode, and passes it to
 * loadStageSettings. That method starts an effect, clamps animPhase and brightness2, and may post
 * a message through dirtyFlags, bonusCount and flashDeadline. updateTimers reads animPhase,
 * hudTimer and bonusTimer2 to fire Actor pulses at set points. loadCodeTables must run before
 * loadLayer, because each layer sprite takes references to the colorRamp and colorRamps arrays it
 * builds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    // ---- fields ----
    static final int[][] animFrames;
    static final int[][] bossInfo;
    static Graphics screenGraphics;
    static byte[] keyStates;
    static byte[] settings;
    static int gameMode;
    static int[][] bitMasks;
    static int[][] colors;
    static byte[] hits;
    static short[][] stats;
    static int[] attachments;
    static int animPhase;
    static int brightness2;
    static int bonusCount;
    static int flashDeadline;
    static int distance;
    /**
     * Bit set shared with the rest of the game: this file sets 1 when a message is posted, 128
     * when one replaces a message still pending, and 16 on every registered hit.
     */
    static int dirtyFlags;
    static int bannerTimer;
    static boolean noDrift;
    /**
     * Written by code 5 of loadStageSettings as 4 plus up to 6, so it ranges 4..10, and it is also
     * passed as the effect count.
     */
    static int bannerIndex;
    static Sprite[] uiSprites;
    static int ammo;
    static int comboCount2;
    static boolean comboActive;
    static short[] colorRamp;
    static short[][] colorRamps;
    static int bumpOffset;
    static int mapWidth;
    static boolean isDemo;
    static Actor player;
    static boolean lastFlag;
    static Actor ball;
    static Actor boostTimer;
    static Actor ball2;
    static int bonusPoints;
    static int maxChoice;
    static boolean bonusActive;
    static final int[] codeOrder;
    /**
     * animPhase as seen on the previous updateTimers call, used to fire threshold cues once per
     * upward crossing.
     */
    static int lastEnergy;
    static int hudTimer;
    static int bonusTimer2;

    /**
     * Each code picks a fixed set of startEffect arguments; codes 3 and 5 start their effect only
     * above a player.velocity threshold, and code 15 computes distance instead. Every path except
     * code 15 at stage 2 or more then reaches the clamps and the message test, even when no effect
     * started. Unlisted codes reach them too.
     */
    static void loadStageSettings(int code) {
        boolean mirror;
        int count;
        int spread;
        int strength;
        int firstFrame;
        int lastFrame;
        boolean loop;
        switch (code) {
            case 0:
                mirror = false;
                count = 2;
                spread = 2;
                strength = 10;
                firstFrame = 5;
                lastFrame = 6;
                loop = false;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 1:
                mirror = false;
                count = 3;
                spread = 3;
                strength = 20;
                firstFrame = 7;
                lastFrame = 8;
                loop = false;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 2:
                mirror = true;
                count = 1;
                spread = 2;
                strength = 25;
                firstFrame = 13;
                lastFrame = -1;
                loop = false;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 3:
                if (player.velocity > 227555) {
                    mirror = false;
                    count = 3;
                    spread = 3;
                    strength = 512;
                    firstFrame = 11;
                    lastFrame = 12;
                    loop = false;
                    startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                }
                break;
            case 4:
                mirror = false;
                count = 3;
                spread = 1;
                strength = 16;
                firstFrame = 9;
                lastFrame = 10;
                loop = false;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 5:
                if (gameMode != 4 && player.velocity > 170666) {
                    // 12-bit fixed-point ratio of the velocity between the two thresholds
                    int ratio = player.velocity >= 341333 ? 4096 : (player.velocity - 170666 << 12) / 170667;
                    bannerIndex = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
                    startEffect(true, bannerIndex, 2 + (Math.min(Math.max(ratio, 0), 4096) * 8 >> 12),
                            512 + (Math.min(Math.max(ratio, 0), 4096) * 512 >> 12), 13, -1, false);
                    noDrift = true;
                    bumpOffset = 0;
                    bannerTimer = 16384;
                    playCue(49);
                }
                break;
            case 6:
                mirror = true;
                count = 4;
                spread = 2;
                strength = 85;
                firstFrame = 3;
                lastFrame = 4;
                loop = false;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 7:
            case 12:
                mirror = true;
                count = 3;
                spread = 5;
                strength = 51;
                firstFrame = 3;
                lastFrame = 4;
                loop = false;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 8:
            case 10:
            case 14:
                // Codes 8 and 10 mirror the effect and code 14 does not; otherwise the three share
                // the same parameters.
                mirror = code != 14;
                count = 5;
                spread = 5;
                strength = 256;
                firstFrame = 3;
                lastFrame = 4;
                loop = true;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 11:
                mirror = true;
                count = 5;
                spread = 5;
                strength = 256;
                firstFrame = 3;
                lastFrame = 4;
                loop = true;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 13:
                mirror = true;
                count = 5;
                spread = 5;
                strength = 256;
                firstFrame = 3;
                lastFrame = 4;
                loop = true;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 15:
                // Returning here skips the animPhase and brightness2 clamps and the message test
                // below.
                if (player.stage >= 2) {
                    return;
                }
                // Distance is scaled by 1024/100; for example, a remaining gap of 300 gives 307200
                // / 100 = 3072.
                distance = mapWidth - player.xPos + bonusPoints;
                distance <<= 10;
                distance /= 100;
                break;
            case 20:
                // Code 20 only adds the bonusActive flag and then uses code 16's effect
                // parameters.
                bonusActive = true;
                // falls through
            case 16:
                mirror = false;
                count = 8;
                spread = 15;
                strength = 1536;
                firstFrame = 1;
                lastFrame = 2;
                loop = true;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 17:
                mirror = true;
                count = 9;
                spread = 20;
                strength = 2048;
                firstFrame = 1;
                lastFrame = 2;
                loop = true;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 18:
                mirror = false;
                count = 9;
                spread = 20;
                strength = 1536;
                firstFrame = 1;
                lastFrame = 2;
                loop = true;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            case 19:
                mirror = true;
                count = 8;
                spread = 15;
                strength = 768;
                firstFrame = 1;
                lastFrame = 2;
                loop = true;
                startEffect(mirror, count, spread, strength, firstFrame, lastFrame, loop);
                break;
            default:
                break;
        }
        if (animPhase > 250) animPhase = 250;
        if (brightness2 > 4096) brightness2 = 4096;

        // A new message is posted when none is pending (bonusCount not positive) or when this
        // code's deadline value code + 73 is at least the stored one, never in gameMode 2 or 3.
        // Example: code 16 stores 89 in flashDeadline; while bonusCount stays positive, code 7
        // (80) is ignored but code 17 (90) replaces it and also sets bit 128.
        boolean showMsg = (bonusCount <= 0 || code + 73 >= flashDeadline) && gameMode != 3 && gameMode != 2;
        if (showMsg) {
            if (bonusCount > 0) dirtyFlags |= 128;
            dirtyFlags |= 1;
            flashDeadline = code + 73;
            bonusCount = 16384;
        }
    }

    static void startFade() {
        comboCount2 = 12288;
        comboActive = true;
    }

    /**
     * Only actor kinds 1 and 3 add ammo, but every call marks dirty bit 16.
     */
    private static void registerHit(Actor actor) {
        if (actor.kind == 3 || actor.kind == 1) ammo++;
        dirtyFlags |= 16;
    }

    /**
     * Code 0 and nonzero codes use separate tables keyed by actor.kind, and gameMode 4 uses its
     * own ids that depend on actor.owner. Kinds outside each table return without any effect.
     * Example: gameMode 1, kind 1, code 0 registers a hit and then loads id 16.
     */
    static void triggerEvent(Actor actor, int code) {
        int id;
        if (code == 0) {
            if (gameMode == 4) {
                id = actor.kind == 3 ? 17 : (actor.owner == 0 ? 20 : 19);
            } else {
                if (gameMode == 1) registerHit(actor);
                if (actor.kind == 3) {
                    id = 17;
                } else {
                    if (actor.kind != 1) return;
                    id = 16;
                }
            }
        } else if (actor.kind == 2) {
            id = gameMode == 4 ? 12 : 7;
        } else if (actor.kind == 1) {
            // Outside gameMode 4, code 3 picks 9 while the player has more than one life and 8 on
            // the last; any other nonzero code gives 10.
            id = gameMode == 4 ? (actor.owner == 0 ? 14 : 13) : (code == 3 ? (player.lives > 1 ? 9 : 8) : 10);
        } else {
            if (actor.kind != 3) return;
            id = 11;
        }
        loadStageSettings(id);
    }

    /**
     * step is added to accumulators that fire an Actor pulse and reset to zero on reaching a
     * limit, so a larger step means fewer calls between pulses.
     */
    private static void updateTimers(int step) throws Exception {
        if (gameMode == 5) {
            byte rate = settings[3];

            if (!ball.disabled) {
                hudTimer += step;
                if (hudTimer >= 20480) {
                    Actor.pulseHud();
                    hudTimer = 0;
                }
            }

            if (!boostTimer.disabled) {
                // The bonus timer advances (settings[3] + 1) times faster; with a rate of 1 and a
                // step of 1024 it gains 2048 per call and pulses after 20 calls.
                bonusTimer2 += step * (rate + 1);
                if (bonusTimer2 >= 40960) {
                    Actor.pulseBonus();
                    bonusTimer2 = 0;
                }
            }

            if (player.stage >= 2 && !ball2.disabled) {
                // In gameMode 5, lastFlag takes the value of isDemo once the player reaches stage
                // 2 with ball2 enabled.
                lastFlag = isDemo;
                return;
            }

        } else if (gameMode == 0 || gameMode == 1) {
            // Pulling lastEnergy down when animPhase has dropped lets a later rise past 95 or 172
            // fire its cue again; each cue fires only on the call where animPhase crosses its
            // value.
            if (lastEnergy > animPhase) lastEnergy = animPhase;

            if (animPhase >= 95 && lastEnergy < 95) Actor.pulseHud();
            if (animPhase >= 172 && lastEnergy < 172) Actor.pulseAlarm();

            if (animPhase >= 210) {
                // Once the accumulator reaches 20480 it stops growing; if the player is on the
                // last stage (maxChoice) within 20 units of mapWidth, no pulse fires and the test
                // repeats every call until that changes.
                if (bonusTimer2 >= 20480) {
                    if (player.stage < maxChoice || player.xPos <= mapWidth - 20) {
                        Actor.pulseBonus();
                        bonusTimer2 = 0;
                    }
                } else {
                    bonusTimer2 += step;
                }
            }

            if (animPhase >= 250 && gameMode != 2 && gameMode != 3) {
                // While ball is disabled the counter is held at zero, so the first pulse after it
                // is enabled comes a full 40960 of steps later.
                if (ball.disabled) {
                    hudTimer = 0;
                } else if (hudTimer >= 40960) {
                    Actor.pulseHud();
                    hudTimer = 0;
                } else {
                    hudTimer += step;
                }
            }
            lastEnergy = animPhase;
        }
    }

    /**
     * Reads the unit record id from resource "/7" into actor and returns its first byte, or -1 if
     * anything throws. A failure partway leaves actor filled only up to that field. Reads must
     * follow the record's exact field order, because every value is taken from the current reader
     * position.
     */
    private static int loadUnitData(int id, Actor actor) {
        int result = -1;
        try {
            BitReader.open("/7");
            BitReader.select(id);
            actor.reset(0, 0, 0, 0);
            result = BitReader.readByte();
            actor.flag = BitReader.readByte() != 0;
            actor.scale = BitReader.readShort() << 12;
            actor.size = BitReader.readBits(BitReader.readShort(), 8);
            for (int i = 0; i < 4; i++) {
                int value = BitReader.readShort();
                // Raw shorts become 12-bit fixed point scaled by 10/36; for example, a raw 36
                // becomes 36 * 4096 * 10 / 36 = 40960.
                actor.thresholds[i] = ((value << 12) * 10) / 36;
            }
            int count = BitReader.readByte();
            actor.stepTable = new int[count + 1];
            // Slot 0 is always zero, so the step table holds count + 1 entries, with the record's
            // values in slots 1..count.
            actor.stepTable[0] = 0;
            for (int i = 0; i < count; i++) {
                int value = BitReader.readShort();
                actor.stepTable[i + 1] = ((value << 12) * 10) / 36;
            }
            actor.shortTable = new short[12];

            int firstRaw;
            // A raw byte r becomes r/100 in 12-bit fixed point; for example, 50 gives (500 << 12)
            // / 1000 = 2048. Slot 3 of shortTable is never written here and stays zero.
            int first = (((firstRaw = BitReader.readByte()) * 10) << 12) / 1000;
            actor.shortTable[0] = (short) first;
            int secondRaw;
            int second = (((secondRaw = BitReader.readByte()) * 10) << 12) / 1000;
            actor.shortTable[1] = (short) second;

            actor.shortTable[2] = (short) (BitReader.readByte() * 100);
            actor.lastShort = actor.shortTable[2];
            actor.shortTable[4] = (short) BitReader.readByte();
            actor.shortTable[5] = (short) BitReader.readByte();
            actor.shortTable[6] = (short) BitReader.readByte();
            actor.shortTable[7] = (short) BitReader.readByte();
            actor.shortTable[8] = (short) BitReader.readByte();
            int range = BitReader.readByte();
            actor.shortTable[9] = (short) (range * 10);
            actor.shortTable[10] = (short) BitReader.readByte();
            actor.shortTable[11] = (short) BitReader.readByte();
            // Only kind 0 stores the six tile groups, three bytes per entry, into the shared
            // Actor.tileData. Other kinds still have to step past the same bytes so that byteValue
            // is read from the right place.
            if (actor.kind == 0) {
                Actor.tileData = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int entries = BitReader.readByte();
                    Actor.tileData[i] = new byte[entries * 3];
                    if (entries > 0) {
                        BitReader.readFully(Actor.tileData[i], 0, entries * 3);
                    }
                }
            } else {
                // other kinds skip the tile data
                for (int i = 0; i < 6; i++) {
                    int entries;
                    BitReader.skip((entries = BitReader.readByte()) * 3);
                }
            }
            actor.byteValue = (byte) BitReader.readByte();
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Reads the palette record named by bossInfo[index][0]. It skips the first 13 bytes after the
     * attachment byte, then the step table plus eleven single bytes (2 * count + 11), and then the
     * six tile groups. These are the same stretches loadUnitData decodes.
     */
    private static void loadPalette(int index) throws Exception {
        BitReader.select(bossInfo[index][0]);
        attachments[index] = BitReader.readByte();
        BitReader.skip(13);
        BitReader.skip(2 * BitReader.readByte() + 11);
        for (int i = 0; i < 6; i++) {
            int entries;
            BitReader.skip((entries = BitReader.readByte()) * 3);
        }
        int colorCount = BitReader.readByte();
        colors[index] = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // opaque ARGB from three RGB bytes
            colors[index][i] = 0xFF000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xFF) << 8 | BitReader.readByte() & 0xFF;
        }
        // hits, stats and bitMasks must already hold arrays at this index; this method only fills
        // them.
        hits[index] = (byte) BitReader.readByte();
        stats[index][0] = (short) BitReader.readShort();
        stats[index][1] = (short) BitReader.readShort();
        stats[index][2] = (short) BitReader.readByte();
        stats[index][3] = (short) BitReader.readByte();
        int maskCount = BitReader.readByte();
        for (int i = 0; i < maskCount; i++) {
            int slot = BitReader.readByte();
            bitMasks[index][slot] = BitReader.readShort();
        }
        // Bit 0 is forced on in the first nine masks, whatever slots the record set.
        for (int i = 0; i < 9; i++) {
            bitMasks[index][i] |= 1;
        }
        // first mask enables every loaded color
        bitMasks[index][0] = (1 << colorCount) - 1;
    }

    /**
     * colorRamp becomes the inverse of codeOrder: the entry at each code's value holds that code's
     * position. For example, codeOrder {5, 2} gives colorRamp[5] = 0 and colorRamp[2] = 1. Values
     * not in codeOrder stay 0, like position 0. Positions are narrowed to byte, so from 128 they
     * wrap negative. Records 1..3 then supply four shorts per layer; an exception leaves the rest
     * of the tables at zero.
     */
    private static void loadCodeTables() {
        colorRamp = new short[560];
        colorRamps = new short[3][4];
        try {
            int length = codeOrder.length;
            for (int i = 0; i < colorRamp.length; i++) colorRamp[i] = 0;
            for (int i = 0; i < length; i++) colorRamp[codeOrder[i]] = (short) (byte) i;
            for (int i = 0; i < 3; i++) {
                BitReader.select(1 + i);
                for (int j = 0; j < 4; j++) colorRamps[i][j] = (short) BitReader.readShort();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * index must be 0..2, since colorRamps has three rows. Every layer shares the one colorRamp
     * array, and each gets its own row of colorRamps.
     */
    private static void loadLayer(int block, int index) throws Exception {
        uiSprites[index] = new Sprite();
        uiSprites[index].init(BitReader.readBlock(block), 0, 0, -1);
        uiSprites[index].colorRamp = colorRamp;
        uiSprites[index].colorRamps = colorRamps[index];
    }

    /**
     * Layers 2 and 1 have every entry of each frame nulled and the frame references dropped before
     * release. Layer 0 keeps frames 0 and 1 whole; its other frames have their entries nulled but
     * keep their arrays. A null slot in uiSprites is skipped.
     */
    private static void clearLayers() {
        Sprite layer;
        if ((layer = uiSprites[2]) != null) {
            if (layer.frames != null) {
                for (int i = 0; i < layer.frameCount; i++) {
                    if (layer.frames[i] != null) {
                        for (int j = 0; j < layer.frames[i].length; j++) layer.frames[i][j] = null;
                        layer.frames[i] = null;
                    }
                }
            }
            layer.release();
        }
        Sprite layer1;
        if ((layer1 = uiSprites[1]) != null) {
            if (layer1.frames != null) {
                for (int i = 0; i < layer1.frameCount; i++) {
                    if (layer1.frames[i] != null) {
                        for (int j = 0; j < layer1.frames[i].length; j++) layer1.frames[i][j] = null;
                        layer1.frames[i] = null;
                    }
                }
            }
            layer1.release();
        }
        Sprite layer2;
        if ((layer2 = uiSprites[0]) != null) {
            if (layer2.frames != null) {
                // frames 0 and 1 are kept
                for (int i = 0; i < layer2.frameCount; i++) {
                    if (i != 1 && i != 0 && layer2.frames[i] != null)
                        for (int j = 0; j < layer2.frames[i].length; j++) layer2.frames[i][j] = null;
                }
            }
            layer2.release();
        }
    }

}
