package velbevo;

import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static org.junit.Assert.assertEquals;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.state;

import org.junit.Test;

/** About shows two pages and Controls four; a key turns each page, the last goes back to the title. */
public class AboutControlsTest {

	@Test
	public void aboutAndControlsPages() throws Exception {
		VelbeVos.toTitle();
		keys(53, -2, -2, -2, -2, -5);
		assertEquals(8, state());
		assertEquals(0, num(G, "creditsPage"));
		key(-5);
		assertEquals(1, num(G, "creditsPage"));
		key(-5);
		assertEquals(2, state());

		keys(53, -2, -2, -2, -2, -2, -5);
		assertEquals(9, state());
		for (int page = 0; page < 3; page++) {
			assertEquals(page, num(G, "controlsPage"));
			key(-5);
		}
		assertEquals(3, num(G, "controlsPage"));
		key(-5);
		assertEquals(2, state());
	}
}
