import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class GameLinkTest {
    /**
     * With GameLinkEnabled TRUE the main menu holds the link under the name of the chosen
     * language, and picking it hands that language's GameUrl to platformRequest.
     */
    @Test
    public void linkShowsTheNameAndOpensTheUrlOfTheChosenLanguage() throws Exception {
        Vector texts = GameDriver.messages();
        ChapterGame game = GameDriver.start("src/test/resources/gamelink.jad");
        Thread.sleep(1500);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(23, 20000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(22, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(17, 10000);
        assertArrayEquals(new int[] {29, 34, 18, 27, 28, 202, 16}, GameDriver.menu());
        assertEquals("Plus de jeux", game.getSoftKeyText(202));
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(500);
        assertEquals("[MIDlet requests that the device handle the following URL: http://localhost/more/fr]", texts.toString());
    }
}
