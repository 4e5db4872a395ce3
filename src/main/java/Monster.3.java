/*
 * Runs the per-tick logic for several actor kinds that share one class: trigger zones, swinging
 * ropes, and a platform that falls on a timer. handleInput2 dispatches on state. Most trigger
 * cases wait for the player's (or partner's) bounds to overlap this actor, then start events, edit
 * camera limits, launch the player or aim a linked rope, and usually remove themselves. Each rope
 * keeps an angle in depth and an angular speed in swingSpeed, both fixed point with 8 fractional
 * bits. When grabbed, rope and rider hold each other in cameraTarget, and the rope's phase is 3.
 * The rider steers or releases through steerRider or finishSwing, and detach or dismount breaks
 * the link.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {
    static Monster instance = null;
    short[] frameData;

    /**
     * The local player is the overlap subject for cases 12, 20, 21 and 32, and it switches to the
     * partner during the enemy turn. Cases 5, 28, 30 and 31 always test Game.player. The cases
     * that break instead of returning reach the end of the method anyway, so break and return do
     * the same thing here.
     */
    private void handleInput2() {
        Actor player = Game.player;
        if (Actor.isEnemyTurn) {
            player = Game.partner;
        }
        switch (state) {
            case 5:
                // The trigger fires when key code 16388 is pressed or held, or when the direction
                // key matching the player's facing is pressed: 2 when facing right, 8 otherwise.
                if (Actor.overlaps(bounds, Game.player.bounds) && (Game.keyPressed(16388) || Game.keyDown(16388) || (Game.player.facingRight ? Game.keyPressed(2) : Game.keyPressed(8)))) {
                    Game.player.setState(23);
                    return;
                }
                return;
            case 12:
                if (Actor.overlaps(bounds, player.bounds)) {
                    Game.setSwitch(param, false);
                    Game.removeActor(this);
                    return;
                }
                return;
            case 20:
                // A linked actor of kind 33 that has left state 0 removes this trigger for good,
                // whether or not the player ever touches it. target2 caches the lookup so
                // findActor runs only until it succeeds.
                if (targetId != -1) {
                    if (target2 == null) {
                        target2 = Game.findActor(targetId);
                    }
                    if (target2 != null && target2.kind == 33 && target2.state != 0) {
                        Game.removeActor(this);
                        return;
                    }
                }
                if (!Game.interactionEnabled) {
                    return;
                }
                // Bounds are refreshed before the overlap test because this case reads bounds
                // directly.
                updateBounds();
                if (Actor.overlaps(player.bounds, bounds) && Game.eventState == 0) {
                    // When rating is 16388, the trigger stays armed until the player is in one of
                    // the listed states. Outside them it returns without being consumed.
                    if (rating == 16388 && player.state != 6 && player.state != 152 && player.state != 118 && player.state != 119 && player.state != 120 && player.state != 121 && player.state != 122) {
                        return;
                    }
                    if (Game.startEvent(0, 4 + Game.stage, param, -1)) {
                        Game.setGameState(21);
                        Game.lastTrigger = rating;
                    }
                    // The trigger is removed even if startEvent refused, so a touch consumes it at
                    // most once.
                    Game.removeActor(this);
                    return;
                }
                break;
            case 21:
                if (Actor.overlaps(player.bounds, bounds) && Game.eventState == 0) {
                    if (Game.startEvent(2, 4 + Game.stage, param, subType)) {
                        Game.setGameState(21);
                    }
                    stateFlags |= 32;
                    Game.removeActor(this);
                    return;
                }
                return;
            case 25:
                if (Actor.overlaps(player.bounds, bounds)) {
                    if (targetId != -1) {
                        Monster target = Game.findActor(targetId);
                        // Params 10 to 13 of the linked kind-10 actor each pair with one camera
                        // limit: min X, max X, min Y, max Y. A limit is reset to 0 only while it
                        // still equals that actor's matching edge, so a limit set by something
                        // else is left alone.
                        if (target != null && target.kind == 10 && target.param != 1) {
                            if (target.param == 10 && target.bounds[0] == Game.cameraMinX) {
                                Game.cameraMinX = 0;
                            }
                            if (target.param == 11 && target.bounds[2] == Game.cameraMaxX) {
                                Game.cameraMaxX = 0;
                            }
                            if (target.param == 12 && target.bounds[1] == Game.cameraMinY) {
                                Game.cameraMinY = 0;
                            }
                            if (target.param == 13 && target.bounds[3] == Game.cameraMaxY) {
                                Game.cameraMaxY = 0;
                            }
                            if (Game.lockTarget != null) {
                                Game.lockTarget = null;
                            }
                            Game.removeActor(target);
                        }
                    }
                    Game.removeActor(this);
                    return;
                }
                return;
            case 28:
                if (Actor.overlaps(Game.player.bounds, bounds) && Game.player.state != 68 && Game.player.state != 118 && Game.player.state != 119 && Game.player.state != 120 && Game.player.state != 121 && Game.player.state != 122 && Game.player.state != 70 && Game.player.state != 69) {
                    Actor.interactQueued = false;
                    if (target2 == null && targetId != -1) {
                        target2 = Game.findActor(targetId);
                    }
                    // The player first snaps to this pad. If a linked actor exists, the player
                    // moves to its position 3 px lower, with its alpha, facing the other way.
                    Game.player.posY = posY;
                    Game.player.posX = posX;
                    if (target2 != null) {
                        Game.player.baseAlpha = target2.baseAlpha;
                        Game.player.alpha = Game.player.baseAlpha;
                        Game.player.accel2 = 0;
                        Game.player.posX = target2.posX;
                        Game.player.posY = target2.posY + 3;
                        Game.player.facingRight = !target2.facingRight;
                    }
                    // The linked actor's ammo picks the launch. At 0 the launch is faster, 2560 by
                    // 1328, into state 68. Any other value gives 2304 by 1196 into state 118 and
                    // places a marker child 80 px above the player and 30 px behind its facing.
                    if (target2 == null) {
                        return;
                    }
                    if (target2.ammo == 0) {
                        Game.player.velX = target2.facingRight ? 2560 : -2560;
                        Game.player.velY = 1328;
                        Game.player.setState(68);
                        return;
                    }
                    Game.player.velX = target2.facingRight ? 2304 : -2304;
                    Game.player.velY = 1196;
                    Game.player.setState(118);
                    Actor.dragOffset = 0;
                    if (Game.player.target == null) {
                        Game.player.spawnChild(7, 6, 39, 302);
                    }
                    Game.player.target.posY = Game.player.posY - 80;
                    Game.player.target.posX = Game.player.posX + (Game.player.facingRight ? -30 : 30);
                    Game.player.target.facingRight = false;
                    return;
                }
                return;
            case 30:
                if (Actor.overlaps(Game.player.bounds, bounds)) {
                    // Outside the listed launch states, touching this zone drops any child the
                    // player carries, except in state 180. In a launch state, the zone keeps a
                    // kind-7 state-29 child above the player and releases it once interactQueued
                    // is set.
                    if (Game.player.state != 68 && Game.player.state != 118 && Game.player.state != 119 && Game.player.state != 120 && Game.player.state != 121 && Game.player.state != 122) {
                        if (Game.player.target != null && Game.player.state != 180) {
                            Game.player.releaseChild();
                            return;
                        }
                        break;
                    }
                    if (!Actor.interactQueued && (Game.player.target == null || Game.player.target.kind != 7 || Game.player.target.state != 29)) {
                        Game.player.spawnChild(7, 6, 29, 302);
                    }
                    if (Game.player.target != null) {
                        Game.player.target.posY = Game.player.posY - 80;
                        Game.player.target.posX = Game.player.posX;
                        Game.player.target.facingRight = false;
                    }
                    if (Game.player.target != null && Actor.interactQueued) {
                        Game.player.releaseChild();
                    }
                    if (target2 == null && targetId != -1) {
                        target2 = Game.findActor(targetId);
                    }
                    // Publishes the linked actor's position and baseAlpha in shared statics for
                    // other code to read. When there is no link, the position is zeroed but
                    // targetDist keeps its old value.
                    Actor.canInteract = true;
                    if (target2 == null) {
                        Actor.targetX2 = 0;
                        Actor.targetY2 = 0;
                        return;
                    }
                    Actor.targetX2 = target2.posX;
                    Actor.targetY2 = target2.posY;
                    Actor.targetDist = target2.baseAlpha;
                    return;
                }
                break;
            case 31:
                if (this.target2 == null && this.targetId != -1) {
                    this.target2 = Game.findActor(this.targetId);
                }
                // An ammo of -1 on the linked rope means it has not been sized yet. This block
                // runs once and sets ammo to the segment count needed to reach from this actor's
                // centre-bottom. For example, distance 120 at bounceCount 100 gives 12000 / 1200 =
                // 10 segments.
                if (this.target2 != null && this.target2.ammo == -1) {
                    int dx = this.target2.posX - (this.posX + ((this.bounds[2] - this.bounds[0]) / 2));
                    int dy = this.target2.posY - (this.posY + (this.bounds[3] - this.bounds[1]));
                    this.target2.ammo = ((Game.distance(dx, dy) * 100) / (12 * this.target2.bounceCount));
                    // The vertical share of the distance, scaled by 256 and made non-negative,
                    // goes through arcCos to give the hanging angle. The angle is shifted into
                    // depth's fixed point and negated when the target lies to the right.
                    int angle = (dy << 8) / Game.distance(dx, dy);
                    if (angle < 0) {
                        angle = -angle;
                    }
                    this.target2.depth = Game.arcCos(angle) << 8;
                    if (this.target2.posX > this.posX) {
                        this.target2.depth = -this.target2.depth;
                    }
                }
                if (Actor.overlaps(Game.player.bounds, bounds) && Game.keyDown(65568) && this.target2 != null) {
                    int index = this.target2.findGrabSlotScaled(Game.player);
                    if (index >= 0) {
                        Game.onGrab();
                        this.target2.segmentIndex = index;
                        this.target2.phase = 3;
                        this.target2.cameraTarget = Game.player;
                        Game.player.cameraTarget = this.target2;
                        Game.player.cameraOffset = 101;
                        // Pre-simulates the upswing. param advances by the remaining speed while
                        // gravity drains it, so param ends near the peak angle that finishSwing
                        // divides by. Unlike updateSwing, param starts at 512 while depth keeps
                        // the aimed angle.
                        int speed = 300 * this.target2.rating;
                        this.target2.param = 512;
                        while (speed > 0) {
                            this.target2.param += speed;
                            speed -= Game.sin(this.target2.param >> 8);
                        }
                        this.target2.placeRiderScaled(Game.player);
                        Game.player.setState(57);
                    }
                    // The trigger is consumed on the key press even when no grab slot was found.
                    Game.removeActor(this);
                    return;
                }
                return;
            case 32:
                if (Actor.overlaps(bounds, player.bounds)) {
                    if (targetId != -1) {
                        Actor target3 = Game.findActor(targetId);
                        if (target3 != null && target3.kind == 42 && target3.state == 0) {
                            target3.stateFlags |= 16;
                            target3.setState(1);
                        }
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 33:
                // checkEnemyBounce is compared with the scroll position in whole pixels, because
                // scrollY keeps 8 fractional bits. param becomes an upward scroll speed in the
                // same fixed point.
                if (Game.stageTypes[Game.stage] == 4 && checkEnemyBounce > Game.scrollY >> 8) {
                    Game.scrollSpeed = -(param << 8);
                    Game.removeActor(this);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void updatePhysics() {
        int count;
        // Semi-implicit pendulum step: depth moves by twice the speed, then the speed is pulled
        // back by twice the sine of the new angle.
        if (this.swingSpeed != 0 || this.depth != 0) {
            int i = 0;
            this.depth += this.swingSpeed << 1;
            this.swingSpeed -= Game.sin(this.depth >> 8) << 1;
            // Each time the angle changes sign the speed loses 1/8, except on a variant-0 rope the
            // player is riding, where swings are not damped.
            if (variant != 0 || this.phase != 3 || this.cameraTarget != Game.player) {
                int prevDir = this.swingDir;
                this.swingDir = this.depth > 0 ? 1 : -1;
                if (prevDir != this.swingDir) {
                    this.swingSpeed -= this.swingSpeed >> 3;
                }
            }
        }
        // phase is checked again after steerRider because steerRider may detach the player, which
        // sets this rope's phase to 0.
        if (this.phase == 3) {
            if (this.cameraTarget == Game.player) {
                Game.player.steerRider();
            }
            if (this.phase == 3) {
                placeRider(this.cameraTarget);
                if (this.ammo == 1) {
                    if (Game.player.target == null) {
                        Game.player.spawnChild(7, 6, 37, 302);
                    }
                    Game.player.target.posY = (Game.player.bounds[1] + Game.player.bounds[3]) / 2;
                    Game.player.target.posX = Game.player.posX;
                    Game.player.target.facingRight = false;
                }
            }
        }
        // A grab needs the player in an interactive state or state 53, not already on this rope,
        // with the rope idle in phase 0 and findGrabSlot finding a segment. The assignment to
        // count happens only when the earlier tests pass.
        if ((Actor.isInteractiveCode(Game.player.state) || Game.player.state == 53) && Game.player.cameraTarget != this && this.phase == 0 && (count = findGrabSlot(Game.player)) >= 0) {
            Game.onGrab();
            this.segmentIndex = count;
            this.phase = 3;
            this.cameraTarget = Game.player;
            Game.player.cameraTarget = this;
            Game.player.cameraOffset = 101;
            // The kick goes against the player's facing. Variant 0 then replaces it with a larger
            // fixed kick, ±768 angle and ±1536 speed.
            if (Game.player.facingRight) {
                this.depth -= 256;
                this.swingSpeed -= 512;
            } else {
                this.depth += 256;
                this.swingSpeed += 512;
            }
            if (variant == 0) {
                if (Game.player.facingRight) {
                    this.depth = -768;
                    this.swingSpeed = -1536;
                } else {
                    this.depth = 768;
                    this.swingSpeed = 1536;
                }
            }
            placeRider(Game.player);
            if (variant == 1) {
                Game.player.setState(65);
            }
        }
        // The angle is clamped to ±rating in whole units, and reaching the limit stops the swing
        // dead.
        if (this.depth < (-(rating << 8))) {
            this.depth = -(rating << 8);
            this.swingSpeed = 0;
        }
        if (this.depth > (rating << 8)) {
            this.depth = rating << 8;
            this.swingSpeed = 0;
        }
        // Masking with -128 is zero only for values 0 to 127, so only a small non-negative angle
        // and speed snap to rest. For example, depth 100 with speed 50 stops, while depth -5 does
        // not.
        if ((this.depth & -128) == 0 && (this.swingSpeed & -128) == 0) {
            this.swingSpeed = 0;
            this.depth = 0;
        }
    }

    private void placeRider(Monster rider) {
        // Each segment is 3072 in 8.8 fixed point, which is 12 px. The rider hangs at the end of
        // segment segmentIndex, offset by half its own height, and its motion is zeroed so its own
        // physics cannot pull it off the rope.
        int len = this.segmentIndex * 3072;
        int sinVal = (Game.sin(this.depth >> 8) * len) >> 8;
        int cosVal = (Game.cos(this.depth >> 8) * len) >> 8;
        rider.worldX = this.worldX + sinVal;
        rider.worldY = this.worldY + cosVal + (((rider.bounds[3] - rider.bounds[1]) / 2) << 8);
        rider.posX = rider.worldX >> 8;
        rider.posY = rider.worldY >> 8;
        rider.accel2 = 0;
        rider.accel = 0;
        rider.velY = 0;
        rider.velX = 0;
    }

    /**
     * Runs on the rider. The fling is horizontal against facingRight and upward. A child spawned
     * for an ammo-1 rope is released, and the rope's side of the link is cleared so the rope
     * returns to phase 0.
     */
    private void detach() {
        setState(24);
        int velX = this.facingRight ? -2560 : 2560;
        this.velX = velX;
        this.velY = -1280;
        if (this.cameraTarget.ammo == 1) {
            Game.player.releaseChild();
        }
        this.cameraTarget.phase = 0;
        this.cameraTarget.cameraTarget = null;
    }

    /**
     * Runs on the rider with the rope in cameraTarget. Any of the three release keys detaches it,
     * and facing is set first because detach derives velX from it.
     */
    private void steerRider() {
        Actor rider = this.cameraTarget;
        if (Game.keyPressed(16388)) {
            detach();
            return;
        }
        if (Game.keyPressed(2)) {
            this.facingRight = true;
            detach();
            return;
        }
        if (Game.keyPressed(8)) {
            this.facingRight = false;
            detach();
            return;
        }
        if (rider.variant == 0) {
            this.facingRight = rider.swingSpeed < 0;
            setState(65);
            return;
        }
        // Pumping only adds speed on the matching half-swing, when the angle is at or left of
        // centre and the rope is moving right. The angle is pushed out to at least -1280,
        // otherwise nudged 512 toward centre. At -1280 the boost is (20480 - 1280) / 80 = 240.
        if (Game.keyPressed(8256)) {
            if (rider.depth <= 0 && rider.swingSpeed >= 0) {
                if (rider.depth <= 0 && rider.depth > -1280) {
                    rider.depth = -1280;
                } else {
                    rider.depth += 512;
                }
                rider.swingSpeed += (20480 + rider.depth) / 80 * 3 / 3;
            }
            this.facingRight = rider.swingSpeed < 0;
            setState(65);
            return;
        }
        if (Game.keyPressed(4112)) {
            if (rider.depth >= 0 && rider.swingSpeed <= 0) {
                if (rider.depth >= 0 && rider.depth < 1280) {
                    rider.depth = 1280;
                } else {
                    rider.depth -= 512;
                }
                rider.swingSpeed -= (20480 - rider.depth) / 80 * 3 / 3;
            }
            this.facingRight = rider.swingSpeed < 0;
            setState(65);
            return;
        }
        // With no input, a swing slower than 400 shows state 64 and a faster one state 65, facing
        // the direction of motion.
        if (Math.abs(rider.swingSpeed) < 400) {
            setState(64);
        } else {
            this.facingRight = rider.swingSpeed < 0;
            setState(65);
        }
    }

    /**
     * Returns an even segment index where the rider can catch this rope, or -1. It first rejects a
     * rider above the anchor, farther sideways than the full rope length, or more than length plus
     * 64 px below.
     */
    private int findGrabSlot(Monster rider) {
        if (rider.worldY < this.worldY) {
            return -1;
        }
        int len = 3072 * this.segmentCount;
        if (rider.worldX > this.worldX + len) {
            return -1;
        }
        if (rider.worldX < this.worldX - len) {
            return -1;
        }
        if (rider.worldY > this.worldY + len + 16384) {
            return -1;
        }
        int[] rr = rider.updateBounds();
        // The rider's test box becomes a 24 px strip on one side of its position, chosen by the
        // rope's facing. The rope's own bounds are rebuilt to cover its swung part, padded 4 px
        // each side.
        if (this.facingRight) {
            rr[0] = (rider.worldX >> 8) - 24;
            rr[2] = rider.worldX >> 8;
        } else {
            rr[0] = rider.worldX >> 8;
            rr[2] = (rider.worldX >> 8) + 24;
        }
        int frameLen = 3072 * this.segmentIndex;
        int sinVal = (Game.sin(this.depth >> 8) * frameLen) >> 8;
        int cosVal = (Game.cos(this.depth >> 8) * frameLen) >> 8;
        if (sinVal > 0) {
            this.bounds[0] = (this.worldX >> 8) - 4;
            this.bounds[2] = ((this.worldX + sinVal) >> 8) + 4;
        } else {
            this.bounds[0] = ((this.worldX + sinVal) >> 8) - 4;
            this.bounds[2] = (this.worldX >> 8) + 4;
        }
        this.bounds[1] = this.worldY >> 8;
        this.bounds[3] = (((this.worldY + cosVal) + len) - frameLen) >> 8;
        if (!Actor.overlaps(rr, this.bounds)) {
            return -1;
        }

        // The slot counts whole segments below the first 24 px and is clamped to [0, segmentCount
        // - 2], then rounded down to even. A rider 60 px down on a 6-segment rope gives (15360 -
        // 6144) / 3072 = 3, then 2. A rope shorter than 2 segments has a negative upper bound and
        // so always yields -1.
        int i = (((rider.worldY - this.worldY) - 6144) / 3072);
        if (i < 0) {
            i = 0;
        }
        if (i > this.segmentCount - 2) {
            i = this.segmentCount - 2;
        }
        if (i < 0) {
            return -1;
        }
        return i & 0xfffe;
    }

    private void drawRope(Graphics g) {
        int x = 0 + (this.worldX >> 8) - Game.cameraX;
        int y = 0 + (this.worldY >> 8) - Game.cameraY;
        // Picks one of nine sprite frames from the angle, rounding to the nearest step of 5760.
        // depth -23040 gives frame 0, depth 0 gives (25920) / 5760 = 4, and depth 23040 gives 8.
        int frame = ((this.depth + 23040) + 2880) / 5760;
        int dx = ((3072 * Game.sin(this.depth >> 8)) >> 8);
        int dy = ((3072 * Game.cos(this.depth >> 8)) >> 8);
        int visibleCount = this.segmentIndex;
        int total = this.segmentCount;
        int cx = x << 8;
        int cy = y << 8;
        // A rope with no sideways component draws only one angled segment. The rest hang straight
        // down in the second loop.
        if (dx == 0) {
            visibleCount = 1;
        }
        // The anchor sprite is frame 9, drawn with this actor's flags, and the first segment
        // starts 12 px below it.
        animation.draw(g, 9, x, y, this.stateFlags, 0, 0);
        cy += 3072;
        for (int i = 1; i <= visibleCount; i++) {
            animation.draw(g, frame, cx >> 8, cy >> 8, 0, 0, 0);
            cx += dx;
            cy += dy;
        }
        int px = cx >> 8;
        int py = cy >> 8;
        for (int i2 = visibleCount + 1; i2 <= total; i2++) {
            animation.draw(g, 4, px, py, 0, 0, 0);
            py += 12;
        }
    }

    /**
     * Phases 1 and 2 freeze this rope while its platform counts down and falls. Otherwise the
     * swing integrates in a direction mirrored by facingRight.
     */
    private void updateSwing() {
        int count;
        if (this.phase == 1) {
            return;
        }
        if (this.phase == 2) {
            return;
        }
        if (this.swingSpeed != 0 || this.depth != 0) {
            if (this.facingRight) {
                this.depth -= this.swingSpeed;
                this.swingSpeed += Game.sin(this.depth >> 8);
            } else {
                this.depth += this.swingSpeed;
                this.swingSpeed -= Game.sin(this.depth >> 8);
            }
        }
        // The tip scale follows the swing speed around bounceCount. At bounceCount 100, speed -500
        // gives 90, speed 0 gives 110 and speed 500 gives 130. The rider's sprite uses this scale,
        // and drawRopeScaled blends up to it.
        this.alpha = (this.bounceCount * (90 + (((this.swingSpeed + 500) * 20) / 500))) / 100;
        this.baseAlpha = this.alpha;
        if (this.swingSpeed < 0) {
            this.cameraOffset = 98;
        } else {
            this.cameraOffset = 100;
        }
        // phase is checked again because finishSwing can dismount the player and clear this rope's
        // phase.
        if (this.phase == 3) {
            if (this.cameraTarget == Game.player) {
                Game.player.animation.scaleX = Game.player.animation.scaleY = this.alpha;
                Game.player.finishSwing();
            }
            if (this.phase == 3) {
                placeRiderScaled(this.cameraTarget);
            }
        }
        if (Actor.isInteractiveCode(Game.player.state) && Game.player.cameraTarget != this && this.phase == 0 && (count = findGrabSlotScaled(Game.player)) >= 0) {
            Game.onGrab();
            this.segmentIndex = count;
            this.phase = 3;
            this.cameraTarget = Game.player;
            Game.player.cameraTarget = this;
            Game.player.cameraOffset = 101;
            // Every grab starts from the same angle and speed, 300 per rating point. The loop then
            // walks the swing until the speed runs out, leaving the approximate peak angle in
            // param for finishSwing's frame choice.
            this.depth = 512;
            this.swingSpeed = 300 * this.rating;
            this.param = this.depth;
            for (int speed = this.swingSpeed; speed > 0; speed -= Game.sin(this.param >> 8)) {
                this.param += speed;
            }
            placeRiderScaled(Game.player);
            Game.player.setState(58);
        }
        if ((this.depth & -128) == 0 && (this.swingSpeed & -128) == 0) {
            this.swingSpeed = 0;
            this.depth = 0;
        }
    }

    /**
     * Unlike placeRider, the rider sits at the tip of the full scaled rope with no height offset.
     * Flag 16 is set on the rope each time.
     */
    private void placeRiderScaled(Monster rider) {
        int len = (this.segmentCount * 3072 * this.bounceCount) / 100;
        int sinVal = (Game.sin(this.depth >> 8) * len) >> 8;
        int cosVal = (Game.cos(this.depth >> 8) * len) >> 8;
        rider.worldX = this.worldX + sinVal;
        rider.worldY = this.worldY + cosVal + 0;
        rider.posX = rider.worldX >> 8;
        rider.posY = rider.worldY >> 8;
        rider.accel2 = 0;
        rider.accel = 0;
        rider.velY = 0;
        rider.velX = 0;
        this.stateFlags |= 16;
    }

    /**
     * A jump leaves horizontally at 2816 in state 26. A plain release keeps vertical speed at 2560
     * in state 53. Both fling against facingRight and free the rope.
     */
    private void dismount(boolean jump) {
        if (jump) {
            setState(26);
            this.velX = this.facingRight ? -2816 : 2816;
            this.velY = 0;
        } else {
            setState(53);
            this.velX = this.facingRight ? -2560 : 2560;
        }
        this.cameraTarget.phase = 0;
        this.cameraTarget.cameraTarget = null;
        Game.player.cameraOffset = 101;
    }

    /**
     * Chooses one of eight body poses from which quarter of the swing the rope is in, using the
     * peak angle in param. Moving outward on the right gives frames 0 to 1, returning gives 3 down
     * to 2, and the left side mirrors this with 4 to 5 and 7 to 6. With param 4096 and depth 3000
     * moving out, (5999 - 1) * 2 / 4096 = 2, capped to 1. At zero angle or speed the frame stays
     * 0.
     */
    private void finishSwing() {
        if (this.cameraTarget.swingSpeed < 0) {
            this.cameraOffset = 98;
        } else {
            this.cameraOffset = 101;
        }
        int frame = 0;
        if (this.cameraTarget.depth > 0 && this.cameraTarget.swingSpeed > 0 && (frame = ((this.cameraTarget.depth - 1) * 2) / this.cameraTarget.param) > 1) {
            frame = 1;
        }
        if (this.cameraTarget.depth > 0 && this.cameraTarget.swingSpeed < 0 && (frame = 3 - (((this.cameraTarget.depth - 1) * 2) / this.cameraTarget.param)) < 2) {
            frame = 2;
        }
        if (this.cameraTarget.depth < 0 && this.cameraTarget.swingSpeed < 0 && (frame = 4 + (((-this.cameraTarget.depth) - 1) * 2) / this.cameraTarget.param) > 5) {
            frame = 5;
        }
        if (this.cameraTarget.depth < 0 && this.cameraTarget.swingSpeed > 0 && (frame = 7 - (((-this.cameraTarget.depth) - 1) * 2) / this.cameraTarget.param) < 6) {
            frame = 6;
        }
        int rot = (frame + 2) % 8;
        Game.player.setState(56 + rot);
        if (Game.keyPressed(81956)) {
            // Zeroing a platform's param while it is still in phase 0 or 1 ends its countdown in
            // updateState4 on the next tick.
            if (Actor.pendingPlatform != null) {
                if (Actor.pendingPlatform.phase < 2) {
                    Actor.pendingPlatform.param = 0;
                }
                Actor.pendingPlatform = null;
            }
            // A linked actor not yet resolved is attached first, so its alpha can become the
            // release power before the link is dropped. Without one, power is 0 and the rider's
            // scale returns to 100.
            if (this.cameraTarget.targetId != -1 && this.cameraTarget.target2 == null) {
                this.cameraTarget.setParent(Game.findActor(this.cameraTarget.targetId));
            }
            if (this.cameraTarget.target2 != null) {
                this.displayPower = this.cameraTarget.target2.alpha;
                this.cameraTarget.setParent((Monster) null);
            } else {
                this.displayPower = 0;
                this.alpha = 100;
                Sprite sprite = this.animation;
                this.animation.scaleY = 100;
                sprite.scaleX = 100;
            }
            dismount(false);
        }
    }

    /**
     * While the rope is in phase 1 it always offers the tip slot without any position test.
     * Otherwise it runs the same range and overlap tests as findGrabSlot with lengths scaled by
     * bounceCount, but returns the even tip index, not the touched segment.
     */
    private int findGrabSlotScaled(Monster rider) {
        if (this.phase == 1) {
            return this.segmentCount & 0xfffe;
        }
        if (rider.worldY < this.worldY) {
            return -1;
        }
        int len = ((3072 * this.segmentCount) * this.bounceCount) / 100;
        if (rider.worldX > this.worldX + len) {
            return -1;
        }
        if (rider.worldX < this.worldX - len) {
            return -1;
        }
        if (rider.worldY > this.worldY + len + 16384) {
            return -1;
        }
        int[] rr = rider.updateBounds();
        if (this.facingRight) {
            rr[0] = (rider.worldX >> 8) - 24;
            rr[2] = rider.worldX >> 8;
        } else {
            rr[0] = rider.worldX >> 8;
            rr[2] = (rider.worldX >> 8) + 24;
        }
        int frameLen = ((3072 * this.segmentIndex) * this.bounceCount) / 100;
        int sinVal = (Game.sin(this.depth >> 8) * frameLen) >> 8;
        int cosVal = (Game.cos(this.depth >> 8) * frameLen) >> 8;
        if (sinVal > 0) {
            this.bounds[0] = (this.worldX >> 8) - 4;
            this.bounds[2] = ((this.worldX + sinVal) >> 8) + 4;
        } else {
            this.bounds[0] = ((this.worldX + sinVal) >> 8) - 4;
            this.bounds[2] = (this.worldX >> 8) + 4;
        }
        this.bounds[1] = this.worldY >> 8;
        this.bounds[3] = (((this.worldY + cosVal) + len) - frameLen) >> 8;
        if (!Actor.overlaps(rr, this.bounds)) {
            return -1;
        }
        return this.segmentCount & 0xfffe;
    }

    private void drawRopeScaled(Graphics g) {
        int x = 0 + (this.worldX >> 8) - Game.cameraX;
        int y = 0 + (this.worldY >> 8) - Game.cameraY;
        int frame = ((this.depth + 23040) + 2880) / 5760;
        int dx = (((3072 * this.bounceCount) / 100) * Game.sin(this.depth >> 8)) >> 8;
        int dy = (((3072 * this.bounceCount) / 100) * Game.cos(this.depth >> 8)) >> 8;
        int visibleCount = this.segmentIndex;
        int total = this.segmentCount;
        int cx = x << 8;
        int cy = y << 8;
        if (dx == 0) {
            visibleCount = 1;
        }
        // In phase 1 the rope draws exactly ammo segments, all angled.
        if (this.phase == 1) {
            visibleCount = this.ammo;
            total = this.ammo;
        }
        animation.scaleX = animation.scaleY = this.bounceCount;
        animation.draw(g, 9, x, y, this.stateFlags, 0, 0);
        cy += (3072 * this.bounceCount) / 100;
        for (int i = 1; i <= visibleCount; i++) {
            // Segment scale ramps linearly from bounceCount at the anchor to alpha at the tip.
            // With bounceCount 100, alpha 130 and 3 segments, the scales are 110, 120, 130.
            animation.scaleX = animation.scaleY = this.bounceCount + (((this.alpha - this.bounceCount) * i) / visibleCount);
            animation.draw(g, frame, cx >> 8, cy >> 8, 0, 0, 0);
            cx += dx;
            cy += dy + 0;
        }
        int px = cx >> 8;
        int py = cy >> 8;
        for (int i2 = visibleCount + 1; i2 <= total; i2++) {
            animation.draw(g, 4, px, py, 0, 0, 0);
            py += ((3072 * this.bounceCount) / 100) >> 8;
        }
        // The scale is restored because the final segment leaves the shared sprite at the tip
        // scale.
        animation.scaleX = animation.scaleY = this.bounceCount;
    }

    private void updateState4() {
        // Variant 2 only animates. Sound 31 plays on every second frame-4 start counted across all
        // actors through the static blinkCounter, and the state advances when the animation ends.
        if (this.variant == 2) {
            switch (this.state) {
                case 10:
                    if (animFrame == 4 && animTick == 0 && ++Actor.blinkCounter % 2 == 0) {
                        Game.playSound(31);
                    }
                    if (checkFinished()) {
                        setState(11);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (this.phase) {
            case 0:
                // Phase 0 waits for the linked rope to be ridden. It then advances the animation,
                // starts the countdown held in param, and registers itself as the one platform
                // finishSwing can cut short.
                if (this.targetId != -1 && this.variant == 0 && Game.findActor(this.targetId).phase == 3) {
                    setState(this.state + 1);
                    this.phase = 1;
                    this.stateFlags |= 16;
                    Actor.pendingPlatform = this;
                    return;
                }
                return;
            case 1:
                if (this.param > 0) {
                    this.param--;
                    return;
                }
                // When the countdown ends, a player riding the linked rope is thrown off with a
                // jump. The rope is set falling with downward velocity and acceleration, and its
                // phase becomes 2, which freezes its swing in updateSwing.
                setState(this.state + 1);
                this.phase = 2;
                Monster ex = Game.findActor(this.targetId);
                if (ex != null) {
                    if (ex.cameraTarget == Game.player) {
                        Game.player.dismount(true);
                    }
                    ex.velY = 2560;
                    ex.accel2 = 1536;
                    ex.phase = 2;
                    return;
                }
                return;
            case 2:
                if (animFrame == 4 && animTick == 0 && ++Actor.blinkCounter % 2 == 0) {
                    Game.playSound(31);
                }
                // On the animation end, flag 16 is swapped for flag 128 on this actor and on any
                // attached target2, and the attachment is dropped.
                int i = this.state;
                if (checkFinished()) {
                    setState(i + 1);
                    this.phase = 3;
                    this.stateFlags &= -17;
                    this.stateFlags |= 128;
                    if (this.target2 != null) {
                        this.target2.stateFlags &= -17;
                        this.target2.stateFlags |= 128;
                    }
                    setParent((Monster) null);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
