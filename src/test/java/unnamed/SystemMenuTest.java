/*
 * Drives a new game into field play with key presses and opens the system menu there to check the
 * minimap's scrolling. It then walks onto the battlefield and checks that the minimap now opens at
 * a view set by the stage. Last, it saves and quits, and reads back the record stores to check
 * their contents. Every press names the state it expects as a condition on GameCanvas's static
 * fields or on the scene's fields. tearDown calls GameDriver.stop after every test, whether it
 * passed or failed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 17: the system menu (left soft key) in field play: the minimap of the stage, saving into
 * the record stores, and quitting to the title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemMenuTest {
    @After
    public void tearDown() {
        GameDriver.stop();
    }

    /**
     * Opens the named store with false and fails, naming the store, unless it holds exactly one
     * record; the returned stream reads that record, number 1.
     */
    private static DataInputStream record(String store) throws Exception {
        RecordStore records = RecordStore.open(store, false);
        assertEquals(store, 1, records.getNumRecords());
        return new DataInputStream(new ByteArrayInputStream(records.getRecord(1)));
    }

    @Test
    public void minimapThenSaveIntoTheStoresAndQuitToTheTitle() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        // The scene is read once here, and its topTab and mapScrollX are read again after the move
        // to the battlefield, so the test relies on activeScene staying this same MainScreen.
        MainScreen menu = GameCanvas.getInstance().activeScene;
        game.press(KeyEvent.KEYCODE_SOFT_LEFT, "system menu", () -> GameCanvas.systemMenuOpen);
        // Two downs move topTab from 0 through 1 to 2, the minimap item.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "save item", () -> menu.topTab == 1);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "minimap item", () -> menu.topTab == 2);
        // enhanceConfirm turning true is what marks the minimap as open.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "minimap", () -> GameCanvas.enhanceConfirm);
        // The opening scroll is kept so the left press can be shown to raise it, and so the
        // battlefield's opening view can be checked against it.
        int x = menu.mapScrollX;
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "minimap scrolled", () -> menu.mapScrollX > x);
        // The first soft right closes only the minimap and leaves the menu open; the second one
        // closes the menu.
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "back to the menu", () -> !GameCanvas.enhanceConfirm);
        assertTrue(GameCanvas.systemMenuOpen);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "menu closed", () -> !GameCanvas.systemMenuOpen);

        // On the battlefield (the tile east of the town on the city's map) the view follows the stage.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "the exit to the battlefield", () -> Unit.mapId == 1);
        // No further key is sent until screen 4 is showing and the fade has ended.
        GameDriver.await("on the battlefield", 10000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.fading);
        game.press(KeyEvent.KEYCODE_SOFT_LEFT, "system menu", () -> GameCanvas.systemMenuOpen);
        // Presses down until the minimap tab is reached, without assuming which tab the reopened
        // menu starts on.
        while (menu.topTab != 2) {
            game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "minimap", () -> GameCanvas.enhanceConfirm);
        // The battlefield's minimap opens 50 left of the field's opening view, whatever the
        // earlier scroll left behind; for example, if the field view opened at 120, this one must
        // open at 70.
        assertEquals(x - 50, menu.mapScrollX);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "back to the menu", () -> !GameCanvas.enhanceConfirm);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "menu closed", () -> !GameCanvas.systemMenuOpen);

        game.saveAndQuit();
        assertNull(GameCanvas.gameState);
        // The game store must hold 8 records after the save.
        assertEquals(8, RecordStore.open("SanGuo_1_hytx", false).getNumRecords());
        DataInputStream loader = record("Loader_hytx");
        // The first int is slot 1's level, and -1 in the second marks slot 2 as empty.
        assertEquals("level of slot 1", 1, loader.readInt());
        assertEquals("slot 2 empty", -1, loader.readInt());
        DataInputStream keys = record("KeyValue_hytx");
        // The key store holds the 12 bindings as ints, in the order of GameCanvas.keyBindings.
        for (int key = 0; key < 12; key++) {
            assertEquals(GameCanvas.keyBindings[key], keys.readInt());
        }
        assertEquals("purchase flags' version", 6, record("SMS_HYTX_SGYY").readInt());
    }
}
