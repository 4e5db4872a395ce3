package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/** Job 7: About shows two pages and Controls four; a key turns each page, the last goes back to the title. */
public class AboutControlsTest {

	@Test
	public void aboutAndControlsPages() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		Emulator.keys(53, -2, -2, -2, -2, -5);
		assertEquals(8, GameScreen.gameState);
		assertEquals(0, GameScreen.creditsPage);
		Emulator.key(-5);
		assertEquals(1, GameScreen.creditsPage);
		Emulator.key(-5);
		assertEquals(2, GameScreen.gameState);

		Emulator.keys(53, -2, -2, -2, -2, -2, -5);
		assertEquals(9, GameScreen.gameState);
		for (int page = 0; page < 3; page++) {
			assertEquals(page, GameScreen.controlsPage);
			Emulator.key(-5);
		}
		assertEquals(3, GameScreen.controlsPage);
		Emulator.key(-5);
		assertEquals(2, GameScreen.gameState);
	}
}
