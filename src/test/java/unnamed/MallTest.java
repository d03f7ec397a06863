/*
 * Buys from the mall twice in one session, first with MIDPDevice.smsSucceeds off and then on, and
 * finally buys a spear from a map object. PayCanvas progress is read through GameDriver.paying:
 * state 0 is the offer, 2 is failure, 6 is the second confirmation and 3 is success. tierMenu ties
 * the dispatcher, PromoDialog.needsRedraw and DialogPanel mode 4 into one check of the tier menu.
 * The save store's record count is compared before and after each purchase, so a failed purchase
 * that saved anything would show up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 18: the mall, system menu item 0, through PromoDialog's tier menu to PayCanvas and back
 * through GameCanvas.onOption. Unpaid (the stand-in's default) the purchase fails and changes
 * nothing; paid (this test's own switch) the reward is applied and saved, and the same tier then
 * only says it is on already. The weapon rack's spear, bought, goes into the bag at +8.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallTest {
    private static final int LSK = KeyEvent.KEYCODE_SOFT_LEFT;
    private static final int RSK = KeyEvent.KEYCODE_SOFT_RIGHT;

    @After
    public void tearDown() {
        GameDriver.stop();
        // smsSucceeds is static and is switched on mid-test, so it is reset here for later tests,
        // which expect sends to fail.
        MIDPDevice.smsSucceeds = false;
    }

    /**
     * Opens the store, returns its record count and closes it in finally, so the count can be
     * taken again later in the test.
     */
    private static int records(String store) throws Exception {
        RecordStore records = RecordStore.open(store, true);
        try {
            return records.getNumRecords();
        } finally {
            records.close();
        }
    }

    private static boolean tierMenu() {
        return Dispatcher.getCurrent() == GameCanvas.getInstance() && PromoDialog.needsRedraw && DialogPanel.mode == 4;
    }

    @Test
    public void mallOfferFailsUnpaidThenPaidIsAppliedAndOnAlreadyThenTheRackSellsItsSpear() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        game.press(LSK, "system menu", () -> GameCanvas.systemMenuOpen);
        game.press(LSK, "mall tier menu", MallTest::tierMenu);
        // Three DOWN presses move the tier menu to row 3. Each press waits until layout[0] equals
        // the row just reached, compared as a short.
        for (int row = 1; row <= 3; ++row) {
            short tier = (short) row;
            game.press(KeyEvent.KEYCODE_DPAD_DOWN, "tier " + row, () -> DialogPanel.mode == 4 && DialogPanel.layout[0] == tier);
        }
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "double EXP offer", () -> GameDriver.paying(0));
        // The value kept as exp is GameCanvas.frameNo. The failed purchase must leave it
        // unchanged, and the paid one sets it to 2.
        int exp = GameCanvas.frameNo;
        int saved = records("SMS_HYTX_SGYY");

        // Unpaid: the send fails; back to the tier menu with nothing sent, applied or counted.
        game.press(LSK, "failure screen", () -> GameDriver.paying(2));
        game.press(RSK, "back in the tier menu", MallTest::tierMenu);
        assertTrue(MIDPDevice.sent.isEmpty());
        assertEquals(1, GameCanvas.levelMultiplier);
        assertEquals(exp, GameCanvas.frameNo);
        assertEquals(saved, records("SMS_HYTX_SGYY"));

        // With sends succeeding, the flow gains a second confirmation (state 6) before success
        // (state 3), and two messages are sent in all.
        MIDPDevice.smsSucceeds = true;
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "offer again", () -> GameDriver.paying(0));
        game.press(LSK, "second confirmation", () -> GameDriver.paying(6));
        game.press(LSK, "paid", () -> GameDriver.paying(3));
        assertEquals(2, MIDPDevice.sent.size());
        game.press(LSK, "reward, back in the tier menu", MallTest::tierMenu);
        // Once paid, the multiplier goes from 1 to 2 and the save store holds exactly one record.
        assertEquals(2, GameCanvas.levelMultiplier);
        assertEquals(2, GameCanvas.frameNo);
        assertEquals(1, records("SMS_HYTX_SGYY"));

        // Once on, the same tier is not sold again: a notice instead of PayCanvas.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "already on", () -> DialogPanel.mode == 6);
        assertSame(GameCanvas.getInstance(), Dispatcher.getCurrent());
        assertEquals(2, MIDPDevice.sent.size());
        game.press(RSK, "notice closed", MallTest::tierMenu);
        // Right soft keys unwind the notice, the mall and the system menu, in that order.
        game.press(RSK, "mall closed", () -> !PromoDialog.needsRedraw);
        game.press(RSK, "system menu closed", () -> !GameCanvas.systemMenuOpen);

        // The weapon rack north-east of the start sells its spear (1016) at +8; bought, the rack
        // is emptied.
        Unit hero = GameCanvas.gameState.currentSprite;
        // Moving up to y 250 and then right from the start reaches the rack, whose offer opens
        // PayCanvas directly. smsSucceeds is still on, so this purchase is paid.
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up to the rack's row", () -> hero.posY <= 250);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "the rack's offer", () -> GameDriver.paying(0));
        game.press(LSK, "second confirmation", () -> GameDriver.paying(6));
        game.press(LSK, "paid", () -> GameDriver.paying(3));
        game.press(LSK, "back in the field", () -> Dispatcher.getCurrent() == GameCanvas.getInstance());
        // drops[2] reads -1 once the rack is emptied. The bag must then hold an item of type 1
        // with itemId 16 at enhance 8.
        assertEquals(-1, BattleData.drops[2]);
        boolean spear = false;
        for (BattleData item : GameCanvas.gameState.itemList) {
            spear |= item != null && item.type == 1 && item.itemId == 16 && item.enhance == 8;
        }
        assertTrue(spear);
    }
}
