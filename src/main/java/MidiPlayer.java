import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Controller for playing a midi resource.
 */		
public final class MidiPlayer {

	Player player;
	InputStream is;
	
	boolean stopped= true;
	
	
	/**
	 * Creates a player based on passed resourcename
	 * @param resourcename
	 */
	public MidiPlayer (String resourcename) {
		try {
			is= this.getClass().getResourceAsStream(resourcename);
			// Any failure leaves player null, and later calls then fail inside their own catch
			// blocks or throw.
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Runs the player (from beginning)
 	 */
	public final void play() {
		try {
			// Rewinds first so every play starts from the beginning.
			player.setMediaTime(0);
		} catch (Exception e) {
			
		}
		try {
			player.start();
			stopped= false;
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the player (if running)
 	 */
	public final void stop() {
		try {
			player.stop();
			stopped= true;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true if player is running.
 	 */
	public final boolean isPlaying() {
		if (stopped) return false;
		else return true;
	}
	
	/**
	 * Sets player loop count
 	 */
	public final void setLoopCount(int count) {
		// Not wrapped in a try, unlike the other calls.
		player.setLoopCount(count);
	}
	
	/**
	 * Releases the player and attached resources
 	 */
	public final void release() {
		try {
			// Any exception skips the remaining closes; the fields are cleared either way.
			player.deallocate();
			player.close();
			is.close();
		} catch (Exception e) {
		}
		player= null;
		is= null;
	}
}
