/*
 * Runs the whole game on a single full-screen Canvas. The run thread calls repaint about every 66
 * ms, and paint dispatches on the static state code to one screen routine, which both draws and
 * reads input. changeState switches screens and picks sounds and the menu kind. The same class
 * also holds the camera, the actor table, a tile map drawn through a wrapping back-buffer cache, a
 * chunked resource-file reader, string tables and a 200-byte save image kept in a record store.
 * Nearly all fields are static and shared. Key events are latched by keyPressed/keyReleased and
 * published by updateInputFrame at the end of paint, so isPressed reports keys that arrived during
 * the previous frame.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The interfaces are used as constant sources: LevelData.enemyMaxHealth is read by
 * drawActorHealthBar, and every method that does work is static.
 */
final class GameScreen extends Canvas implements Runnable, TextRenderer, LevelData {
    /**
     * Font sprite used for all text. Its palette is switched to 1 for highlighted promo entries,
     * and several screens save and restore that palette around their own text.
     */
    static Sprite titleSprite;

    /**
     * Badge image loaded on the first intro frame and drawn beside promo menu entries, blinking on
     * 4 of every 8 frames.
     */
    private static Image newBadgeImage;

    /**
     * Tileset sprite for the current level, loaded in loadTilesetStep and released in unloadLevel;
     * drawTile draws its modules.
     */
    private static Sprite iconSprite;

    /**
     * Sixteen sprite slots. Slots 1-3 hold interface art loaded in loadResourcesStep. Slots 4-15
     * hold level sprites loaded by loadStep and released by unloadLevel. Slot 3 is also freed
     * during level loading and reloaded by changeState(2).
     */
    public static Sprite[] sprites;

    private static Image tempImage;

    private static Random random;

    private static Graphics currentGraphics;

    /**
     * Current screen code that paint switches on. The value 12 makes run leave its loop and
     * destroy the app.
     */
    public static int state;

    /**
     * Request to start sound 0 on the next paint, honoured only on the splash screen or on main
     * menu kinds 0 and 3 with no submenu open.
     */
    public static boolean needsFullRedraw;

    /**
     * Frames since the last changeState. paint increments it before dispatching, so a screen's
     * handler first sees 1.
     */
    public static int frameCounter;

    /**
     * Start time in milliseconds of the current loop pass. run compares it with lastFrameTime to
     * add play time to timers[3].
     */
    public static long frameTime;

    public static long lastFrameTime;

    public static boolean paused;

    /**
     * True only while state is 15. While it is true, drawWipe freezes the wipe animation.
     */
    public static boolean cutsceneActive;

    /**
     * Top-left corner of the 128x103 play view in world pixels; the view is drawn at screen y 25.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Position updateCamera steers toward, moving each frame by a step that limitCameraStep caps.
     */
    public static int targetCameraX;

    public static int targetCameraY;

    public static int cameraVelX;

    public static int cameraVelY;

    /**
     * One-shot absolute camera target. updateCamera uses it and then zeroes it, so zero means
     * none.
     */
    public static int cameraOffsetX;

    public static int cameraOffsetY;

    /**
     * Optional scroll limits in world pixels; 0 disables a limit, and a camera reset zeroes all
     * four.
     */
    public static int cameraMinX;

    public static int cameraMaxX;

    public static int cameraMinY;

    public static int cameraMaxY;

    /**
     * Largest horizontal camera step per frame: 14 normally, 28 for a fast camera, and rising by
     * one per frame while the tracked actor's animation changes.
     */
    public static int cameraSpeedLimit;

    /**
     * Animation of the camera actor on the previous update, used to detect animation changes.
     */
    public static int lastPlayerState;

    public static boolean cameraFrozen;

    /**
     * Visible world rectangle as left, top, right, bottom, rebuilt at the end of every
     * updateCamera.
     */
    public static int[] viewBounds = new int[4];

    /**
     * Mode bits for updateCamera. Only the reset and snap bits are tested, so passing
     * cameraModeInit gives a plain smoothed update.
     */
    public static int cameraModeInit = 1;

    public static int cameraModeReset = 2;

    public static int cameraModeSnap = 4;

    public static Actor cameraActor;

    /**
     * Actor whose cameraMode and cameraAnchor override the camera target, set via setFocus.
     */
    public static Actor focusActor;

    /**
     * True while a yes/no confirmation panel covers the current menu. handleMenuInput then only
     * listens for confirm or cancel.
     */
    private static boolean subMenuOpen;

    /**
     * Difficulty index (0-2) shown on the score screen, cycled with left and right.
     */
    private static int selectedSlot = 0;

    /**
     * Zero-based page of the paged text screens; pageCount is filled in when the page is laid out.
     */
    private static int pageIndex;

    private static int pageCount;

    /**
     * String id used as the heading of the paged text screen, where 0 means no heading;
     * titleTextId selects the body text.
     */
    private static int titleIndex;

    private static int titleTextId;

    private static boolean showPageCounter;

    private static boolean hasSavedGame = false;

    private static boolean pendingNewGame = false;

    /**
     * Stays 0 until state 7 has run once, which stores 1 here and at save offset 25; the main menu
     * badge shows only while it is 0.
     */
    static byte musicMode;

    public static boolean rendering;

    /**
     * While true, updateGame skips actor updates but still renders.
     */
    public static boolean frozen;

    /**
     * Width in pixels of the red border drawn by drawHurtBorder; renderWorld counts it down one
     * per frame.
     */
    public static byte shakeFrames;

    /**
     * Five result counters. Index 1 counts restarts from a checkpoint, index 3 holds play time in
     * milliseconds added by run, and index 4 holds the score built in drawResultScreen. Indices
     * 0-3 are listed as result rows.
     */
    public static int[] timers = new int[5];

    /**
     * Per-level value shown in row 2 of the result screen, saved at save offset 33 + level*2.
     */
    public static int[] bestTimes = new int[4];

    /**
     * Base award per difficulty, added once the play time is under 600 seconds.
     */
    public static final int[] scoreBase = { 200, 300, 500 };

    /**
     * Points per unit of timers[0], per difficulty.
     */
    public static final int[] timeBonus = { 50, 100, 150 };

    /**
     * Time bonus by difficulty row, and column by time band: up to 300 s, under 480 s, under 600
     * s.
     */
    public static final int[][] bonusTable = { { 150, 100, 50 },
    { 200, 150, 100 },
    { 300, 200, 150 } };

    /**
     * Selected difficulty, 0-2; it indexes the score tables, levelUnlocks and enemyMaxHealth.
     */
    static byte difficulty;

    /**
     * Where the difficulty menu leads after a choice: 1 starts a new game, 3 opens level select, 4
     * opens menu kind 5.
     */
    static int pendingMode;

    /**
     * Row of menuItems being shown: 0 and 3 are scrolling main menus, 1 the in-game menu, 2 level
     * select, 4 difficulty, 5 another list.
     */
    private static int menuKind = 0;

    static int menuCursor;

    /**
     * First visible row of the five-row scrolling main menu; menuScrollOffset is the cursor's row
     * inside that window, 0-4.
     */
    static int menuScrollTop = 0;

    static int menuScrollOffset = 0;

    static int menuOffsetY;

    /**
     * Each entry is both a string id in table 0 and the action code that handleMenuInput switches
     * on. Entry 27 is replaced by 60 or 61 when the intro sets up the promo menu.
     */
    private static short[][] menuItems = { { 1, 3, 27, 4, 5, 6,
    7, 8 },
    { 11, 12, 23, 6, 0, 8 },
    { 10 },
    { 2, 1, 3, 27, 4, 5,
    6, 7, 8 },
    { 29, 30, 31 },
    { 23, 49 } };

    /**
     * Same rows without entry 27. The intro swaps it in when PromoMenu reports it is unavailable.
     */
    private static short[][] menuItemsNoSound = { { 1, 3, 4, 5,
    6, 7, 8 },
    { 11, 12, 23, 6, 0, 8 },
    { 10 },
    { 2, 1, 3, 4, 5, 6,
    7, 8 },
    { 29, 30, 31 },
    { 23, 49 } };

    /**
     * Height in pixels of the black bars drawn at the top and bottom. drawWipe moves wipeCurrent
     * toward wipeTarget by 10 per frame, and play time and input wait until the two are equal.
     */
    public static int wipeTarget;

    public static int wipeCurrent;

    /**
     * Stack of up to four saved state/menuKind/cursor triples used by nested menus; stackTop is -1
     * when it is empty.
     */
    private static int[] stackState = new int[4];

    private static int[] stackMenu = new int[4];

    private static int[] stackCursor = new int[4];

    private static int stackTop = -1;

    private static Image logoImage;

    /**
     * Dialog state read by updateDialog. dialogIndex is the next line in the level's string table,
     * and dialogPending is the number of lines still to show, with -1 for none. dialogDelay counts
     * frames the current line has been up, and any positive value suspends gameplay updates.
     */
    public static String dialogLine;

    public static String dialogText;

    public static int dialogIndex;

    public static int dialogPending;

    public static int dialogDelay;

    /**
     * Requests a redraw of the top 25-pixel HUD strip; drawHealthBar clears it.
     */
    public static boolean needsRedraw;

    /**
     * Indexed by level and passed to loadSprite as the tileset entry, so levels 0-1 use entry 0
     * and levels 2-3 entry 1.
     */
    static byte[] soundSlots = { 0, 0, 1, 1 };

    /**
     * Set by changeState and by input that changes a cached screen, so that screen re-renders into
     * backBuffer instead of reusing it.
     */
    public static boolean menuDirty = true;

    private static Graphics savedGraphics;

    /**
     * 144x128 off-screen image. Menus render into it through beginBackBuffer, and during play its
     * top 144x120 area holds the 12x10 wrapping tile cache.
     */
    private static Image backBuffer = null;

    private static Graphics backGraphics;

    /**
     * Forces updateTileCache to redraw every visible tile. ensureBackBuffer sets it, because any
     * menu drawing may have overwritten the cache.
     */
    private static boolean fullRedraw;

    /**
     * Tile columns and rows currently held in the cache, so updateTileCache can redraw only newly
     * exposed ones.
     */
    private static int tileMinX;

    private static int tileMinY;

    private static int tileMaxX;

    private static int tileMaxY;

    public static Actor player;

    public static int maxActors = 150;

    /**
     * Actor table. Removed actors leave a null slot whose index goes on freeSlots for reuse, so
     * actorCount never shrinks until clearActors and loops must skip nulls.
     */
    public static Actor[] actors = new Actor[maxActors];

    public static int actorCount;

    /**
     * Actors chosen for drawing this frame, kept sorted by depth by addToDrawList.
     */
    public static Actor[] drawList = new Actor[maxActors];

    public static int drawCount;

    public static int[] freeSlots = new int[maxActors];

    public static int freeCount = 0;

    public static int spawnRate = 10;

    /**
     * Saved start state per spawn slot, 14 bytes each: action, actionFrame, posX, posY, extraData,
     * flags.
     */
    public static byte[] actorStore = new byte[maxActors * 14];

    public static byte[] actorSlotMap = new byte[maxActors];

    public static int levelIndex;

    public static byte lastUnlocked;

    /**
     * Per difficulty, the number of selectable levels, 1-4. It is saved minus one at offsets
     * 13-15.
     */
    public static byte[] levelUnlocks = new byte[3];

    static int newBadgeY;

    static int blinkTimer;

    static boolean newBadgeShown = false;

    /**
     * Save image written to the record store by persistSave. Offsets used here: 8 difficulty,
     * 13-15 unlocks, 16 checkpoint flag, 18-22 player position and facing, 25 musicMode, 29/31/45
     * timers, 33+ best times, 47 lastUnlocked, 48 + difficulty*8 + level*2 best scores.
     */
    static byte[] saveData = new byte[200];

    /**
     * Key bit sets. The *Now fields collect events as they arrive, and updateInputFrame copies
     * them into pressedState and releasedSnapshot once per frame, which the isPressed/isReleased
     * queries read.
     */
    static int pressedState;

    static int pressedNow;

    static int heldState;

    static int heldSnapshot;

    /**
     * Frames the current held-key set has stayed unchanged; -1 is the reset value used when it
     * changes.
     */
    static int heldFrames;

    static int releasedSnapshot;

    static int releasedNow;

    /**
     * Frames since any key press was latched.
     */
    static int idleFrames;

    /**
     * Key bit expected next by checkSpecialKey; 2 is the start of its sequence.
     */
    static int specialKeyState = 2;

    public static boolean soundOn = false;

    private static Sound[] sounds = new Sound[6];

    /**
     * Index of the sound last started, or -1 when none is playing.
     */
    private static int playingSound = -1;

    /**
     * Entity records of the current level: a count byte followed by that many 16-bit values per
     * record.
     */
    private static byte[] levelEntities;

    /**
     * Resource file per level. Levels 0-1 share one file and levels 2-3 another, and level % 2
     * picks which entries to read.
     */
    private static String[] resourceNames = { "/3", "/3", "/4", "/4" };

    private static int mapWidth;

    private static int mapHeight;

    /**
     * Map size in pixels, mapWidth and mapHeight times 12; it is used to clamp the camera.
     */
    private static int worldWidth;

    private static int worldHeight;

    /**
     * One collision byte per map cell, row-major by mapWidth.
     */
    private static byte[] tileCollision;

    /**
     * One byte per map cell: 255 means empty, the low 7 bits give the tileset module and bit 7
     * flips it.
     */
    private static byte[] tileGraphics;

    /**
     * Six string tables: 0 interface text, 1 level titles, 2-5 dialog for levels 0-3. Unloaded
     * tables are null.
     */
    private static String[][] stringTable = new String[6][];

    /**
     * Reader state for the chunked resource files. It holds the open path and stream, the byte
     * position in that stream, the total entry count, the first entry index of each chunk file,
     * and the offset table of the chunk now loaded.
     */
    private static String resourcePath;

    private static InputStream resourceStream;

    private static int streamPosition;

    private static short indexTotal;

    private static int[] chunkOffsets;

    private static short chunkTotal;

    private static short[] chunkStarts;

    private static int currentChunk;

    /**
     * 256-byte scratch array reused by skipBytes to read and discard data.
     */
    private static byte[] skipBuffer;

    /**
     * Starts at state 19, which loads the logo on the first paint; the Random seed is the current
     * time.
     */
    GameScreen() {
        setFullScreenMode(true);
        paused = false;
        random = new Random(System.currentTimeMillis());
        state = 19;
        frameCounter = 0;
    }

    protected final void hideNotify() {
        paused = true;
        stopSound();
        // Only during live play, with no dialog and no wipe running, is the game switched to the
        // in-game menu, so returning to the app shows that menu instead of running play
        // unattended.
        if (state == 9 && dialogDelay <= 0 && wipeTarget == wipeCurrent) {
            menuCursor = 0;
            needsRedraw = true;
            changeState(15);
        }
        // Keys held when the screen was hidden would never see a release event, so all latched
        // input is dropped.
        clearInput();
    }

    protected final void showNotify() {
        // Setting the in-game menu back to frame 0 makes drawCutscene repaint the world behind its
        // box on the next frame.
        if (state == 15) {
            frameCounter = 0;
        }
        paused = false;
        needsRedraw = true;
        // Restarts the title music when returning to the splash screen or the top-level main menu.
        if (state == 22 || (state == 2 && !subMenuOpen && (
        menuKind == 0 || menuKind == 3))) {
            needsFullRedraw = true;
        }
        clearInput();
    }

    public final void paint(Graphics graphics) {
        try {
            currentGraphics = graphics;
            Actor.graphics = graphics;
            // Incremented before dispatch, so a screen entered through changeState (which sets 0)
            // handles frame 1 first.
            frameCounter++;
            // Music is started here and not in changeState, so it runs only once the target screen
            // is actually being painted.
            if (needsFullRedraw && (state == 22 || (state == 2 &&
            !subMenuOpen && (menuKind == 0 || menuKind == 3)))) {
                playSoundById(0);
                needsFullRedraw = false;
            }
            switch (state) {
                case 0:
                case 19:
                    drawIntroScreen();
                    break;

                case 2:
                case 25:
                    drawMainMenu();
                    break;

                case 3:
                    goToMainMenu();
                    break;

                case 4:
                    drawSaveSlots();
                    break;

                case 5:
                    drawConfirmScreen();
                    break;

                case 6:
                    drawInfoScreen();
                    break;

                // Marks the promo as visited both in memory and in the save, which hides the badge
                // on later menu visits. It then starts the promo screen and moves to state 8.
                case 7: {
                    stopSound();
                    musicMode = 1;
                    writeByte(saveData, 25, (int) musicMode);
                    persistSave(true);
                    String text;
                    PromoMenu.start(text = getString(0, 25), 0);
                    state = 8;
                    break;
                }

                case 8: {
                    // Translates latched key bits into the codes PromoMenu.handleKey takes. Each
                    // mask combines a negative key code with a digit key, for example 16388 is key
                    // code -1 or '2'. Once handleKey returns true, control goes back to the main
                    // menu.
                    int option = 0;
                    if (isPressed(16388)) {
                        option = 21;
                    } else if (isPressed(33024)) {
                        option = 32;
                    } else if (isPressed(4112)) {
                        option = 23;
                    } else if (isPressed(8256)) {
                        option = 24;
                    } else if (isPressed(262144)) {
                        option = 26;
                    } else if (isPressed(196640)) {
                        option = 25;
                    }
                    if (PromoMenu.handleKey(option)) {
                        changeState(2);
                    } else {
                        PromoMenu.paint(currentGraphics);
                    }
                    break;
                }

                case 9:
                case 26:
                    // State 26 reuses the gameplay frame and then draws the dialog box over it.
                    // needsRedraw is set every frame so the HUD strip is repainted.
                    updateGame();
                    if (state == 26) {
                        updateDialog();
                        drawSubtitles(null, getString(0, 16));
                        needsRedraw = true;
                    }
                    break;

                case 10:
                    drawNewGameScreen();
                    break;

                case 13:
                case 14:
                    drawDialogState();
                    break;

                case 15:
                    drawCutscene();
                    break;

                case 16:
                    drawResultScreen();
                    break;

                case 20:
                    drawSoundPrompt();
                    break;

                case 21:
                    loadResourcesStep();
                    break;

                case 22:
                    drawSplashFade();
                    break;

                case 23:
                    drawCreditsScreen();
                    break;

                case 24:
                    drawLevelIntro();
                    break;

                case 27:
                    drawConfirmMenu();
                    break;

                case 100:
                    drawLoadingScreen();
                    break;

                default:
                    break;
            }
            currentGraphics.setColor(0xffff00);
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.drawString("", 0, 0, 24);
            currentGraphics = null;

            // Runs after the screen handler, so keys that arrive during this frame become visible
            // to isPressed on the next one. An exception thrown by a handler skips this call, and
            // the frame's key events carry over.
            updateInputFrame();
        } catch (Exception ex) {}
    }

    public static final void changeState(int newState) {
        // Any state change invalidates the cached back-buffer screen.
        menuDirty = true;
        // The back buffer is dropped before the promo screen so its memory can be reclaimed.
        // ensureBackBuffer recreates it when a later screen draws.
        if (newState == 7) {
            backGraphics = null;
            backBuffer = null;
        }
        if (newState == 2) {
            blinkTimer = 84;
            // hasSavedGame is cleared on the main menu and set on the in-game menu.
            // drawConfirmScreen and clearBackground use it to tell which of the two the shared
            // screens were opened from.
            hasSavedGame = false;
            if (sprites[3] == null) {
                try {
                    openResource("/1");
                    sprites[3] = loadSprite(3, 1);
                    closeResource();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (newState == 15) {
            hasSavedGame = true;
        }
        if (newState == 10 || newState == 15 ||
        newState == 7) {
            stopSound();
        } else if (newState == 13) {
            playSoundById(1);
        } else if (newState == 16) {
            playSoundById(2);
        } else if (newState == 22) {
            needsFullRedraw = true;
        } else if (newState == 2 && state != 6 &&
        state != 5 && state != 4 && state != 22) {
            if (lastUnlocked != 0 && lastUnlocked < 5) {
                menuKind = 3;
            } else {
                menuKind = 0;
            }
        }
        if (newState == 2 && (menuKind == 0 ||
        menuKind == 3)) {
            needsFullRedraw = true;
        }
        // The old state is still in place for the checks above; it is replaced only here.
        frameCounter = 0;
        state = newState;
        if (state == 15) {
            cutsceneActive = true;
            return;
        }
        cutsceneActive = false;
    }

    public final void run() {
        // Game loop thread. It repaints synchronously each pass and paces passes to about 66 ms,
        // roughly 15 per second.
        while (state != 12) {
            lastFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            // Play time grows only during live play with the wipe settled and no dialog. A gap of
            // 4 s or more between passes is treated as a suspension and ignored; for example, two
            // passes 70 ms apart add 70 to timers[3].
            if (state == 9 && wipeTarget == wipeCurrent &&
            frameCounter > 0 && frameTime > lastFrameTime &&
            dialogDelay <= 0) {
                if (frameTime - lastFrameTime < 4000L) {
                    timers[3] = (int)((long)timers[3] +
                    frameTime - lastFrameTime);
                }
            }
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            // Yields until 66 ms have passed since the pass began. It also exits if the clock
            // reads earlier than frameTime, so a clock set backwards cannot stall the loop.
            while (System.currentTimeMillis() - frameTime < 66L) {
                if (System.currentTimeMillis() < frameTime) {
                    break;
                }
                Thread.yield();
            }
        }
        GloftPOPZ.instance.destroyApp(true);
    }

    public final void onResume() {
        if (paused) {
            paused = false;
        }
    }

    public final void onPause() {
        paused = true;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        currentGraphics.setClip(x, y, width, height);
    }

    /**
     * Info screen (state 6): paged text 55 with the app version filled in and a page counter. The
     * font palette is saved and restored around the bottom labels. Key -7 returns to the main menu
     * from page 0.
     */
    private static void drawInfoScreen() {
        titleIndex = 0;
        titleTextId = 55;
        showPageCounter = true;
        drawVersionScreen();
        int savedFlag = 0;
        if (titleSprite.palette == 1) {
            savedFlag = 1;
        }
        titleSprite.palette = 0;
        drawSubtitles(getString(0, 17),
        getString(0, 16));
        if (savedFlag != 0) {
            titleSprite.palette = 1;
        }
        if (isPressed(262144)) {
            pageIndex = 0;
            changeState(2);
        }
    }

    /**
     * Level title screen: the title comes from table 1 at 7 + levelIndex. Key -6, -5 or '5' starts
     * loading the level in state 10.
     */
    private static void drawLevelIntro() {
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, 128);
        titleSprite.drawWrappedText(currentGraphics, getString(1, 7 + levelIndex), 64,
        64, 3);
        drawSubtitles(null, getString(0, 16));
        if (isPressed(196640)) {
            pageIndex = 0;
            changeState(10);
        }
    }

    /**
     * Zeroes the camera and then runs a reset update, which re-targets the player and snaps
     * straight to the computed position.
     */
    private static void resetGame() {
        cameraY = 0;
        cameraX = 0;
        targetCameraY = 0;
        targetCameraX = 0;
        cameraVelY = 0;
        cameraVelX = 0;
        cameraFrozen = false;
        cameraSpeedLimit = 0;
        updateCamera(cameraModeReset);
    }

    /**
     * Computes the camera target from the camera actor, a focus actor, one-shot offsets and a
     * tracked actor. It moves toward that target by a capped step, then clamps to the world and to
     * optional limits and publishes viewBounds.
     */
    public static final void updateCamera(int mode) {
        if ((mode & cameraModeReset) != 0) {
            // A reset also re-reads the player's bounds and drops the tracked and focus actors, so
            // the target comes from the player alone.
            player.refreshBounds();
            cameraActor = player;
            Actor.trackedActor = null;
            focusActor = null;
        }
        // A frozen camera keeps its position but is still clamped below.
        if (!cameraFrozen) {
            int hasOverrideX = 0;
            int hasOverrideY = 0;
            // While the player is in action 18 or 19, the camera is allowed to move even if the
            // player's speed is zero.
            int stationary = cameraActor == player && (cameraActor.action == 19 ||
            cameraActor.action == 18) ? 1 : 0;
            if (focusActor != null) {
                // Mode 0 keeps the focus actor's offset from its anchor on both axes. For example,
                // anchor (300, 200) with the focus at (260, 180) gives a target of the actor
                // position minus (40, 20). Mode 2 does the same per axis only when the gap exceeds
                // 1. A gap of exactly 1 pins that axis at its current target, and a gap of 0 or
                // less leaves it to the default rules.
                switch (focusActor.cameraMode) {
                    case 0:
                        targetCameraX = cameraActor.posX - (
                        focusActor.cameraAnchor[2] - focusActor.posX);
                        targetCameraY = cameraActor.posY - (
                        focusActor.cameraAnchor[3] - focusActor.posY);
                        stationary = 1;
                        hasOverrideY = 1;
                        hasOverrideX = 1;
                        break;

                    case 2:
                        int gapX = focusActor.cameraAnchor[2] - focusActor.posX;
                        int gapY = focusActor.cameraAnchor[3] - focusActor.posY;
                        if (gapX == 1) {
                            hasOverrideX = 1;
                        } else if (gapX > 1) {
                            targetCameraX = cameraActor.posX - gapX;
                            hasOverrideX = 1;
                        }
                        if (gapY == 1) {
                            hasOverrideY = 1;
                        } else if (gapY > 1) {
                            targetCameraY = cameraActor.posY - gapY;
                            hasOverrideY = 1;
                        }
                        break;

                    default:
                        break;
                }
            }
            if (cameraOffsetX != 0) {
                targetCameraX = cameraOffsetX;
                cameraOffsetX = 0;
            } else if (hasOverrideX == 0) {
                // When a tracked actor is within 64 pixels horizontally, or is the anchor actor,
                // the view is centred on the midpoint of the two; 64 is half the 128-pixel view
                // width.
                if (Actor.trackedActor != null && (Math.abs(
                Actor.trackedActor.posX - cameraActor.posX) < 64 ||
                Actor.trackedActor == Actor.anchorActor)) {
                    targetCameraX = (Actor.trackedActor.posX + cameraActor.posX) /
                    2 - 64;
                } else if (cameraActor == player &&
                (cameraActor.action == 19 || cameraActor.action == 18 ||
                cameraActor.action == 29)) {
                    targetCameraX = cameraActor.posX - 64;
                } else {
                    // Leads in the facing direction: the actor sits 44 pixels from the left edge
                    // when facing right and 84 when facing left. For example, posX 500 facing
                    // right gives a target of 456, leaving 84 pixels of view ahead.
                    targetCameraX = cameraActor.facingLeft ? cameraActor.posX -
                     96 + 12 : cameraActor.posX - 32 - 12;
                }
            }
            if (cameraOffsetY != 0) {
                targetCameraY = cameraOffsetY;
                cameraOffsetY = 0;
            } else if (hasOverrideY == 0) {
                // The vertical target re-centres the actor 51 pixels down the 103-pixel view only
                // under followVertical, a reset or action 4. Otherwise the previous target is kept
                // and only nudged by the margins below.
                if (Actor.followVertical || (mode & cameraModeReset) != 0) {
                    targetCameraY = cameraActor.posY - 51;
                } else if (cameraActor.action == 4 ||
                cameraActor.action == 4) {
                    targetCameraY = cameraActor.posY - 51;
                }
                // Keeps a 24-pixel margin above the actor's top bound and below its bottom bound.
                // For example, with target 100 and a top bound at 110, 110 < 124, so the target
                // becomes 86.
                if (cameraActor.bounds[1] < targetCameraY + 24) {
                    targetCameraY = cameraActor.bounds[1] - 24;
                } else if (cameraActor.bounds[3] > targetCameraY + 103 -
                24) {
                    targetCameraY = cameraActor.bounds[3] + 24 - 103;
                }
            }
            if (Actor.fastCamera) {
                cameraSpeedLimit = 28;
            } else if (lastPlayerState != cameraActor.animation) {
                if (cameraSpeedLimit < 28) {
                    cameraSpeedLimit++;
                }
            } else {
                cameraSpeedLimit = 14;
            }
            lastPlayerState = cameraActor.animation;
            // A reset jumps straight to the target and clears velocity and all scroll limits.
            if ((mode & cameraModeReset) != 0) {
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                cameraVelX = 0;
                cameraVelY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // An actor standing still holds the camera horizontally unless snapping, tracking,
                // the stationary exception or the fast camera applies. Action 36 instead drifts
                // the camera 10 pixels per frame in the facing direction.
                if (cameraActor.speed == 0 && (mode & cameraModeSnap) ==
                0 && Actor.trackedActor == null && stationary == 0 &&
                !Actor.fastCamera) {
                    if (cameraActor.action == 36) {
                        cameraVelX = cameraActor.facingLeft ? -10 : 10;
                    } else {
                        cameraVelX = 0;
                    }
                } else {
                    cameraVelX = limitCameraStep(targetCameraX -
                    cameraX, cameraSpeedLimit);
                }
                // The vertical step is always capped at 28, independent of cameraSpeedLimit.
                cameraVelY = limitCameraStep(targetCameraY -
                cameraY, 28);
                if (player.action == 25) {
                    cameraVelX = 0;
                    cameraVelY = 0;
                }
                cameraX += cameraVelX;
                cameraY += cameraVelY;
            }
        }
        // Clamps to the world so the 128x103 view never shows area outside the map; a limit of 0
        // disables the region clamps below.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 128) {
            cameraX = worldWidth - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > worldHeight - 103) {
            cameraY = worldHeight - 103;
        }
        if (cameraMinX > 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraMaxX > 0 && cameraX > cameraMaxX - 128) {
            cameraX = cameraMaxX - 128;
        }
        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraY > cameraMaxY - 103) {
            cameraY = cameraMaxY - 103;
        }
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 128;
        viewBounds[3] = cameraY + 103;
    }

    /**
     * Returns half the remaining distance, capped to ±limit, which eases the camera in. For
     * example, delta 70 with limit 14 gives 35, capped to 14. Integer division truncates toward
     * zero, so a gap of ±1 gives a step of 0 and the camera can rest one pixel short of the
     * target.
     */
    private static int limitCameraStep(int delta, int limit) {
        int step;
        if ((step = delta / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    public static final void setFocus(Actor actor) {
        focusActor = actor;
    }

    public static final void clearFocus() {
        focusActor = null;
    }

    /**
     * Draws the two bottom labels in a 12-pixel strip: second is anchored bottom-left at x 1 and
     * first bottom-right at x 127. Either may be null. In the in-game menu the strip is cleared
     * first, because the live game is drawn underneath.
     */
    static final void drawSubtitles(String first, String second) {
        currentGraphics.setClip(0, 116, 128, 12);
        if (state == 15) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 113, 128,
            15);
        }
        if (second != null) {
            titleSprite.drawString(currentGraphics, second, 1, 127, 36);
        }
        if (first != null) {
            titleSprite.drawString(currentGraphics, first, 127, 127, 40);
        }
    }

    private static void drawHud() {
        if (sprites[1] != null) {
            currentGraphics.setClip(0, 0, 128, 128);
            sprites[1].drawAnimation(currentGraphics, 3, 0, 4, 124,
            0, 0, 0);
        }
    }

    /**
     * Uses string 33 when the difficulty cursor is above 1 and 32 otherwise.
     */
    private static void drawConfirmBox(int option) {
        fillRectWithBorder(0, 24, 127, 80);
        titleSprite.drawWrappedText(currentGraphics, getString(0, option > 1
        ? 33 : 32), 63, 64, 3);
    }

    private static void fillRectWithBorder(int x, int y, int width, int height) {
        // The clip is one pixel wider and taller because drawRect draws its right and bottom edges
        // at x + width and y + height.
        currentGraphics.setClip(x, y, width + 1, height + 1);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(x, y, width, height);
        currentGraphics.setColor(0xffffff);
        currentGraphics.drawRect(x, y, width, height);
    }

    /**
     * Confirmation panel for the item under the cursor. On the main menu, items 1 and 49 get a
     * full background with text 50; all other items get a bordered box with text 13.
     */
    private static void drawHintPanel() {
        int textId;
        if ((menuItems[menuKind][menuCursor] != 1 &&
        menuItems[menuKind][menuCursor] != 49) || state != 2) {
            textId = 13;
            fillRectWithBorder(9, 34, 110, 60);
        } else {
            textId = 50;
            clearBackground();
        }
        titleSprite.drawWrappedText(currentGraphics, getString(0, textId),
        64, 64, 3);
        drawSubtitles(getString(0, 15),
        getString(0, 14));
    }

    /**
     * State 13 shows text 40 and 26. Key -7 unloads the level and returns to the menu, and key -6
     * restarts from the saved checkpoint. State 14 shows text 41, and a select key goes to the
     * promo screen when it is available or to the main menu otherwise. Each screen renders into
     * the back buffer only when dirty.
     */
    private static void drawDialogState() {
        if (state == 13) {
            if (menuDirty) {
                beginBackBuffer();
                clearBackground();
                titleSprite.drawString(currentGraphics, getString(0, 40), 64, 7, 3);
                titleSprite.drawWrappedText(currentGraphics, getString(0, 26), 64, 64, 3);
                drawSubtitles(getString(0, 15), getString(0, 14));
                menuDirty = false;
                endBackBuffer();
            }
            if (isPressed(262144)) {
                menuCursor = 0;
                unloadLevel();
                stopSound();
                changeState(2);
            } else if (isPressed(131072)) {
                startLevel(true);
            }
        } else {
            if (menuDirty) {
                beginBackBuffer();
                clearBackground();
                titleSprite.drawWrappedText(currentGraphics, getString(0, 41), 64, 64, 3);
                drawSubtitles(null, getString(0, 16));
                menuDirty = false;
                endBackBuffer();
            }
            if (isPressed(196640)) {
                if (!PromoMenu.isAvailable()) {
                    changeState(2);
                } else {
                    changeState(7);
                    PromoMenu.start(getString(0, 25), 0);
                }
            }
        }
        // Switching to state 7 clears backBuffer in changeState, so it must not be drawn
        // afterwards.
        if (state != 7) {
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /**
     * Best score per level for the difficulty in selectedSlot, read from save offset 48 +
     * difficulty*8 + level*2, with their sum on the last row. Keys -4/'6' and -3/'4' cycle the
     * difficulty through 0-2 with wrap-around.
     */
    private static void drawSaveSlots() {
        if (menuDirty) {
            beginBackBuffer();
            clearBackground();
            titleSprite.drawString(currentGraphics, getString(0, 5), 64, 4, 17);
            titleSprite.drawString(currentGraphics, "< " + getString(0,
            29 + selectedSlot) + " >", 64, 21, 3);
            int totalScore = 0;
            for (int slot = 0; slot < 4; slot++) {
                titleSprite.drawString(currentGraphics, menuItemText(2, 0) + " " + (slot + 1),
                15, 29 + slot * 12, 20);
                titleSprite.drawString(currentGraphics, "" + readShort(saveData, 48 +
                selectedSlot * 8 + slot * 2), 113, 29 + slot * 12,
                24);
                totalScore += readShort(saveData, 48 +
                selectedSlot * 8 + slot * 2);
            }
            titleSprite.drawString(currentGraphics, getString(0, 24), 15,
            77, 20);
            titleSprite.drawString(currentGraphics, "" + totalScore, 113, 77,
            24);
            drawSubtitles(getString(0, 17), null);
            menuDirty = false;
            endBackBuffer();
        }
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        if (isPressed(262144)) {
            changeState(2);
        } else if (isPressed(8256)) {
            selectedSlot = ++selectedSlot % 3;
            menuDirty = true;
        } else if (isPressed(4112)) {
            --selectedSlot;
            if (selectedSlot < 0) {
                selectedSlot = 2;
            }
            menuDirty = true;
        }
    }

    /**
     * Paged text 56 under heading 6. On exit it goes back to the in-game menu when opened from
     * there (hasSavedGame) and to the main menu otherwise.
     */
    private static void drawConfirmScreen() {
        titleIndex = 6;
        titleTextId = 56;
        showPageCounter = true;
        drawVersionScreen();
        drawSubtitles(getString(0, 17), null);
        if (isPressed(262144)) {
            pageIndex = 0;
            if (hasSavedGame) {
                needsRedraw = true;
                changeState(15);
            } else {
                changeState(2);
            }
        }
    }

    /**
     * On the info screen, the first "X.X.X" in the text is replaced by the MIDlet-Version property
     * before paging.
     */
    private static boolean drawVersionScreen() {
        String text = getString(0, titleTextId);
        if (state == 6) {
            int index = text.indexOf("X.X.X");
            text = text.substring(0, index) + ((MIDlet)
             GloftPOPZ.instance).getAppProperty("MIDlet-Version") +
            text.substring(index + 5);
        }
        return drawPagedText(text);
    }

    /**
     * Lays out text in pages into the back buffer and returns true when the page index wraps back
     * to 0, which means the last page has been passed. Sprite.firstLine and Sprite.linesPerPage
     * tell drawWrappedText which lines to draw, and Sprite.lineCount reports the total afterwards.
     */
    private static boolean drawPagedText(String text) {
        if (menuDirty) {
            beginBackBuffer();
            clearBackground();
            int lineY;
            // Ten lines fit without a heading and nine with one; a page counter costs one more
            // line.
            if (titleIndex > 0) {
                titleSprite.drawString(currentGraphics, getString(0, titleIndex), 64, 4,
                17);
                Sprite.linesPerPage = 9;
                lineY = 18;
            } else {
                Sprite.linesPerPage = 10;
                lineY = 4;
            }
            if (showPageCounter) {
                Sprite.linesPerPage--;
            }
            Sprite.firstLine = pageIndex * Sprite.linesPerPage;
            if (state == 100 || state == 5) {
                currentGraphics.setClip(0, 0, 128, 128);
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 35, 128, 68);
                currentGraphics.setColor(0xf3b100);
                currentGraphics.fillRect(0, 34, 128,
                1);
                currentGraphics.setColor(0xf3b100);
                currentGraphics.fillRect(0, 102, 128,
                1);
                titleSprite.drawWrappedText(currentGraphics, text, 64, 70,
                3);
            } else {
                titleSprite.drawWrappedText(currentGraphics, text, 64, lineY,
                17);
            }
            // Ceiling division: 20 lines at 8 per page gives (19 / 8) + 1 = 3 pages. Both paging
            // statics are then zeroed so later text draws are not paged.
            pageCount = (Sprite.lineCount - 1) / Sprite.linesPerPage + 1;
            Sprite.linesPerPage = 0;
            Sprite.firstLine = 0;
            int savedFlag = 0;
            if (titleSprite.palette == 1) {
                savedFlag = 1;
            }
            titleSprite.palette = 0;
            if (showPageCounter && state != 100) {
                titleSprite.drawString(currentGraphics, (pageIndex + 1) + " / " +
                pageCount, 64, 127, 33);
            }
            if (savedFlag != 0) {
                titleSprite.palette = 1;
            }
            menuDirty = false;
            endBackBuffer();
        }
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        // The credits screen turns a page every 40 frames by itself, while other screens wait for
        // key -6, -5 or '5'. clearInput keeps that press from also acting on the new page.
        if (state == 23 && frameCounter % 40 == 0 || state != 23 && isPressed(196640)) {
            pageIndex = (pageIndex + 1) % pageCount;
            frameCounter = 0;
            menuDirty = true;
            if (pageIndex == 0) {
                return true;
            }
            clearInput();
        }
        return false;
    }

    /**
     * In-game menu (state 15). On its first frame it paints the world once behind the box, with
     * dialogDelay set so renderWorld skips the HUD and marks the top strip for redraw. It then
     * draws a 94x80 box with menu kind 1 every frame.
     */
    private static void drawCutscene() {
        hasSavedGame = true;
        if (frameCounter == 1) {
            setClipRect(0, 25, 128, 103);
            dialogDelay = 1;
            renderWorld();
            dialogDelay = 0;
        }
        currentGraphics.setClip(17, 24, 95, 81);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(17, 24, 94, 80);
        currentGraphics.setColor(0xffffff);
        currentGraphics.drawRect(17, 24, 94, 80);
        titleSprite.palette = 0;
        drawMenuItems(1, 64, 31);
        if (subMenuOpen) {
            drawHintPanel();
        } else {
            moveMenuCursor(menuItems[1].length);
        }
        handleMenuInput(1);
    }

    /**
     * Picks the actors to draw, draws them in depth order with their attachments, then draws enemy
     * health bars in a second pass so no sprite covers them.
     */
    private static void drawActors() {
        setClipRect(0, 25, 128, 103);
        drawCount = 0;
        rendering = true;
        for (int idx = 0; idx < actorCount; idx++) {
            if (actors[idx] != null) {
                Actor actor;
                // screenDistance counts half-screens from the view centre: dx / 64 + dy / 51. For
                // example, an actor 100 pixels right of and 30 below the centre gets 1 + 0 = 1 and
                // is eligible. updateActorCollisions reads this value on the next frame to decide
                // which actors to update.
                int dx = (actor = actors[idx]).posX - (
                cameraX + 64);
                int dy = actor.posY - (cameraY + 51);
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                actor.screenDistance = dx / 64 +
                 dy / 51;
                // Actors of type 14 or 3 are drawn at any distance. Every drawn actor must also be
                // active or carry flag 0x10 or 0x100.
                if ((actor.screenDistance < 2 || actor.type == 14 ||
                actor.type == 3) && (actor.isActive() || (actor.flags &
                0x10) != 0 || (actor.flags & 0x100) != 0)) {
                    addToDrawList(actor);
                }
            }
        }
        // The player is drawn unless flag 0x80 hides it.
        if ((player.flags & 0x80) == 0) {
            addToDrawList(player);
        }
        for (int idx = 0; idx < drawCount; idx++) {
            Actor actor;
            (actor = drawList[idx]).draw();
            if (actor.attachment != null && actor.attachment.isActive() && (actor.attachment.flags & 0x80) == 0) {
                actor.attachment.draw();
            }
        }
        for (int idx = 0; idx < drawCount; idx++) {
            Actor actor;
            drawActorHealthBar(actor = drawList[idx]);
        }
        rendering = false;
    }

    /**
     * Insertion sort by ascending depth, so higher depth draws later and on top. A new actor goes
     * before any existing entries with equal depth.
     */
    private static void addToDrawList(Actor actor) {
        int index;
        for (index = 0; index < drawCount &&
        drawList[index].depth < actor.depth; index++);
        for (int shift = drawCount; shift > index; shift--) {
            drawList[shift] = drawList[shift - 1];
        }
        drawList[index] = actor;
        drawCount++;
    }

    /**
     * Chooses Actor.nearestEnemy, then updates the player and then the actors near the view.
     */
    private static void updateActorCollisions() {
        Actor.nearestEnemy = null;
        int idx;
        for (idx = 0; idx < actorCount; idx++) {
            if (actors[idx] != null) {
                // Candidates are active, targetable actors of type 2 between 10 pixels above and
                // 50 below the player's y. The one with the smaller computeDistance result wins.
                if (actors[idx].type == 2) {
                    if (actors[idx].isActive()) {
                        if (actors[idx].posY < player.posY + 50 &&
                        actors[idx].posY > player.posY - 10) {
                            if (actors[idx].canTarget()) {
                                if (Actor.nearestEnemy == null) {
                                    Actor.nearestEnemy = actors[idx];
                                } else {
                                    Actor.nearestEnemy.computeDistance();
                                    actors[idx].computeDistance();
                                    if (actors[idx].distance <
                                    Actor.nearestEnemy.distance) {
                                        Actor.nearestEnemy = actors[idx];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The player, its linked actor and its attachment are updated first, before any other
        // actor.
        player.update();
        if (player.linked != null) {
            player.linked.update();
        }
        if (player.attachment != null) {
            player.attachment.update();
        }
        for (idx = 0; idx < actorCount; idx++) {
            if (actors[idx] != null && (actors[idx].flags & 0x100) == 0) {
                // Flag 0x100 excludes an actor from updates. Otherwise an actor updates when it
                // was within two half-screens on the last draw and lacks flag 0x20, or always when
                // flag 0x10 is set.
                if (actors[idx].screenDistance < 2 && (actors[idx].flags &
                0x20) == 0 || (actors[idx].flags & 0x10) != 0) {
                    actors[idx].update();
                    // update can remove the actor and null its slot, so the slot is checked again
                    // before its linked actor and attachment are touched.
                    if (actors[idx] != null) {
                        if (actors[idx].linked != null &&
                        actors[idx].linked != player) {
                            actors[idx].linked.update();
                        }
                        if (actors[idx] != null &&
                        actors[idx].attachment != null) {
                            actors[idx].attachment.update();
                        }
                    }
                }
            }
        }
    }

    /**
     * One live-play frame: a key-sequence check, actor updates unless frozen or in dialog,
     * rendering, the in-game-menu key, and then the camera step. Because the camera moves after
     * rendering, the new position shows on the next frame.
     */
    private static void updateGame() {
        if (checkSpecialKey()) {
            Actor.cheatEnabled = true;
        }
        if (!frozen && dialogDelay <= 0) {
            updateActorCollisions();
        }
        renderWorld();
        if (dialogDelay <= 0 && isPressed(131072) &&
        wipeTarget == wipeCurrent) {
            menuCursor = 0;
            changeState(15);
        }
        updateCamera(cameraModeInit);
    }

    /**
     * Red border of width shakeFrames around the 128x103 play area below the 25-pixel HUD.
     * renderWorld shrinks it by one pixel per frame.
     */
    private static void drawHurtBorder() {
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.setColor(0xff0000);
        currentGraphics.fillRect(0, 25, 128, shakeFrames);
        currentGraphics.fillRect(0, 128 - shakeFrames,
        128, shakeFrames);
        currentGraphics.fillRect(0, 25, shakeFrames, 103);
        currentGraphics.fillRect(128 - shakeFrames, 25,
        shakeFrames, 103);
    }

    /**
     * Draws the frame: tiles from the cache, actors, the HUD strip when requested, the wipe bars
     * and the hurt border. The HUD overlay is skipped while dialog is active, and needsRedraw is
     * kept set so the top strip is repainted every frame.
     */
    private static void renderWorld() {
        updateTileCache(cameraX * (mapWidth - 12) / (
        mapWidth - 12), cameraY * (mapHeight - 10) / (
        mapHeight - 10));
        drawActors();
        drawHealthBar();
        if (dialogDelay <= 0) {
            drawHud();
        }
        drawWipe();
        if (dialogDelay > 0) {
            needsRedraw = true;
        }
        if (shakeFrames > 0) {
            drawHurtBorder();
            shakeFrames--;
        }
    }

    public static final void incrementCounter(int index) {
        timers[index]++;
    }

    /**
     * Clears the current level's best-time value along with all five counters.
     */
    public static final void resetTimers() {
        for (int idx = 0; idx < 5; idx++) {
            timers[idx] = 0;
        }
        bestTimes[levelIndex] = 0;
    }

    /**
     * Result screen (state 16). Up to frame 20 it is rebuilt every 4 frames, showing row r once
     * frameCounter passes 4*r. The score is recomputed from scratch on each rebuild, because row 0
     * assigns timers[4] instead of adding to it.
     */
    private static void drawResultScreen() {
        if ((menuDirty || frameCounter % 4 == 0) &&
        frameCounter <= 20) {
            beginBackBuffer();
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            titleSprite.drawString(currentGraphics, getString(0, 57), 64,
            10, 17);
            for (int row = 0; row < 5; row++) {
                if (row != 2 && frameCounter > 4 * row) {
                    titleSprite.drawString(currentGraphics, getString(0, 42 + row),
                    1, 35 + 15 * row, 20);
                    int value = timers[row];
                    switch (row) {
                        // Example at difficulty 1 with timers[0] = 3, one restart and 400 s of
                        // play: 3 * 100 = 300, minus 50 gives 250, and 400 s falls in the
                        // under-480 band, adding 300 + 150 for 700. The score is clamped at 0
                        // after each row.
                        case 0:
                            timers[4] = value * timeBonus[difficulty];
                            break;

                        case 1:
                            timers[4] -= value * 50;
                            break;

                        case 3:
                            if ((value /= 1000) <= 300) {
                                timers[4] += scoreBase[difficulty] +
                                bonusTable[difficulty][0];
                            } else if (value < 480) {
                                timers[4] += scoreBase[difficulty] +
                                 bonusTable[difficulty][1];
                            } else if (value < 600) {
                                timers[4] += scoreBase[difficulty] +
                                 bonusTable[difficulty][2];
                            }
                            break;

                        default:
                            break;
                    }
                    if (timers[4] < 0) {
                        timers[4] = 0;
                    }
                    String text;
                    // Play time is shown as minutes'seconds" with the seconds zero-padded, so 125
                    // s becomes 2'05" and 400 s becomes 6'40".
                    if (row == 3) {
                        String minutes = (value / 60) + "'";
                        int seconds;
                        if ((seconds = value % 60) < 10) {
                            minutes = minutes + "0";
                        }
                        text = minutes + seconds + "\"";
                    } else if (row == 2) {
                        text = "" + bestTimes[levelIndex];
                    } else {
                        text = "" + value;
                    }
                    titleSprite.drawString(currentGraphics, text, 127, 35 + 15 * row,
                    24);
                }
            }
            menuDirty = false;
            endBackBuffer();
        }
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        // On frame 20 only, the level is unloaded and the score is kept if it beats the saved one.
        // The level index then advances and unlocks grow, capped at 4 levels, before everything is
        // saved. Finishing level 3 gives levelIndex 4, and the unlock count is capped at 4.
        if (frameCounter == 20) {
            unloadLevel();
            short bestScore = readShort(saveData, 48 + difficulty * 8 +
            levelIndex * 2);
            if (timers[4] > bestScore) {
                writeShort(saveData, 48 + difficulty * 8 + levelIndex * 2,
                (short)timers[4]);
            }
            levelIndex++;
            lastUnlocked = (byte)(levelIndex + 1);
            if (levelUnlocks[difficulty] <= levelIndex) {
                levelUnlocks[difficulty] = (byte)(levelIndex + 1);
            }
            if (levelUnlocks[difficulty] > 4) {
                levelUnlocks[difficulty] = 4;
            }
            writeByte(saveData, 8, (int)difficulty);
            writeByte(saveData, 13 + difficulty, levelUnlocks[difficulty] - 1);
            writeByte(saveData, 47, (int)lastUnlocked);
            persistSave(true);
        }
        // From frame 21, a select key opens the next level's title while levels remain, and key -7
        // returns to the menu. After the last level, levelIndex goes back to 0.
        if (frameCounter > 20) {
            if (levelIndex < 4) {
                drawSubtitles(getString(0, 47), getString(0, 16));
            } else {
                drawSubtitles(getString(0, 47), null);
            }
            if (isPressed(196640)) {
                if (levelIndex < 4) {
                    changeState(24);
                    return;
                }
            } else if (isPressed(262144)) {
                if (levelIndex >= 4) {
                    levelIndex = 0;
                }
                menuCursor = 0;
                changeState(2);
                return;
            }
        } else {
            drawSubtitles(null, null);
        }
    }

    private static void drawLoadingScreen() {
        titleIndex = 0;
        showPageCounter = false;
        drawSubtitles(null, getString(0, 16));
    }

    /**
     * A 64-pixel bar at (32, 108). Progress one short of total counts as full, so 19 of 20 fills
     * it, and 10 of 20 draws 32 pixels. Below the bar it shows either a blinking prompt (string 9)
     * or a percentage; on the intro screen it shows neither.
     */
    static final void drawProgressBar(int progress, int total, boolean blink) {
        if (progress >= total - 1) {
            progress = total;
        }
        currentGraphics.setClip(32, 108, 64, 22);
        currentGraphics.setColor(0x484848);
        currentGraphics.fillRect(32, 108, 64, 2);
        if (progress > 0) {
            currentGraphics.setColor(0xff0000);
            currentGraphics.fillRect(32, 108, progress *
            64 / total, 2);
        }
        if (state != 0) {
            if (blink) {
                if (frameCounter % 5 < 3) {
                    titleSprite.drawString(currentGraphics, getString(0, 9), 64, 116,
                    17);
                }
            } else {
                titleSprite.drawString(currentGraphics, "" + progress * 100 /
                total + "%", 64, 116, 17);
            }
        }
    }

    private static void drawLevelNumber(boolean fromMenu) {
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, 128);
        // Setting both wipe values to 64 makes drawWipe cover the whole 128-pixel height with its
        // two bars, with no animation.
        wipeTarget = 64;
        wipeCurrent = 64;
        drawWipe();
        titleSprite.drawString(currentGraphics, getString(0, 10) + " " + (
        levelIndex + 1), 64, 64, 3);
        drawProgressBar(frameCounter, 25, fromMenu);
    }

    /**
     * Level loading (state 10) runs one loadStep per frame. After loadStep sets pendingNewGame on
     * frame 24, key -5 or '5' starts play. The checkpoint flag at save offset 16 is cleared, the
     * camera, dialog and timers are reset, and the wipe opens from 128 to 0.
     */
    private static void drawNewGameScreen() {
        loadStep();
        drawLevelNumber(pendingNewGame);
        drawSubtitles(null, null);
        if (pendingNewGame && isPressed(65568)) {
            writeShort(saveData, 16, (short)0);
            pendingNewGame = false;
            resetGame();
            resetMessage();
            resetTimers();
            wipeCurrent = 128;
            wipeTarget = 0;
            changeState(9);
        }
        System.gc();
    }

    /**
     * Main menu (states 2 and 25), rebuilt into the back buffer every frame because of the
     * scrolling promo label and the blinking badge.
     */
    private static void drawMainMenu() {
        beginBackBuffer();
        clearBackground();
        if (menuKind != 0 && menuKind != 3) {
            if (menuKind == 4) {
                menuOffsetY = 26;
            }
        } else {
            menuOffsetY = 25;
        }
        if (subMenuOpen) {
            drawHintPanel();
        } else {
            drawMenuItems(menuKind, 64, 18 +
            menuOffsetY);
        }
        menuDirty = false;
        endBackBuffer();
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        // blinkTimer is the x of the scrolling promo label: it falls one pixel per frame from 64
        // to -66 and then restarts at 64. changeState(2) starts it at 84.
        --blinkTimer;
        if (blinkTimer < -66) {
            blinkTimer = 64;
        }
        // The badge sits at x 104 on the row drawMenuItems recorded in newBadgeY. It shows only
        // while the promo is available, has not been visited (musicMode 0) and one of the five
        // visible rows is a promo entry.
        if (menuKind != 1 && menuKind != 2 &&
        PromoMenu.isAvailable() && musicMode == 0 && !subMenuOpen &&
        frameCounter % 8 < 4) {
            for (int idx = menuScrollTop; idx < menuScrollTop +
            5 && idx < menuItems[menuKind].length; idx++) {
                if (menuItems[menuKind][idx] == 27 ||
                menuItems[menuKind][idx] == 60 ||
                menuItems[menuKind][idx] == 61) {
                    currentGraphics.setClip(0, 0, 128,
                    128);
                    currentGraphics.drawImage(newBadgeImage,
                    104, newBadgeY, 0);
                }
            }
        }
        if (!subMenuOpen) {
            // On level select the cursor range is the number of unlocked levels for the
            // difficulty, not the row length.
            moveMenuCursor(menuKind == 2 ?
            levelUnlocks[difficulty] : menuItems[menuKind].length);
        }
        handleMenuInput(menuKind);
    }

    /**
     * Saves state, menu kind and cursor for a nested menu and starts the cursor at 0. Each push
     * must be matched by a popState, and there are four entries at most.
     */
    public static final void pushState() {
        ++stackTop;
        stackState[stackTop] = state;
        stackMenu[stackTop] = menuKind;
        stackCursor[stackTop] = menuCursor;
        menuCursor = 0;
    }

    public static final void popState() {
        state = stackState[stackTop];
        menuKind = stackMenu[stackTop];
        menuCursor = stackCursor[stackTop];
        stackTop--;
    }

    /**
     * Handles confirm and back for the menu in row kind. With a confirmation panel open, only key
     * -7 (cancel) or -6 (confirm) count; otherwise keys -6, -5 or '5' select and -7 goes back.
     */
    private static void handleMenuInput(int kind) {
        if (subMenuOpen) {
            if (isPressed(262144)) {
                menuDirty = true;
                subMenuOpen = false;
                frameCounter = 0;
                needsRedraw = true;
                return;
            }
            if (isPressed(131072)) {
                menuDirty = true;
                subMenuOpen = false;
                // Confirmed actions: 49 wipes progress, 8 sets state 12 so run exits, 12 restarts
                // the level from scratch, 0 leaves the level for the main menu, and 1 wipes
                // progress and opens the difficulty menu for a new game.
                if (menuItems[kind][menuCursor] == 49) {
                    resetSaveData();
                    return;
                }
                if (menuItems[kind][menuCursor] == 8) {
                    state = 12;
                    return;
                }
                if (menuItems[kind][menuCursor] == 12) {
                    startLevel(false);
                    return;
                }
                if (menuItems[kind][menuCursor] == 0) {
                    menuCursor = 0;
                    unloadLevel();
                    hasSavedGame = false;
                    changeState(2);
                    return;
                }
                if (menuItems[kind][menuCursor] == 1) {
                    pushState();
                    resetSaveData();
                    frameCounter = 0;
                    pageIndex = 0;
                    levelIndex = 0;
                    pendingMode = 1;
                    menuKind = 4;
                    return;
                }
            }
        } else {
            // A completed key sequence unlocks all four levels on every difficulty.
            if (checkSpecialKey()) {
                menuDirty = true;
                for (int slot = 0; slot < 3; slot++) {
                    levelUnlocks[slot] = 4;
                }
            }
            if (isPressed(262144)) {
                needsFullRedraw = true;
                menuDirty = true;
                // Back from level select, difficulty or kind 5 returns to the saved main menu,
                // using kind 3 while lastUnlocked is 1-4. Back from the in-game menu resumes play.
                if (kind == 2 || kind == 4 || kind == 5) {
                    popState();
                    if (lastUnlocked != 0 && lastUnlocked < 5) {
                        menuKind = 3;
                        return;
                    }
                    menuKind = 0;
                    return;
                }
                if (kind == 1) {
                    needsRedraw = true;
                    changeState(9);
                    return;
                }
            } else if (isPressed(196640)) {
                stopSound();
                menuDirty = true;
                // Selecting a level saves it as lastUnlocked, clears the checkpoint flag, pops
                // back to the main menu state and opens the level title.
                if (kind == 2) {
                    tempImage = null;
                    System.gc();
                    levelIndex = menuCursor;
                    lastUnlocked = (byte)(menuCursor + 1);
                    writeByte(saveData, 47, (int)lastUnlocked);
                    writeShort(saveData, 16, (short)0);
                    popState();
                    changeState(24);
                    return;
                }
                if (kind == 4) {
                    // A difficulty above 0 is refused with the state-27 message until every level
                    // of the difficulty below it is unlocked (count 4). Otherwise the stack is
                    // popped and pendingMode decides what comes next: 3 opens level select and 4
                    // opens kind 5, each with a fresh push; anything else starts level 0.
                    if (menuCursor > 0 && levelUnlocks[menuCursor - 1] <
                    4) {
                        changeState(27);
                        return;
                    }
                    difficulty = (byte)menuCursor;
                    popState();
                    if (pendingMode == 3) {
                        pushState();
                        menuKind = 2;
                        return;
                    }
                    if (pendingMode == 4) {
                        pushState();
                        menuKind = 5;
                        return;
                    }
                    changeState(24);
                    lastUnlocked = 1;
                    writeByte(saveData, 47, (int)lastUnlocked);
                    return;
                }
                switch (menuItems[kind][menuCursor]) {
                    case 0:
                        subMenuOpen = true;
                        return;

                    case 1:
                        // New game goes straight to difficulty choice when nothing is unlocked
                        // yet, and asks for confirmation first when progress exists.
                        if (levelUnlocks[0] == 1) {
                            pushState();
                            resetSaveData();
                            frameCounter = 0;
                            pageIndex = 0;
                            levelIndex = 0;
                            pendingMode = 1;
                            menuKind = 4;
                            return;
                        }
                        subMenuOpen = true;
                        return;

                    case 2:
                        // Continue resumes at the level after the last one finished, stored as
                        // lastUnlocked.
                        tempImage = null;
                        levelIndex = lastUnlocked - 1;
                        changeState(24);
                        return;

                    case 3:
                        pushState();
                        menuCursor = 0;
                        pendingMode = 3;
                        menuKind = 4;
                        return;

                    case 4:
                        pushState();
                        menuCursor = 0;
                        pendingMode = 4;
                        menuKind = 5;
                        return;

                    case 5:
                        changeState(4);
                        return;

                    case 6:
                        changeState(5);
                        return;

                    case 7:
                        changeState(6);
                        return;

                    case 8:
                    case 49:
                        subMenuOpen = true;
                        return;

                    case 11:
                        needsRedraw = true;
                        changeState(9);
                        return;

                    case 12:
                        subMenuOpen = true;
                        return;

                    // Toggles sound, stopping the current tune before turning it off and playing
                    // sound 4 when turning it on.
                    case 23:
                        frameCounter = 0;
                        if (soundOn) {
                            stopSound();
                        }
                        soundOn = !soundOn;
                        if (soundOn) {
                            playSoundById(4);
                            return;
                        }
                        break;

                    case 27:
                    case 60:
                    case 61:
                        if (PromoMenu.isAvailable()) {
                            changeState(7);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private static void goToMainMenu() {
        changeState(2);
    }

    /**
     * Boot sequence. State 19 loads the logo and badge and becomes state 0. State 0 spreads the
     * loading over frames 5, 10 and 15 so the progress bar advances between steps, then goes to
     * the credits at frame 20.
     */
    private static void drawIntroScreen() throws Exception {
        if (menuDirty) {
            beginBackBuffer();
            if (state == 19) {
                logoImage = Image.createImage("/logo.png");
                newBadgeImage = Image.createImage("/new.png");
                changeState(0);
                frameCounter = 0;
            }
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.setColor(0xffffff);
            currentGraphics.fillRect(0, 0, 128, 128);
            currentGraphics.drawImage(logoImage, 64,
            64, 3);
            menuDirty = false;
            endBackBuffer();
        }
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        if (state == 0) {
            drawProgressBar(frameCounter, 20, false);
            if (frameCounter == 5) {
                // Frame 5 reads the saved record into saveData, creates the sprite slots and loads
                // the font, which every later text draw needs.
                persistSave(false);
                sprites = new Sprite[16];
                loadTitleSprite();
                return;
            }
            if (frameCounter == 10) {
                loadSounds();
                loadTextTable(0);
                return;
            }
            if (frameCounter == 15) {
                // Frame 15 sets up the promo menu: the rows without a promo entry are used when it
                // is unavailable, and otherwise entry 27 is replaced by 61 or 60 depending on the
                // mode. Indexes 2 and 3 are where 27 sits in rows 0 and 3.
                PromoMenu.init(GloftPOPZ.instance, GloftPOPZ.display, 128, 128);
                if (!PromoMenu.isAvailable()) {
                    menuItems = menuItemsNoSound;
                    return;
                }
                if (PromoMenu.getMode() == 1) {
                    menuItems[0][2] = 61;
                    menuItems[3][3] = 61;
                    return;
                }
                if (PromoMenu.getMode() == 0) {
                    menuItems[0][2] = 60;
                    menuItems[3][3] = 60;
                    return;
                }
            } else if (frameCounter == 20) {
                frameCounter = 0;
                logoImage = null;
                changeState(23);
            }
        }
    }

    /**
     * Asks whether to enable sound: key -7 no, key -6 yes, then moves to resource loading.
     * frameCounter is kept at 0, so this screen never ages.
     */
    private static void drawSoundPrompt() throws Exception {
        if (menuDirty) {
            beginBackBuffer();
            if (tempImage == null) {
                logoImage = null;
            }
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            titleSprite.drawWrappedText(currentGraphics, getString(0, 20),
            64, 64, 3);
            menuDirty = false;
            endBackBuffer();
        }
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        if (isPressed(262144)) {
            soundOn = false;
            changeState(21);
            frameCounter = 0;
        } else if (isPressed(131072)) {
            soundOn = true;
            frameCounter = 0;
            changeState(21);
            needsFullRedraw = true;
        }
        drawSubtitles(getString(0, 15), getString(0, 14));
        frameCounter = 0;
    }

    /**
     * Resets progress in memory and in saveData: one unlocked level per difficulty (stored as 0),
     * difficulty 0, no checkpoint, no last level, zero best scores and times. Nothing is written
     * to the record store here.
     */
    private static void resetSaveData() {
        for (int idx = 0; idx < 3; idx++) {
            levelUnlocks[idx] = 1;
            writeByte(saveData, 13 + idx, 0);
        }
        writeByte(saveData, 8, 0);
        writeShort(saveData, 16, (short)0);
        writeByte(saveData, 13, 0);
        writeByte(saveData, 47, 0);
        for (int level = 0; level < 4; level++) {
            for (int diff = 0; diff < 3; diff++) {
                writeShort(saveData, 48 + diff * 8 + level * 2, (short)0);
            }
            writeShort(saveData, 33 + level * 2, (short)0);
            bestTimes[level] = 0;
        }
        difficulty = 0;
        lastUnlocked = 0;
        resetTimers();
    }

    /**
     * Resource loading (state 21) over about 20 frames. Frame 10 opens "/1" and loads slot 2,
     * frame 15 loads slots 1 and 3 and closes the file, and frame 19 copies settings from
     * saveData. The frame after that loads string table 1 and goes to the splash screen. The file
     * stays open between frames 10 and 15.
     */
    private static void loadResourcesStep() throws Exception {
        if (menuDirty) {
            beginBackBuffer();
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            menuDirty = false;
            endBackBuffer();
        }
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        if (frameCounter > 0) {
            drawProgressBar(frameCounter, 20, false);
        }
        if (frameCounter == 10) {
            openResource("/1");
            sprites[2] = loadSprite(2, 2);
        } else if (frameCounter == 15) {
            sprites[1] = loadSprite(1, 1);
            sprites[3] = loadSprite(3, 1);
            closeResource();
        } else if (frameCounter == 19) {
            difficulty = readByte(saveData, 8);
            for (int idx = 0; idx < 3; idx++) {
                // Unlock counts are stored minus one, so a saved 0 means one level.
                levelUnlocks[idx] = (byte)(readByte(saveData, 13 + idx) + 1);
            }
            lastUnlocked = readByte(saveData, 47);
            bestTimes[levelIndex] = readShort(saveData, 33 + levelIndex * 2);
            musicMode = readByte(saveData, 25);
        } else if (frameCounter > 19) {
            loadTextTable(1);
            menuDirty = true;
            changeState(22);
        }
        System.gc();
        drawSubtitles(null, null);
    }

    /**
     * Locked-difficulty message (state 27). Back returns to the difficulty list, and menuKind is
     * set after changeState because changeState picks the main menu kind again.
     */
    private static void drawConfirmMenu() throws Exception {
        clearBackground();
        drawConfirmBox(menuCursor);
        if (isPressed(262144)) {
            state = 2;
            changeState(2);
            menuKind = 4;
        }
        drawSubtitles(getString(0, 17), null);
    }

    /**
     * Splash screen (state 22) with a blinking prompt. Setting state to 2 before changeState(2)
     * makes changeState treat the old state as the menu and re-pick kind 0 or 3, which it skips
     * when coming from 22.
     */
    private static void drawSplashFade() throws Exception {
        if (menuDirty) {
            beginBackBuffer();
            clearBackground();
            sprites[3].drawFrame(currentGraphics, 1, 0, 64, 0, 0, 0);
            menuDirty = false;
            endBackBuffer();
        }
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        titleSprite.palette = 0;
        if (frameCounter % 5 < 3) {
            drawSelectionBar(68);
            titleSprite.drawString(currentGraphics, getString(0, 9), 64, 64, 17);
        }
        if (isPressed(65568)) {
            state = 2;
            changeState(2);
        }
        titleSprite.palette = 0;
        drawSubtitles(null, null);
    }

    /**
     * Credits (state 23). The logo loads on the first dirty frame and frameCounter is set to -40,
     * so the image shows for 40 frames. Texts 36 and then 37 page by themselves, and after the
     * last page of 37 the sound prompt follows.
     */
    private static void drawCreditsScreen() {
        if (menuDirty) {
            beginBackBuffer();
            try {
                if (logoImage == null) {
                    frameCounter = -40;
                    logoImage = Image.createImage("/u.png");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            endBackBuffer();
        }
        if (frameCounter <= 0) {
            if (menuDirty) {
                beginBackBuffer();
                currentGraphics.setClip(0, 0, 128, 128);
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 128, 128);
                currentGraphics.drawImage(logoImage, 64, 25, 3);
                titleSprite.drawWrappedText(currentGraphics, getString(0, 35), 64, 86, 3);
                titleTextId = 36;
                menuDirty = false;
                endBackBuffer();
            }
            // At frame 0 the screen is marked dirty so the first text page renders into the back
            // buffer on the next frame.
            if (frameCounter == 0) {
                menuDirty = true;
            }
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.drawImage(backBuffer, 0, 0, 0);
            return;
        }
        titleIndex = 0;
        showPageCounter = false;
        if (drawVersionScreen()) {
            pageIndex = 0;
            if (titleTextId == 36) {
                titleTextId = 37;
                return;
            }
            changeState(20);
            logoImage = null;
        }
    }

    /**
     * The main menu, the locked-difficulty message and the confirm screen opened from the main
     * menu use frame 0 of sprites[3] with palette 1; every other screen gets plain black.
     */
    public static final void clearBackground() {
        currentGraphics.setClip(0, 0, 128, 128);
        if (state != 2 && (hasSavedGame || state != 5) && state != 27) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            return;
        }
        sprites[3].palette = 1;
        sprites[3].drawFrame(currentGraphics, 0, 0, 0, 0, 0, 0);
    }

    private static void drawWipe() {
        if (wipeTarget != wipeCurrent && !cutsceneActive) {
            int delta;
            // Moves 10 pixels per frame and snaps when within 10. Opening from 128 to 0 passes
            // 118, 108, …, 8 and then 0, which takes 13 frames.
            if ((delta = wipeTarget - wipeCurrent) > -10 && delta < 10) {
                wipeCurrent = wipeTarget;
            } else {
                wipeCurrent += delta > 0 ? 10 : -10;
            }
            needsRedraw = true;
        }
        currentGraphics.setClip(0, 0, 128, 128);
        // Bars of wipeCurrent height cover the top and bottom, so 64 or more hides the whole
        // screen.
        if (wipeCurrent > 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, wipeCurrent);
            currentGraphics.fillRect(0, 128 - wipeCurrent, 128, wipeCurrent);
        }
        if (wipeTarget != wipeCurrent) {
            drawSubtitles(null, null);
        }
    }

    /**
     * -1 in both indexes means no dialog, so updateDialog draws nothing.
     */
    private static void resetMessage() {
        dialogIndex = -1;
        dialogPending = -1;
        dialogLine = null;
        dialogText = null;
    }

    /**
     * Shows dialog lines from the level's table. While dialogPending is 0 or more, lines advance
     * one per key press, and after the last line play resumes with the wipe opening. When only
     * dialogIndex is set, that single line stays until a key is pressed.
     */
    private static void updateDialog() {
        if (dialogPending >= 0) {
            dialogDelay++;
            if (dialogLine == null) {
                dialogLine = getString(2 + levelIndex, dialogIndex);
                dialogText = null;
                // A leading '2' or '1' selects the speaker label shown in braces
                if (dialogLine.charAt(0) == '2') {
                    dialogText = "{" + getString(0, 58) + "}" + dialogLine.substring(1);
                } else if (dialogLine.charAt(0) == '1') {
                    dialogText = "{" + getString(0, 59) + "}" + dialogLine.substring(1);
                }
                // Moving the index on and lowering the count here means each line is fetched once;
                // the following frames reuse dialogText.
                dialogIndex++;
                dialogPending--;
            }
        } else if (dialogIndex >= 0) {
            dialogText = getString(2 + levelIndex, dialogIndex);
        }
        if (dialogText != null) {
            // A first call with null graphics only measures the wrapped height, which sizes the
            // black box before the text is drawn.
            int height = titleSprite.drawWrappedText(null, dialogText, 64, 4, 17);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, height + 2);
            currentGraphics.setColor(0xffffff);
            currentGraphics.drawRect(0, 0, 127, height + 1);
            titleSprite.drawWrappedText(currentGraphics, dialogText, 64, 4, 17);
        }
        if (dialogPending >= 0) {
            // A line must have been up for more than two frames before a key advances it, so the
            // press that opened it cannot also skip it.
            if (dialogDelay > 2 && isPressed(196640)) {
                dialogDelay = 1;
                dialogLine = null;
                if (dialogPending == 0) {
                    dialogDelay = 0;
                    dialogIndex = -1;
                    wipeTarget = 0;
                    dialogPending = -1;
                    dialogText = null;
                    changeState(9);
                    clearInput();
                    return;
                }
            }
        } else if (dialogIndex >= 0 && isPressed(196640)) {
            dialogDelay = 0;
            dialogIndex = -1;
            dialogText = null;
            changeState(9);
            clearInput();
        }
    }

    /**
     * Redraws the 25-pixel HUD strip only on request. The bar is playerStats[3] * 34 / 12 pixels
     * wide, so 12 gives 34 and 6 gives 17.
     */
    private static void drawHealthBar() {
        if (needsRedraw) {
            currentGraphics.setClip(0, 0, 128, 25);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 25);
            currentGraphics.setColor(0xe94c2b);
            currentGraphics.fillRect(26, 12, Actor.playerStats[3] * 34 / 12, 3);
            sprites[1].drawAnimation(currentGraphics, 0, 0, 0, 0, 0, 0, 0);
            needsRedraw = false;
        }
    }

    /**
     * Draws a 22x3 frame 10 pixels above a live enemy's sprite box, converted to screen space with
     * the 25-pixel HUD offset. The fill is health * 20 / max pixels. It is green above half health
     * and blinks red and white otherwise; for example, max 40 and health 15 gives a blinking
     * 7-pixel bar.
     */
    private static void drawActorHealthBar(Actor actor) {
        currentGraphics.setClip(0, 0, 128, 128);
        setClipRect(0, 25, 128, 103);
        if (actor.type == 2 && actor.health > 0) {
            int[] box = actor.spriteBox;
            currentGraphics.setColor(0xffffff);
            currentGraphics.drawRect(box[0] - cameraX, box[1] - cameraY - 10 + 25, 21, 2);
            if (actor.health > LevelData.enemyMaxHealth[difficulty] >> 1) {
                currentGraphics.setColor(0x00ff00);
            } else {
                int color = frameCounter % 2 == 0 ? 0xff0000 : 0xffffff;
                currentGraphics.setColor(color);
            }
            currentGraphics.fillRect(box[0] - cameraX + 1, box[1] - cameraY - 9 + 25,
            actor.health * 20 / LevelData.enemyMaxHealth[difficulty], 1);
        }
    }

    /**
     * Steps 0 and 1 open the tileset file and load this level's tileset, then close the file.
     * Steps 2 and 3 only collect garbage.
     */
    private static void loadTilesetStep(int step) throws Exception {
        if (step == 0) {
            openResource("/6");
            iconSprite = loadSprite(soundSlots[levelIndex], 2);
        } else if (step == 1) {
            closeResource();
        }
        System.gc();
    }

    private static void ensureBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(144, 128);
        }
        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
        // Any use of the back buffer may overwrite cached tiles, so the next tile update redraws
        // everything.
        fullRedraw = true;
    }

    /**
     * Sends all drawing through currentGraphics into the back buffer until endBackBuffer; the two
     * calls must be paired.
     */
    private static void beginBackBuffer() {
        ensureBackBuffer();
        savedGraphics = currentGraphics;
        currentGraphics = backGraphics;
    }

    private static void endBackBuffer() {
        currentGraphics = savedGraphics;
    }

    // The back buffer doubles as a wrapping 12x10 tile cache; only newly exposed tiles are redrawn
    private static void updateTileCache(int viewX, int viewY) {
        // Shifting a negative y by a tile before dividing makes the division round down. For
        // example, -5 becomes -17, which divides to row -1 and not 0.
        if (viewY < 0) {
            viewY -= 12;
        }
        int firstCol;
        int clipFirstCol = firstCol = viewX / 12;
        int lastCol;
        int clipLastCol = lastCol = (viewX + 128 - 1) / 12;
        int firstRow = viewY / 12;
        int lastRow = (viewY + 103 - 1) / 12;
        if (viewY < 0) {
            viewY += 12;
        }
        if (firstCol < 0) {
            firstCol = 0;
            clipFirstCol = 0;
        } else if (firstCol > mapWidth - 1) {
            firstCol = mapWidth - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        } else if (firstRow > mapHeight - 1) {
            firstRow = mapHeight - 1;
        }
        // When the column range moved but still overlaps the cache, only the newly exposed columns
        // are drawn at full height, and clipFirstCol/clipLastCol shrink to the columns that were
        // already valid. For example, cached columns 10-20 moving to 11-21 draws column 21 and
        // leaves the clip at 11-20.
        if (!fullRedraw && (firstCol != tileMinX || lastCol != tileMaxX)) {
            if (lastCol >= tileMinX && firstCol <= tileMaxX) {
                if (firstCol < tileMinX) {
                    clipFirstCol = tileMinX;
                    drawTileRange(firstCol, firstRow, tileMinX - 1, lastRow);
                } else if (lastCol > tileMaxX) {
                    clipLastCol = tileMaxX;
                    drawTileRange(tileMaxX + 1, firstRow, lastCol, lastRow);
                }
            } else {
                fullRedraw = true;
            }
        }
        // New rows are drawn only across the already-valid columns, because new columns were drawn
        // at full height above. A range with no overlap redraws everything.
        if (!fullRedraw && (firstRow != tileMinY || lastRow != tileMaxY)) {
            if (lastRow >= tileMinY && firstRow <= tileMaxY) {
                if (firstRow < tileMinY) {
                    drawTileRange(clipFirstCol, firstRow, clipLastCol, tileMinY - 1);
                } else if (lastRow > tileMaxY) {
                    drawTileRange(clipFirstCol, tileMaxY + 1, clipLastCol, lastRow);
                }
            } else {
                fullRedraw = true;
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            drawTileRange(firstCol, firstRow, lastCol, lastRow);
        }
        tileMinX = firstCol;
        tileMinY = firstRow;
        tileMaxX = lastCol;
        tileMaxY = lastRow;
        blitTileCache(viewX, viewY);
    }

    /**
     * Tile (col, row) lives at cache cell (col % 12, row % 10), so col 25, row 13 is drawn at
     * pixel (12, 36). The 12x10 cells cover any 128x103 view.
     */
    private static void drawTileRange(int fromCol, int fromRow, int toCol, int toRow) {
        for (int col = fromCol; col <= toCol; col++) {
            int cacheCol = col % 12;
            for (int row = fromRow; row <= toRow; row++) {
                int cacheRow = row % 10;
                drawTile(backGraphics, cacheCol * 12, cacheRow * 12, col, row);
            }
        }
    }

    /**
     * Copies the view out of the wrapping 144x120 cache to screen y 25 with one, two or four
     * blits, depending on whether the view crosses the right or bottom edge of the cache. For
     * example, viewX 140 gives srcX 140 and wrapX 124: the first 4 columns come from cache x 140
     * and the remaining 124 from cache x 0, drawn at screen x 4.
     */
    private static void blitTileCache(int viewX, int viewY) {
        if (viewY < 0) {
            // Maps a negative y onto the same cache row as its positive equivalent.
            viewY = viewY % 120 + 120;
        }
        int srcX = viewX % 144;
        int srcY = viewY % 120;
        int wrapX = (viewX + 128) % 144;
        int wrapY = (viewY + 103) % 120;
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                blitRegion(srcX, srcY, 128, 103, 0, 25);
                return;
            }
            blitRegion(srcX, srcY, 128, 103 - wrapY, 0, 25);
            blitRegion(srcX, 0, 128, wrapY, 0, 128 - wrapY);
            return;
        }
        if (wrapY > srcY) {
            blitRegion(srcX, srcY, 128 - wrapX, 103, 0, 25);
            blitRegion(0, srcY, wrapX, 103, 128 - wrapX, 25);
            return;
        }
        blitRegion(srcX, srcY, 128 - wrapX, 103 - wrapY, 0, 25);
        blitRegion(srcX, 0, 128 - wrapX, wrapY, 0, 128 - wrapY);
        blitRegion(0, srcY, wrapX, 103 - wrapY, 128 - wrapX, 25);
        blitRegion(0, 0, wrapX, wrapY, 128 - wrapX, 128 - wrapY);
    }

    private static void blitRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip limits the draw to the destination rectangle, and offsetting the whole image
        // places source (srcX, srcY) at (destX, destY).
        setClipRect(destX, destY, width, height);
        currentGraphics.drawImage(backBuffer, destX - srcX, destY - srcY, 0);
    }

    private static void drawTile(Graphics graphics, int x, int y, int col, int row) {
        graphics.setClip(x, y, 12, 12);
        // Levels 0-2 and level 3 use different background colours behind the tiles.
        if (levelIndex <= 2) {
            graphics.setColor(0xf1f3bc);
        } else {
            graphics.setColor(0xfee87c);
        }
        graphics.fillRect(x, y, 12, 12);
        int index = col + row * mapWidth;
        if ((tileGraphics[index] & 0xff) != 255) {
            int flip = 0;
            int tile = tileGraphics[index] & 0x7f;
            if ((tileGraphics[index] & 0x80) != 0) {
                flip = 1;
            }
            iconSprite.drawModule(graphics, tile, x, y, flip);
        }
    }

    /**
     * Fills a freed slot first and appends otherwise. When the table is full with no free slots
     * the actor is dropped. storeSlot starts at -1, meaning no saved record.
     */
    public static final void addActor(Actor actor) {
        actor.storeSlot = -1;
        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = actor;
            return;
        }
        if (actorCount >= maxActors) {
            return;
        }
        actors[actorCount++] = actor;
    }

    public static final void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // Searches by identity. The saved-record map entry is marked -1, and the slot is nulled
        // and recycled while actorCount stays the same.
        for (int idx = 0; idx < actorCount; idx++) {
            if (actors[idx] == actor) {
                if (actor.storeSlot != -1) {
                    actorSlotMap[actor.storeSlot] = -1;
                }
                actors[idx].release();
                actors[idx] = null;
                freeSlots[freeCount++] = idx;
                return;
            }
        }
    }

    public static final Actor findActorById(int id) {
        // The player is checked first because it is not kept in the actor table.
        if (player != null && player.id == id) {
            return player;
        }
        for (int idx = 0; idx < actorCount; idx++) {
            if (actors[idx] != null && actors[idx].id == id) {
                return actors[idx];
            }
        }
        return null;
    }

    /**
     * Writes the 14-byte record for slot: action and actionFrame as single bytes, positions as
     * 16-bit values, and extraData and flags as 32-bit values, all little-endian.
     */
    public static final void storeActorState(Actor actor, int slot) {
        actorStore[slot * 14] = (byte) actor.action;
        actorStore[slot * 14 + 1] = (byte) actor.actionFrame;
        writeShort(actorStore, slot * 14 + 2, (short) actor.posX);
        writeShort(actorStore, slot * 14 + 4, (short) actor.posY);
        writeInt(actorStore, slot * 14 + 6, actor.extraData);
        writeInt(actorStore, slot * 14 + 10, actor.flags);
    }

    public static final void restoreActorState(Actor actor, int slot) {
        actor.action = actorStore[slot * 14];
        actor.actionFrame = actorStore[slot * 14 + 1];
        actor.posX = readShort(actorStore, slot * 14 + 2);
        actor.posY = readShort(actorStore, slot * 14 + 4);
        actor.extraData = readInt(actorStore, slot * 14 + 6);
        actor.flags = readInt(actorStore, slot * 14 + 10);
    }

    /**
     * Builds actors from the level's entity records. Each record is a count byte and that many
     * little-endian 16-bit parameters, at most 20. Every non-player actor gets the next spawn slot
     * in file order. A fresh spawn saves its start state in actorStore, while a restore loads the
     * saved record and skips actors whose record starts with action byte -1.
     */
    private static void spawnLevelActors(boolean restore) {
        short[] params = new short[20];
        int pos = 0;
        int slot = 0;
        while (pos < levelEntities.length) {
            byte count = levelEntities[pos++];
            for (int param = 0; param < count; param++) {
                params[param] = (short) ((levelEntities[pos++] & 0xff) + (levelEntities[pos++] << 8));
            }
            Actor actor;
            if ((actor = new Actor(params)).type != 0) {
                actor.storeSlot = slot++;
                if (!restore) {
                    storeActorState(actor, slot - 1);
                    for (int idx = 0; idx < maxActors; idx++) {
                        actorSlotMap[idx] = 0;
                    }
                } else {
                    if (actorStore[(slot - 1) * 14] == -1) {
                        continue;
                    }
                    restoreActorState(actor, slot - 1);
                }
            }
            // Type 0 is the player. Only the first one becomes player, and none are added to the
            // table.
            if (actor.type == 0) {
                if (player == null) {
                    player = actor;
                }
                continue;
            }
            addActor(actor);
            actors[actorCount - 1].storeSlot = slot - 1;
        }
    }

    /**
     * Releases every actor and resets the table and free list. The player and focus actor are
     * dropped too.
     */
    public static final void clearActors() {
        Actor.resetStatics();
        for (int idx = 0; idx < actorCount; idx++) {
            if (actors[idx] != null) {
                actors[idx].release();
                actors[idx] = null;
            }
        }
        actorCount = 0;
        freeCount = 0;
        player = null;
        focusActor = null;
    }

    private static void loadTitleSprite() throws Exception {
        openResource("/1");
        titleSprite = loadSprite(0, 1);
        closeResource();
    }

    private static void loadLevelEntities(int level) throws Exception {
        openResource(resourceNames[level]);
        // Levels 0 and 2 read entry 1 and levels 1 and 3 read entry 4 of their file.
        levelEntities = readEntry(1 + level % 2 * 3);
        closeResource();
    }

    /**
     * Level loading spread over frames 1-24 so each frame does one step and the screen keeps
     * updating. Slots 4-15 get sprites 0-11 from "/2" on frames 11-22, with slot 5 loaded in mode
     * 2. Only frame 24 spawns actors and returns true. An exception abandons that frame's step and
     * returns false.
     */
    private static boolean loadStep() {
        try {
            if (frameCounter == 1) {
                return false;
            }
            if (frameCounter == 2) {
                writeByte(saveData, 8, (int) difficulty);
                stopSound();
                // Creating the back buffer here also forces a full tile redraw on the first play
                // frame.
                ensureBackBuffer();
                menuScrollTop = 0;
                menuScrollOffset = 0;
                if (tempImage != null) {
                    tempImage = null;
                }
                if (sprites[3] != null) {
                    sprites[3].release();
                    sprites[3] = null;
                }
                return false;
            }
            if (frameCounter == 3) {
                loadTextTable(2 + levelIndex);
                return false;
            }
            if (frameCounter == 4) {
                loadMap(levelIndex);
                return false;
            }
            if (frameCounter < 9) {
                loadTilesetStep(frameCounter - 5);
                return false;
            }
            if (frameCounter == 9) {
                loadLevelEntities(levelIndex);
                return false;
            }
            if (frameCounter == 10) {
                openResource("/2");
                return false;
            }
            if (frameCounter < 23) {
                int spriteIndex;
                int slot = (spriteIndex = frameCounter - 11) + 4;
                sprites[slot] = loadSprite(spriteIndex, slot == 5 ? 2 : 1);
                return false;
            }
            if (frameCounter == 23) {
                closeResource();
                return false;
            }
            if (frameCounter != 24) {
                return false;
            }
            Actor.resetStatics();
            spawnLevelActors(false);
            pendingNewGame = true;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Releases everything loadStep created for the level: actors, sprite slots 4-15, entities,
     * tileset, map layers and the dialog table.
     */
    private static void unloadLevel() {
        clearActors();
        for (int idx = 15; idx >= 4; idx--) {
            if (sprites[idx] != null) {
                sprites[idx].release();
                sprites[idx] = null;
            }
        }
        levelEntities = null;
        iconSprite.release();
        iconSprite = null;
        freeMap();
        unloadTextTable(2 + levelIndex);
        System.gc();
    }

    /**
     * Restarts the current level. With resume set and a checkpoint recorded at save offset 16, the
     * player's position, facing and counters come from the save, and timers[1] counts this restart
     * against the score. Without resume the counters are cleared and the checkpoint flag is reset.
     */
    private static void startLevel(boolean resume) {
        stopSound();
        clearActors();
        System.gc();
        spawnLevelActors(resume);
        shakeFrames = 0;
        if (resume) {
            incrementCounter(1);
            if (readShort(saveData, 16) != 0) {
                player.posX = readShort(saveData, 18);
                player.posY = readShort(saveData, 20);
                player.facingLeft = readShort(saveData, 22) == 1;
                timers[0] = readShort(saveData, 29);
                bestTimes[levelIndex] = readShort(saveData, 33 + levelIndex * 2);
                timers[2] = readShort(saveData, 31);
                timers[3] = readShort(saveData, 45) * 1000;
            } else {
                resetTimers();
            }
        } else {
            resetTimers();
            writeShort(saveData, 16, (short) 0);
        }
        resetGame();
        resetMessage();
        wipeCurrent = 128;
        wipeTarget = 0;
        changeState(9);
    }

    /**
     * A map layer entry starts with width and height bytes followed by width*height cell bytes.
     * Reading one also sets mapWidth and mapHeight.
     */
    private static byte[] readMapLayer(int entry) throws Exception {
        int size = seekEntry(entry);
        mapWidth = readStreamByte() & 0xff;
        mapHeight = readStreamByte() & 0xff;
        byte[] layer;
        readFully(layer = new byte[size - 2], 0, layer.length);
        return layer;
    }

    /**
     * Level parity picks the entries: collision 2 or 5 and graphics 0 or 3. A layer is loaded only
     * when null, and freeMap nulls both. Collision bytes of -1 are turned into 0.
     */
    private static void loadMap(int level) throws Exception {
        openResource(resourceNames[level]);
        int variant = level % 2;
        if (tileCollision == null) {
            tileCollision = readMapLayer(2 + variant * 3);
        }
        if (tileGraphics == null) {
            tileGraphics = readMapLayer(0 + variant * 3);
        }
        worldWidth = mapWidth * 12;
        worldHeight = mapHeight * 12;
        closeResource();
        for (int idx = 0; idx < tileCollision.length; idx++) {
            if (tileCollision[idx] == -1) {
                tileCollision[idx] = 0;
            }
        }
    }

    private static void freeMap() {
        tileGraphics = null;
        tileCollision = null;
        System.gc();
    }

    /**
     * Any cell outside the map reports 20.
     */
    public static final int getCollision(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            if (row < 0) {
                return 0;
            }
            return tileCollision[col + row * mapWidth];
        }
        return 20;
    }

    /**
     * Writes outside the map are ignored.
     */
    public static final void setCollision(int col, int row, int value) {
        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
            tileCollision[col + row * mapWidth] = (byte) value;
            return;
        }
    }

    /**
     * Returns a value from min up to but not including max, or max when the two are equal. For
     * example, (3, 7) with a raw value of 10 gives 3 + 10 % 4 = 5.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value *= -1;
            }
            return min + value % (max - min);
        }
        return max;
    }

    private static Sprite loadSprite(int index, int mode) throws Exception {
        Sprite sprite = new Sprite();
        sprite.load(readEntry(index), 0, (byte) mode);
        System.gc();
        return sprite;
    }

    public static final Sprite getSprite(int index) {
        return sprites[index];
    }

    /**
     * The entry number matches the table number in the text file "/5".
     */
    private static void loadTextTable(int table) throws Exception {
        openResource("/5");
        byte[] data = readEntry(table);
        closeResource();
        parseTextTable(table, data);
    }

    private static void unloadTextTable(int table) {
        freeTextTable(table);
    }

    /**
     * Table layout: a 4-byte little-endian count, then count 2-byte lengths, then the string
     * bodies in the same order. An exception ends parsing and leaves the rest of the table null.
     */
    static final void parseTextTable(int table, byte[] data) {
        if (data == null) {
            return;
        }
        try {
            InputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            DataInputStream entryInput = null;
            int count;
            short[] lengths = new short[count = input.read() & 0xff | (input.read() & 0xff) << 8
                    | ((input.read() & 0xff) << 16 | (input.read() & 0xff) << 24)];
            for (int idx = 0; idx < count; idx++) {
                lengths[idx] = (short) (input.read() & 0xff | (input.read() & 0xff) << 8);
            }
            stringTable[table] = new String[count];
            for (int idx = 0; idx < count; idx++) {
                short length;
                byte[] raw = new byte[length = lengths[idx]];
                byte[] utf = new byte[length + 2];
                input.read(raw, 0, length);
                // Prefix the length so readUTF can decode the entry
                utf[0] = (byte) (raw.length >> 8);
                utf[1] = (byte) raw.length;
                System.arraycopy(raw, 0, utf, 2, raw.length);
                stream = new ByteArrayInputStream(utf);
                entryInput = new DataInputStream(stream);
                stringTable[table][idx] = entryInput.readUTF();
            }
            input.close();
            stream.close();
            entryInput.close();
        } catch (Exception ex) {}
    }

    static final void freeTextTable(int table) {
        for (int idx = stringTable[table].length - 1; idx >= 0; idx--) {
            stringTable[table][idx] = null;
        }
        stringTable[table] = null;
    }

    /**
     * Returns "" when the table is not loaded or the entry is empty.
     */
    static final String getString(int table, int index) {
        if (stringTable[table] == null) {
            return "";
        }
        if (stringTable[table][index] == null) {
            return "";
        }
        return stringTable[table][index];
    }

    /**
     * These helpers write little-endian and return the offset just past what they wrote.
     */
    static final int writeByte(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        return offset;
    }

    static final int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        return offset;
    }

    static final int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        buffer[offset++] = (byte) (value >>> 16 & 0xff);
        buffer[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    static final byte readByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    /**
     * Reassembles little-endian bytes and sign-extends through short, so bytes FF FF read as -1.
     */
    static final short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    static final int readInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    /**
     * Opens a chunked resource and reads its header: total entries, chunk count and the first
     * entry of each chunk, followed by chunk 0's offsets. closeResource keeps resourcePath, so
     * reopening the same path is a no-op that keeps the loaded index, and seekEntry reopens the
     * stream when needed.
     */
    static final void openResource(String path) throws Exception {
        if (resourcePath != null && path.compareTo(resourcePath) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeResource();
        }
        resourcePath = path;
        resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
        indexTotal = (short) readStreamShort();
        chunkTotal = (short) readStreamShort();
        chunkStarts = new short[chunkTotal];
        for (int idx = 0; idx < chunkTotal; idx++) {
            chunkStarts[idx] = (short) readStreamShort();
        }
        currentChunk = 0;
        readChunkOffsets();
    }

    /**
     * Offsets for the entries of the current chunk plus one end offset. The last chunk's count
     * runs up to indexTotal.
     */
    private static void readChunkOffsets() throws Exception {
        int count;
        if (currentChunk == chunkTotal - 1) {
            count = indexTotal - chunkStarts[currentChunk];
        } else {
            count = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        chunkOffsets = new int[count + 1];
        for (int idx = 0; idx < count + 1; idx++) {
            chunkOffsets[idx] = readStreamInt();
        }
    }

    /**
     * Resets the position to 0 because a reopened stream starts at the beginning of the file.
     */
    static final void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        streamPosition = 0;
        System.gc();
    }

    /**
     * Finds the chunk holding the entry, which is the last one whose first index is no greater
     * than it, and switches files if needed. Chunk 0 is the base path and chunk n is path + "." +
     * n. After seeking, the entry's first byte is skipped, so the returned size is one less than
     * the gap between offsets. For example, offsets 50 and 90 give a 39-byte entry starting at 51.
     */
    static final int seekEntry(int entry) throws Exception {
        int chunk;
        for (chunk = chunkTotal - 1; chunk >= 0 && chunkStarts[chunk] > entry; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeResource();
            if (currentChunk == 0) {
                // Reopening chunk 0 has to get past its header again before its offset table can
                // be read.
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                readStreamShort();
                readStreamShort();
                for (int idx = 0; idx < chunkTotal; idx++) {
                    readStreamShort();
                }
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
            }
            readChunkOffsets();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
            }
        }
        int local = entry - chunkStarts[currentChunk];
        int offset = chunkOffsets[local];
        int size = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
        seekTo(offset);
        readStreamByte();
        return size;
    }

    static final byte[] readEntry(int entry) throws Exception {
        byte[] data;
        readFully(data = new byte[seekEntry(entry)], 0, data.length);
        return data;
    }

    /**
     * Moving forward skips the difference. Moving backward reopens the current chunk and skips
     * from its start, so offsets are absolute within each file.
     */
    static final void seekTo(int offset) throws Exception {
        if (streamPosition == offset) {
            return;
        }
        if (streamPosition > offset) {
            closeResource();
            if (currentChunk == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
            }
        } else {
            offset -= streamPosition;
        }
        skipBytes(offset);
    }

    static final void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Only bytes actually read advance streamPosition; -1 is returned at end of stream.
     */
    static final int readStreamByte() throws Exception {
        int value;
        if ((value = resourceStream.read()) >= 0) {
            streamPosition++;
        }
        return value;
    }

    static final int readStreamShort() throws Exception {
        return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8;
    }

    static final int readStreamInt() throws Exception {
        return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8 | ((readStreamByte() & 0xff) << 16 | (readStreamByte() & 0xff) << 24);
    }

    /**
     * Repeats read until length bytes have arrived, then advances streamPosition by length.
     */
    static final int readFully(byte[] buffer, int offset, int length) throws Exception {
        int pos = offset;
        int remaining = length;
        while (remaining > 0) {
            int read = resourceStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
        }
        streamPosition += length;
        return length;
    }

    private static String menuItemText(int kind, int index) {
        return getString(0, menuItems[kind][index]);
    }

    /**
     * Kind 2 lists one numbered row per unlocked level. Kinds 0 and 3 show a five-row scrolling
     * window with up and down arrows when there is more above or below. The other kinds list every
     * row. The sound item shows its on/off state.
     */
    private static void drawMenuItems(int kind, int centerX, int y) {
        if (kind == 2) {
            int lineY = 38;
            titleSprite.drawString(currentGraphics, getString(0, 10), centerX, 23, 17);
            for (int level = 0; level < levelUnlocks[difficulty]; level++) {
                String label = menuItemText(kind, 0) + " " + (level + 1);
                if (menuCursor == level) {
                    drawSelectionBar(lineY + 10 + 4);
                }
                titleSprite.drawString(currentGraphics, label, centerX, lineY + 10, 17);
                lineY += 12;
            }
            drawSubtitles(getString(0, 17), getString(0, 54));
            return;
        }
        if (kind != 0 && kind != 3) {
            for (int idx = 0; idx < menuItems[kind].length; idx++) {
                String label = menuItemText(kind, idx);
                if (kind != 0 && kind != 3 || !PromoMenu.isAvailable() || menuItems[kind][idx] != 27
                        && menuItems[kind][idx] != 60 && menuItems[kind][idx] != 61) {
                    titleSprite.palette = 0;
                } else {
                    titleSprite.palette = 1;
                }
                if (menuCursor == idx) {
                    drawSelectionBar(y + 4);
                }
                if (menuItems[kind][idx] == 23) {
                    label = label + ":" + (soundOn ? getString(0, 21) : getString(0, 22));
                }
                titleSprite.drawString(currentGraphics, label, centerX, y, 17);
                y += 12;
            }
            titleSprite.palette = 0;
            if (!subMenuOpen) {
                if (kind == 1 || kind == 5) {
                    drawSubtitles(getString(0, 17), getString(0, 54));
                    return;
                }
                if (kind == 4) {
                    drawSubtitles(getString(0, 17), getString(0, 54));
                    return;
                }
                drawHud();
            }
        } else {
            for (int idx = menuScrollTop; idx < menuScrollTop + 5 && idx < menuItems[kind].length; idx++) {
                String label = menuItemText(kind, idx);
                if (kind != 0 && kind != 3 || !PromoMenu.isAvailable() || menuItems[kind][idx] != 27
                        && menuItems[kind][idx] != 60 && menuItems[kind][idx] != 61) {
                    titleSprite.palette = 0;
                    newBadgeShown = false;
                } else {
                    titleSprite.palette = 1;
                    // Remembers the promo row's y for the badge. That row uses the highlight
                    // palette and is drawn left-anchored at blinkTimer, so it scrolls across the
                    // screen.
                    newBadgeY = y;
                    newBadgeShown = true;
                }
                if (menuCursor == idx) {
                    drawSelectionBar(y + 4);
                }
                if (menuItems[kind][idx] == 23) {
                    label = label + ":" + (soundOn ? getString(0, 21) : getString(0, 22));
                }
                if (kind != 0 && kind != 3 || !PromoMenu.isAvailable() || menuItems[kind][idx] != 27
                        && menuItems[kind][idx] != 60 && menuItems[kind][idx] != 61) {
                    titleSprite.drawString(currentGraphics, label, centerX, y, 17);
                } else {
                    titleSprite.drawString(currentGraphics, label, blinkTimer, y, 20);
                }
                y += 12;
            }
            if (menuScrollTop < menuItems[kind].length - 5) {
                sprites[1].drawAnimation(currentGraphics, 4, 0, 64, 107, 0, 0, 0);
            }
            if (menuScrollTop > 0) {
                sprites[1].drawAnimation(currentGraphics, 5, 0, 64, 35, 0, 0, 0);
            }
            titleSprite.palette = 0;
            if (!subMenuOpen) {
                drawSubtitles(null, getString(0, 54));
                return;
            }
        }
    }

    /**
     * Key -1 or '2' moves up and key -2 or '8' moves down, wrapping through count. On the
     * scrolling main menus, menuScrollOffset moves inside the five-row window and the window
     * scrolls at its edges. There the cursor stops at the first and last rows instead of wrapping,
     * because the cursor stays put whenever menuScrollTop is clamped.
     */
    private static void moveMenuCursor(int count) {
        if (count <= 0) {
            return;
        }
        if (isPressed(16388)) {
            if (menuKind != 0 && menuKind != 3 || state != 2) {
                // Adding count - 1 and taking the remainder steps back one with wrap-around: from
                // 0 in a list of 6 it goes to 5.
                menuCursor += count - 1;
            } else {
                menuScrollOffset--;
                if (menuScrollOffset < 0) {
                    menuScrollOffset = 0;
                    menuScrollTop--;
                }
                if (menuScrollTop < 0) {
                    menuScrollTop = 0;
                } else {
                    menuCursor += count - 1;
                }
            }
            menuDirty = true;
        } else if (isPressed(33024)) {
            if (menuKind != 0 && menuKind != 3 || state != 2) {
                menuCursor++;
            } else {
                menuScrollOffset++;
                if (menuScrollOffset > 4) {
                    menuScrollOffset = 4;
                    menuScrollTop++;
                }
                if (menuScrollTop > count - 5) {
                    menuScrollTop = count - 5;
                } else {
                    menuCursor++;
                }
            }
            menuDirty = true;
        }
        menuCursor %= count;
    }

    /**
     * A red band 11 pixels tall between two gold lines, centred and 92 pixels wide inside the
     * in-game menu box or full width elsewhere. baseY - 8 is its top line.
     */
    private static void drawSelectionBar(int baseY) {
        int width = state == 15 ? 92 : 128;
        int top = baseY - 8;
        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.setColor(0xf3b100);
        currentGraphics.drawLine((128 - width) / 2, top, (128 - width) / 2 + width, top);
        currentGraphics.drawLine((128 - width) / 2, top + 1 + 11, (128 - width) / 2 + width, top + 1 + 11);
        currentGraphics.setColor(0xa70000);
        currentGraphics.fillRect((128 - width) / 2, top + 1, width + 1, 11);
    }

    /**
     * Keeps saveData as record 1 of the record store. Loading with no record leaves saveData
     * untouched, and saving creates the record the first time. Exceptions are ignored.
     */
    public static final void persistSave(boolean write) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("prince", true)).getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveData, 0, 200);
            } else if (write) {
                store.setRecord(1, saveData, 0, 200);
            } else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Maps key codes to bits: '0'-'9' to bits 0-9, '#' to 1024, '*' to 2048, and codes -1 to -7 to
     * bits 12-18. Combined masks elsewhere therefore accept either a negative code or a digit, and
     * unknown codes give 0.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // Steps through a fixed key sequence; returns true once the sequence completes
    private static boolean checkSpecialKey() {
        // The expected bit goes 2, 1, 4, 64, which by mapKeyCode are '1', '0', '2', '6'. Any other
        // press restarts the sequence. updateGame and handleMenuInput share this state.
        if (isPressed(specialKeyState)) {
            if (specialKeyState == 2) {
                specialKeyState = 1;
            } else if (specialKeyState == 1) {
                specialKeyState = 4;
            } else if (specialKeyState == 4) {
                specialKeyState = 64;
            } else if (specialKeyState == 64) {
                specialKeyState = 2;
                return true;
            }
        } else if (anyKeyPressed()) {
            specialKeyState = 2;
        }
        return false;
    }

    public static final void updateInputFrame() {
        // idleFrames becomes 1 on a frame with a press and counts up afterwards.
        if (pressedState != 0) {
            idleFrames = 0;
        }
        idleFrames++;
        // heldFrames restarts when the held set changes: it is set to -1 and incremented to 0 if
        // anything is held, then counts the frames the same set stays down.
        if (heldSnapshot != heldState) {
            heldFrames = -1;
        }
        if (heldSnapshot != 0) {
            heldFrames++;
        }
        heldSnapshot = heldState;
        pressedState = pressedNow;
        releasedSnapshot = releasedNow;
        pressedNow = 0;
        releasedNow = 0;
    }

    protected final void keyPressed(int keyCode) {
        // While Actor.inputLock is positive, key -5 and '5' are ignored completely.
        if (Actor.inputLock > 0 && (keyCode == -5 || keyCode == 53)) {
            return;
        }
        pressedNow |= mapKeyCode(keyCode);
        // Also marking the key in heldSnapshot makes a tap shorter than one frame still count as
        // held for that frame.
        heldSnapshot |= pressedNow;
        heldState |= pressedNow;
    }

    protected final void keyReleased(int keyCode) {
        releasedNow |= mapKeyCode(keyCode);
        // Released keys leave heldState at once, but heldSnapshot keeps them until the next
        // updateInputFrame.
        heldState &= ~releasedNow;
    }

    public static final boolean isHeld(int mask) {
        if ((heldSnapshot & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPressed(int mask) {
        if ((pressedState & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isReleased(int mask) {
        if ((releasedSnapshot & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean anyKeyPressed() {
        if (pressedState != 0) {
            return true;
        }
        return false;
    }

    public static final void clearInput() {
        heldState = 0;
        heldSnapshot = 0;
        pressedState = 0;
        releasedSnapshot = 0;
        pressedNow = 0;
        releasedNow = 0;
    }

    /**
     * Drops the masked keys from every stage, so a press already handled is not seen again this
     * frame or the next.
     */
    public static final void clearKeys(int mask) {
        heldState &= ~mask;
        heldSnapshot &= ~mask;
        pressedState &= ~mask;
        releasedSnapshot &= ~mask;
        pressedNow &= ~mask;
        releasedNow &= ~mask;
    }

    /**
     * Loads the six sound entries of "/7". An entry of one byte or less leaves its slot null, and
     * playSound then ignores that id.
     */
    private static void loadSounds() {
        try {
            openResource("/7");
            for (int idx = 0; idx < 6; idx++) {
                byte[] data;
                if ((data = readEntry(idx)).length > 1) {
                    sounds[idx] = new Sound(data, 1);
                }
            }
            closeResource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nothing plays while sound is off or for an unloaded id. Replaying the current sound restarts
     * it; another sound stops the current one first. playingSound is updated only when play
     * succeeds.
     */
    public static final void playSound(int soundId, int loops) {
        if (soundOn && soundId >= 0 && sounds[soundId] != null) {
            if (soundId == playingSound && sounds != null) {
                try {
                    sounds[soundId].stop();
                    sounds[soundId].play(loops);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            if (playingSound >= 0) {
                stopSound();
            }
            sounds[soundId].resume();
            try {
                sounds[soundId].play(loops);
                playingSound = soundId;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final void playSoundById(int soundId) {
        playSound(soundId, 1);
    }

    /**
     * Forgets the current sound even when stopping throws, so the next playSound does not try to
     * stop it again.
     */
    public static final void stopSound() {
        try {
            if (playingSound < 0 || sounds == null || sounds[playingSound] == null) {
                return;
            }
            sounds[playingSound].stop();
            playingSound = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            playingSound = -1;
        }
    }
}
