import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

public class GloftPOPZStartTest {

	@Test
	public void startsThroughSoundMenuAndTitleToMainMenu() throws Exception {
		Emulator.start("GloftPOPZ", 240, 320);
		// splash and loading (1), then the notice (26), then the sound menu (23)
		assertTrue(Emulator.waitFor(20000, () -> Battle.screenId == 23));
		assertTrue(Battle.sheets[2] != null && Battle.menuFont != null);
		Emulator.key(-6);
		assertTrue(Emulator.waitFor(3000, () -> Battle.screenId == 18));
		assertTrue(Battle.musicOn);
		Emulator.key(-5);
		assertTrue(Emulator.waitFor(3000, () -> Battle.screenId == 2));
	}
}
