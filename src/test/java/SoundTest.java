import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class SoundTest {
    /**
     * The 26 players are made from Sounds.bin; with sound on the menu music and the gun's
     * effect play, and no sound is asked for while sound is off or the MIDlet is hidden. The tests
     * get an audio line from ALSA's null device (pom.xml, src/test/resources/null-audio.conf).
     */
    @Test
    public void musicAndEffectsPlayAndNoneIsAskedForWhileOffOrHidden() throws Exception {
        GameDriver.start("RedFaction.jad");
        Thread.sleep(1500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(23, 20000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(22, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(17, 10000);
        Player[] players = (Player[]) GameDriver.field(GameScreen.class, "players");
        assertEquals(26, players.length);
        for (int i = 0; i < players.length; i++) {
            assertNotNull(players[i]);
        }
        assertSilent();
        CountDownLatch music = listen(players[0]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameScreen.isSoundEnabled());
        awaitPlayed(music);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        Thread.sleep(300);
        assertSilent();
        midlet.startApp();
        Thread.sleep(300);
        // back from hiding, the pause screen waits for a key; then the music is asked for again
        assertEquals(6, GameDriver.dialog());
        GameDriver.press(GameDriver.FIRE);
        awaitAsked();
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameScreen.isSoundEnabled());
        assertSilent();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.newGame();
        CountDownLatch gun = listen(players[2]);
        // the level's opening sound holds off effects of its priority for 1.25 s, so fire is held
        ChapterGame.current.keyPressed(GameDriver.FIRE);
        awaitPlayed(gun);
        ChapterGame.current.keyReleased(GameDriver.FIRE);
    }

    /**
     * Counts down when the player reaches the end of its media. The emulator's players report no
     * state, and on ALSA's null device a sound ends at once and its player closes, so its media
     * time is back at 0 a moment later.
     */
    private static CountDownLatch listen(Player player) {
        final CountDownLatch ended = new CountDownLatch(1);
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player source, String event, Object data) {
                if (PlayerListener.END_OF_MEDIA.equals(event)) {
                    ended.countDown();
                }
            }
        });
        return ended;
    }

    private static void awaitPlayed(CountDownLatch ended) throws InterruptedException {
        assertTrue("the player did not run", ended.await(10, TimeUnit.SECONDS));
    }

    private static void awaitAsked() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (((Integer) GameDriver.field(GameScreen.class, "soundState")).intValue() == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no sound was asked for");
            }
            Thread.sleep(10);
        }
    }

    /** For 1.5 s (the menu asks for its music again within 1.25 s) no sound is asked for. */
    private static void assertSilent() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            assertEquals(0, GameDriver.field(GameScreen.class, "soundState"));
            Thread.sleep(10);
        }
    }
}
