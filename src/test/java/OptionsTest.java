import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    /** With Blood-Select true, sound, hints and effects toggle and their entries swap in place. */
    @Test
    public void togglesSwapTheirEntriesInPlace() throws Exception {
        ChapterGame game = GameDriver.startToMenu("src/test/resources/options.jad");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // no progress yet, so the name entry (40) is hidden
        assertArrayEquals(new int[] {21, 23, 26}, GameDriver.menu());
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameScreen.isSoundEnabled());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(GameScreen.isOptionOn());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameScreen.isBloodOn());
        assertArrayEquals(new int[] {22, 24, 25}, GameDriver.menu());
        assertEquals(2, GameDriver.field(game, "historyCount"));
    }
}
