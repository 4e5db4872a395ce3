/*
 * Drives the CMIDlet main menu and its options list with raw key codes, then reads game fields by
 * path through the emulator harness. Each test starts from a fresh launch at the menu. Here -6
 * opens and selects, -7 backs out, -1 and -2 move up and down, and 48 to 57 are digits.
 */
import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Main menu items: 0 New Game, 1 Continue, 2 Sound, 3 Exit, 4 Controls, 5 About, 6 Tips. */
public class CMIDletMenuTest {

	static int cursor() throws Exception {
		return num("CMIDlet", "gameScreen.menuCursor");
	}

	@Test
	public void optionsMenuMovesWrapsAndToggles() throws Exception {
		CMIDlets.toMenu();
		key(-6);
		assertTrue(is("Game", "optionsOpen"));
		key(-1);
		assertEquals("up from the top wraps to the last item", 6, cursor());
		// Digit 8 (56) steps down, so from the last item, 6, the cursor wraps to 0.
		key(56);
		assertEquals(0, cursor());
		// Digit 2 (50) steps up from 0, wrapping to 6, Tips, which -6 toggles off while the list
		// stays open.
		keys(50, -6);
		assertFalse("Tips off", is("Game", "tipsOn"));
		assertTrue("a toggle keeps the menu open", is("Game", "optionsOpen"));
		assertEquals(12, num("CMIDlet", "gameScreen.optionMatrix.0.6"));
		key(-7);
		assertTrue(is("Game", "tipsOn"));
		// From 6, three downs wrap 6→0→1→2, Sound.
		keys(-2, -2, -2, -6);
		assertFalse("Sound off", is("Game", "soundOn"));
		assertEquals(2, num("CMIDlet", "gameScreen.optionMatrix.0.2"));
	}

	@Test
	public void aboutAndControlsHaveThreePagesEach() throws Exception {
		CMIDlets.toMenu();
		// Two ups from 0 land on 5, About (0→6→5).
		keys(-6, -1, -1, -6);
		assertEquals("About", 9, CMIDlets.state());
		assertEquals("1.0.0", ((MIDlet) get("CMIDlet", "instance")).getAppProperty("MIDlet-Version"));
		// Digit 5 turns pages: two presses reach page 2, and a third returns to the menu, state 3.
		keys(53, 53);
		assertEquals(2, num("Game", "helpPage"));
		key(53);
		assertEquals(3, CMIDlets.state());
		assertTrue(waitFor(2000, () -> is("CMIDlet", "gameScreen.introDrawn")));
		// From item 0, four downs reach 4, Controls.
		keys(-6, -2, -2, -2, -2, -6);
		assertEquals("Controls", 10, CMIDlets.state());
		keys(53, 53);
		assertEquals(2, num("Game", "helpStep"));
		key(53);
		assertEquals(3, CMIDlets.state());
	}

	@Test
	public void newGameStoryPagesOnThenStartsTheLevel() throws Exception {
		CMIDlets.toMenu();
		keys(-6, -6);
		assertEquals("story", 6, CMIDlets.state());
		assertEquals(0, num("Game", "currentLevelIndex"));
		Thread.sleep(200);
		key(53);
		assertEquals("a key turns the page", 6, CMIDlets.state());
		assertTrue(num("Game", "scrollSlice") > 0);
		// Up to ten more page presses while the story lasts; the level may start after the last
		// press, so it is awaited.
		for (int i = 0; i < 10 && CMIDlets.state() == 6; i++) {
			key(53);
		}
		assertTrue("the end of the text starts the level", waitFor(3000, () -> CMIDlets.state() == 4));
	}
}
