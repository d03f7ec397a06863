package unnamed;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Starts the game the way Android does (GameActivity under Robolectric) and plays keys through the
 * Activity. GameCanvas keeps its state in statics, so each test class that starts the game runs
 * in a JVM of its own (surefire reuseForks false).
 */
final class GameDriver {
    /** The first exception that ended a thread of the game (its run loop), if any. */
    static volatile Throwable crash;

    final GameActivity activity;

    GameDriver() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Waits up to timeout ms for the condition, which the game thread makes true. */
    static void await(String what, long timeout, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (crash != null) {
            throw new AssertionError(what + ": the game thread died", crash);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Holds the key until the game has seen it (the condition), then lets it go. */
    void press(int keyCode, String what, BooleanSupplier seen) throws InterruptedException {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        await(what, 10000, seen);
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // A key let go and pressed again within one frame would not count as a new press.
        Thread.sleep(100);
    }

    /** A short tap, held for a few frames. */
    void tap(int keyCode) throws InterruptedException {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Thread.sleep(150);
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Thread.sleep(150);
    }

    /** From the title, a new game in the first slot, its prologue confirmed line by line, up to field play. */
    void newGame() throws InterruptedException {
        await("title", 15000, () -> GameCanvas.background == 3);
        press(KeyEvent.KEYCODE_DPAD_CENTER, "save slots", () -> GameCanvas.background == 12);
        press(KeyEvent.KEYCODE_DPAD_CENTER, "new game", () -> GameCanvas.background == 22);
        long end = System.currentTimeMillis() + 60000;
        while (!(GameCanvas.background == 4 && !GameCanvas.busy2) && System.currentTimeMillis() < end) {
            tap(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        await("field play", 1000, () -> GameCanvas.background == 4 && !GameCanvas.busy2);
    }

    /** The ARGB colour of the shown frame at x, y. */
    static int pixel(int x, int y) {
        synchronized (Dispatcher.frame) {
            return Dispatcher.frame.bitmap.getPixel(x, y);
        }
    }

    /** Ends the game's run loop. */
    static void stop() {
        GameCanvas.setRunning(false);
    }
}
