/*
 * Walks the prince off level 1 by its exit, then checks the stats (state 11), the message screen
 * (state 6) and play of the next level (state 4).
 */
package velbevo;

import static harness.Emulator.get;
import static harness.Emulator.key;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.state;
import static velbevo.VelbeVos.time;

import org.junit.Test;

/** Reaching the exit ends the level; stats, the level's message, then the next level. */
public class LevelEndTest {

	@Test
	public void exitStatsMessageNextLevel() throws Exception {
		VelbeVos.newGame();
		// The exit of level 1 is left of the start.
		press(52);
		// Key 52 is the 4 key, held down so the prince keeps walking left until the level ends.
		assertTrue(waitFor(3000, () -> state() == 11));
		release(52);
		long elapsed = time(G, "levelElapsed");
		assertTrue(elapsed > 0);
		// Compared in whole seconds, so the stored best time need only agree with the elapsed time
		// to the second.
		assertEquals(elapsed / 1000, time(G, "bestTimes.0") / 1000);
		// Equal because this is the first level played in the game.
		assertEquals(elapsed, time(G, "totalElapsed"));
		assertEquals(1, num(G, "savedLevel"));

		key(53);
		assertEquals(6, state());
		assertTrue(((String) get(G, "messageBody")).startsWith("The first gate is\\"));
		key(53);
		assertTrue(waitFor(1000, () -> state() == 4));
		assertEquals(1, num(G, "currentLevel"));
		assertEquals(20, num(G, "level.tilesWide"));
		assertEquals(40, VelbeVos.prince("posX"));
	}
}
