import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    /** The main menu of the plain JAD; sub-menus open over it and back returns to it. */
    @Test
    public void subMenusOpenAndBackReturnsToTheMainMenu() throws Exception {
        GameDriver.startToMenu("RedFaction.jad");
        // no game link, no trial: 202, 200 and 201 are left out, play (29) stays
        int[] main = {29, 34, 18, 27, 28, 16};
        assertArrayEquals(main, GameDriver.menu());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new int[] {21, 23}, GameDriver.menu());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertArrayEquals(main, GameDriver.menu());
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new int[] {31}, GameDriver.menu());
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new int[] {43, 44}, GameDriver.menu());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertArrayEquals(main, GameDriver.menu());
        assertEquals(17, ChapterGame.currentState);
    }
}
