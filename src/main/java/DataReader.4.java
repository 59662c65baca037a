/*
 * Holds the game's shared static state on a Canvas, and runs the in-match overlays, floating
 * popups, pause and leave handling, kit palettes, ambient effects and career bookkeeping.
 * GameScreen.tick is the clock for the overlays and popups. process or showBallSpeed records a
 * start tick, updateOverlays advances the speed readout and fades each tick, and drawOverlays then
 * paints whatever is still shown. Career methods share the fixture, ranking and stat fields, so a
 * round must be confirmed through confirmOpponent before setupMatch sees the new opponent. Name
 * entry keeps the typed text in nameInput until confirmName copies it to playerName.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DataReader extends Canvas implements Runnable {
	private static int[] menuSpacing = {50, 30, 24, 58, 43};
	private static int[] firstTextRange = {267, 275};
	private static int[] secondTextRange = {268, 277};
	private static int[] thirdTextRange = {269, 279};
	private static int[] fourthTextRange = {271, 283};
	private static int[] fifthTextRange = {272, 284};
	private static short[] pointTable = {140, 43, 279, 136, 25, 46, 134, 45, 125, 46, 167, 56, 144, 46, 64, 131, 129, 30,
			174, 27, 145, 37, 139, 37, 183, 29, 144, 45, 145, 42};
	static byte[][] levelData;
	static byte[][] moveMaps;
	private static String[] textLines;
	private static byte[][] badgeData;
	private static int scrollX = 0;
	private static int scrollY;
	static Graphics graphics;
	static int[] levelOffsets;
	static int[] screenParams;
	private static Panel currentPanel;
	public static boolean active;
	private static boolean loaded;
	static FrameSource mainFont;
	static FrameSource smallFont;
	static FrameSource infoFont;
	static FrameSource fontUI;
	static FrameSource backgroundSprite;
	private static FrameSource overlaySprite;
	static FrameSource uiSprite;
	static FrameSource hudSprite;
	static GameScreen gameScreen;
	static Career career;
	static int[] opponentStats;
	static int[] settings;
	private static String[][] optionLabels;
	public static int playerTeam;
	private static int selection;
	static int overlayState;
	private static byte modeFlag;
	private static Object[] cache;
	private static final Random random;
	static int frameCount;
	private static int timerStart;
	private static int timerLength;
	private static int animFrame;
	private static int animDelay;
	/**
	 * The current state is stateStack[stateDepth], which canPause and leaveMatch read to decide
	 * what pausing is allowed to do.
	 */
	private static int[] stateStack;
	private static int stateDepth;
	static int menuCursor;
	static String[][] levelStrings;
	private static int scoreStartTick;
	private static int scoreDuration;
	private static boolean scoreShown;
	/**
	 * Stays -1 while the scoreboard is fully shown. After the end tick it drops from 100 by 5 per
	 * tick.
	 */
	private static int scoreFade;
	private static boolean speedRolling;
	private static int rollStage;
	private static int measuredSpeed;
	static int displayedSpeed;
	private static int rollDelay;
	private static int rollTicks;
	/**
	 * Holds the hundreds, tens and units of the rolling speed readout at indices 0, 1 and 2.
	 */
	private static int[] rollDigits;
	private static int speedStartTick;
	private static int speedDuration;
	static boolean speedShown;
	private static int speedFade;
	private static String[] popupTexts;
	private static FrameSource[] popupFonts;
	/**
	 * Each of the eight popup rows holds x, y, duration, start tick and font module, in that
	 * order. A null entry in popupTexts marks a free slot.
	 */
	private static int[][] popupData;
	private static int leaveMode;
	static FrameSource paletteSprite;
	static FrameSource[] partSprites;
	private static byte[] playerColors;
	private static byte[] altColors;
	private static int[][] paletteRanges;
	private static int[] playerParts;
	private static int[] altParts;
	static boolean bonusUnlocked;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleEndY;
	private static int[] particleEndX;
	private static byte[] particleKind;
	static boolean particlesActive;
	static boolean flashActive;
	private static byte[][] fixtures;
	/**
	 * Stores ten values per team; setupOpponentStats reads entry 9 of the opponent's block.
	 */
	private static short[] teamValues;
	private static int seasonCount;
	private static int roundIndex;
	private static int opponentColumn;
	static boolean customPlayer;
	private static String playerName;
	private static byte careerStage;
	/**
	 * Kept between 0 and 100 by clampEnergy, and set back to 100 by resetCareer.
	 */
	private static byte energy;
	private static int baseDifficulty;
	static boolean finalMatch;
	/**
	 * Starts at 20, which rankFromPoints turns into rank 200.
	 */
	private static int rankingPoints;
	private static int[] stats;
	private static int[] previousStats;
	private static short[] trainingGains;
	private static byte[] statPoints;
	private static byte[] results;
	private static String nameInput;
	private static int nameLastKey;
	private static int nameKeyPresses;
	private static int nameKeyTicks;
	private static boolean editingName;
	private static byte[][] savedData;
	private static int hintIndex;
	private static int currentMatch;
	private static int matchCount;
	static int opponentTeam;
	/**
	 * Stores eleven bytes per team: entries 0 to 2 feed opponentStats and entry 3 selects the team
	 * style.
	 */
	private static byte[] teamTable;
	private static boolean commandsDirty;
	static int kitStyle;
	private static byte[] savedAttributes;

	/**
	 * Retrieves a localized string from level-specific string tables.
	 *
	 * @param levelIndex The index of the level or string category.
	 * @param stringIndex The index of the specific string within that category.
	 * @return The requested string, or null if the string table or the category is missing.
	 */
	static String resolveString(int levelIndex, int stringIndex) {
		// Check if the string table is properly initialized and the category exists
		if (levelStrings == null || levelStrings[levelIndex] == null) {
			return null;
		}
		
		return levelStrings[levelIndex][stringIndex];
	}

	/**
	 * Gathers the inclusive range first..last from one category. For example, first 3 and last 5
	 * give a three-element array with strings 3, 4 and 5, each null if the category is missing.
	 */
	private static String[] resolveStrings(int levelIndex, int first, int last) {
		int count;
		String[] strings = new String[count = last - first + 1];
		for (int i = 0; i < count; i++) {
			strings[i] = resolveString(levelIndex, i + first);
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
	static void process(int mode, int param) {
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
		// The speed readout is not advanced while hostBattle is 1, so it stays frozen until that
		// changes.
		if (GameScreen.hostBattle != 1) {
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
			drawSpeed(GameScreen.mapwan.canMove && GameScreen.mapwan.delay == 0);
		}
		if (scoreShown) {
			String nameA;
			String nameB;
			// With followHost both rows use fixed labels, each made of string 14 of category 0
			// followed by string 12 or 11.
			if (GameScreen.followHost) {
				String prefix = new StringBuffer().append(resolveString(0, 14)).append(" ").toString();
				nameA = new StringBuffer().append(prefix).append(resolveString(0, 12)).toString();
				nameB = new StringBuffer().append(prefix).append(resolveString(0, 11)).toString();
			} else {
				nameA = GameScreen.playerA.getName();
				nameB = GameScreen.playerB.getName();
			}
			int[] stageList = new int[GameScreen.roundCount];
			int[] stageList2 = new int[GameScreen.roundCount];
			// Copies each player's per-round score into the parallel arrays the scoreboard rows
			// draw.
			for (int i = 0; i < GameScreen.roundCount; i++) {
				if (GameScreen.temporary_Round[i][0] != 0 || GameScreen.temporary_Round[i][1] != 0) {
					stageList[i] = GameScreen.temporary_Round[i][0];
					stageList2[i] = GameScreen.temporary_Round[i][1];
				}
			}
			// Each level spans 26 bytes, with one pair of current games per round. For example,
			// level 1 round 2 reads bytes 30 and 31.
			byte g1 = GameScreen.match_Round_byte[(GameScreen.currentLevel << 1) * 13 + (GameScreen.currentRound << 1)];
			byte g2 = GameScreen.match_Round_byte[(GameScreen.currentLevel << 1) * 13 + (GameScreen.currentRound << 1) + 1];
			String string1;
			String string2;
			if (!GameScreen.isMaxLevel()) {
				string1 = GameScreen.STAGE_DIGITAL_STRING[3];
				string2 = GameScreen.STAGE_DIGITAL_STRING[3];
				// Counts below 4 show their own digit string. Otherwise the leader shows string 57
				// of category 2 and the other shows entry 3; on a tie both keep entry 3.
				if (g1 < 4 && g2 < 4) {
					string1 = GameScreen.STAGE_DIGITAL_STRING[g1];
					string2 = GameScreen.STAGE_DIGITAL_STRING[g2];
				} else {
					String advantage = resolveString(2, 57);
					if (g1 > g2) {
						string1 = advantage;
						string2 = GameScreen.STAGE_DIGITAL_STRING[3];
					} else if (g1 < g2) {
						string1 = GameScreen.STAGE_DIGITAL_STRING[3];
						string2 = advantage;
					}
				}
			} else {
				// At the maximum level the raw counts are shown as numbers.
				string1 = Integer.toString(g1);
				string2 = Integer.toString(g2);
			}
			// The onLeft flag marks one of the two rows, and the rows sit at y 2 and y 14.
			drawScoreboard(nameA, stageList, string1, GameScreen.mapwan.onLeft, 2);
			drawScoreboard(nameB, stageList2, string2, !GameScreen.mapwan.onLeft, 14);
		}
	}
	
	/**
	 * Draws one scoreboard row: an 11-pixel-high black name box 90 wide at x 2, then one 10-wide
	 * cell per round with a 1-pixel gap from x 93, then an 18-wide white cell with the stage
	 * string in module 1. With three rounds, the cells start at 93, 104 and 115 and the stage cell
	 * at 126. The font module is set back to 0 afterwards so later text is unaffected.
	 */
	private static void drawScoreboard(String levelTitle, int[] levelStats, String stageString, boolean bFaceUp,
			int row) {
		int white = 16777215;
		int black = 0;
		smallFont.setCurrentModule(0);
		fillRect(graphics, 0, 2, row, 90, 11);
		if (bFaceUp) {
			GameScreen.xorLeftBar.drawSequence(62, 7, row + 5, 0);
		}
		if (levelTitle == null) {
			levelTitle = "-";
		}
		smallFont.drawText(graphics, levelTitle.toUpperCase(), 12, row + 5, 6);
		int x = 92;
		for (int i = 0; i < levelStats.length; i++) {
			x++;
			fillRect(graphics, 0, x, row, 10, 11);
			smallFont.drawText(graphics, String.valueOf(levelStats[i]), x + 5, row + 5, 3);
			x += 10;
		}
		x++;
		fillRect(graphics, white, x, row, 18, 11);
		smallFont.setCurrentModule(1);
		smallFont.drawText(graphics, stageString, x + 9, row + 5, 3);
		smallFont.setCurrentModule(0);
	}
	
	// Returns the decimal digit of the measured speed at the given position, counted from 1 for the units.
	private static int digitAt(int index) {
		int n = measuredSpeed;
		int num = 0;
		
		for (int i = 0; i < index; i++) {
			num = n % 10;
			n /= 10;
		}
		return num;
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
				displayedSpeed = randomInRange(0, 9) * 100 + randomInRange(0, 9) * 10 + rollDigits[2];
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
				int hundreds;
				displayedSpeed = (hundreds = randomInRange(0, 9)) * 100 + rollDigits[1] * 10 + rollDigits[2];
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
		int end = speedStartTick + speedDuration;
		if (GameScreen.tick > end && (speedFade = 100 - (GameScreen.tick - end) * 5) <= 0) {
			speedShown = false;
		}
	}
	
	/**
	 * The panel is anchored so its right edge sits at x 198 and its bottom at y 193, or it moves
	 * to x 10 when std is true. The value is followed by the unit label chosen by settings[4].
	 */
	static void drawSpeed(boolean std) {
		int value = displayedSpeed;
		if (!speedShown) {
			return;
		}
		int width = hudSprite.getRight(2);
		int labelHeight = hudSprite.getBottom(2);
		int valueHeight = hudSprite.getBottom(3);
		int x = 198 - width;
		int y = 193 - (labelHeight + valueHeight);
		if (std) {
			x = 10;
		}
		hudSprite.paintSequence(graphics, 2, x, y, 0);
		hudSprite.paintSequence(graphics, 3, x, y, 0);
		smallFont.setCurrentModule(0);
		smallFont.drawText(graphics, resolveString(0, 78).toUpperCase(), x + width / 2, y + labelHeight / 2, 3);
		smallFont.setCurrentModule(1);
		String unit = optionLabels[4][settings[4]];
		smallFont.drawText(graphics, new StringBuffer().append(value).append("").append(unit).toString(), x + width / 2,
				y + labelHeight + valueHeight / 2 - 4, 3);
		smallFont.setCurrentModule(0);
	}

	static void showBallSpeed(int duration) {
		speedStartTick = GameScreen.tick;
		speedShown = true;
		speedFade = -1;
		speedDuration = duration;
		int length;
		if ((length = Ball.vectorLength((long) ((Ball) GameScreen.ball).velocityX, (long) GameScreen.ball.velocityY,
				(long) ((Ball) GameScreen.ball).velocityZ, 12)) <= 55555) {
			length = length * 3 / 2;
		}
		// Unit option 0 shows miles per hour, otherwise kilometres per hour
		int speed = settings[4] == 0 ? length * 36 / 10000 * 1000 / 1609 : length * 36 / 10000;
		int bonusMax = settings[4] == 0 ? 154 : 249;
		int bonusMin = settings[4] == 0 ? 149 : 240;
		int cap = settings[4] == 0 ? 145 : 234;
		// A charged perfect hit by player A after the bonus unlock skips the cap and draws a value
		// starting at 149 mph or 240 km/h. Every other speed is capped at 145 mph or 234 km/h.
		if (GameScreen.mapwan == GameScreen.playerA && bonusUnlocked && GameScreen.playerA.charged
				&& GameScreen.playerA.perfectHit) {
			speed = bonusMin + randomInRange(0, bonusMax - bonusMin);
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
					popupFonts[i].setCurrentModule(popupData[i][4]);
					popupFonts[i].drawText(graphics, popupTexts[i], x - FrameSource.textWidth / 2,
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
	static void addPopup(String s, FrameSource font, int module, int x, int y, int duration, int delay) {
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
		popupTexts[slot] = s;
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
	 * Pausing is allowed in state 40 only during phase 31 with no overlay, subPhase not 8, and
	 * either hostBattle 5 or hostBattle 2 with no dialog. In state 44 it is allowed only when no
	 * career event is pending.
	 */
	private static boolean canPause() {
		if (stateStack[stateDepth] == 40) {
			if ((GameScreen.hostBattle == 2 && GameScreen.dialog == null || GameScreen.hostBattle == 5)
					&& GameScreen.phase == 31 && overlayState == 0 && GameScreen.subPhase != 8) {
				return true;
			}
			return false;
		}
		if (stateStack[stateDepth] == 44) {
			if (Career.pendingEvent == 0) {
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
				pauseMatch();
				menuCursor = 0;
				clearKeys();
				if (stateStack[stateDepth] == 44) {
					setPendingState(25);
				} else if (customPlayer) {
					setPendingState(28);
					backupMatch();
				} else {
					setPendingState(20);
					backupMatch();
				}
				setState(42);
				return;
			}
			break;
		case 1:
			// Blacks out the screen and copies player A's five attributes into savedAttributes
			// before moving to state 42 with 100 pending. Without player A, nothing further
			// happens.
			fillRect(graphics, 0, 0, 0, 208, 208);
			clearKeys();
			if (GameScreen.playerA != null) {
				savedAttributes[0] = (byte) GameScreen.playerA.level;
				savedAttributes[1] = (byte) GameScreen.playerA.power;
				savedAttributes[2] = (byte) GameScreen.playerA.control;
				savedAttributes[3] = (byte) GameScreen.playerA.speed;
				savedAttributes[4] = (byte) GameScreen.playerA.stamina;
				setPendingState(100);
				setState(42);
			}
			break;
		default:
			break;
		}
	}

	private static int[] buildPalette(int[] palette, byte[] colors) {
		return buildPalette(palette, colors, playerParts);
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
			if (isPartEnabled(i, parts)) {
				int offset = paletteRanges[i][0];
				int length = paletteRanges[i][1];
				System.arraycopy(partSprites[i].getPalette(colors[i]), 0, result, offset, length);
			}
		}
		return result;
	}

	static int[] teamPalette(int team) {
		int[] palette = new int[34];
		// Team 11 with a custom player takes its colours from playerColors; any other team copies
		// the paletteSprite palette for that team.
		if (team == 11 && customPlayer) {
			buildPalette(palette, playerColors);
		} else {
			int[] source;
			System.arraycopy(source = paletteSprite.getPalette(team), 0, palette, 0, source.length);
		}
		int opponentFlag;
		int useAlternate;
		// Both flags are 0 or 1, so the bitwise and is 1 only when opponentTeam is 2 and kitStyle
		// is 6 or 7. In that case the alternate colours are layered over the palette.
		if ((useAlternate = (opponentFlag = opponentTeam == 2 ? 1 : 0) & (kitStyle != 6 && kitStyle != 7 ? 0 : 1)) != 0) {
			buildPalette(palette, altColors, altParts);
		}
		return palette;
	}

	private static void unlockBonus() {
		// The notice is shown only on the first unlock.
		if (!bonusUnlocked) {
			bonusUnlocked = true;
			showNotice(true, 14);
		}
	}

	static boolean shouldStartFlash() {
		// Flashes and particles start only from level 1 on, and only when they are not already
		// running.
		if (GameScreen.currentLevel >= 1 && !flashActive && randomInRange(0, 6) < 1) {
			return true;
		}
		return false;
	}

	static boolean shouldStartParticles() {
		if (GameScreen.currentLevel >= 1 && !particlesActive && randomInRange(0, 10) < 1) {
			return true;
		}
		return false;
	}

	static void initParticles() {
		for (int i = 0; i < 16; i++) {
			// Each coordinate is a random percentage of the 208-pixel screen; for example, 50 maps
			// to 104.
			particleX[i] = randomInRange(0, 100) * 208 / 100;
			particleY[i] = randomInRange(0, 100) * 208 / 100;
			particleEndX[i] = randomInRange(0, 100) * 208 / 100;
			particleEndY[i] = randomInRange(0, 100) * 208 / 100;
			particleKind[i] = (byte) randomInRange(0, 6);
		}
		particlesActive = true;
	}

	private static void advanceRound() {
		// After the last fixture row, the round wraps to 0, the season count rises and results are
		// cleared before the next opponent column is picked.
		if (++roundIndex > fixtures.length - 1) {
			roundIndex = 0;
			seasonCount++;
			clearResults();
		}
		opponentColumn = nextColumn();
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

	private static int rankFromPoints(int points) {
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
		// Stats are saved to previousStats first, so the before and after values can be compared.
		for (int i = 0; i < 5; i++) {
			previousStats[i] = stats[i];
		}
		// Each exercise adds the same gain from trainingGains to one or two stats; an unknown
		// exercise changes nothing.
		short gain = trainingGains[level];
		switch (exercise) {
		case 0:
			stats[2] += gain;
			stats[4] += gain;
			return;
		case 1:
			stats[3] += gain;
			stats[1] += gain;
			return;
		case 2:
			stats[0] += gain;
			return;
		case 3:
			stats[3] += gain;
			return;
		case 4:
			stats[0] += gain;
			stats[4] += gain;
			break;
		default:
			break;
		}
	}

	private static void confirmOpponent(boolean confirmed) {
		if (confirmed) {
			// The opponent comes from the current fixture row at the chosen column. Its stats,
			// style and match are set up only on confirmation, but finishSelection runs either
			// way.
			opponentTeam = fixtures[roundIndex][opponentColumn];
			setupOpponentStats();
			selectTeamStyle(teamTable[opponentTeam * 11 + 3]);
			setupMatch(teamIndexFor(selectedTeam()), playerTeam, -1);
		}
		finishSelection(confirmed);
	}

	// A better ranked player faces a harder opponent, capped at difficulty 2.
	private static void setupOpponentStats() {
		int rank = rankFromPoints(rankingPoints);
		int difficulty = baseDifficulty;
		if (rank < 10) {
			difficulty += 2;
		} else if (rank < 50) {
			difficulty++;
		}
		// finalMatch uses the difficulty before capping, so it needs base plus rank bonus above 2
		// and the last match of the run. For example, base 1 at rank 5 gives 3, which sets
		// finalMatch and stores 2.
		finalMatch = difficulty > 2 && currentMatch == matchCount - 1;
		if (difficulty > 2) {
			difficulty = 2;
		}
		opponentStats[1] = difficulty;
		// Copies team bytes 1, 2 and 0 into opponentStats 2, 3 and 4.
		opponentStats[2] = teamTable[opponentTeam * 11 + 1];
		opponentStats[3] = teamTable[opponentTeam * 11 + 2];
		opponentStats[4] = teamTable[opponentTeam * 11];
		opponentStats[0] = teamValues[opponentTeam * 10 + 9];
	}

	/**
	 * Restores the starting career: 20 ranking points, full energy, zeroed stats and skill points,
	 * an empty name, seven zero colours and no saved data.
	 */
	private static void resetCareer() {
		careerStage = 0;
		roundIndex = 0;
		seasonCount = 0;
		opponentColumn = 0;
		rankingPoints = 20;
		for (int i = 0; i < 5; i++) {
			stats[i] = 0;
			previousStats[i] = 0;
		}
		energy = 100;
		for (int i = 0; i < 5; i++) {
			statPoints[i] = 0;
			Career.skillPoints[i] = 0;
			Career.skillBonus[i] = 0;
		}
		playerName = "";
		playerColors = new byte[7];
		savedData = null;
		clearResults();
	}

	private static void drawNameEntry() {
		// The left command is 2 by default and 21 while editing non-empty text. The right command
		// appears when not editing, or once the trimmed name has at least three characters.
		int leftCommand = 2;
		int rightCommand = -1;
		if (editingName) {
			if (nameInput.length() != 0) {
				leftCommand = 21;
				// A name needs at least three characters
				if (nameInput.trim().length() >= 3) {
					rightCommand = 1;
				}
			}
		} else {
			rightCommand = 1;
		}
		// The command bar is redrawn in full only when flagged, then the flag is cleared.
		if (commandsDirty) {
			drawCommands(resolveString(1, 311), leftCommand, rightCommand);
			commandsDirty = false;
		}
		uiSprite.paintSequence(graphics, 22, 0, 115, 0);
		mainFont.drawText(graphics, resolveString(1, 219), 10, 105, 20);
		int length;
		// While editing with fewer than six characters, the cursor sits in the next 13-pixel cell
		// and alternates between two sprites on each frame.
		if (editingName && (length = playerName.length()) < 6) {
			uiSprite.paintSequence(graphics, 44, 70 + length * 13, 122, 0);
			uiSprite.paintSequence(graphics, frameCount % 2 == 0 ? 21 : 20, 70 + length * 13 - 2, 120, 0);
		}
		if (nameInput != null) {
			// Each character is drawn separately, centred 6 pixels into its own 13-pixel cell,
			// starting at x 70.
			for (int i = 0; i < nameInput.length(); i++) {
				mainFont.drawText(graphics, new StringBuffer().append("").append(nameInput.charAt(i)).toString(),
						70 + i * 13 + 6, 123, 17);
			}
		}
		// The clip limits the repaint to the bottom 8-pixel strip, where the commands and the hint
		// are drawn on every frame.
		graphics.setClip(0, 185, 208, 8);
		drawCommands(resolveString(1, 311), leftCommand, rightCommand);
		fillRect(graphics, 9313799, 0, 185, 208, 8);
		drawLabel(smallFont, editingName ? resolveString(1, 219) : resolveString(1, 305), 208, 186, 0, 4);
	}

	private static void confirmName() {
		// The confirmed text becomes the name, and the editor is then reloaded from it with its
		// key state cleared.
		playerName = nameInput;
		resetNameEditor();
	}

	private static void resetNameEditor() {
		nameKeyTicks = 0;
		// A last key of -1 means no multi-tap key is in progress, so the next press starts a new
		// character.
		nameLastKey = -1;
		nameKeyPresses = 0;
		nameInput = playerName;
	}
}
