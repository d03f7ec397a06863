/*
 * Drives the purchase canvas from outside under Robolectric. Each test starts a purchase, presses
 * soft keys and polls the private state field by reflection, because the canvas changes state on
 * its own thread. MIDPDevice's static smsSucceeds switch decides whether sending works, and its
 * sent list records each message. Host receives results through onOption, and the sangfree record
 * store holds the item's send count. tearDown sets the static finished flag so the threads end,
 * then clears the device statics so no test sees another's sends.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ActivityHolder;
import unnamed.Dispatcher;
import unnamed.GameFont;
import unnamed.RecordStore;

/**
 * Job 18 as far as PayCanvas goes: a purchase as PromoDialog.requestPayment starts it, played
 * with the soft keys (-6 left, -7 right) while PayCanvas's own thread runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayCanvasTest {
    /**
     * Opaque green in the ARGB form Bitmap.getPixel returns; the offer text is expected in this
     * exact colour.
     */
    private static final int GREEN = 0xFF00FF00;

    /** The game's side of a purchase: keeps the results it is handed. */
    static final class Host implements SmsPay {
        /**
         * Vector is synchronized, so the canvas thread can add results while the test thread reads
         * the size.
         */
        final Vector<Integer> results = new Vector<Integer>();

        public void onOption(int choice) {
            results.add(choice);
        }
    }

    /**
     * An empty anonymous MIDlet is enough to key Dispatcher's display.
     */
    private final MIDlet midlet = new MIDlet() {};
    private final Host host = new Host();
    private PayCanvas pay;

    @Before
    public void setUp() {
        // The storage and display code reach the Activity through ActivityHolder, so each test
        // sets a fresh one before anything else.
        ActivityHolder.activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameFont.init();
        // The 240 by 300 size matches the regions offerIsPaintedIntoTheFrame checks, and
        // "sangfree" names the store that sentCount opens.
        pay = new PayCanvas(midlet, host, "23", "01", "01", "sangfree", 240, 300, false);
    }

    @After
    public void tearDown() throws Exception {
        // Ends the purchase threads (the warning state has no way out of its own).
        staticField("finished").setBoolean(null, true);
        // The sleep gives the canvas thread time to see the flag and exit before the next test
        // starts.
        Thread.sleep(150);
        // These are static, so without the reset one test's sends would carry into the next test.
        MIDPDevice.smsSucceeds = false;
        MIDPDevice.sent.clear();
    }

    private static Field staticField(String name) throws Exception {
        Field field = PayCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * state is private, so it is read by reflection on each poll.
     */
    private int state() throws Exception {
        Field field = PayCanvas.class.getDeclaredField("state");
        field.setAccessible(true);
        return field.getInt(pay);
    }

    private void awaitState(int expected) throws Exception {
        // Polls every 50 ms for up to 200 tries (about 10 s) and then asserts, so a timeout fails
        // with the last state seen.
        for (int i = 0; i < 200 && state() != expected; ++i) {
            Thread.sleep(50);
        }
        assertEquals(expected, state());
    }

    private void awaitResults(int count) throws Exception {
        for (int i = 0; i < 200 && host.results.size() < count; ++i) {
            Thread.sleep(50);
        }
        assertEquals(count, host.results.size());
    }

    /** As PromoDialog.requestPayment: a 2-yuan item with its ids, then the canvas is shown. */
    private void start(boolean permanent, String propCode) {
        // Only permanent and propCode vary between tests. An empty propCode is the missing-id case
        // that leads to state 7.
        pay.startPayment(permanent, 3, "\u8fd8\u9b42\u4e39", "desc", 2, 65280, 0, '\n', propCode, "39", false, null);
        Dispatcher.getDisplay(midlet).setCurrent(pay);
    }

    private static int sentCount(int record) throws Exception {
        // Record 4's first byte is the item's send count; the byte is widened to int on return.
        RecordStore store = RecordStore.open("sangfree", false);
        try {
            return store.getRecord(record)[0];
        } finally {
            store.close();
        }
    }

    @Test
    public void unpaidPurchaseGoesFromOfferThroughSendingToFailure() throws Exception {
        start(false, "21");
        awaitState(0);
        pay.keyPressed(-6);
        // State 2 is reached with smsSucceeds false, so nothing is recorded and the count stays 0.
        awaitState(2);
        assertTrue(MIDPDevice.sent.isEmpty());
        assertEquals(0, sentCount(4));
        pay.keyPressed(-7);
        // Leaving hands the host result 0 and makes the host the current screen again.
        awaitResults(1);
        assertEquals(Integer.valueOf(0), host.results.get(0));
        assertSame(host, Dispatcher.getCurrent());
    }

    @Test
    public void rightSoftKeyCancelsTheOffer() throws Exception {
        start(false, "21");
        awaitState(0);
        pay.keyPressed(-7);
        awaitResults(1);
        assertEquals(Integer.valueOf(0), host.results.get(0));
        assertSame(host, Dispatcher.getCurrent());
    }

    /**
     * With sending set to succeed: the first message, the second confirmation, the second
     * message, then the paid result; the permanent item's count stays, so it is bought already.
     */
    @Test
    public void paidPermanentItemIsCountedAndThenAlreadyBought() throws Exception {
        MIDPDevice.smsSucceeds = true;
        start(true, "21");
        awaitState(0);
        pay.keyPressed(-6);
        // State 6 is the second confirmation after the first message; state 3 follows the second
        // message.
        awaitState(6);
        pay.keyPressed(-6);
        awaitState(3);
        assertEquals(2, MIDPDevice.sent.size());
        assertEquals("sms://1065800000000001", MIDPDevice.sent.get(0).address);
        assertEquals("sms://1065800000000002", MIDPDevice.sent.get(1).address);
        pay.keyPressed(-6);
        awaitResults(1);
        assertEquals(Integer.valueOf(1), host.results.get(0));
        // The count is now 1, so the same permanent item opens straight in state 5, and the right
        // key there reports 0.
        assertEquals(1, sentCount(4));

        start(true, "21");
        awaitState(5);
        pay.keyPressed(-7);
        awaitResults(2);
        assertEquals(Integer.valueOf(0), host.results.get(1));
    }

    @Test
    public void missingIdsShowTheWarning() throws Exception {
        start(false, "");
        awaitState(7);
        pay.keyPressed(-6);
        // State 7 ignores the left key: 200 ms later it is still 7 and nothing has been reported.
        Thread.sleep(200);
        assertEquals(7, state());
        assertTrue(host.results.isEmpty());
    }

    /** The run loop paints the offer into the display's frame: green text on black. */
    @Test
    public void offerIsPaintedIntoTheFrame() throws Exception {
        android.graphics.Bitmap frame = Dispatcher.frame.bitmap;
        // The frame is erased to white, so the black background shows only once the canvas thread
        // has painted.
        frame.eraseColor(0xFFFFFFFF);
        start(false, "21");
        for (int i = 0; i < 100 && frame.getPixel(120, 2) != 0xFF000000; ++i) {
            Thread.sleep(50);
        }
        // The pixels are read while holding the frame's monitor, so a repaint can't interleave
        // with the reads.
        synchronized (Dispatcher.frame) {
            assertEquals(0xFF000000, frame.getPixel(120, 2));
            assertTrue(hasGreen(frame, 30, 20, 210, 260));
            // The confirm and cancel labels in the bottom corners.
            assertTrue(hasGreen(frame, 0, 280, 30, 300));
            assertTrue(hasGreen(frame, 210, 280, 240, 300));
            // Nothing green lies between x 60 and 180 on the bottom row, so text appears only in
            // the two corners.
            assertTrue(!hasGreen(frame, 60, 280, 180, 300));
        }
    }

    /**
     * Scans the half-open rectangle (left and top included, right and bottom excluded) and stops
     * at the first exact GREEN pixel; blended edge pixels don't match.
     */
    private static boolean hasGreen(android.graphics.Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                if (bitmap.getPixel(x, y) == GREEN) {
                    return true;
                }
            }
        }
        return false;
    }
}
