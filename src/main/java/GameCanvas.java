/*
 * The game's single canvas, shown here as its static state plus the per-frame screen routines.
 * Each screen method paints through the shared graphics field and then polls key masks in the same
 * call, moving to another screen through changeState or goBack. runStage spreads resource loading
 * over successive values of stateTick. The sheets and fonts it fills are used by every later
 * screen. drawGameWorld rebuilds a depth-sorted draw list every frame, draws it with fades,
 * markers and bars, and keeps an indicator line animated. lockArea and releaseArea write cells of
 * the byte map and later restore them from a stack.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * 游戏主画布类
 * 负责各界面的渲染和状态切换
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /** 主字体精灵 */
    static SpriteSheet mainFont;
    /** 正文字体精灵 */
    static SpriteSheet bodyFont;
    
    // 背景精灵和效果精灵等
    static SpriteSheet backgroundSprite = null;
    static SpriteSheet effectSprites = null;
    static SpriteSheet bannerPainter = null;
    static SpriteSheet overlaySprite = null;
    static SpriteSheet altSheet = null;
    public static SpriteSheet[] sprites;
    
    private static Image backgroundImage;
    private static Image titleImage;
    
    public static BitmapFont chineseFont = new BitmapFont("ChineseFont.pak");

    private static Graphics graphics;
    static int phase = 2;
    public static int frameCounter2 = 0;
    public static int screenId;
    public static int animTick2;
    /** 帧计数 */
    public static int stateTick;
    public static long lastFrameTime;
    public static long elapsedTime;
    public static boolean paused;

    public static int cameraX2;
    public static int cameraY2;
    public static int cameraVelY;

    public static int loadStep;
    public static int loadFlags;
    public static int bgStep;
    public static int lastSelection;
    public static int centerX;
    public static int fadeAlpha;
    public static int cameraX;
    public static int bonusPoints;
    public static int cameraCenterY;
    public static boolean busy;
    public static int[] cameraBounds = new int[4];

    public static int defaultMode = 1;
    public static int difficultyMul = 2;
    public static int flagFour = 4;
    public static boolean debugMode = false;

    public static GameObject currentSprite;
    public static int pendingCount;
    public static GameObject activeSprite;
    
    /**
     * Undo stack for setCellTracked: each tracked write pushes two ints, the old cell value and
     * then its index, so the 500 slots hold 250 pending cells.
     */
    static int[] buffer = new int[500];
    /**
     * Top of the undo stack in buffer; -1 means empty, and every push pre-increments it.
     */
    static int hoverIndex = -1;
    static int shakeAmount;
    static boolean dirty;

    /**
     * While true, the soft-key labels are suppressed unless the caller asks to ignore this flag,
     * and updateOptions stops moving the cursor.
     */
    private static boolean dialogOpen;
    /**
     * Shared by runStage and drawIntroScreen; each loads its own file only when this is null and
     * sets it back to null when it leaves, so the next screen reloads its own picture.
     */
    private static Image logoImage;
    private static SpriteSheet tempSpriteSheet;
    private static int submenuIndex = 0;
    static int counter = 0;
    /**
     * Indexed by currentLevel, so the level must lie in 0..10; an entry of 4 makes insertSprite
     * sort by depth instead of by layer.
     */
    static final int[] keyRowOffsets = { 0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3 };
    public static int currentLevel;
    public static boolean isMuted;
    public static boolean inputPending;
    public static GameObject[] actors;
    public static int tileSize2 = 24;
    public static int[] stats = new int[5];
    static int animId = -1;

    static int cursorY = 0;
    private static int currentPage = 0;
    public static int cursorRow;
    /**
     * One row of item ids per menu page, indexed by currentPage and cursorRow; drawConfirmDialog
     * picks its prompt text from these ids and updateOptions limits the cursor to the row's
     * length.
     */
    private static int[][] menuItemIds = {
        { 1, 3, 35, 28, 29, 5, 4, 6, 7, 8 },
        { 12, 13, 4, 6, 0, 8 }, { 10 },
        { 2, 1, 3, 35, 28, 29, 5, 4, 6, 7, 8 },
        { 30, 31, 32 }, { 24, 88, 81 },
        { 24, 88 }, { 47, 48 }, { 36, 37 }
    };

    static int gameMode = 0;
    static boolean soundOn = true;

    static final int[] bestTimes = {
        210, 240, 130, 320, 310, 300,
        330, 210, 450, 300, 510
    };

    public static int ammo;
    public static int fadeTimer;
    public static int angleOffset;
    public static GameObject aimStartSprite;
    public static GameObject aimEndSprite;
    public static int aimEndX;
    public static int aimEndY;
    public static GameObject firstEntity;
    public static GameObject companion;

    public static int maxObjects = 600;
    /**
     * Static field accessed through a null-typed expression, which Java resolves at compile time
     * without dereferencing, so no exception is thrown; entities and drawList both hold maxObjects
     * slots.
     */
    public static GameObject[] entities = new GameObject[((GameCanvas) null).maxObjects];
    public static int objectCount;
    public static GameObject[] drawList = new GameObject[((GameCanvas) null).maxObjects];
    public static int drawCount;
    public static int queueLimit = 10;
    public static GameObject[] effectList = new GameObject[((GameCanvas) null).queueLimit];
    public static int effectCount;

    /** 地图和缓冲区 */
    private static int mapWidth;
    /**
     * Row-major cell map: cell (x, y) lives at x + y * mapWidth.
     */
    private static byte[] pixelBuffer;
    static String helpText;

    public static boolean allUnlocked = false;
    /**
     * Save image read by offset: byte 2 holds the sound setting, shorts from offset 48 hold score
     * tables, and shorts at 257 and 259 hold the values on the last results page.
     */
    static byte[] saveData = new byte[512];

    public static boolean allowInput = true;
    public static boolean allowMove = true;
    public static int lastDrawn = -1;
    public static boolean fading;
    public static int fadeStep;
    public static int fadeColor;

    // ===================== 功能方法 =====================

    /**
     * 在对象包围盒四周的地图格写入值20，并记录原值
     * @param obj 对象
     */
    public static final void lockArea(GameObject obj) {
        // activeSprite stays set until releaseArea, which uses it to decide whether there is
        // anything to restore.
        activeSprite = obj;
        // Only single-segment objects lock cells, and releaseArea applies the same test, so writes
        // and restores stay paired.
        if (activeSprite.segments == 1) {
            // Pixel bounds become cell indices by dividing by 24. For example, bounds 48,24,96,72
            // give columns 2..4 and rows 1..3.
            int left = activeSprite.bounds[0] / 24;
            int top = activeSprite.bounds[1] / 24;
            int right = activeSprite.bounds[2] / 24;
            int bottom = activeSprite.bounds[3] / 24;
            // Side bands are two cells thick. With the example above, rows 1 and 2 get columns 1,
            // 2, 4 and 5 set to 20; the band is skipped when either edge falls in cell column 0.
            if (left != 0 && right != 0) {
                for (int row = top; row < bottom; row++) {
                    setCellTracked(left, row, 20);
                    setCellTracked(left - 1, row, 20);
                    setCellTracked(right, row, 20);
                    setCellTracked(right + 1, row, 20);
                }
            }
            // Top and bottom bands for columns left..right-1. In the example, columns 2 and 3 get
            // rows 0, 1, 3 and 4. Cell (left, top) is written by both loops, and it is restored
            // correctly only because restoreCells undoes the writes in reverse order.
            if (top != 0 && bottom != 0) {
                for (int col = left; col < right; col++) {
                    setCellTracked(col, top, 20);
                    setCellTracked(col, top - 1, 20);
                    setCellTracked(col, bottom, 20);
                    setCellTracked(col, bottom + 1, 20);
                }
            }
        }
    }

    /**
     * 恢复已记录的地图格并清除当前对象
     */
    public static final void releaseArea() {
        // Must mirror the segments test in lockArea; activeSprite must be non-null here.
        if (activeSprite.segments == 1) {
            restoreCells();
        }
        activeSprite = null;
    }

    /**
     * 记录地图格原值后写入新值
     * @param x X坐标
     * @param y Y坐标
     * @param value 值
     */
    static final void setCellTracked(int x, int y, int value) {
        int i;
        // Only the upper end of the index is checked before the write.
        if ((i = x + y * mapWidth) >= pixelBuffer.length) return;
        // Old value is pushed before the index so that restoreCells, popping from the top, reads
        // the index first.
        buffer[++hoverIndex] = pixelBuffer[i];
        buffer[++hoverIndex] = i;
        pixelBuffer[i] = (byte)value;
    }

    /**
     * 恢复记录的地图格
     */
    static final void restoreCells() {
        // Pops (index, old value) pairs until the stack is back at -1. Last-in-first-out order
        // means a cell written twice ends with the value it had before the first write.
        while (hoverIndex > 0) {
            int i = buffer[hoverIndex--];
            pixelBuffer[i] = (byte)buffer[hoverIndex--];
        }
    }

    /**
     * 写入地图格
     * @param x X坐标
     * @param y Y坐标
     * @param value 值
     */
    static final void setCell(int x, int y, int value) {
        int i;
        // Same write as setCellTracked, but not recorded, so restoreCells will not undo it.
        if ((i = x + y * mapWidth) >= pixelBuffer.length) return;
        pixelBuffer[i] = (byte)value;
    }

    /**
     * 设置震动效果
     * @param amount 震动强度
     * @param flag 是否激活
     */
    static final void setShake(int amount, boolean flag) {
        dirty = flag;
        // Only the magnitude is kept, so -5 and 5 give the same strength.
        shakeAmount = Math.abs(amount);
    }
    
    /**
     * 绘制底部软键文字（带底图）
     * @param first 右侧文字
     * @param second 左侧文字
     */
    private static void drawSoftKeys(String first, String second) {
        drawSoftKeys(first, second, true);
    }
    
    /**
     * 绘制底部软键文字
     * @param first 右侧文字
     * @param second 左侧文字
     * @param withBanner 是否绘制底图
     */
    private static void drawSoftKeys(String first, String second, boolean withBanner) {
        drawSoftKeys(first, second, withBanner, false);
    }
    
    /**
     * 绘制底部软键文字
     * @param first 右侧文字
     * @param second 左侧文字
     * @param withBanner 是否绘制底图
     * @param ignoreDialog 是否忽略对话框状态
     */
    private static void drawSoftKeys(String first, String second, boolean withBanner, boolean ignoreDialog) {
        // With a dialog open, plain callers draw nothing; drawConfirmDialog passes ignoreDialog so
        // its own labels still appear.
        if (dialogOpen && !ignoreDialog) return;
        
        String lineOne = first;
        String lineTwo = second;
        // first ends up drawn at the right edge (x 236, banner piece 19) and second at the left
        // edge (x 1, banner piece 18); either side is skipped when its text is null.
        String lineThree = lineOne;
        
        mainFont.setPalette(0);
        
        if (lineTwo != null && lineTwo != "") {
            if (withBanner) {
                backgroundSprite.drawAnimPiece(graphics, 18, 0, 0, 320, 0, 0, 0);
            }
            mainFont.drawText(graphics, lineTwo, 1, 321, 36);
        }
        
        if (lineThree != null && lineThree != "") {
            if (withBanner) {
                backgroundSprite.drawAnimPiece(graphics, 19, 0, 240, 320, 0, 0, 0);
            }
            mainFont.drawText(graphics, lineThree, 236, 321, 40);
        }
    }
    
    /**
     * 绘制确认对话框
     */
    private static void drawConfirmDialog() {
        // Default prompt is string 14; menu item 13 on the highlighted row switches it to string
        // 27, and item 81 switches it to string 45.
        String text = getString(0, 14);
        if (menuItemIds[currentPage][cursorRow] == 13) {
            text = getString(0, 27);
        } else if (menuItemIds[currentPage][cursorRow] == 81) {
            text = getString(0, 45);
        }
        
        int textHeight;
        // Text of up to two wrapped lines fits the fixed 60-pixel box at y 130. Each extra line
        // grows the box by one line height and moves it up by half of that. For example, 4 lines
        // with a 12-pixel line height give boxHeight 24, a top at 117 and a height of 84.
        if ((textHeight = mainFont.measureWrappedHeight(text, 230)) > 2) {
            int boxHeight = (textHeight - 2) * mainFont.getLineHeight();
            graphics.setClip(0, 130 - boxHeight / 2 - 1, 240, 60 + boxHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 130 - boxHeight / 2 - 1, 239, 59 + boxHeight);
            graphics.setColor(16777215);
            graphics.drawRect(0, 130 - boxHeight / 2 - 1, 239, 59 + boxHeight);
        } else {
            graphics.setClip(0, 130, 240, 60);
            graphics.setColor(0);
            graphics.fillRect(0, 130, 239, 59);
            graphics.setColor(16777215);
            graphics.drawRect(0, 130, 239, 59);
        }
        
        mainFont.drawWrappedText(graphics, text, 120, 160, 230, 3);
        // Clip is narrowed to the bottom 40-pixel strip so only the soft-key area is repainted
        // over the dialog frame.
        graphics.setClip(0, 280, 240, 40);
        drawSoftKeys(getString(0, 16), getString(0, 15), true, true);
    }
    
    /**
     * 按帧计数分步加载资源并绘制加载画面
     * @throws Exception 异常
     */
    private static void runStage() throws Exception {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        
        try {
            // A failed load is only printed, and logoImage remains null for the drawImage below.
            if (logoImage == null) logoImage = Image.createImage("/logo.png");
        } catch (Exception error) {
            Exception trace = error;
            error.printStackTrace();
        }
        
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(logoImage, 120, 160, 3);
        
        // Progress is redrawn every tick against a total of 50; each loading step returns right
        // after its work so the bar appears between steps.
        drawProgress(stateTick, 50);
        
        if (stateTick == 1) {
            persistSave(false);
            // Read on the same tick right after persistSave(false); a zero byte at offset 2 means
            // sound on.
            soundOn = readByte(saveData, 2) == 0;
            loadTrigTable();
            return;
        }
        
        if (stateTick == 16) {
            loadScript(3);
            loadScript(0);
            loadScript(1);
            loadScript(2);
            helpText = getString(0, 90);
            return;
        }
        
        if (stateTick == 31) {
            // Ticks 31 to 36 read from the resource opened here; it stays open until tick 37, so
            // loadSheet and readEntry calls must stay inside that window.
            openResource("/2");
            backgroundSprite = loadSheet(0);
            return;
        }
        
        if (stateTick == 32) {
            bannerPainter = loadSheet(1);
            overlaySprite = loadSheet(3);
            altSheet = loadSheet(5);
            return;
        }
        
        if (stateTick == 33) {
            // Entries 2, 4 and 6 hold the image bytes for the sheets loaded from entries 1, 3 and
            // 5 on the previous tick, so this step must come after tick 32.
            byte[] data1 = readEntry(2);
            bannerPainter.loadImageBytes(data1);
            byte[] data2 = readEntry(4);
            overlaySprite.loadImageBytes(data2);
            byte[] data3 = readEntry(6);
            altSheet.loadImageBytes(data3);
            return;
        }
        
        if (stateTick == 34) {
            initWidgetGrid(overlaySprite);
            return;
        }
        
        // Tick 35 and the ticks between the numbered steps only redraw the progress bar.
        if (stateTick == 35) return;
        
        if (stateTick == 36) {
            effectSprites = loadSheet(7);
            // Images are built from the sheet's data before its buffers are released; reversing
            // the two calls would leave nothing to build from.
            effectSprites.buildImagesRange(0, 0, -1);
            effectSprites.releaseBuffers();
            return;
        }
        
        if (stateTick == 37) {
            closeResource();
            loadMainSprites();
            return;
        }
        
        if (stateTick == 38) {
            backgroundSprite.buildImages(0, 0, -1, -1);
            backgroundSprite.releaseBuffers();
            return;
        }
        
        if (stateTick == 39) {
            loadSounds();
            return;
        }
        
        if (stateTick == 40) {
            initBackBuffer();
            return;
        }
        
        // Ticks 41 to 49 only advance the bar. From 50 on, the logo is dropped so drawIntroScreen
        // loads its own picture, and state 26 is entered.
        if (stateTick >= 50) {
            logoImage = null;
            changeState(26);
        }
    }
    
    /**
     * 绘制介绍屏幕
     */
    private static void drawIntroScreen() {
        graphics.setClip(0, 0, 240, 320);
        
        try {
            if (logoImage == null) logoImage = Image.createImage("/u.png");
        } catch (Exception error) {
            Exception trace = error;
            error.printStackTrace();
        }
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        
        // Three timed pages of 50 ticks each: logo plus string 41, then strings 42 and 43. From
        // tick 150 the screen moves to state 23 and frees the image.
        if (stateTick < 50) {
            graphics.drawImage(logoImage, 120, 160, 3);
            bodyFont.drawTextRight(graphics, getString(0, 41), 120, 240, 3);
            return;
        }
        
        if (stateTick < 100) {
            bodyFont.drawTextRight(graphics, getString(0, 42), 120, 160, 3);
            return;
        }
        
        if (stateTick < 150) {
            bodyFont.drawTextRight(graphics, getString(0, 43), 120, 160, 3);
            return;
        }
        
        changeState(23);
        logoImage = null;
    }
    
    /**
     * 加载背景图和标题图
     * @param level 背景图索引
     */
    private static void loadSprites(int level) {
        try {
            openResource("/1");
            tempSpriteSheet = loadSheet(2);
            // Only row level of sheet 2 is built, and its first image becomes the menu background;
            // row 0 of sheet 3 supplies the title.
            tempSpriteSheet.buildImages(level, 0, -1, -1);
            backgroundImage = tempSpriteSheet.images[level][0];
            
            tempSpriteSheet = loadSheet(3);
            tempSpriteSheet.buildImages(0, 0, -1, -1);
            titleImage = tempSpriteSheet.images[0][0];
            
            // The sheet's own reference to the title image is cleared so only titleImage keeps it.
            // If any step throws, the error is printed and the images may stay null; drawMainMenu
            // retries whenever backgroundImage is null.
            tempSpriteSheet.images[0][0] = null;
            tempSpriteSheet = null;
            closeResource();
        } catch (Exception error) {
            Exception trace = error;
            error.printStackTrace();
        }
    }
    
    /**
     * 绘制主菜单
     */
    private static void drawMainMenu() {
        graphics.setClip(0, 0, 240, 320);
        
        if (backgroundImage == null) {
            loadSprites(0);
        }
        
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(titleImage, 120, 15, 17);
        
        updateWidgetGrid(overlaySprite);
        drawItemCursor(169, 0);
        
        mainFont.setPalette(1);
        // Prompt blinks: it is shown on ticks whose value mod 10 is 0..4, that is 5 of every 10
        // frames.
        if (stateTick % 10 < 5) {
            mainFont.drawText(graphics, getString(0, 9), 120, 160, 17);
        }
        
        bodyFont.drawTextRight(graphics, getString(0, 44), 120, 300, 3);
        
        if (wasKeyPressed(65568)) {
            changeState(2);
        }
    }
    
    /**
     * 绘制选项菜单
     */
    private static void drawOptionsMenu() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        
        mainFont.drawText(graphics, getString(0, 21), 120, 160, 3);
        drawSoftKeys(getString(0, 16), getString(0, 15));
        
        // The two soft-key masks choose between entering state 18 with input and movement
        // disabled, or with both enabled and music track 0 started after the state change.
        if (wasKeyPressed(131072)) {
            allowInput = false;
            allowMove = false;
            changeState(18);
            return;
        }
        
        if (wasKeyPressed(262144)) {
            allowInput = true;
            allowMove = true;
            changeState(18);
            playMusicTrack(0, 1);
        }
    }
    
    /**
     * 绘制确认菜单
     */
    private static void drawConfirmMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        
        mainFont.setPalette(1);
        mainFont.drawText(graphics, getString(0, 46), 120, 80, 3);
        mainFont.setPalette(0);
        mainFont.drawTextRight(graphics, getString(0, 27), 120, 160, 3);
        drawSoftKeys(getString(0, 16), getString(0, 15));
        
        // One soft key resets everything and returns to state 2. The other reloads the level,
        // passing false when gameMode is 1 and true otherwise.
        if (wasKeyPressed(131072)) {
            resetAll();
            changeState(2);
            return;
        }
        
        if (wasKeyPressed(262144)) {
            if (gameMode == 1) {
                reloadLevel(false);
                return;
            }
            reloadLevel(true);
        }
    }
    
    /**
     * 绘制结果屏幕
     */
    private static void drawResultScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        fillBackground(graphics, 0, 0, 240, 320, -1342177280);
        updateWidgetGrid(overlaySprite);
        backgroundSprite.drawAnimPiece(graphics, 17, 0, 0, 0, 0, 0, 0);
        
        mainFont.setPalette(1);
        mainFont.drawText(graphics, getString(0, 5), 120, 10, 17);
        mainFont.setPalette(0);
        
        // submenuIndex selects one of five pages (0..4). Pages 3 and 4 use a single centered line;
        // pages 0 to 2 use wrapped string 30 plus the page index.
        if (submenuIndex == 3) {
            mainFont.drawText(graphics, getString(0, 36), 120, 72, 3);
        } else if (submenuIndex == 4) {
            mainFont.drawText(graphics, getString(0, 37), 120, 72, 3);
        } else {
            mainFont.drawWrappedText(graphics, getString(0, 30 + submenuIndex), 120, 72, 157, 3);
        }
        
        backgroundSprite.drawAnimPiece(graphics, 20, stateTick % backgroundSprite.getAnimFrameCount(20), 15, 70, 0, 0, 0);
        backgroundSprite.drawAnimPiece(graphics, 21, stateTick % backgroundSprite.getAnimFrameCount(21), 225, 70, 0, 0, 0);
        
        if (submenuIndex == 4) {
            // Short at offset 257 is shown as minutes and seconds. For example, 125 gives "2:",
            // then seconds 5 is below 10 so a "0" is appended, producing "2:05".
            short time = readShort(saveData, 257);
            String timeText = new StringBuffer().append(time / 60).append(":").toString();
            int seconds;
            if ((seconds = time % 60) < 10) {
                timeText = new StringBuffer().append(timeText).append("0").toString();
            }
            String secondsText = new StringBuffer().append(timeText).append(seconds).toString();
            
            mainFont.drawText(graphics, getString(0, 74), 3, 150, 20);
            mainFont.drawText(graphics, secondsText, 237, 150, 24);
            mainFont.drawText(graphics, getString(0, 71), 3, 171, 20);
            mainFont.drawText(graphics, new StringBuffer().append("").append(readShort(saveData, 259)).toString(), 237, 171, 24);
        } else {
            // Seven rows are visible starting at cursorRow; cursorRow stays within 0..4, so rows
            // 0..10 of each page's eleven shorts can be reached. Row entry = 48 + page*22 + row*2.
            // For example, page 1, cursorRow 2, i 0 reads offset 74.
            for (int i = 0; i < 7; i++) {
                mainFont.drawText(graphics, new StringBuffer().append(getMenuItemName(2, 0)).append(" ").append(cursorRow + i + 1).toString(), 18, 117 + i * 21, 20);
                mainFont.drawText(graphics, formatNumber((long)readShort(saveData, 48 + submenuIndex * 11 * 2 + (cursorRow + i) * 2)), 222, 117 + i * 21, 24);
            }
            
            // Scroll arrows appear only when rows exist above (cursorRow > 0) or below (cursorRow
            // < 4).
            if (cursorRow > 0) {
                backgroundSprite.drawAnimPiece(graphics, 22, stateTick % backgroundSprite.getAnimFrameCount(22), 120, 107, 0, 0, 0);
            }
            
            if (cursorRow < 4) {
                backgroundSprite.drawAnimPiece(graphics, 23, stateTick % backgroundSprite.getAnimFrameCount(23), 120, 269, 0, 0, 0);
            }
        }
        
        drawSoftKeys(getString(0, 18), "");
        
        // Vertical keys scroll only on the table pages (index below 4); horizontal keys cycle the
        // page with wrap-around, 4 to 0 and 0 to 4. cursorRow is kept across page changes.
        if (wasKeyPressed(16388)) {
            if (cursorRow > 0 && submenuIndex < 4) {
                cursorRow--;
                return;
            }
        } else if (wasKeyPressed(33024)) {
            if (cursorRow < 4 && submenuIndex < 4) {
                cursorRow++;
                return;
            }
        } else if (wasKeyPressed(8256)) {
            submenuIndex++;
            if (submenuIndex > 4) {
                submenuIndex = 0;
                return;
            }
        } else if (wasKeyPressed(4112)) {
            submenuIndex--;
            if (submenuIndex < 0) {
                submenuIndex = 4;
                return;
            }
        } else if (wasKeyPressed(131072)) {
            goBack();
        }
    }
    
    /**
     * 绘制选择菜单
     */
    private static void drawSelectMenu() {
        // counter picks one of two lists: 0 gives 13 entries starting at string 49 with header 47;
        // any other value gives 8 entries starting at string 62 with header 48.
        int itemCount = counter == 0 ? 13 : 8;
        String selectedText = getString(0, (counter == 0 ? 49 : 62) + cursorRow);
        
        graphics.setClip(0, 0, 240, 320);
        
        // Background art is used only when it is loaded and animTick2 is not 14; otherwise a black
        // screen is drawn.
        if (animTick2 != 14 && backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            fillBackground(graphics, 0, 0, 240, 320, -1342177280);
            updateWidgetGrid(overlaySprite);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        
        backgroundSprite.drawAnimPiece(graphics, 17, 0, 0, 0, 0, 0, 0);
        mainFont.setPalette(1);
        mainFont.drawText(graphics, getString(0, 6), 120, 10, 17);
        
        int lines = bodyFont.measureWrappedHeight(selectedText, 230);
        // Box is centered on y 160 from the wrapped line count. For example, 3 lines at 16 pixels
        // give a top of 160 - 32 = 128 and a height of 3*16 + 31 = 79.
        int boxTop = 160 - (lines + 1) * bodyFont.getLineHeight() / 2;
        int boxHeight = lines * bodyFont.getLineHeight() + 31;
        
        fillBackground(graphics, 0, boxTop - 5, 240, boxHeight, Integer.MIN_VALUE);
        graphics.setColor(3306690);
        graphics.fillRect(0, boxTop - 7, 240, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, boxTop - 6, 240, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, boxTop + 13, 240, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, boxTop + 14, 240, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, boxTop + boxHeight - 6, 240, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, boxTop + boxHeight - 5, 240, 1);
        
        // Header text sits one pixel above boxTop, and the body starts 22 pixels below it, under
        // the second pair of rules.
        boxTop--;
        bodyFont.setPalette(1);
        bodyFont.drawTextRight(graphics, getString(0, counter == 0 ? 47 : 48), 120, boxTop, 17);
        
        boxTop += 22;
        bodyFont.setPalette(0);
        bodyFont.drawWrappedText(graphics, selectedText, 120, boxTop, 230, 17);
        bodyFont.drawTextRight(graphics, new StringBuffer().append(cursorRow + 1).append("/").append(itemCount).toString(), 120, 271, 17);
        backgroundSprite.drawAnimPiece(graphics, 20, stateTick % backgroundSprite.getAnimFrameCount(20), 88, 275, 0, 0, 0);
        backgroundSprite.drawAnimPiece(graphics, 21, stateTick % backgroundSprite.getAnimFrameCount(21), 152, 275, 0, 0, 0);
        drawSoftKeys(getString(0, 18), "");
        
        if (wasKeyPressed(131072)) {
            goBack();
            return;
        }
        
        // Left and right keys move through the entries with wrap-around at both ends.
        if (wasKeyPressed(4112)) {
            cursorRow--;
            if (cursorRow < 0) {
                cursorRow = itemCount - 1;
                return;
            }
        } else if (wasKeyPressed(8256)) {
            cursorRow++;
            if (cursorRow >= itemCount) {
                cursorRow = 0;
            }
        }
    }
    
    /**
     * 绘制消息屏幕
     */
    public static final void drawMessageScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        mainFont.drawTextRight(graphics, getString(0, 70), 120, 160, 3);
        drawSoftKeys("", getString(0, 17));
        
        // On the key mask, state 7 is entered and Options is started when it reports itself
        // available; otherwise the screen falls back to state 2.
        if (wasKeyPressed(327712)) {
            if (Options.isAvailable()) {
                changeState(7);
                int unused = 0;
                Options.start("", 0);
                return;
            }
            changeState(2);
        }
    }
    
    /**
     * 绘制帮助屏幕
     */
    private static void drawHelpScreen() {
        // Only the first matching mask in this order is used, mapped to the action code that
        // Options.handleKey takes; with no key, 0 is passed. handleKey runs every frame.
        int action = 0;
        if (wasKeyPressed(16388)) {
            action = 21;
        } else if (wasKeyPressed(33024)) {
            action = 32;
        } else if (wasKeyPressed(4112)) {
            action = 23;
        } else if (wasKeyPressed(8256)) {
            action = 24;
        } else if (wasKeyPressed(131072)) {
            action = 26;
        } else if (wasKeyPressed(327712)) {
            action = 25;
        }
        
        // A true result ends this screen: state 2 when animTick2 is 27, otherwise the previous
        // screen through goBack. Otherwise Options paints itself.
        if (Options.handleKey(action)) {
            if (animTick2 == 27) {
                changeState(2);
                return;
            }
            goBack();
            return;
        }
        
        Options.paint(graphics);
    }
    
    /**
     * 更新选项菜单
     */
    private static void updateOptions() {
        int option;
        // detectCombo results 0, 1 and 2 each toggle one flag; any other value changes nothing.
        if ((option = detectCombo()) == 0) {
            allUnlocked = !allUnlocked;
        } else if (option == 1) {
            GameObject.cheatFlag = !GameObject.cheatFlag;
        } else if (option == 2) {
            inputPending = !(inputPending);
        }
        
        // Full menu is painted only on the frame where stateTick is 1; a key press sets it back to
        // 0 so a later frame can reach 1 again and repaint.
        if (stateTick == 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            backgroundSprite.drawAnimPiece(graphics, 17, 0, 0, 0, 0, 0, 0);
            mainFont.setPalette(0);
            drawMenu(currentPage, 120);
            if (dialogOpen) drawConfirmDialog();
        }
        
        if (anyKeyPressed()) {
            stateTick = 0;
        }
        
        // Cursor movement is frozen while the confirm dialog is open, but handleMenuInput still
        // runs every frame so the dialog can be answered.
        if (!dialogOpen) {
            moveSelection(menuItemIds[currentPage].length);
        }
        
        handleMenuInput(currentPage);
    }
    
    /**
     * 绘制游戏世界
     */
    private static void drawGameWorld() {
        setClipRect(0, 0, 240, 320);
        // drawList is rebuilt from empty each frame; insertSprite keeps it sorted as entries
        // arrive.
        drawCount = 0;
        
        for (int i = 0; i < objectCount; i++) {
            GameObject sprite;
            // An entity is listed when it is visible or carries flag 0x10 or 0x100. Effects are
            // added only while scripts run and lack flag 0x80, and firstEntity is added unless it
            // has flag 0x80.
            if (entities[i] != null && ((sprite = entities[i]).isVisible() || (sprite.flags & 0x10) != 0 || (sprite.flags & 0x100) != 0)) {
                insertSprite(sprite);
            }
        }
        
        if (hasRunningScripts()) {
            for (int i = 0; i < effectCount; i++) {
                GameObject sprite;
                if (effectList[i] != null && (sprite = effectList[i]).isVisible() && (sprite.flags & 0x80) == 0) {
                    insertSprite(sprite);
                }
            }
        }
        
        if ((firstEntity.flags & 0x80) == 0) {
            insertSprite(firstEntity);
        }
        
        for (int i = 0; i < drawCount; i++) {
            // During a fade, entries with layer -1 or lower are held back here and drawn after the
            // tint further down, so they stay above it.
            if (!fading || drawList[i].layer > -1) {
                GameObject sprite;
                (sprite = drawList[i]).draw();
                if (sprite.attachment != null && sprite.attachment.isVisible() && (sprite.attachment.flags & 0x80) == 0) {
                    sprite.attachment.draw();
                }
            }
        }
        
        // Markers are measured against the companion instead of firstEntity while control is
        // switched.
        GameObject target = firstEntity;
        if (GameObject.controlSwitched) {
            target = companion;
        }
        
        for (int i = 0; i < objectCount; i++) {
            if (entities[i] != null && entities[i].type == 65 &&
                entities[i].owner == entities[i] && entities[i].variant != -1 &&
                target.posY < entities[i].posY && !entities[i].isVisible()) {
                
                // Height = piece 3 + piece 2 * segments + piece 4. For example, 10 + 8*3 + 6 gives
                // 40, so marker piece 44 (frame = variant) is drawn at y 300 while the target lies
                // within 40 pixels above the object.
                int[] box = new int[4];
                int h0 = 0;
                entities[i].sheet.fillPieceBox(box, 3, 0, 0, 0, 0, 0);
                int h1 = h0 + (box[3] - box[1]);
                entities[i].sheet.fillPieceBox(box, 2, 0, 0, 0, 0, 0);
                int h2 = h1 + (box[3] - box[1]) * entities[i].segments;
                entities[i].sheet.fillPieceBox(box, 4, 0, 0, 0, 0, 0);
                int h3 = h2 + (box[3] - box[1]);
                
                if (target.posY > entities[i].posY - h3) {
                    sprites[6].drawAnimPiece(graphics, 44, 
                        entities[i].variant, 
                        entities[i].posX - cameraX2, 300, 0, 0, 0);
                }
            }
        }
        
        if (companion != null && companion.state >= 46 && companion.state <= 50) {
            graphics.setColor(16777215);
            graphics.drawLine(GameObject.lineStartX - cameraX2, GameObject.lineStartY - cameraY2, 
                GameObject.lineEndX - cameraX2, GameObject.lineEndY - cameraY2);
            
            // dir 0 steps right and 1 steps left. Dots start 8 pixels from the line start and
            // repeat every 16 pixels until they pass lineEndX.
            int dir = GameObject.lineEndX - GameObject.lineStartX > 0 ? 0 : 1;
            for (int x = GameObject.lineStartX + 8 * (dir != 0 ? -1 : 1); 
                 (dir == 0 && x < GameObject.lineEndX) || (dir != 0 && x > GameObject.lineEndX); 
                 x += 16 * (dir != 0 ? -1 : 1)) {
                
                int dy;
                int offsetY;
                // Vertical offset comes from integer arithmetic evaluated left to right: 2*dx*cos,
                // divided by sin, then signed. It is then halved and rounded away from zero, so dy
                // 5 gives 3 and dy -5 gives -3.
                if ((dy = 2 * (x - GameObject.lineStartX) * cos(GameObject.lineAngle) / sin(GameObject.lineAngle) * 
                    (dir != 0 ? -1 : 1)) >= 0) {
                    offsetY = (dy + 1) / 2;
                } else {
                    offsetY = (dy - 1) / 2;
                }
                
                int py = GameObject.lineStartY - offsetY;
                companion.sheet.drawAnimPiece(graphics, 53, GameObject.lineFrame, x - cameraX2, py - cameraY2, 0, 0, 0);
            }
            
            // One animation frame per rendered frame, shared by all dots and wrapped at the frame
            // count of animation 53.
            GameObject.lineFrame++;
            if (GameObject.lineFrame >= companion.sheet.getAnimFrameCount(53)) {
                GameObject.lineFrame = 0;
            }
        }
        
        if (GameObject.delayTimer > 0) {
            GameObject.delayTimer--;
            // Shake starts only on the frame the timer reaches zero while a fade holds at full
            // cover (fading with fadeStep 0).
            if (GameObject.delayTimer == 0 && fading && fadeStep == 0) {
                startShake(10, 1, 0);
            }
        }
        
        updateObjects();
        drawOverlays();
        
        if (fading) {
            int fadeValue;
            // Alpha goes into the top byte. fadeStep 10 gives 0 (clear), 0 gives 255 (full), and
            // -4 gives 4*255/10 = 102. Multiplying 255 by 16777216 wraps the int but leaves the
            // top byte 0xFF.
            int tint = (fadeValue = (fadeStep >= 0 ? 10 - fadeStep : -fadeStep) * 255 / 10 * 16777216) | fadeColor;
            fillBackground(graphics, 0, 0, 240, 320, tint);
            
            // Positive steps count down toward full cover and stay there with fading still true;
            // negative steps count up and end the fade when they reach 0.
            if (fadeStep > 0) {
                fadeStep--;
            } else if (fadeStep < 0) {
                fadeStep++;
                if (fadeStep == 0) fading = false;
            }
            
            // Second pass draws over the tint: the entries held back above, plus firstEntity and
            // types 27, 53 and 34.
            for (int i = 0; i < drawCount; i++) {
                if (drawList[i].layer <= -1 || drawList[i] == firstEntity ||
                    drawList[i].type == 27 || drawList[i].type == 53 || drawList[i].type == 34) {
                    GameObject sprite;
                    (sprite = drawList[i]).draw();
                    if (sprite.attachment != null && sprite.attachment.isVisible() && (sprite.attachment.flags & 0x80) == 0) {
                        sprite.attachment.draw();
                    }
                }
            }
        }
        
        for (int i = 0; i < objectCount; i++) {
            GameObject sprite;
            if ((sprite = entities[i]) != null) {
                // Type 34 with variant 1 and showBar true is caught by this first branch; only
                // when showBar is false does it fall through to the charge test below.
                if ((sprite.type == 27 || sprite.type == 53 ||
                    (sprite.type == 34 && sprite.variant == 1) ||
                    (sprite.type == 46 && sprite.variant == 5) ||
                    sprite.type == 61 || sprite.type == 72) &&
                    sprite.showBar && sprite.hp > 0) {
                    drawStatBar(sprite);
                } else if (sprite.type == 34 && sprite.variant == 0) {
                    if (ammo > 0 && sprite.hp > 0) {
                        drawStatBar(sprite);
                    }
                } else if (sprite.type == 34 && sprite.variant == 1) {
                    if (ammo > 0 && sprite.hp > 0 && sprite.charge > 0) {
                        drawStatBar(sprite);
                    }
                }
            }
        }
        
        if (GameObject.barValue > 0 && !hasRunningScripts()) {
            int barX;
            int barY;
            // Bar anchor priority: the bar target (x halfway to the player, 22 pixels above the
            // target's box, or above the player's box centre for type 46), then the player's
            // mount, then the player.
            if (GameObject.barTarget != null) {
                barX = (firstEntity.posX + GameObject.barTarget.posX) / 2;
                barY = GameObject.barTarget.bounds[1] - 22;
                if (GameObject.barTarget.type == 46) {
                    barX = (firstEntity.bounds[0] + firstEntity.bounds[2]) / 2;
                    barY = firstEntity.bounds[1] - 22;
                }
            } else if (firstEntity.mount != null) {
                barX = firstEntity.mount.posX;
                barY = firstEntity.mount.bounds[1] - 22;
            } else {
                barX = firstEntity.posX;
                barY = firstEntity.bounds[1] - 22;
            }
            
            drawSliderBar(graphics, barX - cameraX2, barY - cameraY2, 40, GameObject.barValue, 0);
        }
    }
    
    /**
     * 按排序键插入精灵到绘制列表
     * @param sprite 精灵对象
     */
    private static void insertSprite(GameObject sprite) {
        int pos = 0;

        // Depth mode: the scan stops at the first entry not shallower, so a sprite goes before
        // others of equal depth. Types 37 and 61 also skip past type-41 entries in state 3 or
        // above, and such type-41 sprites themselves stay at position 0 and draw first.
        if (keyRowOffsets[currentLevel] == 4) {
            if (sprite.type != 41 || sprite.state < 3) {
                while (pos < drawCount && 
                    (drawList[pos].depth < sprite.depth || 
                    ((sprite.type == 37 || sprite.type == 61) && 
                    drawList[pos].type == 41 && drawList[pos].state >= 3))) {
                    pos++;
                }
            }
        } else {
            // Layer mode uses <=, so a new sprite goes after existing entries of equal layer and
            // keeps insertion order among them.
            while (pos < drawCount && drawList[pos].layer <= sprite.layer) {
                pos++;
            }
        }
        
        int j;
        // Tail is shifted one slot right from the end; drawCount must stay below the array length
        // of maxObjects for the shift to fit.
        for (j = drawCount; j > pos; j--) {
            drawList[j] = drawList[j - 1];
        }
        
        drawList[pos] = sprite;
        drawCount++;
    }
}
