/*
 * Loads the game's packed resources through DataReader's own loaders and checks them. It covers
 * every sprite, text group, font and sound entry the code reads, a read from a stream that returns
 * few bytes at a time, and whether labels and frames fit the screens that draw them. Each test
 * first starts the shared game and waits for state 2. openPack and closePack bracket the reads of
 * each archive.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourcesTest {
    // the sprite archives and how many entries the code reads from each
    static final String[] SPRITES = { "it", "d1", "d2", "s0", "s1", "s8", "s11", "s2", "s3", "s4", "s5", "s7", "s10", "s9",
            "s110", "s111" };
    /**
     * COUNTS[a] is the count for SPRITES[a], so both arrays must keep the same length, 16.
     */
    static final int[] COUNTS = { 3, 5, 7, 5, 8, 5, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

    /** /st holds text groups 0, 1, 3 and 2 as pairs of entries, read through the code's loader. */
    private static void loadTexts() {
        DataReader.openPack("/st", false);
        // Pack pair g fills group groups[g], so entries 4 and 5 fill group 3 and entries 6 and 7
        // fill group 2.
        int[] groups = { 0, 1, 3, 2 };
        for (int g = 0; g < 4; g++) {
            DataReader.loadTexts(groups[g], DataReader.readPackEntry(2 * g, false, null),
                    DataReader.readPackEntry(2 * g + 1, false, null));
        }
        DataReader.closePack();
    }

    @Test
    public void everyArchiveEntryTheCodeReadsLoads() throws Exception {
        // state 0 unpacks every table from /it entries 3 and 4; the splash ends only after that
        GameHarness.start();
        assertTrue("startup reached the sound prompt", GameHarness.waitFor(2, 15000));
        // surfaceTable and aiOdds must be set by the time the sound prompt shows.
        assertNotNull("the last table unpacked", GameScreen.surfaceTable);
        assertNotNull(AiPlayer.aiOdds);
        for (int a = 0; a < SPRITES.length; a++) {
            DataReader.openPack("/" + SPRITES[a], false);
            for (int i = 0; i < COUNTS[a]; i++) {
                FrameSource sprite = DataReader.loadSprite(null, false, i, false);
                // Every entry must have palette 0.
                assertNotNull(SPRITES[a] + " " + i, sprite.getPalette(0));
                sprite.buildImages(0, 0, -1, -1); // decodes every block
            }
            DataReader.closePack();
        }
        loadTexts();
        for (int g = 0; g < 4; g++) {
            assertNotNull("text group " + g, DataReader.resolveString(g, 0));
        }
        DataReader.openPack("/ft", true);
        byte[] charMap = null;
        for (int i = 0; i < 4; i++) {
            // Entries 0 to 3 of /ft must each hold at least 256 bytes. The last one read, entry 3,
            // is attached to fonts 4 to 8.
            assertTrue("char map " + i, (charMap = DataReader.readPackEntry(i, false, null)).length >= 256);
        }
        for (int i = 4; i <= 8; i++) {
            FrameSource font = DataReader.loadSprite(null, false, i, false);
            font.charMap = charMap;
            font.buildImages(0, 0, -1, -1);
            // Expects 6 pixels per character, so "ABC" measures 18.
            assertEquals("font " + i, 6 * 3, font.getStringWidth("ABC"));
        }
        DataReader.openPack("/m0", true);
        // /m0 must yield all 17 entries, 0 to 16.
        for (int i = 0; i <= 16; i++) {
            assertNotNull("sound " + i, DataReader.readPackEntry(i, false, null));
        }
        DataReader.closePack();
    }

    @Test
    public void aStreamedEntryIsReadWholeFromAStreamThatGivesFewerBytesAtATime() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitFor(2, 15000));
        DataReader.openPack("/st", true);
        // Entries 2 and 3 are read first without the wrapper, as the bytes to compare against.
        byte[] entry2 = DataReader.readPackEntry(2, false, null), entry3 = DataReader.readPackEntry(3, false, null);
        DataReader.openPack("/st", false);
        // a compressed jar entry gives what it has inflated, often less than asked for
        java.lang.reflect.Field stream = DataReader.class.getDeclaredField("packStream");
        stream.setAccessible(true);
        // packStream is private. The wrapper caps each read at 100 bytes, so the entry must be
        // gathered over many reads.
        stream.set(null, new java.io.FilterInputStream((java.io.InputStream) stream.get(null)) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        assertArrayEquals(entry2, DataReader.readPackEntry(2, false, null));
        assertArrayEquals("the next entry starts where that one ended", entry3, DataReader.readPackEntry(3, false, null));
        DataReader.closePack();
    }

    @Test
    public void labelsAndPlaceholderFramesFitTheScreensThatDrawThem() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitFor(2, 15000));
        // group, first id, last id: player select, pause, career and event labels
        int[][] ranges = { { 0, 22, 22 }, { 0, 55, 69 }, { 0, 80, 80 }, { 1, 23, 23 }, { 1, 102, 106 }, { 1, 139, 139 },
                { 1, 146, 148 }, { 1, 150, 156 }, { 1, 176, 188 }, { 1, 190, 214 }, { 1, 217, 217 }, { 1, 220, 221 },
                { 1, 224, 224 }, { 1, 228, 233 }, { 1, 289, 294 }, { 1, 296, 304 }, { 1, 306, 309 }, { 1, 311, 312 },
                { 2, 92, 92 }, { 3, 0, 4 } };
        loadTexts();
        for (int[] r : ranges) {
            for (int id = r[1]; id <= r[2]; id++) {
                // A missing text is expected to come back as its group and id joined by a dot,
                // such as "1.23". Each listed id must resolve to something else.
                assertFalse(r[0] + "." + id, DataReader.resolveString(r[0], id).equals(r[0] + "." + id));
            }
        }
        DataReader.openPack("/d1", false);
        FrameSource header = DataReader.loadSprite(null, false, 0, false);
        FrameSource radar = DataReader.loadSprite(null, false, 1, false);
        DataReader.closePack();
        // Nine characters of 6 pixels need 54 pixels.
        assertTrue("a bracket name of 9 characters fits its box", header.getRight(20) >= 6 * 9);
        // j < i visits each pair of frames 6 to 10 once, 10 pairs in all. No two may share both x
        // and y.
        for (int i = 6; i <= 10; i++) {
            for (int j = 6; j < i; j++) {
                assertFalse("stat labels " + j + " and " + i, radar.getFrameX(0, i) == radar.getFrameX(0, j) && radar.getFrameY(0, i) == radar.getFrameY(0, j));
            }
        }
        DataReader.openPack("/s8", false);
        FrameSource rows = DataReader.loadSprite(null, false, 3, false);
        FrameSource map = DataReader.loadSprite(null, false, 4, false);
        DataReader.closePack();
        // A bottom above 9 gives room for an outlined line of text.
        assertTrue("pause rows one pixel apart hold an outlined line", rows.getBottom(0) > 9);
        assertTrue("profile buttons hold an outlined line", map.getBottom(7) > 9);
        // the item name (8 rows with its outline) is drawn from half the bar's height less 1
        assertTrue("the map's item name fits its bar", map.getBottom(11) / 2 - 1 + 8 <= map.getBottom(11));
    }
}
