import static org.junit.Assert.*;

import org.junit.Test;

public class ResourcesTest {
    // the sprite archives and how many entries the code reads from each
    static final String[] SPRITES = { "it", "d1", "d2", "s0", "s1", "s8", "s11", "s2", "s3", "s4", "s5", "s7", "s10", "s9",
            "s110", "s111" };
    static final int[] COUNTS = { 3, 5, 7, 5, 8, 5, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

    @Test
    public void everyArchiveEntryTheCodeReadsLoads() throws Exception {
        // state 0 unpacks every table from /it entries 3 and 4; the splash ends only after that
        GameHarness.start();
        assertTrue("startup reached the sound prompt", GameHarness.waitFor(2, 15000));
        assertNotNull("the last table unpacked", GameScreen.levelParams);
        assertNotNull(AiPlayer.aiOdds);
        for (int a = 0; a < SPRITES.length; a++) {
            DataReader.openPack("/" + SPRITES[a], false);
            for (int i = 0; i < COUNTS[a]; i++) {
                FrameSource sprite = DataReader.loadSprite(null, false, i, false);
                assertNotNull(SPRITES[a] + " " + i, sprite.getPalette(0));
                sprite.buildImages(0, 0, -1, -1); // decodes every block
            }
            DataReader.closePack();
        }
        DataReader.openPack("/st", false);
        int[] groups = { 0, 1, 3, 2 };
        for (int g = 0; g < 4; g++) {
            DataReader.loadTexts(groups[g], DataReader.readPackEntry(2 * g, false, null),
                    DataReader.readPackEntry(2 * g + 1, false, null));
            assertNotNull("text group " + groups[g], DataReader.resolveString(groups[g], 0));
        }
        DataReader.closePack();
        DataReader.openPack("/ft", true);
        byte[] charMap = null;
        for (int i = 0; i < 4; i++) {
            assertTrue("char map " + i, (charMap = DataReader.readPackEntry(i, false, null)).length >= 256);
        }
        for (int i = 4; i <= 8; i++) {
            FrameSource font = DataReader.loadSprite(null, false, i, false);
            font.charMap = charMap;
            font.buildImages(0, 0, -1, -1);
            assertEquals("font " + i, 6 * 3, font.getStringWidth("ABC"));
        }
        DataReader.openPack("/m0", true);
        for (int i = 0; i <= 16; i++) {
            assertNotNull("sound " + i, DataReader.readPackEntry(i, false, null));
        }
        DataReader.closePack();
    }
}
