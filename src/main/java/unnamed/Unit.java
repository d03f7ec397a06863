/*
 * Loads a stage's map units from the resource "/sc.hy" into the static units table and keeps them
 * animated, culled and drawn each frame. loadStage seeks the stage record, reads the map id and
 * layer mask, then readUnits builds every slot, applies saved progress to trigger units and
 * collects their slots into selectableIds. linkActions must run afterwards to attach each unit's
 * Assets, which advanceFrame and the draw methods rely on. updateUnits, update and drawSorted then
 * run per frame, and releaseAll clears the static tables and the related PlayerState and
 * GameCanvas slots.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class Unit extends Entity {
	public byte lives = 4;

	/**
	 * Read from the stage record by loadStage.
	 */
	public static long layerMask;

	/**
	 * Slot in GameCanvas.actors of an attached battle unit, or -1 for none.
	 */
	public short monsterIndex = -1;

	public boolean skipDraw = false;

	public Assets actions;

	public short typeId;

	public byte[][] properties;

	public int[] moveData;

	/**
	 * When 0 or more, drawSorted plays GameCanvas.dialogF above this unit until its action
	 * finishes.
	 */
	public short partnerIndex = -1;

	public boolean hasHit = false;

	/**
	 * -1 means idle, -2 disables the unit when its action ends, and a positive value is a lifetime
	 * in frameTime units counted from startTime.
	 */
	public long timer = -1L;

	public long startTime;

	public int posX;

	public int posY;

	public boolean onScreen;

	public short actionId;

	public short frameIndex;

	public short frameId;

	public short frameTick;

	public boolean actionDone;

	public byte facing = 0;

	/**
	 * When false, advanceFrame holds the last part instead of wrapping.
	 */
	public boolean loop = true;

	public short spriteKey;

	public Combatant combatant;

	public short[] params;

	public boolean hasAura;

	public boolean hasShield;

	public boolean solid;

	public boolean disabled;

	public boolean fixed;

	public boolean hasTrigger;

	public byte priority;

	public static byte mapId;

	public short index;

	public short boundLeft;

	public short boundTop;

	public short boundRight;

	public short boundBottom;

	public boolean flipX;

	public boolean flipY;

	public static short unitCount;

	public static Unit[] units;

	public static short unitLimit;

	public static Unit[] deadUnits;

	/**
	 * Layer passed to drawFrameSet for every unit; partner drawing uses -1 instead.
	 */
	public static int layer = 1;

	/**
	 * Slots of all units with hasTrigger, in increasing slot order.
	 */
	public static short[] selectableIds;

	public static short selectableCount;

	/**
	 * spriteCapacity becomes 0, so updateUnits visits no slot until the next load.
	 */
	public static void releaseAll() {
		unitCount = 0;
		units = null;
		deadUnits = null;
		selectableCount = 0;
		selectableIds = null;
		PlayerState.playerSlot = 0;
		PlayerState.firstEnemySlot = 0;
		PlayerState.spawnSlot = 0;
		PlayerState.spriteCapacity = 0;
		PlayerState.leaderSlot = 0;
		GameCanvas.foundX = null;
		GameCanvas.foundCount = 0;
	}

	public static void loadStage(int stageIndex) {
		try {
			DataInputStream dis = new DataInputStream(MIDPHelper.o("/sc.hy"));
			// Positions the stream at this stage's record before its fields are read in a fixed
			// order.
			GameCanvas.readTableEntry(dis, stageIndex);
			mapId = GameCanvas.readByte(dis);
			layerMask = GameCanvas.readLong(dis);
			readUnits(dis);
			dis.close();
		} catch (Exception e) {}
	}

	private static void readUnits(DataInputStream dis) throws IOException {
		// the unit at this index is not read from the stream but set up by initDefault()
		int defaultIndex = unitCount = GameCanvas.readCompactShort(dis);
		// With startLevel 0, defaultIndex equals unitCount and no slot is set up by initDefault. Any
		// slots past defaultIndex are still read from the stream.
		unitCount = (short) (unitCount + PlayerState.startLevel);
		units = new Unit[unitCount];
		deadUnits = new Unit[unitCount];
		GameCanvas.foundX = new short[unitCount];
		// These three slots start at the end of the table, so updateUnits walks every slot.
		PlayerState.firstEnemySlot = unitCount;
		PlayerState.spawnSlot = unitCount;
		PlayerState.spriteCapacity = unitCount;
		short[] selectableIndices = new short[unitCount];
		selectableCount = 0;
		for (int i = 0; i < unitCount; i++) {
			Unit unit = units[i] = new Unit();
			unit.index = (short) i;
			if (i == defaultIndex) {
				unit.initDefault();
			} else {
				// Record layout: sprite key, type, action, flags, position, four bounds and a
				// parameter block.
				unit.spriteKey = (short) GameCanvas.readUnsignedByte(dis);
				unit.typeId = (short) GameCanvas.readUnsignedByte(dis);
				unit.actionId = GameCanvas.readCompactShort(dis);
				// If several records match, the last one read sets the slot.
				if (unit.typeId == 43) {
					PlayerState.playerSlot = unit.index;
				}
				if (unit.spriteKey == 39) {
					PlayerState.leaderSlot = unit.index;
				}
				// one bit per boolean property
				short flags = GameCanvas.readCompactShort(dis);
				unit.flipX = (flags & 0x1) != 0;
				unit.flipY = (flags & 0x2) != 0;
				unit.hasShield = (flags & 0x4) != 0;
				unit.hasAura = (flags & 0x8) != 0;
				unit.solid = (flags & 0x10) != 0;
				unit.disabled = (flags & 0x20) != 0;
				unit.fixed = (flags & 0x40) != 0;
				unit.hasTrigger = (flags & 0x80) != 0;
				unit.priority = 3;
				unit.posX = GameCanvas.readShort(dis);
				unit.posY = GameCanvas.readShort(dis);
				// Bounds are offsets from posX and posY, as update adds them to the position.
				unit.boundLeft = GameCanvas.readShort(dis);
				unit.boundTop = GameCanvas.readShort(dis);
				unit.boundRight = GameCanvas.readShort(dis);
				unit.boundBottom = GameCanvas.readShort(dis);
				// byte length of the parameter block, two bytes per parameter
				int paramBytes = GameCanvas.readUnsignedByte(dis);
				if (paramBytes > 0) {
					// For example, 6 bytes give 3 parameters.
					int paramCount = paramBytes >> 1;
					unit.params = new short[paramCount];
					for (int p = 0; p < paramCount; p++) {
						unit.params[p] = GameCanvas.readShort(dis);
					}
				} else {
					// paramBytes is 0 here, so nothing is skipped and params stays null.
					dis.skip(paramBytes);
				}
			}
			// A first slot whose first parameter is 1000 asks for a scene, with the second
			// parameter as the exit music.
			if (i == 0 && unit.params != null && unit.params[0] == 1000) {
				GameCanvas.sceneRequested = true;
				GameCanvas.exitMusic = unit.params[1];
			}
			if (unit.hasTrigger) {
				if (unit.params != null) {
					// Type 40 becomes enabled when the item in params[1] is collected; the drop
					// check runs second, so a drop of -1 in params[2] disables it even then.
					if (unit.params[0] == 40) {
						if (unit.params[1] >= 0 && GameCanvas.gameState.findCollectedId(PlayerState.shiftedId(unit.params[1])) >= 0) {
							unit.disabled = false;
						}
						if (unit.params[2] >= 0 && BattleData.drops[unit.params[2]] == -1) {
							unit.disabled = true;
						}
					}
					// Type 2 stays disabled once the treasure id in params[3] is marked taken.
					if (unit.params[0] == 2) {
						for (int c = 0; c < GameCanvas.treasureIds.length; c++) {
							if (GameCanvas.treasureIds[c] == unit.params[3] && GameCanvas.treasureTaken[c]) {
								unit.disabled = true;
							}
						}
					}
					if (unit.params[0] == 17) {
						unit.kind = 2;
					} else {
						// Type 6 flips its loaded disabled flag when the item in params[6] is
						// collected.
						if (unit.params[0] == 6) {
							if (unit.params[6] >= 0 && GameCanvas.gameState.findCollectedId(PlayerState.shiftedId(unit.params[6])) >= 0) {
								unit.disabled = !unit.disabled;
							}
						}
					}
				}
				// Every trigger unit is added, whether or not it has params or is disabled.
				selectableIndices[selectableCount++] = (short) i;
			}
		}
		// Trims the scratch array to the number of trigger units found.
		selectableIds = new short[selectableCount];
		System.arraycopy(selectableIndices, 0, selectableIds, 0, selectableCount);
	}

	@Override
	public final void drawImmediate(Graphics g, int cameraX, int cameraY) {
		// Screen position is world position minus camera.
		actions.drawFrameSet(true, layer, g, posX - cameraX + 0, posY - cameraY + 0, flipX, flipY, frameId, facing, true);
	}

	/**
	 * Draws the given frame at screen coordinates with facing 0; sx is not used.
	 */
	public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int sx) {
		actions.drawFrameSet(true, layer, g, x, y, flipX, flipY, frame, 0, false);
	}

	@Override
	public final void drawSorted(Graphics g, int cameraX, int cameraY) {
		if (!skipDraw) {
			drawImmediate(g, cameraX, cameraY);
		}
		// The game state's own drawing is layered over the unit it currently points at.
		if (GameCanvas.gameState != null && equals(GameCanvas.gameState.currentSprite)) {
			GameCanvas.gameState.draw(g, cameraX, cameraY);
		}
		if (monsterIndex >= 0) {
			BattleUnit monster = GameCanvas.actors[monsterIndex];
			monster.draw(g, cameraX, cameraY);
			// On screen 4 a hidden monster actor is also drawn through drawAnimated.
			if (monster.actor.skipDraw && GameCanvas.currentScreen == 4) {
				monster.drawAnimated(g, cameraX, cameraY);
			}
		}
		if (partnerIndex >= 0) {
			Unit partner = GameCanvas.dialogF;
			// The partner is drawn 3 pixels right of this unit, at its top bound.
			partner.actions.drawFrameSet(true, -1, g, posX - cameraX + 3 + 0, posY - cameraY + boundTop + 0, partner.flipX, partner.flipY, partner.frameId, 0, true);
			if (GameCanvas.canAct() && GameCanvas.isNotPaused()) {
				partner.advanceFrame();
			}
			// Clearing partnerIndex before running the pending script makes the script wait until
			// the partner's action has played out.
			if (partner.actionDone) {
				partnerIndex = -1;
				GameCanvas.runPendingScript();
			}
		}
	}

	@Override
	public final int getSortKey() {
		return posY;
	}

	public final int frameValueAt(int offset) {
		// Returns the part that is offset steps ahead, or the current frameId past the end; with
		// frameIndex 2 and 4 parts, offset 1 gives part 3 and offset 2 gives frameId.
		return frameIndex + offset < actions.getPartCount(actionId) ? actions.getPartIndex(actionId, frameIndex + offset) : frameId;
	}

	/**
	 * Disabled units count as on screen only when skipDraw is set; with posX 100 and bounds -8..8
	 * the unit spans 92..108, inside a camera at x 0.
	 */
	@Override
	public final void update(int cameraX, int cameraY) {
		// visible when the bounds overlap the 240x300 view
		this.onScreen = (disabled == false || skipDraw) && posX + boundRight >= cameraX && posX + boundLeft <= cameraX + 240 && posY + boundBottom >= cameraY && posY + boundTop <= cameraY + 300;
	}

	/**
	 * Without forces, asking for the running action keeps its current part and tick.
	 */
	public final void setAction(int actId, boolean forces) {
		if (forces || actionId != actId) {
			actionId = (short) actId;
			frameIndex = 0;
			frameId = (short) actions.getPartIndex(actionId, 0);
			frameTick = 0;
			actionDone = false;
		}
	}

	public final void advanceFrame() {
		// frameTick counts calls, and each part lasts getPartDuration calls.
		if (++frameTick >= actions.getPartDuration(actionId, frameIndex)) {
			// Each new part clears hasHit.
			hasHit = false;
			// With 3 parts, frameIndex reaches 3; looping wraps to 0, otherwise it steps back to 2
			// and stays there.
			if (++frameIndex >= actions.getPartCount(actionId)) {
				actionDone = true;
				if (loop) {
					frameIndex = 0;
				} else {
					--frameIndex;
				}
				if (timer == -2L) {
					timer = -1L;
					disabled = true;
				}
			}
			frameId = (short) actions.getPartIndex(actionId, frameIndex);
			frameTick = 0;
			// Checked only at part changes; with startTime 1000 and timer 500, the unit is
			// disabled at the first part change after frameTime passes 1500.
			if (timer > 0L && timer < GameCanvas.frameTime - startTime) {
				loop = false;
				timer = -1L;
				disabled = true;
			}
		}
	}

	/**
	 * Fills the placeholder slot from the current sub general, or with zeros if there is none,
	 * starting disabled, solid and fixed at the origin with a box from -8 to 8 across and -32 to
	 * -8 down.
	 */
	public final void initDefault() {
		if (SubGeneral.getCurrent() != null) {
			spriteKey = (short) SubGeneral.getCurrent().spriteKey;
			typeId = (short) SubGeneral.getCurrent().portraitId;
		} else {
			typeId = (short) (spriteKey = 0);
		}
		actionId = 5;
		flipX = (flipY = false);
		hasShield = true;
		hasAura = false;
		fixed = disabled = (solid = true);
		hasTrigger = false;
		priority = 3;
		posX = (posY = 0);
		boundLeft = -8;
		boundTop = -32;
		boundRight = 8;
		boundBottom = -8;
	}

	@Override
	public final void remove() {
		if (hasTrigger && !solid) {
			onScreen = true;
		}
	}

	@Override
	public final boolean isVisible() {
		return onScreen;
	}

	/**
	 * Shares the Assets reference and copies type, flags, kind, position and bounds; animation
	 * state, flips, params, priority and index are left as they were.
	 */
	public final void copyFrom(Unit source) {
		actions = source.actions;
		typeId = source.typeId;
		hasShield = source.hasShield;
		hasAura = source.hasAura;
		solid = source.solid;
		disabled = source.disabled;
		fixed = source.fixed;
		hasTrigger = source.hasTrigger;
		kind = source.kind;
		posX = source.posX;
		posY = source.posY;
		boundLeft = source.boundLeft;
		boundTop = source.boundTop;
		boundRight = source.boundRight;
		boundBottom = source.boundBottom;
	}

	/**
	 * This must run after readUnits. Each typeId has to be a valid index into Assets.layers.
	 */
	public static void linkActions() {
		for (int i = 0; i < unitCount; i++) {
			units[i].actions = Assets.layers[units[i].typeId];
		}
	}

	/**
	 * Runs only while GameCanvas.canAct(); units of kind 5 or disabled units are skipped. An
	 * attached monster's linked object and animation advance with the unit, and the monster is
	 * hidden once animDone is set.
	 */
	public static void updateUnits() {
		if (GameCanvas.canAct()) {
			for (int i = 0; i < PlayerState.spriteCapacity; i++) {
				Unit unit = units[i];
				if (unit != null) {
					if (unit.kind != 5) {
						if (!unit.disabled) {
							unit.advanceFrame();
							if (unit.monsterIndex >= 0) {
								BattleUnit m = GameCanvas.actors[unit.monsterIndex];
								if (m.linkedObject != null) {
									m.linkedObject.advanceFrame();
								}
								if (m.sprite != null && !m.hidden) {
									if (GameCanvas.canAct()) {
										m.advanceAnimation();
									}
									if (m.animDone) {
										m.hide();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final boolean isDepthSorted() {
		// Only solid units take part in depth sorting.
		return solid;
	}

}
