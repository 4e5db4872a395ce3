/*
 * Runs the game's shared state and per-frame drawing from static fields on a 240x320 canvas. Menu
 * frames go through updateMenuScreen into handleMenuInput, which reads and writes bytes in
 * saveData and moves between menu pages by pushing and popping a small screen stack. setLevel
 * clears cached images and enters state 9; after loading, updateStageIntro builds the HUD views
 * and enters state 8. During play drawHud, updateButton and drawStatBar draw the HUD, and
 * drawTileMap draws two tile layers from sheets that loadSprites2 prepares in steps 0, 1 and 2 for
 * the current level. Entities live in a fixed 600-slot array, and removed slots are reused before
 * the array grows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameContext extends Canvas implements Runnable, PlayerListener {

    static SpriteSheet mainFont;
    static SpriteSheet backgroundSprite = null;
    static SpriteSheet bannerPainter = null;
    static SpriteSheet overlaySprite = null;
    /**
     * One tile sheet per map layer, indexed 0 and 1 like tileBlocks; loadSprites2 step 0 fills it
     * and step 2 builds its images, which drawTileFrame then reads.
     */
    private static SpriteSheet[] sheetCache = new SpriteSheet[2];
    public static SpriteSheet[] sprites;
    private static Image backgroundImage;
    private static Image titleImage;
    public static BitmapFont chineseFont = new BitmapFont("ChineseFont.pak");
    private static Graphics graphics;
    static int phase = 2;
    public static int frameCounter2 = 0;
    public static int lastPaintFrame = 0;
    public static int screenId;
    public static int cameraY;
    public static int animTick2;
    public static int cameraX2;
    public static int cameraY2;
    public static int desiredCameraY;
    public static int cameraVelY;
    public static int loadStep;
    public static int loadFlags;
    public static int bgStep;
    public static int dialogLevel;
    public static int stateParam;
    public static int bonusPoints;
    public static int cameraCenterY;
    public static boolean busy;
    public static int[] cameraBounds = new int[4];
    public static int primaryValue = 1;
    public static int secondaryValue = 2;
    public static boolean debugMode = false;
    static boolean dirty;
    private static boolean dialogOpen;
    private static int subScreenStep = 0;
    static int counter = 0;
    /**
     * Indexed by currentLevel, so there are 11 levels, which matches the cap of 11 on itemCount;
     * type 4 skips the tile sheets, draws the aim gauge and footer instead of the score, and uses
     * the first enemy61MaxHp entry.
     */
    static final int[] levelTypes = {0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
    public static int currentLevel;
    public static int itemCount;
    public static boolean gameOver;
    public static boolean isMuted;
    public static byte flashTimer;
    public static int entityCount;
    public static boolean alertActive;
    public static boolean inputPending;
    public static int isPlayerBusy;
    public static int activeCount2;
    public static int tileSize2 = 24;
    public static int[] stats = new int[5];
    static int animTick = 0;
    static int cursorY = 0;
    public static int difficulty = 0;
    private static int currentPage = 0;
    public static int cursorRow;
    // Item ids shown on each menu page
    private static int[][] menuItemIds = {{1, 3, 35, 28, 29, 5, 4, 6, 7, 8}, {12, 13, 4, 6, 0, 8}, {10},
            {2, 1, 3, 35, 28, 29, 5, 4, 6, 7, 8}, {30, 31, 32}, {24, 88, 81}, {24, 88}, {47, 48}, {36, 37}};
    /**
     * Parallel arrays form an eight-deep stack of screen, page and cursor; stackDepth -1 means
     * empty, and a ninth push without a pop would index past the arrays.
     */
    private static int[] savedScreens = new int[8];
    private static int[] savedPages = new int[8];
    private static int[] savedSelections = new int[8];
    private static int stackDepth = -1;
    static boolean initialized = false;
    static int gameMode = 0;
    static boolean soundOn = true;
    public static int fadeLevel;
    public static int currentOffset;
    public static GameObject bossEntity;
    public static GameObject logoView;
    public static GameObject bannerView;
    public static GameObject footerView;
    public static byte heroFrame = 52;
    public static int offsetX;
    public static int offsetY;
    public static int fadeTimer;
    public static int messageX;
    public static GameObject buttonSprite;
    public static int angleOffset;
    public static GameObject aimStartSprite;
    public static GameObject aimEndSprite;
    public static int aimEndX;
    public static int aimEndY;
    // Two tile sheet ids per level, the third entry of each triple is unused
    static byte[] tileSheetIds = {4, 5, -1, 4, 5, -1, -1, -1, -1, 4, 5, -1, 2, 3, -1, 0, 1, -1, 2, 3, -1, -1, -1, -1, 0, 1, -1, 6,
            7, -1, 6, 7, -1};
    /**
     * Same triple layout as tileSheetIds and read at currentLevel*3 and currentLevel*3+1; level 3,
     * for example, reads entries 9 and 10, which both give palette 1, while its sheets are 4 and
     * 5.
     */
    static byte[] tileSheetPalettes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};
    public static GameObject firstEntity;
    public static GameObject companion;
    public static GameObject cursor;
    public static int maxObjects = 600;
    /**
     * Entity pool; objectCount is the highest slot ever used, not the number of live entities, and
     * null holes below it are listed in freeSlots.
     */
    public static GameObject[] entities = new GameObject[maxObjects];
    public static int objectCount;
    public static int[] freeSlots = new int[maxObjects];
    public static int freeSlotCount = 0;
    /**
     * Written with -99 by removeObject at the entity's slotIndex, unless that index is -98, the
     * mark addObject gives.
     */
    public static byte[] entityUsed = new byte[maxObjects];
    static SpriteSheet backdrop;
    private static int mapWidth;
    /**
     * One byte per map cell for each of the two layers; the value picks a 24x24 tile image, and
     * 255 leaves the cell empty on that layer.
     */
    private static byte[][] tileBlocks = new byte[2][];
    private static byte[][] tileFlagMaps = new byte[2][];
    private static int barWidth;
    public static boolean allUnlocked = false;
    /**
     * Save bytes read in this class include offset 2 (0 when sound is on), 3 (difficulty to
     * continue), 4 and 5 (whether difficulties 1 and 2 can be chosen), 6+difficulty (progress),
     * 9+difficulty (level to continue) and 136+level (level pickable in gameMode 1).
     */
    static byte[] saveData = new byte[512];
    public static boolean allowInput = true;
    public static boolean allowMove = true;
    public static int lastMusicTrack = -1;

    private static void updateStageIntro() {
        drawTitleScreen();
        // All three must hold in the same frame: loading for this tick has finished, the key was
        // pressed, and more than 111 ticks have passed; until then only the title is drawn.
        if (!loadStage(animTick2) || !wasKeyPressed(65568) || animTick2 <= 111) {
            return;
        }
        writeShort(GameObject.stateBuffer, 0, (short) 0);
        initLevelState();
        resetCamera();
        createViews();
        stopShake();
        // The letterbox starts fully closed at 160 and drawLetterbox opens it toward fadeLevel 0
        // in steps of 20, which takes eight frames.
        currentOffset = 160;
        fadeLevel = 0;
        if (levelTypes[currentLevel] != 4) {
            int[] bounds = new int[4];
            backdrop.fillPieceBox(bounds, 0, 0, -1, 0, 0, 0);
            // The width is taken as bounds[2] minus bounds[0] of the backdrop's first piece;
            // type-4 levels keep the old value.
            barWidth = bounds[2] - bounds[0];
        }
        phase = 2;
        changeState(8);
    }

    private static void updateMenuScreen() {
        int combo;
        // detectCombo result 0 toggles the unlock-all flag and result 1 toggles
        // GameObject.altMode; any other value changes nothing.
        if ((combo = detectCombo()) == 0) {
            allUnlocked = !allUnlocked;
        } else if (combo == 1) {
            GameObject.altMode = !GameObject.altMode;
        }

        graphics.setClip(0, 0, 240, 320);

        // setLevel sets backgroundImage to null, so the first menu frame after a level reloads it
        // here before drawing.
        if (backgroundImage == null) {
            loadSprites(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);

        // The alpha byte B0 dims the background image with a translucent black layer before the
        // menu is drawn over it.
        fillBackground(graphics, 0, 0, 240, 320, 0xB0000000);
        bindSheet(overlaySprite);
        backgroundSprite.paintAnimation(graphics, 17, 0, 0, 0, 0, 0, 0);
        mainFont.setPalette(0);
        drawMenu(currentPage, 120);
        mainFont.setPalette(0);

        if (dialogOpen) {
            showDialog();
        } else {
            // The level list (page 2) has itemCount rows, the number of levels unlocked for the
            // chosen difficulty; every other page has one row per id in menuItemIds.
            moveSelection(currentPage == 2 ? itemCount : menuItemIds[currentPage].length);
        }
        // Input is handled after drawing, so a page change made here shows from the next frame.
        handleMenuInput(currentPage);
    }

    public static final void saveState() {
        stackDepth++;
        savedScreens[stackDepth] = screenId;
        savedPages[stackDepth] = currentPage;
        savedSelections[stackDepth] = cursorRow;
        // The new page always opens on its first row; the old row returns with restoreState.
        cursorRow = 0;
    }

    public static final void restoreState() {
        // Nothing checks for an empty stack, so each call must match an earlier saveState; with
        // stackDepth at -1 the array index fails.
        screenId = savedScreens[stackDepth];
        currentPage = savedPages[stackDepth];
        cursorRow = savedSelections[stackDepth];
        stackDepth--;
        animTick2 = 0;
    }

    private static void handleMenuInput(int menu) {
        if (dialogOpen) {
            // While the confirm dialog is open, this key closes it without acting and the other
            // key runs the action of the item under the cursor.
            if (wasKeyPressed(131072)) {
                dialogOpen = false;
                animTick2 = 0;
                return;
            }
            if (wasKeyPressed(262144)) {
                playSfx(19);
                dialogOpen = false;
                if (menuItemIds[menu][cursorRow] == 8) {
                    screenId = 11;
                    return;
                }
                if (menuItemIds[menu][cursorRow] == 13) {
                    reloadLevel(false);
                    return;
                }
                if (menuItemIds[menu][cursorRow] == 0) {
                    resetAll();
                    changeState(2);
                    return;
                }
                if (menuItemIds[menu][cursorRow] == 81) {
                    resetSaveData();
                    return;
                }
                if (menuItemIds[menu][cursorRow] == 30 || menuItemIds[menu][cursorRow] == 31 || menuItemIds[menu][cursorRow] == 32) {
                    // Wipe the saved progress of the chosen difficulty and start over
                    restoreState();
                    // For difficulty 1 this clears bytes 7, 10 and 13, per-level bytes 26 through
                    // 36, and eleven shorts starting at 213, then saves and starts level 0.
                    writeByte(saveData, 6 + difficulty, 0);
                    writeByte(saveData, 9 + difficulty, 0);
                    writeByte(saveData, 12 + difficulty, 0);
                    for (int i = 0; i < 11; i++) {
                        writeByte(saveData, 15 + difficulty * 11 + i, 0);
                        writeShort(saveData, 191 + difficulty * 11 * 2 + i * 2, (short) 0);
                    }
                    persistSave(true);
                    setLevel(0);
                    return;
                }
            }
        } else if (wasKeyPressed(131072)) {
            if (menu == 2 || menu == 7 || menu == 5 || menu == 6 || menu == 4 || menu == 8) {
                restoreState();
                if (menu == 5) {
                    // After the pop, the page is chosen again from the saved level of the last
                    // difficulty: 0 or 11 and above shows page 0, anything between shows page 3,
                    // whose first row is the continue item 2.
                    if (readByte(saveData, 9 + readByte(saveData, 3)) == 0 || readByte(saveData, 9 + readByte(saveData, 3)) >= 11) {
                        currentPage = 0;
                    } else {
                        currentPage = 3;
                    }
                    return;
                }
                if (menu == 6) {
                    return;
                }
            } else if (menu == 1) {
                changeState(8);
                return;
            }
        } else if (wasKeyPressed(327712)) {
            if (menu == 2) {
                // Locked levels cannot be picked in this mode
                if (gameMode == 1 && readByte(saveData, 136 + cursorRow) == 0 && !allUnlocked) {
                    return;
                }
                playSfx(19);
                // The cursor is copied first because restoreState overwrites cursorRow; the two
                // pops leave both the level list and the page under it before the level starts.
                int savedCursor = cursorRow;
                restoreState();
                restoreState();
                setLevel(savedCursor);
            } else {
                // Cases reached through a plain break play sound 19 after the switch; cases that
                // return skip that sound.
                switch (menuItemIds[menu][cursorRow]) {
                    case 0:
                        dialogOpen = true;
                        break;
                    case 1:
                        // Items 1 and 3 both open the difficulty page 4; initialized false there
                        // starts a new game and true leads on to the level list.
                        saveState();
                        cursorRow = 0;
                        currentPage = 4;
                        gameMode = 0;
                        initialized = false;
                        break;
                    case 2:
                        gameMode = 0;
                        difficulty = readByte(saveData, 3);
                        setLevel(readByte(saveData, 9 + difficulty));
                        break;
                    case 3:
                        gameMode = 0;
                        saveState();
                        cursorRow = 0;
                        currentPage = 4;
                        initialized = true;
                        break;
                    case 4:
                        saveState();
                        cursorRow = 0;
                        // The settings page differs by screen: 6 when screenId is 14, which lacks
                        // the delete-save item 81, and 5 otherwise.
                        currentPage = screenId == 14 ? 6 : 5;
                        break;
                    case 5:
                        saveState();
                        changeState(4);
                        cursorRow = 0;
                        subScreenStep = 0;
                        break;
                    case 6:
                        saveState();
                        cursorRow = 0;
                        currentPage = 7;
                        break;
                    case 7:
                        saveState();
                        changeState(6);
                        break;
                    case 8:
                        dialogOpen = true;
                        break;
                    case 12:
                        changeState(8);
                        break;
                    case 13:
                        dialogOpen = true;
                        break;
                    case 24:
                        // Both flags always flip together, so they stay equal to each other.
                        allowMove = !allowMove;
                        allowInput = !allowInput;
                        animTick2 = 0;
                        if (!allowMove) {
                            // Turning off clears the screen state and sets lastMusicTrack back to
                            // -1; turning on restarts music track 0 on screen 2 and sound track 36
                            // elsewhere.
                            clearScreenState();
                            lastMusicTrack = -1;
                            break;
                        }
                        if (screenId == 2) {
                            playMusicTrack(0, 1);
                            break;
                        }
                        playSfxTrack(36, 1, false);
                        break;
                    case 28:
                        if (Options.isFirstAvailable()) {
                            markSlotSaved(0);
                            saveState();
                            changeState(7);
                            int slot = 0;
                            Options.openFirst("", 0);
                        }
                        break;
                    case 29:
                        markSlotSaved(1);
                        saveState();
                        changeState(7);
                        if (Options.isSecondAvailable()) {
                            Options.openSecond("", 0);
                        }
                        break;
                    case 30:
                    case 31:
                    case 32:
                        // Row 0, 1 or 2 of page 4 becomes the difficulty; difficulties 1 and 2
                        // stay blocked while save bytes 4 and 5 are zero.
                        difficulty = cursorRow;
                        if (difficulty == 1 && readByte(saveData, 4) == 0) {
                            return;
                        }
                        if (difficulty == 2 && readByte(saveData, 5) == 0) {
                            return;
                        }
                        if (initialized) {
                            if (allUnlocked) {
                                itemCount = 11;
                            } else {
                                // The list shows one more level than the recorded progress, capped
                                // at 11; progress 4, for example, lists 5 levels.
                                itemCount = readByte(saveData, 6 + difficulty) + 1;
                                if (itemCount > 11) {
                                    itemCount = 11;
                                }
                            }
                            saveState();
                            cursorRow = 0;
                            currentPage = 2;
                            break;
                        }
                        // Existing progress asks for confirmation before it is overwritten
                        if (readByte(saveData, 6 + difficulty) > 0) {
                            dialogOpen = true;
                            break;
                        }
                        // With no progress the difficulty page is popped and level 0 starts at
                        // once, without the dialog.
                        restoreState();
                        setLevel(0);
                        break;
                    case 35:
                        saveState();
                        cursorRow = 0;
                        currentPage = 8;
                        break;
                    case 36:
                        gameMode = 1;
                        itemCount = 11;
                        saveState();
                        cursorRow = 0;
                        currentPage = 2;
                        break;
                    case 37:
                        gameMode = 2;
                        // gameMode stays 2 even when the check fails; only the level start and the
                        // sound are skipped.
                        if (allLevelsCleared()) {
                            restoreState();
                            setLevel(0);
                            break;
                        }
                        return;
                    case 47:
                    case 48:
                        counter = cursorRow;
                        saveState();
                        changeState(5);
                        cursorRow = 0;
                        break;
                    case 81:
                        dialogOpen = true;
                        break;
                    case 88:
                        soundOn = !soundOn;
                        animTick2 = 0;
                        // Stored inverted: 0 means sound on and 1 means off, and the save is
                        // written at once.
                        writeByte(saveData, 2, (int) (byte) (soundOn ? 0 : 1));
                        persistSave(true);
                        break;
                    default:
                        break;
                }
                playSfx(19);
            }
        }
    }

    static final void setLevel(int level) {
        // Both images are dropped so the title and menu load them again when they are next needed;
        // state 9 then loads the chosen level.
        titleImage = null;
        backgroundImage = null;
        currentLevel = level;
        changeState(9);
    }

    private static void loadCensorSetting() throws Exception {
        // Allocates room for 61 sprite sheets and sets up Options for the 240x320 screen before
        // the first state change.
        sprites = new SpriteSheet[61];
        Options.init(GloftPOPZ.midlet, GloftPOPZ.canvas, 240, 320);
        String appProperty;
        if ((appProperty = ((MIDlet) GloftPOPZ.midlet).getAppProperty("GL-Censored")) != null) {
            appProperty.trim().toLowerCase().compareTo("true");
        }
        changeState(1);
    }

    private static void drawLetterbox(int i) {
        if (fadeLevel != currentOffset) {
            // currentOffset moves toward fadeLevel by 20 per frame and snaps to it once the gap is
            // under 20; from 160 to 0 it passes 140, 120 and so on, and at 20 the gap of exactly
            // -20 still takes a full step.
            int diff;
            if ((diff = fadeLevel - currentOffset) > -20 && diff < 20) {
                currentOffset = fadeLevel;
            } else {
                currentOffset += diff > 0 ? 20 : -20;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (currentOffset > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, currentOffset);
            // Two black bars of equal height cover the top and bottom; at 160 they meet and cover
            // the whole 320-pixel height.
            graphics.fillRect(0, 320 - currentOffset, 240, currentOffset);
        }
    }

    /**
     * Each HUD object uses backgroundSprite with a fixed animation and start position; bannerView
     * starts at x 273, past the 240-pixel width, and drawHud slides it to 197 when the companion
     * is active.
     */
    private static void createViews() {
        bossEntity = null;
        bossEntity = new GameObject();
        bossEntity.sprite = backgroundSprite;
        bossEntity.setAnim(7);
        bossEntity.posX = 0;
        bossEntity.posY = 0;
        logoView = null;
        logoView = new GameObject();
        logoView.sprite = backgroundSprite;
        logoView.setAnim(8);
        logoView.posX = 96;
        logoView.posY = 80;
        bannerView = null;
        bannerView = new GameObject();
        bannerView.sprite = backgroundSprite;
        bannerView.setAnim(14);
        bannerView.posX = 273;
        bannerView.posY = 278;
        footerView = null;
        footerView = new GameObject();
        footerView.sprite = backgroundSprite;
        footerView.setAnim(13);
        footerView.posX = 176;
        footerView.posY = 259;
        createButton();
        // Setting both to null makes updateProgressBar create them again the next time it is
        // drawn.
        aimStartSprite = null;
        aimEndSprite = null;
    }

    private static void drawHud() {
        // The HUD is not drawn at all while activeCount2 is 1 or more.
        if (activeCount2 >= 1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        int barOffset = 0;
        boolean showCompanionBar;
        if (fadeTimer > 0) {
            if (fadeTimer == 27) {
                messageX = 300;
            }
            // The countdown holds at 7 until a key press in drawHud sets it to 6, after which it
            // runs down to 0.
            if (fadeTimer != 7) {
                fadeTimer--;
            }
            if (GameObject.companionActive) {
                logoView.setAnim(9);
                if (fadeTimer > 7) {
                    // The banner moves 4 pixels in each of the 19 frames in which the timer stays
                    // above 7, which is 76 pixels, the gap between x 273 and x 197.
                    bannerView.posX -= 4;
                }
            } else {
                logoView.setAnim(8);
                if (fadeTimer > 7) {
                    bannerView.posX += 4;
                }
            }
            int panelY;
            if ((panelY = (GameObject.companionActive ? companion.posY : firstEntity.posY) - 160 - cameraY2) < 15) {
                panelY = 80;
            }
            drawPanel(0, panelY, 240, 60);
            // messageX starts at 300 and loses 30 while the timer is above 20, reaching 120 (the
            // screen centre) after six frames; it rests there until the timer drops below 7 and
            // then slides off to the left.
            if (fadeTimer > 20 || fadeTimer < 7) {
                messageX -= 30;
            }
            mainFont.drawTextAt(graphics, getString(0, GameObject.companionActive ? 78 : 79), messageX, panelY + 23, 17);
            if (fadeTimer <= 20 && fadeTimer >= 7) {
                if (animTick2 % 10 < 5) {
                    mainFont.drawText(graphics, getString(0, 40), 120, 220, 240, 17);
                }
            }
            if (fadeTimer == 17) {
                if (GameObject.companionActive) {
                    bossEntity.setAnim(12);
                } else {
                    bossEntity.setAnim(7);
                }
            }
            // The bars rise by 5 pixels per frame from 0 at 27 to -50 at 17 and come back down to
            // 0 by 7; the bar shown changes at 17, where they are highest.
            if (fadeTimer > 17) {
                barOffset = (fadeTimer - 27) * 5;
            } else if (fadeTimer > 7) {
                barOffset = (fadeTimer - 7) * -5;
            } else {
                barOffset = 0;
            }
            // A key press skips the switch banner
            if (fadeTimer < 22 && fadeTimer > 6 && wasKeyPressed(65568)) {
                fadeTimer = 6;
                if (GameObject.companionActive) {
                    bossEntity.setAnim(12);
                } else {
                    bossEntity.setAnim(7);
                }
            }
            if (fadeTimer >= 17) {
                showCompanionBar = !GameObject.companionActive;
            } else {
                showCompanionBar = GameObject.companionActive;
            }
        } else {
            showCompanionBar = GameObject.companionActive;
            if (GameObject.companionActive) {
                bannerView.posX = 197;
                bannerView.posY = 278;
            } else {
                bannerView.posX = 273;
                bannerView.posY = 278;
            }
        }
        // The offset is added only for this paint and then taken off again, so the stored position
        // stays fixed.
        bossEntity.posY += barOffset;
        bossEntity.paint(0, 0);
        bossEntity.advanceFrame();
        bossEntity.posY -= barOffset;
        bannerView.paint(0, 0);
        bannerView.advanceFrame();
        if (showCompanionBar) {
            graphics.setColor(0xE94C2B);
            // Companion health is scaled by 71/150, so 150 hp fills 71 pixels; the four 1-pixel
            // rows use different colours.
            graphics.fillRect(45, 20 + barOffset, companion.hp * 71 / 150, 1);
            graphics.setColor(0xFF9C5E);
            graphics.fillRect(45, 20 + barOffset + 1, companion.hp * 71 / 150, 1);
            graphics.setColor(0x8C3521);
            graphics.fillRect(45, 20 + barOffset + 2, companion.hp * 71 / 150, 1);
            graphics.setColor(0xE34F27);
            graphics.fillRect(45, 20 + barOffset + 3, companion.hp * 71 / 150, 1);
        } else {
            if (heroFrame > 52) {
                // heroFrame holds the hero's maximum health; the end marker is drawn only once it
                // is above 52, at the greater of the growing maximum and the maximum minus 12.
                backgroundSprite.drawAnimFrame(graphics, 19, 25 + (heroFrame - offsetX > heroFrame - 12 ? heroFrame - offsetX : heroFrame - 12) * 141 / 100, 15 + barOffset, 0, 0, 0);
            }
            graphics.setColor(0xFF8080);
            // The pale backing row spans hp plus pendingDamage at 141/100 pixels per point, so 100
            // hp is 141 pixels wide.
            graphics.fillRect(48, 21 + barOffset, (firstEntity.hp + firstEntity.pendingDamage) * 141 / 100, 4);
            if (offsetX > 0) {
                graphics.setColor(0xE94C2B);
                graphics.fillRect(48, 21 + barOffset, (heroFrame - offsetX) * 141 / 100, 1);
                graphics.setColor(0xFF9C5E);
                graphics.fillRect(48, 21 + barOffset + 1, (heroFrame - offsetX) * 141 / 100, 1);
                graphics.setColor(0x8C3521);
                graphics.fillRect(48, 21 + barOffset + 2, (heroFrame - offsetX) * 141 / 100, 1);
                graphics.setColor(0xE34F27);
                graphics.fillRect(48, 21 + barOffset + 3, (heroFrame - offsetX) * 141 / 100, 1);
                // While offsetX counts down, the bar is drawn at the maximum minus offsetX, so it
                // grows one point per frame toward heroFrame.
                offsetX--;
            } else if (offsetY > 0) {
                graphics.setColor(0xE94C2B);
                graphics.fillRect(48, 21 + barOffset, (firstEntity.hp - offsetY) * 141 / 100, 1);
                graphics.setColor(0xFF9C5E);
                graphics.fillRect(48, 21 + barOffset + 1, (firstEntity.hp - offsetY) * 141 / 100, 1);
                graphics.setColor(0x8C3521);
                graphics.fillRect(48, 21 + barOffset + 2, (firstEntity.hp - offsetY) * 141 / 100, 1);
                graphics.setColor(0xE34F27);
                graphics.fillRect(48, 21 + barOffset + 3, (firstEntity.hp - offsetY) * 141 / 100, 1);
                offsetY--;
            } else {
                graphics.setColor(0xE94C2B);
                graphics.fillRect(48, 21 + barOffset, firstEntity.hp * 141 / 100, 1);
                graphics.setColor(0xFF9C5E);
                graphics.fillRect(48, 21 + barOffset + 1, firstEntity.hp * 141 / 100, 1);
                graphics.setColor(0x8C3521);
                graphics.fillRect(48, 21 + barOffset + 2, firstEntity.hp * 141 / 100, 1);
                graphics.setColor(0xE34F27);
                graphics.fillRect(48, 21 + barOffset + 3, firstEntity.hp * 141 / 100, 1);
            }
        }
        updateProgressBar();
        if (screenId == 8) {
            backgroundSprite.drawAnimFrame(graphics, 15, 240, 320, 0, 0, 0);
        }
        if (levelTypes[currentLevel] != 4) {
            if (gameMode != 2) {
                graphics.setClip(0, 0, 240, 320);
                // The number shown is stats[3], drawn on every level except type-4 levels and not
                // in gameMode 2.
                mainFont.drawTextAt(graphics, new StringBuffer().append("").append(stats[3]).toString(), 85, 25 + barOffset, 20);
            }
        } else {
            if (cursor == null) {
                footerView.paint(0, 0);
                footerView.advanceFrame();
            }
        }
    }

    private static void createButton() {
        buttonSprite = new GameObject();
        buttonSprite.sprite = getSprite(27);
    }

    private static void updateButton() {
        // The button is kept at the screen centre in world coordinates, so it follows the camera.
        buttonSprite.posX = 120 + cameraX2;
        buttonSprite.posY = 160 + cameraY2;
        buttonSprite.update();
        switch (buttonSprite.animId) {
            case 0:
            case 1:
            case 2:
                if (buttonSprite.isAnimDone()) {
                    // Animation 6 plus the current count plays, then the count goes up; a count of
                    // 0 leads to animation 6 with angleOffset now 1.
                    buttonSprite.setAnim(6 + angleOffset);
                    angleOffset++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (buttonSprite.isAnimDone()) {
                    changeState(8);
                }
                break;
            case 6:
            case 7:
            case 8:
                if (buttonSprite.isAnimDone()) {
                    // Third pickup raises the maximum health
                    if (angleOffset == 3) {
                        heroFrame += 12;
                        // offsetX is set to the gap between the new maximum and current hp, and
                        // drawHud uses it to grow the bar; 88 marks that the growth is in
                        // progress.
                        offsetX = heroFrame - firstEntity.hp;
                        angleOffset = 88;
                        return;
                    }
                    if (angleOffset == 88) {
                        graphics.setColor(0xF8CD07);
                        // The line runs from the button's marker to the growing end of the health
                        // bar, whose x uses the same 141/100 scale as drawHud.
                        graphics.drawLine(buttonSprite.markerPos[0] - cameraX2, buttonSprite.markerPos[1] - cameraY2, 46 + (heroFrame - offsetX) * 141 / 100, 23);
                        graphics.setColor(0xF3970C);
                        graphics.drawLine(buttonSprite.markerPos[0] - 1 - cameraX2, buttonSprite.markerPos[1] - cameraY2, 45 + (heroFrame - offsetX) * 141 / 100, 23);
                        graphics.drawLine(buttonSprite.markerPos[0] + 1 - cameraX2, buttonSprite.markerPos[1] - cameraY2, 47 + (heroFrame - offsetX) * 141 / 100, 23);
                        if (offsetX <= 0) {
                            firstEntity.hp = heroFrame;
                            angleOffset = 0;
                            return;
                        }
                        break;
                    }
                    // Otherwise the matching closing animation 3 to 5 plays, and when it ends the
                    // game enters state 8.
                    buttonSprite.setAnim(3 + angleOffset);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void drawStatBar(GameObject entity) {
        int barX = 0;
        int barW = 0;
        int barH = 0;
        int maxValue = 0;
        int barY = 0;
        // Types 27 and 53, and type 72 unless its subtype is 1, get no bar.
        if (entity.type == 27) {
            return;
        }
        if (entity.type == 53) {
            return;
        }
        if (entity.type == 34) {
            barW = 200;
            barH = 5;
            barX = 20;
            if (entity.subtype == 0) {
                // Maximum health comes from per-difficulty tables; type 61 uses entry 0 on type-4
                // levels and entry 1 elsewhere.
                maxValue = GameObject.enemy34MaxHp[difficulty];
            } else {
                maxValue = GameObject.enemy34AltMaxHp[difficulty];
            }
            barY = 295;
        } else if (entity.type == 46 && entity.subtype == 5) {
            barW = 200;
            barH = 5;
            barX = 20;
            maxValue = GameObject.enemy46MaxHp[difficulty];
            barY = 295;
        } else if (entity.type == 61) {
            barW = 200;
            barH = 5;
            barX = 20;
            if (levelTypes[currentLevel] == 4) {
                maxValue = GameObject.enemy61MaxHp[0];
            } else {
                maxValue = GameObject.enemy61MaxHp[1];
            }
            barY = 295;
        } else if (entity.type == 72) {
            if (entity.subtype != 1) {
                return;
            }
            barW = 200;
            barH = 5;
            barX = 20;
            maxValue = GameObject.enemy72MaxHp[difficulty];
            barY = 255;
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(barX, barY, barW + 1, barH);
        // Below half health the bar blinks
        if (entity.hp > maxValue >> 1) {
            graphics.setColor(0xFF00);
        } else {
            // At half health or less the colour alternates between red and white on every frame.
            graphics.setColor(animTick2 % 2 == 0 ? 0xFF0000 : 0xFFFFFF);
        }
        int fillW;
        if ((fillW = entity.hp * barW / maxValue) == 0 && entity.hp > 0) {
            // The width is at least 1 pixel while hp is above 0; with hp 2 of 500, 2*200/500 is 0,
            // so 1 is drawn.
            fillW = 1;
        }
        graphics.fillRect(barX + 1, barY + 1, fillW, barH - 1);
    }

    private static void updateProgressBar() {
        // The aim gauge is drawn only on type-4 levels and only while no cursor object exists.
        if (levelTypes[currentLevel] != 4 || cursor != null) {
            return;
        }
        if (aimStartSprite == null) {
            aimStartSprite = new GameObject();
            aimStartSprite.sprite = backgroundSprite;
            aimStartSprite.setAnim(0);
            aimStartSprite.posX = 220;
            aimStartSprite.posY = 200;
            // The gauge starts half full: 50 of the 100-pixel track that the outline frames from y
            // 96 to 196.
            aimEndX = 50;
        }
        if (aimEndSprite == null) {
            aimEndSprite = new GameObject();
            aimEndSprite.sprite = getSprite(18);
            aimEndSprite.setAnim(3);
        }
        graphics.setClip(0, 0, 240, 320);
        aimStartSprite.paint(0, 0);
        aimStartSprite.advanceFrame();
        graphics.setColor(0xff0000);
        graphics.fillRect(223, 196 - aimEndX, 3, aimEndX);
        graphics.setColor(16777215);
        graphics.drawRect(222, 95, 4, 101);
        aimEndSprite.paint(0, 0);
        aimEndSprite.advanceFrame();
        // aimEndY counts frames and is not reset here; from the sixth frame on, the end sprite is
        // moved to y 480, below the screen.
        aimEndY++;
        if (aimEndY >= 6) {
            aimEndSprite.posY = 480;
        }
    }

    private static void loadSprites2(int step) throws Exception {
        // Type-4 levels skip opening and building the sheets but still run step 1, which closes
        // the resource.
        if (levelTypes[currentLevel] == 4 && (step == 0 || step == 2)) {
            return;
        }
        if (step == 0) {
            openResource("/17");
            // Steps must run in order 0, 1, 2: step 0 reads both sheets from pack "/17", step 1
            // closes it, and step 2 builds their images.
            sheetCache[0] = loadSheet(tileSheetIds[currentLevel * 3 + 0]);
            sheetCache[1] = loadSheet(tileSheetIds[currentLevel * 3 + 1]);
        } else if (step == 1) {
            closeResource();
        } else if (step == 2) {
            byte b0 = tileSheetPalettes[currentLevel * 3 + 0];
            sheetCache[0].setPalette(b0);
            // Images are built only for the chosen palette, and the raw buffers are then released.
            sheetCache[0].buildImages(b0, 0, -1, -1);
            sheetCache[0].releaseBuffers();
            byte b1 = tileSheetPalettes[currentLevel * 3 + 1];
            sheetCache[1].setPalette(b1);
            sheetCache[1].buildImages(b1, 0, -1, -1);
            sheetCache[1].releaseBuffers();
        }
    }

    private static void drawTileMap(int camX, int camY) {
        if (camY < 0) {
            // Shifting a negative y by one tile before dividing rounds toward minus infinity: -10
            // gives row -1 instead of 0, so the top strip is still drawn.
            camY -= 24;
        }
        int startCol = camX / 24;
        int startRow = camY / 24;
        // With camX 0 this covers columns 0 to 9; with camX 10, (249)/24 gives column 10, so a
        // partly shown eleventh column is drawn.
        int endCol = (camX + 240 - 1) / 24;
        int endRow = (camY + 320 - 1) / 24;

        setClipRect(0, 0, 240, 320);
        if (camY < 0) {
            camY += 24;
        }
        int x = startCol * 24 - camX;
        for (int col = startCol; col <= endCol; col++) {
            int y = startRow * 24 - camY + 0;
            for (int row = startRow; row <= endRow; row++) {
                // Cells are row-major with mapWidth cells per row, while the loop walks down each
                // column.
                drawTileFrame(graphics, x, y, col + row * mapWidth);
                y += 24;
            }
            x += 24;
        }
    }

    private static void drawTileFrame(Graphics graphics, int x, int y, int cellIndex) {
        for (int layer = 0; layer < 2; layer++) {
            if (cellIndex < 0 || cellIndex >= tileBlocks[layer].length) {
                screenId = 11;
                continue;
            }
            // A tile value of 255 leaves this layer of the cell empty, so the layer below shows
            // through.
            if ((tileBlocks[layer][cellIndex] & 0xff) == 255) {
                continue;
            }
            int transform = 0;
            int tile = tileBlocks[layer][cellIndex] & 0xff;
            int packed = tileFlagMaps[layer][cellIndex >> 2] & 0xff;
            // Two flip bits per cell, four cells per byte
            int bits;
            // Pairs are read from the high bits down: cell 6 uses byte 1 and shift (3-2)*2 = 2,
            // that is bits 3 and 2.
            if ((bits = ((packed >> ((3 - (cellIndex & 3)) << 1)) & 3)) != 0) {
                if ((bits & 1) != 0) {
                    // In MIDP terms bit 1 gives TRANS_MIRROR and bit 2 gives TRANS_MIRROR_ROT180,
                    // a vertical flip; both together give 3, TRANS_ROT180.
                    transform = 2;
                }
                if ((bits & 2) != 0) {
                    transform |= 1;
                }
            }
            graphics.drawRegion(sheetCache[layer].images[sheetCache[layer].currentPalette][tile],
                    0, 0, 24, 24, transform, x, y, 20);
        }
    }

    public static final void addObject(GameObject entity) {
        // -98 marks an entity with no entityUsed entry, so removeObject leaves that array alone
        // for it.
        entity.slotIndex = -98;
        if (freeSlotCount > 0) {
            // Freed holes are reused last-in first-out before objectCount grows; with no hole and
            // 600 slots used, the entity is dropped without notice.
            entities[freeSlots[--freeSlotCount]] = entity;
            return;
        }
        if (objectCount >= maxObjects) {
            return;
        }
        entities[objectCount++] = entity;
    }

    public static final void removeObject(GameObject entity) {
        if (entity == null) {
            return;
        }
        int i;
        // Search is by reference and stops at the first match; removing an entity a second time
        // finds nothing, because its slot is already null.
        for (i = 0; i < objectCount; i++) {
            if (entities[i] != entity) {
                continue;
            }
            break;
        }
        if (i >= objectCount) {
            return;
        }
        if (entity.slotIndex != -98) {
            entityUsed[entity.slotIndex] = -99;
        }
        entities[i].release();
        entities[i] = null;
        // The hole is recorded for addObject, and objectCount never shrinks, so later scans still
        // pass over it.
        freeSlots[freeSlotCount++] = i;
    }

    public static final GameObject findObjectById(int id) {
        // The first entity is checked before the pool, so it is found even when it is not in the
        // entities array.
        if (firstEntity != null && firstEntity.id == id) {
            return firstEntity;
        }
        // Holes are skipped and the first entity with a matching id is returned; null means no
        // entity has that id.
        for (int i = 0; i < objectCount; i++) {
            if (entities[i] == null) {
                continue;
            }
            if (entities[i].id == id) {
                return entities[i];
            }
        }
        return null;
    }
}
