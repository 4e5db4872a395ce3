/*
 * Checks what CMIDlet keeps across a relaunch: level progress, sound and tips settings, best
 * times, and the exit paths that store them. Saved settings carry over between launches in one
 * run, so a setting is toggled only when it is on, which leaves it in a known state before the
 * asserts.
 */
import static harness.Emulator.call;
import static harness.Emulator.current;
import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CMIDletProgressTest {

	@Test
	public void progressSoundTipsAndBestTimesSurviveARestart() throws Exception {
		CMIDlets.toMenu();
		// Options, one down, select: item 1, Continue, shows the story when nothing is saved.
		keys(-6, -2, -6);
		assertEquals("Continue with nothing saved tells the story", 6, CMIDlets.state());
		key(-7);
		assertTrue(waitFor(3000, () -> CMIDlets.state() == 4));
		// In-game options: three downs reach Sound, and -6 toggles it only if it is on, so it ends
		// off.
		keys(-7, -2, -2, -2);
		if (is("Game", "soundOn")) {
			key(-6);
		}
		keys(-2, -2, -2);
		if (is("Game", "tipsOn")) {
			key(-6);
		}
		keys(-2, -2, -6);
		assertFalse(is("Game", "soundOn"));
		assertFalse(is("Game", "tipsOn"));
		// The cheat code and * finish level one, setting its best time.
		keys(-7, 42, 56, 51, 53, 42);
		assertTrue(waitFor(2000, () -> num("Game", "bestTimes.0") == num("Game", "levelTime")));
		keys(53, -7);
		assertTrue(waitFor(3000, () -> CMIDlets.state() == 4 && num("Game", "currentLevelIndex") == 1));

		CMIDlets.toMenu();
		assertEquals(1, num("Game", "savedLevelIndex"));
		assertFalse(is("Game", "soundOn"));
		assertFalse(is("Game", "tipsOn"));
		assertTrue(num("Game", "bestTimes.0") < 1000000);
		// Continue, item 1, must start level index 1, the saved one.
		keys(-6, -2, -6);
		assertTrue("Continue starts the saved level", waitFor(3000, () -> CMIDlets.state() == 4
				&& num("Game", "currentLevelIndex") == 1));
	}

	@Test
	public void exitByMenuOrKeySavesAndEndsTheMidlet() throws Exception {
		CMIDlets.toMenu();
		// The Exit path below toggles sound first, so after a relaunch the setting must be the
		// opposite of this value.
		boolean sound = is("Game", "soundOn");
		// Cursor 0→2 and -6 toggles Sound while the list stays open; one more down reaches 3,
		// Exit.
		keys(-6, -2, -2, -6, -2, -6);
		assertFalse("destroyed", current() instanceof Canvas);
		CMIDlets.toMenu();
		assertEquals("the sound setting was saved on exit", !sound, is("Game", "soundOn"));
		// Sound is toggled back, five downs wrap 2 to 0, New Game, and key -12 must end the MIDlet
		// from there.
		keys(-6, -2, -2, -6, -2, -2, -2, -2, -2, -6);
		key(-12);
		assertFalse(current() instanceof Canvas);
		CMIDlets.toMenu();
		assertEquals(sound, is("Game", "soundOn"));
	}

	@Test
	public void soundPlaysTheGameSamplesOnlyWhenOn() throws Exception {
		CMIDlets.toMenu();
		keys(-6, -2, -2);
		if (!is("Game", "soundOn")) {
			key(-6);
		}
		// Four ups wrap 2→1→0→6→5, About; three page presses return to the menu, which plays
		// sample 0.
		keys(-1, -1, -1, -1, -6, 53, 53, 53);
		assertEquals("back from About, the menu picture plays sample 0", 0, num("Game", "currentSound.state"));
		assertSame(get("Game", "audioSamples.0"), get("Game", "currentSound.data"));
		call("Game", "currentSound", "stop");
		assertTrue(waitFor(2000, () -> is("CMIDlet", "gameScreen.introDrawn")));
		// Sound off at 2, two ups to 0, New Game, and -7 past the story.
		keys(-6, -2, -2, -6, -1, -1, -6, -7);
		assertTrue(waitFor(3000, () -> CMIDlets.state() == 4));
		assertEquals("sound off: nothing plays", 1, num("Game", "currentSound.state"));
		keys(-7, -2, -2, -2, -6, -2, -2, -2, -2, -2, -6);
		assertTrue(is("Game", "soundOn"));
		// The potion at 60, taken with down, plays sample 8 now that sound is on.
		CMIDlets.playerAt(60);
		key(-2);
		assertTrue(waitFor(2000, () -> num("Game", "currentSound.state") == 0
				&& get("Game", "currentSound.data") == get("Game", "audioSamples.8")));
	}
}
