import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundPlayer {

	private static Player player;

	/**
	 * Loaded sound objects
	 */
	private static Sound[] sounds = new Sound[2];

	/**
	 * Raw data of the loaded sounds
	 */
	private static byte[][] soundData = new byte[2][];

	/**
	 * Index of the currently selected sound
	 */
	private static byte currentSound;

	/**
	 * Method for play Midi files
	 *
	 * @param id Id of the resource
	 */
	public static final void playMusic(byte id) {
		close();
		try {
            String fileName = "/" + id + ".mid";

            InputStream stream;
            if ((stream = Class.forName("SoundPlayer").getResourceAsStream(fileName)) == null) {
                System.out.println("Error  getting Stream : " + fileName);
                return;
            }

            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();

            // Waiting for the player to finish prefetching the resource
            while (player.getState() != Player.PREFETCHED) {
                Thread.yield();
            }
            stream.close();
            // A loop count of -1 repeats without end. Playback does not begin until resume is
            // called.
            player.setLoopCount(-1);
		} catch (IOException ex) {
            ex.printStackTrace();
		} catch (MediaException ex1) {
            ex1.printStackTrace();
		} catch (Exception ex2) {
            ex2.printStackTrace();
		}
	}

    /**
	 * Method for loading Sound files
	 *
	 * @param id Id of the resource
	 */
	public static final void loadSound(byte id) {
		// This also closes any music player, so music stops whenever a sound is selected.
		close();
		// Sounds are cached per id, and only ids 0 and 1 fit in the arrays.
		if (soundData[id] == null) {

            try {
                // Create Sound filename
                String fileName = "/" + id + ".wav";
                InputStream stream;
                if ((stream = Class.forName("SoundPlayer").getResourceAsStream(fileName)) == null) {
                    System.out.println("Error  getting Stream : " + fileName);
                    return;
                }

                //Reading whole file content
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                int byteIn = stream.read();
                while (byteIn != -1) {
                    byteOut.write(byteIn);
                    byteIn = stream.read();
                }
                stream.close();
                soundData[id] = byteOut.toByteArray();
                byteOut.close();
            } catch (IOException ex) {
            } catch (ClassNotFoundException ex1) {
            }

			sounds[id] = new Sound(soundData[id], Sound.FORMAT_WAV);
			sounds[id].setGain(170);
		}
		// The id is kept even if loading failed, and playSound then does nothing for a null entry.
		currentSound = id;
	}

	/**
	 * Starts the loaded music
	 */
	public static final void resume() {
		if (player != null) {
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * play the sound
     */
	public static final void playSound() {
        if(sounds[currentSound] != null) {
            sounds[currentSound].play(1);
		}
	}


	/**
	 * Close resources only for Midi files
	 */
	public static final void close() {
		if (player != null) {
			// Pausing first rewinds to the start, and the loop then blocks until the player
			// reports that it is closed.
			pause();
			player.close();
			while (player.getState() != Player.CLOSED) {
				Thread.yield();
			}
			player = null;
		}
	}

	/**
	 * Stop playing music & reset to start point
	 */
	public static final void pause() {
		if (player != null) {
			stop();
			try {
				// This rewinds, so the next resume plays from the beginning.
				player.setMediaTime(0l);
			} catch (MediaException ignore) {
			}
		}
	}

	/**
	 * Stop playing music
	 */

	public static final void stop() {
		try {
			if (player != null) {
				player.stop();
				// The loop busy-waits until the stop has taken effect, so callers can rely on the
				// state when it returns.
				while (player.getState() != Player.PREFETCHED) {
					Thread.yield();
				}
			}
		} catch (MediaException ignore) {
		}
	}
}
