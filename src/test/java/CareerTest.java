/*
 * Drives one career through the game by simulated key presses and waits on screen states, reading
 * the static fields of DataReader and GameScreen2 to check the results. The methods run in name
 * order and each one starts where the one before stopped. The order is: the career is created, a
 * drill is won, colours are edited, the career is saved and reloaded, then a tournament is lost
 * and a match is given up. Run alone or in another order, a test would start from the wrong screen
 * or the wrong week.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career (main menu item 3): one career is created, trained, saved and continued in turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Key code of the '#' key, which is 35 in ASCII; it starts the cheat sequence below.
     */
    static final int HASH = 35;

    /**
     * Item id under the map cursor: the row is the current week (currentPage) and the column is
     * selectedItem. The tests press LEFT or RIGHT until this returns the item they want: 23 the
     * first drill, 28 the profile, 4 and 16 the cups.
     */
    static int mapItem() {
        return DataReader.pageItems[DataReader.currentPage][DataReader.selectedItem];
    }

    @Test
    public void a_newCareerTakesANameOfThreeLettersThenACharacterThenOpensTheMap() throws Exception {
        GameHarness.toMainMenu();
        // Two steps down from the top reach the career entry, which opens the new-or-continue
        // screen (state 20).
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("new or continue", GameHarness.waitFor(20, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("name entry", GameHarness.waitFor(21, 5000));
        // Backing out of name entry with nothing typed returns to state 20, so the test enters
        // name entry again.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("back on an empty name returns", GameHarness.waitFor(20, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(21, 5000));
        // Multi-tap input: two presses of '2' give B and RIGHT commits it. One press of '3' gives
        // D. LEFT_SOFT with only two letters keeps the name "BD" and stays on screen 21.
        GameHarness.press('2');
        GameHarness.press('2');
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press('3');
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("multi-tap: 2 twice is B", "BD", DataReader.playerName);
        assertEquals("two letters are refused", 21, DataReader.getCurrentScreen());
        // '4' leaves G pending without RIGHT, and the confirm still takes it, giving three
        // letters.
        GameHarness.press('4');
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("a pending letter counts", "BDG", DataReader.playerName);
        assertTrue("character creation", GameHarness.waitFor(22, 5000));
        // Row 2 is a colour row. The assertion expects one RIGHT press to leave that row on its
        // last option.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("a colour row cycles its part", DataReader.colorOptions[2].length - 1, DataReader.colorChoices[2]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("career map", GameHarness.waitFor(23, 20000));
        assertTrue(DataReader.specialMode);
        assertEquals("week 1", 0, DataReader.currentPage);
        assertEquals("rank 200", 200, DataReader.rankFromPoints(DataReader.meterValue));
    }

    @Test
    public void b_aTrainingEventWonRaisesTheStatsAndTakesAWeek() throws Exception {
        // Snapshot of the stats, so the gain from the drill can be measured exactly.
        int[] before = (int[]) DataReader.targetStats.clone();
        while (mapItem() != 23) {
            GameHarness.press(GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("drill", GameHarness.waitFor(44, 20000));
        GameHarness.frames(20);
        GameHarness.press(GameHarness.RIGHT_SOFT); // skips the tutorial offer
        GameHarness.frames(20);
        // #1983 wins the game on the next point, which ends the drill.
        int[] cheat = { HASH, '1', '9', '8', '3' };
        for (int i = 0; i < cheat.length; i++) {
            GameHarness.press(cheat[i]);
        }
        // Toss and serve until a point is played; the result box and the progress screen (26)
        // close on a confirm key.
        for (int i = 0; i < 40 && DataReader.getCurrentScreen() != 23; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(10);
        }
        assertTrue("back on the map", GameHarness.waitFor(23, 20000));
        // The drill was won at difficulty 0 with levelsReached[0] at 0, so GameScreen2.step raises
        // that level to 1. applyTraining adds statThresholds[0] to stats 2 and 4, and the week
        // moves from 0 to 1.
        assertEquals("drill 0 trains stat 2", before[2] + DataReader.statThresholds[0], DataReader.targetStats[2]);
        assertEquals("and stat 4", before[4] + DataReader.statThresholds[0], DataReader.targetStats[4]);
        assertEquals("the next level is open", 1, GameScreen2.levelsReached[0]);
        assertEquals("week 2", 1, DataReader.currentPage);
    }

    @Test
    public void c_profileColoursAreEditedRowByRow() throws Exception {
        while (mapItem() != 28) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("profile", GameHarness.waitFor(24, 5000));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("colour editor", 34, DataReader.menuId);
        // Five presses of DOWN leave the cursor at 4, which shows the cursor stops on the last of
        // five rows. Three presses of UP then reach row 1.
        GameHarness.press(GameHarness.DOWN, 5);
        assertEquals("five rows", 4, DataReader.cursor);
        GameHarness.press(GameHarness.UP, 3);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("row 1 is part 1", 1, DataReader.colorChoices[1]);
        // Two presses of the right soft key close the editor and the profile and return to the
        // map.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitFor(23, 5000));
    }

    @Test
    public void d_saveAndContinueRestoresTheCareer() throws Exception {
        int[] stats = (int[]) DataReader.targetStats.clone();
        int week = DataReader.currentPage;
        // On the map the right soft key opens the save-and-quit menu (32), and FIRE there returns
        // to the main menu (6).
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("save and quit", 32, DataReader.menuId);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(30);
        assertEquals("main menu", 6, DataReader.getCurrentScreen());
        // Clears the career held in memory, so the checks after continue can only pass if the
        // saved profile is read back.
        DataReader.resetCareer(); // as after a restart
        while (DataReader.menuItems[DataReader.cursor] != 7) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(20, 5000));
        assertEquals("a save puts the cursor on continue", 1, DataReader.cursor);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("career map", GameHarness.waitFor(23, 20000));
        assertEquals("BDG", DataReader.playerName);
        assertArrayEquals(stats, DataReader.targetStats);
        assertEquals(1, GameScreen2.levelsReached[0]);
        assertEquals(1, DataReader.colorChoices[1]);
        assertEquals("the saved week", week, DataReader.currentPage);
    }
    @Test
    public void e_aCareerTournamentMovesTheRankMeter() throws Exception {
        int start = DataReader.meterValue;
        // Sets the week directly, so the cursor search finds cup 4 on that week's row.
        DataReader.currentPage = 2; // week 3 holds cup 4, open at rank 200
        while (mapItem() != 4) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("bracket", GameHarness.waitFor(TournamentTest.BRACKET, 20000));
        TournamentTest.playMatch('2'); // a loss ends the career event
        for (int i = 0; i < 20 && DataReader.getCurrentScreen() != 26; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(5);
        }
        assertTrue("progress screen", GameHarness.waitFor(26, 20000));
        // With no round won, the reward is ten times entry 7 of the cup's 11-value row in
        // tournamentTable.
        assertEquals("the reward for no round won", 10 * DataReader.tournamentTable[DataReader.tournamentIndex * 11 + 7], DataReader.meterDeltaTotal);
        // The meter rises over these frames. The profile score already holds the start plus the
        // reward, and the meter ends on that value.
        GameHarness.frames(40);
        assertTrue("the meter rises", DataReader.meterValue > start);
        assertEquals("by the reward, kept in the profile", start + DataReader.meterDeltaTotal, DataReader.currentScore);
        assertEquals(DataReader.currentScore, DataReader.meterValue);
    }

    @Test
    public void f_givingUpACareerMatchKeepsItsRewardAndCostsTheWeek() throws Exception {
        // Closes the progress screen left open by the previous test, then returns to the map.
        for (int i = 0; i < 20 && DataReader.getCurrentScreen() != 23; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(5);
        }
        assertTrue("map", GameHarness.waitFor(23, 20000));
        DataReader.currentPage = 5; // week 6 holds cup 16, open at rank 200
        while (mapItem() != 16) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("bracket", GameHarness.waitFor(TournamentTest.BRACKET, 20000));
        TournamentTest.startMatch();
        PauseAndDoublesTest.waitUntilPausable();
        // Menu 28 is the career pause menu. DOWN and FIRE choose give up, menu 29 asks to confirm,
        // and LEFT_SOFT confirms.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("the career pause menu", 28, DataReader.menuId);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("give up asks first", 29, DataReader.menuId);
        int start = DataReader.meterValue;
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue("progress screen", GameHarness.waitFor(26, 20000));
        // Giving up still ends the event, so week index 5 advances to 6.
        assertEquals("the week is spent", 6, DataReader.currentPage);
        assertEquals("the reward is kept in the profile", start + DataReader.meterDeltaTotal, DataReader.currentScore);
    }
}
