/*
 * MIDlet lifecycle entry that creates one Battle canvas on first start, shows it and runs it on
 * its own thread, then reuses that canvas on later resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPOPZ
extends MIDlet {
    static GloftPOPZ instance;
    static Battle gameCanvas = null;
    static Display display = null;

    public GloftPOPZ() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // A resume after pausing only reshows the existing canvas, so a second game thread is not
        // started.
        if (gameCanvas == null) {
            gameCanvas = new Battle();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            display.setCurrent(gameCanvas);
        }
    }

    public final void pauseApp() {
        // Pausing is passed on to the canvas's own hide callback.
        gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean bl) {
        if (gameCanvas != null) {
            Battle.shutdown(true);
        }
        this.notifyDestroyed();
    }
}
