/*
 * Base for the screens the game draws: subclasses override paint and the input hooks. A frame is
 * produced only when repaint has marked one pending and serviceRepaints is then called while this
 * canvas is current. Painting happens under the lock on Dispatcher.frame, which the Activity's
 * view also takes while copying the frame out.
 */
package unnamed;

/**
 * A screen that draws itself and takes keys and touches (MIDP's Canvas). repaint() asks for a
 * frame and serviceRepaints() paints it at once, on the calling thread, into Dispatcher.frame
 * when this canvas is the screen shown. Key codes are J2ME's: soft keys -6 and -7, arrows -1 to
 * -4, fire -5, digits '0' to '9'.
 */
public abstract class BaseCanvas implements Screen {
    /**
     * Volatile, so a flag set by repaint on one thread is seen by serviceRepaints on another.
     */
    private volatile boolean repaintPending;

    /**
     * Returns the game action of a key code: 1 up, 6 down, 2 left, 5 right, 8 fire, and 0 for a
     * key that has none.
     */
    public static int getGameAction(int keyCode) {
        // The arrow and fire codes are the ones GameActivity.toJ2me produces; digits and soft keys
        // get 0.
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 6;
            case -3:
                return 2;
            case -4:
                return 5;
            case -5:
                return 8;
        }
        return 0;
    }

    public abstract void paint(Graphics g);

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    /** Called when the canvas stops being shown. */
    public void hideNotify() {
    }

    /** Called when the canvas starts being shown. */
    public void showNotify() {
    }

    public final void repaint() {
        repaintPending = true;
    }

    /** Paints a pending frame now; a canvas that isn't shown drops it. */
    public final void serviceRepaints() {
        // The pending flag is cleared only when a frame is painted. A canvas that is not current
        // keeps the flag until a later serviceRepaints call finds it current.
        if (repaintPending && Dispatcher.getCurrent() == this) {
            repaintPending = false;
            // Holding the frame's lock keeps FrameView.onDraw from copying a half-painted frame.
            synchronized (Dispatcher.frame) {
                // getGraphics builds a new Graphics each time, so clip, colour and font start from
                // their defaults on every frame.
                paint(Dispatcher.frame.getGraphics());
            }
        }
    }

    public int getWidth() {
        return Dispatcher.frame.getWidth();
    }

    public int getHeight() {
        return Dispatcher.frame.getHeight();
    }
}
