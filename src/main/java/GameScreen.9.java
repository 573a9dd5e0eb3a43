/*
 * Runs several menu screens of the game, one handler per screen: a statistics summary, an upgrade
 * carousel of part slots, a part list with purchase dialog, a stage picker and an item viewer.
 * Each handler is called once per frame and shares static state: per-level cursor positions and
 * redraw flags, the selected car/region/stage, and save data such as money and option states.
 * Static content is painted into a background buffer between beginBackground and endBackground,
 * only on the first frame or when a redraw flag is set, and drawBackground blits it every frame
 * before animated overlays and input handling. The upgrade flow goes from handleMenuInput to
 * drawUpgradeMenu; both draw through drawSlotPanel and compare previewSelection stats with
 * equipped stats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	// 每辆车的参数表
	static final int[][] defaultFlags;
	private static boolean dialogOpen;
	private static int dialogState;
	static Graphics graphics;
	static byte[] keyState;
	private static int frameCounter;
	private static int screenLevel;
	private static int previousScreen;
	private static boolean firstFrame;
	/**
	 * One cursor index per menu level, so returning to a level can restore or reset it.
	 */
	private static int[] cursorPositions;
	/**
	 * Per menu level; when true the handler repaints its static part into the background buffer on
	 * the next frame.
	 */
	private static boolean[] redrawFlags;
	private static int menuLevel;
	/**
	 * Index 0 is the car, 1 the region, 2 the stage, 4 the chosen item (negative when none is
	 * chosen).
	 */
	static byte[] gameSelection;
	static int mode;
	static int[] values;
	private static int[] slotNameIds;
	private static int[] slotIconFrames;
	private static byte[] slotOptionCounts;
	private static int[][] optionNameIds;
	private static byte[][][] prices;
	private static byte[] maxUpgradeLevels;
	private static int[] equippedStats;
	private static int[] previewStats;
	/**
	 * equipped[car][slot] holds the option index in use; previewSelection holds per slot the
	 * option under inspection for the current car, and the stat display compares the two.
	 */
	private static byte[][] equipped;
	private static byte[] previewSelection;
	private static int[][] carColors;
	private static short[][] baseStats;
	private static int[][][] stageData;
	private static boolean metricUnits;
	private static int completionPercent;
	private static int[] statCounts;
	private static byte[][] stageResults;
	private static int money;
	private static int moneySpent;
	private static int rankIndex;
	static int posX;
	static int posY;
	static int posZ;
	static Sprite[] bonusSprites;
	private static Sprite[] fonts;
	static int score;
	static int timer;
	static byte phase;
	static int count;
	static int[] table;
	static byte[] data;
	static int index;
	static boolean enabled;
	static int result;
	private static int[] upgradePercent;
	private static int selectedSlot;
	private static boolean forceRedraw;
	private static int scrollOffset;
	private static String playerTitle;
	private static int[] regionCarIds;
	private static byte[][] unlockFlags;
	private static byte[] trophyStates;
	private static byte[] itemStates;
	/**
	 * Per slot and option: 0 is locked, 1 can be bought (shows a price and a blinking icon), 2 is
	 * bought; any non-zero option can be equipped.
	 */
	private static byte[][] optionStates;

	private static void drawStatsScreen() {
		// Counts are recomputed and the page painted into the background only on the first frame;
		// later frames just blit it and poll the back key.
		if (firstFrame) {
			// 统计各类数量
			for (int i = 0; i < statCounts.length; i++) {
				// The counters are static and persist across visits, so they must be zeroed before
				// recounting.
				statCounts[i] = 0;
			}
			for (int i = 0; i < stageResults.length; i++) {
				for (int j = 0; j < stageResults[i].length; j++) {
					if (stageResults[i][j] == 0) {
						statCounts[0]++;
					} else if (stageResults[i][j] == 1) {
						statCounts[1]++;
					} else if (stageResults[i][j] == 2) {
						statCounts[2]++;
					}
				}
			}
			// Only trophies in state 2 count, and any unlocked item counts.
			for (int i = 0; i < trophyStates.length; i++) {
				if (trophyStates[i] == 2) {
					statCounts[3]++;
				}
			}

			for (int i = 0; i < itemStates.length; i++) {
				if (itemStates[i] != 0) {
					statCounts[4]++;
				}
			}
			beginBackground();
			drawInfoPanel(graphics, Resources.getString(173), 13, 11, 0, Resources.getString(2), null, false, true);
			// 标识
			if (playerTitle != null) {
				fonts[1].setPalette(0);
				drawLabel(playerTitle, 1, 104, 40, 17);
			}
			// 等级
			fonts[1].setPalette(1);
			drawTextById(288, 1, 104, 55, 17);
			fonts[1].setPalette(2);
			// The rank title is the string at 289 plus rankIndex.
			drawTextById(289 + rankIndex, 1, 104, 70, 17);
			// 完成度
			fonts[1].setPalette(1);
			drawLabel(Resources.getString(176), 1, 130, 150, 24);
			drawLabel(String.valueOf(completionPercent) + "%", 1, 135, 150, 20);
			// 具体内容
			fonts[0].setPalette(0);
			fonts[2].setPalette(0);
			int y = 90;
			// Five rows 11 pixels apart starting at y 90, so labels land at 90, 101, 112, 123 and
			// 134.
			for (int i = 0; i < 5; i++) {
				drawLabel(Resources.getString(Labels.statLabelIds[i]), 2, 105, y, 24);
				String text = String.valueOf(statCounts[i]);
				// Rows 3 and 4 show fixed totals of 10 and 3, whatever the array lengths.
				if (i == 3) {
					text += "/10";
				} else if (i == 4) {
					text += "/3";
				}
				drawLabel(text, 2, 110, y - 1, 20);
				y += 11;
			}
			endBackground();
		}
		drawBackground();
		// 返回
		if (keyState[19] < 0) {
			goBack();
		}
	}

	private static void drawUpgradeMenu() {

		byte car = gameSelection[0];
		// Despite its name, this is the y of the current list row, starting at 125 and stepping by
		// 11, which matches lineY used for the cursor and icons below.
		int color = 125;
		final byte itemCount = slotOptionCounts[selectedSlot];

		drawSlotPanel(selectedSlot);

		if (redrawFlags[menuLevel] || firstFrame) {
			if (firstFrame) {
				// On entry the cursor starts on the option currently equipped in this slot.
				cursorPositions[menuLevel] = equipped[car][selectedSlot];
			}

			// 边框
			graphics.setColor(0xffffff);
			// A white rectangle with a black one inset by one pixel gives a one-pixel border
			// around the list.
			graphics.fillRect(47, 117, 136, 52);
			graphics.setColor(0x000000);
			graphics.fillRect(48, 118, 134, 50);

			// Slot 0 lists body colours as swatches instead of named options.
			if (selectedSlot == 0) {
				// 车身颜色列表
				for (int i = 0; i < carColors[car].length; i++) {
					// 光标
					if (i == cursorPositions[menuLevel]) {
						graphics.setColor(0x54d7ff);
						graphics.fillRect(65, color - 2, 104, 11);
					}
					graphics.setColor(carColors[car][i]);
					graphics.fillRect(67, color, 100, 7);
					color += 11;
				}
			} else {
				for (int i = 0; i < itemCount; i++) {
					// 字体颜色：光标项 / 已装备项 / 其他
					if (cursorPositions[menuLevel] == i) {
						fonts[0].setPalette(1);
					} else if (equipped[car][selectedSlot] == i) {
						fonts[0].setPalette(2);
					} else {
						fonts[0].setPalette(0);
					}

					String itemName;
					// Option 0 uses a fixed name; other options show the option name plus their
					// index, such as "Name 2".
					if (i == 0) {
						itemName = Resources.getString(238);
					} else {
						itemName = new StringBuffer().append(Resources.getString(optionNameIds[selectedSlot][i])).append(" ").append(i).toString();
					}
					drawLabel(itemName, 0, 77, color, 20);

					// 价格只在可购买 (state=1) 时显示
					if (optionStates[selectedSlot][i] == 1) {
						// Prices are stored in thousands, so a stored 12 shows and costs 12000.
						String priceText = formatNumber(prices[selectedSlot][i][0] * 1000);
						drawLabel(priceText, 0, 172, color, 24);
					}
					color += 11;
				}
			}
			// No beginBackground is called here; drawSlotPanel opens the buffer on screen 30 when
			// a redraw is due, and this call closes it.
			endBackground();
			redrawFlags[menuLevel] = false;
		}
		drawBackground();

		// 属性条
		short[] base = baseStats[gameSelection[0]];
		computeStats(previewStats, previewSelection);
		computeStats(equippedStats, equipped[gameSelection[0]]);

		int draw_y = 75;

		for (int i = 0; i < 4; i++) {
			fonts[0].setPalette(1);

			int pre_val = scaleStat(base[i], i + 1, equippedStats);
			int pro_val = scaleStat(base[i], i + 1, previewStats);
			drawStatBar(pre_val, pro_val, i, 96, draw_y);
			if (i == 0) {
				// Speed is shown in metric units (string 18) or converted to miles (string 19):
				// for example 200 becomes 200*1000/1609 = 124.
				int unit = metricUnits ? 18 : 19;
				int displayVal;

				if (!metricUnits) {
					displayVal = pro_val * 1000 / 1609;
				} else {
					displayVal = pro_val;
				}
				drawLabel(new StringBuffer().append(displayVal).append(" ").append(Resources.getString(unit)).toString(), 0, 160, draw_y, 20, false);

				// When the preview differs from what is equipped, the number is drawn again over
				// itself in palette 3 for a gain or 4 for a loss.
				if (pre_val != pro_val) {
					fonts[0].setPalette(pre_val < pro_val ? 3 : 4);
					drawLabel(new StringBuffer().append(displayVal).append("").toString(), 0, 160, draw_y, 20, false);
				}
			} else if (i == 2) {
				// 保留一位小数
				String airStr = new StringBuffer().append(pro_val / 10).append(".").append(pro_val % 10).toString();
				drawLabel(new StringBuffer().append(airStr).append(" ").append(Resources.getString(i + 19)).toString(), 0, 160, draw_y, 20, false);

				if (pre_val != pro_val) {
					fonts[0].setPalette(pre_val < pro_val ? 4 : 3);
					drawLabel(airStr, 0, 160, draw_y, 20, false);
				}
			} else {
				// The unit string for attribute i is string i + 19.
				drawLabel(new StringBuffer().append(pro_val).append(" ").append(Resources.getString(i + 19)).toString(), 0, 160, draw_y, 20, false);

				if (pre_val != pro_val) {
					fonts[0].setPalette(pre_val < pro_val ? 3 : 4);
					drawLabel(new StringBuffer().append(pro_val).append("").toString(), 0, 160, draw_y, 20, false);
				}
			}
			draw_y += 9;
		}

		if (dialogOpen) {
			// 购买确认弹窗
			String alertText = "";
			// The dialog type stays 1 unless the option can be bought and money covers its cost;
			// then it becomes 0 and the cost is drawn under the text.
			int dialogType = 1;
			int option = cursorPositions[menuLevel];
			int totalCost = prices[selectedSlot][option][0] * 1000;

			if (optionStates[selectedSlot][option] == 1) {
				if (money < totalCost) {
					alertText = Resources.getString(11);
				} else {
					alertText = Resources.getString(6);
					dialogType = 0;
				}
			}

			int choice = drawDialog(alertText, dialogType, 117, 134, 70);

			if (dialogType == 0) {
				fonts[0].setPalette(2);
				drawLabel(formatNumber(totalCost), 0, 104, 137, 17, false);
			}

			// Confirming marks the option as bought, deducts the cost, adds it to moneySpent,
			// saves, and flags both the list and the slot panel for repainting.
			if (choice == 1) {
				try {
					optionStates[selectedSlot][option] = 2; // 标记已购
					money -= totalCost;
					moneySpent += totalCost;
					saveState();
					redrawFlags[menuLevel] = true;
					forceRedraw = true;
					return;
				} catch (Exception e) {
					return;
				}
			}
		} else {
			for (int i = 0; i < itemCount; i++) {
				int lineY = 125 + i * 11 - 2;

				// 光标
				if (cursorPositions[menuLevel] == i) {
					// The cursor sprite blinks between x offsets 0 and -2, five frames each.
					int blinkPhase = frameCounter % 10 < 5 ? 0 : -2;
					bonusSprites[49].paint(graphics, 7, blinkPhase + 52, lineY, 0);
				}

				// 状态图标 (未解锁:21, 可购买:25 闪烁)
				if (i > 0 && selectedSlot > 1) {
					if (optionStates[selectedSlot][i] == 0) {
						bonusSprites[34].paint(graphics, 21, 61, lineY, 0);
					} else if (optionStates[selectedSlot][i] == 1 && frameCounter % 10 < 5) {
						bonusSprites[34].paint(graphics, 25, 61, lineY, 0);
					}
				}
				if (optionStates[selectedSlot][cursorPositions[menuLevel]] == 0) {
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 195, 104, 13);
				}
			}

			// 导航
			if (handleNavigation(menuLevel, selectedSlot == 0 ? carColors[car].length : (int) slotOptionCounts[selectedSlot], 11, 12, true)) {
				// 需要购买的项打开弹窗
				if (selectedSlot != 0 && cursorPositions[menuLevel] > 0 && optionStates[selectedSlot][cursorPositions[menuLevel]] == 1) {
					dialogOpen = true;
					dialogState = 1;
				} else if (optionStates[selectedSlot][cursorPositions[menuLevel]] != 0) {
					// 已拥有，直接装备
					equipped[car][selectedSlot] = (byte) cursorPositions[menuLevel];
					openSubmenu(0);
					saveState();
				}
			}

			// 预览光标所在项
			if (keyState[11] < 0 || keyState[3] < 0 || keyState[12] < 0 || keyState[9] < 0) {
				previewSelection[selectedSlot] = (byte) cursorPositions[menuLevel];
			}
			// 退出
			if (keyState[19] < 0) {
				// The cursor is put back on the equipped option before leaving.
				cursorPositions[menuLevel] = equipped[car][selectedSlot];
				goBack();
			}
		}
	}

	private static void handleMenuInput() {
		// 状态重置
		if (firstFrame) {
			// Coming from screen 22 starts at slot 0; otherwise the cursor returns to the last
			// chosen slot. All nine previews are reset to the equipped parts.
			if (previousScreen == 22) {
				cursorPositions[menuLevel] = 0;
			} else {
				cursorPositions[menuLevel] = selectedSlot;
			}
			byte b = gameSelection[0];
			for (int i = 0; i < 9; i++) {
				previewSelection[i] = equipped[b][i];
			}
		}

		byte b = gameSelection[0];
		drawSlotPanel(cursorPositions[menuLevel]);
		drawCursor(false, 28, 138, true); // <
		drawCursor(true, 182, 138, true); // >

		// The carousel has one more entry than there are slot icons; that last entry opens submenu
		// 1 with slot 0 selected instead of a slot list.
		if (handleNavigation(menuLevel, slotIconFrames.length + 1, 13, 14, true)) {
			if (cursorPositions[menuLevel] != slotIconFrames.length) {
				selectedSlot = cursorPositions[menuLevel];
				openSubmenu(0);
			} else {
				selectedSlot = 0;
				openSubmenu(1);
			}
		}

		// Keys 14 or 7 move forward and start a +30 slide; keys 13 or 5 move backward with a -30
		// slide. The wrap is fixed at nine slots.
		if (keyState[13] >= 0 && keyState[5] >= 0) {
			if (keyState[14] < 0 || keyState[7] < 0) {
				scrollOffset = 30;
				if (cursorPositions[menuLevel] != slotIconFrames.length) {
					int current = cursorPositions[menuLevel];
					// The slot just left is one behind, wrapping: from slot 0 it is slot 8.
					int prev = ((current + 9) - 1) % 9;

					// 没有配件的车跳过槽位 1
					if (defaultFlags[b][5] < 0 && current == 1) {
						cursorPositions[menuLevel] = (cursorPositions[menuLevel] + 1) % 9;
						current = cursorPositions[menuLevel];
					}

					// Both the new slot and the one just left get their previews reset to the
					// equipped option, so an unbought preview does not linger.
					previewSelection[current] = equipped[b][current];
					previewSelection[prev] = equipped[b][prev];
				}
			}
		} else {
			scrollOffset = -30;
			if (cursorPositions[menuLevel] != slotIconFrames.length) {
				int current = cursorPositions[menuLevel];
				int next = (current + 1) % 9;

				// Moving backward onto slot 1 without an accessory jumps on to slot 0.
				if (defaultFlags[b][5] < 0 && current == 1) {
					cursorPositions[menuLevel] = ((cursorPositions[menuLevel] + 9) - 1) % 9;
					current = cursorPositions[menuLevel];
				}

				previewSelection[current] = equipped[b][current];
				previewSelection[next] = equipped[b][next];
			}
		}

		// 滚动偏移衰减
		if (scrollOffset > 0) {
			scrollOffset -= 10;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		} else if (scrollOffset < 0) {
			scrollOffset += 10;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
		}

		// 退出
		if (keyState[19] < 0) {
			goBack();
		}
	}

	private static void drawSlotPanel(int slot) {
		byte b = gameSelection[0];

		// 框架与属性
		if (firstFrame || forceRedraw) {
			beginBackground();
			scrollOffset = 0;
			drawInfoPanel(graphics, Resources.getString(168), 14, 11, 110, Resources.getString(2), Resources.getString(1), false, true);

			int iconFrame = defaultFlags[b][4];
			bonusSprites[50].paint(graphics, iconFrame, 50, 50, 0);

			short[] base = baseStats[gameSelection[0]];
			computeStats(previewStats, previewSelection);
			computeStats(equippedStats, equipped[gameSelection[0]]);

			int draw_y = 75;

			for (int i = 0; i < 4; i++) {
				fonts[0].setPalette(1);
				drawLabel(Palette.statNames[i], 0, 86, draw_y, 24, false);
				bonusSprites[34].paint(graphics, 22, 96, draw_y, 0);
				// Bars and values are drawn only on screen 29; elsewhere just the stat names and
				// empty bar frames appear.
				if (screenLevel == 29) {
					int pre_val = scaleStat(base[i], i + 1, equippedStats);
					int pro_val = scaleStat(base[i], i + 1, previewStats);
					drawStatBar(pre_val, pro_val, i, 96, draw_y);
					if (i == 0) {
						int unit = metricUnits ? 18 : 19;
						int displayVal;

						if (!metricUnits) {
							displayVal = pro_val * 1000 / 1609;
						} else {
							displayVal = pro_val;
						}
						drawLabel(new StringBuffer().append(displayVal).append(" ").append(Resources.getString(unit)).toString(), 0, 160, draw_y, 20, false);

						if (pre_val != pro_val) {
							fonts[0].setPalette(pre_val < pro_val ? 3 : 4);
							drawLabel(new StringBuffer().append(displayVal).append("").toString(), 0, 160, draw_y, 20, false);
						}
					} else if (i == 2) {
						// 保留一位小数
						String airStr = new StringBuffer().append(pro_val / 10).append(".").append(pro_val % 10).toString();
						drawLabel(new StringBuffer().append(airStr).append(" ").append(Resources.getString(i + 19)).toString(), 0, 160, draw_y, 20, false);

						if (pre_val != pro_val) {
							fonts[0].setPalette(pre_val < pro_val ? 4 : 3);
							drawLabel(airStr, 0, 160, draw_y, 20, false);
						}
					} else {
						drawLabel(new StringBuffer().append(pro_val).append(" ").append(Resources.getString(i + 19)).toString(), 0, 160, draw_y, 20, false);

						if (pre_val != pro_val) {
							fonts[0].setPalette(pre_val < pro_val ? 3 : 4);
							drawLabel(new StringBuffer().append(pro_val).append("").toString(), 0, 160, draw_y, 20, false);
						}
					}
				}
				draw_y += 9;
			}
			endBackground();
		}

		// 车辆预览
		if (redrawFlags[menuLevel] && screenLevel == 30 || firstFrame) {
			beginBackground();
			int carSprite = defaultFlags[b][2];
			bonusSprites[carSprite].setPalette(previewSelection[0]);
			bonusSprites[carSprite].paint(graphics, 0, 130, 73, 0);

			// 配件
			if (defaultFlags[b][5] > 0) {
				int anchorY = bonusSprites[carSprite].getOffsetY(0, 0);
				int anchorX = bonusSprites[carSprite].getOffsetX(0, 0);
				bonusSprites[8].setPalette(previewSelection[1]);
				bonusSprites[8].paint(graphics, defaultFlags[b][5], anchorX + 130, anchorY + 73, 0);
			}
			endBackground();
		}

		// On screen 30 with a pending redraw the buffer is reopened so drawUpgradeMenu can paint
		// its list into it; otherwise the cached background is blitted.
		if (screenLevel == 30 && (redrawFlags[menuLevel] || firstFrame)) {
			beginBackground();
		} else {
			drawBackground();
		}

		if (screenLevel != 30 || firstFrame || forceRedraw) {
			int n = slotIconFrames.length + 1;

			// 槽位图标列表
			int baseRenderX = 45 + scrollOffset;

			int loopLimit = slot;

			// Raising the limit when slot 1 is skipped keeps five icons visible: from slot 0 the
			// indices are 0, 1 (skipped), 2, 3, 4, 5.
			for (int i = slot; i < loopLimit + 5; i++) {
				// Indices wrap past the end: with ten entries and slot 8 the icons are 8, 9, 0, 1,
				// 2.
				int currentIdx = (n + i) % n;

				// 没有配件的车跳过槽位 1，并多画一个
				if (defaultFlags[b][5] < 0 && currentIdx == 1) {
					loopLimit++;
				} else {
					if (currentIdx == n - 1) {
						bonusSprites[36].setPalette(0);
						bonusSprites[36].paint(graphics, 16, baseRenderX, 130, 0);
					} else {
						int iconFrame = slotIconFrames[currentIdx];
						// The selected icon uses palette 0 only once the slide has settled.
						if (slot == currentIdx && scrollOffset == 0) {
							bonusSprites[36].setPalette(0);
						} else {
							bonusSprites[36].setPalette(1);
						}
						bonusSprites[36].paint(graphics, iconFrame, baseRenderX, 130, 0);

						// 有可购买项时闪烁提示
						if (currentIdx > 1) {
							for (int k = 1; k < optionStates[currentIdx].length; k++) {
								if (optionStates[currentIdx][k] == 1 && frameCounter % 10 < 5 && screenLevel == 29) {
									bonusSprites[34].paint(graphics, 25, baseRenderX + 2, 127, 0);
									break;
								}
							}
						}
					}
					baseRenderX += 30;
				}
			}

			// 底部标签文本
			fonts[1].setPalette(1);
			if (slot != n - 1) {
				drawLabel(Resources.getString(slotNameIds[slot]), 1, 8, 118, 20);

				// 当前装备项名称与编号
				if (slot != 0) {
					fonts[0].setPalette(0);
					drawLabel(Resources.getString(optionNameIds[slot][equipped[b][slot]]), 0, 8, 158, 20, false);
					if (equipped[b][slot] > 0) {
						// The option number is placed right after the name using the width of the
						// last drawn label.
						drawLabel(new StringBuffer().append(" ").append(equipped[b][slot]).toString(), 0, 8 + Sprite.lastWidth, 158, 20, false);
					}
				}
			} else {
				drawTextById(174, 1, 8, 118, 20);
			}
		}

		forceRedraw = false;

		// Screen 30 leaves its redraw flag for drawUpgradeMenu to clear after it has painted its
		// list.
		if (screenLevel == 29) {
			redrawFlags[menuLevel] = false;
		}
	}

	private static void drawStatBar(int currentVal, int targetVal, int attrIndex, int x, int y) {
		short[] base;
		// The bar's full scale is the fully upgraded value: base 200 with 5 percent per level and
		// 4 levels gives 200*120/100 = 240.
		int maxValue = (base = baseStats[gameSelection[0]])[attrIndex] * (100 + upgradePercent[attrIndex + 1] * maxUpgradeLevels[attrIndex + 1]) / 100;
		int startLen;
		int endLen;
		int barColor;

		// 属性 2 越小越好，颜色反转
		if (currentVal < targetVal) {
			startLen = currentVal * 54 / maxValue;
			endLen = targetVal * 54 / maxValue;
			barColor = attrIndex == 2 ? 0xFF0000 : 0x00C800;
		} else {
			startLen = targetVal * 54 / maxValue;
			endLen = currentVal * 54 / maxValue;
			barColor = attrIndex == 2 ? 0x00C800 : 0xFF0000;
		}

		int startX = startLen + 96;
		int endX = endLen + 96;

		// Five rows, each shifted right by 6 - i (5 down to 1), give a slanted bar; grey fills
		// from the end point up to x 150.
		for (int i = 1; i < 6; i++) {
			int offset = 6 - i;

			if (endX < 150) {
				graphics.setColor(0xF0F0F0);
				graphics.drawLine(endX + offset, y + i, offset + 150, y + i);
			}
			if (startLen < endLen) {
				graphics.setColor(barColor);
				graphics.drawLine(startX + offset, y + i, endX + offset, y + i);
			}
		}
	}

	private static void handleTravelMenu() {
		// 初始化光标
		if (firstFrame) {
			if (previousScreen == 33) {
				cursorPositions[menuLevel] = 4;
			} else {
				cursorPositions[menuLevel] = 0;
			}
		}

		drawStageInfo(cursorPositions[menuLevel]);
		drawCursor(false, 53, 76, true); // <
		drawCursor(true, 157, 76, true); // >

		byte region = gameSelection[1];
		int requiredCar = regionCarIds[region];

		// 所需车辆提示
		if (dialogOpen) {
			drawDialog(Resources.getString(3), 1, 79, 208, 80);
			short lineSpacing = fonts[0].metrics[2];

			fonts[0].setPalette(1);
			int textHeight = drawWrappedText(wrapText(Resources.getText(9), 0, 208), 0, 104, 95, 17);
			drawWrappedText(wrapText(Resources.getText(10), 0, 208), 0, 104, textHeight + 95 + lineSpacing * 3, 17);

			int carNameY = textHeight + 95 + lineSpacing;
			fonts[0].setPalette(1);
			drawLabel(wrapText(Resources.getText(defaultFlags[requiredCar][3]), 0, 208), 0, 104, carNameY, 17);

			return;
		}

		// Only stages with a non-zero unlock flag can be entered, and stage 4 also needs the
		// region's required car.
		if (handleNavigation(menuLevel, stageData[gameSelection[1]].length, 13, 14, true) && unlockFlags[gameSelection[1]][cursorPositions[menuLevel]] != 0) {
			if (gameSelection[0] != requiredCar && cursorPositions[menuLevel] == 4) {
				dialogOpen = true;
				dialogState = 1;
			} else {
				gameSelection[2] = (byte) cursorPositions[menuLevel];
				// A stage whose first data value is 5 opens submenu 1; others open submenu 0. The
				// stage is then marked 2.
				if (stageData[gameSelection[1]][cursorPositions[menuLevel]][0] == 5) {
					openSubmenu(1);
				} else {
					openSubmenu(0);
				}
				unlockFlags[gameSelection[1]][gameSelection[2]] = 2;
			}
		}

		// 退出
		if (keyState[19] < 0) {
			goBack();
		}
	}

	private static void handlePurchaseMenu() {

		if (firstFrame || redrawFlags[menuLevel]) {
			if (firstFrame) {
				// The cursor starts at the previously chosen item, or the first one when none is
				// chosen.
				if (gameSelection[4] < 0) {
					cursorPositions[menuLevel] = 0;
				} else {
					cursorPositions[menuLevel] = gameSelection[4];
				}
			}

			beginBackground();
			bonusSprites[33].getFrameWidth(0);
			bonusSprites[33].paint(graphics, 0, 104, 87, 0); // 框架

			int spriteIndex = Palette.itemDefs[cursorPositions[menuLevel]][1];
			// The item sprite is centred on x 104: a 60-pixel frame starts at 74.
			int x = 104 - (bonusSprites[spriteIndex].getFrameWidth(0) >> 1);

			bonusSprites[spriteIndex].setPalette(0);
			if (itemStates[cursorPositions[menuLevel]] == 0) {
				bonusSprites[spriteIndex].setPalette(1); // 未解锁
			}

			drawFrame(0, 0, 208, 175);
			bonusSprites[spriteIndex].paint(graphics, 0, x, 223, 0);

			drawFrame(0, 0, 208, 208);
			// Locked items get no select label, since they cannot be chosen.
			drawInfoPanel(graphics, Resources.getString(167), 12, -1, 87, Resources.getString(2), itemStates[cursorPositions[menuLevel]] == 0 ? null : Resources.getString(1), true, true);

			fonts[1].setPalette(1);
			// 标题
			drawTextById(Palette.itemDefs[cursorPositions[menuLevel]][0], 1, 104, 89, 17);

			fonts[0].setPalette(1);

			// 未解锁显示解锁条件，否则显示介绍
			if (itemStates[cursorPositions[menuLevel]] == 0) {
				// A locked item shows string 254 followed by its unlock value instead of its
				// description.
				drawWrappedText(wrapText(new StringBuffer().append(Resources.getString(254)).append(Palette.itemDefs[cursorPositions[menuLevel]][3]).toString(), 0, 208), 0, 104, 52, 3);
			} else {
				int textId = Palette.itemDefs[cursorPositions[menuLevel]][2];
				drawWrappedText(wrapText(Resources.getText(textId), 0, 208), 0, 104, 52, 3);
			}

			redrawFlags[menuLevel] = false;
			endBackground();
		}

		drawBackground();

		drawCursor(false, 53, 89, true);
		drawCursor(true, 157, 89, true);

		// 选择
		if (handleNavigation(menuLevel, Palette.itemDefs.length, 13, 14, true)) {
			int infoIndex = cursorPositions[menuLevel];
			if (itemStates[infoIndex] != 0) {
				gameSelection[4] = (byte) infoIndex;
				itemStates[infoIndex] = 2;
				saveState();
				goBack();
			}
		}
		// 退出
		if (keyState[19] < 0) {
			goBack();
		}

	}

}
