/*
 * Plays exhibition matches in the shared running game in name order. The first is a singles match
 * whose tutorial is taken and then skipped, the second uses the pause menu of that same match, and
 * the third is a doubles match that must reach a three-shot rally. startExhibition goes from the
 * main menu through the setup, picks and versus screens. waitUntilPausable waits for
 * DataReader.canPause. The pause test starts its own match only if the game is not already in one.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The match's pause menu, a doubles match, and the tutorial of the first exhibition match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndDoublesTest {
    static final int LEFT_SOFT = GameHarness.LEFT_SOFT, RIGHT_SOFT = GameHarness.RIGHT_SOFT, FIRE = GameHarness.FIRE,
            DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT;

    /**
     * Reads a static GameScreen field by name, private ones included, through reflection.
     */
    static Object engine(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Main menu Exhibition, singles or doubles on the setup screen, FIRE through the picks and versus. */
    static void startExhibition(boolean doubles) throws Exception {
        GameHarness.toMainMenu();
        GameHarness.press(FIRE);
        assertTrue("setup", GameHarness.waitFor(51, 5000));
        if (doubles) {
            // RIGHT on the setup's first row switches it to doubles.
            GameHarness.press(RIGHT);
        }
        // Up to 10 FIRE presses, five frames apart, confirm the setup and the default picks. They
        // stop early at screen 11 or in the match (40).
        for (int i = 0; i < 10 && DataReader.getCurrentScreen() != 11 && DataReader.getCurrentScreen() != 40; i++) {
            GameHarness.press(FIRE);
            GameHarness.frames(5);
        }
        assertTrue("the match loads", GameHarness.waitFor(40, 30000));
        GameHarness.frames(5);
    }

    /** Until the pause key is taken: the serve is being set up with no message up. */
    static void waitUntilPausable() throws Exception {
        for (int i = 0; i < 300 && !DataReader.canPause(); i++) {
            GameHarness.frames(1);
        }
        assertTrue(DataReader.canPause());
    }

    @Test
    public void a_firstExhibitionMatchOffersTheTutorialWhichCanBeTakenAndSkipped() throws Exception {
        startExhibition(false);
        assertEquals("the tutorial is offered", 43, GameScreen.tutorialStep);
        assertEquals(11, GameScreen.phase);
        // The left soft key answers yes to the offer.
        GameHarness.press(LEFT_SOFT);
        GameHarness.frames(10);
        assertEquals("yes starts the tutorial", 44, GameScreen.tutorialStep);
        // as a person would: Right pressed three frames after the point starts and held until the
        // player is by the ball, then 5 as the ball comes
        GameHarness.canvas.keyPressed(LEFT_SOFT);
        // The left soft key is held down, not pressed and released, until serve setup (phase 2)
        // begins.
        for (int i = 0; i < 50 && GameScreen.phase != 2; i++) {
            GameHarness.frames(1);
        }
        GameHarness.canvas.keyReleased(LEFT_SOFT);
        // tick is the match's frame counter. The wait lasts three ticks or at most 50 frames.
        int start = GameScreen.tick;
        for (int i = 0; i < 50 && GameScreen.tick - start < 3; i++) {
            GameHarness.frames(1);
        }
        GameHarness.canvas.keyPressed(RIGHT);
        // Ends once the tutorial leaves step 44 or after 40 frames. RIGHT is released on each
        // frame once playerA reaches x 13100, and 5 is pressed while the ball's posZ is above
        // 26000.
        for (int i = 0; i < 40 && GameScreen.tutorialStep == 44; i++) {
            if (GameScreen.playerA.posX >= 13100) {
                GameHarness.canvas.keyReleased(RIGHT);
            }
            if (GameScreen.ballActor.posZ > 26000) {
                GameHarness.press('5');
            }
            GameHarness.frames(1);
        }
        // Releases RIGHT in case the loop ended before the player reached x 13100.
        GameHarness.canvas.keyReleased(RIGHT);
        assertEquals("returning the serve moves on", 45, GameScreen.tutorialStep);
        GameHarness.press(LEFT_SOFT);
        GameHarness.frames(5);
        assertEquals("aiming practice", 46, GameScreen.tutorialStep);
        int counted = 0;
        // Keys are pressed only while no helper actor is active. The key code steps by three per
        // counted hit, giving '1', '4' and '7' for counts 0, 1 and 2.
        for (int i = 0; i < 200 && GameScreen.tutorialStep == 46; i++) {
            if (!ActorBase.helperActive) {
                GameHarness.press('1' + counted * 3);
            } else {
                GameHarness.frames(1);
            }
            // tutorialHits is private, so it is read by reflection and unboxed.
            counted = ((Integer) engine("tutorialHits")).intValue();
        }
        assertEquals("three practice balls hit with number keys move on", 47, GameScreen.tutorialStep);
        GameHarness.press(LEFT_SOFT);
        GameHarness.frames(5);
        // The right soft key skips the rest of the tutorial, leaving step -1 and serve setup.
        GameHarness.press(RIGHT_SOFT);
        GameHarness.frames(10);
        assertEquals("the right soft key skips to the match", -1, GameScreen.tutorialStep);
        assertEquals("serve setup", 2, GameScreen.phase);
    }

    @Test
    public void b_pauseMenuResumesTogglesSoundShowsControlsAndQuitsToTheMainMenu() throws Exception {
        if (DataReader.getCurrentScreen() != 40) {
            startExhibition(false);
            // The right soft key declines the tutorial offer of this new match.
            GameHarness.press(RIGHT_SOFT);
        }
        waitUntilPausable();
        // The left soft key pauses, giving screen 42 with pause menu 20. FIRE on its first row
        // resumes.
        GameHarness.press(LEFT_SOFT);
        assertEquals("paused", 42, DataReader.getCurrentScreen());
        assertEquals(20, DataReader.menuId);
        GameHarness.press(FIRE);
        assertEquals("resume", 40, DataReader.getCurrentScreen());

        waitUntilPausable();
        GameHarness.press(LEFT_SOFT);
        // Row 1 is the sound toggle. Two RIGHT presses flip it and flip it back, restoring the
        // value it had.
        GameHarness.press(DOWN);
        int sound = DataReader.settings[0];
        GameHarness.press(RIGHT);
        assertEquals("sound toggles", 1 - sound, DataReader.settings[0]);
        GameHarness.press(RIGHT);
        assertEquals(sound, DataReader.settings[0]);
        // Row 2 opens the help list. Two backs from the controls text return to the pause menu
        // with the cursor still on row 2.
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals("help list", 22, DataReader.menuId);
        GameHarness.press(FIRE);
        assertEquals("controls text", 26, DataReader.menuId);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.press(RIGHT_SOFT);
        assertEquals(20, DataReader.menuId);
        // From row 2, two DOWN presses reach row 4, whose exit asks for confirmation (23). The
        // right soft key declines, and UP reaches row 3, whose quit prompt (21) the left soft key
        // accepts.
        GameHarness.press(DOWN, 2);
        GameHarness.press(FIRE);
        assertEquals("exit asks first", 23, DataReader.menuId);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(FIRE);
        assertEquals("quitting asks first", 21, DataReader.menuId);
        GameHarness.press(LEFT_SOFT);
        assertTrue("back at the main menu", GameHarness.waitFor(6, 20000));
    }

    @Test
    public void c_doublesMatchStartsWithFourPlayersAndRallies() throws Exception {
        startExhibition(true);
        assertTrue(GameScreen.doublesMatch);
        assertEquals(4, engine("playerCount"));
        int longest = 0;
        for (int i = 0; i < 400 && longest < 3; i++) {
            // Each pass presses FIRE in serve setup and 5 otherwise, for at most 400 presses of
            // about four frames each. It stops once a rally of three shots has been seen.
            GameHarness.press(GameScreen.phase == 2 ? FIRE : '5');
            longest = Math.max(longest, GameScreen.rallyShots);
        }
        assertTrue("serve, return and a third shot: " + longest, longest >= 3);
    }
}
