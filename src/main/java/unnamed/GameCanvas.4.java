package unnamed;
import com.SmsPay;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Core in-game canvas: owns the active battle while gameplay runs.
 */
public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {

    private static int bufferWidth;
    private static int bufferHeight;
    private static int styleLevel;
    private static int cameraX2;
    private static int cameraMode;
    private static boolean cameraLocked;
    private static int cameraY2;
    private static int cameraLimit;
    private static Graphics currentState2;
    private static byte[] tileData;
    private static int mapWidth;
    private static int tileShift;
    private static int tileSizeX;
    private static int cursorOffset;

    private static Bitmap mapSprite;
    private static int sheetColumns;
    public static Bitmap bgSprite;
    private static int sheet2Columns;

    private static int loadStep;

    public static boolean paused5;

    public byte activeCount;

    public static long frameTime;

    private Combatant activeParty;

    public static Combatant[] bosses;
    public static BattleUnit[] actors;
    public static Emitter effectManager;

    public static PlayerState gameState;

    public static boolean exitRequested;

    public static String pendingSaveKey;

    public static String messageText;

    public static GameCanvas instance;

    public static String[] mapFileNames;

    public static short[] partyStats;

    public static short[][][] animFrames;

    public static int initialLives = 5;

    public static boolean settingFlag;

    public static boolean busy;

    public static boolean aboutOpen;

    public static boolean dragOnBoard;

    public static boolean autoSave2;

    public static boolean stageResetFlag;

    public static boolean forceEnd;

    public static int activeStage;

    public static int actionCode;

    public static short keyLast1;
    public static short keyLast2;
    public static short keyLast3;
    public static short keyLast4;

    public static boolean keyHeld;

    public static int frameNo;

    public static int pauseTicks;

    public static int itemCount;

    public static int hoverIndex;

    public static int[] hpValues;

    public static int[] indexTable;

    public static int[] valueTable;

    public static int[] countTable;

    public static short[] recentList;

    public static int recentCount;

    public static int lastScriptArg;

    public static int levelMultiplier;

    public static int stageValue1;

    public static int stageValue2;

    public static int stageValue3;

    private void updateUnits() {
        if (actors == null)
            return;

        for (int idx = 0; idx < actors.length; idx++) {
            if (actors[idx] == null)
                continue;
            actors[idx].updateEffects(frameTime);
            updateActor(actors[idx]);
            BattleUnit unit = actors[idx];
            unit.tickLifetime();
            boolean runAi;
            // The block decides whether this unit runs its AI this frame. A unit that is alive
            // runs it, a unit that has just been killed is put down, and a unit that is already
            // dead waits to respawn.
            resolve: {
                if (unit.hp > 0 && !unit.dead) {
                    runAi = true;
                } else if (unit.hp <= 0) {
                    if (unit.side == 0) {
                        // A side 0 unit is put down only on a later frame. Unless its hp is
                        // restored first, revivePending is then already set and this branch is
                        // passed over.
                        if (SubGeneral.selectedIndex >= 0
                            && !SubGeneral.revivePending) {
                            SubGeneral.revivePending = true;
                            int slot = SubGeneral.selectedIndex;
                            SubGeneral.applyCommand(1,
                                    SubGeneral.selectedIndex);
                            SubGeneral.slotStates[slot][0] = 5;
                            showDialog(
                                    "\u526f\u5c06\u6fd2\u6b7b,\u70b9*\u952e\u590d\u6d3b\u526f\u5c06\uff01",
                                    2);
                            runAi = false;
                            break resolve;
                        }
                    } else {
                        SubGeneral.addMorale(unit);
                    }
                    // Refilling hp while setting dead makes later frames take the final branch,
                    // which tells a dead unit apart by the flag.
                    unit.hp = unit.getMaxHp();
                    unit.dead = true;
                    unit.engaged = false;
                    unit.clearEffects();
                    unit.clearThreats();
                    unit.hide();
                    if (unit.tier == 4) {
                        unit.actor.loop = false;
                    } else {
                        unit.actor.loop = false;
                        unit.render(unit.actor,
                                unit.getShadowY(), false);
                    }
                    // This stops activeParty from pointing at a unit that has just died.
                    if (unit.equals(activeParty))
                        activeParty = null;
                    runAi = false;
                } else {
                    // Dead unit: once its death action finishes, drop loot and trigger scripts,
                    // then respawn it when its timer runs out.
                    if (unit.actor.actionDone) {
                        // Clearing actionDone makes the scripts and rewards below run once per
                        // death, not every frame.
                        unit.actor.disabled = true;
                        unit.actor.actionDone = false;
                        // Side 0 units get no scripts, loot or respawn timer.
                        if (unit.side == 0) {
                            runAi = false;
                            break resolve;
                        }

                        short actionParam = unit.actor.params[0];

                        // Action 6 runs its script only if auxA is not yet collected. Action 9
                        // always runs it.
                        if (unit.actor.params[0] == 6) {
                            if (gameState.findCollectedId(
                                    PlayerState.shiftedId(unit.auxA)) < 0) {
                                short auxA = unit.auxA;
                                gameState.tagA = gameState.getActiveDirection();
                                showTurnHint();
                                gameState.clearTriggerFlags();
                                busy = false;
                                switchScript(0, auxA);
                            }
                        } else if (unit.actor.params[0] == 9) {
                            short auxA = unit.auxA;
                            gameState.tagA = gameState.getActiveDirection();
                            showTurnHint();
                            busy = false;
                            switchScript(0, auxA);
                        } else if (unit.team == 4) {
                            short auxA = unit.auxA;
                            int collected = gameState.findCollectedId(
                                    PlayerState.shiftedId(auxA));
                            if (auxA < 0 || collected >= 0)
                                ;
                            else {
                                if (auxA == 2) {
                                    if (lastScriptArg < 0) {
                                        itemCount = 0;
                                        forceEnd = true;
                                    }
                                }
                                // While aboutOpen is set, the reward block below is skipped for
                                // this death. It is cleared again after that block.
                                aboutOpen = true;
                                setBackground(9);
                                resetIdle();
                                gameState.tagA = gameState.getActiveDirection();
                                showTurnHint();
                                busy = false;
                                gameState.facing = 0;
                                gameState.isAttacking = false;
                                gameState.resetBattleState();
                                showTurnHint();
                                switchScript(0, auxA);
                            }
                        }
                        if (!aboutOpen && unit.side == 1 && unit.tier != 15) {
                            short questId = unit.actor.params[3];
                            gameState.applyQuestProgress(questId, 1);
                            if (unit.lastValue > 0) {
                                gameState.gainExpScaled(unit.lastValue);
                            }
                            if (unit.auxA < 0
                                || unit.actor.params[0] != 6
                                || gameState.findCollectedId(
                                        PlayerState.shiftedId(unit.auxA)) >= 0) {
                                short rangeParam = unit.actor.params[1];
                                // A drop happens only when clampInt(0, 100) is at most stunValue +
                                // shieldBonus * 10. With a sum of 30, only results 0..30 let it
                                // through.
                                if (!(clampInt(0, 100) > unit.stunValue
                                        + gameState.shieldBonus * 10)) {
                                    int originX = unit.actor.posX;
                                    int originY = unit.actor.posY;
                                    int roll = clampInt(0, 1000);
                                    // A team 4 unit with a positive params[1] gets four bands of
                                    // roll. Below 600 gives default stats, below 700 gives 4000
                                    // plus clampInt(6, 8), below 950 - luck * 4 gives extraCount2,
                                    // and the rest gives 4000 plus clampInt(0, 5).
                                    boolean limitAssault = unit.team == 4
                                        && rangeParam > 0;
                                    if (limitAssault) {
                                        if (roll < 600)
                                            setDefaultStats(unit);
                                        else if (roll < 700) {
                                            unit.spareZ = (short) (clampInt(6, 8) + 4000);
                                            unit.spawnCount = 1;
                                            unit.visible = false;
                                            unit.showStatus(
                                                    unit.spareZ, true);
                                        } else if (roll < 950 - unit.luck * 4) {
                                            unit.spareZ = unit.extraCount2;
                                            unit.spawnCount = 1;
                                            unit.visible = true;
                                            unit.showStatus(
                                                    unit.spareZ, true);
                                        } else {
                                            unit.spareZ = (short) (clampInt(0, 5) + 4000);
                                            unit.spawnCount = 1;
                                            unit.visible = false;
                                            unit.showStatus(
                                                    unit.spareZ, true);
                                        }
                                    } else if (unit.team == 4)
                                        setDefaultStats(unit);
                                    else if (roll < 700)
                                        setDefaultStats(unit);
                                    else {
                                        unit.spareZ = (short) (clampInt(0, 1) + 0);
                                        unit.spawnCount = (byte) clampInt(1, 2);
                                        unit.visible = false;
                                        unit.showStatus(
                                                unit.spareZ, true);
                                    }
                                    unit.spareX = (short) originX;
                                    unit.spareY = (short) originY;
                                    unit.lifeCount = 20;
                                    unit.lastLifeTick = frameTime;
                                    unit.fireRate = 17;
                                    unit.fireTimer = 17;
                                    unit.actor.skipDraw = true;
                                    short monster = unit.actor.monsterIndex;
                                    // Once recentList holds 20 entries, further monster indices
                                    // are not recorded.
                                    if (recentCount < 20) {
                                        recentList[recentCount] = (short) monster;
                                        recentCount++;
                                    }
                                }
                            }
                        }
                        aboutOpen = false;
                        // For these action params, or a negative timeout, the respawn timer is not
                        // restarted.
                        if (actionParam == 3 || actionParam == 4
                                || actionParam == 5 || actionParam == 9
                                || actionParam == 200 || unit.timeout < 0L) {
                            runAi = false;
                            break resolve;
                        }
                        unit.setTime(frameTime);
                    }
                    // Dead units respawn when their timer runs out, except tiers 4 and 9.
                    if (unit.timed && unit.isTimedOut(frameTime)
                            && unit.tier != 4 && unit.tier != 9) {
                        unit.clearSelection();
                        unit.actor.disabled = false;
                        unit.resetToSpawn();
                        unit.dead = false;
                        unit.selected = true;
                        unit.render(unit.actor, 17, false);
                        // A respawned trigger unit leaves team 4 and gets fresh level stats, so it
                        // does not fire its script again.
                        if (unit.team == 4) {
                            unit.team = -1;
                            SubGeneral
                                    .applyLevelStats(
                                            unit,
                                            BattleUnit.randomStep(),
                                            unit.pendingSteps);
                        }
                        runAi = true;
                    } else {
                        runAi = false;
                    }
                }
            }
            if (!runAi)
                continue;
            // A disabled unit skips its AI unless it is tier 9.
            if (actors[idx].actor.disabled && actors[idx].tier != 9)
                continue;
            // A selected unit waits for its current action to finish before it loops and gets a
            // selector.
            if (actors[idx].selected) {
                if (!actors[idx].actor.actionDone)
                    continue;
                actors[idx].selected = false;
                actors[idx].actor.loop = true;
                actors[idx].render(actors[idx].actor, actors[idx].rank,
                        false);
                assignSelector(actors[idx]);
            }
            // A commanded or non-controllable unit does nothing of its own. It only picks a wait
            // action once the current action ends.
            if (actors[idx].commanded || !actors[idx].controllable) {
                if (!actors[idx].actor.actionDone)
                    continue;
                actors[idx].chooseWait(actors[idx].tagA);
                continue;
            }
            // While the timer is above zero it counts down and the unit skips its AI. resetTimer
            // below runs only after a full AI step.
            if (actors[idx].timer > 0) {
                actors[idx].tickTimer();
                continue;
            }
            if (actors[idx].tryHeal()) {
                continue;
            }
            switch (actors[idx].tier) {
                // Tier 16 waits while the unit at index chargeRate has actionId 1. Otherwise it
                // fires at a target within 150, spawning the effect at the target offset by
                // clampInt(-15, 15).
                case 16: {
                    Combatant shooter = actors[idx];
                    if (shooter.getAnchor().actionDone) {
                        shooter.getAnchor().actionDone = false;
                        shooter.getAnchor().setAction(
                                ((BattleUnit) shooter)
                                        .walkFrame(shooter.tagA),
                                false);
                    }
                    BattleUnit aliveRate = (BattleUnit) shooter;
                    short chargeIdx = aliveRate.chargeRate;
                    if (chargeIdx >= 0
                            && Unit.units[chargeIdx].actionId == 1)
                        ;
                    else {
                        for (int targetIndex = 0;
                                targetIndex < bosses.length;
                                targetIndex++) {
                            if (bosses[targetIndex] == null
                                    || bosses[targetIndex].getAnchor().disabled)
                                continue;
                            BattleUnit alive = (BattleUnit) shooter;
                            if (alive.canFire(frameTime)) {
                                Unit other = bosses[targetIndex].getAnchor();
                                int dx = other.posX
                                    - shooter.getAnchor().posX;
                                int dy = other.posY
                                    - shooter.getAnchor().posY;
                                if (approxDistance2(dx, dy) < 150) {
                                    gameState.isMoving = true;
                                    shooter.getAnchor()
                                            .setAction(
                                                    ((BattleUnit) shooter)
                                                            .attackFrame(shooter.tagA),
                                                    false);
                                    Emitter emitter = effectManager;
                                    int spawnX = other.posX
                                        + clampInt(-15, 15);
                                    int spawnY = other.posY;
                                    int angle = getAngle(dx, dy);
                                    int kind = clampInt(-15,
                                            15);
                                    emitter.spawn(shooter, spawnX, spawnY,
                                            angle + kind, 0, 0,
                                            shooter.getAnchor().renderer);
                                }
                            }
                            // This break means only the first non-null, enabled boss is ever
                            // checked.
                            break;
                        }
                    }
                    break;
                }
                // Tier 15 fires within 100 from 40 above its anchor. It aims with dy + 40 so the
                // angle starts at that raised point.
                case 15: {
                    Combatant shooter = actors[idx];
                    if (shooter.getAnchor().actionDone) {
                        shooter.getAnchor().actionDone = false;
                        shooter.getAnchor().setAction(
                                ((BattleUnit) shooter)
                                        .walkFrame(shooter.tagA),
                                false);
                    }
                    BattleUnit aliveRate = (BattleUnit) shooter;
                    short chargeIdx = aliveRate.chargeRate;
                    if (chargeIdx >= 0
                            && Unit.units[chargeIdx].actionId == 1)
                        ;
                    else {
                        for (int targetIndex = 0;
                                targetIndex < bosses.length;
                                targetIndex++) {
                            if (bosses[targetIndex] == null
                                    || bosses[targetIndex].getAnchor().disabled)
                                continue;
                            BattleUnit alive = (BattleUnit) shooter;
                            if (alive.canFire(frameTime)) {
                                Unit other = bosses[targetIndex].getAnchor();
                                int dx = other.posX
                                    - shooter.getAnchor().posX;
                                int dy = other.posY
                                    - shooter.getAnchor().posY;
                                if (approxDistance2(dx, dy) < 100) {
                                    gameState.isMoving = true;
                                    Emitter emitter = effectManager;
                                    int shotX = shooter.getAnchor().posX;
                                    int shotY = shooter.getAnchor().posY - 40;
                                    int angle = getAngle(
                                            dx, dy + 40);
                                    emitter.spawn(shooter, shotX, shotY,
                                            angle, 6, 0,
                                            getRenderer());
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Tiers form a state machine. Tier 2 looks for a target, tier 1 fights its top
                // threat and tier 3 walks back to its saved position.
                case 2:
                    // Side 0 units search actors and all other units search bosses.
                    if (actors[idx].tryAttackNearest(this,
                            actors[idx].side == 0 ? actors : bosses, 2,
                            false)) {
                        actors[idx].tier = 1;
                        actors[idx].resetDelay();
                    } else if (actors[idx].side == 0)
                        actors[idx].engageTarget(this, actors[idx].partner,
                                true);
                    else
                        actors[idx].updateBehavior(this);
                    break;
                case 1: {
                    Combatant threat = actors[idx].getTopThreat();
                    if (threat == null
                            || !actors[idx].tryAttack(this, threat, 2,
                                    true)) {
                        if (actors[idx].side == 1) {
                            // The walk back is the Manhattan distance to the saved position. An
                            // offset of (30, -40) gives a pathLength of 70.
                            int pathLength = Math
                                    .abs(actors[idx].actor.posX
                                            - actors[idx].savedX) + Math
                                    .abs(actors[idx].actor.posY
                                            - actors[idx].savedY);
                            actors[idx].pathLength = pathLength;
                            actors[idx].setDelay(2);
                            actors[idx].tier = 3;
                        } else {
                            actors[idx].pathLength = 0;
                            actors[idx].setDelay(1);
                            actors[idx].tier = 2;
                            actors[idx].lastHitTime = frameTime;
                        }
                        actors[idx].engaged = false;
                    } else
                        actors[idx].engageTarget(this, threat, false);
                    break;
                }
                case 3:
                    // When the budget is used up, the unit snaps to its saved position, because
                    // steps of getPace() can overshoot.
                    if (actors[idx].pathLength <= 0) {
                        actors[idx].tier = 2;
                        actors[idx].needsRethink = true;
                        actors[idx].snapToSaved();
                        actors[idx].resetDelay();
                    } else {
                        actors[idx].stepTowardGoal(this);
                        actors[idx].pathLength -= actors[idx].getPace();
                        // Being engaged during the walk back switches the unit straight to
                        // fighting.
                        if (actors[idx].engaged)
                            actors[idx].tier = 1;
                    }
                    break;
            }
            actors[idx].resetTimer();
        }
    }

    private int computePath(Unit unit, int x, int y,boolean x1) {
        return prepareCollision(unit, x, y, true);
    }

    /** Angle in degrees (0..360) from one unit to another. */
    public static int angleBetween(Unit from,Unit to) {
    	Unit f = from,t = to;
        int dx = t.posX - f.posX;
        int dy = t.posY - f.posY;

        // The base angle from ArrayUtil is folded into its quadrant. Any quadrant value other than
        // 1..4 leaves it as it is.
        int dist = approxDistance(dx, dy);
        int quadrant = getQuadrant(dx, dy);
        int angle = ArrayUtil.angleFromRatio(dist, dy);
        switch (quadrant) {
            case 1:
                break;
            case 2:
                angle = 180 - angle;
                break;
            case 3:
                angle += 180;
                break;
            case 4:
                angle = 360 - angle;
                break;
        }
        return angle;
    }

    public static int readInt(DataInputStream stream) throws IOException {
        return stream.readInt();
    }

    /** Reads the offset table, skips to the entry's data and returns its length. */
    public static int readTableEntry(DataInputStream stream, int index)throws IOException {
        // The stream starts with a row count and then rows+1 four-byte start offsets, one past the
        // last entry. The offsets count from the first byte after the table. The index must be in
        // 0..rows-1.
        int rows = stream.readInt();
        stream.skip(index * 4);
        int start = stream.readInt();
        // The length is the next entry's offset minus this one's.
        int delta = stream.readInt() - start;
        // This skips the offsets not yet read, so the skip below lands on the entry's data. For
        // rows 3 and index 1: skip 4, read two offsets, then skip 4 more (3 - 1 - 1 entries).
        stream.skip((rows - index - 1) * 4);
        stream.skip(start);
        return delta;
    }

    public static int toArgbColor(short value) {
        // Zero maps to 0, not to opaque black. Any other value has its low twelve bits spread out
        // as 0xRGB to 0xRRGGBB with full alpha: 0xABC becomes 0xFFAABBCC. The four terms never
        // overlap when added, and bits above 0xFFF are dropped.
        return value == 0 ? 0 : 0xFF000000 + ((value & 0xF00) << 12) + ((value & 0xFF0) << 8)
                + ((value & 0xFF) << 4) + (value & 0xF);
    }

    /**
     * Draws the map cells in the given range. Each cell holds two bytes (ground and
     * overlay tile); 255 means empty, the top two bits are flip flags.
     */
    private static void drawTiles(int x0, int y0, int x1, int y1) {
        int lo;
        int rowStart;
        int rowSkip;
        if (x1 < 0) {
            x1 = 0;
        }
        // If the range starts left of the map, x1 moves right by the same amount, so the column
        // count x1 - x0 + 1 stays the same. The rows below work the same way.
        if (x0 < 0) {
            x1 -= x0;
        }
        if (y1 < 0)
            y1 = 0;
        if (y0 < 0)
            y1 -= y0;
        if (x0 < 0)
            x0 = 0;
        if (y0 < 0)
            y0 = 0;
        // Each cell takes two bytes, so this is the byte offset of cell (x0, y0).
        rowStart = (mapWidth * y0 + x0) * 2;
        // These are the bytes from past x1 to x0 of the next row. With mapWidth 20, x0 2 and x1
        // 11, it reads 20 bytes and skips 20, which is one 40-byte row.
        rowSkip = (mapWidth - 1 - x1 + x0) * 2;
        int bufferWidth = GameCanvas.bufferWidth;
        int bufferHeight = GameCanvas.bufferHeight;
        // The target is a ring buffer. Positions are taken modulo its size and wrap as drawing
        // advances.
        int yOffset = (y0 << tileShift) % bufferHeight;
        int xOffset = (x0 << tileShift) % bufferWidth;
        for (; y0 <= y1; y0++) {
            int dstX = xOffset;
            for (int cx = x0; cx <= x1; cx++) {
                // Cells past the end of tileData are not drawn.
                if (rowStart < tileData.length) {
                    lo = tileData[rowStart++] & 0xFF;
                    if (rowStart < tileData.length) {
                        int hi = tileData[rowStart++] & 0xFF;
                        // Because 255 marks an empty cell, tile 63 with both flip bits set cannot
                        // be stored.
                        if (lo != 255) {
                            int flags = SpriteSet.flagsToIndex(
                                (lo & 0x80) != 0,
                                (lo & 0x40) != 0);
                            // The low six bits select one of 64 tiles. Its column and row in the
                            // sheet are shifted by tileShift into pixels.
                            int index = lo & 0x3f, srcX1 = index % sheetColumns << tileShift;
                            int srcY1 = index / sheetColumns << tileShift;
                            SpriteSet.drawPage(currentState2,
                                mapSprite, srcX1, srcY1, tileSizeX,
                                cursorOffset, flags, dstX, yOffset);
                        }
                        if (hi != 255) {
                            int flags = SpriteSet.flagsToIndex(
                                (hi & 0x80) != 0,
                                (hi & 0x40) != 0);
                            int index = hi & 0x3f, srcX1 = index % sheet2Columns << tileShift;
                            int srcY1 = index / sheet2Columns << tileShift;
                            SpriteSet.drawPage(currentState2,
                                bgSprite, srcX1, srcY1, tileSizeX,
                                cursorOffset, flags, dstX, yOffset);
                        }
                        dstX += tileSizeX;
                        if (dstX >= bufferWidth)
                            dstX -= bufferWidth;
                    }
                }
            }
            rowStart += rowSkip;
            yOffset += cursorOffset;
            if (yOffset >= bufferHeight)

                yOffset -= bufferHeight;
        }

    }

    public static void resetStage(int stage, int arg1, int arg2,
            int arg3, boolean flagA, boolean flagB) {
        resetGame(false);
        exitRequested = true;
        keyLast1 = (short) stage;
        keyLast2 = -1;
        keyLast3 = -1;
        keyLast4 = -1;
        keyHeld = false;
        stageResetFlag = false;
    }

    public static void setCamera(int x, int y, int limit,
            boolean flag) {
        cameraMode = 1;
        cameraX2 = x;
        cameraY2 = y;
        cameraLimit = limit;
        cameraLocked = false;
    }

    private static void spawnUnits(int count, short[] unitIds) {
        // unitIds must hold at least count entries, each a valid index into Unit.units.
        actors = new BattleUnit[count];
        effectManager.setup(getRenderer(), 0, true, true);
        effectManager.reset();
        for (int idx = 0; idx < actors.length; idx++) {
            Unit unit = Unit.units[unitIds[idx]];
            unit.loop = true;
            // monsterIndex is the slot in actors. The death handling records it in recentList.
            unit.monsterIndex = (short) idx;
            actors[idx] = new BattleUnit(unit);
            actors[idx].tier = 2;
            actors[idx].actor.priority = 2;
            actors[idx].setFacing(unit.actionId % 4);
            // The last unit id is the deputy. It fights on side 0 and is stored in bosses[1], so
            // bosses needs at least two slots.
            if (unitIds[idx] == Unit.unitCount - 1) {
                // It starts enabled only when all three flags are set.
                if (PlayerState.autoUseItems && PlayerState.debugMode && autoSave2) {
                    unit.disabled = false;
                } else {
                    unit.disabled = true;
                }
                SubGeneral.assignToDeputy(actors[idx]);
                actors[idx].applyBounds();
                actors[idx].side = 0;
                actors[idx].tier = 2;
                actors[idx].partner = gameState;
                actors[idx].dead = false;
                actors[idx].actor.priority = 0;
                bosses[1] = actors[idx];
                if (SubGeneral.revivePending) {
                    bosses[1].getAnchor().disabled = true;
                }
                // The deputy keeps the hp of the previous allyFighter before it replaces it.
                if (gameState.allyFighter != null) {
                    bosses[1].hp = gameState.allyFighter.hp;
                    actors[idx].hp = gameState.allyFighter.hp;
                }
                gameState.allyFighter = bosses[1];
            } else {
                actors[idx].side = 1;
                // A negative params[1] marks a trigger unit with level -(n + 1). It is stored back
                // as n, so -1 gives 0 and -3 gives 2.
                if (actors[idx].actor.params[1] < 0) {
                    actors[idx].team = 4;
                    // currentTrigger holds the last trigger unit spawned.
                    gameState.currentTrigger = actors[idx];
                    actors[idx].actor.params[1] = (short) Math
                            .abs(actors[idx].actor.params[1] + 1);
                }
                actors[idx].actor.priority = 2;
                actors[idx].setSavedPosition(unit.posX, unit.posY);
                actors[idx].setBehavior(unit.params[0]);
                actors[idx].setChargeRate(unit.params[2]);
                actors[idx].setAuxA(unit.params[5]);
                actors[idx].setAuxB(unit.params[6]);
                SubGeneral.initBattleUnit(
                        actors[idx],
                        BattleUnit.randomStep(), unit.params[1]);
                if (gameState.allyFighter != null)
                    if (actors[idx].side == 0) {
                        actors[idx].hp = gameState.allyFighter.hp;
                    }
                actors[idx].applyBounds();
                actors[idx].setRank(actors[idx].actor.actionId);
                BattleUnit battle = actors[idx];
                short spriteId = unit.params[4];
                if (spriteId >= 0) {
                    battle.waypoints = animFrames[spriteId];
                }
                updateActor(actors[idx]);
            }
        }
    }

    private static void drawPanelBackground(Graphics g,int color) {
        SpriteSet.fillScreen(g);
        g.setColor(color);
        g.fillRect(0, 0, 240, 300);
    }

    private static void drawLabeledButton(Graphics g,int x, int y, int w, int h, boolean enabled,
        String label) {
        // The button body is inset 2 px on each side and is always 28 px high, whatever h is.
        SpriteSet.fillRect(g, x + 2, y, w - 4, 28);
        ArrayUtil.drawText(g, label, !enabled ?
            16777215
            : 16711926,
            16777215, x + 5, y + 5, w - 10, 18, 0, 3);
    }

    public static void drawSpriteRow(Graphics g, Bitmap sprite, int index, int x, int y,int step) {
        // The whole sheet is drawn shifted left by index * step, so frame index lands at x. Its
        // neighbours are drawn too unless a clip limits the width.
        g.drawImage(sprite, x - index * step, y, 20);
    }

}
