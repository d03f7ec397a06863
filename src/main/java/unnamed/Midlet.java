/*
 * Starts the game on the MIDP side. startApp stores itself in two static fields that other code
 * reads, makes a new GameCanvas current on its Display and runs the canvas on its own thread.
 * shutdown finishes the Android Activity.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: startApp builds the one GameCanvas, shows it and starts its thread.
 */
public final class Midlet extends MIDlet {
    public static Midlet instance;
    public static MIDlet app;

    public void startApp() throws java.io.IOException {
        instance = this;
        app = this;
        GameCanvas canvas = new GameCanvas();
        Dispatcher.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    /** The run loop has ended: the game closes its Activity. */
    public void shutdown() {
        ActivityHolder.getActivity().finish();
    }
}
