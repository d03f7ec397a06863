package unnamed;
import com.SmsPay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Main canvas: draws the intro, panels and fades, and serialises game state into byte arrays;
 * static fields hold the shared state those steps use.
 */
public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {
   public static long lastMicros = 0L;
   public static DialogPanel painter;
   public static GameCanvas instance;
   public static Bitmap banner;
   public static PlayerState gameState;
   public static Unit dialogA;
   public static Unit dialogC;
   public static int saveSlotA;
   public static int saveSlotB;
   public static int saveSlotC;
   public static boolean paused5 = false;
   public static long messageStartMillis = 0L;
   public static boolean messageShowing = false;
   public static String message;
   private static int fadeDirection;
   private static int stepIndex;
   private static int menuState;
   public static int initialCount = 4;
   public static int initialLimit = 7;
   public static boolean hasSaveData = false;
   public static boolean battleLoaded = false;
   public static boolean flagsLoaded = false;
   public static boolean debugOn = false;
   public static int currentState = 0;
   public static int fadeStep = 4;
   public static int fadeStepCount = 4;
   public static final GameFont font;
   public static final int presetValue;
   public static final String[] textTable;
   public static String currentTip;
   public static int goldCount;
   public static int attackBonus;
   public static int actionCode;
   public static boolean[] configFlags;
   public static int[] configValues;
   public static int focusIndex;
   public static int levelMultiplier;
   public static int itemCount;
   public static int[] intTable;
   private static final byte[] barWidths;
   private static boolean drawFlag = false;
   private static int fadeMode;
   private static int lineHeight;
   public static boolean busy2;
   public static int idleTicks;
   public static short[] gridA;
   public static short[] gridB;
   public static short[] collisionA1;
   public static short[] collisionA2;
   public static short[] boundsA;
   public static short[] boundsB;
   public static int fadeLevel2;
   public Bitmap menuBox;
   public Bitmap swapImage;
   public Vector entries = new Vector();
   private int panelX = 23;
   private int panelY = 35;
   /**
    * 240 - 2*23 = 194. panelX must stay declared above this line, or the initialiser reads 0.
    */
   private int panelWidth = 240 - this.panelX * 2;
   /**
    * 300 - 2*35 - 2 = 228.
    */
   private int panelHeight = 300 - this.panelY * 2 - 2;
   public int[] attackValues;
   public int[] anchors;
   public int[] offsetX;
   public int[] extraValues;

   /**
    * Readers must consume this exact order: stage count, then per stage its fixed fields, count
    * groups of four ints, prev/next, and branchCount triples. Returns null if any write throws.
    */
   private static byte[] encodeStages() {
      byte[] data;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(gameState.totalStages);

         for(int stage = 0; stage < gameState.totalStages; ++stage) {
            out.writeInt(gameState.stages[stage].stageId);
            out.writeInt(gameState.stages[stage].variant);
            out.writeUTF(gameState.stages[stage].name);
            out.writeUTF(gameState.stages[stage].summary);
            out.writeInt(gameState.stages[stage].currentStage);
            out.writeBoolean(gameState.stages[stage].completed);
            // Only the first count entries of each parallel array are written, so all four arrays
            // need at least count elements.
            int count = gameState.stages[stage].count;
            out.writeInt(count);

            for(int i = 0; i < count; ++i) {
               out.writeInt(gameState.stages[stage].messages[i]);
               out.writeInt(gameState.stages[stage].cooldowns[i]);
               out.writeInt(gameState.stages[stage].specials[i]);
               out.writeInt(gameState.stages[stage].missions[i]);
            }

            out.writeInt(gameState.stages[stage].prevStage);
            out.writeInt(gameState.stages[stage].nextStage);
            int branchCount = gameState.stages[stage].branchCount;
            out.writeInt(branchCount);

            for(int i = 0; i < branchCount; ++i) {
               out.writeInt(gameState.stages[stage].branches[i][0]);
               out.writeInt(gameState.stages[stage].branches[i][1]);
               out.writeInt(gameState.stages[stage].branches[i][2]);
            }
         }

         data = buffer.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         data = null;
      }

      return data;
   }

   private static byte[] encodeSettings() {
      byte[] data;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(saveSlotA);
         out.writeInt(saveSlotB);
         out.writeInt(saveSlotC);
         out.writeBoolean(paused5);
         out.writeInt(gameState.maxHp);
         out.writeInt(gameState.counterA);
         out.writeInt(gameState.level2);
         out.writeInt(gameState.counterE);
         out.writeInt(gameState.counterF);
         out.writeInt(gameState.counterC);
         out.writeInt(gameState.attackBonus);
         out.writeInt(gameState.defenseBonus);
         out.writeInt(gameState.expPoints);
         out.writeInt(currentState);
         out.writeInt(attackBonus);
         out.writeInt(actionCode);
         out.writeInt(gameState.goldAmount);
         out.writeInt(goldCount);
         out.writeInt(itemCount);

         // Array lengths are not written, so a reader must already know progressTable's and
         // configFlags' sizes.
         for(int i = 0; i < BattleData.progressTable.length; ++i) {
            out.writeShort(BattleData.progressTable[i]);
         }

         for(int i = 0; i < configFlags.length; ++i) {
            out.writeBoolean(configFlags[i]);
         }

         // A null title becomes "" so the reader always finds a UTF string at this position.
         if (gameState.questTitle != null) {
            out.writeUTF(gameState.questTitle);
         } else {
            out.writeUTF("");
         }

         data = buffer.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         data = null;
      }

      return data;
   }

   /**
    * Flattened row by row with no row lengths; the reader must rebuild the same shape.
    */
   private static byte[] encodeMapTable() {
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         for(int row = 0; row < PlayerState.slotState.length; ++row) {
            for(int col = 0; col < PlayerState.slotState[row].length; ++col) {
               out.writeInt(PlayerState.slotState[row][col]);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // buffer is assigned before any write, so it is non-null here even after a caught
      // IOException.
      return buffer.toByteArray();
   }

   private static byte[] encodeBattleTable() {
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         for(int row = 0; row < BattleData.recordTable.length; ++row) {
            for(int col = 0; col < BattleData.recordTable[row].length; ++col) {
               out.writeInt(BattleData.recordTable[row][col]);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   private static byte[] encodeFlags() {
      int i = 0;
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         // Each slot contributes two bytes; writeByte keeps only the low 8 bits of each value.
         for(; i < SubGeneral.slotStates.length; ++i) {
            out.writeByte(SubGeneral.slotStates[i][0]);
            out.writeByte(SubGeneral.slotStates[i][1]);
         }

         out.writeInt(SubGeneral.slotCount);
         out.writeBoolean(SubGeneral.revivePending);
         out.writeInt(SubGeneral.selectedIndex);
         out.writeInt(PlayerState.selectedGeneralId());
         out.writeInt(SubGeneral.moraleValue);
         out.writeInt(PlayerState.comboCounter);
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   private static byte[] encodeStats() {
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         // Exactly 12 values; a shorter configValues throws an index exception, which this catch
         // does not handle.
         for(int i = 0; i < 12; ++i) {
            out.writeInt(configValues[i]);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   private static byte[] encodeIntArray() {
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         for(int i = 0; i < intTable.length; ++i) {
            out.writeInt(intTable[i]);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   private static int clampValue(int value, int min, int max) {
      return value > max ? max : (value < min ? min : value);
   }

   private static int getFrameCount(Unit unit) {
      return unit.frames == null ? 0 : unit.frames.length;
   }

   /**
    * Turns the frame's box offsets into absolute bounds, then splits each into a 16-unit cell (>>
    * 4) and an offset within it (& 15). Example: 37 gives cell 2, offset 5. For negatives, -1
    * gives cell -1, offset 15.
    */
   private int prepareCollision(Unit unit, int dx, int dy, boolean flag) {
      // The frame region must hold at least gridA.length values; gridA is a shared buffer
      // overwritten here.
      System.arraycopy(unit.actions.getFrameRegion(unit.frameId), 0, gridA, 0, gridA.length);
      this.attackValues[0] = unit.posX + gridA[0];
      this.attackValues[1] = unit.posY + gridA[1];
      this.attackValues[2] = unit.posX + gridA[2];
      this.attackValues[3] = unit.posY + gridA[3];
      int rightRemainder = this.attackValues[2] & 15;
      int bottomRemainder = this.attackValues[3] & 15;
      this.anchors[0] = this.attackValues[0] >> 4;
      this.anchors[1] = this.attackValues[1] >> 4;
      this.anchors[2] = this.attackValues[2] >> 4;
      this.anchors[3] = this.attackValues[3] >> 4;
      this.extraValues[0] = unit.posX >> 4;
      // Addition binds before the shift: posY plus half the top offset, then divided into cells.
      // posY 40 with top -16 gives (40 - 8) >> 4 = 2.
      this.extraValues[1] = unit.posY + (gridA[1] >> 1) >> 4;
      this.offsetX[0] = this.attackValues[0] & 15;
      this.offsetX[1] = this.attackValues[1] & 15;
      this.offsetX[2] = rightRemainder;
      this.offsetX[3] = bottomRemainder;
      return this.computeMove(unit, dx, dy, flag);
   }

   public static long readLong(DataInputStream stream) throws IOException {
      return stream.readLong();
   }

   public static Bitmap loadImage(String path) {
      try {
         return Bitmap.load(path);
      } catch (Exception e) {
         return null;
      }
   }

   public static void showItemMessage(int itemType, int itemId, int amount, boolean isManual) {
      messageShowing = true;
      messageStartMillis = lastMicros;
      // A negative itemType means a currency amount; itemId is then ignored.
      if (itemType < 0) {
         message = new StringBuffer().append("获得 银两").append(amount).toString();
      } else if (isManual) {
         message = new StringBuffer().append("获得 ").append(BattleData.itemName(itemType, itemId)).append("兵器谱 x").append(amount).append("个").toString();
      } else {
         message = new StringBuffer().append("获得 ").append(BattleData.itemName(itemType, itemId)).append(" x").append(amount).append("个").toString();
      }

   }

   // Fills the screen with a grey that darkens by one step per call until the fade is complete.
   private static void drawFade(Graphics g) {
      if (fadeStep < fadeStepCount) {
         // Equal red, green and blue give a grey; fadeStep 10 gives 235, 0xEBEBEB. Both counters
         // start at 4, so nothing draws until fadeStep is lowered.
         int level = 255 - fadeStep * 2;
         if (level < 0) {
            level = 0;
         }

         drawPanelBackground(g, level | (level << 16 | level << 8));
         fadeStep++;
      }

   }

   private void drawIntroScene(Graphics g, int mode) {
      Renderer.resetClip(g);
      GameCanvas.painter.drawFrame(g, 2, 0, 0, 240, 300, 3558784);
      Renderer.drawImage(g, this.swapImage, 0, 120, 150, 3);
      // Post-increment compares the old value, so the box scrolls from y -50 to 291 before
      // wrapping.
      if (fadeLevel2++ > 290) {
         fadeLevel2 = -50;
      }

      Renderer.drawImage(g, this.menuBox, 0, fadeLevel2, 20, 3);
      DialogPanel.drawIcon(g, 120, 150);
      if (mode == 0) {
         // Mode 0 advances dialogA by one frame per call.
         dialogA.setAction(0, false);
         dialogA.draw(g, 120, 150, false, false, dialogA.frameId, 0);
         dialogA.animationEnded = false;
         dialogA.nextFrame();
      } else {
         dialogC.setAction(1, false);
         int bottomFrame = dialogC.actions.getFrameId(1, 1);
         dialogA.draw(g, 120, 228, false, false, bottomFrame, 0);
         DialogPanel.drawBox(g, 0, 229, 240, 63, 0, 0);
         int lowerFrame = dialogC.actions.getFrameId(1, 1);
         dialogA.draw(g, 120, 292, false, false, lowerFrame, 0);
         int leftFrame = dialogC.actions.getFrameId(1, 2);
         dialogA.draw(g, 0, 229, false, false, leftFrame, 0);
         int rightFrame = dialogC.actions.getFrameId(1, 2);
         dialogA.draw(g, 240, 229, true, false, rightFrame, 0);
      }

   }

   public static void drawBanner(Graphics g, int x, int y, int width, int height) {
      if (banner != null) {
         Renderer.drawImage(g, banner, 0, x, y, 36);
      }

   }

   private static void fillArea(Graphics g, int x, int y, int width, int height, int color) {
      Renderer.resetClip(g);
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   private static void drawFramedBox(Graphics g, int x, int y, int width, int height, int style, int fillColor) {
      DialogPanel.drawBox(g, x, y, width, height, 0, 16777215);
      DialogPanel.drawBox(g, x + 2, y + 2, width - 4, height - 4, 0, fillColor);
   }

   private void drawTitledPanel(Graphics g, String title) {
      DialogPanel.drawBox(g, 0, 0, 240, 300, 16777215, 0);
      DialogPanel.drawBox(g, 14, 21, 212, 256, 16768651, 0);
      DialogPanel.drawBox(g, 12, 266, 222, 3, 0, 0);
      DialogPanel.drawBox(g, 82, 11, 74, 20, 16768651, 0);
      DialogPanel.drawBar(g, 79, 10, 78, 1, 3);
      DialogPanel.drawOrnament(g, 223, 5, 1, 4, false, false);
      Renderer.resetClip(g);
      g.setColor(3281418);
      g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      TextDrawer.drawOutlined(g, title, 16777215, 16711926, 73, 6, 95, 30, 0, 3);
   }

   private static void setDefaultStats(BattleUnit unit) {
      // Example: luck 6 gives 10. Luck 0 or 1 gives 0, raised to 1 so the count is never zero from
      // this term.
      int base = unit.luck * 5 / 3;
      if (base <= 0) {
         base = 1;
      }

      if (unit.team == 4) {
         base *= 3;
      }

      // staminaBonus is a percentage added to 100 and truncated before multiplying. Example: base
      // 10, bonus 20, multiplier 2 gives 12 * 2 = 24.
      int count = (base * (gameState.staminaBonus + 100) / 100) * levelMultiplier;
      unit.spareZ = -1;
      unit.spawnCount = count;
      unit.visible = false;
      unit.showStatus(unit.spareZ, true);
   }

   public static void playAction(Unit unit, int action) {
      // gameState.leader must be non-null; the leader's action goes through gameState instead of
      // the unit directly.
      if (gameState.leader.equals(unit)) {
         gameState.setLeaderAction(action);
      } else {
         unit.setAction(action + 0, true);
      }

   }

   public static void showMessageIfDue(String text, int priority) {
      // Only messages whose priority reaches the current menuState are shown.
      if (priority >= menuState) {
         layoutDialog(text, priority, 0);
      }

   }

   public static void resetGame(boolean skipTip) {
      busy2 = true;
      if (!skipTip) {
         // A tip dialog opens only when nothing is focused.
         if (focusIndex == -1) {
            String[] tips = new String[]{"超级强化石可以100%强化成功。", "拥有三折卡，商店物品一律三折出售。", "至尊套装可以在道具商店里购买。", "1，3，7，9键为技能的快捷键。", "0键查看小地图。", "技能需要一段冷却时间，期间无法使用。", "主角技能很强大，注意使用。", "宝物可通过剧情和宝箱获得。", "集齐一类宝物会有附加奖励。", "小地图中白色框可通往相邻章节", "武器强化到10级，可获得终极攻击招式。"};
            currentTip = tips[clampInt(0, tips.length - 1)];
            DialogPanel.openTitledDialog("三国演义", currentTip, 5, 20, 230, 300, 11534202, false);
         }

         setBackground(22);
      } else {
         DialogPanel.reset();
      }

      if (skipTip) {
         idleTicks = 0;
      }

      fadeDirection = skipTip ? 0 : 1;
      busy2 = true;
      stepIndex = 0;
      if (drawFlag) {
         fadeMode = clampInt(0, 4);
      }

      // -1 skips the lookup; any other fadeMode must be a valid barWidths index.
      if (fadeMode != -1) {
         lineHeight = barWidths[fadeMode];
      }

   }

   /**
    * Expects 24 shorts: 12 cooldowns, then 12 damage values. Shorter data stops at the first
    * missing value, keeping those already read.
    */
   private static void applyMapSetup(byte[] data) {
      try {
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(buffer);

         for(int i = 0; i < 12; ++i) {
            gameState.skillCooldown[i] = in.readShort();
         }

         for(int i = 0; i < 12; ++i) {
            gameState.skillDamage[i] = in.readShort();
         }

         in.close();
         buffer.close();
      } catch (IOException e) {
      }

   }

   /**
    * Records are five shorts: item index, slot code, value, extra, flag. The length must be a
    * multiple of 5.
    */
   private static void loadStageScript(short[] script) {
      int length = script.length;

      for(int i = 0; i < length; i += 5) {
         GameCanvas.gameState.selectedItemSlot = script[i];
         short slotCode = script[i + 1];
         short value = script[i + 2];
         short extra = script[i + 3];
         // The slot code splits by thousands: 2005 gives (2, 5).
         GameCanvas.gameState.setItemSlot(slotCode / 1000, slotCode % 1000);
         GameCanvas.gameState.itemList[script[i]].setValue(value);
         GameCanvas.gameState.itemList[script[i]].setExtra(extra);
         GameCanvas.gameState.itemList[script[i]].setFlag((byte)script[i + 4]);
      }

   }

   /**
    * Edges are inclusive, so a zero width still matches x == left.
    */
   private static boolean inRange(int x, int y, int left, int top, int width, int height) {
      return x - left >= 0 && x - left <= width && y - top >= 0 && y - top <= height;
   }

   /**
    * Compares with equals, and every entry must be a Combatant or the cast throws.
    */
   private boolean containsMarker(Combatant target) {
      for(int i = 0; i < this.entries.size(); ++i) {
         if (((Combatant)this.entries.elementAt(i)).equals(target)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Null or disabled units never collide. Region values are left, top, right, bottom offsets from
    * the unit's position.
    */
   private static boolean collides(Unit first, Unit second) {
      boolean result = false;
      if (first != null && second != null) {
         if (!first.disabled && !second.disabled) {
            // These static buffers are shared and overwritten on every call.
            short[] firstRegion = gridA;
            short[] secondRegion = gridB;
            System.arraycopy(first.actions.getFrameRegion(first.frameId), 0, firstRegion, 0, firstRegion.length);
            System.arraycopy(second.actions.getFrameRegion(second.frameId), 0, secondRegion, 0, secondRegion.length);
            short[] firstTopLeft = collisionA1;
            setPoint(firstTopLeft, first.posX + firstRegion[0], first.posY + firstRegion[1]);
            short[] firstBottomRight = collisionA2;
            setPoint(firstBottomRight, first.posX + firstRegion[2], first.posY + firstRegion[3]);
            short[] secondTopLeft = boundsA;
            setPoint(secondTopLeft, second.posX + secondRegion[0], second.posY + secondRegion[1]);
            short[] secondBottomRight = boundsB;
            setPoint(secondBottomRight, second.posX + secondRegion[2], second.posY + secondRegion[3]);
            result = rectsOverlap(firstTopLeft, firstBottomRight, secondTopLeft, secondBottomRight);
         }

         return result;
      } else {
         return result;
      }
   }
}
