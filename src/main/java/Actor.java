/*
 * Holds the per-actor state of a tile-based J2ME game object: animation state and frame stepping,
 * position, velocity and bounds, and tile probes used for ground, wall, ledge and climb handling.
 * setState is the single entry point for changing animation state; it resets the frame counters
 * that tickAnimation advances and that checkFinished and draw read. The movement helpers read the
 * tile grid through Battle.getTile in 24-pixel cells, consult the shared Battle.primaryActor and
 * Battle.secondaryActor, and write position, velocity and state back onto actors. Many static
 * fields are shared by every actor, such as fallStartY, the Actor.difficulty progress index and
 * the side tile probes filled only for type 2 actors.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int id;
    public int subId;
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
    public Animation animations;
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
    public int layer;
    public int type;
    public int subType;
    public int mode;
    public int cooldown;
    public int stateTimer;
    public int actionTimer;
    public boolean visible;
    public int hitPoints;
    public int maxHitPoints;
    public int score;
    public int spawnX;
    public int spawnY;
    public int homeX;
    public int homeY;
    private int linkId;
    private int groupId;
    private int[] boundsBackup;
    public static boolean paused;
    public static boolean inputLocked;
    public static int frameCounter;
    private static int[] scratch = new int[4];
    public Actor contactActor;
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
    private int tileAbove;
    private int tileUpRight;
    private int groundDistB;
    private int groundDistA;
    private int frontTileL;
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
    public static final int[] STATE_INDEX;
    public static byte stage;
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
    public static boolean secondaryActive;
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
    static final int[] OFFSET_TABLE;
    static boolean eventPending;
    public static int eventCount;
    boolean isBoss;
    boolean canTrigger;
    boolean triggered;
    int triggerX;
    int triggerY;
    int triggerW;
    int triggerH;
    public static final int[] SPEED_LOW;
    public static final int[] SPEED_MID;
    public static final int[] SPEED_HIGH;
    public static final int[] DELAY_SHORT;
    public static final int[] DELAY_BASE;
    public static final int[] DELAY_MIN;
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
    static int[] slots;
    static int slotCount;
    static int slotIndex;
    static Actor[] pool;
    public static boolean poolReady;
    private static int poolHead;
    private static int poolTail;
    public static int poolSize;
    public static int poolUsed;
    boolean pooled = false;
    public static byte[] saveData;
    public static int saveLength;
    public static boolean saveDirty;
    public static int saveSlot;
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

    static {
        int[] directionMasks = {65568, 16388, 33024, 4112, 8256};
        STATE_INDEX = new int[]{0, 2, 1, 3, -1, -1, 6, 7, 8, -1, -1, -1, 11, -1, 12, 13, 15, -1, 16, 17, -1, -1, 18, 19, -1, 22,
                23, -1, 26, 27, 28, 29, -1, 31, 31, 32, -1, -1, 33, 34, -1, 35, 25, -1, 36, -1, 37, -1, 38, 39, 40, -1,
                41};
        stage = 0;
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
        OFFSET_TABLE = new int[]{14, -39, 14, -45, 14, -47, 14, -51, 14, -53};
        eventPending = false;
        SPEED_LOW = new int[]{700, 700, 700};
        SPEED_MID = new int[]{1000, 1000, 1000};
        SPEED_HIGH = new int[]{1400, 1400, 1400};
        DELAY_SHORT = new int[]{120, 120, 120};
        DELAY_BASE = new int[]{1000, 1000, 1000};
        DELAY_MIN = new int[]{60, 60, 60};
        speedFactor = 1;
        EMPTY_PRIMARY = new int[0];
        EMPTY_SECONDARY = new int[0];
        int[][] emptyTables = {EMPTY_PRIMARY, EMPTY_SECONDARY};
        slots = new int[5];
        poolSize = 20;
        saveData = new byte[32];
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
                if((Battle.maxOf(this.posX - Battle.primaryActor.posX, this.posY - Battle.primaryActor.posY) < 100) && (this.state == 26 || this.state == 7 || this.state == 0)) {
                    return true;
                }
            } else if(this.type == 38 && (Battle.maxOf(this.posX - Battle.primaryActor.posX, this.posY - Battle.primaryActor.posY) < 100) && (this.state == 9 || this.state == 10 || this.state == 18 || this.state == 0)) {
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
        if(secondaryActive && this.type == 2 && code == 17) {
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
        } else if(this == Battle.primaryActor) {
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
            sibling = Battle.primaryActor;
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
        Actor lead = secondaryActive ? Battle.secondaryActor : Battle.primaryActor;
        // With only the primary actor active, a state that passes isSolidKind but fails
        // isHazardKind drops the near limit.
        if(!secondaryActive && isSolidKind(Battle.primaryActor.state) && !isHazardKind(Battle.primaryActor.state)) {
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
        if(!isSolidKind(Battle.primaryActor.state) || this.lastKey2 != 9 || this.tileMidRight != 9) {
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
                    if(this.tileAbove < 9 && this.groundDistA < 9 && this.lastKey2 < 9) {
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
                    if(this.tileAbove < 9 && this.groundDistA < 9 && this.tileMidRight < 9) {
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
                if(this.tileAbove == 21) {
                    this.setState(96);
                    this.posY = this.bounds[1] / 24 * 24;
                    return;
                }
                if(this.tileAbove == 9) {
                    this.velocityY = -1280;
                } else if(this.tileAbove < 12) {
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
        Actor lead = secondaryActive ? Battle.secondaryActor : Battle.primaryActor;
        for(int idx = 0; idx < Battle.drawCount; ++idx) {
            Actor other;
            switch ((other = Battle.drawList[idx]).type) {
                case 42:
                    // Requires mode 1 on the source, a link id other than -1, and the shared actor
                    // either with active2 set or touching something.
                    if(rectsOverlap(lead.bounds, other.bounds) && (lead.active2 || lead.contactActor != null) && other.linkId != -1 && other.mode == 1) {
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
        if(this == Battle.primaryActor) {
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
        this.tileAbove = Battle.getTile(col, topY / 24);
        this.tileUpRight = Battle.getTile(col, topY / 24 + 1);
        this.groundDistA = Battle.getTile(col, bottomY / 24);
        this.groundDistB = Battle.getTile(col, bottomY / 24 - 1);
        this.frontTileL = Battle.getTile(col, bottomY / 24 + 1);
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
        if(this == Battle.primaryActor && onSpecial && this.groundDistA != this.prevTileDown) {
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
            if(this.tileAbove >= 12 && this.tileUpRight >= 12) {
                this.falling = false;
            } else if(this.groundDistB >= 10) {
                top += 24;
                this.frontTileL = this.groundDistA;
                this.groundDistA = this.groundDistB;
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
}
