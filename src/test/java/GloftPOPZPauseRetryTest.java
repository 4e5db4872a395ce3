import static harness.Emulator.key;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftPOPZPauseRetryTest {

	@Test
	public void pauseAndBackThenRetryFromTheCheckpoint() throws Exception {
		GloftPOPZs.newGame();
		// the left soft key pauses (menu 1), the right one goes back to play
		key(-6);
		GloftPOPZs.waitScreen(14);
		assertEquals(1, num("Battle", "menuId"));
		key(-7);
		GloftPOPZs.waitScreen(8);
		assertTrue(waitFor(2000, () -> num("Battle", "menuTimer") == -1));
		// past the checkpoint at x 250 to the enemy, who beats the idle player: the retry prompt
		press(-4);
		assertTrue(waitFor(4000, () -> num("Actor", "packetBuffer.0") == 1));
		release(-4);
		GloftPOPZs.waitScreen(12);
		key(-6);
		GloftPOPZs.waitScreen(8);
		assertEquals(250, GloftPOPZs.player("posX"));
		assertEquals(57, GloftPOPZs.player("cooldown"));
		assertEquals("retries", 1, num("Battle", "statCounters.1"));
	}
}
