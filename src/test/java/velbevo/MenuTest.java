/*
 * Checks the labels and their order in the title and in-game menus, then picks items by their
 * place in the list.
 */
package velbevo;

import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.state;

import org.junit.Test;

/** The title menu and the in-game menu (soft keys), walked through with the down key. */
public class MenuTest {

	/**
	 * menuOrder maps the selected place in menu menuAction to an index into menuLabels; each down
	 * key (-2) moves the selection one place, so a menu of eight items takes eight presses.
	 */
	static String labels() throws Exception {
		String v = "velbevo.VelbeVo", g = "game.", s = "";
		int action = num(v, g + "menuAction");
		for (int i = 0; i < num(v, g + "menuLengths." + action); i++) {
			int item = num(v, g + "menuOrder." + action + "." + num(v, g + "menuSelection"));
			s += get(v, g + "menuLabels." + item) + ", ";
			key(-2);
		}
		return s;
	}

	@Test
	public void titleMenuAndGameMenu() throws Exception {
		VelbeVos.toTitle();
		key(53);
		assertTrue(is(G, "inMenu"));
		assertEquals("New Game, Resume, Sound is ON, Tips are ON, About, Controls, Exit, Continue, ", labels());
		key(-5);
		// Expects the selection to be back on New Game after the walk in labels(), since five then
		// opens the story.
		assertTrue(waitFor(1000, () -> state() == 3));
		key(-5);
		assertTrue(waitFor(1000, () -> state() == 4));

		key(-7);
		assertTrue(is(G, "inMenu"));
		assertEquals("Resume, Exit, Sound is ON, Tips are ON, Main Menu, Restart, Pause, ", labels());
		key(-6);
		assertFalse(is(G, "inMenu"));
		assertEquals(4, state());
		keys(-7, 63586);
		assertTrue("63586 takes Resume and does not end the game", state() == 4 && !is(G, "inMenu") && !is(G, "exitRequested"));

		// -6 opens the menu during play, and four presses down from Resume reach Main Menu.
		keys(-6, -2, -2, -2, -2, -5);
		assertTrue(waitFor(1000, () -> state() == 2 && get(G, "level") == null));
		assertFalse(is(G, "inMenu"));
	}
}
