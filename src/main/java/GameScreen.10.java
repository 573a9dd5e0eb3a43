/*
 * Runs four menu screens of the game, one call per frame each: a costume shop with colour choice,
 * an item chooser, a scrolling main menu and a price-tier picker. Each method reads keyState,
 * moves cursorPos through handleNavigation and hands control on with openSubmenu or goBack. Static
 * parts are painted between pushBuffer and popBuffer only on a screen's first frame (helpOpen) or
 * when a dirty flag is set. After that, every frame draws the background, the live cursors,
 * animations and dialogs. Choices go into playerState and equippedItems, and purchases and equips
 * are stored with saveState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	// === Menu id arrays ===
	private static int[] menuIdsA = {
		153, 154, 155, 173, 156, 157, 158
	};
	private static int[] menuIdsB = {
		153, 154, 159, 160, 155, 173, 156, 157, 158
	};
	private static int[] menuIdsC = {
		153, 154, 159, 155, 173, 156, 157, 158
	};

	// === Items ===
	private static int[][] itemStats;
	/**
	 * Number of items looped over when drawing the markers of the items not under the cursor in
	 * renderItemScreen.
	 */
	private static int itemCount;

	// === Costume data === {.., .., sprite id, name text id, preview frame, .., .., price}
	static final int[][] defaultFlags;

	// Cheat code key sequence
	private static int[] cheatKeySeq;

	// Dialog state
	private static boolean confirmPending;
	/**
	 * Set to 1 whenever the costume purchase dialog is opened.
	 */
	private static int confirmState;

	static Graphics screenGraphics;
	/**
	 * Per-key input table indexed by key code; a negative entry counts as pressed this frame. 19
	 * is back, 11/3 and 12/9 move up and down, 13/5 and 14/7 move to the previous and next entry.
	 */
	static byte[] keyState;

	/**
	 * Drives blinking: the for-sale hint shows while frameCounter % 15 < 10, and the main menu
	 * markers show while frameCounter % 10 < 5.
	 */
	private static int frameCounter;
	/**
	 * When it equals 26, the item screen opens on the item already in playerState[1] instead of
	 * the first item.
	 */
	private static int currentScreen;

	// Splash screen sub-state
	private static byte screenSubState;

	/**
	 * Set by the cheat grant in renderMainMenu.
	 */
	static boolean allUnlocked;

	// Set on the first frame of a screen: full redraw
	private static boolean helpOpen;

	// Positions of the blinking markers next to menu entries 159 and 160
	private static int equipIconX;
	private static int equipIconY;
	private static int cursorX;
	private static int cursorY;

	// Cursor positions
	private static int[] cursorPos;

	// Dirty flags for redraw
	private static boolean[] dirty;

	/**
	 * Index of the active level in cursorPos and dirty; the costume screen also uses the next
	 * index, menuDepth+1, for the colour cursor.
	 */
	private static int menuDepth;

	// Selected slots: [0] costume, [1] item, [2] item slot, [3] price tier
	static byte[] playerState;
	static int gameState;
	static boolean paused;
	static int[] counters;
	/**
	 * Cleared on the first frame of the main menu.
	 */
	private static boolean menuSelectionMade;

	// Selected color per costume
	private static byte[][] equippedItems;
	/**
	 * RGB colours per costume, one per colour variant; the row length also serves as the palette
	 * index for a locked costume, one past the last colour.
	 */
	private static int[][] colorPalette;
	/**
	 * Four stat values per costume, shown as the four stat rows once the costume is no longer
	 * locked.
	 */
	private static short[][] baseValues;

	// First visible entry of the scrolling menu
	private static int menuDepth2;
	// Visible item count in paginated lists
	private static int cursorMode;
	// Y pixel cursor coordinate
	private static int cursorIndex;
	// Animation frame counter for item detail
	private static int detailScroll;

	// Chooses which units the first stat is shown in
	private static boolean confirmPending2;

	private static int coins;
	/**
	 * Grows by the price of each costume bought, so it keeps the total spent.
	 */
	private static int bonusTime;

	static int score;
	static int currentLevel;
	static int returnResult;

	static SpriteSheet[] sprites;
	private static SpriteSheet[] fonts;

	static int levelTimer;
	static int comboCount;
	static int distance;
	static byte difficulty;
	static int lives;
	static int bestDistance;

	static short[][] groupKeys;
	static short[][] mapOverlay;
	static short[][] pathData;

	/**
	 * Number of keys of cheatKeySeq matched in a row so far.
	 */
	private static int cheatIndex2;
	// Cheat mode toggle
	private static boolean autoPlay;

	/**
	 * Drives the looping marker animation of items that have a newly unlocked slot.
	 */
	static int animTick;

	// Forces a full redraw of the costume screen
	private static boolean musicPaused;

	// Slide-in offset of the costume preview
	private static int slideOffset;

	/**
	 * Column 0 holds the value passed to lookupRequirement to build the hint on a locked item.
	 */
	private static int[][] unlockRequirements;
	/**
	 * Searched for an entry whose value plus one equals the costume index; the matching row of
	 * itemStats supplies the cost text of a locked costume.
	 */
	private static int[] maxLevels;
	/**
	 * Per item and slot: 0 locked, 1 newly unlocked, 2 seen. Confirming a tier in
	 * renderLevelSelect turns 1 into 2.
	 */
	private static byte[][] unlockFlags;
	// Costume state: 0 = locked, 1 = for sale, 2 = owned
	private static byte[] byteTableB;
	private static byte[] byteTableC;
	private static byte[][] achievementFlags;

	/**
	 * Costume shop frame: cursorPos[menuDepth] picks the costume and cursorPos[menuDepth+1] its
	 * colour. curSel keeps the costume shown at the start of the frame, so images unloaded later
	 * belong to the costume being left.
	 */
	private static void renderStageDialog() {
		int cursorM = defaultFlags.length;
		int curSel = cursorPos[menuDepth];
		int pending = 0;

		if(helpOpen || dirty[menuDepth] || musicPaused) {
			if (musicPaused) {
				musicPaused = false;
			}
			if(helpOpen) {
				// First frame starts on the equipped costume and that costume's equipped colour,
				// with no slide-in.
				cursorPos[menuDepth] = playerState[0];
				cursorPos[menuDepth+1] = equippedItems[cursorPos[menuDepth]][0];
				slideOffset = 0;
				curSel = cursorPos[menuDepth];
			}

			// Locked costumes get the palette index one past their colours; for-sale and owned
			// costumes use the colour under the cursor.
			int costumeFrames = colorPalette[curSel].length;
			if(byteTableB[cursorPos[menuDepth]] != 0) {
				costumeFrames = cursorPos[menuDepth+1];
			}

			loadImpl(curSel, costumeFrames);

			pushBuffer();

			sprites[33].drawFrame(screenGraphics, 0, 104, 80, 0);
			screenGraphics.setColor(7893088);

			drawInfoPanel(screenGraphics, Resources.getString(164), Graphics.LEFT | Graphics.VCENTER, -1, 80,
				Resources.getString(2), byteTableB[curSel] == 0 ? null : Resources.getString(1), true, true);

			short[] baseValue = baseValues[cursorPos[menuDepth]];
			fonts[0].setPalette(1);
			// Show unlock hint or stats based on state
			if(byteTableB[curSel] == 0) {
				drawTextBlock(Resources.getText(7), 0, 110, 40,
					Graphics.TOP | Graphics.HCENTER);
				drawTextBlock(wrapText(Resources.getText(8),0,110), 0, 110, 60,
					Graphics.TOP | Graphics.HCENTER);

				// Falls back to row 0; otherwise the first row whose maxLevels value plus one
				// equals the costume is used. For example, if maxLevels[2] is 4, costume 5 shows
				// the text id in itemStats[2][1].
				int cost = itemStats[0][1];
				for (int ci = 0; ci < maxLevels.length; ci++) {
					if (maxLevels[ci] + 1 == curSel) {
						cost = itemStats[ci][1];
						break;
					}
				}
				drawStringId(cost, 0, 110, 49, Graphics.TOP | Graphics.HCENTER);
			} else {
				// Display 4 stat rows
				int valY = 34;
				for (int ai = 0; ai < 4; ai++) {
					drawTextAt(Resources.getString(LabelIds.statLabels[ai]) + ":", 0, 115, valY, Graphics.RIGHT | Graphics.TOP, false);
					short val = baseValue[ai];
					if(ai == 0) {
						int totalDefense = 0;
						// The first stat is either shown raw with text 18 or scaled by 153/250
						// with text 19, for example 250 becomes 153.
						int suffixId = confirmPending2 ? 18 : 19;
						int shown;
						if(!confirmPending2) {
							shown = val * 153 / 250;
						} else {
							shown = val;
						}
						drawTextAt(shown + " " + Resources.getString(suffixId), 0, 125, valY, Graphics.LEFT | Graphics.TOP, false);
					} else if(ai == 2) {
						// Stored in tenths: 47 is shown as "4.7" followed by text 21.
						String text = (val / 10) + "." + (val % 10);

						drawTextAt(text + " " + Resources.getString(ai + 19), 0, 125, valY, Graphics.LEFT | Graphics.TOP, false);
					} else {
						// Rows 1 and 3 print the value as is, with texts 20 and 22.
						drawTextAt(val + " " + Resources.getString(ai + 19), 0, 125, valY, Graphics.LEFT | Graphics.TOP, false);
					}
					valY += 10;
				}
			}
			sprites[50].drawFrame(screenGraphics, defaultFlags[cursorPos[menuDepth]][4], 32, 50, 0);

			// Draw selection indicator dots
			int x = 208 - ((cursorM*10)-3);
			x >>= 1;
			for(int j = 0;j < cursorM;j++) {
				int dotColor;
				dotColor = 0x4F8394;
				int dotX = x;
				int dotY = 81;
				int dotSize = 7;

				// The equipped costume's yellow dot wins over the viewed costume's blue one; both
				// are drawn 2 px larger. Locked costumes are grey.
				if (j == playerState[0]) {
					dotColor = 0xffff00;
					dotX--;
					dotY--;
					dotSize += 2;
				} else if (j == curSel) {
					dotColor = 0x54D7FF;
					dotX--; dotY--;
					dotSize += 2;
				} else if (byteTableB[j] == 0) {
					dotColor = 0x626566;
				}

				screenGraphics.setColor(dotColor);
				screenGraphics.fillRect(dotX, dotY, dotSize, dotSize);
				x += 10;
			}

			dirty[menuDepth] = false;
			popBuffer();
		}

		// Cleared before navigation, so below this line it is true only if the colour changed
		// during this frame.
		dirty[menuDepth+1] = false;
		drawBackground();
		drawCursor(false, 53, 82, !confirmPending);
		drawCursor(true, 157, 82, !confirmPending);
		int y = 104;
		// The preview is drawn lower by slideOffset. After a costume change it starts at 116 and
		// drops by 20 each frame (116, 96 … 16, then clamps to 0), so it settles in six frames.
		y += slideOffset;

		int frameNumber = cursorPos[menuDepth];
		int imgId = defaultFlags[frameNumber][2];
		int costumeFrames = colorPalette[frameNumber].length;
		if(byteTableB[frameNumber] != 0) {
			costumeFrames = cursorPos[menuDepth+1];
		}

		sprites[imgId].setPalette(costumeFrames);
		sprites[imgId].drawFrame(screenGraphics, 0, y, 160, 0);

		// Display costume name
		fonts[1].setPalette(1);
		drawTextBlock(wrapText(Resources.getText(defaultFlags[cursorPos[menuDepth]][3]),1,208), 1, 104, 98,
			Graphics.TOP | Graphics.HCENTER);
		// Animate preview slide
		if(slideOffset < 0) {
			slideOffset += 20;
			if(slideOffset > 0) {
				slideOffset = 0;
			}
		} else if(slideOffset > 0) {
			slideOffset -= 20;
			if(slideOffset < 0) {
				slideOffset = 0;
			}
		}

		// Show costume state once the preview is in place
		if(slideOffset == 0) {
			if(byteTableB[cursorPos[menuDepth]] == 0) {
				fonts[1].setPalette(1);
				drawText(Resources.getString(224), 1, 104, 156, Graphics.TOP | Graphics.HCENTER);
			} else if(byteTableB[cursorPos[menuDepth]] == 1) {
				if((frameCounter % 15) < 10) {
					fonts[0].setPalette(1);
					drawStringId(295, 0, 104, 140, Graphics.TOP | Graphics.HCENTER);
				}
				fonts[1].setPalette(2);
				drawText(defaultFlags[cursorPos[menuDepth]][7]+" $", 1, 104, 156,
					Graphics.TOP | Graphics.HCENTER);
			} else {
				// Color swatches
				int y2 = 110;
				for(int j = 0;j < colorPalette[cursorPos[menuDepth]].length;j++) {
					if(j == cursorPos[menuDepth+1]) {
						screenGraphics.setColor(0x54D7FF);
						screenGraphics.fillRect(163,
										y2-2,
										12,
										12);
					}
					screenGraphics.setColor(colorPalette[cursorPos[menuDepth]][j]);
					screenGraphics.fillRect(165,
										y2,
										8,
										8);

					y2 += 12;
				}
			}
		}

		if(confirmPending) {
			int i = cursorPos[menuDepth];
			int itemCost = defaultFlags[i][7];

			String msgText = Resources.getString(6);
			int msgFont = 0;

			// When coins fall short, the confirm text is swapped for wrapped text 11 in font 1.
			if(coins < itemCost) {
				msgText = wrapString(Resources.getString(11), 0, 150);
				msgFont = 1;
			}

			int choice2 = drawDialog(msgText,msgFont,76,150,80);

			// Purchase if confirmed
			if(choice2 == 1) {
				try {
					// A confirmed purchase marks the costume owned, moves its price from coins to
					// bonusTime, saves, and sets musicPaused so the static layer is repainted next
					// frame.
					byteTableB[i] = 2;

					coins -= itemCost;
					bonusTime += itemCost;

					// Save purchase
					saveState();
					musicPaused = true;
				} catch(Exception e) {
				}
			}
			if(coins >= itemCost) {
				fonts[0].setPalette(2);
				drawTextAt(formatMoney(itemCost), 0, 104, 96,
					Graphics.TOP | Graphics.HCENTER, false);
				return;
			}
		} else {
			// Confirming on a locked costume does nothing. A for-sale costume opens the buy
			// dialog; an owned one is equipped with the current colour, saved, and the screen
			// leaves through openSubmenu(0).
			if(handleNavigation(menuDepth, defaultFlags.length,13,14,true) && byteTableB[cursorPos[menuDepth]] != 0) {
				// Handle costume selection
				if(byteTableB[cursorPos[menuDepth]] == 1) {
					confirmPending = true;
					confirmState = 1;
				} else {
					playerState[0] = (byte)cursorPos[menuDepth];
					equippedItems[cursorPos[menuDepth]][0] = (byte)cursorPos[menuDepth+1];

					saveState();
					openSubmenu(0);
				}
			} else if(slideOffset == 0 && byteTableB[cursorPos[menuDepth]] == 2 &&
					handleNavigation(menuDepth+1, colorPalette[cursorPos[menuDepth]].length,11,12,true)) {
				// Handle color selection
				equippedItems[cursorPos[menuDepth]][0] = (byte)cursorPos[menuDepth+1];

				saveState();
			}

			// Update display on selection change
			if(dirty[menuDepth]) {
				slideOffset = 116;
				cursorPos[menuDepth+1] = equippedItems[cursorPos[menuDepth]][0];
			}
			// Images of the costume shown at frame start are dropped. A colour change reloads them
			// at once; a costume change reloads them in next frame's redraw through loadImpl.
			if(dirty[menuDepth] || dirty[menuDepth+1]) {
				unloadImages(curSel);
				if(dirty[menuDepth+1]) {
					loadImpl(curSel,cursorPos[menuDepth+1]);
				}
			}

			// Back to menu
			if(keyState[19] < 0) {
				unloadImages(curSel);
				goBack();
			}
		}
	}

	/**
	 * Item chooser frame. dirty[menuDepth+1] repaints the static info panel, and dirty[menuDepth]
	 * restarts the item's intro animation through detailScroll.
	 */
	private static void renderItemScreen() {
		if(helpOpen || dirty[menuDepth+1]) {
			if(helpOpen) {
				dirty[menuDepth] = true;
				if(currentScreen == 26) {
					cursorPos[menuDepth] = playerState[1];
				} else {
					cursorPos[menuDepth] = 0;
				}
			}
			pushBuffer();
			drawInfoPanel(screenGraphics, Resources.getString(163), 5, 11, 95,
				Resources.getString(2), unlockFlags[cursorPos[menuDepth]][0] == 0 ? null : Resources.getString(1), true, true);
			sprites[34].drawFrame(screenGraphics, 7, 104, 27, 0);
			fonts[1].setPalette(1);
			drawStringId(itemStats[cursorPos[menuDepth]][1], 1, 104, 97, Graphics.TOP | Graphics.HCENTER);
			sprites[35].drawFrame(screenGraphics, itemStats[cursorPos[menuDepth]][4], 99, 145, 0);
			fonts[1].setPalette(2);
			drawText(Resources.getString(195), 1, 104, 115, Graphics.TOP | Graphics.HCENTER);
			fonts[1].setPalette(0);
			drawStringId(itemStats[cursorPos[menuDepth]][3], 1, 104, 129, Graphics.TOP | Graphics.HCENTER);
			// Locked item: show what unlocks it
			if(unlockFlags[cursorPos[menuDepth]][0] == 0) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(145, 140, sprites[34].getFrameWidth(21) + 6, sprites[34].getFrameHeight(21) + 2);
				sprites[34].drawFrame(screenGraphics, 21, 148, 141, 0);
				fonts[0].setPalette(0);
				fonts[0].setPalette(0);
				drawTextAt(Resources.getString(254) + lookupRequirement(unlockRequirements[cursorPos[menuDepth]][0]), 0, 104, 160,
					Graphics.TOP | Graphics.HCENTER, false);
			}
			popBuffer();
			dirty[menuDepth+1] = false;
		}
		if(dirty[menuDepth]) {
			detailScroll = 0;
		}
		dirty[menuDepth] = false;
		drawBackground();
		drawCursor(false, 53, 97, true);
		drawCursor(true, 157, 97, true);

		// Markers on the other items: animated if something new is unlocked
		for(int item = 0;item < itemCount;item++) {
			if(item != cursorPos[menuDepth]) {
				int partX = 104 + sprites[34].getPartX(7, item);
				int partY = 27 + sprites[34].getPartY(7, item);
				boolean hasNew = false;
				for(int slot = 0;slot < unlockFlags[item].length;slot++) {
					if(unlockFlags[item][slot] == 1) {
						hasNew = true;
						break;
					}
				}
				if(hasNew) {
					int frames = sprites[34].getFrameCount(1);
					sprites[34].drawAnimationFrame(screenGraphics, 1, animTick % frames, partX, partY, 0);
				} else if(unlockFlags[item][0] != 0) {
					sprites[34].drawFrame(screenGraphics, 35, partX, partY, 0);
				}
			}
		}

		int anim = cursorPos[menuDepth];
		int frameCount = sprites[47].getFrameCount(anim);
		// Palette 1 marks a locked item. The animation advances once per frame and then holds on
		// its last frame.
		int palette = unlockFlags[cursorPos[menuDepth]][0] == 0 ? 1 : 0;
		sprites[47].setPalette(palette);
		sprites[47].drawAnimationFrame(screenGraphics, anim, detailScroll, 104, 27, 0);
		if(detailScroll < frameCount - 1) {
			detailScroll++;
		}
		// Input is ignored until the animation has shown two frames, so a key held from the
		// previous item cannot skip ahead at once.
		if(detailScroll >= 2) {
			if(handleNavigation(menuDepth, itemStats.length, 13, 14, true) && unlockFlags[cursorPos[menuDepth]][0] != 0) {
				playerState[1] = (byte)cursorPos[menuDepth];
				openSubmenu(0);
			}
			// Any move key marks the panel for repaint on the next frame, since the cursor may
			// have changed item.
			if(keyState[13] < 0 || keyState[5] < 0 || keyState[14] < 0 || keyState[7] < 0) {
				dirty[menuDepth+1] = true;
				System.gc();
			}
		}
		if(keyState[19] < 0) {
			goBack();
		}
	}

	/**
	 * Main menu frame: it tracks the cheat key sequence, picks the entry list, paints the list on
	 * the first frame, then draws markers, cursor and scroll arrows and keeps the visible window
	 * around the cursor.
	 */
	private static void renderMainMenu() {

		// The expected key advances the match; any other pending input starts it over. Resetting
		// to 0 on a full match keeps the index inside cheatKeySeq.
		if(keyState[cheatKeySeq[cheatIndex2]] < 0) {
			cheatIndex2++;
		} else if(hasPendingInput()) {
			cheatIndex2 = 0;
		}

		// Check if cheat code fully entered
		if(cheatIndex2 == cheatKeySeq.length) {
			cheatIndex2 = 0;
			autoPlay = !autoPlay;
		}

		// Cheat mode: grant everything
		if(autoPlay && keyState[4] < 0) {
			coins = 99999999;
			allUnlocked = true;

			for(int i = 1;i < byteTableB.length;i++) {
				if(byteTableB[i] == 0) byteTableB[i] = 1;
			}

			for(int i = 0;i < byteTableC.length;i++) {
				if(byteTableC[i] == 0) byteTableC[i] = 1;
			}

			for(int i = 0;i < unlockFlags.length;i++) {
				for(int j = 0;j < unlockFlags[i].length;j++) {
					if(unlockFlags[i][j] == 0) {
						unlockFlags[i][j] = 1;
					}
				}
			}

			for(int i = 0;i < achievementFlags.length;i++) {
				for(int j = 1;j < achievementFlags[i].length;j++) {
					if(achievementFlags[i][j] == 0) {
						achievementFlags[i][j] = 1;
					}
				}
			}
		}

		int[] idsPtr;
		// Determine which menu entries to show
		if(Input.hasSecondExtra() && Input.hasFirstExtra()) {
			idsPtr = menuIdsB;
		} else if(Input.hasFirstExtra()) {
			idsPtr = menuIdsC;
		} else {
			idsPtr = menuIdsA;
		}

		if(helpOpen) {
			menuSelectionMade = false;
			menuDepth2 = 0;

			// At most 9 rows are visible. The three lists here have 7, 9 and 8 entries, so each
			// fits entirely.
			if(idsPtr.length > 9) {
				cursorMode = 9;
			} else {
				cursorMode = idsPtr.length;
			}

			if(Input.hasSecondExtra() && Input.hasFirstExtra()) {
				enterMenu(25);
			} else if(Input.hasFirstExtra()) {
				enterMenu(24);
			} else {
				enterMenu(0);
			}

			// Rows are 14 px apart from y=65, counted from the first visible entry. For example,
			// cursor 2 with menuDepth2 0 gives y=93.
			int menuY = 65 + (cursorPos[0] - menuDepth2) * 14;
			int menuX = 29;
			cursorIndex = menuY;

			screenSubState = 0;

			pushBuffer();
			setClipRect(0,0,208,208);

			drawSplash();

			fonts[1].setPalette(1);

			// Draw visible menu entries
			for(int i = menuDepth2;i < menuDepth2+cursorMode;i++) {

				int y = 65 + (i - menuDepth2) * 14;
				if(idsPtr[i] != 159 && idsPtr[i] != 160) {
					fonts[1].style = 1;
				} else {
					fonts[1].style = 0;
				}

				if(i == cursorPos[0]) {
					sprites[34].getFrameWidth(0);
				}

				drawStringIdAt(idsPtr[i],1,29,y,
					Graphics.LEFT | Graphics.VCENTER, false);

				// The marker spot is 2 px right of the drawn text, using SpriteSheet.lastTextWidth
				// from the call just made, and 4 px above the row centre.
				if(idsPtr[i] == 159) {
					equipIconX = 29+SpriteSheet.lastTextWidth+2;
					equipIconY = y-4;
				} else if(idsPtr[i] == 160) {
					cursorX = 29+SpriteSheet.lastTextWidth+2;
					cursorY = y-4;
				}
			}

			dirty[menuDepth] = false;

			popBuffer();
		}

		setClipRect(0,0,208,208);

		int menuY = 65 + (cursorPos[0] - menuDepth2) * 14;
		int menuX = 29;
		cursorIndex = menuY;

		drawBackground();

		// Draw blinking markers next to the new entries
		if(Input.hasFirstExtra() && (frameCounter % 10) < 5) {
			if(!Input.firstExtraSeen()) {
				sprites[34].drawFrame(screenGraphics, 25,
							equipIconX,
							equipIconY,0);
			}

			if(Input.hasSecondExtra() && !Input.secondExtraSeen()) {
				sprites[34].drawFrame(screenGraphics, 25,
							cursorX,
							cursorY,0);
			}
		}

		drawCursor(true, 2, cursorIndex - 2, true);

		// Navigate menu
		if(handleNavigation(0, idsPtr.length, 11, 12, true)) {
			openSubmenu(cursorPos[0]);
		}

		// Draw scroll arrow up
		if(menuDepth2 > 0) {
			sprites[49].drawFrame(screenGraphics, 6, 104, 45, 2);
		}
		// Draw scroll arrow down
		if(menuDepth2+cursorMode < idsPtr.length) {
			sprites[49].drawFrame(screenGraphics, 6, 104, 186, 0);
		}

		// Scroll up
		if(keyState[11] < 0 || keyState[3] < 0) {
			if(cursorPos[0] < menuDepth2 && menuDepth2 > 0) {
				menuDepth2--;
			}

			if(cursorPos[0] == idsPtr.length - 1) {
				menuDepth2 = idsPtr.length - cursorMode;
			}
		} else if(keyState[12] < 0 || keyState[9] < 0) {
			if(cursorPos[0] >= menuDepth2 + cursorMode &&
				menuDepth2 + cursorMode < idsPtr.length) {
				menuDepth2++;
			}

			if(cursorPos[0] == 0) {
				menuDepth2 = 0;
			}
		}

		String message = Resources.getString(1);
		Object buttonLabel = null;

		// Draw soft key labels
		drawMessagesAt(null,message,0);

		if(autoPlay) {
			fonts[1].setPalette(0);
			drawText("CHEAT MODE", 1, 52, 10, Graphics.TOP | Graphics.VCENTER);
		}
	}

	/**
	 * Price-tier picker: the cursor moves only among tiers of GameData.costs that coins can pay
	 * for. Confirming stores the tier in playerState[3] and marks the chosen item slot as seen.
	 */
	private static void renderLevelSelect() {
		byte l = playerState[1];
		byte big = playerState[2];
		if(helpOpen) {
			if(helpOpen) {
				cursorPos[menuDepth] = 0;
			}

			setScreenWithBack(big);

			sprites[34].drawFrame(screenGraphics, 3, 104, 50, 2);

			screenGraphics.setColor(0x000000);
			screenGraphics.fillRect(0,50,208,80);
			screenGraphics.setColor(0x183038);

			screenGraphics.fillTriangle(0,50,0,130,208,130);

			sprites[34].drawFrame(screenGraphics, 3, 104, 130, 0);
			sprites[34].drawFrame(screenGraphics, 23, 104, 60, 0);

			// Draw price labels, dimmed when not affordable
			int x = 38;
			// Tiers sit 44 px apart from x=38; palette 1 marks tiers that cost more than coins.
			for(int i = 0;i < GameData.costs.length;i++) {
				if(coins < GameData.costs[i]) {
					sprites[48].setPalette(1);
				} else {
					sprites[48].setPalette(0);
				}
				sprites[48].drawFrame(screenGraphics, i, x, 83, 0);

				x += 44;
			}

			sprites[34].drawFrame(screenGraphics, 0, 104, 127, 0);

			String title = Resources.getString(2);
			String text = Resources.getString(1);
			String shownTitle = title;

			drawMessagesAt(title,text,0);

			popBuffer();
			dirty[menuDepth] = false;
		}

		drawBackground();

		fonts[0].setPalette(1);
		fonts[0].setPalette(1);

		// Draw current price
		drawText(formatMoney(GameData.costs[cursorPos[menuDepth]]),0,104,132,Graphics.TOP | Graphics.HCENTER);

		// The highlight frame uses the same 38 + 44 * index spacing as the tier icons.
		sprites[34].drawFrame(screenGraphics, 24,38+(cursorPos[menuDepth] * 44),60,0);

		drawCursor(false, 53, 132, true);
		drawCursor(true, 157, 132, true);

		// Confirm selection
		if(handleNavigation(0, GameData.costs.length, 13, 14, true)) {
			playerState[3] = (byte)cursorPos[menuDepth];

			coins = coins;

			// A newly unlocked slot (1) becomes seen (2); locked or already seen slots stay as
			// they are.
			if(unlockFlags[l][big] == 1) {
				unlockFlags[l][big] = 2;
			}

			openSubmenu(0);
		}
		// Navigate entries (wraps around)
		if((keyState[13] < 0 || keyState[5] < 0) && coins >= GameData.costs[cursorPos[menuDepth]]) {
			int level2 = (cursorPos[menuDepth]+GameData.costs.length-1)%GameData.costs.length;

			// Skip over unaffordable entries going left
			while(level2 != cursorPos[menuDepth]) {
				if(coins >= GameData.costs[level2]) {
					cursorPos[menuDepth] = level2;
					dirty[menuDepth] = true;
					break;
				}
				level2 = (level2+GameData.costs.length-1)%GameData.costs.length;
			}
		} else if((keyState[14] < 0 || keyState[7] < 0) && coins >= GameData.costs[cursorPos[menuDepth]]) {
			// Same walk to the right: (index + 1) % length, stopping at the first affordable tier
			// or back at the start.
			int level2 = (cursorPos[menuDepth]+1)%GameData.costs.length;

			// Skip over unaffordable entries going right
			while(level2 != cursorPos[menuDepth]) {
				if(coins >= GameData.costs[level2]) {
					cursorPos[menuDepth] = level2;
					dirty[menuDepth] = true;
					break;
				}
				level2 = (level2+1)%GameData.costs.length;
			}
		}

		if(keyState[19] < 0) {
			goBack();
		}
	}

}
