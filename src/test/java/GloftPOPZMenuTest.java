import static harness.Emulator.current;
import static harness.Emulator.get;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GloftPOPZMenuTest {

	private static int menu() throws Exception {
		return num("Battle", "menuId");
	}

	@Test
	public void everyMainMenuItem() throws Exception {
		GloftPOPZs.toMenu(-6);
		// Scores (the promotion item between stage select and scores is hidden)
		keys(-2, -2, -6);
		GloftPOPZs.waitScreen(4);
		key(-7);
		GloftPOPZs.waitScreen(2);
		// Options: sound on/off, and reset save with its confirm
		keys(-2, -6);
		assertEquals(5, menu());
		key(-6);
		assertFalse(harness.Emulator.is("Battle", "musicOn"));
		((byte[]) get("Battle", "saveData"))[9] = 3;
		keys(-2, -2, -6, -6);
		assertEquals("reset save wiped the stage reached", 0, num("Battle", "saveData.9"));
		key(-7);
		assertEquals(0, menu());
		// Help: two rows of pages, turned with left/right
		keys(-2, -6, -6);
		GloftPOPZs.waitScreen(5);
		keys(-4, -4);
		assertEquals(2, num("Battle", "menuIndex"));
		keys(-7, -7);
		assertEquals(0, menu());
		// About: the version comes from MIDlet-Version
		keys(-2, -6);
		GloftPOPZs.waitScreen(6);
		assertTrue(((String) get("Battle", "strings.1.0")).contains("1.0.0"));
		key(-7);
		GloftPOPZs.waitScreen(2);
		// Stage select: the first world lists its one open stage
		keys(-1, -1, -1, -1, -6, -6);
		assertEquals(2, menu());
		assertEquals(1, num("Battle", "unlockedCount"));
		keys(-7, -7);
		assertEquals(0, menu());
		// Quit, with its confirm: run() ends and the MIDlet is destroyed
		keys(-1, -6);
		press(-6);
		assertTrue(waitFor(3000, () -> !(current() instanceof Canvas)));
	}
}
