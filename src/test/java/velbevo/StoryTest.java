package velbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.Test;

/** Job 3: New Game shows the story three lines a page; each key turns a page, the last starts play. */
public class StoryTest {

	@Test
	public void storyPagesThenLevel() throws Exception {
		Emulator.start("velbevo.VelbeVo", 176, 208);
		assertTrue(Emulator.waitFor(5000, () -> GameScreen.gameState == 2));
		Emulator.keys(53, -5);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 3));
		assertTrue(GameScreen.messageBody.startsWith("The sultan's wives\\"));
		int page = 0;
		for (int i = 0; i < 4; i++) {
			Emulator.key(50);
			assertEquals(3, GameScreen.messageBody.substring(page, GameScreen.messageCharPos).split("\\\\").length);
			page = GameScreen.messageCharPos;
		}
		assertEquals(3, GameScreen.gameState);
		Emulator.key(50);
		assertTrue(Emulator.waitFor(1000, () -> GameScreen.gameState == 4));
		assertEquals(0, GameScreen.currentLevel);
	}
}
