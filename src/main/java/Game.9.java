/*
 * Draws the menu and garage screens of a game on a 128x160 canvas, keeping all of its state in
 * static fields. Drawing goes through the static graphics field, which beginOffscreen can point at
 * a cached image until endOffscreen restores it. Most screens fill the space between a header
 * (sprites[1] frame 1) and a bottom bar (sprites[1] frame 2), clipping content to that gap and
 * then resetting the clip to the full screen. Input comes from keyStates, where a negative entry
 * triggers an action. Car figures come from carSpecs, scaled by upgrade levels before display.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
  static int[] workValues;
  static int[] tempValues;
  static int[][] softKeyLabels;
  static int[] extraValues;
  static int[] storedValues;
  static int[] cachedValues;
  static boolean auxFlag = false;
  static int[] savedValues;
  static int[] spareValues;
  /**
   * Current drawing target; beginOffscreen swaps it for offscreenGraphics and endOffscreen puts it
   * back.
   */
  static Graphics graphics = null;
  static DirectGraphics directGraphics = null;
  /**
   * Indexed by key; processInput and runSelectionScreen act when an entry is below zero.
   */
  static byte[] keyStates;
  static byte[] auxBytes;
  static byte[] spareBytes;
  static int frameCounter = 0;
  /**
   * Masked with 0x1FF to give a 0 to 511 animation phase for RaceCar.drawAnimated.
   */
  static long animTime = 0L;
  static int stage2;
  static byte stage;
  static boolean menuDirty;
  static boolean spareFlag;
  static String statusSuffix;
  /**
   * Elapsed time per frame; it drives both tickTimer's countdown and the easing in scrollRows.
   */
  static int frameDelta;
  static Graphics offscreenGraphics;
  static Image offscreenImage;
  /**
   * Holds the on-screen Graphics while drawing is redirected; null at all other times.
   */
  static Graphics savedGraphics = null;
  static Image titleImage;
  static Image iconImage;
  static int auxCounter;
  static int[] menuCursor;
  static int currentMenu;
  static int softKeySet;
  static byte[] selection;
  static int auxIndex;
  static int auxOffset;
  static int[] slotFrames;
  static int[][] itemLabels;
  static int[][] itemCosts;
  static int[] carStats;
  static int[] upgradeStats;
  static byte[][] carStatLevels;
  static byte[] upgradeLevels;
  static byte[][] ownedItems;
  static int[][] carColors;
  static short[][] carSpecs;
  static byte[] slotHighlights;
  static byte[] slotFlags;
  static byte[] itemEquipped;
  static byte slotCount;
  static int scrollOffset;
  static int cursorX;
  static int cursorY;
  static int blinkTimer = 0;
  /**
   * -1 means tickTimer is still counting blinkTimer down; 0 and above is a step count.
   */
  static int blinkStep = -1;
  static boolean metricUnits;
  static int difficulty;
  static int auxValue;
  static int score;
  static int progress;
  static int auxState;
  static byte level = 1;
  static int auxTotal;
  static int auxMark;
  static int auxLimit;
  static int auxSize;
  static int auxSlot;
  static SpriteSheet[] sprites;
  static SpriteSheet[] fonts;
  static Image bandImage;
  static int bandVariant;
  static int messageCode;
  static int progressColor;
  static int barX;
  static int panelHeight;
  /**
   * Per-level targets, used as the divisor for the progress bar width in drawStatusBar.
   */
  static byte[] levelGoals;

  private static void drawOptionRows(boolean showFirst, boolean showSecond) {
    fonts[0].currentPalette = 0;
    // Stages 16, 23, 19 and 20 keep the strip behind the soft-key labels uncleared. Stage 21
    // passes this test, so its taller strip below is filled in the same colour.
    if ((stage2 != 16) && (stage2 != 23) && (stage2 != 19) && (stage2 != 20))
    {
      graphics.setColor(15792376);
      fillClippedRect(0, 151, 128, 9);
    }

    if (stage2 == 21)
    {
      fillClippedRect(0, 149, 128, 11);
    }

    if (showFirst)
    {
      drawOptionRow(softKeyLabels[softKeySet][1], false);
    }

    if (showSecond)
    {
      drawOptionRow(softKeyLabels[softKeySet][2], true);
    }

  }

  /**
   * flag false puts the label on the right: sprite frame 4 at x 128, text at x 118 with anchor 40
   * (RIGHT|BOTTOM in Graphics terms). flag true uses frame 5 at x 0, text at x 11 with anchor 36
   * (LEFT|BOTTOM). Label id 10 draws nothing.
   */
  private static void drawOptionRow(int row, boolean flag) {
    boolean bool = !flag;

    if (row == 10) {
      return;
    }

    int frame;
    int textX;
    int anchor;
    if (bool) {
      frame = 4;
      textX = 118;
      anchor = 40;
    } else {
      frame = 5;
      textX = 11;
      anchor = 36;
    }

    sprites[0].drawFrame(graphics, frame, bool ? 128 : 0, 160, 0);
    drawStringById(row, 0, textX, 159, anchor);

  }

  private static void drawTitleScreen() {
    // Loaded lazily from resource "/5". Failures are swallowed, so titleImage stays null and the
    // load is tried again on the next call.
    if (titleImage == null) {
      bandImage = null;
      try
      {
        MathUtil.openResource("/5");
        titleImage = MathUtil.loadImage(0);
        MathUtil.closeResource();
      }
      catch (Exception exception) {
      }
    }
    graphics.drawImage(titleImage, 0, 0, 0);
    fonts[0].currentPalette = 1;
    drawStringById(166, 0, 64, 150, 33);
    fonts[0].currentPalette = 0;
  }

  /**
   * Fills the gap between the header and the bottom bar with two copies of one cached image. Each
   * copy is half the gap plus one row. With a header 20 high and a bottom of 140, the image is 61
   * high: one copy covers 20 to 80 and the other 79 to 139.
   */
  private static void drawPreviewBand(int variant) {
    int topHeight = sprites[1].getFrameHeight(1);

    int[] bounds = SpriteSheet.frameBounds;

    // bounds[1] of frame 2 placed at y 160 is read as where the bottom bar starts; ten pixels
    // above it are kept free.
    sprites[1].computeFrameBounds(bounds, 2, 64, 160, 0);

    int bottom = bounds[1] - 10;

    // Rebuilt only when the variant changes. Rebuilding also drops the offscreen cache, so
    // flushOffscreen draws nothing until beginOffscreen recreates it.
    if ((bandImage == null) || (bandVariant != variant)) {
      offscreenImage = null;
      offscreenGraphics = null;
      bandImage = Image.createImage(128, (bottom - topHeight >> 1) + 1);
      bandVariant = variant;
      Graphics imageGraphics = bandImage.getGraphics();

      // Drawing at -topHeight makes the image start at the part of the frame just below the
      // header.
      sprites[1].drawFrame(imageGraphics, variant, 64, -topHeight, 0);
    }

    int height = bandImage.getHeight();

    // the lower copy is drawn mirrored
    directGraphics.drawImage(bandImage, 0, topHeight, 0, 0);
    directGraphics.drawImage(bandImage, 0, bottom - height, 0, SpriteSheet.transforms[2]);
  }

  /**
   * mode 0 draws only the top edge, 1 only the bottom ledge, 2 both; any other value draws
   * nothing. drawSpriteFrame is passed three corner points per shape.
   */
  private static void drawFrameLines(int height, int mode) {
    boolean drawTop = (mode == 2) || (mode == 0);
    boolean drawBottom = (mode == 2) || (mode == 1);

    int topY = sprites[1].getFrameHeight(1);
    if (drawTop) {
      graphics.setColor(1585208);
      drawSpriteFrame(0, topY, 0, topY + height - 1, 128, topY + height - 1);

      graphics.setColor(0);
      drawSpriteFrame(0, topY, 128, topY, 128, topY + height - 1);
    }

    if (drawBottom)
    {
      int lineY = topY + height;

      graphics.setColor(0);
      drawSpriteFrame(0, lineY, 10, lineY, 10, lineY + 5);
      drawSpriteFrame(128, lineY, 118, lineY, 118, lineY + 5);
      fillClippedRect(10, lineY, 108, 6);

      graphics.setColor(1581096);
      graphics.drawLine(10, lineY, 118, lineY);
      graphics.drawLine(11, lineY + 1, 117, lineY + 1);
    }

  }

  private static void setMessageCode(int code) {
    messageCode = code;
  }

  /**
   * compact false also draws the header with the current message, plus statusSuffix in stage 24.
   * The progress bar is hidden in stages 19, 20 and 21.
   */
  private static void drawStatusBar(boolean compact) {
    if (!compact) {
      sprites[1].drawFrame(graphics, 1, 64, 0, 0);
      fonts[0].currentPalette = 3;
      int half = sprites[1].getFrameHeight(1) / 2;

      String str = MathUtil.getString(messageCode);

      if (stage2 == 24)
      {
        str = str + " " + statusSuffix;
      }

      drawText(str, 0, 74, half, 3);
      fonts[0].currentPalette = 0;
    }

    if ((stage2 != 20) && (stage2 != 21) && (stage2 != 19)) {
      int barY = 160 - sprites[1].getFrameHeight(2) - 10 + 2;
      graphics.setColor(0);
      fillClippedRect(0, barY, 128, 1);

      // Width scales progress against the goal of the current level. Progress 30 with a goal of 60
      // gives 64 pixels. Past the last level the bar is full.
      int fillWidth = (level < levelGoals.length) ? (progress * 128 / levelGoals[level]) : 128;
      graphics.setColor(progressColor);
      fillClippedRect(0, barY, fillWidth, 1);
      sprites[1].drawFrame(graphics, 2, 64, 150, 0);
      fonts[0].currentPalette = 0;
      drawScoreBar();

      if (compact) {
        // In compact mode an animated marker rides at the end of the filled part.
        RaceCar.drawAnimated(sprites[1], 0, fillWidth, barY, (int) (animTime & 0x1FFL), 512);
      }
    }

  }

  /**
   * Clips drawing to the area between the header (plus top + 1) and ten pixels above the bottom
   * bar. It then resets the clip to the full screen, because later drawing assumes no clip.
   */
  private static void drawSelectedPanel(int top, int variant, boolean withPanel) {
    int panelTop = 0;
    int panelBottom = 0;

    int headHeight;
    if (withPanel) {
      panelTop = (headHeight = sprites[1].getFrameHeight(1)) + (top + 1);
      int[] bounds = SpriteSheet.frameBounds;

      sprites[1].computeFrameBounds(bounds, 2, 0, 160, 0);

      panelBottom = bounds[1] - 10;

    }

    if (withPanel) {
      setClipRect(0, panelTop, 128, panelBottom - panelTop);
    }

    drawPreviewBand(variant);

    if (withPanel)
    {
      setClipRect(0, 0, 128, 160);
    }

  }

  private static void drawIconPanel(int top, boolean withPanel) {
    int panelTop = 0;
    int panelBottom = 0;

    int headHeight;
    if (withPanel) {
      panelTop = (headHeight = sprites[1].getFrameHeight(1)) + (top + 1);
      int[] bounds = SpriteSheet.frameBounds;

      sprites[1].computeFrameBounds(bounds, 2, 0, 160, 0);

      panelBottom = bounds[1] - 10;

    }

    if (withPanel) {
      setClipRect(0, panelTop, 128, panelBottom - panelTop);
    }

    // Anchor 24 is RIGHT|TOP, so the image's right edge sits at x 64 and its top at y 80.
    graphics.drawImage(iconImage, 64, 80, 24);
    if (withPanel)
    {
      setClipRect(0, 0, 128, 160);
    }

  }

  private static void setCursorPos(int posX, int posY)
  {
    cursorX = posX;
    cursorY = posY;
  }

  private static void setCursorOrigin(int posX, int posY)
  {
    cursorX = posX;
    cursorY = posY;
  }

  /**
   * Index 0 toggles difficulty between 0 and 1 and index 1 toggles metricUnits, each when key 5,
   * 6, 7 or 13 triggers. Other indices never change anything. The return value tells the caller
   * whether the stage was reloaded.
   */
  private static boolean processInput(int index)
  {
    boolean changed = false;

    if (index == 0) {
      if ((keyStates[5] < 0) || (keyStates[7] < 0) || (keyStates[6] < 0) || (keyStates[13] < 0))
      {
        difficulty = (difficulty + 1) % 2;
        changed = true;
      }

      if (changed)
      {
        // Both settings reset MathUtil; difficulty 1 also sets a delay of 8 afterwards, so the
        // order matters.
        if (difficulty == 0)
        {
          MathUtil.reset();
        }
        else
        {
          MathUtil.reset();
          MathUtil.setDelay(8);
        }
      }

    } else if (index == 1) {
      if ((keyStates[5] < 0) || (keyStates[7] < 0) || (keyStates[6] < 0) || (keyStates[13] < 0))
      {
        metricUnits = !metricUnits;
        changed = true;
      }
    }

    if (changed)
    {
      loadStage(true);
    }

    return changed;
  }

  /**
   * The 128x160 image is created once and reused. Each call must be paired with endOffscreen
   * before the next, because savedGraphics holds only one saved target.
   */
  private static void beginOffscreen()
  {
    if (offscreenImage == null) {
      offscreenImage = Image.createImage(128, 160);
      offscreenGraphics = offscreenImage.getGraphics();
    }
    savedGraphics = graphics;

    graphics = offscreenGraphics;
  }

  private static void endOffscreen() {
    graphics = savedGraphics;
    savedGraphics = null;
  }

  private static void flushOffscreen() {
    if (offscreenImage != null) {
      graphics.drawImage(offscreenImage, 0, 0, 0);
    }
  }

  /**
   * While blinkStep is -1, blinkTimer is reduced by frameDelta each call; once it reaches zero or
   * below, the step becomes 0. From then on every call resets the timer to 16000 and advances the
   * step by one.
   */
  private static void tickTimer() {
    int next;
    if (blinkStep == -1) {
      if ((blinkTimer -= frameDelta) > 0) return;
      next = 0;
    }
    else {
      blinkTimer = 16000;
      next = blinkStep + 1;
    }

    blinkStep = next;
  }

  private static void drawCoinIcon(int posX, int posY) {
    RaceCar.drawAnimated(sprites[1], 1, posX, posY, (int) (animTime & 0x1FFL), 512);
  }

  /**
   * Selected buttons use frames 0 to 3, picked by bit 0 of stateBits and isFirst. Others use frame
   * 4 or 5, picked by bit 1. The part shown cycles with frameCounter.
   */
  private static void drawItemButton(int x, int y, boolean selected, int stateBits, boolean isFirst)
  {
    int frame;
    int partCount;
    if (selected)
    {
      if ((stateBits & 0x1) == 0) {
        frame = isFirst ? 0 : 2;
      }
      else {
        frame = isFirst ? 1 : 3;
      }
    }
    else
    {
      frame = (stateBits & 0x2) == 0 ? 4 : 5;

    }

    partCount = sprites[0].getPartCount(frame);

    sprites[0].drawPart(graphics, frame, frameCounter % partCount, x, y, 0);
  }

  private static void drawLabeledButton(int label, int x, int centerOffset)
  {
    // Vertical centre of the row just below the header, offset by centerOffset.
    int midY = sprites[1].getFrameHeight(1) + centerOffset + sprites[0].getFrameHeight(0) / 2;

    int iconW = sprites[1].getFrameWidth(10);
    int iconH = sprites[1].getFrameHeight(10);

    sprites[1].drawFrame(graphics, 10, x - iconW / 2, midY - iconH / 2, 0);

    int textW = sprites[0].getFrameWidth(0);

    drawStringById(label, 0, x, midY, 3);

    int partCount = sprites[0].getPartCount(0);

    // The arrows sit on either side of the icon, half an arrow width beyond its edges. Both cycle
    // using the part count of frame 0.
    sprites[0].drawPart(graphics, 1, frameCounter % partCount, x - iconW / 2 - textW / 2, midY, 0);

    sprites[0].drawPart(graphics, 0, frameCounter % partCount, x + iconW / 2 + textW / 2, midY, 0);
  }

  /**
   * Writes an x, y, width, height rectangle for a full-width row one arrow height tall, placed
   * start + 1 pixels below the header.
   */
  private static void layoutRow(int[] values, int start)
  {
    values[0] = 0;
    values[1] = (sprites[1].getFrameHeight(1) + start + 1);
    values[2] = 128;
    values[3] = (sprites[0].getFrameHeight(0) + 1);
  }

  private static void drawButtonAt(int posX, int posY)
  {
    int iconH = sprites[1].getFrameHeight(10);

    int textW = sprites[0].getFrameWidth(0);

    posX -= 2;
    sprites[1].drawFrame(graphics, 10, posX - textW / 2, posY - iconH / 2, 0);

    int partCount = sprites[0].getPartCount(0);

    sprites[0].drawPart(graphics, 0, frameCounter % partCount, posX, posY, 0);
  }

  /**
   * Gives the rectangle of an arrow drawn left of x. It spans x - textW - 6 to x - 2 and is
   * vertically centred on y.
   */
  private static void measureButton(int[] bounds, int x, int y)
  {
    int textW = sprites[0].getFrameWidth(0);

    int textH = sprites[0].getFrameHeight(0);

    bounds[0] = (x - textW - 2 - 4);
    bounds[1] = (y - (textH >> 1));
    bounds[2] = (textW + 4);
    bounds[3] = textH;
  }

  private static void drawArrowButton(int posX, int posY, boolean left)
  {
    posY -= 2;
    int index;
    if (left) {
      index = 0;
      posX -= 2;
    }
    else {
      index = 1;
      posX += 2;
    }

    int partCount = sprites[0].getPartCount(index);

    sprites[0].drawPart(graphics, index, frameCounter % partCount, posX, posY, 0);
  }

  private static void drawScoreBar()
  {
    fonts[0].currentPalette = 1;
    // Scores above seven digits are shown as 9999999.
    if (score < 10000000) {
      drawNumber(score, 65, 0, 0, 2, 149, 36);
    }
    else
    {
      drawNumber(9999999, 65, 0, 0, 2, 149, 36);
    }

    fonts[0].currentPalette = 0;

    // The level number is right-aligned at 126. The value drawNumber returns is subtracted from
    // 126 to place string 22 to its left.
    drawStringById(22, 0, 126 - drawNumber(level, -1, 0, 0, 126, 149, 40), 149, 40);
  }

  /**
   * Four label and value rows, 9 pixels apart. Labels end at x and values start at x + 4. Spec 2
   * is shown times ten; spec 0 is converted when metricUnits is off.
   */
  private static void drawStatRows(int x, int y, int index)
  {
    fonts[0].currentPalette = 0;
    drawStringById(137, 0, x, y + 0, 24);
    drawStringById(138, 0, x, y + 9, 24);
    drawStringById(134, 0, x, y + 18, 24);
    drawStringById(133, 0, x, y + 27, 24);

    drawNumber(carSpecs[index][4], 66, 0, 0, x + 4, y + 0, 20);

    drawNumber(carSpecs[index][2] * 10, 67, 0, 0, x + 4, y + 9, 20);

    drawNumber(carSpecs[index][1], 64, 1, 0, x + 4, y + 18, 20);
    if (metricUnits) {
      drawNumber(carSpecs[index][0], 62, 0, 0, x + 4, y + 27, 20);
      return;
    }

    // kilometres to miles
    drawNumber(carSpecs[index][0] * 1000 / 1609, 63, 0, 0, x + 4, y + 27, 20);
  }

  private static void drawDetailPanel()
  {
    // Upgrade levels are weighted into upgradeStats, which scaleValue then uses for every figure
    // below.
    computeWeightedStats(upgradeStats, upgradeLevels);

    computeWeightedStats(carStats, carStatLevels[selection[0]]);

    drawStringById(133, 0, 55, 54, 24);
    drawStringById(134, 0, 55, 62, 24);
    drawStringById(138, 0, 55, 70, 24);
    drawStringById(140, 0, 55, 78, 24);
    int distance;
    blendColor(carSpecs[selection[0]][0], 0, 0);

    distance = scaleValue(carSpecs[selection[0]][0], 0, upgradeStats);

    if (metricUnits) {
      drawNumber(distance, 62, 0, 0, 73, 54, 20);
    }
    else
    {
      drawNumber(distance * 1000 / 1609, 63, 0, 0, 73, 54, 20);
    }

    blendColor(carSpecs[selection[0]][1], 0, 1);
    drawNumber(scaleValue(carSpecs[selection[0]][1], 1, upgradeStats), 64, 1, 0, 73, 62, 20);

    blendColor(carSpecs[selection[0]][2], 0, 2);

    drawNumber(scaleValue(carSpecs[selection[0]][2], 2, upgradeStats) * 10, 67, 0, 0, 73, 70, 20);

    blendColor(carSpecs[selection[0]][3], 0, 3);
    drawNumber(scaleValue(carSpecs[selection[0]][3], 3, upgradeStats), 72, 0, 0, 73, 78, 20);

    fonts[0].currentPalette = 0;
  }

  private static void scrollRows(int index) {
    // ease the scroll offset back towards zero
    scrollOffset += Math.min(Math.max(frameDelta * 3, 0), 4096) * (0 - scrollOffset) >> 12;
    // A step of one toward zero after the easing lets the offset reach 0 even when the shift
    // rounds the eased step to nothing.
    if (scrollOffset < 0) {
      scrollOffset = scrollOffset + 1;
    } else if (scrollOffset > 0) {
      scrollOffset = scrollOffset - 1;
    }

    int stepX = 24;

    int startX = 9 + scrollOffset;

    int i = menuCursor[index];

    // slots left of the current one, walking backwards around the ring of 8
    while (startX + sprites[3].getOffsetX(slotFrames[i], 0) > -stepX) {
      if (i == menuCursor[index]) {
        sprites[3].currentPalette = 0;
      }
      else
      {
        sprites[3].currentPalette = 1;
      }

      sprites[3].drawFrame(graphics, slotFrames[i], startX, 95, 0);

      // Slot marks are never drawn in stage 31.
      if ((slotFlags[i] != 0) && (31 != stage2))
      {
        drawRowIcon(slotFrames[i], startX);
      }

      i--;
      startX -= stepX;

      if (i < 0) {
        i = 7;
      }
    }

    // Starts one step right of the current slot and wraps index 8 to 0, stopping once a slot
    // starts at or beyond the right edge.
    startX = 9 + scrollOffset + stepX;

    int j = menuCursor[index] + 1;
    if (j == 8) {
      j = 0;
    }
    sprites[3].currentPalette = 1;

    // slots right of the current one
    while (startX + sprites[3].getOffsetX(slotFrames[j], 0) < 128) {
      sprites[3].drawFrame(graphics, slotFrames[j], startX, 95, 0);

      if ((j != 8) && (slotFlags[j] != 0) && (31 != stage2))
      {
        drawRowIcon(slotFrames[j], startX);
      }

      startX += stepX;

      if (++j == 8) {
        j = 0;
      }
    }
  }

  private static void drawRowIcon(int frame, int x) {
    int lpCenterX = x + sprites[3].getOffsetX(frame, 0);
    int lpCenterY = 92;
    drawRowMark(lpCenterX, lpCenterY);
  }

  private static void drawRowMark(int posX, int posY) {
    RaceCar.drawAnimated(sprites[1], 1, posX, posY, (int) (animTime & 0x1FFL), 512);
  }

  private static void updateHitMarks()
  {
    tickTimer();
    // markY is 25 for every slot, so marks lie in one row 25 pixels apart starting at x 111. A
    // mark shows where the highlight is negative and the flag is not -1.
    for (int i = 0; i < slotCount; i++)
    {
      int markX = 14 + i * 25;

      int markY = 25 + i * 0;

      if ((slotHighlights[i] < 0) && (slotFlags[i] != -1)) {
        drawCoinIcon(markX + 97, markY + 5);
      }
    } }

  private static boolean runSelectionScreen(int index) {
    // The first frame after menuDirty resets the cursor and renders the static parts into the
    // offscreen cache. Later frames only blit that cache and draw the animated cursor.
    if (menuDirty) {
      menuCursor[index] = 0;
      menuDirty = false;
      beginOffscreen();
      setClipRect(0, 0, 128, 160);
      setCursorPos(64, 73 + menuCursor[index] * 13);
      drawTitleScreen();
      drawStringById(119, 0, 64, 47, 3);
      drawStringById(117, 0, 64, 73, 3);
      drawStringById(118, 0, 64, 86, 3);
      drawOptionRow(121, true);
      drawOptionRow(123, false);
      endOffscreen();
      setClipRect(0, 0, 128, 160);
    }

    // The cursor sits left of the entry, 13 pixels per step matching rows at 73 and 86. It is
    // offset by half of SpriteSheet.textWidth.
    setCursorOrigin(59 - (SpriteSheet.textWidth >> 1), 73 + menuCursor[index] * 13);

    flushOffscreen();

    drawItemButton(cursorX, cursorY, true, 0, true);

    // Key 14 resets the cursor and reports completion immediately; other keys go to
    // moveMenuCursor.
    if (keyStates[14] < 0) {
      menuCursor[index] = 0;
      return true;
    }

    return moveMenuCursor(index, 2, 3, 9, true);
  }

  private static void drawHeader() {
    int headerH = sprites[2].getFrameHeight(0);

    int[] bounds = SpriteSheet.frameBounds;

    sprites[1].computeFrameBounds(bounds, 2, 0, 160, 0);

    // Places the header image so its bottom sits ten pixels above the bottom bar.
    sprites[2].drawFrame(graphics, 0, 0, bounds[1] - 10 - headerH, 0);
  }

  private static void drawPanelFrame()
  {
    int topH = sprites[1].getFrameHeight(1);

    topH += 71;

    int[] bounds = SpriteSheet.frameBounds;

    sprites[1].computeFrameBounds(bounds, 2, 0, 160, 0);

    int bottom = bounds[1] - 10;

    // barX is used as the panel's top y, here and in drawSlotEditor. The panel starts 71 pixels
    // below the header. In stage 66 it is instead a fixed 49 pixels tall, ending at the same
    // bottom.
    barX = topH;
    panelHeight = bottom - topH;

    if (stage == 66)
    {
      barX = bottom - 49;
      panelHeight = 49;
    }

    graphics.setColor(0);
    fillClippedRect(21, barX, 104, panelHeight);
    graphics.setColor(16777215);
    graphics.drawRect(21, barX, 104, panelHeight);
  }

  /**
   * The label and the value share one centre at 3/8 of the height. The two choices sit at a third
   * and two thirds of the width, at 7/8 of the height. With x 0 and w 120 they are at 40 and 80. A
   * mode other than 0 or 1 leaves cursorX unchanged.
   */
  private static void drawInfoBox(int x, int y, int w, int h, int value, int mode)
  {
    int centerX = x + w / 2;
    int centerY = y + h * 3 / 8;

    drawTextOutlined(MathUtil.getString(25), 0, centerX, centerY, 3);

    drawNumber(value, 65, 0, 0, centerX, centerY, 3);

    int leftX = x + w / 3;
    int rightX = leftX + w / 3;

    int buttonY;
    cursorY = buttonY = y + h - h / 8;
    drawStringById(117, 0, leftX, buttonY, 3);

    if (mode == 0) {
      cursorX = leftX - SpriteSheet.textWidth / 2;
    }

    drawStringById(118, 0, rightX, buttonY, 3);

    if (mode == 1) {
      cursorX = rightX - SpriteSheet.textWidth / 2;
    }

    drawItemButton(cursorX, cursorY, true, 0, false);
  }

  private static void drawCenteredText(int x, int y, int w, int h) {
    int centerX = x + w / 2;
    int centerY = y + h / 2;

    drawTextOutlined(wrapText(MathUtil.getString(26), 0, w), 0, centerX, centerY, 3);
  }

  /**
   * Depends on barX and panelHeight set by drawPanelFrame. Menu currentMenu - 1 picks the
   * category. Cursor 0 there shows the car's colour swatches; anything else lists that category's
   * items.
   */
  private static void drawSlotEditor()
  {
    int n = currentMenu - 1;
    boolean drawPreview = menuCursor[n] == 0;

    int[] bounds = new int[4];
    sprites[0].computeSequenceBounds(bounds, 2, 0, 0, 0);

    int footW = bounds[2] - bounds[0];

    if (drawPreview) {
      // colour swatches of the selected car
      int length = carColors[selection[0]].length;

      cursorX = 23 + footW;

      int swatchX = cursorX + 4;

      // ((barX << 1) + panelHeight) / 2 is the panel's middle. Rows are 8 apart, so the list is
      // centred on it.
      int i6 = ((barX << 1) + panelHeight) / 2 - 8 * length / 2 + 1;

      // Width leaves equal margins inside the panel, which runs from 21 to 125. With footW 10,
      // swatchX is 37 and the width 72, ending at 109: sixteen pixels spare on each side.
      int j7 = 104 - (swatchX - 21) * 2;

      for (int i7 = 0; i7 < length; i7++) {
        graphics.setColor(carColors[selection[0]][i7]);
        fillClippedRect(swatchX, i6, j7, 4);

        graphics.setColor(0);
        graphics.drawRect(swatchX, i6, j7, 4);

        graphics.setColor(16777215);
        graphics.drawRect(swatchX - 1, i6 - 1, j7 + 2, 6);

        // If the cursor is past the last swatch, cursorY keeps its previous value.
        if (i7 == menuCursor[currentMenu]) {
          cursorY = (i6 + 4);
        }

        i6 += 8;
      }

      drawItemButton(cursorX, cursorY, true, 0, false);
    }
    else
    {
      // item list of the selected category
      int itemH = fonts[0].fontMetrics[2] + fonts[0].fontMetrics[1];

      cursorX = 23 + footW;

      int labelX = cursorX + 20;

      // Starts one and a half rows above the panel middle, so three rows are centred.
      int itemsY = ((barX << 1) + panelHeight) / 2 - itemH * 3 / 2;
      // Parsed as (cursorX + labelX) >> 1: the midpoint, cursorX + 10.
      int iconX = cursorX + labelX >> 1;

      int count = itemLabels[menuCursor[n]].length;

      for (int i = 0; i < count; i++)
      {
        if (i == menuCursor[currentMenu]) {
          cursorY = itemsY;
        }

        if (itemEquipped[i] == 1) {
          sprites[1].drawFrame(graphics, 12, iconX, itemsY, 0);
        }

        if (slotFlags[i] == 1) {
          int part = frameCounter % sprites[1].getPartCount(1);

          int iconW = sprites[1].getFrameWidth(15);

          sprites[1].drawPart(graphics, 1, part, iconX - (iconW >> 1), itemsY, 0);
        }

        // ownedItems holds one bit per item for each car and category. Items whose bit is clear
        // show their cost right-aligned at x 124.
        if ((ownedItems[selection[0]][menuCursor[n]] >> i & 1) != 1)
        {
          drawNumber(itemCosts[menuCursor[n]][i], 65, 0, 0, 124, itemsY, 10);
        }

        drawStringById(itemLabels[menuCursor[n]][i], 0, labelX, itemsY, 6);

        itemsY += itemH;
      }

      drawItemButton(cursorX, cursorY, true, 0, false);
    }

  }

}
