/*
 * Checks field movement and sprite drawing. The first test starts a game through GameDriver, walks
 * the hero north and then west into the map's wall, and checks his position, the camera and one
 * pixel of the drawn wall. The second test runs after it in name order and builds Assets sets by
 * reflection. It draws RLE-decoded parts both directly and through the layer map. It then checks
 * that a page loaded twice is still freed by one unload. It waits for the first test's game thread
 * to end, and it puts back the layers and page that the game loaded before the load checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 7: walking the first map with the arrows and the digit keys: the hero moves, the camera
 * follows him, the tiles are drawn, and the wall round the map stops him.
 */
// The game's test comes first by name: after the other, tearDown's stop would keep a game from running.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
        // posY 190 or less marks the crossing. The camera Y read before the walk must be lower by
        // then.
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up the road to the crossing", () -> hero.posY <= 190);
        assertTrue("the camera follows north", GameCanvas.cameraY < cameraY);

        // '4' walks west along the road; the wall column (x 0-15) stops the hero's body (8 px
        // each side of him) at x 24, however long the key is held.
        int cameraX = GameCanvas.cameraX;
        // moved[0] holds the last frame on which the hero was still east of x 24. It starts near
        // 2^30, so the condition stays false until it has been set. It is an array so that the
        // lambda can write to it.
        int[] moved = {1 << 30};
        game.press(KeyEvent.KEYCODE_4, "held against the west wall for 15 frames", () -> {
            if (hero.posX > 24) {
                moved[0] = GameCanvas.frameCounter;
            }
            // True once 15 frames pass with the hero at x 24 or less. For example, if he was last
            // at x 25 on frame 300, the key is let go on frame 316.
            return GameCanvas.frameCounter > moved[0] + 15;
        });
        assertEquals(24, hero.posX);
        assertTrue("the camera follows west to the map's edge", GameCanvas.cameraX < cameraX && GameCanvas.cameraX == 0);
        // 4 px into a row of tiles, clear of the shaded lines a wall tile has at 0 and 8.
        int y = 124 - (124 + GameCanvas.cameraY) % 16 + 4;
        assertEquals("wall tiles drawn at the screen's left edge", WALL, GameDriver.pixel(4, y));
    }

    /** A sprite set with the given private fields (name, value, ...). */
    private static Assets spriteSet(Object... fields) throws ReflectiveOperationException {
        // Each field name is followed by its value and set on a fresh Assets; an unknown name or a
        // wrong type throws a reflection exception.
        Assets set = new Assets();
        for (int i = 0; i < fields.length; i += 2) {
            Field field = Assets.class.getDeclaredField((String) fields[i]);
            field.setAccessible(true);
            // For a static field the instance is ignored, so a call like the scratchInts one below
            // changes the value shared by every set.
            field.set(set, fields[i + 1]);
        }
        return set;
    }

    /**
     * Sprite parts are drawn from RLE cells in the palette asked for, and from another set's page
     * through the layer map; a set loaded twice gives its page up when unloaded once.
     */
    @Test
    public void spritePartsDrawAndPagesAreFreed() throws Exception {
        // The first test's tearDown stops its game, and this test draws only once that thread has
        // cleared Midlet.instance.
        GameDriver.await("the game's thread over", 5000, () -> Midlet.instance == null);
        GameFont.init();
        // A frame of one part, whose twelve values are all zero.
        short[][] onePart = {new short[12]};
        // A 2x2 cell taken from the set's own pixel data, 4 bits deep. Palette 0 has red and
        // palette 1 has green at index 1; partSources -1 keeps the part on the set's own cells.
        Assets cells = spriteSet("kind", (byte) 1, "frames", onePart, "partSources", new byte[][]{{-1}},
                "frameData", new short[]{2, 2}, "pixelData", new byte[]{0x31}, "pixelOffsets", new short[1],
                "bitDepth", (short) 4, "bitMask", 15, "partBitmaps", new Bitmap[2][1],
                "palettes", new int[][]{{0, 0xFFFF0000}, {0, 0xFF00FF00}});
        Bitmap screen = Bitmap.create(240, 320);
        // The draw asks for palette 1, so the cell comes out green at 10,10.
        cells.drawFrameSet(true, -1, screen.getGraphics(), 10, 10, false, false, 0, 1, true);
        spriteSet("scratchInts", new int[0]); // the shared decode buffer starts empty again
        // The same set is drawn again 10 px to the right through drawFrame. It must decode into
        // the emptied buffer and still give the palette-1 colour.
        cells.drawFrame(screen.getGraphics(), 20, 10, false, false, 0, 1, true);
        assertEquals(0xFF00FF00, screen.bitmap.getPixel(11, 11));
        assertEquals(0xFF00FF00, screen.bitmap.getPixel(21, 11));

        // Slot 0 of the layer map is layer 1, whose page is 2.
        Assets[] layers = Assets.layers;
        // The game's layers and page 1 are saved here and put back after this part.
        Bitmap page1 = Assets.pages[1];
        Assets.layers = new Assets[]{null, spriteSet("pageIndex", (short) 2, "frameData", new short[]{0, 0, 2, 2})};
        Assets.layerIndexMap = new byte[]{1};
        Assets.pages[1] = null;
        // Page 2 is a plain blue 2x2 image, so a blue pixel at 31,11 can only come through the
        // layer map.
        Assets.pages[2] = Bitmap.createRGBImage(new int[]{0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF}, 2, 2, true);
        PlayerState.weaponEquipped = true;
        // partSources 0 sends the part to slot 0 of the layer map instead of the set's own cells.
        spriteSet("frames", onePart, "partSources", new byte[][]{{0}})
                .drawFrameSet(true, -1, screen.getGraphics(), 30, 10, false, false, 0, 0, true);
        assertEquals(0xFF0000FF, screen.bitmap.getPixel(31, 11));

        // Back to the game's sets, which the load below releases (all but layer 1); the pages are
        // read through the canvas the game's test made.
        Assets.layers = layers;
        Assets.pages[1] = page1;
        // Bit 1 of the mask selects layer 1. The second identical load must leave nothing that
        // keeps page 1 alive after one unload.
        Assets.loadMasked(1L << 1);
        Assets.loadMasked(1L << 1);
        assertNotNull(Assets.pages[1]);
        Assets.unload(1);
        assertNull(Assets.pages[1]);
    }
}
