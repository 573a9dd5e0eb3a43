/*
 * Holds the game's state in static fields and provides the canvas helpers that act on it. These
 * cover a banner drawn over three calls, stat totals in 12-bit fixed point where 4096 means 1.0,
 * cached sets of scaled sprite images, clipped fills, number formatting and word wrapping for the
 * bitmap fonts, and saving and loading progress in the record store "a4". formatNumber writes into
 * the shared musicBytes buffer and drawNumber draws the range it marks, so the two run back to
 * back. saveState and loadState use the same byte offsets and must change together; loadState
 * calls saveState to write defaults when no valid record exists.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	static final int[][] defaultFlags;
	private static int slotCount;
	static Graphics screenGraphics;
	private static int difficulty2;
	private static boolean initialized;
	static byte[] playerState;
	static int gameState;
	static boolean paused;
	static int[] counters;
	private static byte[][][] achievementThresholds;
	private static byte[] animTable;
	private static byte[][] equippedItems;
	private static boolean confirmPending2;
	private static boolean soundOn;
	private static int lives;
	private static int bonusCount;
	private static byte[][] bestRanks;
	private static int[][] amounts;
	private static int coins;
	private static int bonusTime;
	static int progress;
	static int score;
	static int scale;
	static int combo;
	static int flags;
	static Sprite[] sprites;
	private static int[] lineBuffer;
	private static byte[][] frameData;
	private static Image[][] frameImages;
	private static int fadeAlpha;
	private static int mapPosB;
	private static Graphics flashGraphics;
	private static int cursorOffsetX;
	private static int cursorOffsetY;
	private static int[] chainA;
	private static int[] chainB;
	private static boolean[] chainFlags;
	private static int chainCount;
	private static int chainIndex;
	private static int chainLength;
	private static Sprite[] fonts;
	private static int accumulatedOffset;
	static int[] laneRows;
	static Actor player;

	static Actor actorC;
	static boolean exploded;
	private static int cameraY;
	private static int cheatIndex2;
	private static boolean autoPlay;
	private static byte[] musicBytes;
	private static int musicOffset;
	private static int musicLength;
	static final int[] damageSteps;
	private static String enteredName;
	private static byte[][] unlockFlags;
	private static byte[] byteTableB;
	private static byte[] byteTableC;
	private static byte[][] achievementFlags;
	private static int cheatLength;
	private static int barWidth;

	/**
	 * Clears the money, bonus and input counters, sets playerState to its start values (index 0 to
	 * 1, index 4 to -1, the rest 0), empties the 9 item bytes of each of slotCount slots and drops
	 * the entered name.
	 */
	private static void resetState() {
		coins = 0;
		cheatLength = 0;
		barWidth = 0;
		bonusTime = 0;
		bonusCount = 0;
		updateLevelProgress();
		playerState[4] = -1;
		playerState[1] = 0;
		playerState[2] = 0;
		playerState[0] = 1;
		playerState[3] = 0;
		playerState[5] = 0;
		// equippedItems needs at least slotCount rows of 9 bytes, the same shape saveState packs
		// at offset 156.
		for (int e = 0; e < slotCount; e++) {
			for (int r = 0; r < 9; r++) {
				equippedItems[e][r] = 0;
			}
		}
		confirmPending2 = true;
		cheatIndex2 = 0;
		autoPlay = false;
		enteredName = null;
	}

	/**
	 * Arms the banner: cursorOffsetX = 2 makes the next three stepMessage calls run cases 2, 1 and
	 * 0 in that order.
	 */
	static void showMessage(int id) {
		fadeAlpha = 0;
		cursorOffsetX = 2;
		mapPosB = id;
	}

	/**
	 * Does one banner step per call and counts down, so the background is drawn before the text
	 * and fadeAlpha is set last; once the counter is negative, calls do nothing until showMessage
	 * rearms it.
	 */
	private static void stepMessage() {
		if (cursorOffsetX < 0) {
			return;
		}
		switch (cursorOffsetX) {
		case 0:
			fadeAlpha = 16384;
			break;
		case 1:
			// The text is anchored at (69, 8), the middle of the 138 by 16 box drawn in case 2.
			fonts[2].selectPalette(0);
			fonts[2].drawString(flashGraphics, Resources.getText(mapPosB), 69, 8, 3);
			break;
		case 2:
			flashGraphics.setColor(2244064);
			flashGraphics.fillRect(0, 0, 138, 16);
			flashGraphics.setColor(16777215);
			// drawRect spans width + 1 pixels, so 137 by 15 outlines exactly the 138 by 16 fill in
			// white.
			flashGraphics.drawRect(0, 0, 137, 15);
			break;
		}
		cursorOffsetX--;
	}

	/**
	 * Sums, for each of the 9 items, the 5 stat values of the level that artifactState holds for
	 * that item, then turns each sum into 4096-based fixed point scaled by the percentage in
	 * animTable. For example, a sum of 10 at 50 percent gives (10 * 50 << 12) / 100 = 20480, which
	 * is 5.0. Each artifactState entry must index a valid level row.
	 */
	private static void computeStats(int[] variant, byte[] artifactState) {
		for (int stat = 0; stat < 5; stat++) {
			variant[stat] = 0;
		}
		for (int item = 0; item < 9; item++) {
			for (int stat = 0; stat < 5; stat++) {
				variant[stat] += achievementThresholds[item][artifactState[item]][stat];
			}
		}
		for (int stat = 0; stat < 5; stat++) {
			variant[stat] = (variant[stat] * animTable[stat] << 12) / 100;
		}
	}

	/**
	 * Applies a fixed-point modifier as a factor of 1 + modifier / 4096, with index 3 working in
	 * reverse. For example, stat 100 with modifier 410 gives 100 + (41000 >> 12) = 110, while at
	 * index 3 it gives 100 + (-41000 >> 12) = 89, because the shift rounds down.
	 */
	private static int scaleStat(int stat, int index, int[] variant) {
		int modifier = variant[index];
		if (index == 3) {
			modifier = -modifier;
		}
		return stat + (stat * modifier >> 12);
	}

	// Renders one or two sprite frames into a single image and caches count
	// progressively scaled copies of it together with their draw offsets.
	private static void buildSpriteFrames(int frameId, int aimId, int aimFrame, int mainId, int mainFrame, int count) {
		int offsetX = 0;
		int offsetY = 0;
		int[] frameBounds = new int[4];
		// frameBounds holds left, top, right and bottom, so the aim frame alone sets the first
		// box.
		sprites[aimId].getFrameBounds(frameBounds, aimFrame, 0, 0, 0);
		int minX = frameBounds[0];
		int minY = frameBounds[1];
		int width = frameBounds[2] - minX;
		int height = frameBounds[3] - minY;
		// The main frame is moved by the aim frame's top-left corner, here and again when it is
		// drawn below, and the box grows to the union of both frames.
		if (mainId >= 0) {
			sprites[mainId].getFrameBounds(frameBounds, mainFrame, 0, 0, 0);
			offsetX = minX;
			offsetY = minY;
			frameBounds[0] += offsetX;
			frameBounds[2] += offsetX;
			frameBounds[1] += offsetY;
			frameBounds[3] += offsetY;
			if (frameBounds[0] < minX) {
				width += minX - frameBounds[0];
				minX = frameBounds[0];
			}
			if (frameBounds[1] < minY) {
				height += minY - frameBounds[1];
				minY = frameBounds[1];
			}
			// minX + width is still the old right edge even after minX moved left, because width
			// grew by the same amount.
			if (frameBounds[2] > minX + width) {
				width = frameBounds[2] - minX;
			}
			if (frameBounds[3] > minY + height) {
				height = frameBounds[3] - minY;
			}
		}
		Image combined = Image.createImage(width, height);
		Graphics g = combined.getGraphics();
		// Compares pixels against the device's stored form of the magenta fill, which may differ
		// from 0xFF00FF on screens with fewer colours.
		int transpColor = g.getDisplayColor(16711935) & 16777215;
		g.setColor(16711935);
		g.fillRect(0, 0, width, height);
		if (mainId >= 0) {
			sprites[mainId].drawFrame(g, mainFrame, -minX + offsetX, -minY + offsetY, 0);
		}
		sprites[aimId].drawFrame(g, aimFrame, -minX, -minY, 0);
		// The loop below reads lineBuffer as this image's pixels in rows of width, so it must hold
		// at least width * height entries.
		shiftImageRows(combined, lineBuffer, 0, width, 0, 0, width, height);
		System.gc();
		int[] rgbData = new int[width * height];
		byte[] pos = new byte[count << 1];
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++) {
			// Step i is drawn at (i + 1) / count of full size. With count 4, that is 1024, 2048,
			// 3072 and 4096, so a 40-pixel-wide image yields widths 10, 20, 30 and 40.
			int progress = (i + 1 << 12) / count;
			int currentW = width * progress >> 12;
			int currentH = height * progress >> 12;
			// createRGBImage needs positive sizes, so tiny steps keep at least one pixel.
			if (currentW < 1) {
				currentW = 1;
			}
			if (currentH < 1) {
				currentH = 1;
			}
			// The draw offset shrinks with the image and is stored as a byte, so it holds values
			// from -128 to 127.
			pos[i << 1] = (byte) (minX * progress >> 12);
			pos[(i << 1) + 1] = (byte) (minY * progress >> 12);
			for (int py = 0; py < currentH; py++) {
				for (int px = 0; px < currentW; px++) {
					// Nearest-neighbour sampling about the centre. With width 40 at half size
					// (currentW 20, progress 2048), px 0 maps to (-10 << 12) / 2048 + 20 = 0 and
					// px 19 maps to 18 + 20 = 38, and the result is clamped to the source.
					int srcX = (px - (currentW >> 1) << 12) / progress + (width >> 1);
					int srcY = (py - (currentH >> 1) << 12) / progress + (height >> 1);
					if (srcX < 0) { srcX = 0; }
					if (srcX >= width) { srcX = width - 1; }
					if (srcY < 0) { srcY = 0; }
					if (srcY >= height) { srcY = height - 1; }
					int rgb = lineBuffer[srcX + srcY * width];
					if ((rgb & 16777215) == transpColor) {
						// 0x00FF00FF has a zero alpha byte, so with processAlpha true these
						// background pixels come out transparent.
						rgb = 16711935;
					}
					rgbData[px + py * currentW] = rgb;
				}
			}
			images[i] = Image.createRGBImage(rgbData, currentW, currentH, true);
		}
		frameData[frameId] = pos;
		frameImages[frameId] = images;
		System.gc();
	}

	/**
	 * Picks a cached step from progress, clamped at 4096, using (steps * progress - 1) >> 12. With
	 * 4 steps, 4096 gives step 3, 2048 gives step 1 and 1024 gives step 0; progress must be at
	 * least 1 for the index to be valid. The step's stored offset is added to the position, and
	 * the method returns the step index.
	 */
	static int drawFrame(int frameId, int progress, int x, int y, int anchor) {
		int totalSteps = (frameImages[frameId]).length;
		if (progress > 4096) {
			progress = 4096;
		}
		int offsetIndex;
		int idx = (offsetIndex = totalSteps * progress - 1 >> 12) << 1;
		byte[] offset = frameData[frameId];
		x += offset[idx];
		y += offset[idx + 1];
		Image image = (frameImages[frameId])[offsetIndex];
		screenGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.transforms[anchor], x, y, 0);
		return offsetIndex;
	}

	/**
	 * Draws nothing when the rectangle lies wholly outside the clip, otherwise trims it to the
	 * clip first. For example, x = -10 with width 30 under a clip starting at 0 becomes x = 0 with
	 * width 20; the right and bottom trims end the box exactly at the clip edge.
	 */
	private static void fillClipped(int x, int y, int width, int height) {
		int clipLeft;
		int clipRight = (clipLeft = screenGraphics.getClipX()) + screenGraphics.getClipWidth();
		int clipTop;
		int bottom = (clipTop = screenGraphics.getClipY()) + screenGraphics.getClipHeight();
		if (x >= clipRight || x + width < clipLeft || y >= bottom || y + height < clipTop) {
			return;
		}
		if (x < clipLeft) {
			int dx = clipLeft - x;
			x += dx;
			width -= dx;
		}
		if (x + width >= clipRight) {
			width -= x + width - clipRight;
		}
		if (y < clipTop) {
			int dy = clipTop - y;
			y += dy;
			height -= dy;
		}
		if (y + height >= bottom) {
			height -= y + height - bottom;
		}
		screenGraphics.fillRect(x, y, width, height);
	}

	static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// Writes the number right-aligned into musicBytes, followed by the unit text
	// if one is given; musicOffset and musicLength mark the written range.
	private static void formatNumber(int number, int unitTextId, int decimals) {
		int numLen = 0;
		boolean isNegative = false;
		if (number < 0) {
			number = -number;
			isNegative = true;
		}
		// Writes backward from the last byte, so the text ends at the buffer's end and musicOffset
		// marks where it begins.
		int offset = musicBytes.length - 1;
		if (unitTextId >= 0) {
			byte[] unit = Resources.getTextBytes(unitTextId);
			int unitStart = offset - unit.length;
			System.arraycopy(unit, 0, musicBytes, unitStart + 1, unit.length);
			// A space byte separates the number from the unit text.
			musicBytes[unitStart] = 32;
			offset = unitStart - 1;
		}
		// The do-while writes at least one digit, so zero formats as "0".
		do {
			numLen++;
			musicBytes[offset--] = (byte) (number % 10 + 48);
			number /= 10;
			// Puts a '.' after the given count of low digits; with decimals 0 no point is written,
			// since numLen is already 1 on the first check.
			if (decimals == numLen) {
				musicBytes[offset--] = 46;
			}
			// Unit ids 312 and 108 get a space every three digits, so 1234567 becomes "1 234 567"
			// before the unit.
			if (number > 0 && (unitTextId == 312 || unitTextId == 108) && numLen % 3 == 0) {
				musicBytes[offset--] = 32;
			}
		} while (offset >= 0 && number > 0);
		if (isNegative && offset >= 0) {
			musicBytes[offset--] = 45;
		}
		// musicOffset is the first written byte; musicLength marks the end, which is always the
		// buffer's length.
		musicOffset = offset + 1;
		musicLength = musicBytes.length;
	}

	private static int drawNumber(int number, int unitTextId, int reserved, int fontId, int x, int y, int anchor) {
		formatNumber(number, unitTextId, 0);
		// Passes the written range through Sprite's static range fields around the draw and sets
		// them back to -1 afterwards; the method returns the width the font recorded in
		// Sprite.lastWidth.
		Sprite.rangeStart = musicOffset;
		Sprite.rangeEnd = musicLength;
		drawTextBytes(musicBytes, fontId, x, y, anchor);
		Sprite.rangeStart = -1;
		Sprite.rangeEnd = -1;
		return Sprite.lastWidth;
	}

	// Returns the position at which the line starting at start has to be broken
	// so that it fits into maxWidth.
	private static int findLineBreak(String text, int fontId, int start, int maxWidth) {
		int wordEnd = start;
		int length = text.length();
		boolean readingWord = true;
		int lineWidth = 0;
		int breakPos = wordEnd;
		int wordStart = wordEnd;
		// Scans one word at a time, adding each finished word's measured width and metrics[3] for
		// each space. A word that alone overflows a fresh line is still returned whole, because
		// breakPos moves off start. For example, "hello world" with words 30 wide, a space 4 wide
		// and maxWidth 50 breaks at 5, because adding "world" reaches 64.
		while (lineWidth < maxWidth) {
			if (wordEnd == length || text.charAt(wordEnd) == '\n') {
				if (readingWord) {
					fonts[fontId].measureRange(text, wordStart, wordEnd);
					lineWidth += Sprite.lastWidth;
				}
				if (lineWidth >= maxWidth) {
					if (breakPos == start) {
						breakPos = wordEnd;
					}
				} else {
					breakPos = wordEnd;
				}
				return breakPos;
			}
			if (readingWord) {
				if (text.charAt(wordEnd) == ' ') {
					fonts[fontId].measureRange(text, wordStart, wordEnd);
					lineWidth += Sprite.lastWidth;
					if (lineWidth >= maxWidth) {
						if (breakPos == start) {
							breakPos = wordEnd;
						}
						return breakPos;
					}
					breakPos = wordEnd;
					readingWord = false;
				} else {
					wordEnd++;
				}
			} else if (text.charAt(wordEnd) == ' ') {
				lineWidth += fonts[fontId].metrics[3];
				wordEnd++;
			} else {
				wordStart = wordEnd;
				readingWord = true;
			}
		}
		return breakPos;
	}

	/**
	 * Returns null if decoding, wrapping or encoding throws.
	 */
	private static byte[] wrapTextBytes(byte[] utf8Bytes, int fontId, int maxWidth) {
		try {
			String text = new String(utf8Bytes, "UTF-8");
			return wrapText(text, fontId, maxWidth).getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static String wrapText(String text, int fontId, int maxWidth) {
		int i = 0;
		int length = text.length();
		// Each break replaces one character with '\n', so indices in text and wrapped stay aligned
		// and findLineBreak can scan the unchanged text.
		String wrapped = new String(text);
		int breakPos;
		while (i < length) {
			breakPos = findLineBreak(text, fontId, i, maxWidth);
			// A break at the line's own start that is not a newline, as when maxWidth is 0 or less
			// and findLineBreak's loop never runs, ends wrapping and leaves the rest of the text
			// as it is.
			if (breakPos == i && text.charAt(breakPos) != '\n') {
				breakPos = length;
			}
			if (breakPos < length) {
				wrapped = new StringBuffer().append(wrapped.substring(0, breakPos)).append('\n').append(wrapped.substring(breakPos + 1)).toString();
			}
			i = breakPos + 1;
		}
		return wrapped;
	}

	private static void drawLabel(int textId, int fontId, int x, int y, int anchor) {
		drawLabelImage(textId, fontId, x, y, anchor, false);
	}

	/**
	 * Looks up the text by id through Resources and draws it with the chosen font.
	 */
	private static void drawLabelImage(int textId, int fontId, int x, int y, int anchor, boolean flag) {
		fonts[fontId].drawText(screenGraphics, Resources.getText(textId), x, y, anchor, false);
	}

	private static void drawText(String text, int fontId, int x, int y, int anchor) {
		fonts[fontId].drawText(screenGraphics, text, x, y, anchor, false);
	}

	private static void drawTextFont0(String text, int fontId, int x, int y, int anchor, boolean borderColor) {
		fonts[0].drawText(screenGraphics, text, x, y, anchor, false);
	}

	/**
	 * If the bytes cannot be decoded, the exception is caught and nothing is drawn.
	 */
	private static void drawTextBytes(byte[] utf8Bytes, int fontId, int x, int y, int anchor) {
		try {
			String text = new String(utf8Bytes, "UTF-8");
			fonts[fontId].drawText(screenGraphics, text, x, y, anchor, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns what drawTextBlock reports for the decoded text, or 0 if decoding throws.
	 */
	private static int measureTextBytes(byte[] utf8Bytes, int fontId, int x, int y, int anchor) {
		try {
			String text = new String(utf8Bytes, "UTF-8");
			return fonts[fontId].drawTextBlock(screenGraphics, text, x, y, anchor);
		} catch (Exception e) {
			return 0;
		}
	}

	private static int measureText(String text, int fontId, int x, int y, int anchor) {
		return fonts[fontId].drawTextBlock(screenGraphics, text, x, y, anchor);
	}

	private static boolean saveState() throws RecordStoreException {
		Object writeBuffer = null;
		byte[] data = new byte[SaveLayout.size];
		RecordStore db = RecordStore.openRecordStore("a4", true);
		try {
		int offset = 0
				;
		// Layout: byte 0 is the version (1), bytes 1 to 5 are settings, then bestRanks in 5-byte
		// rows from offset 6, which fits 6 rows before offset 36.
		data[offset++] = 1;
		data[offset++] = (byte) difficulty2;
		data[offset++] = (byte) (confirmPending2 ? 1 : 0);
		data[offset++] = (byte) (soundOn ? 1 : 0);
		data[offset++] = (byte) lives;
		data[offset++] = (byte) (initialized ? 1 : 0);
		for (int i = 0; i < bestRanks.length; i++) {
			System.arraycopy(bestRanks[i], 0, data, 6 + i * 5, 5);
		}
		for (int i = 0; i < amounts.length; i++) {
			for (int j = 0; j < amounts[i].length; j++) {
				// amounts are stored as big-endian ints at 36 + (i * rowLength + j) * 4. For
				// example, with rows of 5, entry [1][2] lands at 64, and 0x01020304 is stored as
				// 1, 2, 3, 4.
				data[36 + (i * amounts[i].length + j << 2)] = (byte) (amounts[i][j] >> 24);
				data[36 + (i * amounts[i].length + j << 2) + 1] = (byte) (amounts[i][j] >>> 16);
				data[36 + (i * amounts[i].length + j << 2) + 2] = (byte) (amounts[i][j] >>> 8);
				data[36 + (i * amounts[i].length + j << 2) + 3] = (byte) amounts[i][j];
			}
		}
		for (int i = 0; i < slotCount; i++) {
			// Each slot's 9 item bytes follow from offset 156; the remaining sections use the
			// offsets in SaveLayout.
			System.arraycopy(equippedItems[i], 0, data, 156 + i * 9, 9);
		}
		System.arraycopy(byteTableC, 0, data, SaveLayout.tableCOffset, SaveLayout.tableCLength);
		for (int i = 0; i < 9; i++) {
			System.arraycopy(achievementFlags[i], 0, data, SaveLayout.achievementOffset + (i << 2), 4);
		}
		for (int i = 0; i < unlockFlags.length; i++) {
			System.arraycopy(unlockFlags[i], 0, data, SaveLayout.unlockOffset + i * unlockFlags[i].length, unlockFlags[i].length);
		}
		System.arraycopy(byteTableB, 0, data, SaveLayout.tableBOffset, SaveLayout.tableBLength);
		data[SaveLayout.cheatOffset] = (byte) (cheatLength >> 24);
		data[SaveLayout.cheatOffset + 1] = (byte) (cheatLength >>> 16);
		data[SaveLayout.cheatOffset + 2] = (byte) (cheatLength >>> 8);
		data[SaveLayout.cheatOffset + 3] = (byte) cheatLength;
		data[SaveLayout.coinsOffset] = (byte) (coins >> 24);
		data[SaveLayout.coinsOffset + 1] = (byte) (coins >>> 16);
		data[SaveLayout.coinsOffset + 2] = (byte) (coins >>> 8);
		data[SaveLayout.coinsOffset + 3] = (byte) coins;
		data[SaveLayout.bonusTimeOffset] = (byte) (bonusTime >> 24);
		data[SaveLayout.bonusTimeOffset + 1] = (byte) (bonusTime >>> 16);
		data[SaveLayout.bonusTimeOffset + 2] = (byte) (bonusTime >>> 8);
		data[SaveLayout.bonusTimeOffset + 3] = (byte) bonusTime;
		data[SaveLayout.bonusCountOffset] = (byte) (bonusCount >> 24);
		data[SaveLayout.bonusCountOffset + 1] = (byte) (bonusCount >>> 16);
		data[SaveLayout.bonusCountOffset + 2] = (byte) (bonusCount >>> 8);
		data[SaveLayout.bonusCountOffset + 3] = (byte) bonusCount;
		// The name is written as a length byte followed by its bytes; with no name, the area stays
		// zero.
		if (enteredName != null && enteredName.length() > 0) {
			byte[] nameBytes = enteredName.getBytes();
			data[SaveLayout.nameOffset] = (byte) nameBytes.length;
			System.arraycopy(nameBytes, 0, data, SaveLayout.nameOffset + 1, nameBytes.length);
		}
		System.arraycopy(playerState, 0, data, SaveLayout.playerStateOffset, 6);
		// An existing store is overwritten in place and true is returned. Otherwise, defaults are
		// reset in memory, the packed buffer is added as the first record and false is returned.
		if (db.getNumRecords() > 0) {
			db.setRecord(1, data, 0, data.length);
			return true;
		}
		resetDefaults();
		db.addRecord(data, 0, data.length);
		return false;
		} finally {
			// finally closes the store on every path, including when a record operation throws.
			db.closeRecordStore();
		}
	}

	private static boolean loadState() throws RecordStoreException {
		Object readBuffer = null;
		RecordStore db = RecordStore.openRecordStore("a4", true);
		try {
		byte[] data = null;
		if (db.getNumRecords() > 0) {
			data = db.getRecord(1);
		}
		// A missing record or one of the wrong size is replaced: defaults are reset and saved, and
		// false is returned.
		if (data == null || data.length != SaveLayout.size) {
			resetDefaults();
			saveState();
			return false;
		}
		int offset = 0
				;
		byte version;
		// A version byte other than 1 leaves every field untouched but still returns true.
		if ((version = data[offset++]) == 1) {
			difficulty2 = data[offset++];
			confirmPending2 = data[offset++] != 0;
			soundOn = data[offset++] != 0;
			lives = data[offset++];
			initialized = data[offset++] != 0;
			for (int i = 0; i < bestRanks.length; i++) {
				System.arraycopy(data, 6 + i * 5, bestRanks[i], 0, 5);
			}
			for (int i = 0; i < amounts.length; i++) {
				for (int j = 0; j < amounts[i].length; j++) {
					// Masking with 255 undoes byte sign extension before the four bytes are joined
					// big-endian.
					amounts[i][j] = (data[36 + (i * amounts[i].length + j << 2)] & 255) << 24 | (data[36 + (i * amounts[i].length + j << 2) + 1] & 255) << 16 | (data[36 + (i * amounts[i].length + j << 2) + 2] & 255) << 8 | data[36 + (i * amounts[i].length + j << 2) + 3] & 255;
				}
			}
			for (int i = 0; i < slotCount; i++) {
				System.arraycopy(data, 156 + i * 9, equippedItems[i], 0, 9);
			}
			System.arraycopy(data, SaveLayout.tableCOffset, byteTableC, 0, SaveLayout.tableCLength);
			for (int i = 0; i < 9; i++) {
				System.arraycopy(data, SaveLayout.achievementOffset + (i << 2), achievementFlags[i], 0, 4);
			}
			for (int i = 0; i < unlockFlags.length; i++) {
				System.arraycopy(data, SaveLayout.unlockOffset + i * unlockFlags[i].length, unlockFlags[i], 0, unlockFlags[i].length);
			}
			System.arraycopy(data, SaveLayout.tableBOffset, byteTableB, 0, SaveLayout.tableBLength);
			cheatLength = (data[SaveLayout.cheatOffset] & 255) << 24 | (data[SaveLayout.cheatOffset + 1] & 255) << 16 | (data[SaveLayout.cheatOffset + 2] & 255) << 8 | data[SaveLayout.cheatOffset + 3] & 255;
			coins = (data[SaveLayout.coinsOffset] & 255) << 24 | (data[SaveLayout.coinsOffset + 1] & 255) << 16 | (data[SaveLayout.coinsOffset + 2] & 255) << 8 | data[SaveLayout.coinsOffset + 3] & 255;
			bonusTime = (data[SaveLayout.bonusTimeOffset] & 255) << 24 | (data[SaveLayout.bonusTimeOffset + 1] & 255) << 16 | (data[SaveLayout.bonusTimeOffset + 2] & 255) << 8 | data[SaveLayout.bonusTimeOffset + 3] & 255;
			bonusCount = (data[SaveLayout.bonusCountOffset] & 255) << 24 | (data[SaveLayout.bonusCountOffset + 1] & 255) << 16 | (data[SaveLayout.bonusCountOffset + 2] & 255) << 8 | data[SaveLayout.bonusCountOffset + 3] & 255;
			int nameLength;
			// A zero length byte gives an empty string, so enteredName becomes "" rather than
			// null; saveState treats both the same because it checks length > 0.
			byte[] nameBytes = new byte[nameLength = data[SaveLayout.nameOffset]];
			System.arraycopy(data, SaveLayout.nameOffset + 1, nameBytes, 0, nameLength);
			enteredName = new String(nameBytes);
			System.arraycopy(data, SaveLayout.playerStateOffset, playerState, 0, 6);
		}
		return true;
		} finally {
			db.closeRecordStore();
		}
	}

	/**
	 * Sets every best rank and amount to -1, loads byteTableB from column 6 of each defaultFlags
	 * row, and clears byteTableC and the unlock flags. In achievementFlags, rows 0 and 1 and
	 * column 0 get 2 and everything else 0, and only unlockFlags[0][0] is set to 1. amounts must
	 * have at least bestRanks' shape.
	 */
	private static void resetDefaults() {
		for (int s = 0; s < bestRanks.length; s++) {
			for (int lvl = 0; lvl < bestRanks[s].length; lvl++) {
				bestRanks[s][lvl] = -1;
				amounts[s][lvl] = -1;
			}
		}
		for (int i = 0; i < byteTableB.length; i++) {
			byteTableB[i] = (byte) defaultFlags[i][6];
		}
		for (int i = 0; i < byteTableC.length; i++) {
			byteTableC[i] = 0;
		}
		for (int s = 0; s < unlockFlags.length; s++) {
			for (int lvl = 0; lvl < unlockFlags[s].length; lvl++) {
				unlockFlags[s][lvl] = 0;
			}
		}
		for (int row = 0; row < achievementFlags.length; row++) {
			for (int col = 0; col < achievementFlags[row].length; col++) {
				if (row == 0 || row == 1 || col == 0) {
					achievementFlags[row][col] = 2;
				} else {
					achievementFlags[row][col] = 0;
				}
			}
		}
		unlockFlags[0][0] = 1;
	}

	static void startGame() {
		// exploded makes repeated calls do nothing until it is cleared; the player's offset is
		// kept in accumulatedOffset before score and the actors are reset.
		if (exploded) {
			return;
		}
		accumulatedOffset = player.offset;
		exploded = true;
		score = 0;
		cameraY = 14336;
		Actor.resetAll();
		player.state = 1;
		setScreen(48)
;
	}

	/**
	 * Adds ratio to progress and bonus * combo / 4096 to scale, capped at 4096; for example, bonus
	 * 2048 at combo 4096 adds 2048. The amount used is damageSteps[count].
	 */
	private static void applyEffect(boolean chain, int count, int ratio, int bonus, int resource, int charges, boolean base) {
		int cap = damageSteps[count];
		progress += ratio;
		if ((scale += bonus * combo >> 12) > 4096) {
			scale = 4096;
		}
		flags |= 524288;
		// Flag bit 4 is set only outside game states 2 to 5.
		if (gameState != 4) {
			if (gameState != 5 && gameState != 3 && gameState != 2) {
				flags |= 4;
			}
		}
		// In state 4 with chain set, the amount is taken from score, never more than score holds:
		// with score 30 and cap 50, both score and counters[resource] drop by 30.
		if (gameState == 4 && chain) {
			if (cap > score) {
				cap = score;
			}
			score -= cap;
			flags |= 64;
			counters[resource] -= cap;
			if (charges >= 0) {
				counters[charges]++;
			}
		} else {
			boolean humanReleased = actorC.released;
			// A base effect adds the amount to the chain totals and sets chainIndex to 8192.
			// Otherwise, when actorC is released, score and counters[13] get an extra copy, so
			// score gains twice the amount.
			if (base) {
				chainCount += cap;
				chainLength++;
				chainIndex = 8192;
			} else {
				if (humanReleased) {
					score += cap;
					counters[13] += cap
;
				}
				flags |= 64;
			}
			score += cap;
			counters[resource] += cap;
			if (charges >= 0) {
				counters[charges]++;
			}
		}
	}

	/**
	 * Stores the sound id with 4096 and the loop flag at cursorOffsetY. The cursor returns to 0
	 * whenever it reaches 1, so every call writes slot 0 and replaces the previous entry.
	 */
	static void enqueueSound(int soundId, boolean loop) {
		chainA[cursorOffsetY] = soundId;
		chainB[cursorOffsetY] = 4096;
		chainFlags[cursorOffsetY] = loop;
		if (++cursorOffsetY == 1) {
			cursorOffsetY = 0;
		}
	}

}
