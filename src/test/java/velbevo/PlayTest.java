package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/**
 * Job 4, moving about level 1: walk, jump, climb up and down, drink, a button opening its door, a
 * loose floor falling, a plate killing, the respawn marker, and the hints. The prince is put next
 * to each thing (posX, posY) to keep the test short; the keys do the rest.
 */
public class PlayTest {

	static Prince prince;
	static Level level;

	static void at(int x, int y) throws Exception {
		assertTrue(Emulator.waitFor(2000, () -> prince.state == 0));
		prince.posX = x;
		prince.posY = y;
		Thread.sleep(100);
	}

	@Test
	public void moveAboutLevelOne() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		Emulator.keys(53, -5, -5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		prince = GameScreen.prince;
		level = GameScreen.level;
		assertTrue(level.showMessage);
		assertEquals("Press 4 and 6 to walk", level.message);

		Emulator.press(54);
		assertTrue(Emulator.waitFor(1000, () -> prince.posX > 60));
		Emulator.release(54);
		Emulator.key(50);
		assertTrue(Emulator.waitFor(1000, () -> prince.state == 4));

		at(90, 159);
		Emulator.key(56);
		assertTrue(Emulator.waitFor(1000, () -> prince.health == 5));
		assertTrue(level.switches[0].halted);

		at(130, 159);
		assertTrue(Emulator.waitFor(1000, () -> level.doors[0].state == 2));
		assertEquals(0, GameScreen.sounds[1].getState());

		at(196, 159);
		Emulator.key(50);
		assertTrue(Emulator.waitFor(1000, () -> prince.state == 6));
		assertTrue(Emulator.waitFor(1000, () -> prince.state == 0 && prince.posY == 111));
		Emulator.key(56);
		assertTrue(Emulator.waitFor(1000, () -> prince.state == 7));
		Emulator.key(56);
		assertTrue(Emulator.waitFor(1000, () -> prince.state == 0 && prince.posY == 159));

		at(300, 111);
		Emulator.press(54);
		assertTrue(Emulator.waitFor(2000, () -> level.spikes[0].state == 1));
		assertTrue(Emulator.waitFor(1000, () -> level.spikes[0].state == 3 && prince.posY > 111));
		Emulator.release(54);

		at(420, 159);
		assertTrue(level.switches[1].halted);
		at(350, 159);
		Emulator.press(54);
		assertTrue(Emulator.waitFor(1000, () -> prince.state == 11 && level.plates[0].state != 0));
		Emulator.release(54);
		assertTrue(Emulator.waitFor(1000, () -> prince.health == 3));
		assertEquals(420, prince.posX);
	}
}
