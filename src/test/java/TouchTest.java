import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {
    /**
     * Pointer presses on the strip at the foot of the screen act as the soft keys; in the
     * yard the on-screen buttons act as * and # (# switches the weapon) and the top-left corner as
     * 0, which without Enable-Cheats does not end the level.
     */
    @Test
    public void pointerPressesActAsTheKeysOfTheirPlaces() throws Exception {
        ChapterGame game = GameDriver.start("RedFaction.jad");
        Thread.sleep(1500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(23, 20000);
        tap(game, 20, 300);
        GameDriver.awaitState(22, 5000);
        assertTrue(GameScreen.isSoundEnabled());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(17, 10000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(19, 5000);
        tap(game, 20, 300);
        GameDriver.enterLevel(41);
        assertEquals(0, GameDriver.field(game.player, "statIndex"));
        tap(game, 210, 80);
        assertEquals(1, GameDriver.field(game.player, "statIndex"));
        game.pointerPressed(30, 80);
        assertTrue(GameScreen.isKeyDown('*'));
        game.pointerReleased(30, 80);
        assertFalse(GameScreen.isKeyDown('*'));
        game.pointerPressed(20, 20);
        assertTrue(GameScreen.isKeyDown('0'));
        game.pointerReleased(20, 20);
        Thread.sleep(500);
        assertEquals(41, ChapterGame.currentState);
        assertEquals(-1, GameDriver.dialog());
    }

    private static void tap(ChapterGame game, int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        Thread.sleep(120);
        game.pointerReleased(x, y);
        Thread.sleep(120);
    }
}
