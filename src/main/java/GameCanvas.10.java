/*
 * Runs the front-end screens of a racing game: the main menu, the car showroom, track selection,
 * difficulty selection and the race list with its rotating track outline. Each screen method runs
 * once per frame. When stateEntered or a redraw flag is set, it repaints the static part into a
 * back buffer between beginBufferDraw and endBufferDraw. Every frame it then copies that buffer
 * with drawBuffer, draws the animated parts over it and reads keyStates, where a negative entry
 * counts as a press. The screens share static state: menuIndex holds a cursor per menu level, and
 * selection holds the chosen car, track, race and difficulty. raceStates and carStates use 0 for
 * locked, 1 for new or for sale, and other values for played or owned.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final int[] optionIdsFull = {153, 154, 155, 173, 156, 157, 158};
	static final int[] buttonSpriteIds = {153, 154, 159, 160, 155, 173, 156, 157, 158};
	static final int[] optionIdsCompact = {153, 154, 159, 155, 173, 156, 157, 158};
	static final int[][] RACE_TYPES;
	static final int[][] TRACK_INFO;
	static final int TRACK_COUNT;
	static final int[][] CAR_INFO;
	static final int[] CHEAT_SEQUENCE;
	/**
	 * While set, the showroom shows the buy dialog instead of handling cursor keys.
	 */
	static boolean confirmOpen;
	static int dialogSelection;
	static Graphics screenGraphics;
	static byte[] keyStates;
	static byte[] keyBuffer;
	static boolean active;
	static int frameCounter;
	static int tick;
	static long elapsedTime;
	static int state;
	static int previousState;
	static byte transition;
	static boolean cheatUsed;
	static boolean stateEntered;
	static boolean leaving;
	static int nextState;
	static Graphics canvasGraphics;
	static Image backBuffer;
	static Graphics backBufferGraphics;
	static int bufferY;
	static Image[] trackImages;
	static int newMarkX1;
	static int newMarkY1;
	static int newMarkX2;
	static int newMarkY2;
	/**
	 * Cursor per menu level; the entry at menuLevel + 1 serves as a second cursor, such as the
	 * colour chosen for the car under the main cursor.
	 */
	static int[] menuIndex;
	static boolean showTrackPath;
	static boolean optionEnabled;
	/**
	 * Per-level dirty flags: set when a cursor moves, cleared once the matching part has been
	 * repainted.
	 */
	static boolean[] redraw;
	static int menuLevel;
	/**
	 * Slot 0 holds the car, 1 the track, 2 the race, 3 the difficulty and 4 the vehicle; a
	 * negative vehicle is drawn as vehicle 1.
	 */
	static byte[] selection;
	static String statusText;
	static boolean menuLocked;
	static byte[][] carSettings;
	static int[][] carColors;
	static short[][] carStats;
	static int menuScroll;
	static int menuVisibleCount;
	static int canvasHeight;
	static byte[][][] trackPaths;
	static int[][][] raceInfo;
	static int trackAnimFrame;
	static boolean metricUnits;
	static int raceFee;
	static byte[][] raceMedals;
	static int[][] raceRecords;
	static int money;
	static int moneySpent;
	static Sprite[] sprites;
	static Sprite[] fonts;
	static int cheatProgress;
	static boolean cheatMode;
	static int animationTimer;
	static boolean refreshShowroom;
	/**
	 * Horizontal offset of the showroom car; it is set to 116 when the car changes and moves 16
	 * pixels per frame back to 0.
	 */
	static int carSlide;
	static final int[][] UNLOCK_REQUIREMENTS;
	static final int[] CAR_UNLOCK_TRACKS;
	static byte[][] raceStates;
	static byte[] carStates;

	/**
	 * Repaints the panel only on entry, car change or purchase. The car sprite, its description
	 * and the price or colour swatches are drawn every frame, after which keys pick, buy, recolour
	 * or leave.
	 */
	private static void drawShowroom() throws Exception {
		int carCount = CAR_INFO.length;
		int car = menuIndex[menuLevel];
		int start = 0;
		if (stateEntered || redraw[menuLevel] || refreshShowroom) {
			if (refreshShowroom) {
				refreshShowroom = false;
			}
			if (stateEntered) {
				// On entry the cursor starts on the car in use and the sub-cursor on that car's
				// saved colour.
				menuIndex[menuLevel] = selection[0];
				menuIndex[menuLevel + 1] = carSettings[menuIndex[menuLevel]][0];
				carSlide = 0;
				car = menuIndex[menuLevel];
			}
			// A locked car uses the palette one past its colour list; any other car uses the
			// colour under the sub-cursor.
			int color = carColors[car].length;
			if (carStates[menuIndex[menuLevel]] != 0) {
				color = menuIndex[menuLevel + 1];
			}
			loadCarSprite(car, color);
			beginBufferDraw();
			sprites[45].drawFrame(screenGraphics, 0, 66, 70, 0);
			screenGraphics.setColor(7893088);
			drawPanel(screenGraphics, Resources.getString(164), 7, -1, 70, Resources.getString(2), carStates[car] == 0 ? null : Resources.getString(1), true, true);
			short[] stats = carStats[menuIndex[menuLevel]];
			fonts[1].palette = 1;
			if (carStates[car] == 0) {
				// locked car: tell on which track it is won
				drawParagraph(Resources.getText(7), 1, 66, 24, 17);
				drawParagraph(wrapText(Resources.getText(8), 1, 132), 1, 66, 46, 17);
				// CAR_UNLOCK_TRACKS holds car indices offset by one; if no entry matches, the name
				// of track 0 is shown.
				int trackName = TRACK_INFO[0][1];
				for (int track = 0; track < CAR_UNLOCK_TRACKS.length; track++) {
					if (CAR_UNLOCK_TRACKS[track] + 1 == car) {
						trackName = TRACK_INFO[track][1];
						break;
					}
				}
				fonts[1].palette = 3;
				drawParagraph(trackName, 1, 66, 36, 17);
			} else {
				int y = 25;
				for (int stat = 0; stat < 4; stat++) {
					drawString(new StringBuffer().append(Resources.getString(StatInfo.LABELS[stat])).append(":").toString(), 1, 66, y, 24, false);
					short value = stats[stat];
					StringBuffer buffer;
					int unit;
					// Speed takes unit 18 or 19 by the unit setting; the other stats take unit
					// stat + 19, so 20, 21 and 22.
					if (stat == 0) {
						int unitId = metricUnits ? 18 : 19;
						// speed is stored in km/h, shown in mph when not metric
						int speed = !metricUnits ? value * 153 / 250 : (int) value;
						// Example: a stored 200 becomes 200 * 153 / 250 = 122 when not metric.
						buffer = new StringBuffer().append(speed).append(" ");
						unit = unitId;
					} else {
						StringBuffer valueBuffer;
						if (stat == 2) {
							// Stat 2 is kept in tenths, so 57 is shown as "5.7".
							String decimal = new StringBuffer().append(value / 10).append(".").append(value % 10).toString();
							valueBuffer = new StringBuffer().append(decimal);
						} else {
							valueBuffer = new StringBuffer().append(value);
						}
						buffer = valueBuffer.append(" ");
						unit = stat + 19;
					}
					drawString(buffer.append(Resources.getString(unit)).toString(), 1, 71, y, 20, false);
					y += 9;
				}
			}
			sprites[48].drawFrame(screenGraphics, CAR_INFO[menuIndex[menuLevel]][4], 20, 105, 0);
			// Centres the row of 5-pixel dots 8 pixels apart; with 10 cars the row is 77 wide and
			// starts at (132 - 77) >> 1 = 27.
			int x = 132 - (8 * carCount - 3) >> 1;
			for (int index = 0; index < carCount; index++) {
				int dotColor = 5211028;
				int dotX = x;
				int dotY = 70;
				int dotSize = 5;
				// The car in use is drawn largest and marks first, then the car under the cursor,
				// then locked cars greyed.
				if (index == selection[0]) {
					dotColor = 16776960;
					dotX--;
					dotY--;
					dotSize += 2;
				} else if (index == car) {
					dotColor = 5560319;
					dotX--;
					dotY--;
					dotSize += 2;
				} else if (carStates[index] == 0) {
					dotColor = 6448486;
				}
				screenGraphics.setColor(dotColor);
				screenGraphics.fillRect(dotX, dotY, dotSize, dotSize);
				x += 8;
			}
			redraw[menuLevel] = false;
			endBufferDraw();
		}
		// This flag is only consumed by the colour reload below in the same frame, so it is
		// cleared before input can set it again.
		redraw[menuLevel + 1] = false;
		drawBuffer();
		drawArrow(false, 22, 70, !confirmOpen);
		drawArrow(true, 110, 70, !confirmOpen);
		int carX = 66 + carSlide;
		int shown = menuIndex[menuLevel];
		int spriteIndex = CAR_INFO[shown][2];
		int color = carColors[shown].length;
		if (carStates[shown] != 0) {
			color = menuIndex[menuLevel + 1];
		}
		sprites[spriteIndex].palette = color;
		sprites[spriteIndex].drawFrame(screenGraphics, 0, carX, 145, 0);
		fonts[2].palette = 0;
		drawParagraph(wrapText(Resources.getText(CAR_INFO[menuIndex[menuLevel]][3]), 2, 132), 2, 66, 85, 17);
		// slide the car back to the centre
		if (carSlide < 0) {
			// From 116 the slide takes 8 frames: 100, 84 and so on down to 4, then -12 is clamped
			// to 0.
			carSlide += 16;
			if (carSlide > 0) {
				carSlide = 0;
			}
		} else if (carSlide > 0) {
			carSlide -= 16;
			if (carSlide < 0) {
				carSlide = 0;
			}
		}
		// State details wait until the slide ends: a label for locked cars, a blinking tag and the
		// price for cars on sale, and colour swatches with a highlighted current colour for owned
		// cars.
		if (carSlide == 0) {
			if (carStates[menuIndex[menuLevel]] == 0) {
				fonts[2].palette = 0;
				drawString(Resources.getString(224), 2, 66, 142, 17);
			} else if (carStates[menuIndex[menuLevel]] == 1) {
				// The tag is visible 10 of every 15 frames.
				if (frameCounter % 15 < 10) {
					fonts[0].palette = 1;
					drawParagraph(295, 0, 66, 120, 17);
				}
				fonts[2].palette = 3;
				drawString(new StringBuffer().append(CAR_INFO[menuIndex[menuLevel]][7]).append(" $").toString(), 2, 66, 142, 17);
			} else {
				int y = 90;
				for (int colorIndex = 0; colorIndex < carColors[menuIndex[menuLevel]].length; colorIndex++) {
					if (colorIndex == menuIndex[menuLevel + 1]) {
						screenGraphics.setColor(5560319);
						screenGraphics.fillRect(118, y - 2, 10, 10);
					}
					screenGraphics.setColor(carColors[menuIndex[menuLevel]][colorIndex]);
					screenGraphics.fillRect(120, y, 6, 6);
					y += 10;
				}
			}
		}
		if (confirmOpen) {
			int buyCar = menuIndex[menuLevel];
			int price = CAR_INFO[buyCar][7];
			String question = Resources.getString(6);
			int dialogType = 0;
			// When the player cannot afford the car, the question becomes a wrapped notice drawn
			// as dialog type 1.
			if (money < price) {
				question = wrapText(Resources.getString(11), 1, 128);
				dialogType = 1;
			}
			int choice;
			// Choice 1 buys the car: it becomes owned, the price is debited and added to
			// moneySpent, the game is saved and a full repaint is forced.
			if ((choice = drawDialog(question, dialogType, 75, 128, 65)) == 1) {
				try {
					carStates[buyCar] = 2;
					money -= price;
					moneySpent += price;
					saveGame();
					refreshShowroom = true;
				} catch (Exception e1) {}
			}
			if (money >= price) {
				fonts[1].palette = 3;
				drawString(formatMoney(price), 1, 66, 90, 17, false);
				return;
			}
		} else {
			// Confirming does nothing on a locked car. A car for sale opens the buy dialog with
			// option 1 preselected. An owned car becomes the selection with its colour, is saved,
			// and the screen advances.
			if (handleMenuInput(menuLevel, CAR_INFO.length, 13, 14, true) && carStates[menuIndex[menuLevel]] != 0) {
				if (carStates[menuIndex[menuLevel]] == 1) {
					confirmOpen = true;
					dialogSelection = 1;
				} else {
					selection[0] = (byte) menuIndex[menuLevel];
					carSettings[menuIndex[menuLevel]][0] = (byte) menuIndex[menuLevel + 1];
					saveGame();
					confirmSelection(0);
				}
			} else if (carSlide == 0 && carStates[menuIndex[menuLevel]] == 2 && handleMenuInput(menuLevel + 1, carColors[menuIndex[menuLevel]].length, 11, 12, true)) {
				carSettings[menuIndex[menuLevel]][0] = (byte) menuIndex[menuLevel + 1];
				saveGame();
			}
			// A new car slides in from the right, wearing its saved colour.
			if (redraw[menuLevel]) {
				carSlide = 116;
				menuIndex[menuLevel + 1] = carSettings[menuIndex[menuLevel]][0];
			}
			// The old car sprite is released; a colour change reloads it at once, while a car
			// change reloads through the repaint block next frame.
			if (redraw[menuLevel] || redraw[menuLevel + 1]) {
				unloadCarSprite(car);
				if (redraw[menuLevel + 1]) {
					loadCarSprite(car, menuIndex[menuLevel + 1]);
				}
			}
			if (keyStates[18] < 0) {
				unloadCarSprite(car);
				goBack();
			}
		}
	}

	/**
	 * Shows one track at a time with its map, description and lock state, and marks other tracks
	 * on the map. Confirming an unlocked track stores it in selection[1].
	 */
	private static void trackSelectScreen() throws Exception {
		if (stateEntered || redraw[menuLevel + 1]) {
			if (stateEntered) {
				redraw[menuLevel] = true;
				int[] cursor;
				int level;
				byte track;
				// Coming back from state 26 keeps the track chosen before; any other way in starts
				// at track 0.
				if (previousState == 26) {
					cursor = menuIndex;
					level = menuLevel;
					track = selection[1];
				} else {
					cursor = menuIndex;
					level = menuLevel;
					track = 0;
				}
				cursor[level] = track;
			}
			beginBufferDraw();
			drawPanel(screenGraphics, Resources.getString(163), 6, 12, 70, Resources.getString(2), raceStates[menuIndex[menuLevel]][0] == 0 ? null : Resources.getString(1), true, true);
			sprites[32].drawFrame(screenGraphics, 8, 66, 20, 0);
			fonts[2].palette = 0;
			drawParagraph(TRACK_INFO[menuIndex[menuLevel]][1], 2, 66, 68, 17);
			sprites[33].drawFrame(screenGraphics, TRACK_INFO[menuIndex[menuLevel]][4], 20, 114, 0);
			fonts[1].palette = 0;
			drawString(Resources.getString(195), 1, 63, 95, 24);
			fonts[1].palette = 2;
			drawParagraph(TRACK_INFO[menuIndex[menuLevel]][3], 1, 63, 104, 24);
			screenGraphics.drawImage(trackImages[menuIndex[menuLevel]], 65, 95, 0);
			// A locked track gets a boxed lock icon and the text of its first race's unlock
			// requirement.
			if (raceStates[menuIndex[menuLevel]][0] == 0) {
				// locked track: show the lock and what unlocks it
				screenGraphics.setColor(0);
				screenGraphics.fillRect(112, 118, sprites[32].getFrameWidth(23) + 6, sprites[32].getFrameHeight(23) + 2);
				sprites[32].drawFrame(screenGraphics, 23, 115, 119, 0);
				fonts[0].palette = 0;
				fonts[1].palette = 0;
				drawString(new StringBuffer().append(Resources.getString(254)).append(requirementText(UNLOCK_REQUIREMENTS[menuIndex[menuLevel]][0])).toString(), 0, 66, 135, 17);
			}
			endBufferDraw();
			redraw[menuLevel + 1] = false;
		}
		// A track change restarts its map animation from the first frame.
		if (redraw[menuLevel]) {
			trackAnimFrame = 0;
		}
		redraw[menuLevel] = false;
		drawBuffer();
		drawArrow(false, 22, 70, true);
		drawArrow(true, 110, 70, true);
		// Other tracks show an animated marker if any of their races is new, a static marker if
		// unlocked, and nothing if locked.
		for (int track = 0; track < TRACK_COUNT; track++) {
			if (track != menuIndex[menuLevel]) {
				int x = 66 + sprites[32].getModuleX(8, track);
				int y = 20 + sprites[32].getModuleY(8, track);
				int hasNew = 0;
				for (int race = 0; race < raceStates[track].length; race++) {
					if (raceStates[track][race] == 1) {
						hasNew = 1;
						break;
					}
				}
				if (hasNew != 0) {
					int frameCount = sprites[32].getFrameCount(2);
					sprites[32].drawAnimFrame(screenGraphics, 2, animationTimer % frameCount, x, y, 0);
				} else if (raceStates[track][0] != 0) {
					sprites[32].drawFrame(screenGraphics, 37, x, y, 0);
				}
			}
		}
		int animation = 0 + menuIndex[menuLevel];
		int frameCount = sprites[31].getFrameCount(animation);
		int palette = raceStates[menuIndex[menuLevel]][0] == 0 ? 1 : 0;
		sprites[31].palette = palette;
		sprites[31].drawAnimFrame(screenGraphics, animation, trackAnimFrame, 66, 20, 0);
		// The animation plays once and then holds its last frame.
		if (trackAnimFrame < frameCount - 1) {
			trackAnimFrame++;
		}
		if (handleMenuInput(menuLevel, TRACK_INFO.length, 13, 14, true) && raceStates[menuIndex[menuLevel]][0] != 0) {
			selection[1] = (byte) menuIndex[menuLevel];
			confirmSelection(0);
		}
		// Any left or right key marks the panel for repaint next frame; garbage is collected first
		// when free memory is under 50000 bytes.
		if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
			redraw[menuLevel + 1] = true;
			if (Runtime.getRuntime().freeMemory() < 50000L) {
				System.gc();
			}
		}
		if (keyStates[18] < 0) {
			goBack();
		}
	}

	private static void mainMenuScreen() throws Exception {
		int step;
		// typing the key sequence toggles the cheat mode
		if (keyStates[CHEAT_SEQUENCE[cheatProgress]] < 0) {
			step = cheatProgress + 1;
			cheatProgress = step;
		} else if (anyKeyPressed()) {
			step = 0;
			cheatProgress = step;
		}
		if (cheatProgress == CHEAT_SEQUENCE.length) {
			cheatProgress = 0;
			cheatMode = !cheatMode;
		}
		// In cheat mode, key 4 sets the money and flags that cheats were used.
		if (cheatMode && keyStates[4] < 0) {
			money = 99999999;
			cheatUsed = true;
			enableCheats();
		}
		int[] items = Unlocks.isExtraUnlocked() && Unlocks.isBonusUnlocked() ? buttonSpriteIds : Unlocks.isBonusUnlocked() ? optionIdsCompact : optionIdsFull;
		if (stateEntered) {
			menuLocked = false;
			menuScroll = 0;
			// At most 9 rows fit; longer lists scroll through menuScroll.
			menuVisibleCount = items.length > 9 ? 9 : items.length;
			initMenu(Unlocks.isExtraUnlocked() && Unlocks.isBonusUnlocked() ? 25 : Unlocks.isBonusUnlocked() ? 24 : 0);
			setCursorTarget(23, 45 + (menuIndex[0] - menuScroll) * 13);
			transition = 0;
			beginBufferDraw();
			setClip(0, 0, 132, 176);
			drawMenuBackground();
			fonts[2].palette = 0;
			for (int item = menuScroll; item < menuScroll + menuVisibleCount; item++) {
				int y = 45 + (item - menuScroll) * 13;
				Sprite font;
				int palette;
				if (items[item] != 159 && items[item] != 160) {
					font = fonts[2];
					palette = 0;
				} else {
					font = fonts[2];
					palette = 2;
				}
				font.palette = palette;
				if (item == menuIndex[0]) {
					sprites[32].getFrameWidth(0);
				}
				drawString(items[item], 2, 23, y, 6, false);
				// Sprite.textWidth still holds the width of the string just drawn, so the "new"
				// marker lands 1 pixel after the label.
				if (items[item] == 159) {
					newMarkX1 = 23 + Sprite.textWidth + 1;
					newMarkY1 = y - 4;
				} else if (items[item] == 160) {
					newMarkX2 = 23 + Sprite.textWidth + 1;
					newMarkY2 = y - 4;
				}
			}
			redraw[menuLevel] = false;
			endBufferDraw();
		}
		setClip(0, 0, 132, 176);
		drawCursor(23, 45 + (menuIndex[0] - menuScroll) * 13);
		drawBuffer();
		// blink the markers of newly unlocked items
		if (Unlocks.isBonusUnlocked() && frameCounter % 10 < 5) {
			// Markers blink 5 of every 10 frames and only for entries not yet seen.
			if (!Unlocks.isBonusSeen()) {
				sprites[32].drawFrame(screenGraphics, 27, newMarkX1, newMarkY1, 0);
			}
			if (Unlocks.isExtraUnlocked() && !Unlocks.isExtraSeen()) {
				sprites[32].drawFrame(screenGraphics, 27, newMarkX2, newMarkY2, 0);
			}
		}
		drawMenuTitle();
		drawArrow(true, 3, canvasHeight - 3, true);
		if (handleMenuInput(0, items.length, 11, 12, true)) {
			confirmSelection(menuIndex[0]);
		}
		// Arrows show above and below when rows are hidden in that direction.
		if (menuScroll > 0) {
			sprites[46].drawFrame(screenGraphics, 6, 66, 35, 2);
		}
		if (menuScroll + menuVisibleCount < items.length) {
			sprites[46].drawFrame(screenGraphics, 6, 66, 167, 0);
		}
		int scroll;
		// Moving down scrolls one row when the cursor passes the window, and wrapping to the top
		// resets the scroll. Moving up scrolls back, and wrapping to the bottom shows the last
		// page; with 10 entries and 9 rows, that sets menuScroll to 1.
		if (keyStates[11] >= 0 && keyStates[3] >= 0) {
			if (keyStates[12] < 0 || keyStates[9] < 0) {
				if (menuIndex[0] >= menuScroll + menuVisibleCount && menuScroll + menuVisibleCount < items.length) {
					menuScroll++;
				}
				if (menuIndex[0] == 0) {
					scroll = 0;
					menuScroll = scroll;
				}
			}
		} else {
			if (menuIndex[0] < menuScroll && menuScroll > 0) {
				menuScroll--;
			}
			if (menuIndex[0] == items.length - 1) {
				scroll = items.length - menuVisibleCount;
				menuScroll = scroll;
			}
		}
		setSoftKeys(null, Resources.getString(1));
		if (cheatMode) {
			fonts[2].palette = 2;
			drawString("CHEAT MODE", 2, 33, 10, 18);
		}
	}

	/**
	 * Lets the player pick a difficulty under the race list. Unaffordable levels are drawn in
	 * palette 1, and confirming charges raceFee and marks a new race as played.
	 */
	private static void difficultySelectScreen() throws Exception {
		byte track = selection[1];
		byte race = selection[2];
		if (stateEntered) {
			if (stateEntered) {
				// The cursor starts on the first difficulty on each entry.
				menuIndex[menuLevel] = 0;
			}
			// When state is 33, drawRaceList leaves the back buffer open, so the band drawn next
			// goes into it until endBufferDraw below.
			drawRaceList(race);
			sprites[32].drawFrame(screenGraphics, 3, 66, 40, 2);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 40, 132, 64);
			screenGraphics.setColor(1585208);
			screenGraphics.fillTriangle(0, 40, 0, 104, 132, 104);
			sprites[32].drawFrame(screenGraphics, 3, 66, 104, 0);
			sprites[32].drawFrame(screenGraphics, 25, 66, 48, 0);
			int x = 15;
			// Icons sit 33 pixels apart from x 15, which matches the cursor frame drawn at 33 *
			// index + 15.
			for (int level = 0; level < GameData.difficultyPrices.length; level++) {
				Sprite icon;
				int palette;
				if (money < GameData.difficultyPrices[level]) {
					icon = sprites[30];
					palette = 1;
				} else {
					icon = sprites[30];
					palette = 0;
				}
				icon.palette = palette;
				sprites[30].drawFrame(screenGraphics, level, x, 65, 0);
				x += 33;
			}
			sprites[32].drawFrame(screenGraphics, 0, 66, 101, 0);
			setSoftKeys(Resources.getString(2), Resources.getString(1));
			endBufferDraw();
			redraw[menuLevel] = false;
		}
		drawBuffer();
		fonts[1].palette = 1;
		fonts[0].palette = 1;
		drawString(formatMoney(GameData.difficultyPrices[menuIndex[menuLevel]]), 1, 66, 104, 17);
		sprites[32].drawFrame(screenGraphics, 26, 33 * menuIndex[menuLevel] + 15, 48, 0);
		drawArrow(false, 22, 104, true);
		drawArrow(true, 110, 104, true);
		if (handleMenuInput(0, GameData.difficultyPrices.length, 13, 14, true)) {
			selection[3] = (byte) menuIndex[menuLevel];
			money -= raceFee;
			// A race still marked new turns into played once it is entered.
			if (raceStates[track][race] == 1) {
				raceStates[track][race] = 2;
			}
			confirmSelection(0);
		}
		// move to the nearest difficulty that can be paid for
		if ((keyStates[13] < 0 || keyStates[5] < 0) && money >= GameData.difficultyPrices[menuIndex[menuLevel]]) {
			int next;
			for (int current = menuIndex[menuLevel]; (next = (current + GameData.difficultyPrices.length - 1) % GameData.difficultyPrices.length) != menuIndex[menuLevel]; current = next) {
				if (money >= GameData.difficultyPrices[next]) {
					menuIndex[menuLevel] = next;
					redraw[menuLevel] = true;
					break;
				}
			}
		} else if ((keyStates[14] < 0 || keyStates[7] < 0) && money >= GameData.difficultyPrices[menuIndex[menuLevel]]) {
			int next;
			for (int current = menuIndex[menuLevel]; (next = (current + 1) % GameData.difficultyPrices.length) != menuIndex[menuLevel]; current = next) {
				if (money >= GameData.difficultyPrices[next]) {
					menuIndex[menuLevel] = next;
					redraw[menuLevel] = true;
					break;
				}
			}
		}
		if (keyStates[18] < 0) {
			goBack();
		}
	}

	/**
	 * Draws the icon row of the chosen track's races with the selected race highlighted. Below it
	 * shows the race name and either the rotating path, target and record, or the unlock
	 * requirement, plus an animated medal.
	 */
	private static void drawRaceList(int selected) throws Exception {
		byte track = selection[1];
		if (stateEntered || redraw[menuLevel]) {
			beginBufferDraw();
			drawPanel(screenGraphics, Resources.getString(165), 4, 12, 50, Resources.getString(2), raceStates[track][selected] == 0 ? null : Resources.getString(1), true, true);
			sprites[32].drawFrame(screenGraphics, 9, 66, 20, 0);
			byte vehicle = selection[4] < 0 ? (byte) 1 : selection[4];
			int spriteIndex = GameData.vehicleData[vehicle][1];
			sprites[spriteIndex].palette = 0;
			// The clip cuts the vehicle sprite at y 154, and the full screen clip is restored
			// right after.
			setClip(0, 0, 132, 154);
			sprites[spriteIndex].drawFrame(screenGraphics, 0, 0, 171, 0);
			setClip(0, 0, 132, 176);
			redraw[menuLevel] = false;
			endBufferDraw();
		}
		if (state == 33) {
			beginBufferDraw();
		} else {
			drawBuffer();
		}
		int x = 16;
		// Icons are 25 pixels apart from x 16; a locked race shows frame 11, others show their
		// type icon, bright when selected.
		for (int race = 0; race < raceInfo[track].length; race++) {
			int type = raceInfo[track][race][0];
			Sprite icon;
			Graphics graphics;
			int frame;
			if (raceStates[track][race] == 0) {
				icon = sprites[32];
				graphics = screenGraphics;
				frame = 11;
			} else {
				int typeFrame = RACE_TYPES[type][1];
				Sprite typeIcon;
				int palette;
				if (selected == race) {
					typeIcon = sprites[34];
					palette = 0;
				} else {
					typeIcon = sprites[34];
					palette = 1;
				}
				typeIcon.palette = palette;
				icon = sprites[34];
				graphics = screenGraphics;
				frame = typeFrame;
			}
			icon.drawFrame(graphics, frame, x, 20, 0);
			if (selected == race) {
				sprites[32].drawFrame(screenGraphics, 10, x, 20, 0);
			}
			// New races get a marker that blinks 5 of every 10 frames.
			if (raceStates[track][race] == 1 && frameCounter % 10 < 5) {
				sprites[32].drawFrame(screenGraphics, 27, x - 6, 36, 0);
			}
			x += 25;
		}
		int selectedType = raceInfo[track][selected][0];
		int name = raceStates[track][selected] == 0 ? 224 : RACE_TYPES[selectedType][0];
		fonts[2].palette = 0;
		drawParagraph(name, 2, 66, 48, 17);
		String text;
		int font;
		int textX;
		int textY;
		// Details appear only for an unlocked race and not in state 33.
		if (raceStates[track][selected] != 0 && state != 33) {
			if (showTrackPath) {
				// rotating 3D outline of the track
				int lastX = 0;
				int lastY = 0;
				byte[] path = trackPaths[selection[1]][menuIndex[menuLevel]];
				for (int point = 0; point <= 32; point++) {
					// Shift binds after the addition, so each of the 32 points lies 64 steps
					// apart, covering the 2048-step circle masked by 0x7ff; the figure turns one
					// point every 128 units of elapsedTime.
					int angle = (int) (elapsedTime >> 7) + point << 6;
					// Point 32 maps back to point 0, which closes the loop.
					int index = point & 0x1f;
					// The low 5 bits give a radius of 0 to 31 in 12-bit fixed point divided by 12;
					// 31 becomes 10581.
					int radius = ((path[index] & 0x1f) << 12) / 12;
					// The upper bits give the height; a stored 2 above those bits yields (2 - 1)
					// << 12 >> 3 = 512.
					int height = (path[index] >> 5) - 1 << 12 >> 3;
					int px = radius * Resources.SINE[angle & 0x7ff] >> 12;
					// Indexing at 512 - angle, a quarter of the circle, gives the cosine when SINE
					// holds a sine table, so the points trace a circle in x and z.
					int pz = radius * Resources.SINE[512 - angle & 0x7ff] >> 12;
					// Adding a quarter of the depth tilts the ring toward the viewer.
					int py = height + (pz >> 2);
					// Perspective factor: at pz 0 it is 67108864 / 32768 = 2048, half of 4096.
					int scale = 67108864 / (pz + 32768);
					// Example: px 4096 at pz 0 gives 2048 * 4096 * 16 >> 24 = 8 pixels right of
					// 90; at the largest radius the product stays within int range.
					int screenX = 90 + (scale * px * 16 >> 12 >> 12);
					int screenY = 95 - (scale * py * 16 >> 12 >> 12);
					if (point > 0) {
						// Brightness runs from 2048 to 4096 by closeness; scale 2048 gives 2048 +
						// (2048 * 2048 >> 12) = 3072.
						int shade = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) * 2048 >> 12);
						// Each colour channel is scaled by shade / 4096.
						screenGraphics.setColor((251 * shade >> 12 << 16) + (210 * shade >> 12 << 8) + (45 * shade >> 12));
						// Three offset lines give a two-pixel stroke.
						screenGraphics.drawLine(lastX, lastY, screenX, screenY);
						screenGraphics.drawLine(lastX, lastY + 1, screenX, screenY + 1);
						screenGraphics.drawLine(lastX + 1, lastY, screenX + 1, screenY);
					}
					lastX = screenX;
					lastY = screenY;
				}
			}
			fonts[1].palette = 0;
			drawString(new StringBuffer().append(raceInfo[track][selected][3]).append(Resources.getString(221)).toString(), 1, 100, 110, 17, false);
			// A record of -1 means none. Type 0 shows a medal name picked from string 263 onward,
			// type 1 a count with a unit, and types 2 to 5 a time; other types show nothing.
			if (raceRecords[track][selected] != -1) {
				fonts[0].palette = 4;
				drawString(Resources.getString(222), 0, 90, 122, 17);
				fonts[0].palette = 0;
				String record = null;
				String value;
				if (raceInfo[track][selected][0] == 0) {
					value = Resources.getString(263 + raceMedals[track][selected]);
					record = value;
				} else if (raceInfo[track][selected][0] != 4 && raceInfo[track][selected][0] != 3 && raceInfo[track][selected][0] != 2 && raceInfo[track][selected][0] != 5) {
					if (raceInfo[track][selected][0] == 1) {
						value = new StringBuffer().append("").append(raceRecords[track][selected]).append(" ").append(Resources.getString(266)).toString();
						record = value;
					}
				} else {
					value = formatTime((long) raceRecords[track][selected], 11);
					record = value;
				}
				if (record != null) {
					text = record;
					font = 0;
					textX = 90;
					textY = 134;
					drawString(text, font, textX, textY, 17);
				}
			}
		} else {
			// A locked race shows its requirement wrapped to 70 pixels.
			String requirement = new StringBuffer().append(Resources.getString(254)).append(requirementText(UNLOCK_REQUIREMENTS[track][selected])).toString();
			fonts[0].palette = 0;
			text = wrapText(requirement, 0, 70);
			font = 0;
			textX = 97;
			textY = 80;
			drawString(text, font, textX, textY, 17);
		}
		fonts[2].palette = 0;
		drawParagraph(TRACK_INFO[track][1], 2, 80, 65, 17);
		if (raceMedals[track][selected] != -1) {
			int frameCount = sprites[50].getFrameCount(0);
			int frame;
			// The medal animation plays through and then holds frame 0 for 20 ticks; with 8
			// frames, timer values 8 to 27 show frame 0.
			if ((frame = animationTimer % (frameCount + 20)) >= frameCount) {
				frame = 0;
			}
			sprites[50].palette = raceMedals[track][selected];
			sprites[50].drawAnimFrame(screenGraphics, 0, frame, 128, 153, 0);
		}
	}
}
