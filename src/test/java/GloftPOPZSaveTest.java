import static harness.Emulator.current;
import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GloftPOPZSaveTest {

	private static byte save(int i) throws Exception {
		return ((byte[]) get("Battle", "saveData"))[i];
	}

	/** Main menu Quit, confirmed: run() ends and the MIDlet is destroyed. */
	private static void quit(int... toQuit) throws Exception {
		keys(toQuit);
		key(-6);
		press(-6);
		assertTrue(waitFor(3000, () -> !(current() instanceof Canvas)));
	}

	@Test
	public void settingsWorldsAndProgressSurviveARestartUntilReset() throws Exception {
		GloftPOPZs.toMenu(-7);
		assertTrue(is("Battle", "soundEnabled"));
		// Options: the second item switches the saved sound setting off; back saves it
		keys(-2, -2, -2, -6, -2, -6, -7);
		assertFalse(is("Battle", "soundEnabled"));
		// easy mode (1-0-0-6) opens every stage: the world's last one completes it
		keys(49, 48, 48, 54, -1, -1, -6, -6, -2, -2, -2, -2, -2, -2, -6);
		GloftPOPZs.briefingToPlay();
		press(-4);
		GloftPOPZs.waitScreen(15);
		release(-4);
		assertTrue(waitFor(2000, () -> num("Battle", "screenTicks") > 2));
		quit(-7, -1);

		GloftPOPZs.toMenu(-7);
		assertFalse("sound setting", is("Battle", "soundEnabled"));
		assertEquals("second world unlocked", 1, save(4));
		assertEquals("stages reached", 7, save(6));
		// stage select: every stage of the first world is open without easy mode, the second world opens
		keys(-2, -6, -6);
		assertEquals(2, num("Battle", "menuId"));
		assertEquals(7, num("Battle", "unlockedCount"));
		keys(-7, -2, -6);
		assertEquals(2, num("Battle", "menuId"));
		assertEquals(1, num("Battle", "currentWorld"));
		// back to the main menu; Options, reset save, confirmed: the record is written cleared
		keys(-7, -7, -2, -2, -2, -6, -2, -2, -6, -6);
		assertTrue(is("Battle", "soundEnabled"));
		assertEquals(0, save(4));
		assertEquals(0, save(6));
	}
}
