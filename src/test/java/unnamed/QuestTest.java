package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: a quest as the script hooks set it up, its progress, completion and reward.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestTest {

    @Test
    public void questProgressesCompletesAndPaysItsReward() {
        GameFont.init();
        BattleData.loadTable("/ed-test.hy");
        BattleData.loadItemData();
        PlayerState player = new PlayerState();
        GameCanvas.gameState = player;

        player.createQuest(7, "Hunt", "Two swords", false);
        player.setQuestData(new int[]{1000}, new int[]{0}, new int[]{2}, new int[]{0});
        player.addRewardItem(0, 0, 3);
        player.addQuest(1);
        assertEquals(1, player.questCount);

        assertEquals(1, player.applyQuestProgress(1000, 1));
        assertFalse(player.quests[0].completed);
        // Past the need it is clamped and reported as 0; the quest is then complete.
        assertEquals(0, player.applyQuestProgress(1000, 5));
        assertEquals(2, player.quests[0].haveCount[0]);
        assertTrue(player.quests[0].completed);
        assertEquals(-1, player.applyQuestProgress(99, 1));

        player.setQuestValue(7, 4);
        assertEquals(4, player.findQuestValue(7));
        player.collectQuestReward();
        assertEquals(0, player.questCount);
        assertEquals(3, player.countItems(0, 0));
        assertTrue(player.findCollectedId(7) >= 0);
    }
}
