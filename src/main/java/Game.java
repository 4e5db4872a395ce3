/*
 * Runs the whole game on a full-screen canvas as a state machine keyed by the static `state`
 * integer. run() repaints about every 100 ms, and each paint() draws the current state and often
 * moves it to the next one. The key handlers change state or set the held-key flags that other
 * code reads. loadGame reads palettes, sprites, sound samples and the level table from bundled
 * resources, and it restores progress from a record store that saveProgress writes back in the
 * same 19-byte layout. Screens are built in screenBuffer by loadTileMap and drawn in one pixel
 * blit, while text comes from a bitmap glyph strip. While optionsOpen is set, the options overlay
 * takes over both input and painting.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class Game extends FullCanvas implements Runnable {
	static CMIDlet midlet;
	static Graphics graphics;
	static DirectGraphics directGraphics;
	static long timer = 0;
	static boolean optionsOpen = false;
	static boolean soundOn = true;
	static boolean tipsOn = true;
	Image cornerImage;
	static boolean leftHeld = false;
	static boolean rightHeld = false;
	static boolean upHeld = false;
	static boolean downHeld = false;
	static boolean selectHeld = false;
	static boolean attackHeld = false;
	static boolean interactHeld = false;
	static boolean actionHeld = false;
	/**
	 * Current screen. paint() and handleKeyEvent branch on values 0 to 13, and the run loop ends
	 * when it becomes 14.
	 */
	static int state;
	static int frameCount;
	static long savedFrame = 0xfffffffffffffffeL;
	static Sprite stageData;
	static Coin tileSet;
	static GuardEnemy guardSet;
	static Rail timerSource;
	static Switch sprites;
	static ChaserEnemy audio;
	static Lift effects;
	static Sprite menuSprite;
	static InputStream resourceStream;
	static byte[] paletteData;
	static byte[] tileData;
	static Image fontImage;
	static Image introImage;
	static short[][] pixelSets = new short[4][];
	/**
	 * 21504 shorts is exactly 224 × 96. That fits the two 224-wide background strips loaded at
	 * rows 0 and 48 before a level, and it also holds a 128 × 128 menu screen with a row stride of
	 * 128.
	 */
	static short[] screenBuffer = new short[21504];
	static short[] pixelBuffer = new short[1400];
	/**
	 * Palette of the tile map being loaded. Each pixel byte read by loadTileMap is an index into
	 * it.
	 */
	static short[] paletteLookup = new short[130];
	static int[] levelTable = null;
	static Stage currentLevel;
	static Player player;
	boolean introDrawn;
	static boolean warningShown = false;
	static boolean fromPause = false;
	static boolean cameraEnabled;
	static int levelCount;
	static int currentLevelIndex;
	static int savedLevelIndex;
	static int helpPage;
	static int helpStep;
	long introStartMillis;
	static ChaserEnemy overlay;
	static int bannerHeight;
	/**
	 * Best time per level in milliseconds. The start value of 1000000 is 16 min 40 s, so any real
	 * finish time replaces it.
	 */
	static long[] bestTimes = { 1000000, 1000000, 1000000, 1000000, 1000000,
			1000000, 1000000 };
	static long levelTime;
	static long totalTime;
	/**
	 * Save record layout: [0] saved level, [1] sound flag, [2..15] seven minute/second pairs of
	 * best times, [16..17] total time minutes/seconds, [18] tips flag.
	 */
	static byte[] saveBuffer = new byte[19];
	/**
	 * Height of the pause curtain bars. It grows by 8 per frame up to 64. hideNotify sets it
	 * straight to 64, so the full pause screen appears at once.
	 */
	static int pauseFade;
	static int hintTicks;
	static long pausedTotalMillis;
	static long pausedLevelMillis;
	static String storyText;
	// level-skip cheat, toggled in the in-game options menu by typing *835
	boolean debugMode = false;
	int cheatStep = 0;

	static int scrollLeft;
	static int scrollTop;
	/**
	 * Index of the first character of the text page currently shown. hasMoreText moves it forward.
	 */
	static int scrollSlice;
	/**
	 * Holds the character index where the last drawScrollText pass stopped, which is the start of
	 * the next page.
	 */
	static int scrollSpeedFactor;
	static String scrollContent;

	/**
	 * Starts true, so the run loop only yields until run() or showNotify clears it.
	 */
	public static boolean isPaused = true;
	static int spareCounter = 0;
	static int spareIndex = 0;
	static long spareMillis = 0;
	static int spareValue = 0;

	static Sound currentSound = null;
	static byte[][] audioSamples = new byte[15][];
	private Font largeFont;
	private byte menuState;
	private byte menuCursor;
	/**
	 * Each row lists LABELS indices for one menu: row 0 for the main menu (7 items) and row 1 for
	 * the in-game menu (8 items). The label index picked is also the action code in keyPressed.
	 * Entries [0][2]/[1][3] (sound) and [0][6]/[1][6] (tips) are rewritten so they show the
	 * current setting.
	 */
	private byte[][] optionMatrix = { { 0x5, 0x01, 0x3, 0x09, 0x08, 0x07, 0x0B },
			{ 0x4, 0x06, 0x0, 0x3, 0x09, 0x0A, 0x0B, 0x08 } };
	/**
	 * Item count of each optionMatrix row. It is used for cursor wrap-around and for picking the
	 * visible rows.
	 */
	private byte[] stateLengths = { 0x7, 0x8 };
	private static final String[] LABELS = {
	"Pause", "Continue", "Sound is OFF", "Sound is ON", "Resume", "New Game",
			"Main Menu", "About", "Controls", "Exit", "Restart", "Tips are ON",
			"Tips are OFF", };
	private Font smallFont;

	public Game() {
		// With state -1, paint() only counts frames until loadFonts sets state 0.
		state = -1;
	}

	public void loadFonts() {
		// MIDP constants: proportional face (64), small size (8), plain style here and bold (1)
		// for largeFont.
		smallFont = Font.getFont(64, 0, 8);
		largeFont = Font.getFont(64, 1, 8);
		try {
			// This image is drawn once in state 0 and then replaced by the glyph strip.
			fontImage = Image.createImage("/g");
		} catch (Exception e) {
		}
		state = 0;
	}

	public void hideNotify() {
		// During gameplay, losing the screen freezes the level clock into pausedLevelMillis and
		// switches to the pause screen with the curtain already closed. Any other state just halts
		// the run loop.
		if (state == 4) {
			pauseFade = 64;
			long currentTimeMillis = System.currentTimeMillis();
			Stage stage = currentLevel;
			pausedLevelMillis = currentTimeMillis - Stage.startTimeMillis;
			pausedTotalMillis = totalTime + pausedLevelMillis;
			state = 13;
			savedFrame = frameCount;
		} else {
			isPaused = true;
		}
	}

	public void showNotify() {
		isPaused = false;
	}

	public void run() {
		// Each pass sleeps whatever is left of 100 ms after painting. For example, a 30 ms frame
		// sleeps 70 ms, and a frame over 100 ms does not sleep at all. While isPaused is set, the
		// loop only yields and does not sleep.
		isPaused = false;
		while (state != 14) {
			long currentTimeMillis = System.currentTimeMillis();
			Thread.yield();
			if (isPaused) {
				continue;
			}

			repaint();
			// serviceRepaints blocks until paint() finishes, so the sleep time below includes the
			// full frame.
			serviceRepaints();
			long delayMillis = (100 + currentTimeMillis - System
					.currentTimeMillis());
			if (delayMillis > 0) {
				try {
					Thread.sleep(delayMillis);
				} catch (Exception e4) {
				}
			}
		}

		midlet.destroyApp(false);
		midlet.notifyDestroyed();

	}

	public static void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 128);
	}

	protected void keyPressed(int keyCode) {
		// While the options overlay is open, every key press is consumed here and never reaches
		// handleKeyEvent.
		if (optionsOpen) {
			boolean keepMenuOpen = false;
			if (state == 4) {
				boolean z = false;
				// Keys 42, 56, 51 and 53 are the ASCII codes of the star, 8, 3 and 5 keys. A
				// matching key moves the sequence forward and is swallowed. A wrong key resets the
				// count to 0 and falls through to menu navigation.
				if (cheatStep == 0 && keyCode == 42 || cheatStep == 1
						&& keyCode == 56 || cheatStep == 2 && keyCode == 51
						|| cheatStep == 3 && keyCode == 53) {
					this.cheatStep++;
					z = true;
				} else {
					this.cheatStep = 0;
				}
				if (z) {
					if (this.cheatStep == 4) {
						if (debugMode) {
							debugMode = false;
						} else {
							debugMode = true;
						}
						optionsOpen = false;
						this.cheatStep = 0;
					}
					return;
				}
			}
			switch (keyCode) {
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			// Up keys move the cursor back with wrap-around. On the 7-item main menu, cursor 0
			// goes to 6.
			case -1: {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = (byte) (stateLengths[menuState] - 1);
				}
				break;
			}
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
			case -2: {

				menuCursor++;
				if (menuCursor >= stateLengths[menuState]) {
					menuCursor = 0;
				}
				break;
			}
			case -6:
			case -7: {
				// The label index under the cursor chooses the action. Any label not listed here,
				// such as Resume, just closes the overlay.
				switch (optionMatrix[menuState][menuCursor]) {
				case 0:
					// Starts the pause curtain from 0. On that first pause frame, paint() captures
					// the level and total times.
					pauseFade = 0;
					state = 13;
					break;
				case 2:
					soundOn = true;
					optionMatrix[0][2] = 3;
					optionMatrix[1][3] = 3;
					keepMenuOpen = true;
					break;
				case 3:
					soundOn = false;
					optionMatrix[0][2] = 2;
					optionMatrix[1][3] = 2;
					keepMenuOpen = true;
					break;
				case 9:
					midlet.destroyApp(true);
					break;
				case 6:
					currentLevel = null;
					showScreen("/ca", (byte) 5, (byte) 3, false);
					break;

				case 1: {
					currentLevelIndex = savedLevelIndex;

					// With no saved progress (level 0), Continue behaves like New Game and shows
					// the intro story.
					if (currentLevelIndex != 0) {
						state = 5;

					} else {
						showStory();
					}
					break;
				}

				case 5: {
					showStory();
					break;
				}
				case 12: {
					tipsOn = true;
					optionMatrix[0][6] = 11;
					optionMatrix[1][6] = 11;
					keepMenuOpen = true;
					break;
				}
				case 8: {
					if (state == 4) {
						// Remembers where the controls pages were opened from, so leaving them
						// returns either to the level or to the main screen.
						fromPause = true;
					} else {
						fromPause = false;
					}
					helpStep = 0;
					loadTileMap("/ch", (byte) 0, (byte) 0, true, 128);
					state = 10;
					break;
				}

				case 10: {
					// State 11 makes the next paint() respawn the player and go back to gameplay.
					state = 11;
					break;
				}
				case 7: {
					helpPage = 0;

					loadTileMap("/ch", (byte) 0, (byte) 0, true, 128);
					state = 9;
					break;
				}

				case 11: {
					tipsOn = false;
					optionMatrix[0][6] = 12;
					optionMatrix[1][6] = 12;
					keepMenuOpen = true;
					break;
				}
				default:
					break;
				}
				// Sound and tips toggles keep the overlay open so the changed label is visible.
				// Every other choice closes it.
				if (!keepMenuOpen) {
					optionsOpen = false;
				}
				break;

			}// end switch
			}// end switch
			return;
		}
		handleKeyEvent(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		// Every release clears all held flags, not just the released key's. Holding two keys and
		// releasing one drops both.
		resetKeys();
		if (optionsOpen) {
			return;
		}
		handleKeyEvent(keyCode, false);
	}

	protected void handleKeyEvent(int key, boolean pressed) {
		// Key -12 ends the app at once. The code still goes on to process the rest of this event
		// afterwards.
		if (key == -12) {
			midlet.destroyApp(true);
		}
		if (pressed) {

			switch (state) {

			case 10: {
				// Each press turns to the next controls page, and the press on the third page
				// leaves.
				if (helpStep == 2) {
					if (!fromPause) {
						showScreen("/ca", (byte) 5, (byte) 3, false);
					} else {
						loadTileMap("/b1", (byte) 0, (byte) 0, false, 224);
						loadTileMap("/b2", (byte) 0, (byte) 48, false, 224);
						state = 4;
					}
					return;
				}
				helpStep++;
				break;
			}
			case 9: {
				if (helpPage == 2) {
					showScreen("/ca", (byte) 5, (byte) 3, false);
					return;
				}
				helpPage++;
				break;
			}
			case 8:
			case 6:
				// Calling hasMoreText moves to the next text page. While text remains, an ordinary
				// key just shows that page, but a soft key (-6/-7) skips the rest of the story.
				if (hasMoreText() && key != -6 && key != -7) {
					break;
				}
				if (state == 8) {
					currentLevelIndex++;
					// After the last level, the index wraps to 0 and is saved, and the game
					// returns to the main screen instead of loading a level.
					if (currentLevelIndex == levelCount) {
						currentLevelIndex = 0;
						saveProgress(false);
						showScreen("/ca", (byte) 5, (byte) 3, false);
						return;
					}
				}

				state = 5;
				break;
			case 12: {
				// Even and odd level indices get different picture layers behind the story text.
				if (currentLevelIndex % 2 == 0) {
					showScreen("/pr", (byte) 36, (byte) 15, true);
				} else {
					showScreen("/pr6", (byte) 40, (byte) 15, true);
				}
				setScrollText(storyText, 25, 95);
				state = 8;
				playSound(3);
				break;
			}

			case 13: {
				if (key == -7) {
					// Moves the level start forward by the paused span, so the pause does not
					// count. For example, if the level was at 42000 ms when paused, it restarts
					// counting from 42000 ms now.
					Stage.startTimeMillis = System.currentTimeMillis()
							- pausedLevelMillis;
					isPaused = false;
					state = 4;
					if (state == 4) {
						return;
					}
				}
				break;
			}
			default: {
				break;
			}
			}
		}
		switch (key) {
		case Canvas.KEY_STAR: {
			if (debugMode && state == 4) {
				player.resetPosition();
			}
			break;
		}
		case -6:
		case -7: {
			if (pressed) {
				// On the main screen the menu opens only once the screen has been painted
				// (introDrawn) and it is the "/ca" screen (warningShown). During gameplay it opens
				// at any time.
				if (state == 3 && introDrawn && warningShown) {
					showOptions(0);
				}
				if (state == 4) {
					showOptions(1);
				}
			}
			break;
		}

		case Canvas.KEY_NUM0: {
			selectHeld = pressed;
			break;
		}
		case Canvas.KEY_NUM5: {
			attackHeld = pressed;
			break;
		}
		default:
			break;
		}
		switch (key) {
		// Number keys 7–9 and 1–3 act as down and up. Below, getGameAction also maps the device's
		// direction keys, so either set drives the same flags.
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9: {
			downHeld = pressed;
			break;
		}
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3: {
			upHeld = pressed;
			break;
		}
		case Canvas.KEY_NUM0:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_STAR:
		default:
			break;
		}

		switch (this.getGameAction(key)) {
		case Canvas.UP:
			upHeld = pressed;
			break;
		case Canvas.DOWN:
			downHeld = pressed;
			break;
		case Canvas.LEFT:
			leftHeld = pressed;
			break;
		case Canvas.RIGHT:
			rightHeld = pressed;
			break;
		case Canvas.FIRE:
			interactHeld = pressed;
			break;
		default:
			break;
		}
	}

	public void paint(Graphics gr) {
		graphics = gr;
		directGraphics = DirectUtils.getDirectGraphics(graphics);

		if (optionsOpen) {
			gr.setFont(largeFont);
			gr.setColor(0x990000);
			gr.drawRect(17, 24, 93, 80);
			gr.drawRect(18, 25, 93, 80);
			gr.setColor(0xffff99);
			gr.fillRect(18, 25, 92, 79);
			gr.setColor(0x990000);

			gr.drawString("Options", 44, 27, Graphics.TOP | Graphics.LEFT);
			gr.drawLine(17, (38), 110, (38));

			// Five rows are shown, centred on the cursor and wrapping at both ends. For example,
			// on the 7-item menu with cursor 0, the rows show items 5, 6, 0, 1, 2.
			int preLast = menuCursor - 2;
			int prevItem = menuCursor - 1;
			int centerItem = menuCursor;
			int nextItem = menuCursor + 1;
			int lastItem = menuCursor + 2;

			if (preLast < 0) {
				preLast += stateLengths[menuState];
			}
			if (prevItem < 0) {
				prevItem += stateLengths[menuState];
			}
			if (nextItem >= stateLengths[menuState]) {
				nextItem -= stateLengths[menuState];
			}
			if (lastItem >= stateLengths[menuState]) {
				lastItem -= stateLengths[menuState];
			}

			gr.setFont(smallFont);
			gr.drawString(LABELS[optionMatrix[menuState][preLast]], 19, 41,
					Graphics.TOP | Graphics.LEFT);
			gr.drawString(LABELS[optionMatrix[menuState][prevItem]], 19, 54,
					Graphics.TOP | Graphics.LEFT);

			gr.drawString(LABELS[optionMatrix[menuState][nextItem]], 19, 80,
					Graphics.TOP | Graphics.LEFT);
			gr.drawString(LABELS[optionMatrix[menuState][lastItem]], 19, 93,
					Graphics.TOP | Graphics.LEFT);

			gr.setColor(0x990000);
			gr.fillRect(17, 64, 93, 15);
			gr.setFont(largeFont);
			gr.setColor(0xffffff);
			gr.drawString(LABELS[optionMatrix[menuState][centerItem]], 19, 67,
					Graphics.TOP | Graphics.LEFT);

			gr.setColor(0x990000);
			gr.fillRect(84, 113, 44, 15);
			gr.setColor(0xffffff);
			gr.drawString("Select", 93, 116, Graphics.TOP | Graphics.LEFT);

			return;
		}
		switch (state) {

		case 13: {

			// The curtain closes over 8 frames: bars of pauseFade rows grow from the top and the
			// bottom and meet at 64, which covers all 128 rows.
			if (pauseFade < 64) {
				// When the pause comes from the menu, hideNotify did not capture the times, so
				// they are captured on the first curtain frame.
				if (pauseFade == 0) {
					long currentTimeMillis = System.currentTimeMillis();
					Stage stage = currentLevel;
					pausedLevelMillis = currentTimeMillis
							- Stage.startTimeMillis;
					pausedTotalMillis = totalTime + pausedLevelMillis;
				}
				currentLevel.render();
				player.draw(0, 0);
				currentLevel.renderItems();
				pauseFade += 8;
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0, 0, 100);
				graphics.fillRect(0, 0, 128, pauseFade);
				graphics.fillRect(0, 128 - pauseFade, 128, pauseFade);

				break;
			}
			graphics.setColor(0, 0, 100);
			graphics.fillRect(0, 0, 128, 128);

			graphics.setColor(255, 255, 0);
			graphics.setFont(Font.getFont(64, 0, 8));

			graphics.drawString("PRINCE OF PERSIA", 64, 9, 1 | 16);
			graphics.drawString("GAME PAUSED", 64, 30, 1 | 16);
			graphics.drawString("LEVEL TIME", 64, 55, 1 | 16);
			graphics.drawString("TOTAL TIME", 64, 95, 1 | 16);

			graphics.setFont(Font.getFont(64, 0, 8));

			// Times are shown as m:ss. For example, 125000 ms is 125 s, which gives "2:" then "0"
			// and "5", so "2:05".
			int i4 = (int) pausedLevelMillis / 1000;
			graphics.drawString(new StringBuffer().append(i4 / 60).append(":")
					.append(i4 % 60 / 10).append(i4 % 60 % 10).toString(), 64,
					70, 1 | 16);

			i4 = (int) pausedTotalMillis / 1000;
			graphics.drawString(new StringBuffer().append(i4 / 60).append(":")
					.append(i4 % 60 / 10).append(i4 % 60 % 10).toString(), 64,
					110, 1 | 16);
			break;
		}

		case 0: {
			fillScreen(0xffffff);
			// The image from loadFonts shows during the one frame before the slow resource load in
			// state 1, and fontImage is then replaced by the glyph strip used by drawText.
			graphics.drawImage(fontImage, 12, 50, 20);
			fontImage = null;
			try {
				fontImage = Image.createImage("/f");
			} catch (Exception e) {
			}

			state = 1;
			break;
		}

		case 1: {
			loadGame();
			break;
		}
		case 2: {
			// The credits screen stays for 2000 ms from the end of loadGame, then the main screen
			// follows.
			if (System.currentTimeMillis() - introStartMillis > 2000) {
				introImage = null;
				showScreen("/ca", (byte) 5, (byte) 3, false);
				return;
			}
			fillScreen(0);
			drawText("PRINCE OF PERSIA", 36, 8);
			drawText("<> 2003 NORTHWIND LTD.", 26, 17);
			drawText("- UNDER LICENSE BY", 31, 25);
			drawText("BLUEHILL MEDIA LTD.", 15, 33);
			drawText("BASED ON ALEX MARLOWE'S", 18, 63);
			drawText("PRINCE OF PERSIA", 36, 71);
			drawText("- <>1989 ALEX MARLOWE -", 19, 78);
			drawText("ALL RIGHTS RESERVED.", 30, 89);
			drawText("PRINCE OF PERSIA IS A", 27, 97);
			drawText("REGISTERED TRADEMARK OF", 23, 105);
			drawText("ALEX MARLOWE.", 39, 113);
			graphics.setClip(35, 42, 61, 19);
			graphics.drawImage(introImage, 35, 42, 20);
			// Cleared here so soft keys cannot open the menu until a state-3 screen has actually
			// been painted.
			introDrawn = false;
			break;
		}

		case 3: {
			directGraphics.drawPixels(screenBuffer, false, 0, 128, 0, 0, 128,
					128, 0, 444);
			// The menu hint blinks: frameCount / 8 flips every 8 frames, so it shows for 8 frames
			// and hides for 8.
			if (warningShown && (frameCount / 8 & 1) == 0) {
				graphics.setColor(0xffff99);
				graphics.fillRect(97, 117, 29, 9);
				graphics.setColor(0x990000);
				graphics.drawRect(97, 117, 29, 9);
				Font font = graphics.getFont();
				graphics.setFont(smallFont);
				graphics.drawString("menu", 99, 117, 20);
				graphics.setFont(font);
			}
			introDrawn = true;
			break;
		}
		case 7: {
			// Adds the level time to the total exactly once, because the state moves on to the
			// results screen right away.
			totalTime += levelTime;
			state = 12;
			playSound(2);
			break;
		}
		case 4: {
			currentLevel.update();
			updateCamera();
			currentLevel.render();
			player.draw(0, 0);
			currentLevel.renderItems();

			if (player.enabled) {
				// The black bars slide in 8 rows per frame up to 40 while player.enabled is true,
				// and slide back out while it is false.
				if (bannerHeight < 40) {
					bannerHeight += 8;
				}
				if (bannerHeight > 40) {
					bannerHeight = 40;
				}
			} else {
				if (bannerHeight > 0) {
					bannerHeight -= 8;
				}
				if (bannerHeight < 0) {
					bannerHeight = 0;
				}
			}
			if (bannerHeight != 0) {
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, bannerHeight);
				graphics.fillRect(0, 128 - bannerHeight, 128, bannerHeight);
			}

			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0, 0, 0);
			if (debugMode) {
				graphics.fillRect(0, 118, 128, 10);
				graphics.setFont(smallFont);
				graphics.setColor(0xffffff);
				graphics.drawString("* skips level", 36, 119, 20);
			} else {
				if (currentLevel.labelHovered && tipsOn) {
					graphics.fillRect(0, 119, 128, 9);
					// Stage.spriteSheet is the 128 × 5 image created in loadGame, drawn here as a
					// tip strip above the bottom edge.
					graphics.drawImage(Stage.spriteSheet, 0, 121, 20);
				}
				// Pins the corner image one pixel in from the bottom-right. For a 10 × 8 image
				// this is x = 117 and y = 118.
				graphics.drawImage(cornerImage, 128 - cornerImage.getWidth()
						- 1, 127 - cornerImage.getHeight() - 1, 20);
			}

			player.drawHealth();
			// While overlay is set, its countdown is drawn and the target's health bar is skipped.
			if (overlay != null) {
				overlay.updateCountdown();
				break;
			}
			if (player.target != null) {
				player.target.drawHealth();
			}
			break;
		}
		case 5: {
			currentLevel = null;
			// Loads the two 224-wide background strips into rows 0 and 48 of screenBuffer.
			// Progress is saved at the start of every level.
			loadTileMap("/b1", (byte) 0, (byte) 0, false, 224);
			loadTileMap("/b2", (byte) 0, (byte) 48, false, 224);
			saveProgress(false);
			currentLevel = new Stage();
			currentLevel.loadLevel(currentLevelIndex);
			playSound(1);

			state = 4;
			// Draws the first gameplay frame in the same paint, so no empty frame appears between
			// loading and play.
			currentLevel.update();
			updateCamera();
			currentLevel.render();
			player.draw(0, 0);
			currentLevel.renderItems();

			break;
		}

		case 6: {
			directGraphics.drawPixels(screenBuffer, false, 0, 128, 0, 0, 128,
					128, 0, 444);
			drawScrollText();
			break;
		}
		case 8: {
			directGraphics.drawPixels(screenBuffer, false, 0, 128, 0, 0, 128,
					128, 0, 444);
			drawScrollText();
			break;
		}

		case 9: {
			directGraphics.drawPixels(screenBuffer, false, 0, 128, 0, 0, 128,
					128, 0, 444);
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(64, 0, 8));

			// helpPage picks one of three credit pages, and the input handler leaves after the
			// third.
			switch (helpPage) {
			case 0: {
				graphics.drawString("PRINCE OF PERSIA", 64, 20, 1 | 16);
				String appProperty = CMIDlet.instance
						.getAppProperty("MIDlet-Version");
				graphics.drawString(new StringBuffer().append("Version ")
						.append(appProperty).toString(), 64, 35, 1 | 16);

				graphics.drawString("\u00a9 NORTHWIND 2003", 64, 55, 1 | 16);
				graphics.drawString("PROGRAMMING:", 64, 70, 1 | 16);
				graphics.drawString("Mark Evans", 64, 85, 1 | 16);
				graphics.drawString("Paul Rivers", 64, 100, 1 | 16);
				break;
			}
			case 1: {
				graphics.drawString("GRAPHICS:", 64, 20, 1 | 16);
				graphics.drawString("Anna Bell", 64, 35, 1 | 16);
				graphics.drawString("SOUND DESIGN:", 64, 50, 1 | 16);
				graphics.drawString("Leo Grant", 64, 65, 1 | 16);
				graphics.drawString("GAME DESIGN:", 64, 80, 1 | 16);
				graphics.drawString("Tom Harper", 64, 95, 1 | 16);
				break;
			}
			case 2: {
				graphics.drawString("ART DIRECTOR:", 64, 35, 1 | 16);
				graphics.drawString("Nick Stone", 64, 50, 1 | 16);
				graphics.drawString("PRODUCER:", 64, 65, 1 | 16);
				graphics.drawString("Eric Moore", 64, 80, 1 | 16);
				break;
			}
			default: {
				break;
			}
			} // end switch
			break;
		}

		case 10: {

			directGraphics.drawPixels(screenBuffer, false, 0, 128, 0, 0, 128,
					128, 0, 444);
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(64, 0, 8));

			switch (helpStep) {
			case 0: {

				drawText("MOVEMENT:", 43, 23);
				drawText("UP, 1, 2, 3:", 38, 34);
				drawText("JUMP OR CLIMB", 35, 42);
				drawText("DOWN, 8:", 45, 52);
				drawText("GO DOWN,", 45, 60);
				drawText("DRINK POTION", 37, 68);
				drawText("RIGHT, 6:", 43, 78);
				drawText("GO TO RIGHT", 39, 86);
				drawText("LEFT, 4:", 45, 96);
				drawText("GO TO LEFT", 41, 104);
				break;
			}
			case 1: {
				drawText("COMBAT:", 48, 23);
				drawText("0, SELECT:", 43, 33);
				drawText("DRAW SWORD", 41, 41);
				drawText("5, SELECT:", 43, 52);
				drawText("-IF SWORD IS DRAWN-", 24, 60);
				drawText("ATTACK", 49, 68);
				drawText("UP, 1, 2, 3:", 38, 79);
				drawText("PARRY", 51, 87);
				drawText("0, SELECT:", 43, 98);
				drawText("EXIT COMBAT", 40, 106);
				break;

			}
			case 2: {
				drawText("COMBO:", 51, 24);
				drawText("BLOCK+ATTACK COMBO:", 24, 37);
				drawText("UP, 1, 2, 3", 40, 46);
				drawText("+", 58, 55);
				drawText("5", 58, 64);
				drawText("PRESSING ATTACK", 31, 79);
				drawText("IMMEDIATELY AFTER", 26, 88);
				drawText("A PARRY TRIGGERS", 29, 97);
				drawText("A QUICK ATTACK", 33, 106);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 11: {
			player.respawn();
			state = 4;
			break;
		}
		case 12: {
			fillScreen(0);
			graphics.setColor(255, 255, 0);
			graphics.setFont(Font.getFont(64, 0, 8));
			graphics.drawString("LEVEL TIME", 64, 15, 1 | 16);
			graphics.drawString("BEST TIME", 64, 50, 1 | 16);
			graphics.drawString("TOTAL TIME", 64, 85, 1 | 16);
			graphics.setFont(Font.getFont(64, 0, 8));
			int i2 = (int) levelTime / 1000;
			graphics.drawString(new StringBuffer().append(i2 / 60).append(":")
					.append(i2 % 60 / 10).append(i2 % 60 % 10).toString(), 64,
					30, 1 | 16);
			// The best time is updated before it is drawn, so a new record shows on this screen.
			// saveProgress stores it at the start of the next level.
			if (levelTime < bestTimes[currentLevelIndex]) {
				bestTimes[currentLevelIndex] = levelTime;
			}
			int i3 = (int) bestTimes[currentLevelIndex] / 1000;
			graphics.drawString(new StringBuffer().append(i3 / 60).append(":")
					.append(i3 % 60 / 10).append(i3 % 60 % 10).toString(), 64,
					65, 1 | 16);
			i3 = (int) totalTime / 1000;
			graphics.drawString(new StringBuffer().append(i3 / 60).append(":")
					.append(i3 % 60 / 10).append(i3 % 60 % 10).toString(), 64,
					100, 1 | 16);
			break;
		}

		default:
			break;
		}

		// Counts every painted frame, but not frames where the options overlay returned early or
		// the credits screen ended.
		frameCount++;

	}

	static void resetKeys() {
		downHeld = false;
		upHeld = false;
		rightHeld = false;
		leftHeld = false;
		selectHeld = false;
		attackHeld = false;
		actionHeld = false;
		interactHeld = false;
	}

	void loadGame() {
		System.gc();
		resetKeys();

		try {
			cornerImage = Image.createImage("/triunghi.png");

			// Each resource file starts with a little-endian count read by readShort, followed by
			// that many 16-bit entries. Entry 5 is then overwritten with a fixed value.
			resourceStream = "a".getClass().getResourceAsStream("/p");
			short n = readShort();
			readShort();
			pixelSets[0] = new short[n];
			for (int i = 0; i < n; i++) {
				pixelSets[0][i] = readShort();
			}
			pixelSets[0][5] = 0xf0f;
			resourceStream.close();
			System.gc();
			resourceStream = "a".getClass().getResourceAsStream("/a");
			short n1 = readShort();
			short n2 = readShort();
			// The first n1 entries are read directly. The next n2 − n1 entries each copy an
			// earlier entry chosen by a single byte. For n1 = 10 and n2 = 14, ten shorts are read
			// and four copies follow.
			pixelSets[1] = new short[n1 / 2 + n2];
			for (int i = 0; i < n1; i++) {
				pixelSets[1][i] = readShort();
			}
			pixelSets[1][5] = 0xf0f;
			for (int i = 0; i < n2 - n1; i++) {
				pixelSets[1][i + n1] = pixelSets[1][readByte()];
			}
			resourceStream.close();
			System.gc();
			resourceStream = "a".getClass().getResourceAsStream("/e");
			short n3 = readShort();
			readShort();
			pixelSets[2] = new short[n3];
			for (int i = 0; i < n3; i++) {
				pixelSets[2][i] = readShort();
			}
			pixelSets[2][5] = 0xf0f;
			resourceStream.close();
			// Everything from here up to the two readBytes calls reads one stream in order.
			// paletteData and tileData continue from wherever the reads before them stopped.
			resourceStream = "a".getClass().getResourceAsStream("/d");
			stageData = new Sprite();
			stageData.loadAnimations();
			stageData.setAnimation(0);
			tileSet = new Coin(true);
			guardSet = new GuardEnemy(true);
			timerSource = new Rail(true);
			sprites = new Switch(true);
			effects = new Lift(true);
			audio = new ChaserEnemy(true);

			player = new Player();
			System.gc();
			// The chaser's animation slot 11 refers to the same object as the player's slot 12.
			audio.animations[11] = player.animations[12];
			paletteData = new byte[336];
			readBytes(paletteData);
			tileData = new byte[2688];
			readBytes(tileData);
			menuSprite = new Sprite();
			menuSprite.loadAnimations();
			menuSprite.setAnimation(0);

			resourceStream.close();
			byte[] buffer = new byte[2];
			resourceStream = "a".getClass().getResourceAsStream("/ga");
			// Sound file format: a count byte, then one big-endian two-byte length per sample,
			// then the sample bodies in order. For example, the bytes 0x01 0x2C give 300.
			// audioSamples holds up to 15 samples.
			byte len = (byte) resourceStream.read();
			int[] offsets = new int[len + 1];

			for (int i = 0; i < len; i++) {
				readBytes(buffer);
				offsets[i] = buffer[0] * 256 + (buffer[1] & 0xff);
			}

			for (int i = 0; i < len; i++) {
				audioSamples[i] = new byte[offsets[i]];
				readBytes(audioSamples[i]);
			}
			resourceStream.close();
			System.gc();
			resourceStream = "a".getClass().getResourceAsStream("/l");
			levelCount = readByte();
			levelTable = new int[levelCount];

			for (int i = 0; i < levelCount; i++) {
				// Level offsets are stored big-endian, unlike the little-endian shorts read by
				// readShort.
				levelTable[i] = resourceStream.read() * 256
						+ resourceStream.read();
			}

			resourceStream.close();
			introImage = Image.createImage("/lo");

		} catch (Exception e) {
		}
		// This runs even if a resource failed to load, because the empty catch above only skips
		// the rest of loading.
		Stage.spriteSheet = Image.createImage(128, 5);
		Stage.graphics = Stage.spriteSheet.getGraphics();

		cameraEnabled = true;
		introStartMillis = System.currentTimeMillis();
		state = 2;
		currentLevelIndex = 0;
		savedLevelIndex = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("prince_7210",
					true);
			if (store.getNumRecords() > 0
					&& store.getRecord(1, saveBuffer, 0) == saveBuffer.length) {
				savedLevelIndex = saveBuffer[0];
				soundOn = saveBuffer[1] == 1;

				for (int i = 0; i < 7; i++) {
					// Each pair stores whole minutes and seconds. For example, bytes 2 and 5
					// become 125000 ms, and the fraction of a second is lost on save.
					bestTimes[i] = (saveBuffer[2 + i * 2] & 0xff) * 60000
							+ (saveBuffer[2 + i * 2 + 1] & 0xff) * 1000;
				}

				totalTime = (saveBuffer[16] & 0xff) * 60000
						+ (saveBuffer[17] & 0xff) * 1000;
				tipsOn = saveBuffer[18] == 1;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	public static void playSound(int i) {
		if (!soundOn) {
			return;
		}
		if (currentSound == null) {
			// A single Sound object is reused. Later calls stop it when getState returns 0, then
			// re-initialize it with the new sample. play(1) gives a single play.
			currentSound = new Sound(audioSamples[i], 1);
		} else {
			if (currentSound.getState() == 0) {
				currentSound.stop();
			}
			currentSound.init(audioSamples[i], 1);
		}
		currentSound.play(1);
	}

	static void loadTileMap(String path, byte dx, byte dy, boolean mirror,
			int stride) {
		try {
			resourceStream = "a".getClass().getResourceAsStream(path);
			short width = readShort();
			short height = readShort();
			short paletteCount = readShort();

			for (int p = 0; p < paletteCount; p++) {
				paletteLookup[p] = readShort();
			}

			for (int py = 0; py < height; py++) {
				for (int px = 0; px < width; px++) {
					int index = resourceStream.read();
					// Only palette entries with a non-zero top nibble are written, so other
					// entries leave the underlying layer visible when layers are stacked.
					if ((paletteLookup[index] & 0xf000) != 0) {
						// The destination index is (dy + py) × stride + px + dx. For stride 224,
						// dy 48 and pixel (0, 0), this is 10752.
						screenBuffer[(dy + py) * stride + px + dx] = paletteLookup[index];
						if (mirror) {
							// Mirroring also writes each pixel at 2 × width − 1 − px. For a
							// 64-wide half, column 0 lands at column 127 and builds a symmetric
							// 128-wide screen.
							screenBuffer[(dy + py) * stride + 2 * width - 1
									- px + dx] = paletteLookup[index];
						}
					}

				}

			}
			resourceStream.close();
			System.gc();

		} catch (Exception e) {
		}
	}

	static void showScreen(String path, byte dx, byte dy, boolean withFrame) {

		// Only the "/ca" screen enables the options menu and the blinking hint in state 3.
		warningShown = path.compareTo("/ca") == 0;
		state = 3;
		// Layers stack in order: the mirrored base, then the optional frame at (24, 15), then the
		// requested picture at (dx, dy).
		loadTileMap("/ch", (byte) 0, (byte) 0, true, 128);
		if (withFrame) {
			loadTileMap("/po", (byte) 24, (byte) 15, true, 128);
		}
		loadTileMap(path, dx, dy, false, 128);
		playSound(0);

	}

	static void updateCamera() {
		if (cameraEnabled) {
			// Centres the view on the player, aimed 13 pixels above posY, and clamps it to the
			// level's scroll range. For example, posX 50 gives −14, which is clamped to 0, and
			// posX 200 gives 136 if maxScrollX allows.
			int focusX = player.posX;
			int focusY = player.posY - 13;
			focusX -= 64;
			if (focusX < 0) {
				focusX = 0;
			}
			if (focusX > currentLevel.maxScrollX) {
				focusX = currentLevel.maxScrollX;
			}
			focusY -= 64;
			if (focusY <= 0) {
				focusY = 0;
			} else if (focusY >= currentLevel.maxScrollY) {
				focusY = currentLevel.maxScrollY;
			}
			currentLevel.scrollX = focusX;
			currentLevel.scrollY = focusY;
		}
	}

	static void saveProgress(boolean advance) {
		savedLevelIndex = currentLevelIndex;
		// With advance, the next level index is saved, wrapping to 0 after the last one. Every
		// call shown here passes false.
		if (advance) {
			savedLevelIndex++;
			if (savedLevelIndex == levelCount) {
				savedLevelIndex = 0;
			}
		}
		saveBuffer[0] = (byte) savedLevelIndex;
		saveBuffer[1] = (byte) (soundOn ? 1 : 0);
		for (int i = 0; i < 7; i++) {
			// Casting to byte keeps only the low 8 bits, and loadGame reads them back unsigned, so
			// minutes round-trip only up to 255. The start value of 1000000 ms stores as 16 and
			// 40.
			saveBuffer[2 + i * 2] = (byte) (bestTimes[i] / 1000 / 60);
			saveBuffer[2 + i * 2 + 1] = (byte) (bestTimes[i] / 1000 % 60);
		}
		saveBuffer[16] = (byte) (totalTime / 1000 / 60);
		saveBuffer[17] = (byte) (totalTime / 1000 % 60);
		saveBuffer[18] = (byte) (tipsOn ? 1 : 0);
		try {
			RecordStore store = RecordStore.openRecordStore("prince_7210",
					true);
			// The save is always record 1: overwritten if it exists, otherwise added as the first
			// record.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, saveBuffer, 0, saveBuffer.length);
			} else {
				store.addRecord(saveBuffer, 0, saveBuffer.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static byte readByte() {
		try {
			// At end of stream, read() returns −1, which this returns as the byte −1.
			return (byte) resourceStream.read();
		} catch (Exception e) {
			return 0;
		}
	}

	static short readShort() {
		int hi = 0;
		int lo = 0;
		try {
			// Reads little-endian: the low byte comes first. For example, bytes 0x34 0x12 give
			// 0x1234.
			lo = resourceStream.read();
			hi = resourceStream.read();
		} catch (Exception e) {
			return 0;
		}
		return (short) ((hi << 8) + lo);
	}

	static void readBytes(byte[] buffer) {
		try {
			int got = 0;
			// Loops because one read may return fewer bytes than asked for. If the stream ends
			// early, the rest of the buffer keeps its old contents.
			while (got < buffer.length) {
				int r = resourceStream.read(buffer, got, buffer.length - got);
				if (r < 0) {
					break;
				}
				got += r;
			}
		} catch (Exception e) {
		}
	}

	// Starts a new game from the first level and shows the intro story.
	static void showStory() {
		currentLevelIndex = 0;
		setScrollText("THE TWO MOST\\BEAUTIFUL PRINCESSES\\OF THE KINGDOM\\HAVE BEEN KIDNAPPED\\BY THE VIZIER TO\\CARRY OUT\\EXPERIMENTS\\ON ABSTINENCE.\\THE SULTAN'S REAL\\MAD! HIS NEED TO\\OFFER LOVE IS\\TEARING HIM APART!\\TWO FEMALE PRISONERS\\AND ONLY YOU CAN\\SET THEM FREE AND\\ESCORT THEM BACK\\TO LIFE.",
				25, 95);
		totalTime = 0;
		// showScreen sets state 3, so state 6 must be assigned after it for the story paging to
		// take over.
		showScreen("/v", (byte) 24, (byte) 15, false);
		state = 6;
		playSound(3);
	}

	public void showOptions(int i) {
		// The index must be 0 or 1 to match the rows of optionMatrix and stateLengths.
		if (i < 0 || i > 2) {
			return;
		}
		optionsOpen = true;
		menuState = (byte) i;
		menuCursor = 0;
		// Refreshes the toggle labels from the flags, because loadGame may have restored them from
		// the save record.
		if (soundOn) {
			optionMatrix[0][2] = 3;
			optionMatrix[1][3] = 3;
		} else {
			optionMatrix[0][2] = 2;
			optionMatrix[1][3] = 2;
		}
		if (tipsOn) {
			optionMatrix[0][6] = 11;
			optionMatrix[1][6] = 11;
		} else {
			optionMatrix[0][6] = 12;
			optionMatrix[1][6] = 12;
		}
	}

	/**
	 * Sets up paged text with the specified position and content.
	 *
	 * @param x The text content, lines separated by backslashes
	 * @param y Starting x coordinate
	 * @param c Starting y coordinate
	 */

	static void setScrollText(String x, int y, int c) {
		// The x value is shifted one pixel left before being stored as the left edge used by
		// drawScrollText.
		scrollLeft = y - 1;
		scrollTop = c;
		scrollContent = x;
		scrollSlice = 0;
		scrollSpeedFactor = 0;
	}

	/**
	 * Draws the current page of the text, at most three lines, each centered.
	 * Handles line breaks using the backslash character as delimiter.
	 */
	void drawScrollText() {
		int currentY = scrollTop;
		int lineNum = 0;
		int lineStart = scrollSlice;
		int pos = lineStart;

		// Measures the first line on the page, from scrollSlice to the next backslash or the end
		// of the text, so it can be centred.
		while (pos < scrollContent.length()
				&& scrollContent.charAt(pos) != '\\') {
			pos++;
		}
		int lineLength = pos - lineStart;

		int i;
		// Each backslash moves down 6 pixels and measures the next line. Reaching a character on a
		// fourth line stops drawing, which leaves i at the start of the next page.
		for (i = scrollSlice; i < scrollContent.length(); i++) {

			if (scrollContent.charAt(i) == '\\') {
				currentY = currentY + 6;
				lineStart = i + 1;
				lineNum++;
				pos = lineStart;

				while (pos < scrollContent.length()
						&& scrollContent.charAt(pos) != '\\') {
					pos++;
				}
				lineLength = pos - lineStart;
				continue;
			}

			if (lineNum == 3) {
				break;
			}

			char charCode = scrollContent.charAt(i);
			// Glyphs are 4 pixels wide in one strip starting at the space character. For example,
			// 'A' (65) is at offset 132.
			int fontOffset = (charCode - ' ') * 4;
			// Centres the line in 78 pixels. For a 12-character line, (78 − 48) / 2 = 15, and with
			// scrollLeft 24 it starts at x = 39.
			int lineX = (78 - lineLength * 4) / 2;
			int drawX = scrollLeft + lineX + (i - lineStart) * 4;
			// Clipping to a 4 × 5 cell and drawing the whole strip shifted left shows only the one
			// glyph.
			graphics.setClip(drawX, currentY, 4, 5);
			graphics.drawImage(fontImage, drawX - fontOffset, currentY, 20);
		}
		scrollSpeedFactor = i;
	}

	boolean hasMoreText() {
		// Moves to the page after the one last drawn. It gives the right page only after
		// drawScrollText has run for the current page.
		scrollSlice = scrollSpeedFactor;
		return scrollSlice < scrollContent.length();
	}

	void drawText(String str, int posX, int posY) {
		int startX = posX;
		int lineStart = 0;

		for (int i = 0; i < str.length(); i++) {


			if (str.charAt(i) == '\\') {
				posY = posY + 6;
				lineStart = i + 1;
			} else {
				int fontIndex = (str.charAt(i) - 32) * 4;
				int charX = startX + (i - lineStart) * 4;
				graphics.setClip(charX, posY, 4, 5);
				graphics.drawImage(fontImage, charX - fontIndex, posY, 20);
			}
		}
	}
}
