/*
 * Loads sound clips from a pack into Game.soundData and plays them one at a time through one
 * shared static Player. playMusic, callable from any thread, only records the requested index in
 * pendingSound. The run loop, meant for its own thread, takes that request, rebuilds the player
 * when the index differs from previousSound, starts it and then clears the request unless a newer
 * one has arrived.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable
{
	/** player for the next media. */
	public static Player player;
	
	public static int previousSound = -1;
	public static int currentSound = -1;
	private boolean running = true;
	/**
	 * Written by playMusic and read by the run thread; -1 means no request is waiting.
	 */
	public volatile int pendingSound = -1;
	public static long lastPlayTime = 0;

	public static void loadSounds()
	{
		try 
		{
			Game.openPack("/17");

  			// Reads pack entries 0 to 36 in order; if any read throws, closePack is skipped.
  			for (int i = 0; i < 37; i++)
  			{
  				Game.soundData[i] = Game.readPackEntry(i);
  			}
  			Game.closePack();
		} catch (Exception e){
			e.printStackTrace();
		}
		 
	}

	private static void prepareSound(int index) 
	{
		
		System.out.println("IN soundSingleInit()::" + index);		
		if (index < 0) return;
			
		try 
		{	
			if (Game.soundData[index] != null)
			{
				
				if (Game.soundData[index].length > 0)
				{
						// pick the content type from the file header
						if (Game.soundData[index][0] == (byte) 'R' && Game.soundData[index][1] == (byte) 'I'
								&& Game.soundData[index][2] == (byte) 'F'
								&& Game.soundData[index][3] == (byte) 'F') {
							player = Manager.createPlayer(
									new ByteArrayInputStream(
											Game.soundData[index]),
									"audio/x-wav");
						}
						else if (Game.soundData[index][0] == (byte) 'M'
								&& Game.soundData[index][1] == (byte) 'T'
								&& Game.soundData[index][2] == (byte) 'h'
								&& Game.soundData[index][3] == (byte) 'd') {
							player = Manager.createPlayer(
									new ByteArrayInputStream(
											Game.soundData[index]),
									"audio/midi");
						} else 
						{
							player = Manager.createPlayer(
									new ByteArrayInputStream(
											Game.soundData[index]),									
									"audio/amr");
						}
								
						// Moves the player through REALIZED to PREFETCHED so the later start() in
						// run finds its resources ready.
						player.realize();
					    
						player.prefetch();
					
				}
			}
		} catch (Exception e) {
		
			e.printStackTrace();
			String sErr ="";
			sErr += e.getMessage();
			
		}
		
	}
	
	public static void stopMusic()
	{
		System.out.println("IN soundStopMusic()");			
		if (player != null && player.getState() == Player.STARTED)
		{
			try {
			player.stop();
			} catch (Exception e) {
				String sErr = "";
				sErr += e.getMessage();
			}
		}
	}
	
	private static void releasePlayer() 
	{
		System.out.println("IN soundSingleRelease()");		
		if (player != null) 
		{
			try
			{ 	
			player.stop();
			player.deallocate();
			player.close(); 
			player = null;
			}catch (Exception e) 
			{
				String sErr ="";
				sErr += e.getMessage();
			}
		}
	}
	
	public final void playMusic(int index)
	{
		System.out.println("soundPlayMusic, index: " + index);		
		
		// these sound indices are never played
		if (Game.soundEnabled == false || 
				index < 0 ||
				index == 7 || 
				index == 28 || 
				index == 20 || 
				index == 21 || 
				index == 24 || 
				index == 26)
		{
			return;
		}		
		
		// Drops requests that come within 700 ms of the last accepted one; a call at 1000 ms after
		// one accepted at 500 ms returns, and lastPlayTime stays 500.
		if (System.currentTimeMillis() - lastPlayTime < 700) return ; 
		lastPlayTime = System.currentTimeMillis();
		
		
		// While a player built for an index below 18 is still playing, new requests are ignored;
		// sounds 18 and up can be replaced.
		if(player != null && player.getState() == Player.STARTED && previousSound<18) 
		{ 		
			// Sound is playing.
			System.out.println("MIDIzz playing");	
			return;
		}
		synchronized (this)
		{
			pendingSound = index;
		}
	}
	
	public final void run() 
	{
			running = true;
			while (running) 
			{
				if (player != null)	
				{						
					String sSt = "";
					sSt += player.getState();
					sSt += " Snd ";
					sSt += currentSound;
				}	
				
				try 
				{
					int req = pendingSound;
					if (req != -1) 
					{
						System.out.println("in RUN().....Pending Sound." + pendingSound); 
						System.out.println("in RUN().....Previous Sound." + previousSound);				
						currentSound = req;
						
						// A repeat of the same index calls start on the existing player instead of
						// rebuilding it from the bytes.
						if (previousSound != req)
						{						
							previousSound = currentSound;
							releasePlayer();
							 prepareSound(req);
							
						}
						   
						 if (player != null) player.start();
						 synchronized (this)
						 {
							 // Clears the request only if no newer index was posted during
							 // preparation, so a later playMusic call is not lost.
							 if (pendingSound == req) pendingSound = -1;
						 }
					} 
					 else 
					{
						Thread.yield();
					}
				} catch (Exception E) 
				{
									
				}

			}
	
	}
}
