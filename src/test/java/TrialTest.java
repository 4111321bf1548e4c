import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class TrialTest {
    /**
     * With Demo-Mode TRUE the menu offers the trial and the buy screen instead of play; the
     * first chapter won leads to the buy text, whose button hands Demo-URL to platformRequest (the
     * emulator reports it as a message), and the plot does not move on.
     */
    @Test
    public void trialEndsAfterTheFirstChapterWithTheBuyLink() throws Exception {
        Vector texts = GameDriver.messages();
        ChapterGame game = GameDriver.startToMenu("src/test/resources/demo.jad");
        assertArrayEquals(new int[] {201, 200, 34, 18, 27, 28, 16}, GameDriver.menu());
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new int[] {205, 206, 15}, (int[]) GameDriver.field(game, "stateParams"));
        assertEquals("Free Trial", game.getSoftKeyText(205));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertArrayEquals(new int[] {43, 44}, GameDriver.menu());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(19, 5000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.enterLevel(41);
        GameDriver.hold(GameDriver.UP, 1500);
        assertEquals(1, GameDriver.dialog());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(18, 5000);
        assertArrayEquals(new int[] {200, 204, 203}, (int[]) GameDriver.field(game, "stateParams"));
        assertEquals("Get the game!", game.getSoftKeyText(200));
        GameDriver.press(GameDriver.LEFT_SOFT);
        Thread.sleep(500);
        assertEquals("[MIDlet requests that the device handle the following URL: http://localhost/buy]", texts.toString());
        assertEquals(0, ((Byte) GameDriver.field(game, "plotProgress")).intValue());
    }
}
