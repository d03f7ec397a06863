/*
 * Plays one new game into four paid offers while sending fails, and checks that each purchase
 * fails and that play resumes where that offer hands control back. Each offer is reached by key
 * presses through GameDriver, with each press waiting on game state. failAndLeave then walks the
 * same three PayCanvas steps for every offer. The offers share one session, so their order
 * matters. The tabbed menu must be closed before walking to the chest, and the death offer returns
 * the hero to the stage start, from which the battlefield lies south. nothingSentOrCounted runs
 * last, so it covers every offer made in the run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 19: the paid unlocks, each offered where the game offers it, stay locked with the unpaid
 * stand-in: a locked deputy (the generals tab), a locked chest, revive in place after the
 * player's death and the full-game unlock after the trial boss. Each purchase fails, nothing is
 * sent or counted, and the game goes on along the code's own way back for that offer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockedOffersTest {
    /**
     * PayCanvas sends an offer on the left soft key and leaves on the right; the centre key
     * confirms lines and map objects.
     */
    private static final int LSK = KeyEvent.KEYCODE_SOFT_LEFT;
    private static final int RSK = KeyEvent.KEYCODE_SOFT_RIGHT;
    private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;

    /**
     * Stops the game after every test, including one that failed midway, so the next test builds a
     * fresh GameDriver.
     */
    @After
    public void tearDown() {
        GameDriver.stop();
    }

    /**
     * Read on each call rather than held in a local, so position checks after the stage restart
     * read the current sprite.
     */
    private static Unit hero() {
        return GameCanvas.gameState.currentSprite;
    }

    /**
     * True in plain field play: GameCanvas is the dispatcher's current screen, its screen number
     * is 4 and no fade is running. Waiting on it lets a stage restart or map change settle before
     * positions are read.
     */
    private static boolean field() {
        return Dispatcher.getCurrent() == GameCanvas.getInstance() && GameCanvas.currentScreen == 4 && !GameCanvas.fading;
    }

    /** The offer on PayCanvas is sent with the left soft key; unpaid it fails, and the right soft key leaves. */
    private static void failAndLeave(GameDriver game, String offer) throws InterruptedException {
        // Each offer passes three states in order: PayCanvas state 0 (offered, within 20 seconds),
        // then state 2 after the left soft key, then GameCanvas current again after the right soft
        // key.
        GameDriver.await(offer + " offered", 20000, () -> GameDriver.paying(0));
        game.press(LSK, offer + " failed", () -> GameDriver.paying(2));
        game.press(RSK, offer + " left", () -> Dispatcher.getCurrent() == GameCanvas.getInstance());
    }

    /** No message went out and PayCanvas counted none in any slot of its store. */
    private static void nothingSentOrCounted() throws Exception {
        // Checks both channels: the device's sent list is empty, and every record of the named
        // store has 0 as its first byte. A store with no records makes the loop check nothing.
        assertTrue(MIDPDevice.sent.isEmpty());
        RecordStore counts = RecordStore.open("sangfree", true);
        try {
            for (int record = 1; record <= counts.getNumRecords(); ++record) {
                assertEquals(0, counts.getRecord(record)[0]);
            }
        } finally {
            // Closed in finally, so the store is released even when an assertion inside the loop
            // fails.
            counts.close();
        }
    }

    @Test
    public void deputyChestReviveAndFullGameStayLockedUnpaid() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();

        // Lü Bu, the fourth deputy, is locked: the generals tab offers him.
        game.press(RSK, "tabbed menu", () -> GameCanvas.menuOpen);
        // Three right presses step the top tab to 3, the generals tab, and each press waits until
        // topTab equals the tab just reached.
        for (int tab : new int[] {1, 2, 3}) {
            game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "tab " + tab, () -> GameCanvas.getInstance().activeScene.topTab == tab);
        }
        // The scene is held in a local once the generals tab is up, so the cursor check below can
        // read its cursor.
        MainScreen menu = (MainScreen) GameCanvas.getInstance().activeScene;
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "into the tab", () -> MainScreen.inMenu);
        // Cursor 3 is the fourth deputy, counting from 0.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "on Lu Bu", () -> menu.cursor == 3);
        game.press(FIRE, "his options", () -> MainScreen.menuState == 1);
        game.press(FIRE, "Lu Bu offered", () -> GameDriver.paying(0));
        failAndLeave(game, "Lu Bu");
        // After the failed purchase, the fourth deputy's slotStates[3][0] must still read 2.
        assertEquals(2, SubGeneral.slotStates[3][0]);
        // The way back for this offer is the mall's tier menu; leaving it and the menu.
        game.press(RSK, "mall left", () -> !PromoDialog.needsRedraw);
        game.press(RSK, "menu closed", () -> !GameCanvas.menuOpen);

        // The chest north-west of the start holds treasure 8, which needs the chest unlock.
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up to the chest's row", () -> hero().posY <= 250);
        // From the start at (168, 304), moving up until posY is 250 or less and then left until
        // posX is 140 or less brings the hero to the chest.
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "at the chest", () -> hero().posX <= 140);
        game.press(FIRE, "chest unlock offered", () -> GameDriver.paying(0));
        failAndLeave(game, "chest unlock");
        // The failed unlock must leave bypassItemLimit off and every unit whose params[3] is 5008
        // still enabled.
        assertFalse(GameCanvas.bypassItemLimit);
        for (Unit unit : Unit.units) {
            if (unit != null && unit.params != null && unit.params.length > 3 && unit.params[3] == 5008) {
                assertFalse("chest still shut", unit.disabled);
            }
        }

        // A lethal hit: revive in place is offered; unpaid, the hero starts the stage again.
        GameCanvas.gameState.takeDamage(100000);
        // Declining the revive restarts the stage. The checks that follow expect luck 1, full HP
        // and the start position (168, 304), the same place NewGameTest finds a new game.
        failAndLeave(game, "revive in place");
        GameDriver.await("back at the stage's start", 10000, LockedOffersTest::field);
        assertEquals(1, GameCanvas.gameState.luck);
        assertEquals(GameCanvas.gameState.getMaxHp(), GameCanvas.gameState.hp);
        assertEquals(168, hero().posX);
        assertEquals(304, hero().posY);

        // The full game not bought (lastScriptArg below 0): south to the battlefield, where the
        // captain's fall shuts the exits and offers the full game.
        GameCanvas.lastScriptArg = -1;
        // lastScriptArg was set to -1 before walking south. The walk starts a fade, and the
        // battlefield counts as reached once field play resumes with the hero at x 200.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "to the battlefield", () -> GameCanvas.fading);
        GameDriver.await("battlefield", 10000, () -> field() && hero().posX == 200);
        // The trigger unit is hit directly. The loop then taps confirm to clear any pending lines
        // until PayCanvas shows its offer, giving up after 20 seconds.
        GameCanvas.gameState.currentTrigger.takeDamage(100000);
        long end = System.currentTimeMillis() + 20000;
        while (!GameDriver.paying(0) && System.currentTimeMillis() < end) {
            game.tap(FIRE);
        }
        // forceEnd must already be set before the offer is declined and still be set after it. The
        // failed purchase must leave lastScriptArg at -1.
        assertTrue(GameCanvas.forceEnd);
        failAndLeave(game, "full game");
        assertTrue(GameCanvas.forceEnd);
        assertEquals(-1, GameCanvas.lastScriptArg);
        // Declined: the script goes on at E07 (label 6), the exits staying shut.
        assertEquals(6, PlayerState.lastChapter);
        // Runs last, so it covers all four offers of this session.
        nothingSentOrCounted();
    }
}
