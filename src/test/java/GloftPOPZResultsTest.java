import static harness.Emulator.get;
import static harness.Emulator.key;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.set;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftPOPZResultsTest {

	@Test
	public void exitScoresSavesAndOpensTheNextStage() throws Exception {
		GloftPOPZs.newGame();
		// next to the exit zone at column 22; walking into it ends the stage
		set("Battle", "playerActor.posX", 500);
		press(-4);
		GloftPOPZs.waitScreen(15);
		release(-4);
		assertTrue(waitFor(2000, () -> num("Battle", "screenTicks") > 2));
		byte[] save = (byte[]) get("Battle", "saveData");
		// no kills or bonus, under three minutes: 200 base + 150 time bonus, the world's best score
		assertEquals(0, num("Battle", "statCounters.0"));
		assertEquals(350, save[36] & 0xFF | save[37] << 8);
		assertEquals("highest stage reached", 1, save[6]);
		assertEquals("stage to continue from", 1, save[9]);
		// the right soft key leaves for the main menu, which now starts with Continue: the next stage
		key(-7);
		GloftPOPZs.waitScreen(2);
		assertEquals(3, num("Battle", "menuId"));
		key(-6);
		GloftPOPZs.waitScreen(20);
		assertEquals(1, num("Battle", "currentStage"));
	}
}
