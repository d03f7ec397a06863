/*
 * Starts a game already in the shop and tries three purchases that must fail: too little silver,
 * enhancing without a stone, and a full bag. Every check compares against the silver read at the
 * start and the item counts, so a refused path that charged or added anything shows up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the shop and the enhancing rest on: gold, bag space and the stone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuRulesTest {
    private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
    private static final int BACK = KeyEvent.KEYCODE_SOFT_RIGHT;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void noGoldNoStoneNoRoomBuyNothing() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToShop();
        PlayerState hero = GameCanvas.gameState;
        MainScreen menu = GameCanvas.getInstance().activeScene;
        // Silver at the start; every refusal below must leave it exactly at this value.
        int gold = hero.goldAmount;

        // Three large stones cost more silver than a new game has: a notice, nothing bought.
        game.moveCursor(10);
        // RIGHT raises buyCount one step at a time, from 1 to 3. Confirming at 3 shows the notice
        // list 10, with silver and large stones unchanged.
        game.press(FIRE, "quantity dialog", () -> MainScreen.menuState == 10);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "quantity 2", () -> MainScreen.buyCount == 2);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "quantity 3", () -> MainScreen.buyCount == 3);
        game.press(FIRE, "not enough silver", () -> DialogPanel.mode == 5 && DialogPanel.listId == 10);
        assertEquals(gold, hero.goldAmount);
        assertEquals(0, hero.countItems(4, 8));
        game.press(BACK, "notice closed", () -> DialogPanel.mode != 5);
        game.press(BACK, "quantity dialog closed", () -> MainScreen.menuState == 0);

        // Enhancing with a large stone (row 1) while the bag holds none offers to buy one;
        // declined, the weapon stays as it was.
        game.openEnhanceStones();
        // Row 1 of the stone list is the large stone. With none in the bag, the confirm asks (list
        // 4) whether to buy one, and DOWN then FIRE picks the decline.
        game.key(DOWN);
        game.press(FIRE, "buy a stone?", () -> DialogPanel.listId == 4);
        game.key(DOWN);
        game.press(FIRE, "declined", () -> DialogPanel.mode != 5 && MainScreen.menuState == 0);
        assertEquals(0, hero.getItemAt2(0).enhance);
        assertEquals(0, hero.countItems(4, 8));
        assertEquals(gold, hero.goldAmount);

        // A full bag: the purchase is refused and costs nothing.
        game.press(BACK, "bag header", () -> !MainScreen.inMenu);
        while (menu.topTab != 4) {
            game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        game.press(DOWN, "shop grid", () -> MainScreen.inMenu);
        // tryAddItem(1, 0, 1) runs until countFreeSlots is 0, filling every free slot without
        // going through the shop.
        while (hero.countFreeSlots() > 0) {
            hero.tryAddItem(1, 0, 1);
        }
        int potions = hero.countItems(0, 0);
        // buy(1, 1) into a full bag must leave the potion count and silver as they were.
        game.buy(1, 1);
        assertEquals(potions, hero.countItems(0, 0));
        assertEquals(gold, hero.goldAmount);
    }
}
