package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6: when Android pauses the Activity the game stops its frames and its music; when it resumes,
 * the frames and keys go on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseResumeTest {
    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void pauseStopsFramesAndMusicAndResumeGoesOn() throws Exception {
        GameDriver game = new GameDriver();
        GameDriver.await("title", 15000, () -> GameCanvas.currentScreen == 3);
        for (int item = 5; item >= 3; item--) {
            int next = item;
            game.press(KeyEvent.KEYCODE_DPAD_UP, "settings item", () -> GameCanvas.titleCursor == next);
        }
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "settings", () -> GameCanvas.currentScreen == 11);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "music on", () -> GameCanvas.musicVolume == 1);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "title", () -> GameCanvas.currentScreen == 3);
        GameDriver.await("music playing", 2000, () -> GameDriver.music() != null && GameDriver.music().getState() == Player.STARTED);

        // What Android calls when another app comes to the front, and when the game returns.
        game.activity.onPause();
        assertNull("music stopped", GameDriver.music());
        int frame = GameCanvas.frameCounter;
        Thread.sleep(500);
        // A frame under way when the pause came may still end; no other follows.
        assertEquals("no frames while paused", frame, GameCanvas.frameCounter, 1);

        game.activity.onResume();
        GameDriver.await("frames again", 2000, () -> GameCanvas.frameCounter > frame + 1);
        game.press(KeyEvent.KEYCODE_DPAD_UP, "keys again", () -> GameCanvas.titleCursor == 2);
    }
}
