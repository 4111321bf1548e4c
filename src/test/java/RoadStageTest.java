import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoadStageTest {
    /**
     * Once the yard is won, chapter 1 runs as the road stage (42); its foes come in waves,
     * the speed changes, and hitting every foe in its lane with 4, 2 or 6 wins it with the bonus.
     */
    @Test
    public void roadStageAfterTheYardIsWonByHittingEachFoeInItsLane() throws Exception {
        ChapterGame game = GameDriver.startGroundLevel("RedFaction.jad");
        GameDriver.hold(GameDriver.UP, 1500);
        awaitDialog(1);
        GameDriver.press(GameDriver.LEFT_SOFT);
        enter(42);
        long end = System.currentTimeMillis() + 25000;
        int[] lanes = {GameDriver.LEFT, GameDriver.UP, GameDriver.RIGHT};
        for (int i = 0; GameDriver.dialog() == -1 && System.currentTimeMillis() < end; i++) {
            GameDriver.press(lanes[i % 3]);
        }
        assertEquals(1, GameDriver.dialog());
        assertEquals(3, game.stats[2]);
        assertEquals(1, game.stats[1]);
        assertEquals(20, GameDriver.field(game, "routeIndex"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(24, 5000);
    }

    /** Waits for the chapter's state, leaves its loading page and reads its briefing through. */
    private static void enter(int state) throws Exception {
        GameDriver.awaitState(state, 10000);
        while (0 != ((Integer) GameDriver.field(ChapterGame.current, "loadTarget")).intValue()) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        awaitDialog(0);
        while (GameDriver.dialog() == 0) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
    }

    private static void awaitDialog(int id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (GameDriver.dialog() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("dialog " + GameDriver.dialog() + ", expected " + id);
            }
            Thread.sleep(20);
        }
    }
}
