/*
 * Works through the field menu of one new game tab by tab, driving every action with key presses
 * and checking the hero's PlayerState after each. A spear and three potions are bought in the shop
 * tab first, because the bag steps need them. The bag actions depend on their order, since the
 * sword and potions are swapped, decomposed and discarded by cell. Cells are re-read with
 * GameDriver.bagCell because a swap changes which cell holds what. Popup rows are reached by
 * counting DOWN presses, and each step waits on MainScreen.menuState for the screen that row
 * opens.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 14: the tabbed menu of field play: attributes, the bag (unequip, equip, use, shortcut, swap,
 * decompose, discard through the popup of an item), skills (and the forge question of a collected
 * manual), treasures and the deputy generals.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
    private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
    /**
     * BACK, the right soft key, leaves a popup or steps from a grid up to the tab header.
     */
    private static final int BACK = KeyEvent.KEYCODE_SOFT_RIGHT;
    /** The portrait box of the attributes tab. */
    private static final int ATTRIBUTES = 0xFF80856B;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void tabsAndBagActions() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        PlayerState hero = GameCanvas.gameState;
        MainScreen menu = GameCanvas.getInstance().activeScene;
        // Waits until pixel (80, 110) has the portrait colour, proving the attributes tab was
        // drawn and not only selected.
        game.openTab(0);
        GameDriver.await("attributes drawn", 2000, () -> GameDriver.pixel(80, 110) == ATTRIBUTES);

        // A spear and three potions from the shop tab (left of the attributes) to work with.
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "shop tab", () -> menu.topTab == 4);
        game.press(DOWN, "shop grid", () -> MainScreen.inMenu);
        // The bag steps below find the bought spear through bagCell(1, 1) and the potions through
        // bagCell(0, 0).
        game.buy(4, 1);
        game.buy(1, 3);
        game.press(BACK, "shop header", () -> !MainScreen.inMenu);
        // Steps left from the shop tab until topTab is 1, the bag. Each key press has no wait
        // condition of its own; the loop test is the check.
        while (menu.topTab != 1) {
            game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        }

        // Unequip the sword from its equipment button: it goes into the bag and its attack goes.
        int attack = hero.getAttack();
        // From the bag header, DOWN lands on the weapon button. In its popup, two DOWNs reach the
        // unequip row, and the step is done when equipment slot 0 is empty and screen 4 is back.
        game.press(DOWN, "bag, weapon button", () -> MainScreen.inMenu);
        game.press(FIRE, "equipment popup", () -> MainScreen.menuState == 15);
        game.key(DOWN);
        game.key(DOWN);
        game.press(FIRE, "unequipped", () -> hero.getItemAt2(0) == null && GameCanvas.currentScreen == 4);
        // The sword gave 60 attack and the spear gives 120. For example, attack 100 becomes 40
        // after the unequip and 160 once the spear is equipped.
        assertEquals(attack - 60, hero.getAttack());

        // Equip the spear from its cell.
        game.press(DOWN, "bag grid", () -> menu.cursor == 0);
        game.moveCursor(GameDriver.bagCell(1, 1));
        game.press(FIRE, "item popup", () -> MainScreen.menuState == 15);
        game.press(FIRE, "equipped", () -> hero.getItemAt2(0) != null && GameCanvas.currentScreen == 4);
        assertEquals(1, hero.getItemAt2(0).itemId);
        assertEquals(attack - 60 + 120, hero.getAttack());

        // Use a potion (popup row 0), then set the potions on shortcut slot 1 (row 2).
        int potions = hero.countItems(0, 0);
        // The first confirm on the potion row uses one potion, shown by countItems(0, 0) dropping
        // by 1. The popup is then opened again to reach the shortcut row.
        game.moveCursor(GameDriver.bagCell(0, 0));
        game.press(FIRE, "potion popup", () -> MainScreen.menuState == 15);
        game.press(FIRE, "used", () -> hero.countItems(0, 0) == potions - 1);
        game.press(FIRE, "potion popup", () -> MainScreen.menuState == 15);
        game.key(DOWN);
        game.key(DOWN);
        // The shortcut slots show as menuState 7, and one right press moves from slot 0 to slot 1
        // before confirming.
        game.press(FIRE, "shortcut slots", () -> MainScreen.menuState == 7);
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        game.press(FIRE, "shortcut set", () -> MainScreen.menuState == 0);
        // The shortcut is recorded in both directions: slotState[1] holds {2, the potions' cell},
        // and that bag slot's slotLink points back to 1.
        int potionCell = GameDriver.bagCell(0, 0);
        assertArrayEquals(new int[] {2, potionCell}, PlayerState.slotState[1]);
        assertEquals(1, hero.getItemSlot(potionCell).slotLink);

        // Swap the potions (row 3) with the sword's cell.
        int swordCell = GameDriver.bagCell(1, 0);
        // The swap row is row 3, reached by three DOWNs, and swap mode is menuState 1. After the
        // sword's cell is picked, bagCell(0, 0) reports the old sword cell and bagCell(1, 0) the
        // old potion cell. From here on, potionCell addresses the sword and swordCell the potions.
        game.press(FIRE, "potion popup", () -> MainScreen.menuState == 15);
        for (int row = 0; row < 3; row++) {
            game.key(DOWN);
        }
        game.press(FIRE, "swap mode", () -> MainScreen.menuState == 1);
        game.moveCursor(swordCell);
        game.press(FIRE, "swapped", () -> MainScreen.menuState == 0);
        assertEquals(swordCell, GameDriver.bagCell(0, 0));
        assertEquals(potionCell, GameDriver.bagCell(1, 0));

        // Decompose the sword (weapon popup row 3) for its price in silver.
        int gold = hero.goldAmount;
        // potionCell holds the sword since the swap.
        game.moveCursor(potionCell);
        game.press(FIRE, "sword popup", () -> MainScreen.menuState == 15);
        for (int row = 0; row < 3; row++) {
            game.key(DOWN);
        }
        // Decompose asks first (menuState 19). Confirming removes the sword, so bagCell(1, 0)
        // returns -1, and silver rises by 300, for example from 1000 to 1300.
        game.press(FIRE, "decompose confirm", () -> MainScreen.menuState == 19);
        game.press(FIRE, "decomposed", () -> MainScreen.menuState == 0);
        assertEquals(-1, GameDriver.bagCell(1, 0));
        assertEquals(gold + 300, hero.goldAmount);

        // Discard the potions (row 1); their shortcut goes with them.
        game.moveCursor(swordCell);
        // swordCell holds the potions since the swap. Row 1 of their popup discards, with
        // menuState 3 as the question. Afterwards the slot is null and shortcut slot 1's first
        // entry is reset to 0.
        game.press(FIRE, "potion popup", () -> MainScreen.menuState == 15);
        game.key(DOWN);
        game.press(FIRE, "discard confirm", () -> MainScreen.menuState == 3);
        game.press(FIRE, "discarded", () -> MainScreen.menuState == 0);
        assertNull(hero.getItemSlot(swordCell));
        assertEquals(0, PlayerState.slotState[1][0]);

        // Skills: a confirm on a skill whose manual is not collected does nothing. Once the manual
        // of recipe 0 is collected (as at the forge stand), a confirm on it asks to forge (state
        // 20): back leaves the question, yes goes on to the recipe's materials.
        game.press(BACK, "bag header", () -> !MainScreen.inMenu);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "skill tab", () -> menu.topTab == 2);
        game.press(DOWN, "skill list", () -> MainScreen.inMenu && menu.cursor == 0);
        game.press(DOWN, "skill 1", () -> menu.cursor == 1);
        // Skill 1's manual is not collected, so FIRE is sent without a wait and menuState must
        // stay 0.
        game.key(FIRE);
        assertEquals(0, MainScreen.menuState);
        // Writing 0 into itemSlots[0][0] gives recipe 0 the collected manual without a trip to the
        // forge stand.
        PlayerState.itemSlots[0][0] = 0;
        game.press(KeyEvent.KEYCODE_DPAD_UP, "skill 0", () -> menu.cursor == 0);
        game.press(FIRE, "forge question", () -> MainScreen.menuState == 20);
        game.press(BACK, "question left", () -> MainScreen.menuState == 0);
        game.press(FIRE, "forge question", () -> MainScreen.menuState == 20);
        // The recipe's materials appear as DialogPanel mode 5 with list 4 or 8; either list id is
        // accepted.
        game.press(FIRE, "materials", () -> DialogPanel.mode == 5 && (DialogPanel.listId == 4 || DialogPanel.listId == 8));
        // Closing the materials must return to the skill list at cursor 0 with no popup state
        // left.
        game.press(BACK, "materials closed", () -> DialogPanel.mode == -1);
        assertEquals(0, MainScreen.menuState);
        assertEquals(0, menu.cursor);
        game.press(BACK, "skill header", () -> !MainScreen.inMenu);

        // Treasures: a confirm on a cell selects its row.
        while (menu.topTab != 8) {
            game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        game.press(DOWN, "treasure grid", () -> MainScreen.inMenu);
        // rowMode turns on when a confirm selects the treasure cell's row.
        game.press(FIRE, "treasure row", () -> menu.rowMode);
        game.press(BACK, "treasure header", () -> !MainScreen.inMenu);

        // Deputies: the general who joined in the prologue opens his orders.
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "deputy tab", () -> menu.topTab == 3);
        // Deputy 0 is at cursor 0. Its orders open as menuState 1, and BACK returns to menuState
        // 0.
        game.press(DOWN, "deputy grid", () -> MainScreen.inMenu && menu.cursor == 0);
        game.press(FIRE, "orders of deputy 0", () -> MainScreen.menuState == 1);
        game.press(BACK, "orders closed", () -> MainScreen.menuState == 0);
        game.press(BACK, "menu closed", () -> !GameCanvas.menuOpen);
        // The run ends in field play outside battle, so closing the menu left no other screen
        // behind.
        assertTrue(GameCanvas.currentScreen == 4 && !GameCanvas.inBattle);
    }
}
