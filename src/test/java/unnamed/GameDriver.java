/*
 * Boots the game under Robolectric and plays it with key events sent through the Activity, waiting
 * on the game's static state for each result. Every helper blocks by polling. press holds a key
 * until a condition set on the game thread turns true. The longer routes (newGameToField,
 * saveAndQuit, openTab, buy) are chains of such presses, each expecting the screen the last one
 * reached. The default uncaught-exception handler records a crash on the game thread, and await
 * rethrows it. Reflection reaches private fields and methods of GameCanvas and PayCanvas, and
 * pixel reads the shown frame. stop ends the run loop between tests.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game the way Android does (GameActivity under Robolectric) and plays keys through the
 * Activity. GameCanvas keeps its state in statics, so each test class that starts the game runs
 * in a JVM of its own (surefire reuseForks false).
 */
final class GameDriver {
    /** The first exception that ended a thread of the game (its run loop), if any. */
    static volatile Throwable crash;

    final ActivityController<GameActivity> controller;
    final GameActivity activity;

    /** Creates the Activity, which starts the game; show() takes it on to resumed and visible. */
    GameDriver() {
        // Installed before the Activity is created, so an exception on any thread started
        // afterwards lands in crash and fails the next await.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        // create() alone starts the game. Tests that need a sized view that takes touches also
        // call show().
        controller = Robolectric.buildActivity(GameActivity.class).create();
        activity = controller.get();
    }

    void show() {
        // Robolectric's lifecycle order. visible() attaches the window, so the view gets its size.
        controller.start().postCreate(null).resume().visible();
    }

    /** Waits up to timeout ms for the condition, which the game thread makes true. */
    static void await(String what, long timeout, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        // Polls every 20 ms. After the deadline the condition is checked once more, so the
        // assertion reports its final value.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A crash is reported before the condition is asserted, and the message names the step
        // that was waiting.
        if (crash != null) {
            throw new AssertionError(what + ": the game thread died", crash);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Holds the key until the game has seen it (the condition), then lets it go. */
    void press(int keyCode, String what, BooleanSupplier seen) throws InterruptedException {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The key stays down while waiting, for up to 10 seconds; if the condition never comes
        // true the assertion fails with the step's name.
        await(what, 10000, seen);
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // A key let go and pressed again within one frame would not count as a new press.
        Thread.sleep(100);
    }

    /** A short tap, held for a few frames. */
    void tap(int keyCode) throws InterruptedException {
        // Down for 150 ms, then up for 150 ms, with no check that the game saw it; callers loop on
        // their own exit test.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Thread.sleep(150);
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Thread.sleep(150);
    }

    /** Holds the key for two whole frames, so the game takes it once. */
    void key(int keyCode) throws InterruptedException {
        // Waiting until two frames past the one read here keeps the key down for at least one
        // whole frame.
        int frame = GameCanvas.frameCounter;
        press(keyCode, "key held two frames", () -> GameCanvas.frameCounter >= frame + 2);
    }

    /** From the title, a new game in the first slot, through the prologue to field play. */
    void newGameToField() throws InterruptedException {
        // Screen 3 is the title, and keys are sent only after its fade has ended.
        await("title", 15000, () -> GameCanvas.currentScreen == 3 && !GameCanvas.fading);
        press(KeyEvent.KEYCODE_DPAD_CENTER, "save slots", () -> GameCanvas.currentScreen == 12);
        press(KeyEvent.KEYCODE_DPAD_CENTER, "new game", () -> GameCanvas.currentScreen == 22);
        // Taps center through the prologue for up to 60 seconds, until screen 4 shows with no
        // fade. The short await after the loop reports a timeout.
        long end = System.currentTimeMillis() + 60000;
        while (!(GameCanvas.currentScreen == 4 && !GameCanvas.fading) && System.currentTimeMillis() < end) {
            tap(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        await("field play", 1000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.fading);
    }

    /** System menu (left soft key): save (item 1, confirmed), then quit to the title (item 5, yes). */
    void saveAndQuit() throws InterruptedException {
        MainScreen menu = GameCanvas.getInstance().activeScene;
        press(KeyEvent.KEYCODE_SOFT_LEFT, "system menu", () -> GameCanvas.systemMenuOpen);
        // topTab counts the system menu's items; one down from item 0 reaches save at 1.
        press(KeyEvent.KEYCODE_DPAD_DOWN, "save item", () -> menu.topTab == 1);
        // menuState 13 is the save confirmation; back at 0, the save is done.
        press(KeyEvent.KEYCODE_DPAD_CENTER, "save confirm", () -> MainScreen.menuState == 13);
        press(KeyEvent.KEYCODE_DPAD_CENTER, "saved", () -> MainScreen.menuState == 0);
        // Four downs, each one waited on, take the cursor from item 1 to item 5.
        for (int item = 2; item <= 5; item++) {
            int next = item;
            press(KeyEvent.KEYCODE_DPAD_DOWN, "quit item", () -> menu.topTab == next);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER, "quit confirm", () -> MainScreen.menuState == 14);
        // Up is held two frames so it moves the yes/no choice once before center confirms it.
        key(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER, "quit", () -> !GameCanvas.systemMenuOpen);
        await("title", 15000, () -> GameCanvas.currentScreen == 3 && !GameCanvas.fading);
    }

    /** The game's music player, null while no music plays. */
    static javax.microedition.media.Player music() {
        try {
            // musicPlayer is a private static, so get(null) reads it.
            java.lang.reflect.Field player = GameCanvas.class.getDeclaredField("musicPlayer");
            player.setAccessible(true);
            return (javax.microedition.media.Player) player.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PayCanvas is shown, at state: 0 offer, 2 failed, 3 paid, 6 second confirmation. */
    static boolean paying(int state) {
        try {
            java.lang.reflect.Field field = com.PayCanvas.class.getDeclaredField("state");
            field.setAccessible(true);
            // True only when the pay canvas is the displayable shown and its private state matches
            // the one asked for.
            return Dispatcher.getCurrent() == GameCanvas.getInstance().payCanvas && field.getInt(GameCanvas.getInstance().payCanvas) == state;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** In field play, the right soft key opens the tabbed menu; right moves on to the tab. */
    void openTab(int tab) throws InterruptedException {
        MainScreen menu = GameCanvas.getInstance().activeScene;
        press(KeyEvent.KEYCODE_SOFT_RIGHT, "tabbed menu", () -> GameCanvas.menuOpen);
        // Right moves one tab per press, and each press waits for topTab to change before the loop
        // checks it again.
        while (menu.topTab != tab) {
            int from = menu.topTab;
            press(KeyEvent.KEYCODE_DPAD_RIGHT, "next tab", () -> menu.topTab != from);
        }
    }

    /** Moves the cursor of a menu grid, six cells a row (shop or bag), to the cell. */
    void moveCursor(int cell) throws InterruptedException {
        MainScreen menu = GameCanvas.getInstance().activeScene;
        while (menu.cursor != cell) {
            int from = menu.cursor;
            // Right while the column differs, down once it matches. For example, to reach cell 14
            // (column 2) from 0: right to 1 and 2, then down to 8 and 14, with right moving one
            // cell and down six.
            press(from % 6 != cell % 6 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_DOWN, "cursor to " + cell, () -> menu.cursor != from);
        }
    }

    /** A new game's field play, then the tabbed menu's shop (tab 4) with the cursor in its grid. */
    void newGameToShop() throws InterruptedException {
        newGameToField();
        openTab(4);
        // Down from the shop's tab header into its grid, which sets inMenu.
        press(KeyEvent.KEYCODE_DPAD_DOWN, "shop grid", () -> MainScreen.inMenu);
    }

    /** From a tab's grid to the bag tab (1) and the stone list of the weapon's enhance (popup row 0). */
    void openEnhanceStones() throws InterruptedException {
        MainScreen menu = GameCanvas.getInstance().activeScene;
        // The right soft key leaves the grid for the tab header, where left changes tabs.
        press(KeyEvent.KEYCODE_SOFT_RIGHT, "tab header", () -> !MainScreen.inMenu);
        while (menu.topTab != 1) {
            // key rather than press: each left is held two frames, so it moves one tab before
            // topTab is checked again.
            key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        press(KeyEvent.KEYCODE_DPAD_DOWN, "bag, weapon button", () -> MainScreen.inMenu);
        // menuState 15 is the equipment popup. Confirming its row 0 opens the stone list, dialog
        // mode 5 with list 1.
        press(KeyEvent.KEYCODE_DPAD_CENTER, "equipment popup", () -> MainScreen.menuState == 15);
        press(KeyEvent.KEYCODE_DPAD_CENTER, "stones", () -> DialogPanel.mode == 5 && DialogPanel.listId == 1);
    }

    /** In the shop's grid: buys count of the item in the cell, the quantity set with right. */
    void buy(int cell, int count) throws InterruptedException {
        moveCursor(cell);
        press(KeyEvent.KEYCODE_DPAD_CENTER, "quantity dialog", () -> MainScreen.menuState == 10);
        // The quantity starts at 1, and each right waits until buyCount reaches the next number,
        // so a count of 3 takes two presses. A count of 1 or less presses none.
        for (int n = 2; n <= count; n++) {
            int next = n;
            press(KeyEvent.KEYCODE_DPAD_RIGHT, "quantity " + n, () -> MainScreen.buyCount == next);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER, "bought", () -> MainScreen.menuState == 0);
    }

    /** The bag cell holding an item of this kind and id, -1 for none. */
    static int bagCell(int kind, int id) {
        // Scans every bag slot in order and returns the first match, skipping null slots.
        for (int cell = 0; cell < PlayerState.maxItemSlots; cell++) {
            BattleData item = GameCanvas.gameState.getItemSlot(cell);
            if (item != null && item.type == kind && item.itemId == id) {
                return cell;
            }
        }
        return -1;
    }

    /**
     * Confirms each dialog line and notice until the running script has ended; while the script
     * runs or waits for the camera or a unit, it only waits.
     */
    void confirmAll() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // A short first wait gives a script that was just started time to show up in the checks
        // below.
        Thread.sleep(300);
        // Loops for 20 seconds at most while a dialog, a message panel, script 0 or an active cell
        // is pending.
        while ((DialogPanel.mode != -1 || GameCanvas.messagePanelOpen || ScriptData.isRunning(0) || GameCanvas.activeCell != -1)
                && System.currentTimeMillis() < end) {
            // Only shown text takes center; the rest of the time the loop just sleeps.
            if (DialogPanel.mode != -1 || GameCanvas.messagePanelOpen) {
                tap(KeyEvent.KEYCODE_DPAD_CENTER);
            } else {
                Thread.sleep(50);
            }
        }
        await("script over", 1000, () -> DialogPanel.mode == -1 && !ScriptData.isRunning(0) && GameCanvas.activeCell == -1);
    }

    /** The ARGB colour of the shown frame at x, y. */
    static int pixel(int x, int y) {
        // The frame's monitor is held during the read.
        synchronized (Dispatcher.frame) {
            return Dispatcher.frame.bitmap.getPixel(x, y);
        }
    }

    /** Calls the GameCanvas method of this name on the game's canvas; its exception is thrown on. */
    static Object call(String name, Object... args) throws Exception {
        // Takes the declared method with that name, whatever its parameters. Arguments that don't
        // match its parameters make invoke throw IllegalArgumentException.
        for (java.lang.reflect.Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(GameCanvas.getInstance(), args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwraps the method's own throwable: an Error, such as a failed assertion, is
                    // rethrown as it is, and any other cause as an Exception.
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Ends the game's run loop. */
    static void stop() {
        // Called from each test class's tearDown.
        GameCanvas.setRunning(false);
    }
}
