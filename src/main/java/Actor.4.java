/**
 * Runs one actor's per-frame behaviour as an integer state machine. updateState3 first applies
 * timers and speed caps and moves the actor. It then dispatches on state to a case that sets
 * velocities and picks the next state, and ends with shared checks for input-driven actions, wall
 * holds, screen clamping and landing. Cases either finish the frame themselves or break out to
 * shared tails (standing, crouching, hanging, airborne, recover, cameraFollow) formed by nested
 * labeled blocks. Instance fields hold motion, animation progress, collision probes and links to
 * other actors, while static fields hold per-frame input flags and latches shared by every Actor,
 * including those reached through Battle.playerActor, partnerActor and secondaryActor. Positions
 * are pixels on a 24-pixel tile grid, and velocities and accelerations are in 1/256-pixel units,
 * as the shifts by 8 show.
 */
public final class Actor
{
    public int identifier;
    public int variant;
    public int layer;
    /**
     * previousState is read to vary behaviour by where the actor came from: state 12 returns to 11
     * only when it came from 11, state 29 launches the player only after 123, and the launch
     * velocities of the state 9 group are skipped after 61; -1 means none.
     */
    public int previousState = -1;
    /**
     * A follow-up state that several finishing branches enter and then reset to -1, for example 5
     * after the wall-grab state 7, 4 after the state 7 entered from a type-22 wall, and 54 after
     * state 19.
     */
    public int queuedState = -1;
    public int state = -1;
    /**
     * stepCount and frameTick give the animation position; the test stepCount == 1 && frameTick ==
     * 0 is used throughout as a one-shot hook that fires once, when an animation reaches step 1.
     */
    public int stepCount;
    public int frameTick;
    public int frameTotal;
    /**
     * Indexes 0 and 2 are the left and right x edges and 1 and 3 the top and bottom y edges; the
     * code centres with (bounds[0] + bounds[2]) / 2 and stands the actor on bounds[3].
     */
    public int[] bounds;
    public int[] attackBounds;
    public boolean active3;
    public AnimationSet animations;
    /**
     * Actor carried or dragged by this one; several states copy their own position onto it every
     * frame and clear it when they finish or release it.
     */
    public Actor target;
    /**
     * Actor this one hangs from or climbs in states 91, 92 and 112 to 116; its bounds limit
     * vertical movement, and its own partner serves as a launch destination.
     */
    public Actor partner;
    /**
     * velocityY >> 8 gives whole pixels, so 5120 is 20 pixels, 2560 is 10 and 256 is 1; the same
     * scale holds for velocityX and both accelerations.
     */
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    /**
     * Dividing posX or posY by 24 gives the tile column or row passed to Battle.getTile.
     */
    public int posX;
    public int posY;
    public int posZ;
    public boolean facingLeft;
    public int type;
    public int statusCode;
    public int cooldown;
    public int phase;
    public int timer;
    public int energy;
    public int counter;
    public int mode2;
    public static boolean frozen;
    /**
     * A non-null platform counts as support like active2: states 12 and 42 to 44 and the
     * ground-action block stay grounded only when one of them holds, and states 30 to 32 land on
     * platform.bounds[1] + 1.
     */
    public Actor platform;
    /**
     * Second actor in grabs, struggles and status exchanges; states 72, 74, 82 to 84 and the
     * armed, canBeat and grab branches use it without a null check, so they require it to be set
     * before they run.
     */
    public static Actor cachedActor;
    /**
     * Reset to 0 when an attack or grab starts, and set to -1 when a type-18 struggle ends with a
     * successful 65568 press.
     */
    public static int carryState;
    /**
     * Probe values compared with tile codes and thresholds: 12 or more in groundDistA or
     * groundDistB sends a rising or airborne actor into applyFallState, 20 in airTime turns a push
     * into a launch, and 2 in groundDistA or airTime skips the shared checks and lands the actor
     * in state 45.
     */
    private int airTime;
    private int tileAbove;
    private int groundDistA;
    private int groundDistB;
    /**
     * Codes for the tiles beside the left and right side; the facing one is chosen with
     * facingLeft, codes 19 to 23 start step-ups in state 1, and 20 or 22 allow wall grabs.
     */
    private int frontTileL;
    private int frontTileR;
    /**
     * In state 4 the facing-side count must stay 20 or 22, otherwise the actor is launched off the
     * wall.
     */
    private int leftCount;
    private int rightCount;
    /**
     * A facing-side span of 1, 2 or 3 selects step-up state 30, 31 or 32, which raises the actor
     * by that many tiles.
     */
    private int leftSpan;
    private int rightSpan;
    /**
     * States 12 and 42 to 44 launch the actor when neither this nor platform holds, and state 54
     * ends its slide as soon as this becomes true.
     */
    public boolean active2;
    /**
     * While true, wall grabs are refused whichever way the actor faces.
     */
    private boolean blockedLeft;
    /**
     * Either flag stops the state 49 move with a grid snap and ends the state 54 slide with a
     * launch.
     */
    private boolean touchingWall;
    private boolean touchingEdge;
    /**
     * Counts down by one per frame and stops at zero.
     */
    public static int drawCount;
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
     * posY recorded when a drop or slide starts: state 4, the exit from state 48, and the
     * rightHeld drop.
     */
    private static int fallStartY;
    /**
     * Counts consecutive frames in which velocityY had to be capped; any frame under the cap
     * resets it to 0.
     */
    private static int pendingX;
    /**
     * Incremented every frame spent in state 1; the wall jump there needs more than 2.
     */
    private static int idleTicks;
    /**
     * Per-frame permission flags, cleared before the switch and set by the state being run, then
     * read by the shared checks. canPressLeft gates the ground-action block, canPressRight the
     * attack and grab inputs, leftHeld the wall-hold and partner-swap tries, rightHeld the drop
     * input and upHeld the arming of counter; downHeld and actionHeld are cleared after the shared
     * checks instead.
     */
    private static boolean canPressLeft;
    private static boolean canPressRight;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean actionHeld;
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
    public static int lives;
    public static int coins;
    public static int minY;
    public static int lastOwnerX;
    public static boolean gameActive;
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
     * While true the secondaryActor entry cannot start.
     */
    public static boolean inVehicle;
    static int stageIndex;
    static int spawnIndex;
    static int checkpoint;
    static final int[] CHEAT_CODE;
    /**
     * Above 26, below 13, or in between selects struggle state 84, 82 or 83; 0 or less ends the
     * struggle in 87, and -1 is stored when the 65568 timing succeeds.
     */
    public static int combo;
    /**
     * Cleared once state 90 reads a nonzero checkChainResult.
     */
    static Actor[] chainActors;
    /**
     * Velocity applied when state 75 ends and enters 76.
     */
    private static int launchVelocityX;
    private static int launchVelocityY;
    /**
     * Balance value in states 77 to 81 and 88: paused drives it down and otherwise it climbs, and
     * hintTimer / 10 leaving a band ends the state.
     */
    public static int hintTimer;
    public static boolean paused;
    /**
     * Next actor in a chain hanging under a partner; states 112 and 113 follow it to the last node
     * to find the chain's lowest bounds.
     */
    Actor below = null;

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
        // shared checks at the end; break standing runs updateGroundState and then the crouching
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
                                        // Walking: each frame adds to idleTicks, and horizontal
                                        // motion into a raised tile either steps up, wall-holds or
                                        // jumps.
                                        idleTicks++;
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
                                                if (idleTicks > 2 && isPathClear(velocityX < 0, 0))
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
                                        else if (stepCount == 1 && frameTick == 0 && previousState != 61)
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
                                            if (upHeld && previousState != 54 && (facingLeft && Battle.getTile((bounds[0] - 1) / 24, bounds[1] / 24) >= 12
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
                                                setState(previousState == 11 ? 11 : 0);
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
                                        if (checkFinished() || previousState == 1)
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
                                            if (previousState == 123)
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
                                        if (previousState != 60 && (startPressed || !Battle.pressedInput(81966)))
                                        {
                                            if (!selectPressed && previousState != 60 && (!facingLeft && Battle.pressedInput(4112) || facingLeft && Battle.pressedInput(8256)))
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
                                            statusCode = 101;
                                            cachedActor.statusCode = 100;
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
                                            statusCode = 101;
                                            cachedActor.statusCode = 100;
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
                                        // A well-timed 65568 press wins the struggle: this actor
                                        // attacks in 63 and cachedActor is released, with
                                        // carryState -1 and cooldown 0 for type 18 or timer 15 for
                                        // type 38.
                                        if (pressedWithin(65568, 40, 6, 2))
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
                                        if ((result = checkChainResult()) != 0)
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
                                                chainActors = null;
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
                                                chainActors = null;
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
                                            statusCode = 101;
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
                            updateGroundState();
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
                        if ((state == 23 || state == 24) && previousState != 5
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
                            if (state != 4 && previousState != 4 && state != 7)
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
                            if (previousState == 7)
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
                updateGroundState();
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
                    && posX > Battle.secondaryActor.bounds[0] && posX < Battle.secondaryActor.bounds[2] && isPassableKind(Battle.playerActor.state))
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
                        if (snapToWall())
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
                            if (previousState != 1)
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
                if (previousState == 27)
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
}
