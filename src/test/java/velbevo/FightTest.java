package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/**
 * Job 4, fighting in level 1: 0 draws the sword, 2 parries, 5 attacks the guard, whose health bar
 * shows; the chomper kills. The prince is put before each (posX, posY).
 */
public class FightTest {

	@Test
	public void swordGuardAndChomper() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		Emulator.keys(53, -5, -5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		Prince prince = GameScreen.prince;
		Guard guard = GameScreen.level.guards[0];

		prince.posX = 490;
		Emulator.key(48);
		assertTrue(Emulator.waitFor(1000, () -> prince.state == 16));
		assertTrue(prince.holding);
		assertSame(guard, prince.partner);
		assertSame(guard, GameScreen.overlay);
		Emulator.press(50);
		assertTrue(Emulator.waitFor(500, () -> prince.state == 20));
		Emulator.release(50);
		assertTrue(Emulator.waitFor(1000, () -> prince.state == 16));
		for (int i = 0; i < 20 && guard.health > 0; i++) {
			Emulator.key(53);
			Thread.sleep(150);
		}
		assertEquals(0, guard.health);
		assertTrue(Emulator.waitFor(2000, () -> guard.halted));
		// With the guard dead the prince puts his sword away by himself.
		assertTrue(Emulator.waitFor(2000, () -> prince.state == 0 && !prince.holding));

		prince.posX = 296;
		assertTrue(Emulator.waitFor(2000, () -> prince.state == 11));
		assertTrue(Emulator.waitFor(2000, () -> prince.health == 3 && prince.state == 0));
		assertEquals(40, prince.posX);
	}
}
