/*
 * Runs the game on top of GameBaseCanvas. At startup it loads the languages, a resource index and
 * one packed data file. After that, updateFrame and postUpdate advance the current screen, a stack
 * of dialogs, a queue of delayed events and a trigger script loaded for each level, while
 * paintFrame draws the world in layers and then dialogs, messages and overlays. Screens are picked
 * by an id in currentScreen: ids with bit 0x10 are front-end screens such as menus and text pages,
 * and level screens lack it and show a loading page first. Most screen changes are only recorded
 * through setMenuIds and carried out later in postUpdate. Scripts, events and menu choices all
 * meet in handleGlobalEvent and handleMenuAction, and settings, progress and scores persist in
 * record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Calls not declared in this class, such as drawSprite, isKeyPressed, pushSoftKeys, playSound and
 * requestResource, resolve to GameBaseCanvas or its ancestors.
 */
public final class GameMidlet extends GameBaseCanvas
{
    /**
     * Set by initGame after the base initialisation. onResume pauses the game only once this is
     * non-null, and handleGlobalEvent reaches units through it.
     */
    public static GameMidlet instance;
    /**
     * Shared static scratch vectors of x, y and height. tmpPosition carries positions into
     * addUnitAt, advanceBullet and the visibility pass, tmpResult receives collision points and
     * camera output, and tmpSpawn holds positions copied from a source unit. A caller must read
     * its result before any other call writes the same array.
     */
    protected static int[] tmpPosition = new int[3];
    protected static int[] tmpResult = new int[3];
    protected static int[] tmpSpawn = new int[3];
    /**
     * World-space rectangles stored as {left, top, right, bottom} and filled by
     * updateUnitVisibility: viewRect lies around the view centre and zoneRect holds one trigger
     * zone. The two are compared with rectsIntersect.
     */
    protected static int[] viewRect = new int[4];
    protected static int[] zoneRect = new int[4];
    /**
     * Bit set read across the class. 0x200 marks an active cutscene, 0x1000 turns on camera
     * smoothing and 0x10000 stops updateScroll moving the camera. 0x20000 stops tickUnits, 0x100
     * fills layer 0 with bgColor, 0x80000 skips the normal update branch of updateFrame and
     * 0x100000 skips painting the world. reset clears every bit, and startLevel sets 0x1001.
     */
    protected int stateFlags;
    protected int bgColor;
    protected TileMap tileMap;
    /**
     * Camera target in world coordinates, with the current shake offset included. updateScroll
     * writes it and updateView projects it to place the view.
     */
    protected int targetX;
    protected int targetY;
    /**
     * View position at the last rebuild of visibleUnits in updateFrame. A new rebuild happens once
     * the view has moved more than 60 pixels from it on either axis.
     */
    protected int lastViewX;
    protected int lastViewY;
    /**
     * Random offset of the current shake. updateLevel regenerates it each frame while shakeTime is
     * positive and sets it to 0 otherwise. updateScroll removes the old offset before computing a
     * new target and then adds the current one back.
     */
    protected int shakeX;
    protected int shakeY;
    /**
     * Ten rows of three ints handed to smoothFollow as its working state while stateFlags bit
     * 0x1000 is set.
     */
    protected int[][] cameraSmoothing = new int[10][3];
    /**
     * Screen-space position of the view's top-left corner, set by updateView from the projected
     * camera target. beginWorldClip translates by it so that world sprites can be drawn at their
     * projected coordinates.
     */
    protected int viewX;
    protected int viewY;
    /**
     * Size of the area the view covers. reset and startLevel set it to the screen size.
     */
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Screen rectangle that the world layers are clipped to in beginWorldClip.
     */
    protected int clipX;
    protected int clipY;
    protected int clipWidth;
    protected int clipHeight;
    /**
     * Modes for queueSprite, set by paintLayer for one layer. With drawing on and sorting off,
     * sprites are drawn at once. Otherwise they go into spriteQueue, kept in order of their sort
     * key when depthSort is set, and are drawn after the whole layer is gathered.
     */
    static boolean drawEnabled;
    static boolean depthSort;
    /**
     * Flat list of 9-int sprite records built by queueSprite and drawn by paintLayer. It is
     * cleared at the start of each layer and when a screen is left.
     */
    static IntList spriteQueue = new IntList();
    public int userValue;
    public int userFlags;
    /**
     * Id of the screen now running, static and shared. Ids 16 to 24 carry bit 0x10 and are
     * front-end screens. A level screen comes from chapters as 41 plus a level type; 41, the only
     * level id the screen switches handle, has bit 0x20 set and 0x10 clear. The field reads 16
     * while setMenu is building the new screen.
     */
    protected static int currentScreen = 16;
    /**
     * Screen requested by setMenuIds, with its parameter array. postUpdate compares this pair with
     * the current one, the arrays by identity, and calls setMenu when they differ.
     */
    protected int nextScreen = 16;
    protected int[] screenParams = null;
    protected int[] nextScreenParams = null;
    /**
     * Set once forceGc has run. setMenu forces a collection before loading a level only while this
     * is false.
     */
    protected boolean gcDone = false;
    /**
     * Unit statistics indexed by type id, with 67 slots filled by readUnitStats. getUnitType
     * returns null for an id that is out of range or has no entry.
     */
    protected UnitStats[] unitTypes;
    /**
     * Next uid that addUnit hands out when the caller's uid is not kept. clearAllUnits restarts it
     * at 1000, which is above any path index (path indexes are byte counts), so loaded and spawned
     * uids stay in separate ranges.
     */
    protected int nextUid;
    /**
     * Every live unit. visibleUnits is the subset that gets ticked, painted, collided with and
     * scanned by zone triggers. addUnit puts a new unit in both lists, and updateFrame rebuilds
     * the subset when the view moves.
     */
    protected Vector units = new Vector();
    public Unit hero;
    protected Vector visibleUnits = new Vector();
    /**
     * Start of each unit's record inside the packed path bytes, indexed by path number.
     * loadUnitFromCacheWithMetadata rewinds unitStream and then skips to this offset.
     */
    protected short[] unitOffsets;
    DataInputStream unitStream;
    String[] strings;
    String[][] languages;
    /**
     * Index of the highlighted language, moved by handleLanguageKey. languageChosen releases the
     * wait loop in loadLanguages and lets paintFrame draw the game instead of the language list.
     */
    protected static int languageIndex;
    protected boolean languageChosen;
    /**
     * One row per dialog id 0 to 4: {flag bits, screen mode set on opening, screen mode set on
     * closing}; a mode of 0 leaves the mode unchanged. Flag bits as the code reads them: 1 opaque,
     * 2 non-blocking, 4 refuses to open over any open dialog, 8 painted in pass 4 rather than pass
     * 1, 0x10 lets screen changes through, 0x20 overlay. With these rows every dialog is blocking
     * and painted in pass 4, and only dialog 3 is an overlay.
     */
    private static final int[][] DIALOG_FLAGS = { {
            8, 0, 0 }
    , {
            8, 0, 0 }
    , {
            8, 0, 0 }
    , {
            40, 0, 0 }
    , {
            8, 1, 1 }
     };
    /**
     * Open dialogs, each an Object[] of {Integer id, Integer flags, data}; the top entry is the
     * one updated and checked for blocking. pendingDialogs holds {Integer id, Object[] data}
     * requests that could not open yet. updateDialogs retries them, oldest first.
     */
    private Stack dialogs = new Stack();
    private Stack pendingDialogs = new Stack();
    /**
     * Briefing tables from readBriefings. briefingIds maps a briefing index to its id, and
     * briefingStarts[i] to briefingStarts[i + 1] bounds that briefing's lines in lineSpeakers and
     * lineTexts. speakerPortraits and speakerNameIds are indexed by speaker id.
     */
    private byte[] briefingIds;
    private byte[] briefingStarts;
    private short[] speakerPortraits;
    private int[] speakerNameIds;
    private Vector lineSpeakers;
    private Vector lineTexts;
    /**
     * Index of the briefing on screen, or -1 for none. briefingLine is the absolute line number
     * shown, briefingText holds that line's wrapped text, and firstVisibleLine to lastVisibleLine
     * is the page drawn, with the end excluded.
     */
    private byte currentBriefing = -1;
    private byte briefingLine;
    /**
     * The stateFlags bits this briefing added, which endBriefing removes again.
     */
    private int briefingFlags;
    private Vector briefingText;
    private byte firstVisibleLine;
    private byte lastVisibleLine;
    /**
     * Height in pixels of the cutscene bars, animated between 0 and 27 by updateExitTimer.
     * barsOpening chooses whether they grow or shrink. cutsceneId is reported in event 9 once they
     * have closed.
     */
    int barHeight = 0;
    boolean barsOpening = true;
    int cutsceneId = -1;
    /**
     * True between startScript and stopScript. While it is false, the unit hooks, trigger checks
     * and visibility marking return at once.
     */
    protected boolean scriptActive;
    /**
     * The level script. triggers is a flat int list in which each trigger takes {type, state,
     * first action, end action} followed by type-specific data, and triggerOffsets holds each
     * trigger's start. actions holds {type, options...} records whose starts are in actionOffsets.
     * A trigger's actions are the actionOffsets entries from first up to end, end excluded. State
     * bit 1 means fired or disabled, bit 2 means the trigger's zone is away from the view, and a
     * trigger fires only with state 0.
     */
    private IntList triggerOffsets;
    private IntList triggers;
    private IntList actionOffsets;
    private IntList actions;
    /**
     * Uids of units added while the script runs. A unit's uid is removed only if its stats carry
     * flag 0x10. Type 3 triggers wait until all of their listed uids are present, and
     * spawnedChanged asks checkTriggers to test them again.
     */
    protected IntList spawnedUids;
    protected boolean spawnedChanged;
    /**
     * Trigger state bytes copied at a checkpoint, indexed by trigger, and written back by
     * restoreTriggerStates.
     */
    protected byte[] savedTriggerStates;
    /**
     * Bits that action 24 sets, clears or toggles. A type 6 trigger fires when all bits of its
     * mask are set here.
     */
    protected int scriptStateFlags;
    /**
     * Queue of strings shown one at a time for 1000 ms each. It is null between onPause and
     * onResume, and showMessageStyled drops messages while it is null.
     */
    protected Vector messages;
    protected int messageTimer;
    protected int messageStyle;
    /**
     * Pending events as 5-int records {delay, object, event, p1, p2}, processed by updateEvents.
     */
    IntList eventQueue = new IntList();
    /**
     * Only slots 2 to 4 are used. They hold the type, p1 and p2 of the last global event that fell
     * through handleGlobalEvent's switch, and type 2 triggers match against them.
     */
    int[] lastEvent = new int[5];
    /**
     * Five countdown timers set by global event 8. When one reaches 0 or below, global event 5 is
     * sent with the timer's index as p1.
     */
    int[] timers = new int[5];
    /**
     * Effect types read from the data file and a fixed pool of 16 running effects. A slot is free
     * while its owner is null.
     */
    static EffectType[] effectTypes;
    static Transform[] effects;
    /**
     * Each bulletTypes row holds 10 ints: [0] passed to computeDamage, [1] speed, [2] push scale,
     * [3] impact effect, [4] trail effect, [5] animation, [6] lifetime, [7] unit type spawned at
     * the hit point, [8] type mask skipped by collisions, [9] 0 when a hit ends the bullet.
     * bullets is a pool of 8 slots, each {x, y, z, vx, vy, owner uid, type (-1 when free), time
     * alive, trail effect id, image}.
     */
    protected int[][] bulletTypes;
    protected int[][] bullets;
    protected String playerName = "";
    /**
     * chapterScores has one row per chapter, {score, stat 2, stat 3, stat 4, stat 5}, copied from
     * levelStats when a better score is reached. highScores and highScoreNames are parallel lists
     * ordered best first, and insertHighScore keeps at most five entries.
     */
    int[][] chapterScores;
    int[] highScores;
    String[] highScoreNames;
    /**
     * Chapter tables from readChapters, one entry per chapter. chapters[i] is {screen id, i, map
     * id, level data index}. chapterResources lists the resources requested for the level, and
     * chapterTitles and chapterDescriptions hold the resolved strings.
     */
    protected static int[][] chapters;
    protected static int[][] chapterResources;
    protected static int[][] chapterExtraData;
    protected static String[] chapterTitles;
    protected static String[] chapterDescriptions;
    /**
     * One row of 9 ints per difficulty; getDifficultySetting reads the row chosen by difficulty.
     */
    protected int[][] difficultySettings;
    protected int[] chapterBaseResources;
    /**
     * plotProgress is the next story chapter and savedDifficulty the difficulty saved with it;
     * both are persisted. currentChapter is the chapter being played, and difficulty is the row
     * used in difficultySettings.
     */
    byte plotProgress;
    byte savedDifficulty;
    byte currentChapter;
    byte difficulty;
    /**
     * Each entry is both the string id of the item's label and the action code passed to
     * handleMenuAction. The constructor trims mainMenu, and updateMenuAvailability swaps ids
     * inside optionsMenu in place.
     */
    protected static int[] mainMenu = { 201, 200, 29, 34, 18, 27, 28, 202, 16 };
    protected static int[] difficultyMenu = { 43, 44 };
    protected static int[] playMenu = { 30, 31, 35 };
    protected static int[] deathMenu = { 33, 32, 19 };
    protected static int[] ingameMenu = { 17, 41, 32, 18, 27, 19, 16 };
    protected static int[] quitConfirmMenu = { 20, 37 };
    protected static int[] restartConfirmMenu = { 20, 39 };
    protected static int[] exitConfirmMenu = { 20, 38 };
    protected static int[] optionsMenu = { 21, 23, 25, 40 };
    /**
     * Menus are matched to their MENU_DEFAULTS row by array identity, not by content.
     * updateMenuAvailability edits optionsMenu in place, so identity is what keeps the match
     * working.
     */
    protected static final int[][] MENUS_WITH_DEFAULTS = { optionsMenu, playMenu, exitConfirmMenu, quitConfirmMenu,
            difficultyMenu };
    // initial cursor, left and right soft key for each menu above
    protected static final int[][] MENU_DEFAULTS = { {
            0, 14, 10 }
    , {
            0, -1, 10 }
    , {
            0, -1, -1 }
    , {
            0, -1, -1 }
    , {
            0, -1, 10 }
     };
    /**
     * menuStack holds the filtered arrays actually shown. menuSourceStack holds, at the same
     * depth, the static arrays they came from, and identity checks compare against these sources.
     */
    Stack menuStack = new Stack();
    Stack menuSourceStack = new Stack();
    int menuCursor = 0;
    int menuScroll = 0;
    /**
     * Menu action chosen by a key, or -1 for none. postUpdate runs it after the frame's update and
     * then clears it.
     */
    int pendingMenuAction = -1;
    public static String gameLink;
    /**
     * Set to 1 while a level is shown, which selects the HUD layout in drawHud; any other value
     * draws no HUD.
     */
    int hudMode = 0;
    /**
     * drawing uses this eight-entry transform: entries 0 to 3 feed projectX and projectY, and
     * entries 4 to 7 feed worldX and worldY. startLevel installs it as transform.
     */
    public static final int[] LEVEL_TRANSFORM =
            { 1048576, 0, 0, 1048576, 4096, 0, 0, 4096 };
    /**
     * shakeTime counts down in updateLevel while random offsets are applied, and shakeAmount
     * bounds those offsets.
     */
    protected int shakeTime;
    protected int shakeAmount;
    /**
     * Chapter whose resources startLevel requested, so endLevel releases the same set even if
     * currentChapter has changed since.
     */
    protected int loadedChapter;
    /**
     * Hero position, hp and shield pool recorded by saveCheckpoint and restored when a level
     * starts past a checkpoint.
     */
    protected int[] checkpointPos = new int[3];
    protected short checkpointHp;
    protected short checkpointShield;
    /**
     * Number of scripted sends of event 37 in the level, counted by countStatusFlags. The summary
     * shows levelStats[5] over this number.
     */
    protected byte secretCount;
    /**
     * Scratch list used by scheduleRespawn.
     */
    private Vector respawnCandidates = new Vector();
    /**
     * Stats of the current level: [0] elapsed milliseconds, [1] set to 1 by event 36, [5] counted
     * up by event 37, [6] the checkpoint reached. computeScore weighs [1] to [5]. checkpointStats
     * is the copy taken at the last checkpoint and restored on resume.
     */
    public int[] levelStats = new int[7];
    public int[] checkpointStats = new int[7];
    /**
     * Nesting count of beginLoading calls. While it is above 0, the loading page replaces the
     * screen and both dialogs and setMenu are refused. loadingProgress runs from 0 to 1000, only
     * ever rises, and sets the bar.
     */
    int loadingDepth;
    int loadingProgress;
    /**
     * True for the plain loading page with text and a bar, false for the chapter page with a title
     * and a scrolling description.
     */
    private boolean simpleLoading;
    /**
     * True while the in-game menu is up. pauseMenuItems is that menu, and showingPauseText marks
     * the instructions page opened from it.
     */
    boolean paused;
    protected int[] pauseMenuItems;
    boolean showingPauseText;
    /**
     * String ids of the summary rows; summaryText uses the same ids as keys to produce each row's
     * value.
     */
    private static final int[] SUMMARY_ITEMS =
            { 79, 80, 81, 83, 84, 86 };
    private int[] summaryItems;
    /**
     * Text page state shared by the text screen, the loading page, the pause text and chapter
     * info: the wrapped lines, the first visible line and the page height. callbackId is the
     * action for the confirm key, or -1 for none, and returnScreen is where back goes. When
     * autoScroll is set, the page scrolls continuously at scrollSpeed in fixed point, and
     * scrollPos wraps at scrollLength.
     */
    protected Vector textLines;
    protected int textScroll;
    protected int linesPerPage;
    protected int callbackId;
    protected int returnScreen;
    protected int textTitle;
    protected boolean autoScroll;
    protected int scrollSpeed;
    protected int scrollPos;
    protected int scrollLength;
    /**
     * Set by the exit callback together with exitRequested.
     */
    public static boolean exitViaCallback;
    /**
     * Name entry state. nameBuffer holds the committed characters and nameText a copy for drawing.
     * pendingChar is the multi-tap character not yet committed (the zero char means none) and is
     * tied to lastKey and lastKeyTime. maxNameLength caps the buffer.
     */
    protected StringBuffer nameBuffer;
    protected String nameText;
    protected int lastKey;
    protected long lastKeyTime;
    protected int maxNameLength;
    protected char pendingChar;
    private static final int[] TOTAL_ITEMS =
            { 80, 81, 83, 84 };
    /**
     * Chapter picked on the chapter select screen, or -1 while the story is played in order.
     * unlockedChapters is how many entries that screen lists, taken from maxChapterReached, the
     * highest chapter index started.
     */
    protected byte selectedChapter = -1;
    protected byte unlockedChapters;
    protected byte maxChapterReached = 0;
    // duration, background color, image, text id, text color
    private static final int[][] INTRO_SLIDES = { {
            2000, 0, 338, 136, 16777215 }
    , {
            2000, 0, 334, 136, 16777215 }
    , {
            2000, 0, 341, 136, 16777215 }
     };
    private static final int[][] EXIT_SLIDES = { {
            2000, 0, 337, 136, 16777215 } };
    /**
     * Which slide list runs (0 intro, 1 exit), the index of the slide shown, the milliseconds it
     * has been up, and the list itself.
     */
    private int slideShowType;
    private int slideIndex;
    private int slideTime;
    private int[][] slides;
    /**
     * String id and wrapped lines for dialog 4. confirmTextId must be set before the dialog opens.
     */
    int confirmTextId;
    Vector confirmLines;
    /**
     * Sort key for the next queued sprite; -1 means the sprite's y is used. queueSprite resets it
     * to -1 after each call, so a preset key lasts for one sprite only.
     */
    static int sortKey = -1;
    public static final int[] DEFAULT_TRANSFORM =
            { 1048576, 0, 0, 1048576, 4096, 0, 0, 4096 };
    /**
     * Transform in use. It is static so the projection helpers can be static, and it starts as
     * DEFAULT_TRANSFORM.
     */
    public static int[] transform = DEFAULT_TRANSFORM;

    /**
     * Trims mainMenu to the build flags. Item 202 goes when hasGameLink is off, demos lose 29, and
     * other builds lose 200 and 201. removeItem's result replaces the shared static array, and
     * handleLanguageKey repeats the same trimming when a language is confirmed.
     */
    GameMidlet(MIDlet dlet)
    {
        super(dlet);

        try
        {
            if (!RedFaction.hasGameLink)
            {
                mainMenu = RedFaction.removeItem(mainMenu, 202);
            }
            if (!RedFaction.isDemo)
            {
                mainMenu = RedFaction.removeItem(mainMenu, 200);
                mainMenu = RedFaction.removeItem(mainMenu, 201);
            }
            else
            {
                mainMenu = RedFaction.removeItem(mainMenu, 29);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Startup sequence. Languages load first because readChapters and readBriefings resolve string
     * ids through getString. The sections of bin.all must be read in the order they are stored.
     * loadMenuData needs chapters to be read. Defaults are reset before loadSettings so that saved
     * values override them. Progress runs from 0 to 1000, and finishLoading(false) pops the
     * loading level opened here.
     */
    final void initGame() throws IOException
    {
        super.initGame();
        instance = this;
        // Blocks until a language is picked, unless the build picks one itself.
        loadLanguages();

        beginLoading("", "", true);
        prepareResources(true, 0, 100);
        updateLoadingProgress(100);

        loadIndex(getClass().getResourceAsStream("/idx.all"));
        updateLoadingProgress(200);

        DataInputStream stream = new DataInputStream(getClass()
                .getResourceAsStream("/bin.all"));
        readBaseData(stream);
        updateLoadingProgress(350);

        readChapters(stream);
        updateLoadingProgress(400);

        readBriefings(stream);
        updateLoadingProgress(450);

        readUnitStats(stream);
        updateLoadingProgress(500);

        readEffectTypes(stream);
        updateLoadingProgress(550);

        readBulletData(stream);
        updateLoadingProgress(600);

        stream.close();

        Unit.loadStatics();

        loadMenuData();
        // Defaults come first, so a missing or unreadable save leaves a fresh game.
        resetChapterState();
        loadSettings();
        updateLoadingProgress(800);

        createMessageQueue();
        requestResource(10);
        requestResource(3);

        loadResources(true, 800, 1000);
        frameTime = currentTime();
        finishLoading(false);
    }

    /**
     * If the summary is showing, the finished chapter is counted in plotProgress before the save,
     * so progress made just before the pause is kept.
     */
    public final void onPause()
    {
        if ((getTopDialog() == 1) && (-1 == selectedChapter))
        {
            plotProgress = (byte) (currentChapter + 1);
        }
        saveSettings();
        clearMessageQueue();
        stopSounds(true);
        super.onPause();
    }

    /**
     * onPause drops the message queue, so it is recreated here. A level that was not already
     * paused is then switched into the pause menu through closeToMenu, which acts only on level
     * screens.
     */
    public final synchronized void onResume()
    {
        super.onResume();

        if (null == messages)
        {
            createMessageQueue();
        }

        if ((instance != null) && !paused)
        {
            closeToMenu();
        }
    }

    /**
     * Reads record 1 of the store. If the record is missing or its first byte is not the version
     * marker 15, nothing changes. Fields follow the order saveSettings writes: settings,
     * plotProgress, savedDifficulty, scores, maxChapterReached. Any exception, including one from
     * a short record, stops reading where it failed, so fields read before that point may already
     * have been replaced.
     */
    public final void loadSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("redfaction", true);
            byte[] mData = null;

            try
            {
                // getRecord throws for a store without record 1, as on a first run, and mData then
                // stays null.
                mData = store.getRecord(1);
            }
            catch (Exception ex)
            {
            }

            // The store is closed before parsing, so a parse failure cannot leave it open.
            store.closeRecordStore();

            if (null != mData)
            {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
                        mData));

                if (15 == stream.readByte())
                {
                    readSettings(stream);
                    plotProgress = stream.readByte();
                    savedDifficulty = stream.readByte();
                    readScores(stream);
                    maxChapterReached = stream.readByte();
                }

                stream.close();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Writes the layout loadSettings reads, behind the version byte 15, so any change to the field
     * order must be made in both methods. Exceptions are swallowed, so a failed save makes no
     * sound or message.
     */
    public final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream2 = new DataOutputStream(stream);

            stream2.writeByte(15);
            writeSettings(stream2);
            stream2.writeByte(plotProgress);
            stream2.writeByte(savedDifficulty);
            writeScores(stream2);
            stream2.writeByte(maxChapterReached);

            byte[] mRecord = stream.toByteArray();

            // Record 1, the id loadSettings reads, is overwritten in place, so a failed write keeps
            // the old save. MIDP record ids start at 1 in a new store.
            RecordStore mRecordStore = RecordStore.openRecordStore("redfaction",
                    true);

            try
            {
                if (0 == mRecordStore.getNumRecords())
                {
                    mRecordStore.addRecord(mRecord, 0, mRecord.length);
                }
                else
                {
                    mRecordStore.setRecord(1, mRecord, 0, mRecord.length);
                }
            }
            finally
            {
                mRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Creates the map lazily. endLevel releases it and sets the field back to null.
     */
    public final void ensureTileMap()
    {
        if (null == tileMap)
        {
            tileMap = new TileMap();
        }
    }

    /**
     * Reads a count and then that many unit stats records. Each record is stored under its own
     * typeId, so file order does not matter and a later record with the same id replaces an
     * earlier one. Records with id -1 or 67 are read but not stored. Shared unit data follows the
     * records.
     */
    public final void readUnitStats(DataInputStream stream) throws IOException
    {
        unitTypes = new UnitStats[67];

        short count = stream.readShort();
        for (int num = 0; num < count; ++num)
        {
            UnitStats st = new UnitStats();
            st.init(stream);
            if (-1 != st.typeId && 67 != st.typeId)
            {
                unitTypes[st.typeId] = st;
            }
        }

        UnitStats.readShared(stream);
    }

    public final UnitStats getUnitType(int typeID)
    {
        // The range check makes ids outside the table, including -1, give null instead of
        // throwing.
        if (typeID >= 0 && typeID < unitTypes.length)
        {
            return unitTypes[typeID];
        }
        return null;
    }

    /**
     * Used when a screen is entered: uids restart at 1000, but hero is left as it was.
     * resetUnitsAndSelection, used when a screen is left, also clears hero.
     */
    protected final void clearAllUnits()
    {
        units.removeAllElements();
        nextUid = 1000;
        visibleUnits.removeAllElements();
    }

    protected final void resetUnitsAndSelection()
    {
        units.removeAllElements();
        visibleUnits.removeAllElements();
        hero = null;
    }

    /**
     * Linear scan in insertion order. Returns the first unit with this uid, or null.
     */
    public final Unit findUnitById(int id)
    {
        for (int i = 0; i < units.size(); ++i)
        {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.uid == id)
            {
                return unit;
            }
        }

        return null;
    }

    /**
     * First unit of the type in insertion order, or null.
     */
    public final Unit findUnitByType(int typeID)
    {
        for (int i = 0; i < units.size(); ++i)
        {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.stats.typeId == typeID)
            {
                return unit;
            }
        }

        return null;
    }

    public final Vector getVisibleUnits()
    {
        return visibleUnits;
    }

    /**
     * Returns null for an unknown type. When appearEffect is false, the uid argument is ignored
     * and a fresh uid comes from nextUid. When it is true, the caller's uid is kept; loadUnit uses
     * this to give path units their path index. The new unit joins both lists at once and is
     * reported to the script. If its stats mark it as the hero, it becomes hero and the shield
     * pool is set to 0.
     */
    public final Unit addUnit(int unitTypeId, boolean appearEffect, int uid)
    {
        UnitStats ut = getUnitType(unitTypeId);

        if (ut == null)
        {
            return null;
        }

        if (!appearEffect)
        {
            uid = nextUid++;
        }

        Unit unit = new Unit(ut, uid);

        units.addElement(unit);
        visibleUnits.addElement(unit);

        onUnitAdded(unit);

        if (unit.stats.isHero())
        {
            hero = unit;
            Unit.shieldPool = 0;
        }
        return unit;
    }

    /**
     * A null position creates nothing. snapPosition runs after addUnit, so onUnitAdded sees the
     * unit before it is placed.
     */
    public final Unit addUnitAt(int unitTypeId, boolean appearEffect,
            int transition, int[] pos)
    {
        if (null == pos)
        {
            return null;
        }

        Unit unit = addUnit(unitTypeId, appearEffect, transition);

        if (unit != null)
        {
            unit.snapPosition(pos);
        }
        return unit;
    }

    /**
     * Copies the source's position (fillPosition mode 0) into tmpSpawn and spawns the new unit
     * there.
     */
    public final Unit addUnitFrom(int unitTypeId, boolean appearEffect,
            int transition, Unit source)
    {
        source.fillPosition(tmpSpawn, 0);
        return addUnitAt(unitTypeId, appearEffect, transition, tmpSpawn);
    }

    /**
     * Packs the coordinates into the shared tmpPosition before delegating to addUnitAt.
     */
    public final Unit addUnitXY(int unitTypeId, boolean appearEffect,
            int transition, int x, int y, int height)
    {
        tmpPosition[0] = x;
        tmpPosition[1] = y;
        tmpPosition[2] = height;
        return addUnitAt(unitTypeId, appearEffect, transition, tmpPosition);
    }

    /**
     * Schedules the new unit's removal. The queued record is global event 0 with the unit's uid as
     * p1, delayed by what getStateParam returns for the unit's current state; handleGlobalEvent
     * answers event 0 by removing that unit.
     */
    public final Unit addUnitWithPos(int unitTypeId, boolean appearEffect,
            int transition, int[] pos)
    {
        Unit unit = addUnitAt(unitTypeId, appearEffect, transition, pos);

        if (null != unit)
        {
            queueEvent(unit.getStateParam(unit.getState()), -1, 0, unit.uid, 0);
        }

        return unit;
    }

    /**
     * Null is ignored. Removing the hero first calls setMenuOpen(false), which opens the death
     * menu dialog. tallyStats runs before the unit leaves the lists, and afterwards the script is
     * told so that type 3 triggers can be tested again.
     */
    public final void removeUnit(Unit unit)
    {
        if (null == unit)
        {
            return;
        }
        if (unit == hero)
        {
            setMenuOpen(false);
        }

        unit.tallyStats();
        units.removeElement(unit);
        visibleUnits.removeElement(unit);
        onUnitRemoved(unit);
    }

    /**
     * Reads up to 255 variable-length unit records, each preceded by an unsigned byte length. They
     * are packed back to back in one array whose starts go into unitOffsets; for example, lengths
     * 3 and 5 give offsets 0 and 3 and 8 bytes in all. A trailing short is read and discarded. The
     * packed bytes are wrapped in unitStream so that loadUnit can rewind and seek to any record.
     */
    public final void readPathData(DataInputStream stream) throws IOException
    {
        int unitPaths = stream.readUnsignedByte();
        unitOffsets = new short[unitPaths];
        byte[][] pathData = new byte[unitPaths][];
        short totalSize = 0;
        for (int i = 0; i < unitPaths; ++i)
        {
            int size = stream.readUnsignedByte();
            unitOffsets[i] = totalSize;
            pathData[i] = new byte[size];
            stream.readFully(pathData[i]);
            totalSize += size;
        }
        byte[] packedPaths = new byte[totalSize];
        for (int i = 0; i < unitPaths; ++i)
        {
            System.arraycopy(pathData[i], 0, packedPaths, unitOffsets[i],
                    pathData[i].length);
        }
        stream.readShort();
        System.gc();
        unitStream = new DataInputStream(new ByteArrayInputStream(packedPaths));
        System.gc();
    }

    /**
     * Drops the offsets and closes the stream; errors are logged, not thrown.
     */
    public final void closeUnitStream()
    {
        unitOffsets = null;
        try
        {
            unitStream.close();
        }
        catch (Exception ex)
        {
            Console.logException(ex);
        }
    }

    /**
     * Spawns the unit described by path record type, and the record index becomes the unit's uid.
     */
    public final Unit loadUnit(int type)
    {
        return loadUnitFromCacheWithMetadata(type, type);
    }

    /**
     * Rewinds the packed stream (a ByteArrayInputStream resets to its mark, position 0 unless
     * marked) and skips to the record. The record layout is: unsigned type, map x and y as shorts
     * converted to world coordinates, a heading byte, a mode byte, flag bits OR-ed into the unit,
     * an ignored int, then optional blocks chosen by the type's stats flags. Returns null if the
     * type is unknown or the spawn fails; if reading throws, the exception is logged and whatever
     * unit was already spawned is returned.
     */
    private final Unit loadUnitFromCacheWithMetadata(int requestId, int uid)
    {
        int id = uid;
        Unit unit = null;
        try
        {
            DataInputStream dis = unitStream;
            dis.reset();
            dis.skip(unitOffsets[id]);

            int unitType = dis.readUnsignedByte();
            UnitStats stats = getUnitType(unitType);

            if (null != stats)
            {
                short x = dis.readShort();
                short y = dis.readShort();
                int unitX = worldX(x, y);
                int unitY = worldY(x, y);
                int unitZ = 0;
                int unitAngle = dis.readUnsignedByte() * 51472;
                byte unitMode = dis.readByte();
                int flags = dis.readInt();
                dis.readInt();

                if ((unit = addUnitXY(unitType, true, uid, unitX, unitY, 0)) != null)
                {
                    unit.setHeading(unitAngle);

                    if (0 != (unit.aiFlags & 1))
                    {
                        unit.advanceAnimation(0);
                    }

                    // The mode byte also serves as the unit's camera weight in updateScroll.
                    unit.mode = unitMode;
                    unit.flags |= flags;

                    // Stats flag 2 adds a presence byte. When that byte is non-zero, an int is
                    // skipped and pendingId is read. The byte exists only for types with the flag,
                    // so it must not be read for other types.
                    if ((stats.flags & 2) != 0 && dis.readByte() != 0)
                    {
                        dis.readInt();
                        unit.pendingId = dis.readByte();
                    }
                    // Stats flag 4 adds a count of chunks, each a type byte followed by its data:
                    // chunk 0 holds waypoints and chunk 1 extra data.
                    if ((stats.flags & 4) != 0)
                    {
                        byte dataChunks = dis.readByte();

                        for (int i = 0; i < dataChunks; ++i)
                        {
                            byte chunkType = dis.readByte();

                            if (0 == chunkType)
                            {
                                unit.readWaypoints(dis);
                            }
                            else if (1 == chunkType)
                            {
                                unit.readExtraData(dis);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Console.logException(ex);
        }
        return unit;
    }

    /**
     * Walks backwards so that removing an element does not skip the one after it.
     */
    public final void removeUnitsById(int unitId)
    {
        int count = units.size();
        for (int i = count - 1; i >= 0; --i)
        {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.uid == unitId)
            {
                removeUnit(unit);
            }
        }
    }

    /**
     * Reads every language table so their names can be listed; each table is preceded by an int
     * that is skipped, and entry [1] of a table is its name in the list. It then blocks the
     * loading thread, repainting every 100 ms, until handleLanguageKey sets languageChosen. Builds
     * with operatorBuild skip the choice and use language 0. Finally only the chosen table is
     * loaded again, so the rest can be freed.
     */
    public final void loadLanguages() throws IOException
    {
        DataInputStream stream = new DataInputStream(getClass()
                .getResourceAsStream("/Languages.bin"));

        languages = new String[stream.readShort()][];
        for (int i = 0; i < languages.length; ++i)
        {
            stream.readInt();
            languages[i] = readStringArray(stream);
        }

        stream.close();

        if (RedFaction.operatorBuild)
        {
            languageChosen = true;
            languageIndex = 0;
        }

        while (!languageChosen)
        {
            repaintNow();

            try
            {
                Thread.sleep(100L);
            }
            catch (Exception ex)
            {
            }
        }

        loadSelectedLanguage();
    }

    /**
     * Frees the full tables first, then reads the file again. Only the table at languageIndex is
     * kept; the others are skipped string by string, a short count followed by that many UTF
     * strings.
     */
    public final void loadSelectedLanguage() throws IOException
    {
        languages = (String[][]) null;
        System.gc();
        DataInputStream stream = new DataInputStream(getClass()
                .getResourceAsStream("/Languages.bin"));

        short count = stream.readShort();
        for (int i = 0; i < count; ++i)
        {
            stream.readInt();
            if (i == languageIndex)
            {
                strings = readStringArray(stream);
            }
            else
            {
                short stringCount = stream.readShort();
                for (int j = 0; j < stringCount; ++j)
                {
                    stream.readUTF();
                }
            }
        }

        stream.close();
    }

    /**
     * Actions 1 and 6 move through the list with wrap-around; with 3 languages, index 0 moves up
     * to (0 - 1 + 3) % 3 = 2. Action 8 stores the index in the shared language field, releases
     * loadLanguages and trims mainMenu the same way the constructor does.
     */
    public final void handleLanguageKey(int keyCode)
    {
        if (null == languages)
        {
            return;
        }

        switch (getGameAction(keyCode))
        {
            case 1:
                languageIndex = (languageIndex - 1 + languages.length) % languages.length;
                return;

            case 6:
                languageIndex = (languageIndex + 1) % languages.length;
                break;

            case 8:
                RedFaction.language = languageIndex;
                languageChosen = true;

                try
                {
                    if (!RedFaction.hasGameLink)
                    {
                        mainMenu = RedFaction.removeItem(mainMenu, 202);
                    }
                    if (!RedFaction.isDemo)
                    {
                        mainMenu = RedFaction.removeItem(mainMenu, 200);
                        mainMenu = RedFaction.removeItem(mainMenu, 201);
                    }
                    else
                    {
                        mainMenu = RedFaction.removeItem(mainMenu, 29);
                    }
                    return;
                }
                catch (Exception ex)
                {
                    return;
                }

            default:
                break;
        }
    }

    /**
     * Draws the list centred vertically, each row the font height plus 4 pixels tall. The chosen
     * row gets an 80 pixel wide bar and inverted text colour. Nothing is drawn until the tables
     * have been read.
     */
    public final void drawLanguageMenu(Graphics g)
    {
        if (null == languages)
        {
            return;
        }
        if (null == languages[0])
        {
            return;
        }

        int left = g.getClipX();
        int top = g.getClipY();
        int screenW = g.getClipWidth();
        int screenH = g.getClipHeight();

        g.setColor(0);
        g.fillRect(left, top, screenW, screenH);

        int lnh = getFontHeight(0) + 4;
        int listTop = screenH / 2 - languages.length * lnh / 2;

        for (int i = 0; i < languages.length; ++i)
        {
            if (i == languageIndex)
            {
                g.setColor(16777215);
                g.fillRect(left + (screenW - 80) / 2, top + listTop + i * lnh, 80,
                        lnh);
            }

            drawString(g, languages[i][1], 0, left + screenW / 2, top + listTop + i * lnh + lnh / 2,
                    3, i == languageIndex ? 0 : 16777215);
        }
    }

    /**
     * Ids 200 to 207 come from the fixed per-language arrays text200 to text207, indexed by the
     * confirmed language, not from the loaded table. Other ids index strings. An id outside the
     * table is logged and gives null.
     */
    public final String getString(int stringId)
    {
        if (stringId == 200)
        {
            return RedFaction.text200[RedFaction.language];
        }
        if (stringId == 201)
        {
            return RedFaction.text201[RedFaction.language];
        }
        if (stringId == 202)
        {
            return RedFaction.text202[RedFaction.language];
        }
        if (stringId == 203)
        {
            return RedFaction.text203[RedFaction.language];
        }
        if (stringId == 204)
        {
            return RedFaction.text204[RedFaction.language];
        }
        if (stringId == 205)
        {
            return RedFaction.text205[RedFaction.language];
        }
        if (stringId == 206)
        {
            return RedFaction.text206[RedFaction.language];
        }
        if (stringId == 207)
        {
            return RedFaction.text207[RedFaction.language];
        }
        if (stringId >= 0 && stringId < strings.length)
        {
            return strings[stringId];
        }
        Console.log("!!! Invalid string ID - " + stringId);
        return null;
    }

    protected final void forceGc()
    {
        System.gc();
        gcDone = true;
    }

    /**
     * Parameters are compared by reference, so requesting the same screen with a new array counts
     * as a change.
     */
    protected final boolean isMenuChanged()
    {
        if ((nextScreen == currentScreen) && (screenParams == nextScreenParams))
        {
            return false;
        }
        return true;
    }

    /**
     * Switches screens immediately, and is refused while loading. The old screen's exit hook runs
     * and currentScreen reads 16 during the switch. For a level screen (bit 0x10 clear), a loading
     * page titled from chapter desc[0] is begun, and the first time a collection is forced. reset
     * clears per-screen state before the enter hook runs. finishLoading(true) leaves the level's
     * loading page up until a key dismisses it in updateLoadingScreen.
     */
    protected final void setMenu(int state, int[] desc)
    {
        if (loadingDepth > 0)
        {
            return;
        }

        exitMenu();
        currentScreen = 16;

        if (0 == (state & 0x10))
        {
            beginLoading(chapterTitles[desc[0]], chapterDescriptions[desc[0]], false);

            if (!gcDone)
            {
                forceGc();
            }
        }

        reset();
        nextScreen = state;
        screenParams = desc;
        nextScreenParams = desc;

        enterMenu(state);
        currentScreen = state;

        if (0 == (state & 0x10))
        {
            finishLoading(true);
        }

        Console.logMemory();
    }

    /**
     * Only records the request. postUpdate applies it once the top dialog allows screen changes.
     */
    public final void setMenuIds(int state, int[] ids)
    {
        nextScreen = state;
        nextScreenParams = ids;
    }

    /**
     * Order matters here. clearPendingAction queues an event that clearEvents then discards, and
     * clearDialogs runs each dialog's close step, whose queued events are discarded the same way.
     * Every pushed soft key set is popped until none remain.
     */
    public final void reset()
    {
        super.reset();

        clearPendingAction();

        stateFlags = 0;
        clipX = 0;
        clipY = 0;
        targetX = 0;
        targetY = 0;
        lastViewX = -1;
        lastViewY = -1;
        shakeX = 0;
        shakeY = 0;
        viewWidth = clipWidth = screenWidth;
        viewHeight = clipHeight = screenHeight;

        clearDialogs();
        clearMessages();
        clearEvents();
        resetEffects();
        resetBullets();

        while (null != popSoftKeys())
        {
        }

        keyHoldTime = 0L;
        keyHoldCount = 0;
        paused = false;
    }

    /**
     * Clears units first, then runs the enter hook for the screen. An id without a case, such as
     * 16, only clears units.
     */
    protected final void enterMenu(int menuId)
    {
        clearAllUnits();
        switch (menuId)
        {
            case 17:
                onMainMenu();
                return;

            case 18:
                enterTextScreen();
                return;

            case 19:
                enterNameEntry();
                return;

            case 20:
                enterHighScores();
                return;

            case 21:
                enterChapterSelect();
                return;

            case 22:
                enterSlideShow();
                return;

            case 23:
                enterSoundPrompt();
                break;

            case 24:
                enterTotals();
                return;

            case 41:
                startLevel();
                return;

            default:
                break;
        }
    }

    /**
     * Runs the leave hook of the current screen, then empties the sprite queue and unit lists and
     * drops hero.
     */
    protected final void exitMenu()
    {
        switch (currentScreen)
        {
            case 17:
                onMainMenuExit();
                break;

            case 18:
                exitTextScreen();
                break;

            case 19:
                exitNameEntry();
                break;

            case 20:
                exitHighScores();
                break;

            case 21:
                exitChapterSelect();
                break;

            case 22:
                exitSlideShow();
                break;

            case 23:
                exitSoundPrompt();
                break;

            case 24:
                exitTotals();
                break;

            case 41:
                endLevel();
                break;

            default:
                break;
        }

        spriteQueue.clear();
        resetUnitsAndSelection();
    }

    /**
     * Does nothing while a screen change is pending, and runs the loading page while loading.
     */
    protected final void updateMenu(int dt)
    {
        if (isMenuChanged())
        {
            return;
        }
        if (loadingDepth > 0)
        {
            updateLoadingScreen();
            return;
        }
        // On level screens the play time in levelStats[0] grows by dt each frame; formatTime later
        // shows it as minutes and seconds.
        if ((currentScreen & 0x10) == 0)
        {
            levelStats[0] += dt;
        }
        switch (currentScreen)
        {
            case 18:
                updateBriefingMenu(dt);
                break;

            case 19:
                updateNameEntry();
                break;

            case 20:
                updateHighScores();
                break;

            case 21:
                updateChapterSelect();
                break;

            case 22:
                updateSlideShow(dt);
                break;

            case 23:
                updateSoundPrompt(dt);
                break;

            case 24:
                updateTotals();
                break;

            case 41:
                updateLevel(dt);
                break;

            default:
                break;
        }

        playMusicIfNeeded();
    }

    /**
     * Keeps music id 0 running on front-end screens. playSound(0) is called only once the track
     * has stopped, so it is not restarted every frame.
     */
    protected final void playMusicIfNeeded()
    {
        if (!isGameplayMenu())
        {
            return;
        }
        if (!isSoundPlaying(0))
        {
            playSound(0);
        }
    }

    /**
     * True on front-end screens other than the slide show (22) and the sound prompt (23), and only
     * when not loading.
     */
    protected final boolean isGameplayMenu()
    {
        if ((currentScreen & 0x10) != 0 && currentScreen != 22 && currentScreen != 23 && loadingDepth == 0)
        {
            return true;
        }
        return false;
    }

    protected final boolean isRunning()
    {
        if (!paused)
        {
            return true;
        }
        return false;
    }

    protected final void drawMenu(Graphics g)
    {
        // While loading, the loading page is drawn instead of any screen.
        if (loadingDepth > 0)
        {
            drawLoadingScreen(g);
            return;
        }
        switch (currentScreen)
        {
            case 17:
                drawMainMenu(g);
                return;

            case 18:
                drawBriefingText(g);
                return;

            case 19:
                drawNameEntry(g);
                return;

            case 20:
                drawHighScores(g);
                return;

            case 21:
                drawChapterSelect(g);
                return;

            case 22:
                drawSlideShow(g);
                return;

            case 23:
                drawSoundPrompt(g);
                break;

            case 24:
                drawTotals(g);
                return;

            case 41:
                drawLevel(g);
                return;

            default:
                break;
        }
    }

    /**
     * The top bar is always drawn. The bottom bar is drawn unless the top dialog is the briefing
     * (id 0). With no dialog, getTopDialog returns -1, so both bars show.
     */
    protected final void drawBars(Graphics g, int barSize)
    {
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(),
                barSize);

        if (0 != getTopDialog())
        {
            g.fillRect(g.getClipX(), g.getClipY() + g.getClipHeight()
                    - barSize, g.getClipWidth(), barSize);
        }
    }

    /**
     * Called when the level loading page is dismissed. Level screens (bit 0x20) get soft key 12,
     * which updateFrame treats as the pause key.
     */
    protected final void leaveScreen()
    {
        if (0 != (0x20 & currentScreen))
        {
            pushSoftKeys(12, -1);
        }
        System.gc();
        Console.logMemory();
    }

    /**
     * On level screens this pops the pause soft key first, and it ends any cutscene. true opens
     * the summary dialog (1) and false the death menu (2). Both go through openDialog, so either
     * may wait in the queue.
     */
    protected final void setMenuOpen(boolean open)
    {
        if (0 != (0x20 & currentScreen))
        {
            popSoftKeys();
        }
        if (isCutsceneActive())
        {
            clearPendingAction();
        }
        if (open)
        {
            openDialog(1, null);
            return;
        }
        openDialog(2, null);
    }

    /**
     * Queued requests are retried by updateDialogs, at most one opening per frame, oldest first.
     */
    public final void pushDialog(int dialogId, Object[] data)
    {
        pendingDialogs.push(new Object[] {
                new Integer(dialogId), data });
    }

    /**
     * Queues the request if canOpenDialog refuses. Otherwise the dialog's open step runs; a
     * briefing that fails to start (unknown id, already running, or no line to show) is dropped
     * instead of queued. The dialog is then pushed with its flag bits, its opening screen mode is
     * applied if non-zero, and keys are cleared so the press that opened it is not read by it
     * again.
     */
    public final void openDialog(int dialogId, Object[] data)
    {
        if (!canOpenDialog(dialogId))
        {
            pushDialog(dialogId, data);
            return;
        }
        Object[] info = new Object[3];
        Object dialogData = null;
        int flags = DIALOG_FLAGS[dialogId][0];
        switch (dialogId)
        {
            case 0:
                if (!startBriefing(data))
                {
                    return;
                }
                break;

            case 1:
                showSummary();
                break;

            case 2:
                openDeathMenu();
                break;

            case 3:
                openChapterInfo();
                break;

            case 4:
                openConfirm();
                break;

            default:
                Console.log("Dialogs_Create: Invalid Dialog ID " + dialogId);
                return;
        }
        info[0] = new Integer(dialogId);
        info[1] = new Integer(flags);
        info[2] = null;
        dialogs.push(info);

        if (0 != DIALOG_FLAGS[dialogId][1])
        {
            screenMode = DIALOG_FLAGS[dialogId][1];
        }
        clearKeys();
    }

    /**
     * Returns -1 when no dialog is open.
     */
    public final int getTopDialog()
    {
        if (dialogs.empty())
        {
            return -1;
        }
        return ((Integer) ((Object[]) dialogs.peek())[0]).intValue();
    }

    /**
     * True if any open dialog, not only the top one, has bit 1; paintFrame then skips the world
     * and the screen.
     */
    public final boolean hasOpaqueDialog()
    {
        for (int i = 0; i < dialogs.size(); ++i)
        {
            if (0 != (((Integer) ((Object[]) dialogs.elementAt(i))[1]).intValue() & 1))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking means the top dialog lacks bit 2. With the current table every dialog is blocking.
     */
    public final boolean isDialogBlocking()
    {
        if (!dialogs.empty() && (((Integer) ((Object[]) dialogs.peek())[1]).intValue() & 2) == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * The top dialog is blocking and has bit 0x20; with the current table that is dialog 3 only.
     */
    public final boolean isDialogOverlay()
    {
        if (isDialogBlocking() && (((Integer) ((Object[]) dialogs.peek())[1]).intValue() & 0x20) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * False only while a blocking top dialog lacks bit 0x10. No row of the table has that bit, so
     * any open dialog holds back postUpdate's screen change.
     */
    public final boolean allowsScreenChange()
    {
        if (isDialogBlocking() && (((Integer) ((Object[]) dialogs.peek())[1]).intValue() & 0x10) == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Refused while loading, when the same id is already open, or when the new dialog has bit 4
     * and any dialog is open; in that last case the second half of the test is true because the
     * new flags are non-zero. No row in the current table sets bit 4.
     */
    private final boolean canOpenDialog(int dialogId)
    {
        if (loadingDepth > 0)
        {
            return false;
        }
        for (int i = 0; i < dialogs.size(); ++i)
        {
            int flags = ((Integer) ((Object[]) dialogs.elementAt(i))[1]).intValue();

            if (dialogId == ((Integer) ((Object[]) dialogs.elementAt(i))[0]).intValue())
            {
                return false;
            }
            if ((0 != (4 & DIALOG_FLAGS[dialogId][0])) && ((0 == (flags & 2))
                    || (0 != DIALOG_FLAGS[dialogId][0])))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Updates only the top dialog, and only when its overlay status matches the pause state: while
     * paused only an overlay such as chapter info updates, otherwise only non-overlay dialogs do.
     * Then the oldest queued request is tried, and it stays queued while refused. The early return
     * also holds back queued requests during a pause with no overlay open.
     */
    public final void updateDialogs(int dt)
    {
        if (paused != isDialogOverlay())
        {
            return;
        }

        switch (getTopDialog())
        {
            case 0:
                updateBriefing(dt);
                break;

            case 1:
                handleBriefingInput();
                break;

            case 3:
                updateChapterInfo(dt);
                break;

            case 4:
                updateConfirm();
                break;

            default:
                break;
        }

        if (pendingDialogs.empty())
        {
            return;
        }

        Object[] pending = (Object[]) pendingDialogs.elementAt(0);
        int dialogId = ((Integer) pending[0]).intValue();

        if (canOpenDialog(dialogId))
        {
            openDialog(dialogId, (Object[]) pending[1]);
            pendingDialogs.removeElementAt(0);
        }
    }

    private final void paintDialog(Graphics g, int dialogId, Object data)
    {
        switch (dialogId)
        {
            case 0:
                drawBriefing(g);
                return;

            case 1:
                drawSummary(g);
                return;

            case 2:
                drawDeathMenu(g);
                return;

            case 3:
                drawChapterInfo(g);
                return;

            case 4:
                drawConfirm(g);
                break;

            default:
                break;
        }
    }

    /**
     * Pass 1 takes dialogs without bit 8 and pass 4 those with it; any other pass value matches
     * nothing.
     */
    public final boolean isDialogInPass(int dialogFlags, int passFlag)
    {
        switch (passFlag)
        {
            case 1:
                if (0 == (dialogFlags & 8))
                {
                    return true;
                }
                return false;

            case 4:
                if (0 != (dialogFlags & 8))
                {
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Paints bottom to top so that upper dialogs cover lower ones. The backward search stops at
     * index 1, so when no opaque dialog of the pass is found, painting starts from the bottom
     * dialog.
     */
    public final void paintDialogs(Graphics g, int passFlag)
    {
        int count = dialogs.size();

        if (0 == count)
        {
            return;
        }

        int start = 0;
        int end = 0;
        int i;

        // start from the topmost opaque dialog of this pass
        for (i = count - 1; i > 0; i--)
        {
            int dialogFlags = ((Integer) ((Object[]) dialogs.elementAt(i))[1]).intValue();

            if (isDialogInPass(dialogFlags, passFlag) && (0 != (dialogFlags & 1)))
            {
                break;
            }
        }

        for (; i < count; i++)
        {
            Object[] dialog = (Object[]) dialogs.elementAt(i);

            if (isDialogInPass(((Integer) dialog[1]).intValue(), passFlag))
            {
                paintDialog(g, ((Integer) dialog[0]).intValue(), dialog[2]);
            }
        }
    }

    /**
     * Pops the top dialog and runs its close step; does nothing when no dialog is open.
     */
    public final void closeTopDialog()
    {
        runDialogCloseAction(dialogs.empty() ? null
                : ((Object[]) dialogs.pop()));
    }

    /**
     * Applies the closing screen mode from column 2 of DIALOG_FLAGS if non-zero, then runs the
     * dialog's close step. The caller is responsible for removing the entry from the stack.
     */
    public final void runDialogCloseAction(Object[] dlg)
    {
        if (null == dlg)
        {
            return;
        }

        int id = ((Integer) dlg[0]).intValue();
        ((Integer) dlg[1]).intValue();
        if (0 != DIALOG_FLAGS[id][2])
        {
            screenMode = DIALOG_FLAGS[id][2];
        }
        switch (id)
        {
            case 0:
                endBriefing();
                return;

            case 1:
                closeSummary();
                return;

            case 2:
                closeDeathMenu();
                return;

            case 3:
                closeChapterInfo();
                break;

            case 4:
                closeConfirm();
                return;

            default:
                break;
        }
    }

    /**
     * Closes the uppermost dialog with this id wherever it sits in the stack, running its close
     * step before removing it.
     */
    public final void closeDialog(int id)
    {
        for (int i = dialogs.size() - 1; i >= 0; --i)
        {
            Object[] dlg = (Object[]) dialogs.elementAt(i);
            if (id == ((Integer) dlg[0]).intValue())
            {
                runDialogCloseAction(dlg);
                dialogs.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Queued requests are dropped without running. Open dialogs are closed from the top down so
     * that each close step runs.
     */
    protected final void clearDialogs()
    {
        pendingDialogs.removeAllElements();
        while (!dialogs.empty())
        {
            closeTopDialog();
        }
    }

    public final void readBriefings(DataInputStream stream) throws IOException
    {
        byte speakerCount = (byte) stream.readShort();
        speakerPortraits = new short[speakerCount];
        speakerNameIds = new int[speakerCount];
        int index = 0;

        for (byte i = 0; i < speakerCount; i++)
        {
            int key = stream.readInt();
            speakerPortraits[key] = stream.readShort();
            speakerNameIds[key] = stream.readInt();
        }

        byte count = (byte) stream.readShort();
        briefingIds = new byte[count];
        briefingStarts = new byte[count + 1];
        lineSpeakers = new Vector();
        lineTexts = new Vector();

        for (int i = 0; i < count; ++i)
        {
            briefingIds[i] = stream.readByte();

            byte length = (byte) stream.readShort();

            if (0 == i)
            {
                briefingStarts[i] = 0;
            }

            briefingStarts[i + 1] = (byte) (briefingStarts[i] + length);

            for (byte j = 0; j < length; ++j)
            {
                lineSpeakers.addElement(new Integer(stream.readInt()));
                lineTexts.addElement(getString(stream.readInt()));
            }
        }
    }

    /**
     * data is {Integer briefing id, Integer silent flag}. Only one briefing runs at a time, so a
     * second request returns false and openDialog drops it. On success an empty soft key set is
     * pushed, the start sound plays unless silent is set, and stateFlags bits 0x10000 and 0x20000
     * freeze the camera and unit updates until endBriefing removes them.
     */
    public final boolean startBriefing(Object[] data)
    {
        if (currentBriefing != -1)
        {
            return false;
        }
        briefingFlags = 0;
        byte id = (byte) ((Integer) data[0]).intValue();
        boolean silent = 0 != ((Integer) data[1]).intValue();
        currentBriefing = -1;

        for (int i = 0; i < briefingIds.length; ++i)
        {
            if (briefingIds[i] == id)
            {
                currentBriefing = (byte) i;
                break;
            }
        }

        if (-1 == currentBriefing)
        {
            Console.log("Invalid briefing ID " + id);
            return false;
        }

        pushSoftKeys(-1, -1);
        firstVisibleLine = 0;
        lastVisibleLine = 0;

        // False when every line of the briefing is a hint and hints are off; the pushed soft keys
        // are then popped and the briefing is not shown.
        if (advanceBriefing(briefingStarts[currentBriefing]))
        {
            if (!silent)
            {
                playSound(3);
            }
            stateFlags |= 0x10000;
            stateFlags |= 0x20000;
            briefingFlags |= 0x30000;
            return true;
        }

        currentBriefing = -1;
        popSoftKeys();
        return false;
    }

    /**
     * Key -7 closes the whole briefing at once while more of the current line's text lies below
     * the page. Action 8 or key -6 pages forward and moves to the next line after the last page.
     * Action 6 pages forward only within the current line's text. Action 1 pages back.
     */
    public final void updateBriefing(int dt)
    {
        if (currentBriefing == -1)
        {
            return;
        }

        if (isKeyHeld(-7) && (lastVisibleLine < briefingText.size()))
        {
            closeTopDialog();
            return;
        }
        if (!isActionPressed(8) && !isActionPressed(6) && !isKeyPressed(-6))
        {
            if (isActionPressed(1))
            {
                scrollBriefingLines(false, false);
                clearKeys();
            }
            return;
        }
        scrollBriefingLines(true, !isActionPressed(6));
        clearKeys();
    }

    public final void drawBriefing(Graphics g)
    {
        if (currentBriefing == -1)
        {
            return;
        }

        int speaker = ((Integer) lineSpeakers.elementAt(briefingLine)).intValue();

        drawOverlayHeader(g, speakerNameIds[speaker]);

        int lineH = getFontHeight(0);
        for (int i = firstVisibleLine; i < lastVisibleLine; ++i)
        {
            drawString(g, (String) briefingText.elementAt(i), 0, 4, 131 + lineH
                    * (i - firstVisibleLine), 20, 14380042);
        }

        int visibleLines = 60 / lineH;
        int maxLines = ((briefingText.size() - 1) / visibleLines + 1) * visibleLines;

        if (visibleLines < briefingText.size())
        {
            g.setColor(0);
            g.fillRect(200, 135, 5, 51);
            int start = firstVisibleLine * 51 / maxLines;
            g.setColor(14380042);
            g.fillRect(200, 135 + start, 5, (firstVisibleLine + visibleLines) * 51 / maxLines - start);
        }
    }

    /**
     * Queues global event 4 with the briefing id as p1. Event 4 has no case in handleGlobalEvent,
     * so it lands in lastEvent and lets type 2 triggers wait for a briefing to end.
     */
    public final void endBriefing()
    {
        if (currentBriefing == -1)
        {
            return;
        }

        popSoftKeys();
        queueEvent(0, -1, 4, briefingIds[currentBriefing], 0);
        currentBriefing = -1;
        briefingText = null;
        stateFlags &= ~briefingFlags;
    }

    /**
     * Wraps the current line to 194 pixels and shows its first page. The scroll call with advance
     * set moves on to the next line only when the wrapped text is empty.
     */
    protected final void loadBriefingLines()
    {
        if (currentBriefing == -1)
        {
            return;
        }

        firstVisibleLine = 0;
        lastVisibleLine = 0;
        briefingText = wrapText((String) lineTexts.elementAt(briefingLine), 0, 194);
        scrollBriefingLines(true, true);
    }

    /**
     * Forward moves the page to start at the old end; backward moves it to end at the old start;
     * each step is 60 / font height lines. Soft keys show 3 on the last page and 6 with 4
     * otherwise. Take 6 lines at 4 per page: after the page 4 to 6, a forward move with advance
     * makes first and last both 6, so the next line is loaded, and past the briefing's last line
     * the dialog closes.
     */
    protected final void scrollBriefingLines(boolean forward, boolean advance)
    {
        if (currentBriefing == -1)
        {
            return;
        }

        if (briefingText != null)
        {
            if (forward && ((lastVisibleLine != briefingText.size()) || advance))
            {
                firstVisibleLine = lastVisibleLine;
                lastVisibleLine = (byte) Math.min(briefingText.size(), firstVisibleLine + 60 / getFontHeight(0));
            }
            else if (!forward && 0 != firstVisibleLine)
            {
                lastVisibleLine = firstVisibleLine;
                firstVisibleLine = (byte) Math.max(0, lastVisibleLine - 60 / getFontHeight(0));
            }

            if (lastVisibleLine == briefingText.size())
            {
                setSoftKeys(3, -1);
            }
            else
            {
                setSoftKeys(6, 4);
            }
        }

        if (advance && (firstVisibleLine == lastVisibleLine) && !advanceBriefing((byte) (briefingLine + 1)))
        {
            closeTopDialog();
        }
    }

    /**
     * line is absolute, not relative to the briefing. Returns false once the line reaches the
     * briefing's end in briefingStarts.
     */
    protected final boolean advanceBriefing(byte line)
    {
        boolean hintsEnabled = isHintsEnabled();
        briefingLine = line;

        // lines spoken by speaker 1 are hints and are skipped unless hints are on
        while (briefingLine < briefingStarts[currentBriefing + 1])
        {
            if (hintsEnabled || (((Integer) lineSpeakers.elementAt(briefingLine)).intValue() != 1))
            {
                loadBriefingLines();
                return true;
            }
            ++briefingLine;
        }
        return false;
    }

    /**
     * Starts a cutscene: the bars grow from 0, an empty soft key set is pushed, and bit 0x200
     * makes isCutsceneActive true. Global event 1 with p2 = 0 calls this.
     */
    public final void setPendingAction(int type)
    {
        cutsceneId = type;
        stateFlags |= 0x200;
        barHeight = 0;
        barsOpening = true;
        pushSoftKeys(-1, -1);
    }

    /**
     * Ends the cutscene and queues global event 9 with the cutscene id. Event 9 has no case, so it
     * lands in lastEvent and fires type 2 triggers. Each call pops one soft key set.
     */
    public final void clearPendingAction()
    {
        stateFlags &= ~0x200;
        queueEvent(0, -1, 9, cutsceneId, 0);
        cutsceneId = -1;
        popSoftKeys();
    }

    public final void stopExitTimer()
    {
        barsOpening = false;
    }

    public final boolean isCutsceneActive()
    {
        if (512 == (0x200 & stateFlags))
        {
            return true;
        }
        return false;
    }

    /**
     * Moves the bars 25 pixels per second, at least 1 per frame: at dt 16, 25*16/1000 is 0, so the
     * step is 1; at dt 100 it is 2. Growth stops at 27, and shrinking to 0 ends the cutscene.
     * Returns whether a cutscene was running.
     */
    private final boolean updateExitTimer(int dt)
    {
        if (!isCutsceneActive())
        {
            return false;
        }
        if (barsOpening)
        {
            if (barHeight < 27)
            {
                barHeight += Math.max(25 * dt / 1000, 1);
            }
            if (barHeight > 27)
            {
                barHeight = 27;
            }
        }
        else
        {
            if (barHeight > 0)
            {
                barHeight -= Math.max(25 * dt / 1000, 1);
            }
            if (barHeight <= 0)
            {
                barHeight = 0;
                clearPendingAction();
            }
        }
        return true;
    }

    protected final void drawCutsceneBars(Graphics g)
    {
        if (!isCutsceneActive())
        {
            return;
        }
        drawCutsceneFrame(g);
    }

    public final void drawCutsceneFrame(Graphics g)
    {
        drawBars(g, barHeight);
    }

    /**
     * Creates fresh lists for a level; readEffects fills them, and scriptActive turns the hooks
     * on.
     */
    public final void startScript()
    {
        scriptStateFlags = 0;
        triggerOffsets = new IntList();
        triggers = new IntList();
        actionOffsets = new IntList();
        actions = new IntList();
        spawnedUids = new IntList();
        scriptActive = true;
    }

    /**
     * Releases the script lists. The hooks check scriptActive before touching them.
     */
    public final void stopScript()
    {
        triggerOffsets = null;
        triggers = null;
        actionOffsets = null;
        actions = null;
        spawnedUids = null;
        scriptActive = false;
    }

    /**
     * Reads the level's triggers and their actions from the level stream. For each trigger, four
     * header slots are reserved and the type's data is appended after them. Its actions are then
     * appended to actions, with their starts in actionOffsets, and the header is filled in last,
     * once the action range is known. Zone corners pass through worldX and worldY, and zone sizes
     * are scaled by 2 << 12, so 10 becomes 81920.
     */
    public final void readEffects(DataInputStream stream) throws IOException
    {
        int triggerCount = stream.readUnsignedByte();

        for (int i = 0; i < triggerCount; ++i)
        {
            int triggerOffset = triggers.size;
            // type, state, first action, end action
            triggers.grow(4);
            byte triggerType;

            switch (triggerType = stream.readByte())
            {
                case 2:
                    // Type 2 stores the event type, p1 and p2 to compare with lastEvent.
                    triggers.add(stream.readUnsignedByte());
                    triggers.add(stream.readInt());
                    triggers.add(stream.readInt());
                    break;

                case 3:
                    {
                        // Type 3 stores a count followed by that many uids, all of which must be
                        // present in spawnedUids.
                        int eventCount = stream.readUnsignedByte();
                        triggers.add(eventCount);
                        for (int j = 0; j < eventCount; ++j)
                        {
                            triggers.add(stream.readUnsignedByte());
                        }
                        break;
                    }

                case 4:
                case 5:
                    {
                        // Types 4 and 5 store zone x, y, width and height, then a target uid (255
                        // for any unit) and a uid to ignore.
                        short l = stream.readShort();
                        short r = stream.readShort();
                        triggers.add(worldX(l, r));
                        triggers.add(worldY(l, r));
                        triggers.add(stream.readUnsignedByte() * 2 << 12);
                        triggers.add(stream.readUnsignedByte() * 2 << 12);
                        triggers.add(stream.readUnsignedByte());
                        triggers.add(stream.readUnsignedByte());
                        break;
                    }

                case 6:
                    // Type 6 stores a bit mask tested against scriptStateFlags.
                    triggers.add(stream.readInt());
                    break;

                default:
                    break;
            }

            short actionCount = stream.readShort();

            for (int j = 0; j < actionCount; ++j)
            {
                actionOffsets.add(actions.size);
                // Each action is its type followed by its options. How many options a type has
                // must match what runAction reads for it.
                byte actionType = stream.readByte();
                actions.add(actionType);
                switch (actionType)
                {
                    case 1:
                        actions.add(stream.readByte());
                        break;

                    case 3:
                    case 4:
                    case 14:
                    case 15:
                        actions.add(stream.readByte());
                        break;

                    case 5:
                    case 6:
                    case 12:
                    case 13:
                        {
                            int unitCount = stream.readUnsignedByte();
                            actions.add(unitCount);
                            for (int k = 0; k < unitCount; ++k)
                            {
                                actions.add(stream.readUnsignedByte());
                            }
                            break;
                        }

                    case 7:
                        actions.add(stream.readUnsignedByte());
                        break;

                    case 8:
                        actions.add(stream.readUnsignedByte());
                        break;

                    case 9:
                    case 10:
                        {
                            int unitCount = stream.readUnsignedByte();
                            actions.add(unitCount);
                            for (int k = 0; k < unitCount; ++k)
                            {
                                actions.add(stream.readShort());
                            }
                            break;
                        }

                    case 11:
                        {
                            // Action 11 stores a delay (negative sends at once), an object uid
                            // (255 is stored as -1, the global handler), an event, p1 and p2.
                            actions.add(stream.readInt());
                            int objType = stream.readUnsignedByte();
                            actions.add(255 == objType ? -1 : objType);
                            actions.add(stream.readUnsignedByte());
                            actions.add(stream.readInt());
                            actions.add(stream.readInt());
                            break;
                        }

                    case 16:
                    case 17:
                    case 21:
                        actions.add(stream.readShort());
                        actions.add(stream.readByte());
                        break;

                    case 18:
                        {
                            short l = stream.readShort();
                            short r = stream.readShort();
                            actions.add(stream.readInt());
                            actions.add(worldX(l, r));
                            actions.add(worldY(l, r));
                            actions.add(stream.readShort() << 12);
                            break;
                        }

                    case 19:
                        {
                            actions.add(stream.readByte());
                            actions.add(stream.readUnsignedByte());
                            actions.add(stream.readInt());
                            actions.add(stream.readByte());
                            int unitCount = stream.readUnsignedByte();
                            actions.add(unitCount);
                            for (int k = 0; k < unitCount; ++k)
                            {
                                actions.add(stream.readShort());
                            }
                            break;
                        }

                    case 22:
                        actions.add(stream.readByte());
                        break;

                    case 24:
                        actions.add(stream.readInt());
                        actions.add(stream.readByte());
                        break;

                    default:
                        break;
                }
            }

            // State starts at 0, armed. The action range is the last actionCount entries of
            // actionOffsets.
            triggerOffsets.add(triggerOffset);
            triggers.data[triggerOffset + 0] = triggerType;
            triggers.data[triggerOffset + 1] = 0;
            triggers.data[triggerOffset + 2] = actionOffsets.size - actionCount;
            triggers.data[triggerOffset + 3] = actionOffsets.size;
        }
    }

    /**
     * Records each new uid once; units with uid -1 are not tracked.
     */
    public final void onUnitAdded(Unit unit)
    {
        if (!scriptActive)
        {
            return;
        }
        if (unit.uid != -1)
        {
            spawnedUids.addUnique(unit.uid);
        }
    }

    /**
     * Only units whose stats have flag 0x10 leave spawnedUids. spawnedChanged is raised only when
     * the uid was present, so checkTriggers tests type 3 triggers again in the next pass.
     */
    public final void onUnitRemoved(Unit unit)
    {
        if (!scriptActive)
        {
            return;
        }
        if ((0 != (unit.stats.flags & 0x10)) && (unit.uid != -1))
        {
            spawnedChanged |= spawnedUids.removeValue(unit.uid);
        }
    }

    /**
     * Stores each trigger's state by trigger index. The indexes line up again when the level is
     * reloaded from the same data.
     */
    public final void saveTriggerStates()
    {
        savedTriggerStates = new byte[triggerOffsets.size];
        for (int i = 0; i < triggerOffsets.size; ++i)
        {
            savedTriggerStates[i] = (byte) triggers.data[triggerOffsets.data[i] + 1];
        }
    }

    public final void restoreTriggerStates()
    {
        // Does nothing if no checkpoint has been saved.
        if (savedTriggerStates == null)
        {
            return;
        }
        for (int i = 0; i < triggerOffsets.size; ++i)
        {
            triggers.data[triggerOffsets.data[i] + 1] = savedTriggerStates[i];
        }
    }

    /**
     * Per-frame trigger pass: type 3 only after a tracked removal, types 4 and 5 every frame.
     */
    public final void checkTriggers()
    {
        if (!scriptActive)
        {
            return;
        }
        if (spawnedChanged)
        {
            spawnedChanged = false;
            fireTriggers((byte) 3);
        }
        fireTriggers((byte) 4);
        fireTriggers((byte) 5);
    }

    /**
     * Fires each trigger of the given type whose state is exactly 0 and whose condition holds. Its
     * state is set to 1 first, so an action that fires the same type again cannot run it twice,
     * and then its actions run in order. Action 12 can re-arm it.
     */
    public final void fireTriggers(byte eventType)
    {
        if (!scriptActive)
        {
            return;
        }
        for (int i = 0; i < triggerOffsets.size; ++i)
        {
            int triggerOffset = triggerOffsets.data[i];

            if (triggers.data[triggerOffset + 0] == eventType && triggers.data[triggerOffset + 1] == 0
                    && isTriggerMet(triggerOffset))
            {
                triggers.data[triggerOffset + 1] = 1;

                int actionStart = triggers.data[triggerOffset + 2];
                int actionEnd = triggers.data[triggerOffset + 3];

                for (int a = actionStart; a < actionEnd; ++a)
                {
                    runAction(actionOffsets.data[a]);
                }
            }
        }
    }

    /**
     * Type-specific data starts 4 slots after the header. Type 1 holds at once and is fired at
     * level start. Type 2 compares with lastEvent. The zone types compare each matching unit's
     * previous and current position: type 4 holds when a unit has just entered, type 5 when it has
     * just left, and the zone includes its left and top edges only. For a specific target, only
     * the first unit with that uid is checked.
     */
    protected final boolean isTriggerMet(int triggerOffset)
    {
        int[] data;
        int eventType = (data = triggers.data)[triggerOffset + 0];
        int eventOffset = triggerOffset + 4;

        switch (eventType)
        {
            case 1:
                return true;

            case 2:
                if ((data[eventOffset + 0] == lastEvent[2]) && (data[eventOffset + 1] == lastEvent[3])
                        && (data[eventOffset + 2] == lastEvent[4]))
                {
                    return true;
                }
                return false;

            case 3:
                {
                    if (null == spawnedUids)
                    {
                        return false;
                    }

                    int count = data[eventOffset];

                    for (int i = 0; i < count; ++i)
                    {
                        int reqId = data[eventOffset + 1 + i];
                        if (-1 == spawnedUids.indexOf(reqId))
                        {
                            return false;
                        }
                    }
                    return true;
                }

            case 4:
            case 5:
                {
                    int zx = data[eventOffset + 0];
                    int zy = data[eventOffset + 1];
                    int zw = data[eventOffset + 2];
                    int zh = data[eventOffset + 3];
                    int targetType = data[eventOffset + 4];
                    int excludeUid = data[eventOffset + 5];
                    Vector list;
                    int count = (list = getVisibleUnits()).size();

                    for (int i = 0; i < count; ++i)
                    {
                        Unit unit = (Unit) list.elementAt(i);

                        if (((255 == targetType) || (unit.uid == targetType)) && (unit.uid != excludeUid))
                        {
                            int[] prevPos = unit.prevPos;
                            int[] pos = unit.pos;
                            boolean was = (prevPos[0] >= zx) && (prevPos[1] >= zy)
                                    && (prevPos[0] < zx + zw) && (prevPos[1] < zy + zh);
                            boolean isNow = (pos[0] >= zx) && (pos[1] >= zy)
                                    && (pos[0] < zx + zw) && (pos[1] < zy + zh);

                            if (eventType == 4 ? isNow && !was : !isNow && was)
                            {
                                return true;
                            }

                            if (255 != targetType)
                            {
                                return false;
                            }
                        }
                    }
                    return false;
                }

            case 6:
                // Every bit of the mask must be set; mask 6 holds with flags 7 but not with flags
                // 5.
                if (data[eventOffset] == (scriptStateFlags & data[eventOffset]))
                {
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Runs one action record. Exceptions are logged, so an exception in one action does not end
     * the trigger loop.
     */
    protected final void runAction(int actionOffset)
    {
        try
        {
            int[] data;
            int actionType = (data = actions.data)[actionOffset + 0];
            int actionOption = actionOffset + 1;
            switch (actionType)
            {
                case 1:
                    // Action 1 opens the summary (non-zero option) or the death menu (zero)
                    // through setMenuOpen.
                    setMenuOpen(0 != data[actionOption + 0]);
                    break;

                case 3:
                case 4:
                    // Actions 3 and 4 set the map tile state for the given id to 0 or 1.
                    tileMap.setTileState(data[actionOption + 0],
                            3 == actionType ? (byte) 0 : (byte) 1);
                    break;

                case 5:
                    {
                        // Action 5 loads path units. A load that returns null removes that id from
                        // spawnedUids and, if it was there, tests type 3 triggers again.
                        int count = data[actionOption + 0];

                        for (int i = 0; i < count; ++i)
                        {
                            int typeId = data[actionOption + 1 + i];

                            if ((null == loadUnit(typeId)) && spawnedUids.removeValue(typeId))
                            {
                                fireTriggers((byte) 3);
                            }
                        }
                        break;
                    }

                case 6:
                    {
                        int count = data[actionOption + 0];

                        for (int i = 0; i < count; ++i)
                        {
                            removeUnitsById(data[actionOption + 1 + i]);
                        }
                        break;
                    }

                case 7:
                case 8:
                    // Actions 7 and 8 open a briefing with sound.
                    openDialog(0,
                            new Object[] {
                                    new Integer(data[actionOption + 0]),
                                    new Integer(0) });
                    break;

                case 9:
                case 10:
                    {
                        int count = 0;
                        int index = 0;
                        int state = 0;
                        break;
                    }

                case 11:
                    // A negative delay sends the event at once without the queue; otherwise the
                    // event waits in eventQueue.
                    if (data[actionOption + 0] < 0)
                    {
                        sendEvent(data[actionOption + 1], data[actionOption + 2],
                                data[actionOption + 3], data[actionOption + 4]);
                        break;
                    }
                    queueEvent(data[actionOption + 0], data[actionOption + 1],
                            data[actionOption + 2], data[actionOption + 3],
                            data[actionOption + 4]);
                    break;

                case 12:
                case 13:
                    {
                        // Action 12 re-arms the listed triggers by clearing bit 1, and action 13
                        // disables them by setting it. The values are trigger numbers, not
                        // offsets.
                        int count = data[actionOption + 0];
                        for (int i = 0; i < count; ++i)
                        {
                            int triggerIndex = data[actionOption + 1 + i];
                            if (12 == actionType)
                            {
                                triggers.data[triggerOffsets.data[triggerIndex] + 1] &= ~1;
                            }
                            else
                            {
                                triggers.data[triggerOffsets.data[triggerIndex] + 1] |= 1;
                            }
                        }
                        break;
                    }

                case 16:
                case 17:
                case 21:
                    if (null != getUnitType(data[actionOption + 0]))
                    {
                        int amount = 0;
                    }
                    break;

                case 18:
                    {
                        int x = 0;
                        int y = 0;
                        int z = 0;
                        int modelId = 0;
                        break;
                    }

                case 22:
                    Console.log("PlaySound: " + data[actionOption + 0]);
                    playSound(data[actionOption + 0]);
                    break;

                case 24:
                    {
                        // Action 24 combines mask into scriptStateFlags according to its option (0
                        // clears, 1 sets, 2 toggles), then tests type 6 triggers.
                        int mask = data[actionOption + 0];
                        Console.log("ETA_SET_STATE: " + mask + " (" + scriptStateFlags + ")");
                        switch (data[actionOption + 1])
                        {
                            case 0:
                                scriptStateFlags &= ~mask;
                                break;

                            case 1:
                                scriptStateFlags |= mask;
                                break;

                            case 2:
                                scriptStateFlags ^= mask;
                                break;

                            default:
                                break;
                        }
                        Console.log("ETA_SET_STATE: m_StateFlags = " + scriptStateFlags);
                        fireTriggers((byte) 6);
                        break;
                    }

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            Console.logException(ex);
        }
    }

    /**
     * Marks zone triggers whose zone misses a world rectangle around the view centre, which
     * extends by the converted size of the screen plus 80 pixels each way. A marked trigger (state
     * bit 2) cannot fire until the view comes near again. plX and plY are screen coordinates,
     * converted here.
     */
    public final void updateUnitVisibility(int plX, int plY)
    {
        if (!scriptActive)
        {
            return;
        }

        viewRect[0] = worldX(plX, plY) - worldX(screenWidth + 80, 0);
        viewRect[1] = worldY(plX, plY) - worldY(0, screenHeight + 80);
        viewRect[2] = worldX(plX, plY) + worldX(screenWidth + 80, 0);
        viewRect[3] = worldY(plX, plY) + worldY(0, screenHeight + 80);

        int count = 0;
        int size = 0;

        for (int i = 0; i < triggerOffsets.size; ++i)
        {
            int offset = triggerOffsets.data[i];
            int[] data;

            switch ((data = triggers.data)[offset + 0])
            {
                case 4:
                case 5:
                    zoneRect[0] = data[offset + 4 + 0];
                    zoneRect[1] = data[offset + 4 + 1];
                    zoneRect[2] = zoneRect[0] + data[offset + 4 + 2];
                    zoneRect[3] = zoneRect[1] + data[offset + 4 + 3];

                    if (rectsIntersect(viewRect, zoneRect))
                    {
                        data[offset + 1] &= ~2;
                        break;
                    }
                    data[offset + 1] |= 2;
                    break;

                default:
                    break;
            }
        }
    }

    public final void createMessageQueue()
    {
        messages = new Vector();
    }

    /**
     * Drops the queue entirely. showMessageStyled then discards messages until createMessageQueue
     * runs.
     */
    public final void clearMessageQueue()
    {
        messages = null;
    }

    /**
     * Empties the queue but keeps it.
     */
    public final void clearMessages()
    {
        if (messages != null)
        {
            messages.removeAllElements();
        }

        messageTimer = 0;
    }

    public final void showMessage(String message)
    {
        showMessageStyled(message, 0);
    }

    /**
     * Appends the message and restarts the timer at 1000 ms, so the message already on screen
     * stays longer when another arrives.
     */
    public final void showMessageStyled(String message, int style)
    {
        if (null == messages)
        {
            return;
        }

        messageStyle = style;
        messages.addElement(message);
        messageTimer = 1000;
    }

    /**
     * Drops the front message when its 1000 ms run out, and gives the next one a full 1000 ms
     * however far dt overshot.
     */
    public final void updateMessages(int dt)
    {
        if (messageTimer <= 0)
        {
            return;
        }

        messageTimer -= dt;
        if (messageTimer > 0)
        {
            return;
        }

        if (!messages.isEmpty())
        {
            messages.removeElementAt(0);
        }
        if (!messages.isEmpty())
        {
            messageTimer = 1000;
        }
    }

    /**
     * Hidden under a blocking dialog but kept in the queue, while updateMessages keeps counting
     * down.
     */
    public final void drawMessages(Graphics g)
    {
        if ((messages != null) && (!messages.isEmpty()))
        {
            if (!isDialogBlocking())
            {
                drawMessage(g, (String) messages.elementAt(0), messageStyle);
            }
        }
    }

    public final void drawMessage(Graphics g, String message, int style)
    {
        drawLinesBoxed(g, wrapText(message, 0, 168), 0, 104, 100, 3, 16618252, 0);
    }

    /**
     * Appends a 5-int record. Object -1 targets handleGlobalEvent, and any other value is a unit
     * uid. The delay counts down in the same units as dt.
     */
    final void queueEvent(int delay, int object, int event, int p1, int p2)
    {
        eventQueue.add(delay);
        eventQueue.add(object);
        eventQueue.add(event);
        eventQueue.add(p1);
        eventQueue.add(p2);
    }

    /**
     * Delivers the event at once and returns the handler's answer; false keeps a queued event for
     * another try. An event for a uid with no unit is logged and counts as handled, so it leaves
     * the queue.
     */
    final boolean sendEvent(int object, int event, int p1, int p2)
    {
        Console.log("***** Events_SendEvent: Event = " + event + " Object = " + object
                + " P1 = " + p1 + " P2 = " + p2);

        if (object == -1)
        {
            return handleGlobalEvent(event, p1, p2);
        }

        Unit unit;
        if ((unit = findUnitById(object)) != null)
        {
            return unit.handleEvent(event, p1, p2);
        }
        Console.log("  wasted");
        return true;
    }

    /**
     * A record with a delay above 0 only counts down and is delivered on a later pass once the
     * delay is 0 or less. Delay 50 with dt 40 takes three updates: 50 to 10, 10 to -30, then
     * delivery. A delivered record is removed in place without advancing the index. Events queued
     * during delivery are appended, and with delay 0 they go out in the same pass. Each timer that
     * crosses 0 sends global event 5 once.
     */
    final void updateEvents(int time)
    {
        int i = 0;
        while (i < eventQueue.size)
        {
            int[] data;
            int delay;
            if ((delay = (data = eventQueue.data)[i + 0]) > 0)
            {
                data[i + 0] = delay - time;
            }
            else if (sendEvent(data[i + 1], data[i + 2], data[i + 3], data[i + 4]))
            {
                eventQueue.removeRange(5, i);
                continue;
            }

            i += 5;
        }

        for (int t = 0; t < timers.length; ++t)
        {
            if (timers[t] > 0)
            {
                timers[t] -= time;
                if (timers[t] <= 0)
                {
                    sendEvent(-1, 5, t, 0);
                }
            }
        }
    }

    final void clearEvents()
    {
        eventQueue.clear();
        for (int i = 0; i < timers.length; ++i)
        {
            timers[i] = 0;
        }
    }

    /**
     * Cases that return skip trigger matching. Cases that break, and ids without a case such as 4,
     * 5 and 9, are recorded in lastEvent and fire type 2 triggers; this is how scripts react to
     * timers, finished briefings, ended cutscenes and checkpoints. Every path returns true.
     */
    final boolean handleGlobalEvent(int type, int p1, int p2)
    {
        switch (type)
        {
            case 0:
                removeUnit(findUnitById(p1));
                return true;

            case 1:
                if (0 == p2)
                {
                    setPendingAction(p1);
                }
                else
                {
                    stopExitTimer();
                }
                return true;

            case 6:
                openDialog(0, new Object[] {
                        new Integer(p1), new Integer(0) });
                return true;

            case 7:
                loadUnit(p1);
                return true;

            case 8:
                // Event 8 arms timer p1 with p2; p1 must be 0 to 4.
                timers[p1] = p2;
                return true;

            case 10:
                showMessage(getString(p1));
                return true;

            case 21:
                openDialog(p1, new Object[] {
                        new Integer(p2) });
                return true;

            case 22:
                closeDialog(p1);
                return true;

            case 23:
            case 25:
                // Events 23 and 25 point the camera at map position p1, p2 and hold it there, and
                // 23 also freezes unit updates. Events 24 and 26 release the hold, and 24 also the
                // freeze.
                targetX = worldX(p1, p2);
                targetY = worldY(p1, p2);
                stateFlags |= 0x10000;
                if (23 == type)
                {
                    stateFlags |= 0x20000;
                }
                return true;

            case 24:
            case 26:
                stateFlags &= ~0x10000;
                if (24 == type)
                {
                    stateFlags &= ~0x20000;
                }
                return true;

            case 27:
                screenMode = p1;
                break;

            case 29:
                if ((hero != null) && (hero.target != null) && (hero.phase != 0))
                {
                    hero.clearTarget();
                }
                break;

            case 31:
                {
                    // Event 31 replaces any type 42 unit with a new one at the camera target
                    // without shake. The new unit gets camera weight 1 through mode and is
                    // attached to unit p1.
                    removeUnit(findUnitByType(42));
                    Unit unit;
                    (unit = addUnitXY(42, false, 0, targetX - shakeX, targetY - shakeY, 0)).mode = 1;
                    unit.commandMask |= 0x12;
                    unit.attachTo(instance.findUnitById(p1), p2, -1);
                    return true;
                }

            case 33:
                removeUnit(findUnitByType(42));
                return true;

            case 34:
                // Event 34 saves a checkpoint only when p1 is beyond the current one.
                // saveCheckpoint runs before setCheckpoint, which copies levelStats together with
                // the new number.
                if (levelStats[6] < p1)
                {
                    showMessageStyled(getString(88), 0);
                    saveCheckpoint();
                    setCheckpoint(p1);
                }
                break;

            case 35:
                showMessageStyled(getString(89), 0);
                return true;

            case 36:
                levelStats[1] = 1;
                showMessageStyled(getString(90), 0);
                playSound(5);
                return true;

            case 37:
                // Event 37 counts into levelStats[5], opens briefing 17 silently and plays sound
                // 4.
                levelStats[5]++;
                openDialog(0, new Object[] {
                        new Integer(17), new Integer(1) });
                playSound(4);
                return true;

            case 38:
                startShake(p1, 19660);
                return true;

            default:
                break;
        }

        lastEvent[2] = type;
        lastEvent[3] = p1;
        lastEvent[4] = p2;
        fireTriggers((byte) 2);
        return true;
    }

    /**
     * Allocates the 16-slot pool and reads the effect type table; both are static and shared by
     * all effects.
     */
    static final void readEffectTypes(DataInputStream stream) throws IOException
    {
        effects = new Transform[16];
        for (int i = 0; i < 16; ++i)
        {
            effects[i] = new Transform();
        }

        effectTypes = new EffectType[stream.readShort()];

        for (int i = 0; i < effectTypes.length; ++i)
        {
            effectTypes[i] = new EffectType();
            effectTypes[i].load(stream);
        }
    }

    static final void resetEffects()
    {
        for (int i = 0; i < 16; ++i)
        {
            effects[i].reset();
        }
    }

    /**
     * Advances each running effect through its type; when update returns false, the slot is reset
     * and freed.
     */
    static final void updateEffects(int time)
    {
        for (int i = 0; i < 16; ++i)
        {
            Transform eff = effects[i];
            if ((null != eff.owner) && (!eff.owner.update(eff, time)))
            {
                destroyEffect(i);
            }
        }
    }

    static final void paintAllEffects(Graphics g, byte layer)
    {
        for (int i = 0; i < 16; ++i)
        {
            Transform eff = effects[i];
            if (null != eff.owner)
            {
                eff.owner.paint(eff, g, layer);
            }
        }
    }

    /**
     * Takes the first free slot, gives it the type and starts it at position with target attached.
     * Returns the slot index, or -1 with a log line when all 16 slots are busy. Bullets pass their
     * own array as both position and target.
     */
    static final int createEffect(int typeId, int[] position, Object target)
    {
        for (int i = 0; i < 16; ++i)
        {
            Transform eff = effects[i];
            if (null == eff.owner)
            {
                eff.owner = effectTypes[typeId];
                eff.owner.start(eff, position, target);
                return i;
            }
        }

        Console.log("Effects_Create: max number of effects reached");
        return -1;
    }

    static final void destroyEffect(int effectId)
    {
        // -1 is accepted as meaning no effect.
        if (effectId == -1)
        {
            return;
        }
        effects[effectId].reset();
    }

    static final Transform getEffect(int effectId)
    {
        // Returns null for -1 or for a slot that has been freed since, so a stored id whose effect
        // has ended gives null.
        if (effectId == -1)
        {
            return null;
        }
        if (null == effects[effectId].owner)
        {
            return null;
        }
        return effects[effectId];
    }

    /**
     * Allocates the 8-slot pool and reads the type table, 10 ints per type.
     */
    protected final void readBulletData(DataInputStream stream) throws IOException
    {
        bullets = new int[8][];
        for (int i = 0; i < 8; ++i)
        {
            bullets[i] = new int[10];
        }

        bulletTypes = new int[stream.readShort()][10];
        for (int i = 0; i < bulletTypes.length; ++i)
        {
            for (int j = 0; j < 10; ++j)
            {
                bulletTypes[i][j] = stream.readInt();
            }
        }
    }

    /**
     * Marks every slot free by setting its type to -1.
     */
    protected final void resetBullets()
    {
        for (int i = 0; i < 8; ++i)
        {
            bullets[i][6] = -1;
        }
    }

    /**
     * Takes the first free slot; when all 8 are busy the shot is logged and dropped. Velocity
     * comes from computeVelocity for the heading and the type's speed. The bullet is pre-advanced
     * by 1000 * elapsed / speed (elapsed 10 at speed 200 gives 50), and if that step already ends
     * it, the slot is freed before any trail is made. The optional launch effect and the sprite
     * frame for the heading are set last.
     */
    public final void fireBullet(int bulletTypeId, int[] origin, int heading,
            int ownerUid, int elapsed, int effectId)
    {
        int[] bullet = null;
        int i;

        for (i = 0; i < 8; ++i)
        {
            bullet = bullets[i];
            if (-1 == bullet[6])
            {
                break;
            }
        }

        if (i == 8)
        {
            Console.log("Bullets_Create: max number of bullets reached");
            return;
        }

        copyVector(bullet, origin);

        int speed = bulletTypes[bulletTypeId][1];
        computeVelocity(heading, speed);
        bullet[3] = velocityX;
        bullet[4] = velocityY;
        bullet[5] = ownerUid;
        bullet[6] = bulletTypeId;
        bullet[8] = -1;
        bullet[7] = 0;

        if (advanceBullet(bullet, 1000 * elapsed / speed))
        {
            bullet[6] = -1;
        }
        else
        {
            int trailId;
            if ((trailId = bulletTypes[bulletTypeId][4]) >= 0)
            {
                bullet[8] = createEffect(trailId, bullet, bullet);
            }
        }

        if (effectId >= 0)
        {
            createEffect(effectId, bullet, bullet);
        }

        if (bulletTypes[bulletTypeId][5] < 0)
        {
            bullet[9] = -1;
            return;
        }
        short[][] frames = getAnimationFrames(bulletTypes[bulletTypeId][5]);
        bullet[9] = frames[angleToFrame(heading, frames.length, false)][0];
    }

    protected final void updateBullets(int dt)
    {
        for (int i = 0; i < 8; ++i)
        {
            int[] bullet = bullets[i];
            if (-1 != bullet[6] && advanceBullet(bullet, dt))
            {
                if (bullet[8] >= 0)
                {
                    Transform eff = getEffect(bullet[8]);
                    if (null != eff)
                    {
                        eff.release();
                    }
                }

                bullet[6] = -1;
            }
        }
    }

    /**
     * Moves a bullet by time, capped at its remaining life: lifetime 500 with 480 spent and dt 50
     * gives a step of 20. The new point is the position plus time times velocity / 1000. A hit
     * snaps the bullet to the hit point. A unit that is hit is pushed by the velocity scaled by
     * type [2], damaged, handed the owner uid through updateActive, and may swap in its own impact
     * effect. Returns true when the bullet is done: on a hit if type [9] is 0, or once its life is
     * used up.
     */
    protected final boolean advanceBullet(int[] bul, int prevTime)
    {
        int[] type = bulletTypes[bul[6]];
        int time = Math.min(prevTime, type[6] - bul[7]);

        tmpPosition[0] = bul[0] + time * bul[3] / 1000;
        tmpPosition[1] = bul[1] + time * bul[4] / 1000;
        tmpPosition[2] = bul[2];

        if (bul[8] >= 0)
        {
            Transform trail = getEffect(bul[8]);
            // Winds the trail's time back by whole durations when this step would carry it to its
            // duration. With duration 300, a step of 50 and times at 280, times becomes 280 - 300
            // = -20.
            if (null != trail && trail.times + time >= trail.owner.duration)
            {
                trail.times -= (1 + time / trail.owner.duration) * trail.owner.duration;
            }
        }

        Object target = traceCollision(bul, tmpPosition, tmpResult, null, bul[5], -1, type[8]);

        if (null != target)
        {
            copyVector(bul, tmpResult);
            int impactEffect = type[3];
            if (target instanceof Unit)
            {
                Unit u = (Unit) target;
                tmpResult[0] = fixedMul(bul[3], type[2]);
                tmpResult[1] = fixedMul(bul[4], type[2]);
                tmpResult[2] = 0;
                u.applyPush(tmpResult);
                u.changeHp(-u.computeDamage(bul[6], type[0]), true);
                u.updateActive(bul[5]);
                int hitEffect;
                if ((hitEffect = u.stats.getHitEffect()) != -1)
                {
                    impactEffect = hitEffect;
                }
                // Effect 24 is skipped when extra effects are off.
                if (!isExtraEffectsEnabled() && (impactEffect == 24))
                {
                    impactEffect = -1;
                }
            }

            if (impactEffect >= 0)
            {
                createEffect(impactEffect, bul, null);
            }

            if (type[7] != -1)
            {
                // When type [7] is set, a unit of that type is created at the hit point and
                // removed straight away.
                removeUnit(addUnitAt(type[7], false, -1, bul));
            }

            if (type[9] == 0)
            {
                return true;
            }
        }

        copyVector(bul, tmpPosition);
        bul[7] += time;

        if (bul[7] >= type[6])
        {
            return true;
        }
        return false;
    }

    /**
     * Bullets draw only in layer 3, the depth-sorted layer, through queueSprite; bullets without
     * an image are skipped.
     */
    protected final void paintBullets(Graphics g, byte layer)
    {
        if (bullets == null)
        {
            return;
        }
        if (layer != 3)
        {
            return;
        }

        for (int i = 0; i < 8; ++i)
        {
            int[] bullet;
            if ((bullet = bullets[i])[6] != -1 && bullet[9] != -1)
            {
                queueSprite(g, bullet[9], projectXOf(bullet), projectYOf(bullet));
            }
        }
    }

    /**
     * Default tables before any save loads: zeroed chapter scores and three preset high scores
     * named by strings 70 to 72.
     */
    protected final void loadMenuData()
    {
        chapterScores = new int[chapters.length][5];
        highScores = new int[] {
                65, 60, 45 };
        highScoreNames =
                new String[] { getString(70), getString(71),
                        getString(72) };
    }

    /**
     * Stores the row for currentChapter and saves immediately.
     */
    protected final void storeChapterScore(int[] score)
    {
        System.arraycopy(score, 0, chapterScores[currentChapter], 0, 5);
        saveSettings();
    }

    /**
     * Merges the new score into a list one entry longer, capped at five, and returns its rank.
     * Existing scores that are higher or equal stay in front, so a tie goes below. For 65, 60, 45
     * and a score of 50, slots 0 and 1 take 65 and 60; at slot 2 neither test passes, so 50 goes
     * in with rank 2, and 45 fills slot 3. With five scores stored, the entry that would be sixth
     * is dropped.
     */
    protected final int insertHighScore(String name, int score)
    {
        int rank = 0;
        int scoreCount = Math.min(5, highScores.length + 1);
        int[] newScores = new int[scoreCount];
        String[] newNames = new String[scoreCount];
        int i = 0;
        for (int j = 0; j < newScores.length; ++j)
        {
            if ((i < highScores.length) && ((score <= highScores[i]) || (i < j)))
            {
                newScores[j] = highScores[i];
                newNames[j] = highScoreNames[i];
                i++;
            }
            else
            {
                newScores[j] = score;
                newNames[j] = name;
                rank = j;
            }
        }

        highScores = newScores;
        highScoreNames = newNames;
        return rank;
    }

    public final int sumScoreColumn(int column)
    {
        int total = 0;
        for (int i = 0; i < chapterScores.length; ++i)
        {
            total += chapterScores[i][column];
        }
        return total;
    }

    /**
     * Must mirror writeScores field for field.
     */
    public final void readScores(DataInputStream stream) throws IOException
    {
        playerName = stream.readUTF();
        highScores = readIntArray(stream);
        highScoreNames = readStringArray(stream);
        chapterScores = readIntMatrix(stream);
    }

    public final void writeScores(DataOutputStream stream) throws IOException
    {
        stream.writeUTF(playerName);
        writeIntArray(stream, highScores);
        writeStringArray(stream, highScoreNames);
        writeIntMatrix(stream, chapterScores);
    }

    public final void resetChapterScores()
    {
        chapterScores = new int[chapters.length][5];
    }

    /**
     * Each chapter record holds: level type, title id and description id (resolved now), map id,
     * level data index, base resource, then a resource list and an extra data list, each preceded
     * by a short count. The screen id is 41 plus the level type, and the chapter index becomes the
     * first screen parameter. The difficulty table follows, 9 ints per row.
     */
    public final void readChapters(DataInputStream stream) throws IOException
    {
        short count;

        chapters = new int[count = stream.readShort()][];
        chapterResources = new int[count][];
        chapterExtraData = new int[count][];
        chapterTitles = new String[count];
        chapterDescriptions = new String[count];
        chapterBaseResources = new int[count];

        for (int i = 0; i < count; ++i)
        {
            int levelType = stream.readInt();
            chapterTitles[i] = getString(stream.readInt());
            chapterDescriptions[i] = getString(stream.readInt());

            chapters[i] = new int[4];
            chapters[i][0] = 41 + levelType;
            chapters[i][1] = i;
            chapters[i][2] = stream.readInt();
            chapters[i][3] = stream.readInt();

            chapterBaseResources[i] = stream.readInt();

            chapterResources[i] = new int[stream.readShort()];
            for (int j = 0; j < chapterResources[i].length; ++j)
            {
                chapterResources[i][j] = stream.readInt();
            }

            chapterExtraData[i] = new int[stream.readShort()];
            for (int j = 0; j < chapterExtraData[i].length; ++j)
            {
                chapterExtraData[i][j] = stream.readInt();
            }
        }

        difficultySettings = new int[stream.readShort()][9];
        for (int i = 0; i < difficultySettings.length; ++i)
        {
            for (int j = 0; j < 9; ++j)
            {
                difficultySettings[i][j] = stream.readInt();
            }
        }
    }

    /**
     * Back to a new game: the story starts at chapter 0, no chapter is picked and none is
     * unlocked.
     */
    public final void resetChapterState()
    {
        plotProgress = 0;
        currentChapter = 0;
        selectedChapter = -1;
        maxChapterReached = 0;
    }

    /**
     * After a chapter picked from chapter select, this returns to that screen. In story play it
     * moves plotProgress past the finished chapter and starts the next one.
     */
    public final void nextChapter()
    {
        if (-1 != selectedChapter)
        {
            setMenuIds(21, null);
            return;
        }
        plotProgress = (byte) (currentChapter + 1);
        startChapter(false);
    }

    /**
     * Plays plotProgress, or the picked chapter if there is one, and raises maxChapterReached if
     * needed. Past the last chapter it goes to the totals screen. Otherwise it requests the
     * chapter's screen with the rest of its row as parameters: row {41, 2, m, d} requests screen
     * 41 with {2, m, d}. Stats come from the checkpoint copy when resuming and are cleared
     * otherwise.
     */
    public final void startChapter(boolean resume)
    {
        currentChapter = plotProgress;
        if (-1 != selectedChapter)
        {
            currentChapter = selectedChapter;
        }

        Console.log("m_currentChapters=" + currentChapter);
        Console.log("m_gamePlotProgress=" + plotProgress);

        if (currentChapter > maxChapterReached)
        {
            maxChapterReached = currentChapter;
        }
        if (currentChapter >= chapters.length)
        {
            setMenuIds(24, null);
            return;
        }

        int[] dat = chapters[currentChapter];
        int command = dat[0];
        int[] sub = new int[dat.length - 1];
        System.arraycopy(dat, 1, sub, 0, sub.length);
        setMenuIds(command, sub);
        initStats(resume);
    }

    public final int getDifficultySetting(int param)
    {
        return difficultySettings[difficulty][param];
    }

    /**
     * Opens the menu passed as the screen parameter, such as optionsMenu or playMenu when
     * returning from a sub screen, and mainMenu otherwise. gameLink is read from the application
     * properties on each entry.
     */
    protected final void onMainMenu()
    {
        gameLink = midlet.getAppProperty("GameLinkEnabled");
        midlet.getAppProperty("GameUrl");
        if (null != screenParams)
        {
            pushMenu(screenParams);
            return;
        }
        if (gameLink != null)
        {
            pushMenu(mainMenu);
            return;
        }
        pushMenu(mainMenu);
    }

    protected final void onMainMenuExit()
    {
        closeMenuNow();
    }

    /**
     * The result depends only on the second entry: true when it equals optionsMenu's second entry,
     * and false for arrays shorter than two.
     */
    public final boolean isOptionsMenu(int[] menu)
    {
        boolean flag = false;
        if (menu.length < 2)
        {
            return false;
        }
        for (int i = 0; i < 2; ++i)
        {
            if (menu[i] != optionsMenu[i])
            {
                flag = false;
            }

            if ((i == 1) && (menu[i] == optionsMenu[i]))
            {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Like isOptionsMenu, but tested against mainMenu's second entry.
     */
    public final boolean isMainMenu(int[] menu)
    {
        boolean flag = false;
        if ((menu != null) && (menu.length < 2))
        {
            return false;
        }
        for (int i = 0; i < 2; ++i)
        {
            if (menu[i] != mainMenu[i])
            {
                flag = false;
            }

            if ((i == 1) && (menu[i] == mainMenu[i]))
            {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Draws the top menu's items 19 pixels apart from y 78, with a box around the selected one.
     * The main menu is drawn 20 pixels higher by translating the graphics, which is undone at the
     * end, and it also sets soft key 207.
     */
    protected final void drawSelectedMenu(Graphics g)
    {
        int[] currentMenu = (int[]) menuStack.peek();

        if (isOptionsMenu(currentMenu))
        {
            drawString(g, getString(18), 0, 104, 45, 3, 16685063);
        }
        if (isMainMenu(currentMenu))
        {
            g.translate(0, -20);
            setSoftKeys(207, -1);
        }

        for (int i = 0; i < currentMenu.length; ++i)
        {
            String text = getString(currentMenu[i]);
            boolean selected = i == menuCursor;

            drawString(g, text, 0, 18, 78 + 19 * i, 6,
                    selected ? 16685063
                            : (currentMenu[i] == 202) && RedFaction.operatorBuild ? 16777215
                                    : 14380042);

            if (selected)
            {
                int w = getStringWidth(0, text) + 4;
                int startY = 68 + 19 * i;
                int endX = 16 + w - 1;
                int endY = startY + 20 - 1;
                g.setColor(16685063);
                g.drawLine(16, startY, endX, startY);
                g.drawLine(16, startY, 16, endY);
                g.drawLine(16, endY, endX, endY);
                g.drawLine(endX, startY, endX, endY);
            }
        }
        if (isMainMenu(currentMenu))
        {
            g.translate(0, 20);
        }
    }

    public final void drawMainMenu(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        drawSprite(g, 240, 104, 104);
        drawSelectedMenu(g);
    }

    /**
     * Actions 1 and 6 move the cursor and action 8 picks the item; none of these act while the
     * pause text is up. getGameAction can throw IllegalArgumentException for a key code that is
     * not valid, which is caught so the soft key checks below still run. Choices are only stored
     * in pendingMenuAction. The cursor is then clamped to the menu, and a moved cursor refreshes
     * the soft keys.
     */
    public final void handleMenuNavigation(int keyCode)
    {
        if (menuStack.empty())
        {
            return;
        }

        int[] currentMenu = (int[]) menuStack.peek();
        if (null == currentMenu)
        {
            return;
        }

        int prevCursor = menuCursor;

        try
        {
            int gameAction = getGameAction(keyCode);
            if (!showingPauseText)
            {
                switch (gameAction)
                {
                    case 1:
                        --menuCursor;
                        break;

                    case 6:
                        ++menuCursor;
                        break;

                    case 8:
                        pendingMenuAction = currentMenu[menuCursor];
                        if (menuContains(17))
                        {
                            menuCursor = 0;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        catch (IllegalArgumentException ex)
        {
        }

        // Back keys pick 17, 16 or 20 depending on what the menu offers. Key -7 counts as back
        // only while the right soft key shows 10, and key -6 selects the item only while a left
        // soft key is shown.
        if (keyCode == -8)
        {
            if (menuContains(17))
            {
                pendingMenuAction = 17;
            }
            else if (menuContains(16))
            {
                pendingMenuAction = 16;
            }
            else if (menuContains(20))
            {
                pendingMenuAction = 20;
            }
        }
        else if ((keyCode == -7) && (softKeys[1] == 10))
        {
            if (menuContains(17))
            {
                pendingMenuAction = 17;
            }
            else
            {
                pendingMenuAction = 20;
            }
        }
        else if ((keyCode == -6) && (softKeys[0] != -1))
        {
            pendingMenuAction = currentMenu[menuCursor];
        }

        int[] shownMenu = (int[]) menuStack.peek();

        menuCursor = Math.max(0, menuCursor);
        menuCursor = Math.min(menuCursor, shownMenu.length - 1);

        if (prevCursor != menuCursor)
        {
            handleMenuSelection(shownMenu[menuCursor]);
        }
    }

    /**
     * Acts only in the options menu. Item 40 shows soft keys 3 and 10; any other item restores the
     * options defaults from MENU_DEFAULTS row 0, which are 14 and 10.
     */
    protected final void handleMenuSelection(int action)
    {
        if (optionsMenu == menuSourceStack.peek())
        {
            switch (action)
            {
                case 40:
                    setSoftKeys(3, 10);
                    return;

                default:
                    for (int i = 0; i < MENUS_WITH_DEFAULTS.length; i++)
                    {
                        if (optionsMenu == MENUS_WITH_DEFAULTS[i])
                        {
                            setSoftKeys(MENU_DEFAULTS[i][1], MENU_DEFAULTS[i][2]);
                            return;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each toggle item has two ids, one per label. With sound off every 21 becomes 22, and with it
     * on every 22 becomes 21; 23 and 24 follow hints, and 25 and 26 extra effects, in the same
     * way. The change is made in every stacked menu and in the static optionsMenu, so the menu
     * reopens with the same labels.
     */
    protected final void updateMenuAvailability()
    {
        int shown = 0;
        int hidden = 0;

        if (!isSoundEnabled())
        {
            shown = 21;
            hidden = 22;
        }
        if (isSoundEnabled())
        {
            shown = 22;
            hidden = 21;
        }

        replaceMenuItem(shown, hidden);
        replaceIn(shown, hidden, optionsMenu);

        shown = 0;
        hidden = 0;

        if (!isHintsEnabled())
        {
            shown = 23;
            hidden = 24;
        }
        if (isHintsEnabled())
        {
            shown = 24;
            hidden = 23;
        }

        replaceMenuItem(shown, hidden);
        replaceIn(shown, hidden, optionsMenu);

        shown = 0;
        hidden = 0;

        if (!isExtraEffectsEnabled())
        {
            shown = 25;
            hidden = 26;
        }
        if (isExtraEffectsEnabled())
        {
            shown = 26;
            hidden = 25;
        }

        replaceMenuItem(shown, hidden);
        replaceIn(shown, hidden, optionsMenu);
    }

    /**
     * Decides which ids survive filterMenu. 30 needs story progress inside the chapter range, 33 a
     * checkpoint reached, 35 a chapter beyond the first reached, 40 progress and no pause, and 25
     * and 26 the extra effects option. All other ids show.
     */
    protected final boolean isMenuItemVisible(int item)
    {
        switch (item)
        {
            case 25:
            case 26:
                return hasExtraEffectsOption();

            case 30:
                if ((plotProgress > 0) && (plotProgress < chapters.length))
                {
                    return true;
                }
                return false;

            case 33:
                if (levelStats[6] > 0)
                {
                    return true;
                }
                return false;

            case 35:
                if (maxChapterReached > 0)
                {
                    return true;
                }
                return false;

            case 40:
                if ((plotProgress > 0) && (plotProgress < chapters.length) && (!paused))
                {
                    return true;
                }
                return false;

            default:
                return true;
        }
    }

    protected final boolean menuContains(int action)
    {
        int[] menu = (int[]) menuStack.peek();
        for (int i = 0; i < menu.length; i++)
        {
            if (menu[i] == action)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one menu id. Most cases only request a screen through setMenuIds, passing a parameter
     * array the screen reads, or push a sub menu. Text screens take {title, body, callback, return
     * screen, auto scroll}; a missing entry means no callback, the main menu and no scrolling.
     */
    protected final void handleMenuAction(int action)
    {
        switch (action)
        {
            case 16:
                if (paused)
                {
                    enterMenuStack(exitConfirmMenu);
                    return;
                }
                // Outside the pause menu, 16 opens a text page with title 48, body 49 and callback
                // 16. Confirming it runs handleCallback(16), which starts the exit slide show.
                setMenuIds(18, new int[] {
                        48, 49, action });
                return;

            case 17:
                clearKeys();
                closeToMenu();
                return;

            case 18:
                enterMenuStack(optionsMenu);
                updateMenuAvailability();
                return;

            case 19:
                enterMenuStack(quitConfirmMenu);
                return;

            case 20:
                // Back from the difficulty menu during chapter select returns to chapter select.
                // At the bottom of the stack it goes to the main menu screen, and otherwise it
                // pops one level.
                if ((menuSourceStack.peek() == difficultyMenu) && (selectedChapter != -1))
                {
                    setMenuIds(21, null);
                    return;
                }
                if (menuStack.size() == 1)
                {
                    setMenuIds(17, null);
                    return;
                }
                closeMenuNow();
                return;

            case 21:
            case 22:
                toggleSound();
                updateMenuAvailability();

                // Turning sound on restarts music: sound 0 in menus, sound 1 while paused.
                if (isSoundEnabled())
                {
                    if (!paused)
                    {
                        playSound(0);
                        return;
                    }
                    playSound(1);
                    return;
                }
                break;

            case 23:
            case 24:
                toggleHints();
                updateMenuAvailability();
                return;

            case 25:
            case 26:
                toggleExtraEffects();
                updateMenuAvailability();
                return;

            case 27:
                if (paused)
                {
                    showingPauseText = true;
                    // While paused, the instructions appear inside the pause overlay instead of on
                    // a new screen.
                    showBriefing(27, 45);
                    return;
                }
                setMenuIds(18, new int[] {
                        27, 45 });
                return;

            case 28:
                // enterTextScreen formats body 46 with the application version.
                setMenuIds(18, new int[] {
                        28, 46, -1, 17, 0 });
                return;

            case 29:
                enterMenuStack(playMenu);
                return;

            case 30:
                selectedChapter = -1;
                startChapter(false);
                return;

            case 31:
                selectedChapter = -1;
                enterMenuStack(difficultyMenu);
                return;

            case 32:
                enterMenuStack(restartConfirmMenu);
                return;

            case 33:
                // Restarts from the last checkpoint with the saved difficulty; startChapter(true)
                // restores levelStats from checkpointStats.
                difficulty = savedDifficulty;
                closeTopDialog();
                startChapter(true);
                return;

            case 34:
                setMenuIds(20, new int[] {
                        0 });
                return;

            case 35:
                setMenuIds(21, null);
                return;

            case 37:
                // While paused, the pause menu is closed first; otherwise the top dialog, the
                // death menu, is closed.
                if (paused)
                {
                    closeToMenu();
                }
                else
                {
                    closeTopDialog();
                }

                setMenuIds(17, null);
                return;

            case 38:
                setMenuIds(22, new int[] {
                        1 });
                return;

            case 39:
                if (paused)
                {
                    closeToMenu();
                    popSoftKeys();
                }
                else
                {
                    closeTopDialog();
                }

                startChapter(false);
                return;

            case 40:
                setMenuIds(19, new int[] {
                        40 });
                return;

            case 41:
                openDialog(3, null);
                break;

            case 43:
            case 44:
                // The difficulty is the cursor position in difficultyMenu, 0 or 1. A picked
                // chapter starts at once. With story progress, a warning text with callback 31
                // comes first; otherwise name entry opens, and confirming it starts the new game.
                difficulty = (byte) menuCursor;

                if (selectedChapter != -1)
                {
                    startChapter(false);
                    return;
                }
                if ((plotProgress > 0) && (plotProgress < chapters.length))
                {
                    setMenuIds(18, new int[] {
                            48, 50, 31 });
                    return;
                }
                setMenuIds(19, new int[] {
                        31 });
                return;

            case 200:
                setMenuIds(18, new int[] {
                        200, 204, 203 });
                return;

            case 201:
                setMenuIds(18, new int[] {
                        205, 206, 15 });
                return;

            case 202:
                // 202 runs the extra item in operator builds and requests exit in others.
                if (RedFaction.operatorBuild)
                {
                    onExtraMenuItem();
                    menuCursor = 0;
                    return;
                }
                exitRequested = true;
                return;

            default:
                break;
        }
    }

    /**
     * Resets progress and scores, keeps the chosen difficulty as savedDifficulty, and starts
     * chapter 0.
     */
    protected final void startNewGame(byte mode)
    {
        stopSounds(true);
        resetChapterState();
        resetChapterScores();
        savedDifficulty = difficulty;
        startChapter(false);
    }

    protected final void replaceMenuItem(int oldItem, int newItem)
    {
        for (int i = 0; i < menuStack.size(); i++)
        {
            replaceIn(oldItem, newItem, (int[]) menuStack.elementAt(i));
        }
    }

    /**
     * Replaces every occurrence in place, so arrays already on the stack change while they are
     * shown.
     */
    protected final void replaceIn(int oldItem, int newItem, int[] menu)
    {
        for (int i = 0; i < menu.length; i++)
        {
            if (menu[i] == oldItem)
            {
                menu[i] = newItem;
            }
        }
    }

    /**
     * Counts the visible ids and copies them into menu when menu is given. It is called once with
     * null to size the array and again to fill it.
     */
    protected final int filterMenu(int[] actions, int[] menu)
    {
        int count = 0;

        for (int i = 0; i < actions.length; i++)
        {
            if (isMenuItemVisible(actions[i]))
            {
                if (menu != null)
                {
                    menu[count] = actions[i];
                }

                count++;
            }
        }

        return count;
    }

    /**
     * Starts a new stack holding one menu and clears any confirm text.
     */
    protected final void pushMenu(int[] actions)
    {
        menuStack.removeAllElements();
        menuSourceStack.removeAllElements();
        menuCursor = 0;
        menuScroll = 0;

        enterMenuStack(actions);
        textLines = null;
    }

    /**
     * Pushes the filtered menu together with its source. When the source is listed in
     * MENUS_WITH_DEFAULTS, the cursor and soft keys come from MENU_DEFAULTS. Confirm menus get
     * their question wrapped: 51 for restart, 52 for quit, 49 for exit.
     */
    protected final void enterMenuStack(int[] actions)
    {
        int[] menu = new int[filterMenu(actions, null)];
        filterMenu(actions, menu);

        menuStack.push(menu);
        menuSourceStack.push(actions);

        menuScroll = 0;
        menuCursor = 0;

        for (int i = 0; i < MENUS_WITH_DEFAULTS.length; i++)
        {
            if (actions == MENUS_WITH_DEFAULTS[i])
            {
                menuCursor = MENU_DEFAULTS[i][0];

                if ((MENU_DEFAULTS[i][1] != -1) || (MENU_DEFAULTS[i][2] != -1))
                {
                    pushSoftKeys(MENU_DEFAULTS[i][1], MENU_DEFAULTS[i][2]);
                }
                break;
            }
        }

        int textId = -1;
        if (restartConfirmMenu == actions)
        {
            textId = 51;
        }
        else if (quitConfirmMenu == actions)
        {
            textId = 52;
        }
        else if (exitConfirmMenu == actions)
        {
            textId = 49;
        }

        if (textId != -1)
        {
            textLines = wrapText(getString(textId), 0, 178);
        }
    }

    /**
     * Pops one level, and pops soft keys exactly when enterMenuStack pushed them for that source,
     * keeping the soft key stack balanced. The cursor returns to 0, not to its earlier position.
     */
    protected final void closeMenuNow()
    {
        int[] actions = (int[]) menuSourceStack.peek();

        menuStack.pop();
        menuSourceStack.pop();

        menuScroll = 0;

        for (int i = 0; i < MENUS_WITH_DEFAULTS.length; i++)
        {
            if (actions == MENUS_WITH_DEFAULTS[i])
            {
                if ((MENU_DEFAULTS[i][1] != -1) || (MENU_DEFAULTS[i][2] != -1))
                {
                    popSoftKeys();
                }

                break;
            }
        }

        menuCursor = 0;
        textLines = null;
    }

    /**
     * Switches to the main menu screen immediately, then pushes the menu on top of the main menu.
     */
    protected final void pushMenuWithClose(int[] actions)
    {
        setMenu(17, null);
        enterMenuStack(actions);
    }

    /**
     * Hidden during cutscenes. The health and shield bars are drawn full in the frame sprite, and
     * their empty part is covered from the right: with hp 50 of 100, fw is 28*50/100 = 14 and x 44
     * to 57 is covered. Ammo counts show only for weapons whose row has a positive entry 13.
     */
    public final void drawHud(Graphics g)
    {
        if (isCutsceneActive())
        {
            return;
        }
        switch (hudMode)
        {
            case 1:
                drawSprite(g, 221, 0, 0);
                drawSprite(g, 222, 208, 0);

                if (null != hero)
                {
                    int fw = 28 * hero.hp / hero.stats.getMaxHp();
                    g.setColor(1325063);
                    g.fillRect(30 + fw, 5, 28 - fw, 7);
                    int sw = 24 * Unit.shieldPool / Unit.rollPercent();
                    g.setColor(1325063);
                    g.fillRect(34 + sw, 15, 24 - sw, 7);
                    drawSprite(g, 233 + hero.animIndex, 208, 0);
                    if (hero.stats.weapons[hero.animIndex][13] > 0)
                    {
                        drawString(g, Integer.toString(hero.getReserve()), 0, 171, 12, 3, 1993984);
                        drawString(g, Integer.toString(hero.getMagazine()), 0, 192, 12, 3, 16510218);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the back image whole, then the front image clipped to the area, and restores the
     * caller's clip. The loading bar uses this with an area width proportional to progress.
     */
    public final void drawClipped(Graphics g, int x, int y, int areaX,
            int areaY, int areaW, int areaH, int backImage, int frontImage)
    {
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();
        if (backImage >= 0)
        {
            drawSprite(g, backImage, x, y);
        }
        g.clipRect(areaX, areaY, areaW, areaH);
        drawSprite(g, frontImage, x, y);
        g.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /**
     * Runs inside setMenu's loading page. The map loads with only the base resource, which is
     * released again, and then the chapter's resources load while progress goes from 100 to 800.
     * The script is read from Levels.bin at the chapter's index, unit paths first and triggers
     * after. Type 1 triggers fire, event 34 replays the current checkpoint, and past a checkpoint
     * its state is restored. The camera then snaps to its target and the event-37 actions are
     * counted.
     */
    protected final void startLevel()
    {
        transform = LEVEL_TRANSFORM;
        hudMode = 1;
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        viewWidth = clipWidth;
        viewHeight = clipHeight;
        stateFlags |= 0x1001;
        loadedChapter = currentChapter;
        shakeTime = 0;

        requestResource(chapterBaseResources[loadedChapter]);
        loadResources(false, 0, 0);
        ensureTileMap();
        tileMap.load(screenParams[1]);
        releaseResource(chapterBaseResources[loadedChapter]);

        updateLoadingProgress(100);

        for (int i = 0; i < chapterResources[loadedChapter].length; ++i)
        {
            requestResource(chapterResources[loadedChapter][i]);
        }
        loadResources(true, 100, 800);

        startScript();

        try
        {
            DataInputStream stream = openResource("/Levels.bin", screenParams[2]);
            readPathData(stream);

            updateLoadingProgress(850);
            readEffects(stream);
            stream.close();
        }
        catch (Exception ex)
        {
        }

        updateLoadingProgress(900);

        fireTriggers((byte) 1);

        updateLoadingProgress(950);

        sendEvent(-1, 34, levelStats[6], 0);
        if (levelStats[6] > 0)
        {
            restoreCheckpoint();
        }

        updateScroll(true);

        updateView(0, false);

        updateLoadingProgress(1000);

        countStatusFlags();
    }

    /**
     * Counts type 11 actions whose event field, the third option, is 37, the event that raises
     * levelStats[5]; the summary shows the two as a ratio.
     */
    private final void countStatusFlags()
    {
        secretCount = 0;
        for (int i = 0; i < actionOffsets.size; ++i)
        {
            int actionOffset = actionOffsets.data[i];
            int actionType;
            if ((actionType = actions.data[actionOffset + 0]) == 11 && actions.data[actionOffset + 1 + 2] == 37)
            {
                ++secretCount;
            }
        }
    }

    /**
     * Records the trigger states, hero position, hp and shield pool; hero must exist.
     */
    protected final void saveCheckpoint()
    {
        saveTriggerStates();
        copyVector(checkpointPos, hero.pos);
        checkpointHp = hero.hp;
        checkpointShield = Unit.shieldPool;
    }

    protected final void restoreCheckpoint()
    {
        restoreTriggerStates();
        copyVector(hero.pos, checkpointPos);
        hero.hp = checkpointHp;
        Unit.shieldPool = checkpointShield;
    }

    /**
     * Releases what startLevel requested for loadedChapter, closes the unit stream, and drops the
     * script and the map.
     */
    protected final void endLevel()
    {
        for (int i = 0; i < chapterResources[loadedChapter].length; ++i)
        {
            releaseResource(chapterResources[loadedChapter][i]);
        }

        closeUnitStream();
        stopScript();
        tileMap.release();
        tileMap = null;
    }

    /**
     * Pickup pass over visible units that lack flag 0x4000 in their own or default flags and lie
     * within twice the hero's aim_level in grid distance. Types 15, 16, 46, 57 and 58 are applied
     * to the hero and skipped when the call reports nothing taken. A taken unit respawns later if
     * flagged 0x8000 and is otherwise removed through global event 0. Other types count only with
     * AI flag 0x100 in state 1, and are then dropped from spawnedUids. The shake and the triggers
     * are updated last.
     */
    protected final void updateLevel(int dt)
    {
        Vector list;
        int count = (list = getVisibleUnits()).size();

        for (int i = 0; i < count; ++i)
        {
            Unit unit;

            if ((((unit = (Unit) list.elementAt(i)).flags | unit.stats.defaultFlags) & 0x4000) == 0
                    && unit.gridDistanceTo(hero) <= 2 * hero.stats.aim_level)
            {
                switch (unit.stats.typeId)
                {
                    case 15:
                        if (!hero.changeHp(unit.hp, false))
                        {
                            continue;
                        }
                        break;

                    case 16:
                        if (!hero.addReserve(1, unit.hp))
                        {
                            continue;
                        }
                        break;

                    case 46:
                        // Type 46 sets the shield pool to rollPercent() and is skipped when the
                        // pool already equals that value.
                        if (Unit.rollPercent() == Unit.shieldPool)
                        {
                            continue;
                        }
                        Unit.shieldPool = Unit.rollPercent();
                        break;

                    case 57:
                        if (!hero.addReserve(2, unit.hp))
                        {
                            continue;
                        }
                        break;

                    case 58:
                        if (!hero.addReserve(3, unit.hp))
                        {
                            continue;
                        }
                        break;

                    default:
                        if ((0 != (unit.aiFlags & 0x100)) && (1 == unit.getState()))
                        {
                            onUnitRemoved(unit);
                            break;
                        }
                        continue;
                }

                if (((unit.flags | unit.stats.defaultFlags) & 0x8000) != 0)
                {
                    scheduleRespawn(unit);
                }
                else
                {
                    queueEvent(0, -1, 0, unit.uid, 0);
                }
            }
        }

        if (shakeTime > 0)
        {
            shakeX = random(shakeAmount * 2) - shakeAmount;
            shakeY = random(shakeAmount * 2) - shakeAmount;
            shakeTime -= dt;
        }
        else
        {
            shakeX = 0;
            shakeY = 0;
        }

        checkTriggers();
    }

    /**
     * Marks the unit with 0x4020, whose 0x4000 part keeps it out of the pickup pass. If any unit
     * of the same type for which checkStat(32768) holds still lacks 0x4000, nothing is scheduled.
     * Once all of them are taken, one is picked at random and sent event 6 after 15000, with p1
     * 16416, the same 0x4020 mask.
     */
    protected final void scheduleRespawn(Unit unit)
    {
        unit.flags |= 0x4020;
        respawnCandidates.removeAllElements();

        for (int i = 0; i < units.size(); ++i)
        {
            Unit other;

            if ((other = (Unit) units.elementAt(i)).stats.typeId == unit.stats.typeId && other.checkStat(32768))
            {
                if (!other.checkStat(16384))
                {
                    return;
                }
                respawnCandidates.addElement(other);
            }
        }

        queueEvent(15000, ((Unit) respawnCandidates.elementAt(random(respawnCandidates.size()))).uid,
                6, 16416, 0);
    }

    /**
     * Draws only the HUD; the world itself is painted by paintLayer.
     */
    protected final void drawLevel(Graphics g)
    {
        if (!super.hudHidden)
        {
            drawHud(g);
        }
    }

    protected final void startShake(int time, int amount)
    {
        shakeTime = time;
        shakeAmount = amount;
    }

    /**
     * Resuming copies the checkpoint stats, including the checkpoint number in [6]; otherwise both
     * arrays are zeroed.
     */
    public final void initStats(boolean loadFromSave)
    {
        if (loadFromSave)
        {
            System.arraycopy(checkpointStats, 0, levelStats, 0, 7);
            return;
        }
        clearStats();
    }

    public final void clearStats()
    {
        for (int i = 0; i < 7; ++i)
        {
            levelStats[i] = 0;
            checkpointStats[i] = 0;
        }
    }

    /**
     * Records the number, then copies the stats as they are now.
     */
    public final void setCheckpoint(int checkpoint)
    {
        levelStats[6] = checkpoint;
        System.arraycopy(levelStats, 0, checkpointStats, 0, 7);
    }

    /**
     * 100 if levelStats[1] is set, plus [2], [3] and [4], plus 10 per [5]. Stats 1, 12, 3, 5 and 2
     * give 100 + 12 + 3 + 5 + 20 = 140.
     */
    public final int computeScore()
    {
        int score = 0;

        if (levelStats[1] > 0)
        {
            score += 100;
        }

        score += levelStats[2] * 1;
        score += levelStats[3] * 1;
        score += levelStats[4] * 1;
        score += levelStats[5] * 10;

        return score;
    }

    protected final void drawBackdrop(Graphics g, int x,
            int y, int width, int height)
    {
        drawSprite(g, 228, x, y);
    }

    /**
     * Alternates every 200 ms of frameTime: off for 0 to 199, on for 200 to 399.
     */
    protected final boolean isBlinkOn()
    {
        if (frameTime / 200L % 2L != 0L)
        {
            return true;
        }
        return false;
    }

    /**
     * Calls nest. Only the outermost call stops sounds (for chapter pages), wraps the description
     * for paging and resets progress; linesPerPage is 126 / font height. Every call sets the page
     * type and screen mode and repaints at progress 0.
     */
    public final void beginLoading(String title, String text, boolean showProgress)
    {
        simpleLoading = showProgress;
        if (loadingDepth++ == 0)
        {
            if (!simpleLoading)
            {
                stopSounds(false);
            }
            textScroll = 0;
            linesPerPage = 126 / getFontHeight(0);

            if (text != null)
            {
                textLines = wrapText(text, 0, 178);
            }
            else
            {
                textLines = null;
            }

            loadingProgress = 0;
        }

        screenMode = simpleLoading ? 0 : 1;
        updateLoadingProgress(0);
    }

    /**
     * Sets progress to 1000. With instant, the loading level stays open, so the chapter page waits
     * for a key in updateLoadingScreen; otherwise the level is closed now.
     */
    public final void finishLoading(boolean instant)
    {
        updateLoadingProgress(1000);

        if (instant)
        {
            clearKeys();
            return;
        }
        popLoadingDialog();
    }

    /**
     * Ignored outside loading or when the value would go backwards. Otherwise it repaints
     * immediately so the bar moves during long loads.
     */
    public final void updateLoadingProgress(int position)
    {
        if ((loadingDepth > 0) && (position >= loadingProgress))
        {
            loadingProgress = position;
            Console.logMemory();
            Console.log("Loading_UpdateProgress: " + loadingProgress);
            repaintNow();
        }
    }

    /**
     * Keeps idleTime at 0 while the page is up. The description can be paged during loading. At
     * 1000 the page offers continue on the last page and next otherwise. Continuing resets the
     * base key state, closes the loading level and, on level screens, sets the pause soft key
     * through leaveScreen.
     */
    public final void updateLoadingScreen()
    {
        super.idleTime = 0L;
        boolean last = true;

        if (null != textLines)
        {
            if (textScroll + linesPerPage < textLines.size())
            {
                last = false;
            }

            if (isActionPressed(1))
            {
                textScroll = textScroll - linesPerPage >= 0 ? textScroll - linesPerPage : 0;
            }
            else if (isActionPressed(6) || isActionPressed(8) || isKeyPressed(-6))
            {
                textScroll = last ? textScroll : textScroll + linesPerPage;
            }
        }

        if (loadingProgress >= 1000)
        {
            setSoftKeys(last ? 3 : 6, textScroll + linesPerPage < textLines.size() ? 4
                    : -1);

            if ((last && (isActionPressed(8) || isKeyPressed(-6)))
                    || ((super.softKeys[1] == 4) && isKeyPressed(-7)))
            {
                super.reset();
                popLoadingDialog();
                leaveScreen();
            }
        }
    }

    /**
     * Only the outermost close clears the text and the soft keys.
     */
    protected final void popLoadingDialog()
    {
        if (--loadingDepth == 0)
        {
            textLines = null;
            screenMode = simpleLoading ? 0 : 1;
            setSoftKeys(-1, -1);
        }
    }

    /**
     * The chapter page draws the title and a page of the description. While loading it shows the
     * progress bar, 124 * progress / 1000 pixels wide, so 500 gives 62; once loading is done it
     * shows up and down arrows for paging instead.
     */
    protected final void drawLoadingScreen(Graphics g)
    {
        if (simpleLoading)
        {
            drawLoadingBar(g);
            return;
        }

        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        drawSprite(g, 240, 104, 104);
        drawLines(g, wrapText(chapterTitles[currentChapter], 0, 208), 0, 104, 52,
                3, 16685063);

        if ((null != textLines) && (!textLines.isEmpty()))
        {
            int h = getFontHeight(0) - 3;
            for (int i = textScroll; i < Math.min(textLines.size(),
                    textScroll + linesPerPage); ++i)
            {
                drawString(g, (String) textLines.elementAt(i), 0, 15, 75 + (i - textScroll) * h - 10, 20, 16685063);
            }
        }

        if (1000 == loadingProgress)
        {
            if (textScroll > 0)
            {
                drawSprite(g, 155, 104, 182);
            }

            if (textScroll + linesPerPage < textLines.size())
            {
                drawSprite(g, 154, 104, 188);
                return;
            }
        }
        else
        {
            drawClipped(g, 103, 198, 41, 197, 124 * loadingProgress / 1000, 3, 161, 162);
        }
    }

    /**
     * Fills 100 * progress / 1000 pixels of the bar, so 450 gives 45.
     */
    private final void drawLoadingBar(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        drawString(g, getString(2), 0, 104, 104, 3, 16777215);

        int barY = 104 + getFontHeight(0);

        g.setColor(16777215);
        g.drawRect(52, barY, 103, 6);
        g.fillRect(54, barY + 2, 100 * loadingProgress / 1000, 3);
    }

    /**
     * Toggles the pause menu, using ingameMenu as its items.
     */
    public final void closeToMenu()
    {
        togglePause(ingameMenu);
    }

    /**
     * Allowed only on level screens, not while loading, and not under a dialog that holds back
     * screen changes.
     */
    public final boolean canOpenOverlay()
    {
        if ((0 == (currentScreen & 0x10)) && (loadingDepth <= 0) && allowsScreenChange())
        {
            return true;
        }
        return false;
    }

    /**
     * Flips paused. Pausing stops sounds, pushes an empty soft key set and starts a fresh menu
     * stack; unpausing pops both again.
     */
    public final void togglePause(int[] menu)
    {
        if (!canOpenOverlay())
        {
            return;
        }

        textLines = null;
        pauseMenuItems = menu;
        paused = !paused;

        if (paused)
        {
            stopSounds(false);
            pushSoftKeys(-1, -1);
            pushMenu(pauseMenuItems);
            return;
        }
        closeMenuNow();
        popSoftKeys();
    }

    /**
     * While the instructions page is open inside the pause overlay, back closes it, and otherwise
     * the page scrolls.
     */
    public final void updateFrameOverlay()
    {
        if (showingPauseText)
        {
            if (isExitPressed())
            {
                exitTextScreen();
                showingPauseText = false;
            }
            scrollText(0);
        }
    }

    /**
     * Draws the in-game menu under header string 55, or the instructions page. A confirm question,
     * when present, covers the upper part.
     */
    public final void drawPauseOverlay(Graphics g)
    {
        if (!paused)
        {
            return;
        }

        if (showingPauseText)
        {
            drawBriefingText(g);
            return;
        }

        drawOverlayHeader(g, 55);
        drawOverlayList(g);

        if (null != textLines)
        {
            g.setColor(0);
            g.fillRect(0, 4, 208, 101);
            drawLines(g, textLines, 0, 104, 54, 3, 16357900);
        }
    }

    /**
     * Draws the background sprite, a black strip at the bottom and an optional boxed title; -1
     * omits the title.
     */
    public final void drawOverlayHeader(Graphics g, int titleId)
    {
        drawSprite(g, 224, 104, 101);
        g.setColor(0);
        g.fillRect(0, 198, 208, 10);

        if (titleId != -1)
        {
            drawLinesBoxed(g, wrapText(getString(titleId), 0, 188), 0, 10, 121, 6, 0, 16750094);
        }
    }

    /**
     * Shows at most two items and scrolls so the cursor stays in view: cursor 3 with scroll 0
     * gives scroll max(0, 3 - 2 + 1) = 2. Arrows appear when items lie above or below.
     */
    public final void drawOverlayList(Graphics g)
    {
        int[] currentMenu = (int[]) menuStack.peek();
        int visible = Math.min(2, currentMenu.length);

        menuScroll = Math.max(menuScroll, menuCursor - visible + 1);
        menuScroll = Math.min(menuScroll, menuCursor);

        for (int i = 0; i < visible; ++i)
        {
            int idx = menuScroll + i;
            boolean selected = idx == menuCursor;
            String text = getString(currentMenu[idx]);

            drawString(g, text, 0, 12, 152 + 19 * i, 6, selected ? 16685063 : 14380042);

            if (selected)
            {
                int lw = getStringWidth(0, text) + 4;
                int startY = 143 + 19 * i;
                int endX = 10 + lw - 1;
                int endY = startY + 20 - 1;

                g.setColor(16685063);
                g.drawLine(10, startY, endX, startY);
                g.drawLine(10, startY, 10, endY);
                g.drawLine(10, endY, endX, endY);
                g.drawLine(endX, startY, endX, endY);
            }
        }

        if (menuScroll > 0)
        {
            drawSprite(g, 155, 104, 140);
        }

        if (menuScroll + visible < currentMenu.length)
        {
            drawSprite(g, 154, 104, 197);
        }
    }

    /**
     * Opened as dialog 1 at level end. The score is stored, together with stats 2 to 5, only when
     * it beats the chapter's best, and is then saved.
     */
    protected final void showSummary()
    {
        summaryItems = SUMMARY_ITEMS;
        pushSoftKeys(15, 5);
        playSound(6);

        int score;

        if ((score = computeScore()) > chapterScores[currentChapter][0])
        {
            int[] newStats = new int[5];
            newStats[0] = score;
            newStats[1] = levelStats[2];
            newStats[2] = levelStats[3];
            newStats[3] = levelStats[4];
            newStats[4] = levelStats[5];
            storeChapterScore(newStats);
        }
    }

    protected final void closeSummary()
    {
        popSoftKeys();
    }

    /**
     * Input for the summary dialog. Confirm moves on to the next chapter; in demos the later of
     * the two requests wins, so the text page 200/204 with callback 203 opens. Key -7 asks for a
     * restart through dialog 4 with text 51.
     */
    protected final void handleBriefingInput()
    {
        if (!isKeyPressed(-6) && !isActionPressed(8))
        {
            if (isKeyPressed(-7))
            {
                confirmTextId = 51;
                openDialog(4, null);
            }
            return;
        }
        if (RedFaction.isDemo)
        {
            closeTopDialog();
            setMenuIds(17, null);
            setMenuIds(18, new int[] {
                    200, 204, 203 });
            return;
        }
        nextChapter();
        closeTopDialog();
    }

    protected final void drawSummaryBackground(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 208, 10);
        g.fillRect(0, 198, 208, 10);

        drawSprite(g, 226, 104, 104);
        g.setColor(16750094);
        g.fillRect(0, -4, 208, 30);
        drawStringBoxed(g, getString(73), 0, 7, 11, 6, 0, 16750094);
    }

    /**
     * Rows are 20 pixels apart from y 46, with the label on the left and the value right-aligned
     * at x 201. The total of every chapter's best score is shown at the bottom.
     */
    protected final void drawSummary(Graphics g)
    {
        drawSummaryBackground(g);

        g.setColor(11632385);
        g.fillRect(0, 164, 208, 1);

        for (int i = 0; i < summaryItems.length; ++i)
        {
            int offset = 20 * i;

            drawString(g, getString(summaryItems[i]), 0, 9, 46 + offset,
                    6, 15701760);
            drawString(g, summaryText(summaryItems[i]), 0, 201, 46 + offset,
                    10, 11632385);
        }

        drawString(g, getString(87), 0, 9, 176, 6, 11632385);
        drawString(g, summaryText(87), 0, 201, 176, 10, 11632385);
    }

    /**
     * Maps a label id to its value. 79 is the play time as minutes:seconds, so 125000 ms gives
     * 02:05, and 84 shows the count found over secretCount.
     */
    private final String summaryText(int type)
    {
        switch (type)
        {
            case 79:
                return formatTime(levelStats[0], false, true, true, false);

            case 80:
                return Integer.toString(levelStats[2]);

            case 81:
            case 82:
                return Integer.toString(levelStats[3]);

            case 83:
                return Integer.toString(levelStats[4]);

            case 84:
                return Integer.toString(levelStats[5]) + "/" + Integer.toString(secretCount);

            case 85:
                return Integer.toString(hero.stats.getMaxHp() - hero.hp);

            case 86:
                return Integer.toString(computeScore());

            case 87:
                return Integer.toString(sumScoreColumn(0));

            default:
                return "";
        }
    }

    /**
     * The death dialog uses a fresh menu stack; closeDeathMenu pops it together with its soft
     * keys.
     */
    protected final void openDeathMenu()
    {
        pushMenu(deathMenu);
        pushSoftKeys(3, -1);
    }

    protected final void closeDeathMenu()
    {
        closeMenuNow();
        popSoftKeys();
    }

    protected final void drawDeathMenu(Graphics g)
    {
        drawStringBoxed(g, getString(74), 0, 7, 54, 6, 1259271, 16776960);

        g.setColor(16776960);
        g.fillRect(0, 65, 208, 72);
        g.setColor(1259271);
        g.fillRect(0, 66, 208, 70);

        g.setColor(16776960);
        g.fillRect(0, 190, 208, 18);
        g.setColor(1259271);
        g.fillRect(0, 191, 208, 17);

        int[] menu = (int[]) menuStack.peek();
        for (int i = 0; i < menu.length; ++i)
        {
            drawString(g, getString(menu[i]), 0, 8, 81 + 19 * i, 6, i == menuCursor ? 16776960 : 11312384);
        }
    }

    /**
     * Reads {title, body, callback, return screen, auto scroll}; missing entries give callback -1
     * and return screen 17. Body 46 gets the MIDlet-Version property, or 1.0 if it is absent,
     * through formatString. With auto scroll the text moves at 1310720 per second in fixed point,
     * twice the 655360 step, and wraps after the text height plus 126.
     */
    protected final void enterTextScreen()
    {
        textTitle = screenParams[0];

        if (screenParams.length > 2)
        {
            callbackId = screenParams[2];
        }
        else
        {
            callbackId = -1;
        }

        if (screenParams.length > 3)
        {
            returnScreen = screenParams[3];
        }
        else
        {
            returnScreen = 17;
        }

        if (46 != screenParams[1])
        {
            setText(getString(screenParams[1]));
        }
        else
        {
            String version = midlet.getAppProperty("MIDlet-Version");

            if (null == version)
            {
                version = "1.0";
            }

            setText(formatString(getString(screenParams[1]), new Object[] {
                    version }));
        }

        if ((screenParams.length > 4) && (screenParams[4] != 0))
        {
            autoScroll = true;
            scrollSpeed = 1310720;
            scrollPos = 0;
            scrollLength = toFixed(getFontHeight(0) * textLines.size() + 126);
        }
        updateBriefingButtons();
    }

    /**
     * Shows a text page inside the pause overlay without changing screens.
     */
    protected final void showBriefing(int title, int message)
    {
        textTitle = title;
        callbackId = -1;
        returnScreen = 17;
        setText(getString(message));
        updateBriefingButtons();
        clearKeys();
    }

    /**
     * Soft keys depend on the callback: 15 gives 15 and 10, 203 gives 203 and 10, any other
     * callback gives 8 and 9. With no callback the left key is 6 when the text exceeds one page
     * and does not auto scroll, and the right key is 10.
     */
    protected final void updateBriefingButtons()
    {
        if (callbackId == 15)
        {
            pushSoftKeys(15, 10);
            return;
        }
        if (callbackId == 203)
        {
            pushSoftKeys(203, 10);
            return;
        }
        if (-1 != callbackId)
        {
            pushSoftKeys(8, 9);
            return;
        }
        pushSoftKeys(textLines.size() > linesPerPage && !autoScroll ? 6 : -1, 10);
    }

    /**
     * Null clears the page. The text wraps to 178 by 126 pixels in font 0, and auto scroll is
     * turned off; enterTextScreen turns it on afterwards if asked.
     */
    protected final void setText(String message)
    {
        if (null == message)
        {
            textLines = null;
            return;
        }
        setWrappedText(message, 178, 126, -1 == callbackId ? 0 : 0);
        autoScroll = false;
    }

    protected final void exitTextScreen()
    {
        textLines = null;
        popSoftKeys();
    }

    /**
     * Runs a text page's confirm action: 15 returns to returnScreen with the difficulty menu, 16
     * starts the exit slides, 31 opens name entry for a new game, 34 empties the high scores, 56
     * toggles sound and 203 requests exit.
     */
    protected final void handleCallback(int id)
    {
        switch (id)
        {
            case 15:
                selectedChapter = -1;
                setMenuIds(returnScreen, difficultyMenu);
                return;

            case 16:
                setMenuIds(22, new int[] {
                        1 });
                return;

            case 31:
                setMenuIds(19, new int[] {
                        31 });
                return;

            case 34:
                highScores = new int[0];
                highScoreNames = new String[0];
                setMenuIds(20, null);
                return;

            case 56:
                toggleSound();
                setMenuIds(returnScreen, null);
                return;

            case 203:
                exitViaCallback = true;
                exitRequested = true;
                return;

            default:
                Console.log("Unknown callback");
                return;
        }
    }

    /**
     * Back returns to returnScreen and carries playMenu when the page was the new-game warning
     * (callback 31). Pages with a callback only wait for confirm; the others scroll.
     */
    protected final void updateBriefingMenu(int dt)
    {
        if (isExitPressed())
        {
            setMenuIds(returnScreen, callbackId == 31 ? playMenu : null);
            return;
        }
        if (-1 != callbackId)
        {
            if (isActionPressed(8) || isKeyPressed(-6))
            {
                handleCallback(callbackId);
            }
            return;
        }
        scrollText(dt);
    }

    protected final boolean isExitPressed()
    {
        if (!isKeyPressed(-7) && !isKeyPressed(-8))
        {
            return false;
        }
        return true;
    }

    protected final void scrollText(int dt)
    {
        if (autoScroll)
        {
            if (isActionPressed(1))
            {
                scrollSpeed -= 655360;
            }
            else if (isActionPressed(6))
            {
                scrollSpeed += 655360;
            }
            scrollSpeed = Math.max(0, Math.min(scrollSpeed, 2621440));
            scrollPos += scrollSpeed * dt / 1000;
            scrollPos %= scrollLength;
            return;
        }

        if (isActionPressed(1))
        {
            textScroll = Math.max(0, linesPerPage * (textScroll / linesPerPage - 1));

            if (textScroll + linesPerPage < textLines.size())
            {
                setSoftKey(0, 6);
                return;
            }
        }
        else if (isActionPressed(6) || isActionPressed(8) || isKeyPressed(-6))
        {
            int newPosition;

            if ((newPosition = textScroll + linesPerPage < textLines.size() ? textScroll + linesPerPage
                    : textScroll) + linesPerPage >= textLines.size())
            {
                setSoftKey(0, -1);
            }

            if (newPosition != textScroll)
            {
                textScroll = newPosition;
            }
        }
    }

    /**
     * Pages with a callback are centred around y 122, shifted up by half their height; other pages
     * start at y 59. Auto scroll pages are drawn by drawBriefingScroll.
     */
    protected final void drawBriefingText(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);

        drawSprite(g, 240, 104, 104);
        drawLines(g, wrapText(getString(textTitle), 0, 208), 0, 104, 45, 3, 16685063);

        if (null == textLines)
        {
            return;
        }
        if (autoScroll)
        {
            drawBriefingScroll(g);
            return;
        }

        int lineH = getFontHeight(0);
        int end = Math.min(textLines.size(), textScroll + linesPerPage);
        int y = 122 - end * lineH / 2;

        for (int i = textScroll; i < end; ++i)
        {
            if (-1 != callbackId)
            {
                drawString(g, (String) textLines.elementAt(i), 0, 104, y + (i - textScroll) * lineH, 17, 16685063);
            }
            else
            {
                drawString(g, (String) textLines.elementAt(i), 0, 15, 59 + (i - textScroll) * lineH, 20, 16685063);
            }
        }

        if (textScroll > 0)
        {
            drawSprite(g, 155, 104, 180);
        }

        if (textScroll + linesPerPage < textLines.size())
        {
            drawSprite(g, 154, 104, 186);
        }
    }

    /**
     * Clips to the text box and draws every line, starting from its bottom edge at y 185 and
     * moving up by scrollPos.
     */
    protected final void drawBriefingScroll(Graphics g)
    {
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();

        g.clipRect(15, 59, 178, 126);

        int lineH = getFontHeight(0);
        int y = fromFixed(scrollPos);

        for (int i = 0; i < textLines.size(); ++i)
        {
            drawString(g, (String) textLines.elementAt(i), 0, 15, 185 - y + lineH * i, 20, 16685063);
        }

        g.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /**
     * linesPerPage is how many lines fit in height; 126 pixels at font height 14 gives 9.
     */
    final void setWrappedText(String txt, int width, int height, int font)
    {
        textScroll = 0;
        linesPerPage = height / getFontHeight(font);
        textLines = wrapText(txt, font, width);
    }

    /**
     * Starts from the stored name, or from default text 58 when there is no name yet. The soft
     * keys offer confirm only when a name exists.
     */
    protected final void enterNameEntry()
    {
        pendingChar = '\0';
        nameBuffer = new StringBuffer(playerName.equals("") ? getString(58) : playerName);
        nameText = nameBuffer.toString();
        maxNameLength = 8;
        pushSoftKeys(playerName.equals("") ? -1 : 3, playerName.equals("") ? 10 : 7);
    }

    protected final void exitNameEntry()
    {
        nameBuffer = null;
        popSoftKeys();
    }

    /**
     * Confirm is key -6, or action 8 unless key 53 was also pressed this frame, which leaves that
     * key to text input. Back cancels the pending character, otherwise deletes the last one, and
     * with an empty name leaves the screen.
     */
    protected final void updateNameEntry()
    {
        if (!isKeyPressed(-6) && (!isActionPressed(8) || isKeyPressed(53)))
        {
            if (isKeyPressed(-7) || isKeyPressed(-8))
            {
                if ('\0' != pendingChar)
                {
                    pendingChar = '\0';
                }
                else if (nameBuffer.length() > 0)
                {
                    nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    nameText = nameBuffer.toString();
                }
                else
                {
                    confirmName2();
                }
            }
        }
        else
        {
            commitChar();
            if (nameText.length() > 0)
            {
                confirmName();
            }
        }

        // a pending multi-tap character is accepted after one second
        if ((int) (currentTime() - lastKeyTime) >= 1000)
        {
            commitChar();
        }

        boolean hideSoftKeys = (nameBuffer.length() == 0 && pendingChar == '\0');
        setSoftKeys(hideSoftKeys ? -1 : 3, hideSoftKeys ? 10 : 7);
    }

    /**
     * Appends the pending character when there is room; returns whether one was added.
     */
    protected final boolean commitChar()
    {
        if (nameBuffer.length() < maxNameLength && '\0' != pendingChar)
        {
            nameBuffer.append(pendingChar);
            nameText = nameBuffer.toString();
            pendingChar = '\0';

            return true;
        }
        return false;
    }

    /**
     * Digit keys 48 to 57 pick a character set from strings 59 to 68. Pressing the same key again
     * cycles the pending character: with the set abc, b becomes c and c becomes a. A different key
     * commits the pending character and, if the name has room, starts with the first character of
     * its own set.
     */
    protected final void handleNameKey(int keyCode)
    {
        switch (keyCode)
        {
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
                {
                    String charSet = getString(59 + (keyCode - 48));

                    if ((keyCode == lastKey) && ('\0' != pendingChar) && (1 < charSet.length()))
                    {
                        int index = charSet.indexOf(pendingChar);
                        pendingChar = charSet.charAt((-1 == index) ? 0 : ((index + 1) % charSet.length()));
                    }
                    else
                    {
                        commitChar();

                        if (nameBuffer.length() < maxNameLength)
                        {
                            pendingChar = charSet.charAt(0);
                        }
                    }

                    lastKey = keyCode;
                    lastKeyTime = currentTime();
                    break;
                }

            default:
                break;
        }
    }

    /**
     * The pending character is drawn after the name; without one, a blinking underscore marks the
     * next position while there is room.
     */
    protected final void drawNameEntry(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);

        drawSprite(g, 240, 104, 104);
        drawLines(g, wrapText(getString(57), 0, 194), 0, 104, 88, 33, 16685063);

        g.setColor(0);
        g.fillRect(16, 95, 174, 21);
        g.setColor(16685063);
        g.drawRect(16, 95, 173, 20);

        drawString(g, nameText, 0, 31, 105, 6, 14380042);

        if ('\0' != pendingChar)
        {
            drawString(g, String.valueOf(pendingChar), 0, 31 + getStringWidth(0, nameText), 105, 6, 16685063);
            return;
        }
        if (nameBuffer.length() < maxNameLength && isBlinkOn())
        {
            drawString(g, "_", 0, 31 + getStringWidth(0, nameText), 105, 6, 16685063);
        }
    }

    /**
     * Stores the name. From the new-game flow (31) the game starts; from options (40) the main
     * menu reopens with optionsMenu.
     */
    private final void confirmName()
    {
        playerName = nameText;
        switch (screenParams[0])
        {
            case 31:
                startNewGame((byte) 0);
                return;

            case 40:
                setMenuIds(17, optionsMenu);
                break;

            default:
                break;
        }
    }

    /**
     * Leaving with an empty name returns to playMenu or optionsMenu on the main menu screen,
     * depending on where entry started.
     */
    private final void confirmName2()
    {
        switch (screenParams[0])
        {
            case 31:
                setMenuIds(17, playMenu);
                return;

            case 40:
                setMenuIds(17, optionsMenu);
                break;

            default:
                break;
        }
    }

    /**
     * A non-zero parameter adds the total of every chapter's best score under playerName.
     */
    protected final void enterHighScores()
    {
        menuCursor = 0;

        boolean canAddScore = false;

        if (null != screenParams)
        {
            canAddScore = screenParams[0] != 0;
        }

        if (canAddScore)
        {
            insertHighScore(playerName, sumScoreColumn(0));
        }

        pushSoftKeys(highScoreNames.length > 0 ? 13 : -1,
                canAddScore ? 11 : 10);
    }

    protected final void exitHighScores()
    {
        menuCursor = 0;
        menuScroll = 0;
        popSoftKeys();
    }

    /**
     * Back returns to the main menu. Key -6 asks to clear the table through a text page with
     * callback 34 and return screen 20.
     */
    protected final void updateHighScores()
    {
        if (!isKeyPressed(-7) && !isKeyPressed(-8))
        {
            if (isKeyPressed(-6) && (highScoreNames.length > 0))
            {
                setMenuIds(18, new int[] {
                        48, 53, 34, 20 });
            }
            return;
        }
        setMenuIds(17, null);
    }

    protected final void drawHighScores(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);

        drawSprite(g, 240, 104, 104);
        drawLines(g, wrapText(getString(69), 0, 208), 0, 104, 48, 17, 16685063);

        for (int i = 0; i < highScoreNames.length; ++i)
        {
            drawString(g, "" + (i + 1) + ". " + highScoreNames[i],
                    0, 10, 78 + 19 * i, 20, 16685063);
        }

        for (int i = 0; i < highScores.length; ++i)
        {
            drawString(g, "" + highScores[i], 0, 182, 78 + 19 * i, 20, 16685063);
        }
    }

    protected final void enterTotals()
    {
        pushSoftKeys(3, -1);
    }

    protected final void exitTotals()
    {
        popSoftKeys();
        clearKeys();
    }

    /**
     * Confirm goes to the high scores with parameter 1, which adds the final total.
     */
    protected final void updateTotals()
    {
        if (isKeyPressed(-6) || isActionPressed(8))
        {
            setMenuIds(20, new int[] {
                    1 });
        }
    }

    protected final void drawTotals(Graphics g)
    {
        drawSprite(g, 240, 104, 104);
        drawLines(g, wrapText(getString(135), 0, 208), 0, 104, 53, 3, 16685063);

        g.setColor(16356615);
        g.fillRect(0, 77, 208, 1);
        g.setColor(16356615);
        g.fillRect(0, 159, 208, 1);

        for (int i = 0; i < TOTAL_ITEMS.length; ++i)
        {
            int offset = 17 * i;

            drawString(g, getString(TOTAL_ITEMS[i]), 0, 10, 90 + offset, 6, 16685063);
            drawString(g, summaryValue(TOTAL_ITEMS[i]), 0, 198, 90 + offset, 10, 16685063);
        }

        drawString(g, getString(87), 0, 14, 174, 6, 16685063);
        drawString(g, summaryValue(87), 0, 198, 174, 10, 16685063);
    }

    /**
     * Maps labels to chapterScores columns in the order showSummary stores them: 80 to 1, 81 to 2,
     * 83 to 3, 84 to 4 and 87 to the score column 0. Each value is summed over all chapters.
     */
    private final String summaryValue(int column)
    {
        int mapColumn = -1;

        switch (column)
        {
            case 80:
                mapColumn = 1;
                break;

            case 81:
                mapColumn = 2;
                break;

            case 83:
                mapColumn = 3;
                break;

            case 84:
                mapColumn = 4;
                break;

            case 87:
                mapColumn = 0;
                break;

            default:
                break;
        }

        return Integer.toString(sumScoreColumn(mapColumn));
    }

    protected final void enterChapterSelect()
    {
        selectedChapter = -1;
        pushSoftKeys(5, 10);
        menuCursor = 0;
        menuScroll = 0;
        unlockedChapters = maxChapterReached;
    }

    protected final void exitChapterSelect()
    {
        menuCursor = 0;
        menuScroll = 0;
        popSoftKeys();
    }

    /**
     * The cursor stays within the unlocked entries. Confirming picks that chapter, pops this
     * screen's soft keys and switches to the main menu with the difficulty menu, whose choice then
     * starts the chapter.
     */
    protected final void updateChapterSelect()
    {
        if (isKeyPressed(-7) || isKeyPressed(-8))
        {
            setMenuIds(17, playMenu);
        }

        if (isActionPressed(1))
        {
            --menuCursor;
        }
        else if (isActionPressed(6))
        {
            ++menuCursor;
        }
        else if ((isActionPressed(8) || isKeyPressed(-6)) && (menuCursor >= 0) && (menuCursor < unlockedChapters))
        {
            popSoftKeys();
            selectedChapter = (byte) menuCursor;
            pushMenuWithClose(difficultyMenu);
        }

        if (menuCursor < 0)
        {
            menuCursor = 0;
            return;
        }
        if (menuCursor > unlockedChapters - 1)
        {
            menuCursor = unlockedChapters - 1;
        }
    }

    /**
     * Two entries fit on the screen. The scroll stays at least the cursor minus one and at most
     * the cursor, so cursor 4 with scroll 1 gives 3.
     */
    public final void drawChapterSelect(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);

        drawSprite(g, 240, 104, 104);
        drawString(g, getString(35), 0, 104, 45, 17, 16685063);

        menuScroll = Math.max(Math.min(menuCursor, menuScroll), menuCursor - 2 + 1);

        for (int i = 0; i < Math.min(2, unlockedChapters); ++i)
        {
            int index;

            if ((index = menuScroll + i) == menuCursor)
            {
                drawLines(g, wrapText(chapterTitles[index], 0, 208), 0, 104, 97 + 50 * i, 3, 16685063);
            }
            else
            {
                drawLines(g, wrapText(chapterTitles[index], 0, 208), 0, 104, 97 + 50 * i, 3, 14380042);
            }
        }

        if (menuScroll > 0)
        {
            drawSprite(g, 155, 104, 180);
        }
        if (menuScroll + 2 < unlockedChapters)
        {
            drawSprite(g, 154, 104, 186);
        }
    }

    /**
     * Type 0 is the intro shown after the sound prompt and loads resources 0 and 7. Type 1 is the
     * exit slide and loads resource 0. exitSlideShow releases the same set.
     */
    protected final void enterSlideShow()
    {
        stopSounds(false);

        slideShowType = screenParams[0];
        slideIndex = 0;
        slideTime = 0;

        switch (slideShowType)
        {
            case 0:
                requestResource(0);
                requestResource(7);
                loadResources(false, 0, 0);
                slides = INTRO_SLIDES;
                return;

            case 1:
                requestResource(0);
                loadResources(false, 0, 0);
                slides = EXIT_SLIDES;
                break;

            default:
                break;
        }
    }

    protected final void exitSlideShow()
    {
        switch (slideShowType)
        {
            case 0:
                releaseResource(0);
                releaseResource(7);
                return;

            case 1:
                releaseResource(0);
                break;

            default:
                break;
        }
    }

    /**
     * Action 8 ends the current slide at once. After the last slide, the intro goes to the main
     * menu and the exit show closes the application.
     */
    protected final void updateSlideShow(int dt)
    {
        slideTime += dt;

        if (isActionPressed(8))
        {
            slideTime = slides[slideIndex][0];
        }

        if (slideTime >= slides[slideIndex][0])
        {
            ++slideIndex;
            slideTime = 0;

            if (slideIndex == slides.length)
            {
                switch (slideShowType)
                {
                    case 0:
                        setMenuIds(17, null);
                        return;

                    case 1:
                        exitApp();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills with the slide's colour, centres its image, and draws its text wrapped to the clip
     * width and anchored to the bottom.
     */
    protected final void drawSlideShow(Graphics g)
    {
        if (slideIndex >= slides.length)
        {
            return;
        }

        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();
        int textX = origClipX + origClipW / 2;
        int textY = origClipY + origClipH / 2;

        g.setColor(slides[slideIndex][1]);
        g.fillRect(origClipX, origClipY, origClipW, origClipH);

        drawSprite(g, slides[slideIndex][2], textX, textY);
        drawLines(g, wrapText(getString(slides[slideIndex][3]), 0, origClipW), 0, textX, origClipY + origClipH,
                33, slides[slideIndex][4]);
    }

    protected final void enterSoundPrompt()
    {
        pushSoftKeys(8, 9);
    }

    protected final void exitSoundPrompt()
    {
        popSoftKeys();
    }

    /**
     * Key -6 turns sound on and -7 turns it off; either one continues to the intro slides.
     */
    protected final void updateSoundPrompt(int dt)
    {
        if (isKeyPressed(-6) || isKeyPressed(-7))
        {
            setSoundEnabled(isKeyPressed(-6));
            setMenuIds(22, new int[] {
                    0 });
        }
    }

    protected final void drawSoundPrompt(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);

        drawSprite(g, 240, 104, 104);
        drawLines(g, wrapText(getString(56), 0, 188), 0, 104, 112, 3, 16685063);
    }

    /**
     * The chapter info dialog (3), opened from the pause menu, shows the loaded chapter's
     * description wrapped to 188 by 101 pixels.
     */
    final void openChapterInfo()
    {
        callbackId = -1;
        setWrappedText(chapterDescriptions[loadedChapter], 188, 101, 0);
        updateBriefingButtons();
    }

    final void closeChapterInfo()
    {
        textLines = null;
        popSoftKeys();
    }

    /**
     * Scrolls like a text page; key -7 closes the dialog.
     */
    final void updateChapterInfo(int dt)
    {
        scrollText(dt);

        if (isKeyPressed(-7))
        {
            closeTopDialog();
            clearKeys();
        }
    }

    final void drawChapterInfo(Graphics g)
    {
        drawSprite(g, 227, 104, 143);
        g.setColor(16750094);
        g.fillRect(0, 59, 208, 20);

        drawStringBoxed(g, getString(41), 0, 10, 69, 6, 0, 16750094);

        int lh = getFontHeight(0);
        int end = Math.min(textLines.size(), textScroll + linesPerPage);
        int unused = 0;

        for (int i = textScroll; i < end; i++)
        {
            drawString(g, (String) textLines.elementAt(i), 0, 10, 87 + (i - textScroll) * lh, 20, 16750094);
        }

        if (textScroll > 0)
        {
            drawSprite(g, 155, 104, 180);
        }

        if (textScroll + linesPerPage < textLines.size())
        {
            drawSprite(g, 154, 104, 186);
        }
    }

    final void openConfirm()
    {
        confirmLines = wrapText(getString(confirmTextId), 0, 175);
        pushSoftKeys(8, 9);
    }

    final void closeConfirm()
    {
        confirmLines = null;
        popSoftKeys();
    }

    /**
     * Key -6 requests a chapter restart and closes both the confirm and the summary below it. The
     * screen change waits for postUpdate, which runs after both are gone because open dialogs hold
     * it back. Key -7 closes only the confirm.
     */
    final void updateConfirm()
    {
        if (isKeyPressed(-6))
        {
            clearKeys();
            startChapter(false);
            closeTopDialog();
            closeTopDialog();
            return;
        }
        if (isKeyPressed(-7))
        {
            clearKeys();
            closeTopDialog();
        }
    }

    final void drawConfirm(Graphics g)
    {
        drawSummaryBackground(g);
        drawLines(g, confirmLines, 0, 103, 108, 3, 16291075);
    }

    /**
     * Per-frame order: dialogs; then, on level screens with no pause and no blocking dialog, the
     * cutscene bars and the units; then the pause key; then either the pause overlay or bullets,
     * effects, events and the screen update; then messages and, unless paused, the camera and
     * visibility. Events therefore run before updateLevel checks triggers in the same frame.
     */
    public final void updateFrame(int dt)
    {
        if (0 == loadingDepth)
        {
            updateDialogs(dt);
        }
        if ((!paused) && (0 == loadingDepth) && (!isDialogBlocking()) && (0 == (0x10 & currentScreen)))
        {
            updateExitTimer(dt);
            tickUnits(dt);
        }
        // Left soft key 12, set by leaveScreen, opens the pause menu.
        if ((!paused) && (loadingDepth == 0) && ((0x20 & currentScreen) != 0) && isKeyPressed(-6)
                && (super.softKeys[0] == 12))
        {
            clearKeys();
            closeToMenu();
        }
        if (paused)
        {
            updateFrameOverlay();
        }
        else if (!isDialogBlocking() && (stateFlags & 0x80000) == 0)
        {
            if (0 == loadingDepth)
            {
                updateBullets(dt);
                updateEffects(dt);
                updateEvents(dt);
            }
            updateMenu(dt);
        }
        updateMessages(dt);
        if (!paused)
        {
            updateScroll(false);
            updateView(dt, true);

            // rebuild the visible unit list after the view moved far enough
            if ((Math.abs(viewX - lastViewX) > 60) || (Math.abs(viewY - lastViewY) > 60))
            {
                visibleUnits.removeAllElements();
                int cx = viewX + screenWidth / 2;
                int cy = viewY + screenHeight / 2;
                int unused = 0;
                int count = units.size();

                for (int i = 0; i < count; ++i)
                {
                    Unit unit = (Unit) units.elementAt(i);

                    // Units with stats flag 0x40 are kept at any distance. Others stay when they
                    // are within 80 pixels beyond the screen edges on both axes, and flag 0x40 on
                    // the unit records that it was left out.
                    if (0 != (unit.stats.flags & 0x40))
                    {
                        visibleUnits.addElement(unit);
                    }
                    else
                    {
                        unit.fillPosition(tmpPosition, 1);
                        int dx = Math.abs(tmpPosition[0] - cx) - screenWidth / 2;
                        int dy = Math.abs(tmpPosition[1] - cy) - screenHeight / 2;

                        if ((dx <= 80) && (dy <= 80))
                        {
                            unit.flags &= ~0x40;
                            visibleUnits.addElement(unit);
                        }
                        else
                        {
                            unit.flags |= 0x40;
                        }
                    }
                }

                // Zone triggers are marked using the same centre.
                updateUnitVisibility(cx, cy);
                lastViewX = viewX;
                lastViewY = viewY;
            }
        }
    }

    /**
     * Runs after updateFrame. It applies the chosen menu action, then a requested screen change if
     * no dialog holds it back.
     */
    protected final void postUpdate(int dt)
    {
        if (-1 != pendingMenuAction)
        {
            handleMenuAction(pendingMenuAction);
            pendingMenuAction = -1;
        }
        if (allowsScreenChange() && isMenuChanged())
        {
            setMenu(nextScreen, nextScreenParams);
        }
    }

    /**
     * Frozen while stateFlags bit 0x20000 is set, as during briefings. The count is read once, so
     * units added during a tick wait until the next frame.
     */
    protected final void tickUnits(int dt)
    {
        if ((stateFlags & 0x20000) != 0)
        {
            return;
        }
        Vector list;
        int cnt = (list = getVisibleUnits()).size();
        for (int i = 0; i < cnt; ++i)
        {
            ((Unit) list.elementAt(i)).tick(dt);
        }
    }

    /**
     * Skipped while bit 0x10000 holds the camera, unless instantly is set. Units with a non-zero
     * mode pull the target toward a weighted average of their positions: mode 2 at x 100 and mode
     * 1 at x 250 give (200 + 250) / 3 = 150. With no weighted units the target stays put. Bit
     * 0x1000 passes the result through smoothFollow.
     */
    protected final void updateScroll(boolean instantly)
    {
        if (!instantly && ((stateFlags & 0x10000) != 0))
        {
            return;
        }

        int newX = targetX - shakeX;
        int newY = targetY - shakeY;

        int grTotal = 0;

        tmpPosition[0] = 0;
        tmpPosition[1] = 0;

        Vector list = visibleUnits;
        int cnt = list.size();

        // weighted average of the positions of units that pull the camera
        for (int i = 0; i < cnt; ++i)
        {
            Unit unit = (Unit) list.elementAt(i);
            byte weight;

            if ((weight = unit.mode) != 0)
            {
                unit.fillPosition(tmpResult, 2);
                tmpPosition[0] += weight * tmpResult[0];
                tmpPosition[1] += weight * tmpResult[1];
                grTotal += weight;
            }
        }

        if (grTotal != 0)
        {
            newX = tmpPosition[0] / grTotal;
            newY = tmpPosition[1] / grTotal;
        }

        if ((stateFlags & 0x1000) != 0)
        {
            tmpPosition[0] = newX;
            tmpPosition[1] = newY;
            smoothFollow(cameraSmoothing, tmpPosition, tmpResult, instantly);

            newX = tmpResult[0];
            newY = tmpResult[1];
        }

        targetX = newX + shakeX;
        targetY = newY + shakeY;
    }

    public final void snapCamera()
    {
        updateScroll(true);
        updateView(0, true);
    }

    /**
     * Places the view so that the projected target sits at its centre.
     */
    protected final void updateView(int dt, boolean instantly)
    {
        int minX = projectX(targetX, targetY, 65536) - viewWidth / 2;
        int minY = projectY(targetX, targetY, 65536) - viewHeight / 2;

        if ((minX != viewX) || (minY != viewY) || (!instantly))
        {
            viewX = minX;
            viewY = minY;
        }
    }

    /**
     * Returns false to skip the frame until a language is chosen, or while a screen change is
     * pending and no blocking dialog is up. Unless an opaque dialog is open, world layers 0, 3
     * (depth-sorted) and 4 are painted inside the world clip. Dialog pass 1, the screen, dialog
     * pass 4, messages, cutscene bars and the pause overlay follow, each drawn over the last.
     */
    public final boolean paintFrame(Graphics g)
    {
        if (!languageChosen)
        {
            drawLanguageMenu(g);
            return false;
        }
        if ((loadingDepth == 0) && (0 == (stateFlags & 0x100000)))
        {
            if (!isDialogBlocking() && isMenuChanged())
            {
                return false;
            }

            if (!hasOpaqueDialog())
            {
                beginWorldClip(g);
                paintLayer(g, 0, true, false);
                paintLayer(g, 3, true, true);
                paintLayer(g, 4, true, false);
                endWorldClip(g);
            }

            paintDialogs(g, 1);
        }
        if (!hasOpaqueDialog())
        {
            drawMenu(g);
        }

        paintDialogs(g, 4);
        drawMessages(g);
        drawCutsceneBars(g);

        if (paused && !isDialogOverlay())
        {
            drawPauseOverlay(g);
        }

        return true;
    }

    /**
     * Paints one layer: the background fill for layer 0 when bit 0x100 is set, then the map,
     * visible units, bullets and effects. In sorted mode these only queue sprites, and the queue
     * is then drawn in order. Returns null in every case.
     */
    public final IntList paintLayer(Graphics g, int layer, boolean enabled, boolean sorted)
    {
        Object collision = null;
        drawEnabled = enabled;
        depthSort = sorted;

        spriteQueue.clear();

        if ((layer == 0) && ((stateFlags & 0x100) != 0))
        {
            g.setColor(bgColor);
            g.fillRect(viewX, viewY, clipWidth, clipHeight);
        }

        if (tileMap != null)
        {
            tileMap.paint(g, (byte) layer);
        }

        Vector list;
        int cnt = (list = getVisibleUnits()).size();

        for (int i = 0; i < cnt; ++i)
        {
            ((Unit) list.elementAt(i)).paint(g, (byte) layer);
        }

        paintBullets(g, (byte) layer);
        paintAllEffects(g, (byte) layer);

        if (enabled && sorted)
        {
            for (int i = 0; i < spriteQueue.size; i += 9)
            {
                drawQueuedSprite(g, spriteQueue, i);
            }
        }

        return null;
    }

    // queue entry: image, x, y, sort key, unused, clip x, clip y, clip width, clip height
    static final void queueSprite(Graphics g, int imgId, int posX, int posY)
    {
        if (drawEnabled && !depthSort)
        {
            drawSprite(g, imgId, posX, posY);
            return;
        }
        if (-1 == sortKey)
        {
            sortKey = posY;
        }

        int i = spriteQueue.size;

        if (depthSort)
        {
            for (i = 0; (i < spriteQueue.size) && (spriteQueue.data[i + 3] <= sortKey); i += 9)
            {
            }
        }

        spriteQueue.insertRange(9, i);
        spriteQueue.data[i++] = imgId;
        spriteQueue.data[i++] = posX;
        spriteQueue.data[i++] = posY;
        spriteQueue.data[i++] = sortKey;
        ++i;
        spriteQueue.data[i++] = g.getClipX();
        spriteQueue.data[i++] = g.getClipY();
        spriteQueue.data[i++] = g.getClipWidth();
        spriteQueue.data[i] = g.getClipHeight();

        sortKey = -1;
    }

    /**
     * Clips to the stored rectangle intersected with the current clip, draws, then restores the
     * clip.
     */
    protected final void drawQueuedSprite(Graphics g, IntList clip, int i)
    {
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();
        g.clipRect(clip.data[i + 5], clip.data[i + 6], clip.data[i + 7],
                clip.data[i + 8]);
        drawSprite(g, clip.data[i + 0], clip.data[i + 1], clip.data[i + 2]);
        g.setClip(cX, cY, cW, cH);
    }

    /**
     * rightText is drawn at x 2 and leftText at x 206, both at the bottom edge.
     */
    public final void drawSoftKeys(Graphics g, int currentPage, int totalPages,
            int mainClip, int cleanup, String leftText, String rightText)
    {
        if (null != rightText)
        {
            drawString(g, rightText, 0, 2, 208, 36, 16291075);
        }
        if (null != leftText)
        {
            drawString(g, leftText, 0, 206, 208, 40, 16291075);
        }
    }

    /**
     * Builds zero-padded parts joined by colons. For 125000 with minutes and seconds, 125000 /
     * 60000 = 2 gives 02 and leaves 5000, and 5 seconds gives 05, so the result is 02:05.
     * Milliseconds are padded to three digits, so 7 gives 007.
     */
    final String formatTime(int value, boolean includeHours,
            boolean includeMinutes, boolean includeSeconds,
            boolean includeMilliseconds)
    {
        String timeStr = "";
        if (includeHours)
        {
            int amount;

            if ((amount = value / 3600000) < 10)
            {
                timeStr += "0";
            }

            timeStr += amount;

            if (includeMinutes)
            {
                timeStr += ":";
            }

            value %= 3600000;
        }

        if (includeMinutes)
        {
            int amount;

            if ((amount = value / 60000) < 10)
            {
                timeStr += "0";
            }

            timeStr += amount;

            if (includeSeconds)
            {
                timeStr += ":";
            }

            value %= 60000;
        }

        if (includeSeconds)
        {
            int amount;

            if ((amount = value / 1000) < 10)
            {
                timeStr += "0";
            }

            timeStr += amount;

            if (includeMilliseconds)
            {
                timeStr += ":";
            }

            value %= 1000;
        }

        if (includeMilliseconds)
        {
            int amount = value;

            if (value < 10)
            {
                timeStr += "0";
            }

            if (amount < 100)
            {
                timeStr += "0";
            }

            timeStr += amount;
        }

        return timeStr;
    }

    /**
     * Tests visible units first, in list order, and returns the first unit whose own or default
     * flags pass both masks (-1 includes all) and that covers the point. The map is tested
     * afterwards when asked. Returns the unit, tileMap or null.
     */
    public final Object findCollision(int x, int y, int z, boolean checkMap,
            boolean checkUnits, Unit skipUnit, int includeTypeMask,
            int skipTypeMask)
    {
        if (checkUnits)
        {
            Vector list;
            int cnt = (list = getVisibleUnits()).size();

            for (int i = 0; i < cnt; ++i)
            {
                Unit unit;

                if ((unit = (Unit) list.elementAt(i)) != skipUnit
                        && ((includeTypeMask == -1) || (((unit.flags | unit.stats.defaultFlags) & includeTypeMask) != 0))
                        && (((unit.flags | unit.stats.defaultFlags) & skipTypeMask) == 0)
                        && unit.isInRange(x, y, z))
                {
                    return unit;
                }
            }
        }
        if (checkMap && (tileMap != null) && tileMap.collides(x, y, z))
        {
            return tileMap;
        }

        return null;
    }

    /**
     * Like findCollision, but for a segment from src to direction. Units with uid skipUid are
     * ignored, so a bullet does not hit its owner. The first unit in list order that reports a hit
     * wins, not necessarily the nearest, and the map is tested only when no unit is hit.
     */
    public final Object traceCollision(int[] src, int[] direction, int[] intersection,
            int[] normal, int skipUid, int includeTypeMask, int skipTypeMask)
    {
        Vector list;
        int cnt = (list = getVisibleUnits()).size();
        for (int i = 0; i < cnt; ++i)
        {
            Unit unit;

            if ((unit = (Unit) list.elementAt(i)).uid != skipUid
                    && ((includeTypeMask == -1) || (((unit.flags | unit.stats.defaultFlags) & includeTypeMask) != 0))
                    && (((unit.flags | unit.stats.defaultFlags) & skipTypeMask) == 0)
                    && unit.checkCollision(src, direction, intersection, normal))
            {
                return unit;
            }
        }

        if ((tileMap != null) && tileMap.checkCollision(src, direction, intersection, normal))
        {
            return tileMap;
        }

        return null;
    }

    /**
     * Screen-space test against the view rectangle, with the right and bottom edges excluded.
     */
    public final boolean isOnScreen(int x, int y)
    {
        if ((x >= viewX) && (x < viewX + viewWidth) && (y >= viewY)
                && (y < viewY + viewHeight))
        {
            return true;
        }

        return false;
    }

    /**
     * Uses the position from fillPosition mode 1, the same one the visibility pass uses.
     */
    public final boolean isUnitOnScreen(Unit unit)
    {
        unit.fillPosition(tmpPosition, 1);

        if (isOnScreen(tmpPosition[0], tmpPosition[1]))
        {
            return true;
        }

        return false;
    }

    // world to screen projection using the current transform matrix
    public static final int projectX(int x, int y, int z)
    {
        return fromFixed(fixedMul(x, transform[0]) + fixedMul(y, transform[2]));
    }

    /**
     * Height lowers the screen y by z >> 12, so z 8192 draws 2 pixels higher.
     */
    public static final int projectY(int x, int y, int z)
    {
        return fromFixed(fixedMul(x, transform[1]) + fixedMul(y, transform[3])) - (z >> 12);
    }

    public static final int projectXOf(int[] src)
    {
        return projectX(src[0], src[1], src[2]);
    }

    public static final int projectYOf(int[] src)
    {
        return projectY(src[0], src[1], src[2]);
    }

    /**
     * Converts map coordinates to world units with entries 4 to 7 of transform. Triggers, path
     * units and camera events apply it to values read from files.
     */
    public static final int worldX(int x, int y)
    {
        return fixedMul(toFixed(x), transform[4])
                + fixedMul(toFixed(y), transform[6]);
    }

    public static final int worldY(int x, int y)
    {
        return fixedMul(toFixed(x), transform[5])
                + fixedMul(toFixed(y), transform[7]);
    }

    /**
     * Undoes the translation made by beginWorldClip and opens the clip to the whole screen.
     */
    public final void endWorldClip(Graphics g)
    {
        g.translate(viewX - clipX, viewY - clipY);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clips to the world area and translates so that the view's top-left corner lands at the clip
     * origin; it must be paired with endWorldClip.
     */
    public final void beginWorldClip(Graphics g)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.translate(clipX - viewX, clipY - viewY);
    }

    /**
     * Ignored under the chapter info overlay and the pause text page, which read keys in their own
     * updates. Before a language is chosen, only the language list reacts. Menu navigation runs on
     * the main menu, while paused and on the death menu, and name entry receives keys on screen
     * 19. With cheats on, key 48 opens the summary on a level and key 49 refills the hero's hp.
     */
    public final void onKeyPressed(int key)
    {
        if (!isDialogOverlay() && !showingPauseText)
        {
            if (!languageChosen)
            {
                handleLanguageKey(key);
                return;
            }
            if ((currentScreen == 17) || paused || (getTopDialog() == 2))
            {
                handleMenuNavigation(key);
            }

            if (currentScreen == 19)
            {
                handleNameKey(key);
            }

            if (RedFaction.cheatsEnabled)
            {
                switch (key)
                {
                    case 48:
                        if ((currentScreen & 0x10) == 0 && 0 == loadingDepth)
                        {
                            setMenuOpen(true);
                            return;
                        }
                        break;

                    case 49:
                        if ((currentScreen & 0x10) == 0 && 0 == loadingDepth && null != hero)
                        {
                            hero.hp = hero.stats.getMaxHp();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
