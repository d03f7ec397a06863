package unnamed;
import com.SmsPay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {
   public static long frameTime;

   public static int currentLevelIndex;
   public static int frameCounter;
   public static DialogPanel painter;

   public static GameCanvas instance;
   public static int battleCode;
   public static Graphics screenBuffer;
   public static int cameraX;
   public static int cameraY;
   private static int cameraLimit;
   public static String currentScript;
   public static long eventMask;
   public static Combatant[] bosses;
   public static BattleUnit[] actors;
   public static PlayerState gameState;
   public static Unit selectedTile;
   public static short[] partyStats;
   public static int gold2;

   private static int menuState;

   public static int MODE_MOVE = 1;
   public static int maxLevel2 = 4;
   public static boolean autoSave = false;
   public static boolean dirty = false;
   public static boolean paused = false;
   public static boolean gameOver = false;
   public static boolean loading = false;
   public static int attemptIndex = 0;
   public static boolean inBattle = false;
   public static final Font font;
   public static final int fontHeight;
   public static final String[] helpLabels;
   public static int[][] attackTable;
   public static int actionCode;
   public static int cameraMax;
   public static boolean inDialog;

   public static boolean bypassItemLimit;
   /** CRC-32 の計算表 */
   private long[] crcTable = new long[256];

   /** CRC 計算表を作成済みなら 1 */
   private static int crcReady;
   public static short[] mapTiles;
   public static int pendingCapacity;
   public static short[] recentList;
   public static int recentCount;

   public static boolean autoSave2;
   private static boolean flagEn;
   public static boolean dragOnBoard;

   public static final byte[][] charMap;
   public static int fadeLevel;
   public static int dragStrength;
   public static int lastScriptArg;

   public static int hoverIndex;
   public static int levelMultiplier;
   public static int frameNo;
   public static int pauseTicks;
   public static int savedFlagB;

   public byte[] activeCells;
   public byte activeCount;
   public int activeIndex;
   public PromoDialog dialogSource = null;

   private static int animFrame2;
   private static int animTick;
   public static boolean autoTickEnabled;
   private static int eventA;
   private static int eventB;
   public static boolean cacheValid;
   private static int[] itemCounts;
   public static DataInputStream inputStream;
   /** PNG シグネチャ前半 */
   private static int headerA;
   /** PNG シグネチャ後半 */
   private static int headerB;
   /** IHDR チャンク種別 */
   private static int headerC;
   /**
    * These six arrays are shared scratch buffers. Every collision helper overwrites them, so a
    * result has to be used before the next helper call. The order inside each is [x, y].
    */
   public static short[] gridA;
   public static short[] gridB;
   public static short[] collisionA1;
   public static short[] collisionA2;
   public static short[] boundsA;
   public static short[] boundsB;
   public Bitmap[] effectSlots = new Bitmap[2];
   public Vector entries = new Vector<>();
   private boolean enabled = true;

   private static void loadShortTable(byte[] input) {
      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(input);
         DataInputStream dis = new DataInputStream(bais);
         int size = dis.readInt();
         // A size of zero or less leaves partyStats unchanged. A read error after the allocation
         // leaves a partly filled table.
         if (size > 0) {
            partyStats = new short[size];
            for (int i = 0; i < size; i++) {
               partyStats[i] = dis.readShort();
            }
         }
         dis.close();
         bais.close();
      } catch (IOException e) {}
   }

   /** 整数をビッグエンディアンの4バイトとして書き込む */
   private static void writeIntBigEndian(byte[] dst, int offset, int value) {
      // Example: 0x12345678 becomes 12 34 56 78. Index offset+3 must be inside dst.
      dst[offset] = (byte) ((value >>> 24) & 0xFF);
      dst[offset + 1] = (byte) ((value >>> 16) & 0xFF);
      dst[offset + 2] = (byte) ((value >>> 8) & 0xFF);
      dst[offset + 3] = (byte) ((value >>> 0) & 0xFF);
   }

   private void collectActiveCells(byte[][] buttons) {
      activeCells = new byte[buttons.length];
      activeCount = 0;
      for (int i = 0; i < buttons.length; i++) {
         // Each button is [id, state], and state 3 excludes it.
         if (buttons[i][1] != 3) {
            activeCells[activeCount++] = buttons[i][0];
         }
      }
      activeCount = 0;
      if (activeCount > 1) {
         activeIndex = 0;
         inDialog = true;
      } else if (activeCount == 1) {
         selectSlot(0);
      } else {
         PlayerState.startChapter();
      }
   }

   /**
    * 攻撃判定
    *
    * @param activeAction 攻撃側のユニット
    * @param selectedUnit 攻撃側のスプライト
    * @return 当たったかどうか
    */
   private boolean tryMoveUnit(BattleUnit activeAction, Unit selectedUnit) {
      boolean hit = false;
      short[] attackBox = gridB;
      short[] bodyBox = gridA;
      short[] attackMin = collisionA1;
      short[] attackMax = collisionA2;
      short[] targetMin = boundsA;
      short[] targetMax = boundsB;
      // flag is set on the first hit, so one swing can hit only during a single call. Within that
      // call it may still strike several bosses.
      if (selectedUnit.disabled || selectedUnit.flag) {
         return false;
      }
      // Attack and body boxes hold offsets [left, top, right, bottom] from the sprite position.
      System.arraycopy(selectedUnit.actions.getAttackBox(selectedUnit.frameId), 0, attackBox, 0, attackBox.length);
      setPoint(attackMin, selectedUnit.posX + attackBox[0], selectedUnit.posY + attackBox[1]);
      setPoint(attackMax, selectedUnit.posX + attackBox[2], selectedUnit.posY + attackBox[3]);
      // A box whose two corners coincide means the current frame has no attack.
      if (sameOrigin(attackMin, attackMax)) {
         return false;
      }
      for (int idx = 0; idx < bosses.length; idx++) {
         if (bosses[idx] != null && !bosses[idx].getAnchor().disabled) {
            Unit target = bosses[idx].getAnchor();
            // Move type 2 tests against the target's per-frame body box; every other type uses the
            // target's fixed bounds.
            if (activeAction.moveType == 2) {
               System.arraycopy(target.actions.getBodyBox(target.frameId), 0, bodyBox, 0, bodyBox.length);
               setPoint(targetMin, target.posX + bodyBox[0], target.posY + bodyBox[1]);
               setPoint(targetMax, target.posX + bodyBox[2], target.posY + bodyBox[3]);
            } else {
               setPoint(targetMin, target.posX + target.boundLeft, target.posY + target.boundTop);
               setPoint(targetMax, target.posX + target.boundRight, target.posY + target.boundBottom);
            }
            // Unless tagA is non-zero, a hit needs the attacker's posY to be at or below the
            // target's bottom edge.
            if (activeAction.tagA != 0 || selectedUnit.posY >= targetMax[1]) {
               if (rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
                  bosses[idx].attack(this, activeAction);
                  bosses[idx].addDamageIndicator(target.posX + 0, target.posY + (0 - 30));
                  selectedUnit.flag = true;
                  int maxFrame = bosses[idx].getMaxFrame();
                  // Slot 0 is handled as the player. Every other slot is cast to BattleUnit, so
                  // only BattleUnit instances may occupy it.
                  if (idx == 0) {
                     gameState.playAnimation(1, 1, true);
                     if (gameState.facing != -4) {
                        gameState.isAttacking = true;
                        bosses[idx].render(target, maxFrame, true);
                     }
                  } else {
                     // For tier 4, threat is credited to the current trigger instead of the
                     // attacking unit.
                     if (activeAction.tier == 4) {
                        gameState.currentTrigger.threat = 2;
                        ((BattleUnit)bosses[idx]).addThreat(gameState.currentTrigger);
                     } else {
                        activeAction.threat = 2;
                        ((BattleUnit)bosses[idx]).addThreat(activeAction);
                     }

                     int delay = target.actions.getHitDelay(maxFrame);
                     ((BattleUnit)bosses[idx]).setTimer(delay);
                     BattleUnit.acquireSlot();
                     ((BattleUnit)bosses[idx]).engaged = true;
                     ((BattleUnit)bosses[idx]).playAnimation(1, 1, true);
                     if (((BattleUnit)bosses[idx]).canAttack()) {
                        bosses[idx].render(target, maxFrame, true);
                     }
                  }

                  hit = true;
               }
            }
         }
      }

      return hit;
   }

   /**
    * 攻撃判定
    *
    * @param combatant 攻撃の発生元
    * @param bossUnit 攻撃判定を持つオブジェクト
    * @return 当たったかどうか
    */
   private boolean tryMovePiece(Combatant combatant, Actor bossUnit) {
      boolean hit = false;
      short[] attackBox = gridB;
      short[] attackMin = collisionA1;
      short[] attackMax = collisionA2;
      short[] targetMin = boundsA;
      short[] targetMax = boundsB;
      if (bossUnit.animation == null) {
         return false;
      }
      try {
         System.arraycopy(bossUnit.animation.getAttackBox(bossUnit.getFrameIndex()), 0, attackBox, 0, attackBox.length);
      } catch (Exception e) {}

      setPoint(attackMin, bossUnit.getX() + attackBox[0], bossUnit.getY() + attackBox[1]);
      setPoint(attackMax, bossUnit.getX() + attackBox[2], bossUnit.getY() + attackBox[3]);
      if (sameOrigin(attackMin, attackMax)) {
         return false;
      }
      // Side 0 attacks strike actors and all other sides strike bosses. Same-side targets are
      // skipped below.
      Combatant[] targets = combatant.side == 0 ? actors : bosses;
      // While the player is invulnerable, no attack from a non-zero side lands on anyone.
      if (combatant.side != 0 && gameState.isInvulnerable(frameTime)) {
         return false;
      }

      for (int idx = 0; idx < targets.length; idx++) {
         if (targets[idx] != null && !targets[idx].getAnchor().disabled && combatant.side != targets[idx].side) {
            Unit target = targets[idx].getAnchor();
            setPoint(targetMin, target.posX + target.boundLeft, target.posY + target.boundTop);
            setPoint(targetMax, target.posX + target.boundRight, target.posY + target.boundBottom);
            if (rectsOverlap(attackMin, attackMax, targetMin, targetMax) && !dragOnBoard) {
               targets[idx].attack(this, combatant);
               targets[idx].addDamageIndicator(target.posX + 0, target.posY + (0 - 30));
               // Animation 43 is removed as soon as it connects.
               if (bossUnit.animation.animId == 43) {
                  bossUnit.kill();
               }

               int maxFrame = targets[idx].getMaxFrame();
               if (targets[idx] instanceof PlayerState) {
                  gameState.playAnimation(1, 1, true);
                  // At the animation peak, the player takes the hit but the hit reaction is not
                  // rendered.
                  if (gameState.isAnimPeak()) {
                     gameState.stopAnim();
                     hit = true;
                     continue;
                  }
                  gameState.stopAnim();
                  gameState.isAttacking = true;
                  targets[idx].render(target, maxFrame, true);
               } else {
                  combatant.threat = 2;
                  ((BattleUnit)targets[idx]).addThreat(combatant);
                  int delay = target.actions.getHitDelay(maxFrame);
                  ((BattleUnit)targets[idx]).setTimer(delay);
                  BattleUnit.acquireSlot();
                  ((BattleUnit)targets[idx]).engaged = true;
                  ((BattleUnit)targets[idx]).playAnimation(1, 1, true);
                  if (((BattleUnit)targets[idx]).canAttack()) {
                     targets[idx].render(target, maxFrame, true);
                  }
               }

               hit = true;
            }
         }
      }

      return hit;
   }

   private static boolean checkCellOverlap(Unit actor, Unit other, int side) {
      short[] bodyBox = gridB;
      short[] actorMin = collisionA1;
      short[] actorMax = collisionA2;
      short[] otherMin = boundsA;
      short[] otherMax = boundsB;
      System.arraycopy(actor.actions.getBodyBox(actor.frameId), 0, bodyBox, 0, bodyBox.length);
      setPoint(actorMin, actor.posX + bodyBox[0], actor.posY + bodyBox[1]);
      setPoint(actorMax, actor.posX + bodyBox[2], actor.posY + bodyBox[3]);
      if (actorMin.equals(actorMax)) {
         return false;
      }
      if (side == 0) {
         setPoint(otherMin, other.posX + other.boundLeft, other.posY + other.boundTop);
         setPoint(otherMax, other.posX + other.boundRight, other.posY + other.boundBottom);
      } else {
         short[] attackBox = gridA;
         System.arraycopy(other.actions.getAttackBox(other.frameId), 0, attackBox, 0, attackBox.length);
         setPoint(otherMin, other.posX + attackBox[0], other.posY + attackBox[1]);
         setPoint(otherMax, other.posX + attackBox[2], other.posY + attackBox[3]);
      }

      return rectsOverlap(actorMin, actorMax, otherMin, otherMax);
   }

   private static boolean sameOrigin(short[] p1, short[] p2) {
      return p1[0] == p2[0] && p1[1] == p2[1];
   }

   private static boolean rectsOverlap(short[] rectA1, short[] rectA2, short[] rectB1, short[] rectB2) {
      // Edges are inclusive, so boxes that merely touch count as overlapping. For example, x 0..10
      // and x 10..20 overlap.
      return rectB2[1] >= rectA1[1] && rectB1[1] <= rectA2[1] && rectB2[0] >= rectA1[0] && rectB1[0] <= rectA2[0];
   }

   /**
    * 18 件の画像レコードのうち、指定されたインデックスの画像だけを読み込む
    */
   private static Bitmap[] loadSprites(String path, int[] indices, int total) throws IOException {
      Bitmap[] result = new Bitmap[indices.length];
      openDataStream(path);
      // Exactly 18 records are walked in order. Each one is either read or skipped, which keeps
      // the stream aligned with the next record's length field.
      for (int i = 0; i < 18; ++i) {
         int dest = -1;
         // If an index appears twice, only its first position is filled. Indices outside 0..17
         // leave their slot null.
         for (int j = 0; j < indices.length; ++j) {
            if (i != indices[j]) continue;
            dest = j;
            break;
         }
         if (dest != -1) {
            result[dest] = readSprite();
            continue;
         }
         skipSpriteRecord();
      }
      closeSpriteStream();
      return result;
   }

   /**
    * システム情報を保存用バイト配列にエンコードする
    */
   private static byte[] encodeSaveData() {
      ByteArrayOutputStream buffer = null;
      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         output.writeInt(6);
         output.writeInt(lastScriptArg);
         output.writeInt(hoverIndex);
         output.writeInt(levelMultiplier);
         output.writeInt(frameNo);
         output.writeBoolean(bypassItemLimit);
         // Field order defines the save format, and a reader must follow it exactly. pauseTicks
         // and savedFlagB are reduced to 0 or 1, so their actual values are not kept.
         output.writeInt(pauseTicks == 0 ? 0 : 1);
         output.writeInt(savedFlagB == 0 ? 0 : 1);
         output.writeBoolean(PromoDialog.smsEnabled);
         // The count and each entry are written as single bytes, keeping only their low 8 bits.
         output.writeByte(PromoDialog.sentCounts.length);
         for (int i = 0; i < PromoDialog.sentCounts.length; ++i) {
            output.writeByte(PromoDialog.sentCounts[i]);
         }
      } catch (IOException exception) {
      }
      return buffer.toByteArray();
   }

   private static void updateAutoSave() {
      if (autoTickEnabled && eventB == 0 && consumeInput()) {
         // The first press jumps the tick to eventA + 10; a later press sets animFrame2 to 30.
         if (animTick < eventA + 10) {
            animTick = eventA + 10;
         } else {
            animFrame2 = 30;
         }
         if (menuState == 2 || menuState == 3) {
            menuState = 0;
            checkLevelLoad();
         }
         resetInputFlags();
      }
   }

   /**
    * カウンタ配列をゼロクリアし、フラグを下ろす。
    */
   private static void clearCache() {
      for (int i = 0; i < itemCounts.length; ++i) {
         itemCounts[i] = 0;
      }
      cacheValid = false;
   }

   /**
    * 長さ付きの画像レコードを1件読み飛ばす
    */
   public static void skipSpriteRecord() {
      try {
         byte[] lenBytes = new byte[4];
         inputStream.read(lenBytes);
         int dataLength = GameCanvas.decodeInt(lenBytes, 0);
         // The skip distance is the record's length prefix, the same value readSprite uses.
         inputStream.skip(dataLength);
      } catch (Exception exception) {
      }
   }

   /**
    * ストリームから画像データを読み、PNG のヘッダとチャンクを組み立てて画像を生成する。
    */
   public static Bitmap readSprite() {
      Bitmap result = null;
      byte[] lenBytes = new byte[4];
      try {
         inputStream.read(lenBytes);
         int dataLength = GameCanvas.decodeInt(lenBytes, 0);
         short flashFrame = inputStream.readShort();
         short subMenuState = inputStream.readShort();
         int paletteCount = inputStream.readByte() & 0xFF;
         // The record length counts the two shorts and the palette byte already read, so
         // dataLength - 5 bytes remain. With dataLength 100, outLen is 148 and 95 bytes are read
         // into offsets 41..135, leaving the last 12 bytes for the closing chunk.
         int outLen = dataLength + 48;
         byte[] png = new byte[outLen];
         inputStream.read(png, 41, outLen - 41 - 12);
         // The PNG header is assembled around the stream bytes: 0..7 signature, 8 chunk length 13,
         // 12 chunk type, 16 width, 20 height, 24 bit depth 8, 25 colour type 3 followed by three
         // zero bytes, and 29 that chunk's CRC.
         GameCanvas.writeIntBigEndian(png, 0, headerA);
         GameCanvas.writeIntBigEndian(png, 4, headerB);
         GameCanvas.writeIntBigEndian(png, 8, 0xD);
         GameCanvas.writeIntBigEndian(png, 12, headerC);
         GameCanvas.writeIntBigEndian(png, 16, flashFrame);
         GameCanvas.writeIntBigEndian(png, 20, subMenuState);
         png[24] = 8;
         GameCanvas.writeIntBigEndian(png, 25, 0x3000000);
         byte[] crcInput = GameCanvas.buildHeader(flashFrame, subMenuState);
         GameCanvas self = GameCanvas.instance;
         int crcLen = crcInput.length;
         // The CRC table lives on GameCanvas.instance and is built on first use, so instance must
         // be set before the first sprite is read.
         if (GameCanvas.crcReady == 0) {
            for (int n = 0; n < 256; ++n) {
               long c = n;
               for (int k = 0; k < 8; ++k) {
                  if ((int)(1L & c) != 0) {
                     c = 0xEDB88320L ^ c >> 1;
                     continue;
                  }
                  c >>= 1;
               }
               self.crcTable[n] = c;
            }
            GameCanvas.crcReady = 1;
         }
         // This is standard CRC-32: start with all ones, shift right through the table, and invert
         // at the end. The (int) cast keeps the low 32 bits for writing.
         long v1 = 4294967295L;
         for (int i = 0; i < crcLen; ++i) {
            v1 = self.crcTable[(int)(v1 ^ (long)(crcInput[i] & 0xFF)) & 0xFF] ^ v1 >> 8;
         }
         GameCanvas.writeIntBigEndian(png, 29, (int)(v1 ^ 0xFFFFFFFFL));
         // The next chunk's length is three bytes per palette entry, so 16 colours give 48. Its
         // data, its CRC and the chunks after it come from the stream unchanged.
         GameCanvas.writeIntBigEndian(png, 33, paletteCount * 3);
         GameCanvas.writeIntBigEndian(png, 37, 1347179589);
         // The final 12 bytes form a chunk with zero data length: its length, its type, and a
         // fixed CRC.
         GameCanvas.writeIntBigEndian(png, outLen - 12, 0);
         GameCanvas.writeIntBigEndian(png, outLen - 8, 1229278788);
         GameCanvas.writeIntBigEndian(png, outLen - 4, -1371381630);
         result = Bitmap.createImage(png, 0, outLen);
      } catch (Exception e) {
      }
      return result;
   }

   /**
    * 画像読み込み用ストリームを閉じる
    */
   public static void closeSpriteStream() {
      try {
         inputStream.close();
         // If close throws, inputStream stays set and the collection and pause are skipped.
         inputStream = null;
         System.gc();
         long waitTime = 100;
         try {
            Thread.sleep(waitTime);
         } catch (Exception e) {
         }
      } catch (IOException e) {
         return;
      }
   }

   /**
    * プレイヤーと重なった最初の対象を処理する
    */
   private static void processSelectedUnit() {
      short[] bodyBox = gridA;
      int i = 0;

      while (true) {
         BattleUnit item;
         if (i >= recentCount) {
            return;
         }

         item = actors[recentList[i]];
         System.arraycopy(gameState.currentSprite.actions.getBodyBox(gameState.currentSprite.frameId), 0, bodyBox, 0, bodyBox.length);
         short[] playerMin = collisionA1;
         short[] playerMax = collisionA2;
         short[] itemMin = boundsA;
         short[] itemMax = boundsB;
         setPoint(playerMin, gameState.currentSprite.posX + bodyBox[0], gameState.currentSprite.posY + bodyBox[1]);
         setPoint(playerMax, gameState.currentSprite.posX + bodyBox[2], gameState.currentSprite.posY + bodyBox[3]);
         // The pickup box is 16 wide and 16 tall, standing on the spare point: x from -8 to +8, y
         // from -16 to 0.
         setPoint(itemMin, item.spareX - 8, item.spareY - 16);
         setPoint(itemMax, item.spareX + 8, item.spareY);
         if (rectsOverlap(playerMin, playerMax, itemMin, itemMax)) {
            // A negative spareZ is gold. Otherwise spareZ encodes group*1000 + index, so 2015
            // gives group 2, index 15.
            if (item.spareZ < 0) {
               gameState.gainGold(item.spawnCount);
               removeRecent(i);
               showItemMessage(item.spareZ, item.spareZ, item.spawnCount, false);
            } else if (gameState.addItem(item.spareZ / 1000, item.spareZ % 1000, item.spawnCount, item.visible)) {
               removeRecent(i);
               if (!item.visible) {
                  showItemMessage(item.spareZ / 1000, item.spareZ % 1000, item.spawnCount, false);
               }

               item.visible = false;
            } else {
               // When addItem refuses, the item stays in the list and a notice is shown.
               showDialog(helpLabels[11], 1);
            }
            // Only the first overlapping item is handled per call.
            break;
         }

         ++i;
      }

   }

   /**
    * /mag_ 画像の読み込み
    */
   private void loadMagnetImages() {
      for (int i = 0; i < this.effectSlots.length; ++i) {
         // One image per slot: /mag_0.png and /mag_1.png for the two slots.
         this.effectSlots[i] = loadImage(new StringBuffer().append("/mag_").append(i).append(".png").toString());
      }
   }

   private void beginRound() {
      int currentFrame = gameState.getAnimFrame();
      gameState.setSpriteFrame(Unit.units[currentLevelIndex], currentFrame, true);
      flagEn = true;
      gameState.facing = -4;
      gameState.updateStatusFlags();
      // isAnimLast takes precedence over isAnimStep. The two cases differ in fade level (16 vs 32)
      // and in the skill-slot setup above power level 9.
      if (gameState.isAnimLast()) {
         dragOnBoard = true;
         fadeLevel = 16;
         updateScene();
      } else if (gameState.isAnimStep()) {
         dragOnBoard = true;
         fadeLevel = 32;
         updateScene();
         if (PlayerState.powerLevel > 9) {
            gameState.initSkillSlots();
         }
      }

   }

   /**
    * 表示中の各ユニットとプレイヤーのダメージ表示を描画する
    */
   private static void drawUnits() {
      if (actors != null) {
         for (int i = 0; i < actors.length; ++i) {
            // Every actors entry must be non-null. The player's numbers are drawn last, so they
            // appear on top.
            if (!actors[i].hidden) {
               actors[i].drawDamageNumbers(screenBuffer, cameraX, cameraY);
            }
         }
         gameState.drawDamageNumbers(screenBuffer, cameraX, cameraY);
      }
   }

   private boolean moveAllUnits() {
      boolean result = false;
      for (int i = 0; i < gameState.tick; ++i) {
         BattleUnit param = actors[gameState.getStat(i)];
         // Every unit is tried; one hit does not stop the loop.
         if (tryMoveUnit(param, param.getSprite())) {
            result = true;
         }
      }
      return result;
   }

   private boolean moveUnitsAndRemoveDead() {
      boolean result = false;
      for (int i = 0; i < gameState.buffCount; ++i) {
         BattleUnit actor = actors[gameState.getBuff(i)];
         Unit unit = actor.getSprite();
         if (unit.actionDone) {
            if (!actor.dead) {
               actor.chooseWait(actor.tagA);
               actor.actor.loop = true;
            }
            actor.turnOver = true;
            actor.setIdle(true);
            gameState.removeBuff(i);
            // Stepping i back after removeBuff keeps the element that shifted down from being
            // skipped. At index 0 the call returns, leaving later units for the next call.
            if (i <= 0) {
               return result;
            }
            --i;
         }
         if (tryMoveUnit(actor, unit)) {
            result = true;
         }
      }
      return result;
   }

   /**
    * 向きに応じた待機フレームをプレイヤーに設定する
    */
   public static void showTurnHint() {
      if (gameState.isAttacking || gameState.facing == -4) {
         return;
      }
      // tagA 0..3 maps to frames 1, 10, 19 and 28, nine apart. Other values leave the frame as it
      // is.
      if (gameState.tagA == 3) {
         gameState.setSpriteFrame(Unit.units[PlayerState.selectedSlot], 28, false);
      } else if (gameState.tagA == 2) {
         gameState.setSpriteFrame(Unit.units[PlayerState.selectedSlot], 19, false);
      } else if (gameState.tagA == 0) {
         gameState.setSpriteFrame(Unit.units[PlayerState.selectedSlot], 1, false);
      } else if (gameState.tagA == 1) {
         gameState.setSpriteFrame(Unit.units[PlayerState.selectedSlot], 10, false);
      }
   }

   private static void updateStatusFlags() {
      // The mask is rebuilt from scratch on each call. Bits 40 and 44 are always set.
      eventMask = 0l;
      setFlagBit(40);
      setFlagBit(44);
      if (Unit.layer < 0) {
         Unit.layer = 0;
      }

      int length = charMap[Unit.layer].length;
      // Each charMap row holds pairs, and only the second value of each pair is a flag bit.
      for (int i = 1; i < length; i += 2) {
         setFlagBit(charMap[Unit.layer][i]);
      }

      if (PlayerState.autoUseItems) {
         setFlagBit(16);
         setFlagBit(42);
         if (SubGeneral.selectedIndex >= 0) {
            setFlagBit(SubGeneral.getSubGeneral(SubGeneral.selectedIndex).portraitId);
         }
      }

      SpriteSet.loadMasked(Unit.totalTime | eventMask);
      Unit.linkActions();
   }

   public static void updateSelectableTiles() {
      int i;
      for(i = 0; i < Unit.unitCount; ++i) {
         if (PlayerState.autoUseItems && Unit.units[i].solid && Unit.units[i].fixed && Unit.units[i].kind2 != 0) {
            // Capacity grows to gold2 + 5, so a full list of 5 grows to 10. gold2 is not reset
            // here, so entries accumulate across calls.
            if (gold2 >= pendingCapacity) {
               short[] grown = new short[gold2 + 5];
               System.arraycopy(mapTiles, 0, grown, 0, gold2);
               mapTiles = new short[gold2 + 5];
               mapTiles = grown;
               pendingCapacity = gold2 + 5;
            }

            mapTiles[gold2] = (short)i;
            ++gold2;
         }

         if (Unit.units[i].solid && Unit.units[i].disabled && Unit.units[i].params != null) {
            if (Unit.units[i].params[0] == 16) {
               // A param value of -1 means no id, and such units stay disabled.
               if (gameState.findCollectedId(Unit.units[i].params[6]) < 0 && Unit.units[i].params[6] != -1) {
                  Unit.units[i].disabled = false;
               }
            } else if (Unit.units[i].params[0] == 15) {
               if (gameState.findCollectedId(PlayerState.shiftedId(Unit.units[i].params[3])) < 0 && Unit.units[i].params[3] != -1) {
                  Unit.units[i].disabled = false;
               }
            } else if (Unit.units[i].params[0] == 11) {
               if (gameState.findCollectedId(Unit.units[i].params[2]) < 0 && Unit.units[i].params[2] != -1) {
                  // Code 11 is converted to code 1 when re-enabled.
                  Unit.units[i].params[0] = 1;
                  Unit.units[i].disabled = false;
               }
            } else if (Unit.units[i].params[0] == 1017 && gameState.findCollectedId(PlayerState.shiftedId(Unit.units[i].params[5])) >= 0) {
               Unit.units[i].disabled = false;
            }
         }

         if (Unit.units[i].actions != null) {
            Unit.units[i].setAction(Unit.units[i].actionId, true);
         }
      }

   }

   private static void resetRoundState() {
      gameState.isMoving = false;
      gameState.isAttacking = false;
      gameState.clearBuffs();
      gameState.resetBattleState();
      flagEn = false;
      dragOnBoard = false;
      // The fade level chosen by beginRound carries over into dragStrength.
      dragStrength = fadeLevel;
      autoSave2 = true;
      cameraLimit = cameraMax;
   }

   /**
    * 重なりが外れたオーバーレイを外し、空になったエントリを取り除く
    */
   private void resolveTurnQueue() {
      for (int i = 0; i < entries.size(); ++i) {
         Combatant owner = (Combatant) entries.elementAt(i);
         if (owner == null) {
            removeEntry(i);
         }
         for (int j = 0; j < owner.overlays.size(); ++j) {
            Unit overlay = (Unit) owner.overlays.elementAt(j);
            if (!collides(owner.getAnchor(), overlay)) {
               owner.removeOverlayAt(j);
               if (overlay != null) {
                  // An overlay that is the player's sprite decrements the player's item. A monster
                  // overlay is released from that actor instead.
                  if (overlay.equals(gameState.currentSprite)) {
                     gameState.decrementItem(owner.getAnchor());
                  } else if (overlay.monsterIndex >= 0) {
                     actors[overlay.monsterIndex].removeOverlay(owner.getAnchor());
                  }
               }
            }
         }
         if (owner.overlays.size() == 0) {
            removeEntry(i);
         }
      }
   }
}
