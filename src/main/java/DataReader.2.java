/*
 * Drives a fixed 208 by 208 canvas through numbered screen states, each run by dispatch in
 * separate enter, update, paint and leave phases. Static fields carry everything between phases
 * and screens. keysPressed is the key bit mask read by update phases, and screenDirty gates
 * redrawing of static backgrounds. cursor, menuItems and menuId describe the open menu, and
 * stateStack[stateStackTop] is the running state that steps compare against before switching.
 * State 0 unpacks the packed tables into this class, GameData and GameMode, and startup then goes
 * through the splash, logo (101), the settings prompt (2), the title (3), the sliding menu (5) and
 * the main menu (6). Loading screen 11 steps a loader chosen by nextState until it reports -1, and
 * states 40 and 44 advance a GameMode or EventMode from their paint phase, switching to whatever
 * state those return.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DataReader extends Canvas implements Runnable
{
	/**
	 * Fill color of the panel drawn behind tips on the loading screen.
	 */
	private static int panelColor = 9650972;
	private static int startValue = 50;
	private static int[] presetValues = {50, 30, 24, 58, 43};
	private static int[] idPair1 = {267, 275};
	private static int[] idPair2 = {268, 277};
	private static int[] idPair3 = {269, 279};
	private static int[] idPair4 = {270, 281};
	private static int[] idPair5 = {271, 283};
	private static int[] idPair6 = {272, 284};
	private static int[] idPair7 = {273, 287};
	private static short[] pointTable = {140, 43, 279, 136, 25, 46, 134, 45, 125, 46, 167, 56, 144, 46, 64, 131, 129, 30, 174,
			27, 145, 37, 139, 37, 183, 29, 144, 45, 145, 42};
	private static String[] labels;
	private static byte[] bytes410;
	private static short[] shorts377;
	private static byte[] bytes388;
	private static String[] cachedTexts = null;
	private static String[] cachedLabels = null;
	static byte[][] byteGrid432;
	static byte[][] byteGrid611;
	static byte[][] probArr;
	static byte[][] bonusProbArr;
	static byte[] teamArr;
	private static String[] textLines;
	private static byte[][] byteGrid855;
	private static int lives = 0;
	private static int hintCount = 0;
	private static int auxValue;
	public static boolean needsRedraw;
	static Graphics screenGraphics;
	static int[] fadeTable;
	static int[] tempInts;
	static int[] extraInts;
	/**
	 * primaryAnim is reassigned per screen: the player character in states 20, 22 and 53, a ui
	 * frame in the shop, whose character preview lives in previewAnim instead.
	 */
	private static SpriteInstance primaryAnim;
	private static SpriteInstance secondaryAnim;
	private static SpriteInstance previewAnim;
	private static SpriteInstance menuAnim;
	public static boolean optionFlag;
	private static Thread gameThread;
	static Sprite smallFont;
	private static Sprite largeFont;
	static Sprite buttonFont;
	static Sprite bottomPane;
	static Sprite titleFont;
	static Sprite textFont;
	static Sprite cursorSprite;
	private static Sprite logoSprite;
	static Sprite uiSprite;
	static Sprite bannerSprite;
	static Sprite menuSprite;
	static Sprite iconSprite;
	static Sprite confirmSprite;
	private static Sprite characterSprite;
	private static Sprite splashSprite;
	/**
	 * Moment the splash timing starts; state 0 keeps the splash until three seconds after it.
	 */
	public static long splashStartTime;
	static GameMode gameMode;
	static EventMode eventMode;
	static int[] selections;
	private static String[][] stringTable;
	static int[] settings;
	private static String[][] menuTexts;
	public static int playerTeam;
	public static int opponentTeam;
	public static int opponentInfo0;
	public static int opponentInfo1;
	public static int sideTeamA;
	public static int sideTeamAInfo0;
	public static int sideTeamAInfo1;
	public static int sideTeamB;
	public static int sideTeamBInfo0;
	public static int sideTeamBInfo1;
	static int modeValue;
	private static Object[] objectPool;
	private static byte[] byteBuffer;
	private static final Random random;
	private long lastFrameTime;
	static int frameCounter;
	private static byte[][] scratchGrid;
	/**
	 * State that popup screen 61 switches back to once confirmed.
	 */
	private static int returnState;
	/**
	 * Frames left on the logo screen: set to 30 on entry and decremented once per update.
	 */
	private static int logoTimer;
	private static boolean uiLoaded;
	/**
	 * Stack of states whose entry at stateStackTop is the one running; several steps compare it
	 * with the state they want before switching.
	 */
	private static int[] stateStack;
	private static int stateStackTop;
	/**
	 * Step reached by the stepped loader; the loading screen uses it to decide when to draw its
	 * panel and when to pick a tip.
	 */
	static int loadingStep;
	/**
	 * When set, finishing a load into state 6 starts the menu music; the flag is cleared once
	 * used.
	 */
	private static boolean musicPending;
	/**
	 * Target of loading screen 11, which also decides which loader is stepped and which tip is
	 * shown.
	 */
	private static int nextState;
	/**
	 * Last loader result: a percentage clamped to 100, or -1 once the loader reports completion.
	 */
	private static int loadProgress;
	/**
	 * Held on while the shop target (23) is loading and cleared once the loader reaches step 28,
	 * or by state 100.
	 */
	private static boolean partialLoad;
	/**
	 * When set, the loading screen draws only a progress bar and no menu sprites; cleared when a
	 * loading screen ends.
	 */
	private static boolean simpleLoading;
	/**
	 * Marks that the loader has reported -1 once; the loading screen switches on the next -1 after
	 * that.
	 */
	static boolean loadFinished;
	/**
	 * Tip chosen at one fixed loading step, so the same tip stays on screen for the rest of the
	 * load.
	 */
	private static int tipIndex;
	private static Sprite titleSprite;
	private static boolean titleShown;
	/**
	 * Key bit mask for the frame. In these handlers 0x20000 acts as back, 0x50020 as confirm,
	 * 0x4004 and 0x8100 move the cursor to a lower and higher index, and 0x1010 and 0x2040 step a
	 * value down and up.
	 */
	static int keysPressed;
	private static int miscValue1;
	static String[][] textTables;
	private static int miscValue2;
	private static int miscValue3;
	private static int miscValue4;
	private static int miscValue5;
	private static int miscValue6;
	private static int miscValue7;
	private static int miscValue8;
	private static int miscValue9;
	private static int miscValue10;
	/**
	 * Page of options state 42: 0 is the option menus, 1 the slider page.
	 */
	private static int subPage;
	/**
	 * Off-screen image the title is drawn into once and copied to the screen on every title frame.
	 */
	private static Image titleBuffer;
	static Sprite extraSprite;
	/**
	 * Color choices per body part; colorChoices holds the chosen index per part and customParts
	 * maps each cursor row of the color menu to a part.
	 */
	private static int[][] colorOptions;
	private static byte[] colorChoices;
	private static int[] customParts;
	/**
	 * Screen-effect state for state 41: update count, effect kind, random shake offsets and a done
	 * flag that makes the next update pop the effect.
	 */
	private static int shakeTicks;
	private static int effectType;
	private static int shakeX;
	private static int shakeY;
	private static boolean effectDone;
	private static int miscValue11;
	/**
	 * Shop grid of item codes indexed by shopRow and shopColumn; itemData holds 10 shorts per item
	 * code, of which field 7 is compared with the player stat before buying.
	 */
	private static byte[][] shopItems;
	private static short[] itemData;
	private static int miscValue12;
	private static int shopRow;
	private static int shopColumn;
	static boolean specialMode;
	private static String playerName;
	private static int miscValue13;
	private static int statIndex;
	private static short[] shorts968;
	private static short[] shorts979;
	private static byte[] matchResults;
	private static byte[] unlockedItems;
	/**
	 * Name text including the pending multi-tap character; playerName holds only the committed
	 * characters.
	 */
	private static String nameBuffer;
	/**
	 * Digit key being cycled and the position within its keyChars row.
	 */
	private static int keyGroup;
	private static int charIndex;
	/**
	 * Frames until the pending character commits by itself; 0 means nothing is pending.
	 */
	private static int commitDelay;
	/**
	 * Characters per digit key, indexed by the digit 0 to 9.
	 */
	private static char[][] keyChars;
	/**
	 * True while key presses edit the name.
	 */
	private static boolean editingName;
	/**
	 * Nine rows of two bytes, built once on entering state 22.
	 */
	private static byte[][] optionCounts;
	private static int miscValue14;
	/**
	 * X and y left by the bracket line drawing; a badge is drawn only when x is not 0.
	 */
	private static int[] highlightPos;
	/**
	 * Set once the bracket screen accepts keys; until then its soft keys are hidden.
	 */
	private static boolean bracketReady;
	private static int bracketTimer;
	private static byte[][] bracketResults;
	/**
	 * Trophy sprites, chosen per tournament by byte 5 of its tournamentData record.
	 */
	private static Sprite[] trophySprites;
	/**
	 * Result of the last bracket match: positive advances the player, 0 means no match yet, any
	 * other value is a non-advancing result.
	 */
	private static int matchOutcome;
	private static int playerSlot;
	/**
	 * Team in each bracket slot; bracketInfo holds two extra values per slot that are copied into
	 * the match fields.
	 */
	private static int[] bracketTeams;
	private static byte[][] bracketInfo;
	/**
	 * Rounds played, rounds in total, and rounds per stage, used to find how many rounds the last
	 * stage has.
	 */
	private static int currentRound;
	private static int roundCount;
	private static int roundsPerStage;
	static int tournamentIndex;
	/**
	 * Tournament records of 11 bytes each, indexed by tournamentIndex.
	 */
	private static byte[] tournamentData;
	/**
	 * Wrapped text split into pages; slot 0 is null, so page p sits at index p + 1.
	 */
	private static String[] textPages;
	private static int cursor;
	private static int[] menuItems;
	private static int menuId;
	/**
	 * Set when a screen must repaint its static background; paint code draws it once and clears
	 * the flag.
	 */
	private static boolean screenDirty;
	static int gameType;
	/**
	 * X of each of the six sliding menu rows; the array is kept between entries.
	 */
	private static int[] slideX;
	/**
	 * Choice per row of the setup screen, each wrapping within the matching optionLabels row.
	 */
	private static int[] optionChoice;
	private static String[][] optionLabels;
	/**
	 * Whether a saved record was found on entering state 20 or 53.
	 */
	private static boolean resumeAvailable;
	static Sprite highlightFont;
	/**
	 * Slider values, held in 1..6 by the slider page of state 42.
	 */
	private static byte[] sliderValues;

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
				((MIDlet) GloftRGAR.instance).platformRequest(url);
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
					titleBuffer = Image.createImage(208, 208);
					loadArchive("/it", false);
					splashSprite = loadSprite(null, false, 0, false);
					// Blobs 3 and 4 are the index and data read by each unpackTable call below.
					// Going by the casts, the first argument is the number of array dimensions and
					// the fourth the element type, 0 for byte, 1 for short and 2 for int; the
					// second argument is always the third plus 3, except in the first call.
					byte[] tableIndex = loadData(3, false, null);
					byte[] tableData = loadData(4, false, null);
					int[][] levelTable;
					// The two-dimensional int level table is flattened and converted into the byte
					// array tournamentData, read later as 11-byte records per tournament.
					tournamentData = (byte[]) convertTable((Object) flattenTable((Object) (levelTable = (int[][]) unpackTable(2, 3, 0, 2, tableData, tableIndex))), 0);
					shorts377 = (short[]) unpackTable(1, 377, 374, 1, tableData, tableIndex);
					bytes388 = (byte[]) unpackTable(1, 388, 385, 0, tableData, tableIndex);
					unpackTable(1, 399, 396, 0, tableData, tableIndex);
					bytes410 = (byte[]) unpackTable(1, 410, 407, 0, tableData, tableIndex);
					unpackTable(1, 421, 418, 0, tableData, tableIndex);
					byteGrid432 = (byte[][]) unpackTable(2, 432, 429, 0, tableData, tableIndex);
					byteGrid611 = (byte[][]) unpackTable(2, 611, 608, 0, tableData, tableIndex);
					probArr = (byte[][]) unpackTable(2, 790, 787, 0, tableData, tableIndex);
					bonusProbArr = (byte[][]) unpackTable(2, 817, 814, 0, tableData, tableIndex);
					teamArr = (byte[]) unpackTable(1, 844, 841, 0, tableData, tableIndex);
					byteGrid855 = (byte[][]) unpackTable(2, 855, 852, 0, tableData, tableIndex);
					colorOptions = (int[][]) unpackTable(2, 882, 879, 2, tableData, tableIndex);
					shorts968 = (short[]) unpackTable(1, 968, 965, 1, tableData, tableIndex);
					shorts979 = (short[]) unpackTable(1, 979, 976, 1, tableData, tableIndex);
					GameData.bytes990 = (byte[]) unpackTable(1, 990, 987, 0, tableData, tableIndex);
					GameData.ints1001 = (int[]) unpackTable(1, 1001, 998, 2, tableData, tableIndex);
					GameData.shorts1012 = (short[]) unpackTable(1, 1012, 1009, 1, tableData, tableIndex);
					GameData.shorts1023 = (short[]) unpackTable(1, 1023, 1020, 1, tableData, tableIndex);
					GameData.bytes1034 = (byte[]) unpackTable(1, 1034, 1031, 0, tableData, tableIndex);
					GameData.ints1045 = (int[]) unpackTable(1, 1045, 1042, 2, tableData, tableIndex);
					GameData.shorts1056 = (short[]) unpackTable(1, 1056, 1053, 1, tableData, tableIndex);
					GameData.shorts1067 = (short[]) unpackTable(1, 1067, 1064, 1, tableData, tableIndex);
					GameData.ints1078 = (int[]) unpackTable(1, 1078, 1075, 2, tableData, tableIndex);
					GameData.shorts1089 = (short[]) unpackTable(1, 1089, 1086, 1, tableData, tableIndex);
					GameData.shorts1100 = (short[]) unpackTable(1, 1100, 1097, 1, tableData, tableIndex);
					GameData.bytes1111 = (byte[]) unpackTable(1, 1111, 1108, 0, tableData, tableIndex);
					GameData.bytes1122 = (byte[]) unpackTable(1, 1122, 1119, 0, tableData, tableIndex);
					GameData.bytes1133 = (byte[]) unpackTable(1, 1133, 1130, 0, tableData, tableIndex);
					GameData.bytes1144 = (byte[]) unpackTable(1, 1144, 1141, 0, tableData, tableIndex);
					GameData.bytes1155 = (byte[]) unpackTable(1, 1155, 1152, 0, tableData, tableIndex);
					GameData.bytes1166 = (byte[]) unpackTable(1, 1166, 1163, 0, tableData, tableIndex);
					unpackTable(1, 1177, 1174, 0, tableData, tableIndex);
					GameData.shorts1188 = (short[]) unpackTable(1, 1188, 1185, 1, tableData, tableIndex);
					GameData.shorts1199 = (short[]) unpackTable(1, 1199, 1196, 1, tableData, tableIndex);
					GameData.shorts1210 = (short[]) unpackTable(1, 1210, 1207, 1, tableData, tableIndex);
					GameData.byteGrid1221 = (byte[][]) unpackTable(2, 1221, 1218, 0, tableData, tableIndex);
					GameData.shorts1264 = (short[]) unpackTable(1, 1264, 1261, 1, tableData, tableIndex);
					GameData.shorts1275 = (short[]) unpackTable(1, 1275, 1272, 1, tableData, tableIndex);
					GameData.shorts1286 = (short[]) unpackTable(1, 1286, 1283, 1, tableData, tableIndex);
					GameData.shorts1297 = (short[]) unpackTable(1, 1297, 1294, 1, tableData, tableIndex);
					GameData.shorts1308 = (short[]) unpackTable(1, 1308, 1305, 1, tableData, tableIndex);
					GameData.byteGrid1319 = (byte[][]) unpackTable(2, 1319, 1316, 0, tableData, tableIndex);
					GameData.byteGrid1402 = (byte[][]) unpackTable(2, 1402, 1399, 0, tableData, tableIndex);
					GameData.byteGrid1485 = (byte[][]) unpackTable(2, 1485, 1482, 0, tableData, tableIndex);
					GameData.bytes1520 = (byte[]) unpackTable(1, 1520, 1517, 0, tableData, tableIndex);
					GameData.byteTables1531 = (byte[][][][]) unpackTable(4, 1531, 1528, 0, tableData, tableIndex);
					GameData.shortGrid2174 = (short[][]) unpackTable(2, 2174, 2171, 1, tableData, tableIndex);
					GameData.byteGrid2209 = (byte[][]) unpackTable(2, 2209, 2206, 0, tableData, tableIndex);
					GameData.byteGrid2244 = (byte[][]) unpackTable(2, 2244, 2241, 0, tableData, tableIndex);
					GameData.byteCube2323 = (byte[][][]) unpackTable(3, 2323, 2320, 0, tableData, tableIndex);
					GameMode.byteGrid2454 = (byte[][]) unpackTable(2, 2454, 2451, 0, tableData, tableIndex);
					GameMode.bytes2497 = (byte[]) unpackTable(1, 2497, 2494, 0, tableData, tableIndex);
					// Runs only after every table above is assigned, and is followed by
					// PlatformUtil setup with the MIDlet instance.
					initAfterLoad();
					PlatformUtil.init(GloftRGAR.instance);
					String appProperty;
					String trimmed;
					// The URL-IGE property is only looked at when present and, once trimmed,
					// neither "0" nor "DEL" in any letter case.
					if ((appProperty = ((MIDlet) GloftRGAR.instance).getAppProperty("URL-IGE")) != null
							&& (trimmed = appProperty.trim()).compareTo("0") != 0 && trimmed.toUpperCase().compareTo("DEL") != 0)
					{
						trimmed.toLowerCase().startsWith("http://");
					}
					// The three-second minimum is measured from here, after the tables are in
					// memory, not from the start of the phase.
					splashStartTime = System.currentTimeMillis();
					loadState(-1);
					return;
				}
				// The splash ends only when loadNextStep returns -1 and three seconds have passed:
				// a load done at 1.2 s still waits until 3 s, while one done at 4 s moves on in
				// that same update.
				if (phase == 1)
				{
					// the splash stays at least three seconds, until loading is done
					if ((loadProgress = loadNextStep()) == -1 && System.currentTimeMillis() - splashStartTime >= 3000L)
					{
						switchState(101);
						// Saved records 2 and 14 are read back only when they exist, so a first
						// run keeps the default values.
						if (hasRecord(2))
						{
							syncRecord(false, 2);
						}
						if (hasRecord(14))
						{
							syncRecord(false, 14);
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
						splashSprite.drawFrame(screenGraphics, 0, 104, 104, 0);
						screenDirty = false;
					}
					if (loadProgress >= 0)
					{
						drawProgress(15709704, 184, 120, 3, loadProgress);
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
						switchState(3);
					}
					return;
				}
				if (phase == 2)
				{
					if (screenDirty)
					{
						fillRect(screenGraphics, 0, 0, 0, 208, 208);
						uiSprite.setPalette(0);
						// The prompt text is centered in frame 8 by adding half the frame size to
						// its corner; a box 132 wide at x 38 puts the text center at 104.
						int boxWidth = uiSprite.getFrameWidth(8);
						int boxHeight = uiSprite.getFrameHeight(8);
						uiSprite.drawFrame(screenGraphics, 8, 38, 75, 0);
						smallFont.drawString(screenGraphics, getText(1, 1), 38 + (boxWidth >> 1), 75 + (boxHeight >> 1), 3);
						int keyWidth = uiSprite.getFrameWidth(7);
						int keyHeight = uiSprite.getFrameHeight(7);
						// Both soft-key frames sit on the bottom edge; the left label is centered
						// at half the frame width and the right one at a fixed x of 186.
						int keyCenterY = 208 - (keyHeight >> 1);
						uiSprite.drawFrame(screenGraphics, 7, 0, 208 - keyHeight, 0);
						uiSprite.drawFrame(screenGraphics, 7, 164, 208 - keyHeight, 0);
						smallFont.drawString(screenGraphics, getText(0, 5), keyWidth >> 1, keyCenterY, 3);
						smallFont.drawString(screenGraphics, getText(0, 6), 186, keyCenterY, 3);
						screenDirty = false;
					}
					return;
				}
				if (phase == 3)
				{
					// Leaving the prompt paints black with an empty progress bar, which stays
					// until the next state paints.
					fillRect(screenGraphics, 0, 0, 0, 208, 208);
					drawProgress(15709704, 184, 120, 3, 0);
					return;
				}
				return;
			case 3:
				if (phase == 0)
				{
					if (settings[0] == 0)
					{
						stopSound();
						playSound(0, false);
					}
					return;
				}
				if (phase == 1)
				{
					// Confirming bakes the title sprite into titleBuffer with palette 1 and drops
					// the sprite, so later title frames work from the buffer alone; titleShown
					// records that this happened.
					if ((keysPressed & 0x10020) != 0)
					{
						titleShown = true;
						titleSprite.setPalette(1);
						titleSprite.drawFrame(titleBuffer.getGraphics(), 0, 0, 0, 0);
						titleSprite = null;
						switchState(5);
					}
					return;
				}
				if (phase == 2)
				{
					clipArea(screenGraphics, 0, 0, 208, 208);
					// The whole title comes from the buffer each frame; the stripe at y 63 is
					// drawn over it as the backdrop of the prompt.
					screenGraphics.drawImage(titleBuffer, 0, 0, 0);
					fillRect(screenGraphics, 9313799, 0, 63, 208, 9);
					// blinking prompt
					if (frameCounter % 12 < 6)
					{
						// The prompt shows while frameCounter % 12 is below 6: frames 0 to 5
						// shown, 6 to 11 hidden, and so on.
						smallFont.setPalette(0);
						smallFont.drawString(screenGraphics, getText(0, 7), 104, 67, 3);
					}
					// titleFont switches to palette 1 only for the footer and returns to 0, the
					// palette other screens draw it with.
					titleFont.setPalette(1);
					titleFont.drawString(screenGraphics, getText(1, 242), 104, 204, 33);
					titleFont.setPalette(0);
					return;
				}
				return;
			case 4:
				if (phase == 0)
				{
					// State 4 only hands over to the loader with state 5 as its target.
					loadState(5);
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
					prepareMenu(1);
					if (settings[0] == 0)
					{
						playSound(0, false);
					}
					return;
				}
				if (phase == 2)
				{
					drawScreenFrame((String) null, -1, -1);
					menuSprite.drawFrame(screenGraphics, 5, 0, 0, 0);
					titleFont.drawText(screenGraphics, getText(0, 75), 69, 6, 0);
					menuSprite.drawFrame(screenGraphics, 6, 0, 0, 0);
					uiSprite.setPalette(1);
					// menu rows slide in from the right
					for (int row = 0; row < 6; row++)
					{
						// Rows are 15 px apart from y 61, each label drawn 120 px right of its row
						// frame.
						int rowY = 61 + row * 15;
						menuSprite.drawFrame(screenGraphics, 2, slideX[row] - 8, rowY, 0);
						largeFont.drawString(screenGraphics, getText(1, menuItems[row]), slideX[row] + 128 - 8, rowY + 4, 24);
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
						switchState(6);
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
					prepareMenu(1);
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
					paintInfo();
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
							closeSubMenu();
							popState();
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
							openSubMenu(13 + cursor);
							if (menuItems != null && menuItems.length > 1)
							{
								// split the wrapped text into pages
								String text = getText(1, menuItems[1]);
								textFont.wrapText(text, 172);
								// Lines per page assume the 8 px spacing the page paint sets: with
								// a line height of 10 that is 118 / 18 = 6, so 14 wrapped lines
								// give 2 full pages plus 1 for the remainder, 3 pages.
								int linesPerPage = 118 / (textFont.getLineHeight() + 8);
								int pageCount;
								(textPages = new String[(pageCount = Sprite.lineCount / linesPerPage + (Sprite.lineCount % linesPerPage == 0 ? 0 : 1)) + 1])[0] = null;
								// Sprite.lineOffsets holds a start and end offset per wrapped
								// line, so each page runs from the start of its first line to the
								// end of its last, with the last page cut at lineCount - 1.
								for (int page = 0; page < pageCount; page++)
								{
									int firstLine = page * linesPerPage;
									int lastLine;
									if ((lastLine = (page + 1) * linesPerPage - 1) > Sprite.lineCount - 1)
									{
										lastLine = Sprite.lineCount - 1;
									}
									textPages[page + 1] = text.substring(Sprite.lineOffsets[firstLine << 1], Sprite.lineOffsets[(lastLine << 1) + 1]);
								}
								return;
							}
						}
					}
					else
					{
						if ((keysPressed & 0x20000) != 0)
						{
							closeSubMenu();
							// Closing the text clears the pages and puts the shared cursor back on
							// the first list entry, since it was used as the page index.
							textPages = null;
							cursor = 0;
							return;
						}
						// Pages only move forward, stopping at index textPages.length - 2, the
						// last page; back leaves the text instead.
						if ((keysPressed & 0x40000) != 0 && cursor < textPages.length - 2)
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
							drawScreenFrame((String) null, 2, 3);
							menuSprite.drawFrame(screenGraphics, 5, 0, 0, 0);
							menuSprite.drawFrame(screenGraphics, 6, 0, 0, 0);
							titleFont.drawText(screenGraphics, getText(0, 75), 69, 6, 0);
							int itemHeight = uiSprite.getFrameHeight(23);
							uiSprite.getFrameWidth(11);
							int unusedCount = 0;
							for (int item = 0; item < menuItems.length; item++)
							{
								String label = getText(1, menuItems[item]);
								String labelCopy = label;
								int selectedFlag = cursor == item ? 1 : 0;
								int one = 1;
								int selected = selectedFlag;
								// Items are spaced by the middle frame height plus 5 px from y 57;
								// the selected one uses uiSprite palette 3, the rest palette 1.
								int itemY = 57 + item * (itemHeight + 5);
								int centerX = 104;
								String labelRef = label;
								String upper = label.toUpperCase();
								Sprite font;
								int lineHeight = (font = textFont).getLineHeight();
								int labelWidth;
								// Each item is a left cap, a tiled middle and a right cap around
								// the uppercased label, at least 117 px wide and centered on x
								// 104.
								if ((labelWidth = font.getStringWidth(upper)) < 117)
								{
									labelWidth = 117;
								}
								int leftWidth = uiSprite.getFrameWidth(21);
								uiSprite.getFrameWidth(22);
								int midWidth = uiSprite.getFrameWidth(23);
								int midHeight = uiSprite.getFrameHeight(23);
								int left = 104 - (labelWidth >> 1) - leftWidth;
								int offset = leftWidth;
								int clippedAt = -1;
								uiSprite.setPalette(selected != 0 ? 3 : 1);
								uiSprite.drawFrame(screenGraphics, 21, left, itemY, 0);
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
										clipArea(screenGraphics, left + clippedAt, itemY - 1, midWidth + 2, midHeight + 2);
									}
									uiSprite.drawFrame(screenGraphics, 23, left + offset, itemY, 0);
									offset += midWidth;
									// The full-screen clip is put back only after a clipped tile.
									if (clippedAt > 0)
									{
										clipArea(screenGraphics, 0, 0, 208, 208);
									}
								}
								uiSprite.drawFrame(screenGraphics, 22, left + offset, itemY, 0);
								uiSprite.setPalette(0);
								if (upper != null)
								{
									font.setPalette(0);
									font.drawString(screenGraphics, upper, 106, itemY + (lineHeight >> 1) + 2, 17);
								}
							}
							screenDirty = false;
						}
						// The ticker strip at y 185, 8 px high, is redrawn every frame under its
						// own clip, scrolling the name of the highlighted entry whether or not the
						// rest was redrawn.
						screenGraphics.setClip(0, 185, 208, 8);
						drawScreenFrame((String) null, 2, 3);
						fillRect(screenGraphics, 9313799, 0, 185, 208, 8);
						drawTicker(titleFont, getText(1, menuItems[cursor]), 208, 186, 0, 4);
						return;
					}
					// The right soft key is shown only while a further page exists.
					int pageCount = textPages.length - 1;
					if (screenDirty)
					{
						drawScreenFrame((String) null, 2, cursor < pageCount - 1 ? 3 : -1);
						menuSprite.drawFrame(screenGraphics, 5, 0, 0, 0);
						menuSprite.drawFrame(screenGraphics, 6, 0, 0, 0);
						fillRect(screenGraphics, 16777215, 10, 51, 188, 129);
						String pageText = textPages[cursor + 1];
						clipArea(screenGraphics, 18, 51, 208, 121);
						textFont.setPalette(1);
						// Line spacing is 8 only for this page, the value the page split assumed,
						// and is restored afterwards.
						int spacing = textFont.getLineSpacing();
						textFont.setLineSpacing(8);
						textFont.drawWrapped(screenGraphics, pageText, 18, 57, 0, 172);
						textFont.setLineSpacing(spacing);
						clipArea(screenGraphics, 0, 0, 208, 208);
						// The page label counts from 1, so the second of three pages reads "2/3"
						// after the word from table 0 entry 79.
						String pageLabel = new StringBuffer().append(getText(0, 79)).append(" ").append(cursor + 1).append("/")
								.append(pageCount).toString();
						textFont.getStringWidth(pageLabel);
						textFont.drawString(screenGraphics, pageLabel, 104, 173, 17);
						textFont.setPalette(0);
						textFont.drawWrapped(screenGraphics, getText(1, menuItems[0]), 139, 11, 3, 130);
						textFont.setPalette(0);
						screenDirty = false;
					}
					screenGraphics.setClip(0, 185, 208, 8);
					drawScreenFrame((String) null, 2, 3);
					fillRect(screenGraphics, 9313799, 0, 185, 208, 8);
					drawTicker(titleFont, getText(1, menuItems[0]), 208, 186, 0, 4);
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
							if ((loadProgress = loadNextStep()) >= 28)
							{
								partialLoad = false;
							}
							break;
						case 40:
							loadProgress = GameMode.loadGameStep();
							break;
						case 44:
							if (!loadFinished)
							{
								// Once loadFinished is set the event loader is no longer stepped
								// and -1 is reported directly.
								loadProgress = EventMode.loadEventStep();
								break;
							}
							loadProgress = -1;
							break;
						default:
							if ((loadProgress = loadNextStep()) >= 28)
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
							switchState(nextState);
							// && binds before ||: music starts when the new top state is 26, or
							// when it is 6 and musicPending is set.
							if (stateStack[stateStackTop] == 26 || stateStack[stateStackTop] == 6 && musicPending)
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
						drawProgress(15709704, 184, 120, 3, loadProgress);
						return;
					}
					// For targets other than 40 and 44, the header, panel and frame 27 appear only
					// from loadingStep 3; game and event loads draw them from step 0.
					int minStep = 0;
					if (screenDirty)
					{
						if (nextState != 40 && nextState != 44)
						{
							minStep = 3;
						}
						Object spare = null;
						fillRect(screenGraphics, 0, 0, 0, 208, 208);
						// Without menuSprite only the bar can be drawn, so the paint ends here.
						if (menuSprite == null)
						{
							drawProgress(15709704, 170, 104, 3, loadProgress);
							return;
						}
						menuSprite.drawFrame(screenGraphics, 5, 0, 0, 0);
						if (loadingStep >= minStep)
						{
							menuSprite.drawFrame(screenGraphics, 6, 0, 0, 0);
							titleFont.setPalette(0);
							titleFont.drawText(screenGraphics, getText(0, 75), 69, 6, 0);
							fillRect(screenGraphics, panelColor, 47, 72, 114, 85);
							int headerWidth = menuSprite.getFrameWidth(27);
							// The shift binds last, so this is (208 - headerWidth) / 2, centering
							// frame 27.
							menuSprite.drawFrame(screenGraphics, 27, 208 - headerWidth >> 1, 65, 0);
						}
						// a random tip is shown while loading
						switch (nextState)
						{
							// The tip is picked at one loader step and drawn from step 5 on: game
							// type 7 reads table 2 from entry 69, other game types table 2 from
							// entry 32, and the default case table 1 from entry 169.
							case 40:
								if (loadingStep == 1)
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
								if (loadingStep >= 5)
								{
									smallFont.drawString(screenGraphics, getText(0, 81), 104, 66, 17);
									if (gameType == 7)
									{
										drawTip(getText(2, 69 + tipIndex), true);
										screenDirty = false;
										break;
									}
									drawTip(getText(2, 32 + tipIndex), true);
									screenDirty = false;
								}
								break;
							case 44:
								// Event loads show the selected event's title instead of a tip,
								// once text table 3 is present.
								if (textTables[3] != null)
								{
									String eventName = getText(3, EventMode.titleIds[EventMode.selectedIndex]);
									smallFont.drawString(screenGraphics, getText(0, 20), 104, 66, 17);
									drawTip(eventName, false);
									screenDirty = false;
								}
								break;
							default:
								if (loadingStep == 2)
								{
									tipIndex = randomRange(0, 5);
								}
								// The default tip also needs text table 1 loaded, since its text
								// comes from there.
								if (loadingStep >= 5 && textTables[1] != null)
								{
									smallFont.drawString(screenGraphics, getText(0, 20), 104, 66, 17);
									String tip;
									drawTip(tip = getText(1, 169 + tipIndex), true);
									screenDirty = false;
								}
								break;
						}
					}
					titleFont.setPalette(0);
					// The y works out to 140 - lineHeight + 26, e.g. 158 for an 8 px line.
					titleFont.drawString(screenGraphics, getText(0, 77).toUpperCase(), 104, 140 - titleFont.getLineHeight() - -26, 17);
					titleFont.setPalette(0);
					drawProgress(15709704, 170, 104, 3, loadProgress);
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
					// menuAnim lives only while this screen is open and is dropped on leaving.
					menuAnim = new SpriteInstance(menuSprite, 4, 0);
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
							closeSubMenu();
							return;
						}
						if ((keysPressed & 0x50020) != 0)
						{
							if (gameType == 5)
							{
								beginMatch();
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
							// team index under the cursor.
							popState();
							closeSubMenu();
							characterSprite.applyPalette(characterPalette(cursor), 0, null);
							return;
						}
						if ((keysPressed & 0x50020) != 0)
						{
							openSubMenu(40);
						}
					}
					return;
				}
				if (phase == 2)
				{
					paintModeSelect();
					return;
				}
				if (phase == 3)
				{
					menuAnim = null;
					return;
				}
				return;
			case 20:
				if (phase == 0)
				{
					// A saved record 3 is read back, the cursor starts on the second entry, and
					// the player animation is rebuilt with the saved colors.
					if (hasRecord(3))
					{
						cursor = 1;
						syncRecord(false, 3);
						restoreProfile();
						primaryAnim = createPlayerAnim();
						int[] palette = buildPalette(fadeTable, colorChoices);
						primaryAnim.sprite.applyPalette(palette, 0, null);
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
					selections[0] = 0;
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
							selections[0] = 0;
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
								closeSubMenu();
								popState();
								return;
							}
							// back deletes the last character
							playerName = nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
							refreshName();
							return;
						}
						playerName = "";
						nameBuffer = "";
						keyGroup = 0;
						charIndex = 0;
						commitDelay = 0;
						closeSubMenu();
						popState();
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
								commitChar();
								charIndex = 0;
							}
							keyGroup = digit;
							char current;
							char ch = current = keyChars[keyGroup][charIndex];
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
							commitChar();
						}
						// The assignment runs only when 0x40000 is set, so confirm adopts
						// nameBuffer, pending character included, and proceeds only when the
						// trimmed name has at least 3 characters; playerTeam is set to 11 before
						// state 22.
						if ((keysPressed & 0x40000) != 0 && (playerName = nameBuffer).trim().length() >= 3)
						{
							playerTeam = 11;
							enterState(22);
						}
					}
					return;
				}
				if (phase == 2)
				{
					paintNameEntry();
					return;
				}
				return;
			case 22:
				if (phase == 0)
				{
					primaryAnim = new SpriteInstance(characterSprite, 0, 0);
					int[] palette = buildPalette(fadeTable, colorChoices);
					primaryAnim.sprite.applyPalette(palette, 0, null);
					// optionCounts is built once: row 0 counts the labels, row 1 has 3, and rows 2
					// to 8 have 1.
					if (optionCounts == null)
					{
						(optionCounts = new byte[9][2])[0][1] = (byte) labels.length;
						optionCounts[1][1] = 3;
						for (int row = 2; row < optionCounts.length; row++)
						{
							optionCounts[row][1] = 1;
						}
					}
					return;
				}
				if (phase == 1)
				{
					updateSummary();
					return;
				}
				if (phase == 2)
				{
					paintSummary();
					return;
				}
				return;
			case 23:
				if (phase == 0)
				{
					previewAnim = new SpriteInstance(characterSprite, 0, 0);
					int[] palette = buildPalette(fadeTable, colorChoices);
					previewAnim.sprite.applyPalette(palette, 0, null);
					primaryAnim = new SpriteInstance(uiSprite, 5, 0);
					secondaryAnim = new SpriteInstance(uiSprite, 6, 0);
					// Entering the shop saves record 3 before the grid is filled and the first
					// usable column picked.
					syncRecord(true, 3);
					initShop();
					fillShop();
					shopColumn = firstShopColumn();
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
							closeSubMenu();
							return;
						}
					}
					else if (menuId == 32)
					{
						if ((keysPressed & 0x20000) != 0)
						{
							closeSubMenu();
							return;
						}
						if ((keysPressed & 0x50020) != 0)
						{
							syncRecord(true, 3);
							switchState(6);
							enterState(100);
							openSubMenu(11);
							return;
						}
					}
					else
					{
						// Item 28 opens customization (state 24, submenu 31); 23 to 27 pick event
						// item 0 to 4 with its stored level and load the event through state 43;
						// any other item is applied when getStat(statIndex) is at most field 7 of
						// its itemData record.
						moveShopCursor();
						byte item = shopItems[shopRow][shopColumn];
						if ((keysPressed & 0x20000) != 0)
						{
							openSubMenu(32);
						}
						else if ((keysPressed & 0x50020) != 0)
						{
							if (item == 28)
							{
								enterState(24);
								openSubMenu(31);
							}
							else if (item >= 23 && item <= 27)
							{
								EventMode.selectItem((byte) (item - 23));
								byte level;
								EventMode.setItemLevel((byte) (level = EventMode.itemLevels[item - 23]));
								enterState(43);
								stopSound();
							}
							else if (getStat(statIndex) <= itemData[item * 10 + 7])
							{
								applyItem(true);
								byte owned = item;
								// Applied items above 0 are marked unlocked when they fall inside
								// unlockedItems.
								if (item > 0 && owned < unlockedItems.length)
								{
									unlockedItems[owned] = 1;
								}
							}
							else
							{
								openSubMenu(35);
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
					paintShop();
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
							popState();
							closeSubMenu();
						}
						else if (menuId == 32)
						{
							closeSubMenu();
						}
						else if (menuId == 34)
						{
							closeSubMenu();
						}
					}
					else if ((keysPressed & 0x50020) != 0)
					{
						switch (menuId)
						{
							case 31:
								if (cursor == 0)
								{
									openSubMenu(32);
									break;
								}
								if (cursor == 1)
								{
									openSubMenu(34);
								}
								break;
							case 32:
								{
									syncRecord(true, 3);
									switchState(6);
									enterState(100);
									openSubMenu(11);
									break;
								}
							default:
								break;
						}
					}
					if (menuId == 34)
					{
						// Each row of customParts names a part; left and right step its
						// colorChoices entry through colorOptions[part] with wrap, so with 4
						// options 0 left gives 3 and 3 right gives 0, and each change rebuilds the
						// palette on the player animation.
						int part = customParts[cursor];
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
							if (cursor < customParts.length - 1)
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
								int[] palette = buildPalette(fadeTable, colorChoices);
								primaryAnim.sprite.applyPalette(palette, 0, null);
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
								int[] palette = buildPalette(fadeTable, colorChoices);
								primaryAnim.sprite.applyPalette(palette, 0, null);
							}
						}
					}
					return;
				}
				if (phase == 2)
				{
					paintCustomize();
					return;
				}
				return;
			case 26:
				if (phase == 0)
				{
					initListScreen();
					return;
				}
				if (phase == 1)
				{
					updateListScreen();
					return;
				}
				if (phase == 2)
				{
					paintListScreen();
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
					// A pending popup with id 0 sets EventMode.popupState to 4 before the menu
					// update.
					if (popupPending(0))
					{
						EventMode.popupState = 4;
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
					// Entering play drops any event, starts music -1 unless GameMode.musicMode is
					// 1, and sets GameMode.phase to 3.
					eventMode = null;
					if (GameMode.musicMode != 1)
					{
						playSound(-1, false);
					}
					GameMode.phase = 3;
					return;
				}
				if (phase == 1)
				{
					// Update only counts ticks; the game itself is stepped in the paint phase,
					// once per painted frame.
					GameMode.ticks++;
					return;
				}
				if (phase == 2)
				{
					int next;
					// step returns -1 while play goes on; any other value is the next state, after
					// which the game is released and memory freed, switching only when that state
					// is not already on top.
					if ((next = gameMode.step()) != -1)
					{
						GameMode.release();
						gameMode = null;
						freeMemory();
						if (stateStack[stateStackTop] != next)
						{
							switchState(next);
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
							shakeX = randomRange(-5, 5);
							shakeY = randomRange(-5, 5);
							if (shakeTicks >= 10)
							{
								effectDone = true;
								endEffect();
							}
							break;
						default:
							popState();
							break;
					}
					if (effectDone)
					{
						popState();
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
								if (GameMode.playerSide == 2)
								{
									buttonFont.setPalette(3);
								}
								else
								{
									buttonFont.setPalette(0);
								}
								buttonFont.drawWrapped(screenGraphics, getText(2, 81), 104, 70, 3, 168);
								buttonFont.setPalette(0);
							}
							break;
						default:
							break;
					}
					screenGraphics.setClip(0, 0, 208, 208);
					if (!effectDone)
					{
						drawOverlay(8, -1, false);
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
							updateOptions();
							return;
						case 1:
							// On the slider page the cursor wraps at both ends and values stay in
							// 1..6; back hands all values to GameMode.config and leaves.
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
								GameMode.config.apply(sliderValues);
								closeSubMenu();
								popState();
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
								String title = getText(0, 22);
								// The paint layout follows menuId; several ids show only a frame
								// with one text taken from table 0 or 2.
								switch (menuId)
								{
									case 20:
									case 28:
										drawScreenFrameText(title, 2, menuItems[cursor] == 3 ? -1 : 3, null);
										highlightFont.setPalette(1);
										iconSprite.drawFrame(screenGraphics, 4, 3, 0, 0);
										drawMenuList(-1, 70, 2);
										break pageSwitch;
									case 21:
										drawScreenFrameText(null, 6, 5, getText(0, menuItems[0]));
										break pageSwitch;
									case 22:
										drawScreenFrameText(getText(0, 73), 2, 3, null);
										drawMenuList(-1, 95, 0);
										break pageSwitch;
									case 23:
										drawScreenFrameText(null, 6, 5, getText(0, menuItems[0]));
										break pageSwitch;
									case 24:
										drawScreenFrameText(null, 6, 5, getText(2, menuItems[0]));
										break pageSwitch;
									case 25:
										drawScreenFrameText(title, 2, menuItems[cursor] == 3 ? -1 : 3, null);
										drawMenuList(-1, 69, 2);
										break pageSwitch;
									case 26:
										paintOptionsList();
										break pageSwitch;
									case 27:
										paintOptionsDetail();
										break;
									case 29:
										drawScreenFrameText(null, 6, 5, getText(2, menuItems[0]));
										break pageSwitch;
									default:
										break;
								}
								return;
							}
						case 1:
							paintSliders();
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
					// With EventMode.stage at 0 the running game is released first; the event then
					// loads through state 44 with a fresh EventMode.
					if (EventMode.stage == 0)
					{
						releaseGame();
						gameMode = null;
						freeMemory();
					}
					stopSound();
					loadState(44);
					eventMode = null;
					eventMode = new EventMode();
					return;
				}
				return;
			case 44:
				if (phase == 1)
				{
					GameMode.ticks++;
					// Memory is freed during event updates whenever the state on top is below 30.
					if (stateStack[stateStackTop] < 30)
					{
						freeMemory();
					}
					return;
				}
				if (phase == 2)
				{
					// The event steps in paint like the game; its result is obeyed unless options
					// (42) are on top or it names the state already running.
					int next = eventMode.step();
					if (stateStack[stateStackTop] != 42 && next != stateStack[stateStackTop])
					{
						switchState(next);
					}
					return;
				}
				return;
			case 51:
				if (phase == 0)
				{
					// Saved setup record 13 is read back only when it exists.
					if (hasRecord(13))
					{
						syncRecord(false, 13);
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
							closeSubMenu();
							popState();
							return;
						}
						// Confirm saves record 2; game type 5 also opens submenu 8, saves record
						// 13, copies the first five choices into selections and applies them,
						// while game type 6 opens submenu 9 and enters team setup 54.
						if ((keysPressed & 0x50020) != 0)
						{
							syncRecord(true, 2);
							if (gameType == 5)
							{
								openSubMenu(8);
								syncRecord(true, 13);
								System.arraycopy(optionChoice, 0, selections, 0, 5);
								applyOptions();
								initSetup();
								return;
							}
							if (gameType == 6)
							{
								openSubMenu(9);
								enterState(54);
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
					updateTeamSelect();
					return;
				}
				if (phase == 2)
				{
					paintTeamSelect();
					return;
				}
				return;
			case 53:
				if (phase == 0)
				{
					// Resuming reads record 6 and recolors the character for the team in the
					// player's slot; tournamentIndex becomes 3 on every entry, resumed or not.
					if (hasRecord(6))
					{
						cursor = 1;
						syncRecord(false, 6);
						restoreProfile();
						primaryAnim = createPlayerAnim();
						int team = bracketTeams[playerSlot];
						characterSprite.applyPalette(characterPalette(team), 0, null);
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
					updateTeamSelect();
					return;
				}
				if (phase == 2)
				{
					paintTeamSelect();
					return;
				}
				return;
			case 55:
				if (phase == 0)
				{
					loadState(56);
					return;
				}
				return;
			case 56:
				if (phase == 0)
				{
					launchGame(true);
					return;
				}
				return;
			case 57:
				if (phase == 0)
				{
					// Trophy sprite and palette come from bytes 5 and 6 of the tournament's
					// record; bracketReady starts false so no key acts until a result allows it.
					trophySprites[tournamentData[tournamentIndex * 11 + 5]].setPalette(tournamentData[tournamentIndex * 11 + 6]);
					bracketReady = false;
					bracketTimer = 0;
					return;
				}
				if (phase == 1)
				{
					boolean grouped = isGroupStage();
					int finalStage = 3 - stageCount();
					int stage = currentStage();
					int tournamentOver = 0;
					int advanced = 0;
					// With rounds left, a positive outcome sets advanced and any other result
					// readies the bracket; with none left the tournament is over, and finalStage
					// is recomputed as it was one round earlier by stepping currentRound back and
					// forth.
					if (matchOutcome != 0 && currentRound < roundCount)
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
						currentRound--;
						finalStage = 3 - stageCount();
						currentRound++;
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
								if (stageHasResult(stage))
								{
									int slot = slotInStage(stage);
									bracketResults[stage][slot] = 0;
									bracketResults[stage][opponentSlot(slot)] = 0;
								}
								int unusedIndex = 0;
								int opponent;
								if (stage == finalStage)
								{
									opponent = opponentSlot(playerSlot);
								}
								else
								{
									opponent = slotInRound(stage, opponentSlot(slotInStage(stage)));
								}
								playerTeam = bracketTeams[playerSlot];
								if (grouped)
								{
									// In a grouped final the opponent moves to the other pair of
									// its block of four, so slot 5 becomes 6 and slot 6 becomes 4;
									// earlier stages double the slot. The partners are the
									// opponentSlot of each side and fill sideTeamA and sideTeamB.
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
									int otherOpponent = opponentSlot(opponent);
									int partner = opponentSlot(playerSlot);
									sideTeamA = bracketTeams[partner];
									sideTeamAInfo0 = bracketInfo[partner][0];
									sideTeamAInfo1 = bracketInfo[partner][1];
									sideTeamB = bracketTeams[otherOpponent];
									sideTeamBInfo0 = bracketInfo[otherOpponent][0];
									sideTeamBInfo1 = bracketInfo[otherOpponent][1];
								}
								opponentTeam = bracketTeams[opponent];
								opponentInfo0 = bracketInfo[opponent][0];
								opponentInfo1 = bracketInfo[opponent][1];
								beginMatch();
								return;
							}
							if (tournamentOver != 0)
							{
								// At the end, specialMode credits matchResults[0] for tournaments
								// above 3 and [1] otherwise, saves record 3 and ends; otherwise
								// tournament 3 goes to state 59 and the others schedule the main
								// menu.
								if (specialMode)
								{
									int side = tournamentIndex > 3 ? 0 : 1;
									matchResults[side]++;
									syncRecord(true, 3);
									endTournament(false, true);
									return;
								}
								int isFinalCup;
								if ((isFinalCup = tournamentIndex == 3 ? 1 : 0) != 0)
								{
									switchState(59);
								}
								else
								{
									scheduleState(6);
								}
								finishTransition(6);
								return;
							}
							if (stageHasResult(stage))
							{
								int slot = slotInStage(stage);
								bracketResults[stage][slot] = 0;
								bracketResults[stage][opponentSlot(slot)] = 0;
							}
							if (specialMode)
							{
								boolean unusedFlag = false;
								endTournament(false, false);
								return;
							}
						}
						else if ((keysPressed & 0x20000) != 0 && advanced == 0 && !specialMode && matchOutcome != 0)
						{
							// Back after a non-advancing result, outside specialMode, abandons the
							// tournament and returns to the main menu with music.
							abandonTournament();
							playSound(0, false);
							switchState(6);
						}
					}
					return;
				}
				if (phase == 2)
				{
					int showBadge = 0;
					boolean grouped = isGroupStage();
					int finalStage = 3 - stageCount();
					int stage = currentStage();
					int leftKey = -1;
					int rightKey = 3;
					int messageId = -1;
					// The message follows the result: 167 after advancing into stage 3, 166 or 163
					// after not advancing, and 164 when no rounds remain.
					if (matchOutcome != 0)
					{
						if (currentRound < roundCount)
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
							currentRound--;
							finalStage = 3 - stageCount();
							currentRound++;
						}
					}
					if (!bracketReady)
					{
						// Soft keys stay hidden until a key can act.
						leftKey = -1;
						rightKey = -1;
					}
					drawScreenFrame(getText(1, 34), leftKey, rightKey);
					// The shift binds last: 1 << (3 - finalStage + grouped), so finalStage 1 gives
					// 4 slots, or 8 when grouped.
					int slots = 1 << 3 - finalStage + (grouped ? 1 : 0);
					int unusedRow = 0;
					int boxWidth = uiSprite.getFrameWidth(20);
					int boxHeight = uiSprite.getFrameHeight(20);
					// The column is centered vertically as (208 - slots * (boxHeight + 5)) / 2,
					// e.g. 64 for 4 slots of height 15; ungrouped, those slots give a span of 60 +
					// 15 - 15 = 60.
					int top = 208 - slots * (boxHeight + 5) >> 1;
					int span = grouped ? slots * boxHeight + ((slots >> 1) - 1) * 6 - boxHeight * 2 : slots * boxHeight + (slots - 1) * 5 - boxHeight;
					drawBracketSlots(20, top, 0, slots);
					int[] pos = highlightPos;
					// highlightPos is zeroed first, so the badge below appears only when the line
					// drawing leaves a non-zero x in it.
					highlightPos[1] = 0;
					pos[0] = 0;
					int lineX = boxWidth + 20;
					// Columns are spread from lineX to x 174, the gap divided by 4 - finalStage.
					drawBracketLines(lineX, top + (grouped ? boxHeight : boxHeight >> 1), (174 - lineX) / (4 - finalStage), span, bracketResults, finalStage, 6052956, 16776960);
					int stageRounds;
					// stageRounds is roundCount % roundsPerStage, or a full stage when that is 0;
					// 7 rounds at 3 per stage give 1. The trophy shows once no more than that many
					// rounds remain, or always in a grouped bracket.
					if ((stageRounds = roundCount % roundsPerStage) == 0)
					{
						stageRounds = roundsPerStage;
					}
					// the trophy shows once the final stage is reached
					if (roundCount - currentRound <= stageRounds || grouped)
					{
						Sprite trophy;
						(trophy = trophySprites[tournamentData[tournamentIndex * 11 + 5]]).drawAnimation(screenGraphics, 0, 0, 174 + trophy.getFrameWidth(0) / 2, 118 + trophy.getFrameHeight(0));
					}
					if (highlightPos[0] != 0 && showBadge != 0)
					{
						int badgeX = highlightPos[0];
						int badgeY = highlightPos[1];
						int centerX = badgeX;
						String label = getText(1, 137).toUpperCase();
						int labelWidth = titleFont.getStringWidth(label) + 3;
						int boxX = centerX - labelWidth / 2;
						int boxY = badgeY - 4;
						screenGraphics.setColor(16776960);
						screenGraphics.drawRect(boxX, boxY, labelWidth, 8);
						fillScreenRect(7615260, boxX + 1, boxY + 1, labelWidth - 1, 7);
						titleFont.drawString(screenGraphics, label, boxX + 2, boxY + 2, 20);
					}
					if (bracketReady && matchOutcome != 0 && messageId != -1)
					{
						String message = getText(1, messageId);
						smallFont.measureText(message);
						// The message box is sized from the measured text plus 16 px and centered
						// on the screen.
						int boxX = (208 - (Sprite.textWidth + 16)) / 2;
						int boxY = (208 - (Sprite.textHeight + 16)) / 2;
						screenGraphics.setColor(1613039);
						screenGraphics.drawRect(boxX, boxY, Sprite.textWidth + 16, Sprite.textHeight + 16);
						fillScreenRect(6052956, boxX + 1, boxY + 1, Sprite.textWidth + 15, Sprite.textHeight + 15);
						smallFont.setPalette(1);
						smallFont.drawText(screenGraphics, message, 104, boxY + 10, 17);
					}
					return;
				}
				return;
			case 58:
				if (phase == 0)
				{
					// Before the platform screen, music stops, the game and the menu sprites are
					// released, uiLoaded is cleared and simpleLoading set, so a later loading
					// screen draws only its bar; record 14 is saved before PlatformUtil.open.
					stopSound();
					releaseGame();
					smallFont = null;
					menuSprite = null;
					titleFont = null;
					uiSprite = null;
					buttonFont = null;
					cursorSprite = null;
					bannerSprite = null;
					confirmSprite = null;
					extraSprite = null;
					highlightFont = null;
					freeMemory();
					uiLoaded = false;
					simpleLoading = true;
					syncRecord(true, 14);
					PlatformUtil.open(getText(0, 77), 0);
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
					boolean handled;
					if (handled = PlatformUtil.handleKey(keyCode))
					{
						// The platform screen closes when handleKey reports true.
						closePlatformScreen();
					}
					return;
				}
				if (phase == 2)
				{
					Graphics graphics;
					PlatformUtil.paint(graphics = screenGraphics);
					return;
				}
				return;
			case 59:
				if (phase == 1)
				{
					// Any key at all leaves for state 58.
					if (keysPressed != 0)
					{
						switchState(58);
					}
					return;
				}
				if (phase == 2)
				{
					drawScreenFrame((String) null, -1, -1);
					String message = getText(1, 313);
					fillRect(screenGraphics, 7615260, 0, 64, 208, 80);
					smallFont.setPalette(0);
					smallFont.drawWrappedText(screenGraphics, message, 104, 104, 3, 193, true);
					if (frameCounter % 12 < 6)
					{
						smallFont.drawWrappedText(screenGraphics, getText(1, 314), 104, 129, 3, 193, true);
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
						switchState(returnState);
					}
					return;
				}
				if (phase == 2)
				{
					drawScreenFrame((String) null, -1, 1);
					String message = getText(1, 306);
					fillRect(screenGraphics, 7615260, 0, 64, 208, 80);
					smallFont.setPalette(0);
					smallFont.drawWrappedText(screenGraphics, message, 104, 104, 3, 208, true);
					return;
				}
				return;
			case 99:
				if (phase == 0)
				{
					// State 99 only hands over to the loader with state 23 as its target.
					loadState(23);
					return;
				}
				return;
			case 100:
				if (phase == 0)
				{
					// partialLoad is cleared before loading back into state 6.
					partialLoad = false;
					loadState(6);
					return;
				}
				return;
			case 101:
				if (phase == 0)
				{
					// The logo is loaded from archive /it and shown for 30 updates before the
					// settings prompt.
					logoSprite = loadSprite("/it", false, 2, true);
					logoTimer = 30;
					return;
				}
				if (phase == 1)
				{
					if (--logoTimer <= 0)
					{
						switchState(2);
					}
					return;
				}
				if (phase == 2)
				{
					fillRect(screenGraphics, 0, 0, 0, 208, 208);
					fillRect(screenGraphics, 16777215, 0, 130, 208, 2);
					logoSprite.drawFrame(screenGraphics, 0, 0, 0, 0);
					return;
				}
				if (phase == 3)
				{
					logoSprite = null;
					return;
				}
				return;
			default:
				return;
		}
	}
}
