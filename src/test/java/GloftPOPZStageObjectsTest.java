import static harness.Emulator.get;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftPOPZStageObjectsTest {

	/** The tick count grows once a frame after the actors' updates; an exception in one ends them. */
	private static void assertPlayGoesOn() throws Exception {
		int ticks = num("Actor", "tickCount");
		assertTrue(waitFor(2000, () -> num("Actor", "tickCount") > ticks + 3));
	}

	@Test
	public void aClimbableSpawnsItsChildAndUnlinkedZonesStopNoPlay() throws Exception {
		// easy mode (1-0-0-6), stage select: the first world's fourth stage
		GloftPOPZs.toMenu(-7);
		keys(49, 48, 48, 54, -2, -6, -6, -2, -2, -2, -6);
		GloftPOPZs.briefingToPlay();
		// a jump reaches the climbable above the start: it takes the player and spawns its child
		press(-1);
		assertTrue(waitFor(3000, () -> get("Battle", "actors.6") != null));
		release(-1);
		assertEquals(12, num("Battle", "actors.6.type"));
		assertPlayGoesOn();
		// right: the zone at x 120 goes once touched, while the trigger above waits for it; the
		// pad at x 180 has no partner to launch the player to, and holds the player
		assertTrue(waitFor(3000, () -> GloftPOPZs.player("state") == 0));
		press(-4);
		assertTrue(waitFor(3000, () -> GloftPOPZs.player("posX") == 180));
		assertNull(get("Battle", "actors.2"));
		assertPlayGoesOn();
		release(-4);
		assertEquals(180, GloftPOPZs.player("posX"));
		assertEquals(0, num("Battle", "actors.3.state"));
	}
}
