/*
 * Unpacks one packed resource array into frame sizes and types, piece and animation records,
 * palettes and pixel streams, then turns them into Images or draws them directly. Drawing goes
 * down from animations (drawAnimated, drawAnimPiece) through sub-frames (drawAnimFrame) and pieces
 * (drawPiece) to single frames (drawFrame), and each level XORs its own flip bits into the
 * parent's. drawFrame uses an Image made by buildImages or loadImageBytes when one exists;
 * otherwise it decodes pixels into the shared static pixelBuffer. Nonzero rotation or non-100
 * scale sends drawing through software resampling in drawTransformedPixels. The same object also
 * lays out and draws text with GameContext.font, using the static slice bounds and measurement
 * results as state shared between the measuring and drawing methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Resource sheet codec, unpacker, cache and drawer. It loads one packed byte
// array into metadata arrays, stored frame or animation records, palettes and
// generated Images. The draw path applies runtime scale/rotation, palette dimming
// and draws with Graphics.drawRegion/drawRGB when software transforms are needed.
final class SpriteSheet {

	/**
	 * Scratch array shared by every instance: decodePixels returns this very array and the
	 * rotation path writes its 150x150 output here, so a decoded frame must be drawn or copied
	 * before the next decode; frames above 25600 pixels do not fit.
	 */
	static int[] pixelBuffer = new int[25600];	// 屏幕点阵映射缓冲

	int frameCount;		// 帧数
	byte[] anchorX;				// 帧横坐标
	byte[] anchorY;				// 帧纵坐标
	byte[] frameWidth;			// 帧宽度
	byte[] frameHeight;			// 帧高度
	byte[] frameType;			// 帧类型 （0为有图片帧，1为矩形框，2为实心矩形）
	/**
	 * Created on the first rectangle frame met in loadData, so it stays null when a sheet holds
	 * only bitmap frames.
	 */
	int[] frameColors;		// 矩形框/实心矩形的颜色

	byte[] subFrameCounts;	// 每帧由多少（部分）帧图素构成
	/**
	 * For each sub-frame, the index of its first 4-byte record in pieceData; record k of sub-frame
	 * s starts at byte (subFrameOffsets[s] + k) * 4.
	 */
	short[] subFrameOffsets;	// 每组（部分）帧图素的偏移
	/**
	 * Running sums of each sub-frame's extra-box count, one entry longer than the sub-frame table;
	 * sub-frame s owns pieceExtra records subFrameStarts[s] up to, but not including,
	 * subFrameStarts[s+1].
	 */
	short[] subFrameStarts;

	/**
	 * Records of four bytes (signed x and y offsets, unsigned width and height), or of eight bytes
	 * holding the same four as 16-bit little-endian values when flag 0x400 is set.
	 */
	byte[] pieceExtra;	// 每组（部分）帧图素的外接矩形参数
	
	/**
	 * Four bytes per piece: low 8 bits of a frame or sub-frame index, signed x offset, signed y
	 * offset, and an info byte whose bits 6-7 are index bits 8-9, bit 4 marks a nested sub-frame
	 * and the low four bits are transform flags.
	 */
	byte[] pieceData;	// 每张（部分）帧图素的参数

	byte[] animFrameCounts;	// 每动作由多少（部分）帧的帧动画构成
	/**
	 * First animPieceData record, counted in 5-byte units, of each animation.
	 */
	short[] animStarts;

	/**
	 * Five bytes per animation step: low index byte, a delay byte read by drawAnimated through
	 * getPieceSlot, signed x and y offsets, and an info byte laid out like the pieceData one.
	 */
	byte[] animPieceData;			// 每（部分）帧动画参数

	int[][] palettes;    // 颜色组
	/**
	 * For each palette group, an image block of paletteSize*3+4 bytes followed by a block of
	 * paletteSize+4 bytes, both consumed by buildImages.
	 */
	byte[] packedFrames;        // 分割打包的图形

	int paletteCount;			// 颜色组数
	int paletteSize;			// 颜色组大小

	/**
	 * Index into palettes and images; decodePixels and drawFrame read it, and drawText switches it
	 * between 0 and 1 for highlighting.
	 */
	public int currentPalette;			// 当前颜色组
	/**
	 * Set when any palette entry decodes with alpha 0, or by the shade-sprite path; passed as the
	 * processAlpha argument of drawRGB.
	 */
	boolean hasAlpha;			// 有Alpha通道无需绘出透明色
	int flags;			// 数据段标志
	short compressionType;		// 像素编码方式
	int codeMask;			// 游程编码中颜色索引的掩码
	int codeShift;			// 游程编码中重复次数的位移
	/**
	 * Concatenated per-frame pixel streams; in packed mode it instead holds the encoded image
	 * bytes that buildImages patches and decodes.
	 */
	byte[] pixelIndices;			// 点阵读取
	/**
	 * Start of each frame's stream inside pixelIndices.
	 */
	int[] pixelOffsets;		// 点阵读取
	/**
	 * Indexed [palette group][frame]; in packed mode each group holds one sheet Image at
	 * [group][0].
	 */
	Image[][] images;			// 生成的图形

	/**
	 * Only the dimmed path reads it, where it replaces the alpha byte of each non-transparent
	 * pixel.
	 */
	public int alpha;			// 透明度（100% = 255）
	public boolean dimmed;			// 是否变灰

	/**
	 * Only the dimmed path in drawFrame reads it: pixels equal to it keep their value.
	 */
	int transparentColor;		// 透明色

	/**
	 * Percent, like scaleY; when either differs from 100, boxes, offsets and sizes are multiplied
	 * by it and divided by 100, truncating toward zero.
	 */
	int scaleX = 100;			// 横向缩放（100% = 100）
	int scaleY = 100;			// 纵向縮放（100% = 100）
	/**
	 * Any nonzero value sends drawFrame through the 150x150 rotation path, which passes it to
	 * GameContext.sin and GameContext.cos.
	 */
	int rotation = 0;		// 旋转角度

	/**
	 * Per-frame cache of the last scaled buffer, created in loadData only when the selected
	 * GameContext mode value is 4; cachedKeys and cachedFlags hold the scale key and flip it was
	 * built with.
	 */
	public int[][] cachedPixels;
	public int[] cachedKeys;
	public int[] cachedFlags;

	// @游戏专属
	int[][] activeColors = new int[][] {{0xffffff, 0x216e85},
										};
	/**
	 * Color pair that setPalette hands to the font: the first entry goes to setColor, the second
	 * to setShadowColor.
	 */
	int[][] colorSchemeA = new int[][] {{0xffffff, 0x000000},
										{0xffffff, 0xff0000},
										};
	/**
	 * Row picked by currentPalette in setPalette when this is GameContext.fontSpriteB, so the
	 * index must stay within 0-2; colorSchemeA, used for fontSpriteA, has rows 0-1.
	 */
	int[][] colorSchemeB = new int[][] {{0xffffff, 0x18b3ff},
										{0xffffff, 0xfa9458},
										{0xffffff, 0x84746f},
										};

	// 文本长宽 Text width and height
	static int textMaxWidth, textHeight;

	/**
	 * Extra pixels between lines, added to the font height in getLineHeight, measureText, drawText
	 * and wrapTextLayout.
	 */
	private int lineGap = 1; // 增加行间距

	/**
	 * Added after every glyph; drawText advances spaces by charSpacing + 3, but measureText counts
	 * them as 3.
	 */
	int charSpacing = 2; 	// 增加字符间距

	/**
	 * When not -1, each glyph is shifted right by half the gap between this width and its own
	 * width.
	 */
	static int fixedCharWidth = -1;	// 是否等间距

	boolean highlighted;		// 是否加亮状态（主要应用于部分游戏UI特定的菜单）


	// 把文本按范围截取文本
	static int sliceStart = -1, sliceEnd = -1;

	/**
	 * Maps each destination column to a source column for the scaling path, so scaled widths above
	 * 512 do not fit.
	 */
	static int[] columnMap = new int[512];			// 临时图形代号/行列号

	/**
	 * Created on the first drawAnimated call, sized to the animation count, like animTicks; a
	 * negative animTicks entry pauses that animation.
	 */
	int[] animIndex;		// 每个动作当前播放到的帧
	int[] animTicks;		// 每个动作当前帧已停留的次数

	/**
	 * Parses the array from offset i: two skipped bytes, a 32-bit little-endian flags word, then
	 * optional sections in fixed order. These are frames (0x1), pieces (0x100), animations
	 * (0x10000), palette and pixels (0x01000000) and packed image (0x20000000). Each count is
	 * little-endian. Any exception, such as reading past the array, ends parsing and keeps
	 * whatever fields were filled so far.
	 */
	final void loadData(byte []byte1, int i)
	{
		try {
			// 读取帧（画面）数据
			i++; // 跳过1个字节
			i++; // 跳过1个字节
			int macro = 0;
			// Example: bytes 01 01 00 01 give flags 0x01000101, which turns on the frame, piece
			// and palette sections.
			flags = byte1[i++] & 0xff | (byte1[i++] & 0xff) << 8 | ((byte1[i++] & 0xff) << 16) | (byte1[i++] & 0xff) << 24;		// 读取参数

			if ((flags & 0x00000001) != 0) {

				frameCount = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8;		// 读取帧数
				if (frameCount > 0) {

					// The per-frame scale cache exists only in this mode; drawTransformedPixels
					// tests the same value before touching it.
					if (GameContext.modes[GameContext.modeIndex] == 4) {
						cachedPixels = new int[frameCount][];
						cachedKeys = new int[frameCount];
						cachedFlags = new int[frameCount];
					}

					// The anchor arrays are created when bit 0x2 or 0x20 is set, but they are
					// filled from the stream only under 0x2; with only 0x20 set they stay zero.
					if ((flags & 0x00000022) != 0) {
						anchorX = new byte[frameCount];		// 帧横坐标
						anchorY = new byte[frameCount];		// 帧纵坐标
					}
					frameWidth = new byte[frameCount];		// 帧宽度
					frameHeight = new byte[frameCount];		// 帧高度
					frameType = new byte[frameCount];			// 帧类型 （0为有图片帧，1为矩形框，2为实心矩形）
					for (int f = 0; f < frameCount; f++) {
						// Each frame starts with a marker byte. 0xff and 0xfe bring a 4-byte
						// little-endian color for an outline or a filled rectangle. Any other
						// marker is skipped and, under flag 0x2, followed by two anchor bytes.
						// Width and height bytes end every record.
						if ((byte1[i] & 0xff) == 0xff) {		// 如果帧为矩形框
							i++;										// skip
							frameType[f] = 1;
							if (frameColors == null)
								frameColors = new int[frameCount];
							frameColors[f] = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8 | (byte1[i++] & 0xff) << 16 | ((byte1[i++] & 0xff)) << 24;		// 读入颜色
						} else if ((byte1[i] & 0xff) == 0xfe) {		// 如果帧为实心矩形
							i++;										// skip
							frameType[f] = 2; //Rect
							if (frameColors == null)
								frameColors = new int[frameCount];
							frameColors[f] = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8 | (byte1[i++] & 0xff) << 16 | ((byte1[i++] & 0xff)) << 24;		// 读入颜色
						}
						else {											// 如果帧有点阵图
							i++;										// skip
							frameType[f] = 0;
							if ((flags & 0x00000002) != 0) {
								anchorX[f] = byte1[i++];
								anchorY[f] = byte1[i++];
							}
						}
						// Stored as signed bytes; readers mask them with 0xff, so sizes run from 0
						// to 255.
						frameWidth[f] = byte1[i++];
						frameHeight[f] = byte1[i++];
					}
				}
			}

			// 处理图素部分
			int p, l;
			if ((flags & 0x00000100) != 0) {
				// The count is in records, and each record is four bytes, so pieceData gets
				// count*4 bytes.
				if ((p = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8) > 0) {	 // 读入（部分）帧图素参数个数
					pieceData = new byte[p << 2];
					for (int pp = 0; pp < p; pp++) {
						pieceData[pp * 4] = byte1[i++];
						pieceData[pp * 4 + 1] = byte1[i++];
						pieceData[pp * 4 + 2] = byte1[i++];
						pieceData[pp * 4 + 3] = byte1[i++];
					}
				}

				// 读入外接矩形参数
				if ((l = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8) > 0) {
					// Wide records take 8 bytes, so l records need l*8 bytes; otherwise l*4.
					if ((flags & 0x00000400) != 0) {
						pieceExtra = new byte[(l << 2) * 2];
						System.arraycopy(byte1, i, pieceExtra, 0, pieceExtra.length);
						i += pieceExtra.length;

					} else {
						pieceExtra = new byte[l << 2];
						System.arraycopy(byte1, i, pieceExtra, 0, pieceExtra.length);
						i += pieceExtra.length;
					}
				}
				// 读入图素参数个数和偏移
				if ((p = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8) > 0) {	// 读入（部分）帧组成帧图素个数
					subFrameCounts = new byte[p];
					subFrameOffsets = new short[p];
					short num = 0;
					subFrameStarts = new short[p + 1];
					subFrameStarts[0] = 0;
					// Each 5-byte entry holds a piece count, one skipped byte, a 16-bit offset
					// into pieceData, and an extra-box count added to the running sum. Example:
					// counts 2 and 3 give subFrameStarts 0, 2, 5.
					for (int pp = 0; pp < p; pp++) {
						subFrameCounts[pp] = byte1[i++];
						i++;
						subFrameOffsets[pp] = (short) ((byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8);
						num += byte1[i++];
						subFrameStarts[pp + 1] = num;
					}
				}
			}

			// 处理帧动画部分（元素配置）
			if ((flags & 0x00010000) != 0) {
				// 读入每部分板块参数
				if ((p = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8) > 0) {	// 读入（部分）帧动画组成帧图素个数
					// Five bytes per step record, copied in one block.
					animPieceData = new byte[p * 5];
					System.arraycopy(byte1, i, animPieceData, 0, animPieceData.length);
					i += animPieceData.length;
				}
				// 读入动作部分帧图素参数和数量
				if ((p = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8) > 0) { // 读入帧动作参数和个数
					animFrameCounts = new byte[p];
					animStarts = new short[p];
					// Each entry is four bytes: frame count, one skipped byte, and a 16-bit start
					// record.
					for (int pp = 0; pp < p; pp++) {
						animFrameCounts[pp] = byte1[i++];
						i++;
						animStarts[pp] = (short) ((byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8);
					}
				}
			}

			if ((flags & 0x01000000) != 0) {			// 读入调色板
				short val;
				// Palette format tag. Only 21781 makes the loop below read color bytes; any other
				// value leaves each group filled with zeros.
				val = (short)((byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8);			// 读入调色板数据
				paletteCount = byte1[i++] & 0xff;			// 读入颜色组数
				p = byte1[i++] & 0xff;			// 读入颜色组包含颜色数
				// A size byte of 0 stands for 256 colors.
				if (p == 0)
					p = 256;
				palettes = new int[paletteCount][];
				for (int pal = 0; pal < paletteCount; pal++) {				// 处理RGB555颜色群
					palettes[pal] = new int[p];
					if (val == 21781) {
						for (int c = 0; c < p; c++) {
							// 15-bit color with bit 15 as opacity; each 5-bit channel moves to the
							// top of its 8-bit slot. Example: 0xFFFF becomes 0xFFF8F8F8, and
							// 0x7FFF becomes 0x00F8F8F8 with hasAlpha set.
							int cc = (byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8;
							int pp = 0xff000000;
							if ((cc & 0x8000) != 0x8000) {		// 最高位为0的颜色透明
								pp = 0;
								hasAlpha = true;
							}
							pp |= (cc & 0x7c00) << 9;
							pp |= (cc & 0x3e0) << 6;
							pp |= (cc & 0x1f) << 3;
							palettes[pal][c] = pp;
						}
						transparentColor = 16253176;
					}

				}

				compressionType = (short)((byte1[i++] & 0xff) | (byte1[i++] & 0xff) << 8);			// 读入编码形式
				// Splits a run byte according to palette size p: the low codeShift bits index the
				// palette and the remaining bits count extra repeats. Example: p=16 gives 15, four
				// loop passes, codeMask 15 and codeShift 4; p=256 gives mask 255 and shift 8,
				// which leaves no repeat bits.
				if (compressionType == 25840) {		// 游程编码：由颜色数算出索引掩码和位移
					p--;
					codeMask = 1;
					codeShift = 0;
					while (p != 0) {
						p >>= 1;
						codeMask <<= 1;
						codeShift++;
					}
					codeMask--;
				}

				if (frameCount > 0) {					// 读入点阵图形
					pixelOffsets = new int[frameCount];
					p = 0;

					{		// 第一遍读取 预留指针位置处理
						// The first pass walks only the 2-byte length prefixes with its own
						// cursor, sizing pixelIndices and recording each frame's offset. Example:
						// lengths 10 and 6 give offsets 0 and 10 and a 16-byte buffer. The second
						// pass then copies the data.
						int ii = i;
						for (int x = 0; x < frameCount; x++) {
							int pp = (byte1[ii++] & 0xff) + ((byte1[ii++] & 0xff) << 8);
							pixelOffsets[x] = p;
							ii += pp;
							p += pp;
						}
						pixelIndices = new byte[p];
					}
					

					for (int x = 0; x < frameCount; x++) {
						p = (byte1[i++] & 0xff) + ((byte1[i++] & 0xff) << 8);	// 读入点阵图形数据长度	
						System.arraycopy(byte1, i, pixelIndices, pixelOffsets[x], p);	// 读入当前帧点阵数据
						i += p;
					}
				}
			}

			if ((flags & 0x20000000) != 0) {
				{
					p = (byte1[i++] & 0xff) + ((byte1[i++] & 0xff) << 8);
					// Here pixelIndices holds whole encoded image bytes rather than per-frame
					// streams; pixelOffsets stays null unless the palette section set it, and in
					// that case decodePixels returns null.
					pixelIndices = new byte[p];
					System.arraycopy(byte1, i, pixelIndices, 0, pixelIndices.length);
					i += pixelIndices.length;
				}
				paletteCount = byte1[i++] & 0xff;    // 读入颜色组数
				paletteSize = byte1[i++] & 0xff;    // 读入颜色组大小
				if (paletteSize == 0)
					paletteSize = 256;
				// Per-group size; for paletteSize 256 that is 772 + 260 = 1032 bytes.
				p = (paletteSize * 3 + 4) + (paletteSize + 4);
				packedFrames = new byte[paletteCount * p];
				System.arraycopy(byte1, i, packedFrames, 0, packedFrames.length);
			}
		} catch (Exception e) {

		}
	}

	// 释放点阵缓存 Release the buffer of the matrix
	final void releaseBuffers() {
		// After this, decodePixels returns null, so frames without a built Image no longer draw.
		// In packed mode pixelIndices is also the buffer that buildImages patches, so packed
		// images must be built before release.
		pixelIndices = null;
		pixelOffsets = null;
		if ((flags & 0x20000000) != 0) {
			packedFrames = null;
		}
	}

	// 生成第X颜色组的图形数据
	final void buildImages(int init, int imgIndex1, int imgIndex2, int imgIndex3) {
		// Builds palette group init over frames imgIndex1..imgIndex2 inclusive, where -1 as the
		// end means the last frame. A non-negative imgIndex3 makes the group share that group's
		// Image references instead of decoding its own.
		if (imgIndex2 == -1)
			imgIndex2 = this.frameCount - 1;
		if (images == null)
			images = new Image[paletteCount][];

		// 如果是调色板点阵 帧图像
		if ((flags & 0x1000000) != 0) {
			if (images[init] == null)
				images[init] = new Image[frameCount];
			if (imgIndex3 >= 0) { // 复制其他的图形
				for (int x = imgIndex1; x <= imgIndex2; x++)
					images[init][x] = images[imgIndex3][x];
			} else {
				// currentPalette is swapped in because decodePixels reads it, and it is restored
				// afterwards so drawing state is unchanged. Only bitmap frames with nonzero size
				// get an Image; rectangles keep null.
				int x = currentPalette;
				currentPalette = init;
				int w, h;
				for (int f = imgIndex1; f <= imgIndex2; f++) { // 逐个生成图形
					w = frameWidth[f] & 0xff;
					h = frameHeight[f] & 0xff;
					if (frameType[f] == 0 && w > 0 && h > 0) {
						int[] pixArray = decodePixels(f, 0);
						if (pixArray != null)
							images[init][f] = Image.createRGBImage(pixArray, w, h, true);
					}
				}
				currentPalette = x;
			}
		}

		// 打包图形：把第 init 组颜色数据拷入图像数据后生成图形
		if ((flags & 0x20000000) != 0) {
			if (images[init] == null)
				images[init] = new Image[1];

			int imageLength = paletteSize * 3 + 4;
			int paletteLength = paletteSize + 4;

			// The group's two blocks are written into the stored image bytes at offsets 41 and
			// 41+imageLength+8, and then the whole buffer is decoded, so each call overwrites
			// pixelIndices.
			System.arraycopy(packedFrames, init * (imageLength + paletteLength), pixelIndices, 41, imageLength);
			System.arraycopy(packedFrames, init * (imageLength + paletteLength) + imageLength, pixelIndices, 41 + imageLength + 8, paletteLength);
			images[init][0] = Image.createImage(pixelIndices, 0, pixelIndices.length);
		}
	}

	// 生成指定范围图形（带特效透明处理）
	final void buildImagesRange(int init, int imgIndex1, int imgIndex2) {
		// Works like the palette branch of buildImages, but it builds every frame that has a size,
		// rectangles included, and bakes the per-sprite alpha effects of drawFrame into the
		// Images.
		if (imgIndex2 == -1)		// 如果结束值为-1,则表示直到帧动画最后为止
			imgIndex2 = this.frameCount - 1;
		if (images == null)
			images = new Image[paletteCount][];
		if (images[init] == null)
			images[init] = new Image[frameCount];
		int x = currentPalette;
		currentPalette = init;
		int w, h;
		for (int f = imgIndex1; f <= imgIndex2; f++) { // 逐个生成图形
			w = frameWidth[f] & 0xff;
			h = frameHeight[f] & 0xff;
			if (w > 0 && h > 0) {
				int[] pixArray = decodePixels(f, 0);
				if (pixArray != null) {
					// Alpha becomes (r+g+b)>>2 ANDed with the old alpha, so brighter pixels stay
					// more opaque. Example: opaque white gives 765>>2 = 191, that is 0xBFFFFFFF,
					// and black turns fully transparent. The 0xA0 and 0x80 masks below cap the
					// alpha bits. The shade sprite uses 255 minus the channel mean, so white turns
					// transparent.
					if (this == GameContext.sprites[0] && f < 36 || this == GameContext.sprites[3] || this == GameContext.sprites[57] && f < 27)
						for (int j = 0; j < w * h; j++)
							pixArray[j] = ((pixArray[j] >> 16 & 0xFF) + (pixArray[j] >> 8 & 0xFF) + (pixArray[j] & 0xFF) >> 2 << 24 | 0xFFFFFF) & pixArray[j];
					else if (this == GameContext.sprites[46])
						for (int j = 0; j < w * h; j++)
							pixArray[j] = 0xA0FFFFFF & pixArray[j];
					else if (this == GameContext.sprites[50])
						for (int j = 0; j < w * h; j++)
							pixArray[j] = 0x80FFFFFF & pixArray[j];
					else if (this == GameContext.shadeSprite)
						for (int j = 0; j < w * h; j++)
							pixArray[j] = (0xFF - ((pixArray[j] >> 16 & 0xFF) + (pixArray[j] >> 8 & 0xFF) + (pixArray[j] & 0xFF)) / 3 << 24 | 0xFFFFFF) & pixArray[j];
					images[init][f] = Image.createRGBImage(pixArray, w, h, true);
				}
			}
		}
		currentPalette = x;
	}

	// 通过外部文件生成图形 Drawn from the external file
	final void loadImageBytes(byte[] array) {
		// Stores an encoded image as the single sheet and sets the packed-mode flag, so drawFrame
		// reads anchorX and anchorY as source corners inside it; those arrays and the frame sizes
		// must already exist from loadData.
		if (images == null)
			images = new Image[1][1];
		{
			images[0][0] = Image.createImage(array, 0, array.length);
		}
		flags |= 0x20000000;
	}

	
	
	// 获取指定板块的图块
	final int getPieceSlot(int anim, int subFrameIndex) {
		// Byte 1 of the step record; drawAnimated uses it as the step's delay, and 0 stops
		// playback.
		return animPieceData[(animStarts[anim] + subFrameIndex) * 5 + 1] & 0xff;
	}

	// 获取帧动画帧数量
	final int getAnimFrameCount(int anim) {
		return animFrameCounts[anim] & 0xff;
	}

	// 返回（部分）动画帧的图素在帧上的偏移
	final int getPieceX(int longState, int index)
	{
		// The offset is a signed byte relative to the sub-frame origin.
		index = (subFrameOffsets[longState] + index) << 2;
		return pieceData[index + 1];
	}
	final int getPieceY(int longState, int index)
	{
		index = (subFrameOffsets[longState] + index) << 2;
		return pieceData[index + 2];
	}

	// 返回（部分）动画帧的图素宽度或高度
	final int getPieceWidth(int indexWrapper, int index) {
		index = (subFrameOffsets[indexWrapper] + index) << 2;
		// The frame index is ten bits: the low byte plus bits 6-7 of the info byte moved to bits
		// 8-9. Example: bytes 0x10 and 0x40 give 0x110 = 272.
		int pieceIndex = (pieceData[index] & 0xff)
				| ((pieceData[index + 3] & 0xff) & 0xc0) << 2;
		return frameWidth[pieceIndex] & 0xff;
	}

	final int getPieceHeight(int indexWrapper, int index) {
		index = (subFrameOffsets[indexWrapper] + index) << 2;
		int pieceIndex = (pieceData[index] & 0xff)
				| ((pieceData[index + 3] & 0xff) & 0xc0) << 2;
		return frameHeight[pieceIndex] & 0xff;
	}

	// 返回帧动画部分的外界矩形
	final void fillPieceBox(int[] box, int anim, int subFrameIndex, int flip,
							int fixPoint, int x, int y) {
		// Uses the same ten-bit index, taken from bytes 0 and 4. fixPoint bits 0 and 1 decide
		// whether the step offset is added or subtracted, and fixPoint XOR the step's low four
		// flags becomes the transform. flip passes on as fillFrameBox's record selector.
		subFrameIndex = (animStarts[anim] + subFrameIndex) * 5;
		int pieceIndex = (animPieceData[subFrameIndex] & 0xff)
				| ((animPieceData[subFrameIndex + 4] & 0xff) & 0xc0) << 2;
		int px, py;
		if ((fixPoint & 0x1) != 0)
			px = x + animPieceData[subFrameIndex + 2];
		else
			px = x - animPieceData[subFrameIndex + 2];
		if ((fixPoint & 0x2) != 0)
			py = y + animPieceData[subFrameIndex + 3];
		else
			py = y - animPieceData[subFrameIndex + 3];
		fillFrameBox(box, pieceIndex, flip, fixPoint ^ animPieceData[subFrameIndex + 4] & 0xf, px, py);
	}

	// 返回帧图形块在画面上的外接矩形（flip 为 -1 时取所有图素的外框）
	final void fillFrameBox(int[] box, int subFrameIndex, int flip, int trans, int x, int y) {
		// Here flip selects one extra-box record of the sub-frame, and -1 means all pieces; a
		// selector out of range gives an empty box. The corners come out negated relative to x and
		// y. Example: x=0, offset 2, width 10 give left=-2 and a box from 2 to 12; with trans bit
		// 0, left=12 and the box runs from -12 to -2, mirrored about zero.
		if (flip != -1) {
			// 加上选中元素起始值
			flip += subFrameStarts[subFrameIndex];

			if (subFrameStarts[subFrameIndex + 1] <= flip) {
				box[0] = box[1] = box[2] = box[3] = 0;
				return;
			}

			int w1, h1;
			int k, i, m;
			k = flip;
			if ((flags & 0x400) != 0) {
				k <<= 3;
				w1 = (short) (pieceExtra[k++] & 0xff
						| (pieceExtra[k++] & 0xff) << 8);
				h1 = (short) (pieceExtra[k++] & 0xff
						| (pieceExtra[k++] & 0xff) << 8);
				m = (pieceExtra[k++] & 0xff) + ((pieceExtra[k++] & 0xff) << 8);    // 获取外接矩形的宽度
				i = (pieceExtra[k++] & 0xff) + ((pieceExtra[k] & 0xff) << 8);    // 高度
			} else {
				k <<= 2;
				w1 = pieceExtra[k++];
				h1 = pieceExtra[k++];
				m = pieceExtra[k++] & 0xff; // 获取外接矩形的宽度
				i = pieceExtra[k] & 0xff; // 高度
			}
			int left, top;
			if ((trans & 0x1) != 0)		// 水平翻转
				left = x + (w1 + m);
			else
				left = x - w1;
			if ((trans & 0x2) != 0)
				top = y + (h1 + i);
			else
				top = y - h1;
			box[0] = -left;
			box[1] = -top;
			box[2] = box[0] + m;
			box[3] = box[1] + i;
		} else {
			// 获取当前帧面板上所有图素占据范围
			int offsetX = 0, offsetY = 0, width = 0, height = 0;
			int pieceCount = subFrameCounts[subFrameIndex] & 0xff;
			for (int n = 0; n < pieceCount; n++) {
				fillGlyphBox(box, subFrameIndex, n);
				if (box[0] < offsetX) {
					width = offsetX + width - box[0];
					offsetX = box[0];
				}
				if (box[1] < offsetY) {
					height = offsetY + height - box[1];
					offsetY = box[1];
				}
				if (box[2] > offsetX + width)
					width = box[2] - offsetX;
				if (box[3] > offsetY + height)
					height = box[3] - offsetY;
			}
			int left, top;
			if ((trans & 0x1) != 0)		// 水平翻转
				left = x + (offsetX + width);
			else
				left = x - offsetX;
			if ((trans & 0x2) != 0)
				top = y + (offsetY + height);
			else
				top = y - offsetY;
			box[0] = -left;
			box[1] = -top;
			box[2] = box[0] + width;
			box[3] = box[1] + height;
		}

		// 缩放比例
		if (scaleX != 100 || scaleY != 100) {
			box[0] = box[0] * scaleX / 100;
			box[1] = box[1] * scaleY / 100;
			box[2] = box[2] * scaleX / 100;
			box[3] = box[3] * scaleY / 100;
		}
	}

	// 返回单个帧图形块矩形
	final void fillGlyphBox(int[] box, int longState, int index) {
		int offset = (subFrameOffsets[longState] + index) << 2;
		int animInfo = pieceData[offset + 3] & 0xff;
		int pieceIndex = (pieceData[offset] & 0xff) | (animInfo & 0xc0) << 2;		// clip data

		// For a nested sub-frame, the box is the union of that sub-frame's own pieces, already
		// scaled inside fillFrameBox.
		if ((animInfo & 0x10) != 0) {
			fillFrameBox(box, pieceIndex, 0xffffffff, 0, 0, 0);
			return;
		}

		box[0] = getPieceX(longState, index);
		box[1] = getPieceY(longState, index);
		box[2] = box[0] + getPieceWidth(longState, index);
		box[3] = box[1] + getPieceHeight(longState, index);
	}

	// 返回单个帧图形块矩形
	final void fillGlyphBoxPlain(int[] box, int longState, int index) {
		// Ignores index and offsets and returns the frame's own size at the origin.
		box[0] = 0;
		box[1] = 0;
		box[2] = frameWidth[longState] & 0xff;
		box[3] = frameHeight[longState] & 0xff;
	}

	// 显示帧图素 Draw animation piece
	final void drawPiece(Graphics graphics, int longState, int index, int x, int y, int flip, int x2, int y2) {
		// A set flip bit mirrors the piece offset, and the piece size is then subtracted so the
		// mirrored piece lies on the other side of the anchor. Example: x=100, offset 10 and width
		// 20 draw at 110 normally; flipped, they draw at 100-10-20 = 70, spanning 70 to 90.
		index = (subFrameOffsets[longState] + index) << 2;
		int animInfo = pieceData[index + 3] & 0xff;
		int pieceIndex = (pieceData[index] & 0xff) | (animInfo & 0xc0) << 2;		// clip data
		int px, py;

		int pieceX, pieceY;
		pieceX = pieceData[index + 1];
		pieceY = pieceData[index + 2];
		// 根据缩放倍数对动画板块的偏移计算
		if (scaleX != 100 || scaleY != 100) {
			pieceX = pieceX * scaleX / 100;
			pieceY = pieceY * scaleY / 100;
		}

		if ((flip & 0x1) != 0)			// 水平
			px = x - pieceX;
		else
			px = x + pieceX;
		if ((flip & 0x2) != 0)				// 垂直
			py = y - pieceY;
		else
			py = y + pieceY;

		if ((animInfo & 0x10) != 0) {
			// This is flip ^ (animInfo & 0xf), since & binds tighter, so matching bits cancel: a
			// mirrored piece inside a mirrored parent draws unmirrored.
			drawAnimFrame(graphics, pieceIndex, px, py, flip ^ animInfo & 0xf, x2, y2);
			return;
		}

		int w = frameWidth[pieceIndex] & 0xff;
		int h = frameHeight[pieceIndex] & 0xff;


		// 根据缩放倍数对动画板块的宽度高度计算
		if (scaleX != 100 || scaleY != 100) {
			w = w * scaleX / 100;
			h = h * scaleY / 100;
		}

		if ((flip & 0x1) != 0)	// 水平翻转
			px -= w;
		if ((flip & 0x2) != 0)	// 垂直翻转
			py -= h;

		drawFrame(graphics, pieceIndex, px, py, flip ^ animInfo & 0xf);
	}

	// 显示帧动画块 Dislay animation frame
	final void drawAnimFrame(Graphics g, int subFrameIndex, int x, int y, int flip, int x2, int y2) {
		// Pieces draw in record order, so later pieces paint over earlier ones.
		int pieceCount = subFrameCounts[subFrameIndex] & 0xff;
		// 逐个显示元素
		for (int i = 0; i < pieceCount; i++)
			drawPiece(g, subFrameIndex, i, x, y, flip, x2, y2);
	}

	// 显示帧动画部分
	final void drawAnimPiece(Graphics graphics, int anim, int subFrameIndex, int x, int y, int flip, int offsetX, int offsetY) {
		// With offsetX 0 and no flip, px is minus the step's x offset, so the sub-frame lands at x
		// plus that offset; a flip bit negates it. px and py are passed on as x2 and y2.
		subFrameIndex = (animStarts[anim] + subFrameIndex) * 5;
		int pieceIndex = (animPieceData[subFrameIndex] & 0xff)
				| ((animPieceData[subFrameIndex + 4] & 0xff) & 0xc0) << 2;
		int px, py;
		if ((flip & 0x1) != 0)
			px = offsetX + animPieceData[subFrameIndex + 2];
		else
			px = offsetX - animPieceData[subFrameIndex + 2];
		if ((flip & 0x2) != 0)
			py = offsetY + animPieceData[subFrameIndex + 3];
		else
			py = offsetY - animPieceData[subFrameIndex + 3];
		drawAnimFrame(graphics, pieceIndex, x - px, y - py, flip ^ animPieceData[subFrameIndex + 4] & 0xf, px, py);
	}

	// Draw animation frame
	final void drawFrame(Graphics graphics, int j, int x, int y, int flip) {

		int width, height;

		// 如果是实心矩形图案
		if (frameType[j] == 2) {
			width = frameWidth[j] & 0xff;
			height = frameHeight[j] & 0xff;

			graphics.setColor(frameColors[j]);
			if ((flip & 0x4) != 0) // 宽高互换
				graphics.fillRect(x, y, height, width);
			else
				graphics.fillRect(x, y, width, height);
			return;
		} else if (frameType[j] == 1) {            // 如果是矩形图案
			width = frameWidth[j] & 0xff;
			height = frameHeight[j] & 0xff;

			graphics.setColor(frameColors[j]);
			if ((flip & 0x4) != 0) // 宽高互换
				graphics.drawRect(x, y, height, width);
			else
				graphics.drawRect(x, y, width, height);
			return;
		} else if (frameType[j] != 0)
			return;

		width = frameWidth[j] & 0xff;
		height = frameHeight[j] & 0xff;
		if (width > 0 && height > 0)				// 如果帧宽度和高度合法
		{
			Image img = null;
			// A built Image is preferred: in packed mode the single sheet, otherwise this frame's
			// own Image.
			if (images != null && images[currentPalette] != null) {		// 如果有生成的图形
				if ((flags & 0x20000000) != 0)
					img = images[currentPalette][0];
				else
					img = images[currentPalette][j];
			}
			if (img == null) {
				// The software path starts here; decodePixels already applies flip bits 0 and 1 to
				// the returned pixels.
				int[] p = decodePixels(j, flip);
				if (p == null) {
					return;
				}
				// Frames lying wholly above or left of the origin are skipped unless scaling is
				// active.
				if (width + x > 0 && height + y > 0 || scaleX != 100 || scaleY != 100) {
					int offset = 0;
					int len = width;
					if (dimmed) {
						for (int n = 0; n < p.length; n++) {
							int c = p[n];
							if (c == transparentColor)
								continue;
							// Dimming maps each channel c to (c*70 + k)/100 with a per-channel k;
							// example: red 0 becomes 23 and red 255 becomes 202. The alpha field
							// then replaces the alpha byte, and the result is drawn without
							// scaling or rotation.
							int r = ((c >> 16 & 0xff) * 70 + 2370) / 100;
							int g = ((c >> 8 & 0xff) * 70 + 5670) / 100;
							int b = ((c & 0xff) * 70 + 6420) / 100;
							p[n] = (0xff000000 | (r > 0xff ? 0xff : r & 0xff) << 16 | (g > 0xff ? 0xff : g & 0xff) << 8 | (b > 0xff ? 0xff : b & 0xff)) & 0xffffff | alpha << 24;
						}
						graphics.drawRGB(p, 0, len, x, y, width, height, hasAlpha);
						return;
					}

					// Applies the same per-sprite alpha effects as buildImagesRange; the shade
					// sprite also turns hasAlpha on for later draws.
					if (this == GameContext.sprites[0] && j < 36 || this == GameContext.sprites[3] || this == GameContext.sprites[57] && j < 27)
						for (int j1 = 0; j1 < width * height; j1++)
							p[j1] = ((p[j1] >> 16 & 0xFF) + (p[j1] >> 8 & 0xFF) + (p[j1] & 0xFF) >> 2 << 24 | 0xFFFFFF) & p[j1];
					else if (this == GameContext.sprites[46])
						for (int j1 = 0; j1 < width * height; j1++)
							p[j1] = 0xA0FFFFFF & p[j1];
					else if (this == GameContext.sprites[50])
						for (int j1 = 0; j1 < width * height; j1++)
							p[j1] = 0x80FFFFFF & p[j1];
					else if (this == GameContext.shadeSprite) {
						hasAlpha = true;
						for (int j1 = 0; j1 < width * height; j1++)
							p[j1] = (0xFF - ((p[j1] >> 16 & 0xFF) + (p[j1] >> 8 & 0xFF) + (p[j1] & 0xFF)) / 3 << 24 | 0xFFFFFF) & p[j1];
					}

					if (rotation != 0) {
						drawTransformedPixels(graphics, j, -1, p, width, height, x + (width >> 1), y + (height >> 1), width, height, 3, flip, 0xff, rotation, false);
						return;
					}
					if (scaleX == 100 && scaleY == 100) {
						// Rows above y=0 and columns left of x=0 are skipped through the offset,
						// while len keeps the source scan length. Example: a 20x10 frame at
						// (-5,-3) draws 15x7 pixels from offset 65 at (0,0).
						try {
							// 裁掉画面左上方以外的部分
							if (y < 0) {
								offset = 0 - y * width;
								height += y;
								y = 0;
							}
							if (x < 0) {
								offset -= x;
								width += x;
								x = 0;
							}
							graphics.drawRGB(p, offset, len, x, y, width, height, hasAlpha);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					// The scaled size keeps 8 extra fraction bits, is floored, and is at least 1.
					// Example: width 20 at 150% gives 5120*150/100 = 7680, and >>8 gives 30.
					// Unequal scales use -1 as the cache key, which blocks cache reuse.
					int scaledWidth = (width << 8) * scaleX / 100 >> 8;
					int scaledHeight = (height << 8) * scaleY / 100 >> 8;
					scaledWidth = (scaledWidth <= 0) ? 1 : scaledWidth;
					scaledHeight = (scaledHeight <= 0) ? 1 : scaledHeight;
					int scale = scaleX;
					if (scaleX != scaleY)
						scale = -1;
					drawTransformedPixels(graphics, j, scale, p, width, height, x, y, scaledWidth, scaledHeight, 0x14, flip, 0xff, 0, false);
				}
				return;
			}

			width = img.getWidth();
			height = img.getHeight();
			int srcX = 0, srcY = 0;
			// In packed mode a frame is a region of the sheet: the anchors give the source corner
			// and the stored frame size replaces the image size.
			if ((flags & 0x20000000) != 0) {
				srcX = anchorX[j] & 0xff;
				srcY = anchorY[j] & 0xff;
				width = frameWidth[j] & 0xff;
				height = frameHeight[j] & 0xff;
			}

			if (rotation != 0) {
				drawScaledImage(graphics, j, -1, img, x + (width >> 1), y + (height >> 1), width, height, 0x3, flip, 0xff, rotation, false);
				return;
			}
			if (scaleX == 100 && scaleY == 100) {
				// Maps the flip bits onto Sprite transforms: 2 is TRANS_MIRROR, 1 is
				// TRANS_MIRROR_ROT180 (a vertical mirror), and 3 is TRANS_ROT180 for both; anchor
				// 0 acts as top-left.
				if ((flip & 0x1) != 0) {
					if ((flip & 0x2) != 0)
						graphics.drawRegion(img, srcX, srcY, width, height, 3, x, y, 0);
					else
						graphics.drawRegion(img, srcX, srcY, width, height, 2, x, y, 0);
				} else if ((flip & 0x2) != 0)
					graphics.drawRegion(img, srcX, srcY, width, height, 1, x, y, 0);
				else
					graphics.drawRegion(img, srcX, srcY, width, height, 0, x, y, 0);
				return;
			}

			int scaledWidth = (width << 8) * scaleX / 100 >> 8;
			int scaledHeight = (height << 8) * scaleY / 100 >> 8;
			scaledWidth = (scaledWidth <= 0) ? 1 : scaledWidth;
			scaledHeight = (scaledHeight <= 0) ? 1 : scaledHeight;
			int scale = scaleX;
			if (scaleX != scaleY)
				scale = -1;
			drawScaledImage(graphics, j, scale, img, x, y, scaledWidth, scaledHeight, 0x14, flip, 0xff, 0, false);
		}
	}

	// 处理点阵图形
	final int[] decodePixels(int longState, int flip) {
		// NULL或者没有数据都无法解码像素
		if (pixelIndices == null || pixelOffsets == null) {
			return null;
		}

		// Decodes frame longState with the current palette into pixelBuffer, row by row,
		// width*height entries, then applies flip bits 0 and 1; the returned array is pixelBuffer
		// itself.
		int width = frameWidth[longState] & 0xff;
		int height = frameHeight[longState] & 0xff;

		int[] resultPixels = pixelBuffer;		// 最终还原像素
		int[] currPal;
		if ((currPal = palettes[currentPalette]) == null)		// 如果当前颜色组无点阵数据返回
			return null;

		// 开始解码

		byte[] toDecode = pixelIndices;
		int pIndex = pixelOffsets[longState];
		int len = 0; // 当前生成的像素个数
		int re = width * height;

		// Example with codeShift 4: byte 0x23 gives palette index 3 and round 2, and the
		// post-decrement loop writes round+1 = 3 pixels.
		if (compressionType == 25840) {        // 低位为颜色索引，高位为重复次数
			while (len < re)						// 解码
			{
				int m = toDecode[pIndex++] & 0xff;
				int m1 = currPal[m & codeMask];
				int round = m >> codeShift;
				while (round-- >= 0)
					resultPixels[len++] = m1;
			}
		} else if (compressionType == 10225) { // 大于0x7f为同色重复，否则为颜色索引
			while (len < re) {
				int m = toDecode[pIndex++] & 0xff;
				if (m > 0x7f) {
					int m1;
					m1 = currPal[toDecode[pIndex++] & 0xff];
					for (m -= 0x80; m > 0; m--)
						resultPixels[len++] = m1;
					continue;
				}
				resultPixels[len++] = currPal[m];
			}
		} else if (compressionType == 22258) {		// 大于0x7f为逐个颜色，否则为同色重复
			while (len < re) {
				int m = toDecode[pIndex++] & 0xff;
				if (m > 0x7f) {
					for (m -= 0x80; m > 0; m--)
						resultPixels[len++] = currPal[toDecode[pIndex++] & 0xff];
					continue;
				}
				int m1 = currPal[toDecode[pIndex++] & 0xff];
				for (; m > 0; m--)
					resultPixels[len++] = m1;
			}
		} else if (compressionType == 5632) { // 如果是16色
			while (len < re) {
				resultPixels[len++] = currPal[toDecode[pIndex] >> 4 & 0xf];
				resultPixels[len++] = currPal[toDecode[pIndex] & 0xf];
				pIndex++;
			}
		} else if (compressionType == 1024) { // 4色
			while (len < re) {
				resultPixels[len++] = currPal[toDecode[pIndex] >> 6 & 3];
				resultPixels[len++] = currPal[toDecode[pIndex] >> 4 & 3];
				resultPixels[len++] = currPal[toDecode[pIndex] >> 2 & 3];
				resultPixels[len++] = currPal[toDecode[pIndex] & 3];
				pIndex++;
			}
		} else if (compressionType == 512) { // 2色
			while (len < re) {
				resultPixels[len++] = currPal[toDecode[pIndex] >> 7 & 1];
				resultPixels[len++] = currPal[toDecode[pIndex] >> 6 & 1];
				resultPixels[len++] = currPal[toDecode[pIndex] >> 5 & 1];
				resultPixels[len++] = currPal[toDecode[pIndex] >> 4 & 1];
				resultPixels[len++] = currPal[toDecode[pIndex] >> 3 & 1];
				resultPixels[len++] = currPal[toDecode[pIndex] >> 2 & 1];
				resultPixels[len++] = currPal[toDecode[pIndex] >> 1 & 1];
				resultPixels[len++] = currPal[toDecode[pIndex] & 1];
				pIndex++;
			}
		} else if (compressionType == 22018) {		// 256色
			while (len < re)
				resultPixels[len++] = currPal[toDecode[pIndex++] & 0xff];
		}

		// 处理翻转
		if ((flip & 0x01) != 0) // 水平翻转
		{
			// Reverses each row in place by swapping from both ends toward the middle.
			for (int y = 0, x, x1; y < re; y += width) {
				x = 0;
				x1 = width - 1;
				while (x < x1) {
					int m = resultPixels[x + y];
					resultPixels[x + y] = resultPixels[x1 + y];
					resultPixels[x1 + y] = m;
					x++;
					x1--;
				}
			}
		}
		if ((flip & 0x02) != 0) // 垂直翻转
		{
			// Swaps rows from top and bottom toward the middle; with an odd row count the middle
			// row stays put.
			for (int y = 0, y1 = width * (height - 1); y < y1; y += width, y1 -= width) {
				for (int x = 0; x < width; x++) {
					int m = resultPixels[x + y];
					resultPixels[x + y] = resultPixels[x + y1];
					resultPixels[x + y1] = m;
				}
			}
		}
		return resultPixels;
	}

	/**
	 * Besides selecting the palette, it sends a color pair to GameContext.font: the matching
	 * scheme row for the two font sprites, otherwise the unchanged activeColors pair.
	 */
	final void setPalette(int index) {
		currentPalette = index;

		if (this == GameContext.fontSpriteA) {
			activeColors[0][0] = colorSchemeA[currentPalette][0];
			activeColors[0][1] = colorSchemeA[currentPalette][1];
		}
		if (this == GameContext.fontSpriteB) {
			activeColors[0][0] = colorSchemeB[currentPalette][0];
			activeColors[0][1] = colorSchemeB[currentPalette][1];
		}
		GameContext.font.setColor(activeColors[0][0]);
		GameContext.font.setShadowColor(activeColors[0][1]);
	}

	final int getLineHeight() {
		return lineGap + GameContext.font.height;
	}

	final void setLineGap(int lineHeight) {
		lineGap = lineHeight;
	}

	// 计算绘制文本占用区域
	final void measureText(String text) {
		// Results go into the static textMaxWidth and textHeight, and only the
		// sliceStart..sliceEnd range is measured when those are set. A space adds 3, '^' starts a
		// new line, and '{' and '}' add nothing.
		textMaxWidth = 0;
		textHeight = GameContext.font.height;
		int lineWidth = 0, char1;
		int start = (sliceStart >= 0 ? sliceStart : 0), end = (sliceEnd >= 0 ? sliceEnd : text.length());
		for (int h = start; h < end; h++) {
			char1 = text.charAt(h) & 0xffff;
			if (char1 == 32)
				lineWidth += 3;
			else if (char1 == 94) {
				if (lineWidth > textMaxWidth)
					textMaxWidth = lineWidth;
				lineWidth = 0;
				textHeight += lineGap + GameContext.font.height;
			} else if (char1 != 123 && char1 != 125)
				lineWidth += charSpacing + GameContext.font.getCharWidth((char) char1);
		}
		if (lineWidth > textMaxWidth)
			textMaxWidth = lineWidth;
	}

	// 显示文本图形 flip 取 TEXT_ 对齐标志
	final void drawText(Graphics graphics, String text, int x, int y, int wrapWidth, int flip) {
		// Only right, center, bottom and middle alignment need a measurement; example: TEXT_CENTER
		// on text 60 pixels wide moves x left by 30.
		if ((flip & (TEXT_RIGHT | TEXT_CENTER | TEXT_BOTTOM | TEXT_MIDDLE)) != 0) {

			measureText(text);
			if ((flip & TEXT_RIGHT) != 0)
				x -= textMaxWidth;
			else if ((flip & TEXT_CENTER) != 0)
				x -= textMaxWidth >> 1;

			if ((flip & TEXT_BOTTOM) != 0)
				y -= textHeight;
			else if ((flip & TEXT_MIDDLE) != 0)
				y -= textHeight >> 1;
		}
		// All drawn text sits 2 pixels above the requested y.
		y -= 2;
		int char1 = 0, x1, y1;
		x1 = x;
		y1 = y;

		// When a slice end is set, a positive wrapWidth caps the characters drawn by absolute
		// character index, giving a partial reveal.
		if (wrapWidth > 0) {
			if (sliceEnd > wrapWidth) sliceEnd = wrapWidth;
		}

		for (int n = (sliceStart >= 0 ? sliceStart : 0); n < (sliceEnd >= 0 ? sliceEnd : text.length()); n++) {
			char1 = text.charAt(n) & 0xffff;
			if (char1 == 32) {
				x1 += charSpacing + 3;
				continue;
			} else if (char1 == 94) {
				x1 = x;
				y1 += lineGap + GameContext.font.height;
			} else if (char1 == 123) {     // 高亮开始
				// '{' and '}' switch to palette 1 or 0 and advance 2 pixels; the setPalette call
				// before each glyph sends the matching colors to the font.
				currentPalette = 1;
				highlighted = true;
				x1 += 2;

			} else if (char1 == 125) {     // 高亮结束
				currentPalette = 0;
				highlighted = false;
				x1 += 2;
			} else {
				setPalette(currentPalette);
				// Example: a fixed cell of 12 with an 8-pixel glyph shifts that glyph right by 2.
				x1 += ((fixedCharWidth != -1) ? (fixedCharWidth - GameContext.font.getCharWidth((char) char1)) / 2 :
						0);
				x1 += charSpacing + GameContext.font.drawChar(graphics, (char) char1, x1, y1);

				if (char1 == 12290/*'。'*/)
					x1 += 2;

			}
		}
	}

	final void drawTextAt(Graphics graphics, String text, int x, int y, int flip) {
		// Draws without a reveal cap.
		drawText(graphics, text, x, y, -1, flip);
	}

	final int wrapTextAligned(Graphics graphics, String text, int x, int y, int width1, int start, int H1, int flip, int flag) {
		// Passes wrapWidth -1; start and H1 become the first line and the line count of the
		// window.
		return wrapTextLayout(graphics, text, x, y, width1, start, H1, -1, flip, flag);
	}

	// 按指定宽度切分文本；flag 决定是绘制还是返回高度、行数、最大宽度或字符位置
	final int wrapTextLayout(Graphics graphics, String text, int x, int y, int width1, int startLine, int endLine, int wrapWidth, int flip, int flag) {
		// flag picks the result. 0 draws all lines and returns the height, and 1 only returns the
		// height. 2 draws lines startLine to startLine+endLine-1, then, like 3, stores breaks in
		// GameContext.lineBreaks and returns the line count. 4 returns the widest line, and 5
		// returns the end index of the window's last line. lineEnd holds at most 200 lines.
		int lines = 0;
		int len = text.length();

		int[] lineEnd = new int[200];

		int width = 0;			// 当前行宽度
		int breakWidth = 0;		// 最近可断行处之前的宽度
		int maxWidth = 0;		// 最长一行的宽度
		int overflow = 0;		// 最后一次换行是否超出宽度

		// Reserves 6 pixels of the limit.
		width1 -= 6; // 逗号等符号所占宽度
		for (int n = 0; n < len; n++) {
			int char1 = text.charAt(n) & 0xffff;
			// A space is a break point after itself, so lineEnd points past it.
			if (char1 == 32) { // 空格
				overflow = 0;
				breakWidth = width;
				lineEnd[lines] = n + 1;
				if (width > maxWidth)
					maxWidth = width;
				width += charSpacing + 6;
			} else if (char1 == 94)        // ^换行
			{
				overflow = 0;
				if (width > maxWidth)
					maxWidth = width;
				width = 0;
				breakWidth = 0;
				lineEnd[lines++] = n + 1;
			} else if (char1 != 123 && char1 != 125) {       // {} 不占宽度
				// 不允许标点出现在行首，其余宽字符前都可以断行
				if (char1 != 12290       // 。
						&& char1 != 65281 // ！
						&& char1 != 65292 // ，
						&& char1 != 65306 // ：
						&& char1 != 65311 // ？
						&& char1 != 12301 // 】
						&& char1 > 0x224c) {
					overflow = 0;
					breakWidth = width;
					lineEnd[lines] = n;
					if (width > maxWidth)
						maxWidth = width;
				}

				width += charSpacing + GameContext.font.getCharWidth((char) char1);

				// On overflow, the text after the last break carries to the new line with width -
				// breakWidth - charSpacing. If the previous character is '「', it moves onto the
				// new line too.
				if (width > width1) {
					if ((text.charAt(n - 1) & 0xffff) == 12300) { // '「' 不留在行尾
						n--;
						lineEnd[lines] = n;
					}
					width = width - breakWidth - charSpacing;
					breakWidth = 0;
					lines++;

					if (width > maxWidth) {
						// When even the carried part is too wide and no break is recorded for the
						// new line, a space is inserted before the previous character and the
						// layout restarts: n = -1 makes the loop begin again at 0.
						if (lineEnd[lines] == 0) {  // 如果当前行找不到可断开的位置
							// 插入空格把文字切断后重新计算
							n -= 1;
							text = text.substring(0, n) + " " + text.substring(n, len);
							len = text.length();
							width = 0;
							breakWidth = 0;
							maxWidth = 0;
							n = -1;
							lines = 0;
						} else {
							maxWidth = width;
							overflow = 1;
						}
					}
				}
			}
		}
		if (overflow != 0 && lines > 1) {
			lines--;
		}
		// The last line always ends at the text length.
		lineEnd[lines++] = len;
		if (width > maxWidth)
			maxWidth = width;

		// Example: font height 12, gap 1 and three lines give 13*3-1 = 38; flags 2 and 3 use
		// endLine instead of the counted lines.
		int lineHeight = GameContext.font.height + lineGap;
		int h;
		if (flag != 2 && flag != 3)
			h = lineHeight * lines - lineGap;
		else
			h = lineHeight * endLine - lineGap;

		if (flag != 0 && flag != 2) {
			if (flag == 5) {
				int width2 = 0;
				// An empty window returns 0.
				for (int n = startLine; n < ((startLine + endLine) > lines ? lines : (startLine + endLine)); n++)
					width2 = lineEnd[n];
				return width2;
			}
		} else {
			// Vertical alignment applies to the whole block. The per-line call keeps only flip
			// bits 0xd (center, 4, right), which drops middle and bottom, and adds TEXT_ONEBYONE.
			if ((flip & TEXT_MIDDLE) != 0) {
				y -= h >> 1;
			} else if ((flip & TEXT_BOTTOM) != 0) {
				y -= h;
			}
			if (flag == 0) {
				startLine = 0;
				endLine = lines;
			}
			int saveColor = currentPalette;
			int tilde1;
			for (int n = startLine; n < ((startLine + endLine) > lines ? lines : (startLine + endLine)); n++) {
				sliceStart = n > 0 ? lineEnd[n - 1] : 0;
				sliceEnd = lineEnd[n];
				// A '~' splits the line: the left part draws at x 20 with flags 20, and the right
				// part draws right-aligned at x 220 with flags 24, which include TEXT_RIGHT.
				if ((tilde1 = text.indexOf("~", sliceStart)) > -1 && tilde1 < sliceEnd) {
					// "~" 前的文字靠左显示，后面的文字靠右显示
					int m1 = sliceEnd;
					sliceEnd = tilde1;
					this.drawTextAt(graphics, text, 20, y + (n - startLine) * lineHeight, 20);
					sliceStart = tilde1 + 1;
					sliceEnd = m1;
					this.drawTextAt(graphics, text, 220, y + (n - startLine) * lineHeight, 24);
				} else {
					// A wrapWidth beyond the line end turns the cap off, so only the line that
					// holds the reveal point is cut.
					drawText(graphics, text, x, y + (n - startLine) * lineHeight, wrapWidth > sliceEnd ? -1 : wrapWidth, flip & (0xd) | TEXT_ONEBYONE);
				}
			}
			currentPalette = saveColor;
			// Resetting to -1 makes later drawText and measureText calls cover the whole string.
			sliceStart = sliceEnd = -1;
		}
		if (flag != 2 && flag != 3) {
			if (flag == 4)
				return maxWidth;
			return h;
		}
		GameContext.lineBreaks[0] = 0;
		// lineBreaks[0] is 0 and entry m+1 is the end of line m, so each line's start and end are
		// consecutive entries.
		for (int m = 0; m <= lines; m++) {
			GameContext.lineBreaks[m + 1] = lineEnd[m];
		}
		return lines;
	}

	final void drawTextRight(Graphics graphics, String text, int x, int y, int flip) {
		// Wraps at a fixed width of 240 pixels and draws.
		wrapTextAligned(graphics, text, x, y, 240, -1, -1, flip, 0);
	}

	final void drawTextAligned(Graphics graphics, String text, int x, int y, int width1, int flip) {
		wrapTextAligned(graphics, text, x, y, width1, -1, -1, flip, 0);
	}

	final void drawWrappedText(Graphics graphics, String text, int x, int y, int width1, int cartLine, int endLine, int wrapWidth, int align) {
		wrapTextLayout(graphics, text, x, y, width1, cartLine, endLine, wrapWidth, align, 2);
	}

	// 获得切分后文本的总高度
	final int measureTextWidth(String text, int width1) {
		return wrapTextAligned(null, text, 0, 0, width1, -1, -1, 0x14, 1);
	}

	// 获得切分后的行数，并记录各行断点
	final int measureWrappedHeight(String text, int width) {
		return wrapTextAligned(null, text, 0, 0, width, -1, -1, 0x14, 3);
	}

	// 获得指定行范围末尾的字符位置
	final int measureWrappedWidth(String text, int width, int unused, int height) {
		// With flag 5, returns the index just past the last line of the window that starts at
		// unused and spans height lines.
		return wrapTextAligned(null, text, 0, 0, width, unused, height, 0x14, 5);
	}

	// 显示指定缩放比例的图形（包括旋转）
	final void drawScaledImage(Graphics graphics, int index, int flipround, Image img, int x, int y, int width, int height, int drawFlag, int flip, int alpha, int rotate, boolean shiftColor) {

		// Reads the source pixels back with getRGB, taking the sheet region in packed mode, into a
		// new array and resamples them the same way as decoded pixels.
		int width1 = img.getWidth();
		int height1 = img.getHeight();
		int srcX = 0, srcY = 0;
		if ((flags & 0x20000000) != 0) {
			srcX = anchorX[index] & 0xff;
			srcY = anchorY[index] & 0xff;
			width1 = frameWidth[index] & 0xff;
			height1 = frameHeight[index] & 0xff;
		}
		int[] chunk = new int[width1 * height1];

		img.getRGB(chunk, 0, width1, srcX, srcY, width1, height1);

		drawTransformedPixels(graphics, index, flipround, chunk, width1, height1, x, y, width, height, drawFlag, flip, alpha, rotate, shiftColor);
	}

	final void drawTransformedPixels(Graphics graphics, int index, int flipround, int[] p, int width1, int height1, int x, int y, int width, int height, int drawFlag, int flip, int alpha, int rotate, boolean shiftColor) {
		// The rotation path fills a 150x150 block of pixelBuffer centered on x,y by mapping each
		// output pixel back through sin and cos values shifted down 8 bits. Samples outside the
		// source become 0, which is transparent under drawRGB's alpha. That path ignores flip and
		// the requested output size.
		int PI = 75;
		int highPI = 150;


		if (rotate != 0) {
			// 对图形进行旋转并显示（以 x, y 为中心的 150x150 区域）
			int sin = GameContext.sin(rotate);
			int cos = GameContext.cos(rotate);
			int m = PI;
			int widthd2 = width1 >> 1;
			int heightd2 = height1 >> 1;
			int center = heightd2 * width1 + widthd2;
			for (int row = -PI; row < PI; row++) {
				// For each row, starts at column -75, so that sourceX = (col*cos - row*sin)>>8 and
				// sourceY = (col*sin + row*cos)>>8, and steps by cos and sin per column.
				int m1 = -PI * cos - row * sin;
				int m2 = -PI * sin + row * cos;
				for (int col = -PI; col < PI; col++) {
					int sourceX = m1 >> 8;
					int sourceY = m2 >> 8;
					if (sourceX >= -widthd2 && sourceX < widthd2 && sourceY >= -heightd2 && sourceY < heightd2) {
						pixelBuffer[m + col] = p[center + sourceY * width1 + sourceX];
					} else {
						pixelBuffer[m + col] = 0;
					}
					m1 += cos;
					m2 += sin;
				}
				m += highPI;
			}
			graphics.drawRGB(pixelBuffer, 0, highPI, x - PI, y - PI, highPI, highPI, true);
		}
		// 缩放及翻转
		else if (rotate == 0) {
			// A cache hit needs mode 4, a scale key other than -1 and a matching flip; the stored
			// buffer is then drawn without resampling.
			if (GameContext.modes[GameContext.modeIndex] == 4 && flipround != -1 && cachedKeys[index] == flipround && cachedFlags[index] == flip && cachedPixels[index] != null) {
				graphics.drawRGB(cachedPixels[index], 0, width, x, y, width, height, true);
				return;
			}
			int[] buffer = new int[width * height];
			int block = 0; 	// 累计的源像素步进
			int sourceX = 0, sourceY = 0;
			// A vertical flip writes rows from the bottom up.
			int toDraw = (flip & 2) == 0 ? 0 : width * (height - 1);	// 目标行开始位置
			int toDrawInc = (flip & 2) == 0 ? width : -width;	// 目标行间隔

			// 预先算出每个目标列对应的源列
			for (int col = 0; col < width; col++) {
				if ((flip & 1) == 0)
					columnMap[col] = sourceX;
				else
					columnMap[width - col - 1] = sourceX;
				block += width1;
				while (block >= width) {
					block -= width;
					sourceX++;
				}
			}
			block = 0;
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					buffer[toDraw + col] = p[sourceY + columnMap[col]];
				}
				// The same stepping runs down the rows, moving sourceY one full source row at a
				// time.
				block += height1;
				while (block >= height) {
					block -= height;
					sourceY += width1;
				}
				toDraw += toDrawInc;
			}
			graphics.drawRGB(buffer, 0, width, x, y, width, height, true);
			// The buffer is stored even under the -1 key, but the lookup never matches that key.
			if (GameContext.modes[GameContext.modeIndex] == 4) {
				cachedKeys[index] = flipround;
				cachedFlags[index] = flip;
				cachedPixels[index] = buffer;
			}
		}
	}

	final void drawAnimated(Graphics graphics, int num, boolean loop, int x, int y, int flip, int x1, int y1) {

		if (animIndex == null) {
			animIndex = new int[animFrameCounts.length];
			animTicks = new int[animFrameCounts.length];
		}

		// A negative tick count pauses the animation, and nothing is drawn.
		if (animTicks[num] < 0)
			return;

		int toDelay;
		// Each step holds for its own delay, counted in calls; ticks are post-incremented and
		// reset to 1. Example with delay 3: step 0 draws on calls 1-3, and call 4 advances.
		// Without loop, the index steps back so the last step stays shown.
		if ((toDelay = getPieceSlot(num, animIndex[num])) == 0) {
			return;
		}
		if (animTicks[num]++ >= toDelay) {
			animTicks[num] = 1;
			animIndex[num]++;
			if (animIndex[num] >= getAnimFrameCount(num))
				if (loop){
					animIndex[num] = 0;
				}else{
					animIndex[num] --;
			}
		}

		drawAnimPiece(graphics, num, animIndex[num], x, y, flip, 0, 0);
	}

	/**
	 * Bit values: right 8, center 1, bottom 32, middle 2, one-by-one 16; the 0x14 passed by the
	 * measuring callers is TEXT_ONEBYONE plus bit 4.
	 */
	public static final int TEXT_RIGHT = 0x01 << 3; // 右对齐
	public static final int TEXT_CENTER = 0x01; // 居中校正
	public static final int TEXT_BOTTOM = 0x01 << 5; // 居底对齐
	/**
	 * 0x20 >> 4 evaluates to 2.
	 */
	public static final int TEXT_MIDDLE = 0x20 >> 4; // 垂直居中
	public static final int TEXT_ONEBYONE = 0x01 << 4;
}
