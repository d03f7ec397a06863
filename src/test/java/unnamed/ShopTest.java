package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 15: buying in the menu's shop tab with a quantity; selling from the bag in the shop that
 * talking to the merchant opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
    private static final int BACK = KeyEvent.KEYCODE_SOFT_RIGHT;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void buyThreePotionsThenSellTwoToTheMerchant() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToShop();
        PlayerState hero = GameCanvas.gameState;
        MainScreen menu = GameCanvas.getInstance().activeScene;
        int gold = hero.goldAmount;
        int potions = hero.countItems(0, 0);
        game.buy(1, 3);
        assertEquals(potions + 3, hero.countItems(0, 0));
        assertEquals(gold - 3 * 50, hero.goldAmount);
        game.press(BACK, "shop header", () -> !MainScreen.inMenu);
        game.press(BACK, "menu closed", () -> !GameCanvas.menuOpen);

        // The merchant stands west of the start; when his words close, his shop opens.
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "at the merchant", () -> hero.currentSprite.posX <= 156);
        game.press(FIRE, "merchant speaks", () -> DialogPanel.mode == 2);
        game.press(FIRE, "shop opened", () -> MainScreen.inShop && GameCanvas.inBattle);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "sell tab", () -> menu.topTab == 1);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "bag grid", () -> MainScreen.inMenu);
        game.moveCursor(GameDriver.bagCell(0, 0));
        game.press(FIRE, "sell popup", () -> MainScreen.menuState == 15);
        game.press(FIRE, "sell quantity", () -> MainScreen.menuState == 9);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "quantity 2", () -> MainScreen.quantity == 2);
        game.press(FIRE, "sold", () -> MainScreen.menuState == 0);
        assertEquals(potions + 1, hero.countItems(0, 0));
        assertEquals(gold - 3 * 50 + 2 * 50, hero.goldAmount);

        game.press(BACK, "sell header", () -> !MainScreen.inMenu);
        game.press(BACK, "shop closed", () -> !MainScreen.inShop && !GameCanvas.inBattle);
    }
}
