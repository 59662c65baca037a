/*
 * MIDlet lifecycle that puts one shared DataReader screen on the display, resumes it by clearing
 * its paused flag, and drops the static references on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRGAR extends MIDlet {
    static GloftRGAR instance = null;
    private static DataReader screen;
    
    public GloftRGAR() {
        instance = this;
        // The screen is static, so a later construction reuses the existing DataReader.
        if (screen == null) {
            screen = new DataReader();
        }
    }
    
    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
        // startApp runs on first launch and on every resume.
        DataReader.paused = false;
    }
    
    public void pauseApp() {
        this.notifyPaused();
    }
    
    public void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
        instance = null;
        screen = null;
    }

    // Leaves the game from the exit confirmations of the main menu and the pause menu.
    static void exitApp() {
        instance.destroyApp(true);
    }
}
