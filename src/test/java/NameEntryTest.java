/*
 * Empties the offered name PLAYER with six deletes, types BDW by multi-tap, and checks that
 * confirming starts the yard (41) with that name.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {
    /** New game -> difficulty -> name entry (19); multi-tap keys, delete, confirm. */
    @Test
    public void multiTapKeysTypeTheNameThatStartsTheGame() throws Exception {
        ChapterGame game = GameDriver.startToMenu("RedFaction.jad");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(19, 3000);
        assertEquals("PLAYER", GameDriver.field(game, "textResult"));
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        assertEquals("", GameDriver.field(game, "textResult"));
        assertEquals(10, game.softKeyValues[1]);
        // Two taps on 2 give B; the 3 that follows commits B and starts D.
        GameDriver.press('2');
        GameDriver.press('2');
        GameDriver.press('3');
        // Waiting past the tap time-out commits D, so the next 3 starts a new letter instead of
        // turning D into E.
        Thread.sleep(1100);
        GameDriver.press('3');
        GameDriver.press('3');
        // deletes the pending letter E, not the committed text
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press('9');
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(41, 10000);
        assertEquals("BDW", GameDriver.field(game, "playerName"));
    }
}
