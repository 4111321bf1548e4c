/*
 * Checks that leaving through the main menu's last entry, then its confirm, ends in the closing
 * slide show, after which the emulator's launcher replaces the MIDlet and the record store
 * "redfaction" holds record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    /** Exit -> confirm -> closing slide show -> the record is saved and the MIDlet destroyed. */
    @Test
    public void confirmedExitShowsTheClosingSlidesAndDestroysTheMidlet() throws Exception {
        GameDriver.startToMenu("RedFaction.jad");
        // Kept so that the loop below notices when the emulator swaps the current MIDlet out.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(18, 3000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(22, 3000);
        assertEquals(1, GameDriver.field(ChapterGame.current, "captionIndex"));
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s with no key pressed, so the slide show has to run through on its
        // own.
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(org.microemu.app.launcher.Launcher.class, MIDletBridge.getCurrentMIDlet().getClass());
        RecordStore store = RecordStore.openRecordStore("redfaction", false);
        assertNotNull(store.getRecord(1));
        store.closeRecordStore();
    }
}
