import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {
    /** Loading, the language chooser, the sound prompt and the intro lead to the main menu. */
    @Test
    public void languageChoiceLeadsThroughSoundPromptAndIntroToMainMenu() throws Exception {
        Headless.main(GameDriver.args("RedFaction.jad"));
        // the phone pauses and resumes the MIDlet (a call, say) while its game is still being built
        RedFaction midlet = (RedFaction) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        midlet.startApp();
        ChapterGame game = GameDriver.awaitGame();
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
