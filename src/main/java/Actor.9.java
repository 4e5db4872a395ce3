/**
 * Actor is one object in the level, holding a position, a velocity, a [left, top, right, bottom]
 * rectangle in bounds and a small state machine, along with static fields that all actors share.
 * Each update method runs one kind of per-tick behaviour. It refreshes rectangles with
 * getScreenBounds, tests them with rectsOverlap against the player (Game.playerActor, or
 * Game.secondaryActor while inVehicle), and then changes that actor's state, position and
 * velocity, or adds and removes actors through Game. Linked actors are found by id with
 * Game.findActor, and an id of -1 means no link. Static fields carry results between actors:
 * handleInteraction's state 30 records backPressed and cameraX/cameraY for updateAttackStage, and
 * createChild hands a new actor over in spawned.
 */
public final class Actor {
    public int subX, subY, flags;

    /**
     * All three start at -1, which is outside every state number tested by the switches below.
     */
    public int prevState = -1;
    public int queuedState = -1;
    public int state = -1;
    public int stepCount;
    public int frameTick;
    public int phase2;

    public int[] bounds, attackBounds, boundsEdge;

    public Actor target, partner;
    public int velocityX, velocityY;
    public int accelX, accelY;
    public int posX, posY;
    public boolean facingLeft;
    public int typeId, type, animId;
    public int mode, cooldown, timer;
    public boolean active;
    public int bonus, maxX, anchor;
    public int counter, counter2, mode2;
    /**
     * linkId is an actor id looked up lazily with Game.findActor, and -1 means no link. linkValue
     * is only passed on to Game.showTextBox.
     */
    private int linkId, linkValue;
    /**
     * Holds up to eight actor ids that triggerChildren fires. Entries of -1 are skipped, and a
     * null array skips the whole loop.
     */
    private int[] boundsBackup;

    public static boolean godMode, paused;
    public static int frameCounter;
    public Actor platform;
    /**
     * A one-slot handoff. It is read right after createChild, configured, passed to Game.addActor
     * and then set back to null so it is never reused.
     */
    public static Actor spawned;
    public static int difficulty;
    private int lastKey2;
    public boolean active2;
    public static final int[] STATE_MAP;
    public static boolean blinded;
    /**
     * backPressed is read by handleInteraction state 30 and by updateAttackStage, and it is
     * cleared when state 28 launches the player.
     */
    private static boolean actionHeld, backPressed;
    /**
     * Written by handleInteraction state 30 as the partner's position, or as (0, 0) when there is
     * no partner. updateAttackStage treats (0, 0) as having no destination.
     */
    public static int cameraX, cameraY;
    public static boolean boundsEnabled;
    static boolean armed;
    public static int difficulty2;
    public static boolean inVehicle;
    static int playerSlot, altPlayerSlot;
    int distance, clearMask, mapWidth;
    int attackRange;
    public static final int[] STAGE_TIME_A;
    static int scrollOffset;
    public static int maxIdleTicks;
    /**
     * True while the controlled actor rides or hangs on this actor. updateCollision sets it on
     * landing or grabbing and clears it once the rectangles stop overlapping.
     */
    boolean isLatched = false;
    public static int hintTimer;

    /**
     * Dispatches on this actor's own state. Each case is a trigger that fires when its rectangle
     * meets the player's, and most cases remove the trigger so it fires only once. Cases 5, 28 and
     * 30 always test Game.playerActor, while the others test at1, which switches to the secondary
     * actor in vehicle mode.
     */
    private void handleInteraction() {
        Actor at1 = Game.playerActor;
        if (inVehicle)
            at1 = Game.secondaryActor;
        switch (state) {
        case 5: // '\005'
            // Fires on input 16388, either held or just pressed, or when the direction key
            // matching the player's facing is held (2 when facing left, 8 otherwise).
            if (rectsOverlap(bounds, Game.playerActor.bounds)
                    && (Game.heldInput(16388) || Game.pressedInput(16388) || (Game.playerActor.facingLeft ? Game.heldInput(2) : Game.heldInput(8)))) {
                Game.playerActor.setState(20);
                return;
            }
            break;

        case 12: // '\f'
            if (rectsOverlap(bounds, at1.bounds)) {
                // Shakes with this trigger's counter and then removes itself, so one touch gives
                // one shake.
                Game.startShake(counter, false);
                Game.removeActor(this);
                return;
            }
            break;

        case 25: // '\031'
            // Removes the linked type-36 actor unless its counter is 1. Counters 10, 11, 12 and 13
            // belong to the camera limits minX, maxX, minY and maxY, and a limit is reset to 0
            // only when it still equals that actor's matching edge (bounds[0], [2], [1], [3]).
            if (rectsOverlap(at1.bounds, bounds)) {
                if (linkId != -1) {
                    Actor actor = Game.findActor(linkId);
                    if (actor != null && actor.type == 36 && actor.counter != 1) {
                        if (actor.counter == 10 && actor.bounds[0] == Game.camMinX)
                            Game.camMinX = 0;
                        if (actor.counter == 11 && actor.bounds[2] == Game.camMaxX)
                            Game.camMaxX = 0;
                        if (actor.counter == 12 && actor.bounds[1] == Game.camMinY)
                            Game.camMinY = 0;
                        if (actor.counter == 13 && actor.bounds[3] == Game.camMaxY)
                            Game.camMaxY = 0;
                        if (Game.focusActor != null)
                            Game.focusActor = null;
                        Game.removeActor(actor);
                    }
                }
                Game.removeActor(this);
                return;
            }
            break;

        case 28: // '\034'
            // States 55, 56 and 77 to 81 are excluded, so a player already launched by this actor
            // is not launched again on every tick of overlap.
            if (rectsOverlap(Game.playerActor.bounds, bounds) && Game.playerActor.state != 55 && Game.playerActor.state != 77 && Game.playerActor.state != 78 && Game.playerActor.state != 79
                    && Game.playerActor.state != 80 && Game.playerActor.state != 81 && Game.playerActor.state != 56) {
                backPressed = false;
                if (partner == null && linkId != -1)
                    partner = Game.findActor(linkId);
                // The player is first snapped to this actor. If a partner exists, that position is
                // replaced by the partner's position 3 px lower, and the player faces away from
                // the partner.
                Game.playerActor.posX = posX;
                Game.playerActor.posY = posY;
                if (partner != null) {
                    Game.playerActor.accelY = 0;
                    Game.playerActor.posX = partner.posX;
                    Game.playerActor.posY = partner.posY + 3;
                    Game.playerActor.facingLeft = !partner.facingLeft;
                }
                // The player moves the way it now faces: when the partner faces left the player
                // faces right and gets +2560. Anchor 0 uses state 55, and any other value uses the
                // slower state 77 (±2304, 1196) and spawns a type-3 child 80 px above and 30 px
                // ahead.
                if (partner.anchor == 0) {
                    Game.playerActor.velocityX = partner.facingLeft ? 2560 : -2560;
                    Game.playerActor.velocityY = 1328;
                    Game.playerActor.setState(55);
                } else {
                    Game.playerActor.velocityX = partner.facingLeft ? 2304 : -2304;
                    Game.playerActor.velocityY = 1196;
                    Game.playerActor.setState(77);
                    hintTimer = 0;
                    Game.playerActor.spawnChild(3, 3, 39, 302);
                    Game.playerActor.target.posY = Game.playerActor.posY - 80;
                    Game.playerActor.target.posX = Game.playerActor.posX + (Game.playerActor.facingLeft ? -30 : 30);
                    Game.playerActor.target.facingLeft = false;
                }
                return;
            }
            break;

        case 30: // '\036'
            // While the player is in a launch state (55, 77 to 81), this keeps a state-29 type-3
            // child 80 px above the player. It drops the child once backPressed is set, and it
            // records the partner's position as the point updateAttackStage flies the player to.
            if (rectsOverlap(Game.playerActor.bounds, bounds)) {
                if (Game.playerActor.state == 55 || Game.playerActor.state == 77 || Game.playerActor.state == 78 || Game.playerActor.state == 79 || Game.playerActor.state == 80 || Game.playerActor.state == 81) {
                    if (!backPressed) {
                        // A child is spawned only when the current target is missing or is not a
                        // state-29 type-3 actor, so the child is created once and then only moved.
                        if (Game.playerActor.target == null || Game.playerActor.target.type != 3 || Game.playerActor.target.state != 29)
                            Game.playerActor.spawnChild(3, 3, 29, 302);
                    }
                    if (Game.playerActor.target != null) {
                        Game.playerActor.target.posY = Game.playerActor.posY - 80;
                        Game.playerActor.target.posX = Game.playerActor.posX;
                        Game.playerActor.target.facingLeft = false;
                    }
                    if (Game.playerActor.target != null && backPressed)
                        Game.playerActor.releaseChild();
                    if (partner == null && linkId != -1)
                        partner = Game.findActor(linkId);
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
                if (Game.playerActor.target != null && Game.playerActor.state != 123)
                    Game.playerActor.releaseChild();
                return;
            }
            break;

        case 20: // '\024'
            if (Game.soundEnabled) {
                // Stays dormant until the current stage reaches the cost that Game.stageCost
                // derives from the save data for this world.
                if (Game.currentStage < Game.stageCost(Game.saveData, 9 + Game.currentWorld))
                    return;
                getScreenBounds();
                if (rectsOverlap(at1.bounds, bounds) && Game.introTicks == 0) {
                    // A bonus of 16388 limits the trigger to a controlled actor in state 3 or 105.
                    // Otherwise the trigger waits and stays in place.
                    if (bonus == 16388 && at1.state != 3 && at1.state != 105)
                        return;
                    // The trigger is removed whether or not the text box opens. When it opens, the
                    // game switches to state 21 and locks key bonus for the dialog.
                    if (Game.showTextBox(0, 4 + Game.currentStage, counter, -1)) {
                        Game.setGameState(21);
                        Game.dialogKeyLock = bonus;
                    }
                    Game.removeActor(this);
                    return;
                }
            }
            break;

        case 21: // '\025'
            if (rectsOverlap(at1.bounds, bounds) && Game.introTicks == 0) {
                if (Game.showTextBox(2, 4 + Game.currentStage, counter, linkValue))
                    Game.setGameState(21);
                // Sets flag 0x20 before removal. This is the only difference from state 20 besides
                // the text box arguments and the stage gate.
                flags |= 0x20;
                Game.removeActor(this);
                return;
            }
            break;

        case 32: // ' '
            if (rectsOverlap(bounds, at1.bounds)) {
                if (linkId != -1) {
                    Actor actor1 = Game.findActor(linkId);
                    // Arms the linked type-19 actor only if it is idle in state 0. It sets flag
                    // 0x10 and state 1, which is the same step updateCommands uses to pass
                    // activation along a type-19 chain.
                    if (actor1 != null && actor1.type == 19 && actor1.state == 0) {
                        actor1.flags |= 0x10;
                        actor1.setState(1);
                    }
                }
                Game.removeActor(this);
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
            if (maxX > maxIdleTicks && rectsOverlap(Game.playerActor.bounds, bounds)) {
                maxX = 0;
                Game.playerActor.handleAction(42, 4, 0, this);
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
                    spawned.posY = bounds[3];
                    spawned.flags |= 0x10;
                    spawned.counter = counter;
                    spawned.bonus = bonus;
                    spawned.anchor = anchor;
                    Game.addActor(spawned);
                    spawned = null;
                }
            }
            if (maxX > maxIdleTicks && rectsOverlap(Game.playerActor.bounds, bounds)) {
                maxX = 0;
                Game.playerActor.handleAction(42, 4, 0, this);
            }
            break;

        case 6: // '\006'
        case 7: // '\007'
            if (partner == null && linkId > 0)
                partner = Game.findActor(linkId);
            // timer is 0 when idle and counts up once it is set. After a release it is set to -15
            // and counts up to 0, where it stops, which gives a 15-tick cooldown before the next
            // grab.
            if (timer != 0)
                timer++;
            // Grabs the player only while the player is above this actor's bottom edge, in a
            // solid-kind state, overlapping, and not cooling down. It snaps the player to
            // posX/posY and stops it.
            if (Game.playerActor.posY < bounds[3] && isSolidKind(Game.playerActor.state) && rectsOverlap(Game.playerActor.bounds, bounds) && timer == 0) {
                Game.playerActor.posX = posX;
                Game.playerActor.posY = posY;
                Actor at1 = Game.playerActor;
                Game.playerActor.velocityY = 0;
                at1.velocityX = 0;
                if (partner != null)
                    Game.playerActor.facingLeft = partner.posX - posX < 0;
                timer = 1;
                // Picks state 115 to 117 at random, but a player already in 117 gets 116 and one
                // in 118 gets 115, so back-to-back grabs alternate.
                int i = Game.randomRange(115, 117);
                if (Game.playerActor.state == 117)
                    i = 116;
                else if (Game.playerActor.state == 118)
                    i = 115;
                Game.playerActor.setState(i);
                Game.playerActor.partner = this;
            }
            // Releases the player to state 23 once timer passes counter while the player is still
            // in 115 or 116. For example, counter 40 releases on the 41st tick of the hold.
            if (timer > counter && (Game.playerActor.state == 115 || Game.playerActor.state == 116)) {
                timer = -15;
                Game.playerActor.setState(23);
                return;
            }
            break;

        default:
            // Attaches the player only if the tile two rows below the player's 24-px tile is below
            // 12, flag 0x100 is clear, and the player is not already attached here.
            if (isSolidKind(Game.playerActor.state) && rectsOverlap(Game.playerActor.bounds, bounds) && Game.playerActor.partner != this && (flags & 0x100) == 0
                    && Game.getTile(Game.playerActor.posX / 24, Game.playerActor.posY / 24 + 2) < 12) {
                Game.playerActor.setAttached(this);
                Game.playerActor.setState(91);
                Game.clearInput();
                Game.playerActor.posX = (bounds[0] + bounds[2]) / 2;
                Game.playerActor.accelX = 0;
                Game.playerActor.accelY = 0;
                Game.playerActor.velocityX = 0;
                // mode2 1 holds the player still vertically, while any other value lets the player
                // slide down at 1536.
                if (mode2 == 1) {
                    Game.playerActor.velocityY = 0;
                } else {
                    Game.playerActor.velocityY = 1536;
                }
            }
            if (Game.playerActor.partner == this) {
                // Touching attackBounds detaches the player, pushes it down one 24-px tile and
                // puts it in state 23. Leaving bounds only detaches it.
                if (rectsOverlap(Game.playerActor.bounds, attackBounds)) {
                    Game.playerActor.animId = 101;
                    Game.playerActor.setAttached(null);
                    Game.playerActor.posY += 24;
                    Game.playerActor.setState(23);
                }
                if (!rectsOverlap(Game.playerActor.bounds, bounds)) {
                    Game.playerActor.animId = 101;
                    Game.playerActor.setAttached(null);
                }
                // In mode2 1, counter2 == -1 allows one spawn per attachment. Setting it to 0
                // right away stops a second spawn, and the child's anchor is this actor's bottom
                // edge.
                if (mode2 == 1 && counter2 == -1) {
                    counter2 = 0;
                    createChild(12, 11, 4, 100);
                    spawned.flags |= 0x10;
                    spawned.counter = counter;
                    spawned.bonus = bonus;
                    spawned.anchor = bounds[3];
                    Game.addActor(spawned);
                    spawned = null;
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
                    actor = Game.findActor(linkId);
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
                if (rectsOverlap(Game.playerActor.bounds, bounds)) {
                    // mode2 0 calls handleAction(42, 93, ...) on every tick of overlap. Otherwise
                    // the counter, which is -1 after state 1, allows one call and is then set to
                    // 1.
                    if (mode2 == 0)
                        Game.playerActor.handleAction(42, 93, 0, this);
                    else if (counter <= 0) {
                        counter = 1;
                        Game.playerActor.handleAction(4, 0, 0, this);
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
                    if (rectsOverlap(Game.playerActor.bounds, bounds) && Game.playerActor.state != 45 && (bounds[0] >= Game.playerActor.bounds[0] || Game.playerActor.facingLeft)
                            && (bounds[2] <= Game.playerActor.bounds[2] || !Game.playerActor.facingLeft)) {
                        Game.playerActor.setState(0);
                        Game.playerActor.velocityX = 0;
                        Game.clearInput();
                    }
                }
                break;

            case 5: // '\005'
                setState(6);
                // State 5 lasts a single tick. It sets a countdown of 25 plus Game.randomRange(0,
                // 8) and places a child 50 px above.
                counter = 25 + Game.randomRange(0, 8);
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
                actor = Game.findActor(linkId);
                // The linked actor's timer acts as a shared one-shot guard: the first overlap
                // while it is 0 or less sets it to 1 and hits the player once.
                if (actor != null && actor.timer <= 0 && rectsOverlap(Game.playerActor.bounds, bounds)) {
                    actor.timer = 1;
                    Game.playerActor.handleAction(4, 0, 0, this);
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
                    Game.removeActor(this);
                break;

            case 8: // '\b'
                if (--counter < 0) {
                    Game.removeActor(this);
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
        Actor at1 = Game.playerActor;
        if (inVehicle)
            at1 = Game.secondaryActor;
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
                // it, based on isVisibleNoHold.
                if (!isVisibleNoHold())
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
            if (rectsOverlap(Game.playerActor.bounds, attackBounds) && Game.playerActor.posY >= bounds[1] && Game.playerActor.posY <= bounds[3] && Game.playerActor.state != 29)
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
                    Game.setTileNoUndo(i, posY / 24, 20);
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
                    Game.setTileNoUndo(i, posY / 24, 0);
                // Opening launches the player if it is hanging (state 27) while this actor is
                // visible, since the tiles it held on to are now cleared.
                if (isVisible() && Game.playerActor.state == 27)
                    Game.playerActor.launch(0);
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
                        Game.secondaryActor.setState(30);
                    else
                        Game.playerActor.setState(103);
                } else {
                    setState(3);
                    if (inVehicle)
                        Game.secondaryActor.setState(31);
                    else
                        Game.playerActor.setState(104);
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
                        if ((actor = Game.findActor(boundsBackup[i])) != null) {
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
                                Game.camMinX = 0;
                                Game.camMaxX = 0;
                                Game.camMinY = 0;
                                Game.camMaxY = 0;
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
            au1 = Game.secondaryActor;
        else
            au1 = Game.playerActor;
        if (rectsOverlap(au1.bounds, bounds) && (au1.active2 || au1.platform != null)) {
            if (au1.partner != this && (flags & 0x100) == 0) {
                if (Game.pressedInput(65568)) {
                    blinded = false;
                    au1.setAttached(this);
                    Game.clearInput();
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
            partner = Game.findActor(linkId);
        Actor actor, actor1;
        if (inVehicle)
            actor = Game.secondaryActor;
        else
            actor = Game.playerActor;
        actor1 = actor;
        if (partner != null)
            actor1 = partner;
        if (inVehicle && (Game.secondaryActor.state == 28 || Game.secondaryActor.state == 2))
            return;
        if (rectsOverlap(actor1.bounds, is)) {
            if (partner != null) {
                posX = partner.posX;
                posY = partner.posY - 80;
                // Sits 80 px above the partner, shifted 30 px ahead while the player is in a
                // launch state, which matches where handleInteraction places the player's child.
                // Any such child is released.
                if (partner == Game.playerActor && (Game.playerActor.state == 55 || Game.playerActor.state == 77 || Game.playerActor.state == 78 || Game.playerActor.state == 79 || Game.playerActor.state == 80
                        || Game.playerActor.state == 81))
                    posX += Game.playerActor.facingLeft ? -30 : 30;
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
            Game.removeActor(this);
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
            if (typeId == 14 && rectsOverlap(Game.playerActor.bounds, attackBounds)) {
                printRect("cGame.s_assassin._rect,", Game.playerActor.bounds);
                printRect("_rectAtt,", attackBounds);
            }
            if (Game.playerActor.state == 55 || Game.playerActor.state == 77 || Game.playerActor.state == 78 || Game.playerActor.state == 79 || Game.playerActor.state == 80 || Game.playerActor.state == 81)
                if (rectsOverlap(Game.playerActor.bounds, attackBounds))
                    if (backPressed) {
                        if (cameraX == 0 && cameraY == 0) {
                            Game.playerActor.setState(18);
                            // With no recorded point, the player drops into state 18 at 2048
                            // px/256 per tick, heading right when this actor faces left and left
                            // otherwise.
                            Game.playerActor.velocityX = facingLeft ? 2048 : -2048;
                        } else {
                            // Velocities are in 1/256 px, so (delta << 8) / 14 covers the distance
                            // in 14 ticks. For example, cameraX 400 and posX 330 give 70 * 256 /
                            // 14 = 1280 per tick.
                            Game.playerActor.velocityX = (cameraX - Game.playerActor.posX - (facingLeft ? 0 : 0) << 8) / 14;
                            Game.playerActor.velocityY = (cameraY - Game.playerActor.posY - 0 << 8) / 14;
                            Game.playerActor.setState(56);
                        }
                    } else {
                        Game.playerActor.velocityX = 0;
                        Game.playerActor.velocityY = 0;
                        // Holds the player still in state 123 with timer 0 and counter 30.
                        // handleInteraction's state 30 keeps that state's child in place.
                        Game.playerActor.setState(123);
                        Game.playerActor.timer = 0;
                        Game.playerActor.counter = 30;
                    }
            break;
        }
    }
}
