package harness;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a real MIDlet in MicroEmulator (headless) and drives it by key codes, as a player would.
 * The record store lives in files under a fresh home folder, so a second start in the same JVM
 * (a restart of the MIDlet) reads what the first one saved.
 */
public final class Emulator {

	private Emulator() {
	}

	/** Starts the MIDlet class on a screen of w x h pixels, with its properties from src/main/jad. */
	public static void start(String midlet, int w, int h) throws Exception {
		if (System.getProperty("emulator.home") == null) {
			File home = Files.createTempDirectory("microemu").toFile();
			System.setProperty("emulator.home", home.getPath());
			System.setProperty("user.home", home.getPath());
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"--resizableDevice", "" + w, "" + h, midlet, "--propertiesjad",
				"src/main/jad/" + midlet + ".jad" });
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key, then gives the game a few frames to see it. */
	public static void key(int code) throws InterruptedException {
		press(code);
		Thread.sleep(120);
		release(code);
		Thread.sleep(120);
	}

	public static void keys(int... codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
		}
	}

	public static void press(int code) {
		display().keyPressed(code);
	}

	public static void release(int code) {
		display().keyReleased(code);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ms milliseconds for the condition; tells whether it came. */
	public static boolean waitFor(long ms, Condition c) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.holds()) {
				return true;
			}
			Thread.sleep(20);
		}
		return c.holds();
	}
}
