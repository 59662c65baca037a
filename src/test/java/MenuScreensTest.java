/*
 * Opens the main menu's options, help, credits and text screens in the shared running game. It
 * checks their cursors, menu ids and stored settings, and each test returns to the main menu at
 * its end. choose looks up an item by its text id in DataReader.menuItems, walks the highlight
 * there and confirms it. No method order is fixed, because each test reaches its screen through
 * choose from the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's other items: options, help, credits and the text screens. */
public class MenuScreensTest {
    private static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, LEFT_SOFT = GameHarness.LEFT_SOFT,
            RIGHT_SOFT = GameHarness.RIGHT_SOFT;

    /** Moves the main menu highlight to the item with the given text id and confirms it. */
    private static void choose(int item) throws InterruptedException {
        GameHarness.toMainMenu();
        int index = 0;
        // The item must be in the list, or the index runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        while (DataReader.menuItems[index] != item) {
            index++;
        }
        // Each press moves one step toward index, with at most 20 presses. The assert that follows
        // catches a highlight that never arrives.
        for (int i = 0; i < 20 && DataReader.cursor != index; i++) {
            GameHarness.press(DataReader.cursor < index ? DOWN : UP);
        }
        assertEquals(index, DataReader.cursor);
        GameHarness.press(FIRE);
        GameHarness.frames(3);
    }

    @Test
    public void optionsAreSavedInRecordTwoAndSetUpTheNextMatch() throws Exception {
        choose(11);
        assertTrue("options", GameHarness.waitFor(8, 5000));
        assertEquals(2, DataReader.menuId);
        int games = DataReader.settings[1], difficulty = DataReader.settings[3];
        // row 0 is the music: on, off and on again starts it again
        java.lang.reflect.Field players = DataReader.class.getDeclaredField("players");
        players.setAccessible(true);
        GameHarness.press(RIGHT, 3);
        assertEquals("music on", 0, DataReader.settings[0]);
        assertNotNull("the music plays again", ((Object[]) players.get(null))[0]);
        // A fourth press flips the two-value music row back to its value on entry.
        GameHarness.press(RIGHT);
        GameHarness.press(DOWN);
        GameHarness.press(RIGHT);
        // The games row cycles through five values, so 4 wraps to 0.
        assertEquals("games per set moves on", (games + 1) % 5, DataReader.settings[1]);
        GameHarness.press(DOWN, 2);
        // LEFT steps back one of three difficulty values. This is written as +2 mod 3, so 0 wraps
        // to 2.
        GameHarness.press(LEFT);
        assertEquals("difficulty wraps back", (difficulty + 2) % 3, DataReader.settings[3]);
        GameHarness.press(RIGHT_SOFT);
        assertTrue("back to the main menu", GameHarness.waitFor(6, 5000));
        // The in-memory values go back to those on entry, so only reading record 2 can bring back
        // the changed ones. transferRecord returns true when that read succeeds.
        DataReader.settings[1] = games;
        DataReader.settings[3] = difficulty;
        assertTrue(DataReader.transferRecord(false, 2));
        assertEquals("record 2 kept games per set", (games + 1) % 5, DataReader.settings[1]);
        assertEquals("record 2 kept the difficulty", (difficulty + 2) % 3, DataReader.settings[3]);
        // A new match takes its rules from the settings: the games per set GameScreen reads and the
        // difficulty AiPlayer reads.
        DataReader.gameType = 5;
        // With gameType 5, clearSession copies games per set into partyState[2] and difficulty
        // into partyState[1].
        DataReader.clearSession();
        assertEquals((games + 1) % 5, DataReader.partyState[2]);
        assertEquals((difficulty + 2) % 3, DataReader.partyState[1]);
    }

    @Test
    public void helpOpensATopicTurnsItsPagesAndGoesBack() throws Exception {
        choose(10);
        assertTrue("help", GameHarness.waitFor(10, 5000));
        assertEquals(7, DataReader.menuItems.length);
        GameHarness.press(FIRE);
        assertEquals("the first topic", 13, DataReader.menuId);
        // There is one page fewer than creditsLines entries. With 3 lines there are 2 pages, 3
        // presses are made, and the cursor stops at 1.
        int pages = DataReader.creditsLines.length - 1;
        assertTrue(pages >= 1);
        GameHarness.press(LEFT_SOFT, pages + 1);
        assertEquals("pages stop at the last", pages - 1, DataReader.cursor);
        // The first back returns to the topic list (12), and the second leaves help.
        GameHarness.press(RIGHT_SOFT);
        assertEquals("back to the topics", 12, DataReader.menuId);
        GameHarness.press(RIGHT_SOFT);
        assertTrue("back to the main menu", GameHarness.waitFor(6, 5000));
        assertEquals(1, DataReader.menuId);
    }

    @Test
    public void creditsScrollAndGoBack() throws Exception {
        choose(13);
        assertTrue("credits", GameHarness.waitFor(9, 5000));
        // DOWN must make the text scroll within 10 frames. UP lowers creditsSpeed by one but not
        // below 1, so a speed of 1 stays 1.
        GameHarness.press(DOWN);
        int speed = DataReader.creditsSpeed, scroll = DataReader.creditsScroll;
        GameHarness.frames(10);
        assertTrue("the text scrolls", DataReader.creditsScroll > scroll);
        GameHarness.press(UP);
        assertEquals("up slows it", Math.max(1, speed - 1), DataReader.creditsSpeed);
        GameHarness.press(RIGHT_SOFT);
        assertTrue("back to the main menu", GameHarness.waitFor(6, 5000));
        assertEquals("the controls pages keep their count", 4, DataReader.itemCount);
    }

    @Test
    public void textScreenShowsControlsAndAboutAndGoesBack() throws Exception {
        choose(12);
        assertEquals("text screen", 4, DataReader.menuId);
        // FIRE on the first row opens the controls pages. Back, DOWN and FIRE then open the about
        // panel from the second row.
        GameHarness.press(FIRE);
        assertEquals("controls pages", 26, DataReader.menuId);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals("about panel", 27, DataReader.menuId);
        GameHarness.press(RIGHT_SOFT);
        assertEquals(4, DataReader.menuId);
        GameHarness.press(RIGHT_SOFT);
        assertEquals("back to the main menu", 1, DataReader.menuId);
    }
}
