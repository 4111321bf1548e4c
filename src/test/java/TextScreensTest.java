/*
 * Opens help from the main menu (state 18), checks that one down key scrolls by a full page and up
 * returns to the top, then goes back to the menu (17) and opens the about screen to check its
 * text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class TextScreensTest {
    /** Help pages down and up; about shows MIDlet-Version in place of %1. */
    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        ChapterGame game = GameDriver.startToMenu("RedFaction.jad");
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(18, 3000);
        // The page size is read from the game, so the scroll check follows the screen; more lines
        // than a page are needed for DOWN to scroll.
        int page = ((Integer) GameDriver.field(game, "textPageSize")).intValue();
        assertTrue(((Vector) GameDriver.field(game, "textLines")).size() > page);
        GameDriver.press(GameDriver.DOWN);
        // One DOWN moves the scroll by exactly one page: a page of 8 lines gives 8.
        assertEquals(page, GameDriver.field(game, "textScroll"));
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.field(game, "textScroll"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(17, 3000);
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(18, 3000);
        // The Vector's toString joins every line into one string, so indexOf searches the whole
        // about text.
        String text = GameDriver.field(game, "textLines").toString();
        assertTrue(text, text.indexOf("1.0.0") >= 0);
        assertFalse(text, text.indexOf("%1") >= 0);
    }
}
