import static harness.Emulator.get;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GloftPOPZShopDialogTest {

	@Test
	public void dialogZoneThenUpgradePickup() throws Exception {
		GloftPOPZs.toMenu(-7);
		// easy mode (1-0-0-6) opens every stage in the stage select: the third one
		keys(49, 48, 48, 54, -2, -6, -6, -2, -2, -6);
		GloftPOPZs.briefingToPlay();
		// the zone at column 3 opens its two dialog lines; fire types and turns them
		press(-4);
		GloftPOPZs.waitScreen(21);
		release(-4);
		assertEquals("Line 0 of stage 3", get("Battle", "dialogText.0"));
		assertEquals(2, num("Battle", "dialogLines"));
		for (int i = 0; i < 12 && GloftPOPZs.screen() == 21; i++) {
			key(-5);
		}
		GloftPOPZs.waitScreen(8);
		// the pickup at column 5 opens the upgrade screen: one unit level more
		assertEquals(0, num("Battle", "unitLevel"));
		press(-4);
		GloftPOPZs.waitScreen(17);
		release(-4);
		assertEquals(1, num("Battle", "unitLevel"));
		GloftPOPZs.waitScreen(8);
		assertEquals(1, num("Battle", "shopStep"));
	}
}
