/*
 * Holds one quest's state as plain public fields that other code reads and writes. progress, stage
 * and completed track how far the player has got, and rewardExp and rewardGold are paid alongside
 * the reward item rows.
 */
package unnamed;

/**
 * One quest of the player's quest log. The four need arrays are parallel, count entries long: the
 * item or unit id needed, whether getting one is announced (1), how many are needed and how many
 * the player has. Each reward item row is kind, id, count.
 */
public final class Quest {
	public int questId;
	public int progress;
	public int stage;
	public boolean completed;
	public String title;
	public String description;
	public int count;
	public int[] needIds;
	public int[] needMarks;
	public int[] needMax;
	public int[] haveCount;
	public int rewardExp;
	public int rewardGold;
	public int rewardCount;
	public int[][] rewardItems;
}
