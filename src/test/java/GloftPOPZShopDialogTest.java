import static harness.Emulator.get;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GloftPOPZShopDialogTest {

	/** Stage select on the main menu; easy mode (1-0-0-6) lists every stage. */
	private static void playStage(int rows) throws Exception {
		keys(-2, -6, -6);
		for (int i = 0; i < rows; i++) {
			key(-2);
		}
		key(-6);
		GloftPOPZs.briefingToPlay();
	}

	@Test
	public void dialogZoneThenUpgradePickup() throws Exception {
		GloftPOPZs.toMenu(-7);
		keys(49, 48, 48, 54);
		playStage(1);
		// stage 2: the zone at column 8 opens its two dialog lines; fire types and turns them
		press(-4);
		GloftPOPZs.waitScreen(21);
		release(-4);
		assertEquals("Line 0 of stage 2", get("Battle", "dialogText.0"));
		assertEquals(2, num("Battle", "dialogLines"));
		for (int i = 0; i < 12 && GloftPOPZs.screen() == 21; i++) {
			key(-5);
		}
		GloftPOPZs.waitScreen(8);
		// pause, main menu (confirmed), stage 3: its pickup opens the upgrade screen
		keys(-6, -2, -2, -2, -2, -6, -6);
		GloftPOPZs.waitScreen(2);
		playStage(2);
		assertEquals(0, num("Battle", "unitLevel"));
		press(-4);
		GloftPOPZs.waitScreen(17);
		release(-4);
		assertEquals(1, num("Battle", "unitLevel"));
		GloftPOPZs.waitScreen(8);
		assertEquals(1, num("Battle", "shopStep"));
	}
}
