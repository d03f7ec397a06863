package unnamed;
import com.SmsPay;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {
   public static DialogPanel painter;
   public static GameCanvas instance;
   public static int battleCode;
   private static int gaugeStatus;
   public static int cameraX;
   public static int cameraY;
   private static byte[] savedBufferB;
   private static int mapWidth;
   private static int mapRows;
   private static int tileMapSize;
   public static PlayerState gameState;
   private static int lastPlayerY;
   public static short keyLast1;
   public static short keyLast2;
   public static short keyLast3;
   public static short keyLast4;
   public static boolean keyHeld;
   public static int foundCount;
   public static short[] foundX;
   public static int MODE_NONE = 0;
   public static int MODE_MOVE = 1;
   public static int MODE_MENU = 2;
   public static boolean gameOver = false;
   public static final GameFont font;
   public static String[] cityNames;
   public static int attackBonus;
   public static int armyCount;
   public static int cameraMax;
   public static boolean lootMenuShown;
   public static boolean fieldMenuShown;
   public static boolean firstFieldOnly;
   public static int[] configCounts;
   public static boolean[] configFlags;
   public static boolean bypassItemLimit;
   public static int[] keyMap;
   public static boolean battleLocked;
   public static boolean exitRequested;
   public static boolean exitStarted;
   public static int fadeLevel;
   /**
    * Free distance in pixels ahead of the player's leading edge, set by updateScene. fadeLevel is
    * the farthest it looks.
    */
   public static int dragStrength;
   public static boolean forceEnd;
   private static final byte[] barWidths;
   public static boolean busy2;
   public static boolean busy;
   public static boolean inputLocked;
   private static boolean eventFlag;
   private static int[] cursorSlots;
   /**
    * Scratch arrays for updateScene, overwritten on every call.
    */
   public static short[] gridA;
   public static short[] gridB;
   public static short[] collisionA1;
   public static short[] collisionA2;
   public static short[] boundsA;
   public static short[] boundsB;
   public byte activeCount;
   private int frameCounter2;
   private boolean canInteract = true;
   public MainScreen activeScene;

   // Finds the free distance ahead of the player in its facing direction,
   // stopping at blocked map cells (value 1) and at other solid units.
   private static void updateScene() {
      // The frame box goes into shared scratch arrays, so this method must not be reentered.
      // Offsets 0 and 1 are the min corner and 2 and 3 the max corner, and the box must hold at
      // least gridA.length values.
      short[] gridA = GameCanvas.gridA;
      System.arraycopy(gameState.currentSprite.actions.getFrameBox(gameState.currentSprite.frameId)
         , 0, gridA, 0, gridA.length);
      short[] gridB = GameCanvas.gridB;
      short[] collisionA1 = GameCanvas.collisionA1;
      short[] collisionA2 = GameCanvas.collisionA2;
      short[] boundsA = GameCanvas.boundsA;
      short[] boundsB = GameCanvas.boundsB;
      lastPlayerY = gameState.currentSprite.posY;
      // Facing 2 looks toward smaller x, 3 toward larger x, 0 toward smaller y and 1 toward larger
      // y. Any other value leaves dragStrength and foundCount unchanged. The look-ahead is at most
      // fadeLevel pixels and is clamped to the map, whose cells are 16 pixels square with blocked
      // cells marked 1 in savedBufferB.
      if (gameState.facing == 2) {
         int px = gameState.posX + gridA[0];
         int py = gameState.posY + gridA[3];
         int limitX = gameState.posX + gridA[0] - fadeLevel;
         int posY = gameState.posY;
         int limitY = gridA[1] + posY;
         if (limitX < 0) {
            limitX = 0;
         }

         int minCellX = limitX / 16;
         int minCellY = limitY / 16;
         int cellX = px / 16;
         // An edge lying exactly on a cell boundary belongs to the lower cell, so py = 32 starts
         // the scan in row 1, not row 2. Every exclusive far edge below uses the same rule.
         int cellY = py % 16 == 0 ? py / 16 - 1 : py / 16;
         int hit = 0;

         for (; cellX >= minCellX; cellX--) {
            for (int j = cellY; j >= minCellY; j--) {
               if (savedBufferB[mapWidth * j + cellX] == 1) {
                  // The limit snaps to the near side of the first blocked cell. Example: posX 100,
                  // gridA[0] -8 and fadeLevel 40 give px 92 and a scan of columns 5 down to 3. A
                  // blocked cell in column 4 sets limitX to 80, so dragStrength becomes 12.
                  limitX = (cellX + 1) * 16;
                  hit = 1;
                  break;
               }
            }

            if (hit == 1) {
               break;
            }
         }

         // Every other enabled unit with an aura is tested against the swept strip. For each hit
         // the unit's edge facing the player is recorded. The nearest one replaces the map limit
         // only when it is closer.
         foundCount = 0;

         for (int k = 0; k < Unit.unitCount; k++) {
            Unit unit = Unit.units[k];
            if (!unit.disabled && unit.hasAura && !unit.equals(gameState.currentSprite)) {
               System.arraycopy(unit.actions.getFrameBox(unit.frameId), 0, gridB, 0, gridB.length);
               setPoint(collisionA1, limitX, limitY);
               setPoint(collisionA2, px, py);
               setPoint(boundsA, unit.posX + gridB[0], unit.posY + gridB[1]);
               setPoint(boundsB, unit.posX + gridB[2], unit.posY + gridB[3]);
               if (!boundsA.equals(boundsB)) {
                  boolean result = rectsOverlap(collisionA1, collisionA2, boundsA, boundsB);
                  if (result == true) {
                     // foundX must have room for every unit that can overlap, up to Unit.unitCount
                     // entries.
                     foundX[foundCount] = (short)(unit.posX + gridB[2]);
                     foundCount++;
                  }
               }
            }
         }

         int dist = px - limitX;

         for (int m = 0; m < foundCount; m++) {
            short result = foundX[m];
            int ds = Math.abs(result - px);
            if (ds < dist) {
               dist = ds;
               limitX = result;
            }
         }

         dragStrength = px - limitX;
      } else if (gameState.facing == 3) {
         int px = gameState.posX + gridA[2];
         int py = gameState.posY + gridA[1];
         int limitX = gameState.posX + gridA[2] + fadeLevel;
         int posY = gameState.posY;
         int limitY = gridA[3] + posY;
         if (limitX > mapWidth * 16) {
            limitX = mapWidth * 16;
         }

         int minCellX = limitX % 16 == 0 ? limitX / 16 - 1 : limitX / 16;
         int minCellY = limitY % 16 == 0 ? limitY / 16 - 1 : limitY / 16;
         int cellX = px % 16 == 0 ? px / 16 - 1 : px / 16;
         int cellY = py / 16;
         int hit = 0;

         for (; cellX <= minCellX; cellX++) {
            for (int j = cellY; j <= minCellY; j++) {
               if (savedBufferB[mapWidth * j + cellX] == 1) {
                  limitX = cellX * 16;
                  hit = 1;
                  break;
               }
            }

            if (hit == 1) {
               break;
            }
         }

         foundCount = 0;

         for (int k = 0; k < Unit.unitCount; k++) {
            Unit unit = Unit.units[k];
            if (!unit.disabled && unit.hasAura && !unit.equals(gameState.currentSprite)) {
               System.arraycopy(unit.actions.getFrameBox(unit.frameId), 0, gridB, 0, gridB.length);
               setPoint(collisionA1, px, py);
               setPoint(collisionA2, limitX, limitY);
               setPoint(boundsA, unit.posX + gridB[0], unit.posY + gridB[1]);
               setPoint(boundsB, unit.posX + gridB[2], unit.posY + gridB[3]);
               if (!boundsA.equals(boundsB)) {
                  boolean result = rectsOverlap(collisionA1, collisionA2, boundsA, boundsB);
                  if (result == true) {
                     foundX[foundCount] = (short)(unit.posX + gridB[0]);
                     foundCount++;
                  }
               }
            }
         }

         int dist = limitX - px;

         for (int m = 0; m < foundCount; m++) {
            short result = foundX[m];
            int ds = Math.abs(result - px);
            if (ds < dist) {
               dist = ds;
               limitX = result;
            }
         }

         dragStrength = limitX - px;
      } else if (gameState.facing == 0) {
         int px = gameState.posX + gridA[2];
         int py = gameState.posY + gridA[1];
         int qx = gameState.posX + gridA[0];
         int posY = gameState.posY;
         int limitY = gridA[1] + posY - fadeLevel;
         if (limitY < 0) {
            limitY = 0;
         }

         int minCellX = qx / 16;
         int minCellY = limitY / 16;
         int cellX = px % 16 == 0 ? px / 16 - 1 : px / 16;
         int cellY = py / 16;
         int hit = 0;

         for (; cellY >= minCellY; cellY--) {
            for (int j = cellX; j >= minCellX; j--) {
               if (savedBufferB[mapWidth * cellY + j] == 1) {
                  limitY = (cellY + 1) * 16;
                  hit = 1;
                  break;
               }
            }

            if (hit == 1) {
               break;
            }
         }

         foundCount = 0;

         for (int k = 0; k < Unit.unitCount; k++) {
            Unit unit = Unit.units[k];
            if (!unit.disabled && unit.hasAura && !unit.equals(gameState.currentSprite)) {
               System.arraycopy(unit.actions.getFrameBox(unit.frameId), 0, gridB, 0, gridB.length);
               setPoint(collisionA1, qx, limitY);
               setPoint(collisionA2, px, py);
               setPoint(boundsA, unit.posX + gridB[0], unit.posY + gridB[1]);
               setPoint(boundsB, unit.posX + gridB[2], unit.posY + gridB[3]);
               if (!boundsA.equals(boundsB)) {
                  boolean result = rectsOverlap(collisionA1, collisionA2, boundsA, boundsB);
                  if (result == true) {
                     foundX[foundCount] = (short)(unit.posY + gridB[3]);
                     foundCount++;
                  }
               }
            }
         }

         int dist = py - limitY;

         for (int m = 0; m < foundCount; m++) {
            short result = foundX[m];
            int ds = Math.abs(result - py);
            if (ds < dist) {
               dist = ds;
               limitY = result;
            }
         }

         dragStrength = py - limitY;
      } else if (gameState.facing == 1) {
         int px = gameState.posX + gridA[0];
         int py = gameState.posY + gridA[3];
         int qx = gameState.posX + gridA[2];
         int posY = gameState.posY;
         int limitY = gridA[3] + posY + fadeLevel;
         if (limitY > mapRows * 16) {
            limitY = mapRows * 16;
         }

         int minCellX = qx % 16 == 0 ? qx / 16 - 1 : qx / 16;
         int minCellY = limitY % 16 == 0 ? limitY / 16 - 1 : limitY / 16;
         int cellX = px / 16;
         int cellY = py % 16 == 0 ? py / 16 - 1 : py / 16;
         int hit = 0;

         for (; cellY <= minCellY; cellY++) {
            for (int j = cellX; j <= minCellX; j++) {
               if (savedBufferB[mapWidth * cellY + j] == 1) {
                  limitY = cellY * 16;
                  hit = 1;
                  break;
               }
            }

            if (hit == 1) {
               break;
            }
         }

         foundCount = 0;

         for (int k = 0; k < Unit.unitCount; k++) {
            Unit unit = Unit.units[k];
            if (!unit.disabled && unit.hasAura && !unit.equals(gameState.currentSprite)) {
               System.arraycopy(unit.actions.getFrameBox(unit.frameId), 0, gridB, 0, gridB.length);
               setPoint(collisionA1, px, py);
               setPoint(collisionA2, qx, limitY);
               setPoint(boundsA, unit.posX + gridB[0], unit.posY + gridB[1]);
               setPoint(boundsB, unit.posX + gridB[2], unit.posY + gridB[3]);
               if (!boundsA.equals(boundsB)) {
                  boolean result = rectsOverlap(collisionA1, collisionA2, boundsA, boundsB);
                  if (result == true) {
                     foundX[foundCount] = (short)(unit.posY + gridB[1]);
                     foundCount++;
                  }
               }
            }
         }

         int dist = limitY - py;

         for (int m = 0; m < foundCount; m++) {
            short result = foundX[m];
            int ds = Math.abs(result - py);
            if (ds < dist) {
               dist = ds;
               limitY = result;
            }
         }

         dragStrength = limitY - py;
      }
   }

   private static void triggerVisibleObjects() {
      // Does nothing until rewardTable is set.
      if (PlayerState.rewardTable != null) {
         for (int i = 0; i < Unit.selectableCount; i++) {
            Unit unit = Unit.units[Unit.selectableIds[i]];
            if (isMountedUnit(unit)) {
               // Every rewardTable row whose column 3 equals this unit's params[1] is flagged, so
               // several rows can match one unit.
               for (int j = 0; j < PlayerState.rewardTable.length; j++) {
                  if (PlayerState.rewardTable[j][3] == unit.params[1]) {
                     setTileFlag(unit, j, 0);
                  }
               }
            }
         }
      }
   }

   public static void updateWorldObjects() {
      for (int u = 0; u < Unit.selectableCount; u++) {
         Unit unit = Unit.units[Unit.selectableIds[u]];
         if (isMountedUnit(unit) && unit.frames != null) {
            for (int f = 0; f < getFrameCount(unit); f++) {
               byte rewardIndex = unit.frames[f][0];
               short rewardA = PlayerState.rewardTable[rewardIndex][0];
               short rewardB = PlayerState.rewardTable[rewardIndex][1];
               // Column 0 of a frame row indexes rewardTable and column 1 is recomputed on every
               // pass. The row is removed once reward A is active. It is set to 3 while a required
               // reward B is not active, set to 1 while A has not been collected, and left at 0
               // otherwise.
               unit.frames[f][1] = 0;
               if (rewardB != -1 && gameState.activeCount(rewardB) < 0 || gameState.activeCount(rewardA) >= 0) {
                  if (gameState.activeCount(rewardA) >= 0) {
                     int count = getFrameCount(unit);
                     if (count == 1 && f == 0) {
                        // The last remaining row clears the table to null rather than leaving an
                        // empty array.
                        unit.frames = null;
                     } else {
                        // drop entry f and shrink the table by one row
                        int[] sizes = new int[]{count - 1, 2};
                        byte[][] rebuilt = (byte[][])Array.newInstance(byte.class, sizes);
                        // arraycopy within one array behaves as if it went through a temporary
                        // copy, so shifting rows f + 1 onward down by one is correct although the
                        // ranges overlap. Only the first count - 1 rows then go into the new
                        // table, and the row arrays are shared rather than copied.
                        System.arraycopy(unit.frames, f + 1, unit.frames, f, count - f - 1);
                        System.arraycopy(unit.frames, 0, rebuilt, 0, rebuilt.length);
                        unit.frames = null;
                        unit.frames = rebuilt;
                     }
                  } else {
                     unit.frames[f][1] = 3;
                  }
               } else if (gameState.findCollectedId(rewardA) < 0) {
                  unit.frames[f][1] = 1;
               }
            }
         }
      }

      for (int q = 0; q < gameState.questCount; q++) {
         if (gameState.quests[q].active) {
            int questTarget = gameState.quests[q].targetId;
            // unit stays null when no mounted selectable unit matches the quest target, and
            // setTileFlag is then called with null.
            Unit unit = null;

            for (int w = 0; w < Unit.selectableCount; w++) {
               unit = Unit.units[Unit.selectableIds[w]];
               if (isMountedUnit(unit) && questTarget == unit.params[1]) {
                  break;
               }

               unit = null;
            }

            setTileFlag(unit, gameState.quests[q].tileIndex, 2);
         }
      }
   }

   /**
    * Runs the touch and confirm events of on-screen selectable units, with params[0] selecting the
    * event type. Starting a script breaks out of the loop, so the remaining units wait for the
    * next call. Nothing runs while busy2 is set or the forge scene is shown.
    */
   private void processObjectEvents() {
      if (!busy2 && !MainScreen.inForgeScene) {
         int blocked = 0;

         for (int u = 0; u < Unit.selectableCount; u++) {
            Unit unit = Unit.units[Unit.selectableIds[u]];
            if (unit.onScreen) {
               if (unit.params[0] == 0) {
                  if (checkCellOverlap(gameState.currentSprite, unit, 0)
                     && (unit.params[3] == -1 || gameState.activeCount(unit.params[3]) >= 0)) {
                     // Type 0 fires on contact without a key and is disarmed before the script
                     // check, so it never fires twice, even when the script is skipped.
                     unit.params[0] = -1;
                     if (gameState.activeCount(PlayerState.shiftedId(unit.params[1])) < 0) {
                        PlayerState.lastChapter = unit.params[1];
                        gameState.resumeDirection = gameState.getActiveDirection();
                        showTurnHint();
                        battleLocked = false;
                        switchScript(0, PlayerState.lastChapter);
                        break;
                     }
                  }
               } else if (unit.params[0] == 2 && !unit.disabled) {
                  if (!consumeKey(keyMap[4]) && !consumeKey(65536)) {
                     continue;
                  }

                  boolean result = checkCellOverlap(gameState.currentSprite, unit, 0);
                  if (result != true) {
                     continue;
                  }

                  short code = unit.params[3];
                  // Item codes pack kind * 1000 + id, so 5017 is kind 5, id 17. serializeSlots
                  // writes the same packing.
                  int kind = code / 1000;
                  int id = code % 1000;
                  if (unit.kind2 == 16 && unit.actionId != 9) {
                     if (kind == 5) {
                        if ((id == 8 || id == 16 || id == 17) && !bypassItemLimit) {
                           PromoDialog.showPurchase();
                        } else {
                           unit.setAction(9, true);
                           unit.loop = false;
                           unit.disabled = true;
                           showDialog(new StringBuffer().append("你获得宝物:").append(ItemNames.nameOf(code)).
                              toString(), 2);
                           PlayerState.addTreasure(code);

                           // Every config entry holding this code is flagged, not only the first.
                           for (int k = 0; k < configCounts.length; k++) {
                              if (configCounts[k] == code) {
                                 configFlags[k] = true;
                              }
                           }
                        }
                     } else if (code == 7) {
                        gameState.gainItem(kind, id, 1);
                     }
                  }

                  if (gameState.activeCount(PlayerState.shiftedId(unit.params[1])) < 0) {
                     PlayerState.lastChapter = unit.params[1];
                     gameState.resumeDirection = gameState.getActiveDirection();
                     showTurnHint();
                     battleLocked = false;
                     switchScript(0, PlayerState.lastChapter);
                     break;
                  }
               } else if (unit.params[0] == 1) {
                  boolean result = checkCellOverlap(gameState.currentSprite, unit, 1);
                  if (result != true) {
                     continue;
                  }

                  // Opening the chapter needs a confirm key, unlocked input, no bypassItem and the
                  // battle script loaded. Otherwise, unless input is locked or busy is set, the
                  // chapter name is only shown as a notice.
                  if ((consumeKey(keyMap[4]) || consumeKey(65536))
                     && !inputLocked
                     && !gameState.bypassItem
                     && isScriptLoaded(battleCode)) {
                     PlayerState.chapterIndex = unit.params[1];
                     if (unit.frames == null) {
                        PlayerState.startChapter();
                     } else {
                        // With frames present the chapter is not started here. Instead the active
                        // cells are collected and this unit becomes the target.
                        collectActiveCells(unit.frames);
                        gameState.targetSprite = unit;
                        gameState.resumeDirection = gameState.getActiveDirection();
                     }
                  } else if (!inputLocked && !busy) {
                     eventFlag = true;
                     PlayerState.chapterIndex = unit.params[1];
                     showNotice(PlayerState.currentChapterName());
                  }
               } else {
                  if (unit.params[0] == 3 && !unit.disabled) {
                     if (!checkCellOverlap(gameState.currentSprite, unit, 0)) {
                        continue;
                     }

                     if (canInteract) {
                        fieldMenuShown = true;
                        String[] options;
                        if (firstFieldOnly) {
                           options = new String[1];
                           System.arraycopy(cityNames, 0, options, 0, 1);
                        } else {
                           // The list takes attackBonus names starting at cityNames[1], and index
                           // 0 is used only in first-field mode. cityNames therefore needs
                           // attackBonus + 1 entries.
                           options = new String[attackBonus];
                           System.arraycopy(cityNames, 1, options, 0, attackBonus);
                        }

                        if (activeScene == null) {
                           activeScene = new MainScreen();
                        }

                        activeScene.attachResources();
                        DialogPanel.openListDialog("`sH请选择战场", options, 156, 18, false);
                        blocked = 1;
                        continue;
                     }
                  } else {
                     if (unit.params[0] == 40 && !unit.disabled) {
                        if (!checkCellOverlap(gameState.currentSprite, unit, 0)) {
                           continue;
                        }

                        if (canInteract) {
                           if (unit.kind2 == 53) {
                              short slot = unit.params[2];
                              refreshHelper();
                              lootMenuShown = true;
                              ((MainScreen)activeScene).onLoot(unit, slot, true);
                              PromoDialog.selectTarget(unit, slot);
                              blocked = 1;
                              continue;
                           }

                           if (canInteract && unit.kind2 == 16) {
                              short slot = unit.params[2];
                              refreshHelper();
                              lootMenuShown = true;
                              ((MainScreen)activeScene).onLoot(unit, slot, false);
                              blocked = 1;
                              continue;
                           }
                        }

                        blocked = 1;
                        continue;
                     }

                     if (unit.params[0] == 4) {
                        if (!consumeKey(keyMap[4]) && !consumeKey(65536)) {
                           continue;
                        }

                        boolean result = checkCellOverlap(gameState.currentSprite, unit, 0);
                        // Setting params[0] to -1 once the quest step is accepted retires this
                        // unit from further events.
                        if (result == true && unit.params[0] == 4 && gameState.applyQuestProgress(unit.params[1], 1) == 1) {
                           unit.params[0] = -1;
                           unit.setAction(0, true);
                           unit.loop = false;
                        }
                        continue;
                     }

                     if (unit.params[0] == 6 && !unit.disabled) {
                        boolean result = checkCellOverlap(gameState.currentSprite, unit, 0);
                        if (result == true) {
                           if (forceEnd) {
                              continue;
                           }

                           // The exit data is latched into keyLast1 to keyLast4 and keyHeld for a
                           // later step. While forceEnd is set, standing on the exit does nothing.
                           setCamera(cameraX, cameraY, cameraMax, false);
                           gameState.setFacing(unit.params[4]);
                           resetGame(false);
                           exitRequested = true;
                           keyLast1 = unit.params[1];
                           keyLast2 = unit.params[2];
                           keyLast3 = unit.params[3];
                           keyLast4 = unit.params[5];
                           keyHeld = unit.hasShield;
                           exitStarted = false;
                        }
                        continue;
                     }

                     if (unit.params[0] == 17 && !unit.disabled) {
                        boolean result = checkCellOverlap(gameState.currentSprite, unit, 0);
                        if (result == true) {
                           // params[2] is a latch. 0 means armed, 1 means the switch already
                           // toggled and stays put until the player steps off, and -1 only ever
                           // turns action 0 into 1.
                           if (unit.params[2] == 0) {
                              if (unit.kind2 == 37 && unit.actionId == 0) {
                                 unit.setAction(1, true);
                              } else if (unit.kind2 == 37 && unit.actionId == 1) {
                                 unit.setAction(0, true);
                              }

                              unit.params[2] = 1;
                           } else if (unit.params[2] == -1 && unit.kind2 == 37 && unit.actionId == 0) {
                              unit.setAction(1, true);
                           }
                        } else if (unit.params[2] == 1) {
                           unit.params[2] = 0;
                        }
                        continue;
                     }

                     continue;
                  }

                  blocked = 1;
               }
            }
         }

         // canInteract drops for the next pass whenever the player stands on a menu or loot unit,
         // whether or not a menu opened. A menu therefore opens once on arrival, and again only
         // after a pass with no such overlap.
         if (blocked != 0) {
            canInteract = false;
         } else {
            canInteract = true;
         }
      }
   }

   // Occupied item slots: index followed by four values each.
   private static byte[] serializeSlots() {
      byte[] bytes = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         int itemSlotsUsed = gameState.countItemSlots();
         int count = PlayerState.itemSlotCount - itemSlotsUsed;

         for (int s = 0; s < 3; s++) {
            if (gameState.itemList[s] == null) {
               count--;
            }
         }

         // The header counts shorts, five per slot, so four slots give 20. It must equal five
         // times the number of non-null slots the loop below writes, or a reader will misparse the
         // stream.
         out.writeInt(count * 5);

         for (int s = 0; s < PlayerState.itemSlotCount; s++) {
            if (gameState.itemList[s] != null) {
               out.writeShort(s);
               // writeShort keeps only the low 16 bits, so a packed code above 32767 reads back
               // negative through readShort.
               out.writeShort(gameState.itemList[s].kind * 1000 + gameState.itemList[s].id);
               out.writeShort(gameState.itemList[s].level);
               out.writeShort(gameState.itemList[s].count);
               out.writeShort(gameState.itemList[s].bonus);
            }
         }

         byte[] ret = byteStream.toByteArray();
         bytes = ret;
      } catch (Exception e) {
      }

      return bytes;
   }

   private static byte[] serializeStats() {
      ByteArrayOutputStream byteStream = null;

      try {
         byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);

         // Cooldowns come first, then damages, with no length prefix, so the reader must already
         // know both array lengths.
         for (int i = 0; i < gameState.skillCooldown.length; i++) {
            out.writeShort(gameState.skillCooldown[i]);
         }

         for (int i = 0; i < gameState.skillDamage.length; i++) {
            out.writeShort(gameState.skillDamage[i]);
         }
      } catch (IOException e) {
      }

      // On IOException the bytes written so far are returned.
      return byteStream.toByteArray();
   }

   private static byte[] serializeInventory() {
      byte[] bytes;
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // A count prefix is followed by one short per id. Ids outside the short range lose their
         // high bits.
         out.writeInt(gameState.idCount);

         for (int i = 0; i < gameState.idCount; i++) {
            out.writeShort(gameState.collectedIds[i]);
         }

         bytes = byteStream.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         bytes = null;
      }

      return bytes;
   }
}
