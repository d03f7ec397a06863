/*
 * Saves a game through the menu, loads it again from the title and compares a text snapshot of the
 * state from before and after. saved() flattens stage, position, hero stats, bag cells, deputy
 * slots, treasure flags and collected event ids into one string, so any field lost or changed
 * shows up as a string mismatch. Between the save and the load the test overwrites the static
 * stage, position and flags, so equal strings show those values came from the slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 4, and the rule it rests on: a slot saved from the system menu continues from the title with
 * its stage, position, hero, bag and flags.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinueGameTest {
    @After
    public void tearDown() {
        GameDriver.stop();
    }

    /** What a slot keeps: stage, position, hero (level, EXP, gold, level-up points), bag, deputies and flags. */
    private static String saved() {
        PlayerState hero = GameCanvas.gameState;
        StringBuilder s = new StringBuilder().append("stage ").append(GameCanvas.currentStageId)
                .append(" at ").append(hero.currentSprite.posX).append(',').append(hero.currentSprite.posY)
                .append(" level ").append(hero.luck).append(" exp ").append(hero.expPoints).append(" gold ").append(hero.goldAmount)
                .append(" points ").append(hero.attackBonus).append('/').append(hero.defenseBonus)
                .append(" bag");
        // Empty cells are skipped, but filled ones keep their index, so an item moved to another
        // cell also makes the strings differ.
        for (int slot = 0; slot < hero.itemList.length; slot++) {
            BattleData item = hero.itemList[slot];
            if (item != null) {
                s.append(' ').append(slot).append(':').append(item.type).append('/').append(item.itemId).append('+').append(item.enhance).append('x').append(item.count);
            }
        }
        s.append(" deputies ").append(Arrays.deepToString(SubGeneral.slotStates)).append(" flags ").append(Arrays.toString(GameCanvas.treasureTaken))
                .append(" events ").append(Arrays.toString(Arrays.copyOf(hero.collectedIds, hero.idCount)));
        return s.toString();
    }

    @Test
    public void aSavedSlotComesBackAsItWasSaved() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        Unit walker = GameCanvas.gameState.currentSprite;
        // The hero walks away from the start, so restoring the saved position is actually tested.
        game.press(KeyEvent.KEYCODE_DPAD_UP, "walked up", () -> walker.posY <= 290);
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "walked left", () -> walker.posX <= 140);
        GameDriver.await("standing", 2000, () -> walker.actionDone);
        // Gold that a fresh hero (2000) does not have, and levels gained from EXP.
        GameCanvas.gameState.goldAmount = 1234;
        GameCanvas.gameState.gainExp(200);
        // Waits until level-up points are spent (attackBonus above 1) and none are pending, so the
        // snapshot isn't taken mid level-up.
        GameDriver.await("levelled up", 2000, () -> GameCanvas.gameState.attackBonus > 1 && !GameCanvas.gameState.hasLevelUps());
        String before = saved();
        int level = GameCanvas.gameState.luck;

        game.saveAndQuit();
        // saveAndQuit clears the hero, so the one compared later must come from the loaded slot.
        assertNull(GameCanvas.gameState);
        // A run started later holds none of this: the stage, position and flags come from the slot.
        GameCanvas.currentStageId = 1;
        GameCanvas.savedPosX = 0;
        GameCanvas.savedPosY = 0;
        Arrays.fill(GameCanvas.treasureTaken, true);

        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "save slots", () -> GameCanvas.currentScreen == 12);
        // The slot screen (12) shows slot 0's saved level before anything is loaded.
        assertEquals("the slot's level", level, GameCanvas.slotLevels[0]);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "enter or delete", () -> GameCanvas.currentScreen == 2);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "continue", () -> GameCanvas.currentScreen != 2);
        GameDriver.await("field play", 15000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.fading);
        assertEquals(before, saved());
    }
}
