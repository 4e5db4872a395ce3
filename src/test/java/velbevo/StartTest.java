package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/** Job 1: splash, loading, credits for two seconds, then the title with "PRESS ANY KEY". */
public class StartTest {

	@Test
	public void splashLoadingCreditsThenTitle() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(2000, () -> Emulator.current() instanceof GameScreen));
		assertTrue(Emulator.waitFor(3000, () -> GameScreen.gameState == 1));
		long creditsFrom = System.currentTimeMillis();
		assertEquals(7, GameScreen.levelCount);
		assertEquals(22, GameScreen.images.length);
		assertEquals(365, GameScreen.prince.width);
		assertTrue(Emulator.waitFor(4000, () -> GameScreen.gameState == 2));
		assertTrue(System.currentTimeMillis() - creditsFrom > 1500);
		// The prompt blinks: it is drawn on some title frames and not on others.
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.blinkOn));
		assertTrue(Emulator.waitFor(1000, () -> !GameScreen.blinkOn));
	}
}
