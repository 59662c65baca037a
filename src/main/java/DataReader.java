/*
 * Runs a full-screen MIDP game canvas. The constructor switches to full-screen mode, clears input,
 * dispatches the first state and starts a thread running this canvas, while static fields hold the
 * shared game, menu, sprite, sound and input state. The helpers shown handle screen transitions:
 * resetWipe arms a band wipe that runWipe advances one step per call, and resetWipeState prepares
 * drawWipeStep, which animates lines and a fill inside a horizontal band. All drawing goes through
 * the shared screenGraphics on a 208 by 208 area, so that field must be set before any draw helper
 * runs. Other helpers reset cursor state, rebuild GameScreen for a new game and draw a pair of
 * animation panes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


/**
 * Nearly all state is static, so every instance and the run thread share one copy; idleSince is
 * the only per-instance field.
 */
public final class DataReader extends Canvas implements Runnable {
    private static int panelColor = 9650972;
	private static int speed = 50;
	/**
	 * Each two-element array from menu13Items to menu19Items begins with one of the values in
	 * menu12Items, in the same order, 267 to 273.
	 */
	private static int[] computeDelay = new int[] { 50, 30, 24, 58, 43 },
                         boxWidthTable = new int[] {59, 61, 30, 30, 85},
                         menu13Items = { 267, 275 },
			             menu14Items = { 268, 277 },
			             menu15Items = { 269, 279 },
			             menu16Items = { 270, 281 },
			             menu17Items = { 271, 283 },
			             menu18Items = { 272, 284 },
			             menu19Items = { 273, 287 };
    private static String[] nameList;

    /**
     * classItemData starts as this same array object, not a copy, so a write through either name is
     * seen through the other.
     */
    private static short[] coordTable = new short[] { 140, 43, 279, 136, 25, 46, 134, 45, 125, 46, 167, 56, 144, 46, 64, 131, 129, 30, 174, 27, 145, 37, 139, 37, 183, 29, 144, 45, 145, 42 };

    static String[] classNames, cachedLabels = null, titles = null;

    private static byte[] dataBlob;

    private static short[] levelValues;

    private static byte[] byteBlob;

    static String[] altLabels;
    private static String[] helpLabels;
    static byte[][] baseScores;
    static byte[][] characterSkills;
    static byte[][] statBonusByDifficulty;
    static byte[][] skillBonusByDifficulty;
    static byte[] teamArr;

    private static String[] labels;

    private static byte[][] presetStats;

    /**
     * wipeInset, wipeCenterLineX and wipeCallCount are drawWipeStep's progress: the lines' inset from
     * the band edges, the start x of the centre line, and the count of drawing calls;
     * resetWipeState zeroes all three.
     */
    private static int wipeInset = 0;
    private static int wipeCenterLineX = 0;
    private static int wipeCallCount;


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
    static int progressFlags = 0;
    static int[] playerEntry = new int[32];
    static int[] partnerEntry = new int[8];
    static int[] bandHeights = new int[8];
    static int[] bandOffsets = new int[8];
    static AnimationCursor primaryAnim = null;
    static AnimationCursor secondaryAnim = null;
    static AnimationCursor previewAnim = null;
    static AnimationCursor bottomPane = null;
    public static boolean gameLoopRunning;
    static boolean painting = false;
    /**
     * Runs this canvas's run() and is started by the constructor.
     */
    private static Thread gameThread;
    static FrameSource smallFont = null;
    static FrameSource textFont = null;
    static FrameSource mainFont = null;
    static FrameSource buttonFont = null;
    static FrameSource activeLayer = null;
    static FrameSource titleFont = null;
    static FrameSource leftLayer = null;
    static FrameSource backdrop = null;
    static FrameSource barSprite = null;
    static FrameSource uiSprite = null;
    static FrameSource accentFont = null;
    static FrameSource menuSprite = null;
    static FrameSource backdropSprite = null;
    static FrameSource frameSprite = null;
    static FrameSource iconSheet = null;
    static FrameSource backgroundSprite = null;
    static FrameSource splashSprite = null;
    public static long splashStartTime = 0L;
    static GameScreen gameScreen;
    static GameScreen2 eventMode;
    /**
     * Five entries; initGame copies entry 4 into GameScreen.courtType (the court).
     */
    static int[] partyState = new int[5];
    private static String[][] optionValues;
    static int[] settings = new int[] { 0, 1, 0, 0, 1 };
    private static String[][] optionOrder;
    public static int playerCharacter = 0;
    public static int opponentCharacter;
    public static int opponentFirstNameIndex, opponentLastNameIndex, partnerCharacter, partnerFirstNameIndex, partnerLastNameIndex, opponentPartnerCharacter;
    public static int opponentPartnerFirstNameIndex = 0;
    public static int opponentPartnerLastNameIndex = 0;
    private static int[] unusedPickCopy = new int[4];
    /**
     * runWipe's step counter, counting from 0 up to wipeSteps.
     */
    private static int wipeTick = 0;
    /**
     * Number of steps in the current wipe; 0 means no wipe is running, and runWipe then returns
     * true at once without drawing.
     */
    static int wipeSteps;
    /**
     * When false, runWipe's bands shrink from full height; when true they grow from zero.
     */
    private static boolean wipeGrowing;
    private static byte storeMarker = 0;
    /**
     * objectPool and poolStates both have 15 slots.
     */
    static Object[] objectPool = new Object[15];
    static byte[] poolStates = new byte[15];
    /**
     * Seeded with the start time, so the sequence differs from one launch to the next.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    long idleSince;
    static int frameCount;
    private static boolean repaintRequested;
    private static int noticeId;
    static boolean paused;
    static boolean showIntro = false;
    private static boolean resumed;
    static int packEntryCount, packReadIndex;
    private static int[] packOffsets;
    private static byte[][] packData;
    private static InputStream packStream;
    static int returnState = -1;
    static int logoTimer = 0;
    private static boolean cursorBlink = true;
    /**
     * The constructor zeroes slot 0 before its first dispatch.
     */
    static int[] stateStack = new int[8];
    static int stackTop = 0;
    static int loadStep;
    private static boolean musicPending;
    private static int nextState;
    private static int loadProgress;
    static boolean partialLoad, simpleLoading;
    static boolean loadFinished;
    static int tipIndex = 0;
    private static int savedLevel;
    private static int[] classOrder;
    private static FrameSource introSprite;
    private static boolean titleShown;
    static int keysPressed, keysHeld;
    private static int releasedKeys;
    static int releasedHeldKeys = 0;
    static byte[][] textData = new byte[5][];
    static short[][] textOffsets = new short[5][];
    static String[][] texts = new String[5][];
    private static int scoreStartTick;
    private static int scoreDuration;
    private static boolean scoreShown;
    static int scoreFade = -1;
    static boolean speedRolling = false;
    static int rollStage = 1;
    static int measuredSpeed;
    static int displayedSpeed;
    static int rollDelay, rollTicks;
    static int[] rollDigits = new int[3];
    private static int speedStartTick;
    static int subPage = 0;
    static boolean speedShown;
    static int speedFade = -1;
    static String[] popupTexts = new String[8];
    static FrameSource[] popupFonts = new FrameSource[8];
    static int[][] popupData = new int[8][5];
    static int leaveMode = -1;
    static Image localImage;
    static boolean hardMode = true;
    static FrameSource sheetSprite;
    static FrameSource[] bars;
    static int[][] colorOptions;
    static byte[] colorChoices = new byte[7];
    static byte[] altColors = new byte[] {4, 0, -1, 0, -1, 0, -1};
    static int[][] paletteRanges = new int[][] { { 2, 6 }, { 13, 6 }, { 27, 5 }, { 25, 2 }, { 8, 5 }, { 21, 4 }, { 19, 2 } };
    static int[] colorSlots = new int[] { 2, 0, 1, 5, 4, 3, 6 }, summaryColorSlots = new int[] { 0, 1, 5, 3, 6 }, extraColors = new int[] { 0, 1, 5, 3 };
    private static int shakeTicks;
    static boolean introShown;
    private static int effectType;
    static int cursorRow = -1, attack, colIndex;
    private static boolean effectDone;
    /**
     * Sixteen slots each, the same length as kinds below.
     */
    static int[] dropX = new int[16], dropY = new int[16], splashY = new int[16], splashX = new int[16];
    static byte[] dropKinds = new byte[16];
    static boolean particlesActive = true;
    private static int flashDelay;
    static boolean raining, hintShown;
    /**
     * A permutation of 0 to 28: every value appears exactly once, with 23 to 28 placed between 12
     * and 13.
     */
    private static int[] tileOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 23, 24, 25, 26, 27, 28, 13, 14, 15, 16, 17, 18, 19,
            20, 21, 22 };
    /**
     * Every row starts with 23 and contains 28, and all values lie in 0 to 28.
     */
    static byte[][] pageItems = new byte[][] { {23, 28}, {23, 24, 28}, {23, 24, 25, 28, 4}, {23, 24, 25, 26, 28, 4},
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
    static short[] itemTable = new short[] { 176, 0, 18, 2, 48, 49, 194, 110, 2, 0, 177, 0, 18, 2, 292, 145, 195, 140, 2, 0, 178, 0, 18,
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
    static short[] classItemData = coordTable;

    private static int seasonCount;
    static int currentPage;
    static int selectedItem;
    static boolean specialMode;
    static String playerName = "";
    private static byte classId;
    private static byte presetId;
    private static byte energy = 100;
    private static int earnedPoints;
    static int meterValue;
    static boolean finalMatch;
    static int currentScore = 20;
    static int[] targetStats = new int[5];
    static int[] displayedStats = new int[5];
    static short[] statThresholds;
    private static short[] unusedShortTable;
    static byte[] statSummary = new byte[6];
    static byte[] results = new byte[29];
    static String nameBuffer = "";
    private static int keyGroup;
    private static int charIndex;
    private static int commitDelay;
    /**
     * Characters per keypad digit 0 to 9: 0 gives a space, 1 a hyphen, 2 gives A to C, up to 9
     * giving W to Z.
     */
    static char[][] keyChars = new char[][] { {' '}, {'-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'} };
    static boolean editingName = true;
    private static byte[][] optionSelections;
    static FrameSource mapSheet;
    private static AnimationCursor selectionCursor;
    private static int mapX;
    private static int mapY;
    static int meterDelta = 0;
    static int meterDeltaTotal = 0;
    static int[] highlightPos = new int[2];
    static boolean bracketReady;
    private static int bracketAnimStep;
    /**
     * Jagged rows of 8, 4 and 2 bytes.
     */
    static byte[][] bracket = new byte[][] { new byte[8], new byte[4], new byte[2] };
    private static FrameSource[] decorParts;
    static int matchOutcome;
    static int playerSlot;
    static int[] slotTeams = new int[8];
    static byte[] teamUsed = new byte[25];
    static byte[][] slotNames = new byte[8][2];
    static int roundsCleared;
    static int totalRounds;
    private static int stagesCleared;
    private static int roundsPerStage;
    static int tournamentIndex;
    static int currentTeam;
    static byte[] tournamentTable;
    private static int helpPageIndex;

    static int itemCount = 4;
    static int creditsLineHeight = 10;
    static int creditsSpeed = 2;
    static String[] creditsLines;
    static int creditsScroll;
    private static int creditsState;
    private static int creditsFirstLine;

    /**
     * Read during class initialization, so the application's MIDlet instance must already exist
     * when this class first loads; getAppProperty returns null if the MIDlet-Version attribute is
     * missing.
     */
    static String creditsExtra = GloftRGAR.instance.getAppProperty("MIDlet-Version");
    private static String[] versionLines = null;
    private static final String rmsName = "rms_rg08";
    static int[] menu1TouchItems = new int[] { 5, 6, 7, 247, 10, 11, 12, 13, 14 }, menu1Items = new int[] { 5, 6, 7, 10, 11, 12, 13, 14 }, menu2Items = new int[] { 132, 112, 113, 111, 133 };
    static int[] menu3Items = new int[0];
    static int[] menu4Items = new int[] { 26, 70 },
                        menu6Items = new int[] { 24, 25, 26, 27, 28 },
                        menu5Items = new int[] { 17, 18, 19, 20, 21 },
                        menu7Items = new int[] { 110, 111, 112, 113, 114 },
                        menu11Items = new int[] { 222, 223 },
                        menu12Items  = new int[] { 267, 268, 269, 270, 271, 272, 273 },
                        menu21Items = new int[] { 23 },
                        menu23Items = new int[] { 23 },
                        menu24Items = new int[] { 58 },
                        menu29Items = new int[] { 92 },
                        menu25Items = new int[] { 1, 3, 4, 61, 2, 5 },
                        menu20Items = new int[] { 1, 3, 4, 2, 5 },
                        menu28Items =new int[] { 1, 60, 3, 4, 2, 5 },
                        menu30Items = new int[] { 226 },
                        menu60Items = new int[] { 23 },
                        menu31Items = new int[] { 221, 289 },
                        menu32Items = new int[] { 209 },
                        menu34Items = new int[] { 151, 152, 153, 155, 156  },
                        menu35Items = new int[] { 217 },
                        menu40Items = new int[] { 23 },
                        menu100Items = new int[] { 63, 64, 65, 66, 67 };
    static AnimationCursor leftArrow;
    static AnimationCursor rightArrow;
    private static AnimationCursor buttonGfxA;
    private static AnimationCursor buttonGfxB;
    private static AnimationCursor counterGfx;
    private static AnimationCursor arrowCursorSecond;
    private static AnimationCursor extraCursor;
    private static AnimationCursor frameCursorAlt;
    static int cursor;
    private static int scrollOffset;
    static int[] menuItems;
    static int menuId;
    static int menuDepth;
    static int[] menuStackIds = new int[8];
    static int[] menuStackCursor = new int[8];
    static int[] menuStackOffset = new int[8];
    static boolean screenDirty = true;
    static int gameType;
    private static int[] slideX;
    static int blinkRow = 0;
    private static int blinkX = 0;
    private static int blinkY = 0;
    static int pressCountdown = -1;
    static String[][] menuValues = null;
    static int[] optionChoice = new int[] { 0, 0, 0, 0, 0 };
    /**
     * The boxWidthTable array itself, so both names see the same five entries.
     */
    private static int[] optionBoxWidths = boxWidthTable;
    static String[][] optionLabels = null;
    static int pickSlot;
    static int[] characterPicks = new int[4];
    private static int[] labelScrollX = new int[] { 416, 416 };
    static boolean resumeAvailable;
    static String[][] statLabels = null;
    private static int[][] matchStatValues = new int[5][2];
    static FrameSource endLayer;
    private static Player[] players;
    private static byte[][] sounddata;
    private static int[] soundRepeats;
    private static int[] soundPriorities;
    private static int currentSoundId = -1;
    private static int pausedSoundId = -1;
    private static boolean soundEnabled = false;
    static int[] resourceIds = new int[] { 0 };
    /**
     * Twelve five-entry sequences, each starting 1024, 2; keySequenceIndex and keySequenceDone
     * hold one slot per sequence.
     */
    private static int[][] keySequences = new int[][] { { 1024, 2, 512, 256, 1 }, { 1024, 2, 512, 256, 2 }, { 1024, 2, 512, 256, 4 }, { 1024, 2, 512, 256, 8 }, { 1024, 2, 512, 256, 16 }, { 1024, 2, 512, 256, 32 }, { 1024, 2, 512, 256, 64 }, { 1024, 2, 512, 256, 128 }, { 1024, 2, 512, 256, 256 }, { 1024, 2, 512, 256, 512 }, { 1024, 2, 512, 512, 1 }, { 1024, 2, 4, 8, 16 } };
    private static int[] keySequenceIndex = new int[12];
    private static boolean[] keySequenceDone = new boolean[12];
    static byte[] sliderValues = new byte[5];

    /* END ALL THE HARDCODED STUFF */


    public DataReader() {
        super();

        gameLoopRunning = true;
        // Any exception is printed and swallowed, so the canvas is still created, but the steps
        // after the one that failed are skipped.
        try {
            setFullScreenMode(true);
            // Keys, stackTop and stateStack slot 0 are cleared before dispatch(0, 0), so that
            // first call starts from empty input state.
            resetKeys();
            stackTop = 0;
            stateStack[0] = 0;
            dispatch(0, 0);
            // The thread starts after dispatch(0, 0) has run, and initSaveStore then runs on the
            // caller's thread while the game thread is already running.
            gameThread = new Thread(this);
            gameThread.start();

            initSaveStore();

            pausedSoundId = -1;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Arms a 12-step wipe for runWipe with shrinking bands, by setting the step count and clearing
     * the counter and the direction flag.
     */
    public static void resetWipe(int duration, boolean reverse) {
        wipeSteps = 12;
        wipeGrowing = false;
        wipeTick = 0;
    }

    public static boolean runWipe() { // closes two bands from the top and bottom edges between screens
        if(wipeSteps == 0)
            return true;

        // Integer arithmetic: with wipeSteps 12, 104 / 12 is 8, so offset runs 0, 8, ..., 88 over
        // the steps.
        int offset = 104 / wipeSteps * wipeTick;
        // With wipeGrowing false the band heights become 104, 96, ..., 16: the first step
        // covers the whole 208-pixel height and the last still leaves 16 pixels at each edge.
        if(!wipeGrowing)
            offset = 104 - offset;

        // The top band starts at y 0 and the bottom band ends at y 208, both full width.
        fillColorRect(0, 0, 0, 208, offset);
        fillColorRect(0, 0, 208 - offset, 208, offset);

        // The step that reaches wipeSteps still draws, then sets wipeSteps to 0 so later calls
        // return true at once; a 12-step wipe returns false eleven times and true on the twelfth
        // call.
        if (++wipeTick == wipeSteps) {
            wipeSteps = 0;
            wipeTick = 0;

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
        wipeInset = 0;
        wipeCenterLineX = 0;
        wipeCallCount = 0;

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
        if (wipeCenterLineX >= 208) {
            needsRedraw = true;
            if (!animate) {
                wipeInset = 0;
                wipeCenterLineX = 0;
                wipeCallCount = 0;
            }
        }

        // The clip covers rows top to top + height inclusive, so nothing spills outside the band;
        // it is reset to the full 208 by 208 area before the method returns.
        screenGraphics.setClip(0, top, 208, height + 1);
        screenGraphics.setColor(lineColor);
        // In animated mode the lines move inward by height >> 3 per call: with height 40 the inset
        // goes 5, 10, 15, 20 and stops there, since 20 is past the limit of 19.
        if (animate && wipeInset <= (height >> 1) - 1)
            wipeInset += height >> 3;

        // Once the lines meet, a single centre line runs from wipeCenterLineX to the right edge, and
        // its start moves 69 pixels per call: 0, 69, 138, 207, then 276 ends the sweep on the next
        // call.
        if (animate && wipeInset >= (height >> 1) - 1) {

            screenGraphics.drawLine(wipeCenterLineX, top + height / 2, 208, top + height / 2);
            wipeCenterLineX += 69;
        } else {
            // Otherwise the top line grows rightward from x 0 and the bottom line grows leftward
            // from x 208, each by 36 pixels per call.
            screenGraphics.drawLine(0, top + wipeInset, wipeCallCount * 36, top + wipeInset);
            screenGraphics.drawLine(208  - wipeCallCount * 36, top + height - wipeInset, 208, top + height - wipeInset);
        }

        // The fill sits strictly between the two lines and appears only when wipeCallCount is above
        // 5 on entry, that is from the seventh call, after the call that first returned true; a
        // negative fillColor turns it off.
        if (wipeCallCount > 5 && fillColor >= 0)
            fillColorRect(screenGraphics, fillColor, 0, top + 1 + wipeInset, 208, height - 1 - (wipeInset << 1));

        wipeCallCount++;
        setClip(screenGraphics, 0, 0, 208, 208);
        if (208 <= wipeCallCount * 36)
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
    static AnimationCursor createPane() {
        AnimationCursor pane = new AnimationCursor(null, 0, 0);
        loadIconImage(pane);

        return pane;
    }

    /**
     * Marks the cursor, player and combo fields unset with -1, zeroes the step and selection
     * counters and clears input; partnerCharacter and opponentPartnerCharacter keep their values.
     */
    private static void resetCursor() {
        opponentFirstNameIndex = -1;
        opponentLastNameIndex = -1;
        partnerFirstNameIndex = -1;
        partnerLastNameIndex = -1;
        opponentPartnerFirstNameIndex = -1;
        opponentPartnerLastNameIndex = -1;
        matchOutcome = 0;
        currentTeam = 0;
        copySettingsToParty();
    }

    /**
     * Releases resources and state first, then nulls gameScreen before collectGarbage so the old
     * instance is no longer reachable through this field, and only then allocates a fresh
     * GameScreen.
     */
    private static void initGame() {
        releaseGameResources();
        stopCurrentSound();
        gameScreen = null;
        collectGarbage();

        gameScreen = new GameScreen();
        // mode is static on GameScreen, and it is set after the new instance exists and before
        // beginLoading(40) runs.
        GameScreen.courtType = partyState[4];
        beginLoading(40);

    }

    /**
     * Both panes get the same arguments except that the right one's color value is shifted by
     * lineColor: with color 10 and lineColor 50, the left pane gets 10 and the right pane 60.
     */
    static void drawPanePair(AnimationCursor left, AnimationCursor right, int color, int width, int lineColor, boolean drawOnLeft) {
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


/*
 * Runs the game's canvas and a set of static helpers shared by the rest of the game. The run loop
 * requests a repaint roughly every 110 ms while running is set and not paused. paint then hands
 * the state on top of stateStack to dispatch, overlays rain in state 40, draws the interface
 * and clears the per-frame key flags. Visibility changes and long gaps between frames both go
 * through pause and resume. The helpers cover array conversion, copying, sorting and searching by
 * element code, little-endian byte packing, a 15-slot object pool, fixed-point sine, cosine and
 * square root, and a resource-pack reader that preloads entries or streams them forward only.
 */
/**
 * Everything except idleSince and the Canvas/Runnable callbacks is static, so a single canvas
 * instance is assumed to drive this shared state.
 */
    /**
     * Converts an int array of up to four dimensions: type 0 gives bytes,
     * type 1 gives shorts and type 2 returns the source unchanged.
     */
    private static Object convertArray(Object source, int targetType) {
        // Recurses one dimension at a time, so only the one-dimensional case actually converts
        // values, through arrayCopy's narrowing path. For example, an int[][] becomes a byte[][]
        // of rows that were each converted separately.
        int dimensions = arrayDimensions(source);
        Object result = null;
        switch (targetType) {
            case 0:
                switch (dimensions) {
                    case 1:
                        {
                            int[] values = (int[]) source;
                            byte[] converted = new byte[values.length];
                            // Narrowing keeps the low bits, so 300 becomes the byte 44 (300 - 256)
                            // and -1 stays -1.
                            arrayCopy(values, 0, converted, 0, values.length);
                            result = converted;
                            break;
                        }
                    case 2:
                        {
                            int[][] values = (int[][]) source;
                            byte[][] converted = new byte[values.length][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (byte[]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    case 3:
                        {
                            int[][][] values = (int[][][]) source;
                            byte[][][] converted = new byte[values.length][][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (byte[][]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    case 4:
                        {
                            int[][][][] values = (int[][][][]) source;
                            byte[][][][] converted = new byte[values.length][][][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (byte[][][]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 1:
                switch (dimensions) {
                    case 1:
                        {
                            int[] values = (int[]) source;
                            short[] converted = new short[values.length];
                            // Same narrowing into 16 bits: 70000 becomes the short 4464 (70000 -
                            // 65536).
                            arrayCopy(values, 0, converted, 0, values.length);
                            result = converted;
                            break;
                        }
                    case 2:
                        {
                            int[][] values = (int[][]) source;
                            short[][] converted = new short[values.length][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (short[]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    case 3:
                        {
                            int[][][] values = (int[][][]) source;
                            short[][][] converted = new short[values.length][][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (short[][]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    case 4:
                        {
                            int[][][][] values = (int[][][][]) source;
                            short[][][][] converted = new short[values.length][][][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (short[][][]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    default:
                        break;
                }
                break;
            // Type 2 hands back the same array object rather than a copy, so any write to the
            // result also changes the source.
            case 2:
                result = source;
                break;
            // An unknown target type, or a depth outside 1..4, falls through and returns null.
            default:
                break;
        }
        return result;
    }

    /** Counts the '[' characters in the class name, i.e. the array depth. */
    private static int arrayDimensions(Object source) {
        // A null source is treated as the empty name and counts as 0 dimensions. For example, an
        // int[][] has the runtime name "[[I" and counts 2.
        Class type = source == null ? null : source.getClass();
        String name = type == null ? "" : type.getName();
        int count = 0;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '[') {
                count++;
            }
        }
        return count;
    }

    /** Element type code: 0 byte, 1 short, 2 int, 3 other, -1 not an array. */
    private static int arrayElementType(Object source) {
        Class type = source == null ? null : source.getClass();
        String name = type == null ? "" : type.getName();
        if (!type.isArray()) {
            return -1;
        }
        // Only the last character of the runtime name is checked, so an int[][] ("[[I") also
        // reports 2. Object arrays end in ';' and report 3. swap compensates by treating any array
        // deeper than one dimension as Object[].
        switch (name.charAt(name.length() - 1)) {
            case 'B':
                return 0;
            case 'I':
                return 2;
            case 'S':
                return 1;
            default:
                return 3;
        }
    }

    /**
     * Null inputs count as empty, so concat(null, null) returns a new zero-length array and
     * concat(a, null) returns a copy of a.
     */
    private static int[] concat(int[] first, int[] second) {
        int firstLength = 0;
        int secondLength = 0;
        if (first != null) {
            firstLength = first.length;
        }
        if (second != null) {
            secondLength = second.length;
        }
        int[] result = new int[firstLength + secondLength];
        if (first != null) {
            arrayCopy(first, 0, result, 0, firstLength);
        }
        if (second != null) {
            arrayCopy(second, 0, result, firstLength, secondLength);
        }
        return result;
    }

    /** Copies between arrays, narrowing a one-dimensional int array into bytes or shorts. */
    private static void arrayCopy(Object source, int sourcePos, Object dest, int destPos, int length) {
        // Nothing happens when source and destination are the same array, the source is null or
        // the length is 0. When the dimension counts differ, the method also returns without
        // copying or throwing.
        if (source != dest && source != null && length != 0) {
            int sourceDims = arrayDimensions(source);
            int destDims = arrayDimensions(dest);
            int sourceType = arrayElementType(source);
            int destType = arrayElementType(dest);
            if (sourceDims == destDims) {
                // Matching element types go straight to System.arraycopy and copy length elements.
                if (destType == sourceType) {
                    System.arraycopy(source, 0, dest, destPos, length);
                    return;
                }
                // The narrowing branch fills the whole destination from index 0 and reads
                // values[i] for every destination index. The int source therefore has to be at
                // least as long as the destination byte or short array.
                if (sourceType == 2 && sourceDims == 1) {
                    int[] values = (int[]) source;
                    switch (destType) {
                        case 0:
                            {
                                byte[] bytes = (byte[]) dest;
                                for (int i = 0; i < bytes.length; i++) {
                                    bytes[i] = (byte) values[i];
                                }
                                break;
                            }
                        case 1:
                            {
                                short[] shorts = (short[]) dest;
                                for (int i = 0; i < shorts.length; i++) {
                                    shorts[i] = (short) values[i];
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
                // Any other pairing of element types with equal depth, such as short into byte, is
                // rejected with ArrayStoreException.
                throw new ArrayStoreException();
            }
            return;
        }
    }

    /** Little-endian write; returns the offset after the written bytes. */
    private static int writeShort(byte[] buffer, int offset, short value) {
        // Low byte first: writeShort(buf, 0, (short) 0x1234) stores 0x34 and then 0x12 and returns
        // 2.
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /** Little-endian write; returns the offset after the written bytes. */
    private static int writeInt(byte[] buffer, int offset, int value) {
        // writeInt(buf, 0, 0x01020304) stores 04 03 02 01 in that order and returns offset 4, so
        // calls can be chained through the returned offset.
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static short readShort(byte[] buffer, int offset) {
        // Each byte is masked before shifting so a negative low byte does not sign-extend; the
        // final cast makes bytes FF FF read as -1.
        return (short) (buffer[offset] & 0xff | (buffer[offset + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] buffer, int offset) {
        // Reverses writeInt: four masked bytes are ORed with the lowest first, and the top byte's
        // sign bit lands in bit 31.
        return buffer[offset] & 0xff | (buffer[offset + 1] & 0xff) << 8 | (buffer[offset + 2] & 0xff) << 16
                | (buffer[offset + 3] & 0xff) << 24;
    }

    static void collectGarbage() {
        // Sleeps 1 ms after requesting a collection; any exception, including an interruption of
        // the sleep, is silently ignored.
        try {
            System.gc();
            Thread.sleep(1L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** Returns a free layer from the object pool, creating and registering one if none is free. */
    public static AnimationCursor obtainLayer() {
        // A layer created here is registered with state -1, so it still counts as free. Another
        // obtainLayer call could hand out the same layer until it is passed to lockObject.
        AnimationCursor layer = (AnimationCursor) findFreeObject(1);
        if (layer == null) {
            layer = new AnimationCursor(null, 0, 0);
            registerObject(layer);
        }
        return layer;
    }

    public static int countNonNull(Object[] items) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches by identity (==), not equals, and returns the first slot found scanning from index
     * 0.
     */
    public static int indexOf(Object[] items, Object item, int start) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** Stores the object in its existing slot or in the first empty one. */
    public static int addToPool(Object[] pool, Object item) {
        // Reuses the item's current slot so a repeated add does not duplicate it, otherwise takes
        // the first null slot.
        int index = indexOf(pool, item, 0);
        if (index < 0) {
            index = indexOf(pool, null, 0);
        }
        new StringBuffer().append("Object Pool overflow @").append(pool).toString();
        // If the pool is full and lacks the item, index is -1 here and this store throws
        // ArrayIndexOutOfBoundsException.
        pool[index] = item;
        return index;
    }

    /**
     * Returns the freed slot, or -1 when the item was not in the pool, in which case nothing
     * changes.
     */
    public static int removeFromPool(Object[] pool, Object item) {
        int index = indexOf(pool, item, 0);
        if (index >= 0) {
            pool[index] = null;
        }
        return index;
    }

    /**
     * Drops every reference and marks all 15 slots empty (state 0), unlike markPoolUnused, which
     * keeps the objects for reuse.
     */
    public static void clearPool() {
        for (int i = 0; i < 15; i++) {
            objectPool[i] = null;
            poolStates[i] = 0;
        }
    }

    /** Marks every occupied pool slot as free for reuse. */
    public static void markPoolUnused() {
        // Locked objects become reusable too; afterwards each slot is either -1 (occupied) or 0
        // (empty).
        for (int i = 0; i < 15; i++) {
            if (objectPool[i] != null) {
                poolStates[i] = -1;
            } else {
                poolStates[i] = 0;
            }
        }
    }

    /**
     * Objects not in the pool and null are ignored; the object stays in its slot so findFreeObject
     * can hand it out again.
     */
    public static void releaseObject(Object item) {
        if (item == null) {
            return;
        }
        int index = indexOf(objectPool, item, 0);
        if (index >= 0) {
            poolStates[index] = -1;
        }
    }

    /**
     * An object that is not pooled yet is registered first, so locking always leaves it pooled
     * with state 1. This can throw if the pool is full.
     */
    public static void lockObject(Object item) {
        if (item == null) {
            return;
        }
        int index = indexOf(objectPool, item, 0);
        if (index < 0) {
            index = registerObject(item);
        }
        poolStates[index] = 1;
    }

    /**
     * Finds a free pooled object of the given kind: 0 entities of type 6 or 10,
     * 1 layers, 2 other entities, 3 int arrays.
     */
    public static Object findFreeObject(int kind) {
        for (int i = 0; i < 15; i++) {
            // Only slots in state -1 qualify; locked (1) and empty (0) slots are skipped, and the
            // first matching slot in index order wins.
            if (poolStates[i] == -1) {
                switch (kind) {
                    case 0:
                        {
                            ActorBase entity;
                            // Kinds 0 and 2 split entities by their type field: kind 0 takes types
                            // 6 and 10 and kind 2 takes every other type.
                            if (objectPool[i] instanceof ActorBase
                                    && ((entity = (ActorBase) objectPool[i]).type == 6 || entity.type == 10)) {
                                return objectPool[i];
                            }
                            break;
                        }
                    case 1:
                        if (objectPool[i] instanceof AnimationCursor) {
                            return objectPool[i];
                        }
                        break;
                    case 2:
                        {
                            ActorBase entity;
                            if (objectPool[i] instanceof ActorBase
                                    && ((entity = (ActorBase) objectPool[i]).type != 6 && entity.type != 10)) {
                                return objectPool[i];
                            }
                            break;
                        }
                    case 3:
                        if (objectPool[i] instanceof int[]) {
                            return objectPool[i];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return null;
    }

    public static int registerObject(Object item) {
        if (item == null) {
            return -1;
        }
        // The state is set to -1 except when the slot is already locked, so registering a locked
        // object again keeps its lock.
        int index = addToPool(objectPool, item);
        if (poolStates[index] != 1) {
            poolStates[index] = -1;
        }
        return index;
    }

    /** Random value between min and max inclusive. */
    static int randomRange(int min, int max) {
        if (max != min) {
            // value % (max - min + 1) spans 0..max-min, so randomRange(0, 100) gives 0..100 and
            // randomRange(20, 100) gives 20..100. When min equals max, max is returned without
            // touching the generator.
            int value = random.nextInt();
            if (value < 0) {
                value = -value;
            }
            return min + value % (max - min + 1);
        }
        return max;
    }

    /** Polynomial sine approximation scaled by 128. */
    static int sin(int angle) {
        // Scales the angle into x and subtracts the cubic term x^3/(6*128*128), since 98304 is
        // 6*128*128. For angle 300, x = 67 and the result is 67 - 300763/98304 = 67 - 3 = 64.
        int x = angle * 804 / 3600;
        return x - x * x * x / 98304;
    }

    /** Polynomial cosine approximation scaled by 128. */
    static int cos(int angle) {
        // Uses 128 - x^2/(2*128), as 256 is 2*128. For angle 300, x = 67 and the result is 128 -
        // 4489/256 = 128 - 17 = 111.
        int x = angle * 804 / 3600;
        return 128 - x * x / 256;
    }

    /** Integer square root with the given number of fractional bits. */
    static int sqrt(long value, int precision) {
        // A negative value or precision returns 0, and precision is capped at 30.
        if (value >= 0L && precision >= 0) {
            if (precision > 30) {
                precision = 30;
            }
            int bits = 30;
            // Finds the first i with value below 16^i and sets bits to 2i - 1. A value of 16 fails
            // at i = 1 (16 < 16) and succeeds at i = 2 (16 < 256), giving bits = 3.
            for (int i = 1; i <= 15; i++) {
                if (value < 1L << (i << 2)) {
                    bits = (i << 1) - 1;
                    break;
                }
            }
            int shift = ((bits - 1) << 1) - precision;
            // The pre-shift is kept even so the root can be shifted back by exactly half of it.
            // For value 16 and precision 0, shift = 4, the remainder becomes 16 >>> 4 = 1 and
            // resultShift = 2.
            int evenShift = shift < 0 ? 0 : shift % 2 == 0 ? shift : shift - 1;
            long remainder = value >>> evenShift;
            int resultShift = evenShift >>> 1;
            int bit = Math.min(precision, bits);
            long root = 0L;
            long mask = 1 << bit;
            // Restoring bit-by-bit root: each trial subtracts (2*root + mask) shifted by the
            // current bit when it fits. For the example above, the single trial of 1 fits, root
            // becomes 1, and the method returns 1 << 2 = 4.
            do {
                int current = bit;
                bit = current - 1;
                long trial = ((root << 1) + mask) << current;
                if (remainder >= trial) {
                    root += mask;
                    remainder -= trial;
                }
            } while ((mask >>= 1) > 0L);
            return (int) (root << resultShift);
        }
        return 0;
    }

    private static void swap(Object array, int first, int second) {
        int type = arrayElementType(array);
        // Arrays of more than one dimension report their innermost type code, so they are forced
        // to case 3 and swapped as Object[] rows.
        if (type >= 0 && arrayDimensions(array) > 1) {
            type = 3;
        }
        switch (type) {
            case 0:
                {
                    byte[] bytes = (byte[]) array;
                    byte temp = bytes[first];
                    bytes[first] = bytes[second];
                    bytes[second] = temp;
                    return;
                }
            case 1:
                {
                    short[] shorts = (short[]) array;
                    short temp = shorts[first];
                    shorts[first] = shorts[second];
                    shorts[second] = temp;
                    return;
                }
            case 2:
                {
                    int[] ints = (int[]) array;
                    int temp = ints[first];
                    ints[first] = ints[second];
                    ints[second] = temp;
                    return;
                }
            case 3:
                {
                    Object[] objects = (Object[]) array;
                    Object temp = objects[first];
                    objects[first] = objects[second];
                    objects[second] = temp;
                    break;
                }
            default:
                break;
        }
    }

    /** Insertion sort of items by their keys, up to and including toIndex. */
    static void sortByKeys(Object[] items, int[] keys, int fromIndex, int toIndex) {
        new StringBuffer().append("fromIndex(").append(0).append(") > toIndex(").append(toIndex).append(")").toString();
        new StringBuffer().append("Array index out of range: ").append(0).toString();
        new StringBuffer().append("Array index out of range: ").append(keys.length).toString();
        // Insertion sort moving keys and items together, so items must be at least as long as the
        // scanned range. Only strictly greater keys are swapped, which keeps equal keys in order.
        // Keys [3, 1, 2] become [1, 3, 2] at i = 1 and [1, 2, 3] at i = 2.
        for (int i = 0; i <= toIndex; i++) {
            for (int j = i; j > 0 && keys[j - 1] > keys[j]; j--) {
                swap(keys, j, j - 1);
                swap(items, j, j - 1);
            }
        }
    }

    /**
     * Returns the first index whose element equals value. Byte and short elements are
     * sign-extended before comparing, so a byte 0xFF matches -1, not 255. Null and non-numeric
     * arrays give -1.
     */
    private static int indexOfValue(Object array, int value) {
        if (array == null) {
            return -1;
        }
        switch (arrayElementType(array)) {
            case 0:
                {
                    byte[] bytes = (byte[]) array;
                    for (int i = 0; i < bytes.length; i++) {
                        if (bytes[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            case 1:
                {
                    short[] shorts = (short[]) array;
                    for (int i = 0; i < shorts.length; i++) {
                        if (shorts[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            case 2:
                {
                    int[] ints = (int[]) array;
                    for (int i = 0; i < ints.length; i++) {
                        if (ints[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        return -1;
    }

    /** Maps directions 1..8 to their paired opposite; other values stay unchanged. */
    static int oppositeDirection(int direction) {
        // Pairs 1 with 2, 3 with 4, 5 with 6 and 7 with 8: even directions step down and odd ones
        // step up, so 3 maps to 4 and 4 maps to 3.
        if (direction >= 1 && direction <= 8) {
            if ((direction & 1) == 0) {
                return direction - 1;
            }
            return direction + 1;
        }
        return direction;
    }

    protected final void paint(Graphics graphics) {
        // Guards against re-entry: a paint call that arrives while another is still running is
        // dropped.
        if (painting) {
            return;
        }
        graphics.setClip(0, 0, 208, 208);
        long now = System.currentTimeMillis();
        long elapsed = now - idleSince;
        // a long gap between frames means the application was suspended
        if (elapsed > 3000L && idleSince != 0L && stateStack[stackTop] != 11) {
            pause();
            resume();
        }
        idleSince = now;
        painting = true;
        screenGraphics = graphics;
        // The current state's handler is called with 2 and then 1, in that order, before the
        // overlay and interface are drawn.
        dispatch(stateStack[stackTop], 2);
        dispatch(stateStack[stackTop], 1);
        if (stateStack[stackTop] == 40 && raining) {
            Graphics g = screenGraphics;
            // Each frame repositions one of the 16 splash slots in turn; randomRange(0, 100) * 208
            // / 100 spreads it over 0..208.
            int slot = frameCount % 16;
            splashX[slot] = randomRange(0, 100) * 208 / 100;
            splashY[slot] = randomRange(0, 100) * 208 / 100;
            g.setColor(16777215);
            // A new delay of 20..100 is picked whenever the previous one has counted down to 1 or
            // below; nothing here counts it down.
            if (particlesActive && flashDelay <= 1) {
                flashDelay = 20 + randomRange(0, 80);
            }
            for (int i = 0; i < 16; i++) {
                if (particlesActive) {
                    if (dropKinds[i] == 0) {
                        // Two drop kinds fall at slightly different speeds (45 or 47 pixels per
                        // frame) while drifting 18 pixels left.
                        dropY[i] += 45;
                        dropX[i] -= 18;
                    } else {
                        dropY[i] += 47;
                        dropX[i] -= 18;
                    }
                    // Adding 208 before the modulo wraps negative coordinates: x = 5 moves to -13
                    // and wraps to 195.
                    dropY[i] = (dropY[i] + 208) % 208;
                    splashY[i] = (splashY[i] + 208) % 208;
                    dropX[i] = (dropX[i] + 208) % 208;
                    splashX[i] = (splashX[i] + 208) % 208;
                }
                if (dropKinds[i] != 0) {
                    // During a transition, drops are clipped to a horizontal band centred on row
                    // 104. With 4 steps at step 1, top is 26 when reversed, or 104 - 26 = 78
                    // otherwise, giving a band 208 - 156 = 52 rows high.
                    if (wipeSteps != 0) {
                        int top = 104 / wipeSteps * wipeTick;
                        if (!wipeGrowing) {
                            top = 104 - top;
                        }
                        g.setClip(0, top, 208, 208 - top * 2);
                    } else {
                        g.setClip(0, 0, 208, 208);
                    }
                    // While raining the choice is limited to 1..2, so each drop is drawn either as
                    // a 3x6 streak (case 1) or as a single point (case 2).
                    switch (randomRange(raining ? 1 : 0, raining ? 2 : 5)) {
                        case 0:
                        case 1:
                            if (raining) {
                                g.drawLine(dropX[i], dropY[i], dropX[i] - 3, dropY[i] + 6);
                                break;
                            }
                            g.drawLine(dropX[i], dropY[i], dropX[i] - 7, dropY[i] + 13);
                            break;
                        case 2:
                            g.drawLine(dropX[i] - 7, dropY[i] + 13, dropX[i] - 7, dropY[i] + 13);
                            break;
                        case 3:
                            {
                                int x1 = dropX[i] - 8;
                                int y1 = dropY[i] + 12;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x1, y1, 2, 2);
                                int x2 = dropX[i] - 6;
                                int y2 = dropY[i] + 11;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x2, y2, 1, 1);
                                break;
                            }
                        case 4:
                            {
                                int x1 = dropX[i] - 10;
                                int y1 = dropY[i] + 12;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x1, y1, 1, 1);
                                int x2 = dropX[i] - 7;
                                int y2 = dropY[i] + 11;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x2, y2, 1, 1);
                                int x3 = dropX[i] - 4;
                                int y3 = dropY[i] + 14;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x3, y3, 1, 1);
                                int x4 = dropX[i] - 7;
                                int y4 = dropY[i] + 15;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x4, y4, 1, 1);
                                break;
                            }
                        default:
                            break;
                    }
                    // Restores the full clip so the next drop and the interface drawing are not
                    // confined to the transition band.
                    g.setClip(0, 0, 208, 208);
                }
            }
        }
        repaintRequested = true;
        drawInterface(screenGraphics, 0, 0, 208, 208);
        // Any key press this frame forces a full redraw on the next frame.
        if (keysPressed != 0) {
            screenDirty = true;
        }
        // Keys released this frame are cleared from keysHeld only after the frame has been drawn,
        // so a tap still shows as held for the frame it happened in.
        keysHeld &= ~releasedKeys;
        keysPressed = 0;
        releasedKeys = 0;
        releasedHeldKeys = 0;
        frameCount++;
        painting = false;
    }

    public final void run() {
        // Paused iterations only yield, so the loop keeps spinning without repainting until resume
        // clears paused or running turns false.
        while (gameLoopRunning) {
            if (paused) {
                Thread.yield();
                continue;
            }
            long start = System.currentTimeMillis();
            repaint();
            // wait until at least 100 ms have passed since the repaint request
            for (long now = System.currentTimeMillis(); now - start <= 100L
                    && now >= start; now = System.currentTimeMillis()) {
                Thread.yield();
            }
            try {
                // The extra 10 ms sleep gives each cycle a minimum of about 110 ms; an
                // interruption just ends the sleep early.
                Thread.sleep(10L);
            } catch (Exception e) {}
        }
    }

    /**
     * Called by the platform when the canvas is hidden; mirrors showNotify.
     */
    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    private static void pause() {
        // Sounds are stopped before the paused flag is set. State 42 skips suspendSound, and
        // resume likewise skips playPendingSound for it.
        stopCurrentSound();
        paused = true;
        if (stateStack[stackTop] != 42) {
            suspendSound();
        }
    }

    static void resume() {
        paused = false;
        repaintRequested = true;
        // Forces the next frame to redraw everything, since the screen contents may have been lost
        // while paused.
        screenDirty = true;
        if (canPause()) {
            // When the pause menu is opened, audio is not resumed here.
            leaveMatch(0);
            return;
        }
        if (stateStack[stackTop] != 42) {
            playPendingSound();
        }
    }

    /**
     * Opens a resource pack: a little-endian entry count followed by the entry offsets.
     * With preload set every entry is read at once, otherwise entries are streamed on demand.
     */
    static void openPack(String name, boolean preload) {
        try {
            // Any previous pack is closed first, so only one pack is open at a time and its
            // offsets and data are replaced.
            closePack();
            packStream = GloftRGAR.instance.getClass().getResourceAsStream(name);
            // The header is a 16-bit little-endian entry count followed by one 32-bit
            // little-endian offset per entry.
            packEntryCount = packStream.read() & 0xff;
            packEntryCount += (packStream.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for (int i = 0; i < packEntryCount; i++) {
                packOffsets[i] = packStream.read() & 0xff;
                packOffsets[i] += (packStream.read() & 0xff) << 8;
                packOffsets[i] += (packStream.read() & 0xff) << 16;
                packOffsets[i] += (packStream.read() & 0xff) << 24;
            }
            if (preload) {
                packData = new byte[packEntryCount][];
                // Entry sizes come from consecutive offsets, so count offsets describe count - 1
                // entries. Offsets [0, 10, 10, 25] give entry 0 of 10 bytes, an empty entry 1 that
                // stays null, and entry 2 of 15 bytes.
                for (int i = 0; i < packEntryCount - 1; i++) {
                    int size = packOffsets[i + 1] - packOffsets[i];
                    if (size > 0) {
                        packData[i] = new byte[size];
                        new DataInputStream(packStream).readFully(packData[i]);
                    }
                }
                packStream.close();
                packStream = null;
                System.gc();
            } else {
                // In streaming mode the stream stays open just past the header, and reading starts
                // from entry 0.
                packReadIndex = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    static void closePack() {
        packOffsets = null;
        packData = null;
        packEntryCount = 0;
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream reference is cleared even when close throws, so a later openPack
                // never reuses a stream that failed to close.
                packStream = null;
            }
        }
        System.gc();
    }

    /** Returns a pack entry; when streaming, entries can only be read in increasing order. */
    static byte[] readPackEntry(int index, boolean unusedFlag, byte[] unusedBuffer) {
        byte[] data = null;
        // Valid indices run from 0 to packEntryCount - 2 because the last offset only ends the
        // previous entry. Before any openPack the count is 0, so every index is rejected.
        if (index >= 0 && index < packEntryCount - 1) {
            int size = packOffsets[index + 1] - packOffsets[index];
            // An empty entry returns null without moving packReadIndex; this is harmless, since
            // its offset equals the next one.
            if (size == 0) {
                return null;
            }
            if (packData == null) {
                try {
                    // The stream cannot rewind, so an index below packReadIndex returns null.
                    // Entries must therefore be requested in increasing order.
                    if (index < packReadIndex) {
                        return null;
                    }
                    // Skips the bytes of unrequested entries one at a time. After reading entry 0,
                    // packReadIndex is 1, so a request for entry 2 skips offsets[2] - offsets[1]
                    // bytes first.
                    int skip = packOffsets[index] - packOffsets[packReadIndex];
                    if (skip > 0) {
                        for (; skip > 0; skip--) {
                            packStream.read();
                        }
                    }
                    data = new byte[size];
                    new DataInputStream(packStream).readFully(data);
                    // Records that the stream now sits at the start of the next entry, which the
                    // next skip calculation depends on.
                    packReadIndex = index + 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();
                return data;
            }
            data = packData[index];
            return data;
        }
        System.err.println("index Out of Pack border error!");
        return null;
    }

/*
 * Drawing and input routines for several menu screens on a 208 by 208 canvas: character
 * customization, a scrolling item map, a status and profile screen, and an animated stat meter.
 * Each screen has a paint method that draws into the shared screenGraphics and an update or key
 * method that reads the keysPressed bitmask. menuId picks a sub-state such as a confirmation
 * dialog, and setRootScreen and pushMenu move between screens. Items are ten-short records in
 * itemTable indexed by item id, and pageItems lists the ids each page offers. Stats are stored as
 * raw values in targetStats and turned into levels 1 to 5 through statThresholds, while
 * displayedStats and meterValue ease toward their targets each tick.
 */
    /**
     * Paints either the confirmation dialog (state 30) or the form: preview, name strip, a chart
     * of the highlighted preset's levels, nine option rows and a hint line at the bottom.
     */
    private static void paintCustomize() {
        if (menuId == 30) {
            String message = resolveString(1, menuItems[0]);
            drawDialog(null, 6, 5);
            drawBanner(message, 91, -1, -1, -1);
            return;
        }
        String title = resolveString(1, 220);
        drawDialog(title, 2, 1);
        backdropSprite.paintSequence(screenGraphics, 3, 18, 32, 0);
        drawIcon(primaryAnim, 23, 34);
        fillColorRect(screenGraphics, 13187863, 5, 75, 68, 8);
        textFont.drawText(screenGraphics, playerName.toUpperCase(), 39, 79, 3);
        drawStatChartFrame(93, 35);
        // The chart shows the preset that is being browsed, not the player's own stats, so it
        // changes as row 0 is cycled.
        drawStatPentagons(93, 35, presetStats[optionSelections[1][0]], null);
        // Rows are 9 px apart starting at y 98; for example, row 3 fills from y 125 and its arrows
        // sit 3 px lower at y 128.
        for (int row = 0; row < 9; row++) {
            // The highlighted row gets the animated arrows, and every other row gets the static
            // icon frames 42 and 44 in the same places.
            if (cursor == row && menuId != 30) {
                fillColorRect(screenGraphics, 201391872, 24, 98 + row * 9, 160, 8);
                leftArrow.advance(89, 101 + row * 9);
                rightArrow.advance(154, 101 + row * 9);
            } else {
                fillColorRect(screenGraphics, 13187863, 24, 98 + row * 9, 160, 8);
                iconSheet.paintSequence(screenGraphics, 42, 89, 101 + row * 9, 0);
                iconSheet.paintSequence(screenGraphics, 44, 154, 101 + row * 9, 0);
            }
            if (row == 0) {
                textFont.drawText(screenGraphics, resolveString(1, 307).toUpperCase(), 29, 98 + row * 9 + 4, 6);
                // Preset names are consecutive text ids from 146, so preset 2 shows text 148.
                textFont.drawText(screenGraphics, resolveString(1, 146 + optionSelections[1][0]).toUpperCase(), 116, 102, 3);
            } else if (row == 1) {
                textFont.drawText(screenGraphics, resolveString(1, 308).toUpperCase(), 29, 98 + row * 9 + 4, 6);
                // classOrder turns the selection position into a class id, which indexes both
                // classNames and the icon frame 22 + id.
                textFont.drawText(screenGraphics, classNames[classOrder[optionSelections[0][0]]].toUpperCase(), 97,
                        98 + row * 9 + 4, 6);
                iconSheet.paintSequence(screenGraphics, 22 + classOrder[optionSelections[0][0]], 121, 107, 0);
            } else {
                // rows 2..8 show a color swatch for one customizable part
                int part = colorSlots[row - 2];
                // Row 4, for example, reads part colorSlots[2] and fills its swatch with that
                // part's chosen colour.
                int color = colorOptions[part][colorChoices[part]];
                fillColorRect(screenGraphics, color, 99, 100 + row * 9, 42, 3);
                textFont.drawText(screenGraphics, resolveString(1, 150 + (row - 2)).toUpperCase(), 29, 98 + row * 9 + 4, 6);
            }
        }
        fillColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
        // Hint text ids run from 296 to 304 for cursor 0 to 8.
        drawLabelCell(textFont, resolveString(1, 296 + cursor), 208, 186, 0, 4);
    }

    /**
     * Handles keys for the customization form and its confirmation dialog; a confirm in the form
     * opens the dialog, and a confirm in the dialog commits the preset, class and colours and
     * moves to screen 99.
     */
    private static void handleCustomizeKeys() {
        if (menuId == 30) {
            // In the dialog, mask 0x20000 only closes it and returns to the form.
            if ((keysPressed & 0x20000) != 0) {
                popMenu();
                return;
            }
            if ((keysPressed & 0x50020) != 0) {
                System.arraycopy(presetStats[optionSelections[1][0]], 0, currentStatLevels(), 0, 5);
                presetId = optionSelections[1][0];
                for (int i = 0; i < 5; i++) {
                    // Preset levels are 1-based, so level L stores statThresholds[L - 1], which
                    // statLevelFor maps back to L; copying it into displayedStats as well skips
                    // the rising animation.
                    targetStats[i] = statThresholds[presetStats[presetId][i] - 1];
                    displayedStats[i] = targetStats[i];
                }
                cachedLabels[11] = playerName;
                titles[11] = resolveString(1, 146 + optionSelections[1][0]);
                // Later screens index classNames, the class icons and classItemData by this id.
                classId = (byte) classOrder[optionSelections[0][0]];
                applyCharacter();
                setRootScreen(99);
                return;
            }
        } else {
            // menu rows 0 and 1 map to option rows 1 and 0
            int optionRow = cursor;
            // For rows 2 to 8, optionRow equals cursor, so optionSelections needs at least nine
            // rows.
            if (cursor == 0) {
                optionRow = 1;
            } else if (cursor == 1) {
                optionRow = 0;
            }
            if ((keysPressed & 0x4004) != 0) {
                // Moving the highlight stops at rows 0 and 8 rather than wrapping.
                if (--cursor < 0) {
                    cursor = 0;
                }
                resetColumns();
                return;
            }
            if ((keysPressed & 0x8100) != 0) {
                if (++cursor >= 8) {
                    cursor = 8;
                }
                resetColumns();
                return;
            }
            if ((keysPressed & 0x1010) != 0) {
                // Stepping below 0 wraps to count - 1; with four choices, 0 becomes 3.
                if (optionSelections[optionRow][0] > 0) {
                    optionSelections[optionRow][0]--;
                } else {
                    optionSelections[optionRow][0] = (byte) (optionSelections[optionRow][1] - 1);
                }
                // On colour rows the part's colour choice also cycles, going back to 0 after the
                // last entry of colorOptions[part].
                if (cursor >= 2 && cursor <= 8) {
                    int part = colorSlots[cursor - 2];
                    int length = colorOptions[part].length;
                    if (colorChoices[part] < length - 1) {
                        colorChoices[part]++;
                    } else {
                        colorChoices[part] = 0;
                    }
                    // The palette is rebuilt from playerEntry and every current choice, then
                    // applied to the preview sprite so the next paint shows it.
                    int[] palette = buildPalette(playerEntry, colorChoices);
                    primaryAnim.source.setPalette(palette, 0, null);
                    return;
                }
            } else if ((keysPressed & 0x2040) != 0) {
                // Stepping past count - 1 wraps back to 0.
                if (optionSelections[optionRow][0] < optionSelections[optionRow][1] - 1) {
                    optionSelections[optionRow][0]++;
                } else {
                    optionSelections[optionRow][0] = 0;
                }
                if (cursor >= 2 && cursor <= 8) {
                    int part = colorSlots[cursor - 2];
                    int length = colorOptions[part].length;
                    // Here the colour choice steps the other way, wrapping from 0 to length - 1.
                    if (colorChoices[part] > 0) {
                        colorChoices[part]--;
                    } else {
                        colorChoices[part] = (byte) (length - 1);
                    }
                    int[] palette = buildPalette(playerEntry, colorChoices);
                    primaryAnim.source.setPalette(palette, 0, null);
                    return;
                }
            } else {
                // Back and confirm are only checked when neither horizontal mask was pressed this
                // tick.
                if ((keysPressed & 0x20000) != 0) {
                    popScreen();
                    return;
                }
                if ((keysPressed & 0x50020) != 0) {
                    // State 30 shows the dialog, and the next confirm is handled by the first
                    // branch above.
                    pushMenu(30);
                }
            }
        }
    }

    /**
     * Paints the map screen: only a message box in state 32, the map with a dialog on top in state
     * 35, and otherwise the map, item name bar, player panel and description.
     */
    private static void paintMap() {
        if (menuId == 32) {
            drawDialog(null, 6, 5);
            String message = resolveString(1, menuItems[0]);
            drawBanner(message, -1, 19, -1, -1);
            return;
        }
        if (menuId == 35) {
            // In state 35 the background and title are only redrawn on a full redraw, so the
            // previous frame stays behind the dialog.
            if (screenDirty) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 208, 208);
                drawText(resolveString(1, 312), 2, -1, null);
            }
        } else {
            // After the first full paint, clipping to the top 107 rows keeps the clear from
            // erasing the player panel drawn below.
            if (screenDirty) {
                screenGraphics.setClip(0, 0, 208, 208);
            } else {
                screenGraphics.setClip(0, 0, 208, 107);
            }
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 208, 208);
            drawText(resolveString(1, 312), 2, 1, null);
        }
        // The map viewport runs from y 27 to y 107, 80 px high.
        screenGraphics.setClip(0, 27, 208, 80);
        // the map wraps horizontally, so a second copy is drawn beside it
        int mapWidth = mapSheet.getRight(0);
        // With a map 400 wide and mapX at -50, the second copy is drawn at 350, so it fills the
        // right side of the screen.
        if (mapX >= 0) {
            drawMap(mapX - mapWidth, mapY);
        } else {
            drawMap(mapX + mapWidth, mapY);
        }
        drawMap(mapX, mapY);
        screenGraphics.setClip(0, 0, 208, 208);
        int headerHeight = uiSprite.getBottom(20);
        new StringBuffer().append(resolveString(1, 310)).append(" ").append(currentPage + 1).toString();
        // The header's palette is saved and restored so other drawing with uiSprite keeps its
        // own palette.
        int oldPalette = uiSprite.getPaletteIndex();
        uiSprite.selectPalette(3);
        int headerWidth = uiSprite.getRight(20);
        uiSprite.paintSequence(screenGraphics, 20, 0, 27, 0);
        // The page label is centred on the header frame and shows the page number counting from 1.
        smallFont.drawText(screenGraphics,
                new StringBuffer().append(resolveString(1, 310)).append(" ").append(currentPage + 1).toString(),
                0 + headerWidth / 2, 27 + headerHeight / 2, 3);
        uiSprite.selectPalette(oldPalette);
        frameSprite.paintSequence(screenGraphics, 11, 0, 107, 0);
        byte item = pageItems[currentPage][selectedItem];
        String itemName = resolveString(1, itemTable[item * 10]);
        // For items 23 to 27 the shown level is the stored upgrade level plus one, capped at 5; a
        // stored 2 shows level 3.
        if (item >= 23 && item <= 27) {
            int level = Inventory.upgradeLevels[item - 23] + 1;
            if (item == 23 && level > 5) {
                level = 5;
            } else if (item == 24 && level > 5) {
                level = 5;
            } else if (item == 25 && level > 5) {
                level = 5;
            } else if (item == 26 && level > 5) {
                level = 5;
            } else if (item == 27 && level > 5) {
                level = 5;
            }
            itemName = new StringBuffer().append(itemName).append(" ").append(resolveString(1, 23)).append(" ").append(level)
                    .toString();
        }
        int barHeight = frameSprite.getBottom(11);
        textFont.selectPalette(0);
        frameSprite.paintSequence(screenGraphics, 11, 0, 107, 0);
        // The clip keeps a long name inside x 21 to 187 of the bar.
        screenGraphics.setClip(21, 107, 166, barHeight);
        drawLabelCell(textFont, itemName, 104, 107 + barHeight / 2 - 1, 0, 4);
        screenGraphics.setClip(0, 0, 208, 208);
        // Drawn once per full redraw and then kept, because later frames clip their clearing to
        // the area above y 107.
        if (screenDirty) {
            drawRoundFrame(screenGraphics, 13187863, 3, 148, 64, 27);
            for (int i = 0; i < 3; i++) {
                fillColorRect(screenGraphics, 13187863, 5, 150 + i * 8, 60, 7);
            }
            textFont.drawText(screenGraphics, playerName.toUpperCase(), 35, 151, 17);
            textFont.drawText(screenGraphics, classNames[classId].toUpperCase(), 8, 159, 0);
            iconSheet.selectPalette(0);
            textFont.drawText(screenGraphics, classNames[classId].toUpperCase(), 8, 159, 0);
            iconSheet.paintSequence(screenGraphics, 22 + classId, 55, 157, 0);
            textFont.drawText(screenGraphics, resolveString(1, 139).toUpperCase(), 8, 167, 0);
            // The meter is shown as rankFromPoints(meterValue) out of 200.
            textFont.drawText(screenGraphics,
                    new StringBuffer().append(String.valueOf(rankFromPoints(meterValue))).append("/").append(200)
                            .toString().toUpperCase(),
                    64, 167, 24);
            drawStatChartFrame(90, 128);
            drawStatPentagons(90, 128, currentStatLevels(), null);
            screenDirty = false;
        }
        String description = resolveString(1, itemTable[pageItems[currentPage][selectedItem] * 10 + 6]);
        // (lineHeight - 9) >> 1 centres the 9 px strip on the text line; a line height of 11 puts
        // it at y 189.
        fillColorRect(screenGraphics, 9313799, 0, 188 + (textFont.getLineHeight() - 9 >> 1), 208, 9);
        drawLabelCell(textFont, description, 208, 188, 0, 4, 1);
        // The dialog is painted last so it lies over the map.
        if (menuId == 35) {
            String message = resolveString(1, menuItems[0]);
            drawBanner(message, 44, -1, -1, -1);
        }
    }

    /**
     * Runs once per tick: moves the selection on the page, eases the map toward the selected item,
     * clamps it vertically and keeps the cursor animation in step with the item.
     */
    private static void updateMap() {
        int mapWidth = mapSheet.getRight(0);
        int mapHeight = mapSheet.getBottom(0);
        byte item = pageItems[currentPage][selectedItem];
        // This target puts the selected item at x 104, the middle of the screen, and at y 67, the
        // middle of the viewport.
        int targetX = -itemTable[item * 10 + 4] + 104;
        int targetY = -itemTable[item * 10 + 5] + 27 + 40;
        // Steps to the previous position on the page, wrapping to the last and skipping hidden
        // items; the page must hold at least one visible item or the loop never ends.
        if ((keysPressed & 0x5014) != 0) {
            do {
                if (--selectedItem < 0) {
                    selectedItem = pageItems[currentPage].length - 1;
                }
            } while (hasResult(pageItems[currentPage][selectedItem]));
            item = pageItems[currentPage][selectedItem];
            targetX = -itemTable[item * 10 + 4] + 104;
            targetY = -itemTable[item * 10 + 5] + 27 + 40;
            // A wrap puts the target on the far side of the map, and shifting mapX by one map
            // width gives the same picture, so the scroll crosses the seam the short way. With
            // width 400 and items at x 20 and 380, mapX 84 becomes -316 and then scrolls 40 px to
            // -276.
            if (targetX < mapX) {
                mapX -= mapWidth;
            }
            resetColumns();
        } else if ((keysPressed & 0xa140) != 0) {
            do {
                if (++selectedItem > pageItems[currentPage].length - 1) {
                    selectedItem = 0;
                }
            } while (hasResult(pageItems[currentPage][selectedItem]));
            item = pageItems[currentPage][selectedItem];
            targetX = -itemTable[item * 10 + 4] + 104;
            targetY = -itemTable[item * 10 + 5] + 27 + 40;
            // This is the same seam shift for stepping forward past the last item.
            if (targetX > mapX) {
                mapX += mapWidth;
            }
            resetColumns();
        }
        // scroll a seventh of the way to the target, at least one pixel
        int stepX = (targetX - mapX) / 7;
        // A distance of 20 moves 2 px and a distance of 5 moves 1 px, so the map always lands
        // exactly on the target.
        if (stepX == 0) {
            stepX = targetX - mapX > 0 ? 1 : targetX - mapX == 0 ? 0 : -1;
        }
        mapX += stepX;
        int stepY = (targetY - mapY) / 7;
        if (stepY == 0) {
            stepY = targetY - mapY > 0 ? 1 : targetY - mapY == 0 ? 0 : -1;
        }
        mapY += stepY;
        // Keeps the map covering the viewport: its top no lower than y 27 and its bottom no higher
        // than y 107. No horizontal clamp is needed because the map wraps.
        if (mapY > 27) {
            mapY = 27;
        } else if (mapY + mapHeight < 107) {
            mapY = 107 - mapHeight;
        }
        // The cursor animation is only restarted when the item's field 3 differs, so an unchanged
        // animation keeps running.
        if (selectionCursor.index != itemTable[item * 10 + 3]) {
            selectionCursor.reset(frameSprite, itemTable[item * 10 + 3], 0);
        }
        selectionCursor.step(null, 0, 0);
    }

    /**
     * Draws one copy of the map at x, y together with every visible item, then the cursor on the
     * selected item.
     */
    private static void drawMap(int x, int y) {
        mapSheet.paintSequence(screenGraphics, 0, x, y, 0);
        for (int item = 0; item < tileOrder.length; item++) {
            // index is the item's position on the current page, or -1 when the page lacks it,
            // which also picks frame field 2 or field 1.
            int index = indexOfValue(pageItems[currentPage], item);
            if (!hasResult(item)) {
                short frame = itemTable[item * 10 + (index >= 0 ? 2 : 1)];
                short itemX = itemTable[item * 10 + 4];
                short itemY = itemTable[item * 10 + 5];
                if (currentPage < 5 && index >= 23 && index <= 27 && index - 23 == currentPage) {
                    frameSprite.paintSequence(screenGraphics, 82, itemX + x, itemY + y, 0);
                }
                // The item at the selected position is skipped because the cursor drawn below
                // paints that spot.
                if (index != selectedItem) {
                    frameSprite.paintSequence(screenGraphics, frame, itemX + x, itemY + y, 0);
                }
            }
        }
        short selectedX = itemTable[pageItems[currentPage][selectedItem] * 10 + 4];
        short selectedY = itemTable[pageItems[currentPage][selectedItem] * 10 + 5];
        selectionCursor.paint(screenGraphics, selectedX + x, selectedY + y);
        byte selected = pageItems[currentPage][selectedItem];
        // For the selected item, frame 82 is drawn over the cursor rather than under it.
        if (currentPage < 5 && selected >= 23 && selected <= 27 && selected - 23 == currentPage) {
            frameSprite.paintSequence(screenGraphics, 82, selectedX + x, selectedY + y, 0);
        }
    }

    /**
     * Item 28's record starts at 280, so 284 and 285 are its x and y; classItemData holds two
     * shorts per class, and class 2 reads entries 4 and 5.
     */
    private static void applyClassItemPosition() {
        itemTable[284] = classItemData[classId << 1];
        itemTable[285] = classItemData[(classId << 1) + 1];
    }

    /**
     * Insertion-sorts tileOrder and each page list by map x, keeping ties in their old order, so
     * previous and next follow the map from left to right. It reads field 4, so it must run again
     * after positions change, for example after applyClassItemPosition moves item 28.
     */
    private static void sortItemsByX() {
        // insertion sort by the item's x position
        for (int i = 0; i < tileOrder.length; i++) {
            for (int j = i; j > 0 && itemTable[tileOrder[j - 1] * 10 + 4] > itemTable[tileOrder[j] * 10 + 4]; j--) {
                swap(tileOrder, j, j - 1);
            }
        }
        // Each page array is sorted in place with the same rule.
        for (int page = 0; page < pageItems.length; page++) {
            byte[] items = pageItems[page];
            for (int i = 0; i < items.length; i++) {
                for (int j = i; j > 0 && itemTable[items[j - 1] * 10 + 4] > itemTable[items[j] * 10 + 4]; j--) {
                    swap(items, j, j - 1);
                }
            }
        }
    }

    /**
     * Returns the page position of the first visible item with an id below 23, otherwise the
     * position of item 28, and 0 if neither is found.
     */
    private static int findDefaultItem() {
        int found = -1;
        for (int i = 0; i < pageItems[currentPage].length; i++) {
            if (pageItems[currentPage][i] < 23 && !hasResult(pageItems[currentPage][i])) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            for (int i = 0; i < pageItems[currentPage].length; i++) {
                if (pageItems[currentPage][i] == 28) {
                    return i;
                }
            }
            return 0;
        }
        return found;
    }

    /**
     * Paints the status screen: in state 31 the buttons and seven info rows, in state 34 the
     * profile with colour rows, and otherwise a message box.
     */
    private static void paintStatus() {
        if (menuId == 31) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 208, 208);
            drawText(resolveString(1, 309), 2, 1, null);
            int buttonWidth = frameSprite.getRight(7);
            int buttonHeight = frameSprite.getBottom(7);
            // The buttons are centred: a button 120 wide gives x (208 - 120) >> 1 = 44.
            int buttonX = 208 - buttonWidth >> 1;
            // Every menuItems entry gets a button, but only the first two get labels.
            for (int i = 0; i < menuItems.length; i++) {
                drawCursorAt(buttonX, 47 + (buttonHeight + 1) * i, i == cursor && menuId == 31);
            }
            textFont.drawStringAt(resolveString(1, menuItems[0]), buttonX + (buttonWidth >> 1), 47 + (buttonHeight >> 1), 3);
            textFont.drawStringAt(resolveString(1, menuItems[1]), buttonX + (buttonWidth >> 1),
                    47 + (buttonHeight >> 1) + 1 + buttonHeight, 3);
            // Seven rows 10 px apart from y 104; rows 1 to 6 use label ids 228 to 233, and row 0
            // shows only the name.
            for (int row = 0; row < 7; row++) {
                fillColorRect(screenGraphics, 13187863, 37, 104 + row * 10, 139, 9);
                String value = "";
                switch (row) {
                    case 1:
                        value = new StringBuffer().append(String.valueOf(rankFromPoints(meterValue))).append("/")
                                .append(200).toString();
                        break;
                    case 2:
                        value = String.valueOf(statSummary[0]);
                        break;
                    case 3:
                        value = String.valueOf(statSummary[1]);
                        break;
                    // Row 4 shows a range from statSummary[2] to statSummary[3].
                    case 4:
                        value = new StringBuffer().append(statSummary[2]).append(" - ").append(statSummary[3])
                                .toString();
                        break;
                    case 5:
                        value = String.valueOf(statSummary[4]);
                        break;
                    case 6:
                        value = String.valueOf(statSummary[5]);
                        break;
                    default:
                        break;
                }
                if (row != 0) {
                    textFont.drawText(screenGraphics,
                            new StringBuffer().append(resolveString(1, row + 228 - 1)).append(" ").append(value).toString(),
                            40, 104 + row * 10 + 2, 0);
                } else {
                    textFont.drawText(screenGraphics, playerName, 40, 106, 0);
                }
            }
            // The preview animation is reset to animation 0 on every paint of this state.
            primaryAnim.reset(backgroundSprite, 0, 0);
            return;
        }
        // Colour rows sit 9 px apart from y 119, and row n is labelled by menuItems[n], so that
        // array needs an entry for every summaryColorSlots entry.
        if (menuId == 34) {
            drawDialog(resolveString(1, 309), 2, -1);
            backdropSprite.paintSequence(screenGraphics, 3, 25, 65, 0);
            drawIcon(secondaryAnim, 21, 68);
            primaryAnim.reset(backgroundSprite, 0, 0);
            drawPlayerPanel(75, 70);
            for (int row = 0; row < summaryColorSlots.length; row++) {
                if (cursor == row) {
                    fillColorRect(screenGraphics, 201391872, 24, 119 + row * 9, 160, 8);
                    leftArrow.advance(89, 122 + row * 9);
                    rightArrow.advance(154, 122 + row * 9);
                } else {
                    fillColorRect(screenGraphics, 13187863, 24, 119 + row * 9, 160, 8);
                    iconSheet.paintSequence(screenGraphics, 42, 89, 122 + row * 9, 0);
                    iconSheet.paintSequence(screenGraphics, 44, 154, 122 + row * 9, 0);
                }
                int part = summaryColorSlots[row];
                int color = colorOptions[part][colorChoices[part]];
                fillColorRect(screenGraphics, color, 99, 121 + row * 9, 42, 3);
                int textId = menuItems[row];
                textFont.drawText(screenGraphics, resolveString(1, textId), 30, 119 + row * 9 + 4, 6);
            }
        } else {
            // Any other state shows menuItems[0] in a message box.
            drawDialog(null, 6, 5);
            String message = resolveString(1, menuItems[0]);
            drawBanner(message, -1, 19, -1, -1);
        }
    }

    /**
     * Draws the player's name, class with its icon, and a page count into a boxed panel at fixed
     * positions.
     */
    private static void drawPlayerPanel(int x, int y) {
        drawRoundFrame(screenGraphics, 13187863, 75, 70, 59, 27);
        for (int i = 0; i < 3; i++) {
            fillColorRect(screenGraphics, 13187863, 77, 72 + i * 8, 55, 7);
        }
        textFont.drawText(screenGraphics, playerName, 102, 75, 3);
        textFont.drawText(screenGraphics, classNames[classId], 81, 83, 6);
        iconSheet.selectPalette(0);
        iconSheet.paintSequence(screenGraphics, 22 + classId, 120, 79, 0);
        textFont.drawText(screenGraphics, resolveString(1, 310), 81, 91, 6);
        // Pages count across rounds at 52 per round, so page index 3 in round 1 shows 56.
        textFont.drawText(screenGraphics, String.valueOf(currentPage + 1 + 52 * seasonCount), 120, 91, 10);
    }

    /**
     * Maps a raw stat to its level using the ascending statThresholds: -1 below the first, i + 1
     * for values from threshold i up to threshold i + 1, and 5 at or above the last. A value equal
     * to statThresholds[2] gives 3.
     */
    private static int statLevelFor(int value) {
        if (value < statThresholds[0]) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (value >= statThresholds[i] && value < statThresholds[i + 1]) {
                return i + 1;
            }
        }
        return 5;
    }

    /**
     * Builds a new array of levels from targetStats on each call, and the stats themselves stay in
     * targetStats.
     */
    static byte[] currentStatLevels() {
        byte[] levels = new byte[5];
        for (int i = 0; i < 5; i++) {
            levels[i] = (byte) statLevelFor(targetStats[i]);
        }
        return levels;
    }

    /**
     * Bounds the pending change so meterValue + meterDelta stays between pointsForRank(200) and
     * pointsForRank(1), with the first branch using pointsForRank(1) as the upper raw bound.
     * It then caps each target stat at statThresholds[4], where level 5 begins.
     */
    private static void clampMeter() {
        if (meterValue + meterDelta > pointsForRank(1)) {
            meterDelta = pointsForRank(1) - meterValue;
        } else if (meterValue + meterDelta < pointsForRank(200)) {
            meterDelta = pointsForRank(200) - meterValue;
        }
        // Recorded after clamping so updateMeter sizes its steps from the change that will
        // actually happen.
        meterDeltaTotal = meterDelta;
        for (int i = 0; i < labels.length; i++) {
            if (targetStats[i] > statThresholds[4]) {
                targetStats[i] = statThresholds[4];
            }
        }
    }

    /**
     * Runs once per tick: moves meterValue toward meterValue + meterDelta, raises the displayed
     * stats toward their targets, and leaves to screen 99 on confirm once everything has settled.
     */
    private static void updateMeter() {
        int decreasing = meterDeltaTotal < 0 ? 1 : 0;
        if (meterDelta != 0) {
            // move the meter a twentieth of the total change per tick
            int step = meterDeltaTotal / 20;
            // A total of 50 steps 2 per tick, and a total of -10 gives 0, so the step becomes -1.
            if (step == 0) {
                step = decreasing != 0 ? -1 : 1;
            }
            // The last step applies the exact remainder so the meter never overshoots; with 1 left
            // and a step of 2, the meter ends on the target.
            if (decreasing == 0 && meterDelta - step <= 0 || decreasing != 0 && meterDelta - step >= 0) {
                meterValue += meterDelta;
                meterDelta = 0;
            } else {
                meterValue += step;
                meterDelta -= step;
            }
        } else {
            // Settled is judged before this tick's increments below, so a stat that reaches its
            // target this tick only counts from the next tick.
            int settled = 1;
            for (int i = 0; i < 5; i++) {
                if (displayedStats[i] != targetStats[i]) {
                    settled = 0;
                }
            }
            if (settled != 0 && (keysPressed & 0x50020) != 0) {
                setRootScreen(99);
            }
        }
        for (int i = 0; i < 5; i++) {
            // Displayed stats rise by 3 per tick and snap to the target when within 3 or above it;
            // 10 heading for 15 goes to 13, then to 15.
            if (displayedStats[i] + 3 >= targetStats[i]) {
                displayedStats[i] = targetStats[i];
            } else {
                displayedStats[i] += 3;
            }
        }
    }

/*
 * Draws the game's shared interface pieces (title bar, soft-key band, dialog, progress bar, icons)
 * into the static Graphics gameScreen over a 208 by 208 area. It also saves and loads game state
 * through one record store of 14 fixed-length records. initSaveStore must run before any load: it
 * rebuilds the store when record 1 lacks the marker byte, then writes the marker. Callers check a
 * record with isRecordValid before transferRecord reads it, because a load copies the stored bytes
 * straight into static fields here and in GameScreen and GameScreen2. readArray and flattenArray
 * turn packed 8-byte index entries plus a data block into nested int arrays, and back into one
 * flat array.
 */
	static void drawText(String title, int rightLabel, int leftLabel, String msg) {
		if(title != null) {
			if(backdrop != null && backdropSprite != null) {
				backdropSprite.paintSequence(screenGraphics, 5, 0, 0, 0);
			} else {
				fillColorRect(11540224, 0, 0, 208, 28);
			}
			buttonFont.measureText(title);
			// Centres the title on x 104 unless half its measured width exceeds 104; then it is
			// drawn from x 0 so its start stays visible. For example, a 230-pixel title gives 104
			// - 115 < 0.
			if(104 - (FrameSource.textWidth >> 1) < 0) {
				buttonFont.drawText(screenGraphics, title, 0, 4, 20);
			} else {
				buttonFont.drawText(screenGraphics, title, 104, 4, 17);
			}
		}
		drawBand(rightLabel, leftLabel, true);
		if(msg != null) {
			// The message sits in a 208 by 30 band starting at y 89 and wraps within 198 pixels
			// around x 104.
			fillColorRect(screenGraphics, 7615260, 0, 89, 208, 30);
			// Spacing is raised by one for the wrapped message and lowered again afterwards, so
			// other text keeps the normal spacing.
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.drawWrapped(screenGraphics, msg, 104, 104, 3, 198);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
	}

	private static void drawDialog(String title, int rightLabel, int leftLabel) {
		// Repaints the saved back buffer if there is one, so the dialog appears over the previous
		// screen; otherwise the whole 208 by 208 area is filled first.
		if(localImage != null) {
			screenGraphics.drawImage(localImage, 0, 0, 0);
		} else {
			fillColorRect(screenGraphics, 0, 0, 0, 208, 208);
		}
		drawText(title, rightLabel, leftLabel, null);
	}

	private static void drawProgressBar(int color, int y, int barWidth, int extra, int progress) {
		screenGraphics.setColor(16735253);
		// Centres the bar horizontally, with the outline 2 pixels larger on every side. With
		// barWidth 100 and progress 40, x is 54 and the fill is 40 pixels wide.
		int x = (208 - barWidth) / 2;
		screenGraphics.drawRect(x - 2, y - 2, barWidth + 4, 6);

		// -1 means a full bar
		if(progress == -1) {
			progress = 100;
		}
		// progress is a percentage of barWidth and integer division rounds down, so 33 percent of
		// 50 gives 16 pixels.
		fillColorRect(color, x, y, (progress * barWidth) / 100, 3);
	}

	// draws the soft key bar with the left and right labels
	static void drawBand(int rightLabel, int leftLabel, boolean withBackdrop) {
		// The band covers y 195 to 207; without a backdrop sprite a flat colour strip of the same
		// size is filled instead.
		if(withBackdrop && backdrop != null) {
			backdrop.selectPalette(0);
			backdrop.paintSequence(screenGraphics, 0, 0, 195, 0);
			backdrop.selectPalette(0);
		} else if(withBackdrop && backdrop == null) {
			fillColorRect(11540224, 0, 195, 208, 13);
		}
		smallFont.selectPalette(0);
		if(rightLabel != -1) {
			// rightLabel is the right-hand label and leftLabel the left-hand one, and -1 leaves
			// that side blank. When rightLabel is 31 and GameScreen.tutorialStep is -1, frame 9 of
			// frameSprite is drawn instead of text on both sides.
			if(rightLabel == 31 && GameScreen.tutorialStep == -1) {
				frameSprite.paintSequence(screenGraphics, 9, 195, 199, 0);
			} else {
				smallFont.drawText(screenGraphics, resolveString(0, rightLabel), 206, 206, 40);
			}
		}
		if(leftLabel != -1) {
			// This test looks at rightLabel, not leftLabel, and returns early so the left text
			// label is not drawn over the sprite.
			if(rightLabel == 31 && GameScreen.tutorialStep == -1) {
				frameSprite.paintSequence(screenGraphics, 9, 1, 199, 0);
				return;
			}
			smallFont.drawText(screenGraphics, resolveString(0, leftLabel), 2, 206, 36);
		}
	}

	private static void copySettingsToParty() {
		// Slots 0 and 4 are cleared and slots 1 to 3 take settings 3, 1 and 2 in that order, so
		// isDoubles reports false afterwards.
		partyState[0] = 0;
		partyState[1] = settings[3];
		partyState[2] = settings[1];
		partyState[3] = settings[2];
		partyState[4] = 0;
	}

	private static void drawIcon(AnimationCursor icon, int x, int y) {
		// Clips to the 37 by 37 interior of the icon box so the frame cannot spill outside it. The
		// full-screen clip is then restored so later drawing is unaffected.
		screenGraphics.setClip(x + 1, y + 1, 37, 37);
		icon.advance(x + 21, y + 33);
		setClip(screenGraphics, 0, 0, 208, 208);
	}

	private static void loadIconImage(AnimationCursor icon) {
		// Binds the cursor to backgroundSprite only the first time, leaving an already bound cursor and
		// its position untouched.
		if(icon.source == null) {
			icon.reset(backgroundSprite, 0, 0);
		}
	}

	static String getLabel(int index, int firstIndex, int lastIndex) {
		// With firstIndex equal to -1 the label comes from cachedLabels, except index 11, which
		// always returns the current playerName. Otherwise it joins the first and last names that
		// fillSlots drew, classNames[firstIndex] and cachedLabels[lastIndex]; firstIndex 2 and
		// lastIndex 0 give classNames[2] followed by cachedLabels[0].
		if(firstIndex == -1) {
			if(index == 11) {
				return playerName;
			}
			return cachedLabels[index];
		}
		return (new StringBuffer()).append(classNames[firstIndex]).append(cachedLabels[lastIndex]).toString();
	}

	public static boolean isDoubles() {
		return partyState[0] == 1 || partyState[0] == 3;
	}

	private static void drawStatChartFrame(int x, int y) {
		accentFont.paintSequence(screenGraphics, 0, x, y, 0);
		// Each of the five labels, strings 102 to 106 of group 1, is placed at the position of
		// frames 6 to 10 of accentFont sequence 0, offset by x and y.
		for(int i = 0; i < 5; i++) {
			int px = x + accentFont.getFrameX(0, i + 6);
			int py = y + accentFont.getFrameY(0, i + 6);
			String label = resolveString(1, i + 102);
			titleFont.selectPalette(0);
			titleFont.drawStringAt(label, px, py, 3);
		}
	}

	private static void drawStatPentagons(int x, int y, byte[] firstLevels, byte[] secondLevels) {
		// Both shapes are drawn at the same point; secondLevels is painted last, so it covers
		// the first shape where they overlap.
		if(firstLevels != null) {
			drawPentagon(firstLevels, 16, x + 40, y + 30, 2424524);
		}
		if(secondLevels != null) {
			drawPentagon(secondLevels, 16, x + 40, y + 30, 14024463);
		}
	}

	private static void initIcons() {
		// Two cursors on iconSheet sequences 32 and 33, started at positions 0 and 1.
		primaryAnim = null;
		secondaryAnim = null;
		primaryAnim = new AnimationCursor(iconSheet, 32, 0);
		secondaryAnim = new AnimationCursor(iconSheet, 33, 0);
		primaryAnim.seek(0, false);
		secondaryAnim.seek(1, false);
	}

	private static void initSaveStore() {
		RecordStore rs = null;
		try {
			// Loads the marker into storeMarker only when record 1 exists with its one-byte
			// size; otherwise storeMarker keeps its value and the store is rebuilt.
			if(isRecordValid(1)) {
				transferRecord(false, 1);
			}
			rs = RecordStore.openRecordStore(rmsName, true);
			int numRecords = rs.getNumRecords();
			// a missing version marker means the store is rebuilt with empty records
			if(storeMarker != 106) {
				if(numRecords != 0) {
					// An open store cannot be deleted: it is closed first and made anew after.
					rs.closeRecordStore();
					rs = null;
					RecordStore.deleteRecordStore(rmsName);
					rs = RecordStore.openRecordStore(rmsName, true);
				}
				// Fourteen empty records give ids 1 to 14, the ids that isRecordValid and
				// transferRecord use; each empty record fails isRecordValid until it is saved.
				for(int i = 0; i < 14; i++) {
					rs.addRecord(new byte[0], 0, 0);
				}
			}
			rs.closeRecordStore();
			rs = null;
			// Writing the marker after the rebuild lets the next start find a valid record 1 and
			// keep existing saves; after a failure above it is not written, so the next start
			// rebuilds again.
			transferRecord(true, 1);
		} catch(Exception e) {
			try {
				if(rs != null) {
					rs.closeRecordStore();
				}
			} catch(Exception ignored) {
			}
		}
	}

	static boolean isRecordValid(int recordId) {
		(new StringBuffer()).append("RMS : CHECK <").append(recordId).append(">").toString();
		boolean valid = true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			// RecordStore.getRecord returns null for a record with no data and throws for an id
			// that does not exist; both cases count as invalid.
			if(rs.getRecord(recordId) != null) {
				int size = rs.getRecordSize(recordId);
				int expected;
				// The expected sizes equal the buffer lengths transferRecord writes for each id,
				// so an empty or differently sized record is rejected before its bytes reach any
				// field.
				switch(recordId) {
				case 1:
					expected = 1;
					break;

				case 2:
					expected = 7;
					break;

				case 3:
					expected = 78;
					break;

				case 4:
				case 6:
					expected = 78;
					break;

				case 5:
				case 7:
					expected = 183;
					break;

				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					expected = 11;
					break;

				case 13:
					expected = 5;
					break;

				case 14:
					expected = 2;
					break;

				default:
					expected = 0;
					break;
				}
				if(size != expected) {
					valid = false;
				}
			} else {
				valid = false;
			}
		} catch(Exception e) {
			valid = false;
		} finally {
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception ignored) {

				}
			}
		}
		return valid;
	}

	private static void resetRecord(int recordId) {
		(new StringBuffer()).append("RMS : RESET <").append(recordId).append(">").toString();
		RecordStore rs = null;
		// Record 3 and records 4 and 6 also reset their in-memory state; the stored record is then
		// emptied so isRecordValid rejects it.
		switch(recordId) {
		case 3:
			resetCareer();
			break;

		case 4:
		case 6:
			clearBoard();
			break;

		default:
			break;
		}
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			rs.setRecord(recordId, new byte[0], 0, 0);
		} catch(Exception e) {
			// If the store cannot be opened or written, the record stays as it was; the finally
			// block still closes any opened store.
			return;
		} finally {
			try {
				if(rs != null) {
					rs.closeRecordStore();
				}
			} catch(Exception ignored) {

			}
		}
	}

	static boolean transferRecord(boolean save, int recordId) {
		(new StringBuffer()).append("RMS : ").append(save ? "SAVE" : "LOAD").append(" <").append(recordId).append(">").toString();
		// save true writes fields into the record and false reads the record into them. Any
		// exception is printed and makes the result false; an id outside 1 to 14 matches no case
		// and returns true.
		boolean ok = true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			switch(recordId) {
			case 1:
				byte[] markerData = new byte[1];
				if(save) {
					markerData[0] = 106;
					rs.setRecord(recordId, markerData, 0, markerData.length);
				} else {
					rs.getRecord(recordId, markerData, 0);
					storeMarker = markerData[0];
				}
				break;

			case 2:
				byte[] settingsData = new byte[7];
				if(save) {
					// Bytes 0 and 1 hold progressFlags as a short, and bytes 2 to 6 hold
					// settings 0 to 4.
					writeShort(settingsData, 0, (short) progressFlags);

					for(int i = 0; i < 5; i++) {
						settingsData[i + 2] = (byte) settings[i];
					}
					rs.setRecord(recordId, settingsData, 0, 7);
				} else {
					rs.getRecord(recordId, settingsData, 0);
					progressFlags = readShort(settingsData, 0);

					for(int i = 0; i < 5; i++) {
						// Loading leaves settings[0] at its current value even though it is
						// saved.
						if(i != 0) {
							settings[i] = settingsData[i + 2];
						}
					}

				}
				break;

			case 3:
				byte[] profileData = new byte[78];
				if(save) {
					// Layout: 0 presetId, 1 to 6 player name, 7 to 12 colorChoices, 13 to 16
					// classId, currentPage, selectedItem and seasonCount, 17 to 20 score, 26 to 35 five
					// levels as shorts, 36 energy, 37 to 42 statSummary, 43 to 47
					// GameScreen2.levelsReached, 48 zero, 49 to 77 results.
					profileData[0] = presetId;
					profileData[13] = classId;
					profileData[14] = (byte) currentPage;
					profileData[15] = (byte) selectedItem;
					profileData[16] = (byte) seasonCount;
					profileData[36] = energy;
					writeInt(profileData, 17, currentScore);

					System.arraycopy(colorChoices, 0, profileData, 7, 6);
					System.arraycopy(statSummary, 0, profileData, 37, 6);
					System.arraycopy(GameScreen2.levelsReached, 0, profileData, 43, 5);

					for(int i = 0; i < 5; i++) {
						writeShort(profileData, 26 + i * 2, (short) targetStats[i]);
					}

					// Each name character is stored as its low byte only.
					for(int i = 0; i < playerName.length(); i++) {
						profileData[i + 1] = (byte) playerName.charAt(i);
					}

					profileData[48] = 0;
					System.arraycopy(results, 0, profileData, 49, 29);
					rs.setRecord(recordId, profileData, 0, 78);
				} else {
					rs.getRecord(recordId, profileData, 0);
					StringBuffer name = new StringBuffer();
					// Six name bytes are read back, and trim removes the zero padding of shorter
					// names; "ABC" is saved with three trailing zero bytes that trim drops.
					for(int i = 0; i < 6; i++) {
						name.append((char) profileData[i + 1]);
					}

					playerName = name.toString().trim();
					presetId = profileData[0];
					classId = profileData[13];
					// Single bytes are signed, so currentPage, selectedItem and seasonCount come
					// back in the range -128 to 127; a saved 200 loads as -56.
					currentPage = profileData[14];
					selectedItem = profileData[15];
					seasonCount = profileData[16];
					energy = profileData[36];
					currentScore = readInt(profileData, 17);

					for(int i = 0; i < 5; i++) {
						targetStats[i] = readShort(profileData, 26 + i * 2);
						// displayedStats starts equal to the loaded levels.
						displayedStats[i] = targetStats[i];
					}

					System.arraycopy(profileData, 7, colorChoices, 0, 6);
					System.arraycopy(profileData, 37, statSummary, 0, 6);
					System.arraycopy(profileData, 43, GameScreen2.levelsReached, 0, 5);
					// Loading the profile always marks the party state inactive; records 4 and 6
					// set it again.
					partyState[0] = 0;
					System.arraycopy(profileData, 49, results, 0, 29);
					// Keeps the cached label list in step with the loaded name.
					cachedLabels[11] = playerName;
				}
				break;

			case 4:
			case 6:
				byte tournamentData[] = new byte[78];
				if(save) {
					// Layout: 0 earnedPoints, 1 to 5 partyState, 6 currentTeam, 7 and 8 drag values,
					// 9 to 16 slotTeams, 17 to 40 teamUsed, 41 to 56 slotNames pairs, 57 to 70
					// the three bracket rows, 71 to 74 cursors, roundsPerStage and tournamentIndex,
					// 75 and 76 meterValue, 77 partyState[0] again.
					tournamentData[0] = (byte) earnedPoints;
					tournamentData[6] = (byte) currentTeam;
					tournamentData[7] = (byte) matchOutcome;
					tournamentData[8] = (byte) playerSlot;
					tournamentData[71] = (byte) roundsCleared;
					tournamentData[72] = (byte) totalRounds;
					tournamentData[73] = (byte) roundsPerStage;
					tournamentData[74] = (byte) tournamentIndex;
					writeShort(tournamentData, 75, (short) meterValue);

					System.arraycopy(teamUsed, 0, tournamentData, 17, 24);
					System.arraycopy(bracket[0], 0, tournamentData, 57, 8);
					System.arraycopy(bracket[1], 0, tournamentData, 65, 4);
					System.arraycopy(bracket[2], 0, tournamentData, 69, 2);
					// One loop covers partyState (first five passes only), slotTeams, and both
					// cells of each slotNames row; row 3 goes to bytes 47 and 48.
					for(int i = 0; i < 8; i++) {
						if(i < 5) {
							tournamentData[i + 1] = (byte) partyState[i];
						}
						tournamentData[i + 9] = (byte) slotTeams[i];
						tournamentData[41 + i * 2] = slotNames[i][0];
						tournamentData[41 + i * 2 + 1] = slotNames[i][1];
					}

					tournamentData[77] = (byte) partyState[0];
					rs.setRecord(recordId, tournamentData, 0, 78);
				} else {
					rs.getRecord(recordId, tournamentData, 0);
					earnedPoints = tournamentData[0];
					currentTeam = tournamentData[6];
					matchOutcome = tournamentData[7];
					playerSlot = tournamentData[8];
					roundsCleared = tournamentData[71];
					totalRounds = tournamentData[72];
					roundsPerStage = tournamentData[73];
					tournamentIndex = tournamentData[74];
					meterValue = readShort(tournamentData, 75);
					System.arraycopy(tournamentData, 17, teamUsed, 0, 24);
					System.arraycopy(tournamentData, 57, bracket[0], 0, 8);
					System.arraycopy(tournamentData, 65, bracket[1], 0, 4);
					System.arraycopy(tournamentData, 69, bracket[2], 0, 2);

					for(int i = 0; i < 8; i++) {
						if(i < 5) {
							partyState[i] = tournamentData[i + 1];
						}
						slotTeams[i] = tournamentData[i + 9];
						slotNames[i][0] = tournamentData[41 + i * 2];
						slotNames[i][1] = tournamentData[41 + i * 2 + 1];
					}

					// Byte 77 is applied last, so it decides partyState[0] over byte 1; both hold
					// the same value when this method saved them.
					partyState[0] = tournamentData[77];
				}
				break;

			case 5:
			case 7:
				byte matchData[] = new byte[183];
				if(save) {
					// Layout: 0 ballToNearSide, 1 to 16 four ints, 17 to 96 twenty statCounts ints, 97
					// and 98 setsWon, 99 to 104 three setGames pairs, 105 to 182
					// gamePoints.
					matchData[0] = (byte) (GameScreen.ballToNearSide ? 1 : 0);
					writeInt(matchData, 1, GameScreen.matchShotCount);
					writeInt(matchData, 5, GameScreen.gameIndex);
					writeInt(matchData, 9, GameScreen.setIndex);
					writeInt(matchData, 13, GameScreen.courtEnd);

					System.arraycopy(GameScreen.setsWon, 0, matchData, 97, 2);
					System.arraycopy(GameScreen.gamePoints, 0, matchData, 105, 78);
					for(int i = 0; i < 3; i++) {
						System.arraycopy(GameScreen.setGames[i], 0, matchData, 99 + i * 2, 2);
					}

					for(int i = 0; i < 20; i++) {
						// Entries 0 to 9 map to column 0 of statCounts rows 0 to 9, and entries 10
						// to 19 map to column 1; entry 13 is statCounts[3][1] at offset 17 + 52 =
						// 69.
						int row = i >= 10 ? i - 10 : i;
						writeInt(matchData, 17 + i * 4, GameScreen.statCounts[row][i < 10 ? 0 : 1]);
					}

					rs.setRecord(recordId, matchData, 0, 183);
				} else {
					rs.getRecord(recordId, matchData, 0);
					GameScreen.ballToNearSide = matchData[0] == 1;
					GameScreen.matchShotCount = readInt(matchData, 1);
					GameScreen.gameIndex = readInt(matchData, 5);
					GameScreen.setIndex = readInt(matchData, 9);
					GameScreen.courtEnd = readInt(matchData, 13);
					System.arraycopy(matchData, 97, GameScreen.setsWon, 0, 2);
					System.arraycopy(matchData, 105, GameScreen.gamePoints, 0, 78);
					// Only setGames rows 0 to setIndex are restored; later rows keep their
					// current values.
					for(int i = 0; i <= GameScreen.setIndex; i++) {
						System.arraycopy(matchData, 99 + i * 2, GameScreen.setGames[i], 0, 2);
					}
					for(int i = 0; i < 20; i++) {
						int row = i >= 10 ? i - 10 : i;
						GameScreen.statCounts[row][i < 10 ? 0 : 1] = readInt(matchData, 17 + i * 4);
					}
				}
				// Runs after both save and load, so savedServer always matches ballToNearSide.
				if(GameScreen.ballToNearSide) {
					GameScreen.savedServer = GameScreen.playerA;
				} else {
					GameScreen.savedServer = GameScreen.playerB;
				}
				break;

			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				byte scoreData[] = new byte[11];
				if(save) {
					// The five ids share one layout, and byte 10 holds the flag of the current
					// GameScreen2.gameMode, so gameMode must be set before the call.
					scoreData[10] = GameScreen2.levelsReached[GameScreen2.gameMode];
					for(int i = 0; i < 5; i++) {
						// Scores are stored divided by 10 as shorts, which drops the last digit:
						// 1234 saves as 123 and loads as 1230. The short cast keeps values up to
						// 327670 exact to the tens.
						writeShort(scoreData, 0 + i * 2, (short) (GameScreen2.bestScores[i] / 10));
					}
					rs.setRecord(recordId, scoreData, 0, 11);
				} else {
					rs.getRecord(recordId, scoreData, 0);
					GameScreen2.levelsReached[GameScreen2.gameMode] = scoreData[10];
					for(int i = 0; i < 5; i++) {
						GameScreen2.bestScores[i] = readShort(scoreData, 0 + i * 2) * 10;
					}
				}
				break;

			case 13:
				byte optionData[] = new byte[5];
				if(save) {
					for(int i = 0; i < 5; i++) {
						optionData[i] = (byte) optionChoice[i];
					}
					rs.setRecord(recordId, optionData, 0, optionData.length);
				} else {
					rs.getRecord(recordId, optionData, 0);
					for(int i = 0; i < 5; i++) {
						optionChoice[i] = optionData[i];
					}
				}
				break;

			case 14:
				byte flagData[] = new byte[2];
				if(save) {
					flagData[0] = (byte) (introShown ? 1 : 0);
					// cursorBlink is stored inverted: byte 1 is 0 when it is true.
					flagData[1] = (byte) (cursorBlink ? 0 : 1);
					rs.setRecord(recordId, flagData, 0, flagData.length);
				} else {
					rs.getRecord(recordId, flagData, 0);
					cursorBlink = flagData[1] == 0;
					introShown = flagData[0] == 1;
				}
				break;
			}
		} catch(Exception exception) {
			exception.printStackTrace();
			ok = false;
		} finally {
			try {
				if(rs != null) {
					rs.closeRecordStore();
				}
			} catch(Exception ignored) {
			}
		}
		return ok;
	}

	// counts consecutive 8-byte entries whose type byte and masked key match the first one
	private static int countRepeats(int offset, int lowBytes, byte data[]) {
		// Clears the low lowBytes bytes of the first entry's key by shifting right, then left, by
		// 8 * lowBytes bits. With lowBytes 1, a key of 0x00010203 becomes 0x00010200, so entries
		// that differ only in the last byte count as one run.
		int key = (readInt(data, offset + 1) >>> (lowBytes << 3)) << (lowBytes << 3);
		int count = 0;
		byte type = data[offset];
		do {
			// Entries are 8 bytes, a type byte then a 4-byte key; the run ends at the first entry
			// whose type or masked key differs.
			if(offset + (count << 3) >= data.length || type != data[offset + (count << 3)]) {
				break;
			}
			int entryKey = readInt(data, offset + 1 + (count << 3));
			int maskedKey = (entryKey >>> (lowBytes << 3)) << (lowBytes << 3);
			if(maskedKey != key) {
				break;
			}
			count++;
		} while(true);
		return count;
	}

	// builds an int array of the given dimension count from the index table and the data block
	private static Object readArray(int dimensions, int offset, int typeOffset, int targetType, byte table[], byte data[]) {
		// offset is the first entry's position in table, typeOffset that of the element-type
		// byte, and data the data block; targetType is passed on to convertArray.
		int length = 0;
		if(dimensions == 1) {
			// A one-dimensional array takes its length from byte 5 of its entry.
			length = table[offset + 1 + 4];
		} else {
			int lastIndex = 0;
			// For more dimensions, the length is the key byte one level down in the last entry
			// that shares the higher key bytes, plus one. For dimensions 2, if those entries' low
			// key bytes run 0 to 4, lastIndex ends at 4 and the length is 5.
			int key = (readInt(table, offset + 1) >>> ((dimensions - 1) << 3)) << ((dimensions - 1) << 3);
			int count = 0;
			byte type = table[offset];
			do {
				if(offset + (count << 3) >= table.length || type != table[offset + (count << 3)]) {
					break;
				}
				int entryKey = readInt(table, offset + 1 + (count << 3));
				int maskedKey = (entryKey >>> ((dimensions - 1) << 3)) << ((dimensions - 1) << 3);
				if(maskedKey != key) {
					break;
				}
				lastIndex = (entryKey >>> (dimensions - 2 << 3)) & 0xff;
				count++;
			} while(true);
			length = lastIndex + 1;
		}
		Object result = null;
		switch(dimensions) {
		case 1:
			int values[] = new int[length];
			// dataOffset is the short in bytes 6 and 7 of the entry, and table[typeOffset] picks
			// the element width: 0 bytes, 1 shorts, 2 ints. With type 1 and dataOffset 40, element
			// 3 is the short at 46.
			short dataOffset = readShort(table, offset + 1 + 4 + 1);
			for(int i = 0; i < length; i++) {
				switch(table[typeOffset]) {
				case 0:
					values[i] = data[dataOffset + i];
					break;

				case 1:
					values[i] = readShort(data, dataOffset + (i << 1));
					break;

				case 2:
					values[i] = readInt(data, dataOffset + (i << 2));
					break;
				}
			}

			result = values;
			break;

		case 2:
			int rows[][] = new int[length][];
			for(int row = 0; row < length; row++) {
				// Each row of a 2-D array is described by the next consecutive entry.
				rows[row] = (int[]) readArray(1, offset + row * 8, typeOffset, 2, table, data);
			}

			result = rows;
			break;

		case 3:
			int planes[][][] = new int[length][][];
			int planeStart = 0;
			for(int plane = 0; plane < length; plane++) {
				planes[plane] = (int[][]) readArray(2, offset + planeStart * 8, typeOffset, 2, table, data);
				// Each 2-D block spans the entries that share its key above the lowest byte, so
				// the next block starts after that run.
				planeStart += countRepeats(offset + planeStart * 8, 1, table);
			}
			result = planes;
			break;

		case 4:
			int blocks[][][][] = new int[length][][][];
			int blockStart = 0;
			for(int block = 0; block < length; block++) {
				blocks[block] = (int[][][]) readArray(3, offset + blockStart * 8, typeOffset, 2, table, data);
				// Each 3-D block spans the entries that share its top two key bytes, so the next
				// block starts after that run.
				blockStart += countRepeats(offset + blockStart * 8, 2, table);
			}

			result = blocks;
			break;
		}
		result = convertArray(result, targetType);
		return result;
	}

	private static int[] flattenArray(Object array) {
		int result[] = null;
		// Leaves are appended in index order, so a 2 by 3 array yields [0][0] first and [1][2]
		// last; a dimension count outside 1 to 4 returns null.
		int dimensions = arrayDimensions(array);
		switch(dimensions) {
		case 1:
			result = (int[]) array;
			break;

		case 2:
			int rows[][] = (int[][]) array;
			for(int i = 0; i < rows.length; i++) {
				result = concat(result, flattenArray(rows[i]));
			}

			break;

		case 3:
			int planes[][][] = (int[][][]) array;
			for(int i = 0; i < planes.length; i++) {
				result = concat(result, flattenArray(planes[i]));
			}

			break;

		case 4:
			int blocks[][][][] = (int[][][][]) array;
			for(int i = 0; i < blocks.length; i++) {
				result = concat(result, flattenArray(blocks[i]));
			}

			break;
		}
		return result;
	}


/*
 * Drives a fixed 208 by 208 canvas through numbered screen states, each run by dispatch in
 * separate enter, update, paint and leave phases. Static fields carry everything between phases
 * and screens. keysPressed is the key bit mask read by update phases, and screenDirty gates
 * redrawing of static backgrounds. cursor, menuItems and menuId describe the open menu, and
 * stateStack[stackTop] is the running state that steps compare against before switching.
 * State 0 unpacks the packed tables into this class, AiPlayer and GameScreen, and startup then goes
 * through the splash, logo (101), the settings prompt (2), the title (3), the sliding menu (5) and
 * the main menu (6). Loading screen 11 steps a loader chosen by nextState until it reports -1, and
 * states 40 and 44 advance a GameScreen or GameScreen2 from their paint phase, switching to whatever
 * state those return.
 */
	// phase 0 enters a state, 1 updates it, 2 paints it, 3 leaves it
	private static void dispatch(int state, int phase)
	{
		// Runs before any state, every frame: a URL left in PlatformUtil.pendingUrl is cleared
		// first so it is requested only once, passed to the platform, given 200 ms, and then the
		// application is destroyed whether or not the request threw, since the catch swallows
		// every exception.
		if (PlatformUtil.pendingUrl != null)
		{
			try
			{
				String url = PlatformUtil.pendingUrl;
				PlatformUtil.pendingUrl = null;
				GloftRGAR.instance.platformRequest(url);
				Thread.sleep(200L);
			}
			catch (Exception ignored) {}
			GloftRGAR.instance.destroyApp(true);
		}
		switch (state)
		{
			case 0:
				if (phase == 0)
				{
					// Splash entry does the whole data load in this one call: the title buffer,
					// the splash sprite from archive /it, then every packed table.
					localImage = Image.createImage(208, 208);
					openPack("/it", false);
					splashSprite = loadSprite(null, false, 0, false);
					// Blobs 3 and 4 are the index and data read by each readArray call below.
					// Going by the casts, the first argument is the number of array dimensions and
					// the fourth the element type, 0 for byte, 1 for short and 2 for int; the
					// second argument is always the third plus 3, except in the first call.
					byte[] tableIndex = readPackEntry(3, false, null);
					byte[] tableData = readPackEntry(4, false, null);
					int[][] tournamentRows;
					// The two-dimensional int tournament table is flattened and converted into the byte
					// array tournamentTable, read later as 11-byte records per tournament.
					tournamentTable = (byte[]) convertArray(flattenArray(tournamentRows = (int[][]) readArray(2, 3, 0, 2, tableData, tableIndex)), 0);
					levelValues = (short[]) readArray(1, 377, 374, 1, tableData, tableIndex);
					byteBlob = (byte[]) readArray(1, 388, 385, 0, tableData, tableIndex);
					readArray(1, 399, 396, 0, tableData, tableIndex);
					dataBlob = (byte[]) readArray(1, 410, 407, 0, tableData, tableIndex);
					readArray(1, 421, 418, 0, tableData, tableIndex);
					baseScores = (byte[][]) readArray(2, 432, 429, 0, tableData, tableIndex);
					characterSkills = (byte[][]) readArray(2, 611, 608, 0, tableData, tableIndex);
					statBonusByDifficulty = (byte[][]) readArray(2, 790, 787, 0, tableData, tableIndex);
					skillBonusByDifficulty = (byte[][]) readArray(2, 817, 814, 0, tableData, tableIndex);
					teamArr = (byte[]) readArray(1, 844, 841, 0, tableData, tableIndex);
					presetStats = (byte[][]) readArray(2, 855, 852, 0, tableData, tableIndex);
					colorOptions = (int[][]) readArray(2, 882, 879, 2, tableData, tableIndex);
					statThresholds = (short[]) readArray(1, 968, 965, 1, tableData, tableIndex);
					unusedShortTable = (short[]) readArray(1, 979, 976, 1, tableData, tableIndex);
					AiPlayer.servePowerPercent = (byte[]) readArray(1, 990, 987, 0, tableData, tableIndex);
					AiPlayer.serveSpeedMax = (int[]) readArray(1, 1001, 998, 2, tableData, tableIndex);
					AiPlayer.serveSpeedMin = (short[]) readArray(1, 1012, 1009, 1, tableData, tableIndex);
					AiPlayer.lobSpeed = (short[]) readArray(1, 1023, 1020, 1, tableData, tableIndex);
					AiPlayer.reach3LobPercent = (byte[]) readArray(1, 1034, 1031, 0, tableData, tableIndex);
					AiPlayer.smashSpeedMax = (int[]) readArray(1, 1045, 1042, 2, tableData, tableIndex);
					AiPlayer.driveSpeedMax = (short[]) readArray(1, 1056, 1053, 1, tableData, tableIndex);
					AiPlayer.topSpeedMax = (short[]) readArray(1, 1067, 1064, 1, tableData, tableIndex);
					AiPlayer.smashSpeed = (int[]) readArray(1, 1078, 1075, 2, tableData, tableIndex);
					AiPlayer.driveSpeed = (short[]) readArray(1, 1089, 1086, 1, tableData, tableIndex);
					AiPlayer.topSpeed = (short[]) readArray(1, 1100, 1097, 1, tableData, tableIndex);
					AiPlayer.reach3Percent = (byte[]) readArray(1, 1111, 1108, 0, tableData, tableIndex);
					AiPlayer.reach3TopPercent = (byte[]) readArray(1, 1122, 1119, 0, tableData, tableIndex);
					AiPlayer.reach4Percent = (byte[]) readArray(1, 1133, 1130, 0, tableData, tableIndex);
					AiPlayer.reach4TopPercent = (byte[]) readArray(1, 1144, 1141, 0, tableData, tableIndex);
					AiPlayer.reach5Percent = (byte[]) readArray(1, 1155, 1152, 0, tableData, tableIndex);
					AiPlayer.reach5TopPercent = (byte[]) readArray(1, 1166, 1163, 0, tableData, tableIndex);
					readArray(1, 1177, 1174, 0, tableData, tableIndex);
					AiPlayer.aimSideBase = (short[]) readArray(1, 1188, 1185, 1, tableData, tableIndex);
					AiPlayer.aimDepthBase = (short[]) readArray(1, 1199, 1196, 1, tableData, tableIndex);
					AiPlayer.aimSideStep = (short[]) readArray(1, 1210, 1207, 1, tableData, tableIndex);
					AiPlayer.powerBoost = (byte[][]) readArray(2, 1221, 1218, 0, tableData, tableIndex);
					AiPlayer.strafeSpeed = (short[]) readArray(1, 1264, 1261, 1, tableData, tableIndex);
					AiPlayer.forwardSpeed = (short[]) readArray(1, 1275, 1272, 1, tableData, tableIndex);
					AiPlayer.backSpeed = (short[]) readArray(1, 1286, 1283, 1, tableData, tableIndex);
					AiPlayer.diagForwardSpeed = (short[]) readArray(1, 1297, 1294, 1, tableData, tableIndex);
					AiPlayer.diagBackSpeed = (short[]) readArray(1, 1308, 1305, 1, tableData, tableIndex);
					AiPlayer.strikeTimings = (byte[][]) readArray(2, 1319, 1316, 0, tableData, tableIndex);
					AiPlayer.lowStrikeTimings = (byte[][]) readArray(2, 1402, 1399, 0, tableData, tableIndex);
					AiPlayer.volleyTimings = (byte[][]) readArray(2, 1485, 1482, 0, tableData, tableIndex);
					AiPlayer.segmentShotType = (byte[]) readArray(1, 1520, 1517, 0, tableData, tableIndex);
					AiPlayer.turnTimings = (byte[][][][]) readArray(4, 1531, 1528, 0, tableData, tableIndex);
					AiPlayer.turnThresholds = (short[][]) readArray(2, 2174, 2171, 1, tableData, tableIndex);
					AiPlayer.turnSpeedPercent = (byte[][]) readArray(2, 2209, 2206, 0, tableData, tableIndex);
					AiPlayer.startSpeedPercent = (byte[][]) readArray(2, 2244, 2241, 0, tableData, tableIndex);
					AiPlayer.aiOdds = (byte[][][]) readArray(3, 2323, 2320, 0, tableData, tableIndex);
					GameScreen.regionTable = (byte[][]) readArray(2, 2454, 2451, 0, tableData, tableIndex);
					GameScreen.surfaceTable = (byte[]) readArray(1, 2497, 2494, 0, tableData, tableIndex);
					// Runs only after every table above is assigned, and is followed by
					// PlatformUtil setup with the MIDlet instance.
					resetCursor();
					PlatformUtil.init(GloftRGAR.instance);
					String appProperty;
					String trimmed;
					// The URL-IGE property is only looked at when present and, once trimmed,
					// neither "0" nor "DEL" in any letter case.
					if ((appProperty = GloftRGAR.instance.getAppProperty("URL-IGE")) != null
							&& (trimmed = appProperty.trim()).compareTo("0") != 0 && trimmed.toUpperCase().compareTo("DEL") != 0)
					{
						trimmed.toLowerCase().startsWith("http://");
					}
					// The three-second minimum is measured from here, after the tables are in
					// memory, not from the start of the phase.
					splashStartTime = System.currentTimeMillis();
					beginLoading(-1);
					return;
				}
				// The splash ends only when loadNext returns -1 and three seconds have passed:
				// a load done at 1.2 s still waits until 3 s, while one done at 4 s moves on in
				// that same update.
				if (phase == 1)
				{
					// the splash stays at least three seconds, until loading is done
					if ((loadProgress = loadNext()) == -1 && System.currentTimeMillis() - splashStartTime >= 3000L)
					{
						setRootScreen(101);
						// Saved records 2 and 14 are read back only when they exist, so a first
						// run keeps the default values.
						if (isRecordValid(2))
						{
							transferRecord(false, 2);
						}
						if (isRecordValid(14))
						{
							transferRecord(false, 14);
						}
					}
					return;
				}
				if (phase == 2)
				{
					// The splash image is drawn only on a dirty frame, while the progress bar is
					// redrawn every frame as long as loadProgress is not negative.
					if (screenDirty)
					{
						fillRect(screenGraphics, 0, 0, 0, 208, 208);
						splashSprite.paintSequence(screenGraphics, 0, 104, 104, 0);
						screenDirty = false;
					}
					if (loadProgress >= 0)
					{
						drawProgressBar(15709704, 184, 120, 3, loadProgress);
					}
					return;
				}
				if (phase == 3)
				{
					// The splash sprite is dropped and a collection requested, so its memory is
					// freed before the logo loads.
					splashSprite = null;
					System.gc();
					return;
				}
				return;
			case 2:
				if (phase == 1)
				{
					// Either bit of 0x60000 answers the prompt: with 0x40000 settings[0] becomes
					// 0, otherwise 1. States 3 and 5 play sound only when it is 0.
					if ((keysPressed & 0x60000) != 0)
					{
						settings[0] = (keysPressed & 0x40000) != 0 ? 0 : 1;
						setRootScreen(3);
					}
					return;
				}
				if (phase == 2)
				{
					if (screenDirty)
					{
						fillRect(screenGraphics, 0, 0, 0, 208, 208);
						uiSprite.selectPalette(0);
						// The prompt text is centered in frame 8 by adding half the frame size to
						// its corner; a box 132 wide at x 38 puts the text center at 104.
						int boxWidth = uiSprite.getRight(8);
						int boxHeight = uiSprite.getBottom(8);
						uiSprite.paintSequence(screenGraphics, 8, 38, 75, 0);
						smallFont.drawText(screenGraphics, resolveString(1, 1), 38 + (boxWidth >> 1), 75 + (boxHeight >> 1), 3);
						int keyWidth = uiSprite.getRight(7);
						int keyHeight = uiSprite.getBottom(7);
						// Both soft-key frames sit on the bottom edge; the left label is centered
						// at half the frame width and the right one at a fixed x of 186.
						int keyCenterY = 208 - (keyHeight >> 1);
						uiSprite.paintSequence(screenGraphics, 7, 0, 208 - keyHeight, 0);
						uiSprite.paintSequence(screenGraphics, 7, 164, 208 - keyHeight, 0);
						smallFont.drawText(screenGraphics, resolveString(0, 5), keyWidth >> 1, keyCenterY, 3);
						smallFont.drawText(screenGraphics, resolveString(0, 6), 186, keyCenterY, 3);
						screenDirty = false;
					}
					return;
				}
				if (phase == 3)
				{
					// Leaving the prompt paints black with an empty progress bar, which stays
					// until the next state paints.
					fillRect(screenGraphics, 0, 0, 0, 208, 208);
					drawProgressBar(15709704, 184, 120, 3, 0);
					return;
				}
				return;
			case 3:
				if (phase == 0)
				{
					if (settings[0] == 0)
					{
						stopCurrentSound();
						playSound(0, false);
					}
					return;
				}
				if (phase == 1)
				{
					// Confirming bakes the title sprite into localImage with palette 1 and drops
					// the sprite, so later title frames work from the buffer alone; titleShown
					// records that this happened.
					if ((keysPressed & 0x10020) != 0)
					{
						titleShown = true;
						introSprite.selectPalette(1);
						introSprite.paintSequence(localImage.getGraphics(), 0, 0, 0, 0);
						introSprite = null;
						setRootScreen(5);
					}
					return;
				}
				if (phase == 2)
				{
					setClip(screenGraphics, 0, 0, 208, 208);
					// The whole title comes from the buffer each frame; the stripe at y 63 is
					// drawn over it as the backdrop of the prompt.
					screenGraphics.drawImage(localImage, 0, 0, 0);
					fillRect(screenGraphics, 9313799, 0, 63, 208, 9);
					// blinking prompt
					if (frameCount % 12 < 6)
					{
						// The prompt shows while frameCount % 12 is below 6: frames 0 to 5
						// shown, 6 to 11 hidden, and so on.
						smallFont.selectPalette(0);
						smallFont.drawText(screenGraphics, resolveString(0, 7), 104, 67, 3);
					}
					// titleFont switches to palette 1 only for the footer and returns to 0, the
					// palette other screens draw it with.
					titleFont.selectPalette(1);
					titleFont.drawText(screenGraphics, resolveString(1, 242), 104, 204, 33);
					titleFont.selectPalette(0);
					return;
				}
				return;
			case 4:
				if (phase == 0)
				{
					// State 4 only hands over to the loader with state 5 as its target.
					beginLoading(5);
					return;
				}
				return;
			case 5:
				if (phase == 0)
				{
					// Row offsets are created once, off the right edge and 10 px apart: 208, 218,
					// up to 258. They are never reset, so a later entry finds every row at 77 and
					// leaves for state 6 after one frame.
					if (slideX == null)
					{
						slideX = new int[6];
						for (int row = 0; row < 6; row++)
						{
							slideX[row] = 208 + row * 10;
						}
					}
					resetMenu();
					// Both animation slots are cleared so nothing from the previous screen is
					// drawn on the menu.
					secondaryAnim = null;
					primaryAnim = null;
					openRootMenu(1);
					if (settings[0] == 0)
					{
						playSound(0, false);
					}
					return;
				}
				if (phase == 2)
				{
					drawDialog(null, -1, -1);
					backdropSprite.paintSequence(screenGraphics, 5, 0, 0, 0);
					titleFont.drawText(screenGraphics, resolveString(0, 75), 69, 6, 0);
					backdropSprite.paintSequence(screenGraphics, 6, 0, 0, 0);
					uiSprite.selectPalette(1);
					// menu rows slide in from the right
					for (int row = 0; row < 6; row++)
					{
						// Rows are 15 px apart from y 61, each label drawn 120 px right of its row
						// frame.
						int rowY = 61 + row * 15;
						backdropSprite.paintSequence(screenGraphics, 2, slideX[row] - 8, rowY, 0);
						mainFont.drawText(screenGraphics, resolveString(1, menuItems[row]), slideX[row] + 128 - 8, rowY + 4, 24);
						// Every frame moves each row 35 px left and clamps it at 77. Row 0 lands
						// after four frames (208, 173, 138, 103, then 68 clamped to 77) and row 5
						// after six, which is why only slideX[5] is checked before switching.
						slideX[row] -= 35;
						if (slideX[row] <= 77)
						{
							slideX[row] = 77;
						}
					}
					if (slideX[5] <= 77)
					{
						setRootScreen(6);
					}
					return;
				}
				return;
			case 6:
				if (phase == 0)
				{
					titleShown = true;
					resetMenu();
					secondaryAnim = null;
					primaryAnim = null;
					openRootMenu(1);
					// specialMode is forced off here and again around the popup check in the
					// update, so the main menu never runs with it set.
					specialMode = false;
					return;
				}
				if (phase == 2)
				{
					paintMenu();
					return;
				}
				if (phase == 1)
				{
					updateMenu();
					specialMode = false;
					// A pending popup with id 10 is dismissed while the main menu updates.
					if (popupPending(10))
					{
						dismissPopup();
					}
					specialMode = false;
					return;
				}
				return;
			case 8:
				if (phase == 1)
				{
					updateMenu();
					return;
				}
				if (phase == 2)
				{
					paintMenu();
					return;
				}
				return;
			case 9:
				if (phase == 2)
				{
					updateCredits();
					return;
				}
				return;
			case 10:
				if (phase == 0)
				{
					return;
				}
				if (phase == 1)
				{
					// menuId 12 is the entry list; any other menu id means an entry's text is open
					// and paged.
					if (menuId == 12)
					{
						if ((keysPressed & 0x20000) != 0)
						{
							popMenu();
							popScreen();
							return;
						}
						if ((keysPressed & 0x4004) != 0)
						{
							// Moving past either end wraps: from 0 to the last entry, and from the
							// last back to 0.
							cursor = cursor - 1 < 0 ? menuItems.length - 1 : cursor - 1;
							return;
						}
						if ((keysPressed & 0x8100) != 0)
						{
							cursor = cursor + 1 >= menuItems.length ? 0 : cursor + 1;
							return;
						}
						if ((keysPressed & 0x50020) != 0)
						{
							// Confirm opens submenu 13 + cursor; when that menu has a text at
							// menuItems[1], it is wrapped to 172 px and cut into pages.
							pushMenu(13 + cursor);
							if (menuItems != null && menuItems.length > 1)
							{
								// split the wrapped text into pages
								String text = resolveString(1, menuItems[1]);
								leftLayer.wrapText(text, 172);
								// Lines per page assume the 8 px spacing the page paint sets: with
								// a line height of 10 that is 118 / 18 = 6, so 14 wrapped lines
								// give 2 full pages plus 1 for the remainder, 3 pages.
								int linesPerPage = 118 / (leftLayer.getLineHeight() + 8);
								int pageCount;
								(creditsLines = new String[(pageCount = FrameSource.lineCount / linesPerPage + (FrameSource.lineCount % linesPerPage == 0 ? 0 : 1)) + 1])[0] = null;
								// FrameSource.lineBounds holds a start and end offset per wrapped
								// line, so each page runs from the start of its first line to the
								// end of its last, with the last page cut at lineCount - 1.
								for (int page = 0; page < pageCount; page++)
								{
									int firstLine = page * linesPerPage;
									int lastLine;
									if ((lastLine = (page + 1) * linesPerPage - 1) > FrameSource.lineCount - 1)
									{
										lastLine = FrameSource.lineCount - 1;
									}
									creditsLines[page + 1] = text.substring(FrameSource.lineBounds[firstLine << 1], FrameSource.lineBounds[(lastLine << 1) + 1]);
								}
								return;
							}
						}
					}
					else
					{
						if ((keysPressed & 0x20000) != 0)
						{
							popMenu();
							// Closing the text clears the pages and puts the shared cursor back on
							// the first list entry, since it was used as the page index.
							creditsLines = null;
							cursor = 0;
							return;
						}
						// Pages only move forward, stopping at index creditsLines.length - 2, the
						// last page; back leaves the text instead.
						if ((keysPressed & 0x40000) != 0 && cursor < creditsLines.length - 2)
						{
							cursor++;
						}
					}
					return;
				}
				if (phase == 2)
				{
					if (menuId == 12)
					{
						if (screenDirty)
						{
							drawDialog(null, 2, 3);
							backdropSprite.paintSequence(screenGraphics, 5, 0, 0, 0);
							backdropSprite.paintSequence(screenGraphics, 6, 0, 0, 0);
							titleFont.drawText(screenGraphics, resolveString(0, 75), 69, 6, 0);
							int itemHeight = uiSprite.getBottom(23);
							uiSprite.getRight(11);
							for (int item = 0; item < menuItems.length; item++)
							{
								String label = resolveString(1, menuItems[item]);
								int selected = cursor == item ? 1 : 0;
								// Items are spaced by the middle frame height plus 5 px from y 57;
								// the selected one uses uiSprite palette 3, the rest palette 1.
								int itemY = 57 + item * (itemHeight + 5);
								String upper = label.toUpperCase();
								FrameSource font;
								int lineHeight = (font = leftLayer).getLineHeight();
								int labelWidth;
								// Each item is a left cap, a tiled middle and a right cap around
								// the uppercased label, at least 117 px wide and centered on x
								// 104.
								if ((labelWidth = font.getStringWidth(upper)) < 117)
								{
									labelWidth = 117;
								}
								int leftWidth = uiSprite.getRight(21);
								uiSprite.getRight(22);
								int midWidth = uiSprite.getRight(23);
								int midHeight = uiSprite.getBottom(23);
								int left = 104 - (labelWidth >> 1) - leftWidth;
								int offset = leftWidth;
								int clippedAt = -1;
								uiSprite.selectPalette(selected != 0 ? 3 : 1);
								uiSprite.paintSequence(screenGraphics, 21, left, itemY, 0);
								// tile the middle piece, clipping the last one
								while (offset < labelWidth + leftWidth)
								{
									// A middle tile that would run past the end is moved back to
									// end flush and clipped to start where the previous tile
									// ended. With leftWidth 6, midWidth 20 and labelWidth 117,
									// tiles go at 6 to 86, the sixth would end at 126 > 123, so it
									// is drawn at 103 but shown from 106, and the right cap lands
									// at 123.
									if (offset + midWidth > labelWidth + leftWidth)
									{
										clippedAt = offset;
										offset = labelWidth + leftWidth - midWidth;
										setClip(screenGraphics, left + clippedAt, itemY - 1, midWidth + 2, midHeight + 2);
									}
									uiSprite.paintSequence(screenGraphics, 23, left + offset, itemY, 0);
									offset += midWidth;
									// The full-screen clip is put back only after a clipped tile.
									if (clippedAt > 0)
									{
										setClip(screenGraphics, 0, 0, 208, 208);
									}
								}
								uiSprite.paintSequence(screenGraphics, 22, left + offset, itemY, 0);
								uiSprite.selectPalette(0);
								if (upper != null)
								{
									font.selectPalette(0);
									font.drawText(screenGraphics, upper, 106, itemY + (lineHeight >> 1) + 2, 17);
								}
							}
							screenDirty = false;
						}
						// The ticker strip at y 185, 8 px high, is redrawn every frame under its
						// own clip, scrolling the name of the highlighted entry whether or not the
						// rest was redrawn.
						screenGraphics.setClip(0, 185, 208, 8);
						drawDialog(null, 2, 3);
						fillRect(screenGraphics, 9313799, 0, 185, 208, 8);
						drawLabelCell(titleFont, resolveString(1, menuItems[cursor]), 208, 186, 0, 4);
						return;
					}
					// The right soft key is shown only while a further page exists.
					int pageCount = creditsLines.length - 1;
					if (screenDirty)
					{
						drawDialog(null, 2, cursor < pageCount - 1 ? 3 : -1);
						backdropSprite.paintSequence(screenGraphics, 5, 0, 0, 0);
						backdropSprite.paintSequence(screenGraphics, 6, 0, 0, 0);
						fillRect(screenGraphics, 16777215, 10, 51, 188, 129);
						String pageText = creditsLines[cursor + 1];
						setClip(screenGraphics, 18, 51, 208, 121);
						leftLayer.selectPalette(1);
						// Line spacing is 8 only for this page, the value the page split assumed,
						// and is restored afterwards.
						int spacing = leftLayer.getSpacing();
						leftLayer.setSpacing(8);
						leftLayer.drawWrapped(screenGraphics, pageText, 18, 57, 0, 172);
						leftLayer.setSpacing(spacing);
						setClip(screenGraphics, 0, 0, 208, 208);
						// The page label counts from 1, so the second of three pages reads "2/3"
						// after the word from table 0 entry 79.
						String pageLabel = new StringBuffer().append(resolveString(0, 79)).append(" ").append(cursor + 1).append("/")
								.append(pageCount).toString();
						leftLayer.getStringWidth(pageLabel);
						leftLayer.drawText(screenGraphics, pageLabel, 104, 173, 17);
						leftLayer.selectPalette(0);
						leftLayer.drawWrapped(screenGraphics, resolveString(1, menuItems[0]), 139, 11, 3, 130);
						leftLayer.selectPalette(0);
						screenDirty = false;
					}
					screenGraphics.setClip(0, 185, 208, 8);
					drawDialog(null, 2, 3);
					fillRect(screenGraphics, 9313799, 0, 185, 208, 8);
					drawLabelCell(titleFont, resolveString(1, menuItems[0]), 208, 186, 0, 4);
					return;
				}
				if (phase == 3)
				{
					return;
				}
				return;
			case 11:
				if (phase == 0)
				{
					// Each loading run starts at 0 with the completion flag cleared, so two
					// completed reports are needed before switching.
					loadProgress = 0;
					loadFinished = false;
					return;
				}
				if (phase == 1)
				{
					// The loader stepped follows the target: game data for 40, event data for 44,
					// and the general stepped loader otherwise, with partialLoad held on for the
					// shop (23) until step 28.
					switch (nextState)
					{
						case 23:
							partialLoad = true;
							if ((loadProgress = loadNext()) >= 28)
							{
								partialLoad = false;
							}
							break;
						case 40:
							loadProgress = GameScreen.loadMatchStep();
							break;
						case 44:
							if (!loadFinished)
							{
								// Once loadFinished is set the event loader is no longer stepped
								// and -1 is reported directly.
								loadProgress = GameScreen2.loadEventStep();
								break;
							}
							loadProgress = -1;
							break;
						default:
							if ((loadProgress = loadNext()) >= 28)
							{
								partialLoad = false;
							}
							break;
					}
					// The first -1 only sets loadFinished; the switch happens on the next update's
					// -1, so the completed screen is painted once. Targets 40 and 44 are finished
					// with finishLoading before switching.
					if (loadProgress == -1)
					{
						if (loadFinished)
						{
							if (nextState == 44 || nextState == 40)
							{
								finishLoading();
							}
							setRootScreen(nextState);
							// && binds before ||: music starts when the new top state is 26, or
							// when it is 6 and musicPending is set.
							if (stateStack[stackTop] == 26 || stateStack[stackTop] == 6 && musicPending)
							{
								musicPending = false;
								playSound(0, false);
							}
							resetInput(1);
						}
						loadFinished = true;
						return;
					}
					// Loader results above 100 are shown as a full bar.
					if (loadProgress >= 100)
					{
						loadProgress = 100;
					}
					return;
				}
				if (phase == 2)
				{
					// With simpleLoading only a bar is drawn, on black while progress is not
					// negative, and no menu sprite is used.
					if (simpleLoading)
					{
						if (loadProgress >= 0)
						{
							fillRect(screenGraphics, 0, 0, 0, 208, 208);
						}
						drawProgressBar(15709704, 184, 120, 3, loadProgress);
						return;
					}
					// For targets other than 40 and 44, the header, panel and frame 27 appear only
					// from loadStep 3; game and event loads draw them from step 0.
					int minStep = 0;
					if (screenDirty)
					{
						if (nextState != 40 && nextState != 44)
						{
							minStep = 3;
						}
						fillRect(screenGraphics, 0, 0, 0, 208, 208);
						// Without menuSprite only the bar can be drawn, so the paint ends here.
						if (backdropSprite == null)
						{
							drawProgressBar(15709704, 170, 104, 3, loadProgress);
							return;
						}
						backdropSprite.paintSequence(screenGraphics, 5, 0, 0, 0);
						if (loadStep >= minStep)
						{
							backdropSprite.paintSequence(screenGraphics, 6, 0, 0, 0);
							titleFont.selectPalette(0);
							titleFont.drawText(screenGraphics, resolveString(0, 75), 69, 6, 0);
							fillRect(screenGraphics, panelColor, 47, 72, 114, 85);
							int headerWidth = backdropSprite.getRight(27);
							// The shift binds last, so this is (208 - headerWidth) / 2, centering
							// frame 27.
							backdropSprite.paintSequence(screenGraphics, 27, 208 - headerWidth >> 1, 65, 0);
						}
						// a random tip is shown while loading
						switch (nextState)
						{
							// The tip is picked at one loader step and drawn from step 5 on: game
							// type 7 reads table 2 from entry 69, other game types table 2 from
							// entry 32, and the default case table 1 from entry 169.
							case 40:
								if (loadStep == 1)
								{
									if (gameType == 7)
									{
										tipIndex = randomRange(0, 11);
									}
									else
									{
										tipIndex = randomRange(0, 4);
									}
								}
								if (loadStep >= 5)
								{
									smallFont.drawText(screenGraphics, resolveString(0, 81), 104, 66, 17);
									if (gameType == 7)
									{
										drawMessage(resolveString(2, 69 + tipIndex), true);
										screenDirty = false;
										break;
									}
									drawMessage(resolveString(2, 32 + tipIndex), true);
									screenDirty = false;
								}
								break;
							case 44:
								// Event loads show the selected event's title instead of a tip,
								// once text table 3 is present.
								if (texts[3] != null)
								{
									String eventName = resolveString(3, GameScreen2.titleIds[GameScreen2.gameMode]);
									smallFont.drawText(screenGraphics, resolveString(0, 20), 104, 66, 17);
									drawMessage(eventName, false);
									screenDirty = false;
								}
								break;
							default:
								if (loadStep == 2)
								{
									tipIndex = randomRange(0, 5);
								}
								// The default tip also needs text table 1 loaded, since its text
								// comes from there.
								if (loadStep >= 5 && texts[1] != null)
								{
									smallFont.drawText(screenGraphics, resolveString(0, 20), 104, 66, 17);
									drawMessage(resolveString(1, 169 + tipIndex), true);
									screenDirty = false;
								}
								break;
						}
					}
					titleFont.selectPalette(0);
					// The y works out to 140 - lineHeight + 26, e.g. 158 for an 8 px line.
					titleFont.drawText(screenGraphics, resolveString(0, 77).toUpperCase(), 104, 140 - titleFont.getLineHeight() - -26, 17);
					titleFont.selectPalette(0);
					drawProgressBar(15709704, 170, 104, 3, loadProgress);
					return;
				}
				if (phase == 3)
				{
					// Clearing simpleLoading lets the next loading screen draw its full panel
					// again.
					simpleLoading = false;
					primaryAnim = null;
					return;
				}
				return;
			case 12:
				if (phase == 0)
				{
					// bottomPane lives only while this screen is open and is dropped on leaving.
					bottomPane = new AnimationCursor(backdropSprite, 4, 0);
					return;
				}
				if (phase == 1)
				{
					// With submenu 40 open, back closes it and confirm starts the match for game
					// type 5; game type 6 does nothing here.
					if (menuId == 40)
					{
						if ((keysPressed & 0x20000) != 0)
						{
							popMenu();
							return;
						}
						if ((keysPressed & 0x50020) != 0)
						{
							if (gameType == 5)
							{
								initGame();
								return;
							}
							if (gameType == 6)
							{
								return;
							}
						}
					}
					else
					{
						if ((keysPressed & 0x20000) != 0)
						{
							// Backing out of the list re-applies the character palette for the
							// team index under the cursor; popMenu empties the picks, so picking
							// starts again at the first slot.
							popScreen();
							popMenu();
							pickSlot = 0;
							backgroundSprite.setPalette(teamPalette(cursor), 0, null);
							return;
						}
						if ((keysPressed & 0x50020) != 0)
						{
							pushMenu(40);
						}
					}
					return;
				}
				if (phase == 2)
				{
					drawChoiceList();
					return;
				}
				if (phase == 3)
				{
					bottomPane = null;
					return;
				}
				return;
			case 20:
				if (phase == 0)
				{
					// A saved record 3 is read back, the cursor starts on the second entry, and
					// the player animation is rebuilt with the saved colors.
					if (isRecordValid(3))
					{
						cursor = 1;
						transferRecord(false, 3);
						restoreProfile();
						primaryAnim = createPlayerAnim();
						int[] palette = buildPalette(playerEntry, colorChoices);
						primaryAnim.source.setPalette(palette, 0, null);
						resumeAvailable = true;
						return;
					}
					cursor = 0;
					resumeAvailable = false;
					return;
				}
				if (phase == 1)
				{
					updateMenu();
					return;
				}
				if (phase == 2)
				{
					paintMenu();
					return;
				}
				return;
			case 21:
				if (phase == 0)
				{
					nameBuffer = "";
					playerName = "";
					editingName = true;
					partyState[0] = 0;
					cursor = 0;
					return;
				}
				if (phase == 1)
				{
					// Without 0x4000 and while not editing, moving to a higher index or confirming
					// resumes editing, and stepping left or right resets selections[0]; with
					// 0x4000 set this check is skipped.
					if ((keysPressed & 0x4000) == 0)
					{
						if ((keysPressed & 0x8100) != 0)
						{
							if (!editingName)
							{
								editingName = true;
								return;
							}
						}
						else if ((keysPressed & 0x1010) == 0 && (keysPressed & 0x2040) == 0 || editingName)
						{
							if ((keysPressed & 0x50020) != 0 && !editingName)
							{
								editingName = true;
								return;
							}
						}
						else
						{
							partyState[0] = 0;
						}
					}
					if ((keysPressed & 0x20000) != 0)
					{
						// Back while editing drops the last character; on an empty name, or when
						// not editing, it clears all entry state and leaves the screen.
						if (editingName)
						{
							if (nameBuffer.length() == 0)
							{
								playerName = "";
								nameBuffer = "";
								keyGroup = 0;
								charIndex = 0;
								commitDelay = 0;
								playerName = "";
								nameBuffer = "";
								keyGroup = 0;
								charIndex = 0;
								commitDelay = 0;
								popMenu();
								popScreen();
								return;
							}
							// back deletes the last character
							playerName = nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
							resetNameEditor();
							return;
						}
						playerName = "";
						nameBuffer = "";
						keyGroup = 0;
						charIndex = 0;
						commitDelay = 0;
						popMenu();
						popScreen();
						return;
					}
					if (editingName)
					{
						// Digit keys map to bits 1 through 0x200; if several are set the highest
						// wins, since each later test overwrites digit.
						int digit = -1;
						if ((keysPressed & 1) != 0)
						{
							digit = 0;
						}
						if ((keysPressed & 2) != 0)
						{
							digit = 1;
						}
						if ((keysPressed & 4) != 0)
						{
							digit = 2;
						}
						if ((keysPressed & 8) != 0)
						{
							digit = 3;
						}
						if ((keysPressed & 0x10) != 0)
						{
							digit = 4;
						}
						if ((keysPressed & 0x20) != 0)
						{
							digit = 5;
						}
						if ((keysPressed & 0x40) != 0)
						{
							digit = 6;
						}
						if ((keysPressed & 0x80) != 0)
						{
							digit = 7;
						}
						if ((keysPressed & 0x100) != 0)
						{
							digit = 8;
						}
						if ((keysPressed & 0x200) != 0)
						{
							digit = 9;
						}
						// The same key again advances charIndex modulo that key's character count
						// and replaces the pending character; a different key first commits the
						// pending one. On a key with three characters, four presses cycle 0, 1, 2,
						// 0.
						if (digit >= 0)
						{
							// pressing the same key again cycles through its characters
							if (digit == keyGroup)
							{
								charIndex = (charIndex + 1) % keyChars[keyGroup].length;
							}
							else
							{
								confirmName();
								charIndex = 0;
							}
							keyGroup = digit;
							char ch = keyChars[keyGroup][charIndex];
							// The pending character is appended to the committed name only while
							// it is under 6 characters, committing on its own after 8 updates; a
							// key with a single character commits on the next update.
							if (playerName.length() < 6)
							{
								commitDelay = 8;
								nameBuffer = new StringBuffer().append(playerName).append(ch).toString();
							}
							if (keyChars[keyGroup].length <= 1)
							{
								commitDelay = 1;
							}
						}
						else if (commitDelay > 0 && (--commitDelay == 0 || (keysPressed & 0x2000) != 0))
						{
							// With no digit pressed the delay counts down and commits at zero; the
							// 0x2000 bit commits at once.
							confirmName();
						}
						// The assignment runs only when 0x40000 is set, so confirm adopts
						// nameBuffer, pending character included, and proceeds only when the
						// trimmed name has at least 3 characters; playerCharacter is set to 11 before
						// state 22.
						if ((keysPressed & 0x40000) != 0 && (playerName = nameBuffer).trim().length() >= 3)
						{
							playerCharacter = 11;
							pushScreen(22);
						}
					}
					return;
				}
				if (phase == 2)
				{
					drawNameEntry();
					return;
				}
				return;
			case 22:
				if (phase == 0)
				{
					primaryAnim = new AnimationCursor(backgroundSprite, 0, 0);
					int[] palette = buildPalette(playerEntry, colorChoices);
					primaryAnim.source.setPalette(palette, 0, null);
					// optionSelections is built once: row 0 counts the labels, row 1 has 3, and rows 2
					// to 8 have 1.
					if (optionSelections == null)
					{
						(optionSelections = new byte[9][2])[0][1] = (byte) classNames.length;
						optionSelections[1][1] = 3;
						for (int row = 2; row < optionSelections.length; row++)
						{
							optionSelections[row][1] = 1;
						}
					}
					return;
				}
				if (phase == 1)
				{
					handleCustomizeKeys();
					return;
				}
				if (phase == 2)
				{
					paintCustomize();
					return;
				}
				return;
			case 23:
				if (phase == 0)
				{
					previewAnim = new AnimationCursor(backgroundSprite, 0, 0);
					int[] palette = buildPalette(playerEntry, colorChoices);
					previewAnim.source.setPalette(palette, 0, null);
					primaryAnim = new AnimationCursor(uiSprite, 5, 0);
					secondaryAnim = new AnimationCursor(uiSprite, 6, 0);
					// Entering the shop saves record 3 before the grid is filled and the first
					// usable column picked.
					transferRecord(true, 3);
					applyClassItemPosition();
					sortItemsByX();
					selectedItem = findDefaultItem();
					return;
				}
				if (phase == 1)
				{
					// Submenu 35 is opened when an item's stat test fails, and back only closes
					// it; in submenu 32 confirm saves record 3 and returns to the main menu
					// through state 100, then opens submenu 11.
					if (menuId == 35)
					{
						if ((keysPressed & 0x20000) != 0)
						{
							popMenu();
							return;
						}
					}
					else if (menuId == 32)
					{
						if ((keysPressed & 0x20000) != 0)
						{
							popMenu();
							return;
						}
						if ((keysPressed & 0x50020) != 0)
						{
							transferRecord(true, 3);
							setRootScreen(6);
							pushScreen(100);
							pushMenu(11);
							return;
						}
					}
					else
					{
						// Item 28 opens customization (state 24, submenu 31); 23 to 27 pick event
						// item 0 to 4 with its stored level and load the event through state 43;
						// any other item is applied when rankFromPoints(meterValue) is at most
						// field 7 of its itemTable record.
						updateMap();
						byte item = pageItems[currentPage][selectedItem];
						if ((keysPressed & 0x20000) != 0)
						{
							pushMenu(32);
						}
						else if ((keysPressed & 0x50020) != 0)
						{
							if (item == 28)
							{
								pushScreen(24);
								pushMenu(31);
							}
							else if (item >= 23 && item <= 27)
							{
								GameScreen2.setMode((byte) (item - 23));
								GameScreen2.setDifficulty(GameScreen2.levelsReached[item - 23]);
								pushScreen(43);
								stopCurrentSound();
							}
							else if (rankFromPoints(meterValue) <= itemTable[item * 10 + 7])
							{
								confirmOpponent(true);
								// Applied items above 0 are marked unlocked when they fall inside
								// results.
								if (item > 0 && item < results.length)
								{
									results[item] = 1;
								}
							}
							else
							{
								pushMenu(35);
							}
						}
						// A pending popup with id 11 is dismissed after the shop input is handled.
						if (popupPending(11))
						{
							dismissShopPopup();
						}
					}
					return;
				}
				if (phase == 2)
				{
					paintMap();
					return;
				}
				return;
			case 24:
				if (phase == 0)
				{
					initCustomize();
					return;
				}
				if (phase == 1)
				{
					// Moving up and down only acts in the two entries of submenu 31 here; in
					// submenu 34 it falls through to the color editor below.
					if ((keysPressed & 0x4004) != 0 && menuId == 31)
					{
						if (cursor > 0)
						{
							cursor--;
						}
					}
					else if ((keysPressed & 0x8100) != 0 && menuId == 31)
					{
						if (cursor < 1)
						{
							cursor++;
						}
					}
					else if ((keysPressed & 0x20000) != 0)
					{
						if (menuId == 31)
						{
							popScreen();
							popMenu();
						}
						else if (menuId == 32)
						{
							popMenu();
						}
						else if (menuId == 34)
						{
							popMenu();
						}
					}
					else if ((keysPressed & 0x50020) != 0)
					{
						switch (menuId)
						{
							case 31:
								if (cursor == 0)
								{
									pushMenu(32);
									break;
								}
								if (cursor == 1)
								{
									pushMenu(34);
								}
								break;
							case 32:
								{
									transferRecord(true, 3);
									setRootScreen(6);
									pushScreen(100);
									pushMenu(11);
									break;
								}
							default:
								break;
						}
					}
					if (menuId == 34)
					{
						// Each row of summaryColorSlots names a part; left and right step its
						// colorChoices entry through colorOptions[part] with wrap, so with 4
						// options 0 left gives 3 and 3 right gives 0, and each change rebuilds the
						// palette on the player animation.
						int part = summaryColorSlots[cursor];
						int length = colorOptions[part].length;
						if ((keysPressed & 0x4004) != 0)
						{
							if (cursor > 0)
							{
								cursor--;
								return;
							}
						}
						else if ((keysPressed & 0x8100) != 0)
						{
							if (cursor < summaryColorSlots.length - 1)
							{
								cursor++;
								return;
							}
						}
						else
						{
							if ((keysPressed & 0x1010) != 0)
							{
								if (colorChoices[part] > 0)
								{
									colorChoices[part]--;
								}
								else
								{
									colorChoices[part] = (byte) (length - 1);
								}
								int[] palette = buildPalette(playerEntry, colorChoices);
								primaryAnim.source.setPalette(palette, 0, null);
								return;
							}
							if ((keysPressed & 0x2040) != 0)
							{
								if (colorChoices[part] < length - 1)
								{
									colorChoices[part]++;
								}
								else
								{
									colorChoices[part] = 0;
								}
								int[] palette = buildPalette(playerEntry, colorChoices);
								primaryAnim.source.setPalette(palette, 0, null);
							}
						}
					}
					return;
				}
				if (phase == 2)
				{
					paintStatus();
					return;
				}
				return;
			case 26:
				if (phase == 0)
				{
					clampMeter();
					return;
				}
				if (phase == 1)
				{
					updateMeter();
					return;
				}
				if (phase == 2)
				{
					drawProgressScreen();
					return;
				}
				return;
			case 30:
				if (phase == 0)
				{
					// Music starts on entering unless specialMode is set.
					if (!specialMode)
					{
						playSound(0, false);
					}
					openMenu(5);
					return;
				}
				if (phase == 1)
				{
					updateMenu();
					return;
				}
				if (phase == 2)
				{
					paintMenu();
					return;
				}
				return;
			case 31:
				if (phase == 0)
				{
					return;
				}
				if (phase == 1)
				{
					// A pending popup with id 0 sets GameScreen2.popupState to 4 before the menu
					// update.
					if (popupPending(0))
					{
						GameScreen2.popupState = 4;
					}
					updateMenu();
					return;
				}
				if (phase == 2)
				{
					paintMenu();
					return;
				}
				return;
			case 40:
				if (phase == 0)
				{
					// Entering play drops any event, starts music -1 unless GameScreen.phase is
					// 1 (the intro), and sets GameScreen.leftSoftKey (the left soft key) to 3.
					eventMode = null;
					if (GameScreen.phase != 1)
					{
						playSound(-1, false);
					}
					GameScreen.leftSoftKey = 3;
					return;
				}
				if (phase == 1)
				{
					// Update only counts ticks; the game itself is stepped in the paint phase,
					// once per painted frame.
					GameScreen.tick++;
					return;
				}
				if (phase == 2)
				{
					int next;
					// step returns -1 while play goes on; any other value is the next state, after
					// which the game is released and memory freed, switching only when that state
					// is not already on top.
					if ((next = gameScreen.runFrame()) != -1)
					{
						GameScreen.releaseResources();
						gameScreen = null;
						collectGarbage();
						if (stateStack[stackTop] != next)
						{
							setRootScreen(next);
						}
					}
					return;
				}
				return;
			case 41:
				if (phase == 1)
				{
					switch (effectType)
					{
						// Effect 3 shakes for 10 updates with offsets picked in -5..5 each update,
						// then ends; any other effect pops at once.
						case 3:
							shakeTicks++;
							cursorRow = randomRange(-5, 5);
							attack = randomRange(-5, 5);
							if (shakeTicks >= 10)
							{
								effectDone = true;
								endEffect();
							}
							break;
						default:
							popScreen();
							break;
					}
					if (effectDone)
					{
						popScreen();
					}
					return;
				}
				if (phase == 2)
				{
					fillRect(screenGraphics, 0, 0, 0, 208, 208);
					switch (effectType)
					{
						case 3:
							if (shakeTicks <= 10)
							{
								if (GameScreen.courtEnd == 2)
								{
									buttonFont.selectPalette(3);
								}
								else
								{
									buttonFont.selectPalette(0);
								}
								buttonFont.drawWrapped(screenGraphics, resolveString(2, 81), 104, 70, 3, 168);
								buttonFont.selectPalette(0);
							}
							break;
						default:
							break;
					}
					screenGraphics.setClip(0, 0, 208, 208);
					if (!effectDone)
					{
						drawBand(8, -1, false);
					}
					// Back ends any effect but type 2; the check sits in the paint phase, so it
					// runs once per painted frame.
					if ((keysPressed & 0x20000) != 0 && effectType != 2)
					{
						effectDone = true;
						endEffect();
					}
					return;
				}
				return;
			case 42:
				if (phase == 1)
				{
					switch (subPage)
					{
						case 0:
							updateMenuInput();
							return;
						case 1:
							// On the slider page the cursor wraps at both ends and values stay in
							// 1..6; back hands all values to GameScreen.playerA and leaves.
							if ((keysPressed & 0x8100) != 0)
							{
								if (++cursor >= menuItems.length)
								{
									cursor = 0;
									return;
								}
								break;
							}
							if ((keysPressed & 0x4004) != 0)
							{
								if (--cursor < 0)
								{
									cursor = menuItems.length - 1;
									return;
								}
								break;
							}
							if ((keysPressed & 0x1010) != 0)
							{
								sliderValues[cursor]--;
								if (sliderValues[cursor] < 1)
								{
									sliderValues[cursor] = 1;
									return;
								}
								break;
							}
							if ((keysPressed & 0x2040) != 0)
							{
								sliderValues[cursor]++;
								if (sliderValues[cursor] > 6)
								{
									sliderValues[cursor] = 6;
									return;
								}
								break;
							}
							if ((keysPressed & 0x20000) != 0)
							{
								GameScreen.playerA.setStats(sliderValues);
								popMenu();
								popScreen();
							}
							break;
						default:
							break;
					}
					return;
				}
				if (phase == 2)
				{
					fillRect(screenGraphics, 12208417, 0, 0, 208, 208);
					pageSwitch: switch (subPage)
					{
						case 0:
							{
								String title = resolveString(0, 22);
								// The paint layout follows menuId; several ids show only a frame
								// with one text taken from table 0 or 2.
								switch (menuId)
								{
									case 20:
									case 28:
										drawText(title, 2, menuItems[cursor] == 3 ? -1 : 3, null);
										endLayer.selectPalette(1);
										frameSprite.paintSequence(screenGraphics, 4, 3, 0, 0);
										drawOptionList(-1, 70, 2);
										break pageSwitch;
									case 21:
										drawText(null, 6, 5, resolveString(0, menuItems[0]));
										break pageSwitch;
									case 22:
										drawText(resolveString(0, 73), 2, 3, null);
										drawOptionList(-1, 95, 0);
										break pageSwitch;
									case 23:
										drawText(null, 6, 5, resolveString(0, menuItems[0]));
										break pageSwitch;
									case 24:
										drawText(null, 6, 5, resolveString(2, menuItems[0]));
										break pageSwitch;
									case 25:
										drawText(title, 2, menuItems[cursor] == 3 ? -1 : 3, null);
										drawOptionList(-1, 69, 2);
										break pageSwitch;
									case 26:
										drawStageInfo();
										break pageSwitch;
									case 27:
										drawSummaryPanel();
										break;
									case 29:
										drawText(null, 6, 5, resolveString(2, menuItems[0]));
										break pageSwitch;
									default:
										break;
								}
								return;
							}
						case 1:
							drawMenuItems();
							break;
						default:
							break;
					}
					return;
				}
				return;
			case 43:
				if (phase == 0)
				{
					// With GameScreen2.stage at 0 the running game is released first; the event then
					// loads through state 44 with a fresh GameScreen2.
					if (GameScreen2.stage == 0)
					{
						releaseGameResources();
						gameScreen = null;
						collectGarbage();
					}
					stopCurrentSound();
					beginLoading(44);
					eventMode = null;
					eventMode = new GameScreen2();
					return;
				}
				return;
			case 44:
				if (phase == 1)
				{
					GameScreen.tick++;
					// Memory is freed during event updates whenever the state on top is below 30.
					if (stateStack[stackTop] < 30)
					{
						collectGarbage();
					}
					return;
				}
				if (phase == 2)
				{
					// The event steps in paint like the game; its result is obeyed unless options
					// (42) are on top or it names the state already running.
					int next = eventMode.step();
					if (stateStack[stackTop] != 42 && next != stateStack[stackTop])
					{
						setRootScreen(next);
					}
					return;
				}
				return;
			case 51:
				if (phase == 0)
				{
					// Saved setup record 13 is read back only when it exists.
					if (isRecordValid(13))
					{
						transferRecord(false, 13);
					}
					return;
				}
				if (phase == 1)
				{
					// Up stops at 0 and down at the last row without wrapping, while left and
					// right wrap each option through its labels, so with 3 labels choice 0 left
					// gives 2.
					if ((keysPressed & 0x4004) != 0)
					{
						if (--cursor < 0)
						{
							cursor = 0;
							return;
						}
					}
					else if ((keysPressed & 0x8100) != 0)
					{
						if (++cursor >= menuItems.length - 1)
						{
							cursor = menuItems.length - 1;
							return;
						}
					}
					else
					{
						if ((keysPressed & 0x1010) != 0)
						{
							int choice = optionChoice[cursor];
							if (--choice < 0)
							{
								optionChoice[cursor] = optionLabels[cursor].length - 1;
								return;
							}
							optionChoice[cursor] = choice;
							return;
						}
						if ((keysPressed & 0x2040) != 0)
						{
							int choice = optionChoice[cursor];
							choice++;
							if (choice >= optionLabels[cursor].length)
							{
								optionChoice[cursor] = 0;
								return;
							}
							optionChoice[cursor] = choice;
							return;
						}
						if ((keysPressed & 0x20000) != 0)
						{
							popMenu();
							popScreen();
							return;
						}
						// Confirm saves record 2; game type 5 also opens submenu 8, saves record
						// 13, copies the first five choices into selections and applies them,
						// while game type 6 opens submenu 9 and enters team setup 54.
						if ((keysPressed & 0x50020) != 0)
						{
							transferRecord(true, 2);
							if (gameType == 5)
							{
								pushMenu(8);
								transferRecord(true, 13);
								System.arraycopy(optionChoice, 0, partyState, 0, 5);
								applyOptions();
								initSetup();
								return;
							}
							if (gameType == 6)
							{
								pushMenu(9);
								pushScreen(54);
							}
						}
					}
					return;
				}
				if (phase == 2)
				{
					paintGameSetup();
					return;
				}
				return;
			case 52:
				if (phase == 1)
				{
					handleKeys();
					return;
				}
				if (phase == 2)
				{
					drawEntries();
					return;
				}
				return;
			case 53:
				if (phase == 0)
				{
					// Resuming reads record 6 and recolors the character for the team in the
					// player's slot; tournamentIndex becomes 3 on every entry, resumed or not.
					if (isRecordValid(6))
					{
						cursor = 1;
						transferRecord(false, 6);
						restoreProfile();
						primaryAnim = createPlayerAnim();
						int team = slotTeams[playerSlot];
						backgroundSprite.setPalette(teamPalette(team), 0, null);
						resumeAvailable = true;
					}
					else
					{
						cursor = 0;
						resumeAvailable = false;
					}
					tournamentIndex = 3;
					return;
				}
				if (phase == 1)
				{
					updateMenu();
					return;
				}
				if (phase == 2)
				{
					paintMenu();
					return;
				}
				return;
			case 54:
				if (phase == 0)
				{
					initSetup();
					return;
				}
				if (phase == 1)
				{
					handleKeys();
					return;
				}
				if (phase == 2)
				{
					drawEntries();
					return;
				}
				return;
			case 55:
				if (phase == 0)
				{
					beginLoading(56);
					return;
				}
				return;
			case 56:
				if (phase == 0)
				{
					exitTournament(true);
					return;
				}
				return;
			case 57:
				if (phase == 0)
				{
					// Trophy sprite and palette come from bytes 5 and 6 of the tournament's
					// record; bracketReady starts false so no key acts until a result allows it.
					decorParts[tournamentTable[tournamentIndex * 11 + 5]].selectPalette(tournamentTable[tournamentIndex * 11 + 6]);
					bracketReady = false;
					bracketAnimStep = 0;
					return;
				}
				if (phase == 1)
				{
					boolean grouped = isDoubles();
					int finalStage = 3 - roundsInStage();
					int stage = currentRound();
					int tournamentOver = 0;
					int advanced = 0;
					// With rounds left, a positive outcome sets advanced and any other result
					// readies the bracket; with none left the tournament is over, and finalStage
					// is recomputed as it was one round earlier by stepping roundsCleared back and
					// forth.
					if (matchOutcome != 0 && roundsCleared < totalRounds)
					{
						if (matchOutcome > 0)
						{
							advanced = 1;
						}
						else
						{
							bracketReady = true;
						}
					}
					else if (matchOutcome != 0)
					{
						tournamentOver = 1;
						advanced = 1;
						bracketReady = true;
						roundsCleared--;
						finalStage = 3 - roundsInStage();
						roundsCleared++;
					}
					if (bracketReady)
					{
						if ((keysPressed & 0x50020) != 0)
						{
							// Confirm starts the next match when none has been played, after
							// advancing with rounds left, or after not advancing outside
							// specialMode, which replays; the player's previous pair result in
							// this stage is cleared first.
							if (matchOutcome == 0 || advanced != 0 && tournamentOver == 0 || advanced == 0 && !specialMode)
							{
								if (hasResults(stage))
								{
									int slot = slotInRound(stage);
									bracket[stage][slot] = 0;
									bracket[stage][partnerSlot(slot)] = 0;
								}
								int opponent;
								if (stage == finalStage)
								{
									opponent = partnerSlot(playerSlot);
								}
								else
								{
									opponent = winnerAt(stage, partnerSlot(slotInRound(stage)));
								}
								playerCharacter = slotTeams[playerSlot];
								if (grouped)
								{
									// In a grouped final the opponent moves to the other pair of
									// its block of four, so slot 5 becomes 6 and slot 6 becomes 4;
									// earlier stages double the slot. The partners are the
									// partnerSlot of each side and fill partnerCharacter and opponentPartnerCharacter.
									if (stage == finalStage)
									{
										int group = opponent / 4;
										if (opponent % 4 < 2)
										{
											opponent = (group << 2) + 2;
										}
										else
										{
											opponent = group << 2;
										}
									}
									else
									{
										opponent <<= 1;
									}
									int otherOpponent = partnerSlot(opponent);
									int partner = partnerSlot(playerSlot);
									partnerCharacter = slotTeams[partner];
									partnerFirstNameIndex = slotNames[partner][0];
									partnerLastNameIndex = slotNames[partner][1];
									opponentPartnerCharacter = slotTeams[otherOpponent];
									opponentPartnerFirstNameIndex = slotNames[otherOpponent][0];
									opponentPartnerLastNameIndex = slotNames[otherOpponent][1];
								}
								opponentCharacter = slotTeams[opponent];
								opponentFirstNameIndex = slotNames[opponent][0];
								opponentLastNameIndex = slotNames[opponent][1];
								initGame();
								return;
							}
							if (tournamentOver != 0)
							{
								// At the end, specialMode credits statSummary[0] for tournaments
								// above 3 and [1] otherwise, saves record 3 and ends; otherwise
								// tournament 3 goes to state 59 and the others schedule the main
								// menu.
								if (specialMode)
								{
									int side = tournamentIndex > 3 ? 0 : 1;
									statSummary[side]++;
									transferRecord(true, 3);
									closeEventWithPrompt(false, true);
									return;
								}
								int isFinalCup;
								if ((isFinalCup = tournamentIndex == 3 ? 1 : 0) != 0)
								{
									setRootScreen(59);
								}
								else
								{
									scheduleState(6);
								}
								resetRecord(6);
								return;
							}
							if (hasResults(stage))
							{
								int slot = slotInRound(stage);
								bracket[stage][slot] = 0;
								bracket[stage][partnerSlot(slot)] = 0;
							}
							if (specialMode)
							{
								closeEventWithPrompt(false, false);
								return;
							}
						}
						else if ((keysPressed & 0x20000) != 0 && advanced == 0 && !specialMode && matchOutcome != 0)
						{
							// Back after a non-advancing result, outside specialMode, abandons the
							// tournament and returns to the main menu with music.
							abandonTournament();
							playSound(0, false);
							setRootScreen(6);
						}
					}
					return;
				}
				if (phase == 2)
				{
					int showBadge = 0;
					boolean grouped = isDoubles();
					int finalStage = 3 - roundsInStage();
					int stage = currentRound();
					int leftKey = -1;
					int rightKey = 3;
					int messageId = -1;
					// The message follows the result: 167 after advancing into stage 3, 166 or 163
					// after not advancing, and 164 when no rounds remain.
					if (matchOutcome != 0)
					{
						if (roundsCleared < totalRounds)
						{
							if (matchOutcome > 0)
							{
								showBadge = 1;
								if (stage == 3)
								{
									messageId = 167;
								}
							}
							else if (specialMode)
							{
								messageId = 166;
								leftKey = -1;
							}
							else
							{
								messageId = 163;
								leftKey = 6;
								rightKey = 5;
							}
						}
						else
						{
							messageId = 164;
							showBadge = 1;
							roundsCleared--;
							finalStage = 3 - roundsInStage();
							roundsCleared++;
						}
					}
					if (!bracketReady)
					{
						// Soft keys stay hidden until a key can act.
						leftKey = -1;
						rightKey = -1;
					}
					drawDialog(resolveString(1, 34), leftKey, rightKey);
					// The shift binds last: 1 << (3 - finalStage + grouped), so finalStage 1 gives
					// 4 slots, or 8 when grouped.
					int slots = 1 << 3 - finalStage + (grouped ? 1 : 0);
					int boxWidth = uiSprite.getRight(20);
					int boxHeight = uiSprite.getBottom(20);
					// The column is centered vertically as (208 - slots * (boxHeight + 5)) / 2,
					// e.g. 64 for 4 slots of height 15; ungrouped, those slots give a span of 60 +
					// 15 - 15 = 60.
					int top = 208 - slots * (boxHeight + 5) >> 1;
					int span = grouped ? slots * boxHeight + ((slots >> 1) - 1) * 6 - boxHeight * 2 : slots * boxHeight + (slots - 1) * 5 - boxHeight;
					drawTeamList(20, top, 0, slots);
					// highlightPos is zeroed first, so the badge below appears only when the line
					// drawing leaves a non-zero x in it.
					highlightPos[1] = 0;
					highlightPos[0] = 0;
					int lineX = boxWidth + 20;
					// Columns are spread from lineX to x 174, the gap divided by 4 - finalStage.
					drawBracket(lineX, top + (grouped ? boxHeight : boxHeight >> 1), (174 - lineX) / (4 - finalStage), span, bracket, finalStage, 6052956, 16776960);
					int stageRounds;
					// stageRounds is totalRounds % roundsPerStage, or a full stage when that is 0;
					// 7 rounds at 3 per stage give 1. The trophy shows once no more than that many
					// rounds remain, or always in a grouped bracket.
					if ((stageRounds = totalRounds % roundsPerStage) == 0)
					{
						stageRounds = roundsPerStage;
					}
					// the trophy shows once the final stage is reached
					if (totalRounds - roundsCleared <= stageRounds || grouped)
					{
						FrameSource trophy;
						(trophy = decorParts[tournamentTable[tournamentIndex * 11 + 5]]).drawAnim(screenGraphics, 0, 0, 174 + trophy.getRight(0) / 2, 118 + trophy.getBottom(0));
					}
					if (highlightPos[0] != 0 && showBadge != 0)
					{
						int badgeX = highlightPos[0];
						int badgeY = highlightPos[1];
						String label = resolveString(1, 137).toUpperCase();
						int labelWidth = titleFont.getStringWidth(label) + 3;
						int boxX = badgeX - labelWidth / 2;
						int boxY = badgeY - 4;
						screenGraphics.setColor(16776960);
						screenGraphics.drawRect(boxX, boxY, labelWidth, 8);
						fillColorRect(7615260, boxX + 1, boxY + 1, labelWidth - 1, 7);
						titleFont.drawText(screenGraphics, label, boxX + 2, boxY + 2, 20);
					}
					if (bracketReady && matchOutcome != 0 && messageId != -1)
					{
						String message = resolveString(1, messageId);
						smallFont.measureText(message);
						// The message box is sized from the measured text plus 16 px and centered
						// on the screen.
						int boxX = (208 - (FrameSource.textWidth + 16)) / 2;
						int boxY = (208 - (FrameSource.textHeight + 16)) / 2;
						screenGraphics.setColor(1613039);
						screenGraphics.drawRect(boxX, boxY, FrameSource.textWidth + 16, FrameSource.textHeight + 16);
						fillColorRect(6052956, boxX + 1, boxY + 1, FrameSource.textWidth + 15, FrameSource.textHeight + 15);
						smallFont.selectPalette(1);
						smallFont.drawText(screenGraphics, message, 104, boxY + 10, 17);
					}
					return;
				}
				return;
			case 58:
				if (phase == 0)
				{
					// Before the platform screen, music stops, the game and the menu sprites are
					// released, cursorBlink is cleared and simpleLoading set, so a later loading
					// screen draws only its bar; record 14 is saved before PlatformUtil.open.
					stopCurrentSound();
					releaseGameResources();
					smallFont = null;
					backdropSprite = null;
					titleFont = null;
					uiSprite = null;
					buttonFont = null;
					backdrop = null;
					accentFont = null;
					iconSheet = null;
					sheetSprite = null;
					endLayer = null;
					collectGarbage();
					cursorBlink = false;
					simpleLoading = true;
					transferRecord(true, 14);
					PlatformUtil.open(resolveString(0, 77), 0);
					return;
				}
				if (phase == 1)
				{
					// translate the pressed keys into a key code for the platform screen
					int keyCode = 0;
					// The first matching bit sets the code passed to PlatformUtil.handleKey;
					// 0x10000 and 0x50020 both give 25, and no key gives 0.
					if ((keysPressed & 0x10000) != 0)
					{
						keyCode = 25;
					}
					else if ((keysPressed & 0x50020) != 0)
					{
						keyCode = 25;
					}
					else if ((keysPressed & 0x20000) != 0)
					{
						keyCode = 26;
					}
					else if ((keysPressed & 0x4000) != 0)
					{
						keyCode = 21;
					}
					else if ((keysPressed & 0x8000) != 0)
					{
						keyCode = 32;
					}
					else if ((keysPressed & 0x1000) != 0)
					{
						keyCode = 23;
					}
					else if ((keysPressed & 0x2000) != 0)
					{
						keyCode = 24;
					}
					else if ((keysPressed & 1) != 0)
					{
						keyCode = 1;
					}
					else if ((keysPressed & 2) != 0)
					{
						keyCode = 2;
					}
					else if ((keysPressed & 4) != 0)
					{
						keyCode = 3;
					}
					else if ((keysPressed & 8) != 0)
					{
						keyCode = 4;
					}
					else if ((keysPressed & 0x10) != 0)
					{
						keyCode = 5;
					}
					else if ((keysPressed & 0x20) != 0)
					{
						keyCode = 6;
					}
					else if ((keysPressed & 0x40) != 0)
					{
						keyCode = 7;
					}
					else if ((keysPressed & 0x80) != 0)
					{
						keyCode = 8;
					}
					else if ((keysPressed & 0x100) != 0)
					{
						keyCode = 9;
					}
					else if ((keysPressed & 0x200) != 0)
					{
						keyCode = 10;
					}
					if (PlatformUtil.handleKey(keyCode))
					{
						// The platform screen closes when handleKey reports true.
						closePlatformScreen();
					}
					return;
				}
				if (phase == 2)
				{
					PlatformUtil.paint(screenGraphics);
					return;
				}
				return;
			case 59:
				if (phase == 1)
				{
					// Any key at all leaves for state 58.
					if (keysPressed != 0)
					{
						setRootScreen(58);
					}
					return;
				}
				if (phase == 2)
				{
					drawDialog(null, -1, -1);
					String message = resolveString(1, 313);
					fillRect(screenGraphics, 7615260, 0, 64, 208, 80);
					smallFont.selectPalette(0);
					smallFont.drawWrappedLines(screenGraphics, message, 104, 104, 3, 193, true);
					if (frameCount % 12 < 6)
					{
						smallFont.drawWrappedLines(screenGraphics, resolveString(1, 314), 104, 129, 3, 193, true);
					}
					return;
				}
				return;
			case 61:
				if (phase == 1)
				{
					// Confirm dismisses the popup and returns to returnState.
					if ((keysPressed & 0x50020) != 0)
					{
						dismissPopup();
						setRootScreen(returnState);
					}
					return;
				}
				if (phase == 2)
				{
					drawDialog(null, -1, 1);
					String message = resolveString(1, 306);
					fillRect(screenGraphics, 7615260, 0, 64, 208, 80);
					smallFont.selectPalette(0);
					smallFont.drawWrappedLines(screenGraphics, message, 104, 104, 3, 208, true);
					return;
				}
				return;
			case 99:
				if (phase == 0)
				{
					// State 99 only hands over to the loader with state 23 as its target.
					beginLoading(23);
					return;
				}
				return;
			case 100:
				if (phase == 0)
				{
					// partialLoad is cleared before loading back into state 6.
					partialLoad = false;
					beginLoading(6);
					return;
				}
				return;
			case 101:
				if (phase == 0)
				{
					// The logo is loaded from archive /it and shown for 30 updates before the
					// settings prompt.
					barSprite = loadSprite("/it", false, 2, true);
					logoTimer = 30;
					return;
				}
				if (phase == 1)
				{
					if (--logoTimer <= 0)
					{
						setRootScreen(2);
					}
					return;
				}
				if (phase == 2)
				{
					fillRect(screenGraphics, 0, 0, 0, 208, 208);
					fillRect(screenGraphics, 16777215, 0, 130, 208, 2);
					barSprite.paintSequence(screenGraphics, 0, 0, 0, 0);
					return;
				}
				if (phase == 3)
				{
					barSprite = null;
					return;
				}
				return;
			default:
				return;
		}
	}

/*
 * Holds the static state shared by a Canvas-based game: a screen stack, a step-by-step resource
 * loader, key masks, text tables and drawing helpers. The stack methods mark screenDirty, clear
 * the key masks and call dispatch with 0 for the screen that becomes current and 3 for the one
 * leaving. beginLoading roots the stack at screen 11 and resets loadStep. loadNext is then called
 * repeatedly, and each call runs one step that opens an archive, reads entries into FrameSource
 * sprites, fonts, string tables or sound bytes, until it returns -1. The key callbacks accumulate
 * bits that only resetKeys clears here, and loadTexts turns raw byte blocks into texts[group].
 */
    // Replaces the whole screen stack with a single screen.
    static void setRootScreen(int screen) {
        // Only the current top gets the leave call (3); entries below it get no call and keep
        // their ids in the array.
        screenDirty = true;
        resetKeys();
        dispatch(stateStack[stackTop], 3);
        stackTop = 0;
        stateStack[stackTop] = screen;
        dispatch(screen, 0);
    }

    /**
     * The screen below stays on the stack and gets no call; only the new top gets 0.
     */
    private static void pushScreen(int screen) {
        screenDirty = true;
        resetKeys();
        stateStack[++stackTop] = screen;
        dispatch(screen, 0);
    }

    /**
     * The screen that becomes current again gets no enter call.
     */
    private static void popScreen() {
        screenDirty = true;
        resetKeys();
        dispatch(stateStack[stackTop], 3);
        // The post-decrement writes -1 into the old top slot before stackTop moves down.
        stateStack[stackTop--] = -1;
    }

    static int getCurrentScreen() {
        return stateStack[stackTop];
    }

    private static void drawMessage(String message, boolean compact) {
        // The height is (wrapped lines, plus one unless compact) × line height + 24, and never
        // below 25. Example: 2 lines of height 10, not compact, gives 3 × 10 + 24 = 54, so the
        // text is drawn at y 62 + 27 = 89. The minimum only applies when the line term is 0.
        activeLayer.wrapText(message, 110);
        int height = (FrameSource.lineCount + (compact ? 0 : 1)) * activeLayer.getLineHeight() + 24;
        if (height < 25) {
            height = 25;
        }
        activeLayer.drawWrapped(screenGraphics, message, 49, 62 + height / 2, 6, 110);
    }

    // Switches to the loading screen and releases resources the target screen does not need.
    static void beginLoading(int target) {
        currentSoundId = -1;
        resetState();
        loadStep = 0;
        // A negative target keeps the current stack; only the loader state is reset and memory
        // freed.
        if (target >= 0) {
            nextState = target;
            setRootScreen(11);
        }
        applyMode(2);
        collectGarbage();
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

    static FrameSource loadSprite(String archive, boolean preload, int entry, boolean close, int mode) {
        // With a null archive the entry is read from whichever archive is already open, which lets
        // callers read several entries between one openPack and closePack.
        if (archive != null) {
            openPack(archive, preload);
        }
        byte[] data = readPackEntry(entry, false, null);
        if (close) {
            closePack();
        } else {
            // When the archive stays open, the cached bytes of this entry are dropped so the
            // sprite holds the only reference; the last entry (packEntryCount - 1) is kept, and
            // nothing happens when there is no cache.
            if (entry >= 0 && entry < packEntryCount - 1 && packData != null) {
                packData[entry] = null;
            }
        }
        FrameSource sprite = new FrameSource();
        sprite.load(data, 0);
        return sprite;
    }

    static FrameSource loadSprite(String archive, boolean preload, int entry, boolean close) {
        // Forwards with preload false and mode -1 whatever preload is given.
        return loadSprite(archive, false, entry, close, -1);
    }

    static FrameSource loadSprite(String archive, boolean preload, int entry, boolean close, boolean prepare) {
        return loadSprite(archive, false, entry, close, -1, prepare);
    }

    static FrameSource loadSprite(String archive, boolean preload, int entry, boolean close, int mode, boolean prepare) {
        // With prepare set, buildImages(0, 0, -1, -1) and releaseData run right after loading.
        FrameSource sprite = loadSprite(archive, preload, entry, close, mode);
        if (prepare) {
            sprite.buildImages(0, 0, -1, -1);
            sprite.releaseData();
        }
        return sprite;
    }

    // Performs one loading step; returns the progress in percent, or -1 when loading is finished.
    private static int loadNext() {
        // Step numbers without a case, including 0, run collectGarbage. Steps 11 to 28 that are listed
        // do nothing. While the minimum display time has not passed, later calls run step 28 and
        // then the default.
        switch (loadStep) {
            case 1:
                if (!partialLoad) {
                    if (localImage == null) {
                        // The 208×208 offscreen image is kept across loads; the intro frame is
                        // drawn into it once per run of this step.
                        localImage = Image.createImage(208, 208);
                    }
                    introSprite = loadSprite("/it", false, 1, true);
                    // Palette 1 is selected unless the current screen id is 0.
                    if (stateStack[stackTop] != 0) {
                        introSprite.selectPalette(1);
                    }
                    introSprite.paintSequence(localImage.getGraphics(), 0, 0, 0, 0);
                    if (titleShown) {
                        introSprite = null;
                    }
                }
                // frameSprite must be loaded here, because the cursors built in step 5 use it.
                backdropSprite = loadSprite("/d1", false, 3, false, true);
                break;
            case 2:
                // Skipped once the bars and sheet exist; releaseSheet clears them so that this
                // step rebuilds them.
                if (bars != null && sheetSprite != null) {
                    break;
                }
                bars = new FrameSource[7];
                openPack("/s1", false);
                for (int i = 0; i < 7; i++) {
                    bars[i] = new FrameSource();
                    // Entries 0 to 6 of the archive become the seven bars, and entry 7 becomes the
                    // sheet.
                    bars[i].loadData(readPackEntry(i + 0, false, null), 0);
                }
                (sheetSprite = new FrameSource()).load(readPackEntry(7, false, null), 0);
                closePack();
                break;
            case 3:
                openPack("/st", false);
                if (textData[0] == null) {
                    // Each group is read from a data entry followed by its offset-index entry (0
                    // and 1 for group 0, 2 and 3 for group 1).
                    loadTexts(0, readPackEntry(0, false, null), readPackEntry(1, false, null));
                    titles = resolveStrings(0, 40, 54);
                    altLabels = resolveStrings(0, 55, 69);
                }
                if (textData[1] == null) {
                    loadTexts(1, readPackEntry(2, false, null), readPackEntry(3, false, null));
                    classOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                    nameList = resolveStrings(1, 41, 50);
                    classNames = resolveStrings(1, 56, 77);
                    cachedLabels = resolveStrings(1, 79, 100);
                    labels = resolveStrings(1, 102, 106);
                    if (introShown) {
                        // The variant text replaces slot 11 before the names are sorted.
                        cachedLabels[11] = resolveString(1, 146 + classId);
                    }
                    // Insertion sort of the names, recording the resulting order in classOrder.
                    for (int i = 0; i < nameList.length; i++) {
                        // classOrder ends up holding, at each position, the original index of the
                        // name that sorts there. Example: names c, a, b become a, b, c and give
                        // classOrder 1, 2, 0.
                        for (int j = i; j > 0 && nameList[j - 1].compareTo(nameList[j]) > 0; j--) {
                            swap(classOrder, j, j - 1);
                            swap(nameList, j, j - 1);
                        }
                    }
                    // nameList is read again, so it stays in its original order and only classOrder
                    // carries the sorted order.
                    nameList = resolveStrings(1, 41, 50);
                }
                closePack();
                if (menuValues == null) {
                    (menuValues = new String[5][])[0] = resolveStrings(0, 18, 19);
                    menuValues[1] = new String[5];
                    menuValues[2] = new String[2];
                    menuValues[3] = resolveStrings(1, 124, 126);
                    menuValues[4] = resolveStrings(1, 135, 136);
                    menuValues[1][0] = "2";
                    menuValues[1][1] = "3";
                    menuValues[1][2] = "4";
                    menuValues[1][3] = "5";
                    menuValues[1][4] = "6";
                    menuValues[2][0] = "1";
                    menuValues[2][1] = "3";
                }
                if (statLabels == null) {
                    (statLabels = new String[5][])[0] = resolveStrings(1, 117, 118);
                    statLabels[1] = resolveStrings(1, 124, 126);
                    statLabels[2] = menuValues[1];
                    statLabels[3] = menuValues[2];
                    statLabels[4] = resolveStrings(1, 128, 130);
                }
                break;
            case 5:
                openPack("/d1", false);
                // uiSprite survives earlier loads, while the button, icon and arrow sprites
                // are read again from entries 1, 2 and 4 each time.
                if (uiSprite == null) {
                    uiSprite = loadSprite(null, false, 0, false, 2);
                }
                accentFont = loadSprite(null, false, 1, false, true);
                menuSprite = loadSprite(null, false, 2, false, true);
                iconSheet = loadSprite(null, false, 4, false);
                closePack();
                if (partialLoad) {
                    mapSheet = loadSprite("/d2", false, 0, true, true);
                    closePack();
                }
                // The cursors take the sprites loaded above, so this step depends on steps 1 and 5
                // having run in order.
                selectionCursor = new AnimationCursor(backdropSprite, 0, 0);
                counterGfx = new AnimationCursor(iconSheet, 32, 0);
                arrowCursorSecond = new AnimationCursor(iconSheet, 33, 0);
                // The two arrow cursors start on frames 0 and 1.
                counterGfx.seek(0, false);
                arrowCursorSecond.seek(1, false);
                buttonGfxA = new AnimationCursor(uiSprite, 2, 0);
                buttonGfxB = new AnimationCursor(uiSprite, 3, 0);
                leftArrow = new AnimationCursor(accentFont, 2, 0);
                rightArrow = new AnimationCursor(accentFont, 3, 0);
                frameCursorAlt = new AnimationCursor(backdropSprite, 5, 0);
                if (frameSprite == null) {
                    frameSprite = loadSprite("/s8", false, 4, true, false);
                    extraCursor = new AnimationCursor(frameSprite, 3, 0);
                }
                break;
            case 9:
                openPack("/ft", true);
                if (smallFont == null) {
                    (smallFont = loadSprite(null, false, 4, false, 3)).charMap = readPackEntry(2, false, null);
                    smallFont.resetSpacing();
                }
                if (buttonFont == null) {
                    (buttonFont = loadSprite(null, false, 5, false, 2)).charMap = smallFont.charMap;
                    buttonFont.resetSpacing();
                }
                // The active fonts are set again on every run because releaseGameResources nulls
                // textFont.
                textFont = smallFont;
                mainFont = buttonFont;
                if (titleFont == null) {
                    (titleFont = loadSprite(null, false, 6, false)).charMap = readPackEntry(1, false, null);
                    titleFont.resetSpacing();
                    // The menu font's base height is raised by 3, and textFont then points to that
                    // same object.
                    titleFont.setSpacing(titleFont.getSpacing() + 3);
                }
                activeLayer = titleFont;
                if (leftLayer == null) {
                    (leftLayer = loadSprite(null, false, 7, false)).charMap = readPackEntry(3, false, null);
                }
                if (backdrop == null) {
                    (backdrop = loadSprite(null, false, 8, false)).charMap = leftLayer.charMap;
                }
                mainFont.selectPalette(0);
                closePack();
                break;
            case 11:
            case 13:
            case 15:
            case 21:
            case 23:
            case 28:
                break;
            case 17:
                (optionValues = new String[5][])[0] = resolveStrings(1, 117, 118);
                optionValues[1] = resolveStrings(1, 124, 126);
                optionValues[2] = new String[5];
                for (int i = 2; i <= 6; i++) {
                    optionValues[2][i - 2] = String.valueOf(i);
                }
                optionValues[3] = new String[2];
                for (int i = 1; i <= 3; i += 2) {
                    optionValues[3][i / 2] = String.valueOf(i);
                }
                optionValues[4] = resolveStrings(1, 128, 130);
                (optionOrder = new String[5][])[0] = resolveStrings(0, 18, 19);
                optionOrder[1] = optionValues[2];
                optionOrder[2] = optionValues[3];
                optionOrder[3] = optionValues[1];
                optionOrder[4] = resolveStrings(1, 135, 136);
                break;
            case 19:
                openPack("/d2", false);
                // Six decor parts come from entries 1 to 6 of the archive.
                decorParts = new FrameSource[6];
                for (int i = 0; i < 6; i++) {
                    decorParts[i] = loadSprite(null, false, i + 1, false);
                }
                closePack();
                break;
            case 22:
                if (!partialLoad) {
                    endLayer = loadSprite("/s8", false, 3, true, 0);
                }
                break;
            case 25:
                loadBackground();
                break;
            case 27:
                {
                    // After a successful load the arrays are kept and the loop below skips every
                    // entry that is already filled.
                    if (!soundEnabled) {
                        players = new Player[7];
                        sounddata = new byte[7][];
                    }
                    openPack("/m0", true);
                    int i = 0;
                    try {
                        for (; i < 7; i++) {
                            if (sounddata[i] == null) {
                                byte[] data = readPackEntry(i, false, null);
                                sounddata[i] = data;
                            }
                        }
                        soundEnabled = true;
                    } catch (Exception e) {
                        soundEnabled = false;
                    } finally {
                        closePack();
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
                collectGarbage();
                break;
        }
        // The loading screen stays visible for at least three seconds.
        if (++loadStep >= 28 && (stateStack[stackTop] != 11 || System.currentTimeMillis() - splashStartTime > 3000L)) {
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
     * steps 1, 5 and 19 build. backdropSprite itself is kept, but its frames are prepared again with
     * (0, 21, 24, -1).
     */
    private static void releaseGameResources() {
        localImage = null;
        endLayer = null;
        optionValues = null;
        clearTexts(1);
        backgroundSprite = null;
        for (int i = 0; i < resourceIds.length; i++) {
            releasePlayer(resourceIds[i]);
        }
        decorParts = null;
        primaryAnim = null;
        secondaryAnim = null;
        previewAnim = null;
        bottomPane = null;
        mapSheet = null;
        accentFont = null;
        backdropSprite.buildImages(0, 21, 24, -1);
        backdropSprite.releaseData();
        textFont = null;
        frameCursorAlt = null;
        selectionCursor = null;
        leftArrow = null;
        rightArrow = null;
        collectGarbage();
    }

    private static void loadBackground() {
        // Loaded once with colour mode 4 and palette 0 applied; later calls keep the existing
        // sprite.
        if (backgroundSprite == null) {
            (backgroundSprite = loadSprite("/s9", false, 1, true)).setPaletteCount(4);
            backgroundSprite.setPalette(teamPalette(0), 0, null);
        }
    }

    protected final void keyReleased(int keyCode) {
        // releasedKeys collects every release. releasedHeldKeys only collects keys whose press was
        // recorded in keysHeld.
        int mask = keyToMask(keyCode);
        if ((keysHeld & mask) != 0) {
            releasedHeldKeys |= mask;
        }
        releasedKeys |= mask;
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        // Since keysHeld stays set until resetKeys, repeated presses of the same key add nothing
        // to keysPressed in between.
        if ((keysHeld & mask) == 0) {
            keysPressed |= mask;
            keysHeld |= mask;
        }
    }

    /**
     * Called on every screen stack change, so input from one screen never carries over to the
     * next.
     */
    static void resetKeys() {
        keysPressed = 0;
        keysHeld = 0;
        releasedKeys = 0;
        releasedHeldKeys = 0;
    }

    // Maps a key code (game action or digit key) to its bit in the key masks.
    private static int keyToMask(int keyCode) {
        // Math.abs makes a negative code give the same bit as its positive value. KEY_NUM0 to
        // KEY_NUM9 map to the doubling bits 1 to 512, KEY_POUND and KEY_STAR to 1024 and 2048, and
        // 1 to 7 to the higher bits. Any other code gives 0, which sets no bit.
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
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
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
            screenGraphics.setColor(131, 131, 131);
            fillTriangle(screenGraphics, lowerRightX, lowerRightY, upperRightX, upperRightY, topX, topY);
            fillTriangle(screenGraphics, lowerRightX, lowerRightY, topX, topY, upperLeftX, upperLeftY);
            fillTriangle(screenGraphics, lowerRightX, lowerRightY, upperLeftX, upperLeftY, lowerLeftX, lowerLeftY);
        }
        screenGraphics.setColor(color);
        screenGraphics.drawLine(lowerRightX, lowerRightY, upperRightX, upperRightY);
        screenGraphics.drawLine(upperRightX, upperRightY, topX, topY);
        screenGraphics.drawLine(topX, topY, upperLeftX, upperLeftY);
        screenGraphics.drawLine(upperLeftX, upperLeftY, lowerLeftX, lowerLeftY);
        screenGraphics.drawLine(lowerLeftX, lowerLeftY, lowerRightX, lowerRightY);
    }

    // Draws a framed panel from corner, edge and side tiles of the frame sprite.
    private static void drawPanel(int unusedX, int y, int unusedWidth, int height, int unusedStyle) {
        // The panel spans x 34 to 174 whatever arguments are given, and the right side tiles sit
        // at 173.
        int topCornerWidth = backdropSprite.getRight(69);
        int topCornerHeight = backdropSprite.getBottom(69);
        int bottomCornerWidth = backdropSprite.getRight(74);
        int bottomCornerHeight = backdropSprite.getBottom(74);
        backdropSprite.getBottom(72);
        backdropSprite.getRight(73);
        backdropSprite.paintSequence(screenGraphics, 69, 34, y, 0);
        backdropSprite.paintSequence(screenGraphics, 70, 174 - topCornerWidth, y, 0);
        backdropSprite.paintSequence(screenGraphics, 74, 34, y + height - bottomCornerHeight, 0);
        backdropSprite.paintSequence(screenGraphics, 75, 174 - bottomCornerWidth, y + height - bottomCornerHeight, 0);
        int topRemaining = 140 - (topCornerWidth << 1);
        int topTileWidth = backdropSprite.getRight(71);
        int topX = topCornerWidth + 34;
        int topY = y;
        // Tiles are laid from the left. Once the remainder is no more than one tile, a last tile
        // is drawn flush against the right corner and may overlap. Example: a corner 8 wide and a
        // tile 20 wide give tiles at 42, 62, 82, 102, 122 and 142, then a final one at 146.
        while (topRemaining > 0) {
            backdropSprite.paintSequence(screenGraphics, 71, topX, topY, 0);
            if ((topRemaining -= topTileWidth) <= topTileWidth) {
                backdropSprite.paintSequence(screenGraphics, 71, 174 - topTileWidth - topCornerWidth, topY, 0);
                break;
            }
            topX += topTileWidth;
        }
        int sideRemaining = height - topCornerHeight - bottomCornerHeight;
        int sideTileHeight = backdropSprite.getBottom(72);
        int sideY = y + topCornerHeight;
        // The vertical edges use the same rule, with a last tile placed just above the bottom
        // corners.
        while (sideRemaining > 0) {
            backdropSprite.paintSequence(screenGraphics, 72, 34, sideY, 0);
            backdropSprite.paintSequence(screenGraphics, 72, 173, sideY, 0);
            if ((sideRemaining -= sideTileHeight) <= sideTileHeight) {
                int lastY = y + height - sideTileHeight - bottomCornerHeight;
                backdropSprite.paintSequence(screenGraphics, 72, 34, lastY, 0);
                backdropSprite.paintSequence(screenGraphics, 72, 173, lastY, 0);
                break;
            }
            sideY += sideTileHeight;
        }
        int bottomRemaining = 140 - (bottomCornerWidth << 1);
        int bottomTileWidth = backdropSprite.getRight(73);
        int bottomX = bottomCornerWidth + 34;
        // The bottom edge row is drawn at the panel's last pixel row.
        int bottomY = y + height - 1;
        while (bottomRemaining > 0) {
            backdropSprite.paintSequence(screenGraphics, 73, bottomX, bottomY, 0);
            if ((bottomRemaining -= bottomTileWidth) <= bottomTileWidth) {
                backdropSprite.paintSequence(screenGraphics, 73, 174 - bottomTileWidth - bottomCornerWidth, bottomY, 0);
                return;
            }
            bottomX += bottomTileWidth;
        }
    }

    private static void drawRows(int unusedA, int y, int unusedB, int unusedC, int unusedD, int rowCount, int color) {
        for (int i = 0; i < rowCount; i++) {
            // The rows are 9 pixels high on an 11-pixel pitch, from x 36 with width 136.
            fillRect(screenGraphics, color, 36, y + i * 11, 136, 9);
        }
    }

    // Draws the text centred on a full-width bar; y == -1 centres the bar vertically.
    private static void drawBanner(String message, int y, int unusedA, int unusedB, int unusedC) {
        FrameSource font;
        (font = smallFont).wrapText(message, 198);
        // The height is 12 plus the wrapped lines times the line pitch. Example: 2 lines at 10
        // pixels give 32. With y -1 this becomes (208 - 32) >> 1 = 88, because the subtraction
        // binds before the shift.
        int height = 12 + FrameSource.lineCount * (font.spacing + font.getHeight());
        if (y == -1) {
            y = 208 - height >> 1;
        }
        fillRect(screenGraphics, 7615260, 0, y, 208, height);
        font.drawWrappedLines(screenGraphics, message, 104, y + (height >> 1), 3, 208, false);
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
            String raw = readText(group, i);
            String replacement = "\"";
            String pattern = "#$";
            int start = 0;
            StringBuffer buffer = new StringBuffer();
            int found;
            String result;
            // Every "#$" becomes a double quote; for example, say #$hi#$ becomes say "hi".
            if ((found = raw.indexOf(pattern)) < 0) {
                result = raw;
            } else {
                for (; found >= 0; found = raw.indexOf(pattern, start)) {
                    buffer.append(raw.substring(start, found));
                    buffer.append(replacement);
                    start = found + pattern.length();
                }
                buffer.append(raw.substring(start));
                result = buffer.toString();
            }
            target[i] = result;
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

/*
 * Holds the game's shared static state on a Canvas, and runs the in-match overlays, floating
 * popups, pause and leave handling, kit palettes, ambient effects and career bookkeeping.
 * GameScreen.tick is the clock for the overlays and popups. startOverlay or showBallSpeed records a
 * start tick, updateOverlays advances the speed readout and fades each tick, and drawOverlays then
 * paints whatever is still shown. Career methods share the fixture, ranking and stat fields, so a
 * round must be confirmed through confirmOpponent before fillSlots sees the new opponent. Name
 * entry keeps the typed text in nameBuffer until confirmName copies it to playerName.
 */
	/**
	 * Retrieves a localized string from the per-group string tables.
	 *
	 * @param group The index of the text group (string category).
	 * @param stringIndex The index of the specific string within that category.
	 * @return The requested string, or null if the string table or the category is missing.
	 */
	static String resolveString(int group, int stringIndex) {
		// Check if the string table is properly initialized and the category exists
		if (texts == null || texts[group] == null) {
			return null;
		}
		
		return texts[group][stringIndex];
	}

	/**
	 * Gathers the inclusive range first..last from one category. For example, first 3 and last 5
	 * give a three-element array with strings 3, 4 and 5, each null if the category is missing.
	 */
	private static String[] resolveStrings(int group, int first, int last) {
		int count;
		String[] strings = new String[count = last - first + 1];
		for (int i = 0; i < count; i++) {
			strings[i] = resolveString(group, i + first);
		}
		return strings;
	}

	/**
	 * Prepends zeros until the text reaches width; text already at that width or longer comes back
	 * unchanged. For example, 7 with width 3 gives "007".
	 */
	public static String zeroPad(int value, int width) {
		String text = Integer.toString(value);
		int missing = width - text.length();
		for (int i = 0; i < missing; i++) {
			text = new StringBuffer().append("0").append(text).toString();
		}
		return text;
	}

	// Formats a number with a comma every three digits.
	public static String formatThousands(int value) {
		int magnitude;
		// Digits come from the magnitude so that the sign is written once, ahead of the grouping.
		String digits = Integer.toString(magnitude = value < 0 ? -value : value);
		StringBuffer buffer = new StringBuffer();
		if (value < 0) {
			buffer.append('-');
		}
		for (int i = 0; i < digits.length(); i++) {
			buffer.append(digits.charAt(i));
			// A comma follows digit i when the digits still left, counted from i, number one more
			// than a multiple of three. For 1234567 (seven digits), commas land after i=0 and i=3,
			// giving "1,234,567".
			if ((digits.length() - i) % 3 == 1 && i != digits.length() - 1) {
				buffer.append(',');
			}
		}
		return buffer.toString();
	}

	/**
	 * Mode 0 starts the ball-speed readout and mode 1 starts the scoreboard, each for 10 ticks;
	 * any other mode does nothing.
	 */
	static void startOverlay(int mode, int param) {
		switch (mode) {
		case 0:
			showBallSpeed(10);
			return;
		case 1: {
			int duration = 10;
			scoreStartTick = GameScreen.tick;
			scoreShown = true;
			scoreFade = -1;
			scoreDuration = duration;
			break;
		}
		default:
			break;
		}
	}

	static void updateOverlays() {
		// The speed readout is not advanced while GameScreen.phase is 1 (the intro), so it stays
		// frozen until that changes.
		if (GameScreen.phase != 1) {
			updateSpeedDisplay();
		}
		if (scoreShown) {
			int end = scoreStartTick + scoreDuration;
			// The fade is computed only once the end tick has passed, so the board vanishes 20
			// ticks after it. For example, start 100 and duration 10 give end 110, and at tick 130
			// the fade reaches 0.
			if (GameScreen.tick > end && (scoreFade = 100 - (GameScreen.tick - end) * 5) <= 0) {
				scoreShown = false;
			}
		}
	}

	static void drawOverlays() {
		if (speedShown) {
			drawSpeed(GameScreen.currentServer.rightHanded && GameScreen.currentServer.control == 0);
		}
		if (scoreShown) {
			String nameA;
			String nameB;
			// In doubles (doublesMatch) both rows use fixed labels, each made of string 14 of category 0
			// followed by string 12 or 11.
			if (GameScreen.doublesMatch) {
				String prefix = new StringBuffer().append(resolveString(0, 14)).append(" ").toString();
				nameA = new StringBuffer().append(prefix).append(resolveString(0, 12)).toString();
				nameB = new StringBuffer().append(prefix).append(resolveString(0, 11)).toString();
			} else {
				nameA = GameScreen.playerA.displayName();
				nameB = GameScreen.playerB.displayName();
			}
			int[] setsA = new int[GameScreen.bestOfSets];
			int[] setsB = new int[GameScreen.bestOfSets];
			// Copies each player's per-round score into the parallel arrays the scoreboard rows
			// draw.
			for (int i = 0; i < GameScreen.bestOfSets; i++) {
				if (GameScreen.setGames[i][0] != 0 || GameScreen.setGames[i][1] != 0) {
					setsA[i] = GameScreen.setGames[i][0];
					setsB[i] = GameScreen.setGames[i][1];
				}
			}
			// Each level spans 26 bytes, with one pair of current games per round. For example,
			// level 1 round 2 reads bytes 30 and 31.
			byte pointsA = GameScreen.gamePoints[(GameScreen.setIndex << 1) * 13 + (GameScreen.gameIndex << 1)];
			byte pointsB = GameScreen.gamePoints[(GameScreen.setIndex << 1) * 13 + (GameScreen.gameIndex << 1) + 1];
			String pointTextA;
			String pointTextB;
			if (!GameScreen.isTiebreak()) {
				pointTextA = GameScreen.scoreLabels[3];
				pointTextB = GameScreen.scoreLabels[3];
				// Counts below 4 show their own digit string. Otherwise the leader shows string 57
				// of category 2 and the other shows entry 3; on a tie both keep entry 3.
				if (pointsA < 4 && pointsB < 4) {
					pointTextA = GameScreen.scoreLabels[pointsA];
					pointTextB = GameScreen.scoreLabels[pointsB];
				} else {
					String advantage = resolveString(2, 57);
					if (pointsA > pointsB) {
						pointTextA = advantage;
						pointTextB = GameScreen.scoreLabels[3];
					} else if (pointsA < pointsB) {
						pointTextA = GameScreen.scoreLabels[3];
						pointTextB = advantage;
					}
				}
			} else {
				// At the maximum level the raw counts are shown as numbers.
				pointTextA = Integer.toString(pointsA);
				pointTextB = Integer.toString(pointsB);
			}
			// The server's nearSide flag marks its team's row (playerA's team is the near side); the
			// rows sit at y 2 and y 14.
			drawScoreboard(nameA, setsA, pointTextA, GameScreen.currentServer.nearSide, 2);
			drawScoreboard(nameB, setsB, pointTextB, !GameScreen.currentServer.nearSide, 14);
		}
	}
	
	/**
	 * Draws one scoreboard row: an 11-pixel-high black name box 90 wide at x 2, then one 10-wide
	 * cell per round with a 1-pixel gap from x 93, then an 18-wide white cell with the stage
	 * string in module 1. With three rounds, the cells start at 93, 104 and 115 and the stage cell
	 * at 126. The font module is set back to 0 afterwards so later text is unaffected.
	 */
	private static void drawScoreboard(String name, int[] setScores, String stageString, boolean marked,
			int row) {
		int white = 16777215;
		int black = 0;
		activeLayer.selectPalette(0);
		fillRect(screenGraphics, 0, 2, row, 90, 11);
		if (marked) {
			GameScreen.spriteSheet.drawSequence(62, 7, row + 5, 0);
		}
		if (name == null) {
			name = "-";
		}
		activeLayer.drawText(screenGraphics, name.toUpperCase(), 12, row + 5, 6);
		int x = 92;
		for (int i = 0; i < setScores.length; i++) {
			x++;
			fillRect(screenGraphics, 0, x, row, 10, 11);
			activeLayer.drawText(screenGraphics, String.valueOf(setScores[i]), x + 5, row + 5, 3);
			x += 10;
		}
		x++;
		fillRect(screenGraphics, white, x, row, 18, 11);
		activeLayer.selectPalette(1);
		activeLayer.drawText(screenGraphics, stageString, x + 9, row + 5, 3);
		activeLayer.selectPalette(0);
	}
	
	// Returns the decimal digit of the measured speed at the given position, counted from 1 for the units.
	private static int digitAt(int index) {
		int remaining = measuredSpeed;
		int digit = 0;
		
		for (int i = 0; i < index; i++) {
			digit = remaining % 10;
			remaining /= 10;
		}
		return digit;
	}
	
	// Rolls the displayed speed digit by digit, units first, until it reaches the measured value.
	static void updateSpeedDisplay() {
		if (!speedShown) {
			return;
		}
		if (speedRolling) {
			// Stage 1 only sets up, then stages 2, 3 and 4 settle the units, tens and hundreds in
			// turn; the digits not yet settled are random on every tick.
			switch (rollStage) {
			case 1:
				rollStage = 2;
				rollDelay = 1;
				rollDigits[2] = 0;
				break;
			case 2:
				rollTicks++;
				// Each digit climbs by 2 every rollDelay ticks, which is every tick since
				// rollDelay is 1.
				displayedSpeed = randomRange(0, 9) * 100 + randomRange(0, 9) * 10 + rollDigits[2];
				if (rollTicks == rollDelay) {
					rollTicks = 0;
					// Once the digit reaches or passes its target, it is snapped to the exact
					// value. For a target of 7, the sequence runs 0, 2, 4, 6, 8, then becomes 7.
					if (rollDigits[2] >= digitAt(1)) {
						rollStage = 3;
						rollDigits[1] = 0;
						rollTicks = 0;
						rollDigits[2] = digitAt(1);
						break;
					}
					rollDigits[2] += 2;
				}
				break;
			case 3: {
				rollTicks++;
				displayedSpeed = randomRange(0, 9) * 100 + rollDigits[1] * 10 + rollDigits[2];
				if (rollTicks == rollDelay) {
					rollTicks = 0;
					if (rollDigits[1] >= digitAt(2)) {
						rollStage = 4;
						rollDigits[0] = 0;
						rollTicks = 0;
						rollDigits[1] = digitAt(2);
						break;
					}
					rollDigits[1] += 2;
				}
				break;
			}
			case 4:
				rollTicks++;
				displayedSpeed = rollDigits[0] * 100 + rollDigits[1] * 10 + rollDigits[2];
				if (rollTicks == rollDelay) {
					rollTicks = 0;
					if (rollDigits[0] >= digitAt(3)) {
						speedRolling = false;
						rollTicks = 0;
						rollDigits[0] = digitAt(3);
						displayedSpeed = rollDigits[0] * 100 + rollDigits[1] * 10 + rollDigits[2];
						break;
					}
					rollDigits[0] += 2;
				}
				break;
			default:
				break;
			}
		}
		// The fade timer runs even while digits are still rolling, so a short duration can hide
		// the readout before it settles.
		int end = speedStartTick + subPage;
		if (GameScreen.tick > end && (speedFade = 100 - (GameScreen.tick - end) * 5) <= 0) {
			speedShown = false;
		}
	}
	
	/**
	 * The panel is anchored so its right edge sits at x 198 and its bottom at y 193, or it moves
	 * to x 10 when atLeft is true. The value is followed by the unit label chosen by settings[4].
	 */
	static void drawSpeed(boolean atLeft) {
		int value = displayedSpeed;
		if (!speedShown) {
			return;
		}
		int width = backdropSprite.getRight(2);
		int labelHeight = backdropSprite.getBottom(2);
		int valueHeight = backdropSprite.getBottom(3);
		int x = 198 - width;
		int y = 193 - (labelHeight + valueHeight);
		if (atLeft) {
			x = 10;
		}
		backdropSprite.paintSequence(screenGraphics, 2, x, y, 0);
		backdropSprite.paintSequence(screenGraphics, 3, x, y, 0);
		activeLayer.selectPalette(0);
		activeLayer.drawText(screenGraphics, resolveString(0, 78).toUpperCase(), x + width / 2, y + labelHeight / 2, 3);
		activeLayer.selectPalette(1);
		String unit = optionOrder[4][settings[4]];
		activeLayer.drawText(screenGraphics, new StringBuffer().append(value).append("").append(unit).toString(), x + width / 2,
				y + labelHeight + valueHeight / 2 - 4, 3);
		activeLayer.selectPalette(0);
	}

	static void showBallSpeed(int duration) {
		speedStartTick = GameScreen.tick;
		speedShown = true;
		speedFade = -1;
		subPage = duration;
		int length;
		if ((length = ActorBase.magnitude(GameScreen.ballActor.velX, GameScreen.ballActor.velY,
				GameScreen.ballActor.velZ, 12)) <= 55555) {
			length = length * 3 / 2;
		}
		// Unit option 0 shows miles per hour, otherwise kilometres per hour
		int speed = settings[4] == 0 ? length * 36 / 10000 * 1000 / 1609 : length * 36 / 10000;
		int bonusMax = settings[4] == 0 ? 154 : 249;
		int bonusMin = settings[4] == 0 ? 149 : 240;
		int cap = settings[4] == 0 ? 145 : 234;
		// A perfect serve by player A playing the custom character (altServe) after the bonus unlock
		// skips the cap and draws a value starting at 149 mph or 240 km/h. Every other speed is
		// capped at 145 mph or 234 km/h.
		if (GameScreen.currentServer == GameScreen.playerA && introShown && GameScreen.playerA.altServe
				&& GameScreen.playerA.perfectServe) {
			speed = bonusMin + randomRange(0, bonusMax - bonusMin);
		} else if (speed > cap) {
			speed = cap;
		}
		// Rolling restarts from stage 1 with all digits at zero, so the readout always counts up
		// from 0.
		measuredSpeed = speed;
		displayedSpeed = 0;
		speedRolling = true;
		rollStage = 1;
		rollDigits[0] = 0;
		rollDigits[1] = 0;
		rollDigits[2] = 0;
	}
	
	/**
	 * Returns true when no popup was drawn this tick.
	 */
	static boolean drawPopups() {
		int now = GameScreen.tick;
		boolean none = true;
		for (int i = 0; i < 8; i++) {
			int start = popupData[i][3];
			int duration = popupData[i][2];
			if (popupTexts[i] != null) {
				// A popup whose start lies ahead, because of its delay, is neither drawn nor freed
				// until its start tick arrives.
				if (now - start < duration && now - start >= 0) {
					int x = popupData[i][0] - GameScreen.cameraX;
					int y = popupData[i][1] - GameScreen.cameraY;
					popupFonts[i].measureText(popupTexts[i]);
					// Keep a new popup inside the screen
					if (now - start <= 1) {
						x = Math.min(Math.max(FrameSource.textWidth / 2, x), 208 - FrameSource.textWidth / 2);
						popupData[i][0] = x + GameScreen.cameraX;
						y = Math.min(Math.max(FrameSource.textHeight, y), 208);
						popupData[i][1] = y + GameScreen.cameraY;
					}
					popupFonts[i].selectPalette(popupData[i][4]);
					popupFonts[i].drawText(screenGraphics, popupTexts[i], x - FrameSource.textWidth / 2,
							y - FrameSource.textHeight, 0);
					// Lowering the stored y makes the popup rise one pixel per drawn tick.
					popupData[i][1]--;
					none = false;
				} else if (now - start >= 0) {
					popupTexts[i] = null;
					popupFonts[i] = null;
				}
			}
		}
		return none;
	}
	
	/**
	 * Uses the first empty or expired slot of the eight. If every slot is busy, the popup is
	 * dropped without notice.
	 */
	static void addPopup(String text, FrameSource font, int module, int x, int y, int duration, int delay) {
		int slot = -1;
		for (int i = 0; i < 8; i++) {
			int bornTime = popupData[i][3];
			int showTime = popupData[i][2];
			int currTime = frameCount;
			if (popupTexts[i] == null || currTime - bornTime > showTime) {
				slot = i;
				break;
			}
		}
		if (slot < 0) {
			return;
		}
		popupTexts[slot] = text;
		popupFonts[slot] = font;
		popupData[slot][0] = x;
		popupData[slot][1] = y;
		popupData[slot][2] = duration;
		// The start tick is offset by delay, so drawPopups holds the popup back for that many
		// ticks.
		popupData[slot][3] = GameScreen.tick + delay;
		popupData[slot][4] = module;
	}

	/**
	 * Pausing is allowed in state 40 only while the left soft key (leftSoftKey) is 31 with no overlay, the right soft key (rightSoftKey) not 8, and
	 * either phase 5 (rally) or phase 2 (serve setup) with no message box (messageBoxText). In state 44 it is allowed only when no
	 * career event is pending.
	 */
	static boolean canPause() {
		if (stateStack[stackTop] == 40) {
			if ((GameScreen.phase == 2 && GameScreen.messageBoxText == null || GameScreen.phase == 5)
					&& GameScreen.leftSoftKey == 31 && wipeSteps == 0 && GameScreen.rightSoftKey != 8) {
				return true;
			}
			return false;
		}
		if (stateStack[stackTop] == 44) {
			if (GameScreen2.pendingEvent == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	static void leaveMatch(int mode) {
		leaveMode = mode;
		switch (mode) {
		case 0:
			// The return state is picked before switching to state 42: 25 from state 44, 28 for a
			// custom player, and 20 otherwise. The match is backed up in the last two cases.
			if (canPause()) {
				suspendSound();
				loadStep = 0;
				resetKeys();
				if (stateStack[stackTop] == 44) {
					openPausePage(25);
				} else if (specialMode) {
					openPausePage(28);
					backupMatch();
				} else {
					openPausePage(20);
					backupMatch();
				}
				// The sound row's arrows were released with the menu resources on loading.
				initIcons();
				pushScreen(42);
				return;
			}
			break;
		case 1:
			// Blacks out the screen and copies player A's five attributes into sliderValues
			// before moving to state 42 with 100 pending. Without player A, nothing further
			// happens.
			fillRect(screenGraphics, 0, 0, 0, 208, 208);
			resetKeys();
			if (GameScreen.playerA != null) {
				sliderValues[0] = (byte) GameScreen.playerA.power;
				sliderValues[1] = (byte) GameScreen.playerA.shotSpeed;
				sliderValues[2] = (byte) GameScreen.playerA.servePower;
				sliderValues[3] = (byte) GameScreen.playerA.runSpeed;
				sliderValues[4] = (byte) GameScreen.playerA.accuracy;
				initIcons();
				openPausePage(100);
				pushScreen(42);
			}
			break;
		default:
			break;
		}
	}

	private static int[] buildPalette(int[] palette, byte[] colors) {
		return buildPalette(palette, colors, colorSlots);
	}

	/**
	 * Arrays shorter than 34 entries are replaced by a 34-entry copy; longer ones are edited in
	 * place, so callers passing their own array see the changes. Entries 0, 1, 32 and 33 are
	 * fixed, and each of the seven enabled parts copies its chosen colour's palette into its
	 * paletteRanges offset and length.
	 */
	private static int[] buildPalette(int[] palette, byte[] colors, int[] parts) {
		int[] result = palette;
		if (palette == null || result.length < 34) {
			result = new int[34];
			if (palette != null) {
				System.arraycopy(palette, 0, result, 0, palette.length);
			}
		}
		result[0] = 16711935;
		result[1] = -16777216;
		result[32] = -3178696;
		result[33] = -5547502;
		for (int i = 0; i < 7; i++) {
			if (containsValue(i, parts)) {
				int offset = paletteRanges[i][0];
				int length = paletteRanges[i][1];
				System.arraycopy(bars[i].getPalette(colors[i]), 0, result, offset, length);
			}
		}
		return result;
	}

	static int[] teamPalette(int team) {
		int[] palette = new int[34];
		// Team 11 with a custom player takes its colours from colorChoices; any other team copies
		// the sheetSprite palette for that team.
		if (team == 11 && specialMode) {
			buildPalette(palette, colorChoices);
		} else {
			int[] source;
			System.arraycopy(source = sheetSprite.getPalette(team), 0, palette, 0, source.length);
		}
		int opponentFlag;
		int useAlternate;
		// Both flags are 0 or 1, so the bitwise and is 1 only when tournamentIndex is 2 and gameType
		// is 6 or 7. In that case the alternate colours are layered over the palette.
		if ((useAlternate = (opponentFlag = tournamentIndex == 2 ? 1 : 0) & (gameType != 6 && gameType != 7 ? 0 : 1)) != 0) {
			buildPalette(palette, altColors, summaryColorSlots);
		}
		return palette;
	}

	private static void unlockBonus() {
		// The notice is shown only on the first unlock.
		if (!introShown) {
			introShown = true;
			showNotice(true, 14);
		}
	}

	static boolean shouldStartFlash() {
		// Flashes and particles start only from level 1 on, and only when they are not already
		// running.
		if (GameScreen.setIndex >= 1 && !raining && randomRange(0, 6) < 1) {
			return true;
		}
		return false;
	}

	static boolean shouldStartParticles() {
		if (GameScreen.setIndex >= 1 && !particlesActive && randomRange(0, 10) < 1) {
			return true;
		}
		return false;
	}

	static void initParticles() {
		for (int i = 0; i < 16; i++) {
			// Each coordinate is a random percentage of the 208-pixel screen; for example, 50 maps
			// to 104.
			dropX[i] = randomRange(0, 100) * 208 / 100;
			dropY[i] = randomRange(0, 100) * 208 / 100;
			splashX[i] = randomRange(0, 100) * 208 / 100;
			splashY[i] = randomRange(0, 100) * 208 / 100;
			dropKinds[i] = (byte) randomRange(0, 6);
		}
		particlesActive = true;
	}

	private static void advanceRound() {
		// After the last fixture row, the round wraps to 0, the season count rises and results are
		// cleared before the next opponent column is picked.
		if (++currentPage > pageItems.length - 1) {
			currentPage = 0;
			seasonCount++;
			clearResults();
		}
		selectedItem = findDefaultItem();
	}

	private static void clearResults() {
		for (int i = 0; i < results.length; i++) {
			results[i] = 0;
		}
	}

	private static boolean hasResult(int index) {
		// Returns true only for indices 1 to length-1 whose entry is 1.
		if (index > 0 && index < results.length) {
			if (results[index] == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	static int passThrough(int value) {
		return value;
	}

	static void clampEnergy(int value) {
		// Limits the stored energy to the range 0 to 100.
		if (energy < 0) {
			energy = 0;
			return;
		}
		if (energy > 100) {
			energy = 100;
		}
	}

	static int rankFromPoints(int points) {
		int rank;
		// Every 10 points above 20 improve the rank by one, and the rank never goes below 1. For
		// example, 20 points give rank 200, 520 give 150, and 2010 or more give 1.
		if ((rank = 200 - (points - 20) / 10) < 1) {
			rank = 1;
		}
		return rank;
	}

	/**
	 * Gives the smallest point total that rankFromPoints maps to the rank: rank 150 gives 520.
	 * Ranks of zero or less count as rank 1.
	 */
	private static int pointsForRank(int rank) {
		if (rank <= 0) {
			rank = 1;
		}
		return 20 + (200 - rank) * 10;
	}

	static void applyTraining(int exercise, int level) {
		// Stats are saved to displayedStats first, so the before and after values can be compared.
		for (int i = 0; i < 5; i++) {
			displayedStats[i] = targetStats[i];
		}
		// Each exercise adds the same gain from statThresholds to one or two stats; an unknown
		// exercise changes nothing.
		short gain = statThresholds[level];
		switch (exercise) {
		case 0:
			targetStats[2] += gain;
			targetStats[4] += gain;
			return;
		case 1:
			targetStats[3] += gain;
			targetStats[1] += gain;
			return;
		case 2:
			targetStats[0] += gain;
			return;
		case 3:
			targetStats[3] += gain;
			return;
		case 4:
			targetStats[0] += gain;
			targetStats[4] += gain;
			break;
		default:
			break;
		}
	}

	private static void confirmOpponent(boolean confirmed) {
		if (confirmed) {
			// The opponent comes from the current fixture row at the chosen column. Its stats,
			// style and match are set up only on confirmation, but exitTournament runs either
			// way.
			tournamentIndex = pageItems[currentPage][selectedItem];
			setupOpponentStats();
			startTournament(tournamentTable[tournamentIndex * 11 + 3]);
			fillSlots(slotCount(roundsInStage()), playerCharacter, -1);
		}
		exitTournament(confirmed);
	}

	// A better ranked player faces a harder opponent, capped at difficulty 2.
	private static void setupOpponentStats() {
		int rank = rankFromPoints(currentScore);
		int difficulty = earnedPoints;
		if (rank < 10) {
			difficulty += 2;
		} else if (rank < 50) {
			difficulty++;
		}
		// finalMatch uses the difficulty before capping, so it needs base plus rank bonus above 2
		// and the last match of the run. For example, base 1 at rank 5 gives 3, which sets
		// finalMatch and stores 2.
		finalMatch = difficulty > 2 && roundsCleared == totalRounds - 1;
		if (difficulty > 2) {
			difficulty = 2;
		}
		partyState[1] = difficulty;
		// Copies team bytes 1, 2 and 0 into partyState 2, 3 and 4.
		partyState[2] = tournamentTable[tournamentIndex * 11 + 1];
		partyState[3] = tournamentTable[tournamentIndex * 11 + 2];
		partyState[4] = tournamentTable[tournamentIndex * 11];
		partyState[0] = itemTable[tournamentIndex * 10 + 9];
	}

	/**
	 * Restores the starting career: 20 ranking points, full energy, zeroed stats and skill points,
	 * an empty name, seven zero colours and no saved data.
	 */
	static void resetCareer() {
		classId = 0;
		currentPage = 0;
		seasonCount = 0;
		selectedItem = 0;
		currentScore = 20;
		for (int i = 0; i < 5; i++) {
			targetStats[i] = 0;
			displayedStats[i] = 0;
		}
		energy = 100;
		for (int i = 0; i < 5; i++) {
			statSummary[i] = 0;
			GameScreen2.levelsReached[i] = 0;
			GameScreen2.bestScores[i] = 0;
		}
		playerName = "";
		colorChoices = new byte[7];
		optionSelections = null;
		clearResults();
	}

	private static void drawNameEntry() {
		// The left command is 2 by default and 21 while editing non-empty text. The right command
		// appears when not editing, or once the trimmed name has at least three characters.
		int leftCommand = 2;
		int rightCommand = -1;
		if (editingName) {
			if (nameBuffer.length() != 0) {
				leftCommand = 21;
				// A name needs at least three characters
				if (nameBuffer.trim().length() >= 3) {
					rightCommand = 1;
				}
			}
		} else {
			rightCommand = 1;
		}
		// The command bar is redrawn in full only when flagged, then the flag is cleared.
		if (screenDirty) {
			drawDialog(resolveString(1, 311), leftCommand, rightCommand);
			screenDirty = false;
		}
		uiSprite.paintSequence(screenGraphics, 22, 0, 115, 0);
		mainFont.drawText(screenGraphics, resolveString(1, 219), 10, 105, 20);
		int length;
		// While editing with fewer than six characters, the cursor sits in the next 13-pixel cell
		// and alternates between two sprites on each frame.
		if (editingName && (length = playerName.length()) < 6) {
			uiSprite.paintSequence(screenGraphics, 44, 70 + length * 13, 122, 0);
			uiSprite.paintSequence(screenGraphics, frameCount % 2 == 0 ? 21 : 20, 70 + length * 13 - 2, 120, 0);
		}
		if (nameBuffer != null) {
			// Each character is drawn separately, centred 6 pixels into its own 13-pixel cell,
			// starting at x 70.
			for (int i = 0; i < nameBuffer.length(); i++) {
				mainFont.drawText(screenGraphics, new StringBuffer().append("").append(nameBuffer.charAt(i)).toString(),
						70 + i * 13 + 6, 123, 17);
			}
		}
		// The clip limits the repaint to the bottom 8-pixel strip, where the commands and the hint
		// are drawn on every frame.
		screenGraphics.setClip(0, 185, 208, 8);
		drawDialog(resolveString(1, 311), leftCommand, rightCommand);
		fillRect(screenGraphics, 9313799, 0, 185, 208, 8);
		drawLabelCell(activeLayer, editingName ? resolveString(1, 219) : resolveString(1, 305), 208, 186, 0, 4);
	}

	private static void confirmName() {
		// The confirmed text becomes the name, and the editor is then reloaded from it with its
		// key state cleared.
		playerName = nameBuffer;
		resetNameEditor();
	}

	private static void resetNameEditor() {
		commitDelay = 0;
		// A last key of -1 means no multi-tap key is in progress, so the next press starts a new
		// character.
		keyGroup = -1;
		charIndex = 0;
		nameBuffer = playerName;
	}

/*
 * Runs the game's tournament flow, end-of-event progress screen, scrolling credits, keypad drawing
 * and menu stack, all as static state on a Canvas that draws through the shared graphics field. A
 * tournament begins with startTournament, and fillSlots then seats the player and opponents in
 * slotTeams and slotNames. Each recordMatchResult simulates the other pairings of the current
 * round, stores the player's scores in bracket and starts a fresh bracket whenever a stage is
 * cleared. drawBracket reads bracket, playerSlot and roundsCleared to render and animate the tree.
 * closeEventWithPrompt settles reward and experience, and drawProgressScreen shows them. The menus
 * keep their history in three parallel stack arrays indexed by menuDepth.
 */
    /**
     * Draws two panels. The upper one shows the reward, an experience bar and the level out of
     * 200; the lower one shows each of the five stats with its level out of 5 and a progress bar.
     * The second soft key is shown only when the reward is zero and no stat differs from
     * displayedStats.
     */
    private static void drawProgressScreen() {
        int xpBarFrames = backdropSprite.getAnimLength(9);
        int statBarFrames = backdropSprite.getAnimLength(8);
        int unchanged = 1;
        if (meterDelta != 0) {
            unchanged = 0;
        }
        int titleHeight = backdropSprite.getBottom(69);
        int barHeight = backdropSprite.getBottom(12);
        int unusedCount = 0;
        Object unusedRef = null;
        fillRect(screenGraphics, 0, 0, 0, 208, 208);
        drawDialog(resolveString(0, 80), -1, -1);
        int level;
        // The bar frame is experience's position between pointsForRank(level) and
        // pointsForRank(level - 1), scaled to the last frame. For example, with 11 frames,
        // experience 30 past the first threshold and a 60 gap between the thresholds, the frame is
        // 10 * 30 / 60 = 5. The bar is skipped at level 1.
        int currentThreshold = pointsForRank(level = rankFromPoints(meterValue));
        int previousThreshold = pointsForRank(level - 1);
        drawPanel(34, 50, 140, 43, -1);
        activeLayer.drawText(screenGraphics, playerName, 104, 50 + (titleHeight >> 1), 3);
        drawRows(36, titleHeight + 50 + 2, 136, 9, 2, 3, 7615260);
        int y = titleHeight + 50 + 2 + 4;
        String rewardText = new StringBuffer().append(resolveString(0, 82)).append(" ").append(meterDelta).toString();
        activeLayer.drawText(screenGraphics, rewardText, 43, y, 6);
        y += 11;
        int unusedOffset = 0;
        if (level > 1) {
            int frame = (xpBarFrames - 1) * (meterValue - currentThreshold) / (previousThreshold - currentThreshold);
            backdropSprite.drawAnim(screenGraphics, 9, frame, 43, y - (barHeight >> 1));
        }
        y += 11;
        String levelText = new StringBuffer().append(resolveString(0, 83)).append(": ").append(level).append("/").append(200).toString();
        activeLayer.drawText(screenGraphics, levelText, 43, y, 6);
        drawPanel(34, 95, 140, 65, -1);
        activeLayer.drawText(screenGraphics, playerName, 104, 50 + (titleHeight >> 1), 3);
        drawRows(36, titleHeight + 95 + 2, 136, 9, 2, 5, 7615260);
        int statY = titleHeight + 95 + 1 + 4;
        short lowerBound = 0;
        short upperBound = 0;
        int unusedIndex = 0;
        for (int stat = 0; stat < 5; stat++) {
            if (displayedStats[stat] != targetStats[stat]) {
                unchanged = 0;
            }
            int levelOfStat;
            // A stat at level 5 draws no bar, so its bounds are not needed. Below 5, the level
            // must be at least 1 for index levelOfStat - 1 to exist. For example, a value of 37
            // between thresholds 30 and 50 with 9 frames gives frame 8 * 7 / 20 = 2.
            if ((levelOfStat = statLevelFor(displayedStats[stat])) != 5) {
                lowerBound = statThresholds[levelOfStat - 1];
                upperBound = statThresholds[levelOfStat];
            }
            StringBuffer buffer = new StringBuffer(labels[stat]).append(" ").append(resolveString(0, 84)).append(" ").append(levelOfStat)
                    .append("/5");
            activeLayer.drawText(screenGraphics, buffer.toString(), 43, statY, 6);
            if (levelOfStat != 5) {
                int frame = (statBarFrames - 1) * (displayedStats[stat] - lowerBound) / (upperBound - lowerBound);
                backdropSprite.drawAnim(screenGraphics, 8, frame, 108, statY - (barHeight >> 1));
            }
            statY += 11;
        }
        drawBand(-1, unchanged != 0 ? 3 : -1, true);
    }

    /**
     * Ends the event without the confirmation detour; see closeEventWithPrompt.
     */
    static void closeEvent(boolean keepSession) {
        closeEventWithPrompt(keepSession, false);
    }

    /**
     * The reward is recomputed only when the pageItems cell at currentPage and selectedItem is
     * below 23; otherwise the earlier value stands. Experience is then added before
     * refreshProgress reads it. The session is cleared unless keepSession is set, the progress
     * screen 26 is opened directly or through openScreenChecked, and records 4 and 5 are saved last.
     */
    private static void closeEventWithPrompt(boolean keepSession, boolean checked) {
        if (pageItems[currentPage][selectedItem] < 23) {
            meterDelta = computeReward();
        }
        addExperience(earnedPoints);
        refreshProgress();
        if (!keepSession) {
            clearSession();
            playSound(0, false);
        }
        if (checked) {
            openScreenChecked(26);
        } else {
            setRootScreen(26);
        }
        resetRecord(4);
        resetRecord(5);
    }

    /**
     * A loss (matchOutcome -1) uses column 7 plus roundsCleared, a win uses column 10, and no
     * result gives 0. For example, tournamentIndex 1 and a loss after 2 won rounds read
     * tournamentTable[11 + 9] and return ten times that byte.
     */
    private static int computeReward() {
        int column = 7;
        if (matchOutcome == -1) {
            column = 7 + roundsCleared;
        } else if (matchOutcome == 1) {
            column += 3;
        } else {
            column = -1;
        }
        if (column != -1) {
            return 10 * tournamentTable[tournamentIndex * 11 + column];
        }
        return 0;
    }

    static void fillColorRect(int color, int x, int y, int width, int height) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    // Goes through screen 61 first unless already confirmed; the target is kept until then.
    private static void openScreenChecked(int screen) {
        if (!speedShown) {
            returnState = screen;
            setRootScreen(61);
            return;
        }
        setRootScreen(screen);
    }

    /**
     * Draws count name boxes at x 20, one per slot, and moves selectionCursor beside the player's
     * box. In doubles, the two slots of a pair sit 1 pixel apart and pairs are 5 pixels apart; in
     * singles every gap is 5.
     */
    private static void drawTeamList(int left, int y, int width, int count) {
        int boxWidth = uiSprite.getRight(20);
        int boxHeight = uiSprite.getBottom(20);
        activeLayer.selectPalette(0);
        int rowY = y;
        for (int slot = 0; slot < count + 0; slot++) {
            String name = getLabel(slotTeams[slot], slotNames[slot][0], slotNames[slot][1]);
            uiSprite.paintSequence(screenGraphics, 20, 20, rowY, 0);
            if (name != null) {
                activeLayer.drawText(screenGraphics, name.toUpperCase(), 20 + (boxWidth >> 1), rowY + (boxHeight >> 1), 3);
            }
            if (slot == playerSlot) {
                int cursorY = rowY;
                // The cursor's y offset depends on whether the player is the odd or even member of
                // the pairing and, in doubles, on which half of a pair-of-pairs it is in. This
                // keeps the cursor at the edge facing the opponent.
                if (!isDoubles()) {
                    if (playerSlot % 2 == 1) {
                        cursorY += 12 + boxHeight / 2;
                    } else {
                        cursorY += boxHeight / 2;
                    }
                } else if (playerSlot / 2 % 2 == 1) {
                    if (playerSlot % 2 == 1) {
                        cursorY += 12;
                    } else {
                        cursorY += boxHeight + 12;
                    }
                } else if (playerSlot % 2 == 1) {
                    cursorY--;
                } else {
                    cursorY += boxHeight;
                }
                leftArrow.advance(boxWidth + 20, cursorY);
            }
            if (isDoubles() && slot % 2 != 1) {
                rowY += boxHeight + 1;
            } else {
                rowY += boxHeight + 5;
            }
        }
        activeLayer.selectPalette(0);
    }

    /**
     * Reports true once any entry of the round is nonzero, meaning the round's results have
     * already been decided.
     */
    private static boolean hasResults(int round) {
        for (int entry = 0; entry < bracket[round].length; entry++) {
            if (bracket[round][entry] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroes every score and the per-tournament counters but leaves slot assignments untouched.
     */
    private static void resetBracket() {
        for (int round = 0; round < bracket.length; round++) {
            for (int entry = 0; entry < bracket[round].length; entry++) {
                bracket[round][entry] = 0;
            }
        }
        roundsCleared = 0;
        bracketReady = false;
        matchOutcome = 0;
        earnedPoints = 0;
    }

    /**
     * Must be called once per finished player match. The first call for a round decides all
     * pairings, including the player's; the player's real scores then overwrite both entries of
     * its own pairing.
     */
    static void recordMatchResult(int playerScore, int opponentScore) {
        int round;
        if (!hasResults(round = currentRound())) {
            // Other matches of this round are decided at random, weighted by team strength.
            for (int entry = 0; entry < bracket[round].length; entry += 2) {
                int unusedFirst = 0;
                int unusedSecond = 0;
                // winnerAt returns the first-round position now in this entry. In doubles each
                // position is a pair, so shifting left gives the pair's first slot, and the
                // partner is added below.
                int firstSlot = winnerAt(round, entry);
                int secondSlot = winnerAt(round, entry + 1);
                if (isDoubles()) {
                    firstSlot <<= 1;
                    secondSlot <<= 1;
                }
                int firstStrength = 0 + teamStrength(slotTeams[firstSlot], slotNames[firstSlot][0] != -1);
                int secondStrength = 0 + teamStrength(slotTeams[secondSlot], slotNames[secondSlot][0] != -1);
                if (isDoubles()) {
                    firstStrength += teamStrength(slotTeams[firstSlot + 1], slotNames[firstSlot + 1][0] != -1);
                    secondStrength += teamStrength(slotTeams[secondSlot + 1], slotNames[secondSlot + 1][0] != -1);
                }
                // The side holding the larger share of the combined strength wins more often. For
                // example, strengths 60 and 40 give the first side about 60 of every 100 draws.
                // The winner's entry is set to 2 and the loser's stays 0.
                if (randomRange(0, firstStrength + secondStrength) < firstStrength) {
                    bracket[round][entry] = 2;
                } else {
                    bracket[round][entry + 1] = 2;
                }
            }
        }
        int slot = slotInRound(round);
        bracket[round][slot] = (byte) playerScore;
        bracket[round][partnerSlot(slot)] = (byte) opponentScore;
        if (playerScore > opponentScore) {
            matchOutcome = 1;
            roundsCleared++;
            // After a win, if roundsCleared has wrapped back to the stage's first round and the
            // tournament is not over, a new stage starts. For example, in singles with 6 rounds,
            // the third win gives roundsCleared 3, roundsInStage 3 and currentRound() 0. The player (and
            // partner) is then saved, the bracket is cleared, the player is reseated at a random
            // slot and the rest is refilled.
            int nextRound = currentRound();
            int firstRound = 3 - roundsInStage();
            if (roundsCleared < totalRounds && nextRound == firstRound) {
                saveEntry(playerEntry, playerSlot);
                if (isDoubles()) {
                    saveEntry(partnerEntry, partnerSlot(playerSlot));
                }
                clearSlots();
                playerSlot = randomRange(0, slotCount(roundsInStage()) - 1);
                restoreEntry(playerEntry, playerSlot);
                if (isDoubles()) {
                    restoreEntry(partnerEntry, partnerSlot(playerSlot));
                }
                stagesCleared++;
                fillSlots(slotCount(roundsInStage()), -1, -1);
                if (specialMode) {
                    setupOpponentStats();
                }
            }
        } else {
            matchOutcome = -1;
        }
        // Career play adds scores and match statistics to statSummary and points to earnedPoints,
        // then saves career records. Other modes save records 6 and 7 instead.
        if (specialMode) {
            statSummary[2] += playerScore;
            statSummary[3] += opponentScore;
            statSummary[4] += GameScreen.statCounts[2][0] + GameScreen.statCounts[6][0];
            statSummary[5] += GameScreen.statCounts[9][0];
            earnedPoints += GameScreen.points;
            transferRecord(true, 3);
            transferRecord(true, 4);
            resetRecord(5);
            return;
        }
        transferRecord(true, 6);
        resetRecord(7);
    }

    /**
     * Setting playerSlot to -1 makes the next fillSlots call choose a fresh seat. Clearing
     * teamUsed lets every team appear again.
     */
    static void startTournament(int rounds) {
        totalRounds = rounds;
        roundsCleared = 0;
        stagesCleared = 0;
        playerSlot = -1;
        roundsPerStage = isDoubles() ? 2 : 3;
        for (int team = 0; team < teamUsed.length; team++) {
            teamUsed[team] = 0;
        }
        clearSlots();
    }

    // Draws one round of the bracket and recurses into the next round to the right.
    private static void drawBracket(int x, int y, int width, int height, byte[][] rounds, int round, int baseColor, int highlightColor) {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int right = x + width;
        int lastEntry = rounds[round].length - 1;
        int rowHeight;
        // For example, round 0 with 8 entries and height 140 gives lastEntry 7, rowHeight 20 and
        // halfRow 10. Entries are drawn 20 pixels apart, and each pair joins at its vertical
        // midpoint.
        int halfRow = (rowHeight = height / lastEntry) + 1 >> 1;
        int unusedD = 0;
        int unusedE = 0;
        for (int entry = 0; entry <= lastEntry; entry += 2) {
            int topColor = baseColor;
            int bottomColor = baseColor;
            if (rounds[round][entry] > rounds[round][entry + 1]) {
                topColor = highlightColor;
            } else if (rounds[round][entry] < rounds[round][entry + 1]) {
                bottomColor = highlightColor;
            }
            int topY = y + entry * height / lastEntry;
            int bottomY = y + (entry + 1) * height / lastEntry;
            int midY = topY + bottomY >> 1;
            screenGraphics.setColor(topColor);
            screenGraphics.drawLine(x, topY, right, topY);
            screenGraphics.drawLine(right, topY, right, midY);
            screenGraphics.setColor(bottomColor);
            screenGraphics.drawLine(x, bottomY, right, bottomY);
            screenGraphics.drawLine(right, bottomY, right, midY);
            int current = currentRound();
            int playerIndex = slotInRound(round);
            if (round == current - 1 && (entry == playerIndex && topColor == highlightColor || entry + 1 == playerIndex && bottomColor == highlightColor)) {
                int markX = x + width;
                int markY = midY;
                highlightPos[0] = markX;
                highlightPos[1] = markY;
            }
            // This animates the player's current pairing. Both horizontal lines grow one pixel per
            // bracketAnimStep until they reach the width, then the vertical lines rise toward the
            // midpoint by up to halfRow, at which point bracketReady is set.
            if (round == current && (entry == playerIndex || entry + 1 == playerIndex)) {
                screenGraphics.setColor(highlightColor);
                if (bracketAnimStep < width) {
                    screenGraphics.drawLine(x, bottomY, x + bracketAnimStep, bottomY);
                    screenGraphics.drawLine(x, topY, x + bracketAnimStep, topY);
                } else {
                    int rise;
                    if ((rise = bracketAnimStep - width) >= halfRow) {
                        rise = halfRow;
                    }
                    screenGraphics.drawLine(x, bottomY, right, bottomY);
                    screenGraphics.drawLine(right, bottomY, right, bottomY - rise);
                    screenGraphics.drawLine(x, topY, right, topY);
                    screenGraphics.drawLine(right, topY, right, topY + rise);
                    if (rise == halfRow) {
                        bracketReady = true;
                    }
                }
            }
        }
        if (lastEntry == 1) {
            screenGraphics.setColor(baseColor);
            int centerY = y + (height >> 1);
            screenGraphics.drawLine(right, centerY, right + width, centerY);
        } else {
            // The next round starts at the right edge. It is shifted down by half a row and shrunk
            // by one row, so its lines land on this round's midpoints: 140 and 7 give y + 10 and
            // height 120, so the next lines are 40 apart. The recursion always reads the bracket
            // field and stops at the 2-entry round, which draws the final stub.
            drawBracket(right, y + height * 1 / (lastEntry << 1), width, height * (lastEntry - 1) / lastEntry, bracket, round + 1, baseColor, highlightColor);
        }
        // This runs once per drawn level, so a full redraw advances the animation by the number of
        // levels shown.
        bracketAnimStep++;
    }

    /**
     * Shifts playerSlot right by the number of rounds since the stage's first round, plus one more
     * in doubles because positions there are pairs. For example, singles slot 5 at one round past
     * the start gives 5 >> 1 = 2.
     */
    static int slotInRound(int round) {
        return playerSlot >> round - (3 - roundsInStage()) + (isDoubles() ? 1 : 0);
    }

    /**
     * Walks back toward the stage's first round, at each level taking the child with the higher
     * score; a tie keeps the even child. The result is the first-round position that reached this
     * entry.
     */
    private static int winnerAt(int round, int index) {
        if (round == 3 - roundsInStage()) {
            return index;
        }
        int child = index << 1;
        if (bracket[round - 1][child] < bracket[round - 1][child + 1]) {
            child++;
        }
        return winnerAt(round - 1, child);
    }

    /**
     * A stage uses the last roundsInStage of the three bracket arrays. A 2-round stage therefore
     * starts at round 1 (4 entries), and the offset within the stage is roundsCleared modulo
     * roundsPerStage.
     */
    static int currentRound() {
        return 3 - roundsInStage() + roundsCleared % roundsPerStage;
    }

    /**
     * Full stages use roundsPerStage, and the last partial stage gets the remainder. For example,
     * with 5 total rounds and 3 per stage, roundsCleared 0 to 2 give 3 and roundsCleared 3 gives 5 % 3 =
     * 2.
     */
    private static int roundsInStage() {
        if (roundsCleared / roundsPerStage < totalRounds / roundsPerStage) {
            return roundsPerStage;
        }
        return totalRounds % roundsPerStage;
    }

    /**
     * Gives 2 to the power of rounds, doubled in doubles. Both 3 singles rounds and 2 doubles
     * rounds give 8 slots.
     */
    private static int slotCount(int rounds) {
        return 1 << rounds + (isDoubles() ? 1 : 0);
    }

    private static void saveEntry(int[] entry, int slot) {
        entry[0] = slotTeams[slot];
        entry[1] = slotNames[slot][0];
        entry[2] = slotNames[slot][1];
    }

    /**
     * Values are narrowed to byte, matching the slot arrays.
     */
    private static void restoreEntry(int[] entry, int slot) {
        slotTeams[slot] = (byte) entry[0];
        slotNames[slot][0] = (byte) entry[1];
        slotNames[slot][1] = (byte) entry[2];
    }

    /**
     * Allocates new zeroed 8-, 4- and 2-entry rounds and marks every slot empty with -1. teamUsed
     * is left as is.
     */
    private static void clearSlots() {
        (bracket = new byte[3][])[0] = new byte[8];
        bracket[1] = new byte[4];
        bracket[2] = new byte[2];
        for (int slot = 0; slot < slotTeams.length; slot++) {
            slotTeams[slot] = -1;
            slotNames[slot][0] = -1;
            slotNames[slot][1] = -1;
        }
    }

    /**
     * Only the non-career save clears partyState[0]; both paths then open screen 57.
     */
    private static void exitTournament(boolean save) {
        if (save) {
            if (specialMode) {
                transferRecord(true, 3);
                transferRecord(true, 4);
                resetRecord(5);
            } else {
                partyState[0] = 0;
                transferRecord(true, 6);
                resetRecord(7);
            }
        }
        setRootScreen(57);
    }

    // Places the player and fills the empty slots with unused teams or generated names.
    private static void fillSlots(int count, int team, int unusedArg) {
        if (playerSlot == -1) {
            playerSlot = randomRange(0, count - 1);
            if (team == -1) {
                team = randomRange(0, 9);
            }
            slotTeams[playerSlot] = team;
            teamUsed[team] = 1;
            if (isDoubles()) {
                int partnerTeam;
                do {
                    partnerTeam = randomRange(0, 9);
                } while (teamUsed[partnerTeam] != 0);
                slotTeams[partnerSlot(playerSlot)] = partnerTeam;
                teamUsed[partnerTeam] = 1;
            }
        }
        int stages = totalRounds / roundsPerStage;
        for (int slot = 0; slot < count; slot++) {
            if (slotTeams[slot] == -1) {
                int freeCount = 0;
                for (int candidate = 0; candidate < 10; candidate++) {
                    if (teamUsed[candidate] == 0) {
                        freeCount++;
                    }
                }
                int picked;
                // Chooses uniformly among the teams still unused by counting to the choice-th free
                // id; picked is -1 when none remain.
                pick: {
                    if (freeCount != 0) {
                        int choice = randomRange(0, freeCount - 1);
                        int seen = 0;
                        for (int candidate = 0; candidate < 10; candidate++) {
                            if (teamUsed[candidate] == 0) {
                                if (seen == choice) {
                                    picked = candidate;
                                    break pick;
                                }
                                seen++;
                            }
                        }
                    }
                    picked = -1;
                }
                int slotTeam = picked;
                // A free real team is kept with a chance that grows with stagesCleared. For
                // example, with 2 stages and none cleared, only a roll of 1 out of 1 to 2 keeps
                // it. Otherwise the slot gets a generated name on a team that is not marked used.
                if (picked != -1 && randomRange(1, stages) <= stagesCleared + 1) {
                    teamUsed[slotTeam] = 1;
                } else {
                    if (slotTeam == -1) {
                        slotTeam = randomRange(0, 9);
                    }
                    int unusedA = 0;
                    int unusedB = 0;
                    int firstIndex;
                    int lastIndex;
                    int existing;
                    // Redraws until no slot already has the same first and last name pair. The
                    // slot being filled still holds -1, so it never matches itself.
                    do {
                        firstIndex = randomRange(0, classNames.length - 1);
                        lastIndex = randomRange(0, cachedLabels.length - 1);
                        for (existing = 0; existing < slotNames.length && (slotNames[existing][0] != firstIndex || slotNames[existing][1] != lastIndex); existing++) {}
                    } while (existing != slotNames.length);
                    slotNames[slot][0] = (byte) firstIndex;
                    slotNames[slot][1] = (byte) lastIndex;
                }
                slotTeams[slot] = slotTeam;
            }
        }
    }

    /**
     * Team 11 is fixed at 100. Other teams sum base and bonus over the five stats, and generated
     * opponents get 66 percent of that: a total of 150 becomes 99.
     */
    private static int teamStrength(int team, boolean generated) {
        int total = 0;
        if (team == 11) {
            return 100;
        }
        for (int stat = 0; stat < 5; stat++) {
            total = total + baseScores[team][stat] + characterSkills[team][stat];
        }
        if (generated) {
            total = total * 66 / 100;
        }
        return total;
    }

    /**
     * Flips the lowest bit, pairing 4 with 5 and 5 with 4.
     */
    static int partnerSlot(int slot) {
        if ((slot & 1) == 0) {
            return slot + 1;
        }
        return slot - 1;
    }

    /**
     * True only in mode 6 or career play, when one more win would reach totalRounds.
     */
    static boolean isFinalRound() {
        if (gameType != 6 && !specialMode || roundsCleared != totalRounds - 1) {
            return false;
        }
        return true;
    }

    /**
     * Lays nine keys on a 3 by 3 grid around the centre. Style 0 draws sprite frames 22 to 29 for
     * the eight outer keys; keys 4 and up skip the centre cell, so key 4 lands at row 1, column 2.
     * The pressed frame is drawn in style 1. Other styles draw filled circles. Labels 1 to 9 go at
     * the plain grid cells, and 5 is drawn only when showFive is set.
     */
    static void drawKeypad(int centerX, int centerY, int style, int pressedKey, int topOffset, int middleOffset, int bottomOffset, boolean showFive) {
        FrameSource font = style == 2 ? activeLayer : mainFont;
        int spacing = style == 2 ? 12 : 20;
        int radius = style == 2 ? 5 : 7;
        int[] columns = {centerX - spacing, centerX, centerX + spacing};
        int[] rows = {centerY - spacing + 2 + topOffset, centerY + middleOffset, centerY + spacing - 2 + bottomOffset};
        screenGraphics.setColor(16755989);
        for (int key = 0; key < 9; key++) {
            if (style == 0) {
                if (key < 8) {
                    if (pressedKey != -1 && key + 22 == pressedKey) {
                        iconSheet.selectPalette(1);
                    }
                    iconSheet.drawAnim(screenGraphics, key + 22, 0, columns[(key >= 4 ? key + 1 : key) % 3], rows[(key >= 4 ? key + 1 : key) / 3]);
                    iconSheet.selectPalette(0);
                }
            } else {
                screenGraphics.fillArc(columns[key % 3] - radius, rows[key / 3] - radius, radius << 1, radius << 1, 0, 360);
            }
            if (key + 1 != 5 || showFive) {
                font.drawText(screenGraphics, String.valueOf(key + 1), columns[key % 3], rows[key / 3], 3);
            }
        }
    }

    /**
     * One key set leaves to screen 6 and drops the lines so they are rebuilt next time. Another
     * raises the scroll speed to at most 8, and a third lowers it to at least 1.
     */
    private static void updateCredits() {
        if ((keysPressed & 0x20000) != 0) {
            setRootScreen(6);
            creditsState = 0;
            creditsLines = null;
            setClip(screenGraphics, 0, 0, 208, 208);
            return;
        }
        if ((keysPressed & 0x8100) != 0) {
            if (++creditsSpeed > 8) {
                creditsSpeed = 8;
            }
        } else if ((keysPressed & 0x4004) != 0 && --creditsSpeed < 1) {
            creditsSpeed = 1;
        }
        if (creditsState == 0) {
            if (creditsLines == null) {
                String remaining;
                int length = (remaining = texts[1][234].toUpperCase()).length();
                int breaks = 0;
                for (int pos = 0; pos < length; pos++) {
                    if (remaining.charAt(pos) == '\n') {
                        breaks++;
                    }
                }
                creditsLines = new String[breaks + 1];
                for (int line = 0; line < creditsLines.length; line++) {
                    try {
                        // The final line has no newline, so indexOf returns -1 and substring
                        // throws. The handler stores the remaining text as the last line.
                        int lineEnd = remaining.indexOf("\n");
                        creditsLines[line] = remaining.substring(0, lineEnd);
                        remaining = remaining.substring(lineEnd + 1);
                    } catch (Exception e) {
                        creditsLines[breaks] = remaining;
                    }
                    if (line == 2 && creditsExtra != null) {
                        creditsLines[line] = new StringBuffer().append(creditsLines[line]).append(creditsExtra.toUpperCase()).toString();
                    }
                }
            }
            // The scroll starts at minus the 137-pixel window height, so the text enters from
            // below the clip area at y 41. State 0 becomes 2 through the increment at the end.
            creditsScroll = -137;
            creditsState = 1;
            creditsFirstLine = 0;
            if (creditsLineHeight < activeLayer.getLineHeight() + 5) {
                creditsLineHeight = activeLayer.getLineHeight() + 5;
            }
        } else {
            setClip(screenGraphics, 0, 0, 208, 208);
            drawDialog(texts[1][13], 2, -1);
            screenGraphics.setClip(0, 41, 208, 137);
            activeLayer.selectPalette(1);
            // Twenty lines are drawn from creditsFirstLine, so the text must have at least 20
            // lines.
            for (int line = creditsFirstLine; line < creditsFirstLine + 20; line++) {
                activeLayer.drawText(screenGraphics, creditsLines[line], 104, 41 + creditsLineHeight * line - creditsScroll, 17);
            }
            creditsScroll += creditsSpeed;
            if (137 + creditsScroll > creditsLineHeight * 20) {
                // For example, with line height 16 and scroll 250, 387 exceeds 320, so the first
                // line becomes 387 / 16 - 20 = 4, capped so the last 20 lines stay in range. Once
                // the scroll passes the full text height, state 0 restarts the loop using the
                // lines already built.
                if ((creditsFirstLine = (137 + creditsScroll) / creditsLineHeight - 20) >= creditsLines.length - 20) {
                    creditsFirstLine = creditsLines.length - 20;
                }
                if (creditsScroll >= creditsLineHeight * creditsLines.length) {
                    creditsState = 0;
                    creditsFirstLine = 0;
                    return;
                }
            }
        }
        creditsState++;
    }

    /**
     * When the stack is full, the new menu opens without saving the current one, so going back
     * skips it.
     */
    private static void pushMenu(int menu) {
        resetKeys();
        screenDirty = true;
        if (menuDepth < menuStackCursor.length - 1) {
            menuStackIds[menuDepth] = menuId;
            menuStackCursor[menuDepth] = cursor;
            menuStackOffset[menuDepth] = scrollOffset;
            menuDepth++;
        }
        openMenu(menu);
    }

    /**
     * Scroll and selection are restored after openMenu runs, so the saved values are the ones left
     * in place. At depth 0 nothing is popped, but the animation counters still reset.
     */
    private static void popMenu() {
        screenDirty = true;
        resetKeys();
        if (menuDepth > 0) {
            menuDepth--;
            menuId = menuStackIds[menuDepth];
            openMenu(menuStackIds[menuDepth]);
            cursor = menuStackCursor[menuDepth];
            scrollOffset = menuStackOffset[menuDepth];
        }
        clearArray(-1, characterPicks);
        blinkRow = 0;
        helpPageIndex = 0;
    }

    private static void resetMenu() {
        cursor = 0;
        scrollOffset = 0;
        menuItems = null;
        menuId = -1;
        menuDepth = 0;
    }

    /**
     * Always shows menu 1 and empties the history by resetting menuDepth, whatever was stacked.
     */
    private static void openRootMenu(int requestedMenu) {
        resetKeys();
        openMenu(1);
        menuDepth = 0;
    }

/*
 * Runs a menu system on a Canvas. Static tables map each menu id to an array of text ids; openMenu
 * installs one as the current list, paintMenu draws it, and updateMenu reads the shared key
 * bitmask to move the selection and carry out actions. openMenu and updateMenu write the shared
 * state (menuId, menuItems, cursor, scrollOffset, needsRedraw, pressCountdown) and
 * paintMenu reads it, so an update must run before the paint that shows it. All drawing goes
 * through screenGraphics and the FrameSource fonts and sprites, which must be set before any
 * paint. Menus 1 and 2 repaint their whole body only while needsRedraw is set; on other frames
 * they repaint only small clipped areas.
 */
/**
 * Holds only static state and static methods, so every menu shares one selection, one scroll
 * position and one set of redraw flags.
 */
    // Returns the text ids of the items shown in the given menu.
    private static int[] getMenuItems(int menu) {
        int[] items = null;
        // Some menus share a table: 7 and 10, 4 and 22, 23 and 50. Menus 26, 27 and any id not
        // listed get null, so code must not read menuItems for them.
        switch (menu) {
            case 0:
                items = slotTeams;
                break;
            case 1:
                // Menu 1 has a separate item list for touch devices. The hint logic in paintMenu
                // also changes on touch.
                if (Device.isTouch) {
                    items = menu1TouchItems;
                    break;
                }
                items = menu1Items;
                break;
            case 2:
                items = menu2Items;
                break;
            case 3:
                items = menu3Items;
                break;
            case 4:
                items = menu4Items;
                break;
            case 5:
                items = menu5Items;
                break;
            case 6:
                items = menu6Items;
                break;
            case 7:
                items = menu7Items;
                break;
            case 10:
                items = menu7Items;
                break;
            case 11:
                items = menu11Items;
                break;
            case 12:
                items = menu12Items;
                break;
            case 13:
                items = menu13Items;
                break;
            case 14:
                items = menu14Items;
                break;
            case 15:
                items = menu15Items;
                break;
            case 16:
                items = menu16Items;
                break;
            case 17:
                items = menu17Items;
                break;
            case 18:
                items = menu18Items;
                break;
            case 19:
                items = menu19Items;
                break;
            case 20:
                items = menu20Items;
                break;
            case 21:
                items = menu21Items;
                break;
            case 22:
                items = menu4Items;
                break;
            case 23:
                items = menu23Items;
                break;
            case 24:
                items = menu24Items;
                break;
            case 25:
                items = menu25Items;
                break;
            case 26:
                // Menus 26 and 27 draw through drawStageInfo and drawSummaryPanel and handle input through
                // updateTextScreen, so they need no item list.
                items = null;
                break;
            case 27:
                items = null;
                break;
            case 28:
                items = menu28Items;
                break;
            case 29:
                items = menu29Items;
                break;
            case 30:
                items = menu30Items;
                break;
            case 31:
                items = menu31Items;
                break;
            case 32:
                items = menu32Items;
                break;
            case 34:
                items = menu34Items;
                break;
            case 35:
                items = menu35Items;
                break;
            case 40:
                items = menu40Items;
                break;
            case 50:
                items = menu23Items;
                break;
            case 60:
                items = menu60Items;
                break;
            case 100:
                items = menu100Items;
                break;
            default:
                break;
        }
        return items;
    }

    /**
     * Starts every menu at its first item with no scroll. Anything that needs a full repaint must
     * set needsRedraw itself.
     */
    private static void openMenu(int newMenuId) {
        cursor = 0;
        scrollOffset = 0;
        menuId = newMenuId;
        menuItems = getMenuItems(newMenuId);
        // Only menu 1 uses the press countdown, so only opening it puts the countdown back to
        // idle.
        if (newMenuId == 1) {
            pressCountdown = -1;
        }
    }

    /**
     * Draws the current menu from menuId and menuItems. Some branches draw only what changed since
     * the last frame, so repeated calls are expected.
     */
    private static void paintMenu() {
        switch (menuId) {
            case 1:
            case 50:
                {
                    Graphics graphics = screenGraphics;
                    // Menu 50 shares this case. It shows only a message whose text id is its first
                    // item, in text table 0, and break skips the rest of the menu 1 drawing.
                    if (menuId == 50) {
                        String message = resolveString(0, menuItems[0]);
                        drawDialog(null, 6, 5);
                        drawBanner(message, -1, -1, -1, -1);
                        break;
                    }
                    // The panel, title and six rows are drawn only after a change. The blink
                    // marker, arrows and hint bar below are redrawn every frame inside small clip
                    // rectangles.
                    if (screenDirty) {
                        drawDialog(null, -1, 3);
                        frameSprite.paintSequence(screenGraphics, 5, 0, 0, 0);
                        frameSprite.paintSequence(screenGraphics, 6, 0, 0, 0);
                        mainFont.selectPalette(0);
                        mainFont.drawTextBlock(screenGraphics, resolveString(0, 75).toUpperCase(), 69, 6, 0);
                        screenGraphics.setClip(0, 0, 208, 208);
                        // Exactly six rows are drawn, starting at scrollOffset and spaced 15
                        // pixels apart, so row 2 sits at y 91. menuItems must hold at least
                        // scrollOffset plus 6 entries.
                        for (int row = 0; row < 6; row++) {
                            int y = 61 + row * 15;
                            smallFont.getFittedWidth(resolveString(1, menuItems[row + scrollOffset]));
                            if (cursor == row + scrollOffset) {
                                // While a press is running, the frame drawn is getAnimLength(11)
                                // minus pressCountdown minus 1, so the drawn frame follows
                                // pressCountdown.
                                if (pressCountdown >= 0) {
                                    frameSprite.drawAnim(screenGraphics, 11,
                                            frameSprite.getAnimLength(11) - pressCountdown - 1, 61, y);
                                    textFont.selectPalette(1);
                                } else {
                                    frameSprite.paintSequence(screenGraphics, 3, 61, y, 0);
                                    textFont.selectPalette(2);
                                }
                                textFont.selectPalette(2);
                                // Item 247 is drawn in smallFont module 5 instead of textFont.
                                // Module 1 is restored afterwards so later text is not affected.
                                if (menuItems[row + scrollOffset] == 247) {
                                    smallFont.selectPalette(5);
                                    smallFont.drawText(graphics, resolveString(1, menuItems[row + scrollOffset]), 197, y + 4, 24);
                                    smallFont.selectPalette(1);
                                } else {
                                    textFont.drawText(graphics, resolveString(1, menuItems[row + scrollOffset]), 197, y + 4, 24);
                                }
                            } else {
                                if (menuItems[row + scrollOffset] == 247) {
                                    frameSprite.drawAnim(screenGraphics, 11, 0, 69, y);
                                } else {
                                    frameSprite.paintSequence(screenGraphics, 2, 69, y, 0);
                                }
                                textFont.selectPalette(1);
                                if (menuItems[row + scrollOffset] == 247) {
                                    smallFont.selectPalette(5);
                                    smallFont.drawText(graphics, resolveString(1, menuItems[row + scrollOffset]), 197, y + 4, 24);
                                    smallFont.selectPalette(1);
                                } else {
                                    textFont.drawText(graphics, resolveString(1, menuItems[row + scrollOffset]), 197, y + 4, 24);
                                }
                            }
                            // item 247 gets a blinking marker, remember where it is
                            if (menuItems[row + scrollOffset] == 247) {
                                blinkRow = row;
                                blinkX = 56;
                                blinkY = y + 3;
                            }
                        }
                        screenDirty = false;
                    }
                    // blinkRow is only valid after a full repaint has seen item 247 on screen. The
                    // check against the current scroll stops the marker from being drawn over
                    // another item.
                    if (cursorBlink && menuItems[blinkRow + scrollOffset] == 247) {
                        // The clip limits the background redraw to the marker's small area. The
                        // marker shows when frameCount % 7 is 0 to 4 and is hidden at 5 and 6,
                        // so it blinks on a seven-frame cycle.
                        screenGraphics.setClip(blinkX - 4 - 12, blinkY, 18, 7);
                        drawDialog(null, -1, 3);
                        if (frameCount % 7 < 5) {
                            frameSprite.paintSequence(screenGraphics, 82, blinkX - 4, blinkY, 0);
                        }
                    }
                    // The scroll arrows are redrawn every frame in their own clip strips so their
                    // animation runs without a full repaint.
                    menuSprite.selectPalette(0);
                    screenGraphics.setClip(117, 50, 14, 7);
                    drawDialog(null, -1, 3);
                    leftArrow.advance(117, 50);
                    screenGraphics.setClip(117, 156, 14, 7);
                    drawDialog(null, -1, 3);
                    rightArrow.advance(117, 156);
                    // Clears the bottom hint bar before new hint text is drawn over it.
                    screenGraphics.setClip(0, 185, 208, 8);
                    drawDialog(null, -1, 3);
                    fillColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
                    // The hint id depends on the selection. Index 0 gives 253 and index 1 gives
                    // 252 (the two are swapped). Index 2 gives 254. From index 3 on, non-touch
                    // devices add one more, so index 3 gives 256 on non-touch and 255 on touch.
                    int hintShift = 0;
                    if (cursor >= 3 && !Device.isTouch) {
                        hintShift = 1;
                    }
                    int hintId = 252 + cursor + hintShift;
                    if (cursor == 0) {
                        hintId = hintShift + 253;
                    } else if (cursor == 1) {
                        hintId = hintShift + 252;
                    }
                    drawLabelCell(mainFont, resolveString(1, hintId), 208, 186, 0, 4);
                    return;
                }
            case 2:
                {
                    // Rows start at y 71 and are 17 pixels apart. Without a full repaint, only the
                    // selected row is redrawn.
                    if (screenDirty) {
                        drawDialog(null, 2, -1);
                        frameSprite.paintSequence(screenGraphics, 5, 0, 0, 0);
                        mainFont.drawTextBlock(screenGraphics, resolveString(0, 75).toUpperCase(), 69, 6, 0);
                    }
                    int y = 71;
                    for (int row = 0; row < menuItems.length; row++) {
                        if (screenDirty || cursor == row) {
                            // A row has no value set when it lies beyond optionLabels. The value
                            // box is hidden when findLockedOption returns an index of 0 or more
                            // for that row.
                            drawMenuRow(menuItems[row], row < menuValues.length ? menuValues[row] : null, 15, y, 191, 0,
                                    settings[row], cursor == row, findLockedOption(null, row) >= 0);
                        }
                        y += 17;
                    }
                    screenDirty = false;
                    fillColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
                    drawLabelCell(mainFont, resolveString(1, 257), 208, 186, 0, 4);
                    return;
                }
            case 4:
                // The help-style screen shows title text 73 and caption 95. Input for it goes
                // through updateTextScreen.
                drawDialog(resolveString(0, 73), 2, 3);
                drawOptionList(-1, 95, 0);
                return;
            case 5:
            case 6:
                {
                    // Menu 5 uses title 16 and menu 6 uses title 23. Every row is drawn with no
                    // values and no box, so the rows act as plain buttons.
                    drawDialog(resolveString(1, menuId == 5 ? 16 : 23), 2, 3);
                    int y = 71;
                    for (int row = 0; row < menuItems.length; row++) {
                        boolean selected = cursor == row;
                        drawMenuRow(menuItems[row], null, 15, y, 191, -1, -1, selected, true);
                        y += 17;
                    }
                    fillColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
                    return;
                }
            case 11:
            case 60:
                {
                    // Menu 60 is the overwrite confirmation. It shows the message from its first
                    // item with 91 as the second argument, then skips the slot panel.
                    if (menuId == 60) {
                        String message = resolveString(0, menuItems[0]);
                        drawDialog(null, 6, 5);
                        drawBanner(message, 91, -1, -1, -1);
                        break;
                    }
                    // Slot 6 serves the action with text id 6. Every other action uses slot 3,
                    // which also decides which records the confirmation deletes in updateMenu.
                    int slot = gameType == 6 ? 6 : 3;
                    if (screenDirty) {
                        String title;
                        int leftKey;
                        int rightKey;
                        // Both rows use the same title and left key. On the second row the right
                        // key is dropped (-1) when there is no save to continue.
                        if (cursor == 0) {
                            title = resolveString(1, 223);
                            leftKey = 2;
                            rightKey = 3;
                        } else {
                            title = resolveString(1, 223);
                            leftKey = 2;
                            rightKey = resumeAvailable ? 3 : -1;
                        }
                        drawDialog(title, leftKey, rightKey);
                        fillColorRect(screenGraphics, 13187863, 22, 105, 164, 50);
                        // The first row explains starting anew, with text 224 for slot 3 and 225
                        // for slot 6. The second row shows a summary of the save, or text 37 when
                        // there is none.
                        if (cursor == 0) {
                            String text = slot == 3 ? resolveString(1, 224) : resolveString(1, 225);
                            advanceScene(2);
                            mainFont.selectPalette(0);
                            mainFont.drawWrapped(screenGraphics, text, 104, 114, 17, 158);
                            advanceScene(1);
                        } else {
                            FrameSource font = smallFont;
                            if (resumeAvailable) {
                                if (slot == 3) {
                                    drawIcon(primaryAnim, 26, 107);
                                    font.selectPalette(1);
                                    font.drawText(screenGraphics, playerName, 66, 113, 20);
                                    font.selectPalette(0);
                                    screenGraphics.setColor(10003877);
                                    screenGraphics.drawLine(64, 121, 121, 121);
                                    // The level is stored from 0, so it is shown plus one. A
                                    // savedLevel of 0 appears as level 1.
                                    String scoreLine = new StringBuffer().append(resolveString(1, 38)).append(" ")
                                            .append(rankFromPoints(currentScore)).toString();
                                    font.drawText(screenGraphics, scoreLine, 66, 124, 20);
                                    screenGraphics.drawLine(64, 132, 121, 132);
                                    String levelLine = new StringBuffer().append(resolveString(1, 39)).append(" ")
                                            .append(savedLevel + 1).toString();
                                    font.drawText(screenGraphics, levelLine, 66, 135, 20);
                                } else {
                                    int nameIndex = slotTeams[playerSlot];
                                    drawIcon(primaryAnim, 26, 107);
                                    font.selectPalette(1);
                                    font.drawText(screenGraphics, classNames[nameIndex], 95, 119, 20);
                                    screenGraphics.setColor(10003877);
                                    screenGraphics.drawLine(93, 127, 150, 127);
                                    font.selectPalette(0);
                                    int roundsLeft;
                                    String roundText;
                                    // With no rounds left, text 243 is shown. With 1 to 3 left,
                                    // text 161, 160 or 159 is shown. Otherwise round is roundsCleared
                                    // plus 1: rounds 1 to 4 use texts 236 to 239 followed by a
                                    // space, and later rounds use the number. Either is followed
                                    // by text 240, so roundsCleared 6 gives "7" plus text 240.
                                    if ((roundsLeft = totalRounds - roundsCleared) == 0) {
                                        roundText = resolveString(1, 243);
                                    } else if (roundsLeft <= 3) {
                                        roundText = resolveString(1, 161 - (roundsLeft - 1));
                                    } else {
                                        int round;
                                        roundText = new StringBuffer()
                                                .append((round = roundsCleared + 1) <= 4
                                                ? new StringBuffer().append(resolveString(1, round + 236 - 1)).append(" ")
                                                .toString() : String.valueOf(round)).append(resolveString(1, 240)).toString();
                                    }
                                    font.drawText(screenGraphics, roundText, 95, 130, 20);
                                }
                            } else {
                                String text = resolveString(1, 37);
                                mainFont.drawWrapped(screenGraphics, text.toUpperCase(), 104, 114, 17, 158);
                            }
                        }
                        screenDirty = false;
                    }
                    int buttonWidth = frameSprite.getRight(7);
                    int buttonHeight = frameSprite.getBottom(7);
                    // Minus binds tighter than shift, so this is (208 - buttonWidth) / 2, which
                    // centres the button. A width of 100 gives x 54.
                    int buttonX = 208 - buttonWidth >> 1;
                    for (int row = 0; row < menuItems.length; row++) {
                        drawCursorAt(buttonX, 63 + (buttonHeight + 4) * row, row == cursor);
                    }
                    // Only the first two items get labels, so menus 11 and 60 need at least two
                    // entries.
                    smallFont.drawStringAt(resolveString(1, menuItems[0]), 104, 63 + (buttonHeight >> 1), 3);
                    smallFont.drawStringAt(resolveString(1, menuItems[1]), 104, 63 + (buttonHeight >> 1) + 4 + buttonHeight, 3);
                    return;
                }
            case 26:
                drawStageInfo();
                return;
            case 27:
                drawSummaryPanel();
                break;
            default:
                break;
        }
    }

    /**
     * Applies the current key bits to the current menu. Menus can change menuId, call pushMenu,
     * pushScreen or setRootScreen, so the paint after this may draw a different menu.
     */
    private static void updateMenu() {
        switch (menuId) {
            case 1:
            case 50:
                // Menu 50 is the exit confirmation. 0x20000 goes back and 0x40000 calls exitApp.
                if (menuId == 50) {
                    if ((keysPressed & 0x20000) != 0) {
                        popMenu();
                        break;
                    }
                    if ((keysPressed & 0x40000) != 0) {
                        GloftRGAR.exitApp();
                        break;
                    }
                } else if (pressCountdown < 0) {
                    // Stepping back from the first item wraps to the last and scrolls so the last
                    // six rows show. With 9 items this gives cursor 8 and scrollOffset 3.
                    // Lists shorter than six would give a negative offset.
                    if ((keysPressed & 0x4004) != 0) {
                        if (--cursor < 0) {
                            scrollOffset = menuItems.length - 6;
                            cursor = menuItems.length - 1;
                        } else if (cursor < scrollOffset) {
                            scrollOffset--;
                        }
                        resetColumns();
                        break;
                    }
                    // Stepping past the last item wraps to the top. Otherwise the view scrolls one
                    // row once the selection passes the sixth visible row: with scrollOffset 0,
                    // reaching index 6 sets it to 1.
                    if ((keysPressed & 0x8100) != 0) {
                        if (++cursor > menuItems.length - 1) {
                            cursor = 0;
                            scrollOffset = 0;
                        } else if (cursor >= scrollOffset + 6) {
                            scrollOffset++;
                        }
                        resetColumns();
                        break;
                    }
                    // A press sets the countdown to 0, so the action is carried out on the next
                    // update rather than this one.
                    if ((keysPressed & 0x50020) != 0) {
                        pressCountdown = 0;
                        break;
                    }
                } else if (pressCountdown == 0) {
                    // Stored before the switch so that menus 11 and 60, opened from here, can tell
                    // which slot they serve.
                    gameType = menuItems[cursor];
                    switch (menuItems[cursor]) {
                        // Items 4 and 8 start a new game after choosing two different values from
                        // randomRange(0, 9).
                        case 4:
                        case 8:
                            resetGame();
                            playerCharacter = randomRange(0, 9);
                            // the second pick must differ from the first
                            while ((opponentCharacter = randomRange(0, 9)) == playerCharacter) {}
                            initGame();
                            break;
                        case 5:
                            clearSession();
                            pushMenu(7);
                            pushScreen(51);
                            break;
                        case 6:
                            primaryAnim = createPane();
                            pushMenu(11);
                            setRootScreen(53);
                            break;
                        case 7:
                            pushMenu(11);
                            setRootScreen(20);
                            break;
                        case 9:
                            setRootScreen(30);
                            break;
                        case 10:
                            pushMenu(12);
                            pushScreen(10);
                            break;
                        case 11:
                            clearSession();
                            pushMenu(2);
                            setRootScreen(8);
                            break;
                        case 12:
                            pushMenu(4);
                            break;
                        case 13:
                            setRootScreen(9);
                            break;
                        case 14:
                            pushMenu(50);
                            return;
                        case 247:
                            // pressCountdown is reset to -1 here only for item 247. The only other
                            // place that resets it is openMenu(1).
                            pushScreen(58);
                            pressCountdown = -1;
                            break;
                        default:
                            return;
                    }
                } else {
                    // Reached only while pressCountdown is above 0. Each update moves it one step
                    // and forces a full repaint so the press animation advances.
                    pressCountdown--;
                    screenDirty = true;
                }
                return;
            case 2:
                // Unlike menu 1, menu 2 does not wrap its selection and stops at either end.
                if ((keysPressed & 0x4004) != 0) {
                    if (--cursor < 0) {
                        cursor = 0;
                        break;
                    }
                } else if ((keysPressed & 0x8100) != 0) {
                    if (++cursor >= menuItems.length - 1) {
                        cursor = menuItems.length - 1;
                        break;
                    }
                } else if ((keysPressed & 0x1010) != 0) {
                    int value = settings[cursor];
                    if (--value < 0) {
                        settings[cursor] = menuValues[cursor].length - 1;
                    } else {
                        settings[cursor] = value;
                    }
                    // Row 0 controls music: value 1 (off) stops sound 0, and 0 (on) starts the
                    // music, so the change is heard at once.
                    if (cursor == 0) {
                        if (settings[0] != 0) {
                            stopSound(0);
                            break;
                        }
                        playMusic();
                        break;
                    }
                } else if ((keysPressed & 0x2040) != 0) {
                    int value = settings[cursor];
                    value++;
                    if (value >= menuValues[cursor].length) {
                        settings[cursor] = 0;
                    } else {
                        settings[cursor] = value;
                    }
                    if (cursor == 0) {
                        if (settings[0] != 0) {
                            stopSound(0);
                            break;
                        }
                        playMusic();
                        break;
                    }
                } else if ((keysPressed & 0x20000) != 0) {
                    transferRecord(true, 2);
                    popMenu();
                    refreshMenu();
                }
                return;
            case 4:
            case 26:
            case 27:
                updateTextScreen();
                break;
            case 5:
            case 6:
                if ((keysPressed & 0x4004) != 0) {
                    if (--cursor < 0) {
                        cursor = 0;
                        return;
                    }
                    break;
                }
                if ((keysPressed & 0x8100) != 0) {
                    cursor++;
                    if (menuId == 5) {
                        if (cursor >= menuItems.length - 1) {
                            cursor = menuItems.length - 1;
                            return;
                        }
                        break;
                    }
                    // The difficulty list can go only as far as GameScreen2.unlockedLevel. With 2,
                    // only indices 0 to 2 can be selected.
                    if (menuId == 6 && cursor >= GameScreen2.unlockedLevel) {
                        cursor = GameScreen2.unlockedLevel;
                        return;
                    }
                    break;
                }
                if ((keysPressed & 0x50020) != 0) {
                    if (menuId == 5) {
                        // The mode is the item's text id minus 17, so the item with text 17 sets
                        // mode 0.
                        GameScreen2.setMode((byte) (menu5Items[cursor] - 17));
                        pushMenu(6);
                        setRootScreen(31);
                        return;
                    }
                    if (menuId == 6) {
                        // Difficulty is the row index itself, so the row order must match the
                        // difficulty values.
                        GameScreen2.setDifficulty((byte) cursor);
                        setRootScreen(43);
                        playMusic();
                        return;
                    }
                    break;
                }
                if ((keysPressed & 0x20000) != 0) {
                    popMenu();
                    refreshMenu();
                    return;
                }
                break;
            case 11:
            case 60:
                {
                    int slot = gameType == 6 ? 6 : 3;
                    // Confirming the overwrite deletes the slot record and the records that go
                    // with it: 4 and 5 for slot 3, and 7 for slot 6.
                    if (menuId == 60) {
                        if ((keysPressed & 0x20000) != 0) {
                            popMenu();
                            break;
                        }
                        if ((keysPressed & 0x50020) != 0) {
                            resumeAvailable = false;
                            resetRecord(slot);
                            if (slot == 3) {
                                resetRecord(4);
                                resetRecord(5);
                            } else {
                                resetRecord(7);
                            }
                            popMenu();
                            // Slot 6 then starts again with a new portrait on menu 9. Slot 3
                            // starts a new game through state 21 with the intro shown.
                            if (slot != 3) {
                                primaryAnim = createPane();
                                pushMenu(9);
                                setRootScreen(54);
                                break;
                            }
                            specialMode = true;
                            resumed = false;
                            showIntro = true;
                            pushScreen(21);
                            pushMenu(36);
                        }
                    } else if ((keysPressed & 0x4004) != 0) {
                        if (--cursor < 0) {
                            cursor = 0;
                            break;
                        }
                    } else if ((keysPressed & 0x8100) != 0) {
                        if (++cursor >= menuItems.length - 1) {
                            cursor = menuItems.length - 1;
                            break;
                        }
                    } else if ((keysPressed & 0x50020) != 0) {
                        // The first row starts anew. Slot 3 asks for confirmation only when a save
                        // exists; slot 6 always goes through menu 60.
                        if (cursor == 0) {
                            if (slot == 3) {
                                if (resumeAvailable) {
                                    pushMenu(60);
                                    break;
                                }
                                specialMode = true;
                                showIntro = true;
                                pushScreen(21);
                                pushMenu(36);
                                break;
                            }
                            pushMenu(60);
                            break;
                        }
                        // The second row does nothing when there is no save. For slot 3 it loads
                        // record 4 if present and resumes; without record 4 it enters state 99.
                        if (resumeAvailable) {
                            if (slot == 3) {
                                specialMode = true;
                                resumed = false;
                                showIntro = true;
                                playerCharacter = 11;
                                if (isRecordValid(4)) {
                                    transferRecord(false, 4);
                                    loadGameState();
                                    loadPlayerState();
                                    exitTournament(false);
                                    break;
                                }
                                pushScreen(99);
                                break;
                            }
                            exitTournament(false);
                            break;
                        }
                    } else if ((keysPressed & 0x20000) != 0) {
                        freeImages();
                        clearSaveInfo();
                        popMenu();
                        refreshMenu();
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Draws one row: the background, a highlight when selected, the label, and optionally a value
     * with its box aligned to a right edge at x 188.
     */
    private static void drawMenuRow(int textId, String[] values, int x, int y, int width, int boxWidth, int valueIndex,
            boolean selected, boolean hideBox) {
        // An x of -1 centres the row: (208 - width) >> 1, which is 8 for width 191. The label
        // position is still based on x itself.
        int rowX = x == -1 ? 208 - width >> 1 : x;
        // Module 0 is the selected look and module 1 the normal one. Module 0 is restored at the
        // end.
        menuSprite.selectPalette(selected ? 0 : 1);
        menuSprite.paintSequence(screenGraphics, 11, rowX, y - 1, 0);
        if (selected) {
            menuSprite.paintSequence(screenGraphics, 12, rowX, y - 1, 0);
        }
        FrameSource font;
        (font = mainFont).selectPalette(0);
        String label;
        if ((label = resolveString(1, textId)) != null) {
            font.selectPalette(0);
            int labelX = x + 17;
            font.drawText(screenGraphics, label, labelX, y + 3, 20);
        }
        if (values != null) {
            int arrowWidth = iconSheet.getRight(42);
            // The box grows to fit the value's width plus two arrows and 4 pixels. With text width
            // 40 and arrow width 6 this is 56, so a boxWidth of -1 always takes the fitted size.
            int minWidth = mainFont.getFittedWidth(values[valueIndex]) + arrowWidth * 2 + 4;
            if (boxWidth < minWidth) {
                boxWidth = minWidth;
            }
            if (!hideBox) {
                drawPanePair(buttonGfxA, buttonGfxB, 188 - boxWidth, y + 5, boxWidth, selected);
            }
            mainFont.selectPalette(0);
            // The value text ends just inside the right arrow, at 188 minus arrowWidth minus 2, so
            // it stays clear of the arrow on that side.
            mainFont.drawText(screenGraphics, values[valueIndex].toUpperCase(), 188 - arrowWidth - 2, y + 3, 24);
        }
        menuSprite.selectPalette(0);
    }

    /**
     * Draws the settings list in the same layout as menu 2. Box widths come from optionBoxWidths and
     * the chosen values from optionChoice, and the hint bar shows the selected item's own text.
     */
    private static void paintSettingsMenu() {
        drawDialog(resolveString(1, 108), 2, 1);
        int y = 71;
        for (int row = 0; row < menuItems.length; row++) {
            drawMenuRow(menuItems[row], row < optionLabels.length ? optionLabels[row] : null, 15, y, 191,
                    optionBoxWidths[row], optionChoice[row], cursor == row, findLockedOption(null, row) >= 0);
            y += 17;
        }
        fillColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
        drawLabelCell(mainFont, resolveString(1, menuItems[cursor]), 208, 186, 0, 4);
    }

    /**
     * Creates four new portraits and applies palette 0 to backgroundSprite. It marks all four slots
     * empty with -1, then pushes state 52. unusedPickCopy must already exist with at least four
     * entries.
     */
    private static void initPortraits() {
        primaryAnim = createPane();
        secondaryAnim = createPane();
        previewAnim = createPane();
        bottomPane = createPane();
        backgroundSprite.setPalette(teamPalette(0), 0, null);
        for (int slot = 0; slot < 4; slot++) {
            unusedPickCopy[slot] = -1;
        }
        pushScreen(52);
    }

/*
 * Draws a selection menu and several info screens on a fixed 208-pixel-wide layout, and turns key
 * input into menu state. handleKeys moves a highlighted entry through a list of 10 or 11 entries
 * shown eight at a time, and records confirmed picks into slots. drawEntries and drawChoiceList
 * paint the same static state that handleKeys changes, so the order is handle then draw. The flag
 * screenDirty guards the costly panel drawing, and each draw method that uses it clears it
 * afterwards. The remaining methods fill and draw a score table, scrolling labels and option rows.
 */
    /**
     * Draws the slot panels, the visible list window with markers for picked entries, the
     * highlight cursor and the scroll arrows.
     */
    private static void drawEntries() {
        if (pickSlot >= 4) {
            return;
        }

        int selected = cursor;
        if (screenDirty) {
            drawDialog(resolveString(1, 30), 2, 1);

            // Picks the prompt string from mode and progress; in doubles with two slots filled
            // (pickSlot 2) it is 33, and with one filled it is 32.
            int textId = 31;
            if (!isDoubles() && pickSlot == 1) {
                textId = 33;
            } else if (isDoubles() && pickSlot == 1) {
                textId = 32;
            } else if (isDoubles() && pickSlot > 1) {
                textId = 33;
            }

            backdrop.paintSequence(screenGraphics, 0, 0, 26, 0);
            smallFont.drawStringAt(resolveString(1, textId), 104, 31, 1);
            if (!isDoubles()) {
                drawStatChartFrame(86, 92);
                if (characterPicks[0] != -1) {
                    drawStatPentagons(86, 92, baseScores[selected],
                            characterPicks[0] == selected ? null : baseScores[characterPicks[0]]);
                }
                drawStatPentagons(86, 92, baseScores[selected], null);
            }
            screenDirty = false;
        }

        // Draws every filled slot plus the one being chosen now; an empty slot previews the
        // highlighted entry instead of its -1.
        for (int row = 0; row <= pickSlot; row++) {
            if (row == 0) {
                primaryAnim.source.selectPalette(0);
                drawSlot(primaryAnim, characterPicks[row] == -1 ? selected : characterPicks[row], isDoubles() ? 71 : 45, isDoubles() ? 48 : 49,
                        !isDoubles(), false, true);
            } else if (row == 1) {
                if (isDoubles()) {
                    drawSlot(secondaryAnim, characterPicks[row] == -1 ? selected : characterPicks[row], 98, 64, false, true, true);
                } else {
                    secondaryAnim.source.selectPalette(1);
                    drawSlot(secondaryAnim, characterPicks[row] == -1 ? selected : characterPicks[row], 45, 152, true, true, true);
                }
            } else if (row == 2) {
                drawSlot(null, characterPicks[row] == -1 ? selected : characterPicks[row], 71, 124, false, true, true);
            } else if (row == 3) {
                drawSlot(null, characterPicks[row] == -1 ? selected : characterPicks[row], 98, 140, false, true, true);
            }
        }

        iconSheet.selectPalette(1);
        // List rows sit 16 pixels apart from y 55, so window row i is at 55 + (i << 4). Picked or
        // highlighted entries are left out here so they can be drawn later with their markers.
        for (int index = 0; index < 8; index++) {
            if (!containsValue(index + scrollOffset, characterPicks) && cursor != index + scrollOffset) {
                iconSheet.paintSequence(screenGraphics, index + scrollOffset, 6, 55 + (index << 4), 0);
            }
        }

        iconSheet.selectPalette(0);
        for (int index = 0; index < characterPicks.length; index++) {
            // Converts the stored pick to a window row; picks scrolled out of view (row below 0 or
            // at 8 and above) get no marker.
            int position = characterPicks[index] - scrollOffset;
            if (position < 0 || position >= 8) {
                continue;
            }
            // The first slot, and in doubles the second, get marker sequence 9; all other
            // slots get 11.
            if (index == 0 || (isDoubles() && index == 1)) {
                accentFont.paintSequence(screenGraphics, 9, 5, 54 + (position << 4), 0);
            } else {
                accentFont.paintSequence(screenGraphics, 11, 5, 54 + (position << 4), 0);
            }
            iconSheet.paintSequence(screenGraphics, characterPicks[index], 6, 55 + (position << 4), 0);
        }

        // Additive operators bind tighter than shift, so this is (cursor - scrollOffset) << 4; with
        // cursor 9 and scrollOffset 2 the y is 55 + 112 = 167. Drawn last so it sits on top of the
        // markers.
        iconSheet.paintSequence(screenGraphics, selected, 6, 55 + (cursor - scrollOffset << 4), 0);
        if (pickSlot == 0 || (pickSlot == 1 && isDoubles())) {
            leftArrow.advance(5, 54 + (cursor - scrollOffset << 4));
        } else {
            rightArrow.advance(5, 54 + (cursor - scrollOffset << 4));
        }

        // Up arrow appears only when the window has scrolled past entry 0.
        if (scrollOffset > 0) {
            accentFont.paintSequence(screenGraphics, 5, 32, 50, 0);
        }
        // Down arrow appears while entries remain below the window: with 11 entries and scrollOffset 2,
        // 10 < 11 shows it, and with scrollOffset 3 it is hidden.
        if (scrollOffset + 8 < 10 + (introShown ? 1 : 0)) {
            accentFont.paintSequence(screenGraphics, 6, 32, 188, 0);
        }
    }

    /**
     * Draws one entry card: frame, name, type label with its icon, two value lines and the alt
     * label, plus an optional animated panel.
     */
    private static void drawSlot(AnimationCursor panel, int index, int x, int y, boolean withIcon, boolean framed, boolean extra) {
        // Layout choice: framed puts the icon to the right of the text by the width of sequence 4;
        // icon-only shifts the text right by the width of sequence 3; with neither, both start at
        // x.
        int iconX = x;
        int textX = x + accentFont.getRight(3);
        if (withIcon || framed) {
            if (framed) {
                iconX = x + accentFont.getRight(4);
                textX = x;
            }
        } else {
            textX = x;
        }

        if (framed) {
            accentFont.paintSequence(screenGraphics, 16, textX, y, 0);
            if (withIcon) {
                accentFont.paintSequence(screenGraphics, 17, iconX, y, 0);
            }
        } else {
            accentFont.paintSequence(screenGraphics, 1, iconX, y, 0);
        }

        accentFont.paintSequence(screenGraphics, 4, textX, y, 0);
        activeLayer.selectPalette(0);
        // Entry names are strings 56 onward in table 1, so entry 3 uses string 59; dataBlob gives
        // the type index for the label and its icon.
        activeLayer.drawText(screenGraphics, resolveString(1, index + 56).toUpperCase(), textX + 1, y + 1, 20);
        activeLayer.selectPalette(1);
        activeLayer.drawText(screenGraphics, classNames[dataBlob[index]].toUpperCase(), textX + 1, y + 10, 20);
        activeLayer.drawText(screenGraphics, resolveString(1, 245).toUpperCase(), textX + 1, y + 17, 20);
        activeLayer.drawText(screenGraphics, resolveString(1, 246).toUpperCase(), textX + 1, y + 25, 20);
        activeLayer.selectPalette(1);
        iconSheet.paintSequence(screenGraphics, 22 + dataBlob[index], textX + 52, y + 9, 0);

        // Each value starts after the measured width of its caption, so it keeps its place
        // whatever the caption length.
        activeLayer.drawText(screenGraphics, new StringBuffer().append(levelValues[index]).append(" ").append(resolveString(0, 28)).toString().toUpperCase(), textX + activeLayer.getFittedWidth(resolveString(1, 245)) + 1 + 1, y + 17, 20);
        activeLayer.drawText(screenGraphics, new StringBuffer().append(byteBlob[index]).append(" ").append(resolveString(0, 29)).toString().toUpperCase(), textX + activeLayer.getFittedWidth(resolveString(1, 246).toUpperCase()) + 1 + 3, y + 25, 20);
        activeLayer.drawText(screenGraphics, altLabels[index].toUpperCase(), textX + (accentFont.getRight(4) >> 1), y + 33, 17);

        if (withIcon) {
            drawIcon(panel, iconX, y);
            // Image loading follows the draw and only runs when a panel is drawn.
            loadIconImage(panel);
        }
    }

    /**
     * Compact card with only the name and alt label; nothing is drawn when visible is false.
     */
    private static void drawSmallSlot(int index, int x, int y, boolean visible) {
        if (visible) {
            accentFont.paintSequence(screenGraphics, 14, x, y, 0);
            activeLayer.selectPalette(0);
            activeLayer.drawText(screenGraphics, resolveString(1, index + 56).toUpperCase(), x + 4, y + 1, 20);
            activeLayer.selectPalette(1);
            activeLayer.selectPalette(1);
            activeLayer.drawText(screenGraphics, altLabels[index].toUpperCase(), x + (accentFont.getRight(4) >> 1), y + 13, 17);
        }
    }

    /**
     * Fills the array with -1, the empty-slot marker read by drawEntries and handleKeys; the first
     * argument is not read.
     */
    private static void clearArray(int ignored, int[] array) {
        for (int index = 0; index < array.length; index++) {
            array[index] = -1;
        }
    }

    /**
     * Linear search; an empty array always yields false.
     */
    private static boolean containsValue(int value, int[] values) {
        for (int index = 0; index < values.length; index++) {
            if (value == values[index]) {
                return true;
            }
        }
        return false;
    }

    // Moves past taken entries (and entry 10 after the first pick), turning around at either end.
    private static int nextFreeIndex(int index, int start, int limit, int[] taken, boolean descending) {
        while (containsValue(index, taken) || (pickSlot != 0 && index == 10)) {
            if (descending) {
                if (--index < 0) {
                    index = 0;
                    descending = false;
                }
                continue;
            }

            if (++index >= limit) {
                index = limit - 1;
                descending = true;
            }
        }
        return index;
    }

    /**
     * Handles one key state per call; the first matching mask group wins, and each branch returns
     * or ends the handling.
     */
    private static void handleKeys() {
        // Moves the highlight back one entry, clamps at 0 and skips taken entries downward. If it
        // leaves the window, the window top follows: cursor 3 with scrollOffset 3 becomes 2 and 2.
        if ((keysPressed & 0x4004) != 0) {
            if (--cursor < 0) {
                cursor = 0;
            }
            cursor = nextFreeIndex(cursor, 0, 10 + (introShown ? 1 : 0), characterPicks, true);
            if (cursor < scrollOffset) {
                scrollOffset = cursor;
            }
            backgroundSprite.setPalette(teamPalette(cursor), pickSlot, null);
            return;
        }

        // Moves forward, clamped to the last entry (9, or 10 once introShown is set). The window
        // scrolls by one when the highlight reaches scrollOffset + 8.
        if ((keysPressed & 0x8100) != 0) {
            if (++cursor > 10 + (introShown ? 1 : 0) - 1) {
                cursor = 10 + (introShown ? 1 : 0) - 1;
            }
            cursor = nextFreeIndex(cursor, 0, 10 + (introShown ? 1 : 0), characterPicks, false);
            if (cursor >= 8 + scrollOffset) {
                ++scrollOffset;
            }
            backgroundSprite.setPalette(teamPalette(cursor), pickSlot, null);
            return;
        }

        // Leaves the screen: pops the pushed state and value, reloads icons and clears all picks.
        if ((keysPressed & 0x20000) != 0) {
            popMenu();
            popScreen();
            initIcons();
            resetSelection();
            return;
        }

        // Confirms the highlighted entry into the current slot, then moves the highlight to the
        // next free entry for the following slot.
        if ((keysPressed & 0x50020) != 0) {
            characterPicks[pickSlot] = cursor;
            if (++cursor > 10 + (introShown ? 1 : 0) - 1) {
                cursor = 10 + (introShown ? 1 : 0) - 1;
            }
            cursor = nextFreeIndex(cursor, 0, 10 + (introShown ? 1 : 0), characterPicks, false);
            if (cursor >= 8 + scrollOffset) {
                ++scrollOffset;
            }
            // For action 54 a round starts straight away from an 11-byte row of tournamentTable at
            // currentFrame. Byte 3 or 4, chosen by mode, sets the round, and bytes 1, 2 and 0 go
            // into partyState.
            if (stateStack[stackTop] == 54) {
                playerSlot = -1;
                startTournament(tournamentTable[tournamentIndex * 11 + (isDoubles() ? 4 : 3)]);
                fillSlots(slotCount(roundsInStage()), characterPicks[0], -1);
                partyState[1] = 1;
                partyState[2] = tournamentTable[tournamentIndex * 11 + 1];
                partyState[3] = tournamentTable[tournamentIndex * 11 + 2];
                partyState[4] = tournamentTable[tournamentIndex * 11];
                exitTournament(true);
            }

            // Singles is finished after two picks (confirming at pickSlot 1) and doubles
            // after four (pickSlot 3); the picks are then copied into the public globals
            // before the state change.
            if (!isDoubles() && pickSlot > 0) {
                playerCharacter = characterPicks[0];
                opponentCharacter = characterPicks[1];
                pushMenu(10);
                pushScreen(12);
            } else if (pickSlot > 2) {
                playerCharacter = characterPicks[0];
                partnerCharacter = characterPicks[1];
                opponentCharacter = characterPicks[2];
                opponentPartnerCharacter = characterPicks[3];
                pushMenu(10);
                pushScreen(12);
            }
            unusedPickCopy[pickSlot] = cursor;
            // The palette is only updated while slots remain, so it is never asked for slot index
            // 4.
            if (++pickSlot < 4) {
                backgroundSprite.setPalette(teamPalette(cursor), pickSlot, null);
            }
        }
    }

    /**
     * Empties all slots and puts the highlight and the window back at entry 0.
     */
    private static void resetSelection() {
        clearArray(-1, characterPicks);
        pickSlot = 0;
        cursor = 0;
        scrollOffset = 0;
    }

    /**
     * Shows the confirmed picks with the option rows; when menuId is 40 only a single title box
     * is drawn.
     */
    private static void drawChoiceList() {
        if (menuId == 40) {
            String text = resolveString(0, menuItems[0]);
            drawDialog(null, 6, 5);
            drawBanner(text, 112, -1, -1, 95);
            return;
        }

        if (screenDirty) {
            drawDialog(resolveString(1, 249), 2, 1);
            int y = 111;
            for (int index = 0; index < menuItems.length; index++) {
                // Rows are 17 pixels apart from y 111. optionLabels may be shorter than menuItems,
                // and the extra rows then get null.
                drawMenuRow(menuItems[index], index < optionLabels.length ? optionLabels[index] : null, 15, y, 191, optionBoxWidths[index], optionChoice[index], false, true);
                y += 17;
            }
        }

        // Singles shows the two picks playerCharacter and opponentCharacter; doubles shows all four in a
        // two-by-two grid.
        if (!isDoubles()) {
            bottomPane.step(screenGraphics, 104, 57);
            accentFont.paintSequence(screenGraphics, 1, 6, 39, 0);
            primaryAnim.source.selectPalette(0);
            drawIcon(primaryAnim, 11, 39);
            loadIconImage(primaryAnim);
            iconSheet.paintSequence(screenGraphics, playerCharacter, 65, 34, 0);
            accentFont.paintSequence(screenGraphics, 17, 145, 39, 0);
            accentFont.paintSequence(screenGraphics, 16, 145, 39, 0);
            secondaryAnim.source.selectPalette(1);
            drawIcon(secondaryAnim, 150, 39);
            loadIconImage(secondaryAnim);
            iconSheet.paintSequence(screenGraphics, opponentCharacter, 104, 66, 0);
            if (screenDirty) {
                drawSmallSlot(playerCharacter, 6, 87, cursorBlink);
                drawSmallSlot(opponentCharacter, 112, 87, cursorBlink);
                screenDirty = false;
            }
            return;
        }

        bottomPane.step(screenGraphics, 104, 100);
        if (screenDirty) {
            drawSmallSlot(playerCharacter, 3, 48, cursorBlink);
            drawSmallSlot(partnerCharacter, 3, 72, cursorBlink);
            drawSmallSlot(opponentCharacter, 90, 48, cursorBlink);
            drawSmallSlot(opponentPartnerCharacter, 90, 72, cursorBlink);
            screenDirty = false;
        }
    }

    // 416 marks a column whose scroll start has not been set yet.
    private static void resetColumns() {
        labelScrollX[0] = 416;
        labelScrollX[1] = 416;
    }

    /**
     * Delegates with limit 0, step 4 and column 0, so only font, text, startX and y take effect.
     */
    private static boolean drawLabelCell(FrameSource font, String text, int startX, int y, int spare, int step) {
        return drawLabelCell(font, text, startX, y, 0, 4, 0);
    }

    // Scrolls the text left by step each call; returns true once it has passed limitX.
    private static boolean drawLabelCell(FrameSource font, String text, int startX, int y, int limitX, int step, int column) {
        String upper = text.toUpperCase();
        // The first call after a reset places the text at startX; with startX 208 and step 4, it
        // is drawn at 208, 204, 200 and so on.
        if (labelScrollX[column] == 416) {
            labelScrollX[column] = startX;
        }
        font.drawText(screenGraphics, upper, labelScrollX[column], y, 20);
        labelScrollX[column] -= step;
        // Once the right edge passes limitX, the column goes back to the sentinel so the next call
        // starts over at startX.
        if (labelScrollX[column] + font.getFittedWidth(upper) < limitX) {
            labelScrollX[column] = 416;
            return true;
        }
        return false;
    }

    /**
     * Draws nothing while backdropSprite is null. The animated cursor is created on first use and
     * then reused, so its frame carries over between calls.
     */
    private static void drawCursorAt(int x, int y, boolean useMotion) {
        if (backdropSprite != null) {
            if (useMotion) {
                if (counterGfx == null) {
                    counterGfx = new AnimationCursor(backdropSprite, 5, 0);
                }
                counterGfx.advance(x, y);
            } else {
                backdropSprite.paintSequence(screenGraphics, 37, x, y, 0);
            }
        }
    }

    private static void drawStageInfo() {
        drawDialog(resolveString(0, 26), 2, -1);
        fillColorRect(0, 0, 28, 208, 167);
        fillColorRect(7615260, 29, 35, 150, 39);
        activeLayer.drawWrapped(screenGraphics, resolveString(0, 36 + helpPageIndex), 104, 54, 3, 150);

        // Maps page to layout: helpPageIndex 0 gives 0, 1 and 2 give 1, and 3 gives 2. Any other
        // result keeps all positions at 0.
        int mapIndex = helpPageIndex >= 2 ? helpPageIndex - 1 : helpPageIndex;
        int rowTop = 76;
        int boxBottom = 112;
        int boxWidth = 88;
        int boxTop = 76;
        int boxLeft = 60;
        screenGraphics.setColor(7615260);
        screenGraphics.drawRect(60, boxTop, 88, 112);
        screenGraphics.drawRect(70, boxTop, 68, 112);
        screenGraphics.drawRect(70, boxTop + 24, 68, 64);
        screenGraphics.drawLine(104, boxTop + 24, 104, boxTop + 112 - 24);
        screenGraphics.drawLine(60, boxTop + 56, 148, boxTop + 56);

        int argX = 0;
        int argY = 0;
        int dotX = 0;
        int dotY = 0;
        switch (mapIndex) {
            case 0:
                argX = 104;
                argY = 160;
                dotX = 104;
                dotY = 160;
                break;
            case 1:
                argX = 104;
                argY = 104;
                dotX = 104;
                dotY = 177;
                break;
            case 2:
                argX = 87;
                argY = 116;
                dotX = 123;
                dotY = 184;
                break;
        }

        drawKeypad(argX, argY, mapIndex, -1, 0, 0, 0, true);
        screenGraphics.setColor(16755989);
        screenGraphics.fillArc(dotX - 8, dotY - 8, 16, 16, 0, 360);
        smallFont.drawText(screenGraphics, resolveString(0, 12), dotX, dotY, 3);
        smallFont.selectPalette(2);
        // Page counter such as 2/4, from the zero-based helpPageIndex and the total itemCount.
        smallFont.drawText(screenGraphics, new StringBuffer().append(helpPageIndex + 1).append("/").append(itemCount).toString(), 177, 147, 0);
        smallFont.selectPalette(0);
        buttonGfxA.advance(39, 109);
        buttonGfxB.advance(169, 109);
    }

    private static void drawSummaryPanel() {
        drawDialog(resolveString(0, 70), 2, -1);
        fillColorRect(screenGraphics, 7615260, 11, 63, 189, 107);
        smallFont.selectPalette(0);
        // Spacing on the shared font is raised for this text and lowered again after, so later
        // text keeps its spacing.
        smallFont.setSpacing(smallFont.getSpacing() + 1);
        smallFont.drawWrapped(screenGraphics, resolveString(0, 71), 104, 66, 17, 146);
        smallFont.drawTextBlock(screenGraphics, resolveString(0, 72), 31, 97, 0);
        smallFont.setSpacing(smallFont.getSpacing() - 1);
    }

    /**
     * Fills matchStatValues with five stat rows; column 0 comes from the false-side queries and column 1
     * from the true side.
     */
    private static void updateStatTable() {
        if (GameScreen.doublesMatch) {
            String prefix = new StringBuffer().append(resolveString(0, 14)).append(" ").toString();
            statLabels[0][0] = new StringBuffer().append(prefix).append(resolveString(0, 12)).toString();
            statLabels[0][1] = new StringBuffer().append(prefix).append(resolveString(0, 11)).toString();
        } else {
            statLabels[0][0] = GameScreen.playerA.displayName();
            statLabels[0][1] = GameScreen.playerB.displayName();
        }

        matchStatValues[0][0] = GameScreen.totalPoints(false);
        matchStatValues[0][1] = GameScreen.totalPoints(true);
        if (GameScreen.statCounts[0][0] != 0) {
            // Integer percentage of statCounts row 1 against row 0, guarded against a zero count:
            // 7 of 20 gives 35, and 0 of 0 gives 0.
            matchStatValues[1][0] = 100 * GameScreen.statCounts[1][0] / GameScreen.statCounts[0][0];
        } else {
            matchStatValues[1][0] = 0;
        }
        if (GameScreen.statCounts[0][1] != 0) {
            matchStatValues[1][1] = 100 * GameScreen.statCounts[1][1] / GameScreen.statCounts[0][1];
        } else {
            matchStatValues[1][1] = 0;
        }

        matchStatValues[2][0] = GameScreen.statCounts[2][0] + GameScreen.statCounts[6][0];
        matchStatValues[2][1] = GameScreen.statCounts[2][1] + GameScreen.statCounts[6][1];
        matchStatValues[3][0] = GameScreen.statCounts[8][0];
        matchStatValues[3][1] = GameScreen.statCounts[8][1];
        matchStatValues[4][0] = GameScreen.totalGames(false);
        matchStatValues[4][1] = GameScreen.totalGames(true);
    }

    /**
     * Draws one stat row with its label on one side of a 23-pixel colour box that holds the value;
     * a negative value shows as "-".
     */
    private static void drawStatLine(String label, int value, int color, int y, boolean wide) {
        String valueText = String.valueOf(value);
        if (value < 0) {
            valueText = "-";
        }

        int labelWidth = endLayer.getRight(0);
        endLayer.selectPalette(1);
        // Wide rows put the frame at x 132 and the label to its right; narrow rows right-align the
        // frame so it ends at x 75 and put the label left of the box.
        if (wide) {
            endLayer.paintSequence(screenGraphics, 0, 132, y, 0);
        } else {
            endLayer.paintSequence(screenGraphics, 0, 75 - labelWidth, y, 0);
        }

        int height = endLayer.getBottom(0);
        if (wide) {
            fillColorRect(screenGraphics, color, 109, y, 23, height);
        } else {
            fillColorRect(screenGraphics, color, 76, y, 23, height);
        }

        if (wide) {
            activeLayer.drawText(screenGraphics, label, 134, y + (height >> 1), 6);
            // When the colour is 16777215, the value uses font module 2; module 0 is restored
            // afterwards in both branches.
            if (color == 16777215) {
                activeLayer.selectPalette(2);
            }
            activeLayer.drawText(screenGraphics, valueText, 121, y + (height >> 1), 3);
            activeLayer.selectPalette(0);
        } else {
            activeLayer.drawText(screenGraphics, label, 74, y + (height >> 1), 10);
            if (color == 16777215) {
                activeLayer.selectPalette(2);
            }
            activeLayer.drawText(screenGraphics, valueText, 87, y + (height >> 1), 3);
            activeLayer.selectPalette(0);
        }
    }

    /**
     * Value -2 draws only centred text. Value -1 replaces the number with string 18 or 19, picked
     * by settings[0], and draws the label in smallFont. Any other value is printed as a number.
     */
    private static void drawRow(int x, int y, int width, int height, String text, boolean selected, int value) {
        if (selected) {
            endLayer.selectPalette(2);
            endLayer.paintSequence(screenGraphics, 0, x, y, 0);
            endLayer.paintSequence(screenGraphics, 1, x, y, 0);
            smallFont.selectPalette(0);
        } else {
            endLayer.selectPalette(1);
            endLayer.paintSequence(screenGraphics, 0, x, y, 0);
            smallFont.selectPalette(1);
        }

        int centerX = x + width / 2;
        int centerY = y + height / 2;
        if (value == -2) {
            smallFont.drawText(screenGraphics, text, centerX, centerY, 3);
            return;
        }

        int textX = x + 18;
        drawPanePair(primaryAnim, secondaryAnim, x + 65 + 4, y + 1 + 5, 31, selected);
        int valueX = x + 65 + 19;
        int valueY = centerY;
        int labelId = settings[0] == 0 ? 18 : 19;
        String valueText = String.valueOf(value);
        if (value == -1) {
            valueText = resolveString(0, labelId);
        }
        activeLayer.selectPalette(0);
        activeLayer.drawText(screenGraphics, valueText, valueX, valueY, 3);
        if (value == -1) {
            smallFont.drawText(screenGraphics, text, textX, centerY, 6);
        } else {
            activeLayer.drawText(screenGraphics, text, textX, centerY, 6);
        }
    }

    /**
     * Stacks rows one pixel apart and centres them: subtraction binds before the shift, so with
     * width 180, left is (208 - 180) >> 1 = 14.
     */
    private static void drawOptionList(int x, int y, int set) {
        if (menuItems == null || menuItems.length == 0) {
            return;
        }

        int width = endLayer.getRight(0);
        int height = endLayer.getBottom(0);
        int step = height + 1;
        int left = 208 - width >> 1;
        for (int row = 0; row < menuItems.length; row++) {
            int id = menuItems[row];
            // The row at index cursor is highlighted. Entry id 3 gets the -1 value form and all
            // other rows are text only.
            drawRow(left, y + step * row, width, height, resolveString(set, id), cursor == row, id == 3 ? -1 : -2);
        }
    }

/*
 * Handles menu input and drawing, and sound playback, on a Canvas that keeps nearly all its state
 * in static fields. Menu key handling tests bit masks in keysPressed, moves the selection index
 * cursor through the entries of menuItems, and on confirm or back either pushes, pops or resets
 * screen states depending on menuId. Sound uses a set of Players indexed by sound id, parallel
 * to sounddata, soundRepeats and soundPriorities, with currentSoundId naming the one in use and pausedSoundId
 * holding an id to resume later. A nonzero settings[0] mutes all playback.
 */
	/**
	 * Tests each mask group in a fixed order; every branch that changes screens returns at once,
	 * so later groups are not read in the same call.
	 */
	private static void updateMenuInput() {
		if (menuItems != null) {
			if ((keysPressed & 33024) != 0) {
				// Wraps forward: with 4 slots, index 3 becomes 4 and then resets to 0.
				if (++cursor >= menuItems.length) {
					cursor = 0;
				}
			} else if ((keysPressed & 16388) != 0) {
				if (--cursor < 0) {
					cursor = menuItems.length - 1;
				}
			} else if ((keysPressed & 327712) != 0) {
				switch (menuItems[cursor]) {
				case 1:
					// The entry with id 1 pops the state and value, then resumes the sound saved
					// in pausedSoundId.
					popMenu();
					popScreen();
					playPendingSound();
					return;
				case 2:
				case 61:
					pushMenu(21);
					return;
				case 4:
					pushMenu(22);
					return;
				case 5:
					pushMenu(23);
					return;
				case 26:
					pushMenu(26);
					return;
				case 60:
					pushMenu(29);
					return;
				case 70:
					pushMenu(27);
					return;
				}
			}
		}
		if ((keysPressed & 12368) != 0) {
			// The entry with id 3 toggles sound instead of moving through items.
			if (menuItems != null && menuItems[cursor] == 3) {
				// settings[0] == 0 means sound is on
				settings[0] = settings[0] == 0 ? 1 : 0;
				if (settings[0] == 0) {
					playSound(6, false);
				} else {
					// Turning sound off stops the current Player.
					stopCurrentSound();
				}
			} else if (menuId == 26) {
				if ((keysPressed & 4112) != 0) {
					helpPageIndex--;
				} else {
					helpPageIndex++;
				}
				// itemCount is added before the modulo because Java's % keeps the dividend's sign:
				// with itemCount 5, -1 becomes (5-1)%5 = 4, and 5 becomes 10%5 = 0.
				helpPageIndex = (itemCount + helpPageIndex) % itemCount;
			}
		}
		// On back, screens 20, 25 and 28 also pop a value and resume the saved sound, screen 24
		// saves record 3 before returning to the menu, and all other screens only pop the state.
		if ((keysPressed & 131072) != 0) {
			switch (menuId) {
			case 24:
				transferRecord(true, 3);
				resetToMenu();
				return;
			case 20:
			case 25:
			case 28:
				break;
			default:
				popMenu();
				return;
			}
			popScreen();
			popMenu();
			playPendingSound();
			return;
		} else if ((keysPressed & 262144) != 0) {
			switch (menuId) {
			case 21:
				resetKeys();
				int option = getMenuItems(menuDepth < 1 ? -1
						: menuStackIds[menuDepth - 1])[menuDepth < 1 ? -1
								: menuStackCursor[menuDepth - 1]];
				// An option value of 2 returns to the menu; otherwise level 16 prepares, saves and
				// starts a new round in place, and any other level opens screen 24.
				if (option == 2) {
					resetToMenu();
				} else if (GameScreen.level != 16) {
					pushMenu(24);
				} else {
					prepareLevel(true, false);
					transferRecord(true, 3);
					GameScreen2.setupRound();
					resetStack();
				}
				break;
			case 23:
				stopCurrentSound();
				GloftRGAR.exitApp();
				break;
			case 24:
				resetToMenu();
				break;
			case 29:
				stopCurrentSound();
				matchOutcome = -1;
				meterDelta = computeReward();
				refreshProgress();
				GameScreen.releaseResources();
				resetRecord(4);
				resetRecord(5);
				resetStack();
				beginLoading(26);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clears partialLoad only in hardMode, then stops the sound, releases game resources, sets up a
	 * fresh round and enters state 4.
	 */
	private static void resetToMenu() {
		if (hardMode) {
			partialLoad = false;
		}
		stopCurrentSound();
		GameScreen.releaseResources();
		GameScreen2.setupRound();
		setRootScreen(4);
	}

	/**
	 * Returns null for null data and for any exception from Manager, so callers must check the
	 * result; data whose header matches neither test is played as MIDI.
	 */
	private static Player createPlayer(byte[] data) {
		if (data == null) {
			return null;
		} else {
			try {
				// pick the content type from the header: "RIFF" is wave, "#!AMR" is AMR
				String mimeType = "audio/midi";
				if ((data[0]) == 82 && (data[1]) == 73 && (data[2]) == 70
						&& (data[3]) == 70) {
					mimeType = "audio/x-wav";
				} else if ((data[0]) == 35 && (data[1]) == 33 && (data[2]) == 65
						&& (data[3]) == 77 && (data[4]) == 82) {
					mimeType = "audio/amr";
				}
				return Manager.createPlayer(new ByteArrayInputStream(data),
						mimeType);
			} catch (Exception ex) {
				return null;
			}
		}

	}

	/**
	 * Ignores negative indexes; errors from deallocate or close are swallowed and the slot is
	 * nulled anyway, and the stored bytes are dropped so this sound can't be created again until
	 * they are reloaded.
	 */
	private static void releasePlayer(int index) {
		if (index < 0) {
			return;
		}
		if (index > -1 && players != null && (players[index]) != null) {
			try {
				players[index].deallocate();
				players[index].close();
				players[index] = null;
			} catch (Exception exception) {
			}
			(players[index]) = null;
		}
		(sounddata[index]) = null;
	}

	/**
	 * Saves the current id into pausedSoundId only while its Player is running, then stops it, so
	 * playPendingSound can bring it back later.
	 */
	private static void suspendSound() {
		if (isSoundReady(currentSoundId)) {
			if (currentSoundId <= -1 || (currentSoundId < -1)) {

			} else {
				pausedSoundId = currentSoundId;
			}
		}
		stopCurrentSound();
	}

	private static void playPendingSound() {
		// If pausedSoundId is -1, playSound returns at once because negative ids are ignored.
		int pendingId = pausedSoundId;
		playSound(pendingId, false);
		pausedSoundId = -1;

	}

	static void stopSound(int index) {
		// If stopping fails, the catch still closes the Player and empties the slot; a stopped
		// current sound is no longer current, so playSound creates it again.
		if (index == currentSoundId) {
			currentSoundId = -1;
		}
		if (index > -1 && players != null && (players[index]) != null) {
			try {
				players[index].stop();
				players[index].deallocate();
				players[index].deallocate();
				players[index].close();
				(players[index]) = null;
			} catch (Exception ex) {
				new StringBuffer().append("STOP SOUND ").append(index)
						.append(" FAIL").toString();
				players[index].close();
				(players[index]) = null;
			}
		}

	}

	/** Stops the sound with this id; an id past the loaded sound table has nothing to stop. */
	static void stopChannel(int soundId, boolean restart) {
		if (soundId < players.length) {
			stopSound(soundId);
		}
	}

	static void stopCurrentSound() {
		// With soundEnabled false nothing is stopped and currentSoundId keeps its value.
		if (!soundEnabled) {
			return;
		}
		stopSound(currentSoundId);
		currentSoundId = -1;
	}

	private static boolean isSoundReady(int index) {
		if (index > -1 && players != null && (players[index]) != null) {
			try {
				// 400 is Player.STARTED, so true means the Player is running right now.
				if ((players[index].getState()) != 400) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * A lower soundPriorities value means higher priority: if the current sound has priority 2 and
	 * the new one priority 1, restart is forced and the current sound is stopped; if the current
	 * one has the lower value and is still playing, restart stays as the caller passed it.
	 */
	static void playSound(int soundId, boolean restart) {
		if (soundId < 0 || (settings[0]) != 0) {
			return;
		} else {
			int currentId = currentSoundId;
			if (soundId < -1 && (currentId == soundId)) {
				try {
					if ((players[currentId].getState()) == Player.STARTED) {
						return;
					}
				} catch (Exception exception) {
				}

			}
			// a sound with a lower priority value, or one that has stopped, gets replaced
			if (currentId < 0) {
				restart = true;
			} else if ((soundPriorities[currentId]) > (soundPriorities[soundId])) {
				restart = true;
			} else {
				try {
					if ((players[currentId]) == null
							|| (players[currentId].getState()) != Player.STARTED) {
						restart = true;
					}
				} catch (Exception exception) {
					restart = true;
				}

			}
			// The current Player is stopped only when a different id replaces it.
			if (currentId >= 0 && restart && (currentId != soundId)) {
				stopSound(currentId);
			}
			try {
				if (restart) {
					// Asking again for the sound that is current skips creation and just rewinds
					// its existing Player to time 0.
					if (currentId != soundId) {
						players[soundId] = createPlayer((sounddata[soundId]));
						if ((players[soundId]) == null) {
							System.out.println("Sound not created right");
							return;
						}
						currentSoundId = soundId;
						try {
							if ((players[soundId].getState()) != Player.REALIZED) {
								players[soundId].realize();
							}
						} catch (Exception ex) {
							players[soundId].realize();
						}
						players[soundId].prefetch();
						// Loop count comes from the per-sound table set at load time.
						players[soundId].setLoopCount((soundRepeats[soundId]));
					}
					players[soundId].setMediaTime(0);
					players[soundId].start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Any bit of the expected mask advances the step; finishing the row resets it to 0, latches
	 * done and returns true, e.g. the third match in a 3-step row. Any other key resets progress,
	 * while no key at all keeps it.
	 */
	static boolean advanceKeySequence(int index) {
		if ((keysPressed & (keySequences[index][keySequenceIndex[index]])) != 0) {
			keySequenceIndex[index]++;
			if ((keySequenceIndex[index]) == (keySequences[index].length)) {
				(keySequenceIndex[index]) = 0;
				(keySequenceDone[index]) = true;
				return true;
			}
		} else if (keysPressed != 0) {
			(keySequenceIndex[index]) = 0;
		}
		return false;
	}

	static boolean isKeySequenceDone(int index) {
		return (keySequenceDone[index]);
	}

	static void clearKeySequenceDone(int index) {
		(keySequenceDone[index]) = false;
	}

	/**
	 * Centres one column of entries in a 208-pixel width and draws them every font height plus 1
	 * pixel from y 70, marking the row whose index equals cursor as selected.
	 */
	private static void drawMenuItems() {
		String version = resolveString(0, 76);
		drawText(version, 2, -1, null);
		int w = 0;
		int width = endLayer.getRight(0);
		int height = endLayer.getBottom(0);
		int stepY = height + 1;
		int x = 208 - width;
		// Halves the spare width: with a frame width of 100, x = (208-100)/2 = 54.
		x >>= 1;
		int startY = 70;
		for (int i = 0; i < menuItems.length; ++i) {
			String text = resolveString(2, menuItems[i]);
			drawRow(x, startY + stepY * i, width, height, text,
					(cursor) == i, sliderValues[i]);
		}
	}

	/**
	 * Draws five rows of label and value pairs in two columns, the first row in white and the
	 * others in grey, each row the font height plus 3 pixels below the last, starting at y 69.
	 */
	static void drawMenuLayout() {
		updateStatTable();
		for (int i = 0; i < 5; i++) {
			int color = (i == 0) ? 0xFFFFFF : 0x363C3A;
			int startY = 69 + i * ((endLayer.getBottom(0)) + 3);
			drawStatLine((statLabels[i][0]), (matchStatValues[i][0]), color,
					startY, false);
			drawStatLine((statLabels[i][1]), (matchStatValues[i][1]), color,
					startY, true);
		}
	}


    /**
     * FrameSource.setPixelBufferSize calls this after dropping or replacing its pixel buffer, so
     * the old buffer can be collected at once.
     */
    static void onBufferResized() {
        collectGarbage();
    }

	// ---- Career and tournament helpers ----

	/**
	 * Shows the popup 61 and goes on to the given state when it is confirmed.
	 */
	static void scheduleState(int state) {
		returnState = state;
		setRootScreen(61);
	}

	/**
	 * Giving up after a loss drops the saved tournament and its board; record 7 was emptied with
	 * the result.
	 */
	static void abandonTournament() {
		resetRecord(6);
	}

	/**
	 * Reads back the match kept in record 5 when one was left unfinished.
	 */
	static void loadGameState() {
		if (isRecordValid(5)) {
			transferRecord(false, 5);
		}
	}

	/**
	 * The player plays the character seated in the loaded bracket.
	 */
	static void loadPlayerState() {
		playerCharacter = slotTeams[playerSlot];
	}

	/**
	 * Runs after record 3 (career) or 6 (tournament) is loaded: the career plays its custom player
	 * 11 and starts the meter at the saved ranking points; the tournament plays the player's seat.
	 */
	static void restoreProfile() {
		specialMode = gameType == 7;
		playerCharacter = specialMode ? 11 : slotTeams[playerSlot];
		meterValue = currentScore;
	}

	/**
	 * Record 4 or 6 removed: the bracket starts empty, with no seats, scores or counters.
	 */
	static void clearBoard() {
		clearSlots();
		resetBracket();
	}

	/**
	 * The points earned by the event are added to the rank meter, which the progress screen
	 * moves.
	 */
	static void addExperience(int points) {
		meterDelta += points;
	}

	/**
	 * Bounds the meter change, keeps the new ranking points in the profile and moves the career
	 * on to the next week.
	 */
	static void refreshProgress() {
		clampMeter();
		currentScore = meterValue + meterDelta;
		advanceRound();
	}

	/**
	 * A popup over the map is closed; the map is then repainted whole.
	 */
	static void dismissShopPopup() {
		dismissPopup();
		screenDirty = true;
	}

	/**
	 * The effect's counter starts again for the next effect.
	 */
	static void endEffect() {
		shakeTicks = 0;
	}

	/**
	 * Leaving the platform screen reloads the menu through state 4, as from the title: the screen
	 * released the game resources already, so the main menu's load (which releases them) is not used.
	 */
	static void closePlatformScreen() {
		setRootScreen(4);
	}

	/**
	 * The created character becomes the career's custom player, starting at the initial ranking
	 * points.
	 */
	static void applyCharacter() {
		specialMode = true;
		meterValue = currentScore;
	}

	/**
	 * The profile screen shows and recolours the player's character.
	 */
	static void initCustomize() {
		primaryAnim = createPlayerAnim();
		primaryAnim.source.setPalette(buildPalette(playerEntry, colorChoices), 0, null);
		secondaryAnim = primaryAnim;
	}
	// ---- engine: canvas members the match engine (GameScreen) and AiPlayer use ----

	// Loading-screen tip pairs, built from strings 87 to 91 of category 2 on first use.
	static String[][] tipTexts;
	// The scene sheet freed with the match.
	static FrameSource levelData;
	// Loader step 18 and on waits until this is set (menus: resetState/finishLoading).
	static boolean loadingDone;
	// Counts loaded matches; more than one skips the tutorial start.
	static int matchesPlayed;
	// Set when a point was held back because the canvas was hidden as it started.
	static boolean holdFlag;
	static boolean roundFlag;
	// The previous screen's image and data, dropped once loading is over.
	static Object oldScreen, oldScreenData;
	// Outputs of GameScreen.projectToScreen, AiPlayer.predictContact and AiPlayer.aimPoint.
	static int[] screenPoint = new int[2], contactPoint = new int[4], scratch = new int[8];
	// AI skill bonus per difficulty (partyState[1]), added from level 6 on.
	static int[] bonus = new int[] { 0, 1, 2 };
	// Both set make the AI return at once.
	static boolean debugEnabled = false, debugReflex = false;

	/**
	 * Persistent progress flags are the bits of progressFlags, which record 2 keeps.
	 */
	static boolean isUnlocked(int flag) {
		return (progressFlags & 1 << flag) != 0;
	}

	static void setFlag(boolean set, int flag) {
		if (set) {
			progressFlags |= 1 << flag;
		} else {
			progressFlags &= ~(1 << flag);
		}
		transferRecord(true, 2);
	}

	/**
	 * A point that starts while the canvas is hidden is held; it goes on once the canvas is back.
	 */
	static boolean shouldHold() {
		return paused;
	}

	static boolean canResume() {
		if (holdFlag && !paused) {
			holdFlag = false;
			return true;
		}
		return false;
	}

	/**
	 * Top layer of the match frame: the floating popups.
	 */
	static void flushScreen() {
		drawPopups();
	}

	/**
	 * Match result (phase 7): both players' games per set as scoreboard rows, the winner's row
	 * marked and the sets won in the last cell.
	 */
	static void drawResults() {
		int[] setsA = new int[GameScreen.bestOfSets];
		int[] setsB = new int[GameScreen.bestOfSets];
		for (int i = 0; i < GameScreen.bestOfSets; i++) {
			setsA[i] = GameScreen.setGames[i][0];
			setsB[i] = GameScreen.setGames[i][1];
		}
		drawScoreboard(GameScreen.playerA.displayName(), setsA, String.valueOf(GameScreen.setsWon[0]),
				GameScreen.setsWon[0] > GameScreen.setsWon[1], 90);
		drawScoreboard(GameScreen.playerB.displayName(), setsB, String.valueOf(GameScreen.setsWon[1]),
				GameScreen.setsWon[1] > GameScreen.setsWon[0], 102);
	}
	// ---- menus: start-up, loading, main menu screens, exhibition setup, versus, pause ----

	/**
	 * A new load starts with the engine's start-up held back; finishLoading lets it run.
	 */
	static void resetState() {
		loadingDone = false;
	}

	/**
	 * Before the collection that follows, mode 2 drops every pooled object; any other mode keeps
	 * them for reuse.
	 */
	static void applyMode(int mode) {
		if (mode == 2) {
			clearPool();
		} else {
			markPoolUnused();
		}
	}

	/**
	 * Ends a match or event load (states 40 and 44, which both load through GameScreen.loadMatchStep): the
	 * loader starts the play only once loadingDone is set, so one more step is run here. The new
	 * screen then opens behind the band wipe that drawInterface draws.
	 */
	static void finishLoading() {
		loadingDone = true;
		GameScreen.loadMatchStep();
		resetWipe(12, false);
	}

	/**
	 * The screen reached after a load starts with no key down and no key sequence half typed; a
	 * nonzero all also drops the sequences already completed.
	 */
	static void resetInput(int all) {
		resetKeys();
		for (int i = 0; i < keySequenceIndex.length; i++) {
			keySequenceIndex[i] = 0;
			if (all != 0) {
				clearKeySequenceDone(i);
			}
		}
	}

	/**
	 * Drawn over every frame after the state has painted, inside the given area: the band wipe
	 * that finishLoading arms; runWipe draws nothing once it is over.
	 */
	static void drawInterface(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		runWipe();
	}

	/**
	 * Raises the notice id, or clears it when show is false. hintShown says a notice is up and
	 * noticeId holds its id.
	 */
	static void showNotice(boolean show, int id) {
		hintShown = show;
		noticeId = id;
	}

	static boolean popupPending(int id) {
		return hintShown && noticeId == id;
	}

	static void dismissPopup() {
		hintShown = false;
	}

	/**
	 * A new session, chosen from the main menu (exhibition 5, options 11) or at the end of an
	 * event: no opponent details, no result, options from the settings, and the value labels of
	 * the screen that opens next (the options rows of load step 3, or the setup rows of step 17).
	 */
	static void clearSession() {
		resetCursor();
		optionLabels = gameType == 11 ? menuValues : optionValues;
	}

	/**
	 * Main menu quick match (items 4 and 8): no session and no tournament result left over.
	 */
	static void resetGame() {
		resetCursor();
		resetBracket();
	}

	/**
	 * The player's own figure on the icon sheet, which the callers then recolour.
	 */
	static AnimationCursor createPlayerAnim() {
		return new AnimationCursor(iconSheet, 0, 0);
	}

	/**
	 * The exhibition's choices become the settings the next session starts from: copySettingsToParty
	 * reads them back into options 1 to 3 the same way.
	 */
	static void applyOptions() {
		settings[3] = partyState[1];
		settings[1] = partyState[2];
		settings[2] = partyState[3];
	}

	/**
	 * Player selection starts with no pick (exhibition from setup 51, tournament 54); the
	 * exhibition also builds its four portraits and opens selection 52.
	 */
	static void initSetup() {
		resetSelection();
		if (getCurrentScreen() == 51) {
			initPortraits();
		}
	}

	/**
	 * Exhibition setup (state 51), laid out like the options menu: a value box per row, the
	 * chosen value from optionChoice, and the selected row's own text in the hint bar.
	 */
	static void paintGameSetup() {
		if (screenDirty) {
			drawDialog(resolveString(1, 108), 2, 1);
		}
		int y = 71;
		for (int row = 0; row < menuItems.length; row++) {
			if (screenDirty || cursor == row) {
				drawMenuRow(menuItems[row], optionLabels[row], 15, y, 191, optionBoxWidths[row], optionChoice[row], cursor == row,
						findLockedOption(null, row) >= 0);
			}
			y += 17;
		}
		screenDirty = false;
		fillColorRect(screenGraphics, 9313799, 0, 185, 208, 8);
		drawLabelCell(mainFont, resolveString(1, menuItems[cursor]), 208, 186, 0, 4);
	}

	/**
	 * Index of the value a row is held at, or -1 when it can be changed: a row whose label set
	 * (labels, or optionLabels when null) offers a single value is held at it.
	 */
	static int findLockedOption(String[][] labels, int row) {
		if (labels == null) {
			labels = optionLabels;
		}
		if (row >= labels.length || labels[row].length > 1) {
			return -1;
		}
		return 0;
	}

	/**
	 * Input of the text screens: the list of menu 4 (main menu item 12), opened in place of the
	 * main menu, and the pages 26 and 27 pushed over it, like the pause menu opens them.
	 */
	static void updateTextScreen() {
		if ((keysPressed & 0x20000) != 0) {
			if (menuId == 4) {
				openMenu(1);
			} else {
				popMenu();
			}
			return;
		}
		if (menuId == 26) {
			if ((keysPressed & 0x3050) != 0) {
				helpPageIndex += (keysPressed & 0x1010) != 0 ? -1 : 1;
				helpPageIndex = (itemCount + helpPageIndex) % itemCount;
			}
		} else if (menuId == 4 && menuItems.length > 0) {
			if ((keysPressed & 0x4004) != 0) {
				cursor = cursor - 1 < 0 ? menuItems.length - 1 : cursor - 1;
			} else if ((keysPressed & 0x8100) != 0) {
				cursor = cursor + 1 >= menuItems.length ? 0 : cursor + 1;
			} else if ((keysPressed & 0x50020) != 0) {
				pushMenu(menuItems[cursor] == 26 ? 26 : 27);
			}
		}
	}

	/**
	 * The menu music now, or, while a load is running (a drill chosen in menu 6), once the load
	 * back to the main menu ends.
	 */
	static void playMusic() {
		if (getCurrentScreen() == 11) {
			musicPending = true;
		} else {
			playSound(0, false);
		}
	}

	/**
	 * Back to the main menu state from the screens it opened.
	 */
	static void refreshMenu() {
		setRootScreen(6);
	}

	/**
	 * Drops the figure built for the slot menu 11.
	 */
	static void freeImages() {
		primaryAnim = null;
		collectGarbage();
	}

	/**
	 * Leaving the slot menu 11 forgets that the loaded slot can be continued.
	 */
	static void clearSaveInfo() {
		resumeAvailable = false;
	}

	/**
	 * Keeps the match in progress: a career match in record 5, a tournament match in record 7;
	 * an exhibition has no record.
	 */
	static void backupMatch() {
		if (specialMode) {
			transferRecord(true, 5);
		} else if (gameType == 6) {
			transferRecord(true, 7);
		}
	}

	/**
	 * Opens the page of the pause state 42: menu 20, 25 or 28, or the attribute sliders (100).
	 */
	static void openPausePage(int menu) {
		subPage = menu == 100 ? 1 : 0;
		pushMenu(menu);
	}

	/**
	 * A drill given up from the pause menu still costs its week; the session is cleared unless
	 * kept.
	 */
	static void prepareLevel(boolean advance, boolean keepSession) {
		if (advance) {
			advanceRound();
		}
		if (!keepSession) {
			clearSession();
		}
	}

	/**
	 * Leaves every screen pushed over the bottom one (the pause state over play) and empties the
	 * menu history.
	 */
	static void resetStack() {
		while (stackTop > 0) {
			popScreen();
		}
		resetMenu();
	}

}
