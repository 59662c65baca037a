/*
 * Plays a singles tournament through the menus, ending each match early with a key cheat, and
 * checks the bracket, progress counters and save record kept in DataReader. The lettered tests run
 * in name order and build on each other: a starts a tournament and wins round one, b restores that
 * save after clearing the board, c loses round two twice and abandons, and d starts afresh and
 * wins all three rounds. Test e skips the screens and calls DataReader directly to check how other
 * pairings are decided.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu item 2: a singles tournament of 3 rounds (tournament 3), saved in records 6 and 7. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {
    /**
     * Screen id of the tournament bracket, awaited after every match.
     */
    static final int BRACKET = 57;

    /** Main menu -> Tournament -> New -> confirm -> first character -> bracket. */
    static void newTournament() throws Exception {
        GameHarness.toMainMenu();
        // DOWN moves the highlight to the second main menu item.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("new or continue", GameHarness.waitFor(53, 5000));
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("a new tournament asks to overwrite", 60, DataReader.menuId);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("player selection", GameHarness.waitFor(54, 5000));
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("bracket", GameHarness.waitFor(BRACKET, 5000));
    }

    /** FIRE on the bracket plays the next match, ended by the cheat #198<digit>. */
    static void playMatch(int digit) throws Exception {
        startMatch();
        // Keys go in as char codes; digit '1' ends the match with matchOutcome 1 (test a), '2'
        // with -1 (test c).
        for (int key : new int[] { '#', '1', '9', '8', digit }) {
            GameHarness.press(key);
        }
        // serve and play on until the result screen, whose left soft key leaves the match
        for (int i = 0; i < 150 && DataReader.getCurrentScreen() == 40; i++) {
            GameHarness.press(GameScreen.phase == 7 ? GameHarness.LEFT_SOFT : GameHarness.FIRE);
        }
        assertTrue("back to the bracket", GameHarness.waitFor(BRACKET, 20000));
        GameHarness.frames(3);
    }

    /** FIRE on the bracket starts the next match; the tutorial is declined. */
    static void startMatch() throws Exception {
        // FIRE waits, at most 100 frames, until bracketReady is set.
        for (int i = 0; i < 100 && !DataReader.bracketReady; i++) {
            GameHarness.frames(1);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("match", GameHarness.waitFor(40, 30000));
        // Returns once phase is 2, the state the cheat keys are typed in; after 300 frames it
        // returns anyway.
        for (int i = 0; i < 300 && GameScreen.phase != 2; i++) {
            if (GameScreen.phase == 11 && GameScreen.tutorialStep == 43) {
                GameHarness.press(GameHarness.RIGHT_SOFT); // no tutorial; then wait out "Play ball!", which any key but F1 closes
            }
            GameHarness.frames(1);
        }
    }

    static byte[] pair(int round) {
        // Reads the byte at the player's slot in that round and at its partner slot; the tests
        // read the first larger as a player win, smaller as a loss.
        int slot = DataReader.slotInRound(round);
        return new byte[] { DataReader.bracket[round][slot], DataReader.bracket[round][DataReader.partnerSlot(slot)] };
    }

    @Test
    public void a_wonMatchAdvancesThePlayerAndIsSaved() throws Exception {
        newTournament();
        assertEquals(3, DataReader.totalRounds);
        assertEquals(0, DataReader.roundsCleared);
        playMatch('1');
        assertEquals(1, DataReader.matchOutcome);
        assertEquals("the player advances", 1, DataReader.roundsCleared);
        byte[] scores = pair(0);
        assertTrue(Arrays.toString(scores), scores[0] > scores[1]);
        // Entries 0 to 7 form four pairings (0,1), (2,3), (4,5), (6,7); unequal bytes in each mean
        // every pairing was decided, not only the player's.
        for (int entry = 0; entry < 8; entry += 2) {
            assertTrue("every first-round pairing has a winner", DataReader.bracket[0][entry] != DataReader.bracket[0][entry + 1]);
        }
        // Record 6 valid means the tournament was saved after the win.
        assertTrue(DataReader.isRecordValid(6));
    }

    @Test
    public void b_continueAfterARestartRestoresTheBracket() throws Exception {
        // Each row is cloned separately so the copy keeps its own arrays; assertArrayEquals later
        // compares the two-dimensional arrays element by element.
        byte[][] bracket = { DataReader.bracket[0].clone(), DataReader.bracket[1].clone(), DataReader.bracket[2].clone() };
        int[] teams = DataReader.slotTeams.clone();
        int slot = DataReader.playerSlot;
        DataReader.clearBoard(); // what a restart forgets
        // Screen 6 is the main menu, as StartupTest waits for it.
        DataReader.setRootScreen(6);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(53, 5000));
        assertTrue("a saved tournament can be continued", DataReader.resumeAvailable);
        // With a save present, the highlight opens on the second item.
        assertEquals("the highlight starts on continue", 1, DataReader.cursor);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(BRACKET, 5000));
        assertEquals(1, DataReader.roundsCleared);
        assertEquals(slot, DataReader.playerSlot);
        assertArrayEquals(teams, DataReader.slotTeams);
        assertArrayEquals(bracket, DataReader.bracket);
    }

    @Test
    public void c_lostMatchOffersRetryThenAbandon() throws Exception {
        // State from test b carries over: one round cleared, so this loss shows in round index 1.
        playMatch('2');
        assertEquals(-1, DataReader.matchOutcome);
        assertEquals("a loss does not advance", 1, DataReader.roundsCleared);
        assertTrue(pair(1)[0] < pair(1)[1]);
        // FIRE on the bracket replays round two; a second loss still leaves roundsCleared at 1.
        playMatch('2'); // FIRE retries the same round
        assertEquals(1, DataReader.roundsCleared);
        // The right soft key abandons, and the save in record 6 is removed.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("abandoned to the main menu", GameHarness.waitFor(6, 5000));
        assertFalse("the saved tournament is gone", DataReader.isRecordValid(6));
    }

    @Test
    public void d_lastRoundWonEndsTheTournament() throws Exception {
        newTournament();
        // Three wins raise roundsCleared to 1, 2 and 3 in turn.
        for (int round = 1; round <= 3; round++) {
            playMatch('1');
            assertEquals(round, DataReader.roundsCleared);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("end of the tournament", GameHarness.waitFor(59, 5000));
        assertFalse(DataReader.isRecordValid(6));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("promotion screen", GameHarness.waitFor(58, 5000));
    }

    @Test
    public void e_otherPairingsFavourTheStrongerSide() throws Exception {
        // a real character against the same one as a generated opponent, worth 66 percent:
        // the first side should win about 60 of 100 simulated pairings
        int wins = 0;
        // Each run restarts the tournament and fills every slot with character 4, then decides one
        // pairing.
        for (int i = 0; i < 400; i++) {
            DataReader.startTournament(3);
            DataReader.playerSlot = 0;
            Arrays.fill(DataReader.slotTeams, 4);
            DataReader.slotNames[3][0] = 0;
            DataReader.recordMatchResult(6, 0);
            // Only the pairing at first-round entries 2 and 3 is counted: a win when its first
            // byte is larger.
            wins += DataReader.bracket[0][2] > DataReader.bracket[0][3] ? 1 : 0;
        }
        // At the expected 60 percent, about 240 of 400 runs are wins; the window 201 to 279
        // accepts roughly 50 to 70 percent.
        assertTrue("first side won " + wins + " of 400", wins > 200 && wins < 280);
    }
}
