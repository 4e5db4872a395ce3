package velbevo;

import static harness.Emulator.current;
import static harness.Emulator.get;
import static harness.Emulator.keys;
import static harness.Emulator.type;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit in the title menu ends the MIDlet (the emulator's launcher takes the screen). */
public class ExitTest {

	@Test
	public void exitFromMenuEndsTheMidlet() throws Exception {
		VelbeVos.toTitle();
		// Taken now: once the MIDlet has ended, type() names the launcher's classes.
		Class<?> v = type("velbevo.VelbeVo"), g = type(VelbeVos.G);
		Object game = get(v, "game");
		keys(53, -1, -1, -5);
		assertTrue(waitFor(2000, () -> get(v, "game") == null));
		assertNull(get(g, "images"));
		assertNotSame(game, current());
	}
}
