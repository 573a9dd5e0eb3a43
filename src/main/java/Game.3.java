/*
 * Draws heads-up text for a full-screen canvas, saves and restores game progress in a record
 * store, and turns placement outcomes into score, counter and message changes. All state is held
 * in static fields shared by every method, so the arrays used by resetState and loadStage must
 * already be allocated before either is called. Placement flows from onPlacement, which picks an
 * event id, to triggerEvent, which picks the amounts, to addPoints, which applies them.
 * triggerEvent then clamps the totals and decides whether the event's message replaces the one on
 * screen. Text output goes through fonts indexed by the callers' f argument, always into GR.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable {

	static int[] table;
	static int slotCount = 3;
	static int rowCount = 4;
	static boolean paused = false;
	static Graphics GR = null;
	static byte[] byteData;
	static boolean optionEnabled;
	static int frameCounter = 0;
	static int gameState;
	static String playerName;
	static boolean stage2 = false;
	static int levelIndex;
	static boolean hasBonus;
	static int stepCount;
	static boolean[] unlockedFlags;
	static byte[] inputState;
	static int difficulty;
	static int[] itemScores;
	static byte[][] categoryNames;
	static byte[][] backupStates;
	static boolean nextPending;
	static int damageValue;
	static int bonus;
	static int maxHealth;
	static int ammoCount;
	static byte bonusLevel = 1;
	static int currentLevel;
	static int[] bestScores;
	static byte[] enemyTypes;
	static byte activeMask;
	static byte clearBits;
	static int bestTime;
	static byte[] bitMasks;
	static short[] effectTimers;
	static int boostLevel;
	static int score;
	static int lostScore;
	static int accumulator;
	static int itemCount;
	static int cooldown;
	static int messageId;
	static int eventFlags;
	static boolean active;
	static int betIndex;
	static SpriteSheet[] fonts;
	static byte combo;
	static int fogDistance;
	static boolean useFeatureTimer;
	static int warriorSelectedNo;
	static int placeBlinkTimer;
	static BasePlayer player;
	static boolean finished;
	static int EVENT_TIME_TO_SCORES;
	/**
	 * Scratch buffer shared by drawTimer and formatNumber, which fill it from the right end; a
	 * returned String must be built before the next call overwrites it.
	 */
	static final char[] charBuffer = new char[12];
	/**
	 * Point amounts indexed by the index argument of addPoints and by betIndex; any index must
	 * stay within 0..15.
	 */
	static final int[] bets = { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };

	/**
	 * Renders time t as "MM:SS.hh" with fixed-width digits, optionally over a 42-pixel-wide
	 * background box aligned like the text by the same anchor bits.
	 */
	private static void drawTimer(int t, int f, int x, int y, int anchor, boolean drawBG, int bgColor) {
		// Extract time components
		int mm = minutesOf(t);
		int ss = secondsOf(t);
		int hh = millisOf(t);

		// Clamp mm to [0, 99]
		if(mm < 0) {
			mm = 0;
		} else if(mm > 99) {
			mm = 99;
		}

		// millisOf gives a value reduced here to two digits, so 450 becomes 45 and the text ends
		// in ".45"; inputs of 1000 or more would give a first digit past '9'.
		hh /= 10;

		// Prepare characters from right to left
		int count = charBuffer.length;
		charBuffer[--count] = (char) (hh % 10 + 0x30);
		charBuffer[--count] = (char) (hh / 10 + 0x30);
		charBuffer[--count] = '.';
		charBuffer[--count] = (char) (ss % 10 + 0x30);
		charBuffer[--count] = (char) (ss / 10 + 0x30);
		charBuffer[--count] = ':';
		charBuffer[--count] = (char) (mm % 10 + 0x30);
		charBuffer[--count] = (char) (mm / 10 + 0x30);

		// Enforce fixed-width characters
		SpriteSheet.fixedCharWidth = 6;

		// Draw background rectangle if needed
		if(drawBG) {
			GR.setColor(bgColor);
			int rectX = x;
			int rectY = y;
			int rectWidth = 42, rectHeight = SpriteSheet.textHeight;

			// Moves the box the same way the anchor moves the text, so the box stays under the
			// digits for RIGHT or HCENTER and for BOTTOM or VCENTER.
			if((anchor & Graphics.RIGHT) != 0) {
				rectX -= rectWidth;
			} else if((anchor & Graphics.HCENTER) != 0) {
				rectX -= rectWidth / 2;
			}

			if((anchor & Graphics.BOTTOM) != 0) {
				rectY -= rectHeight;
			} else if((anchor & Graphics.VCENTER) != 0) {
				rectY -= rectHeight >> 1;
			}

			fillClippedRect(rectX, rectY, rectWidth, SpriteSheet.textHeight);
		}

		// Convert char array to string and draw it
		drawText(new String(charBuffer, count, charBuffer.length - count), f, x, y, anchor);

		// Reset fixed-width character size
		SpriteSheet.fixedCharWidth = -1;
	}

	/**
	 * Returns the pixel width that the font's drawText left in SpriteSheet.textWidth, so callers
	 * can place the next item beside the number.
	 */
	private static int drawNumber(int n, int s, int cl, int f, int x, int y, int anchor) {
		drawText(formatNumber(n, s, cl), f, x, y, anchor);
		return SpriteSheet.textWidth;
	}

	/**
	 * Builds the number from its last digit towards the front: optional suffix text s (skipped
	 * when s < 0), a '.' after cl digits, a space every three digits when s is 65 or 58, and a
	 * leading '-'.
	 */
	private static String formatNumber(int n, int s, int cl) {
		int i = 0;
		boolean isNegative = n < 0;
		int absValue = Math.abs(n);
		int index = charBuffer.length - 1;

		// Append suffix if present
		if(s >= 0) {
			String suffixStr = MathUtil.getString(s);
			char[] temp = suffixStr.toCharArray();
			int tempLength = temp.length;
			index -= tempLength;
			// The suffix goes at the very end of the buffer with one space before it, and the
			// digits are written in front of that space.
			System.arraycopy(temp, 0, charBuffer, index + 1, tempLength);
			charBuffer[index--] = ' ';
		}

		// Convert number to characters (reverse order)
		do {
			++i;
			charBuffer[index--] = (char) (absValue % 10 + 0x30);
			absValue /= 10;

			// With n=12345 and cl=2 the point goes in after the digits 5 and 4, giving "123.45".
			if(cl == i) {
				charBuffer[index--] = '.';
			}

			// Add spaces for thousands separator
			if(((s == 65) || (s == 58)) && (i % 3 == 0)) {
				charBuffer[index--] = ' ';
			}
		} while((index >= 0) && (absValue > 0));

		// Add minus sign if negative
		if(isNegative) {
			charBuffer[index--] = '-';
		}

		// Return formatted string
		return new String(charBuffer, index + 1, charBuffer.length - index - 1);
	}

	/**
	 * Starting at index i, returns where the next line should begin so that its words fit in width
	 * wd. It returns the end of the text, the index just after a '\n', or the index of the last
	 * space that still fit.
	 */
	private static int findLineBreak(String s, int f, int i, int wd) {
		int nextIndex = i;
		int strLength = s.length();
		boolean inWord = true;
		int lineWidth = 0;
		int lastBreakIndex = nextIndex;
		int wordStartIndex = nextIndex;

		// Widths are added one word at a time as each word ends, and runs of spaces add a fixed 4
		// pixels each, so a single word wider than wd leaves lastBreakIndex equal to i.
		while(lineWidth < wd) {
			// Handle end of string or newline
			if((nextIndex == strLength) || (s.charAt(nextIndex) == '\n')) {
				if(inWord) {
					fonts[f].measureText(s, wordStartIndex, nextIndex);
					lineWidth += SpriteSheet.textWidth;
				}

				if(lineWidth < wd) {
					// A newline is stepped over so the next line starts after it; at the end of
					// the string nothing is skipped.
					return nextIndex + ((nextIndex >= strLength) ? 0 : 1);
				}

				return lastBreakIndex;
			}

			if(inWord) {
				if(s.charAt(nextIndex) == ' ') {
					// Word ends here: add its width
					fonts[f].measureText(s, wordStartIndex, nextIndex);
					lineWidth += SpriteSheet.textWidth;
					if(lineWidth >= wd) {
						return lastBreakIndex;
					}
					lastBreakIndex = nextIndex;
					inWord = false;
				} else {
					++nextIndex;
				}
			} else {
				if(s.charAt(nextIndex) == ' ') {
					lineWidth += 4; // fixed space width
					++nextIndex;
				} else {
					wordStartIndex = nextIndex;
					inWord = true;
				}
			}
		}

		return lastBreakIndex;
	}

	/**
	 * Replaces the space at each break point chosen by findLineBreak with '\n'. It scans the
	 * unchanged s while editing the copy, so indices in both stay the same because only single
	 * characters are swapped.
	 */
	private static String wrapText(String s, int f, int w) {
		int strLength = s.length();
		StringBuffer wrappedText = new StringBuffer();
		wrappedText.append(s);

		int startIdx = 0;
		while(startIdx != strLength) {
			int breakIdx = findLineBreak(s, f, startIdx, w);

			// findLineBreak returns its start index when nothing fits; jumping to the end ends the
			// loop and leaves the rest of the text on the current line.
			if(breakIdx == startIdx) {
				breakIdx = strLength; // fallback for infinite loop
			}

			// If the break already follows a '\n' in the source, no character is replaced.
			if((breakIdx != strLength) &&
			   (s.charAt(breakIdx - 1) != '\n')) {
				wrappedText.setCharAt(breakIdx, '\n');
			}

			startIdx = breakIdx;
		}

		return wrappedText.toString();
	}

	private static void drawStringById(int sid, int f, int x, int y, int anchor) {
		drawText(MathUtil.getString(sid), f, x, y, anchor);
	}

	private static void drawText(String text, int f, int x, int y, int anchor) {
		fonts[f].drawText(GR, text, x, y, anchor);
	}

	private static void drawTextOutlined(String s, int f, int x, int y, int anchor) {
		fonts[f].drawMultilineText(GR, s, x, y, anchor);
	}

	/**
	 * Picks the frame from the global frameCounter, so all animations advance together and wrap;
	 * an animation with zero parts makes the modulo throw.
	 */
	private static void drawAnimation(Graphics g, SpriteSheet sset, int aid, int x, int y, int anchor) {
		int frameCnt = sset.getPartCount(aid);
		int frameNo = frameCounter % frameCnt;
		sset.drawPart(g, aid, frameNo, x, y, anchor);
	}

	/**
	 * Clears progress for a new game: most counters and arrays go to 0, while backupStates,
	 * effectTimers, bonusLevel, activeMask and clearBits go to 1. It does not touch levelIndex,
	 * damageValue or hasBonus.
	 */
	private static void resetState() {
		stage2 = false;
		playerName = null;
		nextPending = false;

		for(int i = 0; i < inputState.length; ++i) {
			inputState[i] = 0;
		}

		for(int i = 0; i < bitMasks.length; ++i) {
			bitMasks[i] = 0;
		}

		bestTime = 0;
		bonus = 0;
		maxHealth = 0;
		ammoCount = 0;
		bonusLevel = 1;
		activeMask = 1;
		currentLevel = 0;

		for(int i = 0; i < categoryNames.length; ++i) {
			for(int j = 0; j < categoryNames[i].length; ++j) {
				categoryNames[i][j] = 0;
			}
		}

		for(int i = 0; i < backupStates.length; ++i) {
			for(int j = 0; j < backupStates[i].length; ++j) {
				backupStates[i][j] = 1;
			}
		}

		for(int i = 0; i < effectTimers.length; ++i) {
			effectTimers[i] = 1;
		}

		clearBits = 1;

		for(int i = 0; i < bestScores.length; ++i) {
			bestScores[i] = 0;
		}

		for(int i = 0; i < enemyTypes.length; ++i) {
			enemyTypes[i] = 0;
		}
	}

	/**
	 * Save/load game state to/from RecordStore.
	 *
	 * @param save true for save, false for load
	 * @return success flag
	 */
	private static boolean loadStage(boolean save) {
		RecordStore rs = null;
		RecordEnumeration re = null;

		try {
			// A fixed 317-byte record; the highest offset used is 206 (enemyTypes at 189 plus 18
			// bytes), so the rest stays zero.
			byte[] data = new byte[317];
			// Opened with create set to true, so a first run makes an empty store and the load
			// path then gets no record.
			rs = RecordStore.openRecordStore("ASP4", true);
			re = rs.enumerateRecords(null, null, false);

			if(save) {
				// Record version and level number
				data[0] = 27;
				data[1] = (byte) levelIndex;

				// Player name
				data[2] = (byte) (stage2 ? 1 : 0);

				if(stage2) {
					byte[] name = playerName.getBytes();
					for(int i = 0; i < 7; ++i) {
						// The name is cut to 7 bytes or padded with zeros; trim() on load removes
						// that zero padding because it strips characters at or below a space.
						data[3 + i] = (i < name.length) ? name[i] : 0;
					}
				}

				// Basic flags and values
				data[10] = (byte) (nextPending ? 1 : 0);
				data[11] = (byte) damageValue;
				data[12] = (byte) (hasBonus ? 1 : 0);

				System.arraycopy(inputState, 0, data, 13, 4);
				// With slotCount 3 this fills offsets 17 to 19, which is right before bestTime at
				// 20.
				System.arraycopy(bitMasks, 0, data, 17, slotCount);

				// Best time
				data[20] = (byte) (bestTime >>> 8);
				data[21] = (byte) (bestTime & 0xFF);

				for(int i = 0; i < 8; ++i) {
					data[22 + 2 * i] = (byte) (effectTimers[i] >>> 8);
					data[22 + 2 * i + 1] = (byte) (effectTimers[i] & 0xFF);
				}

				data[38] = (byte) (bonus >>> 24);
				data[39] = (byte) (bonus >>> 16);
				data[40] = (byte) (bonus >>> 8);
				data[41] = (byte) (bonus & 0xFF);

				data[42] = (byte) (maxHealth >>> 24);
				data[43] = (byte) (maxHealth >>> 16);
				data[44] = (byte) (maxHealth >>> 8);
				data[45] = (byte) (maxHealth & 0xFF);

				data[46] = (byte) (ammoCount >>> 24);
				data[47] = (byte) (ammoCount >>> 16);
				data[48] = (byte) (ammoCount >>> 8);
				data[49] = (byte) (ammoCount & 0xFF);

				data[50] = bonusLevel;
				data[51] = activeMask;
				data[52] = clearBits;

				// Each row takes 8 bytes: categoryNames rows sit at 53 to 84 and backupStates rows
				// at 85 to 116, which holds only while rowCount is 4.
				for(int i = 0; i < rowCount; ++i) {
					System.arraycopy(categoryNames[i], 0, data, 53 + i * 8, 8);
					System.arraycopy(backupStates[i], 0, data, 85 + i * 8, 8);
				}

				// 18 big-endian ints (slotCount times 6) fill offsets 117 to 188, right before
				// enemyTypes.
				for(int i = 0; i < slotCount * 6; ++i) {
					data[117 + (i << 2)] = (byte) (bestScores[i] >>> 24);
					data[117 + (i << 2) + 1] = (byte) (bestScores[i] >>> 16);
					data[117 + (i << 2) + 2] = (byte) (bestScores[i] >>> 8);
					data[117 + (i << 2) + 3] = (byte) (bestScores[i] & 0xFF);
				}

				System.arraycopy(enemyTypes, 0, data, 189, slotCount * 6);

				// Write to RMS
				if(re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}

				return true;
			}

			// Load stage
			try {
				// nextRecordId on an empty enumeration throws InvalidRecordIDException, which
				// leads to the final return false.
				data = rs.getRecord(re.nextRecordId());

				if(data[0] == 27) {
					levelIndex = data[1];
					stage2 = data[2] == 1;

					if(stage2) {
						playerName = new String(data, 3, 7, "ISO-8859-1").trim();
					}

					nextPending = data[10] != 0;
					damageValue = data[11];
					hasBonus = data[12] != 0;

					System.arraycopy(data, 13, inputState, 0, 4);
					System.arraycopy(data, 17, bitMasks, 0, slotCount);

					bestTime = (short) ((data[20] & 0xFF) << 8 | data[21] & 0xFF);

					for(int i = 0; i < 8; ++i) {
						effectTimers[i] = (short) ((data[22 + 2 * i] & 0xFF) << 8 | data[22 + 2 * i + 1] & 0xFF);
					}

					bonus = (data[38] & 0xFF) << 24 |
							(data[39] & 0xFF) << 16 |
							(data[40] & 0xFF) << 8 |
							data[41] & 0xFF;

					maxHealth = (data[42] & 0xFF) << 24 |
								(data[43] & 0xFF) << 16 |
								(data[44] & 0xFF) << 8 |
								data[45] & 0xFF;

					ammoCount = (data[46] & 0xFF) << 24 |
								(data[47] & 0xFF) << 16 |
								(data[48] & 0xFF) << 8 |
								data[49] & 0xFF;

					bonusLevel = data[50];
					activeMask = data[51];
					clearBits = data[52];

					for(int i = 0; i < rowCount; ++i) {
						for(int j = 0; j < 8; ++j) {
							categoryNames[i][j] = data[53 + i * 8 + j];
							backupStates[i][j] = data[85 + i * 8 + j];
						}
					}

					for(int i = 0; i < slotCount * 6; ++i) {
						bestScores[i] = (data[117 + (i << 2)] & 0xFF) << 24 |
										(data[117 + (i << 2) + 1] & 0xFF) << 16 |
										(data[117 + (i << 2) + 2] & 0xFF) << 8 |
										data[117 + (i << 2) + 3] & 0xFF;
					}

					System.arraycopy(data, 189, enemyTypes, 0, slotCount * 6);
				}
				return true;
			} catch (InvalidRecordIDException ex) {
				re.reset();
			}
		} catch (Exception ex) {
			return false;
		} finally {
			// Runs on every path, including the early returns, so the enumeration and store are
			// always released.
			if(re != null) re.destroy();
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception ex) {
				}
			}
		}
		return false;
	}

	/**
	 * Finishes the stage once: halves the score and keeps the lost half.
	 */
	static void startStage() {
		if(!finished) {
			warriorSelectedNo = player.posY;
			finished = true;
			EVENT_TIME_TO_SCORES = 0;
			BasePlayer.onFinish();
			player.mode = 1;
			gameState = 47;
			lostScore = score;

			if(score > 0) {
				score >>= 1;
			}

			lostScore -= score;
		}
	}

	/**
	 * Adds bets[i] to score, or subtracts it when negative is set and difficulty is 4, with score
	 * floored at 0. The same amount goes to itemScores[is] when is >= 0, which is not floored, and
	 * itemScores[cs] is counted up once when cs >= 0.
	 */
	private static void addPoints(boolean negative, int i, int a, int p, int is, int cs, boolean pf) {
		int points = bets[i];
		boostLevel += a;
		accumulator += p;
		eventFlags |= 0x80000;

		// These flag bits are set before the early returns, so every call marks them whatever its
		// score outcome.
		if((difficulty == 0) || (difficulty == 1)) {
			eventFlags |= 4;
		}

		// Add/subtract these points to the current score
		if((difficulty == 4) && negative) {
			score -= points;
			if(score < 0) {
				score = 0;
			}
			eventFlags |= 0x40;
			if(is >= 0) {
				itemScores[is] -= points;
			}
			if(cs < 0) {
				return;
			}
		} else {
			score += points;
			eventFlags |= 0x40;
			if(is >= 0) {
				itemScores[is] += points;
			}
			if(cs < 0) {
				return;
			}
		}
		itemScores[cs]++;
	}

	/**
	 * Maps an event id to point, boost and accumulator amounts for addPoints; unknown ids change
	 * no score but still go through clamping and the message logic.
	 */
	static void triggerEvent(int eid) {
		boolean negative;
		int index;
		int a;
		int p;
		int is;
		int cs;
		boolean pf;

		switch(eid) {
			case 0:
				negative = false;
				index = 2;
				a = 2;
				p = 10;
				is = 5;
				cs = 6;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 1:
				negative = false;
				index = 3;
				a = 3;
				p = 20;
				is = 7;
				cs = 8;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 2:
				negative = true;
				index = 1;
				a = 2;
				p = 25;
				is = -1;
				cs = -1;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 3:
				// Awards points only above this speed threshold, in the same speed units as case
				// 5.
				if(player.speed > 227555) {
					negative = false;
					index = 3;
					a = 3;
					p = 512;
					is = 11;
					cs = 12;
					pf = false;
					addPoints(negative, index, a, p, is, cs, pf);
				}
				break;
			case 4:
				negative = false;
				index = 1;
				a = 2;
				p = 256;
				is = 9;
				cs = 10;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 5:
				if((difficulty != 4) && (player.speed > 170666)) {
					// Speed ratio in 1/4096 units
					int ratio = (player.speed >= 341333) ? 4096 : (player.speed - 170666 << 12) / 170667;
					betIndex = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
					// negative is true, but this branch runs only when difficulty is not 4, so
					// addPoints always adds here.
					addPoints(true, betIndex, 2 + (Math.min(Math.max(ratio, 0), 4096) * 8 >> 12),
							512 + (Math.min(Math.max(ratio, 0), 4096) * 512 >> 12), -1, -1, false);
					active = true;
					placeBlinkTimer = 0;
					changeState(48);
				}
				break;
			case 6:
				negative = true;
				index = 4;
				a = 2;
				p = 85;
				is = 3;
				cs = 4;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 7:
			case 12:
				negative = true;
				index = 3;
				a = 5;
				p = 51;
				is = 3;
				cs = 4;
				pf = false;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 8:
			case 10:
			case 14:
				negative = eid != 14;
				index = 5;
				a = 5;
				p = 256;
				is = 3;
				cs = 4;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 11:
				negative = true;
				index = 5;
				a = 5;
				p = 256;
				is = 3;
				cs = 4;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 13:
				negative = true;
				index = 5;
				a = 5;
				p = 256;
				is = 3;
				cs = 4;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 16:
			case 20:
				negative = false;
				index = 8;
				a = 15;
				p = 1536;
				is = 1;
				cs = 2;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 17:
				negative = true;
				index = 9;
				a = 20;
				p = 2048;
				is = 1;
				cs = 2;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 18:
				negative = false;
				index = 9;
				a = 20;
				p = 1536;
				is = 1;
				cs = 2;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			case 19:
				negative = true;
				index = 8;
				a = 15;
				p = 768;
				is = 1;
				cs = 2;
				pf = true;
				addPoints(negative, index, a, p, is, cs, pf);
				break;
			default:
				break;
		}

		/* Clamp event parameters */
		if(boostLevel > 250) {
			boostLevel = 250;
		}
		if(accumulator > itemCount) {
			accumulator = itemCount;
		}

		/* Show the event message unless a more important one is still shown */
		if((cooldown <= 12000) || (eid + 18 > messageId)) {
			if((eid <= 2) && (cooldown > 0) && (cooldown <= 12000)) {
				return;
			}

			eventFlags |= 1;
			if(cooldown > 0) {
				// Marks that an earlier message was still counting down when this one took over.
				eventFlags |= 0x80;
			}

			messageId = eid + 18;
			cooldown = 16000;
		}
	}

	static void setTimeLimit() {
		fogDistance = 12000;
		useFeatureTimer = true;
	}

	/**
	 * Adds to combo: type 3 adds 1, type 1 adds 2 for carIndex 0 to 2 and 1 otherwise, and other
	 * types add nothing. The 0x100 flag is set in every case.
	 */
	private static void updateCombo(BasePlayer hero) {
		if(hero.type != 3) {
			if(hero.type == 1) {
				int carNo = hero.carIndex;
				if((carNo >= 0) && (carNo <= 2)) {
					combo += 2;
				} else {
					++combo;
				}
			}
		} else {
			++combo;
		}

		eventFlags |= 0x100;
	}

	/**
	 * Picks the event for the given player and direction and triggers it.
	 * @param hero
	 * @param dir
	 */
	static void onPlacement(BasePlayer hero, int dir) {
		int eid;

		if(dir == 0) {
			if(difficulty == 4) {
				if(hero.type == 3) {
					eid = 17;
				} else if(hero.carIndex == 0) {
					eid = 20;
				} else {
					eid = 19;
				}
			} else {
				// The combo counts only at difficulty 1 with dir 0, and it is counted before the
				// check for an unsupported type, so it still updates when no event follows.
				if(difficulty == 1) {
					updateCombo(hero);
				}

				if(hero.type == 3) {
					eid = 17;
				} else if(hero.type == 1) {
					eid = 16;
				} else {
					return;
				}
			}
		} else {
			if(hero.type == 2) {
				if(difficulty == 4) {
					eid = 12;
				} else {
					eid = 7;
				}
			} else if(hero.type == 1) {
				if(difficulty == 4) {
					eid = (hero.carIndex == 0) ? 14 : 13;
				} else {
					if(dir == 3) {
						eid = 8;
					} else {
						eid = 10;
					}
				}
			} else if(hero.type == 3) {
				eid = 11;
			} else {
				return;
			}
		}

		triggerEvent(eid);
	}

}
