import org.microemu.app.Headless;

/**
 * Starts the MIDlet RedFaction inside MicroEmulator without a window, as the program starts, and
 * drives the game canvas with key presses.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static ChapterGame start(String jad) throws Exception {
        Headless.main(new String[] {"--propertiesjad", jad, "--appclassloader", "system", "RedFaction"});
        long end = System.currentTimeMillis() + 20000;
        while (ChapterGame.current == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (ChapterGame.current == null) {
            throw new AssertionError("the game was not built");
        }
        return ChapterGame.current;
    }

    /** Waits until the game's current state is the one given; fails after the time-out. */
    static void awaitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (ChapterGame.currentState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + ChapterGame.currentState + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    static void press(int keyCode) throws InterruptedException {
        ChapterGame.current.keyPressed(keyCode);
        Thread.sleep(120);
        ChapterGame.current.keyReleased(keyCode);
        Thread.sleep(120);
    }
}
