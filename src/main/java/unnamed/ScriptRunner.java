/*
 * Executes one script command at a time for a GameCanvas. The command is chosen by hookIndex, and
 * its argument words are read from the ScriptData entry at pc. Each command reads its arguments
 * and changes shared static state on GameCanvas, PlayerState, Unit and GameCanvas.gameState. Most
 * commands then call popArgs with the number of words they used so the script can move on, while
 * the query commands store a result with setReturnValue instead. Commands that must wait call
 * deactivate to pause the script, or startTimer to delay it. The static autoAdvance carries a
 * decision from command 43 to the next command 13.
 */
package unnamed;

public final class ScriptRunner {
  /**
   * Used only for the instance calls openStateScript, introImage and resetIdle; everything else
   * goes through GameCanvas statics.
   */
  public GameCanvas game;
  /**
   * Supplies argument words and return slots, and pauses or delays the script, always addressed by
   * the command position passed in.
   */
  public ScriptData script;
  public boolean assigned;
  public String hookName;
  public int threadFilter;
  /**
   * Set this before calling runCommand. Value 32, and any value outside 0 to 45, runs nothing.
   */
  public int hookIndex = -1;
  
  /**
   * Holds 46 entries, indices 0 to 45, the same span as the opcodes handled in runCommand.
   */
  public static final String[] hookIds = {
      "h01", "h02", "h03", "h04", "h05", "h06", "h07",
      "h08", "h09", "h10", "h11", "h12", "h13", "h14", "h15",
      "h16", "h17", "h18", "h19", "h20", "h21", "h22", "h23",
      "h24", "h25", "h26", "h27", "h28", "h29", "h30",
      "h31", "h32", "h33", "h34", "h35", "h36", "h37",
      "h38", "h39", "h40", "h41", "h42", "h43", "h44",
      "h45", "h46"
  };
  
  /**
   * Static, so it is shared by every runner. Command 43 clears it when lastScriptArg is negative.
   * Command 13 reads it, and sets it back to true whenever it does not re-enable the deputy
   * sprite.
   */
  public static boolean autoAdvance = true;
  
  public ScriptRunner(GameCanvas canvas, ScriptData scriptData) {
    this.game = canvas;
    this.script = scriptData;
  }
  
  /**
   * readInt and readString are used by runCommand, while the two private reward helpers call
   * script directly.
   */
  private int readInt(int idx, int argIdx) {
    return script.getIntArg(idx, argIdx);
  }
  
  private String readString(int idx, int argIdx) {
    return script.getStringArg(idx, argIdx);
  }
  
  /**
   * Argument layout is the flag, a count n, then n triples of id, enemy id and type, so 2 + 3n
   * words in all. A flag of 0 goes to setQuestData; any other flag goes to setQuestArrays for
   * PlayerState.lastChapter. A negative count makes the array allocation throw
   * NegativeArraySizeException.
   */
  private void updateParty(int argStart) {
    int targetFlag = script.getIntArg(argStart, 0);
    int memberCount = script.getIntArg(argStart, 1);
    
    int[] ids = new int[memberCount];
    int[] enemyIds = new int[memberCount];
    int[] types = new int[memberCount];
    int[] effects = new int[memberCount];

    for (int i = 0; i < memberCount; i++) {
      ids[i] = script.getIntArg(argStart, 2 + i * 3);
      enemyIds[i] = script.getIntArg(argStart, 2 + i * 3 + 1);
      types[i] = script.getIntArg(argStart, 2 + i * 3 + 2);
      // Effects are never read from the script, so every entry passed on is 0.
      effects[i] = 0;
    }
    
    if (targetFlag == 0) {
      GameCanvas.gameState.setQuestData(ids, enemyIds, types, effects);
    } else {
      GameCanvas.gameState.setQuestArrays(PlayerState.lastChapter, ids, enemyIds, types, effects);
    }
    
    // For n = 2 the words at 0 to 7 are used, so 8 words are popped.
    int endOffset = 2 + memberCount * 3;
    script.popArgs(argStart, endOffset);
  }
  
  /**
   * Argument layout is the flag, a count n, then n entries of two words (type, value), except type
   * 2, which takes a third word for quantity. A flag of 0 records quest rewards without a message;
   * other flags apply the rewards now and build a notice. Example: n = 2 with entries (0, 50) and
   * (2, 1005, 3) moves offset from 2 to 4 to 7, so 7 words are popped. An unknown type uses two
   * words and has no effect.
   */
  private void grantRewards(int argStart) {
    int targetFlag = script.getIntArg(argStart, 0);
    int rewardCount = script.getIntArg(argStart, 1);
    // Collects one segment per announced reward, each ending in "|"; it stays empty when nothing
    // is announced.
    String messageBuffer = "";
    int offset = 2;
    
    for (int i = 0; i < rewardCount; i++) {
      int rewardType = script.getIntArg(argStart, offset++);
      int value = script.getIntArg(argStart, offset++);
      
      switch (rewardType) {
        case 0:
          if (targetFlag == 0) {
            GameCanvas.gameState.setQuestGold(value);
          } else {
            GameCanvas.gameState.gainGold(value);
            messageBuffer = messageBuffer + "\u91d1\u94b1  +" + value + "|";
          }
          break;
        // For type 1, a flag other than 0 or 1 uses the two words and does nothing.
        case 1:
          if (targetFlag == 0) {
            GameCanvas.gameState.setQuestExp(value);
          } else if (targetFlag == 1) {
            // The notice shows the value returned by gainExp, which may differ from the requested
            // value.
            int expGained = GameCanvas.gameState.gainExp(value);
            messageBuffer = messageBuffer + "\u7ecf\u9a8c  +" + expGained + "|";
          }
          break;
        // Types 3 and 4 add text whatever the flag is, so they can trigger the notice even with
        // flag 0.
        case 3:
          PlayerState.findItemIndex(value);
          String weaponName = BattleData.gemName(value);
          messageBuffer = messageBuffer + weaponName + "\u5175\u5668\u8c31 x 1|";
          break;
        case 4:
          PlayerState.findItemIndex(value);
          String tacticName = BattleData.gemName(value);
          messageBuffer = messageBuffer + tacticName + " |";
          break;
        case 2:
          // The code packs category and type: 1005 gives category 1 and type 5.
          int itemCategory = value / 1000;
          int itemType = value % 1000;
          // Only type 2 uses a third word, and offset must advance here so the later entries are
          // read from the right place.
          int quantity = script.getIntArg(argStart, offset++);
          
          if (targetFlag == 0) {
            GameCanvas.gameState.addRewardItem(itemCategory, itemType, quantity);
          } else {
            String itemName = BattleData.itemName(itemCategory, itemType);
            // When countFreeSlots() is not positive, the item is neither queued nor announced.
            if (GameCanvas.gameState.countFreeSlots() > 0) {
              if (quantity == 1) {
                messageBuffer = messageBuffer + itemName + "|";
              } else {
                messageBuffer = messageBuffer + itemName + " x" + quantity + "|";
              }
              int[] rewardData = {itemCategory, itemType, quantity};
              PlayerState.pendingItems.addElement(rewardData);
            }
          }
          break;
      }
    }
    
    // With flag 0 only types 3 and 4 add text, so quest-only rewards skip the notice and do not
    // pause the script.
    if (!messageBuffer.equals("")) {
      GameCanvas.showMessageIfDue("\u83b7\u5f97|" + messageBuffer, 2);
      // The script is paused until the notice is dismissed (GameCanvas.dismissMessageOnKey resumes it);
      // without a notice it goes on.
      script.deactivate(argStart);
    }
    
    // offset now equals 2 plus the words used by each entry, which is what popArgs must skip.
    script.popArgs(argStart, offset);
  }
  
  /**
   * Executes one script command. The opcode comes from the public hookIndex field, not from pc; pc only
   * identifies the command whose argument words are read, written and skipped. The default hookIndex
   * of -1 matches no case, so nothing runs. Each case must pass popArgs the exact number of argument
   * words it uses, or the following command is decoded from the wrong position.
   */
  public final void runCommand(int pc) {
    switch (hookIndex) {
      case 0: {
        // A negative lookup result is reported to the script as 0.
        int questResult = GameCanvas.gameState.findQuestValue(PlayerState.lastChapter);
        if (questResult < 0) {
          questResult = 0;
        }
        script.setReturnValue(pc, 0, questResult);
        break;
      }
      case 1:
        // Reports 0 while lootOpen is set and 1 otherwise; cases 2 and 34 set lootOpen.
        script.setReturnValue(pc, 0, (GameCanvas.lootOpen ? 0 : 1));
        break;
      case 4:
        script.setReturnValue(pc, 0, PlayerState.speakerIndex);
        break;
      case 16: {
        int questId = GameCanvas.gameState.findQuestIndex(PlayerState.lastChapter);
        boolean isActive = GameCanvas.gameState.isQuestActive(questId);
        script.setReturnValue(pc, 0, (isActive ? 1 : 0));
        break;
      }
      case 37: {
        // Unlike the other queries, this one reads an input from word 0 and writes its result to
        // word 1.
        int unitIdx = readInt(pc, 0);
        int itemId = PlayerState.shiftedId(unitIdx);
        int itemIdx = GameCanvas.gameState.findItemIndex(itemId);
        boolean hasItem = itemIdx >= 0;
        script.setReturnValue(pc, 1, (hasItem ? 1 : 0));
        break;
      }
      case 36: {
        script.setReturnValue(pc, 0, GameCanvas.gameState.luck);
        break;
      }
      case 43: {
        // A negative lastScriptArg both reports 0 and clears autoAdvance, so the next command 13
        // leaves the deputy sprite disabled.
        if (GameCanvas.lastScriptArg < 0) {
          autoAdvance = false;
        }
        boolean result = GameCanvas.lastScriptArg >= 0;
        script.setReturnValue(pc, 0, (result ? 1 : 0));
        break;
      }
      case 27: {
        int newState = readInt(pc, 0);
        // currentState is changed before openStateScript(0) is called, so that call already sees
        // the new state.
        GameCanvas.currentState = newState;
        game.openStateScript(0);
        GameCanvas.menuOpen = false;
        script.popArgs(pc, 1);
        break;
      }
      case 29: {
        int ignoredValue = readInt(pc, 0);
        String text = readString(pc, 1);
        // Both words are skipped, but the only change is resetting choiceIndex to -1.
        GameCanvas.choiceIndex = -1;
        script.popArgs(pc, 2);
        break;
      }
      case 39: {
        GameCanvas.resetSelection();
        script.popArgs(pc, 0);
        break;
      }
      case 33: {
        int paramA = readInt(pc, 0);
        int idx = readInt(pc, 1);
        int paramC = readInt(pc, 2);
        int paramD = readInt(pc, 3);
        script.popArgs(pc, 4);
        break;
      }
      case 30: {
        int target = readInt(pc, 0);
        int value = readInt(pc, 1);
        GameCanvas.gameState.applyQuestProgress(target, value);
        script.popArgs(pc, 2);
        break;
      }
      case 38: {
        int unused = readInt(pc, 0);
        // The argument word is skipped without use; only the image load happens.
        game.introImage = GameCanvas.loadImage("/chibi.png");
        script.popArgs(pc, 1);
        break;
      }
      case 24: {
        int flag = readInt(pc, 0);
        // The frame count is set to 4 for every flag; a flag of 1 also sets cell 6 and pauses the
        // script.
        GameCanvas.setFrameCount(4);
        if (flag == 1) {
          GameCanvas.activeCell = 6;
          GameCanvas.dialogOpen = false;
          script.deactivate(pc);
        }
        script.popArgs(pc, 1);
        break;
      }
      case 22: {
        int targetIdx = readInt(pc, 0);
        int actionType = readInt(pc, 1);
        int sourceIdx = readInt(pc, 2);
        int extraParam = readInt(pc, 3);
        int finishFlag = readInt(pc, 4);
        
        // targetIdx indexes Unit.units directly, so a value out of range throws
        // ArrayIndexOutOfBoundsException.
        Unit targetUnit = Unit.units[targetIdx];
        GameCanvas.targetIndex = targetIdx;
        
        // actionType 4 snaps to unit extraParam's position. Type 2 treats sourceIdx and extraParam
        // as x and y. Type 3 only disables the unit. Any other value plays action sourceIdx. When
        // the unit has a combatant, its position is set through the combatant rather than posX/posY.
        if (actionType == 4) {
          if (targetUnit.combatant != null) {
            targetUnit.combatant.setPosition(Unit.units[extraParam].posX, Unit.units[extraParam].posY);
          } else {
            targetUnit.posX = Unit.units[extraParam].posX;
            targetUnit.posY = Unit.units[extraParam].posY;
          }
          targetUnit.actionDone = true;
        } else if (actionType == 3) {
          targetUnit.disabled = true;
          targetUnit.actionDone = true;
        } else if (actionType == 2) {
          if (targetUnit.combatant != null) {
            targetUnit.combatant.setPosition(sourceIdx, extraParam);
          } else {
            targetUnit.posX = sourceIdx;
            targetUnit.posY = extraParam;
          }
          targetUnit.actionDone = true;
        } else {
          targetUnit.setAction(sourceIdx, true);
        }
        
        // These steps run for every action type: loop is cleared, screen 9 is set and the active
        // cell becomes 4.
        targetUnit.loop = false;
        GameCanvas.setScreen(9);
        GameCanvas.activeCell = 4;
        // A finish flag of 1 pauses the script until the unit's action ends. Otherwise the script
        // goes on.
        if (finishFlag == 1) {
          GameCanvas.dialogOpen = false;
          script.deactivate(pc);
        }
        script.popArgs(pc, 5);
        break;
      }
      case 21: {
        int delay = readInt(pc, 0);
        // The word is scaled by 100, so a delay of 5 starts a timer of 500.
        script.startTimer(pc, delay * 100);
        script.popArgs(pc, 1);
        break;
      }
      case 6: {
        String questId = readString(pc, 0);
        String name = readString(pc, 1);
        int silent = readInt(pc, 2);
        // silent only reaches createQuest as a boolean; the notice is shown and the script paused
        // whatever its value.
        GameCanvas.gameState.createQuest(PlayerState.lastChapter, questId, name, silent != 0);
        GameCanvas.showMessageIfDue("任务|" + questId + "", 3);
        script.deactivate(pc);
        script.popArgs(pc, 3);
        break;
      }
      case 15:
        updateParty(pc);
        break;
      case 11: {
        int unitIdx = readInt(pc, 0);
        int param = readInt(pc, 1);
        Unit unit = Unit.units[unitIdx];
        // A nonzero param is passed as true in the third argument of focusOn.
        GameCanvas.focusOn(unit, true, param != 0);
        script.popArgs(pc, 2);
        break;
      }
      case 35: {
        int index = readInt(pc, 0);
        GameCanvas.autoSave2 = false;
        // Focus always returns to unit 0, whatever the argument is.
        GameCanvas.focusOn(Unit.units[0], true, false);
        GameCanvas.activeCell = 1;
        GameCanvas.dialogOpen = false;
        script.deactivate(pc);
        script.popArgs(pc, 1);
        break;
      }
      case 23: {
        int showEffect = readInt(pc, 0);
        // A value of 1 locks the screen, starts a transition and pauses the script. Any other
        // value unlocks it and waits 2000.
        if (showEffect == 1) {
          GameCanvas.screenLocked = true;
          GameCanvas.dialogOpen = false;
          GameCanvas.startTransition(true);
          game.resetIdle();
          script.deactivate(pc);
        } else {
          GameCanvas.screenLocked = false;
          GameCanvas.startTransition(false);
          script.startTimer(pc, 2000);
        }
        script.popArgs(pc, 1);
        break;
      }
      case 28: {
        int unitIdx = readInt(pc, 0);
        // The argument is passed through shiftedId before it is stored. updateWorldObjects follows
        // this change, as it does in cases 8, 9 and 13.
        int equipId = PlayerState.shiftedId(unitIdx);
        GameCanvas.gameState.addCollectedId(equipId);
        GameCanvas.updateWorldObjects();
        script.popArgs(pc, 1);
        break;
      }
      case 20: {
        int unitIdx = readInt(pc, 0);
        int useTarget = readInt(pc, 1);
        int targetX = readInt(pc, 2);
        int targetY = readInt(pc, 3);
        int param1 = readInt(pc, 4);
        int param2 = readInt(pc, 5);
        int param3 = readInt(pc, 6);
        int targetId = readInt(pc, 7);
        
        Unit unit = Unit.units[unitIdx];
        int unitX = unit.posX;
        int unitY = unit.posY;
        
        // param1 is used twice: as the camera speed here and as moveData[2] below. The camera
        // follows only when useTarget is 1.
        if (useTarget == 1) {
          GameCanvas.setCameraSpeed(param1);
          // Unit 0 is focused with true as the second argument, every other unit with false.
          if (unitIdx == 0) {
            GameCanvas.focusOn(unit, true, true);
          } else {
            GameCanvas.focusOn(unit, false, true);
          }
        }
        
        // moveData is rebuilt each time. Slots 0 and 1 hold the destination, slot 2 holds param1
        // and slot 3 holds param2.
        unit.moveData = null;
        unit.moveData = new int[4];
        
        // A target of (0, 0) means: move to the position of unit targetId
        int dirX;
        int dirY;
        // Example: a target of (0, 0) with targetId 3 copies the destination from Unit.units[3]. A
        // literal destination of (0, 0) therefore cannot be requested.
        if (targetX == 0 && targetY == 0) {
          dirX = unit.moveData[0] = Unit.units[targetId].posX;
          dirY = unit.moveData[1] = Unit.units[targetId].posY;
        } else {
          unit.moveData[0] = targetX;
          unit.moveData[1] = targetY;
          dirX = targetX;
          dirY = targetY;
        }
        
        int facing;
        int dx = dirX - unitX;
        int dy = dirY - unitY;
        // When getDirection returns a negative value, param3 supplies the facing instead.
        facing = GameCanvas.getDirection(dx, dy);
        if (facing < 0) {
          facing = param3;
        }
        
        unit.moveData[2] = param1;
        unit.moveData[3] = param2;
        GameCanvas.faceUnit(unit, facing);
        GameCanvas.addMovingUnit(unit);
        // The unit is re-enabled and looped here, undoing an earlier disable from cases 19 or 22.
        unit.loop = true;
        unit.disabled = false;
        GameCanvas.activeCell = 2;
        // param2 == 1 also pauses the script until the moves end.
        if (param2 == 1) {
          GameCanvas.dialogOpen = false;
          script.deactivate(pc);
        }
        script.popArgs(pc, 8);
        break;
      }
      case 18: {
        int effectType = readInt(pc, 0);
        int effectValue = readInt(pc, 1);
        if (effectType == 0) {
          GameCanvas.screenEffect = effectValue;
        } else if (effectType == 1) {
          GameCanvas.screenEffect = effectValue;
        }
        // effectPending is cleared whatever effectType is.
        GameCanvas.effectPending = false;
        script.popArgs(pc, 2);
        break;
      }
      case 8: {
        GameCanvas.gameState.collectQuestReward();
        GameCanvas.updateWorldObjects();
        script.popArgs(pc, 0);
        break;
      }
      case 9: {
        GameCanvas.gameState.addQuest(readInt(pc, 0));
        GameCanvas.updateWorldObjects();
        script.popArgs(pc, 1);
        break;
      }
      case 41: {
        int itemCode = readInt(pc, 0);
        int quantity = readInt(pc, 1);
        // The same packing as in grantRewards is used: 2010 gives category 2 and type 10.
        int category = itemCode / 1000;
        int type = itemCode % 1000;
        GameCanvas.gameState.addItemCount(category, type, 1, quantity, -1);
        // The item at slot 0 is fetched first, then slot selectedItemSlot - 3 is set to 0 and
        // given that item. Bonuses are refreshed last, here and in case 40.
        BattleData item = GameCanvas.gameState.getItemAt2(0);
        GameCanvas.gameState.setItemAt(GameCanvas.gameState.selectedItemSlot - 3, 0);
        GameCanvas.gameState.putItem(item, GameCanvas.gameState.selectedItemSlot - 3);
        GameCanvas.gameState.refreshBonuses();
        script.popArgs(pc, 2);
        break;
      }
      case 40: {
        GameCanvas.gameState.removeItemSlot(0);
        GameCanvas.gameState.refreshBonuses();
        script.popArgs(pc, 0);
        break;
      }
      case 44: {
        int category = readInt(pc, 0);
        int slot = readInt(pc, 1);
        int state = readInt(pc, 2);
        // A negative category skips setSlotState, but all three words are still popped.
        if (category >= 0) {
          SubGeneral.setSlotState(category, slot, state);
        }
        script.popArgs(pc, 3);
        break;
      }
      case 3: {
        int flag = readInt(pc, 0);
        GameCanvas.dialogWaiting = flag != 0;
        script.popArgs(pc, 1);
        break;
      }
      case 14: {
        String nextStage = readString(pc, 0);
        GameCanvas.gameState.questTitle = nextStage;
        script.popArgs(pc, 1);
        break;
      }
      case 17:
        grantRewards(pc);
        break;
      case 13: {
        int unaryFlag = readInt(pc, 0);
        if (unaryFlag == 1) {
          // A flag of 1 marks the current chapter's shifted id as collected before the camera and
          // screen are reset.
          GameCanvas.gameState.addCollectedId(PlayerState.shiftedId(PlayerState.lastChapter));
          GameCanvas.updateWorldObjects();
        }
        GameCanvas.autoSave2 = true;
        GameCanvas.setCameraSpeed(GameCanvas.gameState.pace);
        GameCanvas.centerCamera();
        GameCanvas.setScreen(4);
        // The deputy sprite, disabled by case 12, comes back only when the deputy is deployed, a
        // sub-general is selected and autoAdvance holds. Otherwise autoAdvance is set to true, so
        // a false value from case 43 lasts only until this command.
        if (PlayerState.deputyDeployed && SubGeneral.selectedIndex >= 0 && autoAdvance) {
          GameCanvas.heroes[1].getSprite().disabled = false;
        } else {
          autoAdvance = true;
        }
        script.popArgs(pc, 1);
        break;
      }
      case 5: {
        int value = readInt(pc, 0);
        GameCanvas.gameState.setQuestValue(PlayerState.lastChapter, value);
        script.popArgs(pc, 1);
        break;
      }
      case 10: {
        int spriteIdx = readInt(pc, 0);
        int useMode = readInt(pc, 1);
        
        // A useMode of 1000 targets currentSprite. Below 1000 it is a unit index that also becomes
        // targetSprite, for example 3 selects Unit.units[3]. Above 1000 the earlier targetSprite
        // is reused. A negative useMode throws an index exception.
        if (useMode == 1000) {
          GameCanvas.gameState.currentSprite.partnerIndex = (short)spriteIdx;
          GameCanvas.dialogF.setAction(spriteIdx, true);
        } else if (useMode < 1000) {
          Unit targetUnit = Unit.units[useMode];
          targetUnit.partnerIndex = (short)spriteIdx;
          GameCanvas.dialogF.setAction(spriteIdx, true);
          GameCanvas.gameState.targetSprite = targetUnit;
        } else {
          GameCanvas.gameState.targetSprite.partnerIndex = (short)spriteIdx;
          GameCanvas.dialogF.setAction(spriteIdx, true);
        }
        
        GameCanvas.dialogOpen = false;
        GameCanvas.activeCell = 0;
        script.deactivate(pc);
        script.popArgs(pc, 2);
        break;
      }
      case 45: {
        GameCanvas.buyConfirm = true;
        GameCanvas.startTransition(false);
        script.popArgs(pc, 0);
        break;
      }
      case 25: {
        int countFlag = readInt(pc, 0);
        // This local mode holds the second argument. The opcode being dispatched is unaffected.
        int mode = readInt(pc, 1);
        GameCanvas.resetTimer(countFlag);
        if (mode == 1) {
          GameCanvas.activeCell = 5;
          GameCanvas.dialogOpen = false;
          script.deactivate(pc);
        }
        script.popArgs(pc, 2);
        break;
      }
      case 42: {
        int target = readInt(pc, 0);
        int amount = readInt(pc, 1);
        PromoDialog.openSmsPrompt(target, amount);
        script.popArgs(pc, 2);
        break;
      }
      case 7: {
        // An id that is empty after trimming is passed to updateQuest as null.
        String questId = readString(pc, 0).trim();
        String hint = readString(pc, 1);
        int flag = readInt(pc, 2);
        
        String type;
        if (questId.equals("")) {
          type = null;
        } else {
          type = questId;
        }
        
        GameCanvas.gameState.updateQuest(PlayerState.lastChapter, type, hint, flag != 0);
        script.popArgs(pc, 3);
        break;
      }
      case 26: {
        int rowInc = readInt(pc, 0);
        int colInc = readInt(pc, 1);
        int lastRow = readInt(pc, 2);
        int lastCol = readInt(pc, 3);
        int reverse = readInt(pc, 4);
        int fastFlag = readInt(pc, 5);
        int targetIdx = readInt(pc, 6);
        // The words map as follows: 0 to exitStage, 1 to exitX, 2 to exitY, 3 to exitAutoUse, 4 to
        // setFacing, 5 to sceneOverride and flagEx, and 6 to exitMusic, where 1000 is stored as
        // -1.
        if (targetIdx == 1000) {
          targetIdx = -1;
        }
        GameCanvas.gameState.setFacing(reverse);
        if (fastFlag == 1) {
          GameCanvas.sceneOverride = true;
        }
        GameCanvas.startTransition(false);
        GameCanvas.exitRequested = true;
        GameCanvas.exitStage = (short)rowInc;
        GameCanvas.exitX = (short)colInc;
        GameCanvas.exitY = (short)lastRow;
        GameCanvas.exitMusic = (short)targetIdx;
        GameCanvas.exitAutoUse = lastCol != 0;
        GameCanvas.flagEx = fastFlag != 0;
        script.deactivate(pc);
        script.popArgs(pc, 7);
        break;
      }
      case 2: {
        GameCanvas.slideOffset = -102;
        int unitIdx = readInt(pc, 0);
        String msg = readString(pc, 1);
        GameCanvas.lootOpen = true;
        GameCanvas.dialogWaiting = true;
        // A unitIdx of 1000 opens the dialog with no name and portrait -1. Any other value sets
        // speakerIndex first, before npcName and npcPortrait are called.
        if (unitIdx == 1000) {
          DialogPanel.openImageDialog(null, msg, -1);
        } else {
          PlayerState.speakerIndex = unitIdx;
          DialogPanel.openImageDialog(PlayerState.npcName(), msg, PlayerState.npcPortrait());
        }
        script.popArgs(pc, 2);
        break;
      }
      case 34: {
        String text = readString(pc, 0);
        GameCanvas.slideOffset = -102;
        GameCanvas.lootOpen = true;
        GameCanvas.dialogWaiting = true;
        // fadeStep2 grows by one for each status dialog opened.
        GameCanvas.fadeStep2 += 1;
        DialogPanel.openStatusDialog(text, 100);
        script.popArgs(pc, 1);
        break;
      }
      case 19: {
        int targetIdx = readInt(pc, 0);
        int state = readInt(pc, 1);
        Unit unit = Unit.units[targetIdx];
        // State 0 disables the unit; any other value enables it.
        if (state == 0) {
          unit.disabled = true;
        } else {
          unit.disabled = false;
        }
        script.popArgs(pc, 2);
        break;
      }
      case 12: {
        // The deputy sprite disabled here stays off until a later command 13 re-enables it.
        script.startTimer(pc, 100);
        if (PlayerState.deputyDeployed && GameCanvas.heroes[1] != null) {
          GameCanvas.heroes[1].getSprite().disabled = true;
        }
        GameCanvas.setScreen(9);
        script.popArgs(pc, 0);
        break;
      }
      case 31: {
        int targetIdx = readInt(pc, 0);
        int targetX = readInt(pc, 1);
        int targetY = readInt(pc, 2);
        int duration = readInt(pc, 3);
        
        // A targetIdx of 1000 takes literal coordinates, and any other value takes that unit's
        // position. Both subtract 120 and 150: a unit at (200, 300) sends the camera to (80, 150).
        if (targetIdx == 1000) {
          GameCanvas.autoSave2 = false;
          GameCanvas.setCamera(targetX - 120, targetY - 150, duration, false);
        } else {
          GameCanvas.autoSave2 = false;
          Unit targetUnit = Unit.units[targetIdx];
          GameCanvas.setCamera(targetUnit.posX - 120, targetUnit.posY - 150, duration, false);
        }
        
        GameCanvas.activeCell = 1;
        GameCanvas.dialogOpen = false;
        script.deactivate(pc);
        script.popArgs(pc, 4);
        break;
      }
    }
  }
}
