/*
 * Runs the whole game as a state machine that advances one frame per call: updateStage switches on
 * the static screen id and handles boot and resource loading, the title and menus, the garage, the
 * car and upgrade shops, track and event selection, results, the pause dialogs, the countdown and
 * the race itself. All state is in static fields that persist across frames. step orders the work
 * inside one screen, and needsRedraw with screenEntered marks a fresh entry. cursor and levelDirty
 * are indexed by menuLevel so nested menus keep their own rows. Screens change through setScreen,
 * setScreenAndSaveReturn and advanceScreen, with screens 12 and 13 placed between menu and race
 * stages.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all methods and every frame of updateStage share one copy of the game
 * state, whichever instance runs the loop.
 */
public final class Game extends FullCanvas implements Runnable {
    /**
     * String ids of the main menu rows. They are drawn bottom-up, with the last entry at y 130 and
     * each earlier one 13 pixels higher. Ids 8 and 9 get palette 3 and an arrow image beside them.
     */
    static int[] mainMenuItems;
    static int[] optionItems;
    static int[] pauseMenuItems;
    /**
     * String ids of the information pages, one per page. cursor[menuLevel] picks the page, and the
     * left or right arrow is hidden on the first or last page.
     */
    static int[] infoPages;
    static int[][] gridTable;
    /**
     * Score thresholds in units of 10000 points, indexed by unlockLevel. The results screen
     * compares the score from before the race with threshold times 10000, and the cheat sets
     * unlockLevel to the last index.
     */
    static byte[] levelThresholds;
    /**
     * Bonus per finishing position 0 to 2, copied into results[0] when a placed race is won.
     */
    static int[] placeBonus;
    /**
     * Amounts listed on the wager screen. The chosen index goes into selection[3], and the amount
     * is added to the reward when an event of type 5 is won.
     */
    static int[] wagerValues;
    static int[] eventTypeTitles;
    static int trackCount = 3;
    /**
     * One row per track: [1] is its caption id, [2] and [3] are string ids drawn on the track
     * screen, and [4] and [5] offset its map marker from x 64 and from the top of the map frame.
     */
    static int[][] trackInfo;
    static int carCount = 4;
    /**
     * One row per car: [1] is the caption id and [2] a frame of sprites[4]. On the car screen the
     * value 1 is drawn as string 262 instead of that frame.
     */
    static int[][] carInfo;
    /**
     * One row per results line: [0] is the label string, [2] the results index of the main number,
     * and [1], when above zero, a results index drawn as a second number to its left.
     */
    static int[][] resultRows;
    /**
     * Key slots that must be pressed in this order on the main menu to toggle cheatsEnabled.
     */
    static int[] cheatSequence;
    static boolean debugOverlay = false;
    static int[] garageItems;
    static int[] extraItems;
    static Graphics graph = null;
    static DirectGraphics dg = null;
    static long nextFrameTime;
    /**
     * Per-slot key state. The code treats a negative entry as a press. Slots 6 and 13 confirm, 14
     * goes back, and 13 also pauses a race.
     */
    static byte[] key;
    static byte[] keyBuffer;
    /**
     * Maps key slots to the action codes passed to DeviceCapabilities.handleInput. It is built on
     * screens 4 and 7 and cleared once the prompt is answered.
     */
    static byte[] inputKeyMap;
    static boolean screenEntered;
    static boolean menuReset;
    static long currentTime;
    static boolean messageChanged = false;
    static int frameCounter = 0;
    static int frameDelta = 0;
    static long elapsedTime = 0L;
    /**
     * Id of the screen that updateStage runs this frame. Screens 46 and above are race stages and
     * can be paused.
     */
    static int screen;
    static int previousScreen;
    static int returnScreen;
    /**
     * Race screen to go back to when the pause menu resumes through screen 41.
     */
    static int pausedScreen;
    /**
     * Sub-stage of the current screen. In the shops 0 means browsing, 66 the purchase confirmation
     * and 6 the not-enough-money message.
     */
    static byte step;
    static boolean needsRedraw;
    static boolean interrupted;
    static String statusText;
    static int frameTime;
    static Graphics offscreenGraphics;
    static Image offscreenImage;
    static Image arrowImage;
    static int languageIndex;
    static long splashTime;
    static Image splashImage;
    static Image menuBackground;
    static Image loadingImage;
    static String languageName;
    static int firstArrowX;
    static int firstArrowY;
    static int secondArrowX;
    static int secondArrowY;
    /**
     * Selected row per menu level. The level above the current one, cursor[menuLevel + 1], holds
     * the yes/no choice of purchase dialogs.
     */
    static int[] cursor;
    static int scrollStep;
    static boolean selectionEnabled;
    /**
     * Per menu level, set when that level's list must be fully redrawn instead of only its
     * highlighted row.
     */
    static boolean[] levelDirty;
    static int menuLevel;
    static int menuOffset;
    /**
     * Current choices: [0] car, [1] track, [2] event on that track and [3] wager row. Records and
     * medals are stored at track * 6 + event.
     */
    static byte[] selection;
    static int raceMode;
    static int modeOption;
    static int titleTimer;
    static boolean raceWon;
    static boolean raceFinished;
    /**
     * Race results read by the results screen: [0] place bonus, [13] wager or extra reward, [14]
     * total reward, [16] events unlocked, [17] cars unlocked, [18] upgrades unlocked and [20] race
     * time.
     */
    static int[] results;
    static String creditsText;
    static int creditsPos;
    static int creditsIndex;
    static int creditsScroll;
    static boolean quickRace;
    static int[] upgradeNames;
    static byte[] upgradeCounts;
    static int[][] upgradeLevels;
    static byte[][][] layoutData;
    static int[][] upgradePrices;
    /**
     * Per car, the chosen upgrade of each category. Category 0 is the paint, used directly as the
     * car sprite palette.
     */
    static byte[][] carSetup;
    /**
     * Per category, the upgrade highlighted on the upgrade list. It is shown live, and category 0
     * paints the car preview from it.
     */
    static byte[] previewSetup;
    /**
     * Per car and category, a bitmask of bought upgrades. Category 0 entries are never bought.
     */
    static byte[][] purchasedUpgrades;
    /**
     * Per car and category, a bitmask of the upgrades that car can take at all.
     */
    static int[][] availableUpgrades;
    static int[][] carColors;
    static int[] carPrices;
    /**
     * Scratch list shared by screens: the upgrade ids behind list rows, and on the results screen
     * the results indexes still to reveal, where -1 marks one already drawn.
     */
    static byte[] tempList;
    /**
     * Scratch flags whose meaning depends on the screen: new events per slot (their index, or -1),
     * new upgrades per category, new upgrade rows, and car flags from newCarMask.
     */
    static byte[] newFlags;
    static byte[] lockedFlags;
    static byte itemCount;
    static int listOffset;
    static int cursorX;
    static int cursorY;
    /**
     * Per track and event: [0] is the event type used as raceMode, [2] the player level needed,
     * and [3] the distance shown on the event screen.
     */
    static int[][][] events;
    static boolean cursorLocked;
    /**
     * Counts down from 6000 for the not-enough-money message. On the results screen it counts up,
     * and each 4000 reveals one row.
     */
    static int messageTimer;
    static int[] carSprites;
    static int pendingAction = 0;
    static int selectedIndex = -1;
    static boolean useMetric;
    static int soundMode;
    static boolean musicPending = true;
    static int totalScore;
    static int money;
    static int experience;
    static int pendingExperience;
    static byte playerLevel = 1;
    static int unlockLevel;
    /**
     * Best result per track * 6 + event, where 0 means none yet. Type 3 keeps the lowest time,
     * type 2 the highest bestValue and the others the highest reward.
     */
    static int[] bestRecords;
    /**
     * Best medal per track * 6 + event, stored as medal + 1, so 0 means none and 1 is the best. A
     * new medal replaces only a worse one.
     */
    static byte[] medals;
    /**
     * Bitmask of unlocked cars, bit n for car n. The cheat value 15 sets the four bits that
     * carCount covers.
     */
    static byte unlockedCars;
    static byte ownedCars;
    static int newCarMask;
    /**
     * Per track, a bitmask of events already shown. An unlocked event whose bit is clear blinks on
     * the track and event screens.
     */
    static byte[] seenEvents;
    /**
     * Per upgrade category, a bitmask of upgrades already shown on the upgrade list.
     */
    static short[] seenUpgrades;
    static int raceTimer;
    static int reward;
    static int bonusScore;
    static int startBoost;
    static int maxBoost;
    static int raceClock;
    static int messageId;
    /**
     * Accumulates frameTime once the player has stopped after the finish. It is 0 only on the
     * first such frame, which plays the jingle.
     */
    static long finishTimer;
    /**
     * Bit flags set during a race: 0x80 when raceClock drops below 12000, 0x20000 and 0x40000 when
     * engine revs cross the top speed, and 0x80000 for a good launch.
     */
    static int eventFlags;
    static int launchValue;
    static int lapScore;
    static boolean eventPending;
    static Font[] sprites;
    static int viewOffset;
    static int horizonLine;
    static int fadeTimer;
    static Font[] fonts;
    static byte hits;
    static int slowMotionTimer;
    static boolean slowMotion;
    static short[][] layoutMetrics;
    static String hintText;
    static int cameraPitch;
    static int cameraDistance;
    static int shakeAmount;
    static int restartX;
    static int cameraTransition;
    static int cameraFov;
    static int highlightColor;
    static int dialogStyle;
    /**
     * Camera distance for each player.cameraMode, eased toward during a camera transition,
     * together with the pitch and field-of-view tables that follow.
     */
    static int[] cameraDistances;
    static int[] cameraPitches;
    static int[] cameraFovs;
    static Racer player;
    static Racer rival;
    static int position;
    static int introTimer;
    static boolean transitionDone;
    static int transitionTimer;
    static int bonusTime;
    static int lapCount;
    static int cheatProgress;
    static boolean cheatsEnabled;
    static int bestValue;
    static int colorIndex;
    static int savedColor;
    static Image creditsImage;
    static int creditsImageLine;
    static boolean frameDrawn;
    static int listY;
    static int listHeight;
    /**
     * Rewards indexed by race mode and then by position or row: [0] is experience and [1] money in
     * thousands.
     */
    static byte[][][] rewardTable;
    /**
     * Experience needed to leave each player level. Its length is the level cap, and the player
     * rank is the level divided by a fifth of that length.
     */
    static byte[] levelExperience;

    // Runs one frame of the current screen.
    private void updateStage() {
        // Timers below run in frameTime units, four per frameDelta unit. A frameDelta of 50 gives
        // 200, so the 6000 message timer lasts 30 such frames.
        frameTime = frameDelta << 2;
        // Only race stages (screen 46 and above) react to an interruption or a press of slot 13.
        // The current screen is kept so screen 41 can resume it. The clock is paused here only for
        // the key press, not for an interruption.
        if (screen >= 46 && (interrupted || key[13] < 0)) {
            pausedScreen = screen;
            if (!interrupted) {
                pauseClock();
            }
            setScreen(42);
            clearKeyStates();
        }
        switch (screen) {
            // Exit sequence over three frames: clear to black and stop sounds, then save in a
            // later frame so the black screen is painted before the write, then leave through
            // screen -1, which no case handles.
            case 0:
                if (step == 0) {
                    graph.setColor(0);
                    graph.fillRect(0, 0, 128, 160);
                    ResourceManager.stopAllSounds();
                    step++;
                    break;
                }
                if (step == 1) {
                    persistData(true);
                    step++;
                    break;
                }
                setScreen(-1);
                break;
            // Boot frame: paint white, let other threads run, show the device screen, initialise
            // data, and keep the splash image from resource "/3" before moving to the splash
            // screen.
            case 1:
                graph.setColor(16777215);
                fillClippedRect(0, 0, 128, 160);
                Thread.yield();
                DeviceCapabilities.drawScreen(GameMidlet.midlet, GameMidlet.iconData, 128, 160);
                initData();
                ResourceManager.open("/3");
                splashImage = ResourceManager.loadImage(0);
                ResourceManager.close();
                setScreen(2);
                break;
            // Splash screen. Step 0, or any repaint, draws the splash and restarts the 3000 ms
            // count. Steps 1 to 4 each load one resource pack per frame, so the splash stays on
            // screen while loading.
            case 2:
                if (step != 0 && !needsRedraw) {
                    if (step == 1) {
                        try {
                            // Reads the saved data. If reading throws, the state is reset and the
                            // defaults are written so later steps see a valid save.
                            persistData(false);
                        } catch (Throwable e) {
                            resetState();
                            persistData(true);
                        }
                        ResourceManager.open("/1");
                        loadColorMaps();
                        ResourceManager.close();
                        step++;
                        break;
                    }
                    if (step == 2) {
                        ResourceManager.open("/6");
                        ResourceManager.selectTable(0);
                        // Table 0 holds one language name per language, so languageIndex picks
                        // this language's name before table 1 loads its strings.
                        languageName = ResourceManager.getString(0 + languageIndex);
                        ResourceManager.loadStrings(1, languageIndex);
                        ResourceManager.close();
                        step++;
                        break;
                    }
                    if (step == 3) {
                        ResourceManager.open("/9");
                        loadSprite(0, 0);
                        ResourceManager.close();
                        fonts[0].setBounds(0, 0, -1, -1);
                        step++;
                        break;
                    }
                    if (step == 4) {
                        ResourceManager.open("/11");
                        loadOverlay(0, true);
                        ResourceManager.close();
                        step++;
                        break;
                    }
                    // Leaves only once all four loads are done and the splash has been visible for
                    // more than 3000 ms since it was last drawn. The splash image is then dropped.
                    if (step == 5 && currentTime - splashTime > 3000L) {
                        setScreen(14);
                        splashImage = null;
                    }
                    break;
                }
                setClipRect(0, 0, 128, 160);
                graph.setColor(16777215);
                fillClippedRect(0, 0, 128, 160);
                graph.drawImage(splashImage, 64, 80, 3);
                splashTime = currentTime;
                if (needsRedraw) {
                    needsRedraw = false;
                    break;
                }
                step++;
                break;
            // Language prompt. Builds the key-slot to action map used by screens 6 and 8, then
            // starts one of two prompt styles and routes through screen 13 with the matching input
            // screen.
            case 4:
            case 7: {
                inputKeyMap = new byte[15];
                inputKeyMap[0] = 0;
                inputKeyMap[3] = 21;
                inputKeyMap[9] = 32;
                inputKeyMap[5] = 23;
                inputKeyMap[7] = 24;
                inputKeyMap[6] = 25;
                inputKeyMap[3] = 21;
                inputKeyMap[5] = 23;
                inputKeyMap[6] = 25;
                inputKeyMap[7] = 24;
                inputKeyMap[9] = 32;
                inputKeyMap[11] = 0;
                inputKeyMap[13] = 25;
                inputKeyMap[14] = 26;
                int inputScreen;
                if (screen == 4) {
                    DeviceCapabilities.startPrompt(ResourceManager.getString(1), 0);
                    inputScreen = 6;
                } else {
                    DeviceCapabilities.startAltPrompt(ResourceManager.getString(1), 0);
                    inputScreen = 8;
                }
                setScreenAndSaveReturn(13, inputScreen);
                break;
            }
            // Sends one action per frame to the prompt. A mapped key press gives its action, and
            // the highest pressed slot wins.
            case 6:
            case 8: {
                byte action = 0;
                for (int index = 0; index != inputKeyMap.length; index++) {
                    if (key[index] < 0) {
                        action = inputKeyMap[index];
                    }
                }
                // A press of slot 6 or 13 always sends action 25. Otherwise a press of slot 14
                // sends 26. Once handleInput reports completion the map is dropped and loading
                // starts.
                if (key[6] >= 0 && key[13] >= 0) {
                    if (key[14] < 0) {
                        action = 26;
                    }
                } else {
                    action = 25;
                }
                DeviceCapabilities.attach(graph);
                if (DeviceCapabilities.handleInput(action)) {
                    inputKeyMap = null;
                    setScreenAndSaveReturn(12, 16);
                }
                break;
            }
            // Loading screen. The first frame only draws the bar. Each later frame loads part step
            // through loadResources, and the bar is drawn against a total of 26.
            case 12:
                if (needsRedraw) {
                    setClipRect(0, 0, 128, 160);
                    graph.setColor(0);
                    fillClippedRect(0, 0, 128, 160);
                }
                drawProgressBar(64, 75, step, 26, needsRedraw);
                needsRedraw = false;
                // When loadResources returns true the root menu is reset, keys are cleared so a
                // held key does not select anything, and the screen moves on.
                if (step > 0 && loadResources(step)) {
                    enterMenu(0);
                    clearKeyStates();
                    advanceScreen();
                    needsRedraw = true;
                    break;
                }
                step++;
                break;
            // Releases the offscreen buffer before finishLoading, then moves on at once.
            case 13:
                offscreenImage = null;
                offscreenGraphics = null;
                finishLoading();
                advanceScreen();
                break;
            // Sound choice: two rows at y 80 and 95. Confirming stores the row as soundMode, where
            // 0 keeps music off because every playSound call checks soundMode, and then loads with
            // screen 15 passed.
            case 14:
                if (needsRedraw) {
                    cursor[0] = 0;
                    setCursorPos(24, 80 + cursor[0] * 15);
                }
                setClipRect(0, 0, 128, 160);
                graph.setColor(0);
                fillClippedRect(0, 0, 128, 160);
                fonts[0].currentPalette = 0;
                drawString(120, 0, 64, 50, 3);
                drawOptionRow(121, true);
                drawOptionRow(10, false);
                for (int row = 0; row < 2; row++) {
                    drawString(117 + row, 0, 64, 80 + row * 15, 3);
                    if (row == cursor[0]) {
                        drawCursor(64 - Font.width / 2, 80 + row * 15);
                    }
                }
                drawItemButton(cursorX, cursorY, true, 0, false);
                needsRedraw = false;
                levelDirty[0] = false;
                if (moveMenuCursor(0, 2, 3, 9, true)) {
                    soundMode = cursor[0];
                    setScreenAndSaveReturn(12, 15);
                }
                break;
            // Title screen. Music starts once when sound is on, because musicPending is cleared
            // after playSound.
            case 15:
                if (step == 0) {
                    if (soundMode != 0 && musicPending) {
                        ResourceManager.playSound(0);
                        musicPending = false;
                    }
                    setClipRect(0, 0, 128, 160);
                    drawTitleItemsBothKbdAndTouch();
                    // The prompt blinks with a 512 ms period: it shows while the low nine bits of
                    // elapsedTime are at most 255, so it is visible half the time.
                    if ((elapsedTime & 0x1ffL) <= 255L) {
                        drawString(0, 0, 64, 130, 33);
                    }
                    if (hasHeldKey()) {
                        titleTimer = 4000;
                        step++;
                    }
                    break;
                }
                // titleTimer is set to 4000 on the key press and zeroed here, so the move to
                // screen 16 happens on the frame after the press has been handled.
                if (titleTimer <= 0) {
                    setScreen(16);
                }
                titleTimer = 0;
                break;
            case 16: {
                // Entering the keys of cheatSequence in order toggles the cheats.
                if (key[cheatSequence[cheatProgress]] < 0) {
                    cheatProgress = cheatProgress + 1;
                } else if (hasHeldKey()) {
                    cheatProgress = 0;
                }
                // Progress resets to 0 on completion, so cheatSequence[cheatProgress] stays in
                // bounds and the same sequence toggles the cheats back off.
                if (cheatProgress == cheatSequence.length) {
                    cheatProgress = 0;
                    cheatsEnabled = !cheatsEnabled;
                }
                // With cheats on, slot 4 sets score and money to 4999999, the top unlock level,
                // the level cap and the bits of all four cars.
                if (cheatsEnabled && key[4] < 0) {
                    totalScore = 4999999;
                    money = 4999999;
                    unlockLevel = levelThresholds.length - 1;
                    playerLevel = (byte) levelExperience.length;
                    unlockedCars = 15;
                    needsRedraw = true;
                }
                // The static part of the menu is drawn into the offscreen buffer only on entry.
                // Later frames copy it back and draw just the highlighted row over it.
                if (screenEntered) {
                    if (soundMode != 0 && musicPending) {
                        ResourceManager.playSound(0);
                        musicPending = false;
                    }
                    if (screenEntered && (previousScreen == 24 || previousScreen == 12)) {
                        enterMenu(0);
                        if (previousScreen == 24) {
                            cursor[0] = 1;
                        }
                    }
                    levelDirty[0] = true;
                    beginOffscreen();
                }
                Font font = fonts[0];
                font.currentPalette = 0;
                if (screenEntered) {
                    drawTitleItemsBothKbdAndTouch();
                    // Rows run bottom-up: item i sits at y 130 - (length - 1 - i) * 13. With five
                    // items, item 4 is at 130 and item 0 at 78. The arrow positions use Font.width
                    // as left by the drawString just before.
                    for (int item = mainMenuItems.length - 1, row = 0; item >= 0; item--, row++) {
                        if (mainMenuItems[item] != 8 && mainMenuItems[item] != 9) {
                            font.currentPalette = 0;
                        } else {
                            font.currentPalette = 3;
                        }
                        drawString(mainMenuItems[item], 0, 34, 130 - row * 13, 6);
                        if (levelDirty[0] && mainMenuItems[item] == 8) {
                            firstArrowX = 34 + Font.width + 2;
                            firstArrowY = 130 - row * 13;
                        }
                        if (levelDirty[0] && mainMenuItems[item] == 9) {
                            secondArrowX = 34 + Font.width + 2;
                            secondArrowY = 130 - row * 13;
                        }
                    }
                    drawSelectedPanel(true, true);
                    endOffscreen();
                }
                // The cached menu is copied back first, and the selected row is then redrawn with
                // its highlight frame and cursor so it sits on top.
                flushOffscreen();
                for (int item = mainMenuItems.length - 1, row = 0; item >= 0; item--, row++) {
                    if (item == cursor[0]) {
                        if (mainMenuItems[item] != 8 && mainMenuItems[item] != 9) {
                            fonts[0].currentPalette = 0;
                        } else {
                            fonts[0].currentPalette = 3;
                        }
                        sprites[1].drawFrame(graph, 10, 24, 130 - row * 13 - 7, 0);
                        drawString(mainMenuItems[item], 0, 34, 130 - row * 13, 6);
                        drawCursor(34, 130 - (mainMenuItems.length - 1 - cursor[0]) * 13);
                        drawSubPart(cursorX, cursorY, true);
                    }
                }
                if (DeviceCapabilities.hasChoice()) {
                    DeviceCapabilities.drawPicture(graph, arrowImage, firstArrowX, firstArrowY, 6);
                    DeviceCapabilities.drawPictureAlt(graph, arrowImage, secondArrowX, secondArrowY, 6);
                }
                levelDirty[0] = false;
                // A confirmed row opens its submenu through selectChild with the row index.
                if (moveMenuCursor(0, mainMenuItems.length, 3, 9, true)) {
                    selectChild(cursor[0]);
                }
                break;
            }
            // Waits for the menu transition of this level. When returning from options with row 1
            // selected, row 2 is opened instead.
            case 17:
                if (isTransitionDone(menuLevel)) {
                    if (previousScreen == 19 && cursor[menuLevel] == 1) {
                        cursor[menuLevel] = 2;
                    }
                    selectChild(cursor[menuLevel]);
                }
                break;
            // Options list. Row 0 shows the sound state and row 1 the units. Only confirming row 2
            // opens a child; the toggles are handled by handleToggle on menu level 1.
            case 19:
                if (needsRedraw || levelDirty[menuLevel]) {
                    if (screenEntered) {
                        if (previousScreen == 16) {
                            cursor[menuLevel] = 0;
                        }
                        setMessageCode(5);
                    }
                    itemCount = (byte) optionItems.length;
                    beginOffscreen();
                    setClipRect(0, 0, 128, 160);
                    drawTitleItemsBothKbdAndTouch();
                    drawStatusBar(false);
                    fonts[0].currentPalette = 0;
                    for (int row = 0; row < itemCount; row++) {
                        drawString(optionItems[row], 0, 24, 60 + row * 14, 6);
                        int valueText = -1;
                        if (row == 0) {
                            valueText = soundMode == 0 ? 16 : 17;
                        } else if (row == 1) {
                            valueText = useMetric ? 62 : 63;
                        }
                        if (valueText != -1) {
                            drawText(ResourceManager.getString(valueText), 0, 24 + Font.width, 60 + row * 14, 6);
                        }
                    }
                    drawSelectedPanel(true, true);
                    endOffscreen();
                    needsRedraw = false;
                    levelDirty[menuLevel] = false;
                }
                drawCursor(19, 60 + cursor[menuLevel] * 14);
                flushOffscreen();
                drawItemButton(cursorX, cursorY, true, 0, true);
                if (moveMenuCursor(menuLevel, itemCount, 3, 9, true) && cursor[menuLevel] == 2) {
                    selectChild(2);
                }
                if (menuLevel == 1) {
                    // levelDirty is OR-ed with the toggle result, so a change forces a redraw but
                    // never cancels one already pending.
                    levelDirty[menuLevel] = levelDirty[menuLevel] || handleToggle(cursor[menuLevel]);
                }
                if (key[14] < 0) {
                    pauseClock2();
                }
                break;
            // Information pages. The page text is wrapped to 94 pixels and redrawn into the
            // offscreen buffer only when the page changes.
            case 20:
                if (needsRedraw) {
                    if (screenEntered) {
                        setMessageCode(6);
                        cursor[menuLevel] = 0;
                    }
                    levelDirty[menuLevel] = true;
                    needsRedraw = false;
                    setClipRect(0, 0, 128, 160);
                }
                if (levelDirty[menuLevel]) {
                    beginOffscreen();
                    setClipRect(0, 0, 128, 160);
                    drawTitleItemsBothKbdAndTouch();
                    drawStatusBar(false);
                    fonts[0].currentPalette = 1;
                    fonts[0].currentPalette = 0;
                    drawSelectedPanel(true, true);
                    drawTextOutlined(wrapText(ResourceManager.getString(infoPages[cursor[menuLevel]]), 0, 94), 0, 64, 80, 3);
                    endOffscreen();
                    levelDirty[menuLevel] = false;
                }
                flushOffscreen();
                tick();
                // The left arrow at x 2 is hidden on page 0 and the right arrow at x 126 on the
                // last page. Slots 5 and 7 move between pages.
                if (cursor[menuLevel] != 0) {
                    drawItemButton(2, 75, true, 1, true);
                }
                if (cursor[menuLevel] != infoPages.length - 1) {
                    drawItemButton(126, 75, true, 0, true);
                }
                moveMenuCursor(menuLevel, infoPages.length, 5, 7, false);
                if (key[14] < 0) {
                    pauseClock2();
                }
                break;
            // Credits. On entry the text starts at string 161 and creditsScroll is -1, so the
            // first frame's scroll value is 0.
            case 21: {
                if (needsRedraw) {
                    setClipRect(0, 0, 128, 160);
                    graph.setColor(0);
                    fillClippedRect(0, 0, 128, 160);
                    setMessageCode(7);
                    drawSelectedPanel(true, true);
                    if (screenEntered) {
                        creditsImageLine = -1;
                        creditsIndex = 161;
                        creditsPos = 0;
                        creditsText = ResourceManager.getString(creditsIndex);
                        creditsScroll = -1;
                        beginOffscreen();
                        setClipRect(0, 0, 128, 160);
                        graph.setColor(0);
                        fillClippedRect(0, 0, 128, 160);
                        endOffscreen();
                    }
                    needsRedraw = false;
                }
                // The credits scroll through an offscreen buffer of 11 lines of 10 pixels.
                int scroll = (creditsScroll + 1) % 110;
                // The buffer is a ring of 11 text lines. A new 10-pixel line is rendered only when
                // the scroll value enters a line different from the previous frame's.
                int line = scroll / 10;
                if (creditsScroll / 10 != line) {
                    // The next string is fetched only when the current one is used up and no image
                    // is in progress. After string 261 the text is no longer replaced, so each new
                    // line draws blank and the index keeps counting.
                    if (creditsPos >= creditsText.length() && creditsImageLine <= 0) {
                        creditsIndex++;
                        // Reaching string 256 places creditsImage at this ring line, in place of
                        // text.
                        if (creditsIndex == 256) {
                            creditsImageLine = line;
                        }
                        if (creditsIndex <= 261) {
                            creditsText = null;
                            String text = ResourceManager.getString(creditsIndex);
                            // String 162 gets the MIDlet-Version application property appended, or
                            // "0.0.0" when the property is missing or empty.
                            if (creditsIndex == 162) {
                                String version = ((MIDlet) GameMidlet.midlet).getAppProperty("MIDlet-Version");
                                if (version == null || version.length() == 0) {
                                    version = "0.0.0";
                                }
                                text = text + version;
                            }
                            creditsText = text;
                            creditsPos = 0;
                        }
                    }
                    beginOffscreen();
                    int lineY = line * 10;
                    fillClippedRect(0, lineY, 128, 10);
                    if (creditsIndex <= 261) {
                        if (creditsImageLine >= 0) {
                            // The image spans the ring line where it was placed and the one after
                            // it. Each line is clipped to its own 10 pixels, and the image
                            // position is taken from creditsImageLine.
                            if (line - creditsImageLine < 2) {
                                setClipRect(0, lineY, 128, 10);
                                int imageY = creditsImageLine * 10 % 110 + 10;
                                graph.drawImage(creditsImage, 64, imageY, 3);
                                setClipRect(0, 0, 128, 160);
                            }
                            if (line - creditsImageLine >= 1) {
                                creditsImageLine = -1;
                            }
                        } else {
                            int start;
                            // Leading spaces are skipped, and findLineBreak picks the end of the
                            // next part of the string that fits in 108 pixels, so long strings
                            // span several lines.
                            for (start = creditsPos; start < creditsText.length() && creditsText.charAt(start) == ' '; start++) {
                            }
                            creditsPos = findLineBreak(creditsText, 0, start, 108);
                            fonts[0].currentPalette = 0;
                            drawText(creditsText.substring(start, creditsPos), 0, 64, lineY, 17);
                        }
                    }
                    endOffscreen();
                }
                tick();
                creditsScroll = scroll;
                // The ring is shown in the window from y 17 to 117. At scroll 30 the first copy
                // shows buffer rows 40 to 109 at y 17 to 86, and the second shows rows 0 to 29 at
                // y 87 to 116, so the newest rows enter at the bottom.
                if (scroll < 100) {
                    setClipRect(0, 17, 128, 100 - scroll);
                    graph.drawImage(offscreenImage, 0, 17 - scroll - 10, 0);
                }
                int visible = Math.min(scroll, 100);
                setClipRect(0, 117 - visible, 128, visible);
                graph.drawImage(offscreenImage, 0, 117 - scroll, 0);
                setClipRect(0, 0, 128, 160);
                drawStatusBar(false);
                // Credits end on the back key, or once the string index passes 273. After the last
                // string at 261 that is twelve blank lines, 120 pixels, of scrolling.
                if (creditsIndex <= 273 && key[14] >= 0) {
                    break;
                }
                pauseClock2();
                break;
            }
            // Clears all progress and writes the cleared state to storage at once.
            case 22:
                resetState();
                persistData(true);
                pauseClock2();
                pauseClock2();
                break;
            case 23:
                offscreenGraphics = null;
                offscreenImage = null;
                updateEntry();
                break;
            // Garage. Coming from screen 23 it drops the menu images and sets up the menu for
            // level 13; any other entry saves progress.
            case 24: {
                if (needsRedraw) {
                    if (screenEntered && previousScreen == 23) {
                        menuBackground = null;
                        offscreenImage = null;
                        offscreenGraphics = null;
                        enterMenu(13);
                    } else if (screenEntered) {
                        persistData(true);
                    }
                    levelDirty[menuLevel] = true;
                    needsRedraw = false;
                    setMessageCode(31);
                    drawStatusBar(false);
                    drawSelectedPanel(true, true);
                    drawFrameLines(34, 0);
                    // The car is drawn in its current paint, and savedColor keeps that paint so
                    // the car screen can restore it when a colour change is abandoned.
                    Font carSprite = sprites[carSprites[selection[0]]];
                    carSprite.currentPalette = carSetup[selection[0]][0];
                    savedColor = carSetup[selection[0]][0];
                    carSprite.drawFrame(graph, 0, 85, 48, 0);
                    sprites[4].drawFrame(graph, carInfo[selection[0]][2], 30, 38, 0);
                    drawSelectedPanelB(34, 9, levelDirty[menuLevel]);
                    drawFrameLines(34, 1);
                }
                if (levelDirty[menuLevel]) {
                    drawSelectedPanelB(34, 9, levelDirty[menuLevel]);
                    drawFrameLines(34, 1);
                }
                // Row spacing comes from layoutMetrics[0][1] + [0][2]. On partial redraws only the
                // highlighted row is redrawn, after its bounds are clipped and the panel repainted
                // under it.
                int spacing = layoutMetrics[0][1] + layoutMetrics[0][2];
                for (int row = 0; row < garageItems.length; row++) {
                    if (row == cursor[menuLevel]) {
                        int[] bounds = Font.bounds;
                        computeItemBounds(bounds, 58, 90 + row * spacing);
                        setClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                        drawSelectedPanelB(34, 9, false);
                        setClipRect(0, 0, 128, 160);
                        drawHighlight(58, 90 + row * spacing);
                    }
                    if (row == cursor[menuLevel] || levelDirty[menuLevel]) {
                        drawString(garageItems[row], 0, 58, 90 + row * spacing, 6);
                    }
                }
                levelDirty[menuLevel] = false;
                if (moveMenuCursor(menuLevel, garageItems.length, 3, 9, true)) {
                    selectChild(cursor[menuLevel]);
                }
                // Back from the garage always goes straight to the main menu.
                if (key[14] < 0) {
                    setScreen(16);
                }
                break;
            }
            // Statistics page, drawn once per redraw. When statusText is set it sits between two
            // small rounded boxes.
            case 26:
                if (needsRedraw) {
                    if (screenEntered) {
                        setMessageCode(4);
                    }
                    drawScreenTitle(9);
                    drawStatusBar(false);
                    drawSelectedPanel(true, false);
                    if (statusText != null) {
                        int textY = sprites[1].frameHeight(1);
                        textY += 15;
                        int boxY = textY - 3;
                        graph.setColor(0);
                        graph.fillRoundRect(10, boxY, 15, 6, 6, 6);
                        graph.fillRoundRect(103, boxY, 15, 6, 6, 6);
                        graph.setColor(16777215);
                        graph.drawRoundRect(10, boxY, 15, 6, 6, 6);
                        graph.drawRoundRect(103, boxY, 15, 6, 6, 6);
                        drawText(statusText, 0, 64, textY, 3);
                    }
                    int lineHeight = fonts[0].metrics[2] + 4;
                    // Rank is the level divided by a fifth of the level count. With 25 levels,
                    // level 12 gives 12 / 5 = 2, so string 56 is drawn.
                    int rank = playerLevel / (levelExperience.length / 5);
                    drawString(53, 0, 64, 44, 17);
                    int lineY = 44 + lineHeight;
                    fonts[0].currentPalette = 1;
                    drawString(54 + rank, 0, 64, lineY, 17);
                    lineY += lineHeight;
                    fonts[0].currentPalette = 0;
                    int[] stats = new int[3];
                    collectStats(stats);
                    for (int row = 0; row < 3; row++) {
                        drawString(38 + row, 0, 64, lineY, 24);
                        drawNumber(stats[row], -1, 0, 0, 69, lineY, 20);
                        lineY += lineHeight;
                    }
                    drawString(60, 0, 64, lineY, 24);
                    drawNumber(getTotalRaces(), -1, 0, 0, 69, lineY, 20);
                    lineY += lineHeight;
                    drawString(21, 0, 64, lineY, 24);
                    drawNumber(getCompletionPercent(), 68, 0, 0, 69, lineY, 20);
                    needsRedraw = false;
                }
                if (key[14] < 0) {
                    pauseClock2();
                }
                break;
            // Track map. Entering from anywhere but the garage rebuilds the menu path through
            // level 13 and child 2, and the cursor starts on the last chosen track.
            case 27: {
                if (needsRedraw) {
                    if (screenEntered) {
                        if (previousScreen != 24) {
                            enterMenu(13);
                            cursor[menuLevel] = 2;
                            selectChild(2);
                        }
                        cursor[menuLevel] = selection[1];
                        setMessageCode(35);
                    }
                    drawStatusBar(false);
                    drawFrameLines(50, 0);
                    sprites[1].drawFrame(graph, 4, 64, sprites[1].frameHeight(1), 0);
                    quickRace = false;
                    levelDirty[menuLevel] = true;
                    needsRedraw = false;
                }
                // On partial frames drawing is clipped to the panel bounds, so only the preview
                // area changes while the map stays.
                if (!levelDirty[menuLevel]) {
                    int[] bounds = Font.bounds;
                    computePanelBounds(bounds, 50);
                    setClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                }
                drawSelectedPanelB(50, 9, levelDirty[menuLevel]);
                drawFrameLines(50, 1);
                drawTrackPreview(50, levelDirty[menuLevel]);
                if (!levelDirty[menuLevel]) {
                    setClipRect(0, 0, 128, 160);
                }
                int mapY = sprites[1].frameHeight(1);
                sprites[1].drawFrame(graph, 5, 64, mapY, 0);
                for (int track = 0; track < trackCount; track++) {
                    int requiredLevel = events[cursor[menuLevel]][track][2];
                    int markerX = 64 + trackInfo[track][4];
                    int markerY = mapY + trackInfo[track][5];
                    // Marker per track: frame 24 when the selected track is locked, frame 23 when
                    // it is selected and unlocked, and for the others a blink while they have an
                    // unlocked event whose seen bit is clear.
                    if (track == cursor[menuLevel] && playerLevel < requiredLevel) {
                        sprites[1].drawFrame(graph, 24, markerX, markerY, 0);
                    } else if (track != cursor[menuLevel] || playerLevel < requiredLevel) {
                        // Blink the marker of a track that has an unlocked event not seen yet.
                        for (int event = 0; event < events[cursor[menuLevel]].length; event++) {
                            if ((seenEvents[track] >> event & 1) != 1 && playerLevel >= events[track][event][2]) {
                                int frames = sprites[1].frameCount(3);
                                sprites[1].drawAnimFrame(graph, 3, frameCounter % frames, markerX, markerY, 0);
                                break;
                            }
                        }
                    } else {
                        sprites[1].drawFrame(graph, 23, markerX, markerY, 0);
                    }
                    if (track == cursor[menuLevel]) {
                        drawSprite(graph, sprites[0], 4, markerX + 1, markerY, 0);
                    }
                }
                // A track counts as unlocked when the player level reaches the level of its first
                // event. If not, a lock and string 22 with that level are shown, and
                // selectionEnabled blocks confirming.
                if (levelDirty[menuLevel]) {
                    int requiredLevel = events[cursor[menuLevel]][0][2];
                    boolean unlocked;
                    if (playerLevel >= requiredLevel) {
                        unlocked = true;
                        drawString(150, 0, 52, 90, 20);
                        drawString(151, 0, 52, 115, 20);
                        drawString(trackInfo[cursor[menuLevel]][3], 0, 124, 99, 24);
                        drawString(trackInfo[cursor[menuLevel]][2], 0, 124, 124, 24);
                    } else {
                        unlocked = false;
                        sprites[1].drawFrame(graph, 12, 75, 99, 0);
                        drawString(52, 0, 75, 110, 17);
                        drawText(ResourceManager.getString(22) + " " + events[cursor[menuLevel]][0][2], 0, 75, 120, 17);
                    }
                    selectionEnabled = unlocked;
                    drawSelectedPanel(true, unlocked);
                    levelDirty[menuLevel] = false;
                    itemCount = 0;
                }
                drawCaption(trackInfo[cursor[menuLevel]][1], 64, 50);
                // Confirming stores the track, restarts event choice at event 0 and opens the
                // event screen.
                if (moveMenuCursor(menuLevel, trackCount, 5, 7, true)) {
                    selection[1] = (byte) cursor[menuLevel];
                    selection[2] = 0;
                    selectChild(0);
                    break;
                }
                if (key[14] < 0) {
                    pauseClock2();
                }
                break;
            }
            // Event list of the chosen track. It is built on entry and then redrawn only for dirty
            // frames or while new events blink.
            case 28: {
                if (needsRedraw) {
                    if (screenEntered) {
                        setMessageCode(36);
                        cursor[menuLevel] = selection[2];
                        // On entry every unlocked event whose seen bit is clear is marked seen at
                        // once. newFlags keeps its index for this visit, so it still blinks until
                        // the screen is left.
                        for (int event = 0; event < events[selection[1]].length; event++) {
                            if ((seenEvents[selection[1]] >> event & 1) != 1 && playerLevel >= events[selection[1]][event][2]) {
                                newFlags[event] = (byte) event;
                                seenEvents[selection[1]] = (byte) (seenEvents[selection[1]] | 1 << event);
                            } else {
                                newFlags[event] = -1;
                            }
                        }
                        fonts[0].currentPalette = 0;
                    }
                    drawStatusBar(false);
                    needsRedraw = false;
                    levelDirty[menuLevel] = true;
                }
                if (!levelDirty[menuLevel]) {
                    int[] bounds = Font.bounds;
                    computePanelBounds(bounds, 35);
                    setClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                }
                if (levelDirty[menuLevel]) {
                    drawFrameLines(35, 0);
                }
                drawSelectedPanelB(35, 9, levelDirty[menuLevel]);
                drawFrameLines(35, 1);
                if (!levelDirty[menuLevel]) {
                    setClipRect(0, 0, 128, 160);
                }
                boolean hasNew = false;
                for (int event = 0; event < events[selection[1]].length; event++) {
                    if (newFlags[event] >= 0) {
                        hasNew = true;
                    }
                }
                if (levelDirty[menuLevel] || hasNew) {
                    drawString(trackInfo[selection[1]][1], 0, 64, 88, 3);
                    boolean showSoftKey = false;
                    boolean canSelect = false;
                    if (events[selection[1]][cursor[menuLevel]] != null) {
                        if (playerLevel >= events[selection[1]][cursor[menuLevel]][2]) {
                            showSoftKey = true;
                            canSelect = true;
                            // Distances are stored metric. The other unit multiplies by 1000 and
                            // divides by 914, so 400 shows as 437.
                            if (useMetric) {
                                drawNumber(events[selection[1]][cursor[menuLevel]][3], 70, 0, 0, 66, 95, 17);
                            } else {
                                drawNumber(events[selection[1]][cursor[menuLevel]][3] * 1000 / 914, 71, 0, 0, 66, 95, 17);
                            }
                            drawString(47, 0, 66, 104, 17);
                            // Records are indexed track * 6 + event, so a track holds at most six
                            // events. A zero record shows "--".
                            int recordIndex = selection[1] * 6 + cursor[menuLevel];
                            if (bestRecords[recordIndex] != 0) {
                                int eventType = events[selection[1]][cursor[menuLevel]][0];
                                fonts[0].currentPalette = 1;
                                // Types 2 and 3 keep their best value in a form drawn as a time,
                                // and the other types as a plain number.
                                if (eventType != 2 && eventType != 3) {
                                    drawNumber(bestRecords[recordIndex], 65, 0, 0, 66, 113, 17);
                                } else {
                                    drawTime(bestRecords[recordIndex], 0, 66, 113, 17, false, 0);
                                }
                            } else {
                                drawText("--", 0, 66, 113, 17);
                            }
                        } else {
                            showSoftKey = true;
                            canSelect = false;
                            drawString(52, 0, 66, 104, 17);
                            drawText(ResourceManager.getString(22) + " " + events[selection[1]][cursor[menuLevel]][2], 0, 66, 113, 17);
                            sprites[1].drawFrame(graph, 12, 64, 98, 0);
                        }
                        selectionEnabled = canSelect;
                    }
                    drawSelectedPanel(showSoftKey, canSelect);
                    itemCount = 6;
                    sprites[1].drawFrame(graph, 6, 64, 25, 0);
                    // Event icons start at x 14 and are 25 pixels apart. A locked event shows
                    // frame 8 of sprites[1], and an unlocked one its type frame from sprites[3].
                    int iconX = 14;
                    for (int event = 0; event < events[selection[1]].length; event++) {
                        if (events[selection[1]][event] != null) {
                            Font icon;
                            int frame;
                            if (playerLevel < events[selection[1]][event][2]) {
                                icon = sprites[1];
                                frame = 8;
                            } else {
                                int eventType = events[selection[1]][event][0];
                                if (event == cursor[menuLevel]) {
                                    sprites[3].currentPalette = 0;
                                } else {
                                    sprites[3].currentPalette = 1;
                                }
                                icon = sprites[3];
                                frame = 0 + eventType;
                            }
                            icon.drawFrame(graph, frame, iconX, 25, 0);
                            if (event == cursor[menuLevel]) {
                                sprites[1].drawFrame(graph, 7, iconX, 25, 0);
                            }
                            if (newFlags[event] >= 0) {
                                int frames = sprites[1].frameCount(2);
                                sprites[1].drawAnimFrame(graph, 2, frameCounter % frames, iconX, 25, 0);
                            }
                        } else {
                            tempList[event] = (byte) event;
                        }
                        iconX += 25;
                    }
                }
                drawCaption(eventTypeTitles[events[selection[1]][cursor[menuLevel]][0]], 64, 35);
                // The medal sprite palette is the stored medal minus one, since 0 in medals means
                // none.
                int medalIndex = selection[1] * 6 + cursor[menuLevel];
                if (medals[medalIndex] != 0) {
                    Font medal = sprites[9];
                    medal.currentPalette = medals[medalIndex] - 1;
                    drawSprite(graph, medal, 0, 112, 121, 0);
                }
                levelDirty[menuLevel] = false;
                // A confirmed event of type 5 first goes to the wager screen. Any other opens the
                // child menu directly.
                if (moveMenuCursor(menuLevel, events[selection[1]].length, 5, 7, true)) {
                    selection[2] = (byte) cursor[menuLevel];
                    if (events[selection[1]][selection[2]][0] == 5) {
                        setScreen(35);
                    } else {
                        selectChild(0);
                    }
                }
                if (key[14] < 0) {
                    pauseClock2();
                }
                break;
            }
            // Car shop. confirmLevel, one level above the list, holds the yes/no row of the
            // purchase dialog.
            case 29: {
                int confirmLevel = menuLevel + 1;
                // After an interruption an open dialog returns with its first row selected.
                if (interrupted && step > 0) {
                    cursor[confirmLevel] = 0;
                }
                if (needsRedraw) {
                    setClipRect(0, 0, 128, 160);
                    if (screenEntered) {
                        cursor[menuLevel] = selection[0];
                        // On entry newFlags gets 0 for each car whose bit is set in newCarMask and
                        // 1 for the others, and the screen starts browsing.
                        for (int car = 0; car < carCount; car++) {
                            if ((newCarMask >> car & 1) == 1) {
                                newFlags[car] = 0;
                            } else {
                                newFlags[car] = 1;
                            }
                        }
                        step = 0;
                    }
                    levelDirty[menuLevel] = true;
                    scrollStep = 0;
                    setMessageCode(32);
                    drawStatusBar(false);
                }
                colorIndex = carSetup[cursor[menuLevel]][0];
                // A locked car is drawn in its sprite's last palette and cannot be chosen. An
                // unlocked car shows its paint swatches.
                boolean unlocked = (unlockedCars >> cursor[menuLevel] & 1) == 1;
                if (needsRedraw || levelDirty[menuLevel] && step == 0) {
                    if (!levelDirty[menuLevel]) {
                        sprites[0].prepareFrame(0);
                        int height = sprites[0].frameHeight(0);
                        setClipRect(0, sprites[1].frameHeight(1) + 50 + sprites[0].frameHeight(0) / 2 - height / 2, 128, height);
                    }
                    drawFrameLines(50, 0);
                }
                if (needsRedraw || step == 0) {
                    if (!levelDirty[menuLevel]) {
                        int[] bounds = Font.bounds;
                        computePanelBounds(bounds, 50);
                        setClipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                        drawCarPanel();
                    } else {
                        int top = 50 + sprites[1].frameHeight(1) + 1;
                        setClipRect(0, top, 128, 160 - top);
                        drawCarPanel();
                        setClipRect(0, 0, 128, 160);
                    }
                    drawFrameLines(50, 1);
                    drawCaption(carInfo[cursor[menuLevel]][1], 64, 50);
                    setClipRect(0, 0, 128, 160);
                }
                Font carSprite = sprites[carSprites[cursor[menuLevel]]];
                if (levelDirty[menuLevel]) {
                    if (!unlocked) {
                        carSprite.currentPalette = carSprite.paletteCount - 1;
                    } else {
                        carSprite.currentPalette = colorIndex;
                        // Swatches are 4 pixels square at x 115, starting at y 98 and 8 pixels
                        // apart. The current colour gets a white frame and the others a grey one.
                        int swatchY = 98;
                        for (int color = 0; color < carColors[cursor[menuLevel]].length; color++) {
                            graph.setColor(carColors[cursor[menuLevel]][color]);
                            fillClippedRect(115, swatchY, 4, 4);
                            graph.setColor(0);
                            graph.drawRect(115, swatchY, 4, 4);
                            if (color == colorIndex) {
                                graph.setColor(16777215);
                            } else {
                                graph.setColor(8947848);
                            }
                            graph.drawRect(114, swatchY - 1, 6, 6);
                            swatchY += 8;
                        }
                    }
                    sprites[carSprites[cursor[menuLevel]]].drawFrame(graph, 0, 64, 125, 0);
                    // The price is shown only for a car that is unlocked but not yet bought.
                    if (unlocked && (ownedCars >> cursor[menuLevel] & 1) != 1) {
                        ResourceManager.getString(27);
                        drawString(27, 0, 64, 92, 3);
                        drawNumber(carPrices[cursor[menuLevel]], 65, 0, 0, 64, 125, 3);
                    }
                    if (carInfo[cursor[menuLevel]][2] == 1) {
                        drawString(262, 0, 16, 36, 3);
                    } else {
                        sprites[4].drawFrame(graph, carInfo[cursor[menuLevel]][2], 16, 36, 0);
                    }
                    boolean canSelect;
                    if (unlocked) {
                        canSelect = true;
                        drawCarStats(73, 25, cursor[menuLevel]);
                    } else {
                        canSelect = false;
                        sprites[1].drawFrame(graph, 12, 64, 130, 0);
                        drawTextOutlined(ResourceManager.getString(24), 0, 73, 25, 17);
                        int lineHeight = fonts[0].metrics[2] + fonts[0].metrics[1];
                        drawString(152 + cursor[menuLevel] - 1, 0, 73, 25 + lineHeight, 17);
                    }
                    drawSelectedPanel(true, canSelect);
                    selectionEnabled = unlocked;
                    levelDirty[menuLevel] = false;
                    needsRedraw = false;
                }
                // Steps 66 and 6 draw their dialog over the car panel each frame. In the no-money
                // dialog the select key is drawn disabled.
                if (step > 0) {
                    graph.setColor(0);
                    fillClippedRect(16, 54, 96, 53);
                    graph.setColor(16777215);
                    graph.drawRect(16, 54, 96, 53);
                    if (step == 66) {
                        drawConfirmDialog(16, 54, 96, 53, carPrices[cursor[menuLevel]], cursor[confirmLevel]);
                    } else if (step == 6) {
                        drawNoMoneyDialog(16, 54, 96, 53);
                        drawSelectedPanel(true, false);
                    }
                }
                if (step == 0) {
                    // Slots 3 and 9 cycle the paint of an unlocked car and wrap at both ends. From
                    // colour 0, going back selects the last colour. The choice is written to
                    // carSetup at once.
                    if (unlocked && key[3] < 0) {
                        colorIndex--;
                        if (colorIndex < 0) {
                            colorIndex = carColors[cursor[menuLevel]].length - 1;
                        }
                        carSetup[cursor[menuLevel]][0] = (byte) colorIndex;
                        levelDirty[menuLevel] = true;
                    } else if (unlocked && key[9] < 0) {
                        colorIndex++;
                        if (colorIndex >= carColors[cursor[menuLevel]].length) {
                            colorIndex = 0;
                        }
                        carSetup[cursor[menuLevel]][0] = (byte) colorIndex;
                        levelDirty[menuLevel] = true;
                    }
                    if (!cursorLocked) {
                        // Moving to another car restores the paint this car had on entry, so
                        // colour browsing does not stick to a car that was not chosen.
                        if (key[5] < 0 || key[7] < 0) {
                            carSetup[cursor[menuLevel]][0] = (byte) savedColor;
                        }
                        // Confirming an owned car selects it and leaves. An affordable car opens
                        // the purchase dialog with row 1 selected, and otherwise the message shows
                        // for 6000.
                        if (moveMenuCursor(menuLevel, carCount, 5, 7, true)) {
                            if ((ownedCars >> cursor[menuLevel] & 1) == 1) {
                                selection[0] = (byte) cursor[menuLevel];
                                pauseClock2();
                            } else if (money >= carPrices[cursor[menuLevel]]) {
                                step = 66;
                                cursor[confirmLevel] = 1;
                            } else {
                                step = 6;
                                messageTimer = 6000;
                            }
                        }
                    }
                    if (key[14] < 0) {
                        carSetup[cursor[menuLevel]][0] = (byte) savedColor;
                        pauseClock2();
                    }
                    break;
                }
                if (step == 66) {
                    // Row 1 sets the car's owned bit, takes its price from money and returns to
                    // browsing. Row 0 and the back key return without buying.
                    if (moveMenuCursor(confirmLevel, 2, 5, 7, true)) {
                        if (cursor[confirmLevel] != 0) {
                            if (cursor[confirmLevel] == 1) {
                                ownedCars |= 1 << cursor[menuLevel];
                                money -= carPrices[cursor[menuLevel]];
                                needsRedraw = true;
                                step = 0;
                            }
                        } else {
                            needsRedraw = true;
                            step = 0;
                        }
                    }
                    if (key[14] < 0) {
                        needsRedraw = true;
                        step = 0;
                    }
                    break;
                }
                // The message closes when its timer runs out or on a confirm or back press.
                if (step == 6) {
                    messageTimer -= frameTime;
                    if (messageTimer <= 0 || key[6] < 0 || key[13] < 0 || key[14] < 0) {
                        needsRedraw = true;
                        step = 0;
                    }
                }
                break;
            }
            // Upgrade categories of the selected car. On entry, unless returning from the upgrade
            // list, the cursor resets and the car setup is synced.
            case 30: {
                if (needsRedraw) {
                    if (previousScreen != 31 && screenEntered) {
                        cursor[menuLevel] = 0;
                        syncCarSetup(selection[0]);
                    }
                    levelDirty[menuLevel] = true;
                    needsRedraw = false;
                    // Count the unlocked upgrades of each category not seen yet.
                    for (int category = 0; category < 8; category++) {
                        newFlags[category] = 0;
                        for (int upgrade = 0; upgrade < upgradeCounts[category]; upgrade++) {
                            if (unlockLevel >= upgradeLevels[category][upgrade]
                                    && (availableUpgrades[selection[0]][category] >> upgrade & 1) == 1
                                    && (seenUpgrades[category] >> upgrade & 1) != 1 && category != 0) {
                                newFlags[category]++;
                            }
                        }
                    }
                    setMessageCode(34);
                    drawStatusBar(false);
                    drawFrameLines(70, 0);
                    Font carSprite = sprites[carSprites[selection[0]]];
                    carSprite.currentPalette = carSetup[selection[0]][0];
                    carSprite.drawFrame(graph, 0, 85, 50, 0);
                    sprites[4].drawFrame(graph, carInfo[selection[0]][2], 30, 35, 0);
                    drawDetailPanel();
                    drawSelectedPanel(true, true);
                }
                // The list scrolls by 24 pixels per unit of scrollStep each frame, and scrollRows
                // draws the rows at the new offset.
                listOffset += scrollStep * 24;
                drawSelectedPanelB(70, 14, true);
                drawFrameLines(70, 1);
                if (levelDirty[menuLevel]) {
                    setClipRect(0, 0, 128, 160);
                    levelDirty[menuLevel] = false;
                }
                scrollRows(menuLevel);
                drawItemButton(10, 115, false, 0, false);
                drawString(upgradeNames[cursor[menuLevel]], 0, 20, 115, 20);
                // Eight categories. Confirming opens the upgrade list for the category under the
                // cursor.
                if (moveMenuCursor(menuLevel, 8, 5, 7, true)) {
                    selectChild(0);
                }
                if (key[14] < 0) {
                    pauseClock2();
                }
                break;
            }
            // Upgrade list for the category chosen one level below. confirmLevel again holds the
            // purchase dialog choice.
            case 31: {
                int categoryLevel = menuLevel - 1;
                int confirmLevel = menuLevel + 1;
                if (needsRedraw) {
                    needsRedraw = false;
                    levelDirty[menuLevel] = true;
                    if (interrupted && step == 66) {
                        cursor[confirmLevel] = 0;
                    }
                    if (screenEntered) {
                        cursor[menuLevel] = 0;
                        step = 0;
                        syncCarSetup(selection[0]);
                    }
                    itemCount = 0;
                    // Only upgrades the car can take are listed. Those above the unlock level are
                    // only flagged in lockedFlags, and the rest go into tempList. On entry the
                    // cursor lands on the upgrade the car has fitted.
                    for (int upgrade = 0; upgrade < upgradeCounts[cursor[categoryLevel]]; upgrade++) {
                        if ((availableUpgrades[selection[0]][cursor[categoryLevel]] >> upgrade & 1) == 1) {
                            if (upgradeLevels[cursor[categoryLevel]][upgrade] > unlockLevel) {
                                lockedFlags[upgrade] = 1;
                            } else {
                                lockedFlags[upgrade] = 0;
                                tempList[itemCount] = (byte) upgrade;
                                if (screenEntered && upgrade == carSetup[selection[0]][cursor[categoryLevel]]) {
                                    cursor[menuLevel] = itemCount;
                                }
                                itemCount++;
                            }
                        }
                    }
                    if (step == 1 && itemCount > carColors[selection[0]].length) {
                        itemCount = (byte) carColors[selection[0]].length;
                    }
                    // On entry each listed upgrade not seen before is marked seen, and newFlags
                    // records it for its row while the list stays open.
                    if (screenEntered) {
                        for (int row = 0; row < newFlags.length; row++) {
                            if (row < itemCount) {
                                if ((seenUpgrades[cursor[categoryLevel]] >> tempList[row] & 1) != 1) {
                                    seenUpgrades[cursor[categoryLevel]] |= 1 << tempList[row];
                                    newFlags[row] = 1;
                                } else {
                                    newFlags[row] = 0;
                                }
                            } else {
                                newFlags[row] = 0;
                            }
                        }
                    }
                    drawStatusBar(false);
                    drawSelectedPanelB(70, 14, true);
                    scrollRows(categoryLevel);
                    drawString(upgradeNames[cursor[categoryLevel]], 0, 20, 115, 20);
                    drawFrameLines(70, 1);
                    drawSelectedPanel(true, true);
                }
                if (levelDirty[menuLevel]) {
                    drawFrameLines(70, 0);
                    Font carSprite = sprites[carSprites[selection[0]]];
                    byte[] setup;
                    // Category 0 shows the paint highlighted in previewSetup, so moving through
                    // colours repaints the car. The other categories draw the fitted setup.
                    if (cursor[categoryLevel] == 0) {
                        setup = previewSetup;
                    } else {
                        setup = carSetup[selection[0]];
                    }
                    carSprite.currentPalette = setup[0];
                    carSprite.drawFrame(graph, 0, 85, 50, 0);
                    sprites[4].drawFrame(graph, carInfo[selection[0]][2], 30, 35, 0);
                    drawDetailPanel();
                    levelDirty[menuLevel] = false;
                }
                setClipRect(0, 0, 128, 160);
                layoutUpgradeList();
                // The list scrolls when its height exceeds four text lines, each line the font's
                // metrics[1] + metrics[2].
                boolean scrollable = listHeight > 4 * (fonts[0].metrics[2] + fonts[0].metrics[1]);
                if (step == 0) {
                    if (scrollable) {
                        drawUpgradeListScrolled();
                    } else {
                        drawUpgradeListPlain();
                    }
                } else if (step == 66) {
                    drawConfirmDialog(21, listY, 104, listHeight, upgradePrices[cursor[categoryLevel]][cursor[menuLevel]], cursor[confirmLevel]);
                } else if (step == 6) {
                    drawNoMoneyDialog(21, listY, 104, listHeight);
                    drawSelectedPanel(true, false);
                }
                if (step == 0) {
                    // Confirming an unbought upgrade outside category 0 asks to buy it or shows
                    // the money message. Confirming paint or an owned upgrade saves, applies
                    // previewSetup to the car and leaves.
                    if (moveMenuCursor(menuLevel, itemCount, 3, 9, scrollable)) {
                        if (cursor[categoryLevel] != 0 && (purchasedUpgrades[selection[0]][cursor[categoryLevel]] >> cursor[menuLevel] & 1) != 1) {
                            if (money >= upgradePrices[cursor[categoryLevel]][cursor[menuLevel]]) {
                                step = 66;
                                cursor[confirmLevel] = 1;
                            } else {
                                step = 6;
                                messageTimer = 6000;
                            }
                        } else {
                            persistData(true);
                            applyCarSetup(selection[0]);
                            pauseClock2();
                        }
                    } else {
                        // While browsing, the highlighted row is kept as the preview of this
                        // category. The back key calls syncCarSetup before leaving, which drops
                        // it.
                        previewSetup[cursor[categoryLevel]] = (byte) cursor[menuLevel];
                    }
                    if (key[14] < 0) {
                        syncCarSetup(selection[0]);
                        pauseClock2();
                    }
                    break;
                }
                if (step == 66) {
                    // Buying applies the preview, takes the price, sets the bought bit for this
                    // row, saves and leaves the list. Declining returns to browsing.
                    if (moveMenuCursor(confirmLevel, 2, 5, 7, true)) {
                        if (cursor[confirmLevel] == 0) {
                            step = 0;
                        } else if (cursor[confirmLevel] == 1) {
                            applyCarSetup(selection[0]);
                            money -= upgradePrices[cursor[categoryLevel]][cursor[menuLevel]];
                            purchasedUpgrades[selection[0]][cursor[categoryLevel]] |= 1 << cursor[menuLevel];
                            persistData(true);
                            pauseClock2();
                        }
                        levelDirty[menuLevel] = true;
                    }
                    if (key[14] < 0) {
                        step = 0;
                        levelDirty[menuLevel] = true;
                    }
                    break;
                }
                if (step == 6) {
                    messageTimer -= frameTime;
                    if (messageTimer <= 0 || key[6] < 0 || key[13] < 0 || key[14] < 0) {
                        step = 0;
                    }
                }
                break;
            }
            // Saves over separate frames. The frame that resets step does nothing else, then step
            // 1 saves and step 2 returns to the main menu after a quick race or to the track map
            // otherwise.
            case 34:
                if (needsRedraw) {
                    needsRedraw = false;
                    step = 0;
                }
                if (step == 1) {
                    persistData(true);
                    step++;
                    break;
                }
                if (step == 2) {
                    setScreen(quickRace ? 16 : 27);
                    break;
                }
                step++;
                break;
            // Wager choice drawn over the event screen. Rows are 10 pixels apart from y 96, and
            // confirming stores the row in selection[3] before opening the next menu.
            case 35:
                if (needsRedraw) {
                    if (screenEntered) {
                        cursor[1] = 0;
                    }
                    setCursorPos(46, 96 + 10 * cursor[0]);
                    needsRedraw = false;
                    levelDirty[1] = true;
                    graph.setColor(0);
                    fillClippedRect(16, 81, 96, 46);
                    graph.setColor(14840883);
                    graph.drawRect(16, 81, 95, 45);
                    fonts[0].currentPalette = 0;
                    drawString(87, 0, 64, 85, 17);
                    fonts[0].currentPalette = 1;
                    for (int row = 0; row < wagerValues.length; row++) {
                        drawNumber(wagerValues[row], 65, 0, 0, 46, 96 + row * 10, 20);
                    }
                }
                drawCursor(43, 99 + cursor[1] * 10);
                drawDetailPanel2();
                graph.setColor(0);
                // Each frame clears the 10-pixel strip left of the rows before drawing the marker,
                // so the previous marker position does not linger.
                fillClippedRect(cursorX - 10, 95, 10, wagerValues.length * 10);
                drawItemButton(cursorX, cursorY, true, 0, false);
                levelDirty[1] = false;
                if (moveMenuCursor(1, wagerValues.length, 3, 9, true)) {
                    selection[3] = (byte) cursor[1];
                    selectChild(0);
                }
                if (key[14] < 0) {
                    setScreen(28);
                }
                break;
            // Results screen. On entry it derives the unlock counts, saves the final progress, and
            // then shows the gains row by row.
            case 36: {
                if (needsRedraw) {
                    setClipRect(0, 0, 128, 160);
                    if (screenEntered) {
                        levelDirty[0] = true;
                        itemCount = -1;
                        step = 0;
                        results[17] = 0;
                        results[16] = 0;
                        results[18] = 0;
                        int oldLevel;
                        // oldLevel is the last threshold below the score before this race. With
                        // thresholds 0, 5, 12, a score of 130000 and a reward of 40000, 90000
                        // passes 50000 but not 120000, so oldLevel is 1.
                        for (oldLevel = 0; oldLevel < levelThresholds.length - 1 && totalScore - results[14] > levelThresholds[oldLevel + 1] * 10000; oldLevel++) {
                        }
                        // Count the upgrades unlocked by the levels gained in this race.
                        for (int level = oldLevel + 1; level <= unlockLevel; level++) {
                            for (int category = 0; category < 8; category++) {
                                for (int upgrade = 0; upgrade < upgradeCounts[category]; upgrade++) {
                                    if (upgradeLevels[category][upgrade] == level) {
                                        results[18]++;
                                    }
                                }
                            }
                        }
                        // Winning a type 5 event unlocks the car numbered one above the chosen
                        // track, if that car exists and is still locked.
                        if (raceMode == 5 && selection[1] + 1 < carCount && (unlockedCars >> selection[1] + 1 & 1) != 1) {
                            unlockedCars |= 1 << selection[1] + 1;
                            results[17]++;
                        }
                        itemCount = -1;
                        needsRedraw = false;
                        // Progress is updated and saved, then level and experience are set back,
                        // so the saved data is already final while the screen animates the gain
                        // from the old values.
                        byte savedLevel = playerLevel;
                        int savedExperience = experience;
                        int savedPending = pendingExperience;
                        updateProgress();
                        persistData(true);
                        playerLevel = savedLevel;
                        experience = savedExperience;
                        pendingExperience = savedPending;
                        returnScreen = quickRace ? 16 : 27;
                        setMessageCode(100);
                    }
                }
                if (levelDirty[0]) {
                    beginOffscreen();
                    setClipRect(0, 0, 128, 160);
                    drawTitleItemsBothKbdAndTouch();
                    graph.setColor(15792376);
                    fillClippedRect(0, 150, 128, 10);
                    graph.setColor(0);
                    drawStatusBar(false);
                    if (step == 1) {
                        if (itemCount > 0) {
                            fonts[0].currentPalette = 0;
                            drawString(115, 0, 4, 26, 20);
                        } else {
                            fonts[0].currentPalette = 0;
                            drawString(116, 0, 64, 26, 17);
                        }
                        drawString(111, 0, 60, 97, 24);
                        drawNumber(results[14], 65, 0, 0, 64, 97, 20);
                    }
                    endOffscreen();
                    messageTimer = 0;
                    levelDirty[0] = false;
                }
                // messageTimer counts up and each 4000 reveals a new row. At frameTime 200 that is
                // one row every 20 frames, and the offscreen buffer gets each row only once.
                messageTimer += frameTime;
                int row = messageTimer / 4000;
                if (step == 0) {
                    if (row < resultRows.length && itemCount != row) {
                        beginOffscreen();
                        itemCount = (byte) row;
                        fonts[0].currentPalette = 0;
                        drawString(resultRows[row][0], 0, 10, 26 + row * 12, 20);
                        drawNumber(results[resultRows[row][2]], 65, 0, 0, 118, 26 + row * 12, 24);
                        if (resultRows[row][1] > 0) {
                            fonts[0].currentPalette = 1;
                            drawNumber(results[resultRows[row][1]], 69, 0, 0, 114 - Font.width, 26 + row * 12, 24);
                        }
                        endOffscreen();
                    }
                    flushOffscreen();
                    // Hand out the experience gained one point per frame.
                    if (row >= resultRows.length + 1 && pendingExperience > 0 && playerLevel < levelExperience.length) {
                        pendingExperience--;
                        if (pendingExperience >= 0) {
                            experience = experience + 1;
                        } else {
                            experience = experience + (1 + pendingExperience);
                        }
                        // A level up subtracts the experience that level needed, raises the level,
                        // and adds the events that become available at the new level to
                        // results[16].
                        byte needed = levelExperience[playerLevel];
                        if (experience >= needed) {
                            if (playerLevel < levelExperience.length) {
                                experience -= needed;
                                playerLevel++;
                                for (int track = 0; track < events.length; track++) {
                                    for (int event = 0; event < events[track].length; event++) {
                                        if (events[track][event][2] == playerLevel) {
                                            results[16]++;
                                        }
                                    }
                                }
                            } else {
                                experience = levelExperience[levelExperience.length - 1];
                                pendingExperience = 0;
                            }
                        }
                    }
                    if (playerLevel >= levelExperience.length) {
                        pendingExperience = 0;
                    }
                    if (row >= resultRows.length + 1 && pendingExperience <= 0) {
                        drawOptionRow(121, true);
                    }
                    drawStatusBar(playerLevel < levelExperience.length);
                    // The screen continues only after all rows plus one period, with no experience
                    // left, and on a confirm press. It then lists the non-zero unlock counts for
                    // cars, events and upgrades.
                    if (key[6] >= 0 && key[13] >= 0 || row < resultRows.length + 1 || pendingExperience > 0) {
                        break;
                    }
                    itemCount = 0;
                    if (results[17] > 0) {
                        tempList[itemCount] = 17;
                        itemCount++;
                    }
                    if (results[16] > 0) {
                        tempList[itemCount] = 16;
                        itemCount++;
                    }
                    if (results[18] > 0) {
                        tempList[itemCount] = 18;
                        itemCount++;
                    }
                    step = 1;
                    levelDirty[0] = true;
                    break;
                }
                // Unlock lines appear one per 4000. The line for results index n uses string 113 +
                // n - 16, so events use 113, cars 114 and upgrades 115. A drawn line is set to -1
                // so it gets a check mark.
                if (row < itemCount && tempList[row] != -1) {
                    beginOffscreen();
                    fonts[0].currentPalette = 0;
                    drawNumber(results[tempList[row]], -1, 0, 0, 30, 45 + row * 12, 20);
                    drawString(113 + tempList[row] - 16, 0, 30 + Font.width + 4, 45 + row * 12, 20);
                    tempList[row] = -1;
                    endOffscreen();
                }
                flushOffscreen();
                setClipRect(0, 0, 128, 160);
                for (int line = 0; line < itemCount; line++) {
                    if (tempList[line] == -1) {
                        drawCheckMark(10, 48 + line * 12);
                    }
                }
                // The prompt blinks every 16 frames once all lines are out, and any key then
                // leaves through advanceScreen after dropping the buffer.
                if (row >= itemCount && (frameCounter >> 4 & 1) == 0) {
                    drawString(0, 0, 64, 107, 17);
                }
                if (hasHeldKey() && step > 0 && row >= itemCount) {
                    offscreenImage = null;
                    offscreenGraphics = null;
                    advanceScreen();
                }
                break;
            }
            // Quick race: counts the leading tracks whose first event is within the unlock level
            // and picks one of them at random, always with event 0.
            case 37: {
                quickRace = true;
                int trackLimit;
                for (trackLimit = 0; trackLimit < trackCount && events[trackLimit][0][2] <= unlockLevel; trackLimit++) {
                }
                selection[1] = (byte) ResourceManager.random(0, trackLimit);
                selection[2] = 0;
                setScreen(38);
                break;
            }
            // Switches from menu music to sound 8 when sound is on, takes the race mode from the
            // event type, and goes through screen 13 to the race loader.
            case 38:
                drawOptionRow(10, true);
                drawOptionRow(10, false);
                if (soundMode != 0) {
                    ResourceManager.stopSound(0);
                    ResourceManager.playSound(8);
                }
                raceMode = events[selection[1]][selection[2]][0];
                ResourceManager.getString(trackInfo[selection[1]][1]);
                setScreenAndSaveReturn(13, 39);
                break;
            // Race loading. Each frame runs loadRaceStep for the current step and moves on. Menu
            // images are released on the first step so the race data has room.
            case 39:
                if (needsRedraw) {
                    step = 0;
                    setClipRect(0, 0, 128, 160);
                    graph.setColor(0);
                    fillClippedRect(0, 0, 128, 160);
                    graph.drawImage(loadingImage, 0, 160, 36);
                    fonts[0].currentPalette = 0;
                    drawTextOutlined(wrapText(hintText, 0, 108), 0, 124, 90, 10);
                }
                if (step == 0) {
                    releaseMenuImages();
                    menuBackground = null;
                }
                drawProgressBar(64, 15, step, 26, needsRedraw);
                needsRedraw = false;
                // When loadRaceStep reports no more work, the countdown starts and all race
                // results are cleared.
                if (!loadRaceStep(step++)) {
                    setScreen(49);
                    for (int index = 0; index < results.length; index++) {
                        results[index] = 0;
                    }
                }
                break;
            // After a race: a win goes to the results screen, a loss in a normal race goes back to
            // the track map, and anything else goes to the main menu, always through loading
            // screen 12.
            case 40: {
                releaseMenuImages();
                int nextScreen;
                if (raceWon) {
                    nextScreen = 36;
                } else if (raceFinished && !quickRace) {
                    nextScreen = 27;
                } else {
                    nextScreen = 16;
                }
                setScreenAndSaveReturn(12, nextScreen);
                musicPending = true;
                needsRedraw = true;
                break;
            }
            // Resumes the paused race, unless an interruption is still pending, in which case the
            // pause menu stays.
            case 41:
                if (interrupted) {
                    setScreen(42);
                    clearKeyStates();
                    break;
                }
                resumeClock();
                setScreen(pausedScreen);
                clearKeyStates();
                break;
            // Pause menu over a faded copy of the race scene. Rows 2 and 3 show the sound and unit
            // settings next to their label.
            case 42:
                if (needsRedraw) {
                    updateCamera();
                    drawScene();
                    fadeScreen(0);
                    if (menuReset || screenEntered) {
                        cursor[0] = 0;
                    }
                    levelDirty[0] = true;
                    needsRedraw = false;
                    ResourceManager.stopAllSounds();
                }
                if (levelDirty[0]) {
                    setClipRect(0, 0, 128, 160);
                    drawDialog(7, dialogStyle, 15, 16);
                    for (int row = 0; row < 7; row++) {
                        if (row == cursor[0]) {
                            graph.setColor(highlightColor);
                            graph.fillRect(15, 20 + 15 * row, 98, 14);
                            graph.setColor(0);
                            graph.drawRect(15, 20 + 15 * row, 97, 13);
                        }
                        int valueText = -1;
                        if (row == 2) {
                            valueText = soundMode == 0 ? 9 : 10;
                        } else if (row == 3) {
                            valueText = useMetric ? 59 : 60;
                        }
                        if (valueText == -1) {
                            drawString(pauseMenuItems[row], 0, 64, 20 + 15 * row + 7, 3);
                        } else {
                            drawText(ResourceManager.getString(pauseMenuItems[row]) + ResourceManager.getString(valueText), 0, 64,
                                    20 + 15 * row + 7, 3);
                        }
                    }
                    levelDirty[0] = false;
                }
                // The highlighted row 2 toggles sound through handleToggle(0), whose result
                // decides the redraw. Row 3 toggles the units and is redrawn every frame it is
                // selected.
                if (cursor[0] == 2) {
                    levelDirty[0] = handleToggle(0);
                }
                if (cursor[0] == 3) {
                    levelDirty[0] = handleToggle(1);
                    levelDirty[0] = true;
                }
                // Rows 1, 5 and 6 all open the yes/no dialog, which reads cursor[0] to know what
                // to confirm. Row 4 opens help and row 0 resumes.
                if (moveMenuCursor(0, pauseMenuItems.length, 3, 9, true)) {
                    switch (cursor[0]) {
                        case 0:
                            setScreen(41);
                            break;
                        case 1:
                            setScreen(43);
                            break;
                        case 4:
                            setScreen(45);
                            break;
                        case 5:
                            setScreen(43);
                            break;
                        case 6:
                            setScreen(43);
                            break;
                        default:
                            break;
                    }
                }
                if (key[14] < 0) {
                    setScreen(41);
                }
                break;
            // Yes/no dialog for the pause actions, with "no" selected first. The back key or "no"
            // returns to the pause menu.
            case 43:
                if (needsRedraw) {
                    updateCamera();
                    drawScene();
                    fadeScreen(7171437);
                    cursor[1] = 0;
                    levelDirty[1] = true;
                    needsRedraw = false;
                }
                if (levelDirty[1]) {
                    setClipRect(0, 0, 128, 160);
                    int top = drawDialog(3, dialogStyle, 15, 16);
                    top += 7;
                    drawString(11, 0, 64, top + 1, 3);
                    top += 15;
                    for (int row = 0; row < 2; row++) {
                        if (row == cursor[1]) {
                            drawHighlightBar(top - 7, row, highlightColor);
                        }
                        drawString(row == 0 ? 12 : 13, 0, 64, top + 15 * row, 3);
                    }
                    levelDirty[1] = false;
                }
                if (key[14] < 0) {
                    setScreen(42);
                    break;
                }
                // On "yes" the race result is cleared. Row 5 leaves through screen 40, which then
                // goes to the main menu, row 6 exits the game, and row 1 restarts the race at the
                // countdown.
                if (moveMenuCursor(1, 2, 3, 9, true)) {
                    if (cursor[1] == 0) {
                        setScreen(42);
                    } else {
                        raceWon = false;
                        raceFinished = false;
                        if (cursor[0] == 5) {
                            enterMenu(0);
                            setScreen(40);
                        } else if (cursor[0] == 6) {
                            setScreen(0);
                        } else if (cursor[0] == 1) {
                            restartRace();
                            setScreen(49);
                        }
                    }
                }
                break;
            // Offered after a lost race, with the second row preselected. Row 0 leaves through
            // screen 40, and row 1 restarts and goes back to the countdown.
            case 44:
                if (needsRedraw) {
                    ResourceManager.stopSound(0);
                    updateCamera();
                    drawScene();
                    fadeScreen(7171437);
                    cursor[1] = 1;
                    levelDirty[1] = true;
                    needsRedraw = false;
                }
                if (levelDirty[1]) {
                    setClipRect(0, 0, 128, 160);
                    int top = drawDialog(3, dialogStyle, -1, 16);
                    top += 7;
                    drawString(41, 0, 64, top, 3);
                    top += 15;
                    for (int row = 0; row < 2; row++) {
                        if (row == cursor[1]) {
                            drawHighlightBar(top - 7, row, highlightColor);
                        }
                        drawString(row == 0 ? 12 : 13, 0, 64, top + 15 * row, 3);
                    }
                    levelDirty[1] = false;
                }
                if (moveMenuCursor(1, 2, 3, 9, true)) {
                    if (cursor[1] == 0) {
                        setScreen(40);
                    } else {
                        restartRace();
                        setScreen(49);
                    }
                }
                break;
            // Two-page help: page 0 is string 17 and page 1 the race hint. The dialog height
            // follows the number of lines after wrapping to 117 pixels.
            case 45:
                if (needsRedraw) {
                    if (screenEntered) {
                        cursor[1] = 0;
                    }
                    levelDirty[1] = true;
                    needsRedraw = false;
                }
                if (levelDirty[1]) {
                    String text = wrapText(cursor[1] == 0 ? ResourceManager.getString(17) : hintText, 0, 117);
                    int lines = 1;
                    for (int index = 0; index < text.length(); index++) {
                        if (text.charAt(index) == '\n') {
                            lines++;
                        }
                    }
                    updateCamera();
                    needsRedraw = true;
                    drawScene();
                    needsRedraw = false;
                    fadeScreen(7171437);
                    setClipRect(0, 0, 128, 160);
                    int top = drawDialog(lines, dialogStyle, 15, cursor[1] < 1 ? 14 : -1);
                    drawTextOutlined(text, 0, 64, top + 15 * lines / 2, 3);
                    levelDirty[1] = false;
                }
                // Confirm goes from page 0 to page 1. Back steps to page 0, and on page 0 it
                // closes the help.
                if ((key[6] < 0 || key[13] < 0) && cursor[1] < 1) {
                    cursor[1]++;
                    levelDirty[1] = true;
                }
                if (key[14] < 0) {
                    if (cursor[1] > 0) {
                        levelDirty[1] = true;
                        cursor[1]--;
                    } else {
                        closeHelp();
                    }
                }
                break;
            // Race frame. Drawing is clipped to the area from y 20 to 132, and the full screen is
            // reset only for overlays.
            case 46:
                graph.setClip(0, 20, 128, 112);
                // With cheats on, slot 10 ends the race with a winning result for each mode, and
                // slot 8 toggles the position overlay.
                if (cheatsEnabled) {
                    if (key[10] < 0) {
                        player.lap = lapCount + 1;
                        reward = 20000;
                        if (raceMode != 0 && raceMode != 3) {
                            if (raceMode != 5 && raceMode != 2) {
                                if (raceMode == 1) {
                                    hits = 10;
                                } else if (raceMode == 4) {
                                    Racer.targets[0][0] = 0;
                                }
                            } else {
                                position = 0;
                            }
                        } else {
                            position = (byte) ResourceManager.random(0, 3);
                        }
                    }
                    if (key[8] < 0) {
                        debugOverlay = !debugOverlay;
                    }
                }
                // A race ends when the player has passed the last lap, or in mode 4 when slow
                // motion is over and the first target counter is at or below 0.
                raceFinished = player.lap > lapCount || raceMode == 4 && slowMotionTimer <= 0 && Racer.targets[0][0] <= 0;
                // Slow motion runs the race at a third of the speed: frameTime 200 becomes 66.
                // When it ends the scene is fully redrawn.
                if (slowMotionTimer > 0) {
                    slowMotionTimer -= frameTime;
                    if (slowMotionTimer <= 0) {
                        needsRedraw = true;
                        slowMotion = false;
                    } else {
                        frameTime /= 3;
                        slowMotion = true;
                    }
                }
                updatePhysics();
                // Flag 0x80 is set on the single frame when the clock drops through 12000, since
                // the clock was at or above 12000 before this frame's subtraction.
                if (!slowMotion && raceClock > 0) {
                    raceClock -= frameTime;
                    if (raceClock + frameTime >= 12000 && raceClock < 12000) {
                        eventFlags |= 0x80;
                    }
                }
                // Shake decays by 200 * frameTime / 4096 per frame, so about 9 at frameTime 200,
                // and stops at 0.
                if (shakeAmount > 0) {
                    shakeAmount -= 200 * frameTime >> 12;
                    if (shakeAmount < 0) {
                        shakeAmount = 0;
                    }
                }
                updateRacers(frameTime);
                if (eventPending) {
                    eventPending = false;
                }
                updateCamera();
                // The camera eases toward the target for its mode by the share of the 6000
                // transition still left. At 3000 left, a distance of 400 with target 280 becomes
                // 280 + 120 / 2 = 340.
                if (cameraTransition > 0) {
                    cameraTransition -= frameTime;
                    if (cameraTransition < 0) {
                        cameraTransition = 0;
                    }
                    int target = cameraDistances[player.cameraMode];
                    cameraDistance = target + (cameraDistance - target) * cameraTransition / 6000;
                    target = cameraPitches[player.cameraMode];
                    cameraPitch = target + (cameraPitch - target) * cameraTransition / 6000;
                    target = cameraFovs[player.cameraMode];
                    cameraFov = target + (cameraFov - target) * cameraTransition / 6000;
                }
                // The win rule depends on the mode: first place for type 5, at least 6 hits for
                // type 1, an empty target counter for type 4, and one of the top three places
                // otherwise.
                if (raceFinished) {
                    raceWon = false;
                    if (raceMode == 5) {
                        raceWon = position == 0;
                    } else if (raceMode == 1) {
                        raceWon = hits >= 6;
                    } else if (raceMode != 0 && raceMode != 3) {
                        if (raceMode == 4) {
                            raceWon = Racer.targets[0][0] <= 0;
                        } else if (raceMode == 3) {
                            raceWon = position <= 2;
                        } else if (raceMode == 2) {
                            raceWon = position <= 2;
                        }
                    } else {
                        raceWon = position <= 2;
                    }
                    // Placed wins show the overlay frame 3 - place, so first place shows frame 3.
                    // In type 1 the hits give the place: 10 for first, 8 for second and 6 for
                    // third.
                    if (raceWon && raceMode != 4) {
                        int place = position;
                        if (raceMode == 1) {
                            if (hits >= 10) {
                                place = 0;
                            } else if (hits >= 8) {
                                place = 1;
                            } else if (hits >= 6) {
                                place = 2;
                            }
                        }
                        Racer.overlaySprite.drawFrame(graph, 1 + (2 - place), 64, 80, 0);
                    }
                    graph.setColor(0);
                    for (int lineY = 73; lineY < 87; lineY += 2) {
                        fillClippedRect(0, lineY, 128, 1);
                    }
                    drawText(ResourceManager.getString(raceWon ? 39 : raceMode == 5 ? 44 : 40), 0, 64, 78, 3);
                    // The outcome is settled only once the player has stopped. The jingle plays on
                    // the first stopped frame, while finishTimer is still 0.
                    if (player.speed == 0) {
                        int jingle = raceWon ? 1 : 2;
                        if (finishTimer == 0L) {
                            ResourceManager.playSound(jingle);
                        }
                        // Past 20000 of stopped time the reward is added. Money from rewardTable
                        // rows counts in thousands, and experience goes to pendingExperience for
                        // the results screen to hand out.
                        if (finishTimer > 20000L || finishTimer > 40000L) {
                            int medal = 0;
                            rewardCalculation: {
                                if (raceMode == 5) {
                                    if (raceWon) {
                                        reward += wagerValues[selection[3]];
                                        reward += rewardTable[5][selection[1]][1] * 1000;
                                        results[13] = wagerValues[selection[3]];
                                        results[0] = 10000;
                                        medal = 0;
                                        pendingExperience = rewardTable[5][selection[1]][0];
                                    } else {
                                        medal = 3;
                                        results[13] = 0;
                                        results[0] = 0;
                                    }
                                } else if (raceMode == 1) {
                                    results[13] = 0;
                                    results[0] = 0;
                                    medal = 3;
                                    if (hits >= 10) {
                                        reward += rewardTable[1][0][1] * 1000;
                                        pendingExperience = rewardTable[1][0][0];
                                        results[0] = 10000;
                                        medal = 0;
                                    } else if (hits >= 8) {
                                        reward += rewardTable[1][1][1] * 1000;
                                        pendingExperience = rewardTable[1][1][0];
                                        results[0] = 5000;
                                        medal = 1;
                                    } else if (hits >= 6) {
                                        reward += rewardTable[1][2][1] * 1000;
                                        pendingExperience = rewardTable[1][2][0];
                                        results[0] = 2500;
                                        medal = 2;
                                    }
                                } else if (raceMode == 0) {
                                    results[0] = 0;
                                    results[13] = 0;
                                    if (position < 3) {
                                        reward += rewardTable[0][position][1] * 1000;
                                        pendingExperience = rewardTable[0][position][0];
                                        results[0] = placeBonus[position];
                                        results[13] = 0;
                                    }
                                    medal = position;
                                } else if (raceMode == 4) {
                                    results[0] = 0;
                                    if (raceWon) {
                                        reward += rewardTable[4][selection[1]][1] * 1000;
                                        pendingExperience = rewardTable[4][selection[1]][0];
                                        results[13] = rewardTable[4][selection[1]][1] * 1000;
                                        medal = 0;
                                    } else {
                                        medal = Racer.targets[0][0] <= Racer.targets[0][1] ? 1
                                                : Racer.targets[0][0] < Racer.targets[0][1] ? 2 : 3;
                                    }
                                } else {
                                    int tableIndex;
                                    if (raceMode == 3) {
                                        if (!raceWon) {
                                            break rewardCalculation;
                                        }
                                        reward += rewardTable[3][position][1] * 1000;
                                        tableIndex = 3;
                                    } else {
                                        if (raceMode != 2 || !raceWon) {
                                            break rewardCalculation;
                                        }
                                        reward += rewardTable[2][position][1] * 1000;
                                        tableIndex = 2;
                                    }
                                    pendingExperience = rewardTable[tableIndex][position][0];
                                    results[0] = placeBonus[position];
                                    medal = position;
                                }
                            }
                            // A win adds the reward to score and money, each capped at 9999999,
                            // updates the record and medal for this event, and goes to the exit
                            // screen. A loss opens the retry dialog.
                            if (raceWon) {
                                totalScore += reward;
                                money += reward;
                                results[14] = reward;
                                if (totalScore > 9999999) {
                                    totalScore = 9999999;
                                }
                                if (money > 9999999) {
                                    money = 9999999;
                                }
                                // Type 2 keeps the highest bestValue, and type 3 keeps the lowest
                                // time, with 0 meaning no time yet. Every other type keeps the
                                // highest reward.
                                int recordIndex = selection[1] * 6 + selection[2];
                                if (raceMode == 2) {
                                    if (bestRecords[recordIndex] < bestValue) {
                                        bestRecords[recordIndex] = bestValue;
                                    }
                                } else if (raceMode == 3) {
                                    if (bestRecords[recordIndex] == 0 || bestRecords[recordIndex] > results[20]) {
                                        bestRecords[recordIndex] = results[20];
                                    }
                                } else if (bestRecords[recordIndex] < reward) {
                                    bestRecords[recordIndex] = reward;
                                }
                                // Only medals 0 to 2 are kept. A stored medal is replaced only
                                // when none exists or the new one is better, that is smaller.
                                if (medal <= 2) {
                                    int medalIndex = selection[1] * 6 + selection[2];
                                    if (medals[medalIndex] == 0 || medals[medalIndex] > medal + 1) {
                                        medals[medalIndex] = (byte) (medal + 1);
                                    }
                                }
                                setScreen(40);
                                break;
                            }
                            setScreen(44);
                            break;
                        }
                        finishTimer += (long) frameTime;
                    }
                }
                // In type 3 the race time is tracked every frame until the finish, so results[20]
                // holds the final time for the record.
                if (raceMode == 3 && !raceFinished) {
                    results[20] = getRaceTime();
                }
                drawStage(0, 0);
                if (slowMotion) {
                    setClipRect(0, 0, 128, 160);
                    drawBanner(ResourceManager.getString(messageId), 10);
                    drawSlowMotionHud();
                } else {
                    drawScene();
                }
                if (slowMotion) {
                    drawRank();
                }
                needsRedraw = false;
                if (cheatsEnabled && debugOverlay) {
                    setClipRect(0, 0, 128, 160);
                    graph.setColor(0);
                    graph.fillRect(0, 0, 128, 12);
                    graph.setColor(16711680);
                    graph.drawString("seg: " + player.segment + " x,y: " + player.posX + "," + player.posY, 0, 0, 0);
                }
                if ((frameCounter & 7) == 0) {
                }
                break;
            // Runs after a race incident. After 14000 of transition the racers reset, the screen
            // fades to black for 400, and play continues through screen 50.
            case 47:
                updateFinish();
                transitionTimer += frameTime;
                updateCamera();
                if (transitionTimer >= 14000) {
                    drawStage(0, 0);
                    key[6] = 0;
                    raceTimer = 0;
                    Racer.resetAll();
                    transitionDone = false;
                    fadeTimer = 400;
                    setScreenAndSaveReturn(50, 46);
                    // A rival that is still racing and within 10000 of the player is moved to
                    // follow the player, so it stays in the race after the reset.
                    if (rival.active && !rival.finished && rival.state != 3 && rival.state != 2
                            && Math.abs(player.distanceTo(rival)) < 10000) {
                        rival.syncTo(player, 10240);
                        rival.waitTime = 0;
                    }
                    // In type 5, a reset before lap 2 adds 30 bonus time and shows bonus message
                    // 15.
                    if (raceMode == 5 && player.lap < 2) {
                        bonusTime += 30;
                        showBonus(15);
                    }
                }
                if (transitionDone) {
                    drawStage(0, 0);
                    startFade(45);
                }
                break;
            case 49: {
                // Start sequence: camera sweep, then the countdown while the player revs the engine.
                graph.setClip(0, 20, 128, 112);
                introTimer += frameTime;
                Racer.updateAll(frameTime);
                int countdownFrame = -1;
                // Stages change every 2400 after the 6000 sweep: 8400, 10800, 13200 and 15600. The
                // stage is taken from introTimer, so a long frame can skip straight to a later
                // stage.
                if (introTimer > 6000) {
                    step = 1;
                }
                if (introTimer > 8400) {
                    step = 2;
                }
                if (introTimer > 10800) {
                    step = 3;
                }
                if (introTimer > 13200) {
                    step = 4;
                }
                if (introTimer > 15600) {
                    step = 5;
                }
                switch (step) {
                    case 0: {
                        cameraDistance = 280;
                        // The sweep eases the camera from 1080 to 280 on a squared curve in 12-bit
                        // fixed point. At introTimer 3000, remaining is 2048, eased is 1024, and
                        // the distance is 280 + 200 = 480.
                        int remaining = 4096 - (introTimer << 12) / 6000;
                        int eased = remaining * remaining >> 12;
                        cameraDistance += 800 * eased >> 12;
                        player.cameraMode = 0;
                        if (introTimer > 6000) {
                            step++;
                        }
                        break;
                    }
                    case 1:
                        cameraDistance = 280;
                        if (introTimer > 8400) {
                            step++;
                        }
                        break;
                    case 2:
                        cameraDistance = 280;
                        countdownFrame = 1;
                        if (introTimer > 10800) {
                            step++;
                        }
                        break;
                    case 3:
                        cameraDistance = 280;
                        countdownFrame = 2;
                        if (introTimer > 13200) {
                            step++;
                        }
                        break;
                    case 4:
                        player.cameraMode = 1;
                        countdownFrame = 3;
                        if (introTimer > 15600) {
                            step++;
                        }
                        break;
                    case 5: {
                        countdownFrame = -1;
                        player.speed = 0;
                        // launchValue between 1280 and 1536 maps to 2048 to 4096 and earns a start
                        // boost of a quarter of maxBoost. Since (1280 - 1024) * 8 = 2048, anything
                        // outside that band gets no boost.
                        int launch = (launchValue - 1024 << 12) / 512;
                        if (launch >= 2048 && launch <= 4096) {
                            startBoost = maxBoost / 4;
                            eventFlags |= 0x80000;
                        }
                        if (raceMode == 3) {
                            startStopwatch();
                        }
                        setScreen(46);
                        clearKeyStates();
                        eventFlags |= 0x40000;
                        break;
                    }
                    default:
                        break;
                }
                updateCamera();
                player.speed = 0;
                drawScene();
                graph.setClip(0, 0, 128, 160);
                if (introTimer >= 6000 && introTimer < 8400) {
                    drawString(0, 0, 64, 81, 17);
                }
                if (countdownFrame != -1) {
                    Racer.overlaySprite.drawFrame(graph, countdownFrame, 64, 80, 0);
                }
                int oldSpeed = player.speed;
                int topSpeed = player.stats[1];
                int revTarget;
                // Holding slot 6 or 3 revs toward 150% of the car's stats[1] speed. Otherwise the
                // target is 0.
                if (key[6] <= 0 && key[3] <= 0) {
                    revTarget = 0;
                } else {
                    player.accelerate(frameTime);
                    revTarget = topSpeed * 150 / 100;
                }
                // Speed moves toward the target by min(frameTime * 3, 4096) / 4096 of the gap. At
                // frameTime 200 that is 600 / 4096, about 15% per frame.
                player.speed = player.speed + (Math.min(Math.max(frameTime * 3, 0), 4096) * (revTarget - player.speed) >> 12);
                // Flag 0x20000 marks revs rising through the top speed, and 0x40000 marks them
                // falling back below it.
                if (oldSpeed < topSpeed && player.speed >= topSpeed) {
                    eventFlags |= 0x20000;
                    break;
                }
                if (oldSpeed >= topSpeed && player.speed < topSpeed) {
                    eventFlags |= 0x40000;
                }
                break;
            }
            // Black fade. When fadeTimer runs out the player is placed back at its lap, segment
            // and lateral position with the last value 0, its finish, flip and penalty state is
            // cleared, the racers restart, and the screen moves on.
            case 50:
                graph.setColor(0);
                graph.setClip(0, 0, 128, 160);
                graph.fillRect(0, 0, 128, 160);
                fadeTimer -= frameTime;
                if (fadeTimer < 0) {
                    player.reset(player.lap, player.segment, player.posY, 0);
                    restartX = player.posX;
                    player.flipped = false;
                    player.finished = false;
                    player.penalty = 0;
                    Racer.collisionCount = 0;
                    Racer.followIndex = -1;
                    Racer.restart();
                    advanceScreen();
                }
                break;
            default:
                break;
        }
        // Cleared at the end of every frame, whatever the screen, so no flag set during this frame
        // carries into the next.
        frameDrawn = false;
    }
}
