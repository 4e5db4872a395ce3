/*
 * Runs a fixed 240x320 full-screen game as a state machine. The run loop repaints about every 66
 * ms, and paint dispatches on screenId to one draw or update routine per screen, then latches
 * input and services music. setState is the single place where screens change; it also loads or
 * frees resources and clears input, while pushState and popState remember menu positions. During
 * play, updateGame steps cutscene scripts, actors and the camera, then drawFrame paints tiles from
 * a wrapping offscreen buffer, actors and the HUD. Strings, sheets, tile layers, level records,
 * scripts and audio all come from LZMA-compressed archives read through one shared stream, and
 * progress lives in a 512-byte record-store blob at fixed offsets.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for painting and key events, implements Runnable for the frame loop in run, and
 * implements PlayerListener so playerUpdate hears player events. Nearly all state is static, so
 * helpers call each other without an instance; the instance is needed only for the Canvas
 * callbacks and the loop.
 */
final class Battle extends Canvas implements Runnable, PlayerListener {

	/**
	 * Font sheet used for every menu, HUD and dialog string, loaded by initMenu during the splash
	 * sequence.
	 */
	static AnimationSet menuFont;
	/**
	 * The two tile-layer sheets for the current stage, indexed like tileRows; filled by loadStage
	 * and drawn by drawTileCell.
	 */
	private static AnimationSet[] sheetCache = new AnimationSet[2];
	/**
	 * Sheets by id, with 42 slots allocated in initGame; slot 2 holds the shared UI sheet and
	 * survives unloadAll, while the other slots are filled per stage by checkLoadStep.
	 */
	public static AnimationSet[] sheets;
	/**
	 * Full-screen backdrop built by loadCard; a null value makes the next draw rebuild it.
	 */
	private static Image screenBackground;
	/**
	 * Title overlay, set only when loadCard runs while screen 18 is showing.
	 */
	private static Image overlayImage;
	private static Random rng;
	private static Graphics canvasGraphics;
	/**
	 * Wall time of the previous paint, used to detect a stall of 1500 ms or more and replay hide
	 * and show.
	 */
	public static long lastPaintTime;
	/**
	 * Set at the end of paint; run sleeps until it turns true before timing the frame.
	 */
	public static boolean frameDone;
	/**
	 * Current screen, the screen before it (recorded by setState), and the count of paints since
	 * the last setState; many screens use screenTicks as a step or animation counter.
	 */
	public static int screenId;
	public static int lastScreenId;
	public static int screenTicks;
	public static long lastFrameTime;
	/**
	 * Milliseconds of the last frame, measured after paint and padded up to 66 ms by run.
	 */
	public static long frameDelta;
	/**
	 * True between hideNotify and showNotify; run then skips frames and updateMusic stops sound.
	 */
	public static boolean suspended;
	/**
	 * Top-left of the 240x273 play view in world pixels; the view is drawn starting at screen y
	 * 47.
	 */
	public static int camX;
	public static int camY;
	public static int camTargetX;
	public static int camTargetY;
	/**
	 * Last per-frame camera step; every clamp that stops the camera zeroes it.
	 */
	public static int camVelX;
	public static int camVelY;
	/**
	 * One-shot target overrides consumed by the next updateCamera call; 0 means no override.
	 */
	public static int camForceX;
	public static int camForceY;
	/**
	 * Optional camera limits; a value of 0 disables that side.
	 */
	public static int camMinX;
	public static int camMaxX;
	public static int camMinY;
	public static int camMaxY;
	/**
	 * Horizontal step cap that ramps up by one per frame while the tracked actor keeps moving.
	 */
	public static int camSnapTimer;
	/**
	 * baseX of the tracked actor on the previous update, compared to detect movement.
	 */
	public static int camLastTarget;
	/**
	 * Set while a cutscene script runs and cleared by stopAnim once none remain; updateCamera then
	 * skips target tracking.
	 */
	public static boolean camLocked;
	/**
	 * View rectangle in world pixels as left, top, right, bottom, rebuilt at the end of every
	 * updateCamera call.
	 */
	public static int[] viewRect = new int[4];
	/**
	 * Bit flags for updateCamera: MOVE is the normal eased update, SNAP jumps straight to the
	 * target, and HOLD keeps horizontal easing even when the target has no X velocity.
	 */
	public static int FLAG_MOVE = 1;
	public static int FLAG_SNAP = 2;
	public static int FLAG_HOLD = 4;
	public static boolean snapCamera = false;
	public static Actor cameraTarget;
	/**
	 * Frames left of faster vertical easing, with a cap of 7 instead of 28.
	 */
	public static int fastScrollFrames;
	public static Actor focusActor;
	/**
	 * Pairs of old tile value and map index pushed by setTileUndoable, so at most 250 edits fit.
	 */
	static int[] undoStack = new int[500];
	/**
	 * Index of the last used slot; -1 when the stack is empty.
	 */
	static int undoTop = -1;
	/**
	 * Shake amplitude in pixels; with shakeSwing it alternates sign every tick without decaying,
	 * otherwise it alternates and shrinks by one per frame.
	 */
	static int shakeFrames;
	static boolean shakeSwing;
	/**
	 * True while a yes/no confirmation overlays the menu; handleMenu then only reacts to the keys
	 * for bits 131072 and 262144.
	 */
	private static boolean subPrompt;
	private static Image splashImage;
	private static AnimationSet tempSheet;
	/**
	 * World shown on the high-score list, from 0 to 2.
	 */
	private static int menuSlot = 0;
	/**
	 * Which help list drawLevelList shows: 0 selects 14 pages from string 42, any other value 6
	 * pages from string 60.
	 */
	static int selectedRow = 0;
	/**
	 * Stage index within the world, 0 to 6; reaching 7 means the world is finished.
	 */
	public static int currentStage;
	/**
	 * Number of entries on the stage list (menu 2).
	 */
	public static int unlockedCount;
	/**
	 * When set together with a running script, startAnim freezes player motion, updateGame skips
	 * normal actor logic, and the pause key is ignored; isAnimating clears it once no script runs.
	 */
	public static boolean inBattle;
	/**
	 * Set by setState for screens 12, 13, 16, 17 and 21, and cleared for every other screen.
	 */
	public static boolean transitionActive;
	/**
	 * Thickness in pixels of the red border drawn by drawFlash; drawFrame lowers it by one per
	 * frame.
	 */
	public static byte fadeAlpha;
	public static boolean targetDetected;
	/**
	 * Toggled by key combo 2 on the pause screen; while set, key bit 2048 toggles Actor.gameActive
	 * during play.
	 */
	public static boolean cheatsEnabled;
	/**
	 * Per-level counters: [0] is drawn as kills, [1] as retries, [2] holds play time in
	 * milliseconds and [3] bonus pickups; [0] and [3] both add scorePerKill points each.
	 */
	public static int[] statCounters = new int[5];
	/**
	 * Score tables indexed by currentWorld: base points, points per counted item, and time bonuses
	 * for finishing in under 180, 300 and 600 seconds.
	 */
	private static final int[] scoreBase = { 200, 300, 500 };
	private static final int[] scorePerKill = { 50, 100, 150 };
	private static final int[] timeBonusUnder3 = { 150, 200, 300 };
	private static final int[] timeBonusUnder5 = { 100, 150, 200 };
	private static final int[] timeBonusUnder10 = { 50, 100, 150 };
	public static int currentWorld = 0;
	/**
	 * Index into menuItems of the list shown on menu screens.
	 */
	private static int menuId = 0;
	public static int menuIndex;
	/**
	 * Item string ids per menu, and handleMenu switches on these same values. initGame rewrites
	 * the 27 entry of menus 0 and 3 to 85 or 86 according to TitleScreen.getMode().
	 */
	private static int[][] menuItems = { { 1, 3, 27, 5, 4, 6, 7, 8 }, { 11, 12, 4, 6, 0, 8 }, { 10 },
			{ 2, 1, 3, 27, 5, 4, 6, 7, 8 }, { 28, 29, 30 }, { 23, 82, 77 }, { 23, 82 }, { 40, 41 } };
	/**
	 * Title string id per menu; -1 draws no title.
	 */
	private static int[] menuTitleIds = { 0, -1, 3, 0, 76, 4, 4, 6 };
	/**
	 * Parallel stacks used by pushState and popState, holding screen, menu and index; 8 levels
	 * deep, with stackTop at -1 when empty.
	 */
	private static int[] stackScreen = new int[8];
	private static int[] stackMenu = new int[8];
	private static int[] stackIndex = new int[8];
	private static int stackTop = -1;
	/**
	 * Set when the world list is entered through item 3, so picking a world opens the stage list
	 * instead of starting its first stage.
	 */
	static boolean stageSelectMode = false;
	/**
	 * Persisted inverted in save byte 2: 0 there means on.
	 */
	static boolean soundEnabled = true;
	public static Actor hudPanel;
	public static Actor hudIcon;
	public static Actor hudBar;
	public static Actor hudBadge;
	/**
	 * Player bar capacity in pixels: 57 plus 12 per three unit levels, grown by 12 in drawShop up
	 * to 105.
	 */
	public static byte maxBarWidth = 57;
	/**
	 * Frames of the bar-growth animation left; drawHud decrements it while drawing the growing
	 * bar.
	 */
	public static int barFlashFrames;
	public static int barDrain;
	/**
	 * Banner text. toastFrames counts down to 0 and then clears it, while a negative count keeps
	 * it showing until something else changes it.
	 */
	public static String toastText;
	public static int toastFrames;
	/**
	 * Requests a full HUD repaint on the next drawHud.
	 */
	public static boolean needsRedraw;
	public static int idleFrames = 0;
	public static int idleTicks = 0;
	public static boolean hudFlash = false;
	/**
	 * Countdown of the HUD swap animation run by drawHud; it waits at 7 until a key press lowers
	 * it to 6.
	 */
	public static int introTicks;
	/**
	 * X of the sliding caption: reset to 300 at tick 27 and moved 30 px left per frame outside
	 * ticks 7 to 20.
	 */
	public static int introX;
	public static Actor shopActor;
	/**
	 * Scale numerator for the player bar; drawShop raises it by one per frame while the bar grows.
	 */
	public static int barRange;
	/**
	 * Step of the shop sequence in drawShop; 88 marks the bar-filling phase.
	 */
	public static int shopStep;
	public static Actor extraActor;
	/**
	 * Three entries per stage; loadStage reads the first two, sheet ids for tile layers 0 and 1
	 * from sprIndexTable and their palettes from sprFrameTable.
	 */
	static byte[] sprIndexTable = { 0, 1, -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1 };
	static byte[] sprFrameTable = { 0, 0, 0, 0, 0, 0, 1, 1, 0, 2, 2, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * 264x312 offscreen image used as a wrapping buffer of 11x13 tiles; the bufTile fields record
	 * which tile columns and rows it currently holds.
	 */
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;
	private static boolean offscreenDirty;
	private static int bufTileX;
	private static int bufTileY;
	private static int bufTileXEnd;
	private static int bufTileYEnd;
	public static Actor playerActor;
	public static Actor secondaryActor;
	public static Actor partnerActor;
	/**
	 * actors holds level actors; slots freed by removeActor are reused through freeSlots before
	 * actorCount grows, and drawList is rebuilt every frame by drawWorld.
	 */
	public static int maxActors = 200;
	public static Actor[] actors = new Actor[Battle.maxActors];
	public static int actorCount;
	public static Actor[] drawList = new Actor[Battle.maxActors];
	public static int drawCount;
	public static int[] freeSlots = new int[Battle.maxActors];
	public static int freeCount = 0;
	/**
	 * Up to ten actors created by cutscene tracks, found again by typeId.
	 */
	public static int maxEffects = 10;
	public static Actor[] effects = new Actor[Battle.maxEffects];
	public static int effectCount;
	/**
	 * 14 bytes per level record: state, stepCount, posX, posY, mode and flags; used to restore
	 * actors when a level restarts.
	 */
	public static byte[] actorSaveBuf = new byte[Battle.maxActors * 14];
	public static byte[] actorSaveFlags = new byte[Battle.maxActors];
	public static int savedActorIdx = -1;
	public static int savedActorIdx2 = -1;
	/**
	 * Raw level records: each is a count byte followed by that many little-endian shorts.
	 */
	private static byte[] levelData;
	/**
	 * Archive per stage index 0 to 6, holding tile layers, level records and cutscene scripts.
	 */
	private static String[] resourceNames = { "/3", "/4", "/5", "/6", "/7", "/8", "/9" };
	/**
	 * Flags set by markLoaded for each sheet id the current level needs.
	 */
	private static int[] sheetLoaded = new int[42];
	/**
	 * Sheet ids dropped by disposeSheets.
	 */
	static final byte[] sheetIndexes = { 38, 28, 26, 23, 22, 16, 11, 7, 6 };
	public static int unitLevel = 0;
	public static int unitRank = 0;
	public static boolean upgradeUnlocked;
	/**
	 * -1 when idle; otherwise paint advances it each frame and resets it to -1 after 2. While it
	 * runs, keys are ignored on the game screen, and updateGame requests track 3 at value 2.
	 */
	public static int menuTimer = -1;
	private static int mapWidth;
	private static int mapHeight;
	public static int worldWidth;
	private static int worldHeight;
	/**
	 * Two drawable tile layers, with one index per cell and 255 meaning empty, plus their flip
	 * bits packed four cells per byte.
	 */
	private static byte[][] tileRows = new byte[2][];
	private static byte[][] tileFlags = new byte[2][];
	/**
	 * Logic map read by getTile, one byte per cell in rows mapWidth wide; any cell outside it
	 * reads as 20.
	 */
	private static byte[] tileMap;
	private static int tileCols;
	private static int tileRowCount;
	/**
	 * Sine values for a full turn in 256 steps, read from archive /12.
	 */
	static int[] sinTable;
	/**
	 * String tables by group; group 0 is the UI text, and the other groups are loaded or released
	 * as screens need them.
	 */
	private static String[][] strings = new String[11][];
	/**
	 * State of the shared archive stream: resourceBase is the open archive name, resStream the
	 * decompressed part in use and streamPos the read offset in it. chunkStarts gives the first
	 * chunk id of each part and chunkOffsets the byte offsets of the current part's chunks.
	 */
	private static String resourceBase;
	private static InputStream resStream;
	private static int streamPos;
	private static short chunkCount;
	private static int[] chunkOffsets;
	private static short chunkTotal;
	private static short[] chunkStarts;
	private static int chunkIndex;
	private static byte[] skipBuf;
	/**
	 * When set, the stage list shows all seven stages.
	 */
	public static boolean easyMode = false;
	/**
	 * X of the scrolling menu entry drawn by drawMenu; it wraps from 0 back to 240.
	 */
	static int briefingScroll = 120;
	/**
	 * Cutscene scripts. animScripts[script][track] holds raw track bytes with the start offset
	 * appended, animOffsets the read position per track, and animRemain the frame counter per
	 * script: -1 idle, -2 stopped, 0 or more running.
	 */
	public static byte[][][] animScripts;
	public static short[] animIds;
	public static short[] animRemain;
	public static int[][] animOffsets;
	public static boolean animPaused;
	public static boolean animRestart;
	public static int animTarget;
	/**
	 * Argument byte counts for ops 100 to 107.
	 */
	static final int[] opSizes = { 6, 2, 2, 0, 2, 6, 2, 2 };
	static byte[] saveData = new byte[512];
	/**
	 * prevKeys holds keys pressed during the last frame and is what pressedInput tests;
	 * keysThisFrame collects presses for the frame in progress. keysHeldAcc tracks keys currently
	 * down, and keysHeld is its copy used by heldInput.
	 */
	static int prevKeys;
	static int keysThisFrame;
	static int keysAux;
	static int keysHeldAcc;
	static int keysHeld;
	static int keyRepeatCount;
	static int releasedKeys;
	static int releasedThisFrame;
	static int keyRepeatTicks;
	static int[] comboHistory;
	/**
	 * Each row is a four-press sequence of key bits; getKeyCombo returns the row index when the
	 * last four presses match it.
	 */
	static final int[][] combos = { { 2, 1, 1, 64 }, { 128, 16, 1, 512 }, { 64, 128, 8, 2048 } };
	private static int briefingTop;
	/**
	 * Height of the scrolling text window and the y just below it, set by createTextBuffer.
	 */
	public static int textHeight;
	public static int textBottom;
	public static Image textImage;
	public static Graphics textGraphics;
	static boolean textDirty;
	/**
	 * Break positions filled by wrapText: line k spans from lineBreaks[k] + 1 up to lineBreaks[k +
	 * 1].
	 */
	public static int[] lineBreaks = new int[400];
	public static int lineCount;
	/**
	 * Raw audio clip bytes by index, loaded by loadTexts.
	 */
	public static byte[][] audioClips = new byte[12][];
	public static Player currentPlayer;
	public static boolean musicOn = true;
	public static boolean sfxOn = true;
	public static int currentTrack = -1;
	/**
	 * Track that updateMusic starts on its next run; queueFrames and trackChanged go with it.
	 */
	public static int queuedTrack = -1;
	public static int queueFrames = -1;
	public static boolean trackChanged = false;
	public static boolean trackEnded = false;
	public static int savedTrack = -1;
	public static boolean musicPending = false;
	public static int playingIndex;
	/**
	 * Set to the clip index when a clip of index 6 or above plays, so playerUpdate can resume the
	 * interrupted track afterwards.
	 */
	public static int loopTrack = -1;
	public static int resumeTrack = -1;
	public static int resumeDelay = -1;
	/**
	 * True while a sound thread is starting a clip; further startSound calls are dropped until it
	 * clears.
	 */
	public static boolean soundBusy = false;
	private static Actor cursorActor;
	/**
	 * Kind of dialog drawDialogState shows; kinds 1 to 3 page through dialogText by line with
	 * dialogCodes choosing the box position.
	 */
	public static int dialogKind;
	static int dialogKeyLock = 0;
	public static int dialogLine;
	public static int dialogLines;
	public static String[] dialogText = new String[15];
	public static int[] dialogCodes = new int[15];
	/**
	 * Typewriter state: dialogCharPos is the first line of the current page and dialogCharCount
	 * the characters revealed so far.
	 */
	static int dialogCharPos;
	static int dialogCharCount;
	public static boolean dialogTyping;
	// LZMA range decoder state
	static byte[] lzmaIn;
	/**
	 * Compressed input, its length, the range coder's range and code values, the output buffer,
	 * the read position and the adaptive probabilities, shared by the decode helpers.
	 */
	static int lzmaInLen;
	static long lzmaRange;
	static long lzmaCode;
	static byte[] lzmaOut;
	static int lzmaInPos;
	private static short[] lzmaProbs;
	public static boolean finalFlag;

	/**
	 * Seeds rng from the clock and starts on screen 0, so the first paint runs initGame.
	 */
	Battle() {
		this.setFullScreenMode(true);
		suspended = false;
		Battle.rng = new Random(System.currentTimeMillis());
		Battle.screenId = 0;
		lastScreenId = -1;
		screenTicks = 0;
		try {
			// a throwaway player; the result is not kept
			final byte[] array4 = new byte[1];
			Manager.createPlayer(new ByteArrayInputStream(array4), "audio/midi");
		} catch (Exception ex) {
		}
	}

	/**
	 * Does nothing on repeat calls. The playing track is read before stopAllMusic and restored
	 * afterwards, because stopAllMusic clears savedTrack while suspended is set.
	 */
	protected final void hideNotify() {
		if (suspended) {
			return;
		}
		suspended = true;
		savedTrack = -1;
		final int track = currentTrack;
		stopAllMusic();
		savedTrack = track;
	}

	/**
	 * Resets screenTicks except on screens 1, 9, 15 and 26, which use it as a loading or reveal
	 * counter that must not restart.
	 */
	protected final void showNotify() {
		if (!suspended) {
			return;
		}
		suspended = false;
		if (screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26) {
			screenTicks = 0;
		}
		// Returning to play while no script runs and the start timer is idle opens the pause
		// screen instead.
		if (screenId == 8 && (!isAnimating() || !inBattle) && menuTimer == -1) {
			menuIndex = 0;
			setState(14);
		}
		needsRedraw = true;
		lastFrameTime = System.currentTimeMillis();
		// Resumes the remembered track except on the pause, loading and TitleScreen screens.
		if (savedTrack >= 0 && screenId != 14 && screenId != 9 && screenId != 7) {
			requestMusic(savedTrack, 1);
		}
		clearInput();
	}

	public final void paint(final Graphics graphics) {
		// Advances the start timer: 0, 1, 2, then back to -1.
		if (menuTimer >= 0) {
			++menuTimer;
		}
		if (menuTimer > 2) {
			menuTimer = -1;
		}
		// A gap of 1.5 s or more between paints is treated like a hide and show, so music and
		// timers restart cleanly; the splash and update screens are exempt.
		if (lastPaintTime != 0L && Battle.screenId != 1 && Battle.screenId != 26
				&& System.currentTimeMillis() - lastPaintTime >= 1500L) {
			hideNotify();
			showNotify();
		}
		lastPaintTime = System.currentTimeMillis();
		// Any exception from a screen is swallowed so one bad frame cannot stop the loop;
		// frameDone is still set below.
		try {
			canvasGraphics = graphics;
			Actor.graphics = graphics;
			++screenTicks;
			switch (Battle.screenId) {
			case 0:
				initGame();
				break;
			case 1:
				drawSplash();
				break;
			case 2:
				drawOptions();
				break;
			case 4:
				drawSlotList();
				break;
			case 5:
				drawLevelList();
				break;
			case 6:
			case 20:
				drawBriefing();
				break;
			case 7:
				drawMenuScreen();
				break;
			case 8:
				updateGame();
				break;
			case 9:
				updateIntro();
				break;
			case 12:
			case 13:
				drawConfirm();
				break;
			case 14:
				drawSelect();
				break;
			case 15:
				drawResult();
				break;
			case 17:
				drawFrame();
				drawShop();
				break;
			case 18:
				drawTitle();
				break;
			case 21:
				drawDialogState();
				break;
			case 23:
				drawSoundMenu();
				break;
			case 24:
				drawBriefing();
				break;
			case 26:
				drawUpdate();
				break;
			case 27:
				drawLicense();
				break;
			default:
				break;
			}
			// Helpers draw through canvasGraphics only inside paint, so it is cleared once the
			// screen has drawn.
			canvasGraphics = null;
			// Latching input after drawing means keys pressed during this frame become visible to
			// pressedInput on the next one.
			advanceInput();
			updateMusic();
		} catch (Exception ex) {
		}
		frameDone = true;
	}

	/**
	 * Every screen change passes through here. Per target state it stops music, loads strings,
	 * builds or frees text buffers and images, chooses the menu, and clears input. It then records
	 * the previous screen and resets screenTicks.
	 */
	public static final void setState(int state) {
		if (state == 21) {
			dialogKeyLock = 0;
		}
		if (state == 9) {
			stopAllMusic();
		} else if (state != 12 && state != 13) {
			if (state == 15) {
				stopAllMusic();
			} else if ((state != 8 && state != 21 || Battle.screenId != 9) && state == 8 && lastScreenId == 17) {
				state = 17;
			}
		}
		// Screens 6, 20 and 24 scroll text and need the ring buffer; scrolling starts at the
		// bottom edge.
		if (state == 6 || state == 20 || state == 24) {
			createTextBuffer();
			briefingTop = textBottom;
		}
		// Replaces the X.X.X placeholder in string 1/0 with the MIDlet-Version property; once
		// replaced, later visits find no placeholder and leave it.
		if (state == 6) {
			final String s3 = getString(1, 0);
			final String appProperty = ((MIDlet) GloftPOPZ.instance).getAppProperty("MIDlet-Version");
			int n;
			if ((n = s3.indexOf("X.X.X")) != -1) {
				strings[1][0] = new StringBuffer().append(s3.substring(0, n)).append(" ").append(appProperty)
						.append(s3.substring(n + 5)).toString();
			}
		}
		if (state == 2) {
			briefingScroll = 120;
			if (strings[1] == null) {
				try {
					openResource("/10");
					loadStream(1);
					closeResource();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Offers the menu with a continue entry (3) when the saved next stage of the saved
			// world is between 1 and 6.
			if (readByte(saveData, 9 + readByte(saveData, 3)) != 0
					&& readByte(saveData, 9 + readByte(saveData, 3)) < 7) {
				menuId = 3;
			} else {
				menuId = 0;
			}
			menuIndex = 0;
			resetStack();
			// Music keeps playing when coming from a menu-family screen; otherwise it stops and
			// musicPending makes the menu request track 0.
			switch (Battle.screenId) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 18:
			case 19:
			case 20:
			case 30:
				break;
			default:
				stopAllMusic();
				musicPending = true;
				break;
			}
		}
		// Frees stage images and both image caches before TitleScreen runs, to make room in
		// memory.
		if (state == 7) {
			screenBackground = null;
			overlayImage = null;
			unloadAll();
			for (int n2 = 0; n2 < AnimationSet.cacheImages[2].length; ++n2) {
				AnimationSet.cacheImages[2][n2] = null;
			}
			for (int n3 = 0; n3 < AnimationSet.cacheImages[1].length; ++n3) {
				AnimationSet.cacheImages[1][n3] = null;
			}
			System.gc();
		}
		if (state == 14 || state == 7) {
			stopAllMusic();
		}
		if (state == 14) {
			menuId = 1;
		}
		if (state == 9) {
			clearStats();
			screenBackground = null;
			overlayImage = null;
		}
		transitionActive = false;
		if (state == 21 || state == 13 || state == 12 || state == 17 || state == 16) {
			transitionActive = true;
		}
		// Leaving the pause screen for play restores the track remembered on suspend.
		if (state == 8 && savedTrack >= 0 && Battle.screenId == 14) {
			queueMusic(savedTrack);
		}
		// Input is kept only when leaving the dialog screen while its lock keys are still held.
		if (Battle.screenId != 21 || !heldInput(dialogKeyLock)) {
			clearInput();
		}
		screenTicks = 0;
		// The previous screen must be recorded before screenId changes, since popState and several
		// draws read lastScreenId.
		lastScreenId = Battle.screenId;
		Battle.screenId = state;
	}

	/**
	 * Frame loop: requests a paint, waits for frameDone, pads the frame to at least 66 ms, and
	 * counts play time. It ends the application once screenId becomes 11.
	 */
	public final void run() {
		this.setFullScreenMode(true);
		while (Battle.screenId != 11) {
			if (!suspended) {
				lastFrameTime = System.currentTimeMillis();
				frameDone = false;
				this.repaint();
				this.serviceRepaints();
				// serviceRepaints usually paints synchronously; this wait covers platforms where
				// it returns early.
				while (!frameDone) {
					try {
						Thread.sleep(10L);
					} catch (Exception ex) {
					}
				}
				frameDelta = System.currentTimeMillis() - lastFrameTime;
				// Pads each frame to at least 66 ms, about 15 frames per second.
				while (frameDelta > 0L && frameDelta < 66L) {
					Thread.yield();
					frameDelta = System.currentTimeMillis() - lastFrameTime;
				}
				long n;
				// Play time grows only on the game screen with no script running, and gaps of 3 s
				// or more are dropped so stalls do not count.
				if (Battle.screenId == 8 && !isAnimating() && System.currentTimeMillis() > lastFrameTime
						&& (n = System.currentTimeMillis() - lastFrameTime) < 3000L) {
					final int[] counters = Battle.statCounters;
					counters[2] = (int) (counters[2] + n);
				}
			}
		}
		GloftPOPZ.instance.destroyApp(true);
	}

	/**
	 * Called by GloftPOPZ.destroyApp: stops the music and lets run() end.
	 */
	public static final void shutdown(final boolean b) {
		// Screen 11 makes the run loop exit.
		stopAllMusic();
		Battle.screenId = 11;
	}

	private static void setClipRect(final int x, final int y, final int width, final int height) {
		canvasGraphics.setClip(x, y, width, height);
	}

	/**
	 * Zeroes all camera motion, then snaps straight to the tracked actor.
	 */
	private static void resetView() {
		camY = 0;
		camX = 0;
		camTargetY = 0;
		camTargetX = 0;
		camVelY = 0;
		camVelX = 0;
		camLocked = false;
		camSnapTimer = 0;
		updateCamera(Battle.FLAG_SNAP);
	}

	/**
	 * Chooses cameraTarget, derives camTargetX and camTargetY from its state, and eases camX and
	 * camY toward them with steps capped by clampStep. It then clamps to the world, the optional
	 * limits and the shake, and publishes viewRect. The literals 240 and 273 are the view size,
	 * and 120 and 136 about half of each.
	 */
	public static final void updateCamera(final int n) {
		// When Actor reports a falling target, vertical tracking is skipped and the view is pinned
		// 320 px above spawnPoint below.
		final boolean g = Actor.findFallingTarget();
		// A snap refreshes the player's screen bounds and drops any focus or forced target.
		if ((n & Battle.FLAG_SNAP) != 0) {
			playerActor.getScreenBounds();
			focusActor = null;
			camForceY = 0;
			camForceX = 0;
		}
		if (Actor.inVehicle) {
			cameraTarget = secondaryActor;
		} else {
			cameraTarget = playerActor;
		}
		final Actor e = cameraTarget;
		// Step caps in pixels per frame, horizontal then vertical.
		int n2 = 28;
		int n3 = 28;
		if (!camLocked) {
			int n4 = 0;
			int n6 = 0;
			// b marks states in which horizontal easing must continue even when the target has no
			// X velocity.
			boolean b = e == playerActor
					&& (e.state == 27 || e.state == 28 || e.state == 29
							|| Actor.cachedActor != null && Actor.cachedActor.type == 38
									&& Actor.cachedActor.cooldown > 0 && Actor.cachedActor.isVisible()
									&& Actor.cachedActor.distance <= 180
							|| e.state == 48 || e.state == 49 || e.state == 50 || e.state == 86 || e.state == 119
							|| e.state == 68 || e.state == 69 || e.state == 70 || e.state == 125 || e.state == 124
							|| e.state == 71 || e.platform != null && e.platform.type == 22)
					|| e == secondaryActor && (e.state == 6 || e.state == 11 || e.state == 12 || e.state == 14
							|| e.state == 15 || e.state == 16 || e.state == 17 || e.state == 23 || e.state == 24
							|| e.state == 25);
			// A focus actor with attackBounds overrides tracking. Counter 0 offsets both axes;
			// counter 2 works per axis, where an offset of exactly 1 only freezes that axis.
			if (focusActor != null && focusActor.attackBounds != null) {
				switch (focusActor.counter) {
				case 0:
					camTargetX = e.posX - (focusActor.attackBounds[2] - focusActor.posX);
					camTargetY = e.posY - (focusActor.attackBounds[3] - focusActor.posY);
					b = true;
					n6 = 1;
					n4 = 1;
					break;
				case 2: {
					final int n8 = focusActor.attackBounds[2] - focusActor.posX;
					final int n9 = focusActor.attackBounds[3] - focusActor.posY;
					if (n8 == 1) {
						n4 = 1;
					} else if (n8 > 1) {
						camTargetX = e.posX - n8;
						n4 = 1;
					}
					if (n9 == 1) {
						n6 = 1;
						break;
					}
					if (n9 > 1) {
						camTargetY = e.posY - n9;
						n6 = 1;
					}
					break;
				}
				default:
					break;
				}
			}
			if (g) {
				n6 = 1;
			}
			// Horizontal target, by priority: forced value; midpoint with a visible partner;
			// centered in listed states; 24 px lead on platform type 22; midpoint with a close
			// type 38 actor at a slower cap of 14; midpoint with the secondary actor in listed
			// states. Otherwise it looks ahead: facing right at posX 1000 gives 940, leaving 180
			// px of view ahead.
			if (camForceX != 0) {
				camTargetX = camForceX;
				camForceX = 0;
			} else if (n4 == 0) {
				if (partnerActor != null && partnerActor.mode2 == 1 && partnerActor.isVisible()) {
					camTargetX = (partnerActor.posX + e.posX) / 2 - 120;
				} else if (e == playerActor && (e.state == 27 || e.state == 28 || e.state == 29
						|| e.state >= 93 && e.state <= 96 || e.state == 91 || e.state == 92 || e.state == 86
						|| e.state == 119)) {
					camTargetX = e.posX - 120;
				} else if (e.platform != null && e.platform.type == 22) {
					camTargetX = e.posX - 120 + (e.facingLeft ? -24 : 24);
				} else if (Actor.cachedActor != null && Actor.cachedActor.type == 38 && Actor.cachedActor.cooldown > 0
						&& Actor.cachedActor.isVisible() && Actor.cachedActor.distance <= 180) {
					camTargetX = (e.posX + Actor.cachedActor.posX - 240) / 2;
					n2 = 14;
				} else if (secondaryActor != null && (secondaryActor.state == 9 || secondaryActor.state == 6
						|| secondaryActor.state == 8 || secondaryActor.state == 7 || secondaryActor.state == 13
						|| secondaryActor.state == 18)) {
					camTargetX = (e.posX + secondaryActor.posX - 240) / 2;
				} else {
					camTargetX = e.facingLeft ? e.posX - 180 : e.posX - 60;
				}
			}
			if (camForceY != 0) {
				camTargetY = camForceY;
				camForceY = 0;
				// A forced vertical move while the player is not moving vertically scrolls faster
				// for 10 frames.
				if (e == playerActor && e.velocityY == 0) {
					fastScrollFrames = 10;
				}
			} else if (n6 == 0) {
				if (!e.paused && (!isAnimating() || !inBattle)) {
					e.updateWaterFlag();
				}
				// A snap or a paused target uses a fixed 183 px offset. Otherwise the offset
				// depends on the state, and some states leave the previous target in place.
				if (!e.paused && (n & Battle.FLAG_SNAP) == 0) {
					if (e.state == 48) {
						camTargetY = e.posY - 136;
					} else if (e.state != 75 && e.state != 76 && e.state != 9 && (e.state < 4 || e.state > 8)
							&& (e.platform == null || e.platform.type != 22)) {
						if (secondaryActor != null && (secondaryActor.state == 9 || secondaryActor.state == 6
								|| secondaryActor.state == 8 || secondaryActor.state == 7
								|| secondaryActor.state == 13 || secondaryActor.state == 18)) {
							camTargetY = (e.posY + secondaryActor.posY - 273) / 2;
						} else if (e.state >= 93 && e.state <= 96 || e.state == 91 || e.state == 92) {
							camTargetY = e.posY - 136;
						} else if (e == secondaryActor && e.state == 28) {
							camTargetY = e.posY - 136;
						} else if (e == playerActor && (e.state == 112 || e.state == 113)) {
							if (e.boundsEdge[1] < camTargetY + 96) {
								camTargetY = e.boundsEdge[1] - 96;
							} else if (e.boundsEdge[3] > camTargetY + 273 - 96) {
								camTargetY = e.boundsEdge[3] + 96 - 273;
							}
						}
					} else {
						camTargetY = e.posY - 182;
					}
				} else {
					camTargetY = e.posY - 183;
				}
				// Dead zone of 48 px: with camTargetY at 100 and a top edge at 120, 120 < 148
				// moves the target to 72.
				if (e != secondaryActor || e.state != 28) {
					if (e.boundsEdge[1] < camTargetY + 48) {
						camTargetY = e.boundsEdge[1] - 48;
					} else if (e.boundsEdge[3] > camTargetY + 273 - 48) {
						camTargetY = e.boundsEdge[3] + 48 - 273;
					}
				}
			}
			// A focus actor with counter 1 keeps the view inside its bounds rectangle.
			if (focusActor != null && focusActor.bounds != null && focusActor.counter == 1) {
				final int n10 = focusActor.bounds[0];
				final int n11 = focusActor.bounds[1];
				final int n12 = focusActor.bounds[2];
				final int n13 = focusActor.bounds[3];
				if (camTargetX < n10) {
					camTargetX = n10;
				} else if (camTargetX + 240 > n12) {
					camTargetX = n12 - 240;
				}
				if (camTargetY < n11) {
					camTargetY = n11;
				} else if (camTargetY + 273 > n13) {
					camTargetY = n13 - 273;
				}
			}
			if (snapCamera && camLastTarget != e.baseX && e.baseX < camX && e.baseX > camX + 240) {
				snapCamera = false;
			}
			// While snapping, the cap is at its maximum. While the target keeps moving, the cap
			// grows by one per frame; when it stops, the cap drops to half.
			if (snapCamera) {
				camSnapTimer = n2;
			} else if (camLastTarget != e.baseX) {
				if (camSnapTimer < n2) {
					++camSnapTimer;
				}
			} else {
				camSnapTimer = n2 / 2;
			}
			camLastTarget = e.baseX;
			// A snap jumps to the target and clears the optional limits.
			if ((n & Battle.FLAG_SNAP) != 0) {
				camX = camTargetX;
				camY = camTargetY;
				camVelX = 0;
				camVelY = 0;
				camMaxY = 0;
				camMaxX = 0;
				camMinY = 0;
				camMinX = 0;
			} else {
				// With the target standing still and nothing requiring motion, the view stops
				// horizontally instead of drifting to the look-ahead point.
				if (e.velocityX == 0 && (n & Battle.FLAG_HOLD) == 0 && !b && !snapCamera
						&& (secondaryActor == null || secondaryActor.state != 9 && secondaryActor.state != 6
								&& secondaryActor.state != 8 && secondaryActor.state != 7
								&& secondaryActor.state != 13 && secondaryActor.state != 18)) {
					camVelX = 0;
				} else {
					camVelX = clampStep(camTargetX - camX, camSnapTimer);
				}
				if (fastScrollFrames > 0) {
					n3 = 7;
					--fastScrollFrames;
				}
				camVelY = clampStep(camTargetY - camY, n3);
				camX += camVelX;
				camY += camVelY;
			}
			if (g) {
				camY = camTargetY = Actor.spawnPoint.posY - 320;
			}
		}
		// Actor.gameActive centers the view on the target with no easing.
		if (Actor.gameActive) {
			camX = e.posX - 120;
			camY = e.posY - 136;
		}
		// Clamps to the world, assuming the world is at least as large as the view.
		if (camX < 0) {
			camX = 0;
			camVelX = 0;
		} else if (camX > worldWidth - 240) {
			camX = worldWidth - 240;
			camVelX = 0;
		}
		if (camY < 0) {
			camY = 0;
			camVelY = 0;
		} else if (camY > worldHeight - 273) {
			camY = worldHeight - 273;
			camVelY = 0;
		}
		// During the HUD intro the view stays horizontally centered on the target.
		if (introTicks > 0) {
			camX = e.posX - 120;
			camY = camTargetY;
			camVelX = 0;
		} else if (!isAnimating()) {
			if (camMinX > 0 && camX < camMinX) {
				camX = camMinX;
				camVelX = 0;
			} else if (camMaxX > 0 && camX > camMaxX - 240) {
				camX = camMaxX - 240;
				camVelX = 0;
			}
			if (camMinY > 0 && camY < camMinY) {
				camY = camMinY;
				camVelY = 0;
			} else if (camMaxY > 0 && camY > camMaxY - 273) {
				camY = camMaxY - 273;
				camVelY = 0;
			}
		}
		if (screenId == 21) {
			camVelX = 0;
			camVelY = 0;
		}
		// Non-swing shake at 4 gives offsets +4, -3, +2, -1 over four frames; swing alternates
		// plus and minus the amplitude by screenTicks parity.
		if (shakeFrames > 0) {
			if (shakeSwing) {
				int n14;
				if (screenTicks % 2 >= 1) {
					n14 = shakeFrames;
				} else {
					n14 = -shakeFrames;
				}
				camY += n14;
			} else {
				int n15 = shakeFrames;
				if ((shakeFrames & 1) != 0) {
					n15 = -n15;
				}
				camY += n15;
				--shakeFrames;
			}
		}
		viewRect[0] = camX;
		viewRect[1] = camY;
		viewRect[2] = camX + 240;
		viewRect[3] = camY + 273;
	}

	/**
	 * Returns half the remaining distance, limited to plus or minus the cap. A gap of 100 with cap
	 * 28 gives 28, a gap of -9 gives -4, and a gap of 1 gives 0.
	 */
	private static int clampStep(final int n, final int n2) {
		int n3;
		if ((n3 = n / 2) > n2) {
			n3 = n2;
		} else if (n3 < -n2) {
			n3 = -n2;
		}
		return n3;
	}

	/**
	 * For counter 1, writes tile 20 as a two-tile-thick wall around the focus bounds, in tile
	 * units of 24 px, through the undo stack so clearFocus can restore it. Bounds 240 to 480 on X
	 * put walls on columns 9, 10, 20 and 21. A side whose tile index is 0 gets no wall on that
	 * axis.
	 */
	public static final void setFocus(final Actor actor) {
		focusActor = actor;
		if (focusActor.counter == 1) {
			final int n = focusActor.bounds[0] / 24;
			final int n2 = focusActor.bounds[1] / 24;
			final int n3 = focusActor.bounds[2] / 24;
			final int n4 = focusActor.bounds[3] / 24;
			if (n != 0 && n3 != 0) {
				for (int i = n2; i < n4; ++i) {
					setTileUndoable(n, i, 20);
					setTileUndoable(n - 1, i, 20);
					setTileUndoable(n3, i, 20);
					setTileUndoable(n3 + 1, i, 20);
				}
			}
			if (n2 != 0 && n4 != 0) {
				for (int j = n; j < n3; ++j) {
					setTileUndoable(j, n2, 20);
					setTileUndoable(j, n2 - 1, 20);
					setTileUndoable(j, n4, 20);
					setTileUndoable(j, n4 + 1, 20);
				}
			}
		}
	}

	/**
	 * Restores tiles only for counter 1, the only case where setFocus changed any.
	 */
	public static final void clearFocus() {
		if (focusActor.counter == 1) {
			undoTileChanges();
		}
		focusActor = null;
	}

	/**
	 * Index n + n2 * mapWidth; a write past the end of the map is skipped. The old value is pushed
	 * before the index, the order undoTileChanges pops them in.
	 */
	static final void setTileUndoable(final int n, final int n2, final int n3) {
		int n4;
		if ((n4 = n + n2 * mapWidth) >= tileMap.length) {
			return;
		}
		undoStack[++undoTop] = tileMap[n4];
		undoStack[++undoTop] = n4;
		tileMap[n4] = (byte) n3;
	}

	static final void undoTileChanges() {
		// Pops pairs newest first, so a cell written twice ends with its oldest value; each pass
		// takes one pair and a full stack ends at -1.
		while (undoTop > 0) {
			final int n = undoStack[undoTop--];
			tileMap[n] = (byte) undoStack[undoTop--];
		}
	}

	static final void setTileNoUndo(final int n, final int n2, final int n3) {
		int n4;
		if ((n4 = n + n2 * mapWidth) >= tileMap.length) {
			return;
		}
		tileMap[n4] = (byte) n3;
	}

	/**
	 * Only the magnitude is kept; the sign pattern comes from updateCamera.
	 */
	static final void startShake(final int n, final boolean swing) {
		shakeSwing = swing;
		shakeFrames = Math.abs(n);
	}

	private static void showMessage(final String s, final String s2) {
		showMessageBox(s, s2, false);
	}

	// s2 is drawn at the left soft key, s at the right one
	private static void showMessageBox(final String s, final String s2, final boolean b) {
		// A null or empty label is skipped. Flag b draws sheet 2 entries 18 and 19 behind the
		// labels; both labels use palette 0 and sit at y 305.
		canvasGraphics.setClip(0, 0, 240, 320);
		if (s2 != null && s2 != "") {
			if (b) {
				sheets[2].drawEntry(canvasGraphics, 18, 0, 0, 320, 0, 0, 0);
			}
			menuFont.currentPalette = 0;
			menuFont.drawTextAt(canvasGraphics, s2, 2, 305, 20);
		}
		if (s != null && s != "") {
			if (b) {
				sheets[2].drawEntry(canvasGraphics, 19, 0, 240, 320, 0, 0, 0);
			}
			menuFont.currentPalette = 0;
			menuFont.drawTextAt(canvasGraphics, s, 238, 305, 24);
		}
	}

	/**
	 * Confirmation box over the menu; menu 5 uses string 78, all others string 13.
	 */
	private static void drawPrompt(final int n) {
		canvasGraphics.setClip(0, 130, 240, 60);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 130, 239, 59);
		canvasGraphics.setColor(16777215);
		canvasGraphics.drawRect(0, 130, 239, 59);
		menuFont.currentPalette = 0;
		String s;
		if (n == 5) {
			s = getString(0, 78);
		} else {
			s = getString(0, 13);
		}
		menuFont.drawTextBlock(canvasGraphics, s, 120, 160, 3);
		showMessage(getString(0, 15), getString(0, 14));
	}

	/**
	 * A 50-tick loading schedule. Tick 1 reads the save, sound flag and sine table; tick 11 the
	 * menu font; tick 16 the audio clips; tick 21 string groups 3, 0, 1 and 2; tick 36 the UI
	 * sheet; tick 43 the cursor; tick 50 moves on to screen 26. Spreading the loads over frames
	 * lets the bar advance between blocking loads.
	 */
	private static void drawSplash() throws Exception {
		canvasGraphics.setClip(0, 0, 240, 320);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 240, 320);
		try {
			if (splashImage == null) {
				splashImage = Image.createImage("/logo.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		canvasGraphics.setColor(16777215);
		canvasGraphics.fillRect(0, 0, 240, 320);
		canvasGraphics.drawImage(splashImage, 120, 106, 3);
		drawLoadingBar(screenTicks, 50);
		if (screenTicks == 1) {
			// Passing false reads the stored record into saveData and writes nothing when no
			// record exists yet.
			saveRecord(false);
			soundEnabled = (readByte(saveData, 2) == 0);
			loadSinTable();
		} else if (screenTicks == 11) {
			initMenu();
		} else if (screenTicks == 16) {
			loadTexts();
		} else if (screenTicks == 21) {
			openResource("/10");
			loadStream(3);
			loadStream(0);
			loadStream(1);
			loadStream(2);
			closeResource();
		} else if (screenTicks == 36) {
			openResource("/2");
			sheets[2] = loadSheet(2);
			closeResource();
			sheets[2].beginCache(2);
			AnimationSet.initCache(2, 5);
		} else if (screenTicks != 41 && screenTicks != 42) {
			if (screenTicks == 43) {
				createCursor();
			} else if (screenTicks >= 50) {
				splashImage = null;
				setState(26);
			}
		}
		System.gc();
	}

	/**
	 * Shows three text pages for 20 ticks each, with the image only on the first, then releases
	 * the page buffer and opens the sound question (23).
	 */
	private static void drawUpdate() {
		canvasGraphics.setClip(0, 0, 240, 320);
		try {
			if (splashImage == null) {
				splashImage = Image.createImage("/u.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 240, 320);
		if (screenTicks < 20) {
			createPage();
			drawPage(canvasGraphics, getString(0, 34), 120, 240);
			canvasGraphics.drawImage(splashImage, 120, 106, 3);
			return;
		}
		if (screenTicks < 40) {
			drawPage(canvasGraphics, getString(0, 35), 120, 160);
			return;
		}
		if (screenTicks < 60) {
			drawPage(canvasGraphics, getString(0, 36), 120, 160);
			return;
		}
		releasePage();
		setState(23);
		splashImage = null;
	}

	/**
	 * Builds image n of sheet 1 in archive /1 as the backdrop; on the title screen it also takes
	 * image 0 of sheet 2 as the overlay. The temporary sheet is released once its images are cut.
	 */
	private static void loadCard(final int n) {
		try {
			openResource("/1");
			tempSheet = loadSheet(1);
			tempSheet.buildImages(n, 0, -1, -1);
			screenBackground = tempSheet.imageCache[n][0];
			tempSheet = loadSheet(2);
			tempSheet.buildImages(0, 0, -1, -1);
			if (Battle.screenId == 18) {
				overlayImage = tempSheet.imageCache[0][0];
			}
			tempSheet.release();
			tempSheet = null;
			closeResource();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Blinks the prompt 5 frames on and 5 off, requests the menu music once, and opens the main
	 * menu on key mask 65568.
	 */
	private static void drawTitle() {
		canvasGraphics.setClip(0, 0, 240, 320);
		if (screenBackground == null) {
			loadCard(0);
		}
		canvasGraphics.drawImage(screenBackground, 0, 0, 0);
		if (overlayImage != null) {
			canvasGraphics.drawImage(overlayImage, 120, 15, 0x11);
		}
		drawHighlight(164, 0);
		if (screenTicks % 10 < 5) {
			menuFont.drawTextAt(canvasGraphics, getString(0, 9), 120, 160, 0x11);
		}
		menuFont.drawTextBlock(canvasGraphics, getString(0, 37), 120, 300, 3);
		if (musicPending) {
			musicPending = false;
			requestMusic(0, 1);
		}
		if (pressedInput(65568)) {
			setState(2);
		}
	}

	/**
	 * Bit 131072 turns both audio switches off and bit 262144 turns them on, and both go to the
	 * title; only the on branch flags the menu music to start.
	 */
	private static void drawSoundMenu() {
		canvasGraphics.setClip(1, 1, 240, 320);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(1, 1, 240, 320);
		menuFont.drawTextBlockWidth(canvasGraphics, getString(0, 20), 120, 160, 210, 3);
		showMessage(getString(0, 15), getString(0, 14));
		if (pressedInput(131072)) {
			musicOn = false;
			sfxOn = false;
			setState(18);
			return;
		}
		if (pressedInput(262144)) {
			musicOn = true;
			sfxOn = true;
			setState(18);
			musicPending = true;
		}
	}

	/**
	 * Restart question: bit 131072 unloads the stage and returns to the main menu; bit 262144
	 * restarts, restoring from the checkpoint packet.
	 */
	private static void drawConfirm() {
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 240, 320);
		menuFont.drawTextAt(canvasGraphics, getString(0, 39), 120, 106, 3);
		menuFont.drawTextBlockWidth(canvasGraphics, getString(0, 26), 120, 160, 210, 3);
		showMessage(getString(0, 15), getString(0, 14));
		if (pressedInput(131072)) {
			stopAllMusic();
			unloadAll();
			setState(2);
			return;
		}
		if (pressedInput(262144)) {
			stopAllMusic();
			startLevel(true);
		}
	}

	/**
	 * High-score list for world menuSlot: seven rows read from save offset 36 + world * 14 + row *
	 * 2, so world 1 stage 3 reads offset 56.
	 */
	private static void drawSlotList() {
		canvasGraphics.setClip(0, 0, 240, 320);
		canvasGraphics.drawImage(screenBackground, 0, 0, 0);
		sheets[2].drawEntry(canvasGraphics, 17, 0, 0, 0, 0, 0, 0);
		menuFont.drawTextAt(canvasGraphics, getString(0, 5), 120, 13, 0x11);
		menuFont.drawTextAt(canvasGraphics, getString(0, 28 + menuSlot), 120, 55, 3);
		sheets[2].drawEntry(canvasGraphics, 20, screenTicks % sheets[2].getAnimFrameCount(20), 12, 55, 0, 0, 0);
		sheets[2].drawEntry(canvasGraphics, 21, screenTicks % sheets[2].getAnimFrameCount(21), 228, 55, 0, 0, 0);
		for (int i = 0; i < 7; ++i) {
			menuFont.drawTextAt(canvasGraphics,
					new StringBuffer().append(getStringAt(2, 0)).append(" ").append(menuIndex + i + 1).toString(),
					30, 100 + i * 21, 20);
			menuFont.drawTextAt(canvasGraphics,
					new StringBuffer().append("")
							.append(readShort(saveData, 36 + menuSlot * 7 * 2 + (menuIndex + i) * 2)).toString(),
					210, 100 + i * 21, 24);
		}
		showMessage(getString(0, 17), "");
		// Up and down move the index; left and right cycle the world through 0, 1, 2.
		if (pressedInput(16388)) {
			if (menuIndex > 0) {
				--menuIndex;
				return;
			}
		} else if (pressedInput(33024)) {
			if (menuIndex < -1) {
				++menuIndex;
				return;
			}
		} else {
			if (pressedInput(8256)) {
				menuSlot = ++menuSlot % 3;
				return;
			}
			if (pressedInput(4112)) {
				--menuSlot;
				if (menuSlot < 0) {
					menuSlot = 2;
					return;
				}
			} else if (pressedInput(131072)) {
				popState();
			}
		}
	}

	/**
	 * Shows one help page at a time. The page box is centered vertically: n2 is the top line, and
	 * its height is the line count times the line height plus 31. Left and right wrap through n
	 * pages.
	 */
	private static void drawLevelList() {
		final int n = (Battle.selectedRow == 0) ? 14 : 6;
		final String string = getString(0, ((Battle.selectedRow == 0) ? 42 : 60) + menuIndex);
		canvasGraphics.setClip(0, 0, 240, 320);
		if (lastScreenId == 14) {
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(0, 0, 240, 320);
		} else {
			canvasGraphics.drawImage(screenBackground, 0, 0, 0);
		}
		sheets[2].drawEntry(canvasGraphics, 17, 0, 0, 0, 0, 0, 0);
		menuFont.drawTextAt(canvasGraphics, getString(0, 6), 120, 13, 0x11);
		final int countLines = menuFont.countLines(string, 230);
		int n2 = 160 - (countLines + 1) * menuFont.getLineHeight() / 2 + 0;
		final int n3 = countLines * menuFont.getLineHeight() + 31;
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, n2 - 5, 240, n3);
		canvasGraphics.setColor(3306690);
		canvasGraphics.fillRect(0, n2 - 7, 240, 1);
		canvasGraphics.setColor(5100522);
		canvasGraphics.fillRect(0, n2 - 6, 240, 1);
		canvasGraphics.setColor(3306690);
		canvasGraphics.fillRect(0, n2 + 13, 240, 1);
		canvasGraphics.setColor(5100522);
		canvasGraphics.fillRect(0, n2 + 14, 240, 1);
		canvasGraphics.setColor(5100522);
		canvasGraphics.fillRect(0, n2 + n3 - 6, 240, 1);
		canvasGraphics.setColor(3306690);
		canvasGraphics.fillRect(0, n2 + n3 - 5, 240, 1);
		menuFont.drawTextBlock(canvasGraphics, getString(0, Battle.selectedRow == 0 ? 40 : 41), 120, n2, 0x11);
		n2 += 22;
		menuFont.drawTextBlockWidth(canvasGraphics, string, 120, n2, 230, 0x11);
		menuFont.drawTextBlock(canvasGraphics,
				new StringBuffer().append(menuIndex + 1).append("/").append(n).toString(), 120, 306, 0x11);
		sheets[2].drawEntry(canvasGraphics, 20, screenTicks % sheets[2].getAnimFrameCount(20), 98, 308, 0, 0, 0);
		sheets[2].drawEntry(canvasGraphics, 21, screenTicks % sheets[2].getAnimFrameCount(21), 142, 308, 0, 0, 0);
		showMessage(getString(0, 17), "");
		if (pressedInput(131072)) {
			screenTicks = 0;
			popState();
			return;
		}
		if (pressedInput(4112)) {
			--menuIndex;
			if (menuIndex < 0) {
				menuIndex = n - 1;
				return;
			}
		} else if (pressedInput(8256)) {
			++menuIndex;
			if (menuIndex >= n) {
				menuIndex = 0;
			}
		}
	}

	/**
	 * The confirm keys open TitleScreen when it is available, otherwise the main menu.
	 */
	public static final void drawLicense() {
		canvasGraphics.setClip(0, 0, 240, 320);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 240, 320);
		menuFont.drawTextBlock(canvasGraphics, getString(0, 66), 120, 160, 3);
		showMessage("", getString(0, 16));
		if (pressedInput(327712)) {
			if (TitleScreen.isAvailable()) {
				setState(7);
				TitleScreen.setStatus(new StringBuffer().append(getString(0, 25)).append("...").toString(), 0);
				return;
			}
			setState(2);
		}
	}

	/**
	 * Maps the latched keys to codes 21 to 32 for TitleScreen.handleKey; a true result means
	 * TitleScreen is finished and control goes back to the menu.
	 */
	private static void drawMenuScreen() {
		int a2 = 0;
		if (pressedInput(16388)) {
			a2 = 21;
		} else if (pressedInput(33024)) {
			a2 = 32;
		} else if (pressedInput(4112)) {
			a2 = 23;
		} else if (pressedInput(8256)) {
			a2 = 24;
		} else if (pressedInput(131072)) {
			a2 = 26;
		} else if (pressedInput(327712)) {
			a2 = 25;
		}
		if (TitleScreen.handleKey(a2)) {
			if (Battle.lastScreenId == 27) {
				setState(2);
				return;
			}
			popState();
			return;
		}
		TitleScreen.paint(canvasGraphics);
	}

	/**
	 * Pause menu. It redraws only on the first tick, and any key press resets screenTicks to 0 so
	 * the next frame draws again. Key combos toggle easy mode, god mode or cheats.
	 */
	private static void drawSelect() {
		final int combo = getKeyCombo();
		if (combo == 0) {
			easyMode = !easyMode;
		} else if (combo == 1) {
			Actor.godMode = !Actor.godMode;
		} else if (combo == 2) {
			cheatsEnabled = !cheatsEnabled;
		}
		if (screenTicks == 1) {
			canvasGraphics.setClip(0, 0, 240, 320);
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(0, 0, 240, 320);
			sheets[2].drawEntry(canvasGraphics, 17, 0, 0, 0, 0, 0, 0);
			drawMenu(menuId, 120, 100);
			if (subPrompt) {
				drawPrompt(menuId);
			}
		}
		if (anyPressed()) {
			screenTicks = 0;
		}
		if (!subPrompt) {
			moveSelection(menuItems[menuId].length);
		}
		handleMenu(menuId);
	}

	/**
	 * Builds drawList ordered by animId from visible or flagged actors, skipping types 33 to 37;
	 * it adds script effects while a script runs and adds the player last. It then renders each
	 * entry with its attached target, and draws timer bars, the aim dots and the combo gauge.
	 */
	private static void drawWorld() {
		setClipRect(0, 47, 240, 273);
		drawCount = 0;
		for (int i = 0; i < actorCount; ++i) {
			Actor actor;
			if (actors[i] != null
					&& ((actor = actors[i]).isVisible() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0)
					&& actor.type != 33 && actor.type != 34 && actor.type != 35 && actor.type != 36
					&& actor.type != 37) {
				insertDrawOrdered(actor);
			}
		}
		if (isAnimating()) {
			for (int j = 0; j < effectCount; ++j) {
				Actor actor;
				if (effects[j] != null && (actor = effects[j]).isVisible() && (actor.flags & 0x80) == 0) {
					insertDrawOrdered(actor);
				}
			}
		}
		if ((playerActor.flags & 0x80) == 0) {
			insertDrawOrdered(playerActor);
		}
		for (int k = 0; k < drawCount; ++k) {
			// With finalFlag set, actors whose animId is below 0 are not rendered.
			if (!finalFlag || drawList[k].animId > -1) {
				Actor actor;
				(actor = drawList[k]).renderAndUpdate();
				if (actor.target != null && actor.target.isVisible() && (actor.target.flags & 0x80) == 0) {
					actor.target.renderAndUpdate();
				}
			}
		}
		for (int l = 0; l < drawCount; ++l) {
			Actor actor2;
			if (((actor2 = drawList[l]).type == 18 || actor2.type == 26 || actor2.type == 38
					|| actor2.type == 50 && actor2.mode2 != 0 && actor2.mode2 != 2) && actor2.canTrigger
					&& actor2.cooldown > 0) {
				drawBar2(actor2);
			}
		}
		if (secondaryActor != null && secondaryActor.state >= 32 && secondaryActor.state <= 36) {
			canvasGraphics.setColor(16777215);
			// The play area starts at screen y 47, so lowering camY by 47 turns world coordinates
			// into screen coordinates for the aim drawing; the shift is undone below.
			camY -= 47;
			canvasGraphics.drawLine(Actor.aimX - camX, Actor.aimY - camY, Actor.aimEndX - camX,
					Actor.aimEndY - camY);
			// Dots sit every 16 px along X starting 8 px from the origin, in the direction of the
			// aim end. Height is 2 * dx * cos / sin, halved with rounding away from zero, so 7
			// gives 4 and -7 gives -4.
			final int n = Actor.aimEndX - Actor.aimX > 0 ? 0 : 1;
			for (int n2 = Actor.aimX + 8 * (n != 0 ? -1 : 1); n == 0 && n2 < Actor.aimEndX
					|| n != 0 && n2 > Actor.aimEndX; n2 += 16 * (n != 0 ? -1 : 1)) {
				int n4;
				int n3;
				if ((n4 = 2 * (n2 - Actor.aimX) * cosOf(Actor.aimAngle) / sinOf(Actor.aimAngle)
						* (n != 0 ? -1 : 1)) >= 0) {
					n3 = (n4 + 1) / 2;
				} else {
					n3 = (n4 - 1) / 2;
				}
				final int n5 = Actor.aimY - n3;
				secondaryActor.animations.drawEntry(canvasGraphics, 39, Actor.aimFrame, n2 - camX, n5 - camY, 0, 0,
						0);
			}
			camY += 47;
			++Actor.aimFrame;
			if (Actor.aimFrame >= secondaryActor.animations.getAnimFrameCount(39)) {
				Actor.aimFrame = 0;
			}
		}
		if (Actor.effectTimer > 0) {
			--Actor.effectTimer;
		}
		// The combo gauge sits 22 px above the target: the midpoint with the cached enemy, the
		// partner, or the player.
		if (Actor.combo > 0 && !isAnimating()) {
			int n8;
			int n9;
			if (Actor.cachedActor != null) {
				n8 = (playerActor.posX + Actor.cachedActor.posX) / 2;
				n9 = Actor.cachedActor.bounds[1] - 22;
			} else if (playerActor.partner != null) {
				n8 = playerActor.partner.posX;
				n9 = playerActor.partner.bounds[1] - 22;
			} else {
				n8 = playerActor.posX;
				n9 = playerActor.bounds[1] - 22;
			}
			drawGauge(canvasGraphics, n8 - camX, n9 - camY, 40, Actor.combo, 0);
		}
	}

	/**
	 * Inserts after every entry with an equal or lower animId, so equal keys keep insertion order;
	 * later shifts are linear in drawCount.
	 */
	private static void insertDrawOrdered(final Actor actor) {
		int n;
		for (n = 0; n < Battle.drawCount && Battle.drawList[n].animId <= actor.animId; ++n) {
		}
		for (int i = Battle.drawCount; i > n; --i) {
			Battle.drawList[i] = Battle.drawList[i - 1];
		}
		Battle.drawList[n] = actor;
		++Battle.drawCount;
	}

	/**
	 * Keeps the current target when it is type 38, or when the player is in states 82 to 84 with a
	 * target. Otherwise it picks the nearest visible type 18 or 26 actor in front of the player
	 * within 100 px vertically. Movement then updates the player, partner and target before the
	 * other active actors.
	 */
	private static void updateTargets() {
		if ((Actor.cachedActor == null || Actor.cachedActor.type != 38) && (Actor.cachedActor == null
				|| playerActor.state != 82 && playerActor.state != 83 && playerActor.state != 84)) {
			Actor.cachedActor = null;
			for (int i = 0; i < actorCount; ++i) {
				if (actors[i] != null && (actors[i].type == 18 || actors[i].type == 26) && actors[i].isVisible()
						&& actors[i].posY < playerActor.posY + 100
						&& actors[i].posY > playerActor.posY - 100 && actors[i].isTargetInFront()) {
					if (Actor.cachedActor == null) {
						Actor.cachedActor = actors[i];
					} else {
						Actor.cachedActor.updateDistance();
						actors[i].updateDistance();
						if (actors[i].distance < Actor.cachedActor.distance) {
							Actor.cachedActor = actors[i];
						}
					}
				}
			}
		}
		playerActor.updateMovement();
		if (playerActor.partner != null) {
			playerActor.partner.updateMovement();
		}
		if (playerActor.target != null) {
			playerActor.target.updateMovement();
		}
		for (int i = 0; i < actorCount; ++i) {
			// An actor updates when it is not flagged 0x100 and either its frameTick is under 2
			// without flag 0x20 or it has flag 0x10; type 9 always updates.
			if (actors[i] != null && (actors[i].flags & 0x100) == 0
					&& (actors[i].frameTick < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)
					|| actors[i] != null && actors[i].type == 9) {
				actors[i].updateMovement();
				if (actors[i] != null && actors[i].target != null) {
					actors[i].target.updateMovement();
				}
			}
		}
	}

	/**
	 * During scripts or the HUD intro only these types keep moving, under the same activity test
	 * as updateTargets.
	 */
	private static void updateActors() {
		for (int i = 0; i < actorCount; ++i) {
			Actor actor;
			if ((actor = actors[i]) != null && (actor.flags & 0x100) == 0
					&& (actor.frameTick < 2 && (actor.flags & 0x20) == 0 || (actor.flags & 0x10) != 0)
					&& (actor.type == 15 || actor.type == 22 || actor.type == 49 || actor.type == 29
							|| actor.type == 30
							|| actor.type == 34 && actor.partner != null && actor.partner.type == 29
							|| actor.type == 14 || actor.type == 28 || actor.type == 42)) {
				actor.updateMovement();
			}
		}
	}

	/**
	 * Per frame of play: toggle the cheat flag, mark detected targets, step scripts, update
	 * actors, fast-forward a skipped script, move the camera, draw, and open the pause menu on bit
	 * 262144.
	 */
	private static void updateGame() {
		if (menuTimer == 2) {
			requestMusic(3, 1);
		}
		try {
			if (cheatsEnabled && pressedInput(2048)) {
				Actor.gameActive = !Actor.gameActive;
			}
			targetDetected = false;
			for (int i = 0; i < actorCount; ++i) {
				Actor actor;
				if ((actor = actors[i]) != null && actor.isNearPartner() && playerActor.state == 66) {
					targetDetected = true;
					// A detected actor at 0 health is set to -1.
					if (actor.health == 0) {
						actor.health = -1;
					}
				}
			}
			if (isAnimating()) {
				stepAnim();
			}
			if (!inBattle && introTicks == 0) {
				updateTargets();
				Actor.processEvents();
				Actor.updateProjectile();
				++Actor.tickCount;
			} else {
				updateActors();
			}
			// Key bit 131072 during a script sets animRestart; scripts then run until they end or
			// a text box clears the flag, all inside one frame.
			if (animRestart) {
				while (isAnimating() && animRestart) {
					stepAnim();
					updateActors();
				}
				animRestart = false;
			}
			updateCamera(Battle.FLAG_MOVE);
			drawFrame();
			if (pressedInput(262144) && !inBattle) {
				menuIndex = 0;
				setState(14);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("--Err --- ").append(ex).toString());
			ex.printStackTrace();
		}
	}

	private static void drawFrame() {
		updateTileView(camX, camY);
		drawWorld();
		Actor.drawEvents();
		// The HUD is skipped while a battle script runs, unless a redraw was requested.
		if (!isAnimating() || !inBattle || needsRedraw) {
			drawHud();
			if (menuTimer == -1 && !inBattle && screenId != 21 && screenId != 17
					&& (!isAnimating() || !inBattle)) {
				sheets[2].drawGroup(canvasGraphics, 15, 20, 318, 0, 0, 0);
			}
			needsRedraw = false;
		}
		if (isAnimating() && inBattle) {
			showMessageBox(getString(0, 19), "", false);
		}
		if (fadeAlpha > 0) {
			drawFlash();
			--fadeAlpha;
		}
	}

	/**
	 * Red border fadeAlpha pixels thick around the play area, which spans y 47 to 320.
	 */
	private static void drawFlash() {
		canvasGraphics.setClip(0, 0, 240, 320);
		canvasGraphics.setColor(16711680);
		canvasGraphics.fillRect(0, 47, 240, fadeAlpha);
		canvasGraphics.fillRect(0, 320 - fadeAlpha, 240, fadeAlpha);
		canvasGraphics.fillRect(0, 47, fadeAlpha, 273);
		canvasGraphics.fillRect(240 - fadeAlpha, 47, fadeAlpha, 273);
	}

	public static final void addStat(final int n) {
		++statCounters[n];
	}

	public static final void clearStats() {
		for (int i = 0; i < 5; ++i) {
			statCounters[i] = 0;
		}
	}

	/**
	 * On tick 1 it scores and saves. World 0 with 10 kills, 3 bonus items and 200 s gives 200 +
	 * 500 + 150 + 100 = 950. It stores the best score, bonus totals, level and rank, advances the
	 * stage and unlocks the next world after stage 7. The rows then appear every 10 ticks.
	 */
	private static void drawResult() {
		if (Battle.screenTicks == 1) {
			unloadAll();
			final int n = scoreBase[currentWorld] + statCounters[0] * scorePerKill[currentWorld]
					+ statCounters[3] * scorePerKill[currentWorld];
			final int n2 = statCounters[2] / 1000;
			int n3 = 0;
			if (n2 < 180) {
				n3 = timeBonusUnder3[currentWorld];
			} else if (n2 < 300) {
				n3 = timeBonusUnder5[currentWorld];
			} else if (n2 < 600) {
				n3 = timeBonusUnder10[currentWorld];
			}
			final int n5 = n + n3;
			// Only a higher score overwrites the stored best.
			if (n5 > readShort(saveData, 36 + currentWorld * 7 * 2 + currentStage * 2)) {
				writeShort(saveData, 36 + currentWorld * 7 * 2 + currentStage * 2, (short) n5);
			}
			writeShort(saveData, 78 + currentStage * 2, (short) Actor.bonusCount);
			int n6;
			if ((n6 = statCounters[3]) > readShort(saveData, 92 + currentWorld * 7 * 2 + currentStage * 2)) {
				writeShort(saveData, 92 + currentWorld * 7 * 2 + currentStage * 2, (short) n6);
			}
			writeByte(saveData, 12 + currentWorld, (byte) unitLevel);
			writeByte(saveData, 15 + currentWorld * 7 + currentStage, (byte) unitRank);
			++currentStage;
			writeByte(saveData, 3, currentWorld);
			writeByte(saveData, 9 + currentWorld, currentStage);
			// Byte 6 + world keeps the highest stage ever reached, so replaying an earlier stage
			// does not lower it.
			if (readByte(saveData, 6 + currentWorld) < currentStage) {
				writeByte(saveData, 6 + currentWorld, currentStage);
			}
			// Finishing world 0 sets save byte 4 and world 1 sets byte 5; handleMenu checks these
			// before opening worlds 1 and 2.
			if (currentStage >= 7) {
				if (currentWorld == 0) {
					writeByte(saveData, 4, 1);
				} else if (currentWorld == 1) {
					writeByte(saveData, 5, 1);
				}
			}
			saveRecord(true);
		}
		// The first frame only builds the backdrop and starts the result music.
		if (screenBackground == null) {
			loadCard(0);
			requestMusic(2, 1);
			return;
		}
		canvasGraphics.drawImage(screenBackground, 0, 0, 0);
		sheets[2].drawEntry(canvasGraphics, 17, 0, 0, 0, 0, 0, 0);
		menuFont.currentPalette = 0;
		for (int i = 0; i < 4; ++i) {
			if (screenTicks > 10 * i) {
				menuFont.drawTextAt(canvasGraphics, getString(0, 67 + i), 30, 100 + 20 * i, 6);
			}
		}
		int n7 = scoreBase[currentWorld];
		final int kills = statCounters[0];
		if (screenTicks > 0) {
			menuFont.drawTextAt(canvasGraphics, new StringBuffer().append("").append(kills).toString(), 210, 100,
					10);
			n7 += kills * scorePerKill[currentWorld];
		}
		if (screenTicks > 10) {
			final int retries = statCounters[1];
			menuFont.drawTextAt(canvasGraphics, new StringBuffer().append("").append(retries).toString(), 210, 120,
					10);
		}
		if (screenTicks > 20) {
			final int bonus = statCounters[3];
			menuFont.drawTextAt(canvasGraphics,
					new StringBuffer().append("").append(bonus).append("/").append(Actor.bonusCount).toString(),
					210, 140, 10);
			n7 += bonus * scorePerKill[currentWorld];
		}
		if (screenTicks > 30) {
			final int n8 = statCounters[2] / 1000;
			int n9 = 0;
			if (n8 < 180) {
				n9 = timeBonusUnder3[currentWorld];
			} else if (n8 < 300) {
				n9 = timeBonusUnder5[currentWorld];
			} else if (n8 < 600) {
				n9 = timeBonusUnder10[currentWorld];
			}
			// Formats minutes, an apostrophe and two-digit seconds, so 125 s shows as 2'05".
			String s3 = new StringBuffer().append(n8 / 60).append("'").toString();
			int n10;
			if ((n10 = n8 % 60) < 0) {
				n10 = -n10;
			}
			if (n10 < 10) {
				s3 = new StringBuffer().append(s3).append("0").toString();
			}
			menuFont.drawTextAt(canvasGraphics, new StringBuffer().append(s3).append(n10).append("\"").toString(),
					211, 160, 10);
			n7 += n9;
		}
		menuFont.drawTextAt(canvasGraphics, getString(0, 72), 30, 220, 6);
		menuFont.drawTextAt(canvasGraphics, new StringBuffer().append("").append(n7).toString(), 210, 220, 10);
		if (currentStage >= 7) {
			showMessage(getString(0, 73), "");
		} else {
			showMessage(getString(0, 73), getString(0, 16));
		}
		// Bit 262144 goes on to the next stage's briefing unless the world is finished; bit 131072
		// returns to the main menu.
		if (pressedInput(262144)) {
			if (currentStage < 7) {
				stopAllMusic();
				setState(20);
			}
		} else if (pressedInput(131072)) {
			stopAllMusic();
			menuIndex = 0;
			setState(2);
		}
	}

	/**
	 * Red width is n * 120 / n2, so tick 25 of 50 fills 60 px and prints 50%; the percentage is
	 * omitted on the splash screen. n2 must not be 0.
	 */
	static final void drawLoadingBar(final int n, final int n2) {
		canvasGraphics.setClip(60, 265, 120, 55);
		canvasGraphics.setColor(4737096);
		canvasGraphics.fillRect(60, 265, 120, 2);
		if (n > 0) {
			canvasGraphics.setColor(16711680);
			canvasGraphics.fillRect(60, 265, n * 120 / n2, 2);
		}
		if (screenId != 1) {
			menuFont.drawTextAt(canvasGraphics,
					new StringBuffer().append("").append(n * 100 / n2).append("%").toString(), 120, 275, 0x11);
		}
	}

	/**
	 * Stage title and stage text, then the bar for the first 71 ticks, then a blinking prompt.
	 */
	private static void drawIntro() {
		canvasGraphics.setClip(0, 0, 240, 320);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 240, 320);
		menuFont.drawTextAt(canvasGraphics,
				new StringBuffer().append(getString(0, 10)).append(" ").append(Battle.currentStage + 1).toString(),
				120, 106, 0x11);
		menuFont.drawTextBlock(canvasGraphics, getString(2, 0 + Battle.currentStage), 120, 160, 0x11);
		if (Battle.screenTicks <= 71) {
			drawLoadingBar(Battle.screenTicks, 71);
			return;
		}
		if (Battle.screenTicks % 10 < 5) {
			menuFont.drawTextAt(canvasGraphics, getString(0, 9), 120, 265, 0x11);
		}
	}

	/**
	 * checkLoadStep runs one load step per tick. Once it returns true, key mask 65568 starts play;
	 * zeroing the packet's first short marks that no checkpoint exists, so startLevel(true) starts
	 * over.
	 */
	private static void updateIntro() {
		drawIntro();
		if (checkLoadStep(Battle.screenTicks) && pressedInput(65568)) {
			writeShort(Actor.packetBuffer, 0, (short) 0);
			resetPlayerBar();
			resetView();
			createHud();
			setState(8);
			needsRedraw = true;
		}
		System.gc();
	}

	/**
	 * Main menu. Key combos toggle easy mode and god mode; the stage list (menu 2) uses
	 * unlockedCount as its length.
	 */
	private static void drawOptions() {
		final int combo = getKeyCombo();
		if (combo == 0) {
			easyMode = !easyMode;
		} else if (combo == 1) {
			Actor.godMode = !Actor.godMode;
		}
		canvasGraphics.setClip(0, 0, 240, 320);
		if (screenBackground == null) {
			loadCard(0);
		}
		canvasGraphics.drawImage(screenBackground, 0, 0, 0);
		sheets[2].drawEntry(canvasGraphics, 17, 0, 0, 0, 0, 0, 0);
		drawMenu(menuId, 120, 100);
		if (subPrompt) {
			drawPrompt(menuId);
		} else {
			moveSelection((menuId == 2) ? unlockedCount : menuItems[menuId].length);
		}
		if (musicPending) {
			musicPending = false;
			requestMusic(0, 1);
		}
		handleMenu(menuId);
	}

	public static final void pushState() {
		++stackTop;
		stackScreen[stackTop] = screenId;
		stackMenu[stackTop] = menuId;
		stackIndex[stackTop] = menuIndex;
		menuIndex = 0;
	}

	/**
	 * Reopening the stage list refreshes unlockedCount from the save, unless all 7 stages are
	 * already open.
	 */
	public static final void popState() {
		screenId = stackScreen[stackTop];
		menuId = stackMenu[stackTop];
		menuIndex = stackIndex[stackTop];
		--stackTop;
		if (menuId == 2 && unlockedCount < 7) {
			unlockedCount = readByte(saveData, 6 + currentWorld) + 1;
		}
	}

	public static final void resetStack() {
		stackTop = -1;
	}

	/**
	 * Three modes: with the prompt open, bit 131072 cancels and bit 262144 confirms the
	 * highlighted item; otherwise bit 131072 goes back and mask 327712 selects. needsRedraw is set
	 * after any call.
	 */
	private static void handleMenu(final int n) {
		if (subPrompt) {
			if (pressedInput(131072)) {
				subPrompt = false;
				Battle.screenTicks = 0;
			} else if (pressedInput(262144)) {
				subPrompt = false;
				// Confirmed items: 8 quits, since screen 11 ends the run loop; 12 restarts the
				// stage from its start; 0 unloads and returns to the main menu; 77 wipes the save;
				// 28 to 30 start the world over.
				if (menuItems[n][menuIndex] == 8) {
					stopAllMusic();
					Battle.screenId = 11;
				} else if (menuItems[n][menuIndex] == 12) {
					startLevel(false);
				} else if (menuItems[n][menuIndex] == 0) {
					unloadAll();
					setState(2);
				} else if (menuItems[n][menuIndex] == 77) {
					resetSave();
				} else if (menuItems[n][menuIndex] == 28 || menuItems[n][menuIndex] == 29
						|| menuItems[n][menuIndex] == 30) {
					// Clears the world's progress, level, ranks and best bonus counts, but keeps
					// the high scores at offset 36 and the bonus totals at 78.
					pushState();
					writeByte(Battle.saveData, 6 + Battle.currentWorld, 0);
					writeByte(Battle.saveData, 9 + Battle.currentWorld, 0);
					writeByte(Battle.saveData, 12 + Battle.currentWorld, 0);
					for (int i = 0; i < 7; ++i) {
						writeByte(Battle.saveData, 15 + Battle.currentWorld * 7 + i, 0);
						writeShort(Battle.saveData, 92 + Battle.currentWorld * 7 * 2 + i * 2, (short) 0);
					}
					saveRecord(true);
					enterLevel(0);
				}
			}
		} else if (pressedInput(131072)) {
			// Back pops menus 2, 4, 5, 6 and 7, resumes play from the pause menu (1), and does
			// nothing on menus 0 and 3.
			if (n != 2 && n != 7 && n != 5 && n != 6 && n != 4) {
				if (n == 1) {
					setState(8);
				}
			} else {
				popState();
				if (n != 5 && n != 4) {
					if (n == 6) {
						writeByte(saveData, 2, (soundEnabled ? 0 : 1));
						saveRecord(true);
					}
				} else {
					// Leaving the options saves the sound flag and chooses the main menu variant
					// by whether a continue point exists.
					writeByte(saveData, 2, (soundEnabled ? 0 : 1));
					saveRecord(true);
					if (readByte(saveData, 9 + readByte(saveData, 3)) != 0
							&& readByte(saveData, 9 + readByte(saveData, 3)) < 7) {
						menuId = 3;
					} else {
						menuId = 0;
						if (n == 4) {
							menuIndex = 0;
						}
					}
					if (n == 5) {
						requestMusic(0, 1);
					}
				}
			}
		} else if (pressedInput(327712)) {
			if (n == 2) {
				// The index is copied before pushState, which zeroes menuIndex.
				final int selected = Battle.menuIndex;
				clearInput();
				pushState();
				enterLevel(selected);
				return;
			}
			switch (menuItems[n][menuIndex]) {
			case 0:
				subPrompt = true;
				break;
			case 1:
				pushState();
				menuIndex = 0;
				menuId = 4;
				stageSelectMode = false;
				break;
			case 2:
				pushState();
				currentWorld = readByte(saveData, 3);
				enterLevel(readByte(saveData, 9 + currentWorld));
				break;
			case 3:
				pushState();
				menuIndex = 0;
				menuId = 4;
				stageSelectMode = true;
				break;
			case 4:
				pushState();
				menuIndex = 0;
				menuId = ((screenId == 14) ? 6 : 5);
				break;
			case 5:
				pushState();
				setState(4);
				menuIndex = 0;
				menuSlot = 0;
				break;
			case 6:
				pushState();
				menuIndex = 0;
				menuId = 7;
				break;
			case 7:
				pushState();
				setState(6);
				break;
			case 8:
				subPrompt = true;
				break;
			case 11:
				setState(8);
				break;
			case 12:
				subPrompt = true;
				break;
			// Flips both switches. Turning off stops music, and turning on plays sound 8 as
			// feedback.
			case 23:
				sfxOn = !sfxOn;
				musicOn = !musicOn;
				Battle.screenTicks = 0;
				if (!sfxOn) {
					stopAllMusic();
					currentTrack = -1;
					break;
				}
				playSound(8);
				break;
			case 27:
			case 85:
			case 86:
				if (TitleScreen.isAvailable()) {
					setFlag(0);
					pushState();
					setState(7);
					TitleScreen.setStatus(new StringBuffer().append(getString(0, 25)).append("...").toString(), 0);
				}
				break;
			case 28:
			case 29:
			case 30:
				currentWorld = menuIndex;
				// Worlds 1 and 2 stay locked until save bytes 4 and 5 are set.
				if (currentWorld == 1 && readByte(saveData, 4) == 0) {
					return;
				}
				if (currentWorld == 2 && readByte(saveData, 5) == 0) {
					return;
				}
				// In stage-select mode the list gets the highest stage reached plus one, capped at
				// 7; having reached stage 3 shows 4 entries.
				if (stageSelectMode) {
					if (easyMode) {
						unlockedCount = 7;
					} else {
						unlockedCount = readByte(saveData, 6 + currentWorld) + 1;
						if (unlockedCount > 7) {
							unlockedCount = 7;
						}
					}
					pushState();
					menuIndex = 0;
					menuId = 2;
					break;
				}
				// A world with progress asks before wiping it.
				if (readByte(saveData, 6 + currentWorld) > 0) {
					subPrompt = true;
					break;
				}
				pushState();
				enterLevel(0);
				break;
			case 40:
			case 41:
				selectedRow = menuIndex;
				pushState();
				setState(5);
				menuIndex = 0;
				break;
			case 77:
				subPrompt = true;
				break;
			case 82:
				soundEnabled = !soundEnabled;
				Battle.screenTicks = 0;
				break;
			default:
				break;
			}
		}
		needsRedraw = true;
	}

	/**
	 * Clears the backdrop, sets the stage and shows its briefing (20), which leads on to loading
	 * (9).
	 */
	static final void enterLevel(final int n) {
		screenBackground = null;
		overlayImage = null;
		currentStage = n;
		stopAllMusic();
		setState(20);
	}

	/**
	 * Runs on the first paint only, because it moves straight to the splash screen. It sizes the
	 * sheet table, sets up TitleScreen and picks item 85 or 86 by its mode.
	 */
	private static void initGame() throws Exception {
		sheets = new AnimationSet[42];
		TitleScreen.init(GloftPOPZ.instance, GloftPOPZ.gameCanvas, 240, 320);
		if (TitleScreen.getMode() == 0) {
			menuItems[0][2] = 85;
			menuItems[3][3] = 85;
		} else if (TitleScreen.getMode() == 1) {
			menuItems[0][2] = 86;
			menuItems[3][3] = 86;
		}
		setState(1);
	}

	/**
	 * Four HUD actors on the UI sheet, with type -100; the shop actor is rebuilt with them.
	 */
	private static void createHud() {
		hudPanel = null;
		hudPanel = new Actor();
		hudPanel.type = -100;
		hudPanel.animations = sheets[2];
		hudPanel.setState(7);
		hudPanel.posX = 0;
		hudPanel.posY = 0;
		hudIcon = null;
		hudIcon = new Actor();
		hudIcon.type = -100;
		hudIcon.animations = sheets[2];
		hudIcon.setState(8);
		hudIcon.posX = 96;
		hudIcon.posY = 80;
		hudBar = null;
		hudBar = new Actor();
		hudBar.type = -100;
		hudBar.animations = sheets[2];
		hudBar.setState(14);
		hudBar.posX = 273;
		hudBar.posY = 278;
		hudBadge = null;
		hudBadge = new Actor();
		hudBadge.type = -100;
		hudBadge.animations = sheets[2];
		hudBadge.setState(13);
		hudBadge.posX = 176;
		hudBadge.posY = 259;
		createShopActor();
		needsRedraw = true;
	}

	private static void drawBanner() {
		if (toastText != null && toastFrames != 0) {
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(0, 280, 240, 40);
			menuFont.drawTextBlock(canvasGraphics, toastText, 120, 282, 0x11);
			if (toastFrames > 0) {
				--toastFrames;
			}
			if (toastFrames == 0) {
				toastText = null;
			}
			needsRedraw = true;
		}
	}

	/**
	 * When neither the intro nor a redraw is pending, only the vehicle bar animates. Otherwise the
	 * 47 px top strip is repainted, the intro slide is run, and the bar of the active mode is
	 * drawn.
	 */
	private static void drawHud() {
		if (introTicks <= 0 && !needsRedraw) {
			if (Actor.inVehicle) {
				hudBar.draw(0, 0);
				hudBar.tickAnimation();
			}
			return;
		}
		int n = 0;
		canvasGraphics.setClip(0, 0, 240, 47);
		canvasGraphics.setColor(741499);
		canvasGraphics.fillRect(0, 5, 240, 17);
		canvasGraphics.setColor(741499);
		canvasGraphics.fillRect(0, 0, 240, 5);
		canvasGraphics.fillRect(0, 22, 240, 25);
		canvasGraphics.setClip(0, 0, 240, 320);
		boolean b;
		if (introTicks > 0) {
			if (introTicks == 27) {
				introX = 300;
			}
			if (introTicks != 7) {
				--introTicks;
			}
			if (Actor.inVehicle) {
				hudIcon.setState(9);
				if (introTicks > 7) {
					hudBar.posX -= 4;
				}
			} else {
				hudIcon.setState(8);
				if (introTicks > 7) {
					hudBar.posX += 4;
				}
			}
			drawBox(0, 80, 240, 48);
			if (introTicks > 20 || introTicks < 7) {
				introX -= 30;
			}
			menuFont.drawTextAt(canvasGraphics, getString(0, Actor.inVehicle ? 74 : 75), introX, 98, 0x11);
			if (introTicks <= 20 && introTicks >= 7 && screenTicks % 4 != 0) {
				menuFont.currentPalette = 0;
				menuFont.layoutTextDefault(canvasGraphics, getString(0, 33), 120, 270, 240, 0, 0, 0x11, 0);
				menuFont.currentPalette = 0;
			}
			if (introTicks == 17) {
				if (Actor.inVehicle) {
					hudPanel.setState(12);
				} else {
					hudPanel.setState(7);
				}
			}
			// n slides the panel: ticks 27 to 18 move it from 0 up to -45, and ticks 17 to 8 bring
			// it back from -50 to -5, so tick 22 and tick 12 both give -25.
			if (introTicks > 17) {
				n = (introTicks - 27) * 5;
			} else if (introTicks > 7) {
				n = (introTicks - 7) * -5;
			} else {
				n = 0;
			}
			if (introTicks < 22 && pressedInput(65568)) {
				if (introTicks >= 6) {
					introTicks = 6;
				}
				if (Actor.inVehicle) {
					hudBar.posX = 197;
					hudBar.posY = 278;
					hudPanel.setState(12);
				} else {
					hudPanel.setState(7);
				}
			}
			// Before tick 17 the bar of the previous mode is shown, because the panel has not
			// swapped yet.
			if (introTicks >= 17) {
				b = !Actor.inVehicle;
			} else {
				b = Actor.inVehicle;
			}
		} else {
			b = Actor.inVehicle;
			if (Actor.inVehicle) {
				hudBar.posX = 197;
				hudBar.posY = 278;
			} else {
				hudBar.posX = 273;
				hudBar.posY = 278;
			}
		}
		hudPanel.posY += n;
		hudPanel.draw(0, 0);
		hudPanel.tickAnimation();
		hudPanel.posY -= n;
		hudBar.draw(0, 0);
		hudBar.tickAnimation();
		if (b) {
			needsRedraw = false;
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(45, 20 + n, 71, 4);
			// Cooldown scaled to 71 px out of 150, with at least 1 px while positive; cooldown 75
			// gives 35 px.
			final int n2 = (secondaryActor.cooldown <= 0) ? 0
					: ((secondaryActor.cooldown * 71 / 150 == 0) ? 1 : (secondaryActor.cooldown * 71 / 150));
			canvasGraphics.setColor(15289387);
			canvasGraphics.fillRect(45, 20 + n, n2, 1);
			canvasGraphics.setColor(16751710);
			canvasGraphics.fillRect(45, 20 + n + 1, n2, 1);
			canvasGraphics.setColor(9188641);
			canvasGraphics.fillRect(45, 20 + n + 2, n2, 1);
			canvasGraphics.setColor(14896935);
			canvasGraphics.fillRect(45, 20 + n + 3, n2, 1);
		} else {
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(48, 21 + n, Battle.maxBarWidth, 4);
			// During growth the bar is drawn from cooldown + 12 - barFlashFrames, scaled by
			// barRange over maxBarWidth.
			if (barFlashFrames > 0) {
				canvasGraphics.setColor(15289387);
				canvasGraphics.fillRect(48, 21 + n,
						(playerActor.cooldown + 12 - barFlashFrames) * barRange / maxBarWidth, 1);
				canvasGraphics.setColor(16751710);
				canvasGraphics.fillRect(48, 21 + n + 1,
						(playerActor.cooldown + 12 - barFlashFrames) * barRange / maxBarWidth, 1);
				canvasGraphics.setColor(9188641);
				canvasGraphics.fillRect(48, 21 + n + 2,
						(playerActor.cooldown + 12 - barFlashFrames) * barRange / maxBarWidth, 1);
				canvasGraphics.setColor(14896935);
				canvasGraphics.fillRect(48, 21 + n + 3,
						(playerActor.cooldown + 12 - barFlashFrames) * barRange / maxBarWidth, 1);
				--barFlashFrames;
			} else if (barDrain > 0) {
				canvasGraphics.setColor(15289387);
				canvasGraphics.fillRect(48, 21 + n, (playerActor.cooldown - barDrain) * 140 / 93, 1);
				canvasGraphics.setColor(16751710);
				canvasGraphics.fillRect(48, 21 + n + 1, (playerActor.cooldown - barDrain) * 140 / 93, 1);
				canvasGraphics.setColor(9188641);
				canvasGraphics.fillRect(48, 21 + n + 2, (playerActor.cooldown - barDrain) * 140 / 93, 1);
				canvasGraphics.setColor(14896935);
				canvasGraphics.fillRect(48, 21 + n + 3, (playerActor.cooldown - barDrain) * 140 / 93, 1);
				--barDrain;
			} else {
				if (playerActor.frameCounter <= 0 && barFlashFrames <= 0 && barDrain <= 0) {
					needsRedraw = false;
				}
				// Normal bar: cooldown * barRange / maxBarWidth, with at least 1 px while
				// positive; 30 of 57 at range 57 gives 30 px.
				final int n2 = (playerActor.cooldown <= 0) ? 0
						: ((playerActor.cooldown * Battle.barRange / Battle.maxBarWidth == 0) ? 1
								: (playerActor.cooldown * Battle.barRange / Battle.maxBarWidth));
				canvasGraphics.setColor(15289387);
				canvasGraphics.fillRect(48, 21 + n, n2, 1);
				canvasGraphics.setColor(16751710);
				canvasGraphics.fillRect(48, 21 + n + 1, n2, 1);
				canvasGraphics.setColor(9188641);
				canvasGraphics.fillRect(48, 21 + n + 2, n2, 1);
				canvasGraphics.setColor(14896935);
				canvasGraphics.fillRect(48, 21 + n + 3, n2, 1);
			}
		}
		drawBanner();
		canvasGraphics.setClip(0, 0, 240, 320);
		menuFont.drawTextAt(canvasGraphics, new StringBuffer().append("").append(statCounters[3]).toString(), 209,
				25 + n, 20);
		if (hudFlash) {
			hudFlash = false;
			needsRedraw = false;
		}
	}

	private static void createShopActor() {
		shopActor = new Actor();
		shopActor.animations = getSheet(6);
	}

	/**
	 * Drives the shop actor's animation states. States 0 to 2 lead to 6 + shopStep; states 6 to 8
	 * lead to 3 + shopStep, or at step 3 grow the bar and enter step 88, where three beams feed
	 * the bar each frame until it is refilled. States 3 to 5 return to play.
	 */
	private static void drawShop() {
		shopActor.posX = 120 + camX;
		shopActor.posY = 160 + camY;
		shopActor.renderAndUpdate();
		switch (shopActor.state) {
		case 0:
		case 1:
		case 2:
			if (shopActor.checkFinished()) {
				shopActor.setState(6 + shopStep);
				++shopStep;
				return;
			}
			break;
		case 3:
		case 4:
		case 5:
			if (shopActor.checkFinished()) {
				setState(8);
			}
			break;
		case 6:
		case 7:
		case 8:
			if (shopActor.checkFinished()) {
				if (shopStep == 3) {
					// Growth stops once the bar exceeds 93, so it tops out at 105 px.
					if (maxBarWidth <= 93) {
						maxBarWidth += 12;
						barFlashFrames = 12;
					}
					shopStep = 88;
					return;
				}
				if (shopStep == 88) {
					needsRedraw = true;
					canvasGraphics.setColor(16305415);
					canvasGraphics.drawLine(shopActor.bounds[0] - camX, shopActor.bounds[1] - camY,
							46 + (playerActor.cooldown + 12 - barFlashFrames) * barRange / maxBarWidth, 23);
					canvasGraphics.setColor(15963916);
					canvasGraphics.drawLine(shopActor.bounds[0] - 1 - camX, shopActor.bounds[1] - camY,
							45 + (playerActor.cooldown + 12 - barFlashFrames) * barRange / maxBarWidth, 23);
					canvasGraphics.drawLine(shopActor.bounds[0] + 1 - camX, shopActor.bounds[1] - camY,
							47 + (playerActor.cooldown + 12 - barFlashFrames) * barRange / maxBarWidth, 23);
					if (barFlashFrames <= 0) {
						playerActor.cooldown = maxBarWidth;
						shopStep = 0;
						return;
					}
					++barRange;
					return;
				}
				shopActor.setState(3 + shopStep);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Timer bars: type 18 gets a 30x3 bar above the actor, types 38 and 50 a 200x5 bar at a fixed
	 * HUD height. The fill is cooldown * width / limit, green above half and blinking below. With
	 * a limit of 600 and cooldown 150 it fills 50 px and blinks.
	 */
	private static void drawBar2(final Actor actor) {
		int n = 0;
		int n3 = 0;
		int n4 = 0;
		int n5 = 0;
		int n6 = 0;
		if (actor.type == 18) {
			n3 = 30;
			n4 = 3;
			n = actor.posX - camX - 15;
			n5 = Actor.STAGE_TIME_A[Battle.currentWorld];
			n6 = actor.posY - 50 - camY;
		} else {
			if (actor.type == 26) {
				return;
			}
			if (actor.type == 38) {
				n3 = 200;
				n4 = 5;
				n = 20;
				if (actor.mode2 == 0) {
					n5 = Actor.STAGE_TIME_B[Battle.currentWorld];
				} else {
					n5 = Actor.STAGE_TIME_C[Battle.currentWorld];
				}
				n6 = 295;
			} else if (actor.type == 50) {
				n3 = 200;
				n4 = 5;
				n = 20;
				n5 = Actor.LIFE_TIME[Battle.currentWorld];
				n6 = 248;
			}
		}
		canvasGraphics.setColor(16777215);
		canvasGraphics.drawRect(n, n6, n3 + 1, n4);
		final int n7 = actor.cooldown * n3 / n5;
		if (actor.cooldown > (n5 >> 1)) {
			canvasGraphics.setColor(65280);
		} else {
			canvasGraphics.setColor((screenTicks / 4 % 2 == 0) ? 8978312 : 16746632);
		}
		canvasGraphics.fillRect(n + 1, n6 + 1, n7, n4 - 1);
	}

	/**
	 * Step 0 opens /11 and loads both layer sheets, step 1 closes the archive and forces a full
	 * tile redraw, and step 2 builds the layer images with their palettes; step 3 only collects
	 * garbage.
	 */
	private static void loadStage(final int n) throws Exception {
		if (n == 0) {
			openResource("/11");
			sheetCache[0] = loadSheet(sprIndexTable[currentStage * 3 + 0]);
			sheetCache[1] = loadSheet(sprIndexTable[currentStage * 3 + 1]);
		} else if (n == 1) {
			offscreenDirty = true;
			closeResource();
		} else if (n == 2) {
			final byte currentPalette = sprFrameTable[currentStage * 3 + 0];
			sheetCache[0].currentPalette = currentPalette;
			sheetCache[0].buildImages(currentPalette, 0, -1, -1);
			sheetCache[0].clearSheetBuffers();
			final byte currentPalette2 = sprFrameTable[currentStage * 3 + 1];
			sheetCache[1].currentPalette = currentPalette2;
			sheetCache[1].buildImages(currentPalette2, 0, -1, -1);
			sheetCache[1].clearSheetBuffers();
		}
		System.gc();
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * 11x13 tiles: one column and one row more than the 240x273 view needs, so partly visible
	 * tiles fit.
	 */
	private static void createOffscreen() {
		if (offscreenImage == null) {
			offscreenImage = Image.createImage(264, 312);
		}
		if (offscreenGraphics == null) {
			offscreenGraphics = offscreenImage.getGraphics();
		}
		offscreenDirty = true;
	}

	// redraws only the tile columns and rows that scrolled into the wrapping offscreen buffer
	private static void updateTileView(final int n, int n2) {
		// Makes the division round down for a negative y: camY -5 becomes -29, giving row -1. The
		// adjustment is undone before blitting.
		if (n2 < 0) {
			n2 -= 24;
		}
		int startX;
		int drawStartX = startX = n / 24;
		int endX;
		int drawEndX = endX = (n + 240 - 1) / 24;
		int startY = n2 / 24;
		final int endY = (n2 + 273 - 1) / 24;
		if (n2 < 0) {
			n2 += 24;
		}
		if (startX < 0) {
			startX = 0;
			drawStartX = 0;
		} else if (startX > tileCols - 1) {
			drawStartX = startX = tileCols - 1;
		}
		if (startY < 0) {
			startY = 0;
		} else if (startY > tileRowCount - 1) {
			startY = tileRowCount - 1;
		}
		// Draws only columns newly exposed at one side; moving from columns 10..19 to 11..20 draws
		// column 20 alone. A jump with no overlap redraws everything.
		if (!offscreenDirty && (startX != bufTileX || endX != bufTileXEnd)) {
			if (endX >= bufTileX && startX <= bufTileXEnd) {
				if (startX < bufTileX) {
					drawStartX = bufTileX;
					drawTiles(startX, startY, bufTileX - 1, endY);
				} else if (endX > bufTileXEnd) {
					drawEndX = bufTileXEnd;
					drawTiles(bufTileXEnd + 1, startY, endX, endY);
				}
			} else {
				offscreenDirty = true;
			}
		}
		if (!offscreenDirty && (startY != bufTileY || endY != bufTileYEnd)) {
			if (endY >= bufTileY && startY <= bufTileYEnd) {
				if (startY < bufTileY) {
					drawTiles(drawStartX, startY, drawEndX, bufTileY - 1);
				} else if (endY > bufTileYEnd) {
					drawTiles(drawStartX, bufTileYEnd + 1, drawEndX, endY);
				}
			} else {
				offscreenDirty = true;
			}
		}
		if (offscreenDirty) {
			offscreenDirty = false;
			drawTiles(startX, startY, endX, endY);
		}
		bufTileX = startX;
		bufTileY = startY;
		bufTileXEnd = endX;
		bufTileYEnd = endY;
		blitTiles(n, n2);
	}

	/**
	 * Tile (j, i) always lands in buffer cell (j % 11, i % 13), so the buffer behaves as a torus
	 * and unchanged tiles never move.
	 */
	private static void drawTiles(final int n, final int n2, final int n3, final int n4) {
		offscreenGraphics.setClip(0, 0, 264, 312);
		for (int i = n2; i <= n4; ++i) {
			final int row = i % 13;
			for (int j = n; j <= n3; ++j) {
				final int col = j % 11;
				drawTileCell(offscreenGraphics, col * 24, row * 24, j + i * Battle.tileCols);
			}
		}
	}

	/**
	 * Maps the view origin into buffer coordinates; where the view crosses a buffer edge it is
	 * drawn in two or four pieces. camX 250 gives 14 px from buffer x 250 then 226 px from buffer
	 * x 0. Screen rows begin at y 47.
	 */
	private static void blitTiles(final int n, int n2) {
		if (n2 < 0) {
			n2 = n2 % 312 + 312;
		}
		final int n5 = n % 264;
		final int n6 = n2 % 312;
		final int n7 = (n + 240) % 264;
		final int n8 = (n2 + 273) % 312;
		if (n7 > n5) {
			if (n8 > n6) {
				blitRegion(n5, n6, 240, 273, 0, 47);
				return;
			}
			blitRegion(n5, n6, 240, 273 - n8, 0, 47);
			blitRegion(n5, 0, 240, n8, 0, 320 - n8);
			return;
		}
		if (n8 > n6) {
			blitRegion(n5, n6, 240 - n7, 273, 0, 47);
			blitRegion(0, n6, n7, 273, 240 - n7, 47);
			return;
		}
		blitRegion(n5, n6, 240 - n7, 273 - n8, 0, 47);
		blitRegion(n5, 0, 240 - n7, n8, 0, 320 - n8);
		blitRegion(0, n6, n7, 273 - n8, 240 - n7, 47);
		blitRegion(0, 0, n7, n8, 240 - n7, 320 - n8);
	}

	private static void blitRegion(final int n, final int n2, final int n3, final int n4, final int n5,
			final int n6) {
		// Clips to the destination and offsets the image so buffer point (n, n2) lands at (n5,
		// n6).
		setClipRect(n5, n6, n3, n4);
		canvasGraphics.drawImage(offscreenImage, n5 - n, n6 - n2, 0);
	}

	private static void drawTileCell(final Graphics graphics, final int n, final int n2, final int n3) {
		// Layer 1 is drawn first and layer 0 over it. Flip bits are two per cell, four cells per
		// byte, with the first cell in the top bits: cell 6 reads byte 1 shifted right by 2.
		for (int i = 1; i >= 0; --i) {
			if (n3 < 0 || n3 >= Battle.tileRows[i].length) {
				return;
			}
			if ((Battle.tileRows[i][n3] & 0xFF) != 0xFF) {
				int n4 = 0;
				final int n5 = Battle.tileRows[i][n3] & 0xFF;
				final int n6 = Battle.tileFlags[i][n3 >> 2] & 0xFF;
				final int n7;
				if ((n7 = (n6 >> ((3 - (n3 & 0x3)) << 1)) & 0x3) != 0) {
					if ((n7 & 0x1) != 0) {
						n4 = 1;
					}
					if ((n7 & 0x2) != 0) {
						n4 |= 2;
					}
				}
				Battle.sheetCache[i].drawCellImage(graphics, n5, n, n2, n4);
			}
		}
	}

	/**
	 * Reuses a freed slot first and drops the actor once the table is full. saveSlot -98 means no
	 * save record, which removeActor checks.
	 */
	public static final void addActor(final Actor actor) {
		actor.saveSlot = -98;
		if (freeCount > 0) {
			actors[freeSlots[--freeCount]] = actor;
			return;
		}
		if (actorCount >= maxActors) {
			return;
		}
		actors[actorCount++] = actor;
	}

	/**
	 * Marks the record so restarts skip it, resets the actor and frees its slot; actorCount is not
	 * reduced.
	 */
	public static final void removeActor(final Actor actor) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] == actor) {
				if (actor.saveSlot != -98) {
					actorSaveFlags[actor.saveSlot] = -99;
				}
				actors[i].reset();
				actors[i] = null;
				freeSlots[freeCount++] = i;
				return;
			}
		}
	}

	/**
	 * Checks the player first, then level actors in slot order, returning the first with a
	 * matching typeId.
	 */
	public static final Actor findActor(final int n) {
		if (playerActor != null && playerActor.typeId == n) {
			return playerActor;
		}
		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] != null && actors[i].typeId == n) {
				return actors[i];
			}
		}
		return null;
	}

	public static final void addEffect(final Actor actor) {
		if (effectCount >= maxEffects) {
			return;
		}
		effects[effectCount++] = actor;
	}

	public static final void clearEffects() {
		for (int i = 0; i < effectCount; ++i) {
			effects[i] = null;
		}
		effectCount = 0;
	}

	public static final Actor findEffect(final int n) {
		for (int i = 0; i < effectCount; ++i) {
			if (effects[i] != null && effects[i].typeId == n) {
				return effects[i];
			}
		}
		return null;
	}

	/**
	 * Record layout: state at +0, stepCount at +1, posX at +2, posY at +4, mode at +6 and flags at
	 * +10, all little-endian. Positions are stored as 16-bit values.
	 */
	public static final void saveActor(final Actor actor, final int n) {
		actorSaveBuf[n * 14] = (byte) actor.state;
		actorSaveBuf[n * 14 + 1] = (byte) actor.stepCount;
		writeShort(actorSaveBuf, n * 14 + 2, (short) actor.posX);
		writeShort(actorSaveBuf, n * 14 + 4, (short) actor.posY);
		writeInt(actorSaveBuf, n * 14 + 6, actor.mode);
		writeInt(actorSaveBuf, n * 14 + 10, actor.flags);
	}

	public static final void loadActor(final Actor actor, final int n) {
		actor.state = actorSaveBuf[n * 14];
		actor.stepCount = actorSaveBuf[n * 14 + 1];
		actor.posX = readShort(actorSaveBuf, n * 14 + 2);
		actor.posY = readShort(actorSaveBuf, n * 14 + 4);
		actor.mode = readInt3(actorSaveBuf, n * 14 + 6);
		actor.flags = readInt3(actorSaveBuf, n * 14 + 10);
	}

	/**
	 * Parses levelData into actors. Event records go to Actor.queueEvent, and each other record
	 * becomes an actor with a save slot. On a restart (b true) saved records are restored, unit
	 * level and rank come from the checkpoint packet when present, and records marked -99 are
	 * skipped. Type 0 becomes the player and the first type 2 the secondary actor.
	 */
	private static void loadLevel(final boolean b) {
		Actor.lastKey = 0;
		if (b && readShort(Actor.packetBuffer, 0) != 0) {
			unitLevel = readByte(Actor.packetBuffer, 14);
			unitRank = readByte(Actor.packetBuffer, 15);
		} else {
			unitLevel = readByte(saveData, 12 + currentWorld);
			unitRank = readByte(saveData, 15 + currentWorld * 7 + currentStage);
		}
		final short[] array = new short[20];
		int n = 0;
		Actor.resetState();
		Actor.levelCount = 0;
		if (!b) {
			Actor.initEventQueue();
			for (int i = 0; i < maxActors; ++i) {
				actorSaveFlags[i] = 0;
			}
			savedActorIdx = -1;
			savedActorIdx2 = -1;
		}
		int extra = 0;
		Actor.bonusCount = 0;
		while (n < levelData.length) {
			final byte b3 = levelData[n++];
			for (int j = 0; j < b3; ++j) {
				// Low byte unsigned plus high byte signed, so bytes 0x34, 0xFF give -204.
				array[j] = (short) ((levelData[n++] & 0xFF) + (levelData[n++] << 8));
			}
			if (Actor.queueEvent(array, b)) {
				continue;
			}
			Actor actor;
			if ((actor = new Actor(array)).type != 0) {
				actor.saveSlot = extra++;
				if (b && actor.type != 49) {
					if (actorSaveBuf[(extra - 1) * 14] == -99) {
						continue;
					}
					loadActor(actor, extra - 1);
					if (actor.type == 30) {
						actor.mode = 0;
					}
				} else {
					// A type 49 record whose saved mode is nonzero comes back with mode 1 and flag
					// 0x10.
					if (actor.type == 49 && b && readInt3(actorSaveBuf, (extra - 1) * 14 + 6) != 0) {
						actor.mode = 1;
						actor.flags |= 0x10;
					}
					saveActor(actor, extra - 1);
				}
			}
			if (actor.type == 0) {
				if (playerActor == null) {
					playerActor = actor;
				}
				continue;
			}
			if (actor.type == 2 && secondaryActor == null) {
				secondaryActor = actor;
			}
			addActor(actor);
			// addActor resets saveSlot to -98, so it is set again here; actorCount - 1 points at
			// the new actor only while the free list is empty.
			actors[actorCount - 1].saveSlot = extra - 1;
		}
	}

	/**
	 * Also rolls back tile edits from a focus actor and drops the player, secondary and focus
	 * references.
	 */
	public static final void clearActors() {
		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] != null) {
				actors[i].reset();
				actors[i] = null;
			}
		}
		actorCount = 0;
		freeCount = 0;
		playerActor = null;
		secondaryActor = null;
		focusActor = null;
		toastText = null;
		undoTileChanges();
	}

	private static void initMenu() throws Exception {
		openResource("/1");
		menuFont = loadSheet(0);
		menuFont.beginCache(1);
		AnimationSet.initCache(1, 30);
		closeResource();
	}

	/**
	 * Chunk 0 of the stage archive is the level records and chunk 10 the cutscene scripts.
	 */
	private static void loadResourceSet(final int n) throws Exception {
		openResource(Battle.resourceNames[n]);
		final byte[] chunk = readChunk(0);
		final byte[] chunk2 = readChunk(10);
		closeResource();
		levelData = chunk;
		parseAnim(chunk2);
	}

	/**
	 * Uses each record's first short as an index into Actor.STATE_MAP to flag which sheets the
	 * level needs.
	 */
	private static void markLoaded() {
		for (int i = 0; i < 42; ++i) {
			Battle.sheetLoaded[i] = 0;
		}
		final short[] array = new short[20];
		int n = 0;
		while (n < levelData.length) {
			final byte b2 = levelData[n++];
			for (int j = 0; j < b2; ++j) {
				array[j] = (short) ((levelData[n++] & 0xFF) + (levelData[n++] << 8));
			}
			if (array[0] < Actor.STATE_MAP.length && Actor.STATE_MAP[array[0]] != -1) {
				Battle.sheetLoaded[Actor.STATE_MAP[array[0]]] = 1;
			}
		}
	}

	public static final void disposeSheets() {
		for (int i = 0; i < Battle.sheetIndexes.length; ++i) {
			if (Battle.sheets[Battle.sheetIndexes[i]] != null) {
				Battle.sheets[Battle.sheetIndexes[i]].clearSheetBuffers();
				Battle.sheets[Battle.sheetIndexes[i]] = null;
			}
		}
		for (int j = 0; j < AnimationSet.cacheImages.length; ++j) {
			for (int k = 0; k < AnimationSet.cacheImages[j].length; ++k) {
				AnimationSet.cacheImages[j][k] = null;
			}
		}
		System.gc();
	}

	// one loading step per frame; returns true once everything is loaded
	private static boolean checkLoadStep(final int n) {
		// Tick 1 loads strings, 2 the buffer, 3 the tile map, 4 to 7 the layer sheets, and 8 the
		// records and scripts. Tick 9 opens /2, ticks 10 to 51 load one flagged sheet each, and
		// ticks 55 to 64 load and prebuild fixed sheets. Tick 70 builds the actors, and 71 onward
		// returns true; other ticks only collect garbage.
		System.gc();
		try {
			if (n == 1) {
				strings[1] = null;
				openResource("/10");
				loadStream(3);
				loadStream(4 + currentStage);
				closeResource();
			} else if (n == 2) {
				createOffscreen();
			} else if (n == 3) {
				loadTileMap(currentStage);
			} else if (n < 8) {
				loadStage(n - 4);
			} else if (n == 8) {
				loadResourceSet(currentStage);
			} else if (n == 9) {
				openResource("/2");
				markLoaded();
			} else if (n < 52) {
				final int n2;
				if ((n2 = n - 10) != -1 && Battle.sheetLoaded[n2] == 1) {
					sheets[n2] = loadSheet(n2);
					// Sheets 0, 6 and 7 skip the image cache.
					if (n2 != 0 && n2 != 6 && n2 != 7) {
						sheets[n2].beginCache(0);
					}
				}
			} else if (n == 55) {
				sheets[6] = loadSheet(6);
			} else if (n == 58) {
				sheets[12] = loadSheet(12);
			} else if (n == 59) {
				closeResource();
				AnimationSet.initCache(0, 60);
			} else if (n == 62) {
				if (sheets[0] != null) {
					sheets[0].buildImages(0, 0, -1, -1);
					sheets[0].clearSheetBuffers();
				}
			} else if (n == 63) {
				if (sheets[40] != null && (Battle.currentStage == 5 || Battle.currentStage == 6)) {
					sheets[40].buildImages(0, 0, -1, -1);
					sheets[40].clearSheetBuffers();
				}
				if (sheets[33] != null && Battle.currentStage == 1) {
					sheets[33].buildImages(0, 0, -1, -1);
					sheets[33].clearSheetBuffers();
				}
			} else if (n == 64) {
				sheets[12].buildImages(0, 0, -1, -1);
				sheets[12].clearSheetBuffers();
			} else if (n == 70) {
				loadLevel(false);
				closeResource();
			} else if (n >= 71) {
				return true;
			}
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Drops every stage resource and resets camera and Actor globals, keeping only the UI sheet in
	 * slot 2 and string groups 0 to 3.
	 */
	private static void unloadAll() {
		clearActors();
		levelData = null;
		extraActor = null;
		Actor.resetState();
		clearAnim();
		collectGarbage();
		clearTileMap();
		Actor.cachedActor = null;
		focusActor = null;
		camForceY = 0;
		camForceX = 0;
		camMinX = 0;
		camMaxX = 0;
		camMinY = 0;
		camMaxY = 0;
		Actor.boundsEnabled = false;
		Actor.lives = 0;
		Actor.minY = 0;
		Actor.coins = 0;
		Actor.lastTargetX = 0;
		sheetCache[0] = null;
		sheetCache[1] = null;
		for (int i = 0; i < AnimationSet.cacheImages[2].length; ++i) {
			AnimationSet.cacheImages[2][i] = null;
		}
		for (int j = 0; j < AnimationSet.cacheImages[1].length; ++j) {
			AnimationSet.cacheImages[1][j] = null;
		}
		if (hudPanel != null) {
			hudPanel.animations = null;
			hudPanel = null;
		}
		if (extraActor != null) {
			extraActor.animations = null;
			extraActor = null;
		}
		for (int k = 0; k < 42; ++k) {
			if (sheets[k] != null && k != 2) {
				sheets[k] = null;
			}
		}
		camVelX = 0;
		camVelY = 0;
		for (int l = 0; l < maxActors; ++l) {
			if (drawList[l] != null) {
				drawList[l].animations = null;
				drawList[l] = null;
			}
		}
		for (int n2 = 4; n2 < 11; ++n2) {
			unloadStream(n2);
		}
		if (cameraTarget != null) {
			cameraTarget.animations = null;
		}
		cameraTarget = null;
		shopActor = null;
		Actor.inVehicle = false;
		introTicks = 0;
		partnerActor = null;
		AnimationSet.freeCache(0);
		System.gc();
	}

	/**
	 * Starts the current stage. With b true it restores position, facing and counters from the
	 * checkpoint packet when one exists and counts a retry; otherwise it clears the stats and the
	 * checkpoint marker. It then resets the HUD and camera and enters play.
	 */
	private static void startLevel(final boolean b) {
		Actor.blinded = false;
		Actor.inVehicle = false;
		Actor.bounced = false;
		stopAllMusic();
		clearActors();
		loadLevel(b);
		if (b) {
			// Packet layout: marker at 0, position at 2 and 4, facing at 6, kills at 8, bonus at
			// 10 and whole seconds at 12.
			if (readShort(Actor.packetBuffer, 0) != 0) {
				playerActor.posX = readShort(Actor.packetBuffer, 2);
				playerActor.posY = readShort(Actor.packetBuffer, 4);
				playerActor.runLoop();
				playerActor.setState(0);
				playerActor.facingLeft = (readShort(Actor.packetBuffer, 6) == 1);
				statCounters[0] = readShort(Actor.packetBuffer, 8);
				statCounters[3] = readShort(Actor.packetBuffer, 10);
				statCounters[2] = readShort(Actor.packetBuffer, 12) * 1000;
			} else {
				clearStats();
			}
			addStat(1);
		} else {
			clearStats();
			writeShort(Actor.packetBuffer, 0, (short) 0);
		}
		resetPlayerBar();
		if (b) {
			menuTimer = -1;
		}
		Actor.boundsEnabled = false;
		Actor.lives = 0;
		Actor.minY = 0;
		Actor.coins = 0;
		Actor.lastTargetX = 0;
		camMinX = 0;
		camMaxX = 0;
		camMinY = 0;
		camMaxY = 0;
		resetAnim();
		resetView();
		createHud();
		fadeAlpha = 0;
		shakeFrames = 0;
		Actor.cachedActor = null;
		focusActor = null;
		camForceY = 0;
		camForceX = 0;
		introTicks = 0;
		partnerActor = null;
		setState(8);
	}

	/**
	 * Unit level 5 gives a bar of 57 + 12 = 69 and shopStep 2. Setting menuTimer to 0 starts the
	 * short input lock and the music request.
	 */
	static final void resetPlayerBar() {
		maxBarWidth = (byte) (57 + 12 * (unitLevel / 3));
		Battle.barRange = Battle.maxBarWidth;
		shopStep = unitLevel % 3;
		playerActor.cooldown = Battle.maxBarWidth;
		barFlashFrames = 0;
		barDrain = 0;
		menuTimer = 0;
		Actor.alertShown = false;
		Actor.lastActor = null;
		Actor.bounced = false;
		Actor.blinded = false;
	}

	/**
	 * Returns chunk n and reads the width and height shorts at the start of chunk n + 1 into
	 * mapWidth and mapHeight.
	 */
	private static byte[] openLevelBytes(final int n) throws Exception {
		final byte[] chunk = readChunk(n);
		loadChunkStart(n + 1);
		mapWidth = readShort2();
		mapHeight = readShort2();
		return chunk;
	}

	private static byte[] readBytesRaw(final int n) throws Exception {
		return readChunk(n);
	}

	/**
	 * Chunks 1, 4 and 7 hold the logic map and both drawable layers with their sizes, and chunks 6
	 * and 9 the flip bits. Cells of -1 in the logic map become 0, and the undo stack starts empty.
	 */
	private static void loadTileMap(final int n) throws Exception {
		openResource(Battle.resourceNames[n]);
		tileMap = openLevelBytes(1);
		tileRows[0] = openLevelBytes(4);
		tileFlags[0] = readBytesRaw(6);
		tileRows[1] = openLevelBytes(7);
		tileFlags[1] = readBytesRaw(9);
		worldWidth = mapWidth * 24;
		tileCols = mapWidth;
		tileRowCount = mapHeight;
		worldHeight = mapHeight * 24;
		closeResource();
		for (int i = 0; i < tileMap.length; ++i) {
			if (tileMap[i] == -1) {
				tileMap[i] = 0;
			}
		}
		undoTop = -1;
	}

	private static void clearTileMap() {
		tileRows[0] = null;
		tileRows[1] = null;
		tileFlags[0] = null;
		tileFlags[1] = null;
		tileMap = null;
	}

	/**
	 * Any cell outside the map, above, below or to the sides, reads as 20, the same value setFocus
	 * writes for walls.
	 */
	public static final int getTile(final int n, final int n2) {
		if (n >= 0 && n < mapWidth && n2 < mapHeight) {
			if (n2 < 0) {
				return 20;
			}
			return tileMap[n + n2 * mapWidth];
		}
		return 20;
	}

	/**
	 * The table holds 256 little-endian ints from chunk 0.
	 */
	private static void loadSinTable() throws Exception {
		openResource("/12");
		loadChunkStart(0);
		Battle.sinTable = new int[256];
		for (int i = 0; i < 256; ++i) {
			Battle.sinTable[i] = readInt2();
		}
		closeResource();
	}

	/**
	 * Degrees to table index: 90 gives 90 * 256 / 360 = 64; negative angles are raised by 360
	 * first.
	 */
	public static final int sinOf(int n) {
		while (n < 0) {
			n += 360;
		}
		return Battle.sinTable[n % 360 * 256 / 360];
	}

	public static final int cosOf(final int n) {
		return sinOf(90 - n);
	}

	/**
	 * Returns a value from n up to but not including n2, so (3, 7) gives 3 to 6; equal bounds
	 * return n2.
	 */
	public static final int randomRange(final int n, final int n2) {
		if (n2 != n) {
			int n3;
			if ((n3 = Battle.rng.nextInt()) < 0) {
				n3 *= -1;
			}
			return n + n3 % (n2 - n);
		}
		return n2;
	}

	/**
	 * Approximates the length of vector (n, n2) without a square root: (30, 40) gives 70 - 15 - 7
	 * + 3 = 51, against an exact 50.
	 */
	public static final int maxOf(int n, int n2) {
		if (n == 0 && n2 == 0) {
			return 0;
		}
		if (n < 0) {
			n = -n;
		}
		if (n2 < 0) {
			n2 = -n2;
		}
		final int n3 = (n > n2) ? n2 : n;
		return n + n2 - (n3 >> 1) - (n3 >> 2) + (n3 >> 3);
	}

	static final AnimationSet loadSheet(final int n) throws Exception {
		final AnimationSet set = new AnimationSet();
		set.loadSheet(readChunk(n), 0);
		return set;
	}

	public static final AnimationSet getSheet(final int n) {
		return Battle.sheets[n];
	}

	private static void loadStream(final int n) throws Exception {
		parseStrings(n, readChunk(n));
	}

	private static void unloadStream(final int n) {
		releaseStrings(n);
	}

	/**
	 * Format: a 4-byte little-endian count, then count 2-byte lengths, then the string bodies in
	 * the encoding readUTF reads. Any failure leaves the group as far as it got, without an error.
	 */
	static final void parseStrings(final int n, final byte[] data) {
		if (data == null) {
			return;
		}
		try {
			InputStream in = new ByteArrayInputStream(data);
			final DataInputStream din = new DataInputStream(in);
			DataInputStream utfIn = null;
			int count;
			final short[] lengths = new short[count = din.read() & 0xFF | (din.read() & 0xFF) << 8
					| ((din.read() & 0xFF) << 16 | (din.read() & 0xFF) << 24)];
			for (int i = 0; i < count; ++i) {
				lengths[i] = (short) (din.read() & 0xFF | (din.read() & 0xFF) << 8);
			}
			strings[n] = new String[count];
			for (int i = 0; i < count; ++i) {
				short len;
				final byte[] raw = new byte[len = lengths[i]];
				final byte[] utf = new byte[len + 2];
				din.read(raw, 0, len);
				// prefix the length so readUTF can decode it
				utf[0] = (byte) (raw.length >> 8);
				utf[1] = (byte) raw.length;
				System.arraycopy(raw, 0, utf, 2, raw.length);
				in = new ByteArrayInputStream(utf);
				utfIn = new DataInputStream(in);
				strings[n][i] = utfIn.readUTF();
			}
			din.close();
			in.close();
			if (utfIn != null) {
				utfIn.close();
			}
		} catch (Exception ex) {
		}
	}

	static final void releaseStrings(final int n) {
		strings[n] = null;
	}

	/**
	 * No bounds check: the group must be loaded.
	 */
	static final String getString(final int n, final int n2) {
		return Battle.strings[n][n2];
	}

	/**
	 * Writers store little-endian and return the offset after the value.
	 */
	static final int writeByte(final byte[] array, int n, final int n2) {
		array[n++] = (byte) n2;
		return n;
	}

	static final int writeShort(final byte[] array, int n, final short n2) {
		array[n++] = (byte) (n2 & 0xFF);
		array[n++] = (byte) (n2 >>> 8 & 0xFF);
		return n;
	}

	static final int writeInt(final byte[] array, int n, final int n2) {
		array[n++] = (byte) (n2 & 0xFF);
		array[n++] = (byte) (n2 >>> 8 & 0xFF);
		array[n++] = (byte) (n2 >>> 16 & 0xFF);
		array[n++] = (byte) (n2 >>> 24 & 0xFF);
		return n;
	}

	static final byte readByte(final byte[] array, final int n) {
		return array[n];
	}

	/**
	 * Readers decode little-endian, and readShort sign-extends its result.
	 */
	static final short readShort(final byte[] array, int n) {
		return (short) (array[n++] & 0xFF | (array[n] & 0xFF) << 8);
	}

	static final int readInt3(final byte[] array, int n) {
		return array[n++] & 0xFF | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24;
	}

	/**
	 * Reopening the archive already open does nothing. The header gives the total chunk count, the
	 * number of parts and the first chunk id of each part, followed by part 0's offset table.
	 */
	static final void openResource(final String s) throws Exception {
		if (Battle.resourceBase != null && s.compareTo(Battle.resourceBase) == 0) {
			return;
		}
		if (Battle.resStream != null) {
			closeResource();
		}
		Battle.resourceBase = s;
		Battle.resStream = openCompressed(Battle.resourceBase);
		Battle.chunkCount = (short) readShort2();
		Battle.chunkTotal = (short) readShort2();
		Battle.chunkStarts = new short[Battle.chunkTotal];
		for (int i = 0; i < Battle.chunkTotal; ++i) {
			Battle.chunkStarts[i] = (short) readShort2();
		}
		Battle.chunkIndex = 0;
		readHeader();
	}

	/**
	 * Reads one offset more than the part has chunks, so the end of the last chunk is known: with
	 * starts {0, 20} and 30 chunks, part 1 has 10 chunks and 11 offsets.
	 */
	private static void readHeader() throws Exception {
		int entries;
		if (Battle.chunkIndex == Battle.chunkTotal - 1) {
			entries = Battle.chunkCount - Battle.chunkStarts[Battle.chunkIndex];
		} else {
			entries = Battle.chunkStarts[Battle.chunkIndex + 1] - Battle.chunkStarts[Battle.chunkIndex];
		}
		Battle.chunkOffsets = new int[entries + 1];
		for (int i = 0; i < entries + 1; ++i) {
			Battle.chunkOffsets[i] = readInt2();
		}
	}

	/**
	 * resourceBase is kept so loadChunkStart and skipTo can reopen the same archive later.
	 */
	static final void closeResource() throws Exception {
		if (Battle.resStream != null) {
			Battle.resStream.close();
			Battle.resStream = null;
		}
		Battle.streamPos = 0;
		System.gc();
	}

	/**
	 * Finds the last part whose first chunk id is at most n and switches to that part's file,
	 * named with a dot and the part number, reloading its offsets. It seeks to the chunk and skips
	 * one leading byte. With offsets 100 and 150 the result is 49.
	 */
	static final int loadChunkStart(final int n) throws Exception {
		int part;
		for (part = Battle.chunkTotal - 1; part >= 0 && Battle.chunkStarts[part] > n; --part) {
		}
		if (Battle.chunkIndex != part) {
			Battle.chunkIndex = part;
			closeResource();
			if (Battle.chunkIndex == 0) {
				Battle.resStream = openCompressed(Battle.resourceBase);
				readShort2();
				readShort2();
				for (int i = 0; i < Battle.chunkTotal; ++i) {
					readShort2();
				}
			} else {
				Battle.resStream = openCompressed(new StringBuffer().append(Battle.resourceBase).append(".")
						.append(Battle.chunkIndex).toString());
			}
			readHeader();
		} else if (Battle.resStream == null) {
			if (Battle.chunkIndex == 0) {
				Battle.resStream = openCompressed(Battle.resourceBase);
			} else {
				Battle.resStream = openCompressed(new StringBuffer().append(Battle.resourceBase).append(".")
						.append(Battle.chunkIndex).toString());
			}
		}
		final int n2 = n - Battle.chunkStarts[Battle.chunkIndex];
		final int n3 = Battle.chunkOffsets[n2];
		final int n4 = Battle.chunkOffsets[n2 + 1] - Battle.chunkOffsets[n2] - 1;
		skipTo(n3);
		readUnsignedByte();
		return n4;
	}

	static final byte[] readChunk(final int n) throws Exception {
		int length;
		if ((length = loadChunkStart(n)) < 0) {
			return null;
		}
		final byte[] array = new byte[length];
		readFully(array, 0, array.length);
		return array;
	}

	/**
	 * Streams only move forward, so seeking backwards reopens and decompresses the part again;
	 * chunks are cheapest read in ascending order.
	 */
	static final void skipTo(final int n) throws Exception {
		if (Battle.streamPos == n) {
			return;
		}
		int n2 = n;
		if (Battle.streamPos > n) {
			closeResource();
			if (Battle.chunkIndex == 0) {
				Battle.resStream = openCompressed(Battle.resourceBase);
			} else {
				Battle.resStream = openCompressed(new StringBuffer().append(Battle.resourceBase).append(".")
						.append(Battle.chunkIndex).toString());
			}
		} else {
			n2 -= streamPos;
		}
		skipBytes(n2);
	}

	/**
	 * Reads and discards through a 256-byte scratch buffer.
	 */
	static final void skipBytes(int n) throws Exception {
		if (n == 0) {
			return;
		}
		if (Battle.skipBuf == null) {
			Battle.skipBuf = new byte[256];
		}
		while (n > 256) {
			readFully(Battle.skipBuf, 0, 256);
			n -= 256;
		}
		if (n > 0) {
			readFully(Battle.skipBuf, 0, n);
		}
	}

	static final int readUnsignedByte() throws Exception {
		// End of stream returns -1 and is not counted in streamPos.
		int read;
		if ((read = Battle.resStream.read()) >= 0) {
			++Battle.streamPos;
		}
		return read;
	}

	static final int readShort2() throws Exception {
		return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8;
	}

	static final int readInt2() throws Exception {
		return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8
				| ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
	}

	/**
	 * Loops until len bytes have arrived, because a single read may return fewer.
	 */
	static final int readFully(final byte[] b, int off, final int len) throws Exception {
		int remaining = len;
		while (remaining > 0) {
			final int read = Battle.resStream.read(b, off, remaining);
			remaining -= read;
			off += read;
		}
		Battle.streamPos += len;
		return len;
	}

	private static String getStringAt(final int n, final int n2) {
		return getString(0, menuItems[n][n2]);
	}

	/**
	 * Rows sit 21 px apart starting at y n3. The stage list shows a completed stage's bonus
	 * percentage, so 3 of 4 gives 75%. Locked worlds use palette 1 with a hint line. The
	 * TitleScreen entry is hidden when unavailable, otherwise it scrolls in a 120 px band,
	 * blinking a marker while save flag 0 is clear.
	 */
	private static void drawMenu(final int n, final int n2, final int n3) {
		menuFont.currentPalette = 0;
		if (menuTitleIds[n] != -1) {
			menuFont.drawTextAt(Battle.canvasGraphics, getString(0, menuTitleIds[n]), 120, 13, 0x11);
		}
		if (n == 2) {
			for (int i = 0; i < unlockedCount; ++i) {
				final int n5 = n2;
				if (Battle.menuIndex == i) {
					int n4 = 0;
					if (Battle.menuIndex < readByte(Battle.saveData, 6 + Battle.currentWorld)
							&& readShort(Battle.saveData, 78 + Battle.menuIndex * 2) > 0) {
						n4 = readShort(Battle.saveData, 92 + Battle.currentWorld * 7 * 2 + Battle.menuIndex * 2)
								* 100 / readShort(Battle.saveData, 78 + Battle.menuIndex * 2);
					}
					if (n4 >= 0) {
						menuFont.drawTextAt(Battle.canvasGraphics,
								new StringBuffer().append(n4).append("%").toString(), 120, 285, 6);
						sheets[2].drawEntry(Battle.canvasGraphics, 10, 0, 105, 282, 0, 0, 0);
					}
					drawHighlight(n3, i);
				}
				final String s3 = new StringBuffer().append(getStringAt(n, 0)).append(" ").append(i + 1).toString();
				menuFont.drawTextAt(canvasGraphics, s3, n5, 21 * i + n3, 3);
			}
		} else {
			// n7 counts visible rows for placement and n8 the visual index for the highlight, so a
			// hidden item leaves no gap.
			int n7 = 0;
			int n8 = -1;
			for (int j = 0; j < menuItems[n].length; ++j) {
				++n8;
				if (n != 0 && n != 3 || TitleScreen.isAvailable()
						|| menuItems[n][j] != 27 && menuItems[n][j] != 85 && menuItems[n][j] != 86) {
					final int xPos = n2;
					if (menuIndex == j) {
						drawHighlight(n3, n8);
					}
					final String s4 = getStringAt(n, j);
					if (n != 0 && n != 3 || !TitleScreen.isAvailable()
							|| menuItems[n][j] != 27 && menuItems[n][j] != 85 && menuItems[n][j] != 86) {
						menuFont.currentPalette = 0;
						if (n == 4) {
							if (j > 0 && readByte(saveData, 4 + j - 1) == 0) {
								menuFont.currentPalette = 1;
							} else {
								menuFont.currentPalette = 0;
							}
						} else {
							menuFont.currentPalette = 0;
						}
					} else {
						menuFont.currentPalette = 2;
						if (testFlag(0) && Battle.screenTicks % 10 < 5) {
							sheets[2].drawGroup(Battle.canvasGraphics, 8, 200, 21 * n7 + n3 - AnimationSet.textHeight / 2,
									0, 0, 0);
						}
					}
					if (n != 0 && n != 3 || !TitleScreen.isAvailable()
							|| menuItems[n][j] != 27 && menuItems[n][j] != 85 && menuItems[n][j] != 86) {
						if (menuItems[n][j] == 82) {
							menuFont.drawTextAt(canvasGraphics,
									new StringBuffer().append(s4).append(": ")
											.append(soundEnabled ? getString(0, 21) : getString(0, 22)).toString(),
									xPos, 21 * n7 + n3, 3);
						} else if (menuItems[n][j] == 23) {
							menuFont.drawTextAt(canvasGraphics,
									new StringBuffer().append(s4).append(": ")
											.append(sfxOn ? getString(0, 21) : getString(0, 22)).toString(),
									xPos, 21 * n7 + n3, 3);
						} else {
							menuFont.drawTextAt(canvasGraphics, s4, xPos, 21 * n7 + n3, 3);
						}
					} else {
						if (menuIndex == j) {
							menuFont.currentPalette = 0;
						} else {
							menuFont.currentPalette = 2;
						}
						canvasGraphics.setClip(60, 0, 120, 320);
						menuFont.drawTextAt(canvasGraphics, s4, briefingScroll--, 21 * n7 + n3, 3);
						canvasGraphics.setClip(0, 0, 240, 320);
						if (briefingScroll <= 0) {
							briefingScroll = 240;
						}
						menuFont.currentPalette = 0;
					}
					++n7;
				} else {
					--n8;
				}
			}
		}
		if (n == 4 && menuIndex > 0 && readByte(saveData, 4 + menuIndex - 1) == 0) {
			menuFont.currentPalette = 0;
			menuFont.drawTextBlockWidth(canvasGraphics, getString(0, 31 + menuIndex - 1), 120, 250, 230, 3);
		}
		if (subPrompt) {
			return;
		}
		if (n == 4) {
			if (menuIndex == 0) {
				showMessage(getString(0, 17), getString(0, 83));
			} else {
				showMessage(getString(0, 17), (readByte(saveData, 4 + menuIndex - 1) == 0) ? "" : getString(0, 83));
			}
		} else if (n == 2) {
			showMessage(getString(0, 17), getString(0, 83));
		} else if (n == 5 || n == 6) {
			if (menuIndex < 2) {
				showMessage(getString(0, 17), getString(0, 18));
			} else {
				showMessage(getString(0, 17), getString(0, 83));
			}
		} else {
			showMessage((n == 1 || n == 7 || n == 5 || n == 6) ? getString(0, 17) : "", getString(0, 83));
		}
	}

	/**
	 * Up adds n - 1 modulo n, so index 0 of 8 wraps to 7; menus 2 and 4 stop at either end
	 * instead. A hidden TitleScreen item is skipped by repeating the move once.
	 */
	private static void moveSelection(final int n) {
		if (n <= 0) {
			return;
		}
		if (pressedInput(16388)) {
			if ((menuId == 2 || menuId == 4) && menuIndex <= 0) {
				return;
			}
			menuIndex += n - 1;
			menuIndex %= n;
			if ((menuId == 0 || menuId == 3) && !TitleScreen.isAvailable()
					&& (menuItems[menuId][menuIndex] == 27 || menuItems[menuId][menuIndex] == 85
							|| menuItems[menuId][menuIndex] == 86)) {
				menuIndex += n - 1;
				menuIndex %= n;
			}
		} else if (pressedInput(33024)) {
			if ((menuId != 2 || menuIndex < unlockedCount - 1)
					&& (menuId != 4 || menuIndex < Battle.menuItems[4].length - 1)) {
				++menuIndex;
				menuIndex %= n;
				if ((menuId == 0 || menuId == 3) && !TitleScreen.isAvailable()
						&& (menuItems[menuId][menuIndex] == 27 || menuItems[menuId][menuIndex] == 85
								|| menuItems[menuId][menuIndex] == 86)) {
					++menuIndex;
					menuIndex %= n;
				}
			}
		}
	}

	/**
	 * An 18 px band starting 8 px above the row centre: row 2 from base 100 starts at y 134.
	 */
	private static void drawHighlight(final int n, final int n2) {
		canvasGraphics.setColor(3306690);
		canvasGraphics.fillRect(0, n + 21 * n2 - 9 - -1, 240, 18);
	}

	/**
	 * Layout: a script count byte; per script an id short, a track count byte and two skipped
	 * bytes. Per track: a type byte, one more byte, an id short for types 2 and 3, and a keyframe
	 * count short. Each keyframe is a frame short, an op count byte and the ops. This pass only
	 * measures each track so it can copy it with its start offset appended.
	 */
	public static final void parseAnim(final byte[] array) {
		if (array == null) {
			return;
		}
		int n = 0;
		++n;
		final short count = (short) array[0];
		Battle.animScripts = new byte[count][][];
		Battle.animIds = new short[count];
		Battle.animOffsets = new int[count][];
		for (int i = 0; i < count; ++i) {
			Battle.animIds[i] = (short) ((array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8));
			n += 2;
			final byte trackCount = array[n++];
			n += 2;
			Battle.animScripts[i] = new byte[trackCount][];
			Battle.animOffsets[i] = new int[trackCount];
			for (int j = 0; j < trackCount; ++j) {
				final int n2 = n;
				final byte b2 = array[n++];
				++n;
				switch (b2) {
				case 2:
					n += 2;
					break;
				case 3:
					n += 2;
					break;
				default:
					break;
				}
				final short n4 = (short) ((array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8));
				n += 2;
				final int n3 = n;
				for (int k = 0; k < n4; ++k) {
					n += 2;
					final byte b4 = array[n++];
					for (int l = 0; l < b4; ++l) {
						byte b5;
						if ((b5 = array[n++]) >= 100) {
							n += opSize(b5);
						} else {
							switch (b5) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								n += 2;
								n += 2;
								break;
							case 22:
								n += 2;
								break;
							case 23:
							case 24:
							case 43:
							case 44:
								n += 4;
								break;
							case 25:
								n += 2;
								break;
							case 32:
							case 42:
								++n;
								break;
							case 34:
							case 35:
							case 36:
								// Ops 34 to 36 carry an actor id plus one to three shorts, and ops
								// 37 to 39 only the shorts; op 35 therefore takes 2 + 4 = 6 bytes.
								n += ((b5 - 34) % 3 + 1 << 1) + 2;
								break;
							case 37:
							case 38:
							case 39:
								n += (b5 - 34) % 3 + 1 << 1;
								break;
							default:
								break;
							}
						}
					}
				}
				final int n5 = n - n2;
				Battle.animScripts[i][j] = new byte[n5 + 2];
				Battle.animOffsets[i][j] = n3 - n2;
				System.arraycopy(array, n2, Battle.animScripts[i][j], 0, n5);
				// the start offset is stored at the end so the track can be rewound
				Battle.animScripts[i][j][n5] = (byte) (Battle.animOffsets[i][j] & 0xFF);
				Battle.animScripts[i][j][n5 + 1] = (byte) (Battle.animOffsets[i][j] >> 8 & 0xFF);
			}
		}
		Battle.animRemain = new short[count];
		resetAnim();
	}

	/**
	 * Marks every script idle and rewinds each track from its two trailing bytes.
	 */
	public static final void resetAnim() {
		Battle.animPaused = false;
		Battle.animTarget = -1;
		if (Battle.animRemain != null) {
			for (int i = 0; i < Battle.animRemain.length; ++i) {
				Battle.animRemain[i] = -1;
			}
		}
		if (Battle.animIds != null) {
			for (int j = 0; j < Battle.animIds.length; ++j) {
				final byte[][] array = Battle.animScripts[j];
				for (int n = 0; n < array.length; ++n) {
					final byte[] array2 = array[n];
					Battle.animOffsets[j][n] = (array2[array2.length - 2] & 0xFF)
							+ (array2[array2.length - 1] << 8 & 0xFF);
				}
			}
		}
	}

	public static final void clearAnim() {
		Battle.animScripts = (byte[][][]) null;
		Battle.animIds = null;
		Battle.animRemain = null;
		Battle.animOffsets = (int[][]) null;
	}

	/**
	 * A running battle script freezes player and secondary motion and locks the camera. Starting a
	 * different script while a chain is pending cancels the chain by setting -2.
	 */
	public static final void startAnim(final int n) {
		if (Battle.inBattle) {
			Battle.camLocked = true;
			clearInput();
			Battle.playerActor.accelX = 0;
			Battle.playerActor.velocityX = 0;
			Battle.playerActor.accelY = 0;
			Battle.playerActor.velocityY = 0;
			Battle.secondaryActor.accelX = 0;
			Battle.secondaryActor.velocityX = 0;
			Battle.secondaryActor.accelY = 0;
			Battle.secondaryActor.velocityY = 0;
		}
		Battle.animRemain[n] = 0;
		if (Battle.animTarget >= 0 && n != Battle.animTarget) {
			Battle.animTarget = -2;
		}
		Actor.combo = 0;
	}

	/**
	 * The camera is released only when no other script is still running.
	 */
	public static final void stopAnim(final int n) {
		int n2 = 1;
		Battle.animRemain[n] = -2;
		for (int i = 0; i < Battle.animRemain.length; ++i) {
			if (Battle.animRemain[i] >= 0) {
				n2 = 0;
			}
		}
		if (n2 != 0) {
			Battle.camLocked = false;
		}
		clearEffects();
	}

	public static final int findAnim(final int n) {
		for (int i = 0; i < Battle.animIds.length; ++i) {
			if (Battle.animIds[i] == n) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Besides answering, clears inBattle whenever no script is running.
	 */
	public static final boolean isAnimating() {
		if (Battle.animPaused) {
			Battle.inBattle = false;
			return false;
		}
		if (Battle.animRemain != null) {
			for (int i = 0; i < Battle.animRemain.length; ++i) {
				if (Battle.animRemain[i] >= 0) {
					return true;
				}
			}
		}
		Battle.inBattle = false;
		return false;
	}

	/**
	 * Advances each running script one frame. Each track reads the keyframe at its offset, and
	 * only once that keyframe's frame is reached does the offset move past it, so a pending
	 * keyframe is reread every frame. When all tracks are done the script stops and a chained
	 * script starts.
	 */
	public static final void stepAnim() {
		if (Battle.animPaused) {
			return;
		}
		camVelX = 0;
		camVelY = 0;
		Actor skipActor = null;
		if (pressedInput(131072)) {
			Battle.animRestart = true;
		}
		for (int i = 0; i < Battle.animIds.length; ++i) {
			if (Battle.animRemain[i] >= 0) {
				int finished = 1;
				final byte[][] array = Battle.animScripts[i];
				final short n2 = Battle.animRemain[i]++;
				for (int j = 0; j < array.length; ++j) {
					Actor actor = null;
					final byte[] array2 = array[j];
					if (Battle.animOffsets[i][j] < array2.length - 2) {
						// Track type 1 drives the camera, type 2 a level actor found by id, and
						// type 3 an effect actor created once and keyed by (effectType << 16) +
						// (script << 8) + track.
						final byte b = array2[0];
						switch (b) {
						case 2:
							actor = findActor((array2[2] & 0xFF) + ((array2[3] & 0xFF) << 8));
							break;
						case 3: {
							final short effectType = (short) ((array2[2] & 0xFF) + ((array2[3] & 0xFF) << 8));
							final int n8 = (effectType << 16) + (i << 8) + j;
							if ((actor = findEffect(n8)) == null) {
								playerActor.createChild(0, effectType, 0, 200);
								actor = Actor.held;
								Actor.held = null;
								actor.typeId = n8;
								actor.facingLeft = false;
								addEffect(actor);
							}
							break;
						}
						default:
							break;
						}
						if (actor != null) {
							actor.active = true;
						}
						int n9 = animOffsets[i][j];
						int moveX = 0;
						int moveY = 0;
						short moveEnd = -1;
						final short n15 = (short) ((array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8));
						n9 += 2;
						final byte b2 = array2[n9++];
						for (int op = 0; op < b2; ++op) {
							byte b3;
							if ((b3 = array2[n9++]) >= 100) {
								n9 += runOpSize(b3, array2, n9, n2, n15);
							} else {
								switch (b3) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41: {
									short n17 = (short) ((array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8));
									n9 += 2;
									final short n18 = (short) ((array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8));
									n9 += 2;
									// Sets a destination reached at frame n15. Op 12 centres the
									// view on the point, ops 11 and 12 clamp it to the world, and
									// op 21 with X of -1 keeps the actor's X.
									if (n2 <= n15) {
										if (b3 == 21 && n17 == -1) {
											n17 = (short) actor.posX;
										}
										moveX = n17;
										moveY = n18;
										if (b3 == 12) {
											moveX -= 120;
											moveY -= 136;
										}
										if (b3 == 11 || b3 == 12) {
											if (moveX < 0) {
												moveX = 0;
											} else if (moveX > Battle.worldWidth - 240) {
												moveX = Battle.worldWidth - 240;
											}
											if (moveY < 0) {
												moveY = 0;
											} else if (moveY > Battle.worldHeight - 273) {
												moveY = Battle.worldHeight - 273;
											}
										}
										moveEnd = n15;
									}
									// An effect with a keyframe at frame 0 is placed at once
									// instead of gliding in.
									if (b == 3 && n2 == 0 && n15 == 0) {
										actor.posX = n17;
										actor.posY = n18;
									}
									continue;
								}
								case 22:
								case 32:
								case 42:
									if (n15 <= n2) {
										int n16 = array2[n9];
										if (b3 == 22) {
											n16 = (short) ((array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8));
										}
										if (n16 < 0) {
											n16 += 256;
										}
										actor.setState(n16);
									}
									if (b3 == 22) {
										n9 += 2;
										continue;
									}
									++n9;
									continue;
								case 23:
								case 43:
									if (n15 <= n2) {
										final int setBits = (array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8)
												+ ((array2[n9 + 2] & 0xFF) << 16) + ((array2[n9 + 3] & 0xFF) << 24);
										// Bits come from the upper 16 of the 32-bit value, and
										// flag bit 0 drives facingLeft.
										actor.flags |= setBits >> 16;
										actor.facingLeft = (actor.flags & 0x1) != 0;
									}
									n9 += 4;
									continue;
								case 24:
								case 44:
									if (n15 <= n2) {
										final int clearBits = (array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8)
												+ ((array2[n9 + 2] & 0xFF) << 16) + ((array2[n9 + 3] & 0xFF) << 24);
										actor.flags &= ~(clearBits >> 16);
										actor.facingLeft = (actor.flags & 0x1) != 0;
									}
									n9 += 4;
									continue;
								case 25:
									n9 += 2;
									continue;
								case 34:
								case 35:
								case 36: {
									final int n21 = (array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8);
									n9 += 2;
									skipActor = findActor(n21);
									break;
								}
								case 37:
								case 38:
								case 39:
									break;
								default:
									continue;
								}
								final int argCount = (b3 - 34) % 3 + 1;
								int n12 = -1;
								int n11 = -1;
								int n10 = -1;
								if (argCount >= 1) {
									n10 = (array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8);
									n9 += 2;
								}
								if (argCount >= 2) {
									n11 = (array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8);
									n9 += 2;
								}
								if (argCount >= 3) {
									n12 = (array2[n9] & 0xFF) + ((array2[n9 + 1] & 0xFF) << 8);
									n9 += 2;
								}
								// Ops 34 to 36 are skipped when the named actor exists; the other
								// ops run only on their exact frame.
								if (skipActor != null) {
									skipActor = null;
								} else if (n15 == n2) {
									runAnimOp(n10, n11, n12, argCount);
								}
							}
						}
						if (n15 == n2) {
							animOffsets[i][j] = n9;
						} else if (n15 < n2) {
							animOffsets[i][j] = n9;
						}
						if (Battle.animOffsets[i][j] < array2.length - 2) {
							finished = 0;
						} else if (b == 3) {
							removeActor(actor);
						}
						// Interpolates toward the destination by the distance divided by the
						// frames left plus one: from 0 to 100 with 4 frames to go moves 20 this
						// frame.
						if (moveEnd >= 0) {
							if (b == 1) {
								camVelX = (moveX - camX) / (moveEnd - n2 + 1);
								camX += camVelX;
								camVelY = (moveY - camY) / (moveEnd - n2 + 1);
								camY += camVelY;
							} else {
								actor.posX += (moveX - actor.posX) / (moveEnd - n2 + 1);
								actor.posY += (moveY - actor.posY) / (moveEnd - n2 + 1);
								actor.isVisible();
							}
						}
					}
				}
				if (finished != 0) {
					stopAnim(i);
					// A chained script is rewound and started unless the player is skipping.
					if (Battle.animTarget >= 0 && !Battle.animRestart) {
						startAnim(Battle.animTarget);
						final byte[][] tracks = Battle.animScripts[Battle.animTarget];
						for (int k = 0; k < tracks.length; ++k) {
							final byte[] track = tracks[k];
							Battle.animOffsets[Battle.animTarget][k] = (track[track.length - 2] & 0xFF)
									+ (track[track.length - 1] << 8 & 0xFF);
						}
					}
				}
			}
		}
	}

	/**
	 * Only op 3 with two arguments acts, opening the result screen (15).
	 */
	static final void runAnimOp(final int op, final int arg1, final int arg2, final int argCount) {
		if (argCount == 1) {
			return;
		}
		if (argCount == 2) {
			switch (op) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				setState(15);
				break;
			default:
				break;
			}
		}
	}

	static final int opSize(final int n) {
		return opSizes[n - 100];
	}

	/**
	 * Ops run only on their keyframe's exact frame, but the argument size is always returned so
	 * parsing stays aligned. 100 applies an effect to an actor, 101 sets the chained script, 102
	 * plays a sound or stops music, 103 stops music, 104 starts a swinging shake, and 105 opens a
	 * text box.
	 */
	static final int runOpSize(final int n, final byte[] array, int n2, final int n3, final int n4) {
		final int opSize = opSize(n);
		if (n3 != n4) {
			return opSize;
		}
		switch (n) {
		case 100: {
			final short n6 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8));
			n2 += 2;
			final short n8 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8));
			n2 += 2;
			final short n10 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8));
			findActor(n6).applyEffect(n8, n10);
			break;
		}
		case 101: {
			final short n11 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8));
			if (animTarget != -2) {
				animTarget = findAnim(n11);
				break;
			}
			Battle.animTarget = -1;
			break;
		}
		case 102: {
			final short n13;
			if ((n13 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8))) < 0) {
				stopAllMusic();
				break;
			}
			if (n13 < -1) {
				queueMusic(n13);
				break;
			}
			playSound(n13);
			break;
		}
		case 103:
			stopAllMusic();
			break;
		case 104: {
			final short n14 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8));
			startShake(n14, true);
			break;
		}
		case 105: {
			final short n15 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8));
			n2 += 2;
			final short n17 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8));
			n2 += 2;
			final short n19 = (short) ((array[n2] & 0xFF) + ((array[n2 + 1] & 0xFF) << 8));
			if (n15 == 1) {
				if (showTextBox(8, 3, n17, n19)) {
					Battle.animRestart = false;
					setState(21);
				}
				break;
			}
			if (showTextBox(2, 4 + Battle.currentStage, n17, n19)) {
				Battle.animRestart = false;
				setState(21);
			}
			break;
		}
		default:
			break;
		}
		return opSize;
	}

	/**
	 * Wipes all progress but keeps save bytes 0 and 1, then writes the blank record.
	 */
	public static final void resetSave() {
		final byte a = readByte(saveData, 0);
		final byte a2 = readByte(saveData, 1);
		saveData = new byte[512];
		writeByte(saveData, 0, a);
		writeByte(saveData, 1, a2);
		saveRecord(true);
		soundEnabled = true;
	}

	/**
	 * With b true it writes record 1, creating it if needed; with b false it reads record 1 and
	 * writes nothing when no record exists. The blob is always 512 bytes.
	 */
	public static final void saveRecord(final boolean b) {
		RecordStore open = null;
		try {
			if ((open = RecordStore.openRecordStore("/pop.sav", true)).getNumRecords() <= 0) {
				if (!b) {
					open.closeRecordStore();
					return;
				}
				open.addRecord(saveData, 0, 512);
			} else if (b) {
				open.setRecord(1, saveData, 0, 512);
			} else {
				open.getRecord(1, Battle.saveData, 0);
			}
			open.closeRecordStore();
		} catch (Exception ex) {
			if (open != null) {
				try {
					open.closeRecordStore();
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * True when the save byte is 0.
	 */
	public static final boolean testFlag(final int n) {
		if (readByte(saveData, n) == 0) {
			return true;
		}
		return false;
	}

	public static final void setFlag(final int n) {
		writeByte(saveData, n, 1);
		saveRecord(true);
	}

	/**
	 * Maps key codes to one bit each: digit keys 0 to 9 (codes 48 to 57) to bits 1 to 512, pound
	 * to 1024, star to 2048, and codes -1 to -7 to higher bits. Callers test masks such as 16388,
	 * code -1 or digit 2.
	 */
	private static int keyMask(final int n) {
		switch (n) {
		case -7:
			return 131072;
		case -6:
			return 262144;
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

	// returns the index of a completed key sequence from combos, or -1
	private static int getKeyCombo() {
		// Any frame with a press shifts the history by one and records the whole prevKeys mask; a
		// match clears the history so the same presses cannot trigger twice.
		if (Battle.comboHistory == null) {
			Battle.comboHistory = new int[Battle.combos[0].length];
		}
		if (anyPressed()) {
			for (int i = 0; i < Battle.comboHistory.length - 1; ++i) {
				Battle.comboHistory[i] = Battle.comboHistory[i + 1];
			}
			Battle.comboHistory[Battle.comboHistory.length - 1] = prevKeys;
			for (int j = 0; j < Battle.combos.length; ++j) {
				int n = 1;
				for (int k = 0; k < Battle.combos[j].length; ++k) {
					if (Battle.comboHistory[k] != Battle.combos[j][k]) {
						n = 0;
						break;
					}
				}
				if (n != 0) {
					Battle.comboHistory = null;
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * keyRepeatCount counts frames with the same set of held keys and restarts at -1 when it
	 * changes. The keys collected this frame become prevKeys, which pressedInput reads during the
	 * next frame.
	 */
	public static final void advanceInput() {
		if (prevKeys != 0) {
			keyRepeatTicks = 0;
		}
		++keyRepeatTicks;
		if (keysHeld != keysHeldAcc) {
			keyRepeatCount = -1;
		}
		if (keysHeld != 0) {
			++keyRepeatCount;
		}
		keysHeld = keysHeldAcc;
		prevKeys = keysThisFrame;
		releasedKeys = releasedThisFrame;
		keysThisFrame = 0;
		releasedThisFrame = 0;
	}

	/**
	 * Presses are ignored during the start lock. In player state 121 the game screen keeps only
	 * bit 262144 in every input field, since ~(-262145) is 262144, and held keys are not updated.
	 */
	protected final void keyPressed(final int keyCode) {
		if (screenId == 8 && !isAnimating() && Battle.menuTimer != -1) {
			return;
		}
		keysThisFrame |= keyMask(keyCode);
		if (playerActor != null && playerActor.state == 121) {
			if (screenId == 8) {
				clearInputMask(-262145);
			}
			return;
		}
		keysHeld |= keysThisFrame;
		Battle.keysHeldAcc |= keysThisFrame;
	}

	/**
	 * A release clears that key from keysHeldAcc at once; keysHeld follows at the next
	 * advanceInput.
	 */
	protected final void keyReleased(final int keyCode) {
		releasedThisFrame |= keyMask(keyCode);
		Battle.keysHeldAcc &= ~releasedThisFrame;
	}

	public static final boolean heldInput(final int n) {
		if ((keysHeld & n) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean pressedInput(final int n) {
		if ((prevKeys & n) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean anyPressed() {
		if (prevKeys != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Also clears Actor's input flags.
	 */
	public static final void clearInput() {
		keysHeldAcc = 0;
		keysHeld = 0;
		prevKeys = 0;
		releasedKeys = 0;
		keysThisFrame = 0;
		releasedThisFrame = 0;
		keysAux = 0;
		Actor.clearFlags();
	}

	public static final void clearInputMask(final int n) {
		keysHeldAcc &= ~n;
		keysHeld &= ~n;
		prevKeys &= ~n;
		releasedKeys &= ~n;
		keysThisFrame &= ~n;
		releasedThisFrame &= ~n;
		keysAux &= ~n;
	}

	/**
	 * Scrolls text up one pixel per frame, four more while bit 33024 is held, and restarts from
	 * the bottom once it has all passed. On screen 20 bit 262144 starts loading; on 24 mask 327712
	 * opens screen 27; elsewhere bit 131072 goes back.
	 */
	private static void drawBriefing() {
		canvasGraphics.setClip(0, 0, 240, 320);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 240, 320);
		canvasGraphics.setClip(0, 0, 240, 280);
		canvasGraphics.setClip(0, 22, 240, textHeight);
		String s3 = "222";
		if (screenId == 6) {
			s3 = getString(1, 0);
		} else if (screenId == 20) {
			s3 = getString(2, 7 + Battle.currentStage);
		}
		final boolean done = Battle.drawWrapped(Battle.canvasGraphics, s3, Battle.briefingTop, 22,
				Battle.textHeight);
		--Battle.briefingTop;
		if (done) {
			Battle.briefingTop = Battle.textBottom;
		}
		AnimationSet.rangeStart = -1;
		AnimationSet.rangeEnd = -1;
		menuFont.currentPalette = 0;
		canvasGraphics.setClip(0, 0, 240, 320);
		sheets[2].drawEntry(Battle.canvasGraphics, 23, Battle.screenTicks % sheets[2].getAnimFrameCount(23), 120, 310,
				0, 0, 0);
		showMessage((screenId == 24) ? "" : getString(0, 17), (screenId == 6) ? "" : getString(0, 16));
		if (Battle.pressedInput(262144) && screenId == 20) {
			Battle.setState(9);
			Battle.releaseTextBuffer();
			return;
		}
		if (Battle.pressedInput(327712) && screenId == 24) {
			Battle.setState(27);
			Battle.releaseTextBuffer();
			return;
		}
		if (Battle.heldInput(33024)) {
			Battle.briefingTop -= 4;
			return;
		}
		if (Battle.pressedInput(131072) && screenId != 24) {
			Battle.popState();
			Battle.clearInput();
			Battle.releaseTextBuffer();
			if (Battle.screenId == 15) {
				Battle.setState(2);
				Battle.menuId = 3;
			}
		}
	}

	/**
	 * A text window 266 px tall below y 22; the image is 288 px tall to reach its bottom edge.
	 */
	static final void createTextBuffer() {
		Battle.textHeight = 266;
		Battle.textBottom = 22 + Battle.textHeight;
		Battle.textImage = Image.createImage(240, Battle.textBottom);
		Battle.textGraphics = Battle.textImage.getGraphics();
		Battle.textDirty = true;
	}

	static final void releaseTextBuffer() {
		Battle.textImage = null;
		Battle.textGraphics = null;
		System.gc();
	}

	// scrolls wrapped text through a ring buffer image; returns true when the text has scrolled out
	static final boolean drawWrapped(final Graphics graphics, final String s, final int n, final int n2,
			final int n3) {
		// Ring buffer of (266 / 14 + 1) * 14 = 280 px in 14 px rows. Each call renders the line
		// that has just scrolled into view into slot n5 * 14 % 280. It returns true once the text
		// and a further 20 rows have passed. Scrolled 28 px, n5 is 2 and uses slot 28.
		final int n4 = (Battle.textHeight / 14 + 1) * 14;
		if (Battle.textDirty) {
			wrapText(s);
			Battle.textDirty = false;
		}
		final int n5;
		if ((n5 = (Battle.textBottom - n) / 14) >= Battle.lineCount + Battle.textBottom / 14) {
			return true;
		}
		final int n6 = n5 * 14 % n4;
		Battle.textGraphics.setColor(0);
		Battle.textGraphics.fillRect(0, n6, 240, 14);
		AnimationSet.setRange(Battle.lineBreaks[n5] + 1, Battle.lineBreaks[n5 + 1]);
		menuFont.drawTextAt(Battle.textGraphics, s, 120, n6 + 2, 0x11);
		final int n7 = (n - n2) % n4;
		// Drawing the ring twice, 280 px apart, covers the wrap point.
		graphics.drawImage(Battle.textImage, 0, n7 + n2, 20);
		if (n7 + n4 < n3) {
			graphics.drawImage(Battle.textImage, 0, n7 + n2 + n4, 20);
		}
		return false;
	}

	static final void createPage() {
		Battle.textImage = Image.createImage(240, 320);
		Battle.textGraphics = Battle.textImage.getGraphics();
	}

	/**
	 * Clears the page image, draws s centered at (n, n2), then copies the page to graphics.
	 */
	static final void drawPage(final Graphics graphics, final String s, final int n, final int n2) {
		Battle.textGraphics.setColor(0);
		Battle.textGraphics.fillRect(0, 0, 240, 320);
		menuFont.drawTextBlock(Battle.textGraphics, s, n, n2, 3);
		graphics.drawImage(Battle.textImage, 0, 0, 0);
	}

	static final void releasePage() {
		Battle.textImage = null;
		Battle.textGraphics = null;
		System.gc();
	}

	// '^' forces a line break; lines longer than 25 characters break at the previous space
	static final void wrapText(final String s) {
		// lineBreaks[0] is -1 so the first line starts at 0. n3 counts characters since the last
		// break, and past 25 the scan backs up to the previous space. With no space the break is
		// forced at the previous break plus n3. "aaa bbb" yields one line with breaks {-1, 7}.
		int n = 0;
		int n3 = 0;
		final int length = s.length();
		final int[] array = new int[200];
		for (int i = 0; i < Battle.lineBreaks.length; ++i) {
			Battle.lineBreaks[i] = 0;
		}
		Battle.lineBreaks[0] = -1;
		Battle.lineCount = 0;
		for (int j = 0; j < length; ++j) {
			if (s.charAt(j) == '^' && n3 <= 25) {
				array[n++] = j;
				Battle.lineBreaks[n] = j;
				n3 = 0;
			} else {
				if ((s.charAt(j) == '^' || s.charAt(j) == ' ' || j == length - 1) && n3 > 25) {
					do {
						--j;
					} while (s.charAt(j) != ' ' && j > ((n > 0) ? array[n - 1] : 0));
					if (j == ((n > 0) ? array[n - 1] : 0)) {
						j = ((n > 0) ? array[n - 1] : 0) + n3;
					}
					array[n++] = j;
					Battle.lineBreaks[n] = j;
					n3 = 0;
					continue;
				}
				++n3;
			}
		}
		array[n++] = length;
		Battle.lineBreaks[n] = s.length();
		Battle.lineCount = n;
	}

	/**
	 * Reads 12 audio clips, chunks 0 to 11 of archive /13, into audioClips.
	 */
	public static final void loadTexts() {
		try {
			openResource("/13");
			for (int i = 0; i < 12; ++i) {
				Battle.audioClips[i] = readChunk(i);
			}
			closeResource();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Clips 6 and above are recorded in loopTrack for resuming afterwards. The player type is
	 * picked by comparing the first four bytes with one signature for WAV and another for MIDI;
	 * anything else is treated as AMR. The player is realized but not started.
	 */
	public static final void playMusic(final int index) {
		Battle.playingIndex = index;
		if (Battle.playingIndex < 6) {
			Battle.loopTrack = -1;
		} else {
			Battle.loopTrack = Battle.playingIndex;
		}
		try {
			if (Battle.audioClips[Battle.playingIndex] != null && audioClips[Battle.playingIndex].length > 0) {
				if (audioClips[Battle.playingIndex][0] == 82 && audioClips[Battle.playingIndex][1] == 73
						&& audioClips[Battle.playingIndex][2] == 70 && audioClips[Battle.playingIndex][3] == 70) {
					Battle.currentPlayer = Manager.createPlayer(
							new ByteArrayInputStream(audioClips[Battle.playingIndex]), "audio/x-wav");
				} else if (audioClips[Battle.playingIndex][0] == 77 && audioClips[Battle.playingIndex][1] == 84
						&& audioClips[Battle.playingIndex][2] == 104 && audioClips[Battle.playingIndex][3] == 100) {
					Battle.currentPlayer = Manager.createPlayer(
							new ByteArrayInputStream(audioClips[Battle.playingIndex]), "audio/midi");
				} else {
					Battle.currentPlayer = Manager.createPlayer(
							new ByteArrayInputStream(audioClips[Battle.playingIndex]), "audio/amr");
				}
				Battle.currentPlayer.realize();
				Battle.currentPlayer.addPlayerListener(GloftPOPZ.gameCanvas);
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Battle.soundBusy = false;
		}
	}

	public static final void stopMusic() {
		// Locks on Battle.class, the same lock the sound threads and updateMusic use.
		synchronized (Battle.class) {
			if (Battle.currentPlayer != null) {
				Battle.currentPlayer.deallocate();
				Battle.currentPlayer.close();
				Battle.currentPlayer = null;
			}
		}
		System.gc();
	}

	public static final void queueMusic(final int n) {
		requestMusic(n, -1);
	}

	/**
	 * Gated by sfxOn; asking for the track already playing is ignored. updateMusic starts the
	 * track on its next run.
	 */
	public static final void requestMusic(final int n, final int n2) {
		if (Battle.sfxOn && n >= 0) {
			if (n == Battle.currentTrack) {
				return;
			}
			Battle.queuedTrack = n;
			Battle.queueFrames = 1;
			Battle.trackChanged = true;
			Battle.trackEnded = true;
			Battle.resumeTrack = -1;
		}
	}

	public static final void stopAllMusic() {
		// Clearing savedTrack while suspended is why hideNotify restores it afterwards.
		resumeTrack = -1;
		stopMusic();
		currentTrack = -1;
		if (Battle.suspended) {
			Battle.savedTrack = -1;
		}
	}

	public static final void playSound(final int n) {
		startSound(n, 1, true);
	}

	/**
	 * Gated by musicOn, with one clip starting at a time via soundBusy. A playing track from 0 to
	 * 5 is remembered for resuming. A worker thread stops the current player and starts the clip
	 * with the given loop count.
	 */
	public static final void startSound(final int n, final int n2, final boolean b) {
		if (Battle.musicOn && n >= 0) {
			if (Battle.soundBusy) {
				return;
			}
			Battle.soundBusy = true;
			final int soundCopy = n;
			final int loopCopy = n2;
			if (Battle.currentTrack >= 0 && Battle.currentTrack <= 5) {
				Battle.resumeTrack = Battle.currentTrack;
			}
			try {
				new Thread(new Runnable() {
					private final int stage = soundCopy;
					private final int loops = loopCopy;

					public final void run() {
						synchronized (Battle.class) {
							Battle.stopMusic();
							Battle.playMusic(this.stage);
							try {
								Battle.currentPlayer.setLoopCount(this.loops);
								Battle.currentPlayer.start();
							} catch (Exception ex) {
								Battle.soundBusy = false;
							}
							Battle.soundBusy = false;
						}
					}
				}).start();
				// Sleeping briefly gives the worker thread a chance to run.
				Thread.sleep(10L);
				Thread.yield();
			} catch (Exception ex2) {
				Battle.soundBusy = false;
			}
		}
	}

	/**
	 * When a track that is not a clip ends or fails, currentTrack is cleared. When a clip of 6 or
	 * above ends with a track to resume, it is queued again 12 frames later through resumeDelay.
	 */
	public final void playerUpdate(final Player player, final String s, final Object o) {
		try {
			if (s.equals("endOfMedia") || s.equals("error")) {
				if (Battle.loopTrack == -1 && Battle.currentTrack >= 0) {
					Battle.trackEnded = true;
					Battle.currentTrack = -1;
				} else if (Battle.loopTrack >= 6 && Battle.resumeTrack != -1) {
					Battle.resumeDelay = 12;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			currentTrack = -1;
		}
	}

	/**
	 * Runs once per frame from paint. It counts down resumeDelay and requeues the remembered track
	 * when the count reaches -1. When a change is pending it stops, builds, prefetches and starts
	 * the queued track under the shared lock.
	 */
	public static final void updateMusic() {
		if (suspended) {
			stopAllMusic();
			return;
		}
		if (resumeDelay > -1) {
			--resumeDelay;
			if (resumeDelay != -1) {
				return;
			}
			if (resumeTrack != -1) {
				queuedTrack = resumeTrack;
				trackChanged = true;
				trackEnded = true;
				resumeTrack = -1;
			}
		}
		if (trackEnded) {
			trackEnded = false;
			int n = 0;
			if (trackChanged) {
				trackChanged = false;
				stopAllMusic();
			}
			if (currentTrack >= 0 && currentTrack < -1) {
				if (queueFrames == -1) {
					queuedTrack = currentTrack;
					n = 1;
				} else if (queueFrames > 1) {
					--queueFrames;
					queuedTrack = currentTrack;
					n = 1;
				} else {
					queuedTrack = -1;
				}
			}
			if (queuedTrack >= 0 && (n != 0 || queuedTrack != currentTrack)) {
				synchronized (Battle.class) {
					try {
						stopMusic();
						playMusic(queuedTrack);
						currentPlayer.realize();
						currentPlayer.addPlayerListener(GloftPOPZ.gameCanvas);
						currentPlayer.prefetch();
						currentPlayer.start();
						currentTrack = queuedTrack;
						queuedTrack = -1;
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * An index n2 of -1 means no box. Kinds 0, 4, 5 and 7 take one string, and kind 8 takes two
	 * for typeTextDialog. Other kinds take strings n2 to n3, each starting with a digit code:
	 * "2Hello" gives code 2 and text "Hello".
	 */
	public static final boolean showTextBox(final int kind, final int n, final int n2, int n3) {
		if (n2 == -1) {
			return false;
		}
		Battle.dialogKind = kind;
		if (kind != 0 && kind != 4 && kind != 5 && kind != 7) {
			if (kind == 8) {
				Battle.dialogText[0] = getString(n, n2);
				Battle.dialogText[1] = getString(n, n3);
			} else {
				if (n3 < n2) {
					n3 = n2;
				}
				Battle.dialogLines = n3 - n2 + 1;
				for (int i = 0; i < Battle.dialogLines; ++i) {
					final String string = getString(n, n2 + i);
					Battle.dialogCodes[i] = string.charAt(0) - 48;
					Battle.dialogText[i] = string.substring(1, string.length()).trim();
				}
				Battle.dialogLine = 0;
			}
		} else {
			Battle.dialogText[0] = getString(n, n2);
		}
		Battle.dialogCharPos = 0;
		Battle.dialogCharCount = 1;
		camVelX = 0;
		camVelY = 0;
		return true;
	}

	public static final void createCursor() {
		cursorActor = new Actor();
		cursorActor.animations = sheets[2];
		cursorActor.posX = 0;
	}

	/**
	 * Black fill with a two-colour double border; side borders are drawn only when the box is
	 * narrower than the screen.
	 */
	public static final void drawBox(final int n, final int n2, final int n3, final int n4) {
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(n, n2, n3, n4);
		canvasGraphics.setColor(5100522);
		canvasGraphics.drawLine(n, n2 - 2, n + n3, n2 - 2);
		canvasGraphics.drawLine(n, n2 + n4 + 1, n + n3, n2 + n4 + 1);
		if (n3 < 240) {
			canvasGraphics.drawLine(n - 2, n2, n - 2, n2 + n4);
			canvasGraphics.drawLine(n + n3 + 1, n2, n + n3 + 1, n2 + n4);
		}
		canvasGraphics.setColor(3306690);
		canvasGraphics.drawLine(n, n2 - 1, n + n3, n2 - 1);
		canvasGraphics.drawLine(n, n2 + n4, n + n3, n2 + n4);
		if (n3 < 240) {
			canvasGraphics.drawLine(n - 1, n2, n - 1, n2 + n4);
			canvasGraphics.drawLine(n + n3, n2, n + n3, n2 + n4);
		}
	}

	/**
	 * Draws the game frame under the dialog. Kinds 0, 4 and 5 show one box that a confirm key
	 * closes; kinds 1 to 3 page through lines with typing; kind 8 runs typeTextDialog.
	 */
	private static void drawDialogState() {
		canvasGraphics.setClip(0, 0, 240, 320);
		drawFrame();
		switch (Battle.dialogKind) {
		case 0:
		case 4:
		case 5: {
			int n2 = 0;
			int n3;
			if (Battle.dialogKind != 4 && Battle.dialogKind != 5) {
				n2 = menuFont.measureHeight(Battle.dialogText[0], 240) + 10;
				n3 = 320 - n2 - 2;
			} else {
				n3 = 60;
			}
			if (Battle.dialogKind != 4 && Battle.dialogKind != 5) {
				drawBox(0, n3, 240, n2);
				sheets[2].drawEntry(Battle.canvasGraphics, 24, Battle.screenTicks % sheets[2].getAnimFrameCount(24),
						232, 312, 0, 0, 0);
			} else {
				drawBox(0, n3, 240, 240);
			}
			if (Battle.dialogKind != 4 && Battle.dialogKind != 5) {
				menuFont.drawTextBlock(canvasGraphics, dialogText[0], 120, n3 + n2 / 2, 3);
			} else {
				menuFont.drawTextBlock(canvasGraphics, dialogText[0], 120, n3 + 120, 3);
			}
			if (!pressedInput(65568) && !heldInput(dialogKeyLock)) {
				break;
			}
			if (Battle.dialogKind == 5) {
				setState(15);
				return;
			}
			setState(8);
			return;
		}
		case 1:
		case 2:
		case 3: {
			int n4 = 0;
			canvasGraphics.setClip(0, 0, 240, 320);
			// Code 1 puts the box at y 198, codes 2 and 3 at the top, each with its own cursor
			// animation.
			if (Battle.dialogCodes[Battle.dialogLine] == 1) {
				n4 = 198;
				Battle.cursorActor.setState(8);
			} else if (Battle.dialogCodes[dialogLine] == 2) {
				n4 = 2;
				Battle.cursorActor.setState(9);
			} else if (Battle.dialogCodes[dialogLine] == 3) {
				n4 = 2;
				Battle.cursorActor.setState(2);
			}
			drawBox(0, n4, 240, 80);
			Battle.cursorActor.posY = n4 + 0;
			Battle.cursorActor.draw(0, 0);
			if (Battle.dialogTyping && Battle.dialogCharPos > 0) {
				menuFont.currentPalette = 2;
			} else {
				menuFont.currentPalette = 0;
			}
			menuFont.drawWrapped(canvasGraphics, Battle.dialogText[Battle.dialogLine], 50, n4 + 4, 180,
					Battle.dialogCharPos, 4, Battle.dialogCharCount, 20);
			showMessageBox(getString(0, 19), getString(0, 16), false);
			if (pressedInput(327712)) {
				needsRedraw = true;
				int n5 = 0;
				int n6 = 0;
				final int measureText = menuFont.getLineEnd(Battle.dialogText[Battle.dialogLine], 180,
						Battle.dialogCharPos, 4);
				// The first confirm reveals the rest of the page; the next turns to the following
				// four lines.
				if (Battle.dialogCharCount < measureText) {
					Battle.dialogCharCount = measureText;
				} else {
					n5 = 1;
					Battle.dialogTyping = false;
				}
				if (n5 != 0) {
					Battle.dialogCharPos += 4;
					int n7;
					if ((n7 = menuFont.countLines(Battle.dialogText[Battle.dialogLine], 180)) > 4) {
						// A 9-line text gives (9 + 3) / 4 - 1 = 2, so the line advances once
						// dialogCharPos passes page 2.
						if (Battle.dialogCharPos / 4 > (n7 + 4 - 1) / 4 - 1) {
							n6 = 1;
						}
					} else {
						n6 = 1;
					}
				}
				if (n6 != 0) {
					if (Battle.dialogLine < Battle.dialogLines) {
						Battle.dialogLine++;
					}
					Battle.dialogCharPos = 0;
					Battle.dialogCharCount = 1;
				}
			} else if (pressedInput(131072)) {
				Battle.dialogLine = Battle.dialogLines;
				needsRedraw = true;
			} else if (Battle.dialogCharCount < menuFont.getLineEnd(Battle.dialogText[Battle.dialogLine], 180,
					Battle.dialogCharPos, 4)) {
				dialogCharCount += 3;
			}
			// At the end, kind 1 on stage 7 returns to the main menu, kind 3 opens the results,
			// and everything else resumes play.
			if (Battle.dialogLine == Battle.dialogLines) {
				if (Battle.dialogKind == 1) {
					if (Battle.currentStage == 7) {
						Battle.currentStage = 0;
						unloadAll();
						setState(2);
						return;
					}
					setState(8);
					return;
				}
				if (Battle.dialogKind == 3) {
					setState(15);
					return;
				}
				setState(8);
			}
			break;
		}
		case 8:
			typeTextDialog();
			return;
		default:
			break;
		}
	}

	static final int nextByte() {
		// Once input runs out the decoder is fed 0xFF bytes instead of failing.
		if (Battle.lzmaInPos == Battle.lzmaInLen) {
			return 255;
		}
		return Battle.lzmaIn[Battle.lzmaInPos++] & 0xFF;
	}

	/**
	 * Range starts at 2^32 - 1 and the code takes the first five bytes.
	 */
	static final void initDecoder(final byte[] input, final int inputLen) {
		Battle.lzmaIn = input;
		Battle.lzmaInLen = inputLen;
		Battle.lzmaInPos = 0;
		Battle.lzmaCode = 0L;
		Battle.lzmaRange = 4294967295L;
		for (int i = 0; i < 5; ++i) {
			Battle.lzmaCode = Battle.lzmaCode << 8 | nextByte();
		}
	}

	/**
	 * LZMA adaptive bit: bound = (range >> 11) * prob, with 11-bit probabilities that adapt by
	 * 1/32 per bit. Prob 1024 with a full range gives a bound near 2^31. Range is renormalised
	 * below 2^24.
	 */
	static final int decodeBit(final int n) {
		final long n2 = (Battle.lzmaRange >> 11) * Battle.lzmaProbs[n];
		if (Battle.lzmaCode < n2) {
			Battle.lzmaRange = n2;
			final int n3 = 2048 - Battle.lzmaProbs[n];
			Battle.lzmaProbs[n] += n3 >> 5;
			if (Battle.lzmaRange < 16777216L) {
				Battle.lzmaCode = Battle.lzmaCode << 8 | nextByte();
				Battle.lzmaRange <<= 8;
			}
			return 0;
		}
		Battle.lzmaRange -= n2;
		Battle.lzmaCode -= n2;
		Battle.lzmaProbs[n] -= Battle.lzmaProbs[n] >> 5;
		if (Battle.lzmaRange < 16777216L) {
			Battle.lzmaCode = Battle.lzmaCode << 8 | nextByte();
			Battle.lzmaRange <<= 8;
		}
		return 1;
	}

	/**
	 * Matched literal: the byte at distance rep0 steers the probability set until the first
	 * differing bit, after which a plain tree finishes the byte. The result is between 256 and
	 * 511.
	 */
	static final int decodeByte(final int n, byte b) {
		int n2 = 1;
		do {
			final int n3 = b >> 7 & 0x1;
			b <<= 1;
			final int bit = decodeBit(n + (1 + n3 << 8) + n2);
			n2 = n2 << 1 | bit;
			if (n3 != bit) {
				while (n2 < 256) {
					n2 = n2 << 1 | decodeBit(n + n2);
				}
				return n2;
			}
		} while (n2 < 256);
		return n2;
	}

	/**
	 * Eight-bit tree, returning 256 to 511; callers mask with 0xFF.
	 */
	static final int decodeTree(final int n) {
		int n2 = 1;
		while ((n2 = n2 << 1 | decodeBit(n + n2)) < 256) {
		}
		return n2;
	}

	/**
	 * MSB-first bit tree of n2 bits, minus the leading 1.
	 */
	static final int decodeBits(final int n, final int n2) {
		int n3 = 1;
		for (int i = n2; i > 0; --i) {
			n3 = (n3 << 1) + decodeBit(n + n3);
		}
		return n3 - (1 << n2);
	}

	/**
	 * Decodes a match length: choice bit 0 gives 0 to 7, the second choice 8 to 15, otherwise 16
	 * to 271. Callers add 2.
	 */
	static final int decodeDistance(final int n, final int n2) {
		if (decodeBit(n + 0) == 0) {
			return decodeBits(n + 2 + (n2 << 3), 3);
		}
		if (decodeBit(n + 1) == 0) {
			return 8 + decodeBits(n + 130 + (n2 << 3), 3);
		}
		return 16 + decodeBits(n + 258, 8);
	}

	/**
	 * Reverse bit tree read least significant bit first.
	 */
	static final int decodeDirect(final int n, final int n2) {
		int n3 = 1;
		int n4 = 0;
		for (int i = 0; i < n2; ++i) {
			final int bit = decodeBit(n + n3);
			n3 = (n3 << 1) + bit;
			n4 |= bit << i;
		}
		return n4;
	}

	/**
	 * Bits with fixed probability one half, used for long distances.
	 */
	static final int decodeDirectBits(final int n) {
		long range = Battle.lzmaRange;
		long code = Battle.lzmaCode;
		int result = 0;
		for (int i = n; i > 0; --i) {
			range >>= 1;
			result <<= 1;
			if (code >= range) {
				code -= range;
				result |= 0x1;
			}
			if (range < 16777216L) {
				range <<= 8;
				code = code << 8 | nextByte();
			}
		}
		Battle.lzmaRange = range;
		Battle.lzmaCode = code;
		return result;
	}

	/**
	 * Probability layout by offset: 0 match flag, 192 to 240 repeat flags, 432 distance slots, 688
	 * special distances, 802 align bits, 818 lengths, 1332 repeat lengths, 1846 literals.
	 * probSpace must be at least twice the count; with lc 3 and lp 0 that count is 1846 + 768 * 8
	 * = 7990.
	 */
	static final void lzmaDecode(final int probSpace, final int lc, final int lp, final int pb, final byte[] input,
			final int outSize) {
		final int length = input.length;
		final int probCount = 1846 + (768 << lc + lp);
		final short[] probs = Battle.lzmaProbs;
		int state = 0;
		int prevWasMatch = 0;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int pos = 0;
		final int posMask = (1 << pb) - 1;
		final int literalPosMask = (1 << lp) - 1;
		if (probSpace < probCount * 2) {
			return;
		}
		for (int i = 0; i < probCount; ++i) {
			probs[i] = 1024;
		}
		initDecoder(input, length);
		while (pos < outSize) {
			final int posState = pos & posMask;
			if (decodeBit(0 + (state << 4) + posState) == 0) {
				// Literal context from the low lp bits of pos and the top lc bits of the previous
				// byte: lc 3 with byte 0xA5 uses context 5.
				final int base = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				if (prevWasMatch != 0) {
					prevByte = decodeByte(base, Battle.lzmaOut[pos - rep0]) & 0xFF;
					prevWasMatch = 0;
				} else {
					prevByte = decodeTree(base) & 0xFF;
				}
				Battle.lzmaOut[pos++] = (byte) prevByte;
				continue;
			}
			prevWasMatch = 1;
			int len;
			if (decodeBit(192 + state) == 1) {
				if (decodeBit(204 + state) == 0) {
					if (decodeBit(240 + (state << 4) + posState) == 0) {
						state = state < 7 ? 9 : 11;
						prevByte = Battle.lzmaOut[pos - rep0] & 0xFF;
						Battle.lzmaOut[pos++] = (byte) prevByte;
						continue;
					}
				} else {
					int dist;
					if (decodeBit(216 + state) == 0) {
						dist = rep1;
					} else {
						if (decodeBit(228 + state) == 0) {
							dist = rep2;
						} else {
							dist = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = rep0;
					rep0 = dist;
				}
				len = decodeDistance(1332, posState);
				state = state < 7 ? 8 : 11;
			} else {
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				state = state < 7 ? 7 : 10;
				len = decodeDistance(818, posState);
				int slot;
				// Distance slot by length state min(len, 3). Slots below 4 are the distance;
				// otherwise numBits is (slot >> 1) - 1 and the base (2 | slot & 1) << numBits.
				// Slot 9 gives base 24 plus 3 bits, 24 to 31, then 1 is added.
				if ((slot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
					final int numBits = (slot >> 1) - 1;
					final int base = (2 | slot & 1) << numBits;
					if (slot < 14) {
						rep0 = base + decodeDirect(688 + base - slot - 1, numBits);
					} else {
						rep0 = base + (decodeDirectBits(numBits - 4) << 4) + decodeDirect(802, 4);
					}
				} else {
					rep0 = slot;
				}
				++rep0;
			}
			// Copies len + 2 bytes from rep0 back, stopping at outSize.
			len += 2;
			do {
				prevByte = Battle.lzmaOut[pos - rep0] & 0xFF;
				Battle.lzmaOut[pos++] = (byte) prevByte;
			} while (--len > 0 && pos < outSize);
		}
	}

	/**
	 * Header of 13 bytes: a properties byte, then bytes 5 to 8 give the output size; the rest of
	 * the header is not used. Properties 93 = 2 * 45 + 0 * 9 + 3 gives pb 2, lp 0, lc 3.
	 */
	public static final void decompressLzma(final byte[] array) throws Exception {
		final byte[] array2 = new byte[13];
		final byte[] array3 = new byte[array.length - 13];
		System.arraycopy(array, 0, array2, 0, 13);
		System.arraycopy(array, 13, array3, 0, array3.length);
		final int[] array4 = new int[5];
		for (int i = 0; i < 5; ++i) {
			array4[i] = array2[i] & 0xFF;
		}
		int n = 0;
		for (int j = 0; j < 4; ++j) {
			n += (array2[j + 5] & 0xFF) << (j << 3);
		}
		// properties byte: lc + lp * 9 + pb * 45
		int n2 = array4[0];
		int pb = 0;
		for (; n2 >= 45; n2 -= 45) {
			++pb;
		}
		int lp = 0;
		for (; n2 >= 9; n2 -= 9) {
			++lp;
		}
		final int lc = n2;
		final int n6 = 1846 + (768 << lc + lp);
		Battle.lzmaOut = new byte[n];
		Battle.lzmaProbs = new short[n6];
		lzmaDecode(n6 * 2, lc, lp, pb, array3, n);
		Battle.lzmaProbs = null;
		Battle.lzmaIn = null;
		System.gc();
	}

	/**
	 * The file is a 4-byte big-endian length followed by LZMA data, decompressed whole into
	 * memory. Any failure returns null.
	 */
	public static final InputStream openCompressed(final String s) {
		try {
			final DataInputStream din;
			final byte[] array = new byte[(din = new DataInputStream(s.getClass().getResourceAsStream(s)))
					.readInt()];
			din.readFully(array);
			din.close();
			decompressLzma(array);
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Battle.lzmaOut);
			Battle.lzmaOut = null;
			return byteArrayInputStream;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * n5 of 1 draws a vertical gauge, anything else a horizontal one; the fill is capped at n3 - 1
	 * so it stays inside the frame.
	 */
	static final void drawGauge(final Graphics graphics, final int n, final int n2, final int n3, final int n4,
			final int n5) {
		graphics.setClip(0, 0, 240, 320);
		int n8 = n4;
		if (n4 > n3 - 1) {
			n8 = n3 - 1;
		}
		if (n5 == 1) {
			graphics.setColor(16777215);
			graphics.drawRect(n, n2 - n3 / 2, 5, n3);
			graphics.setColor(16711680);
			graphics.fillRect(n + 1, n2 + n3 / 2 - n8, 4, n8);
			return;
		}
		graphics.setColor(16777215);
		graphics.drawRect(n - n3 / 2, n2, n3, 5);
		graphics.setColor(16711680);
		graphics.fillRect(n - n3 / 2 + 1, n2 + 1, n8, 4);
	}

	/**
	 * Nested rectangles shrinking toward the centre, coloured from (236, 21, 0) outward toward
	 * light at the middle; a marker sits at n + n4 / 10.
	 */
	static final void drawBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		graphics.setColor(5570570);
		graphics.fillRect(n - n3 - 1, n2 - 1, n3 * 2 + 2, 9);
		for (int i = 0; i < n3; ++i) {
			graphics.setColor((236 + 19 * i / n3 << 16) + (21 + 225 * i / n3 << 8) + (0 + 243 * i / n3));
			graphics.fillRect(n - n3 + i, n2, n3 * 2 - i * 2, 7);
		}
		graphics.setColor(5582336);
		graphics.fillRect(n + n4 / 10 - 2, n2 - 3, 5, 13);
		graphics.setColor(16777098);
		graphics.fillRect(n + n4 / 10 - 1, n2 - 2, 3, 11);
		graphics.setColor(16777215);
		graphics.fillRect(n + n4 / 10 - 0, n2 - 1, 1, 9);
	}

	/**
	 * Frames 1 to 7 flash white on even counts, frames 9 to 14 slide the top text from -80 to 120
	 * at 40 px per frame, and frames 15 to 20 slide the bottom text from 320 to 120. The mask
	 * 458784 resumes play.
	 */
	private static void typeTextDialog() {
		int n = -120;
		int n2 = 360;
		if (Battle.dialogCharPos < 8) {
			Battle.dialogCharPos++;
			if (Battle.dialogCharPos % 2 < 1) {
				canvasGraphics.setColor(16777215);
				canvasGraphics.fillRect(0, 70, 240, 180);
			}
		} else if (Battle.dialogCharPos < 14) {
			Battle.dialogCharPos++;
			n = -120 + (Battle.dialogCharPos - 8) * 40;
		} else if (Battle.dialogCharPos < 20) {
			n = 120;
			Battle.dialogCharPos++;
			n2 = 360 - (Battle.dialogCharPos - 14) * 40;
		} else {
			n2 = 120;
			n = 120;
		}
		menuFont.drawTextBlock(Battle.canvasGraphics, Battle.dialogText[0], n, 35, 3);
		menuFont.drawTextBlock(Battle.canvasGraphics, Battle.dialogText[1], n2, 285, 3);
		if (pressedInput(458784)) {
			Battle.setState(8);
		}
	}
}
