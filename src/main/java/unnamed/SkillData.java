/*
 * Holds fixed per-skill tables (names, sources, cooldowns, descriptions, icon columns, costs) as
 * parallel arrays of twelve entries indexed by the same skill position. It also holds the
 * per-instance cooldown state that updateCooldown advances. skillValue turns a skill id and level
 * into a number through a linear formula.
 */
package unnamed;

public final class SkillData {
	public static final String[] skillNames = new String[] { "火柱", "冲锋", "护盾", "能量之剑", "灼热之剑", "霜冻之剑", "闪电之剑", "眩晕之剑", "回复之剑", "剑雨", "无双", "霸王" };

	public static final String[] skillSources = new String[] { "自身技能", "自身技能", "自身技能", "张飞给予", "关羽给予", "赵云给予", "黄忠给予", "马超给予", "孙尚香给予", "诸葛亮给予", "吕布给予", "貂蝉给予" };

	public static final int[] skillCooldowns = new int[] { 2000, 2000, 2000, 5000, 5000, 5000, 5000, 5000, 5000, 3000, 3000, 10000 };

	public static final String[] skillDescriptions = new String[] { "推进的火柱攻击:\n以推进的火柱攻击敌人，造成线状伤害", "冲锋进攻:\n冲向敌人，造成连续性的伤害", "增加护盾，吸收伤害:\n释放铁壁护盾，吸收伤害", "最基础的插剑技能:\n以能量之剑向外辐射，对敌造成伤害", "带火焰效果的插剑技能:\n地面生出旋转的火焰，给敌人造成持续伤害", "带迟缓效果的插剑技能:\n地面生出锋利的冰锥，使敌人迟缓", "带闪电效果的插剑技能:\n天空中落下华丽的闪电，使敌人不能攻击", "带眩晕效果的插件技能:\n天空中落下巨大的石块，使敌人眩晕", "在剑光范围内，可以回复生命值:\n宝剑发出温暖的光芒，剑光范围内可以回复生命", "大规模杀伤性:\n剑雨从天而降，给敌人造成巨大伤害", "连续的攻击:\n快速发出连续技能，给敌人致命打击", "一段时间内增加主角能力:\n一段时间内增加主角的攻防属性" };

	public static final byte[] iconColumns = new byte[] { 0, 1, 2, 4, 6, 3, 8, 5, 7, 10, 11, 9 };

	public static final byte[] skillCosts = new byte[] { 5, 10, 15, 20, 25, 26, 25, 25, 30, 35, 35, 40 };

	/**
	 * Milliseconds that must pass, strictly exceeded, before ready turns true again.
	 */
	public long cooldownLimit;

	public long elapsed;

	/**
	 * Start time of the current cooldown: the last time passed to updateCooldown while ready was
	 * still true.
	 */
	private long time;

	public int mpCost;

	public int iconColumn;

	public boolean ready = true;

	/**
	 * Each id has a base plus a per-level step, with level 1 giving the base; for example id 3 at
	 * level 3 gives 500 + 2 * 250 = 1000. Ids without a case, such as 0 or 7 to 12, give 0.
	 */
	public static final int skillValue(int skillId, int level) {
		int result = 0;
		switch (skillId) {
			case 1 :
				result = 155 + (level - 1) * 5;
				break;
			case 2 :
				result = 100 + (level - 1) * 5;
				break;
			case 3 :
				result = 500 + (level - 1) * 250;
				break;
			case 4 :
				result = 155 + (level - 1) * 5;
				break;
			case 5 :
				result = 200 + (level - 1) * 5;
				break;
			case 6 :
				result = 5 + (level - 1) * 5;
				break;
			case 13 :
				result = 40 + (level - 1) * 5;
				break;
			case 14 :
				result = 10 + (level - 1) * 5;
				break;
			case 15 :
				result = 10 + (level - 1) * 5;
				break;
			case 16 :
				result = 10 + (level - 1) * 5;
				break;
			case 17 :
				result = 10 + (level - 1) * 5;
				break;
			case 18 :
				result = 10 + (level - 1) * 5;
				break;
			case 19 :
				result = 10 + (level - 1) * 5;
				break;
			case 20 :
				result = 1 + (level - 1) * 1;
				break;
			case 21 :
				result = 60 + (level - 1) * 5;
				break;
			case 25 :
				result = 16 + (level - 1) * 4;
		}
		return result;
	}

	/**
	 * Callers must set ready to false to start a cooldown; until then each call only records the
	 * time. With cooldownLimit 2000 and a start of 10000, a call at 12000 leaves ready false and a
	 * call at 12001 sets it.
	 */
	public final void updateCooldown(long time) {
		if (!ready) {
			this.elapsed = time - this.time;
			if (elapsed > cooldownLimit) {
				this.ready = true;
			}
		} else {
			this.time = time;
		}
	}

}
