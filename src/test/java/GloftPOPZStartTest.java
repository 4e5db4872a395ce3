/*
 * Launches GloftPOPZ on a 240 by 320 screen and follows its start screens by screenId: the sound
 * menu 23 with sheet 2 and the menu font loaded, the title 18 with music on after the left soft
 * key, and the main menu 2 after fire.
 */
import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftPOPZStartTest {

	@Test
	public void startsThroughSoundMenuAndTitleToMainMenu() throws Exception {
		GloftPOPZs.launch();
		// splash and loading (1), then the notice (26), then the sound menu (23)
		assertTrue(waitFor(20000, () -> GloftPOPZs.screen() == 26));
		GloftPOPZs.waitScreen(23);
		assertNotNull(get("Battle", "sheets.2"));
		assertNotNull(get("Battle", "menuFont"));
		key(-6);
		assertTrue(waitFor(3000, () -> GloftPOPZs.screen() == 18));
		assertTrue(is("Battle", "musicOn"));
		key(-5);
		assertTrue(waitFor(3000, () -> GloftPOPZs.screen() == 2));
	}
}
