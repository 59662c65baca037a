/*
 * Stand-in for the outside promotion service that the platform screen (state 58) runs. The real
 * service is not rebuilt: this plain screen shows the title it is opened with and closes on FIRE
 * or the right soft key. It never sets pendingUrl, so no address is requested.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class PlatformUtil {
    // A URL the canvas hands to the platform on its next frame; the stand-in leaves it null.
    static String pendingUrl;
    private static String title;

    // The stand-in needs nothing from the MIDlet.
    static void init(MIDlet owner) {
    }

    static void open(String screenTitle, int page) {
        title = screenTitle;
    }

    // 25 is FIRE, 26 the right soft key: both close the screen.
    static boolean handleKey(int keyCode) {
        return keyCode == 25 || keyCode == 26;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        g.drawString(title == null ? "" : title, 104, 90, Graphics.TOP | Graphics.HCENTER);
    }
}
