/*
 * Bridges the MIDlet lifecycle to a D instance: the constructor builds it, the first start runs
 * its one-time setup, and start, pause and destroy each call D's static methods.
 */
package prince;

import javax.microedition.midlet.MIDlet;

public class CMain extends MIDlet 
{


    private D game;
    static CMain instance = null;
    private boolean started = false;

    static long pauseToken = 9081L;

    

    public CMain() 
    {
        System.gc();
        game = new D();
        instance = this;
        
    }

    public final void startApp() 
    {        
        // The flag limits setup to the first start, because startApp runs again after every
        // resume.
        if (!started) 
        {
            game.B();
            started = true;
        }
        D.I(false);
        game.run();

    }

    public final void pauseApp() 
    {
        D.I(true);
        notifyPaused();                        
    }

    public final void destroyApp(boolean unconditional) 
    {
        D.Z();
        D.I();
        notifyDestroyed();
    }
}
