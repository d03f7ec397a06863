/*
 * Keeps a table of sub-general slots in static arrays and turns the selected slot into the live
 * deputy actor held at GameCanvas.heroes[1]. loadSlots and initSlot fill slots through
 * setupSubGeneral, which gives each slot a level, matching experience, template ids and randomly
 * rolled skills, and computes hp on a scratch BattleUnit via applyLevelStats. applyCommand
 * selects, dismisses, levels or resets a slot. In autoUseItems mode a selection may append a new
 * actor and then runs swapDeputy and assignToDeputy, which rebuild the actor's stats through
 * initBattleUnit. addExperience advances bond and level and reapplies applyLevelStats and
 * applySkills to heroes[1]. Slot state is shared between slotStates (state and level per row),
 * currentIndex, selectedIndex and PlayerState's selection, and allocSlots or loadSlots must run
 * before any method indexes subGenerals.
 */
package unnamed;

/**
 * Each instance stores one slot's progression: level, experience, bond, skills and an hp copy.
 * Which slot is active, and what state every slot is in, lives in the static fields, so callers
 * mix instance and static calls against the same slot index.
 */
public final class SubGeneral {
    /**
     * Created by allocSlots with slotCount entries, and a null entry is a free slot for
     * findFreeSlot. The same index addresses slotStates and slotTemplates, which hold nine rows
     * each, so a slot index past 8 has no row there.
     */
    public static SubGeneral[] subGenerals;
    /**
     * Percentage added to 100 in calcBonusStat. At 0, attack scaling is unchanged; at 20, every
     * derived attack value rises by a fifth before the later integer divisions.
     */
    public static int statBonusPercent = 0;
    /**
     * Upper bound for every slot loop. allocSlots overwrites it with its argument narrowed to a
     * byte.
     */
    public static byte slotCount = 9;
    /**
     * reviveSubGeneral succeeds only while this is true and then clears it. applyCommand commands
     * 0 and 2 also clear it.
     */
    public static boolean revivePending = false;
    /**
     * Set by setupSubGeneral and raised by addExperience and by applyCommand command 3, each of
     * which also mirrors it into column 1 of the slot's slotStates row.
     */
    public int level;
    /**
     * A cumulative total, not progress within a level. addExperience compares it with
     * expForLevel(level + 1), and setupSubGeneral seeds it with expForLevel(level), the exact
     * threshold of the starting level.
     */
    public int experience;
    /**
     * Index into Assets.layers, and the id that swapDeputy loads and releasePortrait unloads.
     */
    public int portraitId;
    /**
     * Raw key passed through mapSpriteId to pick the applyLevelStats case; swapDeputy also copies
     * it onto the actor's anchor.
     */
    public int spriteKey;
    /**
     * Passed to initBattleUnit, which stores it as the actor's facing.
     */
    public int templateId;
    /**
     * hp and maxHp are both filled by syncStats from a BattleUnit: hp receives maxHpStat and maxHp
     * receives the unit's hp.
     */
    public int hp;
    public int maxHp;
    /**
     * Incremented once per addExperience call, whatever the amount, and only while bondLevel is
     * below 7.
     */
    public int trainingTicks;
    /**
     * Ranges from 0 to 7. applySkills turns it into the number of leading skill rows that take
     * effect.
     */
    public int bondLevel;
    /**
     * Four rows of {skill id, value}. Rows 0 to 2 are rolled in setupSubGeneral, and row 3 is
     * always {30, 1}. applySkills never reaches row 3 because its highest row is 2.
     */
    public int[][] skills;
    /**
     * Byte copy of PlayerState's selected general, -1 when none. getCurrent uses it outside
     * autoUseItems mode, and addExperience and swapDeputy index subGenerals with it.
     */
    public static byte currentIndex = -1;
    /**
     * Slot chosen through applyCommand command 0, -1 when none. getCurrent uses it in autoUseItems
     * mode, and addExperience writes the current level into slotStates at this index.
     */
    public static int selectedIndex = -1;
    /**
     * Starts at 200, rises through addMorale and falls by 100 on each loseMorale; resetState
     * restores 200. Nothing clamps it: two losses from the start reach 0 and a third goes
     * negative.
     */
    public static int moraleValue = 200;
    public static final String[] biographies = {"简介：字`cef491d云长`d  三国时期`cef491d蜀国大将`d，与刘备、张飞桃园结义。精通兵法，勇武超群，一生忠义，位列`cef491d五虎上将`d之首。", "简介：字`cef491d翼德`d  三国时期`cef491d蜀国大将`d，与刘备关羽桃园结义。性如烈火，勇力绝伦。位列`cef491d五虎上将`d之一。", "简介：字`cef491d子龙`d  三国时期`cef491d蜀国大将`d，一生对阵，未尝败绩，人称`cef491d“常胜将军”`d，位列`cef491d五虎上将`d之一。", "简介：字`cef491d奉先`d  三国时期`cef491d第一猛将`d，所谓`cef491d“人中吕布，马中赤兔”`d。官拜“温侯”，有“飞将”之称。", "简介：字`cef491d孔明`d  三国时期`cef491d蜀国军师`d，受刘备“三顾茅庐”的礼遇而出山，智谋高超，用兵如神，人称`cef491d“卧龙”`d。", "简介：字`cef491d孟起`d  三国时期`cef491d蜀国大将`d，勇猛过人，威名远扬，文武双全，位列`cef491d五虎上将`d之一。", "简介：三国时期`cef491d孙权之妹`d，刘备几经周折才将其娶为妻子。通晓武艺，善使弓箭，`cef491d巾帼不让须眉`d。", "简介：字`cef491d汉升`d  三国时期`cef491d蜀国大将`d，身经百战，所向披靡，神箭在手，百发百中，位列`cef491d五虎上将`d之一。", "简介：三国时期`cef491d第一美女`d，她曾利用美色挑拨董卓、吕布二人，并诱使吕布杀掉董卓，为天下除害。"};
    /**
     * Only 0 and 1 are meaningful because toggleMode flips it with 1 - x. resetState leaves it as
     * it is.
     */
    public static int defenseMode;
    /**
     * Row 0 is the common pool and row 1 the rare pool for setupSubGeneral's rolls. applySkills
     * acts only on ids 6, 8, 9, 11, 12, 18 and 19. A rolled id 16 keeps its stored value of 20 but
     * changes no stat there.
     */
    public static byte[][] skillPool = {{18, 19, 6, 12, 11, 9, 8}, {16}};
    /**
     * One row per slot, read by setupSubGeneral as {spriteKey, portraitId, templateId}. Slot 0's
     * key 6 maps through mapSpriteId to sprite type 14, which selects that case in
     * applyLevelStats.
     */
    public static byte[][] slotTemplates = {{6, 6, 0}, {7, 7, 0}, {8, 8, 0}, {13, 13, 0}, {11, 11, 0}, {9, 9, 0}, {12, 12, 0}, {10, 10, 0}, {14, 14, 0}};
    public static String[] nameBuffer = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Per-slot rows in which column 0 is the slot state and column 1 its level; only these two
     * columns are read or written in this class. State 4 marks the active slot and 1 an idle one,
     * and setSlotState will not move a slot in state 0 or 2 to state 3. Every row starts at level
     * 1.
     */
    public static byte[][] slotStates = {{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0},
            {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}};
    public static String[] generalNames = {"关羽", "张飞", "赵云", "吕布", "诸葛亮", "马超", "孙尚香", "黄忠", "貂蝉"};
    public static short[][] statTable = {{97, 97, 84, 88}, {99, 98, 20, 35}, {98, 97, 86, 94}, {99, 99, 17, 10}, {71, 62, 99, 95}, {97, 97, 52, 75}, {89, 85, 86, 90}, {90, 96, 64, 75}, {79, 75, 93, 99}};

    /**
     * A team 4 unit is worth 10 morale and any other team 1, so three team 4 calls plus five
     * others add 35.
     */
    public static void addMorale(BattleUnit unit) {
        if (unit.team == 4) {
            moraleValue += 10;
        } else {
            moraleValue++;
        }
    }

    /**
     * Flips between 0 and 1, so defenseMode must hold one of those values. Switching to attack
     * mode clears heroes[1]'s threats. With no heroes[1], the dialog gets an empty message.
     */
    public static void toggleMode() {
        defenseMode = 1 - defenseMode;
        String msg = "";
        if (defenseMode == 0) {
            if (GameCanvas.heroes[1] != null) {
                GameCanvas.heroes[1].clearThreats();
                msg = "已切换副将为攻击模式！";
            }
        } else {
            msg = "已切换副将为防御模式！";
        }
        GameCanvas.showTimedMessage(msg, 1);
    }

    /**
     * No lower bound is enforced, so the value can go below zero.
     */
    public static void loseMorale() {
        moraleValue -= 100;
    }

    /**
     * Chooses the index by mode: selectedIndex in autoUseItems mode, otherwise currentIndex.
     * Returns null for a negative index, an unallocated array or an empty slot. A non-negative
     * index must be below subGenerals.length, since only the lower bound is tested.
     */
    public static SubGeneral getCurrent() {
        if (!PlayerState.autoUseItems) {
            if (currentIndex >= 0) {
                return subGenerals != null && subGenerals[currentIndex] != null ? subGenerals[currentIndex] : null;
            } else {
                return null;
            }
        } else if (selectedIndex >= 0) {
            return subGenerals != null && subGenerals[selectedIndex] != null ? subGenerals[selectedIndex] : null;
        } else {
            return null;
        }
    }

    /**
     * Succeeds only when a current sub-general exists and revivePending is set, and it clears the
     * flag. The deputy actor is restored only in autoUseItems mode, at heroes[0]'s position.
     */
    public static boolean reviveSubGeneral() {
        if (getCurrent() == null) {
            GameCanvas.showPanel("提示：目前没有宠物");
            return false;
        } else if (revivePending) {
            revivePending = false;
            if (PlayerState.autoUseItems) {
                // Same re-enable sequence as the end of swapDeputy: the deputy goes to heroes[0]'s
                // follow point and render gets true as its last argument. heroes[1] must be
                // non-null here. Outside autoUseItems mode only the flag and the panel change.
                GameCanvas.heroes[1].getAnchor().disabled = false;
                GameCanvas.heroes[1].dead = false;
                ((BattleUnit) GameCanvas.heroes[1]).selected = true;
                ((BattleUnit) GameCanvas.heroes[1]).setSavedPosition(GameCanvas.heroes[0].getFollowX(), GameCanvas.heroes[0].getFollowY());
                ((BattleUnit) GameCanvas.heroes[1]).resetToSpawn();
                GameCanvas.heroes[1].render(GameCanvas.heroes[1].getAnchor(), 17, true);
            }
            GameCanvas.showPanel("成功复活");
            return true;
        } else {
            GameCanvas.showPanel("提示：副将没有死亡");
            return false;
        }
    }

    /**
     * Claims the lowest empty index below slotCount and fills it with a blank SubGeneral before
     * returning it, so the call has a side effect even if the caller discards the result. Returns
     * -1 once all slotCount entries are taken.
     */
    public static int findFreeSlot() {
        for (byte i = 0; i < slotCount; i = (byte) (i + 1)) {
            if (subGenerals[i] == null) {
                createSubGeneral(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds every slot from slotStates. Because allocSlots empties the array first, the i-th
     * findFreeSlot call returns i, so slot i is set up with slotStates[i][1] as its level and
     * template row i. Each setup rerolls that slot's skills.
     */
    public static void loadSlots() {
        // Read before allocSlots replaces the array; getCurrent later resolves this index against
        // the rebuilt entries.
        currentIndex = (byte) PlayerState.getSelectedGeneral();
        allocSlots(slotCount);
        for (byte i = 0; i < slotCount; i = (byte) (i + 1)) {
            int idx = findFreeSlot();
            if (idx >= 0) {
                initSlot(idx, slotStates[i][1], i);
            }
        }
        // deputyDeployed ends up true exactly when a general is selected.
        if (PlayerState.getSelectedGeneral() == -1) {
            // initSlot sets the flag to true on every iteration, so without this branch it would
            // stay true even with nothing selected.
            PlayerState.deputyDeployed = false;
        } else {
            PlayerState.deputyDeployed = true;
        }
    }

    /**
     * Requires a selected general and a non-null heroes[1]. Only the first block checks for them,
     * and the lines after it dereference both. The portrait is loaded before its layer is
     * assigned.
     */
    private static void swapDeputy() {
        currentIndex = (byte) PlayerState.getSelectedGeneral();
        if (subGenerals[currentIndex] != null) {
            Assets.loadSubset(new int[]{subGenerals[currentIndex].portraitId});
            if (GameCanvas.heroes[1] != null) {
                GameCanvas.heroes[1].getAnchor().actions = Assets.layers[subGenerals[currentIndex].portraitId];
                GameCanvas.heroes[1].getAnchor().spriteKey = (short) subGenerals[currentIndex].spriteKey;
                GameCanvas.heroes[1].getAnchor().setAction(5, true);
                // In autoUseItems mode assignToDeputy resolves the slot through getCurrent, which
                // reads selectedIndex. applyCommand command 0 sets that to the same index before
                // calling here, so both lookups agree.
                assignToDeputy((BattleUnit) GameCanvas.heroes[1]);
            }
        }

        // From here the deputy is revived and repositioned whether or not the block above ran,
        // using the same steps as reviveSubGeneral except that render gets false.
        PlayerState.deputyDeployed = true;
        GameCanvas.heroes[1].getAnchor().disabled = false;
        GameCanvas.heroes[1].dead = false;
        ((BattleUnit) GameCanvas.heroes[1]).selected = true;
        ((BattleUnit) GameCanvas.heroes[1]).setSavedPosition(GameCanvas.heroes[0].getFollowX(), GameCanvas.heroes[0].getFollowY());
        ((BattleUnit) GameCanvas.heroes[1]).resetToSpawn();
        GameCanvas.heroes[1].render(GameCanvas.heroes[1].getAnchor(), 17, false);
    }

    /**
     * Clears the selection and morale and replaces slotStates with nine fresh {0, 1, 0, 0} rows,
     * so every slot returns to state 0 at level 1. subGenerals, revivePending and defenseMode are
     * left as they are; a following loadSlots rebuilds the objects from these rows.
     */
    public static void resetState() {
        moraleValue = 200;
        GameCanvas.gameState.partner = null;
        PlayerState.deputyDeployed = false;
        PlayerState.setSelectedGeneral(-1);
        selectedIndex = -1;
        currentIndex = -1;
        slotStates = new byte[][]{{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0},
                                  {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0},
                                  {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}};
    }

    private static void createSubGeneral(int idx) {
        // Replaces any existing entry at idx with a zeroed instance. applyCommand command 0 relies
        // on this to start a slot fresh before initSlot.
        subGenerals[idx] = new SubGeneral();
    }

    private static int calcBonusStat(int level) {
        // Integer math with the multiplications done first. Level 1 at bonus 0 gives 100 * 45 /
        // 100 = 45, level 10 gives 180, and level 10 at bonus 20 gives 120 * 180 / 100 = 216.
        return (statBonusPercent + 100) * (15 * level + 30) / 100;
    }

    private void applySkills(BattleUnit unit) {
        // Java division truncates toward zero. Bond 0 or 1 gives -1 (no skills), bond 2 to 4 gives
        // 0 (row 0 only), 5 and 6 give 1 (rows 0 and 1), and 7 gives 2 (rows 0 to 2).
        int skillCount = (this.bondLevel - 3) / 2;
        if (skillCount >= 0) {
            for (int i = 0; i <= skillCount; i++) {
                int skillId = this.skills[i][0];
                int value = this.skills[i][1];

                // Ids 8, 9, 11 and 12 add their value as a flat amount, while 6, 18 and 19 scale
                // by a percentage; maxHpStat 1750 with skill 6 at 30 becomes 1750 * 130 / 100 =
                // 2275. Effects stack on whatever the unit holds, so applyLevelStats must reset
                // the unit first, as addExperience does, or repeated calls compound.
                switch (skillId) {
                    case 8:
                        unit.critChance = (short) (value + unit.critChance);
                        break;
                    case 9:
                        unit.critDamage = (short) (value + unit.critDamage);
                        break;
                    case 11:
                        unit.evasion = (short) (value + unit.evasion);
                        break;
                    case 12:
                        unit.accuracy = (short) (value + unit.accuracy);
                        break;
                    case 6:
                        unit.maxHpStat = unit.maxHpStat * (100 + value) / 100;
                        break;
                    case 18:
                        unit.attackStat = unit.attackStat * (100 + value) / 100;
                        break;
                    case 19:
                        unit.defenseStat = unit.defenseStat * (100 + value) / 100;
                        break;
                }
            }
        }
    }

    /**
     * applyLevelStats leaves unit.hp and maxHpStat equal, so a freshly set-up sub-general starts
     * at full hp.
     */
    private static void syncStats(BattleUnit unit, int idx) {
        subGenerals[idx].maxHp = unit.hp;
        subGenerals[idx].hp = unit.maxHpStat;
    }

    /**
     * A non-negative level rewrites the stored level and rebuilds the slot through
     * setupSubGeneral, which also rerolls its three skills. A negative level leaves both alone.
     * When a level is given, the slot object at idx must already exist.
     */
    public static void setSlotState(int idx, int state, int level) {
        if (level >= 0) {
            slotStates[idx][1] = (byte) level;
            setupSubGeneral(idx, level, slotTemplates[idx][0], slotTemplates[idx][1], slotTemplates[idx][2]);
        }

        // Requesting state 3 on the active, selected slot first dismisses it through applyCommand
        // command 1, which sets the state to 1; that is then overwritten with 3 and selectedIndex
        // is cleared. Other slots move to 3 only from states other than 0 and 2. Any other
        // requested state is stored as given.
        if (state == 3) {
            if (slotStates[idx][0] == 4 && selectedIndex == idx) {
                applyCommand(1, idx);
                slotStates[idx][0] = 3;
                selectedIndex = -1;
            } else if (slotStates[idx][0] != 0 && slotStates[idx][0] != 2) {
                slotStates[idx][0] = 3;
            }
        } else {
            slotStates[idx][0] = (byte) state;
        }
    }

    private static void setupSubGeneral(int idx, int level, int spriteKey, int portraitId, int templateId) {
        // A scratch unit with no actor, used only to compute stats. syncStats copies its hp values
        // at the end, and the unit itself is then dropped.
        BattleUnit unit = new BattleUnit(null);
        int spriteIndex = mapSpriteId(spriteKey);
        applyLevelStats(unit, level, spriteIndex);
        subGenerals[idx].level = level;
        // Because the slot starts exactly on its level's threshold, level 2 starts at 35
        // experience and needs 45 more to reach expForLevel(3) = 80.
        subGenerals[idx].experience = expForLevel(level);
        subGenerals[idx].portraitId = portraitId;
        subGenerals[idx].spriteKey = spriteKey;
        subGenerals[idx].templateId = templateId;

        // A fresh array discards any earlier rolls for this slot; the fixed fourth row is written
        // before the three rolled ones.
        subGenerals[idx].skills = new int[4][2];
        subGenerals[idx].skills[3][0] = 30;
        subGenerals[idx].skills[3][1] = 1;

        // The first three skills are drawn at random; the rare pool is picked about 4% of the time
        for (int i = 0; i < 3; i++) {
            int poolIdx = GameCanvas.randomInt(0, 100) > 95 ? 1 : 0;
            // Pool 1 holds a single id, so a rare roll always yields 16.
            byte skillId = skillPool[poolIdx][GameCanvas.randomInt(0, skillPool[poolIdx].length - 1)];
            subGenerals[idx].skills[i][0] = skillId;
            // Most values grow with the row: skill 6 gives 15, 30 or 45 for rows 0, 1 and 2, and
            // skill 9 gives 30, 60 or 90. Ids 13 and 16 get a fixed value, and any other id keeps
            // 0.
            switch (skillId) {
                case 6:
                    subGenerals[idx].skills[i][1] = (i + 1) * 15;
                    break;
                case 8:
                    subGenerals[idx].skills[i][1] = (i + 1) * 5;
                    break;
                case 9:
                    subGenerals[idx].skills[i][1] = (i + 1) * 30;
                    break;
                case 11:
                    subGenerals[idx].skills[i][1] = (i + 1) * 5;
                    break;
                case 12:
                    subGenerals[idx].skills[i][1] = (i + 1) * 10;
                    break;
                case 13:
                    subGenerals[idx].skills[i][1] = 5;
                    break;
                case 16:
                    subGenerals[idx].skills[i][1] = 20;
                    break;
                case 18:
                    subGenerals[idx].skills[i][1] = (i + 1) * 10;
                    break;
                case 19:
                    subGenerals[idx].skills[i][1] = (i + 1) * 10;
                    break;
                default:
                    break;
            }
        }

        // Runs last so that it copies the scratch unit's final stats.
        syncStats(unit, idx);
    }

    /**
     * Overwrites a unit's combat stats for one sprite type. Every listed case sets hp and
     * maxHpStat equal. The team checks read team as it already stands. A spriteType with no case,
     * including 0 from mapSpriteId, sets only critChance and critDamage. Cases that use level + 2 store
     * that raised value in luck. Some cases make the unit GameCanvas.gameState.currentTrigger,
     * replacing the previous one.
     */
    public static void applyLevelStats(BattleUnit unit, int level, int spriteType) {
        // The cases never set these two, so every sprite type starts from them, and applySkills
        // later adds its crit bonuses on top.
        unit.critChance = 10;
        unit.critDamage = 150;

        switch (spriteType) {
            case 1:
                // Team 4 gets a far larger pool: level 3 gives 2 * 5000 + 50 = 10050 hp, against 2
                // * 200 + 1250 = 1650 otherwise. Attack is the same in both branches:
                // calcBonusStat(3) is 75, and 75 * 150 / 100 is 112.
                if (unit.team == 4) {
                    unit.luck = level;
                    unit.hp = unit.maxHpStat = (level - 1) * 100 * 50 + 50;
                    unit.expReward = level * 3;
                    unit.attackStat = calcBonusStat(level) * 150 / 100;
                    unit.defenseStat = (level - 1) * 15;
                    // When called from initBattleUnit, these replace the defaults of 300 and 30 it
                    // set just before.
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                } else {
                    unit.luck = level;
                    unit.hp = unit.maxHpStat = (level - 1) * 200 + 1250;
                    unit.expReward = level * 2;
                    unit.attackStat = calcBonusStat(level) * 150 / 100;
                    unit.defenseStat = (level - 1) * 15;
                }
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 4;
                unit.timerShift = 1;
                unit.setRange(45, 45);
                unit.setMoveType(0);
                unit.setBounds(-11, -36, 10, 0);
                break;

            // luck is assigned in several places, always to level. At level 2, team 4 gets 18000 +
            // 50 = 18050 hp and becomes the current trigger; other teams get (250 + 1250) * 80 /
            // 100 = 1200.
            case 2:
                unit.luck = level;
                if (unit.team == 4) {
                    unit.luck = level;
                    unit.hp = unit.maxHpStat = (level - 1) * 100 * 60 * 3 + 50;
                    unit.expReward = level * 3;
                    unit.attackStat = calcBonusStat(level) * 150 / 100;
                    unit.defenseStat = (level - 1) * 15;
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                    GameCanvas.gameState.currentTrigger = unit;
                } else {
                    unit.luck = level;
                    unit.hp = unit.maxHpStat = ((level - 1) * 250 + 1250) * 80 / 100;
                    unit.expReward = level * 2;
                    unit.attackStat = calcBonusStat(level) * 150 / 100;
                    unit.defenseStat = (level - 1) * 15;
                }
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 5;
                unit.timerShift = 2;
                // Status 109 is set only when the roll is below 50, so two units of this type can
                // end up different.
                if (GameCanvas.randomInt(0, 100) < 50) {
                    unit.setStatus(109);
                }
                unit.setRange(80, 72);
                unit.setAggroRange(96);
                unit.setLeashRange(112);
                unit.setMoveType(1);
                unit.setBounds(-11, -36, 10, 0);
                break;

            // There is no team check: luck always ends at level + 2 and the unit always becomes
            // currentTrigger. Level 1 computes as level 3, giving 2 * 8000 + 50 = 16050 hp and
            // defense 30.
            case 3: {
                unit.luck = level;
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 80 + 50;
                unit.expReward = raisedLevel * 3;
                unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                unit.defenseStat = (raisedLevel - 1) * 15;
                unit.setTimeout(-1);
                unit.setDropChance(-1);
                unit.accuracy = 100;
                unit.evasion = 0;
                unit.baseDelay = 2;
                unit.timerShift = 1;
                unit.setStatus(107);
                unit.setRange(64, 64);
                unit.setAggroRange(480);
                unit.setLeashRange(480);
                unit.setMoveType(0);
                unit.setBounds(-21, -49, 25, 0);
                GameCanvas.gameState.currentTrigger = unit;
                break;
            }

            // The base level is never stored here; every value uses level + 2. At level 1, team 4
            // gets 2 * 7000 + 50 = 14050 hp and other teams 2 * 240 + 1250 = 1730.
            case 5: {
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                if (unit.team == 4) {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 70 + 50;
                    unit.expReward = raisedLevel * 3;
                    unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                    unit.defenseStat = (raisedLevel - 1) * 15;
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                } else {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 240 + 1250;
                    unit.expReward = raisedLevel * 2;
                    unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                    unit.defenseStat = (raisedLevel - 1) * 15;
                }
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setRange(80, 72);
                unit.setMoveType(2);
                unit.setBounds(-20, -53, 21, 0);
                break;
            }

            // At level 1 the raised level is 3, giving 2 * 9000 + 50 = 18050 hp. sightRange is set
            // to 96 here even though initBattleUnit already sets that value.
            case 6: {
                unit.luck = level;
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 90 + 50;
                unit.expReward = raisedLevel * 3;
                unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                unit.defenseStat = (raisedLevel - 1) * 15;
                unit.accuracy = 100;
                unit.evasion = 0;
                unit.setTimeout(-1);
                unit.baseDelay = 5;
                unit.timerShift = 1;
                unit.setStatus(105);
                unit.setRange(130, 130);
                unit.setMoveType(1);
                unit.setBounds(-22, -49, 22, 3);
                unit.setAggroRange(112);
                unit.setLeashRange(128);
                unit.sightRange = 96;
                unit.setDropChance(-1);
                GameCanvas.gameState.currentTrigger = unit;
                break;
            }

            // Outside team 4, attack skips the 150 percent factor: raised level 3 gives 75 instead
            // of 112.
            case 7: {
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                if (unit.team == 4) {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 70 + 50;
                    unit.expReward = raisedLevel * 3;
                    unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                    unit.defenseStat = (raisedLevel - 1) * 15;
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                    GameCanvas.gameState.currentTrigger = unit;
                } else {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 250 + 1250;
                    unit.expReward = raisedLevel * 2;
                    unit.attackStat = calcBonusStat(raisedLevel);
                    unit.defenseStat = (raisedLevel - 1) * 15;
                }
                unit.accuracy = 100;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setStatus(113);
                unit.setRange(64, 56);
                unit.setAggroRange(80);
                unit.setLeashRange(70);
                unit.setMoveType(0);
                unit.setBounds(-22, -43, 30, 1);
                break;
            }

            // Same shape as case 2 but with a 50 * 3 multiplier for team 4: level 2 gives 15050
            // hp. Range is 45 and move type 0 instead of 80/72 and 1.
            case 9:
                unit.luck = level;
                if (unit.team == 4) {
                    unit.luck = level;
                    unit.hp = unit.maxHpStat = (level - 1) * 100 * 50 * 3 + 50;
                    unit.expReward = level * 3;
                    unit.attackStat = calcBonusStat(level) * 150 / 100;
                    unit.defenseStat = (level - 1) * 15;
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                    GameCanvas.gameState.currentTrigger = unit;
                } else {
                    unit.luck = level;
                    unit.hp = unit.maxHpStat = ((level - 1) * 250 + 1250) * 80 / 100;
                    unit.expReward = level * 2;
                    unit.attackStat = calcBonusStat(level) * 150 / 100;
                    unit.defenseStat = (level - 1) * 15;
                }
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 5;
                unit.timerShift = 2;
                if (GameCanvas.randomInt(0, 100) < 50) {
                    unit.setStatus(109);
                }
                unit.setRange(45, 45);
                unit.setAggroRange(96);
                unit.setLeashRange(112);
                unit.setMoveType(0);
                unit.setBounds(-11, -36, 10, 0);
                break;

            // Only the team 4 branch raises the level and sets sightRange to 80. The aggro and
            // leash values set inside that branch are followed by the shared setAggroRange(80) and
            // setLeashRange(96) calls after it, which run last.
            case 10:
                unit.luck = level;
                if (unit.team == 4) {
                    int raisedLevel = level + 2;
                    unit.luck = raisedLevel;
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 50 * 3 + 50;
                    unit.expReward = raisedLevel * 3;
                    unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                    unit.defenseStat = (raisedLevel - 1) * 15;
                    unit.setStatus(107);
                    unit.setTimeout(-1);
                    unit.setAggroRange(96);
                    unit.setLeashRange(112);
                    unit.sightRange = 80;
                    unit.setDropChance(-1);
                    GameCanvas.gameState.currentTrigger = unit;
                } else {
                    unit.luck = level;
                    unit.hp = unit.maxHpStat = (level - 1) * 250 + 1250;
                    unit.expReward = level * 2;
                    unit.attackStat = calcBonusStat(level) * 150 / 100;
                    unit.defenseStat = (level - 1) * 15;
                }
                unit.accuracy = 90;
                unit.evasion = 0;
                unit.baseDelay = 4;
                unit.timerShift = 1;
                unit.setRange(72, 76);
                unit.setAggroRange(80);
                unit.setLeashRange(96);
                unit.setMoveType(0);
                unit.setBounds(-30, -55, 30, 7);
                break;

            case 11: {
                unit.luck = level;
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 50 + 50;
                unit.expReward = raisedLevel * 3;
                unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                unit.defenseStat = (raisedLevel - 1) * 15;
                unit.setTimeout(-1);
                unit.setDropChance(-1);
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 1;
                unit.timerShift = 1;
                if (GameCanvas.randomInt(0, 100) < 50) {
                    unit.setStatus(109);
                }
                unit.setRange(80, 72);
                unit.setAggroRange(96);
                unit.setLeashRange(112);
                unit.setMoveType(1);
                unit.setBounds(-11, -36, 10, 0);
                GameCanvas.gameState.currentTrigger = unit;
                break;
            }

            // Triple hp: level 1 gives 1250 * 3 = 3750. minInterval ends at 2500 because the 1500
            // assignment is overwritten. No range, move type or status call is made, so those keep
            // whatever the unit already had.
            case 12:
                unit.luck = level;
                unit.hp = unit.maxHpStat = ((level - 1) * 250 + 1250) * 3;
                unit.expReward = level * 2;
                unit.attackStat = calcBonusStat(level) * 150 / 100;
                unit.defenseStat = (level - 1) * 15;
                unit.accuracy = 100;
                unit.evasion = 0;
                unit.baseDelay = 1;
                unit.timerShift = 1;
                unit.minInterval = 1500L;
                unit.setBounds(-22, -74, 22, 7);
                unit.tier = 15;
                unit.minInterval = 2500L;
                unit.setTimeout(-1);
                break;

            // Double hp: level 1 gives 2500. minInterval is randomInt(3, 6) seconds expressed in
            // milliseconds, so it can differ between units.
            case 13:
                unit.luck = level;
                unit.hp = unit.maxHpStat = ((level - 1) * 250 + 1250) * 2;
                unit.expReward = level * 2;
                unit.attackStat = calcBonusStat(level) * 150 / 100;
                unit.defenseStat = (level - 1) * 15;
                unit.accuracy = 100;
                unit.evasion = 0;
                unit.baseDelay = 1;
                unit.timerShift = 1;
                unit.setBounds(-30, -55, 30, 20);
                unit.tier = 16;
                unit.minInterval = GameCanvas.randomInt(3, 6) * 1000;
                unit.setTimeout(-1);
                break;

            // Slot 0's type. There is no team check and the unit does not become the current
            // trigger. Level 1 computes as level 3, giving 2 * 250 + 1250 = 1750 hp, and syncStats
            // copies that into both hp fields.
            case 14: {
                unit.luck = level;
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                unit.hp = unit.maxHpStat = (raisedLevel - 1) * 250 + 1250;
                unit.expReward = raisedLevel * 3;
                unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                unit.defenseStat = (raisedLevel - 1) * 15;
                unit.setTimeout(-1);
                unit.setDropChance(-1);
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setStatus(113);
                unit.setRange(70, 64);
                unit.setAggroRange(80);
                unit.setLeashRange(70);
                unit.setMoveType(0);
                unit.setBounds(-22, -43, 30, 1);
                break;
            }

            // Team 4 attack uses 120 percent instead of 150: raised level 3 gives 75 * 120 / 100 =
            // 90, while other teams get plain 75.
            case 15: {
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                if (unit.team == 4) {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 50 + 50;
                    unit.expReward = raisedLevel * 3;
                    unit.attackStat = calcBonusStat(raisedLevel) * 120 / 100;
                    unit.defenseStat = (raisedLevel - 1) * 15;
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                } else {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 250 + 1250;
                    unit.expReward = raisedLevel * 2;
                    unit.attackStat = calcBonusStat(raisedLevel);
                    unit.defenseStat = (raisedLevel - 1) * 15;
                }
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setStatus(106);
                unit.setRange(64, 65);
                unit.setAggroRange(480);
                unit.setLeashRange(150);
                unit.setMoveType(0);
                unit.setBounds(-22, -43, 30, 1);
                break;
            }

            // Defense is cut to 80 percent after the multiply: raised level 3 gives 30 * 80 / 100
            // = 24.
            case 16: {
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                unit.hp = unit.maxHpStat = (raisedLevel - 1) * 250 + 1250;
                unit.expReward = raisedLevel * 3;
                unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                unit.defenseStat = (raisedLevel - 1) * 15 * 80 / 100;
                unit.setTimeout(-1);
                unit.setDropChance(-1);
                unit.accuracy = 100;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setStatus(113);
                unit.setRange(72, 63);
                unit.setAggroRange(80);
                unit.setLeashRange(70);
                unit.setMoveType(0);
                unit.setBounds(-22, -43, 30, 1);
                break;
            }

            // Matches case 14's stats but sets no status, aggro or leash, and uses move type 1.
            case 17: {
                unit.luck = level;
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                unit.hp = unit.maxHpStat = (raisedLevel - 1) * 250 + 1250;
                unit.expReward = raisedLevel * 3;
                unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                unit.defenseStat = (raisedLevel - 1) * 15;
                unit.setTimeout(-1);
                unit.setDropChance(-1);
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setRange(64, 65);
                unit.setMoveType(1);
                unit.setBounds(-20, -53, 21, 0);
                break;
            }

            // Cases 18, 19 and 20 share this layout. Team 4 at raised level 3 gets 2 * 8000 + 50 =
            // 16050 hp and becomes the trigger; other teams get 1750 hp and attack without the 150
            // percent factor.
            case 18: {
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                if (unit.team == 4) {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 80 + 50;
                    unit.expReward = raisedLevel * 3;
                    unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                    unit.defenseStat = (raisedLevel - 1) * 15;
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                    GameCanvas.gameState.currentTrigger = unit;
                } else {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 250 + 1250;
                    unit.expReward = raisedLevel * 2;
                    unit.attackStat = calcBonusStat(raisedLevel);
                    unit.defenseStat = (raisedLevel - 1) * 15;
                }
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setStatus(113);
                unit.setRange(64, 56);
                unit.setAggroRange(80);
                unit.setLeashRange(70);
                unit.setMoveType(0);
                unit.setBounds(-22, -43, 30, 1);
                break;
            }

            // Differs from case 18 only in status 106, range 80/86 and move type 1.
            case 19: {
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                if (unit.team == 4) {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 80 + 50;
                    unit.expReward = raisedLevel * 3;
                    unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                    unit.defenseStat = (raisedLevel - 1) * 15;
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                    GameCanvas.gameState.currentTrigger = unit;
                } else {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 250 + 1250;
                    unit.expReward = raisedLevel * 2;
                    unit.attackStat = calcBonusStat(raisedLevel);
                    unit.defenseStat = (raisedLevel - 1) * 15;
                }
                unit.accuracy = 80;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setStatus(106);
                unit.setRange(80, 86);
                unit.setAggroRange(80);
                unit.setLeashRange(70);
                unit.setMoveType(1);
                unit.setBounds(-22, -43, 30, 1);
                break;
            }

            // The non-team-4 hp uses 240 per level, so raised level 3 gives 1730, and accuracy is
            // 90.
            case 20: {
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                if (unit.team == 4) {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 100 * 80 + 50;
                    unit.expReward = raisedLevel * 3;
                    unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                    unit.defenseStat = (raisedLevel - 1) * 15;
                    unit.setTimeout(-1);
                    unit.setDropChance(-1);
                    GameCanvas.gameState.currentTrigger = unit;
                } else {
                    unit.hp = unit.maxHpStat = (raisedLevel - 1) * 240 + 1250;
                    unit.expReward = raisedLevel * 2;
                    unit.attackStat = calcBonusStat(raisedLevel);
                    unit.defenseStat = (raisedLevel - 1) * 15;
                }
                unit.accuracy = 90;
                unit.evasion = 0;
                unit.baseDelay = 0;
                unit.timerShift = 1;
                unit.setStatus(106);
                unit.setRange(80, 76);
                unit.setAggroRange(80);
                unit.setLeashRange(70);
                unit.setMoveType(1);
                unit.setBounds(-22, -43, 30, 1);
                break;
            }

            // Level 1 computes as level 3, giving 2 * 4200 + 50 = 8450 hp, and the unit always
            // becomes the current trigger.
            case 22: {
                unit.luck = level;
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                unit.hp = unit.maxHpStat = (raisedLevel - 1) * 70 * 60 + 50;
                unit.expReward = raisedLevel * 3;
                unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                unit.defenseStat = (raisedLevel - 1) * 15;
                unit.setTimeout(-1);
                unit.setDropChance(-1);
                unit.accuracy = 90;
                unit.evasion = 0;
                unit.baseDelay = 2;
                unit.timerShift = 1;
                unit.setStatus(107);
                unit.setRange(64, 65);
                unit.setAggroRange(480);
                unit.setLeashRange(480);
                unit.setMoveType(0);
                unit.setBounds(-21, -49, 25, 0);
                GameCanvas.gameState.currentTrigger = unit;
                break;
            }

            // Level 1 computes as level 3, giving 2 * 9600 + 50 = 19250 hp. team is forced to 4 at
            // the end, so later team checks on this unit, such as addMorale or another
            // applyLevelStats pass, treat it as team 4.
            case 23: {
                unit.luck = level;
                int raisedLevel = level + 2;
                unit.luck = raisedLevel;
                unit.hp = unit.maxHpStat = (raisedLevel - 1) * 120 * 40 * 2 + 50;
                unit.expReward = raisedLevel * 3;
                unit.attackStat = calcBonusStat(raisedLevel) * 150 / 100;
                unit.defenseStat = (raisedLevel - 1) * 15;
                unit.setTimeout(-1);
                unit.setDropChance(-1);
                unit.accuracy = 100;
                unit.evasion = 0;
                unit.baseDelay = 2;
                unit.timerShift = 1;
                unit.setStatus(113);
                unit.setRange(88, 89);
                unit.setAggroRange(480);
                unit.setLeashRange(480);
                unit.setMoveType(0);
                unit.setBounds(-21, -49, 25, 0);
                unit.team = 4;
                GameCanvas.gameState.currentTrigger = unit;
                break;
            }

            // A type with no case keeps the crit defaults and leaves every other stat as it was.
            default:
                break;
        }
    }

    /**
     * Cumulative experience needed to reach a level. The division is exact because L(L + 1)(L + 5)
     * always contains a factor of 2 and of 3. Level 0 needs 0, level 1 needs 10, level 2 needs 35,
     * level 3 needs 80 and level 99 needs 858000.
     */
    private static int expForLevel(int level) {
        return (level + 5) * 5 * level * (level + 1) / 6;
    }

    /**
     * Any id not listed returns 0, which has no case in applyLevelStats. Key 6 from slot 0's
     * template gives 14, and key 14 from slot 8's gives 5.
     */
    private static int mapSpriteId(int id) {
        int spriteId = 0;
        switch (id) {
            case 6:
                spriteId = 14;
                break;
            case 7:
                spriteId = 15;
                break;
            case 8:
                spriteId = 16;
                break;
            case 13:
                spriteId = 7;
                break;
            case 9:
                spriteId = 18;
                break;
            case 20:
                spriteId = 9;
                break;
            case 32:
                spriteId = 12;
                break;
            case 17:
                spriteId = 1;
                break;
            case 25:
                spriteId = 22;
                break;
            case 24:
                spriteId = 23;
                break;
            case 21:
                spriteId = 11;
                break;
            case 12:
                spriteId = 20;
                break;
            case 33:
                spriteId = 13;
                break;
            case 10:
                spriteId = 19;
                break;
            case 18:
                spriteId = 2;
                break;
            case 11:
                spriteId = 17;
                break;
            case 19:
                spriteId = 10;
                break;
            case 14:
                spriteId = 5;
                break;
            case 23:
                spriteId = 6;
                break;
            case 22:
                spriteId = 3;
                break;
        }
        return spriteId;
    }

    /**
     * The aggro, leash, timeout, stun and sight defaults are set first so that the per-type values
     * in applyLevelStats override them. facing keeps templateId, and spriteType keeps the mapped
     * sprite id.
     */
    public static void initBattleUnit(BattleUnit unit, int level, int templateId) {
        unit.actor.facing = (byte) templateId;
        // The sprite type comes from the actor's spriteKey, not from templateId; swapDeputy sets
        // that key on the anchor just before calling assignToDeputy.
        int spriteIndex = unit.spriteType = mapSpriteId(unit.actor.spriteKey);
        unit.setAggroRange(112);
        unit.setLeashRange(112);
        unit.setTimeout(300);
        unit.setDropChance(30);
        unit.sightRange = 96;
        applyLevelStats(unit, level, spriteIndex);
        unit.resetPace(4);
        unit.resetDelay();
    }

    /**
     * Only the upper bound is guarded: a negative idx is not caught, and an in-range empty slot
     * also returns null. applyCommand command 3 dereferences the result directly, so that slot
     * must exist.
     */
    public static SubGeneral getSubGeneral(int idx) {
        return idx > subGenerals.length - 1 ? null : subGenerals[idx];
    }

    /**
     * Drops every existing sub-general. Callers such as loadSlots must refill the array before
     * other methods index into it.
     */
    public static void allocSlots(int n) {
        subGenerals = new SubGeneral[n];
        slotCount = (byte) n;
    }

    /**
     * cmd 3 raises the level, 0 makes idx the active sub-general, 1 dismisses it, and 2 returns
     * the slot to state 1. oldId is read before setSelectedGeneral so it keeps the previous selection.
     */
    public static void applyCommand(int cmd, int idx) {
        byte oldId = (byte) PlayerState.getSelectedGeneral();

        switch (cmd) {
            case 3:
                // The check comes before the increment, so level 99 can step to 100, and
                // slotStates stores the new level as a byte.
                if (getSubGeneral(idx).level <= 99) {
                    getSubGeneral(idx).level++;
                    slotStates[idx][1] = (byte) getSubGeneral(idx).level;
                }
                break;

            case 0:
                // Outside autoUseItems mode only bookkeeping changes; no actor is created, moved
                // or re-stat'd here.
                if (!PlayerState.autoUseItems) {
                    selectedIndex = idx;
                    currentIndex = (byte) idx;
                    PlayerState.setSelectedGeneral(idx);
                    PlayerState.deputyDeployed = true;
                    revivePending = false;
                    GameCanvas.gameState.applySelectedGeneral();
                    // Demotes any other active slot to idle, so afterwards only idx holds state 4.
                    for (int i = 0; i < slotCount; i++) {
                        if (slotStates[i][0] == 4) {
                            slotStates[i][0] = 1;
                        }
                    }
                    slotStates[idx][0] = 4;
                } else {
                    // In autoUseItems mode the previous deputy's effects are reset and, when it
                    // exists, its resources may be freed before the new selection is recorded.
                    GameCanvas.effectManager.reset();
                    selectedIndex = idx;
                    for (int i = 0; i < slotCount; i++) {
                        if (slotStates[i][0] == 4) {
                            slotStates[i][0] = 1;
                        }
                    }
                    slotStates[idx][0] = 4;
                    PlayerState.deputyDeployed = true;
                    revivePending = false;
                    // The old portrait is freed only when isUnitPresent reports no unit for oldId;
                    // otherwise it stays loaded.
                    if (oldId >= 0 && !GameCanvas.isUnitPresent(oldId)) {
                        releasePortrait(oldId);
                        System.gc();
                    }
                    PlayerState.setSelectedGeneral(idx);
                    currentIndex = (byte) PlayerState.getSelectedGeneral();
                    GameCanvas.gameState.applySelectedGeneral();
                    // With no previous deputy, a new actor is appended at the end of
                    // GameCanvas.actors and wired in as heroes[1] and partner. Case 1 relies
                    // on it staying last.
                    if (oldId == -1) {
                        createSubGeneral(idx);
                        initSlot(idx, slotStates[idx][1], idx);
                        // The two copies leave actors one entry longer than before, with the new
                        // last entry null until the next lines fill it.
                        BattleUnit[] oldArray = GameCanvas.actors;
                        GameCanvas.actors = new BattleUnit[oldArray.length + 1];
                        System.arraycopy(oldArray, 0, GameCanvas.actors, 0, oldArray.length);
                        oldArray = GameCanvas.actors;
                        GameCanvas.actors = new BattleUnit[oldArray.length];
                        System.arraycopy(oldArray, 0, GameCanvas.actors, 0, oldArray.length);

                        Unit newActor = new Unit();
                        GameCanvas.actors[GameCanvas.actors.length - 1] = new BattleUnit(newActor);
                        assignToDeputy(GameCanvas.actors[GameCanvas.actors.length - 1]);
                        GameCanvas.actors[GameCanvas.actors.length - 1].engaged = true;
                        GameCanvas.actors[GameCanvas.actors.length - 1].applyBounds();
                        GameCanvas.actors[GameCanvas.actors.length - 1].side = 0;
                        GameCanvas.actors[GameCanvas.actors.length - 1].tier = 2;
                        GameCanvas.actors[GameCanvas.actors.length - 1].partner = GameCanvas.gameState;
                        GameCanvas.actors[GameCanvas.actors.length - 1].actor.priority = 0;
                        GameCanvas.actors[GameCanvas.actors.length - 1].dead = false;
                        GameCanvas.actors[GameCanvas.actors.length - 1].actor.monsterIndex = (short) (GameCanvas.actors.length - 1);
                        GameCanvas.actors[GameCanvas.actors.length - 1].actor.onScreen = true;
                        GameCanvas.actors[GameCanvas.actors.length - 1].actor.solid = true;
                        GameCanvas.actors[GameCanvas.actors.length - 1].actor.index =
                                (short) (GameCanvas.actors[GameCanvas.actors.length - 1].actor.index + 1);
                        // Overwrites the last entry of Unit.units with the new actor rather than
                        // adding an entry.
                        Unit.units[Unit.unitCount - 1] = GameCanvas.actors[GameCanvas.actors.length - 1].actor;
                        GameCanvas.actors[GameCanvas.actors.length - 1].actor.initDefault();
                        GameCanvas.heroes[1] = GameCanvas.actors[GameCanvas.actors.length - 1];
                        GameCanvas.heroes[1].getAnchor().disabled = false;
                        GameCanvas.heroes[1].dead = false;
                        GameCanvas.gameState.partner = GameCanvas.actors[GameCanvas.actors.length - 1];

                        // After the links and unit lists are refreshed, swapDeputy loads the
                        // portrait and applies stats. assignToDeputy therefore runs twice on a
                        // newly created deputy, and the second pass replaces the first.
                        Unit.linkActions();
                        GameCanvas.prepareStageUnits();
                        GameCanvas.resetActorUnitList();
                        swapDeputy();
                    } else {
                        swapDeputy();
                    }
                }
                break;

            case 1:
                // Outside autoUseItems mode this clears the selection and PlayerState.slotState[3]
                // and leaves every actor untouched.
                if (!PlayerState.autoUseItems) {
                    PlayerState.setSelectedGeneral(-1);
                    currentIndex = (byte) PlayerState.getSelectedGeneral();
                    selectedIndex = -1;
                    slotStates[idx][0] = 1;
                    PlayerState.deputyDeployed = false;
                    GameCanvas.gameState.partner = null;
                    PlayerState.slotState[3][0] = 0;
                    PlayerState.slotState[3][1] = -1;
                } else {
                    // In autoUseItems mode nothing happens unless a general is currently selected.
                    if (PlayerState.getSelectedGeneral() >= 0) {
                        GameCanvas.effectManager.reset();
                        PlayerState.setSelectedGeneral(-1);
                        currentIndex = (byte) PlayerState.getSelectedGeneral();
                        selectedIndex = -1;
                        if (oldId >= 0) {
                            PlayerState.slotState[3][0] = 0;
                            PlayerState.slotState[3][1] = -1;
                            if (!GameCanvas.isUnitPresent(oldId)) {
                                releasePortrait(oldId);
                                System.gc();
                            }
                        }
                        if (GameCanvas.actors.length > 0) {
                            // The copies leave actors one entry shorter, dropping only the last
                            // entry whatever it holds; an empty array is left as it is.
                            BattleUnit[] oldArray = GameCanvas.actors;
                            BattleUnit[] newArray = new BattleUnit[GameCanvas.actors.length - 1];
                            System.arraycopy(oldArray, 0, newArray, 0, GameCanvas.actors.length - 1);
                            GameCanvas.actors = new BattleUnit[GameCanvas.actors.length - 1];
                            System.arraycopy(newArray, 0, GameCanvas.actors, 0, newArray.length);
                        }
                        slotStates[idx][0] = 1;
                        PlayerState.deputyDeployed = false;
                        GameCanvas.gameState.partner = null;
                        // heroes[1] stays in place, marked dead and disabled. reviveSubGeneral and
                        // swapDeputy re-enable it.
                        if (GameCanvas.heroes[1] != null && PlayerState.autoUseItems) {
                            GameCanvas.heroes[1].getAnchor().disabled = true;
                            GameCanvas.heroes[1].dead = true;
                            ((BattleUnit) GameCanvas.heroes[1]).selected = false;
                        }
                    }
                }
                break;

            case 2:
                slotStates[idx][0] = 1;
                revivePending = false;
                // Returning here ends the call exactly as a break would.
                return;

            default:
                break;
        }
    }

    private static void releasePortrait(int id) {
        // subGenerals[id] must be non-null; callers pass the index of the previous selection.
        Assets.unload(subGenerals[id].portraitId);
    }

    public static void initSlot(int idx, int level, int templateIdx) {
        // Sets the flag before building the slot; loadSlots corrects it afterwards. templateIdx
        // picks the template row independently of idx, though loadSlots and applyCommand pass the
        // same value for both.
        PlayerState.deputyDeployed = true;
        setupSubGeneral(idx, level, slotTemplates[templateIdx][0], slotTemplates[templateIdx][1], slotTemplates[templateIdx][2]);
    }

    /**
     * Does nothing when there is no current sub-general. After initBattleUnit it forces timeout,
     * stun and charge rate to -1 and timerShift to 0, overriding the per-type values. It places
     * the unit at heroes[0]'s anchor.
     */
    public static void assignToDeputy(BattleUnit target) {
        if (getCurrent() != null) {
            initBattleUnit(target, getCurrent().level, getCurrent().templateId);
            // Places the unit at heroes[0]'s anchor position, whereas reviveSubGeneral and
            // swapDeputy then move it to heroes[0]'s follow point.
            target.setSavedPosition(GameCanvas.heroes[0].getAnchor().posX, GameCanvas.heroes[0].getAnchor().posY);
            target.setInitialAction(target.actor.actionId);
            target.setChargeRate(-1);
            target.setTimeout(-1);
            target.setDropChance(-1);
            target.timerShift = 0;
        }
    }

    /**
     * Works in three stages: bond progress from the call count, level progress from the amount,
     * and a stat refresh on heroes[1] for each stage that rose.
     */
    public final void addExperience(int amount) {
        boolean trainingUp = false;
        if (this.bondLevel < 7) {
            this.trainingTicks++;
            int oldXLevel = this.bondLevel;
            if (this.bondLevel < 7) {
                // Reading power as exponentiation, bond 0 needs 10 ticks, bond 1 needs 30 and bond
                // 6 needs 1270. Ticks rise by one per call, so the bond rises at most one step per
                // call.
                while (this.trainingTicks >= (DialogPanel.power(2, this.bondLevel + 1) - 1) * 10) {
                    this.bondLevel++;
                }
            }
            if (oldXLevel < this.bondLevel) {
                trainingUp = true;
            }
        }

        // The refresh acts on heroes[1] and syncs into subGenerals[currentIndex], so it assumes
        // this object is the current sub-general.
        if (trainingUp && currentIndex >= 0) {
            if (GameCanvas.heroes[1] != null) {
                BattleUnit unit = (BattleUnit) GameCanvas.heroes[1];
                unit.playAnimation(0, 11, true);
                int spriteId = mapSpriteId(this.spriteKey);
                // applyLevelStats rebuilds the stats from scratch, so the skill effects applied
                // next do not accumulate across refreshes.
                applyLevelStats(unit, this.level, spriteId);
                applySkills(unit);
                // Skills run before syncStats so a scaled maxHpStat reaches hp. maxHp takes
                // unit.hp, which skill 6 does not touch.
                syncStats(unit, currentIndex);
            }
        }

        boolean expUp = false;
        // The amount is dropped once level reaches 99. The 99 check is made before the loop, so
        // one large gain can carry the level past 99. Level 1 with 10 experience gaining 30
        // reaches 40, passes expForLevel(2) = 35 but not expForLevel(3) = 80, and ends at level 2.
        if (this.level < 99) {
            this.experience += amount;
            int oldLevel = this.level;
            if (this.level < 99) {
                while (this.experience >= expForLevel(this.level + 1)) {
                    this.level++;
                }
            }
            if (oldLevel < this.level) {
                expUp = true;
            }
        }
        if (selectedIndex >= 0) {
            // This stores the level after this call's gain. It writes to the selectedIndex slot,
            // whichever object this is.
            slotStates[selectedIndex][1] = (byte) this.level;
        }

        // When bond and level both rise in one call, heroes[1] is refreshed twice, and this second
        // pass, using the new level, replaces the first.
        if (expUp && currentIndex >= 0) {
            if (GameCanvas.heroes[1] != null) {
                BattleUnit unit = (BattleUnit) GameCanvas.heroes[1];
                unit.playAnimation(0, 11, true);
                GameCanvas.showPanel("副将升级");
                int spriteId = mapSpriteId(this.spriteKey);
                applyLevelStats(unit, this.level, spriteId);
                applySkills(unit);
                syncStats(unit, currentIndex);
            }
        }
    }
}
