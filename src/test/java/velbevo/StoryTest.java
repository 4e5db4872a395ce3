/*
 * Starts a new game and pages through the story, checking that each page holds three lines before
 * play starts.
 */
package velbevo;

import static harness.Emulator.get;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velbevo.VelbeVos.G;
import static velbevo.VelbeVos.state;

import org.junit.Test;

/** New Game shows the story three lines a page; each key turns a page, the last starts play. */
public class StoryTest {

	@Test
	public void storyPagesThenLevel() throws Exception {
		VelbeVos.toTitle();
		keys(53, -5);
		assertTrue(waitFor(1000, () -> state() == 3));
		String body = (String) get(G, "messageBody");
		assertTrue(body.startsWith("The sultan's wives\\"));
		int page = 0;
		// messageCharPos is where the shown page ends; split on a backslash, a page like a\b\c\
		// gives three parts, since split drops the trailing empty one.
		for (int i = 0; i < 4; i++) {
			key(50);
			int end = num(G, "messageCharPos");
			assertEquals(3, body.substring(page, end).split("\\\\").length);
			page = end;
		}
		assertEquals(3, state());
		// A fifth key ends the story and starts level 0.
		key(50);
		assertTrue(waitFor(1000, () -> state() == 4));
		assertEquals(0, num(G, "currentLevel"));
	}
}
