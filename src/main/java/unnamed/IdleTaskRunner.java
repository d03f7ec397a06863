package unnamed;

/**
 * Calls handleExit on the owner only while GameCanvas.currentState is 0.
 */
public final class IdleTaskRunner implements Runnable {
	private final GameCanvas owner;

	public IdleTaskRunner(GameCanvas canvas) {
		owner = canvas;
	}

	@Override
	public final void run() {
		if (GameCanvas.currentState == 0) {
			owner.handleExit();
		}
	}
}
