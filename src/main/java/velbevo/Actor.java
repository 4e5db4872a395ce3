/*
 * Base for animated game objects. load reads a sprite's animation sequences from GameScreen's
 * resource stream, update steps the current frame, and draw blits that frame's rectangle from an
 * image, mirrored when the actor faces left. Each frame also carries a displacement that move
 * applies through level and gate collision tests, so the animation itself drives motion. posX and
 * posY mark the bottom edge of the frame box, and the per-frame anchor, width and height place the
 * box around that point. Subclasses override update, die, onFall and onMove; the hooks here are
 * empty.
 */
package velbevo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

public class Actor {

    /**
     * Every check compares against this value, so any other direction counts as facing left; Guard
     * stores DirectGraphics.FLIP_HORIZONTAL for that.
     */
    static final int DIRECTION_RIGHT = 0;

    /**
     * Filled by load, or shared with another actor by copyFrom; setSequence points currentSequence
     * at one entry.
     */
    FrameSet[] sequences;
    int sequenceCount;
    /**
     * Read from the resource. draw skips the actor unless this equals the caller's filter, and
     * Hazard rewrites it on each tick.
     */
    byte side;

    Image image;

    FrameSet currentSequence;

    /**
     * Index into the current sequence's per-frame arrays; frameTick counts ticks spent on that
     * frame.
     */
    int frameIndex;
    int frameTick;
    int direction;
    /**
     * While true, update and draw return at once.
     */
    boolean halted;

    int posX;
    int posY;

    boolean collidable;
    boolean falling;
    int state;
    int previousState;

    int health;

    /**
     * Width against which a frame's source x is mirrored when facing left. It is 100 unless a
     * subclass changes it.
     */
    int width;

    boolean dead;

    public Actor()
    {
        this.dead = false;
        this.width = 100;
        this.sequences = null;
        this.halted = false;
    }

    void unload()
    {
        this.sequences = null;
        this.image = null;
        this.currentSequence = null;
        this.currentSequence = null;
        System.gc();
    }

    void onStep()
    {
    }

    void onFall()
    {
    }

    void onMove()
    {
    }

    void die()
    {
    }

    boolean canMove()
    {
        return true;
    }

    void disableCollision()
    {
        this.collidable = false;
    }

    void stopFalling()
    {
        this.falling = false;
    }

    void enableCollision()
    {
        this.collidable = true;
    }

    void startFalling()
    {
        this.falling = true;
    }

    /**
     * After the skipBlock call the stream is read as: side as an unsigned byte, the sequence count
     * as a little-endian short, then for each sequence a loop byte (1 means looping) and a frame
     * count. Each frame follows as seven little-endian shorts and one unsigned byte for the
     * anchor. When the third argument is true the resource is opened first; otherwise reading
     * continues from GameScreen's current position.
     */
    void load(String resource, boolean preOpened, boolean releasePrevious)
    {
        if (releasePrevious == true) {
            GameScreen.openResource(resource);
        }
        byte[] header = new byte[1];
        GameScreen.skipBlock(header);
        this.side = (byte)GameScreen.readUnsignedByte();
        this.sequenceCount = GameScreen.readLittleEndianShort();
        this.sequences = new FrameSet[this.sequenceCount];

        for (int i = 0; i < this.sequenceCount; i++) {
            this.sequences[i] = new FrameSet();

            byte loopFlag = (byte)GameScreen.readUnsignedByte();
            if (loopFlag == 1) {
                this.sequences[i].looping = true;
            }
            else {
                this.sequences[i].looping = false;
            }
            this.sequences[i].frameCount = GameScreen.readLittleEndianShort();

            this.sequences[i].xCoords = new short[this.sequences[i].frameCount];
            this.sequences[i].yCoords = new short[this.sequences[i].frameCount];
            this.sequences[i].widths = new short[this.sequences[i].frameCount];
            this.sequences[i].heights = new short[this.sequences[i].frameCount];
            this.sequences[i].flipFlags = new short[this.sequences[i].frameCount];
            this.sequences[i].lengths = new short[this.sequences[i].frameCount];
            this.sequences[i].delays = new short[this.sequences[i].frameCount];
            this.sequences[i].anchors = new short[this.sequences[i].frameCount];

            for (int frameIdx = 0; frameIdx < this.sequences[i].frameCount; frameIdx++)
            {
                // The short casts turn stored values of 32768 and above into negatives.
                this.sequences[i].xCoords[frameIdx] = (short)GameScreen.readLittleEndianShort();
                this.sequences[i].yCoords[frameIdx] = (short)GameScreen.readLittleEndianShort();
                this.sequences[i].widths[frameIdx] = (short)GameScreen.readLittleEndianShort();
                this.sequences[i].heights[frameIdx] = (short)GameScreen.readLittleEndianShort();
                this.sequences[i].flipFlags[frameIdx] = (short)GameScreen.readLittleEndianShort();
                this.sequences[i].lengths[frameIdx] = (short)GameScreen.readLittleEndianShort();
                this.sequences[i].delays[frameIdx] = (short)GameScreen.readLittleEndianShort();
                this.sequences[i].anchors[frameIdx] = (short)GameScreen.readUnsignedByte();
            }
        }
    }

    /**
     * dx is relative to facing, with positive meaning forward, so it is negated for a left-facing
     * actor before any test. For a collidable actor, the leading edge of the frame box is probed
     * at checkX + dx. A solid pixel there shrinks dx toward zero; otherwise each gate in the
     * actor's row can cut it short. dy is applied unchecked.
     */
    void move(int dx, int dy)
    {
        if (this.direction != DIRECTION_RIGHT) {
            dx = -dx;
        }
        int desiredDx = dx;
        // For a right-facing actor the box runs rightward from posX - anchor; for a left-facing
        // one it is mirrored. Either way startX is the back edge.
        int anchorX = this.direction == DIRECTION_RIGHT ? -this.currentSequence.anchors[this.frameIndex] : this.currentSequence.anchors[this.frameIndex];
        int startX = this.posX + anchorX;
        if (this.collidable)
        {
            int checkX;
            if (this.direction == DIRECTION_RIGHT)
            {
                if (dx > 0)
                {
                    // Example: posX 100, anchor 10, width 20, facing right, dx 5. startX is 90 and
                    // checkX is 110, so the probe is at x 115.
                    checkX = startX + this.currentSequence.widths[this.frameIndex];
                }
                else
                {
                    checkX = startX;
                }
            }
            else if (dx < 0)
            {
                checkX = startX - this.currentSequence.widths[this.frameIndex];
            }
            else
            {
                checkX = startX;
            }
            // Only the target column at posY is tested, not the pixels in between.
            if (GameScreen.level.collisionAt(checkX + dx, this.posY, false) != -1)
            {
                if (dx > 0)
                {
                    // Backs off one pixel at a time. If every pixel stays solid, dx reaches 0 and
                    // the actor does not move horizontally.
                    while ((dx > 0) && GameScreen.level.collisionAt(checkX + dx, this.posY, false) != -1) {
                        dx--;
                    }
                }
                else
                {
                    while ((dx < 0) && GameScreen.level.collisionAt(checkX + dx, this.posY, false) != -1) {
                        dx++;
                    }
                }
            }
            else
            {
                int guardCount = GameScreen.level.gateCount;
                for (int i = 0; i < guardCount; i++)
                {
                    Actor guard = GameScreen.level.gates[i];
                    // A gate can block only while its current frame's xCoords is at most 24 and
                    // the actor's y lies strictly between gate.posY - 8 and gate.posY + 3.
                    if ((guard.currentSequence.xCoords[guard.frameIndex] <= 24) && (this.posY > guard.posY - 8) && (this.posY < guard.posY + 3))
                    {
                        boolean hit = false;
                        int step = dx > 0 ? 1 : -1;
                        int px;
                        // Scans from checkX toward checkX + dx, excluding the target pixel; with
                        // dx 0 the loop does not run.
                        for (px = checkX; px != checkX + dx; px += step) {
                            if ((px >= guard.posX - 4) && (px < guard.posX + 8))
                            {
                                hit = true;
                                break;
                            }
                        }
                        if (hit)
                        {
                            // Stops one pixel before the first blocked pixel. Example: checkX 110,
                            // dx 5 and a gate at posX 116 block from 112, so dx becomes 112 - 1 -
                            // 110 = 1. Only the first blocking gate in the list applies.
                            dx = px - step - checkX;
                            break;
                        }
                    }
                }
            }
        }
        this.posX += dx;
        this.posY += dy;
        // onMove fires only when a wall or gate cut the requested move.
        if (desiredDx != dx) {
            onMove();
        }
    }

    /**
     * Entering a frame applies its displacement once straight away, with lengths as dx and delays
     * as dy, through move's collision tests.
     */
    void setFrame(int index)
    {
        this.frameIndex = index;
        move(this.currentSequence.lengths[index], this.currentSequence.delays[index]);
    }

    /**
     * Passing -1 as the sequence changes state but keeps the current animation. previousState
     * receives the old state even when it equals the new one.
     */
    void setState(int newState, int newSequence)
    {
        previousState = this.state;
        this.state = newState;
        if (newSequence != -1) {
            setSequence(newSequence);
        }
    }

    /**
     * Runs the same probes as move without moving or shrinking dx. It returns false if the target
     * pixel is solid or a gate lies in the path. The gate span here is [posX-3, posX+7), one pixel
     * narrower on each side than move's [posX-4, posX+8). A non-collidable actor is always clear.
     */
    boolean isClear(int dx, int dy)
    {
        if (this.direction != DIRECTION_RIGHT) {
            dx = -dx;
        }
        int anchorX = this.direction == DIRECTION_RIGHT ? -this.currentSequence.anchors[this.frameIndex] : this.currentSequence.anchors[this.frameIndex];
        int startX = this.posX + anchorX;
        if (this.collidable)
        {
            int checkX;
            if (this.direction == DIRECTION_RIGHT)
            {
                if (dx > 0)
                {
                    checkX = startX + this.currentSequence.widths[this.frameIndex];
                }
                else
                {
                    checkX = startX;
                }
            }
            else if (dx < 0)
            {
                checkX = startX - this.currentSequence.widths[this.frameIndex];
            }
            else
            {
                checkX = startX;
            }
            if (GameScreen.level.collisionAt(checkX + dx, this.posY, false) == -1)
            {
                int guardCount = GameScreen.level.gateCount;
                for (int i = 0; i < guardCount; i++)
                {
                    Actor guard = GameScreen.level.gates[i];
                    if ((guard.currentSequence.xCoords[guard.frameIndex] <= 24) && (this.posY > guard.posY - 8) && (this.posY < guard.posY + 3))
                    {
                        int step = dx > 0 ? 1 : -1;
                        int px;
                        for (px = checkX; px != checkX + dx; px += step) {
                            if ((px >= guard.posX - 3) && (px < guard.posX + 7)) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the frame's screen box the way draw does and reports whether it lies wholly outside a
     * 176 by 208 area starting at the scroll origin. A box that is partly visible counts as in
     * view.
     */
    boolean isOutOfView()
    {
        int relX = this.posX - GameScreen.level.scrollX;
        int relY = this.posY - GameScreen.level.scrollY;
        int left;
        if (this.direction == DIRECTION_RIGHT)
        {
            left = relX - this.currentSequence.anchors[this.frameIndex];
        }
        else
        {
            // Mirrors the anchor, so a left-facing box spans from relX - (width - 1 - anchor) to
            // relX + anchor.
            left = relX - (this.currentSequence.widths[this.frameIndex] - 1 - this.currentSequence.anchors[this.frameIndex]);
        }
        // posY is the bottom edge, so the top sits one frame height above it.
        int top = relY - this.currentSequence.heights[this.frameIndex];
        
        return left >= 176
				|| top >= 208
				|| left + this.currentSequence.widths[this.frameIndex] < 0
				|| top + this.currentSequence.heights[this.frameIndex] < 0;
		
    }

    void update()
    {
        if (this.halted == true) {return;}

        // Tests only the pixel directly under posX. onFall fires on every tick this stays open
        // until a subclass clears falling.
        if (this.falling)
        {
            int floor = GameScreen.level.collisionAt(this.posX, this.posY + 1, true);
            if (floor == -1) {
                onFall();
            }
        }
        if (this.currentSequence == null) {return;}
        // The frame's flipFlags entry acts as its length in ticks; 0 freezes the animation on this
        // frame.
        if (this.currentSequence.flipFlags[this.frameIndex] == 0) {
            return;
        }
        // Example with an entry of 3: ticks 1 and 2 repeat the frame's displacement, and tick 3
        // enters the next frame, whose setFrame applies its own. Each frame therefore moves the
        // actor three times.
        this.frameTick += 1;
        // When the last frame of a non-looping sequence expires, no branch applies: the frame is
        // held, frameTick keeps growing and isAnimationEnd turns true.
        if (this.frameTick < this.currentSequence.flipFlags[this.frameIndex]) {
            move(this.currentSequence.lengths[this.frameIndex], this.currentSequence.delays[this.frameIndex]);
        }
        else if (this.frameIndex < this.currentSequence.frameCount - 1) {
            this.frameTick = 0;
            setFrame(++this.frameIndex);
        }
        else if (this.currentSequence.looping == true) {
            this.frameTick = 0;
            setFrame(0);
        }
    }

    /**
     * Takes the source's sequence arrays and image by reference instead of reading the resource
     * again. Position, state and frame are not taken over. setSequence(0) then enters frame 0,
     * which already applies that frame's displacement.
     */
    void copyFrom(Actor source)
    {
        this.sequences = source.sequences;
        this.sequenceCount = source.sequenceCount;
        this.side = source.side;
        this.image = source.image;
        setSequence(0);
    }

    /**
     * Clips to the frame's screen box and draws the whole image offset so the frame's source
     * rectangle lands inside it. When facing left, DirectGraphics flips the entire image, so the
     * source x is mirrored as width - x - frameWidth.
     */
    void draw(int sideFilter)
    {
        int flipFlag = this.direction == DIRECTION_RIGHT ? 0 : DirectGraphics.FLIP_HORIZONTAL;
        if (this.halted == true) {
            return;
        }
        // Guard and Trigger pass 0 here, so they appear only while their side is 0.
        if (this.side != sideFilter) {
            return;
        }
        int relX = this.posX - GameScreen.level.scrollX;
        int relY = this.posY - GameScreen.level.scrollY;
        int screenX;
        int offsetX;
        if (this.direction == DIRECTION_RIGHT)
        {
            screenX = relX - this.currentSequence.anchors[this.frameIndex];
            offsetX = this.currentSequence.xCoords[this.frameIndex];
        }
        else
        {
            screenX = relX - (this.currentSequence.widths[this.frameIndex] - 1 - this.currentSequence.anchors[this.frameIndex]);
            offsetX = this.width - this.currentSequence.xCoords[this.frameIndex] - this.currentSequence.widths[this.frameIndex];
        }
        int screenY = relY - this.currentSequence.heights[this.frameIndex];
        GameScreen.graphics.setClip(screenX, screenY, this.currentSequence.widths[this.frameIndex], this.currentSequence.heights[this.frameIndex]);
        GameScreen.directGraphics.drawImage(this.image, screenX - offsetX, screenY - this.currentSequence.yCoords[this.frameIndex], Graphics.TOP | Graphics.LEFT, flipFlag);
    }

    /**
     * Asking for the sequence already playing does nothing, so calling this on each tick does not
     * restart the animation. currentSequence must be set before setFrame, which reads it;
     * frameTick is reset afterwards.
     */
    void setSequence(int index)
    {
        FrameSet target = this.sequences[index];
        if (this.currentSequence == target) {return;}
        this.currentSequence = target;
        setFrame(0);
        this.frameTick = 0;
    }

    /**
     * True only on the last frame once frameTick has reached that frame's tick count. A looping
     * sequence is rewound by update on that same tick, so when checked after update it reports
     * false.
     */
    boolean isAnimationEnd()
    {
        if (this.currentSequence == null) {
            return false;
        }
        if (this.frameTick <= this.currentSequence.flipFlags[this.frameIndex] - 1) {
            return false;
        }
        if (this.frameIndex < this.currentSequence.frameCount - 1) {
            return false;
        }
        return true;
    }

    void activate()
    {
    }
}
