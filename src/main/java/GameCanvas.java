/*
 * Runs a full-screen MIDP game canvas. The constructor switches to full-screen mode, clears input,
 * dispatches the first state and starts a thread running this canvas, while static fields hold the
 * shared game, menu, sprite, sound and input state. The helpers shown handle screen transitions:
 * resetWipe arms a band wipe that runWipe advances one step per call, and resetWipeState prepares
 * drawWipeStep, which animates lines and a fill inside a horizontal band. All drawing goes through
 * the shared screenGraphics on a 208 by 208 area, so that field must be set before any draw helper
 * runs. Other helpers reset cursor state, rebuild GameData for a new game and draw a pair of
 * animation panes.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, so every instance and the run thread share one copy; idleSince is
 * the only per-instance field.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int checkValue = 9650972;
	private static int speed = 50;
	/**
	 * Each two-element array from drawScreen to optionCodesG begins with one of the values in
	 * levelKeys, in the same order, 267 to 273.
	 */
	private static int[] computeDelay = new int[] { 50, 30, 24, 58, 43 },
                         cursorSteps = new int[] {59, 61, 30, 30, 85},
                         drawScreen = { 267, 275 },
			             optionCodesB = { 268, 277 },
			             initRandomBlocks = { 269, 279 },
			             optionCodesD = { 270, 281 },
			             downKeyCodes = { 271, 283 },
			             optionCodesF = { 272, 284 },
			             optionCodesG = { 273, 287 };

    /**
     * activeCoords starts as this same array object, not a copy, so a write through either name is
     * seen through the other.
     */
    private static short[] coordTable = new short[] { 140, 43, 279, 136, 25, 46, 134, 45, 125, 46, 167, 56, 144, 46, 64, 131, 129, 30, 174, 27, 145, 37, 139, 37, 183, 29, 144, 45, 145, 42 };

    private static String[] labelTexts, cachedLabels = null, altLabels = null;

    private static byte[] dataBlob;

    private static short[] levelValues;

    private static byte[] byteBlob;

    private static String[] buttonLabels;
    private static String[] helpLabels;
    static byte[][] baseScores;
    static byte[][] bonusScores;
    static byte[][] advanceTargets;
    static byte[][] animRows;
    static byte[] byteBuffer;

    private static String[] labels;

    private static byte[][] imageDataC;

    /**
     * frameIndex, ensureInit and advanceFrame are drawWipeStep's progress: the lines' inset from
     * the band edges, the start x of the centre line, and the count of drawing calls;
     * resetWipeState zeroes all three.
     */
    private static int frameIndex = 0;
    private static int ensureInit = 0;
    private static int advanceFrame;


    /**
     * Latch read by drawWipeStep: while set, animated calls return false without drawing; it is
     * set once the centre line's start reaches 208, and a non-animated call clears it unless that
     * same call finds the sweep complete.
     */
    public static boolean needsRedraw;
    /**
     * Null until assigned, so no draw helper here may run before then.
     */
    static Graphics screenGraphics = null;
    static int frameWidth = 0;
    static int[] fadeTable = new int[32];
    static int[] bandWidths = new int[8];
    static int[] bandHeights = new int[8];
    static int[] bandOffsets = new int[8];
    private static AnimationPlayer boardSprite = null;
    private static AnimationPlayer gfxB = null;
    private static AnimationPlayer cursor = null;
    private static AnimationPlayer bottomPane = null;
    public static boolean applyStatDelta;
    private static boolean gameOver = false;
    /**
     * Runs this canvas's run() and is started by the constructor.
     */
    private static Thread gameThread;
    static Sprite smallFont = null;
    private static Sprite bannerSprite = null;
    static Sprite largeFont = null;
    static Sprite dialogSprite = null;
    static Sprite activeLayer = null;
    static Sprite bottomLayer = null;
    private static Sprite leftLayer = null;
    static Sprite buttonFont = null;
    private static Sprite dialogPanel = null;
    static Sprite checkCondition = null;
    private static Sprite accentFont = null;
    static Sprite cursorSprite2 = null;
    static Sprite backdropSprite = null;
    static Sprite cardSprite = null;
    static Sprite iconSheet = null;
    private static Sprite backgroundSprite2 = null;
    private static Sprite confirmScreen = null;
    public static long elapsedMillis = 0L;
    static GameData gameData;
    static TextData getTextRange;
    /**
     * Five entries; initGame copies entry 4 into GameData.startMode.
     */
    static int[] partyState = new int[5];
    private static String[][] hintTable;
    static int[] busyFlags = new int[] { 0, 1, 0, 0, 1 };
    private static String[][] helpTable;
    public static int gameMode = 0;
    public static int lives;
    public static int cursorRow2, currentPlayer, prevCellId, keyState2, prevCellY, nextCellId;
    public static int comboCounter = 0;
    public static int bonusCounter = 0;
    private static int[] keyCounts = new int[4];
    /**
     * runWipe's step counter, counting from 0 up to cursorPos.
     */
    private static int animTick = 0;
    /**
     * Number of steps in the current wipe; 0 means no wipe is running, and runWipe then returns
     * true at once without drawing.
     */
    static int cursorPos;
    /**
     * When false, runWipe's bands shrink from full height; when true they grow from zero.
     */
    private static boolean shakeDirection;
    private static byte currentDirection = 0;
    /**
     * cachedObjects and poolFlags both have 15 slots.
     */
    private static Object[] cachedObjects = new Object[15];
    private static byte[] poolFlags = new byte[15];
    /**
     * Seeded with the start time, so the sequence differs from one launch to the next.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    private long idleSince;
    static int frameCounter2;
    private static boolean paused;
    private static boolean muted = false;
    private static int flashTimer, flashPhase;
    private static int[] jumpTable;
    private static byte[][] gridCells;
    private static InputStream resourceStream;
    private static int currentLevel = -1;
    private static int levelIndex = 0;
    private static boolean cursorBlink = true;
    /**
     * The constructor zeroes slot 0 before its first dispatch.
     */
    private static int[] keyRepeat = new int[8];
    private static int pendingAction = 0;
    static int actionCounter;
    private static boolean confirmed;
    private static int currentMode;
    private static int itemIndex;
    private static boolean bonusFlag, loadDone;
    static boolean debugMode;
    private static int hintCount = 0;
    private static int[] indexOrder;
    private static Sprite activeButton;
    private static boolean blinkOn;
    static int keyState3, eventMask;
    private static int eventFlags;
    static int clickCount = 0;
    private static byte[][] levelTiles = new byte[5][];
    private static short[][] levelShorts = new short[5][];
    static String[][] levelStrings = new String[5][];
    private static int scrollOffset;
    private static int scrollLimit;
    private static boolean musicOn;
    private static int levelCap = -1;
    private static boolean minigameActive = false;
    private static int bonusTotal = 1;
    private static int gridMargin;
    static int lastHit;
    private static int gridSpacing, fallSpeed;
    private static int[] colorTable = new int[3];
    private static int bonusStart;
    private static int slotIndex = 0;
    static boolean bonusActive;
    private static int bonusProgress = -1;
    private static String[] stageNames = new String[8];
    private static Sprite[] buttonBars = new Sprite[8];
    private static int[][] buttonGrid = new int[8][5];
    private static int focusIndex = -1;
    private static Image backBuffer;
    static boolean running = true;
    static Sprite backgroundSprite;
    static Sprite[] bars;
    private static int[][] hitboxes;
    private static byte[] choiceIndexes = new byte[7];
    private static byte[] colorBytesB = new byte[] {4, 0, -1, 0, -1, 0, -1};
    private static int[][] layerOffsets = new int[][] { { 2, 6 }, { 13, 6 }, { 27, 5 }, { 25, 2 }, { 8, 5 }, { 21, 4 }, { 19, 2 } };
    private static int[] defaultColors = new int[] { 2, 0, 1, 5, 4, 3, 6 }, choiceSlots = new int[] { 0, 1, 5, 3, 6 }, extraColors = new int[] { 0, 1, 5, 3 };
    private static int mapWidth;
    static boolean introShown;
    private static int focusRow = -1, lastChoice, pendingChoice;
    private static boolean isFinished;
    /**
     * Sixteen slots each, the same length as kinds below.
     */
    private static int[] particleX = new int[16], particleY = new int[16], particleSize = new int[16], particleAlpha = new int[16];
    private static byte[] kinds = new byte[16];
    private static boolean effectActive = true;
    private static int effectTimer;
    static boolean sfxOn, hintShown;
    /**
     * A permutation of 0 to 28: every value appears exactly once, with 23 to 28 placed between 12
     * and 13.
     */
    private static int[] tileOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 23, 24, 25, 26, 27, 28, 13, 14, 15, 16, 17, 18, 19,
            20, 21, 22 };
    /**
     * Every row starts with 23 and contains 28, and all values lie in 0 to 28.
     */
    private static byte[][] stageTiles = new byte[][] { {23, 28}, {23, 24, 28}, {23, 24, 25, 28, 4}, {23, 24, 25, 26, 28, 4},
            {23, 24, 25, 26, 27, 28, 4, 16}, {23, 24, 25, 26, 27, 28, 16}, {23, 24, 25, 26, 27, 28, 16, 17},
            {23, 25, 26, 28, 17}, {23, 25, 26, 28, 17, 18}, {23, 24, 25, 26, 27, 28, 18},
            {23, 24, 25, 26, 27, 28, 18, 19}, {23, 24, 25, 26, 27, 28, 19}, {23, 24, 25, 26, 27, 28, 19, 20},
            {23, 24, 25, 26, 27, 28, 20}, {23, 24, 25, 28, 20, 21}, {23, 24, 25, 28, 21},
            {23, 24, 25, 26, 27, 28, 21, 22}, {23, 24, 25, 26, 27, 28, 22}, {23, 24, 25, 26, 27, 28, 22, 8},
            {23, 24, 25, 26, 27, 28, 8}, {23, 24, 25, 26, 27, 28, 8}, {23, 24, 25, 26, 27, 28, 8, 10},
            {23, 24, 25, 26, 27, 28, 10}, {23, 24, 25, 28, 10, 5}, {23, 24, 25, 28, 5},
            {23, 24, 25, 26, 27, 28, 5, 1}, {23, 24, 25, 26, 27, 28, 1}, {23, 24, 25, 26, 27, 28, 1},
            {23, 24, 25, 26, 27, 28, 1, 13}, {23, 24, 25, 26, 27, 28, 13}, {23, 24, 25, 26, 27, 28, 13, 3},
            {23, 24, 27, 28, 3}, {23, 24, 27, 28, 3, 2}, {23, 24, 25, 26, 27, 28, 2},
            {23, 24, 25, 26, 27, 28, 2, 12}, {23, 24, 25, 26, 27, 28, 12}, {23, 24, 25, 26, 27, 28, 12, 14},
            {23, 25, 26, 28, 14}, {23, 25, 26, 28, 14}, {23, 25, 26, 28, 14, 7}, {23, 24, 25, 26, 27, 28, 7},
            {23, 24, 25, 26, 27, 28, 7, 11}, {23, 24, 25, 26, 27, 28, 11}, {23, 24, 25, 26, 27, 28, 11, 0},
            {23, 24, 25, 28, 0}, {23, 24, 25, 28, 0}, {23, 24, 25, 28, 0, 9}, {23, 24, 25, 26, 27, 28, 9},
            {23, 24, 25, 26, 27, 28, 9, 13}, {23, 24, 25, 26, 27, 28, 13}, {23, 24, 25, 26, 27, 28, 13, 6},
            {23, 26, 27, 28, 6, 15}, {23, 26, 27, 28, 15}, {23, 24, 25, 26, 27, 28, 15} };
    /**
     * Flat records of ten shorts each, 29 records in all, so record i starts at index i * 10.
     */
    private static short[] objectTable = new short[] { 176, 0, 18, 2, 48, 49, 194, 110, 2, 0, 177, 0, 18, 2, 292, 145, 195, 140, 2, 0, 178, 0, 18,
            2, 130, 32, 196, 110, 2, 0, 179, 0, 18, 2, 135, 40, 197, 100, 2, 0, 187, 0, 18, 2, 135, 40, 205, 200, 0,
            0, 180, 0, 18, 2, 218, 68, 198, 200, 1, 0, 181, 0, 18, 2, 137, 43, 199, 200, 1, 0, 182, 0, 18, 2, 139,
            46, 200, 200, 1, 0, 183, 0, 18, 2, 148, 50, 201, 200, 1, 0, 184, 0, 18, 2, 144, 37, 202, 200, 1, 0, 185,
            0, 18, 2, 44, 44, 203, 200, 1, 0, 186, 0, 18, 2, 127, 50, 204, 200, 1, 0, 188, 0, 18, 2, 62, 39, 206,
            200, 0, 0, 190, 0, 18, 2, 19, 43, 210, 200, 1, 1, 191, 0, 18, 2, 131, 34, 211, 200, 1, 0, 192, 0, 18, 2,
            243, 91, 212, 10, 0, 0, 188, 0, 18, 2, 62, 39, 206, 200, 0, 0, 191, 0, 18, 2, 131, 34, 213, 195, 0, 0,
            182, 0, 18, 2, 139, 46, 200, 200, 0, 0, 186, 0, 18, 2, 127, 50, 204, 200, 0, 0, 176, 0, 18, 2, 48, 49,
            214, 190, 0, 0, 184, 0, 18, 2, 144, 37, 202, 200, 0, 0, 181, 0, 18, 2, 137, 43, 199, 200, 0, 0, 290, 0,
            16, 0, 168, 40, 207, 200, 0, 0, 291, 0, 16, 0, 31, 19, 207, 200, 0, 0, 292, 0, 16, 0, 58, 111, 207, 200,
            0, 0, 294, 0, 16, 0, 289, 132, 207, 200, 0, 0, 293, 0, 16, 0, 272, 56, 207, 200, 0, 0, 193, 0, 17, 1,
            134, 45, 208, 100, 0, 0 };
    /**
     * Refers to the coordTable array itself, not a copy.
     */
    private static short[] activeCoords = coordTable;

    private static int wakeUpPlayers;
    private static int entryIndex;
    private static int entryLength;
    static boolean nameEntered;
    private static String playerName = "";
    private static byte playerSlot;
    private static byte playerRank;
    private static byte energy = 100;
    private static int statTimer;
    private static int statPhase;
    static boolean statsShown;
    private static int currentScore = 20;
    private static int[] currentLevels = new int[5];
    private static int[] actualRanks = new int[5];
    private static short[] statValues;
    private static short[] statLimits;
    private static byte[] keyBytes = new byte[6];
    private static byte[] flagBytes = new byte[29];
    private static String emptyText = "";
    private static int inputTimer;
    private static int inputKey;
    private static int inputRepeat;
    /**
     * Characters per keypad digit 0 to 9: 0 gives a space, 1 a hyphen, 2 gives A to C, up to 9
     * giving W to Z.
     */
    private static char[][] keypadChars = new char[][] { {' '}, {'-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'} };
    private static boolean isTextMode = true;
    private static byte[][] textRows;
    private static Sprite keypadSprite;
    private static AnimationPlayer keypadPlayer;
    private static int textCursor;
    private static int textLength;
    private static int keyState = 0;
    private static int keyHeld = 0;
    private static int[] lineEndPos = new int[2];
    private static boolean gridReady;
    private static int gridIndex;
    /**
     * Jagged rows of 8, 4 and 2 bytes.
     */
    private static byte[][] gridRows = new byte[][] { new byte[8], new byte[4], new byte[2] };
    private static Sprite[] gridSprites;
    private static int cursorStep;
    private static int cursorTarget;
    private static int[] gridSizes = new int[8];
    private static byte[] gridBytes = new byte[25];
    private static byte[][] gridCells2 = new byte[8][2];
    private static int gridX;
    private static int gridY;
    private static int gridWidth;
    private static int gridHeight;
    static int selectionCount;
    private static byte[] gridFlags;
    private static int keyTimer;

    private static int keyDelay = 4;
    private static int scrollStep = 10;
    private static int scrollOffset2 = 2;
    private static String[] menuTexts;
    private static int menuX;
    private static int menuY;
    private static int menuHeight;

    /**
     * Read during class initialization, so the application's MIDlet instance must already exist
     * when this class first loads; getAppProperty returns null if the MIDlet-Version attribute is
     * missing.
     */
    private static String appVersion = ((MIDlet) GloftRGAR.instance).getAppProperty("MIDlet-Version");
    private static String[] versionLines = null;
    private static int[] emptyOptions = new int[0];
    private static int[] optionSetB = new int[] { 5, 6, 7, 247, 10, 11, 12, 13, 14 }, optionSetC = new int[] { 5, 6, 7, 10, 11, 12, 13, 14 }, optionSetD = new int[] { 132, 112, 113, 111, 133 };
    private static int[] noKeys = new int[0];
    private static int[] menuKeys = new int[] { 26, 70 },
                        menuKeys2 = new int[] { 24, 25, 26, 27, 28 },
                        menuKeys3 = new int[] { 17, 18, 19, 20, 21 },
                        menuKeys4 = new int[] { 110, 111, 112, 113, 114 },
                        menuKeys5 = new int[] { 222, 223 },
                        levelKeys  = new int[] { 267, 268, 269, 270, 271, 272, 273 },
                        fireKeys = new int[] { 23 },
                        fireKeys2 = new int[] { 23 },
                        optionSetN = new int[] { 58 },
                        backKeys = new int[] { 92 },
                        navKeys = new int[] { 1, 3, 4, 61, 2, 5 },
                        navKeys2 = new int[] { 1, 3, 4, 2, 5 },
                        navKeys3 =new int[] { 1, 60, 3, 4, 2, 5 },
                        optionSetS = new int[] { 226 },
                        okKeys = new int[] { 23 },
                        exitKeys = new int[] { 221, 289 },
                        helpKeys = new int[] { 209 },
                        digitKeys = new int[] { 151, 152, 153, 155, 156  },
                        optionSetX = new int[] { 217 },
                        hashKeys = new int[] { 23 },
                        arrowKeys = new int[] { 63, 64, 65, 66, 67 };
    private static AnimationPlayer titlePlayer;
    private static AnimationPlayer logoPlayer;
    private static AnimationPlayer arrowPlayer;
    private static AnimationPlayer selectPlayer;
    private static AnimationPlayer iconPlayer;
    private static AnimationPlayer panelPlayer;
    private static AnimationPlayer framePlayer;
    private static AnimationPlayer effectPlayer;
    private static int menuScroll;
    private static int menuSelection;
    private static int[] menuIds;
    private static int menuCount;
    private static int menuTop;
    private static int[] bossX = new int[8];
    private static int[] bossY = new int[8];
    private static int[] bossZ = new int[8];
    private static boolean needsRedraw2 = true;
    static int tickCount;
    private static int[] blinkSequence;
    private static int blinkIndex = 0;
    private static int blinkX = 0;
    private static int blinkY = 0;
    private static int bossFlags4 = -1;
    private static String[][] menuLabelsA = null;
    private static int[] levelChoices = new int[] { 0, 0, 0, 0, 0 };
    /**
     * The cursorSteps array itself, so both names see the same five entries.
     */
    private static int[] menuSource = cursorSteps;
    private static String[][] insaneMode = null;
    private static int menuCursor;
    private static int[] defaultScreenArgs = new int[4];
    private static int[] menuSizes = new int[] { 416, 416 };
    private static boolean hasUpgrade;
    static String[][] menuItems = null;
    private static int[][] menuGrid = new int[5][2];
    static Sprite endLayer;
    private static Player[] players;
    private static byte[][] soundBytes;
    private static int[] loopCounts;
    private static int[] pans;
    private static int currentSoundId = -1;
    private static int lastState = -1;
    private static boolean soundEnabled = false;
    private static int[] dirtyIndices = new int[] { 0 };
    /**
     * Twelve five-entry sequences, each starting 1024, 2; keySequenceIndex and keySequenceDone
     * hold one slot per sequence.
     */
    private static int[][] keySequences = new int[][] { { 1024, 2, 512, 256, 1 }, { 1024, 2, 512, 256, 2 }, { 1024, 2, 512, 256, 4 }, { 1024, 2, 512, 256, 8 }, { 1024, 2, 512, 256, 16 }, { 1024, 2, 512, 256, 32 }, { 1024, 2, 512, 256, 64 }, { 1024, 2, 512, 256, 128 }, { 1024, 2, 512, 256, 256 }, { 1024, 2, 512, 256, 512 }, { 1024, 2, 512, 512, 1 }, { 1024, 2, 4, 8, 16 } };
    private static int[] keySequenceIndex = new int[12];
    private static boolean[] keySequenceDone = new boolean[12];
    private static byte[] itemIcons = new byte[5];

    /* END ALL THE HARDCODED STUFF */


    public GameCanvas() {
        super();

        applyStatDelta = true;
        // Any exception is printed and swallowed, so the canvas is still created, but the steps
        // after the one that failed are skipped.
        try {
            setFullScreenMode(true);
            // Keys, pendingAction and keyRepeat slot 0 are cleared before dispatch(0, 0), so that
            // first call starts from empty input state.
            clearKeys();
            pendingAction = 0;
            keyRepeat[0] = 0;
            dispatch(0, 0);
            // The thread starts after dispatch(0, 0) has run, and initSaveStore then runs on the
            // caller's thread while the game thread is already running.
            gameThread = new Thread(this);
            gameThread.start();

            initSaveStore();

            lastState = -1;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Arms a 12-step wipe for runWipe with shrinking bands, by setting the step count and clearing
     * the counter and the direction flag.
     */
    public static void resetWipe(int duration, boolean reverse) {
        cursorPos = 12;
        shakeDirection = false;
        animTick = 0;
    }

    public static boolean runWipe() { // closes two bands from the top and bottom edges between screens
        if(cursorPos == 0)
            return true;

        // Integer arithmetic: with cursorPos 12, 104 / 12 is 8, so offset runs 0, 8, ..., 88 over
        // the steps.
        int offset = 104 / cursorPos * animTick;
        // With shakeDirection false the band heights become 104, 96, ..., 16: the first step
        // covers the whole 208-pixel height and the last still leaves 16 pixels at each edge.
        if(!shakeDirection)
            offset = 104 - offset;

        // The top band starts at y 0 and the bottom band ends at y 208, both full width.
        fillRectColor(0, 0, 0, 208, offset);
        fillRectColor(0, 0, 208 - offset, 208, offset);

        // The step that reaches cursorPos still draws, then sets cursorPos to 0 so later calls
        // return true at once; a 12-step wipe returns false eleven times and true on the twelfth
        // call.
        if (++animTick == cursorPos) {
            cursorPos = 0;
            animTick = 0;

            return true;
        }

        return false;
    }

    /**
     * Prepares drawWipeStep for a new sweep but leaves needsRedraw set, so animated calls draw
     * nothing until a non-animated call clears it.
     */
    public static void resetWipeState() {

        needsRedraw = true;
        frameIndex = 0;
        ensureInit = 0;
        advanceFrame = 0;

    }

    /**
     * Draws one frame of a transition inside the band from y top to top + height, and returns true
     * once the two edge lines span the full width, which takes six calls since 6 * 36 = 216 >=
     * 208.
     */
    public static boolean drawWipeStep(int top, int height, int lineColor, int fillColor, boolean animate) {
        // With the minimum of 18, height >> 3 is at least 2, so the animated lines always move.
        if(height < 18)
            height = 18;

        // A non-animated call always clears the latch; an animated call that finds it set returns
        // false without drawing or advancing.
        if (needsRedraw &= animate)
            return false;

        // A centre-line start at 208 or more means the sweep is over: the latch is set, and a
        // non-animated call also restarts all three counters before drawing this frame.
        if (ensureInit >= 208) {
            needsRedraw = true;
            if (!animate) {
                frameIndex = 0;
                ensureInit = 0;
                advanceFrame = 0;
            }
        }

        // The clip covers rows top to top + height inclusive, so nothing spills outside the band;
        // it is reset to the full 208 by 208 area before the method returns.
        screenGraphics.setClip(0, top, 208, height + 1);
        screenGraphics.setColor(lineColor);
        // In animated mode the lines move inward by height >> 3 per call: with height 40 the inset
        // goes 5, 10, 15, 20 and stops there, since 20 is past the limit of 19.
        if (animate && frameIndex <= (height >> 1) - 1)
            frameIndex += height >> 3;

        // Once the lines meet, a single centre line runs from ensureInit to the right edge, and
        // its start moves 69 pixels per call: 0, 69, 138, 207, then 276 ends the sweep on the next
        // call.
        if (animate && frameIndex >= (height >> 1) - 1) {

            screenGraphics.drawLine(ensureInit, top + height / 2, 208, top + height / 2);
            ensureInit += 69;
        } else {
            // Otherwise the top line grows rightward from x 0 and the bottom line grows leftward
            // from x 208, each by 36 pixels per call.
            screenGraphics.drawLine(0, top + frameIndex, advanceFrame * 36, top + frameIndex);
            screenGraphics.drawLine(208  - advanceFrame * 36, top + height - frameIndex, 208, top + height - frameIndex);
        }

        // The fill sits strictly between the two lines and appears only when advanceFrame is above
        // 5 on entry, that is from the seventh call, after the call that first returned true; a
        // negative fillColor turns it off.
        if (advanceFrame > 5 && fillColor >= 0)
            drawColorRect(screenGraphics, fillColor, 0, top + 1 + frameIndex, 208, height - 1 - (frameIndex << 1));

        advanceFrame++;;
        setClipRect(screenGraphics, 0, 0, 208, 208);
        if (208 <= advanceFrame * 36)
            return true;

        return false;

    }

    /**
     * Does nothing when no layer is active; otherwise direction is added after resetSpacing, so
     * the result is the value resetSpacing leaves plus direction.
     */
    static void advanceScene(int direction) {
        if (activeLayer != null) {
            activeLayer.resetSpacing();
            activeLayer.setSpacing(activeLayer.getSpacing() + direction);
        }
    }

    /**
     * Builds an animation player with no sprite at 0, 0 and lets loadIconImage set it up before
     * returning it.
     */
    private static AnimationPlayer createPane() {
        AnimationPlayer pane = new AnimationPlayer((Sprite) null, 0, 0);
        loadIconImage(pane);

        return pane;
    }

    /**
     * Marks the cursor, player and combo fields unset with -1, zeroes the step and selection
     * counters and clears input; prevCellId and nextCellId keep their values.
     */
    private static void resetCursor() {
        cursorRow2 = -1;
        currentPlayer = -1;
        keyState2 = -1;
        prevCellY = -1;
        comboCounter = -1;
        bonusCounter = -1;
        cursorStep = 0;
        selectionCount = 0;
        clearInput();
    }

    /**
     * Releases resources and state first, then nulls gameData before collectGarbage so the old
     * instance is no longer reachable through this field, and only then allocates a fresh
     * GameData.
     */
    private static void initGame() {
        releaseAll();
        clearState();
        gameData = null;
        collectGarbage();

        gameData = new GameData();
        // startMode is static on GameData, and it is set after the new instance exists and before
        // enterStage(40) runs.
        GameData.startMode = partyState[4];
        enterStage(40);

    }

    /**
     * Both panes get the same arguments except that the right one's color value is shifted by
     * lineColor: with color 10 and lineColor 50, the left pane gets 10 and the right pane 60.
     */
    private static void drawPanePair(AnimationPlayer left, AnimationPlayer right, int color, int width, int lineColor, boolean drawOnLeft) {
        // When drawOnLeft is set each player's advance is called; otherwise each player's current
        // index is drawn onto screenGraphics through its source sprite, and the players' own
        // advance is not called.
        if(drawOnLeft) {
            left.advance(color, width);
            right.advance(color + lineColor, width);
        } else {
            left.source.drawAnim(screenGraphics, left.index, 0, color, width);
            right.source.drawAnim(screenGraphics, right.index, 0, color + lineColor, width);
        }
    }

    static {
        new StringBuffer();
    }

}
