package unnamed;
import com.SmsPay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {
    public static int frameCounter;
    public static MediaManager engine;
    public static DialogPanel painter;
    public static GameCanvas instance;
    public static byte pauseBlink;
    public static byte pauseCount;
    private static boolean cursorLocked;
    public static int battleCode;
    public static int phaseArg;
    private static GameGraphics currentState2;
    public static boolean bufferReady;
    public static int cameraX;
    public static int cameraY;
    private static int cameraMinY;
    private static Unit cameraTarget;
    private static byte[] tileData;
    private static byte[] savedBufferB;
    private static int cursorOffset;
    private static GameImage mapSprite;
    public static GameImage bgSprite;
    private static int cursorIndex;
    public static String currentScript;
    private static GameImage bufferImage;
    public static GameImage banner;
    public static Combatant[] bosses;
    public static BattleUnit[] actors;
    public static Emitter effectManager;
    public static PlayerState gameState;
    public static Unit dialogF;
    public static SaveStore recordStore;
    public static int saveSlotA;
    public static int saveSlotB;
    public static int saveSlotC;
    public static boolean paused5;
    public static int activeStage;
    public static int sceneOffsetY;
    public static int messageKey;
    public static String heroName;
    public static Projectile ownerSprite;
    public static SpinEmitter otherSprite;
    public static short[][][] animFrames;
    public static short[][] tableData;
    private static int fadeDirection;
    private static int stepIndex;
    public static boolean dirty = false;
    public static String promptText = "";
    public static boolean menuOpen = false;
    public static int[] lastSelection = new int[2];
    public static int currentState = 0;
    public static int background = 18;
    public static final GameFont font;
    public static int activeCell;
    public static boolean buyConfirm;
    public static int goldCount;
    public static int[][] attackTable;
    public static int attackBonus;
    public static int cursorIndex2;
    public static int actionCode;
    public static boolean enhanceConfirm;
    public static boolean inDialog;
    public static int[] configCounts;
    public static boolean[] configFlags;
    public static int[] configValues;
    public static int focusIndex;
    public static int recentCount;
    public static boolean exitRequested;
    public static int dragStrength;
    public static int lastScriptArg;
    public static int[] hpValues;
    public static int itemCount;
    private static int fadeMode;
    private static int lineHeight;
    private static int lineGap;
    private static int bgColor;
    public static boolean busy2;
    public static boolean loadingVisible;
    public static boolean inMenuFlag;
    private static int[] cursorSlots;
    public static int animPos;
    public static short[] gridA;
    public static short[] gridC;
    public static short[] boundsA;
    public static short[] boundsB;
    public static short[] edgeA;
    public static short[] edgeB;
    public byte[] activeCells;
    public GameImage statusIcon;
    public GameImage itemData;
    public GameImage leftHero;
    private int playerKind;
    public int animOffset = 0;
    public GameImage[] hudSprites = new GameImage[6];
    public GameImage[] actionSlots = new GameImage[5];
    public GameImage[] effectSlots = new GameImage[2];
    private boolean canInteract = true;
    private int flashStep = 0;
    public boolean initialized = false;

    /**
     * Record layout: a quest count, then for each quest the id, type, two UTF strings, goal and
     * repeat flag, a reward count followed by four ints per reward, start and end values, and an
     * event count followed by three ints per event. The field order must match whatever wrote the
     * record.
     */
    private static void loadQuests(byte[] data) {
        try {
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(buf);
            int count = reader.readInt();
            // questCapacity takes the count even when it is zero or negative. In that case
            // questCount and quests keep their previous values.
            gameState.questCapacity = count;
            if (count > 0) {
                gameState.questCount = count;
                gameState.quests = new Quest[count];
                for (int i = 0; i < count; i++) {
                    gameState.quests[i] = new Quest();
                    gameState.quests[i].id = reader.readInt();
                    gameState.quests[i].type = reader.readInt();
                    gameState.quests[i].title = reader.readUTF();
                    gameState.quests[i].summary = reader.readUTF();
                    gameState.quests[i].goal = reader.readInt();
                    gameState.quests[i].repeatable = reader.readBoolean();
                    int maxRewards = reader.readInt();
                    gameState.quests[i].count = maxRewards;
                    if (maxRewards > 0) {
                        gameState.quests[i].rewardIds = new int[maxRewards];
                        gameState.quests[i].rewardAmounts = new int[maxRewards];
                        gameState.quests[i].rewardKinds = new int[maxRewards];
                        gameState.quests[i].rewardFlags = new int[maxRewards];
                        for (int m = 0; m < maxRewards; m++) {
                            gameState.quests[i].rewardIds[m] = reader.readInt();
                            gameState.quests[i].rewardAmounts[m] = reader.readInt();
                            gameState.quests[i].rewardKinds[m] = reader.readInt();
                            gameState.quests[i].rewardFlags[m] = reader.readInt();
                        }
                    }
                    gameState.quests[i].startValue = reader.readInt();
                    gameState.quests[i].endValue = reader.readInt();
                    int maxEvents = reader.readInt();
                    gameState.quests[i].eventCount = maxEvents;
                    // With zero events, events is not allocated and the loop below does not run.
                    if (maxEvents > 0) {
                        gameState.quests[i].events = new int[maxEvents][3];
                    }
                    for (int m = 0; m < maxEvents; m++) {
                        gameState.quests[i].events[m][0] = reader.readInt();
                        gameState.quests[i].events[m][1] = reader.readInt();
                        gameState.quests[i].events[m][2] = reader.readInt();
                    }
                }
            }
            reader.close();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static byte readByte(DataInputStream input) throws IOException {
        return input.readByte();
    }

    /**
     * The engine is created on first use. Type 0 swaps the chapter script held in slot 0, type 1
     * loads the common script into slot 1, and any other type only ensures the engine exists.
     */
    private void openScript(int type, int chapter) throws IOException {
        if (engine == null) {
            engine = new MediaManager(this);
            engine.init();
            engine.prepare();
        }

        if (type == 0) {
            // A negative slot 0 means no chapter script is held yet, so there is nothing to stop
            // or unload.
            if (lastSelection[0] >= 0) {
                engine.stop(lastSelection[0]);
                engine.unload(lastSelection[0]);
            }
            lastSelection[0] = engine.load(
                "/SCRIPT_" + chapter + ".XSE", 0);
            // The script is stopped right after loading, so it does not run until switchScript
            // plays it.
            engine.stop(lastSelection[0]);
        }
        else if (type == 1) {
            lastSelection[1] = engine.load(
                "/COMMON.XSE", 0);
            engine.stop(lastSelection[1]);
        }

    }

    private void drawSceneObjects(GameGraphics g) {
        gameState.processEvents();

        for (int i = 0; i < PlayerState.pendingSpriteList().size(); i++) {
            Unit spr = (Unit) PlayerState.pendingSpriteList().elementAt(i);
            if (spr.disabled) {
                PlayerState.pendingSpriteList().removeElementAt(i);
            } else {
                resolveCollisions(spr, (Combatant) null);
                if (actors != null && spr != null) {
                    short[] sfBox = gridC;
                    short[] trBox = gridA;
                    boolean isAlly = false;
                    short[] posA = edgeA;
                    short[] posB = edgeB;
                    short[] posC = boundsA;
                    short[] posD = boundsB;
                    System.arraycopy(spr.actions.getHitBox(spr.frameId), 0, sfBox, 0, sfBox.length);
                    setPoint(posA, spr.posX + sfBox[0], spr.posY + sfBox[1]);
                    setPoint(posB, spr.posX + sfBox[2], spr.posY + sfBox[3]);
                    Combatant[] staffList = gameState.sceneId == 8 ? bosses : actors;
                    for (int index = 0; index < staffList.length; index++) {
                        if (staffList[index] != null) {
                            Unit sprite = staffList[index].getAnchor();
                            // The test below is x²/70² + y²/32² ≤ 1 multiplied through by 70²·32²:
                            // 1024 is 32², 4900 is 70² and 5017600 is 70²·32². The two Math.abs
                            // checks reject far targets before the products are computed.
                            int relation = spr.posX - sprite.posX;
                            int ydiff = spr.posY - sprite.posY;
                            // inside an ellipse of radii 70 x 32 around the target
                            if (Math.abs(relation) < 70 && Math.abs(ydiff) < 32 && relation * relation * 1024 + ydiff * ydiff * 4900 <= 5017600) {
                                if (staffList[index] instanceof PlayerState) {
                                    PlayerState mon = (PlayerState) staffList[index];
                                    if (gameState.hp < gameState.getMaxHp() && gameState.sceneId == 8) {
                                        int heal = gameState.getMaxHp() / clampInt(60, 80);
                                        if (mon.hp + heal > gameState.getMaxHp()) {
                                            gameState.fillHp();
                                        } else {
                                            gameState.playAnimation(0, 12, false);
                                        }
                                    }
                                } else {
                                    BattleUnit act = (BattleUnit) staffList[index];
                                    // In scene 8 this branch heals instead of hitting, and the
                                    // continue skips both the hurt-box test and setting isAlly.
                                    // Once spr.flag is set, the same sprite takes this branch on
                                    // every later contact in scene 8.
                                    if ((act.side == 0 || spr.flag || act.dead || sprite.disabled || !sprite.fixed) && gameState.sceneId == 8) {
                                        int newHp = act.extraCount / clampInt(60, 80) + act.hp;
                                        if (newHp > act.extraCount) {
                                            newHp = act.extraCount;
                                            act.fillHp();
                                        } else {
                                            act.playAnimation(0, 12, false);
                                        }
                                        // newHp is capped at extraCount, so hp never ends above
                                        // that value here.
                                        act.hp = newHp;
                                        continue;
                                    }
                                    // The hurt-box overlap is tested only for targets already
                                    // inside the ellipse. The hit box was copied into gridC once
                                    // per sprite, and both boxes are offset by their owner's
                                    // position.
                                    System.arraycopy(sprite.actions.getHurtBox(sprite.frameId), 0, trBox, 0, trBox.length);
                                    setPoint(posC, sprite.posX + trBox[0], sprite.posY + trBox[1]);
                                    setPoint(posD, sprite.posX + trBox[2], sprite.posY + trBox[3]);
                                    if (!rectsOverlap(posA, posB, posC, posD)) {
                                        continue;
                                    }
                                    // Four frames is the timer used when no attack animation is
                                    // started. Otherwise the timer follows the frame count of the
                                    // chosen action.
                                    int frames = 4;
                                    if (act.tier != 4 && act.tier != 9 && act.canAttack() && act.side == 1) {
                                        int action = act.getMaxFrame();
                                        sprite.setAction(action, true);
                                        frames = sprite.actions.getFrameCount(action);
                                    }
                                    act.setTimer(frames);
                                    BattleUnit.acquireSlot();
                                    act.engaged = true;
                                    if (act.side == 1) {
                                        act.playAnimation(1, BattleUnit.defaultBonus(), true);
                                    }
                                    int lastAction = gameState.lastActionType;
                                    // Kinds 10 and 13 use fixed effect ids with damage from
                                    // getSkillDamage. Any other non-negative kind indexes
                                    // skillCooldown, and a negative kind applies no skill.
                                    if (playerKind == 10) {
                                        act.applySkill(this, gameState, 114, 0, gameState.getSkillDamage(9));
                                    }
                                    else if (playerKind == 13) {
                                        act.applySkill(this, gameState, 102, 0, gameState.getSkillDamage(12));
                                    }
                                    else if (playerKind >= 0) {
                                        act.applySkill(this, gameState, Combatant.effectIdFor(playerKind), 0, gameState.skillCooldown[playerKind]);
                                    }
                                }
                                isAlly = true;
                            }
                        }
                    }
                    // The flag is set if any target came within the ellipse this frame, whether it
                    // was hit, healed or missed the hurt box.
                    if (isAlly) {
                        spr.flag = true;
                    }
                }
                // Screen position is world position minus the camera. The marker is a red
                // (0xFF0000) 120×60 ellipse centred on the sprite, with a 30° white arc whose
                // start angle follows animOffset.
                int ellipseX = spr.posX - cameraX;
                int ellipseY = spr.posY - cameraY;
                SpriteSet.fillScreen(g);
                g.setColor(16711680);
                g.fillArc(ellipseX - 60, ellipseY - 30, 120, 60, 0, 360);
                int arcX = spr.posX - cameraX;
                int arcY = spr.posY - cameraY;
                int arcStart = animOffset + 0;
                SpriteSet.fillScreen(g);
                g.setColor(0xffffff);
                g.drawArc(arcX - 60, arcY - 30, 120, 60, arcStart, 30);
            }
        }
        resolveCollisions(gameState.currentSprite, gameState);
        if (gameState.allyFighter != null) {
            resolveCollisions(gameState.allyFighter.getSprite(), gameState.allyFighter);
        }
        if (ownerSprite != null && ownerSprite.actor != null && ownerSprite.actor.getLife() < ownerSprite.actor.getMaxLife()) {
            resolveObstacleHit(ownerSprite.actor, gameState, 0);
        }
        if (otherSprite != null && otherSprite.actor != null && frameCounter % 1 == 0) {
            resolveObstacleHit(otherSprite.actor, gameState, 0);
        }
        if (effectManager != null) {
            for (int i = 0; i < effectManager.children.size(); i++) {
                Actor fx = (Actor) effectManager.children.elementAt(i);
                if (handleGroupHit(fx.group, fx)) {
                    effectManager.children.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Fields are read strictly in write order. hpValues needs at least six entries, and the
     * lengths of savedValues and configFlags fix how many values the record holds.
     */
    private static void loadConfig(byte[] data) {
        try {
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buf);
            saveSlotA = input.readInt();
            saveSlotB = input.readInt();
            saveSlotC = input.readInt();
            paused5 = input.readBoolean();
            activeStage = input.readInt();
            sceneOffsetY = input.readInt();
            hpValues[0] = input.readInt();
            hpValues[1] = input.readInt();
            hpValues[2] = input.readInt();
            hpValues[3] = input.readInt();
            hpValues[4] = input.readInt();
            hpValues[5] = input.readInt();
            messageKey = input.readInt();
            currentState = input.readInt();
            attackBonus = input.readInt();
            actionCode = input.readInt();
            gameState.goldAmount = input.readInt();
            // This int is read and discarded only to keep the stream aligned with the fields that
            // follow.
            input.readInt();
            itemCount = input.readInt();
            for (int j = 0; j < BattleData.savedValues.length; j++) {
                BattleData.savedValues[j] = input.readShort();
            }
            for (int j = 0; j < configFlags.length; j++) {
                configFlags[j] = input.readBoolean();
            }
            heroName = input.readUTF();
            // An empty stored name becomes null.
            if (heroName.equals("")) {
            heroName = null;
            }
            input.close();
            buf.close();
        } catch (IOException e) {
        e.printStackTrace();
        }
    }


    /**
     * With no engine, no script counts as loaded.
     */
    private static boolean isScriptLoaded(int scriptNo) {
        return engine == null ? false : !MediaManager.isIdle(scriptNo);
    }

    /**
     * The named tables read only record 1. Any other table dispatches records 1 to 8 to their
     * loaders by record id, and ids above 8 are ignored. The method returns true even when an
     * exception occurs, but in that case it skips close() and the sleep.
     */
    public static boolean loadResource(String table) {
        long delay;
        try {
            recordStore = SaveStore.open(table, true);
            // When the store has no records, only KeyValue_hytx is given defaults. The other
            // tables are left as they are.
            if (recordStore.getNumRecords() <= 0) {
                if (table.equals("KeyValue_hytx"))
                    initKeyValues();
            }
            else if (table.equals("KeyValue_hytx")) {
                if (recordStore.getRecordSize(1) != 0) {
                    byte[] buf = recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                    DataInputStream din = new DataInputStream(bin);
                    // Record 1 of KeyValue_hytx holds exactly 12 ints.
                    for (int i = 0; i < 12; i++) {
                        configValues[i] = din.readInt();
                    }
                    din.close();
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }
            }
            else if (table.equals("Loader_hytx")) {
                if (recordStore.getRecordSize(1) != 0) {
                    loadIntTable(recordStore.getRecord(1));
                }
            }
            else if (table.equals("SMS_HYTX_SGYY")) {
                if (recordStore.getRecordSize(1) != 0) {
                    loadSettings(recordStore.getRecord(1));
                }
            }
            else {
                byte[] buf;
                // Record ids start at 1, so the loop runs from 1 to getNumRecords() inclusive.
                // Empty records are skipped.
                for (int i = 1; i < recordStore.getNumRecords() + 1; i++) {
                    if (recordStore.getRecordSize(i) != 0) {
                        buf = recordStore.getRecord(i);
                        switch (i) {
                            case 1: {
                            loadShortTable(buf);
                            break;
                        }
                            case 2: {
                                applyMapSetup(buf);
                                break;
                            }
                            case 3: {
                                loadArmyData(buf);
                                break;
                            }
                            case 4: {
                                loadQuests(buf);
                                break;
                            }
                            case 5: {
                                loadConfig(buf);
                                break;
                            }
                            case 6: {
                                loadMsTable(buf);
                                break;
                            }
                            case 7: {
                                loadTeamState(buf);
                                break;
                            }
                            case 8:
                                loadPaTable(buf);
                        }
                    }
                }
            }
            recordStore.close();
            // The 100 ms pause after the store is closed and gc is requested applies only on the
            // success path.
            System.gc();
            delay = 100;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        return true;
    }

    public static int readUnsignedByte(DataInputStream input) throws IOException {
        return input.readUnsignedByte();
    }

    private static void closeScript(int n) {
        if (engine != null) {
            engine.stop(n);
        }
    }

    /**
     * The running battle script is stopped, and the chapter script in slot 0 becomes the battle
     * script and jumps to the label named for serverId. Without an engine, only the chapter number
     * and activeCell change.
     */
    public static void switchScript(int account, int serverId) {
        PlayerState.lastChapter = serverId;
        activeCell = -2;
        if (engine != null) {
            closeScript(battleCode);
            battleCode = lastSelection[0];
            engine.play(lastSelection[0]);
            engine.jumpTo(lastSelection[0], PlayerState.enemyIdName(serverId));
        }
    }

    private void drawFade(GameGraphics g) {
        if (busy2) {
            SpriteSet.fillScreen(g);
            switch (fadeMode) {
                // An unknown mode jumps straight to the last step, so the transition completes on
                // this frame.
                default: {
                    stepIndex = lineHeight;
                    break;
                }
                case 7: {
                    // The cell size is 240 / lineHeight rounded up, so the cells cover the full
                    // width. For example, lineHeight 7 gives 34 with a remainder, so cell is 35.
                    int cell = 240 / lineHeight;
                    if (240 % lineHeight != 0) {
                        cell++;
                    }
                    for (int row = lineHeight; --row >= 0; ) {
                        for (int col = 0; col <= 300 / cell + 1; col++) {
                            int size;
                            if (fadeDirection == 0) {
                                int grow = -stepIndex * 2;
                                int inner = cell - grow - ((lineHeight - row) << 1);
                                size = cell - (inner < 0 ? 0 : inner);
                            } else {
                                int grow = stepIndex * 2;
                                int outer = grow - (row << 1);
                                size = outer < 0 ? 0 : outer;
                            }
                            g.clipRect((cell >> 1) + row * cell - (size >> 1), (cell >> 1) + col * cell - (size >> 1), size, size);
                        }
                    }
                    // falls through into the grid wipe
                }
                case 0: {
                    int size;
                    if (fadeDirection == 0) {
                        size = 24 * (lineHeight - stepIndex) / lineHeight;
                    } 
                    else {                        
                        size = 24 * stepIndex / lineHeight;
                    }
                    // 11 columns × 13 rows of 24 px cells (264×312) cover the 240×300 screen. With
                    // lineHeight 12 and stepIndex 6, each square is 12 px in either direction.
                    for (int i = 12; i >= 0; i--) {
                        for (int j = 10; j >= 0; j--) {
                            ArrayUtil.fillRect(g, j * 24 + (24 - size) / 2, i * 24 + (24 - size) / 2, size, size, bgColor);
                        }
                    }
                    break;
                }
                case 1: {
                    int band;
                    if (fadeDirection == 0) {
                        // Each band grows to half the 300 px height plus one pixel, so the top and
                        // bottom bands meet with no gap.
                        band = 300 * (lineHeight - stepIndex) / (lineHeight << 1) + 1;
                    } 
                    else {
                        band = 300 * stepIndex / (lineHeight << 1) + 1;
                    }
                    ArrayUtil.fillRect(g, 0, 0, 240, band, bgColor);
                    ArrayUtil.fillRect(g, 0, 300 - band, 240, band, bgColor);
                    break;
                }
                case 2: {
                    int band;
                    if (fadeDirection == 0) {
                        // Each side band grows to half the 240 px width, so the left and right
                        // bands meet in the middle.
                        band = 240 * (lineHeight - stepIndex) / (lineHeight << 1);
                    } 
                    else {
                        band = 240 * stepIndex / (lineHeight << 1);
                    }
                    ArrayUtil.fillRect(g, 0, 0, band, 300, bgColor);
                    ArrayUtil.fillRect(g, 240 - band, 0, band, 300, bgColor);
                    break;
                }
                case 3: {
                    for (int strip = 0; strip <= 10; strip++) {
                        // Strips are staggered by index, so strip n starts n steps later. The
                        // divisor lineHeight - 10 means this mode needs lineHeight above 10; at
                        // exactly 10 it divides by zero.
                        int part = 30 * (stepIndex - strip) / (lineHeight - 10);
                        if (fadeDirection == 0) {
                            ArrayUtil.fillRect(g, 0, strip * 30 + part, 240, 30 - part, bgColor);
                        }
                        else {
                            ArrayUtil.fillRect(g, 0, strip * 30, 240, part, bgColor);
                        }
                    }
                    break;
                }
                case 4: {
                    for (int strip = 0; strip <= 10; strip++) {
                        int part = 24 * (stepIndex - strip) / (lineHeight - 10);
                        if (fadeDirection == 0) {
                            ArrayUtil.fillRect(g, strip * 24 + part, 0, 24 - part, 300, bgColor);
                        }
                        else {
                            ArrayUtil.fillRect(g, strip * 24, 0, part, 300, bgColor);
                        }
                    }
                    break;
                }
                case 5: {
                    int alpha;
                    if (fadeDirection == 0) {
                        alpha = 255 * (lineHeight - stepIndex) / lineHeight;
                    }
                    else {
                        alpha = 255 * stepIndex / lineHeight;
                    }
                    // alpha is clamped to 0–255 before being shifted into the top byte of the ARGB
                    // colour.
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    else if (alpha > 255) {
                        alpha = 255;
                    }
                    ArrayUtil.fillRect(g, 0, 0, 240, 300, alpha << 24 | (bgColor & 0xffffff));
                    break;
                }
                case 6: {
                    int width;
                    int height;
                    if (fadeDirection == 0) {
                        width = 720 * (lineHeight - stepIndex) / (lineHeight << 1);
                        height = 900 * (lineHeight - stepIndex) / (lineHeight << 1);
                    }
                    else {
                        width = 720 * stepIndex / (lineHeight << 1);
                        height = 900 * stepIndex / (lineHeight << 1);
                    }
                    g.setColor(bgColor);
                    // Shift has lower precedence than minus, so this is (240 - width) >> 1, which
                    // centres the ellipse. At the last step the outline is 360×450, larger than
                    // the 240×300 screen.
                    g.drawArc(240 - width >> 1, 300 - height >> 1, width, height, 0, 360);
                    break;
                }
            }
            // The dialog panel is drawn over the transition only after stepIndex passes 8, or 4
            // when the fade has 8 or fewer steps.
            if (fadeDirection == 1 && stepIndex > ((lineHeight > 8) ? 8 : 4)) {
                SpriteSet.fillScreen(g);
                painter.paint(g);
            }
            if (loadingVisible) {
                SpriteSet.fillScreen(g);
                ArrayUtil.drawString(g, "载入中", 15302662, 0, 120, 290, 0, 0, 0, 33);
            }
            // The transition is finished only once stepIndex has moved past lineHeight. Each
            // direction then takes its own completion path.
            if (stepIndex > lineHeight) {
                if (fadeDirection == 1) {
                    if (background == 22) {
                        setBackground(phaseArg);
                    }
                    if (exitRequested) {
                        this.handleExit();
                    }
                    // This full teardown runs only at the end of a direction-1 fade. Each
                    // release() call must come before its field is nulled. Every entry of actors
                    // must be non-null here, and cursorSlots needs at least four entries.
                    if (buyConfirm) {
                        buyConfirm = false;
                        releaseSceneResources();
                        goldCount = -1;
                        inMenuFlag = false;
                        DialogPanel.reset();
                        // The engine is destroyed and nulled, so openScript creates a fresh one
                        // the next time it is called.
                        engine.destroy();
                        engine = null;
                        this.statusIcon = null;
                        tableData = null;
                        animFrames = null;
                        for (int l = 0; l < this.actionSlots.length; l++) {
                            this.actionSlots[l] = null;
                        }
                        for (int slot = 0; slot < this.hudSprites.length; slot++) {
                            this.hudSprites[slot] = null;
                        }
                        this.leftHero = null;
                        banner = null;
                        dialogF = null;
                        for (int j = 0; j < this.effectSlots.length; j++) {
                            this.effectSlots[j] = null;
                        }
                        SpriteSet.unloadAll();
                        Entity.releaseAll();
                        cameraTarget = null;
                        mapSprite = null;
                        bgSprite = null;
                        tileData = null;
                        savedBufferB = null;
                        recentCount = 0;
                        for (int i = 0; i < actors.length; i++) {
                            actors[i].release();
                        }
                        BattleData.clearData();
                        actors = null;
                        SubGeneral.resetState();
                        gameState.release();
                        bosses = null;
                        gameState = null;
                        currentState2 = null;
                        bufferImage = null;
                        bufferReady = false;
                        System.gc();
                        long millis = 100L;
                        try {
                            Thread.sleep(millis);
                        }
                        catch (Exception ex) {}
                        this.flashStep = 0;
                        resetScene();
                        setScene(0);
                        setBackground(3);
                        BattleData.initData();
                        clearCache();
                        cursorSlots[0] = 0;
                        cursorSlots[1] = 0;
                        cursorSlots[2] = 0;
                        cursorSlots[3] = 0;
                        itemCount = -1;
                        // Loader_hytx is reloaded before resetGame, so resetGame sees the table
                        // values just read.
                        loadResource("Loader_hytx");
                        resetGame(true);
                    }    
                    else {
                        if (background == 7) {
                            resetGame(true);
                            setBackground(4);
                        }
                        if (this.initialized) {
                            animPos = 0;
                            setBackground(8);
                            this.initialized = false;
                            resetGame(true);
                            switchScript(0, 0);
                        } 
                        else {
                            cursorSlots[3] = 2;
                        }
                        if (menuOpen) {
                            openMenu(0);
                        }
                    }
                }
                else {
                    // At the end of a direction-0 fade, busy2 is cleared, which stops drawFade
                    // from drawing until busy2 is set again.
                    checkLevelLoad();
                    busy2 = false;
                    focusIndex = -1;
                    resetInputFlags();
                }
            }
            else {
                // stepIndex advances by lineGap each frame. lineHeight is the step count, and the
                // fade ends on the first frame where stepIndex exceeds it.
                stepIndex += lineGap;
            }
            try {
                // The 20 ms sleep runs on every frame of a transition and paces it.
                Thread.sleep(20L);
            }
            catch (Exception ex) {}
        }
    }
}
