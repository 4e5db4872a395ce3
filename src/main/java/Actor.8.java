/**
 * Drives a battle entity through several per-tick state machines. Each one switches on the integer
 * state and moves to another state through setState. update, updateInteraction and updateMoving
 * are the fuller variants, updateSecondary is a cut-down one, and updateDetection handles trigger
 * zones the player steps into. Most variants first call updateFacingAndRange, and some also apply
 * queuedState. They then run one case and mostly end with
 * tryAttack(HOLD_TIME[Battle.currentWorld]). The cases read and move Battle.primaryActor and
 * Battle.secondaryActor through overlaps of bounds and attackBounds rectangles. Child actors are
 * built in the static held slot, configured, passed to Battle.addActor, and held is then reset to
 * null.
 */
public final class Actor {

    // ------------------------------------------------------------------
    // Position / state
    // ------------------------------------------------------------------
    public int subX;
    public int subY;
    /** Flag bits (0x10 and 0x80 are set and cleared below). */
    public int flags;
    /**
     * Read on the player in updateDetection state 0, where a value of 60, 48 or 51 suppresses the
     * snap onto the trigger.
     */
    public int prevState = -1;
    /** Pending state change, applied at the start of the next update. */
    public int queuedState = -1;
    /** Current behavioral state code. */
    public int state = -1;
    /** Animation step counter. */
    public int stepCount;
    /**
     * Paired with stepCount: states 3 and 8 of updateInteraction spawn their projectile only when
     * stepCount is 4 and this is 0, so one is made per attack.
     */
    public int frameTick;
    public int phase2;

    // ------------------------------------------------------------
    // Rectangles {x1, y1, x2, y2}
    // ------------------------------------------------------------
    public int[] bounds;
    /**
     * A zero-width box (x1 == x2) means no active hit frame, and update and updateMoving skip
     * their overlap tests in that case.
     */
    public int[] attackBounds;
    public int[] boundsEdge;
    public boolean active3;

    /**
     * Moved along with this actor in update and in updateInteraction state 17, and set to null by
     * many states that end a sequence.
     */
    public Actor target;
    /**
     * Resolved lazily from linkId through Battle.findActor in updateDetection, then copied to
     * Battle.secondaryActor.partner.
     */
    public Actor partner;
    /** X velocity, fixed-point (>>8 gives pixels). */
    public int velocityX;
    /** Y velocity, fixed-point. */
    public int velocityY;
    /**
     * Zeroed together with velocityX in updateMoving state 19.
     */
    public int accelX;
    public int accelY;

    // ------------------------------------------------------------
    // Position in whole pixels
    // ------------------------------------------------------------
    public int posX;
    public int posY;
    public boolean facingLeft;

    // ------------------------------------------------------------
    // Actor identity
    // ------------------------------------------------------------
    /** Id used to link other actors to this one. */
    public int typeId;
    /**
     * Targets with type 3 get special handling when their state is 5, both in updateInteraction
     * state 16 and in updateMoving.
     */
    public int type;
    /**
     * Swapped between 100 and 101 on the primary and secondary actors whenever the vehicle is
     * entered or left.
     */
    public int animId;
    /**
     * Polled on another actor by updateDetection state 0; once it reaches 2 or more, the trigger
     * advances to state 4.
     */
    public int mode;
    /** Countdown used by many states. */
    public int cooldown;
    public int phase;
    /**
     * Counts down in some states and up in others. For example, update states 9 and 10 count down
     * from 25, while updateInteraction state 16 counts up to counter.
     */
    public int timer;
    public boolean active;

    // ------------------------------------------------------------
    // Per-kind behavior fields
    // ------------------------------------------------------------
    public int health;
    /**
     * Lower X limit for the wandering in update state 11 and for the walk in updateInteraction. On
     * projectiles spawned by updateInteraction it holds the X velocity instead.
     */
    public int bonus;
    /**
     * Upper X limit matching bonus, or the Y velocity of a spawned projectile. In updateDetection
     * it selects player state 46 (value 1) or 48, and its sign chooses the facing in state 5.
     */
    public int maxX;
    /**
     * Target X for the walk in update states 11 and 16. In updateInteraction it counts the hits
     * taken in state 16.
     */
    public int anchor;
    /**
     * Length of the vulnerable window in updateInteraction state 16. In updateDetection it is the
     * id of an actor to wait for, with -1 meaning none.
     */
    public int counter;
    /**
     * Last result of chooseMode, which also feeds the next call. In updateDetection it is the
     * value copied to pendingStage.
     */
    public int counter2;
    /**
     * Selects the updateInteraction behaviour: 0 makes that method return at once, 1 is the
     * fighter, 2 and 3 walk and push. Spawned projectiles use -1.
     */
    public int mode2;

    /** Id of the linked actor, or -1. */
    private int linkId;
    /**
     * Used as counters: index 4 is reset when a new mode is chosen, and index 5 counts hits landed
     * in update state 3. This requires at least six entries.
     */
    private int[] boundsBackup;

    // ------------------------------------------------------------
    // Shared static state
    // ------------------------------------------------------------
    public static int frameCounter;
    /**
     * Claimed by an actor idling in update state 0 or updateInteraction state 0. The claiming
     * actor releases it when it reaches its dying or removed state.
     */
    public static Actor cachedActor;
    /**
     * Scratch slot filled by createChild. Every caller configures it, passes it to Battle.addActor
     * and then sets it back to null before the next child is made.
     */
    public static Actor held;
    public static int difficulty;
    /**
     * Records the secondary actor's Y position when updateInteraction state 17 enters the vehicle.
     */
    private static int fallStartY;
    /**
     * Set to true whenever the player overlaps a trigger whose maxX is 1.
     */
    private static boolean downHeld;
    static boolean armed;
    /**
     * Reset to 0 when updateInteraction state 13 finishes.
     */
    static byte hintByte;
    /**
     * While true, updateInteraction aims at Battle.secondaryActor instead of the primary actor,
     * with attackRange 100 and clearMask -1. updateMoving also hits the secondary actor.
     */
    public static boolean inVehicle;
    static int playerActor;
    static int altPlayerSlot;
    static int activeActor;
    /**
     * When true in an idle state, it leads straight into the attack states of each machine.
     */
    boolean canAct;
    /**
     * Gates the approach and attack decisions. Update state 16 forces it to true.
     */
    boolean canTrigger;
    boolean flipped;
    int distance;
    /**
     * Set by updateInteraction just before updateFacingAndRange runs, so that call sees the value
     * for the current mode.
     */
    int clearMask;
    int attackRange;
    /**
     * Indexed by Battle.currentWorld. One hundredth of the entry is removed from cooldown per hit,
     * so an entry of 500 would remove 5.
     */
    public static final int[] LIFE_TIME;
    /**
     * Indexed by Battle.currentWorld and passed to tryAttack at the end of update, updateSecondary
     * and updateMoving.
     */
    public static final int[] HOLD_TIME;
    /**
     * Inputs that must be pressed in order, indexed by scrollX from 0 to 2, so at least three
     * entries are needed.
     */
    static int[] pathX;
    /**
     * Current step of advanceStation, indexing both pathX and actorPool. A value of 3 or more
     * means all steps are done.
     */
    static int scrollX;
    /**
     * advanceStation only acts while this is 0. Any other value makes it return 0.
     */
    static int scrollOffset;
    /**
     * Actors checked by advanceStation. The entry at scrollX ending left of x 60 aborts the
     * sequence with result 2.
     */
    static Actor[] actorPool;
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
                                    held.posX = Battle.primaryActor.posX + (slot - 1) * 24 + Battle.randomRange(-2, 2);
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
                                Battle.primaryActor.runLoop();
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
                if (attackBounds[0] == attackBounds[2] || !rectsOverlap(Battle.primaryActor.bounds, attackBounds)) {
                    break;
                }
                // A player in state 69 that this actor faces receives action 34 instead of the
                // normal action 4.
                if (Battle.primaryActor.state == 69 && isTargetInFront()) {
                    Battle.primaryActor.handleAction(34, 0, 0, this);
                    break;
                }
                if (Battle.primaryActor.state == 89) {
                    timer = 1;
                    Battle.primaryActor.handleAction(42, 4, 0, this);
                    break;
                }
                timer = 1;
                // Counts landed hits. After three, the check after the switch starts spawning the
                // effect above the player.
                boundsBackup[5]++;
                Battle.primaryActor.handleAction(4, 0, 0, this);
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
                Actor liveActor = Battle.primaryActor;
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
                        anchor = Battle.primaryActor.posX + (Battle.randomRange(0, 2) == 0 ? 180 : -180);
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
                if (Battle.primaryActor.state < 82 || Battle.primaryActor.state > 84) {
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
                        Battle.primaryActor.runLoop();
                        Battle.primaryActor.handleAction(43, 0, 0, this);
                    }
                }
                break;
            }
        }
        // While approaching or attacking with three or more landed hits, mode2 0 and counter2 0,
        // an effect is spawned 85 px above the player and target follows the player's X. Otherwise
        // target is cleared.
        if (canTrigger && (state == 3 || state == 4 || state == 2)) {
            if (Battle.primaryActor.state != 69 && mode2 == 0 && counter2 == 0 && boundsBackup[5] >= 3) {
                spawnEffect(0, Battle.primaryActor.posX, Battle.primaryActor.posY - 85);
                target.posX = Battle.primaryActor.posX;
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
        Actor player = inVehicle ? Battle.secondaryActor : Battle.primaryActor;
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
                if (rectsOverlap(bounds, Battle.primaryActor.attackBounds)) {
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
                        Battle.primaryActor.animId = 101;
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
                    Battle.primaryActor.animId = 101;
                    Battle.primaryActor.setState(107);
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
                        Battle.primaryActor.animId = 101;
                        Battle.primaryActor.setState(107);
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
                    if (facingLeft && Battle.primaryActor.posX > posX && Battle.primaryActor.posX < posX + 140) {
                        Battle.primaryActor.posX += 7;
                    } else if (!facingLeft && Battle.primaryActor.posX < posX && Battle.primaryActor.posX > posX - 140) {
                        Battle.primaryActor.posX -= 7;
                    }
                }
                // Damage is dealt only on step 4, so one swing hits once.
                if (rectsOverlap(attackBounds, player.bounds) && stepCount == 4) {
                    if (Battle.primaryActor.state == 69 && Battle.primaryActor.facingLeft == facingLeft) {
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
                if (Battle.primaryActor.state == 124) {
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
                    if (Battle.primaryActor.state == 124) {
                        Battle.primaryActor.setState(71);
                    }
                    target = null;
                }
                break;
            }
            case 17:
                // Carry the player along with this actor.
                Battle.primaryActor.posX = posX + (Battle.primaryActor.facingLeft ? 30 : -30);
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
                        Battle.primaryActor.animId = 100;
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
                    Battle.primaryActor.setState(71);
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
                    && Math.abs(posX - Battle.primaryActor.posX) < 160
                    && Math.abs(posY - Battle.primaryActor.posY) < 50) {
                Battle.primaryActor.spawnEffect(5, (Battle.primaryActor.bounds[0] + Battle.primaryActor.bounds[2]) / 2, Battle.primaryActor.posY - 80);
            }
            if (cooldown > 0 && Math.abs(posX - Battle.primaryActor.posX) > 63 && Battle.primaryActor.target != null) {
                Battle.primaryActor.releaseChild();
            }
            if (cooldown <= 0) {
                Battle.primaryActor.releaseChild();
            }
            // A held type 3 target in state 5 is kept centred 80 px above the player.
            if (Battle.primaryActor.target != null && Battle.primaryActor.target.type == 3 && Battle.primaryActor.target.state == 5) {
                Battle.primaryActor.target.posX = (Battle.primaryActor.bounds[0] + Battle.primaryActor.bounds[2]) / 2;
                Battle.primaryActor.target.posY = Battle.primaryActor.posY - 80;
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
                // Approaches only while the player's state passes isCollectibleKind, the player is
                // within 240 px and both face the same way. 3840 >> 8 is 15 px per frame, and
                // within 150 px it stops and waits for the animation.
                if (isCollectibleKind(Battle.primaryActor.state) && distance < 240 && facingLeft == Battle.primaryActor.facingLeft) {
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
                if (attackBounds[0] != attackBounds[2] && rectsOverlap(Battle.primaryActor.bounds, attackBounds)) {
                    if (inVehicle) {
                        // In the vehicle the player is turned and put into state 69 first, so the
                        // check below can answer with action 34 when this actor is in front.
                        Battle.primaryActor.facingLeft = Battle.primaryActor.posX >= posX;
                        Battle.primaryActor.setState(69);
                    }
                    if (Battle.primaryActor.state == 69 && isTargetInFront()) {
                        Battle.primaryActor.handleAction(34, 0, 0, this);
                    } else {
                        Battle.primaryActor.handleAction(4, 0, 0, this);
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
                if (isSolidKind(Battle.primaryActor.state) && rectsOverlap(Battle.primaryActor.bounds, bounds)) {
                    int on = Battle.primaryActor.prevState;
                    if (on != 60 && on != 48 && on != 51) {
                        Battle.clearInput();
                        Battle.primaryActor.posX = posX;
                        Battle.primaryActor.posY = posY;
                        Battle.primaryActor.velocityY = 0;
                        Battle.primaryActor.velocityX = 0;
                        Battle.primaryActor.setState(maxX == 1 ? 46 : 48);
                    }
                }
                if (maxX == 1 && rectsOverlap(Battle.primaryActor.bounds, bounds)) {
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
                    if (waitActor.mode >= 2) {
                        setState(4);
                    }
                }
                break;
            case 1:
                // Same snap as state 0, but it also queues player state 85 for the player's next
                // update and occupies the trigger for up to 45 ticks in state 7.
                if (isSolidKind(Battle.primaryActor.state) && rectsOverlap(Battle.primaryActor.bounds, bounds)) {
                    Battle.primaryActor.posX = posX;
                    Battle.primaryActor.posY = posY;
                    Battle.primaryActor.velocityY = 0;
                    Battle.primaryActor.velocityX = 0;
                    Battle.primaryActor.queuedState = 85;
                    Battle.primaryActor.setState(maxX == 1 ? 46 : 48);
                    setState(7);
                    this.timer = 45;
                    Battle.clearInput();
                    if (maxX == 1 && rectsOverlap(Battle.primaryActor.bounds, bounds)) {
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
                if (isSolidKind(Battle.primaryActor.state) && rectsOverlap(Battle.primaryActor.bounds, bounds) && Battle.primaryActor.state != 75 && (Battle.primaryActor.state != 76 || Battle.primaryActor.velocityY >= 0)) {
                    Battle.primaryActor.posX = posX;
                    Battle.primaryActor.posY = posY;
                    Battle.primaryActor.velocityY = 0;
                    Battle.primaryActor.velocityX = 0;
                    Battle.primaryActor.setState(75);
                    setState(6);
                    pendingStage = counter2;
                    if (maxX > 0) {
                        // Example: maxX 3 stores -3 and faces the player left, while maxX -2
                        // stores -2 and faces the player right.
                        pendingWorld = -maxX;
                        Battle.primaryActor.facingLeft = true;
                    } else {
                        pendingWorld = maxX;
                        Battle.primaryActor.facingLeft = false;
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
                if (!rectsOverlap(Battle.primaryActor.bounds, bounds) && Battle.primaryActor.state != 48) {
                    timer = 1;
                }
                if (timer > 1 && (state == 46 || Battle.primaryActor.state == 48 || Battle.primaryActor.state == 85)) {
                    timer--;
                }
                // Release happens either on leaving or when the countdown from 45 reaches 1. A
                // player still in state 48 or 85 is set to state 23 and moved 50 px down, then the
                // trigger goes to state 2.
                if (timer == 1) {
                    if (Battle.primaryActor.state == 48 || Battle.primaryActor.state == 85) {
                        Battle.primaryActor.setState(23);
                        Battle.primaryActor.posY += 50;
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
}
