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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.prince;

import org.junit.Test;

/**
 * Fighting in level 1: 0 draws the sword, 2 parries, 5 attacks the guard, whose health bar
 * shows; the chomper kills. The prince is put before each (posX, posY).
 */
public class FightTest {

	@Test
	public void swordGuardAndChomper() throws Exception {
		VelbeVos.newGame();
		Object guard = get(G, "level.guards.0");

		set(G, "prince.posX", 490);
		key(48);
		assertTrue(waitFor(1000, () -> prince("state") == 16));
		assertTrue(is(G, "prince.holding"));
		assertSame(guard, get(G, "prince.partner"));
		assertSame(guard, get(G, "overlay"));
		press(50);
		assertTrue(waitFor(500, () -> prince("state") == 20));
		release(50);
		assertTrue(waitFor(1000, () -> prince("state") == 16));
		for (int i = 0; i < 20 && num(G, "level.guards.0.health") > 0; i++) {
			key(53);
			Thread.sleep(150);
		}
		assertEquals(0, num(G, "level.guards.0.health"));
		assertTrue(waitFor(2000, () -> is(G, "level.guards.0.halted")));
		// With the guard dead the prince puts his sword away by himself.
		assertTrue(waitFor(2000, () -> prince("state") == 0 && !is(G, "prince.holding")));

		set(G, "prince.posX", 296);
		assertTrue(waitFor(2000, () -> prince("state") == 11));
		assertTrue(waitFor(2000, () -> prince("health") == 3 && prince("state") == 0));
		assertEquals(40, prince("posX"));
	}
}
