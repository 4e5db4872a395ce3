/*
 * Models game objects as one class whose integer type picks a per-tick routine. Type 0 owns the
 * inventory and reads the keys, type 2 runs an enemy state machine, and the other types are
 * blocks, platforms, switches, hazards, collectibles and similar props that mostly act on
 * GameWorld.player. Each tick, update() turns 24.8 fixed-point velocity and acceleration into
 * pixel position, dispatches on type, caps fall speed and copies facing into flag bit 1;
 * updateAndDraw() separately draws and advances the animation through tickFrame(). State changes
 * go through setState(), which restarts the animation and marks the boxes stale so updateBounds()
 * rebuilds them from the sprite. Static fields carry player-wide data (health in inventory slot 3,
 * the block stood on, timers, and the tile samples written by scanTiles() and scanEnvironment())
 * between the player routine and the objects that act on it.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity implements ItemTable, DamageTable {

    // positions are kept in pixels (x, y) and in 24.8 fixed point (fixedX, fixedY)
    public int      fixedX, fixedY;
    /**
     * Bit 1 mirrors the sprite and follows facingLeft after each update(). Bit 16 means draw only
     * while in view, bit 128 hides drawing, and bit 64 freezes the animation. applyEvent toggles
     * bit 32, and bit 256 marks an entity that another one holds as linked.
     */
    public int      flags;
    /**
     * The value -1 means none. setState copies the old state into prevState. queuedState holds a
     * state that the current state's handler applies later, and it goes back to -1 once used.
     */
    public int      prevState = -1, queuedState = -1, state = -1;
    /**
     * frame indexes the current animation and frameTick counts the ticks it has shown. A negative
     * frameTick makes draw() and updateBounds() use whole-animation or single-module mode instead
     * of a timed frame.
     */
    public int      frame, frameTick;
    /**
     * Rectangles stored as left, top, right, bottom in world pixels and allocated on the first
     * updateBounds(). hitBox comes from sprite rect 1. drawBox is bounds widened 15 px on each
     * side and 10 px above and below, for the visibility test.
     */
    public int[]    bounds, hitBox, drawBox;
    /**
     * A real state change sets it and updateBounds() clears it. When update() and handleMessage()
     * find it set, they rebuild the boxes so collision uses the new frame's shape.
     */
    public boolean  needsRefresh;
    public FrameSet sprite;
    /**
     * target holds a child made by spawnAt(), which the callers keep positioned on this entity.
     * linked holds an attached entity, which setLinked() marks with flag bit 256.
     */
    public Entity   target, linked;
    /**
     * Becomes true when tickFrame() wraps past the last frame, and false on the next real state
     * change. finishFrame() reads it.
     */
    public boolean  frameDone;
    /**
     * Measured in 1/256 px per tick and added to fixedX and fixedY on each update(). A value of
     * 2048 is 8 px per tick, the cap that update() applies to velY.
     */
    public int      velX, velY;
    /**
     * Added to velocity once and then zeroed during integration. A state that needs gravity must
     * therefore set accelY on every tick, as the air states do with 512.
     */
    public int      accelX, accelY;
    public int      x, y;
    /**
     * Rough distance from the screen centre in half-screen units, set by updateAndDraw(). At 2 or
     * more the on-screen test is skipped, and scroll-limit switches skip their update.
     */
    public int      distance = 10;
    /**
     * Type 2 uses this flag the other way round. updateTracking() sets it true when the player is
     * to the right, and both the walk speed and inRange() treat true as the +x direction.
     */
    public boolean  facingLeft;
    /**
     * Copied from data[1]. A checkpoint writes its own subType into the save buffer.
     */
    public int      subType, type;
    public int      paramA;
    /**
     * Set from per-type constants in the constructor, and left at 0 for types that set none.
     * applyEvent event 0 adds to it.
     */
    public int      attr;
    /**
     * For type 0 the normal value is 2. A positive stunTimer caps it at 1. Message 32 may drop it
     * to 0 for one tick, which lets tryDefaultMove start state 8, or add bit 4, which blocks
     * picking for one tick. Type 15 stores data[4] here.
     */
    public int      mode;
    /**
     * For type 2, timer is health: it is loaded from enemyHealth and lowered by tryAttackPlayer().
     * counter is a per-state countdown that several types reuse.
     */
    public int      timer, counter;
    /**
     * Per-type values copied from the spawn record, with a different meaning for each type. For
     * example, type 11 uses paramB and paramC as phase lengths and paramG as its cycle period.
     */
    public int      paramB, paramC, paramD, paramE, paramF, paramG;
    /**
     * An id that GameWorld.findEntity() resolves; -1 is treated as no link.
     */
    private int     linkId, phase;

    /**
     * While set, takeHit() ignores hits and landFromFall() skips fall damage. Together with cheat,
     * it lets updateIdle() move the player freely.
     */
    public static boolean paused;
    /**
     * A single buffer shared by all instances, so the next call to inRange() overwrites the
     * rectangle it built.
     */
    private static int[]  scratch = new int[4];
    /**
     * An enemy strike sets this just before sending its hit message. takeHit() then subtracts the
     * difficulty-based hitDamage instead of 1 and clears the flag.
     */
    public static boolean carrying;
    /**
     * Shared array created by the type 0 constructor. Slot 3 holds health, which starts at 12.
     */
    public static byte[]  inventory;
    /**
     * holder is the block the player stands on or climbs onto. lastHit is the enemy that
     * canReachLastHit() tests. spawned briefly holds the result of createChild().
     */
    public static Entity  holder, lastHit, spawned, pending;
    /**
     * Centre of bounds, saved at the end of scanEnvironment(). Flags 4 and 32 of setStateAligned()
     * move the entity so the new frame's centre lands back on this point.
     */
    private static int    centerX, centerY;
    /**
     * Tile samples from column x / 12, written by scanTiles(). tileHere is at the head row and
     * tileBelowHead one row lower. tileFoot is at the row just under the feet, tileFootBack one
     * row above that and tileFootFwd one row below.
     */
    private static int    tileHere, tileBelowHead, tileFoot, tileFootBack, tileFootFwd;
    /**
     * Highest tile value that the wall scan in scanEnvironment() met beside each side. These
     * fields are static, so whichever entity scans last overwrites them.
     */
    private static int    leftWallTile, rightWallTile;
    private static int    tileLeftFoot, tileRightFoot;
    /**
     * Height in rows of the wall found on each side. State 2 treats heights 1 and 2 as steps it
     * can climb.
     */
    private static int    leftWallHeight, rightWallHeight;
    /**
     * scanTiles() sets this when the foot tile is 10 or above and is not 18.
     */
    public static boolean onGround;
    public static boolean turnFlag;
    /**
     * Set by the wall scan. The scan stops at the first wall it finds, so at most one of these is
     * true after a scan.
     */
    private static boolean wallLeft, wallRight;
    /**
     * canPushOut lets scanEnvironment() push x out of a wall; it is cleared on slopes and when the
     * feet sit a full row deep. followGround decides whether the snap moves y, and it starts true
     * only while velY is nonzero.
     */
    private static boolean canPushOut, followGround;
    /**
     * Sprite id for each type from 0 to 16, passed to GameWorld.loadSprite(). Types 17 and above,
     * such as 38, get no sprite.
     */
    public static final int[] stateMap = {2, 4, 5, 6, 7, 8, 9, 10, 10, 1, 11, 12, 13, 14, 15, 16, 17};
    /**
     * draw() passes this Graphics to every sprite call, so it has to be set before any entity
     * draws.
     */
    public static Graphics canvas;
    /**
     * While this is positive, updateAndDraw() counts it down instead of advancing the animation.
     * clearHide() sets it to zero.
     */
    private int hideTimer = 0;
    /**
     * A registered hit sets it to 20 and updateIdle() counts it down, so further hits are ignored
     * for 20 player ticks.
     */
    public static int     invincibleTimer;
    /**
     * fallStartY is the y where a fall began, and landFromFall() divides the drop by 12 to get
     * rows. overflowCount counts consecutive ticks on which velY was capped. jumpCount counts
     * ticks spent in state 2 and is reset by tryRun() when state 2 starts.
     */
    private static int    fallStartY, overflowCount, jumpCount;
    /**
     * updateIdle() clears these per-tick flags before its state switch and reads them afterwards.
     * tryDefaultMove() sets actionLocked and canPick, inputPending allows the jump and climb
     * checks, and airborne enables automatic climbing.
     */
    private static boolean actionLocked;
    private static boolean inputPending;
    private static boolean canPick;
    private static boolean airborne;
    /**
     * The air states set this. Together with key 16388, or 8264 or 4114 depending on facing, it
     * arms paramE so the next wall contact can turn into a grab.
     */
    private static boolean ladderTouch;
    /**
     * A key press in state 25 sets this, but the release only takes effect after frame 7, so the
     * hold always plays at least that far.
     */
    private static boolean releaseRequested;
    /**
     * Set when state 2 starts from the input section's run toward a solid column. Its first tick
     * in state 2 then only sets inputPending and skips the wall checks.
     */
    private static boolean wasJumpInput;
    /**
     * At 0, held keys steer the air states. At 1 it forces velX to +1024 and at 2 to -1024 in
     * states 9 and 17; states 6 and 45 and the jump setup set it.
     */
    private static int     turnState;
    /**
     * When paused is also set, updateIdle() moves the player 20 px per tick from key input and
     * skips all other logic.
     */
    public static boolean cheat = false;
    /**
     * updateIdle() counts this down. While it is positive, mode is capped at 1 and tryStopMove()
     * chooses state 1 or 33.
     */
    public static int     stunTimer;
    public static Entity  focus = null;
    /**
     * Set when the player is released from a pole or rope or jumps from state 45, so poles and
     * ropes do not recapture. States 9 and 11 and a short landing clear it.
     */
    public static boolean blocked;
    static int            nextId = 0;
    /**
     * Results of updateTracking() for type 2. aligned means near and within attackRange,
     * nearPlayer comes from shouldChase(), and edgeAhead means a solid tile lies below the leading
     * edge.
     */
    boolean aligned, nearPlayer, edgeAhead;
    /**
     * gapDistance comes from computeGap(). Type 2 sets chaseRange to 25, chaseBias to -1, which
     * turns off the pull-back in pushPlayerBack(), and attackRange to 20.
     */
    int     gapDistance, chaseRange, chaseBias, attackRange;
    /**
     * updateBehaviour() counts this down every tick. A strike taken in an attack state sets it to
     * 12, which makes state 7 or 18 end in 25 or 26 and blocks the state-24 response.
     */
    private int cooldown = 0;
    /**
     * A type 2 with paramG 1 counts its state-24 responses in paramF. Reaching this value spawns
     * its marker child, and tryAttackPlayer() resets paramF to 0 when it is reached.
     */
    public static int     jumpQuota = 1;
    /**
     * Velocities that state 40 applies once its animation ends. launchBoost also moves y by
     * launchBoost / 256 pixels at that moment.
     */
    private static int    launchSpeed, launchBoost;
    /**
     * A single counter for all hazards, raised by every checkContactDamage() call. A hit needs it
     * above 30 and then resets it, so all hazards together deal at most one hit per 31 calls.
     */
    public static int     contactTicks;

    /**
     * Drops the boxes and target of the child that removeChild() releases. A later updateBounds()
     * on it allocates fresh boxes.
     */
    final void clearRefs() {
        bounds = hitBox = drawBox = null;
        target = null;
    }

    /**
     * Clears bit 256 on the previous linked entity before storing the new one, so only the current
     * link carries the mark. Passing null just detaches.
     */
    final void setLinked(Entity newLinked) {
        if (linked != null) {
            linked.flags &= ~256;
            linked = null;
        }
        if (newLinked != null) {
            linked = newLinked;
            linked.flags |= 256;
        }
    }

    /**
     * Two side effects run even when the state does not change: type 0 entering 16, 17, 37 or 41
     * records fallStartY, and type 2 entering 9 or 20 sets its health to zero. Only a real change
     * restarts the animation, clears freeze bit 64 and marks the boxes stale. Handlers can
     * therefore call this every tick with the same state without restarting the animation.
     */
    final void setState(int newState) {
        if (type == 0
                && (newState == 17 || newState == 16 || newState == 41 || newState == 37))
            fallStartY = y;
        if (type == 2 && (newState == 9 || newState == 20))
            timer = 0;
        if (newState != state) {
            prevState = state;
            state = newState;
            frame = frameTick = 0;
            flags  &= ~64;
            needsRefresh = true;
            frameDone = false;
        }
    }

    /**
     * tickFrame() resets frame to 0 when it sets frameDone, so this moves it back to the last
     * frame. The entity then holds its final pose until the next state change.
     */
    final boolean finishFrame() {
        if (frameDone)
            frame = sprite.frameCount(state) - 1;
        return frameDone;
    }

    final void draw(int originX, int originY) {
        GameWorld.cameraX -= 0;
        // GameWorld.cameraY is raised 25 px while the sprite draws and is restored on both exits,
        // so the shift does not carry over to the next entity.
        GameWorld.cameraY -= 25;
        if (sprite == null) {
            GameWorld.cameraX += 0;
            GameWorld.cameraY += 25;
            return;
        }

        // A frameTick of 0 or more draws one timed frame of the state's animation. A negative
        // frameTick draws the whole animation when there is a state, and otherwise the single
        // module numbered by frame.
        if (frameTick >= 0)
            sprite.drawFrame(canvas, state, frame, x, y, flags, originX, originY);
        else if (state >= 0)
            sprite.drawAnimation(canvas, state, x, y, flags);
        else if (frame >= 0)
            sprite.drawModule(canvas, frame, x, y, flags, originX, originY);

        GameWorld.cameraX += 0;
        GameWorld.cameraY += 25;
    }

    /**
     * A frame duration of 0 holds the frame indefinitely, and bit 64 or a negative frameTick also
     * stops it. Example: with duration 3, frameTick reaches 1, 2 and 3; at 3 it resets and frame
     * advances, so each frame shows for three ticks. Passing the last frame wraps to 0, clears
     * hideTimer and sets frameDone.
     */
    final void tickFrame() {
        if ((flags & 64) != 0 || sprite == null || frameTick < 0)
            return;
        int duration;
        if ((duration = sprite.frameDuration(state, frame)) == 0)
            return;

        frameTick++;
        if (duration > frameTick)
            return;
        frameTick = 0;
        if (++frame >= sprite.frameCount(state)) {
            frame = 0;
            clearHide();
            frameDone = true;
        }
    }

    /**
     * Types 38, 6 and 7 keep the boxes built from the spawn record in the constructor and return
     * them unchanged. For other types, the sprite rectangles, which are relative to the anchor,
     * are fetched and shifted by x and y into world space.
     */
    public final int[] updateBounds() {
        if (type == 38 || type == 6 || type == 7)
            return bounds;
        needsRefresh = false;
        if (bounds == null) {
            bounds  = new int[4];
            hitBox  = new int[4];
            drawBox = new int[4];
        }
        if (sprite != null) {
            if (frameTick >= 0)
                sprite.getFrameRect(bounds, state, frame, 0, flags, 0, 0);
            else if (state >= 0)
                sprite.getAnimRect(bounds, state, flags);
            else if (frame >= 0)
                sprite.getModuleRect(bounds, frame, 0, flags, 0, 0);
            // With a negative frameTick, the hit box comes from the module numbered by state,
            // using rect index 1.
            if (frameTick >= 0)
                sprite.getFrameRect(hitBox, state, frame, 1, flags, 0, 0);
            else
                sprite.getModuleRect(hitBox, state, 1, flags, 0, 0);
        }
        bounds[0] += x;
        bounds[1] += y;
        bounds[2] += x;
        bounds[3] += y;
        hitBox[0] += x;
        hitBox[1] += y;
        hitBox[2] += x;
        hitBox[3] += y;
        // Widens bounds by 15 px on each side and 10 px above and below, so isOnScreen() counts an
        // entity as visible slightly before its bounds enter the view.
        drawBox[0] = bounds[0] - 15;
        drawBox[1] = bounds[1] - 10;
        drawBox[2] = bounds[2] + 15;
        drawBox[3] = bounds[3] + 10;
        return bounds;
    }

    /**
     * Edges are inclusive, so rectangles that only touch still overlap. Example: {0,0,10,10} and
     * {10,5,20,15} overlap because none of the four tests fails. A rectangle with both zero width
     * and zero height never overlaps anything.
     */
    static final boolean overlaps(int[] a, int[] b) {
        if (a[0] > b[2]) return false;
        if (a[2] < b[0]) return false;
        if (a[1] > b[3]) return false;
        if (a[3] < b[1]) return false;
        if (a[0] == a[2] && a[1] == a[3]) return false;
        if (b[0] == b[2] && b[1] == b[3]) return false;
        return true;
    }

    /**
     * Inclusive on all four edges. inRange() uses it against the shared scratch rectangle.
     */
    static final boolean containsPoint(int px, int py, int[] rect) {
        if (px < rect[0]) return false;
        if (px > rect[2]) return false;
        if (py < rect[1]) return false;
        if (py > rect[3]) return false;
        return true;
    }

    /**
     * A type 6 counts as on screen only while it touches the player's bounds. Every other type
     * compares its padded drawBox with the view rectangle.
     */
    public final boolean isOnScreen() {
        updateBounds();
        if (type == 6) {
            if (bounds == null) return true;
            return overlaps(GameWorld.player.bounds, bounds);
        }
        return overlaps(GameWorld.viewRect, drawBox);
    }

    public Entity() {
    }

    /**
     * Bit 1 applies the state after repositioning, using the current frame's box, instead of
     * before. Horizontally, 4 restores the saved centre and 8 snaps x to the middle of its tile (x
     * 40 gives 40 % 12 = 4, so x becomes 42). Vertically, 8192 and 16384 put y on a row boundary
     * minus 1, rounding the box bottom down or to the nearest row (bottom 55 gives 47 or 59); 256
     * uses the top, 32 the saved centre, and 1024 adds the anchor-to-top distance. Callers combine
     * these, for example 36 or 16385.
     */
    private void setStateAligned(int newState, int flagBits) {
        if ((flagBits & 1) == 0) {
            setState(newState);
            updateBounds();
        }
        if ((flagBits & 4) != 0) {
            int centre = bounds[0] + bounds[2] >> 1;
            x += centerX - centre;
        }
        else if ((flagBits & 8) != 0)
            x -= x % 12 - 12 / 2;
        if ((flagBits & 8192) != 0)
            y = (bounds[3] / 12) * 12 - 1;
        else if ((flagBits & 16384) != 0)
            y = (bounds[3] + 12 / 2) / 12 * 12 - 1;
        else if ((flagBits & 256) != 0)
            y = (bounds[1] / 12) * 12 - 1;
        else if ((flagBits & 32) != 0) {
            int centre = bounds[1] + bounds[3] >> 1;
            y += centerY - centre;
        } else if ((flagBits & 1024) != 0)
            y += y - bounds[1];
        if ((flagBits & 1) != 0)
            setState(newState);
    }

    /**
     * Picks falling state 17 when in state 9 or 11 and 16 otherwise, and keeps the box centred
     * through the change (flags 36). It then drops 6 px and sets velY to speed with gravity 512.
     */
    private void launch(int speed) {
        int newState = 0;
        if (state == 9 || state == 11)
            newState = 17;
        else
            newState = 16;
        setStateAligned(newState, 36);
        y += 12 / 2;
        velY = speed;
        accelY = 512;
    }

    /**
     * Static, and works on the shared inventory. It returns true whenever a hit registers, meaning
     * not invincible and not paused, even if health is already 0. Health then drops by 1, or by
     * the difficulty's hitDamage when an enemy strike set carrying, and 20 ticks of invincibility
     * start.
     */
    public static final boolean takeHit() {
        if (invincibleTimer == 0 && !paused) {
            invincibleTimer = 20;
            if (inventory[3] > 0) {
                if (carrying) {
                    carrying = false;
                    inventory[3] -= ItemTable.hitDamage[GameWorld.difficulty];
                } else
                    inventory[3]--;
                GameWorld.damageFlash = 5;
                GameWorld.triggerFeedback(2);
                GameWorld.hudDirty = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Acts only when the player overlaps bounds while in state 17 or below or in state 23, and
     * only against movement toward this entity. The player is then placed so the two half-widths
     * sit side by side, and horizontal motion stops.
     */
    private void pushPlayer() {
        int[] box = bounds;
        if (!overlaps(GameWorld.player.bounds, box))
            return;
        if (GameWorld.player.state > 17 && GameWorld.player.state != 23)
            return;
        if (GameWorld.player.x <= x && GameWorld.player.velX > 0) {
            GameWorld.player.x = x - (GameWorld.player.bounds[2]
                            - GameWorld.player.bounds[0]) / 2
                            - (box[2] - box[0]) / 2;
            GameWorld.player.velX = GameWorld.player.accelX = 0;
        } else if (GameWorld.player.x > x && GameWorld.player.velX < 0) {
            GameWorld.player.x = x + (GameWorld.player.bounds[2]
                            - GameWorld.player.bounds[0]) / 2
                            + (box[2] - box[0]) / 2;
            GameWorld.player.velX = GameWorld.player.accelX = 0;
        }
    }

    /**
     * gapLeft is the smallest distance kept while the player walks in within about 12 px of
     * height, and gapRight the largest allowed while walking away. A value of -1 turns either off,
     * and player states listed in isEnemyType() turn off the first. Example: with gapLeft 25,
     * enemy x 100 and player x 80 moving right, 20 < 25, so the player is set to 75 and stopped.
     */
    private void pushPlayerBack(int gapLeft, int gapRight) {
        Entity player = GameWorld.player;

        if (isEnemyType(GameWorld.player.state))
            gapLeft = -1;
        if (gapLeft != -1) {
            if (player.x <= x && x - player.x < gapLeft && player.velX >= 0
                    && Math.abs(y - player.y) <= 12) {
                player.x = x - gapLeft;
                player.velX = player.accelX = 0;
            } else if (player.x > x && player.x - x < gapLeft
                    && player.velX <= 0 && Math.abs(y - player.y) < 12) {
                player.x = x + gapLeft;
                player.velX = player.accelX = 0;
            }
        }
        if (gapRight != -1) {
            if (player.x <= x && x - player.x > gapRight && player.velX < 0) {
                player.x = x - gapRight;
                player.velX = player.accelX = 0;
            } else if (player.x > x && player.x - x > gapRight && player.velX > 0) {
                player.x = x + gapRight;
                player.velX = player.accelX = 0;
            }
        }
    }

    /**
     * Probes the column half a tile beyond the leading edge at the head row, or one row lower if
     * that cell is not solid. A climb needs that cell at 19 or above with empty space over it, and
     * the inner column empty over four rows. x then goes to the wall edge and y to the top of the
     * row, and the state becomes 25 for tile 21 or 19 otherwise. Example: facing right with
     * bounds[2] 100, the wall column is 106 / 12 = 8 and x becomes 96.
     */
    private boolean tryClimbUp() {
        int row = (bounds[1] + 6) / 12;
        int wallCol;
        int innerCol;
        if (facingLeft)
            innerCol = (wallCol = (bounds[0] - 6) / 12) + 1;
        else
            innerCol = (wallCol = (bounds[2] + 6) / 12) - 1;
        if (GameWorld.tileAt(wallCol, row) < 19)
            row++;
        int tile;
        if ((tile = GameWorld.tileAt(wallCol, row)) >= 19
                && GameWorld.tileAt(wallCol, row - 1) <= 0
                && GameWorld.tileAt(innerCol, row) <= 0
                && GameWorld.tileAt(innerCol, row - 1) <= 0
                && GameWorld.tileAt(innerCol, row + 1) <= 0
                && GameWorld.tileAt(innerCol, row + 2) <= 0) {
            x = facingLeft ? wallCol * 12 + 12 : wallCol * 12;
            y = row * 12 - 1;
            setState(tile == 21 ? 25 : 19);
            return true;
        }
        return false;
    }

    /**
     * Reaches 15 px out. Facing right, the probe goes one column further: bounds[2] 100 gives 115
     * / 12 + 1 = 10, with inner column 9. Only the wall cell, the cell above it and the inner cell
     * are checked, and the path for tiles other than 21 consumes input before entering state 18.
     */
    private boolean tryLedgeGrab() {
        int row = (bounds[1] + 6) / 12;
        int wallCol;
        int innerCol;
        if (facingLeft)
            innerCol = (wallCol = (bounds[0] - 15) / 12) + 1;
        else
            innerCol = (wallCol = (bounds[2] + 15) / 12 + 1) - 1;
        int tile;
        if ((tile = GameWorld.tileAt(wallCol, row)) >= 19
                && GameWorld.tileAt(wallCol, row - 1) <= 0
                && GameWorld.tileAt(innerCol, row) <= 0) {
            x = facingLeft ? wallCol * 12 + 12 : wallCol * 12;
            y = row * 12 - 1;
            if (tile == 21) {
                setState(25);
            } else {
                GameWorld.consumeInput();
                setState(18);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs only when standing still on tile 19. An empty left neighbour sets facing right and an
     * empty right one sets facing left; if both are empty the later test wins. x snaps to the
     * right edge of its tile when facing left and the left edge otherwise, and state 20 is set
     * after the bottom rounds to the nearest row.
     */
    private boolean tryHangDown() {
        if (velX == 0 && tileFoot == 19) {
            if (tileLeftFoot == 0)
                facingLeft = false;
            if (tileRightFoot == 0)
                facingLeft = true;
            x = x / 12 * 12 + (facingLeft ? 12 : 0);
            accelY = 0;
            velY = 0;
            velX = 0;
            setStateAligned(20, 16385);
            return true;
        }
        return false;
    }

    /**
     * Looks for a type 15 that the player overlaps, in state 1 and with a link, while the player
     * stands on ground or a block. The player moves to the linked type 15 with all motion cleared,
     * and the camera is recentred 64 px to the left and 135 px above. It returns true even when
     * the link does not resolve, so the caller then consumes the input and stands the player.
     */
    private boolean tryEnterDoor() {
        Entity player = GameWorld.player;
        for (int i = 0; i < GameWorld.entityCount; i++) {
            Entity other;
            switch ((other = GameWorld.entities[i]).type) {
                case 15:
                    if (overlaps(player.bounds, other.bounds) && (onGround || holder != null)
                            && other.linkId != -1 && other.state == 1) {
                        Entity exit;
                        if ((exit = GameWorld.findEntity(other.linkId)) != null && exit.type == 15) {
                            player.x = exit.x;
                            player.y = exit.y;
                            player.velX = 0;
                            player.velY = 0;
                            player.accelX = 0;
                            player.accelY = 0;
                            GameWorld.cameraX = player.x - 64;
                            GameWorld.cameraY = player.y - 135;
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    // samples the tiles around the body; returns how far the feet sink into the ground
    private int scanTiles() {
        // Example of the offset: bottom 59 gives bottom + 1 = 60 and 60 % 12 = 0, so feet resting
        // exactly on a row boundary need no correction, while bottom 64 gives 5 px of sink.
        updateBounds();
        int offset = 0;
        int top = bounds[1];
        int bottom = bounds[3] + 1;
        onGround = false;
        // Ground following starts on only while moving vertically; the slope and deep-sink cases
        // below switch it on or off.
        followGround = velY != 0;
        int col;
        tileHere = GameWorld.tileAt(col = x / 12, top / 12);
        tileBelowHead = GameWorld.tileAt(col, top / 12 + 1);
        tileFoot = GameWorld.tileAt(col, bottom / 12);
        tileFootBack = GameWorld.tileAt(col, bottom / 12 - 1);
        tileFootFwd = GameWorld.tileAt(col, bottom / 12 + 1);
        tileLeftFoot = GameWorld.tileAt(col - 1, bottom / 12);
        tileRightFoot = GameWorld.tileAt(col + 1, bottom / 12);
        if (tileFoot >= 10) {
            offset = bottom % 12;
            // When the head row and the row below it are both solid, the body is inside solid
            // tiles, so the snap is turned off.
            if (tileHere >= 12 && tileBelowHead >= 12) {
                followGround = false;
            } else if (tileFootBack >= 10 && (followGround || tileFootBack < 18)) {
                offset += 12;
                tileFootFwd = tileFoot;
                tileFoot = tileFootBack;
                canPushOut = false;
            }
            // Tile 18 still gives an offset but does not count as ground.
            if (tileFoot != 18)
                onGround = true;
            // Tiles 14 to 17 and 24 to 27 subtract a height that depends on x: slope, slope + 6,
            // 12 − slope or 6 − slope, where slope is (x % 12) / 2, so the surface changes
            // linearly across the cell. For example, tile 14 at x % 12 = 8 removes 4. Tiles 12 and
            // 13 use the full x % 12 or its complement.
            if (tileFoot >= 14 && tileFoot <= 17 || tileFoot >= 24 && tileFoot <= 27) {
                int slope = x % 12 >> 1;
                if (tileFoot != 14 && tileFoot != 24) {
                    if (tileFoot != 15 && tileFoot != 25) {
                        if (tileFoot != 16 && tileFoot != 26) {
                            if (tileFoot == 17 || tileFoot == 27)
                                offset -= 6 - slope;
                        } else
                            offset -= 6 - slope + 6;
                    } else
                        offset -= slope + 6;
                } else
                    offset -= slope;
                canPushOut = false;
                followGround = true;
            } else if (tileFoot == 12) {
                offset -= x % 12;
                canPushOut = false;
                followGround = true;
            } else if (tileFoot == 13) {
                offset -= 12 - x % 12;
                canPushOut = false;
                followGround = true;
            }
        }
        return offset;
    }

    /**
     * After scanTiles() it can snap y, then looks for walls on each side from the row below the
     * head down to a cut-off above the feet. When snap is set it also pushes x out of a single
     * wall. centerX and centerY are saved last for setStateAligned().
     */
    public final void scanEnvironment(boolean snap) {
        canPushOut = true;
        int offset = scanTiles();
        int left = bounds[0] - 1;
        int right = bounds[2] + 1;
        int top = bounds[1];
        // The scan stops 6 px above the feet so that low steps are not treated as walls; states 2
        // and 3 lower the cut-off by a further 6 px, which a snap sets back.
        int bottom = bounds[3] - 6;
        if (state == 2 || state == 3)
            bottom -= 6;
        wallLeft = false;
        wallRight = false;
        leftWallTile = 0;
        rightWallTile = 0;
        if (snap) {
            // Feet inside the ground are raised by the sink offset. A head inside a solid tile is
            // pushed down to the next row: top 26 gives y += 12 − 2 = 10.
            if (followGround) {
                if (tileFoot >= 10)
                    y -= offset;
                else if (tileHere >= 12)
                    y += 12 - top % 12;
            }
            // After the snap the box is rebuilt, and the cut-off is recomputed without the extra 6
            // px that states 2 and 3 add.
            updateBounds();
            left = bounds[0] - 1;
            right = bounds[2] + 1;
            top = bounds[1];
            bottom = bounds[3] - 6;
        }
        // The cells above the head on each side decide the wall height. If that cell is also
        // solid, the height counts from its row down to the cut-off; otherwise it counts from the
        // row where the wall was found. Example: head row 2, cut-off row 4 and a wall first met on
        // row 3 with open space above give 4 − 3 + 1 = 2.
        int aboveLeft = GameWorld.tileAt(left / 12, top / 12 - 1);
        int aboveRight = GameWorld.tileAt(right / 12, top / 12 - 1);
        // On each row the left side is tested before the right, and the first tile of 18 or above
        // on either side ends the whole loop.
        for (int row = top / 12 + 1; row <= bottom / 12; row++) {
            int tile;
            if ((tile = GameWorld.tileAt(left / 12, row)) > leftWallTile) {
                leftWallTile = tile;
                if (leftWallTile >= 18) {
                    if (aboveLeft >= 18)
                        leftWallHeight = bottom / 12 - (top / 12 - 1) + 1;
                    else
                        leftWallHeight = bottom / 12 - row + 1;
                    wallLeft = true;
                    break;
                }
            }
            if ((tile = GameWorld.tileAt(right / 12, row)) > rightWallTile) {
                rightWallTile = tile;
                if (rightWallTile >= 18) {
                    // On the right side, the cell above also has to be 23 or below to count toward
                    // the wall height.
                    if (aboveRight >= 18 && aboveRight <= 23)
                        rightWallHeight = bottom / 12 - (top / 12 - 1) + 1;
                    else
                        rightWallHeight = bottom / 12 - row + 1;
                    wallRight = true;
                    break;
                }
            }
        }
        // With no wall flagged, nothing moves. A left wall moves x right until the left probe
        // reaches the next free column: left 40 gives 52 % 12 = 4, so x += 7. A right wall moves x
        // left by right % 12.
        if (snap && canPushOut) {
            if (wallLeft == wallRight) {
                wallRight = false;
                wallLeft = false;
            } else if (wallLeft) {
                x += 12 - (left + 12) % 12 - 1;
                scanTiles();
            } else {
                x -= right % 12;
                scanTiles();
            }
        }
        updateBounds();
        centerX = bounds[0] + bounds[2] >> 1;
        centerY = bounds[1] + bounds[3] >> 1;
    }

    /**
     * Counts tiles 12 to 17 and 24 to 27 as sloped. updateTracking() applies the sink offset only
     * on these tiles.
     */
    private boolean isSlopeTile(int tile) {
        if (tile >= 14 && tile <= 17 || tile >= 24 && tile <= 27 || tile >= 12 && tile <= 13)
            return true;
        return false;
    }

    /**
     * Horizontal velocity decides which side counts. Facing decides only when the entity is not
     * moving sideways.
     */
    private boolean isFacingWall() {
        if (velX < 0)
            return wallLeft;
        if (velX > 0)
            return wallRight;
        if (facingLeft)
            return wallLeft;
        return wallRight;
    }

    // true when the whole column beside the body is solid
    private boolean isFloorClear(boolean left, int extra) {
        // Tests the column one pixel outside the chosen edge, moved extra columns further out,
        // from the row above the head down to the foot row. Every cell has to be 19 or above.
        int col = left ? (bounds[0] - 1) / 12 - extra : (bounds[2] + 1) / 12 + extra;
        int top = bounds[1] / 12 - 1;
        int bottom = bounds[3] / 12;
        for (int row = top; row <= bottom; row++) {
            if (GameWorld.tileAt(col, row) < 19)
                return false;
        }
        return true;
    }

    /**
     * Rounds y to the nearest row boundary minus 1 and rewrites fixedY with no fraction. Example:
     * y 40 gives (46 / 12) * 12 − 1 = 35.
     */
    final void snapToGround() {
        y = (((y + 12 / 2) / 12) * 12) - 1;
        fixedY = y << 8;
    }

    /**
     * A strike lands only while the player is in one of the isSpecialState() states with a
     * non-empty hit box that overlaps this entity's bounds, and only while this entity still has
     * health. Health drops by amount first. For type 2 the current state then chooses the
     * reaction, and some branches give the damage back. The method returns true on contact even
     * when no health was lost.
     */
    private boolean tryAttackPlayer(int amount) {
        if (isSpecialState() && timer > 0
                && GameWorld.player.hitBox[0]
                        != GameWorld.player.hitBox[2]
                && overlaps(bounds,
                        GameWorld.player.hitBox)) {
            int oldTimer            = timer;
            if (timer > 0)
                timer -= amount;
            if (type == 2) {
                // In state 25 or 26 and in the final branch, the strike moves the entity to state
                // 7, or to 18 for the paramG 1 variant.
                if (state == 25
                        || state == 26) {
                    GameWorld.playSound(5);
                    setState(paramG == 1
                            ? 18 : 7);
                } else if (state == 18
                        || state == 7) {
                    // In state 7 or 18 a further strike restarts the animation. The exception is a
                    // paramG 1 enemy with no cooldown that faces the same way as the player: it
                    // gets the damage back, enters state 24, counts the response in paramF and
                    // puts the player in state 1.
                    if (cooldown > 0
                            || paramG != 1
                            || GameWorld.player.facingLeft != facingLeft) {
                        frame  = frameTick = 0;
                        GameWorld.playSound(5);
                    } else {
                        timer += amount;
                        GameWorld.playSound(10);
                        setState(24);
                        paramF++;
                        GameWorld.player
                                .setState(1);
                    }
                } else if (paramG == 1
                        && GameWorld.player.facingLeft == facingLeft) {
                    timer += amount;
                    GameWorld.playSound(10);
                    setState(24);
                    paramF++;
                    GameWorld.player.setState(1);
                } else {
                    if (state == 3
                            || state == 14
                            || state == 4
                            || state == 15)
                        cooldown = 12;
                    GameWorld.playSound(5);
                    setState(paramG == 1
                            ? 18 : 7);
                }
            }
            // When health really fell, the target child is dropped and paramF resets at the quota.
            // Health at or below 0 is lowered once more: 30 − 40 = −10 becomes −50.
            if (oldTimer > timer) {
                target = null;
                if (type == 2 && paramF >= jumpQuota)
                    paramF = 0;
                if (timer <= 0)
                    timer -= amount;
            }
            return true;
        }
        return false;
    }

    /**
     * Only type 2 gets a zone: 90 px to one side of its centre, with the side chosen by facingLeft
     * through inRange(), and from 25 px above to 72 px below. Other types get a zero-size zone,
     * which is true only when both centres coincide.
     */
    private boolean canSeeTarget(Entity other) {
        int dummy  = 0;
        int top    = 0;
        int reach  = 0;
        int bottom = 0;
        switch (type) {
            case 2:
                reach  = 90;
                top    = -25;
                bottom = 72;
                break;
        }
        return inRange(other, 0, top, reach, bottom);
    }

    // true when a solid tile lies on the line between the two centres
    private boolean hasLineOfSight(Entity other) {
        // Walks the tile cells from this centre's cell toward the other's with an integer line
        // walk, sampling each cell before stepping; tiles of 12 or above block. The other's own
        // cell is never sampled. Example: with dx 4 and dy 1, error starts at 2 and rises by 1 per
        // column, so the row changes on the third step, when error passes 4.
        int cx = bounds[0] + bounds[2] >> 1;
        int cy = bounds[1] + bounds[3] >> 1;
        int ocx = other.bounds[0] + other.bounds[2] >> 1;
        int ocy = other.bounds[1] + other.bounds[3] >> 1;
        int tx = cx / 12;
        int ox = ocx / 12;
        int ty = cy / 12;
        int oy = ocy / 12;
        int dx = ox - tx;
        int dy = oy - ty;
        int stepX, stepY;
        if (dx < 0) {
            dx      = -dx;
            stepX = -1;
        } else
            stepX = 1;
        if (dy < 0) {
            dy      = -dy;
            stepY = -1;
        } else
            stepY = 1;
        if (dx > dy) {
            for (int error = dx >> 1; tx != ox;) {
                if (GameWorld.tileAt(tx, ty) >= 12)
                    return true;
                tx += stepX;
                if ((error += dy) > dx) {
                    ty += stepY;
                    error -= dx;
                }
            }
        } else {
            for (int error = dy >> 1; ty != oy;) {
                if (GameWorld.tileAt(tx, ty) >= 12)
                    return true;
                ty += stepY;
                if ((error += dx) > dy) {
                    tx += stepX;
                    error -= dy;
                }
            }
        }
        return false;
    }

    /**
     * Builds a rectangle around this entity's centre: near to far toward +x when facingLeft is
     * true, or −far to −near otherwise, and top to bottom vertically. It then tests whether the
     * other entity's centre lies inside it.
     */
    private boolean inRange(Entity other, int near, int top, int far, int bottom) {
        int cx = other.bounds[0] + other.bounds[2] >> 1;
        int cy = other.bounds[1] + other.bounds[3] >> 1;
        int mx = bounds[0] + bounds[2] >> 1;
        int my = bounds[1] + bounds[3] >> 1;
        int left, right;
        if (facingLeft) {
            left = near;
            right = far;
        } else {
            left = -far;
            right = -near;
        }
        scratch[0] = mx + left;
        scratch[1] = my + top;
        scratch[2] = mx + right;
        scratch[3] = my + bottom;
        return containsPoint(cx, cy, scratch);
    }

    /**
     * Clears the static references and timers, the shared inventory and GameWorld.player. Other
     * static fields keep their values.
     */
    public static final void resetGlobals() {
        paused            = false;
        lastHit          = holder          = spawned  =  null;
        inventory        = null;
        pending        = focus = null;
        invincibleTimer = stunTimer = 0;
        GameWorld.player = null;
    }

    /**
     * Builds an entity from a spawn record: data[0] is the type, data[1] the subType, data[2] and
     * data[3] the position, and data[6] the flags with bit 1 as facing; later slots are read per
     * type. Types 0 and 2 then drop onto the ground, types 6, 38 and 7 build their boxes from the
     * record, and the rest size themselves from the sprite.
     */
    public Entity(short[] data) {
        subType     = data[1];
        x           = data[2];
        y           = data[3];
        fixedX      = x << 8;
        fixedY = y << 8;
        type        = data[0];
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        if (type >= 0 && type < 17)
            sprite = GameWorld.loadSprite(stateMap[type]);
        switch (type) {
            case 0:
                attr = 101;
                // Each type 0 that is built replaces the shared inventory and sets health to 12.
                inventory = new byte[7];
                inventory[3] = 12;
                mode   = 2;
                timer = 3;
                break;
            case 1:
                attr = 0;
                paramB = data[4];
                paramD = data[5];
                paramE = data[7];
                paramF = data[8];
                paramC = data[9];
                break;
            case 2:
                attr = 100;
                // Health comes from enemyHealth at the current difficulty. A data[4] of 16 or more
                // sets paramB and removes the 16 before the variant test.
                timer = DamageTable.enemyHealth[GameWorld.difficulty];
                if (data[4] >= 16) {
                    paramB = 1;
                    data[4] -= 16;
                }
                // paramG 1 marks the variant whose states updateBehaviour() keeps 11 higher. It is
                // chosen by data[4] equal to 1 or by a start state of 11 or more.
                paramG = data[4] == 1 || data[5] >= 11 ? 1 : 0;
                if (paramG == 1 && data[5] < 11)
                    state += 11;
                paramF   = 0;
                chaseRange = 25;
                chaseBias      = -1;
                attackRange   = 20;
                snapToGround();
                break;
            case 3:
                attr = 1;
                paramB = data[7];
                paramD = data[8];
                if (data[5] == 0)
                    attr = 2;
                paramE  = data[9];
                linkId = data[10];
                break;
            case 4:
                paramB = data[7];
                paramC = data[8];
                paramE  = data[9];
                paramF  = data[4];
                break;
            case 5:
                attr = 102;
                paramE  = data[7];
                linkId = data[8];
                paramG  = data[4];
                flags |= 16;
                break;
            case 6:
                attr = 302;
                if ((data[6] & 16) != 0)
                    flags |= 128;
                paramB = data[7];
                paramD = data[8];
                paramE  = data[11];
                linkId = data[12];
                break;
            case 7:
                attr       = 300;
                paramD = data[4];
                paramE  = data[7];
                paramF  = data[8];
                paramG  = data[9];
                paramB = data[10];
                paramC = data[11];
                linkId  = data[14];
                // A positive id is resolved now. A value of 0 or below leaves linked null, and
                // state 8 of updateCrate() then falls back to the player.
                if (linkId > 0)
                    linked = GameWorld.findEntity(linkId);
                flags |= 128;
                break;
            case 8:
                attr = 300;
                flags |= 128;
                break;
            case 10:
                attr = 99;
                linkId = data[7];
                paramE  = data[15];
                break;
            case 11:
                attr = 0;
                paramB = data[7];
                paramC = data[8];
                phase         = data[9];
                paramD = data[5] <= 4 ? 0 : 1;
                // Start states 1 to 4 and 6 to 9 become 3 or 8 and are written back into the
                // caller's array. paramG becomes the cycle period paramC + paramB + 26, which
                // updateHazard() uses with phase; for example, paramB 30 and paramC 20 give 76.
                if (data[5] == 1 || data[5] == 2 || data[5] == 3 || data[5] == 4
                        || data[5] == 6 || data[5] == 7 || data[5] == 8
                        || data[5] == 9) {
                    paramG = paramC + 13 + paramB + 13;
                    data[5] = (short)(data[5] <= 4 ? 3 : 8);
                    frameDone = true;
                }
                break;
            case 12:
                attr = 1;
                paramB = data[7];
                paramD = data[8];
                if (data[5] == 0)
                    attr = 2;
                paramE  = data[9];
                linkId = data[10];
                break;
            case 13:
                attr = 100;
                paramB = data[7];
                paramD = data[8];
                paramE  = data[9];
                linkId = data[10];
                break;
            case 15:
                attr = 98;
                linkId = data[7];
                mode        = data[4];
                break;
            case 38:
                paramE  = data[13];
                paramF  = data[14];
                flags |= 16;
                break;
        }
        // Type 38 keeps state −1.
        if (type != 38)
            setState(data[5]);
        // Types 0 and 2 move down whole rows until ground is found.
        if (type == 0 || type == 2)
            settleOnGround();
        else if (type == 6 || type == 38) {
            bounds = new int[4];
            hitBox = new int[4];
            drawBox = new int[4];
            bounds[0] = data[7] + x;
            bounds[1] = data[8] + y;
            bounds[2] = bounds[0] + data[9];
            bounds[3] = bounds[1] + data[10];
            if (type == 38) {
                hitBox[0] = x;
                hitBox[1] = y;
                hitBox[2] = hitBox[0] + data[11];
                hitBox[3] = hitBox[1] + data[12];
            }
        } else if (type == 7) {
            bounds = new int[4];
            hitBox = new int[4];
            drawBox = new int[4];
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = bounds[0] + data[12];
            bounds[3] = bounds[1] + data[13];
        } else
            updateBounds();
    }

    /**
     * Setting velY to 1 makes scanTiles() follow the ground, so the snap runs. Each attempt sets
     * velY back to 0 and, without ground, moves 12 px down.
     */
    private void settleOnGround() {
        for (;;) {
            velY = 1;
            scanEnvironment(true);
            velY = 0;
            if (onGround)
                return;
            y += 12;
        }
    }

    /**
     * Event 0 adds a nonzero value to attr. Event 1 clears flag bit 32 for value 1 and sets it
     * otherwise. Event 2 removes this entity.
     */
    final void applyEvent(int event, int value) {
        switch (event) {
            case 0:
                if (value != 0) {
                    attr += value;
                    return;
                }
                break;
            case 1:
                if (value == 1) {
                    flags &= ~32;
                    return;
                }
                flags |= 32;
                return;
            case 2:
                GameWorld.removeEntity(this);
                break;
        }
    }

    public final void clearHide() {
        hideTimer = 0;
    }

    /**
     * Example: dx 130 and dy 20 give 130 / 64 + 20 / 67 = 2, so the on-screen test is skipped and
     * inView is false; types 12 and 16 always get distance 1. Drawing needs bit 128 clear and
     * either bit 16 clear or the entity in view. The animation advances only while
     * GameWorld.freezeTimer is 0 or less. The method always returns true.
     */
    public final boolean updateAndDraw() {
        boolean inView;
        int     dx   = x - (GameWorld.cameraX + 64);
        int     dy   = y - (GameWorld.cameraY + 67);
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        // rough distance from the screen centre, in screen halves
        distance = dx / 64 + dy / 67;
        if (type == 12 || type == 16)
            distance = 1;
        inView = distance >= 2 ? false : isOnScreen();
        if (((flags & 16) == 0 || inView) && (flags & 128) == 0) {
            GameWorld.cameraX -= 0;
            // draw() receives the origin raised 25 px, and it shifts GameWorld.cameraY by another
            // 25 px inside; both shifts are undone.
            GameWorld.cameraY -= 25;
            draw(GameWorld.cameraX, GameWorld.cameraY);
            GameWorld.cameraX += 0;
            GameWorld.cameraY += 25;
        }
        if (GameWorld.freezeTimer <= 0) {
            // When hideTimer reaches 0 it is pushed to −1. Only positive values hold the
            // animation, so ticking resumes on the next tick.
            if (hideTimer > 0) {
                hideTimer--;
                if (hideTimer == 0)
                    hideTimer--;
            } else
                tickFrame();
        }
        return true;
    }

    /**
     * Messages for the player. 4 is a hit with knockback, 6 places it at a given x and at the
     * sender's y, 18 and 20 are hits into state 17, 21 is fall damage, 32 changes mode, 34 stops
     * it in state 33, and 36 sets x.
     */
    public final void handleMessage(int message, int value, int px, Entity other) {
        switch (message) {
            case 4:
                // A hit during state 23 is ignored. A registered hit sets GameWorld.player.timer
                // to 3 and, unless in state 34, turns toward the attacker and pushes away at 1536.
                // Example: an attacker on the left gives facingLeft true and velX +1536.
                if (state != 23 && takeHit()) {
                    lastHit = null;
                    GameWorld.player.timer      = 3;
                    if (state != 34) {
                        setState(23);
                        facingLeft  = other.x < x;
                        velX = facingLeft ? 1536 : -1536;
                        // Knockback is cancelled when a tile of 19 or above lies 12 px beyond
                        // either side, 12 px above the feet.
                        if (GameWorld.tileAt((GameWorld.player.bounds[0] - 12) / 12,
                                      (GameWorld.player.bounds[3] - 12) / 12) >= 19
                                || GameWorld.tileAt((GameWorld.player.bounds[2] + 12) / 12,
                                                (GameWorld.player.bounds[3] - 12) / 12) >= 19)
                            velX = 0;
                    }
                    GameWorld.playSound(3);
                }
                break;
            case 6:
                setState(value);
                x      = px;
                y      = other.y;
                velX = velY = accelY = 0;
                break;
            case 18:
                takeHit();
                setState(17);
                break;
            case 20:
                lastHit = null;
                setState(17);
                takeHit();
                GameWorld.player.timer = 3;
                break;
            case 21:
                // Damage is the number of rows fallen minus 6. A 96 px drop is 8 rows and costs 2
                // health with a flash; a 72 px drop costs 0. Health is then floored at 0.
                inventory[3] -= (y - fallStartY) / 12 - 6;
                GameWorld.hudDirty = true;
                if ((y - fallStartY) / 12 - 6 >= 1)
                    GameWorld.damageFlash = 5;
                if (inventory[3] < 0)
                    inventory[3] = 0;
                GameWorld.playSound(3);
                break;
            case 32:
                // A mode above 1 only gets bit 4, which blocks picking for one tick. A lower mode
                // drops to 0 when the sender is within 75 px, which allows state 8.
                if (mode > 1) {
                    mode |= 4;
                    break;
                }
                int gap;
                if ((gap = x - other.x) > -75 && gap < 75)
                    mode = 0;
                break;
            case 34:
                velY = accelY = 0;
                velX = 0;
                setState(33);
                GameWorld.playSound(10);
                break;
            case 36:
                x = px;
                break;
        }
        // Rebuilds the boxes if a state change above made them stale.
        if (needsRefresh)
            updateBounds();
    }

    /**
     * createChild() leaves the new entity in the static spawned field. This method moves it to
     * target and clears spawned so the next call starts fresh.
     */
    public final void spawnAt(int childType, int childState, int childAttr) {
        if (target != null)
            target = null;
        createChild(childType, childState, childAttr);
        target = spawned;
        spawned = null;
    }

    /**
     * The child copies this entity's position and facing and is sized at once. distance 0 counts
     * it as near.
     */
    public final void createChild(int type, int state, int attrValue) {
        spawned        = new Entity();
        spawned.distance   = 0;
        spawned.type       = type;
        if (type >= 0 && type < 17)
            spawned.sprite = GameWorld.loadSprite(stateMap[type]);
        spawned.setState(state);
        spawned.attr       = attrValue;
        spawned.x          = x;
        spawned.y          = y;
        spawned.facingLeft        = facingLeft;
        spawned.updateBounds();
    }

    public final void removeChild() {
        if (target != null) {
            target.clearRefs();
            target = null;
        }
    }

    /**
     * Integrates motion, then runs the routine for the type. Type 0 stops moving sideways at x
     * below 15 when facing left, or past 1365 on level 4 when facing right; a forced turn there is
     * cancelled and turnFlag is set.
     */
    public final void update() {
        if (type == 0 && (x < 15 && facingLeft || GameWorld.level == 4 && x > 1365 && !facingLeft)) {
            velX = 0;
            accelX = 0;
            if (turnState == 2 || turnState == 1) {
                turnState = 0;
                turnFlag = true;
            }
        }
        // Takes in any direct change to x and y while keeping the fraction. Example: fixedX 25700
        // (x 100, fraction 100) with x set to 110 becomes 28260, still with fraction 100. The
        // position then moves by the old velocity before acceleration updates it.
        fixedX += x - (fixedX >> 8) << 8;
        fixedY += y - (fixedY >> 8) << 8;
        fixedX += velX;
        fixedY += velY;
        velX += accelX;
        velY += accelY;
        accelX = 0;
        accelY = 0;
        x = fixedX >> 8;
        y = fixedY >> 8;
        switch (type) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateWatch();
                break;
            case 2:
                updateBehaviour();
                break;
            case 3:
                updateBlock();
                break;
            case 4:
                updateHangPoint();
                break;
            case 5:
                updateGate();
                break;
            case 6:
                updateTrigger();
                break;
            case 7:
                updateCrate();
                break;
            case 8:
                updateCheckpoint();
                break;
            case 10:
                updateBump();
                break;
            case 11:
                updateHazard();
                break;
            case 12:
                updatePole();
                break;
            case 14:
                updateCollectible();
                break;
            case 16:
                updateRope();
                break;
            case 38:
                updateSwitch();
                break;
            default:
                break;
        }
        // Caps falling at 8 px per tick for every type.
        if (velY > 2048)
            velY = 2048;
        if (needsRefresh)
            updateBounds();
        // Bit 1 follows facingLeft, so drawing and box lookups are mirrored to match.
        if (facingLeft) {
            flags |= 1;
            return;
        }
        flags &= ~1;
    }

    /**
     * Player states in which tryAttackPlayer() lands and in which shouldChase() ignores plain
     * overlap.
     */
    private static boolean isSpecialState() {
        switch (GameWorld.player.state) {
            case 22:
            case 30:
            case 31:
            case 32:
                return true;
            default:
                return false;
        }
    }

    /**
     * Tests a player state against the list of states in which poles, ropes and hang points catch
     * the player. In these states an enemy strike sends message 20 instead of 4, and
     * pushPlayerBack() drops its near gap.
     */
    private static boolean isEnemyType(int t) {
        switch (t) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
            case 16:
            case 17:
            case 37:
            case 39:
            case 41:
                return true;
            default:
                return false;
        }
    }

    /**
     * Player states 0, 1, 2 and 12, in which updateBlock() lets the player grab or push a block.
     */
    private static boolean isHazardType(int t) {
        switch (t) {
            case 0:
            case 1:
            case 2:
            case 12:
                return true;
            default:
                return false;
        }
    }

    /**
     * Player routine. It refreshes timers and tile samples, runs the state handler, then applies
     * tile hazards, picking, and the jump and climb checks, each gated by the flags the handler
     * left.
     */
    private void updateIdle() {
        if (velY > 2048) {
            velY = 2048;
            // Counts consecutive ticks at the cap; any slower tick resets the count.
            overflowCount++;
        } else
            overflowCount = 0;
        // Zero health forces state 35. Its handler ends the game through setGameState(13) once its
        // animation finishes.
        if (inventory[3] <= 0) {
            inventory[3] = 0;
            setState(35);
        }
        if (invincibleTimer > 0)
            invincibleTimer--;
        // mode stays at 1 or below only while stunned or after message 32; otherwise it returns to
        // 2.
        if (stunTimer > 0) {
            stunTimer--;
            if (mode > 1)
                mode = 1;
        } else if (mode <= 1)
            mode = 2;
        // Snaps only in states 17 and below; higher states place the player themselves.
        scanEnvironment(state <= 17);
        if (paused && cheat) {
            velY = velX = 0;
            if (GameWorld.isKeyPressed(4112) || GameWorld.isKeyHeld(4112))
                x -= 20;
            else if (GameWorld.isKeyPressed(8256) || GameWorld.isKeyHeld(8256))
                x += 20;
            else if (GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeld(16388))
                y -= 20;
            else if (GameWorld.isKeyPressed(33024) || GameWorld.isKeyHeld(33024))
                y += 20;
            return;
        }
        // Cleared each tick and set again by tryDefaultMove() or the state handlers. The section
        // after the switch acts only on what was set during this tick.
        actionLocked = false;
        inputPending = false;
        canPick = false;
        airborne = false;
        ladderTouch = false;
        // break stateDone skips ahead to the tile-hazard section. break onFloor, used by states 1
        // and 12, skips the head check. Leaving the switch normally (states 0 and 2) forces state
        // 12 under a solid head cell, then runs hang-down or default movement.
        stateDone: {
            onFloor: {
                switch (state) {
                    case 0:
                        break;
                    case 1:
                    case 12:
                        break onFloor;
                    case 2:
                        if (wasJumpInput) {
                            inputPending = true;
                            wasJumpInput = false;
                            break stateDone;
                        }
                        // Counts ticks in state 2 since it started; a tall wall needs more than 2
                        // before it triggers a climb.
                        jumpCount++;
                        if (velX != 0) {
                            // Against a wall of 19 or above, a 1-row wall is stepped up through
                            // state 20 and a 2-row wall through 21, both only when not on a block.
                            // Taller walls with the whole column solid try a climb, or else start
                            // state 7 rising at 1536.
                            int side = facingLeft ? leftWallHeight : rightWallHeight;
                            int wallTile;
                            if ((wallTile = facingLeft ? leftWallTile : rightWallTile) >= 19) {
                                if (side == 1 && holder == null) {
                                    velX = 0;
                                    velY = 0;
                                    setState(20);
                                    break stateDone;
                                }
                                if (side == 2 && holder == null) {
                                    velX = 0;
                                    velY = 0;
                                    setState(21);
                                    break stateDone;
                                }
                                if (jumpCount > 2 && isFloorClear(velX < 0, 0)) {
                                    if (tryClimbUp()) {
                                        accelY = 0;
                                        velY = 0;
                                        velX = 0;
                                        break stateDone;
                                    }
                                    setState(7);
                                    velX = 0;
                                    velY = -1536;
                                    break stateDone;
                                }
                            }
                        }
                        break;
                    case 3:
                        // Losing ground during the animation starts a fall with no input allowed.
                        if (!onGround && holder == null) {
                            inputPending = false;
                            launch(0);
                            break stateDone;
                        }
                        // Running into a wall stops and recentres on the saved centre.
                        if (isFacingWall() && velX != 0) {
                            velX = 0;
                            setStateAligned(state, 4);
                        }
                        // When the animation ends, the player returns to state 12 if it came from
                        // 12, and to 0 otherwise.
                        if (finishFrame()) {
                            velX = 0;
                            setState(prevState == 12 ? 12 : 0);
                        }
                        break stateDone;
                    case 4:
                        // Key 16388, or 8264 or 4114 depending on facing, switches to state 6. A
                        // side tile other than 20 or 22 drops the player, and a solid foot tile
                        // gives control back.
                        if (finishFrame()) {
                            velX = 0;
                            accelX = 0;
                        }
                        if (GameWorld.isKeyHeld(16388)
                                || facingLeft && GameWorld.isKeyHeld(8264)
                                || !facingLeft && GameWorld.isKeyHeld(4114))
                            setState(6);
                        if ((facingLeft ? leftWallTile : rightWallTile) != 20
                                && (facingLeft ? leftWallTile : rightWallTile) != 22)
                            launch(0);
                        if (tileFoot >= 12)
                            tryDefaultMove();
                        break stateDone;
                    case 5:
                    case 16:
                    case 17:
                    case 37:
                    case 41:
                        // Shared air handling: marks airborne and ladder contact, applies gravity
                        // 512, and handles walls and landing.
                        ladderTouch = true;
                        airborne = true;
                        if (state == 17) {
                            // Steering in state 17: a held key or a forced turnState sets ±1024.
                            // With neither, the player stops moving sideways.
                            if (turnState == 0 && GameWorld.isKeyHeld(8256) || turnState == 1) {
                                facingLeft = false;
                                velX = 1024;
                            } else if (turnState == 0 && GameWorld.isKeyHeld(4112) || turnState == 2) {
                                facingLeft = true;
                                velX = -1024;
                            } else if (turnState == 0)
                                velX = 0;
                        }
                        // Pressing away from the facing in state 16 tests a climb in the opposite
                        // direction, and restores facing if none is found.
                        if (state == 16
                                && (facingLeft && (GameWorld.isKeyPressed(8256) || GameWorld.isKeyHeld(8256))
                                        || !facingLeft && (GameWorld.isKeyPressed(4112) || GameWorld.isKeyHeld(4112)))) {
                            facingLeft = !facingLeft;
                            if (tryClimbUp()) {
                                accelY = 0;
                                velY = 0;
                                velX = 0;
                                airborne = false;
                                break stateDone;
                            }
                            facingLeft = !facingLeft;
                        }
                        accelY = 512;
                        // Wall contact rescans with snap. In state 5, with paramE armed and a 20
                        // or 22 wall beside the head, the player stops, enters state 6 and lines
                        // up with the wall column. Without the armed grab, sideways speed drops to
                        // ±256.
                        if (isFacingWall()) {
                            scanEnvironment(true);
                            if (ladderTouch
                                    && (facingLeft && GameWorld.tileAt((bounds[0] - 1) / 12, bounds[1] / 12) >= 12
                                            || !facingLeft && GameWorld.tileAt((bounds[2] + 1) / 12, bounds[1] / 12) >= 12)
                                    && paramE != 0
                                    && ((!facingLeft ? rightWallTile == 20 : leftWallTile == 20)
                                            || (!facingLeft ? rightWallTile == 22 : leftWallTile == 22))) {
                                paramE = 0;
                                if (state == 5) {
                                    accelY = 0;
                                    accelX = 0;
                                    velY = 0;
                                    velX = 0;
                                    y = bounds[3];
                                    setState(6);
                                    updateBounds();
                                    if (facingLeft) {
                                        x = bounds[0] / 12 * 12 + (x - bounds[0]);
                                        break stateDone;
                                    }
                                    x = bounds[2] / 12 * 12 + 12 - (bounds[2] - x);
                                    break stateDone;
                                }
                            } else if (velX != 0)
                                velX = velX > 0 ? 256 : -256;
                            // Outside state 5, a wall of tiles 20 or above at both the row above
                            // the head and the foot row catches the player into state 5, centred
                            // vertically.
                            if (state != 5 && (!facingLeft
                                    ? GameWorld.tileAt((bounds[2] + 1) / 12, bounds[1] / 12 - 1) >= 20
                                            && GameWorld.tileAt((bounds[2] + 1) / 12, bounds[3] / 12) >= 20
                                    : GameWorld.tileAt((bounds[0] - 1) / 12, bounds[1] / 12 - 1) >= 20
                                            && GameWorld.tileAt((bounds[0] - 1) / 12, bounds[3] / 12) >= 20)) {
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                setStateAligned(5, 32);
                            }
                            // The leading edge is then placed on a tile boundary. Example: facing
                            // right with bounds[2] 100 and x 94, x becomes 96 + 12 − 6 = 102,
                            // which puts the right edge at 108.
                            updateBounds();
                            if (facingLeft)
                                x = bounds[0] / 12 * 12 + (x - bounds[0]);
                            else
                                x = bounds[2] / 12 * 12 + 12 - (bounds[2] - x);
                        }
                        // Landing happens whenever tileFoot or tileFootFwd is 12 or above.
                        if (tileFoot >= 12 && tileFootBack >= 12 && tileFootBack != 23
                                || tileFoot >= 12 || tileFootFwd >= 12)
                            landFromFall();
                        // In state 5 the player moves down: on a 22 wall with gravity 85 capped at
                        // 1280, otherwise at a fixed 1280. With no 20 or 22 wall beside, it drops.
                        // fallStartY follows along, so only the later drop counts toward fall
                        // damage.
                        if (state == 5) {
                            if ((facingLeft ? leftWallTile : rightWallTile) == 22) {
                                accelY = 85;
                                if (velY > 1280)
                                    velY = 1280;
                            } else
                                velY = 1280;
                            if ((facingLeft ? leftWallTile : rightWallTile) != 20
                                    && (facingLeft ? leftWallTile : rightWallTile) != 22) {
                                velX = 0;
                                accelX = 0;
                                launch(1280);
                            }
                            fallStartY = y;
                            airborne = false;
                        }
                        break stateDone;
                    case 6:
                        // State 6 holds still, and a solid head tile drops it. At the end of its
                        // animation, facing flips and velX becomes ±1024 with turnState forcing
                        // that direction. The player then either drops, when the head tile is 20,
                        // or enters state 11 rising at 1536 from the box's bottom centre.
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        if (tileHere >= 12)
                            launch(0);
                        if (finishFrame()) {
                            facingLeft = !facingLeft;
                            velX = facingLeft ? -1024 : 1024;
                            velY = tileHere == 20 ? 0 : -1536;
                            turnState = facingLeft ? 2 : 1;
                            if (velY == 0)
                                launch(0);
                            else {
                                updateBounds();
                                x = bounds[0] + bounds[2] >> 1;
                                y = bounds[3];
                                setState(11);
                            }
                        }
                        break stateDone;
                    case 7:
                        // State 7 rises against gravity 256, and a solid head stops the rise.
                        // Releasing both the facing key and 16388, or rising ending, moves it to
                        // state 4 with the box centred.
                        accelY = 256;
                        if (tileHere >= 12)
                            velY = 0;
                        if ((facingLeft ? !GameWorld.isKeyHeld(4112) : !GameWorld.isKeyHeld(8256))
                                && !GameWorld.isKeyHeld(16388) || velY >= 0) {
                            airborne = false;
                            velX = 0;
                            velY = 0;
                            velY = 256;
                            accelY = 512;
                            setStateAligned(4, 36);
                            break stateDone;
                        }
                        airborne = true;
                        if (finishFrame() && tryClimbUp()) {
                            accelY = 0;
                            velY = 0;
                            velX = 0;
                        }
                        break stateDone;
                    case 8:
                    case 23:
                        // Sideways speed halves each tick and any child follows the player. Losing
                        // ground starts a fall, and a wall tile of 19 or above beside stops
                        // sideways motion.
                        velX /= 2;
                        velY = 0;
                        accelY = 0;
                        if (target != null) {
                            target.facingLeft = facingLeft;
                            target.x          = x;
                            target.y          = y;
                        }
                        if (!onGround && holder == null)
                            launch(0);
                        if (leftWallTile >= 19 || rightWallTile >= 19)
                            velX = 0;
                        if (finishFrame()) {
                            target = null;
                            tryDefaultMove();
                        }
                        break stateDone;
                    case 9:
                    case 11:
                        // Clears blocked. On frame 1, tick 0, state 9 takes its direction from a
                        // held key or turnState, and it switches to state 13 once it stops rising.
                        blocked = false;
                        airborne = true;
                        accelY = 512;
                        if (state == 9) {
                            if (frame == 1 && frameTick == 0) {
                                if (turnState == 0 && GameWorld.isKeyHeld(8256) || turnState == 1) {
                                    facingLeft = false;
                                    velX = 1024;
                                } else if (turnState == 0 && GameWorld.isKeyHeld(4112) || turnState == 2) {
                                    facingLeft = true;
                                    velX = -1024;
                                }
                            }
                            if (velY >= 0) {
                                setState(13);
                                accelY = 512;
                            }
                        }
                        // With paramE armed, a tile-20 wall beside the head catches the player
                        // into state 5, 1 px inside the wall column's edge. A catch straight after
                        // state 39 is refused.
                        if (isFacingWall() && ladderTouch && prevState != 39
                                && (facingLeft && GameWorld.tileAt((bounds[0] - 1) / 12, bounds[1] / 12) >= 12
                                        || !facingLeft && GameWorld.tileAt((bounds[2] + 1) / 12, bounds[1] / 12) >= 12)
                                && paramE != 0
                                && (!facingLeft ? rightWallTile == 20 : leftWallTile == 20)) {
                            paramE = 0;
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            if (facingLeft)
                                x = bounds[0] / 12 * 12 + 1;
                            else
                                x = bounds[2] / 12 * 12 + 12 - 1;
                            setState(5);
                            break stateDone;
                        }
                        // Rising into a head tile of 20 or above starts a fall; while descending,
                        // any solid foot sample lands.
                        if (tileHere >= 20 && velY <= 0)
                            launch(0);
                        if (velY > 0 && (tileFootBack >= 12 || tileFoot >= 12 || tileFootFwd >= 12))
                            landFromFall();
                        // Only state 11 gets here at its end; it becomes state 16 and rescans.
                        if (finishFrame() && state != 9) {
                            setStateAligned(16, 36);
                            scanEnvironment(true);
                        }
                        break stateDone;
                    case 10:
                        velY = 0;
                        velX = 0;
                        // Waits for the animation unless the player came from state 2. It then
                        // sets velY to −2048, moves 4 px forward with ±1024 unless turnFlag is
                        // used up, and lifts 8 px when the head cells are 12 or below.
                        if (!finishFrame() && prevState != 2)
                            break stateDone;
                        setState(9);
                        if (turnFlag)
                            turnFlag = false;
                        else if (facingLeft) {
                            x -= 4;
                            velX = -1024;
                        } else {
                            x += 4;
                            velX = 1024;
                        }
                        velY = -2048;
                        accelY = 512;
                        if (GameWorld.tileAt(x / 12, bounds[1] / 12) <= 12
                                && GameWorld.tileAt(x / 12, (bounds[1] - 6) / 12) <= 12)
                            y -= 8;
                        break stateDone;
                    case 13:
                        airborne = true;
                        accelY = 512;
                        if (finishFrame()) {
                            setState(17);
                            accelY = 512;
                        }
                        break stateDone;
                    case 14:
                        airborne = true;
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        if (finishFrame()) {
                            target = null;
                            setState(tileHere > 12 ? 12 : 0);
                        }
                        break stateDone;
                    case 15:
                        if (state == 15)
                            velX = 0;
                        velY = 0;
                        // Leaves only toward a queued 39: it moves 12 px forward and 12 px up and
                        // launches at ±1792 and −768 with gravity 128.
                        if (finishFrame() && queuedState == 39) {
                            x += facingLeft ? -12 : 12;
                            y -= 12;
                            velX = facingLeft ? -1792 : 1792;
                            velY = -768;
                            accelY = 128;
                            setState(queuedState);
                            queuedState = -1;
                        }
                        break stateDone;
                    case 18:
                        // Steps 6 px forward, rescans, and settles into state 12 or 0 centred in
                        // its tile (flags 9).
                        if (finishFrame()) {
                            x += facingLeft ? -6 : 6;
                            scanTiles();
                            setStateAligned(tileHere > 12 ? 12 : 0, 9);
                        }
                        break stateDone;
                    case 19:
                        // Stays in state 19 only when it came from 20 and none of the listed keys
                        // is held; otherwise it becomes 18. Key 33024 drops the player at 1280.
                        if (prevState != 20 || GameWorld.isKeyHeld(16388)
                                || facingLeft && GameWorld.isKeyHeld(4114)
                                || !facingLeft && GameWorld.isKeyHeld(8264))
                            setState(18);
                        if (GameWorld.isKeyPressed(33024))
                            launch(1280);
                        break stateDone;
                    case 20:
                    case 21:
                        // Lifts by (state − 19) rows, which is 12 px for state 20 and 24 px for
                        // 21, or onto the holder's top. It then moves forward by half its width
                        // plus 5 px and stands centred in the tile.
                        if (finishFrame()) {
                            if (holder == null)
                                y -= (state - 20 + 1) * 12;
                            else
                                y = holder.bounds[1] + 1;
                            x += !facingLeft ? (bounds[2] - bounds[0]) / 2 + 5 : -(bounds[2] - bounds[0]) / 2 - 5;
                            setStateAligned(0, 9);
                        }
                        break stateDone;
                    case 24:
                        velY = 0;
                        velX = 0;
                        if (finishFrame()) {
                            releaseRequested = false;
                            setState(25);
                        }
                        break stateDone;
                    case 25:
                        velY = 0;
                        velX = 0;
                        if (GameWorld.isKeyPressed(2) || GameWorld.isKeyPressed(4112)) {
                            facingLeft = true;
                            releaseRequested = true;
                        } else if (GameWorld.isKeyPressed(8) || GameWorld.isKeyPressed(8256)) {
                            facingLeft = false;
                            releaseRequested = true;
                        } else if (GameWorld.isKeyPressed(16388))
                            releaseRequested = true;
                        // Release takes effect only after frame 7, then goes to state 36.
                        if (releaseRequested && frame > 7) {
                            releaseRequested = false;
                            velX = facingLeft ? 0 : 0;
                            velY = 0;
                            setState(36);
                        }
                        break stateDone;
                    case 26:
                    case 28:
                    case 29:
                        // Without a linked block the player moves normally. When the floor tile in
                        // front is below 20, the player turns round and drops.
                        if (linked == null)
                            tryDefaultMove();
                        if (facingLeft && tileLeftFoot < 20 || !facingLeft && tileRightFoot < 20) {
                            facingLeft = !facingLeft;
                            setStateAligned(17, 36);
                            linked = null;
                        }
                        // fall through
                    case 27:
                        inputPending = false;
                        break stateDone;
                    case 30:
                    case 31:
                        // A press of 65568 during state 30 or 31 queues state 31 or 32. When the
                        // animation ends the queued state is used first, then default movement,
                        // then state 0.
                        if (queuedState == -1 && GameWorld.isKeyPressed(65568))
                            queuedState = state + 1;
                        // fall through
                    case 32:
                        canPick = false;
                        if (finishFrame()) {
                            if (queuedState != -1) {
                                setState(queuedState);
                                queuedState = -1;
                            } else if (!tryDefaultMove())
                                setState(0);
                        }
                        break stateDone;
                    case 33:
                        accelY = 0;
                        velY = 0;
                        velX = 0;
                        // Holds while key 16388 is held, frozen on the last frame by flag 64;
                        // releasing it gives control back and clears the freeze.
                        if (!GameWorld.isKeyHeld(16388)) {
                            tryDefaultMove();
                            flags &= ~64;
                        }
                        if (finishFrame())
                            flags |= 64;
                        break stateDone;
                    case 35:
                        // Plays the sound on frame 1 and cuts sideways speed to a quarter each
                        // tick. The return skips every later check.
                        if (frame == 1 && frameTick == 0)
                            GameWorld.playSound(4);
                        velX >>= 2;
                        velY = 0;
                        accelY = 0;
                        if (finishFrame())
                            GameWorld.setGameState(13);
                        return;
                    case 36:
                        // At the end, the anchor moves to the box's bottom centre and the player
                        // drops at 1536 with ±512, entering state 37.
                        if (finishFrame()) {
                            updateBounds();
                            x      = (bounds[0] + bounds[2]) / 2;
                            y       = bounds[3];
                            velX = facingLeft ? -512 : 512;
                            velY = 1536;
                            setState(37);
                        }
                        break stateDone;
                    case 39: {
                        // Reads the tile under the bottom centre. Travel continues only with key
                        // 16398 held or paramE at 1, and only over tile 4, tile 3 when facing
                        // left, or tile 5 when facing right. Otherwise, or on touching a wall, the
                        // player hops off at −512 with half speed; landing stands it in state 0.
                        int cellX = GameWorld.tileAt((bounds[0] + bounds[2]) / 2 / 12, bounds[3] / 12);
                        if (!GameWorld.isKeyHeld(16398) && paramE != 1
                                || cellX != 4 && (cellX != 3 || !facingLeft) && (cellX != 5 || facingLeft)) {
                            launch(-512);
                            velX /= 2;
                            paramE = 0;
                            break stateDone;
                        }
                        if (GameWorld.isKeyPressed(2))
                            facingLeft = true;
                        else if (GameWorld.isKeyPressed(8))
                            facingLeft = false;
                        accelY = 256;
                        if (onGround) {
                            setState(0);
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            paramE      = 0;
                            break stateDone;
                        }
                        if (!wallLeft && !wallRight)
                            break stateDone;
                        launch(-512);
                        velX /= 2;
                        paramE = 0;
                        break stateDone;
                    }
                    case 40:
                        accelY = 0;
                        velY = 0;
                        accelX = 0;
                        velX = 0;
                        if (finishFrame()) {
                            // Waits, then applies the stored launch with y moved by launchBoost /
                            // 256 pixels.
                            y += 0 + (launchBoost >> 8);
                            velY = launchBoost;
                            velX = launchSpeed;
                            setState(41);
                        }
                        break stateDone;
                    case 45:
                        // In state 45, keys 16388 and 33024 move the player vertically at ±1280
                        // and keys 4112 and 8256 turn it. Keys 2 and 8 leave through state 10 with
                        // turnState forced and blocked set, so the fixture does not recapture at
                        // once.
                        velY = 0;
                        if (GameWorld.isKeyHeld(16388))
                            velY = -1280;
                        else if (GameWorld.isKeyHeld(33024))
                            velY = 1280;
                        if (GameWorld.isKeyPressed(4112))
                            facingLeft = true;
                        else if (GameWorld.isKeyPressed(8256))
                            facingLeft = false;
                        if (GameWorld.isKeyPressed(2)) {
                            facingLeft = true;
                            blocked    = true;
                            turnState  = 2;
                            setState(10);
                            break stateDone;
                        }
                        if (GameWorld.isKeyPressed(8)) {
                            facingLeft = false;
                            blocked    = true;
                            turnState  = 1;
                            setState(10);
                        }
                        break stateDone;
                    default:
                        // Any other state returns to default movement, or to state 0, when its
                        // animation ends.
                        if (finishFrame() && !tryDefaultMove())
                            setState(0);
                        break stateDone;
                }
                // A solid head cell forces state 12.
                if (tileHere >= 12)
                    setState(12);
            }
            // Holding 33024 tries to hang down. Otherwise default movement runs, and if that fails
            // because nothing supports the player, it falls.
            if (GameWorld.isKeyHeld(33024) && tryHangDown()) {
                target = null;
            } else {
                if (!tryDefaultMove()) {
                    target = null;
                    inputPending = false;
                    launch(0);
                }
                // In state 12, a tile of 18 or above at either lower corner nudges the player 5 px
                // away from it.
                if (state == 12) {
                    if (GameWorld.tileAt((bounds[0] + 1) / 12, (bounds[3] - 6) / 12) >= 18)
                        x += 5;
                    else if (GameWorld.tileAt((bounds[2] - 2) / 12, (bounds[3] - 6) / 12) >= 18)
                        x -= 5;
                }
            }
        }
        // Tile 2 in any of the three samples skips this section, which ends at the bottom with
        // state 35, one row above the box bottom.
        if (tileFoot != 2 && tileHere != 2 && tileFootBack != 2) {
            // Tile 6 at the head or feet sends message 18.
            if (tileHere == 6 || tileFoot == 6)
                handleMessage(18, 0, 0, this);
            // mode 0 lasts a single tick.
            if (mode == 0)
                mode = 1;
            if ((mode & 4) != 0)
                mode &= ~4;
            else if (canPick) {
                // When picking is allowed, pressing 65568 enters state 22 from 12 and state 30
                // otherwise. Holding 16388 near a reachable lastHit enters state 34 instead; a
                // type 2 is turned if needed, moved 26 px ahead, and put in state 22 or 23
                // according to its variant.
                if (GameWorld.isKeyPressed(65568)) {
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                    setState(state == 12 ? 22 : 30);
                } else if ((GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeld(16388))
                        && canReachLastHit()) {
                    inputPending = false;
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                    setState(34);
                    if (lastHit.type == 2) {
                        if (!lastHit.isTargetAhead())
                            lastHit.facingLeft = !lastHit.facingLeft;
                        if (facingLeft)
                            lastHit.x = x - 26;
                        else
                            lastHit.x = x + 26;
                        lastHit.setState(lastHit.paramG == 1 ? 23 : 22);
                    }
                    lastHit.target = null;
                }
            }
            // The jump and climb checks run only when no door is entered. Entering a door consumes
            // the input and stands the player.
            if (inputPending) {
                if (!GameWorld.isKeyPressed(16388) && !GameWorld.isKeyHeld(16388)
                        || state != 0 && state != 2
                        || !onGround && holder == null
                        || !tryEnterDoor()) {
                    // Key 16398 over tile 4 at both top corners, or keys over tile 3 or 5, queue
                    // state 39 through state 15.
                    if (GameWorld.isKeyHeld(16398)
                            && GameWorld.tileAt(bounds[0] / 12, bounds[1] / 12) == 4
                            && GameWorld.tileAt(bounds[2] / 12, bounds[1] / 12) == 4) {
                        if (GameWorld.isKeyPressed(2))
                            facingLeft = true;
                        else if (GameWorld.isKeyPressed(8))
                            facingLeft = false;
                        setState(15);
                        queuedState = 39;
                    } else if ((GameWorld.isKeyHeld(16388) && facingLeft || GameWorld.isKeyHeld(2))
                            && (GameWorld.tileAt(bounds[0] / 12, bounds[1] / 12) == 3
                                    || GameWorld.tileAt(bounds[2] / 12, bounds[1] / 12) == 3)) {
                        facingLeft = true;
                        setState(15);
                        queuedState = 39;
                    } else if ((GameWorld.isKeyHeld(16388) && !facingLeft || GameWorld.isKeyHeld(8))
                            && (GameWorld.tileAt(bounds[0] / 12, bounds[1] / 12) == 5
                                    || GameWorld.tileAt(bounds[2] / 12, bounds[1] / 12) == 5)) {
                        facingLeft = false;
                        setState(15);
                        queuedState = 39;
                    } else if (GameWorld.isKeyHeld(16388) && !isFloorClear(facingLeft, 0)
                            && (isFloorClear(facingLeft, 1) || isFloorClear(facingLeft, 2))) {
                        wasJumpInput = true;
                        setState(2);
                        velX = facingLeft ? -1280 : 1280;
                    } else if (!GameWorld.isKeyHeld(16388) && state != 2 || !isFloorClear(facingLeft, 0)) {
                        if ((GameWorld.isKeyPressed(16398) || GameWorld.isKeyHeld(16398))
                                && state != 12 && state != 3 && (onGround || holder != null)) {
                            GameWorld.playSound(8);
                            setState(10);
                            if (GameWorld.isKeyPressed(16388) || GameWorld.isKeyHeld(16388)) {
                                turnState = 0;
                                turnFlag = true;
                                GameWorld.clearKey(16388);
                            }
                            if (GameWorld.isKeyPressed(2) || GameWorld.isKeyHeld(2)) {
                                GameWorld.clearKey(2);
                                turnState = 2;
                                facingLeft = true;
                            }
                            if (GameWorld.isKeyPressed(8) || GameWorld.isKeyHeld(8)) {
                                GameWorld.clearKey(8);
                                turnState = 1;
                                facingLeft = false;
                            }
                            if (prevState != 2)
                                velX = 0;
                        }
                    } else if (tryClimbUp()) {
                        accelY = 0;
                        velY = 0;
                        velX = 0;
                    } else {
                        setState(7);
                        velX = 0;
                        velY = -1536;
                    }
                } else {
                    GameWorld.consumeInput();
                    setState(0);
                }
            }
            // On a tick when default movement ran while airborne, both climbing and ledge grab are
            // tried.
            if (actionLocked && airborne && (tryClimbUp() || tryLedgeGrab())) {
                velX = 0;
                velY = 0;
                accelY = 0;
            }
            if (airborne && tryClimbUp()) {
                velX = 0;
                accelX = 0;
                velY = 0;
                accelY = 0;
            }
            // Holding 16388, or the facing-dependent 8264 or 4114, in the air arms paramE for a
            // wall grab and consumes the input.
            if (ladderTouch && (GameWorld.isKeyHeld(16388)
                    || facingLeft && GameWorld.isKeyHeld(8264)
                    || !facingLeft && GameWorld.isKeyHeld(4114))) {
                paramE = 1;
                GameWorld.consumeInput();
            }
            return;
        }
        velY = 0;
        accelY = 0;
        y = bounds[3] - 12;
        setState(35);
    }

    /**
     * Needs the player outside state 12 and a living type 2 lastHit outside states 22, 23, 9 and
     * 20 for which isTargetBehind() holds. The enemy also has to be within 20 px horizontally,
     * edge to edge, and 12 px vertically.
     */
    private static boolean canReachLastHit() {
        Entity player;
        if ((player = GameWorld.player).state != 12
                && lastHit != null && lastHit.timer > 0
                && lastHit.isTargetBehind() && lastHit.type == 2
                && lastHit.state != 22
                && lastHit.state != 23
                && lastHit.state != 9
                && lastHit.state != 20) {
            lastHit.computeGap();
            if (lastHit.gapDistance < 20
                    && Math.abs(lastHit.y - player.y) <= 12)
                return true;
        }
        return false;
    }

    /**
     * Puts y on the row boundary above the box bottom, minus 1: bounds[3] 70 gives 71 / 12 * 12 −
     * 1 = 59, or one row lower when only tileFootFwd is solid. velY 1 makes the next scan follow
     * the ground. A fall of 8 rows or more enters state 3 at ±1536, a shorter one enters 14, and 6
     * rows or more cost health.
     */
    private void landFromFall() {
        y = (bounds[3] + 1) / 12 * 12;
        y--;
        if (tileFoot < 12 && tileFootFwd >= 12)
            y += 12;
        velY = 1;
        if ((y - fallStartY) / 12 >= 8) {
            setState(3);
            velX = facingLeft ? -1536 : 1536;
        } else {
            if (state == 9 || state == 17) {
                setState(14);
                inputPending = true;
            } else
                setState(14);
            blocked = false;
            velX         = 0;
        }
        if (!paused && (y - fallStartY) / 12 >= 6)
            handleMessage(21, 0, 0, this);
    }

    /**
     * Sets the permission flags used in the rest of updateIdle(), then reads keys 4112 and 8256.
     * In state 12, a key in the facing direction starts state 3 at ±1536 (0 against a wall) and
     * the opposite key only turns. Otherwise the facing key runs through tryRun(), and the
     * opposite key enters state 8 at ±2048 while mode is 0 and only turns otherwise. Anything left
     * goes to tryStopMove().
     */
    private boolean tryDefaultMove() {
        paramE = 0;
        actionLocked = true;
        inputPending   = true;
        canPick    = true;
        if (state == 12) {
            inputPending = false;
            if (GameWorld.isKeyHeld(4112)) {
                if (facingLeft) {
                    setState(3);
                    velX         = isFacingWall() ? 0 : -1536;
                } else
                    facingLeft = true;
                return true;
            }
            if (GameWorld.isKeyHeld(8256)) {
                if (!facingLeft) {
                    setState(3);
                    velX = isFacingWall() ? 0 : 1536;
                } else
                    facingLeft = false;
                return true;
            }
        } else if (GameWorld.isKeyHeld(4112)) {
            if (facingLeft)
                return tryRun();
            if (mode == 0) {
                setState(8);
                velX = -2048;
                velX = isFacingWall() ? 0 : velX;
                return true;
            }
            facingLeft = true;
        } else if (GameWorld.isKeyHeld(8256)) {
            if (!facingLeft)
                return tryRun();
            if (mode == 0) {
                setState(8);
                velX = 2048;
                velX = isFacingWall() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        }
        return tryStopMove();
    }

    /**
     * Stops the player; with nothing supporting it, it falls and returns false. In state 12 it
     * stands only with key 16388 held and a free cell above. A stunned player stays in state 1, or
     * 33 with key 49412, and key 33024 enters 12. Otherwise the state becomes 0, except that 22
     * becomes 12.
     */
    private boolean tryStopMove() {
        velX            = 0;
        velY      = 0;
        if (!onGround && holder == null) {
            launch(0);
            inputPending = canPick = false;
            return false;
        }
        if (state == 12) {
            if (GameWorld.tileAt((bounds[0] + bounds[2]) / 2 / 12, bounds[1] / 12 - 1) <= 12
                    && GameWorld.isKeyHeld(16388)) {
                setState(0);
                GameWorld.consumeInput();
            }
        } else if (stunTimer > 0) {
            if (state == 1 && GameWorld.isKeyHeld(49412)) {
                setState(33);
                inputPending = false;
            } else
                setState(1);
        } else if (state != 1 && GameWorld.isKeyHeld(33024))
            setState(12);
        else
            setState(state == 22 ? 12 : 0);
        if (state == 1)
            inputPending = false;
        return true;
    }

    /**
     * Fails in the air. Over a tile above 18 with a free neighbour ahead and no wall, it moves at
     * ±512; otherwise it runs at ±1280 and resets jumpCount when state 2 starts. On tiles 12 and
     * 15 velY equals velX, on 13 and 16 it is −velX, and only downward values are kept: facing
     * right on tile 12 gives 1280, facing left gives 0.
     */
    private boolean tryRun() {
        velY = 0;
        if (!onGround && holder == null) {
            inputPending = false;
            canPick  = false;
            return false;
        }
        if (tileFoot > 18
                && (facingLeft && tileLeftFoot < 12 && !wallLeft
                        || !facingLeft && tileRightFoot < 12 && !wallRight)) {
            setState(2);
            velX         = facingLeft ? -512 : 512;
        } else {
            if (state != 2)
                jumpCount = 0;
            setState(2);
            velX         = facingLeft ? -1280 : 1280;
        }
        if (tileFoot == 12 || tileFoot == 15)
            velY = velX;
        else if (tileFoot == 13 || tileFoot == 16)
            velY = -velX;
        if (velY < 0)
            velY = 0;
        return true;
    }

    /**
     * On its first frame it writes tile 20 along the row under its box. When the player touches
     * it, state 1 counts down paramC + 1 ticks. State 2 clears the tiles on frame 1 and removes
     * the entity when its animation ends.
     */
    private void updateWatch() {
        switch (state) {
            case 0:
                if (frame == 0 && frameTick == 0) {
                    updateBounds();
                    setFloorTiles(bounds, false);
                }
                if (overlaps(GameWorld.player.bounds, bounds)) {
                    setState(1);
                    counter = paramC;
                    return;
                }
                break;
            case 1:
                counter--;
                if (counter < 0) {
                    setState(2);
                    return;
                }
                break;
            case 2:
                if (frame == 1 && frameTick == 0)
                    setFloorTiles(bounds, true);
                if (finishFrame())
                    GameWorld.removeEntity(this);
                break;
        }
    }

    /**
     * Scroll limits (paramE 10 to 13) are skipped while distance is 2 or more. Otherwise each one
     * clears its limit to 0 and sets it again from its box edge only while the box overlaps the
     * view. A switch outside the view does nothing more.
     */
    private void updateSwitch() {
        if (paramE >= 10 && distance >= 2)
            return;
        if (paramE == 10)
            GameWorld.scrollLeft = 0;
        if (paramE == 11)
            GameWorld.scrollRight = 0;
        if (paramE == 12)
            GameWorld.scrollTop = 0;
        if (paramE == 13)
            GameWorld.scrollBottom = 0;
        if (!overlaps(bounds, GameWorld.viewRect))
            return;
        Entity player = GameWorld.player;
        switch (paramE) {
            // Touching it makes this the active trigger, which is released once the player leaves
            // it. While touched, it removes itself once the entity named by the active trigger's
            // paramF is a type 2 in state 9.
            case 0:
            case 2:
                if (overlaps(player.bounds, bounds)) {
                    GameWorld.setActiveTrigger(this);
                } else if (GameWorld.activeTrigger != null
                        && !overlaps(player.bounds, GameWorld.activeTrigger.bounds))
                    GameWorld.clearActiveTrigger();
                if (overlaps(player.bounds, bounds)
                        && GameWorld.activeTrigger != null
                        && GameWorld.findEntity(GameWorld.activeTrigger.paramF) != null
                        && isNullOrDoor(GameWorld.findEntity(GameWorld.activeTrigger.paramF))) {
                    GameWorld.clearActiveTrigger();
                    GameWorld.removeEntity(this);
                    return;
                }
                break;
            case 3:
                // On touch it sets the warp point to the warp target minus the hitBox offset on
                // each axis, skipping an axis whose offset is 0, then removes itself.
                if (overlaps(player.bounds, bounds)) {
                    if (hitBox[2] - x != 0)
                        GameWorld.warpX = GameWorld.warpTarget.x - (hitBox[2] - x);
                    if (hitBox[3] - y != 0)
                        GameWorld.warpY = GameWorld.warpTarget.y - (hitBox[3] - y);
                    GameWorld.removeEntity(this);
                    return;
                }
                break;
            case 10:
                if (overlaps(bounds, GameWorld.viewRect)) {
                    GameWorld.scrollLeft = bounds[0];
                    return;
                }
                break;
            case 11:
                if (overlaps(bounds, GameWorld.viewRect)) {
                    GameWorld.scrollRight = bounds[2];
                    return;
                }
                break;
            case 12:
                if (overlaps(bounds, GameWorld.viewRect)) {
                    GameWorld.scrollTop = bounds[1];
                    return;
                }
                break;
            case 13:
                if (overlaps(bounds, GameWorld.viewRect))
                    GameWorld.scrollBottom = bounds[3];
                break;
        }
    }

    /**
     * True for null, or for a type 2 in state 9.
     */
    private boolean isNullOrDoor(Entity other) {
        if (other == null)
            return true;
        if (other.type == 2 && other.state == 9)
            return true;
        return false;
    }

    /**
     * State 4 sets game state 16 when the player touches it outside state 35. State 8 waits for
     * its linked entity, or the player when there is none, to touch it, then runs its script and
     * removes itself. State 10 sets game state 13 at once.
     */
    private void updateCrate() {
        switch (state) {
            case 4:
                if (overlaps(GameWorld.player.bounds, bounds)
                        && GameWorld.player.state != 35) {
                    GameWorld.setGameState(16);
                    return;
                }
                break;
            case 8:
                if (linked == null)
                    linked = GameWorld.player;
                if (overlaps(linked.bounds, bounds)) {
                    triggerItem(paramG, paramE);
                    GameWorld.removeEntity(this);
                }
                break;
            case 10:
                GameWorld.setGameState(13);
                return;
        }
    }

    /**
     * Runs only when findScript() finds the id; flag 0 sets scriptAutoStart first.
     */
    private void triggerItem(int itemId, int flag) {
        if (GameWorld.findScript(itemId) > -1) {
            if (flag == 0) {
                GameWorld.scriptAutoStart = true;
            }
            GameWorld.runScript(GameWorld.findScript(itemId));
        }
    }

    /**
     * True when the other entity lies on the side that facingLeft gives: left of x when true, at
     * or right of x when false.
     */
    private boolean isBehind(Entity other) {
        if (other.x < x == facingLeft)
            return true;
        return false;
    }

    /**
     * Sets facingLeft true when the player is left of x; the type 2 callers flip it afterwards.
     */
    private void faceTarget() {
        facingLeft = GameWorld.player.x < x;
    }

    /**
     * True when the player is at or left of x and facing right, or at or right of x and facing
     * left, which means facing toward this entity.
     */
    final boolean isTargetBehind() {
        if (GameWorld.player.x <= x && !GameWorld.player.facingLeft
                || GameWorld.player.x >= x && GameWorld.player.facingLeft)
            return true;
        return false;
    }

    /**
     * The same test using this entity's own flag: player at or left of x while facingLeft is
     * false, or at or right of x while it is true.
     */
    final boolean isTargetAhead() {
        if (GameWorld.player.x <= x && !facingLeft
                || GameWorld.player.x >= x && facingLeft)
            return true;
        return false;
    }

    /**
     * Runs each tick for type 2. It sinks into slopes only, measures the gap and decides
     * nearPlayer. When near, it sets facingLeft true if the player is to the right and keeps the
     * player 25 px away on approach. edgeAhead samples the tile below the leading edge, which is
     * the right edge when facingLeft is true.
     */
    final void updateTracking() {
        int offset = scanTiles();
        if (isSlopeTile(tileFoot))
            y -= offset;
        updateBounds();
        computeGap();
        nearPlayer = shouldChase(GameWorld.player);
        if (nearPlayer) {
            faceTarget();
            facingLeft = !facingLeft;
            pushPlayerBack(chaseRange, chaseBias);
        }
        if (timer <= 0)
            target = null;
        aligned       = nearPlayer && gapDistance <= attackRange;
        int bottom = bounds[3];
        int edgeX;
        if (facingLeft) {
            edgeX = bounds[2];
        } else
            edgeX = bounds[0];
        edgeAhead = GameWorld.tileAt(edgeX / 12, bottom / 12 + 1) >= 12;
    }

    /**
     * Horizontal distance between the box edges. It is negative when the boxes overlap and 0 when
     * both x values are equal. Example: enemy bounds[0] 100 and player bounds[2] 90 give 10.
     */
    final void computeGap() {
        Entity player = GameWorld.player;
        int    dx = x - player.x;
        int     centreA = 0, centreB = 0;

        if (dx > 0)
            gapDistance = bounds[0] - player.bounds[2];
        else if (dx < 0)
            gapDistance = player.bounds[0] - bounds[2];
        else
            gapDistance = 0;
    }

    /**
     * Requires no blocking tile on the line and positive health. The player then counts as near if
     * inside the zone, within 25 px sideways and 18 px vertically, or overlapping while not in an
     * isSpecialState() state.
     */
    private boolean shouldChase(Entity other) {
        if (!hasLineOfSight(other) && timer > 0) {
            int absX = Math.abs(x - other.x);
            int absY = Math.abs(y - other.y);
            if (!canSeeTarget(other)
                    && (absX >= 25 || absY > 18)
                    && (!overlaps(other.bounds, bounds) || isSpecialState()))
                return false;
            return true;
        }
        return false;
    }

    /**
     * After tracking, a queued state is applied and the current state advances. The variant offset
     * of 11 is then applied again, and tryAttackPlayer() checks for a strike from the player.
     */
    final void updateBehaviour() {
        if (cooldown > 0)
            cooldown--;

        int dummy = 0;
        updateTracking();
        if (queuedState != -1) {
            setState(queuedState);
            queuedState = -1;
        }
        switch (state) {
            case 0:
            case 11:
                velX = 0;
                if (nearPlayer) {
                    // Within range it waits 10 ticks in state 1. Otherwise, once the counter runs
                    // out, it walks in state 2 if floor continues ahead.
                    if (aligned) {
                        counter = paramG == 1 ? 10 : 10;
                        setState(1);
                        break;
                    }
                    if (--counter <= 0 && edgeAhead)
                        setState(2);
                }
                break;
            case 1:
            case 12:
                velX = 0;
                // When the counter runs out and it is not aligned, it walks toward the player if
                // it can. When aligned it picks state 3 plus GameWorld.random(0, 2).
                if (--counter <= 0) {
                    if (!aligned) {
                        if (nearPlayer && edgeAhead)
                            setState(2);
                        break;
                    }
                    setState(3 + GameWorld.random(0, 2));
                }
                break;
            case 2:
            case 13:
                // Walks at 1280 toward +x when facingLeft is true. Reaching range waits in state
                // 1; losing the player or the floor ahead stops in state 0.
                velX = !facingLeft ? -1280 : 1280;
                if (nearPlayer) {
                    if (aligned) {
                        counter = paramG == 1 ? 10 : 10;
                        setState(1);
                    }
                } else
                    setState(0);
                if (!edgeAhead)
                    setState(0);
                break;
            case 3:
            case 4:
            case 14:
            case 15:
                velX = 0;
                // When this animation ends it waits 10 ticks in state 1. A non-empty hitBox
                // touching the player connects: players in the listed states get message 20, a
                // player in state 33 facing this entity sends it to state 5 or 6 with message 34,
                // and any other state gets message 4.
                if (finishFrame()) {
                    counter = 10;
                    setState(1);
                    break;
                }
                if (GameWorld.player.state == 35)
                    return;
                if (hitBox[0] != hitBox[2]
                        && overlaps(GameWorld.player.bounds, hitBox)) {
                    if (isEnemyType(GameWorld.player.state)) {
                        carrying = true;
                        GameWorld.player.handleMessage(20, 0, 0, this);
                        break;
                    }
                    if (GameWorld.player.state == 33 && isTargetBehind()) {
                        GameWorld.player.handleMessage(34, 0, 0, this);
                        setState(5 + (state - 3));
                        break;
                    }
                    carrying = true;
                    GameWorld.player.handleMessage(4, 0, 0, this);
                }
                break;
            case 5:
            case 6:
            case 16:
            case 17:
                velX = 0;
                // Waits 15 ticks in state 1 after this animation.
                if (finishFrame()) {
                    counter = 15;
                    setState(1);
                }
                break;
            case 7:
            case 18:
                // At the end it takes the player's side. Alive with a cooldown, it waits in state
                // 25 or 26; alive without one, it goes to state 0; with no health left, it goes to
                // state 8.
                velX = 0;
                GameWorld.player.velX = velX / 2;
                if (finishFrame()) {
                    faceTarget();
                    facingLeft = !facingLeft;
                    velX  = 0;
                    if (timer > 0) {
                        if (cooldown > 0) {
                            setState(paramG == 1 ? 26 : 25);
                            break;
                        }
                        setState(0);
                        break;
                    }
                    setState(8);
                }
                break;
            case 8:
            case 19:
                if (finishFrame()) {
                    // With health left it goes through state 10; otherwise it plays the sound and
                    // enters state 9.
                    if (timer > 0) {
                        setState(10);
                        break;
                    }
                    GameWorld.playSound(6);
                    setState(9);
                }
                break;
            case 9:
            case 20:
                velX = velY = 0;
                // At the end of this animation it removes itself, clears lastHit if that was this
                // entity, and sends feedback 0.
                if (finishFrame()) {
                    updateBounds();
                    GameWorld.removeEntity(this);
                    if (lastHit == this)
                        lastHit = null;
                    GameWorld.triggerFeedback(0);
                }
                break;
            case 10:
            case 21:
                velX = velY = 0;
                if (finishFrame())
                    setState(0);
                break;
            case 22:
            case 23:
                // Entered from player state 34. At the end it loses 40 health and its variant.
                accelX = velX = 0;
                if (finishFrame()) {
                    timer -= 40;
                    target = null;
                    paramG = 0;
                    if (timer > 0) {
                        setState(10);
                        break;
                    }
                    GameWorld.playSound(6);
                    setState(9);
                }
                break;
            case 24:
                velX = velY = 0;
                // When the counter runs out with paramF exactly at the quota, paramF steps past
                // it.
                if (--counter <= 0 && paramF == jumpQuota)
                    paramF++;
                if (finishFrame())
                    setState(0);
                break;
            case 25:
            case 26:
                if (cooldown <= 0)
                    setState(0);
                break;
        }
        // Example: state 1 becomes 12 for the variant; states of 11 and above are left alone.
        if (paramG == 1 && state < 11)
            state += 11;
        // A variant at the quota keeps a type 6 child 20 px above its top that follows its x. A
        // child that has left state 2 is replaced.
        if (paramG == 1 && paramF >= jumpQuota) {
            if (target != null) {
                if (target.state != 2) {
                    target = null;
                    spawnAtPoint(2, x, bounds[1] - 20);
                } else
                    target.x = x;
            } else
                spawnAtPoint(2, x, bounds[1] - 20);
        }
        tryAttackPlayer(40);
    }

    /**
     * Runs only when no child exists: creates a type 6 with attr 302 and moves it to the point
     * with facingLeft false.
     */
    public final void spawnAtPoint(int childState, int px, int py) {
        if (target == null) {
            spawnAt(6, childState, 302);
            target.x = px;
            target.y = py;
            target.facingLeft = false;
        }
    }

    /**
     * True when either bottom corner has a tile of 12 or above one pixel below it.
     */
    private boolean hasFloorBelow() {
        updateBounds();
        int leftTile = GameWorld.tileAt(bounds[0] / 12, (bounds[3] + 1) / 12);
        int rightTile = GameWorld.tileAt(bounds[2] / 12, (bounds[3] + 1) / 12);
        if (leftTile < 12 && rightTile < 12)
            return false;
        return true;
    }

    /**
     * Called by a type 3 block while the player moves it. Key 65568 releases it completely and
     * 16398 only unlinks. A key in the player's facing direction pushes at ±512 (player in state
     * 26 when linked, 27 otherwise). The opposite key pulls (state 29) when linked, unless the
     * static wall sample blocks it, and with no key it stops (state 28 when linked).
     */
    private void updatePushed() {
        if (GameWorld.isKeyHeld(65568) && GameWorld.player.linked == this) {
            setState(0);
            GameWorld.player.setLinked(null);
            GameWorld.player.setState(0);
            GameWorld.consumeInput();
            return;
        }
        if (GameWorld.isKeyHeld(16398) && GameWorld.player.linked == this) {
            GameWorld.player.setLinked(null);
            return;
        }
        if (GameWorld.isKeyHeld(4112)) {
            if (GameWorld.player.facingLeft) {
                setState(2);
                if (GameWorld.player.linked == this)
                    GameWorld.player.setState(26);
                else
                    GameWorld.player.setState(27);
                GameWorld.player.velX = -512;
            } else if (GameWorld.player.linked == this) {
                if (leftWallTile >= 12) {
                    setState(0);
                    GameWorld.player.setState(26);
                    GameWorld.player.velX = 0;
                } else {
                    GameWorld.player.setState(29);
                    GameWorld.player.velX = -512;
                }
            } else
                GameWorld.player.setState(0);
        } else if (GameWorld.isKeyHeld(8256)) {
            if (!GameWorld.player.facingLeft) {
                setState(2);
                if (GameWorld.player.linked == this)
                    GameWorld.player.setState(26);
                else
                    GameWorld.player.setState(27);
                GameWorld.player.velX = 512;
            } else if (GameWorld.player.linked == this) {
                if (rightWallTile >= 12) {
                    setState(0);
                    GameWorld.player.setState(26);
                    GameWorld.player.velX = 0;
                } else {
                    GameWorld.player.setState(29);
                    GameWorld.player.velX = 512;
                }
            } else
                GameWorld.player.setState(0);
        } else {
            setState(0);
            if (GameWorld.player.linked == this)
                GameWorld.player.setState(28);
            else
                GameWorld.player.setState(0);
            GameWorld.player.velX = 0;
        }
        // The block takes the player's speed and checks the column it would reach next tick, 6 px
        // above its anchor. A solid tile stops both, counts a blocked tick and puts the block
        // flush with that column. Example: velX 512 and bounds[2] 94 give column (2 + 94) / 12 =
        // 8.
        velX = GameWorld.player.velX;
        if (velX > 0) {
            int col = ((velX >> 8) + bounds[2]) / 12;
            if (GameWorld.tileAt(col, (y - 6) / 12) >= 12) {
                counter++;
                velX = 0;
                GameWorld.player.velX = 0;
                x = col * 12 - (bounds[2] - bounds[0]) / 2;
            } else
                counter = 0;
        } else if (velX < 0) {
            int col = ((velX >> 8) + bounds[0]) / 12;
            if (GameWorld.tileAt(col, (y - 6) / 12) >= 12) {
                counter++;
                velX = 0;
                GameWorld.player.velX = 0;
                x = col * 12 + 12 + (bounds[2] - bounds[0]) / 2;
            } else
                counter = 0;
        }
        // Only a linked or pushing player is kept against the block's near side.
        if (GameWorld.player.linked != this && GameWorld.player.state != 27)
            return;
        GameWorld.player.updateBounds();
        if (GameWorld.player.x - x < 0)
            GameWorld.player.x = x - (bounds[2] - bounds[0] >> 1) - (GameWorld.player.bounds[2] - GameWorld.player.x);
        else if (GameWorld.player.x - x > 0)
            GameWorld.player.x = x + (bounds[2] - bounds[0] >> 1) + (GameWorld.player.x - GameWorld.player.bounds[0]);
        // pushed against a wall long enough: climb on top of the block
        if (counter > 4) {
            // After 5 blocked ticks, if the cell above the block is empty, the player climbs onto
            // it in state 21 at the block's edge and holder becomes this block.
            setState(0);
            if (GameWorld.tileAt(x / 12, bounds[1] / 12 - 1) == 0) {
                GameWorld.player.velX = 0;
                GameWorld.player.velY = 0;
                GameWorld.player.setState(21);
                GameWorld.player.setLinked(null);
                counter = 0;
                GameWorld.player.x = GameWorld.player.x - x > 0 ? bounds[2] : bounds[0];
                holder = this;
            }
        }
    }

    /**
     * States 0 and 2 handle pushing, standing on and falling off ledges; state 1 falls until it
     * finds floor.
     */
    private void updateBlock() {
        switch (state) {
            case 0:
                target = null;
                // fall through
            case 2: {
                // A player whose head centre is in a solid tile is kept out of the block's sides.
                if (GameWorld.tileAt((GameWorld.player.bounds[0] + GameWorld.player.bounds[2]) / 2 / 12,
                        GameWorld.player.bounds[1] / 12) >= 12
                        || GameWorld.player.state == 3
                                && GameWorld.tileAt((GameWorld.player.bounds[0] + GameWorld.player.bounds[2]) / 2 / 12,
                                        GameWorld.player.bounds[1] / 12) >= 12)
                    pushPlayer();
                updateBounds();
                velX = 0;
                // Follows the push while linked to the player and not stood on.
                if (holder != this && this == GameWorld.player.linked)
                    updatePushed();
                // Within 48 px, a pushing player keeps pushing. A player in state 0, 1, 2 or 12
                // who faces the block, has feet below its middle and is within 12 px of its y can
                // link with key 65568 and is placed flush before pushing.
                if (holder != this && Math.abs(GameWorld.player.x - x) < 48 && GameWorld.player.state != 35) {
                    if (GameWorld.player.state == 27) {
                        updatePushed();
                    } else if (isHazardType(GameWorld.player.state) && GameWorld.player.isBehind(this)
                            && GameWorld.player.y > bounds[1] + bounds[3] >> 1
                            && Math.abs(GameWorld.player.y - y) < 12) {
                        if (GameWorld.isKeyHeld(65568)) {
                            GameWorld.consumeInput();
                            GameWorld.player.setLinked(this);
                        }
                        if (overlaps(GameWorld.player.bounds, bounds) || GameWorld.player.linked == this) {
                            GameWorld.player.velX = 0;
                            GameWorld.player.velY = 0;
                            if (GameWorld.player.x - x < 0)
                                GameWorld.player.x = x - (bounds[2] - bounds[0] >> 1)
                                        - (GameWorld.player.bounds[2] - GameWorld.player.bounds[0] >> 1);
                            else if (GameWorld.player.x - x > 0)
                                GameWorld.player.x = x + (bounds[2] - bounds[0] >> 1)
                                        + (GameWorld.player.bounds[2] - GameWorld.player.bounds[0] >> 1);
                            updatePushed();
                        }
                    } else if (holder == null && GameWorld.player.velY >= 0
                            && GameWorld.player.x > bounds[0] && GameWorld.player.x < bounds[2]
                            && overlaps(GameWorld.player.bounds, bounds)) {
                        holder = this;
                        GameWorld.player.setState(0);
                        GameWorld.player.y = bounds[1] + 1;
                        GameWorld.player.velX = 0;
                        GameWorld.player.velY = 0;
                        GameWorld.player.accelY = 0;
                    }
                } else if (holder == this && GameWorld.player.state != 21
                        && !overlaps(GameWorld.player.bounds, bounds)) {
                    holder = null;
                } else if (linked == null && linkId != -1) {
                    linked = GameWorld.findEntity(linkId);
                }
                // Unless linked to a type 1, losing the floor starts a fall at 1280, with the
                // starting y saved in paramD, and a pushing or pulling player is detached.
                if ((linked == null || linked.type != 1) && !hasFloorBelow()) {
                    setState(1);
                    paramD = y;
                    velX = 0;
                    velY = 1280;
                    if (GameWorld.player.state == 26 || GameWorld.player.state == 27
                            || GameWorld.player.state == 29) {
                        GameWorld.player.setLinked(null);
                        GameWorld.player.setState(0);
                        GameWorld.consumeInput();
                        return;
                    }
                }
                break;
            }
            case 1:
                // Falling onto its linked entity puts that entity in state 9. Falling while its y
                // is above the middle of the player's box sends message 37.
                if (linked != null && overlaps(linked.bounds, bounds)) {
                    GameWorld.playSound(6);
                    linked.setState(9);
                }
                if (overlaps(GameWorld.player.bounds, bounds)
                        && y < (GameWorld.player.bounds[1] + GameWorld.player.bounds[3]) / 2)
                    GameWorld.player.handleMessage(37, x, y, this);
                // Landing snaps y to its row: bounds[3] 70 gives 61. While falling, gravity is
                // 256.
                if (hasFloorBelow()) {
                    setState(0);
                    y = bounds[3] / 12 * 12 + 1;
                    velY = 0;
                    accelY = 0;
                    return;
                }
                accelY = 256;
                break;
        }
    }

    /**
     * Catches a player in an isEnemyType() state unless blocked, putting it at this x, at least 42
     * px below, in state 45. While held, the player cannot rise above y + 40 and is dropped into
     * state 17 once below y + 128 with key 33024 held or released, which sets blocked. Key 10
     * resets this entity to state 0.
     */
    private void updatePole() {
        switch (state) {
            case 0:
            case 2:
                if (!blocked && isEnemyType(GameWorld.player.state)
                        && overlaps(GameWorld.player.bounds, bounds)) {
                    GameWorld.player.x = x;
                    if (GameWorld.player.y - 42 <= y)
                        GameWorld.player.y = y + 42;
                    GameWorld.player.velY = 0;
                    GameWorld.player.velX = 0;
                    GameWorld.player.setState(45);
                    setState(1);
                    return;
                }
                break;
            case 1:
            case 3:
                if (GameWorld.player.state != 9 && GameWorld.player.state != 17) {
                    if (GameWorld.player.velY < 0 && GameWorld.player.y <= y + 40)
                        GameWorld.player.velY = 0;
                    else if (GameWorld.player.velY > 0 && GameWorld.player.y >= y + 128
                            && (GameWorld.isKeyReleased(33024) || GameWorld.isKeyHeld(33024))) {
                        blocked = true;
                        turnState = 0;
                        GameWorld.player.setState(17);
                        if (finishFrame())
                            setState(0);
                    }
                }
                if (GameWorld.isKeyPressed(10))
                    setState(0);
                break;
        }
    }

    /**
     * Works like the pole, but releases 124 px below and has a single held state.
     */
    private void updateRope() {
        switch (state) {
            case 0:
                if (!blocked && isEnemyType(GameWorld.player.state)
                        && overlaps(GameWorld.player.bounds, bounds)) {
                    GameWorld.player.x = x;
                    if (GameWorld.player.y - 42 <= y)
                        GameWorld.player.y = y + 42;
                    GameWorld.player.velY = 0;
                    GameWorld.player.velX = 0;
                    GameWorld.player.setState(45);
                    setState(1);
                    return;
                }
                break;
            case 1:
                if (GameWorld.player.state != 9 && GameWorld.player.state != 17) {
                    if (GameWorld.player.velY < 0 && GameWorld.player.y <= y + 40)
                        GameWorld.player.velY = 0;
                    else if (GameWorld.player.velY > 0 && GameWorld.player.y >= y + 124
                            && (GameWorld.isKeyReleased(33024) || GameWorld.isKeyHeld(33024))) {
                        blocked = true;
                        turnState = 0;
                        GameWorld.player.setState(17);
                        if (finishFrame())
                            setState(0);
                    }
                }
                if (GameWorld.isKeyPressed(10))
                    setState(0);
                break;
        }
    }

    /**
     * Touching it starts state 2, which flies toward a fixed screen point. State 3 stays pinned
     * there until its animation ends, then adds to the level's count and removes itself.
     */
    private void updateCollectible() {
        switch (state) {
            case 0:
                if (overlaps(GameWorld.player.bounds, this.bounds)) {
                    GameWorld.playSound(7);
                    setState(2);
                    return;
                }
                break;
            case 2: {
                // fly towards the counter at the top of the screen
                int dx = 102 - (x - GameWorld.cameraX);
                int dy = 12 - (y - GameWorld.cameraY);
                int dist;
                // Speed is scaled by the Manhattan distance to 3072, or 12 px per tick, overall:
                // dx 60 and dy −20 give dist 80, velX 2304 and velY −768. Within 12 px it stops
                // and stays pinned.
                if ((dist = Math.abs(dx) + Math.abs(dy)) < 12) {
                    velY = 0;
                    velX = 0;
                    setState(3);
                    return;
                }
                velX = dx * 3072 / dist;
                velY = dy * 3072 / dist;
                return;
            }
            case 3:
                x = GameWorld.cameraX + 102;
                y = GameWorld.cameraY + 12;
                if (finishFrame()) {
                    GameWorld.collectedCount[GameWorld.level]++;
                    GameWorld.removeEntity(this);
                }
                break;
        }
    }

    /**
     * State 0 holds a touching player in state 25 unless the player's previous state was 24 or 38.
     * State 1 holds the player and starts a 30-tick count in state 4. When the count reaches 1,
     * after 29 held ticks or at once if the player has left, the player drops 25 px into state 17
     * and this entity goes to state 2, then 3.
     */
    private void updateHangPoint() {
        switch (state) {
            case 0:
                if (isEnemyType(GameWorld.player.state) && overlaps(GameWorld.player.bounds, bounds)
                        && GameWorld.player.prevState != 24 && GameWorld.player.prevState != 38) {
                    GameWorld.player.x = x;
                    GameWorld.player.y = y;
                    GameWorld.player.velY = 0;
                    GameWorld.player.velX = 0;
                    releaseRequested = false;
                    GameWorld.player.setState(25);
                    return;
                }
                break;
            case 1:
                if (isEnemyType(GameWorld.player.state) && overlaps(GameWorld.player.bounds, bounds)) {
                    GameWorld.player.x = x;
                    GameWorld.player.y = y;
                    GameWorld.player.velY = 0;
                    GameWorld.player.velX = 0;
                    GameWorld.player.setState(25);
                    setState(4);
                    counter = 30;
                    GameWorld.consumeInput();
                    return;
                }
                break;
            case 2:
                if (finishFrame())
                    setState(3);
                break;
            case 4:
                if (!overlaps(GameWorld.player.bounds, bounds) && GameWorld.player.state != 25)
                    counter = 1;
                if (counter > 1 && GameWorld.player.state == 25)
                    counter--;
                if (counter == 1) {
                    if (GameWorld.player.state == 25) {
                        GameWorld.player.setState(17);
                        GameWorld.player.y += 25;
                        counter = 0;
                    }
                    setState(2);
                    return;
                }
                break;
        }
    }

    /**
     * Armed on the first touch and removed once the player leaves after that; without a box it
     * does nothing.
     */
    private void updateTrigger() {
        if (bounds == null)
            return;
        if (overlaps(GameWorld.player.bounds, bounds))
            paramE = 1;
        if (paramE == 1 && !overlaps(GameWorld.player.bounds, bounds))
            GameWorld.removeEntity(this);
    }

    /**
     * Covers the columns whose centres lie inside the box: a rect from 24 to 60 covers columns 30
     * / 12 = 2 to 54 / 12 = 4, on the row of the bottom edge, setting them to 20 or clearing them
     * to 0.
     */
    private void setFloorTiles(int[] rect, boolean clear) {
        int first = (rect[0] + 6) / 12;
        int last = (rect[2] - 6) / 12;
        int row = rect[3] / 12;
        for (int col = first; col <= last; col++) {
            if (clear)
                GameWorld.setTile(col, row, 0);
            else
                GameWorld.setTile(col, row, 20);
        }
    }

    /**
     * On touch it writes position, facing, the level's count and stats into the save buffer and
     * removes itself. It also stores item entities whose paramA is not −1, and marks spawn records
     * whose state is −1 by writing −1 at the start of their 14-value record.
     */
    private void updateCheckpoint() {
        if (overlaps(this.bounds, GameWorld.player.bounds)) {
            GameWorld.writeValue(GameWorld.saveBuffer, 16, (short) subType);
            GameWorld.writeValue(GameWorld.saveBuffer, 18, (short) x);
            GameWorld.writeValue(GameWorld.saveBuffer, 20, (short) y);
            GameWorld.writeValue(GameWorld.saveBuffer, 22, (int) (short) (GameWorld.player.facingLeft ? 1 : 0));
            GameWorld.writeValue(GameWorld.saveBuffer, 33 + GameWorld.level * 2,
                    (short) GameWorld.collectedCount[GameWorld.level]);
            GameWorld.writeValue(GameWorld.saveBuffer, 29, (short) GameWorld.stats[0]);
            GameWorld.writeValue(GameWorld.saveBuffer, 31, (short) GameWorld.stats[2]);
            GameWorld.writeValue(GameWorld.saveBuffer, 45, (short) (GameWorld.stats[3] / 1000));
            GameWorld.removeEntity(this);
            for (int i = 0; i < GameWorld.itemEntityCount; i++) {
                if (GameWorld.itemEntities[i] != null && GameWorld.itemEntities[i].paramA != -1)
                    GameWorld.persistEntity(GameWorld.itemEntities[i], GameWorld.itemEntities[i].paramA);
            }
            for (int i = 0; i < GameWorld.spawnCount; i++) {
                if (GameWorld.spawnStates[i] == -1)
                    GameWorld.spawnData[i * 14] = -1;
            }
        }
    }

    /**
     * In state 0 or 1, a successful tryBump() plays sound 12 and starts an animation with a
     * matching player state. At its end it settles (2 goes to 0, 3 to 1) and advances a linked
     * type 5: state 0 to 1, or state 3 to 2 with sound 11.
     */
    private void updateBump() {
        switch (state) {
            case 0:
            case 1: {
                updateBounds();
                if (tryBump()) {
                    if (state == 1) {
                        GameWorld.playSound(12);
                        setState(2);
                        GameWorld.player.setState(42);
                        return;
                    }
                    GameWorld.playSound(12);
                    setState(3);
                    GameWorld.player.setState(43);
                    return;
                }
                break;
            }
            case 2:
            case 3:
                if (finishFrame()) {
                    if (state == 2)
                        setState(0);
                    else
                        setState(1);
                    Entity other;
                    if (linkId != -1
                            && (other = GameWorld.findEntity(linkId)) != null) {
                        switch (other.type) {
                            case 5:
                                switch (other.state) {
                                    case 0:
                                        other.setState(1);
                                        return;
                                    case 3:
                                        GameWorld.playSound(11);
                                        other.setState(2);
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Fails in state 1. A supported player in state 0, 2 or 30 who touches it and presses 65568 is
     * turned toward it and placed 6 px outside its box; the child is released and the input
     * consumed. Without touch, the child is hidden with flag 128.
     */
    final boolean tryBump() {
        if (state == 1)
            return false;
        Entity player;
        if (overlaps((player = GameWorld.player).bounds, bounds)
                && (player.state == 0 || player.state == 2 || player.state == 30)
                && (onGround || holder != null)) {
            if (GameWorld.isKeyPressed(65568)) {
                if (player.x > x) {
                    player.facingLeft = true;
                    player.x = bounds[2] + 6;
                } else {
                    player.facingLeft = false;
                    player.x = bounds[0] - 6;
                }
                if (target != null)
                    removeChild();
                GameWorld.consumeInput();
                return true;
            }
        } else if (target != null)
            target.flags |= 128;
        return false;
    }

    /**
     * While animating it keeps the player out; at the end state 1 becomes 3 and state 2 becomes 0.
     */
    private void updateGate() {
        switch (state) {
            case 1:
            case 2:
            case 3:
                pushPlayer();
                if (finishFrame()) {
                    if (state == 2) {
                        setState(0);
                        return;
                    }
                    if (state == 1)
                        setState(3);
                }
                break;
        }
    }

    /**
     * State 3 deals damage until its animation ends and waits for frameCounter % paramG to equal
     * phase. State 1 then waits paramC + 1 ticks, state 2 deals damage through its animation, and
     * state 4 deals damage for paramB + 1 ticks before returning to 3. With paramD at 1 the same
     * cycle runs in states 5 higher.
     */
    private void updateHazard() {
        switch (state) {
            case 1:
            case 6:
                counter--;
                if (counter < 0)
                    setState(2);
                break;
            case 2:
            case 7:
                checkContactDamage();
                if (finishFrame()) {
                    counter = paramB;
                    setState(4);
                }
                break;
            case 3:
            case 8:
                if (!finishFrame())
                    checkContactDamage();
                if (GameWorld.frameCounter % paramG == phase) {
                    counter = paramC;
                    setState(1);
                }
                break;
            case 4:
            case 9:
                checkContactDamage();
                counter--;
                if (counter < 0)
                    setState(3);
                break;
        }
        if (paramD == 1 && state < 5)
            state += 5;
    }

    /**
     * Rebuilds the box and advances the shared counter. When more than 30 calls have passed since
     * the last hit and the hit box overlaps the player, it sends message 4.
     */
    private void checkContactDamage() {
        updateBounds();
        contactTicks++;
        Entity player = GameWorld.player;
        if (contactTicks > 30 && overlaps(hitBox, player.bounds)) {
            contactTicks = 0;
            player.handleMessage(4, 0, 0, this);
        }
    }
}
