import static harness.Emulator.get;
import static harness.Emulator.key;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.set;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftPOPZPlayTest {

	private static int player(String field) throws Exception {
		return GloftPOPZs.player(field);
	}

	@Test
	public void walkClimbJumpAndFightWithThePartnerAlong() throws Exception {
		GloftPOPZs.newGame();
		// the HUD: its panel and bar, the life bar full
		assertNotNull(get("Battle", "hudPanel"));
		assertNotNull(get("Battle", "hudBar"));
		assertEquals(57, player("cooldown"));
		assertEquals(57, num("Battle", "barRange"));
		int partner = num("Battle", "secondaryActor.posX");
		// up jumps and lands
		press(-1);
		assertTrue(waitFor(2000, () -> player("posY") < 280));
		release(-1);
		assertTrue(waitFor(2000, () -> player("posY") == 287 && player("state") == 0));
		// left stops at the map's left wall: the player jumps at it and stays inside the map
		press(-3);
		assertTrue(waitFor(2000, () -> player("posX") == 32));
		Thread.sleep(1000);
		release(-3);
		assertTrue(waitFor(2000, () -> player("posY") == 287 && player("state") == 0));
		assertEquals(32, player("posX"));
		// right walks, climbs the block at columns 6-9 and drops off its far side
		press(-4);
		assertTrue(waitFor(3000, () -> player("posY") < 280));
		assertTrue(waitFor(3000, () -> player("posX") > 240 && player("posY") == 287));
		release(-4);
		assertTrue("the camera follows", num("Battle", "camX") > 150);
		assertTrue("the partner follows", waitFor(3000, () -> num("Battle", "secondaryActor.posX") > partner + 100));
		// fire attacks the enemy ahead: its life drops
		int life = num("Battle", "actors.1.cooldown");
		for (int i = 0; i < 20 && num("Battle", "actors.1.cooldown") == life; i++) {
			set("Battle", "playerActor.cooldown", 57);
			key(-5);
		}
		assertTrue(num("Battle", "actors.1.cooldown") < life);
		// its last life: the next blow starts a struggle, which too few presses lose; once the
		// blow before is over, as a last blow while it reels (state 7) mostly ends it with none
		assertTrue(waitFor(3000, () -> player("state") == 0 && num("Battle", "actors.1.state") != 7));
		set("Battle", "actors.1.cooldown", 1);
		boolean struggle = false;
		for (int i = 0; i < 40 && !struggle; i++) {
			set("Battle", "playerActor.cooldown", 57);
			press(-5);
			struggle = waitFor(240, () -> player("state") >= 82 && player("state") <= 84);
			release(-5);
		}
		assertTrue(struggle);
		assertTrue(waitFor(3000, () -> player("state") < 82 || player("state") > 84));
		assertEquals("lost: the gauge is empty (a win leaves -1)", 0, num("Actor", "combo"));
	}
}
