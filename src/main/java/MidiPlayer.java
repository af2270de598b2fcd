import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound resource played through javax.microedition.media. Where the host has no sound
 * device, or the sound can't be opened, it stays silent.
 */
public final class MidiPlayer {
	private Player player = null;

	/** loops: how many times to play, -1 without end. */
	public MidiPlayer(String resource, String mime, int loops) {
		try {
			InputStream in = MidiPlayer.class.getResourceAsStream(resource);
			player = Manager.createPlayer(in, mime);
			player.realize();
			player.setLoopCount(loops);
		} catch (Exception e) {
			Gfx.log("sound " + resource + " stays silent: " + e);
			player = null;
		}
	}

	public void play() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
			Gfx.log("sound: " + e);
		}
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
			Gfx.log("sound: " + e);
		}
	}

	public void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}
}
