/*
 * Saves a game, then deletes its slot from the title's slot screen (12) through the choice screen
 * (2) and the confirm dialog (1), checking the slot both on screen and on disk. The slot's store
 * file sits among the Activity's files, and the slot levels are also kept in record 1 of the
 * Loader store, where -1 marks an empty slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: a used slot is deleted through its confirm dialog (screen 1); cancel keeps it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteSlotTest {
    @After
    public void tearDown() {
        GameDriver.stop();
    }

    private static boolean slotFileKept() {
        // The first slot's store file under the name StorageUtil builds, looked up in the
        // Activity's file list.
        return Arrays.asList(ActivityHolder.getActivity().fileList()).contains("rms_SanGuo_1_hytx.dat");
    }

    /** From the slots, the used first slot's choice (2), down to delete, confirm dialog (1). */
    private static void askToDelete(GameDriver game) throws InterruptedException {
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "enter or delete", () -> GameCanvas.currentScreen == 2);
        // slotOption 1 is the delete choice.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "delete", () -> GameCanvas.slotOption == 1);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "confirm dialog", () -> GameCanvas.currentScreen == 1);
    }

    @Test
    public void deleteAsksFirstAndEmptiesTheSlot() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        game.saveAndQuit();
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "save slots", () -> GameCanvas.currentScreen == 12);
        assertTrue(slotFileKept());

        // The dialog opens on cancel.
        askToDelete(game);
        // The dialog starts on cancel, so fire alone backs out and slot 0 keeps level 1.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "cancelled", () -> GameCanvas.currentScreen == 12);
        assertEquals(1, GameCanvas.slotLevels[0]);
        assertTrue(slotFileKept());

        askToDelete(game);
        // Up moves the dialog's choice to confirm.
        game.key(KeyEvent.KEYCODE_DPAD_UP);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "deleted", () -> GameCanvas.currentScreen == 12);
        assertEquals(-1, GameCanvas.slotLevels[0]);
        assertFalse(slotFileKept());
        // Reads the stored level table directly; its first int is slot 0's level.
        byte[] levels = RecordStore.open("Loader_hytx", false).getRecord(1);
        assertEquals("the empty slot is stored", -1, new DataInputStream(new ByteArrayInputStream(levels)).readInt());
    }
}
