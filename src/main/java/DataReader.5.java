/*
 * Runs the game's tournament flow, end-of-event progress screen, scrolling credits, keypad drawing
 * and menu stack, all as static state on a Canvas that draws through the shared graphics field. A
 * tournament begins with startTournament, and fillSlots then seats the player and opponents in
 * slotTeams and slotNames. Each recordMatchResult simulates the other pairings of the current
 * round, stores the player's scores in bracket and starts a fresh bracket whenever a stage is
 * cleared. drawBracket reads bracket, playerSlot and roundsWon to render and animate the tree.
 * closeEventWithPrompt settles reward and experience, and drawProgressScreen shows them. The menus
 * keep their history in three parallel stack arrays indexed by menuDepth.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DataReader extends Canvas implements Runnable {
    private static int[] offsetTable = {50, 30, 24, 58, 43};
    private static int[] idPair1 = {267, 275};
    private static int[] idPair2 = {268, 277};
    private static int[] idPair3 = {269, 279};
    private static int[] idPair4 = {270, 281};
    private static int[] idPair5 = {271, 283};
    private static int[] idPair6 = {272, 284};
    private static int[] idPair7 = {273, 287};
    private static short[] shortTable;
    private static String[] firstNames;
    private static String[] lastNames;
    static byte[][] baseStats;
    static byte[][] bonusStats;
    private static String[] statNames;
    private static int auxCounter;
    static Graphics graphics;
    /**
     * Holds three ints taken from a slot: team id, first-name index and last-name index. saveEntry
     * fills it and restoreEntry writes it back, so the player keeps the same identity when a new
     * stage rebuilds the bracket.
     */
    static int[] playerEntry;
    static int[] partnerEntry;
    private static Cursor mainCursor;
    private static boolean auxFlag;
    static FrameSource largeFont;
    static FrameSource spriteSheet1;
    static FrameSource smallFont;
    static FrameSource spriteSheet2;
    private static FrameSource spriteSheet3;
    static FrameSource frameSprite;
    static FrameSource barSprite;
    static FrameSource spriteSheet4;
    static FrameSource keypadSprite;
    static Match match;
    static int[] resultFlags;
    static int[] auxArray;
    public static int sharedValue1;
    public static int sharedValue2;
    static int auxIndex;
    private static int auxValue;
    private static int pendingScreen;
    static int keysPressed;
    private static short[][] shortMatrix;
    static String[][] texts;
    private static int spareValue1;
    private static int spareValue2;
    private static int spareValue3;
    private static int spareValue4;
    private static int spareValue5;
    private static int spareValue6;
    static boolean confirmed;
    private static byte[][] levelGrid;
    private static int gridRow;
    private static int gridCol;
    static boolean careerMode;
    private static String panelTitle;
    private static int earnedPoints;
    private static int experience;
    /**
     * drawProgressScreen compares this with currentStats entry by entry; any difference counts as
     * a change.
     */
    private static int[] previousStats;
    private static int[] currentStats;
    private static short[] statThresholds;
    private static byte[] careerTotals;
    private static int reward;
    /**
     * Stores x and y. drawBracket sets them to the right end of the connector for the player's
     * most recent won pairing.
     */
    private static int[] winnerMarker;
    private static boolean bracketAnimDone;
    private static int bracketAnimStep;
    /**
     * Holds one score array per bracket round, of 8, 4 and 2 entries. Entries 2k and 2k+1 meet
     * each other, and 0 means that side has not won or played.
     */
    private static byte[][] bracket;
    private static int lastResult;
    /**
     * Indexes slotTeams and slotNames. It stays -1 until fillSlots places the player.
     */
    private static int playerSlot;
    private static int[] slotTeams;
    /**
     * Holds one flag per team id 0 to 9. A team marked 1 is not handed to another slot; the flags
     * are cleared only by startTournament, so teams stay excluded across stages.
     */
    private static byte[] teamUsed;
    /**
     * Holds first-name and last-name indices per slot. -1 in the first entry marks a slot without
     * a generated name, and teamStrength uses that test to tell generated opponents apart.
     */
    private static byte[][] slotNames;
    private static int stagesCleared;
    private static int roundsWon;
    private static int totalRounds;
    /**
     * Set to 3 for singles and 2 for doubles. In doubles each bracket entry stands for a pair of
     * slots, so one round fewer fits in the 8-entry first round.
     */
    private static int roundsPerStage;
    static int difficulty;
    /**
     * Read as rows of 11 bytes, one row per difficulty; computeReward uses only columns 7 to 10.
     */
    private static byte[] rewardTable;
    private static int menuTick;
    private static int creditsLineHeight;
    private static int creditsSpeed;
    private static String[] creditsLines;
    private static int creditsScroll;
    private static int creditsState;
    private static int creditsFirstLine;
    private static String creditsExtra;
    private static Cursor selectionCursor;
    private static int menuScroll;
    private static int menuSelection;
    private static int[] menuItems;
    private static int currentMenu;
    /**
     * Counts the saved levels in menuStackIds, menuStackScroll and menuStackSelection. It never
     * reaches the last index, so the stacks keep one spare cell.
     */
    private static int menuDepth;
    private static int[] menuStackIds;
    private static int[] menuStackScroll;
    private static int[] menuStackSelection;
    private static boolean menuChanged;
    static int gameMode;
    private static int menuAnim;
    private static int[] menuValues;

    /**
     * Draws two panels. The upper one shows the reward, an experience bar and the level out of
     * 200; the lower one shows each of the five stats with its level out of 5 and a progress bar.
     * The second soft key is shown only when the reward is zero and no stat differs from
     * previousStats.
     */
    private static void drawProgressScreen() {
        int xpBarFrames = barSprite.getFrameCount(9);
        int statBarFrames = barSprite.getFrameCount(8);
        int unchanged = 1;
        if (reward != 0) {
            unchanged = 0;
        }
        int titleHeight = barSprite.getFrameHeight(69);
        int barHeight = barSprite.getFrameHeight(12);
        int unusedCount = 0;
        Object unusedRef = null;
        drawBackground(graphics, 0, 0, 0, 208, 208);
        drawTitle(getText(0, 80), -1, -1);
        int level;
        // The bar frame is experience's position between pointsForLevel(level) and
        // pointsForLevel(level - 1), scaled to the last frame. For example, with 11 frames,
        // experience 30 past the first threshold and a 60 gap between the thresholds, the frame is
        // 10 * 30 / 60 = 5. The bar is skipped at level 1.
        int currentThreshold = pointsForLevel(level = levelForPoints(experience));
        int previousThreshold = pointsForLevel(level - 1);
        drawPanel(34, 50, 140, 43, -1);
        smallFont.drawString(graphics, panelTitle, 104, 50 + (titleHeight >> 1), 3);
        drawSeparator(36, titleHeight + 50 + 2, 136, 9, 2, 3, 7615260);
        int y = titleHeight + 50 + 2 + 4;
        String rewardText = new StringBuffer().append(getText(0, 82)).append(" ").append(reward).toString();
        smallFont.drawString(graphics, rewardText, 43, y, 6);
        y += 11;
        int unusedOffset = 0;
        if (level > 1) {
            int frame = (xpBarFrames - 1) * (experience - currentThreshold) / (previousThreshold - currentThreshold);
            barSprite.drawAnimFrame(graphics, 9, frame, 43, y - (barHeight >> 1));
        }
        y += 11;
        String levelText = new StringBuffer().append(getText(0, 83)).append(": ").append(level).append("/").append(200).toString();
        smallFont.drawString(graphics, levelText, 43, y, 6);
        drawPanel(34, 95, 140, 65, -1);
        smallFont.drawString(graphics, panelTitle, 104, 50 + (titleHeight >> 1), 3);
        drawSeparator(36, titleHeight + 95 + 2, 136, 9, 2, 5, 7615260);
        int statY = titleHeight + 95 + 1 + 4;
        short lowerBound = 0;
        short upperBound = 0;
        int unusedIndex = 0;
        for (int stat = 0; stat < 5; stat++) {
            if (currentStats[stat] != previousStats[stat]) {
                unchanged = 0;
            }
            int levelOfStat;
            // A stat at level 5 draws no bar, so its bounds are not needed. Below 5, the level
            // must be at least 1 for index levelOfStat - 1 to exist. For example, a value of 37
            // between thresholds 30 and 50 with 9 frames gives frame 8 * 7 / 20 = 2.
            if ((levelOfStat = statLevel(currentStats[stat])) != 5) {
                lowerBound = statThresholds[levelOfStat - 1];
                upperBound = statThresholds[levelOfStat];
            }
            StringBuffer buffer = new StringBuffer(statNames[stat]).append(" ").append(getText(0, 84)).append(" ").append(levelOfStat)
                    .append("/5");
            smallFont.drawString(graphics, buffer.toString(), 43, statY, 6);
            if (levelOfStat != 5) {
                int frame = (statBarFrames - 1) * (currentStats[stat] - lowerBound) / (upperBound - lowerBound);
                barSprite.drawAnimFrame(graphics, 8, frame, 108, statY - (barHeight >> 1));
            }
            statY += 11;
        }
        drawSoftKeys(-1, unchanged != 0 ? 3 : -1, true);
    }

    /**
     * Ends the event without the confirmation detour; see closeEventWithPrompt.
     */
    static void closeEvent(boolean keepSession) {
        closeEventWithPrompt(keepSession, false);
    }

    /**
     * The reward is recomputed only when the level-grid cell at gridRow and gridCol is below 23;
     * otherwise the earlier value stands. Experience is then added before refreshProgress reads
     * it. The session is cleared unless keepSession is set, the progress screen 26 is opened
     * directly or through openScreenChecked, and records 4 and 5 are saved last.
     */
    private static void closeEventWithPrompt(boolean keepSession, boolean checked) {
        byte cell;
        if ((cell = levelGrid[gridRow][gridCol]) < 23) {
            reward = computeReward();
        }
        addExperience(earnedPoints);
        refreshProgress();
        if (!keepSession) {
            clearSession();
            selectMenuItem(0, false);
        }
        if (checked) {
            openScreenChecked(26);
        } else {
            changeScreen(26);
        }
        saveRecord(4);
        saveRecord(5);
    }

    /**
     * A loss (lastResult -1) uses column 7 plus roundsWon, a win uses column 10, and no result
     * gives 0. For example, difficulty 1 and a loss after 2 won rounds read rewardTable[11 + 9]
     * and return ten times that byte.
     */
    private static int computeReward() {
        int column = 7;
        if (lastResult == -1) {
            column = 7 + roundsWon;
        } else if (lastResult == 1) {
            column += 3;
        } else {
            column = -1;
        }
        if (column != -1) {
            return 10 * rewardTable[difficulty * 11 + column];
        }
        return 0;
    }

    static void fillColorRect(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    // Goes through screen 61 first unless already confirmed; the target is kept until then.
    private static void openScreenChecked(int screen) {
        if (!confirmed) {
            pendingScreen = screen;
            changeScreen(61);
            return;
        }
        changeScreen(screen);
    }

    /**
     * Draws count name boxes at x 20, one per slot, and moves selectionCursor beside the player's
     * box. In doubles, the two slots of a pair sit 1 pixel apart and pairs are 5 pixels apart; in
     * singles every gap is 5.
     */
    private static void drawTeamList(int left, int y, int width, int count) {
        int boxWidth = frameSprite.getFrameWidth(20);
        int boxHeight = frameSprite.getFrameHeight(20);
        smallFont.setStyle(0);
        int rowY = y;
        for (int slot = 0; slot < count + 0; slot++) {
            String name = getTeamName(slotTeams[slot], slotNames[slot][0], slotNames[slot][1]);
            frameSprite.drawFrame(graphics, 20, 20, rowY, 0);
            if (name != null) {
                smallFont.drawString(graphics, name.toUpperCase(), 20 + (boxWidth >> 1), rowY + (boxHeight >> 1), 3);
            }
            if (slot == playerSlot) {
                int cursorY = rowY;
                // The cursor's y offset depends on whether the player is the odd or even member of
                // the pairing and, in doubles, on which half of a pair-of-pairs it is in. This
                // keeps the cursor at the edge facing the opponent.
                if (!isDoublesMode()) {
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
                selectionCursor.setPosition(boxWidth + 20, cursorY);
            }
            if (isDoublesMode() && slot % 2 != 1) {
                rowY += boxHeight + 1;
            } else {
                rowY += boxHeight + 5;
            }
        }
        smallFont.setStyle(0);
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
        roundsWon = 0;
        bracketAnimDone = false;
        lastResult = 0;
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
            int roundIndex = round;
            for (int entry = 0; entry < bracket[roundIndex].length; entry += 2) {
                int unusedFirst = 0;
                int unusedSecond = 0;
                // winnerAt returns the first-round position now in this entry. In doubles each
                // position is a pair, so shifting left gives the pair's first slot, and the
                // partner is added below.
                int firstSlot = winnerAt(roundIndex, entry);
                int secondSlot = winnerAt(roundIndex, entry + 1);
                if (isDoublesMode()) {
                    firstSlot <<= 1;
                    secondSlot <<= 1;
                }
                int firstStrength = 0 + teamStrength(slotTeams[firstSlot], slotNames[firstSlot][0] != -1);
                int secondStrength = 0 + teamStrength(slotTeams[secondSlot], slotNames[secondSlot][0] != -1);
                if (isDoublesMode()) {
                    firstStrength += teamStrength(slotTeams[firstSlot + 1], slotNames[firstSlot + 1][0] != -1);
                    secondStrength += teamStrength(slotTeams[secondSlot + 1], slotNames[secondSlot + 1][0] != -1);
                }
                // The side holding the larger share of the combined strength wins more often. For
                // example, strengths 60 and 40 give the first side about 60 of every 100 draws.
                // The winner's entry is set to 2 and the loser's stays 0.
                if (randomRange(0, firstStrength + secondStrength) < firstStrength) {
                    bracket[roundIndex][entry] = 2;
                } else {
                    bracket[roundIndex][entry + 1] = 2;
                }
            }
        }
        int slot = slotInRound(round);
        bracket[round][slot] = (byte) playerScore;
        bracket[round][partnerSlot(slot)] = (byte) opponentScore;
        if (playerScore > opponentScore) {
            lastResult = 1;
            roundsWon++;
            // After a win, if roundsWon has wrapped back to the stage's first round and the
            // tournament is not over, a new stage starts. For example, in singles with 6 rounds,
            // the third win gives roundsWon 3, roundsInStage 3 and currentRound 0. The player (and
            // partner) is then saved, the bracket is cleared, the player is reseated at a random
            // slot and the rest is refilled.
            int nextRound = currentRound();
            int firstRound = 3 - roundsInStage();
            if (roundsWon < totalRounds && nextRound == firstRound) {
                saveEntry(playerEntry, playerSlot);
                if (isDoublesMode()) {
                    saveEntry(partnerEntry, partnerSlot(playerSlot));
                }
                clearSlots();
                playerSlot = randomRange(0, slotCount(roundsInStage()) - 1);
                restoreEntry(playerEntry, playerSlot);
                if (isDoublesMode()) {
                    restoreEntry(partnerEntry, partnerSlot(playerSlot));
                }
                stagesCleared++;
                fillSlots(slotCount(roundsInStage()), -1, -1);
                if (careerMode) {
                    refreshCareer();
                }
            }
        } else {
            lastResult = -1;
        }
        // Career play adds scores and match statistics to careerTotals and points to earnedPoints,
        // then saves career records. Other modes save records 6 and 7 instead.
        if (careerMode) {
            careerTotals[2] += playerScore;
            careerTotals[3] += opponentScore;
            careerTotals[4] += Match.stats[2][0] + Match.stats[6][0];
            careerTotals[5] += Match.stats[9][0];
            earnedPoints += Match.points;
            markRecord(true, 3);
            markRecord(true, 4);
            saveRecord(5);
            return;
        }
        markRecord(true, 6);
        saveRecord(7);
    }

    /**
     * Setting playerSlot to -1 makes the next fillSlots call choose a fresh seat. Clearing
     * teamUsed lets every team appear again.
     */
    private static void startTournament(int rounds) {
        totalRounds = rounds;
        roundsWon = 0;
        stagesCleared = 0;
        playerSlot = -1;
        roundsPerStage = isDoublesMode() ? 2 : 3;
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
            graphics.setColor(topColor);
            graphics.drawLine(x, topY, right, topY);
            graphics.drawLine(right, topY, right, midY);
            graphics.setColor(bottomColor);
            graphics.drawLine(x, bottomY, right, bottomY);
            graphics.drawLine(right, bottomY, right, midY);
            int current = currentRound();
            int playerIndex = slotInRound(round);
            if (round == current - 1 && (entry == playerIndex && topColor == highlightColor || entry + 1 == playerIndex && bottomColor == highlightColor)) {
                int markX = x + width;
                int markY = midY;
                winnerMarker[0] = markX;
                winnerMarker[1] = markY;
            }
            // This animates the player's current pairing. Both horizontal lines grow one pixel per
            // bracketAnimStep until they reach the width, then the vertical lines rise toward the
            // midpoint by up to halfRow, at which point bracketAnimDone is set.
            if (round == current && (entry == playerIndex || entry + 1 == playerIndex)) {
                graphics.setColor(highlightColor);
                if (bracketAnimStep < width) {
                    graphics.drawLine(x, bottomY, x + bracketAnimStep, bottomY);
                    graphics.drawLine(x, topY, x + bracketAnimStep, topY);
                } else {
                    int rise;
                    if ((rise = bracketAnimStep - width) >= halfRow) {
                        rise = halfRow;
                    }
                    graphics.drawLine(x, bottomY, right, bottomY);
                    graphics.drawLine(right, bottomY, right, bottomY - rise);
                    graphics.drawLine(x, topY, right, topY);
                    graphics.drawLine(right, topY, right, topY + rise);
                    if (rise == halfRow) {
                        bracketAnimDone = true;
                    }
                }
            }
        }
        if (lastEntry == 1) {
            graphics.setColor(baseColor);
            int centerY = y + (height >> 1);
            graphics.drawLine(right, centerY, right + width, centerY);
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
    private static int slotInRound(int round) {
        return playerSlot >> round - (3 - roundsInStage()) + (isDoublesMode() ? 1 : 0);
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
     * starts at round 1 (4 entries), and the offset within the stage is roundsWon modulo
     * roundsPerStage.
     */
    private static int currentRound() {
        return 3 - roundsInStage() + roundsWon % roundsPerStage;
    }

    /**
     * Full stages use roundsPerStage, and the last partial stage gets the remainder. For example,
     * with 5 total rounds and 3 per stage, roundsWon 0 to 2 give 3 and roundsWon 3 gives 5 % 3 =
     * 2.
     */
    private static int roundsInStage() {
        if (roundsWon / roundsPerStage < totalRounds / roundsPerStage) {
            return roundsPerStage;
        }
        return totalRounds % roundsPerStage;
    }

    /**
     * Gives 2 to the power of rounds, doubled in doubles. Both 3 singles rounds and 2 doubles
     * rounds give 8 slots.
     */
    private static int slotCount(int rounds) {
        return 1 << rounds + (isDoublesMode() ? 1 : 0);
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
     * Only the non-career save clears resultFlags[0]; both paths then open screen 57.
     */
    private static void exitTournament(boolean save) {
        if (save) {
            if (careerMode) {
                markRecord(true, 3);
                markRecord(true, 4);
                saveRecord(5);
            } else {
                resultFlags[0] = 0;
                markRecord(true, 6);
                saveRecord(7);
            }
        }
        showScreen(57);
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
            if (isDoublesMode()) {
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
                        firstIndex = randomRange(0, firstNames.length - 1);
                        lastIndex = randomRange(0, lastNames.length - 1);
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
            int base;
            total = (base = total + baseStats[team][stat]) + bonusStats[team][stat];
        }
        if (generated) {
            total = total * 66 / 100;
        }
        return total;
    }

    /**
     * Flips the lowest bit, pairing 4 with 5 and 5 with 4.
     */
    private static int partnerSlot(int slot) {
        if ((slot & 1) == 0) {
            return slot + 1;
        }
        return slot - 1;
    }

    /**
     * True only in mode 6 or career play, when one more win would reach totalRounds.
     */
    static boolean isFinalRound() {
        if (gameMode != 6 && !careerMode || roundsWon != totalRounds - 1) {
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
        FrameSource font = style == 2 ? smallFont : largeFont;
        int spacing = style == 2 ? 12 : 20;
        int radius = style == 2 ? 5 : 7;
        int[] columns = {centerX - spacing, centerX, centerX + spacing};
        int[] rows = {centerY - spacing + 2 + topOffset, centerY + middleOffset, centerY + spacing - 2 + bottomOffset};
        graphics.setColor(16755989);
        for (int key = 0; key < 9; key++) {
            if (style == 0) {
                if (key < 8) {
                    if (pressedKey != -1 && key + 22 == pressedKey) {
                        keypadSprite.setStyle(1);
                    }
                    keypadSprite.drawAnimFrame(graphics, key + 22, 0, columns[(key >= 4 ? key + 1 : key) % 3], rows[(key >= 4 ? key + 1 : key) / 3]);
                    keypadSprite.setStyle(0);
                }
            } else {
                graphics.fillArc(columns[key % 3] - radius, rows[key / 3] - radius, radius << 1, radius << 1, 0, 360);
            }
            if (key + 1 != 5 || showFive) {
                font.drawString(graphics, String.valueOf(key + 1), columns[key % 3], rows[key / 3], 3);
            }
        }
    }

    /**
     * One key set leaves to screen 6 and drops the lines so they are rebuilt next time. Another
     * raises the scroll speed to at most 8, and a third lowers it to at least 1.
     */
    private static void updateCredits() {
        if ((keysPressed & 0x20000) != 0) {
            changeScreen(6);
            creditsState = 0;
            creditsLines = null;
            clearArea(graphics, 0, 0, 208, 208);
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
                String source;
                String remaining;
                int length = (remaining = (source = texts[1][234]).toUpperCase()).length();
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
                        int indexOf = remaining.indexOf("\n");
                        creditsLines[line] = remaining.substring(0, indexOf);
                        remaining = remaining.substring(indexOf + 1);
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
            if (creditsLineHeight < smallFont.getLineHeight() + 5) {
                creditsLineHeight = smallFont.getLineHeight() + 5;
            }
        } else {
            clearArea(graphics, 0, 0, 208, 208);
            drawTitle(texts[1][13], 2, -1);
            graphics.setClip(0, 41, 208, 137);
            smallFont.setStyle(1);
            // Twenty lines are drawn from creditsFirstLine, so the text must have at least 20
            // lines.
            for (int line = creditsFirstLine; line < creditsFirstLine + 20; line++) {
                smallFont.drawString(graphics, creditsLines[line], 104, 41 + creditsLineHeight * line - creditsScroll, 17);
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
        clearInput();
        menuChanged = true;
        if (menuDepth < menuStackScroll.length - 1) {
            menuStackIds[menuDepth] = currentMenu;
            menuStackScroll[menuDepth] = menuScroll;
            menuStackSelection[menuDepth] = menuSelection;
            menuDepth++;
        }
        showMenu(menu);
    }

    /**
     * Scroll and selection are restored after showMenu runs, so the saved values are the ones left
     * in place. At depth 0 nothing is popped, but the animation counters still reset.
     */
    private static void popMenu() {
        menuChanged = true;
        clearInput();
        if (menuDepth > 0) {
            menuDepth--;
            currentMenu = menuStackIds[menuDepth];
            showMenu(menuStackIds[menuDepth]);
            menuScroll = menuStackScroll[menuDepth];
            menuSelection = menuStackSelection[menuDepth];
        }
        fillValues(-1, menuValues);
        menuAnim = 0;
        menuTick = 0;
    }

    private static void resetMenu() {
        menuScroll = 0;
        menuSelection = 0;
        menuItems = null;
        currentMenu = -1;
        menuDepth = 0;
    }

    /**
     * Always shows menu 1 and empties the history by resetting menuDepth, whatever was stacked.
     */
    private static void openRootMenu(int requestedMenu) {
        clearInput();
        showMenu(1);
        menuDepth = 0;
    }
}
