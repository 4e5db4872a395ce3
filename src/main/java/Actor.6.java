/**
 * Drives game objects frame by frame. updatePlayer is a state machine over the integer state: it
 * reads key masks from Game, sets velocities, and calls applyPhysics, then lets the tile values
 * around the actor decide falling, landing, climbing and slope speed. Tile coordinates are pixel
 * positions divided by 24, and a tile value of 12 or more is treated as solid throughout. Aiming
 * keeps its angle, start point and traced end point in static fields that updateProjectile also
 * uses to move a fired shot along the same line. Static fields such as altControls, heldObject,
 * meter and the bounds limits are shared by every instance, and updateTrap and chargeMeter handle
 * a timed hazard and a key-driven gauge.
 */
public final class Actor {
    public int id;
    public int subtype;
    public int param;
    /**
     * All three start at -1, so no real state exists until setState runs. updatePlayer turns any
     * state of zero or below into 0.
     */
    public int prevState = -1;
    public int pendingState = -1;
    public int state = -1;
    public int frame;
    public int frameTick;
    public int animIndex;
    // bounding box: left, top, right, bottom
    public int[] box;
    /**
     * updateTrap tests this area against the victim's box, after calling getBounds.
     */
    public int[] hitBox;
    public boolean hidden;
    public boolean animFinished;
    public AnimationSet anims;
    public Actor parent;
    public int vx;
    public int vy;
    public int accelX;
    public int gravity;
    public int x;
    public int y;
    public int depth;
    public boolean facingLeft;
    public int type;
    public int action;
    public int health;
    public int timer;
    public int timerReset;
    public int variant;
    public int repeatCount;
    public int period;
    private int phase;
    public static boolean paused;
    public Actor platform;
    public static Actor instance;
    /**
     * Tile values at and around the actor that the state logic reads. A value of 12 or more counts
     * as solid, and particular values mark slopes, walls and hazards.
     */
    private int bodyTile;
    private int groundTileLeft;
    private int groundTile;
    private int groundTileRight;
    private int wallTileLeft;
    private int wallTileRight;
    /**
     * Step height ahead on each side. In case 12, heights 1, 2 and 3 become climb states 23, 24
     * and 25.
     */
    private int stepLeft;
    private int stepRight;
    public boolean onGround;
    /**
     * Static, so every actor shares one fall start. Case 16/17 compares y against it to decide
     * whether a fall is fatal.
     */
    private static int fallStartY;
    /**
     * When set, updatePlayer clamps the actor after physics. A limit of 0 or less is ignored, and
     * only the first limit exceeded in the if-chain is applied in a frame.
     */
    public static boolean boundsEnabled;
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static int limitMode;
    public static boolean debugMove;
    static boolean auxFlag;
    static boolean extraFlag;
    static int lastState;
    public static boolean targetPlayer;
    static boolean altControls;
    static int aimAngle;
    static int aimX;
    static int aimY;
    static int aimEndX;
    static int aimEndY;
    static Actor heldObject;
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
     * Pairs of x, y offsets from the actor's position, one pair per aiming pose 32 to 36. The x
     * offset is negated when facing left.
     */
    static final int[] AIM_OFFSETS;
    /**
     * Static, so one hit from any trap blocks every trap until some trap reaches its reset state
     * 5.
     */
    static boolean trapTriggered;
    /**
     * Gauge shared by all actors, kept within 0..max by chargeMeter.
     */
    public static int meter;
    static boolean inputLocked;
    static boolean menuOpen;

    private void updatePlayer() {
        // The shortcut key switches the whole game to state 15 and skips all other handling this
        // frame.
        if (Game.shortcutEnabled && Game.isKeyPressed(1024)) {
            Game.setState(15);
            return;
        }
        // free movement: the keys shift the actor directly
        if (debugMove) {
            vy = 0;
            vx = 0;
            // Only the first matching key mask moves the actor, by 20 pixels, tested in the order
            // 4112, 8256, 16388, 33024. Velocities are zeroed so that physics adds no further
            // motion.
            if (!Game.isKeyPressed(4112) && !Game.isKeyHeld(4112)) {
                if (!Game.isKeyPressed(8256) && !Game.isKeyHeld(8256)) {
                    if (!Game.isKeyPressed(16388) && !Game.isKeyHeld(16388)) {
                        if (Game.isKeyPressed(33024) || Game.isKeyHeld(33024)) {
                            y += 20;
                        }
                        return;
                    }
                    y -= 20;
                    return;
                }
                x += 20;
                return;
            }
            x -= 20;
            return;
        }
        // A state of zero or below, including the initial -1, becomes 0. State 0 falls to the
        // default case and moves to state 10 once its animation ends.
        if (state <= 0) {
            state = 0;
        }
        Math.abs(y - Game.partner.y);
        if (lastState != state) {
            lastState = state;
        }
        // Physics runs before the state logic. The flag passed is true only for states 17 and
        // below.
        applyPhysics(state <= 17);
        if (boundsEnabled) {
            if (minX > 0 && x < minX) {
                x = minX;
            } else if (maxX > 0 && x > maxX) {
                x = maxX;
            } else if (minY > 0 && box[1] < minY) {
                y = minY + (y - box[1]);
            } else if (maxY > 0 && y > maxY) {
                y = maxY;
            }
        }
        // Health is clamped to 0, and state 5 is entered before any input is read. Case 5 later
        // sends the game to state 12 when its animation ends.
        if (health <= 0) {
            health = 0;
            setState(5);
            return;
        }
        // Mask 16398 overrides the switch when alt controls are off and the state is not 2, 40,
        // 41, 22, 30 or 31. A jump action wins; otherwise bodyTile over 12 gives state 2;
        // otherwise open tiles on both sides of the head row start climbing in state 28.
        if (Game.isKeyPressed(16398) && !altControls && state != 2 && state != 40 && state != 41 && state != 22 && state != 30 && state != 31) {
            if (Game.isKeyPressed(2)) {
                facingLeft = true;
            } else if (Game.isKeyPressed(8)) {
                facingLeft = false;
            }
            if (handleJumpAction()) {
                setState(10);
                return;
            }
            // Tiles are refreshed only in states 10 and 12 before bodyTile is tested, so other
            // states test the values left by earlier probes.
            if (state == 10 || state == 12) {
                probeTiles();
            }
            if (bodyTile > 12) {
                setState(2);
                return;
            }
            // The columns one pixel outside each side of the box, at the row of its top, must both
            // be non-solid.
            if (Game.tileAt((box[0] - 1) / 24, box[1] / 24) < 12 && Game.tileAt((box[2] + 1) / 24, box[1] / 24) < 12) {
                vx = 0;
                setState(28);
                enterAltControls(0);
            }
            return;
        }
        switch (state) {
            case 2:
                vx = 0;
                // If ground input reports no support, the actor starts falling.
                if (!handleGroundInput()) {
                    fall(0);
                }
                break;
            case 3:
            case 4:
                exitAltControls();
                // Once the animation ends, state 4 returns to 2 and state 3 returns to 10.
                if (isAnimationDone()) {
                    if (state == 4) {
                        setState(2);
                        break;
                    }
                    setState(10);
                }
                break;
            case 5:
                if (isAnimationDone()) {
                    Game.setState(12);
                }
                break;
            case 10:
            case 27:
                {
                    handleGroundInput();
                    break;
                }
            case 11:
                vx = 0;
                accelX = 0;
                vy = 0;
                gravity = 0;
                if (isAnimationDone()) {
                    setState(10);
                    exitAltControls();
                }
                break;
            case 12:
                {
                    // This applies when moving into a wall tile of 19 or more with no platform.
                    // Step height 1, 2 or 3 picks climb state 23, 24 or 25; any other step keeps
                    // walking.
                    if (vx != 0) {
                        int step = facingLeft ? stepLeft : stepRight;
                        int wall = facingLeft ? wallTileLeft : wallTileRight;
                        if (wall >= 19) {
                            if (step == 1 && platform == null) {
                                vx = 0;
                                vy = 0;
                                setState(23);
                                break;
                            }
                            if (step == 2 && platform == null) {
                                vx = 0;
                                vy = 0;
                                setState(24);
                                break;
                            }
                            if (step == 3 && platform == null) {
                                vx = 0;
                                vy = 0;
                                setState(25);
                                break;
                            }
                        }
                    }
                    handleGroundInput();
                    break;
                }
            case 14:
                vy = 0;
                vx = 0;
                if (isAnimationDone()) {
                    setState(15);
                    // The launch velocity is set when the windup animation ends. A negative vy
                    // moves the actor up.
                    vx = facingLeft ? -2304 : 2304;
                    vy = -3840;
                }
                break;
            case 15:
                gravity = 1536;
                // The launch speed is applied again on the first tick of frame 1.
                if (frame == 1 && frameTick == 0 && state != 13) {
                    vx = facingLeft ? -2304 : 2304;
                    vy = -3840;
                }
                if (isBlockedAhead() && state == 13) {
                    vx = vx > 0 ? 1024 : -1024;
                }
                // Rising while bodyTile is 20 or more cancels the jump into a fall.
                if (bodyTile >= 20 && vy < 0) {
                    fall(0);
                }
                // Landing needs vy above 0 and a tile of 12 or more under the centre or the right
                // side.
                if (vy > 0 && (groundTile >= 12 && groundTileLeft >= 12 && groundTileLeft != 23 || groundTile >= 12 || groundTileRight >= 12)) {
                    land(false);
                }
                // When the jump animation ends, state 17 is queued and physics is applied a second
                // time this frame.
                if (isAnimationDone()) {
                    queueState(17, 36);
                    applyPhysics(true);
                }
                break;
            case 16:
            case 17:
                // With nothing solid under the centre or the right side, the actor keeps falling
                // under gravity. A true result from landed(0) stops all motion.
                if (groundTile < 12 && groundTileRight < 12) {
                    gravity = 1536;
                    if (landed(0)) {
                        gravity = 0;
                        vy = 0;
                        vx = 0;
                    }
                    if (state != 16 && isAnimationDone()) {
                        setState(16);
                    }
                    break;
                }
                // a fall of more than six tiles is fatal
                if (y - fallStartY > 144) {
                    setState(5);
                    break;
                }
                land(false);
                break;
            case 19:
                if (prevState != 21) {
                    setState(20);
                }
                break;
            case 20:
                if (isAnimationDone()) {
                    // After the animation the actor moves 12 pixels, half a tile, toward its
                    // facing side. It then goes to state 2 if bodyTile exceeds 12, otherwise to
                    // state 10.
                    x += facingLeft ? -12 : 12;
                    queueState(bodyTile > 12 ? 2 : 10, 9);
                }
                break;
            case 22:
            case 41:
                vx = 0;
                if (isAnimationDone()) {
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
                if (isAnimationDone()) {
                    if (platform == null) {
                        // Without a platform, y rises by the step height: state 24 gives (24 - 23
                        // + 1) * 24 = 48 pixels. On a platform, y is set one pixel below the
                        // platform's top edge.
                        y -= (state - 23 + 1) * 24;
                    } else {
                        y = platform.box[1] + 1;
                    }
                    // x then moves half the box width toward the facing side.
                    x += !facingLeft ? (box[2] - box[0]) / 2 : -(box[2] - box[0]) / 2;
                    queueState(10, 9);
                }
                break;
            case 26:
                vy = 0;
                vx = 0;
                break;
            case 28:
                {
                    computeClimbLimits();
                    // While the partner is in state 85, it is pinned 4 pixels left of and 12
                    // pixels above the player, and the game goes to state 12 if its health runs
                    // out. Partner state 45 sends the game to state 12 at once.
                    if (Game.partner.state == 85) {
                        Game.partner.x = Game.player.x - 4;
                        Game.partner.y = Game.player.y - 12;
                        if (Game.partner.health <= 0) {
                            Game.setState(12);
                            break;
                        }
                    } else if (Game.partner.state == 45) {
                        Game.setState(12);
                        break;
                    }
                    vx = 0;
                    vy = 0;
                    int dx = 0;
                    int dy = 0;
                    // Key 1 leaves climbing, but the rest of this case still runs this frame.
                    if (Game.isKeyPressed(1)) {
                        setState(10);
                        exitAltControls();
                    }
                    // Held keys add up to a direction: dx > 0 moves left and dy > 0 moves up. The
                    // diagonal masks add to both axes, and opposite keys cancel.
                    if (Game.isKeyHeld(4112)) {
                        dx++;
                    }
                    if (Game.isKeyHeld(8256)) {
                        dx--;
                    }
                    if (Game.isKeyHeld(16388)) {
                        dy++;
                    }
                    if (Game.isKeyHeld(33024)) {
                        dy--;
                    }
                    if (Game.isKeyHeld(128)) {
                        dx++;
                        dy--;
                    }
                    if (Game.isKeyHeld(512)) {
                        dx--;
                        dy--;
                    }
                    if (Game.isKeyHeld(2)) {
                        dx++;
                        dy++;
                    }
                    if (Game.isKeyHeld(8)) {
                        dx--;
                        dy++;
                    }
                    if (dx > 0) {
                        facingLeft = true;
                        vx = -climbSpeedLeft;
                    } else if (dx < 0) {
                        facingLeft = false;
                        vx = climbSpeedRight;
                    }
                    // Moving down is allowed only when canClimbDown is true. A down speed of zero
                    // means no room below, so the actor switches to state 29.
                    if (dy > 0) {
                        vy = -climbSpeedUp;
                    } else if (dy < 0 && canClimbDown) {
                        vy = climbSpeedDown;
                        if (climbSpeedDown == 0) {
                            vx = 0;
                            setState(29);
                            break;
                        }
                    }
                    // With no vertical input, the actor rises by climbDrop if it is set. Otherwise
                    // it sinks at the down limit, capped at 512.
                    if (vy == 0) {
                        if (climbDrop != 0) {
                            vy = -climbDrop;
                            break;
                        }
                        vy = climbSpeedDown > 512 ? 512 : climbSpeedDown;
                    }
                    break;
                }
            case 29:
                // The actor descends at a fixed speed until it has ground or a platform. It then
                // returns to state 10 and clears pending input.
                vy = 1365;
                if (!onGround && platform == null) {
                    break;
                }
                setState(10);
                exitAltControls();
                Game.clearInput();
                break;
            case 30:
            case 31:
                vx = 0;
                if (isAnimationDone()) {
                    setState(0);
                    // After the animation, the actor returns to state 0 with no platform attached.
                    attachTo((Actor) null);
                    exitAltControls();
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // aiming: up and down change the angle, one of five poses
                if (Game.isKeyPressed(1)) {
                    setState(10);
                    exitAltControls();
                } else if (Game.isKeyPressed(65568)) {
                    setState(37);
                } else if (!Game.isKeyHeld(16398) && (!Game.isKeyHeld(8256) || !Game.player.facingLeft) && (!Game.isKeyHeld(4112) || Game.player.facingLeft)) {
                    if ((Game.isKeyHeld(33664) || Game.isKeyHeld(8256) && !Game.player.facingLeft || Game.isKeyHeld(4112) && Game.player.facingLeft) && aimAngle > -44) {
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
                        aimX = x + AIM_OFFSETS[state - 32 << 1] * (facingLeft ? -1 : 1);
                        aimY = y + AIM_OFFSETS[(state - 32 << 1) + 1];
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
                    aimX = x + AIM_OFFSETS[state - 32 << 1] * (facingLeft ? -1 : 1);
                    aimY = y + AIM_OFFSETS[(state - 32 << 1) + 1];
                }
                // The aim line is retraced every frame so its end point follows changes in angle
                // and pose.
                traceAim();
                break;
            case 37:
                // A projectile is created while the animation is on frame 2. It copies the aim
                // start and angle into the static fields that updateProjectile reads.
                if (frame == 2) {
                    projectile = new Actor();
                    projectile.type = -1;
                    projectile.anims = anims;
                    projectile.setState(38);
                    projectile.x = aimX;
                    projectile.y = aimY;
                    // vx is in whole pixels per update here, because updateProjectile adds it
                    // straight to x.
                    projectile.vx = facingLeft ? -10 : 10;
                    projectileOriginX = aimX;
                    projectileOriginY = aimY;
                    projectileAngle = aimAngle;
                }
                if (isAnimationDone()) {
                    setState(10);
                    exitAltControls();
                }
                break;
            case 40:
                // In this state physics is applied again, on top of the call made before the
                // switch.
                applyPhysics(true);
                if (!onGround && platform == null) {
                    fall(0);
                    break;
                }
                if (state == 40) {
                    vx = facingLeft ? -2304 : 2304;
                }
                // Motion stops at a wall, or at a ledge unless mask 12368 is held. The repeat
                // count is cleared so the move ends with its current animation.
                if ((isBlockedAhead() || isAtLedge() && !Game.isKeyHeld(12368)) && vx != 0) {
                    vx = 0;
                    queueState(state, 4);
                    repeatCount = 0;
                }
                if (isAnimationDone()) {
                    // A positive repeatCount replays state 40 from frame 0 that many more times.
                    if (repeatCount > 0) {
                        repeatCount--;
                        setState(40);
                        animFinished = false;
                        frame = 0;
                        frameTick = 0;
                        break;
                    }
                    vx = 0;
                    // The actor returns to state 2 if it came from state 2, otherwise to state 10.
                    // In state 10, freshly probed tiles switch it to state 2 when bodyTile exceeds
                    // 12.
                    setState(prevState == 2 ? 2 : 10);
                    if (state == 10) {
                        probeTiles();
                        if (bodyTile > 12) {
                            setState(2);
                        }
                    }
                }
                break;
            case 42:
                vx = 0;
                accelX = 0;
                vy = 0;
                gravity = 0;
                if (isAnimationDone()) {
                    setState(43);
                }
                break;
            case 43:
            case 45:
                // pushing or pulling the held object
                if (!Game.isKeyPressed(65568) && !Game.isKeyPressed(33024) && !Game.isKeyPressed(1)) {
                    // Holding 4112 while facing right first turns the actor around in state 46.
                    // The held object then acts for the length of that turn animation.
                    if (Game.isKeyHeld(4112)) {
                        if (!facingLeft) {
                            vx = 0;
                            facingLeft = true;
                            setState(46);
                            heldObject.action = 4;
                            heldObject.timer = Game.player.anims.getDuration(46);
                            break;
                        }
                        if (!onGround && platform == null) {
                            fall(0);
                            heldObject.release();
                            exitAltControls();
                            heldObject = null;
                            break;
                        }
                        int probeX;
                        // If there is solid ground 5 pixels past the left edge and the foot-row
                        // tile there is open, the actor moves at 1365. Otherwise it moves only the
                        // distance to the tile boundary, shifted left by 8: box[0] 50 gives 50 %
                        // 24 = 2, so vx is -512.
                        if (Game.tileAt((probeX = box[0] - 5) / 24, (box[3] + 1) / 24) >= 12 && Game.tileAt(probeX / 24, box[3] / 24) < 12) {
                            vx = -1365;
                        } else {
                            vx = -(box[0] % 24 << 8);
                        }
                        setState(45);
                        break;
                    }
                    if (Game.isKeyHeld(8256)) {
                        if (facingLeft) {
                            vx = 0;
                            facingLeft = false;
                            setState(46);
                            heldObject.action = 4;
                            heldObject.timer = Game.player.anims.getDuration(46);
                            break;
                        }
                        if (!onGround && platform == null) {
                            fall(0);
                            heldObject.release();
                            exitAltControls();
                            heldObject = null;
                            break;
                        }
                        int probeX;
                        if (Game.tileAt((probeX = box[2] + 5) / 24, (box[3] + 1) / 24) >= 12 && Game.tileAt(probeX / 24, box[3] / 24) < 12) {
                            vx = 1365;
                        } else {
                            // This is the right-hand counterpart: box[2] 70 gives 24 - 22 - 1 = 1
                            // pixel to the tile edge, so vx is 256.
                            vx = 24 - box[2] % 24 - 1 << 8;
                        }
                        setState(45);
                        break;
                    }
                    vx = 0;
                    setState(43);
                    break;
                }
                // Keys 65568, 33024 or 1 let go of the object. State 44 clears heldObject once its
                // animation ends.
                vx = 0;
                setState(44);
                heldObject.release();
                break;
            case 44:
                if (isAnimationDone()) {
                    setState(10);
                    exitAltControls();
                    heldObject = null;
                }
                break;
            case 46:
                vx = 0;
                if (isAnimationDone()) {
                    setState(43);
                }
                break;
            default:
                if (isAnimationDone()) {
                    setState(10);
                }
                break;
        }
        // Ground or body tile 2, or a fatal contact, pins y to the box bottom and enters state 5.
        // Otherwise, tile 6 at the body or under the feet deals a hit once every 30 frames.
        if (groundTile != 2 && bodyTile != 2 && !checkFatalContact()) {
            if ((bodyTile == 6 || groundTile == 6 || groundTileLeft == 6) && Game.frameCount % 30 == 0) {
                hit(42, 9, 0, this);
            }
            return;
        }
        vy = 0;
        gravity = 0;
        y = box[3];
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
                if (Game.isKeyHeld(4112)) {
                    if (facingLeft) {
                        setState(40);
                        vx = !isBlockedAhead() && !isAtLedge() ? Game.stage < 4 ? -1280 : -2304 : 0;
                    } else {
                        facingLeft = true;
                    }
                } else if (Game.isKeyHeld(8256)) {
                    if (!facingLeft) {
                        setState(40);
                        vx = !isBlockedAhead() && !isAtLedge() ? Game.stage < 4 ? 1280 : 2304 : 0;
                    } else {
                        facingLeft = false;
                    }
                }
                // Unless mask 16388 is held, state 2 ends here. Holding it falls through to the
                // aiming and walking checks.
                if (!Game.isKeyHeld(16388)) {
                    if (!onGround && platform == null) {
                        return false;
                    }
                    return true;
                }
            }
            // Key 1 starts aiming only when the tile above the centre of the head is 12 or less.
            // Aiming starts at angle 0 in pose 34.
            if (Game.isKeyPressed(1) && Game.tileAt((box[0] + box[2]) / 2 / 24, box[1] / 24 - 1) <= 12) {
                accelX = 0;
                vx = 0;
                gravity = 0;
                vy = 0;
                setState(34);
                enterAltControls(1);
                aimAngle = 0;
                aimX = x + AIM_OFFSETS[state - 32 << 1] * (facingLeft ? -1 : 1);
                aimY = y + AIM_OFFSETS[(state - 32 << 1) + 1];
                traceAim();
                return true;
            }
            // A key toward the facing side starts walking; the opposite key only turns the actor
            // this frame.
            if (Game.isKeyHeld(8256)) {
                if (!facingLeft) {
                    return startWalking();
                }
                facingLeft = false;
            } else if (Game.isKeyHeld(4112)) {
                if (facingLeft) {
                    return startWalking();
                }
                facingLeft = true;
            }
            return standStill();
        }
        resetAction();
        accelX = 0;
        vx = 0;
        gravity = 0;
        vy = 0;
        return true;
    }

    private boolean standStill() {
        // Zeroes speed and falls if unsupported, then picks the resting state. From state 2, mask
        // 16388 under an open tile gives state 41; elsewhere, mask 33024 gives state 22, otherwise
        // state 10.
        vx = 0;
        vy = 0;
        if (!onGround && platform == null) {
            fall(0);
            return false;
        }
        if (state == 2) {
            if (Game.tileAt((box[0] + box[2]) / 2 / 24, box[1] / 24 - 1) <= 12 && Game.isKeyHeld(16388)) {
                setState(41);
                Game.clearInput();
            }
        } else if (Game.isKeyHeld(33024)) {
            setState(22);
        } else if (state != 10) {
            setState(10);
        }
        return true;
    }

    private boolean startWalking() {
        vy = 0;
        // checkGround is called only when onGround is false; the support test follows it.
        if (!onGround) {
            checkGround();
        }
        if (!onGround && platform == null) {
            fall(0);
            return false;
        }
        // A tile of 10 or more at the head row in the actor's column blocks walking and switches
        // to state 22.
        if (Game.tileAt(x / 24, box[1] / 24) >= 10) {
            setState(22);
            return false;
        }
        setState(12);
        // Ground tiles 24 to 27 replace the normal speed with 3072 one way and 512 the other; for
        // example, facing left on tile 25 gives -512. A wall tile of 18 to 23 ahead slows normal
        // walking from 2560 to 1024.
        if (groundTile != 25 && groundTile != 24 && groundTile != 26 && groundTile != 27) {
            if (facingLeft) {
                vx = wallTileLeft >= 18 && wallTileLeft <= 23 ? -1024 : -2560;
            } else {
                vx = wallTileRight >= 18 && wallTileRight <= 23 ? 1024 : 2560;
            }
        } else if (facingLeft) {
            if (groundTile != 25 && groundTile != 24) {
                vx = -3072;
            } else {
                vx = -512;
            }
        } else if (groundTile != 26 && groundTile != 27) {
            vx = 3072;
        } else {
            vx = 512;
        }
        // slopes give a vertical speed that follows the ground
        if (groundTile != 14 && groundTile != 15 && groundTile != 24 && groundTile != 25) {
            if (groundTile != 17 && groundTile != 16 && groundTile != 27 && groundTile != 26) {
                if (groundTile == 12) {
                    vy = vx;
                } else if (groundTile == 13) {
                    vy = -vx;
                } else if (groundTile != 28 && groundTile != 29 && groundTile != 30) {
                    if (groundTile == 33 || groundTile == 32 || groundTile == 31) {
                        vy = -vx / 3;
                    }
                } else {
                    vy = vx / 3;
                }
            } else {
                vy = -vx >> 1;
            }
        } else {
            vy = vx >> 1;
        }
        // Upward speeds are dropped, so a slope only ever adds downward motion. For example, vx
        // 2560 on tile 14 gives vy 1280, while on tile 16 it gives -1280, which becomes 0.
        if (vy < 0) {
            vy = 0;
        }
        return true;
    }

    private static boolean isIdleState(int state) {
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
        int left = box[0];
        int right = box[2];
        int top = box[1];
        int bottom = this.y;
        boolean freeLeft = true;
        boolean freeRight = true;
        // Every row from head to feet is checked one column outside each side; a single solid tile
        // blocks that side.
        for (int row = top / 24; row <= bottom / 24; row++) {
            if (Game.tileAt(left / 24 - 1, row) >= 12) {
                freeLeft = false;
            }
            if (Game.tileAt(right / 24 + 1, row) >= 12) {
                freeRight = false;
            }
        }
        boolean headClear = Game.tileAt(left / 24, top / 24) < 12 && Game.tileAt(right / 24, top / 24) < 12;
        // Tile 8 beside the top or bottom row also blocks a side, and tile 8 at the head blocks
        // upward climbing.
        boolean canLeft = freeLeft && Game.tileAt(left / 24 - 1, top / 24) != 8 && Game.tileAt(left / 24 - 1, bottom / 24) != 8;
        boolean canRight = freeRight && Game.tileAt(right / 24 + 1, top / 24) != 8 && Game.tileAt(right / 24 + 1, bottom / 24) != 8;
        boolean canUp = headClear && Game.tileAt(left / 24, top / 24) != 8 && Game.tileAt(right / 24, top / 24) != 8;
        int column = x / 24;
        int footRow = (box[3] + 1) / 24;
        // Moving down is open only if both tiles below the foot row are under 10.
        boolean canDown = Game.tileAt(column, footRow + 1) < 10 && Game.tileAt(column, footRow + 2) < 10;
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
        if (Game.partner.state == 85 && climbSpeedUp > 512) {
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
        if (Game.tileAt(left / 24, bottom / 24 + 1) >= 12 || Game.tileAt(right / 24, bottom / 24 + 1) >= 12) {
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
        Game.hud.setMode(15 + mode);
    }

    static final void exitAltControls() {
        altControls = false;
        Game.hud.setMode(14);
    }

    final void findAimObstacle() {
        // Only the first matching active actor is used, so traceAim ignores any later obstacles.
        aimObstacle = null;
        for (int index = 0; index < Game.actorCount; index++) {
            if (Game.actors[index] != null && (Game.actors[index].type == 49 || Game.actors[index].type == 52) && Game.actors[index].isActive()) {
                aimObstacle = Game.actors[index].getBounds();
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
            if ((doubledRise = 2 * (pointX - aimX) * Game.sin(aimAngle) / Game.cos(aimAngle) * direction) >= 0) {
                rise = (doubledRise + 1) / 2;
            } else {
                rise = (doubledRise - 1) / 2;
            }
            int pointY = aimY - rise;
            // The trace ends 240 pixels past cameraX, at a solid tile, or inside the obstacle, so
            // the loop always stops. The end point is one pixel back from the hit, with its y
            // recomputed without rounding.
            if (pointX < Game.cameraX || pointX > Game.cameraX + 240 || Game.tileAt(pointX / 24, pointY / 24) >= 12 || aimObstacle != null && containsPoint(pointX, pointY, aimObstacle)) {
                aimEndX = pointX - direction;
                aimEndY = aimY - (aimEndX - aimX) * Game.sin(aimAngle) / Game.cos(aimAngle) * direction;
                return;
            }
            pointX += direction;
        }
    }

    static final boolean containsPoint(int px, int py, int[] rect) {
        // Edges count as inside. rect holds left, top, right and bottom in the same order as box.
        if (px >= rect[0] && px <= rect[2] && py >= rect[1] && py <= rect[3]) {
            return true;
        }
        return false;
    }

    static final void updateProjectile() {
        // Must run every frame while a shot exists. x advances by vx, and y is recomputed from the
        // stored origin with the same rounding as traceAim, so the shot follows the traced line.
        if (projectile != null) {
            projectile.x += projectile.vx;
            int doubledRise;
            int rise;
            if ((doubledRise = 2 * (projectile.x - projectileOriginX) * Game.sin(projectileAngle) / Game.cos(projectileAngle) * (projectile.vx < 0 ? -1 : 1)) >= 0) {
                rise = (doubledRise + 1) / 2;
            } else {
                rise = (doubledRise - 1) / 2;
            }
            projectile.y = projectileOriginY - rise;
            projectile.update();
            // The shot is dropped once it is inactive or enters a solid tile.
            if (!projectile.isActive() || Game.tileAt(projectile.x / 24, projectile.y / 24) >= 12) {
                projectile = null;
            }
        }
    }

    private void updateTrap() {
        // Only type 15 acts. State 0 arms when its animation ends, states 1 and 2 hurt the victim
        // once, state 3 waits for a frame-count phase, and state 5 counts the timer down and
        // restarts at 0.
        if (type == 15) {
            switch (state) {
                case 0:
                    if (isAnimationDone()) {
                        setState(1);
                        return;
                    }
                    break;
                case 1:
                case 2:
                    {
                        getBounds();
                        Actor victim;
                        // targetPlayer selects the player; otherwise the partner is the victim.
                        if (targetPlayer) {
                            victim = Game.player;
                        } else {
                            victim = Game.partner;
                        }
                        if (boxesOverlap(hitBox, victim.box) && !trapTriggered) {
                            victim.hit(42, 4, 0, this);
                            trapTriggered = true;
                        }
                        // Variant 2 stays in its active state; other variants move to state 3 when
                        // the animation ends.
                        if (variant != 2 && isAnimationDone()) {
                            setState(3);
                            return;
                        }
                        break;
                    }
                case 3:
                    {
                        isAnimationDone();
                        // period must be non-zero or the modulo throws. phase is private and not
                        // assigned here, so at its default 0 the trap resets on frames divisible
                        // by period.
                        if (Game.frameCount % period == phase) {
                            timer = timerReset;
                            trapTriggered = false;
                            setState(5);
                        }
                        break;
                    }
                case 5:
                    // timer starts at timerReset, so the trap re-arms after timerReset + 1 frames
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
        if (Game.isKeyPressed(key)) {
            meter += rise;
        } else {
            meter -= fall;
        }
        if (meter < 0) {
            meter = 0;
        }
        if (meter > max) {
            meter = max;
        }
        if (meter >= max) {
            return true;
        }
        return false;
    }
}
