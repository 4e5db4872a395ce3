/*
 * Starts the game as a MIDlet: the constructor creates the GameScreen and stores itself in
 * instance. startApp refreshes the game screen with the display backlight on, and destroyApp
 * clears the display before telling the platform it has finished.
 */
package velbevo;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 */
public class VelbeVo extends MIDlet {
    
    static GameScreen game = null;
    static VelbeVo instance = null;
    static boolean paused = false;
    static long seed = 11261322L;

    public VelbeVo() {
        instance = this;
        game = new GameScreen();
    }

    public void startApp() {
        // Light 0 is the display backlight: set to full before refresh and turned off once refresh
        // returns.
        DeviceControl.setLights(0, 100);
        
        game.refresh();
        
        DeviceControl.setLights(0, 0);
    }

    protected void pauseApp() {
        paused = false;
    }

    protected void destroyApp(boolean conditional) {
        // Clears the current screen before notifyDestroyed, then drops the game reference.
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        game = null;
    }
}
