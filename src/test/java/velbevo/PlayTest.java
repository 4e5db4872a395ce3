package velbevo;

import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.set;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.prince;

import org.junit.Test;

/**
 * Moving about level 1: walk, jump, climb up and down, drink, a button opening its door, a
 * loose floor falling, a plate killing, the respawn marker, and the hints. The prince is put next
 * to each thing (posX, posY) to keep the test short; the keys do the rest.
 */
public class PlayTest {

	static int level(String path) throws Exception {
		return num(G, "level." + path);
	}

	static void at(int x, int y) throws Exception {
		assertTrue(waitFor(2000, () -> prince("state") == 0));
		set(G, "prince.posX", x);
		set(G, "prince.posY", y);
		Thread.sleep(100);
	}

	@Test
	public void moveAboutLevelOne() throws Exception {
		VelbeVos.newGame();
		assertTrue(is(G, "level.showMessage"));
		assertEquals("Press 4 and 6 to walk", get(G, "level.message"));

		press(54);
		assertTrue(waitFor(1000, () -> prince("posX") > 60));
		release(54);
		key(50);
		assertTrue(waitFor(1000, () -> prince("state") == 4));

		at(90, 159);
		key(56);
		assertTrue(waitFor(1000, () -> prince("health") == 5));
		assertTrue(is(G, "level.switches.0.halted"));

		at(130, 159);
		assertTrue(waitFor(1000, () -> level("doors.0.state") == 2));
		assertEquals(0, VelbeVos.sound(1));

		at(196, 159);
		key(50);
		assertTrue(waitFor(1000, () -> prince("state") == 6));
		assertTrue(waitFor(1000, () -> prince("state") == 0 && prince("posY") == 111));
		key(56);
		assertTrue(waitFor(1000, () -> prince("state") == 7));
		key(56);
		assertTrue(waitFor(1000, () -> prince("state") == 0 && prince("posY") == 159));

		at(300, 111);
		press(54);
		assertTrue(waitFor(2000, () -> level("spikes.0.state") == 1));
		assertTrue(waitFor(1000, () -> level("spikes.0.state") == 3 && prince("posY") > 111));
		release(54);

		at(420, 159);
		assertTrue(is(G, "level.switches.1.halted"));
		at(350, 159);
		press(54);
		assertTrue(waitFor(1000, () -> prince("state") == 11 && level("plates.0.state") != 0));
		release(54);
		assertTrue(waitFor(1000, () -> prince("health") == 3));
		assertEquals(420, prince("posX"));
	}
}
