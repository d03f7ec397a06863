/*
 * Boots the game through GameDriver and checks its start. The Activity must be the one
 * ActivityHolder returns, and the splash screen (18) must paint the logo on its first colour.
 * After show(), the title screen (3) must draw its backdrop and move its cursor down and back up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the launcher Activity starts Midlet and GameCanvas; splash logo, then the title menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {
    /** The title's backdrop (drawIntroScene's panel colour). */
    private static final int TITLE = 0xFF364D80;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void splashThenTitleWhoseCursorMovesWithAKey() throws Exception {
        GameDriver game = new GameDriver();
        assertEquals(game.activity, ActivityHolder.getActivity());
        // The corner must be the first logo colour made fully opaque, and the centre a different
        // colour, which shows the logo is drawn over its background.
        GameDriver.await("splash logo on its colour", 5000,
                () -> GameCanvas.currentScreen == 18 && GameDriver.pixel(5, 5) == (0xFF000000 | GameCanvas.logoColors[0]) && GameDriver.pixel(120, 160) != GameDriver.pixel(5, 5));
        game.show();

        GameDriver.await("title drawn after the logo", 10000, () -> GameCanvas.currentScreen == 3 && GameDriver.pixel(120, 100) == TITLE);
        assertEquals(0, GameCanvas.titleCursor);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "cursor on the second item", () -> GameCanvas.titleCursor == 1);
        game.press(KeyEvent.KEYCODE_DPAD_UP, "cursor back on the first item", () -> GameCanvas.titleCursor == 0);
        assertEquals(3, GameCanvas.currentScreen);
    }
}
