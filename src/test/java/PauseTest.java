import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    /**
     * In the yard the left soft key opens the pause menu (resume, notes, restart, options,
     * help, quit, exit); hiding the MIDlet stops the clock and showing it again opens the menu;
     * restart reloads the chapter and quit leads to the main menu.
     */
    @Test
    public void pauseMenuAndHidingTheMidletStopTheLevel() throws Exception {
        ChapterGame game = GameDriver.startGroundLevel("RedFaction.jad");
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertArrayEquals(new int[] {17, 41, 32, 18, 27, 19, 16}, GameDriver.menu());
        choose(3);
        assertArrayEquals(new int[] {21, 23}, GameDriver.menu());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        choose(4);
        assertTrue(((Boolean) GameDriver.field(game, "inventoryOpen")).booleanValue());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        choose(0);
        assertFalse(((Boolean) GameDriver.field(game, "skipPauseOnResume")).booleanValue());

        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        Thread.sleep(300);
        Object clock = GameDriver.field(game, "markerTimer");
        Thread.sleep(500);
        assertEquals(clock, GameDriver.field(game, "markerTimer"));
        midlet.startApp();
        Thread.sleep(300);
        assertTrue(((Boolean) GameDriver.field(game, "skipPauseOnResume")).booleanValue());

        Actor hero = game.player;
        choose(2);
        assertArrayEquals(new int[] {20, 39}, GameDriver.menu());
        choose(1);
        GameDriver.enterLevel(41);
        assertNotSame(hero, game.player);
        GameDriver.press(GameDriver.LEFT_SOFT);
        choose(5);
        choose(1);
        GameDriver.awaitState(17, 5000);
    }

    /** Moves the pause menu's cursor to the entry given and picks it. */
    private static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }
}
