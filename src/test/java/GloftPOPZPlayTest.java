import static harness.Emulator.get;
import static harness.Emulator.key;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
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
		key(-1);
		assertTrue(waitFor(2000, () -> player("posY") < 250));
		assertTrue(waitFor(2000, () -> player("posY") == 287 && player("state") == 0));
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
			key(-5);
		}
		assertTrue(num("Battle", "actors.1.cooldown") < life);
	}
}
