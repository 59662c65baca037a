/*
 * Handles menu input and drawing, and sound playback, on a Canvas that keeps nearly all its state
 * in static fields. Menu key handling tests bit masks in keyState3, moves the selection index
 * bossHp through the entries of bossSlots, and on confirm or back either pushes, pops or resets
 * screen states depending on bossTimer. Sound uses a set of Players indexed by sound id, parallel
 * to soundBytes, loopCounts and pans, with currentSoundId naming the one in use and lastState
 * holding an id to resume later. A nonzero settings[0] mutes all playback.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class DataReader extends Canvas implements Runnable {
	private static int salt = 9650972;
	private static int[] computeDelay = {
			50, 30, 24, 58, 43
	};
	private static int[] drawScreen = { 267, 275 };
	private static int[] optionCodesB = { 268, 277 };
	private static int[] optionCodesD = { 270, 281 };
	private static int[] downKeyCodes = { 271, 283 };
	private static int[] extraKeyCodes = { 272, 284 };
	private static String[] labels;
	static int[] bandWidths;
	static FrameSource dialogSprite;
	static FrameSource activeLayer;
	private static FrameSource accentFont;
	static FrameSource cursorSprite2;
	static GameScreen gameData;
	static int[] settings;
	public static int gameMode;
	public static int keyState2;
	private long idleSince;
	private static byte[][] resourceData;
	private static boolean bonusFlag;
	static int keyState3;
	private static int bonusProgress;
	private static int focusIndex;
	static boolean hardMode;
	private static int focusIndex2;
	private static int frameCounter;
	private static int animStep;
	private static int animTimer;
	private static int cameraY;
	private static int keyState;
	private static int dragDir;
	private static int animFrame;
	private static int itemCount;
	private static int bossHp;
	private static int[] bossSlots;
	private static int bossTimer;
	private static int bossPhase;
	private static int[] bossX;
	private static int[] bossY;
	static String[][] statLabels;
	private static int[][] statValues;
	static FrameSource tinyFont;
	private static Player[] players;
	private static byte[][] soundBytes;
	private static int[] loopCounts;
	private static int[] pans;
	/**
	 * Sound id of the Player in use, or -1 when none, which playSound takes as nothing playing.
	 */
	private static int currentSoundId;
	private static int lastState;
	private static boolean soundEnabled;
	/**
	 * Each row is a sequence of key masks, with keySequenceIndex holding the progress through that
	 * row and keySequenceDone latching completion until cleared.
	 */
	private static int[][] keySequences;
	private static int[] keySequenceIndex;
	private static boolean[] keySequenceDone;
	private static byte[] itemIcons;

	/**
	 * Tests each mask group in a fixed order; every branch that changes screens returns at once,
	 * so later groups are not read in the same call.
	 */
	private static void updateMenuInput() {
		if (bossSlots != null) {
			if ((keyState3 & 33024) != 0) {
				// Wraps forward: with 4 slots, index 3 becomes 4 and then resets to 0.
				if (++bossHp >= bossSlots.length) {
					bossHp = 0;
				}
			} else if ((keyState3 & 16388) != 0) {
				if (--bossHp < 0) {
					bossHp = bossSlots.length - 1;
				}
			} else if ((keyState3 & 327712) != 0) {
				switch (bossSlots[bossHp]) {
				case 1:
					// The entry with id 1 pops the state and value, then resumes the sound saved
					// in lastState.
					popState();
					popValue();
					playPendingSound();
					return;
				case 2:
				case 61:
					pushState(21);
					return;
				case 4:
					pushState(22);
					return;
				case 5:
					pushState(23);
					return;
				case 26:
					pushState(26);
					return;
				case 60:
					pushState(29);
					return;
				case 70:
					pushState(27);
					return;
				}
			}
		}
		if ((keyState3 & 12368) != 0) {
			// The entry with id 3 toggles sound instead of moving through items.
			if (bossSlots != null && bossSlots[bossHp] == 3) {
				// settings[0] == 0 means sound is on
				settings[0] = settings[0] == 0 ? 1 : 0;
				if (settings[0] == 0) {
					playSound(6, false);
				} else {
					// Turning sound off stops the current Player.
					clearState();
				}
			} else if (bossTimer == 26) {
				if ((keyState3 & 4112) != 0) {
					animFrame--;
				} else {
					animFrame++;
				}
				// itemCount is added before the modulo because Java's % keeps the dividend's sign:
				// with itemCount 5, -1 becomes (5-1)%5 = 4, and 5 becomes 10%5 = 0.
				animFrame = (itemCount + animFrame) % itemCount;
			}
		}
		// On back, screens 20, 25 and 28 also pop a value and resume the saved sound, screen 24
		// saves record 3 before returning to the menu, and all other screens only pop the state.
		if ((keyState3 & 131072) != 0) {
			switch (bossTimer) {
			case 24:
				transferRecord(true, 3);
				resetToMenu();
				return;
			case 20:
			case 25:
			case 28:
				break;
			default:
				popState();
				return;
			}
			popValue();
			popState();
			playPendingSound();
			return;
		} else if ((keyState3 & 262144) != 0) {
			switch (bossTimer) {
			case 21:
				clearKeys();
				int i = getOptionSet(bossPhase < 1 ? -1
						: bossX[bossPhase - 1])[bossPhase < 1 ? -1
								: bossY[bossPhase - 1]];
				// An option value of 2 returns to the menu; otherwise level 16 prepares, saves and
				// starts a new round in place, and any other level opens screen 24.
				if (i == 2) {
					resetToMenu();
				} else if (GameScreen.level != 16) {
					pushState(24);
				} else {
					boolean flag = true;
					prepareLevel(flag, false);
					transferRecord(flag, 3);
					GameScreen2.setupRound();
					resetStack();
				}
				break;
			case 23:
				clearState();
				GloftRGAR.quitApp();
				break;
			case 24:
				resetToMenu();
				break;
			case 29:
				clearState();
				dragDir = -1;
				keyState = computeBonus();
				GameScreen.releaseResources();
				resetRecord(4);
				resetRecord(5);
				resetStack();
				enterStage(26);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clears bonusFlag only in hardMode, then stops the sound, releases game resources, sets up a
	 * fresh round and enters state 4.
	 */
	private static void resetToMenu() {
		if (hardMode) {
			bonusFlag = false;
		}
		clearState();
		GameScreen.releaseResources();
		GameScreen2.setupRound();
		setState(4);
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
		(soundBytes[index]) = null;
	}

	/**
	 * Saves the current id into lastState only while its Player is running, then stops it, so
	 * playPendingSound can bring it back later.
	 */
	private static void commitPendingSound() {
		if (isSoundReady(currentSoundId)) {
			if (currentSoundId <= -1 || (currentSoundId < -1)) {

			} else {
				lastState = currentSoundId;
			}
		}
		clearState();
	}

	private static void playPendingSound() {
		// If lastState is -1, playSound returns at once because negative ids are ignored.
		int pendingId = lastState;
		playSound(pendingId, false);
		lastState = -1;

	}

	static void stopSound(int index) {
		// If stopping fails, the catch still closes the Player and empties the slot.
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

	static void clearState() {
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
	 * A lower pans value means higher priority: if the current sound has pans 2 and the new one
	 * pans 1, restart is forced and the current sound is stopped; if the current one has the lower
	 * value and is still playing, restart stays as the caller passed it.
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
			} else if ((pans[currentId]) > (pans[soundId])) {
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
						players[soundId] = createPlayer((soundBytes[soundId]));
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
						players[soundId].setLoopCount((loopCounts[soundId]));
					}
					players[soundId].setMediaTime(0);
					players[soundId].start();
				}
			} catch (Exception ex) {
				Exception error = ex;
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
		if ((keyState3 & (keySequences[index][keySequenceIndex[index]])) != 0) {
			keySequenceIndex[index]++;
			if ((keySequenceIndex[index]) == (keySequences[index].length)) {
				(keySequenceIndex[index]) = 0;
				(keySequenceDone[index]) = true;
				return true;
			}
		} else if (keyState3 != 0) {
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
	 * pixel from y 70, marking the row whose index equals bossHp as selected.
	 */
	private static void drawMenuItems() {
		String version = getText(0, 76);
		drawText(version, 2, -1, null);
		int w = 0;
		int width = tinyFont.getFrameWidth(0);
		int height = tinyFont.getBottom(0);
		int stepY = height + 1;
		int x = 208 - width;
		// Halves the spare width: with a frame width of 100, x = (208-100)/2 = 54.
		x >>= 1;
		int startY = 70;
		for (int i = 0; i < bossSlots.length; ++i) {
			String text = getText(2, bossSlots[i]);
			drawMenuEntry(x, startY + stepY * i, width, height, text,
					(bossHp) == i, itemIcons[i]);
		}
	}

	/**
	 * Draws five rows of label and value pairs in two columns, the first row in white and the
	 * others in grey, each row the font height plus 3 pixels below the last, starting at y 69.
	 */
	static void drawMenuLayout() {
		prepareMenu();
		for (int i = 0; i < 5; i++) {
			int color = (i == 0) ? 0xFFFFFF : 0x363C3A;
			int startY = 69 + i * ((tinyFont.getBottom(0)) + 3);
			drawStatRow((statLabels[i][0]), (statValues[i][0]), color,
					startY, false);
			drawStatRow((statLabels[i][1]), (statValues[i][1]), color,
					startY, true);
		}
	}

}
