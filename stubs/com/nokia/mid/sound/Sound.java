/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's audio device. It
 * plays nothing; it keeps the data it was given and its state (0 playing, 1 stopped, 3 released).
 * Only what the games use.
 */
package com.nokia.mid.sound;

public class Sound {

	private byte[] data;
	private int state = 1;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		state = 1;
	}

	public void play(int loops) {
		if (data != null) {
			state = 0;
		}
	}

	public void stop() {
		state = 1;
	}

	public void release() {
		data = null;
		state = 3;
	}

	public int getState() {
		return state;
	}
}
