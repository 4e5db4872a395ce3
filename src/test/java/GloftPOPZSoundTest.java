import static harness.Emulator.call;
import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftPOPZSoundTest {

	private static boolean musicPlaying(int track) throws Exception {
		return num("Battle", "currentTrack") == track && get("Battle", "currentPlayer") != null
				&& ((Integer) call("Battle", "currentPlayer", "getState")).intValue() == 400;
	}

	@Test
	public void musicAndEffectsOnAndOff() throws Exception {
		// sound on at the sound menu: the title's music (clip 0, MIDI) plays through an MMAPI player
		GloftPOPZs.toMenu(-6);
		assertTrue(waitFor(2000, () -> musicPlaying(0)));
		assertEquals("audio/midi", call("Battle", "currentPlayer", "getContentType"));
		// Options, sound off: the music stops
		keys(-2, -2, -2, -6, -6);
		assertFalse(is("Battle", "musicOn"));
		assertNull(get("Battle", "currentPlayer"));
		assertEquals(-1, num("Battle", "currentTrack"));
		// sound on again plays the effect clip 8 (a WAV clip; a machine without an audio device
		// has no line for it), and back on the main menu the music starts again
		key(-6);
		assertTrue(waitFor(2000, () -> num("Battle", "playingIndex") == 8));
		key(-7);
		assertTrue(waitFor(2000, () -> musicPlaying(0)));
	}
}
