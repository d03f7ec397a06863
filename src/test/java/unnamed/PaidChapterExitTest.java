package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The paid chapters: a new game has not bought the full game. The field's exit takes the hero to
 * the battlefield; once the trial boss (the trigger unit whose script is 2) falls there, the paid
 * chapters shut, the full game is offered, and declined (nothing bought through the unpaid
 * stand-in) the battlefield's exit stays shut.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaidChapterExitTest {

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void exitStaysShutOnceTheTrialBossHasFallenUnpaid() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        assertTrue("not bought", GameCanvas.lastScriptArg < 0);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "down onto the field's exit", () -> GameCanvas.fading);
        GameDriver.await("on the battlefield", 15000, () -> Unit.mapId == 1 && GameCanvas.currentScreen == 4 && !GameCanvas.fading);

        // The fight itself is job 10's; here the trial boss's life simply runs out.
        for (BattleUnit unit : GameCanvas.actors) {
            if (unit != null && unit.team == 4 && unit.auxA == 2) {
                unit.hp = 0;
            }
        }
        GameDriver.await("paid chapters shut", 5000, () -> GameCanvas.forceEnd);
        long end = System.currentTimeMillis() + 20000;
        while (!GameDriver.paying(0) && System.currentTimeMillis() < end) {
            game.tap(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        GameDriver.await("full game offered", 1000, () -> GameDriver.paying(0));
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "full game offer declined", () -> !PromoDialog.needsRedraw);
        game.confirmAll();

        Unit hero = GameCanvas.gameState.currentSprite;
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "down onto the battlefield's exit", () -> hero.posY >= 360);
        int frame = GameCanvas.frameCounter;
        GameDriver.await("a second on the exit", 5000, () -> GameCanvas.frameCounter > frame + 30);
        assertFalse(GameCanvas.fading);
        assertFalse(GameCanvas.exitRequested);
        assertEquals(1, Unit.mapId);
        assertTrue(GameCanvas.forceEnd);
        assertTrue(GameCanvas.lastScriptArg < 0);
    }
}
