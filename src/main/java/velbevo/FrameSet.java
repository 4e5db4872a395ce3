/*
 * Stores one animation's per-frame data in parallel short arrays indexed by frame, with a frame
 * count and a loop flag; the constructor leaves every array null.
 */
package velbevo;

public class FrameSet {
	short[] xCoords;
	short[] yCoords;
	short[] widths;
	short[] heights;
	short[] flipFlags;
	short[] lengths;
	short[] delays;
	short[] anchors;
	int frameCount;
	boolean looping;

	public FrameSet() {
		xCoords = null;
		yCoords = null;
		widths = null;
		heights = null;
		flipFlags = null;
		lengths = null;
		delays = null;
		anchors = null;
		looping = false;
	}
}
