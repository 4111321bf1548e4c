import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest {
    /**
     * In the yard the red zone kills the hero and opens the death menu, whose quit leads
     * to the main menu, restart reloads the chapter and, once the east zone's checkpoint is
     * reached, checkpoint puts the hero back there. Shooting the target counts a foe and a secret;
     * the green zone wins: the summary keeps the chapter's score and its next key starts chapter 1,
     * the road stage, as the progress.
     */
    @Test
    public void deathMenuEntriesWorkAndAWinLeadsToTheNextChapter() throws Exception {
        ChapterGame game = GameDriver.startToMenu("RedFaction.jad");
        GameDriver.newGame();
        die(GameDriver.DOWN, 1800);
        assertArrayEquals(new int[] {32, 19}, GameDriver.menu());
        choose(1);
        assertArrayEquals(new int[] {20, 37}, GameDriver.menu());
        choose(1);
        GameDriver.awaitState(17, 5000);

        GameDriver.newGame();
        GameDriver.hold(GameDriver.RIGHT, 1900);
        assertEquals(1, game.stats[6]);
        int hp = game.player.hp;
        GameDriver.hold(GameDriver.LEFT, 1600);
        die(GameDriver.DOWN, 1900);
        assertArrayEquals(new int[] {33, 32, 19}, GameDriver.menu());
        choose(1);
        assertArrayEquals(new int[] {20, 39}, GameDriver.menu());
        choose(1);
        GameDriver.enterLevel(41);
        assertEquals(0, game.stats[6]);

        GameDriver.hold(GameDriver.RIGHT, 1900);
        GameDriver.hold(GameDriver.LEFT, 1600);
        die(GameDriver.DOWN, 1900);
        choose(0);
        GameDriver.enterLevel(41);
        assertEquals(1, game.stats[6]);
        assertEquals(hp, game.player.hp);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(1000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.hold(GameDriver.LEFT, 1600);
        GameDriver.hold(GameDriver.UP, 1900);
        assertEquals(1, GameDriver.dialog());
        int[] saved = ((int[][]) GameDriver.field(game, "saveSlots"))[0];
        assertEquals(110, saved[0]);
        assertEquals(1, saved[4]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(42, 5000);
        assertEquals(Byte.valueOf((byte) 1), GameDriver.field(game, "plotProgress"));
        assertEquals(Byte.valueOf((byte) 1), GameDriver.field(game, "maxChapterReached"));
    }

    /** Walks the hero into the red zone and waits for the death menu. */
    private static void die(int direction, long millis) throws Exception {
        GameDriver.hold(direction, millis);
        long end = System.currentTimeMillis() + 5000;
        while (GameDriver.dialog() != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, GameDriver.dialog());
    }

    /** Moves the menu's cursor to the entry given and picks it. */
    private static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }
}
