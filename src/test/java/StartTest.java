import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** Jobs 1-3: loading, the language chooser, the sound prompt and the intro lead to the main menu. */
    @Test
    public void languageChoiceLeadsThroughSoundPromptAndIntroToMainMenu() throws Exception {
        ChapterGame game = GameDriver.start("RedFaction.jad");
        Thread.sleep(1500);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(23, 20000);
        assertEquals(1, RedFaction.counter);
        assertEquals("Télécharger", game.getSoftKeyText(203));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(22, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(17, 10000);
    }
}
