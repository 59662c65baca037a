import javax.microedition.lcdui.Display;

/**
 * Starts the game in MicroEmulator with no window, as the start command does, and presses its
 * keys. The game is one static program, so every test shares the same running copy.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static DataReader canvas;

    private static Thread emulator;

    static synchronized DataReader start() throws InterruptedException {
        if (emulator == null) {
            emulator = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                            "GloftRGAR", "--propertiesjad", "src/main/jad/GloftRGAR.jad" });
                }
            };
            emulator.setDaemon(true);
            emulator.start();
        }
        // a busy machine may take long to start the game: wait by the clock, not by a count
        for (long end = System.currentTimeMillis() + 180000; canvas == null; Thread.sleep(50)) {
            canvas = current();
            if (canvas == null && System.currentTimeMillis() > end) {
                throw new AssertionError("the game showed no canvas within 180 s of its start");
            }
        }
        return canvas;
    }

    private static DataReader current() {
        // only once a frame is drawn has startApp made the display: asking for it earlier from this
        // thread may race startApp and leave the game's canvas on a second display
        if (GloftRGAR.instance == null || DataReader.frameCount == 0) {
            return null;
        }
        Object shown = Display.getDisplay(GloftRGAR.instance).getCurrent();
        return shown instanceof DataReader ? (DataReader) shown : null;
    }

    /** Waits until the game has drawn n more frames. */
    static void frames(int n) throws InterruptedException {
        int end = DataReader.frameCount + n;
        for (int i = 0; i < 100 * n && DataReader.frameCount < end; i++) {
            Thread.sleep(10);
        }
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits up to the given time for the state on top of the screen stack; true if reached. */
    static boolean waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (DataReader.getCurrentScreen() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static void toMainMenu() throws InterruptedException {
        toMainMenu(RIGHT_SOFT);
    }

    /**
     * Starts the game if needed and goes through the splash, logo, sound prompt and title; the
     * sound prompt is answered with the given soft key (left: sound on, right: off).
     */
    static void toMainMenu(int soundKey) throws InterruptedException {
        start();
        if (DataReader.getCurrentScreen() == 6) {
            return;
        }
        if (waitFor(2, 15000)) {
            press(soundKey);
        }
        if (waitFor(3, 10000)) {
            press(FIRE);
        }
        waitFor(6, 10000);
        frames(3);
    }
}
