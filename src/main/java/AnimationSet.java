/*
 * Loads a binary sheet of cells, part groups, animation entries, palettes and pixel data into
 * parallel arrays, then draws them with a MIDP Graphics. loadSheet fills the tables and pixel
 * buffers; buildImages or the shared static caches turn cells into Images, and decodeCell can
 * decode cells on demand only until clearSheetBuffers drops the pixel data. Sprite drawing runs
 * drawAnimated, drawEntry, drawGroup, drawCell and drawCellImage in that order, with drawCell able
 * to recurse into drawGroup, and flip bits from each level combined by XOR. The same groups also
 * serve as text glyphs: mapChar turns character codes into group indices, and layoutText wraps
 * lines and drives drawTextLines through the static rangeStart/rangeEnd window.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimationSet {
    /**
     * Shared decode target for every instance; decodeCell returns this array itself, so each
     * result is overwritten by the next decode and a cell's width times height must fit in its
     * 4096 entries.
     */
    static int scratchPixels[] = new int[4096];
    /**
     * Per-cell kind from loadSheet: 0 and 1 are solid-colour cells with cellColor set, 2 is a
     * pixel cell decoded from pixelBytes.
     */
    byte cellType[];
    int cellColor[];
    int cellCount;
    byte cellX[];
    byte cellY[];
    byte cellWidth[];
    byte cellHeight[];
    /**
     * Per-group part count, the index of the group's first 4-byte-stride record in cellBounds, and
     * a running prefix sum (length groupCount of groups plus one) that computeCellBounds uses to
     * locate a group's rows in cellRects.
     */
    byte groupSizes[];
    short groupFirstCell[];
    short groupOffsets[];
    byte cellRects[];
    byte cellBounds[];
    /**
     * Per-animation frame count and index of its first 5-byte record in entryData.
     */
    byte animFrameCount[];
    short animFirstEntry[];
    /**
     * Animation entries, 5 bytes each: low 8 bits of a group index, a byte used as the frame
     * duration, signed x and y offsets, and a byte whose top two bits extend the index and whose
     * low four bits are flip flags.
     */
    byte entryData[];
    /**
     * One ARGB palette per palette index; decodeCell picks palettes[currentPalette].
     */
    int palettes[][];
    byte sheetPixels[];
    int groupCount;
    int paletteSize;
    public int currentPalette;
    boolean useAlpha;
    int flags;
    short encoding;
    /**
     * Mask and shift that split each byte of encoding 25840 into a palette index and a repeat
     * count, derived in loadSheet from the palette size.
     */
    int indexMask;
    int indexShift;
    byte pixelBytes[];
    int pixelOffsets[];
    /**
     * Images indexed [palette][cell]; in the 0x20000000 layout each palette row holds one whole
     * image at index 0 and cells are regions of it.
     */
    Image imageCache[][];
    public boolean useDrawRgb;
    /**
     * Per-slot static caches shared across instances: images indexed by cacheBase plus palette
     * times cellCount plus cell, a ring of the keys currently held, the index space reserved by
     * beginCache, the next ring position to overwrite, and the ring length.
     */
    static Image cacheImages[][] = new Image[3][];
    static short cacheKeys[][] = new short[3][];
    static int cacheCapacity[] = new int[3];
    static int cacheNext[] = new int[3];
    static int cacheSize[] = new int[3];
    /**
     * This instance's start in its slot's index space and the slot itself; -1 means no shared
     * cache, which also enables flipping inside decodeCell.
     */
    int cacheBase;
    int cacheSlot;
    /**
     * Outputs of measureText, shared by all instances.
     */
    static int textWidth;
    static int textHeight;
    private int lineGap;
    int charSpacing;
    /**
     * Static text settings shared by all instances: -1 in fixedWidth means proportional spacing,
     * and -1 in rangeStart or rangeEnd means the start or end of the string.
     */
    static int fixedWidth = -1;
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Per-animation current frame and tick for drawAnimated, allocated on first use.
     */
    int animFrame[];
    int animTick[];

    AnimationSet() {
        lineGap = 3;
        charSpacing = 0;
        cacheSlot = -1;
    }

    final void release() {
        unloadAll();
    }

    /**
     * Frees the per-palette image rows and the decode buffers; after this only the shared static
     * caches can still hold images of this set.
     */
    final void unloadAll() {
        for (int i = 0; i < groupCount; i++)
            unloadGroup(i);

        imageCache = (Image [][])null;
        clearSheetBuffers();
    }

    final void unloadGroup(int i) {
        // With no cells there is nothing to release, and the image row is left in place.
        if (cellCount == 0) {
            return;
        }

        if (imageCache != null && imageCache[i] != null) {
            for (int j = 0; j < cellCount; j++)
                imageCache[i][j] = null;

            imageCache[i] = null;
            return;
        }
    }

    /**
     * Parses the sheet at off, little-endian throughout, skipping two leading bytes and reading a
     * 32-bit flag word whose bits decide which sections follow and in what order.
     */
    final void loadSheet(byte buf[], int off)
    {
        try {
            System.gc();

            off += 2;

            int i = 0;
            flags = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8) +
                    ((buf[(off++)] & 0xFF) << 16) + ((buf[(off++)] & 0xFF) << 24);
            // Cell table: a 16-bit count, then per cell a marker byte that is always consumed; 255
            // gives type 0 and 254 gives type 1, each followed by a 32-bit colour and width and
            // height bytes, while any other marker gives a pixel cell with optional x and y (flag
            // 2) and width and height.
            if ((flags & 1) != 0)
            {
                cellCount = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8);
                if (cellCount > 0)
                {
                    if ((flags & 2) != 0)
                    {
                        cellX = new byte[cellCount];
                        cellY = new byte[cellCount];
                    }
                    cellWidth = new byte[cellCount];
                    cellHeight = new byte[cellCount];
                    cellType = new byte[cellCount];
                    cellColor = new int[cellCount];
                    for (int ci = 0; ci < cellCount; ci++)
                        if ((buf[off] & 0xFF) == 255)
                        {
                            off++;
                            cellType[ci] = 0;
                            cellColor[ci] = (buf[off] & 0xFF) + ((buf[(off + 1)] & 0xFF) << 8) + ((buf[(off + 2)] & 0xFF) << 16) + ((buf[(off + 3)] & 0xFF) << 24);
                            off += 4;
                            cellWidth[ci] = buf[(off++)];
                            cellHeight[ci] = buf[(off++)];
                        }
                        else if ((buf[off] & 0xFF) == 254)
                        {
                            off++;
                            cellType[ci] = 1;
                            cellColor[ci] = (buf[off] & 0xFF) + ((buf[(off + 1)] & 0xFF) << 8) + ((buf[(off + 2)] & 0xFF) << 16) + ((buf[(off + 3)] & 0xFF) << 24);
                            off += 4;
                            cellWidth[ci] = buf[(off++)];
                            cellHeight[ci] = buf[(off++)];
                        }
                        else
                        {
                            off++;
                            cellType[ci] = 2;
                            if ((flags & 2) != 0)
                            {
                                cellX[ci] = buf[(off++)];
                                cellY[ci] = buf[(off++)];
                            }
                            cellWidth[ci] = buf[(off++)];
                            cellHeight[ci] = buf[(off++)];
                        }
                }
            }
            // Part section: bounds records (6 bytes each with flag 1024, else 4), rect records (8
            // bytes each with flag 1024, else 4), then 5-byte group records.
            if ((flags & 256) != 0)
            {
                if ((i = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8)) > 0)
                    if ((flags & 1024) != 0)
                    {
                        cellBounds = new byte[i * 6];
                        System.arraycopy(buf, off, cellBounds, 0, cellBounds.length);
                        off += cellBounds.length;
                    }
                    else
                    {
                        cellBounds = new byte[i << 2];
                        for (int ci = 0; ci < i; ci++)
                        {
                            cellBounds[(ci * 4)] = buf[(off++)];
                            cellBounds[(ci * 4 + 1)] = buf[(off++)];
                            cellBounds[(ci * 4 + 2)] = buf[(off++)];
                            cellBounds[(ci * 4 + 3)] = buf[(off++)];
                        }
                    }

                if ((i = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8)) > 0)
                    if ((flags & 1024) != 0)
                    {
                        cellRects = new byte[(i << 2) * 2];
                        System.arraycopy(buf, off, cellRects, 0, cellRects.length);
                        off += cellRects.length;
                    }
                    else
                    {
                        cellRects = new byte[i << 2];
                        System.arraycopy(buf, off, cellRects, 0, cellRects.length);
                        off += cellRects.length;
                    }

                if ((i = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8)) > 0)
                {
                    groupSizes = new byte[i];
                    groupFirstCell = new short[i];
                    short k = 0;
                    groupOffsets = new short[i + 1];
                    groupOffsets[0] = 0;
                    for (int ci = 0; ci < i; ci++)
                    {
                        groupSizes[ci] = buf[(off++)];
                        // The second byte of each group record is skipped; the fifth is added to a
                        // running total so groupOffsets[g] to groupOffsets[g+1] spans group g's
                        // rows, e.g. fifth bytes 3 and 2 give offsets 0, 3, 5.
                        off++;
                        groupFirstCell[ci] = (short)((buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8));
                        k = (short)(k + buf[(off++)]);
                        groupOffsets[(ci + 1)] = k;
                    }
                }
            }

            // Animation section: entry records copied as raw 5-byte blocks, then 4-byte animation
            // records of frame count, a skipped byte and a 16-bit first entry index.
            if ((flags & 0x10000) != 0)
            {
                if ((i = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8)) > 0)
                {
                    entryData = new byte[i * 5];
                    System.arraycopy(buf, off, entryData, 0, entryData.length);
                    off += entryData.length;
                }

                if ((i = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8)) > 0)
                {
                    animFrameCount = new byte[i];
                    animFirstEntry = new short[i];
                    for (int ci = 0; ci < i; ci++)
                    {
                        animFrameCount[ci] = buf[(off++)];
                        off++;
                        animFirstEntry[ci] = (short)((buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8));
                    }
                }
            }

            // Palette section: a 16-bit format word, the palette count into groupCount and an
            // entry count where 0 means 256; only format 21781 fills the palettes, any other
            // leaves them all zero.
            if ((flags & 16777216) != 0)
            {
                short k;
                int j;
                k = (short)((buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8));

                groupCount = buf[(off++)] & 0xFF;
                if ((j = buf[(off++)] & 0xFF) == 0) {
                    j = 256;
                }
                palettes = new int[groupCount][];
                for (int ci = 0; ci < groupCount; ci++)
                {
                    palettes[ci] = new int[j];
                    if (k == 21781) {
                        // 16-bit entries: bit 15 marks an opaque colour, the rest is 5-5-5 RGB
                        for (int c = 0; c < j; c++)
                        {
                            int colorIndex;
                            colorIndex = buf[(off++)] & 0xFF;
                            i = (buf[(off++)] & 0xFF) << 8 | colorIndex;
                            int alpha = ((i & 0x8000) == 32768) ? -16777216 : 0;
                            if (alpha == 0) {
                                useAlpha = true;
                            }
                            // Worked case: entry 0xFFFF becomes 0xFF000000 | 0xF80000 | 0xF800 |
                            // 0xF8 = 0xFFF8F8F8, and entry 0x7FFF gives alpha 0 and sets useAlpha.
                            palettes[ci][c] = alpha | (i & 0x7C00) << 9 | (i & 0x3E0) << 6 | (i & 0x1F) << 3;
                        }
                    }
                }

                encoding = (short)((buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8));
                // For encoding 25840 the mask covers the bits needed for palette indices; with 16
                // entries k starts at 15, shifts out in four steps, so indexShift is 4 and
                // indexMask ends as 15.
                if (encoding == 25840) {
                    k = (short)(j - 1);
                    indexMask = 1;
                    indexShift = 0;
                    while (k != 0)
                    {
                        k >>= 1;
                        indexMask <<= 1;
                        indexShift++;
                    }

                    indexMask--;
                }

                // Each cell's pixel block has a 16-bit length prefix; the first pass walks a
                // separate cursor to compute packed offsets and the total size, the second copies
                // the blocks without prefixes into pixelBytes.
                if (cellCount > 0)
                {
                    pixelOffsets = new int[cellCount];
                    j = 0;
                    for (int ci = off, c = 0; c < cellCount; c++)
                    {
                        i = (buf[(ci++)] & 0xFF) + ((buf[(ci++)] & 0xFF) << 8);
                        pixelOffsets[c] = j;
                        ci += i;
                        j += i;
                    }

                    pixelBytes = new byte[j];
                    for (int ci = 0; ci < cellCount; ci++)
                    {
                        i = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8);
                        System.arraycopy(buf, off, pixelBytes, pixelOffsets[ci], i);
                        off += i;
                    }
                }
            }

            // Image-file layout: a length-prefixed byte block kept whole in pixelBytes, then a
            // palette count and size (0 means 256) and one fixed-size chunk per palette of
            // paletteSize*3+4 plus paletteSize+4 bytes, copied into sheetPixels for buildImages to
            // patch in.
            if ((flags & 0x20000000) != 0)
            {
                i = (buf[(off++)] & 0xFF) + ((buf[(off++)] & 0xFF) << 8);
                pixelBytes = new byte[i];
                System.arraycopy(buf, off, pixelBytes, 0, i);
                off += i;

                groupCount = buf[(off++)] & 0xFF;
                if ((paletteSize = buf[(off++)] & 0xFF) == 0) {
                    paletteSize = 256;
                }
                i = paletteSize * 3 + 4 + paletteSize + 4;
                sheetPixels = new byte[groupCount * i];
                System.arraycopy(buf, off, sheetPixels, 0, groupCount * i);
            }

            System.gc();
        } catch (Exception e) {
            // malformed sheet data is ignored
        }
    }

    /**
     * Drops the pixel data; afterwards decodeCell returns null, so buildImages and uncached
     * drawing of pixel cells must happen before this call.
     */
    final void clearSheetBuffers()
    {
        pixelBytes = null;
        pixelOffsets = null;
        if ((flags & 0x20000000) != 0) {
            sheetPixels = null;
        }

        System.gc();
    }

    /**
     * Builds images for palette i over cells j to k inclusive, where k of -1 means the last cell;
     * with l of 0 or more the row of palette l is shared by reference instead of decoding again.
     */
    final void buildImages(int i, int j, int k, int l)
    {
        int ci;
        if (k == -1)
            k = cellCount - 1;

        if (imageCache == null)
            imageCache = new Image[groupCount][];

        if ((flags & 0x1000000) != 0)
        {
            if (imageCache[i] == null)
                imageCache[i] = new Image[cellCount];

            if (l >= 0) {
                for (ci = j; ci <= k; ci++) {
                    imageCache[i][ci] = imageCache[l][ci];
                }
            }
            else {
                // decodeCell reads currentPalette, so it is switched to i for the batch and
                // restored afterwards; decoding passes flip 0, so cached images are unflipped and
                // drawCellImage flips them when drawing.
                int savePal = currentPalette;
                currentPalette = i;

                System.gc();

                for (ci = j; ci <= k; ci++)
                {
                    int cw = cellWidth[ci] & 0xFF;
                    int ch = cellHeight[ci] & 0xFF;
                    if (cw > 0 && ch > 0)
                    {
                        int cellPixels[];
                        if ((cellPixels = decodeCell(ci, 0)) != null)
                        {
                            // The image is created with alpha processing only if some decoded
                            // pixel has an alpha byte other than 0xFF.
                            boolean hasAlpha = false;
                            int count = cw * ch;
                            for (int cj = 0; cj < count; cj++)
                                if ((cellPixels[cj] & 0xFF000000) != -16777216)
                                {
                                    hasAlpha = true;
                                    break;
                                }

                            imageCache[i][ci] = Image.createRGBImage(cellPixels, cw, ch, hasAlpha);
                        }
                    }
                }

                System.gc();

                currentPalette = savePal;
            }
        }

        if ((flags & 0x20000000) != 0)
        {
            if (imageCache[i] == null) {
                imageCache[i] = new Image[1];
            }

            // Palette i's two chunks sit back to back in sheetPixels and are written into the
            // image bytes at offset 41 and at 41 plus palLen plus 8, then the whole buffer is
            // decoded as one image.
            int palLen = paletteSize * 3 + 4;
            int offLen = paletteSize + 4;
            System.arraycopy(sheetPixels, i * (palLen + offLen), pixelBytes, 41, palLen);
            System.arraycopy(sheetPixels, i * (palLen + offLen) + palLen, pixelBytes, 41 + palLen + 8, offLen);

            imageCache[i][0] = Image.createImage(pixelBytes, 0, pixelBytes.length);
        }

        System.gc();
    }

    /**
     * Returns byte 1 of an animation entry, which drawAnimated uses as that frame's duration.
     */
    final int getEntryCell(int i, int j)
    {
        return entryData[((animFirstEntry[i] + j) * 5 + 1)] & 0xFF;
    }

    final int getAnimFrameCount(int i)
    {
        return animFrameCount[i] & 0xFF;
    }

    final int getGroupSize(int i)
    {
        return groupSizes[i] & 0xFF;
    }

    final int getKerning(int i)
    {
    	return 0;
    }

    /**
     * Width of cell 0 for -1, otherwise the width of the cell named by group i's first part, which
     * text uses as a glyph's advance.
     */
    final int getAdvance(int i) {
        int j = 0;
        if (i == -1)
            j += (cellWidth[0] & 0xFF);
        else
            j += getCellAdvance(i, 0);
        return j;
    }

    /**
     * Returns the height of cell 1 whatever the argument, so every text line has the same height.
     */
    final int getGlyphHeight(int i)
    {
        return cellHeight[1] & 0xFF;
    }

    /**
     * Fields 1 and 2 of a part record are its x and y offsets from the group origin.
     */
    final int getCellX(int i, int j)
    {
        return readCellField((groupFirstCell[i] + j) << 2, 1);
    }

    final int getCellY(int i, int j)
    {
        return readCellField((groupFirstCell[i] + j) << 2, 2);
    }

    final int getCellAdvance(int i, int j)
    {
        int u = (groupFirstCell[i] + j) << 2;
        int cell = 0;
        // The cell index takes 8 bits from field 0 and two more from the top bits of field 3, e.g.
        // field 0 = 0x10 and field 3 = 0x40 give 0x10 | 0x100 = 272.
        cell = (readCellField(u, 0) & 0xFF) | ((readCellField(u, 3) & 0xFF & 0xC0) << 2);
        return (cellWidth[(cell)] & 0xFF);
    }

    final int getEntryCellIndex(int i, int frame)
    {
        int j = (animFirstEntry[i] + frame) * 5;

        return (entryData[j] & 0xFF) | ((entryData[j + 4] & 0xC0) << 2);
    }

    /**
     * Reads field j (0 to 3) of the part record whose index is i divided by 4; with flag 1024
     * records are 6 bytes with fields 1 and 2 as 16-bit little-endian values, otherwise 4 bytes
     * with each field a signed byte.
     */
    final short readCellField(int i, int j)
    {
        int k = i >> 2;
        if ((flags & 1024) != 0)
        {
            if (j == 0)
                return (short)cellBounds[(k * 6)];
            if (j == 3)
                return (short)cellBounds[(k * 6 + 5)];
            // Maps field 1 to bytes 1 and 2 and field 2 to bytes 3 and 4 of the 6-byte record.
            j = j * 2 - 1;
            return (short)((cellBounds[(k * 6 + j)] & 0xFF) + ((cellBounds[(k * 6 + j + 1)] & 0xFF) << 8));
        }
        return (short)cellBounds[((k << 2) + j)];
    }

    /**
     * Applies the entry's offset to (x, y) the same way drawEntry does, then asks
     * computeCellBounds for the rectangle of one part of the entry's group.
     */
    final void computeEntryBounds(int bounds[], int anim, int frame, int part, int flip, int x, int y)
    {
        int u = (animFirstEntry[anim] + frame) * 5;
        int cell = (entryData[u] & 0xFF) | ((entryData[u + 4] & 0xC0) << 2);
        int dx;
        if ((flip & 1) != 0)
            dx = x + entryData[u + 2];
        else
            dx = x - entryData[u + 2];

        int dy;
        if ((flip & 2) != 0)
            dy = y + entryData[u + 3];
        else
            dy = y - entryData[u + 3];
        computeCellBounds(bounds, cell, part, flip ^ entryData[u + 4] & 0xF, dx, dy);
    }

    final void computeCellBounds(int bounds[], int group, int part, int flip, int x, int y)
    {
        // part becomes a row in cellRects; a part beyond the group's row range yields an all-zero
        // rectangle.
        part += groupOffsets[group];
        if (groupOffsets[(group + 1)] <= part)
        {
            bounds[3] = bounds[2] = bounds[1] = bounds[0] = 0;
            return;
        }

        int index = part;

        short offX = 0;
        short offY = 0;
        int w = 0;
        int h = 0;
        int left = 0;
        int top = 0;
        if ((flags & 1024) != 0)
        {
            int pos = index << 3;
            offX = (short)((cellRects[(pos++)] & 0xFF) | ((cellRects[(pos++)] & 0xFF) << 8));
            offY = (short)((cellRects[(pos++)] & 0xFF) | ((cellRects[(pos++)] & 0xFF) << 8));
            w = (cellRects[(pos++)] & 0xFF) + ((cellRects[(pos++)] & 0xFF) << 8);
            h = (cellRects[(pos++)] & 0xFF) + ((cellRects[pos] & 0xFF) << 8);
        }
        else
        {
            part = index << 2;
            offX = cellRects[part++];
            offY = cellRects[part++];
            w = cellRects[part++] & 0xFF;
            h = cellRects[part] & 0xFF;
        }
        // Worked case with narrow records: offX 4, offY 2, w 10, h 6, x and y 0, no flip gives
        // left -4 and top -2, so bounds are 4, 2, 14, 8; a horizontal flip makes left 14 and
        // bounds[0] -14.
        if ((flip & 1) != 0)
            left = x + (offX + w);
        else
            left = x - offX;
        if ((flip & 2) != 0)
            top = y + (offY + h);
        else
            top = y - offY;
        bounds[0] = -left;
        bounds[1] = -top;
        bounds[2] = bounds[0] + w;
        bounds[3] = bounds[1] + h;
    }

    /**
     * Cell origin is always 0, 0; j is not read.
     */
    final void fillCellSize(int size[], int i, int j) {
        size[0] = 0;
        size[1] = 0;
        size[2] = cellWidth[i] & 0xFF;
        size[3] = cellHeight[i] & 0xFF;
    }

    /**
     * Positions an animation entry relative to origin (ox, oy): the entry's signed offset is
     * subtracted, or added when the matching flip bit is set, and the group is drawn at x - dx, y
     * - dy with the entry's flip bits XORed into flip.
     */
    final void drawEntry(Graphics g, int anim, int frame, int x, int y, int flip, int ox, int oy)
    {
        int u = (animFirstEntry[anim] + frame) * 5;
        int cell = (entryData[u] & 0xFF) | ((entryData[u + 4] & 0xC0) << 2);

        int dx;
        if ((flip & 1) != 0) {
            dx = ox + entryData[u + 2];
        }
        else {
            dx = ox - entryData[u + 2];
        }

        int dy;
        if ((flip & 2) != 0) {
            dy = oy + entryData[u + 3];
        }
        else {
            dy = oy - entryData[u + 3];
        }

        drawGroup(g, cell, x - dx, y - dy, flip ^ entryData[u + 4] & 0xF, dx, dy);
    }

    /**
     * Draws every part of a group in order, so later parts paint over earlier ones.
     */
    final void drawGroup(Graphics g, int group, int x, int y, int flip, int ox, int oy)
    {
        int count = groupSizes[group] & 0xFF;
        for (int i = 0; i < count; i++)
            drawCell(g, group, i, x, y, flip, ox, oy);
    }

    /**
     * Draws one part: its offset is added to (x, y), or subtracted on a flipped axis, and the cell
     * is then drawn or, for a nested group, recursed into.
     */
    final void drawCell(Graphics g, int group, int part, int x, int y, int flip, int ox, int oy)
    {
        int pos = (groupFirstCell[group] + part) << 2;
        int attr = readCellField(pos, 3) & 0xFF;
        int cw = 0;
        int ch = 0;
        int cell = (readCellField(pos, 0) & 0xFF) | ((attr & 0xC0) << 2);
        int px = 0;
        int py = 0;
        int dx = readCellField(pos, 1);
        int dy = readCellField(pos, 2);
        if ((flip & 1) != 0)
            px = x - dx;
        else {
            px = x + dx;
        }
        if ((flip & 2) != 0) {
            py = y - dy;
        }
        else {
            py = y + dy;
        }
        // bit 4 of the attribute byte marks a nested group instead of a single cell
        if ((attr & 0x10) != 0)
        {
            drawGroup(g, cell, px, py, flip ^ attr & 0xF, ox, oy);
            return;
        }
        cw = cellWidth[cell] & 0xFF;
        ch = cellHeight[cell] & 0xFF;
        // On a flipped axis the cell is moved back by its size so it covers the mirrored span: x
        // 100, dx 8, width 16 flipped gives px 76, covering 76 to 91 instead of 108 to 123.
        if ((flip & 1) != 0) {
            px -= cw;
        }
        if ((flip & 2) != 0) {
            py -= ch;
        }
        drawCellImage(g, cell, px, py, flip ^ attr & 0xF);
    }

    /**
     * Finds an image for the cell in order: this set's image row for currentPalette, then the
     * shared cache slot, and otherwise decodes and draws the pixels directly each call.
     */
    final void drawCellImage(Graphics g, int ci, int x, int y, int cf) {
        int cw = cellWidth[ci] & 0xFF;
        int ch = cellHeight[ci] & 0xFF;
        if (cw <= 0 || ch <= 0) {
            return;
        }
        Image image = null;
        // A palette index past the image rows, or an unbuilt row, falls through to the shared
        // cache or direct decoding.
        if (imageCache != null && currentPalette < imageCache.length && imageCache[currentPalette] != null)
        {
            if ((flags & 0x20000000) != 0) {
                image = imageCache[currentPalette][0];
            } else {
                image = imageCache[currentPalette][ci];
            }
        }
        else if (cacheSlot >= 0)
        {
            int origCi = ci;
            // The cache key is cacheBase + currentPalette * cellCount + cell; on a miss the ring's
            // oldest key is evicted before the new image is stored, e.g. with a ring of 3 the
            // fourth new image drops the first.
            ci += cacheBase;
            ci += currentPalette * cellCount;
            if (cacheImages[cacheSlot][ci] == null)
            {
                int nextSlot = cacheNext[cacheSlot];
                if (cacheKeys[cacheSlot][nextSlot] >= 0) {
                    cacheImages[cacheSlot][(cacheKeys[cacheSlot][nextSlot])] = null;
                }
                cacheKeys[cacheSlot][nextSlot] = (short)ci;
                cacheNext[cacheSlot] = (cacheNext[cacheSlot] + 1) % cacheSize[cacheSlot];
                int pixels[];
                // The cached image is decoded with cf already applied because decodeCell flips
                // only when no...
                if ((pixels = decodeCell(origCi, cf)) != null) {
                    cacheImages[cacheSlot][ci] = Image.createRGBImage(pixels, cw, ch, useAlpha);
                } else {
                    return;
                }
            }
            image = cacheImages[cacheSlot][ci];
        }

        // Colour cells: type 0 only sets the colour and draws nothing, type 1 fills its rectangle
        // with it.
        if (ci < cellType.length && cellType[ci] != 2) {
            g.setColor(cellColor[ci]);
            if (cellType[ci] == 0) {
                return;
            }
            g.fillRect(x, y, cw, ch);
        } else {
            if (image == null) {
                int pixels[];
                if ((pixels = decodeCell(ci, cf)) != null) {
                    // Decoded pixels are drawn only when the cell reaches past the left and top
                    // screen edges; drawRGB avoids creating an Image, while 20 is the MIDP TOP |
                    // LEFT anchor.
                    if (cw + x > 0 && ch + y > 0) {
                        if (useDrawRgb) {
                            g.drawRGB(pixels, 0, cw, x, y, cw, ch, useAlpha);
                        } else {
                            g.drawImage(Image.createRGBImage(pixels, cw, ch, useAlpha), x, y, 20);
                        }
                    }
                } else {
                    return;
                }
            } else {
                int cx = 0;
                int cy = 0;
                int w = image.getWidth();
                int h = image.getHeight();
                if ((flags & 0x20000000) != 0) {
                    cx = cellX[ci] & 0xFF;
                    cy = cellY[ci] & 0xFF;
                    w = cellWidth[ci] & 0xFF;
                    h = cellHeight[ci] & 0xFF;
                }

                // Transforms are MIDP Sprite values: 3 rotates 180 degrees for both flips, 2
                // mirrors horizontally, 1 mirrors and rotates 180, which is a vertical flip; in
                // the image-file layout the cell is a region at cellX, cellY of the shared image.
                if ((cf & 1) != 0) {
                    if ((cf & 2) != 0) {
                        g.drawRegion(image, cx, cy, w, h, 3, x, y, 0);
                    } else {
                        g.drawRegion(image, cx, cy, w, h, 2, x, y, 0);
                    }
                } else if ((cf & 2) != 0) {
                    g.drawRegion(image, cx, cy, w, h, 1, x, y, 0);
                } else if ((flags & 0x20000000) != 0) {
                    g.drawRegion(image, cx, cy, w, h, 0, x, y, 0);
                } else {
                    g.drawImage(image, x, y, 0);
                }
            }
        }
    }

    // Decodes a cell's pixels into the shared scratch buffer using the sheet's encoding.
    final int[] decodeCell(int i, int flip)
    {
        int cw;
        int ch;
        if (pixelBytes == null || pixelOffsets == null) {
            return null;
        }

        if (cellType[i] != 2) {
            return null;
        }

        cw = cellWidth[i] & 0xFF;
        ch = cellHeight[i] & 0xFF;

        int pos = 0;
        int out[] = scratchPixels;
        if (currentPalette >= palettes.length) {
            return null;
        }

        int palette[];
        if ((palette = palettes[currentPalette]) == null) {
            return null;
        }

        byte src[] = pixelBytes;
        int srcPos = pixelOffsets[i];
        pos = 0;
        int run;
        int total = (run = cw * ch);

        // Each byte holds a palette index in its low bits and a repeat count above indexShift,
        // writing count plus one pixels: with indexShift 4, byte 0x35 writes colour 5 four times.
        if (encoding == 25840)
            for (; pos < total; ) {
                int b = src[(srcPos++)] & 0xFF;
                int color = palette[(b & indexMask)];
                int count = b >> indexShift;

                do {
                    if (count-- < 0) {
                        break;
                    }
                    out[(pos++)] = color;
                }
                while (true);
            }
        else if (encoding == 10225)
        {
            runs:
            while (pos < total)
                if ((run = src[(srcPos++)] & 0xFF) > 127)
                {
                    int color = palette[(src[(srcPos++)] & 0xFF)];
                    run -= 128;

                    do {
                        if (run-- <= 0) {
                            continue runs;
                        }
                        out[(pos++)] = color;
                    } while (true);
                }
                else {
                    out[(pos++)] = palette[run];
                }

        }
        else if (encoding == 22258)
        {
            mixed:
            while (pos < total)
                if ((run = src[(srcPos++)] & 0xFF) > 127)
                {
                    run -= 128;
                    do {
                        if (run-- <= 0) {
                            continue mixed;
                        }
                        out[(pos++)] = palette[(src[(srcPos++)] & 0xFF)];
                    } while (true);
                }
                else
                {
                    int color = palette[(src[(srcPos++)] & 0xFF)];

                    do {
                        if (run-- <= 0) {
                            continue mixed;
                        }
                        out[(pos++)] = color;
                    } while (true);
                }

        }
        else if (encoding == 5632)
            while (pos < total)
            {
                out[(pos++)] = palette[(src[srcPos] >> 4 & 0xF)];
                out[(pos++)] = palette[(src[srcPos] & 0xF)];
                srcPos++;
            }
        else if (encoding == 1024)
            while (pos < total)
            {
                out[(pos++)] = palette[(src[srcPos] >> 6 & 3)];
                out[(pos++)] = palette[(src[srcPos] >> 4 & 3)];
                out[(pos++)] = palette[(src[srcPos] >> 2 & 3)];
                out[(pos++)] = palette[(src[srcPos] & 3)];
                srcPos++;
            }
        else if (encoding == 512)
            while (pos < total)
            {
                out[(pos++)] = palette[(src[srcPos] >> 7 & 1)];
                out[(pos++)] = palette[(src[srcPos] >> 6 & 1)];
                out[(pos++)] = palette[(src[srcPos] >> 5 & 1)];
                out[(pos++)] = palette[(src[srcPos] >> 4 & 1)];
                out[(pos++)] = palette[(src[srcPos] >> 3 & 1)];
                out[(pos++)] = palette[(src[srcPos] >> 2 & 1)];
                out[(pos++)] = palette[(src[srcPos] >> 1 & 1)];
                out[(pos++)] = palette[(src[srcPos] & 1)];
                srcPos++;
            }
        else if (encoding == 22018)
        {
            for (; pos < total; out[(pos++)] = palette[(src[(srcPos++)] & 0xFF)]);
        }

        // Flips are applied only when no shared cache slot is in use, since a cached image is
        // keyed without flip bits.
        if (cacheSlot < 0)
        {
            int ci;
            if ((flip & 1) != 0)
            {
                // Horizontal flip swaps columns from both ends inward in every row, e.g. width 4
                // swaps columns 0 and 3, then 1 and 2.
                int right = cw - 1;
                for (int col = 0; col < right; col++) {
                    for (int rowStart = 0; rowStart < total;)
                    {
                        int tmp = out[(rowStart + col)];
                        out[(rowStart + col)] = out[(rowStart + right)];
                        out[(rowStart + right)] = tmp;
                        rowStart += cw;
                    }

                    right--;
                }
            }
            if ((flip & 2) != 0)
            {
                // Vertical flip swaps whole rows from top and bottom inward until they meet.
                int bottom = (ch - 1) * cw;
                for (int row = 0; row < bottom;)
                {
                    for (ci = 0; ci < cw; ci++)
                    {
                        int tmp = out[(row + ci)];
                        out[(row + ci)] = out[(bottom + ci)];
                        out[(bottom + ci)] = tmp;
                    }

                    row += cw;
                    bottom -= cw;
                }
            }
        }

        return out;
    }

    /**
     * Sets up slot i with a ring of j keys, where a negative j makes the ring as large as the
     * reserved space; keys of -1 mark empty positions, and the image array covers every index
     * reserved so far.
     */
    public static final void initCache(int i, int j) {
        if (j < 0) {
            j = cacheCapacity[i];
        }

        cacheSize[i] = j;
        cacheKeys[i] = new short[j];
        for (int c = 0; c < cacheKeys[i].length; c++) {
            cacheKeys[i][c] = -1;
        }

        cacheImages[i] = new Image[cacheCapacity[i]];
    }

    /**
     * Resets slot i entirely, including the reserved space, so sets must call beginCache again
     * before the slot is reused.
     */
    public static final void freeCache(int i) {
        cacheKeys[i] = null;
        cacheNext[i] = 0;
        cacheSize[i] = 0;
        cacheImages[i] = null;
        cacheCapacity[i] = 0;
    }

    /**
     * Reserves groupCount * cellCount indices in slot i for this set and selects the slot; each
     * set calls this before initCache, e.g. two sets of 2 palettes by 50 cells get bases 0 and 100
     * and capacity 200.
     */
    final void beginCache(int i)
    {
        cacheBase = cacheCapacity[i];
        cacheCapacity[i] += groupCount * cellCount;
        cacheSlot = i;
    }

    final int getLineHeight() {
        return lineGap + getGlyphHeight(0);
    }

    static final void setRange(int i, int j) {
        rangeStart = i;
        rangeEnd = j;
    }

    /**
     * Measures the characters between rangeStart and rangeEnd into textWidth and textHeight: a
     * space advances by glyph 0's advance or fixedWidth, a caret starts a new line, braces take no
     * space.
     */
    final void measureText(String s) {
    	int width = 0;

        textWidth = 0;
        textHeight = getGlyphHeight(0);

        int ci = rangeStart >= 0 ? rangeStart : 0;
        int cj = rangeEnd >= 0 ? rangeEnd : s.length();
        int col;
        do {

            if (ci >= cj) {
                break;
            }

            col = s.charAt(ci++) & 0xFFFF;
            if (col == 32) {
                width += charSpacing + (fixedWidth != -1 ? fixedWidth : getAdvance(0));
            } else if (col == 94) {
                if (width > textWidth) {
                    textWidth = width;
                }
                width = 0;
                textHeight += lineGap + getGlyphHeight(0);
            } else if (col == 123 || col == 125) {
                        ;
            } else {
                // Indices at or above the group count fall back to glyph 31.
                if ((col = mapChar(col)) >= groupSizes.length) {
                    col = 31;
                }
                width += charSpacing + (fixedWidth != -1 ? fixedWidth : getAdvance(col)) + getKerning(col);
            }
        } while (true);

        if (width > textWidth) {
            textWidth = width;
        }
    }

    /**
     * Draws the range one line per caret, starting at (i, y); only horizontal-centre,
     * vertical-centre, right or bottom anchor bits (mask 0x2B) require measuring the text first.
     */
    final void drawTextLines(Graphics g, String s, int i, int y, int clip, int align)
    {
        if ((align & 0x2B) != 0)
        {
            measureText(s);

            if ((align & 8) != 0)
                i -= textWidth;
            else if ((align & 1) != 0) {
                i -= textWidth >> 1;
            }

            if ((align & 0x20) != 0)
                y -= textHeight;
            else if ((align & 2) != 0) {
                y -= textHeight >> 1;
            }
        }

        int j = i;
        int k = y;
        // A positive clip shortens the range to end at that index; a rangeEnd of -1 is not
        // clipped.
        if (clip > 0 && rangeEnd > clip) {
            rangeEnd = clip;
        }
        int ci = rangeStart >= 0 ? rangeStart : 0;
        int cj = rangeEnd >= 0 ? rangeEnd : s.length();
        int ch;
        do {
            if (ci >= cj) {
                break;
            }

            ch = s.charAt(ci++) & 0xFFFF;
            if (ch == 32) {
                j += charSpacing + (fixedWidth != -1 ? fixedWidth : getAdvance(0));
            } else if (ch == 94) {
                j = i;
                k += lineGap + getGlyphHeight(0);
            } else if (ch == 123 || ch == 125) {
                        ;
            } else {
                if ((ch = mapChar(ch)) >= groupSizes.length) {
                    ch = 31;
                }
                // With fixedWidth set, each glyph is centred in its cell: fixedWidth 10 and
                // advance 6 move it 2 right before drawing and 8 after, so the pen still advances
                // 10 plus spacing.
                if (fixedWidth != -1) {
                    j += (fixedWidth - getAdvance(ch)) / 2;
                }
                drawGroup(g, ch, j, k, 0, 0, 0);
                j += charSpacing + (fixedWidth != -1 ? fixedWidth - (fixedWidth - getAdvance(ch)) / 2 : getAdvance(ch)) + getKerning(ch);
            }
        } while (true);
    }

    final void drawTextAt(Graphics g, String s, int x, int y, int align) {
        drawTextLines(g, s, x, y, -1, align);
    }

    /**
     * Wraps to a fixed width of 240 and draws all lines.
     */
    final void drawTextBlock(Graphics g, String s, int x, int y, int align) {
        layoutTextDefault(g, s, x, y, 240, -1, -1, align, 0);
    }

    final void drawTextBlockWidth(Graphics g, String s, int x, int y, int w, int align) {
        layoutTextDefault(g, s, x, y, w, -1, -1, align, 0);
    }

    final int layoutTextDefault(Graphics g, String s, int x, int y, int width, int firstLine, int lineCount, int align, int mode) {
        return layoutText(g, s, x, y, width, firstLine, lineCount, -1, align, mode);
    }

    /**
     * First pass splits s into lines by width, recording in lineEnd the index where each line
     * ends; the second part then draws or measures according to mode.
     */
    final int layoutText(Graphics g, String s, int x, int y, int width, int firstLine, int lineCount, int clip, int align, int mode)
    {
        int lc = 0;
        int slen = s.length();
        // At most 200 line ends can be recorded.
        int[] lineEnd = new int[200];
        int w_cur = 0;
        int w_lastSpace = 0;
        int w_orig = 0;
        int textWrap = 0;
        for (int i = 0; i < slen; i++) {
            int ch;
            // A space marks the latest break candidate for the current line and records the width
            // before it.
            if ((ch = s.charAt(i) & 0xFFFF) == 32)
            {
                textWrap = 0;
                w_lastSpace = w_cur;
                lineEnd[lc] = i;
                if (w_cur > w_orig) {
                    w_orig = w_cur;
                }
                w_cur += charSpacing + (fixedWidth != -1 ? fixedWidth : getAdvance(0));
            }
            else if (ch == 94)
            {
                textWrap = 0;
                if (w_cur > w_orig) {
                    w_orig = w_cur;
                }
                w_cur = 0;
                w_lastSpace = 0;
                lineEnd[lc++] = i;
            }
            else if (ch == 123 || ch == 125)
            {
            }
            else
            {
                if ((ch = mapChar(ch)) >= groupSizes.length) {
                    ch = 31;
                }
                // Past the width, a break happens only if the mapped glyph is outside 1 to 15, 26
                // to 32 and 59 to 63; the width after the last space carries into the new line.
                if ((w_cur += charSpacing + (fixedWidth != -1 ? fixedWidth : getAdvance(ch)) + getKerning(ch)) > width && (ch <= 0 || ch > 15) && (ch < 26 || ch > 32) && (ch < 59 || ch > 63))
                {
                    w_cur = w_cur - w_lastSpace - charSpacing;
                    w_lastSpace = 0;
                    lc++;
                    if (w_cur > w_orig) {
                        // When the carried width is the widest so far and no break point exists
                        // for the new line, a space is inserted into s before the previous
                        // character and the scan restarts from index 0 with all counters reset.
                        if (lineEnd[lc] == 0)
                        {
                            i--;
                            s = s.substring(0, i) + " " + s.substring(i, slen);
                            slen = s.length();
                            w_cur = 0;
                            w_lastSpace = 0;
                            w_orig = 0;
                            i = -1;
                            lc = 0;
                        }
                        else
                        {
                            w_orig = w_cur;
                            textWrap = 1;
                        }
                    }
                }
            }
        }
        if (textWrap != 0 && lc > 1) {
            lc--;
        }
        lineEnd[lc++] = slen;
        if (w_cur > w_orig) {
            w_orig = w_cur;
        }
        // Block height is lines times line step minus one gap: gap 3 and glyph height 12 give step
        // 15, so 3 lines measure 42.
        int y_step = lineGap + getGlyphHeight(0);
        int ch = 0;
        if (mode == 2 || mode == 3) {
            ch = (y_step * lineCount) - lineGap;
        } else {
            ch = (y_step * lc) - lineGap;
        }
        // Mode 0 draws every line and returns the height; mode 2 draws lineCount lines from
        // firstLine and returns the line count; modes 1, 3, 4 and 5 only measure, returning
        // height, line count, widest line and the end index of the last line in the window
        // respectively.
        if (mode == 0 || mode == 2)
        {
            if ((align & 2) != 0) {
                y -= ch >> 1;
            } else if ((align & 32) != 0) {
                y -= ch;
            }
            if (mode == 0)
            {
                firstLine = 0;
                lineCount = lc;
            }
            int curPalette = currentPalette;
            for (int line = firstLine; line < (firstLine + lineCount > lc ? lc : firstLine + lineCount); line++)
            {
                rangeStart = line > 0 ? lineEnd[line - 1] + 1 : 0;
                rangeEnd = lineEnd[line];
                int dotPos;
                // A tilde splits a line into a part drawn left-anchored at x 20 and a part drawn
                // right-anchored at x 220, independent of x and align.
                if ((dotPos = s.indexOf("~", rangeStart)) > -1 && dotPos < rangeEnd)
                {
                    int origRangeEnd = rangeEnd;
                    rangeEnd = dotPos;
                    drawTextAt(g, s, 20, y + (line - firstLine) * y_step, 20);
                    rangeStart = dotPos + 1;
                    rangeEnd = origRangeEnd;
                    drawTextAt(g, s, 220, y + (line - firstLine) * y_step, 24);
                } else {
                    // The vertical anchor is already applied, so only horizontal bits are kept and
                    // TOP is forced; lines ending before clip draw whole, while later lines end at
                    // clip and draw nothing.
                    drawTextLines(g, s, x, y + (line - firstLine) * y_step, clip > rangeEnd ? -1 : clip, align & 0xD | 16);
                }
            }

            currentPalette = curPalette;
            // Resetting the static range makes later measureText and drawTextLines calls cover the
            // whole string again.
            rangeStart = -1;
            rangeEnd = -1;
        }
        else if (mode == 5)
        {
            int end = 0;
            for (int line = firstLine; line < (firstLine + lineCount > lc ? lc : firstLine + lineCount); line++)
                end = lineEnd[line];
            return end;
        }
        if (mode == 2 || mode == 3)
            return lc;
        if (mode == 4)
            return w_orig;
        return ch;
    }

    final void drawWrapped(Graphics g, String s, int x, int y, int w, int firstLine, int lineCount, int clip, int align)
    {
        layoutText(g, s, x, y, w, firstLine, lineCount, clip, align, 2);
    }

    final int measureHeight(String s, int width)
    {
        return layoutTextDefault(null, s, 0, 0, width, -1, -1, 20, 1);
    }

    final int getLineEnd(String s, int w, int y, int h) {
        return layoutTextDefault(null, s, 0, 0, w, y, h, 20, 5);
    }

    final int countLines(String s, int width)
    {
        return layoutTextDefault(null, s, 0, 0, width, -1, -1, 20, 3);
    }

    /**
     * Maps a character code to a glyph group: listed codes get fixed glyphs, then codes from 1040
     * map from 156 upward, codes from 191 map from 91 upward and codes above 32 drop by 32, e.g.
     * 65 becomes 33 and 1040 becomes 156; codes up to 32 are unchanged.
     */
    final int mapChar(int i)
    {
        if (i == 169)
            i = 122;
        else if (i == 174)
            i = 129;
        else if (i == 161)
            i = 123;
        else if (i == 176)
            i = 154;
        else if (i == 223)
            i = 155;
        else if (i == 304 || i == 305)
            i = 222;
        else if (i == 286 || i == 287)
            i = 223;
        else if (i == 350 || i == 351)
            i = 224;
        else if (i == 260 || i == 261)
            i = 225;
        else if (i == 280 || i == 281)
            i = 226;
        else if (i == 262 || i == 263)
            i = 227;
        else if (i == 321 || i == 322)
            i = 228;
        else if (i == 323 || i == 324)
            i = 229;
        else if (i == 346 || i == 347)
            i = 230;
        else if (i == 377 || i == 378)
            i = 231;
        else if (i == 379 || i == 380)
            i = 232;
        else if (i == 268 || i == 269)
            i = 233;
        else if (i == 270 || i == 271)
            i = 234;
        else if (i == 282 || i == 283)
            i = 235;
        else if (i == 327 || i == 328)
            i = 236;
        else if (i == 344 || i == 345)
            i = 237;
        else if (i == 352 || i == 353)
            i = 238;
        else if (i == 356 || i == 357)
            i = 239;
        else if (i == 366 || i == 367)
            i = 240;
        else if (i == 221 || i == 253)
            i = 241;
        else if (i == 381 || i == 382)
            i = 242;
        else if (i == 1025)
            i = 220;
        else if (i == 8470)
            i = 64;
        else if (i >= 1040)
            i = (i - 1040) + 156;
        else if (i >= 191)
            i = (i - 191) + 91;
        else if (i > 32)
            i -= 32;
        return i;
    }

    /**
     * Advances animation ci by one tick and draws its current frame with flip f1 at the entry
     * origin; a negative tick pauses it and a zero duration skips drawing.
     */
    final void drawAnimated(Graphics g, int ci, boolean loop, int x, int y, int f1, int f2, int f3)
    {
        if (animFrame == null) {
            animFrame = new int[animFrameCount.length];
            animTick = new int[animFrameCount.length];
        }
        if (animTick[ci] < 0)
            return;

        int duration;
        if ((duration = getEntryCell(ci, animFrame[ci])) == 0) {
            return;
        }
        // Each frame is drawn for duration calls: with duration 3 a frame is drawn at ticks 1 to
        // 3, and the next call resets the tick to 1 and moves on; past the last frame it wraps to
        // 0 when looping or stays on the last frame.
        if (animTick[ci]++ >= duration)
        {
            animTick[ci] = 1;
            animFrame[ci]++;
            if (animFrame[ci] >= getAnimFrameCount(ci))
            {
                if (loop)
                    animFrame[ci] = 0;
                else
                    animFrame[ci]--;
            }
        }
        drawEntry(g, ci, animFrame[ci], x, y, f1, 0, 0);
    }
}
