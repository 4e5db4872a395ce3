/*
 * Holds the per-actor state of a tile-based J2ME game object: animation state and frame stepping,
 * position, velocity and bounds, and tile probes used for ground, wall, ledge and climb handling.
 * setState is the single entry point for changing animation state; it resets the frame counters
 * that tickAnimation advances and that checkFinished and draw read. The movement helpers read the
 * tile grid through Battle.getTile in 24-pixel cells, consult the shared Battle.playerActor and
 * Battle.secondaryActor, and write position, velocity and state back onto actors. Many static
 * fields are shared by every actor, such as fallStartY, the Actor.difficulty progress index and
 * the side tile probes filled only for type 2 actors.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int subX;
    public int subY;
    /**
     * Bit 256 marks an actor held as another actor's partner and is set and cleared by
     * setAttached; bit 64 stops tickAnimation and is cleared by every real state change in
     * setState.
     */
    public int flags;
    /**
     * Holds the state before the last change; a change away from state 24 leaves it untouched, and
     * it stays -1 until the first change.
     */
    public int prevState = -1;
    /**
     * Set by matchSequence to the next state of a matched sequence; while it is not -1,
     * advanceHoldSequence does nothing.
     */
    public int queuedState = -1;
    public int state = -1;
    /**
     * Frame index within the current state's animation on draw's normal path; on draw's group path
     * (frameTick and state both negative) it is passed as the group index instead.
     */
    public int stepCount;
    /**
     * Ticks spent on the current frame; a negative value sends draw to its cell-image or group
     * paths and makes tickAnimation return at once.
     */
    public int frameTick;
    public int phase2;
    public int[] bounds;
    public int[] attackBounds;
    public int[] boundsEdge;
    public boolean dirty;
    /**
     * Set by tickAnimation when the frame index wraps past the last frame, cleared by setState,
     * and reported by checkFinished.
     */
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
    public int depth;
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
    public static boolean inputLocked;
    public static int frameCounter;
    private static int[] scratch = new int[4];
    public Actor platform;
    public static Actor leader;
    public static Actor follower;
    public static int difficulty;
    /**
     * Read by matchSequence as (9+1)/2 = 5 states followed by 4 inputs: the input at index k+5
     * moves state seq[k] on to seq[k+1].
     */
    static final int[] HOLD_SEQUENCE = {63, 64, 65, 66, 121, 65568, 65568, 65568, 65568};
    private int centerX;
    private int centerY;
    private int airTime;
    private int tileAbove;
    private int groundAbove;
    private int groundDistA;
    private int groundDistB;
    private int tileBack;
    private int tileFront;
    private int leftCount;
    private int rightCount;
    private int lastKey2;
    private int tileMidRight;
    private int tileTopLeft;
    private int tileTopRight;
    private int tileBottomLeft;
    private int tileBottomRight;
    private int prevTileDown;
    private int prevTileAbove;
    private int prevTileFront;
    public boolean active2;
    private boolean blocked;
    private boolean climbing;
    private boolean sliding;
    private boolean moved;
    private boolean falling;
    private static int sideHitL;
    private static int sideHitR;
    private static int cornerL;
    private static int cornerR;
    private static int edgeL;
    private static int edgeR;
    private static int ledgeL;
    private static int ledgeR;
    public static final int[] STATE_MAP;
    public static byte lastKey;
    public static Graphics graphics;
    private int blinkTimer = 0;
    public static int scaleMode;
    public static boolean padBounds;
    private static int fallStartX;
    private static int fallStartY;
    private static int fallEndY;
    private static int fallDistance;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean firePressed;
    private static boolean jumpPressed;
    private static boolean specialPressed;
    private static int inputTimer;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    public static int scrollX;
    public static int scrollY;
    public static boolean scrolling;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int flashTimer;
    public static int flashColor;
    public static boolean bossActive;
    private static int bossTimer;
    static boolean introDone;
    static boolean outroDone;
    public static int lives;
    static byte mapId;
    static int checkpoint;
    public static boolean inVehicle;
    static boolean swapPending;
    static int swapTimer;
    static int swapX;
    static int swapY;
    static int swapState;
    static int swapFacing;
    static Actor swapActor;
    private int rangeLeft = 1365;
    private int rangeRight = 1365;
    private int rangeTop = 1365;
    private int rangeBottom = 1365;
    private int rangeMode = 0;
    static boolean soundOn;
    static int[] eventData;
    static Actor eventActor;
    static int eventX;
    static int eventY;
    static int eventTimer;
    static int eventState;
    static final int[] AIM_OFFSETS;
    static boolean eventPending;
    public static int eventCount;
    boolean isBoss;
    boolean canTrigger;
    boolean triggered;
    int triggerX;
    int triggerY;
    int triggerW;
    int triggerH;
    public static final int[] STAGE_TIME_A;
    public static final int[] STAGE_TIME_B;
    public static final int[] STAGE_TIME_C;
    public static final int[] BONUS_TIME;
    public static final int[] LIFE_TIME;
    public static final int[] HOLD_TIME;
    private int comboCount = 0;
    private boolean hitLeft = false;
    private boolean hitRight = false;
    private boolean hitTop = false;
    private boolean hitBottom = false;
    private int hitTimer = 0;
    private int hitDamage = 0;
    private int hitX = 0;
    private int hitY = 0;
    private int knockX = 0;
    private int knockY = 0;
    private int stunTimer = 0;
    public static int speedFactor;
    static final int[] EMPTY_PRIMARY;
    static final int[] EMPTY_SECONDARY;
    static int[] pathX;
    static int slotCount;
    static int slotIndex;
    static Actor[] actorPool;
    public static boolean poolReady;
    private static int poolHead;
    private static int poolTail;
    public static int poolSize;
    public static int poolUsed;
    boolean pooled = false;
    public static byte[] packetBuffer;
    public static int saveLength;
    public static boolean saveDirty;
    public int saveSlot;
    public int weight = 10;
    public int scale = 1;
    static boolean linkPending;
    Actor linkedPrev = null;
    Actor linkedNext = null;
    static Actor lastLinked;
    Actor linkedOwner = null;
    static boolean linkLocked;
    public static short[] shapeData;
    public static int shapeCount;
    public static byte[] tileData;
    // left, top, right, bottom of the area probed by checkHitArea
    private static int[] scratchTiles = new int[4];
    public static Actor ActorBackup;
    public static Actor cachedActor;
    private int frontTileL;
    private int frontTileR;
    private int leftSpan;
    private int rightSpan;
    private boolean blockedLeft;
    private boolean blockedRight;
    public static int drawCount;
    private static boolean canPressLeft;
    /**
     * Gauge shared by all actors, kept within 0..max by chargeMeter.
     */
    public static int combo;
    /**
     * tryAttack sets this to 36, and while it is above zero the random counter in state 7 cannot
     * fire.
     */
    private int cooldown2 = 0;
    public static int finalMove;
    /**
     * Transfer slot: createChild stores the new actor here and spawnChild moves it into target,
     * then sets this back to null.
     */
    public static Actor held;
    /**
     * Counts down in renderAndUpdate; the animation advances only while this is zero or negative.
     */
    private int idleTicks = 0;
    private static boolean actionHeld;
    public static boolean gameActive;
    int clearMask;
    int mapWidth;
    int attackRange;
    private boolean hasTarget = false;
    private int frame = 0;
    private int arcX = 0;
    private int arcY = 0;
    public static int hintTimer;
    public int dist = 10;
    public int maxDist = 1;
    /**
     * Reset to 0 when an attack or grab starts, and set to -1 when a type-18 struggle ends with a
     * successful 65568 press.
     */
    public static int carryState;
    /**
     * Either flag stops the state 49 move with a grid snap and ends the state 54 slide with a
     * launch.
     */
    private boolean touchingWall;
    private boolean touchingEdge;
    /**
     * While true, the attack and grab inputs in the shared checks are ignored.
     */
    public static boolean blinded;
    /**
     * posY saved on entering states 5, 14 and 49; a result of 2 in state 90 restores both this
     * actor and cachedActor to it.
     */
    private static int scrollA;
    /**
     * Counts consecutive frames in which velocityY had to be capped; any frame under the cap
     * resets it to 0.
     */
    private static int pendingX;
    /**
     * Incremented every frame spent in state 1; the wall jump there needs more than 2.
     */
    private static int walkTicks;
    private static boolean canPressRight;
    /**
     * 0 lets live input steer states 14, 15 and 25; 1 forces facingLeft false with velocityX 2560
     * and 2 forces facingLeft true with -2560. It is set from the inputs when state 14 is entered.
     */
    private static int keyState;
    /**
     * Latches state 48 uses to carry a pending turn (startPressed) and a pending exit to state 49
     * (selectPressed) across frames.
     */
    private static boolean startPressed;
    private static boolean selectPressed;
    /**
     * Latched in the camera-follow code when actionHeld is set and input 16398 is seen.
     */
    private static boolean backPressed;
    /**
     * Latched by input 65568 during state 51 and consumed and reset when its animation ends.
     */
    private static boolean attackReady;
    /**
     * Target point for the player launch at the end of state 29 after 123; both 0 selects a plain
     * horizontal launch instead.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * When boundsEnabled, the shared checks clamp posX to at least lives and at most coins.
     */
    public static boolean boundsEnabled;
    public static int coins;
    public static int lastOwnerX;
    /**
     * Equals state after every frame that reaches the dispatch.
     */
    private static int menuCursor;
    /**
     * At the shared checks, armed sends this actor to 108 and canBeat, after checkStompTarget,
     * sends it to 109; each also changes cachedActor's state.
     */
    static boolean armed;
    static boolean canBeat;
    /**
     * 0 allows the secondaryActor entry to place the player; the branch for a secondaryActor
     * counter of 70 sets it to 1.
     */
    static byte hintByte;
    /**
     * Velocity applied when state 75 ends and enters 76.
     */
    private static int launchVelocityX;
    private static int launchVelocityY;
    /**
     * Next actor in a chain hanging under a partner; states 112 and 113 follow it to the last node
     * to find the chain's lowest bounds.
     */
    Actor below = null;
    private static int noGroundTicks;
    public static int difficulty2;
    static int lastStateId;
    public int repeatCount;
    public static int minY;
    public static int lastTargetX;
    static int lastState;
    public static boolean targetPlayer;
    static boolean altControls;
    static int aimAngle;
    static int aimX;
    static int aimY;
    static int aimEndX;
    static int aimEndY;
    static Actor bullet;
    /**
     * Climbing speeds per direction. computeClimbLimits resets them to 1365 every frame and lowers
     * them near blocking tiles so the actor stops at the tile edge.
     */
    private int climbSpeedLeft = 1365;
    private int climbSpeedRight = 1365;
    private int climbSpeedUp = 1365;
    private int climbSpeedDown = 1365;
    /**
     * Upward speed used while climbing when solid ground lies right under the feet; 0 means none.
     */
    private int climbDrop = 0;
    static boolean canClimbDown;
    /**
     * Bounds of the first active actor of type 49 or 52, or null. traceAim ends the aiming line
     * inside it.
     */
    static int[] aimObstacle;
    /**
     * Only one shot exists at a time; a new shot replaces any earlier one.
     */
    static Actor projectile;
    static int projectileOriginX;
    static int projectileOriginY;
    static int projectileAngle;
    /**
     * Static, so one hit from any trap blocks every trap until some trap reaches its reset state
     * 5.
     */
    static boolean trapTriggered;
    static boolean menuOpen;
    /**
     * When set, applyDamage still triggers the fade but leaves Battle.playerActor's phase and
     * cooldown unchanged.
     */
    public static boolean godMode;
    static int bonusCount;
    boolean canAct;
    boolean flipped;
    int distance;
    private boolean flip = false;
    private boolean arrived = false;
    private boolean hit = false;
    private int arcTargetX = 0;
    private int arcTargetY = 0;
    private int arcStepX = 0;
    private int arcStepY = 0;
    static boolean frozen;
    static boolean bounced;
    /**
     * advanceStation only acts while this is 0. Any other value makes it return 0.
     */
    static int scrollOffset;
    /**
     * Consumed by updateInteraction state 17. It is cleared at the end of every updateInteraction
     * call with mode2 1, so it must be set between two calls to be seen.
     */
    public static boolean editMode;
    /**
     * Filled from counter2 when the player enters a trigger in updateDetection state 5.
     */
    private static int pendingStage;
    /**
     * Filled with -|maxX| in updateDetection state 5: maxX 3 gives -3, and maxX -2 gives -2.
     */
    private static int pendingWorld;
    /**
     * Cleared when a mode2 1 actor finishes updateInteraction state 11.
     */
    static boolean rideFlag;
    /**
     * A second name for the one-slot handoff that nothing fills: createChild hands the new actor
     * over in held, which its callers read.
     */
    public static Actor spawned;
    public static int maxIdleTicks;
    /**
     * True while the controlled actor rides or hangs on this actor. updateCollision sets it on
     * landing or grabbing and clears it once the rectangles stop overlapping.
     */
    boolean isLatched = false;
    static boolean animLocked;
    /**
     * A dormant chain (mode 0) starts growing once this actor's position falls inside its bounds,
     * and the field is then cleared so it triggers only one chain.
     */
    static Actor lastActor;
    Actor above = null;
    /**
     * Set by findFallingTarget to the match found, or null.
     */
    static Actor spawnPoint;
    /**
     * The landing target chosen by computeDropTarget, or null when the object drops onto tiles
     * instead.
     */
    Actor cargo = null;
    public Actor linkedActor;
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
     * Read by Battle's camera: while snapCamera is set, a change of this value moves the camera
     * at once. Nothing sets it, so it stays 0.
     */
    public int baseX;
    /**
     * Frame of the aiming marks that Battle draws along the aim line, animation 39 of the
     * secondary actor's sheet.
     */
    public static int aimFrame;
    /**
     * Counted down by Battle each drawn frame while above 0.
     */
    public static int effectTimer;
    /**
     * Counted up by Battle each gameplay frame.
     */
    public static int tickCount;
    /**
     * Cleared by Battle when a stage starts.
     */
    public static boolean alertShown;


    static {
        int[] directionMasks = {65568, 16388, 33024, 4112, 8256};
        STATE_MAP = new int[]{0, 2, 1, 3, -1, -1, 6, 7, 8, -1, -1, -1, 11, -1, 12, 13, 15, -1, 16, 17, -1, -1, 18, 19, -1, 22,
                23, -1, 26, 27, 28, 29, -1, 31, 31, 32, -1, -1, 33, 34, -1, 35, 25, -1, 36, -1, 37, -1, 38, 39, 40, -1,
                41};
        lastKey = 0;
        bossActive = false;
        introDone = false;
        outroDone = false;
        mapId = 0;
        swapPending = false;
        swapTimer = 0;
        swapX = 0;
        swapY = 0;
        swapState = 0;
        swapFacing = 0;
        swapActor = null;
        soundOn = true;
        eventData = null;
        eventActor = null;
        eventX = 0;
        eventY = 0;
        eventTimer = 0;
        eventState = 0;
        AIM_OFFSETS = new int[]{14, -39, 14, -45, 14, -47, 14, -51, 14, -53};
        eventPending = false;
        STAGE_TIME_A = new int[]{700, 700, 700};
        STAGE_TIME_B = new int[]{1000, 1000, 1000};
        STAGE_TIME_C = new int[]{1400, 1400, 1400};
        BONUS_TIME = new int[]{120, 120, 120};
        LIFE_TIME = new int[]{1000, 1000, 1000};
        HOLD_TIME = new int[]{60, 60, 60};
        speedFactor = 1;
        EMPTY_PRIMARY = new int[0];
        EMPTY_SECONDARY = new int[0];
        int[][] emptyTables = {EMPTY_PRIMARY, EMPTY_SECONDARY};
        pathX = new int[5];
        poolSize = 20;
        actorPool = new Actor[]{new Actor(), new Actor(), new Actor()};
        packetBuffer = new byte[32];
        linkPending = false;
        lastLinked = null;
        linkLocked = false;
    }

    /**
     * Clears the bounds arrays and the target reference.
     */
    final void reset() {
        // After this, methods that index bounds, such as the tile probes and alignPosition, cannot
        // run until bounds is assigned again.
        this.bounds = null;
        this.attackBounds = null;
        this.boundsEdge = null;
        this.target = null;
        this.boundsBackup = null;
    }

    /**
     * Detaches any current partner, then attaches the new one; passing null only detaches, and
     * passing the current partner clears and then sets its bit again, so it ends attached.
     */
    final void setAttached(Actor other) {
        if(this.partner != null) {
            // -257 is ~256, so only the attachment bit is removed from the old partner and its
            // other flags stay as they were.
            this.partner.flags &= -257;
            this.partner = null;
        }

        if(other != null) {
            this.partner = other;
            other.flags |= 256;
        }

    }

    /**
     * Applies type-specific side effects first, then switches state only when the value differs;
     * re-entering the current state keeps the running frame counters.
     */
    final void setState(int newState) {
        // Actor-type-specific state side effects
        if(this.type == 0) {
            // For type 0, entering any of these states records the current posY in the shared
            // fallStartY, the starting height later compared against.
            if(newState == 23 || newState == 24 || newState == 14
                    || newState == 17 || newState == 12 || newState == 6
                    || newState == 22 || newState == 75 || newState == 5) {
                fallStartY = this.posY;
            }
            if(newState == 23 && this.state == 28) {
                // Going from state 28 to 23 moves the actor down by the height of its current
                // bounds, bounds[3] - bounds[1].
                this.posY += this.bounds[3] - this.bounds[1];
            }
        }
        if(this.type == 2) {
            // While in state 26 only state 27 is accepted
            if(this.state == 26 && newState != 27) {
                return;
            }
        }
        if(newState != this.state) {
            // State 24 is never recorded as the previous state
            if(this.state != 24) {
                this.prevState = this.state;
            }
            this.state = newState;
            this.stepCount = 0;
            this.frameTick = 0;
            this.phase2 = 0;
            // -65 is ~64: the frozen-animation bit is dropped so the new state's animation starts
            // advancing in tickAnimation.
            this.flags &= -65;
            this.dirty = true;
            this.active3 = false;
        }
    }

    /**
     * Returns true if the current animation has played through once from the start.
     * @return true once the animation has cycled through all frames
     */
    final boolean checkFinished() {
        if(this.active3) {
            // Pins the frame to the last index each time it is asked; with a 5-frame animation
            // stepCount becomes 4, so the final frame is what draw shows.
            this.stepCount = this.animations.getAnimFrameCount(this.state) - 1;
        }
        return this.active3;
    }

    /**
     * Draws this actor's current frame.
     */
    final void draw(int viewX, int viewY) {
        if(this.animations == null) {
            return;
        }
        int x = this.posX;
        int y = this.posY;
        // The drawing path is picked by sign: a non-negative frameTick draws the animation entry
        // for state and frame, otherwise a non-negative state draws a whole cell image, otherwise
        // a non-negative stepCount draws a group; with all three negative nothing is drawn.
        if(this.frameTick >= 0) {
            this.animations.drawEntry(graphics, this.state, this.stepCount, x, y, this.flags, viewX, viewY);
        } else if(this.state >= 0) {
            this.animations.drawCellImage(graphics, this.state, x, y, this.flags);
        } else if(this.stepCount >= 0) {
            this.animations.drawGroup(graphics, this.stepCount, x, y, this.flags, viewX, viewY);
        }
    }

    /**
     * Advances the animation by one tick; wraps to the first frame when the animation finishes.
     */
    final void tickAnimation() {
        // Frozen (bit 64), unanimated and non-entry (negative frameTick) actors never advance.
        if((this.flags & 64) != 0 || this.animations == null || this.frameTick < 0) {
            return;
        }
        // The entry cell value serves as the frame's duration in ticks; a zero value holds the
        // current frame and also stops phase2 from counting.
        int duration = this.animations.getEntryCell(this.state, this.stepCount);
        if(duration == 0) {
            return;
        }
        this.frameTick++;
        this.phase2++;
        // With duration 3, frameTick goes 1 and 2 and returns, then reaches 3 and moves to the
        // next frame, so each frame lasts exactly duration ticks.
        if(duration > this.frameTick) {
            return;
        }
        this.frameTick = 0;
        this.stepCount++;
        // On wrapping, stepCount restarts at 0, resetWait runs and active3 is raised, which
        // checkFinished turns into a clamp to the last frame.
        if(this.stepCount >= this.animations.getAnimFrameCount(this.state)) {
            this.stepCount = 0;
            this.resetWait();
            this.active3 = true;
        }
    }

    /**
     * True only for trigger-capable actors with a positive cooldown that are of type 18 or 38,
     * whose Battle.maxOf of the x and y differences from the primary actor is below 100, and that
     * are in one of the listed states for their type.
     */
    public final boolean isNearPartner() {
        if(this.canTrigger && this.cooldown > 0) {
            if(this.type == 18) {
                if((Battle.maxOf(this.posX - Battle.playerActor.posX, this.posY - Battle.playerActor.posY) < 100) && (this.state == 26 || this.state == 7 || this.state == 0)) {
                    return true;
                }
            } else if(this.type == 38 && (Battle.maxOf(this.posX - Battle.playerActor.posX, this.posY - Battle.playerActor.posY) < 100) && (this.state == 9 || this.state == 10 || this.state == 18 || this.state == 0)) {
                return true;
            }
        }
        return false;
    }

    public Actor() {}

    /**
     * Aligns posX/posY to a target state and/or a grid edge described by align flags.
     * X flags: 0x800 = left bound, 0x1000 = right bound, 0x4 = keep the bounds centre,
     *          0x8 = snap to cell centre.
     * Y flags: 0x40 = top bound, 0x80 = bottom bound, 0x2000/0x4000/0x100/0x200 = snap to a
     *          grid line, 0x20 = keep the bounds centre, 0x400 = shift by the distance to the top,
     *          0x10 = snap to cell centre.
     * Bit 0 changes the state after aligning instead of before.
     * @param code  target animation state
     * @param align bitmask of alignment flags
     */
    private void alignPosition(int code, int align) {
        // When the secondary actor is active, a type 2 actor aligning into state 17 records its
        // current posY as fallStartY before any change.
        if(inVehicle && this.type == 2 && code == 17) {
            fallStartY = this.posY;
        }
        // With bit 0 clear the state changes first and getScreenBounds runs right after, so the
        // bounds read below are taken after the new state is set; with bit 0 set the existing
        // bounds are used and the state changes at the end.
        if((align & 1) == 0) {
            this.setState(code);
            this.getScreenBounds();
        }
        // The horizontal options are exclusive and checked in order, so 0x800 wins over 0x1000,
        // which wins over 4, then 8.
        if((align & 0x800) != 0) {
            this.posX = this.bounds[0];
        } else if((align & 0x1000) != 0) {
            this.posX = this.bounds[2];
        } else if((align & 4) != 0) {
            int mid = this.bounds[0] + this.bounds[2] >> 1;
            this.posX += this.centerX - mid;
        } else if((align & 8) != 0) {
            // Moves posX to the centre of its 24-pixel cell: posX 50 gives 50 % 24 = 2 and 50 - (2
            // - 12) = 60, the middle of cells 48 to 71.
            this.posX -= this.posX % 24 - 12;
        }
        // The vertical options are also exclusive and checked in order, from 0x40 down to 0x400.
        if((align & 0x40) != 0) {
            this.posY = this.bounds[1];
        } else if((align & 0x80) != 0) {
            this.posY = this.bounds[3];
        } else if((align & 0x2000) != 0) {
            // Rounds the bottom bound down to a grid line and steps one pixel above it: bounds[3]
            // 100 gives 4*24 - 1 = 95.
            this.posY = this.bounds[3] / 24 * 24 - 1;
        } else if((align & 0x4000) != 0) {
            // Rounds the bottom bound to the nearest grid line: bounds[3] 100 gives 112/24 = 4, so
            // 95, while 110 gives 122/24 = 5, so 119.
            this.posY = (this.bounds[3] + 12) / 24 * 24 - 1;
        } else if((align & 0x100) != 0) {
            this.posY = this.bounds[1] / 24 * 24 - 1;
        } else if((align & 0x200) != 0) {
            // Uses the grid line below the top bound's row: bounds[1] 100 gives (4 + 1)*24 - 1 =
            // 119.
            this.posY = (this.bounds[1] / 24 + 1) * 24 - 1;
        } else if((align & 0x20) != 0) {
            int mid = this.bounds[1] + this.bounds[3] >> 1;
            this.posY += this.centerY - mid;
        } else if((align & 0x400) != 0) {
            // Doubles the offset from the top bound: posY 100 with bounds[1] 60 becomes 140.
            this.posY += this.posY - this.bounds[1];
        }
        // Checked apart from the chain above, so the cell-centre snap can follow any of the
        // vertical options.
        if((align & 0x10) != 0) {
            this.posY -= this.posY % 24 - 12;
        }
        if((align & 1) != 0) {
            this.setState(code);
        }
    }

    /**
     * Picks the airborne state from which shared actor this is and, for the primary actor, from
     * its current state; any other actor aligns with state -1.
     */
    private void launch(int vy) {
        int anim = -1;
        if(this == Battle.secondaryActor) {
            anim = 17;
            // The secondary actor's fall is measured from 12 pixels below its current height,
            // matching the shift applied after alignment.
            fallStartY = this.posY + 12;
        } else if(this == Battle.playerActor) {
            switch (this.state) {
                case 15:
                    anim = 25;
                    break;
                case 39:
                case 41:
                    anim = 41;
                    break;
                default:
                    anim = 24;
            }
        }
        // 32 is 0x20 with bit 0 clear: change state first, then keep the bounds' vertical centre
        // where it was.
        this.alignPosition(anim, 32);
        this.posY += 12;
        this.velocityY = vy;
        // Every launch starts with the given vertical speed and the same downward acceleration of
        // 1536, whatever vy is.
        this.accelY = 1536;
    }

    /**
     * Only tries a sequence step when no state is already queued.
     */
    private void advanceHoldSequence() {
        if(this.queuedState != -1) {
            return;
        }
        if(this.matchSequence(HOLD_SEQUENCE)) {
            return;
        }
    }

    // The first half of seq holds states, the second half the inputs that advance them
    private boolean matchSequence(int[] seq) {
        // A negative Actor.difficulty turns sequence matching off and drops any queued state.
        if(Actor.difficulty < 0) {
            this.queuedState = -1;
            return false;
        }
        int offset = 0;
        // For HOLD_SEQUENCE, half is 5, so the loop checks states at indexes 0 to 3 against inputs
        // at indexes 5 to 8.
        int half = (seq.length + 1) / 2;
        // Starting at Actor.difficulty skips steps already matched, so progress is kept between
        // calls and shared by every actor.
        for(int k = Actor.difficulty; k < half - 1; k++) {
            if(this.state == seq[k] && Battle.pressedInput(seq[k + half])) {
                this.queuedState = seq[k + 1];
                Actor.difficulty++;
                // Completing the last step queues the final state and resets progress to 0, but
                // returns false instead of true.
                if(Actor.difficulty >= half - 1) {
                    Actor.difficulty = 0;
                    return false;
                }
                // A successful middle step clears the target reference before reporting the match.
                this.target = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the chosen shared actor out of this actor's bounds when they overlap, but only if it
     * is on one side and not already moving away; it is then stopped.
     */
    public final void nudgeOther(boolean useSecondary) {
        Actor sibling;
        if(useSecondary) {
            sibling = Battle.secondaryActor;
        } else {
            sibling = Battle.playerActor;
        }
        if(rectsOverlap(sibling.bounds, this.bounds)) {
            if(sibling.posX <= this.posX && sibling.velocityX >= 0) {
                // The sibling goes 20 pixels plus half this actor's width away: bounds 100 to 130
                // give posX - 20 - 15 = posX - 35.
                sibling.posX = this.posX - 20 - (this.bounds[2] - this.bounds[0]) / 2;
                sibling.accelX = 0;
                sibling.velocityX = 0;
                return;
            }
            if(sibling.posX > this.posX && sibling.velocityX <= 0) {
                sibling.posX = this.posX + 20 + (this.bounds[2] - this.bounds[0]) / 2;
                sibling.accelX = 0;
                sibling.velocityX = 0;
            }
        }
    }

    /**
     * Keeps the active shared actor within a distance band of this actor: near is the closest it
     * may come and far the farthest it may go, and -1 disables either limit.
     */
    private void clampPartner(int near, int far) {
        Actor lead = inVehicle ? Battle.secondaryActor : Battle.playerActor;
        // With only the primary actor active, a state that passes isSolidKind but fails
        // isHazardKind drops the near limit.
        if(!inVehicle && isSolidKind(Battle.playerActor.state) && !isHazardKind(Battle.playerActor.state)) {
            near = -1;
        }
        if(near != -1) {
            // A limit is enforced only while the actor is moving toward the violation; it is then
            // placed exactly at the limit and its horizontal motion stopped.
            if(lead.posX <= this.posX && this.posX - lead.posX < near && lead.velocityX > 0) {
                lead.posX = this.posX - near;
                lead.accelX = 0;
                lead.velocityX = 0;
            } else if(lead.posX > this.posX && lead.posX - this.posX < near && lead.velocityX < 0) {
                lead.posX = this.posX + near;
                lead.accelX = 0;
                lead.velocityX = 0;
            }
        }
        if(far != -1) {
            if(lead.posX <= this.posX && this.posX - lead.posX > far && lead.velocityX < 0) {
                lead.posX = this.posX - far;
                lead.accelX = 0;
                lead.velocityX = 0;
            } else if(lead.posX > this.posX && lead.posX - this.posX > far && lead.velocityX > 0) {
                lead.posX = this.posX + far;
                lead.accelX = 0;
                lead.velocityX = 0;
            }
        }
    }

    /**
     * Looks for a ledge at head height on the facing side and, when the surrounding tiles allow
     * it, snaps the actor onto it and enters state 19 (type 2) or 27 (others).
     */
    private boolean checkHoldWallEdge(int kind) {
        int flag = 0;
        // col is taken from the top bound, so it indexes rows; the probed row starts one below
        // (bounds[1] - 12)/24.
        int col = (this.bounds[1] - 12) / 24 + 1;
        int tile;
        int nearTile;
        int farTile;
        if(this.facingLeft) {
            // tile is the column just past the facing edge; nearTile is the column back toward the
            // actor and farTile the one further out.
            nearTile = (tile = (this.bounds[0] - 12) / 24) + 1;
            farTile = tile - 1;
        } else {
            nearTile = (tile = (this.bounds[2] + 12) / 24) - 1;
            farTile = tile + 1;
        }
        // When the probed cell is below 19, the probe moves one row down.
        if(Battle.getTile(tile, col) < 19) {
            col++;
        }
        int tileHere = Battle.getTile(tile, col);
        int tileBeside = Battle.getTile(tile + (this.facingLeft ? -1 : 1), col);
        // kind 0 forces the beside value and also waives the farTile test in the condition below.
        if(kind == 0) {
            tileBeside = 18;
        }
        // Needs a cell of 19 or more at the edge, a previous state other than 28, and cells of 10
        // or less above it and through the three rows beside it in the near column.
        if(tileHere >= 19 && this.prevState != 28 && Battle.getTile(tile, col - 1) <= 10 && Battle.getTile(nearTile, col) <= 10 && Battle.getTile(nearTile, col - 1) <= 10 && (Battle.getTile(farTile, col - 1) <= 10 || kind == 0) && Battle.getTile(nearTile, col + 1) <= 10 && Battle.getTile(nearTile, col + 2) <= 10) {
            // Facing left the actor lines up with the cell's right edge, facing right with its
            // left edge.
            this.posX = this.facingLeft ? tile * 24 + 24 : tile * 24;
            if(tileHere < 19 && tileBeside >= 19) {
                this.posX += this.facingLeft ? -24 : 24;
            }
            // The feet go one pixel above the row's top line, like the grid snaps in
            // alignPosition.
            this.posY = col * 24 - 1;
            if(this.type == 2) {
                this.setState(19);
            } else {
                this.setState(27);
            }
            System.out.println("<---- CheckHoldWallEdge");
            return true;
        }
        return false;
    }

    private boolean checkWallAhead() {
        int col = this.posX / 24;
        // The row comes from 12 pixels above the top bound, so the probe sits at head height.
        int row = (this.bounds[1] - 12) / 24 - 0;
        int left = col - 1;
        int right = col + 1;
        // The actor's own column is tried first, then only the neighbouring column on the facing
        // side.
        if(this.checkWallAt(col, row)) {
            return true;
        }
        if(this.facingLeft && this.checkWallAt(left, row)) {
            return true;
        }
        if(!this.facingLeft && this.checkWallAt(right, row)) {
            return true;
        }
        return false;
    }

    /**
     * Finds a wall cell in the given column and, when the cells beside it are open, snaps the
     * actor against it, facing away from the open side.
     */
    private boolean checkWallAt(int col, int row) {
        // Input or flag 2 skips columns to the right of the actor's column and input or flag 8
        // skips columns to the left, so only the opposite side is checked.
        if((Battle.pressedInput(2) || Battle.heldInput(2) || this.hasFlag(2)) && this.posX / 24 < col) {
            return false;
        }
        if((Battle.pressedInput(8) || Battle.heldInput(8) || this.hasFlag(8)) && this.posX / 24 > col) {
            return false;
        }
        int tile;
        // A cell of 19 or more one row up moves the check up a row.
        if((tile = Battle.getTile(col, row - 1)) >= 19) {
            --row;
        }
        if((tile = Battle.getTile(col, row)) >= 19) {
            int left = col - 1;
            // The left side is tried first: if the cell above and four cells beside it are 10 or
            // less, the actor snaps to the column's left edge facing right.
            if(Battle.getTile(col, row - 1) <= 10 && Battle.getTile(left, row) <= 10 && Battle.getTile(left, row - 1) <= 10 && Battle.getTile(left, row + 1) <= 10 && Battle.getTile(left, row + 2) <= 10) {
                this.posX = col * 24;
                this.facingLeft = false;
                return true;
            }
            int right = col + 1;
            // Otherwise the same test on the right side snaps the actor to the column's right
            // edge, facing left.
            if(Battle.getTile(col, row - 1) <= 10 && Battle.getTile(right, row) <= 10 && Battle.getTile(right, row - 1) <= 10 && Battle.getTile(right, row + 1) <= 10 && Battle.getTile(right, row + 2) <= 10) {
                this.facingLeft = true;
                this.posX = col * 24 + 24;
                return true;
            }
        }
        return false;
    }

    /**
     * Enters state 94 only when the primary actor's state passes isSolidKind and both middle side
     * tiles from the last probe are 9.
     */
    private boolean tryPartnerSwap() {
        if(!isSolidKind(Battle.playerActor.state) || this.lastKey2 != 9 || this.tileMidRight != 9) {
            return false;
        }
        this.setState(94);
        return true;
    }

    /**
     * Runs the 94/93/95/96 state cycle: 94 plays once and settles into 93, 93 and 95 respond to
     * held inputs each call, and 96 returns to state 0 when it finishes.
     */
    private void updateClimb() {
        if(this.state == 94) {
            if(this.checkFinished()) {
                this.getScreenBounds();
                this.facingLeft = false;
                this.setState(93);
                // After the state change the feet are placed at the bottom bound.
                this.posY = this.bounds[3];
            }
        } else if(this.state == 95 || this.state == 93) {
            boolean moving = false;
            // Velocity is cleared every call, so the actor moves only while an input is held.
            this.velocityX = 0;
            this.velocityY = 0;
            if(Battle.heldInput(4112)) {
                this.facingLeft = true;
                // Sideways motion needs the edge cells below 12; if the ground and head cells are
                // also below 9, the actor leaves the cycle through launch instead of moving.
                if(this.tileTopLeft < 12 && this.tileBottomLeft < 12 && this.lastKey2 < 12) {
                    if(this.airTime < 9 && this.groundDistA < 9 && this.lastKey2 < 9) {
                        moving = true;
                    } else {
                        this.velocityX = -1280;
                    }
                } else {
                    this.velocityX = 0;
                }
            } else if(Battle.heldInput(8256)) {
                this.facingLeft = false;
                if(this.tileTopRight < 12 && this.tileBottomRight < 12 && this.tileMidRight < 12) {
                    if(this.airTime < 9 && this.groundDistA < 9 && this.tileMidRight < 9) {
                        moving = true;
                    } else {
                        this.velocityX = 1280;
                    }
                } else {
                    this.velocityX = 0;
                }
            }
            if(Battle.heldInput(16388)) {
                // Tile 21 above the head ends the cycle through state 96 with posY snapped to the
                // top row's grid line.
                if(this.airTime == 21) {
                    this.setState(96);
                    this.posY = this.bounds[1] / 24 * 24;
                    return;
                }
                if(this.airTime == 9) {
                    this.velocityY = -1280;
                } else if(this.airTime < 12) {
                }
            } else if(Battle.heldInput(33024)) {
                // Holding down over a ground cell of 12 or more, or with both side cells below 9,
                // also leaves through launch.
                if(this.groundDistA >= 12) {
                    moving = true;
                    this.velocityY = 0;
                } else if(this.lastKey2 >= 9 || this.tileMidRight >= 9) {
                    this.velocityY = 1280;
                } else {
                    moving = true;
                }
            }
            // Leaving calls launch(0), which drops the actor with no starting vertical speed.
            if(moving) {
                this.launch(0);
                return;
            }
            // No velocity means state 93 and any velocity means state 95, so each call picks one
            // of the two.
            if(this.velocityX == 0 && this.velocityY == 0) {
                this.setState(93);
                return;
            }
            this.setState(95);
        } else if(this.state == 96 && this.checkFinished()) {
            this.setState(0);
        }
    }

    /**
     * Scans the draw list for a type 42 actor overlapping the active shared actor and, when its
     * linked actor is also type 42, moves the shared actor there and recentres the camera.
     */
    private boolean teleportToLinked() {
        Actor lead = inVehicle ? Battle.secondaryActor : Battle.playerActor;
        for(int idx = 0; idx < Battle.drawCount; ++idx) {
            Actor other;
            switch ((other = Battle.drawList[idx]).type) {
                case 42:
                    // Requires mode 1 on the source, a link id other than -1, and the shared actor
                    // either with active2 set or touching something.
                    if(rectsOverlap(lead.bounds, other.bounds) && (lead.active2 || lead.platform != null) && other.linkId != -1 && other.mode == 1) {
                        Actor linked;
                        if((linked = Battle.findActor(other.linkId)) != null && linked.type == 42) {
                            // The source drops to mode 0 and state 0, so it cannot fire again
                            // until its mode is set back to 1.
                            other.mode = 0;
                            other.setState(0);
                            lead.posX = linked.posX;
                            lead.posY = linked.posY;
                            lead.velocityX = 0;
                            lead.velocityY = 0;
                            lead.accelX = 0;
                            lead.accelY = 0;
                            // The camera is placed at fixed offsets of 120 and 183 from the new
                            // position.
                            Battle.camX = lead.posX - 120;
                            Battle.camY = lead.posY - 183;
                        }
                        // True is returned once a qualifying overlap is found, even when the link
                        // lookup fails and nothing moves.
                        return true;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    private boolean isOnSpecialTile() {
        // True only when the ground cell value lies in 12 to 17 or in 28 to 33, the ranges
        // updateCollisionTiles handles as sloped ground.
        if((this.groundDistA < 12 || this.groundDistA > 17) && (this.groundDistA < 28 || this.groundDistA > 33)) {
            return false;
        }
        return true;
    }

    private boolean spansTileType2() {
        for(int row = this.bounds[1] / 24; row <= this.bounds[3] / 24; ++row) {
            // Checks the column under the horizontal centre of the bounds, from the top bound's
            // row down to the bottom bound's row inclusive.
            if(Battle.getTile((this.bounds[2] + this.bounds[0] >> 1) / 24, row) == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples the tiles around the actor's bounds and returns the ground offset under its feet.
     */
    private int updateCollisionTiles() {
        // Saves the old ground value so a change can be detected, then samples cells around the
        // bounds and returns the ground offset; it starts from snapToWall's result and replaces it
        // when standing on ground.
        this.prevTileDown = this.groundDistA;
        boolean onSpecial = false;
        if(this == Battle.playerActor) {
            onSpecial = this.isOnSpecialTile();
        }
        int unusedCount = 0;
        this.getScreenBounds();
        int top = this.snapToWall();
        this.getScreenBounds();
        int topY = this.bounds[1];
        // One pixel below the bottom bound, so the probe reads the cell the feet rest on.
        int bottomY = this.bounds[3] + 1;
        this.active2 = false;
        // falling starts true whenever the actor has any velocity; the ground cases below override
        // it.
        this.falling = this.velocityY != 0 || this.velocityX != 0;
        int col = this.posX / 24;
        this.airTime = Battle.getTile(col, topY / 24);
        this.tileAbove = Battle.getTile(col, topY / 24 + 1);
        this.groundDistA = Battle.getTile(col, bottomY / 24);
        this.groundAbove = Battle.getTile(col, bottomY / 24 - 1);
        this.groundDistB = Battle.getTile(col, bottomY / 24 + 1);
        this.leftCount = Battle.getTile(col - 1, bottomY / 24);
        this.rightCount = Battle.getTile(col + 1, bottomY / 24);
        this.lastKey2 = Battle.getTile(this.bounds[0] / 24, (this.bounds[1] + this.bounds[3]) / 2 / 24);
        this.tileMidRight = Battle.getTile(this.bounds[2] / 24, (this.bounds[1] + this.bounds[3]) / 2 / 24);
        this.tileTopLeft = Battle.getTile(this.bounds[0] / 24, this.bounds[1] / 24);
        this.tileTopRight = Battle.getTile(this.bounds[2] / 24, this.bounds[1] / 24);
        this.tileBottomLeft = Battle.getTile(this.bounds[0] / 24, this.bounds[3] / 24);
        this.tileBottomRight = Battle.getTile(this.bounds[2] / 24, this.bounds[3] / 24);
        // When the primary actor began on a slope and the ground cell has changed, it snaps to the
        // grid and samples everything again; the recursion ends once the value stops changing or
        // it leaves the slope.
        if(this == Battle.playerActor && onSpecial && this.groundDistA != this.prevTileDown) {
            this.snapToGrid();
            return this.updateCollisionTiles();
        }
        // Only type 2 actors fill the shared side probes, two columns by four rows below the feet;
        // these static values hold whichever type 2 actor ran last.
        if(this.type == 2) {
            Actor.sideHitL = Battle.getTile(col - 1, bottomY / 24 + 1);
            Actor.sideHitR = Battle.getTile(col + 1, bottomY / 24 + 1);
            Actor.cornerL = Battle.getTile(col - 1, bottomY / 24 + 2);
            Actor.cornerR = Battle.getTile(col + 1, bottomY / 24 + 2);
            Actor.edgeL = Battle.getTile(col - 1, bottomY / 24 + 3);
            Actor.edgeR = Battle.getTile(col + 1, bottomY / 24 + 3);
            Actor.ledgeL = Battle.getTile(col - 1, bottomY / 24 + 4);
            Actor.ledgeR = Battle.getTile(col + 1, bottomY / 24 + 4);
        }
        // Ground is any cell of 10 or more; the offset starts as the feet's depth into that cell,
        // so bottomY 100 gives 100 % 24 = 4.
        if(this.groundDistA >= 10) {
            top = bottomY % 24;
            // Solid cells both above the head and below it stop the falling flag.
            if(this.airTime >= 12 && this.tileAbove >= 12) {
                this.falling = false;
            } else if(this.groundAbove >= 10) {
                top += 24;
                this.groundDistB = this.groundDistA;
                this.groundDistA = this.groundAbove;
                this.moved = false;
            }
            this.active2 = true;
            if(this.groundDistA >= 14 && this.groundDistA <= 17 || this.groundDistA >= 24 && this.groundDistA <= 27) {
                // For values 14 to 17 and 24 to 27 the inset is half the x offset in the cell;
                // posX 58 gives 10 >> 1 = 5, so value 14 with offset 4 gives 4 - 5 = -1.
                int inset = this.posX % 24 >> 1;
                if(this.groundDistA != 14 && this.groundDistA != 24) {
                    if(this.groundDistA != 15 && this.groundDistA != 25) {
                        if(this.groundDistA != 16 && this.groundDistA != 26) {
                            if(this.groundDistA == 17 || this.groundDistA == 27) {
                                top -= 12 - inset;
                            }
                        } else {
                            top -= 12 - inset + 12;
                        }
                    } else {
                        top -= inset + 12;
                    }
                } else {
                    top -= inset;
                }
                this.moved = false;
                this.falling = true;
            } else if(this.groundDistA == 12) {
                // Value 12 subtracts the full x offset in the cell and value 13 its complement, 24
                // minus that offset.
                top -= this.posX % 24;
                this.moved = false;
                this.falling = true;
            } else if(this.groundDistA == 13) {
                top -= 24 - this.posX % 24;
                this.moved = false;
                this.falling = true;
            } else if(this.groundDistA >= 28 && this.groundDistA <= 33) {
                // Values 28 to 33 use a third of the x offset, 0 to 7, and each adds its own fixed
                // 0, 8 or 16 on top.
                int inset = this.posX % 24 / 3;
                if(this.groundDistA == 28) {
                    top -= inset;
                }
                if(this.groundDistA == 29) {
                    top -= inset + 8;
                } else if(this.groundDistA == 30) {
                    top -= inset + 16;
                } else if(this.groundDistA == 31) {
                    top -= 24 - inset;
                } else if(this.groundDistA == 32) {
                    top -= 16 - inset;
                } else if(this.groundDistA == 33) {
                    top -= 8 - inset;
                }
                this.moved = false;
                this.falling = true;
            }
        }
        return top;
    }

    /**
     * Updates active2 from the tile under the actor's feet only.
     */
    public final void updateWaterFlag() {
        this.getScreenBounds();
        int bottom = this.bounds[3] + 1;
        this.active2 = false;
        int col;
        int tile;
        // Sets active2 only when the cell one pixel below the bottom bound, in the actor's column,
        // is 10 or more.
        if((tile = Battle.getTile(col = this.posX / 24, bottom / 24)) >= 10) {
            this.active2 = true;
        }
    }

    // Scans the tile columns just beside the bounds for walls and, when moving, pushes the actor out of them.
    public final void updatePosition(boolean moving) {
        moved = true;
        int span = updateCollisionTiles();
        // Probes the columns one pixel outside each side; the probe stops 12 pixels above the
        // bottom edge, or 24 pixels above it in state 1.
        int left = bounds[0] - 1;
        int right = bounds[2] + 1;
        int top = bounds[1];
        int bottom = bounds[3] - 12;
        if (state == 1) {
            bottom -= 12;
        }
        blockedRight = false;
        hitRight = false;
        blockedLeft = false;
        frontTileL = 0;
        frontTileR = 0;
        if (moving) {
            // While falling, a groundDistA of 10 or more lifts the actor by the span that
            // updateCollisionTiles returns. Otherwise an airTime of 12 or more, but not 23, drops
            // it to just past the next tile boundary. Example: top 50 gives posY += 24 - 2 + 1 =
            // 23.
            if (falling) {
                if (groundDistA >= 10) {
                    posY -= span;
                } else if (airTime >= 12 && airTime != 23) {
                    blockedLeft = true;
                    posY += 24 - top % 24 + 1;
                }
            }
            getScreenBounds();
            left = bounds[0] - 1;
            right = bounds[2] + 1;
            top = bounds[1];
            bottom = bounds[3] - 12;
        }
        int aboveLeft = Battle.getTile(left / 24, top / 24 - 1);
        int aboveRight = Battle.getTile(right / 24, top / 24 - 1);
        // Keeps the highest tile id seen on each side. Ids 18 to 23 or 8 count as a wall, and
        // blockedRight records the left column while hitRight records the right one. The span
        // counts rows from the hit row down to the bottom row, or from the row above the top when
        // the tile above is also a wall. Example: rows 2 to 4 with a hit on row 3 give 2, or 4
        // when the tile above is a wall.
        for (int row = top / 24; row <= bottom / 24; row++) {
            int tileLeft;
            if ((tileLeft = Battle.getTile(left / 24, row)) > frontTileL) {
                frontTileL = tileLeft;
                if (frontTileL >= 18 && frontTileL <= 23 || frontTileL == 8) {
                    if (aboveLeft >= 18 && aboveLeft <= 23) {
                        leftSpan = bottom / 24 - (top / 24 - 1) + 1;
                    } else {
                        leftSpan = bottom / 24 - row + 1;
                    }
                    blockedRight = true;
                }
            }
            int tileRight;
            if ((tileRight = Battle.getTile(right / 24, row)) > frontTileR) {
                frontTileR = tileRight;
                if (frontTileR >= 18 && frontTileR <= 23 || frontTileR == 8) {
                    if (aboveRight >= 18 && aboveRight <= 23) {
                        rightSpan = bottom / 24 - (top / 24 - 1) + 1;
                    } else {
                        rightSpan = bottom / 24 - row + 1;
                    }
                    hitRight = true;
                }
            }
            // Stops at the first row that has a wall, so deeper rows cannot overwrite the span.
            if (blockedRight || hitRight) {
                break;
            }
        }
        if (moving && moved) {
            // A wall on both sides, or on neither, moves nothing. Otherwise the blocked side alone
            // sets the push, whatever velocityX is. Example: left 49 gives posX += 24 - 1 - 1 =
            // 22, which puts the left edge at pixel 72, the start of the next tile.
            if (blockedRight == hitRight) {
                hitRight = false;
                blockedRight = false;
            } else if (velocityX <= 0) {
                if (blockedRight) {
                    posX += 24 - (left + 24) % 24 - 1;
                    updateCollisionTiles();
                } else {
                    // Example: right 74 gives posX -= 2, which leaves the right edge at 71, the
                    // last pixel of the tile.
                    posX -= right % 24;
                    updateCollisionTiles();
                }
            } else if (hitRight) {
                posX -= right % 24;
                updateCollisionTiles();
            } else {
                posX += 24 - (left + 24) % 24 - 1;
                updateCollisionTiles();
            }
        }
        getScreenBounds();
        centerX = bounds[0] + bounds[2] >> 1;
        centerY = bounds[1] + bounds[3] >> 1;
    }

    private boolean canClimb() {
        // groundDistA is tested against the same id ranges as tiles. Climbing also needs a value
        // above 18, fewer than 12 counts on the facing side and no wall flag on that side.
        if (isBlockedTile(groundDistA)) {
            return false;
        }
        if (groundDistA > 18 && (facingLeft && leftCount < 12 && !blockedRight
                || !facingLeft && rightCount < 12 && !hitRight)) {
            return true;
        }
        return false;
    }

    private boolean isBlockedTile(int tile) {
        // Ids 12 to 17 and 24 to 33 block; 18 to 23 are not in this set.
        if (tile >= 14 && tile <= 17 || tile >= 24 && tile <= 27 || tile >= 12 && tile <= 13
                || tile >= 28 && tile <= 33) {
            return true;
        }
        return false;
    }

    private boolean isFacingWall() {
        // Horizontal velocity picks the side to check, and facing decides it only when velocityX
        // is zero.
        if (velocityX < 0) {
            return blockedRight;
        }
        if (velocityX > 0) {
            return hitRight;
        }
        if (facingLeft) {
            return blockedRight;
        }
        return hitRight;
    }

    private boolean isPathClear(boolean ahead, int dist) {
        // Checks the column dist tiles beyond the left edge when ahead is true, otherwise beyond
        // the right edge, from one row above the top down to the bottom row. The path is clear
        // only if every id is 19 or more.
        int col = ahead ? (bounds[0] - 1) / 24 - 0 - dist : (bounds[2] + 1) / 24 + 0 + dist;
        int top = bounds[1] / 24 - 1;
        int bottom = bounds[3] / 24;
        for (int row = top; row <= bottom; row++) {
            if (Battle.getTile(col, row) < 19) {
                return false;
            }
        }
        return true;
    }

    // Lands the actor on the tile grid, picks the landing state and applies damage for long falls.
    private void applyFallState(boolean snapped) {
        // The state and previous state are saved here because setState below replaces them before
        // the damage check reads them.
        int st = state;
        int pd = prevState;
        // Puts posY on the last pixel of the tile above the row that holds bounds[3] + 1. Example:
        // bottom 100 gives 101 / 24 * 24 - 1 = 95.
        posY = (bounds[3] + 1) / 24 * 24;
        posY--;
        // Drops one more whole tile when groundDistA is below 12 but groundDistB is not.
        if (groundDistA < 12 && groundDistB >= 12) {
            posY += 24;
        }
        velocityY = 0;
        int zero = 0;
        // Actors of type 2 always land in state 11 and never take fall damage.
        if (type == 2) {
            setState(11);
            velocityX = 0;
            return;
        }
        // Values 24 to 27 only set facing, left for 26 or 27, and keep the current state and
        // velocityX.
        if (groundDistA >= 24 && groundDistA <= 27) {
            facingLeft = groundDistA == 27 || groundDistA == 26;
        } else if ((posY - fallStartY) / 24 >= 4 && facingLeft == velocityX < 0
                && Math.abs(velocityX) >= 2304 || state == 50) {
            setState(12);
            velocityX = 0;
            if ((posY - fallStartY) / 24 >= 4) {
                counter = 2;
            }
        } else {
            if (state != 15 && state != 25) {
                setState(26);
            } else {
                setState(17);
                canPressLeft = true;
            }
            velocityX = 0;
        }
        int fallRows = (posY - fallStartY) / 24;
        // Landing in state 24 from previous state 51 always costs the full maxBarWidth.
        if (st == 24 && pd == 51) {
            handleAction(21, Battle.maxBarWidth, 0, this);
            return;
        }
        // A snapped landing takes no damage. Damage grows linearly from maxBarWidth/6 at 6 rows to
        // 7/10 of it at 10 rows. Example: width 600 and 8 rows give 100 + (420 - 100) * 2 / 4 =
        // 260.
        if (!snapped && fallRows >= 6) {
            if (fallRows >= 11) {
                handleAction(21, Battle.maxBarWidth, 0, this);
                return;
            }
            int base = Battle.maxBarWidth / 6;
            handleAction(21,
                    base + (Battle.maxBarWidth * 7 / 10 - base) * (fallRows - 6) / 4, 0,
                    this);
        }
    }

    /**
     * Charges the same fall damage as applyFallState without landing the actor, and returns true
     * when a fall of 6 or more rows was charged.
     */
    public final boolean checkFallDamage() {
        boolean hit = false;
        int rows;
        if ((rows = (posY - fallStartY) / 24) >= 6) {
            hit = true;
            if (rows >= 11) {
                handleAction(21, Battle.maxBarWidth, 0, this);
            } else {
                int base = Battle.maxBarWidth / 6;
                handleAction(21,
                        base + (Battle.maxBarWidth * 7 / 10 - base) * (rows - 6) / 4, 0,
                        this);
            }
        }
        return hit;
    }

    public final boolean isSolidState() {
        // Only types 0 and 2 have states that count here; every other type returns false.
        if (type == 0) {
            switch (state) {
            case 4:
            case 6:
            case 7:
            case 9:
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 50:
            case 76:
            case 117:
            case 118:
                return true;
            default:
                return false;
            }
        } else if (type == 2) {
            switch (state) {
            case 5:
            case 15:
            case 16:
            case 17:
                return true;
            default:
                return false;
            }
        }
        return false;
    }

    final int snapToWall() {
        int result = 0;
        if (type == 0 && isSolidKind(state)) {
            // While rising or still, a tile of id 12 or more at the top edge, or 12 pixels above
            // it, in posX's column moves the actor with fallToFloor and makes the result 99.
            if (velocityY <= 0
                    && (Battle.getTile(posX / 24, bounds[1] / 24) >= 12 || Battle
                            .getTile(posX / 24, (bounds[1] - 12) / 24) >= 12)) {
                fallToFloor();
                result = 99;
            }
            int bottomLeft = Battle.getTile(bounds[0] / 24, bounds[3] / 24);
            int bottomRight = Battle.getTile(bounds[2] / 24, bounds[3] / 24);
            int topLeft = Battle.getTile(bounds[0] / 24, bounds[1] / 24);
            int topRight = Battle.getTile(bounds[2] / 24, bounds[1] / 24);
            // A wall corner (ids 18 to 23 or 8) on one side with an open tile (below 12) at the
            // same height on the other side snaps the actor away from the wall. The snap happens
            // only if the actor is not moving into the wall.
            if (velocityX <= 0
                    && ((bottomLeft >= 18 && bottomLeft <= 23 || bottomLeft == 8)
                    && bottomRight < 12
                    || (topLeft >= 18 && topLeft <= 23 || topLeft == 8) && topRight < 12)) {
                snapRight();
            } else if (velocityX >= 0
                    && ((bottomRight >= 18 && bottomRight <= 23 || bottomRight == 8)
                    && bottomLeft < 12
                    || (topRight >= 18 && topRight <= 23 || topRight == 8) && topLeft < 12)) {
                snapLeft();
            }
        }
        return result;
    }

    final void snapRight() {
        // Moves posX so the left edge lands on the start of the next tile, keeping the edge's
        // offset from posX. Example: posX 60 and left 50 give n 0 and posX 82, so the left edge
        // reaches 72.
        int n = (posX - bounds[0]) / 24;
        posX += 24 - bounds[0] % 24 + n * 24;
        subX = posX << 8;
    }

    final void snapLeft() {
        // Example: right 74 and posX 60 give n 0 and posX 57, so the right edge reaches 71.
        int n = (bounds[2] - posX) / 24;
        posX -= bounds[2] % 24 + 1 + n * 24;
        subX = posX << 8;
    }

    final void fallToFloor() {
        // Keeps the gap between posY and the top edge and moves up one pixel at a time until the
        // tile at the top edge has an id of 12 or more.
        int off = posY - bounds[1];
        while (Battle.getTile(posX / 24, (posY - off) / 24) < 12) {
            posY--;
        }
        subY = posY << 8;
    }

    final void snapToGrid() {
        // Rounds to the nearest tile boundary, minus one pixel. Example: 40 gives 52 / 24 * 24 - 1
        // = 47.
        posY = (posY + 12) / 24 * 24 - 1;
        subY = posY << 8;
    }

    // Resolves a hit from the primary actor's attack box against this actor, depending on its type and state.
    private boolean tryAttack(int amount) {
        // With health above 0 the method only sets a reaction state and returns early. Any
        // cooldown it took off is kept, and the bookkeeping at the end is skipped.
        if (primaryInSpecialState() && (cooldown > 0 || health > 0)) {
            if (Battle.playerActor.attackBounds[0] != Battle.playerActor.attackBounds[2]
                    && rectsOverlap(bounds, Battle.playerActor.attackBounds)) {
                int prevCooldown = cooldown;
                if (cooldown > 0) {
                    cooldown -= amount;
                }
                if (health > 0) {
                    if (type == 18) {
                        setState(7);
                    } else if (type == 38) {
                        setState(5);
                    }
                    return true;
                }
                if (type == 18) {
                    if (Battle.playerActor.state == 90) {
                        setState(13);
                        stepCount = 0;
                        frameTick = 0;
                        if (cooldown <= 0) {
                        }
                    } else if (state == 26) {
                        if (cooldown <= 0 && Battle.playerActor.state != 121
                                && Math.abs(posY - Battle.playerActor.posY) <= 5) {
                            // Adding amount back undoes the deduction above. The primary actor is
                            // then placed so it meets this actor's near edge, and combo becomes
                            // 20.
                            cooldown += amount;
                            setState(16);
                            getScreenBounds();
                            Battle.playerActor.setState(83);
                            Battle.playerActor.getScreenBounds();
                            cachedActor = this;
                            if (Battle.playerActor.facingLeft) {
                                // Facing left, the primary's left edge is set onto this actor's
                                // right edge; facing right, its right edge goes onto this actor's
                                // left edge.
                                Battle.playerActor.posX = bounds[2]
                                        + (Battle.playerActor.posX - Battle.playerActor.bounds[0]);
                            } else {
                                Battle.playerActor.posX = bounds[0]
                                        - (Battle.playerActor.bounds[2] - Battle.playerActor.posX);
                            }
                            combo = 20;
                        } else {
                            setState(7);
                        }
                    } else if (state == 7) {
                        if (cooldown2 <= 0 && mode2 == 1) {
                            if (Battle.randomRange(0, 4) == 0) {
                                cooldown += amount;
                                setState(25);
                                counter2++;
                                Battle.playerActor.setState(68);
                                Battle.playSound(8);
                            } else {
                                setState(7);
                            }
                        } else if (cooldown <= 0 && Battle.playerActor.state != 121
                                && Math.abs(posY - Battle.playerActor.posY) <= 5) {
                            cooldown += amount;
                            setState(16);
                            getScreenBounds();
                            Battle.playerActor.setState(83);
                            Battle.playerActor.getScreenBounds();
                            cachedActor = this;
                            if (Battle.playerActor.facingLeft) {
                                Battle.playerActor.posX = bounds[2]
                                        + (Battle.playerActor.posX - Battle.playerActor.bounds[0]);
                            } else {
                                Battle.playerActor.posX = bounds[0]
                                        - (Battle.playerActor.bounds[2] - Battle.playerActor.posX);
                            }
                            combo = 20;
                        } else {
                            stepCount = 0;
                            frameTick = 0;
                            phase2 = 0;
                        }
                    } else if (state == 24 && stepCount < 6) {
                        cooldown += amount;
                    } else if (mode2 == 1
                            && Battle.playerActor.facingLeft == facingLeft
                            && (state != 24 || stepCount < 6)
                            && Battle.randomRange(0, 4) == 0) {
                        cooldown += amount;
                        setState(25);
                        counter2++;
                        Battle.playerActor.setState(68);
                        Battle.playSound(8);
                    } else if (cooldown <= 0 && Battle.playerActor.state != 121) {
                        cooldown += amount;
                        // Caught while walking: it stops, as in the other holds.
                        velocityX = 0;
                        setState(16);
                        getScreenBounds();
                        Battle.playerActor.setState(83);
                        Battle.playerActor.getScreenBounds();
                        cachedActor = this;
                        if (Battle.playerActor.facingLeft) {
                            Battle.playerActor.posX = bounds[2]
                                    + (Battle.playerActor.posX - Battle.playerActor.bounds[0]);
                        } else {
                            Battle.playerActor.posX = bounds[0]
                                    - (Battle.playerActor.bounds[2] - Battle.playerActor.posX);
                        }
                        combo = 20;
                    } else {
                        if (state == 24) {
                            cooldown2 = 36;
                        }
                        setState(7);
                    }
                } else if (type == 38) {
                    if (state == 9) {
                        cooldown += amount;
                        Battle.playerActor.setState(83);
                        setState(14);
                        combo = 20;
                    } else if (state == 10) {
                        setState(5);
                        boundsBackup[4] = 1;
                    } else if (state == 18 || state == 0 || state == 2 || state == 19) {
                        counter = 100;
                        setState(5);
                        timer = 0;
                        boundsBackup[4] = 1;
                    } else {
                        cooldown += amount;
                    }
                    if (cooldown <= 0) {
                    }
                } else if (type == 26) {
                    if (Battle.randomRange(0, 4) <= 0 && state != 9 && counter2 == 0) {
                        cooldown += amount;
                        setState(18);
                        counter2 = 1;
                    } else if (cooldown > 0) {
                        setState(11);
                    } else if (Battle.screenTicks % 2 != 0
                            && Battle.getTile(posX / 24 + (facingLeft ? 4 : -4), posY / 24 + 1) >= 12) {
                        setState(12);
                        posX = Battle.playerActor.posX;
                        posY = Battle.playerActor.posY;
                    } else {
                        setState(12);
                    }
                }
                // Runs only when this hit lowered cooldown. It clears target and resets counter2
                // once it passes finalMove. If cooldown reached zero or below, it takes amount off
                // once more and calls Battle.addStat(0).
                if (prevCooldown > cooldown) {
                    target = null;
                    if (type == 18 && counter2 > finalMove) {
                        counter2 = 0;
                    }
                    if (cooldown <= 0) {
                        cooldown -= amount;
                        Battle.addStat(0);
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean canHitTarget(Actor other) {
        int xMin = 0;
        int yMin = 0;
        int xMax = 0;
        int yMax = 0;
        switch (type) {
        case 18:
            // Types 18, 26 and 38 need the vertical gap to be under 3 rows, that is 71 pixels or
            // less after integer division. Any other type keeps a zero area, which covers only
            // this actor's centre.
            if (Math.abs(posY - other.posY) / 24 > 2) {
                return false;
            }
            xMin = 0;
            xMax = 240;
            yMin = -50;
            yMax = 144;
            break;
        case 26:
            if (Math.abs(posY - other.posY) / 24 > 2) {
                return false;
            }
            xMin = 0;
            xMax = 180;
            yMin = -72;
            yMax = 72;
            break;
        case 38:
            if (Math.abs(posY - other.posY) / 24 > 2) {
                return false;
            }
            xMin = 0;
            xMax = 260;
            yMin = -70;
            yMax = 144;
            break;
        case 50:
            xMin = -250;
            xMax = 250;
            yMin = -300;
            yMax = 300;
            break;
        default:
            break;
        }
        return checkHitArea(other, xMin, yMin, xMax, yMax);
    }

    // Steps tile by tile from this actor's centre towards the other's and reports whether a wall tile lies between.
    private boolean hasLineOfSight(Actor other) {
        int cx = (bounds[0] + bounds[2]) >> 1;
        int cy = (bounds[1] + bounds[3]) >> 1;
        int ox = (other.bounds[0] + other.bounds[2]) >> 1;
        int oy = (other.bounds[1] + other.bounds[3]) >> 1;
        int tileX = cx / 24;
        int otherTileX = ox / 24;
        int tileY = cy / 24;
        int otherTileY = oy / 24;
        int dx = otherTileX - tileX;
        int dy = otherTileY - tileY;
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }
        if (dx > dy) {
            // Walks the longer axis one tile per step and moves the shorter axis when the error
            // total passes the longer span. The start tile is tested but the target's own tile is
            // not, and ids 18 to 27 count as blocking.
            int err = dx >> 1;
            while (tileX != otherTileX) {
                int tile;
                if ((tile = Battle.getTile(tileX, tileY)) >= 18 && tile <= 23
                        || tile >= 24 && tile <= 27) {
                    return true;
                }
                tileX += stepX;
                if ((err += dy) > dx) {
                    tileY += stepY;
                    err -= dx;
                }
            }
        } else {
            int err = dy >> 1;
            while (tileY != otherTileY) {
                int tile;
                if ((tile = Battle.getTile(tileX, tileY)) >= 18 && tile <= 23
                        || tile >= 24 && tile <= 27) {
                    return true;
                }
                tileY += stepY;
                if ((err += dx) > dy) {
                    tileX += stepX;
                    err -= dy;
                }
            }
        }
        return false;
    }

    // Builds an area around this actor's centre, mirrored by facing, and tests whether the other's centre lies in it.
    private boolean checkHitArea(Actor other, int xMin, int yMin, int xMax, int yMax) {
        int otherX = (other.bounds[0] + other.bounds[2]) >> 1;
        int otherY = (other.bounds[1] + other.bounds[3]) >> 1;
        int ownX = (bounds[0] + bounds[2]) >> 1;
        int ownY = (bounds[1] + bounds[3]) >> 1;
        int x0;
        int x1;
        // Facing right mirrors the x range. Example: type 18 then covers ownX - 240 to ownX
        // instead of ownX to ownX + 240.
        if (facingLeft) {
            x0 = xMin;
            x1 = xMax;
        } else {
            x0 = -xMax;
            x1 = -xMin;
        }
        // scratchTiles is one static array, so every call overwrites the area from the previous
        // call.
        scratchTiles[0] = ownX + x0;
        scratchTiles[1] = ownY + yMin;
        scratchTiles[2] = ownX + x1;
        scratchTiles[3] = ownY + yMax;
        return pointInRect(otherX, otherY, scratchTiles);
    }

    /**
     * Clears the statics shared by all actors, including the primary actor in Battle; frameCounter
     * restarts at 1, not 0.
     */
    public static final void resetState() {
        paused = false;
        frameCounter = 1;
        cachedActor = null;
        ActorBackup = null;
        drawCount = 0;
        Battle.playerActor = null;
        combo = 0;
    }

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
            this.animations = Battle.getSheet(STATE_MAP[this.type]);
        }

        switch(this.type) {
        case 0:
            this.animId = 101;
            // The chained assignment sets both Battle.maxBarWidth and this cooldown to 57.
            this.cooldown = Battle.maxBarWidth = 57;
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
            // end of the constructor: 0 if bit mode2 of Battle.unitRank is set, otherwise 2. For
            // example, unitRank 5 (binary 101) with mode2 1 gives state 2.
            spec[5] = (short)((Battle.unitRank & 1 << this.mode2) != 0 ? 0 : 2);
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
            this.cooldown = STAGE_TIME_A[Battle.currentWorld];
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
            this.cooldown = BONUS_TIME[Battle.currentWorld];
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
                this.partner = Battle.findActor(this.linkId);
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
                this.cooldown = STAGE_TIME_C[Battle.currentWorld];
            } else {
                this.mode2 = 0;
                this.cooldown = STAGE_TIME_B[Battle.currentWorld];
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
            this.cooldown = LIFE_TIME[Battle.currentWorld];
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
            Battle.removeActor(this);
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

            Battle.camX -= 0;
            // Shifts the camera 47 pixels for all drawing in this block; the matching += at the end
            // of the block restores it before any return.
            Battle.camY -= 47;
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
                graphics.drawLine(this.posX - 1 + startX - Battle.camX, this.posY - 1 + startY - Battle.camY, this.posX - 1 + endX - Battle.camX, this.posY - 1 + endY - Battle.camY);
                graphics.drawLine(this.posX + startX - Battle.camX, this.posY + startY - Battle.camY, this.posX + endX - Battle.camX, this.posY + endY - Battle.camY);
                graphics.drawLine(this.posX + 1 + startX - Battle.camX, this.posY + 1 + startY - Battle.camY, this.posX + 1 + endX - Battle.camX, this.posY + 1 + endY - Battle.camY);
                this.animations.drawCell(graphics, entry, 0, this.posX - Battle.camX, this.posY - Battle.camY, this.flags, Battle.camX, Battle.camY);
                this.animations.drawCell(graphics, entry, cellCount - 1, this.posX - Battle.camX, this.posY - Battle.camY, this.flags, Battle.camX, Battle.camY);
                this.animations.drawCell(graphics, entry, 1, this.posX - Battle.camX, this.posY - Battle.camY, this.flags, Battle.camX, Battle.camY);
                this.animations.drawCell(graphics, entry, cellCount - 2, this.posX - Battle.camX, this.posY - Battle.camY, this.flags, Battle.camX, Battle.camY);
            } else if (this.type != 29 || this.state == 5 || this.state == 6) {
                if ((this.flags & 128) == 0) {
                    this.draw(Battle.camX, Battle.camY);
                }

                if (this.type == 18 && this.hasTarget) {
                    // arcX/arcY are 8.8 values, so >> 8 converts them to pixels.
                    this.animations.drawEntry(graphics, 29, this.frame, this.arcX >> 8, this.arcY >> 8, this.facingLeft ? 1 : 0, Battle.camX, Battle.camY);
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

                Battle.drawBar(graphics, this.posX + (this.facingLeft ? -30 : 30) - Battle.camX, this.posY - Battle.camY - 84, barLength, hintTimer);
            } else if (this.type == 0 && (this.state == 115 || this.state == 116)) {
                int gaugeX = Battle.playerActor.posX;
                int gaugeY = Battle.playerActor.posY - 92;
                // The fill is scaled to 50 pixels; for example, a partner timer of 15 with counter 30
                // fills 25. The position and values come from the primary actor, not from this one.
                Battle.drawGauge(graphics, gaugeX - Battle.camX, gaugeY - Battle.camY, 50, Battle.playerActor.partner.timer * 50 / Battle.playerActor.partner.counter, 0);
            } else if (this.type == 0 && this.state == 123) {
                int gaugeX = Battle.playerActor.posX;
                int gaugeY = Battle.playerActor.posY - 20;
                Battle.drawGauge(graphics, gaugeX - Battle.camX, gaugeY - Battle.camY, 50, Battle.playerActor.timer * 50 / Battle.playerActor.counter, 0);
            }

            Battle.camX += 0;
            Battle.camY += 47;
        }

        // While paused, every type except 3 animates only when screenTicks is a multiple of
        // frameCounter. For example, frameCounter 3 gives one step every third tick. The method
        // returns true on every path.
        if (paused && this.type != 3 && Battle.screenTicks % frameCounter != 0) {
            return true;
        } else {
            // During a transition, only actors using sheets 2 or 6 keep animating.
            if (!Battle.transitionActive || this.animations == Battle.sheets[2] || this.animations == Battle.sheets[6]) {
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
        if (action == 4 && (inVehicle && Battle.secondaryActor.state == 28 || !inVehicle && isSolidKind(Battle.playerActor.state))) {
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
            if (Battle.playerActor.state == 45 || Battle.playerActor.state == 106) {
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

            Battle.startSound(7, 1, false);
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
                Battle.startSound(7, 1, false);
            }

            this.applyDamage(4);
            break;
        case 20:
            this.applyDamage(4);
            this.setState(23);
            Battle.startSound(7, 1, false);
            break;
        case 21:
            this.applyDamage(x);
            Battle.startShake(10, false);
            Battle.startSound(7, 1, false);
            Battle.needsRedraw = true;
            break;
        case 34:
            this.accelY = this.velocityY = this.velocityX = 0;
            Battle.startSound(8, 1, false);
            break;
        case 37:
            // Places the actor directly; updateMovement moves subX/subY to the new pixel position
            // while keeping their fraction.
            this.posX = x;
            this.posY = y;
            break;
        case 42:
            if (!inVehicle) {
                Battle.startSound(7, 1, false);
            }

            this.target = null;
            this.applyDamage(x);
            break;
        case 43:
            // Apart from this timer, the action works on Battle.playerActor rather than on this actor.
            this.timer = 30;
            Battle.startShake(5, true);
            Battle.playerActor.setState(88);
            Battle.playerActor.runLoop();
            Battle.playerActor.velocityY = Battle.playerActor.velocityX = 0;
            hintTimer = 0;
            if (Battle.playerActor.target == null) {
                // Creates the marker child only when the primary has none, so the lines below always
                // find a target to position.
                Battle.playerActor.spawnChild(3, 3, 39, 302);
            }

            // Puts the marker 80 pixels above the primary and 30 pixels to its facing side, matching
            // the bar that renderAndUpdate draws for state 88.
            Battle.playerActor.target.posY = Battle.playerActor.posY - 80;
            Battle.playerActor.target.posX = Battle.playerActor.posX + (Battle.playerActor.facingLeft ? -30 : 30);
            Battle.playerActor.target.facingLeft = false;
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
        held.animations = Battle.getSheet(sheetId);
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
        if (Battle.idleTicks != Battle.secondaryActor.cooldown) {
            Battle.needsRedraw = true;
            Battle.idleTicks = Battle.secondaryActor.cooldown;
        }

        if (Battle.idleFrames != Battle.playerActor.cooldown) {
            Battle.needsRedraw = true;
            Battle.idleFrames = Battle.playerActor.cooldown;
        }

        int primaryX = Battle.playerActor.posX;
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
                    this.updatePlayer();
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
                this.updateMechanism();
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
                this.syncStateWithMode();
                break;
            case 49:
                this.updateChain();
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
            if (Battle.playerActor.posX != primaryX && this != Battle.playerActor) {
                Battle.playerActor.updatePosition(true);
                if (Battle.playerActor.state == 1 && (!Battle.playerActor.facingLeft && Battle.playerActor.frontTileL >= 18 && Battle.playerActor.frontTileL <= 23 || Battle.playerActor.facingLeft && Battle.playerActor.frontTileR >= 18 && Battle.playerActor.frontTileR <= 23)) {
                    Battle.playerActor.posX = primaryX;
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
        switch(Battle.playerActor.state) {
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

    // Per-frame update: runs the behaviour of the current state, then the shared input and collision checks.
    private void updateState3()
    {
        // A cheat input takes priority over everything: the whole Battle switches to state 15 and
        // nothing else about this actor updates this frame.
        if (Battle.cheatsEnabled && Battle.pressedInput(1024))
        {
            Battle.setState(15);
            return;
        }

        // Free-move mode: velocity is zeroed and the actor shifts 20 pixels per frame in one
        // direction, the else-if chain giving 4112 (posX -= 20) priority over 8256, then 16388,
        // then 33024. Returning here skips physics, state logic, clamping and the landing check.
        if (gameActive)
        {
            velocityY = 0;
            velocityX = 0;
            if (Battle.pressedInput(4112) || Battle.heldInput(4112))
            {
                posX -= 20;
            }
            else if (Battle.pressedInput(8256) || Battle.heldInput(8256))
            {
                posX += 20;
            }
            else if (Battle.pressedInput(16388) || Battle.heldInput(16388))
            {
                posY -= 20;
            }
            else if (Battle.pressedInput(33024) || Battle.heldInput(33024))
            {
                posY += 20;
            }

            return;
        }

        if (drawCount > 0)
        {
            drawCount--;
        }
        // phase decays by 3 per frame and is clamped at 0: 5 becomes 2, then -1, which clamps to
        // 0.
        if (phase > 0)
        {
            phase -= 3;
            if (phase < 0)
            {
                phase = 0;
            }
        }
        // A cooldown of 0 or less resets phase and forces state 45, whose case ends in
        // Battle.setState(12). cooldown is not decremented here, so this fires on every frame that
        // it stays at or below zero.
        if (cooldown <= 0)
        {
            phase = 0;
            cooldown = 0;
            setState(45);
        }
        // Falls are capped at 5120, 20 pixels per frame; only a speed strictly above the cap
        // counts towards pendingX, so exactly 5120 resets it.
        if (velocityY > 5120)
        {
            velocityY = 5120;
            pendingX++;
        }
        else
        {
            pendingX = 0;
        }

        // Moves the actor before the state is examined, passing true for states 0 to 23 and 26 and
        // false for the rest; the cases below work on the values after this move.
        updatePosition(state <= 23 || state == 26);

        // The permission flags start each frame cleared, so only the state that runs now can
        // enable the shared actions below; a state that sets none gets none.
        canPressLeft = false;
        canPressRight = false;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        if (menuCursor != state)
        {
            menuCursor = state;
        }

        // Runs before the dispatch, so every state sees the result of checkGrabTarget for this
        // frame.
        checkGrabTarget();
        // Each label closes a block whose trailing code is a shared tail. break done jumps to the
        // shared checks at the end; break standing runs updateCollisionTiles and then the crouching
        // tail; break crouching runs only that tail; break hanging, airborne, recover and
        // cameraFollow run their own tails. A plain break leaves only the switch and runs the
        // camera code just after it. Every tail ends in break done.
        done:
        {
            crouching:
            {
                standing:
                {
                    hanging:
                    {
                        airborne:
                        {
                            recover:
                            {
                                cameraFollow:
                                {
                                    switch (state)
                                    {
                                    case 0:
                                        break standing;

                                    case 1:
                                        // Walking: each frame adds to walkTicks, and horizontal
                                        // motion into a raised tile either steps up, wall-holds or
                                        // jumps.
                                        walkTicks++;
                                        if (velocityX != 0)
                                        {
                                            // span and frontTile come from the facing side; a
                                            // front tile from 19 to 23 with no platform and a span
                                            // of 1, 2 or 3 starts step-up state 30, 31 or 32. For
                                            // example, facing left with frontTileL 20 and leftSpan
                                            // 2 selects 31, which later raises posY by 48 and
                                            // moves posX 12 left.
                                            int span = facingLeft ? leftSpan : rightSpan;
                                            int frontTile;
                                            if ((frontTile = facingLeft ? frontTileL : frontTileR) >= 19 && frontTile <= 23)
                                            {
                                                if (span == 1 && platform == null)
                                                {
                                                    velocityX = 0;
                                                    velocityY = 0;
                                                    setState(30);
                                                    break done;
                                                }
                                                if (span == 2 && platform == null)
                                                {
                                                    velocityX = 0;
                                                    velocityY = 0;
                                                    setState(31);
                                                    break done;
                                                }
                                                if (span == 3 && platform == null)
                                                {
                                                    velocityX = 0;
                                                    velocityY = 0;
                                                    setState(32);
                                                    break done;
                                                }
                                                // With no step-up, a clear path after more than 2
                                                // frames in state 1 tries a wall hold first and
                                                // otherwise jumps into state 8 with velocityY -3072,
                                                // 12 pixels per frame upward.
                                                if (walkTicks > 2 && isPathClear(velocityX < 0, 0))
                                                {
                                                    if (checkHoldWallEdge(0))
                                                    {
                                                        accelY = 0;
                                                        velocityY = 0;
                                                        velocityX = 0;
                                                        break done;
                                                    }
                                                    setState(8);
                                                    velocityX = 0;
                                                    velocityY = -3072;
                                                    break done;
                                                }
                                            }
                                        }
                                        // Walking with nothing in the way continues through the
                                        // standing and crouching tails.
                                        break standing;

                                    case 2:
                                        // Hands control to handleInput and then goes straight to
                                        // the shared checks.
                                        handleInput();
                                        break done;

                                    case 3:
                                        break hanging;

                                    case 4:
                                    case 6:
                                    case 7:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 50:
                                    case 76:
                                        break airborne;

                                    case 5:
                                        // Wall hang: all motion is frozen while the animation
                                        // plays, and posY is saved into scrollA at its first step.
                                        accelY = 0;
                                        accelX = 0;
                                        velocityY = 0;
                                        velocityX = 0;
                                        if (stepCount == 1 && frameTick == 0)
                                        {
                                            scrollA = posY;
                                        }

                                        if (checkFinished())
                                        {
                                            // When the hang ends the actor turns away from the
                                            // wall and pushes off at ±3840, 15 pixels per frame.
                                            facingLeft = !facingLeft;
                                            velocityX = (facingLeft ? -3840 : 3840);
                                            // airTime 20 gives no vertical push and launches at
                                            // once. Otherwise the actor is centred on its box and
                                            // stood on its bottom edge, then sent into state 9.
                                            // Because + binds tighter than >>, bounds[0] +
                                            // bounds[2] >> 1 is the mean, so 100 and 124 give 112.
                                            velocityY = (airTime == 20 ? 0 : -2560);
                                            if (velocityY == 0)
                                            {
                                                launch(0);
                                            }
                                            else
                                            {
                                                getScreenBounds();
                                                posX = bounds[0] + bounds[2] >> 1;
                                                posY = bounds[3];
                                                setState(9);
                                            }
                                        }
                                        break done;

                                    case 8:
                                        // Upward climb with a pull of 512 against the rising
                                        // velocity.
                                        accelY = 512;
                                        // The climb ends once velocityY reaches 0, or as soon as
                                        // neither the facing direction input nor 16388 is held; &&
                                        // binds before ||, so holding either input only keeps the
                                        // climb going while still rising. The actor then stops and
                                        // aligns for state 105.
                                        if ((facingLeft ? !Battle.heldInput(4112) : !Battle.heldInput(8256)) && !Battle.heldInput(16388) || velocityY >= 0)
                                        {
                                            leftHeld = false;
                                            velocityX = 0;
                                            velocityY = 0;
                                            accelY = 0;
                                            alignPosition(105, 36);
                                            break done;
                                        }
                                        leftHeld = true;
                                        if (checkFinished())
                                        {
                                            int found = 0;
                                            // row is the tile row half a tile below the box top.
                                            // wallColumn is half a tile beyond the facing edge and
                                            // openColumn is the column next to it on the actor's
                                            // side; for example, bounds[1] 100 gives row 4, and
                                            // facing left with bounds[0] 50 gives wallColumn 1 and
                                            // openColumn 2.
                                            int row = (bounds[1] + 12) / 24;
                                            int wallColumn;
                                            int openColumn;
                                            if (facingLeft)
                                            {
                                                openColumn = (wallColumn = (bounds[0] - 12) / 24) + 1;
                                            }
                                            else
                                            {
                                                openColumn = (wallColumn = (bounds[2] + 12) / 24) - 1;
                                            }
                                            // Step 0 tests row itself and step 1 the row above. A
                                            // ledge is found when the wall tile is 19 or more
                                            // while the tile above it and both open-column tiles
                                            // are 0 or less.
                                            for (int step = 0; step < 2; step++)
                                            {
                                                row -= step;
                                                int tile;
                                                if ((tile = Battle.getTile(wallColumn, row)) >= 19 && Battle.getTile(wallColumn, row - 1) <= 0
                                                        && Battle.getTile(openColumn, row) <= 0 && Battle.getTile(openColumn, row - 1) <= 0)
                                                {
                                                    found = 1;
                                                    break;
                                                }
                                            }
                                            // A ledge only stops the climb when
                                            // checkHoldWallEdge(0) also succeeds; otherwise the
                                            // actor keeps rising with the same pull.
                                            if (found != 0 && checkHoldWallEdge(0))
                                            {
                                                accelY = 0;
                                                velocityY = 0;
                                                velocityX = 0;
                                            }
                                        }
                                        break done;

                                    case 9:
                                    case 15:
                                    case 20:
                                    case 21:
                                    case 117:
                                    case 118:
                                        leftHeld = true;
                                        // Vertical pull is 3328 in state 15, none in 117 and 118,
                                        // and 1536 for the other jump states.
                                        if (state == 15)
                                        {
                                            accelY = 3328;
                                        }
                                        else if (state != 117 && state != 118)
                                        {
                                            accelY = 1536;
                                        }
                                        else
                                        {
                                            accelY = 0;
                                        }
                                        if (state == 15)
                                        {
                                            // State 15 steers from keyState or live input, and
                                            // turns into the descent state 16 at the top of the
                                            // rise.
                                            if (keyState == 0 && Battle.heldInput(8256) || keyState == 1)
                                            {
                                                facingLeft = false;
                                                velocityX = 2560;
                                            }
                                            else if (keyState == 0 && Battle.heldInput(4112) || keyState == 2)
                                            {
                                                facingLeft = true;
                                                velocityX = -2560;
                                            }
                                            if (velocityY >= 0)
                                            {
                                                setState(16);
                                                accelY = 3328;
                                            }
                                        }
                                        else if (stepCount == 1 && frameTick == 0 && prevState != 61)
                                        {
                                            // On the first tick of step 1 the launch is set,
                                            // except after state 61, which already set its own
                                            // velocity. State 9 gets ±3840 across and -2560 up;
                                            // the others get ±2304 and -3840, while 117 and 118
                                            // keep the vertical velocity they were entered with.
                                            if (state == 9)
                                            {
                                                velocityX = (facingLeft ? -3840 : 3840);
                                            }
                                            else
                                            {
                                                velocityX = (facingLeft ? -2304 : 2304);
                                            }
                                            if (state == 9)
                                            {
                                                velocityY = -2560;
                                            }
                                            else if (state != 117 && state != 118)
                                            {
                                                velocityY = -3840;
                                            }
                                        }
                                        if (isFacingWall())
                                        {
                                            // A wall grab needs upHeld, a previous state other
                                            // than 54, a tile of 12 or more just past the facing
                                            // edge at the top row, counter armed, blockedLeft
                                            // clear and a facing-side front tile of 20.
                                            if (upHeld && prevState != 54 && (facingLeft && Battle.getTile((bounds[0] - 1) / 24, bounds[1] / 24) >= 12
                                                    || !facingLeft && Battle.getTile((bounds[2] + 1) / 24, bounds[1] / 24) >= 12) && counter != 0 && !blockedLeft
                                                    && (!facingLeft ? frontTileR == 20 : frontTileL == 20))
                                            {
                                                counter = 0;
                                                accelY = 0;
                                                accelX = 0;
                                                velocityY = 0;
                                                velocityX = 0;
                                                // Snaps posX one pixel inside the tile column
                                                // holding the facing edge: bounds[0] 53 gives 48 + 1
                                                // = 49, and bounds[2] 130 gives 120 + 23 = 143.
                                                if (facingLeft)
                                                {
                                                    posX = bounds[0] / 24 * 24 + 1;
                                                }
                                                else
                                                {
                                                    posX = bounds[2] / 24 * 24 + 24 - 1;
                                                }
                                                // State 7 plays first, and the airborne tail moves
                                                // to the queued 5 when it finishes.
                                                setState(7);
                                                queuedState = 5;
                                                break done;
                                            }
                                            // State 20 loses its horizontal speed against a wall
                                            // instead of sliding along it.
                                            if (state == 20)
                                            {
                                                velocityX = 0;
                                            }
                                        }
                                        // An airTime of 20 turns a rising or level jump into a
                                        // launch.
                                        if (airTime >= 20 && velocityY <= 0)
                                        {
                                            launch(0);
                                        }
                                        // In effect the test passes whenever groundDistA or
                                        // groundDistB is at least 12, and only while moving down.
                                        if (velocityY > 0 && (groundDistA >= 12 && tileAbove >= 12 && tileAbove != 23 || groundDistA >= 12 || groundDistB >= 12))
                                        {
                                            applyFallState(false);
                                        }
                                        // State 15 is left out here because it ends at the top of
                                        // its rise instead. State 9 continues as 6; the rest align
                                        // for state 23, and updatePosition(true) then runs a
                                        // second time this frame.
                                        if (checkFinished() && state != 15)
                                        {
                                            if (state == 9)
                                            {
                                                setState(6);
                                            }
                                            else
                                            {
                                                alignPosition(23, 36);
                                            }
                                            updatePosition(true);
                                        }
                                        break done;

                                    case 10:
                                    case 13:
                                        // States 10 and 13 hold position for one animation: 10
                                        // then goes to 11 and 13 to 0.
                                        velocityX = 0;
                                        if (checkFinished())
                                        {
                                            if (state == 10)
                                            {
                                                setState(11);
                                            }
                                            else
                                            {
                                                setState(0);
                                            }
                                        }
                                        break done;

                                    case 11:
                                        break crouching;

                                    case 12:
                                        canPressLeft = false;
                                        // Without support from active2 or a platform the actor
                                        // launches instead of moving.
                                        if (!active2 && platform == null)
                                        {
                                            canPressLeft = false;
                                            launch(0);
                                            break done;
                                        }
                                        // Only state 12 reaches this line, so the speed is reset
                                        // to ±2304 every frame.
                                        if (state == 12)
                                        {
                                            velocityX = (facingLeft ? -2304 : 2304);
                                        }
                                        // Stops at a wall, or at something climbable unless 12368
                                        // is held, realigning with alignPosition(state, 4) and
                                        // cancelling any repeats.
                                        if ((isFacingWall() || canClimb() && !Battle.heldInput(12368)) && velocityX != 0)
                                        {
                                            velocityX = 0;
                                            alignPosition(state, 4);
                                            counter = 0;
                                        }
                                        if (checkFinished())
                                        {
                                            // Each repeat zeroes stepCount and frameTick so the
                                            // animation replays from its start; a counter of 2 at
                                            // the first finish gives two extra plays.
                                            if (counter > 0)
                                            {
                                                counter--;
                                                setState(12);
                                                active3 = false;
                                                stepCount = 0;
                                                frameTick = 0;
                                            }
                                            else
                                            {
                                                velocityX = 0;
                                                // Returns to 11 only when the move started from 11;
                                                // a return to 0 refreshes the collision tiles and
                                                // becomes 11 when airTime is above 12.
                                                setState(prevState == 11 ? 11 : 0);
                                                if (state == 0)
                                                {
                                                    updateCollisionTiles();
                                                    if (airTime > 12)
                                                    {
                                                        setState(11);
                                                    }
                                                }
                                            }
                                        }
                                        break done;

                                    case 14:
                                    {
                                        // Jump windup: the actor is held still while keyState or
                                        // live input picks a direction.
                                        leftHeld = true;
                                        velocityX = 0;
                                        velocityY = 0;
                                        int direction = 0;
                                        if (keyState == 0 && Battle.heldInput(8256) || keyState == 1)
                                        {
                                            facingLeft = false;
                                            direction = 1;
                                            velocityX = 2560;
                                        }
                                        else if (keyState == 0 && Battle.heldInput(4112) || keyState == 2)
                                        {
                                            facingLeft = true;
                                            direction = -1;
                                            velocityX = -2560;
                                        }
                                        // Leaves for state 15 when the animation ends, or at once
                                        // when the windup was entered from state 1. The 10-pixel
                                        // nudge, the -6144 rise and the 3328 pull set the jump,
                                        // and any result other than 99 from updateCollisionTiles()
                                        // also lifts the actor 24 pixels, one tile.
                                        if (checkFinished() || prevState == 1)
                                        {
                                            setState(15);
                                            if (direction == -1)
                                            {
                                                posX -= 10;
                                                velocityX = -2560;
                                            }
                                            else if (direction == 1)
                                            {
                                                posX += 10;
                                                velocityX = 2560;
                                            }
                                            velocityY = -6144;
                                            accelY = 3328;
                                            if (updateCollisionTiles() != 99)
                                            {
                                                posY -= 24;
                                            }
                                        }
                                        // airTime 20 with no downward speed turns the jump into
                                        // the fall state 25.
                                        if (airTime >= 20 && velocityY <= 0)
                                        {
                                            setState(25);
                                            velocityY = 0;
                                            accelY = 1536;
                                        }
                                        break done;
                                    }

                                    case 16:
                                        leftHeld = true;
                                        accelY = 3328;
                                        // When the descent animation ends the actor drops 4 pixels
                                        // and continues in state 25 under the same 3328 pull.
                                        if (checkFinished())
                                        {
                                            setState(25);
                                            posY += 4;
                                            accelY = 3328;
                                        }
                                        break done;

                                    case 17:
                                        // Enables the wall-hold and partner-swap tries before
                                        // going through the recover tail.
                                        leftHeld = true;
                                        break recover;

                                    case 18:
                                        // The camera is pushed 210 pixels left of the actor when
                                        // it faces left and 30 when it faces right, and 136 above
                                        // it, keeping more of the screen ahead of it.
                                        Battle.camForceX = (facingLeft ? posX - 210 : posX - 30);
                                        Battle.camForceY = posY - 136;
                                        break cameraFollow;

                                    case 19:
                                        break cameraFollow;

                                    case 22:
                                        // Same camera placement as state 18, then the airborne
                                        // tail.
                                        Battle.camForceX = (facingLeft ? posX - 210 : posX - 30);
                                        Battle.camForceY = posY - 136;
                                        break airborne;

                                    case 26:
                                        break recover;

                                    case 27:
                                        // Holding in place; 16388, or the facing-side inputs 4114
                                        // and 8264, start state 29. rightHeld lets the shared
                                        // checks drop the actor on input 33024.
                                        velocityX = 0;
                                        if (Battle.heldInput(16388) || facingLeft && Battle.heldInput(4114) || !facingLeft && Battle.heldInput(8264))
                                        {
                                            setState(29);
                                        }
                                        rightHeld = true;
                                        break done;

                                    case 28:
                                        // timer is pre-decremented, so a value of 1 releases on
                                        // this frame; release also happens early when the tile
                                        // half a tile ahead at posY + 12 is below 12. Releasing
                                        // lowers the actor by its box height and launches it.
                                        if (--timer == 0 || Battle.getTile((posX + (facingLeft ? -12 : 12)) / 24, (posY + 12) / 24) < 12)
                                        {
                                            releaseChild();
                                            posY += bounds[3] - bounds[1];
                                            launch(0);
                                        }
                                        // Without one of the release inputs the actor keeps
                                        // holding; with one it releases and goes to state 29.
                                        if (!Battle.heldInput(16388) && (!facingLeft || !Battle.heldInput(4114)) && (facingLeft || !Battle.heldInput(8264)))
                                        {
                                            break done;
                                        }
                                        releaseChild();
                                        setState(29);
                                        break done;

                                    case 29:
                                        velocityX = 0;
                                        if (checkFinished())
                                        {
                                            // After state 123 it is the player that is launched,
                                            // not necessarily this actor.
                                            if (prevState == 123)
                                            {
                                                if (cameraX == 0 && cameraY == 0)
                                                {
                                                    Battle.playerActor.setState(18);
                                                    Battle.playerActor.velocityX = (Battle.playerActor.facingLeft ? -2048 : 2048);
                                                }
                                                else
                                                {
                                                    // Aims the player at (cameraX, cameraY) so that the
                                                    // gap closes in 14 frames: a gap of 140 pixels gives
                                                    // (140 << 8) / 14 = 2560, 10 pixels per frame. State
                                                    // 56 then stops it from step 14 on.
                                                    Battle.playerActor.velocityX = (cameraX - Battle.playerActor.posX - (Battle.playerActor.facingLeft ? 0 : 0) << 8) / 14;
                                                    Battle.playerActor.velocityY = (cameraY - Battle.playerActor.posY - 0 << 8) / 14;
                                                    Battle.playerActor.setState(56);
                                                }
                                            }
                                            else
                                            {
                                                // Otherwise the actor steps 12 pixels forward and
                                                // aligns as crouching (11) when airTime is above 12,
                                                // or standing (0).
                                                posX += (facingLeft ? -12 : 12);
                                                alignPosition(airTime > 12 ? 11 : 0, 9);
                                            }
                                        }
                                        break done;

                                    case 30:
                                    case 31:
                                    case 32:
                                        if (checkFinished())
                                        {
                                            if (platform == null)
                                            {
                                                // (state - 30 + 1) * 24 raises the actor one, two or
                                                // three tiles for states 30, 31 and 32, matching the
                                                // span that chose them; on a platform it sits at
                                                // platform.bounds[1] + 1 instead.
                                                posY -= (state - 30 + 1) * 24;
                                            }
                                            else
                                            {
                                                posY = platform.bounds[1] + 1;
                                            }
                                            // The forward step is 12 pixels, or 24 for the
                                            // three-tile climb of state 32.
                                            int offset = state == 32 ? 24 : 12;
                                            posX += (!facingLeft ? offset : -offset);
                                            setState(0);
                                        }
                                        break done;

                                    case 42:
                                    case 43:
                                    case 44:
                                    {
                                        // Horizontal speed halves every frame (2048, 1024, 512,
                                        // ...), and integer division turns -1 into 0; vertical
                                        // motion is cancelled.
                                        velocityX /= 2;
                                        velocityY = 0;
                                        accelY = 0;
                                        // The carried target is moved onto this actor and faces
                                        // the same way, except a type-3 target in state 5.
                                        if (target != null && (target.type != 3 || target.state != 5))
                                        {
                                            target.facingLeft = facingLeft;
                                            target.posX = posX;
                                            target.posY = posY;
                                        }
                                        // Losing support launches the actor while still carrying.
                                        if (!active2 && platform == null)
                                        {
                                            launch(0);
                                        }
                                        int frontTile;
                                        // This reads the tile on the side opposite the facing one
                                        // (frontTileR when facing left) and stops horizontal
                                        // motion when it is 19 or more.
                                        if ((frontTile = facingLeft ? frontTileR : frontTileL) >= 19)
                                        {
                                            velocityX = 0;
                                        }
                                        // The target is always dropped when the animation ends;
                                        // state 43 then crouches and the others hand back to
                                        // handleInput.
                                        if (checkFinished())
                                        {
                                            target = null;
                                            if (state == 43)
                                            {
                                                setState(11);
                                            }
                                            else
                                            {
                                                handleInput();
                                            }
                                        }
                                        break done;
                                    }

                                    case 45:
                                        // On the first tick cooldown is zeroed and the target
                                        // dropped.
                                        if (stepCount == 1 && frameTick == 0)
                                        {
                                            cooldown = 0;
                                            target = null;
                                        }
                                        // >>= 2 quarters velocityX each frame; as an arithmetic
                                        // shift, a negative speed such as -3 settles at -1.
                                        velocityX >>= 2;
                                        velocityY = 0;
                                        accelY = 0;
                                        if (checkFinished())
                                        {
                                            Battle.setState(12);
                                        }
                                        // Returning skips the shared checks, clamping and landing
                                        // test for as long as this state lasts.
                                        return;

                                    case 46:
                                        velocityY = 0;
                                        velocityX = 0;
                                        // While downHeld is clear, pressing or holding 61780 moves
                                        // on to 47.
                                        if (!downHeld && (Battle.pressedInput(61780) || Battle.heldInput(61780)))
                                        {
                                            setState(47);
                                            break done;
                                        }
                                        // With downHeld set, the end of the animation leads to
                                        // state 58.
                                        if (downHeld && checkFinished())
                                        {
                                            setState(58);
                                        }
                                        break done;

                                    case 47:
                                        velocityY = 0;
                                        velocityX = 0;
                                        if (checkFinished())
                                        {
                                            // Holding 61780 through the whole animation advances
                                            // to 48; letting go returns to 46.
                                            if (Battle.heldInput(61780))
                                            {
                                                setState(48);
                                            }
                                            else
                                            {
                                                setState(46);
                                            }
                                        }
                                        break done;

                                    case 48:
                                    {
                                        velocityY = 0;
                                        velocityX = 0;
                                        // When the previous state was not 60 and either
                                        // startPressed is latched or 81966 is not pressed, only
                                        // the input against the facing direction counts: it
                                        // latches startPressed and clears the input. Otherwise
                                        // selectPressed is latched, and pressing 2 while facing
                                        // right or 8 while facing left latches startPressed.
                                        if (prevState != 60 && (startPressed || !Battle.pressedInput(81966)))
                                        {
                                            if (!selectPressed && prevState != 60 && (!facingLeft && Battle.pressedInput(4112) || facingLeft && Battle.pressedInput(8256)))
                                            {
                                                startPressed = true;
                                                Battle.clearInput();
                                            }
                                        }
                                        else
                                        {
                                            selectPressed = true;
                                            if (!facingLeft && Battle.pressedInput(2) || facingLeft && Battle.pressedInput(8))
                                            {
                                                startPressed = true;
                                            }
                                        }
                                        // The animation's frame count is read so that the exit
                                        // step values below wrap to its length.
                                        int frameCount = animations.getAnimFrameCount(state);
                                        // With selectPressed latched, the exit to state 49 happens
                                        // only at stepCount 8 or at one of the listed step values
                                        // taken modulo frameCount. A latched turn is applied
                                        // first, and posY is saved as the start of the fall.
                                        if (selectPressed && (stepCount == 8 || stepCount == 9 % frameCount || stepCount == 10 % frameCount || stepCount == 11 % frameCount))
                                        {
                                            selectPressed = false;
                                            if (startPressed)
                                            {
                                                startPressed = false;
                                                facingLeft = !facingLeft;
                                            }
                                            setState(49);
                                            scrollA = posY;
                                            fallStartY = posY;
                                            Battle.clearInput();
                                        }
                                        // A latched turn with no exit is applied when the
                                        // animation loops back to step 0.
                                        if (startPressed && stepCount == 0)
                                        {
                                            startPressed = false;
                                            facingLeft = !facingLeft;
                                        }
                                        break done;
                                    }

                                    case 49:
                                        // On a wall or edge the actor stops, and posX shifts so
                                        // the box edge lands on a tile boundary while keeping its
                                        // offset from posX.
                                        if (touchingWall || touchingEdge)
                                        {
                                            accelY = 0;
                                            velocityY = 0;
                                            accelX = 0;
                                            velocityX = 0;
                                            getScreenBounds();
                                            if (!facingLeft)
                                            {
                                                // Facing right, the left edge is snapped down to the
                                                // grid: bounds[0] 53 and posX 60 give 48 + 7 = 55.
                                                posX = bounds[0] / 24 * 24 + (posX - bounds[0]);
                                            }
                                            else
                                            {
                                                posX = bounds[2] / 24 * 24 + 24 - (bounds[2] - posX);
                                            }
                                        }
                                        if (checkFinished())
                                        {
                                            // At the end the actor is centred, stood on its box
                                            // bottom and sent into state 50 at ±1536 across and
                                            // 768 down.
                                            getScreenBounds();
                                            posX = (bounds[0] + bounds[2]) / 2;
                                            posY = bounds[3];
                                            velocityX = (facingLeft ? -1536 : 1536);
                                            velocityY = 768;
                                            setState(50);
                                        }
                                        break done;

                                    case 51:
                                        // A 65568 press at any time during the animation latches
                                        // attackReady.
                                        if (Battle.pressedInput(65568))
                                        {
                                            attackReady = true;
                                        }
                                        if (checkFinished())
                                        {
                                            // With the press, the actor moves to partnerActor and
                                            // plays 61 while the partner plays 8.
                                            if (attackReady)
                                            {
                                                velocityX = 0;
                                                posX = Battle.partnerActor.posX;
                                                posY = Battle.partnerActor.posY;
                                                setState(61);
                                                Battle.partnerActor.setState(8);
                                            }
                                            else
                                            {
                                                // Without it, the actor drops 130 pixels and falls
                                                // in state 24 at the 5120 cap with half its
                                                // horizontal speed.
                                                velocityX /= 2;
                                                posX += 0;
                                                posY += 130;
                                                velocityY = 5120;
                                                setState(24);
                                            }
                                            attackReady = false;
                                        }
                                        break done;

                                    case 54:
                                    {
                                        // Tile code under the centre of the box bottom.
                                        int tile = Battle.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[3] / 24);
                                        // The slide goes on only while 16398 is held or counter is
                                        // 1, and the tile is 4, or 3 when facing left, or 5 when
                                        // facing right. Otherwise the actor launches with -1024
                                        // and half its horizontal speed.
                                        if (!Battle.heldInput(16398) && counter != 1
                                                || tile != 4 && (tile != 3 || !facingLeft) && (tile != 5 || facingLeft))
                                        {
                                            launch(-1024);
                                            velocityX /= 2;
                                            counter = 0;
                                            break done;
                                        }
                                        // Unless counter is 1 the slide can be turned by holding 2
                                        // (left) or 8 (right).
                                        if (counter != 1)
                                        {
                                            if (Battle.heldInput(2))
                                            {
                                                facingLeft = true;
                                            }
                                            else if (Battle.heldInput(8))
                                            {
                                                facingLeft = false;
                                            }
                                        }
                                        accelY = 256;
                                        // Reaching support ends the slide standing, with all
                                        // motion cleared.
                                        if (active2)
                                        {
                                            setState(0);
                                            accelY = 0;
                                            accelX = 0;
                                            velocityY = 0;
                                            velocityX = 0;
                                            counter = 0;
                                            break done;
                                        }
                                        // A wall or edge ends the slide with the same launch as
                                        // losing the tile.
                                        if (!touchingWall && !touchingEdge)
                                        {
                                            break done;
                                        }
                                        launch(-1024);
                                        velocityX /= 2;
                                        counter = 0;
                                        break done;
                                    }

                                    case 55:
                                        // A plain break leaves only the switch, so state 55 runs
                                        // just the camera code that follows it.
                                        break;

                                    case 56:
                                        // From step 14 on the actor stops, which ends the 14-frame
                                        // approach that state 29 sets up.
                                        if (stepCount >= 14)
                                        {
                                            velocityX = 0;
                                            velocityY = 0;
                                        }
                                        if (checkFinished())
                                        {
                                            setState(23);
                                        }
                                        break done;

                                    case 58:
                                        if (checkFinished())
                                        {
                                            // A queued 85 is entered and the queue cleared;
                                            // otherwise state 58 always leads to 59.
                                            if (queuedState == 85)
                                            {
                                                setState(queuedState);
                                                queuedState = -1;
                                            }
                                            else
                                            {
                                                setState(59);
                                            }
                                        }
                                        break done;

                                    case 59:
                                    case 85:
                                        // A 65568 press fetches partnerActor unless it is in 6, 9
                                        // or 13. The partner is snapped onto this actor and set to
                                        // 9, and this actor enters 60.
                                        if (Battle.partnerActor.state != 6 && Battle.partnerActor.state != 9 && Battle.partnerActor.state != 13 && Battle.pressedInput(65568))
                                        {
                                            if (Battle.partnerActor.state != 18)
                                            {
                                                setState(60);
                                                Battle.partnerActor.posX = posX;
                                                Battle.partnerActor.posY = posY;
                                                Battle.partnerActor.setState(9);
                                            }
                                            else
                                            {
                                                // A partner in state 18 is instead sent towards posX
                                                // over 3 frames: a 60-pixel gap gives (60 << 8) / 3
                                                // = 5120, 20 pixels per frame.
                                                Battle.partnerActor.velocityX = (posX - Battle.partnerActor.posX << 8) / 3;
                                                Battle.partnerActor.setState(6);
                                            }
                                        }
                                        break done;

                                    case 60:
                                        // The partner is kept facing the same way while the
                                        // animation plays.
                                        Battle.partnerActor.facingLeft = facingLeft;
                                        velocityY = 0;
                                        velocityX = 0;
                                        if (checkFinished())
                                        {
                                            // Goes back to 48 when the partner holds no partner of
                                            // its own, otherwise to 46.
                                            if (Battle.partnerActor.partner == null)
                                            {
                                                setState(48);
                                            }
                                            else
                                            {
                                                setState(46);
                                            }
                                        }
                                        break done;

                                    case 61:
                                        if (checkFinished())
                                        {
                                            // Jumps 90 pixels forward and 52 down. It requires
                                            // partnerActor.partner to be set, since its x gives
                                            // the target.
                                            posX += (facingLeft ? -90 : 90);
                                            posY += 52;
                                            // The horizontal speed closes the gap in 5 frames: 250
                                            // pixels give (250 << 8) / 5 = 12800, 50 pixels per
                                            // frame.
                                            velocityX = (Battle.partnerActor.partner.posX - posX << 8) / 5;
                                            velocityY = -1280;
                                            setState(21);
                                            target = null;
                                        }
                                        break done;

                                    case 63:
                                    case 64:
                                    case 65:
                                    case 66:
                                    case 121:
                                        // Attack states hold horizontally, and state 63 plays a
                                        // sound at step 1 before sharing the state 106 code.
                                        accelX = 0;
                                        velocityX = 0;
                                        if (state == 63 && stepCount == 1 && frameTick == 0)
                                        {
                                            Battle.startSound(6, 1, false);
                                        }
                                        // fall through
                                    case 106:
                                        // Input from canPressRight stays off while the sequence
                                        // plays, and advanceHoldSequence runs every frame of it.
                                        canPressRight = false;
                                        advanceHoldSequence();
                                        // State 106 plays its sound later, at step 4.
                                        if (state == 106 && stepCount == 4 && frameTick == 0)
                                        {
                                            Battle.startSound(6, 1, false);
                                        }
                                        if (checkFinished())
                                        {
                                            // A queued 121 is dropped unless
                                            // Battle.upgradeUnlocked is set, so the sequence ends
                                            // in handleInput.
                                            if (queuedState == 121 && !Battle.upgradeUnlocked)
                                            {
                                                queuedState = -1;
                                            }
                                            // A queued follow-up plays the sound again and starts
                                            // at once; entering 121 also sets lastOwnerX to 25.
                                            if (queuedState != -1)
                                            {
                                                Battle.startSound(6, 1, false);
                                                setState(queuedState);
                                                if (queuedState == 121)
                                                {
                                                    lastOwnerX = 25;
                                                }
                                                queuedState = -1;
                                            }
                                            else
                                            {
                                                handleInput();
                                            }
                                        }
                                        break done;

                                    case 68:
                                    {
                                        // edgeX is the back edge of the box: the left edge when
                                        // facing right and the right edge when facing left.
                                        int bottom = bounds[3];
                                        int edgeX = bounds[0];
                                        if (facingLeft)
                                        {
                                            edgeX = bounds[2];
                                        }
                                        int onEdge;
                                        // onEdge is 1 when the tile below the bottom row at edgeX
                                        // is 12 or more while the bottom-row and top-row tiles
                                        // there are below 12. For example, bottom 95 gives row 3
                                        // and checks row 4 under it.
                                        if ((onEdge = Battle.getTile(edgeX / 24, bottom / 24 + 1) >= 12 && Battle.getTile(edgeX / 24, bottom / 24) < 12
                                                && Battle.getTile(edgeX / 24, bounds[1] / 24) < 12 ? 1 : 0) != 0)
                                        {
                                            // The actor is nudged 3 pixels per frame towards its
                                            // back edge while this holds.
                                            if (facingLeft)
                                            {
                                                posX += 3;
                                            }
                                            else
                                            {
                                                posX -= 3;
                                            }
                                        }
                                        velocityX = 0;
                                        velocityY = 0;
                                        if (checkFinished())
                                        {
                                            handleInput();
                                        }
                                        break done;
                                    }

                                    case 70:
                                        if (checkFinished())
                                        {
                                            setState(71);
                                            // When the animation ends, secondaryActor releases its
                                            // child as this actor moves to 71.
                                            Battle.secondaryActor.releaseChild();
                                        }
                                        break done;

                                    case 71:
                                        if (checkFinished())
                                        {
                                            // The actor lands 70 pixels forward, stands and faces
                                            // back the way it came.
                                            posX += (facingLeft ? -70 : 70);
                                            setState(0);
                                            facingLeft = !facingLeft;
                                        }
                                        break done;

                                    case 72:
                                        if (checkFinished())
                                        {
                                            getScreenBounds();
                                            // Centres the actor on its box and sets status 101 on
                                            // itself and 100 on cachedActor, which must be set.
                                            posX = (bounds[0] + bounds[2]) / 2;
                                            setState(0);
                                            animId = 101;
                                            cachedActor.animId = 100;
                                        }
                                        break done;

                                    case 74:
                                        // Falls under a pull of 1536 until posX, posY is inside a
                                        // tile of 12 or more.
                                        accelY = 1536;
                                        if (Battle.getTile(posX / 24, posY / 24) >= 12)
                                        {
                                            // posY snaps to the top of that tile row: 130 becomes
                                            // 120.
                                            posY = posY / 24 * 24;
                                            accelY = 0;
                                            velocityY = 0;
                                            applyFallState(false);
                                            animId = 101;
                                            cachedActor.animId = 100;
                                        }
                                        break done;

                                    case 75:
                                        accelY = 0;
                                        velocityY = 0;
                                        accelX = 0;
                                        velocityX = 0;
                                        if (checkFinished())
                                        {
                                            // The lift is -31 plus one frame of launchVelocityY:
                                            // -2560 gives -31 - 10 = -41.
                                            posY += -31 + (launchVelocityY >> 8);
                                            velocityY = launchVelocityY;
                                            velocityX = launchVelocityX;
                                            setState(76);
                                        }
                                        break done;

                                    case 77:
                                    case 78:
                                    case 79:
                                    case 80:
                                    case 81:
                                        // The carried target is held 80 pixels above and 30 pixels
                                        // ahead.
                                        if (target != null)
                                        {
                                            target.posY = posY - 80;
                                            target.posX = posX + (facingLeft ? -30 : 30);
                                        }
                                        // Pressing 4112 sets paused and 8256 clears it; with
                                        // neither, the last choice stays.
                                        if (Battle.pressedInput(4112))
                                        {
                                            paused = true;
                                        }
                                        else if (Battle.pressedInput(8256))
                                        {
                                            paused = false;
                                        }
                                        // hintTimer drifts 13 per frame, down while paused and up
                                        // otherwise.
                                        if (paused)
                                        {
                                            hintTimer -= 13;
                                        }
                                        else
                                        {
                                            hintTimer += 13;
                                        }
                                        // While hintTimer / 10 is between -24 and 24, the band
                                        // picks a sub-state; Java division truncates towards zero,
                                        // so -49 / 10 is -4. The unlabeled breaks leave only the
                                        // switch, so the camera code still runs.
                                        if (hintTimer / 10 > -25 && hintTimer / 10 < 25)
                                        {
                                            // Bands: -24 to -15 gives 79, 16 to 24 gives 81, -14
                                            // to -5 gives 78, -4 to 5 gives 80 and 6 to 15 gives
                                            // 77. For example, 120 gives 12 and state 77, and -160
                                            // gives -16 and state 79.
                                            if (hintTimer / 10 <= -15)
                                            {
                                                setState(79);
                                                break;
                                            }
                                            if (hintTimer / 10 > 15)
                                            {
                                                setState(81);
                                                break;
                                            }
                                            if (hintTimer / 10 <= -5 && hintTimer / 10 > -15)
                                            {
                                                setState(78);
                                                break;
                                            }
                                            if (hintTimer / 10 <= 5 && hintTimer / 10 > -5)
                                            {
                                                setState(80);
                                                break;
                                            }
                                            if (hintTimer / 10 <= 15 && hintTimer / 10 > 5)
                                            {
                                                setState(77);
                                            }
                                            break;
                                        }
                                        // Outside the band with actionHeld clear, the player is
                                        // stopped, drops its target and falls into state 23.
                                        if (!actionHeld)
                                        {
                                            Battle.playerActor.velocityX = 0;
                                            Battle.playerActor.velocityY = 0;
                                            Battle.playerActor.target = null;
                                            Battle.playerActor.setState(23);
                                            break done;
                                        }
                                        break;

                                    case 82:
                                    case 83:
                                    case 84:
                                        // An effect is spawned midway between the two actors, 57
                                        // pixels above cachedActor's box top.
                                        spawnEffect(32, (posX + cachedActor.posX) / 2, cachedActor.bounds[1] - 57);
                                        // combo selects the pose, and cachedActor follows: a
                                        // type-18 actor gets a matching state only if it is not
                                        // already in it, and a type-38 actor is also placed 37, 40
                                        // or 60 pixels ahead.
                                        if (combo > 26)
                                        {
                                            setState(84);
                                            if (cachedActor.type == 18)
                                            {
                                                if (cachedActor.state != 17)
                                                {
                                                    cachedActor.setState(17);
                                                }
                                            }
                                            else if (cachedActor.type == 38)
                                            {
                                                cachedActor.posX = posX + (facingLeft ? -37 : 37);
                                                cachedActor.setState(15);
                                            }
                                        }
                                        else if (combo < 13)
                                        {
                                            setState(82);
                                            if (cachedActor.type == 18)
                                            {
                                                if (cachedActor.state != 15)
                                                {
                                                    cachedActor.setState(15);
                                                }
                                            }
                                            else if (cachedActor.type == 38)
                                            {
                                                cachedActor.posX = posX + (facingLeft ? -60 : 60);
                                                cachedActor.setState(13);
                                            }
                                        }
                                        else
                                        {
                                            setState(83);
                                            if (cachedActor.type == 18)
                                            {
                                                if (cachedActor.state != 16)
                                                {
                                                    cachedActor.setState(16);
                                                }
                                            }
                                            else if (cachedActor.type == 38)
                                            {
                                                cachedActor.posX = posX + (facingLeft ? -40 : 40);
                                                cachedActor.setState(14);
                                            }
                                        }
                                        // Filling the gauge with 65568 presses wins: this actor
                                        // attacks in 63 and cachedActor is released, with
                                        // carryState -1 and cooldown 0 for type 18 or timer 15 for
                                        // type 38.
                                        if (chargeMeter(65568, 40, 6, 2))
                                        {
                                            setState(63);
                                            if (cachedActor.type == 18)
                                            {
                                                carryState = -1;
                                                cachedActor.cooldown = 0;
                                                cachedActor.setState(7);
                                            }
                                            else if (cachedActor.type == 38)
                                            {
                                                cachedActor.timer = 15;
                                                cachedActor.setState(5);
                                            }
                                            combo = -1;
                                            target = null;
                                            break done;
                                        }
                                        // combo at 0 or below loses the struggle into state 87,
                                        // and cachedActor changes to 21 or 11.
                                        if (combo <= 0)
                                        {
                                            setState(87);
                                            if (cachedActor.type == 18)
                                            {
                                                if (cachedActor.state != 21)
                                                {
                                                    cachedActor.setState(21);
                                                }
                                            }
                                            else if (cachedActor.type == 38)
                                            {
                                                cachedActor.setState(11);
                                            }
                                            target = null;
                                        }
                                        break done;

                                    case 88:
                                        // Held in place; if a tile of 12 or more is at posY under
                                        // either side of the box, posY snaps to the top of its
                                        // row: 131 becomes 120.
                                        velocityX = 0;
                                        velocityY = 0;
                                        if (Battle.getTile(bounds[0] / 24, posY / 24) >= 12 || Battle.getTile(bounds[2] / 24, posY / 24) >= 12)
                                        {
                                            accelY = 0;
                                            velocityY = 0;
                                            posY -= posY % 24;
                                        }
                                        if (target != null)
                                        {
                                            // The target is carried 80 pixels above and 30 ahead,
                                            // as in states 77 to 81.
                                            target.posY = posY - 80;
                                            target.posX = posX + (facingLeft ? -30 : 30);
                                        }
                                        // Same balance input as states 77 to 81 but with a drift
                                        // of 8 per frame.
                                        if (Battle.pressedInput(4112))
                                        {
                                            paused = true;
                                        }
                                        else if (Battle.pressedInput(8256))
                                        {
                                            paused = false;
                                        }
                                        if (paused)
                                        {
                                            hintTimer -= 8;
                                        }
                                        else
                                        {
                                            hintTimer += 8;
                                        }
                                        // While hintTimer stays between -149 and 149, timer counts
                                        // down; at 0 or less the target is dropped, the screen
                                        // shakes and the actor stands.
                                        if (hintTimer / 10 > -15 && hintTimer / 10 < 15)
                                        {
                                            if (--timer <= 0)
                                            {
                                                target = null;
                                                Battle.startShake(0, true);
                                                setState(0);
                                            }
                                            break done;
                                        }
                                        // Leaving the band hands the player to state 89 with timer
                                        // -8, dropping the target and shaking the screen.
                                        Battle.playerActor.velocityX = 0;
                                        Battle.playerActor.velocityY = 0;
                                        Battle.playerActor.setState(89);
                                        timer = -8;
                                        target = null;
                                        Battle.startShake(0, true);
                                        break done;

                                    case 90:
                                    {
                                        int result;
                                        // A result of 0 keeps waiting. 1 turns the actor round
                                        // into the fall state 74 with a slight drift; 2 turns it
                                        // round into 72 at the saved scrollA. cachedActor, if set,
                                        // follows in either case.
                                        if ((result = advanceStation()) != 0)
                                        {
                                            if (result == 1)
                                            {
                                                accelY = 1536;
                                                posY = bounds[3];
                                                velocityX = (facingLeft ? 256 : -256);
                                                facingLeft = !facingLeft;
                                                setState(74);
                                                if (cachedActor != null)
                                                {
                                                    cachedActor.accelY = 1536;
                                                    cachedActor.posY = cachedActor.bounds[3];
                                                    cachedActor.setState(11);
                                                }
                                                actorPool = null;
                                            }
                                            else if (result == 2)
                                            {
                                                facingLeft = !facingLeft;
                                                setState(72);
                                                posY = scrollA;
                                                if (cachedActor != null)
                                                {
                                                    cachedActor.setState(14);
                                                    cachedActor.posY = scrollA;
                                                }
                                                actorPool = null;
                                            }
                                        }
                                        break done;
                                    }

                                    case 91:
                                    case 92:
                                        // Climbing along the partner: holding 16388 moves up and
                                        // 33024 moves down, both at 1536, 6 pixels per frame.
                                        velocityY = 0;
                                        if (Battle.heldInput(16388))
                                        {
                                            velocityY = -1536;
                                        }
                                        else if (Battle.heldInput(33024))
                                        {
                                            velocityY = 1536;
                                        }
                                        // Movement stops at the partner's top edge going up and at
                                        // its bottom edge going down; partner must be set.
                                        if (velocityY < 0 && bounds[1] < this.partner.bounds[1] || velocityY > 0 && bounds[3] > this.partner.bounds[3])
                                        {
                                            velocityY = 0;
                                        }
                                        // 91 is used while still and 92 while moving.
                                        if (velocityY == 0)
                                        {
                                            setState(91);
                                        }
                                        else
                                        {
                                            setState(92);
                                        }
                                        // Pressing 2 or 8 jumps off into state 21, facing left
                                        // only when 2 is among the pressed inputs.
                                        if (Battle.pressedInput(10))
                                        {
                                            facingLeft = Battle.pressedInput(2);
                                            setState(21);
                                        }
                                        break done;

                                    case 93:
                                    case 94:
                                    case 95:
                                    case 96:
                                        // updateClimb does all the work for states 93 to 96.
                                        updateClimb();
                                        break done;

                                    case 103:
                                    case 104:
                                        velocityX = 0;
                                        // When the animation ends the actor stands and detaches.
                                        if (checkFinished())
                                        {
                                            setState(0);
                                            setAttached((Actor) null);
                                        }
                                        break done;

                                    case 105:
                                        // When the animation ends the actor starts falling in
                                        // state 3 with a small 256 downward speed; either way the
                                        // hanging tail runs.
                                        if (checkFinished())
                                        {
                                            velocityX = 0;
                                            velocityY = 256;
                                            accelY = 1536;
                                            setState(3);
                                        }
                                        break hanging;

                                    case 108:
                                        // In state 108 the same ground test as the jump states
                                        // halts vertical motion; the shared state 109 code
                                        // follows.
                                        if (groundDistA >= 12 && tileAbove >= 12 && tileAbove != 23 || groundDistA >= 12 || groundDistB >= 12)
                                        {
                                            accelY = 0;
                                            velocityY = 0;
                                        }
                                        // fall through
                                    case 109:
                                        // States 108 and 109 hand back to handleInput when their
                                        // animation ends.
                                        if (checkFinished())
                                        {
                                            handleInput();
                                        }
                                        break done;

                                    case 112:
                                    case 113:
                                    {
                                        // Hanging on a partner: the vertical speed comes from
                                        // input as in states 91 and 92.
                                        velocityY = 0;
                                        if (Battle.heldInput(16388))
                                        {
                                            velocityY = -1536;
                                        }
                                        else if (Battle.heldInput(33024))
                                        {
                                            velocityY = 1536;
                                        }
                                        // Without a partner the actor is let go: status 101,
                                        // lifted 24 pixels and dropped into state 23. Returning
                                        // skips the shared checks.
                                        if (this.partner == null)
                                        {
                                            animId = 101;
                                            posY -= 24;
                                            setState(23);
                                            return;
                                        }
                                        // A type-31 partner holds the player 5 pixels from its
                                        // centre and other types 8; pressing 4112 puts the player
                                        // on the left side facing right and 8256 on the right side
                                        // facing left.
                                        int centerX = (this.partner.bounds[0] + this.partner.bounds[2]) / 2;
                                        int extraZero = 0;
                                        int reach;
                                        switch (this.partner.type)
                                        {
                                        case 31:
                                            reach = 5;
                                            break;

                                        default:
                                            reach = 8;
                                            break;
                                        }

                                        if (Battle.pressedInput(4112))
                                        {
                                            facingLeft = false;
                                            Battle.playerActor.posX = centerX - reach;
                                        }
                                        else if (Battle.pressedInput(8256))
                                        {
                                            facingLeft = true;
                                            Battle.playerActor.posX = centerX + reach;
                                        }
                                        if (this.partner.type == 31)
                                        {
                                            // For a type-31 partner, upward motion stops 20 pixels
                                            // below its top. Going down, the actor lets go when
                                            // next frame's top, bounds[1] + (velocityY >> 8),
                                            // would pass the partner's bottom; 1536 adds 6 pixels.
                                            if (velocityY < 0 && bounds[1] < this.partner.bounds[1] + 20)
                                            {
                                                velocityY = 0;
                                            }
                                            else if (velocityY > 0 && bounds[1] + (velocityY >> 8) > this.partner.bounds[3])
                                            {
                                                handleInput();
                                                Battle.playerActor.setAttached((Actor) null);
                                                break done;
                                            }
                                        }
                                        else
                                        {
                                            // Other partners may have actors chained below them;
                                            // the loop leaves lastNode at the bottom of that
                                            // chain.
                                            Actor node = this.partner;
                                            Actor lastNode = null;
                                            for (; node.below != null; node = node.below)
                                            {
                                                lastNode = node.below;
                                            }

                                            // Both ends of the chain refresh their bounds before
                                            // the limits are tested.
                                            if (this.partner != null)
                                            {
                                                this.partner.getScreenBounds();
                                            }
                                            if (lastNode != null)
                                            {
                                                lastNode.getScreenBounds();
                                            }
                                            // When the partner's timer is 2, the top limit is the
                                            // partner's own bottom edge and the actor lets go once
                                            // its next top would pass the chain's bottom.
                                            if (this.partner.timer == 2)
                                            {
                                                if (velocityY < 0 && bounds[1] < this.partner.bounds[3])
                                                {
                                                    velocityY = 0;
                                                }
                                                else if (velocityY > 0 && bounds[1] + (velocityY >> 8) > lastNode.bounds[3])
                                                {
                                                    handleInput();
                                                    Battle.playerActor.setAttached((Actor) null);
                                                    break done;
                                                }
                                            }
                                            else if (velocityY < 0 && bounds[1] < lastNode.bounds[3])
                                            {
                                                // Otherwise the top limit is the bottom of the last
                                                // chained actor, and passing the partner's bottom
                                                // lands the actor standing.
                                                velocityY = 0;
                                            }
                                            else if (velocityY > 0 && bounds[3] > this.partner.bounds[3])
                                            {
                                                setState(0);
                                                Battle.playerActor.setAttached((Actor) null);
                                                break done;
                                            }
                                        }
                                        // Still means state 113. On a type-31 partner a still
                                        // actor still slides down 384 per frame, which is 1 whole
                                        // pixel per frame, and lets go before its top passes the
                                        // bottom.
                                        if (velocityY == 0)
                                        {
                                            setState(113);
                                            if (this.partner.type == 31)
                                            {
                                                velocityY = 384;
                                                if (bounds[1] + (velocityY >> 8) > this.partner.bounds[3])
                                                {
                                                    handleInput();
                                                    Battle.playerActor.setAttached((Actor) null);
                                                    break done;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            setState(112);
                                        }
                                        // Pressing 2 or 8 jumps off into state 21, as in states 91
                                        // and 92.
                                        if (Battle.pressedInput(10))
                                        {
                                            facingLeft = Battle.pressedInput(2);
                                            setState(21);
                                        }
                                        break done;
                                    }

                                    case 114:
                                        // This state's only effect is to enable the ground-action
                                        // block in the shared checks this frame.
                                        canPressLeft = true;
                                        break done;

                                    case 115:
                                    case 116:
                                    {
                                        // Perched and still until 16388 is pressed, or 16390 while
                                        // facing left, or 16396 while facing right.
                                        velocityY = 0;
                                        velocityX = 0;
                                        if (!Battle.pressedInput(16388) && (!facingLeft || !Battle.pressedInput(16390)) && (facingLeft || !Battle.pressedInput(16396)))
                                        {
                                            break done;
                                        }
                                        int nextState;
                                        // The player leaves as 117 from 115 and as 118 from 116,
                                        // the states that keep the velocity set below.
                                        if (Battle.playerActor.state == 115)
                                        {
                                            nextState = 117;
                                        }
                                        else
                                        {
                                            nextState = 118;
                                        }
                                        Battle.playerActor.setState(nextState);
                                        // The partner gets timer -5 when left.
                                        this.partner.timer = -5;
                                        // With a further partner ahead, the velocity covers the
                                        // gap between the two in 7 frames; without one it is a
                                        // flat ±4608 dash.
                                        if (this.partner.partner != null)
                                        {
                                            velocityX = (this.partner.partner.posX - this.partner.posX << 8) / 7;
                                            velocityY = (this.partner.partner.posY - this.partner.posY << 8) / 7;
                                        }
                                        else
                                        {
                                            velocityX = (facingLeft ? -4608 : 4608);
                                            velocityY = 0;
                                        }
                                        // The link is dropped, so these states are not re-entered
                                        // from the same partner.
                                        this.partner = null;
                                        break done;
                                    }

                                    case 120:
                                        // Crouched attack: motion is held and the sound plays at
                                        // step 1, with canPressRight kept off until the end.
                                        accelX = 0;
                                        velocityX = 0;
                                        canPressRight = false;
                                        if (stepCount == 1 && frameTick == 0)
                                        {
                                            Battle.startSound(6, 1, false);
                                        }
                                        if (checkFinished())
                                        {
                                            // At the end canPressRight is turned on, so the shared
                                            // checks accept a new attack or grab input in this
                                            // same frame.
                                            canPressRight = true;
                                            setState(11);
                                        }
                                        break done;

                                    case 123:
                                        // timer counts frames. Holding 16388 leads to state 29,
                                        // which then launches the player, and once timer exceeds
                                        // counter the actor drops 70 pixels into state 23.
                                        timer++;
                                        if (Battle.heldInput(16388))
                                        {
                                            setState(29);
                                        }
                                        else if (timer > counter)
                                        {
                                            posY += 70;
                                            setState(23);
                                        }
                                        // An effect is spawned 40 pixels above the player every
                                        // frame, and the target is held 40 pixels above this
                                        // actor; target must be set.
                                        spawnEffect(29, Battle.playerActor.posX, Battle.playerActor.posY - 40);
                                        target.posY = posY - 40;
                                        // Leaving the state releases the carried child in the same
                                        // frame.
                                        if (state != 123)
                                        {
                                            releaseChild();
                                        }
                                        break done;

                                    case 124:
                                        // A held pose with no logic; it changes only when set from
                                        // elsewhere. State 125 leads into it.
                                        break done;

                                    case 125:
                                        if (checkFinished())
                                        {
                                            setState(124);
                                        }
                                        break done;

                                    default:
                                        // Any state without its own case plays out, then defers to
                                        // handleInput, and launches if handleInput returns false.
                                        if (checkFinished() && !handleInput())
                                        {
                                            launch(0);
                                        }
                                        break done;
                                    }

                                    // Camera follow shared by state 55 and the band sub-states 77
                                    // to 81, using the same offsets as states 18 and 22.
                                    Battle.camForceX = (facingLeft ? posX - 210 : posX - 30);
                                    Battle.camForceY = posY - 136;
                                    // backPressed latches while actionHeld is set and 16398 is
                                    // pressed or held.
                                    if (actionHeld && (Battle.pressedInput(16398) || Battle.heldInput(16398)))
                                    {
                                        backPressed = true;
                                    }
                                    break done;
                                }

                                // Tail for states 18 and 19: state 19 also stops horizontally, and
                                // both cancel vertical motion while the animation plays.
                                if (state == 19)
                                {
                                    velocityX = 0;
                                }
                                velocityY = 0;
                                if (checkFinished())
                                {
                                    // A queued 54, set by the ground-action block from state 19,
                                    // starts the slide with a hop of 24 pixels forward and 24 up,
                                    // ±3328 across, -1280 up and a light 128 pull.
                                    if (queuedState == 54)
                                    {
                                        posX += (facingLeft ? -24 : 24);
                                        posY -= 24;
                                        velocityX = (facingLeft ? -3328 : 3328);
                                        velocityY = -1280;
                                        accelY = 128;
                                        setState(queuedState);
                                        queuedState = -1;
                                    }
                                    else if (state == 18)
                                    {
                                        // State 18 otherwise falls on into 22 under a 1536 pull.
                                        setState(22);
                                        accelY = 1536;
                                    }
                                    else
                                    {
                                        // State 19 without the queue jumps into state 20 with
                                        // ±2304 across and -3840 up.
                                        setState(20);
                                        velocityX = (facingLeft ? -2304 : 2304);
                                        velocityY = -3840;
                                    }
                                }
                                break done;
                            }

                            // Tail for states 17 and 26: the flags are cleared, the ground state
                            // refreshed and all motion stopped.
                            clearFlags();
                            updateCollisionTiles();
                            velocityX = 0;
                            velocityY = 0;
                            accelY = 0;
                            // Holding any input in 94324 cuts the recovery short and hands control
                            // to handleInput.
                            if (Battle.heldInput(94324))
                            {
                                target = null;
                                handleInput();
                                break done;
                            }
                            // Otherwise the actor waits for the animation, then crouches when
                            // airTime is above 12 and stands if not.
                            if (checkFinished())
                            {
                                target = null;
                                setState(airTime > 12 ? 11 : 0);
                            }
                            break done;
                        }

                        // Airborne tail: upHeld and leftHeld let the shared checks arm counter and
                        // try wall holds or partner swaps.
                        upHeld = true;
                        leftHeld = true;
                        if (state == 25)
                        {
                            // State 25 updates its flags and steers like state 15.
                            updateFlags();
                            if (keyState == 0 && Battle.heldInput(8256) || keyState == 1)
                            {
                                facingLeft = false;
                                velocityX = 2560;
                            }
                            else if (keyState == 0 && Battle.heldInput(4112) || keyState == 2)
                            {
                                facingLeft = true;
                                velocityX = -2560;
                            }
                        }
                        // In states 23 and 24, unless coming from 5, pressing towards the back
                        // briefly turns the actor to try a wall hold on that side; if the hold
                        // fails, the turn is undone.
                        if ((state == 23 || state == 24) && prevState != 5
                                && (facingLeft && (Battle.pressedInput(8256) || Battle.heldInput(8256)) || !facingLeft && (Battle.pressedInput(4112) || Battle.heldInput(4112))))
                        {
                            facingLeft = !facingLeft;
                            if (checkHoldWallEdge(1))
                            {
                                accelY = 0;
                                velocityY = 0;
                                velocityX = 0;
                                leftHeld = false;
                                break done;
                            }
                            facingLeft = !facingLeft;
                        }
                        // The shared ground test ends any airborne state through applyFallState.
                        if (groundDistA >= 12 && tileAbove >= 12 && tileAbove != 23 || groundDistA >= 12 || groundDistB >= 12)
                        {
                            applyFallState(false);
                            break done;
                        }
                        // Pulls: 3328 for 25, 1024 for 76, 4608 for 6 and 1536 for the rest.
                        if (state == 25)
                        {
                            accelY = 3328;
                        }
                        else if (state == 76)
                        {
                            accelY = 1024;
                        }
                        else if (state == 6)
                        {
                            // State 6 also brakes horizontally against its facing, and stops dead
                            // once the speed has crossed to the other sign.
                            accelX = (facingLeft ? 512 : -512);
                            if (velocityX > 0 && facingLeft || velocityX < 0 && !facingLeft)
                            {
                                accelX = 0;
                                velocityX = 0;
                            }
                            accelY = 4608;
                        }
                        else
                        {
                            accelY = 1536;
                        }

                        if (isFacingWall())
                        {
                            // Touching a wall moves the actor once more with updatePosition(true)
                            // before the grab tests.
                            updatePosition(true);
                            // A grab needs upHeld, state 7 only from step 9 on, a tile of 12 or
                            // more just past the facing edge at the top row, counter armed,
                            // blockedLeft clear and a front tile of 20 or 22.
                            if (upHeld && (state != 7 || stepCount >= 9) && (facingLeft && Battle.getTile((bounds[0] - 1) / 24, bounds[1] / 24) >= 12
                                    || !facingLeft && Battle.getTile((bounds[2] + 1) / 24, bounds[1] / 24) >= 12) && counter != 0 && !blockedLeft
                                    && ((!facingLeft ? frontTileR == 20 : frontTileL == 20) || (!facingLeft ? frontTileR == 22 : frontTileL == 22)))
                            {
                                counter = 0;
                                // Only states 4 and 7 turn a grab into the hang state 5. The actor
                                // stands on its box bottom and is snapped to the grid on the wall
                                // side, skipping the rest of the tail.
                                if (state == 4 || state == 7)
                                {
                                    accelY = 0;
                                    accelX = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    posY = bounds[3];
                                    setState(5);
                                    getScreenBounds();
                                    if (facingLeft)
                                    {
                                        posX = bounds[0] / 24 * 24 + (posX - bounds[0]);
                                        break done;
                                    }
                                    posX = bounds[2] / 24 * 24 + 24 - (bounds[2] - posX);
                                    break done;
                                }
                            }
                            else if (velocityX != 0)
                            {
                                // Without a grab, sliding along the wall is limited to 1024, 4
                                // pixels per frame.
                                velocityX = (velocityX > 0 ? 1024 : -1024);
                            }

                            // Not already sliding or pausing (4 or 7, or coming from 4).
                            if (state != 4 && prevState != 4 && state != 7)
                            {
                                // A front tile of 22 first plays state 7 and queues the slide
                                // state 4.
                                if (!facingLeft ? frontTileR == 22 : frontTileL == 22)
                                {
                                    accelY = 0;
                                    accelX = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    setState(7);
                                    queuedState = 4;
                                }
                                else if (!facingLeft
                                        ? Battle.getTile((bounds[2] + 1) / 24, bounds[1] / 24 - 1) == 20
                                        && Battle.getTile((bounds[2] + 1) / 24, bounds[3] / 24) == 20
                                        : Battle.getTile((bounds[0] - 1) / 24, bounds[1] / 24 - 1) == 20
                                        && Battle.getTile((bounds[0] - 1) / 24, bounds[3] / 24) == 20)
                                {
                                    // Tiles of 20 just past the facing edge, both one row above
                                    // the top and at the bottom row, start the slide state 4
                                    // directly.
                                    accelY = 0;
                                    accelX = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    setState(4);
                                }
                            }
                            // State 7 pauses all motion; at the end it enters the queued 4, or
                            // hangs in 5 after standing the actor on its box bottom.
                            if (state == 7)
                            {
                                accelY = 0;
                                accelX = 0;
                                velocityY = 0;
                                velocityX = 0;
                                if (checkFinished())
                                {
                                    if (queuedState == 4)
                                    {
                                        setState(queuedState);
                                        queuedState = -1;
                                    }
                                    else
                                    {
                                        posY = bounds[3];
                                        setState(5);
                                        queuedState = -1;
                                    }
                                }
                            }

                            // After any wall contact posX is snapped so the facing edge of the box
                            // sits on a tile boundary, keeping the offset from posX to that edge.
                            getScreenBounds();
                            if (facingLeft)
                            {
                                posX = bounds[0] / 24 * 24 + (posX - bounds[0]);
                            }
                            else
                            {
                                posX = bounds[2] / 24 * 24 + 24 - (bounds[2] - posX);
                            }
                        }
                        // State 23 is a one-animation lead-in that continues as 24.
                        if (state == 23 && checkFinished())
                        {
                            setState(24);
                            break done;
                        }
                        if (state == 4)
                        {
                            // After a pause in 7 the slide speeds up slowly (pull 85, start 256,
                            // cap 2560); otherwise it runs at a fixed 2560, 10 pixels per frame.
                            if (prevState == 7)
                            {
                                accelY = 85;
                                if (velocityY == 0)
                                {
                                    velocityY = 256;
                                }
                                if (velocityY > 2560)
                                {
                                    velocityY = 2560;
                                }
                            }
                            else
                            {
                                velocityY = 2560;
                            }
                            // When the facing-side count is no longer 20 or 22, the wall is gone
                            // and the actor launches down at 2560.
                            if ((facingLeft ? leftCount : rightCount) != 20 && (facingLeft ? leftCount : rightCount) != 22)
                            {
                                velocityX = 0;
                                accelX = 0;
                                launch(2560);
                            }
                            // The fall height is measured from here, and leftHeld is dropped so no
                            // wall hold is tried this frame.
                            fallStartY = posY;
                            leftHeld = false;
                        }
                        break done;
                    }

                    // Hanging tail for states 3 and 105: 16388, or 8776 facing left, or 4242
                    // facing right, climbs back into the hang state 5 unless airTime is 20.
                    if ((Battle.heldInput(16388) || facingLeft && Battle.heldInput(8776) || !facingLeft && Battle.heldInput(4242)) && airTime != 20)
                    {
                        setState(5);
                    }
                    // The hang ends in a launch when the facing-side front tile is neither 20 nor
                    // 22.
                    if ((facingLeft ? frontTileL : frontTileR) != 20 && (facingLeft ? frontTileL : frontTileR) != 22)
                    {
                        launch(0);
                    }
                    // With groundDistA 12 or more, handleInput also gets control.
                    if (groundDistA >= 12)
                    {
                        handleInput();
                    }
                    break done;
                }

                // Standing tail: the ground state is refreshed and the crouching tail follows.
                updateCollisionTiles();
            }

            // Crouching tail: state 11 never slides, and when handleInput returns false the actor
            // drops its target and launches.
            if (state == 11)
            {
                velocityX = 0;
            }
            if (!handleInput())
            {
                target = null;
                canPressLeft = false;
                launch(0);
            }
        }

        // The shared checks run only when none of groundDistA, airTime or spansTileType2() signal
        // the 2 case. Otherwise the else path at the end lands the actor in state 45.
        if (groundDistA != 2 && airTime != 2 && !spansTileType2())
        {
            // armed takes priority over everything below and ends the frame in state 108; a
            // type-18 cachedActor goes to 31 and any other type to 20.
            if (armed)
            {
                setState(108);
                if (cachedActor.type == 18)
                {
                    cachedActor.setState(31);
                    return;
                }
                cachedActor.setState(20);
                return;
            }

            // checkStompTarget runs first so that canBeat is up to date. A set canBeat ends the
            // frame in 109, with cachedActor sent to 32 for type 18 or 21 otherwise.
            checkStompTarget();
            if (canBeat)
            {
                setState(109);
                if (cachedActor.type == 18)
                {
                    cachedActor.setState(32);
                    return;
                }
                cachedActor.setState(21);
                return;
            }
            // Contact with code 6 below, beside or above calls handleAction(42, 4, 0, this) once
            // every 30 screen ticks: 60 fires and 61 does not.
            if ((airTime == 6 || groundDistA == 6 || tileAbove == 6) && Battle.screenTicks % 30 == 0)
            {
                handleAction(42, 4, 0, this);
            }
            if (canPressRight && !blinded)
            {
                // Pressing 65568 starts an attack, 63 standing or 120 crouched, with carryState
                // and the queue reset.
                if (Battle.pressedInput(65568))
                {
                    velocityX = 0;
                    velocityY = 0;
                    accelY = 0;
                    if (state != 11)
                    {
                        setState(63);
                    }
                    else
                    {
                        setState(120);
                    }

                    carryState = 0;
                    queuedState = -1;
                }
                else if ((Battle.pressedInput(16388) || Battle.heldInput(16388)) && isTargetInRange())
                {
                    // Pressing or holding 16388 with a target in range starts the grab state 106
                    // and sets cachedActor to 19, recording stat 0 and clearing cachedActor's own
                    // target.
                    canPressLeft = false;
                    velocityX = 0;
                    velocityY = 0;
                    accelY = 0;
                    setState(106);
                    cachedActor.setState(19);
                    Battle.addStat(0);
                    cachedActor.target = null;
                    carryState = 0;
                    queuedState = -1;
                }
            }
            // Entry onto secondaryActor: it must be in mode2 1 and state 16 and face the same way,
            // posX must be inside its box, inVehicle clear, the player's state passable, and an up
            // or facing-side input given.
            if (Battle.secondaryActor != null && Battle.secondaryActor.mode2 == 1 && !inVehicle && Battle.secondaryActor.state == 16
                    && (Battle.pressedInput(16388) || Battle.heldInput(16388) || facingLeft && (Battle.pressedInput(2) || Battle.heldInput(2)) || !facingLeft && (Battle.pressedInput(8) || Battle.heldInput(8)))
                    && facingLeft == Battle.secondaryActor.facingLeft
                    && posX > Battle.secondaryActor.bounds[0] && posX < Battle.secondaryActor.bounds[2] && isIdleState(Battle.playerActor.state))
            {
                // While hintByte is 0 the player is placed 30 pixels behind it and 70 above, and
                // stopped. A counter of 70 plays 70 and sets hintByte; anything else plays 125 and
                // zeroes secondaryActor's timer.
                if (hintByte == 0)
                {
                    if (Battle.secondaryActor.counter == 70)
                    {
                        Battle.playerActor.setState(70);
                        hintByte = 1;
                    }
                    else
                    {
                        Battle.playerActor.setState(125);
                        Battle.secondaryActor.timer = 0;
                    }
                    Battle.playerActor.velocityX = 0;
                    Battle.playerActor.velocityY = 0;
                    Battle.playerActor.accelY = 0;
                    Battle.playerActor.posX = Battle.secondaryActor.posX + (Battle.playerActor.facingLeft ? 30 : -30);
                    Battle.playerActor.posY = Battle.secondaryActor.posY - 70;
                }
                // Any match here blocks the ground actions below for this frame, even once
                // hintByte is set.
                canPressLeft = false;
            }
            if (canPressLeft)
            {
                // Tile 4 under both top corners with 16398 held starts a slide via 19 with 54
                // queued, and 2 or 8 pressed now sets the direction.
                if (Battle.heldInput(16398) && Battle.getTile(bounds[0] / 24, bounds[1] / 24) == 4 && Battle.getTile(bounds[2] / 24, bounds[1] / 24) == 4)
                {
                    if (Battle.pressedInput(2))
                    {
                        facingLeft = true;
                    }
                    else if (Battle.pressedInput(8))
                    {
                        facingLeft = false;
                    }

                    setState(19);
                    queuedState = 54;
                }
                else if ((Battle.heldInput(16388) && facingLeft || Battle.heldInput(2))
                        && (Battle.getTile(bounds[0] / 24, bounds[1] / 24) == 3 || Battle.getTile(bounds[2] / 24, bounds[1] / 24) == 3))
                {
                    // Tile 3 under either top corner with up while facing left, or with 2 held,
                    // forces a leftward slide.
                    facingLeft = true;
                    setState(19);
                    queuedState = 54;
                }
                else if ((Battle.heldInput(16388) && !facingLeft || Battle.heldInput(8))
                        && (Battle.getTile(bounds[0] / 24, bounds[1] / 24) == 5 || Battle.getTile(bounds[2] / 24, bounds[1] / 24) == 5))
                {
                    // Tile 5 there with up while facing right, or with 8 held, forces a rightward
                    // slide.
                    facingLeft = false;
                    setState(19);
                    queuedState = 54;
                }
                else if (!Battle.heldInput(16388) && state != 114 || !isPathClear(facingLeft, 0))
                {
                    // Taken when 16388 is not held outside state 114, or when the path ahead is
                    // blocked. Only 16398 (pressed, held or flagged) on support, outside states 11
                    // and 12, then acts: snapToWall() succeeding clears input and stands,
                    // otherwise the windup state 14 is prepared.
                    if ((Battle.pressedInput(16398) || Battle.heldInput(16398) || hasFlag(16398)) && state != 11 && state != 12 && (active2 || platform != null))
                    {
                        if (teleportToLinked())
                        {
                            Battle.clearInput();
                            setState(0);
                        }
                        else
                        {
                            setState(14);
                            scrollA = posY;
                            // A wall just ahead cancels any forced direction and removes 28766
                            // from the input.
                            if (checkWallAhead())
                            {
                                keyState = 0;
                                Battle.clearInputMask(28766);
                                velocityX = 0;
                            }
                            // With up given, keyState follows the current horizontal motion:
                            // positive gives 1, negative 2 and none 0.
                            if (Battle.pressedInput(16388) || Battle.heldInput(16388) || hasFlag(16388))
                            {
                                if (velocityX > 0)
                                {
                                    keyState = 1;
                                }
                                else if (velocityX < 0)
                                {
                                    keyState = 2;
                                }
                                else
                                {
                                    keyState = 0;
                                }
                                Battle.clearInputMask(16388);
                            }
                            // Explicit 2 then 8 override it; 8 is checked last, so it wins when
                            // both are given.
                            if (Battle.pressedInput(2) || Battle.heldInput(2) || hasFlag(2))
                            {
                                Battle.clearInputMask(2);
                                keyState = 2;
                                facingLeft = true;
                            }
                            if (Battle.pressedInput(8) || Battle.heldInput(8) || hasFlag(8))
                            {
                                Battle.clearInputMask(8);
                                keyState = 1;
                                facingLeft = false;
                            }
                            // Only a windup entered from state 1 keeps its horizontal speed.
                            if (prevState != 1)
                            {
                                velocityX = 0;
                            }
                            // The next tile column past the moving edge is checked on the top row:
                            // bounds[0] 50 checks column 1. A tile of 12 or more stops the run-up
                            // and cancels any forced direction.
                            getScreenBounds();
                            if (velocityX < 0 && Battle.getTile(bounds[0] / 24 - 1, bounds[1] / 24) >= 12
                                    || velocityX > 0 && Battle.getTile(bounds[2] / 24 + 1, bounds[1] / 24) >= 12)
                            {
                                velocityX = 0;
                                if (keyState > 0)
                                {
                                    keyState = 0;
                                }
                            }
                        }
                    }
                }
                else if (checkHoldWallEdge(0))
                {
                    // With up held, or in state 114, and a clear path, a wall hold is tried before
                    // the jump state 8 with -3072.
                    accelY = 0;
                    velocityY = 0;
                    velocityX = 0;
                }
                else
                {
                    setState(8);
                    velocityX = 0;
                    velocityY = -3072;
                }
                // The stored flags read by hasFlag are cleared once the ground actions have been
                // decided.
                clearFlags();
            }
            // leftHeld lets any state that sets it grab a wall edge, freezing all motion.
            if (leftHeld && checkHoldWallEdge(0))
            {
                velocityX = 0;
                accelX = 0;
                velocityY = 0;
                accelY = 0;
            }
            // A partner swap, when tryPartnerSwap() succeeds, also freezes all motion.
            if (leftHeld && tryPartnerSwap())
            {
                velocityX = 0;
                accelX = 0;
                velocityY = 0;
                accelY = 0;
            }
            // In state 27, pressing 33024 drops the actor at 2560 and lets go of a type-3 target.
            if (rightHeld && Battle.pressedInput(33024))
            {
                launch(2560);
                if (target != null && target.type == 3)
                {
                    releaseChild();
                }
                // After state 27 the box is snapped clear of the wall it held, with a one-pixel
                // nudge away from it.
                if (prevState == 27)
                {
                    getScreenBounds();
                    if (facingLeft)
                    {
                        snapRight();
                        posX++;
                    }
                    else
                    {
                        snapLeft();
                        posX--;
                    }
                }
                fallStartY = posY;
            }
            // Up or the facing-side inputs during any state that sets upHeld arm counter, which
            // the wall-grab tests require.
            if (upHeld && (Battle.heldInput(16388) || Battle.pressedInput(16388) || facingLeft && (Battle.heldInput(8264) || Battle.pressedInput(8264)) || !facingLeft && (Battle.heldInput(4114) || Battle.pressedInput(4114))))
            {
                counter = 1;
            }
            // Tiles 24 to 27 under the actor push it 1536 down-slope (right for 24 and 25, left
            // for 26 and 27) with 768 down, but only when it stands still in 0 or 11 or walks in
            // 12.
            if ((groundDistA == 24 || groundDistA == 25 || groundDistA == 26 || groundDistA == 27) && (velocityX == 0 && (state == 0 || state == 11) || state == 12))
            {
                velocityX = (groundDistA != 26 && groundDistA != 27 ? 1536 : -1536);
                velocityY = 768;
            }
            // downHeld and actionHeld last only until this point of each frame.
            downHeld = false;
            actionHeld = false;
            // The clamp returns early after raising posX to lives, so the upper test is not
            // reached in that case.
            if (boundsEnabled)
            {
                if (posX < lives)
                {
                    posX = lives;
                    return;
                }
                if (posX > coins)
                {
                    posX = coins;
                }
            }
            return;
        }
        // The 2 case ends any state: motion stops, the actor stands on its box bottom and enters
        // state 45.
        velocityY = 0;
        accelY = 0;
        posY = bounds[3];
        setState(45);
    }

    /**
     * Advances states that end by moving the actor or by handing control elsewhere once
     * checkFinished reports completion.
     */
    private void applyStateEffects() {
        switch (state) {
            case 24 :
                updatePosition(true);
                // The first clause is already covered by groundDistA >= 12, so in effect the actor
                // falls when either ground probe is 12 or more; otherwise vertical acceleration
                // stays at 1536.
                if (groundDistA >= 12 && tileAbove >= 12 && tileAbove != 23
                        || groundDistA >= 12 || groundDistB >= 12) {
                    fallStartY = posY;
                    applyFallState(false);
                } else {
                    accelY = 1536;
                }
                break;
            case 26 :
                if (checkFinished()) {
                    setState(0);
                    Battle.introTicks = 27;
                    inVehicle = false;
                    Battle.inBattle = true;
                }
                break;
            case 71 :
                if (checkFinished()) {
                    // Shifts 70 pixels in the facing direction, then flips facing; facing right at
                    // posX 100 ends at 170, facing left.
                    posX += facingLeft ? -70 : 70;
                    setState(0);
                    facingLeft = !facingLeft;
                }
                break;
            case 85 :
                // Waits until Battle.secondaryActor leaves state 28, then drops 63 pixels and
                // re-enters state 24.
                if (Battle.secondaryActor.state != 28) {
                    posY += 63;
                    setState(24);
                }
                break;
            case 107 :
                velocityY = 0;
                velocityX = 0;
                break;
        }
    }

    /**
     * Returns false only when the actor has no support (neither active2 nor platform) and is about
     * to be launched.
     */
    private boolean handleInput() {
        counter = 0;
        getScreenBounds();
        canPressLeft = true;
        canPressRight = true;
        // In state 11, holding the key for the current facing enters state 12 and moves, faster
        // once keyRepeatCount reaches 4; holding the opposite key only turns the actor.
        if (state == 11) {
            canPressLeft = false;
            if (Battle.heldInput(4112)) {
                if (facingLeft) {
                    setState(12);
                    if (!isFacingWall() && !canClimb())
                        velocityX = Battle.keyRepeatCount < 4 ? -1280
                                : -2304;
                    else
                        velocityX = 0;
                } else
                    facingLeft = true;
            } else if (Battle.heldInput(8256))
                if (!facingLeft) {
                    setState(12);
                    if (!isFacingWall() && !canClimb())
                        velocityX = Battle.keyRepeatCount < 4 ? 1280 : 2304;
                    else
                        velocityX = 0;
                } else
                    facingLeft = false;
            // Unless 16388 is held, state 11 ends here; holding it falls through to the general
            // handling below.
            if (!Battle.heldInput(16388)) {
                if (!active2 && platform == null)
                    return false;
                return true;
            }
        }
        // State 2 holds still until the animation ends, then flips facing and starts running; it
        // returns true even if startRun fails.
        if (state == 2) {
            velocityX = 0;
            if (checkFinished()) {
                facingLeft = !facingLeft;
                startRun();
            }
            return true;
        }
        if (Battle.heldInput(33024)) {
            if (velocityX != 0 && platform == null) {
                setState(12);
                return true;
            }
        } else {
            // Input 1 needs support; with it, both velocities are cleared before entering state
            // 69.
            if (Battle.heldInput(1) && (active2 || platform != null)) {
                velocityX = 0;
                velocityY = 0;
                setState(69);
                return true;
            }
            // The key for the current facing runs; the opposite key while running (state 1) enters
            // turn state 2; otherwise it only flips facing and continues to updateIdle.
            if (Battle.heldInput(8256)) {
                if (!facingLeft)
                    return startRun();
                if (state == 1) {
                    velocityX = 0;
                    setState(2);
                    return true;
                }
                facingLeft = false;
            } else if (Battle.heldInput(4112)) {
                if (facingLeft)
                    return startRun();
                if (state == 1) {
                    velocityX = 0;
                    setState(2);
                    return true;
                }
                facingLeft = true;
            } else if (state == 1 && noGroundTicks >= 8 && !checkFinished()) {
                setState(0);
                velocityX = 0;
                return true;
            }
        }
        return updateIdle();
    }

    /**
     * Stops all motion; an unsupported actor is launched, both presses are blocked and false is
     * returned.
     */
    private boolean updateIdle() {
        velocityX = 0;
        velocityY = 0;
        if (!active2 && platform == null) {
            launch(0);
            canPressLeft = false;
            canPressRight = false;
            return false;
        }
        if (airTime > 12)
            setState(11);
        if (state == 11) {
            // Tiles are 24 pixels: posX 100 and a bounds top of 50 read column 4, row 1, the row
            // above the actor's top edge.
            if (Battle.getTile(posX / 24, bounds[1] / 24 - 1) <= 12)
                if (Battle.heldInput(16388)) {
                    setState(13);
                    Battle.clearInput();
                }
        } else if (Battle.heldInput(33024))
            setState(10);
        else if (checkFinished())
            setState(0);
        return true;
    }

    /**
     * Sets run speed from the ground and front tile probes, then derives vertical speed from the
     * slope; false means the run could not start.
     */
    private boolean startRun() {
        velocityY = 0;
        if (!active2 && platform == null) {
            launch(0);
            canPressLeft = false;
            canPressRight = false;
            return false;
        }
        // A tile value of 10 or more at the actor's top edge enters state 10 instead of running.
        if (Battle.getTile(posX / 24, bounds[1] / 24) >= 10) {
            setState(10);
            return false;
        }
        // A front tile of 8 with groundDistA from 19 to 23 stops the actor rather than running
        // into it.
        if (groundDistA > 18 && groundDistA <= 23
                && (facingLeft && frontTileL == 8 || !facingLeft
                        && frontTileR == 8)) {
            setState(0);
            velocityX = 0;
        } else if (state != 11 && state != 12) {
            // noGroundTicks resets only when entering state 1 from another state, so it keeps
            // counting through one continuous run.
            if (state != 1)
                noGroundTicks = 0;
            setState(1);
            // On ground values 24 to 27 speed depends on direction: facing left, 24 or 25 gives
            // -512 and 26 or 27 gives -3072; facing right, the pairings are mirrored.
            if (groundDistA == 25 || groundDistA == 24
                    || groundDistA == 26 || groundDistA == 27) {
                if (facingLeft) {
                    if (groundDistA == 25 || groundDistA == 24)
                        velocityX = -512;
                    else
                        velocityX = -3072;
                } else if (groundDistA == 26 || groundDistA == 27)
                    velocityX = 512;
                else
                    velocityX = 3072;
            } else if (facingLeft) {
                // Front tiles 18 to 23 slow the run from 2560 to 1024.
                if (frontTileL >= 18 && frontTileL <= 23)
                    velocityX = -1024;
                else
                    velocityX = -2560;
            } else if (frontTileR >= 18 && frontTileR <= 23)
                velocityX = 1024;
            else
                velocityX = 2560;
        }
        // Vertical speed follows the slope of the ground tile.
        if (groundDistA == 14 || groundDistA == 15 || groundDistA == 24
                || groundDistA == 25)
            velocityY = velocityX >> 1;
        else if (groundDistA == 17 || groundDistA == 16 || groundDistA == 27
                || groundDistA == 26)
            velocityY = -velocityX >> 1;
        else if (groundDistA == 12)
            velocityY = velocityX;
        else if (groundDistA == 13)
            velocityY = -velocityX;
        else if (groundDistA == 28 || groundDistA == 29 || groundDistA == 30)
            velocityY = velocityX / 3;
        else if (groundDistA == 33 || groundDistA == 32 || groundDistA == 31)
            velocityY = -velocityX / 3;
        // Upward slope speed is clamped to zero; facing right on value 13 at 2560 gives -2560,
        // which becomes 0.
        if (velocityY < 0)
            velocityY = 0;
        return true;
    }

    /**
     * True only for a type 26 target with positive cooldown, in front, outside states 19, 12 and
     * 9, under 40 away and within 11 pixels vertically of the primary actor.
     */
    private static boolean isTargetInRange() {
        if (cachedActor != null && cachedActor.cooldown > 0
                && cachedActor.isTargetInFront() && cachedActor.type == 26
                && cachedActor.state != 19 && cachedActor.state != 12
                && cachedActor.state != 9) {
            cachedActor.updateDistance();
            if (cachedActor.distance < 40) {
                int dy = Math.abs(cachedActor.posY - Battle.playerActor.posY);
                if (dy < 12)
                    return true;
            }
        }
        return false;
    }

    private void checkGrabTarget() {
        // Cleared first, so armed only reflects a match found on this call.
        armed = false;
        if (state == 108 || state == 109)
            return;
        if (cachedActor != null
                && (cachedActor.type == 18 || cachedActor.type == 26)
                && cachedActor.cooldown > 0) {
            getScreenBounds();
            // Horizontal centre and bottom edge of this actor's bounds; for a target at posX 200
            // the centre must lie between 169 and 231.
            int vx = (bounds[0] + bounds[2]) / 2;
            int vy = bounds[3];
            cachedActor.updateDistance();
            if (cachedActor.posX < vx + 32 && cachedActor.posX > vx - 32
                    && vy > cachedActor.posY - 65 && velocityY > 0
                    && isSolidKind(Battle.playerActor.state)
                    && !isHazardKind(Battle.playerActor.state)) {
                // Snaps onto the target 20 pixels above its position, with horizontal motion
                // stopped.
                accelX = 0;
                velocityX = 0;
                posX = cachedActor.posX;
                posY = cachedActor.posY - 20;
                armed = true;
            }
        }
    }

    private void checkStompTarget() {
        // Cleared first; canBeat is set only by an input press in this call while canPressRight is
        // still allowed.
        canBeat = false;
        if (state == 108 || state == 109)
            return;
        if (cachedActor != null
                && (cachedActor.type == 18 || cachedActor.type == 26)
                && cachedActor.cooldown > 0) {
            cachedActor.updateDistance();
            if (cachedActor.distance < 45 && cachedActor.isTargetInFront()) {
                if (cachedActor.isTargetAtBack())
                    return;
                if (Battle.pressedInput(65568) && canPressRight)
                    canBeat = true;
            }
        }
    }

    /**
     * True if any bit of i is set in difficulty2.
     */
    public static final boolean hasFlag(int i) {
        if ((difficulty2 & i) != 0)
            return true;
        return false;
    }

    /**
     * Bits accumulate whether pressed or held and stay set until clearFlags.
     */
    public static final void updateFlags() {
        if (Battle.pressedInput(16388) || Battle.heldInput(16388))
            difficulty2 |= 16388;
        if (Battle.pressedInput(8) || Battle.heldInput(8))
            difficulty2 |= 8;
        if (Battle.pressedInput(2) || Battle.heldInput(2))
            difficulty2 |= 2;
    }

    public static final void clearFlags() {
        difficulty2 = 0;
    }

    /**
     * Only state 13 counts.
     */
    private static boolean isWallState(int i) {
        switch (i) {
            default :
                return false;
            case 13 :
                return true;
        }
    }

    private void updateAi() {
        if (state <= 0)
            state = 0;
        int flag1 = 0;

        int flag3 = 0;

        int flag5 = 0;

        int flag6 = 0;
        // Horizontal distance and vertical alignment to the primary actor.
        int flag2;
        // flag2 means this actor is more than 60 pixels right of the primary actor, flag4 more
        // than 60 left, flag7 within 12 vertically, and flag8 within 120 vertically but not
        // aligned.
        if (posX - Battle.playerActor.posX > 60)
            flag2 = 1;
        else
            flag2 = 0;
        int flag4;
        if (Battle.playerActor.posX - posX > 60)
            flag4 = 1;
        else
            flag4 = 0;
        int flag7;
        if (Math.abs(posY - Battle.playerActor.posY) <= 12)
            flag7 = 1;
        else
            flag7 = 0;
        int flag8;
        if (Battle.playerActor.posY - posY < 120
                && posY - Battle.playerActor.posY < 120) {
            if (flag7 != 0)
                flag8 = 0;
            else
                flag8 = 1;
        } else
            flag8 = 0;
        // Any of these probe values disables chasing by clearing flag7, flag8 and flag4.
        if (groundDistA == 19 || airTime == 9 || sideHitR == 2
                || cornerR == 2 || edgeR == 2 || ledgeR == 2) {
            flag7 = 0;
            flag8 = 0;
            flag4 = 0;
        }
        if (lastStateId != state) {
            lastStateId = state;
        }
        updatePosition(state <= 17);
        // When none of the front probes in the facing direction reaches 12, flag8 is cleared.
        if (facingLeft && sideHitL < 12 && cornerL < 12 && edgeL < 12
                && ledgeL < 12 || !facingLeft && sideHitR < 12 && cornerR < 12
                && edgeR < 12 && ledgeR < 12)
            flag8 = 0;
        switch (state) {
            case 6 :
                if (stepCount >= 3)
                    velocityX = 0;
                // On the last frame this actor takes the primary actor's position and both switch
                // state together.
                if (stepCount >= animations.getAnimFrameCount(state) - 1) {
                    velocityX = 0;
                    posX = Battle.playerActor.posX;
                    posY = Battle.playerActor.posY;
                    Battle.playerActor.setState(60);
                    setState(9);
                }
                break;
            case 7 :
                if (checkFinished())
                    return;
                break;
            case 8 :
                if (checkFinished())
                    setState(18);
                break;
            case 9 :
                if (checkFinished()) {
                    if (partner != null) {
                        posX += facingLeft ? -90 : 90;
                        posY += 52;
                        // Shift binds after subtraction, so a partner 100 pixels ahead gives 25600
                        // / 8 = 3200.
                        velocityX = partner.posX - posX << 8;
                        velocityX /= 8;
                        velocityY = 0;
                    } else {
                        posX += facingLeft ? -90 : 90;
                        posY += 52;
                        velocityX = facingLeft ? -1024 : 1024;
                        velocityY = -1280;
                    }
                    setState(13);
                }
                break;
            case 10 :
                velocityY = 0;
                velocityX = 0;
                if (Battle.playerActor.posX <= posX)
                    facingLeft = true;
                else
                    facingLeft = false;
                // Starts a chase in state 12 only when more than 20 pixels away horizontally.
                if ((flag8 != 0 || (flag2 != 0 || flag4 != 0) && flag7 != 0)
                        && Math.abs(posX - Battle.playerActor.posX) > 20) {
                    setState(12);
                    if (facingLeft)
                        velocityX = -2560;
                    else
                        velocityX = 2560;
                }
                break;
            case 11 :
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                if (checkFinished())
                    setState(10);
                break;
            case 12 :
                if (Battle.playerActor.posX <= posX)
                    facingLeft = true;
                else
                    facingLeft = false;
                if (facingLeft)
                    velocityX = -2560;
                else
                    velocityX = 2560;
                // Beyond 120 pixels the chase speed doubles to 5120.
                if (Math.abs(posX - Battle.playerActor.posX) > 120)
                    velocityX *= 2;
                if (active2 || platform != null) {
                    if (velocityX != 0) {
                        int span = facingLeft ? leftSpan : rightSpan;
                        int frontTile = facingLeft ? frontTileL : frontTileR;
                        // A front tile of 19 or more picks a climb by span: spans 1 to 3 map to
                        // states 23 to 25, span 4 to state 14, only when no platform is under the
                        // actor.
                        if (frontTile >= 19) {
                            if (span == 1 && platform == null) {
                                velocityX = 0;
                                velocityY = 0;
                                setState(23);
                                return;
                            }
                            if (span == 2 && platform == null) {
                                velocityX = 0;
                                velocityY = 0;
                                setState(24);
                                return;
                            }
                            if (span == 3 && platform == null) {
                                velocityX = 0;
                                velocityY = 0;
                                setState(25);
                                return;
                            }
                            if (span == 4 && platform == null) {
                                setState(14);
                                return;
                            }
                        }
                    }
                    if (flag8 != 0 || (flag2 != 0 || flag4 != 0) && flag7 != 0) {
                        setState(12);
                        if (Math.abs(posX - Battle.playerActor.posX) > 20)
                            break;
                        velocityX = 0;
                        setState(10);
                    } else if (flag8 == 0
                            || flag7 != 0
                            && !(Math.abs(posX - Battle.playerActor.posX) > 20)) {
                        velocityX = 0;
                        setState(10);
                    }
                } else {
                    // Without support, a blocked front probe halves the speed before launching;
                    // otherwise a jump starts through state 14.
                    if (facingLeft) {
                        if (sideHitL >= 12 || cornerL >= 12 || edgeL >= 12
                                || ledgeL >= 12) {
                            velocityX /= 2;
                            launch(0);
                            return;
                        }
                    } else if (sideHitR >= 12 || cornerR >= 12 || edgeR >= 12
                            || ledgeR >= 12) {
                        velocityX /= 2;
                        launch(0);
                        return;
                    }
                    setState(14);
                }
                break;
            case 13 :
                if (checkFinished())
                    if (partner == null) {
                        launch(0);
                        return;
                    } else {
                        posX = partner.posX;
                        posY = partner.posY;
                        velocityX = 0;
                        setState(7);
                        Battle.playerActor.setState(51);
                        fallStartY = Battle.playerActor.posY;
                        Battle.playerActor.spawnEffect(32, posX,
                                Battle.playerActor.posY - 30);
                        attackReady = false;
                        // Aims the primary actor 41 pixels short of this actor; posX 300, primary
                        // 200, facing right: 59 << 8 = 15104, divided by 14 gives 1078.
                        Battle.playerActor.velocityX = posX
                                - Battle.playerActor.posX
                                - (facingLeft ? -41 : 41) << 8;
                        Battle.playerActor.velocityX /= 14;
                        return;
                    }
                break;
            case 14 :
                velocityY = 0;
                velocityX = 0;
                if (checkFinished()) {
                    setState(15);
                    velocityX = facingLeft ? -2304 : 2304;
                    velocityY = -3840;
                }
                break;
            case 15 :
                accelY = 1536;
                // The jump velocity is applied again on the first tick of step 1.
                if (stepCount == 1 && frameTick == 0 && state != 13) {
                    velocityX = facingLeft ? -2304 : 2304;
                    velocityY = -3840;
                }
                if (isFacingWall()) {
                    if (state == 20 || state == 13)
                        if (velocityX > 0)
                            velocityX = 1024;
                        else
                            velocityX = -1024;
                }
                // Launch after 20 airborne ticks while still rising.
                if (airTime >= 20 && velocityY < 0)
                    launch(0);
                if (velocityY > 0)
                    if (groundDistA >= 12 && tileAbove >= 12
                            && tileAbove != 23 || groundDistA >= 12
                            || groundDistB >= 12)
                        applyFallState(false);
                if (checkFinished()) {
                    alignPosition(17, 36);
                    updatePosition(true);
                }
                break;
            case 16 :
            case 17 :
                if (groundDistA >= 12 || groundDistB >= 12) {
                    applyFallState(false);
                    return;
                }
                accelY = 1536;
                if (checkHoldWallEdge(0)) {
                    accelY = 0;
                    velocityY = 0;
                    velocityX = 0;
                }
                if (state != 16)
                    if (checkFinished())
                        setState(16);
                break;
            case 18 :
                if (checkFinished())
                    return;
                break;
            case 19 :
                if (prevState == 21)
                    return;
                setState(20);
                break;
            case 20 :
                if (checkFinished()) {
                    posX += facingLeft ? -12 : 12;
                    if (airTime > 12)
                        alignPosition(2, 9);
                    else
                        alignPosition(10, 9);
                }
                break;
            case 21 :
            case 22 :
            default :
                if (checkFinished())
                    setState(10);
                break;
            case 23 :
            case 24 :
            case 25 :
                // Climb height is (state - 22) * 24, so 24, 48 or 72 pixels, or the platform top
                // plus one; the actor then moves half its width forward.
                if (checkFinished()) {
                    if (platform == null)
                        posY -= (state - 23 + 1) * 24;
                    else
                        posY = platform.bounds[1] + 1;
                    posX += !facingLeft
                            ? (bounds[2] - bounds[0]) / 2
                            : -(bounds[2] - bounds[0]) / 2;
                    alignPosition(10, 9);
                    return;
                }
                break;
            case 26 :
            case 27 :
                velocityY = 0;
                velocityX = 0;
                break;
            case 28 :
                // Following needs Battle.partnerActor present, visible and in mode2 1.
                if (Battle.partnerActor == null
                        || Battle.partnerActor.mode2 != 1
                        || !Battle.partnerActor.isVisible())
                    return;
                // Outside the 370 pixel band below camY, the actor reappears 5 pixels above it.
                if (posY < Battle.camY || posY > Battle.camY + 320 + 50)
                    posY = Battle.camY - 5;
                int targetX = Battle.playerActor.posX;
                int targetY = Battle.playerActor.posY;
                // The target is 15 pixels behind the primary actor's facing and 50 above it; each
                // axis moves at 1365 until within 10 pixels.
                targetX += Battle.playerActor.facingLeft ? 15 : -15;
                targetY -= 50;
                velocityY = 0;
                velocityX = 0;
                if (Math.abs(posX - targetX) > 10)
                    if (posX > targetX)
                        velocityX = -1365;
                    else
                        velocityX = 1365;
                if (Math.abs(posY - targetY) > 10)
                    if (posY > targetY)
                        velocityY = -1365;
                    else
                        velocityY = 1365;
                break;
        }
    }

    private void updatePlayer() {
        // The shortcut key switches the whole game to state 15 and skips all other handling this
        // frame.
        if (Battle.cheatsEnabled && Battle.pressedInput(1024)) {
            Battle.setState(15);
            return;
        }
        // free movement: the keys shift the actor directly
        if (gameActive) {
            velocityY = 0;
            velocityX = 0;
            // Only the first matching key mask moves the actor, by 20 pixels, tested in the order
            // 4112, 8256, 16388, 33024. Velocities are zeroed so that physics adds no further
            // motion.
            if (!Battle.pressedInput(4112) && !Battle.heldInput(4112)) {
                if (!Battle.pressedInput(8256) && !Battle.heldInput(8256)) {
                    if (!Battle.pressedInput(16388) && !Battle.heldInput(16388)) {
                        if (Battle.pressedInput(33024) || Battle.heldInput(33024)) {
                            posY += 20;
                        }
                        return;
                    }
                    posY -= 20;
                    return;
                }
                posX += 20;
                return;
            }
            posX -= 20;
            return;
        }
        // A state of zero or below, including the initial -1, becomes 0. State 0 falls to the
        // default case and moves to state 10 once its animation ends.
        if (state <= 0) {
            state = 0;
        }
        Math.abs(posY - Battle.playerActor.posY);
        if (lastState != state) {
            lastState = state;
        }
        // Physics runs before the state logic. The flag passed is true only for states 17 and
        // below.
        updatePosition(state <= 17);
        if (boundsEnabled) {
            if (lives > 0 && posX < lives) {
                posX = lives;
            } else if (coins > 0 && posX > coins) {
                posX = coins;
            } else if (minY > 0 && bounds[1] < minY) {
                posY = minY + (posY - bounds[1]);
            } else if (lastTargetX > 0 && posY > lastTargetX) {
                posY = lastTargetX;
            }
        }
        // Health is clamped to 0, and state 5 is entered before any input is read. Case 5 later
        // sends the game to state 12 when its animation ends.
        if (cooldown <= 0) {
            cooldown = 0;
            setState(5);
            return;
        }
        // Mask 16398 overrides the switch when alt controls are off and the state is not 2, 40,
        // 41, 22, 30 or 31. A jump action wins; otherwise airTime over 12 gives state 2;
        // otherwise open tiles on both sides of the head row start climbing in state 28.
        if (Battle.pressedInput(16398) && !altControls && state != 2 && state != 40 && state != 41 && state != 22 && state != 30 && state != 31) {
            if (Battle.pressedInput(2)) {
                facingLeft = true;
            } else if (Battle.pressedInput(8)) {
                facingLeft = false;
            }
            if (teleportToLinked()) {
                setState(10);
                return;
            }
            // Tiles are refreshed only in states 10 and 12 before airTime is tested, so other
            // states test the values left by earlier probes.
            if (state == 10 || state == 12) {
                updateCollisionTiles();
            }
            if (airTime > 12) {
                setState(2);
                return;
            }
            // The columns one pixel outside each side of the box, at the row of its top, must both
            // be non-solid.
            if (Battle.getTile((bounds[0] - 1) / 24, bounds[1] / 24) < 12 && Battle.getTile((bounds[2] + 1) / 24, bounds[1] / 24) < 12) {
                velocityX = 0;
                setState(28);
                enterAltControls(0);
            }
            return;
        }
        switch (state) {
            case 2:
                velocityX = 0;
                // If ground input reports no support, the actor starts falling.
                if (!handleGroundInput()) {
                    launch(0);
                }
                break;
            case 3:
            case 4:
                exitAltControls();
                // Once the animation ends, state 4 returns to 2 and state 3 returns to 10.
                if (checkFinished()) {
                    if (state == 4) {
                        setState(2);
                        break;
                    }
                    setState(10);
                }
                break;
            case 5:
                if (checkFinished()) {
                    Battle.setState(12);
                }
                break;
            case 10:
            case 27:
                {
                    handleGroundInput();
                    break;
                }
            case 11:
                velocityX = 0;
                accelX = 0;
                velocityY = 0;
                accelY = 0;
                if (checkFinished()) {
                    setState(10);
                    exitAltControls();
                }
                break;
            case 12:
                {
                    // This applies when moving into a wall tile of 19 or more with no platform.
                    // Step height 1, 2 or 3 picks climb state 23, 24 or 25; any other step keeps
                    // walking.
                    if (velocityX != 0) {
                        int step = facingLeft ? leftSpan : rightSpan;
                        int wall = facingLeft ? frontTileL : frontTileR;
                        if (wall >= 19) {
                            if (step == 1 && platform == null) {
                                velocityX = 0;
                                velocityY = 0;
                                setState(23);
                                break;
                            }
                            if (step == 2 && platform == null) {
                                velocityX = 0;
                                velocityY = 0;
                                setState(24);
                                break;
                            }
                            if (step == 3 && platform == null) {
                                velocityX = 0;
                                velocityY = 0;
                                setState(25);
                                break;
                            }
                        }
                    }
                    handleGroundInput();
                    break;
                }
            case 14:
                velocityY = 0;
                velocityX = 0;
                if (checkFinished()) {
                    setState(15);
                    // The launch velocity is set when the windup animation ends. A negative vy
                    // moves the actor up.
                    velocityX = facingLeft ? -2304 : 2304;
                    velocityY = -3840;
                }
                break;
            case 15:
                accelY = 1536;
                // The launch speed is applied again on the first tick of frame 1.
                if (stepCount == 1 && frameTick == 0 && state != 13) {
                    velocityX = facingLeft ? -2304 : 2304;
                    velocityY = -3840;
                }
                if (isFacingWall() && state == 13) {
                    velocityX = velocityX > 0 ? 1024 : -1024;
                }
                // Rising while airTime is 20 or more cancels the jump into a fall.
                if (airTime >= 20 && velocityY < 0) {
                    launch(0);
                }
                // Landing needs vy above 0 and a tile of 12 or more under the centre or the right
                // side.
                if (velocityY > 0 && (groundDistA >= 12 && tileAbove >= 12 && tileAbove != 23 || groundDistA >= 12 || groundDistB >= 12)) {
                    applyFallState(false);
                }
                // When the jump animation ends, state 17 is queued and physics is applied a second
                // time this frame.
                if (checkFinished()) {
                    alignPosition(17, 36);
                    updatePosition(true);
                }
                break;
            case 16:
            case 17:
                // With nothing solid under the centre or the right side, the actor keeps falling
                // under gravity. A true result from checkHoldWallEdge(0) stops all motion.
                if (groundDistA < 12 && groundDistB < 12) {
                    accelY = 1536;
                    if (checkHoldWallEdge(0)) {
                        accelY = 0;
                        velocityY = 0;
                        velocityX = 0;
                    }
                    if (state != 16 && checkFinished()) {
                        setState(16);
                    }
                    break;
                }
                // a fall of more than six tiles is fatal
                if (posY - fallStartY > 144) {
                    setState(5);
                    break;
                }
                applyFallState(false);
                break;
            case 19:
                if (prevState != 21) {
                    setState(20);
                }
                break;
            case 20:
                if (checkFinished()) {
                    // After the animation the actor moves 12 pixels, half a tile, toward its
                    // facing side. It then goes to state 2 if airTime exceeds 12, otherwise to
                    // state 10.
                    posX += facingLeft ? -12 : 12;
                    alignPosition(airTime > 12 ? 2 : 10, 9);
                }
                break;
            case 22:
            case 41:
                velocityX = 0;
                if (checkFinished()) {
                    if (state == 22) {
                        setState(2);
                        break;
                    }
                    setState(10);
                }
                break;
            case 23:
            case 24:
            case 25:
                // climbing onto a step one, two or three tiles high
                if (checkFinished()) {
                    if (platform == null) {
                        // Without a platform, y rises by the step height: state 24 gives (24 - 23
                        // + 1) * 24 = 48 pixels. On a platform, y is set one pixel below the
                        // platform's top edge.
                        posY -= (state - 23 + 1) * 24;
                    } else {
                        posY = platform.bounds[1] + 1;
                    }
                    // x then moves half the box width toward the facing side.
                    posX += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
                    alignPosition(10, 9);
                }
                break;
            case 26:
                velocityY = 0;
                velocityX = 0;
                break;
            case 28:
                {
                    computeClimbLimits();
                    // While the partner is in state 85, it is pinned 4 pixels left of and 12
                    // pixels above the player, and the game goes to state 12 if its health runs
                    // out. Partner state 45 sends the game to state 12 at once.
                    if (Battle.playerActor.state == 85) {
                        Battle.playerActor.posX = Battle.secondaryActor.posX - 4;
                        Battle.playerActor.posY = Battle.secondaryActor.posY - 12;
                        if (Battle.playerActor.cooldown <= 0) {
                            Battle.setState(12);
                            break;
                        }
                    } else if (Battle.playerActor.state == 45) {
                        Battle.setState(12);
                        break;
                    }
                    velocityX = 0;
                    velocityY = 0;
                    int dx = 0;
                    int dy = 0;
                    // Key 1 leaves climbing, but the rest of this case still runs this frame.
                    if (Battle.pressedInput(1)) {
                        setState(10);
                        exitAltControls();
                    }
                    // Held keys add up to a direction: dx > 0 moves left and dy > 0 moves up. The
                    // diagonal masks add to both axes, and opposite keys cancel.
                    if (Battle.heldInput(4112)) {
                        dx++;
                    }
                    if (Battle.heldInput(8256)) {
                        dx--;
                    }
                    if (Battle.heldInput(16388)) {
                        dy++;
                    }
                    if (Battle.heldInput(33024)) {
                        dy--;
                    }
                    if (Battle.heldInput(128)) {
                        dx++;
                        dy--;
                    }
                    if (Battle.heldInput(512)) {
                        dx--;
                        dy--;
                    }
                    if (Battle.heldInput(2)) {
                        dx++;
                        dy++;
                    }
                    if (Battle.heldInput(8)) {
                        dx--;
                        dy++;
                    }
                    if (dx > 0) {
                        facingLeft = true;
                        velocityX = -climbSpeedLeft;
                    } else if (dx < 0) {
                        facingLeft = false;
                        velocityX = climbSpeedRight;
                    }
                    // Moving down is allowed only when canClimbDown is true. A down speed of zero
                    // means no room below, so the actor switches to state 29.
                    if (dy > 0) {
                        velocityY = -climbSpeedUp;
                    } else if (dy < 0 && canClimbDown) {
                        velocityY = climbSpeedDown;
                        if (climbSpeedDown == 0) {
                            velocityX = 0;
                            setState(29);
                            break;
                        }
                    }
                    // With no vertical input, the actor rises by climbDrop if it is set. Otherwise
                    // it sinks at the down limit, capped at 512.
                    if (velocityY == 0) {
                        if (climbDrop != 0) {
                            velocityY = -climbDrop;
                            break;
                        }
                        velocityY = climbSpeedDown > 512 ? 512 : climbSpeedDown;
                    }
                    break;
                }
            case 29:
                // The actor descends at a fixed speed until it has ground or a platform. It then
                // returns to state 10 and clears pending input.
                velocityY = 1365;
                if (!active2 && platform == null) {
                    break;
                }
                setState(10);
                exitAltControls();
                Battle.clearInput();
                break;
            case 30:
            case 31:
                velocityX = 0;
                if (checkFinished()) {
                    setState(0);
                    // After the animation, the actor returns to state 0 with no platform attached.
                    setAttached((Actor) null);
                    exitAltControls();
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // aiming: up and down change the angle, one of five poses
                if (Battle.pressedInput(1)) {
                    setState(10);
                    exitAltControls();
                } else if (Battle.pressedInput(65568)) {
                    setState(37);
                } else if (!Battle.heldInput(16398) && (!Battle.heldInput(8256) || !Battle.secondaryActor.facingLeft) && (!Battle.heldInput(4112) || Battle.secondaryActor.facingLeft)) {
                    if ((Battle.heldInput(33664) || Battle.heldInput(8256) && !Battle.secondaryActor.facingLeft || Battle.heldInput(4112) && Battle.secondaryActor.facingLeft) && aimAngle > -44) {
                        aimAngle -= 2;
                        int index;
                        // The pose index is (angle + 45) / 18, clamped to 0..4. Angle 0 gives 45 /
                        // 18 = 2, pose 34; angle 44 gives 89 / 18 = 4, pose 36; angle -44 gives 1
                        // / 18 = 0, pose 32.
                        if ((index = (aimAngle + 45) / 18) < 0) {
                            index = 0;
                        }
                        if (index > 4) {
                            index = 4;
                        }
                        setState(32 + index);
                        // The pose's offset pair starts at index 2 * (state - 32); for example,
                        // pose 34 reads entries 4 and 5.
                        aimX = posX + AIM_OFFSETS[state - 32 << 1] * (facingLeft ? -1 : 1);
                        aimY = posY + AIM_OFFSETS[(state - 32 << 1) + 1];
                    }
                } else if (aimAngle < 44) {
                    aimAngle += 2;
                    int index;
                    if ((index = (aimAngle + 45) / 18) < 0) {
                        index = 0;
                    }
                    if (index > 4) {
                        index = 4;
                    }
                    setState(32 + index);
                    aimX = posX + AIM_OFFSETS[state - 32 << 1] * (facingLeft ? -1 : 1);
                    aimY = posY + AIM_OFFSETS[(state - 32 << 1) + 1];
                }
                // The aim line is retraced every frame so its end point follows changes in angle
                // and pose.
                traceAim();
                break;
            case 37:
                // A projectile is created while the animation is on frame 2. It copies the aim
                // start and angle into the static fields that updateProjectile reads.
                if (stepCount == 2) {
                    projectile = new Actor();
                    projectile.type = -1;
                    projectile.animations = animations;
                    projectile.setState(38);
                    projectile.posX = aimX;
                    projectile.posY = aimY;
                    // vx is in whole pixels per update here, because updateProjectile adds it
                    // straight to x.
                    projectile.velocityX = facingLeft ? -10 : 10;
                    projectileOriginX = aimX;
                    projectileOriginY = aimY;
                    projectileAngle = aimAngle;
                }
                if (checkFinished()) {
                    setState(10);
                    exitAltControls();
                }
                break;
            case 40:
                // In this state physics is applied again, on top of the call made before the
                // switch.
                updatePosition(true);
                if (!active2 && platform == null) {
                    launch(0);
                    break;
                }
                if (state == 40) {
                    velocityX = facingLeft ? -2304 : 2304;
                }
                // Motion stops at a wall, or at a ledge unless mask 12368 is held. The repeat
                // count is cleared so the move ends with its current animation.
                if ((isFacingWall() || canClimb() && !Battle.heldInput(12368)) && velocityX != 0) {
                    velocityX = 0;
                    alignPosition(state, 4);
                    repeatCount = 0;
                }
                if (checkFinished()) {
                    // A positive repeatCount replays state 40 from frame 0 that many more times.
                    if (repeatCount > 0) {
                        repeatCount--;
                        setState(40);
                        active3 = false;
                        stepCount = 0;
                        frameTick = 0;
                        break;
                    }
                    velocityX = 0;
                    // The actor returns to state 2 if it came from state 2, otherwise to state 10.
                    // In state 10, freshly probed tiles switch it to state 2 when airTime exceeds
                    // 12.
                    setState(prevState == 2 ? 2 : 10);
                    if (state == 10) {
                        updateCollisionTiles();
                        if (airTime > 12) {
                            setState(2);
                        }
                    }
                }
                break;
            case 42:
                velocityX = 0;
                accelX = 0;
                velocityY = 0;
                accelY = 0;
                if (checkFinished()) {
                    setState(43);
                }
                break;
            case 43:
            case 45:
                // pushing or pulling the held object
                if (!Battle.pressedInput(65568) && !Battle.pressedInput(33024) && !Battle.pressedInput(1)) {
                    // Holding 4112 while facing right first turns the actor around in state 46.
                    // The held object then acts for the length of that turn animation.
                    if (Battle.heldInput(4112)) {
                        if (!facingLeft) {
                            velocityX = 0;
                            facingLeft = true;
                            setState(46);
                            bullet.mode = 4;
                            bullet.timer = Battle.secondaryActor.animations.getAnimFrameCount(46);
                            break;
                        }
                        if (!active2 && platform == null) {
                            launch(0);
                            bullet.computeDropTarget();
                            exitAltControls();
                            bullet = null;
                            break;
                        }
                        int probeX;
                        // If there is solid ground 5 pixels past the left edge and the foot-row
                        // tile there is open, the actor moves at 1365. Otherwise it moves only the
                        // distance to the tile boundary, shifted left by 8: box[0] 50 gives 50 %
                        // 24 = 2, so vx is -512.
                        if (Battle.getTile((probeX = bounds[0] - 5) / 24, (bounds[3] + 1) / 24) >= 12 && Battle.getTile(probeX / 24, bounds[3] / 24) < 12) {
                            velocityX = -1365;
                        } else {
                            velocityX = -(bounds[0] % 24 << 8);
                        }
                        setState(45);
                        break;
                    }
                    if (Battle.heldInput(8256)) {
                        if (facingLeft) {
                            velocityX = 0;
                            facingLeft = false;
                            setState(46);
                            bullet.mode = 4;
                            bullet.timer = Battle.secondaryActor.animations.getAnimFrameCount(46);
                            break;
                        }
                        if (!active2 && platform == null) {
                            launch(0);
                            bullet.computeDropTarget();
                            exitAltControls();
                            bullet = null;
                            break;
                        }
                        int probeX;
                        if (Battle.getTile((probeX = bounds[2] + 5) / 24, (bounds[3] + 1) / 24) >= 12 && Battle.getTile(probeX / 24, bounds[3] / 24) < 12) {
                            velocityX = 1365;
                        } else {
                            // This is the right-hand counterpart: box[2] 70 gives 24 - 22 - 1 = 1
                            // pixel to the tile edge, so vx is 256.
                            velocityX = 24 - bounds[2] % 24 - 1 << 8;
                        }
                        setState(45);
                        break;
                    }
                    velocityX = 0;
                    setState(43);
                    break;
                }
                // Keys 65568, 33024 or 1 let go of the object. State 44 clears bullet once its
                // animation ends.
                velocityX = 0;
                setState(44);
                bullet.computeDropTarget();
                break;
            case 44:
                if (checkFinished()) {
                    setState(10);
                    exitAltControls();
                    bullet = null;
                }
                break;
            case 46:
                velocityX = 0;
                if (checkFinished()) {
                    setState(43);
                }
                break;
            default:
                if (checkFinished()) {
                    setState(10);
                }
                break;
        }
        // Ground or body tile 2, or a fatal contact, pins y to the box bottom and enters state 5.
        // Otherwise, tile 6 at the body or under the feet deals a hit once every 30 frames.
        if (groundDistA != 2 && airTime != 2 && !spansTileType2()) {
            if ((airTime == 6 || groundDistA == 6 || tileAbove == 6) && Battle.screenTicks % 30 == 0) {
                handleAction(42, 9, 0, this);
            }
            return;
        }
        velocityY = 0;
        accelY = 0;
        posY = bounds[3];
        setState(5);
    }

    private boolean handleGroundInput() {
        // Returns false when the actor has no ground or platform, and the caller then starts a
        // fall. With input locked or a menu open, all motion is zeroed and the action reset, and
        // the actor counts as supported.
        if (!inputLocked && !menuOpen) {
            // In state 2, a horizontal key first turns the actor; a key toward the facing side
            // enters state 40. The speed is zero at a wall or ledge and is higher from stage 4 on.
            if (state == 2) {
                if (Battle.heldInput(4112)) {
                    if (facingLeft) {
                        setState(40);
                        velocityX = !isFacingWall() && !canClimb() ? Battle.currentStage < 4 ? -1280 : -2304 : 0;
                    } else {
                        facingLeft = true;
                    }
                } else if (Battle.heldInput(8256)) {
                    if (!facingLeft) {
                        setState(40);
                        velocityX = !isFacingWall() && !canClimb() ? Battle.currentStage < 4 ? 1280 : 2304 : 0;
                    } else {
                        facingLeft = false;
                    }
                }
                // Unless mask 16388 is held, state 2 ends here. Holding it falls through to the
                // aiming and walking checks.
                if (!Battle.heldInput(16388)) {
                    if (!active2 && platform == null) {
                        return false;
                    }
                    return true;
                }
            }
            // Key 1 starts aiming only when the tile above the centre of the head is 12 or less.
            // Aiming starts at angle 0 in pose 34.
            if (Battle.pressedInput(1) && Battle.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
                accelX = 0;
                velocityX = 0;
                accelY = 0;
                velocityY = 0;
                setState(34);
                enterAltControls(1);
                aimAngle = 0;
                aimX = posX + AIM_OFFSETS[state - 32 << 1] * (facingLeft ? -1 : 1);
                aimY = posY + AIM_OFFSETS[(state - 32 << 1) + 1];
                traceAim();
                return true;
            }
            // A key toward the facing side starts walking; the opposite key only turns the actor
            // this frame.
            if (Battle.heldInput(8256)) {
                if (!facingLeft) {
                    return startWalking();
                }
                facingLeft = false;
            } else if (Battle.heldInput(4112)) {
                if (facingLeft) {
                    return startWalking();
                }
                facingLeft = true;
            }
            return standStill();
        }
        resetAction();
        accelX = 0;
        velocityX = 0;
        accelY = 0;
        velocityY = 0;
        return true;
    }

    private boolean standStill() {
        // Zeroes speed and falls if unsupported, then picks the resting state. From state 2, mask
        // 16388 under an open tile gives state 41; elsewhere, mask 33024 gives state 22, otherwise
        // state 10.
        velocityX = 0;
        velocityY = 0;
        if (!active2 && platform == null) {
            launch(0);
            return false;
        }
        if (state == 2) {
            if (Battle.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12 && Battle.heldInput(16388)) {
                setState(41);
                Battle.clearInput();
            }
        } else if (Battle.heldInput(33024)) {
            setState(22);
        } else if (state != 10) {
            setState(10);
        }
        return true;
    }

    private boolean startWalking() {
        velocityY = 0;
        // updateCollisionTiles is called only when active2 is false; the support test follows it.
        if (!active2) {
            updateCollisionTiles();
        }
        if (!active2 && platform == null) {
            launch(0);
            return false;
        }
        // A tile of 10 or more at the head row in the actor's column blocks walking and switches
        // to state 22.
        if (Battle.getTile(posX / 24, bounds[1] / 24) >= 10) {
            setState(22);
            return false;
        }
        setState(12);
        // Ground tiles 24 to 27 replace the normal speed with 3072 one way and 512 the other; for
        // example, facing left on tile 25 gives -512. A wall tile of 18 to 23 ahead slows normal
        // walking from 2560 to 1024.
        if (groundDistA != 25 && groundDistA != 24 && groundDistA != 26 && groundDistA != 27) {
            if (facingLeft) {
                velocityX = frontTileL >= 18 && frontTileL <= 23 ? -1024 : -2560;
            } else {
                velocityX = frontTileR >= 18 && frontTileR <= 23 ? 1024 : 2560;
            }
        } else if (facingLeft) {
            if (groundDistA != 25 && groundDistA != 24) {
                velocityX = -3072;
            } else {
                velocityX = -512;
            }
        } else if (groundDistA != 26 && groundDistA != 27) {
            velocityX = 3072;
        } else {
            velocityX = 512;
        }
        // slopes give a vertical speed that follows the ground
        if (groundDistA != 14 && groundDistA != 15 && groundDistA != 24 && groundDistA != 25) {
            if (groundDistA != 17 && groundDistA != 16 && groundDistA != 27 && groundDistA != 26) {
                if (groundDistA == 12) {
                    velocityY = velocityX;
                } else if (groundDistA == 13) {
                    velocityY = -velocityX;
                } else if (groundDistA != 28 && groundDistA != 29 && groundDistA != 30) {
                    if (groundDistA == 33 || groundDistA == 32 || groundDistA == 31) {
                        velocityY = -velocityX / 3;
                    }
                } else {
                    velocityY = velocityX / 3;
                }
            } else {
                velocityY = -velocityX >> 1;
            }
        } else {
            velocityY = velocityX >> 1;
        }
        // Upward speeds are dropped, so a slope only ever adds downward motion. For example, vx
        // 2560 on tile 14 gives vy 1280, while on tile 16 it gives -1280, which becomes 0.
        if (velocityY < 0) {
            velocityY = 0;
        }
        return true;
    }

    private static boolean isStandingState(int state) {
        switch (state) {
            case 0:
            case 10:
            case 12:
            case 26:
            case 27:
                return true;
            default:
                return false;
        }
    }

    private void computeClimbLimits() {
        // Every limit is rebuilt from the tiles around the box each frame, so nothing carries over
        // from the previous frame.
        climbSpeedLeft = 1365;
        climbSpeedRight = 1365;
        climbSpeedUp = 1365;
        climbSpeedDown = 1365;
        climbDrop = 0;
        int left = bounds[0];
        int right = bounds[2];
        int top = bounds[1];
        int bottom = this.posY;
        boolean freeLeft = true;
        boolean freeRight = true;
        // Every row from head to feet is checked one column outside each side; a single solid tile
        // blocks that side.
        for (int row = top / 24; row <= bottom / 24; row++) {
            if (Battle.getTile(left / 24 - 1, row) >= 12) {
                freeLeft = false;
            }
            if (Battle.getTile(right / 24 + 1, row) >= 12) {
                freeRight = false;
            }
        }
        boolean headClear = Battle.getTile(left / 24, top / 24) < 12 && Battle.getTile(right / 24, top / 24) < 12;
        // Tile 8 beside the top or bottom row also blocks a side, and tile 8 at the head blocks
        // upward climbing.
        boolean canLeft = freeLeft && Battle.getTile(left / 24 - 1, top / 24) != 8 && Battle.getTile(left / 24 - 1, bottom / 24) != 8;
        boolean canRight = freeRight && Battle.getTile(right / 24 + 1, top / 24) != 8 && Battle.getTile(right / 24 + 1, bottom / 24) != 8;
        boolean canUp = headClear && Battle.getTile(left / 24, top / 24) != 8 && Battle.getTile(right / 24, top / 24) != 8;
        int column = posX / 24;
        int footRow = (bounds[3] + 1) / 24;
        // Moving down is open only if both tiles below the foot row are under 10.
        boolean canDown = Battle.getTile(column, footRow + 1) < 10 && Battle.getTile(column, footRow + 2) < 10;
        if (!canLeft) {
            // A blocked side still allows movement up to the tile edge. For example, left 53 gives
            // 53 % 24 = 5 and 5 * 2 / 3 = 3, a speed of 768, capped at 1365.
            climbSpeedLeft = left % 24 * 2 / 3 << 8;
            if (climbSpeedLeft > 1365) {
                climbSpeedLeft = 1365;
            }
        }
        if (!canRight) {
            climbSpeedRight = (23 - right % 24) * 2 / 3 << 8;
            if (climbSpeedRight > 1365) {
                climbSpeedRight = 1365;
            }
        }
        if (!canUp) {
            climbSpeedUp = 0;
        }
        // Climbing up is capped at 512 while the partner is in state 85.
        if (Battle.playerActor.state == 85 && climbSpeedUp > 512) {
            climbSpeedUp = 512;
        }
        if (!canDown) {
            // The down limit is the number of pixels left in the current tile. For example, bottom
            // 40 gives 23 - 16 = 7, a speed of 1792, capped at 1365.
            climbSpeedDown = 23 - bottom % 24 << 8;
            if (climbSpeedDown > 1365) {
                climbSpeedDown = 1365;
            }
        }
        canClimbDown = true;
        // Solid ground right below the feet disables climbing down. If moving up is open,
        // climbDrop lifts by at most bottom % 24 + 1 pixels, shifted left by 8: bottom 49 gives 2,
        // so 512.
        if (Battle.getTile(left / 24, bottom / 24 + 1) >= 12 || Battle.getTile(right / 24, bottom / 24 + 1) >= 12) {
            if (canUp) {
                climbDrop = 1365;
                if (climbDrop > bottom % 24 + 1 << 8) {
                    climbDrop = bottom % 24 + 1 << 8;
                }
            }
            canClimbDown = false;
        }
    }

    static final void enterAltControls(int mode) {
        // Sets the shared flag that blocks the jump override in updatePlayer and switches the HUD
        // to mode 15 plus mode. exitAltControls restores mode 14.
        altControls = true;
        Battle.hudBar.setState(15 + mode);
    }

    static final void exitAltControls() {
        altControls = false;
        Battle.hudBar.setState(14);
    }

    final void findAimObstacle() {
        // Only the first matching active actor is used, so traceAim ignores any later obstacles.
        aimObstacle = null;
        for (int index = 0; index < Battle.actorCount; index++) {
            if (Battle.actors[index] != null && (Battle.actors[index].type == 49 || Battle.actors[index].type == 52) && Battle.actors[index].isVisible()) {
                aimObstacle = Battle.actors[index].getScreenBounds();
                return;
            }
        }
    }

    // follows the aiming line pixel by pixel until it leaves the screen or hits something
    final void traceAim() {
        findAimObstacle();
        int direction = facingLeft ? -1 : 1;
        int pointX = aimX;
        while (true) {
            int doubledRise;
            int rise;
            // The rise is the sin/cos ratio times the horizontal distance, doubled and then halved
            // away from zero to round it. A doubledRise of 7 yields 4, and -7 yields -4.
            if ((doubledRise = 2 * (pointX - aimX) * Battle.cosOf(aimAngle) / Battle.sinOf(aimAngle) * direction) >= 0) {
                rise = (doubledRise + 1) / 2;
            } else {
                rise = (doubledRise - 1) / 2;
            }
            int pointY = aimY - rise;
            // The trace ends 240 pixels past cameraX, at a solid tile, or inside the obstacle, so
            // the loop always stops. The end point is one pixel back from the hit, with its y
            // recomputed without rounding.
            if (pointX < Battle.camX || pointX > Battle.camX + 240 || Battle.getTile(pointX / 24, pointY / 24) >= 12 || aimObstacle != null && pointInRect(pointX, pointY, aimObstacle)) {
                aimEndX = pointX - direction;
                aimEndY = aimY - (aimEndX - aimX) * Battle.cosOf(aimAngle) / Battle.sinOf(aimAngle) * direction;
                return;
            }
            pointX += direction;
        }
    }

    static final void updateProjectile() {
        // Must run every frame while a shot exists. x advances by vx, and y is recomputed from the
        // stored origin with the same rounding as traceAim, so the shot follows the traced line.
        if (projectile != null) {
            projectile.posX += projectile.velocityX;
            int doubledRise;
            int rise;
            if ((doubledRise = 2 * (projectile.posX - projectileOriginX) * Battle.cosOf(projectileAngle) / Battle.sinOf(projectileAngle) * (projectile.velocityX < 0 ? -1 : 1)) >= 0) {
                rise = (doubledRise + 1) / 2;
            } else {
                rise = (doubledRise - 1) / 2;
            }
            projectile.posY = projectileOriginY - rise;
            projectile.update();
            // The shot is dropped once it is inactive or enters a solid tile.
            if (!projectile.isVisible() || Battle.getTile(projectile.posX / 24, projectile.posY / 24) >= 12) {
                projectile = null;
            }
        }
    }

    private void updateRoutine() {
        // Only type 15 acts. State 0 arms when its animation ends, states 1 and 2 hurt the victim
        // once, state 3 waits for a frame-count phase, and state 5 counts the timer down and
        // restarts at 0.
        if (type == 15) {
            switch (state) {
                case 0:
                    if (checkFinished()) {
                        setState(1);
                        return;
                    }
                    break;
                case 1:
                case 2:
                    {
                        getScreenBounds();
                        Actor victim;
                        // targetPlayer selects the player; otherwise the partner is the victim.
                        if (targetPlayer) {
                            victim = Battle.secondaryActor;
                        } else {
                            victim = Battle.playerActor;
                        }
                        if (rectsOverlap(attackBounds, victim.bounds) && !trapTriggered) {
                            victim.handleAction(42, 4, 0, this);
                            trapTriggered = true;
                        }
                        // Variant 2 stays in its active state; other variants move to state 3 when
                        // the animation ends.
                        if (anchor != 2 && checkFinished()) {
                            setState(3);
                            return;
                        }
                        break;
                    }
                case 3:
                    {
                        checkFinished();
                        // period must be non-zero or the modulo throws. phase is private and not
                        // assigned here, so at its default 0 the trap resets on frames divisible
                        // by period.
                        if (Battle.screenTicks % maxX == phase) {
                            timer = counter;
                            trapTriggered = false;
                            setState(5);
                        }
                        break;
                    }
                case 5:
                    // timer starts at counter, so the trap re-arms after counter + 1 frames
                    // in state 5.
                    timer--;
                    if (timer < 0) {
                        setState(0);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // fills the meter while the key is held and drains it otherwise; true once full
    private boolean chargeMeter(int key, int max, int rise, int fall) {
        // A pressed key adds rise; otherwise fall is subtracted. For example, max 100, meter 95
        // and rise 10 give 105, which is clamped to 100 and returns true.
        if (Battle.pressedInput(key)) {
            combo += rise;
        } else {
            combo -= fall;
        }
        if (combo < 0) {
            combo = 0;
        }
        if (combo > max) {
            combo = max;
        }
        if (combo >= max) {
            return true;
        }
        return false;
    }

    /**
     * Trigger zone that chooses its behaviour by counter. Values 0 and 2 set focus while the
     * primary overlaps. Value 1 sets focus from attackBounds and drops the zone when the focus's
     * counter2 no longer names an actor. Value 3 moves the camera target and removes the zone.
     * Values 10 to 13 keep one camera limit at a zone edge.
     */
    private void handleMoveEvent() {
        // Every frame a limit that still equals this zone's edge is cleared first, and cases 10 to
        // 13 set it again only if the zone overlaps the view. The limit therefore lasts exactly as
        // long as the zone is on screen; without this reset it would stick after the zone scrolls
        // away.
        if (counter == 10 && bounds[0] == Battle.camMinX) {
            Battle.camMinX = 0;
        }
        if (counter == 11 && bounds[2] == Battle.camMaxX) {
            Battle.camMaxX = 0;
        }
        if (counter == 12 && bounds[1] == Battle.camMinY) {
            Battle.camMinY = 0;
        }
        if (counter == 13 && bounds[3] == Battle.camMaxY) {
            Battle.camMaxY = 0;
        }
        // Off-screen zones do nothing more after the reset above.
        if (!rectsOverlap(bounds, Battle.viewRect)) {
            return;
        }
        Actor primary = Battle.playerActor;
        // Counter 1 zones respond only while the primary's box is inside this zone's attackBounds.
        if (counter == 1 && !rectsOverlap(primary.bounds, attackBounds)) {
            return;
        }
        switch (counter) {
            case 0: // fallthrough
            case 2:
                // Focus follows the primary into this zone. It is dropped only once the primary
                // has also left the current focus actor's own box.
                if (rectsOverlap(primary.bounds, bounds)) {
                    Battle.setFocus(this);
                }
                else if (Battle.focusActor != null && !rectsOverlap(primary.bounds, Battle.focusActor.bounds)) {
                    Battle.clearFocus();
                }
                if (!rectsOverlap(primary.bounds, bounds) || Battle.focusActor == null || Battle.findActor(Battle.focusActor.counter2) == null || !isNull(Battle.findActor(Battle.focusActor.counter2))) {
                    break;
                }
                Battle.clearFocus();
                Battle.removeActor(this);
                return;
            case 1:
                if (Battle.focusActor == null && rectsOverlap(primary.bounds, attackBounds)) {
                    Battle.setFocus(this);
                }
                // Battle.findActor returning null for the focus actor's counter2 ends the link:
                // focus is cleared and this zone removed for good.
                if (Battle.focusActor != null && isNull(Battle.findActor(Battle.focusActor.counter2))) {
                    Battle.clearFocus();
                    Battle.removeActor(this);
                    return;
                }
                break;
            case 3:
                if (!rectsOverlap(primary.bounds, bounds)) {
                    break;
                }
                // The offset is how far attackBounds' right edge lies from posX. For example, posX
                // 100 and attackBounds[2] 140 give 40, so camTargetX becomes
                // Battle.playerActor.posX - 40. A zero offset leaves that axis untouched.
                if (attackBounds[2] - posX != 0) {
                    Battle.camTargetX = (Battle.playerActor.posX - (attackBounds[2] - posX));
                }
                if (attackBounds[3] - posY != 0) {
                    Battle.camTargetY = (Battle.playerActor.posY - (attackBounds[3] - posY));
                }
                Battle.removeActor(this);
                return;
            case 10:
                if (rectsOverlap(bounds, Battle.viewRect)) {
                    Battle.camMinX = bounds[0];
                }
                break;
            case 11:
                if (rectsOverlap(bounds, Battle.viewRect)) {
                    Battle.camMaxX = bounds[2];
                }
                break;
            case 12:
                if (rectsOverlap(bounds, Battle.viewRect)) {
                    Battle.camMinY = bounds[1];
                }
                break;
            case 13:
                if (rectsOverlap(bounds, Battle.viewRect)) {
                    Battle.camMaxY = bounds[3];
                }
                break;
        }
    }

    /**
     * Returns true only when other is null.
     */
    private boolean isNull(Actor other) {
        if (other == null) return true;
        return false;
    }

    /**
     * Per-frame logic for interaction zones, keyed by state. Nothing runs once
     * Battle.playerActor.cooldown is zero or below, and applyDamage lowers that value. Most cases
     * wait for a partner actor to overlap the zone, then fire once through triggerTarget or a
     * direct change and remove the zone.
     */
    private void updateInteraction2() {
        if (Battle.playerActor.cooldown <= 0) {
            return;
        }

        switch (this.state) {
            case 3:
                // While the freeze is up the zone counts down its timer. At zero it unfreezes,
                // sets flag 0x20 (which isActionable reports as ready) and removes itself.
                if (Actor.paused) {
                    if (--this.timer <= 0) {
                        Actor.stopFreeze();
                        this.flags |= 0x20;
                        Battle.removeActor(this);
                    }
                } else if (rectsOverlap(Battle.playerActor.bounds, this.bounds)) {
                    // First overlap starts a freeze of counter2 frames, and frameCounter is forced
                    // to at least 1 so a zero counter2 still counts as running. The zone's own
                    // timer is counter / 66, so counter 660 gives 10 calls before release.
                    Actor.startFreeze(this.counter2);
                    if (Actor.frameCounter <= 0) {
                        Actor.frameCounter = 1;
                    }
                    this.timer = this.counter / 66;
                }
                break;
            case 18: {
                // Without a linked partner the zone waits for the primary actor.
                if (this.partner == null) {
                    this.partner = Battle.playerActor;
                }
                if (!rectsOverlap(this.partner.bounds, this.bounds)) {
                    return;
                }
                // Partners of type 49 fire only in state 9 and partners of type 30 only in mode 5.
                // Until then the zone stays and is rechecked next frame.
                if (this.partner.type == 49 && this.partner.state != 9) {
                    return;
                }
                if (this.partner.type == 30 && this.partner.mode != 5) {
                    return;
                }
                // A type-29 partner in state 5 and mode 1 is moved to mode 4 before the target
                // fires.
                if (this.partner.type == 29 && this.partner.state == 5 && this.partner.mode == 1) {
                    this.partner.mode = 4;
                }
                this.triggerTarget(this.mode2, this.counter);
                Battle.removeActor(this);
                return;
            }
            case 8: {
                // Same checks and firing as case 18.
                if (this.partner == null) {
                    this.partner = Battle.playerActor;
                }
                if (!rectsOverlap(this.partner.bounds, this.bounds)) {
                    return;
                }
                if (this.partner.type == 49 && this.partner.state != 9) {
                    return;
                }
                if (this.partner.type == 30 && this.partner.mode != 5) {
                    return;
                }
                if (this.partner.type == 29 && this.partner.state == 5 && this.partner.mode == 1) {
                    this.partner.mode = 4;
                }
                this.triggerTarget(this.mode2, this.counter);
                Battle.removeActor(this);
                return;
            }
            case 16: {
                // linkId of -1 means no linked actor. If findActor also finds nothing, the primary
                // is stored and this call returns, so the overlap test starts on the next frame.
                if (this.partner == null && this.linkId != -1) {
                    this.partner = Battle.findActor(this.linkId);
                }
                if (this.partner == null) {
                    this.partner = Battle.playerActor;
                    return;
                }
                // Bounds are refreshed here because this path can run before any other code has
                // updated them this frame.
                this.getScreenBounds();
                if (!rectsOverlap(this.partner.bounds, this.bounds)) {
                    return;
                }
                if (this.partner.type == 49 && this.partner.state != 9) {
                    return;
                }
                if (this.partner.type == 30 && this.partner.mode != 5) {
                    return;
                }
                // Switch control between the primary and the secondary actor
                if (this.partner.type == 0) {
                    Actor.inVehicle = true;
                    Actor.bounced = false;
                    Actor.frozen = false;
                    Battle.secondaryActor.cooldown = 150;
                    Actor.fallStartY = Battle.secondaryActor.posY;
                    Actor.resetRideState();
                    if (Battle.secondaryActor.state == 28 && rectsOverlap(Battle.secondaryActor.bounds, this.bounds) && Battle.currentStage == 6) {
                        Battle.playerActor.setState(85);
                        Battle.playerActor.posX = Battle.secondaryActor.posX - 4;
                        Battle.playerActor.posY = Battle.secondaryActor.posY - 12;
                    } else {
                        Battle.secondaryActor.setState(10);
                        Battle.secondaryActor.animId = 101;
                        Battle.playerActor.animId = 100;
                        if (this.counter2 == 0) {
                            Battle.playerActor.setState(107);
                        } else {
                            Battle.playerActor.setState(0);
                        }
                    }
                } else {
                    // Any other partner type hands control back. The inVehicle flag is cleared,
                    // the animIds are swapped the other way, and counter2 picks the secondary's
                    // new state (27 or 10).
                    Actor.inVehicle = false;
                    Battle.secondaryActor.animId = 100;
                    Battle.playerActor.animId = 101;
                    Battle.playerActor.setState(107);
                    if (this.counter2 == 0) {
                        Battle.secondaryActor.setState(27);
                    } else {
                        Battle.secondaryActor.setState(10);
                    }
                }
                // The partner's motion is zeroed so carried speed does not move it after the swap.
                this.partner.accelY = 0;
                this.partner.accelX = 0;
                this.partner.velocityY = 0;
                this.partner.velocityX = 0;
                Battle.introTicks = 27;
                this.triggerTarget(this.mode2, this.counter);
                Battle.removeActor(this);
                return;
            }
            case 4: {
                // This zone is not removed, so Battle.setState(15) repeats on every frame of
                // overlap while the primary is not in state 45.
                if (Battle.playerActor.state == 45) {
                    return;
                }
                if (!rectsOverlap(Battle.playerActor.bounds, this.bounds)) {
                    return;
                }
                Battle.setState(15);
                return;
            }
            case 11: {
                // Fires unconditionally each call with no overlap test and no removal.
                Battle.setState(12);
                return;
            }
            case 17: {
                // Moves actor mode2 to (counter, counter2) with all motion cleared, and sets its
                // state to bonus when bonus is 0 or more.
                if (this.partner == null && this.linkId != -1) {
                    this.partner = Battle.findActor(this.linkId);
                }
                if (this.partner == null) {
                    this.partner = Battle.playerActor;
                }
                if (!rectsOverlap(this.partner.bounds, this.bounds)) {
                    return;
                }
                if (this.partner.type == 49 && this.partner.state != 9) {
                    return;
                }
                if (this.partner.type == 30 && this.partner.mode != 5) {
                    return;
                }
                // For a type-29 partner in state 5 and mode 1, the zone switches that partner to
                // mode 4 and removes itself without moving actor mode2.
                if (this.partner.type == 29 && this.partner.state == 5 && this.partner.mode == 1) {
                    this.partner.mode = 4;
                    Battle.removeActor(this);
                    return;
                }
                Actor other = Battle.findActor(this.mode2);
                if (other != null) {
                    other.velocityX = 0;
                    other.velocityY = 0;
                    other.accelX = 0;
                    other.accelY = 0;
                    other.posX = this.counter;
                    other.posY = this.counter2;
                    if (this.bonus >= 0) {
                        other.setState(this.bonus);
                    }
                }
                Battle.removeActor(this);
                return;
            }
            case 15:
                // Unlike cases 16 and 17, only a positive linkId is looked up here. With no
                // partner the target fires at once; otherwise the zone waits until the partner
                // reports isActionable.
                if (this.partner == null && this.linkId > 0) {
                    this.partner = Battle.findActor(this.linkId);
                }
                if (this.partner != null && !this.partner.isActionable()) {
                    return;
                }
                this.triggerTarget(this.mode2, this.counter);
                Battle.removeActor(this);
                return;
            default: {
                return;
            }
        }
    }

    /**
     * Raises the shared pause flag and loads the frame count. Case 3 of updateInteraction2 pairs
     * it with stopFreeze.
     */
    private static void startFreeze(int frames) {
        Actor.paused = true;
        Actor.frameCounter = frames;
    }

    private static void stopFreeze() {
        Actor.paused = false;
    }

    /**
     * id is tried first as an animation: Battle.findAnim returns -1 on a miss, and on a hit the
     * animation starts, with Battle.inBattle set when mode is 0. Otherwise id names an actor, and
     * what happens depends on that actor's type: type 37 opens by clearing flags and horizontal
     * camera limits, type 28 is forced to mode 1 and state 1, and anything else has mode toggled.
     */
    private void triggerTarget(int id, int mode) {
        if (Battle.findAnim(id) > -1) {
            if (mode == 0) {
                Battle.inBattle = true;
            }
            Battle.startAnim(Battle.findAnim(id));
        } else {
            Actor other;
            if ((other = Battle.findActor(id)) == null) {
                return;
            }
            if (other.type == 37) {
                // Counter 1 or 7 clears flags 0x20 and 0x80, turns off boundsEnabled and zeroes
                // both horizontal camera limits. Its counter becomes -1, so a second trigger
                // matches neither branch. Counter 2 only steps down to 1, so it needs two triggers
                // to open.
                if (other.counter == 1 || other.counter == 7) {
                    other.flags &= ~0x20;
                    other.flags &= ~0x80;
                    Actor.boundsEnabled = false;
                    Battle.camMinX = 0;
                    Battle.camMaxX = 0;
                    other.counter = -1;
                } else if (other.counter == 2) {
                    other.counter = 1;
                }
            } else if (other.type == 28) {
                other.mode = 1;
                other.setState(1);
            } else if (other.mode == 0) {
                other.mode = 1;
            } else {
                other.mode = 0;
            }
        }
    }

    /**
     * Decides when a case-15 zone may fire for its partner. A positive health always blocks it,
     * type 19 never qualifies, and other types need a type-specific state or cooldown. Types
     * without a rule qualify once flag 0x20 is set.
     */
    private boolean isActionable() {
        if (this.health > 0) {
            return false;
        }
        if (this.type == 18) {
            if (this.bonus == 1) {
                if (this.cooldown <= 0) {
                    return true;
                }
            } else if (this.state == 18) {
                return true;
            }
        } else if (this.type == 38) {
            if ((this.cooldown <= 0 && this.mode2 != 1) || this.state == 7) {
                return true;
            }
        } else if (this.type == 50) {
            if (this.state == 12) {
                return true;
            }
        } else if (this.type == 26) {
            if (this.cooldown <= 0 && this.state == 15) {
                return true;
            }
        } else {
            if (this.type == 19) {
                return false;
            }
            if (this.type == 28) {
                if (this.state == 3) {
                    return true;
                }
            } else if ((this.flags & 0x20) != 0x0) {
                return true;
            }
        }
        return false;
    }

    /**
     * World 1 doubles and world 2 multiplies the amount by 100; amount 3 in world 2 subtracts 300
     * from cooldown and adds 300 to phase. fadeAlpha is set before the godMode check, so the flash
     * shows even when the damage is ignored.
     */
    private void applyDamage(int amount) {
        if (Battle.currentWorld == 1) {
            amount *= 2;
        } else if (Battle.currentWorld == 2) {
            amount *= 100;
        }
        Battle.fadeAlpha = 8;
        if (Actor.godMode && this == Battle.playerActor) {
            return;
        }
        this.phase += amount;
        this.cooldown -= amount;
    }

    /**
     * Dispatches by type. For types 18, 38 and 50 a positive health works as a countdown that runs
     * an alternate routine (or, for 50, nothing) until it reaches zero. Other types only refresh
     * their bounds.
     */
    private void updateAction() {
        this.getScreenBounds();
        // A negative health is reset to a 25-frame countdown while the primary is in state 121.
        if (this.health < 0 && Battle.playerActor.state == 121) {
            this.health = 25;
        }
        switch (this.type) {
            case 18:
                if (this.health > 0) {
                    --this.health;
                    this.stepAirborne();
                    return;
                }
                this.stepGrounded();
                return;
            case 38:
                if (this.health > 0) {
                    --this.health;
                    this.updateSecondary();
                    return;
                }
                this.update();
                return;
            case 26:
                this.updateMoving();
                return;
            case 50:
                if (this.health > 0) {
                    --this.health;
                    return;
                }
                this.updateInteraction();
                return;
        }
    }

    /**
     * Sets facingLeft when the reference is strictly left of this actor. Callers invert it right
     * after, leaving facingLeft true when the reference's X is at or right of posX.
     */
    private void updateFacing() {
        final Actor reference = inVehicle ? Battle.secondaryActor : Battle.playerActor;
        this.facingLeft = (reference.posX < this.posX);
    }

    /**
     * Reuses this.target only if its state already equals kind; otherwise it drops it and spawns a
     * new child. The lines after spawnChild rely on it having stored the new child in this.target.
     */
    public final void spawnEffect(final int kind, final int x, final int y) {
        if (this.target != null && this.target.state != kind) {
            this.target = null;
        }
        if (this.target == null) {
            this.spawnChild(3, 3, kind, 302);
            this.target.posX = x;
            this.target.posY = y;
            this.target.facingLeft = false;
        }
    }

    /**
     * Tests against the primary's own facing, not this actor's. At equal X one side of the OR
     * always holds, so the result is true.
     */
    final boolean isTargetInFront() {
        return (Battle.playerActor.posX <= this.posX && !Battle.playerActor.facingLeft) || (Battle.playerActor.posX >= this.posX && Battle.playerActor.facingLeft);
    }

    /**
     * Same test as isTargetInFront but using this actor's facing. It also returns true whenever
     * both X values are equal.
     */
    final boolean isTargetAtBack() {
        return (Battle.playerActor.posX <= this.posX && !this.facingLeft) || (Battle.playerActor.posX >= this.posX && this.facingLeft);
    }

    /**
     * Refreshes all per-frame targeting values; it must run before any state logic reads
     * canTrigger, canAct, distance or flipped. Bounds are recomputed before updateDistance because
     * the distance is measured between box edges.
     */
    final void updateFacingAndRange() {
        int collisionShift = this.updateCollisionTiles();

        // The shift from updateCollisionTiles is taken off posY only when the tile at groundDistA
        // is blocked.
        if (this.isBlockedTile(this.groundDistA)) {
            this.posY -= collisionShift;
        }

        this.getScreenBounds();
        this.updateDistance();

        final Actor reference = inVehicle ? Battle.secondaryActor : Battle.playerActor;
        this.canTrigger = this.canReach(reference);

        if (canTrigger) {
            // Type 50 keeps its current facing while mode2 is 2 or 3 or while it is in states 13
            // or 15 to 18.
            if (this.type != 50 || (this.mode2 != 2 && this.mode2 != 3 && this.state != 15 && this.state != 17 && this.state != 16 && this.state != 18 && this.state != 13)) {
                this.updateFacing();
                this.facingLeft = !this.facingLeft;
            }

            this.clampPartner(clearMask, mapWidth);
        }

        if (this.cooldown <= 0) {
            this.target = null;
        }

        if (this.type == 50) {
            // Type 50 can act inside attackRange or in the 70 to 140 band. Other types need 95 to
            // attackRange, or 35 or less. With attackRange 120, distance 100 qualifies, 50 does
            // not, and 30 does.
            this.canAct = (this.canTrigger && (this.distance <= attackRange || (this.distance <= 140 && this.distance >= 70)));

        } else {
            this.canAct = (this.canTrigger && ((this.distance <= attackRange && this.distance >= 95) || this.distance <= 35));
        }

        int bottom = this.bounds[3];
        int edgeX = this.facingLeft ? this.bounds[2] : this.bounds[0];

        // Samples the 24-px tile one row below the box bottom at the leading edge. Bottom 100
        // gives row 100/24 + 1 = 5. Tile ids of 12 or more set flipped, which states 0, 1 and 2
        // require before walking.
        int tileY = bottom / 24 + 1;
        int tile = Battle.getTile(edgeX / 24, tileY);
        this.flipped = (tile >= 12);
    }

    /**
     * Gap between facing box edges, negative when the boxes overlap. For this box spanning 100 to
     * 130 and a reference spanning 40 to 80 with dx positive, the gap is 100 - 80 = 20. Equal posX
     * gives 0.
     */
    final void updateDistance() {
        Actor reference = inVehicle ? Battle.secondaryActor : Battle.playerActor;
        int dx = this.posX - reference.posX;
        int d;
        if (dx > 0) {
            d = this.bounds[0] - reference.bounds[2];
        } else if (dx < 0) {
            d = reference.bounds[0] - this.bounds[2];
        } else {
            d = 0;
        }
        this.distance = d;
    }

    /**
     * True only while cooldown is positive and the actor is type 50 or has no line of sight to
     * other. It then also needs canHitTarget, or a box overlap while the primary is not attacking.
     */
    private boolean canReach(Actor other) {
        if ((this.type == 50 || !hasLineOfSight(other)) && this.cooldown > 0) {
            int d = Math.abs(this.posX - other.posX);
            if (canHitTarget(other) || (rectsOverlap(other.bounds, this.bounds) && !primaryInSpecialState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Main enemy state machine on the ground. It moves between idle, approach, melee (30 to 24),
     * the thrown arc (22/23 to 27/28), hurt and death states.
     */
    final void stepGrounded() {
        if (this.cooldown2 > 0) {
            cooldown2--;
        }
        if (hasTarget) {
            stepProjectile();
            // The arc goes out and comes back. It ends when its pixel X is back within 48 px of
            // posX on the facing side, which releases states 27 and 28.
            if ((facingLeft && arcX >> 8 <= posX + 48) || (!facingLeft && arcX >> 8 >= posX - 48)) {
                hasTarget = false;
            }
        }

        // Delay handed to tryAttack. States 10 and 13 scale it by 2 and 6 before the call.
        int delay = HOLD_TIME[Battle.currentWorld];
        this.updateFacingAndRange();

        if (this.queuedState != -1) {
            this.setState(this.queuedState);
            this.queuedState = -1;
        }

        switch (this.state) {
            case 0: {
                this.velocityX = 0;
                if (this.canTrigger) {
                    if (this.canAct) {
                        // A close target (95 or less) waits 5 frames before acting and a far one
                        // 10. State 1 then picks melee or the thrown arc by the same distance.
                        if (this.distance <= 95) {
                            this.timer = 5;
                        } else {
                            this.timer = 10;
                        }
                        this.setState(1);
                        break;
                    } else if (--this.timer <= 0 && this.flipped) {
                        this.setState(2);
                    }
                    break;
                }
                break;
            }
            case 1: {
                this.velocityX = 0;
                if (--this.timer <= 0) {
                    if (!this.canAct) {
                        if (this.canTrigger && this.flipped) {
                            this.setState(2);
                            break;
                        }
                        break;
                    } else if (this.distance <= 95) {
                        this.setState(30);
                        break;
                    } else {
                        // No projectile is launched while the secondary actor is in control; the
                        // actor stays in state 1 and retries.
                        if (inVehicle) return;
                        this.flip = (Battle.randomRange(0, 2) == 0);
                        this.arrived = false;
                        this.hit = false;
                        this.frame = 0;
                        // + binds tighter than <<, so this is (posX ± 48) << 8. With posX 200
                        // facing left, arcX is 248 << 8 = 63488. The target is 25 px short of the
                        // primary, 50 px above it when flip is set and 15 px below otherwise.
                        this.arcX = this.posX + (this.facingLeft ? 48 : -48) << 8;
                        this.arcY = this.posY - (this.flip ? 24 : 24) << 8;
                        this.arcTargetX = Battle.playerActor.posX + (this.facingLeft ? -25 : 25) << 8;
                        this.arcTargetY = (this.flip ? (Battle.playerActor.posY - 50 << 8) : (Battle.playerActor.posY + 15 << 8));
                        // 1792 is 7 px per frame in 8.8 fixed point. Y moves in proportion to the
                        // slope: dx 100 px and dy -50 px give 1792 * -12800 / 25600 = -896, or
                        // -3.5 px per frame.
                        this.arcStepX = (this.facingLeft ? 1792 : -1792);
                        this.arcStepY = this.arcStepX * (this.arcTargetY - this.arcY) / (this.arcTargetX - this.arcX);
                        this.setState(22 + (this.flip ? 0 : 1));
                        break;
                    }
                } else {
                    break;
                }
            }
            case 2: {
                this.counter2 = 0;
                // The sign follows the inverted facing: facingLeft gives +1280 and otherwise
                // -1280. Losing canTrigger or the flipped floor tile sends the actor back to idle;
                // the final check can override a state-1 change made just above.
                this.velocityX = (!this.facingLeft ? -1280 : 1280);
                if (this.canTrigger) {
                    if (this.canAct) {
                        this.timer = 5;
                        this.setState(1);
                    }
                } else {
                    this.setState(0);
                }
                if (!this.flipped) {
                    this.setState(0);
                    break;
                }
                break;
            }
            case 5: // fallthrough
            case 6:
                this.velocityX = 0;
                if (this.checkFinished()) {
                    this.timer = 10;
                    this.setState(1);
                }
                break;
            case 19:
                if (this.checkFinished()) {
                    this.setState(0);
                }
                break;
            case 7: {
                this.velocityX = 0;
                // velocityX was just zeroed, so this also sets the primary's horizontal speed to 0
                // during the state.
                Battle.playerActor.velocityX = this.velocityX / 2;

                if (this.checkFinished()) {
                    this.updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velocityX = 0;

                    // A surviving actor (cooldown > 0) goes to state 26 while cooldown2 still
                    // runs, otherwise back to idle. At zero it heads to state 11 and then to
                    // removal.
                    if (this.cooldown > 0) {
                        if (this.cooldown2 > 0) {
                            this.setState(26);
                        } else {
                            this.setState(0);
                        }
                        break;
                    }
                    this.setState(11);
                    break;
                } else {
                    break;
                }
            }
            case 8: {
                // Entering state 8 drops the current child effect and resets counter2, so the
                // effect logic below starts from the release branch.
                if (this.target != null && this.state == 8) {
                    this.target = null;
                    this.counter2 = 0;
                }
                this.canTrigger = true;
                this.velocityX = 0;
                this.velocityY = 0;
                if (this.checkFinished()) {
                    this.setState(9);
                }
                break;
            }
            case 11:
                if (this.checkFinished()) {
                    if (this.cooldown > 0) {
                        this.setState(0);
                        break;
                    }
                    this.setState(12);
                    break;
                } else {
                    break;
                }
            case 12: {
                this.velocityX = 0;
                this.velocityY = 0;
                if (this.checkFinished()) {
                    // One stat is counted, and cachedActor is cleared if it points here before the
                    // actor moves to its removal state.
                    Battle.addStat(0);
                    this.getScreenBounds();
                    if (Actor.cachedActor == this) {
                        Actor.cachedActor = null;
                    }
                    this.setState(18);
                    break;
                }
                break;
            }
            case 18:
                this.counter2 = 0;
                // Child and cooldown are cleared before removal so nothing keeps pointing at the
                // removed actor.
                this.releaseChild();
                this.cooldown = 0;
                Battle.removeActor(this);

                break;
            case 9: {
                this.velocityX = 0;
                this.velocityY = 0;
                if (this.checkFinished()) {
                    this.setState(10);
                    break;
                }
                break;
            }
            case 10: {
                delay *= 2;
                break;
            }
            case 20: {
                // Approaches only while the primary is in a state isInterruptibleState accepts and
                // within 250. It stops inside 150 and goes to state 19 when the animation ends.
                if (isInterruptibleState(Battle.playerActor.state) && this.distance < 250) {
                    if (this.distance < 150) {
                        this.velocityX = 0;
                        if (this.checkFinished()) {
                            this.setState(19);
                        }
                        break;
                    }
                    this.velocityX = (!this.facingLeft ? -2560 : 2560);
                    break;
                } else {
                    this.velocityX = 0;
                    break;
                }
            }
            case 21:
                if (this.checkFinished()) {
                    this.setState(30);
                }
                break;
            case 30: {
                if (this.checkFinished()) {
                    this.counter2 = 0;
                    this.releaseChild();
                    this.setState(24);
                    break;
                }
                break;
            }
            case 24: {
                this.velocityX = 0;
                if (this.checkFinished()) {
                    this.timer = 5;
                    this.setState(1);
                    break;
                } else if (this.attackBounds[0] != this.attackBounds[2] && rectsOverlap(Battle.playerActor.bounds, this.attackBounds)) {
                    if (inVehicle) {
                        Battle.playerActor.facingLeft = (Battle.playerActor.posX >= this.posX);
                        Battle.playerActor.setState(69);
                    }

                    if (isSolidKind(Battle.playerActor.state)) {
                        Battle.playerActor.handleAction(20, 0, 0, this);
                    } else if (Battle.playerActor.state == 69 && isTargetInFront()) {
                        Battle.playerActor.handleAction(34, 0, 0, this);
                    } else {
                        Battle.playerActor.handleAction(4, 0, 0, this);
                    }
                }
                // While the secondary actor is in control it is tested separately and always
                // receives action 4.
                if (inVehicle && this.attackBounds[0] != this.attackBounds[2] && rectsOverlap(Battle.secondaryActor.bounds, this.attackBounds)) {
                    Battle.secondaryActor.handleAction(4, 0, 0, this);
                    break;
                }
                break;
            }
            case 23:
            case 22:
                // The projectile is released on step 2 of the throw. The finish check is skipped
                // on that step, so states 27 or 28 come on a later frame.
                if (this.stepCount == 2) {
                    hasTarget = true;
                } else if (this.checkFinished()) {
                    if (flip) {
                        this.setState(27);
                    } else {
                        this.setState(28);
                    }
                }
                break;
            case 27:
            case 28:
                if (!hasTarget) {
                    this.setState(0);
                }
                break;
            case 26:
                if (this.cooldown2 <= 0) {
                    this.setState(0);
                    break;
                }
                break;
            case 25: {
                this.velocityX = 0;
                this.velocityY = 0;
                // counter2 rises past finalMove only once, when the timer has run out and counter2
                // still equals finalMove.
                if (--this.timer <= 0 && this.counter2 == finalMove) {
                    ++this.counter2;
                }

                if (this.checkFinished()) {
                    if (this.prevState == 30) {
                        this.setState(30);
                        break;
                    }
                    this.setState(0);
                    break;
                } else {
                    break;
                }
            }
            case 31:
            case 32:
                if (this.checkFinished()) {
                    this.cooldown = 0;
                    Battle.addStat(0);
                    this.setState(18);
                    break;
                }
                break;
            case 13: {
                delay *= 6;
                break;
            }
            case 14: {
                // frameTick 0 limits the action to the first tick of step 5, so it fires once per
                // animation.
                if (this.stepCount == 5 && this.frameTick == 0) {
                    Battle.playerActor.handleAction(42, 4, 0, this);
                }
                if (this.checkFinished()) {
                    this.setState(0);
                    break;
                }
                break;
            }
        }
        if (this.mode2 == 1 && this.state < 0) {
            this.state += 0;
        }

        // The effect sits halfway between the two actors at bounds[3] - 5. Kind 14 is used when
        // the primary is more than clearMask to the right and kind 17 when it is that far left.
        // For posX 100, primary 300 and clearMask 50, a kind-14 effect goes at X 200. A matching
        // effect only has its X updated.
        if (this.counter2 >= finalMove) {
            if (Battle.playerActor.posX - this.posX > this.clearMask) {
                if (this.target != null) {
                    if (this.target.state != 14) {
                        this.target = null;
                        this.spawnEffect(14, (Battle.playerActor.posX + this.posX) / 2, this.bounds[3] - 5);
                    } else {
                        this.target.posX = (Battle.playerActor.posX + this.posX) / 2;
                    }
                } else {
                    this.spawnEffect(14, (Battle.playerActor.posX + this.posX) / 2, this.bounds[3] - 5);
                }
            } else if (this.posX - Battle.playerActor.posX > this.clearMask) {
                if (this.target != null) {
                    if (this.target.state != 17) {
                        this.target = null;
                        this.spawnEffect(17, (Battle.playerActor.posX + this.posX) / 2, this.bounds[3] - 5);
                    } else {
                        this.target.posX = (Battle.playerActor.posX + this.posX) / 2;
                    }
                } else {
                    this.spawnEffect(17, (Battle.playerActor.posX + this.posX) / 2, this.bounds[3] - 5);
                }
            }
        } else {
            this.releaseChild();
        }

        this.tryAttack(delay);
    }

    /**
     * Minimal machine used while health counts down: every state except 0 and 7 is forced to 0.
     * When state 7 ends, a cooldown of zero or less queues state 11, and stepGrounded applies it
     * once the actor is back on the ground. The child effect is kept at posX.
     */
    final void stepAirborne() {
        int delay = HOLD_TIME[Battle.currentWorld];
        this.updateFacingAndRange();
        switch (this.state) {
            case 0: {
                this.velocityX = 0;
                break;
            }

            case 7: {
                this.velocityX = 0;
                if (this.checkFinished()) {
                    this.updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velocityX = 0;
                    this.setState(0);
                    if (this.cooldown <= 0) {

                        queuedState = 11;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            default: {
                this.velocityX = 0;
                this.setState(0);
                break;
            }
        }
        if (this.mode2 == 1 && this.state < 0) {
            this.state += 0;
        }
        if (this.target != null) {
            this.target.posX = this.posX;
        }
        this.tryAttack(delay);
    }

    /**
     * Advances the arc one step and tests it once against the primary. hit is reset at each
     * launch, so a throw damages at most once.
     */
    private void stepProjectile() {
        ++this.frame;
        // Cycles through the frames of animation 29, which supplies the hit box.
        if (this.frame >= this.animations.getAnimFrameCount(29)) {
            this.frame = 0;
        }
        // After reaching the target the same step is subtracted, so the arc retraces its path back
        // toward the thrower.
        if (this.arrived) {
            this.arcX -= this.arcStepX;
            this.arcY -= this.arcStepY;
        } else {
            this.arcX += this.arcStepX;
            this.arcY += this.arcStepY;
            if (this.facingLeft && this.arcX >= this.arcTargetX || !this.facingLeft && this.arcX <= this.arcTargetX) {
                this.arrived = true;
            }
        }
        if (!this.hit) {
            int[] box = new int[4];
            // The frame-local box from animation 29 is shifted to the arc's pixel position before
            // the overlap test.
            this.animations.computeEntryBounds(box, 29, this.frame, 1, this.flags, 0, 0);
            box[0] += (this.arcX >> 8);
            box[1] += (this.arcY >> 8);
            box[2] += (this.arcX >> 8);
            box[3] += (this.arcY >> 8);
            // A high arc (flip set) misses a primary in state 69 for which isTargetInFront holds.
            // Every other overlap delivers action 4.
            if (rectsOverlap(Battle.playerActor.bounds, box) && (!this.flip || Battle.playerActor.state != 69 || !this.isTargetInFront())) {
                Battle.playerActor.handleAction(4, 0, 0, this);
                this.hit = true;
            }
        }
    }

    // ========================================================================
    //  Actor tick — big switch on the current state
    // ========================================================================

    final void update() {
        int amount;

        // Refresh derived fields for this frame.
        updateFacingAndRange();

        // Apply a pending state change, if any.
        if (queuedState != -1) {
            setState(queuedState);
            queuedState = -1;
        }

        switch (state) {
            // Idle: waits for timer to run out while canTrigger holds, then picks the next move
            // with chooseMode.
            case 0:
                velocityX = 0;
                if (canTrigger) {
                    cachedActor = this;
                    if (--timer <= 0) {
                        // chooseMode reads the previous choice in counter2, so the result chains.
                        // For example, after mode 2 the next choice is always 1.
                        counter2 = chooseMode();
                        boundsBackup[4] = 0;
                        switch (counter2) {
                            case 0:
                                setState(2);
                                break;
                            case 1:
                                // Spawn three children spread around the player.
                                setState(17);
                                // slot - 1 gives -1, 0 and 1. With the player at x 200 the
                                // children land near 176, 200 and 224, plus a small jitter from
                                // Battle.randomRange(-2, 2).
                                for (int slot = 0; slot < 3; slot++) {
                                    createChild(19, 17, 5, 102);
                                    held.flags |= 16;
                                    held.posX = Battle.playerActor.posX + (slot - 1) * 24 + Battle.randomRange(-2, 2);
                                    held.posY = posY + 4;
                                    // Ties each child to this actor's typeId, so a
                                    // Battle.findActor(linkId) lookup returns this actor.
                                    held.linkId = typeId;
                                    Battle.addActor(held);
                                    // Cleared on every pass so the next createChild call starts
                                    // from an empty slot.
                                    held = null;
                                }
                                break;
                            case 2:
                                counter = 100;
                                timer = 11;
                                setState(19);
                                Battle.playerActor.runLoop();
                                break;
                        }
                    }
                }
                break;
            // Windup: waits for the animation to finish, or for timer to be -8. It then attacks if
            // canAct, approaches if canTrigger and flipped, and otherwise stays put.
            case 2:
                velocityX = 0;
                if (!checkFinished() && timer != -8) {
                    break;
                }
                timer = 0;
                if (!canAct) {
                    if (canTrigger && flipped) {
                        setState(4);
                    }
                    break;
                }
                timer = 0;
                setState(3);
                break;
            // Attack: when the animation ends, timer above 0 means a hit landed and leads to
            // repositioning in state 11. Otherwise it goes to the recovery in state 8.
            case 3:
                velocityX = 0;
                if (checkFinished()) {
                    if (timer > 0) {
                        setState(11);
                        break;
                    }
                    setState(8);
                    break;
                }
                if (attackBounds[0] == attackBounds[2] || !rectsOverlap(Battle.playerActor.bounds, attackBounds)) {
                    break;
                }
                // A player in state 69 that this actor faces receives action 34 instead of the
                // normal action 4.
                if (Battle.playerActor.state == 69 && isTargetInFront()) {
                    Battle.playerActor.handleAction(34, 0, 0, this);
                    break;
                }
                if (Battle.playerActor.state == 89) {
                    timer = 1;
                    Battle.playerActor.handleAction(42, 4, 0, this);
                    break;
                }
                timer = 1;
                // Counts landed hits. After three, the check after the switch starts spawning the
                // effect above the player.
                boundsBackup[5]++;
                Battle.playerActor.handleAction(4, 0, 0, this);
                break;
            case 4:
                // 5120 >> 8 gives 20 px per frame.
                velocityX = facingLeft ? 5120 : -5120;
                if (canTrigger) {
                    if (canAct) {
                        velocityX = 0;
                        setState(3);
                    }
                } else {
                    setState(0);
                }
                // Runs after the branch above, so losing flipped overrides the setState(3) made
                // there and returns to idle.
                if (!flipped) {
                    setState(0);
                }
                break;
            case 5:
                // Hit reaction: both this actor and the player are stopped. When the animation
                // ends, the facing is refreshed and inverted, then cooldown decides between
                // survival and dying.
                target = null;
                Actor liveActor = Battle.playerActor;
                velocityX = 0;
                liveActor.velocityX = 0;
                if (checkFinished()) {
                    updateFacing();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    if (cooldown > 0) {
                        if (--timer <= 0) {
                            setState(11);
                        } else {
                            setState(10);
                        }
                    } else {
                        setState(6);
                    }
                }
                break;
            // Dying: releases cachedActor so another actor can claim it, then goes to state 7,
            // which removes the actor.
            case 6:
                velocityX = 0;
                velocityY = 0;
                if (checkFinished()) {
                    if (cachedActor == this) {
                        cachedActor = null;
                    }
                    setState(7);
                }
                break;
            case 7:
                Battle.removeActor(this);
                break;
            // Recovery after a missed attack: waits 25 frames through states 9 and 10. When mode2
            // is 0 it places effect 32 24 px above the top of bounds.
            case 8:
                velocityX = 0;
                if (checkFinished()) {
                    timer = 25;
                    setState(9);
                    target = null;
                    if (mode2 == 0) {
                        spawnEffect(32, posX, bounds[1] - 24);
                    }
                }
                break;
            // Re-dispatches every tick. Starting from timer 25, state 10 repeats until the 25th
            // decrement reaches 0 and then moves to state 11, while cooldown at 0 or less goes to
            // dying.
            case 9:
            case 10:
                velocityX = 0;
                if (cooldown > 0) {
                    if (--timer <= 0) {
                        setState(11);
                    } else {
                        setState(10);
                    }
                } else {
                    setState(6);
                }
                break;
            // Because the bounds are strict, a spot exactly on bonus or maxX is rejected and
            // retried. Each rejection increments tries, so the loop ends, and the fallback picks
            // the bound on the far side of the middle from posX.
            case 11:
                target = null;
                velocityX = 0;
                if (checkFinished()) {
                    // Pick a spot 180 px to either side of the player, clamped into
                    // [bonus, maxX]; fall back to one bound after 5000 tries.
                    setState(16);
                    boolean reached = false;
                    int tries = 0;
                    while (!reached) {
                        // Example with bonus 100, maxX 600 and the player at 500: 680 lies past
                        // maxX + 36 = 636 and is retried, while 320 is accepted.
                        anchor = Battle.playerActor.posX + (Battle.randomRange(0, 2) == 0 ? 180 : -180);
                        if (anchor > bonus && anchor < maxX) {
                            reached = true;
                        } else if (anchor < bonus && anchor > bonus - 36) {
                            anchor = bonus;
                            reached = true;
                        } else if (anchor > maxX && anchor < maxX + 36) {
                            anchor = maxX;
                            reached = true;
                        } else if (tries++ > 5000) {
                            if (posX > (bonus + maxX) / 2) {
                                anchor = bonus;
                            } else {
                                anchor = maxX;
                            }
                            reached = true;
                        }
                    }
                }
                break;
            // Arrived at the anchor: waits for the animation, then returns to idle.
            case 12:
                velocityX = 0;
                if (checkFinished()) {
                    setState(0);
                }
                break;
            // Held while the player is in states 82 to 84, and dropped into state 9 as soon as it
            // leaves that range.
            case 13:
            case 14:
            case 15:
                target = null;
                if (Battle.playerActor.state < 82 || Battle.playerActor.state > 84) {
                    setState(9);
                    break;
                }
                break;
            case 16:
                // Walk toward the chosen anchor X; snap onto it once within one step.
                canTrigger = true;
                // Step size comes from the velocity of the previous tick. With 5120 it is 20, so
                // posX 590 and anchor 600 give 10 - 20 <= 0 and the actor snaps. With velocityX 0
                // only an exact match snaps, and the else branch sets the speed.
                amount = Math.abs(velocityX >> 8);
                if (Math.abs(posX - anchor) - amount <= 0) {
                    velocityX = 0;
                    posX = anchor;
                    setState(12);
                } else {
                    facingLeft = posX < anchor ? false : true;
                    velocityX = facingLeft ? -5120 : 5120;
                }
                break;
            // After the children appear: waits for the animation, then pauses 30 frames in state
            // 18 before idling.
            case 17:
                if (checkFinished()) {
                    setState(18);
                    timer = 30;
                }
                break;
            case 18:
                timer--;
                if (timer <= 0) {
                    setState(0);
                }
                break;
            // Grab: each frame with an active hit box runs the player's runLoop and sends action
            // 43. When the grab ends, timer 5 delays the next idle decision by five ticks.
            case 19: {
                velocityX = 0;
                if (checkFinished()) {
                    timer = 5;
                    setState(0);
                } else {
                    if (attackBounds[0] != attackBounds[2]) {
                        Battle.playerActor.runLoop();
                        Battle.playerActor.handleAction(43, 0, 0, this);
                    }
                }
                break;
            }
        }
        // While approaching or attacking with three or more landed hits, mode2 0 and counter2 0,
        // an effect is spawned 85 px above the player and target follows the player's X. Otherwise
        // target is cleared.
        if (canTrigger && (state == 3 || state == 4 || state == 2)) {
            if (Battle.playerActor.state != 69 && mode2 == 0 && counter2 == 0 && boundsBackup[5] >= 3) {
                spawnEffect(0, Battle.playerActor.posX, Battle.playerActor.posY - 85);
                target.posX = Battle.playerActor.posX;
            } else {
                target = null;
            }
        }
        tryAttack(HOLD_TIME[Battle.currentWorld]);
    }

    // ---- Secondary update (reduced state machine) ----

    final void updateSecondary() {
        updateFacingAndRange();

        switch (state) {
            case 0:
                velocityX = 0;
                break;
            case 5:
                target = null;
                if (checkFinished()) {
                    updateFacing();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    if (cooldown <= 0) {
                        setState(6);
                        Battle.addStat(0);
                    } else {
                        // State 10 is not handled here, so the next tick's default branch sends a
                        // surviving actor back to 0. This state therefore lasts one tick.
                        setState(10);
                    }
                }
                break;
            default:
                if (cooldown <= 0) {
                    setState(6);
                } else {
                    setState(0);
                }
                break;
        }
        tryAttack(HOLD_TIME[Battle.currentWorld]);
    }

    // ========================================================================
    //  Mode selection — weighted-random branches
    // ========================================================================

    final int chooseMode() {
        switch (counter2) {
            case 0:
                return Battle.randomRange(0, 10) > 3 ? 1 : 0;
            case 1:
                return Battle.randomRange(0, 10) > 1 ? 0 : 2;
            case 2:
                return 1;
            default:
                return 1;
        }
    }

    // ========================================================================
    //  Input sequence stepping
    // ========================================================================

    /** Advances through {@link #pathX} on matching input.
     *  @return 1 when all three steps are done and the animation finished,
     *  2 when the current pooled actor is left of x 60, else 0. */
    final int advanceStation() {
        switch (scrollOffset) {
            case 0:
                // Checked before indexing, so once scrollX reaches 3 neither actorPool[3] nor
                // pathX[3] is read. The animation started by setState(90) must finish before 1 is
                // returned.
                if (scrollX >= 3 && checkFinished()) {
                    return 1;
                }
                if (scrollX < 3) {
                    if (actorPool[scrollX].posX < 60) {
                        return 2;
                    }
                    if (Battle.pressedInput(pathX[scrollX])) {
                        scrollX++;
                        if (scrollX >= 3) {
                            setState(90);
                        }
                    }
                }
                break;
        }
        return 0;
    }

    // ========================================================================
    //  Interaction update (mode2 1..3)
    // ========================================================================

    final void updateInteraction() {
        if (mode2 == 0) {
            return;
        }
        if ((mode2 == 1 || mode2 == 2 || mode2 == 3) && isVisible()) {
            Battle.partnerActor = this;
        }
        if (mode2 == 1 && !inVehicle && isVisible()) {
            // Re-sent on every tick while a visible mode2 1 actor is present and the player is not
            // in the vehicle.
            Battle.secondaryActor.setState(28);
        }
        // Decides who is aimed at and hit: the vehicle actor while inVehicle, otherwise the
        // primary actor.
        Actor player = inVehicle ? Battle.secondaryActor : Battle.playerActor;
        attackRange = inVehicle ? 100 : 20;
        clearMask = inVehicle ? -1 : 0x41;
        updateFacingAndRange();
        if (queuedState != -1) {
            setState(queuedState);
            queuedState = -1;
        }
        switch (state) {
            // Mode 1 chooses melee (13) when closer than 70 px on foot, otherwise a projectile:
            // flat from state 3, or aimed from state 8 while in the vehicle. Modes 2 and 3 start
            // walking at once.
            case 0:
                velocityX = 0;
                if (!canTrigger) {
                    break;
                }
                if (mode2 == 1) {
                    if (cachedActor == null) {
                        cachedActor = this;
                    }
                    if (canAct) {
                        if (!inVehicle && distance < 70) {
                            setState(13);
                        } else {
                            setState(inVehicle ? 8 : 3);
                        }
                    } else if (canTrigger && flipped) {
                        setState(1);
                    }
                } else if (mode2 == 2 || mode2 == 3) {
                    setState(1);
                }
                break;
            case 1:
                // 1792 >> 8 = 7 px per frame for mode 3, and 1280 >> 8 = 5 px for the others.
                velocityX = mode2 == 3 ? (facingLeft ? 1792 : -1792) : (facingLeft ? 1280 : -1280);
                if (mode2 == 1) {
                    if (!canTrigger) {
                        setState(0);
                    } else if (canAct) {
                        velocityX = 0;
                        if (!inVehicle && distance < 70) {
                            setState(13);
                        } else {
                            setState(inVehicle ? 8 : 3);
                        }
                    }
                } else if (mode2 == 2 || mode2 == 3) {
                    // Push the player out of the way, and stop at the end of the range.
                    if (rectsOverlap(bounds, player.bounds)) {
                        if (posX >= player.posX) {
                            // Example: with bounds[0] = 300 and a player at posX 310 whose
                            // bounds[0] is 298, the offset is -12 and the player's posX becomes
                            // 288.
                            player.posX = bounds[0] + (player.bounds[0] - player.posX);
                        } else if (posX <= player.posX) {
                            player.posX = bounds[2] + (player.bounds[2] - player.posX);
                        }
                    }
                    // The walk stops at bonus when moving right-facing and at maxX when moving
                    // left-facing. Setting mode2 to 0 makes every later call return at the top.
                    if (facingLeft || posX > bonus) {
                        if (facingLeft && posX >= maxX) {
                            velocityX = 0;
                            mode2 = 0;
                            setState(0);
                        }
                    } else {
                        velocityX = 0;
                        mode2 = 0;
                        setState(0);
                    }
                }
                break;
            case 3:
            case 8:
                velocityX = 0;
                // Spawn a projectile aimed at the player on step 4, frame 0.
                if (stepCount == 4 && frameTick == 0) {
                    createChild(50, 40, 4, animId);
                    held.posX += facingLeft ? 50 : -50;
                    held.posY -= 72;
                    // Velocity that covers the gap in 6 ticks: a gap of 120 px gives (120 << 8) /
                    // 6 = 5120, which is 20 px per tick. State 8 aims maxX the same way at the
                    // vertical centre of the player's box.
                    held.bonus = ((player.posX - posX) << 8) / 6;
                    if (state == 3) {
                        held.maxX = 0;
                    } else {
                        held.maxX = ((((player.bounds[1] + player.bounds[3]) / 2 - posY) << 8) / 6);
                    }
                    // Set from whether the player stands above this actor.
                    held.facingLeft = player.posY < posY;
                    held.flags |= 16;
                    // -1 keeps the projectile out of the mode 0 early return, so its own
                    // updateInteraction runs state 4, which copies bonus and maxX into its
                    // velocity each tick.
                    held.mode2 = -1;
                    Battle.addActor(held);
                    held = null;
                }
                if (checkFinished()) {
                    setState(0);
                }
                break;
            // Projectile flight: the player's attack box stops it first. A body hit ends the
            // vehicle ride when inVehicle, and otherwise sends action 34 or 42 depending on player
            // state 69. Leaving the 240 by 320 area at camX and camY removes it.
            case 4: {
                velocityX = bonus;
                velocityY = maxX;
                if (rectsOverlap(bounds, Battle.playerActor.attackBounds)) {
                    velocityY = 0;
                    velocityX = 0;
                    setState(5);
                } else if (rectsOverlap(bounds, player.bounds)) {
                    velocityY = 0;
                    velocityX = 0;
                    setState(5);
                    if (inVehicle) {
                        player.handleAction(42, 23, 0, this);
                        Battle.introTicks = 27;
                        inVehicle = false;
                        Battle.secondaryActor.animId = 100;
                        Battle.playerActor.animId = 101;
                        Battle.secondaryActor.setState(28);
                    } else if (player.state != 69) {
                        player.handleAction(42, 4, 0, this);
                    } else {
                        player.handleAction(34, 0, 0, this);
                    }
                } else if (posX - Battle.camX > 240 || posX - Battle.camX < 0 || posY - Battle.camY > 320 || posY - Battle.camY < 0) {
                    // Left the viewport — clean up.
                    Battle.removeActor(this);
                }
                break;
            }
            // Removed once the animation ends. State 12 is the defeat path and also calls
            // Battle.disposeSheets.
            case 5:
            case 12:
                if (checkFinished()) {
                    Battle.removeActor(this);
                    if (state == 12) {
                        Battle.disposeSheets();
                    }
                }
                break;
            case 7:
                if (checkFinished()) {
                    setState(0);
                }
                break;
            // Defeat while fighting the vehicle: restores the on-foot setup (anim ids, player
            // state 107, secondary state 28), then goes to state 12 for removal.
            case 10: {
                if (checkFinished()) {
                    Battle.introTicks = 27;
                    Battle.addStat(0);
                    inVehicle = false;
                    Battle.secondaryActor.animId = 100;
                    Battle.playerActor.animId = 101;
                    Battle.playerActor.setState(107);
                    Battle.secondaryActor.setState(28);
                    setState(12);
                }
                break;
            }
            // Mode 1 drops the player out of the vehicle and idles. Other modes resume walking.
            case 11:
                if (checkFinished()) {
                    if (mode2 == 1) {
                        setState(0);
                        Battle.introTicks = 27;
                        inVehicle = false;
                        rideFlag = false;
                        Battle.secondaryActor.animId = 100;
                        Battle.playerActor.animId = 101;
                        Battle.playerActor.setState(107);
                        Battle.secondaryActor.setState(28);
                    } else {
                        setState(1);
                    }
                }
                break;
            case 13: {
                // The shake fires at step 4 of every 14-step cycle. From step 4 on, the player is
                // shifted 7 px per frame in the direction it already lies from this actor, but
                // only within 140 px.
                if (stepCount % 14 == 4) {
                    Battle.startShake(10, false);
                }
                // Pull the player in front of this actor by 7 px per frame.
                if (stepCount % 14 >= 4) {
                    if (facingLeft && Battle.playerActor.posX > posX && Battle.playerActor.posX < posX + 140) {
                        Battle.playerActor.posX += 7;
                    } else if (!facingLeft && Battle.playerActor.posX < posX && Battle.playerActor.posX > posX - 140) {
                        Battle.playerActor.posX -= 7;
                    }
                }
                // Damage is dealt only on step 4, so one swing hits once.
                if (rectsOverlap(attackBounds, player.bounds) && stepCount == 4) {
                    if (Battle.playerActor.state == 69 && Battle.playerActor.facingLeft == facingLeft) {
                        player.handleAction(34, 0, 0, this);
                    } else {
                        player.handleAction(4, 4, 0, this);
                    }
                }
                if (checkFinished()) {
                    setState(15);
                    hintByte = 0;
                }
                break;
            }
            // Opens the vulnerable window: 70 frames normally, or 140 when two or more hits were
            // taken in the previous window, which also resets the hit count.
            case 15:
                if (checkFinished()) {
                    if (isTargetAtBack()) {
                        spawnEffect(2, posX, posY - 130);
                    }
                    setState(16);
                    timer = 0;
                    if (anchor < 2) {
                        counter = 70;
                    } else {
                        anchor = 0;
                        counter = 140;
                    }
                }
                break;
            case 16: {
                // Take damage when hit from the front by the player.
                if (rectsOverlap(bounds, player.attackBounds) && facingLeft == !player.facingLeft) {
                    anchor++;
                    // Setting timer to counter means a hit that does not kill closes the window in
                    // this same tick, because timer++ below reaches the limit.
                    timer = counter;
                    cooldown -= LIFE_TIME[Battle.currentWorld] / 100;
                    if (cooldown <= 0) {
                        setState(10);
                        velocityX = 0;
                        break;
                    }
                }
                timer++;
                // While the player is in state 124, an effect is kept 180 px above. The input mask
                // 65568 turns the actor back from the x 1083 and 1281 limits and starts the carry
                // at 768 >> 8 = 3 px per frame.
                if (Battle.playerActor.state == 124) {
                    if (target == null || (target.type == 3 && target.state != 5)) {
                        target = null;
                        spawnEffect(5, posX, posY - 180);
                    }
                    if (Battle.pressedInput(65568)) {
                        if (!facingLeft && posX <= 1083) {
                            facingLeft = true;
                        }
                        if (facingLeft && posX >= 1281) {
                            facingLeft = false;
                        }
                        setState(17);
                        velocityX = facingLeft ? 768 : -768;
                        break;
                    }
                }
                // Window expired: the actor returns to idle, and a player still in state 124 is
                // put into state 71.
                if (timer >= counter) {
                    velocityX = 0;
                    setState(0);
                    if (Battle.playerActor.state == 124) {
                        Battle.playerActor.setState(71);
                    }
                    target = null;
                }
                break;
            }
            case 17:
                // Carry the player along with this actor.
                Battle.playerActor.posX = posX + (Battle.playerActor.facingLeft ? 30 : -30);
                if (target != null) {
                    target.posX = posX;
                }
                if (checkFinished()) {
                    velocityX = 0;
                    // Entering the vehicle swaps the primary and secondary roles, gives the
                    // secondary actor cooldown 150 and moves to state 18. Without editMode the
                    // actor goes back to the window.
                    if (editMode) {
                        Battle.introTicks = 27;
                        inVehicle = true;
                        Battle.secondaryActor.cooldown = 150;
                        fallStartY = Battle.secondaryActor.posY;
                        endCutscene();
                        Battle.secondaryActor.setState(28);
                        Battle.secondaryActor.animId = 101;
                        Battle.playerActor.animId = 100;
                        setState(18);
                        target = null;
                        timer = 0;
                    } else {
                        setState(16);
                    }
                }
                break;
            case 18:
                // timer keeps rising, so once past 300 both setState calls repeat on every tick.
                timer++;
                if (timer > 300) {
                    Battle.partnerActor.setState(11);
                    Battle.playerActor.setState(71);
                }
                break;
        }
        if (mode2 == 1) {
            editMode = false;
        }
    }

    // ========================================================================
    //  Moving object update
    // ========================================================================

    final void updateMoving() {
        updateFacingAndRange();

        if (typeId == 340 && Battle.currentStage == 0) {
            // While alive and within 160 px horizontally and 50 px vertically of the player, an
            // effect is placed 80 px above the player's centre. Moving more than 63 px away or
            // dying releases the held child.
            if (cooldown > 0
                    && Math.abs(posX - Battle.playerActor.posX) < 160
                    && Math.abs(posY - Battle.playerActor.posY) < 50) {
                Battle.playerActor.spawnEffect(5, (Battle.playerActor.bounds[0] + Battle.playerActor.bounds[2]) / 2, Battle.playerActor.posY - 80);
            }
            if (cooldown > 0 && Math.abs(posX - Battle.playerActor.posX) > 63 && Battle.playerActor.target != null) {
                Battle.playerActor.releaseChild();
            }
            if (cooldown <= 0) {
                Battle.playerActor.releaseChild();
            }
            // A held type 3 target in state 5 is kept centred 80 px above the player.
            if (Battle.playerActor.target != null && Battle.playerActor.target.type == 3 && Battle.playerActor.target.state == 5) {
                Battle.playerActor.target.posX = (Battle.playerActor.bounds[0] + Battle.playerActor.bounds[2]) / 2;
                Battle.playerActor.target.posY = Battle.playerActor.posY - 80;
            }
        }

        switch (state) {
            case 0:
                velocityX = 0;
                if (canTrigger) {
                    if (canAct) {
                        setState(7);
                    } else if (flipped) {
                        setState(6);
                    }
                }
                if (checkFinished()) {
                    setState(0);
                }
                break;
            case 4:
                // Approaches only while the player's state passes isInterruptibleState, the player is
                // within 240 px and both face the same way. 3840 >> 8 is 15 px per frame, and
                // within 150 px it stops and waits for the animation.
                if (isInterruptibleState(Battle.playerActor.state) && distance < 240 && facingLeft == Battle.playerActor.facingLeft) {
                    if (distance < 150) {
                        velocityX = 0;
                        if (checkFinished()) {
                            setState(5);
                        }
                    } else {
                        velocityX = facingLeft ? 3840 : -3840;
                    }
                } else {
                    velocityX = 0;
                }
                break;
            case 5:
                if (checkFinished()) {
                    setState(6);
                }
                break;
            case 6:
                // 2560 >> 8 is 10 px per frame. As in update state 4, losing flipped below
                // overrides the switch to state 7.
                velocityX = facingLeft ? 2560 : -2560;
                if (canTrigger) {
                    if (canAct) {
                        setState(7);
                    }
                } else {
                    setState(0);
                }
                if (!flipped) {
                    setState(0);
                }
                break;
            case 7:
                velocityX = 0;
                if (checkFinished()) {
                    // Waits a random 5 to 15 ticks in state 8 before striking in state 9.
                    timer = Battle.randomRange(5, 15);
                    setState(8);
                }
                break;
            case 8:
                velocityX = 0;
                if (--timer <= 0) {
                    setState(9);
                }
                break;
            case 9:
                velocityX = 0;
                if (checkFinished()) {
                    timer = 10;
                    setState(10);
                    break;
                }
                if (attackBounds[0] != attackBounds[2] && rectsOverlap(Battle.playerActor.bounds, attackBounds)) {
                    if (inVehicle) {
                        // In the vehicle the player is turned and put into state 69 first, so the
                        // check below can answer with action 34 when this actor is in front.
                        Battle.playerActor.facingLeft = Battle.playerActor.posX >= posX;
                        Battle.playerActor.setState(69);
                    }
                    if (Battle.playerActor.state == 69 && isTargetInFront()) {
                        Battle.playerActor.handleAction(34, 0, 0, this);
                    } else {
                        Battle.playerActor.handleAction(4, 0, 0, this);
                    }
                }
                if (inVehicle && attackBounds[0] != attackBounds[2] && rectsOverlap(Battle.secondaryActor.bounds, attackBounds)) {
                    Battle.secondaryActor.handleAction(4, 0, 0, this);
                }
                break;
            case 10:
                velocityX = 0;
                // When timer runs out and neither condition holds, the actor stays in 10 and
                // re-checks on every tick.
                if (--timer <= 0) {
                    if (canAct) {
                        setState(7);
                    } else if (canTrigger && flipped) {
                        setState(6);
                    }
                }
                break;
            // Hit reaction: refreshes and inverts the facing, then survives into recovery (10) or
            // dies (12) based on cooldown.
            case 11:
                velocityX = 0;
                if (checkFinished()) {
                    updateFacing();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    if (cooldown > 0) {
                        setState(10);
                    } else {
                        setState(12);
                    }
                }
                break;
            case 12:
                velocityX = 0;
                velocityY = 0;
                if (checkFinished()) {
                    if (cachedActor == this) {
                        cachedActor = null;
                    }
                    setState(15);
                    // -17 is ~16, so this clears flag bit 0x10.
                    flags &= -17;
                }
                break;
            // Terminal state: it keeps cooldown at 0 and bit 0x10 clear on every tick.
            case 15:
                if (cachedActor == this) {
                    cachedActor = null;
                }
                cooldown = 0;
                flags &= -17;
                break;
            case 18:
                // Step forward 10 px while the tile ahead below the feet is solid
                // and the tiles ahead at foot and head height are free.
                velocityX = 0;
                velocityY = 0;
                int botBound = bounds[3];
                int leadBound = bounds[2];
                if (facingLeft) {
                    leadBound = bounds[0];
                }
                // Tiles are 24 px. With the leading edge at x 250 and the bottom at y 300, column
                // 10 is tested at rows 13, 12 and the head row. Values of 12 or more count as
                // solid, so row 13 must be solid and the other two must be free.
                boolean wallSolid = (Battle.getTile(leadBound / 24, botBound / 24 + 1) < 12 || Battle.getTile(leadBound / 24, botBound / 24) >= 12 || Battle.getTile(leadBound / 24, bounds[1] / 24) >= 12) ? false : true;
                if (wallSolid) {
                    if (facingLeft) {
                        posX -= 10;
                    } else {
                        posX += 10;
                    }
                }
                if (checkFinished()) {
                    setState(0);
                }
                break;
            // Final hit reaction: the facing is inverted and the actor goes straight to the
            // terminal state 15.
            case 19:
                accelX = 0;
                velocityX = 0;
                if (checkFinished()) {
                    updateFacing();
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    cooldown = 0;
                    setState(15);
                }
                break;
            case 20:
            case 21:
                // Death animations: they record Battle.addStat(0) and end in state 15.
                if (checkFinished()) {
                    cooldown = 0;
                    Battle.addStat(0);
                    setState(15);
                }
                break;
        }

        tryAttack(HOLD_TIME[Battle.currentWorld]);
    }

    // ========================================================================
    //  Trigger update (overlap with the player)
    // ========================================================================

    private void updateDetection() {
        switch (state) {
            case 0:
                // Snaps a player in a solid-kind state onto this trigger, unless the player's
                // previous state is 60, 48 or 51.
                if (isSolidKind(Battle.playerActor.state) && rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    int on = Battle.playerActor.prevState;
                    if (on != 60 && on != 48 && on != 51) {
                        Battle.clearInput();
                        Battle.playerActor.posX = posX;
                        Battle.playerActor.posY = posY;
                        Battle.playerActor.velocityY = 0;
                        Battle.playerActor.velocityX = 0;
                        Battle.playerActor.setState(maxX == 1 ? 46 : 48);
                    }
                }
                if (maxX == 1 && rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    downHeld = true;
                    // The partner is looked up once and kept after that. A linkId of -1 means
                    // there is none.
                    if (partner == null && linkId != -1) {
                        partner = Battle.findActor(linkId);
                    }
                    Battle.secondaryActor.partner = partner;
                }
                if (Battle.secondaryActor != null && rectsOverlap(Battle.secondaryActor.bounds, bounds) && Battle.secondaryActor.state == 7) {
                    if (partner == null && linkId != -1) {
                        partner = Battle.findActor(linkId);
                    }
                    Battle.secondaryActor.partner = partner;
                }
                // Waits for the actor whose id is in counter to reach mode 2 or more. State 4 then
                // sets flag bit 0x80 when its animation ends.
                if (counter != -1) {
                    Actor waitActor = Battle.findActor(counter);
                    if (waitActor != null && waitActor.mode >= 2) {
                        setState(4);
                    }
                }
                break;
            case 1:
                // Same snap as state 0, but it also queues player state 85 for the player's next
                // update and occupies the trigger for up to 45 ticks in state 7.
                if (isSolidKind(Battle.playerActor.state) && rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    Battle.playerActor.posX = posX;
                    Battle.playerActor.posY = posY;
                    Battle.playerActor.velocityY = 0;
                    Battle.playerActor.velocityX = 0;
                    Battle.playerActor.queuedState = 85;
                    Battle.playerActor.setState(maxX == 1 ? 46 : 48);
                    setState(7);
                    this.timer = 45;
                    Battle.clearInput();
                    if (maxX == 1 && rectsOverlap(Battle.playerActor.bounds, bounds)) {
                        downHeld = true;
                        if (partner == null && linkId != -1) {
                            partner = Battle.findActor(linkId);
                        }
                        Battle.secondaryActor.partner = partner;
                    }
                }
                break;
            case 2:
                if (checkFinished()) {
                    setState(3);
                }
                break;
            case 4:
                if (checkFinished()) {
                    flags |= 128;
                }
                break;
            case 5:
                // Ignores a player already in state 75, and a player in state 76 that is still
                // moving upward (velocityY below 0).
                if (isSolidKind(Battle.playerActor.state) && rectsOverlap(Battle.playerActor.bounds, bounds) && Battle.playerActor.state != 75 && (Battle.playerActor.state != 76 || Battle.playerActor.velocityY >= 0)) {
                    Battle.playerActor.posX = posX;
                    Battle.playerActor.posY = posY;
                    Battle.playerActor.velocityY = 0;
                    Battle.playerActor.velocityX = 0;
                    Battle.playerActor.setState(75);
                    setState(6);
                    pendingStage = counter2;
                    if (maxX > 0) {
                        // Example: maxX 3 stores -3 and faces the player left, while maxX -2
                        // stores -2 and faces the player right.
                        pendingWorld = -maxX;
                        Battle.playerActor.facingLeft = true;
                    } else {
                        pendingWorld = maxX;
                        Battle.playerActor.facingLeft = false;
                    }
                }
                break;
            case 6:
                if (checkFinished()) {
                    setState(5);
                }
                break;
            case 7:
                // Leaving the box while not in state 48 sets timer to 1, which releases the
                // trigger below in this same tick.
                if (!rectsOverlap(Battle.playerActor.bounds, bounds) && Battle.playerActor.state != 48) {
                    timer = 1;
                }
                if (timer > 1 && (state == 46 || Battle.playerActor.state == 48 || Battle.playerActor.state == 85)) {
                    timer--;
                }
                // Release happens either on leaving or when the countdown from 45 reaches 1. A
                // player still in state 48 or 85 is set to state 23 and moved 50 px down, then the
                // trigger goes to state 2.
                if (timer == 1) {
                    if (Battle.playerActor.state == 48 || Battle.playerActor.state == 85) {
                        Battle.playerActor.setState(23);
                        Battle.playerActor.posY += 50;
                        timer = 0;
                    }
                    setState(2);
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Dispatches on this actor's own state. Each case is a trigger that fires when its rectangle
     * meets the player's, and most cases remove the trigger so it fires only once. Cases 5, 28 and
     * 30 always test Battle.playerActor, while the others test at1, which switches to the secondary
     * actor in vehicle mode.
     */
    private void handleInteraction() {
        Actor at1 = Battle.playerActor;
        if (inVehicle)
            at1 = Battle.secondaryActor;
        switch (state) {
        case 5: // '\005'
            // Fires on input 16388, either held or just pressed, or when the direction key
            // matching the player's facing is held (2 when facing left, 8 otherwise).
            if (rectsOverlap(bounds, Battle.playerActor.bounds)
                    && (Battle.heldInput(16388) || Battle.pressedInput(16388) || (Battle.playerActor.facingLeft ? Battle.heldInput(2) : Battle.heldInput(8)))) {
                Battle.playerActor.setState(20);
                return;
            }
            break;

        case 12: // '\f'
            if (rectsOverlap(bounds, at1.bounds)) {
                // Shakes with this trigger's counter and then removes itself, so one touch gives
                // one shake.
                Battle.startShake(counter, false);
                Battle.removeActor(this);
                return;
            }
            break;

        case 25: // '\031'
            // Removes the linked type-36 actor unless its counter is 1. Counters 10, 11, 12 and 13
            // belong to the camera limits minX, maxX, minY and maxY, and a limit is reset to 0
            // only when it still equals that actor's matching edge (bounds[0], [2], [1], [3]).
            if (rectsOverlap(at1.bounds, bounds)) {
                if (linkId != -1) {
                    Actor actor = Battle.findActor(linkId);
                    if (actor != null && actor.type == 36 && actor.counter != 1) {
                        if (actor.counter == 10 && actor.bounds[0] == Battle.camMinX)
                            Battle.camMinX = 0;
                        if (actor.counter == 11 && actor.bounds[2] == Battle.camMaxX)
                            Battle.camMaxX = 0;
                        if (actor.counter == 12 && actor.bounds[1] == Battle.camMinY)
                            Battle.camMinY = 0;
                        if (actor.counter == 13 && actor.bounds[3] == Battle.camMaxY)
                            Battle.camMaxY = 0;
                        if (Battle.focusActor != null)
                            Battle.focusActor = null;
                        Battle.removeActor(actor);
                    }
                }
                Battle.removeActor(this);
                return;
            }
            break;

        case 28: // '\034'
            // States 55, 56 and 77 to 81 are excluded, so a player already launched by this actor
            // is not launched again on every tick of overlap.
            if (rectsOverlap(Battle.playerActor.bounds, bounds) && Battle.playerActor.state != 55 && Battle.playerActor.state != 77 && Battle.playerActor.state != 78 && Battle.playerActor.state != 79
                    && Battle.playerActor.state != 80 && Battle.playerActor.state != 81 && Battle.playerActor.state != 56) {
                backPressed = false;
                if (partner == null && linkId != -1)
                    partner = Battle.findActor(linkId);
                // The player is first snapped to this actor. If a partner exists, that position is
                // replaced by the partner's position 3 px lower, and the player faces away from
                // the partner.
                Battle.playerActor.posX = posX;
                Battle.playerActor.posY = posY;
                if (partner != null) {
                    Battle.playerActor.accelY = 0;
                    Battle.playerActor.posX = partner.posX;
                    Battle.playerActor.posY = partner.posY + 3;
                    Battle.playerActor.facingLeft = !partner.facingLeft;
                }
                // The player moves the way it now faces: when the partner faces left the player
                // faces right and gets +2560. Anchor 0 uses state 55, and any other value uses the
                // slower state 77 (±2304, 1196) and spawns a type-3 child 80 px above and 30 px
                // ahead. With no partner there is no launch.
                if (partner == null)
                    return;
                if (partner.anchor == 0) {
                    Battle.playerActor.velocityX = partner.facingLeft ? 2560 : -2560;
                    Battle.playerActor.velocityY = 1328;
                    Battle.playerActor.setState(55);
                } else {
                    Battle.playerActor.velocityX = partner.facingLeft ? 2304 : -2304;
                    Battle.playerActor.velocityY = 1196;
                    Battle.playerActor.setState(77);
                    hintTimer = 0;
                    Battle.playerActor.spawnChild(3, 3, 39, 302);
                    Battle.playerActor.target.posY = Battle.playerActor.posY - 80;
                    Battle.playerActor.target.posX = Battle.playerActor.posX + (Battle.playerActor.facingLeft ? -30 : 30);
                    Battle.playerActor.target.facingLeft = false;
                }
                return;
            }
            break;

        case 30: // '\036'
            // While the player is in a launch state (55, 77 to 81), this keeps a state-29 type-3
            // child 80 px above the player. It drops the child once backPressed is set, and it
            // records the partner's position as the point updateAttackStage flies the player to.
            if (rectsOverlap(Battle.playerActor.bounds, bounds)) {
                if (Battle.playerActor.state == 55 || Battle.playerActor.state == 77 || Battle.playerActor.state == 78 || Battle.playerActor.state == 79 || Battle.playerActor.state == 80 || Battle.playerActor.state == 81) {
                    if (!backPressed) {
                        // A child is spawned only when the current target is missing or is not a
                        // state-29 type-3 actor, so the child is created once and then only moved.
                        if (Battle.playerActor.target == null || Battle.playerActor.target.type != 3 || Battle.playerActor.target.state != 29)
                            Battle.playerActor.spawnChild(3, 3, 29, 302);
                    }
                    if (Battle.playerActor.target != null) {
                        Battle.playerActor.target.posY = Battle.playerActor.posY - 80;
                        Battle.playerActor.target.posX = Battle.playerActor.posX;
                        Battle.playerActor.target.facingLeft = false;
                    }
                    if (Battle.playerActor.target != null && backPressed)
                        Battle.playerActor.releaseChild();
                    if (partner == null && linkId != -1)
                        partner = Battle.findActor(linkId);
                    actionHeld = true;
                    // With no partner the point becomes (0, 0). updateAttackStage reads that as a
                    // plain fall with state 18 instead of a flight.
                    if (partner == null) {
                        cameraX = 0;
                        cameraY = 0;
                        return;
                    } else {
                        cameraX = partner.posX;
                        cameraY = partner.posY;
                        return;
                    }
                }
                // Outside the launch states, any child is released, except while the player is in
                // state 123, which updateAttackStage uses to hold the player in place.
                if (Battle.playerActor.target != null && Battle.playerActor.state != 123)
                    Battle.playerActor.releaseChild();
                return;
            }
            break;

        case 20: // '\024'
            if (Battle.soundEnabled) {
                // Stays dormant until the current stage reaches the cost that Battle.readByte
                // derives from the save data for this world.
                if (Battle.currentStage < Battle.readByte(Battle.saveData, 9 + Battle.currentWorld))
                    return;
                getScreenBounds();
                if (rectsOverlap(at1.bounds, bounds) && Battle.introTicks == 0) {
                    // A bonus of 16388 limits the trigger to a controlled actor in state 3 or 105.
                    // Otherwise the trigger waits and stays in place.
                    if (bonus == 16388 && at1.state != 3 && at1.state != 105)
                        return;
                    // The trigger is removed whether or not the text box opens. When it opens, the
                    // game switches to state 21 and locks key bonus for the dialog.
                    if (Battle.showTextBox(0, 4 + Battle.currentStage, counter, -1)) {
                        Battle.setState(21);
                        Battle.dialogKeyLock = bonus;
                    }
                    Battle.removeActor(this);
                    return;
                }
            }
            break;

        case 21: // '\025'
            if (rectsOverlap(at1.bounds, bounds) && Battle.introTicks == 0) {
                if (Battle.showTextBox(2, 4 + Battle.currentStage, counter, linkValue))
                    Battle.setState(21);
                // Sets flag 0x20 before removal. This is the only difference from state 20 besides
                // the text box arguments and the stage gate.
                flags |= 0x20;
                Battle.removeActor(this);
                return;
            }
            break;

        case 32: // ' '
            if (rectsOverlap(bounds, at1.bounds)) {
                if (linkId != -1) {
                    Actor actor1 = Battle.findActor(linkId);
                    // Arms the linked type-19 actor only if it is idle in state 0. It sets flag
                    // 0x10 and state 1, which is the same step updateCommands uses to pass
                    // activation along a type-19 chain.
                    if (actor1 != null && actor1.type == 19 && actor1.state == 0) {
                        actor1.flags |= 0x10;
                        actor1.setState(1);
                    }
                }
                Battle.removeActor(this);
                return;
            }
            break;
        }
    }

    /**
     * In this method maxX works as a tick counter that rises on every call. It limits
     * handleAction(42, 4, ...) to once per maxIdleTicks + 1 ticks of overlap. For example, with
     * maxIdleTicks 30 it fires when maxX reaches 31 and then restarts from 0.
     */
    private void updateAiTick() {
        maxX++;
        switch (state) {
        case 4: // '\004'
            if (checkFinished()) {
                counter2 = 0;
                setState(5);
            }
            if (maxX > maxIdleTicks && rectsOverlap(Battle.playerActor.bounds, bounds)) {
                maxX = 0;
                Battle.playerActor.handleAction(42, 4, 0, this);
            }
            break;

        case 5: // '\005'
            // Counts counter2 up to counter and spawns one child on the tick they become equal.
            // For example, counter 3 spawns on the third tick after state 4 resets counter2 to 0.
            // Once the bottom edge reaches anchor, counter2 jumps to counter + 1, which cancels
            // the spawn and stops the counting.
            if (counter2 < counter) {
                counter2++;
                if (bounds[3] >= anchor) {
                    counter2 = counter + 1;
                }
                if (counter2 == counter) {
                    createChild(12, 11, 4, 100);
                    // The child starts at this actor's bottom edge and inherits counter, bonus and
                    // anchor, so it repeats the same spawn rule further down.
                    held.posY = bounds[3];
                    held.flags |= 0x10;
                    held.counter = counter;
                    held.bonus = bonus;
                    held.anchor = anchor;
                    Battle.addActor(held);
                    held = null;
                }
            }
            if (maxX > maxIdleTicks && rectsOverlap(Battle.playerActor.bounds, bounds)) {
                maxX = 0;
                Battle.playerActor.handleAction(42, 4, 0, this);
            }
            break;

        case 6: // '\006'
        case 7: // '\007'
            if (partner == null && linkId > 0)
                partner = Battle.findActor(linkId);
            // timer is 0 when idle and counts up once it is set. After a release it is set to -15
            // and counts up to 0, where it stops, which gives a 15-tick cooldown before the next
            // grab.
            if (timer != 0)
                timer++;
            // Grabs the player only while the player is above this actor's bottom edge, in a
            // solid-kind state, overlapping, and not cooling down. It snaps the player to
            // posX/posY and stops it.
            if (Battle.playerActor.posY < bounds[3] && isSolidKind(Battle.playerActor.state) && rectsOverlap(Battle.playerActor.bounds, bounds) && timer == 0) {
                Battle.playerActor.posX = posX;
                Battle.playerActor.posY = posY;
                Actor at1 = Battle.playerActor;
                Battle.playerActor.velocityY = 0;
                at1.velocityX = 0;
                if (partner != null)
                    Battle.playerActor.facingLeft = partner.posX - posX < 0;
                timer = 1;
                // Picks state 115 to 117 at random, but a player already in 117 gets 116 and one
                // in 118 gets 115, so back-to-back grabs alternate.
                int i = Battle.randomRange(115, 117);
                if (Battle.playerActor.state == 117)
                    i = 116;
                else if (Battle.playerActor.state == 118)
                    i = 115;
                Battle.playerActor.setState(i);
                Battle.playerActor.partner = this;
            }
            // Releases the player to state 23 once timer passes counter while the player is still
            // in 115 or 116. For example, counter 40 releases on the 41st tick of the hold.
            if (timer > counter && (Battle.playerActor.state == 115 || Battle.playerActor.state == 116)) {
                timer = -15;
                Battle.playerActor.setState(23);
                return;
            }
            break;

        default:
            // Attaches the player only if the tile two rows below the player's 24-px tile is below
            // 12, flag 0x100 is clear, and the player is not already attached here.
            if (isSolidKind(Battle.playerActor.state) && rectsOverlap(Battle.playerActor.bounds, bounds) && Battle.playerActor.partner != this && (flags & 0x100) == 0
                    && Battle.getTile(Battle.playerActor.posX / 24, Battle.playerActor.posY / 24 + 2) < 12) {
                Battle.playerActor.setAttached(this);
                Battle.playerActor.setState(91);
                Battle.clearInput();
                Battle.playerActor.posX = (bounds[0] + bounds[2]) / 2;
                Battle.playerActor.accelX = 0;
                Battle.playerActor.accelY = 0;
                Battle.playerActor.velocityX = 0;
                // mode2 1 holds the player still vertically, while any other value lets the player
                // slide down at 1536.
                if (mode2 == 1) {
                    Battle.playerActor.velocityY = 0;
                } else {
                    Battle.playerActor.velocityY = 1536;
                }
            }
            if (Battle.playerActor.partner == this) {
                // Touching attackBounds detaches the player, pushes it down one 24-px tile and
                // puts it in state 23. Leaving bounds only detaches it.
                if (rectsOverlap(Battle.playerActor.bounds, attackBounds)) {
                    Battle.playerActor.animId = 101;
                    Battle.playerActor.setAttached(null);
                    Battle.playerActor.posY += 24;
                    Battle.playerActor.setState(23);
                }
                if (!rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    Battle.playerActor.animId = 101;
                    Battle.playerActor.setAttached(null);
                }
                // In mode2 1, counter2 == -1 allows one spawn per attachment. Setting it to 0
                // right away stops a second spawn, and the child's anchor is this actor's bottom
                // edge.
                if (mode2 == 1 && counter2 == -1) {
                    counter2 = 0;
                    createChild(12, 11, 4, 100);
                    held.flags |= 0x10;
                    held.counter = counter;
                    held.bonus = bonus;
                    held.anchor = bounds[3];
                    Battle.addActor(held);
                    held = null;
                }
            }
            break;
        }
    }

    /**
     * Type 19 runs a chain. State 1 arms the next linked type-19 actor, so activation spreads one
     * link per tick, then counts down to state 2, where the actor hurts on contact. It ends in 3/4
     * as a blocker and can also run 5 to 8 as a timed hazard before removing itself. Type 48
     * toggles between 0 and 3 through the transition states 1 and 2.
     */
    private void updateCommands() {
        Actor actor;
        switch (type) {
        case 19: // '\023'
            switch (state) {
            case 1: // '\001'
                if (linkId != -1) {
                    actor = Battle.findActor(linkId);
                    if (actor != null && actor.type == 19 && actor.state == 0) {
                        actor.flags |= 0x10;
                        actor.setState(1);
                    }
                }
                // Pre-decrement: a counter of 0 leaves on the next call, and a counter of n stays
                // n + 1 ticks.
                if (--counter < 0)
                    setState(2);
                break;

            case 2: // '\002'
                if (rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    // mode2 0 calls handleAction(42, 93, ...) on every tick of overlap. Otherwise
                    // the counter, which is -1 after state 1, allows one call and is then set to
                    // 1.
                    if (mode2 == 0)
                        Battle.playerActor.handleAction(42, 93, 0, this);
                    else if (counter <= 0) {
                        counter = 1;
                        Battle.playerActor.handleAction(4, 0, 0, this);
                    }
                }
                if (checkFinished()) {
                    // -17 is ~0x10, so this clears the 0x10 flag set when the actor was armed.
                    flags &= -17;
                    setState(3);
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                if (mode2 == 0) {
                    nudgeOther(inVehicle);
                    // Stops the player (state 0, no x velocity, input cleared) when it overlaps
                    // while facing into this actor: facing right with this left edge at or past
                    // the player's left edge, or facing left with this right edge at or before the
                    // player's right edge. State 45 passes through.
                    if (rectsOverlap(Battle.playerActor.bounds, bounds) && Battle.playerActor.state != 45 && (bounds[0] >= Battle.playerActor.bounds[0] || Battle.playerActor.facingLeft)
                            && (bounds[2] <= Battle.playerActor.bounds[2] || !Battle.playerActor.facingLeft)) {
                        Battle.playerActor.setState(0);
                        Battle.playerActor.velocityX = 0;
                        Battle.clearInput();
                    }
                }
                break;

            case 5: // '\005'
                setState(6);
                // State 5 lasts a single tick. It sets a countdown of 25 plus Battle.randomRange(0,
                // 8) and places a child 50 px above.
                counter = 25 + Battle.randomRange(0, 8);
                spawnChild(3, 3, 44, 302);
                target.posX = posX;
                target.posY = posY - 50;
                break;

            case 6: // '\006'
                if (--counter < 0) {
                    target = null;
                    setState(7);
                }
                break;

            case 7: // '\007'
                actor = Battle.findActor(linkId);
                // The linked actor's timer acts as a shared one-shot guard: the first overlap
                // while it is 0 or less sets it to 1 and hits the player once.
                if (actor != null && actor.timer <= 0 && rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    actor.timer = 1;
                    Battle.playerActor.handleAction(4, 0, 0, this);
                }
                // If the hit above moved this actor out of state 7, the counter counts down to
                // removal instead of waiting for the animation.
                if (state == 7) {
                    if (checkFinished()) {
                        setState(8);
                        // State 8 lingers: from counter 5 the pre-decrement reaches -1 and removes
                        // the actor on the sixth tick.
                        counter = 5;
                    }
                } else if (--counter < 0)
                    Battle.removeActor(this);
                break;

            case 8: // '\b'
                if (--counter < 0) {
                    Battle.removeActor(this);
                }
                break;
            }
            break;

        case 48: // '0'
            switch (state) {
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                nudgeOther(inVehicle);
                // State 1 settles in 3 and state 2 settles in 0. Only triggerChildren starts these
                // transitions, from 0 to 1 and from 3 to 2.
                if (checkFinished())
                    if (state == 2)
                        setState(0);
                    else if (state == 1)
                        setState(3);
                break;
            }
            break;
        case 44:
        case 46:
        default:
            break;
        }
    }

    /**
     * Makes this actor a platform for the controlled actor: it can be stood on, hung from its top
     * edge, or blocks body contact. Callers such as updateMotion set this actor's velocity first,
     * so the rider gets this tick's motion.
     */
    final void updateCollision() {
        Actor at1 = Battle.playerActor;
        if (inVehicle)
            at1 = Battle.secondaryActor;
        // While the player already hangs (27 or 29, or 19 in vehicle mode), it is only carried
        // when latched and facing toward this actor's posX.
        if ((!inVehicle && (at1.state == 27 || at1.state == 29)) || (inVehicle && at1.state == 19)) {
            if (isLatched && (((!at1.facingLeft) && at1.posX < posX) || (at1.facingLeft && at1.posX > posX))) {
                at1.velocityX += velocityX;
                at1.velocityY = velocityY;
                at1.posY = bounds[1] + 1;
            }
            return;
        }
        getScreenBounds();
        at1.getScreenBounds();
        if (!isLatched) {
            // i: standing on top, j: grabbing the edge, k: plain body contact
            int i = 0, j = 0, k = 0;
            // A 24-px strip at the rider's feet. Standing needs this actor's top edge inside it.
            // For example, a rider bottom of 200 gives 176..200, so a top edge of 190 lands.
            int[] is2 = new int[4];
            is2[0] = at1.bounds[0];
            is2[1] = at1.bounds[3] - 24;
            is2[2] = at1.bounds[2];
            is2[3] = at1.bounds[3];
            if (rectsOverlap(is2, bounds) && bounds[1] >= is2[1] && bounds[1] <= is2[3])
                i = 1;
            if (i == 0) {
                // The rider's box widened by 12 px on each side and raised by 20 px. A grab needs
                // the top edge inside it, the rider to be moving or in a solid or wall state, and
                // the rider facing this actor from outside its x range.
                int[] is3 = new int[4];
                is3[0] = at1.bounds[0] - 12;
                is3[1] = at1.bounds[1] - 20;
                is3[2] = at1.bounds[2] + 12;
                is3[3] = at1.bounds[3] - 20;
                if (((at1.velocityX != 0) || (!inVehicle && isSolidKind(at1.state)) || (inVehicle && isWallState(at1.state))) && rectsOverlap(is3, bounds) && bounds[1] >= is3[1]
                        && bounds[1] <= is3[3] && ((!at1.facingLeft && at1.posX < bounds[0]) || (at1.facingLeft && at1.posX > bounds[2])))
                    j = 1;
            }
            if (i == 0 && j == 0 && rectsOverlap(at1.bounds, bounds))
                k = 1;
            if (i != 0) {
                // A landing or grab is abandoned for this tick when the rider is solid, its
                // fall-damage check passes and its cooldown has run out.
                if (at1.isSolidState() && at1.checkFallDamage() && at1.cooldown <= 0)
                    return;
                isLatched = true;
                at1.platform = this;
                // The landing state is set only while airborne. In vehicle mode it is set only
                // while falling or level, so a rising vehicle passes up through.
                if (at1.velocityY != 0)
                    if (inVehicle) {
                        if (at1.velocityY >= 0)
                            at1.setState(11);
                    } else
                        at1.setState(26);
                at1.posY = bounds[1] + 1;
                at1.velocityX += velocityX;
                at1.velocityY = velocityY;
            } else if (j != 0) {
                if (at1.isSolidState() && at1.checkFallDamage() && at1.cooldown <= 0)
                    return;
                isLatched = true;
                at1.platform = this;
                if (inVehicle)
                    at1.setState(19);
                else
                    at1.setState(27);
                // A hanging rider snaps to the near edge (the right edge when facing left), takes
                // this actor's x velocity and loses its own acceleration.
                if (at1.facingLeft)
                    at1.posX = bounds[2];
                else
                    at1.posX = bounds[0];
                at1.posY = bounds[1];
                at1.accelX = 0;
                at1.accelY = 0;
                at1.velocityX = velocityX;
                at1.velocityY = 0;
            } else if (k != 0)
                if (velocityY <= 0) {
                    at1.velocityY = 0;
                    at1.posY = bounds[3] + (at1.posY - at1.bounds[1]) + 1;
                } else if (!at1.facingLeft && velocityX > 0) {
                    at1.posX = bounds[0] - (at1.bounds[0] - at1.posX) - 1;
                    at1.accelX = 0;
                    at1.velocityX = 0;
                } else if (at1.facingLeft && velocityX < 0) {
                    at1.posX = bounds[2] + (at1.posX - at1.bounds[0]) + 1;
                    at1.accelX = 0;
                    at1.velocityX = 0;
                }
            if (isLatched)
                return;
        } else {
            // A latched rider stays on while overlapping, except for a vehicle in state 28 that is
            // still rising.
            if (rectsOverlap(at1.bounds, bounds) && (!inVehicle || at1.state != 28 || at1.velocityY > 0)) {
                if (at1.platform == null) {
                    at1.platform = this;
                    if (at1.velocityY > 0)
                        if (inVehicle)
                            at1.setState(11);
                        else
                            at1.setState(26);
                }
                if (!inVehicle && at1.state == 24)
                    at1.setState(26);
                at1.posY = bounds[1] + 1;
                // Chooses between adding this actor's x velocity to the rider's own and replacing
                // it, based on isVisible.
                if (!isVisible())
                    at1.velocityX += velocityX;
                else
                    at1.velocityX = velocityX;
                at1.velocityY = velocityY;
            } else {
                // Unlatches and clears platform only if it still points here, so another platform
                // that took the rider is left alone.
                isLatched = false;
                if (at1.platform == this) {
                    at1.platform = null;
                }
                return;
            }
        }
    }

    /**
     * Moves back and forth between bonus (the low limit) and maxX (the high limit) at speed
     * anchor. mode2 0 and 2 move on x, and 1 and 3 move on y. For mode2 2 and 3, mode is switched
     * on only while the player is in attackBounds, within the vertical range and not in state 29.
     * updateCollision runs last so a rider gets this tick's velocity.
     */
    final void updateMotion() {
        getScreenBounds();
        if (mode2 == 2 || mode2 == 3)
            if (rectsOverlap(Battle.playerActor.bounds, attackBounds) && Battle.playerActor.posY >= bounds[1] && Battle.playerActor.posY <= bounds[3] && Battle.playerActor.state != 29)
                mode = 1;
            else
                mode = 0;
        if (mode != 0) {
            if (mode2 == 0 || mode2 == 2) {
                velocityX = anchor;
                // At a limit the mover pauses counter ticks and then reverses. For example, anchor
                // 256, maxX 300 and counter 10 give ten ticks at 0 velocity once posX >= 300, then
                // anchor -256 on the eleventh, because velocityX is reset from anchor on every
                // tick.
                if (velocityX < 0 && posX <= bonus || velocityX > 0 && posX >= maxX || velocityX == 0 && counter2 > 0)
                    if (counter2 < counter) {
                        counter2++;
                        velocityX = 0;
                    } else {
                        counter2 = 0;
                        anchor *= -1;
                        velocityX = anchor;
                    }
            } else {
                velocityY = anchor;
                if (velocityY < 0 && posY <= bonus || velocityY > 0 && posY >= maxX || velocityY == 0 && counter2 > 0)
                    if (counter2 < counter) {
                        counter2++;
                        velocityY = 0;
                    } else {
                        counter2 = 0;
                        anchor *= -1;
                        velocityY = anchor;
                    }
            }
            setState(1);
        } else {
            velocityX = 0;
            velocityY = 0;
            setState(0);
        }
        updateCollision();
    }

    /**
     * Cycles through 0 (closed: writes tile 20 across three tiles), 3 (animation), 1 (open: clears
     * those tiles to 0) and 2 (animation), then back to 0. Each closed or open phase lasts bonus
     * or maxX ticks while mode is on.
     */
    final void updateOscillation() {
        switch (state) {
        case 0: // '\0'
            // counter2 records which phase has already written its tiles, so tiles change once per
            // phase. The animation states reset it to 0.
            if (counter2 != 1) {
                counter2 = 1;
                for (int i = posX / 24 - 1; i <= posX / 24 + 1; i++)
                    Battle.setTileNoUndo(i, posY / 24, 20);
            }
            if (mode != 0) {
                counter++;
                // A negative limit keeps counter at limit - 1, so it never exceeds the limit and
                // the phase holds forever. For example, bonus -1 gives counter -2.
                if (bonus < 0)
                    counter = bonus - 1;
                // Counting starts from 0, so a limit of 60 moves on during the 61st tick.
                if (counter > bonus) {
                    counter = 0;
                    setState(3);
                    return;
                }
            }
            break;

        case 1: // '\001'
            if (counter2 != 2) {
                counter2 = 2;
                for (int i = posX / 24 - 1; i <= posX / 24 + 1; i++)
                    Battle.setTileNoUndo(i, posY / 24, 0);
                // Opening launches the player if it is hanging (state 27) while this actor is
                // visible, since the tiles it held on to are now cleared.
                if (isVisible() && Battle.playerActor.state == 27)
                    Battle.playerActor.launch(0);
            }
            if (mode != 0) {
                counter++;
                if (maxX < 0)
                    counter = maxX - 1;
                if (counter > maxX) {
                    counter = 0;
                    setState(2);
                    return;
                }
            }
            break;

        case 2: // '\002'
            if (checkFinished()) {
                counter = 0;
                counter2 = 0;
                setState(0);
                return;
            }
            break;

        case 3: // '\003'
            if (checkFinished()) {
                counter = 0;
                counter2 = 0;
                setState(1);
            }
            break;
        }
    }

    /**
     * Only type 25 acts, as a single-use switch. In state 0 or 1 it waits for tryAttachPlayer,
     * then plays state 2 or 3 with a matching player animation. When that ends it fires every
     * linked id in boundsBackup and sets mode to 1, which makes tryAttachPlayer refuse from then
     * on.
     */
    final void triggerChildren() {
        if (type != 25)
            return;
        switch (state) {
        case 0: // '\0'
        case 1: // '\001'
            if (tryAttachPlayer()) {
                if (state == 1) {
                    setState(2);
                    if (inVehicle)
                        Battle.secondaryActor.setState(30);
                    else
                        Battle.playerActor.setState(103);
                } else {
                    setState(3);
                    if (inVehicle)
                        Battle.secondaryActor.setState(31);
                    else
                        Battle.playerActor.setState(104);
                }
                break;
            }
            return;

        case 2: // '\002'
        case 3: // '\003'
            if (checkFinished()) {
                if (state == 2)
                    setState(0);
                else
                    setState(1);
                // Fires up to eight links: type 19 goes from 0 to 1 or 5 to 6, type 48 from 0 to 1
                // or 3 to 2, type 37 clears all camera limits, and any other type toggles mode,
                // which starts or stops updateMotion and updateOscillation movers.
                for (int i = 0; i < 8; i++)
                    if (boundsBackup != null && boundsBackup[i] != -1) {
                        Actor actor;
                        if ((actor = Battle.findActor(boundsBackup[i])) != null) {
                            switch (actor.type) {
                            case 19: // '\023'
                                switch (actor.state) {
                                case 0: // '\0'
                                    actor.setState(1);
                                    break;

                                case 5: // '\005'
                                    actor.setState(6);
                                    break;
                                }
                                break;

                            case 48: // '0'
                                switch (actor.state) {
                                case 0: // '\0'
                                    actor.setState(1);
                                    break;

                                case 3: // '\003'
                                    actor.setState(2);
                                    break;
                                }
                                break;

                            case 37: // '%'
                                boundsEnabled = false;
                                Battle.camMinX = 0;
                                Battle.camMaxX = 0;
                                Battle.camMinY = 0;
                                Battle.camMaxY = 0;
                                actor.counter = -1;
                                break;

                            default:
                                if (actor.mode == 0)
                                    actor.mode = 1;
                                else
                                    actor.mode = 0;
                                break;
                            }
                        } else if (counter >= 0) {
                            // An id that is not found is passed to triggerTarget with this
                            // counter. Setting counter to -1 means only the first such id, on the
                            // first firing, gets through.
                            triggerTarget(boundsBackup[i], counter);
                            counter = -1;
                        }
                    }
                mode = 1;
                break;
            }
            break;
        }
    }

    /**
     * Returns true only on the press of input 65568 while the controlled actor overlaps, is
     * active2 or standing on a platform, is not already attached here, and flag 0x100 is clear. It
     * then attaches that actor 29 px left of posX, facing right.
     */
    final boolean tryAttachPlayer() {
        if (mode == 1)
            return false;
        if (state == 1)
            return false;
        Actor au1;
        if (inVehicle)
            au1 = Battle.secondaryActor;
        else
            au1 = Battle.playerActor;
        if (rectsOverlap(au1.bounds, bounds) && (au1.active2 || au1.platform != null)) {
            if (au1.partner != this && (flags & 0x100) == 0) {
                if (Battle.pressedInput(65568)) {
                    blinded = false;
                    au1.setAttached(this);
                    Battle.clearInput();
                    au1.facingLeft = false;
                    au1.posX = posX - 29;
                    return true;
                }
                // blinded stays true exactly while attaching is possible but the input has not
                // been pressed, and it is cleared otherwise.
                blinded = true;
            }
        } else {
            blinded = false;
            // Leaving the rectangle detaches the actor only if it is attached to this one.
            if (au1.partner == this)
                au1.setAttached(null);
        }
        return false;
    }

    /**
     * getScreenBounds returning null skips the whole update. The actor follows its partner when
     * touched, or otherwise the player, and removes itself once contact ends.
     */
    private void updateAttack() {
        int[] is = getScreenBounds();
        facingLeft = false;
        if (is == null)
            return;
        if (partner == null && linkId != -1)
            partner = Battle.findActor(linkId);
        Actor actor, actor1;
        if (inVehicle)
            actor = Battle.secondaryActor;
        else
            actor = Battle.playerActor;
        actor1 = actor;
        if (partner != null)
            actor1 = partner;
        if (inVehicle && (Battle.secondaryActor.state == 28 || Battle.secondaryActor.state == 2))
            return;
        if (rectsOverlap(actor1.bounds, is)) {
            if (partner != null) {
                posX = partner.posX;
                posY = partner.posY - 80;
                // Sits 80 px above the partner, shifted 30 px ahead while the player is in a
                // launch state, which matches where handleInteraction places the player's child.
                // Any such child is released.
                if (partner == Battle.playerActor && (Battle.playerActor.state == 55 || Battle.playerActor.state == 77 || Battle.playerActor.state == 78 || Battle.playerActor.state == 79 || Battle.playerActor.state == 80
                        || Battle.playerActor.state == 81))
                    posX += Battle.playerActor.facingLeft ? -30 : 30;
                if (partner.target != null)
                    partner.releaseChild();
            }
            counter = 1;
            // -129 is ~0x80, so this clears flag 0x80. counter = 1 marks that contact has
            // happened.
            flags &= -129;
            // mode2 1 copies the screen rectangle into bounds once and then becomes 0, so the copy
            // is not repeated.
            if (mode2 == 1) {
                bounds[0] = is[0];
                bounds[1] = is[1];
                bounds[2] = is[2];
                bounds[3] = is[3];
                mode2 = 0;
            }
        }
        // After contact, losing the overlap detaches and removes the actor, except in mode2 2.
        if (counter == 1 && !rectsOverlap(actor1.bounds, is) && mode2 != 2) {
            setAttached(null);
            Battle.removeActor(this);
        }
    }

    /**
     * In states 2 to 4, a player in a launch state touching attackBounds either flies to the point
     * recorded by handleInteraction or is held in state 123. Which one depends on backPressed.
     * typeId 14 also prints both rectangles when they meet.
     */
    private void updateAttackStage() {
        switch (state) {
        case 4: // '\004'
        case 3: // '\003'
        case 2: // '\002'
            if (typeId == 14 && rectsOverlap(Battle.playerActor.bounds, attackBounds)) {
                printRect("cGame.s_assassin._rect,", Battle.playerActor.bounds);
                printRect("_rectAtt,", attackBounds);
            }
            if (Battle.playerActor.state == 55 || Battle.playerActor.state == 77 || Battle.playerActor.state == 78 || Battle.playerActor.state == 79 || Battle.playerActor.state == 80 || Battle.playerActor.state == 81)
                if (rectsOverlap(Battle.playerActor.bounds, attackBounds))
                    if (backPressed) {
                        if (cameraX == 0 && cameraY == 0) {
                            Battle.playerActor.setState(18);
                            // With no recorded point, the player drops into state 18 at 2048
                            // px/256 per tick, heading right when this actor faces left and left
                            // otherwise.
                            Battle.playerActor.velocityX = facingLeft ? 2048 : -2048;
                        } else {
                            // Velocities are in 1/256 px, so (delta << 8) / 14 covers the distance
                            // in 14 ticks. For example, cameraX 400 and posX 330 give 70 * 256 /
                            // 14 = 1280 per tick.
                            Battle.playerActor.velocityX = (cameraX - Battle.playerActor.posX - (facingLeft ? 0 : 0) << 8) / 14;
                            Battle.playerActor.velocityY = (cameraY - Battle.playerActor.posY - 0 << 8) / 14;
                            Battle.playerActor.setState(56);
                        }
                    } else {
                        Battle.playerActor.velocityX = 0;
                        Battle.playerActor.velocityY = 0;
                        // Holds the player still in state 123 with timer 0 and counter 30.
                        // handleInteraction's state 30 keeps that state's child in place.
                        Battle.playerActor.setState(123);
                        Battle.playerActor.timer = 0;
                        Battle.playerActor.counter = 30;
                    }
            break;
        }
    }

    /** Trigger zones chosen by counter: camera offsets and camera limits. */
    private void applyTrigger() {
        // While inVehicle the zones react to the secondary actor instead of the player.
        Actor ref = inVehicle ? Battle.secondaryActor : Battle.playerActor;
        // Values with no case, including -1, do nothing, so setting counter to -1 switches a zone
        // off for good.
        switch (counter) {
            default:
                break;

            case 0:
                if (Actor.rectsOverlap(ref.bounds, bounds)) {
                    // Cases 0 and 3 pin the camera to this zone's own position and cases 4 and 5
                    // to the reference actor's position, each minus bonus; for example posX 500
                    // with bonus 120 gives camForceX 380.
                    Battle.camForceX = posX - bonus;
                }
                break;

            case 3:
                if (Actor.rectsOverlap(ref.bounds, bounds)) {
                    Battle.camForceY = posY - bonus;
                }
                break;

            case 4:
                if (Actor.rectsOverlap(ref.bounds, bounds)) {
                    Battle.camForceX = ref.posX - bonus;
                }
                break;

            case 5:
                if (Actor.rectsOverlap(ref.bounds, bounds)) {
                    Battle.camForceY = ref.posY - bonus;
                }
                break;

            case 1:
                if (Actor.rectsOverlap(Battle.viewRect, bounds)) {
                    // The horizontal limits apply only when the zone sticks out past the view on
                    // both the left and the right.
                    if (bounds[0] < Battle.viewRect[0] && bounds[2] > Battle.viewRect[2]) {
                        Battle.camMinX = bounds[0];
                        Battle.camMaxX = bounds[2];
                        boundsEnabled = true;
                        lives = bounds[0];
                        coins = bounds[2];
                    }
                }
                break;

            case 6:
            case 7:
                // In a vehicle, the first touch of the view turns case 6 into case 7, so that
                // later, outside the vehicle, case 7 knows the limits were applied and must be
                // undone.
                if (inVehicle) {
                    if (Actor.rectsOverlap(Battle.viewRect, bounds)) {
                        counter = 7;
                        Battle.camMinX = bounds[0];
                        Battle.camMaxX = bounds[2];
                        Battle.camMinY = bounds[1];
                        Battle.camMaxY = bounds[3];
                        // Keeps the vertical range at least 320 tall: camMinY 100 and camMaxY 300
                        // become 100 and 420.
                        if (Battle.camMaxY - Battle.camMinY < 320) {
                            Battle.camMaxY = Battle.camMinY + 320;
                        }
                        boundsEnabled = true;
                        lives = bounds[0];
                        coins = bounds[2];
                        minY = bounds[1];
                        lastTargetX = bounds[3];
                    }
                    break;
                }

                // Outside the vehicle, a zone still in case 6 was never entered and does nothing;
                // an entered zone clears every camera limit and both flag bits once.
                if (counter == 7) {
                    flags &= ~32;
                    flags &= ~128;
                    Actor.boundsEnabled = false;
                    Battle.camMinX = 0;
                    Battle.camMaxX = 0;
                    Battle.camMinY = 0;
                    Battle.camMaxY = 0;
                    counter = -1;
                }
                break;
        }
    }

    /**
     * Pickup behaviour: state 1 waits for its animation to finish, state 2 reacts at once, and
     * both snap onto the player on contact and move to state 3. Once the state 3 animation
     * finishes, the stage number advances and the actor removes itself.
     */
    private void updateState() {
        switch (state) {

            default:
                break;

            case 0:
                break;

            case 1:
                if (!checkFinished()) {
                    break;
                }

                // After the animation has finished, timer counts down each tick but never drops
                // below 1.
                timer--;
                if (timer < 1) {
                    timer = 1;
                }

                if (Actor.rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    velocityY = 0;
                    velocityX = 0;
                    // Centres the pickup on the player's body rect: bounds [10,20,30,60] put it at
                    // (20,40).
                    posX = (Battle.playerActor.bounds[0] + Battle.playerActor.bounds[2]) / 2;
                    posY = (Battle.playerActor.bounds[1] + Battle.playerActor.bounds[3]) / 2;
                    animId = 200;
                    setState(3);
                }
                break;

            case 2:
                if (Actor.rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    velocityY = 0;
                    velocityX = 0;
                    posX = (Battle.playerActor.bounds[0] + Battle.playerActor.bounds[2]) / 2;
                    posY = (Battle.playerActor.bounds[1] + Battle.playerActor.bounds[3]) / 2;
                    animId = 200;
                    setState(3);
                }
                break;

            case 3:
                if (!checkFinished()) {
                    break;
                }

                animId = 3;
                Battle.clearInput();
                Battle.unitLevel++;
                // Sets bit mode2 of hudFlags; mode2 3 sets the value 8.
                Battle.unitRank |= 1 << mode2;

                // The battle state change, removal of this actor and tutorial update happen only
                // after the input is cleared and the stage counter is raised.
                Battle.setState(17);
                Battle.removeActor(this);
                Battle.shopActor.setState(0 + Battle.shopStep);

                break;
        }
    }

    /**
     * For types 36, 37 and 9, and types 34 and 35 outside the listed states, the stored array is
     * returned unchanged, with no recomputation or offset. All other types rebuild the rects every
     * call and return the shared bounds array, which the next call overwrites.
     */
    public final int[] getScreenBounds() {
        if (type == 36) {
            return bounds;
        }

        if (type == 35) {
            if (state != 20 && state != 21) {
                return bounds;
            }
        }

        if (type == 34) {
            if (state != 8 && state != 16) {
                return bounds;
            }
        }

        if (type == 37) {
            return bounds;
        }

        if (type == 9) {
            return bounds;
        }

        // type 3 keeps its rect; with mode2 1 a copy offset by the position is returned
        if (type == 3) {
            if (mode2 == 1 && bounds != null) {
                // A new array is built so that the stored, position-relative rect is left
                // unchanged.
                int[] box = new int[4];
                box[0] = bounds[0] + posX;
                box[1] = bounds[1] + posY;
                box[2] = bounds[2] + posX;
                box[3] = bounds[3] + posY;
                return box;
            }
            return bounds;
        }

        dirty = false;

        // The three arrays are allocated together, so attackBounds and boundsEdge exist whenever
        // bounds was allocated here.
        if (bounds == null) {
            bounds = new int[4];
            attackBounds = new int[4];
            boundsEdge = new int[4];
        }

        if (animations != null) {
            // Source priority: per-entry bounds when frameTick is non-negative, otherwise the cell
            // size for a non-negative state, otherwise cell bounds for a non-negative stepCount.
            if (frameTick >= 0) {
                animations.computeEntryBounds(bounds, state, stepCount, 0, flags, 0, 0);
            } else if (state >= 0) {
                animations.fillCellSize(bounds, state, flags);
            } else if (stepCount >= 0) {
                animations.computeCellBounds(bounds, stepCount, 0, flags, 0, 0);
            }

            if (frameTick >= 0) {
                animations.computeEntryBounds(attackBounds, state, stepCount, 1, flags, 0, 0);
            } else {
                animations.computeCellBounds(attackBounds, state, 1, flags, 0, 0);
            }

            // For type 12 with a typeId, outside states 6 and 7, the body is stretched down to
            // twice its bottom and the attack rect becomes a 10-pixel strip starting there; a
            // bottom of 15 gives a body bottom of 30 and an attack strip from 30 to 40.
            if (type == 12 && typeId != -1 && state != 7 && state != 6) {
                if (state != 0 && state != 1) {
                    attackBounds[0] = bounds[0];
                    attackBounds[1] = bounds[3] * 2 + 0;
                    attackBounds[2] = bounds[2];
                    attackBounds[3] = attackBounds[1] + 10;
                    bounds[3] = bounds[3] * 2;
                } else {
                    attackBounds[0] = bounds[0];
                    attackBounds[1] = bounds[3] * 2;
                    attackBounds[2] = bounds[2];
                    attackBounds[3] = attackBounds[1] + 10;
                    bounds[3] = bounds[3] * 2;
                }

                boundsEdge[0] = bounds[0];
                boundsEdge[1] = bounds[1];
                boundsEdge[2] = bounds[2];
                boundsEdge[3] = bounds[3];

            } else if (frameTick >= 0) {
                for (int i = 0; i < 4; i++)
                    boundsEdge[i] = bounds[i];
                // An animation that yields an all-zero box gets a default edge box of -20,-60 to
                // 20,10, so isVisible still has an area to test.
                if (boundsEdge[0] == 0 && boundsEdge[1] == 0 && boundsEdge[2] == 0 && boundsEdge[3] == 0) {
                    boundsEdge[0] = -20;
                    boundsEdge[1] = -60;
                    boundsEdge[2] = 20;
                    boundsEdge[3] = 10;
                }
            } else {
                for (int i = 0; i < 4; i++)
                    boundsEdge[i] = bounds[i];
                if (boundsEdge[0] == 0 && boundsEdge[1] == 0 && boundsEdge[2] == 0 && boundsEdge[3] == 0) {
                    boundsEdge[0] = -20;
                    boundsEdge[1] = -60;
                    boundsEdge[2] = 20;
                    boundsEdge[3] = 10;
                }
            }
        }

        // Converts all three animation-relative rects to world coordinates by adding the position.
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;

        attackBounds[0] += posX;
        attackBounds[1] += posY;
        attackBounds[2] += posX;
        attackBounds[3] += posY;

        boundsEdge[0] += posX;
        boundsEdge[1] += posY;
        boundsEdge[2] += posX;
        boundsEdge[3] += posY;

        return bounds;
    }

    /**
     * Prints the four edges on separate labelled lines; any exception, such as a null or short
     * array, is swallowed.
     */
    static final void printRect(String label, int[] box) {
        try {
            System.out.println(label + " LEFT: " + box[0]);
            System.out.println(label + " TOP: " + box[1]);
            System.out.println(label + " Right: " + box[2]);
            System.out.println(label + " BOTTOM: " + box[3]);
        } catch (Exception ex) {
        }
    }

    /**
     * Edges are inclusive, so rects that only touch count as overlapping: [0,0,10,10] and
     * [10,0,20,10] overlap. Because the catch returns false, a null or too-short array means no
     * overlap.
     */
    static final boolean rectsOverlap(int[] rect1, int[] rect2) {
        try {
            // Any one axis on which the rects are separated rules out overlap.
            if (rect1[0] > rect2[2])
                return false;
            if (rect1[2] < rect2[0])
                return false;
            if (rect1[1] > rect2[3])
                return false;
            if (rect1[3] < rect2[1])
                return false;

            // an empty (point) rect never overlaps
            if (rect1[0] == rect1[2] && rect1[1] == rect1[3])
                return false;
            if (rect2[0] == rect2[2] && rect2[1] == rect2[3])
                return false;

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Inclusive on all four edges; unlike rectsOverlap, a null rect throws here.
     */
    static final boolean pointInRect(int x, int y, int[] rect) {
        if (x < rect[0])
            return false;
        if (x > rect[2])
            return false;
        if (y < rect[1])
            return false;
        if (y > rect[3])
            return false;
        return true;
    }

    public final boolean isVisible() {
        // dx and dy are the absolute offsets from the camera position plus 120 and 136.
        int dx = posX - (Battle.camX + 120);
        int dy = posY - (Battle.camY + 136);
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        // Integer division turns the offsets into whole steps: dx 250 and dy 100 give 2 + 0 = 2,
        // which is beyond the default maxDist of 1.
        dist = (dx / 120) + (dy / 136);
        if (dist > maxDist && type != 9)
            return false;

        // Refreshes boundsEdge and bounds before the overlap tests below.
        getScreenBounds();

        // Type 3 counts as visible only while it touches the player, or the secondary actor while
        // inVehicle, not merely while it is on screen.
        if (type == 3) {
            if (bounds == null)
                return true;
            if (inVehicle && (Battle.secondaryActor.state == 28 || Battle.secondaryActor.state == 2))
                return false;

            // In state 0 this also removes the actor when the secondary actor is in states 32 to
            // 37.
            if (inVehicle && state == 0 && Battle.secondaryActor.state >= 32 && Battle.secondaryActor.state <= 37) {
                Battle.removeActor(this);
                return false;
            }
            int[] kr = inVehicle ? Battle.secondaryActor.bounds : Battle.playerActor.bounds;
            return Actor.rectsOverlap(kr, bounds);
        }

        return Actor.rectsOverlap(Battle.viewRect, boundsEdge);
    }

    /** Chain of linked pieces: grows piece by piece, then locks into place and carries the player. */
    final void updateChain() {
        // Each chain piece runs this every tick; mode moves from dormant (0) to growing (1),
        // locking (3) and climbable (4).
        if (mode == 0) {
            if (Actor.lastActor != null) {
                if (Actor.pointInRect(Actor.lastActor.posX, Actor.lastActor.posY, bounds)) {
                    mode = 1;
                    flags |= 16;
                    lastActor = null;
                }
            }
        } else if (mode == 1) {
            frozen = true;

            switch (this.state) {
                // The first growth step turns this piece into the head and spawns two pieces: a
                // middle piece in state 3 and a tail piece in state 5.
                case 0: {
                    if (!checkFinished() && mode2 != 1) {
                        break;
                    }
                    setState(4);
                    mode = 2;
                    this.above = this;
                    getScreenBounds();
                    createChild(49, 39, 3, 99);
                    held.flags = flags;
                    held.counter = counter;
                    held.counter2 = counter2 + 1;
                    held.timer = timer;
                    // timer is the growth direction: 0 up, 1 right, 2 down, 3 left; each new piece
                    // is offset by this piece's size, so a head 24 wide growing right puts the
                    // first piece at posX + 24.
                    switch (timer) {
                        case 0:
                            held.posX = posX;
                            held.posY = posY - (bounds[3] - bounds[1]);
                            break;
                        case 1:
                            held.posX = posX + (bounds[2] - bounds[0]);
                            held.posY = posY;
                            break;
                        case 2:
                            held.posX = posX;
                            held.posY = posY + (bounds[3] - bounds[1]) - 1;
                            break;
                        case 3:
                            held.posX = posX - (bounds[2] - bounds[0]);
                            held.posY = posY;
                            break;
                    }
                    held.facingLeft = facingLeft;
                    held.mode = 1;
                    Battle.addActor(held);
                    // Read after the first piece is positioned and added, so the tail can be
                    // offset by the sizes of both the head and the first piece.
                    int[] firstBounds = held.getScreenBounds();
                    Actor firstPiece = held;
                    held.above = this;
                    below = held;
                    held = null;

                    createChild(49, 39, 5, 99);
                    held.flags = flags;
                    held.counter = counter;
                    held.counter2 = counter2 + 2;
                    held.timer = timer;
                    switch (timer) {
                        case 0:
                            held.posX = posX;
                            held.posY = posY - (bounds[3] - bounds[1]) - (firstBounds[3] - firstBounds[1]);
                            break;
                        case 1:
                            held.posX = posX + (bounds[2] - bounds[0]) + (firstBounds[2] - firstBounds[0]);
                            held.posY = posY;
                            break;
                        case 2:
                            held.posX = posX;
                            held.posY = posY + (bounds[3] - bounds[1]) + (firstBounds[3] - firstBounds[1]) - 1;
                            break;
                        case 3:
                            held.posX = posX - (bounds[2] - bounds[0]) - (firstBounds[2] - firstBounds[0]);
                            held.posY = posY;
                            break;
                    }
                    held.facingLeft = facingLeft;
                    held.mode = 2;
                    Battle.addActor(held);
                    held.above = this;
                    held.below = null;
                    firstPiece.below = held;
                    held = null;
                    break;
                }

                case 1:
                case 2:
                case 3: {
                    // Growth continues once the animation finishes, or at once when the head's
                    // mode2 is 1.
                    if (!checkFinished() && this.above.mode2 != 1) {
                        break;
                    }
                    Actor currentActor = this;

                    while (true) {
                        currentActor.mode = 2;
                        // counter2 is the piece index and counter the target length; reaching it
                        // switches the head to mode 3, so the chain locks on the head's next
                        // update.
                        if (currentActor.counter2 >= currentActor.counter) {
                            this.above.mode = 3;
                            held = null;
                            break;
                        }
                        currentActor.getScreenBounds();
                        // Piece animation states cycle 3, 2, 1 by index: counter2 4 gives state 2.
                        createChild(49, 39, 3 - currentActor.counter2 % 3, 99);
                        held.flags = currentActor.flags;
                        held.counter = currentActor.counter;
                        held.counter2 = currentActor.counter2 + 1;
                        held.timer = currentActor.timer;

                        held.getScreenBounds();
                        switch (timer) {
                            case 0:
                                held.posX = currentActor.posX;
                                held.posY = currentActor.posY - (currentActor.bounds[3] - currentActor.bounds[1]);
                                // The new piece goes in after the current one, so the piece that
                                // was next is pushed one piece-length further out to make room.
                                currentActor.below.posY -= held.bounds[3] - held.bounds[1];
                                break;
                            case 1:
                                held.posX = currentActor.posX + (currentActor.bounds[2] - currentActor.bounds[0]);
                                held.posY = currentActor.posY;
                                currentActor.below.posX += held.bounds[2] - held.bounds[0];
                                break;
                            case 2:
                                held.posX = currentActor.posX;
                                held.posY = currentActor.posY + (currentActor.bounds[3] - currentActor.bounds[1]);
                                currentActor.below.posY += held.bounds[3] - held.bounds[1];
                                break;
                            case 3:
                                held.posX = currentActor.posX - (currentActor.bounds[2] - currentActor.bounds[0]);
                                held.posY = currentActor.posY;
                                currentActor.below.posX -= held.bounds[2] - held.bounds[0];
                                break;
                        }

                        held.facingLeft = currentActor.facingLeft;
                        held.mode = 1;
                        Battle.addActor(held);
                        held.above = currentActor.above;
                        held.below = currentActor.below;
                        currentActor.below = held;
                        // The loop keeps growing from the new piece while the current piece is off
                        // screen or the head's mode2 is 1, so several pieces can be added in one
                        // tick.
                        if (currentActor.isVisible() == false || currentActor.above.mode2 == 1) {
                            // keep growing from the new piece
                            currentActor = held;
                            held = null;
                            continue;
                        }
                        held = null;
                        break;
                    }
                    break;
                }

                case 11:
                    setState(0);
                    break;

                default:
                    break;
            }
        } else if (mode == 3) {
            // Walks from this piece along below to the tail, switching each piece to its locked
            // state (state + 5) and climbable mode.
            Actor ref = this;
            while (ref != null) {
                ref.flags &= ~16;
                ref.mode = 4;
                ref.setState(ref.state + 5);

                // Only pieces that reach state 12 or more write solid tile 34 under their bottom
                // row, using 24-pixel tiles: a rect from x 50 to 100 covers columns 2 to 4.
                if (ref.state >= 12) {
                    ref.getScreenBounds();

                    int x1 = (ref.bounds[0]) / 24;
                    int x2 = (ref.bounds[2]) / 24;
                    int y = (ref.bounds[3]) / 24;

                    // At the tail, one column is dropped from the right end when timer is 1 and
                    // from the left end otherwise.
                    if (ref.below == null) {
                        if (timer == 1) {
                            x2 -= 1;
                        } else {
                            x1 += 1;
                        }
                    }

                    for (int x = x1; x <= x2; x++) {
                        Battle.setTileUndoable(x, y, 34);
                    }
                }

                ref = ref.below;
            }
            frozen = false;
        } else if (mode == 4) {
            switch (this.state) {
                case 6:
                case 7:
                case 8:
                case 9:
                case 10: {
                    // If the player is already attached to this chain, they are detached as soon
                    // as no piece overlaps them.
                    if (Battle.playerActor.partner == this.above) {
                        boolean stillAbove = false;
                        Actor checkActor = this.above;
                        while (checkActor != null) {
                            checkActor.getScreenBounds();
                            if (Actor.rectsOverlap(checkActor.bounds, Battle.playerActor.bounds)) {
                                stillAbove = true;
                                break;
                            }
                            checkActor = checkActor.below;
                        }
                        if (stillAbove == false)
                            Battle.playerActor.setAttached(null);
                        break;
                    }

                    // Attaching needs the held input or a solid player state, plus overlap with
                    // this piece, and the player must not already be on this chain.
                    if (!Battle.heldInput(16384 + 4) && !Actor.isSolidKind(Battle.playerActor.state)
                            || !Actor.rectsOverlap(bounds, Battle.playerActor.bounds)
                            || Battle.playerActor.partner == this.above) {
                        break;
                    }

                    // For a chain that grew upward, touching the tail piece only lines the player
                    // up beside the chain, without attaching them.
                    if (timer == 0) {
                        Actor ref = this;
                        while (ref.below != null) {
                            ref = ref.below;
                        }

                        ref.getScreenBounds();
                        if (Actor.rectsOverlap(ref.bounds, Battle.playerActor.bounds)) {
                            Battle.playerActor.accelX = 0;
                            Battle.playerActor.velocityX = 0;

                            // The player is placed 8 pixels to the side of the head's centre and
                            // faces it: a head spanning 100 to 124 has centre 112, so a player at
                            // 105 moves to 104 facing right.
                            int centerX = (this.above.bounds[0] + this.above.bounds[2]) / 2;

                            if (centerX >= Battle.playerActor.posX) {
                                Battle.playerActor.facingLeft = false;
                                Battle.playerActor.posX = centerX - 8;
                            } else if (centerX < Battle.playerActor.posX) {
                                Battle.playerActor.facingLeft = true;
                                Battle.playerActor.posX = centerX + 8;
                            }
                            break;
                        }
                    }

                    // try the climbing pose before attaching the player
                    int savedState = Battle.playerActor.state;
                    int savedStep = Battle.playerActor.stepCount;
                    Battle.playerActor.state = 112;
                    Battle.playerActor.stepCount = 0;
                    Battle.playerActor.getScreenBounds();
                    // If the climbing pose does not overlap this piece, the saved state and step
                    // are restored and the player's rects rebuilt, so the test leaves no trace.
                    if (!Actor.rectsOverlap(bounds, Battle.playerActor.bounds)) {
                        Battle.playerActor.state = savedState;
                        Battle.playerActor.stepCount = savedStep;
                        Battle.playerActor.getScreenBounds();
                        break;
                    }
                    Battle.playerActor.setState(112);
                    Battle.playerActor.setAttached(this.above);

                    int centerX = (this.above.bounds[0] + this.above.bounds[2]) / 2;

                    if (centerX >= Battle.playerActor.posX) {
                        Battle.playerActor.facingLeft = false;
                        Battle.playerActor.posX = centerX - 8;
                    } else if (centerX < Battle.playerActor.posX) {
                        Battle.playerActor.facingLeft = true;
                        Battle.playerActor.posX = centerX + 8;
                    }
                    Battle.playerActor.velocityX = 0;
                    Battle.playerActor.accelX = 0;
                    Battle.playerActor.velocityY = 0;
                    Battle.playerActor.accelY = 0;
                    break;
                }

                default:
                    break;
            }
        }

        // Chains with odd timer (left or right) use a second set of states 12 higher; because this
        // runs every tick, states already at 12 or above are left alone.
        if (timer % 2 == 1 && this.state < 12) {
            this.state += 12;
        }
    }

    /**
     * Mode 0 records the partner's cooldown and state; mode 1 then plays them back onto the
     * partner at this actor's position, counter times, before finishing.
     */
    private void followLinked() {
        // The lookup repeats each tick until it succeeds; while no partner is found the method
        // does nothing.
        if (partner == null && linkId != -1) {
            partner = Battle.findActor(linkId);
        }

        if (partner == null)
            return;

        switch (mode) {
            default:
                break;

            case 0:
                cooldown = partner.cooldown;
                counter2 = partner.state;
                partner.flags |= 128;
                break;

            case 1:
                switch (state) {
                    default:
                        break;

                    case 1:
                        nudgeOther(inVehicle);
                        flags &= ~128;
                        if (checkFinished()) {
                            setState(2);
                        }
                        break;

                    case 2:
                        // && binds tighter than ||, so the partner is reset either when replays
                        // remain and it is actionable, or whenever its flag bit 128 is set.
                        if (counter > 0 && partner.isActionable() || (partner.flags & 128) != 0) {
                            partner.flags &= ~128;
                            partner.posX = posX;
                            partner.posY = posY;
                            partner.cooldown = cooldown;
                            partner.setState(counter2);
                            partner.snapToGrid();
                            counter--;
                        }
                        // The actor moves on only once all replays are used and the partner is
                        // actionable, then removes itself when the state 3 animation ends.
                        if (counter <= 0) {
                            if (partner.isActionable() == true) {
                                setState(3);
                            }
                        }
                        break;

                    case 3:
                        if (checkFinished()) {
                            Battle.removeActor(this);
                        }
                        break;
                }
                break;
        }

    }

    final void tickFall() {
        if (state == 5) {
            updateFalling();
        }
    }

    /**
     * A rising hazard: mode2 0 leaves it inert, and it waits while Battle.introTicks is positive.
     * The tick that starts it (mode 0 to 1) only sets flag 16 without moving.
     */
    final void updateFalling() {
        if (mode2 == 0) {
            return;
        } else {
            if (Battle.introTicks > 0)
                return;
            if (mode == 0) {
                mode = 1;
                flags |= 16;
            } else if (mode == 1) {
                // rises faster when far below the player
                int velocity = 2;
                // posY 400 with the player at 250 gives a gap of 150, over 133, so it rises 4 per
                // tick instead of 2.
                if (posY - Battle.playerActor.posY > 133)
                    velocity = 4;
                if (Battle.introTicks <= 0)
                    posY -= velocity;
            }

            getScreenBounds();
            // After a hit, timer holds off the next hit for 6 ticks.
            if (timer <= 0) {
                if (Actor.rectsOverlap(bounds, Battle.playerActor.bounds)) {
                    Battle.playerActor.handleAction(42, 4, 0, this);
                    timer = 6;
                }
            } else {
                timer--;
            }

            // If the player's bottom edge is below this actor's Y, the player is put into state
            // 45.
            if (Battle.playerActor.bounds[3] > posY) {
                Battle.playerActor.setState(45);
            }
        }
    }

    /** Finds a type-29 actor in state 5 and mode 1 and stores it in spawnPoint. */
    static final boolean findFallingTarget()
    {
        // Returns the first match in array order; spawnPoint is cleared when there is none.
        for (int i = 0; i < Battle.actorCount; i++)
        {
            if (Battle.actors[i] == null)
                continue;

            if (Battle.actors[i].type == 29)
            {
                if (Battle.actors[i].state == 5 && Battle.actors[i].mode == 1)
                {
                    spawnPoint = Battle.actors[i];
                    return true;
                }

            }
        }
        spawnPoint = null;
        return false;
    }

    /**
     * Carried-object logic: state 2 waits to be picked up, states 0 and 3 move with the secondary
     * actor or drop according to mode, and state 1 settles onto a type-30 target.
     */
    final void updateAI() {
        switch (state) {
            case 2:
                if (isLeader()) {
                    if (Battle.pressedInput(327712)) {
                        mode = 1;
                        flags |= 16;
                        setState(3);

                        // The secondary actor is turned to face this object.
                        if (Battle.secondaryActor.posX < this.posX) {
                            Battle.secondaryActor.facingLeft = false;
                        } else {
                            Battle.secondaryActor.facingLeft = true;
                        }
                        // Uses the frame count of animation 42 as the step count, so the object's
                        // flight lasts as long as the pickup animation.
                        timer = Battle.secondaryActor.animations.getAnimFrameCount(42);

                        enterAltControls(1);
                        Battle.secondaryActor.setState(42);
                        Actor.bullet = this;
                    }
                } else {
                    // A non-leader leaves the waiting state, so only the leader stays in state 2.
                    setState(0);
                }

                break;

            case 1:
                // mode 5 marks an object that has already settled, so it skips the search.
                if (mode != 5) {
                    for (int i = 0; i < Battle.actorCount; i++) {
                        if (Battle.actors[i] == null)
                            continue;

                        if (Battle.actors[i].type == 30) {
                            if (Battle.actors[i].state == 0) {

                                if (Battle.actors[i].mode == 0) {
                                    Battle.actors[i].getScreenBounds();
                                    if (Actor.rectsOverlap(bounds, Battle.actors[i].bounds)) {
                                        mode = 5;
                                        Battle.actors[i].mode = 5;
                                        int x1 = Battle.actors[i].bounds[0] / 24;
                                        int x2 = Battle.actors[i].bounds[2] / 24;
                                        int y = Battle.actors[i].bounds[3] / 24;
                                        for (int x = x1; x <= x2; x++) {
                                            // Tiles below 12 under the target's bottom row become
                                            // 0x14; tiles of 12 or more, which computeDropTarget
                                            // treats as solid, are kept.
                                            if (Battle.getTile(x, y) < 12) {
                                                Battle.setTileUndoable(x, y, 0x14);
                                            }
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                break;

            case 3:
            case 0:
                if (mode == 0) {
                    if (isLeader()) {
                        setState(2);
                    }
                } else if (mode == 1) // move toward the spot above the secondary actor
                {
                    if (timer > 0) {
                        int dx = Battle.secondaryActor.posX;
                        int dy = Battle.secondaryActor.posY - 50;
                        // Each tick covers the remaining distance divided by the remaining ticks:
                        // 100 away with timer 4 moves 25. Integer truncation can leave a gap,
                        // which mode 2 then closes by snapping.
                        posX += (dx - posX) / timer;
                        posY += (dy - posY) / timer;
                        timer--;
                    } else {
                        mode = 2;
                    }
                } else if (mode == 2) // stay above the secondary actor
                {
                    posX = Battle.secondaryActor.posX;
                    posY = Battle.secondaryActor.posY - 50;
                } else if (mode == 3) // drop toward (bonus, maxX)
                {
                    // The exact match is reached because the timer-expired branch below snaps to
                    // the target.
                    if (posX == bonus && posY == maxX) {
                        if (cargo == null) {
                            mode = 0;
                        } else {
                            mode = 5;
                            cargo.mode = 5;

                            getScreenBounds();
                            int x1 = bounds[0] / 24;
                            int x2 = bounds[2] / 24;
                            int y = bounds[3] / 24;
                            for (int x = x1; x <= x2; x++) {
                                if (Battle.getTile(x, y) < 12) {
                                    Battle.setTileUndoable(x, y, 0x14);
                                }
                            }
                        }
                        // Returns to state 0 with flag 16 cleared; without cargo, mode 0 makes it
                        // eligible to be picked up again.
                        setState(0);
                        flags &= ~16;
                    } else {
                        if (timer > 0) {
                            posX += (bonus - posX) / timer;
                            posY += (maxX - posY) / timer;
                            timer--;
                        } else {
                            posX = bonus;
                            posY = maxX;
                        }
                    }

                } else if (mode == 4) {
                    if (timer > 0) {
                        int dx = Battle.secondaryActor.posX;
                        posX += (dx - posX) / timer;
                        timer--;
                    } else {
                        mode = 2;
                    }
                }
                break;
        }
    }

    /** Sets the drop target (bonus, maxX) and the number of steps to reach it. */
    final void computeDropTarget() {
        // Must be called while carried; it switches to mode 3, which updateAI then uses to move
        // the object over timer ticks.
        mode = 3;
        getScreenBounds();
        // land on a nearby target if there is one
        cargo = findLanding();
        if (cargo != null) {
            bonus = cargo.posX;
            maxX = cargo.posY;
        } else {
            // otherwise drop onto the first solid tile below, at most 240 further down
            bonus = posX;
            int x1 = bounds[0];
            int x2 = bounds[2];
            int y = bounds[3];
            boolean done = false;
            while (!done) {
                // Checks the tile row at 24-pixel steps across the bottom edge, clamping the last
                // step to x2 so the right edge is tested too: x1 10 and x2 40 check 10, 34 and 40.
                for (int x = x1; x < x2 + 24; x += 24) {
                    if (x > x2)
                        x = x2;
                    if (Battle.getTile(x / 24, y / 24) >= 12) {
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    y += 24;
                    // Gives up once more than 240 below the start, leaving y at that depth.
                    if (y - bounds[3] > 240) {
                        done = true;
                    }
                }
            }
            // Snaps down to a tile boundary: y 130 becomes 120.
            maxX = y - (y % 24);
        }
        // About 6 pixels per tick: a target 120 below the bottom edge gives 20 ticks; a zero or
        // negative result makes updateAI snap at once.
        timer = (maxX - bounds[3]) / 6;
    }

    /** Looks for a type-30 actor in state 1, not yet placed, near and below this actor. */
    final Actor findLanding() {
        int[] box = new int[4];
        // The search box spans 96 either side of this actor and from its Y down to 120 below.
        box[0] = posX - 8 * 12;
        box[2] = posX + 8 * 12;
        box[1] = posY + 0;
        box[3] = posY + 10 * 12;
        for (int i = 0; i < Battle.actorCount; i++) {
            if (Battle.actors[i] == null)
                continue;
            if (Battle.actors[i].type != 30)
                continue;
            if (Battle.actors[i].state != 1)
                continue;
            if (Battle.actors[i].mode == 5)
                continue;
            // Candidates are tested with their stored bounds, which are not refreshed here.
            if (Actor.rectsOverlap(box, Battle.actors[i].bounds))
                return Battle.actors[i];
        }
        return null;
    }

    /** Whether this is the last free type-30 actor touching the secondary actor. */
    final boolean isLeader() {
        // Keeps the last matching actor in array order, so when several overlap the secondary
        // actor only that one reports true.
        Actor match = null;
        if (inVehicle) {
            // Nobody leads while animLocked is set, an object is already carried, or the secondary
            // actor is not standing; the check also needs inVehicle.
            if (!Actor.animLocked && Actor.bullet == null) {
                if (Actor.isStandingState(Battle.secondaryActor.state)) {
                    for (int i = 0; i < Battle.actorCount; i++) {
                        if (Battle.actors[i] == null)
                            continue;
                        if (Battle.actors[i].type != 30)
                            continue;
                        if (Battle.actors[i].state == 0 || Battle.actors[i].state == 2) {
                            if (Battle.actors[i].mode == 0) {
                                if (Actor.rectsOverlap(Battle.actors[i].bounds, Battle.secondaryActor.bounds)) {
                                    match = Battle.actors[i];
                                }
                            }
                        }
                    }
                }
            }
        }
        return match == this;
    }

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
        Actor player = Battle.playerActor;
        if(inVehicle) {
            player = Battle.secondaryActor;
        }

        // While the player is in state 45, the object is frozen for this frame.
        if(player.state == 45) {
            return;
        }

        // If the partner actor touches the object in state 3 or 4, the object goes to state 5 at
        // once. A latched player is released through launch(0) and by clearing linkedActor.
        if(Battle.partnerActor != null && rectsOverlap(Battle.partnerActor.bounds, this.bounds) && (this.state == 3 || this.state == 4)) {
            this.setState(5);
            this.tickAnimation();
            if(this.isLatched) {
                player.launch(0);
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

            this.tickAnimation();
            return;
        // A platform in state 3 switches to the timed state 4 as soon as the player latches on.
        case 3:
            this.tickAnimation();
            if(this.isLatched) {
                this.setState(4);
                return;
            }
            break;
        case 4:
            // timer counts down once per frame. When it reaches 0 or less, the platform goes to state
            // 5, and only a latched player is released.
            this.tickAnimation();
            --this.timer;
            if(this.timer <= 0) {
                this.setState(5);
                if(this.isLatched) {
                    player.launch(0);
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
            if(Battle.playerActor.partner == this && !rectsOverlap(this.bounds, Battle.playerActor.bounds)) {
                Battle.playerActor.setAttached((Actor)null);
                return;
            }

            // A grab needs key mask 16388 held or a state that isLaunchState accepts. It also needs
            // overlapping bounds, and the object must not already be the partner.
            if(!Battle.heldInput(16388) && !isLaunchState(Battle.playerActor.state) || !rectsOverlap(this.bounds, Battle.playerActor.bounds) || Battle.playerActor.partner == this) {
                break;
            }

            // Try the grab pose first and restore the previous pose if it no longer touches this object.
            int savedState = Battle.playerActor.state;
            int savedStep = Battle.playerActor.stepCount;
            Battle.playerActor.state = 112;
            Battle.playerActor.stepCount = 0;
            Battle.playerActor.getScreenBounds();
            if(!rectsOverlap(this.bounds, Battle.playerActor.bounds)) {
                Battle.playerActor.state = savedState;
                Battle.playerActor.stepCount = savedStep;
                Battle.playerActor.getScreenBounds();
                return;
            }

            Battle.playerActor.setState(112);
            Battle.playerActor.setAttached(this);
            int centerX;
            // centerX is the horizontal middle of the object's bounds. The player is placed 5 pixels
            // to one side and faces the object. For example, bounds 100..120 give centerX 110; a
            // player at x 105 faces right and is put at 105.
            if((centerX = (this.bounds[0] + this.bounds[2]) / 2) >= Battle.playerActor.posX) {
                Battle.playerActor.facingLeft = false;
                Battle.playerActor.posX = centerX - 5;
            } else {
                Battle.playerActor.facingLeft = true;
                Battle.playerActor.posX = centerX + 5;
            }

            // All velocity and acceleration are cleared so the grabbing player does not drift away
            // from the object.
            Battle.playerActor.velocityX = 0;
            Battle.playerActor.accelX = 0;
            Battle.playerActor.velocityY = 0;
            Battle.playerActor.accelY = 0;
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
    private void updateState2() {
        switch(this.state) {
        case 0:
            // editMode is set when a partner with mode2 1 is below the trap and within 10 pixels of
            // the trap's horizontal span.
            if(Battle.partnerActor != null && Battle.partnerActor.mode2 == 1 && Battle.partnerActor.posY > this.posY && Battle.partnerActor.posX - 10 < this.bounds[2] && Battle.partnerActor.posX + 10 > this.bounds[0]) {
                editMode = true;
            }

            // lastActor is consumed here: it is cleared so a single actor sets off the trap only
            // once.
            if(lastActor != null && pointInRect(lastActor.posX, lastActor.posY, this.bounds)) {
                this.flags |= 16;
                lastActor = null;
                this.setState(1);
                bounced = true;
            }
            break;
        case 1:
            if(this.checkFinished()) {
                this.setState(2);
                // The child is read back from held. It is moved 65 pixels down, given downward
                // velocity 1536, added to the battle, and held is then cleared.
                this.createChild(52, 41, 3, this.animId);
                held.posY += 65;
                held.velocityY = 1536;
                held.flags |= 16;
                Battle.addActor(held);
                held = null;
            }
            break;
        case 2:
            if(this.checkFinished()) {
                this.setState(0);
            }
            break;
        case 3:
            // 1536 is the same value as the spawn velocity above, and it is set again on every
            // frame of the fall.
            this.accelY = 1536;
            this.updateWaterFlag();
            boolean missed = true;
            if(this.active2 && Battle.partnerActor != null && rectsOverlap(Battle.partnerActor.bounds, this.bounds)) {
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

                Battle.playerActor.setState(71);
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
                        if(inVehicle && rectsOverlap(Battle.secondaryActor.bounds, box) || !inVehicle && rectsOverlap(Battle.playerActor.bounds, box)) {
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
                        if(rectsOverlap(Battle.playerActor.bounds, area) && (Battle.savedActorIdx != x || Battle.savedActorIdx2 != y)) {
                            Battle.savedActorIdx = x;
                            Battle.savedActorIdx2 = y;
                            // The 16-byte record holds: marker 1, x, y, facing, stat 0, stat 3, stat 2
                            // divided by 1000, then unitLevel and unitRank as single bytes.
                            Battle.writeShort(packetBuffer, 0, (short)1);
                            Battle.writeShort(packetBuffer, 2, x);
                            Battle.writeShort(packetBuffer, 4, y);
                            Battle.writeShort(packetBuffer, 6, (short)(Battle.playerActor.facingLeft?1:0));
                            Battle.writeShort(packetBuffer, 8, (short)Battle.statCounters[0]);
                            Battle.writeShort(packetBuffer, 10, (short)Battle.statCounters[3]);
                            Battle.writeShort(packetBuffer, 12, (short)(Battle.statCounters[2] / 1000));
                            Battle.writeByte(packetBuffer, 14, Battle.unitLevel);
                            Battle.writeByte(packetBuffer, 15, Battle.unitRank);
                            // The entry is ended before the snapshot below, so the saved states already
                            // record this spot as used.
                            eventQueue[base + 1] = -1;

                            int slot;
                            // Every live actor whose saveSlot is not -98 is written to its own save slot.
                            for(slot = 0; slot < Battle.actorCount; ++slot) {
                                if(Battle.actors[slot] != null && Battle.actors[slot].saveSlot != -98) {
                                    Battle.saveActor(Battle.actors[slot], Battle.actors[slot].saveSlot);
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

    /**
     * The type 3 step in updateMovement: a type 3 zone acts when it is touched, through isVisible,
     * so nothing more runs for it here.
     */
    private void resolveTarget() {
    }

    /**
     * Called by handleAction and update when control passes to the secondary actor.
     */
    private static void endCutscene() {
    }

    /**
     * Called by handleMoveEvent when control passes to the secondary actor.
     */
    private static void resetRideState() {
    }

    /**
     * Paired with isSolidKind by clampPartner and checkStompTarget; no state of the primary actor
     * is singled out.
     */
    private static boolean isHazardKind(int kind) {
        return false;
    }

    /**
     * Called by handleGroundInput while input is locked or a menu is open: the actor's action
     * (mode) goes back to 0.
     */
    private void resetAction() {
        this.mode = 0;
    }
}
