/*
 * One display instance and a shared, static current screen. setCurrent swaps the screen and sends
 * the hide and show notices, and frame also serves as the lock between painting and display.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The display (MIDP's Display): it keeps the screen shown now and the 240x320 frame that the
 * shown canvas paints into. A view shows the frame (drawing it while holding its lock) and hands
 * keys and touches to getCurrent().
 */
public final class Dispatcher {
    public static final Bitmap frame = Bitmap.create(240, 320);
    private static final Dispatcher display = new Dispatcher();
    /**
     * Volatile, so a change made on one thread is seen by the Activity's callbacks on another.
     */
    private static volatile Screen current;

    /** There is one display, whatever the MIDlet. */
    public static Dispatcher getDisplay(MIDlet midlet) {
        return display;
    }

    /** The screen shown now, or null before the first setCurrent. */
    public static Screen getCurrent() {
        return current;
    }

    /** Shows screen; a canvas shown before is told that it is hidden, the new one that it is shown. */
    public void setCurrent(Screen screen) {
        Screen previous = current;
        // Showing the same screen again sends no notices.
        if (screen == previous) {
            return;
        }
        current = screen;
        // The old canvas receives hideNotify before the new one receives showNotify, and by then
        // current already points to the new screen.
        if (previous instanceof BaseCanvas) {
            ((BaseCanvas) previous).hideNotify();
        }
        if (screen instanceof BaseCanvas) {
            ((BaseCanvas) screen).showNotify();
        }
    }
}
