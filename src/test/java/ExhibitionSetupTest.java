/*
 * Drives the shared running game through the exhibition setup screen (state 51) and the character
 * picks (state 52) with simulated key presses. It checks the cursor, the chosen options and the
 * picks along the way, and in one test the players and rules of the match that follows. Each test
 * begins with toSetup, which brings the game back to the main menu from wherever an earlier test
 * left it and then enters the setup. State is read straight from static fields of DataReader and
 * GameScreen, with the private ones read through reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The whole-path test ends in the match, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExhibitionSetupTest {
    /** From the start, the setup or the picks to the main menu, then into the exhibition setup (state 51). */
    private static void toSetup() throws Exception {
        GameHarness.start();
        // Screens above 50 are the setup and the picks. Each right soft key press backs out one
        // level, at most four times, so a game left there by an earlier test returns toward the
        // menu before toMainMenu runs.
        for (int i = 0; i < 4 && DataReader.getCurrentScreen() > 50; i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        GameHarness.toMainMenu();
        // FIRE confirms the highlighted main menu item, which these tests expect to open the
        // setup.
        GameHarness.press(GameHarness.FIRE);
        assertTrue("setup", GameHarness.waitFor(51, 10000));
        // Lets the setup draw a few frames before the caller reads or changes its values.
        GameHarness.frames(3);
    }

    /** A static field of the match engine, private ones included. */
    private static Object engine(String name) throws Exception {
        // getDeclaredField finds fields declared in GameScreen itself, private ones included, and
        // setAccessible lifts the access check. get(null) works only because the field is static.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static int character(String player) throws Exception {
        // The named field must hold an AiPlayer, and profileId is the character index it was built
        // from.
        return ((AiPlayer) engine(player)).profileId;
    }

    @Test
    public void zDoublesGoesFromSetupThroughFourPicksAndVersusIntoTheMatch() throws Exception {
        toSetup();
        GameHarness.press(GameHarness.RIGHT); // doubles
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.RIGHT, 2); // 4 games per set
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT); // 3 sets
        GameHarness.press(GameHarness.FIRE);
        assertTrue("selection", GameHarness.waitFor(52, 10000));
        // After a pick the highlight moves to the next free character, so the next FIRE picks 1
        // unless the cursor is moved.
        GameHarness.press(GameHarness.FIRE); // 0, the highlight moves on to 1
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // 2
        GameHarness.press(GameHarness.FIRE); // 3
        assertEquals("doubles needs four picks", 52, DataReader.getCurrentScreen());
        // After pick 3 the highlight sits on 4, so two DOWN presses reach 6.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE); // 6
        assertTrue("versus", GameHarness.waitFor(12, 5000));
        // The wait allows up to 30 s for the match to load after the versus screen.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("match", GameHarness.waitFor(40, 30000));
        // Polls at most 10 times, 5 frames apart, for tutorial step 43, the offer shown before a
        // first exhibition match. The loop ends whether or not the offer appears.
        for (int i = 0; i < 10 && GameScreen.tutorialStep != 43; i++) {
            GameHarness.frames(5);
        }
        GameHarness.press(GameHarness.RIGHT_SOFT); // no tutorial before the first match
        GameHarness.frames(20);
        // The picks fill the sides in order: first playerA, then partnerA, playerB and partnerB,
        // so picks 0, 2, 3 and 6 land in that order.
        assertEquals(0, character("playerA"));
        assertEquals(2, character("partnerA"));
        assertEquals(3, character("playerB"));
        assertEquals(6, character("partnerB"));
        assertTrue("doubles", DataReader.isDoubles());
        // The Object read by reflection is a boxed Integer, and assertEquals compares it with the
        // boxed 4 through equals.
        assertEquals("4 games per set", 4, engine("gamesPerSet"));
        assertEquals("3 sets", 3, GameScreen.bestOfSets);
    }

    @Test
    public void picksSkipTakenCharactersAndBackClearsThemOrLeavesForSetup() throws Exception {
        toSetup();
        GameHarness.press(GameHarness.FIRE);
        assertTrue("selection", GameHarness.waitFor(52, 10000));
        GameHarness.press(GameHarness.DOWN);
        // Picking 1 moves the highlight on. The UP that follows then lands on 0 past the taken 1,
        // so the next DOWN has to jump over 1 to reach 2.
        GameHarness.press(GameHarness.FIRE); // character 1 taken
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("down skips the taken character", 2, DataReader.cursor);
        GameHarness.press(GameHarness.UP);
        assertEquals("up skips the taken character", 0, DataReader.cursor);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("singles is done after two picks", GameHarness.waitFor(12, 5000));
        // Going back from versus empties every slot back to -1 and resets pickSlot to 0, rather
        // than removing only the last pick.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("versus goes back to the picks", GameHarness.waitFor(52, 5000));
        assertEquals("with the picks emptied", 0, DataReader.pickSlot);
        assertArrayEquals(new int[] { -1, -1, -1, -1 }, DataReader.characterPicks);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("back on an empty pick list leaves for the setup", GameHarness.waitFor(51, 5000));
    }

    @Test
    public void setupIsSavedAndReadBackOnEntry() throws Exception {
        toSetup();
        GameHarness.press(GameHarness.UP);
        assertEquals("up stops at the first row", 0, DataReader.cursor);
        // Five DOWN presses from row 0 stop at row 4, so the setup has five rows and does not
        // wrap.
        GameHarness.press(GameHarness.DOWN, 5);
        assertEquals("down stops at the last row", 4, DataReader.cursor);
        // Row 4 must be on its first value here. LEFT wraps it to 2, so that row has three values.
        GameHarness.press(GameHarness.LEFT); // from the first value to the last
        assertEquals(2, DataReader.optionChoice[4]);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.RIGHT, 2); // 1 set, 3 sets, back to 1
        assertEquals(0, DataReader.optionChoice[3]);
        // A copy is kept because optionChoice is overwritten below.
        int[] chosen = DataReader.optionChoice.clone();
        GameHarness.press(GameHarness.FIRE);
        assertTrue("selection", GameHarness.waitFor(52, 10000));
        // With the in-memory values all set to 1, only a read from storage on the next entry can
        // bring back the chosen ones.
        java.util.Arrays.fill(DataReader.optionChoice, 1);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        toSetup();
        assertArrayEquals("read back from record 13", chosen, DataReader.optionChoice);
    }
}
