import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CarrierModeTest {
    /**
     * With Telstra-Mode TRUE the game starts in English without the chooser; the game link
     * opens the promo slides, which cycle both ways, hand their URLs (the game link's on the last)
     * to platformRequest and close on the right soft key, after which the menu works again.
     */
    @Test
    public void gameLinkOpensThePromoSlides() throws Exception {
        Vector texts = GameDriver.messages();
        ChapterGame game = GameDriver.start("src/test/resources/carrier.jad");
        GameDriver.awaitState(23, 20000);
        assertEquals("Get It", game.getSoftKeyText(203));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(22, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(17, 10000);
        assertArrayEquals(new int[] {29, 34, 18, 27, 28, 202, 16}, GameDriver.menu());
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(Boolean.TRUE, GameDriver.field(GameScreen.class, "promoActive"));
        int[] keys = {GameDriver.RIGHT, '4', GameDriver.LEFT, '6', '6', '6'};
        int[] slides = {1, 0, 3, 0, 1, 2};
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
            assertEquals(new Integer(slides[i]), GameDriver.field(GameScreen.class, "promoIndex"));
        }
        GameDriver.press('5');
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press('6');
        GameDriver.press('6');
        GameDriver.press(GameDriver.LEFT_SOFT);
        Thread.sleep(500);
        String request = "MIDlet requests that the device handle the following URL: ";
        assertEquals("[" + request + "http://wap.promo.example/redirect/carrier/worms.wml, " + request
                + "http://wap.promo.example/redirect/carrier/puqu.wml, " + request + "http://localhost/more/en]", texts.toString());

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, GameDriver.field(GameScreen.class, "promoActive"));
        // the URL request paused the game; shown again, its loop resumes and the pause notice waits for fire
        assertEquals(6, GameDriver.dialog());
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        long end = System.currentTimeMillis() + 5000;
        while (Boolean.TRUE.equals(GameDriver.field(game, "wasPaused")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(20, 5000);
    }
}
