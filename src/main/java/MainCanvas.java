/*
 * Runs a whole MIDP game on one Canvas. The run() loop waits out frameDelay, calls updateScreen,
 * feeds queued key actions to handleKeyScreen and repaints, while paint() draws through drawScreen
 * according to the integer screen field. setScreen changes screens by calling leaveScreen on the
 * old screen and runMenuAction on the new one, so each screen's setup and teardown sit in those
 * two switches. Assets are read at startup from packed data streams in a fixed order, and each
 * level pairs a wall-tile grid for drawing with a separate byte grid for collision and trigger
 * values. Game objects and bullets are plain int arrays with fixed slots, and map edits are logged
 * so a checkpoint snapshot can replay them later.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable
{
    /**
     * Start of the current frame-rate sampling window, compared with frameTime by updateFps.
     */
    long lastFpsTime = 0L;
    int frameCount = 0;
    /**
     * fpsTotal and fpsFrames accumulate closed sampling windows, so fpsFrames * 1000 / fpsTotal
     * gives the average frames per second.
     */
    long fpsTotal = 0L;
    int fpsFrames = 0;
    /**
     * Destination for writeLog; when it is null, text goes to the bounded logBuffer instead, which
     * showError copies into its report.
     */
    static OutputStream logStream;
    static StringBuffer logBuffer = new StringBuffer();
    /**
     * Entries are joined by contextPath into the CONTEXT section of the error report.
     */
    static Stack contextStack = new Stack();
    public static boolean adActive;
    /**
     * Scratch boxes reused by drawSprite, holding left, top, right and bottom; they are static, so
     * their contents only last until the next drawSprite call.
     */
    public static int[] spriteBounds = new int[5];
    public static int[] clipBounds = new int[5];
    protected static Random random = new Random();
    // Quarter sine wave in 16.16 fixed point; an angle of 102944 is a right angle
    private static final int[] sineTable = new int[]
    {
        0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575,
        44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826,
        65220, 65457, 65536,
    };
    /**
     * Number of interpolation segments in the quarter wave: 33 samples give 32 segments, each
     * about 3217 angle units wide.
     */
    private static final int sineMax = sineTable.length - 1;
    /**
     * Outputs of setDirection, which spawnBullet reads immediately; any later setDirection call
     * overwrites them.
     */
    public static int dirX;
    public static int dirY;
    /**
     * Resource path list loaded once by openDataResource and then reused for every index.
     */
    protected static String[] resourcePaths;
    static String[] imageNames;
    /**
     * Reference count per image slot; a slot's image exists only while its count is above zero.
     */
    static byte[] imageRefs;
    static Image[] loadedImages;
    /**
     * frameStarts[s] up to frameStarts[s + 1] is the slice of drawOps that belongs to sprite s;
     * entry 0 stays 0.
     */
    static short[] frameStarts;
    static short[] drawOps;
    /**
     * Four shorts per sprite: the x and y offset of its box from the anchor, then its width and
     * height.
     */
    static short[] spriteRects;
    String[] labels;
    /**
     * Per font, glyphAdvance holds each glyph's width with the spacing already removed and
     * glyphSource holds the glyph's x position in the font image; both are indexed by the low byte
     * of a char.
     */
    short[][] glyphAdvance = new short[1][];
    short[][] glyphSource = new short[1][];
    int[] fontHeights = new int[1];
    int[] fontSpacing = new int[1];
    Image[] fontImages = new Image[1];
    /**
     * Argument buffer shared by every formatOne call.
     */
    Object[] formatArgs = new Object[4];
    /**
     * Animation clips stored as [clip][direction row][frame] sprite ids; drawFrame picks the row
     * from an object's facing.
     */
    short[][][] clipFrames;
    /**
     * Sound players by index; oneShot marks the ones whose reference is dropped right after
     * starting.
     */
    Player[] players;
    boolean[] oneShot;
    boolean soundsMuted;
    String playerName;
    int score;
    int level;
    /**
     * Per-level counters. Slot 0 is set to 1 by buildResults, slot 1 counts type 1 kills, slot 2
     * counts kills of types 6 to 8 and slot 3 counts the hint at label 100. totalStats adds these
     * up across levels.
     */
    int[] stats;
    int[] totalStats;
    boolean hardMode;
    /**
     * Highest campaign level reached; it decides whether the level-choice and progress-reset menu
     * items appear.
     */
    int maxLevel;
    /**
     * Level being played. It also picks the per-level key handler, offsets into labels 103 and
     * 106, and data indices in the level list.
     */
    int levelIndex;
    /**
     * Current screen number, used by updateScreen, drawScreen and handleKeyScreen. It is -1 until
     * startup picks a screen and 0 while setScreen is switching.
     */
    int screen = -1;
    /**
     * Screen to switch to at the start of the next updateScreen, or -1 when none is queued.
     */
    int pendingScreen = -1;
    boolean loadingActive;
    int introTimer;
    /**
     * Each entry is a label index that also serves as the action code handled by onMenuAction.
     */
    static int[] mainMenu = new int[]
    {
        123, 122, 32, 37, 21, 30, 31, 124, 19,
    };
    int[] menuItems;
    /**
     * Menu treated as the root for back handling; menuNavigate and onMenuAction compare it with
     * mainMenu.
     */
    int[] homeMenu;
    /**
     * Index of the highlighted entry in menuItems; menuScroll is the first visible row in two-row
     * menu windows.
     */
    int menuCursor;
    int menuScroll;
    String titleText;
    public static String gameUrl;
    String bodyText;
    /**
     * Wrapped lines of the current text. lineCount, scrollTop and scrollEnd describe the visible
     * window, and scrollEnd is exclusive.
     */
    Vector textLines;
    int lineCount;
    int lineCursor;
    int scrollTop;
    int scrollEnd;
    /**
     * Wall grid drawn by drawLevel: pixel origin (top-left of the first tile), tile size, then the
     * number of tile columns and rows.
     */
    short mapX;
    short mapY;
    short tileW;
    short tileH;
    short mapCols;
    short mapRows;
    /**
     * One byte per wall cell in row-major order; -1 marks an empty cell and any other value is a
     * sprite id.
     */
    byte[] tiles;
    /**
     * Cached tile images indexed by sprite id, filled by loadLevel. The array has 120 entries, so
     * tile ids must stay below 120.
     */
    Image[] tileImages;
    /**
     * Collision and trigger grid, separate from the wall grid: levelW by levelH cells of tileW by
     * tileH pixels, starting at pixel 0.
     */
    short levelW;
    short levelH;
    /**
     * Sampling step sizes in pixels used by lineOfSight.
     */
    int sightStepX;
    int sightStepY;
    byte[] levelData;
    /**
     * While true, setTile, setWall and fillTiles append their edits to recordStream.
     */
    boolean recording = true;
    ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream(256);
    DataOutputStream recordStream = new DataOutputStream(recordBuffer);
    /**
     * Each object is an int[17]. Slots: 0 x, 1 y, 3 facing (0 right, 1 down, 2 left, 3 up), 4
     * type, 5 flag bits, 6 frame counter, 8 and 9 per-type scratch, 10 own index, 11 group tag, 12
     * health, 13 playing clip or -1, 14 clip time, 15 clip duration, 16 countdown in ms. Flag
     * bits: 1 inactive, 2 dying, 4 pickup, 8 targetable, 0x10 walls replaced, 0x20 out of range,
     * 0x40 armed, 0x80 in cover.
     */
    int[][] objects;
    /**
     * Indices of type 2 to 5 objects, the ones collectNear tests against the player.
     */
    int[] enemyIndices;
    /**
     * Object indices kept in y order between frames by drawObjectsSorted.
     */
    int[] drawOrder;
    /**
     * Each route point is an int[5]: x, y, the cumulative distance in slot 3 and a byte in slot 4.
     */
    int[][][] routes;
    /**
     * Always objects[0], so the level data must list the player first.
     */
    int[] player;
    /**
     * Three-slot scratch vectors shared by movement, firing, bullet and hit-test code; their
     * values do not survive across those calls.
     */
    static int[] scratchA = new int[3];
    static int[] scratchB = new int[3];
    static int[] deltaA = new int[3];
    static int[] deltaC = new int[3];
    static int[] deltaB = new int[3];
    static int[] deltaTmp = new int[3];
    /**
     * Cooldown in ms after a shot, indexed by weaponIndex.
     */
    static final int[] fireDelays = new int[]
    {
        250, 2200,
    };
    /**
     * Gold also works as armour: damageObject lets it absorb up to 75 percent of the damage the
     * player takes.
     */
    int gold;
    /**
     * Holds the last collision-grid value the player stepped onto; handleTile runs only when this
     * value changes.
     */
    int lastDir;
    /**
     * Player mode: 0 standing, 1 walking, 2 in cover. drawPlayer also uses it as the clip number.
     */
    int aiState;
    /**
     * Index of the auto-aim object, or -1 when there is none.
     */
    int targetIndex;
    int weaponIndex;
    /**
     * Rounds left per weapon; pickups cap them at 50 and 12.
     */
    int[] ammo = new int[2];
    /**
     * Sprite for each pickup type, indexed by type minus 2.
     */
    static final int[] enemySprites = new int[]
    {
        165, 159, 157, 158,
    };
    /**
     * Per type: starting health, plus animation rows of id, clip and duration (the duration is at
     * least 1).
     */
    short[] maxHealth;
    short[][][] typeFrames;
    /**
     * Four one-pixel offsets used to draw a bullet's outline around its core line.
     */
    static final int[][] dirOffsets = new int[][]
    {
        {
            1, 0
        }
        ,
        {
            -1, 0
        }
        ,
        {
            0, 1
        }
        ,
        {
            0, -1
        },
    };
    /**
     * Pool of 16 bullets, each an int[10]: 0 to 2 position, 3 and 4 step per frame, 5 owner index,
     * 6 weapon type or -1 when the slot is free, 7 age in ms, 8 and 9 spawn point.
     */
    protected int[][] bullets;
    boolean messageActive = false;
    /**
     * In-game menu item ids, which are also label indices, handled in onMainKey.
     */
    static final int[] menuOpenItems = new int[]
    {
        20, 44, 35, 30, 22, 19,
    };
    /**
     * Pairs back (23) with item 42, which restarts the level without the snapshot.
     */
    static final int[] quitMenu = new int[]
    {
        23, 42,
    };
    /**
     * Pairs back with item 40, which returns to the main menu.
     */
    static final int[] aboutMenu = new int[]
    {
        23, 40,
    };
    /**
     * Pairs back with item 41, which quits.
     */
    static final int[] helpMenu = new int[]
    {
        23, 41,
    };
    /**
     * Visibility of the in-game menu, the text list and the death menu; renderWorld draws each one
     * that is set.
     */
    boolean menuOpen;
    boolean listOpen;
    boolean listCancellable;
    /**
     * Death menu; item 36 is removed when no checkpoint snapshot exists.
     */
    static int[] pausedMenu = new int[]
    {
        36, 35, 22,
    };
    boolean choiceOpen;
    /**
     * Stack of in-game menus; refreshMenuItems mirrors the top one into menuItems.
     */
    Stack menuStack = new Stack();
    Vector noticeLines;
    /**
     * Image slots that loadLevel uses to pre-render tiles. Level 1 uses mainLevelItems and every
     * other level uses sideLevelItems.
     */
    static final int[] sideLevelItems = new int[]
    {
        7, 2,
    };
    static final int[] mainLevelItems = new int[]
    {
        7, 4,
    };
    /**
     * True once a level's data is loaded; renderWorld draws the world only while it is set.
     */
    boolean levelActive;
    /**
     * Camera position in world pixels; renderWorld places it at viewCenterX, viewCenterY on
     * screen.
     */
    int cameraX;
    int cameraY;
    int viewCenterX = 64;
    int viewCenterY = 80;
    /**
     * Point the camera eases toward, set each frame by updateEnemies.
     */
    int targetX;
    int targetY;
    /**
     * In-memory checkpoint snapshot written by saveGame and replayed by restoreGame; it is not
     * part of the RMS record.
     */
    byte[] saveData;
    /**
     * True while a menu or list is showing. Gameplay updates stop, and setMenuOpen refuses to open
     * another menu.
     */
    boolean controlsLocked;
    /**
     * Score per unit of each stats slot; buildResults multiplies stats[1] to stats[3] by these
     * values.
     */
    static final int[] statWeights = new int[]
    {
        0,
        50,
        20,
        100,
    };
    /**
     * Five result texts shown under labels 81 to 85.
     */
    String[] resultTexts;
    int levelScore;
    boolean showingResults;
    /**
     * Shared array that filterItems edits in place, so the sound entry keeps its 24 or 25 value
     * between visits.
     */
    static int[] settingsItems = new int[]
    {
        24, 48, 49,
    };
    StringBuffer nameBuffer;
    /**
     * Last multitap action and the time it was pressed, used to cycle letters and to commit a
     * letter after one second.
     */
    int lastKey;
    long lastKeyTime;
    /**
     * Name length limit, set by resetEntry.
     */
    int maxChars;
    /**
     * Letter being cycled but not yet appended; '\0' when there is none.
     */
    char pendingChar;
    /**
     * Selects the body label for screen 9 and the handling in onDialogAction.
     */
    int dialogKind;
    /**
     * Label indices for the dialog soft keys. onDialogAction receives one of them, and 9 means the
     * left or fire choice.
     */
    int leftAction;
    int rightAction;
    /**
     * Parallel arrays kept in descending score order by saveHighScore.
     */
    String[] highNames;
    int[] highScores;
    public static boolean demoRequested;
    static int[] selectItems = new int[]
    {
        34, 33, 38,
    };
    /**
     * Level picked from the level list, or -1 for the campaign.
     */
    int selectedLevel;
    int[] levelChoices;
    static final int[] infoItems = new int[]
    {
        46, 47,
    };
    /**
     * Load progress from 0 to 100, stored in a byte.
     */
    byte loadPercent = 0;
    static MIDlet midlet;
    static MainCanvas instance;
    static Display display;
    /**
     * Game clock in ms. The run loop advances it, and blinking draw ops, the multitap timer and
     * the aim hint read it.
     */
    static long frameTime;
    /**
     * paused is the requested state and wasPaused is the state run last acted on, so each change
     * is handled once.
     */
    boolean paused;
    boolean wasPaused;
    /**
     * Ends the run loop, which then destroys the MIDlet.
     */
    boolean quitRequested;
    boolean soundOn;
    /**
     * When true, keys 2, 4, 5, 6 and 8 map to directions and fire; name entry turns it off so that
     * digits reach multitapKey.
     */
    boolean menuKeyMap = true;
    /**
     * Held state for each action number returned by keyToAction.
     */
    boolean[] heldKeys = new boolean[20];
    /**
     * FIFO of pressed actions holding at most 8. The event thread and the game loop share it by
     * synchronizing on the array itself.
     */
    int[] keyQueue = new int[8];
    int keyQueueSize = 0;
    /**
     * Minimum ms per frame; key code 16 sets it to 0 while held.
     */
    int frameDelay = 100;
    Image splashImage;
    /**
     * Time of the last finished paint; paint treats a gap of more than 2 s as a suspend followed
     * by a resume.
     */
    public long lastPaintTime = System.currentTimeMillis();
    public static boolean connectShown;
    /**
     * While showingSplash or connectShown is true, run does nothing but repaint.
     */
    public static boolean showingSplash = false;
    public static boolean gmgActive = false;
    /**
     * Carousel images loaded by showGmgAds. Slot 3 is both the page shown at gmgIndex 3 and the
     * source of the layout width, and slot 4 is the header.
     */
    Image[] gmgBitmaps;
    /**
     * Carousel page, from 0 to 3.
     */
    public static int gmgIndex = 0;
    String[] gmgPaths =
    {
        "/indi.png", "/PQ.png", "/Worms08.png", "/thq_gmg.png", "/thq_logo.png",
    };
    String[] gmgCaptions =
    {
        "Lash out on Indy's latest game", "Puzzle match-three meets RPG", "The worms are space bound!",
    };
    String[] gmgUrls =
    {
        "http://wap.games.example/redirect/operator/indy.wml",
        "http://wap.games.example/redirect/operator/puqu.wml",
        "http://wap.games.example/redirect/operator/worms.wml",
    };
    String pressFive = "Press 5 to get it!";
    String pressFiveVisit = "Press 5 to visit";
    /**
     * Start and current time of the carousel prompt's 2 s blink cycle.
     */
    long blinkStart = 0L;
    long blinkNow = 0L;
    public static boolean gmgDone = false;

    /**
     * Leaves the static instance, midlet and display unset; the rest of the class reaches them
     * through the MIDlet constructor below.
     */
    public MainCanvas()
    {
        setFullScreenMode(true);
    }

    static final void initLog()
    {
        logStream = System.out;
    }

    /**
     * Closes a sampling window once frameTime is at least 1000 ms past its start, adding the
     * window's length and frame count to the totals, then counts the current frame.
     */
    final void updateFps(int millis)
    {
        if (frameTime - lastFpsTime >= 1000L)
        {
            long elapsed = frameTime - lastFpsTime;
            fpsTotal += elapsed;
            fpsFrames += frameCount;
            lastFpsTime = frameTime;
            frameCount = 0;
        }
        frameCount++;
    }

    static final void writeLog(String text)
    {
        if (null != logStream)
        {
            try
            {
                logStream.write(text.getBytes());
                logStream.flush();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Without a stream, only about the last 2000 chars are kept. Trimming happens before
            // the append, so the buffer can briefly exceed 2000 by the length of the new text.
            if (logBuffer.length() > 2000)
            {
                logBuffer.delete(0, logBuffer.length() - 2000);
            }
            logBuffer.append(text);
        }
    }

    static final void logLine(String text)
    {
        writeLog(text + "\r\n");
    }

    /**
     * Replaces whatever is on the display with a TextBox holding the context path and the buffered
     * log. The box's maximum size is the text length, but at least 1, because a TextBox needs a
     * positive maximum.
     */
    static final void showError(Throwable e)
    {
        logLine(e.toString());
        e.printStackTrace();
        StringBuffer sb = new StringBuffer();
        sb.append("");
        sb.append("--- CONTEXT:\r\n");
        sb.append(contextPath());
        sb.append("\r\n");
        sb.append("--- LOG:\r\n");
        sb.append(logBuffer.toString());
        String str = sb.toString();
        display.setCurrent(new TextBox("Error", str, Math.max(1, str.length()), 0));
    }

    /**
     * Each entry is followed by a dot, so two entries give "a.b.".
     */
    static final String contextPath()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < contextStack.size(); i++)
        {
            sb.append(contextStack.elementAt(i)).append(".");
        }
        return sb.toString();
    }

    public static final int nextRandomInt()
    {
        return random.nextInt();
    }

    /**
     * Returns a uniformly distributed value from 0 to mod - 1, or 0 when mod is not positive.
     */
    public static final int nextRandom(int mod)
    {
        int result = 0;
        if (mod > 0)
        {
            int rand;
            do
            {
                // rand is a 31-bit value. A draw is rejected when rand - result + mod - 1
                // overflows, meaning it fell in the last partial block of mod values, so no
                // remainder is favoured.
                rand = nextRandomInt() & 0x7fffffff;
                result = rand % mod;
            }
            while (rand - result + mod - 1 < 0);
        }
        return result;
    }

    /**
     * The remainder always lies in 0 to b - 1 for positive b; for example, positiveMod(-1, 9) is
     * 8.
     */
    public static final int positiveMod(int a, int b)
    {
        int mod = a % b;
        if (mod < 0)
        {
            mod += b;
        }
        return mod;
    }

    /**
     * Maps value linearly from inMin..inMax onto outMin..outMax without clamping, using long
     * arithmetic. A zero span on either side gives outMin. For example, interpolate(0, 100, 0, 10,
     * 5) is 50.
     */
    public static final int interpolate(int outMin, int outMax, int inMin, int inMax, int value)
    {
        int result = outMin;
        int outSpan = outMax - outMin;
        int inSpan = inMax - inMin;
        if (outSpan != 0 && inSpan != 0)
        {
            result += (int)((long)outSpan * (value - inMin) / inSpan);
        }
        return result;
    }

    /**
     * Returns 0, not a bound, when the value does not fit in an int.
     */
    public static final int clampToInt(long value)
    {
        if (value <= 2147483647L && value >= -2147483648L)
        {
            return (int)value;
        }
        return 0;
    }

    /**
     * Multiplies two 16.16 fixed-point numbers with rounding: fixedMul(131072, 32768) is 65536,
     * that is 2 times 0.5 equals 1. Results too large for an int become 0 through clampToInt.
     */
    public static final int fixedMul(int a, int b)
    {
        return clampToInt((long)a * b + 32768L >> 16);
    }

    /**
     * Estimates the vector length as max + 0.3125 * min using shifts. (100, 0) gives 100, and
     * (100, 100) gives 131 where the true length is about 141.
     */
    public static final int approxLength(int dx, int dy)
    {
        if (dx < 0)
        {
            dx = -dx;
        }
        if (dy < 0)
        {
            dy = -dy;
        }
        int min = dx;
        if (dy < dx)
        {
            min = dy;
        }
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 4);
    }

    public static final void copyVector(int[] dst, int[] src)
    {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    /**
     * Only x and y are written; slot 2 of dst keeps its old value.
     */
    public static final void subtractVec(int[] dst, int[] a, int[] b)
    {
        dst[0] = a[0] - b[0];
        dst[1] = a[1] - b[1];
    }

    public static final int vecLength(int[] v)
    {
        return approxLength(v[0], v[1]);
    }

    /**
     * Sine of a 16.16 angle in which 411776 is a full turn, returned in 16.16 fixed point. For
     * 51472, an eighth of a turn, the scan stops in segment 15, whose end point is exactly 51472,
     * and returns sineTable[16] = 46340, about 0.7071.
     */
    public static final int sine(int angle)
    {
        // Reduces the angle to one turn, folds the second half-turn onto the first with a sign
        // change, then mirrors the second quadrant onto the first, leaving a value from 0 to
        // 102944.
        int a = positiveMod(angle, 411776);
        int sign = 1;
        if (a > 205888)
        {
            a -= 205888;
            sign = -1;
        }
        if (a > 102944)
        {
            a = 205888 - a;
        }
        int prevAngle = 0;
        for (int i = 0; i < sineMax; i++)
        {
            // Segment boundaries are recomputed with integer division, so segment i spans 102944 *
            // i / 32 to 102944 * (i + 1) / 32.
            int nextAngle = 102944 * (i + 1) / sineMax;
            if (a >= prevAngle && a <= nextAngle)
            {
                return interpolate(sineTable[i], sineTable[i + 1], prevAngle, nextAngle, a) * sign;
            }
            prevAngle = nextAngle;
        }
        return 0;
    }

    /**
     * Cosine is the sine taken a quarter turn ahead.
     */
    public static final int cosine(int angle)
    {
        return sine(angle + 102944);
    }

    /**
     * Angle of (vx, vy) in the same units as sine, between -205888 and 205888, or
     * Integer.MIN_VALUE for the zero vector. It folds the vector into the first quadrant, finds
     * where vy * sin t - vx * cos t changes sign across the table segments, and maps t back into
     * the real quadrant.
     */
    public static final int angleOf(int vx, int vy)
    {
        if (vx == 0 && vy == 0)
        {
            return Integer.MIN_VALUE;
        }
        // mirror and baseAngle turn the first-quadrant result t back into the real quadrant:
        // 102944 - t for x >= 0 and y >= 0, 102944 + t for x < 0, and the negated forms when y <
        // 0.
        int mirror = -1;
        int baseAngle = 102944;
        if (vx < 0)
        {
            mirror = 1;
            vx = -vx;
        }
        if (vy < 0)
        {
            mirror = -mirror;
            baseAngle = -baseAngle;
            vy = -vy;
        }
        // fixedMul treats the components as 16.16 values, so small vectors give coarse angles.
        // Example (100, 0): every difference stays near -100 until the last segment, where it
        // reaches 0, and interpolation returns that segment's end, 102944 - 102944 = 0.
        int prev = fixedMul(vy, sineTable[0]) - fixedMul(vx, sineTable[sineMax]);
        for (int i = 0; i < sineMax; i++)
        {
            int cur = fixedMul(vy, sineTable[1 + i]) - fixedMul(vx, sineTable[sineMax - 1 - i]);
            if (prev <= 0 && cur >= 0)
            {
                return interpolate(baseAngle + mirror * 102944 * i / sineMax, baseAngle + mirror * 102944 * (i + 1) / sineMax, prev, cur, 0);
            }
            prev = cur;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Converts an angle and a speed in pixels into a per-frame step in dirX and dirY. Angle 0
     * points along +x and a quarter turn along +y, so speed 8 at angle 0 gives (8, 0).
     */
    public static final void setDirection(int angle, int speed)
    {
        dirX = fixedMul(speed, cosine(angle));
        dirY = fixedMul(speed, sine(angle));
    }

    /**
     * Returns a stream for entry index of a path list. The list in listResource is read only on
     * the first call, so later calls use the cached list whatever listResource they pass. The
     * caller closes the returned stream.
     */
    public static final DataInputStream openDataResource(String listResource, int index)
    {
        if (null == resourcePaths)
        {
            try
            {
                DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(listResource));
                resourcePaths = readStringArray(dis);
                dis.close();
            }
            catch (Exception e)
            {
                showError(e);
            }
        }
        return new DataInputStream(instance.getClass().getResourceAsStream(resourcePaths[index]));
    }

    /**
     * Arrays carry a signed short count prefix, so the round trip only works for fewer than 32768
     * entries.
     */
    public static final String[] readStringArray(DataInputStream in) throws IOException
    {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static final void writeStringArray(DataOutputStream out, String[] strings) throws IOException
    {
        out.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++)
        {
            out.writeUTF(strings[i]);
        }
    }

    public static final short[] readShortArray(DataInputStream in) throws IOException
    {
        short[] shorts = new short[in.readShort()];
        for (int i = 0; i < shorts.length; i++)
        {
            shorts[i] = in.readShort();
        }
        return shorts;
    }

    /**
     * Each row carries its own count, so rows can differ in length; readShortCube nests one level
     * deeper in the same way.
     */
    public static final short[][] readShortMatrix(DataInputStream in) throws IOException
    {
        short[][] matrix = new short[in.readShort()][];
        for (int i = 0; i < matrix.length; i++)
        {
            matrix[i] = readShortArray(in);
        }
        return matrix;
    }

    public static final short[][][] readShortCube(DataInputStream in) throws IOException
    {
        short[][][] cube = new short[in.readShort()][][];
        for (int i = 0; i < cube.length; i++)
        {
            cube[i] = readShortMatrix(in);
        }
        return cube;
    }

    public static final int[] readIntArray(DataInputStream in) throws IOException
    {
        int[] ints = new int[in.readShort()];
        for (int i = 0; i < ints.length; i++)
        {
            ints[i] = in.readInt();
        }
        return ints;
    }

    public static final void writeIntArray(DataOutputStream out, int[] ints) throws IOException
    {
        out.writeShort(ints.length);
        for (int i = 0; i < ints.length; i++)
        {
            out.writeInt(ints[i]);
        }
    }

    /**
     * Reads the sprite table: a count, then for each sprite its box and the end index of its draw
     * ops, then all draw-op shorts, then the image name list.
     */
    final void loadSpriteData(DataInputStream in) throws IOException
    {
        short count = in.readShort();
        // One extra entry keeps frameStarts[0] at 0, so every sprite s has both a start and an
        // end.
        frameStarts = new short[count + 1];
        spriteRects = new short[count * 4];
        int rectIndex = 0;
        for (int i = 1; i <= count; i++)
        {
            spriteRects[rectIndex++] = in.readShort();
            spriteRects[rectIndex++] = in.readShort();
            spriteRects[rectIndex++] = in.readShort();
            spriteRects[rectIndex++] = in.readShort();
            frameStarts[i] = in.readShort();
        }
        short total = frameStarts[frameStarts.length - 1];
        drawOps = new short[total];
        for (int i = 0; i < total; i++)
        {
            drawOps[i] = in.readShort();
        }
        // The number of image slots is fixed at 11, whatever the number of names that follow.
        imageRefs = new byte[11];
        loadedImages = new Image[11];
        imageNames = readStringArray(in);
    }

    /**
     * Counts a reference and creates the image only on the first one. A failed load is reported
     * through showError, and the count stays raised.
     */
    final void loadImage(int index)
    {
        if (imageRefs[index]++ == 0)
        {
            try
            {
                logLine("Loading image: " + imageNames[index]);
                loadedImages[index] = Image.createImage(imageNames[index]);
            }
            catch (Exception e)
            {
                showError(e);
            }
        }
    }

    /**
     * Ignores a release when the count is already 0, and drops the image when the count falls back
     * to 0.
     */
    public static final void releaseImage(int index)
    {
        if (imageRefs[index] == 0)
        {
            return;
        }
        if (--imageRefs[index] == 0)
        {
            logLine("Unloading image: " + imageNames[index]);
            loadedImages[index] = null;
        }
    }

    /**
     * Fills out with the left, top, right and bottom of the sprite drawn at (x, y); right and
     * bottom are exclusive. Flag 1 mirrors the box horizontally and flag 2 vertically: an offset
     * of -8 with width 16 becomes -(-8 + 15) = -7.
     */
    final void spriteBox(int sprite, int x, int y, int[] out, int flags)
    {
        int base = sprite * 4;
        int ox = spriteRects[base++];
        int oy = spriteRects[base++];
        short w = spriteRects[base++];
        short h = spriteRects[base];
        if (0 != (flags & 1))
        {
            ox = -(ox + w - 1);
        }
        if (0 != (flags & 2))
        {
            oy = -(oy + h - 1);
        }
        int x1 = ox + x;
        int y1 = oy + y;
        out[0] = x1;
        out[1] = y1;
        out[2] = x1 + w;
        out[3] = y1 + h;
    }

    final short spriteX(int sprite)
    {
        return spriteRects[sprite * 4 + 0];
    }

    final short spriteY(int sprite)
    {
        return spriteRects[sprite * 4 + 1];
    }

    final boolean drawSprite(Graphics g, int sprite, int x, int y)
    {
        return drawSprite(g, sprite, x, y, 0);
    }

    // Runs the sprite's draw op list; returns false while a needed image is not loaded
    final boolean drawSprite(Graphics g, int sprite, int x, int y, int flags)
    {
        // Flag bits: 1 mirrors x, 2 mirrors y, 4 hides child sprites. The call returns true early,
        // drawing nothing, when the sprite's box does not overlap the clip.
        spriteBox(sprite, x, y, spriteBounds, flags);
        clipBounds[0] = g.getClipX();
        clipBounds[1] = g.getClipY();
        clipBounds[2] = clipBounds[0] + g.getClipWidth();
        clipBounds[3] = clipBounds[1] + g.getClipHeight();
        // Overlap test on the exclusive edges of the sprite box and the clip.
        if (Math.max(spriteBounds[0], clipBounds[0]) >= Math.min(spriteBounds[2], clipBounds[2]) || Math.max(spriteBounds[1], clipBounds[1]) >= Math.min(spriteBounds[3], clipBounds[3]))
        {
            return true;
        }
        int offX = 0;
        int offY = 0;
        short pos = frameStarts[sprite];
        short end = frameStarts[sprite + 1];
        while (pos != end)
        {
            // Each op word holds the opcode in its low byte; for op 0 the high byte is the image
            // slot. Any operands follow in the next words.
            short op = drawOps[pos++];
            switch (op & 0xff)
            {
                // Draws the part of the sheet at (posX, posY) through a clip set to the sprite
                // box, then restores the previous clip. The mirroring flags do not flip the image
                // itself.
                case 0:
                {
                    Image img = loadedImages[op >> 8];
                    if (null == img)
                    {
                        return false;
                    }
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    short posX = drawOps[pos++];
                    short posY = drawOps[pos++];
                    int x1 = spriteBounds[0];
                    int y1 = spriteBounds[1];
                    g.clipRect(x1, y1, spriteBounds[2] - spriteBounds[0], spriteBounds[3] - spriteBounds[1]);
                    g.drawImage(img, x1 - posX, y1 - posY, 20);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;

                // Ops 1 and 2 toggle mirroring for the rest of this list and for any child drawn
                // afterwards; the caller's flags are unaffected.
                case 1:
                {
                    flags ^= 1;
                }
                break;

                case 2:
                {
                    flags ^= 2;
                }
                break;

                // Sets the offset used by later child, line and shape ops, negated on mirrored
                // axes.
                case 3:
                {
                    if (0 != (flags & 1))
                    {
                        offX = -drawOps[pos++];
                    }
                    else
                    {
                        offX = drawOps[pos++];
                    }
                    if (0 != (flags & 2))
                    {
                        offY = -drawOps[pos++];
                    }
                    else
                    {
                        offY = drawOps[pos++];
                    }
                }
                break;

                // Draws a child sprite at the offset with the current flags unless a blink op has
                // hidden it. A child whose image is missing makes the whole call return false.
                case 4:
                {
                    if (0 == (flags & 4))
                    {
                        if (!drawSprite(g, drawOps[pos++], x + offX, y + offY, flags))
                        {
                            return false;
                        }
                    }
                    else
                    {
                        pos++;
                    }
                }
                break;

                // Blink op: children show only while (frameTime / period) % phase equals value.
                // With value 0, period 250 and phase 2, they are visible for 250 ms out of every
                // 500.
                case 5:
                {
                    long value = drawOps[pos++];
                    long period = drawOps[pos++];
                    long phase = drawOps[pos++];
                    if (value == frameTime / period % phase)
                    {
                        flags &= ~4;
                    }
                    else
                    {
                        flags |= 4;
                    }
                }
                break;

                // The colour comes from two words: the high 16 bits first, then the low 16 bits.
                case 6:
                {
                    int high = drawOps[pos++] << 16;
                    g.setColor(high | drawOps[pos++] & 0xffff);
                }
                break;

                // Draws a line from the offset point by a signed extent, flipping each axis that
                // is mirrored.
                case 10:
                {
                    int x1 = x + offX;
                    int y1 = y + offY;
                    int x2 = x + offX;
                    if (0 == (flags & 1))
                    {
                        x2 += drawOps[pos++];
                    }
                    else
                    {
                        x2 -= drawOps[pos++];
                    }
                    int y2 = y + offY;
                    if (0 == (flags & 2))
                    {
                        y2 += drawOps[pos++];
                    }
                    else
                    {
                        y2 -= drawOps[pos++];
                    }
                    g.drawLine(x1, y1, x2, y2);
                }
                break;

                // Shapes of size w by h at the offset. On a mirrored axis the box is moved so that
                // it ends at the offset instead of starting there.
                case 11:
                case 12:
                case 13:
                case 14:
                {
                    short w = drawOps[pos++];
                    short h = drawOps[pos++];
                    int x1 = x + offX + (0 == (flags & 1) ? 0 : -w);
                    int y1 = y + offY + (0 == (flags & 2) ? 0 : -h);
                    switch (op & 0xff)
                    {
                        case 11:
                        {
                            g.fillRect(x1, y1, w, h);
                        }
                        break;

                        case 12:
                        {
                            g.drawRect(x1, y1, w, h);
                        }
                        break;

                        case 13:
                        {
                            g.fillArc(x1, y1, w, h, 0, 360);
                        }
                        break;

                        case 14:
                        {
                            g.drawArc(x1, y1, w, h, 0, 360);
                        }
                        break;
                    }
                }
                break;
            }
        }
        return true;
    }

    // Actions: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 star, 6 pound, 7 left soft, 8 right soft, 10..19 digits
    final int keyToAction(int keyCode)
    {
        // With menuKeyMap on, keys 2, 4, 5, 6 and 8 become up, left, fire, right and down before
        // the digit mapping is reached. Otherwise they fall through to digit actions 12, 14, 15,
        // 16 and 18.
        if (menuKeyMap)
        {
            switch (keyCode)
            {
                case Canvas.KEY_NUM2:
                    return 0;
                case Canvas.KEY_NUM4:
                    return 3;
                case Canvas.KEY_NUM5:
                    return 4;
                case Canvas.KEY_NUM6:
                    return 1;
                case Canvas.KEY_NUM8:
                    return 2;
                default:
                    break;
            }
        }
        // Negative codes are device key codes for the soft keys and the navigation pad. -10 and
        // unknown codes give -1, which callers ignore.
        switch (keyCode)
        {
            case -10:
                return -1;
            case -7:
                return 8;
            case -6:
                return 7;
            case Canvas.KEY_POUND:
                return 6;
            case Canvas.KEY_STAR:
                return 5;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // Digits map to 10 to 19 because the KEY_NUM constants are consecutive character
                // codes.
                return 10 + keyCode - Canvas.KEY_NUM0;
            case -5:
                return 4;
            case -4:
                return 1;
            case -3:
                return 3;
            case -2:
                return 2;
            case -1:
                return 0;
            default:
                logLine("Unknown key: " + keyCode);
                return -1;
        }
    }

    /**
     * Skips a short and an int header before the label array, then appends the seven extra
     * localized labels.
     */
    final void loadTexts(DataInputStream in) throws IOException
    {
        in.readShort();
        in.readInt();
        labels = readStringArray(in);
        labels = extendLabels(labels);
    }

    /**
     * Copies base and appends seven strings from the RedFaction tables for the current
     * languageIndex, placing them at base.length to base.length + 6.
     */
    public final String[] extendLabels(String[] base)
    {
        String[] extra = new String[base.length + 7];
        for (int i = 0; i < base.length; i++)
        {
            extra[i] = base[i];
        }
        extra[base.length] = RedFaction.promoTitles[RedFaction.languageIndex];
        extra[base.length + 1] = RedFaction.promoHeadlines[RedFaction.languageIndex];
        extra[base.length + 2] = RedFaction.promoNotes[RedFaction.languageIndex];
        extra[base.length + 3] = RedFaction.promoSoftKeys[RedFaction.languageIndex];
        extra[base.length + 4] = RedFaction.promoTexts[RedFaction.languageIndex];
        extra[base.length + 5] = RedFaction.upgradeTitles[RedFaction.languageIndex];
        extra[base.length + 6] = RedFaction.upgradeTexts[RedFaction.languageIndex];
        return extra;
    }

    /**
     * Loads the single font: its metrics from the stream and its glyph sheet from a numbered PNG.
     * The font height is the sheet's height.
     */
    final void loadFonts(DataInputStream in) throws IOException
    {
        for (int i = 0; i < 1; i++)
        {
            loadFontMetrics(i, in);
            fontImages[i] = Image.createImage("/Font" + i + ".png");
            fontHeights[i] = fontImages[i].getHeight();
        }
    }

    /**
     * Each glyph record is six shorts and a byte, of which only the source x, the advance and the
     * spacing are kept. Advances are stored with the spacing subtracted, the last record's spacing
     * becomes the font's spacing, and one trailing short ends the block.
     */
    final void loadFontMetrics(int index, DataInputStream in) throws IOException
    {
        short count = in.readShort();
        short[] advance = glyphAdvance[index] = new short[count];
        short[] source = glyphSource[index] = new short[count];
        short spacing = 0;
        for (int j = 0; j < count; j++)
        {
            source[j] = in.readShort();
            in.readShort();
            advance[j] = in.readShort();
            in.readShort();
            spacing = in.readShort();
            in.readShort();
            in.readByte();
            advance[j] -= spacing;
        }
        fontSpacing[index] = spacing;
        in.readShort();
    }

    final int fontHeight(int index)
    {
        return fontHeights[index];
    }

    /**
     * Sums the glyph advances and adds one spacing for the whole string; an empty string measures
     * as just the spacing.
     */
    final int stringWidth(int index, String text)
    {
        int width = 0;
        char[] chars = text.toCharArray();
        int count = chars.length;
        short[] adv = glyphAdvance[index];
        for (int i = 0; i < count; i++)
        {
            // Glyphs are looked up by the low byte of each char, so chars above 255 share entries
            // with lower ones.
            width += adv[chars[i] & 0xff];
        }
        return width + fontSpacing[index];
    }

    /**
     * Greedy word wrap. Widths accumulate per glyph, spaces included; when the width is exceeded,
     * the line breaks at the last space, or right before the current glyph if there is none. A
     * pass at the end of the text acts like a newline, so even an empty string yields one empty
     * line. Example with advance 4 and width 10: "ab cd" overflows at the space (12 > 10) and
     * emits "ab", the space is skipped, and the end pass emits "cd".
     */
    final Vector wrapText(String text, int font, int width)
    {
        short[] adv = glyphAdvance[font];
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = 0;
        int currentWidth = 0;
        int length = text.length();
        int i = 0;
        while (i <= length)
        {
            boolean wrap = false;
            char ch = '\n';
            if (i < length)
            {
                ch = text.charAt(i);
            }
            if (ch == ' ')
            {
                lastSpace = i;
            }
            if (ch == '\n')
            {
                wrap = true;
            }
            else if ((currentWidth += adv[ch & 0xff]) > width)
            {
                wrap = true;
            }
            if (wrap)
            {
                // A forced newline, or a line with no space yet, breaks at the current position.
                if (lastSpace == start || ch == '\n')
                {
                    lastSpace = i;
                }
                if (lastSpace != start)
                {
                    i = lastSpace;
                }
                // A newline or space at the break is consumed instead of starting the next line.
                if (ch == '\n' || ch == ' ')
                {
                    i++;
                }
                lines.addElement(text.substring(start, lastSpace).trim());
                start = i;
                lastSpace = i;
                currentWidth = 0;
                continue;
            }
            i++;
        }
        return lines;
    }

    /**
     * clipX, clipY, clipW and clipH are relative to the text origin, and (x, y) is where the
     * visible part starts on screen. Each visible glyph slice gets its own clip, and the sheet is
     * drawn shifted so the slice lands at x. The clip is left changed, and the caller restores it.
     */
    final void drawGlyphs(Graphics g, int font, char[] chars, int start, int length, int clipX, int clipY, int clipW, int clipH, int x, int y)
    {
        // Vertical visibility is computed once for the whole line from the font height.
        int bottom = Math.min(0 + fontHeights[font], clipY + clipH);
        int top = Math.max(0, clipY);
        int drawH;
        if ((drawH = bottom - top) <= 0)
        {
            return;
        }
        Image img = fontImages[font];
        short[] adv = glyphAdvance[font];
        short[] src = glyphSource[font];
        int spacing = fontSpacing[font];
        int cursor = 0;
        for (int i = 0; i < length; i++)
        {
            int ch = chars[start + i] & 0xff;
            short srcX = src[ch];
            short srcW = adv[ch];
            int left = Math.max(cursor, clipX);
            int right = Math.min(cursor + srcW, clipX + clipW);
            int w;
            if ((w = right - left) > 0)
            {
                int localSrcX = srcX + (left - cursor);
                g.setClip(x, y, w + spacing, drawH);
                g.drawImage(img, x - localSrcX, y - top, 20);
                x += w;
            }
            cursor += adv[ch];
        }
    }

    /**
     * Anchor bits: 1 centres and 8 right-aligns horizontally; 2 centres and 0x20 bottom-aligns
     * vertically; with none of them set the text is drawn top-left. The text box is intersected
     * with the current clip before drawing, and the clip is restored afterwards. Glyph colours are
     * those of the font image.
     */
    final void drawText(Graphics g, String text, int font, int x, int y, int anchor, int color)
    {
        int w = stringWidth(font, text);
        int h = fontHeight(font);
        if ((anchor & 1) != 0)
        {
            x -= w / 2;
        }
        if ((anchor & 8) != 0)
        {
            x -= w;
        }
        if ((anchor & 2) != 0)
        {
            y -= h / 2;
        }
        if ((anchor & 0x20) != 0)
        {
            y -= h;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipX2 = Math.max(clipX, x);
        int clipY2 = Math.max(clipY, y);
        int clipW2 = Math.min(clipX + clipW, x + w) - clipX2;
        int clipH2 = Math.min(clipY + clipH, y + h) - clipY2;
        drawGlyphs(g, font, text.toCharArray(), 0, text.length(), clipX2 - x, clipY2 - y, clipW2, clipH2, clipX2, clipY2);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Stacks the lines one font height apart. Vertical anchors apply to the block as a whole,
     * while each line keeps the horizontal anchor. For 3 lines of height 10 centred at y = 80, the
     * first line is centred at 80 - 15 + 5 = 70.
     */
    final void drawLines(Graphics g, Vector lines, int font, int x, int y, int anchor, int color)
    {
        int h = fontHeight(font);
        int totalHeight = h * lines.size();
        if ((anchor & 2) != 0)
        {
            y = y - totalHeight / 2 + h / 2;
        }
        if ((anchor & 0x20) != 0)
        {
            y = y - totalHeight + h;
        }
        for (int i = 0; i < lines.size(); i++)
        {
            drawText(g, (String)lines.elementAt(i), font, x, y + i * h, anchor, color);
        }
    }

    /**
     * Replaces the first occurrence of each of %1 to %count with the matching item's text, working
     * from the highest number down. A null item becomes "null", and a null array returns the text
     * unchanged.
     */
    final String formatString(String text, Object[] items, int count)
    {
        String result = new String(text);
        if (null == items)
        {
            return result;
        }
        for (int i = count - 1; i >= 0; i--)
        {
            String token = "%" + (i + 1);
            int index;
            if ((index = result.indexOf(token)) >= 0)
            {
                String suffix = result.substring(index + token.length());
                String replacement = null == items[i] ? "null" : items[i].toString();
                result = result.substring(0, index) + replacement + suffix;
            }
        }
        return result;
    }

    /**
     * Uses the shared formatArgs, so the argument stays referenced until the next call.
     */
    final String formatOne(String text, Object v0)
    {
        formatArgs[0] = v0;
        return formatString(text, formatArgs, 1);
    }

    final void loadClips(DataInputStream in) throws IOException
    {
        clipFrames = readShortCube(in);
        logLine(clipFrames.length + " clips loaded");
    }

    /**
     * Creates a fresh MIDI player in slot 0. Errors are only printed, and the slot then keeps its
     * previous value.
     */
    final void loadMusic()
    {
        try
        {
            players[0] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Main.mid"), "audio/midi");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The stream gives the slot count, then for each sound a size-prefixed data block, a name, an
     * int and the one-shot flag. The blocks and names are read only to skip them; slots 0 and 1
     * are filled from MIDI resources instead. With fewer than two slots, the second assignment
     * throws and the exception is caught and printed.
     */
    final void loadSounds(DataInputStream in) throws IOException
    {
        short count = in.readShort();
        System.out.println("soundNum = " + count);
        players = new Player[count];
        oneShot = new boolean[count];
        try
        {
            players[0] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Main.mid"), "audio/midi");
            players[1] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Hint.mid"), "audio/midi");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        for (int i = 0; i < count; i++)
        {
            int size;
            if ((size = in.readInt()) > 0)
            {
                in.readFully(new byte[size]);
            }
            in.readUTF();
            in.readInt();
            oneShot[i] = in.readBoolean();
        }
        logLine("Sounds loaded: " + count);
    }

    /**
     * Only the off case does anything: it stops and closes every player. Turning sound on starts
     * nothing here.
     */
    final void updateSound(boolean enabled)
    {
        if (!enabled)
        {
            stopSounds();
        }
    }

    /**
     * Stops and frees every player, then recreates slot 0, so afterwards only slot 0 holds a
     * player and other indices return silently. The player starts only when sound is on and not
     * muted.
     */
    final void playSound(int index)
    {
        stopSounds();
        loadMusic();
        if (!soundsMuted && soundOn)
        {
            if (null == players[index])
            {
                return;
            }
            try
            {
                players[index].realize();
                players[index].prefetch();
                players[index].start();
                System.out.println(" sound started ");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // One-shot sounds drop their reference once started.
            if (oneShot[index])
            {
                players[index] = null;
            }
        }
    }

    /**
     * Stops, closes and clears each non-null slot. A MediaException ends the loop early and leaves
     * the later slots untouched.
     */
    final void stopSounds()
    {
        System.out.println("sound stop ");
        try
        {
            for (int i = 0; i < players.length; i++)
            {
                if (null != players[i])
                {
                    players[i].stop();
                    players[i].close();
                    players[i] = null;
                }
            }
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True only while the player is in the MMAPI STARTED state (400).
     */
    final boolean isPlayerReady(int index)
    {
        if (null == players[index])
        {
            return false;
        }
        if (400 == players[index].getState())
        {
            return true;
        }
        return false;
    }

    /**
     * Fresh profile: default name from labels[3], campaign at level 0, zeroed counters, normal
     * difficulty and nothing unlocked.
     */
    final void resetState()
    {
        playerName = labels[3];
        score = 0;
        level = 0;
        stats = new int[5];
        totalStats = new int[5];
        hardMode = false;
        maxLevel = 0;
    }

    /**
     * Field order must match writeState exactly, because the record holds no field tags.
     */
    final void readState(DataInputStream in) throws IOException
    {
        playerName = in.readUTF();
        score = in.readInt();
        level = in.readInt();
        stats = readIntArray(in);
        totalStats = readIntArray(in);
        hardMode = in.readBoolean();
        maxLevel = in.readInt();
    }

    final void writeState(DataOutputStream out) throws IOException
    {
        out.writeUTF(playerName);
        out.writeInt(score);
        out.writeInt(level);
        writeIntArray(out, stats);
        writeIntArray(out, totalStats);
        out.writeBoolean(hardMode);
        out.writeInt(maxLevel);
    }

    /**
     * Writes stats without a count; readStats relies on stats already having the same length, 5.
     */
    final void writeStats(DataOutputStream out) throws IOException
    {
        for (int i = 0; i < stats.length; i++)
        {
            out.writeInt(stats[i]);
        }
    }

    final void readStats(DataInputStream in) throws IOException
    {
        for (int i = 0; i < stats.length; i++)
        {
            stats[i] = in.readInt();
        }
    }

    final boolean handleKeyModeA(int[] items, int key)
    {
        return false;
    }

    final boolean handleKeyModeB(int[] items, int key)
    {
        return false;
    }

    final boolean handleKeyModeC(int[] items, int key)
    {
        return false;
    }

    /**
     * Trigger value 100 ends the level: resetToTitle drops the checkpoint and queues screen 7, the
     * results. Other values go to the per-level handler chosen by levelIndex.
     */
    final boolean handleEvent(int[] items, int key)
    {
        if (key == 100)
        {
            resetToTitle();
            return true;
        }
        switch (levelIndex)
        {
            case 0:
                return handleKeyModeA(items, key);
            case 1:
                return handleKeyModeB(items, key);
            case 2:
                return handleKeyModeC(items, key);
            default:
                return false;
        }
    }

    final void clearProgress()
    {
        resetState();
    }

    /**
     * Record body after the version byte: the profile first, then the high-score table.
     */
    final void readSaveData(DataInputStream in) throws IOException
    {
        readState(in);
        readScores(in);
    }

    final void writeSaveData(DataOutputStream out) throws IOException
    {
        writeState(out);
        writeScores(out);
    }

    /**
     * Images for the intro screen; unloadEffects releases the same two slots.
     */
    final void loadEffects()
    {
        loadImage(6);
        loadImage(1);
    }

    final void unloadEffects()
    {
        releaseImage(6);
        releaseImage(1);
    }

    /**
     * introTimer advances by the fixed frame step passed from run, not by wall-clock time.
     */
    final void advanceIntro(int delta)
    {
        introTimer += delta;
    }

    /**
     * Shows one stage per 3000 ms of introTimer: two sprites in turn, then the splash image, then
     * it moves on to the main menu (screen 3).
     */
    final void drawIntro(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        switch (introTimer / 3000)
        {
            case 0:
            {
                drawSprite(g, 201, 64, 80);
            }
            break;

            case 1:
            {
                drawSprite(g, 200, 64, 80);
            }
            break;

            case 2:
            {
                g.drawImage(splashImage, 64, 80, 3);
            }
            break;

            default:
            {
                setScreen(3);
            }
            break;
        }
    }

    /**
     * Any key skips ahead one stage; action 9 also asks to quit.
     */
    final void onIntroKey(int action)
    {
        if (9 == action)
        {
            quitGame();
        }
        introTimer += 3000;
    }

    /**
     * Reads the GameUrl property used by main menu item 39, then opens the main menu.
     */
    final void loadAppUrl()
    {
        midlet.getAppProperty("GameLinkEnabled");
        gameUrl = midlet.getAppProperty("GameUrl");
        openMenu(mainMenu);
    }

    final void dismissMenu()
    {
        openMenu((int[])null);
    }

    /**
     * Restarts the music when slot 0 is not playing; called every frame on the menu screens.
     */
    final void ensureSound(int delta)
    {
        if (!isPlayerReady(0))
        {
            playSound(0);
        }
    }

    /**
     * Draws one of two frame sprites centred on the screen, then the title centred at y = 37.
     */
    final void drawHeader(Graphics g, String text, boolean compact, boolean flagged)
    {
        if (compact)
        {
            drawSprite(g, 149, 64, 80);
        }
        else
        {
            drawSprite(g, 147, 64, 80);
        }
        if (null != text)
        {
            if (flagged)
            {
                g.setColor(0);
                g.fillRect(13, -18, 102, 11);
                g.setColor(16618252);
                g.drawRect(13, 32, 101, 10);
            }
            drawText(g, text, 0, 64, 37, 3, 16618252);
        }
    }

    /**
     * The right soft key shows a back label only when the current menu is not the main menu.
     */
    final void drawMainMenu(Graphics g)
    {
        drawHeader(g, null, false, false);
        drawMenuItems(g, 18, 23, 93, 128);
        drawSoftKeys(g, labels[16], mainMenu == homeMenu ? null : labels[11]);
    }

    /**
     * Item ids from menuNavigate choose what happens: 19 opens the quit confirmation (dialog 54),
     * 21 settings, 30 and 31 text screens, 32 the level menu, 37 high scores, 122 and 123 screens
     * 16 and 15, and 124 the ad carousel or ad screen. 23 returns to mainMenu from a submenu.
     */
    final void onMenuAction(int action)
    {
        switch (menuNavigate(action))
        {
            case 19:
            {
                titleText = labels[19];
                dialogKind = 54;
                leftAction = 9;
                rightAction = 10;
                setScreen(9);
            }
            break;

            case 21:
            {
                setScreen(6);
            }
            break;

            case 23:
            {
                if (homeMenu != mainMenu)
                {
                    openMenu(mainMenu);
                }
            }
            break;

            case 30:
            {
                titleText = labels[30];
                bodyText = labels[50];
                setScreen(4);
            }
            break;

            case 31:
            {
                // Falls back to "1.0" when the application descriptor gives no MIDlet-Version.
                String version = midlet.getAppProperty("MIDlet-Version");
                if (null == version)
                {
                    version = "1.0";
                }
                titleText = labels[31];
                bodyText = formatOne(labels[51], version);
                setScreen(4);
            }
            break;

            case 32:
            {
                setScreen(11);
            }
            break;

            case 37:
            {
                setScreen(10);
            }
            break;

            case 39:
            {
                if (gameUrl != null)
                {
                    try
                    {
                        midlet.platformRequest(gameUrl);
                    }
                    catch (ConnectionNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    System.out.println("GameUrl is null");
                }
            }
            break;

            case 122:
            {
                setScreen(16);
            }
            break;

            case 123:
            {
                setScreen(15);
            }
            break;

            case 124:
            {
                // When the RedFaction.gmgEnabled switch is on, the image carousel opens; otherwise
                // the full-screen ad text in paint takes over.
                if (RedFaction.gmgEnabled)
                {
                    showGmgAds();
                }
                else
                {
                    adActive = true;
                }
            }
            break;
        }
    }

    final void openMenu(int[] items)
    {
        setMenu(items, items);
    }

    /**
     * Sets the items and the root menu and resets the cursor and scroll; null items hide the menu.
     */
    final void setMenu(int[] items, int[] home)
    {
        homeMenu = home;
        menuItems = items;
        menuCursor = 0;
        menuScroll = 0;
    }

    /**
     * Centres the items vertically in the h-pixel area at 14 pixels per row and highlights the
     * cursor row with a box sized to its label. Item 124 shows a language-specific logo image when
     * gmgEnabled is set.
     */
    final void drawMenuItems(Graphics g, int x, int y, int w, int h)
    {
        if (null == menuItems)
        {
            return;
        }
        int totalHeight = menuItems.length * 14;
        for (int i = 0; i < menuItems.length; i++)
        {
            int baseX = x;
            int baseY = y + (h - totalHeight) / 2 + i * 14;
            if (menuCursor == i)
            {
                int boxW = stringWidth(0, labels[menuItems[i]]) + 4;
                g.setColor(0);
                g.fillRect(baseX + w / 2 - boxW / 2, baseY + 0, boxW, 14);
                g.setColor(16618252);
                g.drawRect(baseX + w / 2 - boxW / 2, baseY + 0, boxW - 1, 13);
            }
            if (menuItems[i] == 124 && RedFaction.gmgEnabled)
            {
                drawGmgLogo(g, RedFaction.languageIndex, baseX, baseY);
            }
            else
            {
                drawCenteredText(g, labels[menuItems[i]], baseX, baseY, w, 14, menuCursor == i ? 6932848 : 6921417);
            }
        }
    }

    /**
     * Loads the image from resources on every call.
     */
    public final void drawGmgLogo(Graphics g, int lang, int x, int y)
    {
        try
        {
            g.drawImage(Image.createImage("/gmg_" + lang + ".png"), x + 3, y, 0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    final void drawCenteredText(Graphics g, String text, int x, int y, int w, int h, int color)
    {
        drawText(g, text, 0, x + w / 2, y + h / 2, 3, 16777215);
    }

    /**
     * Soft key labels sit in the bottom corners, drawn 2 pixels lower through a temporary
     * translation.
     */
    final void drawSoftKeys(Graphics g, String left, String right)
    {
        g.translate(0, 2);
        if (null != left)
        {
            drawText(g, left, 0, 1, 149, 20, 16777215);
        }
        if (null != right)
        {
            drawText(g, right, 0, 127, 149, 24, 16777215);
        }
        g.translate(0, -2);
    }

    /**
     * Returns the chosen item id on fire or left soft, 19 for action 9 on the main menu, 23 (back)
     * for right soft or action 9 elsewhere, and -1 after up or down. Up and down move the cursor
     * with wrap-around: with 9 items and the cursor at 0, pressing up leaves it at 8.
     */
    final int menuNavigate(int action)
    {
        if (null == menuItems)
        {
            return -1;
        }
        if (action == 2)
        {
            menuCursor++;
        }
        else if (action == 0)
        {
            menuCursor--;
        }
        else
        {
            if (action == 4 || action == 7)
            {
                return menuItems[menuCursor];
            }
            if (homeMenu == mainMenu && action == 9)
            {
                return 19;
            }
            if (action == 8 || action == 9)
            {
                return 23;
            }
        }
        // Also runs for unhandled actions, where it only keeps the cursor in range.
        menuCursor = positiveMod(menuCursor, menuItems.length);
        return -1;
    }

    /**
     * Returns a new array without any element equal to value, keeping the order and leaving the
     * input untouched.
     */
    final int[] withoutValue(int[] array, int value)
    {
        int count = 0;
        for (int i = 0; i < array.length; i++)
        {
            if (value != array[i])
            {
                count++;
            }
        }
        int[] result = new int[count];
        int dst = 0;
        for (int i = 0; i < array.length; i++)
        {
            if (value != array[i])
            {
                result[dst++] = array[i];
            }
        }
        return result;
    }

    /**
     * Wraps bodyText to 115 pixels, with 86 pixels of room for lines.
     */
    final void showMenuText()
    {
        setTextLines(bodyText, 0, 115, 86);
    }

    final void clearMenuText()
    {
        textLines = null;
        bodyText = null;
    }

    /**
     * Scroll arrows appear only when lines exist above or below the window, and not while a level
     * is still loading.
     */
    final void drawTextList(Graphics g)
    {
        drawLinesScroll(g, 0, 8, 43, 16777215);
        if (loadingActive && loadPercent < 100)
        {
            return;
        }
        if (scrollTop > 0)
        {
            drawSprite(g, 145, 64, 135);
        }
        if (scrollEnd < lineCount)
        {
            drawSprite(g, 146, 64, 142);
        }
    }

    final void drawMessageScreen(Graphics g)
    {
        drawHeader(g, titleText, false, false);
        drawTextList(g);
        drawSoftKeys(g, null, labels[11]);
    }

    final void drawConnect(Graphics g)
    {
        try
        {
            g.drawImage(Image.createImage("/connect.png"), 0, 0, 0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Up and down scroll first; only when scrolling is not possible do right soft and action 9
     * return to the main menu.
     */
    final void onMessageKey(int action)
    {
        if (scrollLines(action, false))
        {
            return;
        }
        if (action == 8 || action == 9)
        {
            setScreen(3);
        }
    }

    /**
     * The window height is h divided by the font height, so 86 pixels with a 10-pixel font shows 8
     * lines.
     */
    final void setTextLines(String text, int font, int width, int h)
    {
        textLines = wrapText(text, font, width);
        lineCount = textLines.size();
        scrollTop = 0;
        scrollEnd = Math.min(lineCount, scrollTop + h / fontHeight(font));
    }

    final void drawLinesScroll(Graphics g, int font, int x, int y, int color)
    {
        int h = fontHeight(font);
        for (int i = scrollTop; i < scrollEnd; i++)
        {
            drawText(g, (String)textLines.elementAt(i), font, x, y + (i - scrollTop) * h, 20, color);
        }
    }

    /**
     * Moves the window one line and returns true, or returns false at either end so the caller can
     * treat the key as something else. Without continuous, the cursor first jumps to the window
     * edge: with 10 lines and 0 to 4 showing, down sets it to 4, steps it to 5 and shifts the
     * window to show 1 to 5.
     */
    final boolean scrollLines(int action, boolean continuous)
    {
        if (action == 2)
        {
            if (!continuous)
            {
                lineCursor = scrollEnd - 1;
            }
            if (lineCursor < lineCount - 1)
            {
                lineCursor++;
                if (lineCursor >= scrollEnd)
                {
                    scrollTop++;
                    scrollEnd++;
                }
                return true;
            }
        }
        else if (action == 0)
        {
            if (!continuous)
            {
                lineCursor = scrollTop;
            }
            if (lineCursor > 0)
            {
                lineCursor--;
                if (lineCursor < scrollTop)
                {
                    scrollTop--;
                    scrollEnd--;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a new edit log; startNewGame calls it right before replaying a snapshot, so the
     * replayed edits are logged once.
     */
    final void resetRecording()
    {
        recordBuffer.reset();
    }

    /**
     * Writes the logged edits followed by the end marker 15 that applyRecording stops at.
     */
    final void writeRecording(DataOutputStream out) throws IOException
    {
        logLine("Terrain Stream size: " + recordBuffer.size());
        out.write(recordBuffer.toByteArray());
        out.writeByte(15);
    }

    // Replays recorded map edits until the end marker 15
    final void applyRecording(DataInputStream in) throws IOException
    {
        // Op 0 is a collision-grid cell given as an index and a value, op 1 is a wall-grid cell,
        // and op 2 replaces one value across the whole collision grid. With recording on, each
        // replayed edit is logged again.
        while (true)
        {
            switch (in.readByte())
            {
                case 0:
                {
                    short index = in.readShort();
                    setTile(index % levelW, index / levelW, in.readByte());
                    continue;
                }
                case 1:
                {
                    short index = in.readShort();
                    setWall(index % mapCols, index / mapCols, in.readByte());
                    continue;
                }
                case 2:
                    fillTiles(in.readByte(), in.readByte());
                    continue;
                case 15:
                    return;
                // An unknown op byte is skipped on its own, without reading any operands.
                default:
                    continue;
            }
        }
    }

    /**
     * Reads the wall grid, pre-renders every distinct tile id into its own image group by group,
     * then reads the collision grid. start and end bound the load percentages reported along the
     * way.
     */
    final void loadLevel(DataInputStream in, int[] required, int start, int end) throws IOException
    {
        in.readShort();
        mapX = in.readShort();
        mapY = in.readShort();
        tileW = in.readShort();
        tileH = in.readShort();
        mapCols = in.readShort();
        mapRows = in.readShort();
        // The stored origin is a tile centre; subtracting half a tile gives its top-left.
        mapX -= tileW >> 1;
        mapY -= tileH >> 1;
        // Skips a block whose length is given in one unsigned byte.
        in.skip(in.readUnsignedByte());
        tiles = new byte[mapCols * mapRows];
        in.readFully(tiles);
        tileImages = new Image[120];
        for (int group = 0; group < required.length; group++)
        {
            // Only the current group's image is loaded during its pass. Tiles that need another
            // group make drawSprite return false and are retried in a later pass.
            loadImage(required[group]);
            Thread.yield();
            Image tileImage = null;
            int progressMark = 1;
            for (int t = 0; t < tiles.length; t++)
            {
                // Reports progress at each quarter of the tile array. With a range of 10 to 50,
                // two groups and 400 tiles, the first report at t = 99 gives 10 + 40 * 99 / 800 =
                // 14.
                if (tiles.length / 4 * progressMark == t + 1)
                {
                    setLoadPercent(start + (end - start) * (group * tiles.length + t) / (required.length * tiles.length));
                    progressMark++;
                }
                byte raw;
                if ((raw = tiles[t]) != -1)
                {
                    int id = raw & 0xff;
                    if (null == tileImages[id])
                    {
                        if (tileImage == null)
                        {
                            tileImage = Image.createImage(tileW, tileH);
                        }
                        // Draws with the sprite box's top-left at the image origin.
                        if (drawSprite(tileImage.getGraphics(), id, -spriteX(id), -spriteY(id), 0))
                        {
                            // A successful render keeps the image for this id; after a failed one,
                            // the same image is reused for the next id.
                            tileImages[id] = tileImage;
                            tileImage = null;
                        }
                    }
                }
            }
            releaseImage(required[group]);
        }
        levelW = in.readShort();
        levelH = in.readShort();
        sightStepX = in.readInt();
        sightStepY = in.readInt();
        byte hasFloor;
        // The collision grid is read only when the flag byte is positive and both sizes are
        // positive.
        if ((hasFloor = in.readByte()) > 0)
        {
            in.readByte();
            if (levelW > 0 && levelH > 0)
            {
                levelData = new byte[levelW * levelH];
                in.readFully(levelData);
            }
        }
    }

    final void unloadLevel()
    {
        tileImages = null;
        tiles = null;
        levelData = null;
    }

    /**
     * Draws only the tiles under the clip, which is in world coordinates during renderWorld; one
     * extra row and column cover partly visible tiles.
     */
    final void drawLevel(Graphics g)
    {
        int startX = Math.max(0, (g.getClipX() - mapX) / tileW);
        int startY = Math.max(0, (g.getClipY() - mapY) / tileH);
        int endX = Math.min(mapCols, startX + (g.getClipWidth() + (tileW - 1)) / tileW + 1);
        int endY = Math.min(mapRows, startY + (g.getClipHeight() + (tileH - 1)) / tileH + 1);
        for (int y = startY; y < endY; y++)
        {
            int index = y * mapCols + startX;
            int posX = mapX + tileW * startX;
            int posY = mapY + tileH * y;
            for (int x = startX; x < endX; x++)
            {
                // Cells without a cached image throw here and are skipped. This includes the -1
                // empty marker, whose index 255 lies past the 120-entry array.
                try
                {
                    g.drawImage(tileImages[tiles[index] & 0xff], posX, posY, 20);
                }
                catch (Exception e)
                {
                }
                index++;
                posX += tileW;
            }
        }
    }

    /**
     * Looks up a collision cell from pixel coordinates without the wall grid's origin; anything
     * outside the grid reads as 1, a solid value.
     */
    final int tileAt(int x, int y)
    {
        int col = x / tileW;
        int row = y / tileH;
        if (col >= 0 && row >= 0 && col < levelW && row < levelH)
        {
            return levelData[row * levelW + col];
        }
        return 1;
    }

    /**
     * Out-of-range cells are ignored without logging. In-range edits are logged as op 0 with a
     * short index, so the grid must stay under 32768 cells.
     */
    final void setTile(int col, int row, int value)
    {
        if (col >= 0 && row >= 0 && col < levelW && row < levelH)
        {
            short index = (short)(row * levelW + col);
            try
            {
                if (recording)
                {
                    recordStream.writeByte(0);
                    recordStream.writeShort(index);
                    recordStream.writeByte((byte)value);
                }
            }
            catch (IOException e)
            {
                showError(e);
            }
            levelData[index] = (byte)value;
        }
    }

    /**
     * Writes the wall grid with no bounds check and logs op 1.
     */
    final void setWall(int col, int row, int value)
    {
        short index = (short)(row * mapCols + col);
        try
        {
            if (recording)
            {
                recordStream.writeByte(1);
                recordStream.writeShort(index);
                recordStream.writeByte((byte)value);
            }
        }
        catch (IOException e)
        {
            showError(e);
        }
        tiles[index] = (byte)value;
    }

    /**
     * Replaces every collision cell equal to from with to, logged as op 2. handleTile uses it with
     * to = 0 so that each trigger fires only once.
     */
    final void fillTiles(int from, int to)
    {
        try
        {
            if (recording)
            {
                recordStream.writeByte(2);
                recordStream.writeByte((byte)from);
                recordStream.writeByte((byte)to);
            }
        }
        catch (IOException e)
        {
            showError(e);
        }
        for (int i = 0; i < levelData.length; i++)
        {
            if (from == levelData[i])
            {
                levelData[i] = (byte)to;
            }
        }
    }

    /**
     * Only collision values 1 and 2 block movement and sight.
     */
    final boolean isSolid(int tile)
    {
        if (tile != 1 && tile != 2)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the segment is blocked, not when it is clear. It samples total + 1 evenly
     * spaced points, where total is the larger of dx / sightStepX and dy / sightStepY; when both
     * are 0, only the two ends are tested.
     */
    final boolean lineOfSight(int[] from, int[] to)
    {
        int dx = Math.abs(to[0] - from[0]);
        int dy = Math.abs(to[1] - from[1]);
        int total = Math.max(dx / sightStepX, dy / sightStepY);
        if (0 == total)
        {
            if (!isSolid(tileAt(from[0], from[1])) && !isSolid(tileAt(to[0], to[1])))
            {
                return false;
            }
            return true;
        }
        for (int i = 0; i <= total; i++)
        {
            if (isSolid(tileAt(interpolate(from[0], to[0], 0, total, i), interpolate(from[1], to[1], 0, total, i))))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Snapshot order: player position, gold, last stepped value, target, weapon, ammo, then the
     * health and flags of each object. readObjects must read in the same order.
     */
    final void writeObjects(DataOutputStream out) throws IOException
    {
        out.writeInt(player[0]);
        out.writeInt(player[1]);
        out.writeInt(gold);
        out.writeInt(lastDir);
        out.writeInt(targetIndex);
        out.writeInt(weaponIndex);
        for (int i = 0; i < ammo.length; i++)
        {
            out.writeInt(ammo[i]);
        }
        for (int i = 0; i < objects.length; i++)
        {
            out.writeInt(objects[i][12]);
            out.writeInt(objects[i][5]);
        }
    }

    final void readObjects(DataInputStream in) throws IOException
    {
        player[0] = in.readInt();
        player[1] = in.readInt();
        gold = in.readInt();
        lastDir = in.readInt();
        targetIndex = in.readInt();
        weaponIndex = in.readInt();
        for (int i = 0; i < ammo.length; i++)
        {
            ammo[i] = in.readInt();
        }
        for (int i = 0; i < objects.length; i++)
        {
            objects[i][12] = in.readInt();
            objects[i][5] = in.readInt();
        }
    }

    /**
     * Reads the objects (player first) and the routes, then runs type setup and collects the
     * pickup indices.
     */
    final void loadObjects(DataInputStream in) throws IOException
    {
        objects = new int[in.readUnsignedByte()][17];
        drawOrder = new int[objects.length];
        player = objects[0];
        int enemies = 0;
        for (int i = 0; i < objects.length; i++)
        {
            int[] obj = objects[i];
            // Per object: type byte, position, group tag and one byte kept in slot 7.
            obj[4] = in.readUnsignedByte();
            obj[0] = in.readShort();
            obj[1] = in.readShort();
            obj[11] = in.readShort();
            obj[7] = in.readByte();
            obj[10] = i;
            obj[12] = maxHealth[obj[4]];
            obj[13] = -1;
            drawOrder[i] = i;
            // Types 1, 6 and 7 are targetable and can be hit; types 2 to 5 are pickups.
            if (1 == obj[4] || 6 == obj[4] || 7 == obj[4])
            {
                obj[5] |= 8;
            }
            if (2 == obj[4] || 3 == obj[4] || 4 == obj[4] || 5 == obj[4])
            {
                obj[5] |= 4;
            }
            if (isEnemy(obj))
            {
                enemies++;
            }
            // Objects with a group tag stay inactive until the player steps on a matching tag
            // value and handleTile activates the group.
            if (0 != obj[11])
            {
                setActive(obj, false);
            }
        }
        logLine("Objects loaded: " + objects.length);
        routes = new int[in.readShort()][][];
        for (int i = 0; i < routes.length; i++)
        {
            routes[i] = readRoute(in);
        }
        logLine("Routes loaded: " + routes.length);
        for (int i = 0; i < objects.length; i++)
        {
            initByType(objects[i]);
        }
        enemyIndices = new int[enemies];
        int index = 0;
        for (int i = 0; i < objects.length; i++)
        {
            if (isEnemy(objects[i]))
            {
                enemyIndices[index++] = i;
            }
        }
    }

    final void unloadObjects()
    {
        routes = null;
        player = null;
        objects = null;
        drawOrder = null;
        enemyIndices = null;
    }

    /**
     * Aims the camera at the mean of the player and every active targetable object within 100
     * pixels on both axes, capped at 50 pixels from the player per axis. Far objects get flag
     * 0x20, and a target that leaves the range is dropped. Then every object is updated. A player
     * at (0, 0) and a drone at (80, 40) give a target of (40, 20).
     */
    final void updateEnemies(int delta)
    {
        int count = 0;
        int tx = 0;
        int ty = 0;
        for (int i = 0; i < objects.length; i++)
        {
            if (0 == (objects[i][5] & 3) && 0 != (objects[i][5] & 8))
            {
                int adx = Math.abs(objects[i][0] - player[0]);
                int ady = Math.abs(objects[i][1] - player[1]);
                if (adx <= 100 && ady <= 100)
                {
                    count++;
                    tx += objects[i][0];
                    ty += objects[i][1];
                    objects[i][5] &= ~0x20;
                }
                else
                {
                    if (i == targetIndex)
                    {
                        targetIndex = -1;
                    }
                    objects[i][5] |= 0x20;
                }
            }
        }
        // Dividing by count + 1 counts the player in the average.
        targetX = (player[0] + tx) / (count + 1);
        targetY = (player[1] + ty) / (count + 1);
        int dx = targetX - player[0];
        int dy = targetY - player[1];
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        // dx / adx is 1 or -1, so the target is pulled to exactly 50 pixels on that axis.
        if (adx > 50)
        {
            targetX = player[0] + 50 * (dx / adx);
        }
        if (ady > 50)
        {
            targetY = player[1] + 50 * (dy / ady);
        }
        for (int i = 0; i < objects.length; i++)
        {
            updateObject(objects[i], delta);
        }
    }

    /**
     * Bubble sort by y, so lower objects are drawn over higher ones. drawOrder persists between
     * frames, so a single pass usually finds it already sorted.
     */
    final void drawObjectsSorted(Graphics g)
    {
        int count = objects.length;
        boolean swapped;
        do
        {
            swapped = false;
            for (int i = 0; i < count - 1; i++)
            {
                if (objects[drawOrder[i]][1] > objects[drawOrder[i + 1]][1])
                {
                    int tmp = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = tmp;
                    swapped = true;
                }
            }
        }
        while (swapped);
        for (int i = 0; i < count; i++)
        {
            drawObject(objects[drawOrder[i]], g);
        }
    }

    /**
     * Activates or deactivates every object whose group tag equals group.
     */
    final void setGroupActive(int group, boolean active)
    {
        for (int i = 0; i < objects.length; i++)
        {
            if (group == objects[i][11])
            {
                setActive(objects[i], active);
            }
        }
    }

    final void initByType(int[] obj)
    {
        switch (obj[4])
        {
            case 0:
            {
                initPlayer(obj);
            }
            break;

            case 1:
            {
                initDrone(obj);
            }
            break;

            case 7:
            case 8:
            {
                initTypeSeven(obj);
            }
            break;
        }
    }

    /**
     * Inactive objects are skipped. A dying object becomes inactive once its countdown reads 0 at
     * the start of an update. The countdown is then reduced by delta, clamped at 0, before the
     * per-type update runs.
     */
    final void updateObject(int[] obj, int delta)
    {
        if (0 != (obj[5] & 1))
        {
            return;
        }
        advanceAnim(obj, delta);
        if (0 != (obj[5] & 2) && 0 == obj[16])
        {
            obj[5] |= 1;
        }
        obj[16] = Math.max(0, obj[16] - delta);
        switch (obj[4])
        {
            case 0:
            {
                updatePlayer(obj, delta);
            }
            break;

            case 1:
            {
                updateDrone(obj, delta);
            }
            break;

            case 7:
            case 8:
            {
                updateType78(obj, delta);
            }
            break;
        }
    }

    final void drawObject(int[] obj, Graphics g)
    {
        if (0 != (obj[5] & 1))
        {
            return;
        }
        // A playing clip replaces the type's normal drawing.
        if (drawAnim(g, obj))
        {
            return;
        }
        switch (obj[4])
        {
            case 0:
            {
                drawPlayer(obj, g);
            }
            break;

            case 1:
            {
                drawDrone(obj, g);
            }
            break;

            case 6:
            {
                drawFlash(obj, g);
            }
            break;

            case 8:
            {
                drawDoor(obj, g);
            }
            break;

            default:
            {
                if (isEnemy(obj))
                {
                    drawEnemy(obj, g);
                }
            }
            break;
        }
    }

    /**
     * Starts the row whose id matches index, from time 0; if the type has no such id, the current
     * clip keeps running.
     */
    final void setAnimation(int[] obj, int index)
    {
        short[][] anims = typeFrames[obj[4]];
        for (int i = 0; i < anims.length; i++)
        {
            if (index == anims[i][0])
            {
                obj[13] = anims[i][1];
                obj[15] = anims[i][2];
                obj[14] = 0;
                return;
            }
        }
    }

    /**
     * Advances clip time, capped at its last ms. A finished clip ends unless the object is dying,
     * in which case it holds its last frame.
     */
    final void advanceAnim(int[] obj, int delta)
    {
        if (-1 != obj[13])
        {
            obj[14] = Math.min(obj[15] - 1, obj[14] + delta);
            if (obj[15] - 1 == obj[14] && 0 == (obj[5] & 2))
            {
                obj[13] = -1;
            }
        }
    }

    /**
     * The frame is time * frame count / duration: 250 ms into a 500 ms clip of 5 frames shows
     * frame 2. readTypes guarantees durations of at least 1.
     */
    final boolean drawAnim(Graphics g, int[] obj)
    {
        int anim = obj[13];
        if (-1 == anim)
        {
            return false;
        }
        drawFrame(g, obj, anim, obj[14] * clipFrames[anim][0].length / obj[15]);
        return true;
    }

    /**
     * The object's facing picks the clip row, with wrap-around, and the frame wraps within the
     * row; the method returns the sprite id drawn.
     */
    final int drawFrame(Graphics g, int[] obj, int anim, int frame)
    {
        short[][] animFrames = clipFrames[anim];
        short[] cells = animFrames[obj[3] % animFrames.length];
        short sprite = cells[frame % cells.length];
        drawSprite(g, sprite, obj[0], obj[1]);
        return sprite;
    }

    /**
     * Plays clip 5, flags the object as dying, sets its countdown to that clip's duration, then
     * counts the kill. Type 6 damages its neighbours and falls through to be counted like type 7;
     * type 8 is counted and damages its neighbours too.
     */
    final void killObject(int[] obj)
    {
        // obj[15] is refreshed only when the type has clip 5; otherwise the countdown takes the
        // previous clip's duration.
        setAnimation(obj, 5);
        obj[5] |= 2;
        obj[16] = obj[15];
        obj[6] = 0;
        logLine("Die: " + obj[10] + "(" + obj[4] + "): " + obj[16]);
        if (targetIndex == obj[10])
        {
            targetIndex = -1;
        }
        switch (obj[4])
        {
            case 1:
            {
                stats[1]++;
            }
            break;

            // No break here, so type 6 is also counted in stats[2], like type 7.
            case 6:
            {
                alertNearby(obj);
            }
            case 7:
            {
                stats[2]++;
            }
            return;

            case 8:
            {
                stats[2]++;
                alertNearby(obj, 50, 150);
            }
            return;
        }
    }

    /**
     * For the player, gold absorbs up to 75 percent of the damage. 30 damage with 10 gold costs
     * all the gold and 20 health; with 400 gold it costs 22 gold and 8 health. Health stops at 0;
     * survivors play clip 2 and the others die.
     */
    final void damageObject(int[] obj, int amount)
    {
        if (player == obj)
        {
            int loss = Math.min(amount * 75 / 100, gold);
            gold -= loss;
            amount -= loss;
        }
        obj[12] = Math.max(0, obj[12] - amount);
        if (obj[12] > 0)
        {
            setAnimation(obj, 2);
            return;
        }
        killObject(obj);
    }

    /**
     * Moves along the facing: 0 is +x, 1 is +y, 2 is -x, 3 is -y. A negative distance backs up.
     */
    final void moveObject(int[] obj, int distance)
    {
        switch (obj[3])
        {
            case 0:
            {
                obj[0] += distance;
            }
            break;

            case 1:
            {
                obj[1] += distance;
            }
            break;

            case 2:
            {
                obj[0] -= distance;
            }
            break;

            case 3:
            {
                obj[1] -= distance;
            }
            break;
        }
    }

    /**
     * Two probe points, 5 pixels ahead of the object and 5 pixels to either side of its path.
     */
    final void sideOffsets(int[] obj, int[] left, int[] right)
    {
        left[0] = obj[0];
        left[1] = obj[1];
        right[0] = obj[0];
        right[1] = obj[1];
        switch (obj[3])
        {
            case 0:
            case 2:
            {
                if (0 == obj[3])
                {
                    left[0] += 5;
                    right[0] += 5;
                }
                else
                {
                    left[0] -= 5;
                    right[0] -= 5;
                }
                left[1] -= 5;
                right[1] += 5;
            }
            break;

            case 1:
            case 3:
            {
                if (1 == obj[3])
                {
                    left[1] += 5;
                    right[1] += 5;
                }
                else
                {
                    left[1] -= 5;
                    right[1] -= 5;
                }
                left[0] -= 5;
                right[0] += 5;
            }
            break;
        }
    }

    /**
     * Circular search for the next object of a type after index, wrapping past the end. From -1 it
     * scans once and returns -1 if nothing matches. From a real index it returns that index when
     * no other object matches, even if the index itself does not match. With 5 objects and index
     * 3, it checks 4, 0, 1 and 2.
     */
    final int findObjectType(int type, int index)
    {
        if (0 == objects.length)
        {
            return -1;
        }
        for (int i = index + 1; i != index; i++)
        {
            if (i == objects.length)
            {
                if (-1 == index)
                {
                    return -1;
                }
                i = -1;
            }
            else if (objects[i][4] == type)
            {
                return i;
            }
        }
        return index;
    }

    /**
     * Same circular search, matching objects that have any include bit and no exclude bit.
     */
    final int findObjectFlag(int include, int exclude, int index)
    {
        if (0 == objects.length)
        {
            return -1;
        }
        for (int i = index + 1; i != index; i++)
        {
            if (i == objects.length)
            {
                if (-1 == index)
                {
                    return -1;
                }
                i = -1;
            }
            else if (0 == (objects[i][5] & exclude) && 0 != (objects[i][5] & include))
            {
                return i;
            }
        }
        return index;
    }

    /**
     * Activity is flag bit 1, where a set bit means inactive.
     */
    final void setActive(int[] obj, boolean active)
    {
        if (active)
        {
            obj[5] &= ~1;
            return;
        }
        obj[5] |= 1;
    }

    /**
     * Returns the facing along the dominant axis; ties go vertical, so (3, -3) gives 3, up.
     */
    final int directionOf(int dx, int dy)
    {
        if (Math.abs(dx) > Math.abs(dy))
        {
            if (dx >= 0)
            {
                return 0;
            }
            return 2;
        }
        if (dy >= 0)
        {
            return 1;
        }
        return 3;
    }

    /**
     * True for types 2 to 5, which loadObjects flags as pickups.
     */
    final boolean isEnemy(int[] obj)
    {
        if (2 <= obj[4] && 5 >= obj[4])
        {
            return true;
        }
        return false;
    }

    /**
     * True when a lies inside the circle whose diameter runs from b to from, widened by 50 squared
     * pixels: |a-b|^2 + |a-from|^2 - 50 <= |from-b|^2. For a step from (0,0) to (8,0), a point at
     * (4,3) gives 50 - 50 <= 64, a hit, while (4,7) gives 80 > 64, a miss.
     */
    final boolean canSee(int[] a, int[] b, int[] from)
    {
        subtractVec(deltaC, from, b);
        subtractVec(deltaA, a, b);
        subtractVec(deltaB, a, from);
        if (deltaA[0] * deltaA[0] + deltaA[1] * deltaA[1] + (deltaB[0] * deltaB[0] + deltaB[1] * deltaB[1]) - 50 > deltaC[0] * deltaC[0] + deltaC[1] * deltaC[1])
        {
            return false;
        }
        return true;
    }

    /**
     * Damages every object within radius (measured by approxLength) that is not inactive, dying or
     * a pickup, except the origin itself. A kill here can set off further blasts.
     */
    final void alertNearby(int[] origin, int radius, int amount)
    {
        for (int i = 0; i < objects.length; i++)
        {
            if (0 == (objects[i][5] & 7) && i != origin[10] && approxLength(objects[i][0] - origin[0], objects[i][1] - origin[1]) < radius)
            {
                damageObject(objects[i], amount);
            }
        }
    }

    /**
     * Route of up to 127 points, since the count byte is signed: x, y, and a byte stored in slot
     * 4.
     */
    final int[][] readRoute(DataInputStream in) throws IOException
    {
        int[][] route = new int[in.readByte()][5];
        for (int i = 0; i < route.length; i++)
        {
            route[i][0] = in.readShort();
            route[i][1] = in.readShort();
            route[i][4] = in.readUnsignedByte();
        }
        computeRouteDist(route);
        return route;
    }

    /**
     * Writes the cumulative path length into slot 3; the first point keeps 0.
     */
    final void computeRouteDist(int[][] route)
    {
        int total = 0;
        for (int i = 1; i < route.length; i++)
        {
            subtractVec(deltaTmp, route[i], route[i - 1]);
            total += vecLength(deltaTmp);
            route[i][3] = total;
        }
    }

    /**
     * Resets the player for each level; weapon 1 is preselected outside level 0. Hard mode scales
     * health by 45875 / 65536, about 0.7, so 400 becomes 279.
     */
    final void initPlayer(int[] obj)
    {
        aiState = 0;
        lastDir = -1;
        gold = 0;
        targetIndex = -1;
        weaponIndex = levelIndex == 0 ? 0 : 1;
        ammo[0] = 50;
        ammo[1] = 12;
        if (hardMode)
        {
            obj[12] = obj[12] * 45875 / 65536;
        }
    }

    /**
     * While fire is held, useAction runs every frame, and the countdown in slot 16 limits the
     * shots. Movement waits while a clip is playing.
     */
    final void updatePlayer(int[] obj, int delta)
    {
        if (0 != (obj[5] & 2))
        {
            return;
        }
        if (heldKeys[4])
        {
            useAction();
        }
        updateTarget(obj, delta);
        if (-1 != obj[13])
        {
            return;
        }
        switch (aiState)
        {
            case 0:
            case 1:
            {
                chooseDirection(obj, delta);
            }
            break;

            case 2:
            {
                endAim(obj, delta);
            }
            break;
        }
    }

    /**
     * Direction keys are checked in the order right, down, left, up, and the first held one wins.
     * The player steps 3 pixels, collects pickups, then probes the centre and both sides; any
     * solid value undoes the step. Pickups are collected before this check, so touching one still
     * works when the step is undone.
     */
    final void chooseDirection(int[] obj, int delta)
    {
        int newDir = -1;
        if (heldKeys[1])
        {
            newDir = 0;
        }
        else if (heldKeys[2])
        {
            newDir = 1;
        }
        else if (heldKeys[3])
        {
            newDir = 2;
        }
        else if (heldKeys[0])
        {
            newDir = 3;
        }
        if (-1 != newDir)
        {
            obj[3] = newDir;
            obj[6]++;
            moveObject(obj, 3);
            collectNear(obj);
            aiState = 1;
            sideOffsets(obj, scratchA, scratchB);
            int center = tileAt(obj[0], obj[1]);
            int left = tileAt(scratchA[0], scratchA[1]);
            int right = tileAt(scratchB[0], scratchB[1]);
            if (!isSolid(center) && !isSolid(left) && !isSolid(right))
            {
                // Triggers fire only when the stepped-on value changes, so standing on one does
                // not repeat it.
                if (center != lastDir)
                {
                    handleTile(obj, center);
                    lastDir = center;
                }
            }
            else
            {
                moveObject(obj, -3);
                obj[6]--;
            }
            return;
        }
        aiState = 0;
    }

    /**
     * Stays in cover with flag 0x80, which bulletHit skips, until a direction key is held.
     */
    final void endAim(int[] obj, int delta)
    {
        obj[5] |= 0x80;
        if (heldKeys[3] || heldKeys[1] || heldKeys[0] || heldKeys[2])
        {
            obj[5] &= ~0x80;
            aiState = 0;
        }
    }

    /**
     * Needs a zero countdown and ammo for the current weapon. The muzzle is offset from the player
     * according to facing. With a target, the player turns toward it and fires along angleOf;
     * otherwise it fires straight along its facing. The shot leaves cover and starts the weapon's
     * cooldown.
     */
    final void tryFire(int[] obj)
    {
        if (0 != obj[16] || ammo[weaponIndex] <= 0)
        {
            return;
        }
        copyVector(scratchA, obj);
        switch (obj[3])
        {
            case 0:
            case 2:
            {
                scratchA[1] -= 5;
            }
            break;

            case 1:
            {
                scratchA[0] -= 2;
            }
            break;

            case 3:
            {
                scratchA[0] += 2;
            }
            break;
        }
        int angle;
        if (-1 != targetIndex)
        {
            int dx = objects[targetIndex][0] - scratchA[0];
            int dy = objects[targetIndex][1] - scratchA[1];
            obj[3] = directionOf(dx, dy);
            angle = angleOf(dx, dy);
        }
        else
        {
            // Without a target, the facing times a quarter turn gives the angle: facing 1 is
            // 102944, straight down.
            angle = obj[3] * 102944;
        }
        obj[5] &= ~0x80;
        obj[16] = fireDelays[weaponIndex];
        ammo[weaponIndex]--;
        spawnBullet(weaponIndex, scratchA, angle + rangeOffset(weaponIndex), obj[10]);
        setAnimation(obj, 3);
    }

    /**
     * A blocked target is dropped, then a new one is searched for.
     */
    final void updateTarget(int[] obj, int delta)
    {
        if (-1 != targetIndex && lineOfSight(obj, objects[targetIndex]))
        {
            targetIndex = -1;
        }
        if (-1 == targetIndex)
        {
            findTarget();
        }
    }

    /**
     * aiState values other than 0, 1 and 2 draw nothing; slot 6 counts steps and selects the walk
     * frame.
     */
    final void drawPlayer(int[] obj, Graphics g)
    {
        int anim;
        switch (aiState)
        {
            case 0:
                anim = 0;
                break;
            case 1:
                anim = 1;
                break;
            case 2:
                anim = 2;
                break;
            default:
                return;
        }
        drawFrame(g, obj, anim, obj[6]);
    }

    // Reacts to the map value under the player: tags, hints and checkpoints
    final boolean handleTile(int[] obj, int tile)
    {
        // Checks in this order: the level handler, group tags 50 to 99, hints 10 to 29 and
        // checkpoints 40 to 44. Each one erases its own cells so it fires once.
        if (handleEvent(obj, tile))
        {
            return true;
        }
        if (tile >= 50 && tile <= 99)
        {
            logLine("Activating Tag: " + tile);
            setGroupActive(tile, true);
            fillTiles(tile, 0);
            return true;
        }
        if (tile >= 10 && tile <= 29)
        {
            logLine("Starting hint: " + tile);
            // Hint tiles map to labels 93 to 112. Tile 17 maps to label 100, which is shown
            // without the cancel hint and counts toward stats[3].
            int hintIndex = tile - 10 + 93;
            boolean lastHint = hintIndex == 100;
            showList(hintIndex, !lastHint);
            fillTiles(tile, 0);
            if (lastHint)
            {
                stats[3]++;
            }
            return true;
        }
        // Checkpoints save only while recording, which is off during level loading.
        if (isCheckpoint(tile) && recording)
        {
            logLine("Checkpoint: " + tile);
            fillTiles(tile, 0);
            saveGame();
            showList(90, false);
            return true;
        }
        return false;
    }

    /**
     * Touching a pickup (within 10 pixels, and not inactive, out of range or dying) applies it
     * through endAimCheck, and deactivates it only if it had an effect.
     */
    final void collectNear(int[] obj)
    {
        for (int i = 0; i < enemyIndices.length; i++)
        {
            int[] item = objects[enemyIndices[i]];
            if (0 == (item[5] & 0x23))
            {
                int dx = item[0] - obj[0];
                int dy = item[1] - obj[1];
                if (dx <= 10 && dy <= 10 && dx * dx + dy * dy < 100 && endAimCheck(item))
                {
                    item[5] |= 1;
                }
            }
        }
    }

    /**
     * In cover, fires. On a cover tile, enters cover facing coverDirection with a 400 ms countdown
     * that also delays the first shot; tiles 30 and 31 show a hint once and then turn into 6 and
     * 7. On value 35, arms the first active type 8 object and clears the 35 cells within two
     * columns. Otherwise it fires.
     */
    final void useAction()
    {
        if (0 != aiState && 1 != aiState)
        {
            tryFire(player);
            return;
        }
        if (isCoverTile(lastDir))
        {
            player[16] = 400;
            player[3] = coverDirection(lastDir);
            aiState = 2;
            if (30 == lastDir)
            {
                showList(95, true);
                fillTiles(lastDir, coverTileValue(lastDir));
            }
            else if (31 == lastDir)
            {
                showList(97, true);
                fillTiles(lastDir, coverTileValue(lastDir));
            }
            clearKeys();
            return;
        }
        if (35 == lastDir)
        {
            logLine("Mining door");
            int col = player[0] / tileW;
            int row = player[1] / tileH;
            int door = findObjectType(8, -1);
            // Steps through type 8 objects until it finds an active one; n caps the loop at the
            // object count.
            for (int n = 0; -1 != door && 0 != (objects[door][5] & 1) && n < objects.length; n++)
            {
                door = findObjectType(8, door);
            }
            if (-1 == door || 0 != (objects[door][5] & 1))
            {
                return;
            }
            // updateType78 kills an armed object when this 2000 ms countdown runs out.
            objects[door][16] = 2000;
            objects[door][5] |= 0x40;
            for (int c = col - 2; c <= col + 2; c++)
            {
                if (35 == levelData[row * levelW + c])
                {
                    setTile(c, row, 0);
                }
            }
            // Refreshes the stored value, because the cells under the player may have just
            // changed.
            lastDir = tileAt(player[0], player[1]);
            clearKeys();
            return;
        }
        tryFire(player);
    }

    static final boolean isCheckpoint(int tile)
    {
        if (tile >= 40 && tile <= 44)
        {
            return true;
        }
        return false;
    }

    static final boolean isCoverTile(int tile)
    {
        if (tile >= 4 && tile <= 7 || tile == 30 || tile == 31)
        {
            return true;
        }
        return false;
    }

    /**
     * Tiles 4 to 7 face 0 to 3; tiles 30 and 31 count as 6 and 7, which face 2 and 3.
     */
    static final int coverDirection(int tile)
    {
        return coverTileValue(tile) - 4;
    }

    static final int coverTileValue(int tile)
    {
        if (30 == tile)
        {
            return 6;
        }
        if (31 == tile)
        {
            return 7;
        }
        return tile;
    }

    /**
     * Level 0 allows only weapon 0; on other levels the call toggles between the two weapons.
     */
    final void toggleWeapon()
    {
        if (1 != weaponIndex && levelIndex != 0)
        {
            weaponIndex = 1;
            return;
        }
        weaponIndex = 0;
    }

    /**
     * Cycles through targetable objects that are not inactive, dying or out of range (exclude 35 =
     * 1 | 2 | 0x20), skipping blocked ones until it gets back to where it started. When there is
     * no target to start from, the first candidate is taken as found.
     */
    final void findTarget()
    {
        int start = targetIndex;
        do
        {
            targetIndex = findObjectFlag(8, 35, targetIndex);
        }
        while (targetIndex != -1 && targetIndex != start && start != -1 && lineOfSight(player, objects[targetIndex]));
    }

    /**
     * Hard mode multiplies type 1 health by 78643 / 65536, about 1.2.
     */
    final void initDrone(int[] obj)
    {
        if (hardMode)
        {
            obj[12] = obj[12] * 78643 / 65536;
        }
    }

    /**
     * Fires bursts at the player: shots at counter values 0, 1 and 2 with 250 ms gaps, then at 3
     * the counter resets and the object waits 1500 ms. Dying or out-of-range objects do not fire.
     */
    final void updateDrone(int[] obj, int delta)
    {
        if (0 != (obj[5] & 0x22))
        {
            return;
        }
        if (0 != obj[16])
        {
            return;
        }
        if (obj[8]++ == 3)
        {
            obj[8] = 0;
            obj[16] = 1500;
            return;
        }
        int dx = player[0] - obj[0];
        int dy = player[1] - obj[1];
        obj[3] = directionOf(dx, dy);
        obj[16] = 250;
        spawnBullet(0, obj, angleOf(dx, dy) + rangeOffset(0), obj[10]);
        setAnimation(obj, 3);
    }

    final void drawDrone(int[] obj, Graphics g)
    {
        drawFrame(g, obj, 6, 0);
    }

    /**
     * Draws the pickup sprite for the object's type.
     */
    final void drawEnemy(int[] obj, Graphics g)
    {
        drawSprite(g, enemySprites[obj[4] - 2], obj[0], obj[1]);
    }

    /**
     * Applies a pickup, or returns false when it would change nothing. Type 2 heals 100 (69 in
     * hard mode) up to the player's cap, type 3 fills gold to 400 (279 in hard mode), type 4 adds
     * 10 weapon 0 rounds up to 50, and type 5 adds 4 weapon 1 rounds up to 12.
     */
    final boolean endAimCheck(int[] obj)
    {
        switch (obj[4])
        {
            case 2:
            {
                if ((hardMode ? maxHealth[0] * 45875 / 65536 : maxHealth[0]) == player[12])
                {
                    return false;
                }
                int max = maxHealth[0];
                int heal = 100;
                if (hardMode)
                {
                    max = max * 45875 / 65536;
                    heal = 69;
                }
                player[12] = Math.min(player[12] + heal, max);
            }
            break;

            case 3:
            {
                if ((hardMode ? 279 : 400) == gold)
                {
                    return false;
                }
                int maxGold = 400;
                if (hardMode)
                {
                    maxGold = 279;
                }
                gold = maxGold;
            }
            break;

            case 4:
            {
                if (50 == ammo[0])
                {
                    return false;
                }
                ammo[0] = Math.min(ammo[0] + 10, 50);
            }
            break;

            case 5:
            {
                if (12 == ammo[1])
                {
                    return false;
                }
                ammo[1] = Math.min(ammo[1] + 4, 12);
            }
            break;
        }
        return true;
    }

    /**
     * The walls must be read before they are marked, or the saved values would be the marker tiles
     * 14 to 19.
     */
    final void initTypeSeven(int[] obj)
    {
        readWalls(obj);
        markNeighbors(obj);
        obj[5] |= 0x10;
    }

    /**
     * Counts frames for the animation. Kills an armed object once its countdown ends, and restores
     * its saved walls on the first update after death while the countdown is still at least 600.
     */
    final void updateType78(int[] obj, int delta)
    {
        obj[6]++;
        if (0 == obj[16] && 0 != (obj[5] & 0x40) && 0 == (obj[5] & 2))
        {
            killObject(obj);
        }
        if (0 != (obj[5] & 2) && 0 != (obj[5] & 0x10) && obj[16] >= 600)
        {
            obj[5] &= ~0x10;
            restoreWalls(obj);
        }
    }

    /**
     * Uses clip 14 while the countdown is 0 and clip 12 while it runs.
     */
    final void drawDoor(int[] obj, Graphics g)
    {
        if (0 == obj[16])
        {
            drawFrame(g, obj, 14, obj[6]);
            return;
        }
        drawFrame(g, obj, 12, obj[6]);
    }

    /**
     * Overwrites the 3 by 2 wall block on and above the object's row with tiles 14 to 19.
     */
    final void markNeighbors(int[] obj)
    {
        int ox = (obj[0] - mapX) / tileW;
        int oy = (obj[1] - mapY) / tileH;
        setWall(ox - 1, oy - 1, 14);
        setWall(ox, oy - 1, 15);
        setWall(ox + 1, oy - 1, 16);
        setWall(ox - 1, oy - 0, 17);
        setWall(ox, oy - 0, 18);
        setWall(ox + 1, oy - 0, 19);
    }

    // Packs the six wall tiles around the object into obj[8] and obj[9]
    final void readWalls(int[] obj)
    {
        // Cell coordinates use the wall grid's origin, and the block covers the row above and the
        // object's own row, one column to either side. Example: tiles 3, 4 and 5 on the upper row
        // pack into obj[8] = 0x030405.
        int ox = (obj[0] - mapX) / tileW;
        int oy = (obj[1] - mapY) / tileH;
        byte upLeft = tiles[(oy - 1) * mapCols + (ox - 1)];
        byte up = tiles[(oy - 1) * mapCols + ox];
        byte upRight = tiles[(oy - 1) * mapCols + (ox + 1)];
        byte left = tiles[(oy - 0) * mapCols + (ox - 1)];
        byte center = tiles[(oy - 0) * mapCols + ox];
        byte right = tiles[(oy - 0) * mapCols + (ox + 1)];
        obj[8] = ((upLeft & 0xff) << 16) + ((up & 0xff) << 8) + ((upRight & 0xff) << 0);
        obj[9] = ((left & 0xff) << 16) + ((center & 0xff) << 8) + ((right & 0xff) << 0);
    }

    /**
     * Puts the saved wall tiles back, then sets the matching six collision cells to 0 so the area
     * becomes passable. The collision cells use coordinates without the wall origin, as tileAt
     * does.
     */
    final void restoreWalls(int[] obj)
    {
        int ox = (obj[0] - mapX) / tileW;
        int oy = (obj[1] - mapY) / tileH;
        int tx = obj[0] / tileW;
        int ty = obj[1] / tileH;
        byte upLeft = (byte)(obj[8] >> 16 & 0xff);
        byte up = (byte)(obj[8] >> 8 & 0xff);
        byte upRight = (byte)(obj[8] >> 0 & 0xff);
        byte left = (byte)(obj[9] >> 16 & 0xff);
        byte center = (byte)(obj[9] >> 8 & 0xff);
        byte right = (byte)(obj[9] >> 0 & 0xff);
        setWall(ox - 1, oy - 1, upLeft);
        setWall(ox, oy - 1, up);
        setWall(ox + 1, oy - 1, upRight);
        setWall(ox - 1, oy - 0, left);
        setWall(ox, oy - 0, center);
        setWall(ox + 1, oy - 0, right);
        setTile(tx - 1, ty - 1, 0);
        setTile(tx, ty - 1, 0);
        setTile(tx + 1, ty - 1, 0);
        setTile(tx - 1, ty - 0, 0);
        setTile(tx, ty - 0, 0);
        setTile(tx + 1, ty - 0, 0);
    }

    final void drawFlash(int[] obj, Graphics g)
    {
        drawSprite(g, 160, obj[0], obj[1]);
    }

    final void alertNearby(int[] obj)
    {
        alertNearby(obj, 50, 150);
    }

    /**
     * Per type: health, then animation rows with id and clip read as ints and cut to short, and a
     * duration forced to at least 1, which keeps drawAnim from dividing by 0.
     */
    final void readTypes(DataInputStream in) throws IOException
    {
        short count = in.readShort();
        logLine("" + count + " types");
        maxHealth = new short[count];
        typeFrames = new short[count][][];
        for (int i = 0; i < count; i++)
        {
            maxHealth[i] = in.readShort();
            typeFrames[i] = new short[in.readShort()][3];
            for (int j = 0; j < typeFrames[i].length; j++)
            {
                typeFrames[i][j][0] = (short)in.readInt();
                typeFrames[i][j][1] = (short)in.readInt();
                typeFrames[i][j][2] = (short)Math.max(in.readShort(), 1);
            }
        }
    }

    /**
     * New slots are all zero, which reads as weapon 0 rather than free, so resetBullets must run
     * before the first update.
     */
    protected final void initBullets()
    {
        bullets = new int[16][];
        for (int i = 0; i < bullets.length; i++)
        {
            bullets[i] = new int[10];
        }
    }

    protected final void resetBullets()
    {
        for (int i = 0; i < bullets.length; i++)
        {
            bullets[i][6] = -1;
        }
    }

    /**
     * Takes the first free slot, or drops the shot with a log line when the pool is full. Weapon 0
     * moves 8 pixels per frame and weapon 1 moves 16.
     */
    public final void spawnBullet(int type, int[] origin, int angle, int owner)
    {
        int[] b = null;
        int slot;
        for (slot = 0; slot < bullets.length; slot++)
        {
            b = bullets[slot];
            if (-1 == b[6])
            {
                break;
            }
        }
        if (slot == bullets.length)
        {
            logLine("Bullets_Create: max number of bullets reached");
            return;
        }
        copyVector(b, origin);
        setDirection(angle, 0 == type ? 8 : 16);
        b[8] = b[0];
        b[9] = b[1];
        b[3] = dirX;
        b[4] = dirY;
        b[5] = owner;
        b[6] = type;
        b[7] = 0;
    }

    protected final void updateBullets(int delta)
    {
        for (int i = 0; i < bullets.length; i++)
        {
            int[] b = bullets[i];
            if (-1 != b[6] && stepBullet(b, delta))
            {
                b[6] = -1;
            }
        }
    }

    /**
     * Returns true when the bullet should be freed: after 3000 ms, on hitting an object (30 damage
     * for weapon 0, 120 for weapon 1), or on hitting a wall.
     */
    protected final boolean stepBullet(int[] b, int delta)
    {
        // Keeps the previous position in scratchA for the swept hit test.
        copyVector(scratchA, b);
        b[0] += b[3];
        b[1] += b[4];
        b[2] = b[2];
        b[7] += delta;
        if (b[7] >= 3000)
        {
            return true;
        }
        int hit;
        if ((hit = bulletHit(b, scratchA)) != -1)
        {
            if (hit != Integer.MAX_VALUE)
            {
                damageObject(objects[hit], 0 == b[6] ? 30 : 120);
            }
            return true;
        }
        return false;
    }

    /**
     * Each bullet is drawn as a streak from its position back along its velocity, up to 6 pixels
     * for weapon 0 and 50 for weapon 1 but never past the spawn point. It is drawn 10 pixels above
     * the position, with a four-way outline colour under a core colour.
     */
    protected final void drawBullets(Graphics g)
    {
        if (bullets == null)
        {
            return;
        }
        for (int i = 0; i < bullets.length; i++)
        {
            int[] b;
            if ((b = bullets[i])[6] != -1)
            {
                int dx = b[3];
                int dy = b[4];
                int len = approxLength(dx, dy);
                int traveled = approxLength(b[0] - b[8], b[1] - b[9]);
                int x1 = 0;
                int y1 = 0;
                int x2 = 0;
                int y2 = 0;
                int c1 = 0;
                int c2 = 0;
                switch (b[6])
                {
                    case 0:
                    {
                        c1 = 16187136;
                        c2 = 12262171;
                        x1 = b[0] + 0 - dx * Math.min(traveled, 6) / len;
                        y1 = b[1] - 10 - dy * Math.min(traveled, 6) / len;
                        x2 = b[0] + 0;
                        y2 = b[1] - 10;
                    }
                    break;

                    case 1:
                    {
                        c1 = 5832528;
                        c2 = 16187136;
                        x1 = b[0] + 0 - dx * Math.min(traveled, 50) / len;
                        y1 = b[1] - 10 - dy * Math.min(traveled, 50) / len;
                        x2 = b[0] + 0;
                        y2 = b[1] - 10;
                    }
                    break;
                }
                g.setColor(c2);
                for (int j = 0; j < dirOffsets.length; j++)
                {
                    g.drawLine(x1 + dirOffsets[j][0], y1 + dirOffsets[j][1], x2 + dirOffsets[j][0], y2 + dirOffsets[j][1]);
                }
                g.setColor(c1);
                g.drawLine(x1, y1, x2, y2);
            }
        }
    }

    // Returns the index of the object hit, Integer.MAX_VALUE for a wall, or -1
    protected final int bulletHit(int[] b, int[] tip)
    {
        for (int i = 0; i < objects.length; i++)
        {
            // Candidates are the player and targetable objects that are active, alive and not in
            // cover, never the bullet's owner. The swept test uses the previous position held in
            // scratchA.
            if (i != b[5] && 0 == (objects[i][5] & 0x83) && (0 != (objects[i][5] & 8) || i == 0) && canSee(objects[i], b, scratchA))
            {
                return i;
            }
        }
        // Only weapon 0 stops at collision value 1; weapon 1 passes through walls.
        if (b[6] == 0 && tileAt(b[0], b[1]) == 1)
        {
            return Integer.MAX_VALUE;
        }
        return -1;
    }

    /**
     * Weapon 0 spreads by -6881 to 6880 angle units, about 6 degrees either way.
     */
    protected final int rangeOffset(int weapon)
    {
        if (0 == weapon)
        {
            return nextRandom(13762) - 6881;
        }
        return 0;
    }

    /**
     * Shows titled text over the game; handleMessageKey handles its keys until it is dismissed.
     */
    final void showMessage(int titleIndex, int bodyIndex)
    {
        titleText = labels[titleIndex];
        bodyText = labels[bodyIndex];
        messageActive = true;
        showMenuText();
    }

    /**
     * Scrolls, or closes on right soft or action 9. Other keys return false and go on to the
     * gameplay key handling.
     */
    final boolean handleMessageKey(int action)
    {
        if (scrollLines(action, false))
        {
            return true;
        }
        if (action != 8 && action != 9)
        {
            return false;
        }
        titleText = null;
        bodyText = null;
        messageActive = false;
        clearMenuText();
        return true;
    }

    final void drawMessage(Graphics g)
    {
        drawHeader(g, titleText, false, false);
        drawTextList(g);
        drawSoftKeys(g, null, labels[11]);
    }

    final void drawChoices(Graphics g)
    {
        if (messageActive)
        {
            drawMessage(g);
            return;
        }
        drawMenuWindow(g, labels[61]);
        drawSoftKeys(g, labels[16], null);
        g.translate(0, -2);
    }

    /**
     * Refuses to open while controls are locked. Opening pushes the top-level in-game menu;
     * closing clears held and queued keys.
     */
    final boolean setMenuOpen(boolean open)
    {
        if (open && controlsLocked)
        {
            return false;
        }
        menuOpen = open;
        clearMenuStack();
        if (menuOpen)
        {
            pushMenu(menuOpenItems);
        }
        else
        {
            clearKeys();
        }
        return true;
    }

    /**
     * While a message is showing, the message gets the key. The return value tells handleScreenKey
     * whether the key was used.
     */
    final boolean onMainKey(int action)
    {
        if (messageActive)
        {
            return handleMessageKey(action);
        }
        // With the menu closed, left soft or action 9 opens it. With the menu open, every key
        // comes in here: right soft is swallowed and the others navigate.
        if (7 != action && 9 != action || menuOpen)
        {
            if (8 == action)
            {
                return true;
            }
            if (menuOpen)
            {
                switch (menuNavigate(action))
                {
                    case 19:
                        pushMenuWithNotice(helpMenu, labels[54]);
                        return true;
                    case 20:
                        setMenuOpen(!menuOpen);
                        return true;
                    case 22:
                        pushMenuWithNotice(aboutMenu, labels[57]);
                        return true;
                    // At the top level, back closes the menu; deeper down it returns to the
                    // previous menu.
                    case 23:
                        if (menuDepth() == 0)
                        {
                            setMenuOpen(!menuOpen);
                        }
                        else
                        {
                            popMenu();
                        }
                        return true;
                    case 30:
                        showMessage(30, 50);
                        menuCursor = 0;
                        menuScroll = 0;
                        return true;
                    case 35:
                        pushMenuWithNotice(quitMenu, labels[56]);
                        return true;
                    case 40:
                        saveData = null;
                        menuOpen = false;
                        setScreen(3);
                        return true;
                    case 41:
                        quitGame();
                        return true;
                    // Drops the checkpoint and restarts the level through pendingScreen at the
                    // next frame.
                    case 42:
                        saveData = null;
                        setMenuOpen(!menuOpen);
                        pendingScreen = 5;
                        return true;
                    case 44:
                        showMessage(44, 106 + levelIndex);
                        menuCursor = 0;
                        menuScroll = 0;
                        return true;
                    default:
                        break;
                }
            }
            return menuOpen;
        }
        return setMenuOpen(!menuOpen);
    }

    /**
     * Opens an in-game text list 124 pixels wide with 31 pixels of lines. cancellable only decides
     * whether the hint label is drawn.
     */
    final void showList(int labelIndex, boolean cancellable)
    {
        listOpen = true;
        setTextLines(labels[labelIndex], 0, 124, 31);
        listCancellable = cancellable;
    }

    final void hideList()
    {
        listOpen = false;
        clearKeys();
    }

    final boolean isListOpen(int delta)
    {
        return listOpen;
    }

    final void drawList(Graphics g)
    {
        drawSprite(g, 153, 64, 132);
        drawLinesScroll(g, 0, 2, 113, 16777215);
        if (listCancellable)
        {
            drawText(g, labels[92], 0, 0, 94, 4, 16777215);
        }
        if (scrollTop > 0)
        {
            drawSprite(g, 145, 64, 110);
        }
        if (scrollEnd < lineCount)
        {
            drawSprite(g, 146, 64, 147);
        }
        drawSoftKeys(g, labels[4], null);
    }

    /**
     * While the list is open it takes every key: up and down scroll, and fire or left soft closes
     * it.
     */
    final boolean listKey(int action)
    {
        if (listOpen)
        {
            if (scrollLines(action, false))
            {
                return true;
            }
            switch (action)
            {
                case 4:
                case 7:
                    hideList();
                    return true;
                default:
                    break;
            }
        }
        return listOpen;
    }

    /**
     * Opened when the player dies. Item 36, restart from the snapshot, is left out when there is
     * no snapshot.
     */
    final void openPausedMenu()
    {
        choiceOpen = true;
        int[] items = pausedMenu;
        if (null == saveData)
        {
            items = withoutValue(items, 36);
        }
        pushMenu(items);
    }

    final void drawPausedMenu(Graphics g)
    {
        drawMenuWindow(g, labels[62]);
        drawSoftKeys(g, labels[16], null);
    }

    /**
     * 22 returns to the main menu and 35 restarts the level without the snapshot; both drop it. 36
     * restarts while keeping it, so startNewGame restores it.
     */
    final boolean pausedKey(int action)
    {
        if (choiceOpen)
        {
            switch (menuNavigate(action))
            {
                case 22:
                    saveData = null;
                    choiceOpen = false;
                    setScreen(3);
                    return true;
                case 35:
                    saveData = null;
                    choiceOpen = false;
                    setScreen(5);
                    return true;
                case 36:
                    choiceOpen = false;
                    setScreen(5);
                    return true;
                default:
                    break;
            }
        }
        return choiceOpen;
    }

    final void clearMenuStack()
    {
        menuStack.removeAllElements();
        noticeLines = null;
        refreshMenuItems();
    }

    /**
     * Pushes a menu, optionally with a notice wrapped to the screen width, and resets the cursor.
     */
    final void pushMenuWithNotice(int[] menu, String text)
    {
        menuStack.push(menu);
        if (null != text)
        {
            noticeLines = wrapText(text, 0, 128);
        }
        else
        {
            noticeLines = null;
        }
        menuCursor = 0;
        menuScroll = 0;
        refreshMenuItems();
    }

    final void pushMenu(int[] menu)
    {
        pushMenuWithNotice(menu, (String)null);
    }

    final void popMenu()
    {
        menuStack.pop();
        noticeLines = null;
        menuCursor = 0;
        menuScroll = 0;
        refreshMenuItems();
    }

    /**
     * 0 means only the top-level menu is on the stack.
     */
    final int menuDepth()
    {
        return menuStack.size() - 1;
    }

    final boolean hasMenu(int delta)
    {
        if (null != menuItems)
        {
            return true;
        }
        return false;
    }

    final void refreshMenuItems()
    {
        if (menuStack.isEmpty())
        {
            menuItems = null;
            return;
        }
        menuItems = (int[])menuStack.peek();
    }

    final void drawMenuWindow(Graphics g, String title)
    {
        if (null == menuItems)
        {
            return;
        }
        drawSprite(g, 153, 64, 132);
        if (null != noticeLines)
        {
            drawSprite(g, 154, 64, 31);
            drawLines(g, noticeLines, 0, 64, 31, 3, 16777215);
        }
        drawMenuRows(g);
        drawText(g, title, 0, 0, 94, 4, 16777215);
    }

    /**
     * Shows a two-row window that follows the cursor. With 3 items and the cursor at 2, menuScroll
     * becomes max(0, 2 - 2 + 1) = 1, so rows 1 and 2 are shown.
     */
    final void drawMenuRows(Graphics g)
    {
        int rows = Math.min(2, menuItems.length);
        menuScroll = Math.max(menuScroll, menuCursor - rows + 1);
        menuScroll = Math.min(menuScroll, menuCursor);
        for (int i = 0; i < rows; i++)
        {
            int index = menuScroll + i;
            String label = labels[menuItems[index]];
            int y = 113 + i * 14;
            if (menuCursor == index)
            {
                int w = stringWidth(0, label) + 4;
                g.setColor(0);
                g.fillRect(64 - w / 2, y + 0, w, 14);
                g.setColor(16618252);
                g.drawRect(64 - w / 2, y + 0, w - 1, 13);
            }
            drawText(g, label, 0, 64, y + 7, 3, 16777215);
        }
        if (menuScroll > 0)
        {
            drawSprite(g, 145, 64, 110);
        }
        if (menuScroll + rows < menuItems.length)
        {
            drawSprite(g, 146, 64, 147);
        }
    }

    /**
     * Loads the chosen level or the current campaign level while screen is 0, so each repaintNow
     * draws the loading view. Recording is off during the load so that level setup edits are not
     * logged; it is turned back on with a fresh log before an existing snapshot is replayed.
     */
    final void startNewGame()
    {
        levelIndex = -1 != selectedLevel ? selectedLevel : level;
        stopSounds();
        enterLoading();
        resetBullets();
        clearMenuStack();
        setLoadPercent(0);
        levelActive = true;
        recording = false;
        stats = new int[5];
        // Image slot 3 is released during play, and unloadGame loads it again.
        releaseImage(3);
        try
        {
            setLoadPercent(10);
            DataInputStream in = openDataResource("/Levels.bin", levelIndex);
            // Level 1 pre-renders tiles from image groups 7 and 4, other levels from 7 and 2; this
            // part of the load covers 10 to 50 percent.
            loadLevel(in, 1 == levelIndex ? mainLevelItems : sideLevelItems, 10, 50);
            in.close();
            setLoadPercent(50);
            loadImage(0);
            setLoadPercent(70);
            loadImage(5);
            loadImage(8);
            loadImage(10);
            setLoadPercent(90);
            repaintNow();
            // A level's object data is stored four entries after its map data in the same list.
            DataInputStream objectsIn = openDataResource("/Levels.bin", levelIndex + 4);
            loadObjects(objectsIn);
            objectsIn.close();
            setLoadPercent(95);
        }
        catch (Exception e)
        {
            showError(e);
        }
        repaintNow();
        updateFrame(100);
        recording = true;
        resetRecording();
        if (null != saveData)
        {
            restoreGame();
        }
        // The camera starts on the player, including a restored position.
        cameraX = player[0];
        cameraY = player[1];
        // Reaching 100 clears the keys, so presses made during the load do not dismiss the loading
        // text.
        setLoadPercent(100);
    }

    /**
     * Releases the level's images and reloads slot 3 if nothing holds it.
     */
    final void unloadGame()
    {
        clearMenuStack();
        unloadObjects();
        unloadLevel();
        releaseImage(0);
        releaseImage(5);
        releaseImage(8);
        releaseImage(10);
        if (0 == imageRefs[3])
        {
            loadImage(3);
        }
    }

    /**
     * Does nothing while the loading text is up or a menu or list is open. Otherwise it checks for
     * death, updates objects and bullets, then eases the camera toward the target by at most 6
     * pixels per frame: from 30 pixels away, the step is 6.
     */
    final void updateFrame(int delta)
    {
        if (loadingActive)
        {
            return;
        }
        controlsLocked = hasMenu(delta) || isListOpen(delta);
        if (!controlsLocked)
        {
            if (playerDead())
            {
                // The death menu locks controls from the next frame on, so it is not pushed again.
                openPausedMenu();
                return;
            }
            targetX = player[0];
            targetY = player[1];
            updateEnemies(delta);
            updateBullets(delta);
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            if (dx != 0 || dy != 0)
            {
                int dist = approxLength(dx, dy);
                cameraX += dx * Math.min(dist, 6) / dist;
                cameraY += dy * Math.min(dist, 6) / dist;
            }
        }
    }

    /**
     * World drawing is translated so the camera sits at the view centre, after subtracting any
     * current translation. The HUD is drawn after the translation is reset to zero.
     */
    final void renderWorld(Graphics g)
    {
        if (loadingActive)
        {
            drawLoading(g);
            drawSoftKeys(g, labels[4], null);
            return;
        }
        if (levelActive)
        {
            g.translate(viewCenterX - cameraX - g.getTranslateX(), viewCenterY - cameraY - g.getTranslateY());
            drawLevel(g);
            drawObjectsSorted(g);
            drawBullets(g);
            drawAimHint(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            drawHud(g);
        }
        if (listOpen)
        {
            drawList(g);
        }
        if (menuOpen)
        {
            drawChoices(g);
        }
        if (choiceOpen)
        {
            drawPausedMenu(g);
        }
    }

    /**
     * Keys go to the first handler that takes them: loading text, death menu, in-game list,
     * in-game menu, then gameplay keys. Star cycles targets and pound swaps weapons; with cheats
     * on, digit 0 ends the level and digit 3 refills health.
     */
    final void handleScreenKey(int action)
    {
        if (loadingActive)
        {
            onLoadingKey(action);
            return;
        }
        if (pausedKey(action))
        {
            return;
        }
        if (listKey(action))
        {
            return;
        }
        if (onMainKey(action))
        {
            return;
        }
        switch (action)
        {
            case 5:
            {
                findTarget();
            }
            break;

            case 6:
            {
                toggleWeapon();
            }
            break;

            case 10:
            {
                if (RedFaction.cheatsEnabled)
                {
                    resetToTitle();
                }
            }
            break;

            case 13:
            {
                if (RedFaction.cheatsEnabled && null != player)
                {
                    player[12] = maxHealth[player[4]];
                }
            }
            break;
        }
    }

    /**
     * The player is dead once dying and the death clip's countdown has run out.
     */
    final boolean playerDead()
    {
        if (0 != (player[5] & 2) && 0 == player[16])
        {
            return true;
        }
        return false;
    }

    /**
     * Marks the target, and blinks a prompt over the player when standing on a cover tile or value
     * 35; the prompt shows in the first 500 ms of each second.
     */
    final void drawAimHint(Graphics g)
    {
        if (-1 != targetIndex)
        {
            drawSprite(g, 137, objects[targetIndex][0], objects[targetIndex][1]);
        }
        if ((0 == aiState || 1 == aiState) && (isCoverTile(lastDir) || 35 == lastDir) && 0L == frameTime % 1000L / 500L)
        {
            drawSprite(g, 138, player[0], player[1]);
        }
    }

    /**
     * The health bar is 39 pixels wide at maxHealth[0], and the gold bar is 39 pixels wide at 400.
     */
    final void drawHud(Graphics g)
    {
        drawSprite(g, 139, 64, 155);
        drawSprite(g, 0 == weaponIndex ? 141 : 142, 107, 157);
        g.setColor(16711680);
        g.fillRect(27, 152, 39 * player[12] / maxHealth[0], 3);
        g.setColor(255);
        g.fillRect(27, 156, 39 * gold / 400, 3);
        drawText(g, "" + ammo[weaponIndex], 0, 77, 155, 3, 16777215);
    }

    /**
     * Drops the snapshot and queues the results screen (7) for the next frame.
     */
    final void resetToTitle()
    {
        saveData = null;
        pendingScreen = 7;
    }

    /**
     * Snapshot layout: the edit log with its end marker, then object state, then stats;
     * restoreGame reads them back in that order.
     */
    final void saveGame()
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        try
        {
            writeRecording(out);
            writeObjects(out);
            writeStats(out);
            saveData = data.toByteArray();
            out.close();
            data.close();
        }
        catch (IOException e)
        {
            showError(e);
        }
    }

    /**
     * Replays the edit log into the freshly loaded level before restoring object state and stats.
     */
    final void restoreGame()
    {
        ByteArrayInputStream data = new ByteArrayInputStream(saveData);
        DataInputStream in = new DataInputStream(data);
        try
        {
            applyRecording(in);
            readObjects(in);
            readStats(in);
            in.close();
            data.close();
        }
        catch (IOException e)
        {
            showError(e);
        }
    }

    /**
     * Sets stats[0] to 1 and scores stats[1] to stats[3] by statWeights: 4 type 1 kills, 2 other
     * kills and 1 hint give 200 + 40 + 100 = 340. The texts are label 87, the three counts and the
     * score. In the campaign, the level counts as done, the score is added and the record is
     * saved.
     */
    final void buildResults()
    {
        resultTexts = new String[5];
        stats[0] = 1;
        levelScore = statWeights[0];
        showingResults = false;
        if (hardMode)
        {
            // Hard mode scales the base by 98304 / 65536 = 1.5 before the counts are added.
            levelScore = levelScore * 98304 / 65536;
        }
        for (int i = 0; i < 5; i++)
        {
            switch (i)
            {
                case 0:
                {
                    resultTexts[i] = labels[87];
                }
                break;

                case 1:
                case 2:
                case 3:
                {
                    resultTexts[i] = "" + stats[i];
                    levelScore += stats[i] * statWeights[i];
                }
                break;

                case 4:
                {
                    resultTexts[i] = "" + levelScore;
                }
                break;
            }
            // Every slot, including stats[0], is added to the totals.
            totalStats[i] += stats[i];
        }
        if (-1 == selectedLevel)
        {
            level++;
            score += levelScore;
            maxLevel = Math.max(maxLevel, level);
            saveRecordState();
        }
    }

    final void clearResults()
    {
        resultTexts = null;
    }

    final void drawResults(Graphics g)
    {
        if (showingResults)
        {
            drawTextListScreen(g);
            return;
        }
        drawSprite(g, 148, 64, 80);
        for (int i = 0; i < 5; i++)
        {
            drawText(g, labels[81 + i], 0, 64, 18 + (i << 1) * 12, 3, 16777215);
            drawText(g, resultTexts[i], 0, 64, 18 + ((i << 1) + 1) * 12, 3, 16777215);
        }
        drawText(g, labels[80], 0, 64, 7, 3, 16777215);
        if (-1 == selectedLevel)
        {
            drawText(g, labels[86], 0, 0, 136, 20, 16777215);
            drawText(g, "" + score, 0, 128, 136, 24, 16777215);
        }
        drawSoftKeys(g, labels[17], labels[18]);
    }

    /**
     * On the summary, right soft shows dialog text 56 in the campaign, or replays a chosen level.
     * Fire or left soft moves on: in trial mode to screen 16 with progress cleared; in the
     * campaign to the next level, or after level 3 to the high score and totals; for a chosen
     * level, back to the level list. In the text view, fire takes back this level's totals, level
     * and score and replays it, while right soft returns to the summary.
     */
    final void resultsKey(int action)
    {
        if (showingResults)
        {
            if (action != 7 && action != 4 && action != 9)
            {
                if (action == 8)
                {
                    showingResults = false;
                }
                return;
            }
            for (int i = 0; i < 5; i++)
            {
                totalStats[i] -= stats[i];
            }
            // Undoes buildResults so the level can be replayed; maxLevel and the saved record keep
            // their values.
            level--;
            score -= levelScore;
            setScreen(5);
            return;
        }
        if (action != 7 && action != 4 && action != 9)
        {
            if (action == 8)
            {
                if (-1 == selectedLevel)
                {
                    titleText = null;
                    dialogKind = 56;
                    showingResults = true;
                    showDialogText();
                    return;
                }
                setScreen(5);
            }
            return;
        }
        if (RedFaction.trialMode)
        {
            setScreen(16);
            clearProgress();
            return;
        }
        if (-1 == selectedLevel)
        {
            if (level == 3)
            {
                saveHighScore(score, playerName);
                setScreen(14);
                return;
            }
            setScreen(5);
            return;
        }
        setScreen(12);
    }

    /**
     * Rebuilds the items so the sound entry shows its state and entries with nothing to act on are
     * hidden.
     */
    final void prepareSettings()
    {
        openMenu(settingsItems);
        menuItems = filterItems(menuItems);
    }

    final void closeSettings()
    {
        openMenu((int[])null);
    }

    final void drawSettings(Graphics g)
    {
        drawHeader(g, labels[21], false, false);
        drawMenuItems(g, 18, 23, 93, 128);
        drawSoftKeys(g, labels[16], labels[11]);
    }

    /**
     * 24 and 25 toggle sound; 48 and 49 ask for confirmation through dialogs 64 and 65.
     */
    final void onSettingsKey(int action)
    {
        int choice;
        switch (choice = menuNavigate(action))
        {
            case 23:
            {
                setScreen(3);
            }
            break;

            case 24:
            case 25:
            {
                soundOn = !soundOn;
                updateSound(soundOn);
                menuItems = filterItems(menuItems);
            }
            break;

            case 48:
            case 49:
            {
                titleText = labels[53];
                dialogKind = 48 == choice ? 64 : 65;
                leftAction = 9;
                rightAction = 10;
                setScreen(9);
            }
            break;
        }
    }

    /**
     * Sound entries are rewritten in place to 24 (on) or 25 (off). 48 is removed when nothing is
     * unlocked, and 49 when there are no high scores. Removal makes a copy, but the rewrite
     * changes the array passed in.
     */
    final int[] filterItems(int[] menu)
    {
        int[] result = menu;
        for (int i = 0; i < menu.length; i++)
        {
            switch (menu[i])
            {
                case 24:
                case 25:
                {
                    menu[i] = soundOn ? 24 : 25;
                }
                break;

                case 48:
                {
                    if (0 == maxLevel)
                    {
                        result = withoutValue(result, 48);
                    }
                }
                break;

                case 49:
                {
                    if (0 == highScores.length)
                    {
                        result = withoutValue(result, 49);
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Starts editing from the current name, with digits mapped to letters.
     */
    final void openNameEntry()
    {
        resetEntry();
        nameBuffer = new StringBuffer();
        nameBuffer.append(playerName);
    }

    final void closeNameEntry()
    {
        clearEntryState();
    }

    final void onTick(int delta)
    {
        tickCharTimer();
    }

    /**
     * The left soft label appears only when there is text; the right soft key shows label 11 while
     * empty and label 8 once typing begins.
     */
    final void drawNameEntry(Graphics g)
    {
        drawHeader(g, labels[43], false, false);
        drawNameField(g, 0, 64, 80, 16777215);
        drawSoftKeys(g, entryEmpty() ? null : labels[4], entryEmpty() ? labels[11] : labels[8]);
    }

    /**
     * Accepting stores the name and opens difficulty selection (13). Cancelling goes to screen 15
     * in trial mode, or to the level menu otherwise.
     */
    final void onNameKey(int action)
    {
        switch (multitapKey(action))
        {
            case 4:
            {
                playerName = new String(nameBuffer);
                setScreen(13);
            }
            break;

            case 11:
            {
                if (RedFaction.trialMode)
                {
                    setScreen(15);
                    return;
                }
                setScreen(11);
            }
            break;
        }
    }

    final void resetEntry()
    {
        pendingChar = '\0';
        maxChars = 8;
        menuKeyMap = false;
    }

    final void clearEntryState()
    {
        nameBuffer = null;
        menuKeyMap = true;
    }

    /**
     * Commits the pending letter after 1000 ms without a key press.
     */
    final void tickCharTimer()
    {
        if ((int)(frameTime - lastKeyTime) >= 1000)
        {
            commitPending();
        }
    }

    final boolean entryEmpty()
    {
        if (nameBuffer.length() == 0 && '\0' == pendingChar)
        {
            return true;
        }
        return false;
    }

    /**
     * Appends the pending letter if there is room: the first letter keeps its case and later ones
     * are lowercased. Returns false when nothing was added.
     */
    final boolean commitPending()
    {
        if (nameBuffer.length() < maxChars && '\0' != pendingChar)
        {
            if (0 == nameBuffer.length())
            {
                nameBuffer.append(pendingChar);
            }
            else
            {
                nameBuffer.append(Character.toLowerCase(pendingChar));
            }
            pendingChar = '\0';
            return true;
        }
        return false;
    }

    // Multi-tap text entry: repeated presses of one key cycle through its letters
    final int multitapKey(int action)
    {
        // Returns 4 to accept, 11 to cancel, or -1. Pressing the same key again before the timeout
        // cycles its letters, so with a three-letter set, three presses leave the third letter
        // pending. A different key commits the pending letter and starts the new one if there is
        // room. Star and pound each offer a single symbol, so they never cycle.
        switch (action)
        {
            case 4:
            case 7:
            {
                commitPending();
                if (!entryEmpty())
                {
                    return 4;
                }
            }
            break;

            case 5:
            {
                if (action == lastKey && '\0' != pendingChar && 1 < "*".length())
                {
                    int pos = "*".indexOf(pendingChar);
                    pendingChar = "*".charAt(-1 == pos ? 0 : (pos + 1) % "*".length());
                }
                else
                {
                    commitPending();
                    if (nameBuffer.length() < maxChars)
                    {
                        pendingChar = "*".charAt(0);
                    }
                }
                lastKey = action;
                lastKeyTime = frameTime;
            }
            break;

            case 6:
            {
                if (action == lastKey && '\0' != pendingChar && 1 < "#".length())
                {
                    int pos = "#".indexOf(pendingChar);
                    pendingChar = "#".charAt(-1 == pos ? 0 : (pos + 1) % "#".length());
                }
                else
                {
                    commitPending();
                    if (nameBuffer.length() < maxChars)
                    {
                        pendingChar = "#".charAt(0);
                    }
                }
                lastKey = action;
                lastKeyTime = frameTime;
            }
            break;

            case 8:
            {
                // Right soft cancels when the name is empty; otherwise it drops the pending
                // letter, or, if there is none, deletes the last committed one.
                if (entryEmpty())
                {
                    return 11;
                }
                if ('\0' != pendingChar)
                {
                    pendingChar = '\0';
                    break;
                }
                if (nameBuffer.length() > 0)
                {
                    nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    break;
                }
                if (action == 9)
                {
                    return 11;
                }
            }
            break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            {
                // Letter sets for digits 0 to 9 are labels 109 to 118.
                String letters = labels[109 + (action - 10)];
                if (action == lastKey && '\0' != pendingChar && 1 < letters.length())
                {
                    int pos = letters.indexOf(pendingChar);
                    pendingChar = letters.charAt(-1 == pos ? 0 : (pos + 1) % letters.length());
                }
                else
                {
                    commitPending();
                    if (nameBuffer.length() < maxChars)
                    {
                        pendingChar = letters.charAt(0);
                    }
                }
                lastKey = action;
                lastKeyTime = frameTime;
            }
            break;
        }
        return -1;
    }

    /**
     * Centres the committed text in the field, then draws the pending letter, or a caret sprite,
     * just after it.
     */
    final void drawNameField(Graphics g, int font, int x, int y, int color)
    {
        drawSprite(g, 151, x, y);
        String name = nameBuffer.toString();
        int w = stringWidth(font, name);
        int px = x - w / 2;
        int py = y - fontHeight(font) / 2;
        drawText(g, name, font, px, py, 20, color);
        if ('\0' == pendingChar)
        {
            drawSprite(g, 152, px + w, py);
            return;
        }
        drawText(g, String.valueOf(pendingChar), font, px + w, py, 20, color);
    }

    final void showDialogText()
    {
        bodyText = labels[dialogKind];
        showMenuText();
    }

    final void clearDialogText()
    {
        clearMenuText();
    }

    /**
     * Lines are centred as a block around y = 95 and each is drawn top-centre. The soft keys show
     * the labels at leftAction and rightAction, or nothing for -1.
     */
    final void drawTextListScreen(Graphics g)
    {
        drawHeader(g, titleText, false, false);
        int h = fontHeight(0);
        for (int i = 0; i < lineCount; i++)
        {
            drawText(g, (String)textLines.elementAt(i), 0, 64, 86 - lineCount * h / 2 + i * h + 9, 17, 16777215);
        }
        drawSoftKeys(g, leftAction != -1 ? labels[leftAction] : null, rightAction != -1 ? labels[rightAction] : null);
    }

    /**
     * Fire or left soft chooses leftAction; right soft or action 9 chooses rightAction.
     */
    final void onDialogKey(int action)
    {
        if (action != 7 && action != 4)
        {
            if (action == 8 || action == 9)
            {
                onDialogAction(rightAction);
            }
            return;
        }
        onDialogAction(leftAction);
    }

    /**
     * action is the chosen soft key's label index, with 9 being the left or fire choice. Dialog 54
     * quits or returns to the main menu. 55 resets progress and goes to name entry, or goes back
     * to the level menu. 63 sets sound and starts the intro. 64 and 65 reset progress or scores,
     * saving the record, and then return to settings.
     */
    final void onDialogAction(int action)
    {
        switch (dialogKind)
        {
            case 54:
            {
                if (action == 9)
                {
                    quitGame();
                    return;
                }
                setScreen(3);
            }
            return;

            case 55:
            {
                if (action == 9)
                {
                    clearProgress();
                    setScreen(8);
                    return;
                }
                setScreen(11);
            }
            return;

            case 57:
            {
                clearDialogText();
                screen = 5;
                if (action == 9)
                {
                    setScreen(3);
                    return;
                }
            }
            break;

            case 63:
            {
                soundOn = action == 9;
                updateSound(soundOn);
                setScreen(2);
            }
            return;

            case 64:
            {
                if (action == 9)
                {
                    resetState();
                    saveRecordState();
                }
                setScreen(6);
            }
            return;

            case 65:
            {
                if (action == 9)
                {
                    clearScores();
                    saveRecordState();
                }
                setScreen(6);
            }
            break;
        }
    }

    /**
     * Shows label 60 only when the table is empty.
     */
    final void showEmptyHint()
    {
        if (0 == highScores.length)
        {
            setTextLines(labels[60], 0, 115, 86);
        }
    }

    final void clearList()
    {
        textLines = null;
        openMenu((int[])null);
    }

    final void drawHighScores(Graphics g)
    {
        drawHeader(g, labels[37], false, false);
        if (highScores.length > 0)
        {
            drawScoreRows(g);
        }
        else
        {
            drawLinesScroll(g, 0, 8, 43, 16777215);
        }
        drawSoftKeys(g, null, labels[11]);
    }

    final void onHighScoreKey(int action)
    {
        switch (action)
        {
            case 8:
            case 9:
            {
                setScreen(3);
            }
            break;
        }
    }

    final void drawScoreRows(Graphics g)
    {
        for (int i = 0; i < highScores.length; i++)
        {
            int y = 43 + i * fontHeight(0);
            drawText(g, "" + (i + 1) + ". " + highNames[i], 0, 8, y, 20, 16777215);
            drawText(g, "" + highScores[i], 0, 123, y, 24, 16777215);
        }
    }

    // Inserts the score in descending order
    final void saveHighScore(int value, String name)
    {
        // pos walks the old arrays, and after the insert it steps back once so the same old entry
        // is copied next. Equal scores stay ahead of the new one: inserting 300 into 500, 300
        // gives 500, 300, 300 with the new entry last. The table has no size limit.
        int[] newScores = new int[highScores.length + 1];
        String[] newNames = new String[highScores.length + 1];
        int i = 0;
        int pos = 0;
        while (i < newScores.length)
        {
            if (i == pos && (pos == highScores.length || value > highScores[pos]))
            {
                newScores[i] = value;
                newNames[i] = name;
                pos--;
            }
            else
            {
                newScores[i] = highScores[pos];
                newNames[i] = highNames[pos];
            }
            i++;
            pos++;
        }
        highScores = newScores;
        highNames = newNames;
        saveRecordState();
    }

    final void clearScores()
    {
        highNames = new String[0];
        highScores = new int[0];
    }

    /**
     * Scores first, then names, each with a short count prefix.
     */
    final void writeScores(DataOutputStream out) throws IOException
    {
        writeIntArray(out, highScores);
        writeStringArray(out, highNames);
    }

    final void readScores(DataInputStream in) throws IOException
    {
        highScores = readIntArray(in);
        highNames = readStringArray(in);
    }

    final void showTrialNotice()
    {
        setTextLines(RedFaction.upgradeTexts[LanguageCanvas.languageIndex], 0, 115, 86);
    }

    final void clearDialog()
    {
        textLines = null;
        bodyText = null;
    }

    final void drawCheatList(Graphics g)
    {
        drawLinesScroll(g, 0, 18, 53, 16777215);
        if (loadingActive && loadPercent < 100)
        {
            return;
        }
        if (scrollTop > 0)
        {
            drawSprite(g, 145, 64, 135);
        }
        if (scrollEnd < lineCount)
        {
            drawSprite(g, 146, 64, 142);
        }
    }

    final void drawTrialTitle(Graphics g)
    {
        drawHeader(g, RedFaction.upgradeTitles[LanguageCanvas.languageIndex], false, false);
        drawCheatList(g);
        drawSoftKeys(g, labels[17], labels[11]);
    }

    /**
     * Scrolls first; right soft returns to the main menu and left soft goes to name entry.
     */
    final void onTrialKey(int action)
    {
        if (scrollLines(action, false))
        {
            return;
        }
        if (action == 8 || action == 9)
        {
            setScreen(3);
        }
        if (action == 7 || action == 4)
        {
            setScreen(8);
        }
    }

    final void showTrialFooter()
    {
        setTextLines(RedFaction.promoTexts[LanguageCanvas.languageIndex], 0, 115, 86);
    }

    final void clearAd()
    {
        textLines = null;
        bodyText = null;
    }

    final void drawCheats(Graphics g)
    {
        drawLinesScroll(g, 0, 18, 53, 16777215);
        if (loadingActive && loadPercent < 100)
        {
            return;
        }
        if (scrollTop > 0)
        {
            drawSprite(g, 145, 64, 135);
        }
        if (scrollEnd < lineCount)
        {
            drawSprite(g, 146, 64, 142);
        }
    }

    final void drawLanguageScreen(Graphics g)
    {
        drawHeader(g, RedFaction.promoTitles[LanguageCanvas.languageIndex], false, false);
        drawCheats(g);
        drawSoftKeys(g, RedFaction.promoSoftKeys[LanguageCanvas.languageIndex], labels[11]);
    }

    /**
     * Left soft sets the ad flags, so paint shows the ad screen over the main menu.
     */
    final void onLanguageKey(int action)
    {
        if (scrollLines(action, false))
        {
            return;
        }
        if (action == 8 || action == 9)
        {
            setScreen(3);
        }
        if (action == 7 || action == 4)
        {
            demoRequested = true;
            adActive = true;
            setScreen(3);
        }
    }

    /**
     * Starts a campaign pick: 33 is hidden when no level is in progress, and 38 when nothing is
     * unlocked.
     */
    final void prepareLevelMenu()
    {
        selectedLevel = -1;
        int[] items = selectItems;
        if (hasNoSavedProgress())
        {
            items = withoutValue(items, 33);
        }
        if (0 == maxLevel)
        {
            items = withoutValue(items, 38);
        }
        setMenu(items, selectItems);
    }

    final void closeLevelMenu()
    {
        openMenu((int[])null);
    }

    final void drawIntroLevel(Graphics g)
    {
        drawHeader(g, labels[32], false, false);
        drawMenuItems(g, 8, 43, 115, 86);
        drawSoftKeys(g, labels[16], labels[11]);
    }

    /**
     * 34 starts over: directly to name entry when nothing is unlocked, otherwise through
     * confirmation dialog 55.
     */
    final void onLevelKey(int action)
    {
        switch (menuNavigate(action))
        {
            case 23:
            {
                setScreen(3);
            }
            break;

            case 33:
            {
                setScreen(5);
            }
            break;

            case 34:
            {
                if (0 == maxLevel)
                {
                    clearProgress();
                    setScreen(8);
                    return;
                }
                titleText = labels[34];
                dialogKind = 55;
                leftAction = 9;
                rightAction = 10;
                setScreen(9);
            }
            break;

            case 38:
            {
                setScreen(12);
            }
            break;
        }
    }

    /**
     * True at level 0 (not started) and at level 3 (campaign finished).
     */
    final boolean hasNoSavedProgress()
    {
        if (0 != level && level != 3)
        {
            return false;
        }
        return true;
    }

    /**
     * One item per unlocked level, using labels 103 onwards, the same labels the loading screen
     * shows as level titles.
     */
    final void showLevelChoices()
    {
        levelChoices = new int[maxLevel];
        for (int i = 0; i < maxLevel; i++)
        {
            levelChoices[i] = 103 + i;
        }
        openMenu(levelChoices);
    }

    final void hideLevelChoices()
    {
        openMenu((int[])null);
        levelChoices = null;
    }

    final void drawLevelChoices(Graphics g)
    {
        drawHeader(g, labels[38], false, false);
        drawMenuItems(g, 8, 43, 115, 86);
        drawSoftKeys(g, labels[16], labels[11]);
    }

    /**
     * Only three level ids are handled; the chosen level goes on to difficulty selection.
     */
    final void onLevelChoice(int action)
    {
        int choice;
        switch (choice = menuNavigate(action))
        {
            case 23:
            {
                setScreen(11);
            }
            break;

            case 103:
            case 104:
            case 105:
            {
                selectedLevel = choice - 103;
                setScreen(13);
            }
            break;
        }
    }

    final void showInfo()
    {
        openMenu(infoItems);
    }

    final void hideInfo()
    {
        openMenu((int[])null);
    }

    /**
     * Fire or left soft selects hard mode when the cursor is on the second item, then starts the
     * level; right soft goes back.
     */
    final void onChoiceKey(int action)
    {
        if (action != 7 && action != 4)
        {
            if (action != 8 && action != 9)
            {
                menuNavigate(action);
                return;
            }
            if (RedFaction.trialMode)
            {
                setScreen(8);
                return;
            }
            setScreen(selectedLevel == -1 ? 8 : 12);
            return;
        }
        hardMode = menuCursor == 1;
        setScreen(5);
    }

    final void drawInfo(Graphics g)
    {
        drawHeader(g, labels[45], false, false);
        drawMenuItems(g, 18, 23, 93, 128);
        drawSoftKeys(g, labels[16], labels[11]);
    }

    /**
     * Texts for the running totals shown after the campaign; drawTotals shows slots 1 to 3.
     */
    final void buildTotals()
    {
        resultTexts = new String[5];
        for (int i = 0; i < 5; i++)
        {
            resultTexts[i] = "" + totalStats[i];
        }
    }

    final void clearTotals()
    {
        resultTexts = null;
    }

    final void drawTotals(Graphics g)
    {
        drawSprite(g, 147, 64, 80);
        drawText(g, labels[88], 0, 64, 33, 3, 16618252);
        drawText(g, labels[89], 0, 64, 43, 3, 16618252);
        g.setColor(16618252);
        g.drawLine(0, 85, 128, 85);
        g.drawLine(0, 137, 128, 137);
        for (int i = 1; i <= 3; i++)
        {
            int row = i - 1;
            drawText(g, labels[81 + i], 0, 3, 87 + row * 12, 20, 16777215);
            drawText(g, resultTexts[i], 0, 126, 87 + row * 12, 24, 16777215);
        }
        drawText(g, labels[86], 0, 0, 137, 20, 16777215);
        drawText(g, "" + score, 0, 128, 137, 24, 16777215);
        drawSoftKeys(g, labels[4], null);
    }

    /**
     * Continues to the high-score table.
     */
    final void onTotalsKey(int action)
    {
        if (action == 7 || action == 9 || action == 4)
        {
            setScreen(10);
        }
    }

    /**
     * Enter hooks for each screen, run by setScreen before the new screen number is set.
     */
    final void runMenuAction(int screenIndex)
    {
        switch (screenIndex)
        {
            case 2:
                loadEffects();
                return;
            case 3:
                loadAppUrl();
                return;
            case 4:
                showMenuText();
                return;
            case 5:
                startNewGame();
                return;
            case 6:
                prepareSettings();
                return;
            case 7:
                buildResults();
                return;
            case 8:
                openNameEntry();
                return;
            case 9:
                showDialogText();
                return;
            case 10:
                showEmptyHint();
                return;
            case 11:
                prepareLevelMenu();
                return;
            case 12:
                showLevelChoices();
                return;
            case 13:
                showInfo();
                return;
            case 14:
                buildTotals();
                break;
            case 15:
                showTrialNotice();
                return;
            case 16:
                showTrialFooter();
                return;
            default:
                break;
        }
    }

    /**
     * Leave hooks for each screen, undoing what runMenuAction set up.
     */
    final void leaveScreen(int screenIndex)
    {
        switch (screenIndex)
        {
            case 2:
                unloadEffects();
                return;
            case 3:
                dismissMenu();
                return;
            case 4:
                clearMenuText();
                return;
            case 5:
                unloadGame();
                return;
            case 6:
                closeSettings();
                return;
            case 7:
                clearResults();
                return;
            case 8:
                closeNameEntry();
                return;
            case 9:
                clearDialogText();
                return;
            case 10:
                clearList();
                return;
            case 11:
                closeLevelMenu();
                return;
            case 12:
                hideLevelChoices();
                return;
            case 13:
                hideInfo();
                return;
            case 14:
                clearTotals();
                break;
            case 15:
                clearDialog();
                return;
            case 16:
                clearAd();
                return;
            default:
                break;
        }
    }

    // Per-frame update of the current screen; menu screens keep the music playing
    final void updateScreen(int delta)
    {
        // A queued switch is applied here, between frames, rather than inside the key or update
        // code that requested it.
        if (-1 != pendingScreen)
        {
            setScreen(pendingScreen);
            pendingScreen = -1;
        }
        switch (screen)
        {
            case 2:
                advanceIntro(delta);
                return;
            case 3:
            case 4:
            case 6:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
                break;
            case 5:
                updateFrame(delta);
                return;
            case 8:
                onTick(delta);
                break;
            // Dialogs other than the startup sound prompt keep the music going; the case then
            // falls into default and returns.
            case 9:
                if (dialogKind != 63)
                {
                    ensureSound(delta);
                }
            default:
                return;
        }
        ensureSound(delta);
    }

    /**
     * Screen 0 draws the loading view, which is what appears while setScreen runs a slow enter
     * hook.
     */
    final void drawScreen(Graphics g) throws Exception
    {
        switch (screen)
        {
            case 0:
                drawLoading(g);
                return;
            case 1:
                drawLoadBar(g);
                return;
            case 2:
                drawIntro(g);
                return;
            case 3:
                drawMainMenu(g);
                return;
            case 4:
                drawMessageScreen(g);
                return;
            case 5:
                renderWorld(g);
                return;
            case 6:
                drawSettings(g);
                return;
            case 7:
                drawResults(g);
                return;
            case 8:
                drawNameEntry(g);
                return;
            case 9:
                drawTextListScreen(g);
                return;
            case 10:
                drawHighScores(g);
                return;
            case 11:
                drawIntroLevel(g);
                return;
            case 12:
                drawLevelChoices(g);
                return;
            case 13:
                drawInfo(g);
                return;
            case 14:
                drawTotals(g);
                break;
            case 15:
                drawTrialTitle(g);
                return;
            case 16:
                drawLanguageScreen(g);
                return;
            default:
                break;
        }
    }

    final void handleKeyScreen(int action)
    {
        switch (screen)
        {
            case 2:
                onIntroKey(action);
                return;
            case 3:
                onMenuAction(action);
                return;
            case 4:
                onMessageKey(action);
                return;
            case 5:
                handleScreenKey(action);
                return;
            case 6:
                onSettingsKey(action);
                return;
            case 7:
                resultsKey(action);
                return;
            case 8:
                onNameKey(action);
                return;
            case 9:
                onDialogKey(action);
                return;
            case 10:
                onHighScoreKey(action);
                return;
            case 11:
                onLevelKey(action);
                return;
            case 12:
                onLevelChoice(action);
                return;
            case 13:
                onChoiceKey(action);
                return;
            case 14:
                onTotalsKey(action);
                break;
            case 15:
                onTrialKey(action);
                return;
            case 16:
                onLanguageKey(action);
                return;
            default:
                break;
        }
    }

    /**
     * Only the game screen reacts: focus changes open or close its in-game menu.
     */
    final void onFocus(boolean focused)
    {
        switch (screen)
        {
            case 5:
            {
                setMenuOpen(focused);
            }
            break;
        }
    }

    /**
     * screen is 0 while the hooks run, so repaints during a slow enter hook show the loading view;
     * the leave hook always runs before the enter hook.
     */
    final void setScreen(int screenIndex)
    {
        showingSplash = false;
        int previous = screen;
        screen = 0;
        leaveScreen(previous);
        runMenuAction(screenIndex);
        screen = screenIndex;
    }

    /**
     * The loading text is the level's description, label 106 + levelIndex, and it stays until the
     * player dismisses it.
     */
    final void enterLoading()
    {
        bodyText = labels[106 + levelIndex];
        showMenuText();
        loadingActive = true;
        loadPercent = 0;
    }

    final void leaveLoading()
    {
        loadingActive = false;
        clearMenuText();
        clearKeys();
    }

    final void drawLoading(Graphics g)
    {
        drawHeader(g, labels[103 + levelIndex], false, false);
        drawTextList(g);
        if (loadPercent >= 100)
        {
            return;
        }
        g.setColor(16776960);
        g.fillRect(6, 135, loadPercent * 116 / 100, 9);
    }

    /**
     * Up and down scroll the description; fire, left soft or action 9 dismisses it and starts
     * play.
     */
    final void onLoadingKey(int action)
    {
        if (!scrollLines(action, false))
        {
            switch (action)
            {
                case 4:
                case 7:
                case 9:
                {
                    leaveLoading();
                }
                break;
            }
        }
    }

    /**
     * Stores the value and repaints at once, because loading runs on the game thread while no
     * frame loop is repainting.
     */
    final void setLoadPercent(int percent)
    {
        loadPercent = (byte)percent;
        repaintNow();
        if (loadPercent >= 100)
        {
            clearKeys();
        }
    }

    /**
     * Startup progress view: a title box and a bar that is 84 pixels wide at 100 percent.
     */
    final void drawLoadBar(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        String title = labels[2];
        int w = stringWidth(0, title) + 6;
        int h = fontHeight(0) + 3;
        drawCenteredText(g, title, (128 - w) / 2, (160 - h) / 2, w, h, 0);
        g.setColor(16777215);
        g.drawRect(20, 138, 87, 7);
        g.fillRect(22, 140, 84 * loadPercent / 100, 4);
    }

    /**
     * Sets the statics that other code reaches without an instance: the canvas, the MIDlet and its
     * Display.
     */
    MainCanvas(MIDlet pMIDlet)
    {
        setFullScreenMode(true);
        instance = this;
        midlet = pMIDlet;
        display = Display.getDisplay(midlet);
        initLog();
    }

    /**
     * Reads the stream strictly in order: fonts, texts, sprites, clips, sounds, then types,
     * because each reader consumes the next part of the stream. It ends on the sound question,
     * dialog 63.
     */
    final void startup() throws IOException
    {
        setLoadPercent(0);
        try
        {
            splashImage = Image.createImage("/splash.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/bin.all"));
        loadFonts(dis);
        setLoadPercent(10);
        loadTexts(dis);
        // A non-default language file replaces the labels unless gmgEnabled is set.
        if (!RedFaction.gmgEnabled && !LanguageCanvas.selectedLanguageFile.equals(LanguageCanvas.languageFiles[0]))
        {
            DataInputStream dis2 = new DataInputStream(this.getClass().getResourceAsStream(LanguageCanvas.selectedLanguageFile));
            loadTexts(dis2);
            dis2.close();
        }
        display.setCurrent(this);
        setLoadPercent(20);
        // The load bar screen is set only after fonts and labels exist, because it draws text.
        setScreen(1);
        repaintNow();
        setLoadPercent(30);
        loadSpriteData(dis);
        setLoadPercent(40);
        loadClips(dis);
        setLoadPercent(50);
        loadSounds(dis);
        setLoadPercent(60);
        readTypes(dis);
        dis.close();
        setLoadPercent(70);
        initBullets();
        clearProgress();
        clearScores();
        // Defaults are set first, so a missing or unreadable record leaves a fresh profile and an
        // empty table.
        loadRecordState();
        setLoadPercent(80);
        frameTime = System.currentTimeMillis();
        loadImage(9);
        setLoadPercent(90);
        loadImage(3);
        titleText = null;
        dialogKind = 63;
        leftAction = 9;
        rightAction = 10;
        setScreen(9);
        setLoadPercent(100);
    }

    /**
     * Pausing requests are ignored once a quit has been requested.
     */
    final void setPaused(boolean state)
    {
        if (quitRequested)
        {
            return;
        }
        paused = state;
    }

    /**
     * Opens the in-game menu, stops sound and releases held keys, so nothing stays pressed across
     * the pause.
     */
    final void suspendGame()
    {
        onFocus(true);
        updateSound(false);
        for (int i = 0; i < heldKeys.length; i++)
        {
            heldKeys[i] = false;
        }
    }

    /**
     * Resets the clock so the paused time is not counted as one long frame.
     */
    final void resumeGame()
    {
        updateSound(true);
        frameTime = System.currentTimeMillis();
    }

    final void startLoop()
    {
        run();
    }

    final void quitGame()
    {
        controlsLocked = false;
        quitRequested = true;
    }

    /**
     * Game loop on the calling thread, running until quitGame. Each frame waits until frameDelay
     * ms have passed and advances frameTime by the measured time, but passes frameDelay to the
     * updates. Logic steps are therefore a fixed 100 ms whatever the real delay, and 0 while
     * frameDelay is 0. Keys are then handled and the screen repainted.
     */
    public final void run()
    {
        while (!quitRequested)
        {
            while (showingSplash)
            {
                repaintNow();
            }
            while (connectShown)
            {
                repaintNow();
            }
            if (paused != wasPaused)
            {
                if (paused)
                {
                    suspendGame();
                }
                else
                {
                    resumeGame();
                }
                wasPaused = paused;
            }
            // While paused, the loop polls every 200 ms and keeps frameTime current.
            if (paused)
            {
                try
                {
                    Thread.sleep(200L);
                }
                catch (Exception e)
                {
                }
                frameTime = System.currentTimeMillis();
                continue;
            }
            int delta;
            do
            {
                Thread.yield();
            }
            while ((delta = (int)(System.currentTimeMillis() - frameTime)) < frameDelay);
            // frameTime moves by the measured time, so the clock follows real time.
            frameTime += (long)delta;
            updateScreen(frameDelay);
            updateFps(delta);
            processKeys();
            repaintNow();
        }
        midlet.notifyDestroyed();
    }

    /**
     * Overlays take priority in this order: ad screen, splash text, carousel, connect image, then
     * the current screen.
     */
    protected final void paint(Graphics g)
    {
        if (adActive)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            drawLines(g, wrapText(labels[59], 0, 98), 0, 64, 80, 3, 0);
            drawSoftKeys(g, labels[4], labels[11]);
            return;
        }
        if (showingSplash)
        {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            drawText(g, labels[36], 0, 88, 104, 3, 16777215);
            return;
        }
        if (gmgActive && !gmgDone)
        {
            drawGmgAds(g);
            return;
        }
        if (connectShown)
        {
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            drawConnect(g);
            drawSoftKeys(g, null, labels[11]);
            return;
        }
        // More than 2 s since the last paint is treated as a suspend and resume: paused is set and
        // then cleared, then music restarts on menu screens and stops elsewhere.
        if (System.currentTimeMillis() - lastPaintTime > 2000L)
        {
            hideNotify();
            showNotify();
            if (screen != 3 && screen != 6 && screen != 10 && screen != 11 && screen != 12 && screen != 13 && screen != 4 && screen != 15 && screen != 16)
            {
                stopSounds();
            }
            else
            {
                playSound(0);
            }
        }
        try
        {
            drawScreen(g);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        lastPaintTime = System.currentTimeMillis();
        // Player state readout drawn above the visible area
        g.translate(0, -100);
        g.setClip(0, 0, 128, 60);
        g.setColor(0);
        g.fillRect(0, 0, 128, 60);
        g.setColor(16777215);
        if (null != players && null != players[0])
        {
            g.drawString("state1:" + players[0].getState(), 0, 0, 0);
        }
        if (null != players && null != players[1])
        {
            g.drawString("state2:" + players[1].getState(), 0, 30, 0);
        }
        g.setColor(0);
        g.translate(0, 100);
    }

    protected final void hideNotify()
    {
        setPaused(true);
    }

    protected final void showNotify()
    {
        setPaused(false);
    }

    /**
     * On the ad screen, right soft closes it and left soft opens a link and ends the MIDlet. With
     * gmgEnabled the link belongs to the carousel page; otherwise it is the buy link when
     * demoRequested is set, or the language's more-games link. Other overlays get keys next, key
     * 16 removes the frame wait while held, and everything else is queued as an action.
     */
    public final void keyPressed(int keyCode)
    {
        if (adActive)
        {
            if (keyCode == -7)
            {
                adActive = false;
                demoRequested = false;
                repaintNow();
                return;
            }
            if (keyCode == -6)
            {
                if (RedFaction.gmgEnabled)
                {
                    if (gmgIndex < 3)
                    {
                        openUrlAndExit(gmgUrls[gmgIndex]);
                        return;
                    }
                    if (gmgIndex == 3)
                    {
                        openUrlAndExit(RedFaction.moreGamesUrls[0]);
                        return;
                    }
                }
                else
                {
                    if (demoRequested)
                    {
                        openUrlAndExit(RedFaction.buyUrl);
                        return;
                    }
                    openUrlAndExit(RedFaction.moreGamesUrls[RedFaction.languageIndex]);
                }
            }
            return;
        }
        if (gmgActive && !gmgDone)
        {
            adsKeyHandler(keyCode);
            return;
        }
        if (connectShown)
        {
            if (keyCode == -7)
            {
                connectShown = false;
            }
            return;
        }
        if (keyCode == 16)
        {
            frameDelay = 0;
            return;
        }
        int action = keyToAction(keyCode);
        if (-1 == action)
        {
            return;
        }
        // Held state is set even when the queue is full and the press itself is dropped.
        heldKeys[action] = true;
        synchronized (keyQueue)
        {
            if (keyQueueSize < keyQueue.length)
            {
                keyQueue[keyQueueSize++] = action;
            }
        }
    }

    /**
     * Ignored while the carousel is up; releasing key 16 restores the 100 ms frame wait.
     */
    public final void keyReleased(int keyCode)
    {
        if (gmgActive)
        {
            return;
        }
        if (keyCode == 16)
        {
            frameDelay = 100;
            return;
        }
        int action = keyToAction(keyCode);
        if (-1 == action)
        {
            return;
        }
        heldKeys[action] = false;
    }

    /**
     * Handles only the actions queued at the start. Each is taken from the front under the lock
     * and dispatched outside it, so input arriving meanwhile waits for the next frame.
     */
    final void processKeys()
    {
        int count;
        synchronized (keyQueue)
        {
            count = keyQueueSize;
        }
        for (int i = 0; i < count; i++)
        {
            int key;
            synchronized (keyQueue)
            {
                if (0 == keyQueueSize)
                {
                    break;
                }
                key = keyQueue[0];
                keyQueueSize--;
                System.arraycopy(keyQueue, 1, keyQueue, 0, keyQueueSize);
            }
            handleKeyScreen(key);
        }
    }

    /**
     * Clears both the held state and the queued presses.
     */
    final void clearKeys()
    {
        for (int i = 0; i < heldKeys.length; i++)
        {
            heldKeys[i] = false;
        }
        synchronized (keyQueue)
        {
            keyQueueSize = 0;
        }
    }

    /**
     * Repaints synchronously, so the frame is on screen before the call returns.
     */
    final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Reads record 1. A missing record leaves the defaults, and the body is read only if its first
     * byte is the format version 5. Store or read errors reset both profile and scores.
     */
    final void loadRecordState()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("redfaction", true);
            byte[] data = null;
            try
            {
                data = rs.getRecord(1);
            }
            catch (Exception e)
            {
            }
            rs.closeRecordStore();
            if (null != data)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                if (5 == in.readByte())
                {
                    readSaveData(in);
                }
                in.close();
            }
        }
        catch (RecordStoreException e)
        {
            clearProgress();
            clearScores();
        }
        catch (IOException e)
        {
            logLine(e.toString());
            clearProgress();
            clearScores();
        }
    }

    /**
     * Deletes and recreates the store, so the single record written becomes record 1, the one
     * loadRecordState reads.
     */
    final void saveRecordState()
    {
        try
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(data);
            out.writeByte(5);
            writeSaveData(out);
            byte[] bytes = data.toByteArray();
            try
            {
                RecordStore.deleteRecordStore("redfaction");
            }
            catch (Exception e)
            {
            }
            RecordStore rs = RecordStore.openRecordStore("redfaction", true);
            try
            {
                rs.addRecord(bytes, 0, bytes.length);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    /**
     * Errors from either call are ignored.
     */
    public final void openUrlAndExit(String url)
    {
        try
        {
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads the five carousel images and shows the carousel; if any load fails, the carousel stays
     * hidden.
     */
    public final void showGmgAds()
    {
        try
        {
            System.out.println("showOperatorGMG");
            gmgIndex = 0;
            gmgBitmaps = new Image[5];
            for (int i = 0; i < gmgBitmaps.length; i++)
            {
                gmgBitmaps[i] = Image.createImage(gmgPaths[i]);
            }
            gmgActive = true;
            repaint();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Draws the current page image, a header band with image 4, and left and right arrow triangles
     * built from 20 shrinking vertical lines beside the page, labelled 4 and 6. The prompt shows
     * during the second half of every 2 s cycle, and captions appear under the first three pages
     * only.
     */
    public final void drawGmgAds(Graphics g)
    {
        Graphics gfx = g;
        g.setColor(0);
        gfx.fillRect(0, 0, 128, 160);
        gfx.drawImage(gmgBitmaps[gmgIndex], 67, 80, 3);
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, 128, gmgBitmaps[4].getHeight());
        gfx.drawImage(gmgBitmaps[4], 64, 0, 17);
        // Layout widths come from image 3.
        int warningWidth = gmgBitmaps[3].getWidth() - 10;
        int offset = (128 - warningWidth) / 2;
        for (int i = 0; i < 20; i++)
        {
            gfx.fillRect(offset - 5 - i, 80 - (20 - i), 1, (20 - i) * 2 - 1);
            gfx.fillRect(warningWidth + offset + 5 + i + 1, 80 - (20 - i), 1, (20 - i) * 2 - 1);
        }
        drawText(g, "4", 0, offset - 5 - 2, 73, 24, 0);
        drawText(g, "6", 0, warningWidth + offset + 5 + 6, 73, 20, 0);
        drawSoftKeys(gfx, "Select", labels[11]);
        blinkNow = System.currentTimeMillis();
        // The cycle restarts whenever more than 2000 ms have passed since its start.
        if (blinkStart == 0L)
        {
            blinkStart = blinkNow;
        }
        if (blinkNow - blinkStart > 2000L)
        {
            blinkStart = blinkNow;
        }
        else if (blinkNow - blinkStart > 1000L)
        {
            gfx.setColor(16777215);
            if (gmgIndex == 3)
            {
                int mo = 160 - (160 - gmgBitmaps[0].getHeight()) / 2 + 10;
                gfx.fillRect(offset + 1, mo - 25, warningWidth, 30);
                drawLines(g, wrapText(pressFiveVisit, 0, warningWidth - 2), 0, 64, mo - 10, 3, 0);
            }
            else
            {
                gfx.fillRect(offset + 1, 65, warningWidth, 30);
                drawLines(g, wrapText(pressFive, 0, warningWidth - 2), 0, 64, 80, 3, 0);
            }
        }
        if (gmgIndex < 3)
        {
            drawLines(g, wrapText(gmgCaptions[gmgIndex], 0, warningWidth + 40), 0, 64, 156 - (160 - gmgBitmaps[0].getHeight()) / 2 + 5, 17, 16777215);
        }
    }

    /**
     * Left or 4 and right or 6 step through pages 0 to 3 with wrap-around. Select, fire or 5 opens
     * the ad screen, whose left soft key follows the page's link. Right soft closes the carousel
     * and frees its images.
     */
    public final void adsKeyHandler(int keyCode)
    {
        if (keyCode != -3 && keyCode != 52)
        {
            if (keyCode != -4 && keyCode != 54)
            {
                if (keyCode == -6 || keyCode == -5 || keyCode == 53)
                {
                    adActive = true;
                    return;
                }
                if (keyCode == -7)
                {
                    gmgActive = false;
                    gmgIndex = 0;
                    gmgBitmaps = null;
                }
            }
            else
            {
                gmgIndex++;
                if (gmgIndex > 3)
                {
                    gmgIndex = 0;
                }
            }
        }
        else
        {
            gmgIndex--;
            if (gmgIndex < 0)
            {
                gmgIndex = 3;
            }
        }
    }
}
