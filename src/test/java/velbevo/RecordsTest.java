package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import harness.Emulator;

import org.junit.Test;

/**
 * Job 8: a finished level saves the best time, the next level, sound and tips; after the MIDlet
 * ends (here by the end key) and starts again they are loaded, and Continue plays the saved level.
 */
public class RecordsTest {

	@Test
	public void recordsSurviveRestart() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		Emulator.keys(53, -2, -2, -5, -2, -5, -1, -1, -1, -5, -5);
		assertFalse(GameScreen.soundOn);
		assertFalse(GameScreen.tipsOn);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		Emulator.press(52);
		assertTrue(Emulator.waitFor(3000, () -> GameScreen.gameState == 11));
		Emulator.release(52);
		long best = GameScreen.bestTimes[0];
		Emulator.keys(53, 53);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		Emulator.key(63570);
		assertTrue(Emulator.waitFor(2000, () -> VelbeVo.game == null));

		// A phone loads the classes afresh for the next start; the emulator keeps them, so the
		// arrays that the ending game let go of are put back as the classes first had them.
		GameScreen.bestTimes = new long[7];
		GameScreen.sounds = new Sound[7];
		GameScreen.paused = false;
		GameScreen.soundOn = GameScreen.tipsOn = true;
		GameScreen.savedLevel = 0;
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		assertFalse(GameScreen.soundOn);
		assertFalse(GameScreen.tipsOn);
		assertEquals(1, GameScreen.savedLevel);
		assertEquals(best / 1000, GameScreen.bestTimes[0] / 1000);
		assertEquals(600000, GameScreen.bestTimes[1]);

		Emulator.keys(53, -1, -5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(20, GameScreen.level.tilesWide);
	}
}
