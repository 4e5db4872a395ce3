/**
 * Actor holds one stage object's position, animation state and collision rectangles, plus static
 * state shared by all actors: recorded camera limits, the child just made by createChild, the
 * chain-growing flag and the carried object. getScreenBounds rebuilds three world-space rects
 * (body, attack, edge) from the animation set, and most behaviour code calls it right before a
 * rectsOverlap test against Battle.playerActor, Battle.secondaryActor or Battle.viewRect. The
 * behaviour methods switch on the general-purpose mode, state, counter and timer fields, whose
 * meaning depends on the routine. They cover camera trigger zones, a pickup that flies to the
 * player, a chain of spawned pieces that locks into tiles and can be climbed, a rising hazard, and
 * objects carried above the secondary actor and dropped onto a target. Results go back into Battle
 * through camera fields, setTileUndoable, actor add and remove calls, and player state changes.
 */
public final class Actor {
    static final int[] HEAP_DUMP_IDS = {63, 64, 65, 66, 121, 65568, 65568, 65568, 65568};
    public int subX, subY;
    public int flags;
    /**
     * Starts at -1, like state.
     */
    public int requestedState = -1;
    /**
     * -1 until first set; getScreenBounds uses fillCellSize only when state is non-negative.
     */
    public int state = -1;
    public int stepCount;
    /**
     * getScreenBounds uses per-entry animation bounds when this is non-negative and cell bounds
     * otherwise.
     */
    public int frameTick;
    public int phase2;
    public int[] bounds;               // [left, top, right, bottom]
    /**
     * Filled from the same animation entry with index 1 instead of 0, and shifted into world space
     * together with bounds.
     */
    public int[] attackBounds;
    /**
     * A copy of bounds that isVisible tests against the view; when the animation yields an
     * all-zero box, getScreenBounds puts a fixed default box here instead.
     */
    public int[] boundsEdge;
    /**
     * getScreenBounds clears this each time it recomputes the rects.
     */
    public boolean dirty;
    public AnimationSet animations;
    /**
     * followLinked resolves this lazily from linkId; updateChain compares the player's partner
     * with a chain's top piece to tell whether the player is attached to it.
     */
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
    public int timer;
    /**
     * In applyTrigger an offset subtracted from the camera target; in the drop logic the target X.
     */
    public int bonus;
    /**
     * In computeDropTarget and updateAI this holds the drop target's Y, paired with bonus as X.
     */
    public int maxX;
    public int counter;
    public int counter2;
    public int mode2;
    private int linkId;                           // identifier resolved into partner
    public static boolean paused;
    public static int frameCounter;
    public Actor chainNext;
    public static Actor evictedActor;
    /**
     * updateChain reads the child from here straight after each createChild call and sets it back
     * to null once the child is linked.
     */
    public static Actor held;
    public static int difficulty;
    public boolean active2;
    public static final int[] LOOKUP_TABLE;
    public static byte lastKey;
    /**
     * Set by applyTrigger when a limit zone takes effect; cleared when a vehicle zone is left.
     */
    public static boolean boundsEnabled;
    /**
     * applyTrigger records the zone's left edge here, the right edge in coins and, for vehicle
     * zones, the top in minY and the bottom in lastTargetX.
     */
    public static int lives;
    public static int coins;
    public static int minY;
    public static int lastTargetX;
    public static int difficulty2;
    static int lastStateId;
    public static boolean inVehicle;
    static boolean animLocked;
    static int playerActor;
    static int altPlayerSlot;
    /**
     * Set to the object picked up in updateAI; while it is non-null isLeader always returns false,
     * so only one object is carried at a time.
     */
    static Actor bullet;
    static boolean canFall;
    /**
     * A dormant chain (mode 0) starts growing once this actor's position falls inside its bounds,
     * and the field is then cleared so it triggers only one chain.
     */
    static Actor lastActor;
    static boolean debugOverlay;
    int distance;
    int clearMask;
    public static final int[] STAGE_TIME_B;
    public static final int[] STAGE_TIME_C;
    public static final int[] BONUS_TIME;
    /**
     * isVisible stores the actor's distance from the camera centre here, in steps of 120 by 136,
     * and culls the actor beyond maxDist.
     */
    public int dist = 10;
    public int maxDist = 1;
    /**
     * True while a chain is growing (updateChain mode 1); cleared when the chain locks.
     */
    static boolean frozen;
    /**
     * Chain links: below points to the next piece outward, which is null at the tail, and above
     * points to the chain's head piece.
     */
    Actor below = null;
    Actor above = null;
    /**
     * Set by findFallingTarget to the match found, or null.
     */
    static Actor spawnPoint;
    /**
     * The landing target chosen by computeDropTarget, or null when the object drops onto tiles
     * instead.
     */
    Actor cargo = null;

    /** Trigger zones chosen by counter: camera offsets and camera limits. */
    private void applyTrigger() {
        // While inVehicle the zones react to the secondary actor instead of the player.
        Actor ref = inVehicle ? Battle.secondaryActor : Battle.playerActor;
        // Values with no case, including -1, do nothing, so setting counter to -1 switches a zone
        // off for good.
        switch (counter) {
            default:
                break;

            case 0:
                if (Actor.rectsOverlap(ref.bounds, bounds)) {
                    // Cases 0 and 3 pin the camera to this zone's own position and cases 4 and 5
                    // to the reference actor's position, each minus bonus; for example posX 500
                    // with bonus 120 gives camForceX 380.
                    Battle.camForceX = posX - bonus;
                }
                break;

            case 3:
                if (Actor.rectsOverlap(ref.bounds, bounds)) {
                    Battle.camForceY = posY - bonus;
                }
                break;

            case 4:
                if (Actor.rectsOverlap(ref.bounds, bounds)) {
                    Battle.camForceX = ref.posX - bonus;
                }
                break;

            case 5:
                if (Actor.rectsOverlap(ref.bounds, bounds)) {
                    Battle.camForceY = ref.posY - bonus;
                }
                break;

            case 1:
                if (Actor.rectsOverlap(Battle.viewRect, bounds)) {
                    // The horizontal limits apply only when the zone sticks out past the view on
                    // both the left and the right.
                    if (bounds[0] < Battle.viewRect[0] && bounds[2] > Battle.viewRect[2]) {
                        Battle.camMinX = bounds[0];
                        Battle.camMaxX = bounds[2];
                        boundsEnabled = true;
                        lives = bounds[0];
                        coins = bounds[2];
                    }
                }
                break;

            case 6:
            case 7:
                // In a vehicle, the first touch of the view turns case 6 into case 7, so that
                // later, outside the vehicle, case 7 knows the limits were applied and must be
                // undone.
                if (inVehicle) {
                    if (Actor.rectsOverlap(Battle.viewRect, bounds)) {
                        counter = 7;
                        Battle.camMinX = bounds[0];
                        Battle.camMaxX = bounds[2];
                        Battle.camMinY = bounds[1];
                        Battle.camMaxY = bounds[3];
                        // Keeps the vertical range at least 320 tall: camMinY 100 and camMaxY 300
                        // become 100 and 420.
                        if (Battle.camMaxY - Battle.camMinY < 320) {
                            Battle.camMaxY = Battle.camMinY + 320;
                        }
                        boundsEnabled = true;
                        lives = bounds[0];
                        coins = bounds[2];
                        minY = bounds[1];
                        lastTargetX = bounds[3];
                    }
                    break;
                }

                // Outside the vehicle, a zone still in case 6 was never entered and does nothing;
                // an entered zone clears every camera limit and both flag bits once.
                if (counter == 7) {
                    flags &= ~32;
                    flags &= ~128;
                    Actor.boundsEnabled = false;
                    Battle.camMinX = 0;
                    Battle.camMaxX = 0;
                    Battle.camMinY = 0;
                    Battle.camMaxY = 0;
                    counter = -1;
                }
                break;
        }
    }

    /**
     * Pickup behaviour: state 1 waits for its animation to finish, state 2 reacts at once, and
     * both snap onto the player on contact and move to state 3. Once the state 3 animation
     * finishes, the stage number advances and the actor removes itself.
     */
    private void updateState() {
        switch (state) {

            default:
                break;

            case 0:
                break;

            case 1:
                if (!checkFinished()) {
                    break;
                }

                // After the animation has finished, timer counts down each tick but never drops
                // below 1.
                timer--;
                if (timer < 1) {
                    timer = 1;
                }

                if (Actor.rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    velocityY = 0;
                    velocityX = 0;
                    // Centres the pickup on the player's body rect: bounds [10,20,30,60] put it at
                    // (20,40).
                    posX = (Battle.playerActor.bounds[0] + Battle.playerActor.bounds[2]) / 2;
                    posY = (Battle.playerActor.bounds[1] + Battle.playerActor.bounds[3]) / 2;
                    animId = 200;
                    setState(3);
                }
                break;

            case 2:
                if (Actor.rectsOverlap(Battle.playerActor.bounds, bounds)) {
                    velocityY = 0;
                    velocityX = 0;
                    posX = (Battle.playerActor.bounds[0] + Battle.playerActor.bounds[2]) / 2;
                    posY = (Battle.playerActor.bounds[1] + Battle.playerActor.bounds[3]) / 2;
                    animId = 200;
                    setState(3);
                }
                break;

            case 3:
                if (!checkFinished()) {
                    break;
                }

                animId = 3;
                Battle.clearInput();
                Battle.stageNumber++;
                // Sets bit mode2 of hudFlags; mode2 3 sets the value 8.
                Battle.hudFlags |= 1 << mode2;

                // The battle state change, removal of this actor and tutorial update happen only
                // after the input is cleared and the stage counter is raised.
                Battle.setState(17);
                Battle.removeActor(this);
                Battle.tutorialActor.setState(0 + Battle.barSegment);

                break;
        }
    }

    /**
     * For types 36, 37 and 9, and types 34 and 35 outside the listed states, the stored array is
     * returned unchanged, with no recomputation or offset. All other types rebuild the rects every
     * call and return the shared bounds array, which the next call overwrites.
     */
    public final int[] getScreenBounds() {
        if (type == 36) {
            return bounds;
        }

        if (type == 35) {
            if (state != 20 && state != 21) {
                return bounds;
            }
        }

        if (type == 34) {
            if (state != 8 && state != 16) {
                return bounds;
            }
        }

        if (type == 37) {
            return bounds;
        }

        if (type == 9) {
            return bounds;
        }

        // type 3 keeps its rect; with mode2 1 a copy offset by the position is returned
        if (type == 3) {
            if (mode2 == 1 && bounds != null) {
                // A new array is built so that the stored, position-relative rect is left
                // unchanged.
                int[] box = new int[4];
                box[0] = bounds[0] + posX;
                box[1] = bounds[1] + posY;
                box[2] = bounds[2] + posX;
                box[3] = bounds[3] + posY;
                return box;
            }
            return bounds;
        }

        dirty = false;

        // The three arrays are allocated together, so attackBounds and boundsEdge exist whenever
        // bounds was allocated here.
        if (bounds == null) {
            bounds = new int[4];
            attackBounds = new int[4];
            boundsEdge = new int[4];
        }

        if (animations != null) {
            // Source priority: per-entry bounds when frameTick is non-negative, otherwise the cell
            // size for a non-negative state, otherwise cell bounds for a non-negative stepCount.
            if (frameTick >= 0) {
                animations.computeEntryBounds(bounds, state, stepCount, 0, flags, 0, 0);
            } else if (state >= 0) {
                animations.fillCellSize(bounds, state, flags);
            } else if (stepCount >= 0) {
                animations.computeCellBounds(bounds, stepCount, 0, flags, 0, 0);
            }

            if (frameTick >= 0) {
                animations.computeEntryBounds(attackBounds, state, stepCount, 1, flags, 0, 0);
            } else {
                animations.computeCellBounds(attackBounds, state, 1, flags, 0, 0);
            }

            // For type 12 with a typeId, outside states 6 and 7, the body is stretched down to
            // twice its bottom and the attack rect becomes a 10-pixel strip starting there; a
            // bottom of 15 gives a body bottom of 30 and an attack strip from 30 to 40.
            if (type == 12 && typeId != -1 && state != 7 && state != 6) {
                if (state != 0 && state != 1) {
                    attackBounds[0] = bounds[0];
                    attackBounds[1] = bounds[3] * 2 + 0;
                    attackBounds[2] = bounds[2];
                    attackBounds[3] = attackBounds[1] + 10;
                    bounds[3] = bounds[3] * 2;
                } else {
                    attackBounds[0] = bounds[0];
                    attackBounds[1] = bounds[3] * 2;
                    attackBounds[2] = bounds[2];
                    attackBounds[3] = attackBounds[1] + 10;
                    bounds[3] = bounds[3] * 2;
                }

                boundsEdge[0] = bounds[0];
                boundsEdge[1] = bounds[1];
                boundsEdge[2] = bounds[2];
                boundsEdge[3] = bounds[3];

            } else if (frameTick >= 0) {
                for (int i = 0; i < 4; i++)
                    boundsEdge[i] = bounds[i];
                // An animation that yields an all-zero box gets a default edge box of -20,-60 to
                // 20,10, so isVisible still has an area to test.
                if (boundsEdge[0] == 0 && boundsEdge[1] == 0 && boundsEdge[2] == 0 && boundsEdge[3] == 0) {
                    boundsEdge[0] = -20;
                    boundsEdge[1] = -60;
                    boundsEdge[2] = 20;
                    boundsEdge[3] = 10;
                }
            } else {
                for (int i = 0; i < 4; i++)
                    boundsEdge[i] = bounds[i];
                if (boundsEdge[0] == 0 && boundsEdge[1] == 0 && boundsEdge[2] == 0 && boundsEdge[3] == 0) {
                    boundsEdge[0] = -20;
                    boundsEdge[1] = -60;
                    boundsEdge[2] = 20;
                    boundsEdge[3] = 10;
                }
            }
        }

        // Converts all three animation-relative rects to world coordinates by adding the position.
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;

        attackBounds[0] += posX;
        attackBounds[1] += posY;
        attackBounds[2] += posX;
        attackBounds[3] += posY;

        boundsEdge[0] += posX;
        boundsEdge[1] += posY;
        boundsEdge[2] += posX;
        boundsEdge[3] += posY;

        return bounds;
    }

    /**
     * Prints the four edges on separate labelled lines; any exception, such as a null or short
     * array, is swallowed.
     */
    static final void printRect(String label, int[] box) {
        try {
            System.out.println(label + " LEFT: " + box[0]);
            System.out.println(label + " TOP: " + box[1]);
            System.out.println(label + " Right: " + box[2]);
            System.out.println(label + " BOTTOM: " + box[3]);
        } catch (Exception ex) {
        }
    }

    /**
     * Edges are inclusive, so rects that only touch count as overlapping: [0,0,10,10] and
     * [10,0,20,10] overlap. Because the catch returns false, a null or too-short array means no
     * overlap.
     */
    static final boolean rectsOverlap(int[] rect1, int[] rect2) {
        try {
            // Any one axis on which the rects are separated rules out overlap.
            if (rect1[0] > rect2[2])
                return false;
            if (rect1[2] < rect2[0])
                return false;
            if (rect1[1] > rect2[3])
                return false;
            if (rect1[3] < rect2[1])
                return false;

            // an empty (point) rect never overlaps
            if (rect1[0] == rect1[2] && rect1[1] == rect1[3])
                return false;
            if (rect2[0] == rect2[2] && rect2[1] == rect2[3])
                return false;

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Inclusive on all four edges; unlike rectsOverlap, a null rect throws here.
     */
    static final boolean pointInRect(int x, int y, int[] rect) {
        if (x < rect[0])
            return false;
        if (x > rect[2])
            return false;
        if (y < rect[1])
            return false;
        if (y > rect[3])
            return false;
        return true;
    }

    public final boolean isVisible() {
        // dx and dy are the absolute offsets from the camera position plus 120 and 136.
        int dx = posX - (Battle.camX + 120);
        int dy = posY - (Battle.camY + 136);
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        // Integer division turns the offsets into whole steps: dx 250 and dy 100 give 2 + 0 = 2,
        // which is beyond the default maxDist of 1.
        dist = (dx / 120) + (dy / 136);
        if (dist > maxDist && type != 9)
            return false;

        // Refreshes boundsEdge and bounds before the overlap tests below.
        getScreenBounds();

        // Type 3 counts as visible only while it touches the player, or the secondary actor while
        // inVehicle, not merely while it is on screen.
        if (type == 3) {
            if (bounds == null)
                return true;
            if (inVehicle && (Battle.secondaryActor.state == 28 || Battle.secondaryActor.state == 2))
                return false;

            // In state 0 this also removes the actor when the secondary actor is in states 32 to
            // 37.
            if (inVehicle && state == 0 && Battle.secondaryActor.state >= 32 && Battle.secondaryActor.state <= 37) {
                Battle.removeActor(this);
                return false;
            }
            int[] kr = inVehicle ? Battle.secondaryActor.bounds : Battle.playerActor.bounds;
            return Actor.rectsOverlap(kr, bounds);
        }

        return Actor.rectsOverlap(Battle.viewRect, boundsEdge);
    }

    /** Chain of linked pieces: grows piece by piece, then locks into place and carries the player. */
    final void updateChain() {
        // Each chain piece runs this every tick; mode moves from dormant (0) to growing (1),
        // locking (3) and climbable (4).
        if (mode == 0) {
            if (Actor.lastActor != null) {
                if (Actor.isPointInside(Actor.lastActor.posX, Actor.lastActor.posY, bounds)) {
                    mode = 1;
                    flags |= 16;
                    lastActor = null;
                }
            }
        } else if (mode == 1) {
            frozen = true;

            switch (this.state) {
                // The first growth step turns this piece into the head and spawns two pieces: a
                // middle piece in state 3 and a tail piece in state 5.
                case 0: {
                    if (!checkFinished() && mode2 != 1) {
                        break;
                    }
                    setState(4);
                    mode = 2;
                    this.above = this;
                    getScreenBounds();
                    createChild(49, 39, 3, 99);
                    held.flags = flags;
                    held.counter = counter;
                    held.counter2 = counter2 + 1;
                    held.timer = timer;
                    // timer is the growth direction: 0 up, 1 right, 2 down, 3 left; each new piece
                    // is offset by this piece's size, so a head 24 wide growing right puts the
                    // first piece at posX + 24.
                    switch (timer) {
                        case 0:
                            held.posX = posX;
                            held.posY = posY - (bounds[3] - bounds[1]);
                            break;
                        case 1:
                            held.posX = posX + (bounds[2] - bounds[0]);
                            held.posY = posY;
                            break;
                        case 2:
                            held.posX = posX;
                            held.posY = posY + (bounds[3] - bounds[1]) - 1;
                            break;
                        case 3:
                            held.posX = posX - (bounds[2] - bounds[0]);
                            held.posY = posY;
                            break;
                    }
                    held.facingLeft = facingLeft;
                    held.mode = 1;
                    Battle.addActor(held);
                    // Read after the first piece is positioned and added, so the tail can be
                    // offset by the sizes of both the head and the first piece.
                    int[] firstBounds = held.getScreenBounds();
                    Actor firstPiece = held;
                    held.above = this;
                    below = held;
                    held = null;

                    createChild(49, 39, 5, 99);
                    held.flags = flags;
                    held.counter = counter;
                    held.counter2 = counter2 + 2;
                    held.timer = timer;
                    switch (timer) {
                        case 0:
                            held.posX = posX;
                            held.posY = posY - (bounds[3] - bounds[1]) - (firstBounds[3] - firstBounds[1]);
                            break;
                        case 1:
                            held.posX = posX + (bounds[2] - bounds[0]) + (firstBounds[2] - firstBounds[0]);
                            held.posY = posY;
                            break;
                        case 2:
                            held.posX = posX;
                            held.posY = posY + (bounds[3] - bounds[1]) + (firstBounds[3] - firstBounds[1]) - 1;
                            break;
                        case 3:
                            held.posX = posX - (bounds[2] - bounds[0]) - (firstBounds[2] - firstBounds[0]);
                            held.posY = posY;
                            break;
                    }
                    held.facingLeft = facingLeft;
                    held.mode = 2;
                    Battle.addActor(held);
                    held.above = this;
                    held.below = null;
                    firstPiece.below = held;
                    held = null;
                    break;
                }

                case 1:
                case 2:
                case 3: {
                    // Growth continues once the animation finishes, or at once when the head's
                    // mode2 is 1.
                    if (!checkFinished() && this.above.mode2 != 1) {
                        break;
                    }
                    Actor currentActor = this;

                    while (true) {
                        currentActor.mode = 2;
                        // counter2 is the piece index and counter the target length; reaching it
                        // switches the head to mode 3, so the chain locks on the head's next
                        // update.
                        if (currentActor.counter2 >= currentActor.counter) {
                            this.above.mode = 3;
                            held = null;
                            break;
                        }
                        currentActor.getScreenBounds();
                        // Piece animation states cycle 3, 2, 1 by index: counter2 4 gives state 2.
                        createChild(49, 39, 3 - currentActor.counter2 % 3, 99);
                        held.flags = currentActor.flags;
                        held.counter = currentActor.counter;
                        held.counter2 = currentActor.counter2 + 1;
                        held.timer = currentActor.timer;

                        held.getScreenBounds();
                        switch (timer) {
                            case 0:
                                held.posX = currentActor.posX;
                                held.posY = currentActor.posY - (currentActor.bounds[3] - currentActor.bounds[1]);
                                // The new piece goes in after the current one, so the piece that
                                // was next is pushed one piece-length further out to make room.
                                currentActor.below.posY -= held.bounds[3] - held.bounds[1];
                                break;
                            case 1:
                                held.posX = currentActor.posX + (currentActor.bounds[2] - currentActor.bounds[0]);
                                held.posY = currentActor.posY;
                                currentActor.below.posX += held.bounds[2] - held.bounds[0];
                                break;
                            case 2:
                                held.posX = currentActor.posX;
                                held.posY = currentActor.posY + (currentActor.bounds[3] - currentActor.bounds[1]);
                                currentActor.below.posY += held.bounds[3] - held.bounds[1];
                                break;
                            case 3:
                                held.posX = currentActor.posX - (currentActor.bounds[2] - currentActor.bounds[0]);
                                held.posY = currentActor.posY;
                                currentActor.below.posX -= held.bounds[2] - held.bounds[0];
                                break;
                        }

                        held.facingLeft = currentActor.facingLeft;
                        held.mode = 1;
                        Battle.addActor(held);
                        held.above = currentActor.above;
                        held.below = currentActor.below;
                        currentActor.below = held;
                        // The loop keeps growing from the new piece while the current piece is off
                        // screen or the head's mode2 is 1, so several pieces can be added in one
                        // tick.
                        if (currentActor.isVisible() == false || currentActor.above.mode2 == 1) {
                            // keep growing from the new piece
                            currentActor = held;
                            held = null;
                            continue;
                        }
                        held = null;
                        break;
                    }
                    break;
                }

                case 11:
                    setState(0);
                    break;

                default:
                    break;
            }
        } else if (mode == 3) {
            // Walks from this piece along below to the tail, switching each piece to its locked
            // state (state + 5) and climbable mode.
            Actor ref = this;
            while (ref != null) {
                ref.flags &= ~16;
                ref.mode = 4;
                ref.setState(ref.state + 5);

                // Only pieces that reach state 12 or more write solid tile 34 under their bottom
                // row, using 24-pixel tiles: a rect from x 50 to 100 covers columns 2 to 4.
                if (ref.state >= 12) {
                    ref.getScreenBounds();

                    int x1 = (ref.bounds[0]) / 24;
                    int x2 = (ref.bounds[2]) / 24;
                    int y = (ref.bounds[3]) / 24;

                    // At the tail, one column is dropped from the right end when timer is 1 and
                    // from the left end otherwise.
                    if (ref.below == null) {
                        if (timer == 1) {
                            x2 -= 1;
                        } else {
                            x1 += 1;
                        }
                    }

                    for (int x = x1; x <= x2; x++) {
                        Battle.setTileUndoable(x, y, 34);
                    }
                }

                ref = ref.below;
            }
            frozen = false;
        } else if (mode == 4) {
            switch (this.state) {
                case 6:
                case 7:
                case 8:
                case 9:
                case 10: {
                    // If the player is already attached to this chain, they are detached as soon
                    // as no piece overlaps them.
                    if (Battle.playerActor.partner == this.above) {
                        boolean stillAbove = false;
                        Actor checkActor = this.above;
                        while (checkActor != null) {
                            checkActor.getScreenBounds();
                            if (Actor.rectsOverlap(checkActor.bounds, Battle.playerActor.bounds)) {
                                stillAbove = true;
                                break;
                            }
                            checkActor = checkActor.below;
                        }
                        if (stillAbove == false)
                            Battle.playerActor.setAttached(null);
                        break;
                    }

                    // Attaching needs the held input or a solid player state, plus overlap with
                    // this piece, and the player must not already be on this chain.
                    if (!Battle.heldInput(16384 + 4) && !Actor.isSolidKind(Battle.playerActor.state)
                            || !Actor.rectsOverlap(bounds, Battle.playerActor.bounds)
                            || Battle.playerActor.partner == this.above) {
                        break;
                    }

                    // For a chain that grew upward, touching the tail piece only lines the player
                    // up beside the chain, without attaching them.
                    if (timer == 0) {
                        Actor ref = this;
                        while (ref.below != null) {
                            ref = ref.below;
                        }

                        ref.getScreenBounds();
                        if (Actor.rectsOverlap(ref.bounds, Battle.playerActor.bounds)) {
                            Battle.playerActor.accelX = 0;
                            Battle.playerActor.velocityX = 0;

                            // The player is placed 8 pixels to the side of the head's centre and
                            // faces it: a head spanning 100 to 124 has centre 112, so a player at
                            // 105 moves to 104 facing right.
                            int centerX = (this.above.bounds[0] + this.above.bounds[2]) / 2;

                            if (centerX >= Battle.playerActor.posX) {
                                Battle.playerActor.facingLeft = false;
                                Battle.playerActor.posX = centerX - 8;
                            } else if (centerX < Battle.playerActor.posX) {
                                Battle.playerActor.facingLeft = true;
                                Battle.playerActor.posX = centerX + 8;
                            }
                            break;
                        }
                    }

                    // try the climbing pose before attaching the player
                    int savedState = Battle.playerActor.state;
                    int savedStep = Battle.playerActor.stepCount;
                    Battle.playerActor.state = 112;
                    Battle.playerActor.stepCount = 0;
                    Battle.playerActor.getScreenBounds();
                    // If the climbing pose does not overlap this piece, the saved state and step
                    // are restored and the player's rects rebuilt, so the test leaves no trace.
                    if (!Actor.rectsOverlap(bounds, Battle.playerActor.bounds)) {
                        Battle.playerActor.state = savedState;
                        Battle.playerActor.stepCount = savedStep;
                        Battle.playerActor.getScreenBounds();
                        break;
                    }
                    Battle.playerActor.setState(112);
                    Battle.playerActor.setAttached(this.above);

                    int centerX = (this.above.bounds[0] + this.above.bounds[2]) / 2;

                    if (centerX >= Battle.playerActor.posX) {
                        Battle.playerActor.facingLeft = false;
                        Battle.playerActor.posX = centerX - 8;
                    } else if (centerX < Battle.playerActor.posX) {
                        Battle.playerActor.facingLeft = true;
                        Battle.playerActor.posX = centerX + 8;
                    }
                    Battle.playerActor.velocityX = 0;
                    Battle.playerActor.accelX = 0;
                    Battle.playerActor.velocityY = 0;
                    Battle.playerActor.accelY = 0;
                    break;
                }

                default:
                    break;
            }
        }

        // Chains with odd timer (left or right) use a second set of states 12 higher; because this
        // runs every tick, states already at 12 or above are left alone.
        if (timer % 2 == 1 && this.state < 12) {
            this.state += 12;
        }
    }

    /**
     * Mode 0 records the partner's cooldown and state; mode 1 then plays them back onto the
     * partner at this actor's position, counter times, before finishing.
     */
    private void followLinked() {
        // The lookup repeats each tick until it succeeds; while no partner is found the method
        // does nothing.
        if (partner == null && linkId != -1) {
            partner = Battle.findActor(linkId);
        }

        if (partner == null)
            return;

        switch (mode) {
            default:
                break;

            case 0:
                cooldown = partner.cooldown;
                counter2 = partner.state;
                partner.flags |= 128;
                break;

            case 1:
                switch (state) {
                    default:
                        break;

                    case 1:
                        nudgeOther(inVehicle);
                        flags &= ~128;
                        if (checkFinished()) {
                            setState(2);
                        }
                        break;

                    case 2:
                        // && binds tighter than ||, so the partner is reset either when replays
                        // remain and it is actionable, or whenever its flag bit 128 is set.
                        if (counter > 0 && partner.isActionable() || (partner.flags & 128) != 0) {
                            partner.flags &= ~128;
                            partner.posX = posX;
                            partner.posY = posY;
                            partner.cooldown = cooldown;
                            partner.setState(counter2);
                            partner.snapToGrid();
                            counter--;
                        }
                        // The actor moves on only once all replays are used and the partner is
                        // actionable, then removes itself when the state 3 animation ends.
                        if (counter <= 0) {
                            if (partner.isActionable() == true) {
                                setState(3);
                            }
                        }
                        break;

                    case 3:
                        if (checkFinished()) {
                            Battle.removeActor(this);
                        }
                        break;
                }
                break;
        }

    }

    final void tickFall() {
        if (state == 5) {
            updateFalling();
        }
    }

    /**
     * A rising hazard: mode2 0 leaves it inert, and it waits while Battle.introTicks is positive.
     * The tick that starts it (mode 0 to 1) only sets flag 16 without moving.
     */
    final void updateFalling() {
        if (mode2 == 0) {
            return;
        } else {
            if (Battle.introTicks > 0)
                return;
            if (mode == 0) {
                mode = 1;
                flags |= 16;
            } else if (mode == 1) {
                // rises faster when far below the player
                int velocity = 2;
                // posY 400 with the player at 250 gives a gap of 150, over 133, so it rises 4 per
                // tick instead of 2.
                if (posY - Battle.playerActor.posY > 133)
                    velocity = 4;
                if (Battle.introTicks <= 0)
                    posY -= velocity;
            }

            getScreenBounds();
            // After a hit, timer holds off the next hit for 6 ticks.
            if (timer <= 0) {
                if (Actor.rectsOverlap(bounds, Battle.playerActor.bounds)) {
                    Battle.playerActor.handleAction(42, 4, 0, this);
                    timer = 6;
                }
            } else {
                timer--;
            }

            // If the player's bottom edge is below this actor's Y, the player is put into state
            // 45.
            if (Battle.playerActor.bounds[3] > posY) {
                Battle.playerActor.setState(45);
            }
        }
    }

    /** Finds a type-29 actor in state 5 and mode 1 and stores it in spawnPoint. */
    static final boolean findFallingTarget()
    {
        // Returns the first match in array order; spawnPoint is cleared when there is none.
        for (int i = 0; i < Battle.actorCount; i++)
        {
            if (Battle.actors[i] == null)
                continue;

            if (Battle.actors[i].type == 29)
            {
                if (Battle.actors[i].state == 5 && Battle.actors[i].mode == 1)
                {
                    spawnPoint = Battle.actors[i];
                    return true;
                }

            }
        }
        spawnPoint = null;
        return false;
    }

    /**
     * Carried-object logic: state 2 waits to be picked up, states 0 and 3 move with the secondary
     * actor or drop according to mode, and state 1 settles onto a type-30 target.
     */
    final void updateAI() {
        switch (state) {
            case 2:
                if (isLeader()) {
                    if (Battle.pressedInput(327712)) {
                        mode = 1;
                        flags |= 16;
                        setState(3);

                        // The secondary actor is turned to face this object.
                        if (Battle.secondaryActor.posX < this.posX) {
                            Battle.secondaryActor.facingLeft = false;
                        } else {
                            Battle.secondaryActor.facingLeft = true;
                        }
                        // Uses the frame count of animation 42 as the step count, so the object's
                        // flight lasts as long as the pickup animation.
                        timer = Battle.secondaryActor.animations.getAnimFrameCount(42);

                        setCarryMode(1);
                        Battle.secondaryActor.setState(42);
                        Actor.bullet = this;
                    }
                } else {
                    // A non-leader leaves the waiting state, so only the leader stays in state 2.
                    setState(0);
                }

                break;

            case 1:
                // mode 5 marks an object that has already settled, so it skips the search.
                if (mode != 5) {
                    for (int i = 0; i < Battle.actorCount; i++) {
                        if (Battle.actors[i] == null)
                            continue;

                        if (Battle.actors[i].type == 30) {
                            if (Battle.actors[i].state == 0) {

                                if (Battle.actors[i].mode == 0) {
                                    Battle.actors[i].getScreenBounds();
                                    if (Actor.rectsOverlap(bounds, Battle.actors[i].bounds)) {
                                        mode = 5;
                                        Battle.actors[i].mode = 5;
                                        int x1 = Battle.actors[i].bounds[0] / 24;
                                        int x2 = Battle.actors[i].bounds[2] / 24;
                                        int y = Battle.actors[i].bounds[3] / 24;
                                        for (int x = x1; x <= x2; x++) {
                                            // Tiles below 12 under the target's bottom row become
                                            // 0x14; tiles of 12 or more, which computeDropTarget
                                            // treats as solid, are kept.
                                            if (Battle.getTile(x, y) < 12) {
                                                Battle.setTileUndoable(x, y, 0x14);
                                            }
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                break;

            case 3:
            case 0:
                if (mode == 0) {
                    if (isLeader()) {
                        setState(2);
                    }
                } else if (mode == 1) // move toward the spot above the secondary actor
                {
                    if (timer > 0) {
                        int dx = Battle.secondaryActor.posX;
                        int dy = Battle.secondaryActor.posY - 50;
                        // Each tick covers the remaining distance divided by the remaining ticks:
                        // 100 away with timer 4 moves 25. Integer truncation can leave a gap,
                        // which mode 2 then closes by snapping.
                        posX += (dx - posX) / timer;
                        posY += (dy - posY) / timer;
                        timer--;
                    } else {
                        mode = 2;
                    }
                } else if (mode == 2) // stay above the secondary actor
                {
                    posX = Battle.secondaryActor.posX;
                    posY = Battle.secondaryActor.posY - 50;
                } else if (mode == 3) // drop toward (bonus, maxX)
                {
                    // The exact match is reached because the timer-expired branch below snaps to
                    // the target.
                    if (posX == bonus && posY == maxX) {
                        if (cargo == null) {
                            mode = 0;
                        } else {
                            mode = 5;
                            cargo.mode = 5;

                            getScreenBounds();
                            int x1 = bounds[0] / 24;
                            int x2 = bounds[2] / 24;
                            int y = bounds[3] / 24;
                            for (int x = x1; x <= x2; x++) {
                                if (Battle.getTile(x, y) < 12) {
                                    Battle.setTileUndoable(x, y, 0x14);
                                }
                            }
                        }
                        // Returns to state 0 with flag 16 cleared; without cargo, mode 0 makes it
                        // eligible to be picked up again.
                        setState(0);
                        flags &= ~16;
                    } else {
                        if (timer > 0) {
                            posX += (bonus - posX) / timer;
                            posY += (maxX - posY) / timer;
                            timer--;
                        } else {
                            posX = bonus;
                            posY = maxX;
                        }
                    }

                } else if (mode == 4) {
                    if (timer > 0) {
                        int dx = Battle.secondaryActor.posX;
                        posX += (dx - posX) / timer;
                        timer--;
                    } else {
                        mode = 2;
                    }
                }
                break;
        }
    }

    /** Sets the drop target (bonus, maxX) and the number of steps to reach it. */
    final void computeDropTarget() {
        // Must be called while carried; it switches to mode 3, which updateAI then uses to move
        // the object over timer ticks.
        mode = 3;
        getScreenBounds();
        // land on a nearby target if there is one
        cargo = findLanding();
        if (cargo != null) {
            bonus = cargo.posX;
            maxX = cargo.posY;
        } else {
            // otherwise drop onto the first solid tile below, at most 240 further down
            bonus = posX;
            int x1 = bounds[0];
            int x2 = bounds[2];
            int y = bounds[3];
            boolean done = false;
            while (!done) {
                // Checks the tile row at 24-pixel steps across the bottom edge, clamping the last
                // step to x2 so the right edge is tested too: x1 10 and x2 40 check 10, 34 and 40.
                for (int x = x1; x < x2 + 24; x += 24) {
                    if (x > x2)
                        x = x2;
                    if (Battle.getTile(x / 24, y / 24) >= 12) {
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    y += 24;
                    // Gives up once more than 240 below the start, leaving y at that depth.
                    if (y - bounds[3] > 240) {
                        done = true;
                    }
                }
            }
            // Snaps down to a tile boundary: y 130 becomes 120.
            maxX = y - (y % 24);
        }
        // About 6 pixels per tick: a target 120 below the bottom edge gives 20 ticks; a zero or
        // negative result makes updateAI snap at once.
        timer = (maxX - bounds[3]) / 6;
    }

    /** Looks for a type-30 actor in state 1, not yet placed, near and below this actor. */
    final Actor findLanding() {
        int[] box = new int[4];
        // The search box spans 96 either side of this actor and from its Y down to 120 below.
        box[0] = posX - 8 * 12;
        box[2] = posX + 8 * 12;
        box[1] = posY + 0;
        box[3] = posY + 10 * 12;
        for (int i = 0; i < Battle.actorCount; i++) {
            if (Battle.actors[i] == null)
                continue;
            if (Battle.actors[i].type != 30)
                continue;
            if (Battle.actors[i].state != 1)
                continue;
            if (Battle.actors[i].mode == 5)
                continue;
            // Candidates are tested with their stored bounds, which are not refreshed here.
            if (Actor.rectsOverlap(box, Battle.actors[i].bounds))
                return Battle.actors[i];
        }
        return null;
    }

    /** Whether this is the last free type-30 actor touching the secondary actor. */
    final boolean isLeader() {
        // Keeps the last matching actor in array order, so when several overlap the secondary
        // actor only that one reports true.
        Actor match = null;
        if (inVehicle) {
            // Nobody leads while animLocked is set, an object is already carried, or the secondary
            // actor is not standing; the check also needs inVehicle.
            if (!Actor.animLocked && Actor.bullet == null) {
                if (Actor.isStandingState(Battle.secondaryActor.state)) {
                    for (int i = 0; i < Battle.actorCount; i++) {
                        if (Battle.actors[i] == null)
                            continue;
                        if (Battle.actors[i].type != 30)
                            continue;
                        if (Battle.actors[i].state == 0 || Battle.actors[i].state == 2) {
                            if (Battle.actors[i].mode == 0) {
                                if (Actor.rectsOverlap(Battle.actors[i].bounds, Battle.secondaryActor.bounds)) {
                                    match = Battle.actors[i];
                                }
                            }
                        }
                    }
                }
            }
        }
        return match == this;
    }
}
