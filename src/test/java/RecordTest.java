/*
 * Plays a first session on the file record store: it toggles an option, clears the high scores,
 * names the hero MAX and wins the first chapter. A second emulator, with all its classes loaded in
 * a fresh class loader, then reads that record back. Its game is reached only by reflection, and
 * its name is edited before the options menu is checked on top.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordTest {
    /**
     * Settings, name, progress and high scores go to the record store "redfaction" (kept
     * in files under a temporary home) and come back on a second start, made in a class loader
     * of its own so that it starts with fresh statics. There, options offers the name entry.
     */
    @Test
    public void theNextStartReadsTheSavedRecord() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        // The docstring's temporary home: a new directory makes the file record store start empty.
        System.setProperty("user.home", home.getPath());
        ChapterGame game = GameDriver.startToMenu("RedFaction.jad", "--rms", "file");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Toggles the second options entry; the next start shows it as 24, with optionOn false.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The main menu's second entry is the score list; the two left soft presses confirm
        // clearing it.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(17, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(19, 3000);
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        // Multi-tap: 6 gives M, 2 commits it and gives A, and 9 twice gives X, so the name is MAX.
        GameDriver.press('6');
        GameDriver.press('2');
        GameDriver.press('9');
        GameDriver.press('9');
        GameDriver.press(GameDriver.LEFT_SOFT);
        // the first chapter: dismiss the briefing and the hint, then walk north to win it
        GameDriver.awaitState(41, 10000);
        Method dialog = ChapterGame.class.getDeclaredMethod("currentDialogId");
        dialog.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        while ((((Integer) GameDriver.field(game, "loadTarget")).intValue() > 0 || !Integer.valueOf(-1).equals(dialog.invoke(game)))
                && System.currentTimeMillis() < end) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        // Held until the summary (dialog 1) shows, within the same 20 s deadline as the loop
        // above.
        game.keyPressed(GameDriver.UP);
        while (!Integer.valueOf(1).equals(dialog.invoke(game)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        game.keyReleased(GameDriver.UP);
        assertEquals(1, dialog.invoke(game));
        // The summary's next key sets the progress to 1, which the second start reads back.
        GameDriver.press(GameDriver.LEFT_SOFT);
        ((RedFaction) MIDletBridge.getCurrentMIDlet()).destroyApp(true);

        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // A null parent leaves only the bootstrap loader above it, so the emulator and the game
        // load again from the class path with fresh statics such as ChapterGame.current.
        ClassLoader loader = new URLClassLoader(urls, null);
        Class headless = loader.loadClass("org.microemu.app.Headless");
        headless.getMethod("main", String[].class).invoke(null, new Object[] {GameDriver.args("RedFaction.jad", "--rms", "file")});
        // This class is not the test's ChapterGame, so its objects are read and driven only
        // through reflection.
        Class second = loader.loadClass("ChapterGame");
        Object next = null;
        for (end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            next = GameDriver.field(second, "current");
        }
        Thread.sleep(1500);
        press(next, GameDriver.FIRE);
        await(second, 23);
        assertEquals("MAX", GameDriver.field(next, "playerName"));
        assertEquals(Byte.valueOf((byte) 1), GameDriver.field(next, "plotProgress"));
        assertEquals(0, ((int[]) GameDriver.field(next, "highScores")).length);
        // optionOn is a static field of the game's superclass, so it is read on that class.
        assertFalse(((Boolean) GameDriver.field(second.getSuperclass(), "optionOn")).booleanValue());
        press(next, GameDriver.LEFT_SOFT);
        await(second, 22);
        press(next, GameDriver.FIRE);
        await(second, 17);
        press(next, GameDriver.DOWN);
        press(next, GameDriver.DOWN);
        press(next, GameDriver.FIRE);
        int[] options = (int[]) ((java.util.Stack) GameDriver.field(next, "screenStack")).peek();
        // With progress saved the name entry (40) now shows, and 24 is the entry toggled in the
        // first session.
        assertArrayEquals(new int[] {21, 24, 40}, options);
        press(next, GameDriver.DOWN);
        press(next, GameDriver.DOWN);
        press(next, GameDriver.FIRE);
        await(second, 19);
        // Deletes the X and types A, giving MAA.
        press(next, GameDriver.RIGHT_SOFT);
        press(next, '2');
        press(next, GameDriver.LEFT_SOFT);
        await(second, 17);
        assertEquals("MAA", GameDriver.field(next, "playerName"));
        // Confirming the name returns to the options menu, with the same entries on top.
        assertArrayEquals(options, (int[]) ((java.util.Stack) GameDriver.field(next, "screenStack")).peek());
    }

    /**
     * Presses a key on the second game by reflection, with the same 120 ms timing as
     * GameDriver.press. The lookup uses the superclass, because getDeclaredMethod only finds
     * methods declared on the class it is asked.
     */
    private static void press(Object game, int key) throws Exception {
        Method pressed = game.getClass().getSuperclass().getDeclaredMethod("keyPressed", int.class);
        Method released = game.getClass().getSuperclass().getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(game, key);
        Thread.sleep(120);
        released.invoke(game, key);
        Thread.sleep(120);
    }

    /**
     * Polls the second game's static state every 20 ms and fails after 10 s; the boxed field is
     * compared with equals.
     */
    private static void await(Class game, int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!Integer.valueOf(state).equals(GameDriver.field(game, "currentState"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameDriver.field(game, "currentState") + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }
}
