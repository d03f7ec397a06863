package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 8: confirming next to the villager runs his script (label E02 of /SCRIPT_0.XSE) through the
 * ScriptRunner hooks: dialog lines with the speaker's name and portrait, a reward, a quest; the
 * quest item is picked up on the map; once the quest is done the script pays its reward and the
 * villager's event is over.
 */
// The game's test comes first by name: after the other, tearDown's stop would keep a game from running.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NpcDialogueTest {
    /** The speaker's portrait, /h/0.png, at the dialog's left edge. */
    private static final int PORTRAIT = 0xFFE65046;

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    @Test
    public void villagerGivesAQuestAndPaysForItOnceItIsDone() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        PlayerState player = GameCanvas.gameState;
        Unit hero = player.currentSprite;
        int gold = player.goldAmount;
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up the road", () -> hero.posY <= 160);
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "west to the villager", () -> hero.posX <= 140);

        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "the villager speaks", () -> DialogPanel.mode == 2);
        assertEquals(0, PlayerState.speakerIndex);
        GameDriver.await("his portrait", 2000, () -> GameDriver.pixel(4, 200) == PORTRAIT);
        game.confirmAll();
        assertEquals(gold + 100, player.goldAmount);
        assertEquals(1, player.questCount);

        // Asked again before the quest is done, he only says so.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "the villager again", () -> DialogPanel.mode == 2);
        game.confirmAll();
        assertEquals(1, player.questCount);

        // The token west of the road is the quest's item; three soldiers beaten on the
        // battlefield (job 10) are its other need.
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "down to the road", () -> hero.posY >= 190);
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "west along the road", () -> hero.posX <= 60);
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "down onto the token", () -> hero.posY >= 240);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "token taken", () -> player.quests[0].haveCount[0] == 1);
        player.applyQuestProgress(2, 3);
        assertTrue(player.quests[0].completed);
        game.press(KeyEvent.KEYCODE_DPAD_UP, "quest notice dismissed", () -> !GameCanvas.messagePanelOpen);
        game.press(KeyEvent.KEYCODE_DPAD_UP, "back up", () -> hero.posY <= 160);
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "east to the villager", () -> hero.posX >= 100);

        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "the villager thanks", () -> DialogPanel.mode == 2);
        game.confirmAll();
        assertEquals(0, player.questCount);
        assertEquals(gold + 400, player.goldAmount);
        assertEquals(1, player.countItems(1, 1));
        assertTrue("his event is over", player.findCollectedId(PlayerState.shiftedId(1)) >= 0);
        game.tap(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(-1, DialogPanel.mode);
    }

    /**
     * The dialogs' text pager: text that just fits takes no scrollbar, however many lines it has;
     * longer text pages down with right, and a page down at the bottom ends it.
     */
    @Test
    public void wrappedTextFitsOrPagesDownToTheEnd() throws Exception {
        GameDriver.await("the game's thread over", 5000, () -> Midlet.instance == null);
        GameFont.init();
        TextPager probe = new TextPager(0, 220, 262, 0, 0, 0, 2);
        probe.setText("a", false);
        int step = probe.charHeight + 2;
        int lines = probe.charHeight + 4;
        StringBuilder text = new StringBuilder("a");
        for (int i = 1; i < lines; i++) {
            text.append("\na");
        }
        TextPager fits = new TextPager(0, 220, lines * step - 2, 0, 0, 0, 2);
        fits.setText(text.toString(), false);
        assertFalse(fits.needsScrollbar);
        fits.draw(Bitmap.create(240, 320).getGraphics(), 0, 0);

        TextPager pager = new TextPager(0, 220, 3 * step - 2, 0, 0, 0, 2);
        pager.setText(text.toString(), false);
        Field pressed = GameCanvas.class.getDeclaredField("keysPressed");
        pressed.setAccessible(true);
        boolean ended = false;
        for (int press = 0; press < lines && !ended; press++) {
            pressed.setInt(null, 8192);
            ended = pager.stepScroll();
        }
        assertTrue("page down at the bottom ends the text", ended);
    }
}
