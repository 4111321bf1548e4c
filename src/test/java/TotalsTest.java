import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TotalsTest {
    /**
     * The yard is won after its bonus is found and its target shot (a foe and a secret),
     * the road stage, the last chapter, is ended with the cheat key 0 (Enable-Cheats TRUE); its
     * summary's next key opens the totals (24), and these lead to the high scores with the total
     * inserted, then to the main menu.
     */
    @Test
    public void theLastChapterLeadsToTheTotalsAndTheHighScores() throws Exception {
        ChapterGame game = GameDriver.startGroundLevel("src/test/resources/cheats.jad");
        GameDriver.hold(GameDriver.RIGHT, 1900);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        readBriefing();
        Thread.sleep(1000);
        GameDriver.press('0');
        assertEquals(1, GameDriver.dialog());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(42, 5000);
        readBriefing();
        GameDriver.press('0');
        assertEquals(1, GameDriver.dialog());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(24, 5000);
        int[][] chapters = (int[][]) GameDriver.field(game, "saveSlots");
        assertArrayEquals(new int[] {610, 1, 0, 0, 1}, chapters[0]);
        assertEquals(0, chapters[1][0]);

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(20, 5000);
        assertArrayEquals(new int[] {610, 500, 400, 300}, (int[]) GameDriver.field(game, "highScores"));
        assertEquals("PLAYER", ((String[]) GameDriver.field(game, "highScoreNames"))[0]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(17, 5000);
    }

    /** Waits for a briefing (past a loading page) and reads it through. */
    private static void readBriefing() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; GameDriver.dialog() != 0 && System.currentTimeMillis() < end; ) {
            if (((Integer) GameDriver.field(ChapterGame.current, "loadTarget")).intValue() != 0) {
                GameDriver.press(GameDriver.LEFT_SOFT);
            }
            Thread.sleep(20);
        }
        while (GameDriver.dialog() == 0) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
    }
}
