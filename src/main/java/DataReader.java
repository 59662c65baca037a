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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DataReader extends Canvas implements Runnable {

	private static int expressionViewpoint[] = {
		50, 30, 24, 58, 43
	};
	private static int rangeBounds[] = {
		267, 275
	};
	private static short shortData[];
	private static String cachedLabels[] = null;
	private static String buttonLabels[];
	private static String helpLabels[];
	static byte bx[][];
	static byte bfBuf[];
	private static String airOffset[];
	/**
	 * Every drawing helper here paints onto this shared Graphics, so it must be set before any of
	 * them runs.
	 */
	static Graphics gameScreen;
	static int screenChangeState;
	private static AnimationCursor rgat;
	private static AnimationCursor gfxB;
	static FrameSource smallFont;
	static FrameSource dialogSprite;
	static FrameSource bottomLayer;
	private static FrameSource extraSource;
	static FrameSource backdrop;
	private static FrameSource accentFont;
	static FrameSource backdropSprite;
	static FrameSource cardSprite;
	static FrameSource hpsu;
	private static FrameSource iconSource;
	static GameScreen gameData;
	/**
	 * Slot 0 is the state isActive tests, where 1 or 3 means active; slots 1 to 4 are saved and
	 * restored with it through records 4 and 6.
	 */
	static int partyState[];
	static int busyFlags[];
	/**
	 * Holds the single byte of record 1; initSaveStore compares it with 106, the value
	 * transferRecord writes there.
	 */
	private static byte currentDirection;
	private static int flashPhase;
	private static boolean cursorBlink;
	private static int fallSpeed;
	private static Image backBuffer;
	private static byte choiceIndexes[];
	static boolean introShown;
	private static int cursorRow;
	private static int attack;
	private static int colIndex;
	private static String playerName;
	private static byte classId;
	private static byte flagB;
	private static byte energy;
	private static int currentMap;
	private static int mpValue;
	private static int currentScore;
	private static int currentLevels[];
	private static int actualRanks[];
	private static byte keyBytes[];
	private static byte flagBytes[];
	private static byte gridRows[][];
	private static int dragDir;
	private static int dragSlot;
	private static int gridSizes[];
	private static byte gridBytes[];
	private static byte gridCells2[][];
	private static int gridCursor;
	private static int gridCursor2;
	private static int endRound;
	private static int gridLimit;
	static int currentTeam;
	private static int ratings[];

	/**
	 * Name of the one record store that every save, load, check and reset opens, creating it if
	 * absent.
	 */
	private static final String rmsName = "rms_rg08";

	static void drawText(String title, int x, int y, String msg) {
		if(title != null) {
			if(backdrop != null && backdropSprite != null) {
				backdropSprite.paintSequence(gameScreen, 5, 0, 0, 0);
			} else {
				fillRectColor(11540224, 0, 0, 208, 28);
			}
			dialogSprite.measureText(title);
			// Centres the title on x 104 unless half its measured width exceeds 104; then it is
			// drawn from x 0 so its start stays visible. For example, a 230-pixel title gives 104
			// - 115 < 0.
			if(104 - (FrameSource.textWidth >> 1) < 0) {
				dialogSprite.drawText(gameScreen, title, 0, 4, 20);
			} else {
				dialogSprite.drawText(gameScreen, title, 104, 4, 17);
			}
		}
		drawBand(x, y, true);
		if(msg != null) {
			// The message sits in a 208 by 30 band starting at y 89 and wraps within 198 pixels
			// around x 104.
			drawColorRect(gameScreen, 7615260, 0, 89, 208, 30);
			// Spacing is raised by one for the wrapped message and lowered again afterwards, so
			// other text keeps the normal spacing.
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.drawWrapped(gameScreen, msg, 104, 104, 3, 198);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
	}

	private static void drawDialog(String title, int x, int y) {
		// Repaints the saved back buffer if there is one, so the dialog appears over the previous
		// screen; otherwise the whole 208 by 208 area is filled first.
		if(backBuffer != null) {
			gameScreen.drawImage(backBuffer, 0, 0, 0);
		} else {
			fillColorRect(gameScreen, 0, 0, 0, 208, 208);
		}
		drawText(title, x, y, null);
	}

	private static void drawProgressBar(int color, int y, int barWidth, int extra, int progress) {
		gameScreen.setColor(16735253);
		// Centres the bar horizontally, with the outline 2 pixels larger on every side. With
		// barWidth 100 and progress 40, x is 54 and the fill is 40 pixels wide.
		int x = (208 - barWidth) / 2;
		gameScreen.drawRect(x - 2, y - 2, barWidth + 4, 6);

		// -1 means a full bar
		if(progress == -1) {
			progress = 100;
		}
		// progress is a percentage of barWidth and integer division rounds down, so 33 percent of
		// 50 gives 16 pixels.
		fillRectColor(color, x, y, (progress * barWidth) / 100, 3);
	}

	// draws the soft key bar with the left and right labels
	static void drawBand(int f1, int f2, boolean backdrop) {
		// The band covers y 195 to 207; without a backdrop sprite a flat colour strip of the same
		// size is filled instead.
		if(backdrop && DataReader.backdrop != null) {
			DataReader.backdrop.setCurrentModule(0);
			DataReader.backdrop.paintSequence(gameScreen, 0, 0, 195, 0);
			DataReader.backdrop.setCurrentModule(0);
		} else if(backdrop && DataReader.backdrop == null) {
			fillRectColor(11540224, 0, 195, 208, 13);
		}
		smallFont.setCurrentModule(0);
		if(f1 != -1) {
			// f1 is the right-hand label and f2 the left-hand one, and -1 leaves that side blank.
			// When f1 is 31 and GameScreen.menuState is -1, frame 9 of cardSprite is drawn instead
			// of text on both sides.
			if(f1 == 31 && GameScreen.menuState == -1) {
				cardSprite.paintSequence(gameScreen, 9, 195, 199, 0);
			} else {
				smallFont.drawText(gameScreen, getString(0, f1), 206, 206, 40);
			}
		}
		if(f2 != -1) {
			// This test looks at f1, not f2, and returns early so the left text label is not drawn
			// over the sprite.
			if(f1 == 31 && GameScreen.menuState == -1) {
				cardSprite.paintSequence(gameScreen, 9, 1, 199, 0);
				return;
			}
			smallFont.drawText(gameScreen, getString(0, f2), 2, 206, 36);
		}
	}

	private static void clearInput() {
		// Slots 0 and 4 are cleared and slots 1 to 3 take busyFlags 3, 1 and 2 in that order, so
		// isActive reports false afterwards.
		partyState[0] = 0;
		partyState[1] = busyFlags[3];
		partyState[2] = busyFlags[1];
		partyState[3] = busyFlags[2];
		partyState[4] = 0;
	}

	private static void drawIcon(AnimationCursor asprite, int x, int y) {
		// Clips to the 37 by 37 interior of the icon box so the frame cannot spill outside it. The
		// full-screen clip is then restored so later drawing is unaffected.
		gameScreen.setClip(x + 1, y + 1, 37, 37);
		asprite.advance(x + 21, y + 33);
		setClipRect(gameScreen, 0, 0, 208, 208);
	}

	private static void loadIconImage(AnimationCursor asprite) {
		// Binds the cursor to iconSource only the first time, leaving an already bound cursor and
		// its position untouched.
		if(asprite.source == null) {
			asprite.reset(iconSource, 0, 0);
		}
	}

	static String getLabel(int i, int j, int k) {
		// With j equal to -1 the label comes from cachedLabels, except index 11, which always
		// returns the current playerName. Otherwise it joins buttonLabels[j] and helpLabels[k];
		// for example, j 2 and k 0 give buttonLabels[2] followed by helpLabels[0].
		if(j == -1) {
			if(i == 11) {
				return playerName;
			}
			return cachedLabels[i];
		}
		return (new StringBuffer()).append(buttonLabels[j]).append(helpLabels[k]).toString();
	}

	public static boolean isActive() {
		return partyState[0] == 1 || partyState[0] == 3;
	}

	private static void drawPartyMenu(int x, int y) {
		accentFont.paintSequence(gameScreen, 0, x, y, 0);
		// Each of the five labels, strings 102 to 106 of group 1, is placed at the position of
		// frames 6 to 10 of accentFont sequence 0, offset by x and y.
		for(int i = 0; i < 5; i++) {
			int px = x + accentFont.getFrameX(0, i + 6);
			int py = y + accentFont.getFrameY(0, i + 6);
			String label = getString(1, i + 102);
			bottomLayer.setCurrentModule(0);
			bottomLayer.drawStringAt(label, px, py, 3);
		}
	}

	private static void drawPortraits(int ax, int ay, byte[] topImage, byte[] bottomImage) {
		// Both shapes are drawn at the same point; the bottom one is painted second, so it covers
		// the top one where they overlap.
		if(topImage != null) {
			drawShape(topImage, 16, ax + 40, ay + 30, 2424524);
		}
		if(bottomImage != null) {
			drawShape(bottomImage, 16, ax + 40, ay + 30, 14024463);
		}
	}

	private static void initIcons() {
		// Two cursors on hpsu sequences 32 and 33, started at positions 0 and 1.
		rgat = null;
		gfxB = null;
		rgat = new AnimationCursor(hpsu, 32, 0);
		gfxB = new AnimationCursor(hpsu, 33, 0);
		rgat.seek(0, false);
		gfxB.seek(1, false);
	}

	private static void initSaveStore() {
		try {
			// Loads the marker into currentDirection only when record 1 exists with its one-byte
			// size; otherwise currentDirection keeps its value and the store is rebuilt.
			if(isRecordValid(1)) {
				transferRecord(false, 1);
			}
			RecordStore rs = RecordStore.openRecordStore(rmsName, true);
			int numRecords = rs.getNumRecords();
			// a missing version marker means the store is rebuilt with empty records
			if(currentDirection != 106) {
				if(numRecords != 0) {
					RecordStore.deleteRecordStore(rmsName);
				}
				// Fourteen empty records give ids 1 to 14, the ids that isRecordValid and
				// transferRecord use; each empty record fails isRecordValid until it is saved.
				for(int i = 0; i < 14; i++) {
					rs.addRecord(new byte[0], 0, 0);
				}
			}
			rs.closeRecordStore();
		} catch(Exception _ex) {
		}
		// Writing the marker after the rebuild lets the next start find a valid record 1 and keep
		// existing saves; failures above are ignored, so this write always runs.
		transferRecord(true, 1);
	}

	static boolean isRecordValid(int recordId) {
		(new StringBuffer()).append("RMS : CHECK <").append(recordId).append(">").toString();
		boolean flag = true;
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
				case 1: // '\001'
					expected = 1;
					break;

				case 2: // '\002'
					expected = 7;
					break;

				case 3: // '\003'
					expected = 78;
					break;

				case 4: // '\004'
				case 6: // '\006'
					expected = 78;
					break;

				case 5: // '\005'
				case 7: // '\007'
					expected = 183;
					break;

				case 8: // '\b'
				case 9: // '\t'
				case 10: // '\n'
				case 11: // '\013'
				case 12: // '\f'
					expected = 11;
					break;

				case 13: // '\r'
					expected = 5;
					break;

				case 14: // '\016'
					expected = 2;
					break;

				default:
					expected = 0;
					break;
				}
				if(size != expected) {
					flag = false;
				}
			} else {
				flag = false;
			}
		} catch(Exception _ex) {
			flag = false;
		} finally {
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception _ex) {

				}
			}
		}
		return flag;
	}

	private static void resetRecord(int i) {
		(new StringBuffer()).append("RMS : RESET <").append(i).append(">").toString();
		RecordStore rs = null;
		// Record 3 and records 4 and 6 also reset their in-memory state; the stored record is then
		// emptied so isRecordValid rejects it.
		switch(i) {
		case 3: // '\003'
			resetMapData();
			break;

		case 4: // '\004'
		case 6: // '\006'
			clearBoard();
			break;

		default:
			break;
		}
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			rs.setRecord(i, new byte[0], 0, 0);
		} catch(Exception _ex) {
			// If the store cannot be opened or written, the record stays as it was; the finally
			// block still closes any opened store.
			return;
		} finally {
			try {
				if(rs != null) {
					rs.closeRecordStore();
				}
			} catch(Exception _ex) {

			}
		}
	}

	static boolean transferRecord(boolean save, int i) {
		(new StringBuffer()).append("RMS : ").append(save ? "SAVE" : "LOAD").append(" <").append(i).append(">").toString();
		// save true writes fields into record i and false reads record i into them. Any exception
		// is printed and makes the result false; an id outside 1 to 14 matches no case and returns
		// true.
		boolean flag1 = true;
		Object rs = null;
		try {
			rs = RecordStore.openRecordStore(rmsName, true);
			switch(i) {
			case 1: // '\001'
				byte[] data = new byte[1];
				if(save) {
					data[0] = 106;
					((RecordStore) (rs)).setRecord(i, data, 0, data.length);
				} else {
					((RecordStore) (rs)).getRecord(i, data, 0);
					currentDirection = data[0];
				}
				break;

			case 2: // '\002'
				byte[] data1 = new byte[7];
				if(save) {
					// Bytes 0 and 1 hold screenChangeState as a short, and bytes 2 to 6 hold
					// busyFlags 0 to 4.
					writeShort(data1, 0, (short) screenChangeState);

					for(int i1 = 0; i1 < 5; i1++) {
						data1[i1 + 2] = (byte) busyFlags[i1];
					}
					((RecordStore) (rs)).setRecord(i, data1, 0, 7);
				} else {
					((RecordStore) (rs)).getRecord(i, data1, 0);
					screenChangeState = readShort(data1, 0);

					for(int j1 = 0; j1 < 5; j1++) {
						// Loading leaves busyFlags[0] at its current value even though it is
						// saved.
						if(j1 != 0) {
							busyFlags[j1] = data1[j1 + 2];
						}
					}

				}
				break;

			case 3: // '\003'
				byte[] data2 = new byte[78];
				if(save) {
					// Layout: 0 flagB, 1 to 6 player name, 7 to 12 choiceIndexes, 13 to 16
					// classId, attack, colIndex and cursorRow, 17 to 20 score, 26 to 35 five
					// levels as shorts, 36 energy, 37 to 42 keyBytes, 43 to 47
					// GameScreen2.levelFlags, 48 zero, 49 to 77 flagBytes.
					data2[0] = flagB;
					data2[13] = classId;
					data2[14] = (byte) attack;
					data2[15] = (byte) colIndex;
					data2[16] = (byte) cursorRow;
					data2[36] = energy;
					writeInt(data2, 17, currentScore);

					System.arraycopy(choiceIndexes, 0, data2, 7, 6);
					System.arraycopy(keyBytes, 0, data2, 37, 6);
					System.arraycopy(GameScreen2.levelFlags, 0, data2, 43, 5);

					for(int j1 = 0; j1 < 5; j1++) {
						writeShort(data2, 26 + j1 * 2, (short) currentLevels[j1]);
					}

					// Each name character is stored as its low byte only.
					for(int j1 = 0; j1 < playerName.length(); j1++) {
						data2[j1 + 1] = (byte) playerName.charAt(j1);
					}

					data2[48] = 0;
					System.arraycopy(flagBytes, 0, data2, 49, 29);
					((RecordStore) (rs)).setRecord(i, data2, 0, 78);
				} else {
					((RecordStore) (rs)).getRecord(i, data2, 0);
					StringBuffer stringbuffer = new StringBuffer();
					// Six name bytes are read back, and trim removes the zero padding of shorter
					// names; "ABC" is saved with three trailing zero bytes that trim drops.
					for(int i1 = 0; i1 < 6; i1++) {
						stringbuffer.append((char) data2[i1 + 1]);
					}

					playerName = stringbuffer.toString().trim();
					flagB = data2[0];
					classId = data2[13];
					// Single bytes are signed, so attack, colIndex and cursorRow come back in the
					// range -128 to 127; a saved 200 loads as -56.
					attack = data2[14];
					colIndex = data2[15];
					cursorRow = data2[16];
					energy = data2[36];
					currentScore = readInt(data2, 17);

					for(int j1 = 0; j1 < 5; j1++) {
						currentLevels[j1] = readShort(data2, 26 + j1 * 2);
						// actualRanks starts equal to the loaded levels.
						actualRanks[j1] = currentLevels[j1];
					}

					System.arraycopy(data2, 7, choiceIndexes, 0, 6);
					System.arraycopy(data2, 37, keyBytes, 0, 6);
					System.arraycopy(data2, 43, GameScreen2.levelFlags, 0, 5);
					// Loading the profile always marks the party state inactive; records 4 and 6
					// set it again.
					partyState[0] = 0;
					System.arraycopy(data2, 49, flagBytes, 0, 29);
					// Keeps the cached label list in step with the loaded name.
					cachedLabels[11] = playerName;
				}
				break;

			case 4: // '\004'
			case 6: // '\006'
				byte data3[] = new byte[78];
				if(save) {
					// Layout: 0 currentMap, 1 to 5 partyState, 6 currentTeam, 7 and 8 drag values,
					// 9 to 16 gridSizes, 17 to 40 gridBytes, 41 to 56 gridCells2 pairs, 57 to 70
					// the three gridRows, 71 to 74 cursors, endRound and gridLimit, 75 and 76
					// mpValue, 77 partyState[0] again.
					data3[0] = (byte) currentMap;
					data3[6] = (byte) currentTeam;
					data3[7] = (byte) dragDir;
					data3[8] = (byte) dragSlot;
					data3[71] = (byte) gridCursor;
					data3[72] = (byte) gridCursor2;
					data3[73] = (byte) endRound;
					data3[74] = (byte) gridLimit;
					writeShort(data3, 75, (short) mpValue);

					System.arraycopy(gridBytes, 0, data3, 17, 24);
					System.arraycopy(gridRows[0], 0, data3, 57, 8);
					System.arraycopy(gridRows[1], 0, data3, 65, 4);
					System.arraycopy(gridRows[2], 0, data3, 69, 2);
					// One loop covers partyState (first five passes only), gridSizes, and both
					// cells of each gridCells2 row; row 3 goes to bytes 47 and 48.
					for(int j1 = 0; j1 < 8; j1++) {
						if(j1 < 5) {
							data3[j1 + 1] = (byte) partyState[j1];
						}
						data3[j1 + 9] = (byte) gridSizes[j1];
						data3[41 + j1 * 2] = gridCells2[j1][0];
						data3[41 + j1 * 2 + 1] = gridCells2[j1][1];
					}

					data3[77] = (byte) partyState[0];
					((RecordStore) (rs)).setRecord(i, data3, 0, 78);
				} else {
					((RecordStore) (rs)).getRecord(i, data3, 0);
					currentMap = data3[0];
					currentTeam = data3[6];
					dragDir = data3[7];
					dragSlot = data3[8];
					gridCursor = data3[71];
					gridCursor2 = data3[72];
					endRound = data3[73];
					gridLimit = data3[74];
					mpValue = readShort(data3, 75);
					System.arraycopy(data3, 17, gridBytes, 0, 24);
					System.arraycopy(data3, 57, gridRows[0], 0, 8);
					System.arraycopy(data3, 65, gridRows[1], 0, 4);
					System.arraycopy(data3, 69, gridRows[2], 0, 2);

					for(int j1 = 0; j1 < 8; j1++) {
						if(j1 < 5) {
							partyState[j1] = data3[j1 + 1];
						}
						gridSizes[j1] = data3[j1 + 9];
						gridCells2[j1][0] = data3[41 + j1 * 2];
						gridCells2[j1][1] = data3[41 + j1 * 2 + 1];
					}

					// Byte 77 is applied last, so it decides partyState[0] over byte 1; both hold
					// the same value when this method saved them.
					partyState[0] = data3[77];
				}
				break;

			case 5: // '\005'
			case 7: // '\007'
				byte data4[] = new byte[183];
				if(save) {
					// Layout: 0 leftSide, 1 to 16 four ints, 17 to 96 twenty statCounts ints, 97
					// and 98 laneScores, 99 to 104 three levelScores pairs, 105 to 182
					// trackHeights.
					data4[0] = (byte) (GameScreen.leftSide ? 1 : 0);
					writeInt(data4, 1, GameScreen.scoreTotal);
					writeInt(data4, 5, GameScreen.roundIndex);
					writeInt(data4, 9, GameScreen.levelIndex);
					writeInt(data4, 13, GameScreen.difficulty);

					System.arraycopy(GameScreen.laneScores, 0, data4, 97, 2);
					System.arraycopy(GameScreen.trackHeights, 0, data4, 105, 78);
					for(int j1 = 0; j1 < 3; j1++) {
						System.arraycopy(GameScreen.levelScores[j1], 0, data4, 99 + j1 * 2, 2);
					}

					for(int j1 = 0; j1 < 20; j1++) {
						// Entries 0 to 9 map to column 0 of statCounts rows 0 to 9, and entries 10
						// to 19 map to column 1; entry 13 is statCounts[3][1] at offset 17 + 52 =
						// 69.
						int i1 = j1 >= 10 ? j1 - 10 : j1;
						writeInt(data4, 17 + j1 * 4, GameScreen.statCounts[i1][j1 < 10 ? 0 : 1]);
					}

					((RecordStore) (rs)).setRecord(i, data4, 0, 183);
				} else {
					((RecordStore) (rs)).getRecord(i, data4, 0);
					GameScreen.leftSide = data4[0] == 1;
					GameScreen.scoreTotal = readInt(data4, 1);
					GameScreen.roundIndex = readInt(data4, 5);
					GameScreen.levelIndex = readInt(data4, 9);
					GameScreen.difficulty = readInt(data4, 13);
					System.arraycopy(data4, 97, GameScreen.laneScores, 0, 2);
					System.arraycopy(data4, 105, GameScreen.trackHeights, 0, 78);
					// Only levelScores rows 0 to levelIndex are restored; later rows keep their
					// current values.
					for(int j1 = 0; j1 <= GameScreen.levelIndex; j1++) {
						System.arraycopy(data4, 99 + j1 * 2, GameScreen.levelScores[j1], 0, 2);
					}
					for(int j1 = 0; j1 < 20; j1++) {
						int i1 = j1 >= 10 ? j1 - 10 : j1;
						GameScreen.statCounts[i1][j1 < 10 ? 0 : 1] = readInt(data4, 17 + j1 * 4);
					}
				}
				// Runs after both save and load, so activePlayer always matches leftSide.
				if(GameScreen.leftSide) {
					GameScreen.activePlayer = GameScreen.playerA;
				} else {
					GameScreen.activePlayer = GameScreen.playerB;
				}
				break;

			case 8: // '\b'
			case 9: // '\t'
			case 10: // '\n'
			case 11: // '\013'
			case 12: // '\f'
				byte data5[] = new byte[11];
				if(save) {
					// The five ids share one layout, and byte 10 holds the flag of the current
					// GameScreen2.gameMode, so gameMode must be set before the call.
					data5[10] = GameScreen2.levelFlags[GameScreen2.gameMode];
					for(int j1 = 0; j1 < 5; j1++) {
						// Scores are stored divided by 10 as shorts, which drops the last digit:
						// 1234 saves as 123 and loads as 1230. The short cast keeps values up to
						// 327670 exact to the tens.
						writeShort(data5, 0 + j1 * 2, (short) (GameScreen2.bestScores[j1] / 10));
					}
					((RecordStore) (rs)).setRecord(i, data5, 0, 11);
				} else {
					((RecordStore) (rs)).getRecord(i, data5, 0);
					GameScreen2.levelFlags[GameScreen2.gameMode] = data5[10];
					for(int j1 = 0; j1 < 5; j1++) {
						GameScreen2.bestScores[j1] = readShort(data5, 0 + j1 * 2) * 10;
					}
				}
				break;

			case 13: // '\r'
				byte data6[] = new byte[5];
				if(save) {
					for(int j1 = 0; j1 < 5; j1++) {
						data6[j1] = (byte) ratings[j1];
					}
					((RecordStore) (rs)).setRecord(i, data6, 0, data6.length);
				} else {
					((RecordStore) (rs)).getRecord(i, data6, 0);
					for(int j1 = 0; j1 < 5; j1++) {
						ratings[j1] = data6[j1];
					}
				}
				break;

			case 14: // '\016'
				byte data7[] = new byte[2];
				if(save) {
					data7[0] = (byte) (introShown ? 1 : 0);
					// cursorBlink is stored inverted: byte 1 is 0 when it is true.
					data7[1] = (byte) (cursorBlink ? 0 : 1);
					((RecordStore) (rs)).setRecord(i, data7, 0, data7.length);
				} else {
					((RecordStore) (rs)).getRecord(i, data7, 0);
					cursorBlink = data7[1] == 0;
					introShown = data7[0] == 1;
				}
				break;
			}
			((RecordStore) (rs)).closeRecordStore();
		} catch(Exception exception) {
			exception.printStackTrace();
			flag1 = false;
		}
		return flag1;
	}

	// counts consecutive 8-byte entries whose type byte and masked key match the first one
	private static int countRepeats(int i, int j, byte data[]) {
		// Clears the low j bytes of the first entry's key by shifting right, then left, by 8j
		// bits. With j 1, a key of 0x00010203 becomes 0x00010200, so entries that differ only in
		// the last byte count as one run.
		int k = (readInt(data, i + 1) >>> (j << 3)) << (j << 3);
		int l = 0;
		byte byte0 = data[i];
		do {
			// Entries are 8 bytes, a type byte then a 4-byte key; the run ends at the first entry
			// whose type or masked key differs.
			if(i >= data.length || byte0 != data[i + (l << 3)]) {
				break;
			}
			int i1 = readInt(data, i + 1 + (l << 3));
			int j1 = (i1 >>> (j << 3)) << (j << 3);
			if(j1 != k) {
				break;
			}
			l++;
		} while(true);
		return l;
	}

	// builds an int array of the given dimension count from the index table and the data block
	private static Object readArray(int i, int j, int k, int l, byte abyte0[], byte abyte1[]) {
		// i is the dimension count, j the first entry offset in abyte0, k the offset of the
		// element-type byte, and abyte1 the data block; l is passed on to convertArray.
		int i1 = 0;
		if(i == 1) {
			// A one-dimensional array takes its length from byte 5 of its entry.
			i1 = abyte0[j + 1 + 4];
		} else {
			int j1 = 0;
			// For more dimensions, the length is the key byte one level down in the last entry
			// that shares the higher key bytes, plus one. For i 2, if those entries' low key bytes
			// run 0 to 4, j1 ends at 4 and the length is 5.
			int k1 = (readInt(abyte0, j + 1) >>> ((i - 1) << 3)) << ((i - 1) << 3);
			int l1 = 0;
			byte byte0 = abyte0[j];
			do {
				if(j >= abyte0.length || byte0 != abyte0[j + (l1 << 3)]) {
					break;
				}
				int i2 = readInt(abyte0, j + 1 + (l1 << 3));
				int j2 = (i2 >>> ((i - 1) << 3)) << ((i - 1) << 3);
				if(j2 != k1) {
					break;
				}
				j1 = (i2 >>> (i - 2 << 3)) & 0xff;
				l1++;
			} while(true);
			i1 = j1 + 1;
		}
		Object obj = null;
		switch(i) {
		case 1: // '\001'
			int ai[] = new int[i1];
			// The data offset is the short in bytes 6 and 7 of the entry, and abyte0[k] picks the
			// element width: 0 bytes, 1 shorts, 2 ints. With type 1 and offset 40, element 3 is
			// the short at 46.
			short word0 = readShort(abyte0, j + 1 + 4 + 1);
			for(int j3 = 0; j3 < i1; j3++) {
				switch(abyte0[k]) {
				case 0: // '\0'
					ai[j3] = abyte1[word0 + j3];
					break;

				case 1: // '\001'
					ai[j3] = readShort(abyte1, word0 + (j3 << 1));
					break;

				case 2: // '\002'
					ai[j3] = readInt(abyte1, word0 + (j3 << 2));
					break;
				}
			}

			obj = ai;
			break;

		case 2: // '\002'
			int ai1[][] = new int[i1][];
			for(int k2 = 0; k2 < i1; k2++) {
				// Each row of a 2-D array is described by the next consecutive entry.
				ai1[k2] = (int[]) readArray(1, j + k2 * 8, k, 2, abyte0, abyte1);
			}

			obj = ai1;
			break;

		case 3: // '\003'
			int ai2[][][] = new int[i1][][];
			int l2 = 0;
			for(int l3 = 0; l3 < i1; l3++) {
				ai2[l3] = (int[][]) readArray(2, j + l2 * 8, k, 2, abyte0, abyte1);
				// Each 2-D block spans the entries that share its key above the lowest byte, so
				// the next block starts after that run.
				l2 += countRepeats(j + l2 * 8, 1, abyte0);
			}
			obj = ai2;
			break;

		case 4: // '\004'
			int ai3[][][][] = new int[i1][][][];
			int i3 = 0;
			for(int i4 = 0; i4 < i1; i4++) {
				ai3[i4] = (int[][][]) readArray(3, j + i3 * 8, k, 2, abyte0, abyte1);
				// Each 3-D block spans the entries that share its top two key bytes, so the next
				// block starts after that run.
				i3 += countRepeats(j + i3 * 8, 2, abyte0);
			}

			obj = ai3;
			break;
		}
		obj = convertArray(obj, l);
		return obj;
	}

	private static int[] flattenArray(Object obj) {
		int ai[] = null;
		// Leaves are appended in index order, so a 2 by 3 array yields [0][0] first and [1][2]
		// last; a dimension count outside 1 to 4 returns null.
		int i = countArrayDimensions(obj);
		switch(i) {
		case 1: // '\001'
			ai = (int[]) obj;
			break;

		case 2: // '\002'
			int ai1[][] = (int[][]) obj;
			for(int k = 0; k < ai1.length; k++) {
				ai = concatArrays(ai, flattenArray(ai1[k]));
			}

			break;

		case 3: // '\003'
			Object obj1[] = (int[][][]) obj;
			for(int l = 0; l < obj1.length; l++) {
				ai = concatArrays(ai, flattenArray(obj1[l]));
			}

			break;

		case 4: // '\004'
			int ai2[][][][] = (int[][][][]) obj;
			for(int i1 = 0; i1 < ai2.length; i1++) {
				ai = concatArrays(ai, flattenArray(((Object) (ai2[i1]))));
			}

			break;
		}
		return ai;
	}

}
