/*
 * Drives a whole game through GameDriver to check the deputy generals, reading SubGeneral's static
 * slot table, selected index and morale after each step. The choose helper opens the popup of the
 * deputy under the cursor, moves to an option row and confirms it. The test deploys, upgrades,
 * recalls and redeploys a deputy, declines a locked deputy's offer, then walks to the battlefield,
 * lets the deputy fall and revives him. Every press waits on state that the game thread sets, so
 * each step relies on the screen the step before it reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.plugin.device.MIDPDevice;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 12: the deputy generals in the tabbed menu's deputy tab (right soft key, tab 3): deploy,
 * upgrade with morale, recall, a locked one offered by SMS that stays locked unpaid; then the
 * deployed deputy fights on the battlefield, falls, and '*' opens his revive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeputyTest {
    /**
     * Set at the start of the test; choose presses its keys through it.
     */
    private GameDriver game;

    @After
    public void tearDown() {
        // Ends the game's run loop after each test.
        GameDriver.stop();
    }

    /** The row of the deputy popup under the cursor. */
    private static int popupRow() {
        try {
            // subCursor is private to MainScreen, so it is read by reflection from the active
            // scene. A missing field becomes an AssertionError that fails the test.
            Field field = MainScreen.class.getDeclaredField("subCursor");
            field.setAccessible(true);
            return field.getInt(GameCanvas.getInstance().activeScene);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The popup on the deputy under the cursor, then its option row, confirmed. */
    private void choose(int row, String what) throws InterruptedException {
        // Center opens the popup, and the wait holds until menuState is 1.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "popup for " + what, () -> MainScreen.menuState == 1);
        // Row 0 needs no move. For row 2, down is pressed twice, and the test waits for subCursor
        // 1 and then 2, so each move is seen before the next.
        for (int r = 1; r <= row; r++) {
            // A copy for each pass, because the lambda needs an effectively final value.
            int next = r;
            game.press(KeyEvent.KEYCODE_DPAD_DOWN, "row " + r, () -> popupRow() == next);
        }
        // Any change of menuState after confirming shows that the option was taken, whatever state
        // it leads to.
        int state = MainScreen.menuState;
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, what, () -> MainScreen.menuState != state);
    }

    @Test
    public void deployUpgradeRecallLockedUnpaidAndReviveWithStar() throws Exception {
        game = new GameDriver();
        game.newGameToField();
        PlayerState player = GameCanvas.gameState;
        MainScreen menu = GameCanvas.getInstance().activeScene;
        game.openTab(3);
        // Down moves from the tab header into the list and waits until the cursor rests on the
        // first deputy.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "into the deputies", () -> MainScreen.inMenu && menu.cursor == 0);
        // Slot 0's first column reads 1 here, 4 once deployed and 1 again after recall, as the
        // asserts below check.
        assertEquals(1, SubGeneral.slotStates[0][0]);

        choose(0, "deploy");
        assertEquals(4, SubGeneral.slotStates[0][0]);
        // selectedIndex follows the deployed slot and drops to -1 after recall.
        assertEquals(0, SubGeneral.selectedIndex);

        // Upgrade: 100 of the 200 morale for a level.
        choose(1, "upgrade");
        // The upgrade needs one more confirm after its row; level and morale are read only once
        // the menu is back at state 0.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "upgrade confirmed", () -> MainScreen.menuState == 0);
        assertEquals(2, SubGeneral.getSubGeneral(0).level);
        assertEquals(100, SubGeneral.moraleValue);

        // With the deputy out, row 0 of his popup recalls him.
        choose(0, "recall");
        assertEquals(1, SubGeneral.slotStates[0][0]);
        assertEquals(-1, SubGeneral.selectedIndex);
        choose(0, "deploy again");
        assertEquals(4, SubGeneral.slotStates[0][0]);

        // Slot 3 (the row below) is locked and offered by SMS; unpaid it stays locked.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "the locked deputy", () -> menu.cursor == 3);
        assertEquals(2, SubGeneral.slotStates[3][0]);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "popup for the locked one", () -> MainScreen.menuState == 1);
        // Confirming the locked deputy's popup shows the pay screen at its offer state.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "offered by SMS", () -> GameDriver.paying(0));
        // The left soft key sends. With nothing paid, the pay screen reaches its failed state.
        game.press(KeyEvent.KEYCODE_SOFT_LEFT, "unpaid: the send fails", () -> GameDriver.paying(2));
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "declined", () -> Dispatcher.getCurrent() == GameCanvas.getInstance());
        // MIDPDevice.sent stays empty, so no message went out.
        assertTrue(MIDPDevice.sent.isEmpty());
        assertEquals(2, SubGeneral.slotStates[3][0]);
        // Closing can take several right soft key taps. The loop taps until neither the tabbed
        // menu nor a promo redraw is pending, for 10 seconds at most.
        long end = System.currentTimeMillis() + 10000;
        while ((GameCanvas.menuOpen || PromoDialog.needsRedraw) && System.currentTimeMillis() < end) {
            game.tap(KeyEvent.KEYCODE_SOFT_RIGHT);
        }

        // On the battlefield the deputy fights beside the hero until he falls; '*' then opens his
        // revive (1000 silver).
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "the exit to the battlefield", () -> Unit.mapId == 1);
        // Screen 4 is field play, the same check newGameToField uses, and the fade must have
        // ended.
        GameDriver.await("on the battlefield", 10000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.fading);
        // heroes[1] holds the deployed deputy as a battle unit, and his side must be 0.
        BattleUnit deputy = (BattleUnit) GameCanvas.heroes[1];
        assertEquals(0, deputy.side);
        // Up walks the hero north until his y is under 200.
        game.press(KeyEvent.KEYCODE_DPAD_UP, "among the soldiers", () -> player.currentSprite.posY < 200);
        GameDriver.await("the deputy fights", 15000, () -> deputy.engaged);
        // Almost spent already, and no potion left to heal him, so the next blow fells him.
        player.removeItems(0, 0, player.countItems(0, 0));
        deputy.hp = 1;
        GameDriver.await("the deputy falls", 15000, () -> SubGeneral.revivePending);
        // Slot state 5 marks the fallen deputy; a revive puts it back to 1.
        assertEquals(5, SubGeneral.slotStates[0][0]);
        game.press(KeyEvent.KEYCODE_STAR, "'*': his revive", () -> GameCanvas.generalPanelOpen && MainScreen.inMenu);
        // Gold is read just before the revive, so its cost shows as a difference.
        int gold = player.goldAmount;
        choose(0, "revive");
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "revive confirmed", () -> !SubGeneral.revivePending);
        assertEquals(1, SubGeneral.slotStates[0][0]);
        assertEquals(gold - 1000, player.goldAmount);
    }
}
