/*
 * Holds the static state shared by a Canvas-based game: a screen stack, a step-by-step resource
 * loader, key masks, text tables and drawing helpers. The stack methods mark screenChanged, clear
 * the key masks and call notifyScreen with 0 for the screen that becomes current and 3 for the one
 * leaving. beginLoading roots the stack at screen 11 and resets loadStep. loadNext is then called
 * repeatedly, and each call runs one step that opens an archive, reads entries into FrameSource
 * sprites, fonts, string tables or sound bytes, until it returns -1. The key callbacks accumulate
 * bits that only resetKeys clears here, and loadTexts turns raw byte blocks into texts[group].
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class DataReader extends Canvas implements Runnable
{
    private static int accentColor = 9650972;
    private static int defaultStep = 50;
    private static int[] levelValues = {50, 30, 24, 58, 43};
    private static int[] firstRange = {268, 277};
    private static int[] secondRange = {269, 279};
    private static int[] thirdRange = {270, 281};
    private static String[] nameList;
    private static String[] labels = null;
    private static String[] descriptions = null;
    private static String[] titles;
    private static String[] subtitles;
    static byte[][] dataBlocks;
    static byte[][] extraBlocks;
    static byte[] dataBuffer;
    private static String[] menuTexts;
    private static int counter = 0;
    static Graphics g;
    static int[] bandY;
    private static AnimationCursor selectionCursor;
    private static AnimationCursor focusCursor;
    private static AnimationCursor highlightCursor;
    private static AnimationCursor pointerCursor;
    static FrameSource largeFont;
    private static FrameSource activeLargeFont;
    static FrameSource activeSmallFont;
    static FrameSource smallFont;
    static FrameSource textFont;
    static FrameSource menuFont;
    private static FrameSource titleFont;
    static FrameSource headerFont;
    static FrameSource dialogSprite;
    private static FrameSource buttonSprite;
    static FrameSource iconSprite;
    static FrameSource frameSprite;
    static FrameSource extraSprite;
    static FrameSource arrowSprite;
    private static FrameSource backgroundSprite;
    public static long loadStartTime;
    static GameScreen cheapMover;
    static GameScreen2 expensiveMover;
    private static String[][] optionValues;
    private static String[][] optionOrder;
    private static final Random random;
    private static int resourceCount;
    private static byte[][] resourceCache;
    /**
     * Screen ids with the current one at stackTop; slots left by popScreen are reset to -1, while
     * setRootScreen leaves the older slots as they were.
     */
    private static int[] screenStack;
    private static int stackTop;
    /**
     * Index of the next loadNext step; beginLoading resets it to 0, and loading can end once it
     * reaches 28.
     */
    static int loadStep;
    private static int nextScreen;
    /**
     * When true, loadNext skips the intro image and the lines sprite and loads decorSprite in step
     * 5.
     */
    private static boolean compactMode;
    private static int[] sortOrder;
    private static FrameSource introSprite;
    private static boolean discardIntro;
    /**
     * Bit set when a key is pressed while its bit is not already in heldKeys.
     */
    static int pressedKeys;
    /**
     * Within this class only resetKeys clears these bits; keyReleased leaves them set.
     */
    static int heldKeys;
    private static int releasedKeys;
    /**
     * Bits of keys that were released while their bit was in heldKeys.
     */
    static int releasedHeldKeys;
    /**
     * Raw text bytes and end offsets per group; they are held only during loadTexts, which nulls
     * both when it finishes.
     */
    private static byte[][] textData;
    private static short[][] textOffsets;
    static String[][] texts;
    private static Image localImage;
    static FrameSource sheetSprite;
    static FrameSource[] bars;
    static boolean hasVariantText;
    /**
     * Added to text id 146 to pick the replacement for descriptions[11] when hasVariantText is
     * set.
     */
    private static byte variantIndex;
    private static FrameSource decorSprite;
    private static AnimationCursor frameCursor;
    private static FrameSource[] decorParts;
    private static AnimationCursor buttonCursorFirst;
    private static AnimationCursor buttonCursorSecond;
    private static AnimationCursor dialogCursorFirst;
    private static AnimationCursor dialogCursorSecond;
    private static AnimationCursor arrowCursorFirst;
    private static AnimationCursor arrowCursorSecond;
    private static AnimationCursor extraCursor;
    private static AnimationCursor frameCursorAlt;
    private static boolean screenChanged;
    private static String[][] menuValues;
    private static String[][] menuItems;
    static FrameSource lines;
    private static Player[] players;
    private static byte[][] sounddata;
    private static int[] soundRepeats;
    private static int[] soundPriorities;
    private static int pendingChoice;
    /**
     * True only after all seven sound entries have been read without an exception; while false,
     * step 27 allocates fresh arrays and rereads every entry.
     */
    private static boolean soundsLoaded;
    private static int[] resourceIds;

    // Replaces the whole screen stack with a single screen.
    private static void setRootScreen(int screen) {
        // Only the current top gets the leave call (3); entries below it get no call and keep
        // their ids in the array.
        screenChanged = true;
        resetKeys();
        notifyScreen(screenStack[stackTop], 3);
        stackTop = 0;
        screenStack[stackTop] = screen;
        notifyScreen(screen, 0);
    }

    /**
     * The screen below stays on the stack and gets no call; only the new top gets 0.
     */
    private static void pushScreen(int screen) {
        screenChanged = true;
        resetKeys();
        screenStack[++stackTop] = screen;
        notifyScreen(screen, 0);
    }

    /**
     * The screen that becomes current again gets no enter call.
     */
    private static void popScreen() {
        screenChanged = true;
        resetKeys();
        notifyScreen(screenStack[stackTop], 3);
        // The post-decrement writes -1 into the old top slot before stackTop moves down.
        screenStack[stackTop--] = -1;
    }

    static int getCurrentScreen() {
        return screenStack[stackTop];
    }

    private static void drawMessage(String message, boolean compact) {
        // The height is (wrapped lines, plus one unless compact) × line height + 24, and never
        // below 25. Example: 2 lines of height 10, not compact, gives 3 × 10 + 24 = 54, so the
        // text is drawn at y 62 + 27 = 89. The minimum only applies when the line term is 0.
        textFont.wrapText(message, 110);
        int height = (FrameSource.wrappedLines + (compact ? 0 : 1)) * textFont.lineHeight() + 24;
        if (height < 25) {
            height = 25;
        }
        textFont.drawText(g, message, 49, 62 + height / 2, 6, 110);
    }

    // Switches to the loading screen and releases resources the target screen does not need.
    static void beginLoading(int target) {
        pendingChoice = -1;
        resetState();
        loadStep = 0;
        // A negative target keeps the current stack; only the loader state is reset and memory
        // freed.
        if (target >= 0) {
            nextScreen = target;
            setRootScreen(11);
        }
        applyMode(2);
        freeMemory();
        // For targets 23, 20 and 40, and for 6 below, the game resources are dropped before
        // loading begins.
        if (target == 23 || target == 20 || target == 40) {
            releaseGameResources();
            localImage = null;
        }
        if (target == 6) {
            releaseGameResources();
        }
    }

    static FrameSource loadSprite(String archive, boolean flag, int entry, boolean close, int mode) {
        // With a null archive the entry is read from whichever archive is already open, which lets
        // callers read several entries between one openArchive and closeArchive.
        if (archive != null) {
            openArchive(archive, flag);
        }
        byte[] data = readEntry(entry, false, null);
        if (close) {
            closeArchive();
        } else {
            // When the archive stays open, the cached bytes of this entry are dropped so the
            // sprite holds the only reference; the last entry (resourceCount - 1) is kept, and
            // nothing happens when there is no cache.
            if (entry >= 0 && entry < resourceCount - 1 && resourceCache != null) {
                resourceCache[entry] = null;
            }
        }
        FrameSource sprite = new FrameSource();
        sprite.load(data, 0);
        return sprite;
    }

    static FrameSource loadSprite(String archive, boolean flag, int entry, boolean close) {
        // Forwards with flag false and mode -1 whatever flag is given.
        return loadSprite(archive, false, entry, close, -1);
    }

    static FrameSource loadSprite(String archive, boolean flag, int entry, boolean close, boolean prepare) {
        return loadSprite(archive, false, entry, close, -1, prepare);
    }

    static FrameSource loadSprite(String archive, boolean flag, int entry, boolean close, int mode, boolean prepare) {
        // With prepare set, prepareFrames(0, 0, -1, -1) and finishFrames run right after loading.
        FrameSource sprite = loadSprite(archive, flag, entry, close, mode);
        if (prepare) {
            sprite.prepareFrames(0, 0, -1, -1);
            sprite.finishFrames();
        }
        return sprite;
    }

    // Performs one loading step; returns the progress in percent, or -1 when loading is finished.
    private static int loadNext() {
        // Step numbers without a case, including 0, run freeMemory. Steps 11 to 28 that are listed
        // do nothing. While the minimum display time has not passed, later calls run step 28 and
        // then the default.
        switch (loadStep) {
            case 1:
                if (!compactMode) {
                    if (localImage == null) {
                        // The 208×208 offscreen image is kept across loads; the intro frame is
                        // drawn into it once per run of this step.
                        localImage = Image.createImage(208, 208);
                    }
                    introSprite = loadSprite("/it", false, 1, true);
                    // Palette 1 is selected unless the current screen id is 0.
                    if (screenStack[stackTop] != 0) {
                        introSprite.selectPalette(1);
                    }
                    introSprite.drawFrame(localImage.getGraphics(), 0, 0, 0, 0);
                    if (discardIntro) {
                        introSprite = null;
                    }
                }
                // frameSprite must be loaded here, because the cursors built in step 5 use it.
                frameSprite = loadSprite("/d1", false, 3, false, true);
                break;
            case 2:
                // Skipped once the bars and sheet exist; releaseSheet clears them so that this
                // step rebuilds them.
                if (bars != null && sheetSprite != null) {
                    break;
                }
                bars = new FrameSource[7];
                openArchive("/s1", false);
                for (int i = 0; i < 7; i++) {
                    bars[i] = new FrameSource();
                    // Entries 0 to 6 of the archive become the seven bars, and entry 7 becomes the
                    // sheet.
                    bars[i].loadPart(readEntry(i + 0, false, null), 0);
                }
                (sheetSprite = new FrameSource()).load(readEntry(7, false, null), 0);
                closeArchive();
                break;
            case 3:
                openArchive("/st", false);
                if (textData[0] == null) {
                    // Each group is read from a data entry followed by its offset-index entry (0
                    // and 1 for group 0, 2 and 3 for group 1).
                    loadTexts(0, readEntry(0, false, null), readEntry(1, false, null));
                    titles = getTextRange(0, 40, 54);
                    subtitles = getTextRange(0, 55, 69);
                }
                if (textData[1] == null) {
                    loadTexts(1, readEntry(2, false, null), readEntry(3, false, null));
                    sortOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                    nameList = getTextRange(1, 41, 50);
                    labels = getTextRange(1, 56, 77);
                    descriptions = getTextRange(1, 79, 100);
                    menuTexts = getTextRange(1, 102, 106);
                    if (hasVariantText) {
                        // The variant text replaces slot 11 before the names are sorted.
                        descriptions[11] = getText(1, 146 + variantIndex);
                    }
                    // Insertion sort of the names, recording the resulting order in sortOrder.
                    for (int i = 0; i < nameList.length; i++) {
                        // sortOrder ends up holding, at each position, the original index of the
                        // name that sorts there. Example: names c, a, b become a, b, c and give
                        // sortOrder 1, 2, 0.
                        for (int j = i; j > 0 && nameList[j - 1].compareTo(nameList[j]) > 0; j--) {
                            swap(sortOrder, j, j - 1);
                            swap(nameList, j, j - 1);
                        }
                    }
                    // nameList is read again, so it stays in its original order and only sortOrder
                    // carries the sorted order.
                    nameList = getTextRange(1, 41, 50);
                }
                closeArchive();
                if (menuValues == null) {
                    (menuValues = new String[5][])[0] = getTextRange(0, 18, 19);
                    menuValues[1] = new String[5];
                    menuValues[2] = new String[2];
                    menuValues[3] = getTextRange(1, 124, 126);
                    menuValues[4] = getTextRange(1, 135, 136);
                    menuValues[1][0] = "2";
                    menuValues[1][1] = "3";
                    menuValues[1][2] = "4";
                    menuValues[1][3] = "5";
                    menuValues[1][4] = "6";
                    menuValues[2][0] = "1";
                    menuValues[2][1] = "3";
                }
                if (menuItems == null) {
                    (menuItems = new String[5][])[0] = getTextRange(1, 117, 118);
                    menuItems[1] = getTextRange(1, 124, 126);
                    menuItems[2] = menuValues[1];
                    menuItems[3] = menuValues[2];
                    menuItems[4] = getTextRange(1, 128, 130);
                }
                break;
            case 5:
                openArchive("/d1", false);
                // dialogSprite survives earlier loads, while the button, icon and arrow sprites
                // are read again from entries 1, 2 and 4 each time.
                if (dialogSprite == null) {
                    dialogSprite = loadSprite(null, false, 0, false, 2);
                }
                buttonSprite = loadSprite(null, false, 1, false, true);
                iconSprite = loadSprite(null, false, 2, false, true);
                arrowSprite = loadSprite(null, false, 4, false);
                closeArchive();
                if (compactMode) {
                    decorSprite = loadSprite("/d2", false, 0, true, true);
                    closeArchive();
                }
                // The cursors take the sprites loaded above, so this step depends on steps 1 and 5
                // having run in order.
                frameCursor = new AnimationCursor(frameSprite, 0, 0);
                arrowCursorFirst = new AnimationCursor(arrowSprite, 32, 0);
                arrowCursorSecond = new AnimationCursor(arrowSprite, 33, 0);
                // The two arrow cursors start on frames 0 and 1.
                arrowCursorFirst.setFrame(0, false);
                arrowCursorSecond.setFrame(1, false);
                dialogCursorFirst = new AnimationCursor(dialogSprite, 2, 0);
                dialogCursorSecond = new AnimationCursor(dialogSprite, 3, 0);
                buttonCursorFirst = new AnimationCursor(buttonSprite, 2, 0);
                buttonCursorSecond = new AnimationCursor(buttonSprite, 3, 0);
                frameCursorAlt = new AnimationCursor(frameSprite, 5, 0);
                if (extraSprite == null) {
                    extraSprite = loadSprite("/s8", false, 4, true, false);
                    extraCursor = new AnimationCursor(extraSprite, 3, 0);
                }
                break;
            case 9:
                openArchive("/ft", true);
                if (largeFont == null) {
                    (largeFont = loadSprite(null, false, 4, false, 3)).glyphData = readEntry(2, false, null);
                    largeFont.initGlyphs();
                }
                if (smallFont == null) {
                    (smallFont = loadSprite(null, false, 5, false, 2)).glyphData = largeFont.glyphData;
                    smallFont.initGlyphs();
                }
                // The active fonts are set again on every run because releaseGameResources nulls
                // activeLargeFont.
                activeLargeFont = largeFont;
                activeSmallFont = smallFont;
                if (menuFont == null) {
                    (menuFont = loadSprite(null, false, 6, false)).glyphData = readEntry(1, false, null);
                    menuFont.initGlyphs();
                    // The menu font's base height is raised by 3, and textFont then points to that
                    // same object.
                    menuFont.setBaseHeight(menuFont.baseHeight() + 3);
                }
                textFont = menuFont;
                if (titleFont == null) {
                    (titleFont = loadSprite(null, false, 7, false)).glyphData = readEntry(3, false, null);
                }
                if (headerFont == null) {
                    (headerFont = loadSprite(null, false, 8, false)).glyphData = titleFont.glyphData;
                }
                activeSmallFont.selectPalette(0);
                closeArchive();
                break;
            case 11:
            case 13:
            case 15:
            case 21:
            case 23:
            case 28:
                break;
            case 17:
                (optionValues = new String[5][])[0] = getTextRange(1, 117, 118);
                optionValues[1] = getTextRange(1, 124, 126);
                optionValues[2] = new String[5];
                for (int i = 2; i <= 6; i++) {
                    optionValues[2][i - 2] = String.valueOf(i);
                }
                optionValues[3] = new String[2];
                for (int i = 1; i <= 3; i += 2) {
                    optionValues[3][i / 2] = String.valueOf(i);
                }
                optionValues[4] = getTextRange(1, 128, 130);
                (optionOrder = new String[5][])[0] = getTextRange(0, 18, 19);
                optionOrder[1] = optionValues[2];
                optionOrder[2] = optionValues[3];
                optionOrder[3] = optionValues[1];
                optionOrder[4] = getTextRange(1, 135, 136);
                break;
            case 19:
                openArchive("/d2", false);
                // Six decor parts come from entries 1 to 6 of the archive.
                decorParts = new FrameSource[6];
                for (int i = 0; i < 6; i++) {
                    decorParts[i] = loadSprite(null, false, i + 1, false);
                }
                closeArchive();
                break;
            case 22:
                if (!compactMode) {
                    lines = loadSprite("/s8", false, 3, true, 0);
                }
                break;
            case 25:
                loadBackground();
                break;
            case 27:
                {
                    // After a successful load the arrays are kept and the loop below skips every
                    // entry that is already filled.
                    if (!soundsLoaded) {
                        players = new Player[7];
                        sounddata = new byte[7][];
                    }
                    openArchive("/m0", true);
                    int i = 0;
                    try {
                        for (; i < 7; i++) {
                            if (sounddata[i] == null) {
                                byte[] data = readEntry(i, false, null);
                                sounddata[i] = data;
                            }
                        }
                        soundsLoaded = true;
                    } catch (Exception e) {
                        soundsLoaded = false;
                    } finally {
                        closeArchive();
                    }
                    // Every sound gets one repeat and priority 2; the assignments below then set
                    // indices 0 to 5 to 1, which leaves only index 6 at 2.
                    soundRepeats = new int[7];
                    soundPriorities = new int[7];
                    for (int j = 0; j < 7; j++) {
                        soundRepeats[j] = 1;
                        soundPriorities[j] = 2;
                    }
                    soundPriorities[0] = 1;
                    soundPriorities[5] = 1;
                    soundPriorities[4] = 1;
                    soundPriorities[1] = 1;
                    soundPriorities[2] = 1;
                    soundPriorities[3] = 1;
                    break;
                }
            default:
                freeMemory();
                break;
        }
        // The loading screen stays visible for at least three seconds.
        if (++loadStep >= 28 && (screenStack[stackTop] != 11 || System.currentTimeMillis() - loadStartTime > 3000L)) {
            return -1;
        }
        // Progress is loadStep × 100 / 28; for example, after step 13 loadStep is 14, giving 50.
        // While the minimum time runs out the value can exceed 100 (29 gives 103).
        return loadStep * 100 / 28;
    }

    /**
     * Lets load step 2 rebuild the bars and sheet on its next run.
     */
    static void releaseSheet() {
        bars = null;
        sheetSprite = null;
    }

    /**
     * Clears text group 1, releases each id in resourceIds and drops the sprites and cursors that
     * steps 1, 5 and 19 build. frameSprite itself is kept, but its frames are prepared again with
     * (0, 21, 24, -1).
     */
    private static void releaseGameResources() {
        localImage = null;
        lines = null;
        optionValues = null;
        clearTexts(1);
        backgroundSprite = null;
        for (int i = 0; i < resourceIds.length; i++) {
            releaseResource(resourceIds[i]);
        }
        decorParts = null;
        selectionCursor = null;
        focusCursor = null;
        highlightCursor = null;
        pointerCursor = null;
        decorSprite = null;
        buttonSprite = null;
        frameSprite.prepareFrames(0, 21, 24, -1);
        frameSprite.finishFrames();
        activeLargeFont = null;
        frameCursorAlt = null;
        frameCursor = null;
        buttonCursorFirst = null;
        buttonCursorSecond = null;
        freeMemory();
    }

    private static void loadBackground() {
        // Loaded once with colour mode 4 and palette 0 applied; later calls keep the existing
        // sprite.
        if (backgroundSprite == null) {
            (backgroundSprite = loadSprite("/s9", false, 1, true)).setColorMode(4);
            backgroundSprite.applyPalette(getPalette(0), 0, null);
        }
    }

    protected final void keyReleased(int keyCode) {
        // releasedKeys collects every release. releasedHeldKeys only collects keys whose press was
        // recorded in heldKeys.
        int mask = keyToMask(keyCode);
        if ((heldKeys & mask) != 0) {
            releasedHeldKeys |= mask;
        }
        releasedKeys |= mask;
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        // Since heldKeys stays set until resetKeys, repeated presses of the same key add nothing
        // to pressedKeys in between.
        if ((heldKeys & mask) == 0) {
            pressedKeys |= mask;
            heldKeys |= mask;
        }
    }

    /**
     * Called on every screen stack change, so input from one screen never carries over to the
     * next.
     */
    static void resetKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        releasedHeldKeys = 0;
    }

    // Maps a key code (game action or digit key) to its bit in the key masks.
    private static int keyToMask(int keyCode) {
        // Math.abs makes a negative code give the same bit as its positive value. Codes 48 to 57
        // map to the doubling bits 1 to 512, 35 and 42 to 1024 and 2048, and 1 to 7 to the higher
        // bits. Any other code gives 0, which sets no bit.
        switch (Math.abs(keyCode)) {
            case 1:
                return 16384;
            case 2:
                return 32768;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 65536;
            case 6:
                return 262144;
            case 7:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        // Setting the clip and then intersecting it with the same rectangle leaves exactly that
        // rectangle as the clip.
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }

    private static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        // A zero width or height draws nothing. The previous colour is restored, so callers keep
        // their current drawing colour.
        if (width != 0 && height != 0) {
            int previous = graphics.getColor();
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(previous);
            return;
        }
    }

    static void fillRect(Graphics graphics, int color, int x, int y, int width, int height) {
        fillColorRect(graphics, color, x, y, width, height);
    }

    // Draws an outline 27 pixels high with cut corners.
    private static void drawRoundFrame(Graphics graphics, int color, int x, int y, int width, int unused) {
        // The height is fixed at 27, and each line stops one pixel short of the corners. Example:
        // with x 0 and width 10, the top and bottom lines run from 1 to 8 at y and y + 26, and the
        // sides run from y + 1 to y + 25 at x 0 and 9.
        graphics.setColor(color);
        graphics.drawLine(x + 1, y, width + x - 2, y);
        graphics.drawLine(x + 1, y + 27 - 1, x + width - 2, y + 27 - 1);
        graphics.drawLine(x, y + 1, x, y + 27 - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 27 - 2);
    }

    // Draws a five-point chart from the given values around the centre point.
    private static void drawPentagon(byte[] values, int unused, int centerX, int centerY, int color) {
        // Each value scales a fixed direction vector, with integer division truncating. Example: a
        // value of 10 puts the top point 32 pixels above the centre and the lower-right point at
        // +18, +25. The drawing goes to the shared g, not to a parameter.
        int lowerRightX = centerX + 16 * values[3] * 59 / 500;
        int lowerRightY = centerY + 16 * values[3] * 81 / 500;
        int lowerLeftX = centerX - 16 * values[2] * 59 / 500;
        int lowerLeftY = centerY + 16 * values[2] * 81 / 500;
        int topX = centerX;
        int topY = centerY - 16 * values[0] / 5;
        int upperRightX = centerX + 16 * values[4] * 81 / 500;
        int upperRightY = centerY - 16 * values[4] * 30 / 500;
        int upperLeftX = centerX - 16 * values[1] * 81 / 500;
        int upperLeftY = centerY - 16 * values[1] * 30 / 500;
        // Only for this exact colour are three grey triangles filled under the outline.
        if (1613039 == color) {
            g.setColor(131, 131, 131);
            fillTriangle(g, lowerRightX, lowerRightY, upperRightX, upperRightY, topX, topY);
            fillTriangle(g, lowerRightX, lowerRightY, topX, topY, upperLeftX, upperLeftY);
            fillTriangle(g, lowerRightX, lowerRightY, upperLeftX, upperLeftY, lowerLeftX, lowerLeftY);
        }
        g.setColor(color);
        g.drawLine(lowerRightX, lowerRightY, upperRightX, upperRightY);
        g.drawLine(upperRightX, upperRightY, topX, topY);
        g.drawLine(topX, topY, upperLeftX, upperLeftY);
        g.drawLine(upperLeftX, upperLeftY, lowerLeftX, lowerLeftY);
        g.drawLine(lowerLeftX, lowerLeftY, lowerRightX, lowerRightY);
    }

    // Draws a framed panel from corner, edge and side tiles of the frame sprite.
    private static void drawPanel(int unusedX, int y, int unusedWidth, int height, int unusedStyle) {
        // The panel spans x 34 to 174 whatever arguments are given, and the right side tiles sit
        // at 173.
        int topCornerWidth = frameSprite.frameWidth(69);
        int topCornerHeight = frameSprite.frameHeight(69);
        int bottomCornerWidth = frameSprite.frameWidth(74);
        int bottomCornerHeight = frameSprite.frameHeight(74);
        frameSprite.frameHeight(72);
        frameSprite.frameWidth(73);
        frameSprite.drawFrame(g, 69, 34, y, 0);
        frameSprite.drawFrame(g, 70, 174 - topCornerWidth, y, 0);
        frameSprite.drawFrame(g, 74, 34, y + height - bottomCornerHeight, 0);
        frameSprite.drawFrame(g, 75, 174 - bottomCornerWidth, y + height - bottomCornerHeight, 0);
        int topRemaining = 140 - (topCornerWidth << 1);
        int topTileWidth = frameSprite.frameWidth(71);
        int topX = topCornerWidth + 34;
        int topY = y;
        // Tiles are laid from the left. Once the remainder is no more than one tile, a last tile
        // is drawn flush against the right corner and may overlap. Example: a corner 8 wide and a
        // tile 20 wide give tiles at 42, 62, 82, 102, 122 and 142, then a final one at 146.
        while (topRemaining > 0) {
            frameSprite.drawFrame(g, 71, topX, topY, 0);
            if ((topRemaining -= topTileWidth) <= topTileWidth) {
                frameSprite.drawFrame(g, 71, 174 - topTileWidth - topCornerWidth, topY, 0);
                break;
            }
            topX += topTileWidth;
        }
        int sideRemaining = height - topCornerHeight - bottomCornerHeight;
        int sideTileHeight = frameSprite.frameHeight(72);
        int sideY = y + topCornerHeight;
        // The vertical edges use the same rule, with a last tile placed just above the bottom
        // corners.
        while (sideRemaining > 0) {
            frameSprite.drawFrame(g, 72, 34, sideY, 0);
            frameSprite.drawFrame(g, 72, 173, sideY, 0);
            if ((sideRemaining -= sideTileHeight) <= sideTileHeight) {
                int lastY = y + height - sideTileHeight - bottomCornerHeight;
                frameSprite.drawFrame(g, 72, 34, lastY, 0);
                frameSprite.drawFrame(g, 72, 173, lastY, 0);
                break;
            }
            sideY += sideTileHeight;
        }
        int bottomRemaining = 140 - (bottomCornerWidth << 1);
        int bottomTileWidth = frameSprite.frameWidth(73);
        int bottomX = bottomCornerWidth + 34;
        // The bottom edge row is drawn at the panel's last pixel row.
        int bottomY = y + height - 1;
        while (bottomRemaining > 0) {
            frameSprite.drawFrame(g, 73, bottomX, bottomY, 0);
            if ((bottomRemaining -= bottomTileWidth) <= bottomTileWidth) {
                frameSprite.drawFrame(g, 73, 174 - bottomTileWidth - bottomCornerWidth, bottomY, 0);
                return;
            }
            bottomX += bottomTileWidth;
        }
    }

    private static void drawRows(int unusedA, int y, int unusedB, int unusedC, int unusedD, int rowCount, int color) {
        for (int i = 0; i < rowCount; i++) {
            // The rows are 9 pixels high on an 11-pixel pitch, from x 36 with width 136.
            fillRect(g, color, 36, y + i * 11, 136, 9);
        }
    }

    // Draws the text centred on a full-width bar; y == -1 centres the bar vertically.
    private static void drawBanner(String message, int y, int unusedA, int unusedB, int unusedC) {
        FrameSource font;
        (font = largeFont).wrapText(message, 198);
        // The height is 12 plus the wrapped lines times the line pitch. Example: 2 lines at 10
        // pixels give 32. With y -1 this becomes (208 - 32) >> 1 = 88, because the subtraction
        // binds before the shift.
        int height = 12 + FrameSource.wrappedLines * (font.spacing + font.glyphHeight());
        if (y == -1) {
            y = 208 - height >> 1;
        }
        fillRect(g, 7615260, 0, y, 208, height);
        font.drawText(g, message, 104, y + (height >> 1), 3, 208, false);
    }

    // Splits a text block into strings, using either the given offset table or zero bytes as separators.
    static void loadTexts(int group, byte[] data, byte[] index) {
        textData[group] = data;
        int count;
        if (index != null) {
            // The index starts with a little-endian 16-bit count, followed by that many
            // little-endian 16-bit end offsets. Example: bytes 2, 0, 5, 0, 10, 0 give two texts
            // ending at 5 and 10.
            count = index[0] & 0xff | (index[1] & 0xff) << 8;
            textOffsets[group] = new short[count];
            int position = 2;
            for (int i = 0; i < count; i++) {
                textOffsets[group][i] = (short) ((index[position++] & 0xff) + ((index[position++] & 0xff) << 8));
            }
        } else {
            count = 0;
            for (int i = 0; i < textData[group].length; i++) {
                if (textData[group][i] == 0) {
                    count++;
                }
            }
            textOffsets[group] = new short[count];
            int next = 0;
            for (int i = 0; i < textData[group].length; i++) {
                if (textData[group][i] == 0) {
                    // Each zero byte at position i records i + 1 as an end offset. Example: "ab",
                    // 0, "c", 0 gives offsets 3 and 5, which readText turns into "ab" and "c".
                    textOffsets[group][next++] = (short) (i + 1);
                }
            }
        }
        texts[group] = new String[count];
        for (int i = 0; i < count; i++) {
            String[] target = texts[group];
            int slot = i;
            String raw = readText(group, i);
            String replacement = "\"";
            String pattern = "#$";
            String source = raw;
            int start = 0;
            StringBuffer buffer = new StringBuffer();
            int found;
            String result;
            // Every "#$" becomes a double quote; for example, say #$hi#$ becomes say "hi".
            if ((found = source.indexOf(pattern)) < 0) {
                result = source;
            } else {
                for (; found >= 0; found = source.indexOf(pattern, start)) {
                    buffer.append(source.substring(start, found));
                    buffer.append(replacement);
                    start = found + pattern.length();
                }
                buffer.append(source.substring(start));
                result = buffer.toString();
            }
            target[slot] = result;
        }
        // The raw bytes and offsets are released, so readText cannot be used for this group
        // afterwards; only texts[group] remains.
        textData[group] = null;
        textOffsets[group] = null;
    }

    static void clearTexts(int group) {
        textOffsets[group] = null;
        textData[group] = null;
        texts[group] = null;
    }

    private static String readText(int group, int index) {
        // An index out of range or a zero-length entry gives "". Offsets are masked to read as
        // unsigned, up to 65535. The length drops the separator byte: each end offset points one
        // past the separator.
        if (index >= 0 && index < textOffsets[group].length) {
            int start = index == 0 ? 0 : textOffsets[group][index - 1] & 0xffff;
            int length;
            if ((length = (textOffsets[group][index] & 0xffff) - start - 1) == 0) {
                return "";
            }
            try {
                return new String(textData[group], start, length, "UTF-8");
            } catch (Exception e) {
                // If UTF-8 decoding throws, the bytes are decoded with the platform default
                // charset.
                return new String(textData[group], start, length);
            }
        }
        return "";
    }

    static void clearTextRange(int unused, int first, int last) {
        // A last of -1 clears only the first entry, and a first above last clears nothing. Only
        // group 2 is affected.
        if (last == -1) {
            last = first;
        }
        for (int i = first; i <= last; i++) {
            texts[2][i] = null;
        }
    }
}
