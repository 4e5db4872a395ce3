package velbevo;

import static harness.Emulator.get;
import static harness.Emulator.keys;
import static harness.Emulator.launch;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertTrue;

/**
 * Starts VelbeVo as the README does (a fresh copy of its classes each time) and brings it to the
 * places the tests begin from. G names the class whose statics the tests read.
 */
final class VelbeVos {

	static final String G = "velbevo.GameScreen";

	private VelbeVos() {
	}

	static int state() throws Exception {
		return num(G, "gameState");
	}

	static int prince(String field) throws Exception {
		return num(G, "prince." + field);
	}

	static long time(String cls, String path) throws Exception {
		return ((Number) get(cls, path)).longValue();
	}

	/** The state of sound i (0 playing, 1 stopped). */
	static int sound(int i) throws Exception {
		return (Integer) harness.Emulator.call(G, "sounds." + i, "getState");
	}

	/** Starts the MIDlet and waits for the title. */
	static void toTitle() throws Exception {
		launch("velbevo.VelbeVo", 176, 208);
		assertTrue(waitFor(5000, () -> state() == 2));
	}

	/** Title, New Game, past the story: level 1 is being played. */
	static void newGame() throws Exception {
		toTitle();
		keys(53, -5, -5);
		assertTrue(waitFor(1000, () -> state() == 4));
	}
}
