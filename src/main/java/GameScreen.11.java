/*
 * Draws several per-frame menu and result screens of a MIDP game canvas: stage details with a
 * rotating outline, an end-of-round tally of counted-up values, a level progress bar with a
 * level-up popup, a paged showcase of unlocked content, and multi-tap name entry. Each draw method
 * follows one pattern: when helpOpen (or a dirty flag) is set, static parts are painted once
 * between pushBuffer and popBuffer, and on every call drawBackground is followed by the animated
 * overlay. Input is read from keyState, where a negative entry counts as a press. Shared static
 * fields such as cheatTable, cheatLevel, lastSaveTime, cheatCode and cheatIndex carry each
 * screen's progress from one frame to the next. Screens hand over through setScreen, openSubmenu,
 * goBack and openMainMenu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
  private static int[][] itemData;
  private static int[][] itemStats;
  static final int[][] defaultFlags;
  private static int[][] buttonMap;
  static Graphics graphics;
  /**
   * Per-key input bytes; this code treats a value below zero as pressed, for example indices 15,
   * 18 or 6 to confirm and 19 to go back.
   */
  static byte[] keyState;
  private static int frameCounter;
  static long keyMask;
  private static int screenId;
  private static int currentLevel;
  private static boolean helpOpen;
  private static int frameStep;
  private static int[] cursorPos;
  private static boolean menuDirty;
  private static boolean[] dirty;
  private static int menuDepth;
  static byte[] selection;
  static int gameState;
  private static boolean hasBonus;
  static int[] counters;
  private static boolean inMenu;
  private static int[] labelKeys;
  private static int[] iconIds;
  private static int[][] itemNames;
  private static byte[][][] frameData2;
  private static int[][][] eventInfo;
  private static int level;
  private static byte[][] bestRanks;
  private static int[][] bestResults;
  private static boolean levelUp;
  private static boolean canContinue;
  private static long lastSaveTime;
  static int score;
  static int viewWidth;
  static int viewHeight;
  static Sprite[] sprites;
  private static Sprite[] fonts;
  static int horizonY;
  static int cellHeight;
  static byte difficulty;
  static int objectCount;
  static int[] objectX;
  static int[] objectY;
  static byte[] objectTypes;
  static short[] objectOffsetX;
  static short[] objectFlags;
  static int[] stageFlags;
  /**
   * Tally rows as {shown value, target value}, filled by drawHighScores; index 0 is shown as-is
   * and rows 1 to 8 take their targets from counters.
   */
  static int[] stageTimes;
  static int[] stageScores;
  static int rank;
  static int animTick;
  private static char[][] keypadChars;
  private static int keypadIndex;
  private static int charIndex;
  private static int cursorBlink;
  private static String enteredName;
  private static int[] levelThresholds;
  private static int[][] fieldInfo;
  private static byte[][] unlockStates;
  private static int[][] cachedImages;
  private static int cheatCode;
  private static int cheatIndex;
  private static int dashTimer;
  private static int cheatMax;
  private static int bonusPoints;
  private static int barWidth;
  private static boolean audioReady;
  private static int cheatMode;
  private static int[][] cheatTable;
  /**
   * Set once the tally has finished counting, so the next confirm press leaves the screen instead
   * of skipping the count-up.
   */
  private static boolean cheatActive;
  /**
   * Bit mask for the tally: bit n means row n still needs its label drawn, and bit n+16 means its
   * value still needs redrawing; -1 sets every bit.
   */
  private static int cheatLevel;

/**
 * Shows the stage at row index of group selection[1]: an icon strip, the title, a rotating
 * outline, the best result and a rank medal. For a locked stage it shows an unlock hint instead.
 */
private static void drawStageInfo(int index) {
      byte group = selection[1];
      // Static layer is repainted on open or when the current menu depth is marked dirty; the flag
      // is cleared afterwards so this happens once.
      if (helpOpen || dirty[menuDepth]) {
         pushBuffer();
         drawInfoPanel(graphics, Resources.getString(165), 4, 11, 74, Resources.getString(2), unlockStates[group][index] == 0?null:Resources.getString(1), true, true);
         sprites[34].draw(graphics, 8, 104, 31, 0);
         // A negative selection[4] falls back to model 1 for the preview sprite.
         byte model = selection[4] < 0?(byte)1:selection[4];
         int modelSprite = Catalog.entries[model][1];
         sprites[modelSprite].setVariant(0);
         // The clip stops at y 175 so the large model sprite stays out of the bottom strip, and it
         // is reset to the full 208 square afterwards.
         setClipRect(0, 0, 208, 175);
         sprites[modelSprite].draw(graphics, 0, 0, 218, 0);
         setClipRect(0, 0, 208, 208);
         dirty[menuDepth] = false;
         popBuffer();
      }

      // On screen 33 the frame starts with pushBuffer instead of drawBackground, and the outline
      // and best-result block further down are skipped.
      if(screenId == 33) {
         pushBuffer();
      } else {
         drawBackground();
      }

      int iconX = 36;

      // Icons sit 34 px apart from x 36, so row 2 lands at 104. Locked rows (state 0) show frame
      // 10 of sprite 34. Other rows show their item icon, using variant 0 when selected and 1
      // otherwise.
      for(int row = 0; row < eventInfo[group].length; ++row) {
         int rowType = eventInfo[group][row][0];
         if(unlockStates[group][row] == 0) {
            sprites[34].draw(graphics, 10, iconX, 31, 0);
         } else {
            int iconFrame = itemData[rowType][1];
            if(index == row) {
               sprites[36].setVariant(0);
            } else {
               sprites[36].setVariant(1);
            }

            sprites[36].draw(graphics, iconFrame, iconX, 31, 0);
         }

         if(index == row) {
            sprites[34].draw(graphics, 9, iconX, 31, 0);
         }

         // Unlock state 1 blinks a marker under the icon, visible for 5 of every 10 frames.
         if(unlockStates[group][row] == 1 && frameCounter % 10 < 5) {
            sprites[34].draw(graphics, 25, iconX, 49, 0);
         }

         iconX += 34;
      }

      int selectedType = eventInfo[group][index][0];
      int titleId = unlockStates[group][index] == 0?'\u00e0':itemData[selectedType][0];
      fonts[1].setVariant(1);
      drawLabel(titleId, 1, 104, 76, 17);
      if(unlockStates[group][index] != 0 && screenId != 33) {
         if(menuDirty) {
            int lastX = 0;
            int lastY = 0;
            // Outline points: bits 0-4 of each byte are the radius and the higher bits, minus 1,
            // are the height. Each value is scaled into 12-bit fixed point below.
            byte[] points = frameData2[selection[1]][cursorPos[menuDepth]];

            // rotating perspective outline of the selected stage
            for(int step = 0; step <= 32; ++step) {
               // + binds before <<, so the angle is ((keyMask>>7)+step)*64. Thirty-two steps cover
               // 2048 table entries, a full turn, and step 32 wraps to point 0 through &31 to
               // close the loop.
               int angle = (int)(keyMask >> 7) + step << 6;
               int point = step & 31;
               int radius = ((points[point] & 31) << 12) / 12;
               int height = ((points[point] >> 5) - 1 << 12) >> 3;
               int side = radius * Resources.sinTable[angle & 2047] >> 12;
               // Indexing 512-angle in the 2048-entry sine table gives the cosine, used as depth
               // toward the viewer.
               int depth = radius * Resources.sinTable[512 - angle & 2047] >> 12;
               int elevation = height + (depth >> 2);
               // Perspective: 2^26 divided by (depth + 8.0 in fixed point). At depth 0 scale is
               // 2048, and a side of 4096 gives 2048*4096<<5>>24 = 16, so screenX is 136.
               int scale = 67108864 / (depth + 32768);
               int scaledSide = scale * side;
               int screenX = 120 + (scaledSide << 5 >> 12 >> 12);
               int screenY = 125 - ((scale * elevation << 5) >> 12 >> 12);
               if(step > 0) {
                  // Brightness runs from 2048 to 4096 (half to full) as scale grows. At scale
                  // 2048: 2048*2048*2>>12 = 2048, halved to 1024, giving 3072, so red becomes
                  // 251*0.75, about 188.
                  int brightness = 2048 + (Math.min(Math.max((scale * scale << 1) >> 12, 0), 4096) << 11 >> 12);
                  graphics.setColor((((brightness * 251) >> 12) << 16) + (((brightness * 210) >> 12) << 8) + ((brightness * 45) >> 12));
                  // Three offset lines give a stroke about two pixels thick.
                  graphics.drawLine(lastX, lastY, screenX, screenY);
                  graphics.drawLine(lastX, lastY + 1, screenX, screenY + 1);
                  graphics.drawLine(lastX + 1, lastY, screenX + 1, screenY);
               }

               lastX = screenX;
               lastY = screenY;
            }
         }

         fonts[0].setVariant(0);
         drawText(new StringBuffer().append(eventInfo[group][index][3]).append(Resources.getString(221)).toString(), 0, 123, 145, 17, false);
         // -1 means no recorded result. Type 0 shows a rank string (263 + rank), types 2 to 5 show
         // a time, and type 1 shows a count followed by string 266.
         if(bestResults[group][index] != -1) {
            drawText(Resources.getString(222), 0, 118, 155, 17);
            String result = null;
            if(eventInfo[group][index][0] == 0) {
               result = Resources.getString(263 + bestRanks[group][index]);
            } else if(eventInfo[group][index][0] == 4 || eventInfo[group][index][0] == 3 || eventInfo[group][index][0] == 2 || eventInfo[group][index][0] == 5) {
               result = formatTime((long)bestResults[group][index], 11);
            } else if(eventInfo[group][index][0] == 1) {
               result = (new StringBuffer().append("").append(bestResults[group][index])).append(" ").append(Resources.getString(266)).toString();
            }

            if(result != null) {
               drawText(result, 0, 118, 165, 17, false);
            }
         }
      } else {
         // Reached for a locked stage and also on screen 33. It appends the level that
         // findLevelForScore returns for this stage's fieldInfo value.
         String hint = (new StringBuffer().append(Resources.getString(254))).append(findLevelForScore(fieldInfo[group][index])).toString();
         fonts[0].setVariant(0);
         fonts[0].setVariant(0);
         drawMeasured(wrapText(hint, 0, 120), 0, 114, 120, 17);
      }

      fonts[1].setVariant(1);
      drawLabel(itemStats[group][1], 1, 118, 100, 17);
      if(bestRanks[group][index] != -1) {
         int frameCount = sprites[51].getFrameCount(0);
         // The medal animation plays through and then holds frame 0 for 20 ticks. With 8 frames
         // the cycle is 28 ticks, and ticks 8 to 27 show frame 0.
         int frame = animTick % (frameCount + 20);
         if(frame >= frameCount) {
            frame = 0;
         }

         sprites[51].setVariant(bestRanks[group][index]);
         sprites[51].drawAnimated(graphics, 0, frame, 153, 170, 0);
      }

   }

    // formats milliseconds as mm:ss.hh
    private static String formatTime(long millis, int width) {
      // Example: 83456 ms gives 1 min, 23 s, 45 hundredths, so "01:23.45". Minutes are not capped,
      // so 100 or more prints three digits.
      int minutes = (int)(millis / 60000L);
      int seconds = (int)((millis % 60000L) / 1000L);
      int hundredths = (int)((millis % 1000L)) / 10;
      String text = null;
      text = new StringBuffer().append(minutes < 10?"0":"").append(minutes).toString();
      text = new StringBuffer().append(text).append(":").append(seconds < 10?"0":"").append(seconds).toString();
      text = new StringBuffer().append(text).append(".").append(hundredths < 10?"0":"").append(hundredths).toString();
      return text;
   }

    // formats an amount with spaces between groups of three digits
    private static String formatNumber(int value) {
      String sign = value < 0?"-":"";
      int magnitude = Math.abs(value);
      String digits = "";
      int remaining = magnitude;

      int digitCount;
      // Peels digits off the right. A space goes before each new group of three, except on the
      // first pass where remaining still equals magnitude. The leading digit is left in remaining.
      for(digitCount = 0; remaining >= 10; remaining /= 10) {
         int digit = remaining % 10;
         digits = new StringBuffer().append(digit).append(digitCount % 3 == 0 && remaining != magnitude?" ":"").append(digits).toString();
         ++digitCount;
      }

      // Trace for 1234567: the loop builds "234 567" with 1 left, digitCount is 6, so another
      // space is added and the result is "1 234 567 $". A single digit such as 5 gives "5 $".
      digits = new StringBuffer().append(sign).append(remaining).append(digitCount % 3 == 0 && remaining != magnitude?" ":"").append(digits).append(" $").toString();
      return digits;
   }

    /**
     * End-of-round tally: rows count up one after another toward their targets, then a total line
     * with score appears. Confirm first skips the count, then saves and moves on.
     */
    private static void drawHighScores() {
      if(helpOpen) {
         // Resetting cheatLevel to -1 marks every label and value as needing a draw.
         cheatLevel = -1;
         cheatActive = false;
         lastSaveTime = 0L;
         cheatTable[0][0] = 0;

         for(int row = 1; row <= 8; ++row) {
            cheatTable[row][0] = 0;
            cheatTable[row][1] = counters[buttonMap[row][2]];
         }

         pushBuffer();
         drawInfoPanel(graphics, Resources.getString(172), 15, 11, 62, null, Resources.getString(0), false, false);
         int titleId = 262;
         int titleY = 45;
         if(hasBonus) {
            titleId = 261;
            // Outside game states 1, 4 and 5 a rank label is shown; ranks 1 and 2 use font variant
            // 0. The title then moves up from y 45 to 30.
            if(gameState != 4 && gameState != 5 && gameState != 1) {
               int rankValue = rank;
               fonts[2].getFrameWidth(rankValue + 136);
               int variant = 1;
               if(rankValue == 1 || rankValue == 2) {
                  variant = 0;
               }

               fonts[2].setVariant(variant);
               drawLabel(rankValue + 298, 2, 104, 51, 17);
               titleY = 30;
            }
         }

         fonts[1].setVariant(0);
         drawText(Resources.getString(titleId), 1, 104, titleY, 17);
         popBuffer();
      }

      drawBackground();
      fonts[0].setVariant(0);
      fonts[1].setVariant(2);

      for(int row = 0; row < 10; ++row) {
         // Row 9 only takes part in game state 5 with the bonus flag.
         if(row != 9 || gameState == 5 && hasBonus) {
            // Labels go into the buffer once and their bit is cleared, so later frames keep them
            // without redrawing.
            if((cheatLevel & 1 << row) != 0) {
               pushBuffer();
               drawLabelImage(row + 302, 0, 20, 70 + row * 12, 20, false);
               popBuffer();
               cheatLevel &= ~(1 << row);
            }

            if((cheatLevel & 1 << row + 16) != 0) {
               drawText(formatNumber(cheatTable[row][0]), 1, 188, 70 + row * 12, 24);
            }

            // Passes one twentieth of the row's target (500 gives 25). The loop stops at the first
            // row for which advanceClamped returns false, so lower rows start only after the rows
            // above.
            if(!advanceClamped(cheatTable[row], cheatTable[row][1] / 20)) {
               break;
            }

            // The row's current value goes into the buffer and its redraw bit is cleared.
            pushBuffer();
            drawText(formatNumber(cheatTable[row][0]), 1, 188, 70 + row * 12, 24);
            popBuffer();
            cheatLevel &= ~(1 << row + 16);
         }

         // Getting to index 9 without a break means every earlier row let the loop continue, so
         // the tally is finished.
         if(row == 9) {
            cheatActive = true;
         }
      }

      if(cheatActive) {
         fonts[1].setVariant(0);
         drawText(Resources.getString(228), 1, 20, 187, 20);
         drawText(formatNumber(score), 1, 188, 187, 24);
      }

      if(keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
         // Second press: save, then go to screen 36 if cheatMax is positive, else to screen 37
         // with the showcase page and scroll reset.
         if(cheatActive) {
            saveState();
            if(cheatMax > 0) {
               setScreen(36);
            } else {
               setScreen(37);
               cheatCode = 0;
               cheatIndex = 0;
            }
         } else {
            // First press: each row's advanceClamped gets 0 and the tally is marked finished.
            for(int row = 0; row < 10; ++row) {
               advanceClamped(cheatTable[row], 0);
            }

            cheatActive = true;
         }
      }

   }

    /**
     * Level progress screen: shows the points gained (cheatMax) and animates a bar toward the
     * level threshold. A level-up popup runs on the lastSaveTime countdown, then the game saves
     * and goes to screen 37.
     */
    private static void drawRoundEnd() {
      int offset = 0;
      // With model 2 the score block is shifted 35 px right to leave room for the model sprite.
      if(selection[4] == 2) {
         offset = 35;
      }

      if(helpOpen || levelUp) {
         levelUp = false;
         pushBuffer();
         lastSaveTime = 0L;
         // On open the bar animation is armed (audioReady) and cheatMode, which is also the model
         // sprite's x, starts at 0.
         cheatMode = 0;
         audioReady = true;
         drawInfoPanel(graphics, Resources.getString(172), 15, 11, 62, null, Resources.getString(0), false, true);
         if(selection[4] != 2) {
            int titleY = 45;
            if(gameState != 4 && gameState != 5 && gameState != 5 && gameState != 1) {
               int rankValue = rank;
               fonts[2].getFrameWidth(rankValue + 136);
               int variant = 1;
               if(rankValue == 1 || rankValue == 2) {
                  variant = 0;
               }

               fonts[2].setVariant(variant);
               drawLabel(rankValue + 298, 2, 104, 51, 17);
               titleY = 30;
            }

            fonts[0].setVariant(1);
            drawText(Resources.getString(261), 0, 104, titleY, 17);
         } else {
            fonts[0].setVariant(1);
            drawMeasured(wrapText(Resources.getText(287), 0, 208), 0, 104, 60, 17);
            setClipRect(0, 0, 208, 175);
            sprites[31].setVariant(0);
            sprites[31].draw(graphics, 0, cheatMode, 198, 0);
            setClipRect(0, 0, 208, 208);
         }

         fonts[0].setVariant(1);
         drawLabel(285, 0, offset + 104, 80, 17);
         // cheatMax is drawn as separate digit glyphs (135 + digit) with 6 px gaps, centred on 208
         // plus the offset.
         int hundreds = cheatMax / 100;
         int tens = cheatMax % 100 / 10;
         int ones = cheatMax % 10;
         int hundredsWidth = fonts[2].getFrameWidth(hundreds + 135);
         int tensWidth = fonts[2].getFrameWidth(tens + 135);
         int onesWidth = fonts[2].getFrameWidth(ones + 135);
         fonts[2].setVariant(1);
         int startX;
         if(hundreds > 0) {
            startX = (208 - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + offset;
            fonts[2].draw(graphics, hundreds + 135, startX, 95, 0);
         } else {
            startX = (208 - (tensWidth + onesWidth + 6) >> 1) + offset;
            // With no hundreds digit, width -6 cancels the gap so the tens digit starts at startX.
            hundredsWidth = -6;
         }

         int tensX = startX + hundredsWidth + 6;
         int onesX = tensX + tensWidth + 6;
         fonts[2].draw(graphics, tens + 135, tensX, 95, 0);
         fonts[2].draw(graphics, ones + 135, onesX, 95, 0);
         // The plus sign is placed 6 px left of the first digit.
         drawText("+", 2, startX - 6, 100, 24);
         popBuffer();
      }

      drawBackground();
      // Capped at 29 so that levelThresholds[barLevel] stays within 29.
      int barLevel = level < 30?level:29;
      // Bar length is the share of the current level span. With thresholds 100 and 200 and
      // dashTimer 150 the target is 104 px.
      int barTarget = 208 * (dashTimer - levelThresholds[barLevel - 1]) / (levelThresholds[barLevel] - levelThresholds[barLevel - 1]);
      graphics.setColor(7639706);
      graphics.fillRect(0, 174, 208, 5);
      graphics.setColor(0);
      graphics.fillRect(1, 175, 206, 3);
      graphics.setColor(6610664);
      graphics.fillRect(1, 175, barWidth - 2, 3);
      if(barWidth < barTarget && audioReady) {
         int frameCount = sprites[34].getFrameCount(0);
         // A spark marks the bar tip while it is still growing.
         sprites[34].drawAnimated(graphics, 0, animTick % frameCount, barWidth, 175, 0);
      }

      // Seven tick marks split the 208 px bar into eight 26 px parts.
      for(int tick = 1; tick < 8; ++tick) {
         graphics.setColor(7639706);
         graphics.fillRect(tick * 26, 175, 1, 3);
      }

      fonts[0].setVariant(0);
      int shownLevel = level < 30?level:29;
      int progress = levelThresholds[shownLevel - 1] + bonusPoints;
      int goal = levelThresholds[shownLevel];
      drawText(new StringBuffer().append(Resources.getString(285)).append(": ").append(progress).append("/").append(goal).toString(), 0, offset + 114, 148, 17);
      if(audioReady) {
         // While animating, once advanceBar reports done and canContinue holds, the level-up popup
         // starts with a countdown of 12288.
         if(advanceBar() && canContinue) {
            audioReady = false;
            lastSaveTime = 12288L;
         }
      } else if(lastSaveTime > 0L) {
         graphics.setColor(0);
         graphics.fillRect(34, 60, 140, 70);
         fonts[0].setVariant(1);
         drawLabel(286, 0, 104, 70, 17);
         // A two-digit level straddles x 104: the tens digit ends at 102 and the ones digit starts
         // at 106.
         if(level >= 10) {
            int tensGlyph = 135 + level / 10;
            int tensX = 104 - fonts[2].getFrameWidth(tensGlyph) - 2;
            fonts[2].draw(graphics, tensGlyph, tensX, 85, 0);
            int onesGlyph = 135 + level % 10;
            fonts[2].draw(graphics, onesGlyph, 106, 85, 0);
         } else {
            int glyph = 135 + level;
            int glyphX = 208 - fonts[2].getFrameWidth(glyph) >> 1;
            fonts[2].draw(graphics, glyph, glyphX, 85, 0);
         }

         // The countdown falls by frameStep. An exact 0 becomes -1, so any negative value ends the
         // screen below.
         lastSaveTime -= (long)frameStep;
         if(lastSaveTime == 0L) {
            lastSaveTime = -1L;
         }
      }

      // A press finishes the bar through updateLevelProgress and advanceBar. Once the animation
      // has stopped, and unless model 2 has cheatMode below -9, it only cuts a running popup
      // short.
      if(keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
         updateLevelProgress();
         advanceBar();
         if(!audioReady && (selection[4] != 2 || cheatMode >= -9)) {
            if(lastSaveTime > 0L) {
               lastSaveTime = -1L;
            }
         } else {
            // Otherwise the animation stops, and the popup starts if canContinue is set; if not,
            // the screen exits at once.
            cheatMode = -9;
            audioReady = false;
            if(canContinue) {
               lastSaveTime = 12288L;
            } else {
               lastSaveTime = -1L;
            }
         }
      }

      // Exit path: unlocks are checked and the game saved before switching, and the showcase page
      // and scroll are reset.
      if(lastSaveTime < 0L) {
         checkUnlockLevels();
         saveState();
         setScreen(37);
         cheatCode = 0;
         cheatIndex = 0;
      }

   }

    private static void openMainMenu() {
      // Resources refresh when counts[0] is below 7.
      if(Resources.counts[0] < 7) {
         Resources.refresh();
      }

      setScreen(16);
      // When not already in a menu, the entry menu depends on Input: 25 when it is active and
      // complete, 24 when only active, and 0 otherwise. Then submenu 1 opens.
      if(!inMenu) {
         if(Input.isActive() && Input.isComplete()) {
            enterMenu(25);
         } else if(Input.isActive()) {
            enterMenu(24);
         } else {
            enterMenu(0);
         }

         openSubmenu(1);
      }

   }

    /**
     * Showcase of newly unlocked content, with page cheatCode from 0 to 4 and each page listing
     * cachedImages[cheatCode]. It shows three entries from cheatIndex, and confirm moves to the
     * next page; after page 4 it opens the main menu.
     */
    private static void drawItemList2() {
      if(helpOpen) {
         pushBuffer();
         drawInfoPanel(graphics, Resources.getString(245), 15, 11, 62, null, Resources.getString(183), false, true);
         fonts[1].setVariant(1);
         drawText(Resources.getString(255), 1, 104, 32, 17);
         // The header text for the page is string 256 + cheatCode.
         drawMeasured(wrapText(Resources.getString(256 + cheatCode), 1, 208), 1, 104, 50, 17);
         popBuffer();
      }

      if(cachedImages == null) {
         openMainMenu();
      } else if(cachedImages[cheatCode] == null) {
         if(cheatCode == 4) {
            openMainMenu();
         } else {
            ++cheatCode;
            cheatIndex = 0;
         }
      } else {
         drawBackground();
         String text = null;
         int textX = 0;
         int textY = 0;
         int anchor = 0;
         int spriteId = 0;
         int frame = 0;
         int spriteX = 0;
         int spriteY = 0;
         int shown = 0;
         int total = 0;

         // A list ends at its first -1 or at the array's end. total counts every entry, while
         // shown counts only the visible ones that set the row y.
         for(int entry = 0; entry < cachedImages[cheatCode].length && cachedImages[cheatCode][entry] != -1; ++entry) {
            if(entry >= cheatIndex && entry < cheatIndex + 3) {
               // each entry packs the owner index in the high half and the item index in the low half
               int owner = cachedImages[cheatCode][entry] >> 16;
               int item = cachedImages[cheatCode][entry] & '\uffff';
               // Page 0: a single centred item name and icon. Page 1: owner name and item name
               // with icon rows 30 px apart. Page 2: a flag's sprite and text. Page 3: owner
               // label, item name and its number. Page 4: a catalog model centred by its frame
               // width.
               if(cheatCode == 0) {
                  text = Resources.getString(itemStats[item][1]);
                  spriteId = 35;
                  frame = itemStats[item][4];
                  spriteX = 94;
                  textX = 104;
                  textY = 75;
                  anchor = 17;
                  spriteY = 95;
               } else if(cheatCode == 1) {
                  String ownerName = Resources.getString(itemStats[owner][1]);
                  text = (new StringBuffer().append(ownerName)).append("\n").append(Resources.getString(itemData[item][0])).toString();
                  textX = 80;
                  textY = 83 + shown * 30;
                  anchor = 20;
                  spriteId = 36;
                  frame = itemData[item][1];
                  spriteX = 50;
                  spriteY = textY - 6;
               } else if(cheatCode == 2) {
                  text = Resources.getString(defaultFlags[item][3]);
                  textX = 104;
                  textY = 123;
                  anchor = 17;
                  spriteId = defaultFlags[item][2];
                  frame = 0;
                  spriteX = 104;
                  spriteY = 120;
               } else if(cheatCode == 3) {
                  String ownerName = Resources.getString(labelKeys[owner]);
                  text = (new StringBuffer().append(ownerName)).append("\n").append(Resources.getString(itemNames[owner][item])).append(" ").append(item).toString();
                  textX = 80;
                  textY = 83 + shown * 30;
                  anchor = 20;
                  spriteId = 36;
                  frame = iconIds[owner];
                  spriteX = 50;
                  spriteY = textY - 3;
               } else if(cheatCode == 4) {
                  text = Resources.getString(Catalog.entries[item][0]);
                  textX = 104;
                  textY = 75;
                  anchor = 17;
                  spriteId = Catalog.entries[item][1];
                  frame = 0;
                  spriteX = (208 - sprites[spriteId].getFrameWidth(0)) >> 1;
                  spriteY = 210;
               }

               fonts[0].setVariant(1);
               fonts[0].setVariant(0);
               if(cheatCode == 0) {
                  fonts[1].setVariant(0);
                  // Page 0 draws its name in font 1 at a fixed y of 114 instead of textY.
                  drawText(text, 1, textX, 114, anchor);
               } else {
                  drawText(text, 0, textX, textY, anchor);
               }

               setClipRect(0, 0, 208, 208);
               // Except on page 0, the sprite is clipped at y 174 to stay above the bottom strip.
               if(cheatCode != 0) {
                  setClipRect(0, 0, 208, 174);
               }

               sprites[spriteId].draw(graphics, frame, spriteX, spriteY, 0);
               setClipRect(0, 0, 208, 208);
               ++shown;
            }

            ++total;
         }

         // Arrows appear when entries are hidden above or below the three-entry window.
         if(cheatIndex > 0) {
            sprites[49].draw(graphics, 6, 104, 70, 2);
         }

         if(cheatIndex + 3 < total) {
            sprites[49].draw(graphics, 6, 104, 170, 0);
         }

         if(keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
            if(cheatCode == 4) {
               openMainMenu();
            } else {
               ++cheatCode;
               cheatIndex = 0;
            }
         }

         // Keys 11 and 3 scroll up. Keys 12 and 9 scroll down only when neither up key is held,
         // and only while entries remain below.
         if(keyState[11] >= 0 && keyState[3] >= 0) {
            if(keyState[12] < 0 || keyState[9] < 0) {
               if(cheatIndex + 3 < total) {
                  ++cheatIndex;
               }
            }
         } else if(cheatIndex > 0) {
            --cheatIndex;
         }
      }

   }

    /**
     * Name entry with a phone keypad: up to 8 characters, a blinking pending character, backspace,
     * save and back.
     */
    private static void drawNameEntry() {
      if(helpOpen) {
         keypadIndex = -1;
         charIndex = -1;
         cursorBlink = 0;
         // If a name already exists the screen is skipped: submenu 0 opens from level 16,
         // otherwise goBack is called.
         if(enteredName != null && enteredName.length() > 0) {
            if(currentLevel == 16) {
               openSubmenu(0);
            } else {
               goBack();
            }

            return;
         }

         enteredName = new String();
         pushBuffer();
         sprites[34].draw(graphics, 11, 104, 0, 0);
         fonts[1].setVariant(1);
         drawMeasured(wrapText(Resources.getString(170), 1, 198), 1, 104, 45, 3);
         sprites[34].draw(graphics, 26, 104, 70, 0);
         fonts[1].setVariant(1);
         drawMeasured(wrapText(Resources.getString(297), 1, 198), 1, 104, 120, 17);
         popBuffer();
      }

      drawBackground();
      if(enteredName.length() > 0) {
         fonts[1].measure(enteredName, 0, enteredName.length());
         fonts[1].setVariant(1);
         // The name is centred using the width that the measure call leaves in
         // Sprite.measuredWidth.
         int nameX = 208 - Sprite.measuredWidth >> 1;
         String committed = enteredName.substring(0, enteredName.length() - 1);
         // the character still being cycled blinks
         if(cursorBlink > 0 && frameCounter % 10 < 5) {
            if(committed.length() > 0) {
               drawText(committed, 1, nameX, 70, 20);
            }
         } else {
            drawText(enteredName, 1, nameX, 70, 20);
         }
      }

      String leftLabel = Resources.getString(2);
      // The right label appears only once there is something to save.
      String rightLabel = enteredName.length() > 0?Resources.getString(1):null;
      drawMessagesAt(leftLabel, rightLabel, 0);
      if(cursorBlink > 0) {
         --cursorBlink;
      }

      // Save failures are ignored and the menu still opens.
      if(keyState[18] < 0 && enteredName.length() > 0) {
         try {
            saveState();
         } catch (Exception ignored) {
            ;
         }

         openSubmenu(0);
      }

      // multi-tap entry: pressing the same key again within the blink time cycles its characters
      for(int key = 0; key < 9; ++key) {
         // Keypad keys sit at keyState 2 to 10, which are keypadChars rows 0 to 8. Only the first
         // pressed key each frame is handled.
         if(keyState[key + 2] < 0) {
            // Same key within 27 frames: the last character is removed and replaced by the next
            // one in that row, wrapping round. Pressing row 0 twice gives keypadChars[0][1].
            if(key == keypadIndex && cursorBlink > 0) {
               charIndex = (charIndex + 1) % keypadChars[keypadIndex].length;
               enteredName = enteredName.substring(0, enteredName.length() - 1);
            } else if(enteredName.length() < 8) {
               keypadIndex = key;
               charIndex = 0;
            }

            if(enteredName.length() < 8) {
               enteredName = (new StringBuffer().append(enteredName)).append(keypadChars[keypadIndex][charIndex]).toString();
               cursorBlink = 27;
            }
            break;
         }
      }

      // Key 13 without key 5 deletes the last character and ends the blink, so the next press
      // starts a new character.
      if(keyState[13] < 0 && keyState[5] >= 0 && enteredName.length() > 0) {
         enteredName = enteredName.substring(0, enteredName.length() - 1);
         cursorBlink = 0;
      }

      if(keyState[19] < 0) {
         goBack();
         // Clearing the name makes the next open start empty instead of skipping the screen.
         enteredName = null;
      }

   }

}
