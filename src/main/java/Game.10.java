/*
 * Draws a full-screen menu and name-entry interface, with all its state held in static fields
 * shared between calls, and reads input from keyStates, where a negative entry counts as a pressed
 * key. drawChildSlots draws the selected child of the current menu, as a colour bar under a root
 * parent or as an icon, text and label otherwise, then adds arrow buttons for neighbouring slots.
 * updatePlayerName runs once per frame: it initialises on its first call, then redraws, takes
 * multi-tap letters, deletes, confirms or backs out. drawSlantedBands draws a stair-stepped stack
 * of coloured lines.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends FullCanvas implements Runnable {
    static int[] slotColors;
    static boolean paused = false;
    static Graphics graphics = null;
    static byte[] keyStates;
    static int frameCounter = 0;
    static byte stage;
    static boolean needsRedraw;
    static String playerName;
    static boolean flagCheatUnused = false;
    static int[] childIndex;
    static int currentMenu;
    static byte[] inputState;
    static int[][] labelIds;
    static int[][] itemOffsets;
    static byte[][] backupStates;
    static int[][] faceIndices;
    static byte[] flags;
    static byte[] effectBuffer;
    static byte columnCount;
    static int offsetX;
    static int curFrame;
    static int blinkTimer = 0;
    static int lastTime;
    static int curTime;
    static SpriteSheet[] elements;
    static SpriteSheet[] fonts;
    // characters cycled through by repeated presses of each digit key
    static char[][] keyLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    static int lastKeyIndex;
    static int letterIndex;
    /**
     * Frames left in which pressing the same digit again cycles the last letter instead of adding
     * a new one; set to 27 on each letter and counted down once per updatePlayerName call.
     */
    static int keyTimeout;
    static int menuBottom;
    static int menuTop;

    private static void drawChildSlots() {
        int menuIndex = currentMenu - 1;
        // The slot counts as root when the parent menu's selection is 0; it then gets a colour bar
        // instead of an icon and label.
        boolean root  = childIndex[menuIndex] == 0;
        int sel       = childIndex[currentMenu];
        int bw        = 104;
        int bh        = 4;

        // Equals menuBottom + menuTop / 2; for example menuBottom 40 and menuTop 20 give 50.
        int cy = ((menuBottom << 1) + menuTop) / 2;

        if (root) {
            offsetX    = 23;
            int bx     = offsetX + 4;
            int by     = ((menuBottom << 1) + menuTop + 3) / 2 - bh + 1;
            // Because bx is always 27 here, fillW is always 104 - 12 = 92.
            int fillW  = bw - (bx - 21) * 2;
            graphics.setColor(faceIndices[inputState[0]][sel]);
            fillClippedRect(bx, by, fillW, bh);
            graphics.setColor(0);
            graphics.drawRect(bx, by, fillW, bh);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(bx - 1, by - 1, fillW + 2, bh + 2);
        } else {
            if (flags[sel] == 1) {
                int frame = frameCounter % elements[1].frameCount(1);
                int iw    = elements[1].frameWidth(15);
                elements[1].drawFrame(graphics, 1, frame, 33 - (iw >> 1), cy, 0);
            }
            // Bit sel of the stored byte for this parent entry; the scrolled text is drawn only
            // when that bit is clear.
            boolean unlocked = ((backupStates[inputState[0]][childIndex[menuIndex]] >> sel) & 1) == 1;
            if (!unlocked) {
                drawScrolledText(itemOffsets[childIndex[menuIndex]][sel], 65, 0, 0, 124, cy, 10);
            }
            drawStringById(labelIds[childIndex[menuIndex]][childIndex[currentMenu]], 0, 43, cy, 6);
        }

        // An arrow is shown toward a neighbouring slot only if that slot exists and its
        // effectBuffer entry is not 1; direction 0 sits at menuBottom and direction 2 at
        // menuBottom + menuTop.
        if (sel != 0 && effectBuffer[sel - 1] != 1) {
            offsetX    = 62;
            curFrame   = menuBottom;
            drawItemButton(offsetX, curFrame, false, 0, false);
        }
        if (sel < columnCount - 1 && effectBuffer[sel + 1] != 1) {
            offsetX    = 62;
            curFrame   = menuBottom + menuTop;
            drawItemButton(offsetX, curFrame, false, 2, false);
        }
    }

    private static void updatePlayerName() {
        // Stage 0 sets up entry once, and the increment keeps later calls from repeating it.
        if (stage == 0) {
            lastKeyIndex = -1;
            letterIndex  = -1;
            keyTimeout   = 0;
            if (flagCheatUnused) {
                selectChild(0);
                return;
            }
            playerName = new String(TextStore.getText(23));
            stage++;
            // fall through into first frame
        }

        if (needsRedraw) {
            elements[1].drawImage(graphics, 9, 64, 0, 0);
            needsRedraw          = false;
            fonts[0].currentPalette = 0;
            drawStringById(29, 0, 64, 30, 17);
            drawStringById(30, 0, 64, 55, 17);
        }

        boolean drawFirst  = true;
        boolean drawSecond = playerName.length() > 0;

        drawOptionRows(drawFirst, drawSecond);

        { int iw = elements[1].frameWidth(10); elements[1].drawImage(graphics, 10, 64 - iw / 2, 40, 0); }
        if (playerName.length() > 0) {
            fonts[0].measureText(playerName, -1, -1);
            // The shift binds more loosely than the subtraction, so this is (128 - width) / 2; a
            // width of 40 gives x = 44.
            int   tw  = 128 - SpriteSheet.textWidth >> 1;
            String base = playerName.substring(0, playerName.length() - 1);
            fonts[0].currentPalette = 0;
            // While a letter can still be cycled, the last character blinks, hidden for 5 of every
            // 10 frames.
            if (keyTimeout > 0 && frameCounter % 10 < 5) {
                if (base.length() > 0) {
                    drawText(base, 0, tw, 42, 20);
                }
            } else {
                drawText(playerName, 0, tw, 42, 20);
            }
        }

        if (keyTimeout > 0) keyTimeout--;

        if (keyStates[13] < 0 && playerName.length() > 0) {
            flagCheatUnused = true;
            // Any exception from loadStage is ignored, and the child is selected anyway.
            try { loadStage(true); } catch (Exception e) {}
            selectChild(0);
        }

        // Keys 2 to 10 map to keyLetters rows 0 to 8; the break means only the first pressed key
        // is handled in a frame.
        for (int k = 0; k < 9; k++) {
            if (keyStates[2 + k] < 0) {
                // A repeat press of the same key inside the timeout removes the last character so
                // the next letter replaces it; pressing row 1 twice gives "A", then "B".
                if (k == lastKeyIndex && keyTimeout > 0) {
                    letterIndex = (letterIndex + 1) % keyLetters[lastKeyIndex].length;
                    playerName = playerName.substring(0, playerName.length() - 1);
                } else if (playerName.length() < 7) {
                    lastKeyIndex = k;
                    letterIndex  = 0;
                }
                // The name is capped at 7 characters; a new key pressed on a full name changes
                // nothing.
                if (playerName.length() < 7) {
                    playerName  = playerName + keyLetters[lastKeyIndex][letterIndex];
                    keyTimeout  = 27;
                }
                break;
            }
        }

        if (keyStates[12] < 0 && playerName.length() > 0) {
            playerName = playerName.substring(0, playerName.length() - 1);
            if (playerName.length() == 0) needsRedraw = true;
            // Clearing the timeout makes the next digit press start a new letter.
            keyTimeout = 0;
        }

        if (keyStates[14] < 0) {
            goBackMenu();
            playerName = null;
        }
    }

    /**
     * Each of the numBands lines is startAlpha pixels long and one pixel left of and below the one
     * before, so colors needs at least numBands entries.
     */
    private static void drawSlantedBands(int startX, int startY, int startAlpha, int numBands, int[] colors) {
        for (int i = 0; i < numBands; i++) {
            graphics.setColor(colors[i]);
            graphics.drawLine(startX, startY, startX + startAlpha, startY);
            startX--;
            startY++;
        }
    }

}
