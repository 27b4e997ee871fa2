/*
 * Stand-in for Nokia's device class com.nokia.mid.sound.Sound, which no registry serves. It hands
 * its WAV bytes to the media API's Manager.createPlayer and plays them the number of times asked.
 * Where the machine has no audio line the media classes throw; the error is printed and the
 * game carries on, as SoundPlayer does.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

	public static final int FORMAT_WAV = 5;

	private final byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	/**
	 * Gain 0..255. The emulator's players offer no volume control, so it is not applied.
	 */
	public void setGain(int gain) {
	}

	/**
	 * Plays the sound loop times from the start; 0 repeats without end.
	 */
	public void play(int loop) {
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.realize();
			// A player plays once unless told otherwise.
			if (loop != 1) {
				player.setLoopCount(loop == 0 ? -1 : loop);
			}
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
