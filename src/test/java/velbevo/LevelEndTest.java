package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/** Job 5: reaching the exit ends the level; stats, the level's message, then the next level. */
public class LevelEndTest {

	@Test
	public void exitStatsMessageNextLevel() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		Emulator.keys(53, -5, -5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		// The exit of level 1 is left of the start.
		Emulator.press(52);
		assertTrue(Emulator.waitFor(3000, () -> GameScreen.gameState == 11));
		Emulator.release(52);
		assertTrue(GameScreen.levelElapsed > 0);
		assertEquals(GameScreen.levelElapsed / 1000, GameScreen.bestTimes[0] / 1000);
		assertEquals(GameScreen.levelElapsed, GameScreen.totalElapsed);
		assertEquals(1, GameScreen.savedLevel);

		Emulator.key(53);
		assertEquals(6, GameScreen.gameState);
		assertTrue(GameScreen.messageBody.startsWith("The first gate is\\"));
		Emulator.key(53);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(20, GameScreen.level.tilesWide);
		assertEquals(40, GameScreen.prince.posX);
	}
}
