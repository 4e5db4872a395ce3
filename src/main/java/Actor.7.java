/**
 * Runs per-frame behaviour for battle objects of two kinds. Trigger zones keep camera limits,
 * freeze play, swap control between Battle.primaryActor and Battle.secondaryActor, move or toggle
 * other actors, or start animations; most of them remove themselves once they fire. Enemy state
 * machines in stepGrounded and stepAirborne first call updateFacingAndRange, which refreshes
 * bounds, distance, canTrigger, canAct and flipped. They then run the state switch and finish with
 * tryAttack, using a delay from HOLD_TIME indexed by Battle.currentWorld. Shared state lives in
 * Battle statics and in Actor statics such as inVehicle, paused and frameCounter. inVehicle picks
 * which actor enemies measure against.
 */
public final class Actor {
    public int subX;
    public int subY;
    public int flags;
    /**
     * The -1 defaults mean no state yet. queuedState is applied and reset to -1 at the start of
     * stepGrounded, and stepAirborne fills it to defer a change. prevState is read by state 25 to
     * decide where to return.
     */
    public int prevState = -1;
    public int queuedState = -1;
    public int state = -1;
    public int stepCount;
    public int frameTick;
    /**
     * Rectangles as {left, top, right, bottom}: handleMoveEvent matches index 0 with camMinX, 1
     * with camMinY, 2 with camMaxX and 3 with camMaxY. updateDistance measures gaps between index
     * 0 of one box and index 2 of the other.
     */
    public int[] bounds;
    /**
     * Same layout as bounds. State 24 treats attackBounds[0] == attackBounds[2] as a zero-width
     * box and skips hit tests. handleMoveEvent case 3 reads its right and bottom edges as offsets
     * from posX and posY.
     */
    public int[] attackBounds;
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
    public int counter;
    public int counter2;
    public int mode2;
    private int linkId;
    /**
     * When set, applyDamage still triggers the fade but leaves Battle.primaryActor's phase and
     * cooldown unchanged.
     */
    public static boolean godMode;
    /**
     * Set with frameCounter by startFreeze and cleared by stopFreeze. A type-3 trigger zone counts
     * down its own timer while this flag is up.
     */
    public static boolean paused;
    public static int frameCounter;
    public static Actor cachedActor;
    public static int difficulty;
    private int groundDistA;
    /**
     * Records Battle.secondaryActor.posY at the moment a type-16 zone hands control with a type-0
     * partner.
     */
    private static int fallStartY;
    public static boolean boundsEnabled;
    public static boolean gameActive;
    static boolean armed;
    public static int difficulty2;
    /**
     * Chooses the reference actor for facing, distance and reach: Battle.secondaryActor when true,
     * Battle.primaryActor otherwise. It also blocks projectile launches and adds hit tests against
     * the secondary actor in state 24.
     */
    public static boolean inVehicle;
    static int playerActor;
    static int altPlayerSlot;
    static int bonusCount;
    static int stepMode;
    static final int[] CHEAT_CODE;
    static boolean debugOverlay;
    public static int sharedValue;

    boolean canAct;
    boolean canTrigger;
    boolean flipped;
    int distance;
    int clearMask;
    int mapWidth;
    int attackRange;
    /**
     * Indexed directly by Battle.currentWorld in both step methods, so it must have an entry for
     * every world index in use.
     */
    public static final int[] HOLD_TIME;
    /**
     * Ticks down once per stepGrounded call. While positive, state 7 goes to state 26, and state
     * 26 waits until it reaches zero.
     */
    private int cooldown2 = 0;
    /**
     * True while a launched projectile is in flight. stepGrounded steps it each frame, and states
     * 27 and 28 hold until it clears.
     */
    private boolean hasTarget = false;
    private boolean flip = false;
    private boolean arrived = false;
    private boolean hit = false;
    private int frame = 0;
    /**
     * The arc fields are fixed point with 8 fractional bits. A value v<<8 is v pixels, and >>8
     * converts back when building the hit box.
     */
    private int arcX = 0;
    private int arcY = 0;
    private int arcTargetX = 0;
    private int arcTargetY = 0;
    private int arcStepX = 0;

    private int arcStepY = 0;
    /**
     * Threshold for counter2. At or above it, stepGrounded keeps a midpoint effect between this
     * actor and the primary; below it, the child is released every frame.
     */
    public static int finalMove;
    static boolean frozen;
    static boolean bounced;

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
        Actor primary = Battle.primaryActor;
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
     * Battle.primaryActor.cooldown is zero or below, and applyDamage lowers that value. Most cases
     * wait for a partner actor to overlap the zone, then fire once through triggerTarget or a
     * direct change and remove the zone.
     */
    private void updateInteraction2() {
        if (Battle.primaryActor.cooldown <= 0) {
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
                } else if (rectsOverlap(Battle.primaryActor.bounds, this.bounds)) {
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
                    this.partner = Battle.primaryActor;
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
                    this.partner = Battle.primaryActor;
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
                    this.partner = Battle.primaryActor;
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
                    if (Battle.secondaryActor.state == 28 && rectsOverlap(Battle.secondaryActor.bounds, this.bounds) && Battle.sceneId == 6) {
                        Battle.primaryActor.setState(85);
                        Battle.primaryActor.posX = Battle.secondaryActor.posX - 4;
                        Battle.primaryActor.posY = Battle.secondaryActor.posY - 12;
                    } else {
                        Battle.secondaryActor.setState(10);
                        Battle.secondaryActor.animId = 101;
                        Battle.primaryActor.animId = 100;
                        if (this.counter2 == 0) {
                            Battle.primaryActor.setState(107);
                        } else {
                            Battle.primaryActor.setState(0);
                        }
                    }
                } else {
                    // Any other partner type hands control back. The inVehicle flag is cleared,
                    // the animIds are swapped the other way, and counter2 picks the secondary's
                    // new state (27 or 10).
                    Actor.inVehicle = false;
                    Battle.secondaryActor.animId = 100;
                    Battle.primaryActor.animId = 101;
                    Battle.primaryActor.setState(107);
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
                Battle.pendingEvent = 27;
                this.triggerTarget(this.mode2, this.counter);
                Battle.removeActor(this);
                return;
            }
            case 4: {
                // This zone is not removed, so Battle.setState(15) repeats on every frame of
                // overlap while the primary is not in state 45.
                if (Battle.primaryActor.state == 45) {
                    return;
                }
                if (!rectsOverlap(Battle.primaryActor.bounds, this.bounds)) {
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
                    this.partner = Battle.primaryActor;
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
        if (Actor.godMode && this == Battle.primaryActor) {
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
        if (this.health < 0 && Battle.primaryActor.state == 121) {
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
        final Actor reference = inVehicle ? Battle.secondaryActor : Battle.primaryActor;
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
        return (Battle.primaryActor.posX <= this.posX && !Battle.primaryActor.facingLeft) || (Battle.primaryActor.posX >= this.posX && Battle.primaryActor.facingLeft);
    }

    /**
     * Same test as isTargetInFront but using this actor's facing. It also returns true whenever
     * both X values are equal.
     */
    final boolean isTargetAtBack() {
        return (Battle.primaryActor.posX <= this.posX && !this.facingLeft) || (Battle.primaryActor.posX >= this.posX && this.facingLeft);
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

        final Actor reference = inVehicle ? Battle.secondaryActor : Battle.primaryActor;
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
        Actor reference = inVehicle ? Battle.secondaryActor : Battle.primaryActor;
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
     * other. It then also needs canHitTarget, or a box overlap while not on a special tile.
     */
    private boolean canReach(Actor other) {
        if ((this.type == 50 || !hasLineOfSight(other)) && this.cooldown > 0) {
            int d = Math.abs(this.posX - other.posX);
            if (canHitTarget(other) || (rectsOverlap(other.bounds, this.bounds) && !isSpecialTile())) {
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
                        this.arcTargetX = Battle.primaryActor.posX + (this.facingLeft ? -25 : 25) << 8;
                        this.arcTargetY = (this.flip ? (Battle.primaryActor.posY - 50 << 8) : (Battle.primaryActor.posY + 15 << 8));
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
                Battle.primaryActor.velocityX = this.velocityX / 2;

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
                // Approaches only while the primary is in a state isCollectibleKind accepts and
                // within 250. It stops inside 150 and goes to state 19 when the animation ends.
                if (isCollectibleKind(Battle.primaryActor.state) && this.distance < 250) {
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
                } else if (this.attackBounds[0] != this.attackBounds[2] && rectsOverlap(Battle.primaryActor.bounds, this.attackBounds)) {
                    if (inVehicle) {
                        Battle.primaryActor.facingLeft = (Battle.primaryActor.posX >= this.posX);
                        Battle.primaryActor.setState(69);
                    }

                    if (isSolidKind(Battle.primaryActor.state)) {
                        Battle.primaryActor.handleAction(20, 0, 0, this);
                    } else if (Battle.primaryActor.state == 69 && isTargetInFront()) {
                        Battle.primaryActor.handleAction(34, 0, 0, this);
                    } else {
                        Battle.primaryActor.handleAction(4, 0, 0, this);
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
                    Battle.primaryActor.handleAction(42, 4, 0, this);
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
            if (Battle.primaryActor.posX - this.posX > this.clearMask) {
                if (this.target != null) {
                    if (this.target.state != 14) {
                        this.target = null;
                        this.spawnEffect(14, (Battle.primaryActor.posX + this.posX) / 2, this.bounds[3] - 5);
                    } else {
                        this.target.posX = (Battle.primaryActor.posX + this.posX) / 2;
                    }
                } else {
                    this.spawnEffect(14, (Battle.primaryActor.posX + this.posX) / 2, this.bounds[3] - 5);
                }
            } else if (this.posX - Battle.primaryActor.posX > this.clearMask) {
                if (this.target != null) {
                    if (this.target.state != 17) {
                        this.target = null;
                        this.spawnEffect(17, (Battle.primaryActor.posX + this.posX) / 2, this.bounds[3] - 5);
                    } else {
                        this.target.posX = (Battle.primaryActor.posX + this.posX) / 2;
                    }
                } else {
                    this.spawnEffect(17, (Battle.primaryActor.posX + this.posX) / 2, this.bounds[3] - 5);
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
            if (rectsOverlap(Battle.primaryActor.bounds, box) && (!this.flip || Battle.primaryActor.state != 69 || !this.isTargetInFront())) {
                Battle.primaryActor.handleAction(4, 0, 0, this);
                this.hit = true;
            }
        }
    }
}
