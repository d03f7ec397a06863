/*
 * Drives one battle unit through its bound Unit actor: choosing grid moves toward a home point or
 * a target, starting attacks and their projectiles, wandering by chance or along a waypoint graph,
 * counting down timers, and drawing its health bar, icon and overlay animation. GameCanvas calls
 * updateBehavior, stepTowardGoal or engageTarget each tick. Each of these ends in decide or a
 * direct GameCanvas.applyMove, and decide asks canvas.planMove for a packed step whose low 12 bits
 * are the distance. render swaps or re-animates the actor, and walkFrame, attackFrame and frameFor
 * turn a direction 0..3 into an action number. The static attackPending flag and target link
 * engageTarget to draw, which releases a deferred shot once the actor's animation has advanced;
 * the flag is shared by every instance.
 */
package unnamed;

import java.util.Vector;

public final class BattleUnit extends Combatant {
   public static int defaultAnimationId() {
      return 0;
   }

   /**
    * Reads the second entry of actor.params as the icon number, or -1 when params is null; draw
    * subtracts 1 and remaps the result before drawing.
    */
   private int iconIndex() {
      return this.actor.params != null ? (int)this.actor.params[1] : -1;
   }

   /**
    * Half a body height above the actor's position. For example posY 100 with height 32 gives 84.
    * Projectiles spawned in engageTarget and draw start here.
    */
   private int labelY() {
      return this.actor.posY - (this.height >> 1);
   }

   /**
    * A negative count is reset to 0 rather than incremented, so from -1 the call gives 0 and from
    * 2 it gives 3. releaseSlot lowers it once per attack started, with no floor, and resetToSpawn
    * zeroes it.
    */
   public static void acquireSlot() {
      if (pendingReleases < 0) {
         pendingReleases = 0;
      } else {
         ++pendingReleases;
      }
   }

   private static void releaseSlot() {
      --pendingReleases;
   }

   /**
    * Static, so one counter is shared by all units.
    */
   private static int pendingReleases;
   public static int sessionCount = 0;
   /**
    * Set when a unit of sprite kind 18, 21, 12 or 10 starts an attack, and cleared by draw of a
    * unit of those kinds once its actor's frameIndex passes 1. Because it is static, any such unit
    * with a target can consume it.
    */
   public static boolean attackPending = false;
   public static boolean specialReady = false;
   /**
    * Set by applyBounds to boundBottom minus boundTop. It is used as the reach ahead in distanceTo
    * and as a vertical offset for projectiles, icons and overlays.
    */
   public int height;
   /**
    * 0 means walk along facing and 1 means wait; updateBehavior chooses it when it rethinks.
    */
   public int moveMode;
   public int expReward;
   /**
    * The Unit being moved and animated. bindActor links it back through its combatant field, and
    * render may replace it.
    */
   public Unit actor;
   /**
    * The Unit whose actions supply the overlay animation chosen by playAnimation.
    */
   public Unit sprite;
   /**
    * Base position. render copies it onto a newly bound actor, and moveByX and moveByY keep the
    * actor equal to it.
    */
   private short baseX;
   private short baseY;
   /**
    * Spawn point written by setSavedPosition and restored by resetToSpawn.
    */
   private short spawnX;
   private short spawnY;
   public int spriteType;
   public long lastCheck;
   public short baseDelay;
   /**
    * tickTimer counts timer down to 0. resetTimer refills it from delay, and resetDelay refills
    * delay from baseDelay.
    */
   public short delay;
   public short timer;
   /**
    * Left shift applied to an attack's total animation duration. For example duration 10 with
    * shift 1 gives a timer of 20.
    */
   public byte timerShift;
   /**
    * Attack reach. engageTarget halves or swaps these by moveType and facing before testing the
    * target offset.
    */
   public short rangeX;
   public short rangeY;
   /**
    * Used by canEngage outside mode 2: aggroRange is how near a target must be, and leashRange is
    * how far from savedX and savedY the unit may be before engaged is cleared.
    */
   public short aggroRange;
   public short leashRange;
   /**
    * Selects reach shaping in engageTarget: 0 halves the cross axis and 1 swaps the axes for
    * horizontal facings. With 2, getSprite returns linkedObject when it is set and enabled.
    */
   public byte moveType;
   /**
    * Timestamp shared by tryHeal, which stamps each heal, and by setTime and isTimedOut.
    */
   private long time;
   public boolean animDone;
   public boolean hidden;
   public short offsetX;
   public short offsetY;
   public short auxA;
   public short auxB;
   public short evasion;
   public short critChance;
   public short critDamage;
   /**
    * In follow mode, the time of the last snap to the followed point.
    */
   public long lastHitTime;
   /**
    * Set by attacks whose shot is released later in draw, and read there for the aim angle.
    */
   public Combatant target;
   public Combatant partner;
   public short accuracy;
   // GameCanvas's NPC handling: a finished turn, a guard that absorbs one hit, a projectile hit
   // already taken, and the trigger value of a linked NPC
   public boolean turnOver;
   public boolean guarding;
   public boolean hitByProjectile;
   public int triggerValue;
   public boolean cooldownActive;
   /**
    * State of decide. stepsLeft counts the remaining steps in pendingDir. forcedState -1 means use
    * the axis the caller passes, while 1 or 2 overrides it after a blocked step.
    */
   private int stepsLeft;
   private int pendingDir;
   private int forcedState;
   public Unit linkedObject;
   public short dropX;
   public short dropY;
   public short dropCode;
   public short initialAction;
   public short chargeRate;
   public short dropChance;
   public int pathLength;
   /**
    * One row per waypoint, each holding triples of direction, distance and next row; waypointIndex
    * selects the current row.
    */
   public short[][] waypoints;
   /**
    * Reach used by canEngage in mode 2, where the distance is measured one body height ahead.
    */
   public int sightRange;
   public short waypointIndex;
   /**
    * Home or goal point. stepTowardGoal heads for it, the leash is measured from it, getFollowX
    * and getFollowY report it, and waypoint legs overwrite it with their end point.
    */
   public short savedX;
   public short savedY;
   /**
    * Stored by setBounds and copied onto the actor by applyBounds.
    */
   public short boundLeft;
   public short boundTop;
   public short boundRight;
   public short boundBottom;
   /**
    * Overlay animation state: the frame set, the sequence id, the index into it, the part to draw
    * and the ticks spent on that part. advanceAnimation moves it along.
    */
   public Assets animation;
   public short animId;
   public short frame;
   public short frameTick;
   public short frameIndex;
   public boolean visible;
   public short presetDrop;
   /**
    * Seconds of lifetime left while the actor is marked skipDraw. tickLifetime lowers it, and
    * drawAnimated blinks once it is 5 or less.
    */
   public int spawnCount;
   public int lifeCount;
   public long lastLifeTick;
   /**
    * Blink period and countdown for drawAnimated.
    */
   public int fireRate;
   public int fireTimer;
   public boolean selected = false;
   public boolean timed = false;
   /**
    * Milliseconds before isTimedOut reports true; setTimeout scales its argument by 300.
    */
   public long timeout = 10000L;
   /**
    * Minimum gap between true results of checkInterval, measured from lastCheck.
    */
   public long minInterval = 1500L;
   public boolean locked = false;
   /**
    * Tier 4 makes chooseWait return 0 without turning and changes the health bar color.
    */
   public short tier = 2;
   /**
    * Team 4 blocks canAttackNow, allows the icon in draw and changes the health bar color.
    */
   public short team = -1;
   /**
    * Set by an attack so that the next resetTimer keeps the attack-length timer instead of
    * refilling from delay.
    */
   public boolean skipNextReset = false;
   /**
    * While true, canEngage accepts any distance. Outside mode 2 it is cleared once the unit is
    * past leashRange.
    */
   public boolean engaged = false;
   /**
    * -1 by default, which matches no case, so updateBehavior does nothing.
    */
   public byte behavior = -1;
   /**
    * False while an attack animation plays. engageTarget waits for getSprite().actionDone before
    * setting it back.
    */
   private boolean idle = true;
   public boolean commanded = false;
   public boolean canAttack = true;
   public boolean wasHit = false;
   public boolean disabled = false;
   public boolean controllable = true;
   public boolean movable = true;
   /**
    * When true, updateBehavior picks a new move or wait on its next call; it is set again when
    * pathLength runs out.
    */
   public boolean needsRethink = true;
   public boolean loopAnim = true;
   /**
    * Throttle for attack starts in engageTarget, in frameTime units: at most one new request per
    * requestInterval.
    */
   public long lastRequestTime = 0L;
   public int requestInterval = 2000;
   public int actionCount = 0;

   /**
    * A null unit leaves actor unset until render binds one. Methods that read actor need it bound
    * first.
    */
   public BattleUnit(Unit unit) {
      new Vector();
      if (unit != null) {
         this.bindActor(unit);
      }

      this.facing = 0;
   }

   /**
    * Axis 1 moves horizontally and 2 vertically, picking the sign from dx or dy; direction 0
    * lowers y, 1 raises it, 2 lowers x and 3 raises it. Axis 3 moves on both axes in one call, and
    * any other value only clears forcedState. While stepsLeft is positive the pending direction is
    * continued whatever axis is passed.
    */
   private void decide(GameCanvas canvas, int axis, int dx, int dy) {
      if (this.stepsLeft > 0) {
         int direction = this.pendingDir;
         // Continues the chosen direction, asking planMove for a step of actor.lives.
         this.finishStep(direction, canvas.planMove(this.actor, direction, this.actor.lives));
      } else {
         // a step shorter than the unit's speed means it is blocked, so it takes a detour
         switch(this.forcedState != -1 ? this.forcedState : axis) {
         // After a blocked horizontal step forcedState becomes 2, so once the detour's steps run
         // out the next choice is vertical even if the caller passes axis 1.
         case 1:
            if (dx > 0) {
               int step = canvas.planMove(this.actor, 3, this.actor.lives);
               // The low 12 bits hold the distance planMove allows. For example pace 4 with an
               // allowed distance of 1 counts as blocked and starts a detour of 3 to 5 steps.
               if ((step & 4095) < this.pace) {
                  this.forcedState = 2;
                  this.startAction(randomDirectionExcept(3), true);
                  this.finishStep(this.pendingDir, step);
               } else {
                  this.forcedState = -1;
                  this.startAction(3, false);
                  this.finishStep(this.pendingDir, step);
               }
            } else {
               int step = canvas.planMove(this.actor, 2, this.actor.lives);
               if ((step & 4095) < this.pace) {
                  this.forcedState = 2;
                  this.startAction(randomDirectionExcept(2), true);
                  this.finishStep(this.pendingDir, step);
               } else {
                  this.forcedState = -1;
                  this.startAction(2, false);
                  this.finishStep(this.pendingDir, step);
               }
            }
            break;
         // Mirror of the horizontal case: a blocked vertical step forces axis 1 next.
         case 2:
            if (dy > 0) {
               int step = canvas.planMove(this.actor, 1, this.actor.lives);
               if ((step & 4095) < this.pace) {
                  this.forcedState = 1;
                  this.startAction(randomDirectionExcept(1), true);
                  this.finishStep(this.pendingDir, step);
               } else {
                  this.forcedState = -1;
                  this.startAction(1, false);
                  this.finishStep(this.pendingDir, step);
               }
            } else {
               int step = canvas.planMove(this.actor, 0, this.actor.lives);
               if ((step & 4095) < this.pace) {
                  this.forcedState = 1;
                  this.startAction(randomDirectionExcept(0), true);
                  this.finishStep(this.pendingDir, step);
               } else {
                  this.forcedState = -1;
                  this.startAction(0, false);
                  this.finishStep(this.pendingDir, step);
               }
            }
            break;
         // Moves horizontally first and then vertically, facing 1 if dy is positive and 0
         // otherwise. stepsLeft and forcedState are left unchanged.
         case 3:
            byte direction = 0;
            int step;
            if (dx > 0) {
               step = canvas.planMove(this.actor, 3, this.actor.lives);
            } else {
               step = canvas.planMove(this.actor, 2, this.actor.lives);
            }

            GameCanvas.applyMove(this, step);
            if (dy > 0) {
               step = canvas.planMove(this.actor, 1, this.actor.lives);
               direction = 1;
            } else {
               step = canvas.planMove(this.actor, 0, this.actor.lives);
            }

            this.facing = direction;
            int action = this.frameFor(this.facing);
            this.render(this.actor, action, false);
            GameCanvas.applyMove(this, step);
            break;
         default:
            this.forcedState = -1;
         }

      }
   }

   /**
    * Faces the direction, plays its frame and applies the planned step, using up one of the steps
    * set by startAction.
    */
   private void finishStep(int direction, int step) {
      this.facing = (byte)direction;
      int action = this.frameFor(this.facing);
      this.render(this.actor, action, false);
      GameCanvas.applyMove(this, step);
      --this.stepsLeft;
   }

   /**
    * Returns -1 for null, for this unit, or for a dead target or one whose anchor is disabled, so
    * callers can skip it. Mode 2 measures from one body height ahead in the facing direction; any
    * other mode measures from the actor's position.
    */
   private int distanceTo(Combatant other, int mode) {
      if (other != null && !other.equals(this) && !other.dead && !other.getAnchor().disabled) {
         if (mode == 2) {
            int x = this.actor.posX;
            int y = this.actor.posY;
            // measure from one body height ahead of the unit in its facing direction
            switch(this.facing) {
            case 0:
               y -= this.height;
               break;
            case 1:
               y += this.height;
               break;
            case 2:
               x -= this.height;
               break;
            case 3:
               x += this.height;
            }

            return GameCanvas.octagonalDistance(x - other.getAnchor().posX, y - other.getAnchor().posY);
         } else {
            return GameCanvas.octagonalDistance(this.actor.posX - other.getAnchor().posX, this.actor.posY - other.getAnchor().posY);
         }
      } else {
         return -1;
      }
   }

   /**
    * With checkOnly true it only tests. Otherwise a positive result also sets the other's threat
    * to 2 and calls addThreat. Mode 2 compares with sightRange and other modes with aggroRange.
    */
   private boolean canEngage(Combatant other, int distance, int mode, boolean checkOnly) {
      if (mode == 2) {
         if (distance <= this.sightRange || this.engaged) {
            if (!checkOnly) {
               other.threat = 2;
               this.addThreat(other);
            }

            return true;
         } else {
            return false;
         }
      } else {
         // The leash check runs before the range test, so a unit past leashRange must be within
         // aggroRange again to engage.
         if (GameCanvas.octagonalDistance(this.actor.posX - this.savedX, this.actor.posY - this.savedY) > this.leashRange) {
            this.engaged = false;
         }

         if (distance <= this.aggroRange || this.engaged) {
            if (!checkOnly) {
               other.threat = 2;
               this.addThreat(other);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Drawn at the base position plus the overlay offset, not at actor.posX and actor.posY, using
    * the sprite's flip flags.
    */
   private void drawSprite(Graphics g, int viewX, int viewY) {
      this.animation.drawFrameSet(true, -1, g, this.baseX + this.offsetX - viewX + 0, this.baseY + this.offsetY - viewY + 0, this.sprite.flipX, this.sprite.flipY, this.frame, 0, true);
   }

   /**
    * Sprite keys 33 and 32 have one idle action, 0; other keys use the direction itself, 0..3.
    * walkFrame adds 4, attackFrame adds 8 and getMaxFrame adds 12.
    */
   private int frameFor(int direction) {
      if (this.actor.spriteKey == 33) {
         direction = 0;
      } else {
         direction = this.actor.spriteKey == 32 ? 0 : direction + 0;
      }

      return direction;
   }

   // random direction out of 0..3 other than the excluded one
   private static int randomDirectionExcept(int excluded) {
      // Draws from three values and shifts those at or above the excluded one up by one. For
      // example, with 2 excluded, a draw of 2 becomes 3 and a draw of 1 stays 1.
      int direction = GameCanvas.randomInt(0, 2);
      return direction >= excluded ? direction + 1 : direction;
   }

   /**
    * Faces the direction, plays its idle frame and returns a step count from randomInt(2, 6). A
    * direction outside 0..3 sets facing but leaves the action unchanged.
    */
   private int randomMove(int direction) {
      int steps = GameCanvas.randomInt(2, 6);
      this.facing = (byte)direction;
      switch(direction) {
      case 0:
         this.render(this.actor, this.frameFor(0), false);
         break;
      case 1:
         this.render(this.actor, this.frameFor(1), false);
         break;
      case 2:
         this.render(this.actor, this.frameFor(2), false);
         break;
      case 3:
         this.render(this.actor, this.frameFor(3), false);
      }

      return steps;
   }

   /**
    * A detour gets 3 to 5 steps and a clear path 1 to 2, so an unblocked unit re-decides its axis
    * sooner.
    */
   private void startAction(int direction, boolean detour) {
      if (detour) {
         this.stepsLeft = GameCanvas.randomInt(3, 5);
      } else {
         this.stepsLeft = GameCanvas.randomInt(1, 2);
      }

      this.pendingDir = direction;
   }

   /**
    * Links actor and combatant both ways and sets the actor's priority to 2.
    */
   private void bindActor(Unit unit) {
      this.actor = unit;
      this.actor.combatant = this;
      this.actor.priority = 2;
   }

   /**
    * Picks between mode - 2 and mode, raised to at least 1. For example mode 2 allows 0..2, and a
    * 0 becomes 1.
    */
   public static int randomLevel() {
      byte mode = GameCanvas.mode;
      int level = GameCanvas.randomInt(mode - 2, mode);
      return level > 0 ? level : 1;
   }

   /**
    * Clears cooldownActive so the next engageTarget call must wait out requestInterval again.
    */
   private void beginAction() {
      ++this.actionCount;
      this.cooldownActive = false;
   }

   @Override
   public final void render(Unit unit, int action, boolean restart) {
      // Swapping actors disables the old one (if any), enables the new one, and moves the new one
      // to the base position so it does not jump.
      if (this.actor != unit) {
         if (this.actor != null) {
            this.actor.disabled = true;
         }
         unit.disabled = false;
         this.bindActor(unit);
         this.actor.posX = this.baseX;
         this.actor.posY = this.baseY;
      }

      this.actor.setAction(action, restart);
   }

   /**
    * Heads back toward savedX and savedY. For example dx 10 and dy -3 picks axis 1, and decide
    * then moves in direction 3 because dx is positive.
    */
   public final void stepTowardGoal(GameCanvas canvas) {
      int dx = this.savedX - this.actor.posX;
      int dy = this.savedY - this.actor.posY;
      int axis;
      // The larger offset picks the axis. A tie is decided by GameCanvas.randomInt(0, 1).
      if (Math.abs(dx) > Math.abs(dy)) {
         axis = 1;
      } else if (Math.abs(dx) >= Math.abs(dy) && GameCanvas.randomInt(0, 1) <= 0) {
         axis = 1;
      } else {
         axis = 2;
      }

      this.decide(canvas, axis, dx, dy);
   }

   /**
    * followMode aims at the other unit's getFollowX() and getFollowY() pair rather than its anchor
    * position. On a BattleUnit that pair is savedX and savedY.
    */
   public final void engageTarget(GameCanvas canvas, Combatant other, boolean followMode) {
      int goalX;
      int goalY;
      if (followMode) {
         goalX = other.getFollowX();
         goalY = other.getFollowY();
      } else {
         goalX = other.getAnchor().posX;
         goalY = other.getAnchor().posY;
      }

      int dx = goalX - this.actor.posX;
      int dy = goalY - this.actor.posY;
      int absDx = Math.abs(dx);
      int absDy = Math.abs(dy);
      int axis;
      // For moveType 1 with the target inside a rangeY square, the unit lines up on the other axis
      // first. With pace 4, dx 20 and dy 8 gives axis 2, and dx 20 with dy 2 gives axis 1.
      if (this.moveType == 1 && !followMode && this.rangeY > absDx && this.rangeY > absDy) {
         if (absDx > absDy && absDy > this.pace || absDx < this.pace) {
            axis = 2;
         } else {
            axis = 1;
         }
      } else if (absDx > absDy) {
         axis = 1;
      } else if (absDx >= absDy && GameCanvas.randomInt(0, 1) <= 0) {
         axis = 1;
      } else {
         axis = 2;
      }

      if (!followMode) {
         boolean ready = true;
         // attacks are throttled by the request interval
         if (!this.cooldownActive) {
            // While cooldownActive stays true, ready stays true. For example, interval 2000 with
            // the last request at 1000 and frameTime 2500 gives not ready, so the unit only plays
            // its walk frame when in reach.
            if (GameCanvas.frameTime - this.lastRequestTime < (long)this.requestInterval) {
               ready = false;
            } else {
               this.lastRequestTime = GameCanvas.frameTime;
               this.cooldownActive = true;
            }
         }

         // Not controllable, set by effects 104 and 105, stops both movement and attack for this
         // call. Follow mode skips this whole block.
         if (!this.controllable) {
            return;
         }

         // While the attack animation on getSprite() is still running nothing else happens. When
         // it ends, canAttack and idle are restored, which also drops linkedObject.
         if (!this.idle) {
            if (!this.getSprite().actionDone) {
               return;
            }

            this.canAttack = true;
            this.setIdle(true);
         }

         int reachX;
         int reachY;
         // For example moveType 0 with rangeX 30, rangeY 20 and facing 2 gives reachX 30 and
         // reachY 10; facing 0 gives reachX 15 and reachY 20.
         if (this.moveType == 0) {
            if (this.facing != 0 && this.facing != 1) {
               if (this.facing != 2 && this.facing != 3) {
                  reachX = 0;
                  reachY = 0;
               } else {
                  reachX = this.rangeX;
                  reachY = this.rangeY >> 1;
               }
            } else {
               reachX = this.rangeX >> 1;
               reachY = this.rangeY;
            }
         } else if (this.moveType == 1) {
            if (this.facing != 0 && this.facing != 1) {
               reachX = this.rangeY;
               reachY = this.rangeX;
            } else {
               reachX = this.rangeX;
               reachY = this.rangeY;
            }
         } else {
            reachX = this.rangeX;
            reachY = this.rangeY;
         }

         // Facing left or right needs the target inside reachX and inside reachY less a 5-pixel
         // margin. Facing up or down swaps the margin onto reachX, and other facings never attack
         // here.
         if (this.facing != 0 && this.facing != 1) {
            if ((this.facing == 2 || this.facing == 3) && reachX > Math.abs(dx) && reachY - 5 > Math.abs(dy)) {
               if (!ready) {
                  int walkAction = this.walkFrame(this.facing);
                  this.render(this.actor, walkAction, false);
                  return;
               }

               this.beginAction();
               // The unit turns to face the target only when getDirection returns a direction of 0
               // or more.
               int direction = GameCanvas.getDirection(dx, dy);
               if (direction >= 0) {
                  this.facing = (byte)direction;
               }

               // Side 0 units lose canAttack until their attack animation finishes.
               if (this.side == 0) {
                  this.canAttack = false;
               }

               int attackAction = this.attackFrame(this.facing);
               this.render(this.actor, attackAction, false);
               int totalSize = this.actor.actions.getTotalDuration(attackAction);
               this.skipNextReset = true;
               this.timer = (short)(totalSize << this.timerShift);
               // Each attack started lowers the shared counter by one.
               releaseSlot();
               this.setIdle(false);
               // An attack by a unit not on gameState's side marks gameState as moving and records
               // this unit.
               if (this.side != GameCanvas.gameState.side) {
                  GameCanvas.gameState.isMoving = true;
                  GameCanvas.gameState.recordTarget(this);
               }

               // Kinds 18, 21, 12 and 10 store the target and leave the shot to draw. Kinds 14, 11
               // and 24 spawn an effect at the target at once. Kind 23 fires straight away. Other
               // kinds spawn nothing.
               if (this.actor.spriteKey == 18) {
                  attackPending = true;
                  this.target = other;
               } else if (this.actor.spriteKey == 14) {
                  GameCanvas.effectManager.spawn(this, other.getAnchor().posX, other.getAnchor().posY, GameCanvas.getAngle(dx, dy), 0, 0, this.actor.actions);
               } else if (this.actor.spriteKey == 21) {
                  attackPending = true;
                  this.target = other;
               } else if (this.actor.spriteKey == 11) {
                  GameCanvas.effectManager.spawn(this, other.getAnchor().posX, other.getAnchor().posY, GameCanvas.getAngle(dx, dy), 0, 0, this.actor.actions);
               } else if (this.actor.spriteKey == 24) {
                  GameCanvas.effectManager.spawn(this, other.getAnchor().posX, other.getAnchor().posY, GameCanvas.getAngle(dx, dy), 0, 0, this.actor.actions);
               } else if (this.actor.spriteKey == 12) {
                  attackPending = true;
                  this.target = other;
               } else if (this.actor.spriteKey == 10) {
                  attackPending = true;
                  this.target = other;
               } else if (this.actor.spriteKey == 23) {
                  attackPending = true;
                  this.target = other;
                  specialReady = false;
                  if (attackPending) {
                     // fires a spread of three shots at once
                     if (!specialReady && this.target != null) {
                        GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()), 5, this.facing, this.actor.actions);

                        // The loop body runs once, adding shots at +45 and -45 degrees to the
                        // direct one.
                        for(int shot = 1; shot < 2; ++shot) {
                           GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()) + 45, 5, this.facing, this.actor.actions);
                           GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()) - 45, 5, this.facing, this.actor.actions);
                        }
                     }

                     attackPending = false;
                  }
               }

               return;
            }
         } else if (reachY > Math.abs(dy) && reachX - 5 > Math.abs(dx)) {
            if (!ready) {
               int walkAction = this.walkFrame(this.facing);
               this.render(this.actor, walkAction, false);
               return;
            }

            this.beginAction();
            int direction = GameCanvas.getDirection(dx, dy);
            if (direction >= 0) {
               this.facing = (byte)direction;
            }

            if (this.side == 0) {
               this.canAttack = false;
            }

            int attackAction = this.attackFrame(this.facing);
            this.render(this.actor, attackAction, false);
            int totalSize = this.actor.actions.getTotalDuration(attackAction);
            this.skipNextReset = true;
            this.timer = (short)(totalSize << this.timerShift);
            releaseSlot();
            this.setIdle(false);
            if (this.side != GameCanvas.gameState.side) {
               GameCanvas.gameState.isMoving = true;
               GameCanvas.gameState.recordTarget(this);
            }

            if (this.actor.spriteKey == 18) {
               attackPending = true;
               this.target = other;
            } else if (this.actor.spriteKey == 14) {
               GameCanvas.effectManager.spawn(this, other.getAnchor().posX, other.getAnchor().posY, GameCanvas.getAngle(dx, dy), 0, 0, this.actor.actions);
            } else if (this.actor.spriteKey == 21) {
               attackPending = true;
               this.target = other;
            } else if (this.actor.spriteKey == 11) {
               GameCanvas.effectManager.spawn(this, other.getAnchor().posX, other.getAnchor().posY, GameCanvas.getAngle(dx, dy), 0, 0, this.actor.actions);
            } else if (this.actor.spriteKey == 24) {
               GameCanvas.effectManager.spawn(this, other.getAnchor().posX, other.getAnchor().posY, GameCanvas.getAngle(dx, dy), 0, 0, this.actor.actions);
            } else if (this.actor.spriteKey == 23) {
               attackPending = true;
               this.target = other;
               specialReady = false;
               if (attackPending) {
                  // fires a spread of three shots at once
                  if (!specialReady && this.target != null) {
                     GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()), 5, this.facing, this.actor.actions);

                     for(int shot = 1; shot < 2; ++shot) {
                        GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()) + 45, 5, this.facing, this.actor.actions);
                        GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()) - 45, 5, this.facing, this.actor.actions);
                     }
                  }

                  attackPending = false;
               }
            } else if (this.actor.spriteKey == 12) {
               attackPending = true;
               this.target = other;
            } else if (this.actor.spriteKey == 10) {
               attackPending = true;
               this.target = other;
            }

            return;
         }
      }

      // Follow mode snaps straight to the goal when it is under 5 away, when it is over 64 away
      // and wasHit is false, or when it is over 10 away and more than 5000 has passed since the
      // last snap. For example, last snap at 0, frameTime 6000 and distance 12 snaps.
      if (followMode) {
         int distance = GameCanvas.octagonalDistance(dx, dy);
         if (distance < 5 || distance > 64 && !this.wasHit || GameCanvas.frameTime - this.lastHitTime > 5000L && distance > 10) {
            this.lastHitTime = GameCanvas.frameTime;
            this.baseX = (short)goalX;
            this.actor.posX = this.baseX;
            this.baseY = (short)goalY;
            this.actor.posY = this.baseY;
            int walkAction = this.walkFrame(this.facing);
            this.render(this.actor, walkAction, false);
            return;
         }
      }

      // Otherwise the unit walks, on the axis chosen above.
      this.decide(canvas, axis, dx, dy);
   }

   /**
    * Side 0 units never engage while defenseMode is 1. Otherwise this only tests sight range from
    * one body height ahead, without adding threat.
    */
   public final boolean tryAttack(GameCanvas canvas, Combatant other, int arg, boolean flag) {
      return this.side == 0 && SubGeneral.defenseMode == 1 ? false : this.canEngage(other, this.distanceTo(other, 2), 2, true);
   }

   /**
    * Picks the smallest mode-2 distance, skipping entries that return -1; a tie keeps the earlier
    * index. An empty array or one with no valid entry gives false.
    */
   public final boolean tryAttackNearest(GameCanvas canvas, Combatant[] others, int arg, boolean flag) {
      if (this.side == 0 && SubGeneral.defenseMode == 1) {
         return false;
      } else {
         int bestIndex = -1;
         int bestDistance = -1;

         for(int index = 0; index < others.length; ++index) {
            int distance = this.distanceTo(others[index], 2);
            if (distance != -1 && (bestDistance == -1 || distance < bestDistance)) {
               bestIndex = index;
               bestDistance = distance;
            }
         }

         if (bestIndex == -1) {
            return false;
         } else {
            return this.canEngage(others[bestIndex], bestDistance, 2, false);
         }
      }
   }

   @Override
   public final void changeHp(int amount) {
      this.hp += amount;
      // Healing is capped at maxHpStat. There is no lower bound here.
      int maxHp = this.maxHpStat;
      // For example hp 190, amount 30 and max 200 ends at 200.
      if (this.hp >= maxHp) {
         this.hp = maxHp;
      }

   }

   @Override
   public final void slowBy(int value) {
      // For example pace 4 with value 5 gives 0, which leaves the unit with zero-length steps
      // until restorePace.
      if (value < this.pace) {
         this.actor.lives = (byte)(this.pace - value);
      } else {
         this.actor.lives = 0;
      }

   }

   public final void setRange(int x, int y) {
      this.rangeX = (short)x;
      this.rangeY = (short)y;
   }

   @Override
   public final void setPushStep(int value) {
      // The step is always set to 8; the argument is not read.
      this.actor.lives = 8;
   }

   @Override
   public final void setPosition(int x, int y) {
      // Moves the actor and resets the base, spawn and saved points to the same spot.
      this.setSavedPosition(x, y);
      this.actor.posX = x;
      this.actor.posY = y;
   }

   public final void setSavedPosition(int x, int y) {
      // Sets home, spawn and base without moving the actor; the short cast wraps values outside
      // its range.
      this.baseX = this.spawnX = this.savedX = (short)x;
      this.baseY = this.spawnY = this.savedY = (short)y;
   }

   public final void setFacing(int direction) {
      this.facing = (byte)direction;
   }

   @Override
   public final void moveByX(int dx) {
      // Effects 105 and 107 clear movable. Base and actor are moved together, so later swaps in
      // render keep the position.
      if (this.movable) {
         this.baseX = (short)(this.baseX + dx);
         this.actor.posX = this.baseX;
      }

   }

   @Override
   public final void moveByY(int dy) {
      if (this.movable) {
         this.baseY = (short)(this.baseY + dy);
         this.actor.posY = this.baseY;
      }

   }

   public final void playAnimation(int kind, int id, boolean restart) {
      // Kind 1 takes frames from the leader slot's unit, jitters x by -2..2 and raises the overlay
      // by half the height. Any other kind takes frames from the player slot's unit at y + 1.
      if (kind == 1) {
         this.sprite = Unit.units[PlayerState.leaderSlot];
         this.animation = this.sprite.actions;
         this.offsetX = (short)GameCanvas.randomInt(-2, 2);
         this.offsetY = (short)(-(this.height >> 1));
      } else {
         this.sprite = Unit.units[PlayerState.playerSlot];
         this.animation = this.sprite.actions;
         this.offsetX = 0;
         this.offsetY = 1;
      }

      this.hidden = false;
      // Without restart, asking for the id already playing keeps its current frame going.
      if (restart || this.animId != id) {
         this.animId = (short)id;
         this.frameIndex = 0;
         this.frame = (short)this.animation.getPartIndex(this.animId, this.frameIndex);
         this.frameTick = 0;
         this.animDone = false;
      }

   }

   public final void updateBehavior(GameCanvas canvas) {
      // Behavior 1 wanders by chance; 2, 5, 6, 7 and 9 follow the waypoint graph; other values do
      // nothing. Each cycle rethinks, counts pathLength down, and rethinks again once it reaches
      // 0.
      switch(this.behavior) {
      case 1:
         if (this.needsRethink) {
            int length;
            switch(GameCanvas.randomInt(0, 1)) {
            case 0:
               length = this.randomMove(GameCanvas.randomInt(0, 3));
               this.moveMode = 0;
               break;
            case 1:
               length = this.chooseWait(GameCanvas.randomInt(0, 3));
               this.moveMode = 1;
               break;
            default:
               length = 0;
            }

            this.pathLength = length;
            this.needsRethink = false;
         } else if (this.pathLength <= 0) {
            this.needsRethink = true;
         } else {
            switch(this.moveMode) {
            case 0:
               // In behavior 1, pathLength counts ticks, and each tick moves by whatever planMove
               // allows.
               GameCanvas.applyMove(this, canvas.planMove(this.actor, this.facing, this.actor.lives));
               break;
            default:
               break;
            }

            --this.pathLength;
         }
         break;
      case 2:
      case 5:
      case 6:
      case 7:
      case 9:
         if (this.waypoints == null) {
            return;
         }

         if (this.needsRethink) {
            switch(GameCanvas.randomInt(0, 1)) {
            case 0:
               // each waypoint entry is a triple of direction, distance and next waypoint
               int current = this.waypointIndex;
               // For example a row of 6 entries gives 2 choices.
               int choices = this.waypoints[current].length / 3;
               short direction;
               // An empty row faces 0 and leaves pathLength and waypointIndex unchanged.
               if (choices <= 0) {
                  direction = 0;
               } else {
                  int choice = GameCanvas.randomInt(0, choices - 1);
                  this.pathLength = this.waypoints[current][choice * 3 + 1];
                  this.waypointIndex = this.waypoints[current][choice * 3 + 2];
                  direction = this.waypoints[current][choice * 3];
                  // savedX and savedY become the leg's end point, which getFollowX and getFollowY then
                  // report.
                  switch(direction) {
                  case 0:
                     this.savedX = (short)this.actor.posX;
                     this.savedY = (short)(this.actor.posY - this.pathLength);
                     break;
                  case 1:
                     this.savedX = (short)this.actor.posX;
                     this.savedY = (short)(this.actor.posY + this.pathLength);
                     break;
                  case 2:
                     this.savedX = (short)(this.actor.posX - this.pathLength);
                     this.savedY = (short)this.actor.posY;
                     break;
                  case 3:
                     this.savedX = (short)(this.actor.posX + this.pathLength);
                     this.savedY = (short)this.actor.posY;
                  }
               }

               this.randomMove(direction);
               this.moveMode = 0;
               this.needsRethink = false;
               break;
            case 1:
               this.moveMode = 1;
               this.pathLength = this.chooseWait(GameCanvas.randomInt(0, 3));
               this.needsRethink = false;
            }
         } else if (this.pathLength <= 0) {
            this.needsRethink = true;
         } else {
            switch(this.moveMode) {
            case 0:
               // Waypoint legs count pathLength in pixels and move without planMove, at most
               // actor.lives per tick. For example pathLength 10 with lives 4 moves 4, 4, then 2.
               int distance = this.actor.lives;
               if (distance > this.pathLength) {
                  distance = this.pathLength;
               }

               this.pathLength -= distance;
               // distance in the low 12 bits, direction above them
               GameCanvas.applyMove(this, distance | this.facing << 12);
               break;
            // The waiting mode of waypoint behaviors ends after a single tick, whatever count
            // chooseWait returned.
            case 1:
               this.needsRethink = true;
               this.pathLength = 0;
            }
         }
         break;
      default:
      }
   }

   public final void setInitialAction(int value) {
      this.initialAction = (short)value;
   }

   @Override
   public final int getSkillId(int index) {
      // The index is not read; the unit's status is returned for every index.
      return this.status;
   }

   @Override
   public final int getSkillParam(int index) {
      // Side 0 units use the current SubGeneral's bond level and others use 1. tryHeal scales its
      // heal with this.
      return this.side == 0 ? SubGeneral.getCurrent().bondLevel : 1;
   }

   @Override
   public final void onEffectTick(int effect) {
      // Effect 26 sets commanded and active, 104 removes control, 105 removes control and
      // movement, and 107 removes movement. onTurnStart clears all of these.
      if (effect == 26) {
         this.commanded = true;
      }

      if (effect == 26) {
         this.active = true;
      }

      if (effect == 104) {
         this.controllable = false;
      } else if (effect == 105) {
         this.controllable = false;
         this.movable = false;
      } else if (effect == 107) {
         this.movable = false;
      }

   }

   public final void showStatus(int code, boolean flag) {
      this.animation = Assets.layers[16];
      this.offsetX = 0;
      this.offsetY = 0;
      // For example code 4007 gives group 4 and index 7, hence animation 1; code 1 gives group 0
      // and index 1, hence animation 4.
      int group = code / 1000;
      int index = code % 1000;
      // In Java -1 / 1000 is 0 and -1 % 1000 is -1, so without this -1 would land in group 0 and
      // return. Forcing group -1 gives animation 2 instead.
      if (code == -1) {
         group = -1;
      }

      int status;
      if (group == 0) {
         if (index == 0) {
            status = 3;
         } else {
            // Group 0 indexes other than 0 and 1 return here after the frame set and offsets have
            // already been replaced.
            if (index != 1) {
               return;
            }

            status = 4;
         }
      } else if (group == 1) {
         status = 5;
      } else if (group == 2) {
         status = 6;
      } else if (group == 3) {
         status = 7;
      } else if (group == 4) {
         if (index < 6) {
            status = 0;
         } else {
            status = 1;
         }
      } else {
         status = 2;
      }

      this.hidden = false;
      this.animId = (short)status;
      this.frameIndex = 0;
      this.frame = (short)this.animation.getPartIndex(this.animId, this.frameIndex);
      this.frameTick = 0;
      this.animDone = false;
   }

   @Override
   public final int getCritDamage() {
      return this.critDamage;
   }

   @Override
   public final int getCritChance() {
      return this.critChance;
   }

   @Override
   public final int getMaxHp() {
      return this.maxHpStat;
   }

   @Override
   public final int getAttack() {
      return this.attackStat;
   }

   @Override
   public final int getDefense() {
      return this.defenseStat;
   }

   @Override
   public final int getAccuracy() {
      return this.accuracy;
   }

   @Override
   public final int getEvasion() {
      return this.evasion;
   }

   public final void resetPace(int value) {
      // Pace and per-step distance are both set to 4; the argument is not read.
      this.actor.lives = this.pace = 4;
   }

   @Override
   public final int getSkillCount() {
      return 1;
   }

   public final void setTimer(int value) {
      this.timer = (short)value;
   }

   public final void setDelay(int value) {
      this.delay = (short)value;
   }

   public final void setAggroRange(int value) {
      this.aggroRange = (short)value;
   }

   public final void setLeashRange(int value) {
      this.leashRange = (short)value;
   }

   public final void setMoveType(int value) {
      this.moveType = (byte)value;
   }

   public final void setBehavior(int value) {
      this.behavior = (byte)value;
   }

   public final void setChargeRate(int value) {
      this.chargeRate = (short)value;
   }

   public final void setDropChance(int value) {
      this.dropChance = (short)value;
   }

   public final void setTimeout(int value) {
      // For example 20 gives 6000. The product is computed as int before widening to long.
      this.timeout = (long)(value * 300);
   }

   /**
    * Sprite keys 33 and 32 return 0; others return direction + 4, so facing 2 gives 6.
    */
   public final int walkFrame(int direction) {
      if (this.actor.spriteKey == 33) {
         direction = 0;
      } else {
         if (this.actor.spriteKey == 32) {
            return 0;
         }

         direction += 4;
      }

      return direction;
   }

   /**
    * Sprite keys 33 and 32 return 1; others return direction + 8.
    */
   public final int attackFrame(int direction) {
      if (this.actor.spriteKey == 33) {
         direction = 1;
      } else {
         if (this.actor.spriteKey == 32) {
            return 1;
         }

         direction += 8;
      }

      return direction;
   }

   public final void setAuxA(int value) {
      this.auxA = (short)value;
   }

   @Override
   public final int getFollowX() {
      return this.savedX;
   }

   public final void setAuxB(int value) {
      this.auxB = (short)value;
   }

   @Override
   public final int getFollowY() {
      return this.savedY;
   }

   @Override
   public final Unit getSprite() {
      // engageTarget waits on this object's actionDone, so a moveType 2 unit waits on its enabled
      // linked object.
      return this.moveType == 2 && this.linkedObject != null && !this.linkedObject.disabled ? this.linkedObject : this.actor;
   }

   @Override
   public final int getMoveType() {
      return this.moveType;
   }

   public final int chooseWait(int direction) {
      int steps;
      // Tier 4 returns 0 without turning, so a waiting unit of that tier rethinks at once.
      if (this.tier == 4) {
         steps = 0;
      } else {
         steps = GameCanvas.randomInt(1, 5);
         this.facing = (byte)direction;
         switch(direction) {
         case 0:
            this.render(this.actor, this.walkFrame(0), false);
            break;
         case 1:
            this.render(this.actor, this.walkFrame(1), false);
            break;
         case 2:
            this.render(this.actor, this.walkFrame(2), false);
            break;
         case 3:
            this.render(this.actor, this.walkFrame(3), false);
         }
      }

      return steps;
   }

   @Override
   public final void restorePace() {
      // lives is the per-step distance and pace is the normal one. slowBy lowers lives by
      // value, floored at 0. For example, pace 4 with value 1 gives 3.
      this.actor.lives = this.pace;
   }

   @Override
   public final Unit getAnchor() {
      return this.actor;
   }

   @Override
   public final int getFacing() {
      return this.facing;
   }

   @Override
   public final int getMaxFrame() {
      int action;
      // Sprite keys 33 and 32 return 2; others return facing + 12.
      if (this.actor.spriteKey == 33) {
         action = 2;
      } else {
         if (this.actor.spriteKey == 32) {
            return 2;
         }

         action = this.facing + 12;
      }

      return action;
   }

   public final void release() {
      // clearSelection reads actor, so it must run before actor is cleared. After release, methods
      // that read actor cannot be used.
      this.clearSelection();
      this.actor = null;
      this.effectTimes = null;
      this.effects = null;
      this.sprite = null;
      this.animation = null;
      this.linkedObject = null;
   }

   @Override
   public final void onTurnStart() {
      // Undoes what onEffectTick set, at each turn start.
      this.commanded = false;
      this.active = false;
      this.controllable = true;
      this.movable = true;
   }

   public final void hide() {
      this.hidden = true;
   }

   @Override
   public final void onDeath() {
      // A unit flagged active by effect 26 this turn gets its drop chance set to -100.
      if (this.active) {
         this.dropChance = -100;
      }

   }

   public final boolean canAttackNow() {
      return this.team == 4 ? false : this.canAttack;
   }

   public final int getLives() {
      return this.actor.lives;
   }

   public final void resetTimer() {
      // Consumes the flag set by an attack, so the attack-length timer survives one reset.
      if (this.skipNextReset) {
         this.skipNextReset = false;
      } else {
         this.timer = this.delay;
      }
   }

   public final void resetDelay() {
      this.delay = this.baseDelay;
   }

   public final void tickTimer() {
      // Counts down by one and clamps a negative value to 0.
      if (this.timer > 0) {
         --this.timer;
      } else {
         this.timer = 0;
      }
   }

   public final void applyBounds() {
      this.actor.boundLeft = this.boundLeft;
      this.actor.boundTop = this.boundTop;
      this.actor.boundRight = this.boundRight;
      this.actor.boundBottom = this.boundBottom;
      // For example top -30 and bottom 2 gives a height of 32.
      this.height = this.boundBottom - this.boundTop;
   }

   public final void snapToSaved() {
      this.actor.posX = this.baseX = this.savedX;
      this.actor.posY = this.baseY = this.savedY;
   }

   public final void resetToSpawn() {
      this.timed = false;
      this.timer = 0;
      // Zeroing the static counter affects every unit, not just this one.
      pendingReleases = 0;
      this.actor.posX = this.baseX = this.spawnX;
      this.actor.posY = this.baseY = this.spawnY;
   }

   public final int getShadowY() {
      return this.actor.spriteKey == 33 ? 4 : (this.actor.spriteKey == 32 ? 4 : 16);
   }

   public final void advanceAnimation() {
      ++this.frameTick;
      // For example, with 3 parts, finishing part 2 sets animDone and then either loops to part 0
      // or holds part 2.
      if (this.frameTick >= this.animation.getPartDuration(this.animId, this.frameIndex)) {
         ++this.frameIndex;
         if (this.frameIndex >= this.animation.getPartCount(this.animId)) {
            this.animDone = true;
            if (this.loopAnim) {
               this.frameIndex = 0;
            } else {
               --this.frameIndex;
            }
         }

         this.frame = (short)this.animation.getPartIndex(this.animId, this.frameIndex);
         this.frameTick = 0;
      }

   }

   public final boolean tryHeal() {
      // Heals only at status 111, below 80 percent of max, and at most once per 10000. The heal is
      // (param × 4 + 6) percent of max: param 2 with max 200 gives 28, passed as negative damage.
      if (this.status == 111 && this.hp < this.maxHpStat * 80 / 100) {
         long now = GameCanvas.frameTime;
         if (now - this.time > 10000L) {
            this.time = now;
            this.takeDamage(-((this.getSkillParam(0) * 4 + 6) * this.maxHpStat / 100));
            this.addDamageIndicator(-2, -(this.height >> 1));
            this.playAnimation(0, 12, true);
            this.render(this.actor, this.walkFrame(5), true);
            // The pause is twice the total duration of action 5, set after the walk frame for 5
            // starts.
            this.timer = (short)(this.actor.actions.getTotalDuration(5) << 1);
            return true;
         }
      }

      return false;
   }

   public final void tickLifetime() {
      // Counts only while the actor is marked skipDraw, at most once per 1000. Once lifeCount is 0
      // or less, each later tick removes the drops of the actor's monster index.
      if (this.actor.skipDraw) {
         long now = GameCanvas.frameTime;
         if (now - this.lastLifeTick > 1000L) {
            this.lastLifeTick = now;
            this.lifeCount--;
            if (this.lifeCount <= 0) {
               GameCanvas.removeDropsOf(this.actor.monsterIndex);
            }
         }
      }

   }

   public final void clearSelection() {
      this.actor.skipDraw = false;
   }

   public final void setTime(long time) {
      this.timed = true;
      this.time = time;
   }

   public final void draw(Graphics g, int viewX, int viewY) {
      // On screen 4 a skipDraw actor shows only the blinking overlay. Every other draw sets
      // wasHit, which follow mode in engageTarget reads.
      if (this.actor.skipDraw && GameCanvas.currentScreen == 4) {
         this.drawAnimated(g, viewX, viewY);
      } else {
         this.wasHit = true;
         if (!this.dead) {
            int screenDx = 0 - viewX + 0;
            int screenDy = 0 - viewY + 0;
            if (GameCanvas.currentScreen == 4) {
               // health bar above the unit
               int barX = this.actor.posX + screenDx - 11;
               int barY = this.actor.posY + screenDy;
               if (this.actor.fixed) {
                  Assets.setClip(g, barX, barY, 22, 4);
                  g.setColor(0);
                  g.drawRect(barX, barY, 21, 3);
                  if (!this.dead) {
                     // One color for side 0, another for tier and team other than 4, and a third
                     // otherwise.
                     if (this.side == 0) {
                        g.setColor(5492991);
                     } else if (this.tier != 4 && this.team != 4) {
                        g.setColor(1832275);
                     } else {
                        g.setColor(16711680);
                     }

                     ++barX;
                     ++barY;
                     // Bar width is hp × 20 / maxHpStat. For example, hp 50 with max 200 gives 5
                     // pixels. maxHpStat must be non-zero here.
                     g.fillRect(barX, barY, this.hp * 20 / this.maxHpStat, 2);
                     if (this.side == 1) {
                        this.drawStatusIcons(g, screenDx, screenDy);
                     }
                  }
               }
            }

            // Draws an icon only for team 4 with an enabled actor. For example a params value of
            // 10 gives 9, which is remapped to 5, while 0 gives -1, which becomes 9 and is
            // skipped.
            if (this.iconIndex() >= 0 && this.team == 4 && !this.actor.disabled) {
               int icon = this.iconIndex() - 1;
               int iconX = this.actor.posX - viewX + 0;
               int iconY = this.actor.posY - viewY + 0 - this.height - 2;
               if (icon == 9) {
                  icon = 5;
               } else if (icon == -1) {
                  icon = 9;
               }

               if (icon != 9) {
                  GameCanvas.getInstance().drawBackground(g, icon, iconX, iconY);
               }
            }
         }

         // The overlay is drawn after the bar and icon, so it appears on top of them.
         if (this.sprite != null && !this.hidden) {
            this.drawSprite(g, viewX, viewY);
         }

         // ranged attackers release their shot once the attack animation has advanced
         if (this.actor.spriteKey == 18) {
            // Fires only after the actor's frameIndex passes 1, and clears the shared flag so
            // the shot happens once. Kind 18 draws with the renderer instead of the actor's
            // actions.
            if (attackPending && this.actor.frameIndex > 1 && this.target != null) {
               attackPending = false;
               GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()), 5, this.facing, GameCanvas.getRenderer());
            }
         } else if (this.actor.spriteKey == 21) {
            if (attackPending && this.actor.frameIndex > 1 && this.target != null) {
               attackPending = false;
               GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()), 5, this.facing, this.actor.actions);
            }
         } else if (this.actor.spriteKey == 12) {
            if (attackPending && this.actor.frameIndex > 1 && this.target != null) {
               attackPending = false;
               GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()), 5, this.facing, this.actor.actions);
            }
         } else if (this.actor.spriteKey == 10 && attackPending && this.actor.frameIndex > 1 && this.target != null) {
            attackPending = false;
            GameCanvas.effectManager.spawn(this, this.actor.posX, this.labelY(), GameCanvas.angleBetween(this.actor, this.target.getAnchor()), 5, this.facing, this.actor.actions);
         }

      }
   }

   /**
    * Strictly greater, so exactly timeout later is not yet timed out.
    */
   public final boolean isTimedOut(long now) {
      return now - this.time > this.timeout;
   }

   @Override
   public final int getHeight() {
      return this.height;
   }

   public final void setIdle(boolean idle) {
      this.idle = idle;
      // Going idle drops linkedObject, so getSprite falls back to actor.
      if (idle) {
         this.linkedObject = null;
      }

   }

   public final boolean checkInterval(long now) {
      // For example minInterval 1500, lastCheck 1000 and now 2600 returns true and stamps 2600.
      if (now - this.lastCheck > this.minInterval) {
         this.lastCheck = now;
         return true;
      } else {
         return false;
      }
   }

   public final void drawAnimated(Graphics g, int viewX, int viewY) {
      // Above 5 seconds left the overlay is drawn steadily.
      if (this.lifeCount > 5) {
         this.drawSprite(g, viewX, viewY);
      } else {
         // blink faster as the remaining lifetime runs out
         if (this.fireTimer > 0) {
            --this.fireTimer;
         } else {
            --this.fireRate;
            if (this.fireRate < 2) {
               this.fireRate = 2;
            }

            this.fireTimer = this.fireRate;
         }

         // For example, after a reset to fireRate 5, the counts 5, 4 and 3 draw and 2, 1 and 0 do
         // not. Each reset lowers fireRate by one, down to 2.
         if (this.fireTimer > this.fireRate / 2) {
            this.drawSprite(g, viewX, viewY);
         }
      }

      // The animation advances even on ticks when the overlay is not drawn.
      this.advanceAnimation();
   }

   public final void setBounds(int left, int top, int right, int bottom) {
      // Only stored here; applyBounds copies them onto the actor and updates height.
      this.boundLeft = (short)left;
      this.boundTop = (short)top;
      this.boundRight = (short)right;
      this.boundBottom = (short)bottom;
   }
}
