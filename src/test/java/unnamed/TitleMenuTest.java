/*
 * Walks the title menu from the top with the up key, checking each item the cursor reaches. It
 * opens about (screen 16), help (15) and settings (11), and each one returns to the title (3) on
 * soft right. Help is checked by comparing a copy of the frame bitmap with later frames until they
 * differ. In settings, raising and lowering musicVolume between 0 and 2 starts and drops the music
 * player and lights and unlights one bar's pixel. Last, choosing exit must end the run loop and
 * finish the activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 2: the title menu (start, exit, slots, settings, help, about, as config.hy's link lays it
 * out): settings turn the music on and off, help's text crawls up, about opens, exit ends the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest {
    /** The second volume bar, lit (DialogPanel.drawVolumeBars). */
    private static final int LIT_BAR = 0xFFCF3014;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void settingsHelpAboutAndExit() throws Exception {
        GameDriver game = new GameDriver();
        // Waits up to 15000 for the title screen before sending any key.
        GameDriver.await("title", 15000, () -> GameCanvas.currentScreen == 3);

        // Up from the first item wraps to the last, about.
        game.press(KeyEvent.KEYCODE_DPAD_UP, "about item", () -> GameCanvas.titleCursor == 5);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "about", () -> GameCanvas.currentScreen == 16);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "back from about", () -> GameCanvas.currentScreen == 3);

        game.press(KeyEvent.KEYCODE_DPAD_UP, "help item", () -> GameCanvas.titleCursor == 4);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "help", () -> GameCanvas.currentScreen == 15);
        // The pause lets frames of the help screen be drawn before the snapshot, so a later
        // difference comes from the text moving and not from the switch away from the title.
        Thread.sleep(300);
        android.graphics.Bitmap page;
        // The copy is taken while holding the frame's lock, the same lock the check below takes,
        // and it stays fixed while later frames change the live bitmap.
        synchronized (Dispatcher.frame) {
            page = Dispatcher.frame.bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
        }
        // Passes once any pixel differs from the snapshot, with no key pressed, within 3000.
        GameDriver.await("help text crawls up by itself", 3000, () -> {
            synchronized (Dispatcher.frame) {
                return !page.sameAs(Dispatcher.frame.bitmap);
            }
        });
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "back from help", () -> GameCanvas.currentScreen == 3);

        game.press(KeyEvent.KEYCODE_DPAD_UP, "settings item", () -> GameCanvas.titleCursor == 3);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "settings", () -> GameCanvas.currentScreen == 11);
        // Music starts out off, so no player exists before the volume is raised.
        assertNull(GameDriver.music());
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "music on", () -> GameCanvas.musicVolume == 1);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "louder", () -> GameCanvas.musicVolume == 2);
        // Pixel (89, 173) lies on the second bar, which is lit only at volume 2 and above; the
        // player must be in the STARTED state at the same time.
        GameDriver.await("music playing, two bars lit", 2000,
                () -> GameDriver.music() != null && GameDriver.music().getState() == Player.STARTED && GameDriver.pixel(89, 173) == LIT_BAR);
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "softer", () -> GameCanvas.musicVolume == 1);
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "music off", () -> GameCanvas.musicVolume == 0);
        // At volume 0 the player is gone and the second bar is no longer lit.
        GameDriver.await("music stopped", 2000, () -> GameDriver.music() == null && GameDriver.pixel(89, 173) != LIT_BAR);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "back from settings", () -> GameCanvas.currentScreen == 3);

        // From settings at 3, two ups reach 2 and then 1; next copies item because the lambda can
        // capture only an effectively final variable.
        for (int item = 2; item >= 1; item--) {
            int next = item;
            game.press(KeyEvent.KEYCODE_DPAD_UP, "exit item", () -> GameCanvas.titleCursor == next);
        }
        // The item at cursor 1 must be entry 6 of titleItems.
        assertEquals(6, GameCanvas.titleItems[1]);
        // The activity is not finishing before exit is chosen, so the assertion after the press
        // shows that the exit caused it.
        assertFalse(game.activity.isFinishing());
        // Midlet.instance turning null is the sign that the run loop has ended.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "the run loop ends", () -> Midlet.instance == null);
        assertTrue(game.activity.isFinishing());
    }
}
