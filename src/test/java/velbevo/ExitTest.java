package velbevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/** Job 10: Exit in the title menu ends the MIDlet (the emulator's launcher takes the screen). */
public class ExitTest {

	@Test
	public void exitFromMenuEndsTheMidlet() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		Emulator.keys(53, -1, -1, -5);
		assertTrue(Emulator.waitFor(2000, () -> VelbeVo.game == null));
		assertNull(GameScreen.images);
		assertFalse(Emulator.current() instanceof GameScreen);
	}
}
