/*
 * Toggles sound in the in-game menu and checks, by each Sound's state, that sounds start only
 * while sound is on.
 */
package velbevo;

import static harness.Emulator.is;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.set;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.sound;

import org.junit.Test;

/**
 * The seven sounds play through the Sound stand-in (0 playing, 1 stopped) while sound is
 * on, and not while the menu has turned it off.
 */
public class SoundTest {

	@Test
	public void soundsFollowTheMenuSwitch() throws Exception {
		VelbeVos.toTitle();
		assertEquals(7, num(G, "soundCount"));
		keys(53, -5, -5);
		assertTrue(waitFor(1000, () -> VelbeVos.state() == 4));
		assertEquals(0, sound(2));

		// The sound switch is the third item, two presses below Resume.
		keys(-6, -2, -2, -5);
		assertFalse(is(G, "soundOn"));
		keys(-1, -1, -5);
		assertFalse(is(G, "inMenu"));
		set(G, "prince.posX", 130);
		// Placing the prince at x 130 opens door 0, and its sound 1 must stay stopped.
		assertTrue(waitFor(1000, () -> num(G, "level.doors.0.state") == 2));
		assertEquals(1, sound(1));

		keys(-6, -2, -2, -5);
		assertTrue(is(G, "soundOn"));
		keys(-1, -1, -5);
		set(G, "prince.posX", 296);
		// At x 296 the chomper kills the prince (state 11), and sound 0 plays again.
		assertTrue(waitFor(2000, () -> VelbeVos.prince("state") == 11));
		assertEquals(0, sound(0));
	}
}
