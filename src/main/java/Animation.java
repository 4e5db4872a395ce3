/**
 * Rail reads frameData[0] as a horizontal offset and widths[0] as width.
 */
class Animation {
	short[] tileData;
	int[] origins;
	short[] widths;
	short[] heights;
	short[] paletteIndices;
	short[] flipFlags;
	short[] tileIndices;
	short[] frameData;
	boolean loaded;
}
