/*
 * Starts a visible game and checks the field HUD by its pixels and the touch layer by taps. touch
 * scales a point of the 240x320 game frame to the view's real size and sends a down and then an up
 * through the view; button turns a bar index into the centre of that button. The test casts a
 * skill and opens and closes the menus with buttons. It then deploys a deputy with keys, taps his
 * portrait, and checks the state each tap leads to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 13: the field HUD (life, MP and EXP bars, the skill slots, the deputy's portrait) and touch:
 * the bottom bar's buttons act as their keys and a tap on the portrait as '#'.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTouchTest {
    private GameDriver game;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    /** A tap on the screen at x, y of the 240x320 frame, through the Activity's view. */
    private void touch(int x, int y) throws InterruptedException {
        View view = ((ViewGroup) game.activity.findViewById(android.R.id.content)).getChildAt(0);
        // Adding 0.5 aims at the pixel's centre. For example, in a view 480 wide, x 15 gives 15.5
        // * 480 / 240 = 31.
        float vx = (x + 0.5f) * view.getWidth() / 240;
        float vy = (y + 0.5f) * view.getHeight() / 320;
        // Both events share one down time, with the up 100 ms later, so they form one gesture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0));
        Thread.sleep(100);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, vx, vy, 0));
        Thread.sleep(150);
    }

    /** Button i of the bar below the play area (8 buttons, 30 px each, y 300 to 320). */
    private void button(int i) throws InterruptedException {
        // For example, button 3 is touched at x 105, y 310.
        touch(i * 30 + 15, 310);
    }

    @Test
    public void barsSlotsAndPortraitShowAndTheTouchButtonsAct() throws Exception {
        game = new GameDriver();
        // Visible, so the view has its size and takes touches.
        game.show();
        game.newGameToField();
        PlayerState player = GameCanvas.gameState;

        // Full life and MP: the bars' top rows in their colours.
        GameDriver.await("life bar", 2000, () -> GameDriver.pixel(100, 20) == 0xFFFF0600);
        assertEquals(0xFF0054FF, GameDriver.pixel(96, 28));
        // The EXP bar's track at the bottom, still empty at the level's start.
        assertEquals(0xFF7B7B7B, GameDriver.pixel(120, 298));
        assertEquals(0, player.expIntoLevel());
        // Skill slot 1 (x 72) shows its skill's icon.
        int slotIcon = GameDriver.pixel(80, 286);
        assertNotEquals(GameDriver.pixel(120, 286), slotIcon);

        // Button 3 is key '1': skill 0, its MP spent, and its slot shows the cooldown.
        int mp = player.mp;
        button(3);
        // ready turns false once skill 0 has been cast.
        GameDriver.await("skill 0 cast", 2000, () -> !player.skillList[0].ready);
        assertTrue("its MP spent", player.mp < mp);
        // The slot's pixel changes away from the icon's colour once the cooldown is drawn over it.
        GameDriver.await("the cooldown over the slot", 2000, () -> GameDriver.pixel(80, 286) != slotIcon);

        // Button 7 is the right soft key: the tabbed menu, and again to close it.
        button(7);
        GameDriver.await("tabbed menu", 2000, () -> GameCanvas.menuOpen);
        button(7);
        GameDriver.await("menu closed", 2000, () -> !GameCanvas.menuOpen);
        // Button 0 is the left soft key: the system menu.
        button(0);
        GameDriver.await("system menu", 2000, () -> GameCanvas.systemMenuOpen);
        // Button 7 also closes the system menu.
        button(7);
        GameDriver.await("system menu closed", 2000, () -> !GameCanvas.systemMenuOpen);

        // With a deputy out (deputy tab, first deputy, deploy) his portrait shows under the bars.
        int field = GameDriver.pixel(17, 64);
        game.openTab(3);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "into the deputies", () -> MainScreen.inMenu);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "his popup", () -> MainScreen.menuState == 1);
        // Center on the first deputy's popup confirms its top row; selectedIndex 0 shows he is
        // deployed.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "deployed", () -> SubGeneral.selectedIndex == 0);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "menu closed", () -> !GameCanvas.menuOpen);
        GameDriver.await("his portrait", 2000, () -> GameDriver.pixel(17, 64) != field);

        // A tap on the portrait is '#': the deployed deputy's panel.
        touch(17, 64);
        GameDriver.await("the deputy's panel", 2000, () -> GameCanvas.generalPanelOpen && MainScreen.inGeneralPanel);
        button(7);
        GameDriver.await("panel closed", 2000, () -> !GameCanvas.generalPanelOpen);
        assertFalse(GameCanvas.menuOpen);
        // After the panel closes, the deputy is still deployed and no menu is left open.
        assertTrue(PlayerState.deputyDeployed);
    }
}
