/*
 * Puts a score of 450 and the name ZED into the game and jumps to the totals (24). It checks that
 * fire lands on the score list (20) with the entry ranked between 500 and 400. It then reopens the
 * list from the main menu and clears it through its confirm (18).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
    /** The totals insert the player's score in order; the list is cleared after the confirm. */
    @Test
    public void scoreIsInsertedInOrderAndTheListCleared() throws Exception {
        ChapterGame game = GameDriver.startToMenu("RedFaction.jad");
        ((int[][]) GameDriver.field(game, "saveSlots"))[0][0] = 450;
        java.lang.reflect.Field name = ChapterGame.class.getDeclaredField("playerName");
        name.setAccessible(true);
        name.set(game, "ZED");
        game.setState(24, null);
        GameDriver.awaitState(24, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(20, 3000);
        assertArrayEquals(new int[] {500, 450, 400, 300}, (int[]) GameDriver.field(game, "highScores"));
        assertArrayEquals(new String[] {"ACE", "ZED", "BOB", "CAT"}, (String[]) GameDriver.field(game, "highScoreNames"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(17, 3000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(20, 3000);
        assertEquals(4, ((int[]) GameDriver.field(game, "highScores")).length);
        // Left soft on the list only asks; the second left soft, on the confirm, empties both the
        // score and the name arrays.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(18, 3000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(20, 3000);
        assertEquals(0, ((int[]) GameDriver.field(game, "highScores")).length);
        assertEquals(0, ((String[]) GameDriver.field(game, "highScoreNames")).length);
    }
}
