import org.microemu.app.Headless;

/**
 * Starts the MIDlet RedFaction inside MicroEmulator without a window, as the program starts, and
 * drives the game canvas with key presses.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static ChapterGame start(String jad, String... options) throws Exception {
        Headless.main(args(jad, options));
        return awaitGame();
    }

    /** Waits until the MIDlet has built its game. */
    static ChapterGame awaitGame() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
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

    /** The emulator's arguments: the options given (e.g. "--rms", "file") come before the MIDlet. */
    static String[] args(String jad, String... options) {
        String[] args = new String[options.length + 5];
        System.arraycopy(new String[] {"--propertiesjad", jad, "--appclassloader", "system"}, 0, args, 0, 4);
        System.arraycopy(options, 0, args, 4, options.length);
        args[args.length - 1] = "RedFaction";
        return args;
    }

    /** Starts the MIDlet, picks English, answers yes at the sound prompt and skips the intro. */
    static ChapterGame startToMenu(String jad, String... options) throws Exception {
        ChapterGame game = start(jad, options);
        Thread.sleep(1500);
        press(FIRE);
        awaitState(23, 20000);
        press(LEFT_SOFT);
        awaitState(22, 5000);
        press(FIRE);
        awaitState(17, 10000);
        return game;
    }

    /** From the start: new game, the first difficulty and the offered name, into the ground level. */
    static ChapterGame startGroundLevel(String jad) throws Exception {
        ChapterGame game = startToMenu(jad);
        newGame();
        return game;
    }

    /** Main menu -> play -> new game -> easy -> name, then into the ground level past its briefing. */
    static void newGame() throws Exception {
        press(FIRE);
        press(FIRE);
        press(FIRE);
        awaitState(19, 5000);
        press(LEFT_SOFT);
        enterLevel(41);
    }

    /** Reads a field, private or not, of the object (or of the class, when a Class is given). */
    static Object field(Object target, String name) throws Exception {
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The entries of the menu on screen. */
    static int[] menu() throws Exception {
        return (int[]) ((java.util.Stack) field(ChapterGame.current, "screenStack")).peek();
    }

    /** The dialog on top (0 briefing, 1 chapter summary, 2 failed ...), -1 for none. */
    static int dialog() throws Exception {
        java.lang.reflect.Method m = ChapterGame.class.getDeclaredMethod("currentDialogId");
        m.setAccessible(true);
        return ((Integer) m.invoke(ChapterGame.current)).intValue();
    }

    /** Waits for the level's state, leaves its loading page and reads its briefing through. */
    static void enterLevel(int state) throws Exception {
        awaitState(state, 10000);
        long end = System.currentTimeMillis() + 20000;
        while ((((Integer) field(ChapterGame.current, "loadTarget")).intValue() != 0 || dialog() != -1)
                && System.currentTimeMillis() < end) {
            press(LEFT_SOFT);
        }
    }

    /** Collects the texts of the emulator's messages from now on, such as its URL requests. */
    static java.util.Vector messages() {
        final java.util.Vector texts = new java.util.Vector();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                texts.add(text);
            }
        });
        return texts;
    }

    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 120);
    }

    /** Holds the key down for the time given, as a user holds a direction. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        ChapterGame.current.keyPressed(keyCode);
        Thread.sleep(millis);
        ChapterGame.current.keyReleased(keyCode);
        Thread.sleep(120);
    }
}
