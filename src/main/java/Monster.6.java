/**
 * Runs several per-tick behaviours for one kind of actor, each a state machine over the inherited
 * state field that moves forward when checkFinished() reports the current animation done and
 * setState() picks the next one. The behaviours share static data: the others array is a pool of
 * shots that one behaviour launches, another moves and a third tests for hits, Actor.lockedTarget
 * holds the lunging enemy nearest the player, and Actor.camera briefly holds each actor that
 * createChild() has just made. Chain segments are linked forward through base, and each segment's
 * prevObject points back to the head. Most branches read or change global Game state: the player,
 * scroll position, score, tiles and music.
 */
public final class Monster extends Actor {
    /**
     * Passed to tryHit() on every updatePatrol() tick, whatever the state.
     */
    private static final int MAX_HP = 300;
    private static final int PATROL_MOVE_SPEED = 10;
    private static final int PATROL_RISE_SPEED = 15;
    private static final int PATROL_STOP_DURATION = 10;
    private static final int PATROL_PHASE_GRACE = 20;
    private static final int PATROL_ASCEND_SPEED = 5;
    /**
     * Used with offsets: the drop trigger needs the player more than 80 below and within 49 pixels
     * either side, and the drop target is 50 above the player.
     */
    private static final int PATROL_ESCORT_DISTANCE = 60;
    private static final int FOLLOW_EXIT_OFFSET = 360;
    /**
     * Used both for the trigger test (divided by 8, so 25) and to re-anchor checkEnemyBounce 200
     * pixels behind the scroll position.
     */
    private static final int ZOMBIE_APPROACH_RANGE = 200;
    /**
     * Divisor in updateFollow() that turns the vertical gap to the partner into a launch velocity.
     */
    private static final int TRANSFORM_SETTLE_RANGE = 351;
    /**
     * Screen x, relative to Game.cameraX, where a lunger moving right stops and pins itself;
     * SKELETON_WALL_OFFSET is the same for one moving left.
     */
    private static final int SKELETON_WALL_DISTANCE = 50;
    private static final int SKELETON_WALL_OFFSET = 590;
    /**
     * Shot pool. An entry with stateFlags bit 0x10 is in flight: updateState3() claims the first
     * entry without it, updateFollow() clears it again, and updateBehavior2() counts only flagged
     * entries in state 0 as hits.
     */
    public static Monster[] others;
    static Monster instance = null;
    short[] frameData;

    /**
     * State 0 waits for the player to touch it while in a wall state and press the key; state 1
     * plays until finished, then throws the linked actor and records the collection. State 2
     * matches no case, so the collection is counted only once.
     */
    private void checkPlayerHit() {
        switch (state) {
            case 0:
                // The player touches it and presses the key.
                if (Actor.isWallCode(Game.player.state)
                        && Actor.overlaps(Game.player.bounds, bounds)) {
                    // Set on every tick of contact, even when the key is not pressed.
                    Actor.actionHint = true;
                    if (Game.isKeyPressed(65568)) {
                        setState(1);
                        // Player and this actor change state on the same tick, so both animations
                        // start together.
                        Game.player.setState(123);
                        return;
                    }
                }
                break;
            case 1:
                if (checkFinished()) {
                    // The link is resolved by id only when needed and only once; targetId -1 means
                    // there is nothing to launch.
                    if (target2 == null && targetId != -1) {
                        target2 = Game.findActor(targetId);
                    }
                    // Only an actor of kind 36 is thrown, from 21 right and 15 below this one.
                    // Velocities here hold 8 fractional bits, so -4 * 0x100 is -1024, an upward
                    // speed of 4 pixels.
                    if (target2 != null && target2.kind == 36) {
                        target2.posX = posX + 21;
                        target2.posY = posY + 15;
                        target2.velY = -4 * 0x100;
                        target2.setState(1);
                        target2.timer = 3;
                    }
                    setState(2);
                    // Each variant owns one bit, so variant 3 sets bit 8; the count still goes up
                    // by one per collection.
                    Game.collectedMask |= 1 << variant;
                    Game.collectedCount++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 1 homes on the centre of the player's bounds, and state 3 waits for the jingle
     * animation, then removes itself and reloads the current stage.
     */
    private void chasePlayer() {
        switch (state) {
            case 0:
                break;
            case 1:
                // Glide toward the centre of the player.
                if (this.checkFinished()) {
                    // Timer counts the steps left, and the clamp at 1 keeps the divisions below
                    // from dividing by zero. Example: 120 pixels away with timer 4 gives timer 3,
                    // a step of 40 pixels and velX = 40 << 8 = 10240.
                    timer--;
                    if (timer < 1) {
                        timer = 1;
                    }
                    velX = (((Game.player.bounds[0] + Game.player.bounds[2]) / 2 - posX) / timer) << 8;
                    velY = (((Game.player.bounds[1] + Game.player.bounds[3]) / 2 - posY) / timer) << 8;

                    // Integer division leaves a remainder, so on contact or on the last step the
                    // position is snapped exactly to the centre and motion stops.
                    if (Actor.overlaps(Game.player.bounds, bounds) || timer == 1) {
                        velY = 0;
                        velX = 0;
                        posX = (Game.player.bounds[0] + Game.player.bounds[2]) / 2;
                        posY = (Game.player.bounds[1] + Game.player.bounds[3]) / 2;
                        cameraOffset = 200;
                        setState(3);
                        Game.playJingle(27);
                    }
                }
                break;
            case 3:
                if (checkFinished()) {
                    // The actor is removed before the stage reloads, and a player in state 67 gets
                    // one air jump back afterwards.
                    cameraOffset = 3;
                    Game.stopSounds();
                    Game.setMode(17);
                    Game.removeActor(this);
                    Game.stageLoader.load(0 + Game.stageIndex);
                    if (Game.player.state == 67) {
                        Game.player.airJumps = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steers the player-controlled actor from input: it keeps position inside the Actor limits,
     * decays cooldown, swaps music during power-up and fires shots from the others pool. Once
     * airTime runs out, state 7 runs its animation and then switches the game mode to 12.
     */
    private void updateState3() {
        // The skip check comes first, so a skip ends the tick before any movement or state change.
        if (Game.canSkip && Game.isKeyPressed(1024)) {
            Game.setMode(15);
            return;
        }
        fireTimer++;
        // Each limit applies only when positive, so a limit of 0 leaves that side unbounded.
        if (Actor.clampBounds) {
            if (Actor.minX > 0 && posX < Actor.minX) {
                posX = Actor.minX;
            } else if (Actor.maxX > 0 && posX > Actor.maxX) {
                posX = Actor.maxX;
            }
            if (Actor.minY > 0 && posY < Actor.minY) {
                posY = Actor.minY;
            } else if (Actor.maxY > 0 && posY > Actor.maxY) {
                posY = Actor.maxY;
            }
        }

        if (cooldown > 0) {
            // Decays by 3 per tick and floors at 0, e.g. 5 becomes 2 and then 0.
            cooldown -= 3;
            if (cooldown < 0) {
                cooldown = 0;
            }
        }

        if (airTime <= 0) {
            cooldown = 0;
            airTime = 0;
            setState(7);
        }

        if (Game.scrollPhase == 10) {
            accelX = Game.scrollSpeed << 1;
            checkEnemyBounce = (Game.scrollPos >> 8) - 240;
        }
        // Above phase 10 horizontal acceleration is twice the scroll speed. Otherwise it is zero
        // and checkEnemyBounce trails the scroll pixel position (scrollPos holds 8 fractional
        // bits) by 160.
        if (Game.scrollPhase > 10) {
            accelX = Game.scrollSpeed << 1;
        } else {
            accelX = 0;
            checkEnemyBounce = (Game.scrollPos >> 8) - 160;
        }

        // Comparing currentMusic first means each switch is issued once per transition, not on
        // every tick.
        if (Game.powerTimer > 0 && Game.currentMusic != 7) {
            Game.playMusic(7);
        } else if (Game.powerTimer == 0 && Game.currentMusic == 7) {
            Game.playStageMusic();
        }

        // States 1 and 2 are held-direction moves, 3 and 6 allow free movement until their
        // animation ends, 4 and 5 are turn animations, and 7 is the ending.
        switch (state) {
            case 0:
                velY = 0;
                velX = 0;
                // 4 * 0x240 is 2304, i.e. 9 pixels in 8.8 fixed point.
                if (Game.isKeyDown(8256)) {
                    setState(2);
                    velX = 4 * 0x240;
                    facingRight = false;
                } else if (Game.isKeyDown(16 | 4096)) {
                    setState(1);
                    velX = -4 * 0x240;
                    facingRight = false;
                }
                break;
            case 1:
                // The velocity set on entry stays while the key is held; on release, or when
                // inputState is 1, state 0 zeroes it on the next tick.
                if (Game.isKeyReleased(16 | 4096) || Game.inputState == 1) {
                    facingRight = true;
                    setState(0);
                    break;
                }
                break;
            case 2:
                if (Game.isKeyReleased(8256) || Game.inputState == 1) {
                    facingRight = false;
                    setState(0);
                    break;
                }
                break;
            case 3:
            case 6:
                // Velocity is cleared first each tick, so the actor moves only while a key is
                // down.
                velY = 0;
                velX = 0;
                if (Game.isKeyDown(8256)) {
                    velX = 4 * 0x240;
                } else if (Game.isKeyDown(16 | 4096)) {
                    velX = -4 * 0x240;
                }
                if (this.checkFinished()) {
                    setState(0);
                    break;
                }
                break;
            case 4:
            case 5:
                if (this.checkFinished()) {
                    // State 5 ends facing right and state 4 ends facing left.
                    if (state == 5) {
                        facingRight = true;
                    } else {
                        facingRight = false;
                    }
                    setState(0);
                }
                break;
            case 7:
                if (checkFinished()) {
                    Game.setMode(12);
                }
                break;
            default:
                break;
        }

        // Turning, firing and vertical movement are read only in the idle and moving states, so
        // they are locked out during the fire, turn and ending animations.
        if (state == 0 || state == 1 || state == 2) {
            if (Game.isKeyPressed(1)) {
                if (Actor.lockedTarget != null) {
                    // True when the locked target lies to the left, which picks state 5;
                    // facingRight is then forced false until that animation's end sets it true.
                    facingRight = Actor.lockedTarget.posX - posX < 0;
                }
                setState(facingRight ? 5 : 4);
                facingRight = false;
            }
            // fireTimer counts up every tick and is reset on each shot, so shots are at least 4
            // ticks apart. Each shot costs 4 energy, except in game mode 2, where it is free and
            // needs no energy.
            if (fireTimer > 3 && (Game.energy >= 4 || Game.gameMode == 2)
                    && Game.isKeyPressed(65568)) {
                fireTimer = 0;
                if (Game.gameMode != 2) {
                    Game.energy -= 4;
                }
                setState(3);
                facingRight = false;
                // Claims the first free entry: marks it in flight, clears 0x80, places it 4 left
                // of and 43 above this actor, and copies checkEnemyBounce so it scrolls with this
                // frame. If every entry is in flight no shot is launched, though the energy cost
                // and state 3 still apply.
                for (int i = 0; i < others.length; i++) {
                    if (others[i] != null && (others[i].stateFlags & 0x10) == 0) {
                        others[i].stateFlags |= 0x10;
                        others[i].stateFlags &= ~0x80;
                        others[i].displayPower = 100;
                        others[i].posX = posX - 4;
                        others[i].posY = posY - 43;
                        others[i].checkEnemyBounce = checkEnemyBounce;
                        others[i].setState(2);
                        others[i].velY = 0;
                        Game.playSound(33);
                        break;
                    }
                }
            }

            // A release of either vertical key takes priority and stops vertical motion that tick;
            // otherwise one key gives +2304 and the other -2304.
            if (Game.isKeyReleased(33024) || Game.isKeyReleased(16388)) {
                velY = 0;
            } else if (Game.isKeyDown(33024)) {
                velY = 4 * 0x240;
            } else if (Game.isKeyDown(16388)) {
                velY = -4 * 0x240;
            }
        }
    }

    /**
     * Drives enemies that wake as the scroll position nears them. Variant 1 charges and then drops
     * at the player, other variants turn and walk off, and state 9 enemies walk in, pin to a
     * screen edge and lunge. Lungers compete for Actor.lockedTarget, and any non-variant-2 enemy
     * dies on contact with an active shot.
     */
    private void updateBehavior2() {
        switch (state) {
            // Example: checkEnemyBounce 500 and scroll pixel position 680 give (500-680)/-8 = 22,
            // at most 25, so it triggers; re-anchoring 200 behind the scroll keeps the test true
            // on later ticks.
            case 0:
                // Wait until the scroll position comes close enough.
                if ((checkEnemyBounce - (Game.scrollPos >> 8)) / -8 <= ZOMBIE_APPROACH_RANGE / 8) {
                    // ZOMBIE_APPROACH_RANGE / 8 = 25.
                    checkEnemyBounce = (Game.scrollPos >> 8) - ZOMBIE_APPROACH_RANGE;
                    accelX = Game.scrollSpeed;

                    if (variant == 1) {
                        // Charge the player directly.
                        velX = posX < Game.player.posX ? 4 * 0x200 : -4 * 0x200;
                        // One tick per 8 pixels of horizontal gap, e.g. 160 pixels gives 20; state
                        // 5 stops the charge once this runs below 0.
                        dashTimer = Math.abs((posX - Game.player.posX) / 8);
                        // state 0 -> 5;
                        setState(5);
                    } else {
                        setState(4);
                        break;
                    }
                }
                break;
            case 3:
                // Remove once far off screen.
                if (posX < -1000 || posX > 1000) {
                    Game.removeActor(this);
                }
                break;
            case 4:
                if (checkFinished()) {
                    setState(3);
                    // Walks off toward Game.targetX at 8 pixels in 8.8, and state 3 removes it
                    // once it is beyond x ±1000.
                    velX = posX < Game.targetX ? 4 * 0x200 : -4 * 0x200;
                    facingRight = posX < Game.targetX;
                }
                break;
            case 5:
                if (variant == 1) {
                    // velX is already 0 once dashTimer goes negative; after 10 more ticks it drops
                    // toward the player at a fifth of the vertical gap, e.g. 100 pixels gives 20
                    // << 8 = 5120, while accelX pulls it left.
                    dashTimer--;
                    if (dashTimer < 0) {
                        velX = 0;
                    }
                    if (dashTimer < -10) {
                        velY = ((Game.player.posY - posY) / 5) << 8;
                        accelX = -0x200;
                        // state 5 -> 6
                        setState(6);
                        if (collidesWith(Game.player)) {
                            Game.player.onEvent(44, 0, 0, this);
                        }
                    }
                }
                break;
            case 6:
                if (variant == 1) {
                    // Hit the player on contact.
                    if (collidesWith(Game.player)) {
                        Game.player.onEvent(44, 0, 0, this);
                    }
                }
                break;
            case 8:
                // The sound plays once, on the first sub-frame of animation frame 1.
                if (animFrame2 == 1 && animFrame3 == 0) {
                    Game.playSound(26);
                }
                if (checkFinished()) {
                    Game.addScore(0);
                    Game.removeActor(this);
                }
                break;
            case 9:
                // The same trigger as state 0 with a threshold of 20, i.e. 160 pixels. It faces
                // toward the screen centre and walks until its screen x passes 50 (moving right)
                // or drops below 590 (moving left), then pins in state 12.
                if ((checkEnemyBounce - (Game.scrollPos >> 8)) / -8 <= 20) {
                    stateFlags &= ~0x80;
                    accelX = Game.scrollSpeed;
                    facingRight = posX - Game.screenWidth / 2 <= 0;
                    velX = facingRight ? 4 * 0x200 : -4 * 0x200;
                    if ((facingRight && posX - Game.cameraX > SKELETON_WALL_DISTANCE)
                            || (!facingRight && posX - Game.cameraX < SKELETON_WALL_OFFSET)) {
                        velX = 0;
                        setState(12);
                    }
                }
                break;
            case 12:
                // Re-pinned to the screen edge every tick, so it moves with the camera while its
                // animation runs.
                if (facingRight) {
                    posX = Game.cameraX + SKELETON_WALL_DISTANCE;
                } else {
                    posX = Game.cameraX + SKELETON_WALL_OFFSET;
                }
                if (checkFinished()) {
                    // Lunge straight at the player.
                    int dx = Game.player.posX - posX;
                    int dy = Game.player.posY - posY;
                    int total = Math.abs(dx) + Math.abs(dy);
                    velX = dx * 5120 / total;
                    velY = dy * 5120 / total;
                    setState(13);
                }
                break;
            case 13:
                // Contact hurts the player unless the player is in state 4 or 5.
                if ((Game.player.state != 5 && Game.player.state != 4)
                        && Actor.overlaps(bounds, Game.player.bounds)) {
                    Game.player.onEvent(44, 0, 0, this);
                }

                if (posX < -1000 || posX > 1000) {
                    if (Actor.lockedTarget == this) {
                        Actor.lockedTarget = null;
                    }
                    Game.removeActor(this);
                }
                break;
            case 15:
                if (animFrame2 == 1 && animFrame3 == 0) {
                    Game.playSound(26);
                }
                if (checkFinished()) {
                    Game.addScore(0);
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }

        // While lunging, track which one is the nearest to the player.
        if ((state == 12 || state == 13) && (stateFlags & 0x80) == 0) {
            // Touching the player's hitBox, not its bounds, kills the lunger and gives up the lock
            // it held.
            if (Actor.overlaps(bounds, Game.player.hitBox)) {
                setState(15);
                velX = 0;
                if (Actor.lockedTarget == this) {
                    Actor.lockedTarget = null;
                }
            } else {
                // Below y 360 it cannot hold the lock.
                if (posY > 360) {
                    if (Actor.lockedTarget == this) {
                        Actor.lockedTarget = null;
                    }
                } else {
                    if (Actor.lockedTarget == null) {
                        Actor.lockedTarget = this;
                    } else if (Actor.lockedTarget != this) {
                        // Takes over the lock only when strictly nearer to the player by
                        // Game.distance.
                        if (Game.distance(Game.player.posX - posX, Game.player.posY - posY)
                                < Game.distance(Game.player.posX - Actor.lockedTarget.posX, Game.player.posY - Actor.lockedTarget.posY)) {
                            Actor.lockedTarget = this;
                        }
                    }
                }
            }
        }

        // A shot that hits it destroys it.
        if (state != 8 && state != 15) {
            // Variant 2 cannot be hit by shots.
            if (variant != 2) {
                for (int i = 0; i < others.length; i++) {
                    // Only a shot in flight and in state 0, i.e. past its launch animation,
                    // counts. Variant 0 walking off in state 3 dies through state 15, every other
                    // case through state 8. The shot goes to state 1, and only one shot is used
                    // per tick.
                    if (others[i] != null && (others[i].stateFlags & 0x10) != 0
                            && others[i].state == 0 && collidesWith(others[i])) {
                        accelX = Game.scrollSpeed;
                        velX = 0;
                        if (variant == 0) {
                            if (state == 3) {
                                setState(15);
                            } else {
                                setState(8);
                            }
                        } else {
                            setState(8);
                        }
                        if (Actor.lockedTarget == this) {
                            Actor.lockedTarget = null;
                        }
                        others[i].setState(1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hovers at a home point, follows the player's x, drops onto the player and rises back. The
     * cycle is 0 (return home), 1 (wait and track), 2 (descend), 5 (pause), 6 (fall), 4 (grace)
     * and back to 0; airJumps and attackType hold the drop target's x and y.
     */
    private void updatePatrol() {
        switch (state) {
            case 0:
                // Back at the home position: stop and wait.
                if (posX == homeX && posY == homeY) {
                    timer = PATROL_STOP_DURATION;
                    setState(1);
                    break;
                }
                // Rises at most 15 per tick along the line to home. Example: 45 below and 30 left
                // of home gives relHorDist = 15*30/45 = 10. Once less than 15 remains, even a
                // negative gap, it snaps to home.
                int max = 0;
                int relVertDist = PATROL_RISE_SPEED;
                if (posY - homeY < PATROL_RISE_SPEED) {
                    relVertDist = posY - homeY;
                    max = 1;
                }
                int relHorDist = 0;
                if (posX != homeX && posY != homeY) {
                    relHorDist = relVertDist * (homeX - posX) / (posY - homeY);
                }
                posX += relHorDist;
                posY -= relVertDist;
                if (max != 0) {
                    posX = homeX;
                    posY = homeY;
                }
                break;
            case 1:
                if (timer > 0) {
                    timer--;
                }
                // Triggers when the player is 81 to 199 below, within 49 pixels either side, and
                // the wait is over. homeX is moved here so the next return comes back above this
                // drop point.
                if (Game.player.posY - posY < 200
                        && Game.player.posY - posY > PATROL_ESCORT_DISTANCE + 20
                        && Game.player.posX - posX > -PATROL_ESCORT_DISTANCE + 10
                        && Game.player.posX - posX < PATROL_ESCORT_DISTANCE - 10
                        && timer <= 0) {
                    airJumps = Game.player.posX;
                    attackType = Game.player.posY - PATROL_ESCORT_DISTANCE + 10;
                    homeX = posX;
                    setState(2);
                    break;
                }
                // Tracks the player's x by at most 10 pixels per tick, landing exactly once within
                // 10.
                if (posX > Game.player.posX) {
                    int spd;
                    if ((spd = posX - Game.player.posX) > PATROL_MOVE_SPEED) {
                        spd = PATROL_MOVE_SPEED;
                    }
                    posX -= spd;
                } else {
                    int spd;
                    if ((spd = Game.player.posX - posX) > PATROL_MOVE_SPEED) {
                        spd = PATROL_MOVE_SPEED;
                    }
                    posX += spd;
                }
                break;
            case 2:
                // Move down toward the target height.
                if (attackType - posY > 70) {
                    posY += PATROL_ASCEND_SPEED;
                } else {
                    timer = PATROL_STOP_DURATION;
                    bounceCount = 1;
                    setState(5);
                }
                break;
            case 4:
                if (timer > 0) {
                    timer--;
                }
                if (Game.player.posY - posY < PATROL_ESCORT_DISTANCE) {
                    // Only called while the player is less than 60 below.
                    clampWithin(PATROL_ESCORT_DISTANCE - 20, -1);
                }
                if (timer <= 0) {
                    setState(0);
                }
                break;
            case 5:
                if (timer > 0) {
                    timer--;
                } else {
                    setState(6);
                }
                break;
            case 6:
                // Fall.
                int spd = 0;
                boolean f = false;
                int cy = attackType - posY;
                if (cy < PATROL_RISE_SPEED) {
                    cy = attackType - posY;
                    f = true;
                } else {
                    cy = PATROL_RISE_SPEED;
                }
                if (airJumps != posX && attackType != posY) {
                    int cx = attackType - posY;
                    spd = cy * (airJumps - posX) / cx;
                }
                posX += spd;
                posY += cy;
                if (f) {
                    // Landed.
                    timer = PATROL_PHASE_GRACE;
                    // bounceCount is 0 only after the fall hit the player, which skips the grace
                    // state and goes straight home.
                    if (bounceCount == 0) {
                        setState(0);
                    } else {
                        setState(4);
                    }
                } else {
                    if (bounceCount == 1) {
                        // Clearing bounceCount limits each fall to one hit.
                        if (Actor.overlaps(Game.player.bounds, bounds)) {
                            bounceCount = 0;
                            Game.player.onEvent(4, 0, 0, this);
                        }
                    }
                }
                break;
            case 7:
                if (checkFinished()) {
                    // Returns to patrol while airTime remains; otherwise it goes through state 18
                    // to 20.
                    if (airTime > 0) {
                        setState(0);
                    } else {
                        setState(18);
                    }
                }
                break;
            case 16:
                // Held 20 pixels above the player until the animation ends, then scored and moved
                // to state 20.
                posX = Game.player.posX;
                posY = Game.player.posY - 20;
                if (checkFinished()) {
                    airTime = 0;
                    setState(20);
                    Game.addScore(0);
                }
                break;
            case 18:
                if (checkFinished()) {
                    setState(20);
                }
                break;
            default:
                break;
        }
        // Runs after the state switch on every tick, whatever the state.
        tryHit(MAX_HP, this);
    }

    /**
     * Sends the same contact event 44 that the other enemies send on touching the player.
     */
    private void touchPlayer() {
        if (this.collidesWith(Game.player)) {
            Game.player.onEvent(44, 0, 0, this);
        }
    }

    /**
     * Moves a shot from the others pool: state 2 launches with the player's scroll anchor, state 0
     * travels left relative to the scroll, and state 1 plays the hit. Clearing 0x10 and setting
     * 0x80 frees the entry for updateState3() to claim again.
     */
    private void updateFollow() {
        switch (state) {
            case 0:
                // -3072 is 12 pixels in 8.8; outside game mode 0 it is not offset by the scroll
                // speed.
                if (Game.gameMode != 0) {
                    accelX = -3072;
                } else {
                    accelX = Game.scrollSpeed - 3072;
                }
                // Freed once it trails the scroll position by more than 360 pixels.
                if (checkEnemyBounce < (Game.scrollPos >> 8) - FOLLOW_EXIT_OFFSET) {
                    accelX = 0;
                    stateFlags &= ~0x10;
                    stateFlags |= 0x80;
                }
                break;
            case 1:
                if (Game.gameMode == 2) {
                    accelX = 0;
                } else {
                    accelX = Game.scrollSpeed;
                }
                if (checkFinished()) {
                    stateFlags &= ~0x10;
                    stateFlags |= 0x80;
                }
                break;
            case 2:
                // Copied every tick so the launch stays anchored to the player's scroll frame.
                checkEnemyBounce = Game.player.checkEnemyBounce;
                if (checkFinished()) {
                    setState(0);
                    if (Game.gameMode == 2) {
                        // Example: a partner 351 pixels below gives (351 << 8) * 100 / 351 =
                        // 25600.
                        velY = ((((Game.partner.posY - posY) << 8) * 100) / TRANSFORM_SETTLE_RANGE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 waits for the carried object to land inside this actor. Phase 1 grows a chain of
     * segments in the direction given by timer (0 up, 1 right, 2 down, 3 left), and phase 3
     * releases it, writing tiles. Phase 4 lets the player hang on it. Each segment is linked
     * forward through base and points back to the head through prevObject. Every branch that exits
     * the labelled block early still reaches the odd-timer state shift at the end.
     */
    private void updateChain() {
        chain:
        {
            if (phase == 0) {
                // Attach when the carried object lies inside this box.
                if (Actor.carriedObj != null && Actor.isInsideBox(Actor.carriedObj.posX, Actor.carriedObj.posY, bounds)) {
                    phase = 1;
                    this.stateFlags |= 0x10;
                    Actor.carriedObj = null;
                }
            } else if (phase == 1) {
                Actor.debugOn = true;
                switch (this.state) {
                    case 0:
                    case 12:
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 13:
                    case 14:
                    case 15: {
                        // Growth waits for the animation to finish unless the head is variant 1;
                        // break chain skips straight to the final state shift.
                        if (!checkFinished() && this.prevObject.variant != 1) {
                            break chain;
                        }
                        // Grow the chain one segment per link until it is complete or blocked.
                        Actor current = this;
                        while (true) {
                            current.phase = 2;
                            // attackType is the segment index and airJumps the target length;
                            // reaching it sends the head into the release phase.
                            if (current.attackType >= current.airJumps) {
                                this.prevObject.phase = 3;
                                Actor.camera = null;
                                break;
                            }
                            current.updateBounds();
                            // The frame cycles with the index: attackType 4 gives step 1, so frame
                            // 14 for odd timer or 2 for even.
                            int step = current.attackType % 3;
                            createChild(56, 39, current.timer % 2 == 1 ? 15 - step : 3 - step, 99);
                            Actor.camera.stateFlags = current.stateFlags;
                            Actor.camera.airJumps = current.airJumps;
                            Actor.camera.attackType = current.attackType + 1;
                            Actor.camera.timer = current.timer;
                            Actor.camera.updateBounds();
                            // The new segment is placed one segment-size past current in the
                            // chain's direction, and the old next segment is pushed out by the new
                            // one's size so the end stays last.
                            switch (timer) {
                                case 0:
                                    Actor.camera.posX = current.posX;
                                    Actor.camera.posY = current.posY - (current.bounds[3] - current.bounds[1]);
                                    current.base.posY -= Actor.camera.bounds[3] - Actor.camera.bounds[1];
                                    break;
                                case 1:
                                    Actor.camera.posX = current.posX + (current.bounds[2] - current.bounds[0]);
                                    Actor.camera.posY = current.posY;
                                    current.base.posX += Actor.camera.bounds[2] - Actor.camera.bounds[0];
                                    break;
                                case 2:
                                    Actor.camera.posX = current.posX;
                                    Actor.camera.posY = current.posY + (current.bounds[3] - current.bounds[1]);
                                    current.base.posY += Actor.camera.bounds[3] - Actor.camera.bounds[1];
                                    break;
                                case 3:
                                    Actor.camera.posX = current.posX - (current.bounds[2] - current.bounds[0]);
                                    Actor.camera.posY = current.posY;
                                    current.base.posX -= Actor.camera.bounds[2] - Actor.camera.bounds[0];
                                    break;
                                default:
                                    break;
                            }
                            Actor.camera.facingRight = current.facingRight;
                            Actor.camera.speedStep = current.speedStep;
                            Actor.camera.phase = 1;
                            Game.addActor(Actor.camera);
                            // Inserts the new segment between current and its old next, keeping
                            // the head-to-end order.
                            Actor.camera.prevObject = current.prevObject;
                            Actor.camera.base = current.base;
                            current.base = Actor.camera;
                            // A blocked segment stops growth this tick unless the head is variant
                            // 1; otherwise the loop continues from the new segment.
                            if (current.isBlocked() && current.prevObject.variant != 1) {
                                Actor.camera = null;
                                break;
                            }
                            current = Actor.camera;
                            Actor.camera = null;
                        }
                        break chain;
                    }
                    case 11:
                    case 23:
                        // Returns to state 0; only variant 1 goes on to build the first segments
                        // on this same tick.
                        setState(0);
                        if (variant != 1) {
                            break chain;
                        }
                        break;
                    default:
                        break chain;
                }
                // Initial build: the head links to a growing first segment (phase 1), which links
                // to an end segment (phase 2). For timer 1 the first sits one head-width right and
                // the second one further first-width right.
                if (checkFinished() || variant == 1) {
                    setState(timer % 2 == 1 ? 16 : 4);
                    this.phase = 2;
                    this.prevObject = this;
                    this.updateBounds();

                    // First segment.
                    createChild(56, 39, timer % 2 == 1 ? 15 : 3, 99);
                    Actor.camera.stateFlags = stateFlags;
                    Actor.camera.airJumps = airJumps;
                    Actor.camera.attackType = attackType + 1;
                    Actor.camera.timer = timer;
                    switch (timer) {
                        case 0:
                            Actor.camera.posX = posX;
                            Actor.camera.posY = posY - (bounds[3] - bounds[1]);
                            break;
                        case 1:
                            Actor.camera.posX = posX + (bounds[2] - bounds[0]);
                            Actor.camera.posY = posY;
                            break;
                        case 2:
                            Actor.camera.posX = posX;
                            Actor.camera.posY = posY + (bounds[3] - bounds[1]);
                            break;
                        case 3:
                            Actor.camera.posX = posX - (bounds[2] - bounds[0]);
                            Actor.camera.posY = posY;
                            break;
                        default:
                            break;
                    }
                    Actor.camera.facingRight = facingRight;
                    Actor.camera.speedStep = speedStep;
                    Actor.camera.phase = 1;
                    Game.addActor(Actor.camera);

                    // The first segment's size offsets the second one.
                    int boxBounds[] = Actor.camera.updateBounds();
                    Actor firstChild = Actor.camera;

                    Actor.camera.prevObject = this;
                    this.base = Actor.camera;
                    Actor.camera = null;

                    // Second segment.
                    createChild(56, 39, timer % 2 == 1 ? 17 : 5, 99);
                    Actor.camera.stateFlags = stateFlags;
                    Actor.camera.airJumps = airJumps;
                    Actor.camera.attackType = attackType + 2;
                    Actor.camera.timer = timer;
                    switch (timer) {
                        case 0:
                            Actor.camera.posX = posX;
                            Actor.camera.posY = posY - (bounds[3] - bounds[1]) - (boxBounds[3] - boxBounds[1]);
                            break;
                        case 1:
                            Actor.camera.posX = posX + (bounds[2] - bounds[0]) + (boxBounds[2] - boxBounds[0]);
                            Actor.camera.posY = posY;
                            break;
                        case 2:
                            Actor.camera.posX = posX;
                            Actor.camera.posY = posY + (bounds[3] - bounds[1]) + (boxBounds[3] - boxBounds[1]);
                            break;
                        case 3:
                            Actor.camera.posX = posX - (bounds[2] - bounds[0]) - (boxBounds[2] - boxBounds[0]);
                            Actor.camera.posY = posY;
                            break;
                        default:
                            break;
                    }
                    Actor.camera.facingRight = facingRight;
                    Actor.camera.speedStep = speedStep;
                    Actor.camera.phase = 2;
                    Game.addActor(Actor.camera);

                    Actor.camera.prevObject = this;
                    Actor.camera.base = null;
                    firstChild.base = Actor.camera;
                    Actor.camera = null;
                }
            } else if (phase == 3) {
                // Release every segment of the chain.
                Actor current = null;
                Actor next = null;
                // Walks from this actor along base links to the end; each segment stops counting
                // as held, enters phase 4 and moves 5 states on.
                for (current = this; current != null; current = next) {
                    next = current.base;

                    current.stateFlags &= ~0x10;
                    current.phase = 4;
                    current.setState(current.state + 5);

                    // Write tile 34 under the segment.
                    if (current.state >= 12) {
                        current.updateBounds();
                        int l = current.bounds[0] / 24;
                        int r = current.bounds[2] / 24;
                        int t = current.bounds[3] / 24;
                        if (current.base == null) {
                            if (timer == 1) {
                                r--;
                            } else {
                                l++;
                            }
                        }
                        if (this.prevObject.tileMode != 1) {
                            for (int i = l; i <= r; i++) {
                                Game.setTile(i, t, 34);
                            }
                        }
                    }
                }
            } else if (phase == 4) {
                // Let the player hang on the chain, or drop off it.
                switch (this.state) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // A player already hanging from this chain is dropped once no segment
                        // overlaps them.
                        if (Game.player.target2 == this.prevObject) {
                            boolean collision = false;
                            for (Actor o = this.prevObject; o != null; o = o.base) {
                                o.updateBounds();
                                if (Actor.overlaps(o.bounds, Game.player.bounds)) {
                                    collision = true;
                                    break;
                                }
                            }
                            if (!collision) {
                                Game.player.setParent((Monster) null);
                            }
                        } else if ((Game.isKeyDown(16388) || Actor.isInteractiveCode(Game.player.state))
                                && Actor.overlaps(bounds, Game.player.bounds)
                                && Game.player.target2 != this.prevObject) {

                            // For an upward chain, a player touching the end segment is stopped
                            // and placed 8 pixels to the side of the head's centre, facing it, and
                            // is not attached.
                            if (timer == 0) {
                                Actor o = this;
                                while (o.base != null) {
                                    o = o.base;
                                }
                                o.updateBounds();
                                if (Actor.overlaps(o.bounds, Game.player.bounds)) {
                                    Actor player = Game.player;
                                    Game.player.accel = 0;
                                    player.velX = 0;
                                    int centerX = (this.prevObject.bounds[0]
                                            + this.prevObject.bounds[2]) / 2;
                                    if (centerX >= Game.player.posX) {
                                        Game.player.facingRight = false;
                                        Game.player.posX = centerX - 8;
                                    } else if (centerX < Game.player.posX) {
                                        Game.player.facingRight = true;
                                        Game.player.posX = centerX + 8;
                                    }
                                    break;
                                }
                            }

                            // The player is put into state 0xa4 only long enough to test the
                            // hanging pose's bounds, then restored if they do not overlap.
                            int prevState = Game.player.state;
                            int prevFrame = Game.player.animFrame2;

                            Game.player.state = 0xa4;
                            Game.player.animFrame2 = 0;
                            Game.player.updateBounds();

                            if (Actor.overlaps(bounds, Game.player.bounds)) {
                                Game.player.setState(0xa4);
                                // Attaching parents the player to the head and zeroes all motion
                                // so the player hangs still beside the chain's centre.
                                Game.player.setParent(this.prevObject);

                                int centerX = (this.prevObject.bounds[0]
                                        + this.prevObject.bounds[2]) / 2;
                                if (centerX >= Game.player.posX) {
                                    Game.player.facingRight = false;
                                    Game.player.posX = centerX - 8;
                                } else if (centerX < Game.player.posX) {
                                    Game.player.facingRight = true;
                                    Game.player.posX = centerX + 8;
                                }

                                Game.player.velX = 0;
                                Game.player.accel = 0;
                                Game.player.velY = 0;
                                Game.player.accel2 = 0;
                            } else {
                                Game.player.state = prevState;
                                Game.player.animFrame2 = prevFrame;
                                Game.player.updateBounds();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // An odd timer keeps the state in the range shifted by 12, so state 4 shows as 16 and the
        // tile writing in the release phase applies.
        if (timer % 2 == 1) {
            if (this.state < 12) {
                this.state += 12;
            }
        }
    }

}
