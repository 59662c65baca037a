/*
 * Drives the game through a test harness from launch to the main menu, checks that a save store
 * whose first record lacks the marker is rebuilt, and walks the main menu highlight out to the
 * exit prompt. The tests share one running MIDlet and reach a known screen through toMainMenu. The
 * test that quits sorts last by name, so it runs after the others.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The second test ends the MIDlet, so the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @Test
    public void startsThroughTheSplashAndTitleToTheMainMenu() throws Exception {
        GameHarness.start();
        assertTrue("sound prompt", GameHarness.waitFor(2, 15000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("the right soft key turns sound off", 1, DataReader.settings[0]);
        assertTrue("title", GameHarness.waitFor(3, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("main menu", GameHarness.waitFor(6, 10000));
        assertEquals(1, DataReader.menuId);
    }

    @Test
    public void storeWithoutTheMarkerIsRebuiltAtStart() throws Exception {
        GameHarness.toMainMenu();
        // Record 2 gets content first, so its invalidity after the rebuild shows the rebuild
        // dropped old data.
        assertTrue(DataReader.transferRecord(true, 2));
        // a store another version left: record 1 holds no marker
        RecordStore rs = RecordStore.openRecordStore("rms_rg08", false);
        // A single zero byte replaces record 1, so its first byte no longer equals the marker 106
        // checked below.
        rs.setRecord(1, new byte[1], 0, 1);
        rs.closeRecordStore();
        // Reflection reruns the start-up store check without a restart: setAccessible lifts the
        // access check, and invoke(null) calls the method as static.
        java.lang.reflect.Method init = DataReader.class.getDeclaredMethod("initSaveStore");
        init.setAccessible(true);
        init.invoke(null);
        assertFalse("the old options are gone", DataReader.isRecordValid(2));
        rs = RecordStore.openRecordStore("rms_rg08", false);
        assertEquals("fourteen empty records", 14, rs.getNumRecords());
        assertEquals("and the marker", 106, rs.getRecord(1)[0]);
        rs.closeRecordStore();
    }

    @Test
    public void thenTheMenuHighlightMovesOverEveryItemAndExitAsksToConfirm() throws Exception {
        GameHarness.toMainMenu();
        int items = DataReader.menuItems.length;
        // With n items, n-1 presses step the cursor from 1 to n-1; one more wraps it to 0, and UP
        // returns it to exit.
        for (int i = 1; i < items; i++) {
            GameHarness.press(GameHarness.DOWN);
            assertEquals(i, DataReader.cursor);
        }
        assertEquals("the last item is exit", 14, DataReader.menuItems[DataReader.cursor]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the highlight wraps", 0, DataReader.cursor);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(10);
        assertEquals("exit asks to confirm", 50, DataReader.menuId);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.frames(5);
        assertEquals("the right soft key goes back", 1, DataReader.menuId);
        // the left soft key quits
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(5);
        // The key goes straight to the canvas, then the loop polls for at most 100 × 20 ms, about
        // two seconds, for the instance to be cleared.
        GameHarness.canvas.keyPressed(GameHarness.LEFT_SOFT);
        for (int i = 0; i < 100 && GloftRGAR.instance != null; i++) {
            Thread.sleep(20);
        }
        assertNull("the left soft key quits", GloftRGAR.instance);
    }
}
