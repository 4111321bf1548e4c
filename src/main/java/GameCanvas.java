/*
 * Runs a small top-down action game on a 128×128 MIDP canvas. It reads packed fonts, strings,
 * sprites, animation clips, sounds and object types, then drives a numbered state machine of
 * menus, prompts, a playable level, score and name-entry screens. Key events become action codes
 * that are marked in keyHeld and queued. The thread started by startThread calls handleUpdate,
 * drains the queue through dispatchKey and repaints, while paint calls drawState for the current
 * state. switchState runs the old state's exit handler and then the new state's enter handler, and
 * these pairs load and release the level, images and menus. A level combines a pre-rendered tile
 * map, a terrain grid for collisions and triggers, int-array objects and a fixed bullet pool; map
 * and terrain edits are logged so a checkpoint can replay them, and progress and high scores
 * persist in a record store.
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

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * FPS bookkeeping for updateFps: the start of the current one-second window, frames counted in
    * it, the last window's rate split into a whole part and thousandths, and running totals for an
    * overall average kept in the same two parts.
    */
   long lastFrameTime = 0L;
   int frameCounter = 0;
   int framesPerSecond = 0;
   int fpsRemainder = 0;
   long totalElapsed = 0L;
   int totalFrames = 0;
   int avgFps = 0;
   int avgFpsRemainder = 0;
   /**
    * When set, logMessage writes straight to this stream; initLog points it at System.out.
    */
   static OutputStream logStream;
   /**
    * Filled only while logStream is null: logMessage keeps roughly the last 2000 characters here,
    * and showError appends them to its report.
    */
   static StringBuffer logBuffer = new StringBuffer();
   static Stack callStack = new Stack();
   /**
    * Scratch box (left, top, right, bottom) filled by computeSpriteBox for the sprite being drawn;
    * being static, each drawSpriteFlipped call overwrites it.
    */
   public static int[] spriteBoxA = new int[5];
   /**
    * Current clip rectangle in the same left, top, right, bottom form, used for the visibility
    * test in drawSpriteFlipped.
    */
   public static int[] clipBoxB = new int[5];
   public static int[] spriteBoxC = new int[5];
   protected static Random random = new Random();
   static int[] fixedScales = new int[]{65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
   static int[] tmpVec = new int[3];
   /**
    * Sine at 33 evenly spaced angles across a quarter turn in 16.16 fixed point, so 65536 stands
    * for 1.0, as the 16-bit shift in fixedPointMul shows; sinFixed and angleOf interpolate between
    * neighbouring entries.
    */
   private static final int[] sinTable = new int[]{
      0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536
   };
   /**
    * Number of intervals in sinTable (32); a quarter turn of 102944 angle units is split into this
    * many steps.
    */
   private static final int sinTableLast = sinTable.length - 1;
   /**
    * Output of computeDirection, which spawnBullet reads right after the call; being static, the
    * next call overwrites it.
    */
   public static int dirX;
   public static int dirY;
   /**
    * Level resource paths, read once from the index file by openLevelStream and cached for later
    * calls.
    */
   protected static String[] resourceNames;
   static String[] imageNames;
   /**
    * Per-image load counts kept by loadImage and releaseImage: an image is created on the first
    * load and dropped when its count returns to zero. readSpriteTable sizes these arrays for ids 0
    * to 10.
    */
   static byte[] imageRefCounts;
   static Image[] images;
   /**
    * spriteStarts[k] to spriteStarts[k+1] bound sprite k's command words in spriteData.
    * spriteBoxes holds four shorts per sprite: x offset, y offset, width and height relative to
    * the draw point.
    */
   static short[] spriteStarts;
   static short[] spriteData;
   static short[] spriteBoxes;
   String[] strings;
   /**
    * Per font: fontWidths holds each glyph's advance with the spacing taken off, and
    * fontCharWidths the glyph's x position in the font image (drawGlyphRun uses it as the source
    * x). The next arrays hold image height, trailing spacing and the image itself. Only font 0
    * exists.
    */
   short[][] fontWidths = new short[1][];
   short[][] fontCharWidths = new short[1][];
   int[] fontHeights = new int[1];
   int[] fontSpacing = new int[1];
   Image[] fontImages = new Image[1];
   /**
    * Reused argument array for formatSingle, so formatting one value allocates no new array.
    */
   Object[] formatArgs = new Object[4];
   /**
    * Indexed by clip, then one row per facing direction, then sprite ids per frame; drawClipFrame
    * picks the row from obj[3] and the frame from elapsed time.
    */
   short[][][] animClips;
   /**
    * One player per sound id; loadSounds fills only ids 0 and 1, and playSound ignores ids whose
    * player is null.
    */
   Player[] players;
   boolean[] soundLooping;
   int pendingSound = -1;
   boolean soundsMuted;
   String playerName;
   int playerScore;
   int playerLevel;
   int[] itemCounts;
   int[] itemTotals;
   boolean hardMode;
   int playerDeaths;
   int gameMode;
   /**
    * State numbers dispatched by handleUpdate, drawState and dispatchKey. State 0 is also set
    * while switchState runs, so repaints in that window draw the loading screen. pendingState is
    * applied at the start of the next handleUpdate.
    */
   int currentState = -1;
   int pendingState = -1;
   boolean isLoading;
   int introTimer;
   /**
    * Main menu entries; each value is both a string index for its label and the action id that
    * translateKey returns. buildMenu may replace this list with a longer one, and translateKey and
    * drawMenu compare defaultMenu with it by reference to detect the main menu.
    */
   static int[] menuItems = new int[]{
      32, 37, 21, 30, 31, 19
   };
   /**
    * activeMenu is the list shown and navigated; defaultMenu matters only for the reference checks
    * against menuItems.
    */
   int[] activeMenu;
   int[] defaultMenu;
   int menuCursor;
   int menuScroll;
   String titleText;
   String promptText;
   Vector textLines;
   int textLineCount;
   int textCursorLine;
   int textTopLine;
   int textBottomLine;
   /**
    * Tile map geometry. loadTerrain moves tileOriginX/Y back by half a tile so they mark the
    * top-left corner of tile (0,0); mapTiles holds one tile type per cell, with -1 meaning none.
    */
   short tileOriginX;
   short tileOriginY;
   short tileWidth;
   short tileHeight;
   short mapColumns;
   short mapRows;
   byte[] mapTiles;
   /**
    * Pre-rendered tile images indexed by unsigned tile type, built once per level in loadTerrain.
    */
   Image[] tileImages;
   /**
    * Collision and trigger grid. It uses the map's cell size but is indexed from world position 0
    * rather than the tile origin. Values 1 and 2 block movement; onEnterTile turns other values
    * into events.
    */
   short terrainWidth;
   short terrainHeight;
   /**
    * Sampling step, in world units, for lineOfSight; both values must be nonzero because they
    * divide the distance.
    */
   int routeStepX;
   int routeStepY;
   byte[] terrainGrid;
   /**
    * While true, every setTerrainTile, setMapCell and fillTerrain call appends an op record to
    * editStream. startNewGame turns it off while the level builds itself, so only changes made
    * during play are logged.
    */
   boolean recordEdits = true;
   ByteArrayOutputStream editBytes = new ByteArrayOutputStream(256);
   DataOutputStream editStream = new DataOutputStream(this.editBytes);
   // Object slots: 0 x, 1 y, 3 direction, 4 type, 5 flags, 6 frame, 8/9 saved data,
   // 10 index, 11 tag, 12 health, 13 clip, 14 clip time, 15 clip length, 16 timer.
   int[][] objects;
   /**
    * Indices into objects of every pickup (types 2 to 5), built at the end of loadObjects so
    * collectPickups need not scan all objects.
    */
   int[] pickups;
   /**
    * Object indices that drawObjects keeps sorted by y across frames, so the bubble sort each
    * frame usually needs a single pass.
    */
   int[] drawOrder;
   /**
    * Per route, a list of waypoints of five ints each: slots 0 and 1 hold position, slot 3 the
    * cumulative length from the first point, and slot 4 a byte from the level file.
    */
   int[][][] routes;
   /**
    * Alias of objects[0]; loadObjects assumes the first object is the player.
    */
   int[] player;
   /**
    * Static scratch vectors shared by movement, firing, bullets and routes. moveBullet writes
    * scratchA and findBulletHit then reads it as the bullet's previous position, so nothing may
    * reuse it between those two calls.
    */
   static int[] scratchA = new int[3];
   static int[] scratchB = new int[3];
   static int[] scratchC = new int[3];
   static int[] scratchD = new int[3];
   static int[] toFirst = new int[3];
   static int[] segmentVec = new int[3];
   static int[] toSecond = new int[3];
   static int[] scratchE = new int[3];
   static int[] routeDelta = new int[3];
   /**
    * Firing cooldown in ms per weapon index, loaded into the shooter's timer slot 16.
    */
   static final int[] respawnDelays = new int[]{250, 2200};
   /**
    * Armor points. damageObject lets armor absorb up to 75% of each hit on the player, pickup type
    * 3 refills it to 400, and drawHealthBars scales its bar against 400.
    */
   int bossHealth;
   /**
    * Terrain value under the player's center after the last move; used to fire leave and enter
    * events and to pick what the fire key does.
    */
   int lastTargetType;
   /**
    * Player mode: 0 idle, 1 walking, 2 boarded at a station; drawPlayer picks clip 0, 1 or 2 from
    * it.
    */
   int aiState;
   /**
    * Index of the targeted object, or -1. Cleared when that object dies, leaves the 100 px range,
    * or is blocked from view.
    */
   int targetObject;
   /**
    * Weapon index, 0 or 1: it indexes ammoCounts and respawnDelays, sets the bullet type and picks
    * the HUD icon.
    */
   int difficulty;
   /**
    * Ammo per weapon index; applyPickup caps them at 50 and 12.
    */
   int[] ammoCounts = new int[2];
   /**
    * Sprite ids for pickups, indexed by object type minus 2.
    */
   static final int[] damageFrames = new int[]{
      165, 159, 157, 158
   };
   /**
    * Per object type: starting health, and animation entries of event id, clip id and duration in
    * ms, all read by readTypes.
    */
   short[] objectTypeLimits;
   short[][][] typeAnimTable;
   /**
    * One-pixel offsets right, left, down and up, used to draw a bullet's outline around its core
    * line.
    */
   static final int[][] dirOffsets = new int[][]{
      {
         1, 0
      },
      {
         -1, 0
      },
      {
         0, 1
      },
      {
         0, -1
      }
   };
   /**
    * Fixed pool of 16 bullets, ten ints each: 0 to 2 position, 3 and 4 velocity per tick, 5
    * shooter index, 6 type or -1 when free, 7 age in ms, 8 and 9 the spawn point used for the
    * trail.
    */
   protected int[][] bullets;
   boolean wrapMessage = false;
   /**
    * In-game menu entries shown by startMenuMode; like the other id arrays below, each value is
    * both a string index and an action id.
    */
   static final int[] menuEnterIds = new int[]{
      20, 44, 35, 30, 22, 19
   };
   static final int[] menuIdsA = new int[]{
      23, 42
   };
   static final int[] menuIdsB = new int[]{
      23, 40
   };
   static final int[] menuIdsC = new int[]{
      23, 41
   };
   /**
    * In-game overlay flags: inputActive shows the pause menu stack, dialogOpen a scrolling hint
    * box, dialogFlag whether that box draws its extra caption, and deathMenuOpen the restart menu.
    */
   boolean inputActive;
   boolean dialogOpen;
   boolean dialogFlag;
   static int[] menuIdsE = new int[]{
      36, 35, 22
   };
   boolean deathMenuOpen;
   /**
    * Stack of menu id arrays for the in-game menus; refreshScreen makes the top one the
    * activeMenu, and going back at the root closes menu mode.
    */
   Stack screenStack = new Stack();
   Vector screenHint;
   /**
    * Image ids whose sprites are drawn into tile images; level mode 1 uses the second list.
    */
   static final int[] tileImageIds = new int[]{7, 2};
   static final int[] tileImageIdsAlt = new int[]{7, 4};
   boolean worldVisible;
   int cameraX;
   int cameraY;
   /**
    * Screen point where the camera position is drawn, the middle of the 128 px view.
    */
   int viewCenterX = 64;
   int viewCenterY = 64;
   /**
    * Camera goal, recomputed each update by updateObjects; resetPlayer eases cameraX/Y toward it.
    */
   int targetCamX;
   int targetCamY;
   /**
    * In-memory checkpoint written by saveGame. When it is non-null, startNewGame replays it after
    * building the level; several exits clear it so the next start is fresh.
    */
   byte[] saveBytes;
   boolean pauseFlag;
   /**
    * Points per item-count index, which buildScoreLines applies to itemCounts 1 to 3.
    */
   static final int[] itemPoints = new int[]{
      0, 50, 20, 100
   };
   String scoreText;
   String[] rowTexts;
   int scoreTotal;
   boolean scoreOpen;
   static int[] settingsMenuIds = new int[]{
      24, 48, 49
   };
   StringBuffer nameBuffer;
   int lastKeyCode;
   long lastKeyTime;
   int nameMaxLength;
   char pendingChar;
   /**
    * nextTitleId selects the text and behaviour of the state 9 prompt, since handleHighScoreKey
    * switches on it. leftSoftId and rightSoftId are the string ids shown on the soft keys and
    * passed back when one is pressed.
    */
   int nextTitleId;
   int leftSoftId;
   int rightSoftId;
   /**
    * High score table, kept in descending order by insertScore and saved by writeScores.
    */
   String[] highScoreNames;
   int[] highScores;
   static int[] gameMenuIds = new int[]{
      34, 33, 38
   };
   /**
    * Chapter picked in the chapter list, or -1 for the running campaign; it decides whether
    * scoring advances playerLevel.
    */
   int selectedChapter;
   int[] chapterMenuIds;
   static final int[] exitMenuIds = new int[]{
      46, 47
   };
   /**
    * Progress from 0 to 100, shown by drawLoading and drawLoadBar; that range fits the byte type.
    */
   byte loadingPercent = 0;
   static MIDlet midlet;
   static GameCanvas instance;
   static Display display;
   /**
    * Game clock in ms, advanced by the run loop; blink timing, the multi-tap timeout and focus
    * recovery read it.
    */
   static long nowMillis;
   /**
    * focusLost is written from hideNotify and showNotify; the game thread compares it with
    * lastFocusLost so the lost or gained handler runs once per change.
    */
   boolean focusLost;
   boolean lastFocusLost;
   boolean quitRequested;
   boolean musicFlag;
   /**
    * Cleared during name entry, so digit keys map to multi-tap codes 10 to 19 instead of
    * directions.
    */
   boolean keyPressEnabled = true;
   /**
    * keyHeld is indexed by action code and written on the event thread. keyQueue holds up to eight
    * pressed actions for the game thread and is guarded by synchronizing on the array.
    */
   boolean[] keyHeld = new boolean[20];
   int[] keyQueue = new int[8];
   int keyQueueSize = 0;
   /**
    * Target ms per frame for the run loop; key code 16 sets it to 0 while held.
    */
   int frameDelay = 100;
   public Image hintImgLang;
   public Image hintImgSelfof;
   /**
    * Index into languageFiles and the link arrays, chosen on the language screen.
    */
   public static int selectedLanguage = 0;
   private int canvasWidth = 128;
   private int canvasHeight = 128;
   private int langBoxWidth = 48;
   private int langBoxHeight = 70;
   /**
    * The language list box is centered in the 128×128 canvas: a 48×70 box starts at (40, 29), and
    * each row is 14 px tall.
    */
   private int langBoxX = (this.canvasWidth - this.langBoxWidth) / 2;
   private int langBoxY = (this.canvasHeight - this.langBoxHeight) / 2;
   private int langRowHeight = 14;
   /**
    * While true, paint and keyPressed serve only the language picker; resources load once a
    * language is confirmed.
    */
   public boolean languageScreen = true;
   /**
    * Strings file of the chosen language; loadAllResources reads it over the default strings
    * unless it is the first entry.
    */
   public static String chosenResource = null;
   public static String[] languageFiles = {
      "Strings_EN.bin",
      "Strings_FR.bin",
      "Strings_IT.bin",
      "Strings_DE.bin",
      "Strings_ES.bin"
   };

   /**
    * Sends log output straight to the console, so nothing accumulates in logBuffer.
    */
   static void initLog() {
      logStream = System.out;
   }

   static void clearFlags() {
   }

   /**
    * Called once per game frame. After a second or more has passed, it computes frames per second
    * as a whole part plus thousandths. Example: 13 frames over 1200 ms gives 13000 / 1200 = 10 and
    * (13000 % 1200) × 1000 / 1200 = 833, so 10.833. The frame that closes a window counts toward
    * the next one, because the counter is reset before the increment.
    */
   void updateFps(int frameTime) {
      if (nowMillis - this.lastFrameTime >= 1000L) {
         long elapsed = nowMillis - this.lastFrameTime;
         this.totalElapsed += elapsed;
         this.totalFrames += this.frameCounter;
         this.avgFps = (int)((long)(1000 * this.totalFrames) / this.totalElapsed);
         this.avgFpsRemainder = (int)((long)(1000 * this.totalFrames) % this.totalElapsed * 1000L / this.totalElapsed);
         this.framesPerSecond = (int)((long)(1000 * this.frameCounter) / elapsed);
         this.fpsRemainder = (int)((long)(1000 * this.frameCounter) % elapsed * 1000L / elapsed);
         this.lastFrameTime = nowMillis;
         this.frameCounter = 0;
      }

      this.frameCounter++;
   }

   /**
    * With a stream set, each message is written and flushed. Otherwise the buffer is trimmed to
    * about 2000 characters before the text is appended.
    */
   static void logMessage(String text) {
      if (null != logStream) {
         try {
            logStream.write(text.getBytes());
            logStream.flush();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         if (logBuffer.length() > 2000) {
            logBuffer.delete(0, logBuffer.length() - 2000);
         }

         logBuffer.append(text);
      }
   }

   static void logLine(String text) {
      logMessage(text + "\r\n");
   }

   /**
    * Replaces the display with a text box holding the call path and the buffered log. TextBox
    * needs a maximum size of at least 1, hence the Math.max; constraint 0 allows any text.
    */
   static void showError(Throwable error) {
      logLine(error.toString());
      error.printStackTrace();
      String report = "";
      report = report + "--- CONTEXT:\r\n";
      report = report + callStackPath();
      report = report + "\r\n";
      report = report + "--- LOG:\r\n";
      report = report + logBuffer.toString();
      display.setCurrent(new TextBox("Error", report, Math.max(1, report.length()), 0));
   }

   static String callStackPath() {
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < callStack.size(); i++) {
         buffer.append(callStack.elementAt(i)).append(".");
      }

      return buffer.toString();
   }

   public static int nextRandomInt() {
      return random.nextInt();
   }

   /**
    * Picks a uniform value in [0, bound) by rejection. value - result + bound - 1 goes negative
    * only when value falls in the last, partial block of the int range, which would favour small
    * results, so another value is drawn. Returns 0 when bound is 0 or negative.
    */
   public static int randomBelow(int bound) {
      int result = 0;
      if (bound > 0) {
         int value;
         do {
            value = nextRandomInt() & 0x7fffffff;
            result = value % bound;
         } while (value - result + bound - 1 < 0);
      }

      return result;
   }

   /**
    * Returns a remainder in [0, modulus) for a positive modulus, even when value is negative:
    * wrapIndex(-1, 5) computes -1 and then 4.
    */
   public static int wrapIndex(int value, int modulus) {
      int result = value % modulus;
      if (result < 0) {
         result += modulus;
      }

      return result;
   }

   /**
    * Maps position linearly from [start, end] onto [from, to], using a long product to avoid
    * overflow. Returns from when either range is empty, so it never divides by zero. Example:
    * interpolate(0, 100, 0, 10, 5) = 50. Positions outside the range extrapolate.
    */
   public static int interpolate(int from, int to, int start, int end, int position) {
      int result = from;
      int range = to - from;
      int span = end - start;
      if (range != 0 && span != 0) {
         result += (int)((long)range * (position - start) / span);
      }

      return result;
   }

   /**
    * Out-of-range values become 0, not the nearest bound.
    */
   public static int clampToInt(long value) {
      return value <= 2147483647L && value >= -2147483648L ? (int)value : 0;
   }

   /**
    * Multiplies two 16.16 numbers with rounding: half a unit is added to the 64-bit product before
    * it is shifted down 16 bits. Example: 2.0 × 1.5 is (131072 × 98304 + 32768) >> 16 = 196608,
    * i.e. 3.0. An overflowing result comes back as 0 through clampToInt.
    */
   public static int fixedPointMul(int a, int b) {
      return clampToInt((long)a * b + 32768L >> 16);
   }

   /**
    * Estimates length without a square root: the sum of both sides minus about 11/16 of the
    * shorter one. Example: (30, 40) gives 70 - 15 - 7 + 1 = 49 against a true 50; (0, 60) gives
    * exactly 60.
    */
   public static int approxMagnitude(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      int smaller = dx;
      if (dy < dx) {
         smaller = dy;
      }

      return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
   }

   /**
    * Copies three ints; callers pass objects and bullets, whose slots 0 to 2 are copied as a
    * whole.
    */
   public static void copyVector(int[] dest, int[] src) {
      dest[0] = src[0];
      dest[1] = src[1];
      dest[2] = src[2];
   }

   /**
    * Writes only x and y; dest[2] keeps its old value.
    */
   public static void subtractVector(int[] dest, int[] a, int[] b) {
      dest[0] = a[0] - b[0];
      dest[1] = a[1] - b[1];
   }

   public static int vectorLength(int[] vec) {
      return approxMagnitude(vec[0], vec[1]);
   }

   /**
    * Angles use 411776 units per full turn and 102944 per quarter turn, which is why cosFixed adds
    * 102944. The angle is wrapped, folded into the first quarter using sign and symmetry, then
    * interpolated between the two table entries whose steps enclose it. Example: sinFixed(102944)
    * falls in the last step [99727, 102944] and returns 65536; sinFixed(-102944) wraps to 308832,
    * drops a half turn with sign -1, and returns -65536.
    */
   public static int sinFixed(int angle) {
      int a = wrapIndex(angle, 411776);
      int sign = 1;
      if (a > 205888) {
         a -= 205888;
         sign = -1;
      }

      if (a > 102944) {
         a = 205888 - a;
      }

      int low = 0;

      // Step bounds are recomputed on each pass, and low carries the previous high, so
      // neighbouring steps share a boundary.
      for (int i = 0; i < sinTableLast; i++) {
         int high = 102944 * (i + 1) / sinTableLast;
         if (a >= low && a <= high) {
            return interpolate(sinTable[i], sinTable[i + 1], low, high, a) * sign;
         }

         low = high;
      }

      return 0;
   }

   /**
    * Cosine is the sine shifted by a quarter turn.
    */
   public static int cosFixed(int angle) {
      return sinFixed(angle + 102944);
   }

   /**
    * Returns the angle of (x, y) in sinFixed units, so computeDirection(angleOf(dx, dy), n) points
    * toward (dx, dy). It works on absolute values, scans the table for the step where y·sin −
    * x·cos changes from non-positive to non-negative, interpolates the crossing, and uses base and
    * sign to move the result into the right quadrant. Example: angleOf(0, 5) returns 102944, a
    * quarter turn, which matches +y in moveForward. Returns Integer.MIN_VALUE for (0, 0).
    */
   public static int angleOf(int x, int y) {
      if (x == 0 && y == 0) {
         return Integer.MIN_VALUE;
      } else {
         int sign = -1;
         int base = 102944;
         if (x < 0) {
            sign = -sign;
            x = -x;
         }

         if (y < 0) {
            sign = -sign;
            base = -base;
            y = -y;
         }

         // sinTable[sinTableLast - k] is the cosine at step k, so each term is y·sin − x·cos at
         // one table step.
         int previous = fixedPointMul(y, sinTable[0]) - fixedPointMul(x, sinTable[sinTableLast]);

         for (int i = 0; i < sinTableLast; i++) {
            int current = fixedPointMul(y, sinTable[1 + i]) - fixedPointMul(x, sinTable[sinTableLast - 1 - i]);
            if (previous <= 0 && current >= 0) {
               return interpolate(base + sign * 102944 * i / sinTableLast, base + sign * 102944 * (i + 1) / sinTableLast, previous, current, 0);
            }

            previous = current;
         }

         return Integer.MIN_VALUE;
      }
   }

   /**
    * Sets dirX and dirY to a vector of the given length along angle; for example, length 8 at
    * angle 0 gives (8, 0).
    */
   public static void computeDirection(int angle, int length) {
      dirX = fixedPointMul(length, cosFixed(angle));
      dirY = fixedPointMul(length, sinFixed(angle));
   }

   /**
    * Returns a stream for entry index of the resource list named by indexPath. The list is static
    * and read only on the first call, so later calls ignore indexPath.
    */
   public static DataInputStream openLevelStream(String indexPath, int index) {
      if (null == resourceNames) {
         try {
            DataInputStream input = new DataInputStream(instance.getClass().getResourceAsStream(indexPath));
            resourceNames = readStringArray(input);
            input.close();
         } catch (Exception e) {
            showError(e);
         }
      }

      return new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[index]));
   }

   /**
    * Shared array layout: a short count, then that many elements. writeStringArray and
    * writeIntArray produce the same layout that readStringArray and readIntArray read back.
    */
   public static String[] readStringArray(DataInputStream input) throws IOException {
      String[] result = new String[input.readShort()];

      for (int i = 0; i < result.length; i++) {
         result[i] = input.readUTF();
      }

      return result;
   }

   public static void writeStringArray(DataOutputStream output, String[] values) throws IOException {
      output.writeShort(values.length);

      for (int i = 0; i < values.length; i++) {
         output.writeUTF(values[i]);
      }
   }

   public static short[] readShortArray(DataInputStream input) throws IOException {
      short[] result = new short[input.readShort()];

      for (int i = 0; i < result.length; i++) {
         result[i] = input.readShort();
      }

      return result;
   }

   /**
    * Nested arrays repeat the count-prefixed layout at each level.
    */
   public static short[][] readShortMatrix(DataInputStream input) throws IOException {
      short[][] result = new short[input.readShort()][];

      for (int i = 0; i < result.length; i++) {
         result[i] = readShortArray(input);
      }

      return result;
   }

   public static short[][][] readShortCube(DataInputStream input) throws IOException {
      short[][][] result = new short[input.readShort()][][];

      for (int i = 0; i < result.length; i++) {
         result[i] = readShortMatrix(input);
      }

      return result;
   }

   public static int[] readIntArray(DataInputStream input) throws IOException {
      int[] result = new int[input.readShort()];

      for (int i = 0; i < result.length; i++) {
         result[i] = input.readInt();
      }

      return result;
   }

   public static void writeIntArray(DataOutputStream output, int[] values) throws IOException {
      output.writeShort(values.length);

      for (int i = 0; i < values.length; i++) {
         output.writeInt(values[i]);
      }
   }

   /**
    * Reads the sprite count, then per sprite its box (x offset, y offset, width, height) and the
    * end offset of its commands, then all command words, then the image file names.
    * spriteStarts[0] stays 0, so sprite k runs from spriteStarts[k] to spriteStarts[k+1], and the
    * last end offset is the total command length. Image slots are fixed at 11.
    */
   void readSpriteTable(DataInputStream input) throws IOException {
      short count = input.readShort();
      spriteStarts = new short[count + 1];
      spriteBoxes = new short[count * 4];
      int boxIndex = 0;

      for (int i = 1; i <= count; i++) {
         spriteBoxes[boxIndex++] = input.readShort();
         spriteBoxes[boxIndex++] = input.readShort();
         spriteBoxes[boxIndex++] = input.readShort();
         spriteBoxes[boxIndex++] = input.readShort();
         spriteStarts[i] = input.readShort();
      }

      short dataLength = spriteStarts[spriteStarts.length - 1];
      spriteData = new short[dataLength];

      for (int i = 0; i < dataLength; i++) {
         spriteData[i] = input.readShort();
      }

      imageRefCounts = new byte[11];
      images = new Image[11];
      imageNames = readStringArray(input);
   }

   /**
    * Reference-counted: only the first request creates the image, and every call must be paired
    * with releaseImage. A failed load shows the error screen but still counts as loaded.
    */
   void loadImage(int id) {
      if (imageRefCounts[id]++ == 0) {
         try {
            logLine("Loading image: " + imageNames[id]);
            images[id] = Image.createImage(imageNames[id]);
         } catch (Exception e) {
            showError(e);
         }
      }
   }

   /**
    * A release on an id that is already unloaded is ignored, so the count never goes negative.
    */
   public static void releaseImage(int id) {
      if (imageRefCounts[id] != 0) {
         if (--imageRefCounts[id] == 0) {
            logLine("Unloading image: " + imageNames[id]);
            images[id] = null;
         }
      }
   }

   /**
    * Fills outBox with the left, top, right and bottom of sprite id drawn at (x, y). Mirroring
    * (transform bit 1 for x, bit 2 for y) reflects the offset around the draw point. Example: an x
    * offset of -8 with width 16 becomes -(-8 + 15) = -7, so the box spans x-7 to x+9.
    */
   void computeSpriteBox(int id, int x, int y, int[] outBox, int transform) {
      int i = id * 4;
      int xa = spriteBoxes[i++];
      int ya = spriteBoxes[i++];
      int wa = spriteBoxes[i++];
      int ha = spriteBoxes[i++];
      if (0 != (transform & 1)) {
         xa = -(xa + wa - 1);
      }

      if (0 != (transform & 2)) {
         ya = -(ya + ha - 1);
      }

      int left = xa + x;
      int top = ya + y;
      outBox[0] = left;
      outBox[1] = top;
      outBox[2] = left + wa;
      outBox[3] = top + ha;
   }

   short spriteOffsetX(int id) {
      return spriteBoxes[id * 4 + 0];
   }

   short spriteOffsetY(int id) {
      return spriteBoxes[id * 4 + 1];
   }

   boolean drawSprite(Graphics g, int sprite, int x, int y) {
      return this.drawSpriteFlipped(g, sprite, x, y, 0);
   }

   // Runs the sprite's command list: image blits, flips, offsets, nested sprites, blinking, colours and shapes.
   boolean drawSpriteFlipped(Graphics g, int id, int x, int y, int transform) {
      // Returns false only when a command needs an image that is not loaded, including inside
      // nested sprites; loadTerrain relies on this to retry a tile with the next image. A sprite
      // whose box misses the clip is skipped and still counts as drawn.
      this.computeSpriteBox(id, x, y, spriteBoxA, transform);
      clipBoxB[0] = g.getClipX();
      clipBoxB[1] = g.getClipY();
      clipBoxB[2] = clipBoxB[0] + g.getClipWidth();
      clipBoxB[3] = clipBoxB[1] + g.getClipHeight();
      if (Math.max(spriteBoxA[0], clipBoxB[0]) < Math.min(spriteBoxA[2], clipBoxB[2])
         && Math.max(spriteBoxA[1], clipBoxB[1]) < Math.min(spriteBoxA[3], clipBoxB[3])) {
         int offX = 0;
         int offY = 0;
         short pc = spriteStarts[id];
         short end = spriteStarts[id + 1];

         while (pc != end) {
            // The low byte is the opcode; for opcode 0 the high byte is the image id.
            short code = spriteData[pc++];
            switch (code & 255) {
               case 0: {
                  Image image = images[code >> 8];
                  if (null == image) {
                     return false;
                  }

                  // The blit is clipped to the sprite box, so only the sprite's region of the
                  // sheet shows, and the previous clip is restored afterwards. srcX and srcY
                  // locate that region's top-left corner in the sheet.
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  short srcX = spriteData[pc++];
                  short srcY = spriteData[pc++];
                  int boxX = spriteBoxA[0];
                  int boxY = spriteBoxA[1];
                  g.clipRect(boxX, boxY, spriteBoxA[2] - spriteBoxA[0], spriteBoxA[3] - spriteBoxA[1]);
                  g.drawImage(image, boxX - srcX, boxY - srcY, 20);
                  g.setClip(clipX, clipY, clipWidth, clipHeight);
                  break;
               }
               case 1:
               case 2:
                  // Opcode 1 toggles x mirroring (bit 1) and opcode 2 toggles y mirroring (bit 2)
                  // for the commands that follow.
                  transform ^= 1 << (code & 255) - 1;
                  break;
               case 3:
                  // Offsets for nested sprites, lines and shapes are negated on mirrored axes.
                  offX = (transform & 1) != 0 ? -spriteData[pc++] : spriteData[pc++];
                  offY = (transform & 2) != 0 ? -spriteData[pc++] : spriteData[pc++];
                  break;
               case 4:
                  // Bit 4 is the blink-hidden state set by opcode 5. It suppresses only nested
                  // sprites, and their id operand is still consumed.
                  if (0 == (transform & 4)) {
                     if (!this.drawSpriteFlipped(g, spriteData[pc++], x + offX, y + offY, transform)) {
                        return false;
                     }
                  } else {
                     pc++;
                  }
                  break;
               case 5: {
                  // Blink: nested sprites are visible while (nowMillis / period) % count equals
                  // phase, with operands read in the order phase, period, count. Example: phase 0,
                  // period 250, count 2 shows them for 250 ms out of every 500.
                  long phase = spriteData[pc++];
                  long ticks = nowMillis / spriteData[pc++];
                  if (phase == ticks % spriteData[pc++]) {
                     transform &= ~4;
                  } else {
                     transform |= 4;
                  }
                  break;
               }
               case 6: {
                  // Colour is built from two shorts, high half first. Java evaluates the left
                  // operand first, and the mask stops the low half's sign from spreading into the
                  // high half.
                  int color = spriteData[pc++] << 16 | spriteData[pc++] & 0xffff;
                  g.setColor(color);
                  break;
               }
               case 10:
                  g.drawLine(x + offX, y + offY, x + offX + (0 == (transform & 1) ? spriteData[pc++] : -spriteData[pc++]), y + offY + (0 == (transform & 2) ? spriteData[pc++] : -spriteData[pc++]));
                  break;
               case 11:
               case 12:
               case 13:
               case 14: {
                  short w = spriteData[pc++];
                  short h = spriteData[pc++];
                  // On a mirrored axis the shape extends back from the offset point instead of
                  // forward.
                  int xx = x + offX + (0 == (transform & 1) ? 0 : -w);
                  int yy = y + offY + (0 == (transform & 2) ? 0 : -h);
                  switch (code & 255) {
                     case 11:
                        g.fillRect(xx, yy, w, h);
                        break;
                     case 12:
                        g.drawRect(xx, yy, w, h);
                        break;
                     case 13:
                        g.fillArc(xx, yy, w, h, 0, 360);
                        break;
                     case 14:
                        g.drawArc(xx, yy, w, h, 0, 360);
                  }
                  break;
               }
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * Maps device keys to action codes: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 and 6 for '*' and
    * '#', 7 and 8 for the two soft key codes, and 10 to 19 for digits. While keyPressEnabled,
    * digits 2, 4, 5, 6 and 8 act as directions and fire; otherwise they fall through as 12, 14,
    * 15, 16 and 18 for text entry. Other keys go through getGameAction, and unmapped ones return
    * -1.
    */
   int mapKeyCode(int keyCode) {
      if (this.keyPressEnabled) {
         switch (keyCode) {
            case 50:
               return 0;
            case 52:
               return 3;
            case 53:
               return 4;
            case 54:
               return 1;
            case 56:
               return 2;
         }
      }

      switch (keyCode) {
         case -10:
            return -1;
         case -7:
            return 8;
         case -6:
            return 7;
         case 35:
            return 6;
         case 42:
            return 5;
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            return 10 + keyCode - 48;
         default:
            // MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
            switch (this.getGameAction(keyCode)) {
               case 1:
                  return 0;
               case 2:
                  return 3;
               case 5:
                  return 1;
               case 6:
                  return 2;
               case 8:
                  return 4;
               default:
                  logLine("Unknown key: " + keyCode);
                  return -1;
            }
      }
   }

   /**
    * Skips a short and an int, then reads the string table; it is called again with a language
    * file to replace the strings.
    */
   void readFontHeader(DataInputStream input) throws IOException {
      input.readShort();
      input.readInt();
      this.strings = readStringArray(input);
   }

   void loadFontImages(DataInputStream input) throws IOException {
      for (int fontId = 0; fontId < 1; fontId++) {
         this.loadFontMetrics(fontId, input);
         this.fontImages[fontId] = Image.createImage("/Font" + fontId + ".png");
         this.fontHeights[fontId] = this.fontImages[fontId].getHeight();
      }
   }

   /**
    * Each glyph record is six shorts and a byte; only the first (image x), third (advance) and
    * fifth (spacing) are kept. The advance has the spacing subtracted, and the last record's
    * spacing becomes the font's spacing. A trailing short ends the block.
    */
   void loadFontMetrics(int fontId, DataInputStream src) throws IOException {
      short charCount = src.readShort();
      short[] charColumns = this.fontWidths[fontId] = new short[charCount];
      short[] charWidths = this.fontCharWidths[fontId] = new short[charCount];

      short spacing = 0;
      for (int i = 0; i < charCount; i++) {
         charWidths[i] = src.readShort();
         src.readShort();
         charColumns[i] = src.readShort();
         src.readShort();
         spacing = src.readShort();
         src.readShort();
         src.readByte();
         charColumns[i] -= spacing;
      }

      this.fontSpacing[fontId] = spacing;
      src.readShort();
   }

   int getFontHeight(int fontId) {
      return this.fontHeights[fontId];
   }

   /**
    * Width is the sum of the advances plus the font spacing once. Characters are masked to 0–255
    * before the lookup.
    */
   int measureText(int fontId, String text) {
      int width = 0;
      char[] chars = text.toCharArray();
      int len = chars.length;
      short[] charColumns = this.fontWidths[fontId];

      for (int i = 0; i < len; i++) {
         width += charColumns[chars[i] & 255];
      }

      return width + this.fontSpacing[fontId];
   }

   /**
    * Greedy word wrap: widths accumulate until maxWidth is exceeded, then the line breaks at the
    * last space, or before the current character when the line has no space. '\n' always breaks,
    * and the end of the text acts as one; each line is trimmed. Example with 5 px glyphs and
    * maxWidth 12: "ab cd" overflows at the space (width 15), emits "ab", resumes after the space,
    * and emits "cd" at the end. Empty text yields one empty line.
    */
   Vector wrapTextLines(String text, int fontId, int maxWidth) {
      short[] charColumns = this.fontWidths[fontId];
      Vector lines = new Vector();
      int start = 0;
      int lastSpace = 0;
      int lineWidth = 0;
      int textLen = text.length();
      int i = 0;

      while (i <= textLen) {
         boolean wrap = false;
         char ch = '\n';
         if (i < textLen) {
            ch = text.charAt(i);
         }

         if (ch == ' ') {
            lastSpace = i;
         }

         if (ch == '\n') {
            wrap = true;
         } else {
            lineWidth += charColumns[ch & 255];
            if (lineWidth > maxWidth) {
               wrap = true;
            }
         }

         if (wrap) {
            if (lastSpace == start || ch == '\n') {
               lastSpace = i;
            }

            // Resuming at the break point measures the carried-over word again, and a space or
            // newline at the break is consumed so the next line does not start with it.
            if (lastSpace != start) {
               i = lastSpace;
            }

            if (ch == '\n' || ch == ' ') {
               i++;
            }

            String line = text.substring(start, lastSpace).trim();
            lines.addElement(line);
            start = i;
            lastSpace = i;
            lineWidth = 0;
         } else {
            i++;
         }
      }

      return lines;
   }

   /**
    * Draws count glyphs from a single-row font image. cropX to cropWidth is the visible span in
    * text coordinates, and startX, startY is its screen position. Each glyph is clipped to its
    * visible part plus spacing, and the image is placed so the right source column lands at drawX.
    * The clip is left changed, so callers must restore it.
    */
   void drawGlyphRun(
      Graphics g, int fontId, char[] chars, int start, int count,
      int cropX, int cropY, int cropWidth, int cropHeight, int startX, int startY
   ) {
      int y1 = 0;
      int y2 = Math.min(y1 + this.fontHeights[fontId], cropY + cropHeight);
      int top = Math.max(y1, cropY);
      int drawHeight = y2 - top;
      if (drawHeight <= 0) {
         return;
      }

      Image fontImage = this.fontImages[fontId];
      short[] charColumns = this.fontWidths[fontId];
      short[] charWidths = this.fontCharWidths[fontId];
      int spacing = this.fontSpacing[fontId];
      int drawX = startX;
      int charX = 0;

      for (int i = 0; i < count; i++) {
         int ch = chars[start + i] & 255;
         short srcX = charWidths[ch];
         short charWidth = charColumns[ch];
         int x1 = Math.max(charX, cropX);
         int clippedWidth = Math.min(charX + charWidth, cropX + cropWidth) - x1;
         if (clippedWidth > 0) {
            int sx = srcX + (x1 - charX);
            g.setClip(drawX, startY, clippedWidth + spacing, drawHeight);
            g.drawImage(fontImage, drawX - sx, startY - top, 20);
            drawX += clippedWidth;
         }

         charX += charColumns[ch];
      }
   }

   /**
    * anchor uses the Graphics bits: 1 centers and 8 right-aligns horizontally, 2 centers and 32
    * bottom-aligns vertically, and anything else leaves the text at top left. The text's visible
    * part is intersected with the current clip before drawing, and the clip is restored
    * afterwards.
    */
   void drawAlignedText(Graphics g, String text, int fontId, int x, int y, int anchor, int rotate) {
      int textWidth = this.measureText(fontId, text);
      int textHeight = this.getFontHeight(fontId);
      if ((anchor & 1) != 0) {
         x -= textWidth / 2;
      }

      if ((anchor & 8) != 0) {
         x -= textWidth;
      }

      if ((anchor & 2) != 0) {
         y -= textHeight / 2;
      }

      if ((anchor & 32) != 0) {
         y -= textHeight;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int cropX = Math.max(clipX, x);
      int cropY = Math.max(clipY, y);
      int cropWidth = Math.min(clipX + clipWidth, x + textWidth) - cropX;
      int cropHeight = Math.min(clipY + clipHeight, y + textHeight) - cropY;
      this.drawGlyphRun(g, fontId, text.toCharArray(), 0, text.length(), cropX - x, cropY - y, cropWidth, cropHeight, cropX, cropY);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Vertical anchoring applies to the whole block: with 2 the block's middle sits at y, with 32
    * its bottom. Each line is then drawn with the same anchor, which is why half a line or a full
    * line height is added back.
    */
   void drawTextLines(Graphics g, Vector lines, int fontId, int x, int y, int anchor, int rotate) {
      int lineHeight = this.getFontHeight(fontId);
      int textHeight = lineHeight * lines.size();
      if ((anchor & 2) != 0) {
         y = y - textHeight / 2 + lineHeight / 2;
      }

      if ((anchor & 32) != 0) {
         y = y - textHeight + lineHeight;
      }

      for (int i = 0; i < lines.size(); i++) {
         String line = (String)lines.elementAt(i);
         this.drawAlignedText(g, line, fontId, x, y + i * lineHeight, anchor, rotate);
      }
   }

   /**
    * Replaces the first occurrence of each placeholder from %count down to %1 with its argument, a
    * null argument becoming "null". Without args it returns a copy of format.
    */
   String formatMessage(String format, Object[] args, int count) {
      String result = new String(format);
      if (null == args) {
         return result;
      }

      for (int i = count - 1; i >= 0; i--) {
         String key = "%" + (i + 1);
         int index = result.indexOf(key);
         if (index >= 0) {
            String tail = result.substring(index + key.length());
            String value;
            if (null == args[i]) {
               value = "null";
            } else {
               value = args[i].toString();
            }

            result = result.substring(0, index) + value + tail;
         }
      }

      return result;
   }

   /**
    * Example: formatSingle("v%1", "1.0") gives "v1.0". Calls share formatArgs, so they must not
    * overlap.
    */
   String formatSingle(String format, Object value) {
      this.formatArgs[0] = value;
      return this.formatMessage(format, this.formatArgs, 1);
   }

   void loadAnimClips(DataInputStream input) throws IOException {
      this.animClips = readShortCube(input);
      logLine(this.animClips.length + " clips loaded");
   }

   /**
    * Reads the sound count, creates players for ids 0 and 1 from MIDI resources, then walks every
    * record (data length and bytes, a name, an int, the loop flag), keeping only the loop flag.
    * The embedded data is read and discarded so the stream stays aligned for readTypes.
    */
   void loadSounds(DataInputStream input) throws IOException {
      short soundCount = input.readShort();
      System.out.println("soundNum = " + soundCount);
      this.players = new Player[soundCount];
      this.soundLooping = new boolean[soundCount];

      try {
         this.players[0] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Main.mid"), "audio/midi");
         this.players[1] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Hint.mid"), "audio/midi");
      } catch (Exception e) {
         e.printStackTrace();
      }

      for (int i = 0; i < soundCount; i++) {
         int dataLength = input.readInt();
         if (dataLength > 0) {
            input.readFully(new byte[dataLength]);
         }

         input.readUTF();
         input.readInt();
         this.soundLooping[i] = input.readBoolean();
      }

      logLine("Sounds loaded: " + soundCount);
   }

   /**
    * Stops playback only when called with false; true changes nothing here, since playSound checks
    * musicFlag itself.
    */
   void setSoundsMuted(boolean enabled) {
      if (!enabled) {
         this.stopAllSounds();
      }
   }

   /**
    * Plays only when not muted and music is on; ids without a player are ignored.
    */
   void playSound(int id) {
      if (!this.soundsMuted && this.musicFlag) {
         if (null == this.players[id]) {
            return;
         }

         try {
            this.players[id].start();
            System.out.println(" sound started ");
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (this.soundLooping[id]) {
            this.players[id] = null;
         }
      }
   }

   void stopAllSounds() {
      System.out.println("sound stop ");

      try {
         for (int i = 0; i < this.players.length; i++) {
            if (null != this.players[i]) {
               this.players[i].stop();
            }
         }
      } catch (MediaException e) {
         e.printStackTrace();
      }
   }

   /**
    * 400 is Player.STARTED.
    */
   boolean isSoundPlaying(int id) {
      return null == this.players[id] ? false : 400 == this.players[id].getState();
   }

   /**
    * Fresh profile: default name from strings[3], no progress, and five item counters.
    */
   void resetPlayerStats() {
      this.playerName = this.strings[3];
      this.playerScore = 0;
      this.playerLevel = 0;
      this.itemCounts = new int[5];
      this.itemTotals = new int[5];
      this.hardMode = false;
      this.playerDeaths = 0;
   }

   /**
    * The field order here must match writePlayerStats, because the record carries no tags.
    */
   void readPlayerStats(DataInputStream input) throws IOException {
      this.playerName = input.readUTF();
      this.playerScore = input.readInt();
      this.playerLevel = input.readInt();
      this.itemCounts = readIntArray(input);
      this.itemTotals = readIntArray(input);
      this.hardMode = input.readBoolean();
      this.playerDeaths = input.readInt();
   }

   void writePlayerStats(DataOutputStream output) throws IOException {
      output.writeUTF(this.playerName);
      output.writeInt(this.playerScore);
      output.writeInt(this.playerLevel);
      writeIntArray(output, this.itemCounts);
      writeIntArray(output, this.itemTotals);
      output.writeBoolean(this.hardMode);
      output.writeInt(this.playerDeaths);
   }

   /**
    * Writes only the values; readItemCounts relies on itemCounts already having the same length,
    * which both resetPlayerStats and startNewGame set to 5.
    */
   void writeItemCounts(DataOutputStream output) throws IOException {
      for (int i = 0; i < this.itemCounts.length; i++) {
         output.writeInt(this.itemCounts[i]);
      }
   }

   void readItemCounts(DataInputStream input) throws IOException {
      for (int i = 0; i < this.itemCounts.length; i++) {
         this.itemCounts[i] = input.readInt();
      }
   }

   void onLoadHook() {
   }

   boolean canAct(int[] entity, int env) {
      return false;
   }

   boolean canSwap(int[] entity, int env) {
      return false;
   }

   void onTick() {
   }

   boolean canMove(int[] entity, int env) {
      return false;
   }

   boolean canJump(int[] entity, int env) {
      return false;
   }

   void onStart() {
   }

   boolean canFire(int[] entity, int env) {
      return false;
   }

   boolean canInteract(int[] entity, int env) {
      return false;
   }

   void clearEditBuffer() {
   }

   void readExtra(DataInputStream input) throws IOException {
   }

   void writeExtra(DataOutputStream output) throws IOException {
   }

   /**
    * Calls the per-mode hook for gameMode 0, 1 or 2; the hook methods above are empty or return
    * false.
    */
   void dispatchHook() {
      switch (this.gameMode) {
         case 0:
            this.onLoadHook();
            break;
         case 1:
            this.onTick();
            break;
         case 2:
            this.onStart();
      }
   }

   /**
    * Terrain value 100 ends the level through requestExit. Other values go to the per-mode hook,
    * and onEnterTile treats a true result as handled.
    */
   boolean handleInput(int[] entity, int intent) {
      if (intent == 100) {
         this.requestExit();
         return true;
      } else {
         switch (this.gameMode) {
            case 0:
               return this.canAct(entity, intent);
            case 1:
               return this.canMove(entity, intent);
            case 2:
               return this.canFire(entity, intent);
            default:
               return false;
         }
      }
   }

   boolean handleQuery(int[] entity, int query) {
      switch (this.gameMode) {
         case 0:
            return this.canSwap(entity, query);
         case 1:
            return this.canJump(entity, query);
         case 2:
            return this.canInteract(entity, query);
         default:
            return false;
      }
   }

   void resetAndSetup() {
      this.resetPlayerStats();
      this.clearEditBuffer();
   }

   /**
    * Body of the persistent record after the version byte: player stats, an extra block (empty
    * here), then high scores. writeSaveState keeps the same order.
    */
   void readSaveState(DataInputStream input) throws IOException {
      this.readPlayerStats(input);
      this.readExtra(input);
      this.readScores(input);
   }

   void writeSaveState(DataOutputStream output) throws IOException {
      this.writePlayerStats(output);
      this.writeExtra(output);
      this.writeScores(output);
   }

   /**
    * Images 6 and 1 stay loaded for as long as state 2 lasts.
    */
   void loadHudImages() {
      this.loadImage(6);
      this.loadImage(1);
   }

   void unloadHudImages() {
      releaseImage(6);
      releaseImage(1);
   }

   void addFrameTime(int dt) {
      this.introTimer += dt;
   }

   /**
    * Splash sequence driven by introTimer, which handleUpdate advances in state 2: three 3000 ms
    * stages, then the main menu. Because the switch happens inside draw, the next frame paints the
    * menu.
    */
   void drawSplash(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      switch (this.introTimer / 3000) {
         case 0:
            this.drawSprite(g, 201, 64, 64);
            break;
         case 1:
            this.drawSprite(g, 200, 64, 64);
            break;
         case 2:
            this.drawSplashName(g);
            break;
         default:
            this.switchState(3);
      }
   }

   void drawSplashName(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(16711680);

      try {
         // The image is created on every paint and not cached; if loading fails, the screen stays
         // black.
         g.drawImage(Image.createImage("/SplashName.png"), 64, 44, 3);
      } catch (Exception e) {
      }
   }

   /**
    * Any key skips to the next 3000 ms stage; key 9 also requests quit.
    */
   void onSplashKey(int key) {
      if (9 == key) {
         this.quitGame();
      }

      this.introTimer = 3000 + this.introTimer;
   }

   /**
    * Picks the main menu list from the promo and link flags held in another class; those lists add
    * entries 125 and 124, and entry 39. With neither flag set, the initial static list stays.
    */
   void buildMenu() {
      if (RedFaction.promoEnabled) {
         if (RedFaction.linkEnabled) {
            menuItems = new int[]{
               125, 124, 37, 21, 30, 31, 39, 19
            };
         } else {
            menuItems = new int[]{
               125, 124, 37, 21, 30, 31, 19
            };
         }
      } else if (RedFaction.linkEnabled) {
         menuItems = new int[]{
            32, 37, 21, 30, 31, 39, 19
         };
      }

      this.setMenuItems(menuItems);
   }

   void clearMenu() {
      this.setMenuItems((int[])null);
   }

   /**
    * Restarts sound 0 whenever it is not playing, which loops it for as long as a menu state calls
    * this each update.
    */
   void updateHint(int dt) {
      if (!this.isSoundPlaying(0)) {
         this.playSound(0);
      }
   }

   /**
    * drawPadding picks frame sprite 149 or 147; padVisible adds a filled title bar with a border
    * behind the centered title.
    */
   void drawTitleBox(Graphics g, String title, boolean drawPadding, boolean padVisible) {
      if (drawPadding) {
         this.drawSprite(g, 149, 64, 64);
      } else {
         this.drawSprite(g, 147, 64, 64);
      }

      if (null != title) {
         if (padVisible) {
            g.setColor(0);
            g.fillRect(7, 25, 116, 14);
            g.setColor(16618252);
            g.drawRect(7, 25, 115, 13);
         }

         this.drawAlignedText(g, title, 0, 65, 33, 3, 16618252);
      }
   }

   void drawMenu(Graphics g) {
      this.drawTitleBox(g, null, false, false);
      this.drawMenuItems(g, 18, 21, 93, 96);
      this.drawSoftKeys(g, this.strings[16], this.defaultMenu == menuItems ? null : this.strings[11]);
   }

   /**
    * translateKey either moves the cursor or returns the chosen entry's id, and those ids match
    * string indices. Entries that open state 9 set its prompt text id and soft keys first, because
    * entering state 9 reads them.
    */
   void onMenuAction(int index) {
      switch (this.translateKey(index)) {
         case 19:
            this.titleText = this.strings[19];
            this.nextTitleId = 54;
            this.leftSoftId = 9;
            this.rightSoftId = 10;
            this.switchState(9);
            break;
         case 21:
            this.switchState(6);
            break;
         case 23:
            if (this.defaultMenu != menuItems) {
               this.setMenuItems(menuItems);
            }
            break;
         case 30:
            this.titleText = this.strings[30];
            this.promptText = this.strings[50];
            this.switchState(4);
            break;
         case 31: {
            // Falls back to "1.0" when the application descriptor has no MIDlet-Version.
            String version = midlet.getAppProperty("MIDlet-Version");
            if (null == version) {
               version = "1.0";
            }

            this.titleText = this.strings[31];
            this.promptText = this.formatSingle(this.strings[51], version);
            this.switchState(4);
            break;
         }
         case 32:
            this.switchState(11);
            break;
         case 37:
            this.switchState(10);
            break;
         case 39:
            this.openUrl(RedFaction.linkUrls[selectedLanguage]);
            break;
         case 124:
            this.titleText = this.strings[124];
            this.nextTitleId = 127;
            this.leftSoftId = 126;
            this.rightSoftId = 11;
            this.switchState(9);
            break;
         case 125:
            this.titleText = this.strings[122];
            this.nextTitleId = 123;
            this.leftSoftId = 17;
            this.rightSoftId = 11;
            this.switchState(9);
      }
   }

   void setMenuItems(int[] ids) {
      this.setMenuState(ids, ids);
   }

   /**
    * ids is what is shown; defaults only matters for the reference checks against menuItems in
    * translateKey and drawMenu. Cursor and scroll both reset.
    */
   void setMenuState(int[] ids, int[] defaults) {
      this.defaultMenu = defaults;
      this.activeMenu = ids;
      this.menuCursor = 0;
      this.menuScroll = 0;
   }

   /**
    * Shows up to five 13 px rows centered in a w×h box. Once the cursor reaches row 5, the window
    * slides so the cursor is the last visible row, and y shifts up 13 px per hidden row. Example:
    * cursor 6 draws rows 2 to 6 with y moved up 26, so row 2 lands where row 0 would. Scroll
    * arrows appear only when the list has five or more entries.
    */
   void drawMenuItems(Graphics g, int x, int y, int w, int h) {
      if (null == this.activeMenu) {
         return;
      }

      int first = 0;
      int last = 5;
      int itemCount = this.activeMenu.length;
      if (last > itemCount) {
         last = itemCount;
      }

      // rowHeight is the height of the visible block, computed before the window slides; it is
      // used to center the block vertically.
      int rowHeight = last * 13;
      if (this.menuCursor >= 5) {
         first = this.menuCursor - 4;
         last = this.menuCursor + 1;
         y -= 13 * first;
      }

      if (last >= 5) {
         if (this.menuCursor < itemCount - 1) {
            this.drawSprite(g, 146, 64, 109);
         }

         if (this.menuCursor > 4) {
            this.drawSprite(g, 145, 64, 30);
         }
      }

      for (int row = first; row < last; row++) {
         int rowX = x;
         int rowY = y + (h - rowHeight) / 2 + row * 13;
         if (this.menuCursor == row) {
            int boxWidth = this.measureText(0, this.strings[this.activeMenu[row]]) + 4;
            g.setColor(0);
            g.fillRect(rowX + w / 2 - boxWidth / 2, rowY - 2, boxWidth, 15);
            g.setColor(16618252);
            g.drawRect(rowX + w / 2 - boxWidth / 2, rowY - 2, boxWidth - 1, 14);
         }

         this.drawCenteredText(g, this.strings[this.activeMenu[row]], rowX, rowY, w, 13, this.menuCursor == row ? 6932848 : 6921417);
      }
   }

   void drawCenteredText(Graphics g, String text, int x, int y, int w, int h, int color) {
      this.drawAlignedText(g, text, 0, x + w / 2, y + h / 2, 3, 16777215);
   }

   /**
    * Both labels sit at y 117: the left one anchored top-left at the left edge, the right one
    * top-right at the right edge.
    */
   void drawSoftKeys(Graphics g, String left, String right) {
      if (null != left) {
         this.drawAlignedText(g, left, 0, 1, 117, 20, 16777215);
      }

      if (null != right) {
         this.drawAlignedText(g, right, 0, 127, 117, 24, 16777215);
      }
   }

   /**
    * Keys 2 and 0 move the cursor with wrap-around; in a six-item list, down from 5 goes to 0.
    * Keys 4 and 7 return the selected id. Key 9 on the main menu returns 19; otherwise 8 and 9
    * return 23 as back. Returns -1 when nothing was chosen or no menu is active.
    */
   int translateKey(int keyCode) {
      if (null == this.activeMenu) {
         return -1;
      } else {
         if (keyCode == 2) {
            this.menuCursor++;
         } else if (keyCode == 0) {
            this.menuCursor--;
         } else {
            if (keyCode == 4 || keyCode == 7) {
               return this.activeMenu[this.menuCursor];
            }

            if (this.defaultMenu == menuItems && keyCode == 9) {
               return 19;
            }

            if (keyCode == 8 || keyCode == 9) {
               return 23;
            }
         }

         this.menuCursor = wrapIndex(this.menuCursor, this.activeMenu.length);
         return -1;
      }
   }

   /**
    * Counts the survivors first to size the result, then copies them. Every occurrence of value is
    * removed, and a new array is returned even when nothing matched.
    */
   int[] removeValue(int[] values, int value) {
      int count = 0;

      for (int i = 0; i < values.length; i++) {
         if (value != values[i]) {
            count++;
         }
      }

      int[] result = new int[count];
      int next = 0;

      for (int i = 0; i < values.length; i++) {
         if (value != values[i]) {
            result[next++] = values[i];
         }
      }

      return result;
   }

   void showPrompt() {
      this.openScrollText(this.promptText, 0, 115, 54);
   }

   void clearPrompt() {
      this.textLines = null;
      this.promptText = null;
   }

   /**
    * Draws the scroll text and its arrows; during loading, the arrows wait until progress reaches
    * 100.
    */
   void drawHud(Graphics g) {
      this.drawScroll(g, 0, 8, 43, 16777215);
      if (!this.isLoading || this.loadingPercent >= 100) {
         if (this.textTopLine > 0) {
            this.drawSprite(g, 145, 64, 103);
         }

         if (this.textBottomLine < this.textLineCount) {
            this.drawSprite(g, 146, 64, 110);
         }
      }
   }

   void drawMessage(Graphics g) {
      this.drawTitleBox(g, this.titleText, false, true);
      this.drawHud(g);
      // The link entry's title, strings[39] (set from the link labels in loadAllResources), also
      // draws the connect image.
      if (this.titleText.equals(this.strings[39])) {
         this.drawConnecting(g);
      }

      this.drawSoftKeys(g, null, this.strings[11]);
   }

   void drawConnecting(Graphics g) {
      try {
         g.drawImage(Image.createImage("/connect.png"), 0, 0, 0);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   void onKeyA(int key) {
      if (!this.scrollBy(key, false)) {
         if (key == 8 || key == 9) {
            this.switchState(3);
         }
      }
   }

   /**
    * Wraps the text and opens a window of height / font-height lines at the top; with a 9 px font,
    * 54 px shows 6 lines.
    */
   void openScrollText(String text, int fontId, int maxWidth, int height) {
      this.textLines = this.wrapTextLines(text, fontId, maxWidth);
      this.textLineCount = this.textLines.size();
      this.textTopLine = 0;
      this.textBottomLine = Math.min(this.textLineCount, this.textTopLine + height / this.getFontHeight(fontId));
   }

   void drawScroll(Graphics g, int fontId, int x, int y, int color) {
      int lineHeight = this.getFontHeight(fontId);

      for (int i = this.textTopLine; i < this.textBottomLine; i++) {
         String lineText = (String)this.textLines.elementAt(i);
         this.drawAlignedText(g, lineText, fontId, x, y + (i - this.textTopLine) * lineHeight, 20, color);
      }
   }

   /**
    * Moves one line up (key 0) or down (key 2). With bottom false, the cursor first jumps to the
    * window's edge, so each press scrolls the window by one line. Example: 10 lines with a window
    * of 0..5 (bottom 6): down sets the cursor to 5 and then 6, shifting the window to 1..6.
    * Returns false at either end, so callers can treat the key as something else.
    */
   boolean scrollBy(int key, boolean bottom) {
      if (key == 2) {
         if (!bottom) {
            this.textCursorLine = this.textBottomLine - 1;
         }

         if (this.textCursorLine < this.textLineCount - 1) {
            this.textCursorLine++;
            if (this.textCursorLine >= this.textBottomLine) {
               this.textTopLine++;
               this.textBottomLine++;
            }

            return true;
         }
      } else if (key == 0) {
         if (!bottom) {
            this.textCursorLine = this.textTopLine;
         }

         if (this.textCursorLine > 0) {
            this.textCursorLine--;
            if (this.textCursorLine < this.textTopLine) {
               this.textTopLine--;
               this.textBottomLine--;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Drops the logged edits; startNewGame calls this after building the level, so only edits made
    * during play reach checkpoints.
    */
   void resetEdits() {
      this.editBytes.reset();
   }

   /**
    * Writes the edit log followed by the end marker 15, which readTerrainEdits stops on.
    */
   void writeTerrain(DataOutputStream output) throws IOException {
      logLine("Terrain Stream size: " + this.editBytes.size());
      output.write(this.editBytes.toByteArray());
      output.writeByte(15);
   }

   // Replays recorded map edits until the end marker (15).
   void readTerrainEdits(DataInputStream input) throws IOException {
      // Record layouts: 0 is a terrain cell (short offset, value), 1 a map cell (short offset,
      // value), 2 a replacement of every terrain value (from, to). Offsets are split back into
      // column and row by the grid width. Replay goes through the same setters, so with
      // recordEdits on the edits are logged again and survive into the next checkpoint.
      do {
         switch (input.readByte()) {
            case 0: {
               short offset = input.readShort();
               this.setTerrainTile(offset % this.terrainWidth, offset / this.terrainWidth, input.readByte());
               break;
            }
            case 1: {
               short offset = input.readShort();
               this.setMapCell(offset % this.mapColumns, offset / this.mapColumns, input.readByte());
               break;
            }
            case 2:
               this.fillTerrain(input.readByte(), input.readByte());
               break;
            case 15:
               return;
         }
      } while (true);
   }

   /**
    * Header: a skipped short, the center of tile (0,0), tile size, columns and rows, a
    * length-prefixed block that is skipped, then one tile type per cell. For each image in
    * imageIds, every tile type still without an image is drawn from the sprite with the same id
    * into a tile-sized Image. If a draw fails because its image is not loaded, the buffer is kept
    * for the next type, and the failed type is retried with the next image. After that come the
    * terrain grid size, the route steps, and the grid itself if the flag byte is positive.
    */
   void loadTerrain(DataInputStream input, int[] imageIds, int startPercent, int endPercent) throws IOException {
      input.readShort();
      this.tileOriginX = input.readShort();
      this.tileOriginY = input.readShort();
      this.tileWidth = input.readShort();
      this.tileHeight = input.readShort();
      this.mapColumns = input.readShort();
      this.mapRows = input.readShort();
      // Stored coordinates are tile centers; shifting them by half a tile gives the top-left
      // corner used for drawing.
      this.tileOriginX = (short)(this.tileOriginX - (this.tileWidth >> 1));
      this.tileOriginY = (short)(this.tileOriginY - (this.tileHeight >> 1));
      input.skip(input.readUnsignedByte());
      this.mapTiles = new byte[this.mapColumns * this.mapRows];
      input.readFully(this.mapTiles);
      this.tileImages = new Image[120];

      for (int spriteImageId = 0; spriteImageId < imageIds.length; spriteImageId++) {
         this.loadImage(imageIds[spriteImageId]);
         Thread.yield();
         Image baseImage = null;
         int percentMark = 1;

         for (int i = 0; i < this.mapTiles.length; i++) {
            // Progress is reported at each quarter of the map, for each image. Example: two
            // images, 400 cells, range 10 to 50: at cell 99 of the first image it reports 10 + 40
            // × 99 / 800 = 14.
            if (this.mapTiles.length / 4 * percentMark == i + 1) {
               this.setLoadProgress(startPercent + (endPercent - startPercent) * (spriteImageId * this.mapTiles.length + i) / (imageIds.length * this.mapTiles.length));
               percentMark++;
            }

            byte tileType = this.mapTiles[i];
            if (tileType != -1) {
               int typeIndex = tileType & 255;
               if (null == this.tileImages[typeIndex]) {
                  if (baseImage == null) {
                     baseImage = Image.createImage(this.tileWidth, this.tileHeight);
                  }

                  // The sprite is drawn with its offset cancelled, so its box starts at the
                  // image's (0,0).
                  if (this.drawSpriteFlipped(baseImage.getGraphics(), typeIndex, -this.spriteOffsetX(typeIndex), -this.spriteOffsetY(typeIndex), 0)) {
                     this.tileImages[typeIndex] = baseImage;
                     baseImage = null;
                  }
               }
            }
         }

         releaseImage(imageIds[spriteImageId]);
      }

      this.terrainWidth = input.readShort();
      this.terrainHeight = input.readShort();
      this.routeStepX = input.readInt();
      this.routeStepY = input.readInt();
      if (input.readByte() > 0) {
         input.readByte();
         if (this.terrainWidth > 0 && this.terrainHeight > 0) {
            this.terrainGrid = new byte[this.terrainWidth * this.terrainHeight];
            input.readFully(this.terrainGrid);
         }
      }
   }

   void unloadTerrain() {
      this.tileImages = null;
      this.mapTiles = null;
      this.terrainGrid = null;
   }

   /**
    * Draws only tiles that overlap the clip, which is in world coordinates after renderFrame's
    * translate. One extra column and row cover partly visible tiles, and the bounds are capped to
    * the map.
    */
   void drawTerrain(Graphics g) {
      int startTile = Math.max(0, (g.getClipX() - this.tileOriginX) / this.tileWidth);
      int top = Math.max(0, (g.getClipY() - this.tileOriginY) / this.tileHeight);
      int right = Math.min(this.mapColumns, startTile + (g.getClipWidth() + (this.tileWidth - 1)) / this.tileWidth + 1);
      int bottom = Math.min(this.mapRows, top + (g.getClipHeight() + (this.tileHeight - 1)) / this.tileHeight + 1);

      for (int y = top; y < bottom; y++) {
         int tileIndex = y * this.mapColumns + startTile;
         int x = this.tileOriginX + this.tileWidth * startTile;
         int rowY = this.tileOriginY + this.tileHeight * y;

         for (int tx = startTile; tx < right; tx++) {
            try {
               // Cells of type -1, and types with no rendered image, make the lookup or drawImage
               // throw; the catch skips them.
               g.drawImage(this.tileImages[this.mapTiles[tileIndex] & 255], x, rowY, 20);
            } catch (Exception e) {
            }

            tileIndex++;
            x += this.tileWidth;
         }
      }
   }

   /**
    * Terrain value at a world point, using the tile size as cell size without the tile origin.
    * Anything outside the grid reads as 1, which isBlockedValue treats as a wall.
    */
   int terrainAt(int x, int y) {
      int col = x / this.tileWidth;
      int row = y / this.tileHeight;
      return 0 <= col && 0 <= row && col < this.terrainWidth && row < this.terrainHeight ? this.terrainGrid[row * this.terrainWidth + col] : 1;
   }

   /**
    * Writes outside the grid are ignored and not logged.
    */
   void setTerrainTile(int xTiles, int yTiles, int terrainType) {
      if (xTiles >= 0 && yTiles >= 0 && xTiles < this.terrainWidth && yTiles < this.terrainHeight) {
         short terrainOffset = (short)(yTiles * this.terrainWidth + xTiles);

         try {
            if (this.recordEdits) {
               this.editStream.writeByte(0);
               this.editStream.writeShort(terrainOffset);
               this.editStream.writeByte((byte)terrainType);
            }
         } catch (IOException e) {
            showError(e);
         }

         this.terrainGrid[terrainOffset] = (byte)terrainType;
      }
   }

   void setMapCell(int x, int y, int cellType) {
      short offset = (short)(y * this.mapColumns + x);

      try {
         if (this.recordEdits) {
            this.editStream.writeByte(1);
            this.editStream.writeShort(offset);
            this.editStream.writeByte((byte)cellType);
         }
      } catch (IOException e) {
         showError(e);
      }

      this.mapTiles[offset] = (byte)cellType;
   }

   /**
    * Changes every cell equal to srcType. This is how triggers get used up: onEnterTile replaces a
    * tile's value with 0 so it cannot fire again.
    */
   void fillTerrain(int srcType, int fillType) {
      try {
         if (this.recordEdits) {
            this.editStream.writeByte(2);
            this.editStream.writeByte((byte)srcType);
            this.editStream.writeByte((byte)fillType);
         }
      } catch (IOException e) {
         showError(e);
      }

      for (int i = 0; i < this.terrainGrid.length; i++) {
         if (srcType == this.terrainGrid[i]) {
            this.terrainGrid[i] = (byte)fillType;
         }
      }
   }

   /**
    * Values 1 and 2 block both movement and sight; because terrainAt returns 1 outside the grid,
    * the border is solid.
    */
   boolean isBlockedValue(int value) {
      return value == 1 || value == 2;
   }

   // Returns true when a blocking cell lies between the two positions.
   boolean lineOfSight(int[] fromEntity, int[] toEntity) {
      // Samples the line at steps + 1 evenly spaced points, where steps is the larger axis
      // distance divided by its route step. Example: dx 40 and dy 10 with steps of 8 give 5 steps
      // and 6 samples, both ends included.
      int dx = Math.abs(toEntity[0] - fromEntity[0]);
      int dy = Math.abs(toEntity[1] - fromEntity[1]);
      int steps = Math.max(dx / this.routeStepX, dy / this.routeStepY);
      if (0 == steps) {
         return this.isBlockedValue(this.terrainAt(fromEntity[0], fromEntity[1])) || this.isBlockedValue(this.terrainAt(toEntity[0], toEntity[1]));
      } else {
         for (int step = 0; step <= steps; step++) {
            if (this.isBlockedValue(this.terrainAt(interpolate(fromEntity[0], toEntity[0], 0, steps, step), interpolate(fromEntity[1], toEntity[1], 0, steps, step)))) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Checkpoint object block: player position, armor, terrain under the player, target, weapon,
    * ammo, then the health and flags of every object in index order. readObjects reads it back in
    * the same order and needs the same object count, which holds because startNewGame replays the
    * checkpoint after reloading the same level.
    */
   void writeObjects(DataOutputStream output) throws IOException {
      output.writeInt(this.player[0]);
      output.writeInt(this.player[1]);
      output.writeInt(this.bossHealth);
      output.writeInt(this.lastTargetType);
      output.writeInt(this.targetObject);
      output.writeInt(this.difficulty);

      for (int i = 0; i < this.ammoCounts.length; i++) {
         output.writeInt(this.ammoCounts[i]);
      }

      for (int i = 0; i < this.objects.length; i++) {
         output.writeInt(this.objects[i][12]);
         output.writeInt(this.objects[i][5]);
      }
   }

   void readObjects(DataInputStream input) throws IOException {
      this.player[0] = input.readInt();
      this.player[1] = input.readInt();
      this.bossHealth = input.readInt();
      this.lastTargetType = input.readInt();
      this.targetObject = input.readInt();
      this.difficulty = input.readInt();

      for (int i = 0; i < this.ammoCounts.length; i++) {
         this.ammoCounts[i] = input.readInt();
      }

      for (int i = 0; i < this.objects.length; i++) {
         this.objects[i][12] = input.readInt();
         this.objects[i][5] = input.readInt();
      }
   }

   /**
    * Reads the object count, then per object its type, position, tag, and a byte stored in slot 7.
    * Health starts at the type's limit, and no clip is playing. Types 1, 6 and 7 get flag 8, which
    * makes them targetable and hittable; types 2 to 5 get flag 4 as pickups. A nonzero tag
    * disables the object until setTagEnabled wakes that tag. Routes are read before initObject
    * runs, and the pickup index list is built last.
    */
   void loadObjects(DataInputStream input) throws IOException {
      this.objects = new int[input.readUnsignedByte()][17];
      this.drawOrder = new int[this.objects.length];
      // Object 0 is assumed to be the player.
      this.player = this.objects[0];
      int pickupCount = 0;

      for (int i = 0; i < this.objects.length; i++) {
         int[] obj = this.objects[i];
         obj[4] = input.readUnsignedByte();
         obj[0] = input.readShort();
         obj[1] = input.readShort();
         obj[11] = input.readShort();
         obj[7] = input.readByte();
         obj[10] = i;
         obj[12] = this.objectTypeLimits[obj[4]];
         obj[13] = -1;
         this.drawOrder[i] = i;
         if (1 == obj[4] || 6 == obj[4] || 7 == obj[4]) {
            obj[5] |= 8;
         }

         if (2 == obj[4] || 3 == obj[4] || 4 == obj[4] || 5 == obj[4]) {
            obj[5] |= 4;
         }

         if (this.isPickup(obj)) {
            pickupCount++;
         }

         if (0 != obj[11]) {
            this.setObjectEnabled(obj, false);
         }
      }

      logLine("Objects loaded: " + this.objects.length);
      this.routes = new int[input.readShort()][][];

      for (int i = 0; i < this.routes.length; i++) {
         this.routes[i] = this.readRoute(input);
      }

      logLine("Routes loaded: " + this.routes.length);

      for (int i = 0; i < this.objects.length; i++) {
         this.initObject(this.objects[i]);
      }

      this.pickups = new int[pickupCount];
      int next = 0;

      for (int i = 0; i < this.objects.length; i++) {
         if (this.isPickup(this.objects[i])) {
            this.pickups[next++] = i;
         }
      }
   }

   void unloadObjects() {
      this.routes = null;
      this.player = null;
      this.objects = null;
      this.drawOrder = null;
      this.pickups = null;
   }

   /**
    * Targetable, live objects within 100 px of the player on both axes pull the camera: its goal
    * is the average of the player and those objects, capped at 50 px from the player per axis.
    * Example: player at (0,0) and one enemy at (80,0) give (40,0); two at (100,0) give 66, capped
    * to 50. Farther objects get flag 0x20, which takes them out of targeting and stops enemies
    * from firing, and they lose the target if they held it.
    */
   void updateObjects(int dt) {
      int nearCount = 0;
      int sumX = 0;
      int sumY = 0;

      for (int i = 0; i < this.objects.length; i++) {
         if (0 == (this.objects[i][5] & 3) && 0 != (this.objects[i][5] & 8)) {
            int dx = Math.abs(this.objects[i][0] - this.player[0]);
            int dy = Math.abs(this.objects[i][1] - this.player[1]);
            if (dx <= 100 && dy <= 100) {
               nearCount++;
               sumX += this.objects[i][0];
               sumY += this.objects[i][1];
               this.objects[i][5] &= ~0x20;
            } else {
               if (i == this.targetObject) {
                  this.targetObject = -1;
               }

               this.objects[i][5] |= 0x20;
            }
         }
      }

      this.targetCamX = (this.player[0] + sumX) / (nearCount + 1);
      this.targetCamY = (this.player[1] + sumY) / (nearCount + 1);
      int offX = this.targetCamX - this.player[0];
      int offY = this.targetCamY - this.player[1];
      int absX = Math.abs(offX);
      int absY = Math.abs(offY);
      if (absX > 50) {
         // offX / absX is the sign, so the goal is placed exactly 50 px out on that side.
         this.targetCamX = this.player[0] + 50 * (offX / absX);
      }

      if (absY > 50) {
         this.targetCamY = this.player[1] + 50 * (offY / absY);
      }

      for (int i = 0; i < this.objects.length; i++) {
         this.updateObject(this.objects[i], dt);
      }
   }

   void drawObjects(Graphics g) {
      // drawOrder persists between frames and objects move little per frame, so the sort below
      // usually finishes in one or two passes.
      int count = this.objects.length;
      boolean swapped;
      // Sort by y so lower objects are drawn on top.
      do {
         swapped = false;

         for (int i = 0; i < count - 1; i++) {
            if (this.objects[this.drawOrder[i]][1] > this.objects[this.drawOrder[i + 1]][1]) {
               int temp = this.drawOrder[i];
               this.drawOrder[i] = this.drawOrder[i + 1];
               this.drawOrder[i + 1] = temp;
               swapped = true;
            }
         }
      } while (swapped);

      for (int i = 0; i < count; i++) {
         this.drawObject(this.objects[this.drawOrder[i]], g);
      }
   }

   /**
    * Enables or disables every object whose tag equals tag; onEnterTile uses terrain values 50 to
    * 99 as tags.
    */
   void setTagEnabled(int tag, boolean enabled) {
      for (int i = 0; i < this.objects.length; i++) {
         if (tag == this.objects[i][11]) {
            this.setObjectEnabled(this.objects[i], enabled);
         }
      }
   }

   void initObject(int[] obj) {
      switch (obj[4]) {
         case 0:
            this.initPlayer(obj);
            break;
         case 1:
            this.initEnemy(obj);
            break;
         case 7:
         case 8:
            this.initBreakable(obj);
      }
   }

   /**
    * Disabled objects (flag 1) are frozen. A dying object (flag 2) is disabled on the update after
    * its timer reaches 0; killObject sets that timer to the death clip's length, so the death clip
    * plays through first. The timer in slot 16 then counts down by dt, floored at 0.
    */
   void updateObject(int[] obj, int dt) {
      if (0 != (obj[5] & 1)) {
         return;
      }

      this.advanceAnim(obj, dt);
      if (0 != (obj[5] & 2) && 0 == obj[16]) {
         obj[5] |= 1;
      }

      obj[16] = Math.max(0, obj[16] - dt);
      switch (obj[4]) {
         case 0:
            this.updatePlayer(obj, dt);
            break;
         case 1:
            this.updateEnemy(obj, dt);
            break;
         case 7:
         case 8:
            this.updateBreakable(obj, dt);
      }
   }

   /**
    * A playing clip replaces the type-specific drawing; objects of other types are drawn only if
    * they are pickups.
    */
   void drawObject(int[] obj, Graphics g) {
      if (0 != (obj[5] & 1)) {
         return;
      }

      if (this.drawAnim(g, obj)) {
         return;
      }

      switch (obj[4]) {
         case 0:
            this.drawPlayer(obj, g);
            break;
         case 1:
            this.drawEnemy(obj, g);
            break;
         case 6:
            this.drawExplosive(obj, g);
            break;
         case 8:
            this.drawBreakable(obj, g);
            break;
         default:
            if (this.isPickup(obj)) {
               this.drawPickup(obj, g);
            }
      }
   }

   /**
    * Looks up the type's entry for event and starts its clip from time 0 with the entry's
    * duration; an event without an entry leaves the current clip alone.
    */
   void startAnim(int[] obj, int event) {
      short[][] anims = this.typeAnimTable[obj[4]];

      for (int i = 0; i < anims.length; i++) {
         if (event == anims[i][0]) {
            obj[13] = anims[i][1];
            obj[15] = anims[i][2];
            obj[14] = 0;
            break;
         }
      }
   }

   /**
    * Clip time stops at length - 1. The clip then ends unless the object is dying, so dead objects
    * keep their last frame.
    */
   void advanceAnim(int[] obj, int dt) {
      if (-1 != obj[13]) {
         obj[14] = Math.min(obj[15] - 1, obj[14] + dt);
         if (obj[15] - 1 == obj[14] && 0 == (obj[5] & 2)) {
            obj[13] = -1;
         }
      }
   }

   /**
    * The frame index is elapsed time scaled to the clip's frame count: 4 frames over 400 ms at 250
    * ms gives 250 × 4 / 400 = 2. readTypes keeps durations at 1 or more, so this division is
    * defined.
    */
   boolean drawAnim(Graphics g, int[] obj) {
      int clipId = obj[13];
      if (-1 == clipId) {
         return false;
      } else {
         this.drawClipFrame(g, obj, clipId, obj[14] * this.animClips[clipId][0].length / obj[15]);
         return true;
      }
   }

   /**
    * The clip's rows are per direction, picked by obj[3] modulo the row count, so a one-row clip
    * serves every direction; the frame wraps modulo the row's length.
    */
   int drawClipFrame(Graphics g, int[] obj, int clipId, int frame) {
      short[][] clip = this.animClips[clipId];
      short[] frames = clip[obj[3] % clip.length];
      short sprite = frames[frame % frames.length];
      this.drawSprite(g, sprite, obj[0], obj[1]);
      return sprite;
   }

   /**
    * Starts the death clip (event 5), marks the object dying, and times its removal to the clip's
    * length. Kill counters: type 1 counts item 1, and types 6, 7 and 8 count item 2. Types 6 and 8
    * also deal 150 damage to objects within 50 px, and any object that kills recurses back here.
    */
   void killObject(int[] obj) {
      this.startAnim(obj, 5);
      obj[5] |= 2;
      obj[16] = obj[15];
      obj[6] = 0;
      logLine("Die: " + obj[10] + "(" + obj[4] + "): " + obj[16]);
      if (this.targetObject == obj[10]) {
         this.targetObject = -1;
      }

      switch (obj[4]) {
         case 1:
            this.itemCounts[1]++;
            break;
         case 6:
            this.explode(obj);
            // falls through
         case 7:
            this.itemCounts[2]++;
            break;
         case 8:
            this.itemCounts[2]++;
            this.damageArea(obj, 50, 150);
      }
   }

   /**
    * On the player, armor absorbs 75% of the damage for as long as it lasts. Example: 30 damage
    * with 100 armor absorbs 22, leaving 78 armor and 8 damage to health; with 10 armor it absorbs
    * 10 and 20 reaches health. Surviving objects play the hit clip (event 2).
    */
   void damageObject(int[] obj, int damage) {
      if (this.player == obj) {
         int absorbed = Math.min(damage * 75 / 100, this.bossHealth);
         this.bossHealth -= absorbed;
         damage -= absorbed;
      }

      obj[12] = Math.max(0, obj[12] - damage);
      if (obj[12] > 0) {
         this.startAnim(obj, 2);
      } else {
         this.killObject(obj);
      }
   }

   /**
    * Directions: 0 is +x, 1 is +y, 2 is -x, 3 is -y. Angles follow the same order, at direction
    * times a quarter turn.
    */
   void moveForward(int[] obj, int distance) {
      switch (obj[3]) {
         case 0:
            obj[0] += distance;
            break;
         case 1:
            obj[1] += distance;
            break;
         case 2:
            obj[0] -= distance;
            break;
         case 3:
            obj[1] -= distance;
      }
   }

   /**
    * Two probe points 5 px ahead of the object and 5 px to either side of its heading. Example:
    * facing 0 at (20, 30) gives (25, 25) and (25, 35).
    */
   void computeFeelers(int[] obj, int[] left, int[] right) {
      left[0] = obj[0];
      left[1] = obj[1];
      right[0] = obj[0];
      right[1] = obj[1];
      switch (obj[3]) {
         case 0:
         case 2:
            if (0 == obj[3]) {
               left[0] += 5;
               right[0] += 5;
            } else {
               left[0] -= 5;
               right[0] -= 5;
            }

            left[1] -= 5;
            right[1] += 5;
            break;
         case 1:
         case 3:
            if (1 == obj[3]) {
               left[1] += 5;
               right[1] += 5;
            } else {
               left[1] -= 5;
               right[1] -= 5;
            }

            left[0] -= 5;
            right[0] += 5;
      }
   }

   /**
    * Circular search for the next object of type after index from. With from = -1 it scans once
    * and returns -1 if nothing matches. Otherwise it wraps around and returns from when no other
    * object matches, whether or not from itself does. Example with 5 objects and from 3: it checks
    * 4, 0, 1 and 2.
    */
   int findObjectOfType(int type, int from) {
      if (0 == this.objects.length) {
         return -1;
      } else {
         for (int i = from + 1; i != from; i++) {
            if (i == this.objects.length) {
               if (-1 == from) {
                  return -1;
               }

               i = -1;
            } else if (this.objects[i][4] == type) {
               return i;
            }
         }

         return from;
      }
   }

   /**
    * Same circular walk as findObjectOfType, matching objects that have any of the required flags
    * and none of the excluded ones.
    */
   int findObjectWithFlags(int required, int excluded, int from) {
      if (0 == this.objects.length) {
         return -1;
      } else {
         for (int i = from + 1; i != from; i++) {
            if (i == this.objects.length) {
               if (-1 == from) {
                  return -1;
               }

               i = -1;
            } else if (0 == (this.objects[i][5] & excluded) && 0 != (this.objects[i][5] & required)) {
               return i;
            }
         }

         return from;
      }
   }

   void setObjectEnabled(int[] obj, boolean enabled) {
      if (enabled) {
         obj[5] &= ~1;
      } else {
         obj[5] |= 1;
      }
   }

   /**
    * Ties go to the vertical direction: (3, -3) gives 3.
    */
   int directionOf(int dx, int dy) {
      if (Math.abs(dx) > Math.abs(dy)) {
         return dx >= 0 ? 0 : 2;
      } else {
         return dy >= 0 ? 1 : 3;
      }
   }

   boolean isPickup(int[] obj) {
      return 2 <= obj[4] && 5 >= obj[4];
   }

   // True when the target lies close to the segment between the two points.
   boolean isInSightCone(int[] target, int[] start, int[] end) {
      // Since |PA|² + |PB|² equals |AB|² when P lies on the circle whose diameter is AB, the test
      // accepts points roughly inside that circle, with 50 squared pixels of slack. Example with A
      // (0,0) and B (10,0): P (5,5) gives 50 + 50 - 50 = 50 ≤ 100, a hit; P (5,8) gives 89 + 89 -
      // 50 = 128, a miss.
      subtractVector(segmentVec, end, start);
      subtractVector(toFirst, target, start);
      subtractVector(toSecond, target, end);
      return toFirst[0] * toFirst[0] + toFirst[1] * toFirst[1] + (toSecond[0] * toSecond[0] + toSecond[1] * toSecond[1]) - 50 <= segmentVec[0] * segmentVec[0] + segmentVec[1] * segmentVec[1];
   }

   /**
    * Hits every object that is not disabled, dying or a pickup (flags 1, 2, 4), is not the source,
    * and lies within radius as measured by approxMagnitude.
    */
   void damageArea(int[] source, int radius, int damage) {
      for (int i = 0; i < this.objects.length; i++) {
         if (0 == (this.objects[i][5] & 7) && i != source[10] && approxMagnitude(this.objects[i][0] - source[0], this.objects[i][1] - source[1]) < radius) {
            this.damageObject(this.objects[i], damage);
         }
      }
   }

   /**
    * The waypoint count is a signed byte; each waypoint stores x, y and a byte in slot 4, and
    * computeRouteLengths fills slot 3.
    */
   int[][] readRoute(DataInputStream input) throws IOException {
      int[][] route = new int[input.readByte()][5];

      for (int i = 0; i < route.length; i++) {
         route[i][0] = input.readShort();
         route[i][1] = input.readShort();
         route[i][4] = input.readUnsignedByte();
      }

      this.computeRouteLengths(route);
      return route;
   }

   /**
    * Cumulative length from the first waypoint, which keeps 0. Example: (0,0), (30,40), (30,100)
    * gives 49, then 49 + 60 = 109.
    */
   void computeRouteLengths(int[][] route) {
      int length = 0;

      for (int i = 1; i < route.length; i++) {
         subtractVector(routeDelta, route[i], route[i - 1]);
         length += vectorLength(routeDelta);
         route[i][3] = length;
      }
   }

   /**
    * Resets per-level player state: weapon 0 in mode 0 and weapon 1 otherwise, full ammo, no
    * armor, no target. Hard mode scales starting health by 45875/65536, so 100 becomes 69.
    */
   void initPlayer(int[] obj) {
      this.aiState = 0;
      this.lastTargetType = -1;
      this.bossHealth = 0;
      this.targetObject = -1;
      this.difficulty = this.gameMode == 0 ? 0 : 1;
      this.ammoCounts[0] = 50;
      this.ammoCounts[1] = 12;
      if (this.hardMode) {
         obj[12] = obj[12] * 45875 / 65536;
      }
   }

   /**
    * A dying player does nothing. The fire key acts on every update while held, and movement waits
    * while any clip plays, so a firing or hit clip briefly stops the player.
    */
   void updatePlayer(int[] obj, int dt) {
      if (0 != (obj[5] & 2)) {
         return;
      }

      if (this.keyHeld[4]) {
         this.playerAction();
      }

      this.updateTargeting(obj, dt);
      if (-1 != obj[13]) {
         return;
      }

      switch (this.aiState) {
         case 0:
         case 1:
            this.movePlayer(obj, dt);
            break;
         case 2:
            this.updateBoarded(obj, dt);
      }
   }

   /**
    * Only one direction is taken per update, in the order right, down, left, up. The step is 3 px;
    * if the center or either feeler lands on a blocked terrain value, the step and its frame count
    * are undone. Pickups are collected at the stepped position before that check. On reaching a
    * new terrain value, the old value's leave event and the new value's enter event fire.
    */
   void movePlayer(int[] obj, int dt) {
      int direction = -1;
      if (this.keyHeld[1]) {
         direction = 0;
      } else if (this.keyHeld[2]) {
         direction = 1;
      } else if (this.keyHeld[3]) {
         direction = 2;
      } else if (this.keyHeld[0]) {
         direction = 3;
      }

      if (-1 != direction) {
         obj[3] = direction;
         obj[6]++;
         this.moveForward(obj, 3);
         this.collectPickups(obj);
         this.aiState = 1;
         this.computeFeelers(obj, scratchA, scratchB);
         int here = this.terrainAt(obj[0], obj[1]);
         int left = this.terrainAt(scratchA[0], scratchA[1]);
         int right = this.terrainAt(scratchB[0], scratchB[1]);
         if (!this.isBlockedValue(here) && !this.isBlockedValue(left) && !this.isBlockedValue(right)) {
            if (here != this.lastTargetType) {
               this.onLeaveTile(obj, this.lastTargetType);
               this.onEnterTile(obj, here);
               this.lastTargetType = here;
            }
         } else {
            this.moveForward(obj, -3);
            obj[6]--;
         }
      } else {
         this.aiState = 0;
      }
   }

   /**
    * Sets flag 0x80 while boarded, which findBulletHit skips; any direction key leaves the station
    * and clears it.
    */
   void updateBoarded(int[] obj, int dt) {
      obj[5] |= 0x80;
      if (this.keyHeld[3] || this.keyHeld[1] || this.keyHeld[0] || this.keyHeld[2]) {
         obj[5] &= ~0x80;
         this.aiState = 0;
      }
   }

   /**
    * Fires when the cooldown timer is 0 and the current weapon has ammo. The muzzle is moved
    * according to facing. The shot aims at the target, turning the player toward it, or straight
    * ahead, and weapon 0 adds random spread. Firing clears the boarded flag and restarts the
    * cooldown.
    */
   void firePlayerWeapon(int[] obj) {
      if (0 == obj[16] && this.ammoCounts[this.difficulty] > 0) {
         copyVector(scratchA, obj);
         switch (obj[3]) {
            case 0:
            case 2:
               scratchA[1] -= 5;
               break;
            case 1:
               scratchA[0] -= 2;
               break;
            case 3:
               scratchA[0] += 2;
         }

         int angle;
         if (-1 != this.targetObject) {
            int dx = this.objects[this.targetObject][0] - scratchA[0];
            int dy = this.objects[this.targetObject][1] - scratchA[1];
            obj[3] = this.directionOf(dx, dy);
            angle = angleOf(dx, dy);
         } else {
            // Facing times a quarter turn: facing 1 (+y) gives 102944.
            angle = obj[3] * 102944;
         }

         obj[5] &= ~0x80;
         obj[16] = respawnDelays[this.difficulty];
         this.ammoCounts[this.difficulty]--;
         this.spawnBullet(this.difficulty, scratchA, angle + this.randomSpread(this.difficulty), obj[10]);
         this.startAnim(obj, 3);
      }
   }

   /**
    * Drops the target when lineOfSight reports a blocking cell, then looks for another whenever
    * none is held.
    */
   void updateTargeting(int[] obj, int dt) {
      if (-1 != this.targetObject && this.lineOfSight(obj, this.objects[this.targetObject])) {
         this.targetObject = -1;
      }

      if (-1 == this.targetObject) {
         this.findNextObject();
      }
   }

   /**
    * The frame index is the step counter obj[6], so walking frames advance per step rather than
    * per ms.
    */
   void drawPlayer(int[] obj, Graphics g) {
      int clipId;
      switch (this.aiState) {
         case 0:
            clipId = 0;
            break;
         case 1:
            clipId = 1;
            break;
         case 2:
            clipId = 2;
            break;
         default:
            return;
      }

      this.drawClipFrame(g, obj, clipId, obj[6]);
   }

   /**
    * Terrain values trigger one-shot events, each cleared by fillTerrain so it fires only once.
    * Values 50 to 99 wake tagged objects. Values 10 to 29 open hint text tile + 83; value 17 opens
    * text 100, which counts item 3 and hides the dialog caption. Values 40 to 44 save a
    * checkpoint, but only while edits are recorded. The per-mode hook runs first and can claim any
    * value.
    */
   boolean onEnterTile(int[] obj, int tile) {
      if (this.handleInput(obj, tile)) {
         return true;
      } else if (tile >= 50 && tile <= 99) {
         logLine("Activating Tag: " + tile);
         this.setTagEnabled(tile, true);
         this.fillTerrain(tile, 0);
         return true;
      } else if (tile >= 10 && tile <= 29) {
         logLine("Starting hint: " + tile);
         int textId = tile - 10 + 93;
         boolean lastHint = textId == 100;
         this.showDialog(textId, !lastHint);
         this.fillTerrain(tile, 0);
         if (lastHint) {
            this.itemCounts[3]++;
         }

         return true;
      } else if (isCheckpoint(tile) && this.recordEdits) {
         logLine("Checkpoint: " + tile);
         this.fillTerrain(tile, 0);
         this.saveGame();
         this.showDialog(90, false);
         return true;
      } else {
         return false;
      }
   }

   boolean onLeaveTile(int[] obj, int tile) {
      return this.handleQuery(obj, tile);
   }

   /**
    * A pickup within 10 px of the player (squared distance under 100) that is enabled, alive and
    * in range is applied. It is disabled only if applyPickup accepted it, so a player who is
    * already full leaves it in place.
    */
   void collectPickups(int[] obj) {
      for (int i = 0; i < this.pickups.length; i++) {
         int[] item = this.objects[this.pickups[i]];
         if (0 == (item[5] & 0x23)) {
            int dx = item[0] - obj[0];
            int dy = item[1] - obj[1];
            if (dx <= 10 && dy <= 10 && dx * dx + dy * dy < 100 && this.applyPickup(item)) {
               item[5] |= 1;
            }
         }
      }
   }

   /**
    * Fire key. While boarded, it fires. On a station tile (4 to 7, 30, 31) it boards: the player
    * faces the station's direction and gets a 400 ms cooldown, and for 30 and 31 the station's
    * dialog is shown once and those cells turn into 6 and 7. On terrain 35 it arms the first
    * enabled type 8 object for 2000 ms and clears 35 cells within two columns on the player's row.
    * Otherwise it fires.
    */
   void playerAction() {
      if (0 != this.aiState && 1 != this.aiState) {
         this.firePlayerWeapon(this.player);
      } else if (isHostileId(this.lastTargetType)) {
         this.player[16] = 400;
         this.player[3] = stationDirection(this.lastTargetType);
         this.aiState = 2;
         if (30 == this.lastTargetType) {
            this.showDialog(95, true);
            this.fillTerrain(this.lastTargetType, mapStationId(this.lastTargetType));
         } else if (31 == this.lastTargetType) {
            this.showDialog(97, true);
            this.fillTerrain(this.lastTargetType, mapStationId(this.lastTargetType));
         }

         this.clearKeys();
      } else {
         if (35 == this.lastTargetType) {
            logLine("Mining door");
            int col = this.player[0] / this.tileWidth;
            int row = this.player[1] / this.tileHeight;
            // Walks the type 8 objects starting from the first, skipping disabled ones, and gives
            // up on coming back to the first.
            int door = this.findObjectOfType(8, -1);
            int firstDoor = door;

            while (-1 != door && 0 != (this.objects[door][5] & 1)) {
               door = this.findObjectOfType(8, door);
               if (firstDoor == door) {
                  door = -1;
               }
            }

            if (-1 != door) {
               this.objects[door][16] = 2000;
               this.objects[door][5] |= 0x40;
            }

            for (int c = col - 2; c <= col + 2; c++) {
               if (35 == this.terrainGrid[row * this.terrainWidth + c]) {
                  this.setTerrainTile(c, row, 0);
               }
            }

            // Reads the terrain under the player again, because the cleared cells may include it.
            this.lastTargetType = this.terrainAt(this.player[0], this.player[1]);
            this.clearKeys();
            return;
         }

         this.firePlayerWeapon(this.player);
      }
   }

   static boolean isCheckpoint(int tile) {
      return tile >= 40 && tile <= 44;
   }

   static boolean isHostileId(int tile) {
      return tile >= 4 && tile <= 7 || tile == 30 || tile == 31;
   }

   /**
    * Stations 4 to 7 face directions 0 to 3; 30 and 31 map to 6 and 7, so they face 2 and 3.
    */
   static int stationDirection(int tile) {
      return mapStationId(tile) - 4;
   }

   static int mapStationId(int tile) {
      if (30 == tile) {
         return 6;
      } else {
         return 31 == tile ? 7 : tile;
      }
   }

   /**
    * '#' toggles the weapon between 0 and 1, except in mode 0, where it is always 0.
    */
   void updateMode() {
      if (1 != this.difficulty && this.gameMode != 0) {
         this.difficulty = 1;
      } else {
         this.difficulty = 0;
      }
   }

   /**
    * Steps to the next targetable object (flag 8 and none of 1, 2, 0x20), skipping any behind
    * walls until it comes back round to the starting target. With no starting target, the first
    * match is taken without a sight check, and the next update's updateTargeting drops it if it is
    * blocked.
    */
   void findNextObject() {
      int start = this.targetObject;

      do {
         this.targetObject = this.findObjectWithFlags(8, 35, this.targetObject);
      } while (this.targetObject != -1 && this.targetObject != start && start != -1 && this.lineOfSight(this.player, this.objects[this.targetObject]));
   }

   /**
    * Hard mode scales enemy health by 78643/65536, so 100 becomes 119.
    */
   void initEnemy(int[] obj) {
      if (this.hardMode) {
         obj[12] = obj[12] * 78643 / 65536;
      }
   }

   /**
    * Enemies that are dying or out of range do nothing. Otherwise, each time the timer runs out,
    * the enemy fires one weapon-0 shot at the player with a 250 ms cooldown. After three shots
    * comes a 1500 ms pause: obj[8] counts 0, 1, 2 as shots and resets at 3.
    */
   void updateEnemy(int[] obj, int dt) {
      if (0 != (obj[5] & 0x22)) {
         return;
      }

      if (0 != obj[16]) {
         return;
      }

      if (obj[8]++ == 3) {
         obj[8] = 0;
         obj[16] = 1500;
         return;
      }

      int dx = this.player[0] - obj[0];
      int dy = this.player[1] - obj[1];
      obj[3] = this.directionOf(dx, dy);
      obj[16] = 250;
      this.spawnBullet(0, obj, angleOf(dx, dy) + this.randomSpread(0), obj[10]);
      this.startAnim(obj, 3);
   }

   void drawEnemy(int[] obj, Graphics g) {
      this.drawClipFrame(g, obj, 6, 0);
   }

   void drawPickup(int[] obj, Graphics g) {
      this.drawSprite(g, damageFrames[obj[4] - 2], obj[0], obj[1]);
   }

   /**
    * Returns false when the pickup would change nothing, so it stays on the map. Type 2 heals 100
    * up to the type-0 limit, type 3 sets armor to 400, and types 4 and 5 add 10 and 4 ammo, up to
    * 50 and 12. Hard mode scales the health and armor values by 45875/65536.
    */
   boolean applyPickup(int[] pickup) {
      switch (pickup[4]) {
         case 2: {
            int maxHealth = this.objectTypeLimits[0];
            int heal = 100;
            if (this.hardMode) {
               maxHealth = maxHealth * 45875 / 65536;
               heal = heal * 45875 / 65536;
            }

            if (maxHealth == this.player[12]) {
               return false;
            }

            this.player[12] = Math.min(this.player[12] + heal, maxHealth);
            break;
         }
         case 3: {
            int armor = 400;
            if (this.hardMode) {
               armor = armor * 45875 / 65536;
            }

            if (armor == this.bossHealth) {
               return false;
            }

            this.bossHealth = armor;
            break;
         }
         case 4:
            if (50 == this.ammoCounts[0]) {
               return false;
            }

            this.ammoCounts[0] = Math.min(this.ammoCounts[0] + 10, 50);
            break;
         case 5:
            if (12 == this.ammoCounts[1]) {
               return false;
            }

            this.ammoCounts[1] = Math.min(this.ammoCounts[1] + 4, 12);
      }

      return true;
   }

   /**
    * Remembers the six map tiles under the object, then stamps tiles 14 to 19 over them; flag 0x10
    * marks the stamp as active. During level load these edits are not recorded.
    */
   void initBreakable(int[] obj) {
      this.saveBreakableTiles(obj);
      this.stampBreakableTiles(obj);
      obj[5] |= 0x10;
   }

   /**
    * Armed objects (flag 0x40, set by playerAction) die when their timer runs out. While dying
    * with at least 600 ms of death timer left, the saved tiles come back and the six terrain cells
    * under the object become 0, opening the way; flag 0x10 makes this happen only once. This
    * requires a death clip of 600 ms or more.
    */
   void updateBreakable(int[] obj, int dt) {
      obj[6]++;
      if (0 == obj[16] && 0 != (obj[5] & 0x40) && 0 == (obj[5] & 2)) {
         this.killObject(obj);
      }

      if (0 != (obj[5] & 2) && 0 != (obj[5] & 0x10) && obj[16] >= 600) {
         obj[5] &= ~0x10;
         this.restoreBreakableTiles(obj);
      }
   }

   /**
    * Uses clip 14 while idle and clip 12 while the timer runs, with the per-update counter obj[6]
    * as the frame.
    */
   void drawBreakable(int[] obj, Graphics g) {
      if (0 == obj[16]) {
         this.drawClipFrame(g, obj, 14, obj[6]);
      } else {
         this.drawClipFrame(g, obj, 12, obj[6]);
      }
   }

   /**
    * The grid cell under the object is found using the tile origin; the block is that cell, its
    * left and right neighbours, and the three cells above.
    */
   void stampBreakableTiles(int[] obj) {
      int col = (obj[0] - this.tileOriginX) / this.tileWidth;
      int row = (obj[1] - this.tileOriginY) / this.tileHeight;
      this.setMapCell(col - 1, row - 1, 14);
      this.setMapCell(col, row - 1, 15);
      this.setMapCell(col + 1, row - 1, 16);
      this.setMapCell(col - 1, row - 0, 17);
      this.setMapCell(col, row - 0, 18);
      this.setMapCell(col + 1, row - 0, 19);
   }

   // Packs the six map tiles under the object into slots 8 and 9.
   void saveBreakableTiles(int[] obj) {
      // Each row packs three unsigned tile bytes into 24 bits; tiles 5, 6, 7 give 0x050607.
      int col = (obj[0] - this.tileOriginX) / this.tileWidth;
      int row = (obj[1] - this.tileOriginY) / this.tileHeight;
      byte topLeft = this.mapTiles[(row - 1) * this.mapColumns + (col - 1)];
      byte topMid = this.mapTiles[(row - 1) * this.mapColumns + col];
      byte topRight = this.mapTiles[(row - 1) * this.mapColumns + (col + 1)];
      byte midLeft = this.mapTiles[(row - 0) * this.mapColumns + (col - 1)];
      byte midMid = this.mapTiles[(row - 0) * this.mapColumns + col];
      byte midRight = this.mapTiles[(row - 0) * this.mapColumns + (col + 1)];
      obj[8] = ((topLeft & 0xff) << 16) + ((topMid & 0xff) << 8) + ((topRight & 0xff) << 0);
      obj[9] = ((midLeft & 0xff) << 16) + ((midMid & 0xff) << 8) + ((midRight & 0xff) << 0);
   }

   /**
    * Map cells are addressed with the tile origin and terrain cells by world position divided by
    * tile size, so the two grids are located separately.
    */
   void restoreBreakableTiles(int[] obj) {
      int col = (obj[0] - this.tileOriginX) / this.tileWidth;
      int row = (obj[1] - this.tileOriginY) / this.tileHeight;
      int terrainCol = obj[0] / this.tileWidth;
      int terrainRow = obj[1] / this.tileHeight;
      byte topLeft = (byte)(obj[8] >> 16 & 0xff);
      byte topMid = (byte)(obj[8] >> 8 & 0xff);
      byte topRight = (byte)(obj[8] >> 0 & 0xff);
      byte midLeft = (byte)(obj[9] >> 16 & 0xff);
      byte midMid = (byte)(obj[9] >> 8 & 0xff);
      byte midRight = (byte)(obj[9] >> 0 & 0xff);
      this.setMapCell(col - 1, row - 1, topLeft);
      this.setMapCell(col, row - 1, topMid);
      this.setMapCell(col + 1, row - 1, topRight);
      this.setMapCell(col - 1, row - 0, midLeft);
      this.setMapCell(col, row - 0, midMid);
      this.setMapCell(col + 1, row - 0, midRight);
      this.setTerrainTile(terrainCol - 1, terrainRow - 1, 0);
      this.setTerrainTile(terrainCol, terrainRow - 1, 0);
      this.setTerrainTile(terrainCol + 1, terrainRow - 1, 0);
      this.setTerrainTile(terrainCol - 1, terrainRow - 0, 0);
      this.setTerrainTile(terrainCol, terrainRow - 0, 0);
      this.setTerrainTile(terrainCol + 1, terrainRow - 0, 0);
   }

   void drawExplosive(int[] obj, Graphics g) {
      this.drawSprite(g, 160, obj[0], obj[1]);
   }

   void explode(int[] obj) {
      this.damageArea(obj, 50, 150);
   }

   /**
    * Per type: the health limit, then a count of animation entries, each read as two ints
    * truncated to shorts plus a short duration forced to at least 1.
    */
   void readTypes(DataInputStream input) throws IOException {
      short typeCount = input.readShort();
      logLine("" + typeCount + " types");
      this.objectTypeLimits = new short[typeCount];
      this.typeAnimTable = new short[typeCount][][];

      for (int i = 0; i < typeCount; i++) {
         this.objectTypeLimits[i] = input.readShort();
         this.typeAnimTable[i] = new short[input.readShort()][3];

         for (int j = 0; j < this.typeAnimTable[i].length; j++) {
            this.typeAnimTable[i][j][0] = (short)input.readInt();
            this.typeAnimTable[i][j][1] = (short)input.readInt();
            this.typeAnimTable[i][j][2] = (short)Math.max(input.readShort(), 1);
         }
      }
   }

   /**
    * New rows are all zero, which would read as active type-0 bullets, so resetBullets must mark
    * them free before use, as startNewGame does.
    */
   protected void initBullets() {
      this.bullets = new int[16][];
      for (int i = 0; i < this.bullets.length; i++) {
         this.bullets[i] = new int[10];
      }
   }

   protected void resetBullets() {
      for (int i = 0; i < this.bullets.length; i++) {
         this.bullets[i][6] = -1;
      }
   }

   /**
    * Takes the first free slot, or drops the shot with a log line when all 16 are in flight. Speed
    * along angle dir is 8 units per tick for type 0 and 16 for type 1. The spawn point is kept for
    * the trail.
    */
   public void spawnBullet(int type, int[] src, int dir, int shooter) {
      int[] bullet = null;
      int i;
      for (i = 0; i < this.bullets.length; i++) {
         bullet = this.bullets[i];
         if (-1 == bullet[6]) {
            break;
         }
      }

      if (i == this.bullets.length) {
         logLine("Bullets_Create: max number of bullets reached");
         return;
      }
      copyVector(bullet, src);
      computeDirection(dir, 0 == type ? 8 : 16);
      bullet[8] = bullet[0];
      bullet[9] = bullet[1];
      bullet[3] = dirX;
      bullet[4] = dirY;
      bullet[5] = shooter;
      bullet[6] = type;
      bullet[7] = 0;
   }

   /**
    * A bullet frees its slot when moveBullet reports it done.
    */
   protected void updateBullets(int dt) {
      for (int i = 0; i < this.bullets.length; i++) {
         int[] bullet = this.bullets[i];
         if (-1 != bullet[6]) {
            if (this.moveBullet(bullet, dt)) {
               bullet[6] = -1;
            }
         }
      }
   }

   /**
    * Moves the bullet by one velocity step, then reports it done after 3000 ms or on a hit.
    * scratchA holds the previous position, and findBulletHit tests the segment between the two. An
    * object hit deals 30 (type 0) or 120 (type 1) damage; Integer.MAX_VALUE means a wall.
    */
   protected boolean moveBullet(int[] bullet, int dt) {
      copyVector(scratchA, bullet);
      bullet[0] += bullet[3];
      bullet[1] += bullet[4];
      bullet[2] = bullet[2];
      bullet[7] += dt;
      if (bullet[7] >= 3000) {
         return true;
      } else {
         int hitTarget = this.findBulletHit(bullet, scratchA);
         if (hitTarget != -1) {
            if (hitTarget != Integer.MAX_VALUE) {
               this.damageObject(this.objects[hitTarget], 0 == bullet[6] ? 30 : 120);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * The trail runs back from the bullet along its velocity for the distance flown, capped at 6 px
    * for type 0 and 50 px for type 1, and is drawn 10 px above the position. The back colour is
    * drawn offset one pixel in each direction under the core line to form an outline.
    */
   protected void drawBullets(Graphics g) {
      if (this.bullets == null) {
         return;
      }

      for (int i = 0; i < this.bullets.length; i++) {
         int[] bullet = this.bullets[i];
         if (bullet[6] != -1) {
            int xVel = bullet[3];
            int yVel = bullet[4];
            int spVel = approxMagnitude(xVel, yVel);
            int spDist = approxMagnitude(bullet[0] - bullet[8], bullet[1] - bullet[9]);
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            int color = 0;
            int colorBack = 0;
            switch (bullet[6]) {
               case 0:
                  color = 16187136;
                  colorBack = 12262171;
                  x1 = bullet[0] + 0 - xVel * Math.min(spDist, 6) / spVel;
                  y1 = bullet[1] - 10 - yVel * Math.min(spDist, 6) / spVel;
                  x2 = bullet[0] + 0;
                  y2 = bullet[1] - 10;
                  break;
               case 1:
                  color = 5832528;
                  colorBack = 16187136;
                  x1 = bullet[0] + 0 - xVel * Math.min(spDist, 50) / spVel;
                  y1 = bullet[1] - 10 - yVel * Math.min(spDist, 50) / spVel;
                  x2 = bullet[0] + 0;
                  y2 = bullet[1] - 10;
            }

            g.setColor(colorBack);

            for (int d = 0; d < dirOffsets.length; d++) {
               g.drawLine(x1 + dirOffsets[d][0], y1 + dirOffsets[d][1], x2 + dirOffsets[d][0], y2 + dirOffsets[d][1]);
            }

            g.setColor(color);
            g.drawLine(x1, y1, x2, y2);
         }
      }
   }

   /**
    * Returns the first object, by index, near the flight segment that is not the shooter, is not
    * disabled, dying or boarded (0x83), and is either targetable or the player. Failing that, a
    * type 0 bullet stops on terrain value 1, while type 1 passes through walls.
    */
   protected int findBulletHit(int[] bullet, int[] bulletPos) {
      for (int i = 0; i < this.objects.length; i++) {
         if (i != bullet[5]
            && 0 == (this.objects[i][5] & 0x83)
            && (0 != (this.objects[i][5] & 8) || i == 0)
            && this.isInSightCone(this.objects[i], bullet, scratchA)) {
            return i;
         }
      }

      return bullet[6] == 0 && this.terrainAt(bullet[0], bullet[1]) == 1 ? Integer.MAX_VALUE : -1;
   }

   /**
    * Spread is uniform in [-6881, 6881], about a fifteenth of a quarter turn either side.
    */
   protected int randomSpread(int weapon) {
      // Only weapon 0 gets spread.
      return 0 == weapon ? randomBelow(13762) - 6881 : 0;
   }

   /**
    * Shows a status text over the in-game menu; wrapMessage sends keys to handleStatusKey until
    * the text is dismissed.
    */
   void setInitialState(int titleId, int promptId) {
      this.titleText = this.strings[titleId];
      this.promptText = this.strings[promptId];
      this.wrapMessage = true;
      this.showPrompt();
   }

   /**
    * Scroll keys scroll the text; 8 or 9 close it and return to the root of the in-game menu.
    */
   boolean handleStatusKey(int key) {
      if (this.scrollBy(key, false)) {
         return true;
      } else if (key != 8 && key != 9) {
         return false;
      } else {
         this.titleText = null;
         this.promptText = null;
         this.wrapMessage = false;
         this.clearPrompt();
         this.setScreen(menuEnterIds);
         return true;
      }
   }

   void drawStatus(Graphics g) {
      this.drawTitleBox(g, this.titleText, true, true);
      this.drawHud(g);
      this.drawSoftKeys(g, null, this.strings[11]);
   }

   void drawStatusOrHelp(Graphics g) {
      if (this.wrapMessage) {
         this.drawStatus(g);
      } else {
         this.drawListScreen(g, this.strings[61]);
         this.drawSoftKeys(g, this.strings[16], null);
      }
   }

   /**
    * Opening is refused while another overlay has paused play (pauseFlag from the last update).
    * Opening starts a fresh stack at the in-game menu; closing clears held keys, so a direction
    * held in the menu does not move the player.
    */
   boolean startMenuMode(boolean enabled) {
      if (enabled && this.pauseFlag) {
         return false;
      } else {
         this.inputActive = enabled;
         this.clearScreenStack();
         if (this.inputActive) {
            this.setScreen(menuEnterIds);
         } else {
            this.clearKeys();
         }

         return true;
      }
   }

   /**
    * In-game menu keys, handled after the death menu and dialog have had their turn. With no menu
    * open, soft key 7 or 9 opens it, and key 8 is always swallowed. Returns true when the key was
    * consumed; while the menu is open, every key is.
    */
   boolean handleGameKey(int keyCode) {
      if (this.wrapMessage) {
         return this.handleStatusKey(keyCode);
      } else if ((7 == keyCode || 9 == keyCode) && !this.inputActive) {
         return this.startMenuMode(!this.inputActive);
      } else if (8 == keyCode) {
         return true;
      } else {
         if (this.inputActive) {
            switch (this.translateKey(keyCode)) {
               case 19:
                  this.pushScreen(menuIdsC, this.strings[54]);
                  return true;
               case 20:
                  this.startMenuMode(!this.inputActive);
                  return true;
               case 22:
                  this.pushScreen(menuIdsB, this.strings[57]);
                  return true;
               // Back pops a submenu, or closes the menu when already at the root (depth 0).
               case 23:
                  System.out.println("2");
                  if (this.screenDepth() == 0) {
                     this.startMenuMode(!this.inputActive);
                  } else {
                     this.popScreen();
                  }

                  return true;
               case 30:
                  this.setInitialState(30, 50);
                  return true;
               case 35:
                  this.pushScreen(menuIdsA, this.strings[56]);
                  return true;
               case 40:
                  this.saveBytes = null;
                  this.inputActive = false;
                  this.switchState(3);
                  return true;
               case 41:
                  this.quitGame();
                  return true;
               // Restart: drops the checkpoint and re-enters state 5 on the next update. Leaving
               // state 5 unloads the level, and entering it loads the level again.
               case 42:
                  this.saveBytes = null;
                  this.startMenuMode(!this.inputActive);
                  this.setPendingState(5);
                  return true;
               case 44:
                  this.setInitialState(44, 106 + this.gameMode);
                  return true;
            }
         }

         return this.inputActive;
      }
   }

   /**
    * Opens a hint box of 124 px wide lines, 31 px tall; play pauses while it is open because
    * resetPlayer checks isDialogOpen.
    */
   void showDialog(int textId, boolean flag) {
      this.dialogOpen = true;
      this.openScrollText(this.strings[textId], 0, 124, 31);
      this.dialogFlag = flag;
   }

   void hideDialog() {
      this.dialogOpen = false;
      this.clearKeys();
   }

   boolean isDialogOpen(int dt) {
      return this.dialogOpen;
   }

   void drawPauseMenu(Graphics g) {
      this.drawSprite(g, 153, 64, 100);
      this.drawScroll(g, 0, 2, 81, 16777215);
      if (this.dialogFlag) {
         this.drawAlignedText(g, this.strings[92], 0, 0, 61, 4, 16777215);
      }

      if (this.textTopLine > 0) {
         this.drawSprite(g, 145, 64, 76);
      }

      if (this.textBottomLine < this.textLineCount) {
         this.drawSprite(g, 146, 64, 113);
      }

      this.drawSoftKeys(g, this.strings[4], null);
   }

   /**
    * While a dialog is open it takes every key: scroll keys scroll, and 4 or 7 close it.
    */
   boolean handlePauseKey(int keyCode) {
      if (this.dialogOpen) {
         if (this.scrollBy(keyCode, false)) {
            return true;
         }

         switch (keyCode) {
            case 4:
            case 7:
               this.hideDialog();
               return true;
         }
      }

      return this.dialogOpen;
   }

   /**
    * Death menu: entry 36 (restart from checkpoint) appears only when a checkpoint exists.
    */
   void openMap() {
      this.deathMenuOpen = true;
      int[] menuIds = menuIdsE;
      if (null == this.saveBytes) {
         menuIds = this.removeValue(menuIds, 36);
      }

      this.setScreen(menuIds);
   }

   void drawMapScreen(Graphics g) {
      this.drawListScreen(g, this.strings[62]);
      this.drawSoftKeys(g, this.strings[16], null);
   }

   /**
    * 22 goes to the main menu, 35 restarts the level fresh, and 36 restarts while keeping
    * saveBytes, so startNewGame replays the checkpoint.
    */
   boolean handleMapKey(int keyCode) {
      if (this.deathMenuOpen) {
         switch (this.translateKey(keyCode)) {
            case 22:
               this.saveBytes = null;
               this.deathMenuOpen = false;
               this.switchState(3);
               return true;
            case 35:
               this.saveBytes = null;
               this.deathMenuOpen = false;
               this.switchState(5);
               return true;
            case 36:
               this.deathMenuOpen = false;
               this.switchState(5);
               return true;
         }
      }

      return this.deathMenuOpen;
   }

   void clearScreenStack() {
      this.screenStack.removeAllElements();
      this.screenHint = null;
      this.refreshScreen();
   }

   /**
    * A hint text is wrapped at 128 px and shown above the list, and the cursor resets for the new
    * list.
    */
   void pushScreen(int[] menuIds, String hint) {
      this.screenStack.push(menuIds);
      if (null != hint) {
         this.screenHint = this.wrapTextLines(hint, 0, 128);
      } else {
         this.screenHint = null;
      }

      this.menuCursor = 0;
      this.menuScroll = 0;
      this.refreshScreen();
   }

   void setScreen(int[] menuIds) {
      this.pushScreen(menuIds, (String)null);
   }

   void popScreen() {
      this.screenStack.pop();
      this.screenHint = null;
      this.menuCursor = 0;
      this.menuScroll = 0;
      this.refreshScreen();
   }

   /**
    * 0 means only the root menu is on the stack.
    */
   int screenDepth() {
      return this.screenStack.size() - 1;
   }

   boolean hasScreen(int index) {
      return null != this.activeMenu;
   }

   void refreshScreen() {
      if (this.screenStack.isEmpty()) {
         this.activeMenu = null;
      } else {
         this.activeMenu = (int[])this.screenStack.peek();
      }
   }

   void drawListScreen(Graphics g, String title) {
      if (null != this.activeMenu) {
         this.drawSprite(g, 153, 64, 100);
         if (null != this.screenHint) {
            this.drawSprite(g, 154, 64, 31);
            this.drawTextLines(g, this.screenHint, 0, 64, 31, 3, 16777215);
         }

         this.drawListItems(g);
         this.drawAlignedText(g, title, 0, 0, 61, 4, 16777215);
      }
   }

   /**
    * Two rows are visible, and the scroll is clamped so the cursor stays in view. Example: cursor
    * 2 with scroll 0 gives max(0, 2 - 2 + 1) = 1, then min(1, 2) = 1, showing rows 1 and 2.
    */
   void drawListItems(Graphics g) {
      int maxVisibleRows = Math.min(2, this.activeMenu.length);
      this.menuScroll = Math.max(this.menuScroll, this.menuCursor - maxVisibleRows + 1);
      this.menuScroll = Math.min(this.menuScroll, this.menuCursor);

      for (int i = 0; i < maxVisibleRows; i++) {
         int index = this.menuScroll + i;
         String label = this.strings[this.activeMenu[index]];
         int labelY = 81 + i * 13;
         if (this.menuCursor == index) {
            int boxWidth = this.measureText(0, label) + 4;
            g.setColor(0);
            g.fillRect(64 - boxWidth / 2, labelY - 2, boxWidth, 15);
            g.setColor(16618252);
            g.drawRect(64 - boxWidth / 2, labelY - 2, boxWidth - 1, 14);
         }

         this.drawAlignedText(g, label, 0, 64, labelY + 6, 3, 16777215);
      }

      if (this.menuScroll > 0) {
         this.drawSprite(g, 145, 64, 76);
      }

      if (this.menuScroll + maxVisibleRows < this.activeMenu.length) {
         this.drawSprite(g, 146, 64, 113);
      }
   }

   /**
    * Builds the level for the chosen chapter or the current campaign level: terrain from level
    * entry gameMode, objects from entry gameMode + 4, and images 0, 5, 8 and 10. Recording is off
    * while the level stamps itself; then the log is cleared and any checkpoint is replayed on top,
    * so only changes made during play are logged. The camera starts on the player.
    */
   void startNewGame() {
      this.gameMode = -1 != this.selectedChapter ? this.selectedChapter : this.playerLevel;
      this.stopAllSounds();
      this.startLoading();
      this.resetBullets();
      this.clearScreenStack();
      this.setLoadProgress(0);
      this.worldVisible = true;
      this.recordEdits = false;
      this.itemCounts = new int[5];
      // Image 3 is released for the level, and cleanupLevel reloads it.
      releaseImage(3);

      try {
         this.setLoadProgress(10);
         DataInputStream input = openLevelStream("/Levels.bin", this.gameMode);
         this.loadTerrain(input, 1 == this.gameMode ? tileImageIdsAlt : tileImageIds, 10, 50);
         input.close();
         this.setLoadProgress(50);
         this.loadImage(0);
         this.setLoadProgress(70);
         this.loadImage(5);
         this.loadImage(8);
         this.loadImage(10);
         this.setLoadProgress(90);
         this.repaintNow();
         DataInputStream objectsInput = openLevelStream("/Levels.bin", this.gameMode + 4);
         this.loadObjects(objectsInput);
         objectsInput.close();
         this.setLoadProgress(95);
      } catch (Exception e) {
         showError(e);
      }

      this.repaintNow();
      this.resetPlayer(100);
      this.dispatchHook();
      this.recordEdits = true;
      this.resetEdits();
      if (null != this.saveBytes) {
         this.loadGame();
      }

      this.cameraX = this.player[0];
      this.cameraY = this.player[1];
      this.setLoadProgress(100);
   }

   /**
    * Undoes the loads made by startNewGame; image 3 is reloaded only if nothing else holds it.
    */
   void cleanupLevel() {
      this.clearScreenStack();
      this.unloadObjects();
      this.unloadTerrain();
      releaseImage(0);
      releaseImage(5);
      releaseImage(8);
      releaseImage(10);
      if (0 == imageRefCounts[3]) {
         this.loadImage(3);
      }
   }

   /**
    * One game update. Nothing happens while loading, and play pauses while a menu or dialog is up.
    * A finished death opens the death menu; otherwise objects and bullets update and the camera
    * moves toward its goal at up to 6 px per update. Example: a goal 30 px to the right is reached
    * in five updates.
    */
   void resetPlayer(int dt) {
      if (!this.isLoading) {
         this.pauseFlag = this.hasScreen(dt) || this.isDialogOpen(dt);
         if (!this.pauseFlag) {
            if (this.isPlayerStuck()) {
               this.openMap();
            } else {
               this.targetCamX = this.player[0];
               this.targetCamY = this.player[1];
               this.updateObjects(dt);
               this.updateBullets(dt);
               int mx = this.targetCamX - this.cameraX;
               int my = this.targetCamY - this.cameraY;
               if (mx != 0 || my != 0) {
                  int dist = approxMagnitude(mx, my);
                  this.cameraX += mx * Math.min(dist, 6) / dist;
                  this.cameraY += my * Math.min(dist, 6) / dist;
               }
            }
         }
      }
   }

   /**
    * World drawing is shifted so the camera sits at the view center. translate is relative, so the
    * current translation is subtracted first and removed again before the HUD. Overlays are drawn
    * on top.
    */
   void renderFrame(Graphics g) {
      if (this.isLoading) {
         this.drawLoading(g);
         this.drawSoftKeys(g, this.strings[4], null);
      } else {
         if (this.worldVisible) {
            g.translate(this.viewCenterX - this.cameraX - g.getTranslateX(), this.viewCenterY - this.cameraY - g.getTranslateY());
            this.drawTerrain(g);
            this.drawObjects(g);
            this.drawBullets(g);
            this.drawCursor(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            this.drawHealthBars(g);
         }

         if (this.dialogOpen) {
            this.drawPauseMenu(g);
         }

         if (this.inputActive) {
            this.drawStatusOrHelp(g);
         }

         if (this.deathMenuOpen) {
            this.drawMapScreen(g);
         }
      }
   }

   /**
    * Keys go to loading first, then to the death menu, dialog and in-game menu in turn. For a key
    * none of them takes, '*' cycles targets, '#' switches weapon, digit 0 (code 10) ends the level
    * and digit 3 (code 13) refills health. keyPressed drops digits 0 and 3 unless the all-keys
    * flag is set.
    */
   void handleKey(int key) {
      if (this.isLoading) {
         this.handleLoadingKey(key);
      } else if (!this.handleMapKey(key)) {
         if (!this.handlePauseKey(key)) {
            if (!this.handleGameKey(key)) {
               switch (key) {
                  case 5:
                     this.findNextObject();
                     break;
                  case 6:
                     this.updateMode();
                     break;
                  case 10:
                     this.requestExit();
                     break;
                  case 13:
                     if (null != this.player) {
                        this.player[12] = this.objectTypeLimits[this.player[4]];
                     }
               }
            }
         }
      }
   }

   /**
    * True once the player is dying and the death timer has run out.
    */
   boolean isPlayerStuck() {
      return 0 != (this.player[5] & 2) && 0 == this.player[16];
   }

   void drawCursor(Graphics g) {
      if (-1 != this.targetObject) {
         this.drawSprite(g, 137, this.objects[this.targetObject][0], this.objects[this.targetObject][1]);
      }

      // The action hint blinks, shown during the first 500 ms of every second.
      if ((0 == this.aiState || 1 == this.aiState) && (isHostileId(this.lastTargetType) || 35 == this.lastTargetType) && 0L == nowMillis % 1000L / 500L) {
         this.drawSprite(g, 138, this.player[0], this.player[1]);
      }
   }

   /**
    * Each bar is 39 px at full: health against the player type's limit, armor against 400.
    */
   void drawHealthBars(Graphics g) {
      this.drawSprite(g, 139, 64, 123);
      this.drawSprite(g, 0 == this.difficulty ? 141 : 142, 107, 123);
      g.setColor(16711680);
      g.fillRect(27, 120, 39 * this.player[12] / this.objectTypeLimits[0], 3);
      g.setColor(255);
      g.fillRect(27, 124, 39 * this.bossHealth / 400, 3);
      this.drawAlignedText(g, "" + this.ammoCounts[this.difficulty], 0, 77, 123, 3, 16777215);
   }

   /**
    * Ends the level into the score screen (state 7) on the next update, dropping the checkpoint.
    */
   void requestExit() {
      this.saveBytes = null;
      this.setPendingState(7);
   }

   /**
    * Checkpoint layout: the edit log with its end marker, the object block, then item counts;
    * loadGame reads them in the same order.
    */
   void saveGame() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         this.writeTerrain(output);
         this.writeObjects(output);
         this.writeItemCounts(output);
         this.saveBytes = bytes.toByteArray();
         output.close();
         bytes.close();
      } catch (IOException e) {
         showError(e);
      }
   }

   void loadGame() {
      ByteArrayInputStream bytes = new ByteArrayInputStream(this.saveBytes);
      DataInputStream input = new DataInputStream(bytes);

      try {
         this.readTerrainEdits(input);
         this.readObjects(input);
         this.readItemCounts(input);
         input.close();
         bytes.close();
      } catch (IOException e) {
         showError(e);
      }
   }

   /**
    * The score is item counts 1 to 3 times their points (50, 20, 100), plus the base for index 0.
    * Example: 4 kills, 3 breakables and 1 counted hint give 200 + 60 + 100 = 360. The level's
    * counts are added to the lifetime totals. In the campaign, the level advances, the score is
    * banked, playerDeaths rises to at least the new level, and the record is saved.
    */
   void buildScoreLines() {
      this.rowTexts = new String[5];
      this.itemCounts[0] = 1;
      this.scoreTotal = itemPoints[0];
      this.scoreOpen = false;
      if (this.hardMode) {
         this.scoreTotal = this.scoreTotal * 98304 / 65536;
      }

      for (int i = 0; i < 5; i++) {
         switch (i) {
            case 0:
               this.rowTexts[i] = this.strings[87];
               break;
            case 1:
            case 2:
            case 3:
               this.rowTexts[i] = "" + this.itemCounts[i];
               this.scoreTotal += this.itemCounts[i] * itemPoints[i];
               break;
            case 4:
               this.rowTexts[i] = "" + this.scoreTotal;
         }

         this.itemTotals[i] += this.itemCounts[i];
      }

      if (-1 == this.selectedChapter) {
         this.playerLevel++;
         this.playerScore += this.scoreTotal;
         this.playerDeaths = Math.max(this.playerDeaths, this.playerLevel);
         this.writeSaveRecord();
      }
   }

   void clearScoreLines() {
      this.scoreText = null;
      this.rowTexts = null;
   }

   /**
    * In language 1 the fifth label is split: its first 9 characters head row 4 on their own, and
    * characters 9 to 19 label row 5, which shows row 4's value.
    */
   void drawScore(Graphics g) {
      if (this.scoreOpen) {
         this.drawHighScoreList(g);
      } else {
         this.drawSprite(g, 148, 64, 64);
         if (selectedLanguage == 1) {
            for (int i = 0; i < 6; i++) {
               if (i == 4) {
                  this.drawAlignedText(
                     g, this.strings[81 + i].substring(0, 9), 0, 1, 18 + i * 12, 20, 16777215
                  );
               } else {
                  this.drawAlignedText(
                     g, i == 5 ? this.strings[81 + i - 1].substring(9, 19) : this.strings[81 + i], 0, 1, 18 + i * 12, 20, 16777215
                  );
                  this.drawAlignedText(
                     g, i == 5 ? this.rowTexts[i - 1] : this.rowTexts[i], 0, 127, 18 + i * 12, 24, 16777215
                  );
               }
            }
         } else {
            for (int i = 0; i < 5; i++) {
               this.drawAlignedText(g, this.strings[81 + i], 0, 1, 18 + i * 12, 20, 16777215);
               this.drawAlignedText(g, this.rowTexts[i], 0, 127, 18 + i * 12, 24, 16777215);
            }
         }

         this.drawAlignedText(g, this.strings[80], 0, 64, 7, 3, 16777215);
         if (-1 == this.selectedChapter) {
            this.drawAlignedText(g, this.strings[86], 0, 0, 104, 20, 16777215);
            this.drawAlignedText(g, "" + this.playerScore, 0, 128, 104, 24, 16777215);
         }

         this.drawSoftKeys(g, this.strings[17], this.strings[18]);
      }
   }

   /**
    * Score screen keys. With the retry prompt open, accept undoes this level's totals, level and
    * score and replays the level, while 8 closes the prompt. Otherwise accept continues: in promo
    * mode it resets progress and shows the promo prompt; in the campaign, after level 3 the score
    * is ranked and stats are shown, else the next level starts; a chapter returns to the chapter
    * list. Key 8 opens the retry prompt in the campaign, or replays a chapter directly.
    */
   void handleScoreKey(int keyCode) {
      if (this.scoreOpen) {
         if (keyCode != 7 && keyCode != 4 && keyCode != 9) {
            if (keyCode == 8) {
               this.scoreOpen = false;
            }
         } else {
            for (int i = 0; i < 5; i++) {
               this.itemTotals[i] -= this.itemCounts[i];
            }

            this.playerLevel--;
            this.playerScore -= this.scoreTotal;
            this.switchState(5);
         }
      } else if (keyCode != 7 && keyCode != 4 && keyCode != 9) {
         if (keyCode == 8) {
            if (-1 == this.selectedChapter) {
               this.titleText = null;
               this.nextTitleId = 56;
               this.scoreOpen = true;
               this.openNameHelp();
            } else {
               this.switchState(5);
            }
         }
      } else {
         if (RedFaction.promoEnabled) {
            this.resetPlayerStats();
            this.writeSaveRecord();
            this.titleText = this.strings[124];
            this.nextTitleId = 127;
            this.leftSoftId = 126;
            this.rightSoftId = 11;
            this.switchState(9);
            return;
         }

         if (-1 == this.selectedChapter) {
            if (this.playerLevel == 3) {
               this.insertScore(this.playerScore, this.playerName);
               this.switchState(14);
            } else {
               this.switchState(5);
            }
         } else {
            this.switchState(12);
         }
      }
   }

   /**
    * filterMenuItems may shrink the list, and it also rewrites the music entry inside
    * settingsMenuIds itself.
    */
   void refreshInputMenu() {
      this.setMenuItems(settingsMenuIds);
      this.activeMenu = this.filterMenuItems(this.activeMenu);
   }

   void clearSettingsMenu() {
      this.setMenuItems((int[])null);
   }

   void drawMenuScreenB(Graphics g) {
      this.drawTitleBox(g, this.strings[21], false, false);
      this.drawMenuItems(g, 18, 21, 93, 96);
      this.drawSoftKeys(g, this.strings[16], this.strings[11]);
   }

   /**
    * 24/25 toggles music and relabels the entry. 48 and 49 ask for confirmation, through the state
    * 9 prompt (ids 64 and 65), before resetting progress or clearing scores.
    */
   void handleSettingsKey(int keyCode) {
      int action = this.translateKey(keyCode);
      switch (action) {
         case 23:
            this.switchState(3);
            break;
         case 24:
         case 25:
            this.musicFlag = !this.musicFlag;
            this.setSoundsMuted(this.musicFlag);
            this.activeMenu = this.filterMenuItems(this.activeMenu);
            break;
         case 48:
         case 49:
            this.titleText = this.strings[53];
            this.nextTitleId = 48 == action ? 64 : 65;
            this.leftSoftId = 9;
            this.rightSoftId = 10;
            this.switchState(9);
      }
   }

   /**
    * Entries 24 and 25 are the music on/off labels and are rewritten in place in the passed array.
    * Entry 48 is removed when there is no progress and 49 when there are no high scores.
    */
   int[] filterMenuItems(int[] items) {
      int[] result = items;

      for (int i = 0; i < items.length; i++) {
         switch (items[i]) {
            case 24:
            case 25:
               items[i] = this.musicFlag ? 24 : 25;
               break;
            case 48:
               if (0 == this.playerDeaths) {
                  result = this.removeValue(result, 48);
               }
               break;
            case 49:
               if (0 == this.highScores.length) {
                  result = this.removeValue(result, 49);
               }
         }
      }

      return result;
   }

   /**
    * Name entry starts from the current name; keyPressEnabled goes false, so digits arrive as
    * codes 10 to 19.
    */
   void beginNameEntry() {
      this.enableTextInput();
      this.nameBuffer = new StringBuffer();
      this.nameBuffer.append(this.playerName);
   }

   void endNameEntry() {
      this.disableTextInput();
   }

   void tickNameEntry(int dt) {
      this.updateTextCursor();
   }

   void drawNameScreen(Graphics g) {
      this.drawTitleBox(g, this.strings[43], false, false);
      this.drawTextField(g, 0, 64, 64, 16777215);
      this.drawSoftKeys(g, this.isTextEmpty() ? null : this.strings[4], this.strings[11]);
   }

   void handleNameConfirm(int keyCode) {
      switch (this.handleTextKey(keyCode)) {
         case 4:
            this.playerName = new String(this.nameBuffer);
            this.switchState(13);
            break;
         case 11:
            this.switchState(11);
      }
   }

   void enableTextInput() {
      this.pendingChar = 0;
      this.nameMaxLength = 8;
      this.keyPressEnabled = false;
   }

   void disableTextInput() {
      this.nameBuffer = null;
      this.keyPressEnabled = true;
   }

   /**
    * A pending character is committed after a second without presses.
    */
   void updateTextCursor() {
      if ((int)(nowMillis - this.lastKeyTime) >= 1000) {
         this.commitChar();
      }
   }

   boolean isTextEmpty() {
      return this.nameBuffer.length() == 0 && 0 == this.pendingChar;
   }

   /**
    * Appends the pending character unless the name is full or nothing is pending; only the first
    * character keeps its case, and later ones are lowercased.
    */
   boolean commitChar() {
      if (this.nameBuffer.length() >= this.nameMaxLength) {
         return false;
      } else if (0 == this.pendingChar) {
         return false;
      } else {
         if (0 == this.nameBuffer.length()) {
            this.nameBuffer.append(this.pendingChar);
         } else {
            this.nameBuffer.append(Character.toLowerCase(this.pendingChar));
         }

         this.pendingChar = 0;
         return true;
      }
   }

   // Multi-tap text entry: repeated presses of a key cycle through its characters.
   int handleTextKey(int keyCode) {
      // Left or 9 erases: first the pending character, then the last committed one; 9 on an empty
      // name cancels (returns 11). Select (4 or 7) commits and confirms (returns 4) if anything
      // was typed; 8 cancels.
      switch (keyCode) {
         case 3:
         case 9:
            if (0 != this.pendingChar) {
               this.pendingChar = 0;
            } else if (this.nameBuffer.length() > 0) {
               this.nameBuffer.deleteCharAt(this.nameBuffer.length() - 1);
            } else if (keyCode == 9) {
               return 11;
            }
            break;
         case 4:
         case 7:
            this.commitChar();
            if (!this.isTextEmpty()) {
               return 4;
            }
            break;
         case 8:
            return 11;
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
            // Digit keys 10 to 19 use strings 109 to 118 as their character sets. Pressing the
            // same key while a character is pending advances to the next character in the set,
            // wrapping at the end; a different key commits the pending one and starts at the first
            // character of its own set. Example: pressing key 12 twice within a second leaves the
            // second character of strings[111] pending.
            String chars = this.strings[109 + (keyCode - 10)];
            if (keyCode == this.lastKeyCode && 0 != this.pendingChar && 1 < chars.length()) {
               int index = chars.indexOf(this.pendingChar);
               this.pendingChar = chars.charAt(-1 == index ? 0 : (index + 1) % chars.length());
            } else {
               this.commitChar();
               if (this.nameBuffer.length() < this.nameMaxLength) {
                  this.pendingChar = chars.charAt(0);
               }
            }

            this.lastKeyCode = keyCode;
            this.lastKeyTime = nowMillis;
      }

      return -1;
   }

   /**
    * The name is centered and followed by either a cursor sprite or the pending character.
    */
   void drawTextField(Graphics g, int fontId, int centerX, int centerY, int color) {
      this.drawSprite(g, 151, centerX, centerY);
      String value = this.nameBuffer.toString();
      int valueWidth = this.measureText(fontId, value);
      int valueLeft = centerX - valueWidth / 2;
      int valueTop = centerY - this.getFontHeight(fontId) / 2;
      this.drawAlignedText(g, value, fontId, valueLeft, valueTop, 20, color);
      if (0 == this.pendingChar) {
         this.drawSprite(g, 152, valueLeft + valueWidth, valueTop);
      } else {
         this.drawAlignedText(
            g, String.valueOf(this.pendingChar), fontId, valueLeft + valueWidth, valueTop, 20, color
         );
      }
   }

   void openNameHelp() {
      this.promptText = this.strings[this.nextTitleId];
      this.showPrompt();
   }

   void closeNameScreen() {
      this.clearPrompt();
   }

   /**
    * Prompt screen for state 9: the wrapped lines are centered around y 79, and the soft keys show
    * the chosen labels, with -1 hiding a label.
    */
   void drawHighScoreList(Graphics g) {
      this.drawTitleBox(g, this.titleText, false, true);
      int lineHeight = this.getFontHeight(0);

      for (int i = 0; i < this.textLineCount; i++) {
         this.drawAlignedText(
            g,
            (String)this.textLines.elementAt(i),
            0,
            64,
            70 - this.textLineCount * lineHeight / 2 + i * lineHeight + 9,
            17,
            16777215
         );
      }

      this.drawSoftKeys(
         g,
         this.leftSoftId != -1 ? this.strings[this.leftSoftId] : null,
         this.rightSoftId != -1 ? this.strings[this.rightSoftId] : null
      );
   }

   /**
    * Select keys report the left soft id and 8 or 9 report the right one, so handleHighScoreKey
    * can compare against the ids it set.
    */
   void handleHighScoreKeyAlt(int keyCode) {
      if (keyCode != 7 && keyCode != 4) {
         if (keyCode == 8 || keyCode == 9) {
            this.handleHighScoreKey(this.rightSoftId);
         }
      } else {
         this.handleHighScoreKey(this.leftSoftId);
      }
   }

   /**
    * Acts on the prompt chosen by nextTitleId; where leftSoftId was 9, soft id 9 is the yes
    * choice. 54 quits or returns to the menu, 55 starts a new game after confirmation, 63 sets
    * music and goes to the splash, 64 and 65 reset progress or scores, and 123 and 127 handle the
    * promo prompts.
    */
   void handleHighScoreKey(int softKey) {
      switch (this.nextTitleId) {
         case 54:
            if (softKey == 9) {
               this.quitGame();
            } else {
               this.switchState(3);
            }
            break;
         case 55:
            if (softKey == 9) {
               this.resetAndSetup();
               this.switchState(8);
            } else {
               this.switchState(11);
            }
            break;
         case 57:
            this.closeNameScreen();
            this.currentState = 5;
            if (softKey == 9) {
               this.switchState(3);
            }
            break;
         case 59:
            if (softKey == 9) {
               this.openUrl(RedFaction.linkUrls[selectedLanguage]);
            } else {
               this.switchState(3);
            }
            break;
         case 63:
            this.musicFlag = softKey == 9;
            this.setSoundsMuted(this.musicFlag);
            this.switchState(2);
            break;
         case 64:
            if (softKey == 9) {
               this.resetPlayerStats();
               this.writeSaveRecord();
            }

            this.switchState(6);
            break;
         case 65:
            if (softKey == 9) {
               this.clearScores();
               this.writeSaveRecord();
            }

            this.switchState(6);
            break;
         case 123:
            if (softKey == 17) {
               this.switchState(11);
            } else {
               this.switchState(3);
            }
            break;
         case 127:
            if (softKey == 126) {
               this.openUrl(RedFaction.linkUrls[selectedLanguage]);
            }

            this.switchState(3);
      }
   }

   /**
    * With no scores, the screen shows strings[60] as scroll text instead of rows.
    */
   void ensureScoreList() {
      if (0 == this.highScores.length) {
         this.openScrollText(this.strings[60], 0, 115, 54);
      }
   }

   void clearAndRefresh() {
      this.textLines = null;
      this.setMenuItems((int[])null);
   }

   void drawHighScores(Graphics g) {
      this.drawTitleBox(g, this.strings[37], false, true);
      if (this.highScores.length > 0) {
         this.drawScoreRows(g);
      } else {
         this.drawScroll(g, 0, 8, 43, 16777215);
      }

      this.drawSoftKeys(g, null, this.strings[11]);
   }

   void handleHighScoreKeyDispatch(int keyCode) {
      switch (keyCode) {
         case 8:
         case 9:
            this.switchState(3);
      }
   }

   /**
    * Shows only the top five entries, ranked from 1.
    */
   void drawScoreRows(Graphics g) {
      int rowCount = this.highScores.length > 5 ? 5 : this.highScores.length;

      for (int i = 0; i < rowCount; i++) {
         int rowY = 43 + i * this.getFontHeight(0);
         this.drawAlignedText(
            g, "" + (i + 1) + ". " + this.highScoreNames[i], 0, 8, rowY, 20, 16777215
         );
         this.drawAlignedText(g, "" + this.highScores[i], 0, 123, rowY, 24, 16777215);
      }
   }

   /**
    * Inserts the score before the first lower one, so equal scores keep older entries first.
    * Example: [500, 300] with 400 becomes [500, 400, 300]. oldIndex steps back once after the
    * insert, so the following copies read the right old entry. The list is not capped;
    * drawScoreRows shows only the top five.
    */
   void insertScore(int score, String name) {
      int[] newScores = new int[this.highScores.length + 1];
      String[] newNames = new String[this.highScores.length + 1];
      int newIndex = 0;
      int oldIndex = 0;

      while (newIndex < newScores.length) {
         if (newIndex == oldIndex && (oldIndex == this.highScores.length || score > this.highScores[oldIndex])) {
            newScores[newIndex] = score;
            newNames[newIndex] = name;
            oldIndex--;
         } else {
            newScores[newIndex] = this.highScores[oldIndex];
            newNames[newIndex] = this.highScoreNames[oldIndex];
         }

         newIndex++;
         oldIndex++;
      }

      this.highScores = newScores;
      this.highScoreNames = newNames;
      this.writeSaveRecord();
   }

   void clearScores() {
      this.highScoreNames = new String[0];
      this.highScores = new int[0];
   }

   void writeScores(DataOutputStream output) throws IOException {
      writeIntArray(output, this.highScores);
      writeStringArray(output, this.highScoreNames);
   }

   void readScores(DataInputStream input) throws IOException {
      this.highScores = readIntArray(input);
      this.highScoreNames = readStringArray(input);
   }

   /**
    * Game menu: continue (33) is hidden at level 0 and after level 3, and chapter select (38) is
    * hidden while playerDeaths is 0. defaults is the full list, so translateKey treats this as a
    * submenu.
    */
   void openFilterMenu() {
      this.selectedChapter = -1;
      int[] filteredMenuIds = gameMenuIds;
      if (this.hasFullTeam()) {
         filteredMenuIds = this.removeValue(filteredMenuIds, 33);
      }

      if (0 == this.playerDeaths) {
         filteredMenuIds = this.removeValue(filteredMenuIds, 38);
      }

      this.setMenuState(filteredMenuIds, gameMenuIds);
   }

   void clearMenuItems() {
      this.setMenuItems((int[])null);
   }

   void drawGameMenu(Graphics g) {
      this.drawTitleBox(g, this.strings[32], false, false);
      this.drawMenuItems(g, 8, 43, 115, 54);
      this.drawSoftKeys(g, this.strings[16], this.strings[11]);
   }

   /**
    * New game asks for confirmation (prompt 55) only when chapters are unlocked.
    */
   void handleGameMenuKey(int keyCode) {
      switch (this.translateKey(keyCode)) {
         case 23:
            this.switchState(3);
            break;
         case 33:
            this.switchState(5);
            break;
         case 34:
            if (0 == this.playerDeaths) {
               this.resetAndSetup();
               this.switchState(8);
               break;
            }

            this.titleText = this.strings[34];
            this.nextTitleId = 55;
            this.leftSoftId = 9;
            this.rightSoftId = 10;
            this.switchState(9);
            break;
         case 38:
            this.switchState(12);
      }
   }

   boolean hasFullTeam() {
      return 0 == this.playerLevel || this.playerLevel == 3;
   }

   /**
    * One entry per unlocked chapter, using string ids from 103 onward; handleTeamKey maps 103 to
    * 105 back to chapters 0 to 2.
    */
   void buildTeamList() {
      this.chapterMenuIds = new int[this.playerDeaths];

      for (int i = 0; i < this.playerDeaths; i++) {
         this.chapterMenuIds[i] = 103 + i;
      }

      this.setMenuItems(this.chapterMenuIds);
   }

   void clearTeamList() {
      this.setMenuItems((int[])null);
      this.chapterMenuIds = null;
   }

   void drawTeamMenu(Graphics g) {
      this.drawTitleBox(g, this.strings[38], false, false);
      this.drawMenuItems(g, 8, 43, 115, 54);
      this.drawSoftKeys(g, this.strings[16], this.strings[11]);
   }

   void handleTeamKey(int keyCode) {
      int action = this.translateKey(keyCode);
      switch (action) {
         case 23:
            this.switchState(11);
            break;
         case 103:
         case 104:
         case 105:
            this.selectedChapter = action - 103;
            this.switchState(13);
      }
   }

   void setChapterMenuIds() {
      this.setMenuItems(exitMenuIds);
   }

   void clearCurrentMenu() {
      this.setMenuItems((int[])null);
   }

   /**
    * Difficulty choice: the second entry sets hard mode, and either choice starts the game. Back
    * returns to name entry for the campaign, or to the chapter list for a chapter.
    */
   void handleMenuChoice(int keyCode) {
      if (keyCode != 7 && keyCode != 4) {
         if (keyCode != 8 && keyCode != 9) {
            this.translateKey(keyCode);
         } else {
            this.switchState(this.selectedChapter == -1 ? 8 : 12);
         }
      } else {
         this.hardMode = this.menuCursor == 1;
         this.switchState(5);
      }
   }

   void drawSettingsMenu(Graphics g) {
      this.drawTitleBox(g, this.strings[45], false, false);
      this.drawMenuItems(g, 18, 21, 93, 96);
      this.drawSoftKeys(g, this.strings[16], this.strings[11]);
   }

   void buildAnswerList() {
      this.rowTexts = new String[5];

      for (int i = 0; i < 5; i++) {
         this.rowTexts[i] = "" + this.itemTotals[i];
      }
   }

   void clearAnswerList() {
      this.scoreText = null;
      this.rowTexts = null;
   }

   /**
    * Shows the lifetime totals for items 1 to 3 next to their labels, with the campaign score
    * below.
    */
   void drawStatsScreen(Graphics g) {
      this.drawSprite(g, 147, 64, 64);
      this.drawBox(g, 5, 23, 118, 11);
      this.drawBox(g, 10, 38, 108, 13);
      this.drawAlignedText(g, this.strings[88], 0, 64, 28, 3, 16618252);
      this.drawAlignedText(g, this.strings[89], 0, 64, 46, 3, 16618252);
      g.setColor(16618252);
      g.drawLine(0, 53, 128, 53);
      g.drawLine(0, 105, 128, 105);

      for (int i = 1; i <= 3; i++) {
         int lineY = 55 + (i - 1) * 12;
         this.drawAlignedText(g, this.strings[81 + i], 0, 3, lineY, 20, 16777215);
         this.drawAlignedText(g, this.rowTexts[i], 0, 126, lineY, 24, 16777215);
      }

      this.drawAlignedText(g, this.strings[86], 0, 0, 105, 20, 16777215);
      this.drawAlignedText(g, "" + this.playerScore, 0, 128, 105, 24, 16777215);
      this.drawSoftKeys(g, this.strings[4], null);
   }

   void handleStatsKey(int keyCode) {
      if (keyCode == 7 || keyCode == 9 || keyCode == 4) {
         this.switchState(10);
      }
   }

   void drawBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(0);
      g.fillRect(x, y, width, height);
      g.setColor(16618252);
      g.drawRect(x, y, width, height);
   }

   /**
    * Enter handlers by state; switchState calls them after the old state's exit handler.
    */
   void dispatchEnterStateAlt(int state) {
      switch (state) {
         case 2:
            this.loadHudImages();
            break;
         case 3:
            this.buildMenu();
            break;
         case 4:
            this.showPrompt();
            break;
         case 5:
            this.startNewGame();
            break;
         case 6:
            this.refreshInputMenu();
            break;
         case 7:
            this.buildScoreLines();
            break;
         case 8:
            this.beginNameEntry();
            break;
         case 9:
            this.openNameHelp();
            break;
         case 10:
            this.ensureScoreList();
            break;
         case 11:
            this.openFilterMenu();
            break;
         case 12:
            this.buildTeamList();
            break;
         case 13:
            this.setChapterMenuIds();
            break;
         case 14:
            this.buildAnswerList();
      }
   }

   void dispatchExitState(int state) {
      switch (state) {
         case 2:
            this.unloadHudImages();
            break;
         case 3:
            this.clearMenu();
            break;
         case 4:
            this.clearPrompt();
            break;
         case 5:
            this.cleanupLevel();
            break;
         case 6:
            this.clearSettingsMenu();
            break;
         case 7:
            this.clearScoreLines();
            break;
         case 8:
            this.endNameEntry();
            break;
         case 9:
            this.closeNameScreen();
            break;
         case 10:
            this.clearAndRefresh();
            break;
         case 11:
            this.clearMenuItems();
            break;
         case 12:
            this.clearTeamList();
            break;
         case 13:
            this.clearCurrentMenu();
            break;
         case 14:
            this.clearAnswerList();
      }
   }

   /**
    * A pending state is switched in before the update, so requests made by key handlers during a
    * frame take effect on the next one. State 8 also keeps the menu music running, as does state 9
    * except for the sound question (63).
    */
   void handleUpdate(int dt) {
      if (-1 != this.pendingState) {
         this.switchState(this.pendingState);
         this.pendingState = -1;
      }

      switch (this.currentState) {
         case 2:
            this.addFrameTime(dt);
            break;
         case 8:
            this.tickNameEntry(dt);
            // falls through
         case 3:
         case 4:
         case 6:
         case 10:
         case 11:
         case 12:
         case 13:
            this.updateHint(dt);
            break;
         case 5:
            this.resetPlayer(dt);
            break;
         case 9:
            if (this.nextTitleId != 63) {
               this.updateHint(dt);
            }
      }
   }

   void drawState(Graphics g) {
      switch (this.currentState) {
         case 0:
            this.drawLoading(g);
            break;
         case 1:
            this.drawLoadBar(g);
            break;
         case 2:
            this.drawSplash(g);
            break;
         case 3:
            this.drawMenu(g);
            break;
         case 4:
            this.drawMessage(g);
            break;
         case 5:
            this.renderFrame(g);
            break;
         case 6:
            this.drawMenuScreenB(g);
            break;
         case 7:
            this.drawScore(g);
            break;
         case 8:
            this.drawNameScreen(g);
            break;
         case 9:
            this.drawHighScoreList(g);
            break;
         case 10:
            this.drawHighScores(g);
            break;
         case 11:
            this.drawGameMenu(g);
            break;
         case 12:
            this.drawTeamMenu(g);
            break;
         case 13:
            this.drawSettingsMenu(g);
            break;
         case 14:
            this.drawStatsScreen(g);
      }
   }

   void dispatchKey(int key) {
      switch (this.currentState) {
         case 2:
            this.onSplashKey(key);
            break;
         case 3:
            this.onMenuAction(key);
            break;
         case 4:
            this.onKeyA(key);
            break;
         case 5:
            this.handleKey(key);
            break;
         case 6:
            this.handleSettingsKey(key);
            break;
         case 7:
            this.handleScoreKey(key);
            break;
         case 8:
            this.handleNameConfirm(key);
            break;
         case 9:
            this.handleHighScoreKeyAlt(key);
            break;
         case 10:
            this.handleHighScoreKeyDispatch(key);
            break;
         case 11:
            this.handleGameMenuKey(key);
            break;
         case 12:
            this.handleTeamKey(key);
            break;
         case 13:
            this.handleMenuChoice(key);
            break;
         case 14:
            this.handleStatsKey(key);
      }
   }

   void setPauseFlag(boolean pause) {
      switch (this.currentState) {
         case 5:
            this.startMenuMode(pause);
      }
   }

   /**
    * currentState is 0 while the handlers run, so synchronous repaints they trigger (through
    * setLoadProgress) draw the loading screen instead of a half-built state. Switching to the same
    * state still runs both handlers.
    */
   void switchState(int newState) {
      int oldState = this.currentState;
      this.currentState = 0;
      this.dispatchExitState(oldState);
      this.dispatchEnterStateAlt(newState);
      this.currentState = newState;
   }

   void setPendingState(int state) {
      this.pendingState = state;
   }

   /**
    * Shows the loading text for the level mode, which stays until the player dismisses it.
    */
   void startLoading() {
      this.promptText = this.strings[106 + this.gameMode];
      this.showPrompt();
      this.isLoading = true;
      this.loadingPercent = 0;
   }

   void stopLoading() {
      this.isLoading = false;
      this.clearPrompt();
      this.clearKeys();
   }

   /**
    * Level loading screen: the mode's title, the loading text, and a bar up to 116 px wide that
    * disappears at 100.
    */
   void drawLoading(Graphics g) {
      this.drawTitleBox(g, this.strings[103 + this.gameMode], true, true);
      this.drawHud(g);
      if (this.loadingPercent >= 100) {
         return;
      }

      g.setColor(16776960);
      g.fillRect(6, 103, this.loadingPercent * 116 / 100, 9);
   }

   /**
    * During loading, scroll keys scroll the text, and 4, 7 or 9 dismiss it and start play.
    */
   void handleLoadingKey(int keyCode) {
      if (!this.scrollBy(keyCode, false)) {
         switch (keyCode) {
            case 4:
            case 7:
            case 9:
               this.stopLoading();
         }
      }
   }

   /**
    * Repaints immediately so progress shows during long loads; reaching 100 discards any keys
    * pressed in the meantime.
    */
   void setLoadProgress(int percent) {
      this.loadingPercent = (byte)percent;
      this.repaintNow();
      if (this.loadingPercent >= 100) {
         this.clearKeys();
      }
   }

   /**
    * State 1 screen: centered text and a bar filled in proportion to loadingPercent, 84 px wide at
    * 100.
    */
   void drawLoadBar(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      String text = this.strings[2];
      int textW = this.measureText(0, text) + 6;
      int textH = this.getFontHeight(0) + 3;
      this.drawCenteredText(g, text, (128 - textW) / 2, (128 - textH) / 2, textW, textH, 0);
      g.setColor(16777215);
      g.drawRect(20, 106, 87, 7);
      g.fillRect(22, 108, 84 * this.loadingPercent / 100, 4);
   }

   /**
    * Goes full screen, registers itself as the shared instance used for resource loading, and
    * makes itself current on the display.
    */
   GameCanvas(MIDlet midlet) {
      this.setFullScreenMode(true);
      instance = this;
      GameCanvas.midlet = midlet;
      display = Display.getDisplay(GameCanvas.midlet);
      display.setCurrent(this);
      initLog();
   }

   /**
    * Draws the full list image, then clips to the selected row and draws the highlight image on
    * top, so only that row appears highlighted. The images are loaded on first use.
    */
   public void drawLanguagePicker(Graphics g) {
      if (this.hintImgLang == null) {
         try {
            this.hintImgLang = Image.createImage("/lan1.png");
            this.hintImgSelfof = Image.createImage("/lan2.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      g.setColor(0);
      g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      g.drawImage(this.hintImgLang, this.canvasWidth / 2, this.canvasHeight / 2, 3);
      g.setClip(this.langBoxX, this.langBoxY + selectedLanguage * this.langRowHeight, this.langBoxWidth, this.langRowHeight - 2);
      g.drawImage(this.hintImgSelfof, this.canvasWidth / 2, this.canvasHeight / 2, 3);
   }

   void releaseLanguageImages() {
      this.hintImgLang = null;
      this.hintImgSelfof = null;
   }

   public void openUrl(String url) {
      try {
         midlet.platformRequest(url);
      } catch (Exception e) {
      }
   }

   /**
    * Reads the packed resource in a fixed order: font metrics and image, then the header with
    * strings (replaced by the chosen language's strings), sprites, clips, sounds and object types.
    * Then come the bullets, a fresh profile, the saved record and images 9 and 3, ending in the
    * sound question prompt (state 9, prompt 63). Progress repaints run on the calling thread.
    */
   void loadAllResources() throws IOException {
      this.setLoadProgress(0);
      DataInputStream input = new DataInputStream(
         this.getClass().getResourceAsStream("/bin.all")
      );

      this.loadFontImages(input);
      this.setLoadProgress(10);
      this.readFontHeader(input);
      if (chosenResource != null && !chosenResource.equals(languageFiles[0])) {
         DataInputStream langIn = new DataInputStream(
            this.getClass().getResourceAsStream(chosenResource)
         );
         this.readFontHeader(langIn);
         langIn.close();
      }

      // Entry 39 labels the link menu item in the chosen language.
      this.strings[39] = RedFaction.linkLabels[selectedLanguage];

      this.setLoadProgress(20);
      this.switchState(1);
      this.repaintNow();
      this.setLoadProgress(30);
      this.readSpriteTable(input);
      this.setLoadProgress(40);
      this.loadAnimClips(input);
      this.setLoadProgress(50);
      this.loadSounds(input);
      this.setLoadProgress(60);
      this.readTypes(input);
      input.close();
      this.setLoadProgress(70);
      this.initBullets();
      this.resetAndSetup();
      this.clearScores();
      this.loadSaveRecord();
      this.setLoadProgress(80);
      nowMillis = System.currentTimeMillis();
      this.loadImage(9);
      this.setLoadProgress(90);
      this.loadImage(3);
      this.titleText = null;
      this.nextTitleId = 63;
      this.leftSoftId = 9;
      this.rightSoftId = 10;
      this.switchState(9);
      this.setLoadProgress(100);
   }

   void shutdown() {
      clearFlags();
   }

   void setInFocus(boolean focused) {
      if (!this.quitRequested) {
         // hideNotify passes true. The game thread then opens the pause menu in the game state.
         this.focusLost = focused;
      }
   }

   /**
    * Pauses play, stops sounds, and forgets held keys so nothing stays pressed after returning.
    */
   void onFocusLost() {
      this.setPauseFlag(true);
      this.setSoundsMuted(false);

      for (int i = 0; i < this.keyHeld.length; i++) {
         this.keyHeld[i] = false;
      }
   }

   /**
    * Resets the clock so the first frame after returning does not see a long elapsed time.
    */
   void onFocusGained() {
      this.setSoundsMuted(true);
      nowMillis = System.currentTimeMillis();
   }

   void startThread() {
      new Thread(this).start();
   }

   /**
    * Ends the run loop at its next check; run then calls notifyDestroyed.
    */
   void quitGame() {
      this.pauseFlag = false;
      this.quitRequested = true;
      this.shutdown();
   }

   /**
    * Game loop. A focus change runs its handler once. While unfocused, the loop sleeps in 200 ms
    * steps and keeps nowMillis current, so resuming sees no large gap. While focused, it yields
    * until frameDelay ms have passed, advances nowMillis by the real elapsed time, updates with
    * the fixed frameDelay as dt, handles queued keys, and repaints synchronously.
    */
   public void run() {
      while (!this.quitRequested) {
         if (this.focusLost != this.lastFocusLost) {
            if (this.focusLost) {
               this.onFocusLost();
            } else {
               this.onFocusGained();
            }

            this.lastFocusLost = this.focusLost;
         }

         if (this.focusLost) {
            try {
               Thread.sleep(200L);
            } catch (Exception e) {
            }

            nowMillis = System.currentTimeMillis();
         } else {
            int elapsed;
            do {
               Thread.yield();
            } while ((elapsed = (int)(System.currentTimeMillis() - nowMillis)) < this.frameDelay);

            nowMillis += (long)elapsed;
            this.handleUpdate(this.frameDelay);
            this.updateFps(elapsed);
            this.processKeyQueue();
            this.repaintNow();
         }
      }

      this.shutdown();
      midlet.notifyDestroyed();
   }

   protected void paint(Graphics g) {
      // Si on est à l'écran de sélection de langue
      if (this.languageScreen) {
         this.drawLanguagePicker(g);
      } else {
         // Sinon on dessine le jeu
         this.drawState(g);
      }
   }

   protected void hideNotify() {
      this.setInFocus(true);
   }

   protected void showNotify() {
      this.setInFocus(false);
   }

   protected void keyPressed(int keyCode) {
      // Les touches 0 et 3 sont ignorées si elles ne sont pas activées
      if (!RedFaction.allKeysEnabled && (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM3)) {
         return;
      }

      // Key code 16 sets the frame delay to 0 until it is released.
      if (keyCode == 16) {
         this.frameDelay = 0;
         return;
      }

      // On the language screen, up and down cycle through the five languages, and fire confirms,
      // loading everything on this event thread before the game thread starts.
      int action = this.mapKeyCode(keyCode);

      if (this.languageScreen) {
         // Gestion sélection langue
         switch (action) {
            case 0:
               selectedLanguage--;
               if (selectedLanguage < 0) {
                  selectedLanguage = 4;
               }
               break;
            case 2:
               selectedLanguage++;
               if (selectedLanguage > 4) {
                  selectedLanguage = 0;
               }
               break;
            case 4:
               // Choix validé
               chosenResource = languageFiles[selectedLanguage];
               this.languageScreen = false;
               this.releaseLanguageImages();
               try {
                  this.loadAllResources();
                  this.startThread();
               } catch (IOException e) {
                  e.printStackTrace();
               }
               break;
         }
         // Redessine l’écran
         this.repaint();
         this.serviceRepaints();
         return;
      }

      // Gestion normale du jeu
      if (-1 == action) {
         return;
      }

      // keyHeld is read on every update for movement and firing, while the queue feeds menu and
      // one-shot actions. Presses beyond eight queued ones are dropped.
      this.keyHeld[action] = true;
      synchronized (this.keyQueue) {
         if (this.keyQueueSize < this.keyQueue.length) {
            this.keyQueue[this.keyQueueSize++] = action;
         }
      }
   }

   /**
    * A release clears only the held state; presses already queued are still dispatched.
    */
   protected void keyReleased(int keyCode) {
      if (keyCode == 16) {
         this.frameDelay = 100;
         return;
      }

      int action = this.mapKeyCode(keyCode);

      if (-1 == action) {
         return;
      }

      this.keyHeld[action] = false;
   }

   /**
    * Reads the count once, so keys queued during dispatch wait for the next frame. Each key is
    * removed under the lock and dispatched outside it, so keyPressed is never blocked by a
    * handler, and a clearKeys call inside a handler ends the loop.
    */
   void processKeyQueue() {
      int count;
      synchronized (this.keyQueue) {
         count = this.keyQueueSize;
      }

      for (int i = 0; i < count; i++) {
         int key;
         synchronized (this.keyQueue) {
            if (0 == this.keyQueueSize) {
               break;
            }

            key = this.keyQueue[0];
            this.keyQueueSize--;
            System.arraycopy(this.keyQueue, 1, this.keyQueue, 0, this.keyQueueSize);
         }

         this.dispatchKey(key);
      }
   }

   void clearKeys() {
      for (int i = 0; i < this.keyHeld.length; i++) {
         this.keyHeld[i] = false;
      }

      synchronized (this.keyQueue) {
         this.keyQueueSize = 0;
      }
   }

   void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Reads record 1 and accepts it only if the version byte is 5. An unreadable store or corrupt
    * data falls back to a fresh profile and empty scores; a missing record or another version
    * keeps the defaults that loadAllResources set.
    */
   void loadSaveRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("redfaction", true);
         byte[] data = null;

         try {
            data = store.getRecord(1);
         } catch (Exception e) {
         }

         store.closeRecordStore();
         if (null != data) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            if (5 == input.readByte()) {
               this.readSaveState(input);
            }

            input.close();
         }
      } catch (RecordStoreException e) {
         this.resetAndSetup();
         this.clearScores();
      } catch (IOException e) {
         logLine(e.toString());
         this.resetAndSetup();
         this.clearScores();
      }
   }

   /**
    * Serializes version 5 and the profile, then deletes and recreates the store so the single
    * record is added as id 1, the id loadSaveRecord reads. Any failure shows the error screen.
    */
   void writeSaveRecord() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeByte(5);
         this.writeSaveState(output);
         byte[] data = bytes.toByteArray();

         try {
            RecordStore.deleteRecordStore("redfaction");
         } catch (Exception e) {
         }

         RecordStore store = RecordStore.openRecordStore("redfaction", true);
         try {
            store.addRecord(data, 0, data.length);
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         showError(e);
      }
   }
}
