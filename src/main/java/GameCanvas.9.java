/*
 * Draws and drives the game's menu screens: a statistics summary, a carousel of loadout
 * categories, the option list of one category with a purchase dialog, a stat comparison bar, an
 * option picker and an item gallery. Each screen repaints its static parts between pushGraphics
 * and popGraphics only when fullRedraw or the changed2 flag of the current menuDepth is set. On
 * every call it draws the overlay and reads keyStates. Cursors live per menu level in cursorPos4,
 * and busy switches a screen from list input to a modal dialog. Saved options sit in choices per
 * model, settings[0], while activeLoadout holds the previewed ones that the stat bars compare
 * against.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static final int[] animFrames[];
	static final int[][] bossInfo;
	static final int frameDelay;
	static final int[] colorPalette;

	public static String message;
	static Graphics screenGraphics;

	static Sprite sprites[];
	static Sprite uiSprites[];

	static int screenMode;
	static int lastScreen;
	static int menuDepth;
	/**
	 * Cursor per menu level, indexed by menuDepth; changed2 uses the same index to ask for a
	 * repaint of that level's list.
	 */
	static int[] cursorPos4;
	static boolean[] changed2;
	static boolean fullRedraw;

	static int cursorPos;
	static int cursorPos2;

	/**
	 * Read by key index; the screens treat a negative entry as that key firing, so a negative
	 * entry 18 pops the current menu.
	 */
	static byte keyStates[];
	/**
	 * When set, drawSelectionScreen and handleOptionInput show a dialog instead of taking list
	 * input; both set cursor2 to 1 when opening it.
	 */
	static boolean busy;
	static boolean dirty2;
	static int cursor2;

	static byte settings[];
	static int counts[];

	private static int category;

	static byte[] categoryCounts;
	static int[][] optionLabels;
	static byte[] activeLoadout;
	static byte[][] choices;
	static short[][] stats;

	/**
	 * Shift of the category carousel in pixels along x: set to 19 or -19 on a move, then stepped
	 * toward zero by handleMenuInput.
	 */
	static int slideOffset;
	static int hintY;

	static byte[][][] animData;
	static int[] rightValues;
	static int bonus;
	static int bestScore;
	static int infoX;
	static int frameCounter;
	static boolean isInitialized;
	static Image backBuffer2;
	static Graphics bufferGraphics;
	static boolean loaded;
	static byte[] cacheBytes;
	public static boolean redraw;
	static int coins;
	static int coinsSpent;
	static boolean metricUnits;
	static byte barLabel[];
	static int[][][] frames;
	static int[][] colors;

	static byte spriteData[];
	static int maxDeltas[];
	static int[] lanes;
	static int[] highScores;
	static int[] bonusCodes;
	static byte flagsB[];
	static byte[][] imageFlags;
	static byte[] answerKeys;
	/**
	 * Per category and option: 0 cannot be picked, 1 is for sale at animData[...][0] * 1000 coins,
	 * and 2 has been bought.
	 */
	static byte[][] gridData;
	static byte[][] imageBytes;
	static final int[] classSizes;

	/**
	 * On a full redraw it recounts via countItems and repaints the summary: the title panel, an
	 * optional message, two resource texts, the best score as a percentage and five rows from
	 * counts. On every call it draws the overlay and pops the menu on key 18.
	 */
	private static void drawStatsScreen() throws Exception {
		if (fullRedraw) {
			countItems();
			pushGraphics();
			drawResultPanel(screenGraphics, BitReader.text(173), 14, 12, 0, BitReader.text(2), null, false, true);
			if (message != null) {
				uiSprites[2].frame = 2;
				drawText(message, 2, 66, 35, 17);
			}
			uiSprites[1].frame = 0;
			drawResourceText(288, 1, 66, 50, 17);
			uiSprites[2].frame = 3;
			drawResourceText(289 + bonus, 2, 66, 23, 17);
			uiSprites[1].frame = 0;
			drawTextWrapped(BitReader.text(176), 1, 85, 70, 24, false);
			drawTextWrapped(String.valueOf(bestScore) + "%", 1, 90, 70, 20, false);
			uiSprites[0].frame = 0;
			uiSprites[1].frame = 0;
			// Five rows 10 pixels apart, at y 86 to 126; row 3 is shown against frameDelay and row
			// 4 against 3, for example "2/3".
			int y = 86;
			for (int i = 0; i < 5; i++) {
				drawTextWrapped(BitReader.text(StatLabels.ids[i]), 1, 85, y, 24, false);
				String s = String.valueOf(counts[i]);
				if (i == 3) s = s + "/" + frameDelay;
				else if (i == 4) s = s + "/3";
				drawTextWrapped(s, 1, 90, y + 0, 20, false);
				y += 10;
			}
			popGraphics();
		}

		drawOverlay();
		if (keyStates[18] < 0)
			popMenu();
	}

	/**
	 * Lists the options of the current category for model settings[0], with a stat preview against
	 * the saved loadout and a purchase dialog while busy.
	 */
	private static void drawSelectionScreen() throws Exception {
		byte subIndex = settings[0];
		int optionY = 107;
		byte optionsCount = categoryCounts[category];
		drawCategoryScreen(category);
		if (changed2[menuDepth] || fullRedraw) {
			// A fresh screen puts the cursor on the saved choice rather than where it was left.
			if (fullRedraw) cursorPos4[menuDepth] = choices[subIndex][category];
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(1, 98 + 6, 130, 35);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(2, 99 + 6, 128, 33);

			// Category 0 shows colour swatches from colors[subIndex], 8 pixels apart, with a
			// highlight square behind the swatch under the cursor; other categories show text
			// rows.
			if (category == 0) {
				for (int i = 0; i < colors[subIndex].length; i++) {
					if (i == cursorPos4[menuDepth]) {
						screenGraphics.setColor(5560319);
						screenGraphics.fillRect(16, optionY - 1, 7, 9);
					}
					screenGraphics.setColor(colors[subIndex][i]);
					screenGraphics.fillRect(17, optionY, 5, 7);
					optionY += 8;
				}
			} else {
				for (int optionNum = 0; optionNum < optionsCount; optionNum++) {
					int bCursorFrame;
					// Frame 1 marks the cursor, frame 2 the saved choice when the cursor is
					// elsewhere, and frame 0 the rest.
					if (cursorPos4[menuDepth] == optionNum) {
						bCursorFrame = 1;
					} else if (choices[subIndex][category] == optionNum) {
						bCursorFrame = 2;
					} else {
						bCursorFrame = 0;
					}
					uiSprites[0].frame = bCursorFrame;

					String s;
					if (optionNum == 0) {
						s = BitReader.text(238);
					} else {
						s = BitReader.text(optionLabels[category][optionNum]) + " " + optionNum;
					}

					drawText(s, 0, 23, optionY, 20);
					// Only options for sale show a price: an animData value of 3 prints as
					// formatNumber(3000), right-aligned at x 129.
					if (gridData[category][optionNum] == 1) {
						s = formatNumber(animData[category][optionNum][0] * 1000);
						drawText(s, 0, 129, optionY, 24);
					}
					optionY += 8;
				}
			}
			popGraphics();
			changed2[menuDepth] = false;
		}

		drawOverlay();
		// lanes gets deltas from the saved choices and rightValues from the previewed
		// activeLoadout, so aValue is the current stat and bValue the previewed one.
		short tmpStat[] = stats[settings[0]];
		computeScaledDeltas(rightValues, activeLoadout);
		computeScaledDeltas(lanes, choices[settings[0]]);
		optionY = 55;
		for (int i = 0; i < 4; i++, optionY += 9) {
			uiSprites[0].frame = 1;

			int aValue = applyDelta(tmpStat[i], i + 1, lanes);
			int bValue = applyDelta(tmpStat[i], i + 1, rightValues);

			drawComparisonBar(aValue, bValue, i, 55 - 5, optionY);
			String s;
			if (i == 0) {
				int labelId = metricUnits ? 18 : 19;
				// Stat 0 is shown as is in metric or converted by * 1000 / 1609 otherwise, so a
				// bValue of 200 shows as 124 with label 19.
				int totalValue = !metricUnits ? bValue * 1000 / 1609 : bValue;
				s = totalValue + " " + BitReader.text(labelId);

				drawText(s, 0, 128 - 38, optionY, 20);
				if (aValue != bValue) {
					// Redrawing only the number in frame 3 or 4 colours it by whether the preview
					// is higher or lower.
					uiSprites[0].frame = aValue < bValue ? 3 : 4;
					drawText(totalValue + "", 0, 128 - 38, optionY, 20);
				}
			} else if (i == 2) {
				// Stat 2 is kept in tenths, so 125 shows as "12.5"; its colours are swapped
				// compared with the other stats, as in drawComparisonBar.
				String valueText = bValue / 10 + "." + bValue % 10;
				s = valueText + " " + BitReader.text(i + 19);
				drawText(s, 0, 128 - 38, optionY, 20);
				if (aValue != bValue) {
					uiSprites[0].frame = aValue < bValue ? 4 : 3;
					drawText(valueText, 0, 128 - 38, optionY, 20);
				}
			} else {
				drawText(bValue + " " + BitReader.text(i + 19), 0, 128 - 38, optionY, 20);
				if (aValue != bValue) {
					uiSprites[0].frame = aValue < bValue ? 3 : 4;
					drawText(bValue + "", 0, 128 - 38, optionY, 20);
				}
			}
		}
		// If the option is not for sale, the message stays empty with dialog type 1. Type 0 offers
		// the purchase and shows the price below it; type 1 with text 11 appears when coins fall
		// short.
		if (busy) {
			String msg = "";
			int dialogType = 1;
			int i = cursorPos4[menuDepth];
			int price = animData[category][i][0] * 1000;
			if (gridData[category][i] == 1) {
				if (coins < price) {
					msg = BitReader.text(11);
				} else {
					msg = BitReader.text(6);
					dialogType = 0;
				}
			}
			int dialogNum = drawDialog(msg, dialogType, 84, 128, 61);
			if (dialogType == 0) {
				uiSprites[1].frame = 3;
				drawTextWrapped(formatNumber(price), 1, 66, 99, 17, false);
			}

			// A result of 1 records the purchase: the option becomes 2, the price moves from coins
			// into coinsSpent, the game is saved and the list and backdrop are flagged for
			// repaint. Any exception from this block ends the call without being rethrown.
			if (dialogNum == 1) {
				try {
					gridData[category][i] = 2;
					coins -= price;
					coinsSpent += price;
					saveGame();
					changed2[menuDepth] = true;
					redraw = true;
					return;
				} catch (Exception e) {
					return;
				}
			}
		} else {
			for (int i = 0; i < optionsCount; i++) {
				optionY = 107 + i * 8 + 1;
				if (cursorPos4[menuDepth] == i) {
					// The pointer shifts 2 pixels left for 5 of every 10 values of frameCounter.
					int d = frameCounter % 10 < 5 ? 0 : -2;
					sprites[46].draw(screenGraphics, 7, 5 + d, optionY, 0);
				}
				// Only categories above 1 and options past 0 show an icon: frame 23 when the
				// option cannot be picked, a blinking frame 27 when it is for sale.
				if (i > 0 && category > 1) {
					if (gridData[category][i] == 0) {
						sprites[32].draw(screenGraphics, 23, 9, optionY + 0, 0);
					} else if (gridData[category][i] == 1 && frameCounter % 10 < 5) {
						sprites[32].draw(screenGraphics, 27, 9, optionY, 0);
					}
				}

				if (gridData[category][cursorPos4[menuDepth]] == 0) {
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(66, 169, 66, 7);
				}
			}
			// When checkMenuInput returns true, a for-sale option outside category 0 and past
			// option 0 opens the dialog; any other option whose gridData is not 0 becomes the
			// saved choice and is saved.
			if (checkMenuInput(menuDepth, category == 0 ? colors[subIndex].length : (int) categoryCounts[category], 11, 12, true)) {
				if (category != 0 && cursorPos4[menuDepth] > 0 && gridData[category][cursorPos4[menuDepth]] == 1) {
					busy = true;
					cursor2 = 1;
				} else if (gridData[category][cursorPos4[menuDepth]] != 0) {
					choices[subIndex][category] = (byte) cursorPos4[menuDepth];
					openMenuItem(0);
					saveGame();
				}
			}
			// Any of these four keys copies the cursor into activeLoadout so the bars preview that
			// option; leaving with key 18 restores only the cursor, not activeLoadout.
			if (keyStates[11] < 0 || keyStates[3] < 0 || keyStates[12] < 0 || keyStates[9] < 0) {
				activeLoadout[category] = (byte) cursorPos4[menuDepth];
			}
			if (keyStates[18] < 0) {
				cursorPos4[menuDepth] = choices[subIndex][category];
				popMenu();
			}
		}
	}

	/**
	 * Drives the category carousel. When checkMenuInput returns true, a category opens its list
	 * via openMenuItem(0), while the extra last entry resets category to 0 and calls
	 * openMenuItem(1). Cursor moves start a slide.
	 */
	private static void handleMenuInput() throws Exception {
		if (fullRedraw) {
			// Coming back from screen 22 starts at the first entry, otherwise at the category last
			// opened; loadLoadout then refreshes the state for the current model.
			cursorPos4[menuDepth] = lastScreen == 22 ? 0 : category;
			loadLoadout(settings[0]);
		}
		byte subIndex = settings[0];
		drawCategoryScreen(cursorPos4[menuDepth]);
		int textBaseY = 115;
		drawCursor(false, 20, textBaseY, true);
		drawCursor(true, 112, textBaseY, true);
		if (checkMenuInput(menuDepth, highScores.length + 1, 13, 14, true)) {
			int nextState;
			if (cursorPos4[menuDepth] != highScores.length) {
				category = cursorPos4[menuDepth];
				nextState = 0;
			} else {
				category = 0;
				nextState = 1;
			}
			openMenuItem(nextState);
		}
		int current;
		int neighbour;
		// With no negative entry at 13 or 5, keys 14 or 7 start a +19 slide with the previous slot
		// as neighbour; otherwise the slide is -19 and the neighbour is the next slot. Slot
		// arithmetic wraps at a fixed 9.
		if (keyStates[13] >= 0 && keyStates[5] >= 0) {
			if (keyStates[14] < 0 || keyStates[7] < 0) {
				slideOffset = 19;
				if (cursorPos4[menuDepth] != highScores.length) {
					current = cursorPos4[menuDepth];
					neighbour = (current + 9 - 1) % 9;
					// slot 1 is skipped when this model has no overlay sprite
					if (bossInfo[subIndex][5] < 0 && current == 1) {
						cursorPos4[menuDepth] = (cursorPos4[menuDepth] + 1) % 9;
						current = cursorPos4[menuDepth];
					}
					// Both slots touched by the move drop any previewed option back to the saved
					// choice.
					activeLoadout[current] = choices[subIndex][current];
					activeLoadout[neighbour] = choices[subIndex][neighbour];
				}
			}
		} else {
			slideOffset = -19;
			if (cursorPos4[menuDepth] != highScores.length) {
				current = cursorPos4[menuDepth];
				neighbour = (current + 1) % 9;
				if (bossInfo[subIndex][5] < 0 && current == 1) {
					cursorPos4[menuDepth] = (cursorPos4[menuDepth] + 9 - 1) % 9;
					current = cursorPos4[menuDepth];
				}
				activeLoadout[current] = choices[subIndex][current];
				activeLoadout[neighbour] = choices[subIndex][neighbour];
			}
		}
		// The offset moves 3 per call, 19, 16, ... 4, 1, 0, so a slide lasts seven calls.
		if (slideOffset > 0) {
			slideOffset -= 3;
			if (slideOffset < 0) slideOffset = 0;
		} else if (slideOffset < 0) {
			slideOffset += 3;
			if (slideOffset > 0) slideOffset = 0;
		}
		if (keyStates[18] < 0) popMenu();
	}

	/**
	 * Draws the shared backdrop for the carousel and the option lists: the panel, the model icon,
	 * the stat rows, the model sprite and a five-tile carousel that starts at cursorPos. Screen
	 * mode 29 adds stat bars and blinking sale markers, while mode 30 repaints only on a change.
	 */
	private static void drawCategoryScreen(int cursorPos) throws Exception {
		byte subIndex = settings[0];
		if (fullRedraw || redraw) {
			pushGraphics();
			slideOffset = 0;
			drawResultPanel(screenGraphics, BitReader.text(168), 15, 12, 90, BitReader.text(2), BitReader.text(1), false, true);
			// Row of bossInfo for the model: index 4 is its icon frame, index 2 the sprite to show
			// and index 5 the frame of the overlay drawn through sprites[8].
			int mi = bossInfo[subIndex][4];
			sprites[48].draw(screenGraphics, mi, 15 + 15, 12 + 18, 0);

			short[] tmpStat = stats[settings[0]];
			computeScaledDeltas(rightValues, activeLoadout);
			computeScaledDeltas(lanes, choices[settings[0]]);
			int y = 55;
			for (int i = 0; i < 4; i++, y += 9) {
				uiSprites[0].frame = 1;
				drawResourceText(GameData.statNames[i], 0, 55 - 10, y, 24);

				sprites[32].draw(screenGraphics, 24, 50, y, 0);
				if (screenMode == 29) {
					int aValue = applyDelta(tmpStat[i], i + 1, lanes);
					int bValue = applyDelta(tmpStat[i], i + 1, rightValues);
					drawComparisonBar(aValue, bValue, i, 55 - 5, y);
					String valueText;
					if (i == 0) {
						int labelId = metricUnits ? 18 : 19;
						int totalValue = !metricUnits ? bValue * 1000 / 1609 : bValue;
						valueText = totalValue + " " + BitReader.text(labelId);
						drawText(valueText, 0, 20 + 70, y, 20);
						if (aValue != bValue) {
							uiSprites[0].frame = aValue < bValue ? 3 : 4;
							drawText(totalValue + "", 0, 20 + 70, y, 20);
						}
					} else if (i == 2) {
						valueText = bValue / 10 + "." + bValue % 10;
						drawText(valueText + " " + BitReader.text(i + 19), 0, 20 + 70, y, 20);
						if (aValue != bValue) {
							uiSprites[0].frame = aValue < bValue ? 4 : 3;
							drawText(valueText, 0, 20 + 70, y, 20);
						}
					} else {
						drawText(bValue + " " + BitReader.text(i + 19), 0, 20 + 70, y, 20);
						if (aValue != bValue) {
							uiSprites[0].frame = aValue < bValue ? 3 : 4;
							drawText(bValue + "", 0, 20 + 70, y, 20);
						}
					}
				}
			}
			popGraphics();
		}
		if (changed2[menuDepth] && screenMode == 30 || fullRedraw) {
			pushGraphics();
			int mi = bossInfo[subIndex][2];
			sprites[mi].frame = activeLoadout[0];
			sprites[mi].draw(screenGraphics, 0, 90, 55, 0);
			// The overlay uses activeLoadout[1] and is offset by the model sprite's width and
			// height. A value of 0 at index 5 neither draws it nor makes the carousel skip slot 1;
			// the skip needs a negative value.
			if (bossInfo[subIndex][5] > 0) {
				int height = sprites[mi].height(0, 0);
				int width = sprites[mi].width(0, 0);
				sprites[8].frame = activeLoadout[1];
				sprites[8].draw(screenGraphics, bossInfo[subIndex][5], 90 + width, 55 + height, 0);
			}
			popGraphics();
		}
		// In mode 30 the graphics are left pushed; drawSelectionScreen, which repaints under the
		// same condition, closes them with popGraphics.
		if (screenMode == 30 && (changed2[menuDepth] || fullRedraw)) {
			pushGraphics();
		} else {
			drawOverlay();
		}
		if (screenMode != 30 || fullRedraw || redraw) {
			int maxHeight = highScores.length + 1;
			int baseY = 30 + slideOffset;
			int endOffset = cursorPos;
			// Five tiles 19 pixels apart wrap around maxHeight entries, and a skipped slot 1
			// raises endOffset so five tiles are still drawn. With 9 entries and cursorPos 7, the
			// tiles are 7, 8, 0, 2, 3 when slot 1 is skipped.
			for (int i = cursorPos; i < endOffset + 5; i++) {
				int gridIndex = (maxHeight + i) % maxHeight;
				// slot 1 is skipped when this model has no overlay sprite
				if (bossInfo[subIndex][5] < 0 && gridIndex == 1) {
					endOffset++;
					continue;
				}
				// The last entry is not a category and uses the fixed frame 18; category tiles
				// take their frame from highScores.
				if (gridIndex == maxHeight - 1) {
					sprites[34].frame = 0;
					sprites[34].draw(screenGraphics, 18, baseY, 110, 0);
				} else {
					int hVar3 = highScores[gridIndex];
					// Sprite frame 0 highlights the tile under the cursor, and only once sliding
					// has stopped.
					if (cursorPos == gridIndex && slideOffset == 0) {
						sprites[34].frame = 0;
					} else {
						sprites[34].frame = 1;
					}
					sprites[34].draw(screenGraphics, hVar3, baseY, 110, 0);
					// Categories above 1 blink a marker when any of their options past option 0 is
					// for sale.
					if (gridIndex > 1) {
						for (int j = 1; j < gridData[gridIndex].length; j++) {
							if (gridData[gridIndex][j] == 1 && frameCounter % 10 < 5 && screenMode == 29) {
								sprites[32].draw(screenGraphics, 27, baseY - 3, 104, 0);
								break;
							}
						}
					}
				}
				baseY += 19;
			}
			uiSprites[2].frame = 0;
			// Description area: the bonusCodes text of the category and, past category 0, the
			// saved option's label and number; the last entry shows text 174 instead.
			if (cursorPos != maxHeight - 1) {
				drawText(BitReader.text(bonusCodes[cursorPos]), 2, 8, 94, 20);

				if (cursorPos != 0) {
					int mi = optionLabels[cursorPos][choices[subIndex][cursorPos]];
					uiSprites[1].frame = 0;
					drawTextWrapped(BitReader.text(mi), 1, 8, 130, 20, false);
					int vx = 8;
					int vy = 130;
					if (choices[subIndex][cursorPos] > 0) {
						drawTextWrapped(" " + choices[subIndex][cursorPos], 1, vx + Sprite.TEXT_GAP, vy, 20, false);
					}
				}
			} else {
				drawResourceText(174, 2, 8, 94, 20);
			}
		}
		redraw = false;
		// In mode 30 changed2 is left set, for drawSelectionScreen to clear.
		if (screenMode == 29) {
			changed2[menuDepth] = false;
		}
	}

	/**
	 * Draws a 34-pixel bar comparing from with to for stat baseStat, scaled so that the stat at
	 * its largest boost fills the bar. Base 200 with maxDeltas 10 and cacheBytes 5 gives myMax
	 * 300; from 240 and to 270 then give a green span from pixel 27 to 30 and grey from 30 to the
	 * end. Growth is green and loss red, swapped for stat 2. myMax must be nonzero.
	 */
	private static void drawComparisonBar(int from, int to, int baseStat, int x, int y) {
		int barStart, barEnd, pixelColor;
		short[] statsA = stats[settings[0]];
		int myMax = statsA[baseStat] * (100 + maxDeltas[baseStat + 1] * cacheBytes[baseStat + 1]) / 100;
		if (from < to) {
			barStart = (from * 34) / myMax;
			barEnd = (to * 34) / myMax;
			pixelColor = baseStat == 2 ? 16711680 : 51200;
		} else {
			barStart = (to * 34) / myMax;
			barEnd = (from * 34) / myMax;
			pixelColor = baseStat == 2 ? 51200 : 16711680;
		}

		int offset1 = x;
		int offset2 = offset1 + barEnd;
		int startOffset = offset1 + barStart;
		int limit = offset1 + 34;

		// Two rows, the first shifted 2 pixels right and the second 1, give the bar a slanted
		// edge; the part before barStart is not drawn here.
		for (int idx = 1; idx < 3; ++idx) {
			int xOffset = 3 - idx;
			if (offset2 < limit) {
				screenGraphics.setColor(15790320);
				screenGraphics.drawLine(offset2 + xOffset, idx + y, limit + xOffset, idx + y);
			}
			if (barStart < barEnd) {
				screenGraphics.setColor(pixelColor);
				screenGraphics.drawLine(startOffset + xOffset, idx + y, offset2 + xOffset, idx + y);
			}
		}
	}

	/**
	 * Option picker for settings[1]; an entry can only be chosen when its imageFlags value is
	 * nonzero.
	 */
	private static void handleOptionInput() throws Exception {
		if (fullRedraw) cursorPos4[menuDepth] = lastScreen == 33 ? 4 : 0;

		drawDetailPanel(cursorPos4[menuDepth]);

		int textBaseY = 50;
		drawCursor(false, 20 + 2, textBaseY, true);
		drawCursor(true, 128 - 16 - 2, textBaseY, true);
		byte subIndex = settings[1];
		// Entry 4 is taken directly only when the current model settings[0] equals
		// classSizes[settings[1]]; otherwise it opens a dialog naming the needed model from
		// bossInfo[mi][3].
		int mi = classSizes[subIndex];
		if (busy) {
			int msgId = 3;
			int height = 90;
			drawDialog(BitReader.text(msgId), 1, 40, 128 + 2, height);

			textBaseY = 58;
			int _midx = 66;
			short space = uiSprites[0].metrics[2];
			uiSprites[0].frame = 1;
			int k = 0;
			// measureText returns the height of label 9; label 10 goes three line gaps below that
			// height and the model label one gap below it.
			String s = wrapText(BitReader.label(9), k, 125);
			height = measureText(s, 0, _midx, textBaseY, 17);
			s = wrapText(BitReader.label(10), k, 125);
			measureText(s, 0, _midx, textBaseY + height + space * 3, 17);

			uiSprites[0].frame = 1;
			s = wrapText(BitReader.label(bossInfo[mi][3]), k, 125);
			drawText(s, 0, _midx, textBaseY + height + space, 17);
			// Returning here ignores list input while the dialog is up.
			return;
		}
		if (checkMenuInput(menuDepth, frames[settings[1]].length, 13, 14, true) && imageFlags[settings[1]][cursorPos4[menuDepth]] != 0) {
			if (settings[0] != mi && cursorPos4[menuDepth] == 4) {
				busy = true;
				cursor2 = 1;
			} else {
				settings[2] = (byte) cursorPos4[menuDepth];
				// Choosing records settings[2], calls openMenuItem(1) when the entry's first
				// frames value is 5 and openMenuItem(0) otherwise, then marks the entry 2.
				openMenuItem(frames[settings[1]][cursorPos4[menuDepth]][0] == 5 ? 1 : 0);
				imageFlags[settings[1]][settings[2]] = 2;
			}
		}
		if (keyStates[18] < 0) popMenu();
	}

	/**
	 * Item gallery paged through GameData.items. Items with flagsB 0 show frame 1, no confirm
	 * label, and text 254 followed by items[i][3] in place of their description.
	 */
	private static void drawDetailScreen() throws Exception {
		if (fullRedraw || changed2[menuDepth]) {
			// Starts on the item stored in settings[4], or on item 0 when the stored value is
			// negative.
			if (fullRedraw) cursorPos4[menuDepth] = settings[4] < 0 ? 0 : settings[4];
			pushGraphics();
			sprites[45].width(0);
			int x_panel = 66;
			sprites[45].draw(screenGraphics, 0, x_panel, 50, 0);
			int v7 = GameData.items[cursorPos4[menuDepth]][1];
			// Centres the item sprite on x 66 by subtracting half its width.
			int x_item = 66 - (sprites[v7].width(0) >> 1);
			sprites[v7].frame = 0;
			if (flagsB[cursorPos4[menuDepth]] == 0) {
				sprites[v7].frame = 1;
			}

			// The item is drawn at y 171 under a clip 154 high, which cuts off its lower part; the
			// clip then goes back to the full 132 by 176 screen.
			setClipRect(0, 0, 132, 154);
			sprites[v7].draw(screenGraphics, 0, x_item, 171, 0);

			setClipRect(0, 0, 132, 176);
			drawResultPanel(screenGraphics, BitReader.text(167), 13, -1, 50, BitReader.text(2), flagsB[cursorPos4[menuDepth]] == 0 ? null : BitReader.text(1), true, true);
			uiSprites[2].frame = 0;
			drawResourceText(GameData.items[cursorPos4[menuDepth]][0], 2, x_panel, 50, 17);
			uiSprites[0].frame = 1;
			String s;
			if (flagsB[cursorPos4[menuDepth]] == 0) {
				s = BitReader.text(254) + GameData.items[cursorPos4[menuDepth]][3];
				measureText(wrapText(s, 0, 132), 0, x_panel, 50 - 18, 3);
			} else {
				measureText(wrapText(BitReader.label(GameData.items[cursorPos4[menuDepth]][2]), 0, 132), 0, x_panel, 50 - 18, 3);
			}
			changed2[menuDepth] = false;
			popGraphics();
		}
		drawOverlay();

		int textBaseY = 50;
		drawCursor(false, 20 + 2, textBaseY, true);
		drawCursor(true, 128 - 16 - 2, textBaseY, true);

		if (checkMenuInput(menuDepth, GameData.items.length, 13, 14, true)) {
			int selectedItem = cursorPos4[menuDepth];
			// Only items with a nonzero flagsB can be chosen; choosing stores the item in
			// settings[4], marks it 2, saves and closes the screen.
			if (flagsB[selectedItem] != 0) {
				settings[4] = (byte) selectedItem;
				flagsB[selectedItem] = 2;
				saveGame();
				popMenu();
			}
		}
		if (keyStates[18] < 0) popMenu();
	}
}
