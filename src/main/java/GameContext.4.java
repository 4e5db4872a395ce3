/*
 * Holds the game's shared static state and the helpers that the menus, the resource loader and the
 * script system use. formatNumber groups digits according to the language code in helpText, and
 * the write and read helpers pack little-endian values into byte arrays such as saveData. The
 * resource reader works in a fixed order: openResource reads a header of entry counts and chunk
 * starts, seekEntry picks the chunk that holds an entry and reopens its stream when needed, and
 * skipTo and readFully advance streamPos, which all offsets are measured against. drawMenu and
 * moveSelection share cursorRow and the rows of menuItemIds, and take progress values from fixed
 * offsets in saveData. loadScripts splits one buffer into per-script chunks, and resetScripts and
 * clearScripts reset or drop that data.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Every member shown is static, so all callers share one copy of the menu, resource and script
 * state.
 */
final class GameContext extends Canvas implements Runnable, PlayerListener {
	/**
	 * mainFont draws titles and menu rows, and bodyFont draws the smaller detail and description
	 * lines.
	 */
	static SpriteSheet mainFont;
	static SpriteSheet bodyFont;

	static SpriteSheet backgroundSprite = null;

	static SpriteSheet bannerPainter = null;

	private static Graphics graphics;

	public static int screenId;
	public static int cameraY;
	public static int animTick2;

	public static long lastFrameTime;
	public static long elapsedTime;

	public static boolean paused;

	public static int cameraX2;
	public static int cameraY2;
	public static int desiredCameraX;
	public static int cameraVelY;

	public static int dialogLevel;

	public static GameObject currentSprite;
	static int shakeAmount;
	static boolean dirty;

	static int counter = 0;

	public static int itemCount;

	static int animFrame = 0;
	static int animTick = 0;
	public static int difficulty = 0;
	private static int currentPage = 0;

	public static int cursorRow;
	/**
	 * One row per menu screen, indexed by drawMenu's screenIndex and by moveSelection's
	 * currentPage; each value is a string id in table 0, and row 2 holds only the prefix for the
	 * numbered level rows.
	 */
	private static int[][] menuItemIds = { { 1, 3, 35, 28, 29, 5, 4, 6, 7, 8 }, { 12, 13, 4, 6, 0, 8 }, { 10 }, { 2, 1, 3, 35, 28, 29, 5, 4, 6, 7, 8 }, { 30, 31, 32 }, { 24, 88, 81 }, { 24, 88 }, { 47, 48 }, { 36, 37 } };
	/**
	 * Title string id for each screen, or -1 when the screen has no title (screen 1).
	 */
	private static int[] menuIconIds = { 0, -1, 3, 0, 80, 4, 4, 6, 35 };
	static int gameMode = 0;
	static boolean soundOn = true;
	/**
	 * Values in seconds, one per level, shown through formatTime; 210 is displayed as 03:30.
	 */
	static final int[] bestTimes = { 210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510 };
	private static String[][] stringTable = new String[15][];
	/**
	 * Compared against language codes in formatNumber.
	 */
	static String helpText;
	static int sepNone = 0;
	static int sepComma = 1;
	static int sepDot = 2;
	/**
	 * Name of the open resource; closeResource keeps it so that seekEntry and skipTo can reopen
	 * the same file or one of its numbered chunk files.
	 */
	private static String resourceBase;
	private static InputStream resourceStream;
	/**
	 * Bytes consumed since the current stream was opened; chunk offsets are absolute positions
	 * measured against it.
	 */
	private static int streamPos;
	/**
	 * Total entry count from the header; only the size of the last chunk is derived from it.
	 */
	private static short chunkTotalSize;
	/**
	 * Offsets of the current chunk's entries plus one trailing end offset, so entry i ends where
	 * entry i + 1 starts.
	 */
	private static int[] chunkOffsets;
	private static short chunkCount;
	/**
	 * First global entry index of each chunk, in ascending order.
	 */
	private static short[] chunkStarts;
	private static int chunkIndex;
	private static byte[] skipBuffer;
	static int clipHeight = 240;
	public static boolean allUnlocked = false;
	public static byte[][][] scriptData;
	public static short[] scriptIds;
	public static short[] scriptState;
	public static int[][] scriptOffsets;
	public static boolean noScripts;
	public static int currentScript;
	/**
	 * Fixed-layout progress buffer read with the little-endian helpers; drawMenu reads flags at 4,
	 * 6 + difficulty and 136 + level, and shorts at 147, 169 and 191 + difficulty * 22 (each plus
	 * level * 2).
	 */
	static byte[] saveData = new byte[512];
	public static boolean allowMove = true;

	static final String getString(int tableIndex, int stringIndex) {
		return stringTable[tableIndex][stringIndex];
	}

	/**
	 * Groups digits from the right in threes, for example 1234567 becomes "1,234,567" for EN,
	 * "1.234.567" for DE and "1 234 567" for PT, which keeps the default space.
	 */
	public static final String formatNumber(long n) {
		boolean positive = n >= 0;
		String digits = String.valueOf(Math.abs(n));

		// in these languages numbers shorter than five digits are not grouped
		boolean splitGroups = false;
		int sepType = sepNone;

		if (helpText.equals("EN")) {
			sepType = sepComma;
		} else if ((helpText.equals("DE")) || (helpText.equals("GE")) || (helpText.equals("IT"))) {
			sepType = sepDot;
		} else if (helpText.equals("SP")) {
			splitGroups = true;
		} else if (helpText.equals("FR")) {
			splitGroups = true;
		} else if ((!helpText.equals("PT")) && (!helpText.equals("PL"))) {
			// PT and PL keep the default space separator
			if ((helpText.equals("BR")) || (helpText.equals("PT-BR"))) {
				sepType = sepDot;
			} else if (helpText.equals("RU")) {
				splitGroups = true;
			} else if (helpText.equals("TR")) {
				sepType = sepDot;
			} else if (helpText.equals("CZ")) {
				splitGroups = true;
			}
		}

		String str;
		// Languages that set splitGroups group only five or more digits, so 1234 stays "1234" for
		// FR while 12345 becomes "12 345".
		if ((!splitGroups) || (digits.length() >= 5)) {
			str = "";
			for (int i = digits.length(); i > 0; i -= 3) {
				String space = " ";
				if (sepType == sepDot) {
					space = ".";
				} else if (sepType == sepComma) {
					space = ",";
				}
				if ((splitGroups) && (digits.length() < 5)) {
					break;
				}

				// A separator goes before every group except the rightmost one.
				if (i != digits.length()) {
					str = new StringBuffer().append(space).append(str).toString();
				}
				// The start index is clamped at zero for the leftmost partial group: for "12345",
				// i = 5 takes "345" and i = 2 takes "12".
				str = new StringBuffer().append(digits.substring(i - 3 < 0 ? 0 : i - 3, i)).append(str).toString();
			}
		} else {
			str = digits;
		}

		if (!positive) {
			// Negative values get a dash and a space in front of the grouped magnitude.
			str = new StringBuffer().append("- ").append(str).toString();
		}

		return str;
	}

	/**
	 * Each writer returns the position after the bytes it wrote, so calls can be chained through
	 * one pos variable.
	 */
	static final int writeByte(byte[] buffer, int pos, int value) {
		buffer[(pos++)] = ((byte) value);

		return pos;
	}

	/**
	 * Stores the low byte first, so 272 is written as 0x10 then 0x01.
	 */
	static final int writeShort(byte[] buffer, int pos, short value) {
		buffer[(pos++)] = ((byte) (value & 0xFF));
		buffer[(pos++)] = ((byte) (value >>> 8 & 0xFF));

		return pos;
	}

	static final int writeInt(byte[] buffer, int pos, int value) {
		buffer[(pos++)] = ((byte) (value & 0xFF));
		buffer[(pos++)] = ((byte) (value >>> 8 & 0xFF));
		buffer[(pos++)] = ((byte) (value >>> 16 & 0xFF));
		buffer[(pos++)] = ((byte) (value >>> 24 & 0xFF));

		return pos;
	}

	static final byte readByte(byte[] buffer, int pos) {
		return buffer[pos];
	}

	/**
	 * Reverses writeShort and returns a signed short, so the bytes 0xFF 0xFF read as -1.
	 */
	static final short readShort(byte[] buffer, int pos) {
		short value = (short) ((buffer[(pos++)] & 0xFF) << 0 | (buffer[pos] & 0xFF) << 8);

		return value;
	}

	static final int readInt2(byte[] buffer, int pos) {
		int value = (buffer[(pos++)] & 0xFF) << 0 | (buffer[(pos++)] & 0xFF) << 8 | (buffer[(pos++)] & 0xFF) << 16 | (buffer[pos] & 0xFF) << 24;

		return value;
	}

	/**
	 * Asking for the resource that is already open returns at once and keeps the stream, the chunk
	 * index and the offset table as they are.
	 */
	static final void openResource(String name) throws Exception {
		if ((resourceBase != null) && (name.compareTo(resourceBase) == 0)) {
			return;
		}

		if (resourceStream != null) {
			closeResource();
		}

		resourceBase = name;
		resourceStream = openCompressedResource(resourceBase);

		// header: total entry count, chunk count, first entry index of each chunk
		chunkTotalSize = (short) readUnsignedShort();

		chunkCount = (short) readUnsignedShort();
		chunkStarts = new short[chunkCount];
		for (int i = 0; i < chunkCount; i++) {
			chunkStarts[i] = (short) readUnsignedShort();
		}
		chunkIndex = 0;
		loadChunkTable();
	}

	/**
	 * The current chunk's entry count is the gap to the next chunk's start, or to chunkTotalSize
	 * for the last chunk; with starts {0, 40} and a total of 70, chunk 1 holds 30 entries and
	 * reads 31 offsets. The stream must sit right after the header (chunk 0) or at the start of a
	 * chunk file.
	 */
	private static void loadChunkTable() throws Exception {
		int length;
		if (chunkIndex == chunkCount - 1)
			length = chunkTotalSize - chunkStarts[chunkIndex];
		else {
			length = chunkStarts[(chunkIndex + 1)] - chunkStarts[chunkIndex];
		}
		chunkOffsets = new int[length + 1];
		for (int i = 0; i < length + 1; i++)
			chunkOffsets[i] = readUnsignedInt();
	}

	static final void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}

		// Resetting streamPos here lets a reopened stream count positions from zero again.
		streamPos = 0;
	}

	/**
	 * Returns the payload length of entry idx and leaves the stream at its first payload byte.
	 */
	static final int seekEntry(int idx) throws Exception {
		// Walks back from the last chunk to the first one whose start is not above idx; with
		// starts {0, 40}, idx 45 selects chunk 1 at local index 5.
		int currentChunk = chunkCount - 1;
		for (; (currentChunk >= 0) && (chunkStarts[currentChunk] > idx); currentChunk--)
			;
		if (chunkIndex != currentChunk) {
			chunkIndex = currentChunk;
			closeResource();
			// Chunk 0 lives in the base file after its header, so the header is read past before
			// the offset table; other chunks are separate files named base.n.
			if (chunkIndex == 0) {
				resourceStream = openCompressedResource(resourceBase);

				// skip the file header
				readUnsignedShort();
				readUnsignedShort();
				for (int i = 0; i < chunkCount; i++)
					readUnsignedShort();
			} else {
				resourceStream = openCompressedResource(new StringBuffer().append(resourceBase).append(".").append(chunkIndex).toString());
			}
			// The new stream now sits at its offset table, and the table must be read before any
			// skip.
			loadChunkTable();
		} else if (resourceStream == null) {
			if (chunkIndex == 0)
				resourceStream = openCompressedResource(resourceBase);
			else {
				resourceStream = openCompressedResource(new StringBuffer().append(resourceBase).append(".").append(chunkIndex).toString());
			}
		}

		idx -= chunkStarts[chunkIndex];

		int offset = chunkOffsets[idx];
		// The minus one accounts for the leading byte that is read and dropped below.
		int length = chunkOffsets[(idx + 1)] - chunkOffsets[idx] - 1;

		skipTo(offset);

		// each entry starts with one byte that is not part of its data
		readUnsignedByte();

		return length;
	}

	static final byte[] readEntry(int idx) throws Exception {
		int length;
		// Equal neighbouring offsets give a length of -1, which is reported as null.
		if ((length = seekEntry(idx)) < 0) {
			return null;
		}

		byte[] result = new byte[length];

		readFully(result, 0, result.length);

		return result;
	}

	/**
	 * Moves the stream to an absolute position in the current file.
	 */
	static final void skipTo(int pos) throws Exception {
		if (streamPos == pos) {
			return;
		}

		if (streamPos > pos) {
			// the stream cannot go back, so reopen it
			closeResource();
			if (chunkIndex == 0)
				resourceStream = openCompressedResource(resourceBase);
			else {
				resourceStream = openCompressedResource(new StringBuffer().append(resourceBase).append(".").append(chunkIndex).toString());
			}
		} else {
			// When moving forward, only the distance from the current position is skipped.
			pos -= streamPos;
		}

		skipBytes(pos);
	}

	/**
	 * Skips by reading into a 256-byte scratch buffer allocated on first use; 600 bytes are read
	 * as 256, 256 and 88.
	 */
	static final void skipBytes(int n) throws Exception {
		if (n == 0) {
			return;
		}

		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}

		while (n > 256) {
			readFully(skipBuffer, 0, 256);
			n -= 256;
		}

		if (n > 0) {
			readFully(skipBuffer, 0, n);
		}
	}

	static final int readUnsignedByte() throws Exception {
		int value;
		// streamPos advances only when a byte was actually returned; at the end of the stream -1
		// is passed back.
		if ((value = resourceStream.read()) >= 0) {
			streamPos += 1;
		}

		return value;
	}

	/**
	 * Both multi-byte readers assemble little-endian values, matching writeShort and writeInt.
	 */
	static final int readUnsignedShort() throws Exception {
		return (readUnsignedByte() & 0xFF) << 0 | (readUnsignedByte() & 0xFF) << 8;
	}

	static final int readUnsignedInt() throws Exception {
		return (readUnsignedByte() & 0xFF) << 0 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24;
	}

	/**
	 * InputStream.read may return fewer bytes than requested, so it loops until length bytes are
	 * in; streamPos then grows by the whole length.
	 */
	static final int readFully(byte[] buffer, int offset, int length) throws Exception {
		int read;
		for (int l = length; l > 0; offset += read) {
			read = resourceStream.read(buffer, offset, l);

			l -= read;
		}

		streamPos += length;

		return length;
	}

	private static String getMenuItemName(int category, int index) {
		return getString(0, menuItemIds[category][index]);
	}

	/**
	 * Turns seconds into mm:ss, so 65 becomes "01:05"; zero is treated as no time and shows
	 * dashes.
	 */
	private static String formatTime(int value) {
		if (value == 0) {
			return "--:--";
		}

		int min = value / 60;
		int sec = value % 60;

		return new StringBuffer().append(min < 10 ? "0" : "").append(min).append(":").append(sec < 10 ? "0" : "").append(sec).toString();
	}

	/**
	 * Draws one menu screen centred on centerX: screen 2 is the scrolling level list, and every
	 * other screen lists the rows of menuItemIds.
	 */
	private static void drawMenu(int screenIndex, int centerX) {
		if (menuIconIds[screenIndex] != -1) {
			mainFont.setPalette(1);
			mainFont.drawTextAt(graphics, getString(0, menuIconIds[screenIndex]), 120, 10, 17);
		}

		// On screens 0 and 3 each unavailable option removes a row, so the list stays vertically
		// centred.
		int numItems = screenIndex == 2 ? itemCount : menuItemIds[screenIndex].length;
		if (((screenIndex == 0) || (screenIndex == 3)) && (!Options.hasFirstOption())) {
			numItems--;
		}
		if (((screenIndex == 0) || (screenIndex == 3)) && (!Options.hasSecondOption())) {
			numItems--;
		}
		int totalHeight = numItems * 21;
		// Rows are 21 px apart and centred on y 175; ten rows give a height of 210 and a startY of
		// 160 - 105 + 15 = 70.
		int startY = 160 - totalHeight / 2 + 15;

		if (screenIndex == 2) {
			startY += 10;
		}

		if (screenIndex == 2) {
			int boxHeight = 0;
			int visibleItems = 2;
			if (gameMode == 1) {
				visibleItems = 4;
			}
			// The selected level's box holds a 21 px title, 15 px per detail line and 6 px
			// padding: 87 px and boxY 134 in mode 1, otherwise 57 px and boxY 149.
			boxHeight = 21 + visibleItems * 15 + 6;
			int boxY = 177 - boxHeight / 2;

			// Neighbouring rows are fitted between y 80 and the box and between the box and y 275;
			// in mode 1, (134 - 80) / 21 = 2 above and (275 - 221) / 21 = 2 below, each capped by
			// the rows that exist.
			int maxUp = (boxY - 80) / 21;
			int maxDown = (275 - (boxY + boxHeight)) / 21;
			int upSteps = cursorRow < maxUp ? cursorRow : maxUp;
			int downSteps = itemCount - cursorRow - 1 < maxDown ? itemCount - cursorRow - 1 : maxDown;

			drawFrame(boxY);
			String levelText = new StringBuffer().append(getMenuItemName(screenIndex, 0)).append(" ").append(cursorRow + 1).toString();
			// In mode 1 a zero flag at 136 + level switches the title to palette 2.
			if ((gameMode == 1) && (readByte(saveData, 136 + cursorRow) == 0)) {
				mainFont.setPalette(2);
			} else {
				mainFont.setPalette(1);
			}
			mainFont.drawTextAt(graphics, levelText, centerX, boxY, 3);

			drawGradientBox(graphics, 20, boxY + 9, 100, visibleItems * 15 + 4, 0, -1442840576, 0);
			drawGradientBox(graphics, 120, boxY + 9, 100, visibleItems * 15 + 4, -1442840576, 0, 0);
			if (gameMode == 1) {
				bodyFont.setPalette(0);
				bodyFont.drawTextAt(graphics, getString(2, 0 + cursorRow), 120, boxY + 21 - 3, 3);
				bodyFont.setPalette(1);
				if (readByte(saveData, 136 + cursorRow) == 0)
					bodyFont.drawTextAt(graphics, getString(0, 87), 120, boxY + 21 + 15 - 3, 3);
				else {
					// Chooses string 83 or 84 according to whether the saved time for this level
					// is above zero.
					bodyFont.drawTextAt(graphics, getString(0, 83 + (readShort(saveData, 147 + cursorRow * 2) > 0 ? 0 : 1)), 120, boxY + 21 + 15 - 3, 3);
				}

				bodyFont.setPalette(0);

				bodyFont.drawTextAt(graphics, getString(0, 85), 80, boxY + 21 + 30 - 3, 3);
				bodyFont.drawTextAt(graphics, formatTime(bestTimes[cursorRow]), 180, boxY + 21 + 30 - 3, 3);

				bodyFont.drawTextAt(graphics, getString(0, 86), 80, boxY + 21 + 45 - 3, 3);
				bodyFont.drawTextAt(graphics, formatTime(readShort(saveData, 147 + cursorRow * 2)), 180, boxY + 21 + 45 - 3, 3);
			} else {
				bodyFont.setPalette(0);
				bodyFont.drawTextAt(graphics, getString(2, 0 + cursorRow), 120, boxY + 21 - 3, 3);

				bodyFont.setPalette(1);
				// Outside mode 1, string 83 or 84 depends on whether the level index is below the
				// count stored at 6 + difficulty.
				bodyFont.drawTextAt(graphics, getString(0, 83 + (cursorRow < readByte(saveData, 6 + difficulty) ? 0 : 1)), 80, boxY + 21 + 15 - 3, 3);

				int percent = 0;
				// Percent is the difficulty's value at 191 + difficulty * 22 over the value at
				// 169; 45 over 60 gives 75, and a zero divisor leaves 0.
				if ((cursorRow < readByte(saveData, 6 + difficulty)) && (readShort(saveData, 169 + cursorRow * 2) > 0)) {
					percent = readShort(saveData, 191 + difficulty * 11 * 2 + cursorRow * 2) * 100 / readShort(saveData, 169 + cursorRow * 2);
				}
				bodyFont.setPalette(0);
				bodyFont.drawTextAt(graphics, new StringBuffer().append(percent).append("%").toString(), 188, boxY + 21 + 15 - 3, 6);
				backgroundSprite.drawAnimPiece(graphics, 10, 0, 178, boxY + 21 + 15 - 3 + 1, 0, 0, 0);
			}
			drawGradientBox(graphics, 120, boxY + visibleItems * 15 + 13, 100, 1, -1427721419, 15119157, 0);
			drawGradientBox(graphics, 20, boxY + visibleItems * 15 + 13, 100, 1, 15119157, -1427721419, 0);

			// Rows above are drawn nearest first; row cursorRow - 1 sits at boxY - 42, one row
			// further from the box's top edge than the lower rows are from its bottom.
			int row = cursorRow - 1;
			int level = upSteps;
			while (level > 0) {
				String levelText2 = new StringBuffer().append(getMenuItemName(screenIndex, 0)).append(" ").append(row + 1).toString();
				if ((gameMode == 1) && (readByte(saveData, 136 + row) == 0))
					mainFont.setPalette(2);
				else {
					mainFont.setPalette(0);
				}
				mainFont.drawTextAt(graphics, levelText2, centerX, boxY - 21 * (cursorRow - row + 1), 3);
				level--;
				row--;
			}
			row = cursorRow + 1;
			level = downSteps;
			while (level > 0) {
				String levelText2 = new StringBuffer().append(getMenuItemName(screenIndex, 0)).append(" ").append(row + 1).toString();
				if ((gameMode == 1) && (readByte(saveData, 136 + row) == 0))
					mainFont.setPalette(2);
				else {
					mainFont.setPalette(0);
				}
				mainFont.drawTextAt(graphics, levelText2, centerX, boxY + boxHeight + 21 * (row - cursorRow), 3);
				level--;
				row++;
			}

			// Anim pieces 22 and 23 step with animTick2 and appear only when more levels exist
			// above or below.
			if (cursorRow > 0) {
				backgroundSprite.drawAnimPiece(graphics, 22, animTick2 % backgroundSprite.getAnimFrameCount(22), 120, boxY - 21, 0, 0, 0);
			}
			if (cursorRow < itemCount - 1)
				backgroundSprite.drawAnimPiece(graphics, 23, animTick2 % backgroundSprite.getAnimFrameCount(23), 120, boxY + boxHeight, 0, 0, 0);
		} else {
			int item = 0;
			// itemIndex is raised up front and lowered again for a hidden entry, so like item it
			// counts only the rows that are drawn.
			int itemIndex = -1;
			for (int i = 0; i < menuItemIds[screenIndex].length; i++) {
				itemIndex++;

				// on the main menus, items 28 and 29 are hidden when their option is unavailable
				if (((screenIndex != 0) && (screenIndex != 3)) || (((Options.hasFirstOption()) || (menuItemIds[screenIndex][i] != 28)) && ((Options.hasSecondOption()) || (menuItemIds[screenIndex][i] != 29)))) {
					int x = centerX;
					if (cursorRow == i) {
						drawItemCursor(startY, itemIndex);
					}

					String label = getMenuItemName(screenIndex, i);
					if ((Options.hasFirstOption()) && (menuItemIds[screenIndex][i] == 28)) {
						label = getString(0, 28);
					}

					// On screens 0 and 3, an available option 28 or 29 takes the else branches: it
					// is always drawn in palette 1, and anim 8 is shown at x 200 for 5 of every 10
					// ticks while isSlotEmpty holds for its slot.
					if (((screenIndex != 0) && (screenIndex != 3)) || ((!Options.hasFirstOption()) || (menuItemIds[screenIndex][i] != 28))) {
						if (((screenIndex != 0) && (screenIndex != 3)) || ((!Options.hasSecondOption()) || (menuItemIds[screenIndex][i] != 29))) {
							// Screen 8 greys row 1 with palette 2 until allLevelsCleared; on
							// screen 4 every row after the first uses palette 2 while its flag at
							// 4 + i - 1 is zero.
							if (screenIndex == 8) {
								if ((i == 1) && (!allLevelsCleared())) {
									mainFont.setPalette(2);
								} else {
									mainFont.setPalette(cursorRow == i ? 1 : 0);
								}
							} else if (screenIndex == 4) {
								if ((i <= 0) || (readByte(saveData, 4 + i - 1) != 0)) {
									mainFont.setPalette(cursorRow == i ? 1 : 0);
								} else
									mainFont.setPalette(2);
							} else {
								mainFont.setPalette(cursorRow == i ? 1 : 0);
							}
						} else {
							mainFont.setPalette(1);

							if ((isSlotEmpty(1)) && (animTick2 % 10 < 5)) {
								backgroundSprite.drawAnim(graphics, 8, 200, item * 21 + startY - SpriteSheet.textHeight / 2, 0, 0, 0);
							}
						}
					} else {
						mainFont.setPalette(1);

						if ((isSlotEmpty(0)) && (animTick2 % 10 < 5)) {
							backgroundSprite.drawAnim(graphics, 8, 200, item * 21 + startY - SpriteSheet.textHeight / 2, 0, 0, 0);
						}
					}

					// Rows 24 and 88 append string 22 or 23 according to allowMove and soundOn.
					if (menuItemIds[screenIndex][i] == 24)
						mainFont.drawTextAt(graphics, new StringBuffer().append(label).append(": ").append(allowMove ? getString(0, 22) : getString(0, 23)).toString(), x, item * 21 + startY, 3);
					else if (menuItemIds[screenIndex][i] == 88)
						mainFont.drawTextAt(graphics, new StringBuffer().append(label).append(": ").append(soundOn ? getString(0, 22) : getString(0, 23)).toString(), x, item * 21 + startY, 3);
					else if ((menuItemIds[screenIndex][i] == 28) || (menuItemIds[screenIndex][i] == 29)) {
						// Rows 28 and 29 are drawn inside a 140 x 22 clip, and the full 240 x 320
						// clip is set again afterwards.
						graphics.setClip(50, item * 21 + startY - 11, 140, 22);
						mainFont.drawTextAt(graphics, label, x, item * 21 + startY, 3);

						if (clipHeight < 0) {
							clipHeight = 240;
						}
						graphics.setClip(0, 0, 240, 320);
					} else {
						mainFont.drawTextAt(graphics, label, x, item * 21 + startY, 3);
					}
					item++;
				} else
					itemIndex--;
			}

			if (screenIndex == 8) {
				if ((cursorRow != 1) || (!allLevelsCleared())) {
					bodyFont.setPalette(0);
					// The description for the selected row is wrapped to 230 px and centred at y
					// 248.
					bodyFont.drawText(graphics, getString(0, 38 + cursorRow), 120, 320 - 2 * (16 + 20), 230, 3);
				}
			} else if ((screenIndex == 4) && (cursorRow > 0) && (readByte(saveData, 4 + cursorRow - 1) == 0)) {
				bodyFont.setPalette(0);
				bodyFont.drawText(graphics, getString(0, 33 + cursorRow - 1), 120, 320 - 2 * (16 + 20), 230, 3);
			}
		}

		// showMessage gets string 18 and either string 89 or an empty string; 89 is left out when
		// the selected row is drawn with palette 2 or is a level with a zero flag while
		// allUnlocked is false.
		if (screenIndex == 4) {
			if ((cursorRow > 0) && (readByte(saveData, 4 + cursorRow - 1) == 0))
				showMessage(getString(0, 18), "");
			else
				showMessage(getString(0, 18), getString(0, 89));
		} else if (screenIndex == 8) {
			if ((cursorRow == 1) && (!allLevelsCleared()))
				showMessage(getString(0, 18), "");
			else
				showMessage(getString(0, 18), getString(0, 89));
		} else if (screenIndex == 2) {
			if ((gameMode == 1) && (readByte(saveData, 136 + cursorRow) == 0) && (!allUnlocked))
				showMessage(getString(0, 18), "");
			else
				showMessage(getString(0, 18), getString(0, 89));
		} else if ((screenIndex == 5) || (screenIndex == 6)) {
			if (cursorRow < 2)
				showMessage(getString(0, 18), getString(0, 19));
			else
				showMessage(getString(0, 18), getString(0, 89));
		} else {
			showMessage((screenIndex == 1) || (screenIndex == 7) || (screenIndex == 5) || (screenIndex == 6) ? getString(0, 18) : "", getString(0, 89));
		}
	}

	/**
	 * numItems must not be larger than the row length on pages 0 and 3, because cursorRow indexes
	 * menuItemIds there.
	 */
	private static void moveSelection(int numItems) {
		if (numItems <= 0) {
			return;
		}

		if (wasKeyPressed(16388)) {
			if ((currentPage == 2) && (cursorRow <= 0)) {
				return;
			}
			// Adding numItems - 1 and taking the modulo steps back one with wraparound; with 10
			// rows, 0 becomes 9.
			cursorRow += numItems - 1;
			cursorRow %= numItems;
			// Going backwards lands on 29 before 28 (they sit next to each other, after 35), so 29
			// is checked first; going forward the order is reversed.
			if (((currentPage == 0) || (currentPage == 3)) && (!Options.hasSecondOption()) && (menuItemIds[currentPage][cursorRow] == 29)) {
				cursorRow += numItems - 1;
				cursorRow %= numItems;
			}
			if (((currentPage == 0) || (currentPage == 3)) && (!Options.hasFirstOption()) && (menuItemIds[currentPage][cursorRow] == 28)) {
				cursorRow += numItems - 1;
				cursorRow %= numItems;
			}
			playSfx(36);
		} else if (wasKeyPressed(33024)) {
			// The level list on page 2 does not wrap; it stops at its first and last level.
			if ((currentPage == 2) && (cursorRow >= itemCount - 1)) {
				return;
			}
			cursorRow += 1;
			cursorRow %= numItems;
			if (((currentPage == 0) || (currentPage == 3)) && (!Options.hasFirstOption()) && (menuItemIds[currentPage][cursorRow] == 28)) {
				cursorRow += 1;
				cursorRow %= numItems;
			}
			if (((currentPage == 0) || (currentPage == 3)) && (!Options.hasSecondOption()) && (menuItemIds[currentPage][cursorRow] == 29)) {
				cursorRow += 1;
				cursorRow %= numItems;
			}
			playSfx(36);
		}
	}

	/**
	 * Draws a 20 px band centred on y from x 20 to 220 in two 100 px halves whose colour arguments
	 * are swapped, so they mirror around x 120, with a 1 px line above and below.
	 */
	private static void drawFrame(int y) {
		drawGradientBox(graphics, 120, y - 10 - 1, 100, 20, -1429334016, 13506560, 0);
		drawGradientBox(graphics, 20, y - 10 - 1, 100, 20, 13506560, -1429334016, 0);
		drawGradientBox(graphics, 120, y - 10 - 2, 100, 1, -1427721419, 15119157, 0);
		drawGradientBox(graphics, 20, y - 10 - 2, 100, 1, 15119157, -1427721419, 0);
		drawGradientBox(graphics, 120, y + 10 - 1, 100, 1, -1427721419, 15119157, 0);
		drawGradientBox(graphics, 20, y + 10 - 1, 100, 1, 15119157, -1427721419, 0);
	}

	private static void drawItemCursor(int startY, int itemIndex) {
		drawFrame(startY + 21 * itemIndex);
	}

	/**
	 * Each of the 11 levels needs a nonzero value at 169 + 2i and at least one of the three values
	 * 22 bytes apart from 191 reaching it; 60 with 40, 60 and 0 passes, and 60 with 40, 50 and 0
	 * fails.
	 */
	private static boolean allLevelsCleared() {
		if (allUnlocked) {
			return true;
		}

		for (int i = 0; i < 11; i++) {
			short time = readShort(saveData, 169 + i * 2);
			if ((time == 0) || ((readShort(saveData, 191 + i * 2) < time) && (readShort(saveData, 213 + i * 2) < time) && (readShort(saveData, 235 + i * 2) < time)))
				return false;
		}
		return true;
	}

	/**
	 * Layout: a count byte, then for each script a little-endian id, a chunk count byte and two
	 * skipped bytes; each chunk has a statement byte and one more byte, two extra bytes for
	 * statements 2 and 3, and a little-endian count of entries, each with two bytes, an
	 * instruction count and the instructions.
	 */
	public static final void loadScripts(byte[] buffer) {
		if (buffer == null) {
			return;
		}

		int pos = 0;

		int numScripts = (short) buffer[(pos++)];
		scriptData = new byte[numScripts][][];
		scriptIds = new short[numScripts];
		scriptOffsets = new int[numScripts][];

		for (int si = 0; si < numScripts; si++) {
			scriptIds[si] = ((short) ((buffer[pos] & 0xFF) + ((buffer[(pos + 1)] & 0xFF) << 8)));
			pos += 2;

			byte scriptLength = buffer[(pos++)];

			pos += 2;

			scriptData[si] = new byte[scriptLength][];
			scriptOffsets[si] = new int[scriptLength];

			for (int ci = 0; ci < scriptLength; ci++) {
				int scriptStart = pos;

				byte statement = buffer[(pos++)];
				pos++;
				switch (statement) {
				case 2:
					pos += 2;
					break;
				case 3:
					pos += 2;
				}

				short chunkLength = (short) ((buffer[pos] & 0xFF) + ((buffer[(pos + 1)] & 0xFF) << 8));
				pos += 2;
				int chunkStart = pos;
				for (int ti = 0; ti < chunkLength; ti++) {
					pos += 2;

					byte length = buffer[(pos++)];
					for (int i = 0; i < length;) {
						// skip each instruction together with its operands
						byte ins = buffer[(pos++)];
						if (ins >= 100) {
							// For opcodes of 100 and above, opcodeSize gives the number of operand
							// bytes to skip.
							pos += opcodeSize(ins);
						} else {
							switch (ins) {
							case 11:
							case 12:
							case 21:
							case 41:
							case 31:
								pos += 2;

								pos += 2;

								break;
							case 25:
								pos += 2;

								break;
							case 37:
							case 38:
							case 39:
								// (ins - 34) % 3 + 1 is 1, 2 or 3 for 37, 38 and 39, and doubling
								// it skips 2, 4 or 6 bytes.
								pos += (ins - 34) % 3 + 1 << 1;

								break;
							case 34:
							case 35:
							case 36:
								// 34, 35 and 36 skip 2, 4 or 6 bytes the same way, plus 2 more.
								pos += (ins - 34) % 3 + 1 << 1;

								pos += 2;

								break;
							case 23:
							case 24:
							case 44:
							case 43:
								pos += 4;

								break;
							case 42:
							case 32:
								pos++;

								break;
							case 22:
								pos += 2;
							}
						}

						i++;
					}

				}

				int size = pos - scriptStart;
				scriptData[si][ci] = new byte[size + 2];

				// the offset of the body is kept in the last two bytes so it can be restored later
				scriptOffsets[si][ci] = (chunkStart - scriptStart);
				System.arraycopy(buffer, scriptStart, scriptData[si][ci], 0, size);
				scriptData[si][ci][size] = ((byte) (scriptOffsets[si][ci] & 0xFF));
				scriptData[si][ci][(size + 1)] = ((byte) (scriptOffsets[si][ci] >> 8 & 0xFF));
			}
		}

		scriptState = new short[numScripts];

		// resetScripts must follow the allocation of scriptState so that every state starts at -1.
		resetScripts();
	}

	/**
	 * Safe to call before loadScripts or after clearScripts, since the null checks skip the
	 * missing arrays.
	 */
	public static final void resetScripts() {
		noScripts = false;
		currentScript = -1;

		if (scriptState != null) {
			for (int si = 0; si < scriptState.length; si++) {
				scriptState[si] = -1;
			}
		}
		if (scriptIds != null) {
			for (int si = 0; si < scriptIds.length; si++) {
				byte[][] script = scriptData[si];
				for (int ci = 0; ci < script.length; ci++) {
					byte[] chunk = script[ci];
					// Reloads each offset from the two trailing bytes that loadScripts appended to
					// the chunk.
					scriptOffsets[si][ci] = ((chunk[(chunk.length - 2)] & 0xFF) + ((chunk[(chunk.length - 1)] << 8 & 0xFF)));
				}
			}
		}
	}

	/**
	 * Drops every script array, so loadScripts must run again before any script data is used.
	 */
	public static final void clearScripts() {
		scriptData = null;
		scriptIds = null;
		scriptState = null;
		scriptOffsets = (int[][]) null;
	}

}
