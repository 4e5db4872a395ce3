/**
 * Updates and draws one game actor whose behaviour depends on its numeric kind. step() runs once
 * per update: it integrates 8.8 fixed-point motion and then hands off to a kind-specific handler.
 * render() draws the sprite and any overlays, then advances the animation. The two methods share
 * flag bits in stateFlags: bit 16 forces the drawing branch, bit 128 suppresses the sprite draw,
 * and the 1 bit mirrors facingRight. handleTrigger runs invisible zones (scroll limits,
 * checkpoints, the active trigger), and runBehavior is the kind 9 state machine that catches,
 * holds, orbits or launches the player. Much of the shared state is on Game statics (camera,
 * player, companion, linked enemy), which these methods expect to be set.
 */
public final class Monster extends Actor {
    static Monster instance = null;
    short[] spawnData;

    /**
     * The drawing block runs only while bit 16 of stateFlags is set or onTap() holds. The
     * animation advance at the end runs either way, so a monster that is not drawn still animates.
     */
    public final void render() {
        // While Game.hideTimer is positive, kind 7 skips both drawing and animation.
        if (kind == 7 && Game.hideTimer > 0) {
            return;
        }
        if ((stateFlags & 16) != 0 || onTap()) {

            // Outside stage type 4, bit 128 (tested before the draw below) is cleared for a tapped
            // monster of any kind except 1, 2 and 4, and set otherwise. An untapped kind 72 with
            // variant 1 keeps its current bit. In stage type 4 the bit is not touched here.
            if (Game.stageTypes[Game.stageIndex] != 4) {
                if (onTap() && kind != 2 && kind != 4 && kind != 1) {
                    stateFlags &= -129;
                } else if (kind != 72 || variant != 1) {
                    stateFlags |= 128;
                }
            }
            // Kind 6 draws only its rope and skips the sprite draw and the kind 27 and 50
            // overlays. Kinds 14 and 12 decide bit 128 themselves from onTap().
            if (kind == 6) {
                drawRope(graphics);

            } else {
                if (kind == 14) {
                    if (onTap()) {
                        drawRopeScaled(graphics);
                        stateFlags &= -129;
                    } else {
                        stateFlags |= 128;
                    }

                } else if (kind == 12) {
                    if (onTap()) {

                        // While tapped, kind 12 ties both scale axes to alpha; when untapped it is
                        // hidden through bit 128.
                        animation.scaleX = animation.scaleY = alpha;
                        stateFlags &= -129;
                    } else {
                        stateFlags |= 128;
                    }

                } else if (kind == 49) {
                    drawColumn(graphics);
                } else if (kind != 16 && kind != 15 && kind != 17 && kind != 13 && kind != 27 && kind != 34
                        && kind != 37 && kind != 39 && (kind != 38 || Game.stageTypes[Game.stageIndex] != 4)
                        && kind != 41 && kind != 29 && kind != 18) {
                    if (kind == 9) {
                        if (state == 27) {

                            // heightOffset counts down by bounceCount on each rendered frame and
                            // restarts at 360 once it reaches zero or below. With bounceCount 100
                            // it runs 360, 260, 160, 60, -40 and then 360, so the overshoot is
                            // dropped rather than carried over.
                            heightOffset -= bounceCount;

                            if (heightOffset <= 0) {

                                heightOffset = 360;
                            }
                            animation.dirty = heightOffset;
                        } else {
                            // Outside state 27, dirty is held at 0.
                            animation.dirty = 0;
                        }
                    }
                } else {
                    animation.scaleX = animation.scaleY = alpha;
                }
                if (kind == 72) {

                    // Kind 72 always ends at scale 100, overriding any alpha scale set above.
                    animation.scaleX = animation.scaleY = 100;
                }
                if (kind == 3) {

                    // Kind 3 uses palette 1 only while it is the player's target2 and in state 0;
                    // any other case restores palette 0.
                    if (this == Game.player.target2 && state == 0) {
                        animation.currentPalette = 1;
                    } else {
                        animation.currentPalette = 0;
                    }
                }
                int healthbar_y = 0;
                int handle_x = 0;
                int handle_y = 0;
                // Bit 128 suppresses only the main sprite. The kind 27 and kind 50 overlays below
                // are still drawn.
                if ((stateFlags & 128) == 0) {
                    draw(Game.cameraX, Game.cameraY);
                }
                if (kind == 27 && gravityOn) {

                    // throwVelX and throwVelY are passed as whole pixels after their low 8 bits
                    // are dropped.
                    animation.drawPiece(graphics, 62, throwIndex,
                            throwVelX >> 8, throwVelY >> 8, facingRight ? 1 : 0, Game.cameraX,
                            Game.cameraY);
                } else if (kind == 50) {
                    // The endpoints lie 50 px on either side of the centre along angle
                    // heightOffset, with the trig results divided by 256 through >> 8. If Game.cos
                    // returns 256 at some angle, the line spans posX + 50 to posX - 50 there.
                    int boxx1 = posX + (50 * (Game.cos(heightOffset)) >> 8);
                    int boxy1 = (posY - (50 * (Game.sin(heightOffset)) >> 8));
                    int boxx2 = posX - (50 * (Game.cos(heightOffset)) >> 8);
                    int boxy2 = (posY + (50 * (Game.sin(heightOffset)) >> 8));
                    graphics.setColor(9188641);
                    // The same line is drawn three times, once as is, once a pixel to the right
                    // and once a pixel lower, to thicken it.
                    graphics.drawLine(boxx1 - Game.cameraX, boxy1 - Game.cameraY, boxx2 - Game.cameraX,
                            boxy2 - Game.cameraY);
                    graphics.drawLine(boxx1 - Game.cameraX + 1, boxy1 - Game.cameraY, boxx2
                            - Game.cameraX + 1, boxy2 - Game.cameraY);
                    graphics.drawLine(boxx1 - Game.cameraX, boxy1 - Game.cameraY + 1, boxx2
                            - Game.cameraX, boxy2 - Game.cameraY + 1);
                }
            }
            // Only one overlay from this chain is drawn per frame, in priority order: the
            // indicator, the gauges for states 148, 169/170 and 180, the tether to the linked
            // enemy (kinds 0 and 37), and the kind 13 state 61 gauge.
            if (kind == 0
                    && (((state == 118 || state == 119 || state == 120 || state == 121 || state == 122) && !indicatorHidden) || state == 130 || promptActive)) {
                int height = 25;
                if (promptActive) {

                    // A prompt wins over the indicator and is drawn centred, 84 px above posY,
                    // using promptValue.
                    Game.drawIndicator(graphics, (posX - Game.cameraX), (posY - Game.cameraY) - 84,
                            25, promptValue);
                } else {
                    // Otherwise the indicator sits 30 px behind the facing direction (to the left
                    // when facing right) and is 25 px tall. State 130 centres it and shrinks it to
                    // 15.
                    int width = facingRight ? -30 : 30;
                    if (state == 130) {
                        height = 15;
                        width = 0;
                    }

                    Game.drawIndicator(graphics, (posX + width - Game.cameraX),
                            (posY - Game.cameraY) - 84, height, indicatorValue);
                }
            } else if (kind == 0 && state == 148) {
                int wpx = Game.player.posX;
                int wpy = Game.player.posY - 40;

                // Fill is scaled to the 50 px width as timer * 50 / bounceCount, so timer 15 of 30
                // fills 25 px. The player's bounceCount must be nonzero, or the division throws.
                Game.drawGauge(graphics, wpx - Game.cameraX, wpy - Game.cameraY,
                        50, (Game.player.timer * 50) / Game.player.bounceCount, 0);
            } else if (kind == 0
                    && ((state == 169) || (state == 170))) {
                int wpx = Game.player.posX;
                int wpy = Game.player.posY - 92;

                // This gauge uses the same 50 px scaling against the player's target2, whose timer
                // is divided by its targetIndex. target2 must be non-null, and the gauge is drawn
                // 92 px above the player.
                Game.drawGauge(graphics, wpx - Game.cameraX, wpy - Game.cameraY,
                        50, (Game.player.target2.timer * 50) / Game.player.target2.targetIndex, 0);
            } else if (kind == 0 && state == 180) {
                int wpx = Game.player.posX;
                int wpy = Game.player.posY - 20;

                // The divisor here is the player's own targetIndex, and the gauge sits 20 px above
                // the player.
                Game.drawGauge(graphics, wpx - Game.cameraX, wpy - Game.cameraY, 50, (Game.player.timer * 50) / Game.player.targetIndex, 0);

            } else if ((kind == 37 || kind == 0) && Game.linkedEnemy != null && Game.linkedEnemy.state == 12) {
                int wpx = Game.linkedEnemy.posX - Game.cameraX;
                int wpy = Game.linkedEnemy.posY + 9 - Game.cameraY;

                int wpx2 = Game.linkedEnemy.target2.posX - Game.cameraX;
                int wpy2 = Game.linkedEnemy.target2.posY - Game.cameraY;

                graphics.setColor(3688696);
                graphics.drawLine(wpx, wpy, wpx2 - 4, wpy2);
                graphics.drawLine(wpx, wpy, wpx2 - 5, wpy2);

                graphics.drawLine(wpx, wpy, wpx2 + 4, wpy2);
                graphics.drawLine(wpx, wpy, wpx2 + 5, wpy2);

                graphics.setColor(2739681);
                graphics.drawLine(wpx, wpy, wpx2 - 2, wpy2);
                graphics.drawLine(wpx, wpy, wpx2 - 3, wpy2);

                graphics.drawLine(wpx, wpy, wpx2 + 2, wpy2);
                graphics.drawLine(wpx, wpy, wpx2 + 3, wpy2);

                graphics.setColor(14811135);
                graphics.drawLine(wpx, wpy, wpx2 - 0, wpy2);
                graphics.drawLine(wpx, wpy, wpx2 - 1, wpy2);

                graphics.drawLine(wpx, wpy, wpx2 + 1, wpy2);

                // target2 is rendered after the tether so it sits on top of the lines.
                Game.linkedEnemy.target2.render();

            } else if (kind == 13 && state == 61 && Game.linkedEnemy != null) {
                int wpx = Game.companion.posX;
                int wpy = Game.companion.posY - 92;
                // timer rises by one every 15 frames and stops at 10.
                if (Game.frameCount % 15 == 0) {
                    timer++;
                }
                if (timer >= 10)
                {
                    timer = 10;
                }

                // Progress combines the linked enemy's variant and timer on a 40-step scale, then
                // maps it to 50 px. Variant 2 with timer 5 gives (10 + 5) * 50 / 40 = 18 px after
                // integer division.
                Game.drawGauge(graphics, wpx - Game.cameraX, wpy - Game.cameraY, 50, (((Game.linkedEnemy.variant - 1) * 10) + timer) * 50 / 40, 0);

            }
        }
        // In fastMode, every kind except 7 advances its animation only on frames that are
        // multiples of deadCount, so deadCount must be nonzero. step() divides its motion by the
        // same deadCount.
        if (fastMode && kind != 7 && (Game.frameCount % deadCount) != 0) {
            return;
        }
        // While the game is frozen, only the frozen animation and animations 25 and 28 keep
        // advancing.
        if ((!Game.frozen || (animation == Game.frozenAnimation) || (animation == Game.animations[25]) || (animation == Game.animations[28]))) {
            // bounceCount2 holds the current frame while it is positive. When it would reach 0 it
            // is pushed on to -1. Starting at 2, the frame holds for two calls and advances on the
            // third.
            if (bounceCount2 > 0) {
                bounceCount2--;
                if (bounceCount2 == 0) {
                    bounceCount2--;
                }
            } else {
                if (kind == 65) {
                    // Kind 65 freezes its frame while it is on the active lane.
                    if (laneIndex == Game.activeLane) {
                        ;
                    } else {
                        updateFrame();
                    }
                } else {
                    updateFrame();
                }
            }
        }
    }

    /**
     * An update runs only for kind 0 when it is not the enemy turn, for kind 13 on the enemy turn,
     * or for any monster with freeMove false. Otherwise the whole tick, motion included, is
     * skipped.
     */
    public final void step() {
        if (((!isEnemyTurn) && (kind == 0)) || (isEnemyTurn && (kind == 13))
                || (!freeMove)) {
            // Kind 42 never honours dying, so it always moves and runs its handler.
            if (kind == 42) {

                dying = false;
            }
            // dying uses up exactly one update: the flag is cleared and nothing else happens this
            // tick.
            if (dying) {
                dying = false;
            } else {

                // 8.8 fixed-point integration of position, velocity and acceleration
                if (fastMode) {
                    // This line rebases the accumulator on posX and keeps its fractional byte, so
                    // a change to posX made elsewhere is respected. damage 0x1280 (18.5) with posX
                    // set to 20 becomes 0x1480 (20.5).
                    damage += ((posX - (damage >> 8) << 8));
                    energy += ((posY - (energy >> 8) << 8));
                    // In fastMode, velocity and acceleration are divided by deadCount, so each
                    // tick covers a deadCount-th of a normal step. Integer division drops the
                    // remainder: velX 100 with deadCount 3 adds 33.
                    damage += velX / deadCount;
                    energy += velY / deadCount;
                    velX += accel / deadCount;
                    velY += accel2 / deadCount;
                    // Acceleration is applied once and then zeroed, so it has to be set again
                    // before every step that needs it.
                    accel = 0;
                    accel2 = 0;
                    posX = damage >> 8;
                    posY = energy >> 8;
                } else {
                    damage += ((posX - (damage >> 8) << 8));
                    energy += ((posY - (energy >> 8) << 8));
                    damage += velX;
                    energy += velY;
                    velX += accel;
                    velY += accel2;
                    accel = 0;
                    accel2 = 0;
                    posX = damage >> 8;
                    posY = energy >> 8;
                }

                if (Game.stageTypes[Game.stageIndex] == 4) {
                    // In stage type 4, checkEnemyBounce is a second coordinate with its own 8.8
                    // accumulator (frame), velocity (accelX) and one-shot acceleration (accelY).
                    // It is integrated only while it lies strictly between (scrollY >> 8) - 520
                    // and (scrollY >> 8) - 96.
                    if (((checkEnemyBounce) > (Game.scrollY >> 8) - 520)
                            && ((checkEnemyBounce) < (Game.scrollY >> 8) - 96)) {

                        frame += (checkEnemyBounce - (frame >> 8)) << 8;
                        frame += accelX;
                        accelX += accelY;
                        accelY = 0;
                        checkEnemyBounce = frame >> 8;
                    }
                }
                // The handler runs after motion, so it sees this tick's positions. Kinds without a
                // case do nothing more here.
                switch (kind) {
                    case 0: {
                        // promptActive is cleared before the handler, so it stays true only if the
                        // handler sets it this tick. promptWasActive then keeps that result.
                        promptActive = false;
                        if (isEnemyTurn) {
                            tickAction(this);
                        } else {
                            updateAi(this);
                        }
                        promptWasActive = promptActive;

                        break;
                    }
                    case 1: {
                        updateBlock();
                        break;
                    }
                    case 2: {
                        updateAction(this);
                        break;
                    }
                    case 3: {
                        checkPickup(this);
                        break;
                    }
                    case 4: {
                        handleInput2();

                        break;
                    }
                    case 6: {
                        updatePhysics();
                        break;
                    }
                    case 7: {
                        followTarget();

                        break;
                    }
                    case 9: {
                        runBehavior();
                        break;
                    }
                    case 10: {
                        handleTrigger();

                        break;
                    }
                    case 12: {
                        updateState4();
                        break;
                    }
                    case 13: {
                        if (isEnemyTurn) {
                            updateFromInput(this);
                        } else {
                            updateCompanionAi(this);
                        }
                        break;
                    }
                    case 14: {

                        updateSwing();

                        break;
                    }
                    case 15: {

                        launchPlayer();
                        break;
                    }
                    case 16: {

                        updateState2();
                        break;
                    }
                    case 17: {
                        updatePatrol(this);
                        break;
                    }
                    case 18: {

                        updateStage();
                        break;
                    }
                    case 21: {
                        collide(this);

                        break;
                    }
                    case 27:
                    case 34:
                    case 53:
                    case 72: {

                        tick(this);
                        break;
                    }
                    case 29:
                        updateTravel();

                        break;
                    case 30: {

                        updateState(this);
                        break;
                    }
                    case 32: {

                        updateCamera();

                        break;
                    }
                    case 33: {
                        checkPlayerHit();

                        break;
                    }
                    case 36: {
                        chasePlayer();
                        break;
                    }
                    case 37: {
                        updateState3();

                        break;
                    }
                    case 38: {

                        // Kind 38 switches handler in stage type 4, matching render, which scales
                        // kind 38 by alpha only in that stage type.
                        if (Game.stageTypes[Game.stageIndex] != 4) {
                            walkPatrol();
                        } else {
                            updateBehavior2();
                        }

                        break;
                    }
                    case 39: {
                        updateFollow();

                        break;
                    }
                    case 41: {
                        touchPlayer();
                        break;
                    }
                    case 42: {
                        updateEffect();
                        break;
                    }
                    case 44: {

                        bounceOffPlayer();
                        break;
                    }
                    case 47: {

                        updateMovement2();

                        break;
                    }
                    case 48: {
                        updatePlatformMove();
                        break;
                    }
                    case 49: {
                        updateSimpleMove();
                        break;
                    }
                    case 50: {
                        updateSwing2();
                        break;
                    }
                    case 51: {
                        handleStates();
                        break;
                    }
                    case 54: {
                        updateTimedState();
                        break;
                    }
                    case 55: {
                        updateTransit();

                        break;
                    }
                    case 56: {
                        updateChain();

                        break;
                    }
                    case 57: {
                        updateFollow2();
                        break;
                    }
                    case 61: {
                        updateBehavior3();

                        break;
                    }
                    case 65: {
                        updateSquad();

                        break;
                    }
                    case 66: {
                        tickBehaviour();
                        break;
                    }
                    case 67: {

                        advanceStance();
                        break;
                    }
                    case 68: {

                        updateInteraction();
                        break;
                    }
                    case 70: {
                        updateTrigger();
                        break;
                    }
                    case 74:
                        performAction();
                        break;
                    case 75: {
                        checkDrop(this);

                        break;
                    }
                    case 76: {
                        updatePathing();

                        break;
                    }
                    case 79: {
                        checkPlayerGrab();
                        break;
                    }
                    default:
                        break;
                }
                // Bounds are refreshed after the handler so they reflect any position change it
                // made.
                if (needsBoundsUpdate) {
                    updateBounds();
                }
                // The 1 bit of stateFlags mirrors facingRight every tick; -2 clears just that bit.
                if (facingRight) {
                    stateFlags |= 1;
                } else {
                    stateFlags &= -2;
                }
                // delayTicks is clamped so a value that has gone below zero ends the tick at 0.
                if (delayTicks < 0) {
                    delayTicks = 0;
                }
            }
        }
    }

    /**
     * Runs an invisible zone whose type is targetIndex. Types 0 and 2 claim or release the active
     * trigger on player overlap, type 1 does so through hitBox, type 3 moves the respawn point,
     * and types 10 to 13 set one scroll-limit edge. For 10 to 13, the limit is cleared first
     * whenever it equals this zone's edge and is set again only while bounds overlap
     * Game.viewBounds, so it lasts only as long as the zone is on screen.
     */
    private void handleTrigger() {
        if ((targetIndex == 10) && (bounds[0] == Game.scrollLimitLeft)) {
            Game.scrollLimitLeft = 0;
        }
        if ((targetIndex == 11) && (bounds[2] == Game.scrollLimitRight)) {
            Game.scrollLimitRight = 0;
        }
        if ((targetIndex == 12) && (bounds[1] == Game.scrollLimitTop)) {
            Game.scrollLimitTop = 0;
        }
        if ((targetIndex == 13) && (bounds[3] == Game.scrollLimitBottom)) {
            Game.scrollLimitBottom = 0;
        }

        // Nothing below runs for an off-screen zone, which is what leaves a cleared scroll limit
        // at 0.
        if (!Actor.overlaps(bounds, Game.viewBounds)) {
            return;
        }

        Actor playerActor = Game.player;

        // Type 1 reacts only when the player touches hitBox, not bounds.
        if ((targetIndex == 1)
                && (!Actor.overlaps(playerActor.bounds, hitBox))) {
            return;
        }
        switch (targetIndex) {
            case 0:
            case 2: {

                // While the player is inside, this zone is re-entered as the active trigger every
                // tick. Once the player leaves the active trigger's own bounds, any type 0 or 2
                // zone on screen that runs this code releases it.
                if (Actor.overlaps(playerActor.bounds, bounds)) {
                    Game.enterTrigger(this);
                } else if (Game.activeTrigger != null
                        && (!Actor.overlaps(playerActor.bounds, Game.activeTrigger.bounds))) {
                    Game.leaveTrigger();

                }

                if (Actor.overlaps(playerActor.bounds, bounds)
                        && Game.activeTrigger != null
                        && Game.findById(Game.activeTrigger.attackType) != null
                        && isNull(Game.findById(Game.activeTrigger.attackType))) {
                    Game.leaveTrigger();

                    Game.remove(this);

                    return;
                }

                break;
            }
            case 1: {

                // Type 1 claims the trigger only when none is active. It drops the trigger and
                // removes itself once the actor named by the active trigger's attackType can no
                // longer be found.
                if (Game.activeTrigger == null
                        && Actor.overlaps(playerActor.bounds, hitBox)) {
                    Game.enterTrigger(this);
                }
                if (Game.activeTrigger != null && isNull(Game.findById(Game.activeTrigger.attackType))) {
                    Game.leaveTrigger();
                    Game.remove(this);
                    return;
                }

                break;
            }
            case 3: {

                if (Actor.overlaps(playerActor.bounds, bounds)) {
                    // The respawn point is offset from the checkpoint by hitBox[2] - posX and
                    // hitBox[3] - posY; a zero offset leaves that axis unchanged. Checkpoint x
                    // 500, hitBox[2] 130 and posX 100 give respawnX 470.
                    if (hitBox[2] - posX != 0) {
                        Game.respawnX = (Game.checkpoint.posX - ((hitBox[2] - posX)));
                    }
                    if (hitBox[3] - posY != 0) {
                        Game.respawnY = (Game.checkpoint.posY - ((hitBox[3] - posY)));
                    }

                    // The zone removes itself after use, so a checkpoint zone fires only once.
                    Game.remove(this);

                    return;
                }
                break;
            }
            case 10: {
                if (Actor.overlaps(bounds, Game.viewBounds)) {

                    // The zone's left edge becomes the scroll limit. Types 11, 12 and 13 use
                    // bounds[2], bounds[1] and bounds[3] the same way.
                    Game.scrollLimitLeft = bounds[0];

                }
                break;
            }

            case 11: {

                if (Actor.overlaps(bounds, Game.viewBounds)) {

                    Game.scrollLimitRight = bounds[2];
                }
                break;
            }
            case 12: {
                if (Actor.overlaps(bounds, Game.viewBounds)) {

                    Game.scrollLimitTop = bounds[1];
                }
                break;
            }
            case 13: {
                if (Actor.overlaps(bounds, Game.viewBounds)) {

                    Game.scrollLimitBottom = bounds[3];
                }
                break;
            }
            default:
                break;
        }

    }

    private static boolean isNull(Monster lc) {
        if (lc == null) {
            return true;
        }
        return false;
    }

    /**
     * Kind 9 state machine, run every step. States 0 and 1 catch the player at posX/posY, 32 holds
     * and then drops them, 20 to 25 snap to a 24 px row and react to touch, 28 orbits a parent,
     * and 30/31 launch the player. States 2, 26 and 29 wait on the animation. Most states react
     * only when the player's state passes Actor.isInteractiveCode and the bounds overlap.
     */
    private void runBehavior() {
        switch (state) {
            case 0: {
                // The player is not caught if their previous state was 87, 52 or 55; 52 is one of
                // the states set below.
                if (Actor.isInteractiveCode(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds) && Game.player.prevState != 87 && Game.player.prevState != 52 && Game.player.prevState != 55) {

                    Game.onPlayerAttached();

                    // A catch wakes the actor named by targetIndex only while its phase is 0: it
                    // is moved to state 1, marked phase 1 and given bit 16, so later catches leave
                    // it alone. findById must find it.
                    if (targetIndex != -1) {
                        pendingPlatform = Game.findById(targetIndex);
                        if (pendingPlatform.phase == 0) {
                            pendingPlatform.setState(state + 1);
                            pendingPlatform.phase = 1;
                            pendingPlatform.stateFlags |= 16;
                        }
                    }
                    Game.player.posX = posX;
                    Game.player.posY = posY;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    // bounceCount 1 selects player state 50; any other value selects 52.
                    Game.player.setState(bounceCount == 1 ? 50 : 52);
                }

                // With bounceCount 1, target2 is looked up from targetId only on first contact and
                // handed to the companion. A companion in state 13 touching the bounds gets the
                // same target.
                if (bounceCount == 1 && Actor.overlaps(Game.player.bounds, bounds)) {
                    bumped2 = true;
                    if (target2 == null && targetId != -1) {
                        target2 = (Game.findById(targetId));

                    }

                    Game.companion.target2 = target2;

                }
                if (Actor.overlaps(Game.companion.bounds, bounds) && Game.companion.state == 13) {
                    if (target2 == null && targetId != -1) {
                        target2 = (Game.findById(targetId));

                    }

                    Game.companion.target2 = target2;
                }

                // Once the linked actor reaches phase 2, this monster moves to state 29. The
                // findById result is dereferenced directly, so that actor must exist.
                if ((targetIndex != -1) && (((Game.findById(targetIndex)).phase >= 2))) {

                    setState(29);
                    return;
                }
                break;
            }
            case 1: {
                if (Actor.isInteractiveCode(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds)) {
                    Game.player.posX = posX;
                    Game.player.posY = posY;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    // State 1 catches without the prevState check, tags the player with actionCode
                    // 127 and starts the 45-tick hold of state 32.
                    Game.player.actionCode = 127;
                    Game.player.setState(bounceCount == 1 ? 50 : 52);
                    setState(32);
                    timer = 45;
                    Game.onPlayerAttached();

                    if (bounceCount == 1 && Actor.overlaps(Game.player.bounds, bounds)) {
                        bumped2 = true;
                        if (target2 == null && targetId != -1) {
                            target2 = (Game.findById(targetId));

                        }

                        Game.companion.target2 = target2;
                        return;
                    }

                }
                break;
            }
            case 2:
                // Waits for the current animation to finish, then moves to state 3, which has no
                // case in this method.
                if (checkFinished()) {

                    setState(3);
                    return;
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                // Snaps posY to the centre of its 24 px row (50 becomes 2 * 24 + 12 = 60) and
                // stops all motion.
                posY = (posY / 24) * 24 + 12;
                velY = 0;
                velX = 0;
                if (state == 20) {
                    pushSideways(isEnemyTurn);
                }
                if (Actor.overlaps(Game.player.bounds, hitBox)) {
                    velX = 0;
                    // Touching hitBox sends the player event 4 with this monster as the source.
                    Game.player.onEvent(4, 0, 0, this);
                    if (state != 20) {
                        setState(26);
                        return;
                    }
                } else if (Actor.isInSpecialState() && Actor.overlaps(Game.player.hitBox, bounds) && (velX * (posX - Game.player.posX)) <= 0) {
                    if (state == 20) {
                        velX = Game.player.facingRight ? -1536 : 1536;
                    } else {
                        velX += velX >> 2;
                        velX = -velX;
                    }

                    setState(state + 1);

                    Game.player.setParent(this);
                    Game.player.setDelay(0);
                    return;
                }

                break;
            }
            case 26: {
                // When the animation ends, the player is detached before removal, so they are not
                // left with a removed parent.
                if (checkFinished()) {
                    Game.player.setParent((Monster) null);
                    Game.remove(this);
                    return;
                }
                break;
            }
            case 27: {
                // State 27 does nothing here; render animates heightOffset for it.
                return;
            }
            case 28: {
                // Each tick in this state releases a player who is in state 49.
                if (Game.player.state == 49) {
                    Game.player.setParent((Monster) null);
                }
                stateFlags |= 16;
                // The orbit radius is measured once: distance is taken on values shifted up 8
                // bits, the result is shifted back, and targetIndex becomes -1. If target2 is
                // still null after setParent, targetIndex is kept and the lookup repeats next
                // tick.
                if (targetIndex != -1) {
                    setParent(Game.findById(targetIndex));
                    if (target2 != null) {
                        ammo = Game.distance(
                                Math.abs(
                                        posX - target2.posX) << 8,

                                Math.abs(
                                        posY - target2.posY) << 8);
                        ammo = ammo >> 8;
                        targetIndex = -1;
                    }
                }
                if (target2 == null) {
                    return;
                }
                // circle around the parent at radius ammo
                posX = (target2.posX + ((Game.cos(angle) * ammo) >> 8));
                posY = (target2.posY + ((Game.sin(angle) * ammo) >> 8));
                // angle moves by bounceCount per tick, so its sign sets the direction of travel
                // and its size the speed.
                angle += bounceCount;
                if (Actor.isInteractiveCode(Game.player.state)) {
                    if (Actor.overlaps(Game.player.bounds, bounds)) {
                        if (Game.player.target2 != this) {
                            // Bit 256 of stateFlags blocks the catch. Otherwise an interactive
                            // player is attached on overlap and detached as soon as the overlap
                            // ends.
                            if ((stateFlags & 256) == 0) {
                                Game.player.setParent(this);
                                Game.player.setState(94);

                                Game.onPlayerAttached();
                            }
                        }
                    } else if (Game.player.target2 == this) {
                        Game.player.setParent((Monster) null);
                    }
                }

                // While attached in state 94, the player is pinned to the orbit point each tick
                // with all motion zeroed.
                if (Game.player.target2 == this && Game.player.state == 94) {
                    Game.player.accel = 0;
                    Game.player.accel2 = 0;
                    Game.player.velX = 0;
                    Game.player.velY = 0;
                    Game.player.posX = posX;
                    Game.player.posY = posY;
                    return;
                }

                break;
            }
            case 29: {
                // Once the animation finishes, bit 128 hides the sprite in render. The monster
                // stays in state 29.
                if (checkFinished()) {
                    stateFlags |= 128;
                    return;
                }
                break;
            }
            case 30: {

                // Catches an interactive player who is not already in state 112 and is not in
                // state 113 while moving upward.
                if (Actor.isInteractiveCode(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds) && (Game.player.state != 112) && ((Game.player.state != 113) || (Game.player.velY >= 0))) {

                    Game.player.posX = posX;
                    Game.player.posY = posY;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    Game.player.setState(112);
                    setState(31);
                    launchType = attackType;
                    // launchSpeed always ends as minus the size of bounceCount (0 stays 0), and
                    // the direction goes into the player's facing instead. bounceCount 3 gives -3
                    // facing right; -3 gives -3 facing left.
                    if (bounceCount > 0) {
                        launchSpeed = -bounceCount;
                        Game.player.facingRight = true;
                        return;
                    }
                    launchSpeed = bounceCount;
                    Game.player.facingRight = false;
                    return;
                }

                break;
            }
            case 31:
                // Re-arms the launcher once its animation ends.
                if (checkFinished()) {
                    setState(30);
                }
                break;
            case 32: {

                // Leaving the bounds while not in player state 52 forces timer to 1, which
                // releases at once. Otherwise timer counts down from 45 while the player is in
                // state 52 or 127.
                if (!Actor.overlaps(Game.player.bounds, bounds)
                        && Game.player.state != 52) {
                    timer = 1;
                }
                if (timer > 1
                        && (state == 50
                        || Game.player.state == 52 || Game.player.state == 127)) {
                    timer--;
                }
                // On release, a player still in state 52 or 127 is put into state 26 and moved 50
                // px down. Either way this monster returns to state 2.
                if (timer == 1) {
                    if (Game.player.state == 52 || Game.player.state == 127) {
                        Game.player.setState(26);
                        Game.player.posY += 50;
                        timer = 0;
                    }
                    setState(2);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

}
