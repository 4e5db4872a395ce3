/*
 * Launches CMIDlet on a 128 by 128 screen and checks its start: state 2, the credits, with two
 * levels, the player and the intro image loaded, and about 2 s later state 3, the main menu, with
 * warningShown set.
 */
import static harness.Emulator.get;
import static harness.Emulator.num;
import static harness.Emulator.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

public class CMIDletStartTest {

	@Test
	public void startsThroughCreditsToMainMenu() throws Exception {
		Emulator.launch("CMIDlet", 128, 128);
		assertTrue(Emulator.waitFor(3000, () -> num("Game", "state") == 2));
		assertEquals(2, num("Game", "levelCount"));
		assertNotNull(get("Game", "player"));
		assertNotNull(get("Game", "introImage"));
		Thread.sleep(1500);
		assertEquals("credits stay 2 s", 2, num("Game", "state"));
		assertTrue(Emulator.waitFor(3000, () -> num("Game", "state") == 3 && is("Game", "warningShown")));
	}
}
