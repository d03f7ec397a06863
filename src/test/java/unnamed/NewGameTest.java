/*
 * Plays from a cold start to field play and checks each screen number on the way: 3 for the title,
 * 12 for the save slots, 7 while the prologue talks and 4 for the field. The prologue loop taps
 * confirm for at most a minute, until field play is up with no fade, and records whether a dialog
 * line was seen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 3: from the title, a new game in an empty slot: tip and fade, prologue, field play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
    /** The hero's placeholder colour (layer 1 of the sprite pack in /ad.hy). */
    private static final int HERO = 0xFF285ADC;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void newGameReachesFieldPlayOnTheFirstMapWithTheHeroDrawn() throws Exception {
        GameDriver game = new GameDriver();
        game.show();
        GameDriver.await("title", 15000, () -> GameCanvas.currentScreen == 3);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "save slots", () -> GameCanvas.currentScreen == 12);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "new game: fade from the slots", () -> GameCanvas.currentScreen != 12);
        // Confirming on the slots screen starts the new game and sets the key its save will use.
        assertEquals("SanGuo_1_hytx", GameCanvas.pendingSaveKey);
        // The prologue's dialog lines and its reward notice each take a confirm.
        boolean prologue = false;
        long end = System.currentTimeMillis() + 60000;
        while (!(GameCanvas.currentScreen == 4 && !GameCanvas.fading) && System.currentTimeMillis() < end) {
            // The flag is OR-ed on each pass, so a single sighting of screen 7 with a dialog line
            // is enough.
            prologue |= GameCanvas.currentScreen == 7 && DialogPanel.mode == 2;
            game.tap(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertTrue("the prologue's dialog", prologue);
        GameDriver.await("field play", 1000, () -> GameCanvas.currentScreen == 4);
        assertEquals(0, Unit.mapId);
        Unit hero = GameCanvas.gameState.currentSprite;
        // A new game starts on map 0 at (168, 304) with full HP.
        assertEquals(168, hero.posX);
        assertEquals(304, hero.posY);
        assertEquals(GameCanvas.gameState.getMaxHp(), GameCanvas.gameState.hp);
        // The sampled point is 16 pixels above the hero's position, converted to screen
        // coordinates by subtracting the camera offset. It must have the hero's colour.
        GameDriver.await("hero drawn", 2000, () -> GameDriver.pixel(hero.posX - GameCanvas.cameraX, hero.posY - GameCanvas.cameraY - 16) == HERO);
    }
}
