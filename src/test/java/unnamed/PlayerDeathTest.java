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
 * Job 10's rules for the player's life: below 40% a potion from the bag is drunk by itself, and a
 * fallen hero is offered revive in place by SMS; unpaid it stays declined and the hero starts again
 * in town with full life.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerDeathTest {

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void lowLifeDrinksAPotionAndDeathUnpaidStartsAgainInTown() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        PlayerState hero = GameCanvas.gameState;
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "the exit to the battlefield", () -> Unit.mapId == 1);
        GameDriver.await("on the battlefield", 10000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.fading);

        // A quarter of the life left: within a second a small potion (300) is drunk.
        assertEquals(5, hero.countItems(0, 0));
        int low = hero.getMaxHp() / 4;
        hero.hp = low;
        GameDriver.await("a potion drunk", 3000, () -> hero.countItems(0, 0) == 4);
        assertEquals(low + 300, hero.hp);

        // No more potions taken from here on; among the soldiers the hero falls.
        PlayerState.autoHealPercent = 0;
        game.press(KeyEvent.KEYCODE_DPAD_UP, "among the soldiers", () -> hero.currentSprite.posY < 200);
        GameDriver.await("fallen", 40000, () -> hero.hp <= 0);
        GameDriver.await("revive in place offered", 5000, () -> GameDriver.paying(0));
        game.press(KeyEvent.KEYCODE_SOFT_LEFT, "unpaid: the send fails", () -> GameDriver.paying(2));
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "declined", () -> Dispatcher.getCurrent() == GameCanvas.getInstance());
        assertTrue(MIDPDevice.sent.isEmpty());

        GameDriver.await("back in town", 15000, () -> Unit.mapId == 0 && GameCanvas.currentScreen == 4 && !GameCanvas.fading);
        assertEquals(1, hero.luck);
        assertEquals(hero.getMaxHp(), hero.hp);
        assertFalse(GameCanvas.pendingRedraw);
        assertFalse(PromoDialog.needsRedraw);
    }
}
