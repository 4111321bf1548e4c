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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {
	// Pause state tracking
    private boolean wasPaused;
    static boolean paused;
    
    // Screen dimensions
    public static int screenWidth;
    public static int screenHeight;
    static {
		screenWidth = 240;
		screenHeight = 320;
	}
    // Game loop timing
    private long deltaTime;
    long lastFrameTime;
    
    private int tickOffset = 0;
    private int tickCounter = 0;


	// Exit flag
    private boolean quitting;
    private Canvas2 renderer;
    public static MIDlet midlet; // MIDlet reference for lifecycle control
    public static GameScreen instance;// Static singleton instance of the game, accessible across classes
    public static Display display;
	private static Graphics graphics;
	private String[] softKeyLabels = new String[2];
	protected int[] softKeyValues = new int[2];
	
	private static long fpsWindowStart = 0L;
	private static int fpsFrames = 0;
	protected static long totalTime = 0L;
	protected static int totalFrames = 0;
	
	static long frameTime;
	private static int frameCount;
	
    GameScreen(MIDlet midlet) {
        // false keeps key events going to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        instance = this; // Set singleton instance for global access
        GameScreen.midlet = midlet; // Store MIDlet reference for lifecycle management
        display = Display.getDisplay(midlet); // Get display instance for rendering
        display.setCurrent(this); // Set this canvas as the current screen in display
        graphics = getGraphics();
        boolean fileOpened = ConsoleLog.open();
        if (fileOpened) {
        	ConsoleLog.print("Debug service started");
        }
    }

    public static void quit() {
		paused = false; // resume if paused, so the game loop can process quit
		// paused is cleared first so the loop is not sleeping in the paused branch and can see
		// quitting.
		instance.quitting = true;
        instance.shutdown();
    }
    
    public static int randomInt(int maxValue) {
        // Returns a random integer in [0, maxValue) using rejection sampling to avoid modulo bias
        int result = 0;
        // maxValue zero or negative returns 0.
        if (maxValue > 0) {
            int positiveRand;
            do {
                // Masking the sign bit gives a value in [0, 2^31).
                positiveRand = random.nextInt() & 0x7FFFFFFF;
                // The while test overflows below zero only when positiveRand lies in the last
                // incomplete block of size maxValue. Those draws are retried, so every residue is
                // equally likely.
                result = positiveRand % maxValue;
            } while (positiveRand - result + maxValue - 1 < 0); // reject biased values near wrap-around
        }
        return result;
    }
    
    /**
     * Expands to 4*scale*radius*(angle - radius)/angle², a parabola that is 0 at radius 0 and at
     * angle, with its peak at angle/2. For angle 2.0, radius 1.0 and scale 1.0 the result is 1.0.
     * An angle of 0 divides by zero.
     */
    public static int computeAngleStep(int radius, int angle, int scale) {
        int scaledBase = 4 * fixedDiv(scale, angle);
        int invHalfRadius = -fixedDiv(scaledBase, angle);
        int curve = scaledBase + fixedMul(invHalfRadius, radius);
        return fixedMul(curve, radius);
    }

	/**
	 * With addInput each component takes the input. Otherwise each takes the one after it and the
	 * last takes the input, shifting the chain by one. Ascending order reads components[i + 1]
	 * before it is overwritten. An empty array divides by zero.
	 */
	public static void updateChainPosition(int[][] components, int[] input, int[] output, boolean addInput) {
		output[0] = 0;
		output[1] = 0;
		output[2] = 0;
	
		for (int i = 0; i < components.length; ++i) {
			int[] curr = components[i];
	
			// Copy previous or input into current
			if (addInput || i == components.length - 1) {
				curr[0] = input[0];
				curr[1] = input[1];
				curr[2] = input[2];
			} else {
				int[] next = components[i + 1];
				curr[0] = next[0];
				curr[1] = next[1];
				curr[2] = next[2];
			}
	
			// Accumulate position
			output[0] += curr[0];
			output[1] += curr[1];
	
			// Accumulate averaged angle difference
			if (i > 0) {
				// Adding wrapped differences avoids a jump across the wrap point. For angles 0 and
				// PERIOD-100 over two components, output[2] becomes 0 + (-100)/2 = -50. The result
				// is not wrapped into [0, PERIOD).
				output[2] += angleDiff(curr[2], output[2]) / components.length;
			} else {
				output[2] = curr[2]; // first angle value initializes accumulation
			}
		}
	
		// Average the accumulated position
		output[0] /= components.length;
		// Integer division truncates toward zero.
		output[1] /= components.length;
	}
	
    public static int fixedDivFloor(int numerator, int denominator) {
        // Integer division that floors toward negative infinity (Java default truncates toward zero)
        int remainder = numerator % denominator;
        // For -7/2 the remainder is -1, giving 1, so (-7-1)/2 = -4. Java would give -3. This
        // assumes a positive denominator.
        if (remainder < 0) { remainder += denominator; }
        return (numerator - remainder) / denominator;
    }

	// Remainder that is never negative for a positive modulus
	private static int positiveMod(int value, int modulus) {
		int remainder = value % modulus;
		if (remainder < 0) {
			remainder += modulus;
		}
		return remainder;
	}

	public static int lerpFixed(int start, int end, int a, int b, int value) {
		int result = start;
		int diffValue = end - start;
		int diffRange = b - a;
	
		// Equal endpoints or an empty range return start. Value is not clamped, so it extrapolates
		// outside [a, b]. For start 0, end 100, a 0, b 10 and value 5 the result is 50.
		if (diffValue != 0 && diffRange != 0) {
			// The long product keeps diffValue*(value-a) from overflowing int.
			long numerator = (long) diffValue * (value - a);
			result = start + (int) (numerator / diffRange);
		}
	
		return result;
	}
	
	
	public static int toFixed(int intValue) {
		long fixed64 = (long) intValue << 16;
	
		// Results out of range give 0, not a clamped value. The limit is about ±32767, so 40000
		// returns 0.
		return fixed64 > Integer.MAX_VALUE || fixed64 < Integer.MIN_VALUE
			? 0
			: (int) fixed64;
	}

	
	public static int toInt(int fixedValue) {
		// An arithmetic shift floors, so -0.5 (-32768) becomes -1.
		return fixedValue >> 0x10;
	}
	
	private static int clampToInt(long value) {
		// Returns 0 if the value does not fit in an int, the value as int otherwise
		if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
			return 0;
		}

		return (int) value;
	}

	public static int fixedMul(int firstValue, int secondValue) {
		// Fixed-point multiplication with rounding: shift right by 16 (Q16.16 format)
		long product = ((long) firstValue) * secondValue + 0x8000;
		// Adding 0x8000 rounds halves up. For 1.5 times 2.0, 98304*131072 shifted gives 196608,
		// which is 3.0. Overflow gives 0 through clampToInt.
		long scaledProduct = product >> 0x10;

		return clampToInt(scaledProduct);
	}

	public static int fixedDiv(int firstValue, int secondValue) {
		// Fixed-point division: shift numerator left by 16 first to scale before dividing (Q16.16 format)
		long numerator = ((long) firstValue) << 0x10;
		// Truncates toward zero. A zero divisor throws ArithmeticException, since this is long
		// division.
		long quotient = numerator / secondValue;

		return clampToInt(quotient);
	}

	// Fixed-point square root by Newton iteration
	public static int fixedSqrt(int value) {
		// Addition binds before the shift, so the first estimate is (value + 1.0)/2. The input
		// must not be negative: -1.0 starts at 0 and fixedDiv divides by zero.
		int estimate = value + 0x10000 >> 1;
		// Eight fixed steps. An input of 0 halves 0.5 eight times and returns 128, not 0.
		for (int i = 0; i < 8; i++) {
			estimate = estimate + fixedDiv(value, estimate) >> 1;
		}
		return estimate;
	}

	public static int approxHypot(int a, int b) {
		int absA = (a < 0) ? -a : a;
		int absB = (b < 0) ? -b : b;
		int min = absA;

		if (absB < absA) {
			min = absB;
		}

		// Gives max + min*(1 - 1/2 - 1/4 + 1/16), about max + 0.31*min. For (3.0, 4.0) this is
		// 323584, or 4.9375.
		return absA + absB - (min >> 1) - (min >> 2) + (min >> 4);
	}


	
	public static int approxDist3D(int x, int y, int z) {
		// Approximate 3D distance using octagonal approximation (avoids sqrt)
		x = x < 0 ? -x : x;
		y = y < 0 ? -y : y;
		z = z < 0 ? -z : z;

		if (y < x) { int temp = x; x = y; y = temp; }
		if (z < y) { int temp = y; y = z; z = temp; }
		if (y < x) { int temp = x; x = y; y = temp; }

		// After the swaps x <= y <= z. Sorted (1.0, 2.0, 2.0) gives 131072 + 45056 + 16384 =
		// 192512, which is 2.9375.
		return z + (11 * (y >> 5)) + (x >> 2);
	}


	
	// Taylor series approximation of e^input in Q16.16
	public static int fixedPolynomial(int input) {
        int result = 0x10000;
        // Powers that overflow collapse to 0 through clampToInt. At input 16.0 the fourth power
        // and above are 0.
        int square = fixedMul(input, input);
        int cube = fixedMul(square, input);
        int fourth = fixedMul(square, square);
        int fifth = fixedMul(fourth, input);
        int sixth = fixedMul(fourth, square);
        int seventh = fixedMul(sixth, input);
        int eighth = fixedMul(fourth, fourth);

        // 8! does not fit in Q16.16, so the eighth term divides by 8 and then by 7!.
        return result + input + fixedDiv(square, scalePowers[2]) + fixedDiv(cube, scalePowers[3]) + fixedDiv(fourth, scalePowers[4]) + fixedDiv(fifth, scalePowers[5]) + fixedDiv(sixth, scalePowers[6]) + fixedDiv(seventh, scalePowers[7]) + fixedDiv(fixedDiv(eighth, toFixed(8)), scalePowers[7]);
    }
    
    
    public static void zeroVec3(int[] vec) {
        vec[0] = 0;
        vec[1] = 0;
        vec[2] = 0;
    }

    public static void copyVec3(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }

    public static void addVec2(int[] result, int[] a, int[] b) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
    }

    public static void addVec3(int[] result, int[] a, int[] b) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
        result[2] = a[2] + b[2];
    }

    public static void subVec2(int[] result, int[] a, int[] b) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
    }
    
    public static void subVec3(int[] result, int[] a, int[] b) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        result[2] = a[2] - b[2];
    }
    
    public static void mulVec3(int[] result, int[] a, int scalar) {
        result[0] = fixedMul(a[0], scalar);
        result[1] = fixedMul(a[1], scalar);
        result[2] = fixedMul(a[2], scalar);
    }
    public static void divVec3(int[] result, int[] a, int scalar) {
        result[0] = fixedDiv(a[0], scalar);
        result[1] = fixedDiv(a[1], scalar);
        result[2] = fixedDiv(a[2], scalar);
    }
    
    public static void mulVec2(int[] result, int[] a, int scalar) {
        result[0] = fixedMul(a[0], scalar);
        result[1] = fixedMul(a[1], scalar);
    }
    public static void divVec2(int[] result, int[] a, int scalar) {
        result[0] = fixedDiv(a[0], scalar);
        result[1] = fixedDiv(a[1], scalar);
    }
    
    static void perpVec2(int[] dest, int[] src) {
        final int x = src[0];
        dest[0] = -src[1];
        dest[1] = x;
    }

    static int lengthSqVec2(int[] a) {
        return fixedMul(a[0], a[0]) + fixedMul(a[1], a[1]);
    }

    public static int dotVec2(int[] a, int[] b) {
        return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
    }
    
    public static void setPointFromAngle(int[] outPoint, int angle, int radius) {
        computePoint(angle, radius);
        outPoint[0] = pointX;
        outPoint[1] = pointY;
    }
    
    
    // Angle of a 2D vector
    public static int lengthVec2(int[] vec) {
        // Returns Integer.MIN_VALUE for a zero vector.
        return angleOf(vec[0], vec[1]);
    }

    public static int approxLengthVec2(int[] vec) {
        return approxHypot(vec[0], vec[1]);
    }

    public static int approxLengthVec3(int[] vec) {
        // 3D approximate length using octagonal approximation
        return approxDist3D(vec[0], vec[1], vec[2]);
    }
    
    public static void lerpVec3(int[] result, int[] start, int[] end, int rangeStart, int rangeEnd, int t) {
        for (int i = 0; i < 3; i++) {
            result[i] = lerpFixed(start[i], end[i], rangeStart, rangeEnd, t);
        }
    }

	
	// Returns fixed-point sine for angle (Q16.16), with period PERIOD (411776 units).
	public static int sinFixed(int angle) {
		// Normalize angle to [0..PERIOD)
		int a = positiveMod(angle, PERIOD);
		int sign = 1;

		// Second half of the period is the negated first half
		if (a > HALF) {
			// A value equal to HALF stays here and mirrors to 0, giving sine 0.
			a -= HALF;     // now [0..HALF]
			sign = -1;
		}
		if (a > QUARTER) {
			a = HALF - a;  // mirror to [0..QUARTER]
		}

		int lo = 0;
		int hi = 0;
		// Linear scan over SIN_SAMPLES to find the segment containing 'a'
		for (int i = 0; i < SIN_SAMPLES; i++) {
			// QUARTER itself falls in the last segment and returns SIN_Q16[32], which is 65536.
			hi = QUARTER * (i + 1) / SIN_SAMPLES;
			if (a >= lo && a <= hi) {
				int y = lerpFixed(SIN_Q16[i], SIN_Q16[i + 1], lo, hi, a);
				return sign * y;
			}
			lo = hi;
		}
		return 0; // Should be unreachable if table is consistent
	}

	// Returns fixed-point cosine for angle (Q16.16), with period PERIOD (411776 units).
	public static int cosFixed(int angle) {
		// cos(a) = sin(a + QUARTER)
		return sinFixed(angle + QUARTER);
	}
	
	public static int angleOf(int x, int y) {
		// Special case: zero vector has no direction
		if (x == 0 && y == 0) {
			// Callers must check for Integer.MIN_VALUE before using the result as an angle.
			return Integer.MIN_VALUE;
		}

		// The result is not wrapped and lies between -HALF and HALF. For example, (1,0) gives 0,
		// (0,1) gives QUARTER, (-1,0) gives HALF and (0,-1) gives -QUARTER.
		int baseAngle = QUARTER;
		int direction = -1;

		// Normalize to quadrant I by reflecting x and y, and keep track of the rotation direction.
		if (x < 0) {
			direction = 1;
			x = -x;
		}
		if (y < 0) {
			direction = -direction;
			baseAngle = -baseAngle;
			y = -y;
		}

		// Align starting cross-product with first segment endpoint (origin)
		int crossA = fixedMul(y, SIN_Q16[0]);
		crossA -= fixedMul(x, SIN_Q16[SIN_SAMPLES]);

		// SIN_Q16[SIN_SAMPLES - 1 - i] is the cosine at sample i + 1. A sign change from crossA to
		// crossB brackets the direction, and lerpFixed finds where the cross value reaches 0.
		for (int i = 0; i < SIN_SAMPLES; i++) {
			// crossB = cross product of (x,y) with segment [i..i+1]
			int crossB  = fixedMul(y, SIN_Q16[i + 1]);
			crossB -= fixedMul(x, SIN_Q16[SIN_SAMPLES - 1 - i]);

			// If the sign changed, we crossed a boundary: interpolate between angle samples
			if (crossA <= 0 && crossB >= 0) {
				int a0 = baseAngle + direction * QUARTER * i / SIN_SAMPLES;
				int a1 = baseAngle + direction * QUARTER * (i + 1) / SIN_SAMPLES;
				return lerpFixed(a0, a1, crossA, crossB, 0);
			}

			crossA = crossB;
		}

		// Fallback in case no crossing detected (edge case)
		return Integer.MIN_VALUE;
	}
	
	
	// Wrap angle to [0..PERIOD)
	public static int wrapAngle(int angle) {
		return positiveMod(angle, PERIOD);
	}

	// Smallest signed difference a-b in range (-PERIOD/2..+PERIOD/2]
	public static int angleDiff(int a, int b) {
		// a=10 and b=PERIOD-10 give 20, not PERIOD-20.
		int diff = positiveMod(a - b, PERIOD);
		if (diff > HALF) {
			diff -= PERIOD;
		}
		return diff;
	}
	
	public static int interpolateAngle(int t, int time, boolean wrap) {
		// Map angle t onto 'time' steps, either truncated or rounded and wrapped
		if (wrap) {
			// t*time must fit in int. For t=QUARTER and time 8, truncation gives 2.
			return (t * time) / PERIOD;
		} else {
			// Adding HALF rounds to the nearest step, and % wraps the top step to 0. For
			// t=PERIOD-1 and time 8: 3294200+205888 = 3500088, /411776 = 8, %8 = 0.
			return ((t * time) + HALF) / PERIOD % time;
		}
	}
    
	/**
	 * Numeric keys are checked before game actions, and the first held match wins. Angles are
	 * multiples of PERIOD/8 (51472): UP gives 6/8 of a turn, DOWN 2/8, LEFT HALF and RIGHT 0, so
	 * positive sine points down the screen. Returns Integer.MIN_VALUE when nothing is held.
	 */
	public static int heldDirectionAngle() {
	    // Check movement keys
	    for (int i = 0; i < keyCodes.length; ++i) {
	        int k = keyCodes[i];
	        if (containsKey(heldKeys, k)) {
	            return positiveMod(angleA[i], PERIOD);
	        }
	    }

	    // Check game actions
	    for (int i = 0; i < keyActions.length; ++i) {
	        int a = keyActions[i];
	        if (isKeyHeld(heldKeys, a)) {
	            return positiveMod(angleB[i], PERIOD);
	        }
	    }

	    return Integer.MIN_VALUE;
	}



	// Sets angleResult using angleOf(px, py)
	public static void setAngle(int px, int py) {
		angleResult = angleOf(px, py);
	}

	// Computes pointX/pointY from angle and distance
	public static void computePoint(int angle, int dist) {
		int a = angle;
		// pointX is dist*cos and pointY is dist*sin. They are static, so read them before the next
		// call.
		pointX = fixedMul(dist, sinFixed(angle + QUARTER));
		pointY = fixedMul(dist, sinFixed(angle));
	}



    
	/**
	 * An axis whose min and max are both 0 counts as empty and takes pts directly. A real extent
	 * of [0,0] cannot be told apart from empty.
	 */
	public static void expandBounds(int[] bounds, int[] pts) {
		// Expand X bounds
		if (0 == bounds[0] && 0 == bounds[2]) {
			bounds[0] = pts[0];
			bounds[2] = pts[2];
		} else {
			bounds[0] = Math.min(bounds[0], pts[0]);
			bounds[2] = Math.max(bounds[2], pts[2]);
		}

		// Expand Y bounds
		if (0 == bounds[1] && 0 == bounds[3]) {
			bounds[1] = pts[1];
			bounds[3] = pts[3];
		} else {
			bounds[1] = Math.min(bounds[1], pts[1]);
			bounds[3] = Math.max(bounds[3], pts[3]);
		}
	}
	
	/**
	 * Arrays are [x, y, radius]. Touching circles do not overlap because of the strict <. Distance
	 * uses approxHypot.
	 */
	public static boolean circleOverlaps(int[] c0, int[] c1) {
		int dists = approxHypot(c0[0] - c1[0], c0[1] - c1[1]);
		if (dists < (c0[2] + c1[2])) return true;

		return false;
	}
	
	/**
	 * Point is [x, y, halfSize], a square around (x, y). Rect is [minX, minY, maxX, maxY].
	 */
	public static boolean rectOverlaps(int[] rect, int[] point) {
		int x0 = Math.max(rect[0], point[0] - point[2]);
		int x1 = Math.min(rect[2], point[0] + point[2]);
		int y0 = Math.max(rect[1], point[1] - point[2]);
		int y1 = Math.min(rect[3], point[1] + point[2]);

		if ((x0 < x1) && (y0 < y1)) {
			return true;
		}

		return false;
	}
	
	public static boolean rectsIntersect(int[] r0, int[] r1) {
		return intersectRects(r0, r1, null);
	}

	public static boolean intersectRects(int[] r0, int[] r1, int[] out) {
		int x0 = Math.max(r0[0], r1[0]);
		int y0 = Math.max(r0[1], r1[1]);
		int x1 = Math.min(r0[2], r1[2]);
		int y1 = Math.min(r0[3], r1[3]);

		// out is written even when the rectangles do not intersect. Its min can then exceed its
		// max.
		if (out != null) {
			out[0] = x0;
			out[1] = y0;
			out[2] = x1;
			out[3] = y1;
		}

		if ((x0 < x1) && (y0 < y1)) {
			return true;
		}

		return false;
	}

	private static int redChannel(int color) {
		return (color >> 0x10) & 0xFF;
	}

	private static int greenChannel(int color) {
		return (color >> 0x08) & 0xFF;
	}

	/**
	 * Each channel is interpolated over 0..r1 by x. The top byte of the result is always 0.
	 */
	public static int lerpColor(int start, int end, int r0, int r1, int x) {
		// Interpolate RGB components separately
		int r = lerpFixed(redChannel(start), redChannel(end), 0, r1, x);
		int g = lerpFixed(greenChannel(start), greenChannel(end), 0, r1, x);
		int b = lerpFixed(start & 0xFF, end & 0xFF, 0, r1, x);

		// Repack into 0xRRGGBB
		return (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	private static FontSheet getFont(int fontId) {
		// Only the low 16 bits select the font, so the 0x10000 outline flag does not affect the
		// choice. Fonts are created on first use and cached.
		int id = fontId & 0xFFFF;
		// Validate font ID range
		if (id >= 0 && id < 4) {
			// Lazy load font if not already loaded
			if (fonts[id] == null) {
				fonts[id] = FontSheet.getFont(id);
			}
			return fonts[id];
		}
		return null;
	}

	static final int getFontHeight(int fontId) {
		FontSheet font = getFont(fontId);
		if (font != null) {
			return font.getLineHeight();
		}
		return 0;
	}

	// Measures text with font 2
	static final int getStringWidth(int fontId, String text) {
		FontSheet font = getFont(2);
		if (font != null) {
			return font.measureString(text);
		}
		return 0;
	}

	/**
	 * Splits text into lines no wider than maxWidth, breaking at spaces and newlines.
	 */
	static final Vector wrapText(String text, int fontId, int maxWidth) {
		FontSheet font = getFont(fontId);
		if (null == font) {
			return null;
		}
		Vector lines = new Vector();
		int lineStart = 0;
		int breakPos = 0;
		int lineWidth = 0;
		int length = text.length();
		int pos = 0;
		// The loop runs one step past the end and treats that position as '\n', so the last line
		// is always flushed. Empty text yields one empty line.
		while (pos <= length) {
			boolean lineDone = false;
			char c = '\n';
			if (pos < length) {
				c = text.charAt(pos);
			}
			if (c == ' ') {
				breakPos = pos;
			}
			if (c == '\n') {
				lineDone = true;
			} else if ((lineWidth += font.charWidth(c)) > maxWidth) {
				lineDone = true;
			}
			if (lineDone) {
				// If no space was seen in this line, or the line ends at a newline, the break
				// falls at the current position. A word wider than maxWidth is therefore cut at
				// the character that overflowed.
				if (breakPos == lineStart || c == '\n') {
					breakPos = pos;
				}
				if (breakPos != lineStart) {
					pos = breakPos;
				}
				// Only a newline or a space at the break is skipped. Any other overflowing
				// character starts the next line.
				if (c == '\n' || c == ' ') {
					pos++;
				}
				lines.addElement(text.substring(lineStart, breakPos).trim());
				lineStart = pos;
				breakPos = pos;
				lineWidth = 0;
				continue;
			}
			pos++;
		}
		return lines;
	}

	static final void drawText(Canvas2 canvas, String text, int fontId, int x, int y, int anchor, int color) {
		drawText(canvas, text, fontId | 0x10000, x, y, anchor, color, 0);
	}

	/**
	 * Draws text with the given anchor; without flag 0x10000 in fontId an outline is drawn first.
	 */
	static final void drawText(Canvas2 canvas, String text, int fontId, int x, int y, int anchor, int color, int outlineColor) {
		FontSheet font = getFont(fontId & ~0x10000);
		if (font == null) {
			return;
		}
		int width = font.measureString(text);
		int height = font.getLineHeight();
		// Anchor bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 0x20 BOTTOM. The position is
		// shifted here and then drawn with TOP|LEFT (20).
		if ((anchor & 1) != 0) {
			x -= width / 2;
		}
		if ((anchor & 8) != 0) {
			x -= width;
		}
		if ((anchor & 2) != 0) {
			y -= height / 2;
		}
		if ((anchor & 0x20) != 0) {
			y -= height;
		}
		canvas.font = font;
		// The outline is drawn first so the main text lands on top. The short overload sets
		// 0x10000 and so never outlines.
		if ((fontId & 0x10000) == 0) {
			canvas.setColor(outlineColor);
			canvas.drawText(text, x - 1, y, 20);
			canvas.drawText(text, x + 1, y, 20);
			canvas.drawText(text, x, y - 1, 20);
			canvas.drawText(text, x, y + 1, 20);
		}
		canvas.setColor(color);
		canvas.drawText(text, x, y, 20);
	}

	/**
	 * Replaces %1, %2, ... with the matching arguments.
	 */
	static final String formatString(String text, Object[] args) {
		String result = new String(text);
		if (null == args) {
			return result;
		}
		// Arguments are replaced from the highest index down, so "%1" cannot match the front of
		// "%10". Only the first occurrence of each key is replaced. Inserted values that contain a
		// lower "%n" get replaced too.
		for (int i = args.length - 1; i >= 0; i--) {
			String key = "%" + (i + 1);
			int index = result.indexOf(key);
			if (index >= 0) {
				String tail = result.substring(index + key.length());
				String value = null == args[i] ? "null" : args[i].toString();
				result = result.substring(0, index) + value + tail;
			}
		}
		return result;
	}

	static final void drawTextLines(Canvas2 canvas, Vector lines, int fontId, int x, int y, int anchor, int color) {
		drawTextLines(canvas, lines, fontId | 0x10000, x, y, anchor, color, 0);
	}

	static final void drawTextLines(Canvas2 canvas, Vector lines, int fontId, int x, int y, int anchor, int color, int outlineColor) {
		FontSheet font = getFont(fontId & ~0x10000);
		if (font == null) {
			return;
		}
		int totalHeight = font.getLineHeight() * lines.size();
		// Each line is drawn again with the same anchor, so only the block offset is applied here.
		// For 3 lines of height 10 centred at y=100, lines sit at 90, 100 and 110.
		if ((anchor & 2) != 0) {
			y = y - totalHeight / 2 + font.getLineHeight() / 2;
		}
		if ((anchor & 0x20) != 0) {
			y = y - totalHeight + font.getLineHeight();
		}
		for (int i = 0; i < lines.size(); i++) {
			drawText(canvas, (String) lines.elementAt(i), fontId, x, y + i * font.getLineHeight(), anchor, color, outlineColor);
		}
	}

	private static void clearVec8(int[] keys) {
		for (int i = 0; i < 8; i++) {
			keys[i] = 0;
		}
	}

	public static void clearAllKeys() {
		clearVec8(heldKeys);
		clearVec8(pressedKeys);
		clearVec8(previousKeys);
	}
	
	// Angles of the eight directions
	private static int[] angleTable = new int[]{
        257360,
        308832,
        360304,
        205888,
        0,
        154416,
        102944,
        51472
        };

    // Maps logical direction indices (0-3) to specific angle values
    private static int[] angleA = new int[]{
        angleTable[1],
        angleTable[3],
        angleTable[4],
        angleTable[6]
        };

    // Game actions checked after the numeric keys
    private static int[] keyActions = new int[]{
        Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN
	};

    // Angles for the game actions above
    private static int[] angleB = new int[]{
        angleTable[1],
        angleTable[3],
        angleTable[4],
        angleTable[6]
    };

	public static int[] soundVolumes = new int[5];
	public static int[] tileRect = new int[5];
	public static int[] clipBounds = new int[5];
	public static int[] scratchRect = new int[5];
	static int[] tempVector = new int[3];

	// Sine lookup table constants
	private static final int[] SIN_Q16 = {
		0,     3215,  6423,  9616, 12785, 15923, 19024, 22078, 25079, 28020,
		30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639,
		54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826,
		65220, 65457, 65536
	};
	/**
	 * The table holds the sine at i/32 of a quarter turn in Q16.16. Index 16 is 46340, the sine at
	 * half a quarter turn.
	 */
	private static final int SIN_SAMPLES = SIN_Q16.length - 1; // 32
	/**
	 * PERIOD is 4*102944, so QUARTER and HALF are exact. 102944/32 is 3217, so sample boundaries
	 * in sinFixed have no rounding.
	 */
	private static final int PERIOD = 411776; // full turn in internal angle units
	private static final int QUARTER = PERIOD >> 2; // π/2
	private static final int HALF = PERIOD >> 1; // π

	private static int[] keyCodes = new int[]{'2', '4', '6', '8'};
	// Random number generator instance
	private static Random random = new Random();
	private static int[] heldKeys;
	public static int angleResult;
	public static int pointX;
	public static int pointY;

	private static FontSheet[] fonts;
	
	private static int[] pressedKeys;
	private static int[] previousKeys;

	protected static String[] imagePaths;
	protected static byte[] imageRefCounts;
	protected static Image[] images;

	private static short[] tileStarts;
	private static short[] tileCommands;
	private static short[] tileRects;

	private static int[][] paletteUsage;
	private static int[][] palettes;

	protected static int forcedPalette = -1;

	private static boolean imagesLoaded = false;

	private static int[] scalePowers;
	private static short[][][] tiledClips;
	
	public int drawLock = 0;
	
	private static byte[][] dataBlocks;
	static {
		// Factorials 0!..8! in Q16.16. 8! does not fit, so p[8] is not a valid value.
		int[] p = new int[9];
		p[0] = 65536;
		p[1] = 65536;
		p[2] = 131072;
		p[3] = 393216;
		p[4] = 1572864;
		p[5] = 7864320;
		p[6] = 47185920;
		p[7] = 330301440;
		p[8] = -1652555776;
		scalePowers = p;
	}

	private static boolean soundEnabled = false;
	private static boolean optionOn = true;
	private static boolean bloodOn = false;


	private static byte[][] soundData;
	private static String[] soundTypes;
	private static Player[] players;
	private static int[] soundPriorities;
	private static boolean[] soundLoops;
	private static boolean[] soundIsAmr;
	
	private static boolean mixingSupported = false;


	private static Thread soundThread;
	private static Object soundLock = new Object();
	private static int pendingSound = -1;
	
	private static int pausedSound = -1;
	private static long pausedPosition;
	private static int currentSound = -1;
	private static int soundTimer;
	private static int soundState;
	private Thread gameThread = new Thread(this);
	
	private Stack softKeyStack = new Stack(); // Stack of saved soft key configurations

	private static boolean promoActive = false;
	private Image[] promoImages;
	private static int promoIndex = 0;
	private String[] promoImagePaths = {
		"/indi.png",
		"/PQ.png",
		"/Worms08.png",
		"/thq_gmg.png",
		"/thq_logo.png"
	};
	private String[] promoTexts = {
	"Lash out on Indy's latest game",
	"Puzzle match-three meets RPG",
	"The worms are space bound!"
	};

	private String[] promoUrls = {
	"http://wap.promo.example/redirect/carrier/indy.wml",
	"http://wap.promo.example/redirect/carrier/puqu.wml",
	"http://wap.promo.example/redirect/carrier/worms.wml"
	};

	private String promoActionText = "Press 5 to get it!";
	private String promoVisitText = "Press 5 to visit";
	private long blinkStart = 0L;
	private long blinkNow = 0L;
	public static boolean promoDismissed =false;


	protected void keyPressed(int keyCode) {
		// Promo screen handling
		if (GameScreen.promoActive && !GameScreen.promoDismissed) {
			// While the promo is shown, every key is consumed here and none reach heldKeys or
			// onSoftKey.
			int action = getGameAction(keyCode);

			// Navigate left
			if (action == Canvas.LEFT ||  keyCode == '4') {
				promoIndex--;
				// The index cycles 0..3. promoImages[4] is the title bar, not a selectable entry.
				if (promoIndex < 0) promoIndex = 3;
				return;
			}

			// Navigate right
			if (action == Canvas.RIGHT || keyCode == '6') {
				promoIndex++;
				if (promoIndex > 3) promoIndex = 0;
				return;
			}

			// Action button (5, CENTER, SOFT1) - open URL for promos 0-3
			if (keyCode == -6 || keyCode=='5' || keyCode == -5) {
				if (promoIndex < 3) {
					// Promos 0-2: open promotional URLs
					GameScreen.openUrl(promoUrls[promoIndex]);
				} else if (promoIndex == 3) {
					// Promo 3: open game link
					GameScreen.openUrl(RedFaction.gameUrls[0]);
				}
				return;
			}

			// Right soft key - deactivate promo screen
			if (keyCode == -7) {
				GameScreen.promoActive = false;
			}

			return;
		}

		// Regular key handling when promo is not active
		boolean softKeyHandled = false;

		// Ignore certain keys
		if (-8 == keyCode) return;
		// -8 and -10 are dropped before any key state changes.
		if (-10 == keyCode) return;

		// Handle soft keys first
		if (softKeyLabels[0] != null && keyCode == -6) {
			pressSoftKey(-6);
			softKeyHandled = true;
		}

		if (softKeyLabels[1] != null && keyCode == -7) {
			pressSoftKey(-7);
			softKeyHandled = true;
		}

		// Register key as held and pressed
		addKey(heldKeys, keyCode);
		// Soft keys are also recorded as held and pressed. addKey skips the duplicate that
		// pressSoftKey already added.
		addKey(pressedKeys, keyCode);

		// Forward other keys to the subclass
		if (!softKeyHandled) {
			// Keys not taken as soft keys go to the same onSoftKey hook.
			instance.onSoftKey(keyCode);
		}
	}

    protected void keyReleased(int keyCode) {
        if (GameScreen.promoActive) {
            return;
        }
        removeKey(heldKeys, keyCode);
    }
    
    private static boolean containsKey(int[] keyArray, int keyCode) {
        for (int i = 0; i < 8; i++) {
            if (keyArray[i] == keyCode) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean isKeyHeld(int[] keyArray, int action) {
        try {
            for (int i = 0; i < 8; i++) {
                // getGameAction throws IllegalArgumentException for a code with no game action.
                // That ends the scan, so later slots are not checked.
                if (keyArray[i] != 0 && instance.getGameAction(keyArray[i]) == action) {
                    return true;
                }
            }
        } catch (IllegalArgumentException e) {
            // Invalid key code: treated as not held
        }
        return false;
    }
    
    private static boolean removeKey(int[] keyArray, int keyCode) {
        // A keyCode of 0 would match free slots, so it is rejected.
        if (keyCode == 0) return false;
        for (int i = 0; i < 8; i++) {
            if (keyArray[i] == keyCode) {
                keyArray[i] = 0;
                return true;
            }
        }
        return false;
    }
    
    /**
     * 0 marks a free slot. Duplicates are ignored. With all 8 slots used, the new key is dropped.
     */
    private static boolean addKey(int[] keyArray, int keyCode) {
        if (keyCode == 0 || containsKey(keyArray, keyCode)) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (keyArray[i] == 0) {
                keyArray[i] = keyCode;
                return true;
            }
        }
        return false;
    }
    
	private static void pressSoftKey(int key) {
		instance.onSoftKey(key);
		addKey(pressedKeys, key);
	}

	public static boolean isKeyDown(int keyCode) {
		return containsKey(heldKeys, keyCode);
	}

	public static boolean wasKeyPressed(int keyCode) {
		return containsKey(previousKeys, keyCode);
	}

	public static boolean isGameActionHeld(int action) {
		return isKeyHeld(heldKeys, action);
	}

	public static boolean isGameActionPressed(int action) {
		return isKeyHeld(previousKeys, action);
	}

	public static boolean anyPreviousKey() {
		for (int i = 0; i < 8; i++) {
			if (previousKeys[i] != 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean anyKeyDown() {
		for (int i = 0; i < 8; i++) {
			if (heldKeys[i] != 0) {
				return true;
			}
		}
		return false;
	}
    public void onSoftKey(int keyCode) {
		// Hook for MIDlet-specific soft key handling.
	}
    
	public static void loadImagesBin(InputStream inputStream) {
		try {
            System.gc();
			DataInputStream dis;
			DataInputStream dis2;

			// Read tile data
			dis = new DataInputStream(inputStream);
			loadTileData(dis);
			dis.close();

			// Images have 22 fixed slots. Paths and palette usage indices must stay below 22.
			imageRefCounts = new byte[22];
			images = new Image[22];

			// Load the image paths
			dis2 = new DataInputStream(instance.getClass().getResourceAsStream("/Images.bin"));
			imagePaths = GameScreen.readStringArray(dis2);
			dis2.close();
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// Function to read both palettes and per-palette image lists
	public static void loadPalettes(DataInputStream stream) {
		try {
			// Read number of palettes
			int paletteCount = stream.readShort();
			palettes = new int[paletteCount][];
			int[][] paletteImageLists = new int[palettes.length][];
			
			for (int i = 0; i < palettes.length; i++) {
				// Read palette size in bytes
				int paletteSize = stream.readInt();
				// paletteSize is in bytes. A size that is not a multiple of 3 leaves bytes unread
				// and shifts every later read.
				palettes[i] = new int[paletteSize / 3]; // Each color uses 3 bytes (RGB)
				
				ConsoleLog.print("Loading palettes: index = " + i + ", size = " + paletteSize);

				// Read RGB values and pack into 32-bit color
				for (int c = 0; c < palettes[i].length; c++) {
					int red = stream.readUnsignedByte();
					int green = stream.readUnsignedByte();
					int blue = stream.readUnsignedByte();
					palettes[i][c] = (0x00000000) | (red << 16) | (green << 8) | (blue << 0);
				}

				// Read image indices for this palette
				paletteImageLists[i] = GameScreen.readIntArray(stream);
			}

			// Build reverse index: paletteUsage[image] = list of palette indices
			GameScreen.paletteUsage = new int[22][];
			for (int imgIdx = 0; imgIdx < 22; imgIdx++) {
				// Count how many palettes use this image
				int count = 0;
				for (int palIdx = 0; palIdx < paletteImageLists.length; palIdx++) {
					for (int i = 0; i < paletteImageLists[palIdx].length; i++) {
						if (paletteImageLists[palIdx][i] == imgIdx) {
							count++;
							// The break counts each palette once per image, even if the image is
							// listed twice in it.
							break;
						}
					}
				}

				// Collect palette indices that use this image
				GameScreen.paletteUsage[imgIdx] = new int[count];
				if (0 != count) {
					int idx = 0;
					for (int palIdx = 0; palIdx < paletteImageLists.length; palIdx++) {
						for (int i = 0; i < paletteImageLists[palIdx].length; i++) {
							if (paletteImageLists[palIdx][i] == imgIdx) {
								GameScreen.paletteUsage[imgIdx][idx++] = palIdx;
								break;
							}
						}
					}
				}
			}

			ConsoleLog.print(GameScreen.palettes.length + " palettes loaded");
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	private static void loadTileData(DataInputStream stream) throws IOException {
		int tileCount = stream.readShort(); // Total number of tiles

		// tileStarts[0] stays 0. The offset read with tile i is where tile i ends and tile i+1
		// starts, and the last one is the buffer length. Offsets are shorts, so the buffer holds
		// at most 32767 entries.
		tileStarts = new short[tileCount + 1];        // Offsets into the command buffer
		tileRects = new short[tileCount << 2];    // Bounding boxes [x, y, w, h] * tileCount

		int rectIndex = 0;
		for (int i = 1; i <= tileCount; i++) {
			// Each tile has 4 shorts: x, y, w, h
			tileRects[rectIndex++] = stream.readShort();
			tileRects[rectIndex++] = stream.readShort();
			tileRects[rectIndex++] = stream.readShort();
			tileRects[rectIndex++] = stream.readShort();

			// tileStarts holds offsets into buffer; last entry is the end of the list
			tileStarts[i] = stream.readShort();
		}

		// Read all tile draw data into a single buffer
		tileCommands = new short[tileStarts[tileStarts.length - 1]];
		int bufferLength = tileCommands.length;
		for (int j = 0; j < bufferLength; j++) {
			tileCommands[j] = stream.readShort();
		}
	}
    
    /**
     * Loads all image resources marked for loading (imageRefCounts[i] > 0).
     * progressFrom and progressTo define the range of loading progress
     */
    public static void loadImages(boolean showProgress, int progressFrom, int progressTo) {
        if (imagesLoaded) {
            return;
        }

        try {
            // Slots with no references are freed in the same pass. Progress runs from progressFrom
            // at index 0 to progressTo at the last index.
            for (int i = 0; i < imageRefCounts.length; i++) {
                if (imageRefCounts[i] > 0) {
                    if (null == images[i]) {
                        ConsoleLog.print("Loading image: " + imagePaths[i]);
                        System.gc(); // Help clean up temp objects from previous load
                        images[i] = Image.createImage(imagePaths[i]);
                        Thread.sleep(100);
                    }
                } else {
                    // Deallocate image if it's no longer in use
                    images[i] = null;
                }

                if (showProgress) {
                    // Report loading progress (for loading screen)
                    instance.onSoundProgress(lerpFixed(progressFrom, progressTo, 0, imageRefCounts.length - 1, i));
                }
            }
            imagesLoaded = true;
        } catch (Exception e) {
        	// On failure imagesLoaded stays false, so the next call retries.
        	ConsoleLog.showError(e);
        }
    }

	public static void addImageRef(int imageIndex) {
		// Counts are bytes, so keep references at or below 127. The first reference clears
		// imagesLoaded so the next loadImages loads it.
		if (imageRefCounts[imageIndex]++ == 0) {
			imagesLoaded = false;
		}
	}

	public static void releaseImage(int imageIndex) {
		if (imageRefCounts[imageIndex] == 0) {
			return;
		}

		// Freeing happens immediately, without waiting for loadImages.
		if (--imageRefCounts[imageIndex] == 0) {
			ConsoleLog.print("Unloading image: " + imagePaths[imageIndex]);
			images[imageIndex] = null;
			System.gc();
		}
	}
	

	/**
	 * Calculates the bounding box for a tile after applying flip transformations.
	 * Modifies rectOut[0..3] to contain [minX, minY, maxX, maxY].
	 */
	public static void getTileRect(int tileIndex, int tileX, int tileY, int[] rectOut, int flipMode) {
		try {
			int baseOffset = tileIndex << 2;

			int x = tileRects[baseOffset++];
			int y = tileRects[baseOffset++];
			int w = tileRects[baseOffset++];
			int h = tileRects[baseOffset];

			// Adjust X/Y for horizontal/vertical flip
			if (0 != (flipMode & 1)) {
				// Mirrors about the tile origin. x=2 and w=4 (columns 2..5) become -5, covering
				// -5..-2. The max in rectOut is exclusive.
				x = -(x + w - 1);
			}
			if (0 != (flipMode & 2)) {
				y = -(y + h - 1);
			}

			// Translate by world position
			x += tileX;
			y += tileY;

			// Output as [minX, minY, maxX, maxY]
			rectOut[0] = x;
			rectOut[1] = y;
			rectOut[2] = x + w;
			rectOut[3] = y + h;
		} catch (ArrayIndexOutOfBoundsException e) {
			ConsoleLog.print("g5::Tile_GetScreenRect wrong index " + tileIndex);
			ConsoleLog.showError(e);
		}
	}

	public static short getTileWidth(int layer) {
		return tileRects[(layer << 2) + 2];
	}

	public static short getTileHeight(int layer) {
		return tileRects[(layer << 2) + 3];
	}

	public static void setForcedPalette(int paletteIndex) {
		forcedPalette = paletteIndex;
	}

	public static void drawTiles(Canvas2 canvas, int layer, int posX, int posY) {
		drawTilesImpl(canvas, layer, posX, posY, 0);
	}

	/**
	 * Tiles are drawn only if their rectangle overlaps the current clip. Child references recurse
	 * with the accumulated offset and flip bits, so nesting depth is limited only by the data.
	 */
	private static void drawTilesImpl(Canvas2 context, int layer, int tileX, int tileY, int flipMode) {
		// Get the tile bounds
		getTileRect(layer, tileX, tileY, tileRect, flipMode);

		// Read the current clip rectangle
		clipBounds[0] = context.graphics.getClipX();
		clipBounds[1] = context.graphics.getClipY();
		clipBounds[2] = context.graphics.getClipWidth() + clipBounds[0];
		clipBounds[3] = context.graphics.getClipHeight() + clipBounds[1];

		// Skip rendering if tile is outside clip bounds
		if ((Math.max(tileRect[0], clipBounds[0]) < Math.min(tileRect[2], clipBounds[2])) 
		&& (Math.max(tileRect[1], clipBounds[1]) < Math.min(tileRect[3], clipBounds[3]))) {
			int offsetX = 0;
			int offsetY = 0;
			short cmdIndex = tileStarts[layer];
			short cmdEnd = tileStarts[layer + 1];

			// Iterate through sub-image draw commands
			while (cmdIndex != cmdEnd) {
				// The command range for a tile is tileStarts[layer] up to tileStarts[layer + 1].
				// The loop needs an exact match on cmdEnd, so operand counts must line up with it.
				int command = tileCommands[cmdIndex++];

				// The low byte is the opcode. For opcode 0 the bits above it (command >> 8) are
				// the image slot. Every operand is read inline from tileCommands, so each opcode
				// must consume exactly the shorts it was written with.
				switch (command & 255) {
					// Unknown opcodes consume no operands. Any operands they carried would be read
					// as the next commands.
					default:
						break;

					case 0:
						// Draw image region
						try {
							int palette = forcedPalette;
							// The image region drawn is the whole tile rectangle starting at (u,
							// v) in the source. A slot whose image is not loaded gives a
							// NullPointerException, which is logged and the command skipped.
							Image image = images[command >> 8];
							short u = tileCommands[cmdIndex++];
							short v = tileCommands[cmdIndex++];
							int drawW = tileRect[2] - tileRect[0];
							int drawH = tileRect[3] - tileRect[1];

							context.drawImageRegion(image, u, v, drawW, drawH, 
						                      tileRect[0], tileRect[1],
						                      0 != (flipMode & 1), 
						                      0 != (flipMode & 2));
						} catch (NullPointerException e) {
							ConsoleLog.print("g5::Tile_Render image " + (command >> 8) + " not loaded");
							ConsoleLog.print("g5::Tile_Render m_PaletteForced: " + forcedPalette);
							ConsoleLog.showError(e);
						}
						break;

					case 1:
						// Horizontal flip toggle
						flipMode ^= 1;
						break;

					case 2:
						// Vertical flip toggle
						flipMode ^= 2;
						break;

					case 3:
						// Set sub-offset
						int rx = (0 != (flipMode & 1)) ? -tileCommands[cmdIndex++] : tileCommands[cmdIndex++];
						// Offsets replace the previous offset rather than adding to it. They are
						// mirrored on each flipped axis.
						offsetX = rx;

						int ry = (0 != (flipMode & 2)) ? -tileCommands[cmdIndex++] : tileCommands[cmdIndex++];
						offsetY = ry;

						break;

					case 4:
						// Child tile reference, skipped while hidden
						short nextTile = tileCommands[cmdIndex++];
						// Bit 4 suppresses only child tile references. Image, line, rect and
						// ellipse opcodes in this tile ignore it and draw anyway.
						if (0 == (flipMode & 4)) {
							// The child overwrites the shared tileRect, so this tile's is kept.
							final int r0 = tileRect[0], r1 = tileRect[1], r2 = tileRect[2], r3 = tileRect[3];
							drawTilesImpl(context, nextTile, tileX + offsetX, tileY + offsetY, flipMode);
							tileRect[0] = r0; tileRect[1] = r1; tileRect[2] = r2; tileRect[3] = r3;
						}

						break;

					case 5:
						// Visibility toggle based on frame time
						int stride = tileCommands[cmdIndex++];
						int divide = tileCommands[cmdIndex++];
						int count = tileCommands[cmdIndex++];
						// Time-based visibility. Bit 4 of flipMode is cleared (shown) only while
						// (frameTime / divide) % count equals stride. For example, with divide
						// 100, count 4 and stride 0, child tiles show for 100 ms out of every 400
						// ms. Divide and count must be non-zero.
						if (stride == (frameTime / divide) % count) {
							flipMode &= ~4;
						} else {
							flipMode |= 4;
						}

						break;

					case 6:
						// Set color from two shorts
						int colorR = tileCommands[cmdIndex++] << 16;
						int colorG = tileCommands[cmdIndex++] & '\uffff';
						context.setColor(colorR | colorG);
						break;

					case 10:
						int p1x = tileX + offsetX;
						int p1y = tileY + offsetY;
						int p2x = tileX + offsetX;
						int p2y = tileY + offsetY;

						p2x += (0 == (flipMode & 1)) ? tileCommands[cmdIndex++] : -tileCommands[cmdIndex++];
						p2y += (0 == (flipMode & 2)) ? tileCommands[cmdIndex++] : -tileCommands[cmdIndex++];
						context.drawLine(p1x, p1y, p2x, p2y);
						break;

					case 11:
					case 12:
					case 13:
					case 14:
						// Draw tile geometry
						short sizeX = tileCommands[cmdIndex++];
						short sizeY = tileCommands[cmdIndex++];
						int drawX = tileX + offsetX + ((0 == (flipMode & 1)) ? 0 : -sizeX);
						int drawY = tileY + offsetY + ((0 == (flipMode & 2)) ? 0 : -sizeY);

						switch(command & 255) {
							default:
								break;

							case 11: // Fill rect
								context.fillRect(drawX, drawY, sizeX, sizeY);
								break;

							case 12: // Draw rect
								context.drawRect(drawX, drawY, sizeX, sizeY);
								break;

							case 13: // Fill ellipse
								context.graphics.fillArc(drawX, drawY, sizeX, sizeY, 0, 360);
								break;

							case 14: // Draw ellipse
								context.graphics.drawArc(drawX, drawY, sizeX, sizeY, 0, 360);
								break;
						}
				}
			}
		}
	}
	
	public static void loadTiledClips(DataInputStream stream) {
		try {
			// Load animation sequences
			short[][][] clips = new short[stream.readShort()][][];
			for (int i = 0; i < clips.length; i++) {
				short[][] frames = new short[stream.readShort()][];
				for (int f = 0; f < frames.length; f++) {
					frames[f] = GameScreen.readShortArray(stream);
				}
				clips[i] = frames;
			}
			GameScreen.tiledClips = clips;
			ConsoleLog.print(GameScreen.tiledClips.length + " tiled clips loaded");
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

    
	public static short[][] getTiledClip(int clipIndex) {
		return tiledClips[clipIndex];
	}


	

	/**
	 * Blocks are parsed only once. Later calls ignore resourcePath.
	 */
	public static DataInputStream getDataStream(String resourcePath, int blockIndex) {
		// Parse .bin data on first call
		if (GameScreen.dataBlocks == null) {
			try {
				DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
				// Block count followed by length-prefixed blocks
				GameScreen.dataBlocks = new byte[dis.readShort()][];
				for (int i = 0; i < GameScreen.dataBlocks.length; i++) {
					byte[] inputBuffer = GameScreen.readByteBlock(dis);
					GameScreen.dataBlocks[i] = inputBuffer;
				}
				dis.close();
			} catch (Exception e) {
				ConsoleLog.showError(e);
			}
		}

		// Each call returns a new stream over the same cached bytes.
		return new DataInputStream(new ByteArrayInputStream(GameScreen.dataBlocks[blockIndex]));
	}

	private static byte[] readByteBlock(DataInputStream stream) throws IOException {
		// Read 32-bit size prefix, then the block of bytes from the stream.
		byte[] data = new byte[stream.readInt()];
		stream.readFully(data);
		return data;
	}
	
	public static String[] readStringArray(DataInputStream stream) {
		try {
			String[] u16s = new String[stream.readShort()];
			for (int i = 0; i < u16s.length; i++) {
				u16s[i] = stream.readUTF();
			}
			return u16s;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Writes an array of UTF strings prefixed by short count.
	 */
	public static void writeStringArray(DataOutputStream out, String[] strings) {
		try {
			out.writeShort(strings.length);
			for (int i = 0; i < strings.length; i++) {
				out.writeUTF(strings[i]);
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public static short[] readShortArray(DataInputStream stream) {
		try {
			// Counts are signed shorts, so a count above 32767 reads as negative and the
			// allocation throws.
			short[] u16s = new short[stream.readShort()];
			for (int i = 0; i < u16s.length; i++) {
				u16s[i] = stream.readShort();
			}
			return u16s;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Reads an array of 32-bit integers prefixed by short count.
	 */
	public static int[] readIntArray(DataInputStream stream) {
		try {
			int[] u32s = new int[stream.readShort()];
			for (int i = 0; i < u32s.length; i++) {
				u32s[i] = stream.readInt();
			}
			return u32s;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Writes an array of 32-bit integers prefixed by short count.
	 */
	public static void writeIntArray(DataOutputStream out, int[] values) {
		try {
			out.writeShort(values.length);
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Reads a 2D array of 32-bit integers.
	 */
	public static int[][] readIntMatrix(DataInputStream stream) {
		try {
			int[][] u32x2s = new int[stream.readShort()][];
			for (int i = 0; i < u32x2s.length; i++) {
				u32x2s[i] = readIntArray(stream);
			}
			return u32x2s;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Writes a 2D array of 32-bit integers.
	 */
	public static void writeIntMatrix(DataOutputStream out, int[][] matrix) {
		try {
			out.writeShort(matrix.length);
			for (int i = 0; i < matrix.length; i++) {
				writeIntArray(out, matrix[i]);
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Loads option settings from a stream.
	 */
	static void loadOptions(DataInputStream stream) {
		try {
			optionOn = stream.readBoolean();
			bloodOn = stream.readBoolean();

			// Blood is only available when the build allows it
			if (!readBloodProperty()) {
				// Blood stays off unless the Blood-Select property is "true", whatever was saved.
				bloodOn = false;
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Saves option settings to a stream.
	 */
	static void saveOptions(DataOutputStream out) {
		try {
			out.writeBoolean(optionOn);
			out.writeBoolean(bloodOn);
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Toggles sound on or off.
	 * Stops all playing sounds if sound is disabled.
	 */
	public static void setSoundEnabled(boolean enabled) {
		// Enabling passes true, which stops nothing. Disabling passes false, which stops non-AMR
		// players.
		stopAllSounds(enabled);
		soundEnabled = enabled;
	}

	/**
	 * Returns true if sound is currently enabled.
	 */
	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * Toggles sound on/off.
	 */
	public static void toggleSound() {
		setSoundEnabled(!soundEnabled);
	}

	/**
	 * Returns true if the specified option is enabled.
	 */
	public static boolean isOptionOn() {
		return optionOn;
	}

	/**
	 * Toggles the option on/off.
	 */
	public static void toggleOption() {
		optionOn = !optionOn;
	}

	/**
	 * Returns true if blood rendering is enabled.
	 */
	public static boolean isBloodOn() {
		return bloodOn;
	}

	/**
	 * Toggles blood rendering on/off.
	 */
	public static void toggleBlood() {
		bloodOn = !bloodOn;
	}

	/**
	 * Checks the "Blood-Select" application property.
	 * Returns true if blood rendering should be enabled based on build configuration.
	 */
	public static boolean readBloodProperty() {
		String selector = midlet.getAppProperty("Blood-Select");
		return null != selector ? selector.equals("true") : false;
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		if (PlayerListener.END_OF_MEDIA == event || PlayerListener.STOPPED == event) {
			// Release the players of deferred sounds when they finish
			for (int i = 0; i < soundLoops.length; i++) {
				// Only sounds flagged in soundLoops release their player when they end or stop.
				if (soundLoops[i] && players[i] == player) {
					if (null != players[i]) {
						try {
							players[i].close();
						} catch (Exception e) {
						}
						players[i] = null;
						ConsoleLog.print("Sound_Release: " + i);
					}
					return;
				}
			}
		}
	}

	/**
	 * Loads audio data from Sounds.bin; players of flagged sounds are created later on demand.
	 * Also checks for audio mixing support.
	 */
	public static void loadSounds(boolean showProgress, int progressFrom, int progressTo) {
		// Check if the device supports audio mixing for overlapping sounds
		String mixingProp = System.getProperty("supports.mixing");
		if (null != mixingProp) {
			mixingSupported = mixingProp.equals("true");
			ConsoleLog.print("Sound mixing: " + mixingSupported);
		}

		if (null == players) {
			try {
				DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/Sounds.bin"));
				// The stored count is one more than the number of sounds read.
				int soundCount = dis.readShort() - 1;
				GameScreen.soundData = new byte[soundCount][];
				GameScreen.soundTypes = new String[soundCount];
				GameScreen.players = new Player[soundCount];
				GameScreen.soundPriorities = new int[soundCount];
				GameScreen.soundLoops = new boolean[soundCount];
				GameScreen.soundIsAmr = new boolean[soundCount];

				for (int i = 0; i < GameScreen.players.length; i++) {
					ConsoleLog.print("Loading sound: " + i);

					// Read audio data, MIME type, priority, and loop flag
					GameScreen.soundData[i] = GameScreen.readByteBlock(dis);
					GameScreen.soundTypes[i] = dis.readUTF();
					GameScreen.soundPriorities[i] = dis.readInt();
					GameScreen.soundLoops[i] = dis.readBoolean();
					GameScreen.soundIsAmr[i] = (0 == GameScreen.soundTypes[i].compareTo("audio/amr"));

					// Create player immediately for non-looping sounds
					if (!soundLoops[i]) {
						// Flagged sounds get their player later, in playSound.
						GameScreen.ensurePlayerLoaded(i);
					}

					// Show loading progress
					if (showProgress) {
						instance.onSoundProgress(lerpFixed(progressFrom, progressTo, 0, GameScreen.players.length, i));
					}
				}
				dis.close();
			} catch (Exception e) {
				ConsoleLog.showError(e);
			}

			// Initialize sound system
			GameScreen.stopAllSounds(true);
			GameScreen.soundState = 0;

			// Start the sound thread
			GameScreen.soundThread = new Thread(new WorkerLoop());
			// Runs only while players is null, so the thread is started once.
			GameScreen.soundThread.start();
		}
	}

	/**
	 * Creates the player for the specified sound if not already loaded.
	 * Returns true if player is ready, false on error.
	 */
	private static boolean ensurePlayerLoaded(int soundIndex) {
		if (null != players[soundIndex]) {
			return true;
		}

		System.gc(); // Help clean up temp objects
		// An empty payload or MIME type gives false and no player is created.
		if (soundData[soundIndex].length == 0 || soundTypes[soundIndex].length() == 0) {
			return false;
		}

		try {
			Player soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), soundTypes[soundIndex]);
			soundPlayer.addPlayerListener(instance);
			soundPlayer.realize();
			if (soundPlayer.getState() == Player.REALIZED) {
				soundPlayer.prefetch();
			}
			players[soundIndex] = soundPlayer;
			// The player is kept even if realize did not reach REALIZED.
			return soundPlayer.getState() >= Player.REALIZED;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * When checkMixing is false, stops all playing non-AMR sounds and resets the sound state.
	 * When checkMixing is true, nothing is stopped.
	 */
	private static void stopAllSounds(boolean checkMixing) {
		synchronized (soundLock) {
			try {
				// Before loadSounds, players is null; the resulting NullPointerException is caught
				// and logged.
				for (int i = 0; i < GameScreen.players.length; i++) {
					Player soundPlayer = GameScreen.players[i];
					if (null == soundPlayer) {
						continue;
					}

					// Only stop non-AMR players that are playing, and only when stopping is requested
					if (checkMixing || GameScreen.soundIsAmr[i] || soundPlayer.getState() != Player.STARTED) {
						continue;
					}

					soundPlayer.stop();
				}

				if (!checkMixing) {
					GameScreen.currentSound = -1;
					GameScreen.soundState = 0;
				}
			} catch (Exception e) {
				ConsoleLog.showError(e);
			}
		}
	}

	/**
	 * Requests a sound to be played on the sound thread.
	 * Only plays if no higher-priority sound is already pending or playing.
	 */
	public static void requestSound(int soundIndex) {
		if (!soundEnabled || paused) {
			return;
		}

		if (soundIndex < 0 || soundIndex >= players.length) {
			return;
		}

		// Only queue sound if not already playing or current sound is lower priority
		if ((1 == soundState || 2 == soundState) && soundPriorities[soundIndex] <= soundPriorities[currentSound]) {
			// A sound of equal or lower priority never preempts a pending or playing one. A
			// higher-priority request replaces currentSound and restarts the delay.
			return;
		}

		// State 1 waits soundTimer (250 units of the deltaTime passed to updateSoundTimer) before
		// the sound thread is woken.
		soundState = 1;
		currentSound = soundIndex;
		soundTimer = 0xFA;
	}

	/**
	 * Plays a sound immediately (called by sound thread).
	 */
	public static void playSound(int soundIndex, long startPos) {
		try {
			ConsoleLog.print("playSound " + soundIndex);

			// Stop all other sounds first
			for (int i = 0; i < players.length; i++) {
				// Every started player is stopped here, including AMR ones.
				if (null != players[i] && players[i].getState() == Player.STARTED) {
					players[i].stop();
				}
			}

			// Ensure player is created (deferred loading)
			if (!ensurePlayerLoaded(soundIndex)) {
				return;
			}

			Player soundPlayer = players[soundIndex];
			soundPlayer.setLoopCount(1);
			// Media time is in microseconds.
			soundPlayer.setMediaTime(startPos);
			soundPlayer.start();
		} catch (Throwable e) {
			ConsoleLog.showError(e);
		}
	}

	/**
	 * Stops all playing sounds and resets sound state.
	 */
	public static void stopAllPlayers() {
		synchronized (soundLock) {
			currentSound = -1;
			soundState = 0;

			try {
				for (int i = 0; i < players.length; i++) {
					Player soundPlayer = players[i];
					// AMR players are left running.
					if (null != soundPlayer && !soundIsAmr[i] && soundPlayer.getState() == Player.STARTED) {
						soundPlayer.stop();
					}
				}
			} catch (MediaException ex) {
				ConsoleLog.showError(ex);
			}
		}
	}

	/**
	 * Returns true if the specified sound is currently playing.
	 */
	public static boolean isPlaying(int soundIndex) {
		Player soundPlayer = players[soundIndex];
		return null == soundPlayer ? false : soundPlayer.getState() == Player.STARTED;
	}

	/**
	 * Pauses or resumes the current sound.
	 * When pausing, saves the current playback position.
	 * When resuming, requests the paused sound again.
	 */
	public static void setSoundPaused(boolean shouldPause) {
		if (shouldPause) {
			if (-1 != pausedSound) {
				return; // Already paused
			}

			// Find currently playing sound to pause
			int soundToPause = -1;
			// Only one sound is saved: the highest-index non-AMR player that is started.
			for (int i = players.length - 1; i >= 0; i--) {
				Player soundPlayer = players[i];
				if (null == soundPlayer) {
					continue;
				}

				if (!soundIsAmr[i] && soundPlayer.getState() == Player.STARTED) {
					soundToPause = i;
					break;
				}
			}

			pausedSound = soundToPause;
			if (-1 != pausedSound) {
				// The position is read before stopAllPlayers stops the player.
				pausedPosition = players[pausedSound].getMediaTime();
				stopAllPlayers();
			}
		} else {
			// Request the paused sound again
			if (-1 != pausedSound) {
				// This must run after paused is cleared. Otherwise requestSound returns early, yet
				// pausedSound is still reset and the resume is lost.
				requestSound(pausedSound);
				pausedSound = -1;
			}
		}
	}

	/**
	 * Updates the sound timer and transitions between sound states.
	 * State 1 = requested, State 2 = playing, 0 = stopped.
	 */
	public static void updateSoundTimer(int deltaTime) {
		// State 2 returns to 0 after its timer runs out, whether or not the sound has ended.
		soundTimer = Math.max(0, soundTimer - deltaTime);

		if (1 == soundState) {
			// Transition from requested to ready to play
			if (0 == soundTimer) {
				synchronized (soundLock) {
					// Hand over to the sound thread under soundLock. State 2 then blocks
					// lower-priority requests for another 1000 units.
					soundState = 2;
					soundTimer = 0x3E8;
					pendingSound = currentSound;
					soundLock.notify();
				}
			}
		} else if (2 == soundState) {
			// Transition from playing to stopped
			if (0 == soundTimer) {
				currentSound = -1;
				soundState = 0;
			}
		}
	}

	void initGame(int startScreen) {
		ConsoleLog.print("g5.Init()");
		ConsoleLog.logMemory();


		heldKeys = new int[8];
		pressedKeys = new int[8];
		previousKeys = new int[8];

		FontSheet.loadFonts(getClass().getResourceAsStream("/fnt.all"), 4);

		fonts = new FontSheet[4];

		ConsoleLog.print("g5.Init(): Creating Renderer");
		ConsoleLog.logMemory();
		renderer = new Canvas2(screenWidth, screenHeight);

		ConsoleLog.print("g5.Init(): Created Renderer");
		ConsoleLog.logMemory();
	}

	void shutdown() {
		stopAllPlayers();
		synchronized (soundLock) {
			// Clearing soundThread and notifying wakes anything waiting on soundLock.
			soundThread = null;
			pendingSound = -1;
			soundLock.notify();
		}
		ConsoleLog.closeOutput();
		ConsoleLog.print("Debug service stopped");
	}

// Pause/Resume lifecycle methods

	public void hideNotify() {
		// Skipped while quitting so a hide during exit does not set paused again.
		if (quitting) {
			return;
		}
		pauseGame();
	}

	public void showNotify() {
		resumeGame();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Runnable methods
	//
	public final void startGameThread() {
		gameThread.start();
	}

	public static synchronized void pauseGame() {
		paused = true;
	}

	public synchronized void resumeGame() {
		paused = false;
	}
	
	/**
	 * Clears all input key states and resets frame timing.
	 */
	public void resetTiming() {
		clearAllKeys();
		lastFrameTime = 0;
		frameTime = 0;
		frameCount = 0;
	}

	protected void onPauseHook() {
	}

	protected boolean shouldPauseSound() {
		return true;
	}

	public boolean isLoading() {
		return false;
	}
    
	// Main game loop
	public void run() {
		try {
	    while(!quitting) {
	        synchronized(this) {
	            if (isLoading()) {
	                continue;
	            }
	            
	            // Key state is cleared on every pause change, so keys held across a pause are not
	            // reported afterwards.
	            if (paused != wasPaused) {
		    		wasPaused = paused;
	                clearAllKeys();
	                if (paused) {            	    		                    
		    			// Pause game and sounds
	                    onPauseHook();
	                    // setSoundPaused stops the sound it saves, so it runs before
	                    // stopAllSounds(false) resets currentSound and soundState.
	                    setSoundPaused(paused);
	                    stopAllSounds(false);
	                } else {
	    		    	// Resume game and sounds
	                    stopAllSounds(true);
	                    if (shouldPauseSound()) {
	                        setSoundPaused(paused);
	                    }
	                }
	            }
	        }

	            // Process game logic and rendering
	    		if (paused) {
	    			Thread.sleep(200);
	                // Resetting lastFrameTime makes the first frame after a pause get deltaTime 0
	                // instead of the whole pause length.
	                lastFrameTime = 0;
	    		}
	    		else {
	    		    frameTime = System.currentTimeMillis();
	                if (lastFrameTime == 0) {
	                    deltaTime = 0;
	                } else {
	    		        deltaTime = frameTime - lastFrameTime;
	                }
	    		    // With a 100 cap, a 250 ms stall reaches onUpdate as 100.
	    		    deltaTime = Math.min(deltaTime, 100); // Clamp to 100ms to prevent large jumps after stalls
	                
	    		    lastFrameTime = frameTime;
	    		    ++frameCount;
	    		    onUpdate((int)deltaTime);
	    		    render();
                    onDraw();
	                
	                if (0 == frameCount % 5) {
	                    Thread.sleep(1);// Yield briefly every fifth frame
	                }
	                // Presses are copied only after onUpdate and render. So wasKeyPressed and
	                // isGameActionPressed see a press during the next frame's update, for exactly
	                // one frame.
	                System.arraycopy(pressedKeys, 0, previousKeys, 0, 8);
	                clearVec8(pressedKeys);
	            }
	    		ConsoleLog.processCommands();
	    }			                    
			} catch (Throwable throwable) {
				ConsoleLog.showError(throwable);
			}

		// The loop ends on quitting or on any uncaught Throwable. Either way the MIDlet is
		// destroyed.
		GameScreen.midlet.notifyDestroyed(); // Ask the platform to end the MIDlet
	}
	
	
	public final void render() {
    synchronized(this) {
        if (paused) {
            return;
        }
    }
    
		// drawLock is always cleared here, so the check in the normal path below always sees 0.
		if(drawLock != 0) {
			drawLock = 0;
		}
		
		// Check if graphics and renderer are available
        Graphics internalGraphics = GameScreen.graphics;
		GameScreen self = this;
		if (null == internalGraphics || null == self.renderer) {
			flushGraphics();
			return;
		}

		Canvas2 canvas = self.renderer;
        canvas.graphics = internalGraphics;

		//  === PROMOTIONAL SPLASH SCREEN ===
        if (promoActive && !promoDismissed) {
            Canvas2 g = self.renderer;

						// Clear
            g.graphics.setColor(0x000000);
            // The promo layout is fixed to 240x320.
            g.graphics.fillRect(0, 0, 240, 320);

            // Draw promo image
			g.graphics.drawImage(self.promoImages[promoIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);

            // Draw title bar
            g.graphics.setColor(0x00FFFFFF);
            g.graphics.fillRect(0, 0, 240, self.promoImages[4].getHeight());
            g.graphics.drawImage(self.promoImages[4], 120, 0, Graphics.TOP | Graphics.HCENTER);

            // Draw navigation arrows
			int imgWidth = self.promoImages[0].getWidth();
			int screenWidth = 240;
            int screenHeight = 320;
            int centerX = (screenWidth - imgWidth) / 2;
			
            // Each arrow is 25 one-pixel columns, each 2 shorter than the last, forming a triangle
            // beside the image.
            for (int i = 0; i < 25; i++) {
                g.graphics.fillRect(centerX - 5 - i, screenHeight/2 - (25 - i), 1, (25 - i) * 2 - 1);
                g.graphics.fillRect(centerX + imgWidth + 5 + i + 1, screenHeight/2 - (25 - i), 1, (25 - i) * 2 - 1);
            }

            // Draw arrow text
            drawText(g, "4", 1, centerX - 5 - 2, screenHeight/2 - 7, Graphics.TOP | Graphics.RIGHT, 0);
            drawText(g, "6", 1, centerX + imgWidth + 5 + 6, screenHeight/2 - 7, Graphics.TOP | Graphics.LEFT, 0);

            // Draw soft key hints
            self.onMessage(g, self.getSoftKeyText(10), "Select");
            


			// Blinking selection text
			self.blinkNow = System.currentTimeMillis();
			if (self.blinkStart == 0) {
				self.blinkStart = self.blinkNow;
			}
			// The text is hidden for the first second and shown for the second. After 2000 the
			// cycle restarts.
			if (self.blinkNow - self.blinkStart > 2000) {
				self.blinkStart = self.blinkNow;
				} else if (self.blinkNow - self.blinkStart > 1000) {
					g.graphics.setColor(0x00FFFFFF);
					int blinkY = screenHeight/2;
					if (promoIndex == 3) {
						int bottomOfImage = screenHeight - (screenHeight - self.promoImages[0].getHeight()) / 2;
						blinkY = bottomOfImage + 10;
					}
					g.graphics.fillRect(centerX + 1, blinkY - 25, imgWidth, 50);

					String actionText = (promoIndex == 3) ? self.promoVisitText : self.promoActionText;
					drawTextLines(g, wrapText(actionText, 2, imgWidth - 2), 2, screenWidth/2, blinkY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}

			// Promo description text
			if (promoIndex < 3) {
				int bottomOfImage = screenHeight - (screenHeight - self.promoImages[0].getHeight()) / 2;
				drawTextLines(g, wrapText(self.promoTexts[promoIndex], 2, imgWidth + 20), 2, screenWidth/2, bottomOfImage + 5, Graphics.TOP | Graphics.HCENTER, 0x00FFFFFF);
			}

        } else {
            // Reset promo when it's deactivated
            if (!promoActive && self.promoImages != null) {
                GameScreen.promoIndex = 0;
                self.promoImages = null; // Free memory
            }

            //  === NORMAL RENDER PATH ===
			//////////////////////////////////////////////////////////////////////////////

		     Canvas2 g = self.renderer;

            // The clip is reset only after onBeforeDraw returns true, so soft key labels are not
            // cut by the game's clip.
            if(self.drawLock == 0) {
                if (self.onBeforeDraw(g)) {
                    g.setClip(0,0,screenWidth,screenHeight);

			        if(self.softKeyLabels[0] != null || self.softKeyLabels[1] != null) {
				        self.onMessage(g, self.softKeyLabels[1], self.softKeyLabels[0]);
			        }
                }
			}

			// Accumulate frame statistics once per second
			long currentTime = System.currentTimeMillis();
			// Only whole windows of at least 1000 are added to totalTime and totalFrames.
			if (currentTime - fpsWindowStart >= 1000) {
				long elapsed = currentTime - fpsWindowStart;
				totalTime += elapsed;
				totalFrames += fpsFrames;
				fpsWindowStart = currentTime;
				fpsFrames = 0;
			}
			//////////////////////////////////////////////////////////////////////////////
			++fpsFrames;
    	    
            canvas.graphics = null;
        }

        flushGraphics();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////// 
	//
	//  Soft key methods
	//
	public final void pushSoftKeys(int leftKey, int rightKey) {
		// Save current soft key configuration to stack
		softKeyStack.push(new Object[]{
			softKeyLabels[0],           // Left key current text
			softKeyLabels[1],           // Right key current text
			new Integer(softKeyValues[0]), // Left key action ID
			new Integer(softKeyValues[1])  // Right key action ID
		});

		// Set new soft key configuration
		setSoftKeys(leftKey, rightKey);
	}

	/**
	 * Restore previous soft key configuration from stack.
	 */
	public final Object[] popSoftKeys() {
		Object[] result = softKeyStack.empty() 
			? null 
			: (Object[])softKeyStack.pop();

		// An empty stack clears both labels to null and both ids to -1.
		if (null == result) {
			setSoftKeyLabels(null, null, -1, -1);
		} else {
			setSoftKeyLabels(
				(String)result[0],
				(String)result[1],
				((Integer)result[2]).intValue(),
				((Integer)result[3]).intValue()
			);
		}

		return result;
	}

	/**
	 * Configure both soft keys at once.
	 */
	public final void setSoftKeys(int leftKey, int rightKey) {
		// Convert string IDs to localized text
		String leftText = (leftKey >= 0 ? getSoftKeyText(leftKey) : null);
		String rightText = (rightKey >= 0 ? getSoftKeyText(rightKey) : null);

		setSoftKeyLabels(leftText, rightText, leftKey, rightKey);
	}

	/**
	 * Configure a single soft key.
	 */
	public final void setSoftKey(int unusedIndex, int keyId) {
		String text = (keyId >= 0 ? getSoftKeyText(keyId) : null);
		setSoftKeyLabel(0, text, keyId);
	}

	private void setSoftKeyLabels(String leftText, String rightText, int leftKeyId, int rightKeyId) {
		setSoftKeyLabel(0, leftText, leftKeyId);
		setSoftKeyLabel(1, rightText, rightKeyId);
	}

	/**
	 * Text is compared by reference, so an equal string in another object still updates the label.
	 */
	private void setSoftKeyLabel(int keyIndex, String text, int keyId) {
		// Only update if text or key ID has actually changed
		if (softKeyLabels[keyIndex] == text && softKeyValues[keyIndex] == keyId) {
			return;
		}

		softKeyLabels[keyIndex] = text;
		softKeyValues[keyIndex] = keyId;
	}
	
	public void commandAction(Command c, Displayable d) {
	}
	protected void onUpdate(int i) {
	}
	
	protected void onDraw() {
	}
	
	public boolean onBeforeDraw(Canvas2 g) {
		return true;
	}
	
	public void onMessage(Canvas2 g, String rightKeyMsg, String leftKeyMsg) {
	}

	/**
	 * Rects here are [minX, minY, maxX, maxY] with exclusive max.
	 */
	public static void getClipRect(Canvas2 context, int[] rectOut) {
		rectOut[0] = context.graphics.getClipX();
		rectOut[1] = context.graphics.getClipY();
		rectOut[2] = context.graphics.getClipX() + context.graphics.getClipWidth();
		rectOut[3] = context.graphics.getClipY() + context.graphics.getClipHeight();
	}

	public static void setClipRect(Canvas2 context, int[] rect) {
		int w = rect[2] - rect[0];
		int h = rect[3] - rect[1];
		context.setClip(rect[0], rect[1], w, h);
	}

	/**
	 * clipRect intersects with the current clip, while setClipRect replaces it.
	 */
	public static void applyClipRect(Canvas2 context, int[] rect) {
		int w = rect[2] - rect[0];
		int h = rect[3] - rect[1];
		context.clipRect(rect[0], rect[1], w, h);
	}

	public String getSoftKeyText(int keyId) {
		return null; // Default implementation, can be overridden by subclasses for custom key text
	}
	
	static long now() {
	    return System.currentTimeMillis();
	}
	
	void onSoundProgress(int i) {
	}

	public static void openUrl(String url) {
		try {
			// Sound is stopped and the game paused before the platform request. Any exception is
			// discarded.
			stopAllPlayers();
			paused = true;
			midlet.platformRequest(url);
		}
		catch (Exception e) {
		}
	}

	
	public final void loadPromoImages() {
		try {
			promoIndex = 0;
			promoImages = new Image[5];

			for (int i = 0; i < promoImages.length; i++) {
				promoImages[i] = Image.createImage(promoImagePaths[i]);
			}
			// Set only after all five images load. A failure leaves the promo off.
			promoActive = true;
			render();
		} catch (Exception e) {
		}
	}

	static Thread getSoundThread() {
		return soundThread;
	}

	static Object getSoundLock() {
		return soundLock;
	}

	static int getPendingSound() {
		return pendingSound;
	}

	static long getPausedPosition() {
		return pausedPosition;
	}

	/**
	 * The argument is ignored. The call always clears the pending sound and returns -1.
	 */
	static int clearPendingSound(int value) {
		pendingSound = -1;
		return -1;
	}

	/**
	 * The argument is ignored. The call always clears the position and returns 0.
	 */
	static long resetPausedPosition(long value) {
		pausedPosition = 0L;
		return 0L;
	}

	// Rethrows a checked exception without declaring it
	protected static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, so checked exceptions pass without a
		// throws clause. Callers write "throw sneakyThrow(...)" so the compiler sees the path end.
		throw (T) thrown;
	}
}
