package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/** Job 2: the title menu and the in-game menu (soft keys), walked through with the down key. */
public class MenuTest {

	static String labels(GameScreen g) throws Exception {
		String s = "";
		for (int i = 0; i < g.menuLengths[g.menuAction]; i++) {
			s += g.menuLabels[g.menuOrder[g.menuAction][g.menuSelection]] + ", ";
			Emulator.key(-2);
		}
		return s;
	}

	@Test
	public void titleMenuAndGameMenu() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		GameScreen g = VelbeVo.game;
		Emulator.key(53);
		assertTrue(GameScreen.inMenu);
		assertEquals("New Game, Resume, Sound is ON, Tips are ON, About, Controls, Exit, Continue, ",
				labels(g));
		Emulator.key(-5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 3));
		Emulator.key(-5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));

		Emulator.key(-7);
		assertTrue(GameScreen.inMenu);
		assertEquals("Resume, Exit, Sound is ON, Tips are ON, Main Menu, Restart, Pause, ", labels(g));
		Emulator.key(-6);
		assertFalse(GameScreen.inMenu);
		assertEquals(4, GameScreen.gameState);

		Emulator.keys(-6, -2, -2, -2, -2, -5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 2 && GameScreen.level == null));
		assertFalse(GameScreen.inMenu);
	}
}
