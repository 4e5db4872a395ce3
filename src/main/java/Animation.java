/**
 * Rail reads anchorX[0] as a horizontal offset and width[0] as width.
 */
class Animation {
	short[] pixelOffset;
	int[] pixelCount;
	short[] width;
	short[] height;
	short[] frameDuration;
	short[] stepX;
	short[] stepY;
	short[] anchorX;
	boolean looping;
}
