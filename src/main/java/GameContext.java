/*
 * Runs the game's per-frame logic and drawing on one Canvas, with all state kept in static fields
 * that every method reads and writes. updateGame handles input toggles, counts live objects, runs
 * scripts, and then takes one of two update paths: a full path (targeting, interactions, timers)
 * or a restricted path that only moves a whitelist of objects. After that it positions bubbles,
 * moves the camera and calls drawWorld, which stacks backdrop, world, overlays, HUD and flash in a
 * fixed order. saveAndDrawResults scores a finished level from the stats array and writes records
 * into saveData. drawTitleScreen plays the level intro on a stateTicks timeline.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Every draw method paints through the static graphics field, so that field must be assigned
 * before any of them runs.
 */
final class GameContext extends Canvas implements Runnable, PlayerListener
{
    static SpriteSheet mainFont;
    static SpriteSheet bodyFont;
    static SpriteSheet backgroundSprite = null;
    static SpriteSheet bannerPainter = null;
    static SpriteSheet menuSheet = null;
    static SpriteSheet altSheet = null;
    public static SpriteSheet[] sprites;
    private static Image backgroundImage;
    private static Graphics graphics;
    static int startLives = 2;
    public static int keyState = 0;
    public static int keyPressedState = 0;
    public static int screenId;
    public static int stateTicks;
    public static int cameraX2;
    public static int cameraY2;
    public static int scrollLimit;
    public static int screenX;
    public static int screenY;
    public static int shakeTimer;
    public static int cameraTargetX;
    public static int cameraX;
    public static int scrollSpeed = -2048;
    public static int scrollMin;
    public static boolean paused;
    public static int defaultMode = 1;
    static int[] tileMap = new int[500];
    static int selectedIndex = -1;
    static int menuIndex;
    static boolean menuOpen;
    static int menuScroll = 0;
    /**
     * Indexed by currentLevel, so its 11 entries cover levels 0 to 10. A value of 4 switches to
     * the water path (drawWater, drawClouds, drawBubbles, no tile map), and a value of 3 makes the
     * widget grid use altSheet.
     */
    static final int[] keyRowOffsets = {0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
    public static int currentLevel;
    public static int selectedLevel;
    public static boolean gameOver;
    public static byte flashTimer;
    public static int entityCount;
    public static boolean alertActive;
    public static boolean inputPending;
    public static int isPlayerBusy;
    public static int activeCount2;
    private static Image flashImage;
    public static GameObject[] actors;
    public static int tileSize = 36;
    public static int tileSize2 = 24;
    /**
     * Indices read here: 0 is kills (scored), 1 is hits (shown only), 2 is elapsed milliseconds
     * (divided by 1000 for seconds), 3 is collected items, checked against
     * GameObject.totalCollectibles.
     */
    public static int[] stats = new int[5];
    /**
     * This table and the four after it are indexed by difficulty, so difficulty must stay in 0..2.
     */
    private static final int[] baseRewards = {200, 300, 500};
    private static final int[] itemScores = {50, 100, 150};
    private static final int[] timeBonusA = {150, 200, 300};
    private static final int[] timeBonusB = {100, 150, 200};
    private static final int[] timeBonusC = {50, 100, 150};
    /**
     * animId, animFrame and animTick form the title-screen animation cursor. An animId of -1
     * forces a fresh animation to be picked on the next frame.
     */
    static int animId = -1;
    static int animFrame = 0;
    static int animTick = 0;
    /**
     * Vertical scroll offset, in pixels, of the title-screen help text.
     */
    static int cursorY = 0;
    public static int difficulty = 0;
    public static int cursorRow;
    static int gameMode = 0;
    static boolean soundEnabled = true;
    /**
     * Per-level time limit in seconds, one entry per level. In gameMode 1, going past it calls
     * changeState(12), and the results screen clamps the stored time to it.
     */
    static final int[] bestTimes = {210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
    public static GameObject boss;
    public static int fadeTimer;
    public static GameObject firstEntity;
    public static GameObject cursor;
    /**
     * Slots can be null. Every loop over this array stops at objectCount rather than at its
     * length.
     */
    public static GameObject[] entities = new GameObject[maxEntities];
    public static int objectCount;
    public static int activeCount;
    public static GameObject[] bubbles;
    static SpriteSheet backdrop;
    public static int extraA = 0;
    public static int extraB = 0;
    public static int levelWidth;
    private static int barWidth;
    static String helpText;
    public static short[] levelData;
    public static boolean pendingReset;
    /**
     * Save record read and written with fixed offsets; the offset layout is visible in
     * saveAndDrawResults.
     */
    static byte[] saveData = new byte[512];
    public static int dialogType;

    /**
     * Picks GameObject.lockedTarget and highlightedObject first, then updates the player, its
     * linked and held objects, and every entity that passes the flag and layer filter.
     */
    private static void updateTargets()
    {
        // The current lock is kept without a rescan when it is a type 46 subtype 2 or a type 34.
        if (GameObject.lockedTarget == null || (GameObject.lockedTarget.type != 46 || GameObject.lockedTarget.subtype != 2) && GameObject.lockedTarget.type != 34)
        {
            // A lock is also kept while the player is in state 124, 125 or 126. A null lock always
            // leads to a rescan.
            if (GameObject.lockedTarget == null || firstEntity.state != 124 && firstEntity.state != 125 && firstEntity.state != 126)
            {
                GameObject.lockedTarget = null;
                GameObject.highlightedObject = null;
                for (int i = 0; i < objectCount; i++)
                {
                    // The bitwise & evaluates both flags. The result is the first on-screen type
                    // 38 entity, and only on levels whose keyRowOffsets entry is not 4.
                    if (((GameObject.highlightedObject == null ? 1 : 0) & (keyRowOffsets[currentLevel] != 4 ? 1 : 0)) != 0 && entities[i] != null && entities[i].type == 38 && entities[i].isOnScreen())
                    {
                        GameObject.highlightedObject = entities[i];
                    }
                    // A candidate must be type 27 or 53, on screen and targetable, with z strictly
                    // between player z - 20 and player z + 100. For a player at z 50 that is 31
                    // through 149.
                    if (entities[i] == null || (entities[i].type != 27 && entities[i].type != 53) ||
                        !entities[i].isOnScreen() || entities[i].z >= firstEntity.z + 100 || entities[i].z <= firstEntity.z - 20 ||
                        !entities[i].canBeTargeted())
                    {
                        continue;
                    }
                    // The first candidate is taken without a distance check. Later candidates
                    // replace it only when strictly nearer, so on a tie the earlier slot wins.
                    if (GameObject.lockedTarget == null)
                    {
                        GameObject.lockedTarget = entities[i];
                        continue;
                    }
                    // Keep the nearer of the two candidates
                    GameObject.lockedTarget.updateDistance();
                    // Both distances are refreshed right before the comparison, so the compare
                    // uses current positions rather than values from an earlier frame.
                    entities[i].updateDistance();
                    if (entities[i].distance < GameObject.lockedTarget.distance)
                    {
                        GameObject.lockedTarget = entities[i];
                    }
                }
            }
        }
        // The player is updated after targeting, so lockedTarget is already settled for this frame
        // when it runs.
        firstEntity.update();
        if (firstEntity.linkedObject != null)
        {
            firstEntity.linkedObject.update();
        }
        if (firstEntity.heldObject != null)
        {
            firstEntity.heldObject.update();
        }
        for (int i = 0; i < objectCount; i++)
        {
            // An entity is updated when it lacks flag 256 and either sits on layer 0 or 1 without
            // flag 32, or has flag 16. A type 15, or a type 46 subtype 5 below layer 3, is always
            // updated.
            if ((entities[i] != null && (entities[i].flags & 256) == 0 && (entities[i].layer < 2 && (entities[i].flags & 32) == 0 ||
                (entities[i].flags & 16) != 0)) || (entities[i] != null && entities[i].type == 15) || (entities[i] != null && entities[i].type == 46 && entities[i].subtype == 5 && entities[i].layer < 3))
            {
                entities[i].update();
                // The slot is read again after update(), so a slot that is now null is not
                // dereferenced.
                if (entities[i] != null && entities[i].heldObject != null)
                {
                    entities[i].heldObject.update();
                }
            }
        }
    }

    /**
     * The restricted update used while the game is over, a fade is running or the player is busy.
     * It applies the same flag and layer filter as updateTargets, but only listed types and states
     * move.
     */
    private static void updateSpecialObjects()
    {
        for (int i = 0; i < objectCount; i++)
        {
            if (entities[i] == null || (entities[i].flags & 256) != 0 || (entities[i].layer >= 2 || (entities[i].flags & 32) != 0) && (entities[i].flags & 16) == 0)
            {
                continue;
            }
            if (entities[i].type == 30 || entities[i].type == 47 || entities[i].type == 50 || entities[i].type == 55 ||
                entities[i].type == 56 || entities[i].type == 65 || entities[i].type == 66 || (entities[i].type == 2 &&
                entities[i].linkedObject != null && entities[i].linkedObject.type == 65) || entities[i].type == 29 || entities[i].type == 57 ||
                entities[i].type == 3 || (entities[i].type == 68 && entities[i].state == 5) ||
                (entities[i].type == 53 && (entities[i].state == 26 || entities[i].state == 12 || entities[i].state == 19 ||
                entities[i].state == 20 || entities[i].state == 21 || entities[i].state == 27)) || (entities[i].type == 46 &&
                entities[i].subtype == 7))
            {
                // While pendingReset is set, type 65 objects are held still.
                if (entities[i].type == 65 && pendingReset)
                {
                    continue;
                }

                entities[i].update();
            }
            // Dead type 53 or 27 objects and every type 75 are updated here even if the block
            // above already did so. A type 53 in state 12 with health 0 is therefore updated twice
            // in one call.
            if (entities[i] != null && ((entities[i].type == 53 || entities[i].type == 27) && entities[i].health <= 0 || entities[i].type == 75))
            {
                entities[i].update();
            }
        }
        // updateGame calls postUpdate again after this, so the restricted path runs it twice per
        // frame.
        GameObject.postUpdate();
    }

    /**
     * One game frame: input, counters, scripts, an update path, reset draining, then camera and
     * drawing.
     */
    private static void updateGame()
    {
        try
        {
            // With mask 2048 and inputPending set, targetMode cycles 0, 1, 2, 0 while the cursor
            // object is on screen. Otherwise the press flips lockOnEnabled.
            if (inputPending && wasKeyPressed(2048))
            {
                if (cursor != null && cursor.isOnScreen())
                {
                    GameObject.targetMode++;
                    if (GameObject.targetMode > 2)
                    {
                        GameObject.targetMode = 0;
                    }
                }
                else
                {
                    GameObject.lockOnEnabled = !GameObject.lockOnEnabled;
                }
            }
            // activeCount and alertActive are rebuilt from scratch every frame rather than carried
            // over.
            activeCount = 0;
            alertActive = false;
            for (int i = 0; i < objectCount; i++)
            {
                GameObject _ge;
                if ((_ge = entities[i]) != null)
                {
                    // Any triggered entity raises alertActive, but only while the player is in
                    // state 93. Its alertState is set to -1 only when it was 0, so a nonzero state
                    // is left alone.
                    if (_ge.isTriggered() && firstEntity.state == 93)
                    {
                        alertActive = true;
                        if (_ge.alertState == 0)
                        {
                            _ge.alertState = -1;
                        }
                    }
                    // Counts living, active type 27 and 34 objects.
                    if ((_ge.type == 27 || _ge.type == 34) && _ge.isActive && _ge.health > 0)
                    {
                        activeCount++;
                    }
                }
            }
            if (gameMode == 2)
            {
                GameObject.updateSurvival();
            }
            if (hasRunningScripts())
            {
                runScripts();
            }
            // Game over, a running fade or a busy player (isPlayerBusy == 1) selects the
            // restricted update, which skips targeting, interactions and the frame counter.
            if (gameOver || fadeTimer != 0 || isPlayerBusy == 1)
            {
                updateSpecialObjects();
            }
            else
            {
                updateTargets();
                GameObject.updateInteractions();
                GameObject.frameCount++;
                // Whole seconds are compared with the level limit. For level 0 (210 s), 210999 ms
                // gives 210 and nothing happens, while 211000 ms gives 211 and changes state.
                if (gameMode == 1 && stats[2] / 1000 > bestTimes[currentLevel])
                {
                    changeState(12);
                }
            }
            GameObject.postUpdate();
            // While a reset is pending, scripts and restricted updates alternate until the scripts
            // finish or pendingReset is cleared. The flag is then forced off and input is cleared.
            if (pendingReset)
            {
                while (hasRunningScripts() && pendingReset)
                {
                    runScripts();
                    updateSpecialObjects();
                }
                pendingReset = false;
                clearInput();
            }
            // Bubbles are repositioned before the camera moves and before drawWorld paints.
            drawBubbles();
            updateCamera(defaultMode);
            drawWorld();
            if (isPlayerBusy == 1)
            {
                updateIntro();
            }
            // Once activeCount2 reaches 1 it counts frames. Each frame pulls player y halfway to
            // levelWidth / 2 until it is within 5. With levelWidth 200 and y 0 the values are 50,
            // 75, 87, 93, 96, then it stops. At 50 it switches to state 15 and returns, which
            // skips the key check below.
            if (activeCount2 >= 1)
            {
                if (Math.abs(firstEntity.y - levelWidth / 2) > 5)
                {
                    firstEntity.y += (levelWidth / 2 - firstEntity.y) / 2;
                }
                activeCount2++;
                if (activeCount2 >= 50)
                {
                    changeState(15);
                    return;
                }
            }
            // Mask 131072 opens state 14 with cursorRow reset. It is ignored during game over,
            // while the player is busy, or once the activeCount2 countdown has begun.
            if (wasKeyPressed(131072) && !gameOver && isPlayerBusy != 1 && activeCount2 < 1)
            {
                cursorRow = 0;
                changeState(14);
            }
        }
        catch (Exception error)
        {
            // Any exception abandons the rest of this frame after printing; the next call starts
            // from the top.
            error.printStackTrace();
        }
    }

    private static void drawWorld()
    {
        // graphics is saved here and restored after drawWater, so the layers drawn later use the
        // original Graphics.
        Graphics savedGraphics = graphics;
        // Parallax offset of the backdrop
        entityCount = -(barWidth - 240) * cameraX2 / (levelWidth - 240);
        // Example for the formula above: barWidth 480, levelWidth 1240 and cameraX2 500 give
        // -(240)*500/1000 = -120. levelWidth must not equal 240, or the division throws. Water
        // levels instead use barWidth rounded down to a multiple of 24, halved and negated, minus
        // cameraX2 / 3.
        if (keyRowOffsets[currentLevel] == 4)
        {
            entityCount = -(barWidth / 24 * 24) / 2 - cameraX2 / 3;
        }
        // Water levels draw neither backdrop nor tile map; drawWater paints their background
        // instead.
        if (keyRowOffsets[currentLevel] == 4)
        {
        }
        else
        {
            graphics.setClip(0, 0, 240, 320);
            if (backdrop != null)
            {
                backdrop.drawBackground(graphics, 0, true, entityCount, 0, 0, 0, 0);
            }
            drawTileMap(cameraX2, cameraY2);
        }
        // drawWater and drawClouds only paint on levels whose keyRowOffsets entry is 4.
        drawWater();
        graphics = savedGraphics;
        drawClouds();
        drawParticles(120, 140);
        drawGameWorld();
        if (GameObject.bottomBoxVisible)
        {
            drawBottomBox(0);
        }
        // The top box needs hint stage 2, an active hint, no fade and the player in state 182.
        if (GameObject.hintStage == 2 && GameObject.hintActive && fadeTimer == 0 && firstEntity.state == 182)
        {
            drawTopBox(1);
        }

        // Deferred objects and popups are drawn after the world but before the widget grid, HUD
        // and flash, so those three cover them.
        GameObject.drawDeferred();
        GameObject.drawPopups();

        if (keyRowOffsets[currentLevel] == 4)
        {
        }
        else
        {
            // The widget grid is skipped on water levels and uses altSheet on levels whose
            // keyRowOffsets entry is 3.
            SpriteSheet iter = bannerPainter;
            if (keyRowOffsets[currentLevel] == 3)
            {
                iter = altSheet;
            }
            updateWidgetGrid(iter);
        }
        // The HUD is hidden while scripts run after game over, or on screen 21 with dialogType 2.
        if ((hasRunningScripts() && gameOver) || (screenId == 21 && dialogType == 2));
        else
        {
            drawHud();

            if (gameMode == 1)
            {
                String str = "00 : 00";
                // Shows the remaining seconds, or "00 : 00" once none are left. A 210 s limit at
                // 200500 ms shows 10 seconds.
                if (bestTimes[currentLevel] - stats[2] / 1000 > 0)
                {
                    str = formatTime(bestTimes[currentLevel] - stats[2] / 1000);
                }
                mainFont.setPalette(0);
                mainFont.drawString(graphics, str, 200, 30, 3);
            }
        }

        drawLetterbox(-1);
        if (hasRunningScripts() && gameOver)
        {
            showMessage(getString(0, 20), "", false);
        }
        // flashTimer drops by one per drawn frame. Since it also sets the band positions, the
        // bands slide back off screen; at 20 the left band starts at x 0, at 1 it starts at x -19.
        if (flashTimer > 0)
        {
            drawFlashOverlay();
            flashTimer += -1;
        }
    }

    /**
     * Builds the 20x320 gradient image on first use and caches it in flashImage, then draws it as
     * a band along each of the four screen edges.
     */
    private static void drawFlashOverlay()
    {
        if (flashImage == null)
        {
            // One column strip fading from opaque to transparent, repeated on every row
            int[] argb = new int[20 * 320];
            for (int y = 0; y < 320; y++)
            {
                if (y == 0)
                {
                    for (int x = 0; x < 20; x++)
                    {
                        // Alpha falls linearly across the 20 columns: 255 at x 0, 128 at x 10, 13
                        // at x 19. Red is 197; green and blue are 0.
                        int alpha = (255 - 255 * x / 20) & 0xff;
                        int rVal = (197 - 0 * x / 20) & 0xff;
                        int gVal = (0 - 0 * x / 20) & 0xff;
                        int bVal = (0 - 0 * x / 20) & 0xff;

                        argb[x + y * 20] = (alpha << 24) | (rVal << 16) | (gVal << 8) | bVal;
                    }
                }
                else
                {
                    // Every later row copies row 0, so all rows share the same gradient.
                    System.arraycopy(argb, 0, argb, y * 20, 20);
                }
            }
            // The last argument true makes the image keep the per-pixel alpha computed above.
            flashImage = Image.createRGBImage(argb, 20, 320, true);
        }
        // Transform 0 puts the opaque side on the left, and transform 2 (mirror) puts it on the
        // right. Transforms 5 and 7 turn a 20x240 region into the 240-wide top and bottom bands.
        // All four are placed flashTimer pixels in from their edge.
        graphics.drawRegion(flashImage, 0, 0, 20, 320, 0, flashTimer - 20, 0, 0);
        graphics.drawRegion(flashImage, 0, 0, 20, 320, 2, 240 - flashTimer, 0, 0);
        graphics.drawRegion(flashImage, 0, 0, 20, 240, 5, 0, flashTimer - 20, 0);
        graphics.drawRegion(flashImage, 0, 0, 20, 240, 7, 0, 320 - flashTimer, 0);
    }

    /**
     * Water levels only: fills the lower screen from y 157 with a solid color and draws two
     * modules of sheet 30, shifted by the player's offset from mid height.
     */
    static final void drawWater()
    {
        if (keyRowOffsets[currentLevel] == 4)
        {
            SpriteSheet sprite = sprites[30];
            sprites[30].scaleY = 100;
            sprite.scaleX = 100;
            // This overwrites tileSize and tileSize2. With levelWidth 200 and y 150, tileSize =
            // -18*50/100 = -9 and tileSize2 = -6. For y inside 0..levelWidth they stay within ±18
            // and ±12.
            tileSize = -18 * (firstEntity.y - levelWidth / 2) / (levelWidth / 2);
            tileSize2 = -12 * (firstEntity.y - levelWidth / 2) / (levelWidth / 2);
            graphics.setColor(6517877);
            graphics.fillRect(0, 157, 240, 320 - 157);
            sprites[30].drawModule(graphics, 1, tileSize, 157, 0, 0, 0);
            sprites[30].drawModule(graphics, 2, tileSize2, 157, 0, 0, 0);
        }
    }

    /**
     * Water levels only: manages two type 43 cloud actors from sheet 30, recycling each one behind
     * the camera once it passes it.
     */
    static final void drawClouds()
    {
        int wtf;
        int rest;
        if (keyRowOffsets[currentLevel] == 4)
        {
            if (actors == null)
            {
                actors = new GameObject[2];
                for (int i = 0; i < actors.length; i++)
                {
                    actors[i] = new GameObject();
                    actors[i].sprite = getSprite(30);
                    actors[i].type = 43;
                    actors[i].setAnimation(0);
                    // i * -520 / 2 is -260 for i = 1, so actor 0 starts 520 and actor 1 starts 260
                    // behind cameraX >> 8, each with a random extra from randomRange(-6, 0).
                    actors[i].scrollPos = (cameraX >> 8) - 520 + randomRange(-6, 0) - i * -520 / 2;
                    actors[i].y = randomRange(0, GameContext.levelWidth);
                    actors[i].z = 260;
                }
            }
            // The clip keeps clouds inside the area below y 157 that drawWater paints.
            graphics.setClip(0, 157, 240, 320 - 157);
            for (int i = 0; i < actors.length; i++)
            {
                // Once an actor passes (cameraX >> 8) - 96 it is moved back 520 and given a new y
                // in the upper half of levelWidth.
                if (actors[i].scrollPos > (cameraX >> 8) - 96)
                {
                    actors[i].scrollPos = (cameraX >> 8) - 520 + randomRange(-6, 0);
                    actors[i].y = randomRange(0, GameContext.levelWidth / 2);
                    actors[i].z = 260;
                }
                actors[i].draw(cameraX2, cameraY2);
                // Here y is shifted by 240 for each copy. An actor 100 wide loops with rest 1..3
                // and draws copies at ±240, ±480 and ±720. Width must be positive, or the division
                // throws. y is restored afterwards.
                if (actors[i].width < 300)
                {
                    // Repeat narrow clouds across the screen width
                    wtf = actors[i].y;
                    for (rest = 1; rest < 300 / actors[i].width + 1; rest++)
                    {
                        actors[i].y = wtf + 240 * rest;
                        actors[i].draw(cameraX2, cameraY2);
                        actors[i].y = wtf - 240 * rest;
                        actors[i].draw(cameraX2, cameraY2);
                    }
                    actors[i].y = wtf;
                }
            }
        }
    }

    /**
     * Water levels only: creates 20 type 41 bubbles once and registers them with addObject, then
     * each frame recycles at most one bubble that has passed the camera.
     */
    public static final void drawBubbles()
    {
        int i;
        int posX;
        int wtf;

        if (keyRowOffsets[currentLevel] == 4)
        {
            if (bubbles == null)
            {
                bubbles = new GameObject[20];
                // Each bubble starts a random 24..72 further behind the previous one, counting
                // from the player's scrollPos, so the row stretches backwards.
                posX = firstEntity.scrollPos;
                for (i = 0; i < bubbles.length; i++)
                {
                    posX -= randomRange(24, 72);
                    bubbles[i] = new GameObject();
                    bubbles[i].ownerIndex = -1;
                    bubbles[i].layer = 0;
                    bubbles[i].type = 41;
                    bubbles[i].sprite = getSprite(28);
                    bubbles[i].setAnimation(randomRange(6, 8));
                    bubbles[i].speed = 0;
                    // About half the bubbles go above the screen (y -144..0) and the rest below
                    // (288..432), leaving the middle band empty.
                    if (randomRange(0, 2) == 0)
                    {
                        bubbles[i].y = randomRange(0 - 48 * 3, 0);
                    }
                    else
                    {
                        bubbles[i].y = randomRange(48 * 6, 48 * 9);
                    }
                    bubbles[i].z = 260;
                    bubbles[i].scrollPos = posX;
                    addObject(bubbles[i]);
                }
            }
            for (i = 0; i < bubbles.length; i++)
            {
                // The return after a recycle means at most one bubble moves per frame, even when
                // several qualify.
                if (bubbles[i].scrollPos > (cameraX >> 8) - 96)
                {
                    // Recycle the bubble behind the previous one
                    wtf = i - 1;
                    if (wtf < 0)
                    {
                        wtf = bubbles.length - 1;
                    }
                    bubbles[i].setAnimation(randomRange(6, 8));
                    if (randomRange(0, 2) == 0)
                    {
                        bubbles[i].y = randomRange(0 - 48 * 3, 0);
                    }
                    else
                    {
                        bubbles[i].y = randomRange(48 * 6, 48 * 9);
                    }
                    bubbles[i].scrollPos = bubbles[wtf].scrollPos - randomRange(24, 72);
                    return;
                }
            }
        }
    }

    /**
     * The index is not checked; stat must be 0..4.
     */
    public static final void incrementStat(int stat)
    {
        stats[stat]++;
    }

    /**
     * Zeroes all five stats entries and does nothing else.
     */
    public static final void releaseImages()
    {
        for (int i = 0; i < 5; i++)
        {
            stats[i] = 0;
        }
    }

    /**
     * The results screen. On the first tick (stateTicks 1) it computes the score and writes
     * records once; every tick it redraws the tally and reads keys.
     */
    private static void saveAndDrawResults()
    {
        int i;
        if (stateTicks == 1)
        {
            resetAll();
            // Example at difficulty 1 with 4 kills and 3 items: 300 + 400 + 300 = 1000. A time of
            // 250 s adds timeBonusB[1] = 150, for 1150. From 600 s on there is no time bonus.
            int tempScore = baseRewards[difficulty] + stats[0] * itemScores[difficulty] + stats[3] * itemScores[difficulty];
            int unitcore = 0;
            i = stats[2] / 1000;
            if (i < 180)
            {
                unitcore = timeBonusA[difficulty];
            }
            else if (i < 300)
            {
                unitcore = timeBonusB[difficulty];
            }
            else if (i < 600)
            {
                unitcore = timeBonusC[difficulty];
            }
            tempScore += unitcore;

            if (gameMode == 2)
            {
                // Survival keeps its best seconds at offset 257 and best kills at 259, as shorts.
                // Each is written only when beaten.
                short bestTime = readShort(saveData, 257);
                short bestKills = readShort(saveData, 259);
                int elapsed = stats[2] / 1000;
                int kills = stats[0];
                if (elapsed > bestTime)
                {
                    writeShort(saveData, 257, (short)elapsed);
                }
                if (kills > bestKills)
                {
                    writeShort(saveData, 259, (short)kills);
                }

            }
            else if (gameMode == 1)
            {
                // Time attack keeps its best score at 114 + 2*level and best time at 147 +
                // 2*level. A stored time of 0 counts as no record, and the time is clamped to the
                // level limit first.
                if (tempScore > readShort(saveData, 114 + currentLevel * 2))
                {
                    writeShort(saveData, 114 + currentLevel * 2, (short)tempScore);
                }
                i = stats[2] / 1000;
                if (i > bestTimes[currentLevel])
                {
                    i = bestTimes[currentLevel];
                }
                short checkTimes = readShort(saveData, 147 + currentLevel * 2);
                if (checkTimes == 0 || i < checkTimes)
                {
                    checkTimes = (short)i;
                    writeShort(saveData, 147 + currentLevel * 2, checkTimes);
                }

            }
            else
            {
                // Normal mode uses 11 short slots per difficulty. Difficulty 2, level 3 gives
                // offset 48 + 44 + 6 = 98; best item counts follow the same pattern from 191.
                if (tempScore > readShort(saveData, 48 + difficulty * 11 * 2 + currentLevel * 2))
                {
                    writeShort(saveData, 48 + difficulty * 11 * 2 + currentLevel * 2, (short)tempScore);
                }
                writeShort(saveData, 169 + currentLevel * 2, (short)GameObject.totalCollectibles);
                i = stats[3];
                if (i > readShort(saveData, 191 + difficulty * 11 * 2 + currentLevel * 2))
                {
                    writeShort(saveData, 191 + difficulty * 11 * 2 + currentLevel * 2, (short)i);
                }
                // The flag at 136 + level is set at 80% or more: 8 of 10 gives 80 and sets it, 7
                // of 10 does not. totalCollectibles must be nonzero.
                if (i * 100 / GameObject.totalCollectibles >= 80)
                {
                    writeByte(saveData, 136 + currentLevel, 1);
                }
                writeByte(saveData, 12 + difficulty, (byte)extraA);
                writeByte(saveData, 15 + difficulty * 11 + currentLevel, (byte)extraB);

                // currentLevel advances before these writes, so offset 9 + difficulty stores the
                // next level to play and 6 + difficulty keeps the highest level reached.
                currentLevel++;
                writeByte(saveData, 3, difficulty);
                writeByte(saveData, 9 + difficulty, currentLevel);

                if (readByte(saveData, 6 + difficulty) < currentLevel)
                {
                    writeByte(saveData, 6 + difficulty, currentLevel);
                }
                // Clearing the last level (currentLevel becomes 11) sets byte 4 on difficulty 0 or
                // byte 5 on difficulty 1; difficulty 2 sets neither.
                if (currentLevel >= 11)
                {
                    if (difficulty == 0)
                    {
                        writeByte(saveData, 4, 1);
                    }
                    else if (difficulty == 1)
                    {
                        writeByte(saveData, 5, 1);
                    }
                }

                // persistSave is called only in this normal-mode branch.
                persistSave(true);
            }
        }

        if (backgroundImage == null)
        {
            GameContext.loadSprites(0);
        }
        graphics.drawImage(GameContext.backgroundImage, 0, 0, 0);
        fillBackground(graphics, 0, 0, 240, 320, -1342177280);
        GameContext.backgroundSprite.drawAnimation(graphics, 17, 0, 0, 0, 0, 0, 0);

        if (GameContext.gameMode == 2)
        {
            GameContext.mainFont.setPalette(0);
            i = 0;
            int kills = stats[0];

            // Rows appear as stateTicks passes 0 and 10, so the total shown grows while rows are
            // revealed.
            if (GameContext.stateTicks > 0)
            {
                GameContext.mainFont.drawString(graphics, GameContext.getString(0, 71), 240 / 16, 120, 6);
                GameContext.mainFont.drawString(graphics, "" + kills, 15 * 240 / 16, 120, 10);
                // Survival total is kills*50 plus seconds*10. Example: 12 kills in 95 s gives 600
                // + 950 = 1550, and the time shows as "1:35".
                i += kills * itemScores[0];
            }
            if (GameContext.stateTicks > 10)
            {
                GameContext.mainFont.drawString(graphics, GameContext.getString(0, 74), 240 / 16, 120 + 20, 6);
                int unit1 = stats[2] / 1000;
                int bonus = unit1 * 10;
                String unit2 = (unit1 / 60) + ":";
                if (unit1 % 60 < 10)
                {
                    unit2 += "0";
                }
                unit2 += unit1 % 60;
                GameContext.mainFont.drawString(graphics, unit2, 226, 120 + 20, 10);
                i += bonus;
            }
            GameContext.mainFont.drawString(graphics, GameContext.getString(0, 76), 240 / 16, 120 + 20 * 4, 6);
            GameContext.mainFont.drawString(graphics, "" + formatNumber(i), 15 * 240 / 16, 120 + 20 * 4, 10);

        }
        else
        {
            GameContext.mainFont.setPalette(0);
            // Labels 71..74 appear one per 10 ticks.
            for (i = 0; i < 4; i++)
            {
                if (GameContext.stateTicks > 10 * i)
                {
                    GameContext.mainFont.drawString(graphics, GameContext.getString(0, 71 + i), 240 / 16, 100 + 20 * i, 6);
                }
            }
            // The shown total is rebuilt each frame and only matches the saved score after tick
            // 30, once every row has been added. Hits are shown but never scored.
            int tempScore = baseRewards[difficulty];
            int kills = stats[0];

            if (GameContext.stateTicks > 0)
            {
                GameContext.mainFont.drawString(graphics, "" + kills, 15 * 240 / 16, 100, 10);
                tempScore += kills * itemScores[difficulty];
            }
            if (GameContext.stateTicks > 10)
            {
                int hits = stats[1];
                GameContext.mainFont.drawString(graphics, "" + hits, 15 * 240 / 16, 120, 10);
            }
            if (GameContext.stateTicks > 20)
            {
                int options = stats[3];
                GameContext.mainFont.drawString(graphics, "" + options + "/" + GameObject.totalCollectibles, 15 * 240 / 16, 140, 10);
                tempScore += options * itemScores[difficulty];

            }
            if (GameContext.stateTicks > 30)
            {
                i = stats[2] / 1000;
                int unitcore = 0;
                if (i < 180)
                {
                    unitcore = timeBonusA[difficulty];
                }
                else if (i < 300)
                {
                    unitcore = timeBonusB[difficulty];
                }
                else if (i < 600)
                {
                    unitcore = timeBonusC[difficulty];
                }
                // Seconds under 10 get a leading zero, so 65 s prints "1:05".
                String unit1 = (i / 60) + ":";
                if (i % 60 < 10)
                {
                    unit1 += "0";
                }
                unit1 += i % 60;
                GameContext.mainFont.drawString(graphics, unit1, 226, 160, 10);
                tempScore += unitcore;
            }
            GameContext.mainFont.drawString(graphics, GameContext.getString(0, 76), 240 / 16, 220, 6);
            GameContext.mainFont.drawString(graphics, "" + formatNumber(tempScore), 15 * 240 / 16, 220, 10);
        }
        if (GameContext.gameMode == 1 || GameContext.gameMode == 2 || (GameContext.gameMode == 0 && GameContext.currentLevel > 11))
        {
            showMessage(getString(0, 77), "");
        }
        else
        {
            showMessage(getString(0, 77), getString(0, 17));
        }

        // In modes 1 and 2 only mask 131072 acts, returning to state 2.
        if (GameContext.gameMode == 1 || GameContext.gameMode == 2)
        {
            if (wasKeyPressed(131072))
            {
                GameContext.changeState(2);
                return;
            }
        }
        else
        {
            // Mask 327712 moves to state 9 while levels remain (currentLevel < 11), otherwise to
            // state 27.
            if (wasKeyPressed(327712))
            {

                if (GameContext.currentLevel < 11)
                {
                    GameContext.changeState(9);
                    return;
                }
                else
                {
                    GameContext.changeState(27);
                    return;
                }

            }
            if (wasKeyPressed(131072))
            {
                cursorRow = 0;
                GameContext.changeState(2);
                return;
            }
        }
    }

    /**
     * A 2-pixel bar at y 280 whose filled width is value*240/max. Example: 48 of 96 fills 120
     * pixels and prints "50%". max must be nonzero, and the percentage is hidden on screen 1.
     */
    static final void drawProgressBar(int value, int max)
    {
        graphics.setClip(0, 280, 240, 320 - 280);
        graphics.setColor(4737096);
        graphics.fillRect(0, 280, 240, 2);
        if (value > 0)
        {
            graphics.setColor(16711680);
            graphics.fillRect(0, 280, value * 240 / max, 2);
        }
        if (screenId != 1)
        {
            mainFont.drawString(graphics, "" + value * 100 / max + "%", 240 / 2, 10 + 280, 17);
        }
    }

    /**
     * The intro driven by stateTicks. Ticks 0..96 fill the progress bar, and after 111 a prompt
     * blinks, shown 5 ticks out of every 10. Ticks 99..110 play an entrance, and from 111 an idle
     * animation loops.
     */
    private static void drawTitleScreen()
    {
        int posX,posY;

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        backgroundSprite.drawAnimation(graphics, 17, 0, 0, 0, 0, 0, 0);

        if (stateTicks <= 96)
        {
            drawProgressBar(stateTicks, 96);
        }
        else if (stateTicks > 111 && stateTicks % 10 < 5)
        {
            mainFont.drawString(graphics, getString(0, 9), 240 / 2, 10 + 280, 17);
        }

        graphics.setClip(0, 0, 240, 320);
        // Below tick 99 the animation cursor is held reset, so the entrance starts from a fresh
        // pick.
        if (stateTicks < 99)
        {
            animId = -1;
            animFrame = 0;
            animTick = 0;
        }
        else if (stateTicks < 111)
        {
            if (keyRowOffsets[GameContext.currentLevel] == 4)
            {
                posX = 0;
                // Sheet 24 rises from y 340. At tick 110 it is at 340 - 100*11/12 = 249.
                posY = 340 - 100 * (stateTicks - 99) / 12;
                if (animId == -1 || animFrame >= sprites[24].getFrameCount(animId))
                {
                    animId = 0;
                    animFrame = 0;
                    animTick = 0;
                }
                sprites[24].drawAnimation(graphics, animId, animFrame, 240 / 2, posY, 0, 0, 0);

                animTick++;
                if (animTick >= sprites[24].getFrameDuration(animId, animFrame))
                {
                    animFrame++;
                    animTick = 0;
                }
            }
            else
            {
                // Sheet 0 slides in from x 270. At tick 110 it is at 270 - 150*11/12 = 133.
                posX = 270 - 150 * (stateTicks - 99) / 12;
                posY = 0;
                if (animId == -1 || animFrame >= sprites[0].getFrameCount(animId))
                {
                    animId = 2;
                    animFrame = 0;
                    animTick = 0;
                }
                sprites[0].drawAnimation(graphics, animId, animFrame, posX, 280, 1, 0, 0);
                animTick++;
                if (animTick >= sprites[0].getFrameDuration(animId, animFrame))
                {
                    animFrame++;
                    animTick = 0;
                }
                // The reset at tick 110 makes the idle branch pick its first animation on the next
                // tick.
                if (stateTicks == 110)
                {
                    animId = -1;
                    animFrame = 0;
                    animTick = 0;
                }
            }
        }
        else
        {
            if (keyRowOffsets[currentLevel] == 4)
            {
                if (animId == -1 || animFrame >= sprites[24].getFrameCount(animId))
                {
                    animId = 0;
                    animFrame = 0;
                    animTick = 0;
                }
                sprites[24].drawAnimation(graphics, animId, animFrame, 240 / 2, 240, 0, 0, 0);

                animTick++;
                if (animTick >= sprites[24].getFrameDuration(animId, animFrame))
                {
                    animFrame++;
                    animTick = 0;
                }
            }
            else
            {
                // Whenever an animation runs past its last frame, the idle branch picks animation
                // 160 plus randomRange(0, 3). Frames advance once animTick reaches the frame's
                // duration.
                if (animId == -1 || animFrame >= sprites[0].getFrameCount(animId))
                {
                    animId = 160 + randomRange(0, 3);
                    animFrame = 0;
                    animTick = 0;
                }
                sprites[0].drawAnimation(graphics, animId, animFrame, 240 / 2, 280, 1, 0, 0);
                animTick++;
                if (animTick >= sprites[0].getFrameDuration(animId, animFrame))
                {
                    animFrame++;
                    animTick = 0;
                }
            }
        }

        if (gameMode == 2)
        {
            mainFont.setPalette(0);
            mainFont.drawString(graphics, getString(0, 37), 240 / 2, 10 + 3, 17);
            graphics.setClip(0, 97, 240, 98);
            bodyFont.setPalette(0);
            String help = getString(2, 22);
            // Scroll the help text once it is taller than the clip area
            int helpHeight = bodyFont.drawWrapped(graphics, help, 240 / 2, 200 - 5 - cursorY, 240 - 20, -1, -1, 17, 0);
            // The text starts at y 195 - cursorY inside the 98-pixel clip from y 97, and moves up
            // 1 pixel per frame. cursorY wraps to 0 once it exceeds the wrapped height + 98, after
            // the last line has left the top.
            if (stateTicks > 96 && helpHeight > 98)
            {
                cursorY++;
            }
            if (cursorY > bodyFont.getWrappedHeight(help, 240 - 20) + 98)
            {
                cursorY = 0;
            }
            graphics.setClip(0, 0, 240, 320);
        }
        else
        {
            mainFont.setPalette(0);
            // The level number is shown one-based.
            mainFont.drawString(graphics, getString(0, 10) + " " + (currentLevel + 1), 240 / 2, 3, 17);
            mainFont.drawString(graphics, getString(2, 0 + currentLevel), 240 / 2, 23, 17);

            if (gameMode == 0)
            {
                bodyFont.setPalette(1);
                // When helpText equals "FR" the label gets a space before its colon; helpText must
                // not be null here.
                bodyFont.drawString(graphics, getString(0, 80) + (helpText.equals("FR") ? " :" : ":"), 240 / 16, 62, 20);
                bodyFont.setPalette(0);
                bodyFont.drawString(graphics, getString(0, 30 + difficulty), 15 * 240 / 16, 62, 24);
            }

            graphics.setClip(0, 97, 240, 98);
            bodyFont.setPalette(0);
            String help = getString(2, 11 + currentLevel);
            int helpHeight = bodyFont.drawWrapped(graphics, help, 240 / 2, 200 - 5 - cursorY, 240 - 20, -1, -1, 17, 0);
            if (stateTicks > 96 && helpHeight > 98)
            {
                cursorY++;
            }
            if (cursorY > bodyFont.getWrappedHeight(help, 240 - 20) + 98)
            {
                cursorY = 0;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }
}
