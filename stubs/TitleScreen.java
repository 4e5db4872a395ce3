/*
 * Stand-in for the outside promotion ("more games") component that Battle calls, which no
 * registry serves: it reports itself not available, so Battle hides menu items 27, 85 and 86.
 * Only the members Battle calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class TitleScreen {

	public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
	}

	public static int getMode() {
		return -1;
	}

	public static boolean isAvailable() {
		return false;
	}

	public static void setStatus(String text, int status) {
	}

	public static boolean handleKey(int key) {
		return true;
	}

	public static void paint(Graphics g) {
	}
}
