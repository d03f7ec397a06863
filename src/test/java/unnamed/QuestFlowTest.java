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
 * Job 11: the villager's quest as it is played: taken from him, its hint in the system menu, its
 * item (the token west of the road) and its kill (a soldier on the battlefield), then its reward.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestFlowTest {
    private GameDriver game;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    /** The hero's sprite on the current map. */
    private static Unit hero() {
        return GameCanvas.gameState.currentSprite;
    }

    /** Up the road and west to the villager, whose script is confirmed line by line to its end. */
    private void talkToTheVillager() throws InterruptedException {
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up the road", () -> hero().posY <= 160);
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "west to the villager", () -> hero().posX <= 140);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "the villager speaks", () -> DialogPanel.mode == 2);
        game.confirmAll();
    }

    @Test
    public void questTakenHintedProgressedByItemAndKillThenRewarded() throws Exception {
        game = new GameDriver();
        game.newGameToField();
        PlayerState player = GameCanvas.gameState;

        talkToTheVillager();
        assertEquals(1, player.questCount);
        Quest quest = player.quests[0];
        assertFalse(quest.completed);

        // System menu item 4: the quest's hint.
        MainScreen menu = GameCanvas.getInstance().activeScene;
        game.press(KeyEvent.KEYCODE_SOFT_LEFT, "system menu", () -> GameCanvas.systemMenuOpen);
        for (int item = 1; item <= 4; item++) {
            int next = item;
            game.press(KeyEvent.KEYCODE_DPAD_DOWN, "item " + item, () -> menu.topTab == next);
        }
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "the hint", () -> DialogPanel.mode == 2 && !GameCanvas.systemMenuOpen);
        assertEquals("\u627e\u56de\u4fe1\u7269\uff0c\u6253\u8d25\u4e00\u540d\u58eb\u5175\uff0c\u7136\u540e\u56de\u6765\u3002", player.questTitle);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "hint read", () -> DialogPanel.mode == -1);

        // Its item: the token west of the road.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "down to the road", () -> hero().posY >= 190);
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "west along the road", () -> hero().posX <= 60);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "down onto the token", () -> hero().posY >= 240);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "token taken", () -> quest.haveCount[0] == 1);
        assertFalse(quest.completed);
        game.press(KeyEvent.KEYCODE_DPAD_UP, "its notice dismissed", () -> !GameCanvas.messagePanelOpen);

        // Its kill: the scout by the battlefield's entrance.
        game.press(KeyEvent.KEYCODE_DPAD_UP, "back up to the road", () -> hero().posY <= 190);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "east along the road", () -> hero().posX >= 168);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "the exit to the battlefield", () -> Unit.mapId == 1);
        GameDriver.await("on the battlefield", 10000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.fading);
        BattleUnit scout = GameCanvas.actors[3];
        long end = System.currentTimeMillis() + 20000;
        while (!scout.dead && System.currentTimeMillis() < end) {
            // Toward the scout along the farther axis; next to him, face him and attack.
            int dx = scout.actor.posX - hero().posX;
            int dy = scout.actor.posY - hero().posY;
            int toward = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT)
                : (dy < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
            game.tap(toward);
            if (Math.abs(dx) < 28 && Math.abs(dy) < 28) {
                game.tap(KeyEvent.KEYCODE_DPAD_CENTER);
            }
        }
        GameDriver.await("the kill counted", 3000, () -> quest.haveCount[1] == 1);
        assertTrue(quest.completed);

        // Back to the villager: the reward (300 silver, 50 EXP, a spear) and the quest leaves the log.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "its notice dismissed", () -> !GameCanvas.messagePanelOpen);
        int toRoad = hero().posX < 200 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        game.press(toRoad, "on the road", () -> Math.abs(hero().posX - 200) <= 8);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "the exit to the field", () -> Unit.mapId == 0);
        GameDriver.await("on the field", 10000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.fading);
        int gold = player.goldAmount;
        int exp = player.expPoints;
        talkToTheVillager();
        assertEquals(0, player.questCount);
        assertEquals(gold + 300, player.goldAmount);
        assertEquals(exp + 50, player.expPoints);
        assertEquals(1, player.countItems(1, 1));
    }
}
