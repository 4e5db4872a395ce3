import static harness.Emulator.key;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertTrue;

/** Starts GloftPOPZ as the README does and brings it to the places the tests begin from. */
final class GloftPOPZs {

	private GloftPOPZs() {
	}

	static void launch() throws Exception {
		harness.Emulator.launch("GloftPOPZ", 240, 320);
	}

	static int screen() throws Exception {
		return num("Battle", "screenId");
	}

	static void waitScreen(int id) throws Exception {
		assertTrue("screen " + id + " (now " + screen() + ")", waitFor(12000, () -> screen() == id));
	}

	/** Starts the MIDlet, answers the sound menu with the given soft key and leaves the title. */
	static void toMenu(int soundKey) throws Exception {
		launch();
		waitScreen(23);
		key(soundKey);
		waitScreen(18);
		key(-5);
		waitScreen(2);
	}

	/** From the briefing: through the stage's loading to play. */
	static void briefingToPlay() throws Exception {
		waitScreen(20);
		key(-6);
		waitScreen(9);
		assertTrue(waitFor(12000, () -> num("Battle", "screenTicks") > 71));
		key(-5);
		waitScreen(8);
		// keys pressed in the first frames of play are dropped
		assertTrue(waitFor(2000, () -> num("Battle", "menuTimer") == -1));
	}

	/** Main menu, New game, the first world: its first stage is being played. */
	static void newGame() throws Exception {
		toMenu(-7);
		key(-6);
		key(-6);
		briefingToPlay();
	}

	static int player(String field) throws Exception {
		return num("Battle", "playerActor." + field);
	}
}
