import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GroundLevelTest {
    /**
     * New game -> difficulty -> name -> chapter loading -> briefing -> the yard (41). The
     * hero walks into the east zone (message, trap, checkpoint, bonus), shoots the target down
     * (its trigger opens the secret's briefing) and walks to the health; HUD and camera follow.
     * A script's revive (event 15) gives a killed actor back its health and its first state.
     */
    @Test
    public void heroWalksShootsAndPicksUpHealthWhileTheScriptRuns() throws Exception {
        ChapterGame game = GameDriver.startToMenu("RedFaction.jad");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(19, 5000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(41, 10000);
        while (GameDriver.dialog() != 0) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        GameDriver.enterLevel(41);
        assertEquals(1, GameDriver.field(game, "frameCounter"));
        assertTrue(((Integer) GameDriver.field(game, "markerTimer")).intValue() > 100000);
        Object viewX = GameDriver.field(game, "viewX");
        int full = game.player.kind.getLevel();
        GameDriver.hold(GameDriver.RIGHT, 1900);
        assertEquals(full * 70 / 100, game.player.hp);
        assertEquals(1, game.stats[6]);
        assertEquals(1, game.stats[1]);
        assertNotEquals(viewX, GameDriver.field(game, "viewX"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8, game.player.currentStatTimer());
        Thread.sleep(1000);
        assertEquals(0, GameDriver.dialog());
        assertEquals(1, game.stats[5]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.hold(GameDriver.UP, 1250);
        GameDriver.hold(GameDriver.LEFT, 900);
        assertEquals(full, game.player.hp);

        // the events go in while the MIDlet is paused, so the game thread is not reading the queue
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        Thread.sleep(300);
        Actor hero = game.player;
        game.scheduleEvent(0, hero.uid, 4, -100, 1);
        game.scheduleEvent(0, hero.uid, 15, 0, 0);
        midlet.startApp();
        Thread.sleep(300);
        GameDriver.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (((hero.flags & 8) == 0 || hero.hp != full) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(full, hero.hp);
        assertEquals(1, hero.getCurrentState());
    }
}
