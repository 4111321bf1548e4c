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
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Main game class. Handles all input processing, screen drawing, and resource management.
// Game-specific content is implemented by subclasses.
public class GameEngine extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	protected boolean lastPaused;
	protected boolean paused;
	protected boolean quit;

	public static int screenWidth = 176;
	public static int screenHeight = 208;
	protected int bottomBarHeight;
	
	protected int softKeyMargin = 0;
	protected int bottomBarOffset = 0;
	
	public static MIDlet midlet;
	public static GameEngine instance;
	public static Display display;
	public static Graphics graphics;
	public Painter screen;
	static long currentTime;
	static int frameCount;

	// soft keys
	// primary (0) and secondary (1) soft key
	protected String[] softKeyLabels = new String[ 2 ];	
	protected int[] softKeyIds = new int[ 2 ];

	public static int[] spriteFrames = new int[ 5 ];

	//used by drawSpriteClipped(...)
	public static int[] clipRect = new int[ 5 ]; //x1, y1, x2, y2 (sprite)
	public static int[] screenRect = new int[ 5 ]; //x1, y1, x2, y2 (screen)
	public static int[] spriteOrigin = new int[ 5 ];

	// an instance of Random which is used by all calls to nextRandom()
	protected static Random random = new Random();

	// Return a random integer.
	// This method should be used instead of calling random.nextInt() directly.
	public static final int nextRandom() {
		return random.nextInt();
	}
	
	// Return a random integer between 0 and max (exclusive). Returns 0 if max is not greater than 0.
	public static final int randomInt( int max ) {
		if ( max > 0 ) {
			int bits;
			int n;
			while ( true ) {
				// Masking the sign bit keeps bits in [0, 2^31), so n = bits % max is never
				// negative.
				bits = nextRandom() & 0x7FFFFFFF;
				n = bits % max;
				// Rejection sampling keeps the result unbiased: when bits falls in the last,
				// partial block of size max, bits - n + (max - 1) overflows to a negative value
				// and a new number is drawn.
				if ( ( bits - n + ( max - 1 ) ) >= 0 )
					break;
			}
			
			return n;

		} else {
			return 0;
		}
	}
	
	// returns the height of a parabolic arc at position t:
	// 4 * peak * ( t / width ) * ( 1 - t / width ), all fixed point
	public static final int angleMix( int t, int width, int peak ) {
		// All arguments are 16.16 fixed point. Example: peak = 10.0, width = 4.0, t = 2.0 gives a
		// = 10.0, b = -2.5 and (b * t + a) * t = 10.0, the peak at the midpoint; t = 0 or t =
		// width gives 0.
		final int a = 4 * fixedDiv( peak, width );
		final int b = -fixedDiv( a, width );
		// Evaluated as (b * t + a) * t, so the height is a * t + b * t^2 with b = -a / width.
		return fixedMul( fixedMul( b, t ) + a, t );
	}
	
	// shifts a trail of x, y, angle positions one step towards dest and stores their average in result
	public static final void smoothPath( int[][] positions, int[] dest, int[] result, boolean continuePast ) {
		result[ 0 ] = result[ 1 ] = result[ 2 ] = 0;
		
		int[] pos;
		for ( int i = 0; i < positions.length; ++i ) {
			pos = positions[ i ];
			
			// end position
			if ( continuePast || i == positions.length - 1 ) {
				pos[ 0 ] = dest[ 0 ];
				pos[ 1 ] = dest[ 1 ];
				pos[ 2 ] = dest[ 2 ];
				
			// control points
			} else {
				pos[ 0 ] = positions[ i + 1 ][ 0 ];
				pos[ 1 ] = positions[ i + 1 ][ 1 ];
				pos[ 2 ] = positions[ i + 1 ][ 2 ];
			}
			
			result[ 0 ] += pos[ 0 ];
			result[ 1 ] += pos[ 1 ];
			// Angles are averaged through cappedDiff, so values on either side of the 0 / 2 pi
			// wrap give an angle between them rather than near pi. result[2] is built up step by
			// step here and is not divided again after the loop.
			if ( i > 0 ) {
				result[ 2 ] += cappedDiff( pos[ 2 ], result[ 2 ] ) / positions.length;
			} else {
				result[ 2 ] = pos[ 2 ];
			}
		}
		
		result[ 0 ] /= positions.length;
		result[ 1 ] /= positions.length;
	}
	
	
//MATH
	// integer math functions
	public static final int fixedFloorDiv( int a, int b ) {
		// Rounds towards negative infinity, unlike plain "/". Example: a = -7, b = 2 gives mod 1
		// and (-8) / 2 = -4, where -7 / 2 would give -3.
		return ( a - fixedMod( a, b ) ) / b;
	}
	
	// returns the modulo value of a/b. always returns a positive result
	public static final int fixedMod( int a, int b ) {
		int mod = a % b;
		
		// For positive b the result is always in [0, b); for example -1 mod 411776 is 411775.
		if ( mod < 0 ) {
			mod += b;
		}
		
		return mod;
	}

	// linear interpolation from a to b
	public static final int lerp( int a, int b, int rangeA, int rangeB, int r ) {
		int result = a;

		int dy = b - a;
		int dx = rangeB - rangeA;

		// A zero-length range (dx == 0) returns a instead of dividing by zero. r outside [rangeA,
		// rangeB] extrapolates past a or b.
		if ( dy != 0 && dx != 0 ) {
			// The product is taken in long so large coordinate deltas times large ranges do not
			// overflow before the division.
			result += ( int ) ( ( ( long ) dy ) * ( r - rangeA ) / dx );
		}

		return result;
	}	
	
	// fixed point arithmetic library
	public static final int toFixed( int x ) {
		final long result = ( ( long ) x ) << 16;
		
		// Only integers in [-32768, 32767] fit in 16.16; anything else yields 0 rather than a
		// wrapped value.
		if ( result > Integer.MAX_VALUE || result < Integer.MIN_VALUE ) {
			return 0;

		} else {
			return ( int ) result;
		}
	}
	
	public static final int fixedToInt( int x ) {
		return ( x >> 16 );
	}
	
	// converts a long to an int, returning 0 if it does not fit
	public static final int clampToInt( long x ) {
		if ( x > Integer.MAX_VALUE || x < Integer.MIN_VALUE ) {
			return 0;
		} else {
			return ( int ) x;
		}
	}
	
	// returns (a * b) as fixed point
	public static final int fixedMul( int a, int b ) {
		// Adding 32768 (0.5 in 16.16) before the shift rounds to nearest instead of truncating. A
		// product too large for an int becomes 0 through clampToInt.
		return clampToInt( ( ( ( long ) a * ( long ) b ) + 32768 ) >> 16 );
	}
	
	// returns (a / b) as fixed point
	public static final int fixedDiv( int a, int b ) {
		// b == 0 throws ArithmeticException from the long division; a quotient too large for an
		// int becomes 0.
		return clampToInt( ( ( ( long ) a ) << 16 ) / b );
	}

	// returns the square root of x
	public static final int fixedSqrt( int x ) {
		// Newton's method for a square root, starting from (x + 1) / 2 in fixed point, with a
		// fixed 8 iterations. Example: x = 4.0 starts at 2.5 and settles on 2.0.
		int result = ( ( x + 65536 ) >> 1 );
		
		for ( int i = 0; i < 8; ++i ) {
			result = ( ( result + fixedDiv( x, result ) ) >> 1 );
		}
		
		return result;
	}
	
	public static final int approxLength( int dx, int dy ) {
		if ( dx < 0 )
			dx = -dx;
		
		if ( dy < 0 )
			dy = -dy;

		int min = dx;

		if ( dy < dx )
			min = dy;

		// Approximates the Euclidean length as max + 0.3125 * min, since dx + dy - min equals max.
		// Example: (3, 4) gives 4 + 0.9375 = 4.9375 against the exact 5.
		return dx + dy - ( min >> 1 ) - ( min >> 2 ) + ( min >> 4 );	
	}
	
	// returns the approximate length of the vector (x,y,z)
	public static final int approxLength3( int x, int y, int z ) {
		if ( x < 0 )
			x = -x;
		
		if ( y < 0 )
			y = -y;
		
		if ( z < 0 )
			z = -z;
		
		// The swaps sort the components so that x <= y <= z.
		int temp;
		if ( y < x ) {
			temp = x;
			x = y;
			y = temp;
		}
		
		if ( z < y ) {
			temp = y;
			y = z;
			z = temp;
			
			if ( y < x ) {
				temp = x;
				x = y;
				y = temp;
			}
		}
		
		// Estimates the length as z + (11/32) * y + (1/4) * x, with z the largest component.
		return z + 11 * ( y >> 5 ) + ( x >> 2 );
	}
	
	// returns the power series expansion approximation of the function e^x.
	// e^x ~= 1 + x + x^2 / 2! + x^3 / 3! + x^4 / 4! + x^5 / 5! + x^6 / 6! + x^7 / 7! + x^8 / 8!
	public static final int polySeries( int x ) {
		final int one = 1 << 16;
		final int x2 = fixedMul( x, x );
		final int x3 = fixedMul( x2, x );
		final int x4 = fixedMul( x2, x2 );
		final int x5 = fixedMul( x4, x );
		final int x6 = fixedMul( x4, x2 );
		final int x7 = fixedMul( x6, x );
		final int x8 = fixedMul( x4, x4 );
		
		// Terms are divided by the factorials in trigCoeffs, and x^8 is built as x4 * x4, so each
		// power rounds through fixedMul.
		return ( one +
			x +
			fixedDiv( x2, trigCoeffs[ 2 ] ) +
			fixedDiv( x3, trigCoeffs[ 3 ] ) +
			fixedDiv( x4, trigCoeffs[ 4 ] ) +
			fixedDiv( x5, trigCoeffs[ 5 ] ) +
			fixedDiv( x6, trigCoeffs[ 6 ] ) +
			fixedDiv( x7, trigCoeffs[ 7 ] ) +
			fixedDiv( x8, trigCoeffs[ 8 ] ) );
	}	
	
	// set v.XYZ to 0
	public static final void clearVec3( int[] v ) {
		v[ 0 ] = v[ 1 ] = v[ 2 ] = 0;
	}
	
	public static final void copyVec3( int[] dstVec, int[] srcVec ) {
		dstVec[ 0 ] = srcVec[ 0 ];
		dstVec[ 1 ] = srcVec[ 1 ];
		dstVec[ 2 ] = srcVec[ 2 ];	
	}
	
	// returns the sum of two vectors
	public static final void addVec2( int[] result, int[] a, int[] b ) {
		result[ 0 ] = a[ 0 ] + b[ 0 ];
		result[ 1 ] = a[ 1 ] + b[ 1 ];
	}

	// returns the sum of two vectors
	public static final void addVec3( int[] result, int[] a, int[] b ) {
		result[ 0 ] = a[ 0 ] + b[ 0 ];
		result[ 1 ] = a[ 1 ] + b[ 1 ];
		result[ 2 ] = a[ 2 ] + b[ 2 ];
	}

	// returns the difference (a - b) between two vectors
	public static final void subVec2( int[] result, int[] a, int[] b ) {
		result[ 0 ] = a[ 0 ] - b[ 0 ];
		result[ 1 ] = a[ 1 ] - b[ 1 ];
	}

	// returns the difference (a - b) between two vectors
	public static final void subVec3( int[] result, int[] a, int[] b ) {
		result[ 0 ] = a[ 0 ] - b[ 0 ];
		result[ 1 ] = a[ 1 ] - b[ 1 ];
		result[ 2 ] = a[ 2 ] - b[ 2 ];
	}

	// returns a vector multiplied by a scalar
	public static final void mulVec3( int[] result, int[] a, int scalar ) {
		result[ 0 ] = fixedMul( a[ 0 ], scalar );
		result[ 1 ] = fixedMul( a[ 1 ], scalar );
		result[ 2 ] = fixedMul( a[ 2 ], scalar );	
	}

	// returns a vector divided by a scalar
	public static final void divVec3( int[] result, int[] a, int scalar ) {
		result[ 0 ] = fixedDiv( a[ 0 ], scalar );
		result[ 1 ] = fixedDiv( a[ 1 ], scalar );
		result[ 2 ] = fixedDiv( a[ 2 ], scalar );	
	}

	// returns a vector multiplied by a scalar
	public static final void mulVec2( int[] result, int[] a, int scalar ) {
		result[ 0 ] = fixedMul( a[ 0 ], scalar );
		result[ 1 ] = fixedMul( a[ 1 ], scalar );
	}

	// returns a vector divided by a scalar
	public static final void divVec2( int[] result, int[] a, int scalar ) {
		result[ 0 ] = fixedDiv( a[ 0 ], scalar );
		result[ 1 ] = fixedDiv( a[ 1 ], scalar );
	}
	
	// returns a perpendicular (-y, x) vector
	public static final void perpVec2( int[] dest, int[] src ) {
		final int x = src[ 0 ];
		dest[ 0 ] = -src[ 1 ];
		dest[ 1 ] = x;
	}


	// returns the dot product of two vectors
	public static final int dotVec2( int[] a, int[] b ) {
		return ( fixedMul( a[ 0 ], b[ 0 ] ) + fixedMul( a[ 1 ], b[ 1 ] ) );
	}
	
	// computes a vector from its angle and length
	public static final void setPolar( int[] result, int angle, int length ) {
		setVector( angle, length );
		result[ 0 ] = vecX;
		result[ 1 ] = vecY;
	}

	// computes the vector's angle. input and output are all fixed point.
	public static final int lengthVec2( int[] a ) {
		return atan2Fixed( a[ 0 ], a[ 1 ] );
	}
	
	public static final int approxLengthVec2( int[] a ) {
		return approxLength( a[ 0 ], a[ 1 ] );
	}

	public static final int approxLengthVec3( int[] a ) {
		return approxLength3( a[ 0 ], a[ 1 ], a[ 2 ] );
	}

	// computes the vector's length squared. input is fixed point.
	public static final int lengthSqVec2( int[] a ) {
		return fixedMul( a[ 0 ], a[ 0 ] ) + fixedMul( a[ 1 ], a[ 1 ] );
	}
	
	// linearly interpolates two vectors, based on scale
	public static final void lerpVec3( int[] result, int[] a, int[] b, int min, int max, int scale ) {
		for( int i = 0; i < 3; ++i )
			result[ i ] = lerp( a[ i ], b[ i ], min, max, scale);
	}
	
	// lookup table for trigonometric functions (values from sine, 0-pi/2)
	private final static int[] sinTable = new int[] {
			0,3215,6423,9616,12785,15923,19024,22078,
			25079,28020,30893,33692,36409,39039,
			41575,44011,46340,48558,50660,52639,
			54491,56212,57797,59243,60547,61705,
			62714,63571,64276,64826,65220,65457,65536
	};
	
	/**
	 * The table has 33 entries, which is 32 equal segments across a quarter turn.
	 */
	private final static int sinTableMax = sinTable.length - 1;
	// factorials 0! to 8! in fixed point
	static int[] trigCoeffs = new int[] { 1<<16, 1<<16, 2<<16, 6<<16, 24<<16, 120<<16, 720<<16, 5040<<16, 40320<<16 };
	static int[] scratchVec = new int[ 3 ];
	
	// angles are fixed point radians: 102944 == pi / 2, 205888 == pi, 411776 == 2 pi
	
	// constants (keyboard and joystick)
	protected final static int[] keyCodesA = new int[] { // keypad direction
		Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8
	};
	
	/**
	 * Angles grow clockwise on screen, where y points down: 102944 (pi/2) is down and 308832 (3
	 * pi/2) is up.
	 */
	protected final static int[] angleTable = new int[] { // direction
		257360, // upper left
		308832, // up
		360304, // upper right
		205888, // left
		0, // right
		154416, // lower left
		102944, // down
		51472 // lower right
	};
	
	protected final static int[] keyAnglesA = new int[] {
			angleTable[ 1 ],
			angleTable[ 3 ],
			angleTable[ 4 ],
			angleTable[ 6 ]
	};
	
	// game actions and their angles
	protected final static int[] keyIndices = new int[] { 1, 2, 5, 6 };
	protected final static int[] keyAnglesB = new int[] { angleTable[ 1 ], angleTable[ 3 ], angleTable[ 4 ], angleTable[ 6 ] };
	
	// destination angle/vector scratch buffers
	public static int angle;
	public static int vecX, vecY;
	
	// loaded fonts
	protected static BitmapFont[] fonts;
	
	// basic trigonometric functions (sine and cosine)
	public static final int sinFixed( int angle ) {
		// converts angle to within [0, pi/2]
		int sign = 1;
		// The angle is folded into [0, pi/2]: the second half turn flips the sign and the second
		// quarter is mirrored, so the quarter-wave table covers all angles.
		angle = fixedMod( angle, 411776 );
		
		if ( angle > 205888 ) {
			angle -= 205888;
			sign = -1;
		}
		
		if ( angle > 102944 ) {
			angle = 205888 - angle;
		}
		
		// lookup angle in table
		int current = 0;
		int next = 0; 
		
		// Linear search for the table segment that holds the angle, followed by a linear
		// interpolation inside that segment.
		for( int i = 0; i < sinTableMax; ++i ) {
			next = 102944 * ( i + 1 ) / sinTableMax;
			if ( angle >= current && angle <= next ) {
				return sign * lerp( sinTable[ i ], sinTable[ i + 1 ], current, next, angle );
			} else {
				current = next;
			}
		}
		
		// Reached only if no segment matched, which the folding above should rule out.
		return 0;
	}
	
	public static final int cosFixed( int angle ) {
		return sinFixed( angle + 102944 );
	}
	
	/**
	 * Returns Integer.MIN_VALUE for the zero vector; callers treat that value as "no angle".
	 */
	public static final int atan2Fixed( int y, int x ) {
		int sign = -1;
		int result = 102944;
	
		if (y == 0 && x == 0) {
			return Integer.MIN_VALUE;
		}
	
		if ( y < 0 ) {
			sign = 1;
			y = -y;
		}
	
		if ( x < 0 ) {
			sign = -sign;
			result = -result;
			x = -x;
		}
	
		// The loop walks the quarter-circle segments, tracking x * sin - y * cos, and interpolates
		// to the point where this value crosses zero, which gives the angle. sign and result
		// choose the quadrant from the signs of x and y.
		int current = fixedMul( x, sinTable[ 0 ] ) - fixedMul( y, sinTable[ sinTableMax ] );
		int next = 0;
	
		for( int i = 0; i < sinTableMax; ++i ) {
			next = fixedMul( x, sinTable[ 1 + i ] ) - fixedMul( y, sinTable[ sinTableMax - 1 - i ] );
	
			if ( current <= 0 && next >= 0 )
				return lerp( result + sign * 102944 * i / sinTableMax, result + sign * 102944 * ( i + 1 ) / sinTableMax, current, next, 0 );
	
			current = next;
		}
	
		// Integer.MIN_VALUE is also returned if no sign change is found.
		return Integer.MIN_VALUE;
	}

	// angle functions
	public static final int wrapSigned( int angle ) {
		angle = fixedMod( angle, 411776 );

		// Maps the angle into (-pi, pi]; for example 3 pi/2 becomes -pi/2.
		if ( angle > 205888 ) {
			angle -= 411776;
		}

		return angle;
	}
	
	public static final int wrapAngle( int angle ) {
		return fixedMod( angle, 411776 );	
	}
	
	// return amount of change required to go from b to a.
	// result will be a value between -pi and pi
	public static final int cappedDiff( int a, int b ) {
		// The shortest signed turn from b to a, so a turn from 350 degrees to 10 degrees is +20
		// degrees rather than -340 degrees.
		return wrapSigned(a - b);
	}
	
	// maps a fixed point angle onto one of "steps" equal sectors
	public static final int scaleDiv( int angle, int steps, boolean noRound ) {
		// angle * steps is computed in int, so the angle should be wrapped and steps kept small
		// (about 5000 or fewer) to avoid overflow.
		if ( noRound ) {
			return ( ( angle * steps ) / 411776 );
		} else {
			// Adding half a turn before dividing rounds to the nearest sector, and % steps folds
			// the top sector back to 0. Example: with 8 steps, an angle just under 2 pi maps to 0.
			return ( ( ( angle * steps ) + 205888 ) / 411776 ) % steps;
		}
	}
	
	/**
	 * Returns Integer.MIN_VALUE when no direction is held. Raw keypad keys are checked before
	 * mapped game actions, and the first match wins.
	 */
	public final int currentAimAngle() { 
		// keys
		for ( int i = 0; i < keyCodesA.length; ++i ) {
			if ( isKeyHeld( keyCodesA[ i ] ) ) {
				return wrapAngle(keyAnglesA[ i ]);
			}
		}
		// mapped keys
		for ( int i = 0; i < keyIndices.length; ++i ) {
			if ( isActionHeld( keyIndices[ i ] ) ) {
				return wrapAngle(keyAnglesB[ i ]);
			}
		}	
		return Integer.MIN_VALUE;	
	}
	
	public static final void setAngle( int x, int y ) {
		angle = atan2Fixed( x, y );
	}
	
	// computes a vector from its angle and length (both fixed point)
	public static final void setVector( int angle, int length ) {
		vecX = fixedMul( length, cosFixed( angle ) );
		vecY = fixedMul( length, sinFixed( angle ) );
	}
	

	// updates "me" to contain the "bounds" of both "me" and "other"
	// boxes are in x1,y1,x2,y2 format
	public static final void unionBox( int[] me, int[] other ) {
		// A box with x1 == x2 == 0 (and likewise for y) counts as empty, so the first union simply
		// copies the other box.
		if ( 0 == me[ 0 ] && 0 == me[ 2 ] ) {
			me[ 0 ] = other[ 0 ];
			me[ 2 ] = other[ 2 ];
		} else {
			me[ 0 ] = Math.min( me[ 0 ], other[ 0 ] );
			me[ 2 ] = Math.max( me[ 2 ], other[ 2 ] );
		}
		
		if ( 0 == me[ 1 ] && 0 == me[ 3 ] ) {
			me[ 1 ] = other[ 1 ];
			me[ 3 ] = other[ 3 ];
		} else {
			me[ 1 ] = Math.min( me[ 1 ], other[ 1 ] );
			me[ 3 ] = Math.max( me[ 3 ], other[ 3 ] );
		}
	}
	
	// return true if the two circles overlap
	// circles are in x1,y1,r1 format
	public static final boolean circlesOverlap( int[] a, int[] b ) {
		// The test is strict: circles that just touch do not overlap. approxLength can
		// overestimate by about 6%, so near misses at the edge may read as misses.
		if ( approxLength( a[ 0 ] - b[ 0 ], a[ 1 ] - b[ 1 ] ) < a[ 2 ] + b[ 2 ] ) {
			return true;
		} else {
			return false;
		}
	}

	// return true if box a overlaps the square around circle b
	// a is in x1,y1,x2,y2 format, b in x,y,r format
	public static final boolean boxesOverlap( int[] a, int[] b ) {
		// Box b is the square of half-width r around the circle centre; edges that only touch do
		// not count as overlapping.
		if ( Math.max( a[ 0 ], b[ 0 ] - b[ 2 ] ) < Math.min( a[ 2 ], b[ 0 ] + b[ 2 ] ) &&
				Math.max( a[ 1 ], b[ 1 ] - b[ 2 ] ) < Math.min( a[ 3 ], b[ 1 ] + b[ 2 ] ) ) {

			return true;

		} else {
			return false;
		}
	}

	// return true if the two boxes are touching
	// boxes are in x1,y1,x2,y2 format
	public static final boolean boxesIntersect( int[] a, int[] b ) {
		return intersectBoxes( a, b, null );
	}

	// return true if the two boxes are touching
	// boxes are in x1,y1,x2,y2 format
	// saves the intersection box into "intersection"
	public static final boolean intersectBoxes( int[] a, int[] b, int[] intersection ) {
		final int x1 = Math.max( a[ 0 ], b[ 0 ] );
		final int y1 = Math.max( a[ 1 ], b[ 1 ] );
		final int x2 = Math.min( a[ 2 ], b[ 2 ] );
		final int y2 = Math.min( a[ 3 ], b[ 3 ] );
		
		// The intersection is written even when the boxes do not overlap; in that case x1 >= x2 or
		// y1 >= y2.
		if ( null != intersection ) {
			intersection[ 0 ] = x1;
			intersection[ 1 ] = y1;
			intersection[ 2 ] = x2;
			intersection[ 3 ] = y2;
		}
		
		if ( x1 < x2 && y1 < y2 ) {
			return true;
		} else {
			return false;
		}
	}
	
	// color channel shifts
	public static final int RED_SHIFT = 16;
	public static final int GREEN_SHIFT = 8;
	public static final int BLUE_SHIFT = 0;
	
	public static final int getRed( int a ) { return ( a >> RED_SHIFT ) & 0xff; }
	public static final int getGreen( int a ) { return ( a >> GREEN_SHIFT ) & 0xff; }
	public static final int getBlue( int a ) { return ( a >> BLUE_SHIFT ) & 0xff; }
	public static final int packRgb( int r, int g, int b ) {
		return ( ( r&0xff ) << RED_SHIFT ) | ( ( g&0xff ) << GREEN_SHIFT ) | ( ( b&0xff ) << BLUE_SHIFT );
	}
	
	// linearly interpolate a, b and return the RGB value at scale
	public static final int lerpRgb( int a, int b, int min, int max, int scale ) {
		return packRgb( lerp( getRed( a ), getRed( b ), min, max, scale), lerp( getGreen( a ), getGreen( b ), min, max, scale), lerp( getBlue( a ), getBlue( b ), min, max, scale) );
	}
	
//LOADFONTS
	final void loadFonts() throws IOException {
		BitmapFont.init( getClass().getResourceAsStream( "/fnt.all" ), 4 );
		fonts = new BitmapFont[ 4 ];
	}

	// returns the font for the given id (low 16 bits), creating it on first use
	static final BitmapFont getFont( int fontId ) {
		// Only the low 16 bits select the font, so flag bits such as 0x10000 can ride along in
		// fontId. Fonts are created lazily, and loadFonts must have run first.
		int index = fontId & 0xffff;
		if ( index >= 0 && index < 4 ) {
			if ( null == fonts[ index ] ) {
				fonts[ index ] = BitmapFont.create( index );
			}
			return fonts[ index ];
		}
		return null;
	}

	static final int getFontHeight( int fontId ) {
		BitmapFont font = getFont( fontId );
		if ( null != font )
			return font.height;
		return 0;
	}

	static final int getStringWidth( int fontId, String text ) {
		BitmapFont font = getFont( fontId );
		if ( null != font )
			return font.stringWidth( text );
		return 0;
	}

	// splits text into lines no wider than maxWidth, breaking at spaces and newlines
	static final Vector wrapText( String text, int fontId, int maxWidth ) {
		BitmapFont font = getFont( fontId );
		if ( null == font )
			return null;

		Vector lines = new Vector();
		int lineStart = 0;
		int lastSpace = 0;
		int width = 0;
		int length = text.length();
		int i = 0;
		// i runs up to length inclusive; the extra step reads a virtual '\n' so the last line is
		// flushed.
		while ( i <= length ) {
			boolean breakLine = false;
			char c = '\n';
			if ( i < length )
				c = text.charAt( i );

			if ( c == ' ' )
				lastSpace = i;

			if ( c == '\n' ) {
				breakLine = true;
			} else if ( ( width += font.charWidth( c ) ) > maxWidth ) {
				breakLine = true;
			}

			if ( breakLine ) {
				// With no space on the current line the break falls at the current character,
				// which splits a long word.
				if ( lastSpace == lineStart || c == '\n' )
					lastSpace = i;

				// Resuming from the last space moves the characters after it onto the next line.
				if ( lastSpace != lineStart )
					i = lastSpace;

				// The breaking space or newline is skipped, so it does not start the next line.
				if ( c == '\n' || c == ' ' )
					i++;

				lines.addElement( text.substring( lineStart, lastSpace ).trim() );
				lineStart = i;
				lastSpace = i;
				width = 0;
				continue;
			}
			i++;
		}
		return lines;
	}

	// draws a string without an outline
	static final void drawText( Painter g, String text, int fontId, int x, int y, int anchor, int color ) {
		// Bit 0x10000 in fontId turns the outline off.
		drawTextOutlined( g, text, fontId | 0x10000, x, y, anchor, color, 0 );
	}

	// draws a string with a one pixel outline, unless bit 0x10000 of fontId is set
	static final void drawTextOutlined( Painter g, String text, int fontId, int x, int y, int anchor, int color, int outlineColor ) {
		BitmapFont font = getFont( fontId & ~0x10000 );
		if ( null == font )
			return;

		int width = font.stringWidth( text );
		int height = font.height;

		if ( ( anchor & Graphics.HCENTER ) != 0 )
			x -= width / 2;

		if ( ( anchor & Graphics.RIGHT ) != 0 )
			x -= width;

		if ( ( anchor & Graphics.VCENTER ) != 0 )
			y -= height / 2;

		if ( ( anchor & Graphics.BOTTOM ) != 0 )
			y -= height;

		g.font = font;
		// The outline is the text drawn four times, offset by one pixel in each direction, before
		// the main pass in color draws on top.
		if ( ( fontId & 0x10000 ) == 0 ) {
			g.color = outlineColor;
			g.drawString( text, x - 1, y, Graphics.TOP | Graphics.LEFT );
			g.drawString( text, x + 1, y, Graphics.TOP | Graphics.LEFT );
			g.drawString( text, x, y - 1, Graphics.TOP | Graphics.LEFT );
			g.drawString( text, x, y + 1, Graphics.TOP | Graphics.LEFT );
		}
		g.color = color;
		g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
	}

	// replaces %1, %2, ... in text with the matching argument
	static final String formatText( String text, Object[] args ) {
		String result = new String( text );
		if ( null == args )
			return result;

		// Replacing from the highest index down lets "%10" be substituted before "%1" could match
		// its prefix. Only the first occurrence of each token is replaced.
		for ( int i = args.length - 1; i >= 0; --i ) {
			String token = "%" + ( i + 1 );
			int index = result.indexOf( token );
			if ( index >= 0 ) {
				String tail = result.substring( index + token.length() );
				String value = null == args[ i ] ? "null" : args[ i ].toString();
				result = result.substring( 0, index ) + value + tail;
			}
		}
		return result;
	}

	// draws lines of text without an outline
	static final void drawTextLines( Painter g, Vector lines, int fontId, int x, int y, int anchor, int color ) {
		drawTextLinesOutlined( g, lines, fontId | 0x10000, x, y, anchor, color, 0 );
	}

	// draws lines of text, one font height apart
	static final void drawTextLinesOutlined( Painter g, Vector lines, int fontId, int x, int y, int anchor, int color, int outlineColor ) {
		BitmapFont font = getFont( fontId & ~0x10000 );
		if ( null == font )
			return;

		int totalHeight = font.height * lines.size();
		// y is taken as the anchor of the first line, so VCENTER and BOTTOM shift it by the block
		// height less one line; each line is then drawn with the same anchor.
		if ( ( anchor & Graphics.VCENTER ) != 0 )
			y = y - totalHeight / 2 + font.height / 2;

		if ( ( anchor & Graphics.BOTTOM ) != 0 )
			y = y - totalHeight + font.height;

		for ( int i = 0; i < lines.size(); ++i )
			drawTextOutlined( g, ( String ) lines.elementAt( i ), fontId, x, y + i * font.height, anchor, color, outlineColor );
	}

	// creates the key arrays
	protected static final void initArrays() {
		keysHeld = new int[ MaxKeys ];
		keysPressed = new int[ MaxKeys ];
		keysPrevious = new int[ MaxKeys ];
	}

	// keys pressed since the last frame become the "previous" keys
	protected static final void advanceKeys() {
		// After this copy, keysPrevious holds the keys pressed during the frame just run, and
		// isKeyPressed sees each press for exactly one frame.
		System.arraycopy( keysPressed, 0, keysPrevious, 0, MaxKeys );
		clearInts( keysPressed );
	}

	protected static final void clearInts( int[] keys ) {
		for ( int i = 0; i < MaxKeys; ++i ) {
			keys[ i ] = 0;
		}
	}

	// resets the state of all key arrays
	public static final void clearKeyState() {
		clearInts( keysHeld );
		clearInts( keysPressed );
		clearInts( keysPrevious );
	}
	
	public final void openStoreLink() {
		try {
			midlet.platformRequest( GameMain.enteredName );
			midlet.notifyDestroyed();
		} catch ( Exception e ) {}
	}

	protected final void keyPressed( int gameKey ) {
		// the prompt screen only reacts to the soft keys
		if ( GameMain.nameEntered ) {
			switch ( gameKey ) {
				case -6: //soft Key Left
					openStoreLink();
					return;
				case -7: //soft key right
					GameMain.nameEntered = false;
					return;
			}
			return;
		}
		boolean suppressed = false;
		
		// ignore these system keys
		if ( -8 == gameKey ) {
			return;

		} else if ( -10 == gameKey ) {
			return;
		}
			
		if ( null != softKeyLabels[ 0 ] ) {
			if ( gameKey == -6 ) {
				fireSoftKey( -6 );
				suppressed = true;
			}
		}
		
		if ( null != softKeyLabels[ 1 ] ) {
			if ( gameKey == -7 ) {
				fireSoftKey( -7 );
				suppressed = true;
			}
		}

		// Soft keys are still recorded as held and pressed; only onKeyAction is skipped, because
		// fireSoftKey has already called it.
		addKey( keysHeld, gameKey );
		addKey( keysPressed, gameKey );
		
		
		// don't fire on soft key presses
		if ( !suppressed ) {
			instance.onKeyAction( gameKey );
		}
	}

	protected final void keyReleased( int gameKey ) {
		removeKey( keysHeld, gameKey );
	}

	// returns true if the key was found
	protected static final boolean containsKey( int[] keys, int find ) {
		int i = 0;
		boolean found = false;

		for ( i = 0; i < MaxKeys; ++i ) {
			if ( keys[ i ] == find ) {
				found = true;
				break;
			}
		}

		return found;
	}

	protected static final boolean isGameActionHeld( int[] keys, int find ) {
		try {
			for ( int i = 0; i < MaxKeys; ++i ) {
				// Slots with 0 are empty. getGameAction throws IllegalArgumentException for codes
				// it does not know; in that case the rest of the scan is abandoned and false is
				// returned.
				if ( 0 != keys[ i ] && instance.getGameAction( keys[ i ] ) == find ) {
					return true;
				}
			}
		} catch ( IllegalArgumentException iae ) {
		}
		
		return false;
	}

	// Add a key to the array of keys in the first vacant slot.
	// Returns false if the key is 0, already present, or the array is full
	protected static final boolean addKey( int[] keys, int key ) {
		// 0 marks a free slot, so it can never be stored as a key. Once all MaxKeys slots are
		// full, further keys are dropped.
		if ( 0 == key ) { // never add 0
			return false;

		} else if ( containsKey( keys, key ) ) { // don't ever add a key if it is already in the stack
			return false;

		} else {
			for ( int i = 0; i < MaxKeys; ++i ) {
				if ( 0 == keys[ i ] ) {
					keys[ i ] = key;
					return true;
				}
			}
		}

		return false;
	}

	// Remove a key by setting its slot to 0. Returns true if the key was removed
	protected static final boolean removeKey( int[] keys, int key ) {
		if ( key == 0 )
			return false;

		for ( int i = 0; i < MaxKeys; ++i ) {
			if ( keys[ i ] == key ) {
				keys[ i ] = 0;
				return true;
			}
		}
		return false;
	}


	protected static final void fireSoftKey( int key ) {
		instance.onKeyAction( key );
		// The soft key goes into keysPressed so it can be seen through isKeyPressed on the next
		// frame.
		addKey( keysPressed, key );
	}

	public static final boolean isKeyHeld( int key ) {
		return containsKey( keysHeld, key );
	}

	public static final boolean isKeyPressed( int key ) {
		return containsKey( keysPrevious, key );
	}

	public static final boolean isActionHeld( int key ) {
		return isGameActionHeld( keysHeld, key );
	}

	public static final boolean isActionPressed( int key ) {
		return isGameActionHeld( keysPrevious, key );
	}

	public static final boolean anyKeyPressed() {
		for(int idx = 0; idx < MaxKeys; idx++) {
			if(keysPrevious[idx] != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public static final boolean anyKeyHeld() {
		for(int idx = 0; idx < MaxKeys; idx++) {
			if(keysHeld[idx] != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public void onKeyAction( int key ) {}

	
//MEDIA
	// loads the sprite table and the list of image files
	public static final void loadAssets( InputStream is ) throws IOException {
		System.gc();
		
		DataInputStream dis = new DataInputStream( is );
		readSpriteTable( dis );
		dis.close();
		dis = null;
		
		// Image slots are sized by MAX_IMAGES, not by the number of names read, so Images.bin must
		// not list more than MAX_IMAGES names.
		imageRefCounts = new byte[ MAX_IMAGES ];
		images = new BmpReader[ MAX_IMAGES ];
		dis = new DataInputStream( instance.getClass().getResourceAsStream( "/Images.bin" ) );
		{
			imageNames = readStrings( dis );
		}
		dis.close();
		dis = null;	
	}
	
	public static final void readPalettes( DataInputStream dis ) throws IOException {
		palettes = new int[ dis.readShort() ][ 256 ];

		for ( int i = 0; i < palettes.length; ++i ) {
			int len = dis.readInt();

			// len counts bytes, three per RGB entry; entries beyond len / 3 stay 0 in the
			// 256-entry palette.
			for ( int j = 0; j < ( len / 3 ); ++j ) {
				int r = dis.readUnsignedByte();
				int g = dis.readUnsignedByte();
				int b = dis.readUnsignedByte();
				palettes[ i ][ j ] = Painter.packColor( r, g, b );
			}
		}
	}
	
	// loads the sprite definitions
	public static final void readSpriteTable( DataInputStream dis ) throws IOException {
		// read the sprite sources
		final short spriteCount = dis.readShort();
		// Slot i of spriteFrameStart receives the end offset of sprite i - 1 in spriteOps, so
		// sprite k's opcodes run from spriteFrameStart[k] (0 for k = 0) to spriteFrameStart[k +
		// 1]. The last entry is therefore the total opcode count.
		spriteFrameStart = new short[ spriteCount + 1 ];
		spriteRects = new short[ spriteCount * 4 ];
		int currentRect = 0;
		
		// read the sprite rectangles and the start of their draw opcodes
		for ( int i = 1; i <= spriteCount; ++i ) {
			spriteRects[currentRect++] = dis.readShort();
			spriteRects[currentRect++] = dis.readShort();
			spriteRects[currentRect++] = dis.readShort();
			spriteRects[currentRect++] = dis.readShort();
			
			spriteFrameStart[ i ] = dis.readShort();
		}
		
		// read the draw opcodes
		spriteOps = new short[ spriteFrameStart[ spriteFrameStart.length - 1 ] ];
		
		for ( int i = 0; i < spriteOps.length; ++i ) {
			spriteOps[ i ] = dis.readShort();
		}
	}
	
	// loads all referenced images and releases unreferenced ones
	public static final void loadImages( boolean showProgress, int min, int max ) {
		if ( imagesLoaded )
			return;
		
		try {
			// A single pass loads every referenced image not yet loaded and drops every
			// unreferenced one.
			for ( int i = 0; i < imageRefCounts.length; ++i ) {
				if ( imageRefCounts[ i ] > 0 ) {
					if ( null == images[ i ] ) {
						System.gc();
						InputStream is = instance.getClass().getResourceAsStream( imageNames[ i ] );
						images[ i ] = BmpReader.open( is );
						is.close();
						is = null;
					}
				} else {
					images[ i ] = null;
				}
				
				if ( showProgress )
					instance.onTick( lerp( min, max, 0, imageRefCounts.length - 1, i ) );	
			}

			// If any load throws, imagesLoaded stays false, so the next call tries again.
			imagesLoaded = true;

		} catch( Exception e ) {
		}
	}

	
	public static final void addImageRef( int idx ) {
		// Counts are bytes, so more than 127 references to one image wrap the count negative.
		if ( 0 == imageRefCounts[ idx ]++ ) // load on first access
			imagesLoaded = false;
	}

	public static final void releaseImage( int idx ) {
		if ( 0 == imageRefCounts[ idx ] )
			return;

		// The image is dropped as soon as the last reference goes, but is reloaded only at the
		// next loadImages call.
		if ( 0 == --imageRefCounts[ idx ] ) // unload after last access
		{
			images[ idx ] = null;
			System.gc();
		}
	}

	// computes the bounding box of a sprite drawn at (x, y)
	public static final void getSpriteRect( int spriteIdx, int x, int y, int[] rect, int trans ) 
	{
		int currentRect = spriteIdx * 4;
		int rectX = spriteRects[currentRect++];
		int rectY = spriteRects[currentRect++];
		short rectW = spriteRects[currentRect++];
		short rectH = spriteRects[currentRect];
		
		
		// convert the offset based on mirroring operations
		if ( 0 != ( trans & DRAWFLAG_FLIPX ) )
			rectX = -( rectX + rectW - 1 );
		
		if ( 0 != ( trans & DRAWFLAG_FLIPY ) )
			rectY = -( rectY + rectH - 1 );
		
		rectX += x;
		rectY += y;
		
		rect[ 0 ] = rectX;
		rect[ 1 ] = rectY;
		rect[ 2 ] = rectX + rectW;
		rect[ 3 ] = rectY + rectH;
	}

	public static final short getSpriteWidth( int spriteIdx ) 
	{
		// spriteRects holds 4 shorts per sprite (x, y, w, h), so index | 2 and index | 3 pick w
		// and h.
		return spriteRects[spriteIdx<<2 | 2];
	}

	public static final short getSpriteHeight( int spriteIdx ) 
	{
		return spriteRects[spriteIdx<<2 | 3];
	}

	// Sets the palette index for all further draw operations
	// Pass a value of "-1" to use the image's embedded palette
	public static final void setPaletteIndex( int index ) {
		paletteIndex = index;
	}



	public static final void drawSprite( Painter g, int sprIdx, int x, int y )
	{
		drawSpriteClipped( g, sprIdx, x, y, 0 );
	}

	// runs the draw opcodes of a sprite; bit 4 of trans hides nested sprites
	public static final void drawSpriteClipped( Painter g, int sprIdx, int x, int y, int trans )
	{
		// do not draw sprites that are outside the bounds of the clip rectangle
		getSpriteRect( sprIdx, x, y, clipRect, trans );
		
		screenRect[ 0 ] = g.getClipX();
		screenRect[ 1 ] = g.getClipY();
		screenRect[ 2 ] = screenRect[ 0 ] + g.clipWidth;
		screenRect[ 3 ] = screenRect[ 1 ] + g.clipHeight;
		
		// Culling: the opcodes run only if the sprite box overlaps the current clip.
		if ( Math.max( clipRect[ 0 ], screenRect[ 0 ] ) < Math.min( clipRect[ 2 ], screenRect[ 2 ] ) &&
				Math.max( clipRect[ 1 ], screenRect[ 1 ] ) < Math.min( clipRect[ 3 ], screenRect[ 3 ] ) )
		{
			int offX = 0;
			int offY = 0;
			short opIdx = spriteFrameStart[ sprIdx ];
			short opEnd = spriteFrameStart[ sprIdx + 1 ];
			short opr;
			while ( opIdx != opEnd ) {
				opr = spriteOps[ opIdx++ ];
				switch( opr & 0xff )
				{
					case 0: // draw image region, image index in the high byte
						{
							BmpReader img = images[ opr >> 8 ];
							// Each image opcode reads two more shorts, the source position in the
							// image. The destination is the whole culled sprite box, so one image
							// region fills the sprite.
							g.drawImage( img, spriteOps[ opIdx++ ], spriteOps[ opIdx++ ],
												 clipRect[ 2 ] - clipRect[ 0 ], clipRect[ 3 ] - clipRect[ 1 ],
												 clipRect[ 0 ], clipRect[ 1 ], ( 0 != ( trans & DRAWFLAG_FLIPX ) ), ( 0 != ( trans & DRAWFLAG_FLIPY ) ), 
												 paletteIndex == -1 ? null : palettes[ paletteIndex ] );
						}
						break;
					case 1: // toggle horizontal mirroring
						trans ^= DRAWFLAG_FLIPX;
						break;
					case 2: // toggle vertical mirroring
						trans ^= DRAWFLAG_FLIPY;
						break;
					case 3: // set offset of following operations
						offX = ( 0 == ( trans & DRAWFLAG_FLIPX ) ) ? ( spriteOps[ opIdx++ ] ) : ( -spriteOps[ opIdx++ ] );
						offY = ( 0 == ( trans & DRAWFLAG_FLIPY ) ) ? ( spriteOps[ opIdx++ ] ) : ( -spriteOps[ opIdx++ ] );
						break;
					case 4: // draw a nested sprite unless hidden
						// Bit 4 of trans hides nested sprites. It is passed down to them and can
						// be cleared or set by opcode 5.
						if ( 0 == ( trans & 4 ) ) {
							final int c0 = clipRect[ 0 ], c1 = clipRect[ 1 ], c2 = clipRect[ 2 ], c3 = clipRect[ 3 ];
							drawSpriteClipped( g, spriteOps[ opIdx++ ], x + offX, y + offY, trans );
							clipRect[ 0 ] = c0; clipRect[ 1 ] = c1; clipRect[ 2 ] = c2; clipRect[ 3 ] = c3;
						} else  {
							opIdx++;
						}
						break;
					case 5: // show nested sprites only while ( currentTime / b ) % c == a
						{
							final int a = spriteOps[ opIdx++ ];
							final int b = spriteOps[ opIdx++ ];
							final int c = spriteOps[ opIdx++ ];
							// Example: a = 1, b = 200, c = 2 shows the nested sprites on every
							// other 200 ms window of currentTime, which gives a blink.
							if ( a == ( currentTime / b ) % c ) {
								trans &= ~4;
							} else {
								trans |= 4;
							}
						}
						break;
					case 6: // set color from two 16 bit halves
						{
							final int high = spriteOps[ opIdx++ ];
							final int low = spriteOps[ opIdx++ ];
							
							// low is masked because spriteOps are signed shorts and would
							// otherwise sign-extend into the high half.
							g.color = high << 16 | ( low & 0xffff );
						}
						break;
					case 10: // line
						{
							// left (x0, y0) right (x1, y1)
							final int x0 = x + offX;
							final int y0 = y + offY;
							final int x1 = x + offX + ( ( 0 == ( trans & DRAWFLAG_FLIPX ) ) ? ( spriteOps[ opIdx++ ] ) : ( -spriteOps[ opIdx++ ] ) );
							final int y1 = y + offY + ( ( 0 == ( trans & DRAWFLAG_FLIPY ) ) ? ( spriteOps[ opIdx++ ] ) : ( -spriteOps[ opIdx++ ] ) );
							g.drawLine( x0, y0, x1, y1 );
						}
						break;
					case 11: // rectangle
					case 12: // filled rectangle
					case 13: // oval
					case 14: // filled oval
						final int w = spriteOps[ opIdx++ ];
						final int h = spriteOps[ opIdx++ ];
						// When mirrored, the shape extends back from the offset, so it keeps its
						// position relative to the sprite.
						final int x2 = x + offX + ( ( 0 == ( trans & DRAWFLAG_FLIPX ) ) ? 0 : (-w) );
						final int y2 = y + offY + ( ( 0 == ( trans & DRAWFLAG_FLIPY ) ) ? 0 : (-h) );
						
						switch( opr & 0xff )
						{
							case 11:
								g.drawRect( x2, y2, w, h );
								break;
							case 12:
								g.fillRect( x2, y2, w, h );
								break;
							case 13:
								g.drawArc( x2, y2, w, h, 0, 360 );
								break;
							case 14:
								g.fillArc( x2, y2, w, h, 0, 360 );
								break;
						}
						break;
				}
			}
		}
	}

	// loads the sprite definitions
	public static final void loadSpriteDefs( DataInputStream dis ) throws IOException {
		spriteDefs = readShorts3D( dis );
	}

	public static final short[][] getSpriteDef( int spriteDefIdx ) {
		return spriteDefs[ spriteDefIdx ];
	}
	
	// transition from "previous" to "next" using an aribitrary method
	public final void fadeTransition(int type) {
		// Type 2 runs type 3 (fade out) and then type 4 (fade in) as two separate 500 ms passes.
		if(2 == type) {
			fadeTransition(3);
			fadeTransition(4);
			return;
		}

 		long lastTime = now( );
		
		if( null == bufferA ) {
			bufferA = new Painter( screenWidth, screenHeight );
			bufferB = new Painter( screenWidth, screenHeight );
		}

		final Painter previous = screen;
		final Painter a = bufferA;
		final Painter b = bufferB;
		
		// bufferA will be drawn into this pass
		drawSoftKeys( a );
		
		// bufferB is shown while fading
		screen = b;

		final int fadeLength = 500;
		int elapsedTime = 0;
		int alpha = 0;
		
		while ( true ) {
			alpha = ( elapsedTime * 255 ) / fadeLength;
			
			b.begin( null );
			switch( type )
			{
			case 3:
				b.blendColor(previous.pixels, 0, alpha);
				break;
				
			case 4:
				b.blendColor(a.pixels, 0, 255 - alpha);
				break;
				
			case 5:
				b.crossBlend(previous.pixels, a.pixels, 255 - alpha);
				break;
				
			case 1:
				b.blend(previous.pixels, a.pixels, alpha);
				break;
			}
			
			b.end();
			repaint();
			serviceRepaints();
			
			// elapsedTime is clamped to fadeLength, so the loop always ends after one frame drawn
			// at full alpha.
			if ( fadeLength == elapsedTime ) {
				screen = previous;
				// Without this reset, the next frameDelta would include the whole fade, though run
				// caps it at 100 ms.
				lastFrameTime = 0; // reset so the transition won't result in long delta time
				return;
			}
			
			elapsedTime = Math.min( fadeLength, ( int ) ( now( ) - lastTime ) );
		}
	}
	
//MISC
	// reader for binary files
	public static final DataInputStream loadDataBlob( String filename, int dataIdx ) {
		// Blobs are read once and cached; the filename is ignored on later calls. If the read
		// fails, dataBlobs stays null and the return line throws.
		if ( null == dataBlobs ) {
			try {
				DataInputStream dis = new DataInputStream( instance.getClass().getResourceAsStream( filename ) );
				dataBlobs = new byte[ dis.readShort() ][];
				for ( int i = 0; i < dataBlobs.length; ++i ) {
					dataBlobs[ i ] = readBytes( dis );
				}
				dis.close();
				
			} catch ( Exception e ) {}
		}
		
		// Each call returns a new stream over the cached bytes, so callers can read a blob more
		// than once.
		return new DataInputStream( new ByteArrayInputStream( dataBlobs[ dataIdx ] ) );
	}

	public static final byte[] readBytes( DataInputStream dis ) throws IOException {
		byte[] content = new byte[ dis.readInt() ];
		dis.readFully( content );
		return content;
	}

	// serialization
	public static final String[] readStrings( DataInputStream dis ) throws IOException {
		String[] array = new String[ dis.readShort() ];
		for ( int i = 0; i < array.length; ++i )
			array[ i ] = dis.readUTF();
		return array;
	}
	
	public static final void writeStrings( DataOutputStream dos, String[] array ) throws IOException {
		dos.writeShort( array.length );
		for ( int i = 0; i < array.length; ++i )
			dos.writeUTF( array[ i ] );
	}

	public static final short[] readShorts( DataInputStream dis ) throws IOException {
		final short[] array = new short[ dis.readShort() ];
		for ( int i = 0; i < array.length; ++i )
			array[ i ] = dis.readShort();
		return array;
	}

	public static final short[][] readShorts2D( DataInputStream dis ) throws IOException {
		final short[][] array = new short[ dis.readShort() ][];
		for ( int i = 0; i < array.length; ++i )
			array[ i ] = readShorts( dis );
		return array;
	}	
	
	public static final short[][][] readShorts3D( DataInputStream dis ) throws IOException {
		final short[][][] array = new short[ dis.readShort() ][][];
		for ( int i = 0; i < array.length; ++i )
			array[ i ] = readShorts2D( dis );
		return array;
	}
	
	public static final int[] readInts( DataInputStream dis ) throws IOException {
		int[] array = new int[ dis.readShort() ];
		for ( int i = 0; i < array.length; ++i )
			array[ i ] = dis.readInt();
		return array;
	}
	
	public static final void writeInts( DataOutputStream dos, int[] array ) throws IOException {
		dos.writeShort( array.length );
		for ( int i = 0; i < array.length; ++i )
			dos.writeInt( array[ i ] );
	}
	
	public static final int[][] readIntMatrix( DataInputStream dis ) throws IOException {
		int[][] matrix = new int[ dis.readShort() ][];
		for ( int i = 0; i < matrix.length; ++i )
			matrix[ i ] = readInts( dis );
		return matrix;
	}

	public static final void writeIntMatrix( DataOutputStream dos, int[][] matrix ) throws IOException {
		dos.writeShort( matrix.length );
		for ( int i = 0; i < matrix.length; ++i )
			writeInts( dos, matrix[ i ] );
	}
	
//SETTINGS
	static final void loadSettings( DataInputStream dis ) throws IOException {
		// load default settings
		setSfxEnabled( dis.readBoolean() );
		setEffectsEnabled( dis.readBoolean() );

		// Effects are forced off unless the app property Blood-Select is exactly "true", whatever
		// was saved.
		if ( !hasBloodOption() )
			setEffectsEnabled( false );
	}
	
	static final void saveSettings( DataOutputStream dos ) throws IOException {
		// save default settings
		dos.writeBoolean( isSfxEnabled() );
		dos.writeBoolean( isEffectsEnabled() );
	}
	
	static boolean musicEnabled = false; 
	static boolean sfxEnabled = true;
	static boolean effectsEnabled = false;

	public static final void setMusicEnabled( boolean musicEnabled ) {
		// pauseSounds(false) stops every player; pauseSounds(true) leaves them as they are.
		pauseSounds( musicEnabled );
		GameEngine.musicEnabled = musicEnabled;
	}
	
	public static final boolean isMusicEnabled() {
		return musicEnabled;
	}
	
	public static final void toggleMusic() {
		GameEngine.setMusicEnabled( !isMusicEnabled() );
	}
	
	public static final boolean isSfxEnabled() {
		return sfxEnabled;
	}

	public static final void setSfxEnabled( boolean sfxEnabled ) {
		GameEngine.sfxEnabled = sfxEnabled;
	}
	
	public static final void toggleSfx() {
		setSfxEnabled( !isSfxEnabled() );
	}
	
	public static final boolean isEffectsEnabled() {
		return effectsEnabled;
	}

	public static final void setEffectsEnabled( boolean effectsEnabled ) {
		GameEngine.effectsEnabled = effectsEnabled;
	}
	
	public static final void toggleEffects() {
		setEffectsEnabled( !isEffectsEnabled() );
	}
	
	public static final boolean hasBloodOption() {
		String prop = midlet.getAppProperty( "Blood-Select" );
		
		if ( null == prop )
			return false;
		else
			return prop.equals( "true" );
	}
	
//MEDIA
	// called by the players when these events occur from the current sound
	public final void playerUpdate( Player player, String event, Object eventData ) {
		// clean up finished sounds
		if ( PlayerListener.END_OF_MEDIA == event ) {
			try {
				soundDuration = -1;
				player.stop( );
				
			} catch ( MediaException me ) {}
		}

		// Both end-of-media and stop close the player, so the next playSound creates a fresh one
		// through loadSound.
		if ( PlayerListener.END_OF_MEDIA == event || PlayerListener.STOPPED == event ) {
			for ( int i = 0; i < soundLoaded.length; ++i ) {
				if ( soundLoaded[ i ] && players[ i ] == player ) {
					releaseSound( i );
					break;
				}
			}
			
			// Recording this time makes requestSound ignore requests for the next SoundDelay ms.
			lastMediaEventTime = now( );
		}
	}

	// loads all sounds in the file system
	public static final void loadSounds( boolean display, int min, int max ) {
		// check Mixing flag if defined
		final String mixFlag = System.getProperty( "supports.mixing" );
		if ( null != mixFlag ) {
			mixingSupported = mixFlag.equals( "true" );
			// Mixing is always treated as unsupported, whatever the property says.
			mixingSupported = false;
		}
		if ( null == players ) {
			try {
				DataInputStream dis = new DataInputStream( instance.getClass().getResourceAsStream( "/Sounds.bin" ) );

				// The stored count is one more than the number of sound entries.
				final int count = dis.readShort() - 1;
				
				soundData = new byte[ count ][];
				soundNames = new String[ count ];
				players = new Player[ count ];
				soundPriorities = new int[ count ];
				soundLoaded = new boolean[ count ];
				
				for ( int i = 0; i < players.length; ++i ) {
					soundData[ i ] = readBytes( dis );
					soundNames[ i ] = dis.readUTF();
					soundPriorities[ i ] = dis.readInt();
					soundLoaded[ i ] = dis.readBoolean();
					
					// load immediately
					if ( !soundLoaded[ i ] )
						loadSound( i );
					
					if ( display )
						instance.onTick( lerp( min, max, 0, players.length, i ) );
				}
				
				dis.close();
			} catch ( Exception e ) {}

			pauseSounds( true );
			
			// plays requested sounds outside of the game thread
			soundThread = new Thread ( new Runnable() {
				public final void run() {
					// The thread blocks until a sound is pending or stopSoundThread clears
					// soundThread, which ends the loop.
					while ( null != getSoundThread() ) {
						synchronized ( getSoundLock() ) {
							try {
								while ( -1 == getPendingSound() && null != getSoundThread() )
									getSoundLock().wait();
								if ( -1 != getPendingSound() )
									playSound( getPendingSound(), getMediaTime2() );
							} catch( InterruptedException e ) {
								Thread.currentThread().interrupt();
								return;
							} catch( Exception e ) {
							} finally {
								setPendingSound(-1);
								// Media time is cleared after use, so only the first replay after
								// a resume continues from where the sound was stopped.
								setMediaTime(0);
							}
						}
					}
				}
			} );
			
			soundThread.start();
		}
	}

	public static final void stopSoundThread() {
		synchronized ( soundLock ) {
			soundThread = null;
			pendingSound = -1;
			soundLock.notify();
		}
	}

	// this function will block during loading.
	public static final boolean loadSound( int sfx ) {
		// silently bail if the sound is already loaded
		if ( null != players[ sfx ] )
			return true;

		// force garbage collection
		System.gc( );
		
		// load the sound only if the file exists and is not empty
		if ( 0 == soundData[ sfx ].length || 0 == soundNames[ sfx ].length() )
			return false;

		try {
			Player p = Manager.createPlayer( new ByteArrayInputStream( soundData[ sfx ] ), soundNames[ sfx ] );
			p.addPlayerListener( instance );			
			p.realize();
			// prefetch is only attempted after a successful realize. The player is stored even
			// when not realized, so a later loadSound returns true for it.
			if( p.getState() == Player.REALIZED ) {
				p.prefetch();
			}
			VolumeControl vc = ( VolumeControl ) ( ( Controllable ) p ).getControl( "javax.microedition.media.control.VolumeControl");
			if (vc != null) {
				vc.setLevel( 50);
			}

			players[ sfx ] = p;
			
			if ( p.getState() >= Player.REALIZED ) {
				return true;
			}
		} catch ( Exception e ) {}			

		return false;
	}

	// unload a sound only after it has been stopped
	public static final void releaseSound( int sfx ) {
		// silently bail if the sound is already released
		if ( null == players[ sfx ] )
			return;
		
		try {
			players[ sfx ].close();
			
		} catch ( Exception e ) {}
		
		players[ sfx ] = null;
	}

	// stops all players unless shouldUnpause is set
	public static final void pauseSounds( boolean shouldUnpause ) {
		synchronized(soundLock) {
			try {
				for ( int i = 0; i < players.length; ++i ) {
					Player player = players[ i ];
					if ( null != player ) {
						if ( !shouldUnpause ) {
							player.stop( );
						}
					}
				}
			} catch ( Exception e ) {}
		}
	}

	// true while sound requests are ignored
	private static boolean soundsLocked;
	private static byte[][] soundData;
	private static String[] soundNames;
	private static Player[] players;
	private static int[] soundPriorities;
	private static boolean[] soundLoaded;

	// Set to true if the multimedia API supports mixing multiple audio channels simultaneously
	private static boolean mixingSupported = false;

	// minimum time between the last media event and a new sound request
	static final int SoundDelay = 500;
	// the sound that was playing when sounds were paused
	private static int activeSound = -1;

	// stores the media time from the last pause
	// only the last sound played is stored here
	private static long mediaTime;
	// stores the time of the last event by any sound
	private static long lastMediaEventTime = 0;
	
	// sound thread variables
	private static Thread soundThread;
	private static Object soundLock = new Object();

	private static int pendingSound = -1;

	private static long soundDuration = -1;
	
	// requests a sound to be played by the sound thread.
	// ignored shortly after a media event, while sounds are locked, or when music is disabled
	public static final void requestSound( int sfx ) {
		// disallow requests until SoundDelay millis after the last sound occurred
		if ( now() - lastMediaEventTime < SoundDelay )
			return;
		
		// Sound effects are gated by the music flag, not by sfxEnabled.
		if ( soundsLocked|| !isMusicEnabled() ) // ignore sound request if media isn't available
			return;

		if ( sfx >= 0 && sfx < players.length ) {
			synchronized(soundLock) {
				pendingSound = sfx;
				soundLock.notify();	
			}
		}
	}
	
	public static final void playSound( int sfx, long time ) {
		// ignore lower-priority sounds in single-channel systems
		if ( !mixingSupported && -1 != findPlayingSound() && soundPriorities[ sfx ] <= soundPriorities[ findPlayingSound() ] ) {
			return;
		}

		
		try {
			if ( !loadSound( sfx ) ) {
				
				return;
				
			} else {
				Player player = players[ sfx ];
				
				// stop any other sounds playing
				if ( !mixingSupported ) {
					for ( int i = 0; i < players.length; ++i ) {
						Player p = players[ i ];
						if ( null != p && p != player && p.getState() == Player.STARTED )
							p.stop( );
					}
				}

				player.setLoopCount( 1 );
				player.prefetch();
				player.setMediaTime(time);
				VolumeControl vc = ( VolumeControl  )( ( Controllable )player).getControl( "VolumeControl" );
				if ( null != vc )
					vc.setLevel( 50 ); // default sounds level @ 50%
				player.start();			
				soundDuration = player.getDuration();
			}
		} catch ( Throwable ex ) {
			// reload the player and retry on error "-18"
			if("-18".equals(ex.getMessage())) {
				releaseSound(sfx);
				playSound(sfx, time);
			}
		} 	
	}
	
	public static final void stopSounds(final boolean forceStop ) {
		synchronized( soundLock ) {
			try {
				for ( int i = 0; i < players.length; ++i ) {
					Player player = players[ i ];
					if ( null != player && ( player.getState() == Player.STARTED || forceStop ) ) {
						player.stop( );
					}
				}
			} catch ( MediaException e ) {}
			
			pendingSound = -1;
		}
	}

	public static final int findPlayingSound() {
		for ( int i = players.length - 1; i >= 0; --i ) {
			Player player = players[ i ];
			if ( null != player && player.getState() == Player.STARTED ) {
				return i;
			}
		}
		return -1;
	}

	public static final boolean isSoundPlaying( int sfx ) {
		Player player = players[ sfx ];
		if ( null == player )
			return false;

		if ( player.getState() == Player.STARTED )
			return true;

		return false;
	}

	// stops the playing sound on pause and requests it again on resume
	public static final void setSoundsPaused( boolean pause ) {
		if ( pause ) {
			// A second pause keeps the sound saved by the first one.
			if ( -1 != activeSound ) // already paused?
				return;
			
			activeSound = findPlayingSound();
			if ( -1 != activeSound ) {
				// The position is saved so the sound thread can resume it through getMediaTime2.
				mediaTime = players[ activeSound ].getMediaTime();
				stopSounds( true );
			}
		} else {
			if ( -1 != activeSound ) {
				requestSound( activeSound );
				activeSound = -1;
			}
		}
	}

	public static final void updateSoundTimer( int dt ) {
		if ( -1 != soundDuration ) {
			// soundDuration is in microseconds (Player.getDuration), while dt is passed in as
			// given, so the two units must match at the caller.
			soundDuration = Math.max( 0, soundDuration - dt );
			if ( 0 == soundDuration ) {
				stopSounds( true );
				soundDuration = -1;
			}
		}
	}
	
	// Initialize the reference to the MIDlet and show this canvas.
	GameEngine(MIDlet midlet){
		super(false);
		setFullScreenMode(true);
		instance = this;
		GameEngine.midlet = midlet;
		display = Display.getDisplay(midlet);
		display.setCurrent( this );
		graphics = getGraphics();
	}


		
	// Total number of keys that can be stored in each array
	public static final int MaxKeys = 8;


	public static final void stopGame() {
		instance.exitGame();
		instance.stopAllSound();
	}


	// key state
	protected static int[] keysHeld;
	protected static int[] keysPressed;
	protected static int[] keysPrevious;

	
	
	private static final int DRAWFLAG_FLIPX = 1;
	private static final int DRAWFLAG_FLIPY = 2;

	// maximum allowed bitmaps
	protected static final int MAX_IMAGES = 22;

	// sprite definitions
	protected static String[] imageNames;
	protected static byte[] imageRefCounts;

	protected static BmpReader[] images;

	protected static short[] spriteFrameStart;
	protected static short[] spriteOps;
	
	protected static short[] spriteRects;
	
	protected static int[][] palettes;
	protected static int paletteIndex = -1;

	protected static boolean imagesLoaded = false;

	// stored sprite definitions
	protected static short[][][] spriteDefs;

	public int pendingScreen = 0;

	// alpha channel and merge buffers
	private Painter bufferA;
	private Painter bufferB;

	protected static byte[][] dataBlobs;

	long frameDelta = 0;
	long lastFrameTime = 0;
	
	//save old soft keys here
	Stack stateStack = new Stack( );
	
	void initGame() throws IOException {
		initArrays( );
		loadFonts( );
	
		screen = new Painter( screenWidth, screenHeight );
	}
	
	void stopAllSound( ) {
		stopSounds( true );
		stopSoundThread();
	}


	public final void hideNotify() {
		// pause the game whenever the app is made inactive
		if ( !quit ) {
			pauseGame( );
		}
	}

	public final void showNotify( ) {
		resumeGame( );
	}

	public final void startGameLoop( ) {
		new Thread( this ).start( );
	}

	public final synchronized void pauseGame( ) {
		paused = true;
	}

	public synchronized void resumeGame( ) {
		paused = false;
	}
		
	public final void exitGame( ) {
		paused = false;
		quit = true;
	}
	
	public void resetTimers( ) {
		clearKeyState( );
		lastFrameTime = 0;
		currentTime = 0;
		frameCount = 0;
	}
	
	// called when pausing
	protected void onPause( ) {}

	// returns true if the paused sound should be resumed when the game resumes
	protected boolean keepSoundOnPause() {
		return true;
	}

	public final void run( ) {
		try {
			while ( !quit ) {
				synchronized ( this ) {
					// Pause changes are applied on the game thread at the start of a frame, so
					// hideNotify and showNotify only set the flag.
					if ( paused != lastPaused ) {
						lastPaused = paused;
	                    
	                    clearKeyState(); // clear key presses
	                    
						if( paused ) {
							onPause( );
							setSoundsPaused( paused );
							pauseSounds( false );
						
						} else {
							pauseSounds( true );
							if ( keepSoundOnPause() ) {
								setSoundsPaused( paused );
	                        }
						}
					}
				}

				if ( paused ) {
					Thread.sleep( 200 );
					// Clearing lastFrameTime makes the first frame after the pause run with delta
					// 0.
					lastFrameTime = 0;
					continue;
				}

				currentTime = now( );
				frameDelta = ( 0 == lastFrameTime ? 0 : ( currentTime - lastFrameTime ) );
				// Capping at 100 ms keeps a slow frame or a stall from moving the game by a large
				// step.
				frameDelta = Math.min( frameDelta, 100 ); // cap frameDelta at lowest FPS
				lastFrameTime = currentTime;
				++frameCount;

				// The update, render and game-update order is fixed; advanceKeys runs last, so
				// presses are visible to all three steps in the frame they arrive.
				updateFrame( ( int ) frameDelta );
				renderFrame( );
				updateGame( ( int ) frameDelta );
				Thread.yield( ); // yield to other threads

				advanceKeys( ); // pressed keys become the "previous pressed" keys
			}

		} catch( Throwable e ) {
		}

		midlet.notifyDestroyed();
	}
	
//===================================================================================================
	// draw the game

	public final void paintFrame( Graphics g2d ) 
	{
		// The name prompt draws straight to the device Graphics with fixed 176x208 coordinates,
		// bypassing screen and fonts; getText(54), (8) and (9) supply its lines.
		if(GameMain.nameEntered) {
			g2d.setColor(0);
			g2d.fillRect(0,0,176, 208);
			g2d.setColor(0xFE9807);			
			Vector txt = wrapText(getText( 54 ), 0, 176);

			for(int lp=0;lp<txt.size();lp++){
				g2d.drawString((String)txt.elementAt(lp), 88, 104 + (20 * lp), Graphics.HCENTER | Graphics.BOTTOM);
			}

			g2d.drawString(getText ( 8 ), 0,  208, Graphics.BOTTOM | Graphics.LEFT);
			g2d.drawString(getText ( 9 ), 176,  208, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		
		if( null == g2d )
			return;
		
		if ( null == screen )
			return;

		screen.begin( g2d );
		
		// draw soft keys on top
		{
			Painter current = screen;
			
			// do not draw soft keys if transitioning
			if ( pendingScreen == 0 ) {
        		drawSoftKeys( current );
			}
		}

		screen.end( );
	}	
	
	public final void drawSoftKeys(Painter current) {
		if( shouldPaint(current) == false) {
			return;
		}
			

		current.setClip( 0, 0, screenWidth, screenHeight );
		if ( softKeyLabels[ 0 ] != null || softKeyLabels[ 1 ] != null ) {
    		paintHud(current, softKeyMargin,screenHeight-bottomBarHeight-bottomBarOffset,screenWidth-softKeyMargin*2,bottomBarHeight,softKeyLabels[ 0 ],softKeyLabels[ 1 ]);
		}
	}

	public final void renderFrame( ) 	{
		synchronized ( this ) {
			if ( paused )
				return;
		}

		if ( pendingScreen != 0 ) {
			fadeTransition( pendingScreen );
			pendingScreen = 0;
		}
		
		paintFrame( graphics );

		flushGraphics( );
	}

	protected void updateFrame( int dt ) {}
	
	protected void updateGame( int dt ) {}

	public void paintHud( Painter g, int x, int y, int width, int height, String left, String right ) {}

	public boolean shouldPaint(Painter g) { return true; }

	
	// push state
	// pushes the state (soft keys) and sets new soft keys
	public final void pushState( int rsk1, int rsk2 ) {
		// The saved state is label 0, label 1, id 0, id 1, in that order, which is the order
		// popState reads back.
		stateStack.push( new Object[]{ softKeyLabels[ 0 ], softKeyLabels[ 1 ], new Integer( softKeyIds[ 0 ] ), new Integer( softKeyIds[ 1 ] ) } );
		setSoftKeyIds( rsk1, rsk2 );
	}
	
	// pop state
	// note: the game is still responsible for drawing the menu, etc. 
	// this code just handles the soft keys
	public final Object[] popState(){
		Object[] state;
		// Popping an empty stack clears both soft keys, with ids set to -1.
		if(stateStack.empty()){
			state = null;
		} else {
			state = (Object[]) stateStack.pop();
		}
		if(null == state){
			setSoftKeys( null, null, -1, -1 );
		} else {
			setSoftKeys( (String)state[0], (String)state[1], ((Integer)state[2]).intValue(), ((Integer)state[3]).intValue() );
		}
		return state;
	}


	public final void setSoftKeyIds( int renderSoftKey1, int renderSoftKey2 ) {
		// Negative ids mean no label.
		setSoftKeys( (renderSoftKey1 >= 0) ? getText( renderSoftKey1 ) : null, (renderSoftKey2 >= 0) ? getText( renderSoftKey2 ) : null, renderSoftKey1, renderSoftKey2 );
	}

	
	public final void setSoftKeyById(int id, int stringId) {
		setSoftKeyLabel(id, (stringId >= 0) ? getText(stringId) : null, stringId);
	}

	public final void setSoftKeys( String renderSoftKey1, String renderSoftKey2, int softKey1Id, int softKey2Id ) {
		setSoftKeyLabel( 0, renderSoftKey1, softKey1Id );
		setSoftKeyLabel( 1, renderSoftKey2, softKey2Id );
	}
	
	public final void setSoftKeyLabel( int index, String newSoftKey, int newSoftKeyId ) {
		// Labels are compared by reference, so an equal but different string still counts as a
		// change.
		if ( softKeyLabels[ index ] == newSoftKey && softKeyIds[ index ] == newSoftKeyId ) {
			return;
		}
		softKeyLabels[ index ] = newSoftKey;
		softKeyIds[ index ] = newSoftKeyId;
	}

	public final void commandAction( Command command, Displayable displayable ) {}

	public final static void getBounds(Painter g, int[] rect) {
		rect[0] = g.getClipX( );
		rect[1] = g.getClipY( );
		rect[2] = g.getClipX() + g.clipWidth;
		rect[3] = g.getClipY() + g.clipHeight;
	}
	
	public final static void applyBounds(Painter g, int[] rect) {
		g.setClip( rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1] );
	}
	
	public final static void applyClip(Painter g, int[] rect) {
		g.clipRect( rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1] );
	}

	//***********************************************************************************
	public String getText( int idx ) {return null;}
	
	static final long now( ) {
		return System.currentTimeMillis( );
	}

	void onTick( int newTick ) {}

	static final Thread getSoundThread() {
		return soundThread;
	}

	static final Object getSoundLock() {
		return soundLock;
	}

	static final int getPendingSound() {
		return pendingSound;
	}

	static final long getMediaTime2() {
		return mediaTime;
	}

	static final int setPendingSound(int newSound) {
		pendingSound = newSound;
		return newSound;
	}

	static final long setMediaTime(long newMediaTime) {
		mediaTime = newMediaTime;
		return newMediaTime;
	}
}
