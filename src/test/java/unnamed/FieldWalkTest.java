package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 7: walking the first map with the arrows and the digit keys: the hero moves, the camera
 * follows him, the tiles are drawn, and the wall round the map stops him.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldWalkTest {
    /** The wall tile's colour in the first tile sheet (/ti.hy). */
    private static final int WALL = 0xFF787882;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void heroWalksUpTheRoadThenWestUntilTheWallStopsHim() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        Unit hero = GameCanvas.gameState.currentSprite;
        int cameraY = GameCanvas.cameraY;
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up the road to the crossing", () -> hero.posY <= 190);
        assertTrue("the camera follows north", GameCanvas.cameraY < cameraY);

        // '4' walks west along the road; the wall column (x 0-15) stops the hero's body (8 px
        // each side of him) at x 24, however long the key is held.
        int cameraX = GameCanvas.cameraX;
        int[] moved = {1 << 30};
        game.press(KeyEvent.KEYCODE_4, "held against the west wall for 15 frames", () -> {
            if (hero.posX > 24) {
                moved[0] = GameCanvas.frameCounter;
            }
            return GameCanvas.frameCounter > moved[0] + 15;
        });
        assertEquals(24, hero.posX);
        assertTrue("the camera follows west to the map's edge", GameCanvas.cameraX < cameraX && GameCanvas.cameraX == 0);
        // 4 px into a row of tiles, clear of the shaded lines a wall tile has at 0 and 8.
        int y = 124 - (124 + GameCanvas.cameraY) % 16 + 4;
        assertEquals("wall tiles drawn at the screen's left edge", WALL, GameDriver.pixel(4, y));
    }
}
