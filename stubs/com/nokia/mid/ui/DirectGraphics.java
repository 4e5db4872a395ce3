/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws through the
 * MIDP 2 Graphics it wraps: images with a horizontal flip, and 16-bit pixels in the 444 (RGB) and
 * 4444 (ARGB) formats, clipped here to the clip rectangle since the host's drawRGB does not clip.
 * Only what the games use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if ((manipulation & FLIP_HORIZONTAL) != 0) {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		} else {
			g.drawImage(img, x, y, anchor);
		}
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int x0 = Math.max(x, g.getClipX());
		int y0 = Math.max(y, g.getClipY());
		int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
		int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
		if (x0 >= x1 || y0 >= y1) {
			return;
		}
		boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
		int w = x1 - x0;
		int[] rgb = new int[w * (y1 - y0)];
		for (int row = y0; row < y1; row++) {
			for (int col = x0; col < x1; col++) {
				int src = col - x;
				if (flip) {
					src = width - 1 - src;
				}
				int p = pixels[offset + (row - y) * scanlength + src];
				int a = format == 4444 ? (p >> 12) & 15 : 15;
				rgb[(row - y0) * w + col - x0] = (a * 17) << 24 | ((p >> 8) & 15) * 0x110000
						| ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
			}
		}
		g.drawRGB(rgb, 0, w, x0, y0, w, y1 - y0, true);
	}
}
