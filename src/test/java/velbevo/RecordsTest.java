package velbevo;

import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.type;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.state;
import static velbevo.VelbeVos.time;

import org.junit.Test;

/**
 * A finished level saves the best time, the next level, sound and tips; after the MIDlet
 * ends (here by the end key) and starts again they are loaded, and Continue plays the saved level.
 */
public class RecordsTest {

	@Test
	public void recordsSurviveRestart() throws Exception {
		VelbeVos.toTitle();
		keys(53, -2, -2, -5, -2, -5, -1, -1, -1, -5, -5);
		assertFalse(is(G, "soundOn"));
		assertFalse(is(G, "tipsOn"));
		assertTrue(waitFor(1000, () -> state() == 4));
		press(52);
		assertTrue(waitFor(3000, () -> state() == 11));
		release(52);
		long best = time(G, "bestTimes.0");
		keys(53, 53);
		assertTrue(waitFor(1000, () -> state() == 4));
		Class<?> v = type("velbevo.VelbeVo");
		key(63570);
		assertTrue(waitFor(2000, () -> get(v, "game") == null));

		VelbeVos.toTitle();
		assertFalse(is(G, "soundOn"));
		assertFalse(is(G, "tipsOn"));
		assertEquals(1, num(G, "savedLevel"));
		assertEquals(best / 1000, time(G, "bestTimes.0") / 1000);
		assertEquals(600000, time(G, "bestTimes.1"));

		keys(53, -1, -5);
		assertTrue(waitFor(1000, () -> state() == 4));
		assertEquals(1, num(G, "currentLevel"));
		assertEquals(20, num(G, "level.tilesWide"));
	}
}
