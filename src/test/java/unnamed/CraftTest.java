/*
 * Plays one session through the crafting menus with GameDriver: buying stones, enhancing the
 * starting weapon, backing out of the paid inlay unlock, then forging at a stand and again from
 * the skill tab. Progress is read from static UI state (DialogPanel.listId and mode,
 * MainScreen.menuState and inMenu) that marks each dialog, and from hero.countItems(4, 6) for
 * small stones and (4, 0) for gems. The enhancement roll is forced by swapping GameCanvas's
 * private static Random by reflection and then restoring it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 16: enhancing the weapon with a stone, inlaying staying locked without its paid unlock, and
 * forging the divine weapon at the forge stand.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CraftTest {
    private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
    /**
     * The right soft key backs out of menus and offers.
     */
    private static final int BACK = KeyEvent.KEYCODE_SOFT_RIGHT;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void enhanceThenInlayLockedThenForge() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToShop();
        PlayerState hero = GameCanvas.gameState;
        game.buy(8, 4);
        // stones is the small-stone count after the purchase; the checks below subtract from it.
        int stones = hero.countItems(4, 6);

        // Enhance the sword (popup row 0 of its button) with a small stone, the last row: the
        // stone is used up whether the roll succeeds or not.
        BattleData sword = hero.getItemAt2(0);
        game.openEnhanceStones();
        // One key up from the first row reaches the last row, the small stone.
        game.key(KeyEvent.KEYCODE_DPAD_UP);
        game.press(FIRE, "enhance confirm", () -> DialogPanel.listId == 3);
        // The roll is made to succeed: the weapon's new level takes effect at once (it picks the
        // attack animations).
        java.lang.reflect.Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        Object dice = random.get(null);
        // nextInt() returning 0 makes the roll succeed. Only the no-argument nextInt is
        // overridden, and the original Random is put back after this one result.
        random.set(null, new java.util.Random() { @Override public int nextInt() { return 0; } });
        game.press(FIRE, "enhance result", () -> DialogPanel.listId == 15);
        random.set(null, dice);
        assertEquals(stones - 1, hero.countItems(4, 6));
        assertEquals(1, sword.enhance);
        // powerLevel follows the weapon's new enhance level at once.
        assertEquals(1, PlayerState.powerLevel);
        game.press(FIRE, "result closed", () -> DialogPanel.mode != 5 && MainScreen.menuState == 0);

        // Inlay (row 1) asks to unlock the function first; its offer backed out of, it stays shut.
        game.press(FIRE, "equipment popup", () -> MainScreen.menuState == 15);
        game.key(DOWN);
        game.press(FIRE, "unlock question", () -> DialogPanel.mode == 5 && DialogPanel.listId == 11);
        game.press(FIRE, "unlock offer", () -> Dispatcher.getCurrent() instanceof com.PayCanvas);
        long end = System.currentTimeMillis() + 10000;
        // Backs out with the right soft key until the pay canvas is gone, for at most 10 s.
        while (Dispatcher.getCurrent() instanceof com.PayCanvas && System.currentTimeMillis() < end) {
            game.tap(BACK);
        }
        GameDriver.await("offer backed out of", 5000, () -> !PromoDialog.needsRedraw && Dispatcher.getCurrent() == GameCanvas.getInstance());
        // No pause is left behind, and socketGem -1 shows that no gem was inlaid.
        assertEquals(0, GameCanvas.pauseTicks);
        assertEquals(-1, sword.socketGem);
        game.press(BACK, "bag header", () -> !MainScreen.inMenu);
        game.press(BACK, "menu closed", () -> !GameCanvas.menuOpen);

        // The forge stand south-east of the start gives the divine weapon's manual: forging it
        // takes three small stones and a gem, which is bought with silver.
        game.press(DOWN, "south", () -> hero.currentSprite.posY >= 336);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "forge stand", () -> DialogPanel.mode == 5 && DialogPanel.listId == 7);
        game.press(FIRE, "materials", () -> DialogPanel.listId == 4 || DialogPanel.listId == 8);
        int beforeForge = hero.countItems(4, 6);
        game.press(FIRE, "forged", () -> DialogPanel.listId == 17);
        // The recipe takes three small stones, from as many bag cells as they stand in.
        assertEquals(beforeForge - 3, hero.countItems(4, 6));
        assertEquals(0, hero.countItems(4, 0));
        int attack = hero.getAttack();
        game.press(FIRE, "equipped", () -> !GameCanvas.lootOpen);
        // The forged weapon (itemId 2) is equipped in slot 0, and the old sword moves to bag cell
        // (1, 0).
        assertEquals(2, hero.getItemAt2(0).itemId);
        assertTrue(hero.getAttack() > attack);
        assertEquals(sword, hero.getItemSlot(GameDriver.bagCell(1, 0)));

        // One more stone, and the new weapon enhanced with one chosen in the bag (its popup row
        // 0): only one of that cell's stones goes.
        MainScreen menu = GameCanvas.getInstance().activeScene;
        game.openTab(4);
        game.press(DOWN, "shop grid", () -> MainScreen.inMenu);
        game.buy(8, 1);
        int left = hero.countItems(4, 6);
        game.press(BACK, "shop header", () -> !MainScreen.inMenu);
        // Moves left until tab 1, the bag, is selected.
        while (menu.topTab != 1) {
            game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        game.press(DOWN, "bag, weapon button", () -> MainScreen.inMenu);
        game.press(DOWN, "bag grid", () -> menu.cursor == 0);
        // bagCell(4, 6) is the cell that holds the small stones.
        game.moveCursor(GameDriver.bagCell(4, 6));
        game.press(FIRE, "stone popup", () -> MainScreen.menuState == 15);
        game.press(FIRE, "which equipment", () -> DialogPanel.listId == 14);
        game.press(FIRE, "enhance confirm", () -> DialogPanel.listId == 3);
        game.press(FIRE, "enhance result", () -> DialogPanel.listId == 15);
        // Exactly one stone from that cell is used.
        assertEquals(left - 1, hero.countItems(4, 6));
        game.press(FIRE, "result closed", () -> DialogPanel.mode != 5 && MainScreen.menuState == 0);

        // Recipe 0 needs three small stones, then a gem: with a gem in the bag, the stone short
        // is what the skill tab's forge offers to buy, and the weapon is forged again.
        hero.tryAddItem(4, 0, 1);
        PlayerState.itemSlots[0][0] = 0;
        game.press(BACK, "bag header", () -> !MainScreen.inMenu);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "skill tab", () -> menu.topTab == 2);
        game.press(DOWN, "skill list", () -> MainScreen.inMenu && menu.cursor == 0);
        game.press(FIRE, "forge question", () -> MainScreen.menuState == 20);
        game.press(FIRE, "buy the stone?", () -> DialogPanel.mode == 5 && DialogPanel.listId == 4);
        game.press(FIRE, "forged", () -> DialogPanel.listId == 17);
        // Both counts end at 0: this forge used the gem and every small stone.
        assertEquals(0, hero.countItems(4, 6));
        assertEquals(0, hero.countItems(4, 0));
    }
}
