package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 6: the pause panel, from the menu and when the screen is hidden (an incoming call pauses the
 * MIDlet and covers the canvas), and the resume; twice, since a resume once worked only once.
 */
public class PauseTest {

	@Test
	public void pauseFromMenuAndFromHiding() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		Emulator.keys(53, -5, -5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));

		Emulator.keys(-6, -1, -5);
		assertEquals(12, GameScreen.gameState);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.pauseCurtain >= 104));
		Thread.sleep(1000);
		Emulator.key(53);
		assertEquals(4, GameScreen.gameState);
		// The paused second is kept out of the level time.
		assertTrue(System.currentTimeMillis() - Level.startTime < GameScreen.pauseLevelTime + 600);

		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		for (int i = 0; i < 2; i++) {
			midlet.pauseApp();
			Emulator.display().setCurrent(new Form("call"));
			assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 12 && GameScreen.paused));
			midlet.startApp();
			assertTrue(Emulator.waitFor(1000, () -> Emulator.current() instanceof GameScreen && !GameScreen.paused));
			Emulator.key(53);
			assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		}
	}
}
