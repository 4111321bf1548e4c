/*
 * Provides the base MIDP game canvas: a frame loop, key tracking, tile rendering, ref-counted
 * images, sound playback and soft labels, together with a library of static 16.16 fixed-point
 * math, geometry and text helpers. startThread launches run(), which on each unpaused frame calls
 * onUpdate, paints synchronously through requestRepaint, calls onRender and then rolls the key
 * arrays. keyPressed and keyReleased fill those same static arrays from the UI thread.
 * loadResources reads a packed tile format that drawTileFlags interprets against the images
 * loadImages brings in, and loadSounds starts a worker thread that plays whatever requestSound
 * posts under soundLock. The constructor must run first because static code reaches the canvas
 * through instance, and initGame must run before fonts or keys are used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply behaviour through the empty hooks onUpdate, onRender, onKey, drawLabels,
 * getLabelText and onProgress. Most state here is static and shared with the single canvas held in
 * instance.
 */
public class GameBaseCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {
   
    /**
     * Last paused value seen by run(), so a pause or resume transition is handled once, not on
     * every loop pass.
     */
    protected boolean wasPaused;
    /**
     * Set by hideNotify and cleared by showNotify; run() sleeps while it is true, and
     * requestRepaint skips painting.
     */
    protected boolean paused;
    /**
     * Once set by markDestroyed, run() leaves its loop and calls notifyDestroyed, and hideNotify
     * no longer pauses.
     */
    protected boolean destroyed;

    /**
     * Nominal screen size used for soft label placement; the intro and splash drawing use the
     * literal 208 and 104 instead.
     */
    public static int screenWidth = 208;
    public static int screenHeight = 208;

    /**
     * Height of the footer area displaying soft labels, in pixels.
     */
    protected int softKeyHeight;

    /**
     * Horizontal inset of the soft label strip on each side; its width is screenWidth minus twice
     * this.
     */
    protected int margin = 0;
    /**
     * Gap kept below the soft label strip at the bottom of the screen.
     */
    protected int bottomMargin = 0;

    public static MIDlet midlet;
    /**
     * The one live canvas, set in the constructor; static helpers such as isGameActionHeld,
     * loadResources and prepareSound depend on it being non-null.
     */
    public static GameBaseCanvas instance;
    public static Display display;

    /**
     * Most recent frame time.
     */
    static long frameTime;
    /**
     * Frames run since the last resetState; run() increments it once per unpaused frame.
     */
    static int frameCount;

    // Soft key fields
    protected String[] softLabels = new String[2];
    /**
     * Text ids matching softLabels, or -1 for none; setLabel compares these together with the text
     * to skip redundant updates.
     */
    protected int[] softLabelIds = new int[2];

    // Frame rate counters
    protected static long fpsStart = 0;
    /**
     * Frames painted since fpsStart; paint() folds this into fpsSum once at least 1000 ms have
     * passed.
     */
    protected static int fpsFrames = 0;
    /**
     * Total milliseconds covered by the completed fps windows; dividing fpsSum by this gives
     * frames per millisecond.
     */
    protected static long fpsTotal = 0;
    /**
     * Total frames counted over all completed one-second windows.
     */
    protected static int fpsSum = 0;
    
    
    /**
     * Scratch tile screen rectangle.
     */
    public static int[] clipRectTmp = new int[5];

    /**
     * Scratch clip rectangle.
     */
    public static int[] clipTmp = new int[5];

    /**
     * Shared generator behind nextRandomInt and randomBelow.
     */
    protected static Random random = new Random();
    
	/** Factorials 0! to 8! in 16.16 fixed point, for the exponential series. */
	static int[] polyCoef = new int[] { 65536, 65536, 131072, 393216, 1572864,
			7864320, 47185920, 330301440, -1652555776 };	
	
	/**
	 * A temporary 3-element vector.
	 */
	static int[] scratchVec = new int[3];
	
	/**
	 * Interpolation table for sinLookup and atan2Fix: 33 points, so 32 equal segments cover one
	 * quarter of the angle range. The last entry, 65536, is 1.0 in 16.16.
	 */
	private static final int[] sineTable = {0, 3215, 6423, 9616, 12785, 15923,
        19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011,
        46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547,
        61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
    /**
     * Number of segments between table points (32), used as the divisor when splitting a quarter
     * range.
     */
    private static final int sineSteps = sineTable.length - 1;
    /**
     * Number keys paired index by index with angleSet; findFirstAngle checks these before keysB.
     */
    protected static final int[] keysA = new int[]{KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8};
    protected static final int[] angleTable = new int[]{257360, 308832, 360304, 205888, 0, 154416, 102944, 51472};
    /**
     * Same entries as angles2, picked from angleTable so that keysA[i] yields angleSet[i].
     */
    protected static final int[] angleSet = new int[]{angleTable[1], angleTable[3], angleTable[4], angleTable[6]};
    /**
     * Game actions paired index by index with angles2 and checked only when no keysA key is held.
     */
    protected static final int[] keysB = new int[]{UP, LEFT, RIGHT, DOWN};
	protected static final int[] angles2 = new int[]{angleTable[1], angleTable[3], angleTable[4], angleTable[6]};
	/**
	 * Output of setAngle, holding atan2Fix's result, including its Integer.MIN_VALUE sentinel for
	 * a zero vector.
	 */
	public static int angle;
	/**
	 * cosOut and sinOut are overwritten by every setSinCos call, so read them before the next
	 * call.
	 */
	public static int cosOut;
	public static int sinOut;
	
	/** Font style list */
    private static final int[] fontStyles = new int[]{Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_PLAIN};
    /**
     * Indexed by the same font id as fontStyles; ids 0 to 2 select small, medium and large.
     */
    private static final int[] fontSizes = new int[]{Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    /**
     * Lazily filled font cache, allocated by initFonts; getFont fails until that has run.
     */
    protected static Font[] fonts;
    /**
     * Each array has 8 slots holding raw key codes, with 0 marking a free slot. keyHeld tracks
     * keys down now, keyPressedNow collects presses during the current frame, and keyPrev is last
     * frame's copy of keyPressedNow.
     */
    protected static int[] keyHeld, keyPressedNow, keyPrev;

    /** A set of image file paths. */
    protected static String[] imageNames;

    /** A set of image refcounts. */
    protected static byte[] imageRefs;

    /** A set of images, indexed by id. */
    protected static Image[] images;

    /** An index of tile instruction sets. */
    protected static short[] tileIndex;

    /** A set of tile instructions. */
    protected static short[] tileData;

    /** A set of rectangles for tile data. */
    protected static short[] tileRects;

    /** Whether the referenced images are loaded. */
    protected static boolean imagesLoaded = false;
    
    /**
	 * A "record" of tiled clip data.
	 */
	protected static short[][][] tiledClips;
    
    /**
     * 0 lets paint() draw the soft keys; requestRepaint resets it to 0 before each repaint.
     */
    public int renderState = 0;

    /**
     * Length of the last resource entry read.
     */
    public static int streamSkip;

    /**
     * Sound setting.
     */
    static boolean soundOn = false;

    /**
     * Music setting.
     */
    static boolean musicOn = true;

    /**
     * Is blood on?
     */
    static boolean bloodOn = false;

    /**
     * Should sound be muted?
     */
    static boolean soundMuted;

    /**
     * Sound bytes.
     */
    static byte[][] soundBytes;

    /**
     * Sound types.
     */
    static String[] soundTypes;

    /**
     * Sound players.
     */
    static Player[] players;
    
    /** Sound priorities. */
    static int[] soundPriority;
    
    /**
     * Per-sound loop flag read from Sounds.bin; only sounds with this false get a player prepared
     * at load time.
     */
    static boolean[] soundLoops;

    /**
     * Sound that was playing when the canvas was paused, or -1.
     */
    private static int playingIndex = -1;

    /**
     * Sound thread.
     */
    static Thread soundThread;

    /**
     * Guards pendingSound and the player array between the sound thread and callers such as
     * requestSound, setSoundsPaused and stopAllSounds.
     */
    static Object soundLock = new Object();

    /**
     * Next pending sound ID.
     */
    static int pendingSound = -1;

    /**
     * Milliseconds passed to onUpdate and onRender: 0 on the first frame after start or pause, and
     * at most 100.
     */
    long frameDelta = 0;
    /**
     * Time of the previous frame, or 0 to make the next frame's delta 0.
     */
    long lastFrameTime = 0;

    /** Saved soft label states. */
    Stack stateStack = new Stack();
    
    /**
     * While true and splashSkip is false, paint() draws the splash carousel and keyPressed sends
     * keys only to handleSplashKey.
     */
    public static boolean splashActive = false;
    
    /**
     * Images loaded from splashPaths in the same order; entry 4 is drawn as a top banner, and
     * entries 0 to 3 are the pages.
     */
    Image[] splashImages;
    
    /**
     * Current splash page, 0 to 3; handleSplashKey wraps it at both ends.
     */
    public static int splashIndex = 0;
    
    /**
     * Entries 0 to 3 are the carousel pages and entry 4 is the banner drawn on every page.
     */
    String[] splashPaths = new String[] {
    	"/indi.png",
    	"/PQ.png",
    	"/Worms08.png",
    	"/thq_gmg.png",
    	"/thq_logo.png",    	
    };
    
    /**
     * Captions for pages 0 to 2 only; drawSplash shows no caption on page 3.
     */
    String[] splashTexts = new String[] {
    	"Lash out on Indy's latest game",
    	"Puzzle match-three meets RPG",
    	"The worms are space bound!",
    };
    
    /**
     * Targets opened for pages 0 to 2 when key -6 is pressed during the intro.
     */
    String[] splashUrls = new String[] {
    	"http://wap.games.example/redirect/carrier/indy.wml",
    	"http://wap.games.example/redirect/carrier/puqu.wml",
    	"http://wap.games.example/redirect/carrier/worms.wml",
    };
    
    /**
     * Hint text chosen on each blink: hintVisit on page 3, hintSelect otherwise.
     */
    String currentHint;
    
    String hintSelect = "Press 5 to get it!";
    String hintVisit = "Press 5 to visit!";
    
    /**
     * Start of the current 2000 ms hint blink cycle, or 0 before the first draw.
     */
    long hintStart = 0;
    long nowTime = 0;
    
    /**
     * While true, paint() shows the intro text screen, and keyPressed reads -7 and -6 for it
     * before any other handling.
     */
    public static boolean introActive;
    
    /**
     * Lets keys and painting bypass the splash even while splashActive is true.
     */
    public static boolean splashSkip = false;
    
    GameBaseCanvas(MIDlet midlet) {
        super();
        
        // Full screen mode puts the soft key area under this canvas's own painting, which is why
        // drawLabels exists.
        setFullScreenMode(true);

        // Published before anything else, since static helpers reach the canvas through instance.
        instance = this;

        GameBaseCanvas.midlet = midlet;
        display = Display.getDisplay(GameBaseCanvas.midlet);
        // Shows this canvas at once; the frame loop only starts once startThread is called.
        display.setCurrent(this);

        if (Console.initialize(midlet)) {
            Console.printLine("Debug service started");
        }
   }

    /**
     * Shut down the canvas.
     */
    public static final void shutdownCanvas() {
        
        // Marking destroyed first lets the run loop exit on its next check while onDestroy stops
        // the sound output.
        instance.markDestroyed();
        instance.onDestroy();
}
    
    public static final int nextRandomInt() {
		return random.nextInt();
	}
    
	/**
	 * Returns a uniform value in [0, i), or 0 when i is 0 or negative.
	 */
	public static final int randomBelow(final int i) {
		int n, bits;

		n = 0;
		if (i > 0) {

			do {

				// Masking the sign bit gives a non-negative value in [0, 2^31).
				bits = nextRandomInt() & 0x7FFFFFFF;

				// The loop condition rejects draws from the last, partial block of size i. In that
				// block bits - n + (i - 1) passes Integer.MAX_VALUE and wraps negative, so a
				// redraw removes the modulo bias. For small i the rejection is very rare.
				n = bits % i;
			} while (bits - n + (i - 1) < 0);
		}
		return n;
	}
	
	/**
	 * Height at position len of a parabolic arc with peak n and width ang
	 * (16.16 fixed point).
	 *
	 * @param len position along the arc.
	 * @param ang width of the arc.
	 * @param n peak height.
	 * @return height at the position.
	 */
	public static final int rotateFix(final int len, final int ang, int n) {
		
		// sin and cos are local names for the two coefficients of a parabola, not trigonometric
		// values.
		final int sin, cos;
		
		// The coefficient is 4n/ang, and the result is (4n/ang)·len − (4n/ang²)·len², which is 0
		// at len = 0 and len = ang and reaches n at len = ang/2. With ang = 2.0 and n = 1.0, this
		// gives 2.0, cos = −1.0, and len = 1.0 returns (−1.0 + 2.0)·1.0 = 1.0.
		sin = divFix(n, ang) << 2;
		
		cos = -divFix(sin, ang);
		
		return mulFix(mulFix(cos, len) + sin, len);
	}
	
	/** Smooth accumulator values over time. */
	public static final void smoothHistory(final int[][] hist, final int[] in,
			final int[] out, final boolean init) {

		int m;
		int[] x;

		// out is rebuilt from scratch on every call. Elements 0 and 1 are averaged, and element 2
		// is an angle averaged through angleDiff.
		out[0] = 0;
		out[1] = 0;
		out[2] = 0;

		for (m = 0; m < hist.length; m++) {

			x = hist[m];

			// On init every slot takes the input. Otherwise each slot takes its successor's old
			// value and the last slot takes the input, so history moves one step toward index 0
			// per call. The ascending loop order is required: slot m+1 must still hold its old
			// value when slot m copies it.
			if (init || m == hist.length - 1) {

				x[0] = in[0];
				x[1] = in[1];
				x[2] = in[2];

			} else {

				x[0] = hist[m + 1][0];
				x[1] = hist[m + 1][1];
				x[2] = hist[m + 1][2];
			}

			out[0] += x[0];
			out[1] += x[1];

			if (m > 0) {

				// Angles are averaged incrementally: the running value moves by each slot's
				// wrapped difference divided by the slot count, so values on either side of the
				// wrap point do not average to the opposite side.
				out[2] += angleDiff(x[2], out[2]) / hist.length;

			} else {

				// The first slot seeds the angle average directly.
				out[2] = x[2];
			}
		}

		out[0] /= hist.length;
		out[1] /= hist.length;
	}

	/**
	 * Rounds toward negative infinity: for i = −7 and j = 2, floorMod gives 1, so (−7 − 1)/2 = −4,
	 * where plain division would give −3.
	 */
	public static final int floorDivInt(final int i, final int j) {
		return (i - floorMod(i, j)) / j;
	}
	
	/**
	 * Unlike %, the result has the sign of j, so for positive j it lies in [0, j); for example
	 * floorMod(−7, 2) is 1.
	 */
	public static final int floorMod(final int i, final int j) {
		int k;

		k = i % j;

		if (k < 0) {

			k += j;
		}
		return k;
	}

	/**
	 * Interpolate a pair of Fixed32 values.
	 *
	 * @param i first Fixed32.
	 * @param j second Fixed32.
	 * @param k range first.
	 * @param l range last.
	 * @param m position in range.
	 * @return interpolated value.
	 */
	public static final int lerpFix(final int i, final int j, final int k,
			final int l, final int m) {

		// m is not clamped to [k, l], so positions outside the range extrapolate. When l equals k
		// the difference check returns i without dividing.
		int x, y, n;

		x = j - i;
		y = l - k;

		n = i;

		// Skip multiply if either difference is 0.
		if (x != 0 && y != 0) {

			// The product is taken in long so a large difference times a large offset cannot
			// overflow before the division. For example i = 0, j = 100, k = 0, l = 10, m = 5 gives
			// 100·5/10 = 50.
			n += (int)((long) x * (long) (m - k) / (long) y);
		}
		return n;
	}
	
	public static final int toFixed(final int i) {

		final long l;
		
		// Shifting in long before the range check means inputs outside about ±32767 give 0 instead
		// of wrapped bits.
		l = (long) i << 16;

		if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {

			return (int) l;
		}
		return 0;
	}

	public static final int toInt(final int i) {
		// Arithmetic shift, so negative values round toward negative infinity: −1.5 (−98304) gives
		// −2.
		return i >> 16;
	}
	
	/**
	 * Clamp a long to an int; out-of-range values give 0.
	 *
	 * @param l to clamp.
	 * @return clamped value.
	 */
	public static final int clampToInt(final long l) {

		if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {

			return (int) l;
		}

		return 0;
	}
	
	/**
	 * Multiply two Fixed32 numbers.
	 *
	 * @param i multiplicand.
	 * @param j multiplier.
	 * @return Fixed32 product.
	 */
	public static final int mulFix(final int i, final int j) {
		// Adding 32768 (0.5) before the shift rounds to nearest. For 1.5 × 2.0 = 98304·131072, the
		// shift gives 196608, which is 3.0. An overflowing product becomes 0 through clampToInt.
		return clampToInt(((long) i * (long) j + 32768L) >> 16);
	}

	/**
	 * Divide Fixed32 numbers.
	 *
	 * @param i dividend.
	 * @param j divisor.
	 * @return Fixed32 quotient.
	 */
	public static final int divFix(final int i, final int j) {

		// The dividend is widened to long and shifted up before dividing to keep 16 fraction bits.
		// A zero divisor throws ArithmeticException, and quotients beyond int range become 0.
		return clampToInt(((long) i << 16) / (long) j);
	}

	public static final int sqrtFix(final int i) {
		
		int j;

		// Starts Newton's method at (i + 1.0)/2. For i = 4.0 the guess is 2.5, the first step
		// gives about 2.05, and later steps settle on 2.0. There is no convergence test: exactly 8
		// steps always run.
		j = (i + 65536) >> 1;

		// Newton-Raphson iterations.
		for (int k = 0; k < 8; k++) {

			j = (j + divFix(i, j)) >> 1;
		}

		return j;
	}
	
	/**
	 * Calculate the approximate length of a Fixed32 2-vector (hypotenuse).
	 *
	 * @param i x-value.
	 * @param j y-value.
	 * @return length.
	 */
	public static final int approxHypot(int i, int j) {
		int k;

		if (i < 0) {

			i = -i;
		}
		if (j < 0) {

			j = -j;
		}

		// k becomes the smaller magnitude, so the result is max + min·(1 − 1/2 − 1/4 + 1/16) = max
		// + 0.3125·min. For (3.0, 4.0) this gives about 4.94 against an exact 5.0.
		k = i;
		if (j < i) {

			k = j;
		}

		return i + j - (k >> 1) - (k >> 2) + (k >> 4);
	}

	public static final int approxLen3(int i, int j, int k) {

		int l;

		if (i < 0) {

			i = -i;
		}
		if (j < 0) {

			j = -j;
		}
		if (k < 0) {

			k = -k;
		}

		// Three compare-and-swap steps sort the magnitudes so that i ≤ j ≤ k.
		if (j < i) {

			l = i;			
			i = j;
			j = l;
		}

		if (k < j) {

			l = j;			
			j = k;
			k = l;
		}

		if (j < i) {

			l = i;			
			i = j;
			j = l;
		}

		// Weighted sum: largest + 11/32 middle + 1/4 smallest. For (1, 2, 2) this gives 2 + 0.6875
		// + 0.25 = 2.9375 against an exact 3.
		return k + 11 * (j >> 5) + (i >> 2);
	}
	
	/**
	 * Returns the exponent of a Fixed32 number, estimated by a Taylor series.
	 *
	 * @param i exponent.
	 * @return e^exponent.
	 */
	public static final int expPoly(final int i) {

		final int k, l, m;
		final int n, o, p;
		final int y;

		// Powers are built from earlier ones: k = x², l = x³, m = x⁴, n = x⁵, o = x⁶, p = x⁷, y =
		// x⁸. That keeps the number of mulFix calls low and each rounded once more.
		k = mulFix(i, i);
		l = mulFix(k, i);
		m = mulFix(k, k);
		n = mulFix(m, i);
		o = mulFix(m, k);
		p = mulFix(o, i);
		y = mulFix(m, m);

		// Series terms through x⁸: each power is divided by the matching polyCoef factorial. The
		// last term is divided by the 7! entry and then by 8. expPoly(0) returns 65536, which is
		// 1.0.
		return 65536 + i + divFix(k, polyCoef[2])
				+ divFix(l, polyCoef[3]) + divFix(m, polyCoef[4])
				+ divFix(n, polyCoef[5]) + divFix(o, polyCoef[6])
				+ divFix(p, polyCoef[7]) + divFix(y, polyCoef[7]) / 8;
	}
	
	/** Zero a 3-element vector. */
	public static final void zeroVec3(final int[] v) {

		v[0] = 0;
		v[1] = 0;
		v[2] = 0;
	}

	/** Copy a 3-element vector. */
	public static final void copyVec3(final int[] dest, final int[] src) {

		dest[0] = src[0];
		dest[1] = src[1];
		dest[2] = src[2];
	}
	
	/** Add a pair of 2-element vectors. */
	public static final void addVec2(final int[] dest, final int[] lhs,
			final int[] rhs) {

		dest[0] = lhs[0] + rhs[0];
		dest[1] = lhs[1] + rhs[1];
	}

	/** Add a pair of 3-element vectors. */
	public static final void addVec3(final int[] dest, final int[] lhs,
			final int[] rhs) {

		dest[0] = lhs[0] + rhs[0];
		dest[1] = lhs[1] + rhs[1];
		dest[2] = lhs[2] + rhs[2];
	}
	
	/** Subtract 2-element vectors. */
	public static final void subVec2(final int[] dest, final int[] lhs,
			final int[] rhs) {

		dest[0] = lhs[0] - rhs[0];
		dest[1] = lhs[1] - rhs[1];
	}

	/** Subtract 3-element vectors. */
	public static final void subVec3(final int[] dest, final int[] lhs,
			final int[] rhs) {

		dest[0] = lhs[0] - rhs[0];
		dest[1] = lhs[1] - rhs[1];
		dest[2] = lhs[2] - rhs[2];
	}
	
	/**
	 * Scales each component by the 16.16 factor n, so n = 65536 leaves the vector unchanged.
	 */
	public static final void mulVec3(int[] dest, int[] src, int n) {
		
		dest[0] = mulFix(src[0], n);
		dest[1] = mulFix(src[1], n);
		dest[2] = mulFix(src[2], n);
	}
	
	public static final void divVec3(int[] dest, int[] src, int n) {
		
		dest[0] = divFix(src[0], n);
		dest[1] = divFix(src[1], n);
		dest[2] = divFix(src[2], n);
	}
	
	public static final void mulVec2(int[] dest, int[] src, int n) {
		
		dest[0] = mulFix(src[0], n);
		dest[1] = mulFix(src[1], n);
	}
	
	public static final void divVec2(int[] dest, int[] src, int n) {
		
		dest[0] = divFix(src[0], n);
		dest[1] = divFix(src[1], n);
	}
	
	/**
	 * Rotates by a quarter turn, (x, y) → (−y, x). The x component is saved first so that dest and
	 * src can be the same array.
	 */
	public static final void perpVec2(int[] dest, int[] src) {
		
		int x = src[0];
		
		dest[0] = -src[1];
		dest[1] = x;
	}

	/**
	 * Dot product 2-element vectors.
	 *
	 * @param lhs left 2-element vector.
	 * @param rhs right 2-element vector.
	 * @return Fixed32 dot product.
	 */
	public static final int dotVec2(final int[] lhs, final int[] rhs) {

		return mulFix(lhs[0], rhs[0]) + mulFix(lhs[1], rhs[1]);
	}
	
	/**
	 * Goes through the shared cosOut and sinOut statics, so the values are read straight after
	 * setSinCos.
	 */
	public static final void setVecFromAngle(final int[] v, final int ang,
			final int len) {

		setSinCos(ang, len);

		v[0] = cosOut;
		v[1] = sinOut;
	}
	
	/**
	 * Returns Integer.MIN_VALUE for a zero vector.
	 */
	public static final int angleOfVec(final int[] v) {
		return atan2Fix(v[0], v[1]);
	}
	
	/** Approximate the Fixed32 length of 2-element vector. */
	public static final int approxLenVec2(final int[] v) {

		return approxHypot(v[0], v[1]);
	}

	/** Approximate the Fixed32 length of 3-element vector. */
	public static final int approxLenVec3(final int[] v) {

		return approxLen3(v[0], v[1], v[2]);
	}
	
	/**
	 * Squared length as a 16.16 value; each mulFix in dotVec2 rounds separately.
	 */
	public static final int lenSqVec2(final int[] v) {
		return dotVec2(v, v);
	}
	
	public static final void lerpVec3(final int[] dest, final int[] lhs,
			final int[] rhs, final int m, final int n, final int l) {

		for (int o = 0; o < 3; o++) {

			dest[o] = lerpFix(lhs[o], rhs[o], m, n, l);
		}
	}

	/**
	 * Uses a full-turn period of 411776 units and returns a value from −65536 to 65536.
	 */
	public static final int sinLookup(final int i) {

		int x, j, k, l, m, n;

		x = 1;
		j = 411776;
		// The angle is reduced into one period first, so negative and multi-turn inputs are
		// accepted.
		k = floorMod(i, j);

		// The second half of the period is the first half negated: the sign is recorded and the
		// angle folded back.
		if (k > (j >> 1)) {

			x = -1;
			k -= (j >> 1);
		}

		// Within a half, the part past the quarter mirrors the part before it, so only the quarter
		// table is needed. For k = 102944, which is exactly a quarter, no mirroring happens and
		// the last segment returns sineTable[32] = 65536.
		if (k > (j >> 2)) {

			k = (j >> 1) - k;
		}

		l = 0;

		for (m = 0; m < sineSteps; m++) {

			// n is the end of segment m. The 32 segments are equal slices of the quarter, and the
			// value is linearly interpolated between the two table entries bounding k.
			n = ((j >> 2) * (m + 1)) / sineSteps;

			if (k >= l && k <= n) {

				return x * lerpFix(sineTable[m], sineTable[m + 1], l, n, k);
			}
			l = n;
		}
		return 0;
	}

	/** Get cosine of angle. */
	public static final int cosLookup(final int i) {

		// Shifting the angle forward by a quarter period turns the sine lookup into a cosine.
		return sinLookup(i + (411776 >> 2));
	}

	/**
	 * Get the Fixed32 angle of the vector (x, y) in range -PI to PI (radians).
	 *
	 * @param x x-value as fixed32.
	 * @param y y-value as fixed32.
	 * @return (Fixed32) angle, or <code>Integer.MIN_VALUE</code> if both
	 * values are zero.
	 */
	public static final int atan2Fix(int x, int y) {

		int x1, y1;
		int i;
		int k;

		// A zero vector has no direction and yields the same Integer.MIN_VALUE sentinel that
		// findFirstAngle uses for no input.
		if (x == 0 && y == 0) {

			return Integer.MIN_VALUE;
		}

		// Quadrant setup: k is the base angle (plus or minus a quarter) and i is the direction in
		// which steps move away from it. Both are chosen from the signs of x and y before they are
		// made non-negative.
		i = -1;
		k = (411776 >> 2);
		if (x < 0) {

			i = 1;
			x = -x;
		}

		if (y < 0) {

			i = -i;
			k = -k;
			y = -y;
		}

		// x1 and y1 evaluate y·sin(a) − x·cos(a) at consecutive table angles, reading the table
		// backwards for the cosine. The direction lies where this value changes from non-positive
		// to non-negative.
		x1 = mulFix(y, sineTable[0]) - mulFix(x, sineTable[sineSteps]);
		
		for (int j = 0; j < sineSteps; j++) {
			
			y1 = mulFix(y, sineTable[1 + j]) - mulFix(x, sineTable[sineSteps - 1 - j]);
			
			if (x1 <= 0 && y1 >= 0) {
				
				// lerpFix is given the two endpoint values as its range and 0 as the position, so
				// it returns the angle where the evaluated value crosses zero. Traces: (1.0, 0)
				// reaches the last segment with y1 = 0 and returns 0, and (0, 1.0) stops at once
				// with x1 = 0 and returns 102944, which is a quarter period.
				return lerpFix(k + i * (102944 * j) / sineSteps, 
						 k + i * (102944 * (j + 1)) / sineSteps, x1, y1, 0);
			}
			
			x1 = y1;
		}
		
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Maps any angle into (−205888, 205888], half a period either way. For example 300000 becomes
	 * 300000 − 411776 = −111776.
	 */
	public static final int wrapSigned(final int i) {
		
		int j, k;

		j = 411776;
		k = floorMod(i, j);

		// Wrap k to j/2.
		if (k > (j >> 1)) {

			k -= j;
		}
		return k;
	}

	/**
	 * Wrap an angle to angle range maximum (units).
	 *
	 * @param i angle to wrap.
	 * @return wrapped angle.
	 */
	public static final int wrapAngle(final int i) {

		return floorMod(i, 411776);
	}

	/**
	 * Find the difference between two angles.
	 *
	 * @param i first angle.
	 * @param j second angle.
	 * @return difference between angles.
	 */
	public static final int angleDiff(final int i, final int j) {

		// Gives the shortest signed turn from j to i. For i = 10000 and j = 400000 the raw −390000
		// wraps to 21776.
		return wrapSigned(i - j);
	}
	
	/**
	 * Converts an angle into one of j sectors. With flag set the result truncates; otherwise half
	 * a period is added before dividing so the result rounds to the nearest sector and wraps to 0
	 * at a full turn. With j = 8, a quarter turn gives (205888 + 823552)/411776 = 2, and 411000
	 * gives 8 % 8 = 0.
	 */
	public static final int scaleAngle(final int i, final int j, final boolean flag) {

		int k, l;

		if (flag) {

			return (i * j) / 411776;
		}

		k = 411776;
		l = 205888
			+ i * j;

		return (l / k) % j;
	}
	
	public final int findFirstAngle() {

		int i;

		// Number keys take precedence over game actions, and within each set the first match in
		// array order wins.
		for (i = 0; i < keysA.length; i++) {

			if (isKeyHeld(keysA[i])) {

				return wrapAngle(angleSet[i]);
			}
		}

		for (i = 0; i < keysB.length; i++) {

			if (isGameActionDown(keysB[i])) {

				return wrapAngle(angles2[i]);
			}
		}

		// No direction key held.
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Set the angle from a vector.
	 *
	 * @param x x-value as fixed32.
	 * @param y y-value as fixed32.
	 */
	public static final void setAngle(final int x, final int y) {

		// The result lands in the shared angle field, with Integer.MIN_VALUE for a zero vector.
		angle = atan2Fix(x, y);
	}

	/**
	 * Set the output sine and cosine from an angle.
	 *
	 * @param ang input angle.
	 * @param radius radius of vector.
	 */
	public static final void setSinCos(final int ang, final int radius) {

		// The lookup result is scaled by radius, so radius 65536 gives the unit cosine and sine.
		cosOut = mulFix(radius, cosLookup(ang));
		sinOut = mulFix(radius, sinLookup(ang));
	}
	
	/**
	 * Test if two circles overlap, described by x, y, radius.
	 *
	 * @param lhs left circle.
	 * @param rhs right circle.
	 * @return true if two circles overlap.
	 */
	public static final boolean withinRadius(final int[] lhs, final int[] rhs) {

		// Uses the approximate distance from approxHypot rather than an exact square root. The
		// comparison is strict, so circles that exactly touch do not count.
		return approxHypot(lhs[0] - rhs[0], lhs[1] - rhs[1]) < (lhs[2] + rhs[2]);
	}
	
	/**
	 * Test if a rectangle (left, top, right, bottom) overlaps the bounding
	 * square of a circle (x, y, radius).
	 */
	public static final boolean rectsOverlap(final int[] lhs, final int[] rhs) {

		// Strict comparisons mean shapes that only share an edge do not overlap.
		return Math.max(lhs[0], rhs[0] - rhs[2]) < Math.min(lhs[2],
				rhs[0] + rhs[2]) && Math
				.max(lhs[1], rhs[1] - rhs[2]) < Math.min(lhs[3],
						rhs[1] + rhs[2]);
	}
	
	/**
	 * Test if two rectangles intersect, described by left, top, right, bottom.
	 *
	 * @param lhs left rectangle.
	 * @param rhs right rectangle.
	 * @return true if two rectangles overlap.
	 */
	public static final boolean rectsIntersect(final int[] lhs, final int[] rhs) {

		// Passing null skips writing the intersection and keeps only the overlap test.
		return intersectRects(lhs, rhs, null);
	}
	
	/**
	 * Clip rectangles against other rectangles.
	 *
	 * @param A rectangle 1 described by left, top, right, bottom.
	 * @param B rectangle 2 described by left, top, right, bottom.
	 * @param C clipped rectangle described by left, top, right, bottom.
	 * @return true if rectangles overlap to create an intersection.
	 */
	public static final boolean intersectRects(final int[] A, final int[] B,
			final int[] C) {

		final int l, t, r, b;

		l = Math.max(A[0], B[0]);
		t = Math.max(A[1], B[1]);
		r = Math.min(A[2], B[2]);
		b = Math.min(A[3], B[3]);

		// C receives the max/min bounds even when there is no overlap, and then its left is not
		// less than its right or its top is not less than its bottom.
		if (C != null) {

			C[0] = l;
			C[1] = t;
			C[2] = r;
			C[3] = b;
		}
		return l < r && t < b;
	}
	
	/**
	 * Get the red component of an RGB value.
	 *
	 * @param x packed RGB value.
	 * @return 8-bit red component.
	 */
	public static final int redOf(final int x) {

		return (x >> 16) & 0xFF;
	}

	/**
	 * Get the green component of an RGB value.
	 *
	 * @param x packed RGB value.
	 * @return 8-bit green component.
	 */
	public static final int greenOf(final int x) {

		return (x >> 8) & 0xFF;
	}

	/**
	 * Get the blue component of an RGB value.
	 *
	 * @param x packed RGB value.
	 * @return 8-bit blue component.
	 */
	public static final int blueOf(final int x) {

		return (x >> 0) & 0xFF;
	}
	
	/**
	 * Pack an RGB value together.
	 *
	 * @param r red 8-bit.
	 * @param g green 8-bit.
	 * @param b blue 8-bit.
	 * @return packed RGB value.
	 */
	public static final int packRgb(final int r, final int g, final int b) {

		return ((r & 0xFF) << 16) | ((g & 0xFF) << 8)
				| ((b & 0xFF) << 0);
	}
	
	/**
	 * Interpolate two packed RGB values.
	 *
	 * @param i first RGB.
	 * @param j second RGB.
	 * @param k range first.
	 * @param l range last.
	 * @param m position in range.
	 * @return packed RGB.
	 */
	public static final int lerpColor(final int i, final int j, final int k,
			final int l, final int m) {

		// Each 8-bit channel is interpolated separately. An m outside [k, l] can push a channel
		// past 0 to 255, and packRgb then keeps only its low 8 bits.
		return packRgb(lerpFix(redOf(i), redOf(j), k, l, m),
				lerpFix(greenOf(i), greenOf(j), k, l, m),
				lerpFix(blueOf(i), blueOf(j), k, l, m));
	}
	
    final void initFonts() throws IOException {

    // Four cache slots are allocated, though getFont only accepts ids below fontStyles.length,
    // which is 3.
    fonts = new Font[4];
	}

	static final Font getFont(int fontRef) {
		
		final int id;		
		
		// Only the low 16 bits select the font, so flag bits above them, such as the no-outline
		// bit 0x10000, are ignored here.
		id = fontRef & 0xFFFF;

		if( 0 <= id && id < fontStyles.length ) {
			
			if( fonts[ id ] == null ) {
				
				// Created on first use and cached, so later calls return the same Font object.
				fonts[ id ] = Font.getFont( Font.FACE_PROPORTIONAL,
						fontStyles[id], fontSizes[id] );
			}
			return fonts[ id ];
		
		} else {
			
			return null;
		}
	}

	static final int fontLineHeight(int f) {
		
		int y;
		Font f2;

		y = 0;
		f2 = getFont(f);

		if (f2 != null) {

			// Adds 2 pixels of spacing to the font height, and gives 0 when the font id is not
			// valid.
			y = f2.getHeight() + 2;
		}
		return y;
	}
	
	static final int fontStringWidth(int f, String str) {
		
		int k;
		Font f2;
		
		k = 0;
		
		if( ( f2 = getFont( f ) ) != null ) {
			
			k += f2.stringWidth( str );
		}
		
		return k;
		
	}

	/**
	 * Splits s into lines whose summed character widths stay within l pixels in font f, breaking
	 * at the last space when possible. Returns null when the font id is not valid. With each
	 * character 1 pixel wide and l = 3, "ab cd" yields "ab" and "cd".
	 */
	static final Vector wrapText(final String s, final int f, final int l) {

		int i, j, k;
		int m;
		char c;
		final Vector line;
		final Font f2;
		
		boolean flag;

		f2 = getFont(f);

		if (null != f2) {

			line = new Vector();

			i = 0;
			j = 0;

			k = 0;
			m = s.length();
			c = 0;

			// A line breaks at a newline or when the width limit is passed,
			// preferring the last space seen.
			int t = 0;

			// Runs one step past the end so the final position acts as a newline and flushes the
			// last line.
			while (t <= m) {

				flag = false;
				c = '\n';

				if (t < m) {

					c = s.charAt(t);
				}
				if (c == ' ') {

					// Remembers the latest space as the preferred break point for the current
					// line.
					j = t;
				}

				if (c == '\n') {

					flag = true;

				} else {

					// Width also counts a space at the start of a line, though trim removes it
					// from the stored text.
					k += f2.charWidth(c);

					// Width limit passed.
					if (k > l) {

						flag = true;
					}
				}

				if (flag) {

					// No space on this line, or a forced break: break here.
					if ((j == i) || (c == '\n')) {

						// A forced break, or a line with no space, breaks at the current
						// character, so a single overlong word is cut where it passes the limit.
						j = t;
					}

					// Rewinding t to the break point makes the characters after it start the next
					// line.
					if (j != i) {

						// Use last break point.
						t = j;
					}

					// A breaking space or newline is consumed rather than carried to the next
					// line.
					if (c == '\n' || c == ' ') {

						t++;
					}

					// Add line string.
					line.addElement(s.substring(i, j).trim());

					i = t;
					j = i;
					k = 0;
					continue;
				}

				t++;
			}
			return line;
		}
		return null;
	}
	
	static final void drawString( final Graphics g, final String str,
			int f, final int x, final int y, final int a, final int clr ) {
		
		// Setting bit 16 (0x10000) turns off the outline, so the text is drawn once in clr.
		drawStyledString( g, str, f | 0x10000, x, y, a, clr, 0 );
	}
	
	static final void drawStyledString(final Graphics g, final String str,
			int f, final int x, final int y, final int a, final int c,
			final int h) {

		int product = 0;
		int sum = 0;
		final int f2;
		final Font font;

		final int w, l;

		// Bit 16 of the font reference disables the outline.
		f2 = f & ~0x10000;

		font = getFont(f2);

		if (font == null) {

			return;
		}

		w = font.stringWidth(str);
		l = font.getHeight();
		
		product = x;
		
		// Alignment bits match the Graphics constants HCENTER (1), RIGHT (8), VCENTER (2) and
		// BOTTOM (32). They are applied by hand here so that drawString itself always gets TOP |
		// LEFT.
		if ((a & 1) != 0) {

			product -= w / 2;
		}

		if ((a & 8) != 0) {

			product -= w;
		}

		sum = y;
		
		if ((a & 2) != 0) {
			
			sum -= l / 2;
		}

		if ((a & 32) != 0) {
			
			sum -= l;
		}

		g.setFont(font);

		// With bit 16 clear, the text is first drawn four times in colour h at one-pixel offsets
		// to make an outline, then once in colour c on top.
		if ((f & 0x10000) == 0) {

			g.setColor(h);
			
			g.drawString(str, product - 1, sum, Graphics.TOP | Graphics.LEFT);
			g.drawString(str, product + 1, sum, Graphics.TOP | Graphics.LEFT);
			g.drawString(str, product, sum - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(str, product, sum + 1, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(c);
		g.drawString(str, product, sum, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Replaces %1, %2 and so on with the string form of o[0], o[1] and so on; a null element
	 * becomes "null". Only the first occurrence of each marker is replaced.
	 */
	static final String formatString( final String s, final Object[] o ) {

		String out, a, b;
		
		out = new String( s );
		
		if( null == o ) {
			
			return out;
			
		} else {
			
			// Counting down means %10 is replaced before %1, so %1 cannot match the front of %10.
			for( int m = o.length - 1; m >= 0; m-- ) {
				
				String s3 = new StringBuffer().append(
						"%" ).append( m + 1 ).toString();
				
				int k;
				
				if( ( k = out.indexOf( s3 ) ) >= 0 ) {
				
					b = out.substring( k + s3.length() );
				
					a = null == o[ m ] ? "null" : o[ m ].toString();
					
					out = new StringBuffer().append( out.substring( 0, k ) )
							.append( a ).append( b ).toString();
				}
			}
		}
		
		return out;
	}
	
	static final void drawLines(final Graphics g, final Vector lines,
			final int f, final int x, final int y, final int a, final int c) {

		// Like drawString, this sets the no-outline bit before delegating.
		drawStyledLines(g, lines, f | 0x10000, x, y, a, c, 0);
	}
	
	static final void drawStyledLines(final Graphics g, final Vector lines,
			int f, int x, int y, final int a, final int c, final int h) {

		int n;
		final int f2;
		final Font font;

		f2 = f & ~0x10000;

		font = getFont(f2);

		if (font == null) {

			return;
		}

		// n is the height of the whole block, used so that vertical alignment places the block
		// rather than each line.
		n = font.getHeight() * lines.size();

		if ((a & 2) != 0) {
			
			// Each line is drawn with the same alignment, so for VCENTER half a line is added
			// back. With 3 lines of height 10 at y = 100, the start becomes 90, and lines centred
			// at 90, 100 and 110 fill 85 to 115.
			y = y - n / 2 + font.getHeight() / 2;
		}

		if ((a & 32) != 0) {

			// For BOTTOM, the start moves up by the block height less one line, since each line is
			// also drawn bottom-aligned.
			y = y - n + font.getHeight();
		}

		for (int m = 0; m < lines.size(); m++) {

			drawStyledString(g, (String) lines.elementAt(m), f, x,
					y + m * font.getHeight(), a, c, h);
		}
	}

    protected static final void initKeyArrays() {
                
        keyHeld = new int[ 8 ];
        keyPressedNow = new int[ 8 ];
        keyPrev = new int[ 8 ];
    }

    /**
     * Must run once per frame after the update: last frame's presses move to keyPrev and
     * keyPressedNow empties for the next frame.
     */
    protected final static void updateKeysPrev() {
        
        System.arraycopy( keyPressedNow, 0, keyPrev, 0, 8 );
        clearArray( keyPressedNow );
    }

    protected final static void clearArray( final int[] a ) {

        for( int i = 0; i < 8; i++ ) {

            a[ i ] = 0;
        }
    }

    /**
     * Clear all key states.
     */
    public final static void clearKeys() {

        clearArray( keyHeld );
        clearArray( keyPressedNow );
        clearArray( keyPrev );
    }

    /**
     * Runs on the UI thread. The intro, and then the splash, may consume the key before it reaches
     * the key arrays and onKey.
     */
    protected final void keyPressed(final int i) {

		if (introActive) {

			// During the intro, -7 dismisses it and repaints at once.
			if (i == -7) {

				introActive = false;
				GameMidlet.upgradeMode = false;

				repaint();
				serviceRepaints();

				return;

			}
			// During the intro, -6 opens a web page. Pages 0 to 2 use splashUrls and page 3 uses
			// the first entry of the promo list, after which the splash is closed. With promos
			// off, the upgrade or promo link is chosen instead. openUrl also asks the MIDlet to
			// exit.
			if (i == -6){
				if (RedFaction.showPromos) {
					if (splashIndex < 3) {
						openUrl(splashUrls[splashIndex]);
						handleSplashKey(-7);
					} else if (splashIndex == 3) {
						openUrl(RedFaction.wapUrls[0]);
						handleSplashKey(-7);
					}
				} else {
					if (GameMidlet.upgradeMode) {
						openUrl(RedFaction.upgradeUrl);
					} else {
					openUrl(RedFaction.wapUrls[RedFaction.wapUrlIndex]);
					}
				}
			}
		}

		if (splashActive) {

			// While the splash is shown, every key goes to handleSplashKey and is not recorded.
			if (!splashSkip) {

				handleSplashKey(i);
				return;
			}
		}

		// Key codes -8 and -10 are ignored completely.
		if (-8 == i) {

			return;
		}
		if (-10 == i) {

			return;
		}
		// -6 and -7 are reported through pressKeyInternal only while their soft label, slot 0 or
		// slot 1 respectively, has text.
		if (softLabels[0] != null && i == -6) {

			pressKeyInternal(-6);
		}
		if (softLabels[1] != null && i == -7) {

			pressKeyInternal(-7);
		}

		// Added both as held and as pressed this frame; addKey ignores the code if it is already
		// present or all 8 slots are full.
		addKey(keyHeld, i);
		addKey(keyPressedNow, i);

		instance.onKey(i);
	}
    
    protected final void keyReleased(final int i) {

		// Releases are ignored during the splash, which is consistent with keyPressed not
		// recording keys then.
		if (splashActive) {

			return;
		}

		removeKey(keyHeld, i);
	}
    
    protected final static boolean containsKey( final int[] a, final int i ) {

        for( int m = 0; m < 8; m++ ) {

            if( a[ m ] == i ) {

                return true;
            }
        }
        return false;
    }
    
    /**
     * Check if a key in the key array maps to a game action.
     *
     * @param a key array.
     * @param f game action value.
     * @return true if a key in the array corresponds to the game action.
     */
    protected final static boolean isGameActionHeld(final int[] a,
            final int f ) {

        // getGameAction can throw IllegalArgumentException for a code with no game action; that
        // makes the result false instead of failing the caller.
        try {

            for( int m = 0; m < 8; m++ ) {

                if( a[ m ] != 0 ) {

                    if( instance.getGameAction( a[ m ] ) == f ) {

                        return true;
                    }
                }
            }
            return false;

        } catch( IllegalArgumentException a2 ) {

            return false;
        }
    }

    protected final static boolean addKey( final int[] a, final int i ) {

        // Code 0 is rejected because 0 marks a free slot, and duplicates are rejected so one key
        // uses one slot. Returns false when nothing was added.
        if( i == 0 || containsKey( a, i ) ) {

            return false;
        }
        for( int m = 0; m < 8; m++ ) {

            if( a[ m ] == 0 ) {

                a[ m ] = i;
                return true;
            }
        }
        return false;
    }
    
    protected final static boolean removeKey(final int[] a, final int i) {

        if (0 == i) {

            return false;
        }
        for( int m = 0; m < 8; m++ ) {

            if( a[ m ] == i ) {

                a[ m ] = 0;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reports a key to onKey and counts it as pressed this frame without marking it held, so
     * isKeyHeld stays false for it.
     */
    protected final static void pressKeyInternal(final int i) {

        instance.onKey(i);
        addKey(keyPressedNow, i);
    }
    
    public final static boolean isKeyHeld(final int i) {

        return containsKey(keyHeld, i);
    }

    /**
     * True if the key was pressed during the previous frame, because keyPrev is a copy of
     * keyPressedNow.
     */
    public final static boolean wasKeyHeld(final int i) {

        return containsKey(keyPrev, i);
    }

    public final static boolean isGameActionDown(final int f) {

        return isGameActionHeld(keyHeld, f);
    }

    public final static boolean wasGameActionDown(final int f) {

        return isGameActionHeld(keyPrev, f);
    }
    
    public final static boolean anyKeyHeld() {

        for(int m = 0; m < 8; m++) {

            if(keyHeld[m] != 0) {

                return true;
            }
        }
        return false;
    }
    
    /**
     * Hook called for each recorded key press; empty here.
     */
    public void onKey(final int i) {
    }

    /**
     * Load tile data from a stream and the image name list.
     *
     * @throws IOException on failure.
     */
    public final static void loadResources( final InputStream in )
            throws IOException {

        // Collects garbage first so the tile arrays are allocated with as much free heap as
        // possible.
        System.gc();

        final DataInputStream dis = new DataInputStream( in );
        readTileData( dis );
        dis.close();

        // Fixed table of 11 image slots; ids passed to retainImage, releaseImage and tile ops must
        // be below 11.
        imageRefs = new byte[ 11 ];
        images = new Image[ 11 ];

        // Images.bin holds a short count followed by that many UTF paths, read through
        // readStrings.
        final DataInputStream names = new DataInputStream(
                    instance.getClass().getResourceAsStream( "/Images.bin" ) );
        imageNames = readStrings( names );
        names.close();
    }

    /**
     * Read in tile data from a data stream.
     *
     * @param dis stream.
     * @throws IOException on read fault.
     */
    public final static void readTileData( final DataInputStream dis )
            throws IOException {

        // Layout: a short tile count N, then N records of four rect shorts plus the end offset of
        // that tile's instructions, then the instruction shorts. tileIndex[0] stays 0 and
        // tileIndex[i + 1] is tile i's end, so tile i runs from tileIndex[i] to tileIndex[i + 1].
        tileIndex = new short[ dis.readShort() + 1 ];
        tileRects = new short[ ( tileIndex.length - 1 ) * 4 ];

        for( int i = 0, s = 1; i < tileIndex.length - 1; i++, s++ ) {

            tileRects[ i * 4 + 0 ] = dis.readShort();
            tileRects[ i * 4 + 1 ] = dis.readShort();
            tileRects[ i * 4 + 2 ] = dis.readShort();
            tileRects[ i * 4 + 3 ] = dis.readShort();
            tileIndex[ s ] = dis.readShort();
        }

        // The final end offset is the total instruction length.
        tileData = new short[ tileIndex[ tileIndex.length - 1 ] ];

        for( int i = 0; i < tileData.length; i++ ) {

            tileData[ i ] = dis.readShort();
        }
    }

    /**
     * Load images.
     *
     * @param progress whether to report progress.
     * @param base base progress value.
     * @param range range progress value.
     */
    public final static void loadImages(final boolean progress,
            final int base, final int range) {

        // The flag is cleared by retainImage whenever a count rises from 0, so calls with no new
        // retains return at once.
        if(imagesLoaded) {

            return;
        }

        try {

            for( int i = 0; i < imageRefs.length; i++ ) {

                // Images with a positive count are created if missing, and all others are dropped,
                // so the set ends up matching the counts.
                if( imageRefs[ i ] > 0 ) {

                    if( null == images[ i ] ) {
                    	
                    	final String imagePath;
                    	
                    	imagePath = new StringBuffer().append(
    							"Loading image: " ).append( imageNames[ i ] )
    							    .toString();
    					
    					Console.printLine( imagePath );

                        System.gc();
                        images[ i ] = Image.createImage( imageNames[ i ] );
                    }

                } else {

                    images[ i ] = null;
                }

                if( progress ) {

                    // Progress runs from base at the first image to range at the last, so range is
                    // the end value. With a single image lerpFix sees a zero-width range and
                    // reports base.
                    instance.onProgress( lerpFix( base, range, 0,
                            imageRefs.length - 1, i ) );
                }
            }

            // Set only when every image loaded; after an exception it stays false so the next call
            // tries again.
            imagesLoaded = true;            

        } catch( final Exception e ) {

            Console.logError( e );
        }
    }

    /**
     * Increment an image's ref count.
     *
     * @param i image ID.
     */
    public final static void retainImage( final int i ) {

        // A count rising from 0 means a new image is needed, so the next loadImages call has work
        // to do.
        if( imageRefs[ i ]++ == 0 ) {

            imagesLoaded = false;
        }
    }

    /**
     * Decrement an image's ref count.
     *
     * @param i image ID.
     */
    public final static void releaseImage( final int i ) {

        // Releasing at count 0 does nothing, so the count cannot go negative.
        if( imageRefs[ i ] == 0 ) {

            return;
        }

        if( --imageRefs[ i ] == 0 ) {

            final String imagePath;
        	
        	imagePath = new StringBuffer().append(
					"Unloading image: " ).append( imageNames[ i ] )
					    .toString();
			
			Console.printLine( imagePath );
			
            // The image is dropped at once rather than at the next loadImages.
            images[ i ] = null;
            System.gc();
        }
    }
    
    /**
     * Calculate a tile's on-screen rectangle.
     *
     * @param i logical tile ID.
     * @param x x-position.
     * @param y y-position.
     * @param r output rectangle.
     * @param xf flip flags (1 horizontal, 2 vertical).
     */
    public final static void computeTileRect(int i, int x, int y, int[] r,
			int xf) {

		int t, f, g, v;

		try {

			// Each tile has four shorts in tileRects: x offset, y offset, width and height
			// relative to the anchor.
			int k = i * 4;
			f = tileRects[k++];
			g = tileRects[k++];
			t = tileRects[k++];
			v = tileRects[k];

			if( 0 != ( xf & 1 ) ) {

				// Mirrors the span about the anchor's pixel column. An offset 2 with width 4
				// covers pixels 2 to 5; flipped it becomes −5 and covers −5 to −2.
				f = -( f + t - 1 );
			}

			if( 0 != ( xf & 2 ) ) {

				g = -( g + v - 1 );
			}

			f += x;
			g += y;

			r[ 0 ] = f;
			r[ 1 ] = g;
			r[ 2 ] = f + t;
			r[ 3 ] = g + v;

		} catch( final ArrayIndexOutOfBoundsException a ) {

			// A bad tile id logs and leaves r unchanged, so the caller sees whatever the array
			// held before.
			final String s2 = new StringBuffer().append(
					"g5::Tile_GetScreenRect wrong index " ).append( i )
					    .toString();
			Console.printLine( s2 );

			Console.logError( a );
		}
	}
    
    /**
     * Render a tile (no transformations).
     *
     * @param g graphics context.
     * @param i tile ID.
     * @param x x-position.
     * @param y y-position.
     */
    public final static void drawTile( final Graphics g, final int i,
            final int x, final int y ) {

        drawTileFlags( g, i, x, y, 0 );
    }
    
	/**
	 * Render a tile with transformations.
	 * 
	 * @param g
	 *            graphics context.
	 * @param i
	 *            tile ID.
	 * @param x
	 *            x-position.
	 * @param y
	 *            y-position.
	 * @param fl
	 *            flags (1 horizontal flip, 2 vertical flip, 4 skip calls).
	 */
	public final static void drawTileFlags( final Graphics g, final int i,
			final int x, final int y, int fl ) {

		int b;
		int end;
		int op;
		int offX = 0, offY = 0;

		// clipRectTmp is a shared static. A nested draw in op 4 overwrites it, so an op 0 that
		// follows in the same list uses the nested tile's rectangle.
		computeTileRect( i, x, y, clipRectTmp, fl );

		// Current clip as left, top, right, bottom.
		clipTmp[0] = g.getClipX();
		clipTmp[1] = g.getClipY();
		clipTmp[2] = clipTmp[0] + g.getClipWidth();
		clipTmp[3] = clipTmp[1] + g.getClipHeight();

		// Tiles whose rectangle misses the current clip run no instructions at all, including
		// nested tiles.
		boolean intersects = (Math.max(clipRectTmp[0], clipTmp[0])
				< Math.min(clipRectTmp[2],
						clipTmp[2])
				&& Math.max(clipRectTmp[1],
						clipTmp[1]) < Math.min(
								clipRectTmp[3],
								clipTmp[3]));

		if (intersects) {

			b = tileIndex[i];
			end = tileIndex[i + 1];

			while (b != end) {

				// The low byte of each instruction is the opcode, and the upper bits carry an
				// argument, such as the image id for op 0. Further operands follow as separate
				// shorts.
				op = tileData[b++];

				switch (op & 0xFF) {
					
				case 0: // Image region.

					try {

						final Image imageTmp = images[ op >> 8 ];
						final int srcX = tileData[ b++ ];
						final int srcY = tileData[ b++ ];

                        // The whole tile rectangle is copied from the image at (srcX, srcY).
                        // Horizontal flip maps to transform 2 and vertical flip to 1; these match
                        // Sprite's TRANS_MIRROR and TRANS_MIRROR_ROT180, and both together XOR to
                        // 3, TRANS_ROT180.
                        g.drawRegion( imageTmp, srcX, srcY,
                                clipRectTmp[ 2 ] - clipRectTmp[ 0 ],
                                clipRectTmp[ 3 ] - clipRectTmp[ 1 ],
                                ( 0 != ( fl & 1 ) ? 2 : 0 )
                                        ^ ( 0 != ( fl & 2 ) ? 1 : 0 ),
                                clipRectTmp[ 0 ], clipRectTmp[ 1 ],
                                Graphics.TOP | Graphics.LEFT );
	                        
					} catch (final NullPointerException n) {

						// An image not loaded leaves a null slot; drawRegion then throws, which is
						// logged, and the remaining instructions still run.
						final String s2 = new StringBuffer()
								.append("g5::Tile_Render image ")
								.append(op >> 8).append(" not loaded").toString();
						Console.printLine(s2);
						Console.logError(n);
					}
					break;

				case 1: // Flip horizontally.
					// Flips toggle the flags used by all later instructions in this list and by
					// nested tiles, so two flip ops cancel.
					fl ^= 1;
					break;

				case 2: // Flip vertically.
					fl ^= 2;
					break;

				case 3: // Set offset.
					// Offsets are negated on flipped axes. They shift nested tiles, lines and
					// shapes, but not op 0 regions.
					offX = 0 != (fl & 1) ? -tileData[b++] : tileData[b++];
					offY = 0 != (fl & 2) ? -tileData[b++] : tileData[b++];
					break;

				case 4: // Draw another tile unless skipping.
					if (0 == (fl & 4)) {

						// The nested tile is drawn with the current flags, so flips and the skip
						// bit carry into it.
						drawTileFlags(g, tileData[b++], x + offX, y + offY, fl);

					} else {

						// The tile id operand is still consumed so the read position stays
						// aligned.
						b++;
					}
					break;

				case 5: { // Skip following calls unless on the given animation frame.
					final int frame = tileData[b++];
					final int period = tileData[b++];
					final int count = tileData[b++];

					// Compares the frame against the millisecond clock. With period 100 and count
					// 4, frameTime 1250 gives 12 % 4 = 0, so calls guarded by frame 0 run. The
					// skip bit only affects op 4.
					if (frame == frameTime / period % count) {

						fl &= ~4;

					} else {

						fl |= 4;
					}
					break;
				}

				case 6: // Color.
					// Two shorts form the colour: the first gives the upper 16 bits and the
					// second, masked to avoid sign extension, the lower 16.
					g.setColor( (tileData[ b++ ] << 16) | ( tileData[ b++ ] & 0xFFFF ) );
					break;

				case 10: { // Line.
					final int x0 = x + offX;
					final int y0 = y + offY;
					// Line end deltas are negated on flipped axes so the line mirrors with the
					// tile.
					final int dx = 0 == (fl & 1) ? tileData[b++] : -tileData[b++];
					final int dy = 0 == (fl & 2) ? tileData[b++] : -tileData[b++];

					g.drawLine(x0, y0, x0 + dx, y0 + dy);
					break;
				}

				case 11:
				case 12:
				case 13:
				case 14: { // Rectangles and ovals.
					final int w = tileData[b++];
					final int h = tileData[b++];
					// On a flipped axis the origin moves back by the size so the shape extends in
					// the mirrored direction.
					final int px = x + offX + (0 == (fl & 1) ? 0 : -w);
					final int py = y + offY + (0 == (fl & 2) ? 0 : -h);

					switch (op & 0xFF) {

					case 11:
						g.fillRect(px, py, w, h);
						break;

					case 12:
						g.drawRect(px, py, w, h);
						break;

					case 13:
						g.fillArc(px, py, w, h, 0, 360);
						break;

					case 14:
						g.drawArc(px, py, w, h, 0, 360);
						break;
					}
					break;
				}

				default:
					break;
				}
			}
		}
	}
     
	/**
	 * Reads a three-level short array through readShortCube; clips are fetched by index with
	 * getTiledClip.
	 */
	public static final void loadTiledClips( final DataInputStream in )
			throws IOException {

		tiledClips = readShortCube(in);

		final String s2;

		s2 = new StringBuffer().append(tiledClips.length).append(
				" tiled clips loaded").toString();
		Console.printLine(s2);
	}

	public final static short[][] getTiledClip(final int m) {

		return tiledClips[m];
	}
	
	/**
	 * Resource layout: a short entry count, then each entry as an int byte length followed by its
	 * bytes. Returns the stream positioned at entry i's data, with streamSkip set to that entry's
	 * length, or null after logging if the index is out of range or reading fails.
	 */
	public final static DataInputStream openResourceAt(final String s, int i) {

		final DataInputStream dis = new DataInputStream(instance.getClass()
				.getResourceAsStream(s));
		
    	if( null == dis ) {

            return dis;
        }
    	
		try {

			final int n = dis.readShort();

			if (i < 0 || i >= n) {

				throw new ArrayIndexOutOfBoundsException(i);
			}

			// Earlier entries are passed over by reading each length and skipping that many bytes.
			while (i-- > 0) {

				streamSkip = dis.readInt();

				dis.skip(streamSkip);
			}

			streamSkip = dis.readInt();

		} catch (final Exception e) {

			Console.logError(e);
			return null;
		}
		return dis;
	}
	
	public final static byte[] readBytes( final DataInputStream dis )
            throws IOException {
        
        // An int length prefix followed by that many bytes, the format used for sound data.
        final byte[] bytes = new byte[ dis.readInt() ];
        dis.readFully( bytes );
        return bytes;
    }
	
	public final static String[] readStrings( final DataInputStream dis )
            throws IOException {

        // Counts are shorts, so lists longer than 32767 cannot be written or read in this format.
        final String[] a = new String[ dis.readShort() ];
        
        for( int m = 0; m < a.length; m++ ) {

            a[ m ] = dis.readUTF();
        }
        return a;
    }

    public final static void writeStrings( final DataOutputStream dos,
            final String[] a ) throws IOException {

        // The exact inverse of readStrings: a short count followed by UTF strings.
        dos.writeShort( a.length );

        for( int m = 0; m < a.length; m++ ) {

            dos.writeUTF( a[ m ] );
        }
    }
    
    public final static short[] readShorts(final DataInputStream dis)
			throws IOException {

		final short[] A;

		A = new short[dis.readShort()];

		for( int m = 0; m < A.length; m++ ) {
			
			A[m] = dis.readShort();
		}
		
		return A;
	}
    
    /**
     * A short row count, then each row as readShorts reads it, so rows may differ in length.
     */
    public final static short[][] readShortMatrix(final DataInputStream dis)
			throws IOException {

		final short[][] A;

		A = new short[dis.readShort()][];

		for( int m = 0; m < A.length; m++ ) {
			
			A[m] = readShorts( dis );
		}

		return A;
	}
    
    public final static short[][][] readShortCube(final DataInputStream dis)
			throws IOException {

		final short[][][] A;
		
		A = new short[dis.readShort()][][];

		for( int m = 0; m < A.length; m++ ) {
			
			A[m] = readShortMatrix( dis );
		}

		return A;
	}
    
    public final static int[] readInts(final DataInputStream dis)
			throws IOException {

		final int[] out;

		out = new int[dis.readShort()];

		for( int m = 0; m < out.length; m++ ) {
			
			out[m] = dis.readInt();
		}
		
		return out;
	}
    
    public final static void writeInts(final DataOutputStream dos, final int[] a)
			throws IOException {

		dos.writeShort(a.length);

		for( int m = 0; m < a.length; m++ ) {
			
			dos.writeInt( a[m] );
		}
	}
    
    public final static int[][] readIntMatrix(final DataInputStream dis)
			throws IOException {

		final int[][] A;

		A = new int[dis.readShort()][];

		for( int m = 0; m < A.length; m++ ) {
			
			A[m] = readInts( dis );
		}

		return A;
	}

    public final static void writeIntMatrix(final DataOutputStream dos,
			final int[][] A) throws IOException {

		dos.writeShort(A.length);

		for( int m = 0; m < A.length; m++ ) {
			
			writeInts( dos, A[m] );
		}
	}
    
    /**
     * The field order, music then blood, must match writeSettings. Blood is forced off unless the
     * Blood-Select app property is exactly "true".
     */
    static final void readSettings(final DataInputStream dis)
			throws IOException {

		setMusicOn(dis.readBoolean());
		setBloodOn(dis.readBoolean());

		if (!isBloodSelectEnabled()) {

			setBloodOn(false);
		}
	}

    static final void writeSettings( final DataOutputStream dos )
            throws IOException {

        dos.writeBoolean( isMusicOn() );
        dos.writeBoolean( isBloodOn() );
    }
    
    public final static void setSoundOn( final boolean f ) {

        // Only a false argument makes setSoundsPaused act, so turning sound off stops every
        // player, while turning it on only changes the flag.
        setSoundsPaused( f );
        soundOn = f;
    }

    public final static boolean isSoundOn() {

        return soundOn;
    }

    public final static void toggleSound() {

        setSoundOn( !isSoundOn() );
    }

    public final static boolean isMusicOn() {

        return musicOn;
    }

    public final static void setMusicOn( final boolean f ) {

        musicOn = f;
    }

    public final static void toggleMusic() {

        setMusicOn( !isMusicOn() );
    }

    public final static boolean isBloodOn() {

        return bloodOn;
    }

    public final static void setBloodOn( final boolean f ) {

        bloodOn = f;
    }

    public final static void toggleBlood() {

        setBloodOn( !isBloodOn() );
    }

    public final static boolean isBloodSelectEnabled() {

        // A missing property counts as false.
        final String prop = midlet.getAppProperty( "Blood-Select" );

        return null == prop ? false : prop.equals( "true" );
    }

    static final void loadSounds( boolean progress,
            final int base, final int range ) {

        try {
            final DataInputStream dis;
        	// Sounds.bin: a short count, then per sound a length-prefixed byte block, a UTF
        	// content type, an int priority and a boolean loop flag.
        	dis = new DataInputStream( instance.getClass().getResourceAsStream( "/Sounds.bin" ) );

            final short count = dis.readShort();

            soundBytes = new byte[ count ][ ];
            soundTypes = new String[ count ];

            players = new Player[count];            
            soundPriority = new int[count];
            soundLoops = new boolean[count];

            for(int m = 0; m < players.length; m++) {
            	
                Console.printLine( new StringBuffer().append(
                        "Loading sound: " ).append( m ).toString() );

                soundBytes[ m ] = readBytes( dis );
                soundTypes[ m ] = dis.readUTF();
                soundPriority[ m ] = dis.readInt();
                soundLoops[ m ] = dis.readBoolean();
                
                // Players for non-looping sounds are created up front; looping ones wait until
                // playSound needs them.
                if( !soundLoops[ m ] ) {
                	
                	prepareSound( m );
                }

                if( progress ) {

                    // Progress runs from base toward range as m/count, reaching just short of
                    // range on the last sound.
                    instance.onProgress( lerpFix( base, range, 0, players.length, m ) );
                }
            }

            dis.close();

        } catch( final Exception e ) {

            Console.logError( e );
        }

        setSoundsPaused( true );
        // The worker holds soundLock while playing, then waits. Each notify plays the current
        // pendingSound and clears it. The first pass plays −1, which playSound ignores. It ends
        // when stopSoundThread nulls soundThread and notifies.
        soundThread = new Thread(new Runnable() {

			@Override
            public final void run() {

                while (null != soundThread) {

                    synchronized (soundLock) {

                        try {

                            playSound(pendingSound);
                            // Cleared before waiting so a later wake-up without a new request
                            // plays nothing.
                            pendingSound = -1;

                            soundLock.wait();

                        } catch (final Exception e) {
                        }
                    }
                }
            }
		});
        soundThread.start();
    }
    /** Stop the sound thread if running. */
	public static final void stopSoundThread() {

        synchronized (soundLock) {

            // The worker's loop condition reads this field, so nulling it and then notifying lets
            // the thread finish.
            soundThread = null;

            pendingSound = -1;
            soundLock.notify();
        }
    }

	static final boolean prepareSound(final int i) {

		final Player player;

		// An existing player is reused; playSound closes other players, so a sound may be
		// re-created here from its stored bytes.
		if (null != players[i])
			
			return true;

		else {

			System.gc();

			// Empty data or an empty content type means there is nothing to play.
			if (soundBytes[i].length == 0) {
				
				return false;
				
			}
			if (soundTypes[i].length() == 0) {

				return false;
			}

			try {
				
				player = Manager.createPlayer(new ByteArrayInputStream(
						soundBytes[i]), soundTypes[i]);
				
				player.addPlayerListener(instance);
				player.realize();

				players[i] = player;

				// 200 is Player.REALIZED; the player is stored even when it has not reached that
				// state, but false is then returned.
				if (player.getState() >= 200) {

					return true;

				} else {
					
					return false;
				}

			} catch (final Exception e) {
				
				return false;
			}
		}
	}

    static final void setSoundsPaused( final boolean flag ) {

        // Relies on GameMidlet.instance being this canvas. A true flag while paused returns early.
        if( ( (GameBaseCanvas)GameMidlet.instance ).paused && flag ) {

            return;
        }

        // Takes soundLock so stopping players cannot overlap the worker thread starting one.
        synchronized( soundLock ) {

            try {

                for( int m = 0; m < players.length; m++ ) {

                    Player p = players[ m ];

                    // Only a false flag acts: it stops every player.
                    if( null != p && !flag ) {

                        if( flag ) {

                            p.prefetch();

                        } else {

                            p.stop();
                        }
                    }
                }

            } catch( final Exception e ) {

                Console.logError( e );
            }
        }
    }
   
    static final void requestSound( final int i ) {

        synchronized( soundLock ) {

            pendingSound = i;
            soundLock.notify();
        }
    }
    
    /**
     * Play sound.
     *
     * @param i sound ID.
     */
    static final void playSound(final int i) {

		final int j;
		final Player player;

		// Mute and the sound setting are checked first, and ids outside the player array are
		// ignored.
		if (soundMuted || !isSoundOn()) {

			return;

		} else {

			if (i < 0 || i >= players.length) {

				return;
			}
			
			j = findPlayingSound();
			if (-1 != j) {
				
				// A sound that is already playing wins ties: the request goes ahead only if its
				// priority is strictly higher. With priority 3 playing, a 3 is dropped and a 4
				// replaces it.
				if (soundPriority[i] <= soundPriority[j]) {
					
					return;
				}
			}

			try {
				
				final String s2;
				
				s2 = new StringBuffer().append( "playSound " ).append( i )
						.toString();
				Console.printLine( s2 );

				// Release every other player.
				for( int m = 0; m < players.length; m++ ) {

					// Every other player is stopped, closed and dropped, so at most one player
					// exists after this and its media resources are freed first.
					if( null != players[ m ] && i != m ) {

						players[ m ].stop();
						players[ m ].close();
						players[ m ] = null;
					}
				}

				if( !prepareSound( i ) ) {
				    return;
				}

				// Sound 1 is prepared but not started here.
				if( i == 1 ) {
				    return;
				}

				player = players[ i ];

				player.prefetch();
				player.start();
				
				final VolumeControl v;

				v = (VolumeControl) player.getControl( "VolumeControl" );

				// VolumeControl levels run from 0 to 100, so 20 is a low level.
				v.setLevel( 20 );

			} catch (final Throwable e) {

				Console.logError(e);
			}
		}
	}
    
	/**
	 * Clears any pending request and stops players that are prefetched or started, leaving them
	 * allocated for reuse.
	 */
	static final void stopAllSounds(final boolean tmp) {
		synchronized (soundLock) {

			pendingSound = -1;

			try {

				for (int m = 0; m < players.length; m++) {

					final Player player;

					player = players[m];

					if (null != player) {

						if (player.getState() == Player.PREFETCHED
								|| player.getState() == Player.STARTED) {

							player.stop();
						}
					}
				}

			} catch (final Exception e) {

				Console.logError(e);
			}
		}
	}
     

    static final int findPlayingSound() {

        Player p;

        // Scans from the highest index down and returns the first started player, or −1.
        for( int m = players.length - 1; m >= 0; m-- ) {

            p = players[ m ];

            if( null != p ) {

                if( p.getState() == Player.STARTED ) {

                    return m;
                }
            }
        }

        return -1;
    }

    static final boolean isSoundPlaying( final int i ) {

        Player p;

        p = players[ i ];

        if( null == p ) {

            return false;
        }

        if( p.getState() == Player.STARTED ) {

            return true;
        }

        return false;
    }

    public final void playerUpdate( final Player player, final String event,
            final Object data ) {

        if( PlayerListener.END_OF_MEDIA == event ) {

            try {

                // Stopping on end of media moves the player out of STARTED, so findPlayingSound
                // and the priority check no longer see it.
                player.stop();
                
            } catch (final MediaException e) {

                Console.logError(e);
            }
         }
        
	}

    /**
     * With true, remembers the sound that is playing as a pause begins, keeping an earlier record
     * if one exists. With false, asks the worker to play the remembered sound again from the start
     * and forgets it.
     */
    public final static void setPlayingFlag( final boolean wasActive ) {

        Player sound;

        if( wasActive ) {

            if( -1 != playingIndex ) {

                return;
            }

            playingIndex = findPlayingSound();

            if( -1 != playingIndex ) {

                sound = players[ playingIndex ];
                
                sound.getMediaTime();
            }
            
        } else {

            if( -1 != playingIndex ) {

                requestSound( playingIndex );
                playingIndex = -1;
            }
        }
    }

    void initGame() throws IOException {

        Console.printLine( "g5.Init()" );

        Console.printMemory();

        // These are created before the key arrays and fonts.
        new Unit();

        new UnitStats();

		// Key arrays and the font cache must exist before any key event, font lookup or text
		// drawing.
		initKeyArrays();

		initFonts();

        Console.printLine( "g5.Init(): Created Renderer" );

        Console.printMemory();
    }
    
    void onDestroy() {

        // Stop all sound output and terminate sound thread.
        stopAllSounds(true);
        stopSoundThread();
        
        Console.close();
        Console.printLine( "Debug service stopped" );
    }

    public final void hideNotify() {

        if( !destroyed ) {

            pauseCanvas();
        }
    }
    public final void showNotify() {

        resumeCanvas();
    }

    public final void startThread() {
        
        // The frame loop runs on its own thread; calling this twice would start two loops over the
        // same state.
        new Thread(this).start();
    }
    
    public synchronized final void pauseCanvas() {

        paused = true;
    }

    public synchronized void resumeCanvas() {

        paused = false;
    }

    public final void markDestroyed() {

        // Clearing paused lets the loop, which sleeps 200 ms per pass while paused, reach the
        // destroyed check without pause handling.
        paused = false;
        destroyed = true;
    }

    public void resetState() {

        clearKeys();

        // Zeroing lastFrameTime makes the next frame's delta 0.
        lastFrameTime = frameTime = 0;
        frameCount = 0;
    }

    protected boolean shouldRepaintLoop() {

        return true;
    }
    
    public final void run() {

        try {

            while( !destroyed ) {

                synchronized( this ) {

                    // Handled once per change: stale keys are dropped whenever the pause state
                    // flips.
                    if( paused != wasPaused ) {

                        wasPaused = paused;

                        clearKeys();

                        if( paused ) {

                            // The playing sound is recorded before setSoundsPaused(false) stops
                            // every player; in the other order findPlayingSound would see nothing
                            // playing.
                            setPlayingFlag( paused );

                            setSoundsPaused( false );

                        } else {

                            // On resume this only clears players when the canvas is still marked
                            // paused, so in practice the work is the replay that follows.
                            setSoundsPaused( true );

                            if( shouldRepaintLoop() ) {

                                setPlayingFlag( paused );
                            }
                        }
                    }
                }

                if( paused ) {

                    Thread.sleep( 200 );
                    // Zeroed so the first frame after resuming has a delta of 0 instead of the
                    // whole paused span.
                    lastFrameTime = 0;

                } else {

                    frameTime = currentTimeMillis();

                    // Frame delta is 0 on the first frame.
                    frameDelta = ( 0 == lastFrameTime ? 0 : ( frameTime - lastFrameTime ) );

                    // Clamp so we don't update beyond a time threshold.
                    frameDelta = Math.min( frameDelta, 100 );

                    lastFrameTime = frameTime;
                    frameCount++;

                    onUpdate( (int)frameDelta );

                    // Painting happens synchronously between update and render, because
                    // requestRepaint calls serviceRepaints.
                    requestRepaint();

                    onRender( (int)frameDelta );

                    Thread.yield();

                    // Key rollover comes last, so onUpdate and onRender see the presses collected
                    // since the previous frame.
                    updateKeysPrev();
                }

                // Console commands are also serviced while paused, since this runs on every pass
                // of the loop.
                Console.runPendingCommands();
            }

        } catch( Throwable e ) {

            Console.logError( e );
        }

        // Reached when destroyed is set or after any Throwable is logged, and it ends the MIDlet
        // either way.
        midlet.notifyDestroyed();
    }
    
    public final void paint( final Graphics g ) {

		if (introActive) {
			
			g.setColor(0x000000);
			
			g.fillRect(0, 0, 208, 208);
			
			// Label text 54 is wrapped to 178 pixels and drawn centred (alignment 3 is HCENTER |
			// VCENTER) at the screen middle, with labels 9 and 8 passed to drawLabels as the left
			// and right soft key texts.
			GameBaseCanvas.drawLines(g, GameBaseCanvas.wrapText(getLabelText(54), 0, 178), 0, 104, 104, 3, 0xFE9807);
			drawLabels(g, margin, screenHeight - softKeyHeight - bottomMargin, screenWidth - 2 * margin, softKeyHeight, getLabelText(9), getLabelText(8));
			
			return; 
		}
    	
     if( null == g ) {		 	 
		 	 return;		 	 
		  }
		
		final Graphics g2 = g;
		final long now;
		
        	// Soft keys are drawn first, so the splash drawn below covers them.
        	if(renderState == 0){ 
        		paintSoftKeys( g2 ); 
        	}

       if (splashActive && !splashSkip) {

			drawSplash(g);
			
			return;
		}
        
        now = System.currentTimeMillis();

        // Fps windows are at least one second long; each closes by adding its duration and frame
        // count to the running totals.
        if (now - fpsStart >= 1000L) {

        	fpsTotal += now - fpsStart;
            fpsSum += fpsFrames;

            fpsStart = now;
            fpsFrames = 0;
        }

        ++fpsFrames;
    }
    
    public final void paintSoftKeys( final Graphics g ) {
    	
        if( !shouldDrawLabels( g ) ) {
        	
        	return;
        	
        }
        
        // Resets the clip to the whole screen so earlier clipping cannot hide the labels.
        g.setClip( 0, 0, screenWidth, screenHeight );
        
        if( softLabels[ 0 ] != null || softLabels[ 1 ] != null ) {
        	
            // Slot 1 is passed as drawLabels' left argument and slot 0 as its right.
            drawLabels( g, margin, screenHeight - softKeyHeight - bottomMargin, screenWidth - 2 * margin, softKeyHeight, softLabels[ 1 ], softLabels[ 0 ] );
        }
    }
    
    public final void requestRepaint() {

        synchronized( this ) {

            if( paused ) {

                return;
            }
        }

    	// Setting renderState to 0 makes paint() draw the soft keys on this repaint.
    	if( renderState != 0 ) {

    		renderState = 0;
    	}
        
        repaint();

        // serviceRepaints blocks until paint() has finished, so the frame is drawn before run()
        // calls onRender.
        serviceRepaints();
    }

    /**
     * Manage the push/pop display of soft labels via labels.
     *
     * @param a new left soft label as ID.
     * @param b new right soft label as ID.
     */
    public final void pushLabels( final int a, final int b ) {

        // The current texts and ids are saved as one four-element entry, and popLabels restores
        // them in that order.
        stateStack.push( new Object[]{ softLabels[ 0 ], softLabels[ 1 ], new Integer( softLabelIds[ 0 ] ), new Integer( softLabelIds[ 1 ] ) } );
        setLabelsFromIds( a, b );
    }

    public final Object[] popLabels() {

        // Popping an empty stack clears both labels and their ids to −1, and returns null.
        Object[] saved = stateStack.empty() ? null : (Object[])stateStack.pop();
        
        if( null == saved ) {
        	
            setLabels( null, null, -1, -1 );

        } else {
        	
            setLabels( (String)saved[ 0 ],
                    (String)saved[ 1 ],
                    ((Integer)saved[ 2 ]).intValue(),
                    ((Integer)saved[ 3 ]).intValue() );
        }

        return saved;
    }
    
    public final void setLabelsFromIds( final int left, final int right ) {
    	
        // A negative id gives a null label, which paintSoftKeys does not draw.
        setLabels( left >= 0 ? getLabelText( left ) : null, right >= 0 ? getLabelText( right ) : null, left, right );
    }

    /**
     * Set a soft label from a text ID.
     *
     * @param slot label index.
     * @param ID label text key ID, or -1 for null.
     */
    public final void setLabelId( final int slot, final int ID ) {
    	
        setLabel( slot, ID >= 0 ? getLabelText( ID ) : null, ID );
    }

    public final void setLabels( final String left, final String right, int leftId, int rightId ) {
    	
        setLabel( 0, left, leftId );
        setLabel( 1, right, rightId );
    }

    public final void setLabel( final int i, final String labelText, final int labelId ) {
    	
        // Text is compared by reference together with the id, so only an identical string object
        // and id count as unchanged.
        if( softLabels[ i ] == labelText && softLabelIds[ i ] == labelId ) {
        	
            return;
        }
        
        softLabels[ i ] = labelText;
        softLabelIds[ i ] = labelId;
    }

    public final void commandAction( final Command cmd, final Displayable d ) {
    }

    protected void onUpdate( final int i ) {
    }

    protected void onRender( final int i ) {
    }

    public void drawLabels( final Graphics g, final int x, final int y,
            final int width, final int height, final String left,
            final String right ) {
    }

    public boolean shouldDrawLabels( final Graphics g ) {

        return true;
    }

    public final static void saveClip( final Graphics g,
            final int[] clip ) {
            
        // Stores the clip as left, top, right, bottom, the same layout as intersectRects and
        // clipToRect use.
        clip[ 0 ] = g.getClipX();
        clip[ 1 ] = g.getClipY();
        clip[ 2 ] = g.getClipX() + g.getClipWidth();
        clip[ 3 ] = g.getClipY() + g.getClipHeight();
    }

    public final static void restoreClip( final Graphics g,
            final int[] clip ) {

        g.setClip( clip[ 0 ], clip[ 1 ], clip[ 2 ] - clip[ 0 ],
                clip[ 3 ] - clip[ 1 ] );
    }

    public final static void clipToRect( final Graphics g,
            final int[] area ) {

        // clipRect narrows the current clip to its intersection with area, and restoreClip undoes
        // that.
        g.clipRect( area[ 0 ], area[ 1 ], area[ 2 ] - area[ 0 ],
                area[ 3 ] - area[ 1 ] );
    }

    public String getLabelText( int i ) {

        // Returns null here; subclasses supply the real label text.
        return null;
    }

    static final long currentTimeMillis() {

        return System.currentTimeMillis();
    }
       
    void onProgress( int i ) {
    }

	public final void openUrl(String url) {
		
		try {
		
			// The MIDlet is asked to exit after the platform request. If the request throws, the
			// exception is dropped and the app keeps running.
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
			
		} catch (Exception e) {
			
		}
	}
	
	public final void loadSplash() {
		
		try {
			
			splashIndex = 0;		
			splashImages = new Image[5];
			
	    	// All five images must load; any failure leaves splashActive false, so no splash is
	    	// shown.
	    	for (int i = 0; i < splashImages.length; i++) {
	    		splashImages[i] = Image.createImage(splashPaths[i]);	    			    		
	        }
	    	
	    	splashActive = true;
	    	
	    	requestRepaint();
	    	
		} catch (Exception e) {
			
		}
	}

	public final void drawSplash(final Graphics g) {
		
		Graphics tmp = g;
		
		g.setColor(0x000000);
		
		tmp.fillRect(0, 0, 208, 208);
		
		// The current page is centred on the 208-pixel screen, and image 4 is then drawn as a
		// banner over a white strip at the top.
		tmp.drawImage(splashImages[splashIndex], 104, 104, Graphics.VCENTER | Graphics.HCENTER);
				
		tmp.setColor(0xFFFFFF);
		tmp.fillRect(0, 0, 208, splashImages[4].getHeight());
		tmp.drawImage(splashImages[4], 104, 0, Graphics.TOP | Graphics.HCENTER);
		
		// Page 0's width sets the layout for every page's arrows and hint box.
		int width = splashImages[0].getWidth();
		int x = (208 - width) / 2;
		
		int decorStep = 25;
		
		int borderWidth = 5;
		
		// Arrow markers either side of the image.
		for (int i = 0; i < decorStep; i++) {
		 
			// Column i on each side is 2·(25 − i) − 1 pixels tall, from 49 pixels next to the
			// image down to 1 pixel, which forms a triangle pointing away from the image.
			tmp.fillRect(x - borderWidth - i, 104 - (decorStep - i), 1, ((decorStep - i) * 2) - 1);
			tmp.fillRect(width + x + borderWidth + i + 1, 104 - (decorStep - i), 1, ((decorStep - i) * 2) - 1);			
		}
		
		tmp.setColor(0x000000);
		
		// The 4 and 6 labels sit on the arrows to show which keys turn the page.
		tmp.drawString("4", x - borderWidth - 2, 97, Graphics.TOP | Graphics.RIGHT);
		tmp.drawString("6", width + x + borderWidth + 6, 97, Graphics.TOP | Graphics.LEFT);

		tmp.setColor(0xFFFFFF);
		
		final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		final int h = f.getHeight();
		
		tmp.setFont(f);
		
		tmp.drawString("SELECT", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		tmp.drawString("BACK", 208, 208, Graphics.BOTTOM | Graphics.RIGHT);	
	
		nowTime = System.currentTimeMillis();
		
		if (hintStart == 0) {
			
			hintStart = nowTime;
		}
		
		// The hint blinks on a 2000 ms cycle: hidden for the first second and shown for the
		// second, after which hintStart resets.
		if ((nowTime - hintStart) > 2000) {
			
			hintStart = nowTime;
		} else if ((nowTime - hintStart) > 1000) {
			
			tmp.setColor(0xFFFFFF);
			
			int y = 104;
			
			// Page 3 draws the visit hint lower, below the image, instead of over the screen
			// centre.
			if (splashIndex == 3) {
				
				currentHint = hintVisit;
				y = 208 - (208 - splashImages[0].getHeight()) / 2 + 10;
				
			} else {
				
				currentHint = hintSelect;
			}
			
			tmp.fillRect(x + 1, y - 25, width, 50);
			tmp.setColor(0x000000);
			
			Vector tempVector = GameBaseCanvas.wrapText(currentHint, 0, width - 2);
			
			for (int i = 0; i < tempVector.size(); i++) {
				
				tmp.drawString((String) tempVector.elementAt(i), 104, y - (h >> 1) + (h * i), Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		
		// no text for splash logo
		if (splashIndex < 3) {
			
			tmp.setColor(0xFFFFFF);
			
			// Captions may wrap 20 pixels wider than the image and start just below it.
			Vector tempVector = GameBaseCanvas.wrapText(splashTexts[splashIndex], 0, width + 20);
			
			for (int i = 0; i < tempVector.size(); i++) {
				
				tmp.drawString((String) tempVector.elementAt(i), 104, 208 - (208 - splashImages[0].getHeight()) / 2 + 5 + (h >> 1) + (h * i), Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
	
	public final void handleSplashKey(int keycode) {
		
		// Left or 4 steps back and right or 6 steps forward, wrapping between pages 0 and 3; page
		// 4 is never shown as a page.
		if (getGameAction(keycode) == Canvas.LEFT || keycode == Canvas.KEY_NUM4) {
			
			splashIndex--;
			
			if (splashIndex < 0) {
				
				splashIndex = 3;
				
				return;
			}
			
		} else if (getGameAction(keycode) == Canvas.RIGHT || keycode == Canvas.KEY_NUM6) {
			
			splashIndex++;
			
			if (splashIndex > 3) {
				
				splashIndex = 0;
				
				return;
			}			
			
		} else if (keycode == -6 || keycode == -5 || keycode == Canvas.KEY_NUM5) {
			
			// Select keys open the intro screen; keyPressed then handles -6 and -7 there.
			introActive = true;
			
		} else if (keycode == -7) {
			
			// Closing drops the splash images, so a new loadSplash is needed before the splash can
			// be shown again.
			splashActive = false;
			splashIndex = 0;
			
			splashImages = null;
		}
		
	}
}
