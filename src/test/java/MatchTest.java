/*
 * Plays one exhibition singles match in the shared running game, test by test in name order, so
 * each test starts where the previous one left the game. The first test sets 2 games per set and
 * one set, then serves and scores a point. The second types key sequences during play to open a
 * player settings page and to end the match. The third calls the private awardPoint method through
 * reflection on reset scoreboards, and the fourth leaves the result for the main menu. Score is
 * read through points().
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One exhibition singles match, played in order: a served point, #1981, the scoring rules, play again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    /**
     * Packs the score into one int. Each set holds 13 games of two point counters, so set 1, game
     * 2 gives i = 26 + 4 = 30. With side A on 2 points, side B on 1 and games 1-0 in set 0, the
     * result is 2*10 + 1 + 100 = 121.
     */
    private static int points() {
        int i = (GameScreen.setIndex << 1) * 13 + (GameScreen.gameIndex << 1);
        return GameScreen.gamePoints[i] * 10 + GameScreen.gamePoints[i + 1] + 100 * (GameScreen.setGames[0][0] + GameScreen.setGames[0][1]);
    }

    /**
     * Waits frame by frame for at most the given number of frames and returns silently either way,
     * so callers assert the phase themselves.
     */
    private static void waitPhase(int phase, int frames) throws InterruptedException {
        for (int i = 0; i < frames && GameScreen.phase != phase; i++) {
            GameHarness.frames(1);
        }
    }

    /** Plays frames; the player serves with FIRE and 5 whenever it is his serve. */
    private static void playUntil(java.util.concurrent.Callable<Boolean> done, int frames) throws Exception {
        // done is checked before each frame, and an exception it throws passes on to the test.
        for (int i = 0; i < frames && !done.call(); i++) {
            // The player serves only in phase 2, when playerA is the server and in moveState 1.
            // FIRE and then the 5 key send the serve.
            if (GameScreen.phase == 2 && GameScreen.currentServer == GameScreen.playerA && GameScreen.playerA.moveState == 1) {
                GameHarness.press(GameHarness.FIRE);
                // The char widens to the int 53, which is the MIDP key code for the 5 key.
                GameHarness.press('5');
            }
            GameHarness.frames(1);
        }
    }

    @Test
    public void a_servedPointIsPlayedAndScoredWithGamesAndSetsFromTheSetup() throws Exception {
        // The left soft key answers the sound prompt with sound on, which settings[0] records as
        // 0.
        GameHarness.toMainMenu(GameHarness.LEFT_SOFT);
        assertEquals("sound on", 0, DataReader.settings[0]);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("exhibition setup", GameHarness.waitFor(51, 5000));
        GameHarness.press(GameHarness.DOWN, 2);
        // The row wraps, so stepping LEFT reaches value 0 from any start. Value 0 gives the 2
        // games per set asserted below.
        while (DataReader.optionChoice[2] != 0) {
            GameHarness.press(GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.DOWN);
        while (DataReader.optionChoice[3] != 0) {
            GameHarness.press(GameHarness.LEFT);
        }
        // Up to 10 FIRE presses, 10 frames apart, go through the picks and the versus screen until
        // the match (state 40) shows.
        for (int i = 0; i < 10 && DataReader.getCurrentScreen() != 40; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(10);
        }
        assertTrue("match", GameHarness.waitFor(40, 20000));
        // Waits up to 300 frames for serve setup, declining the tutorial offer (phase 11, step 43)
        // with the right soft key if it comes up.
        for (int i = 0; i < 300 && GameScreen.phase != 2; i++) {
            if (GameScreen.phase == 11 && GameScreen.tutorialStep == 43) {
                GameHarness.press(GameHarness.RIGHT_SOFT);
            }
            GameHarness.frames(1);
        }
        assertEquals("serve setup", 2, GameScreen.phase);
        Field threshold = GameScreen.class.getDeclaredField("gamesPerSet");
        threshold.setAccessible(true);
        assertEquals("games per set 2", 2, threshold.getInt(null));
        assertEquals("one set", 1, GameScreen.bestOfSets);
        // final lets the lambdas below capture the starting score.
        final int before = points();
        // The serve counts as flying once the phase is 5 and the ball's velZ is nonzero.
        playUntil(() -> GameScreen.phase == 5 && GameScreen.ballActor.velZ != 0, 400);
        assertTrue("the serve flies", GameScreen.ballActor.posY > 0);
        assertTrue("ball-speed readout", DataReader.speedShown);
        // Waits for a bounce or any event flag, then below for the score to change, then for the
        // next serve setup or a screen other than the match.
        playUntil(() -> GameScreen.ballActor.bounceCount > 0 || GameScreen.eventFlags != 0, 100);
        playUntil(() -> points() != before, 400);
        assertNotEquals("the point is scored", before, points());
        playUntil(() -> GameScreen.phase == 2 || DataReader.getCurrentScreen() != 40, 400);
        assertEquals("with sound on the next point starts in the match", 40, DataReader.getCurrentScreen());
    }

    @Test
    public void b_cheat1989SetsThePlayerAnd1981WinsTheMatch() throws Exception {
        for (char key : "#1989".toCharArray()) {
            GameHarness.press(key);
        }
        GameHarness.frames(3);
        assertEquals("player settings page", 100, DataReader.menuId);
        GameHarness.press(GameHarness.UP);
        assertEquals("up wraps to the last row", 4, DataReader.cursor);
        // Expected accuracy is slider 4 plus one step, capped at 6: a slider value of 3 gives 4,
        // and 6 stays 6.
        int accuracy = Math.min(6, DataReader.sliderValues[4] + 1);
        GameHarness.press(GameHarness.RIGHT);
        // The right soft key leaves the page, and the assertion below expects the slider value on
        // playerA by then.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("back to the match", GameHarness.waitFor(40, 5000));
        assertEquals("the value is applied", accuracy, GameScreen.playerA.accuracy);
        // While the next key sequence is typed, play continues. playUntil keeps serving for up to
        // 1500 frames until phase 7, the result screen.
        GameHarness.press('#');
        GameHarness.press('1');
        GameHarness.press('9');
        GameHarness.press('8');
        GameHarness.press('1');
        playUntil(() -> GameScreen.phase == 7, 1500);
        assertEquals("result", 7, GameScreen.phase);
        assertTrue("won", GameScreen.setsWon[0] > GameScreen.setsWon[1]);
    }

    @Test
    public void c_scoringRulesDeuceAdvantageSetsAndTiebreak() throws Exception {
        // boolean.class matches the primitive parameter. invoke(null, ...) works because the
        // method is static, and true awards the point to the side counted at index 0, as the
        // asserts show.
        Method point = GameScreen.class.getDeclaredMethod("awardPoint", boolean.class);
        point.setAccessible(true);
        Field threshold = GameScreen.class.getDeclaredField("gamesPerSet");
        threshold.setAccessible(true);
        // Resets to 6 games per set and best of three sets, with fresh zeroed arrays of the same
        // sizes, so the earlier match's score cannot leak in.
        threshold.setInt(null, 6);
        GameScreen.bestOfSets = 3;
        GameScreen.gamePoints = new byte[GameScreen.gamePoints.length];
        GameScreen.setGames = new byte[GameScreen.setGames.length][2];
        GameScreen.setsWon = new byte[2];
        GameScreen.setIndex = 0;
        GameScreen.gameIndex = 0;
        GameScreen.eventFlags = 0;
        GameScreen.matchOver = false;
        // Three points each make 40-40. The next point gives advantage, one back returns to deuce,
        // and two in a row win the game.
        for (int i = 0; i < 3; i++) {
            point.invoke(null, true);
            point.invoke(null, false);
        }
        point.invoke(null, true);
        assertEquals("advantage is no game", 0, GameScreen.gameIndex);
        point.invoke(null, false);
        point.invoke(null, true);
        assertEquals("deuce again, advantage", 0, GameScreen.gameIndex);
        point.invoke(null, true);
        assertEquals("two clear points win the game", 1, GameScreen.setGames[0][0]);
        assertEquals(1, GameScreen.gameIndex);
        // At 5-5, each pass of four straight points wins a game. The first pass gives 6-5, which
        // is no set yet, and the second gives 7-5.
        GameScreen.setGames[0][0] = 5;
        GameScreen.setGames[0][1] = 5;
        for (int game = 0; game < 2; game++) {
            assertEquals("6-5 is no set", 0, GameScreen.setIndex);
            for (int i = 0; i < 4; i++) {
                point.invoke(null, true);
            }
        }
        assertEquals("7-5 wins the set", 1, GameScreen.setsWon[0]);
        assertEquals(1, GameScreen.setIndex);
        // At 6-6 in set 1 a tiebreak starts. Twelve alternating points make it 6-6, then 7-6 is
        // not enough and 8-6 wins. Only then does the set count 7 games.
        GameScreen.setGames[1][0] = 6;
        GameScreen.setGames[1][1] = 6;
        for (int i = 0; i < 6; i++) {
            point.invoke(null, true);
            point.invoke(null, false);
        }
        point.invoke(null, true);
        assertEquals("tiebreak 7-6 is no game", 6, GameScreen.setGames[1][0]);
        point.invoke(null, true);
        assertEquals("tiebreak 8-6 wins the set", 7, GameScreen.setGames[1][0]);
        assertEquals(2, GameScreen.setsWon[0]);
        assertTrue("two sets of three win the match", GameScreen.matchOver);
    }

    @Test
    public void d_playAgainPromptRightSoftKeyReturnsToTheMainMenu() throws Exception {
        // The left soft key on the result screen leads to phase 8, the play again prompt, and the
        // right soft key declines it.
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitPhase(8, 50);
        assertEquals("play again?", 8, GameScreen.phase);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("main menu", GameHarness.waitFor(6, 20000));
    }
}
