import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

	static long seed = 86789366528366200L;
	static Game gameScreen;
	static CMIDlet instance;
	private Thread gameThread;

	public CMIDlet() {
		super();
		System.gc();
		CMIDlet.instance = this;
		CMIDlet.gameScreen = new Game();
		CMIDlet.gameScreen.midlet = this;
	}

	// Called when app is started.
	public void startApp() {
		CMIDlet.gameScreen.loadFonts();
		// Runs on every start call, including a resume after pauseApp, but starts a game thread
		// only when none is running.
		if (gameThread == null || !gameThread.isAlive()) {
			gameThread = new Thread(CMIDlet.gameScreen);
			gameThread.start();
		}
		Display.getDisplay(this).setCurrent(CMIDlet.gameScreen);
	}

	// Called when pausing app.
	public void pauseApp() {
		this.notifyPaused();
	}

	// Called when exiting
	public void destroyApp(boolean unconditional) {
		// Progress is saved before the display is cleared and the MIDlet reports itself destroyed.
		Game.saveProgress(false);
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
	}
}
