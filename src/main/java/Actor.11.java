/*
 * Actor holds the per-object fields for the game's moving objects, plus static state shared by
 * every object and a fixed-size queue of placed events. updateMechanism and updateTrap are
 * per-frame state machines: one drives a sinking platform and a grabbable object, the other drives
 * a trigger that spawns a falling object which damages the partner actor. The event queue must be
 * created by initEventQueue before queueEvent appends entries. After that, processEvents updates
 * entry states each frame and drawEvents draws the pickup entries. An entry state of -1 marks an
 * entry as finished, and every loop skips it.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
   public int subX;
   public int subY;
   public int flags;
   public int prevState = -1;
   public int queuedState = -1;
   public int state = -1;
   public int stepCount;
   public int frameTick;
   public int phase2;
   public int[] bounds;
   public Actor partner;
   public int velocityX;
   public int velocityY;
   public int accelX;
   public int accelY;
   public int posX;
   public int posY;
   public boolean facingLeft;
   public int animId;
   public int mode;
   public int cooldown;
   public int timer;
   public int bonus;
   public int anchor;
   public int mode2;
   public static boolean paused;
   public Actor linkedActor;
   public static Actor bonusActor;
   public static int difficulty;
   public boolean active2;
   public static Graphics graphics;
   public static int drawCount;
   public static boolean blinded;
   public static int cameraX;
   public static boolean inVehicle;
   static int playerActor;
   static int altPlayerSlot;
   static int activeActor;
   static Actor lastActor;
   public static final int[] LIFE_TIME;
   public static final int[] HOLD_TIME;
   public static boolean editMode;
   boolean isLatched = false;
   public static byte[] packetBuffer;
   public static int eventCount;
   static boolean bounced;
   /**
    * Holds 60 entries of 8 shorts each (480 shorts), but only the first four slots of each entry
    * are read or written.
    */
   public static short[] eventQueue;
   public static int levelCount;
   /**
    * Holds one byte per queue entry: the state each entry had at the last save, read back by
    * queueEvent when restore is true.
    */
   public static byte[] frameStates;

   /**
    * Forces state to follow mode: mode 0 means state 0 and mode 1 means state 1. setState is
    * called only when the two differ, and any other mode leaves state untouched.
    */
   private void syncStateWithMode() {
      switch(this.mode) {
      case 0:
         if(this.state != 0) {
            this.setState(0);
            return;
         }
         break;
      case 1:
         if(this.state != 1) {
            this.setState(1);
         }
         break;
      default:
         break;
      }

   }

   /**
    * The player is the secondary actor while inVehicle is set, and the primary actor otherwise.
    * Both the latch release and the carried movement act on that chosen player.
    */
   final void updateMechanism() {
      Actor player = Battle.primaryActor;
      if(inVehicle) {
         player = Battle.secondaryActor;
      }

      // While the player is in state 45, the object is frozen for this frame.
      if(player.state == 45) {
         return;
      }

      // If the partner actor touches the object in state 3 or 4, the object goes to state 5 at
      // once. A latched player is released through setHoldState(0) and by clearing linkedActor.
      if(Battle.partnerActor != null && rectsOverlap(Battle.partnerActor.bounds, this.bounds) && (this.state == 3 || this.state == 4)) {
         this.setState(5);
         this.advanceAnimation();
         if(this.isLatched) {
            player.setHoldState(0);
            player.linkedActor = null;
         }
         return;
      }

      switch(this.state) {
      case 0:
      case 1:
      case 2:
      case 8:
      case 9:
      case 10:
         // While latched the platform sinks and carries the player; otherwise it rises back towards its anchor.
         if(this.isLatched) {
            // A latched platform at its anchor first waits out timer frames. It then sinks one
            // pixel per frame and moves the player down by the same pixel.
            if(this.posY == this.anchor && this.timer > 0) {
               --this.timer;
            } else {
               ++this.posY;
               ++player.posY;
            }
         } else if(this.posY >= this.anchor) {
            // Because posY >= anchor here, step stays 1 unless posY equals anchor, where it
            // becomes 0. For example, anchor 50 and posY 52 rises to 51 and then 50. At 50 the
            // step is 0 and timer reloads from bonus, so the next latch waits bonus frames before
            // sinking.
            int step = 1;
            if(1 > this.posY - this.anchor) {
               step = this.posY - this.anchor;
            }

            this.posY -= step;
            if(step == 0) {
               this.timer = this.bonus;
            }
         }

         // States 8 to 10 are the resting variants of states 0 to 2.
         if(this.posY == this.anchor && this.state <= 2) {
            this.setState(this.state + 8);
         } else if(this.posY != this.anchor && this.state >= 8) {
            this.setState(this.state - 8);
         }

         this.advanceAnimation();
         return;
      // A platform in state 3 switches to the timed state 4 as soon as the player latches on.
      case 3:
         this.advanceAnimation();
         if(this.isLatched) {
            this.setState(4);
            return;
         }
         break;
      case 4:
         // timer counts down once per frame. When it reaches 0 or less, the platform goes to state
         // 5, and only a latched player is released.
         this.advanceAnimation();
         --this.timer;
         if(this.timer <= 0) {
            this.setState(5);
            if(this.isLatched) {
               player.setHoldState(0);
               player.linkedActor = null;
               return;
            }
         }
         break;
      case 5:
         // State 5 plays its animation to the end and then removes the object from the battle.
         if(this.checkFinished()) {
            Battle.removeActor(this);
            return;
         }
         break;
      case 6:
      case 7: {
         // States 6 and 7 are grabbable. A grab that is held ends once the primary actor's bounds
         // stop overlapping this object.
         if(Battle.primaryActor.partner == this && !rectsOverlap(this.bounds, Battle.primaryActor.bounds)) {
            Battle.primaryActor.setPartner((Actor)null);
            return;
         }

         // A grab needs key mask 16388 held or a state that canGrab accepts. It also needs
         // overlapping bounds, and the object must not already be the partner.
         if(!Battle.isKeyDown(16388) && !canGrab(Battle.primaryActor.state) || !rectsOverlap(this.bounds, Battle.primaryActor.bounds) || Battle.primaryActor.partner == this) {
            break;
         }

         // Try the grab pose first and restore the previous pose if it no longer touches this object.
         int savedState = Battle.primaryActor.state;
         int savedStep = Battle.primaryActor.stepCount;
         Battle.primaryActor.state = 112;
         Battle.primaryActor.stepCount = 0;
         Battle.primaryActor.computeBounds();
         if(!rectsOverlap(this.bounds, Battle.primaryActor.bounds)) {
            Battle.primaryActor.state = savedState;
            Battle.primaryActor.stepCount = savedStep;
            Battle.primaryActor.computeBounds();
            return;
         }

         Battle.primaryActor.setState(112);
         Battle.primaryActor.setPartner(this);
         int centerX;
         // centerX is the horizontal middle of the object's bounds. The player is placed 5 pixels
         // to one side and faces the object. For example, bounds 100..120 give centerX 110; a
         // player at x 105 faces right and is put at 105.
         if((centerX = (this.bounds[0] + this.bounds[2]) / 2) >= Battle.primaryActor.posX) {
            Battle.primaryActor.facingLeft = false;
            Battle.primaryActor.posX = centerX - 5;
         } else {
            Battle.primaryActor.facingLeft = true;
            Battle.primaryActor.posX = centerX + 5;
         }

         // All velocity and acceleration are cleared so the grabbing player does not drift away
         // from the object.
         Battle.primaryActor.velocityX = 0;
         Battle.primaryActor.accelX = 0;
         Battle.primaryActor.velocityY = 0;
         Battle.primaryActor.accelY = 0;
         break;
      }
      default:
         break;
      }

   }

   /**
    * State 0 waits for triggers, state 1 spawns a child, and state 2 resets back to 0. State 3
    * falls until it hits the partner, and state 4 applies the damage and removes itself.
    */
   private void updateTrap() {
      switch(this.state) {
      case 0:
         // editMode is set when a partner with mode2 1 is below the trap and within 10 pixels of
         // the trap's horizontal span.
         if(Battle.partnerActor != null && Battle.partnerActor.mode2 == 1 && Battle.partnerActor.posY > this.posY && Battle.partnerActor.posX - 10 < this.bounds[2] && Battle.partnerActor.posX + 10 > this.bounds[0]) {
            editMode = true;
         }

         // lastActor is consumed here: it is cleared so a single actor sets off the trap only
         // once.
         if(lastActor != null && isInside(lastActor.posX, lastActor.posY, this.bounds)) {
            this.flags |= 16;
            lastActor = null;
            this.setState(1);
            bounced = true;
         }
         break;
      case 1:
         if(this.checkFinished()) {
            this.setState(2);
            // The child is read back from bonusActor. It is moved 65 pixels down, given downward
            // velocity 1536, added to the battle, and bonusActor is then cleared.
            this.createChild(52, 41, 3, this.animId);
            bonusActor.posY += 65;
            bonusActor.velocityY = 1536;
            bonusActor.flags |= 16;
            Battle.addActor(bonusActor);
            bonusActor = null;
         }
         break;
      case 2:
         if(this.checkFinished()) {
            this.setState(0);
         }
         break;
      case 3:
         // The char literal equals 1536, the same value as the spawn velocity above, and it is set
         // again on every frame of the fall.
         this.accelY = '\u0600';
         this.updateWaterFlag();
         boolean missed = true;
         if(this.active2 && rectsOverlap(Battle.partnerActor.bounds, this.bounds)) {
            this.velocityY = 0;
            this.setState(4);
            missed = false;
         }

         // While active2 is set and no hit happened, bounced is cleared and the rest of the update
         // is skipped.
         if(this.active2 && missed) {
            bounced = false;
            return;
         }
         break;
      case 4:
         if(this.checkFinished()) {
            // The partner loses LIFE_TIME[currentWorld] / 3 + 1 cooldown. For example, a LIFE_TIME
            // of 9 takes 4. The partner goes to state 10 if that brings cooldown to 0 or below,
            // and to state 11 otherwise.
            Battle.partnerActor.cooldown -= LIFE_TIME[Battle.currentWorld] / 3 + 1;
            if(Battle.partnerActor.cooldown <= 0) {
               Battle.partnerActor.setState(10);
            } else {
               Battle.partnerActor.setState(11);
            }

            Battle.primaryActor.setState(71);
            Battle.removeActor(this);
         }
         break;
      default:
         break;
      }

   }

   // Each queued event takes 8 shorts: type, state, x, y.
   public static final void initEventQueue() {
      eventQueue = new short[480];
      levelCount = 0;
      frameStates = new byte[60];
   }

   /**
    * Only types 14 and 33 are stored, at index levelCount; any other type writes nothing and
    * returns false. With restore set, the state comes from frameStates at the same index, so
    * entries must be queued in the same order as when the snapshot was taken. Only type 14 also
    * counts toward eventCount.
    */
   public static final boolean queueEvent(short[] entry, boolean restore) {
      short type = entry[0];
      int cleared = 0;
      short x = entry[2];
      short y = entry[3];
      int base = 8 * levelCount;
      switch(type) {
      case 14:
         eventQueue[base + 0] = type;
         eventQueue[base + 1] = (short)(restore?frameStates[levelCount]:0);
         eventQueue[base + 2] = x;
         eventQueue[base + 3] = y;
         ++levelCount;
         ++eventCount;
         return true;
      case 33:
         eventQueue[base + 0] = type;
         eventQueue[base + 1] = (short)(restore?frameStates[levelCount]:cleared);
         eventQueue[base + 2] = x;
         eventQueue[base + 3] = y;
         ++levelCount;
         return true;
      default:
         return false;
      }
   }

   public static final void processEvents() {
      for(int index = 0; index < levelCount; ++index) {
         int base = 8 * index;
         short entryState;
         if((entryState = eventQueue[base + 1]) >= 0) {
            short type = eventQueue[base + 0];
            short x = eventQueue[base + 2];
            short y = eventQueue[base + 3];
            switch(type) {
            case 14:
               // A type 14 pickup in state 0 is tested only while on screen. Once it is flying
               // (state 1), it keeps moving even when off screen.
               if(!isOnScreen(x, y) && entryState != 1) {
                  break;
               }

               switch(entryState) {
               case 0:
                  int[] box;
                  (box = new int[4])[0] = x + 0;
                  box[1] = y + 8;
                  box[2] = x + 10;
                  box[3] = y + 17;
                  if(inVehicle && rectsOverlap(Battle.secondaryActor.bounds, box) || !inVehicle && rectsOverlap(Battle.primaryActor.bounds, box)) {
                     eventQueue[base + 1] = 1;
                  }
                  break;
               case 1:
                  // Collected items fly towards a fixed point on screen.
                  int dx = 200 - (x - Battle.camX);
                  int dy = 32 - (y - Battle.camY);
                  int distance;
                  if((distance = Math.abs(dx) + Math.abs(dy)) < 20) {
                     Battle.hudFlash = true;
                     Battle.needsRedraw = true;
                     Battle.addStat(3);
                     eventQueue[base + 1] = -1;
                  } else {
                     eventQueue[base + 2] += dx * 20 / distance;
                     eventQueue[base + 3] += dy * 20 / distance;
                  }
                  break;
               default:
                  break;
               }
               break;
            case 33:
               if(isOnScreen(x, y)) {
                  int[] area;
                  (area = new int[4])[0] = x - 5;
                  area[1] = y - 5;
                  area[2] = x + 5;
                  area[3] = y + 5;
                  // A save fires only when the spot differs from the last saved x/y, so standing
                  // on the same spot does not repeat it.
                  if(rectsOverlap(Battle.primaryActor.bounds, area) && (Battle.savedActorIdx != x || Battle.savedActorIdx2 != y)) {
                     Battle.savedActorIdx = x;
                     Battle.savedActorIdx2 = y;
                     // The 16-byte record holds: marker 1, x, y, facing, stat 0, stat 3, stat 2
                     // divided by 1000, then unitLevel and unitRank as single bytes.
                     Battle.writeShort(packetBuffer, 0, (short)1);
                     Battle.writeShort(packetBuffer, 2, x);
                     Battle.writeShort(packetBuffer, 4, y);
                     Battle.writeShort(packetBuffer, 6, (short)(Battle.primaryActor.facingLeft?1:0));
                     Battle.writeShort(packetBuffer, 8, (short)Battle.statCounters[0]);
                     Battle.writeShort(packetBuffer, 10, (short)Battle.statCounters[3]);
                     Battle.writeShort(packetBuffer, 12, (short)(Battle.statCounters[2] / 1000));
                     Battle.writeByte(packetBuffer, 14, (int)(byte)Battle.unitLevel);
                     Battle.writeByte(packetBuffer, 15, (int)(byte)Battle.unitRank);
                     // The entry is ended before the snapshot below, so the saved states already
                     // record this spot as used.
                     eventQueue[base + 1] = -1;

                     int slot;
                     // Every live actor whose saveSlot is not -98 is written to its own save slot.
                     for(slot = 0; slot < Battle.actorCount; ++slot) {
                        if(Battle.actors[slot] != null && Battle.actors[slot].saveSlot != -98) {
                           Battle.saveEntity(Battle.actors[slot], Battle.actors[slot].saveSlot);
                        }
                     }

                     // All 60 entry states are copied as bytes. This includes entries past
                     // levelCount, which stay 0 unless set earlier.
                     for(slot = 0; slot < 60; ++slot) {
                        frameStates[slot] = (byte)eventQueue[8 * slot + 1];
                     }

                     // Slots flagged -99 get -99 in the first element of their 14-element record.
                     for(slot = 0; slot < Battle.maxActors; ++slot) {
                        if(Battle.actorSaveFlags[slot] == -99) {
                           Battle.actorSaveBuf[slot * 14] = -99;
                        }
                     }
                  }
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The visible area is inclusive: 241 x-values from camX and 321 y-values from camY.
    */
   public static final boolean isOnScreen(int x, int y) {
      if(x < Battle.camX) {
         return false;
      } else if(x > Battle.camX + 240) {
         return false;
      } else if(y < Battle.camY) {
         return false;
      } else if(y > Battle.camY + 320) {
         return false;
      } else {
         return true;
      }
   }

   public static final void drawEvents() {
      // camY is shifted up by 47 so that both the visibility test and the draw offset use the
      // shifted view. Pickups therefore appear 47 pixels lower on screen.
      Battle.camX -= 0;
      Battle.camY -= 47;

      for(int index = 0; index < levelCount; ++index) {
         int base = 8 * index;
         short entryState;
         if((entryState = eventQueue[base + 1]) >= 0) {
            short type = eventQueue[base + 0];
            short x = eventQueue[base + 2];
            short y = eventQueue[base + 3];
            switch(type) {
            // Only type 14 entries are drawn, including ones flying to the HUD. Type 33 entries
            // draw nothing here.
            case 14:
               if(isOnScreen(x, y)) {
                  Battle.sheets[12].drawAnimated(graphics, 0, true, x - Battle.camX, y - Battle.camY, 0, 0, 0);
               }
               break;
            default:
               break;
            }
         }
      }

      // The camera shift must be undone because camX and camY are shared with the rest of the
      // battle code.
      Battle.camX += 0;
      Battle.camY += 47;
   }
}
