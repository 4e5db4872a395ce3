/*
 * Draws gradient boxes, alpha-masked ellipses, slider and meter bars and a drifting dot effect,
 * keeps a priority-ordered ring of slots, runs up to nine particle emitters and steps the intro
 * screen. The gradient and ellipse helpers share fillBuffer as a 240 by 24 scratch band, and both
 * leave the clip on the full 240 by 320 screen. An emitter starts in allocateObject, which copies
 * its settings and registers it in the slot ring as kind 3. Each frame, updateObjects ages and
 * spawns its entries, and releaseSlots walks the ring from the head so that drawObjectQueue draws
 * them. deactivateObject or releaseObjects ends emitters; once none remain, every emitter array is
 * dropped and the next allocation rebuilds them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// Gradient, ellipse and bar drawing helpers, the particle effects, the slot table,
// the object queues and the intro screen.
final class GameContext extends Canvas implements Runnable, PlayerListener {

    static SpriteSheet mainFont;
    static SpriteSheet bannerPainter = null;
    static SpriteSheet overlaySprite = null;
    static SpriteSheet altSheet = null;
    /**
     * Only sheet 58 is read here, for emitter entries.
     */
    public static SpriteSheet[] sprites;
    private static Graphics graphics;
    static int phase = 2;

    public static long lastFrameTime;
    public static long elapsedTime;


    public static int cameraX2;
    public static int cameraY2;
    public static int cameraVelY;
    public static int loadStep;
    public static int centerX;
    public static int fadeAlpha;

    public static int cameraX;
    /**
     * Scales dot growth in drawParticles: the factor is 32 * fixedBias / -2048, so the default
     * -2048 gives 32 (an eighth of the progress per frame), and -1024 would give 16.
     */
    public static int fixedBias = -2048;


    public static int bonusPoints;
    public static int cameraCenterY;
    /**
     * Indexed by currentLevel, so currentLevel must stay within 0..10. An entry of 4 turns on the
     * dots, and it makes the intro's confirm key start play in place instead of calling
     * changeState.
     */
    static final int[] keyRowOffsets = {
        0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3
    };


    public static int currentLevel;

    public static int itemCount;
    public static boolean gameOver;
    public static boolean isMuted;
    public static byte flashTimer;
    public static int isPlayerBusy;
    static int cursorY = 0;
    static boolean initialized = false;
    static int gameMode = 0;
    static boolean soundOn = true;
    public static int fadeLevel;
    public static GameObject cursor;
    /**
     * Always read with the index masked by 255, so it needs at least 256 entries.
     */
    static int[] sinTable;
    /**
     * The intro draws entries 0 and 1 as its two sliding lines.
     */
    public static String[] dialogText = new String[15];
    static int introTimer;
    /**
     * One screen-wide band of 24 rows (240 * 24 = 5760). Each helper call rewrites it before
     * drawing, so no two drawings may be in progress at once.
     */
    static int[] fillBuffer = new int[5760];
    static int[] particleAngles;
    /**
     * Per-dot progress; below 256 it sets both the distance from the centre and the dot size.
     */
    static int[] particleAlphas;

    /**
     * Paints the box one 24-row band at a time: the colour is computed into fillBuffer and then
     * blitted. Direction 1 fades from top to bottom; any other value fades from left to right.
     */
    static final void drawGradientBox(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction) {
        // Splits both ARGB colours into channels, so that each channel is interpolated separately
        // and the alpha fades as well.
        int startA = startColor >> 24 & 0xff;
        int startR = startColor >> 16 & 0xff;
        int startG = startColor >> 8 & 0xff;
        int startB = startColor & 0xff;
        int endA = endColor >> 24 & 0xff;
        int endR = endColor >> 16 & 0xff;
        int endG = endColor >> 8 & 0xff;
        int endB = endColor & 0xff;
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;

        // Each band is always 240 pixels wide and 24 rows tall, so this clip keeps it from
        // painting outside the box.
        g.setClip(x, y, width, height);

        for (int row = y; row < y + height; row += 24) {
            if (direction == 1) {
                for (int line = 0; line < 24; line++) {
                    // The interpolation runs on the distance from the box top, for example startA
                    // 255, endA 0 and height 48 give 255 - 255 * 12 / 48 = 192 at row 12. Rows of
                    // the last band that lie past the box are hidden by the clip.
                    int alpha = startA - (startA - endA) * (line + row - y) / height;
                    int red = startR - (startR - endR) * (line + row - y) / height;
                    int green = startG - (startG - endG) * (line + row - y) / height;
                    int blue = startB - (startB - endB) * (line + row - y) / height;

                    for (int col = 0; col < 240; col++) {
                        fillBuffer[col + line * 240] = (alpha & 0xff) << 24
                                | (red & 0xff) << 16
                                | (green & 0xff) << 8
                                | blue & 0xff;
                    }
                }
            } else {
                // The colour depends only on the column here, so only row 0 is computed, and the
                // other rows are copies of it.
                for (int line = 0; line < 24
                        && (height <= 24 || row + 24 <= y + height || line <= row - y - height);
                        line++) {
                    if (line == 0) {
                        for (int col = 0; col < 240; col++) {
                            // The fade runs across width, and columns past width fall outside the
                            // clip.
                            int alpha = startA - (startA - endA) * col / width;
                            int red = startR - (startR - endR) * col / width;
                            int green = startG - (startG - endG) * col / width;
                            int blue = startB - (startB - endB) * col / width;

                            fillBuffer[col + line * 240] = (alpha & 0xff) << 24
                                    | (red & 0xff) << 16
                                    | (green & 0xff) << 8
                                    | blue & 0xff;
                        }
                    } else {
                        // Copies row 0 into this row, which costs less than recomputing 240
                        // colours.
                        System.arraycopy(fillBuffer, 0, fillBuffer, line * 240, 240);
                    }
                }
            }

            // With processAlpha true, the alpha bytes in the buffer blend the band over what is
            // already drawn.
            g.drawRGB(fillBuffer, 0, 240, x, row, 240, 24, true);
        }

        // Restores the full-screen clip, so later drawing is not confined to this box.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the bounding box with the colour inside the ellipse and leaves the outside
     * see-through. The colour needs a non-zero alpha byte, because drawRGB here honours alpha.
     */
    static final void drawClippedEllipse(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Guards the 240 by 24 buffer, so only boxes up to that size are fully filled.
                if (col < 240 && row < 24) {
                    int dx = col - width / 2;
                    int dy = row - height / 2;
                    int radiusX = width / 2;
                    int radiusY;
                    // Uses the integer form ry^2*dx^2 + rx^2*dy^2 <= rx^2*ry^2. For width 20 and
                    // height 10, col 0 of row 5 gives 2500 <= 2500 (inside), while col 0 of row 0
                    // gives 5000 (outside).
                    if ((radiusY = height / 2)
                            * radiusY * dx * dx
                            + radiusX * radiusX * dy * dy <= radiusX * radiusX * radiusY * radiusY) {
                        fillBuffer[col + row * 240] = color;
                    } else {
                        // 0x00FFFFFF has a zero alpha byte, so these pixels draw nothing.
                        fillBuffer[col + row * 240] = 16777215;
                    }
                }
            }
        }

        // Draws only width by height of the buffer, so rows and columns beyond 24 and 240 come
        // from stale buffer data.
        g.drawRGB(fillBuffer, 0, 240, x, y, width, height, true);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a white 5-pixel-thick outline centred on (x, y) and a red fill proportional to value.
     */
    static final void drawSliderBar(Graphics g, int x, int y, int length, int value, int orientation) {
        g.setClip(0, 0, 240, 320);

        // Clamps the fill to fit inside the outline, for example length 40 with value 50 fills 39.
        if (value > length - 1) {
            value = length - 1;
        }

        // When vertical, the fill grows upward from the bottom edge at y + length / 2.
        if (orientation == 1) {
            g.setColor(16777215);
            g.drawRect(x, y - length / 2, 5, length);
            g.setColor(16711680);
            g.fillRect(x + 1, y + length / 2 - value, 4, value);
        } else {
            // When horizontal, the fill grows rightward from the left edge at x - length / 2.
            g.setColor(16777215);
            g.drawRect(x - length / 2, y, length, 5);
            g.setColor(16711680);
            g.fillRect(x - length / 2 + 1, y + 1, value, 4);
        }
    }

    /**
     * Draws a 2 * width bar centred on x, with a colour ramp and a marker at x + value / 10.
     */
    static final void drawMeterBar(Graphics g, int x, int y, int width, int value) {
        g.setColor(5570570);
        g.fillRect(x - width - 1, y - 1, width * 2 + 2, 9);

        // Each step paints a rectangle 2 pixels narrower on both sides than the one before, so the
        // ramp runs from the outer edges towards the centre, which gets the final colour.
        for (int step = 0; step < width; step++) {
            g.setColor(
                    (236 + 19 * step / width << 16)
                    + (21 + 225 * step / width << 8)
                    + (0 + 243 * step / width));
            g.fillRect(x - width + step, y, width * 2 - step * 2, 7);
        }

        g.setColor(5582336);
        // The marker is three nested rectangles, for example value 100 puts its 1-pixel core 10
        // pixels right of x, and a negative value puts it left of x.
        g.fillRect(x + value / 10 - 2, y - 3, 5, 13);
        g.setColor(16777098);
        g.fillRect(x + value / 10 - 1, y - 2, 3, 11);
        g.setColor(16777215);
        g.fillRect(x + value / 10 - 0, y - 1, 1, 9);
    }

    /**
     * Sets up ten dots, only on levels whose keyRowOffsets entry is 4. It must run before
     * drawParticles on such a level, because the arrays start out null.
     */
    static final void initParticles() {
        if (keyRowOffsets[currentLevel] != 4) {
            return;
        }

        particleAngles = new int[10];
        particleAlphas = new int[10];

        for (int i = 0; i < 10; i++) {
            // Angles are in 256ths of a turn, so the ten dots start 25 steps apart.
            particleAngles[i] = i * 25;
            particleAlphas[i] = randomRange(20, 256);
        }
    }

    /**
     * Moves each dot outward from (offsetX, offsetY) along its fixed angle and draws it as a white
     * square.
     */
    static final void drawParticles(int offsetX, int offsetY) {
        if (keyRowOffsets[currentLevel] != 4) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);

        for (int i = 0; i < 10; i++) {
            // Growth is proportional to the progress, for example with the default fixedBias the
            // factor is 32, so progress 64 grows by 64 * 32 >> 8 = 8 to 72.
            int step = particleAlphas[i] * (32 * fixedBias / -2048) >> 8;

            particleAlphas[i] += step;
            // A dot that reaches 256 restarts nearer the centre.
            if (particleAlphas[i] >= 256) {
                particleAlphas[i] = randomRange(20, 128);
            }

            // Maps progress 0..255 to a distance of 0..139 pixels.
            int radius = particleAlphas[i] * 140 >> 8;
            int angle = particleAngles[i];
            // The two lookups are a quarter of the 256-step table apart, giving the x and y parts,
            // and y is negated so that screen y grows downward.
            int px = (sinTable[angle & 255] * radius >> 8) + offsetX;
            int py = -(sinTable[64 - angle & 255] * radius >> 8) + offsetY;
            int size;
            // Gives 1 to 3 pixels as the dot moves out.
            if ((size = particleAlphas[i] / 64) < 1) {
                size = 1;
            }

            graphics.fillRect(px, py, size, size);
        }
    }

    /**
     * After this call, drawParticles must not run on a level whose keyRowOffsets entry is 4 until
     * initParticles has run again.
     */
    static final void clearParticles() {
        particleAngles = null;
        particleAlphas = null;
    }

    // Slot table: 40 entries of two ints each. The first int packs kind, priority and value
    // (-1 marks a free slot); the second packs the next and previous links of a ring kept
    // sorted by priority.
    public static int[] slotTable;
    /**
     * Number of occupied slots.
     */
    public static int slotCount;
    /**
     * First slot of the ring, or -1 when the ring is empty.
     */
    public static int headSlot;
    /**
     * Last slot of the ring, whose prev link wraps back to the head.
     */
    public static int tailSlot;

    /**
     * Marks all 40 slots free and empties the ring. Only the first int of each slot is reset; the
     * link ints are rewritten on insertion.
     */
    private static void initSlotTable() {

        if (slotTable == null) {
            slotTable = new int[80];
        }


        for (int i = 0; i < 40; i++) {
            slotTable[i << 1] = -1;
        }

        slotCount = 0;
        headSlot = -1;
        tailSlot = -1;
    }


    // Bits 0-3 kind, bits 4-11 priority, bits 12-31 value.
    private static int packSlot(int kind, int priority, int value) {
        // Example: kind 3, priority 10 and value 2 pack to 3 | 160 | 8192 = 8355.
        return (kind & 15) << 0 | (priority & 255) << 4 | (value & 1048575) << 12;
    }

    private static int getSlotPriority(int slot) {
        return slotTable[slot << 1] >> 4 & 255;
    }

    private static int getSlotValue(int slot) {
        // The value field is 20 bits wide, so values above 1048575 are truncated.
        return slotTable[slot << 1] >> 12 & 1048575;
    }

    private static int getSlotNext(int slot) {
        return slotTable[(slot << 1) + 1] >> 0 & 65535;
    }

    /**
     * The prev half is read first, so that overwriting the int keeps it.
     */
    private static void setSlotNext(int slot, int next) {
        int prev = getSlotPrev(slot);
        slotTable[(slot << 1) + 1] = (next & 65535) << 0 | (prev & 65535) << 16;
    }

    private static int getSlotPrev(int slot) {
        return slotTable[(slot << 1) + 1] >> 16 & 65535;
    }

    private static void setSlotPrev(int slot, int prev) {
        int next = getSlotNext(slot);
        slotTable[(slot << 1) + 1] = (next & 65535) << 0 | (prev & 65535) << 16;
    }

    /**
     * Stores the packed entry in the lowest free slot and links it into the ring. Following prev
     * links from the head visits entries in ascending priority. It returns the slot index, which
     * the caller keeps as a handle for removal.
     */
    public static final int insertSlot(int kind, int priority, int value) {
        int packed = packSlot(kind, priority, value);
        int slot;
        for (slot = 0; slot < 40 && slotTable[slot << 1] != -1; slot++) {
        }

        int cur = headSlot;
        slotTable[slot << 1] = packed;

        // Walks from the head along prev links and stops at the first entry whose priority is at
        // least the new one.
        do {
            // With an empty ring, the new slot becomes head and tail and links to itself.
            if (cur == -1) {
                tailSlot = slot;
                headSlot = slot;
                setSlotNext(slot, slot);
                setSlotPrev(slot, slot);
                break;
            }

            // The new slot goes just before cur, so among equal priorities the newest comes first.
            // For example, priorities 5 then 9 with 7 inserted give 5, 7, 9.
            if (getSlotPriority(cur) >= priority) {
                if (cur == headSlot) {
                    setSlotNext(cur, slot);
                    setSlotPrev(slot, cur);
                    headSlot = slot;
                    setSlotPrev(tailSlot, headSlot);
                } else {
                    setSlotNext(slot, getSlotNext(cur));
                    setSlotPrev(getSlotNext(cur), slot);
                    setSlotPrev(slot, cur);
                    setSlotNext(cur, slot);
                }
                break;
            }

            // Every entry has a lower priority than the new one, so it is appended after the tail,
            // and its prev wraps to the head.
            if (cur == tailSlot) {
                setSlotPrev(cur, slot);
                setSlotNext(slot, cur);
                setSlotPrev(slot, headSlot);
                setSlotNext(headSlot, slot);
                tailSlot = slot;
                break;
            }
        } while ((cur = getSlotPrev(cur)) != headSlot);

        ++slotCount;
        return slot;
    }

    /**
     * Removes only when both the kind and the value still match. A handle whose slot has since
     * been reused by another owner therefore leaves that slot untouched.
     */
    public static final void removeSlotIfMatch(int value, int kind, int slot) {
        if ((slotTable[slot << 1] >> 0 & 15) == kind && (slotTable[slot << 1] >> 12 & 1048575) == value) {
            removeSlot(slot);
            return;
        }
    }

    /**
     * Unlinks the slot, moves the head or the tail past it where needed, and marks it free.
     */
    private static void removeSlot(int slot) {
        if (slot == headSlot) {
            if (headSlot == tailSlot) {
                slotTable[slot << 1] = -1;
                --slotCount;
                headSlot = -1;
                tailSlot = -1;
                return;
            }

            // The entry after the head, which is reached through prev, becomes the new head, and
            // the tail's wrap link is moved onto it.
            setSlotNext(getSlotPrev(slot), tailSlot);
            setSlotPrev(tailSlot, getSlotPrev(slot));
            headSlot = getSlotPrev(slot);
            slotTable[slot << 1] = -1;
            --slotCount;
        } else if (slot == tailSlot) {
            // The entry before the tail, which is reached through next, becomes the new tail.
            setSlotPrev(getSlotNext(slot), getSlotPrev(slot));
            setSlotNext(getSlotPrev(slot), getSlotNext(slot));
            tailSlot = getSlotNext(slot);
            slotTable[slot << 1] = -1;
            --slotCount;
        } else {
            setSlotPrev(getSlotNext(slot), getSlotPrev(slot));
            setSlotNext(getSlotPrev(slot), getSlotNext(slot));
            slotTable[slot << 1] = -1;
            --slotCount;
        }
    }

    // Walks the slot ring from the head and draws the object queue of each slot.
    static final void releaseSlots() {
        int cur = headSlot;
        int slotValue;
        if (headSlot >= 0) {
            do {
                // For kind 3 entries, the value is the emitter index that allocateObject stored.
                drawObjectQueue(slotValue = getSlotValue(cur));
            } while ((cur = getSlotPrev(cur)) != headSlot);
        }
    }

    /**
     * Per emitter: 25 settings ints, where [15] equal to -1 marks a free emitter and [24] is the
     * frame counter (Integer.MIN_VALUE means draining).
     */
    private static int[][] objectStates = (int[][]) null;
    /**
     * Per emitter: the min x, min screen y, max x and max screen y of its live entries, recomputed
     * on each update.
     */
    private static int[][] objectBounds = (int[][]) null;
    /**
     * Per emitter: a 40-entry ring of particles, each with 10 ints.
     */
    private static int[][][] objectQueues = (int[][][]) null;
    /**
     * Last written index of each ring, starting at -1, so that the first entry lands at 0.
     */
    private static int[] queueHeads = null;
    /**
     * The slot table handle of each emitter, used when it is removed.
     */
    private static int[] objectHandles = null;
    private static int randomSeed;

    /**
     * Claims the first free of nine emitters, copies 25 settings from values and registers the
     * emitter in the slot ring at the given priority. Returns the emitter index, or -1 when all
     * nine are busy.
     */
    static final int allocateObject(int[] values, int priority) {

        // The arrays are built lazily, and they are rebuilt after releaseObjects or after the last
        // emitter is freed.
        if (objectStates == null) {
            objectStates = new int[9][25];
            objectBounds = new int[9][4];

            for (int i = 0; i < 9; i++) {
                objectStates[i][15] = -1;

                for (int j = 0; j < 4; j++) {
                    objectBounds[i][j] = 0;
                }
            }

            objectQueues = new int[9][][];
            queueHeads = new int[9];

            for (int i = 0; i < 9; i++) {
                queueHeads[i] = -1;
            }

            objectHandles = new int[9];
        }

        int slot = -1;


        for (int i = 0; i < 9; i++) {
            if (objectStates[i][15] == -1) {
                slot = i;
                break;
            }
        }

        if (slot == -1) {
            return slot;
        }


        // Each allocation gets a fresh queue with every entry free, marked by a life of -1.
        objectQueues[slot] = new int[40][10];

        for (int i = 0; i < 40; i++) {
            objectQueues[slot][i][6] = -1;
        }


        int[] state = objectStates[slot];

        for (int i = 0; i < 25; i++) {
            // values[15] is both the minimum particle life and the in-use marker, so it must not
            // be -1, or the emitter would count as free.
            state[i] = values[i];
        }

        // Starts the frame counter for the rate that is packed next. A rate of 30 packs to 1 per
        // frame plus one extra every 24 / 6 = 4 frames, and a rate of 8 packs to 0 plus one every
        // 3 frames. Any multiple of 24, including 0, makes 24 / (rate % 24) divide by zero and
        // throws ArithmeticException.
        state[24] = 1;

        for (int i = 0; i < 4; i++) {
            objectBounds[slot][i] = 0;
        }

        // High half: entries per frame; low half: period of one extra entry.
        state[23] = state[23] / 24 << 16 | 24 / (state[23] % 24) & 65535;
        // Kind 3 tags emitter entries, and their value is the emitter index.
        objectHandles[slot] = insertSlot(3, priority, slot);
        return slot;
    }

    /**
     * Removes every live emitter from the slot ring, then drops all emitter arrays, so the next
     * allocateObject starts from scratch.
     */
    static final void releaseObjects() {
        if (objectStates == null) {
            return;
        }

        for (int i = 0; i < 9; i++) {
            if (objectStates[i][15] != -1) {
                removeSlotIfMatch(i, 3, objectHandles[i]);
            }
        }

        queueHeads = null;
        objectQueues = (int[][][]) null;
        objectStates = (int[][]) null;
        objectBounds = (int[][]) null;
        objectHandles = null;
    }

    /**
     * With flag true, the emitter only stops spawning, and updateObjects frees it once its queue
     * has emptied. With flag false, it is freed at once, together with its queue.
     */
    static final void deactivateObject(int index, boolean flag) {
        int[] state = objectStates[index];

        if (flag) {
            state[24] = Integer.MIN_VALUE;
            return;
        }

        // Marks the emitter free before the scan below, so that it does not count itself.
        state[15] = -1;
        removeSlotIfMatch(index, 3, objectHandles[index]);

        boolean anyActive = false;

        for (int i = 0; i < 9; i++) {
            if (objectStates[i][15] != -1) {
                anyActive = true;
                break;
            }
        }

        // Drops all arrays once no emitter is left, which is why callers must check objectQueues
        // for null afterwards.
        if (anyActive) {
            objectQueues[index] = (int[][]) null;
        } else {
            queueHeads = null;
            objectQueues = (int[][][]) null;
            objectStates = (int[][]) null;
            objectBounds = (int[][]) null;
            objectHandles = null;
        }
    }

    /**
     * Moves the spawn point only, and entries already in the queue keep moving on their own.
     */
    static final void setObjectPosition(int index, int x, int y) {
        int[] state;
        (state = objectStates[index])[0] = x;
        state[1] = y;
    }

    /**
     * Writes a particle into the emitter's 40-entry ring, overwriting the oldest entry once the
     * ring is full.
     */
    private static void enqueueObjectFrame(int x, int y, int z, int vx, int vy, int vz, int life, int gravity, int drag, int index) {
        ++queueHeads[index];

        if (queueHeads[index] >= 40) {
            queueHeads[index] = 0;
        }

        int[] entry;
        (entry = objectQueues[index][queueHeads[index]])[0] = x;
        entry[1] = y;
        entry[2] = z;
        entry[3] = vx;
        entry[4] = vy;
        entry[5] = vz;
        entry[6] = life;
        entry[7] = 0;
        entry[8] = gravity;
        entry[9] = drag;
    }

    /**
     * Advances every live particle by one frame and recomputes each emitter's bounds. It frees
     * draining emitters that have emptied, and then spawns new particles for active emitters.
     */
    private static void updateObjects() {
        int i;
        int[] entry;

        int screenY;
        if (objectQueues != null) {
            for (int index = 0; index < 9; index++) {
                if (objectQueues[index] != null) {
                    int activeCount = 0;
                    int[] bounds = objectBounds[index];
                    // The bounds start at the opposite extremes, so an emitter with no live
                    // entries keeps MAX_VALUE and MIN_VALUE here.
                    bounds[1] = Integer.MAX_VALUE;
                    bounds[0] = Integer.MAX_VALUE;
                    bounds[3] = Integer.MIN_VALUE;
                    bounds[2] = Integer.MIN_VALUE;

                    for (i = 0; i < 40; i++) {
                        // An entry with life 0 still moves one more frame before dropping to -1,
                        // so a life of L gives L + 1 frames.
                        if ((entry = objectQueues[index][i])[6] >= 0) {
                            ++activeCount;
                            --entry[6];
                            ++entry[7];
                            // Velocities are fixed point with 8 fractional bits, for example vx
                            // 384 moves 1 pixel per frame, because the fraction is dropped on each
                            // step.
                            entry[0] += entry[3] >> 8;
                            entry[1] += entry[4] >> 8;
                            entry[2] += entry[5] >> 8;
                            // Gravity lowers the upward speed on every frame.
                            entry[5] -= entry[8];
                            // Drag pulls x speed towards zero without crossing it, for example vx
                            // 100 with drag 30 becomes 70, 40, 10 and then 0. The y and z speeds
                            // are not dragged.
                            if (entry[9] != 0) {
                                entry[3] = entry[3] > 0 ? (entry[9] >= entry[3] ? 0 : entry[3] - entry[9])
                                        : (entry[3] < 0 ? (-entry[9] <= entry[3] ? 0 : entry[3] + entry[9]) : 0);
                            }

                            // Height lifts the particle up the screen, so the bounds use y - z.
                            screenY = entry[1] - entry[2];
                            if (bounds[0] > entry[0]) {
                                bounds[0] = entry[0];
                            }

                            if (bounds[1] > screenY) {
                                bounds[1] = screenY;
                            }

                            if (bounds[2] < entry[0]) {
                                bounds[2] = entry[0];
                            }

                            if (bounds[3] < screenY) {
                                bounds[3] = screenY;
                            }
                        }
                    }

                    // A draining emitter with nothing left alive is freed here.
                    if (activeCount == 0 && objectStates[index][24] == Integer.MIN_VALUE) {
                        deactivateObject(index, false);
                        // Freeing the last emitter drops all arrays, so the loop cannot continue.
                        if (objectQueues == null) {
                            return;
                        }
                    }
                }
            }
        }

        if (objectStates == null) {
            return;
        }

        int[] state;
        for (int index = 0; index < 9; index++) {
            // Draining emitters stop spawning, while their queues still age above.
            if ((state = objectStates[index])[15] != -1 && state[24] != Integer.MIN_VALUE) {
                int count = state[23] >> 16 & 65535;
                short extraPeriod;
                // A positive period adds one particle whenever the counter reaches it. A negative
                // period adds one on every frame except when the counter reaches its size, which
                // resets the counter.
                if ((extraPeriod = (short) (state[23] & 65535)) < 0) {
                    if (state[24] >= -extraPeriod) {
                        state[24] = 0;
                    } else {
                        ++count;
                    }
                } else if (extraPeriod > 0 && state[24] >= extraPeriod) {
                    ++count;
                    state[24] = 0;
                }

                ++state[24];


                for (i = 0; i < count; i++) {
                    // Each (min, max) settings pair yields min + nextRandom(max - min + 1), so a
                    // value falls in [min, max]. For example, [9] = -256 and [10] = 256 give vx
                    // from -256 to 256, which is up to 1 pixel per frame.
                    enqueueObjectFrame(state[0], state[1], state[2] + state[7]
                            + nextRandom(state[8] - state[7] + 1), state[9] + nextRandom(state[10] - state[9] + 1), state[11] + nextRandom(state[12] - state[11] + 1), state[13]
                            + nextRandom(state[14] - state[13] + 1), state[15] + nextRandom(state[16] - state[15] + 1), state[17] + nextRandom(state[18] - state[17] + 1), state[19], index);
                }
            }
        }
    }

    /**
     * Draws the live particles of one emitter relative to the camera, using sprite sheet 58.
     */
    static final void drawObjectQueue(int index) {
        if (objectQueues == null) {
            return;
        } else {
            int[][] queue;
            if ((queue = objectQueues[index]) == null) {
                return;
            } else {
                int[] state = objectStates[index];


                for (int i = 0; i < 40; i++) {
                    int x;
                    int y;
                    int[] entry;
                    if ((entry = objectQueues[index][i])[6] >= 0) {
                        // Converts world coordinates to screen coordinates with cameraX2 and
                        // cameraY2, and raises y by the particle's height.
                        x = entry[0] - cameraX2;
                        y = entry[1] - entry[2] - cameraY2;
                        // Setting [22] = -1 skips the fixed underlay frame.
                        if (state[22] != -1) {
                            sprites[58].drawAnimFrame(graphics, state[22], x, y, 0, 0, 0);
                        }

                        // The age, taken modulo the frame count, loops animation [21] over the
                        // particle's life.
                        sprites[58].drawAnimPiece(graphics, state[21], entry[7] % sprites[58].getAnimFrameCount(state[21]), x, y, 0, 0, 0);
                    }
                }


            }
        }
    }

    // Linear congruential generator; returns a value in [0, range).
    public static final int nextRandom(int range) {
        // A range of 0 returns 0 and leaves the seed unchanged.
        if (range != 0) {
            // The product can exceed int range and wrap, so the seed can turn negative.
            randomSeed = (randomSeed * 59051 + 177149) % 14348907;
            // Folds the sign so the result is never negative; a negative range yields [0, -range).
            if ((range = randomSeed % range) < 0) {
                range = -range;
            }
        }

        return range;
    }

    /**
     * Advances the intro by one frame per call: a white flash, the title sliding in from the left,
     * then the second line sliding in from the right. After that, it waits for the confirm key.
     */
    private static void updateIntro() {
        fadeLevel = 70;
        int titleX = -120;
        int subtitleX = 360;
        // During the first 8 calls, the band is filled white on every other call (timer values 2,
        // 4, 6 and 8), which makes it flash.
        if (introTimer < 8) {
            ++introTimer;
            if (introTimer % 2 < 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 70, 240, 180);
            }
        } else if (introTimer < 14) {
            ++introTimer;
            // Timer values 9 to 14 give x = -80, -40, 0, 40, 80 and 120, so the title stops
            // centred on the 240-pixel screen.
            titleX = -120 + (introTimer - 8) * 40;
        } else if (introTimer < 20) {
            titleX = 120;
            ++introTimer;
            // Timer values 15 to 20 move the line from 320 down to 120 in 40-pixel steps.
            subtitleX = 360 - (introTimer - 14) * 40;
        } else {
            subtitleX = 120;
            titleX = 120;
        }

        mainFont.drawTextRight(graphics, dialogText[0], titleX, 35, 3);
        mainFont.drawTextRight(graphics, dialogText[1], subtitleX, 285, 3);
        graphics.setColor(0);
        // Clears the bottom 24 rows before showMessage draws.
        graphics.fillRect(0, 296, 240, 24);
        showMessage(getString(0, 2), "", false);
        if (wasKeyPressed(131072)) {
            // Levels whose keyRowOffsets entry is not 4 leave the intro through changeState(8).
            // The others start at once by clearing the fade and activating the cursor.
            if (keyRowOffsets[currentLevel] != 4) {
                fadeLevel = 35;
                changeState(8);
                return;
            }

            fadeLevel = 0;
            isPlayerBusy = 2;
            cursor.activate();
            // Clears the pending input so the same key press is not handled again.
            clearInput();
        }
    }

}
