/*
 * Combatant holds the battle state shared by every fighting unit: hp, mp, stats, two timed effect
 * slots, three rotating damage-popup slots, a five-entry threat list and a list of overlay
 * sprites. attack resolves one hit in a fixed order. It decides hit or miss, then critical or
 * normal, and computes the damage. The defender's own skills reduce that damage, then each of the
 * attacker's skills runs through applyEffect, and finally takeDamage applies the result. addEffect
 * fills the effect slots, updateEffects counts them down and deals their periodic damage, and
 * drawStatusIcons shows them. Subclasses supply stats, skills, sprites and movement through the
 * abstract methods.
 */
package unnamed;

import java.util.Vector;

public abstract class Combatant {
    /**
     * Kept within 0..getMaxHp() by takeDamage after every change, and reaching 0 there triggers
     * onDeath.
     */
    public int hp;
    public int mp;
    // Damage popup animation steps: {frames to hold, rise in pixels}
    public static byte[][] damageFrames;
    // Used only to count the digits of a damage value
    private static StringBuffer digitBuffer;
    /**
     * In takeDamage, unitType 1 reports hits to the combo counter, while any other value gives the
     * player 1 MP per hit.
     */
    public byte unitType;
    public Combatant target;
    /**
     * Index 0..2 of the popup slot that the current hit writes into; addDamageIndicator advances
     * it and wraps it back to 0 after 2.
     */
    public int slotIndex;
    // 0 = the player's side, 1 = the enemy's
    public int side;
    // max hp, attack and defense before bonuses
    public int maxHpStat;
    public int attackStat;
    public int defenseStat;
    // pace: steps per move, copied to the sprite's lives
    public byte pace;

    public byte status;
    /**
     * The int is narrowed to a byte, so values outside -128..127 wrap.
     */
    public final void setStatus(final int value) {
        this.status = (byte)value;
    }

    /**
     * Applies one of the attacker's skills (skillId is its id, param its level or param) to this unit. damage
     * is the damage already resolved for the hit. roll is rolled once and shared by every
     * chance-based case.
     */
    private void applyEffect(final GameCanvas gameCanvas, final Combatant combatant, final int skillId, int damage, final int param) {
        final int roll = gameCanvas.randomInt(0, 100);
        switch (skillId) {
            // Skills 1, 2, 4 and 5 replace the slot with skillValue percent of the hit, truncated:
            // a value of 120 on damage 50 gives 60.
            case 1: { this.damageSlots[this.slotIndex] = SkillData.skillValue(skillId, param) * damage / 100; break; }
            case 2: { this.damageSlots[this.slotIndex] = SkillData.skillValue(skillId, param) * damage / 100; break; }
            case 4: { this.damageSlots[this.slotIndex] = SkillData.skillValue(skillId, param) * damage / 100; break; }
            case 5: { this.damageSlots[this.slotIndex] = SkillData.skillValue(skillId, param) * damage / 100; break; }
            case 6: {
                // The critical chance here is the attacker's getCritChance() plus the skill value.
                // It is only rolled when the hit is not already critical. Unlike the neighbouring
                // cases, this one adds to the slot rather than replacing it.
                if (this.critFlags[this.slotIndex] == 0 && gameCanvas.randomInt(0, 100) < combatant.getCritChance() + SkillData.skillValue(skillId, param)) {
                    // Only the local damage is scaled, so the amount added to the slot below is
                    // worked out from the critical value.
                    damage = combatant.getCritDamage() * damage / 100;
                    if (combatant instanceof PlayerState) {
                        GameCanvas.resetTimer(2);
                    }
                    this.critFlags[this.slotIndex] = 1;
                }
                this.damageSlots[this.slotIndex] += SkillData.skillValue(skillId, param) * damage / 100;
                break;
            }
            case 14: {
                // Cases 14 and 15 are the same: the critical chance is raised by the skill value
                // and the slot is replaced by the possibly scaled damage, with no timer reset.
                if (this.critFlags[this.slotIndex] == 0 && gameCanvas.randomInt(0, 100) < combatant.getCritChance() + SkillData.skillValue(skillId, param)) {
                    damage = combatant.getCritDamage() * damage / 100;
                    this.critFlags[this.slotIndex] = 1;
                }
                this.damageSlots[this.slotIndex] = damage;
                break;
            }
            case 15: {
                if (this.critFlags[this.slotIndex] == 0 && gameCanvas.randomInt(0, 100) < combatant.getCritChance() + SkillData.skillValue(skillId, param)) {
                    damage = combatant.getCritDamage() * damage / 100;
                    this.critFlags[this.slotIndex] = 1;
                }
                this.damageSlots[this.slotIndex] = damage;
                break;
            }
            case 16: {
                if (this.critFlags[this.slotIndex] == 0 && gameCanvas.randomInt(0, 100) < combatant.getCritChance() + SkillData.skillValue(skillId, param)) {
                    damage = combatant.getCritDamage() * damage / 100;
                    this.critFlags[this.slotIndex] = 1;
                }
                // The flag is tested after the roll, so timer 2 is also reset when the hit was
                // already critical before this skill ran.
                if (this.critFlags[this.slotIndex] == 1 && combatant instanceof PlayerState) {
                    GameCanvas.resetTimer(2);
                }
                this.damageSlots[this.slotIndex] = damage;
                break;
            }
            case 17: {
                if (damage > 0 && param > 0) {
                    // Effect 103 gets a per-tick value of 30% of the hit, but at least 1: damage 7
                    // gives 210 / 100 = 2, and damage 3 gives 0, which is raised to 1.
                    final int tick = damage * 30 / 100;
                    this.addEffect(103, ((tick > 0) ? tick : 1), 5, 5);
                    break;
                }
                break;
            }
            case 18: {
                // Status 102 is only applied when addEffect accepts it. A unit that already
                // carries 102 gets neither the effect nor slowBy again.
                if (param > 0 && roll < SkillData.skillValue(skillId, param) && this.addEffect(102, 0, 4, 5)) {
                    // slowBy receives half of facingDir; restorePace undoes the slow when effect
                    // 102 expires or its slot is taken over.
                    this.slowBy(this.facingDir >> 1);
                    break;
                }
                break;
            }
            case 13: {
                // These cases call takeDamage themselves, using their own formula instead of damage.
                final int hit = combatant.getAttack() * gameCanvas.randomInt(80, 100) / 100 - this.getDefense();
                this.damageSlots[this.slotIndex] = hit * SkillData.skillValue(skillId, param) / 100;
                this.takeDamage(this.damageSlots[this.slotIndex]);
                break;
            }
            case 21: {
                // Defense is not subtracted here. The game state's level of skill 18 adds a
                // further percentage: attack 100, roll 90 and skill value 150 give 135, and a
                // bonus value of 20 adds 27, for 162.
                final int hit = combatant.getAttack() * gameCanvas.randomInt(80, 100) / 100 * SkillData.skillValue(skillId, param) / 100;
                this.damageSlots[this.slotIndex] = hit + SkillData.skillValue(skillId, GameCanvas.gameState.skillLevels[18]) * hit / 100;
                this.takeDamage(this.damageSlots[this.slotIndex]);
                break;
            }
            // The resolved damage is added on top of whatever the slot already holds.
            case 25: { this.damageSlots[this.slotIndex] += damage; break; }
            // The duration grows with param, so param 3 gives 10 ticks; the value is 0, so no
            // damage ticks.
            case 26: { this.addEffect(26, 0, 0, param * 2 + 4); break; }
            case 102: {
                // The chance starts at 65% and rises by 5 per param level: param 2 needs a roll
                // under 75.
                if (roll < param * 5 + 65 && this.addEffect(102, 0, 4, 5)) {
                    this.slowBy(this.facingDir >> 1);
                    break;
                }
                break;
            }
            case 103: {
                if (damage > 0) {
                    // The tick value is (param * 6 + 18) percent of the hit: param 2 on damage 50
                    // gives 30 * 50 / 100 = 15.
                    final int tick = (param * 6 + 18) * damage / 100;
                    this.addEffect(103, ((tick > 0) ? tick : 1), 5, 5);
                    break;
                }
                break;
            }
            case 104: {
                // Param 3 gives a 40% chance.
                if (roll < param * 5 + 25) {
                    this.addEffect(104, 0, 6, 3);
                    break;
                }
                break;
            }
            case 105: {
                // BattleUnit targets roll against param * 5 + 15. Any other target rolls against param
                // as a raw percentage.
                if (roll < ((this instanceof BattleUnit) ? (param * 5 + 15) : param)) {
                    this.addEffect(105, 0, 7, 2);
                    break;
                }
                break;
            }
            case 107: {
                // Param 2 gives a 30% chance.
                if (roll < param * 5 + 20) {
                    this.addEffect(107, 0, 9, 3);
                    break;
                }
                break;
            }
            case 108: {
                // Adds a share of this unit's own defense: param 1 with defense 40 adds 30 * 40 /
                // 100 = 12.
                this.damageSlots[this.slotIndex] += (param * 10 + 20) * this.getDefense() / 100;
                break;
            }
            case 110: {
                // The attacker heals itself by its power as a percentage of the hit, at least 2. A
                // negative amount passed to takeDamage raises hp.
                final int heal = combatant.power * damage / 100;
                combatant.takeDamage(-((heal < 2) ? 2 : heal));
                // Negative amounts are drawn relative to the anchor in drawDamageNumbers, so these
                // arguments act as offsets from the attacker rather than as world positions.
                combatant.addDamageIndicator(-2, -(combatant.getHeight() >> 1));
                break;
            }
            // Applies effect 105 with no roll, for 3 ticks.
            case 114: { this.addEffect(105, 0, 7, 3); break;}
            case 113: {
                // Targets that are not a BattleUnit are always pushed back; a BattleUnit is pushed
                // only when isImmune is false.
                if (!(this instanceof BattleUnit) || !isImmune((BattleUnit)this)) {
                    gameCanvas.pushBack(combatant, this);
                    break;
                }
                break;
            }
            case 106: {
                // Param 1 gives a 50% chance, checked only for targets that can be pushed.
                if ((!(this instanceof BattleUnit) || !isImmune((BattleUnit)this)) && roll < param * 5 + 45) {
                    gameCanvas.pushBack(combatant, this);
                    break;
                }
                break;
            }
            case 109: {
                // A PlayerState attacker has a flat 40% chance, with a tick value of param. Other
                // attackers roll param * 5 + 35 for 10% of the hit. Either way the tick value is at
                // least 1, and repeats stack through addEffect.
                if (combatant instanceof PlayerState) {
                    if (roll < 40) {
                        this.addEffect(109, (param > 0) ? param : 1, 11, 5);
                        break;
                    }
                }
                else if (roll < param * 5 + 35) {
                    // Ten percent of the hit, truncated: damage 45 gives 4.
                    final int tick = damage * 10 / 100;
                    this.addEffect(109, (tick > 0) ? tick : 1, 11, 5);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Maps a skill index to an effect id: 0 and 4 give 103, 9 gives 104, 6 and 10 give 105, 5
     * gives 102, 11 gives 110, 8 gives 111, 1, 3 and 7 give 114, 2 gives 112, and any other index
     * gives 0.
     */
    public static int effectIdFor(final int skillIndex) {
        int effectId = 0;
        switch (skillIndex) {
            case 0: {
                effectId = 103;
                break;
            }
            case 4: {
                effectId = 103;
                break;
            }
            case 9: {
                effectId = 104;
                break;
            }
            case 10:
            case 6: {
                effectId = 105;
                break;
            }
            case 5: {
                effectId = 102;
                break;
            }
            case 11: {
                effectId = 110;
                break;
            }
            case 8: {
                effectId = 111;
                break;
            }
            case 7:
            case 3:
            case 1: {
                effectId = 114;
                break;
            }
            case 2: {
                effectId = 112;
                break;
            }
            default: {
                break;
            }
        }
        return effectId;
    }

    /**
     * Cases 113 and 106 use this to skip the push-back for units with team 4 or tier 15 or 16.
     */
    private static boolean isImmune(final BattleUnit battleUnit) {
        return battleUnit.team == 4 || battleUnit.tier == 16 || battleUnit.tier == 15;
    }

    // Puts an effect into one of the two effect slots; a new effect replaces slot 0 when both are taken.
    private boolean addEffect(final int id, final int value, final int icon, final int duration) {
        // An effect already present is not refreshed and the call returns false. The exception is
        // 109, which adds to its tick value and keeps its remaining duration and start time.
        int slot = -1;
        for (int i = 0; i < 2; ++i) {
            if (this.effects[i][0] == id) {
                slot = i;
                break;
            }
        }
        if (id == 109 && slot >= 0) {
            this.effects[slot][1] += value;
            return true;
        }
        if (slot != -1) {
            return false;
        }
        int free = -1;
        for (int i = 0; i < 2; ++i) {
            if (this.effects[i][0] == 0) {
                free = i;
                break;
            }
        }
        // With both slots full, slot 0 is always the one replaced.
        if (free == -1) {
            free = 0;
            // The slow tied to 102 must be cleared before its slot is overwritten, or it would
            // outlive its effect.
            if (this.effects[0][0] == 102) {
                this.restorePace();
            }
        }
        this.effects[free][0] = (short)id;
        this.effects[free][1] = (short)value;
        this.effects[free][2] = (short)icon;
        // Entries 3 to 5 are the icon's bob offset, its upper limit 4, and its direction;
        // drawStatusIcons advances them.
        this.effects[free][3] = 0;
        this.effects[free][4] = 4;
        this.effects[free][5] = 0;
        // effectTimes holds the ticks left and the time of the last tick in milliseconds, both
        // read by updateEffects.
        this.effectTimes[free][0] = duration;
        this.effectTimes[free][1] = System.currentTimeMillis();
        return true;
    }

    public final void removeOverlayAt(final int index) {
        this.overlays.removeElementAt(index);
    }

    /**
     * Resolves one hit from combatant onto this unit. hitChance holds the attacker's
     * getAccuracy() minus this unit's getEvasion(), clamped to 0..100. A roll above it misses,
     * stores 0 in the current popup slot, and applies no damage.
     */
    public final void attack(final GameCanvas gameCanvas, final Combatant combatant) {
        // The result is kept in a field: accuracy 95 against evasion 20 gives a 75 chance.
        this.hitChance = (short)(combatant.getAccuracy() - this.getEvasion());
        if (this.hitChance < 0) {
            this.hitChance = 0;
        }
        else if (this.hitChance > 100) {
            this.hitChance = 100;
        }
        final int roll = gameCanvas.randomInt(0, 100);
        // Only a roll strictly above hitChance misses, so a roll equal to it still lands.
        if (roll > this.hitChance) {
            this.damageSlots[this.slotIndex] = 0;
        }
        else {
            // A roll below the attacker's getCritChance() gives hitResult 3, sets critFlags to 1
            // and scales damage by getCritDamage(). Any other landed roll gives hitResult 1. The
            // flag set here later picks the popup style and the BattleUnit animation.
            if (roll >= combatant.getCritChance()) {
                combatant.hitResult = 1;
                this.critFlags[this.slotIndex] = 0;
            }
            else {
                combatant.hitResult = 3;
                this.critFlags[this.slotIndex] = 1;
            }
            switch (combatant.hitResult) {
                // For example, attack 50 against defense 20 with a roll of 90 gives 30 * 90 / 100
                // = 27. A critical with getCritDamage() 150 then gives 27 * 150 / 100 = 40.
                case 1: { this.damageSlots[this.slotIndex] = (combatant.getAttack() - this.getDefense()) * gameCanvas.randomInt(80, 100) / 100; break; }
                case 3: {
                    this.damageSlots[this.slotIndex] = (combatant.getAttack() - this.getDefense()) * gameCanvas.randomInt(80, 100) / 100 * combatant.getCritDamage() / 100;
                    break;
                }
            }
            // A hit of zero or less becomes a small random amount based on the attacker's luck;
            // the default luck of 50 gives randomInt(1, 11).
            if (this.damageSlots[this.slotIndex] <= 0) {
                this.damageSlots[this.slotIndex] = gameCanvas.randomInt(1, combatant.luck / 5 + 1);
            }
            if (this.damageSlots[this.slotIndex] > 0) {
                // The defender's own skills run first, so armor and damage reduction act before
                // any of the attacker's effects see the damage.
                for (int i = 0; i < this.getSkillCount(); ++i) {
                    final int skillId = this.getSkillId(i);
                    final int skillParam = this.getSkillParam(i);
                    final int chanceRoll = gameCanvas.randomInt(0, 100);
                    switch (skillId) {
                        case 3: {
                            // Armor absorbs the whole hit, and -1 marks a hit that was fully
                            // absorbed. If armor runs out, only the overflow goes through, and
                            // skill slot 3 is released.
                            this.armor -= this.damageSlots[this.slotIndex];
                            this.damageSlots[this.slotIndex] = -1;
                            if (this.armor < 0) {
                                this.damageSlots[this.slotIndex] = -this.armor;
                                this.armor = 0;
                                PlayerState.releaseSkillSlot(3);
                                break;
                            }
                            break;
                        }
                        case 112: {
                            if (this instanceof PlayerState) {
                                // A PlayerState defender cuts the hit by skillParam percent, so 30
                                // leaves 70%. Any other defender blocks the whole hit with chance
                                // skillParam * 4 + 16.
                                this.damageSlots[this.slotIndex] = (100 - skillParam) * this.damageSlots[this.slotIndex] / 100;
                                if (this.damageSlots[this.slotIndex] < 0) {
                                    this.damageSlots[this.slotIndex] = 0;
                                    break;
                                }
                                break;
                            }
                            else {
                                if (chanceRoll < skillParam * 4 + 16) {
                                    this.damageSlots[this.slotIndex] = 0;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Read after the defender's skills, so the attacker's effects see the reduced value.
            final int damage = this.damageSlots[this.slotIndex];
            // The attacker's skill effects only run when the result is not negative, so a hit
            // fully soaked by armor (-1) triggers none of them and is not taken.
            if (damage >= 0) {
                for (int j = 0; j < combatant.getSkillCount(); ++j) {
                    this.applyEffect(gameCanvas, combatant, combatant.getSkillId(j), damage, combatant.getSkillParam(j));
                }
            }
            // Critical hits on a BattleUnit play animation 1 even when armor absorbed the damage.
            if (this.critFlags[this.slotIndex] == 1 && this instanceof BattleUnit) {
                ((BattleUnit)this).playAnimation(1, 2, true);
            }
            if (damage >= 0) {
                this.takeDamage(this.damageSlots[this.slotIndex]);
            }
        }
    }

    public abstract void changeHp(final int amount);

    public abstract void slowBy(final int amount);

    public abstract void setPushStep(final int step);

    /**
     * Starts the popup for the current slot with a small random jitter and the first frame's hold
     * time. Because slotIndex wraps, at most three popups exist at once and a fourth reuses the
     * oldest slot.
     */
    public final void addDamageIndicator(final int x, final int y) {
        this.slotActive[this.slotIndex] = 1;
        this.slotFrame[this.slotIndex] = 0;
        this.slotFrameTimer[this.slotIndex] = Combatant.damageFrames[0][0];
        this.slotX[this.slotIndex] = GameCanvas.randomInt(-2, 3) + x;
        this.slotY[this.slotIndex] = GameCanvas.randomInt(-2, 0) + y;
        if (++this.slotIndex > 2) {
            this.slotIndex = 0;
        }
    }

    public abstract void moveByX(final int dx);

    public abstract void moveByY(final int dy);

    /**
     * damage is passed as 0, so cases that scale damage store 0, cases 17 and 103 add nothing
     * because they need damage above 0, and case 110 still heals the attacker by the minimum of 2.
     */
    public final void applySkill(final GameCanvas gameCanvas, final Combatant combatant, final int skillId, final int unused, final int param) {
        this.applyEffect(gameCanvas, combatant, skillId, 0, param);
    }

    public abstract int getSkillId(final int index);

    public abstract int getSkillParam(final int index);

    public abstract void onEffectTick(final int effectId);

    public abstract int getCritDamage();

    public abstract int getCritChance();

    public abstract int getMaxHp();

    public abstract int getAttack();

    public abstract int getDefense();

    public abstract int getAccuracy();

    public abstract int getEvasion();

    public abstract int getFollowX();

    public abstract int getFollowY();

    public abstract Unit getSprite();

    public abstract int getMoveType();

    public abstract void restorePace();

    /**
     * Stores the amount for the popup. Negative amounts heal, capped at getMaxHp(). Each hit on a
     * unit whose unitType is not 1 gives the player 1 MP. For unitType 1, the crit state goes to the
     * player's addCombo only while comboHit is set, and comboHit is consumed.
     */
    public final void takeDamage(final int amount) {
        // The amount is stored before any hp checks, so the popup slot shows it even when the unit
        // is already down.
        this.damageSlots[this.slotIndex] = amount;
        if (this.hp >= 0) {
            if (this.unitType == 1) {
                // comboHit is cleared after one use, so only the first hit after it is set counts
                // toward the combo.
                if (GameCanvas.gameState.comboHit) {
                    GameCanvas.gameState.comboHit = false;
                    if (this.critFlags[this.slotIndex] == 1) {
                        GameCanvas.gameState.addCombo(true);
                    }
                    else {
                        GameCanvas.gameState.addCombo(false);
                    }
                }
            }
            else {
                GameCanvas.gameState.addMp(1);
            }
            this.changeHp(-this.damageSlots[this.slotIndex]);
            // Caps healing from negative amounts at getMaxHp().
            if (this.hp > this.getMaxHp()) {
                this.hp = this.getMaxHp();
            }
        }
        if (this.hp <= 0) {
            this.hp = 0;
            this.onDeath();
            // A redraw is requested only when this unit's anchor equals the game state's current
            // sprite.
            if (this.getAnchor().equals(GameCanvas.gameState.currentSprite)) {
                GameCanvas.pendingRedraw = true;
            }
        }
    }

    public abstract Unit getAnchor();

    public abstract int getFacing();

    public abstract int getMaxFrame();

    public abstract int getSkillCount();

    public abstract void onTurnStart();

    public abstract void onDeath();

    /**
     * Scratch space for drawStatusIcons; it holds the icons of up to two active effects.
     */
    private short[] iconBuffer;
    /**
     * For each of the three popup slots, this holds the shown amount: 0 is a miss, -1 a hit
     * absorbed by armor, other negatives heals, and positives damage.
     */
    public int[] damageSlots;
    public int[] slotActive;
    /**
     * A 1 marks a critical hit in that slot and selects the critical number style in
     * drawDamageNumbers.
     */
    public int[] critFlags;
    public int[] slotFrame;
    public int[] slotFrameTimer;
    private int[] slotX;
    private int[] slotY;
    public byte facing;
    public byte lastFacing;
    public int baseAttack;
    public int baseDefense;
    public int baseAccuracy;
    public int baseEvasion;
    public int baseCritRate;
    public int baseDodgeRate;
    public int baseMaxHp;
    public byte facingDir;
    public short power;
    public short maxPower;
    public byte tagC;
    /**
     * The pool that skill 3 drains before any damage reaches hp.
     */
    public int armor;
    /**
     * Holds up to five attackers alongside threatValues; only the first threatCount entries are
     * valid.
     */
    public Combatant[] threatTargets;
    private short[] threatValues;
    private short threatCount;
    public short threat;
    public boolean dead;
    public boolean active;
    public long[][] effectTimes;
    /**
     * Each row of the two slots holds the effect id, the per-tick damage, the icon and the three
     * bob-animation values; an id of 0 means the slot is empty.
     */
    public short[][] effects;

    /**
     * A known attacker adds its current threat to its total, and a new one is appended while fewer
     * than five are held. When the list is full, a new attacker replaces the first entry whose
     * value is below its threat, or is dropped if there is none.
     */
    public final void addThreat(final Combatant combatant) {
        int index = 0;
        int found = -1;
        while (index < this.threatCount) {
            if (this.threatTargets[index].equals(combatant)) {
                found = index;
                break;
            }
            ++index;
        }
        if (found != -1) {
            this.threatValues[found] += combatant.threat;
        }
        else if (this.threatCount < 5) {
            this.threatTargets[this.threatCount] = combatant;
            this.threatValues[this.threatCount] = combatant.threat;
            ++this.threatCount;
        }
        else {
            for (int i = 0; i < 5; ++i) {
                if (combatant.threat > this.threatValues[i]) {
                    this.threatTargets[i] = combatant;
                    this.threatValues[i] = combatant.threat;
                    return;
                }
            }
        }
    }

    /**
     * Dead entries are removed by shifting later entries down without advancing i. The highest
     * value wins, and ties go to the earlier entry. Null is returned when the list is empty or
     * every value is 0 or less, because bestThreat starts at 0.
     */
    public final Combatant getTopThreat() {
        int best = -1;
        short bestThreat = 0;
        int i = 0;
        while (i < this.threatCount) {
            if (this.threatTargets[i].dead) {
                if (i < 4) {
                    System.arraycopy(this.threatTargets, i + 1, this.threatTargets, i, 5 - i - 1);
                    System.arraycopy(this.threatValues, i + 1, this.threatValues, i, 5 - i - 1);
                }
                --this.threatCount;
            }
            else {
                if (bestThreat < this.threatValues[i]) {
                    bestThreat = this.threatValues[i];
                    best = i;
                }
                ++i;
            }
        }
        return (best < 0) ? null : this.threatTargets[best];
    }

    public final void clearThreats() {
        // Only the count is reset; old references stay in the arrays until addThreat overwrites
        // them.
        this.threatCount = 0;
    }

    public final void clearEffects() {
        for (int i = 0; i < this.effectTimes.length; ++i) {
            this.effectTimes[i][0] = 0L;
            this.effectTimes[i][1] = 0L;
            this.effects[i][0] = 0;
            this.effects[i][1] = 0;
            this.effects[i][2] = 0;
            this.effects[i][3] = 0;
            this.effects[i][4] = 0;
            this.effects[i][5] = 0;
        }
    }

    public Vector overlays;

    /**
     * Overlays are kept without duplicates, as judged by equals.
     */
    public final void addOverlay(final Unit unit) {
        if (!this.hasOverlay(unit)) {
            this.overlays.addElement(unit);
        }
    }

    public abstract int getHeight();

    public final void removeOverlay(final Unit unit) {
        for (int i = 0; i < this.overlays.size(); ++i) {
            if (((Unit)this.overlays.elementAt(i)).equals(unit)) {
                this.overlays.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Meant to be called repeatedly with the current time in milliseconds. Each call runs
     * onTurnStart, and runs onEffectTick for every active slot. A slot loses one tick once its
     * interval has passed: 2000 ms for effects 103 and 109, and 1000 ms for the others. On each
     * tick a positive value is dealt as damage, with a popup above the unit.
     */
    public final void updateEffects(final long now) {
        this.onTurnStart();
        for (int i = 0; i < this.effectTimes.length; ++i) {
            if (this.effectTimes[i][0] > 0L) {
                this.onEffectTick(this.effects[i][0]);
                if (now - this.effectTimes[i][1] > ((this.effects[i][0] == 109) ? 2000 : ((this.effects[i][0] == 103) ? 2000 : 1000))) {
                    --this.effectTimes[i][0];
                    // The last-tick time is set to now rather than advanced by the interval, so a
                    // late call never catches up on missed ticks.
                    this.effectTimes[i][1] = now;
                    if (this.effects[i][1] > 0) {
                        this.takeDamage(this.effects[i][1]);
                        this.addDamageIndicator(this.getAnchor().posX + 0, this.getAnchor().posY + 0 - this.getHeight());
                    }
                }
            }
            else {
                // An expired 102 lifts its slow before the slot is cleared.
                if (this.effects[i][0] == 102) {
                    this.restorePace();
                }
                this.effects[i][0] = 0;
                this.effects[i][1] = 0;
                this.effects[i][2] = 0;
                this.effects[i][3] = 0;
                this.effects[i][4] = 0;
                this.effects[i][5] = 0;
            }
        }
    }

    public final boolean hasOverlay(final Unit unit) {
        for (int i = 0; i < this.overlays.size(); ++i) {
            if (unit.equals((Unit)this.overlays.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    public abstract void render(Unit unit, int action, boolean restart);

    /**
     * Icons are spaced 9 pixels apart and centred on the anchor: with two icons they sit at x - 9
     * and x. Each one bobs upward by half its offset as the offset runs from 0 to 5 and back.
     */
    public final void drawStatusIcons(final Graphics graphics, final int dx, final int dy) {
        final int x = dx + this.getAnchor().posX;
        final int y = dy + this.getAnchor().posY;
        int count = 0;
        final short[] icons = this.iconBuffer;
        for (int i = 0; i < 2; ++i) {
            if (this.effects[i][0] != 0) {
                icons[count++] = this.effects[i][2];
            }
        }
        for (int j = 0; j < count; ++j) {
            final int iconY = y - this.getHeight() - 9 - this.effects[j][3] / 2;
            if (this.effects[j][5] == 0) {
                ++this.effects[j][3];
                if (this.effects[j][3] > this.effects[j][4]) {
                    this.effects[j][5] = 1;
                }
            }
            else {
                --this.effects[j][3];
                if (this.effects[j][3] < 0) {
                    this.effects[j][5] = 0;
                }
            }
            if (this.effects[j][0] == 105) {
                int variant;
                // Effect 105 switches frames with the bob: half-offset 1 draws variant 2, 2 draws
                // variant 1, and anything else draws variant 0.
                if (this.effects[j][3] / 2 == 1) {
                    variant = 2;
                }
                else if (this.effects[j][3] / 2 == 2) {
                    variant = 1;
                }
                else {
                    variant = 0;
                }
                GameCanvas.getInstance().drawStatusIcon(graphics, icons[j], x - count * 9 / 2 + j * 9, iconY, variant);
            }
            else {
                GameCanvas.getInstance().drawStatusIcon(graphics, icons[j], x - count * 9 / 2 + j * 9, iconY, 0);
            }
        }
    }

    public final void drawDamageNumbers(final Graphics graphics, final int cameraX, final int cameraY) {
        for (int i = 0; i < 3; ++i) {
            if (this.slotActive[i] == 1) {
                final int rise = Combatant.damageFrames[this.slotFrame[i]][1];
                // digits is one less than the printed length, which includes the minus sign for
                // negatives; for example, 27 gives 1.
                Combatant.digitBuffer.append(this.damageSlots[i]);
                final int digits = Combatant.digitBuffer.length() - 1;
                Combatant.digitBuffer.setLength(0);
                if (this.damageSlots[i] == 0) {
                    Assets.setClip(graphics, this.slotX[i] - cameraX - (GameCanvas.getInstance().effectSlots[0].getWidth() >> 1), this.slotY[i] - cameraY - rise, GameCanvas.getInstance().effectSlots[0].getWidth(), GameCanvas.getInstance().effectSlots[0].getHeight());
                    Assets.drawPageAt(graphics, GameCanvas.getInstance().effectSlots[0], 0, this.slotX[i] - cameraX, this.slotY[i] - cameraY - rise, 17);
                }
                else if (this.damageSlots[i] < 0) {
                    if (this.damageSlots[i] == -1) {
                        Assets.setClip(graphics, this.slotX[i] - cameraX - (GameCanvas.getInstance().effectSlots[1].getWidth() >> 1), this.slotY[i] - cameraY - rise, GameCanvas.getInstance().effectSlots[1].getWidth(), GameCanvas.getInstance().effectSlots[1].getHeight());
                        Assets.drawPageAt(graphics, GameCanvas.getInstance().effectSlots[1], 0, this.slotX[i] - cameraX, this.slotY[i] - cameraY - rise, 17);
                    }
                    else {
                        // Heals are drawn at their absolute value in style 1, offset from the
                        // anchor position, and centred for 6-pixel digits.
                        DialogPanel.drawNumber(graphics, -this.damageSlots[i], this.getAnchor().posX + (this.slotX[i] - cameraX) - (digits + 1) * 6 / 2, this.getAnchor().posY + (this.slotY[i] - cameraY) - rise, 1, 8);
                    }
                }
                else if (this.critFlags[i] == 1) {
                    // Critical hits use number style 4 and other damage style 1; both are centred
                    // for 10-pixel digits.
                    DialogPanel.drawNumber(graphics, this.damageSlots[i], this.slotX[i] - cameraX - digits * 10 / 2, this.slotY[i] - cameraY - rise, 4, 0);
                }
                else {
                    DialogPanel.drawNumber(graphics, this.damageSlots[i], this.slotX[i] - cameraX - digits * 10 / 2, this.slotY[i] - cameraY - rise, 1, 0);
                }
                // Each frame lasts as many calls as its hold count, so the seven frames take 10
                // calls while the popup rises to 25 pixels.
                if (this.slotFrameTimer[i] == 0) {
                    ++this.slotFrame[i];
                    if (this.slotFrame[i] >= Combatant.damageFrames.length) {
                        this.slotActive[i] = -1;
                        this.critFlags[this.slotIndex] = 0;
                        // Returning here skips drawing the later slots for this call.
                        return;
                    }
                    this.slotFrameTimer[i] = Combatant.damageFrames[this.slotFrame[i]][0];
                }
                -- this.slotFrameTimer[i];
            }
        }
    }

    public abstract void setPosition(final int x, final int y);

    static {
        // Seven popup steps as {hold, rise}, rising from 1 to 25 pixels.
        Combatant.damageFrames = new byte[][] { { 1, 1 }, { 1, 5 }, { 1, 9 }, { 2, 13 }, { 1, 18 }, { 2, 22 }, { 2, 25 } };
        Combatant.digitBuffer = new StringBuffer();
    }

    public Combatant() {
        this.status = 0;
        // The default luck gives misses and zero-damage hits a random amount from randomInt(1, 11)
        // in attack.
        this.luck = 50;
        this.threatTargets = new Combatant[5];
        this.threatValues = new short[5];
        this.threatCount = 0;
        this.threat = 0;
        this.dead = false;
        this.active = false;
        this.effectTimes = new long[2][2];
        this.effects = new short[2][6];
        this.iconBuffer = new short[2];
        this.damageSlots = new int[3];
        this.slotActive = new int[3];
        this.critFlags = new int[3];
        this.slotFrame = new int[3];
        this.slotFrameTimer = new int[3];
        this.slotX = new int[3];
        this.slotY = new int[3];
        this.overlays = new Vector();
    }

    /**
     * Written by attack and clamped to 0..100.
     */
    private short hitChance;
    public int luck;
    /**
     * Written on the attacker by attack: 1 for a normal hit, 3 for a critical one.
     */
    private short hitResult;
}
