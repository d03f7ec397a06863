/*
 * Holds one final GameCanvas reference and nothing else; no code here reads it.
 */
package unnamed;

/**
 * Built first thing by the GameCanvas constructor, for the canvas whose host events it stands
 * for. The host reaches the canvas through Dispatcher (keys, touches, hideNotify and
 * showNotify), so nothing reads it back.
 */
public final class CanvasListener {
	public final GameCanvas canvas;

	public CanvasListener(GameCanvas canvas) {
		this.canvas = canvas;
	}
}
