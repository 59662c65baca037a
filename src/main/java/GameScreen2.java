// Training event: a drill of one of five modes run on the match engine, its levels and best scores, and popup statics.
public class GameScreen2 {
    /**
     * Popup statics of the engine; GameScreen.releaseResources drops them.
     */
    static Object hudOverlay;
    static AnimationCursor popup;
    static Object popupCache;
    /**
     * 1 from the creation of an event until it ends, 0 otherwise; state 43 releases a running game
     * only at 0.
     */
    static int stage;
    /**
     * The drill mode 0 to 4, which is also the career exercise (items 23 to 27) and the record 8 +
     * gameMode that keeps its level and best scores.
     */
    static int gameMode;
    /**
     * Level of the drill being played, 0 to 4.
     */
    static int difficulty;
    /**
     * Highest difficulty the difficulty menu (menu 6) offers for gameMode.
     */
    static int unlockedLevel;
    /**
     * Level reached in each mode, 0 to 4: saved in the career profile (record 3) and, outside the
     * career, per mode in byte 10 of records 8 to 12.
     */
    static byte[] levelsReached = new byte[5];
    /**
     * Best score of gameMode at each difficulty, saved divided by 10 in records 8 to 12.
     */
    static int[] bestScores = new int[5];
    /**
     * Text ids in group 3 of the drill titles, by mode.
     */
    static int[] titleIds = {0, 1, 2, 3, 4};
    /**
     * Set to 4 by the difficulty menu (state 31) when popup 0 is pending.
     */
    static int popupState;
    /**
     * 0 while the drill runs; once it is over its result waits for a key: 1 failed, 2 passed. The
     * canvas allows pausing state 44 only at 0.
     */
    static int pendingEvent;
    private static int score;

    GameScreen2() {
        stage = 1;
        DataReader.gameScreen = new GameScreen(gameMode);
    }

    static void setMode(byte mode) {
        gameMode = mode;
        // The career keeps its levels in record 3; elsewhere the mode's record is read, and an
        // empty one gives level 0 and no scores.
        if (!DataReader.specialMode) {
            DataReader.transferRecord(false, 8 + mode);
        }
        unlockedLevel = levelsReached[mode];
    }

    static void setDifficulty(byte level) {
        difficulty = level;
    }

    static void setupRound() {
        stage = 0;
        pendingEvent = 0;
    }

    /**
     * Loader of state 44: the first step reads the titles (text group 3, /st entries 4 and 5) for
     * the loading screen; every step then runs the engine's loader.
     */
    static int loadEventStep() {
        if (DataReader.loadStep == 0) {
            DataReader.openPack("/st", false);
            DataReader.loadTexts(3, DataReader.readPackEntry(4, false, null), DataReader.readPackEntry(5, false, null));
            DataReader.closePack();
        }
        return GameScreen.loadMatchStep();
    }

    /**
     * Runs one frame of the drill and returns the state to be in: 44 while it lasts. The drill is
     * the first game; it is over once the next serve is set up, and it is passed if the player won
     * it. The score is 100 per point won, times difficulty + 1.
     */
    int step() {
        int next;
        if ((next = DataReader.gameScreen.runFrame()) == -1) {
            if (pendingEvent == 0) {
                if (GameScreen.gameIndex == 0 || GameScreen.phase != 2) {
                    return 44;
                }
                pendingEvent = GameScreen.setGames[0][0] != 0 ? 2 : 1;
                score = GameScreen.totalPoints(false) * 100 * (difficulty + 1);
            }
            // The title and score are shown in a box, which a confirm key closes once it is open.
            if (!DataReader.drawWipeStep(84, 40, 16777215, 7615260, false)) {
                return 44;
            }
            DataReader.smallFont.drawText(DataReader.screenGraphics, DataReader.resolveString(3, titleIds[gameMode]), 104, 92, 17);
            DataReader.smallFont.drawText(DataReader.screenGraphics, String.valueOf(score), 104, 106, 17);
            if ((DataReader.keysPressed & 0x50020) == 0) {
                return 44;
            }
            // Passing the highest level reached opens the next one, up to level 4.
            if (pendingEvent == 2 && difficulty == levelsReached[gameMode] && difficulty < 4) {
                levelsReached[gameMode]++;
            }
            if (DataReader.specialMode) {
                if (pendingEvent == 2) {
                    DataReader.applyTraining(gameMode, difficulty);
                }
                // closeEvent shows the gains on the progress screen (26).
                DataReader.closeEvent(true);
                next = 26;
            } else {
                if (score > bestScores[difficulty]) {
                    bestScores[difficulty] = score;
                }
                DataReader.transferRecord(true, 8 + gameMode);
                next = 30;
            }
        }
        GameScreen.releaseResources();
        setupRound();
        return next;
    }
}
