package unnamed;
import com.SmsPay;
import java.lang.reflect.Array;
import java.util.Vector;

public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {
    public static int tick;
    public static DialogPanel panel;
    public static GameCanvas instance;
    public static int waitUnitIndex;
    public static int sceneId;
    public static GameGraphics screenBuffer;
    public static int cameraX;
    public static int cameraY;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int focusTimer;
    private static boolean focusSnap;
    private static Unit focusUnit;
    private static boolean focusFollow;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int menuCursor;
    public static String statusText;
    public static Npc[] npcs;
    public static Player player;
    public static Unit cursorSprite;
    public static Unit sceneSprite;
    private static int chargeLineY;
    public static int offsetX;
    public static int offsetY;
    private static int messageMode;
    public static int speedFactor = 1;
    public static String inputText = "";
    public static boolean paused = false;
    public static boolean exitRequested = false;
    public static int score = 0;
    public static int screenId = 18;
    public static int waitTicks = 0;
    public static int waitDuration = 0;
    public static int fadeStep = 4;
    public static int fadeSteps = 4;
    public static final GameConfig config;
    public static final String[] texts;
    public static int slotOption;
    private static int slotIndex;
    public static int waitType;
    public static boolean waitDone;
    public static Unit[] movingUnits;
    public static int movingCount;
    public static int[][] grid;
    public static byte runState;
    public static boolean playerMoving;
    public static boolean charging;
    public static int chargePower;
    public static int effectTimer;
    public static int[] slotLevels;
    private static int messageScroll;
    private static int messageTimer;
    public static boolean messageVisible;
    public static Vector messageLines;
    private static int messageWidth;
    private static int messageState;
    private static int messageDelay;
    public static short[] bodyFrameBox;
    public static short[] attackFrameBox;
    public static short[] targetMin;
    public static short[] targetMax;
    public static short[] attackMin;
    public static short[] attackMax;
    public int fadeHeight;
    private Entity lastHitTarget;
    public GameImage backgroundImage;
    private int weaponType;
    private boolean flagD;
    private boolean dialogPending = false;
    public int fadeMax = 20;
    private byte[] chargeOffset = new byte[4];
    public Vector entities = new Vector<>();
    private boolean canInteract = true;
    private int textBoxX = 23;
    private int textBoxY = 35;
    /**
     * With the defaults this gives 240 - 46 = 194 wide and 300 - 70 - 2 = 228 high.
     */
    private int textBoxWidth = 240 - textBoxX * 2;
    private int textBoxHeight = 300 - textBoxY * 2 - 2;

    private void drawMenuScreen(GameGraphics g, String title) {
        DrawUtil.resetState(g);
        DrawUtil.drawImage(g, backgroundImage, 0, 120, 150, 3);
        if (screenId == 11) {
            drawTitleBar(g, title);
            DrawUtil.resetState(g);
            // "Music control"
            TextRenderer.drawString(g, "\u97f3\u4e50\u63a7\u5236", 16777215, 16777215, 120, 151, 0, 0, 0, 33);
            DialogPanel.drawMusicControl(g, 120, 156, 0);
        } else if (screenId == 15) {
            drawTitleBar(g, title);
            // The text is laid out only on the first draw after dialogPending is set, not on every
            // frame.
            if (dialogPending) {
                dialogPending = false;
                DialogPanel.layoutText(null, helpText, textBoxX + 5, textBoxY + 5, textBoxWidth - 10, textBoxHeight - 10, 16777215, true);
            }
            GameCanvas.panel.drawText(g);
        } else if (screenId == 16) {
            drawTitleBar(g, title);
            if (dialogPending) {
                dialogPending = false;
                DialogPanel.layoutText(null, aboutText, textBoxX + 5, textBoxY + 5, textBoxWidth - 10, textBoxHeight - 10, 16777215, true);
            }
            GameCanvas.panel.drawText(g);
        } else if (screenId == 12) {
            // Save slots: "New game" or "Level n"
            GameCanvas.panel.drawFrame(g, 6, 60, 116, 120, 68, 4553113);
            int firstLevel = slotLevels[0];
            // A negative level marks an empty slot.
            String firstLabel = firstLevel < 0 ? "\u65b0\u6e38\u620f" : new StringBuffer().append("\u7b49\u7ea7 ").append(firstLevel).toString();
            drawButton(g, 74, 120, 92, 28, slotIndex == 0, firstLabel);
            int secondLevel = slotLevels[1];
            String secondLabel = secondLevel < 0 ? "\u65b0\u6e38\u620f" : new StringBuffer().append("\u7b49\u7ea7 ").append(secondLevel).toString();
            drawButton(g, 74, 154, 92, 28, slotIndex == 1, secondLabel);
        } else if (screenId == 1) {
            GameCanvas.panel.drawFrame(g, 5, 40, 95, 160, 110, 4553113);
            DrawUtil.resetState(g);
            TextRenderer.drawString(g, texts[35], 0, 0, 45, 110, 150, 80, 0, 17);
            drawButton(g, 80, 140, 80, 28, flagD, texts[23]);
            drawButton(g, 80, 170, 80, 28, !flagD, texts[22]);
            if (cursorSprite != null) {
                cursorSprite.setAction(6, false);
                // The cursor's Y of 150 or 180 puts it 10 below the top of the selected button
                // (140 or 170). flagD true selects the first button.
                cursorSprite.draw(g, 152, (flagD ? 0 : 30) + 150, true, false, cursorSprite.frame, 0);
                cursorSprite.updateFrame();
            }
        } else if (screenId == 2) {
            // "Enter game" / "Delete save"
            GameCanvas.panel.drawFrame(g, 6, 60, 116, 120, 68, 4553113);
            drawButton(g, 76, 121, 92, 28, slotOption == 0, "\u8fdb\u5165\u6e38\u620f");
            drawButton(g, 76, 154, 92, 28, slotOption == 1, "\u5220\u9664\u5b58\u6863");
        }
    }

    // Black bars at top and bottom that grow while closing and shrink otherwise
    private void drawLetterbox(GameGraphics g, boolean closing) {
        g.setClip(0, 0, 240, 300);
        g.setColor(0);
        // The bars are drawn before fadeHeight changes, so each step shows on the next call.
        g.fillRect(0, 0, 240, fadeHeight);
        g.fillRect(0, 300 - fadeHeight, 240, fadeHeight);
        if (closing) {
            // The bars change by one pixel per call, so with fadeMax 20 they fully close in 20
            // calls.
            if (fadeHeight < fadeMax) {
                fadeHeight++;
            }
        } else if (fadeHeight > 0) {
            fadeHeight--;
        }
    }

    private static void updateTrigger(Npc npc) {
        byte type = npc.triggerType;
        // Every trigger type makes the sprite visible, whether or not its condition holds.
        npc.sprite.visible = true;
        switch (type) {
            case 2:
                // Type 2 follows the NPC at sprite.npcIndex and becomes triggered as soon as that
                // NPC is.
                if (npc.sprite.dormant && npc.triggerValue > 0) {
                    short index = npc.sprite.npcIndex;
                    if (npcs[index].triggered) {
                        npc.triggered = true;
                        npc.mode = 1;
                    }
                }
                break;
            case 3:
                // Types 3 and 4 revive a dormant NPC once the linked NPC is triggered and its
                // animation has finished. They differ only in the last startAnimation argument.
                if (!npc.dead && npc.sprite.dormant) {
                    short index = npc.sprite.npcIndex;
                    if (npcs[index].triggered && npcs[index].sprite.animationDone) {
                        npc.sprite.dormant = false;
                        npc.reset();
                        npc.dead = false;
                        npc.awake = true;
                        npc.startAnimation(npc.sprite, 17, false);
                        npc.mode = 1;
                    }
                }
                break;
            case 4:
                if (npc.sprite.dormant) {
                    short index = npc.sprite.npcIndex;
                    if (npcs[index].triggered && npcs[index].sprite.animationDone) {
                        npc.sprite.dormant = false;
                        npc.reset();
                        npc.dead = false;
                        npc.awake = true;
                        npc.startAnimation(npc.sprite, 17, true);
                        npc.mode = 1;
                    }
                }
                break;
            case 5:
                if (!npc.dead) {
                    int questIndex = player.findQuest(npc.keyId);
                    if (questIndex >= 0 && !player.isQuestDone(questIndex)) {
                        // Types 5, 6, 7 and 9 switch to type 1 when they fire, so they fire only
                        // once.
                        npc.triggerType = 1;
                        npc.sprite.visible = true;
                        npc.sprite.dormant = false;
                        npc.reset();
                        npc.dead = false;
                        npc.awake = true;
                        npc.startAnimation(npc.sprite, 17, false);
                        npc.mode = 2;
                    }
                }
                break;
            case 6:
                if (!npc.dead && !npc.sprite.dormant) {
                    // Unlike the other types, type 6 does not set awake or start action 17.
                    npc.triggerType = 1;
                    npc.sprite.visible = true;
                    npc.sprite.dormant = false;
                    npc.reset();
                    npc.dead = false;
                    npc.mode = 2;
                }
                break;
            case 7:
                if (player.findItem(npc.questId) >= 0) {
                    npc.triggerType = 1;
                    npc.sprite.visible = true;
                    npc.sprite.dormant = false;
                    npc.reset();
                    npc.dead = false;
                    npc.awake = true;
                    npc.startAnimation(npc.sprite, 17, false);
                    npc.mode = 2;
                }
                break;
            case 9:
                if (!npc.dead && !npc.sprite.dormant) {
                    // Type 9 activates only while the player lacks the quest's item. Otherwise the
                    // NPC goes dormant.
                    if (player.findItem(Player.itemForQuest(npc.keyId)) < 0) {
                        npc.triggerType = 1;
                        npc.sprite.visible = true;
                        npc.sprite.dormant = false;
                        npc.reset();
                        npc.dead = false;
                        npc.mode = 2;
                        break;
                    }
                    npc.sprite.dormant = true;
                }
                break;
            default:
                break;
        }
    }

    private void addEntity(Entity entity) {
        entities.addElement(entity);
    }

    // Upper 4 bits select the direction, lower 12 bits the distance
    public static void applyMove(Entity entity, int command) {
        // Example: command 0x3010 gives direction 3 and distance 0x010 = 16, so the entity moves
        // by +16 on X. Direction values above 3 do nothing.
        int distance = command & 0xfff;
        switch ((0xf000 & command) >> 12) {
            case 0:
                entity.moveY(-distance);
                break;
            case 1:
                entity.moveY(distance);
                break;
            case 2:
                entity.moveX(-distance);
                break;
            case 3:
                entity.moveX(distance);
                break;
            default:
                break;
        }
    }

    public static void addMovingUnit(Unit unit) {
        // At most three units are held. Further calls are silently ignored until slots free up.
        if (movingCount <= 2) {
            movingUnits[movingCount] = unit;
            movingCount++;
        }
    }

    public static void faceUnit(Unit unit, int direction) {
        if (player.sprite.equals(unit)) {
            // The player is turned through its own state and then refreshed, rather than by
            // setting the sprite action.
            player.turn(direction);
            refreshPlayer();
        } else if (unit.kind == 38) {
            unit.setAction(direction, true);
        } else {
            unit.setAction(direction + 4, true);
        }
    }

    // Sets a key/value pair, growing the table when the key is new
    private static void setProperty(Unit unit, int key, int value) {
        if (unit != null) {
            if (unit.properties != null) {
                byte[][] properties = unit.properties;
                int found = 0;
                while (true) {
                    if (found >= properties.length) {
                        found = -1;
                        break;
                    }
                    if (properties[found][0] == key) {
                        break;
                    }
                    found++;
                }
                if (found >= 0) {
                    // Key and value are stored as bytes, so a value such as 300 is kept as 44.
                    unit.properties[found][1] = (byte) value;
                    return;
                }
                // New keys are appended as one extra row. Existing rows are copied by reference
                // into the larger table.
                int[] dimensions = {unit.properties.length + 1, 2};
                byte[][] grown = (byte[][]) Array.newInstance(byte.class, dimensions);
                System.arraycopy(unit.properties, 0, grown, 0, unit.properties.length);
                grown[unit.properties.length][0] = (byte) key;
                grown[unit.properties.length][1] = (byte) value;
                unit.properties = null;
                unit.properties = grown;
                return;
            }
            // A unit with no table yet gets a single-row table.
            int[] dimensions = {1, 2};
            unit.properties = (byte[][]) Array.newInstance(byte.class, dimensions);
            unit.properties[0][0] = (byte) key;
            unit.properties[0][1] = (byte) value;
        }
    }

    private void checkAttack(Unit attacker, Entity source) {
        if (npcs != null && attacker != null) {
            // The hit boxes are shared static scratch arrays that checkProjectileHit also writes,
            // so neither method is reentrant and no caller may rely on their contents after a
            // call.
            short[] attackFrame = GameCanvas.attackFrameBox;
            short[] bodyFrame = GameCanvas.bodyFrameBox;
            int hit = 0;
            short[] attackMin = GameCanvas.attackMin;
            short[] attackMax = GameCanvas.attackMax;
            short[] targetMin = GameCanvas.targetMin;
            short[] targetMax = GameCanvas.targetMax;
            System.arraycopy(attacker.animation.getAttackBox(attacker.frame), 0, attackFrame, 0, attackFrame.length);
            // Once an NPC-driven attack animation ends, the NPC is marked struck and hurt instead
            // of being tested for hits.
            if (source != null && source instanceof Npc && attacker.animationDone) {
                Npc npc = (Npc) source;
                if (!npc.dead) {
                    npc.resetPose(npc.direction);
                    npc.sprite.visible = true;
                }
                npc.struck = true;
                npc.setHurt(true);
            } else if (attackFrame[0] != attackFrame[2] || attackFrame[1] != attackFrame[3]) {
                // The plain frame box is used unless the source is the player while charging or
                // dashing.
                if (!charging && !Player.dashing || source == null || !player.equals(source)) {
                    setPoint(attackMin, attacker.posX + attackFrame[0], attacker.posY + attackFrame[1]);
                    int maxX = attacker.posX + attackFrame[2];
                    int posY = attacker.posY;
                    setPoint(attackMax, maxX, attackFrame[3] + posY);
                } else {
                    byte[] offset = this.chargeOffset;
                    if (charging) {
                        // A charged attack reaches further in the facing direction
                        byte reach = (byte) (chargePower * 64 / 100);
                        // Facing 0 pushes the max Y edge out, 1 the min Y edge, 2 the max X edge
                        // and 3 the min X edge.
                        switch (player.facing) {
                            case 0:
                                offset[0] = 0;
                                offset[1] = 0;
                                offset[2] = 0;
                                offset[3] = (byte) reach;
                                break;
                            case 1:
                                offset[0] = 0;
                                offset[1] = (byte) -reach;
                                offset[2] = 0;
                                offset[3] = 0;
                                break;
                            case 2:
                                offset[0] = 0;
                                offset[1] = 0;
                                offset[2] = (byte) reach;
                                offset[3] = 0;
                                break;
                            case 3:
                                offset[0] = (byte) -reach;
                                offset[1] = 0;
                                offset[2] = 0;
                                offset[3] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    setPoint(attackMin, attacker.posX + attackFrame[0] + offset[0], attacker.posY + attackFrame[1] + offset[1]);
                    int maxX = attacker.posX + attackFrame[2] + offset[2];
                    int posY = attacker.posY;
                    setPoint(attackMax, maxX, attackFrame[3] + posY + offset[3]);
                }
                for (int index = 0; index < npcs.length; index++) {
                    Npc npc = npcs[index];
                    Unit sprite = npc.sprite;
                    // hitDone is only set after the loop, so one swing hits every overlapping NPC
                    // in the same frame, but no NPC on later frames of that swing.
                    if (npc.life != 0 && !attacker.hitDone && !npc.dead && !sprite.dormant && sprite.collidable) {
                        // Sources of kind 2 are tested against the target's per-frame body box.
                        // All others use the sprite's fixed box.
                        if (source != null && source.getKind() == 2) {
                            System.arraycopy(sprite.animation.getBodyBox(sprite.frame), 0, bodyFrame, 0, bodyFrame.length);
                            setPoint(targetMin, sprite.posX + bodyFrame[0], sprite.posY + bodyFrame[1]);
                            setPoint(targetMax, sprite.posX + bodyFrame[2], sprite.posY + bodyFrame[3]);
                        } else {
                            setPoint(targetMin, sprite.posX + sprite.boxLeft, sprite.posY + sprite.boxTop);
                            setPoint(targetMax, sprite.posX + sprite.boxRight, sprite.posY + sprite.boxBottom);
                        }
                        // When the player faces 0, a target is skipped if its max Y edge lies past
                        // the attacker's Y, or past chargeLineY while charging.
                        if (player.sprite.equals(attacker) && player.facing == 0) {
                            if (charging) {
                                if (chargeLineY < targetMax[1]) {
                                    continue;
                                }
                            } else if (attacker.posY < targetMax[1]) {
                                continue;
                            }
                        }
                        // A guarding NPC only loses its guard and plays action 26 on this hit; it
                        // takes no damage until the next overlapping hit.
                        if (intersects(attackMin, attackMax, targetMin, targetMax)) {
                            if (npc.guarding) {
                                npc.guarding = false;
                                npc.startAnimation(sprite, 26, false);
                                npc.setTimer(sprite.animation.getDuration(26));
                                npc.triggered = true;
                            } else {
                                // NPCs in mode 4 or 9, or that cannot flinch, keep their current
                                // action and are stunned for a fixed 4 ticks.
                                int duration = 4;
                                if (npc.mode != 4 && npc.mode != 9 && npc.canFlinch()) {
                                    int hurtAction = npc.getHurtAction();
                                    sprite.setAction(hurtAction, true);
                                    duration = sprite.animation.getDuration(hurtAction);
                                }
                                npc.setTimer(duration);
                                Npc.onHit();
                                npc.triggered = true;
                                if (source != null && source instanceof Npc) {
                                    npc.damage(1, 1, true);
                                } else {
                                    npc.damage(1, Npc.randomDamage(), true);
                                }
                                if (source != null) {
                                    source.status = 2;
                                    npc.setAttacker(source);
                                    lastHitTarget = npc;
                                }
                                // In this branch the first qualifying NPC at full hp ends the
                                // loop, so only that one hit is counted and the rest of the NPCs
                                // are not tested.
                                if (player.pendingEvent == 41 && source != null && player.equals(source)) {
                                    if (npc.hp == npc.getMaxHp() && npc.mode != 4) {
                                        player.pendingEvent = -1;
                                        npc.grantReward(this, player, 26, 0, player.eventArg);
                                        hit = 1;
                                        break;
                                    }
                                    hit = 1;
                                } else {
                                    if (source == null) {
                                        if (weaponType == 10) {
                                            npc.grantReward(this, player, 114, 0, player.getValue(9));
                                        } else {
                                            npc.grantReward(this, player, 13, 0, player.getValue(12));
                                            npc.showEffect(sprite.posX + 0, sprite.posY + 0 - npc.height);
                                        }
                                    } else {
                                        player.attacking = true;
                                        npc.onStruck(this, source);
                                        npc.showEffect(sprite.posX + 0, sprite.posY + 0 - npc.height);
                                    }
                                    hit = 1;
                                }
                            }
                        }
                    }
                }
                if (hit != 0) {
                    attacker.hitDone = true;
                }
                return;
            }
        }
    }

    public static void focusOn(Unit unit, boolean follow, boolean snap) {
        // Resetting the timer restarts the camera's move towards the new unit.
        focusTimer = 0;
        GameCanvas.focusUnit = unit;
        GameCanvas.focusFollow = follow;
        GameCanvas.focusSnap = snap;
    }

    public static void showTimedMessage(String text, int delay) {
        // A timed message is dropped while a mode 2 or 3 message is showing.
        if (messageMode != 3 && messageMode != 2) {
            showMessage(text, 1, 0);
            // showMessage resets messageDelay to 0, so the delay must be set after that call.
            GameCanvas.messageDelay = delay;
            messageState = 2;
        }
    }

    // Splits the text at '|' into lines and remembers the widest one
    public static void showMessage(String text, int mode, int width) {
        messageLines.removeAllElements();
        GameCanvas.messageMode = mode;
        messageScroll = 0;
        messageTimer = 0;
        messageVisible = true;
        char[] chars = text.toCharArray();
        int start = 0;
        // Example: "ab||cd" gives "ab", "" and "cd". A trailing '|' adds no empty line. Empty text
        // adds no lines and keeps the passed width, which acts as a minimum.
        for (int pos = 0; pos < chars.length; pos++) {
            if (chars[pos] == '|') {
                String line = String.valueOf(chars, start, pos - start);
                messageLines.addElement(line);
                if (TextRenderer.stringWidth(line) > width) {
                    width = TextRenderer.stringWidth(line);
                }
                if (pos >= chars.length - 1) {
                    break;
                }
                start = pos + 1;
            }
            if (pos == chars.length - 1) {
                String line = String.valueOf(chars, start, pos - start + 1);
                messageLines.addElement(line);
                if (TextRenderer.stringWidth(line) > width) {
                    width = TextRenderer.stringWidth(line);
                }
            }
        }
        GameCanvas.messageWidth = width;
        messageDelay = 0;
        messageState = 0;
    }

    private void checkProjectileHit(Projectile projectile, Entity source, int hitType) {
        if (npcs != null && !projectile.isDone()) {
            short[] attackFrame = GameCanvas.attackFrameBox;
            short[] bodyFrame = GameCanvas.bodyFrameBox;
            short[] attackMin = GameCanvas.attackMin;
            short[] attackMax = GameCanvas.attackMax;
            short[] targetMin = GameCanvas.targetMin;
            short[] targetMax = GameCanvas.targetMax;
            if (projectile.animation != null) {
                System.arraycopy(projectile.animation.getAttackBox(projectile.getFrame()), 0, attackFrame, 0, attackFrame.length);
                if (attackFrame[0] != attackFrame[2] || attackFrame[1] != attackFrame[3]) {
                    setPoint(attackMin, projectile.getX() + attackFrame[0], projectile.getY() + attackFrame[1]);
                    int maxX = projectile.getX() + attackFrame[2];
                    int posY = projectile.getY();
                    setPoint(attackMax, maxX, attackFrame[3] + posY);
                    for (int index = 0; index < npcs.length; index++) {
                        Npc npc = npcs[index];
                        Unit sprite = npc.sprite;
                        // hitByProjectile is set on a hit and never cleared here, so each NPC can
                        // take at most one projectile hit until something else resets it.
                        if (npc.life != 0 && !npc.hitByProjectile && !npc.dead && !sprite.dormant && sprite.collidable) {
                            setPoint(targetMin, sprite.posX + sprite.boxLeft, sprite.posY + sprite.boxTop);
                            setPoint(targetMax, sprite.posX + sprite.boxRight, sprite.posY + sprite.boxBottom);
                            if (intersects(attackMin, attackMax, targetMin, targetMax)) {
                                if (npc.guarding) {
                                    npc.guarding = false;
                                    npc.startAnimation(sprite, 26, false);
                                    npc.setTimer(sprite.animation.getDuration(26));
                                    npc.triggered = true;
                                } else {
                                    int duration = 4;
                                    if (npc.mode != 4 && npc.mode != 9 && npc.canFlinch()) {
                                        int hurtAction = npc.getHurtAction();
                                        sprite.setAction(hurtAction, true);
                                        duration = sprite.animation.getDuration(hurtAction);
                                    }
                                    npc.setTimer(duration);
                                    Npc.onHit();
                                    npc.triggered = true;
                                    npc.hitByProjectile = true;
                                    if (source != null && source instanceof Npc) {
                                        npc.damage(1, 1, true);
                                    } else {
                                        npc.damage(1, Npc.randomDamage(), true);
                                    }
                                    if (source != null) {
                                        source.status = 2;
                                        npc.setAttacker(source);
                                        lastHitTarget = npc;
                                    }
                                    // Unlike checkAttack, onStruck runs here even when source is
                                    // null.
                                    npc.onStruck(this, source);
                                    npc.showEffect(sprite.posX + 0, sprite.posY + 0 - npc.height);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Advances the camera and the current scripted wait, ending it once its condition holds
    private static void updateCutscene(boolean instant) {
        updateCameraTarget();
        scrollCamera(cameraX, cameraY);
        // The player is stopped on every tick, so it cannot move by input during a scripted wait.
        if (player != null) {
            player.stop();
        }
        MapLayer.render(screenBuffer, cameraX, cameraY);
        switch (waitType) {
            // This state runs once. It halts the player and resets the pose of every active NPC,
            // then clears waitType without setting waitDone, so finishWait is not called.
            case -2:
                if (player != null) {
                    player.moveSteps = 0;
                    player.moving = false;
                    player.stop();
                    refreshPlayer();
                }
                for (int i = 0; i < Unit.activeCount; i++) {
                    if (Unit.activeUnits[i].npcIndex >= 0) {
                        Npc npc = npcs[Unit.activeUnits[i].npcIndex];
                        npc.resetPose(npc.direction);
                    }
                }
                waitType = -1;
                break;
            case 0:
                sceneSprite.updateFrame();
                if (sceneSprite.animationDone) {
                    waitDone = true;
                }
                break;
            case 1:
                {
                    // The target is clamped to the camera bounds first, so a target outside them
                    // still completes once the camera reaches the edge.
                    int targetX = clamp(cameraTargetX, cameraMinX, cameraMaxX);
                    int targetY = clamp(cameraTargetY, cameraMinY, cameraMaxY);
                    if (cameraX == targetX && cameraY == targetY) {
                        waitDone = true;
                    }
                    break;
                }
            case 2:
                for (int i = 0; i < movingCount; i++) {
                    Unit unit = movingUnits[i];
                    if (unit.moveTarget[0] == unit.posX && unit.moveTarget[1] == unit.posY) {
                        if (i < movingCount - 1) {
                            movingUnits[i] = null;
                            System.arraycopy(movingUnits, i + 1, movingUnits, i, movingCount - i - 1);
                            movingUnits[movingCount - 1] = null;
                            movingCount--;
                        } else {
                            movingUnits[i] = null;
                            movingCount--;
                        }
                        if (unit.equals(player.sprite)) {
                            player.setPosition(unit.posX, unit.posY);
                            playerMoving = false;
                            refreshPlayer();
                        } else if (unit.owner != null) {
                            unit.owner.setPosition(unit.posX, unit.posY);
                            unit.setAction(unit.owner.direction + 4, true);
                        } else if (player.sprite.equals(unit)) {
                            refreshPlayer();
                        }
                    }
                    // Step towards the target by at most the unit's speed
                    unit.posX = clamp(unit.moveTarget[0], unit.posX - unit.moveTarget[2], unit.posX + unit.moveTarget[2]);
                    unit.posY = clamp(unit.moveTarget[1], unit.posY - unit.moveTarget[2], unit.posY + unit.moveTarget[2]);
                }
                // The wait ends only when every unit has arrived and been removed.
                if (movingCount <= 0) {
                    waitDone = true;
                }
                break;
            case 4:
                {
                    Unit unit = Unit.units[waitUnitIndex];
                    // The wait ends when the unit's animation has finished or the unit has gone
                    // dormant.
                    if (!unit.animationDone && !unit.dormant) {
                        break;
                    }
                    waitDone = true;
                    break;
                }
            case 5:
                if (waitTicks >= waitDuration) {
                    waitDone = true;
                }
                break;
            case 6:
                if (fadeStep >= fadeSteps) {
                    waitDone = true;
                }
                break;
            default:
                break;
        }
        if (waitDone) {
            // waitType is cleared before finishWait, so a new wait set inside finishWait is kept.
            waitType = -1;
            finishWait();
        }
    }
}
