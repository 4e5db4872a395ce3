import static harness.Emulator.is;
import static harness.Emulator.keys;
import static harness.Emulator.launch;
import static harness.Emulator.num;
import static harness.Emulator.set;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertTrue;

/** Starts CMIDlet as the README does and brings it to the places the tests begin from. */
final class CMIDlets {

	private CMIDlets() {
	}

	static int state() throws Exception {
		return num("Game", "state");
	}

	static int player(String field) throws Exception {
		return num("Game", "player." + field);
	}

	/** Starts the MIDlet and waits for the main menu that takes the options key. */
	static void toMenu() throws Exception {
		launch("CMIDlet", 128, 128);
		assertTrue(waitFor(6000, () -> state() == 3 && is("CMIDlet", "gameScreen.introDrawn")));
	}

	/** Main menu, New Game, then a soft key past the story: the first level is being played. */
	static void newGame() throws Exception {
		toMenu();
		keys(-6, -6, -7);
		assertTrue(waitFor(3000, () -> state() == 4));
	}

	static void waitStanding() throws Exception {
		assertTrue(waitFor(3000, () -> player("state") == 0));
	}

	/** Puts the player at x on the floor of the level and lets a frame pass. */
	static void playerAt(int x) throws Exception {
		waitStanding();
		set("Game", "player.posX", x);
		Thread.sleep(250);
	}
}
