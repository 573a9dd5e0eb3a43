/*
 * Runs one frame of the game's screen state machine in update(), which works on static fields
 * shared by every screen. Each call first turns frameTime into the fixed-point step delta, then
 * dispatches on state. The states cover the boot and splash loading, text-input popups, menus and
 * their loading screens, race setup and loading, pause and confirm dialogs, the race loop,
 * respawn, photo capture and the start countdown. Screens move between states with setState and
 * startLoading, and use step, firstFrame and redraw to run one-time setup. Several screens use
 * selection and dirty slots 0 to 2 so they only repaint after the cursor moves.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All the state shown is static, so the screens share one set of fields whichever instance is
 * painting.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	/**
	 * String ids for the three option rows of state 18, indexed by row.
	 */
	private static int[] optionLabels = {15, 23, 28};
	/**
	 * Dialog title ids indexed by selection[0] in states 44 and 46.
	 */
	private static int[] dialogTitles = {4, 8, 12, 7, 5, 9, 10};
	/**
	 * One text id per help page; its length sets the page count shown as "n/length" and the last
	 * page where the right arrow is hidden.
	 */
	private static int[] helpPages = {267, 268, 269, 270, 271, 272, 273, 274, 276, 277, 280, 281, 279, 278};
	private static int[][] raceTypeInfo;
	static Graphics graphics;
	/**
	 * Per-key state indexed by key slot; menu actions fire on a negative entry, while the
	 * countdown treats a positive entry as held and exactly 1 as the first held frame.
	 */
	static byte[] keys;
	/**
	 * Maps a key slot to the key code passed to Popup.handleKey; it exists only while a popup
	 * state is active.
	 */
	private static byte[] popupKeyMap;
	private static int frameCount;
	static int frameTime;
	static long time;
	private static int state;
	private static int previousState;
	private static int targetState;
	private static int resumeState;
	private static byte step;
	static boolean redraw;
	private static boolean interrupted;
	private static boolean firstFrame;
	/**
	 * Fixed-point frame step: 4096 delta units equal 1000 frameTime units.
	 */
	private static int delta;
	private static Graphics bufferGraphics;
	private static Image buffer;
	private static int tipIndex;
	private static int splashTime;
	private static Image splashImage;
	private static Sprite menuSprite;
	private static byte[] tipText;
	/**
	 * Cursor per menu slot: 0, 1 and 2 are shared by different screens, so each screen resets its
	 * slot on entry.
	 */
	private static int[] selection;
	private static boolean helpClosed;
	private static boolean confirmEnabled;
	/**
	 * Repaint flags per menu slot; a screen redraws its static panel only when its flag is set.
	 */
	private static boolean[] dirty;
	private static int[] menuScroll;
	private static int listTop;
	private static int listCursor;
	static byte[] raceSetup;
	static int raceType;
	private static int[] targets;
	private static boolean won;
	static boolean finished;
	static int[] stats;
	private static String creditsLine;
	private static String version;
	private static int creditsPos;
	private static int creditsIndex;
	private static int creditsScroll;
	private static int logoLines;
	private static boolean quickRace;
	private static int quickTrack;
	private static int[] labelWidths;
	private static byte itemCount;
	/**
	 * Indexed [track][event][field]: field 0 is the race type, 5 the track model, 6 to 8 the three
	 * targets and 9 the lap count, as read in state 39.
	 */
	private static int[][][] events;
	private static boolean metricUnits;
	private static boolean soundEnabled;
	private static int reputation;
	/**
	 * Best medal per track and event: -1 means none, and a lower value replaces a higher one.
	 */
	private static byte[][] medals;
	/**
	 * Best result per track and event: -1 means unset; whether lower or higher is better depends
	 * on the race type.
	 */
	private static int[][] bestScores;
	private static int totalScore;
	static int chainCount;
	static int money;
	static int nitro;
	private static int eventTimer;
	private static long resultTime;
	static int eventFlags;
	private static int nitroBar;
	private static int nitroGain;
	private static int nitroDrain;
	private static int revs;
	private static int launchRevs;
	private static int photoTimer;
	static boolean photoPending;
	private static int photoBonusLevel;
	private static Image photo;
	private static boolean photoReady;
	static Sprite[] sprites;
	private static int stuntScore;
	private static int stuntTimer;
	private static int stuntCount;
	static int respawnDelay;
	private static Sprite[] fonts;
	static Sprite hudSprite;
	private static int eventPoints;
	private static int slowMotion;
	private static boolean slowMotionActive;
	private static byte[] raceInfoText;
	private static Sprite loadingSprite;
	private static int loadStep;
	private static int loadProgress;
	static int cameraHeight;
	private static int cameraDistance;
	static int screenShake;
	static int displaySpeed;
	private static int startSpeed;
	static int roadWidth;
	static int cameraBlend;
	static int roadCurve;
	private static int cameraTilt;
	static int horizonY;
	static int viewX;
	static byte weather;
	static int viewY;
	static int viewZ;
	static int viewAngle;
	static int viewPitch;
	static int segmentCount;
	static int[] segmentX;
	static int[] segmentY;
	static byte[] segmentCurves;
	static int visibleSegments;
	static boolean nightMode;
	static int trafficCount;
	static int trackModel;
	static short[][] roadsideObjects;
	static short[][] roadsideOffsets;
	static short[][] roadsideFrames;
	static int[] segmentZ;
	static int[] segmentLengths;
	static short[] segmentHeights;
	static short[] segmentFlags;
	static byte[] segmentLanes;
	static int[] projectedX;
	static int[] projectedY;
	static int[] projectedWidth;
	static int[] projectedScale;
	static int[] clipHeights;
	private static int[] presetDistance;
	private static int[] presetHeight;
	private static int[] presetTilt;
	static Car player;
	static Car ghost;
	static int countdown;
	static Car partner;
	static Car escort;
	static Car wreck;
	static int result;
	static int raceScore;
	static long bonusTime;
	private static int introTime;
	private static int introStep;
	private static int introFill;
	private static int messageTimer;
	static boolean respawning;
	private static int respawnTimer;
	private static int penaltyTime;
	static int lapsTotal;
	private static boolean targetDestroyed;
	private static boolean debugKeys;
	static int updateCount;
	/**
	 * Stunt bonus levels; the race loop picks the first entry not below the stunt score, capped at
	 * the last entry.
	 */
	static final int[] stuntThresholds;
	private static int[] trackUnlockBase;
	private static byte[][] trackUnlocked;
	private static byte[] unlocks;
	private static boolean demoMode;
	private static int[][] resultLines;

	/**
	 * Advances the current state by one frame, painting into graphics and changing state where
	 * input or timers call for it.
	 */
	private static void update() {
		if (interrupted) {
			// Interrupted frames use a fixed step of 273, about 67 frameTime units, rather than
			// the measured time.
			delta = 273;
		}
		else {
			// Example: frameTime 50 gives (50 << 12) / 1000 = 204.
			delta = (frameTime << 12) / 1000;
		}
		// States 47 and above are in-race, so an interruption or the pause key stops and frees
		// sound channel 0, remembers the state in resumeState and opens the pause menu 43.
		if (state >= 47 && (interrupted || keys[18] < 0)) {
			GameUtil.stopSound(0);
			GameUtil.freeSound(0);
			resumeState = state;
			setState(43);
			clearKeys();
		}
		switch (state) {
		case 0:
			// The boot runs one sub-step per frame: clear the screen and load sounds, apply
			// settings, then wait for channel 0 to go silent.
			if (step == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 208, 208);
				if (GameUtil.soundStatus[0] < 7) {
					GameUtil.loadSounds();
				}
				step++;
				break;
			}
			if (step == 1) {
				applySettings();
				step++;
				break;
			}
			if (step == 2) {
				if (!GameUtil.isPlaying(0)) {
					step++;
				}
				break;
			}
			setState(-1);
			break;
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);
			if (step == 1) {
				prepareLoading();
				// The splash image is read from pack "/4", and the pack is closed before the
				// splash state begins.
				GameUtil.openPack("/4");
				splashImage = GameUtil.loadImage(0);
				GameUtil.closePack();
				splashTime = 0;
				setState(2);
			}
			step++;
			break;
		case 2:
			setClip(0, 0, 208, 208);
			graphics.setColor(16777215);
			fillArea(0, 0, 208, 208);
			// Subtraction binds tighter than the shift, so (208 - width) >> 1 centres the image;
			// anchor 20 is TOP | LEFT.
			graphics.drawImage(splashImage, 208 - splashImage.getWidth() >> 1, 208 - splashImage.getHeight() >> 1, 20);
			// one loading step per frame while the splash screen is shown
			switch (loadStep) {
			case 1:
				Popup.init(GloftASP4.instance, GloftASP4.display, 208, 208);
				loadConfig();
				break;
			case 2:
				GameUtil.openPack("/1");
				break;
			case 3:
				GameUtil.loadPackData(0, -1, -1);
				break;
			case 4:
				loadCommonSprites();
				GameUtil.closePack();
				break;
			case 5:
				GameUtil.openPack("/3");
				break;
			case 6:
				GameUtil.loadSoundBank(2);
				GameUtil.closePack();
				break;
			case 7:
				// The offscreen buffer that later screens draw into through beginOffscreen and
				// drawOffscreen.
				bufferGraphics = (buffer = Image.createImage(208, 208)).getGraphics();
				break;
			case 8:
				GameUtil.openPack("/5");
				break;
			case 9:
				loadFont(0, 0);
				fonts[0].buildCache(0, 0, -1, -1);
				fonts[0].freeData();
				break;
			case 10:
				loadFont(1, 1);
				fonts[1].buildCache(0, 0, -1, -1);
				fonts[1].buildCache(1, 0, -1, -1);
				fonts[1].freeData();
				break;
			case 11:
				loadMenuSprites();
				break;
			default:
				break;
			}
			splashTime += delta;
			// loadStep keeps counting to 14 past the last loading case, so at least 14 frames pass
			// before the splash may end.
			if (loadStep <= 13) {
				loadStep++;
				break;
			}
			// After loading, the splash holds until 12288 delta units have passed, three times
			// 4096, then starts the loading state 12.
			if (splashTime > 12288) {
				tipIndex = 0;
				tipText = GameUtil.getText(2 + tipIndex);
				startLoading(12, 14);
				splashImage = null;
			}
			break;
		case 4:
		case 7:
			{
				// Key slots not listed keep code 0; several slots share a code, for example slots
				// 3 and 11 both give 21.
				popupKeyMap = new byte[20];
				popupKeyMap[0] = 0;
				popupKeyMap[11] = 21;
				popupKeyMap[12] = 32;
				popupKeyMap[13] = 23;
				popupKeyMap[14] = 24;
				popupKeyMap[15] = 25;
				popupKeyMap[3] = 21;
				popupKeyMap[5] = 23;
				popupKeyMap[6] = 25;
				popupKeyMap[7] = 24;
				popupKeyMap[9] = 32;
				popupKeyMap[16] = 0;
				popupKeyMap[18] = 25;
				popupKeyMap[19] = 26;
				String title = GameUtil.getString(161);
				releaseMenu();
				int nextState;
				if (state == 4) {
					Popup.show(title, 0);
					nextState = 6;
				}
				else {
					Popup.showInput(title, 0);
					nextState = 8;
				}
				setState(nextState);
				break;
			}
		case 6:
		case 8:
			{
				byte key = 0;
				// Every pressed slot is scanned, so when several are pressed the highest slot
				// wins.
				for (int index = 0; index != popupKeyMap.length; index++) {
					if (keys[index] < 0) {
						key = popupKeyMap[index];
					}
				}
				Popup.paint(graphics);
				// Once the popup reports it is done, the map is dropped and loading state 12
				// begins with 16 as the next state.
				if (Popup.handleKey(key)) {
					popupKeyMap = null;
					startLoading(12, 16);
				}
				break;
			}
		case 12:
			// An interruption discards partial work: the pack is closed, menu graphics freed and
			// the sequence restarts at step 0.
			if (interrupted) {
				loadProgress = 0;
				GameUtil.closePack();
				releaseMenu();
				menuSprite = null;
				System.gc();
				step = 0;
			}
			if (step == 0) {
				// Without a loading sprite, step 1 reloads it from pack "/5" before drawing the
				// loading screen.
				if (loadingSprite == null) {
					step = 1;
					break;
				}
				drawLoadingScreen();
				step = 2;
				break;
			}
			if (step == 1) {
				if (loadingSprite == null) {
					GameUtil.openPack("/5");
					loadMenuSprites();
					GameUtil.closePack();
				}
				drawLoadingScreen();
				loadProgress = 0;
				step++;
				break;
			}
			if (step == 2) {
				// On a redraw request the loading sprite is freed and both progress counters
				// restart, so loadMenuStep begins again from its first step.
				if (redraw) {
					loadingSprite = null;
					System.gc();
					loadStep = 0;
					loadProgress = 0;
					redraw = false;
				}
				drawLoadingBar(104, 30, loadStep, 39);
				// When every menu load step is done: target 35 also builds menu data and graphics
				// and plays sound 1, other targets except 14 and 18 play sound 0, and every target
				// but the sound prompt 14 enables confirm.
				if (loadMenuStep()) {
					if (targetState == 35) {
						prepareMenuData();
						prepareMenuGraphics();
						applySettings();
						GameUtil.playSound(1, 0, 1);
					}
					else if (targetState != 14 && targetState != 18) {
						GameUtil.playSound(0, 0, 1);
					}
					if (targetState != 14) {
						confirmEnabled = true;
					}
					clearKeys();
					resetFrameTimer();
				}
			}
			break;
		case 13:
			menuSprite = null;
			drawLoadingScreen();
			if (step == 1) {
				releaseMenu();
				resetFrameTimer();
				break;
			}
			if (!GameUtil.isPlaying(0)) {
				step++;
			}
			break;
		case 14:
			{
				if (firstFrame || interrupted) {
					// The cursor starts on item 0 on entry or after an interruption.
					selection[0] = 0;
				}
				graphics.setColor(14607345);
				fillArea(0, 0, 208, 208);
				fonts[1].style = 1;
				printBytes(wrapText(GameUtil.getText(12), 1, 208), 1, 104, 134, 3);
				for (int item = 0; item < 2; item++) {
					// Two choices, 15 pixels apart, at y 149 and 164.
					int y = 149 + item * 15;
					if (item == selection[0]) {
						sprites[34].drawFrame(graphics, 0, 104, y - 8, 0);
						fonts[0].setPalette(1);
					}
					else {
						fonts[0].setPalette(0);
					}
					drawMenuItem(item + 13, 0, 94, y, 6, false);
				}
				drawSoftKeys(-1, 1, 0);
				drawArrow(true, 18, 149 + selection[0] * 15 - 3, true);
				if (handleMenu(0, 2, 11, 12, true)) {
					// Choosing the second item (index 1) turns sound on; the choice is saved
					// before moving to the title screen.
					soundEnabled = selection[0] == 1;
					saveSettings();
					GameUtil.playSound(0, 0, 1);
					confirmEnabled = true;
					setState(15);
				}
				break;
			}
		case 15:
			if (redraw) {
				redraw = false;
			}
			setClip(0, 0, 208, 208);
			drawOffscreen();
			// The prompt text blinks: it shows while the low 9 bits of time are at most 255, half
			// of each 512-unit cycle.
			if ((time & 0x1ffL) <= 255L) {
				fonts[1].style = 1;
				printBytes(wrapText(GameUtil.getText(4), 1, 198), 1, 104, 158, 33);
			}
			drawPressKey(true);
			if (anyKeyPressed()) {
				setState(16);
			}
			break;
		case 16:
			updateMainMenu();
			break;
		case 17:
			if (updateListMenu(1)) {
				selectOption(selection[1]);
			}
			break;
		case 18:
			if (firstFrame) {
				// Coming back from the reset confirmation 34 puts the cursor on the third option,
				// the one that opened it.
				if (previousState == 34) {
					selection[1] = 2;
				}
				else {
					selection[1] = 0;
				}
				if (GameUtil.soundStatus[0] == 0) {
					GameUtil.stopSound(0);
				}
				itemCount = (byte) optionLabels.length;
				// The options header and soft keys are painted once into the offscreen buffer;
				// later frames only copy it and redraw the rows.
				beginOffscreen();
				setClip(0, 0, 208, 208);
				drawMenuBackground();
				graphics.setColor(0);
				graphics.fillRect(0, 55, 208, 85);
				fonts[2].style = 0;
				printStringId(155, 2, 104, 71, 3);
				setSoftKeys(GameUtil.getString(2), GameUtil.getString(1));
				endOffscreen();
				redraw = false;
				dirty[1] = true;
			}
			drawOffscreen();
			for (int item = 0; item < itemCount; item++) {
				if (selection[1] == item) {
					fonts[0].setPalette(1);
				}
				else {
					fonts[0].setPalette(0);
					fonts[0].setPalette(0);
				}
				printStringId(optionLabels[item], 0, 55, 94 + item * 14, 6);
				// Stores each label's drawn width plus a font spacing metric, so the second loop
				// draws the row's value just to the right of its label.
				labelWidths[item] = Sprite.lastWidth + fonts[0].metrics[3];
			}
			for (int item = 0; item < itemCount; item++) {
				if (selection[1] == item) {
					fonts[0].setPalette(1);
				}
				else {
					fonts[0].setPalette(0);
					fonts[0].setPalette(0);
				}
				int valueId = -1;
				// Only rows 0 (sound) and 1 (units) show a value; row 2 opens the reset
				// confirmation.
				if (item == 0) {
					valueId = soundEnabled ? 16 : 17;
				}
				else if (item == 1) {
					valueId = metricUnits ? 18 : 19;
				}
				if (valueId != -1) {
					drawBytes(GameUtil.getText(valueId), 0, 55 + labelWidths[item], 94 + item * 14, 6);
				}
			}
			drawArrow(true, 18, 94 + selection[1] * 14 - 3, true);
			// The panel repaints only when optionNeedsRedraw says so for the current row.
			dirty[1] = optionNeedsRedraw(selection[1]);
			if (handleMenu(1, itemCount, 11, 12, true) && selection[1] == 2) {
				setState(34);
			}
			if (keys[19] < 0) {
				GameUtil.playSound(0, 0, 1);
				returnToMenu();
			}
			break;
		case 19:
			{
				if (redraw) {
					if (firstFrame) {
						selection[0] = 0;
						if (GameUtil.soundStatus[0] == 0) {
							GameUtil.stopSound(0);
						}
					}
					dirty[0] = true;
					redraw = false;
					setClip(0, 0, 208, 208);
					helpClosed = false;
				}
				// The page is rendered into the offscreen buffer only when the cursor has moved;
				// other frames reuse it.
				if (dirty[0]) {
					beginOffscreen();
					setClip(0, 0, 208, 208);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 208, 208);
					drawHeader(graphics, GameUtil.getString(156), 30, -1, 0, GameUtil.getString(2), null, false, false);
					fonts[0].style = 1;
					printBytes(wrapText(GameUtil.getText(helpPages[selection[0]]), 0, 110), 0, 104, 104, 3);
					drawString(new StringBuffer().append("").append(selection[0] + 1).append("/").append(helpPages.length).toString(),
							0, 104, 168, 17);
					endOffscreen();
					dirty[0] = false;
				}
				drawOffscreen();
				if (selection[0] != 0) {
					drawArrow(false, 30, 104, true);
				}
				if (selection[0] != helpPages.length - 1) {
					drawArrow(true, 178, 104, true);
				}
				// Keys 13 and 14 turn pages; pressing back sets helpClosed before returning to the
				// menu.
				handleMenu(0, helpPages.length, 13, 14, false);
				if (keys[19] < 0) {
					helpClosed = true;
					returnToMenu();
					GameUtil.playSound(0, 0, 1);
				}
				break;
			}
		case 20:
			{
				if (redraw) {
					setClip(0, 0, 208, 208);
					graphics.setColor(0);
					fillArea(0, 0, 208, 208);
					drawHeader(graphics, GameUtil.getString(157), 31, -1, 0, GameUtil.getString(2), null, false, false);
					redraw = false;
					if (firstFrame) {
						beginOffscreen();
						setClip(0, 0, 208, 208);
						graphics.setColor(0);
						fillArea(0, 0, 208, 208);
						endOffscreen();
						creditsScroll = -1;
						creditsIndex = 30;
						creditsPos = 0;
						creditsLine = GameUtil.getString(creditsIndex);
						logoLines = 0;
						if (GameUtil.soundStatus[0] == 0) {
							GameUtil.stopSound(0);
						}
						// The version string comes from the MIDlet-Version application property,
						// with "0.0.0" when it is missing or empty.
						if ((version = ((MIDlet) GloftASP4.instance).getAppProperty("MIDlet-Version")) == null
								|| version.length() == 0) {
							version = "0.0.0";
						}
					}
				}
				// the credits scroll through the offscreen buffer, one text row at a time
				int scroll;
				// The buffer is a ring of 198 rows, 18 text rows of 11 pixels; scroll advances one
				// pixel per frame, and a new text row is drawn when scroll enters a new row.
				int row = (scroll = (creditsScroll + 1) % 198) / 11;
				// While logoLines counts down from 43, no text rows are drawn, leaving space for
				// the logo drawn on the first of those frames.
				if (logoLines > 0) {
					beginOffscreen();
					if (logoLines == 43) {
						fillArea(0, scroll, 208, 43);
						creditsPos = creditsLine.length() + 1;
						graphics.setColor(16777215);
						graphics.fillRect(44, scroll, 120, 40);
						sprites[50].drawFrame(graphics, 14, 104, scroll + fonts[0].metrics[1], 0);
						// If the logo block runs past the bottom of the buffer, the part that
						// overflows is painted again at the top of the ring.
						if (scroll + logoLines > 208) {
							int overflow = 208 - scroll - fonts[0].metrics[1];
							graphics.setColor(0);
							fillArea(0, 0, 208, 43 - overflow);
							graphics.setColor(16777215);
							fillArea(44, 0, 120, 40 - overflow);
							sprites[50].drawFrame(graphics, 14, 104, -overflow, 0);
						}
						graphics.setColor(0);
					}
					endOffscreen();
					logoLines--;
				}
				else if (creditsScroll / 11 != row) {
					// Once the current line is used up the next string id is fetched; after id 151
					// the id still rises per row, giving 18 blank rows (152 to 169, one full ring)
					// before the list restarts at 30.
					if (creditsPos >= creditsLine.length()) {
						if (++creditsIndex <= 151) {
							creditsLine = null;
							String line = GameUtil.getString(creditsIndex);
							// Id 31 gets the version appended, and id 140 starts the logo gap.
							if (creditsIndex == 31) {
								line = new StringBuffer().append(line).append(version).toString();
							}
							else if (creditsIndex == 140) {
								logoLines = 43;
							}
							creditsLine = line;
							creditsPos = 0;
						}
						else if (creditsIndex > 169) {
							creditsScroll = -1;
							creditsIndex = 30;
							creditsPos = 0;
							creditsLine = GameUtil.getString(creditsIndex);
						}
					}
					beginOffscreen();
					int lineY = row * 11;
					fillArea(0, lineY, 208, 11);
					if (creditsLine.length() != 0 && creditsIndex <= 151 && logoLines == 0) {
						int start;
						// Leading spaces are skipped, then findLineEnd finds how much fits in 198
						// pixels; rangeStart and rangeEnd limit drawString to that slice.
						for (start = creditsPos; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
						creditsPos = findLineEnd(creditsLine, 0, start, 198);
						Sprite.rangeStart = start;
						Sprite.rangeEnd = creditsPos;
						fonts[0].setPalette(1);
						if (creditsLine.charAt(0) == '\u00a5') {
							fonts[0].setPalette(4);
							fonts[0].setPalette(4);
							if (Sprite.rangeStart == 0) {
								Sprite.rangeStart++;
							}
						}
						drawString(creditsLine, 0, 104, lineY + fonts[0].metrics[1], 17);
						Sprite.rangeStart = -1;
						Sprite.rangeEnd = -1;
						// Moves past the break character, so the next row starts after it.
						creditsPos++;
					}
					endOffscreen();
				}
				creditsScroll = scroll;
				// The window spans y 30 to 179, 149 rows, and the newest ring row sits at the
				// bottom; for example, at scroll 100 ring rows 149 to 197 fill y 30 to 78 and rows
				// 0 to 100 fill y 79 to 179.
				if (scroll < 149) {
					setClip(0, 30, 208, 149 - scroll);
					graphics.drawImage(buffer, 0, 30 - scroll - 49, 0);
				}
				int visible = Math.min(scroll, 149);
				setClip(0, 179 - visible, 208, visible);
				graphics.drawImage(buffer, 0, 179 - scroll, 0);
				if (keys[19] < 0) {
					version = null;
					returnToMenu();
					GameUtil.playSound(0, 0, 1);
				}
				break;
			}
		case 21:
			updateState21();
			break;
		case 22:
			updateState22();
			break;
		case 23:
			updateState23();
			break;
		case 25:
			updateState25();
			break;
		case 26:
			updateState26();
			break;
		case 27:
			updateState27();
			break;
		case 29:
			updateState29();
			break;
		case 30:
			updateState30();
			break;
		case 31:
			updateState31();
			break;
		case 33:
			updateState33();
			break;
		case 34:
			if (updateListMenu(2)) {
				if (selection[2] == 1) {
					// Confirming the reset clears records, progress and unlocks, then reapplies
					// and saves settings before returning to the options.
					resetRecords();
					resetProgress();
					resetUnlocks();
					applySettings();
					saveSettings();
				}
				setState(18);
			}
			break;
		case 35:
			updateState35();
			break;
		case 36:
			updateState36();
			break;
		case 37:
			updateState37();
			break;
		case 38:
			{
				// pick a random unlocked track for a quick race
				quickRace = true;
				itemCount = 0;
				// Counts the unlocked tracks, then walks the list to the chosen one; for example,
				// with flags [1,0,1] and a remaining count of 2 the walk ends at track 3, so
				// quickTrack is 2.
				for (int index = 0; index < trackUnlocked.length; index++) {
					if (trackUnlocked[index][0] != 0) {
						itemCount++;
					}
				}
				int remaining = GameUtil.random(0, itemCount) + 1;
				int track = 0;
				while (remaining > 0) {
					if (trackUnlocked[track][0] != 0) {
						remaining--;
					}
					track++;
				}
				quickTrack = (byte) (track - 1);
				setState(39);
				break;
			}
		case 39:
			{
				int track = quickRace ? quickTrack : (int) raceSetup[1];
				// A quick race always uses event 0 of its track; otherwise the track and event
				// come from raceSetup.
				byte event = quickRace ? (byte) 0 : raceSetup[2];
				if (GameUtil.soundStatus[0] == 0 || !GameUtil.isPlaying(0)) {
					GameUtil.stopSound(0);
					GameUtil.playSound(7, 0, 1);
				}
				// raceSetup[5] cycles 0, 1, 2 per race and selects race music 2 + raceSetup[5] in
				// states 42 and 50.
				raceSetup[5] = (byte) ((raceSetup[5] + 1) % 3);
				raceType = events[track][event][0];
				targets[0] = events[track][event][6];
				targets[1] = events[track][event][7];
				targets[2] = events[track][event][8];
				lapsTotal = events[track][event][9];
				raceInfoText = GameUtil.getText(raceTypeInfo[raceType][2]);
				trackModel = events[track][event][5];
				setupRace();
				drawLoadingScreen();
				loadProgress = 0;
				startLoading(13, 40);
				break;
			}
		case 40:
			// An interruption drops the partial race data and restarts the loader from step 0.
			if (interrupted) {
				step = 0;
				loadProgress = 0;
				GameUtil.closePack();
				releaseRace();
				System.gc();
			}
			if (step == 0) {
				if (loadProgress == 0) {
					drawLoadingScreen();
					step++;
					loadProgress = 0;
				}
				break;
			}
			if (redraw) {
				System.gc();
				loadProgress = 0;
				loadStep = 0;
				redraw = false;
			}
			drawLoadingBar(104, 30, loadStep, 28);
			// When loadRaceStep reports completion the start sequence, state 50, begins.
			if (loadRaceStep()) {
				setState(50);
			}
			break;
		case 41:
			drawLoadingScreen();
			if (step == 1) {
				releaseRace();
				raceInfoText = null;
				// A finished career race reloads the menu into state 35; a quit or a quick race
				// returns to state 16 with the track list scrolled to the top.
				if (finished && !quickRace) {
					startLoading(12, 35);
					break;
				}
				startLoading(12, 16);
				listTop = 0;
				listCursor = 0;
				menuScroll[0] = 0;
				break;
			}
			if (!GameUtil.isPlaying(0)) {
				step++;
			}
			break;
		case 42:
			{
				if (interrupted) {
					setState(43);
					clearKeys();
					break;
				}
				// resultTime between 0 and 20480 means the result jingle was in progress, so the
				// win or loss sound is resumed; otherwise an unfinished race resumes its music.
				if (resultTime > 0L && resultTime < 20480L) {
					GameUtil.prepareSound(won ? 5 : 6, 0);
				}
				else if (!finished) {
					GameUtil.prepareSound(2 + raceSetup[5], 0);
				}
				boolean done = true;
				if (!GameUtil.isPlaying(0)) {
					if (resultTime > 0L && resultTime < 20480L) {
						done = GameUtil.playSound(won ? 5 : 6, 0, 1);
					}
					else if (!finished) {
						done = GameUtil.playSound(2 + raceSetup[5], 0, 0);
					}
				}
				// done stays true when channel 0 is already playing or nothing needs resuming, so
				// the pause ends only after the needed sound has started.
				if (done) {
					setState(resumeState);
					clearKeys();
				}
				break;
			}
		case 43:
			updatePauseMenu();
			break;
		case 44:
			if (redraw) {
				renderScene();
				renderHud();
				selection[1] = 0;
				dirty[1] = true;
				redraw = false;
			}
			if (dirty[1]) {
				setClip(0, 0, 208, 208);
				// The dialog kind is selection[0]: 5 quits to the menu through state 41, 6 returns
				// to state 0, and 1 restarts the race; row 0 goes back to the pause menu.
				int y = drawDialog(4, 0, 2, 1);
				y += 14;
				if (selection[0] == 5 || selection[0] == 6 || selection[0] == 1) {
					fonts[2].setPalette(0);
					printStringId(dialogTitles[selection[0]], 2, 104, y, 3);
				}
				y += 18;
				fonts[0].setPalette(1);
				printStringId(18, 0, 104, y, 3);
				y += 18;
				for (int item = 0; item < 2; item++) {
					if (item == selection[1]) {
						sprites[49].drawFrame(graphics, 0, 50, y - 3 + item * 12, 0);
						fonts[0].setPalette(1);
					}
					else {
						fonts[0].setPalette(0);
					}
					printStringId(item == 0 ? 19 : 20, 0, 104, y + 12 * item, 3);
				}
				dirty[1] = false;
			}
			if (keys[19] < 0) {
				setState(43);
				break;
			}
			// For the restart dialog, confirm is disabled while the cursor is off row 0.
			if (selection[0] == 1 && selection[1] != 0) {
				confirmEnabled = false;
			}
			else {
				confirmEnabled = true;
			}
			if (handleMenu(1, 2, 11, 12, true)) {
				confirmEnabled = true;
				if (selection[1] == 0) {
					setState(43);
					break;
				}
				won = false;
				finished = false;
				if (selection[0] == 5) {
					setState(41);
					break;
				}
				if (selection[0] == 6) {
					setState(0);
					break;
				}
				if (selection[0] == 1) {
					restartRace();
					setState(50);
				}
			}
			break;
		case 45:
			if (redraw) {
				GameUtil.stopSound(0);
				renderScene();
				renderHud();
				// The dialog opens with the cursor on row 1, which restarts the race; row 0 leaves
				// through state 41.
				selection[1] = 1;
				dirty[1] = true;
				redraw = false;
			}
			if (dirty[1]) {
				setClip(0, 0, 208, 208);
				int y = drawDialog(3, 0, -1, 1);
				y += 14;
				drawBytes(wrapText(GameUtil.getText(24), 2, 208), 2, 104, y, 3);
				y += 18;
				for (int item = 0; item < 2; item++) {
					if (item == selection[1]) {
						sprites[49].drawFrame(graphics, 0, 50, y - 3 + item * 12, 0);
						fonts[0].setPalette(1);
					}
					else {
						fonts[0].setPalette(0);
					}
					printStringId(item == 0 ? 19 : 20, 0, 104, y + 12 * item, 3);
				}
				dirty[1] = false;
			}
			// Confirm is enabled only while row 0 is selected.
			confirmEnabled = selection[1] == 0;
			if (handleMenu(1, 2, 11, 12, true)) {
				confirmEnabled = true;
				if (selection[1] == 0) {
					setState(41);
					break;
				}
				restartRace();
				setState(50);
			}
			break;
		case 46:
			{
				if (redraw) {
					if (firstFrame) {
						selection[1] = 0;
					}
					renderScene();
					renderHud();
					dirty[1] = true;
					redraw = false;
				}
				if (dirty[1]) {
					byte[] text;
					// Page 0 shows text 21 and page 1 shows the race type's info text picked in
					// state 39.
					if (selection[1] == 0) {
						text = GameUtil.getText(21);
					}
					else {
						text = raceInfoText;
					}
					byte[] wrapped = wrapText(text, 0, 168);
					// Counts the wrapped lines by newline bytes; the dialog is one line taller to
					// fit the title.
					int lines = 1;
					for (int index = 0; index < wrapped.length; index++) {
						if (wrapped[index] == 10) {
							lines++;
						}
					}
					renderScene();
					redraw = true;
					renderHud();
					redraw = false;
					setClip(0, 0, 208, 208);
					int y = drawDialog(lines + 1, 0, 2, -1);
					y += 14;
					fonts[2].setPalette(0);
					printStringId(dialogTitles[selection[0]], 2, 104, y, 3);
					int textY = y + (lines * 12 / 2 + 12);
					fonts[0].setPalette(1);
					printBytes(wrapped, 0, 104, textY, 3);
					dirty[1] = false;
				}
				// swing runs -3 to 2 over six frames, so the page arrows bob by 0 to 3 pixels.
				int swing = frameCount % 6 - 3;
				int arrowHeight = sprites[49].frameHeight(7);
				int arrowWidth = sprites[49].frameWidth(7);
				int offset = swing > 0 ? swing : -swing;
				graphics.setColor(0);
				if (selection[1] >= 1) {
					graphics.fillRect(0, 104 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
					sprites[49].drawFrame(graphics, 7, 14 - offset, 104, 1);
				}
				if (selection[1] < 1) {
					graphics.fillRect(208 - arrowWidth * 2, 104 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
					sprites[49].drawFrame(graphics, 7, offset + 194, 104, 0);
				}
				if ((keys[13] < 0 || keys[5] < 0) && selection[1] >= 1) {
					selection[1]--;
					dirty[1] = true;
				}
				if ((keys[14] < 0 || keys[7] < 0) && selection[1] < 1) {
					selection[1]++;
					dirty[1] = true;
				}
				if (keys[19] < 0) {
					closeInfo();
				}
				break;
			}
		case 47:
			// debug keys force a win or a loss
			if (debugKeys) {
				if (keys[10] < 0) {
					// Setting the lap past lapsTotal ends the race on this frame's finish check,
					// with a result suited to the race type.
					player.lap = lapsTotal + 1;
					if (raceType != 0 && raceType != 3 && raceType != 2) {
						if (raceType == 5) {
							result = 0;
						}
						else if (raceType == 1) {
							result = 0;
							eventPoints = targets[GameUtil.random(0, 3)];
						}
						else if (raceType == 4) {
							targetDestroyed = true;
							result = 0;
						}
					}
					else {
						result = (byte) GameUtil.random(0, 3);
					}
				}
				if (keys[8] < 0) {
					player.lap = lapsTotal + 1;
					if (raceType != 0 && raceType != 3 && raceType != 2) {
						if (raceType == 5) {
							result = 1;
						}
						else if (raceType == 1) {
							eventPoints = 0;
						}
						else if (raceType == 4) {
							Car.health[0][0] = Car.health[0][1];
						}
					}
					else {
						result = 4;
					}
				}
			}
			// The race ends when the last lap is done, when a type 4 target is destroyed with no
			// slow motion left, or when type 1 reaches its top target; types 3, 4 and 5 add
			// frameTime to raceScore while still running.
			if (!(finished = player.lap > lapsTotal || raceType == 4 && slowMotion <= 0 && targetDestroyed || raceType == 1 && eventPoints >= targets[0]) && player.cameraView != -1
					&& (raceType == 3 || raceType == 4 || raceType == 5)) {
				raceScore += frameTime;
			}
			if (messageTimer >= 0) {
				messageTimer -= delta;
			}
			if (slowMotion > 0) {
				if ((slowMotion -= delta) > 0 && !finished) {
					// Slow motion runs the rest of the frame at a third of the step; the redraw
					// flag is set when it ends.
					delta /= 3;
					slowMotionActive = true;
				}
				else {
					slowMotion = 0;
					redraw = true;
					slowMotionActive = false;
				}
			}
			updateRace();
			if (stuntTimer > 0 && (stuntTimer -= delta) <= 0) {
				int level = 0;
				boolean doubled = partner.active;
				// Picks the first threshold not below stuntScore, capped at the last entry; a
				// partner doubles the payout by adding the full threshold again.
				for (; stuntScore > stuntThresholds[level] && level < stuntThresholds.length - 1; level++) {}
				money += stuntThresholds[level] - stuntScore;
				stats[13] += stuntThresholds[level] - stuntScore;
				if (doubled) {
					money += stuntThresholds[level];
					stats[13] += stuntThresholds[level];
				}
				eventFlags |= 0x40;
				showStuntBonus(level, doubled);
				stuntCount = 0;
				stuntScore = 0;
			}
			if (!slowMotionActive && eventTimer > 0 && (eventTimer -= delta) <= 0) {
				eventFlags |= 0x80;
			}
			// Screen shake decays by 200 per 4096 delta units and stops at zero.
			if (screenShake > 0 && (screenShake -= 200 * delta >> 12) < 0) {
				screenShake = 0;
			}
			updatePhysics(delta);
			if (photoReady) {
				storePhoto(photo, 4096);
				photoReady = false;
			}
			updateCamera(delta);
			updateEngineSound();
			if (finished) {
				// nitroBar follows nitro; nitroGain trails it during slow motion and nitroDrain
				// trails it during a boost, so the HUD can animate gains and spends.
				nitroBar = nitro;
				nitroGain = nitro;
				nitroDrain = nitro;
			}
			else if (!slowMotionActive && Car.boostTime <= 0) {
				if (nitroBar != nitro) {
					nitroBar = nitro;
				}
				else {
					nitroGain = nitroBar;
				}
				nitroDrain = nitroBar;
			}
			else {
				nitroBar = nitro;
				if (slowMotionActive) {
					int gap;
					if ((gap = nitroBar - nitroGain) > 0) {
						// The gap closes at gap / slowMotion per delta unit, so the gain reaches
						// the bar as slow motion runs out.
						nitroGain += delta * gap / slowMotion;
					}
					if (nitroGain > nitroBar) {
						nitroGain = nitroBar;
					}
				}
				else {
					nitroGain = nitroBar;
				}
				if (Car.boostTime <= 0) {
					nitroDrain = nitroBar;
				}
				else {
					int gap;
					if ((gap = nitroDrain - nitroBar) > 0) {
						// The drain gap shrinks at a rate set so it closes over the remaining
						// boostTime.
						int rate = (gap << 12) / Car.boostTime;
						nitroDrain -= rate * delta >> 12;
					}
					if (nitroDrain < nitroBar) {
						nitroDrain = nitroBar;
					}
				}
			}
			renderScene();
			renderHud();
			if (photoTimer > 0) {
				photoTimer -= delta;
				renderMessages();
				int slide = 0;
				int lift = 0;
				// The photo drops in while photoTimer is above 12288 and slides right over its
				// last 4096 units; for example, a timer of 2048 gives slide (4096 - 2048) * 110 /
				// 4096 = 55.
				if (photoTimer < 4096) {
					slide = (4096 - photoTimer) * 110 / 4096;
				}
				else if (photoTimer > 12288) {
					lift = (photoTimer - 12288) * 66 / 4096;
				}
				graphics.setColor(16777215);
				fillArea(slide + 98, 38 - lift, photo.getWidth() + 4, 64);
				graphics.drawImage(photo, slide + 100, 40 - lift, 20);
				fillArea(slide + 98, 38 - lift + 60 + 4, 74, 12);
				drawNumber(stuntThresholds[photoBonusLevel], 108, 0, 1, slide + 135, 112 - lift, 33);
			}
			if (cameraBlend > 0) {
				if ((cameraBlend -= delta) < 0) {
					cameraBlend = 0;
				}
				int distance;
				// Each camera value blends toward its preset by cameraBlend / 6144; at a blend of
				// 3072 it sits halfway, and at 0 it equals the preset.
				cameraDistance = (distance = presetDistance[player.cameraView]) + (cameraDistance - distance) * cameraBlend / 6144;
				int height;
				cameraHeight = (height = presetHeight[player.cameraView]) + (cameraHeight - height) * cameraBlend / 6144;
				int tilt;
				cameraTilt = (tilt = presetTilt[player.cameraView]) + (cameraTilt - tilt) * cameraBlend / 6144;
			}
			if (finished) {
				// How a race is won depends on its type: type 5 on result 0, type 1 on reaching
				// the lowest target, type 0 on result 2 or better, types 2 and 3 on result below
				// 3, type 4 on destroying the target.
				won = false;
				if (raceType == 5) {
					won = result == 0;
				}
				else if (raceType == 1) {
					won = eventPoints >= targets[2];
				}
				else if (raceType == 0) {
					won = result <= 2;
				}
				else {
					if (raceType == 4) {
						won = targetDestroyed;
					}
					else if (raceType == 3) {
						raceScore = (int) (raceScore + bonusTime * 1000L);
						bonusTime = 0L;
						won = result < 3;
					}
					else if (raceType == 2) {
						won = result < 3;
					}
				}
				renderMessages();
				if (won && raceType != 4) {
					// For type 1 the medal comes from the highest target reached; the HUD frame is
					// 17 + (2 - medal).
					int medal = result;
					byte track = raceSetup[1];
					if (raceType == 5 && unlocks[trackUnlockBase[track] + 1] == 0) {
						unlocks[trackUnlockBase[track] + 1] = 1;
						unlockItem(2, trackUnlockBase[track] + 1);
						reputation += 2;
					}
					if (raceType == 1) {
						if (eventPoints >= targets[0]) {
							medal = 0;
						}
						else if (eventPoints >= targets[1]) {
							medal = 1;
						}
						else if (eventPoints >= targets[2]) {
							medal = 2;
						}
					}
					hudSprite.drawFrame(graphics, 17 + (2 - medal), 104, 107, 0);
				}
				graphics.setColor(0);
				// Horizontal lines every other row across y 97 to 111 form a band behind the
				// result text.
				for (int lineY = 97; lineY < 112; lineY += 2) {
					graphics.drawLine(0, lineY, 208, lineY);
				}
				if (raceType == 4 || !won) {
					printStringId(won ? 62 : 63, 2, 104, 104, 3);
				}
				if (player.speed == 0) {
					if (raceType != 1 && raceType == 4 && won && updateCount % 4 < 2) {
						drawNumber(money, 108, 0, 2, 104, 80, 17);
					}
					if (resultTime == 0L) {
						GameUtil.playSound(won ? 5 : 6, 0, 1);
					}
					// The result sound starts when resultTime is 0; the screen moves on once the
					// sound ends after 20480 units, or after 40960 units in any case.
					if (!GameUtil.isPlaying(0) && resultTime > 20480L || resultTime > 40960L) {
						GameUtil.stopSound(0);
						if (!won && !quickRace) {
							setState(45);
							break;
						}
						if (frameCount % 16 < 8) {
							fonts[2].setPalette(0);
							printString(GameUtil.getString(65), 2, 104, 143, 17);
						}
						// The result screen waits for key slot 15 or 6 before saving.
						if (keys[15] >= 0 && keys[6] >= 0) {
							break;
						}
						if (!quickRace) {
							byte track = raceSetup[1];
							byte event = raceSetup[2];
							// Types 0, 3, 4 and 5 keep the lowest raceScore, type 2 the highest
							// raceScore, and type 1 the most event points.
							if (raceType != 0 && raceType != 4 && raceType != 3 && raceType != 5) {
								if (raceType == 2) {
									if (bestScores[track][event] == -1 || raceScore > bestScores[track][event]) {
										bestScores[track][event] = raceScore;
									}
								}
								else if (raceType == 1 && (bestScores[track][event] == -1 || eventPoints > bestScores[track][event])) {
									bestScores[track][event] = eventPoints;
								}
							}
							else if (bestScores[track][event] == -1 || raceScore < bestScores[track][event]) {
								bestScores[track][event] = raceScore;
							}
							if (raceType == 5) {
								money += GameData.rewards[raceSetup[3]] << 1;
								resultLines[9][1] = GameData.rewards[raceSetup[3]] << 1;
							}
							else if (raceType == 1) {
								if (eventPoints >= targets[0]) {
									result = 0;
								}
								else if (eventPoints >= targets[1]) {
									result = 1;
								}
								else if (eventPoints >= targets[2]) {
									result = 2;
								}
							}
							stats[16] = money;
							// A first medal on an event also adds 2 reputation; later medals
							// replace it only if better.
							if (medals[track][event] == -1) {
								reputation += 2;
								medals[track][event] = (byte) result;
							}
							else if (medals[track][event] > (byte) result) {
								medals[track][event] = (byte) result;
							}
							if (totalScore > 99999999) {
								totalScore = 99999999;
							}
						}
						setState(41);
						break;
					}
					resultTime += (long) delta;
				}
			}
			redraw = false;
			if ((frameCount & 7) == 0) {}
			break;
		case 48:
			updateRespawn();
			renderScene();
			renderHud();
			if ((respawnTimer -= delta) <= 0) {
				keys[15] = 0;
				chainCount = 0;
				Car.resetAll();
				Car.clearEffects();
				wreck.active = false;
				respawning = false;
				respawnDelay = 819;
				// After the respawn timer, the blackout state 51 runs before the race loop
				// resumes.
				startLoading(51, 47);
				int loss;
				// Respawning costs 1 when raceSetup[4] is 0, otherwise half the money rounded
				// down; 7 becomes 4.
				if (raceSetup[4] == 0) {
					loss = 1;
				}
				else {
					loss = money / 2;
				}
				money -= loss;
				stats[14] -= loss;
				stats[15]++;
			}
			break;
		case 49:
			{
				// render the scene into the photo image
				Graphics screen = graphics;
				graphics.setColor(16777215);
				setClip(0, 0, 208, 208);
				fillArea(0, 0, 208, 208);
				(graphics = photo.getGraphics()).translate(-(104 - photo.getWidth() / 2), -(184 - photo.getHeight()));
				renderScene();
				graphics.translate(104 - photo.getWidth() / 2, 184 - photo.getHeight());
				drawNumber(toDisplaySpeed(player.speed), metricUnits ? 25 : 26, 0, 1, 0, 0, 20);
				graphics = screen;
				photoReady = true;
				photoPending = false;
				setState(47);
				break;
			}
		case 50:
			{
				// start sequence: camera fly-in, nitro fill and countdown
				if (introStep >= 3) {
					introTime += delta;
				}
				Car.updateAll(delta);
				int frame = -1;
				messageTimer = 0;
				player.targetSpeed = 200;
				// The labelled breaks route steps 5 to 7: breaking stepDone ends the step, a plain
				// break falls to the frame-18 countdown, and breaking lastCount falls to frame 19.
				stepDone: {
					lastCount: {
						switch (introStep) {
						case 0:
							messageTimer = 0;
							introStep++;
							revs = 1024;
							break stepDone;
						case 1:
							{
								if (GameUtil.isPlaying(0)) {
									GameUtil.stopSound(0);
								}
								GameUtil.playSound(2 + raceSetup[5], 0, 0);
								introStep++;
								break stepDone;
							}
						case 2:
							introStep++;
							introTime = 0;
							break stepDone;
						case 3:
							{
								cameraDistance = 280;
								int progress;
								// Progress p runs 0 to 4096 over 6144 units, and the camera eases
								// in by (1 - p) squared; at introTime 3072, p is 2048, the eased
								// value 1024, and the distance 280 + 200 = 480.
								if ((progress = (introTime << 12) / 6144) > 4096) {
									progress = 4096;
								}
								int remaining;
								int eased = (remaining = 4096 - progress) * remaining >> 12;
								if ((cameraDistance += eased * 800 >> 12) < 280) {
									cameraDistance = 280;
								}
								if (player.cameraView != -1) {
									player.cameraView = 0;
								}
								// When raceSetup[4] is 0 the nitro starts full.
								if (introTime > 6144) {
									if (raceSetup[4] == 0) {
										nitroGain = 4096;
										nitro = 4096;
									}
									introTime = 0;
									introStep++;
								}
								break stepDone;
							}
						case 4:
							cameraDistance = 280;
							// The nitro bar fills at half the step rate until introFill reaches
							// 3276, then there is a 2457-unit pause; types 2 and 3 skip the
							// countdown and go to step 8.
							if (introFill < 3276) {
								if (nitroBar < nitroGain) {
									introTime = 0;
									if ((nitroBar += delta >> 1) > nitroGain) {
										nitroBar = nitroGain;
									}
									nitroDrain = nitroBar;
								}
								introFill += delta >> 1;
								break stepDone;
							}
							if (introTime > 2457) {
								introTime = 0;
								if (raceType != 2 && raceType != 3) {
									introStep++;
								}
								else {
									introStep = 8;
								}
							}
							break stepDone;
						case 5:
							cameraDistance = 280;
							frame = 17;
							// When step 5 ends it breaks out of the switch, so the same frame
							// continues as step 6 with frame 18.
							if (introTime > 2457) {
								introTime = 0;
								introStep++;
								break;
							}
							break stepDone;
						case 6:
							break;
						case 7:
							break lastCount;
						case 8:
							{
								frame = -1;
								if (raceType == 1 || raceType == 5 || raceType == 0) {
									player.speed = 0;
								}
								messageTimer = 3000;
								int launch;
								// A full-nitro launch needs launchRevs between 1280 and 1536:
								// (1280 - 1024) << 12 / 512 is 2048 and (1536 - 1024) << 12 / 512
								// is 4096.
								if ((launch = (launchRevs - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
									nitro = 4096;
									eventFlags |= 0x80000;
								}
								setState(47);
								eventFlags |= 0x40000;
								break stepDone;
							}
						default:
							break stepDone;
						}
						cameraDistance = 280;
						frame = 18;
						if (introTime <= 2457) {
							break stepDone;
						}
						introTime = 0;
						introStep++;
					}
					if (player.cameraView != -1) {
						player.cameraView = 1;
					}
					frame = 19;
					if (introTime > 2457) {
						introTime = 0;
						introStep++;
						frame = -1;
					}
				}
				if (raceType == 2 || raceType == 3) {
					updatePhysics(delta);
				}
				renderScene();
				renderHud();
				renderMessages();
				if (frame != -1 && player.cameraView != -1) {
					hudSprite.drawFrame(graphics, frame, 104, 104, 0);
				}
				if (keys[15] <= 0 && keys[11] <= 0 && keys[6] <= 0 && keys[3] <= 0) {
					// With no throttle key held, revs relax toward 1024 by min(3 * delta, 4096) /
					// 4096 each frame; with delta 204 that is about 15 percent of the gap.
					revs += Math.min(Math.max(delta * 3, 0), 4096) * (1024 - revs) >> 12;
					break;
				}
				if (keys[15] == 1 || keys[11] == 1 || keys[6] == 1 || keys[3] == 1) {
					Car.playEffect(18, 4096, false, 10);
				}
				player.accelerate(delta);
				// Throttle pushes revs toward 1792 at the same rate and accelerates the player.
				revs += Math.min(Math.max(delta * 3, 0), 4096) * (1792 - revs) >> 12;
				break;
			}
		case 51:
			graphics.setColor(0);
			setClip(0, 0, 208, 208);
			graphics.fillRect(0, 0, 208, 208);
			// The screen stays black until respawnDelay runs out, then the player is placed back
			// on its segment.
			if ((respawnDelay -= delta) < 0) {
				player.placeOnTrack(player.lap, player.segment, player.laneOffset, 0);
				// The player is moved forward while the segment's top four flag bits equal 0x8000,
				// so it never respawns on such a segment.
				while ((segmentFlags[player.segment] & 0xf000) == 32768) {
					player.moveForward(1024);
				}
				startSpeed = player.targetSpeed;
				player.jumping = false;
				player.drifting = false;
				player.driftTime = 0;
				Car.boostTime = 0;
				Car.hitIndex = -1;
				Car.resetTraffic();
				if (raceType != 2 && raceType != 3 && escort.active) {
					// The escort is placed with offset 9216 instead of the player's 0 and starts
					// at rest.
					escort.placeOnTrack(player.lap, player.segment, player.laneOffset, 9216);
					escort.speed = 0;
					escort.targetSpeed = 0;
					escort.steering = 0;
					escort.resetMotion();
				}
				if (raceType == 5 && player.lap < 2) {
					// A type 5 respawn before lap 2 adds 30 penalty units and shows message 15.
					penaltyTime += 30;
					showMessage(15);
				}
				if (raceType != 2 && raceType != 3) {
					ghost.active = false;
				}
				// The countdown restarts at 16384, four times 4096.
				countdown = 16384;
				clearKeys();
				resetFrameTimer();
			}
			break;
		default:
			break;
		}
		updateCount++;
	}
}
