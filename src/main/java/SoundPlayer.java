/*
 * Plays or preloads one audio resource at a time through the Mobile Media API, on a worker thread.
 * play() maps the requested MIME type to one the device reports and stores the source, type and
 * loop count. It discards the current player only when the source differs, then starts a thread
 * running run(). run() reuses the player when source equals loadedSource; otherwise it creates,
 * realizes and starts a new one. cache() sets a flag so that run() stops after prefetching.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable, PlayerListener {
	/**
	 * loadedSource and loadedMimeType describe the live player; killPlayer clears both whenever it
	 * closes that player.
	 */
	private String loadedSource = "";
	private String loadedMimeType = "";
	private String source = "";
	private String mimeType = "audio/x-wav";
	/**
	 * Set by cache() and cleared by run() once the preload finishes, so the next play() starts
	 * playback.
	 */
	private boolean cacheOnly = false;
	private boolean gcAfterRelease = true;
	private Player player = null;
	private Thread playThread = null;
	/**
	 * Kept in 0..100 by setVolume, and applied only when volumeEnabled is true.
	 */
	private int volume = 100;
	public boolean volumeEnabled = false;
	/**
	 * 0 and 1 leave the player's default loop count; any other value goes to setLoopCount, where
	 * -1 means loop indefinitely.
	 */
	private int loopCount = 1;
	/**
	 * When true, createPlayer registers this object, and playerUpdate then receives the player's
	 * events.
	 */
	private boolean listenerAttached = false;
	/**
	 * Turns on appends to debugLog in createPlayer and playerUpdate; event times there are
	 * measured from startTime.
	 */
	private boolean debugEnabled = false;
	private String debugLog = "";
	private long startTime = 0;

	/**
	 * Returns false, changing no state, when no supported type matches. Example: "AUDIO/X-WAV " on
	 * a device that lists only audio/wav stores audio/wav and returns true.
	 */
	public final boolean play(String source, String mime, int loopCount) {
		String supportedType;
		if ((supportedType = findSupportedType(mime)) != null) {
			this.source = source;
			mimeType = supportedType;
			this.loopCount = loopCount;
			killPlayer(false);
			playThread = new Thread(this);
			playThread.start();
			return true;
		} else {
			System.out.println("Unsupported mime-type: " + mime);
			return false;
		}
	}

	/**
	 * If play returns false, cacheOnly stays set for the next call.
	 */
	public final boolean cache(String source, String mime, int loopCount) {
		cacheOnly = true;
		return play(source, mime, loopCount);
	}

	public final void stop() {
		killPlayer(true);
	}

	public final void run() {
		try {
			if (cacheOnly) {
				// A player already built for this source is kept as it is.
				if (!source.equals(loadedSource)) {
					createPlayer();
					player.realize();
					// A new player gets a volume only when the level differs from 100.
					if (volumeEnabled && volume != 100) {
						System.out.println("Setting Volume to " + volume);
						try {
							((VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl")).setLevel(volume);
						} catch (Exception ex) {
							System.out.println("Unable to set volume: " + ex.toString());
						}
					}
					player.prefetch();
				}
				cacheOnly = false;
			} else {
				if (source.equals(loadedSource)) {
					// A reused player gets the level even at 100, since it may still hold an
					// earlier one.
					if (volumeEnabled) {
						System.out.println("Setting Volume to " + volume);
						try {
							((VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl")).setLevel(volume);
						} catch (Exception ex) {
							System.out.println("Unable to set volume: " + ex.toString());
						}
					}
					// MIDI players are rewound before they restart: the API clamps a negative
					// media time to zero. A failure there is ignored, and start still runs.
					if (loadedMimeType.equals("audio/midi")
							|| loadedMimeType.equals("audio/mid"))
						try {
							player.setMediaTime(-1L);
						} catch (Exception exception1) {
						}
					player.start();
				} else {
					// createPlayer leaves player null on failure, so realize throws and the catch
					// below handles it.
					createPlayer();
					player.realize();
					if (volumeEnabled && volume != 100) {
						System.out.println("Setting Volume to " + volume);
						try {
							((VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl")).setLevel(volume);
						} catch (Exception ex) {
							System.out.println("Unable to set volume: " + ex.toString());
						}
					}
					player.start();
				}
				return;
			}
		} catch (Exception exception) {

			System.out.println("SoundPlayer.run(): " + exception.toString());

			// On any failure the player is stopped, deallocated, closed and dropped.
			if (player != null) {
				try {
					player.stop();
				} catch (MediaException e) {
				}
				player.deallocate();
				player.close();
				player = null;
				if (gcAfterRelease)
					System.gc();
			}
		}
	}

	/**
	 * loadedSource and loadedMimeType are updated only after Manager.createPlayer succeeds on the
	 * classpath resource.
	 */
	private void createPlayer() {
		try {
			if (debugEnabled) {
				debugLog += "-- createPlayer --\n";
				debugLog += source + "\n";
				debugLog += mimeType + "\n";
				debugLog += "--------------------\n";
			}
			player = Manager.createPlayer(getClass().getResourceAsStream(source), mimeType);
			if (listenerAttached) {
				player.addPlayerListener(this);
			}
			if (loopCount == 0 || loopCount == 1) {
			} else {
				player.setLoopCount(loopCount);
			}
			loadedSource = source;
			loadedMimeType = mimeType;
		} catch (Exception exception) {
			System.out.println("SoundPlayer.createPlayer(): " + exception.toString());
			if (player != null) {
				try {
					player.stop();
				} catch (MediaException mediaException) {
				}
				player.deallocate();
				player.close();
				player = null;
				if (gcAfterRelease)
					System.gc();
			}
		}
	}

	/**
	 * With force false, the player survives when source already equals loadedSource, which lets
	 * play() reuse it; stop() passes true. Closing clears loadedSource, so the next run() builds a
	 * new player.
	 */
	private void killPlayer(boolean force) {
		try {
			if (player != null && (!source.equals(loadedSource) || force)) {
				try {
					player.stop();
				} catch (MediaException mediaException) {
				}
				player.deallocate();
				player.close();
				player = null;
				loadedSource = "";
				loadedMimeType = "";
				if (gcAfterRelease)
					System.gc();
			}
		} catch (Exception exception) {
			System.out.println("SoundPlayer.killPlayer(): " + exception.toString());
		}
	}

	/**
	 * Returns the device's own type string: an exact match first, then a known alias. Example:
	 * "audio/midi" on a device listing audio/x-midi returns audio/x-midi. Null means nothing
	 * matched.
	 */
	private static String findSupportedType(String mimeType) {
		mimeType = mimeType.toLowerCase().trim();
		String supportedTypes[] = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < supportedTypes.length; i++)
			if (mimeType.equals(supportedTypes[i]))
				return supportedTypes[i];

		// The device list is scanned in order, so the first listed alias wins.
		for (int i = 0; i < supportedTypes.length; i++)
			if (mimeType.equals("audio/mpeg")) {
				if (supportedTypes[i].equals("audio/mp3")
						|| supportedTypes[i].equals("audio/mpeg3")
						|| supportedTypes[i].equals("audio/x-mpeg"))
					return supportedTypes[i];
			} else if (mimeType.equals("audio/x-wav")) {
				if (supportedTypes[i].equals("audio/wav"))
					return supportedTypes[i];
			} else if (mimeType.equals("audio/midi")) {
				if (supportedTypes[i].equals("audio/mid")
						|| supportedTypes[i].equals("audio/x-midi"))
					return supportedTypes[i];
			} else if (mimeType.equals("audio/x-smaf")) {
				if (supportedTypes[i].equals("audio/mmf")
						|| supportedTypes[i].equals("audio/x-mmf")
						|| supportedTypes[i].equals("application/x-smaf")
						|| supportedTypes[i].equals("application/x-smaf-audio")
						|| supportedTypes[i].equals("application/vnd.smaf"))
					return supportedTypes[i];
			} else if (mimeType.equals("application/x-smaf-audio")
					|| mimeType.equals("application/x-smaf-phrase")) {
				if (supportedTypes[i].equals("audio/mmf")
						|| supportedTypes[i].equals("audio/x-mmf")
						|| supportedTypes[i].equals("audio/x-smaf"))
					return supportedTypes[i];
			}

		return null;
	}

	/**
	 * Example: 150 becomes 100 and -5 becomes 0. The new level reaches a player only on the next
	 * run().
	 */
	public final void setVolume(int volume) {
		if (volume > 100)
			volume = 100;
		if (volume < 0)
			volume = 0;
		this.volume = volume;
	}

	/**
	 * Only logs the event name, so playback never depends on this callback.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (debugEnabled) {
			debugLog += event + " @ " + (System.currentTimeMillis() - startTime) + "ms\n";
		}
		System.out.println("SoundPlayer.currentState = " + event);
	}
}
