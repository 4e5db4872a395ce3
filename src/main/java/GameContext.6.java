/*
 * Plays music and sound effects, draws and advances dialog boxes, and unpacks LZMA-compressed
 * resources, all through static state on one Canvas. loadSounds fills sd once; loadSound then
 * builds a Player from an entry's leading bytes, and playMusic and playSound either reuse or
 * rebuild the one music player and the one effect player. setDialog fills the dialog lines and
 * resets timer and dialogPos; each frame, drawScene draws the active dialog and moves it forward
 * by key input. openCompressedResource calls decompress, which drives the bit decoders below, and
 * these share rangeValue, codeValue, inPos and probs, so only one decode may run at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so all methods read and write one shared set of sound, dialog and decoder
 * state.
 */
final class GameContext extends Canvas implements Runnable, PlayerListener
{
	static SpriteSheet					mainFont;
	static SpriteSheet					bodyFont;

	// Sprite sheets
	static SpriteSheet					bgSheet			= null;
	static SpriteSheet					heroSheet		= null;
	static SpriteSheet					effectSheet		= null;
	static SpriteSheet					altSheet		= null;

	public static SpriteSheet[]			sprites;

	public static BitmapFont			chineseFont		= new BitmapFont( "ChineseFont.pak" );

	private static Graphics				g;

	public static int					ss;
	public static int					frameCounter;
	public static int					cameraVX;
	public static int					cameraVY;
	public static int					cameraY;
	public static int					nw;
	public static int					nh;
	public static int					mx;
	public static int					my;
	public static int					uy;
	public static int					fn;
	public static int					ll;
	public static int					g_sh			= -2048;

	static int[]						buffer			= new int[ 500 ];

	static int							stepCounter		= 0;

	public static int					currentLevel;
	public static int					gridSize		= 24;
	public static int					slotIndex;

	static boolean						allowInput		= true;

	// Sound data, indices below 18 are music, the rest are effects
	public static byte[][]				sd				= new byte[ 37 ][];

	/**
	 * currentSTrack holds the only loaded music player and sfx the only loaded effect player; nxs
	 * serves effect 29 alone, so that effect never displaces sfx.
	 */
	public static Player				currentSTrack	= null, sfx = null, nxs = null;
	/**
	 * ir gates effects in playSound and ig gates music in playMusic; when either is false, the
	 * matching calls do nothing.
	 */
	public static boolean				ir				= true, ig = true;
	/**
	 * csi is the music channel last started (-1 for none), prevSTrack the channel loaded into
	 * currentSTrack, and ss2 the effect loaded into sfx; playMusic and clearScreenState reset nsi
	 * to -1.
	 */
	public static int					csi				= -1, prevSTrack = -1, ss2 = -1, nsi = -1;

	private static GameObject			back;

	// Dialog
	public static int					dialogType;
	public static int					dialogIndex;
	public static int					dialogCount;
	/**
	 * Filled by setDialog, one entry per line, and indexed by dialogIndex while the dialog runs.
	 */
	public static String[]				dialogText		= new String[ 15 ];
	public static int					dialogStyles[]	= new int[ 15 ];

	/**
	 * One 240 by 10 strip of translucent black, filled by initBackBuffer and stamped down a panel
	 * by drawPanel.
	 */
	private static int[]				buffer2400		= new int[ 2400 ];

	static int							timer;
	/**
	 * dialogPos counts up toward measureWrappedWidth to reveal text; timer grows by 5 on each page
	 * turn and is passed with 5 to the wrapped-text calls.
	 */
	static int							dialogPos;
	static int							skipKey			= 0;
	public static boolean				highlight;

	// LZMA decoder state
	static byte[]						inBuf;
	static int							inSize;
	/**
	 * Held as longs so the 32-bit unsigned range and code values never turn negative; rangeValue
	 * starts at 0xffffffff.
	 */
	static long							rangeValue;
	static long							codeValue;
	static byte[]						outBuf;
	static int							inPos;
	/**
	 * One adaptive probability per context on a 0..2048 scale, reset to 1024 (one half) before
	 * each decode.
	 */
	private static short[]				probs;

	public static boolean				fading;
	public static int					fadeTimer;
	public static int					fadeSpeed;

	/**
	 * 5760 is 240 by 24, one full-width strip for fillBackground.
	 */
	static int[]						fillBuffer		= new int[ 5760 ];

	public final static void loadSounds()
	{
		try
		{
			// Entries are read in index order; an exception stops the loop and leaves the later
			// entries null, which loadSound skips.
			loadOpenResource( "/19" );

			for( int i = 0; i < sd.length; i++ )
			{
				sd[ i ] = readEntry( i );
			}

			closeResource();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// Effect 29 is realized and prefetched once here, so playSound can restart it without
		// building a new player.
		try
		{
			// Effect 29 keeps its own player
			if( sd[ 29 ] != null && sd[ 29 ].length > 0 )
			{
				nxs = Manager.createPlayer( new ByteArrayInputStream( sd[ 29 ] ), "audio/x-wav" );
				nxs.realize();
				nxs.prefetch();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closes the old player of the same group first (music below 18, effects otherwise), then
	 * picks the content type from the first four bytes: "RIFF" means wav, "MThd" means MIDI,
	 * anything else is tried as AMR. On an empty entry or a failed creation the result is null.
	 */
	public final static void loadSound( final int screen )
	{
		if( screen < 18 )
		{
			// stop
			try
			{
				if( currentSTrack != null )
				{
					currentSTrack.stop();
					currentSTrack.close();
					currentSTrack = null;
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}

			// Cleared before loading, so a failed load never leaves csi naming a player that was
			// just closed.
			csi = -1;
			prevSTrack = -1;
		}
		else
		{
			try
			{
				if( sfx != null )
				{
					sfx.stop();
					sfx.close();
					sfx = null;
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}

			ss2 = -1;
		}

		Player currentSound = null;

		try
		{
			if( sd[ ( screen ) ] != null && sd[ ( screen ) ].length > 0 )
			{
				// wav
				if( sd[ ( screen ) ][ 0 ] == 'R' && sd[ screen ][ 1 ] == 'I'
						&& sd[ screen ][ 2 ] == 'F' && sd[ screen ][ 3 ] == 'F' )
				{
					currentSound = Manager.createPlayer( new ByteArrayInputStream( sd[ screen ] ),
							"audio/x-wav" );
				}
				else
				// MIDI
				if( sd[ ( screen ) ][ 0 ] == 'M' && sd[ screen ][ 1 ] == 'T'
						&& sd[ screen ][ 2 ] == 'h' && sd[ screen ][ 3 ] == 'd' )
				{
					currentSound = Manager.createPlayer( new ByteArrayInputStream( sd[ screen ] ),
							"audio/midi" );
				}
				else
				// Else AMR
				{
					currentSound = Manager.createPlayer( new ByteArrayInputStream( sd[ screen ] ),
							"audio/amr" );
				}

				currentSound.realize();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// Stored even when null, so callers test currentSTrack or sfx before starting them.
		if( screen < 18 )
		{
			currentSTrack = currentSound;
			prevSTrack = screen;
		}
		else
		{
			sfx = currentSound;
			ss2 = screen;
		}
	}

	public final static void openScreen( final int channel )
	{
		playMusic( channel, -1 );
	}

	/**
	 * A channel that is already playing is left alone; a channel whose player is still loaded is
	 * rewound to time 0; any other channel is reloaded. Channels outside 0..17 do nothing.
	 */
	public final static void playMusic( final int channel, final int time )
	{
		nsi = -1;

		if( ig && channel >= 0 && channel < 18 )
		{
			if( channel == csi )
			{
				return;
			}
			else
			if( prevSTrack == channel && currentSTrack != null )
			{
				// only rewind
				try
				{
					currentSTrack.setMediaTime( 0 );
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
			}
			else
			{
				loadSound( channel );
			}

			if( currentSTrack == null )
			{
				return;
			}

			try
			{
				currentSTrack.start();
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}

			// Set only after a start attempt, so clearScreenState knows there is a track to stop.
			csi = channel;
		}
	}

	/**
	 * Stops the track without closing it, so a later playMusic on the same channel can rewind the
	 * loaded player instead of rebuilding it.
	 */
	public final static void clearScreenState()
	{
		// Stop Music
		if( csi >= 0 )
		{
			try
			{
				currentSTrack.stop();
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}

			csi = -1;
		}

		nsi = -1;
	}

	public final static void playSound( final int index )
	{
		playSound( index, 1, true );
	}

	public final static void playSound( final int sound, int repeat, final boolean replay )
	{
		// Indices 18..36 are effects; a call on an effect that is already running returns without
		// restarting it.
		if( ir && sound >= 18 && sound < 37 )
		{
			if( sound == 29 )
			{
				try
				{
					if( nxs.getState() == Player.STARTED )
					{
						return;
					}

					nxs.setMediaTime( 0 );
					nxs.start();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

				return;
			}
			else
			if( sfx != null && ss2 == sound )
			{
				try
				{
					if( sfx.getState() == Player.STARTED )
					{
						return;
					}

					sfx.setMediaTime( 0 );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
			else
			{
				// A different effect replaces sfx, and loadSound closes the previous one first.
				loadSound( sound );
			}

			if( sfx == null )
			{
				return;
			}

			try
			{
				sfx.start();
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}

	public void playerUpdate( final Player player, final String event, final Object eventData )
	{
		try
		{
			if( !event.equals( "endOfMedia" ) )
			{
				event.equals( "error" );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			csi = -1;
		}
	}

	/**
	 * Types 0, 4, 5 and 7 take the single string d; type 8 takes d and l; other types take lines
	 * d..l, each led by a style digit. For example, d=10 and l=12 give dialogCount 3, and the line
	 * "2Hi" gives style 2 and text "Hi". Returns false only when d is -1.
	 */
	public final static boolean setDialog( final int t, final int s, int d, int l )
	{
		if( d == -1 )
		{
			// Cancel
			return false;
		}

		dialogType = t;

		if( t == 0 || t == 4 || t == 5 || t == 7 )
		{
			dialogText[ 0 ] = getString( s, d );
		}
		else
		if( t == 8 )
		{
			dialogText[ 0 ] = getString( s, d );
			dialogText[ 1 ] = getString( s, l );
		}
		else
		{
			// An end before the start is clamped, so at least one line is always shown.
			if( l < d )
			{
				l = d;
			}

			int h;

			dialogCount = ( h = l - d + 1 );

			// First character of each line holds its style
			for( int i = 0; i < h; i++ )
			{
				String line = getString( s, d + i );
				dialogStyles[ i ] = line.charAt( 0 ) - '0';
				dialogText[ i ] = line.substring( 1, line.length() ).trim();
			}

			dialogIndex = 0;
		}

		timer = 0;
		dialogPos = 1;

		// Camera movement is zeroed whenever a dialog opens.
		cameraVX = cameraVY = 0;

		return true;
	}

	public final static void initBackBuffer()
	{
		back = new GameObject();
		back.sheet = bgSheet;
		back.y = 0;

		for( int x = 0; x < buffer2400.length; x++ )
		{
			// 0xc0 << 24 is black with alpha 192; drawRGB with alpha processing blends it over the
			// scene.
			buffer2400[ x ] = ( 0xc0 ) << 24;
		}
	}

	final static void drawPanel( int dwX, int dwY, int width, int height )
	{
		// Stamps the 10-row strip at each multiple of 10, so a height that is not a multiple of 10
		// overdraws the last strip by up to 9 rows.
		for( int i = 0; i < height; i += 10 )
		{
			g.drawRGB( buffer2400, 0, width, dwX, dwY + i, width, 10, true );
		}

		// The border is two lines thick, light outside and dark inside; side lines are drawn only
		// when the panel is narrower than the 240-pixel screen.
		g.setColor( 0x4DD3EA );
		g.drawLine( dwX, dwY - 2, dwX + width, dwY - 2 );
		g.drawLine( dwX, dwY + height + 1, dwX + width, dwY + height + 1 );

		if( width < 240 )
		{
			g.drawLine( dwX - 2, dwY, dwX - 2, dwY + height );
			g.drawLine( dwX + width + 1, dwY, dwX + width + 1, dwY + height );
		}

		g.setColor( 0x3274C2 );
		g.drawLine( dwX, dwY - 1, dwX + width, dwY - 1 );
		g.drawLine( dwX, dwY + height, dwX + width, dwY + height );

		if( width < 240 )
		{
			g.drawLine( dwX - 1, dwY, dwX - 1, dwY + height );
			g.drawLine( dwX + width, dwY, dwX + width, dwY + height );
		}
	}

	private static void drawScene()
	{
		// Both draws the dialog and reads keys that call changeState, so each frame also moves the
		// dialog forward.
		g.setClip( 0, 0, 240, 320 );
		drawWorld();

		// Dialog
		int y = 0;

		switch( dialogType )
		{
			case 0:
			case 4:
			case 5:

				int dialogY, dialogH;
				if( dialogType == 4 || dialogType == 5 )
				{
					dialogY = 60;
				}
				else
				{
					dialogY = 240;
				}

				// Height is the measureTextWidth result plus 4, at least 60, and is pulled up to
				// end at 317. For example, dialogY 240 with height 100 gives 340, which is over
				// 317, so dialogY becomes 217.
				if( ( dialogH = ( bodyFont.measureTextWidth( dialogText[ 0 ], 240 ) + 4 ) ) < 60 )
				{
					dialogH = 60;
				}

				if( dialogY + dialogH > 317 )
				{
					dialogY = 317 - dialogH;
				}

				// Types 4 and 5 use a fixed 240-high panel with text centred 120 below its top;
				// type 0 uses the sized box with animated piece 24 near its lower right corner.
				if( dialogType == 4 || dialogType == 5 )
				{
					drawPanel( 0, dialogY, 240, 240 );
				}
				else
				{
					drawPanel( 0, dialogY, 240, dialogH );
					bgSheet.drawAnimPiece( g, 24, frameCounter % bgSheet.getAnimFrameCount( 24 ),
							232, dialogY + dialogH - 8, 0, 0, 0 );
				}

				if( dialogType == 4 || dialogType == 5 )
				{
					bodyFont.drawTextRight( g, dialogText[ 0 ], 120, dialogY + 120, 230, 3 );
				}
				else
				{
					bodyFont.drawTextRight( g, dialogText[ 0 ], 120, dialogY + dialogH / 2, 230, 3 );
				}

				// Closing leads to state 15 for type 5 and to state 8 otherwise.
				if( wasKeyPressed( 65568 ) || isKeyHeld( skipKey ) )
				{
					if( dialogType == 5 )
					{
						changeState( 15 );
					}
					else
					{
						changeState( 8 );
					}
				}

			break;

			case 1:
			case 2:
			case 3:

				g.setClip( 0, 0, 240, 320 );

				// Style 1 puts the box at y 198 with anim 8, style 2 at y 10 with anim 9, and
				// style 3 at y 10 with anim 2; any other style keeps y 0 and the previous anim.
				if( dialogStyles[ dialogIndex ] == 1 )
				{
					y = 198;
					back.setAnim( 8 );
				}
				else
				if( dialogStyles[ dialogIndex ] == 2 )
				{
					y = 10;
					back.setAnim( 9 );
				}
				else
				if( dialogStyles[ dialogIndex ] == 3 )
				{
					y = 10;
					back.setAnim( 2 );
				}

				drawPanel( 0, y, 240, 80 );
				back.z = y;
				back.draw( 0, 0 );

				if( highlight && timer > 0 )
				{
					bodyFont.setPalette( 1 );
				}
				else
				{
					bodyFont.setPalette( 0 );
				}

				bodyFont.setLineGap( 4 );
				bodyFont.drawWrappedText( g, dialogText[ dialogIndex ], 50, y + 4, 185,
						timer, 5, dialogPos, 20 );

				bodyFont.setLineGap( 3 );

				showMessage( getString( 0, 20 ), getString( 0, 17 ), false );

				// The first press reveals the rest of the page; a press on a fully shown page
				// turns it. timer grows by 5, and the page is the last when timer/5 exceeds
				// ceil(boxHeight/5)-1. With boxHeight 12 that limit is 2, so the third turn (timer
				// 15) ends the line.
				if( wasKeyPressed( 327712 ) )
				{
					boolean isLastBoxLine = false, isLastPage = false;

					int maxPos = bodyFont.measureWrappedWidth( dialogText[ dialogIndex ], 185, timer, 5 );

					if( dialogPos < maxPos )
					{
						// reveal the whole page at once
						dialogPos = maxPos;
					}
					else
					{
						isLastBoxLine = true;
						highlight = bodyFont.highlighted;
					}

					if( isLastBoxLine )
					{
						int boxHeight;

						timer += 5;

						if( ( boxHeight = bodyFont.measureWrappedHeight( dialogText[ dialogIndex ], 185 ) ) > 5 )
						{
							if( ( timer / 5 ) > ( ( boxHeight - 1 + 5 ) / 5 ) - 1 )
							{
								isLastPage = true;
							}
						}
						else
						{
							isLastPage = true;
						}
					}

					if( isLastPage )
					{
						// Capped at dialogCount, which marks the end of the dialog below.
						if( dialogIndex < dialogCount )
						{
							dialogIndex++;
						}

						timer = 0;
						dialogPos = 1;
					}
				}
				else
				if( wasKeyPressed( 131072 ) )
				{
					// The skip key jumps straight past the last line.
					dialogIndex = dialogCount;
					highlight = false;
				}
				else
				{
					// With no key pressed, the reveal moves on 3 units per frame until the page is
					// full.
					if( dialogPos < bodyFont.measureWrappedWidth( dialogText[ dialogIndex ], 185, timer, 5 ) )
					{
						dialogPos += 3;
					}
				}

				if( dialogIndex == dialogCount )
				{
					// A finished type 1 dialog on level 11 resets to level 0 and goes to state 2;
					// type 3 goes to state 15; all others go to state 8.
					if( dialogType == 1 )
					{
						if( currentLevel == 11 )
						{
							currentLevel = 0;
							resetAll();
							changeState( 2 );
						}
						else
						{
							changeState( 8 );
						}
					}
					else
					if( dialogType == 3 )
					{
						changeState( 15 );
					}
					else
					{
						changeState( 8 );
					}
				}

			break;

			case 8:
				updateIntro();
			break;

			default:
			break;
		}
	}

	static final void drawBottomBox( final int strID )
	{
		final String msg = getString( 3, strID );

		// Box height is the line count times the line height plus 10, anchored to the screen
		// bottom; 2 lines of height 14 give 38, so the box starts at 282.
		final int lineCount = bodyFont.measureWrappedHeight( msg, 200 );

		final int height = lineCount * bodyFont.getLineHeight() + 10;

		// Integer.MIN_VALUE is 0x80000000, black at alpha 128.
		fillBackground( g, 0, 320 - height, 240, height, Integer.MIN_VALUE );

		bodyFont.setPalette( 0 );
		bodyFont.drawTextRight( g, msg, 120, 320 - height / 2, 200, 3 );

		// Draw Lines directly
		g.setColor( 0x3274C2 );
		g.fillRect( 0, 320 - height - 2, 240, 1 );
		g.setColor( 0x4DD3EA );
		g.fillRect( 0, 320 - height - 1, 240, 1 );
	}

	static final void drawTopBox( final int strID )
	{
		String msg;

		int horis = 0;

		msg = getString( 3, strID );

		// Draw Back
		fillBackground( g, 0, 40, 240, 70, Integer.MIN_VALUE );

		bgSheet.drawAnimated( g, 8, true, 10, 40 - 5, 0, 0, 0 );

		bodyFont.setPalette( 0 );
		bodyFont.drawTextRight( g, msg, 35 + 110, 40 + 35, 170, 3 );

		// Draw Lines directly
		g.setColor( 0x3274C2 );
		g.fillRect( 0, 40 - 2, 240, 1 );
		g.fillRect( 0, 40 + 70 - 2, 240, 1 );
		g.setColor( 0x4DD3EA );
		g.fillRect( 0, 40 - 1, 240, 1 );
		g.fillRect( 0, 40 + 70 - 1, 240, 1 );
	}

	// Returns 255 once the input is exhausted
	static final int readByte()
	{
		// After the input runs out, the decoder reads 0xFF bytes and keeps going without failing.
		if( inPos == inSize )
		{
			return 255;
		}

		return inBuf[ inPos++ ] & 0xff;
	}

	static final void initDecoder(final byte[] in, final int len){
        inBuf = in;
        inSize = len;
        inPos = 0;
        
        codeValue = 0;
        rangeValue = 0xffffffffL;

        // The standard range-coded stream begins with a zero byte, so five bytes still fit in 32
        // bits.
        for(int i = 0; i < 5; i++)
        	codeValue = (codeValue << 8) | readByte();
    }

	// Range decoder: decodes one bit with adaptive probability
	static final int decodeBit(final int prob) {
        // The probability is that of a 0 bit, out of 2048. From range 0xffffffff and prob 1024,
        // bound is 0x7ffffc00; a 0 raises prob by (2048-1024)>>5 to 1056, and a 1 lowers it by
        // 1024>>5 to 992. The range is renormalised with one input byte whenever it falls below
        // 2^24.
        final long bound = (rangeValue >> 11) * probs[prob];

        if (codeValue < bound) {
        	rangeValue = bound;
            final int movePart = 2048 - probs[prob];
            probs[prob] = (short) (probs[prob] + (movePart >> 5));

            if (rangeValue < (1 << 24))
            {
            	codeValue = (codeValue << 8) | readByte();
            	rangeValue <<= 8;
            }

            return 0;
        }
        else {
        	rangeValue -= bound;
        	codeValue -= bound;
        	probs[prob] -= probs[prob] >> 5;
            if (rangeValue < (1 << 24)){
            	codeValue = (codeValue << 8) | readByte();
            	rangeValue <<= 8;
            }
            
            return 1;
        }
    }

	// Literal decoding against the byte at the last match distance
	static final int decodeMatchedByte(final int prob, byte b){
        // While decoded bits match the bits of b, each bit uses one of two 256-entry sub-tables at
        // prob+0x100 or prob+0x200, chosen by the match bit; after the first mismatch it falls
        // back to the plain tree at prob+i. The result lies in 256..511, and the caller masks it.
        int i = 1;
        
        do{
            final int matchBit = (b >> 7) & 1;
            b <<= 1;
            final int bit = decodeBit(prob + ((1 + matchBit) << 8) + i);
            i = (i << 1) | bit;
            if (matchBit != bit){
                while (i < 256){
                    i = (i << 1) | decodeBit(prob + i);
                }
                return i;
            }
        } while (i < 256);
        
        return i;
    }

	static final int decodeBitTree(final int offset){
        // Reads 8 bits, most significant first; the leading 1 in src is both the tree index and a
        // stop marker, ending at 256..511.
        int src = 1;
        do{
            src = (src << 1) | decodeBit(offset + src);
        } while (src < 256);
        
        return src;
    }

	final static int decodeDirect(int prob, int bits) {
        // Despite its name, this is a bit tree over adaptive contexts; the leading 1 is subtracted
        // at the end, so 3 bits give 8..15 minus 8, that is 0..7.
        int dest = 1;
        for (int i = bits; i > 0; i--) {
            dest = (dest << 1) + decodeBit(prob + dest);
        }
        
        return dest - (1 << bits);
    }

	static final int decodeLength(final int prob, final int posStep) {
        // Two choice bits pick the low range 0..7 (8 contexts per posState at prob+2), the mid
        // range 8..15 (at prob+130), or the high range 16..271 (at prob+258). The caller adds 2,
        // giving lengths 2..273.
        if (decodeBit(prob + 0) == 0){
            return decodeDirect(prob + 2 + (posStep << 3), 3);
        }
        
        if (decodeBit(prob + 1) == 0){
            return 8 + decodeDirect(prob + 130 + (posStep << 3), 3);
        }
        
        return 16 + decodeDirect(prob + 258, 8);
    }

	final static int decodeReverse(final int prob, final int bits) {
        // The same tree walk as decodeDirect, but each bit goes into dest least significant first.
        int src = 1;
        int dest = 0;
        
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(prob + src);
            src = (src << 1) + bit;
            dest |= bit << i;
        }
        
        return dest;
    }

	// Decodes bits with fixed probability one half
	final static int decodeDirectBits(final int bits){
        // The halving range splits each bit evenly, with no contexts; it works on local copies and
        // writes them back once.
        long range = rangeValue;
        long code = codeValue;
        int result = 0;
        
        for (int i = bits; i > 0; i--) {
            range >>= 1;
            
            result = result << 1;
            if (code >= range){
                code -= range;
                result |= 1;
            }
            
            if (range < (1 << 24)) {
                // Normalize
                range <<= 8;
                code = (code << 8) | readByte();
            }
        }
        
        rangeValue = range;
        codeValue = code;
        
        return result;
    }

	final static void decodeLzma(final int probsSize, final int numLitContexts,
			final int numBits_lp, final int numBits_pb, final byte[] inputStream, final int outStream_Size) {

        int length = inputStream.length;
        // Table layout: 0 is match flags by state and posState, 192..228 are the rep flags, 240 is
        // rep0-long, 432 is distance slots, 688 is special distance bits, 802 is align bits, 818
        // and 1332 are the two length coders, and 1846 starts the literal tables of 768 each.
        // lc=3, lp=0 gives 1846+768*8 = 7990.
        int totalProbs = 1846 + (768 << numLitContexts + numBits_lp);
        short[] p = probs;
        int state = 0;
        int match = 0;
        int previousByte = 0;
        int rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1;
        int uncompressedPos = 0;
        int pb_mask = (1 << numBits_pb) - 1;
        int lp_mask = (1 << numBits_lp) - 1;
        int len = 0;

        // decompress passes twice the table length, which equals totalProbs*2 exactly.
        if (probsSize < totalProbs * 2)
        	return;

        for (int i = 0; i < totalProbs; i++)
            p[i] = 1024;

        initDecoder(inputStream, length);

        while (uncompressedPos < outStream_Size) {
            int posState = uncompressedPos & pb_mask;

            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // The literal table is chosen from the low lp bits of the position and the top lc
                // bits of the previous byte; with lc=3 and previous byte 0xA5 that gives 5, so
                // 1846+3840.
                int lzmaProb = 1846 + 768 * (((uncompressedPos & lp_mask) << numLitContexts) + ((previousByte & 0xff) >> 8 - numLitContexts));
                
                if (state < 4) state = 0;
                else if (state < 10) state -= 3;
                else state -= 6;
                
                // Right after any match, the next literal is decoded against the byte at distance
                // rep0.
                if (match != 0){
                    previousByte = decodeMatchedByte(lzmaProb, outBuf[uncompressedPos - rep0]) & 0xff;
                    match = 0;
                } else
                    previousByte = decodeBitTree(lzmaProb) & 0xff;
                outBuf[uncompressedPos++] = (byte) previousByte;
                continue;
            }
            match = 1;

            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // A short rep copies one byte from distance rep0.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        // single byte at rep0
                        state = state < 7 ? 9 : 11;
                        previousByte = outBuf[uncompressedPos - rep0] & 0xff;
                        outBuf[uncompressedPos++] = (byte) previousByte;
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

                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);

                int path;
                // The 6-bit slot is chosen by length (capped at 3). Slots below 4 are the distance
                // itself; otherwise reg = (2|slot&1) << (slot/2-1). Slot 9 gives 3<<3 = 24 plus 3
                // reverse bits, so 24..31. From slot 14 on, the middle bits come at fixed odds and
                // the low 4 from the align tree.
                if ((path = decodeDirect(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    int oReg = (path >> 1) - 1;
                    int reg = (2 | path & 1) << oReg;
                    
                    if (path < 14) {
                        rep0 = reg + decodeReverse(688 + reg - path - 1, oReg);
                    } else {
                        rep0 = reg + (decodeDirectBits(oReg - 4) << 4) + decodeReverse(802, 4);
                    }
                } else {
                	rep0 = path;
                }
                
                // Coded distances are one less than the real back-reference, so this turns rep0
                // into a count of bytes back.
                rep0++;
            }

            len += 2;
            // Copying byte by byte lets a distance shorter than the length repeat freshly written
            // output; the copy stops at outStream_Size.
            do {
                previousByte = outBuf[uncompressedPos - rep0] & 0xff;
                outBuf[uncompressedPos++] = (byte) previousByte;
            } while (--len > 0 && uncompressedPos < outStream_Size);
        }
    }

	// Input: 13 byte LZMA header followed by the compressed data
	public final static void decompress(final byte[] obj)
			throws Exception {
        // Header layout: byte 0 holds the properties, 1..4 the dictionary size (unused, since all
        // output stays in outBuf), and 5..8 the low 32 bits of the output size.
        byte[] header = new byte[13];
        byte[] data = new byte[obj.length - 13];

        System.arraycopy(obj, 0, header, 0, 13);
        System.arraycopy(obj, 13, data, 0, data.length);

        int props[] = new int[5];
        for(int i = 0; i < 5; i++)
            props[i] = (header[i] & 0xff);
        
        int outSize = 0;
        for (int i = 0; i < 4; i++)
            outSize += ((header[i + 5] & 0xff) << (i << 3));

        // The properties byte is (pb*5+lp)*9+lc; 0x5D is 93, which gives pb 2, then lp 0 and lc 3.
        int lc = props[0];
        int pb = 0;
        for (; lc >= 45; lc -= 45)
            pb++;
        
        int lp = 0;
        for (; lc >= 9; lc -= 9)
            lp++;
 
        final int decSize = 1846 + (768 << lc + lp);

        outBuf = new byte[outSize];
        probs = new short[decSize];
        decodeLzma(decSize * 2, lc, lp, pb, data, outSize);
        
        // Tables and input are released, but outBuf stays for the caller to take.
        probs = null;
        inBuf = null;
    }

	public static final InputStream openCompressedResource(final String path) {
        // Reads a 4-byte big-endian length, then that many compressed bytes, and returns the
        // unpacked data as a stream; any exception gives null.
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            
            int size = dis.readInt();
            byte[] local = new byte[size];
            dis.readFully(local);
            dis.close();
            
            decompress(local);
            
            InputStream bais = new ByteArrayInputStream(outBuf);
            // Cleared so the static field holds no reference once the stream owns the bytes.
            outBuf = null;
            return bais;
        } catch (Exception e) {
            return null;
        }
    }

	static final void startShake(int amp, final int dir, final int color) 
	{
	    // Stores the amplitude in fadeTimer, negated for dir 1, and the color argument in
	    // fadeSpeed.
	    fading = true;
	    fadeTimer = amp;
	    fadeSpeed = color;
	    
	    if(dir == 1)
	    {
	    	fadeTimer *= (-1);
	    }
	}

	static final void stopShake(){
        fading = false;
        fadeTimer = 0;
    }

	static final void fillBackground(Graphics graphics, final int x, final int y, final int w, final int h, final int c) 
	{
	    // Fills the whole strip with c, clips to the target rectangle, and stamps 24-row strips
	    // downward; afterwards the clip is reset to the full 240 by 320 screen, not restored to
	    // any earlier clip.
	    for (int i = 0; i < fillBuffer.length; i++) 
	    {
	    	fillBuffer[i] = c;
	    }

	    graphics.setClip(x, y, w, h);
	    for (int sy = y; sy < y + h; sy += 24) 
	    {
	    	graphics.drawRGB(fillBuffer, 0, 240, x, sy, 240, 24, true);
	    }

	    graphics.setClip(0, 0, 240, 320);
	}
}
