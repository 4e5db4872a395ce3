package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/**
 * Job 9: the seven sounds play through the Sound stand-in (0 playing, 1 stopped) while sound is
 * on, and not while the menu has turned it off.
 */
public class SoundTest {

	@Test
	public void soundsFollowTheMenuSwitch() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		assertEquals(7, GameScreen.soundCount);
		Emulator.keys(53, -5, -5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		assertEquals(0, GameScreen.sounds[2].getState());

		Emulator.keys(-6, -2, -2, -5);
		assertFalse(GameScreen.soundOn);
		Emulator.keys(-1, -1, -5);
		assertFalse(GameScreen.inMenu);
		GameScreen.prince.posX = 130;
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.level.doors[0].state == 2));
		assertEquals(1, GameScreen.sounds[1].getState());

		Emulator.keys(-6, -2, -2, -5);
		assertTrue(GameScreen.soundOn);
		Emulator.keys(-1, -1, -5);
		GameScreen.prince.posX = 296;
		assertTrue(Emulator.waitFor(2000, () -> GameScreen.prince.state == 11));
		assertEquals(0, GameScreen.sounds[0].getState());
	}
}
