package velbevo;

import static harness.Emulator.current;
import static harness.Emulator.display;
import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.state;
import static velbevo.VelbeVos.time;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The pause panel, from the menu and when the screen is hidden (an incoming call pauses the
 * MIDlet and covers the canvas), and the resume; twice, since a resume once worked only once.
 */
public class PauseTest {

	@Test
	public void pauseFromMenuAndFromHiding() throws Exception {
		VelbeVos.newGame();
		keys(-6, -1, -5);
		assertEquals(12, state());
		assertTrue(waitFor(1000, () -> num(G, "pauseCurtain") >= 104));
		Thread.sleep(1000);
		key(53);
		assertEquals(4, state());
		// The paused second is kept out of the level time.
		assertTrue(System.currentTimeMillis() - time("velbevo.Level", "startTime") < time(G, "pauseLevelTime") + 600);

		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		Object game = get("velbevo.VelbeVo", "game");
		for (int i = 0; i < 2; i++) {
			midlet.pauseApp();
			display().setCurrent(new Form("call"));
			assertTrue(waitFor(1000, () -> state() == 12 && is(G, "paused")));
			midlet.startApp();
			assertTrue(waitFor(1000, () -> current() == game && !is(G, "paused")));
			key(53);
			assertTrue(waitFor(1000, () -> state() == 4));
		}
	}
}
