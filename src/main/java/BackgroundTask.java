/**
 * Loads a sprite on a new thread started by begin(), then hands it to the canvas's
 * markSpriteReady; if the load throws, no ready call is made and the exception is dropped.
 */
public final class BackgroundTask implements Runnable {
	private Sprite target;
	private PetCanvas callback;

	public BackgroundTask(Sprite target, PetCanvas callback) {
		this.target = target;
		this.callback = callback;
	}

	public final void begin() {
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		try {
			target.load();
			callback.markSpriteReady(target);
		} catch (Exception exception) {
		}
	}
}
