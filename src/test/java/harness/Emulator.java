package harness;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a real MIDlet in MicroEmulator (headless) and drives it by key codes, as a player would.
 * The record store lives in files under a fresh home folder, so a second start in the same JVM
 * (a restart of the MIDlet) reads what the first one saved.
 *
 * start() loads the MIDlet's classes with the test's own class loader, so a test reads their
 * statics directly. launch() lets MicroEmulator load them with its own MIDlet class loader, as
 * the start command does: that one also serves resources opened through a system class such as
 * "a".getClass().getResourceAsStream, and every launch is a fresh copy of the classes (a real
 * restart); the test then reads and sets their statics with get() and set().
 */
public final class Emulator {

	private Emulator() {
	}

	/** Starts the MIDlet class on a screen of w x h pixels, with its properties from src/main/jad. */
	public static void start(String midlet, int w, int h) throws Exception {
		run(midlet, w, h, true);
	}

	/** Starts the MIDlet in MicroEmulator's own class loader (fresh statics, its resources). */
	public static void launch(String midlet, int w, int h) throws Exception {
		run(midlet, w, h, false);
	}

	private static void run(String midlet, int w, int h, boolean system) throws Exception {
		if (System.getProperty("emulator.home") == null) {
			File home = Files.createTempDirectory("microemu").toFile();
			System.setProperty("emulator.home", home.getPath());
			System.setProperty("user.home", home.getPath());
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "file", "--appclassloader", system ? "system" : "relaxed",
				"--resizableDevice", "" + w, "" + h, midlet, "--propertiesjad",
				"src/main/jad/" + midlet + ".jad" });
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The displayable shown, or null once the MIDlet is destroyed and has no display. */
	public static Displayable current() {
		DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : display();
		return display == null ? null : display.getCurrent();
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

	/** A key that ended the MIDlet leaves no display to release it on. */
	public static void release(int code) {
		if (current() != null) {
			display().keyReleased(code);
		}
	}

	/** The class of the running MIDlet's loader. */
	public static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** Reads a static field of the running MIDlet's class, or a dotted path from it (numbers index arrays). */
	public static Object get(String cls, String path) throws Exception {
		return get(type(cls), path);
	}

	/** As get(String, String), from a class taken by type() earlier (still readable once the MIDlet has ended). */
	public static Object get(Class<?> c, String path) throws Exception {
		Object o = null;
		for (String name : path.split("\\.")) {
			if (Character.isDigit(name.charAt(0))) {
				o = Array.get(o, Integer.parseInt(name));
			} else {
				o = field(o == null ? c : o.getClass(), name).get(o);
			}
		}
		return o;
	}

	public static int num(String cls, String path) throws Exception {
		return ((Number) get(cls, path)).intValue();
	}

	public static boolean is(String cls, String path) throws Exception {
		return ((Boolean) get(cls, path)).booleanValue();
	}

	/** Sets the field at the end of the path. */
	public static void set(String cls, String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		Object o = dot < 0 ? null : get(cls, path.substring(0, dot));
		field(o == null ? type(cls) : o.getClass(), path.substring(dot + 1)).set(o, value);
	}

	/** Calls a method without arguments on the object at the path (on the platform's behalf). */
	public static Object call(String cls, String path, String method) throws Exception {
		Object o = get(cls, path);
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(method);
				m.setAccessible(true);
				return m.invoke(o);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(method);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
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
