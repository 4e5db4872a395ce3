/**
 * Per-frame behaviour routines for a level object that the player can touch, ride or be hurt by.
 * Each private routine drives one kind of object through its own state values, using setState and
 * checkFinished, and reuses generic counters such as timer, phase, ammo, attackType, lowLimit and
 * bounceCount as scratch fields. Most routines test Game.player.bounds against this object's
 * bounds, then attach the player with setParent(this), zero its velocities and snap its position,
 * and detach it with setParent(null) once they stop overlapping. The moving variants set a
 * velocity and then call resolveCollision, which lands, hangs or blocks whichever actor moves this
 * turn. New actors are spawned through createChild or spawnChild, set up through the shared
 * Actor.camera or target slot, passed to Game.addActor, and the slot is then cleared.
 */
public final class Monster extends Actor {
    short[] frameData;
    static Monster instance = null;

    /**
     * Runs a timed sequence tracked in phase. In phase 0 it waits for the player to touch while
     * state is 3, 4 or 5. Phase 1 counts timer down, and phase 2 waits for the animation to
     * finish. Each step adds 3 to state, so state 4 becomes 7, then 10, then 13, and phase 3 turns
     * the routine into a no-op.
     */
    private void updateState2() {
        if (phase == 3) {
            return;
        }
        // While overlapping, the player is only caught when in an interactive state and before
        // phase 2, so a finished or collapsing object no longer grabs.
        if (Actor.overlaps(Game.player.bounds, bounds)) {
            if (Actor.isInteractiveCode(Game.player.state) && phase < 2) {
                // Attach once only: skip when the player is already parented here or when bit 256
                // of stateFlags is set.
                if (Game.player.target2 != this &&
                        (stateFlags & 256) == 0) {
                    Game.player.setParent(this);
                    Game.clearInput();
                    // In states other than 0, 3, 9 and 12 the player is only clamped inside the
                    // edges, by half its own bounds width. For example, with bounds 100..200 and a
                    // 20-wide player whose left edge is at 90, posX becomes 110. The listed states
                    // centre the player instead.
                    if (state != 0 && state != 3 && state != 9 &&
                            state != 12) {
                        int playerCenter = Game.player.bounds[2] - Game.player.bounds[0];
                        if (Game.player.bounds[0] < bounds[0]) {
                            Game.player.posX = bounds[0] + (playerCenter / 2);
                        }
                        int playerWidth = Game.player.bounds[2] - Game.player.bounds[0];
                        if (Game.player.bounds[2] > bounds[2]) {
                            Game.player.posX = bounds[2] - (playerWidth / 2);
                        }
                    } else {
                        Game.player.posX = (bounds[0] + bounds[2]) / 2;
                    }
                    // The player's new state depends on whether its bounds bottom is above this
                    // object's bottom (44), or else whether it is standing still (37) or moving
                    // (128).
                    if (Game.player.bounds[3] < bounds[3]) {
                        Game.player.setState(44);
                    } else if (Game.player.velX == 0) {
                        Game.player.setState(37);
                    } else {
                        Game.player.setState(128);
                    }
                    // The player is placed one third of the way down: with bounds 60..150, posY is
                    // 60 + 30 = 90.
                    Game.player.posY = bounds[1] + ((bounds[3] - bounds[1]) / 3);
                    Game.player.accel = 0;
                    Game.player.accel2 = 0;
                    Game.player.velX = 0;
                    Game.player.velY = 0;
                }
                // The first touch in phase 0 starts the countdown and switches to the next
                // animation block.
                if (phase == 0 && (state == 3 || state == 4 || state == 5)) {
                    setState(state + 3);
                    phase = 1;
                }
            }
        } else {
            // When not overlapping, an attached player is released once it is more than 72 units
            // horizontally from the edge chosen by its facing, or once it has stopped with posY
            // different from this object's posY.
            if (Game.player.target2 == this &&
                    (Math.abs(Game.player.posX -
                            (Game.player.facingRight ? bounds[0] : bounds[2])) > 72 ||
                            Game.player.velX == 0 && Game.player.posY != posY)) {
                Game.player.setParent((Monster) null);
            }
        }
        // When the countdown ends, state advances again. If the player is still attached, it is
        // dropped: its posY is set to its bounds bottom and its state to 26.
        if (phase == 1) {
            if (timer > 0) {
                timer--;
                return;
            }
            setState(state + 3);
            phase = 2;
            if (Game.player.target2 == this) {
                Game.player.setParent((Monster)
                        null);
                Game.player.posY = Game.player.bounds[3];
                Game.player.setState(26);
                return;
            }
        } else {
            if (phase == 2) {
                int s = state;
                // s keeps the state read before checkFinished, and the final +3 is applied to that
                // value.
                if (checkFinished()) {
                    setState(s + 3);
                    phase = 3;
                }
            }
        }
    }

    /**
     * Carries the player while in state 0 and runs a looping cycle indexed by ammo. Ammo 0 waits
     * for timer, then loads lowLimit. Ammo 2 counts down, then sets state 3 and loads bounceCount.
     * Ammo 3 waits for the animation, then sets state 2. Ammo 1 counts down, then sets state 1 and
     * loads lowLimit. Ammo 4 waits for the animation, then returns to state 0. So state 0 lasts
     * lowLimit+1 calls and state 2 lasts bounceCount+1 calls.
     */
    private void updatePatrol(Monster other) {
        if (Actor.overlaps(Game.player.bounds, bounds)) {
            if (Game.player.target2 != this &&
                    (stateFlags & 256) == 0) {
                Game.player.setParent(this);
                Game.clearInput();
                // A player that is still or falling and is horizontally inside the edges is
                // centred and set to state 107. One that is past the edge it faces is put in state
                // 30, snapped to that edge, with targetIndex 107. Its motion is zeroed either way.
                if (Actor.isInteractiveCode(Game.player.state)) {
                    if (Game.player.velY >= 0 &&
                            Game.player.posX > bounds[0] &&
                            Game.player.posX < bounds[2]) {
                        Game.player.pushSideways(false, other);
                        Game.player.setState(107);
                        Game.player.posX = (bounds[0] + bounds[2]) / 2;
                        Game.player.posY = (bounds[1] + bounds[3]) / 2;
                    } else if (Game.player.facingRight && Game.player.posX > bounds[2] ||
                            !Game.player.facingRight && Game.player.posX < bounds[0]) {
                        Game.player.setState(30);
                        targetIndex = 107;
                        if (Game.player.facingRight) {
                            Game.player.posX = bounds[2];
                        } else {
                            Game.player.posX = bounds[0];
                        }
                        Game.player.posY = (bounds[1] + bounds[3]) / 2;
                    }
                    Game.player.accel = 0;
                    Game.player.accel2 = 0;
                    Game.player.velX = 0;
                    Game.player.velY = 0;
                }
            } else {
                // An already attached player that drops to state 0 is put back into state 107.
                if (Game.player.state == 0) {
                    Game.player.setState(107);
                }
            }
        } else {
            if (Game.player.target2 == this) {
                Game.player.setParent((Monster)
                        null);
            }
        }
        if (ammo == 2) {
            if (timer > 0) {
                timer--;
            } else {
                timer = bounceCount;
                setState(3);
                ammo = 3;
            }
        } else {
            if (ammo == 1) {
                if (timer > 0) {
                    timer--;
                } else {
                    timer = lowLimit;
                    setState(1);
                    ammo = 4;
                }
            } else {
                if (ammo == 4) {
                    if (checkFinished()) {
                        setState(0);
                        ammo = 2;
                    }
                } else {
                    if (ammo == 3) {
                        if (checkFinished()) {
                            setState(2);
                            ammo = 1;
                        }
                    } else {
                        if (ammo == 0) {
                            if (timer > 0) {
                                timer--;
                            } else {
                                timer = lowLimit;
                                ammo = 2;
                            }
                        }
                    }
                }
            }
        }
        // The player is carried only in state 0; as soon as the cycle leaves that state it is
        // released.
        if (Game.player.target2 == this && state != 0) {
            Game.player.setParent((Monster)
                    null);
        }
    }

    /**
     * bounceCount rises on every call and serves as a damage cooldown against Actor.fireDelay. In
     * states 8 and 9, a touching player gets event 42 with value 5 at most once per cooldown, and
     * the counter is reset to 0.
     */
    private void updateBehavior() {
        bounceCount++;
        switch (state) {
            // State 8 resets the spawn counter attackType before moving to state 9.
            case 8:
                if (checkFinished()) {
                    attackType = 0;
                    setState(9);
                }
                if (bounceCount > Actor.fireDelay && Actor.overlaps(Game.player.bounds, bounds)) {
                    bounceCount = 0;
                    Game.player.onEvent(42, 5, 0, this);
                    return;
                }
                break;
            case 9:
                // attackType counts the calls on which the player's target2 has groupId equal to
                // lowLimit. A child is spawned on the call where the count reaches exactly timer.
                // Once bounds[3] reaches ammo, the count is pushed to timer+1, so the spawn is
                // skipped and never retried.
                if (attackType < timer) {
                    if (Game.player.target2 != null &&
                            Game.player.target2.groupId == lowLimit) {
                        attackType++;
                    }
                    if (bounds[3] >= ammo) {
                        attackType = timer + 1;
                    }
                    if (attackType == timer) {
                        // The spawned child gets posY at this object's bottom, flag 16, and copies
                        // of timer, lowLimit and ammo. Actor.camera is nulled after Game.addActor
                        // so later spawns start from an empty slot.
                        createChild(18, 13, 8, 100);
                        Actor.camera.posY = bounds[3];
                        Actor.camera.stateFlags |= 16;
                        Actor.camera.timer = timer;
                        Actor.camera.lowLimit = lowLimit;
                        Actor.camera.ammo = ammo;
                        Game.addActor(Actor.camera);
                        Actor.camera = null;
                    }
                }
                if (bounceCount > Actor.fireDelay && Actor.overlaps(Game.player.bounds, bounds)) {
                    bounceCount = 0;
                    Game.player.onEvent(42, 5, 0, this);
                    return;
                }
                break;
            case 10:
            case 11:
                // target2 is looked up lazily from targetId on the first call where it is still
                // null.
                if (target2 == null && targetId > 0) {
                    target2 = Game.findActor(targetId);
                }
                // holdTime is 0 when free and counts up while nonzero. After a release it is set
                // to -15, so it climbs back to 0 over 15 calls, and only then can the player be
                // grabbed again.
                if (holdTime != 0) {
                    holdTime++;
                }
                // A grab needs the player above this object's bottom, in an interactive state,
                // overlapping, and not in the cooldown. The player is snapped to posX/posY with
                // zero velocity.
                if (Game.player.posY < bounds[3] &&
                        Actor.isInteractiveCode(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds) &&
                        holdTime == 0) {
                    Game.player.posX = posX;
                    Game.player.posY = posY;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    if (target2 != null) {
                        // facingRight is true when target2 lies to the left of this object.
                        Game.player.facingRight = target2.posX - posX < 0;
                    }
                    holdTime = 1;
                    // A player arriving in state 171 always gets 170, and one in 172 always gets
                    // 169. Otherwise the state comes from Game.randomRange(169, 171).
                    int nextState = Game.randomRange(169, 171);
                    if (Game.player.state == 171) {
                        nextState = 170;
                    } else if (Game.player.state == 172) {
                        nextState = 169;
                    }
                    Game.player.setState(nextState);
                    Game.player.target2 = this;
                }
                // After more than timer calls of holding, a player still in 169 or 170 is sent to
                // state 26 and the cooldown starts.
                if (holdTime > timer &&
                        (Game.player.state == 169 || Game.player.state == 170)) {
                    holdTime = -15;
                    Game.player.setState(26);
                    return;
                }
                break;
            default:
                // The default grab also requires the tile two rows below the player's tile
                // (24-unit tiles) to have a value below 12. The player is centred horizontally,
                // and velY is 0 for variant 1 and 1536 otherwise.
                if (Actor.isInteractiveCode(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds) &&
                        Game.player.target2 != this && (stateFlags & 256) == 0 &&
                        Game.tileAt(Game.player.posX / 24, (Game.player.posY / 24) + 2) < 12) {
                    Game.player.setParent(this);
                    Game.player.setState(71);
                    Game.clearInput();
                    Game.player.posX = (bounds[0] + bounds[2]) / 2;
                    Game.player.accel = 0;
                    Game.player.accel2 = 0;
                    Game.player.velX = 0;
                    if (variant == 1) {
                        Game.player.velY = 0;
                    } else {
                        Game.player.velY = 1536;
                    }
                }
                if (Game.player.target2 == this) {
                    // Touching hitBox drops the player 24 units down in state 26, and leaving
                    // bounds releases it in place. Both set cameraOffset to 101.
                    if (Actor.overlaps(Game.player.bounds, hitBox)) {
                        Game.player.cameraOffset = 101;
                        Game.player.setParent((Monster) null);
                        Game.player.posY += 24;
                        Game.player.setState(26);
                    }
                    if (!Actor.overlaps(Game.player.bounds, bounds)) {
                        Game.player.cameraOffset = 101;
                        Game.player.setParent((Monster) null);
                    }
                    // Variant 1 spawns its child once, on the first attached call while attackType
                    // is -1, and attackType 0 blocks repeats. Here the child's ammo is the current
                    // bounds bottom.
                    if (variant == 1 && attackType == -1) {
                        attackType = 0;
                        createChild(18, 13, 8, 100);
                        Actor.camera.stateFlags |= 16;
                        Actor.camera.timer = timer;
                        Actor.camera.lowLimit = lowLimit;
                        Actor.camera.ammo = bounds[3];
                        Game.addActor(Actor.camera);
                        Actor.camera = null;
                    }
                }
                break;
        }
    }

    /**
     * Staged hazard driven by state. Some states only count down or wait for animations, and
     * others move with updateMotion, hurt or trigger the player, or spawn and remove actors.
     * States 20 and 21 form a loop between a spawner and the child it launches, and states 33 to
     * 36 run a one-shot timed effect that removes itself.
     */
    private void updateStage() {
        Actor a2;
        int[] tempBounds;
        int i;

        switch (state) {
            case 0:
                return;
            case 1:
                // Entering this stage also starts the linked actor of kind 42 if it is still in
                // state 0, by setting flag 16 and state 1, so such objects can trigger in a chain.
                if (targetId != -1) {
                    a2 = Game.findActor(targetId);
                    if (a2 != null && a2.kind == 42 && a2.state == 0) {
                        a2.stateFlags |= 16;
                        a2.setState(1);
                    }
                }
                timer--;
                if (timer < 0) {
                    setState(2);
                    // Actor.blinkCounter is shared by all such objects, so effect 31 plays only
                    // when the count is even, that is on every second one that reaches this point.
                    Actor.blinkCounter++;
                    if (Actor.blinkCounter % 2 == 0) {
                        Game.playEffect(31);
                        return;
                    }
                }
                break;
            case 2:
                if (Actor.overlaps(Game.player.bounds, bounds)) {
                    // Variant 0 sends event 42 with 100 on every overlapping call. Other variants
                    // send event 4 only while timer <= 0 and then set timer to 1, so they fire
                    // once.
                    if (variant == 0) {
                        Game.player.onEvent(42, 100, 0, this);
                    } else if (timer <= 0) {
                        timer = 1;
                        Game.player.onEvent(4, 0, 0, this);
                    }
                }
                // Flag 16 is cleared when the animation ends and the object moves on to state 3.
                if (checkFinished()) {
                    stateFlags &= ~16;
                    setState(3);
                }
                break;
            case 3:
            case 8:
                // Variant 0 moves and stops the player's horizontal speed and input on contact. It
                // sets Actor.bumped when the player is within one 24-unit tile of either side.
                if (variant == 0) {
                    updateMotion(Actor.isEnemyTurn);
                    if (Actor.overlaps(Game.player.bounds, bounds)) {
                        Game.player.velX = 0;
                        Game.clearInput();
                    }
                    // Own bounds widened by one tile on each side
                    tempBounds = new int[4];
                    tempBounds[0] = bounds[0] - 24;
                    tempBounds[2] = bounds[2] + 24;
                    tempBounds[1] = bounds[1];
                    tempBounds[3] = bounds[3];
                    if (Actor.overlaps(Game.player.bounds, tempBounds)) {
                        Actor.bumped = true;
                    }
                }
                break;
            case 4:
                updateMotion(Actor.isEnemyTurn);
                // hitBox[0] != hitBox[2] means the player's hitBox is not empty. Only then can it
                // break this object, through state 5 into the inert state 6.
                if (Game.player.hitBox[0] != Game.player.hitBox[2] &&
                        Actor.overlaps(bounds, Game.player.hitBox)) {
                    setState(5);
                }
                break;
            case 5:
                if (checkFinished()) {
                    setState(6);
                }
                break;
            case 6:
                return;
            case 10:
            case 11:
            case 12:
                updateMotion(Actor.isEnemyTurn);
                // When the animation ends, state 11 goes to 9 and 10 goes to 12, while 12 stays
                // and keeps moving.
                if (checkFinished()) {
                    if (state == 11) {
                        setState(9);
                    } else if (state == 10) {
                        setState(12);
                    }
                }
                break;
            case 14:
            case 17:
                updateMotion(Actor.isEnemyTurn);
                break;
            case 19:
                return;
            case 20:
                if (target2 == null && targetId != -1) {
                    target2 = Game.findActor(targetId);
                }
                // Contact with hitBox sends event 4 only after Actor.idleTimer exceeds 30, and the
                // timer is then reset, giving a shared cooldown.
                if (Actor.idleTimer > 30 && Actor.overlaps(Game.player.bounds, hitBox)) {
                    Game.player.onEvent(4, 0, 0, this);
                    Actor.idleTimer = 0;
                }
                // At the end of the animation the spawner waits in state 19 and launches a child
                // of kind 42 in state 21, 12 units lower, with velY 2048 and accel2 1536. energy
                // and damage hold its position shifted left by 8 bits (×256). Its target2 points
                // back to this spawner.
                if (checkFinished()) {
                    setState(19);
                    createChild(42, 27, 21, 99);
                    Actor.camera.posY += 12;
                    Actor.camera.velY = 2048;
                    Actor.camera.accel2 = 1536;
                    Actor.camera.energy = Actor.camera.posX << 8;
                    Actor.camera.damage = Actor.camera.posY << 8;
                    Actor.camera.target2 = this;
                    Game.addActor(Actor.camera);
                    Actor.camera = null;
                    return;
                }
                break;
            case 21:
                // The falling child keeps accel2 at 1536 and hurts the player with the shared
                // idleTimer cooldown.
                accel2 = 1536;
                if (Actor.idleTimer > 30 && Actor.overlaps(Game.player.bounds, hitBox)) {
                    Game.player.onEvent(42, 5, 0, this);
                    Actor.idleTimer = 0;
                }
                // If the spawner has a target2, the child is removed once its bottom reaches that
                // target's posY. The spawner goes back to 20, which restarts the loop, and the
                // target goes to 23. Otherwise the child is removed once posY exceeds
                // Game.gameTime by more than 360.
                if (target2.target2 != null) {
                    updateBounds();
                    if (bounds[3] >= target2.target2.posY) {
                        target2.setState(20);
                        target2.target2.setState(23);
                        Game.removeActor(this);
                    }
                } else {
                    if (posY - Game.gameTime > 360) {
                        target2.setState(20);
                        Game.removeActor(this);
                    }
                }
                break;
            case 22:
                if (Actor.idleTimer > 30 && Actor.overlaps(Game.player.bounds, hitBox)) {
                    Game.player.onEvent(42, 5, 0, this);
                    Actor.idleTimer = 0;
                }
                break;
            case 23:
                if (Actor.idleTimer > 30 && Actor.overlaps(Game.player.bounds, hitBox)) {
                    Game.player.onEvent(42, 5, 0, this);
                    Actor.idleTimer = 0;
                }
                // State 23 keeps hurting and settles into state 22 when its animation ends.
                if (checkFinished()) {
                    setState(22);
                }
                break;
            case 33:
                // One-shot setup. The timer is 25 plus Game.randomRange(0, 8), and the spawned
                // target is placed 50 units above this object.
                setState(34);
                timer = 25 + Game.randomRange(0, 8);
                spawnChild(7, 6, 44, 302);
                target.posX = posX;
                target.posY = posY - 50;
                return;
            case 34:
                // After the countdown the target reference is dropped and the effect starts, with
                // the same even-count sound rule as state 1.
                timer--;
                if (timer < 0) {
                    target = null;
                    setState(35);
                    Actor.blinkCounter++;
                    if (Actor.blinkCounter % 2 == 0) {
                        Game.playEffect(31);
                    }
                }
                break;
            case 35:
            case 36:
                // Contact in state 35 with timer <= 0 sets timer to 1 on every actor of kind 42
                // whose extraA is -98. The timer checks in states 2 and 35 then block further
                // triggers from those actors.
                if (state == 35 && timer <= 0 &&
                        Actor.overlaps(Game.player.bounds, bounds)) {
                    for (i = 0; i < Game.actorCount; i++) {
                        if (Game.actors[i] != null && Game.actors[i].extraA == -98 &&
                                Game.actors[i].kind == 42) {
                            Game.actors[i].timer = 1;
                        }
                    }
                    Game.player.onEvent(4, 0, 0, this);
                }
                if (state == 35) {
                    if (checkFinished()) {
                        setState(36);
                        timer = 5;
                    }
                } else {
                    // State 36 removes the object after 6 calls, as timer goes from 5 to -1.
                    timer--;
                    if (timer < 0) {
                        Game.removeActor(this);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Catches the player on contact during the player's turn, unless it is in state 182, already
     * parented here, or bit 256 of stateFlags is set. It releases the player as soon as they stop
     * overlapping.
     */
    private void bounceOffPlayer() {
        if (Actor.overlaps(Game.player.bounds, bounds)) {
            if (!Actor.isEnemyTurn &&
                    Game.player.state != 182 &&
                    Game.player.target2 != this &&
                    (stateFlags & 256) == 0) {
                Game.player.setParent(this);
                Game.player.setState(135);
                Game.player.posX = (bounds[0] + bounds[2]) / 2;
                // The player is centred horizontally and placed 10 units below the vertical
                // centre: bounds 40..100 give posY 80. Its timer is reset for state 135.
                int col3 = (bounds[1] + bounds[3]) / 2 + 10;
                Game.player.posY = col3;
                Game.player.velX = 0;
                Game.player.velY = 0;
                Game.player.accel = 0;
                Game.player.accel2 = 0;
                Game.player.timer = 0;
            }
        } else {
            if (Game.player.target2 == this) {
                Game.player.setParent((Monster)
                        null);
            }
        }
    }

    /**
     * States 0, 1 and 3 grab an interactive player, and states 2 and 4 catch only a player in
     * state 187 during the player's turn. Every other state does nothing.
     */
    private void checkPlayerGrab() {
        switch (state) {
            default:
                return;
            case 0:
            case 1:
            case 3:
                if (Actor.isInteractiveCode(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds) &&
                        Game.player.target2 != this && (stateFlags & 256) == 0) {
                    // Try the grab pose; restore the previous pose if it does not fit
                    int s = Game.player.state;
                    int f = Game.player.animFrame2;
                    // state and animFrame2 are written directly rather than through setState, so
                    // the old pose can be restored exactly when the state 164 bounds do not reach
                    // this object.
                    Game.player.state = 164;
                    Game.player.animFrame2 = 0;
                    Game.player.updateBounds();
                    if (!Actor.overlaps(bounds, Game.player.bounds)) {
                        Game.player.state = s;
                        Game.player.animFrame2 = f;
                        Game.player.updateBounds();
                        return;
                    }
                    Game.player.setParent(this);
                    Game.clearInput();
                    Game.player.posX = (bounds[0] + bounds[2]) / 2;
                    // State 0 hangs the player at the bottom edge in state 186, and states 1 and 3
                    // use state 165 at the current height.
                    if (state == 0) {
                        Game.player.setState(186);
                        Game.player.posY = bounds[3];
                    } else {
                        Game.player.setState(165);
                    }
                    Game.player.accel = 0;
                    Game.player.accel2 = 0;
                    Game.player.velX = 0;
                    Game.player.velY = 0;
                }
                // Leaving bounds releases the player with cameraOffset 101.
                if (Game.player.target2 == this &&
                        !Actor.overlaps(Game.player.bounds, bounds)) {
                    Game.player.cameraOffset = 101;
                    Game.player.setParent((Monster)
                            null);
                }
                return;
            case 2:
            case 4:
                if (Actor.overlaps(Game.player.bounds, bounds)) {
                    if (!Actor.isEnemyTurn &&
                            Game.player.state == 187 &&
                            Game.player.target2 != this &&
                            (stateFlags & 256) == 0) {
                        Game.player.setParent(this);
                        // State 2 throws the player back against its facing with velX ±4096 and
                        // places it 25 units past the centre in the facing direction. With bounds
                        // 100..200 and facing right, that gives posX 175 and velX -4096. State 4
                        // stops it at the left edge when facing right and at the right edge when
                        // facing left.
                        if (state == 2) {
                            Game.player.setState(188);
                            Game.player.velX = Game.player.facingRight ? -4096 : 4096;
                            int centerX = (bounds[0] + bounds[2]) / 2;
                            int offset = Game.player.facingRight ? 25 : -25;
                            Game.player.posX = centerX + offset;
                        } else {
                            Game.player.setState(189);
                            Game.player.velX = 0;
                            Game.player.posX = Game.player.facingRight ? bounds[0] : bounds[2];
                        }
                        Game.player.velY = 0;
                        Game.player.accel = 0;
                        Game.player.accel2 = 0;
                        // Both catches put the player on the top edge with zeroed timer and
                        // motion.
                        Game.player.posY = bounds[1];
                        Game.player.timer = 0;
                    }
                    return;
                }
                if (Game.player.target2 == this) {
                    Game.player.setParent((Monster) null);
                }
                return;
        }
    }

    /**
     * Handles whichever actor moves this turn: the player, or Game.partner when Actor.isEnemyTurn
     * is set. The riding flag records whether that actor is currently carried. The monster
     * argument is only passed on to tryAttach.
     */
    private void resolveCollision(final Monster monster) {
        boolean onTop = false;
        boolean grabEdge = false;

        Actor mover = Game.player;
        if (Actor.isEnemyTurn) {
            mover = Game.partner;
        }
        // An actor hanging in state 30 or 32 (player) or 28 (partner) is carried only while riding
        // and while its posX is past this object's posX on the side it faces. It then gets this
        // object's velX added and velY copied.
        if (!Actor.isEnemyTurn && (mover.state == 30 || mover.state == 32) ||
                Actor.isEnemyTurn && mover.state == 28) {
            if (!riding || (
                    (mover.facingRight || mover.posX >= posX) &&
                            (!mover.facingRight || mover.posX <= posX)))
                return;
            mover.velX += velX;
            mover.velY = velY;
            mover.posY = bounds[1] + 1;
            return;
        }

        // Both sets of bounds are refreshed first, because the overlap tests below use them.
        updateBounds();
        mover.updateBounds();
        if (!riding) {
            boolean blocked = false;
            // Feet region of the mover
            int[] bounds3 = new int[4];
            // The feet band is the mover's lowest 40 units. onTop holds when this object's top
            // lies inside it: with the mover's bottom at 300, a top between 260 and 300 counts.
            bounds3[0] = mover.bounds[0];
            bounds3[1] = mover.bounds[3] - 40;
            bounds3[2] = mover.bounds[2];
            bounds3[3] = mover.bounds[3];

            if (Actor.overlaps(bounds3, bounds) && bounds[1] >= bounds3[1] &&
                    bounds[1] <= bounds3[3]) {
                onTop = true;
            }
            if (!onTop) {
                // Reach region around the mover for grabbing the edge
                int[] bounds4 = new int[4];
                // The reach box is the mover's bounds widened by 12 on each side and raised by 20.
                // An edge grab also needs the mover to be moving or in an interactive or special
                // state, and to be beyond this object's edge on the side it faces.
                bounds4[0] = mover.bounds[0] - 12;
                bounds4[1] = mover.bounds[1] - 20;
                bounds4[2] = mover.bounds[2] + 12;
                bounds4[3] = mover.bounds[3] - 20;
                if ((mover.velX != 0 ||
                        !Actor.isEnemyTurn && Actor.isInteractiveCode(mover.state) ||
                        Actor.isEnemyTurn && Actor.isSpecialType(mover.state)) &&
                        Actor.overlaps(bounds4, bounds) && bounds[1] >= bounds4[1] &&
                        bounds[1] <= bounds4[3] &&
                        (!mover.facingRight && mover.posX < bounds[0] ||
                                mover.facingRight && mover.posX > bounds[2])) {
                    grabEdge = true;
                }
            }
            if (!onTop && !grabEdge && Actor.overlaps(mover.bounds, bounds)) {
                blocked = true;
            }
            if (onTop) {
                // If the mover can interact, tryAttach succeeds and airTime <= 0, the landing is
                // left to that attachment and this object does not start carrying it.
                if (mover.canInteract()) {
                    if (mover.tryAttach(monster)) {
                        if (mover.airTime <= 0) {
                            return;
                        }
                    }
                }
                riding = true;
                mover.attached = this;
                // A mover that lands while still moving vertically is switched to state 19
                // (partner) or 29 (player).
                if (mover.velY != 0) {
                    if (Actor.isEnemyTurn) {
                        mover.setState(19);
                    } else {
                        mover.setState(29);
                    }
                }
                mover.posY = bounds[1] + 1;
                mover.velX += velX;
                mover.velY = velY;
                return;
            }
            if (grabEdge) {
                if (mover.canInteract() &&
                        mover.tryAttach(monster)) {
                    if (mover.airTime <= 0) {
                        return;
                    }
                }
                riding = true;
                mover.attached = this;
                // An edge grab puts the mover in state 28 or 30, pins it to the left or right top
                // corner by its facing, and gives it this object's velX.
                if (Actor.isEnemyTurn) {
                    mover.setState(28);
                } else {
                    mover.setState(30);
                }
                if (mover.facingRight) {
                    mover.posX = bounds[2];
                } else {
                    mover.posX = bounds[0];
                }
                mover.posY = bounds[1];
                mover.accel = 0;
                mover.accel2 = 0;
                mover.velX = velX;
                mover.velY = 0;
                return;
            }
            if (blocked) {
                // When this object is still or rising, the mover is pushed below it. Its posY
                // keeps its offset from its own top, so a mover at posY 200 with top 160 under a
                // bottom of 170 ends at 211.
                if (velY <= 0) {
                    mover.velY = 0;
                    mover.posY = (mover.posY - mover.bounds[1]) + (bounds[3] + 1);
                    return;
                }
                // When this object moves down, only a mover facing against this object's
                // horizontal motion is moved. posX keeps its offset from mover.bounds[0] but is
                // re-based on this object's left or right edge, and accel and velX are zeroed.
                if (!mover.facingRight && velX > 0) {
                    mover.posX = (mover.posX - mover.bounds[0]) + bounds[0] - 1;
                    mover.accel = 0;
                    mover.velX = 0;
                    return;
                }
                if (mover.facingRight && velX < 0) {
                    mover.posX = bounds[2] + (mover.posX - mover.bounds[0]) + 1;
                    mover.accel = 0;
                    mover.velX = 0;
                    return;
                }
            }
        } else {
            // While riding, losing overlap ends the ride, and mover.attached is cleared only if it
            // still points here.
            if (!Actor.overlaps(mover.bounds, bounds)) {
                riding = false;
                if (mover.attached == this) {
                    mover.attached = null;
                }
            } else {
                if (mover.attached == null) {
                    mover.attached = this;
                    if (mover.velY > 0) {
                        if (Actor.isEnemyTurn) {
                            mover.setState(19);
                        } else {
                            mover.setState(29);
                        }
                    }
                }
                // A player in state 27 is switched to 29 before being carried. Every other case is
                // carried directly.
                if (Actor.isEnemyTurn || mover.state != 27) {
                    mover.posY = bounds[1] + 1;
                    mover.velX += velX;
                    mover.velY = velY;
                    return;
                }
                mover.setState(29);
                mover.posY = bounds[1] + 1;
                mover.velX += velX;
                mover.velY = velY;
            }
        }
    }

    /**
     * Moving block. Variants 2 and 3 run only while the player is inside hitBox within this
     * object's vertical span and not in state 32. Variants 0 and 1 keep whatever phase they are
     * given.
     */
    private void updateMovement2() {
        updateBounds();
        if (variant == 2 || variant == 3) {
            if (Actor.overlaps(Game.player.bounds, hitBox) &&
                    Game.player.posY >= bounds[1] &&
                    Game.player.posY <= bounds[3] &&
                    Game.player.state != 32) {
                phase = 1;
            } else {
                phase = 0;
            }
        }

        if (phase != 0) {
            // Variants 0 and 2 move on x and the others on y, at speed ammo between lowLimit and
            // bounceCount. At a limit the block pauses for timer calls using attackType, then
            // reverses. With ammo 256, bounceCount 600 and timer 30, velX is 0 for 30 calls after
            // posX reaches 600, and it becomes -256 on the next call.
            if (variant == 0 || variant == 2) {
                velX = ammo;
                if (velX < 0 && posX <= lowLimit ||
                        velX > 0 && posX >= bounceCount ||
                        (velX == 0 && attackType > 0)) {
                    if (attackType < timer) {
                        velX = 0;
                        attackType++;
                    } else {
                        attackType = 0;
                        ammo *= -1;
                        velX = ammo;
                    }
                }
            } else {
                velY = ammo;
                if (velY < 0 && posY <= lowLimit ||
                        velY > 0 && posY >= bounceCount ||
                        (velY == 0 && attackType > 0)) {
                    if (attackType < timer) {
                        attackType++;
                        velY = 0;
                    } else {
                        attackType = 0;
                        ammo *= -1;
                        velY = ammo;
                    }
                }
            }
            // State 1 marks motion and state 0 marks rest. Collision is resolved every call, so
            // riders follow even a stopped block.
            setState(1);
        } else {
            velX = 0;
            velY = 0;
            setState(0);
        }
        resolveCollision(this);
    }

    /**
     * Alternates between a solid state 0 and an open state 1, using the transition states 3 and 2
     * and counting only while phase is nonzero. Entering a state writes tile 20 (solid) or 0
     * (open) into three cells around posX/24 on row posY/24, so posX 240 and posY 96 give columns
     * 9 to 11 of row 4.
     */
    private void updatePlatformMove() {
        int i;

        switch (state) {
            case 0:
                // attackType records which tiles were last written, so the map is changed only
                // once per visit. The transition states reset it to 0.
                if (attackType != 1) {
                    attackType = 1;
                    for (i = posX / 24 - 1; i <= posX / 24 + 1; i++) {
                        Game.setTile(i, posY / 24, 20);
                    }
                }
                if (phase != 0) {
                    timer++;
                    // A negative limit keeps timer at limit - 1, which never exceeds the limit, so
                    // the state holds forever. For example, lowLimit -1 gives timer -2.
                    if (lowLimit < 0) {
                        timer = lowLimit - 1;
                    }
                    if (timer > lowLimit) {
                        timer = 0;
                        setState(3);
                    }
                }
                break;
            case 1:
                if (attackType != 2) {
                    attackType = 2;
                    for (i = posX / 24 - 1; i <= posX / 24 + 1; i++) {
                        Game.setTile(i, posY / 24, 0);
                    }
                }
                if (phase != 0) {
                    timer++;
                    if (bounceCount < 0) {
                        timer = bounceCount - 1;
                    }
                    if (timer > bounceCount) {
                        timer = 0;
                        setState(2);
                    }
                }
                break;
            case 2:
                if (checkFinished()) {
                    timer = 0;
                    attackType = 0;
                    setState(0);
                }
                break;
            case 3:
                if (checkFinished()) {
                    timer = 0;
                    attackType = 0;
                    setState(1);
                }
                return;
        }
    }

    /**
     * In state 0 with a nonzero phase, the block moves vertically at speed ammo and flips
     * direction once posY is at or beyond lowLimit or bounceCount. With phase 0 it stops. Other
     * states keep their velY, and collision is resolved every call.
     */
    private void updateSimpleMove() {
        switch (state) {
            case 0:
                if (phase != 0) {
                    velY = ammo;
                    if (posY <= lowLimit || posY >= bounceCount) {
                        ammo *= -1;
                        velY = ammo;
                    }
                } else {
                    velY = 0;
                }
                break;
            default:
                break;
        }
        resolveCollision(this);
    }

}
