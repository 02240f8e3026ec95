/*
 * Single shared player for looping MIDI resources through the MMAPI Player. playSceneMusic
 * prepares a scene track without starting it, and startPlayback and stopPlayback control it.
 * playTrack, gated by GameScreen.play, reloads only when the requested track differs from
 * currentTrack and otherwise restarts the current player. MediaExceptions are swallowed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {

	/**
	 * Built once by getInstance; the host passed on later calls is ignored.
	 */
	static MusicPlayer instance = null;
	GameCanvas host;
	Player player = null;
	int currentTrack = -1;

	public static MusicPlayer getInstance(GameCanvas host) {
		if (instance == null)
			instance = new MusicPlayer(host);
		return instance;
	}

	public void playSceneMusic(int id) {

		String path = "";
		// Ids 0 and 2 share the menu track; any other id leaves path empty.
		switch(id){
		case 0:
			path = "/mainmenu.mid";
			break;
		case 1:
			path = "/fight.mid";
			break;
		case 2:
			path = "/mainmenu.mid";
			break;
			
		}
		
		// The scene's track replaces the last one, so the next playTrack loads its track again.
		currentTrack = -1;
		player = createPlayer(path);
		if(player != null){
			// A loop count of -1 repeats indefinitely, and realize and prefetch ready the player
			// so startPlayback can start it.
			player.setLoopCount(-1);
			try {
				player.realize();
				player.prefetch();
			} catch (MediaException e) {
			}
		}
	}
	
	
	Player createPlayer(String path) {
		Player player = null;
		// An existing player is closed first, so each scene loads its own track.
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
		try {
			InputStream is = host.midlet.getClass().getResourceAsStream(path);
			player = Manager.createPlayer(is, "audio/midi");
			is.close();
			return player;
		} catch (Exception e) {
			// The local holds whatever was created before the failure, or null if createPlayer
			// itself threw.
			return player;
		}
	}
	
	public MusicPlayer(GameCanvas host) {
		this.host = host;
	}

	public void startPlayback() {
		if (player != null)
			try {
				player.start();
			} catch (MediaException e) {
			}
	}

	public void stopPlayback() {
		if (player != null)
			try {
				player.stop();
			} catch (MediaException e) {
			}
	}

	public void playTrack(int track) {
		if (!GameScreen.play) {
			return;
		}
		try {
			// Reloads when a new track differs from the loaded one or nothing is loaded. For
			// example, with currentTrack 2, playTrack(2) or playTrack(-1) just restarts the
			// player, while playTrack(-1) with nothing loaded loads track 1.
			if (((track != -1) && (track != currentTrack))
					|| (currentTrack == -1)) {
				if (player != null) {
					player.stop();
					player.close();
					player = null;
				}
				if (track != -1) {
					currentTrack = track;
				} else {
					currentTrack = 1;
					track = currentTrack;
				}

				String path = "";
				// Tracks 0 and 1 both use the same file.
				switch (track) {
				case 0:
					path = "/01.mid";
					break;
				case 1:
					path = "/01.mid";
					break;
				case 2:
					path = "/02.mid";
					break;
				default:
				}
				InputStream is = host.midlet.getClass().getResourceAsStream(path);
				player = Manager.createPlayer(is, "audio/midi");
				if (player != null) {
					player.setLoopCount(-1);
					player.realize();
					player.prefetch();
				}
				is.close();
				player.start();
			} else {
				player.start();
			}
		} catch (Exception e) {
			// A track that failed to load is loaded again on the next call.
			currentTrack = -1;
		}

	}
}
