import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    /**
     * Once the yard is won and the road stage reached, play offers continue and chapters.
     * The chapter list holds the chapters before the furthest one reached; a chapter picked there
     * asks for the difficulty, starts, and when won returns to the list; continue starts the
     * furthest chapter.
     */
    @Test
    public void chapterSelectAndContinueStartTheChaptersReached() throws Exception {
        ChapterGame game = GameDriver.startGroundLevel("RedFaction.jad");
        winTheYard();
        GameDriver.enterLevel(42);
        GameDriver.press(GameDriver.LEFT_SOFT);
        choose(5);
        choose(1);
        GameDriver.awaitState(17, 5000);

        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new int[] {30, 31, 35}, GameDriver.menu());
        choose(2);
        GameDriver.awaitState(21, 5000);
        assertEquals(Byte.valueOf((byte) 1), GameDriver.field(game, "pendingSlot"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(17, ChapterGame.currentState);
        assertArrayEquals(new int[] {43, 44}, GameDriver.menu());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.enterLevel(41);
        assertEquals(0, game.currentChapter);
        winTheYard();
        GameDriver.awaitState(21, 5000);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(17, 5000);
        assertArrayEquals(new int[] {30, 31, 35}, GameDriver.menu());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(42, 5000);
        assertEquals(1, game.currentChapter);
    }

    /** Walks the hero from the start into the green zone and takes the summary's next key. */
    private static void winTheYard() throws Exception {
        GameDriver.hold(GameDriver.UP, 1800);
        assertEquals(1, GameDriver.dialog());
        GameDriver.press(GameDriver.LEFT_SOFT);
    }

    /** Moves the menu's cursor to the entry given and picks it. */
    private static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }
}
