/*
 * Types the pause-screen digit codes in GloftPOPZ's first stage, checking each one's flag in
 * Battle or Actor, then goes back to play and tries the * and # keys that the cheat code enables.
 */
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftPOPZCheatTest {

	@Test
	public void pauseScreenCodesThenFreeMoveAndResults() throws Exception {
		GloftPOPZs.newGame();
		key(-6);
		GloftPOPZs.waitScreen(14);
		assertFalse(is("Battle", "easyMode"));
		// Each code takes effect on its fourth digit, with no confirm key.
		keys(49, 48, 48, 54);
		assertTrue("1-0-0-6 easy mode", is("Battle", "easyMode"));
		keys(55, 52, 48, 57);
		assertTrue("7-4-0-9 god mode", is("Actor", "godMode"));
		keys(54, 55, 51, 42);
		assertTrue("6-7-3-* cheats", is("Battle", "cheatsEnabled"));
		key(-7);
		GloftPOPZs.waitScreen(8);
		// * switches free move on: up lifts the player 20 px a frame, and nothing pulls it down
		key(42);
		assertTrue(is("Actor", "gameActive"));
		press(-1);
		assertTrue(waitFor(2000, () -> GloftPOPZs.player("posY") < 200));
		release(-1);
		Thread.sleep(200);
		// Two reads 400 ms apart after release must match, since no fall follows free move.
		int y = GloftPOPZs.player("posY");
		Thread.sleep(400);
		assertEquals(y, GloftPOPZs.player("posY"));
		// # ends the stage at the results
		key(35);
		GloftPOPZs.waitScreen(15);
	}
}
