/*
 * Runs the whole game on one full-screen canvas: a thread started by the constructor repaints in a
 * loop, and each paint calls renderFrame, which draws the screen for the current gameState and
 * often moves gameState on. At start-up, loadAssets reads images, fixed UI and sprite blocks,
 * sounds and all level data from a single resource stream in one pass, so the read order must
 * match the file layout. Key presses set static input flags or change state, and the options menus
 * map their rows to label indexes. Best times, the saved level and the sound and tips settings
 * live in a 21-byte record in a record store, one store per edition. Most state is static and
 * shared with the level and actor classes.
 */
package velbevo;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable
{
    long                        splashStart;
    /**
     * Tutorial texts that loadAssets pairs with hotspot positions; several are used by more than
     * one hotspot, and hintMaxLives has the same text as hintPotionLives.
     */
    public static final String  hintWalk            = "Press 4 and 6 to walk";
    public static final String  hintRun             = "Keep 4 and 6 pressed to run";
    public static final String  hintJump            = "Press 2 to Jump";
    public static final String  hintClimb           = "Press 2 to Climb";
    public static final String  hintClimbDown       = "Press 8 to climb down";
    public static final String  hintCollect         = "Press 8 to collect potions";
    public static final String  hintPotionLives     = "Potions give you max. 3 lives";
    public static final String  hintDrawSword       = "Press 0 to draw your sword";
    public static final String  hintAttack          = "Press 5 to attack";
    public static final String  hintMaxLives        = "Potions give you max. 3 lives";
    public static final String  hintParry           = "Press 2 to parry";
    public static final String  hintGrab            = "Keep 2 pressed to grab";
    public static final String  hintSuperPotion     = "Super life potions give 5 lives";
    public static final String  hintParryAttack     = "5 after parry to attack faster";
    /**
     * One row per edition, picked by levelIndex. For level k, entry 2k+1 is subtracted into a
     * running offset in loadAssets, and entries 2+2k and 3+2k are the clip x and width of that
     * level's window on the message screen; entry 0 is never read.
     */
    static final byte[][]       segmentTable        = { { 0, 58, 38, 77, 48, 87, 34, 90, 30, 115 }, { 0, 58, 35, 90, 68, 62, 56, 77 }, { 0, 58, 38, 77, 48, 87, 30, 115, 34, 90, 35, 90, 68, 62, 56, 77 }, { 0, 58, 38, 77 } };
    /**
     * Record store names indexed by levelIndex, so each edition keeps its own save.
     */
    public static final String[] saveNames          = { "PrincePart1", "PrincePart2", "PrinceFull", "PrinceDemo" };
    /**
     * Values of gameState that renderFrame dispatches on; SPLASH leads to INIT, INIT to INTRO, and
     * INTRO to MAIN after two seconds.
     */
    private static final int    STATE_SPLASH        = -1;
    private static final int    STATE_INIT          = 0;
    private static final int    STATE_INTRO         = 1;
    private static final int    STATE_MAIN          = 2;
    private static final int    STATE_INTROTEXT     = 3;
    private static final int    STATE_PLAY          = 4;
    private static final int    STATE_ENDLEVEL      = 5;
    private static final int    STATE_SHOWMESSAGE   = 6;
    private static final int    STATE_NEXTLEVEL     = 7;
    private static final int    STATE_CREDIT        = 8;
    private static final int    STATE_CONTROLS      = 9;
    private static final int    STATE_RESTART       = 10;
    private static final int    STATE_STATS         = 11;
    private static final int    STATE_PAUSE         = 12;
    private static final int    STATE_EXIT          = 13;
    private static final int    STATE_EXITDISPLAY   = 14;
    /**
     * Held-key flags set by keyPressed; keyReleased clears all of them together, whichever key
     * went up.
     */
    static boolean              leftHeld            = false;
    static boolean              rightHeld           = false;
    static boolean              upHeld              = false;
    static boolean              downHeld            = false;
    static boolean              actionQueued        = false;
    static boolean              swordHeld           = false;
    static boolean              upPressed           = false;
    static boolean              attackHeld          = false;
    static boolean              releaseFlag         = false;
    /**
     * Holds the raw images block only while loadAssets runs; it is dropped once the palette bytes
     * have been copied out.
     */
    static byte[]               imageData           = null;
    static byte[]               tileData            = null;
    static int[]                frameXs             = null;
    /**
     * Edition number taken from levelCount: 4 levels give 0, 3 give 1, 7 give 2, and any other
     * count gives 3.
     */
    static byte                 levelIndex;
    /**
     * Sum of the level block sizes read in loadAssets, used as the length of levelData.
     */
    static int                  totalSoundSize;
    /**
     * Every level's bytes back to back; readPosition is the cursor that the readLevel helpers
     * advance.
     */
    static byte[]               levelData           = null;
    static int                  imageCount;
    static boolean              paused              = false;
    /**
     * Milliseconds the run loop sleeps after each repaint.
     */
    static int                  frameDelay          = 20;
    static public boolean       exitRequested;
    static int                  gameState;
    public static Image[]       images              = null;
    /**
     * Working copy of the bytes kept in paletteBackup; setColorEntry edits it, and advanceLevel
     * refills it from the backup before each level.
     */
    public static byte[]        palette             = null;
    public static byte[]        paletteBackup       = null;
    /**
     * Start offset in imageData of the last decoded image, where the palette bytes are copied
     * from.
     */
    static int                  spriteSheetOffset;
    static Graphics             graphics;
    static DirectGraphics       directGraphics;
    static Level                level               = null;
    static byte[]               uiData;
    static byte[]               spriteData;
    static boolean              levelStarted;
    static Prince               prince              = null;
    static boolean              soundOn;
    static boolean              tipsOn;
    static Trigger2             resumeSprite        = null;
    static Hazard               restartSprite       = null;
    static Plate                mainMenuSprite      = null;
    static Door                 exitSprite          = null;
    static Button               optionsSprite       = null;
    static Guard                controlsSprite      = null;
    static Guard2               guard2Sprite        = null;
    static Trigger              sultanSprite        = null;
    /**
     * Seven plain actors built by initMenus; entries 0 to 2 use images 14, 13 and 12, and entries
     * 3 to 6 share images[1].
     */
    static Actor[]              menuItems           = null;
    static String               messageTextField;
    /**
     * True while an options menu is open; keyPressed then steers the menu, and renderFrame draws
     * the menu in place of the title or the level.
     */
    static boolean              inMenu;
    /**
     * Number of level blocks in images.dat; it also chooses the edition's texts, layout and save
     * store.
     */
    static int                  levelCount;
    /**
     * The level being played or shown; savedLevel is where Continue starts and is stored in byte
     * 14 of the save record.
     */
    static byte                 currentLevel;
    static byte                 savedLevel;
    /**
     * Info page counters: credits run 0 to 1 and controls 0 to 3.
     */
    static int                  creditsPage;
    static int                  controlsPage;
    /**
     * Timer base for the two-second intro and the four-second exit picture.
     */
    long                        levelStartTime;
    /**
     * Seven slots each, so loadSounds relies on the file holding at most seven sounds.
     */
    byte[][]                    soundBuffers        = new byte[7][];
    static Sound[]              sounds              = new Sound[7];
    static int                  paletteSize;
    static Guard                overlay;
    /**
     * Reset when a level starts and increased once per played frame.
     */
    static int                  frameCounter;
    /**
     * Height in pixels of the black bars drawn at the top and bottom while the prince is holding,
     * kept between 0 and 54.
     */
    static int                  curtainHeight;
    /**
     * Save layout: bytes 0 to 13 are a minutes and seconds pair for the best time of each of seven
     * levels, 14 is the saved level, 15 and 16 are the sound and tips flags (1 means on), and 17
     * and 18 are filled from the total time.
     */
    static byte[]               saveRecord          = new byte[21];
    /**
     * Milliseconds spent in the last finished level and summed over the run.
     */
    static long                 levelElapsed;
    static long                 totalElapsed;
    /**
     * Frame counter for the title blink; loadAssets also uses it as a running byte offset while
     * decoding images and sets it back to zero afterwards.
     */
    static int                  animFrame;
    static boolean              blinkOn;
    /**
     * Height of the blue pause bars, raised by 8 per frame up to 104, half the screen height.
     */
    static int                  pauseCurtain;
    /**
     * Level time in milliseconds when the pause began; it is shown on the panel and used to shift
     * Level.startTime on resume.
     */
    static long                 pauseLevelTime;
    /**
     * Level time when the in-game menu opened, so Resume can shift Level.startTime and leave the
     * menu time off the clock.
     */
    static long                 menuTimeStamp;
    long                        pauseTotalTime;
    long                        lastTick;
    long                        sessionStart;
    long                        pausedAt;
    long                        endTime;
    /**
     * Best time per level in milliseconds, built from the save record.
     */
    static long[]               bestTimes           = new long[7];
    static int[]                levelSizes          = null;
    /**
     * 0 for the title menu and 1 for the in-game menu; it indexes menuOrder and menuLengths.
     */
    int                         menuAction;
    int                         menuSelection;
    /**
     * Each row lists menuLabels indexes in display order; slots 2 and 3 hold the sound and tips
     * toggles and switch between their OFF and ON labels.
     */
    int[][]                     menuOrder           = new int[2][9];
    int[]                       menuLengths         = new int[2];
    String[]                    menuLabels          = new String[13];
    static boolean              buttonHeld;
    /**
     * The one open resource stream; the stream readers below consume it in sequence.
     */
    static InputStream          resourceStream      = null;
    static byte[]               singleByte          = new byte[1];
    static byte[]               twoBytes            = new byte[2];
    /**
     * Used only for its class, to reach getResourceAsStream.
     */
    static Object               resourceLoader      = new Object();
    static int                  readPosition;
    /**
     * Paging state for drawMessage: messageCharPos is where the page on screen starts and
     * messageEndPos is where its drawing stopped.
     */
    static int                  messageX;
    static int                  messageY;
    static int                  messageCharPos;
    static int                  messageEndPos;
    static String               messageBody;
    /**
     * Per-level tutorial spots from loadAssets; the coordinate, size and hint arrays share an
     * index, hotspotCounts gives how many each level has, and levels with no case keep a count of
     * zero and null arrays.
     */
    static short[][]            hotspotX            = null;
    static short[][]            hotspotY            = null;
    static short[][]            hotspotSize         = null;
    static String[][]           hotspotHints        = null;
    static short[]              hotspotCounts;
    static int                  soundCount;

    boolean                     imagesLoaded;

    /**
     * Makes this canvas current and starts the thread whose run method drives every frame.
     */
    GameScreen()
    {
        Display.getDisplay( VelbeVo.instance ).setCurrent( this );
        new Thread( this ).start();
    }

    /**
     * Draws the splash picture from resource /g into a 101 by 22 window, ignores a missing or bad
     * image, and sets STATE_INIT so that the next frame clears to white and loads the assets.
     */
    boolean showSplash()
    {
        totalElapsed = 0L;
        try
        {
            Image image = Image.createImage( "/g" );
            graphics.setClip( 38, 94, 101, 22 );
            graphics.drawImage( image, 38, 94, Graphics.TOP | Graphics.LEFT );
            image = null;
            System.gc();
        }
        catch ( Exception ex )
        {
        }
        splashStart = System.currentTimeMillis() - 1000L;
        gameState = STATE_INIT;
        return true;
    }

    /**
     * Reads images.dat from front to back in one pass, so the reads below must stay in this order:
     * image table and data, 336 UI bytes, 2688 sprite bytes, the sound block, then the level table
     * and data. It ends in STATE_INTRO with the save record loaded.
     */
    void loadAssets()
    {
        int var_index = 0;
        int imageDataSize = 0;
        graphics.setColor( 255, 255, 255 );
        graphics.fillRect( 0, 0, 176, 208 );
        graphics.setColor( 0, 0, 0 );
        soundOn = true;
        initMenuLabels();
        resetInputFlags();
        openResource( "/images.dat" );
        
        // Header is one count byte, then a three-byte big-endian total size, then one big-endian
        // two-byte size per entry; size bytes 0x01 0x02 0x03 give 65536 + 512 + 3 = 66051.
        imageCount = (byte) readUnsignedByte();
        imageDataSize = ( 65536 * readUnsignedByte() ) + ( 256 * readUnsignedByte() ) + readUnsignedByte();
        int imageSizes[] = new int[ imageCount + 2 ];
        for( var_index = 0; var_index < imageCount; ++var_index )
        {
            imageSizes[ var_index ] = readBigEndianShort();
        }
        
        // Only the first count minus three entries are decoded as images below, while the whole
        // data block is read in one call.
        imageCount -= 3;
        imageData = new byte[ imageDataSize ];
        readBytes( imageData, imageDataSize );

        images = new Image[ imageCount + 1 ];
        animFrame = 0;
        // animFrame is the running offset here: each image is decoded from its slice, and then the
        // offset moves past that slice.
        for ( var_index = 0; var_index < imageCount; ++var_index )
        {
            images[var_index] = Image.createImage( imageData, animFrame, imageSizes[var_index]);
            animFrame += imageSizes[var_index];
        }
        
        // After the loop var_index equals the decoded count, so this gives the start offset of the
        // last decoded image.
        spriteSheetOffset = animFrame - imageSizes[var_index - 1];
        // Counts the extra slot too, so the cleanup loop in run also clears it.
        ++imageCount;
        // initMenus hands out decoded images, so it has to come after the decode loop.
        initMenus();
        // Two fixed-size blocks follow the image data in the stream.
        imageDataSize = 336;
        uiData = new byte[ imageDataSize ];
        readBytes( uiData, imageDataSize );
        imageDataSize = 2688;
        spriteData = new byte[ imageDataSize ];
        readBytes( spriteData, imageDataSize );
        prince = new Prince( true );
        // The sound block comes next in the same stream.
        loadSounds();
        prince.image = images[3];
        prince.width = 365;
        // paletteSize bytes from the start of the last decoded image are saved as paletteBackup;
        // palette is the editable copy.
        paletteSize = imageSizes[20];
        palette = new byte[paletteSize];
        paletteBackup = new byte[paletteSize];
        System.arraycopy( imageData, spriteSheetOffset, paletteBackup, 0, paletteSize );
        imageData = null;
        // Blank 96 by 24 mutable image that buildSprites fills with four 24-pixel cells.
        images[21] = Image.createImage( 96, 24 );
        buildSprites();
        // Level table: one count byte, then one big-endian size per level, then all level bytes.
        levelCount = (byte) readUnsignedByte();
        levelSizes = new int[ levelCount ];
        for( var_index = 0; var_index < levelCount; ++var_index )
        {
            levelSizes[ var_index ] = readBigEndianShort();
            totalSoundSize += levelSizes[ var_index ];
        }
        levelData = new byte[ totalSoundSize ];
        readBytes( levelData, totalSoundSize );
        
        // Example: a seven-level file selects segmentTable row 2 and the store name at index 2.
        if ( levelCount == 4 )
        {
            levelIndex = 0;
        }
        else
        {
            if ( levelCount == 3 )
            {
                levelIndex = 1;
            }
            else
            {
                if ( levelCount == 7 )
                {
                    levelIndex = 2;
                }
                else
                {
                    levelIndex = 3;
                }
            }
        }
        
        // x offset of each level's picture on the story screen
        frameXs = new int[ levelCount + 1 ];
        // Trace for a four-level file (row 0): level 0 gives -115 - 58 + 38 = -135, level 1 gives
        // -173 - 77 + 48 = -202, level 2 gives -250 - 87 + 34 = -303, and level 3's -427 + 30 =
        // -397 is replaced by 30 below.
        var_index = -115;
        for ( int var_index2 = 0; var_index2 < levelCount; ++var_index2 )
        {
            // The window for level i then shows image columns 115 plus the sum of the odd entries
            // up to 2i+1; with row 0, level 0 starts at column 173 and level 1 at 250, right after
            // level 0's 77-pixel window.
            var_index -= segmentTable[levelIndex][ ( var_index2 + 1 ) * 2 - 1 ];
            frameXs[var_index2] = var_index + segmentTable[levelIndex][ ( var_index2 + 1 ) * 2];
        }
        
        // Drawn at the same x as its window, the last four-level picture shows the image from
        // column 0.
        if ( levelCount == 4 )
        {
            frameXs[3] = 30;
        }
        hotspotX = new short[levelCount][];
        hotspotY = new short[levelCount][];
        hotspotSize = new short[levelCount][];
        hotspotHints = new String[levelCount][];
        hotspotCounts = new short[levelCount];
        
        // Only cases 0 to 3 and 6 fill entries. In the three-level file only index 2 is filled,
        // with the same poison hint that index 6 gets in the seven-level file.
        for ( int var_index3 = 0; var_index3 < levelCount; ++var_index3 )
        {
            switch ( var_index3 )
            {
                case 0:
                    if ( levelCount == 3 )
                    {
                        break;
                    }
                    hotspotCounts[var_index3] = 8;
                    hotspotX[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotY[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotSize[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotHints[var_index3] = new String[hotspotCounts[var_index3]];
                    hotspotX[var_index3][0] = 43;
                    hotspotY[var_index3][0] = 163;
                    hotspotSize[var_index3][0] = 32;
                    hotspotX[var_index3][1] = 75;
                    hotspotY[var_index3][1] = 163;
                    hotspotSize[var_index3][1] = 15;
                    hotspotX[var_index3][2] = 119;
                    hotspotY[var_index3][2] = 163;
                    hotspotSize[var_index3][2] = 48;
                    hotspotX[var_index3][3] = 157;
                    hotspotY[var_index3][3] = 208;
                    hotspotSize[var_index3][3] = 47;
                    hotspotX[var_index3][4] = 205;
                    hotspotY[var_index3][4] = 163;
                    hotspotSize[var_index3][4] = 47;
                    hotspotX[var_index3][5] = 260;
                    hotspotY[var_index3][5] = 115;
                    hotspotSize[var_index3][5] = 15;
                    hotspotX[var_index3][6] = 379;
                    hotspotY[var_index3][6] = 115;
                    hotspotSize[var_index3][6] = 48;
                    hotspotX[var_index3][7] = 467;
                    hotspotY[var_index3][7] = 115;
                    hotspotSize[var_index3][7] = 48;
                    hotspotHints[var_index3][0] = hintWalk;
                    hotspotHints[var_index3][1] = hintRun;
                    hotspotHints[var_index3][2] = hintJump;
                    hotspotHints[var_index3][3] = hintClimb;
                    hotspotHints[var_index3][4] = hintClimb;
                    hotspotHints[var_index3][5] = hintRun;
                    hotspotHints[var_index3][6] = hintJump;
                    hotspotHints[var_index3][7] = hintJump;
                    break;
                case 1:
                    if ( levelCount == 3 )
                    {
                        break;
                    }
                    hotspotCounts[var_index3] = 6;
                    hotspotX[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotY[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotSize[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotHints[var_index3] = new String[hotspotCounts[var_index3]];
                    hotspotX[var_index3][0] = 280;
                    hotspotY[var_index3][0] = 163;
                    hotspotSize[var_index3][0] = 34;
                    hotspotX[var_index3][1] = 520;
                    hotspotY[var_index3][1] = 114;
                    hotspotSize[var_index3][1] = 34;
                    hotspotX[var_index3][2] = 477;
                    hotspotY[var_index3][2] = 163;
                    hotspotSize[var_index3][2] = 23;
                    hotspotX[var_index3][3] = 533;
                    hotspotY[var_index3][3] = 163;
                    hotspotSize[var_index3][3] = 20;
                    hotspotX[var_index3][4] = 555;
                    hotspotY[var_index3][4] = 211;
                    hotspotSize[var_index3][4] = 18;
                    hotspotX[var_index3][5] = 606;
                    hotspotY[var_index3][5] = 211;
                    hotspotSize[var_index3][5] = 44;
                    hotspotHints[var_index3][0] = hintClimbDown;
                    hotspotHints[var_index3][1] = hintClimbDown;
                    hotspotHints[var_index3][2] = hintCollect;
                    hotspotHints[var_index3][3] = hintPotionLives;
                    hotspotHints[var_index3][4] = hintDrawSword;
                    hotspotHints[var_index3][5] = hintAttack;
                    break;
                case 2:
                    if ( levelCount == 3 )
                    {
                        hotspotCounts[var_index3] = 2;
                        hotspotX[var_index3] = new short[hotspotCounts[var_index3]];
                        hotspotY[var_index3] = new short[hotspotCounts[var_index3]];
                        hotspotSize[var_index3] = new short[hotspotCounts[var_index3]];
                        hotspotHints[var_index3] = new String[hotspotCounts[var_index3]];
                        hotspotX[var_index3][0] = 750;
                        hotspotY[var_index3][0] = 403;
                        hotspotSize[var_index3][0] = 44;
                        hotspotHints[var_index3][0] = "Poison costs 1 life";
                        break;
                    }
                    hotspotCounts[var_index3] = 8;
                    hotspotX[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotY[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotSize[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotHints[var_index3] = new String[hotspotCounts[var_index3]];
                    hotspotX[var_index3][0] = 120;
                    hotspotY[var_index3][0] = 114;
                    hotspotSize[var_index3][0] = 17;
                    hotspotX[var_index3][1] = 166;
                    hotspotY[var_index3][1] = 163;
                    hotspotSize[var_index3][1] = 48;
                    hotspotX[var_index3][2] = 48;
                    hotspotY[var_index3][2] = 211;
                    hotspotSize[var_index3][2] = 26;
                    hotspotX[var_index3][3] = 115;
                    hotspotY[var_index3][3] = 211;
                    hotspotSize[var_index3][3] = 26;
                    hotspotX[var_index3][4] = 437;
                    hotspotY[var_index3][4] = 259;
                    hotspotSize[var_index3][4] = 24;
                    hotspotX[var_index3][5] = 499;
                    hotspotY[var_index3][5] = 114;
                    hotspotSize[var_index3][5] = 26;
                    hotspotX[var_index3][6] = 500;
                    hotspotY[var_index3][6] = 259;
                    hotspotSize[var_index3][6] = 15;
                    hotspotX[var_index3][7] = 738;
                    hotspotY[var_index3][7] = 114;
                    hotspotSize[var_index3][7] = 12;
                    hotspotHints[var_index3][0] = hintMaxLives;
                    hotspotHints[var_index3][1] = hintParry;
                    hotspotHints[var_index3][2] = hintGrab;
                    hotspotHints[var_index3][3] = hintGrab;
                    hotspotHints[var_index3][4] = hintCollect;
                    hotspotHints[var_index3][5] = hintGrab;
                    hotspotHints[var_index3][6] = hintSuperPotion;
                    hotspotHints[var_index3][7] = hintParryAttack;
                    break;
                case 3:
                    if ( levelCount == 3 )
                    {
                        break;
                    }
                    hotspotCounts[var_index3] = 1;
                    hotspotX[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotY[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotSize[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotHints[var_index3] = new String[hotspotCounts[var_index3]];
                    hotspotX[var_index3][0] = 403;
                    hotspotY[var_index3][0] = 114;
                    hotspotSize[var_index3][0] = 12;
                    hotspotHints[var_index3][0] = hintParryAttack;
                    break;
                case 6:
                    hotspotCounts[var_index3] = 2;
                    hotspotX[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotY[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotSize[var_index3] = new short[hotspotCounts[var_index3]];
                    hotspotHints[var_index3] = new String[hotspotCounts[var_index3]];
                    hotspotX[var_index3][0] = 750;
                    hotspotY[var_index3][0] = 403;
                    hotspotSize[var_index3][0] = 44;
                    hotspotHints[var_index3][0] = "Poison costs 1 life";
                    break;
            }
        }
        
        // animFrame goes back to zero for the title blink after serving as the decode offset.
        animFrame = 0;
        int var_maxX = 0;
        // Lets updateCamera run from now on.
        levelStarted = true;
        inMenu = false;
        // Start of the two-second credits screen timed in renderFrame.
        levelStartTime = System.currentTimeMillis();
        gameState = STATE_INTRO;
        currentLevel = 0;
        savedLevel = 0;
        // Runs last, so saved sound, tips and level values replace the defaults set above.
        loadRecords();
    }

    /**
     * Writes an RGB colour into palette entry colorIndex; entries are three bytes each from byte
     * 41, so colorIndex 2 fills bytes 47 to 49. Values over 127 become negative bytes with the
     * same bit pattern.
     */
    static void setColorEntry( int colorIndex, int red, int green, int blue )
    {
        palette[41 + colorIndex * 3] = (byte) red;
        palette[41 + colorIndex * 3 + 1] = (byte) green;
        palette[41 + colorIndex * 3 + 2] = (byte) blue;
    }

    /**
     * Starts a new game at level 0 by clearing the total time and paging the story text at (30,
     * 139); each backslash ends a line.
     */
    static void showIntroText()
    {
        totalElapsed = 0L;
        currentLevel = 0;
        setMessage( "The sultan's wives\\have been kidnapped\\by the vizier to\\carry out experiments\\on abstinence. The\\sultan's real mad!\\He no longer knows\\how to express his\\desires. Seven female\\prisoners and only\\you can set them free\\and bring them back\\to life!\\", 30, 139 );
        gameState = STATE_INTROTEXT;
    }

    /**
     * Drops the level and draws the blinking title, which also sets STATE_MAIN.
     */
    static void showTitle()
    {
        int var_state = gameState;
        level = null;
        drawTitleScreen( true );
    }

    /**
     * Frees the old level, then either goes back to the title when currentLevel has passed the
     * last level, or restores the palette, loads level currentLevel, plays sound 2 and enters
     * STATE_PLAY. Restoring from paletteBackup throws away edits made through setColorEntry before
     * each level.
     */
    void advanceLevel()
    {
        if ( level != null )
        {
            level.unload();
        }
        level = null;
        images[20] = null;
        System.gc();
        level = new Level();
        if( currentLevel == levelCount )
        {
            currentLevel = 0;
            showTitle();
        }
        else
        {
            System.arraycopy( paletteBackup, 0, palette, 0, paletteSize );
            level.loadLevel( currentLevel );
            playSound( 2 );
            frameCounter = 0;
            gameState = STATE_PLAY;
        }
    }

    /**
     * Clears the held-key flags; actionQueued is left as it is.
     */
    void resetInputFlags()
    {
        downHeld = upHeld = rightHeld = leftHeld = swordHeld = upPressed = attackHeld = releaseFlag = false;
    }

    /**
     * Reads the first record of this edition's store and creates the store if needed. With no
     * record, every best time defaults to 10:00 and sound and tips are on. Exceptions are
     * swallowed, and the conversion below still runs on whatever saveRecord holds.
     */
    static void loadRecords()
    {
        try
        {
            RecordStore var_rs = RecordStore.openRecordStore( saveNames[levelIndex], true );
            RecordEnumeration var_re = var_rs.enumerateRecords( null, null, false );
            if ( var_re.hasNextElement() )
            {
                saveRecord = var_rs.getRecord( var_re.nextRecordId() );
                currentLevel = savedLevel = saveRecord[14];
                soundOn = ( saveRecord[15] == 1 );
                tipsOn = ( saveRecord[16] == 1 );
            }
            else
            {
                for ( int var_index = 0; var_index < 7; ++var_index )
                {
                    saveRecord[var_index * 2 + 0] = 10;
                    saveRecord[var_index * 2 + 1] = 0;
                }
                savedLevel = 0;
                currentLevel = 0;
                soundOn = true;
                tipsOn = true;
            }
            var_re.destroy();
            var_rs.closeRecordStore();
            var_rs = null;
            var_re = null;
            Runtime.getRuntime().gc();
        }
        catch( Exception ex )
        {
        }
        int var_index2 = 0;
        for ( int var_index3 = 0; var_index3 < 7; ++var_index3 )
        {
            // Each pair becomes milliseconds: 10 and 0 give 600000, so any first finish under ten
            // minutes becomes the best time.
            bestTimes[var_index2] = saveRecord[var_index3 * 2 + 0] * 60000 + saveRecord[var_index3 * 2 + 1] * 1000;
            ++var_index2;
        }
    }

    /**
     * Writes the level and flags into saveRecord and stores it as the single record, replacing the
     * first record if one exists. With var_saveType true the saved level is the one after
     * currentLevel and wraps to 0, so finishing level 3 of four saves 0. Returns false if the
     * store throws.
     */
    static boolean saveRecords( boolean var_saveType )
    {
        savedLevel = currentLevel;
        if ( var_saveType )
        {
            ++savedLevel;
            if( savedLevel == levelCount )
            {
                savedLevel = 0;
            }
        }
        saveRecord[14] = savedLevel;
        saveRecord[15] = ( soundOn ? (byte) 1 : (byte) 0 );
        saveRecord[16] = ( tipsOn ? (byte) 1 : (byte) 0 );
        // Whole seconds and leftover milliseconds of totalElapsed, each cast to a byte so that
        // only the low eight bits remain.
        saveRecord[17] = (byte) ( totalElapsed / 1000 );
        saveRecord[18] = (byte) ( totalElapsed % 1000 );
        boolean var_saveResult;
        try
        {
            RecordStore var_rs = RecordStore.openRecordStore( saveNames[levelIndex], true );
            RecordEnumeration var_re = var_rs.enumerateRecords( null, null, false );
            if ( var_re.hasNextElement() )
            {
                var_rs.setRecord( var_re.nextRecordId(), saveRecord, 0, 21 );
            }
            else
            {
                var_rs.addRecord( saveRecord, 0, 21 );
            }
            var_re.destroy();
            var_rs.closeRecordStore();
            var_rs = null;
            var_saveResult = true;
        }
        catch ( Exception ex )
        {
            var_saveResult = false;
        }
        return var_saveResult;
    }

    /**
     * One gameplay frame: level logic and camera come first, so drawing uses this frame's scroll;
     * then come background, prince, foreground and bars, with HUD and health last so they are on
     * top.
     */
    void runFrame()
    {
        level.update();
        updateCamera();
        level.draw();
        prince.move();
        level.drawFront();
        // While the prince is holding, the bars slide in 8 pixels a frame and slide out again
        // otherwise, clamped to 0..54: from 0 they reach 48 after six frames and clamp to 54 on
        // the seventh.
        if ( prince.holding )
        {
            if ( curtainHeight < 54 )
            {
                curtainHeight += 8;
            }
            if ( curtainHeight > 54 )
            {
                curtainHeight = 54;
            }
        }
        else
        {
            if ( curtainHeight > 0 )
            {
                curtainHeight -= 8;
            }
            if ( curtainHeight < 0 )
            {
                curtainHeight = 0;
            }
        }
        if ( curtainHeight != 0 )
        {
            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 0, 0, 0 );
            graphics.fillRect( 0, 0, 176, curtainHeight );
            graphics.fillRect( 0, 208 - curtainHeight, 176, curtainHeight );
        }
        level.drawHud();
        prince.drawHealth();
        // An alert from overlay is drawn in place of the partner's health bar.
        if ( overlay != null )
        {
            overlay.drawAlert();
        }
        else
        {
            if ( prince.partner != null )
            {
                prince.partner.drawHealth();
            }
        }
        ++frameCounter;
    }

    /**
     * Centres the view on the prince, since 88 and 104 are half of the 176 by 208 screen. X is
     * clamped to 0..maxScrollX, and Y snaps to 0 or maxScrollY at the ends and otherwise gets 5
     * extra pixels; posY 200 gives 200 - 7 - 104 = 89, then 94 if that is below maxScrollY.
     */
    static void updateCamera()
    {
        if ( levelStarted )
        {
            int var_scrollX = prince.posX;
            int var_scrollY = prince.posY - 7;
            var_scrollX -= 88;
            if ( var_scrollX < 0 )
            {
                var_scrollX = 0;
            }
            if( var_scrollX > level.maxScrollX )
            {
                var_scrollX = level.maxScrollX;
            }
            var_scrollY -= 104;
            if ( var_scrollY <= 0 )
            {
                var_scrollY = 0;
            }
            else
            {
                if ( var_scrollY >= level.maxScrollY )
                {
                    var_scrollY = level.maxScrollY;
                }
                else
                {
                    var_scrollY += 5;
                }
            }
            level.scrollX = var_scrollX;
            level.scrollY = var_scrollY;
        }
    }

    /**
     * Called from paint for each frame; it keeps the Graphics in statics for all draw helpers and
     * runs the handler for gameState. Many handlers change gameState, so the new screen appears on
     * the next frame.
     */
    void renderFrame( Graphics var_graphics )
    {
        graphics = var_graphics;
        directGraphics = DirectUtils.getDirectGraphics( var_graphics );
        switch ( gameState )
        {
            case STATE_SPLASH:
                showSplash();
                break;
            case STATE_INIT:
                loadAssets();
                break;
            case STATE_INTRO:
                if ( System.currentTimeMillis() - levelStartTime > 2000 )
                {
                    System.gc();
                    showTitle();
                    return;
                }
                drawCredits();
                break;
            case STATE_MAIN:
                if ( inMenu )
                {
                    drawMenu();
                    break;
                }
                drawTitleScreen( true );
                break;
            case STATE_INTROTEXT:
                // Story screen: background, then the picture frame, then the current text page.
                graphics.setClip( 0, 0, 176, 208 );
                graphics.drawImage( images[17], 0, 0, Graphics.TOP | Graphics.LEFT );
                graphics.setClip( 30, 33, 115, 101 );
                graphics.drawImage( images[16], 30, 33, Graphics.TOP | Graphics.LEFT );
                drawMessage();
                break;
            case STATE_PLAY:
                if ( !inMenu )
                {
                    runFrame();
                    break;
                }
                drawMenu();
                break;
            case STATE_ENDLEVEL:
                finishLevel();
                break;
            case STATE_SHOWMESSAGE:
                graphics.setClip( 0, 0, 176, 208 );
                graphics.drawImage( images[17], 0, 0, Graphics.TOP | Graphics.LEFT );
                // Drawn at -85, images[16] shows columns 115 to 172 at x 30 to 87; the flipped
                // copy below is placed with its right edge at x 261, so x 88 to 145 shows the same
                // columns mirrored.
                graphics.setClip( 30, 33, 58, 101 );
                graphics.drawImage( images[16], -85, 33, Graphics.TOP | Graphics.LEFT );
                graphics.setClip( 88, 33, 58, 101 );
                directGraphics.drawImage( images[16], -images[16].getWidth() + 115 + 58 + 30 + 58, 33, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL );
                // Over that frame, the current level's slice from loadAssets is drawn through its
                // own window.
                graphics.setClip( segmentTable[levelIndex][2 + 2 * currentLevel], 33, segmentTable[levelIndex][3 + 2 * currentLevel], 101 );
                graphics.drawImage( images[16], frameXs[currentLevel], 33, Graphics.TOP | Graphics.LEFT );
                drawMessage();
                break;
            case STATE_NEXTLEVEL:
                advanceLevel();
                break;
            case STATE_CREDIT:
                drawCreditPage();
                break;
            case STATE_CONTROLS:
                drawControls();
                break;
            case STATE_RESTART:
                // Respawns and returns to play within one frame.
                prince.respawn();
                gameState = STATE_PLAY;
                break;
            case STATE_STATS:
                drawLevelStats();
                break;
            case STATE_PAUSE:
                drawPauseScreen();
                break;
            case STATE_EXIT:
                // Multi-level editions quit at once, while the one-level file shows images[10] for
                // four seconds first.
                if ( levelCount != 1 )
                {
                    exitRequested = true;
                    break;
                }
                graphics.setClip( 0, 0, 176, 208 );
                graphics.drawImage( images[10], 0, 0, Graphics.TOP | Graphics.LEFT );
                levelStartTime = System.currentTimeMillis();
                gameState = STATE_EXITDISPLAY;
                break;
            case STATE_EXITDISPLAY:
                if ( System.currentTimeMillis() - levelStartTime > 4000 )
                {
                    exitRequested = true;
                    break;
                }
                break;
        }
    }

    /**
     * Two phases: while pauseCurtain is under 104 it keeps drawing the level and closes blue bars
     * 8 pixels a frame (13 frames from 0), and after that it draws a fixed panel. The level and
     * total times are taken on the first frame only.
     */
    void drawPauseScreen()
    {
        if ( pauseCurtain < 104 )
        {
            if( pauseCurtain == 0 )
            {
                pauseLevelTime = System.currentTimeMillis() - Level.startTime;
                pauseTotalTime = totalElapsed + pauseLevelTime;
            }
            level.draw();
            prince.move();
            level.drawFront();
            pauseCurtain += 8;
            graphics.setClip( 0, 0, 176, 208 );
            graphics.setColor( 0, 0, 100 );
            graphics.fillRect( 0, 0, 176, pauseCurtain );
            graphics.fillRect( 0, 208 - pauseCurtain, 176, pauseCurtain );
        }
        else
        {
            graphics.setColor( 0, 0, 100 );
            graphics.fillRect( 0, 0, 176, 208 );
            graphics.setColor( 255, 255, 255 );
            // Anchor 17 is TOP | HCENTER, so x is the centre of the text.
            graphics.drawString( "PRINCE OF PERSIA", 90, 30, 17 );
            graphics.drawString( "GAME PAUSED", 90, 60, 17 );
            graphics.drawString( "LEVEL TIME", 90, 90, 17 );
            graphics.drawString( "TOTAL TIME", 90, 130, 17 );
            // Font 64, 0, 8 means proportional face, plain style, small size; style 1 elsewhere is
            // bold.
            graphics.setFont( Font.getFont( 64, 0, 8 ) );
            // Minutes, then seconds as two digits: 125000 ms is 125 s and prints as 2:05.
            int var_time1 = (int) pauseLevelTime / 1000;
            graphics.drawString( "" + ( var_time1 / 60 ) + ":" + ( var_time1 % 60 ) / 10 + ( var_time1 % 60 ) % 10, 92, 110, 17 );
            var_time1 = (int) pauseTotalTime / 1000;
            graphics.drawString( "" + ( var_time1 / 60 ) + ":" + ( var_time1 % 60 ) / 10 + ( var_time1 % 60 ) % 10, 92, 150, 17 );
        }
    }

    /**
     * Turns one key press into flags or state changes. Outside a menu, the title, stats and pause
     * screens use up any key first, and message screens turn pages; otherwise info pages advance
     * and the key then sets input flags. Any code not listed in the switch ends the game through
     * exitRequested.
     */
    protected void keyPressed( int var_key )
    {
        boolean var_skip = rightHeld | leftHeld | downHeld | upHeld | swordHeld | upPressed | attackHeld;
        if ( !inMenu )
        {
            if ( gameState == STATE_MAIN )
            {
                // On the title, any key except 63570 redraws without the prompt and opens menu 0,
                // while 63570 quits.
                if ( var_key != 63570 )
                {
                    drawTitleScreen( false );
                    openMenu( 0 );
                }
                else
                {
                    exitRequested = true;
                }
                return;
            }
            else
            {
                if ( gameState == STATE_STATS )
                {
                    showDeathMessage();
                    return;
                }
                if ( gameState == STATE_PAUSE )
                {
                    // Moving Level.startTime back by the saved level time keeps the pause off the
                    // level clock.
                    Level.startTime = System.currentTimeMillis() - pauseLevelTime;
                    gameState = STATE_PLAY;
                    return;
                }
            }
        }
        if ( gameState == STATE_INTROTEXT || gameState == STATE_SHOWMESSAGE )
        {
            // hasMoreText is evaluated first and moves to the next page, so each key turns a page,
            // and 32 or -5 skips the rest. Once the message screen is done the next level follows,
            // and after the last level the title is shown.
            if ( !hasMoreText() || var_key == 32 || var_key == -5 )
            {
                if ( gameState == STATE_SHOWMESSAGE )
                {
                    ++currentLevel;
                    if ( currentLevel == levelCount )
                    {
                        currentLevel = 0;
                        drawTitleScreen( true );
                        return;
                    }
                }
                gameState = STATE_NEXTLEVEL;
            }
        }
        else
        {
            // Info pages advance on any key and go back to the title after the last page (controls
            // page 3, credits page 1); otherwise the key still goes on to the switch.
            if ( gameState == STATE_CONTROLS )
            {
                if ( controlsPage == 3 )
                {
                    showTitle();
                    return;
                }
                ++controlsPage;
            }
            if ( gameState == STATE_CREDIT )
            {
                if ( creditsPage == 1 )
                {
                    showTitle();
                    return;
                }
                ++creditsPage;
            }
            switch ( var_key )
            {
                // These codes change nothing here, though in a menu some of them still activate
                // the selection below.
                case -50:
                case -10:
                case -8:
                case 0:
                case 35:
                case 42:
                case 55:
                case 57:
                case 168:
                case 169:
                case 63586:
                    break;
                // Activates the selected entry in a menu; during play it saves the level time and
                // opens the in-game menu; in other states it does nothing.
                case -7:
                case -6:
                    if ( inMenu )
                    {
                        activateMenuItem();
                        break;
                    }
                    if ( gameState == STATE_PLAY )
                    {
                        menuTimeStamp = System.currentTimeMillis() - Level.startTime;
                        openMenu( 1 );
                    }
                    return;
                // During play this sets both attackHeld and actionQueued.
                case -5:
                case 32:
                    if ( inMenu )
                    {
                        activateMenuItem();
                        break;
                    }
                    if ( gameState == STATE_PLAY )
                    {
                        attackHeld = true;
                        actionQueued = true;
                    }
                    break;
                // Digit codes and negative codes are paired: 6 or -4 is right, 4 or -3 left, 8 or
                // -2 down, and 1, 2, 3 or -1 up.
                case -4:
                case 54:
                    rightHeld = true;
                    break;
                case -3:
                case 52:
                    leftHeld = true;
                    break;
                case -2:
                case 56:
                    downHeld = true;
                    break;
                case -1:
                case 49:
                case 50:
                case 51:
                    upHeld = true;
                    upPressed = true;
                    break;
                case 48:
                    swordHeld = true;
                    break;
                case 53:
                    attackHeld = true;
                    break;
                case 63570:
                    exitRequested = true;
                    break;
                default:
                    exitRequested = true;
                    break;
            }
            
            // In a menu the flags just set move the selection, and 4, 5, 6, *, 0, # or 63586
            // activate it.
            if ( inMenu )
            {
                if ( upHeld )
                {
                    moveSelectionUp();
                }
                if ( downHeld )
                {
                    moveSelectionDown();
                }
                if ( var_key == 52 || var_key == 53 || var_key == 54 || var_key == 42 || var_key == 48 || var_key == 35 || var_key == 63586 )
                {
                    activateMenuItem();
                }
            }
        }
    }

    /**
     * Clears every flag whichever key is released, so with two keys held, letting go of one stops
     * both.
     */
    protected void keyReleased( int var_key )
    {
        actionQueued = false;
        rightHeld = false;
        leftHeld = false;
        upHeld = false;
        downHeld = false;
        swordHeld = false;
        attackHeld = false;
        upPressed = false;
        releaseFlag = false;
    }

    /**
     * Builds one instance of each menu actor class and gives it its artwork slot, which means the
     * images must already be decoded.
     */
    void initMenus()
    {
        resumeSprite = new Trigger2( true );
        restartSprite = new Hazard( true );
        mainMenuSprite = new Plate( true );
        exitSprite = new Door( true );
        optionsSprite = new Button( true );
        controlsSprite = new Guard( true );
        guard2Sprite = new Guard2( true );
        sultanSprite = new Trigger( true );
        resumeSprite.image = images[4];
        restartSprite.image = images[7];
        mainMenuSprite.image = images[8];
        exitSprite.image = images[6];
        optionsSprite.image = images[5];
        guard2Sprite.image = images[9];
        sultanSprite.image = images[10];
        menuItems = new Actor[7];
        for ( int var_index = 0; var_index < 7; ++var_index )
        {
            menuItems[var_index] = new Actor();
            menuItems[var_index].load( "", true, false );
            switch ( var_index )
            {
                case 0:
                    menuItems[var_index].image = images[14];
                    break;
                case 1:
                    menuItems[var_index].image = images[13];
                    break;
                case 2:
                    menuItems[var_index].image = images[12];
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    menuItems[var_index].image = images[1];
                    break;
            }
        }
    }

    /**
     * Builds the title from several windows of the images[0] atlas. The one-, three- and
     * four-level files use a layout 5 pixels higher and add images[19]. blinkOn flips every third
     * call, and the prompt is drawn only when var_blink is true and blinkOn is set.
     */
    static void drawTitleScreen( boolean var_blink )
    {
        gameState = STATE_MAIN;
        graphics.setClip( 0, 0, 176, 208 );
        graphics.drawImage( images[17], 0, 0, Graphics.TOP | Graphics.LEFT );
        graphics.setClip( 29, 6, 123, 107 );
        directGraphics.drawImage( images[0], 29, 6, Graphics.TOP | Graphics.LEFT, 0 );
        if( levelCount == 4 || levelCount == 3 || levelCount == 1 )
        {
            graphics.setClip( 24, 115, 123, 37 );
            directGraphics.drawImage( images[0], 26, 5, Graphics.TOP | Graphics.LEFT, 0 );
        }
        else
        {
            graphics.setClip( 24, 120, 123, 37 );
            directGraphics.drawImage( images[0], 26, 10, Graphics.TOP | Graphics.LEFT, 0 );
        }
        if( levelCount == 4 || levelCount == 3 || levelCount == 1 )
        {
            graphics.setClip( 60, 153, 55, 13 );
            graphics.drawImage( images[19], 60, 153, Graphics.TOP | Graphics.LEFT );
        }
        graphics.setClip( 33, 170, 109, 10 );
        // The image offset picks the atlas region: clip y 170 with image y 71 shows atlas rows
        // from 99.
        graphics.drawImage( images[0], 29, 71, Graphics.TOP | Graphics.LEFT );
        graphics.setClip( 38, 182, 101, 15 );
        directGraphics.drawImage( images[0], 38, 34, Graphics.TOP | Graphics.LEFT, 0 );
        graphics.setClip( 0, 0, 176, 208 );
        ++animFrame;
        if ( animFrame % 3 == 0 )
        {
            blinkOn = !blinkOn;
        }
        if ( blinkOn && var_blink )
        {
            graphics.setColor( 0, 0, 0 );
            graphics.fillRect( 42, 185, 94, 21 );
            graphics.setColor( 255, 255, 255 );
            graphics.setFont( Font.getFont( 64, 1, 8 ) );
            graphics.drawString( "PRESS ANY KEY", 88, 190, 17 );
        }
    }

    /**
     * Legal screen shown for the two seconds of STATE_INTRO.
     */
    void drawCredits()
    {
        graphics.setColor( 0, 0, 0 );
        graphics.fillRect( 0, 0, 176, 208 );
        graphics.setColor( 255, 255, 255 );
        graphics.setFont( Font.getFont( 64, 1, 8 ) );
        graphics.drawString( "PRINCE OF PERSIA", 88, 10, 17 );
        graphics.drawString( "<> 2002 NORTHWIND GAMES", 88, 26, 17 );
        graphics.drawString( "- UNDER LICENSE BY", 88, 42, 17 );
        graphics.drawString( "BLUEHILL INTERACTIVE", 88, 58, 17 );
        graphics.drawString( "BASED ON MARTIN OAKES'S", 88, 91, 17 );
        graphics.drawString( "PRINCE OF PERSIA", 88, 107, 17 );
        graphics.drawString( "- <>1989 MARTIN OAKES -", 88, 123, 17 );
        graphics.drawString( "ALL RIGHTS RESERVED.", 88, 139, 17 );
        graphics.drawString( "PRINCE OF PERSIA IS A", 88, 155, 17 );
        graphics.drawString( "REGISTERED TRADEMARK OF", 88, 171, 17 );
        graphics.drawString( "MARTIN OAKES.", 88, 187, 17 );
        graphics.setClip( 59, 70, 61, 19 );
        graphics.drawImage( images[18], 59, 70, Graphics.TOP | Graphics.LEFT );
        // Set on the first credits frame. hideNotify opens the pause panel only after that.
        imagesLoaded = true;
    }

    /**
     * Two pages chosen by creditsPage; page 0 adds a subtitle chosen by levelCount and shows the
     * version line except in the one-level file.
     */
    void drawCreditPage()
    {
        graphics.drawImage( images[17], 0, 0, Graphics.TOP | Graphics.LEFT );
        graphics.setColor( 255, 255, 255 );
        graphics.setFont( Font.getFont( 64, 1, 8 ) );
        if( creditsPage == 0 )
        {
            graphics.drawString( "PRINCE OF PERSIA", 88, 38, 17 );
            graphics.setFont( Font.getFont( 64, 0, 8 ) );
            if( levelCount != 1 )
            {
                graphics.drawString( "Version 1.1.1", 88, 66, 17 );
            }
            graphics.drawString( "\u00a9 NORTHWIND GAMES 2002", 88, 80, 17 );
            graphics.drawString( "PROGRAMMING:", 88, 104, 17 );
            graphics.drawString( "Adrian Moss", 88, 118, 17 );
            graphics.drawString( "Victor Lane", 88, 132, 17 );
            graphics.drawString( "GRAPHICS:", 88, 153, 17 );
            graphics.drawString( "Elena Brook", 88, 165, 17 );
            if( levelCount == 4 )
            {
                graphics.drawString( "- Chapter I -", 88, 52, 17 );
            }
            else
            {
                if( levelCount == 3 )
                {
                    graphics.drawString( "- Chapter II -", 88, 52, 17 );
                }
                else
                {
                    if( levelCount == 1 )
                    {
                        graphics.drawString( "- Demo Version -", 88, 52, 17 );
                    }
                }
            }
        }
        else
        {
            graphics.setFont( Font.getFont( 64, 0, 8 ) );
            graphics.drawString( "SOUND DESIGN:", 88, 40, 17 );
            graphics.drawString( "Paul Rivers", 88, 56, 17 );
            graphics.drawString( "GAME DESIGN:", 88, 76, 17 );
            graphics.drawString( "Mark Stone", 88, 92, 17 );
            graphics.drawString( "ART DIRECTOR:", 88, 112, 17 );
            graphics.drawString( "Simon Grey", 88, 128, 17 );
            graphics.drawString( "PRODUCER:", 88, 148, 17 );
            graphics.drawString( "Henri Vale", 88, 164, 17 );
        }
    }

    /**
     * Four help pages chosen by controlsPage; keyPressed returns to the title after page 3.
     */
    void drawControls()
    {
        graphics.drawImage( images[17], 0, 0, Graphics.TOP | Graphics.LEFT );
        graphics.setColor( 255, 255, 255 );
        graphics.setFont( Font.getFont( 64, 1, 8 ) );
        switch ( controlsPage )
        {
            case 0:
                graphics.drawString( "MOVEMENT:", 88, 36, 17 );
                graphics.drawString( "UP, 1, 2, 3:", 88, 52, 17 );
                graphics.drawString( "DOWN, 8:", 88, 82, 17 );
                graphics.drawString( "RIGHT, 6:", 88, 127, 17 );
                graphics.drawString( "LEFT, 4:", 88, 157, 17 );
                graphics.setFont( Font.getFont( 64, 0, 8 ) );
                graphics.drawString( "jump or climb", 88, 65, 17 );
                graphics.drawString( "go down", 88, 95, 17 );
                graphics.drawString( "drink potion", 88, 108, 17 );
                graphics.drawString( "go to right", 88, 140, 17 );
                graphics.drawString( "go to left", 88, 170, 17 );
                break;
            case 1:
                graphics.drawString( "COMBAT:", 88, 37, 17 );
                graphics.drawString( "0, Joystick select:", 88, 54, 17 );
                graphics.drawString( "5, Joystick select:", 88, 85, 17 );
                graphics.drawString( "UP, 1, 2, 3:", 88, 129, 17 );
                graphics.drawString( "0:", 88, 160, 17 );
                graphics.setFont( Font.getFont( 64, 0, 8 ) );
                graphics.drawString( "Draw sword", 88, 67, 17 );
                graphics.drawString( "-if sword is drawn-", 88, 98, 17 );
                graphics.drawString( "Attack", 88, 111, 17 );
                graphics.drawString( "Parry", 88, 142, 17 );
                graphics.drawString( "Exit combat", 88, 173, 17 );
                break;
            case 2:
                graphics.drawString( "COMBO:", 88, 39, 17 );
                graphics.drawString( "UP, 1, 2, 3", 88, 71, 17 );
                graphics.drawString( "+", 88, 86, 17 );
                graphics.drawString( "5, Joystick select:", 88, 101, 17 );
                graphics.setFont( Font.getFont( 64, 0, 8 ) );
                graphics.drawString( "Block + Attack combo:", 88, 55, 17 );
                graphics.drawString( "Pressing attack", 88, 118, 17 );
                graphics.drawString( "immediately after", 88, 133, 17 );
                graphics.drawString( "a parry triggers", 88, 148, 17 );
                graphics.drawString( "a quicker attack.", 88, 163, 17 );
                break;
            case 3:
                // The left-anchored words suspend and exit fill gaps in the centred sentences
                // below, so each is read as part of its line.
                graphics.drawString( "EXIT AND SUSPEND", 88, 39, 17 );
                graphics.drawString( "suspend", 39, 92, 20 );
                graphics.drawString( "exit", 42, 145, 20 );
                graphics.setFont( Font.getFont( 64, 0, 8 ) );
                graphics.drawString( "Press the MENU or the", 88, 65, 17 );
                graphics.drawString( "Reject Call button to", 88, 78, 17 );
                graphics.drawString( "the game.", 90, 92, 20 );
                graphics.drawString( "You can return to the", 88, 110, 17 );
                graphics.drawString( "game at any time.", 88, 123, 17 );
                graphics.drawString( "To       the game, select", 28, 145, 20 );
                graphics.drawString( "Exit from the menu.", 88, 158, 17 );
                break;
        }
    }

    /**
     * Shows the finished level's time, its best time and the running total as m:ss, using the same
     * arithmetic as the pause panel.
     */
    void drawLevelStats()
    {
        graphics.drawImage( images[17], 0, 0, Graphics.TOP | Graphics.LEFT );
        graphics.setColor( 255, 255, 255 );
        graphics.drawString( "Level Time", 88, 40, 17 );
        graphics.drawString( "Best Time", 88, 90, 17 );
        graphics.drawString( "Total Time", 88, 140, 17 );
        graphics.setFont( Font.getFont( 64, 0, 8 ) );
        int var_time2 = (int) levelElapsed / 1000;
        graphics.drawString( "" + ( var_time2 / 60 ) + ":" + ( var_time2 % 60 ) / 10 + ( var_time2 % 60 ) % 10, 88, 60, 17 );
        var_time2 = (int) bestTimes[currentLevel] / 1000;
        graphics.drawString( "" + ( var_time2 / 60 ) + ":" + ( var_time2 % 60 ) / 10 + ( var_time2 % 60 ) % 10, 88, 110, 17 );
        var_time2 = (int) totalElapsed / 1000;
        graphics.drawString( "" + ( var_time2 / 60 ) + ":" + ( var_time2 % 60 ) / 10 + ( var_time2 % 60 ) % 10, 88, 160, 17 );
    }

    /**
     * Adds the level time to the total, records a new best when faster, saves with the saved level
     * moved to the next one, and frees the level before the stats screen. The sound is skipped in
     * the one-level file.
     */
    void finishLevel()
    {
        if( levelCount != 1 )
        {
            playSound( 3 );
        }
        totalElapsed += levelElapsed;
        if ( levelElapsed < bestTimes[currentLevel] )
        {
            bestTimes[currentLevel] = levelElapsed;
            // The new best goes into the level's byte pair: 83500 ms gives 1 and 23.
            saveRecord[currentLevel * 2 + 0] = (byte) ( levelElapsed / 1000 / 60 );
            saveRecord[currentLevel * 2 + 1] = (byte) ( levelElapsed / 1000 % 60 );
            saveRecord[14] = currentLevel;
            saveRecord[17] = (byte) ( totalElapsed / 1000 / 60 );
            saveRecord[16] = (byte) ( totalElapsed / 1000 % 60 );
        }
        gameState = STATE_STATS;
        saveRecords( true );
        if ( level != null )
        {
            level.unload();
        }
        level = null;
        System.gc();
    }

    /**
     * Pages messageTextField on the message screen; keyPressed calls this from the stats screen.
     */
    void showDeathMessage()
    {
        gameState = STATE_SHOWMESSAGE;
        setMessage( messageTextField, 30, 139 );
    }

    /**
     * Fills the four 24-pixel cells of images[21]; as each clip starts at 24i and the image is
     * drawn at 24i - 20, every cell gets the 24 by 24 region of images[2] starting at (20, 24).
     */
    static void buildSprites()
    {
        Graphics var_sprites = images[21].getGraphics();
        DirectGraphics var_dgraphics = DirectUtils.getDirectGraphics( var_sprites );
        for ( int var_index = 0; var_index < 4; ++var_index )
        {
            var_sprites.setClip( 24 * var_index, 0, 24, 24 );
            var_sprites.drawImage( images[2], -20 + 24 * var_index, -24, Graphics.TOP | Graphics.LEFT );
        }
        var_sprites = null;
        var_dgraphics = null;
    }

    /**
     * Reads the sound block: a count byte, one big-endian size per sound, then each sound's bytes,
     * which are wrapped in a Sound with format code 5. Always returns true.
     */
    boolean loadSounds()
    {
        soundCount = (byte) readUnsignedByte();
        int[] soundSizes = new int[ soundCount + 1 ];
        for( int var_index = 0; var_index < soundCount; ++var_index )
        {
            soundSizes[var_index] = readBigEndianShort();
        }
        for ( int var_index = 0; var_index < soundCount; ++var_index )
        {
            soundBuffers[var_index] = new byte[soundSizes[var_index]];
            readBytes( soundBuffers[var_index], soundSizes[var_index] );
            sounds[var_index] = new Sound( soundBuffers[var_index], 5 );
        }
        soundSizes = null;
        System.gc();
        return true;
    }

    /**
     * Resets the clip to the full screen and the colour to white after each frame.
     */
    public void paint( Graphics var_graphics )
    {
        renderFrame( var_graphics );
        var_graphics.setClip( 0, 0, 176, 208 );
        var_graphics.setColor( 0x00FFFFFF );
    }

    /**
     * Returns at once while the app is paused; if the canvas was hidden, it marks the app paused
     * and makes this canvas current again before asking for a repaint.
     */
    public void refresh()
    {
        if ( VelbeVo.paused )
        {
            return;
        }
        if ( paused )
        {
            VelbeVo.paused = true;
            Display.getDisplay( VelbeVo.instance ).setCurrent( this );
        }
        repaint();
    }

    /**
     * Showing the screen again clears the pause set by hideNotify, at any stage of startup.
     */
    protected void showNotify()
    {
        if( !exitRequested )
        {
            paused = false;
        }
    }

    /**
     * Stops the run loop from repainting. During play it also freezes the level and total times
     * and shows the finished pause panel at once (pauseCurtain 104), so on return any key resumes.
     */
    protected void hideNotify()
    {
        paused = true;
        if ( !exitRequested && imagesLoaded && gameState == STATE_PLAY )
        {
            pauseLevelTime = System.currentTimeMillis() - Level.startTime;
            pauseTotalTime = totalElapsed + pauseLevelTime;
            pauseCurtain = 104;
            gameState = STATE_PAUSE;
        }
    }

    /**
     * Game loop: it starts in STATE_SPLASH, and each pass repaints, waits for paint through
     * serviceRepaints, then sleeps frameDelay ms. While paused it skips repainting. Once
     * exitRequested is set it drops the level, images, sounds and buffers and asks the MIDlet to
     * destroy itself.
     */
    public void run()
    {
        exitRequested = false;
        gameState = STATE_SPLASH;
        while ( true )
        {
            if( exitRequested )
            {
                break;
            }
            if ( paused )
            {
                continue;
            }
            Thread.yield();
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep( frameDelay );
            }
            catch ( Exception ex )
            {
            }
        }
        hotspotX = null;
        hotspotY = null;
        hotspotSize = null;
        hotspotHints = null;
        if ( level != null )
        {
            level.unload();
        }
        resumeSprite = null;
        restartSprite = null;
        mainMenuSprite = null;
        exitSprite = null;
        optionsSprite = null;
        controlsSprite = null;
        sultanSprite = null;
        guard2Sprite = null;
        prince = null;
        level = null;
        uiData = null;
        spriteData = null;
        for ( int var_index = 0; var_index < imageCount; ++var_index )
        {
            images[var_index] = null;
        }
        images = null;
        palette = null;
        paletteBackup = null;
        menuOrder = null;
        menuLengths = null;
        bestTimes = null;
        menuLabels = null;
        for ( int var_index = 0; var_index < soundCount; ++var_index )
        {
            // Each sound is stopped and then released before its reference is dropped.
            sounds[var_index].stop();
            sounds[var_index].release();
            sounds[var_index] = null;
        }
        sounds = null;
        soundBuffers = null;
        imageData = null;
        levelSizes = null;
        levelData = null;
        System.gc();
        VelbeVo.instance.destroyApp( true );
    }

    void doNothing()
    {
    }

    /**
     * Plays sounds[var_sound] once when sound is on; the index must be below soundCount.
     */
    static void playSound( int var_sound )
    {
        if ( soundOn )
        {
            sounds[var_sound].play( 1 );
        }
    }

    /**
     * Menu 0, the title menu, lists New Game, Resume, sound, tips, About, Controls, Exit and
     * Continue; menu 1, in game, lists Resume, Exit, sound, tips, Main Menu, Restart and Pause.
     * Label pairs 2/3 and 4/5 are the OFF and ON forms of each toggle.
     */
    public void initMenuLabels()
    {
        menuOrder[0][0] = 9;
        menuOrder[0][1] = 0;
        menuOrder[0][2] = 3;
        menuOrder[0][3] = 5;
        menuOrder[0][4] = 11;
        menuOrder[0][5] = 12;
        menuOrder[0][6] = 6;
        menuOrder[0][7] = 1;
        menuOrder[1][0] = 0;
        menuOrder[1][1] = 6;
        menuOrder[1][2] = 3;
        menuOrder[1][3] = 5;
        menuOrder[1][4] = 10;
        menuOrder[1][5] = 8;
        menuOrder[1][6] = 7;
        menuLengths[0] = 8;
        menuLengths[1] = 7;
        menuLabels[0] = "Resume";
        menuLabels[1] = "Continue";
        menuLabels[2] = "Sound is OFF";
        menuLabels[3] = "Sound is ON";
        menuLabels[4] = "Tips are OFF";
        menuLabels[5] = "Tips are ON";
        menuLabels[6] = "Exit";
        menuLabels[7] = "Pause";
        menuLabels[8] = "Restart";
        menuLabels[9] = "New Game";
        menuLabels[10] = "Main Menu";
        menuLabels[11] = "About";
        menuLabels[12] = "Controls";
    }

    /**
     * Opens menu var_action on its first entry and sets the toggle slots to match the current
     * sound and tips settings.
     */
    void openMenu( int var_action )
    {
        menuAction = var_action;
        menuSelection = 0;
        inMenu = true;
        if ( soundOn )
        {
            menuOrder[0][2] = 3;
            menuOrder[1][2] = 3;
        }
        else
        {
            menuOrder[0][2] = 2;
            menuOrder[1][2] = 2;
        }
        if ( tipsOn )
        {
            menuOrder[0][3] = 5;
            menuOrder[1][3] = 5;
        }
        else
        {
            menuOrder[0][3] = 4;
            menuOrder[1][3] = 4;
        }
    }

    /**
     * Draws a five-row wheel: two entries above, the highlighted selection, two below, wrapping
     * around the menu. In the seven-entry in-game menu with selection 0 the rows are Restart,
     * Pause, Resume highlighted, Exit and the sound toggle.
     */
    void drawMenu()
    {
        graphics.setClip( 0, 0, 176, 208 );
        graphics.setColor( 153, 0, 0 );
        graphics.fillRect( 40, 59, 93, 101 );
        graphics.setColor( 255, 255, 153 );
        graphics.fillRect( 41, 75, 91, 84 );
        graphics.setColor( 153, 0, 0 );
        graphics.fillRect( 41, 75, 91, 1 );
        graphics.setColor( 255, 255, 153 );
        graphics.setFont( Font.getFont( 64, 1, 8 ) );
        graphics.drawString( "Options", 65, 62, 20 );
        graphics.setColor( 0, 0, 0 );
        graphics.setFont( Font.getFont( 64, 0, 8 ) );
        int var_neg2 = menuSelection - 2;
        int var_neg1 = menuSelection - 1;
        int var_sel = menuSelection;
        int var_pos1 = menuSelection + 1;
        int var_pos2 = menuSelection + 2;
        if ( var_neg2 < 0 )
        {
            var_neg2 += menuLengths[menuAction];
        }
        if ( var_neg1 < 0 )
        {
            var_neg1 += menuLengths[menuAction];
        }
        if ( var_pos1 >= menuLengths[menuAction] )
        {
            var_pos1 -= menuLengths[menuAction];
        }
        if ( var_pos2 >= menuLengths[menuAction] )
        {
            var_pos2 -= menuLengths[menuAction];
        }
        graphics.drawString( menuLabels[menuOrder[menuAction][var_neg2]], 44, 80, 20 );
        graphics.drawString( menuLabels[menuOrder[menuAction][var_neg1]], 44, 96, 20 );
        graphics.drawString( menuLabels[menuOrder[menuAction][var_pos1]], 44, 128, 20 );
        graphics.drawString( menuLabels[menuOrder[menuAction][var_pos2]], 44, 144, 20 );
        graphics.setColor( 153, 0, 0 );
        graphics.fillRect( 42, 109, 89, 17 );
        graphics.setColor( 255, 255, 255 );
        graphics.setFont( Font.getFont( 64, 1, 8 ) );
        graphics.drawString( menuLabels[menuOrder[menuAction][var_sel]], 44, 112, 20 );
    }

    /**
     * Acts on the label index of the selected entry rather than its position, so a label does the
     * same thing in both menus. The sound and tips toggles keep the menu open, and every other
     * choice closes it.
     */
    void activateMenuItem()
    {
        boolean var_keepOpen = false;
        switch ( menuOrder[menuAction][menuSelection] )
        {
            case 9:
                showIntroText();
                break;
            case 6:
                saveRecords( false );
                gameState = STATE_EXIT;
                break;
            case 3:
            case 2:
                // The label is set from the old value: with sound on, slot 2 becomes label 2,
                // Sound is OFF.
                menuOrder[0][2] = ( soundOn ? 2 : 3 );
                menuOrder[1][2] = ( soundOn ? 2 : 3 );
                soundOn = !soundOn;
                var_keepOpen = true;
                break;
            case 5:
            case 4:
                menuOrder[0][3] = ( tipsOn ? 4 : 5 );
                menuOrder[1][3] = ( tipsOn ? 4 : 5 );
                tipsOn = !tipsOn;
                var_keepOpen = true;
                break;
            case 0:
                // Resuming play moves Level.startTime forward so the time spent in the menu is not
                // counted.
                if ( gameState == STATE_PLAY )
                {
                    Level.startTime = System.currentTimeMillis() - menuTimeStamp;
                }
                break;
            case 1:
                // Starts at the saved level; level 0 goes through the story text first.
                currentLevel = savedLevel;
                if ( currentLevel != 0 )
                {
                    gameState = STATE_NEXTLEVEL;
                    break;
                }
                showIntroText();
                break;
            case 12:
                controlsPage = 0;
                graphics.drawImage( images[17], 0, 0, Graphics.TOP | Graphics.LEFT );
                gameState = STATE_CONTROLS;
                break;
            case 11:
                creditsPage = 0;
                graphics.drawImage( images[17], 0, 0, Graphics.TOP | Graphics.LEFT );
                gameState = STATE_CREDIT;
                break;
            case 8:
                gameState = STATE_RESTART;
                break;
            case 7:
                // Starting the curtain at 0 makes the pause screen play its closing animation.
                pauseCurtain = 0;
                gameState = STATE_PAUSE;
                break;
            case 10:
                // Frees the level before going back to the title.
                if ( level != null )
                {
                    level.unload();
                }
                level = null;
                System.gc();
                showTitle();
                break;
        }
        if ( !var_keepOpen )
        {
            closeMenu();
        }
    }

    /**
     * Moving past the last entry wraps to the first.
     */
    void moveSelectionDown()
    {
        ++menuSelection;
        if ( menuSelection >= menuLengths[menuAction] )
        {
            menuSelection = 0;
        }
    }

    /**
     * Moving above the first entry wraps to the last.
     */
    void moveSelectionUp()
    {
        --menuSelection;
        if ( menuSelection < 0 )
        {
            menuSelection = menuLengths[menuAction] - 1;
        }
    }

    /**
     * Redraws the title when the menu closes on it, so the menu box is painted over.
     */
    void closeMenu()
    {
        inMenu = false;
        if ( gameState == STATE_MAIN )
        {
            drawTitleScreen( true );
        }
    }

    /**
     * Opens an absolute resource path through the Object class; it always returns true.
     */
    static boolean openResource( String var_fname )
    {
        resourceStream = resourceLoader.getClass().getResourceAsStream( var_fname );
        return true;
    }

    static void closeResource()
    {
        if ( resourceStream != null )
        {
            try
            {
                resourceStream.close();
                resourceStream = null;
            }
            catch ( Exception ex )
            {
            }
        }
    }

    /**
     * Reads exactly var_len bytes, looping because read may return fewer. At end of stream it
     * stops and leaves the rest of the buffer as it was; exceptions are swallowed.
     */
    static void readBytes( byte[] fileBuffer, int var_len )
    {
        try
        {
            int var_read = 0;
            while ( var_read < var_len )
            {
                int var_count = resourceStream.read( fileBuffer, var_read, var_len - var_read );
                if ( var_count < 0 )
                {
                    break;
                }
                var_read += var_count;
            }
        }
        catch ( Exception ex2 )
        {
        }
    }

    /**
     * Returns one stream byte as 0..255, so byte -1 becomes 255. If the read fails or hits the
     * end, the byte from the previous call comes back again.
     */
    static int readUnsignedByte()
    {
        try
        {
            resourceStream.read( singleByte );
        }
        catch ( Exception ex2 )
        {
        }
        int var_value = (int) singleByte[0];
        if ( singleByte[0] < 0 )
        {
            var_value += 256;
        }
        return var_value;
    }

    /**
     * Next levelData byte as 0..255; the cursor moves by one.
     */
    static int readLevelByte()
    {
        int var_value = (int) levelData[readPosition];
        ++readPosition;
        if ( var_value < 0 )
        {
            var_value += 256;
        }
        return var_value;
    }

    /**
     * Next levelData byte as a signed value, -128..127.
     */
    static int readLevelSignedByte()
    {
        int var_value = levelData[readPosition++];
        return var_value;
    }

    /**
     * Two stream bytes, low byte first: 0x2C then 0x01 give 300.
     */
    static int readLittleEndianShort()
    {
        int var_value = 0;
        try
        {
            var_value = resourceStream.read() + ( resourceStream.read() << 8 );
        }
        catch ( Exception ex )
        {
        }
        return var_value;
    }

    /**
     * Low byte first from levelData; the low byte is made unsigned and the high byte stays signed.
     * Example: 0xF0, 0x01 gives -16 + 256 + 256 = 496, which is 0x01F0.
     */
    static int readLevelShort()
    {
        int var_value = levelData[readPosition++] + ( levelData[readPosition++] << 8 );
        if ( levelData[ readPosition - 2 ] < 0 )
        {
            var_value += 256;
        }
        return var_value;
    }

    /**
     * Two stream bytes, high byte first, both unsigned, giving 0..65535: 0x01, 0x2C give 300.
     */
    static int readBigEndianShort()
    {
        try
        {
            readBytes( twoBytes, 2 );
        }
        catch ( Exception ex2 )
        {
        }
        int var_value = (int) twoBytes[0];
        if ( var_value < 0 )
        {
            var_value += 256;
        }
        var_value = ( var_value << 8 ) + (int) twoBytes[1];
        if ( twoBytes[1] < 0 )
        {
            var_value += 256;
        }
        return var_value;
    }

    /**
     * skip may skip fewer bytes or none, so a one-byte read keeps things moving, and end of stream
     * ends the loop.
     */
    static void skipBytes( int var_len )
    {
        try
        {
            long var_left = var_len;
            while ( var_left > 0 )
            {
                long var_skipped = resourceStream.skip( var_left );
                if ( var_skipped <= 0 )
                {
                    if ( resourceStream.read() < 0 )
                    {
                        break;
                    }
                    var_skipped = 1;
                }
                var_left -= var_skipped;
            }
        }
        catch ( Exception ex )
        {
        }
    }

    /**
     * Skips a block whose length comes first as a little-endian short; fileBuffer is not used.
     */
    static void skipBlock( byte[] fileBuffer )
    {
        skipBytes( readLittleEndianShort() );
    }

    /**
     * Steps over a two-byte level short, then returns the next level byte as a digit, so '7' (55)
     * gives 7; the parameter is overwritten and is not returned.
     */
    static int readDigit( int var_a )
    {
        int var_value = 0;
        var_a = readLevelShort();
        var_value = readLevelByte() - 48;
        return var_value;
    }

    /**
     * Reads a level short length, then that many bytes as characters 0..255; a length of 0 gives
     * an empty string, and the parameter is not used.
     */
    static String readString( String var_str )
    {
        String var_value = "";
        int var_len = readLevelShort();
        for ( int var_index = 0; var_index < var_len; ++var_index )
        {
            var_value = "" + var_value + (char) readLevelByte();
        }
        return var_value;
    }

    /**
     * Starts paging a new message from its first character.
     */
    static void setMessage( String message, int x, int y )
    {
        messageX = x;
        messageY = y;
        messageBody = message;
        messageCharPos = 0;
        messageEndPos = 0;
    }

    // draws up to three '\'-separated lines of the message, starting at messageCharPos
    void drawMessage()
    {
        graphics.setClip( 0, 0, 176, 208 );
        graphics.setColor( 255, 255, 255 );
        int var_y = messageY;
        int var_buttons = 0;
        int var_startPos = messageCharPos;
        int var_x = messageX;
        String var_text = "";
        graphics.setFont( Font.getFont( 64, 0, 8 ) );
        int var_pos;
        // A line is drawn only when its backslash is reached, so messages end with one. After
        // three lines, the first character of a fourth line stops the loop and becomes
        // messageEndPos, where the next page starts; the 13-line story text pages as 3, 3, 3, 3
        // and 1 lines.
        for ( var_pos = messageCharPos; var_pos < messageBody.length(); ++var_pos )
        {
            if ( messageBody.charAt( var_pos ) == '\\' )
            {
                graphics.drawString( var_text, messageX, var_y, Graphics.TOP | Graphics.LEFT );
                var_text = "";
                var_y += 15;
                int var_next = var_pos + 1;
                ++var_buttons;
                var_x = messageX;
            }
            else
            {
                var_text = "" + var_text + messageBody.charAt( var_pos );
                if ( var_buttons == 3 )
                {
                    break;
                }
                var_x += 10;
            }
        }
        messageEndPos = var_pos;
    }

    /**
     * Moves the page start to where drawMessage stopped and reports whether any characters remain;
     * a second call before the next draw changes nothing, because messageEndPos has not moved.
     */
    boolean hasMoreText()
    {
        messageCharPos = messageEndPos;
        return messageCharPos < messageBody.length();
    }
}
