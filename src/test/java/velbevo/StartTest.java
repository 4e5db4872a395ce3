package velbevo;

import static harness.Emulator.current;
import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.launch;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.state;

import org.junit.Test;

/** Splash, loading, credits for two seconds, then the title with "PRESS ANY KEY". */
public class StartTest {

	@Test
	public void splashLoadingCreditsThenTitle() throws Exception {
		launch("velbevo.VelbeVo", 176, 208);
		assertTrue(waitFor(2000, () -> current() != null && current() == get("velbevo.VelbeVo", "game")));
		assertTrue(waitFor(3000, () -> state() == 1));
		long creditsFrom = System.currentTimeMillis();
		assertEquals(7, num(G, "levelCount"));
		assertEquals(22, ((Object[]) get(G, "images")).length);
		assertEquals(365, num(G, "prince.width"));
		assertTrue(waitFor(4000, () -> state() == 2));
		assertTrue(System.currentTimeMillis() - creditsFrom > 1500);
		// The prompt blinks: it is drawn on some title frames and not on others.
		assertTrue(waitFor(1000, () -> is(G, "blinkOn")));
		assertTrue(waitFor(1000, () -> !is(G, "blinkOn")));
	}
}
