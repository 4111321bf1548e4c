import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest {
    /** With Enable-Cheats TRUE, in the yard key 1 refills the hero's health and key 0 wins. */
    @Test
    public void oneRefillsHealthAndZeroWinsTheLevel() throws Exception {
        ChapterGame game = GameDriver.startGroundLevel("src/test/resources/cheats.jad");
        // the east zone's trap takes 30 % of the hero's health
        GameDriver.hold(GameDriver.RIGHT, 1600);
        int full = game.player.kind.getLevel();
        assertTrue(game.player.hp < full);
        GameDriver.press('1');
        assertEquals(full, game.player.hp);
        assertEquals(-1, GameDriver.dialog());
        GameDriver.press('0');
        assertEquals(1, GameDriver.dialog());
    }
}
