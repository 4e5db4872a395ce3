/*
 * Represents one level object: the constructor reads a short-valued record, using slot 0 for the
 * type, slot 1 for typeId, slots 2 and 3 for the position, slot 5 for the initial state and slot 6
 * for the flags, plus type-specific slots for ranges, links and timers. Each frame,
 * renderAndUpdate draws the actor with a camera offset and advances its animation. updateMovement
 * integrates velocity in 8.8 fixed point and then dispatches to a per-type behaviour. handleAction
 * applies hits and events. Static fields hold state shared by all actors, such as the pause
 * divisor, the vehicle mode, the hint timer and the held slot used to hand a new child to its
 * parent.
 */
import javax.microedition.lcdui.Graphics;

// A game object set up from a level record of short values.
public final class Actor {
   /**
    * Holds posX in 8.8 fixed point (posX << 8) so that velocities below one pixel per update add
    * up over several updates.
    */
   public int subX;
   public int subY;
   /**
    * Bitmask; bit 0 follows facingLeft and mirrors drawing and boxes, and bit 128 stops draw()
    * from being called in renderAndUpdate.
    */
   public int flags;
   public int queuedState = -1;
   public int state = -1;
   public int frameTick;
   public int stepCount;
   public int phase2;
   /**
    * Holds the box as {left, top, right, bottom} in world pixels; index 2 is index 0 plus the
    * width, and index 3 is index 1 plus the height.
    */
   public int[] bounds;
   public int[] attackBounds;
   public int[] boundsEdge;
   public boolean dirty;
   public boolean active3;
   public AnimationSet animations;
   public Actor target;
   public Actor partner;
   public int velocityX;
   public int velocityY;
   public int accelX;
   public int accelY;
   public int posX;
   public int posY;
   public boolean facingLeft;
   public int typeId;
   public int type;
   public int animId;
   public int mode;
   public int cooldown;
   public int phase;
   public int timer;
   public boolean active;
   public int health;
   public int bonus;
   public int maxX;
   public int anchor;
   public int counter;
   public int counter2;
   public int mode2;
   private int linkId;
   private int linkValue;
   private int[] boundsBackup;
   public static boolean paused;
   /**
    * Divisor used while paused: velocity and acceleration are divided by it, and non-type-3 actors
    * animate only on screen ticks that are a multiple of it.
    */
   public static int frameCounter;
   public Actor spawned;
   public static Actor cachedActor;
   /**
    * Transfer slot: createChild stores the new actor here and spawnChild moves it into target,
    * then sets this back to null.
    */
   public static Actor held;
   public static int difficulty;
   static final int[] STATE_LIST = {63, 64, 65, 66, 121, 65568, 65568, 65568, 65568};
   private int frontTileL;
   private int frontTileR;
   public boolean active2;
   public static final int[] STATE_MAP;
   /**
    * Incremented by every type-7 construction, so construction order decides which bit of
    * Game.unitRank each such actor tests.
    */
   public static byte lastKey;
   public static Graphics graphics;
   /**
    * Counts down in renderAndUpdate; the animation advances only while this is zero or negative.
    */
   private int idleTicks = 0;
   private static int fallStartY;
   private static boolean actionHeld;
   public static int stageScore;
   public static int stageTime;
   public static int stageIndex;
   public static int stageFlags;
   public static boolean gameActive;
   public static int itemCount;
   static byte eventCode;
   static int eventTimer;
   public static boolean inVehicle;
   static int markX;
   static int markY;
   static int markTimer;
   static Actor markedActor;
   static int spawnX;
   static int spawnY;
   static int spawnTimer;
   public static int enemyCount;
   boolean carried;
   int carryTimer;
   int clearMask;
   int mapWidth;
   int attackRange;
   public static final int[] STAGE_TIME_A;
   public static final int[] STAGE_TIME_B;
   public static final int[] STAGE_TIME_C;
   public static final int[] BONUS_TIME;
   public static final int[] LIFE_TIME;
   public static final int[] STAGE_TIME_D;
   private boolean hasTarget = false;
   private int frame = 0;
   private int arcX = 0;
   private int arcY = 0;
   public static int hintTimer;
   public int dist = 10;
   public int maxDist = 1;

   public Actor(short[] spec) {
      this.type = spec[0];
      this.typeId = spec[1];
      this.posX = spec[2];
      this.posY = spec[3];
      // Seeds the fixed-point copies from the pixel position, e.g. posX 10 gives subX 2560.
      this.subX = this.posX << 8;
      this.subY = this.posY << 8;
      // Bit 0 of the record's flag word gives the initial facing, and the whole word is kept as
      // flags, so bit 0 and facingLeft agree from the start.
      this.facingLeft = (spec[6] & 1) != 0;
      this.flags = spec[6];
      // A STATE_MAP entry of -1 means the type has no sheet, and animations stays null.
      if (STATE_MAP[this.type] != -1) {
         this.animations = Game.getSheet(STATE_MAP[this.type]);
      }

      switch(this.type) {
      case 0:
         this.animId = 101;
         // The chained assignment sets both Game.maxBarWidth and this cooldown to 57.
         this.cooldown = Game.maxBarWidth = 57;
         this.phase = 0;
         this.snapToGrid();
         break;
      case 2:
         this.animId = 100;
         this.cooldown = 150;
         this.phase = 0;
         this.flags |= 16;
         this.snapToGrid();
         break;
      case 3:
         this.animId = 302;
         this.bonus = spec[7];
         this.anchor = spec[8];
         this.linkId = spec[11];
         this.mode2 = spec[12];
         if (this.mode2 == 1) {
            this.flags |= 16;
         }
         break;
      case 7:
         this.animId = 2;
         // Takes the current counter value and then increments it, so successive type-7 actors get
         // 0, 1, 2 and so on if the counter starts at 0.
         this.mode2 = lastKey++;
         // Writes the initial state back into the record before setState(spec[5]) reads it at the
         // end of the constructor: 0 if bit mode2 of Game.unitRank is set, otherwise 2. For
         // example, unitRank 5 (binary 101) with mode2 1 gives state 2.
         spec[5] = (short)((Game.unitRank & 1 << this.mode2) != 0 ? 0 : 2);
         break;
      case 8:
         this.bonus = spec[7];
         this.maxX = spec[8];
         this.counter = spec[9];
         this.counter2 = spec[4];
         this.animId = 1;
         if (spec[5] == 0 || spec[5] == 1) {
            this.animId = 100;
         }

         // In state 5, maxX and counter2 are scaled by 256 into the same 8.8 units as subX/subY.
         if (spec[5] == 5) {
            this.maxX <<= 8;
            this.counter2 <<= 8;
         }

         this.linkId = spec[10];
         break;
      case 9:
         this.anchor = spec[4];
         break;
      case 12:
         this.maxDist = 3;
         this.flags |= 16;
         this.animId = 99;
         this.mode2 = 0;
         if (spec[4] == 1) {
            this.mode2 = 1;
         }

         this.anchor = 0;
         this.bonus = this.typeId;
         this.counter2 = -1;
         this.counter = spec[7];
         this.linkId = spec[8];
         break;
      case 15:
         this.animId = 0;
         this.bonus = spec[4];
         this.anchor = spec[5];
         this.counter = spec[7];
         this.counter2 = spec[8];
         this.maxX = spec[9];
         this.linkValue = spec[10];
         if (this.type == 15) {
            if (spec[5] == 0 || spec[5] == 1 || spec[5] == 3 || spec[5] == 2 || spec[5] == 5) {
               this.animId = 1;
               if (this.maxX <= 0) {
                  this.maxX = 10;
               }

               // Adds a fixed 46 to maxX; with the default maxX of 10 this gives mode2 = 56.
               this.mode2 = this.maxX + 17 + 20 + 9;
            }

            // States 0, 1, 3 and 5 are rewritten to 3 in the record, so setState later receives 3.
            // State 2 gets animId 1 above but keeps its own state and does not get flag 16.
            if (spec[5] == 1 || spec[5] == 0 || spec[5] == 1 || spec[5] == 5 || spec[5] == 3) {
               spec[5] = 3;
               this.active3 = true;
               this.flags |= 16;
            }
         }

         this.maxDist = 2;
         break;
      case 16:
         this.animId = 1;
         break;
      case 18:
         this.animId = 100;
         this.cooldown = STAGE_TIME_A[Game.currentWorld];
         // A value of 16 or more in slot 4 carries an extra bit: bonus becomes 1 and 16 is
         // removed, so 17 becomes 1, which then selects mode2 1 below.
         if (spec[4] >= 16) {
            this.bonus = 1;
            spec[4] -= 16;
         }

         // mode2 is 0 only when slot 4 is not 1 and the initial state is negative. For example,
         // slot 4 = 0 with state -1 gives mode2 0, and slot 4 = 0 with state 2 gives mode2 1.
         if (spec[4] != 1 && spec[5] < 0) {
            this.mode2 = 0;
         } else {
            this.mode2 = 1;
         }

         if (this.mode2 == 1 && spec[5] < 0) {
            this.state += 0;
         }

         this.counter2 = 0;
         this.clearMask = 50;
         this.mapWidth = -1;
         this.attackRange = 150;
         this.snapToGrid();
         break;
      case 19:
      case 44:
      case 46:
      case 48:
         this.animId = 102;
         this.counter = spec[7];
         this.linkId = spec[8];
         this.mode2 = spec[4];
         break;
      case 22:
         this.flags |= 16;
         this.animId = 99;
         // The speed from slot 11 is shifted into 8.8 units. Mode2 values 0 and 2 use it as
         // horizontal velocity with an x range, and every other mode2 uses it as vertical velocity
         // with a y range.
         this.anchor = spec[11] << 8;
         this.counter = spec[12];
         this.counter2 = 0;
         this.mode2 = spec[4];
         if (this.mode2 != 0 && this.mode2 != 2) {
            this.bonus = this.posY + spec[8];
            this.maxX = this.posY + spec[8] + spec[10];
            this.velocityX = 0;
            this.velocityY = this.anchor;
         } else {
            this.bonus = this.posX + spec[7];
            this.maxX = this.posX + spec[7] + spec[9];
            this.velocityX = this.anchor;
            this.velocityY = 0;
         }

         // Keeps bonus at or below maxX when the extent is negative. For example, posX 100, slot 7
         // = 20 and slot 9 = -50 give 120 and 70, which are swapped to the range 70..120.
         if (this.bonus > this.maxX) {
            int swap = this.bonus;
            this.bonus = this.maxX;
            this.maxX = swap;
         }

         this.mode = 1;
         // Initial state 0 starts the mover stopped, with mode 0 and zero velocity.
         if (spec[5] == 0) {
            this.mode = 0;
            this.velocityX = 0;
            this.velocityY = 0;
         }
         break;
      case 23:
         this.flags |= 16;
         this.animId = 98;
         this.bonus = spec[7];
         this.maxX = spec[8];
         this.counter = 0;
         this.counter2 = 0;
         this.mode = spec[4];
         break;
      case 25:
         this.animId = 99;
         // Copies record slots 7 to 14 into an eight-entry array and reads slot 15, so type-25
         // records need at least 16 slots.
         this.boundsBackup = new int[8];

         for(int i = 0; i < 8; ++i) {
            this.boundsBackup[i] = spec[7 + i];
         }

         this.counter = spec[15];
         this.mode = 0;
         break;
      case 26:
         this.flags |= 16;
         this.animId = 100;
         this.cooldown = BONUS_TIME[Game.currentWorld];
         this.clearMask = 40;
         this.mapWidth = -1;
         this.attackRange = 25;
         this.snapToGrid();
         break;
      case 28:
         this.animId = 0;
         this.linkId = spec[7];
         this.counter = spec[8];
         spec[5] = 0;
         this.mode = 0;
         // Flag 128 stops draw() until the actor is first found visible, because renderAndUpdate
         // clears that bit for every visible type other than 33, 34 and 35.
         this.flags |= 128;
         this.flags |= 16;
         break;
      case 29:
         this.animId = 102;
         this.maxDist = 2;
         if (spec[4] == 0) {
            this.mode = 4;
            this.mode2 = 0;
         } else {
            this.mode = 0;
            this.mode2 = 1;
         }
         break;
      case 30:
         this.animId = 99;
         this.mode = 0;
         break;
      case 31:
         this.animId = 99;
         // Initial states 0 to 2 record posY as anchor and slot 7 as bonus; states 3 to 5 use slot
         // 7 as timer; higher states set neither.
         if (spec[5] <= 2) {
            this.flags |= 16;
            this.anchor = this.posY;
            this.bonus = spec[7];
         } else if (spec[5] <= 5) {
            this.flags |= 16;
            this.timer = spec[7];
         }
         break;
      case 34:
         this.animId = 300;
         this.anchor = spec[4];
         this.counter = spec[7];
         this.counter2 = spec[8];
         this.mode2 = spec[9];
         this.bonus = spec[10];
         this.maxX = spec[11];
         this.linkId = spec[14];
         if (this.linkId > 0) {
            // Only a positive link id is looked up; with 0 or less, partner stays null and the
            // partner test below is false.
            this.partner = Game.findActor(this.linkId);
         }

         // renderAndUpdate always sets bit 128 for types 33 to 35, so draw() is never called for
         // this type.
         this.flags |= 128;
         // The && binds tighter than ||: flag 16 is set for initial states 15 or 16, or when a
         // partner exists and has type 29.
         if (spec[5] == 15 || spec[5] == 16 || this.partner != null && this.partner.type == 29) {
            this.flags |= 16;
         }
         break;
      case 35:
         this.animId = 0;
         this.counter = spec[11];
         this.linkId = spec[12];
         this.linkValue = spec[13];
         this.mode2 = spec[14];
         this.flags |= 128;
         break;
      case 36:
         this.counter = spec[13];
         this.counter2 = spec[14];
         this.flags |= 16;
         break;
      case 37:
         this.flags |= 16;
         this.counter = spec[11];
         this.bonus = spec[12];
         // A bonus of -1 stands for a default: 120 when counter is 0 or 4, and 160 when counter is
         // 3 or 5; other counters keep -1.
         if ((this.counter == 0 || this.counter == 4) && this.bonus == -1) {
            this.bonus = 120;
         }

         if ((this.counter == 3 || this.counter == 5) && this.bonus == -1) {
            this.bonus = 160;
         }
         break;
      case 38:
         this.flags |= 16;
         this.animId = 100;
         // Six slots start at zero. Mode 1 fills slots 0 to 2 from record slots 10 to 12 and sets
         // slot 3 to 1, while mode 0 leaves all six at zero.
         this.boundsBackup = new int[6];
         if (spec[4] == 1) {
            this.mode2 = 1;
            this.counter2 = -1;

            for(int i = 0; i < 3; ++i) {
               this.boundsBackup[i] = spec[10 + i];
            }

            this.boundsBackup[3] = 1;
            this.linkId = spec[9];
            this.cooldown = STAGE_TIME_C[Game.currentWorld];
         } else {
            this.mode2 = 0;
            this.cooldown = STAGE_TIME_B[Game.currentWorld];
         }

         this.boundsBackup[4] = 0;
         this.boundsBackup[5] = 0;
         this.clearMask = 65;
         this.mapWidth = 9999;
         this.attackRange = 20;
         // The x range is posX + slot 7 to that plus slot 8; unlike type 22 it is not swapped, so
         // a negative slot 8 leaves maxX below bonus.
         this.bonus = this.posX + spec[7];
         this.maxX = this.posX + spec[7] + spec[8];
         this.anchor = 0;
         this.counter = 100;
         this.snapToGrid();
         break;
      case 39:
      case 41:
         this.animId = 0;
         break;
      case 42:
         this.flags |= 16;
         this.animId = 98;
         this.linkId = spec[7];
         this.mode = spec[4];
         break;
      case 49:
         this.animId = 99;
         this.mode = 0;
         this.mode2 = spec[4];
         if (this.mode2 == 1) {
            this.flags |= 16;
            this.mode = 1;
         }

         this.counter = spec[7];
         this.counter2 = 0;
         if (spec[8] != 0) {
            this.timer = spec[8];
         } else {
            // Without an explicit slot 8, timer is 0 for initial states below 12 and 1 otherwise,
            // plus 2 when facing left. For example, state 14 facing left gives 3.
            this.timer = spec[5] < 12 ? 0 : 1;
            this.timer += this.facingLeft ? 2 : 0;
         }

         // Timer 2 comes from an explicit slot 8 of 2, or from a state below 12 while facing left.
         if (this.timer == 2) {
            this.flags |= 2;
         }
         break;
      case 50:
         this.maxDist = 3;
         this.animId = 102;
         this.cooldown = LIFE_TIME[Game.currentWorld];
         this.mode2 = spec[7];
         // The x range runs from posX + slot 9 to posX + slot 9 + slot 11.
         this.bonus = spec[9] + this.posX;
         this.maxX = spec[9] + spec[11] + this.posX;
         this.clearMask = 65;
         this.mapWidth = 240;
         this.attackRange = 20;
         this.flags |= 16;
         break;
      case 52:
         this.animId = 101;
         break;
      default:
         break;
      }

      // Type 36 skips setState, so its state stays at the field default of -1.
      if (this.type != 36) {
         this.setState(spec[5]);
      }

      // Types 0 and 2 are lowered by runLoop right after their state is set, before any frame
      // runs.
      if (this.type == 0 || this.type == 2) {
         this.runLoop();
      } else if (this.type == 9) {
         // box offsets depend on the current state
         int top;
         int left;
         int width;
         int height;
         // The offsets are pixel distances from posX/posY; states 3 and 2 select larger boxes than
         // the default.
         if (this.state == 3) {
            top = -17;
            left = -387;
            width = 410;
            height = 231;
         } else if (this.state == 2) {
            top = -19;
            left = -433;
            width = 457;
            height = 256;
         } else {
            top = -19;
            left = -221;
            width = 245;
            height = 146;
         }

         int bottom = top + height;
         int right = left + width;
         // The box arrays are allocated only when still null.
         if (this.bounds == null) {
            this.bounds = new int[4];
            this.attackBounds = new int[4];
            this.boundsEdge = new int[4];
         }

         // With bit 0 set, the box is mirrored about posX. The default box (left -221, width 245,
         // so right 24) spans posX-221..posX+24, or posX-24..posX+221 when mirrored. attackBounds
         // is the 15-pixel-wide strip at the bottom-left, or bottom-right when mirrored.
         if ((this.flags & 1) != 0) {
            this.bounds[0] = -right + this.posX;
            this.bounds[2] = -left + this.posX;
            this.attackBounds[0] = this.bounds[2] - 15;
            this.attackBounds[2] = this.bounds[2];
         } else {
            this.bounds[0] = left + this.posX;
            this.bounds[2] = right + this.posX;
            this.attackBounds[0] = this.bounds[0];
            this.attackBounds[2] = this.bounds[0] + 15;
         }

         this.bounds[1] = top + this.posY;
         this.bounds[3] = bottom + this.posY;
         // Covers only the bottom 15 pixels of the box.
         this.attackBounds[1] = this.bounds[3] - 15;
         this.attackBounds[3] = this.bounds[3];
         this.boundsEdge[0] = this.bounds[0];
         this.boundsEdge[1] = this.bounds[1];
         this.boundsEdge[2] = this.bounds[2];
         this.boundsEdge[3] = this.bounds[3];
      } else if (this.type != 3 && this.type != 36 && this.type != 37 && this.type != 35) {
         // For type 34, the box starts at the position itself and takes its width and height from
         // slots 12 and 13.
         if (this.type == 34) {
            this.bounds = new int[4];
            this.attackBounds = new int[4];
            this.boundsEdge = new int[4];
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.bounds[0] + spec[12];
            this.bounds[3] = this.bounds[1] + spec[13];
         } else {
            this.getScreenBounds();
         }
      } else {
         // Types 3, 35, 36 and 37 take the box from record offsets (slots 7 and 8) and size (slots
         // 9 and 10) instead of from the sheet.
         this.bounds = new int[4];
         this.attackBounds = new int[4];
         this.boundsEdge = new int[4];
         this.bounds[0] = spec[7] + this.posX;
         this.bounds[1] = spec[8] + this.posY;
         this.bounds[2] = this.bounds[0] + spec[9];
         this.bounds[3] = this.bounds[1] + spec[10];
         // Type 36 also gets a second box at its position, sized by slots 11 and 12.
         if (this.type == 36) {
            this.attackBounds[0] = this.posX;
            this.attackBounds[1] = this.posY;
            this.attackBounds[2] = this.attackBounds[0] + spec[11];
            this.attackBounds[3] = this.attackBounds[1] + spec[12];
         }

         // For type 3 in mode 1, slots 7 and 8 are used as absolute coordinates rather than as
         // offsets from the position.
         if (this.type == 3 && this.mode2 == 1) {
            this.bounds[0] = spec[7];
            this.bounds[1] = spec[8];
            this.bounds[2] = this.bounds[0] + spec[9];
            this.bounds[3] = this.bounds[1] + spec[10];
         }
      }
   }

   // Moves down in steps of 24 until the position update reports a landing.
   public final void runLoop() {
      while(true) {
         // velocityY is set to 1 only for the position check and set back to 0 right after. The
         // loop's only exit is active2 becoming true inside updatePosition.
         this.velocityY = 1;
         this.updatePosition(true);
         this.velocityY = 0;
         if (this.active2) {
            return;
         }

         this.posY += 24;
      }
   }

   /**
    * Effect 0 adds value to animId. Effect 1 with value 1 clears bit 32, with 0 sets bit 32 and
    * with 2 sets bit 16; any other value does nothing. Effect 2 removes this actor from the game,
    * and other effects are ignored.
    */
   final void applyEffect(int effect, int value) {
      switch(effect) {
      case 0:
         if (value != 0) {
            this.animId += value;
         }
         break;
      case 1:
         if (value == 1) {
            this.flags &= -33;
         } else if (value == 0) {
            this.flags |= 32;
         } else if (value == 2) {
            this.flags |= 16;
         }
         break;
      case 2:
         Game.removeActor(this);
      }

   }

   /**
    * Zeroing idleTicks lets the next renderAndUpdate call advance the animation.
    */
   public final void resetWait() {
      this.idleTicks = 0;
   }

   public final boolean renderAndUpdate() {
      boolean visible;
      if (visible = this.isVisible()) {
         if (visible && this.type != 34 && this.type != 35 && this.type != 33) {
            // -129 is every bit except 128, so visible actors other than types 33 to 35 get drawn;
            // those three always keep bit 128 and skip draw().
            this.flags &= -129;
         } else {
            this.flags |= 128;
         }

         Game.camX -= 0;
         // Shifts the camera 47 pixels for all drawing in this block; the matching += at the end
         // of the block restores it before any return.
         Game.camY -= 47;
         if (this.type == 9) {
            // line between the first and last cell of the entry
            int entry = this.animations.getEntryCellIndex(this.state, 0);
            int cellCount = this.animations.getGroupSize(entry);
            int startX = this.animations.getCellX(entry, 0);
            int startY = this.animations.getCellY(entry, 0);
            int endX = this.animations.getCellX(entry, cellCount - 1);
            int endY = this.animations.getCellY(entry, cellCount - 1);
            startY += 10;
            endY += 14;
            if ((this.flags & 1) != 0) {
               endX = -endX;
               startX -= 10;
               endX -= 10;
            } else {
               startX += 10;
               endX += 10;
            }

            graphics.setColor(0);
            // Three lines one pixel apart on each axis form a thicker line; the cells drawn after
            // it are the first, last, second and second-to-last of the entry.
            graphics.drawLine(this.posX - 1 + startX - Game.camX, this.posY - 1 + startY - Game.camY, this.posX - 1 + endX - Game.camX, this.posY - 1 + endY - Game.camY);
            graphics.drawLine(this.posX + startX - Game.camX, this.posY + startY - Game.camY, this.posX + endX - Game.camX, this.posY + endY - Game.camY);
            graphics.drawLine(this.posX + 1 + startX - Game.camX, this.posY + 1 + startY - Game.camY, this.posX + 1 + endX - Game.camX, this.posY + 1 + endY - Game.camY);
            this.animations.drawCell(graphics, entry, 0, this.posX - Game.camX, this.posY - Game.camY, this.flags, Game.camX, Game.camY);
            this.animations.drawCell(graphics, entry, cellCount - 1, this.posX - Game.camX, this.posY - Game.camY, this.flags, Game.camX, Game.camY);
            this.animations.drawCell(graphics, entry, 1, this.posX - Game.camX, this.posY - Game.camY, this.flags, Game.camX, Game.camY);
            this.animations.drawCell(graphics, entry, cellCount - 2, this.posX - Game.camX, this.posY - Game.camY, this.flags, Game.camX, Game.camY);
         } else if (this.type != 29 || this.state == 5 || this.state == 6) {
            if ((this.flags & 128) == 0) {
               this.draw(Game.camX, Game.camY);
            }

            if (this.type == 18 && this.hasTarget) {
               // arcX/arcY are 8.8 values, so >> 8 converts them to pixels.
               this.animations.drawEntry(graphics, 29, this.frame, this.arcX >> 8, this.arcY >> 8, this.facingLeft ? 1 : 0, Game.camX, Game.camY);
            }
         }

         // The && binds tighter than ||: the bar appears in states 77 to 81 while actionHeld is
         // false, or in state 88 at any time. It is placed 30 pixels ahead of the facing side and
         // 84 pixels up, and filled by hintTimer.
         if (this.type == 0 && ((this.state == 77 || this.state == 78 || this.state == 79 || this.state == 80 || this.state == 81) && !actionHeld || this.state == 88)) {
            int barLength = 25;
            if (this.state == 88) {
               barLength = 15;
            }

            Game.drawBar(graphics, this.posX + (this.facingLeft ? -30 : 30) - Game.camX, this.posY - Game.camY - 84, barLength, hintTimer);
         } else if (this.type == 0 && (this.state == 115 || this.state == 116)) {
            int gaugeX = Game.primaryActor.posX;
            int gaugeY = Game.primaryActor.posY - 92;
            // The fill is scaled to 50 pixels; for example, a partner timer of 15 with counter 30
            // fills 25. The position and values come from the primary actor, not from this one.
            Game.drawGauge(graphics, gaugeX - Game.camX, gaugeY - Game.camY, 50, Game.primaryActor.partner.timer * 50 / Game.primaryActor.partner.counter, 0);
         } else if (this.type == 0 && this.state == 123) {
            int gaugeX = Game.primaryActor.posX;
            int gaugeY = Game.primaryActor.posY - 20;
            Game.drawGauge(graphics, gaugeX - Game.camX, gaugeY - Game.camY, 50, Game.primaryActor.timer * 50 / Game.primaryActor.counter, 0);
         }

         Game.camX += 0;
         Game.camY += 47;
      }

      // While paused, every type except 3 animates only when screenTicks is a multiple of
      // frameCounter. For example, frameCounter 3 gives one step every third tick. The method
      // returns true on every path.
      if (paused && this.type != 3 && Game.screenTicks % frameCounter != 0) {
         return true;
      } else {
         // During a transition, only actors using sheets 2 or 6 keep animating.
         if (!Game.transitionActive || this.animations == Game.sheets[2] || this.animations == Game.sheets[6]) {
            if (this.idleTicks > 0) {
               --this.idleTicks;
               if (this.idleTicks == 0) {
                  // Moving the counter past zero makes the call that finishes a wait still skip
                  // the animation. A wait of 2 therefore skips two calls, and the third call
                  // ticks.
                  --this.idleTicks;
               }
            } else {
               this.tickAnimation();
            }
         }

         // The && binds tighter than ||: the check runs for types 25 and 48 always, and for type
         // 52 only in state 4.
         if (this.type == 25 || this.type == 48 || this.type == 52 && this.state == 4) {
            this.checkFinished();
         }

         return true;
      }
   }

   public final void handleAction(int action, int x, int y, Actor source) {
      int kind;
      // Action 4 becomes 18, with horizontal motion stopped, when the secondary actor is in state
      // 28 while inVehicle is set, or when the primary's state is in the isSolidKind list outside
      // the vehicle.
      if (action == 4 && (inVehicle && Game.secondaryActor.state == 28 || !inVehicle && isSolidKind(Game.primaryActor.state))) {
         kind = 18;
         this.velocityX = 0;
      } else {
         kind = action;
      }

      switch(kind) {
      case 4:
         // In vehicle mode the hit sets state 3 (or 4 from states 2 and 40), applies 4 damage and
         // returns early, skipping the dirty-box refresh at the end.
         if (inVehicle) {
            if (this.state != 2 && this.state != 40) {
               this.setState(3);
            } else {
               this.setState(4);
            }

            this.applyDamage(4);
            return;
         }

         // Outside the vehicle, primary states 45 and 106 ignore the hit entirely: no sound and no
         // damage.
         if (Game.primaryActor.state == 45 || Game.primaryActor.state == 106) {
            return;
         }

         // An actor already in state 42, 43, 44 or 87 keeps its state but still gets the sound and
         // damage below. source is dereferenced here, so it must not be null for this action.
         if (this.state != 42 && this.state != 44 && this.state != 43 && this.state != 87) {
            if (this.state != 11 && this.state != 12) {
               this.setState(42);
            } else {
               this.setState(43);
            }

            // A hit from types 18, 38 or 26 turns the plain state 42 into 44.
            if ((source.type == 18 || source.type == 38 || source.type == 26) && this.state == 42) {
               this.setState(44);
            }
         }

         Game.startSound(7, 1, false);
         if (source.type == 18 && source.hasTarget) {
            this.applyDamage(3);
         } else {
            this.applyDamage(4);
         }
         break;
      case 18:
         if (inVehicle) {
            this.setState(17);
            // Records the starting height 12 pixels below the current position before the vehicle
            // sequence ends.
            fallStartY = this.posY + 12;
            endCutscene();
         } else {
            this.setState(23);
            Game.startSound(7, 1, false);
         }

         this.applyDamage(4);
         break;
      case 20:
         this.applyDamage(4);
         this.setState(23);
         Game.startSound(7, 1, false);
         break;
      case 21:
         this.applyDamage(x);
         Game.startShake(10, false);
         Game.startSound(7, 1, false);
         Game.needsRedraw = true;
         break;
      case 34:
         this.accelY = this.velocityY = this.velocityX = 0;
         Game.startSound(8, 1, false);
         break;
      case 37:
         // Places the actor directly; updateMovement moves subX/subY to the new pixel position
         // while keeping their fraction.
         this.posX = x;
         this.posY = y;
         break;
      case 42:
         if (!inVehicle) {
            Game.startSound(7, 1, false);
         }

         this.target = null;
         this.applyDamage(x);
         break;
      case 43:
         // Apart from this timer, the action works on Game.primaryActor rather than on this actor.
         this.timer = 30;
         Game.startShake(5, true);
         Game.primaryActor.setState(88);
         Game.primaryActor.runLoop();
         Game.primaryActor.velocityY = Game.primaryActor.velocityX = 0;
         hintTimer = 0;
         if (Game.primaryActor.target == null) {
            // Creates the marker child only when the primary has none, so the lines below always
            // find a target to position.
            Game.primaryActor.spawnChild(3, 3, 39, 302);
         }

         // Puts the marker 80 pixels above the primary and 30 pixels to its facing side, matching
         // the bar that renderAndUpdate draws for state 88.
         Game.primaryActor.target.posY = Game.primaryActor.posY - 80;
         Game.primaryActor.target.posX = Game.primaryActor.posX + (Game.primaryActor.facingLeft ? -30 : 30);
         Game.primaryActor.target.facingLeft = false;
         break;
      default:
         break;
      }

      // A dirty flag rebuilds the boxes after the state or position changes above.
      if (this.dirty) {
         this.getScreenBounds();
      }
   }

   public final void spawnChild(int kind, int sheetId, int initialState, int anim) {
      if (this.target != null) {
         this.target = null;
      }

      // createChild leaves the new actor in the static held slot, so held must be read after this
      // call and before another createChild. The previous target is dropped without reset, unlike
      // in releaseChild.
      this.createChild(kind, sheetId, initialState, anim);
      this.target = held;
      held = null;
   }

   public final void createChild(int kind, int sheetId, int initialState, int anim) {
      // The child gets typeId -1 and dist 0, and copies the parent's position and facing. setState
      // runs before animId is assigned.
      held = new Actor();
      held.typeId = -1;
      held.dist = 0;
      held.type = kind;
      held.animations = Game.getSheet(sheetId);
      held.setState(initialState);
      held.animId = anim;
      held.posX = this.posX;
      held.posY = this.posY;
      held.facingLeft = this.facingLeft;
      held.getScreenBounds();
   }

   public final void releaseChild() {
      if (this.target != null) {
         // The child is reset before the link is dropped.
         this.target.reset();
         this.target = null;
      }
   }

   public final void updateMovement() {
      // Runs for every actor on every call, before the gate below, so the Game copies of both
      // cooldowns stay current and a change requests a redraw.
      if (Game.idleTicks != Game.secondaryActor.cooldown) {
         Game.needsRedraw = true;
         Game.idleTicks = Game.secondaryActor.cooldown;
      }

      if (Game.idleFrames != Game.primaryActor.cooldown) {
         Game.needsRedraw = true;
         Game.idleFrames = Game.primaryActor.cooldown;
      }

      int primaryX = Game.primaryActor.posX;
      // While gameActive is true, only the controlled actor passes: type 0 outside the vehicle or
      // type 2 inside it. When gameActive is false, every actor passes.
      if (!inVehicle && this.type == 0 || inVehicle && this.type == 2 || !gameActive) {
         // These four types clear active first, so they never skip an update.
         if (this.type == 19 || this.type == 46 || this.type == 44 || this.type == 48) {
            this.active = false;
         }

         // skip a single update
         if (this.active) {
            this.active = false;
            return;
         }

         // positions are kept in 8.8 fixed point
         if (paused) {
            // The subtraction binds before the shift, so sub is moved by the whole-pixel
            // difference while its fraction is kept. For example, subX 2600 (pixel 10 plus 40/256)
            // with posX set to 12 gains 512, giving 3112 (pixel 12 plus 40/256). Velocity is added
            // before acceleration, so acceleration takes effect on the next call.
            this.subX += this.posX - (this.subX >> 8) << 8;
            this.subY += this.posY - (this.subY >> 8) << 8;
            // Integer division truncates: velocity 300 with divisor 3 adds 100 per call, while an
            // acceleration of 2 with divisor 3 adds nothing.
            this.subX += this.velocityX / frameCounter;
            this.subY += this.velocityY / frameCounter;
            this.velocityX += this.accelX / frameCounter;
            this.velocityY += this.accelY / frameCounter;
            this.accelX = 0;
            this.accelY = 0;
            this.posX = this.subX >> 8;
            this.posY = this.subY >> 8;
         } else {
            this.subX += this.posX - (this.subX >> 8) << 8;
            this.subY += this.posY - (this.subY >> 8) << 8;
            this.subX += this.velocityX;
            this.subY += this.velocityY;
            this.velocityX += this.accelX;
            this.velocityY += this.accelY;
            this.accelX = 0;
            this.accelY = 0;
            this.posX = this.subX >> 8;
            this.posY = this.subY >> 8;
         }

         // Types 0 and 2 choose their routine according to inVehicle; other types have one routine
         // each.
         switch(this.type) {
         case 0:
            if (inVehicle) {
               this.applyStateEffects();
            } else {
               this.updateState3();
            }
            break;
         case 2:
            if (inVehicle) {
               this.update2();
            } else {
               this.updateAi();
            }
            break;
         case 3:
            this.resolveTarget();
            break;
         case 7:
            this.updateState();
            break;
         case 8:
            this.updateDetection();
            break;
         case 9:
            this.updateAttack();
            break;
         case 12:
            this.updateAiTick();
            break;
         case 15:
            this.updateRoutine();
            break;
         case 18:
         case 26:
         case 38:
         case 50:
            this.updateAction();
            break;
         case 19:
         case 44:
         case 46:
         case 48:
            this.updateCommands();
            break;
         case 22:
            this.updateMotion();
            break;
         case 23:
            this.updateOscillation();
            break;
         case 25:
            this.triggerChildren();
            break;
         case 28:
            this.followLinked();
            break;
         case 29:
            this.tickFall();
            break;
         case 30:
            this.updateAI();
            break;
         case 31:
            this.tick();
            break;
         case 34:
            this.updateInteraction2();
            break;
         case 35:
            this.handleInteraction();
            break;
         case 36:
            this.handleMoveEvent();
            break;
         case 37:
            this.applyTrigger();
            break;
         case 42:
            this.advanceMode();
            break;
         case 49:
            this.updateGate();
            break;
         case 52:
            this.updateState2();
         }

         if (this.dirty) {
            this.getScreenBounds();
         }

         // Bit 0 is resynced here because drawing and the type-9 boxes read the flag rather than
         // facingLeft.
         if (this.facingLeft) {
            this.flags |= 1;
         } else {
            this.flags &= -2;
         }

         // When another actor's update has moved the primary horizontally, the primary's position
         // is rechecked. In state 1, the move is undone if the tile ahead on its facing side
         // (frontTileL when facing right, frontTileR when facing left) is in the range 18 to 23.
         if (Game.primaryActor.posX != primaryX && this != Game.primaryActor) {
            Game.primaryActor.updatePosition(true);
            if (Game.primaryActor.state == 1 && (!Game.primaryActor.facingLeft && Game.primaryActor.frontTileL >= 18 && Game.primaryActor.frontTileL <= 23 || Game.primaryActor.facingLeft && Game.primaryActor.frontTileR >= 18 && Game.primaryActor.frontTileR <= 23)) {
               Game.primaryActor.posX = primaryX;
            }
         }

         // Health never stays negative after an update.
         if (this.health < 0) {
            this.health = 0;
         }

      }
   }

   /**
    * Returns true for primary states 63 to 66, 120 and 121.
    */
   private static boolean primaryInSpecialState() {
      switch(Game.primaryActor.state) {
      case 63:
      case 64:
      case 65:
      case 66:
      case 120:
      case 121:
         return true;
      default:
         return false;
      }
   }

   /**
    * handleAction tests the primary's state against this list to turn action 4 into 18 outside the
    * vehicle.
    */
   private static boolean isSolidKind(int kind) {
      switch(kind) {
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 14:
      case 15:
      case 16:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 39:
      case 41:
      case 50:
      case 54:
      case 76:
      case 105:
      case 117:
      case 118:
         return true;
      default:
         return false;
      }
   }

   /**
    * Returns true only for states 14, 15, 16 and 25.
    */
   private static boolean isLaunchState(int kind) {
      switch(kind) {
      case 14:
      case 15:
      case 16:
      case 25:
         return true;
      default:
         return false;
      }
   }

   /**
    * Returns true only for states 0, 1, 2 and 11.
    */
   private static boolean isIdleState(int kind) {
      switch(kind) {
      case 0:
      case 1:
      case 2:
      case 11:
         return true;
      default:
         return false;
      }
   }

   /**
    * Returns false only for states 70, 71, 124 and 125; every other value, including negative
    * ones, returns true.
    */
   private static boolean isInterruptibleState(int kind) {
      switch(kind) {
      case 70:
      case 71:
      case 124:
      case 125:
         return false;
      default:
         return true;
      }
   }
}
