import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MinigameTest {
    /**
     * The yard's west zone sends script event 30, which opens the aiming game (dialog 5).
     * The aim bar swings; a target pops up with the frames of its raised state, one left standing counts as a miss, each one
     * shot falls; with all four down the game ends and the hero plays on.
     */
    @Test
    public void targetsPopUpAndAreShotOrMissedUntilTheGameEnds() throws Exception {
        ChapterGame game = GameDriver.startGroundLevel("RedFaction.jad");
        GameDriver.hold(GameDriver.LEFT, 2000);
        assertEquals(5, GameDriver.dialog());
        Object aim = GameDriver.field(game, "hudHeight");
        Thread.sleep(200);
        assertNotEquals(aim, GameDriver.field(game, "hudHeight"));

        Actor target = awaitTarget();
        for (int[] view : target.kind.m_views) {
            if (view[0] == 1) {
                assertSame(GameScreen.getTiledClip(view[1]), GameDriver.field(target, "frames"));
            }
        }
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) GameDriver.field(game, "hudBarX")).intValue() == 4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(3, GameDriver.field(game, "hudBarX"));

        int[] aimKeys = {GameDriver.UP, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.DOWN};
        for (end = System.currentTimeMillis() + 20000; GameDriver.dialog() == 5 && System.currentTimeMillis() < end; ) {
            target = awaitTarget();
            Actor[] slots = (Actor[]) GameDriver.field(game, "targets");
            for (int i = 0; slots != null && i < 4; i++) {
                if (slots[i] == target) {
                    GameDriver.press(aimKeys[i]);
                    GameDriver.press(GameDriver.FIRE);
                }
            }
        }
        assertEquals(-1, GameDriver.dialog());
        assertEquals(4, game.stats[2]);
        assertEquals(3, GameDriver.field(game, "hudBarX"));
        assertTrue(game.player.hp > 0);
    }

    /** Waits for a target of the aiming game to pop up; null once the game has ended. */
    private static Actor awaitTarget() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Actor[] slots = (Actor[]) GameDriver.field(ChapterGame.current, "targets");
            for (int i = 0; slots != null && i < 4; i++) {
                if (slots[i] != null && slots[i].getCurrentState() == 1) {
                    return slots[i];
                }
            }
            if (slots == null) {
                return null;
            }
        }
        return null;
    }
}
