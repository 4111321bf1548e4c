import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ChapterGame extends GameScreen {

    public static ChapterGame current;

    private static int[] movePos = new int[3];
    private static int[] tempPos = new int[3];
    private static int[] outputBuffer = new int[3];
    private static int[] scratchRect2 = new int[4];

    private int stateFlags;

    protected Level gameState;
    private int cursorX;
    private int cursorY;
    private int activeIndex;
    private int cameraY;
    protected int cameraOffsetX;
    protected int cameraOffsetY;

    private int[][] gridMatrix = new int[15][3];
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    private int menuState;
    private int menuCursor;
    private int animPhase;
    private int menuCount;

    private static boolean drawEnabled;
    private static boolean pauseActive;

    private static boolean depthSort;

    private static IntList spriteQueue = new IntList();

    public int focusY;
    public int focusX;

    protected static int currentState = 16;
    private int nextState = 16;
    private int[] stateParams = null;
    private int[] nextStateParams = null;
    private boolean gcDone = false;

    private ComponentData[] spriteTable;
    private int actorCount;

    private Vector objects = new Vector();

    public Actor player;

    private Vector actors = new Vector();
    private short[] blockOffsets;
    private DataInputStream blockStream;

    private String[] strings;
    private String[][] stringTable;

    private static int languageIndex;
    private boolean loaded;

    private static final int[][] dialogFlagTable = {
        {   8,  0,  0},
        {   8,  0,  0},
        {   8,  0,  0},
        {  40,  0,  0},
        {   8,  1,  1},
        {  17,  1,  1},
        {   1,  0,  0}
    };

    private Stack actionStack = new Stack();
    private Stack callbackStack = new Stack();
    private byte[] briefingIds;
    private byte[] briefingOffsets;

    private short[] speakerPortraits;
    private int[] speakerNameIds;
    private Vector lineSpeakers;
    private Vector lineTexts;

    private byte briefingIndex = -1;
    private byte briefingLine;

    private int clearMask;
    private Vector briefingText;

    private byte firstVisibleLine;
    private byte lastVisibleLine;
    private int scrollOffset = 0;

    private boolean wrapEnabled = true;
    private int focusedId = -1;
    private boolean scriptActive;
    private IntList triggerOffsets;
    private IntList triggers;
    private IntList actionOffsets;

    private IntList actions;
    private IntList spawnedUids;
    private boolean inputLocked;
    private byte[] compressedData;
    private int[] center;

    private int flagCount;
    private Vector messages;
    private int messageTimer;
    private int messageIndex;

    private IntList eventQueue = new IntList();

    private int[] lastEvent = new int[5];
    private int[] cooldowns = new int[5];

    static AnimationTrack[] effectTypes;
    private static ActorState[] effectSlots;

    private int[][] bulletTypes;
    private int[][] bullets;

    private String playerName = "";
    private int[][] saveSlots;
    private int[] highScores;
    private String[] highScoreNames;

    private static int[][] levelCounts;
    private static int[][] levelSizes;
    protected static int[][] chapterLinks;
    private static String[] chapterTitles;
    private static String[] chapterNames;

    private int[][] statTable;
    private byte plotProgress;
    private byte savedDifficulty;

    byte currentChapter;

    private byte difficulty;

    private static int[] mainMenu = {201, 200, 29, 34, 18, 27, 28, 202, 16};
    private static int[] difficultyMenu = {43, 44};
    private static int[] playMenu = {30, 31, 35};
    private static int[] deathMenu = {33, 32, 19};
    private static int[] ingameMenu = {17, 41, 32, 18, 27, 19, 16};
    private static int[] quitConfirmMenu = {20, 37};
    private static int[] restartConfirmMenu = {20, 39};
    private static int[] exitConfirmMenu = {20, 38};
    private static int[] optionsMenu = {21, 23, 25, 40};
    /**
     * menusWithDefaults and menuDefaults are parallel arrays: row n of the links belongs to set n.
     */
    private static int[][] menusWithDefaults = {optionsMenu, playMenu, exitConfirmMenu, quitConfirmMenu, difficultyMenu};
    private static int[][] menuDefaults = {{0, 14, 10}, {0, -1, 10}, {0, -1, -1}, {0, -1, -1}, {0, -1, 10}};

    private Stack screenStack = new Stack();
    private Stack returnStack = new Stack();
    private int historyCount = 0;
    private int historyIndex = 0;
    private int pendingScreen = -1;
    int frameCounter = 0;
    private static int[] fixedConstants = {988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453};
    private int shakeTimer;
    private int shakeAmplitude;
    private int dragX;
    private int dragY;
    private int[] dragVector = new int[3];
    private short markerX;
    private short markerY;
    private int markerTimer;
    private byte markerType;
    private int statKills = 0;
    private int statScore = 0;
    private int statTime = 0;
    private boolean statsShown = false;
    private boolean statsSaved = false;
    private Vector pickupList = new Vector();
    public int[] stats = new int[7];
    private int[] statsBest = new int[7];
    private int loadTarget;
    private int loadProgress;
    private boolean loadDone;
    private boolean skipPauseOnResume;
    private int[] inventory;
    private boolean inventoryOpen;
    private static final int[] weaponIdsFull = {76, 77, 80, 81, 82, 84, 85, 87};
    private static final int[] weaponIdsLimited = {76, 77, 81, 83, 86, 87};
    private int[] weaponAmmo;
    private Vector textLines;
    private int textScroll;
    private int textPageSize;
    private int callbackId;
    private int returnScreen;
    private int textTitle;
    private boolean autoScroll;
    private int textX;
    private int textY;
    private int textMaxLength;
    private StringBuffer textBuffer;
    private String textResult;
    private int textCursor;
    private long lastKeyTime;
    private int lastKeyCode;
    private char lastKeyChar;
    private static final int[] textKeys = {81, 82, 84, 85};
    private byte selectedChapter = -1;
    private byte maxChapterReached = 0;
    private byte pendingSlot;
    private static final int[][] introCaptions = {{2000, 0, 1123, 152, 16777215}, {2000, 0, 1119, 152, 16777215},
            {2000, 0, 1126, 152, 16777215}};
    private static final int[][] outroCaptions = {{2000, 0, 1122, 152, 16777215}};
    private int captionIndex;
    private int captionTimer;
    private int captionY;
    private int[][] captions;
    private int confirmTextId;
    private Vector confirmLines;
    private static int[] fadeParams = {39321600, 11141120, 216268800, 139};
    /**
     * medalFrames, medalShadowFrames and medalThresholds are parallel, with one entry per medal
     * level.
     */
    private static final short[] medalFrames = {699, 697, 701};
    private static final short[] medalShadowFrames = {676, 674, 675};
    private static final int[] medalThresholds = {3, 6, 12};
    private int mapX;
    private int mapY;
    private int mapWidth;
    private int mapHeight;
    private int[][][] mapLayers;
    private int layerCount;
    private int layerIndex;
    private int[][][] routes;
    private int routeCount;
    private int routeIndex;
    private long routeTime;
    private byte[][] tileFlags;
    private short[][] tileIds;
    private int tileColumns;
    private int tileRows;
    private int tileWidth;
    private int tileHeight;
    private static final short[][] hudLayouts = {{144, 118, 20, 145, 157, 67, 142, 165, 1110, 1105},
            {60, 109, 30, 61, 198, 33, 43, 213, 1107, 1103}, {208, 126, 40, 209, 217, 33, 203, 230, 1108, 1104},
            {122, 182, 40, 121, 294, 44, 112, 285, 1109, 1102}};
    private int hudX;
    private int hudY;
    private int hudWidth;
    private int hudHeight;
    private int hudBarX;
    private int hudBarY;
    private int hudBarWidth;
    private int hudBarHeight;
    private boolean targetLocked;
    private Actor[] targets;
    private int targetIndex;
    private int targetCount;
    private int targetX;
    private int targetY;
    private int targetRange;
    private int targetTimer;
    private static int cachedAngle = -1;
    private static int[] identityMatrix;
    /**
     * defaultMatrix and identityMatrix are the same array, so a write through either changes both.
     */
    private static int[] defaultMatrix = identityMatrix = new int[]{1048576, 0, 0, 1048576, 4096, 0, 0, 4096};
    private Image backdrop = null;
    private int fadeStep = 10;
    private int fadeDelay = 60;
    private int fadeLength = 40;

    ChapterGame(MIDlet midlet) {
        super(midlet);

        // With a single language the choice is fixed at 0, and loaded is set so initGame does not
        // wait.
        if (RedFaction.telstraMode) {
            languageIndex = 0;
            loaded = true;
        }
    }

    // Runs the load stages in order: RedFaction calls it before the first state is set.
    final void init() {
        for (int stage = 0; stage <= 5; ++stage) {
            initGame(stage);
        }
    }

    final void initGame(int i) {
        // checked exceptions are passed on unchanged
        try {
            if (i == 0) {
                super.initGame(i);
                current = this;
                DataInputStream in;
                // Languages.bin holds a short count, then for each language an int that is skipped
                // and a string array.
                this.stringTable = new String[(in = new DataInputStream(this.getClass().getResourceAsStream("/Languages.bin"))).readShort()][];

                for (int n = 0; n < this.stringTable.length; ++n) {
                    in.readInt();
                    this.stringTable[n] = readStringArray(in);
                }

                in.close();

                // Waits until a language has been chosen, rendering every 100 ms meanwhile. With
                // telstraMode set this loop never runs.
                while (!this.loaded) {
                    this.render();

                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                }

                // counter becomes the language index used by getSoftKeyText for ids 200 to
                // 206.
                RedFaction.counter = languageIndex;
                // The menu key list drops 202 without a game link, drops 200 and 201 outside demo
                // mode, and drops 29 in demo mode.
                if (!RedFaction.gameLinkEnabled) {
                    mainMenu = RedFaction.removeValue(mainMenu, 202);
                }

                if (!RedFaction.demoMode) {
                    mainMenu = RedFaction.removeValue(mainMenu, 200);
                    mainMenu = RedFaction.removeValue(mainMenu, 201);
                } else {
                    mainMenu = RedFaction.removeValue(mainMenu, 29);
                }

                this.strings = this.stringTable[languageIndex];
                // Only the chosen language is kept; the other tables are released.
                this.stringTable = null;
                beginLoading("", true);
                loadSounds(true, 0, 400);
                onSoundProgress(400);
                return;
            } else if (i == 1) {
                loadImagesBin(this.getClass().getResourceAsStream("/idx.all"));
                onSoundProgress(550);
                return;
            } else if (i == 2) {
                DataInputStream in;
                // bin.all is one sequential stream, so these loaders must run in the order the
                // file was written.
                loadPalettes(in = new DataInputStream(this.getClass().getResourceAsStream("/bin.all")));
                loadTiledClips(in);
                loadTables(in);
                readBriefings(in);
                this.loadTileData(in);
                loadEffects(in);
                this.loadBullets(in);
                this.readTables(in);
                onSoundProgress(700);
                in.close();
                return;
            } else if (i == 3) {
                Actor.loadGlobals();
                this.saveSlots = new int[levelCounts.length][5];
                this.highScores = new int[]{500, 400, 300};
                this.highScoreNames = new String[]{this.getSoftKeyText(71), this.getSoftKeyText(72), this.getSoftKeyText(73)};
                this.resetState();

                RecordStore recordStore;
                byte[] buf = null;
                // A missing store is created empty, and a missing record 1 leaves buf null, so the
                // defaults stay.
                try {
                    recordStore = RecordStore.openRecordStore("redfaction", true);

                    try {
                        buf = recordStore.getRecord(1);
                    } catch (Exception ignored) {
                    }

                    recordStore.closeRecordStore();
                    if (null != buf) {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
                        // The version byte 15 must match saveRecord. On any other version the
                        // defaults set above stay in place.
                        if (15 == in.readByte()) {
                            loadOptions(in);
                            this.plotProgress = in.readByte();
                            this.savedDifficulty = in.readByte();
                            this.playerName = in.readUTF();
                            this.highScores = readIntArray(in);
                            this.highScoreNames = readStringArray(in);
                            this.saveSlots = readIntMatrix(in);
                            this.maxChapterReached = in.readByte();
                        }

                        in.close();
                    }
                } catch (Exception ignored) {
                }

                onSoundProgress(800);
                return;
            } else if (i == 4) {
                this.messages = new Vector();
                addImageRef(21);
                addImageRef(5);
                loadImages(true, 800, 1000);
                return;
            } else {
                if (i == 5) {
                    frameTime = GameScreen.now();
                    onSoundProgress(1000);
                    endLoading(false);
                    RedFaction.running = false;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from any stage are rethrown undeclared.
            throw sneakyThrow(thrown);
        }
    }

    public final void shutdown() {
        // advanceChapter runs before saveRecord, so whatever it changes is written to the record.
        if (1 == this.currentDialogId()) {
            this.advanceChapter();
        }

        this.saveRecord();
        this.messages = null;
        stopAllPlayers();
        super.shutdown();
    }

    public final synchronized void resumeGame() {
        super.resumeGame();
        // Resuming opens the menu unless skipPauseOnResume is set. current is null until initGame
        // stage 0 has run.
        if (current != null && !this.skipPauseOnResume) {
            this.toggleMenu();
        }
    }

    private void saveRecord() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream out1 = new DataOutputStream(out);
            // Field order must mirror the read in initGame stage 3, which starts with version byte
            // 15.
            out1.writeByte(15);
            saveOptions(out1);
            out1.writeByte(this.plotProgress);
            out1.writeByte(this.savedDifficulty);
            out1.writeUTF(this.playerName);
            writeIntArray(out1, this.highScores);
            writeStringArray(out1, this.highScoreNames);
            writeIntMatrix(out1, this.saveSlots);
            out1.writeByte(this.maxChapterReached);
            byte[] data = out.toByteArray();

            // Record 1, the id initGame reads, is overwritten in place, so a failed write keeps the
            // old save. In a fresh store the first record gets id 1.
            RecordStore recordStore = RecordStore.openRecordStore("redfaction", true);
            try {
                if (0 == recordStore.getNumRecords()) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    private void loadTileData(DataInputStream in) throws IOException {
        int n0 = 0;
        this.spriteTable = new ComponentData[69];

        // Every entry is read in full even when it is skipped, so the stream stays aligned.
        // Entries with m_type -1 or 69 are not stored.
        for (short n = in.readShort(); n0 < n; ++n0) {
            ComponentData spl;
            (spl = new ComponentData()).read(in);
            if (-1 != spl.m_type && 69 != spl.m_type) {
                this.spriteTable[spl.m_type] = spl;
            }
        }

        DataInputStream in1 = in;
        int n1 = 0;
        ComponentData.m_items = new int[15];
        ComponentData.m_responses = new int[15];

        for (short n3 = in1.readShort(); n1 < n3; ++n1) {
            int n2 = in1.readInt();
            int i1 = in1.readInt();
            int i2 = in1.readInt();
            // Entries for index 15 are read but dropped, since both tables hold 15 slots.
            if (15 != n2) {
                ComponentData.m_items[n2] = i1;
                ComponentData.m_responses[n2] = i2;
            }
        }
    }

    public final ComponentData getUnitType(int i) {
        // Ids outside the table return null, and so do ids whose entry was never filled.
        return i >= 0 && i < this.spriteTable.length ? this.spriteTable[i] : null;
    }

    public final Actor findUnitById(int id) {
        // Linear search by uid that returns the first match, or null.
        for (int i = 0; i < this.objects.size(); ++i) {
            Actor ne;
            if ((ne = (Actor) this.objects.elementAt(i)).uid == id) {
                return ne;
            }
        }

        return null;
    }

    private Actor findUnitByType(int i) {
        for (int n = 0; n < this.objects.size(); ++n) {
            Actor u;
            // Returns the first object of the given type id, or null.
            if ((u = (Actor) this.objects.elementAt(n)).kind.m_type == i) {
                return u;
            }
        }

        return null;
    }

    public final Vector getObjects() {
        // Returns the live actors vector, not a copy.
        return this.actors;
    }

    public final Actor spawnObject(int i, boolean isStatic, int existingId) {
        ComponentData la;
        if ((la = this.getUnitType(i)) == null) {
            return null;
        }

        // Dynamic objects get the next actorCount id. Static ones keep the id the caller passes.
        if (!isStatic) {
            existingId = this.actorCount++;
        }

        Actor unit = new Actor(la, existingId);
        this.objects.addElement(unit);
        this.actors.addElement(unit);
        Actor newObj = unit;
        ChapterGame owner = this;
        IntList lst;
        // Only while a dialog is open, and only when the new uid is already listed in
        // spawnedUids.
        if (owner.scriptActive && newObj.uid != -1) {
            lst = owner.spawnedUids;
            int idToFind = newObj.uid;
            int foundIdx = lst.indexOf(idToFind);
            if (-1 != foundIdx) {
                lst.removeRange(1, foundIdx);
            }
        }

        ComponentData ne;
        // A unit with flag 2048 becomes the player and replaces any earlier one. Spawning it
        // resets Actor.damageBudget.
        if ((ne = unit.kind).hasFlagA(2048)) {
            this.player = unit;
            Actor.damageBudget = 0;
        }

        return unit;
    }

    private Actor spawnObjectWithArgs(int i, boolean isStatic, int existingId, int[] pos) {
        if (null == pos) {
            return null;
        }

        Actor ne;
        if ((ne = this.spawnObject(i, isStatic, existingId)) != null) {
            ne.loadPosition(pos);
        }

        return ne;
    }

    public final Actor spawnObjectInto(int i, boolean isStatic, int existingId, Actor u) {
        // Always spawns a dynamic object at u's position. The isStatic and existingId arguments
        // are not used.
        u.getRenderPos(outputBuffer, 0);
        return this.spawnObjectWithArgs(i, false, 0, outputBuffer);
    }

    private Actor spawnObjectAt(int i, boolean isStatic, int existingId, int x, int y, int z) {
        // movePos is a shared static buffer that every call overwrites.
        movePos[0] = x;
        movePos[1] = y;
        movePos[2] = 0;
        return this.spawnObjectWithArgs(i, isStatic, existingId, movePos);
    }

    public final Actor spawnObjectWithCoords(int i, boolean isStatic, int existingId, int[] pos) {
        // Always spawns dynamically, then schedules the event looked up from the new unit's
        // current state.
        Actor u = this.spawnObjectWithArgs(i, false, 0, pos);
        if (null != u) {
            this.scheduleEvent(u.getStatFor(u.getCurrentState()), -1, 0, u.uid, 0);
        }

        return u;
    }

    private void removeObject(Actor u) {
        if (null == u) {
            return;
        }

        // Removing the player also stops all sounds.
        if (u == this.player) {
            this.stopAllSounds(false);
        }

        u.updateBuffs();
        this.objects.removeElement(u);
        this.actors.removeElement(u);
        this.collectFlag(u);
    }

    private void readByteBlock(DataInputStream in) throws IOException {
        int i = 0;
        // Both the block count and each block size are unsigned bytes, so each is at most 255.
        int n = in.readUnsignedByte();
        this.blockOffsets = new short[n];
        byte[][] buffers = new byte[n][];
        short sum = 0;

        while (i < n) {
            int size = in.readUnsignedByte();
            this.blockOffsets[i] = sum;
            buffers[i] = new byte[size];
            in.readFully(buffers[i]);
            sum += size;
            ++i;
        }

        byte[] combined = new byte[sum];

        for (i = 0; i < n; ++i) {
            // Each block is copied to its own offset in the combined array. The short read after
            // this is not stored.
            System.arraycopy(buffers[i], 0, combined, this.blockOffsets[i], buffers[i].length);
        }

        // Blocks are laid end to end and each offset is the running total of earlier sizes. For
        // sizes 10, 4, 7 the offsets are 0, 10, 14 and the combined array is 21 bytes.
        // loadObjectAt relies on these offsets.
        in.readShort();
        System.gc();
        this.blockStream = new DataInputStream(new ByteArrayInputStream(combined));
        System.gc();
    }

    private void closeBlockStream() {
        this.blockOffsets = null;

        try {
            this.blockStream.close();
        } catch (Exception e) {
            ConsoleLog.showError(e);
        }

    }

    private Actor loadObjectAt(int i) {
        int n = i;
        Actor ne = null;

        try {
            DataInputStream in;
            (in = this.blockStream).reset();
            in.skip(this.blockOffsets[n]);
            int i3;
            ComponentData la;
            // The record layout is positional: type byte, x and y shorts, angle byte, mode byte,
            // two ints, then the optional parts selected by m_info_2 bits 2 and 4. The reads must
            // stay in this order.
            if ((la = this.getUnitType(i3 = in.readUnsignedByte())) != null) {
                short x = in.readShort();
                short y = in.readShort();
                int worldX = worldX(x, y);
                int worldY = worldY(x, y);
                int angle = in.readUnsignedByte() * 51472;
                byte mode = in.readByte();
                int flags = in.readInt();
                int spawnFlags = in.readInt();
                // Objects loaded from a block are static, and their uid is the block index.
                if ((ne = this.spawnObjectAt(i3, true, i, worldX, worldY, 0)) != null) {
                    ne.setAngle(angle);
                    if (0 != (ne.abilities & 1)) {
                        ne.advanceAnim(0);
                    }

                    ne.phase = mode;
                    ne.flags |= flags;
                    ne.maxHp = spawnFlags;
                    if ((la.m_info_2 & 2) != 0) {
                        if (0 != in.readByte()) {
                            in.readInt();
                            ne.pendingId = in.readByte();
                        }
                    }

                    if ((la.m_info_2 & 4) != 0) {
                        byte n1 = in.readByte();

                        for (int n2 = 0; n2 < n1; ++n2) {
                            byte b;
                            if (0 == (b = in.readByte())) {
                                ne.readPath(in);
                            } else if (1 == b) {
                                ne.readStats(in);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ConsoleLog.showError(e);
        }

        return ne;
    }

    public final String getSoftKeyText(int i) {
        // Ids 200 to 206 are checked before the string table, so they always come from the
        // RedFaction arrays of the current language.
        if (i == 200) {
            return RedFaction.buyButtonLabels[RedFaction.counter];
        } else if (i == 201) {
            return RedFaction.trialButtonLabels[RedFaction.counter];
        } else if (i == 202) {
            return RedFaction.gameLinkNames[RedFaction.counter];
        } else if (i == 203) {
            return RedFaction.fullGameButtonLabels[RedFaction.counter];
        } else if (i == 204) {
            return RedFaction.fullGameTexts[RedFaction.counter];
        } else if (i == 205) {
            return RedFaction.freeTrialTitles[RedFaction.counter];
        } else if (i == 206) {
            return RedFaction.trialDescriptions[RedFaction.counter];
        } else if (i >= 0 && i < this.strings.length) {
            return this.strings[i];
        }
        // Unknown ids are logged and give null.
        ConsoleLog.print("!!! Invalid string ID - " + i);
        return null;
    }

    private boolean isDirty() {
        // stateParams and nextStateParams are compared by reference, not by content.
        return this.nextState != ChapterGame.currentState || this.stateParams != this.nextStateParams;
    }


	private int menuIndex;

	protected final void enterState( int newState, int[] data )
	{
		// While loadTarget is positive the whole transition is dropped, so neither the old state's
		// teardown nor the new state's setup runs.
		if ( loadTarget > 0 )
		{
			return;
		}
		// leave the current state
		switch ( currentState )
		{
		case 17:
			popConditionSet();
			break;
		case 18:
			dismissText();
			break;
		case 19:
			textBuffer = null;
			popSoftKeys();
			break;
		case 20:
			historyCount = 0;
			historyIndex = 0;
			popSoftKeys();
			break;
		case 21:
			historyCount = 0;
			historyIndex = 0;
			popSoftKeys();
			break;
		case 22:
			// Must mirror the image refs added for each captionIndex on entry (0 adds 2 and 20, 1
			// adds 2).
			switch ( captionIndex )
			{
			case 1:
				releaseImage( 2 );
				break;
			case 0:
				releaseImage( 2 );
				releaseImage( 20 );
				break;
			}
			break;
		case 23:
			popSoftKeys();
			break;
		case 24:
			popSoftKeys();
			clearAllKeys();
			break;
		case 41:
			// Releases the same levelSizes row that entry added, so menuIndex must not change
			// while in 41 or 42.
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				releaseImage(levelSizes[menuIndex][k]);
			}
			closeBlockStream();
			releaseBuffers();
			gameState = null;
			break;
		case 42:
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				releaseImage(levelSizes[menuIndex][k]);
			}
			closeBlockStream();
			releaseBuffers();
			break;
		}
		spriteQueue.size = 0;
		objects.removeAllElements();
		actors.removeAllElements();
		player = null;
		// currentState stays at the neutral 16 during setup and only takes newState at the end.
		currentState = 16;
		// Only states without bit 0x10 (41 = 0x29, 42 = 0x2A) show the loading screen, and they
		// need data[0] to be a valid chapterNames index.
		if ( 0 == ( newState & 0x10 ) )
		{
			beginLoading(chapterNames[data[0]], false);
			if (!gcDone)
			{
				System.gc();
				gcDone = true;
			}
		}
		
		resetTiming();
		nextState = newState;
		stateParams = nextStateParams = data;
		int id = newState;
		objects.removeAllElements();
		actorCount = 1000;
		actors.removeAllElements();

		// set up the new state
		switch ( id )
		{
		case 17:
			if ( null != stateParams )
			{
				setConditionSet( stateParams );
			}
			else
			{
				setConditionSet( mainMenu );
			}
			break;
		case 18:
			// Layout: [0] text param, [1] text id, then optional [2] highlight (default -1), [3]
			// callback id (default 17) and [4] a nonzero value that turns on auto-scroll.
			textTitle = stateParams[0];
			if ( stateParams.length > 2 )
			{
				callbackId = stateParams[2];
			}
			else
			{
				callbackId = -1;
			}
			if ( stateParams.length > 3 )
			{
				returnScreen = stateParams[3];
			}
			else
			{
				returnScreen = 17;
			}
			if ( 46 != stateParams[1] )
			{
				showText( getSoftKeyText( stateParams[1] ) );
			}
			else
			{
				// Text 46 takes the version in its first slot; "1.0" is used when the property is
				// absent.
				String version = midlet.getAppProperty( "MIDlet-Version" );
				if ( null == version )
				{
					version = "1.0";
				}
				showText( formatString( getSoftKeyText( stateParams[1] ), new Object[] { version } ) );
			}
			if ( stateParams.length > 4 && stateParams[4] != 0 )
			{
				autoScroll = true;
				// 1310720 is 20 << 16, i.e. 20 in 16.16 fixed point.
				textX = 1310720;
				textY = 0;
				textMaxLength = toFixed( getFontHeight( 0 ) * textLines.size() + 184 );
			}
			chooseMenuState();
			break;
		case 19:
			lastKeyChar = '\0';
			textBuffer = new StringBuffer( playerName.equals( "" ) ? getSoftKeyText( 59 ) : playerName );
			textResult = textBuffer.toString();
			lastKeyCode = 8;
			pushSoftKeys( playerName.equals( "" ) ? -1 : 3, playerName.equals( "" ) ? 10 : 7 );
			break;
		case 20:
			historyCount = 0;
			boolean isPartialRecord = false;
			if ( null != stateParams )
			{
				isPartialRecord = stateParams[0] != 0;
			}
			if ( isPartialRecord )
			{
				insert_highscore( playerName, sumColumn( 0 ) );
			}
			pushSoftKeys( ( highScoreNames.length > 0 ) ? 13 : -1, isPartialRecord ? 11 : 10 );
			break;
		case 21:
			selectedChapter = -1;
			pushSoftKeys( 5, 10 );
			historyCount = 0;
			historyIndex = 0;
			pendingSlot = maxChapterReached;
			break;
		case 22:
			stopAllPlayers();
			captionIndex = stateParams[0];
			captionTimer = 0;
			captionY = 0;
			switch ( captionIndex )
			{
			case 0:
				addImageRef( 2 );
				addImageRef( 20 );
				loadImages( false, 0, 0 );
				captions = introCaptions;
				break;
			case 1:
				addImageRef( 2 );
				loadImages( false, 0, 0 );
				captions = outroCaptions;
				break;
			}
			break;
		case 23:
			pushSoftKeys( 8, 9 );
			break;
		case 24:
			pushSoftKeys( 3, -1 );
			break;
		case 41:
			defaultMatrix = fixedConstants;
			frameCounter = 1;
			menuState = 0;
			menuCursor = 0;
			animPhase = viewWidth = screenWidth;
			menuCount = viewHeight = screenHeight;
			stateFlags |= 0x1001;
			menuIndex = currentChapter;
			shakeTimer = 0;
			if ( null == gameState )
			{
				gameState = new Level();
			}
			gameState.loadLevel( stateParams[1] );
			onSoundProgress( 100 );
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				addImageRef(levelSizes[menuIndex][k]);
			}
			statKills = 0;
			statScore = 100;
			statTime = 900;
			statsShown = true;
			break;
		case 42:
			defaultMatrix = fadeParams;
			frameCounter = 4;
			menuState = 0;
			menuCursor = 0;
			animPhase = viewWidth = screenWidth;
			menuCount = viewHeight = screenHeight;
			menuIndex = currentChapter;
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				addImageRef(levelSizes[menuIndex][k]);
			}
			statKills = 0;
			statScore = 100;
			statTime = 900;
			statsSaved = true;
			break;
		}
		currentState = newState;
		// Cases 41 and 42 set statsShown or statsSaved, which skips endLoading here for those states.
		if ( 0 == ( newState & 0x10 ) && !statsShown && !statsSaved )
		{
			endLoading( true );
		}
		ConsoleLog.logMemory();
	}

	void setState( int newState, int[] data )
	{
		// Records the pending state and its data without running any exit or entry steps.
		nextState = newState;
		nextStateParams = data;
	}

	public final void resetTiming()
	{
		super.resetTiming();
		endSelection();
		stateFlags = 0;
		menuState = 0;
		menuCursor = 0;
		cursorX = 0;
		cursorY = 0;
		activeIndex = -1;
		cameraY = -1;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		animPhase = viewWidth = screenWidth;
		menuCount = viewHeight = screenHeight;
		// Queued dialogs are cleared before the stack is drained, so none of them survive a reset.
		callbackStack.removeAllElements();
		while ( !actionStack.empty() )
		{
			popState();
		}
		if ( messages != null )
		{
			messages.removeAllElements();
		}

		messageTimer = 0;

		eventQueue.size = 0;
		for ( int i = 0; i < cooldowns.length; i++ )
		{
			cooldowns[i] = 0;
		}

		// Assumes effectSlots has at least 128 non-null entries and bullets at least 32 rows of at
		// least 7 columns.
		for ( int i = 0; i < 128; i++ )
		{
			effectSlots[i].reset();
		}

		for ( int i = 0; i < 32; i++ )
		{
			bullets[i][6] = -1;
		}
		// drain every pushed soft key set
		while ( null != popSoftKeys() )
		{
		}
		totalTime = 0L;
		totalFrames = 0;
		skipPauseOnResume = false;
	}

	private boolean canOpenDialog()
	{
		// The pause dialog 6 opens only once, only in 0x10 states other than 22 and 23, and only
		// when not busy.
		return currentDialogId() != 6 && 0 != ( currentState & 0x10 ) && currentState != 22 && currentState != 23 && 0 == loadTarget;
	}

	protected final boolean shouldPauseSound()
	{
		return false;
	}

	protected final void onPauseHook()
	{
		if ( canOpenDialog() )
		{
			pushDialog( 6, (Object[])null );
		}
	}

	protected final void pointerReleased( int x, int y )
	{
		// Assumes a 240-wide screen: the strip below y 270 maps its left and right ends to soft
		// keys -6 and -7.
		if ( y > 270 )
		{
			if ( x < 60 )
			{
				keyReleased( -6 );
				return;
			}
			else if ( x > 180 )
			{
				keyReleased( -7 );
				return;
			}
		}
		if ( currentState == 41 || currentState == 42 )
		{
			// Two 40-pixel buttons at y 60..100, left one (x 10..50) sends KEY_STAR 42 and right
			// one (x 190..230) KEY_POUND 35; the top-left 60x60 corner sends KEY_NUM0 48.
			if ( y >= fadeDelay && y <= fadeDelay + fadeLength )
			{
				if ( x >= fadeStep && x <= fadeStep + fadeLength )
				{
					keyReleased( 42 );
					return;
				}
				else if ( x >= ( 240 - fadeStep - fadeLength ) && x <= ( 240 - fadeStep ) )
				{
					keyReleased( 35 );
					return;
				}
			}
			else if ( x < 60 && y < 60 )
			{
				keyReleased( 48 );
				return;
			}
		}
	}

	protected final void pointerPressed( int x, int y )
	{
		if ( y > 270 )
		{
			if ( x < 60 )
			{
				keyPressed( -6 );
				return;
			}
			else if ( x > 180 )
			{
				keyPressed( -7 );
				return;
			}
		}
		if ( currentState == 41 || currentState == 42 )
		{
			// Must use the same geometry as pointerReleased so a press and its release hit the
			// same key.
			if ( y >= fadeDelay && y <= fadeDelay + fadeLength )
			{
				if ( x >= fadeStep && x <= fadeStep + fadeLength )
				{
					keyPressed( 42 );
					return;
				}
				else if ( x >= ( 240 - fadeStep - fadeLength ) && x <= ( 240 - fadeStep ) )
				{
					keyPressed( 35 );
					return;
				}
			}
			else if ( x < 60 && y < 60 )
			{
				keyPressed( 48 );
				return;
			}
		}
	}

	private void stopAllSounds( boolean win )
	{
		// Bit 0x20 is set only in the game states 41 and 42, whose soft keys are removed before
		// the result dialog is pushed.
		if ( 0 != ( 0x20 & currentState ) )
		{
			popSoftKeys();
		}
		if ( hasSelection() )
		{
			endSelection();
		}
		if ( win )
		{
			pushDialog( 1, (Object[])null );
		}
		else
		{
			pushDialog( 2, (Object[])null );
		}
	}

	private void pushDialog( int dialogType, Object[] prevData )
	{
		// A refused dialog is queued with its data and is not lost; a refused dialog 0 from
		// enterBriefing is neither pushed nor queued.
		if ( !canPush( dialogType ) )
		{
			// queue the dialog until it can be shown
			callbackStack.push( new Object[] { new Integer( dialogType ), prevData } );
			return;
		}
		Object[] newDialog = new Object[3];
		// dialogType must be 0..6, the rows of dialogFlagTable; column 0 holds the dialog flags
		// and column 1 a drawLock value applied when nonzero.
		int flags = dialogFlagTable[ dialogType ][ 0 ];

		switch ( dialogType )
		{
		case 0:
			if ( !enterBriefing( prevData ) )
			{
				return;
			}
			break;
		case 1:
			if ( currentState == 42 )
			{
				weaponAmmo = weaponIdsLimited;
			}
			else
			{
				weaponAmmo = weaponIdsFull;
			}
			pushSoftKeys( 15, 5 );
			requestSound( 6 );
			int total = computeScore();
			// A new best replaces the slot with total plus stats[2..5], five values in all.
			if (total > saveSlots[currentChapter][0])
			{
				int[] record = new int[] {total,
					stats[2], stats[3], stats[4], stats[5]};
				System.arraycopy( record, 0, saveSlots[currentChapter], 0, 5 );
				saveRecord();
			}
			break;
		case 2:
			setConditionSet( deathMenu );
			pushSoftKeys( 3, -1 );
			break;
		case 3:
			callbackId = -1;
			setWrappedText( chapterNames[menuIndex], 220, 131, 1 );
			chooseMenuState();
			break;
		case 4:
			confirmLines = wrapText( getSoftKeyText( confirmTextId ), 2, 207 );
			pushSoftKeys( 8, 9 );
			break;
		case 5:
			break;
		case 6:
			pauseActive = true;
			pushSoftKeys( -1, -1 );
			break;
		default:
			ConsoleLog.print( "Dialogs_Create: Invalid Dialog ID " + dialogType );
			return;
		}

		newDialog[0] = new Integer( dialogType );
		newDialog[1] = new Integer( flags );
		newDialog[2] = null;
		actionStack.push( newDialog );
		
		if ( 0 != dialogFlagTable[ dialogType ][ 1 ] )
		{
			drawLock = dialogFlagTable[ dialogType ][ 1 ];
		}

		// Key state held before the dialog is cleared so it does not act on the new dialog.
		clearAllKeys();
	}

	private int currentDialogId()
	{
		if( actionStack.empty() )
		{
			// -1 means no dialog is open.
			return -1;
		}
		return ( (Integer)( ( (Object[])actionStack.peek() )[0] ) ).intValue();
	}

	private boolean hasBlockingDialog()
	{
		int size = actionStack.size();
		for ( int i = 0; i < size; i++ )
		{
			Object[] element = (Object[])actionStack.elementAt( i );
			// Bit 1 of a dialog's flags marks it as blocking.
			if ( 0 != ( 1 & ( ( (Integer)element[1] ).intValue() ) ) )
			{
				return true;
			}
		}
		return false;
	}

	private boolean topIsModal()
	{
		if ( !actionStack.empty() )
		{
			Object[] top = (Object[])actionStack.peek();
			// A top dialog without bit 2 counts as modal; bit 0x20 makes it an overlay, bit 0x10
			// lets it pass as not an overlay.
			if ( 0 == ( 2 & ( ( (Integer)top[1] ).intValue() ) ) )
			{
				return true;
			}
		}
		return false;
	}

	private boolean topIsOverlay()
	{
		return topIsModal() && 0 != ( 0x20 & ( ( (Integer)( (Object[])actionStack.peek() )[1] ).intValue() ) );
	}

	private boolean topIsNotOverlay()
	{
		return ( !topIsModal() ) || ( 0 != ( 0x10 & ( ( (Integer)( (Object[])actionStack.peek() )[1] ).intValue() ) ) );
	}

	private boolean canPush( int dialogType )
	{
		if ( loadTarget > 0 )
		{
			return false;
		}
		int size = actionStack.size();
		for ( int i = 0; i < size; i++ )
		{
			Object[] element = (Object[])actionStack.elementAt( i );

			int flags = ( (Integer)element[1] ).intValue();
			// No dialog type is stacked twice; a duplicate is refused and pushDialog queues it.
			if ( dialogType == ( ( (Integer)element[0] ).intValue() ) )
			{
				return false;
			}
			else if ( 0 != ( 4 & dialogFlagTable[ dialogType ][ 0 ] ) )
			{
				if ( 0 == ( 2 & flags ) || 0 != dialogFlagTable[ dialogType ][ 0 ] )
				{
					return false;
				}
			}
		}
		return true;
	}

	private static boolean matchesFlags( int dialogFlags, int flagMask )
	{
		switch ( flagMask )
		{
		// Mask 1 matches dialogs without bit 8, mask 4 those with it; any other mask never
		// matches.
		case 1:
			return 0 == ( 8 & dialogFlags );
		case 4:
			return 0 != ( 8 & dialogFlags );
		}
		return false;
	}



    /**
     * Draws the states of one layer from the topmost opaque one up to the top of the stack, so
     * later pushes paint over earlier ones.
     */
    private void paintState(Canvas2 g, int layer) {
        int size = actionStack.size();
        if (0 == size) {
            return;
        }
        int index;
        int flags;
        // Walk down to the topmost opaque state on this layer; everything below it is hidden.
        for (index = size - 1; index > 0 && (!matchesFlags(flags = ((Integer) ((Object[]) actionStack.elementAt(index))[1]).intValue(), layer) || 0 == (flags & 1)); index--) {
        }
        for (; index < size; index++) {
            Object[] state = (Object[]) actionStack.elementAt(index);
            if (matchesFlags(((Integer) state[1]).intValue(), layer)) {
                int type = (Integer) state[0];
                switch (type) {
                    case 0:
                        if (briefingIndex != -1) {
                            int entryId = (Integer) lineSpeakers.elementAt(briefingLine);
                            drawMessage(g, speakerNameIds[entryId]);
                            int lineHeight = GameScreen.getFontHeight(0);
                            // firstVisibleLine and lastVisibleLine hold the first and one-past-last visible
                            // line of briefingText.
                            for (int line = firstVisibleLine; line < lastVisibleLine; line++) {
                                GameScreen.drawText(g, (String) briefingText.elementAt(line), 0, 4, 263 + lineHeight * (line - firstVisibleLine), 20, 14380042);
                            }
                            int linesPerPage = 49 / lineHeight;
                            // Rounded up to whole pages so the bar moves in page steps: with
                            // 12-pixel lines, 49 / 12 = 4 lines per page, and 10 lines give (9 / 4
                            // + 1) * 4 = 12.
                            int totalLines = ((briefingText.size() - 1) / linesPerPage + 1) * linesPerPage;
                            // The bar is drawn only when the text needs more than one page.
                            if (linesPerPage < briefingText.size()) {
                                g.setColor(0);
                                g.fillRect(232, 267, 5, 40);
                                // With lines 4 to 8 shown out of 12, the bar covers pixels 13 to
                                // 26 of its 40-pixel track.
                                int barTop = firstVisibleLine * 40 / totalLines;
                                g.setColor(14380042);
                                g.fillRect(232, barTop + 267, 5, (firstVisibleLine + linesPerPage) * 40 / totalLines - barTop);
                            }
                        }
                        break;
                    case 1:
                        drawLoadingScreen(g);
                        g.setColor(11632385);
                        g.fillRect(0, 289, 240, 1);
                        for (int row = 0; row < weaponAmmo.length; row++) {
                            int rowY = row * 15;
                            GameScreen.drawText(g, getSoftKeyText(weaponAmmo[row]), 1, 9, rowY + 176, 6, 15701760);
                            GameScreen.drawText(g, getStatText(weaponAmmo[row]), 1, 233, rowY + 176, 10, 11632385);
                        }
                        GameScreen.drawText(g, getSoftKeyText(88), 1, 9, 300, 6, 11632385);
                        GameScreen.drawText(g, getStatText(88), 1, 233, 300, 10, 11632385);
                        break;
                    case 2:
                        GameScreen.drawText(g, getSoftKeyText(75), 2, 7, 67, 6, 1259271, 16776960);
                        g.setColor(16776960);
                        g.fillRect(0, 74, 240, 57);
                        g.setColor(1259271);
                        g.fillRect(0, 75, 240, 55);
                        g.setColor(16776960);
                        g.fillRect(0, 308, 240, 12);
                        g.setColor(1259271);
                        g.fillRect(0, 309, 240, 11);
                        int[] items = (int[]) screenStack.peek();
                        for (int item = 0; item < items.length; item++) {
                            GameScreen.drawText(g, getSoftKeyText(items[item]), 2, 8, 89 + item * 13, 6, (item == historyCount) ? 16776960 : 11312384);
                        }
                        break;
                    case 3:
                        GameScreen.drawTiles(g, 372, 120, 241);
                        GameScreen.drawText(g, getSoftKeyText(41), 2, 5, 152, 6, 0);
                        int lineHeight = GameScreen.getFontHeight(1);
                        int end = Math.min(textLines.size(), textScroll + textPageSize);
                        for (int line = textScroll; line < end; line++) {
                            GameScreen.drawText(g, (String) textLines.elementAt(line), 1, 10, 170 + (line - textScroll) * lineHeight, 20, 16750094);
                        }
                        if (textScroll > 0) {
                            GameScreen.drawTiles(g, 94, 120, 298);
                        }
                        if (textScroll + textPageSize < textLines.size()) {
                            GameScreen.drawTiles(g, 91, 120, 304);
                        }
                        break;
                    case 4:
                        drawLoadingScreen(g);
                        GameScreen.drawTextLines(g, confirmLines, 2, 119, 237, 3, 16291075);
                        break;
                    case 5:
                        // The translation is undone below so states drawn later are not shifted.
                        g.translate(targetIndex, targetCount);
                        GameScreen.drawTiles(g, 1106 + hudX, 120, 160);
                        for (int slot = 0; slot < 4; slot++) {
                            if (targets[slot] != null) {
                                targets[slot].draw(g, (byte) 1);
                            }
                            GameScreen.drawTiles(g, hudLayouts[slot][8] + hudX, hudLayouts[slot][6], hudLayouts[slot][7]);
                        }
                        if (targetX < 200) {
                            short[] frames = GameScreen.getTiledClip(91)[0];
                            // targetX 0..199 spans all frames: with 8 frames, 100 selects
                            // frame 4.
                            GameScreen.drawTiles(g, frames[frames.length * targetX / 200], targetY, targetRange);
                        }
                        g.translate(-targetIndex, -targetCount);
                        int activeSlot;
                        // activeSlot ends at the first slot whose unit is in state 1, or at 4 when
                        // there is none.
                        for (activeSlot = 0; activeSlot < 4 && (targets[activeSlot] == null || targets[activeSlot].getCurrentState() != 1); activeSlot++) {
                        }
                        int cursorX = getStatA();
                        int cursorY = getScaledStat();
                        int cursorSprite = 1117;
                        // The next sprite is used once the active slot is the selected one and
                        // hudHeight has reached 100.
                        if (hudHeight >= 100 && hudWidth == activeSlot) {
                            cursorSprite++;
                        }
                        GameScreen.drawTiles(g, cursorSprite, cursorX, cursorY);
                        if (activeSlot < 4 && hudWidth != activeSlot && targetTimer < 250) {
                            GameScreen.drawTiles(g, hudLayouts[activeSlot][9], cursorX, cursorY);
                        }
                        for (int mark = 0; mark < 4; mark++) {
                            // The first hudBarX marks use the second sprite, placed right to
                            // left from x 223 in 12-pixel steps.
                            GameScreen.drawTiles(g, 1115 + (mark >= hudBarX ? 0 : 1), 223 - mark * 12, 302);
                        }
                        break;
                    case 6:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        GameScreen.drawTextLines(g, GameScreen.wrapText(getSoftKeyText(151), 2, 240), 2, 120, 160, 3, 16777215);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void popState() {
        applyState(actionStack.empty() ? null : (Object[]) actionStack.pop());
    }

    /**
     * Undoes what opening a state of this type set up; a null from an empty stack is ignored. The
     * type must be 0..6 to index dialogFlagTable.
     */
    private void applyState(Object[] state) {
        if (null == state) {
            return;
        }
        int type = (Integer) state[0];
        ((Integer) state[1]).intValue();
        // A nonzero third column replaces drawLock; zero leaves it unchanged.
        if (0 != dialogFlagTable[type][2]) {
            drawLock = dialogFlagTable[type][2];
        }
        switch (type) {
            case 0:
                if (briefingIndex != -1) {
                    popSoftKeys();
                    // The briefing id is read through briefingIndex, so the event is scheduled
                    // before the index is reset.
                    scheduleEvent(0, -1, 4, briefingIds[briefingIndex], 0);
                    briefingIndex = -1;
                    briefingText = null;
                    stateFlags &= ~clearMask;
                }
                return;
            case 1:
                popSoftKeys();
                return;
            case 2:
                popConditionSet();
                popSoftKeys();
                return;
            case 3:
                textLines = null;
                popSoftKeys();
                return;
            case 4:
                confirmLines = null;
                popSoftKeys();
                return;
            case 6:
                ChapterGame.pauseActive = false;
                popSoftKeys();
                GameScreen.setSoundPaused(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only the topmost state of the given type is torn down and removed; others of that type stay
     * on the stack.
     */
    private void removeState(int type) {
        for (int index = actionStack.size() - 1; index >= 0; index--) {
            Object[] state = (Object[]) actionStack.elementAt(index);
            if (type == ((Integer) state[0]).intValue()) {
                applyState(state);
                actionStack.removeElementAt(index);
                return;
            }
        }
    }

    private void readBriefings(DataInputStream stream) throws IOException {
        // The count is narrowed to a byte, and each id read below indexes the arrays directly, so
        // it must be below the count.
        byte tableSize = (byte) stream.readShort();
        speakerPortraits = new short[tableSize];
        speakerNameIds = new int[tableSize];
        for (byte i = 0; i < tableSize; i++) {
            int id = stream.readInt();
            speakerPortraits[id] = stream.readShort();
            speakerNameIds[id] = stream.readInt();
        }
        byte briefingCount = (byte) stream.readShort();
        briefingIds = new byte[briefingCount];
        briefingOffsets = new byte[briefingCount + 1];
        lineSpeakers = new Vector();
        lineTexts = new Vector();
        for (int briefing = 0; briefing < briefingCount; briefing++) {
            briefingIds[briefing] = stream.readByte();
            byte entryCount = (byte) stream.readShort();
            if (0 == briefing) {
                briefingOffsets[briefing] = 0;
            }
            // briefingOffsets holds running totals, so briefing i owns entries offsets[i] up to
            // offsets[i + 1]: counts 3 and 2 give 0, 3, 5. Totals must stay within 127 to fit the
            // byte.
            briefingOffsets[briefing + 1] = (byte) (briefingOffsets[briefing] + entryCount);
            for (byte entry = 0; entry < entryCount; entry++) {
                lineSpeakers.addElement(new Integer(stream.readInt()));
                lineTexts.addElement(getSoftKeyText(stream.readInt()));
            }
        }
    }

    /**
     * args[0] is the briefing id; a nonzero args[1] suppresses the sound. Fails when a briefing is
     * already open, the id is unknown, or it has no entry to show; the last case pops the soft
     * keys pushed here so pushes and pops stay paired.
     */
    private boolean enterBriefing(Object[] args) {
        if (briefingIndex != -1) {
            return false;
        }
        clearMask = 0;
        byte briefingId = (byte) ((Integer) args[0]).intValue();
        boolean silent = 0 != ((Integer) args[1]).intValue();
        briefingIndex = -1;
        for (int i = 0; i < briefingIds.length; i++) {
            if (briefingIds[i] == briefingId) {
                briefingIndex = (byte) i;
                break;
            }
        }
        if (-1 == briefingIndex) {
            ConsoleLog.print("Invalid briefing ID " + briefingId);
            return false;
        }
        pushSoftKeys(-1, -1);
        firstVisibleLine = 0;
        lastVisibleLine = 0;
        if (advanceEntry(briefingOffsets[briefingIndex])) {
            if (!silent) {
                GameScreen.requestSound(3);
            }
            // Both bits are also recorded in clearMask so closing the briefing clears exactly
            // these.
            stateFlags |= 65536;
            stateFlags |= 131072;
            clearMask |= 196608;
            return true;
        }
        briefingIndex = -1;
        popSoftKeys();
        return false;
    }

    private void turnPage(boolean forward, boolean reset) {
        if (briefingIndex == -1) {
            return;
        }
        if (briefingText != null) {
            if (forward && (lastVisibleLine != briefingText.size() || reset)) {
                firstVisibleLine = lastVisibleLine;
                // With 10 lines at 4 per page the steps are 0..4, 4..8 and 8..10. With reset set,
                // the step happens even on the last page, which lets advanceEntry open the first
                // page from lastVisibleLine 0.
                lastVisibleLine = (byte) Math.min(briefingText.size(), firstVisibleLine + 49 / GameScreen.getFontHeight(0));
            } else if (!forward && 0 != firstVisibleLine) {
                lastVisibleLine = firstVisibleLine;
                firstVisibleLine = (byte) Math.max(0, lastVisibleLine - 49 / GameScreen.getFontHeight(0));
            }
            // The last page gets a single soft key; earlier pages get two.
            if (lastVisibleLine == briefingText.size()) {
                setSoftKeys(3, -1);
            } else {
                setSoftKeys(6, 4);
            }
        }
        // A reset step that shows no new line means the entry is used up (or its text is empty),
        // so the next shown entry is loaded; when none is left, the top state is popped and
        // applyState closes the briefing.
        if (reset && firstVisibleLine == lastVisibleLine && !advanceEntry((byte) (briefingLine + 1))) {
            popState();
        }
    }

    /**
     * Scans from start to the end of the current briefing's range and loads the first entry that
     * may be shown, opening its first page. Returns false when none remains; briefingLine is
     * left at the entry found or at the range end.
     */
    private boolean advanceEntry(byte start) {
        boolean showOptional = GameScreen.isOptionOn();
        // Entries of type 1 are optional and skipped unless the option is on.
        for (briefingLine = start; briefingLine < briefingOffsets[briefingIndex + 1]; briefingLine++) {
            if (showOptional || ((Integer) lineSpeakers.elementAt(briefingLine)).intValue() != 1) {
                if (briefingIndex != -1) {
                    firstVisibleLine = 0;
                    lastVisibleLine = 0;
                    briefingText = GameScreen.wrapText((String) lineTexts.elementAt(briefingLine), 0, 226);
                    turnPage(true, true);
                }
                return true;
            }
        }
        return false;
    }

    private void endSelection() {
        stateFlags &= ~512;
        // focusedId is passed before it is reset to -1.
        scheduleEvent(0, -1, 9, focusedId, 0);
        focusedId = -1;
        popSoftKeys();
    }

    public final boolean hasSelection() {
        // Bit 512 of stateFlags marks an active selection; endSelection clears it.
        if (512 == (512 & stateFlags)) {
            return true;
        }
        return false;
    }

    private void initBuffers() {
        flagCount = 0;
        triggerOffsets = new IntList();
        triggers = new IntList();
        actionOffsets = new IntList();
        actions = new IntList();
        spawnedUids = new IntList();
        scriptActive = true;
        center = new int[3];
        center[2] = -1;
    }

    private void releaseBuffers() {
        center = null;
        triggerOffsets = null;
        triggers = null;
        actionOffsets = null;
        actions = null;
        spawnedUids = null;
        scriptActive = false;
    }

    private void readStateOps(DataInputStream stream) throws IOException {
        int triggerCount = stream.readUnsignedByte();
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            int start = triggers.size;
            // Reserve the 4-slot header, filled in once the actions are read.
            triggers.insertGap(4, triggers.size);
            byte type = stream.readByte();
            switch (type) {
                // Type 2 stores a byte and an int, then shares the trailing int read with type 6.
                case 2:
                    triggers.add(stream.readUnsignedByte());
                    triggers.add(stream.readInt());
                    // falls through
                case 6:
                    triggers.add(stream.readInt());
                    break;
                case 3: {
                    int count = stream.readUnsignedByte();
                    triggers.add(count);
                    for (int i = 0; i < count; i++) {
                        triggers.add(stream.readUnsignedByte());
                    }
                    break;
                }
                case 4:
                case 5: {
                    short tileX = stream.readShort();
                    short tileY = stream.readShort();
                    triggers.add(worldX(tileX, tileY));
                    triggers.add(worldY(tileX, tileY));
                    // The byte is doubled and shifted into 12-bit fixed point: 3 becomes 6 << 12 =
                    // 24576.
                    triggers.add(stream.readUnsignedByte() << 1 << 12);
                    triggers.add(stream.readUnsignedByte() << 1 << 12);
                    triggers.add(stream.readUnsignedByte());
                    triggers.add(stream.readUnsignedByte());
                    break;
                }
                // An unknown trigger type reads no parameters, leaving only the header before the
                // action count.
                default:
                    break;
            }
            short actionCount = stream.readShort();
            for (int action = 0; action < actionCount; action++) {
                // actionOffsets records where each action begins in actions, so an action's op code
                // and operands run from its entry up to the next one.
                actionOffsets.add(actions.size);
                byte op = stream.readByte();
                actions.add(op);
                switch (op) {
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
                    case 13: {
                        int count = stream.readUnsignedByte();
                        actions.add(count);
                        for (int i = 0; i < count; i++) {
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
                    case 10: {
                        int count = stream.readUnsignedByte();
                        actions.add(count);
                        for (int i = 0; i < count; i++) {
                            actions.add(stream.readShort());
                        }
                        break;
                    }
                    case 11: {
                        actions.add(stream.readInt());
                        int value = stream.readUnsignedByte();
                        // A byte of 255 is stored as -1; all other values keep their range 0..254.
                        actions.add(255 == value ? -1 : value);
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
                    case 18: {
                        short tileX = stream.readShort();
                        short tileY = stream.readShort();
                        actions.add(stream.readInt());
                        actions.add(worldX(tileX, tileY));
                        actions.add(worldY(tileX, tileY));
                        // The short is stored in 12-bit fixed point: 5 becomes 20480.
                        actions.add(stream.readShort() << 12);
                        break;
                    }
                    case 19: {
                        actions.add(stream.readByte());
                        actions.add(stream.readUnsignedByte());
                        actions.add(stream.readInt());
                        actions.add(stream.readByte());
                        int count = stream.readUnsignedByte();
                        actions.add(count);
                        for (int i = 0; i < count; i++) {
                            actions.add(stream.readShort());
                        }
                        break;
                    }
                    case 20:
                        actions.add(stream.readUnsignedByte());
                        break;
                    case 22:
                        actions.add(stream.readByte());
                        break;
                    case 24:
                        actions.add(stream.readInt());
                        actions.add(stream.readByte());
                        break;
                    // An unknown op appends only its code and reads no operands, so the stream
                    // must match these cases exactly or every later field is read at the wrong
                    // place.
                    default:
                        break;
                }
            }
            // The header is written only now because actionCount is read after the type
            // parameters. Slot +1 starts at 0, slot +2 is the index in actionOffsets of this trigger's
            // first action, and slot +3 is one past its last.
            triggerOffsets.add(start);
            triggers.data[start] = type;
            triggers.data[start + 1] = 0;
            triggers.data[start + 2] = actionOffsets.size - actionCount;
            triggers.data[start + 3] = actionOffsets.size;
        }
    }

    public final void collectFlag(Actor unit) {
        // Ignored outside the span between initBuffers and releaseBuffers.
        if (!scriptActive) {
            return;
        }
        // Only units with flag bit 16 and a uid other than -1 are recorded, each uid once.
        if (0 != (unit.kind.m_info_2 & 16) && unit.uid != -1) {
            // Once set, this stays set until finishBriefing clears it.
            inputLocked |= spawnedUids.addUnique(unit.uid);
        }
    }

    private void saveMarkers() {
        // Keeps slot +1 of each trigger header; values are narrowed to a byte.
        compressedData = new byte[triggerOffsets.size];
        for (int i = 0; i < triggerOffsets.size; i++) {
            compressedData[i] = (byte) triggers.data[triggerOffsets.data[i] + 1];
        }
    }

    private void restoreMarkers() {
        // Does nothing until saveMarkers has run; triggerOffsets must still list the same triggers in
        // the same order.
        if (compressedData == null) {
            return;
        }
        for (int i = 0; i < triggerOffsets.size; i++) {
            triggers.data[triggerOffsets.data[i] + 1] = compressedData[i];
        }
    }

    private void finishBriefing() {
        if (!scriptActive) {
            return;
        }
        // Type-3 triggers run only when collectFlag has set inputLocked since the last call; types
        // 4 and 5 run every time.
        if (inputLocked) {
            inputLocked = false;
            processTriggers((byte) 3);
        }
        processTriggers((byte) 4);
        processTriggers((byte) 5);
    }

    static {
        ChapterGame.currentState = 16;
    }


    // ── Defines ───────────────────────────────────────────────────────────

    // Menu entry codes that are only shown when a condition holds.
    private static final int CLIP_BLOOD_ON      = 25;
    private static final int CLIP_BLOOD_OFF     = 26;
    private static final int CLIP_HAS_RANK      = 30;   // plot progress inside the chapter list
    private static final int CLIP_HAS_SAVES     = 33;   // stats[ST_CRATES] > 0
    private static final int CLIP_PLOT_STARTED  = 35;   // a chapter has been reached
    private static final int CLIP_HAS_NEXT_TLIST= 40;   // plot progress and menu not open

    private int idleTicks;

    // ── Stats ─────────────────────────────────────────────────────────────
    private static final int ST_TIME = 0;
    private static final int ST_TRANSFORM = 1;
    private static final int ST_HEALTH = 2;
    private static final int ST_TAKEDMG = 3;
    private static final int ST_FREEZE = 4;
    private static final int ST_FREEZEDMG = 5;
    private static final int ST_CRATES = 6;

    private int sumColumn(int column) {
        int r = 0;
        // Sums one column over every save slot. Stat 88 shows column 0.
        for (int i = 0; i < saveSlots.length; i++)
            r += saveSlots[i][column];
        return r;
    }

    /**
     * Stream layout is a short chapter count. Each chapter then has an int map id, two int text
     * ids, three ints, a short-counted int list for levelSizes and a short-counted int list for
     * chapterLinks. A short row count follows, with nine ints per row for statTable. Reading order
     * must match the file exactly.
     */
    private void loadTables(DataInputStream stream) throws IOException {
        short numChapters;
        levelCounts = new int[numChapters = stream.readShort()][];
        levelSizes = new int[numChapters][];
        chapterLinks = new int[numChapters][];
        chapterTitles = new String[numChapters];
        chapterNames = new String[numChapters];
        for (int i = 0; i < numChapters; i++) {
            int mapId = stream.readInt();
            chapterTitles[i] = getSoftKeyText(stream.readInt());
            chapterNames[i] = getSoftKeyText(stream.readInt());
            levelCounts[i] = new int[5];
            int c = 0;
            // The stored map id is offset by 41 because startChapter passes element 0 straight to
            // setState as a state id. For example, map id 3 gives state 44.
            levelCounts[i][c++] = mapId + 41;
            levelCounts[i][c++] = i;
            levelCounts[i][c++] = stream.readInt();
            levelCounts[i][c++] = stream.readInt();
            levelCounts[i][c++] = stream.readInt();

            levelSizes[i] = new int[stream.readShort()];
            int idx;
            for (idx = 0; idx < levelSizes[i].length; idx++)
                levelSizes[i][idx] = stream.readInt();

            chapterLinks[i] = new int[stream.readShort()];
            for (idx = 0; idx < chapterLinks[i].length; idx++)
                chapterLinks[i][idx] = stream.readInt();
        }
        int numEntries;
        statTable = new int[numEntries = stream.readShort()][9];
        for (int i = 0; i < numEntries; i++) {
            for (int j = 0; j < 9; j++)
                statTable[i][j] = stream.readInt();
        }
    }

    private void resetState() {
        plotProgress = 0;
        currentChapter = 0;
        selectedChapter = -1;
        maxChapterReached = 0;
    }

    private void advanceChapter() {
        // A forced chapter ends in state 21 instead of advancing the plot.
        if (-1 != selectedChapter) {
            setState(21, null);
            return;
        }
        // Move the plot on to the chapter after the current one
        plotProgress = (byte) (currentChapter + 1);
        startChapter(false);
    }

    private void startChapter(boolean b) {
        currentChapter = plotProgress;
        if (-1 != selectedChapter)
            currentChapter = selectedChapter;

        ConsoleLog.print("m_currentChapters=" + currentChapter);
        ConsoleLog.print("m_gamePlotProgress=" + plotProgress);
        // maxChapterReached only grows, recording the furthest chapter reached.
        if (currentChapter > maxChapterReached)
            maxChapterReached = currentChapter;
        // Past the last chapter, state 24 is entered and no chapter is started.
        if (currentChapter >= levelCounts.length) {
            // All chapters done
            setState(24, null);
            return;
        }
        int[] clip1, clip2;
        // Element 0 becomes the state id and the rest become its arguments. For example, a row of
        // {44, 2, a, b, c} gives setState(44, {2, a, b, c}).
        clip2 = new int[(clip1 = levelCounts[currentChapter]).length - 1];
        System.arraycopy(clip1, 1, clip2, 0, clip2.length);
        setState(clip1[0], clip2);
        // true restores the stats saved at the checkpoint. false zeroes both stats and
        // statsBest.
        if (b) {
            System.arraycopy(this.statsBest, 0, this.stats, 0, 7);
            return;
        }
        clearStats();
    }

    public final int getDifficultySetting(int slot) {
        // difficulty selects the statTable row, and slot must be in 0 to 8.
        return statTable[difficulty][slot];
    }

    /** Remaps on/off entry codes to their current state in all condition sets. */
    private void remapConditionalIds() {
        // Sound pair: swap ON/OFF
        int fromS = 0, toS = 0;
        if (!GameScreen.isSoundEnabled()) {
            fromS = 21;
            toS = 22;
        }
        if (GameScreen.isSoundEnabled()) {
            fromS = 22;
            toS = 21;
        }
        replaceInAllSets(fromS, toS);
        // optionsMenu is rewritten separately because the stack holds filtered copies, not the
        // source arrays.
        replaceValue(fromS, toS, optionsMenu);

        // Music pair: swap ON/OFF
        int fromM = 0, toM = 0;
        if (!GameScreen.isOptionOn()) {
            fromM = 23;
            toM = 24;
        }
        if (GameScreen.isOptionOn()) {
            fromM = 24;
            toM = 23;
        }
        replaceInAllSets(fromM, toM);
        replaceValue(fromM, toM, optionsMenu);

        // Blood pair: swap ON/OFF
        int fromB = 0, toB = 0;
        if (!GameScreen.isBloodOn()) {
            fromB = CLIP_BLOOD_ON;
            toB = CLIP_BLOOD_OFF;
        }
        if (GameScreen.isBloodOn()) {
            fromB = CLIP_BLOOD_OFF;
            toB = CLIP_BLOOD_ON;
        }
        replaceInAllSets(fromB, toB);
        replaceValue(fromB, toB, optionsMenu);
    }

    private boolean isInCurrentSet(int value) {
        int[] current = (int[]) screenStack.peek();
        for (int i = 0; i < current.length; i++) {
            if (current[i] == value) return true;
        }
        return false;
    }

    private void replaceInAllSets(int from, int to) {
        for (int i = 0; i < screenStack.size(); i++) {
            replaceValue(from, to, (int[]) screenStack.elementAt(i));
        }
    }

    private static void replaceValue(int from, int to, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == from) array[i] = to;
        }
    }

    /** Counts the entries of src whose condition holds; copies them into out when given. */
    private int filterConditions(int[] src, int[] out) {
        int count = 0;
        for (int i = 0; i < src.length; i++) {
            boolean keep = true;
            switch (src[i]) {
            case CLIP_BLOOD_ON:
            case CLIP_BLOOD_OFF:
                keep = GameScreen.readBloodProperty();
                break;
            case CLIP_HAS_RANK:
                keep = (plotProgress > 0 && plotProgress < levelCounts.length);
                break;
            case CLIP_HAS_SAVES:
                keep = (stats[ST_CRATES] > 0);
                break;
            case CLIP_PLOT_STARTED:
                keep = (maxChapterReached > 0);
                break;
            case CLIP_HAS_NEXT_TLIST:
                keep = plotProgress > 0 && plotProgress < levelCounts.length && !skipPauseOnResume;
                break;
            }
            // Codes without a case above are always kept.
            if (keep) {
                if (out != null) out[count] = src[i];
                count++;
            }
        }
        return count;
    }

    private void setConditionSet(int[] source) {
        screenStack.removeAllElements();
        returnStack.removeAllElements();
        historyCount = 0;
        historyIndex = 0;
        pushConditionSet(source);
        textLines = null;
    }

    private void pushConditionSet(int[] source) {
        // Two passes over the same source: the first only counts, the second fills an array of
        // exactly that size.
        int[] filtered = new int[filterConditions(source, null)];
        filterConditions(source, filtered);
        screenStack.push(filtered);
        returnStack.push(source);
        historyIndex = 0;
        historyCount = 0;
        for (int i = 0; i < menusWithDefaults.length; i++) {
            // Matching is by array identity, so only the very arrays listed in menusWithDefaults get a
            // start group and soft keys. ingameMenu and restartConfirmMenu get neither.
            if (source != menusWithDefaults[i]) continue;
            historyCount = menuDefaults[i][0];
            // Soft keys are pushed only when one side is not -1. popConditionSet repeats the same
            // test, so pushes and pops stay balanced.
            if (menuDefaults[i][1] != -1 || menuDefaults[i][2] != -1) {
                pushSoftKeys(menuDefaults[i][1], menuDefaults[i][2]);
            }
            break;
        }
        int line = -1;
        if (restartConfirmMenu == source)
            line = 51;
        else if (quitConfirmMenu == source)
            line = 52;
        else if (exitConfirmMenu == source)
            line = 49;
        if (line != -1) {
            this.textLines = wrapText(getSoftKeyText(line), 2, 210);
        }
    }

    private void popConditionSet() {
        // The source is read before popping because the soft-key lookup below needs it.
        int[] source = (int[]) returnStack.peek();
        screenStack.pop();
        returnStack.pop();
        historyIndex = 0;
        for (int i = 0; i < menusWithDefaults.length; i++) {
            if (source != menusWithDefaults[i]) continue;
            if (menuDefaults[i][1] != -1 || menuDefaults[i][2] != -1) {
                popSoftKeys();
            }
            break;
        }
        historyCount = 0;
        this.textLines = null;
    }

    public static void syncPlayerHealth() {
        Actor first = Actor.chief;
        // Sets cooldown to column 8 of the stat row for the unit's current frame.
        first.cooldown = Actor.chief.kind.m_arms[first.statIndex][8];
    }

    private void drawHud(Canvas2 screenCanvas) {
        if (hasSelection())
            return;

        // Direction marker pointing at the target
        if (center[2] == 0 && idleTicks < 500) {
            subVec2(movePos, center, player.pos);
            int i_angle = wrapAngle(lengthVec2(movePos));
            short[] frames = getTiledClip(95)[0];
            drawTiles(screenCanvas, frames[interpolateAngle(i_angle, frames.length, false)], 120, 160);
        }
        switch (frameCounter) {
        case 1:
            {
                drawTiles(screenCanvas, 356, 0, 0);
                drawTiles(screenCanvas, 357, 240, 0);
                if (null != player) {
                    // The fill width is 28 * health / level, and the empty remainder is painted
                    // over. For example, health 50 of level 100 gives 14, so x 44 to 57 is
                    // covered. The level must be nonzero.
                    int fp = 28 * player.hp / player.kind.getLevel();
                    screenCanvas.setColor(1325063);
                    // The missing part of the bar is covered.
                    screenCanvas.fillRect(fp + 30, 5, 28 - fp, 7);

                    fp = 24 * Actor.damageBudget / Actor.randomShort();
                    screenCanvas.setColor(1325063);
                    screenCanvas.fillRect(fp + 34, 15, 24 - fp, 7);
                    drawTiles(screenCanvas, 396 + player.statIndex, 240, 0);
                    if (player.kind.m_arms[player.statIndex][13] > 0) {
                        drawText(screenCanvas, Integer.toString(player.currentStat()), 0, 207, 8, 3, 16510218);
                        drawText(screenCanvas, Integer.toString(player.currentStatTimer()), 0, 224, 8, 3, 16510218);
                    }
                }
                if (markerTimer > 0) {
                    drawTiles(screenCanvas, 346, 221, 32);
                    String str = formatTime(markerTimer, false, true, true, false);
                    // The first character of the formatted time is dropped.
                    drawText(screenCanvas, str.substring(1), 3, 221, 32, 3, 16448512);
                }
            }
            break;
        case 2:
            {
                drawTiles(screenCanvas, 384, 0, 0);
                drawTiles(screenCanvas, 385, 240, 0);
                if (Actor.chief != null) {
                    int i_frame = Actor.chief.statIndex;
                    // The maximum is column 8 of the frame's stat row, the same value
                    // syncPlayerHealth copies into cooldown, so a synced bar is full.
                    int i_width = 62 * Actor.chief.cooldown / Actor.chief.kind.m_arms[i_frame][8];
                    screenCanvas.setColor(1325063);
                    // This bar fills from right to left
                    screenCanvas.fillRect(232 - i_width, 5, i_width, 8);

                    // Above 500, the health bar is drawn as fully empty.
                    i_width = Actor.speedMeter > 500 ? 0 : 28 * Actor.chief.hp / Actor.chief.kind.getLevel();
                    screenCanvas.setColor(1325063);
                    screenCanvas.fillRect(i_width + 30, 5, 28 - i_width, 7);
                }
            }
            break;
        case 3:
            {
                drawTiles(screenCanvas, 354, 0, 0);
            }
            break;
        case 4:
            {
                drawTiles(screenCanvas, 350, 0, 0);
                if (null != player) {
                    int fp = 28 * player.hp / player.kind.getLevel();
                    screenCanvas.setColor(1325063);
                    screenCanvas.fillRect(fp + 30, 5, 28 - fp, 7);
                }
                // Speedometer
                drawTiles(screenCanvas, 629, 185, 302);
                // Nine segments, full at speed 80 and capped above it. For example, speed 40 gives
                // 4 segments, tiles 635 to 638.
                int t2 = Math.min(9, 9 * routeIndex / 80);
                for (int t = 0; t < t2; t++) {
                    drawTiles(screenCanvas, t + 635, 185, 302);
                }
            }
            break;
        default:
            break;
        }
    }

    public static void drawClipped(Canvas2 screenCanvas, int x, int y, int xv, int yv, int width, int height, int prev, int cur) {
        int oldX = screenCanvas.graphics.getClipX();
        int oldY = screenCanvas.graphics.getClipY();
        int oldWidth = screenCanvas.graphics.getClipWidth();
        int oldHeight = screenCanvas.graphics.getClipHeight();
        // prev is drawn unclipped as a background. Only cur is limited to the given rectangle, and
        // the old clip is restored afterwards.
        if (prev >= 0)
            drawTiles(screenCanvas, prev, x, y);
        screenCanvas.clipRect(xv, yv, width, height);

        drawTiles(screenCanvas, cur, x, y);
        screenCanvas.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    public final boolean isLoading() {
        // While paused, a level or stage load reports itself busy but makes no progress.
        if ((statsShown || statsSaved) && GameScreen.paused) return true;
        // Each call loads at most one image, so the load is spread over frames. The caller must
        // keep calling until this returns false.
        if (statsShown) {
            try {
                int index = this.statKills;
                if (index < GameScreen.imageRefCounts.length) {
                    if (GameScreen.imageRefCounts[index] > 0) {
                        if (null == GameScreen.images[index]) {
                            ConsoleLog.print("Loading image: " + GameScreen.imagePaths[index]);
                            System.gc();
                            GameScreen.images[index] = Image.createImage(GameScreen.imagePaths[index]);
                            Thread.sleep(200L);
                        }
                    } else {
                        // Images with no references are dropped so their memory can be reclaimed
                        // before the next ones are created.
                        GameScreen.images[index] = null;
                    }
                    GameScreen.instance.onSoundProgress(GameScreen.lerpFixed(statScore, statTime, 0,
                            GameScreen.imageRefCounts.length - 1, index));
                    this.statKills++;
                } else {
                    initBuffers();
                    try {
                        // The section of Levels.bin is chosen by stateParams[2]. Read errors are
                        // swallowed, so the level still starts without that data.
                        DataInputStream stream = GameScreen.getDataStream("/Levels.bin", stateParams[2]);
                        readByteBlock(stream);
                        readStateOps(stream);
                        stream.close();
                    } catch (Exception e) {}
                    processTriggers((byte) 1);
                    onSoundProgress(950);
                    sendEvent(-1, 34, stats[ST_CRATES], 0);
                    // A positive crate count restores the saved position, health and knockback
                    // instead of the level's start values.
                    if (stats[ST_CRATES] > 0) {
                        restoreMarkers();
                        copyVec3(player.pos, dragVector);
                        player.hp = markerX;
                        Actor.damageBudget = markerY;
                    }
                    updatePosition(true);
                    centerOnPosition(false);
                    onSoundProgress(1000);
                    idleTicks = 0;
                    markerTimer = 0;
                    Actor.initGlobals();
                    Actor targetUnit = findUnitByType(47);
                    if (targetUnit != null) targetUnit.initSpawns();
                    countMarkedEntries();
                    // Cleared before endLoading so the return value below reports completion on
                    // this same call.
                    statsShown = false;
                    endLoading(true);
                }
            } catch (Exception e) {
                ConsoleLog.showError(e);
            }
        } else if (statsSaved) {
            loadStage(this.statKills);
        }
        return statsShown || statsSaved;
    }

    private void loadStage(int index) {
        try {
            if (index < GameScreen.imageRefCounts.length) {
                if (GameScreen.imageRefCounts[index] > 0) {
                    if (null == GameScreen.images[index]) {
                        ConsoleLog.print("Loading image: " + GameScreen.imagePaths[index]);
                        System.gc();
                        GameScreen.images[index] = Image.createImage(GameScreen.imagePaths[index]);
                        Thread.sleep(200L);
                    }
                } else {
                    GameScreen.images[index] = null;
                }
                GameScreen.instance.onSoundProgress(GameScreen.lerpFixed(statScore, statTime, 0,
                        GameScreen.imageRefCounts.length - 1, index));
                this.statKills++;
            } else {
                // All images loaded — finish transition
                initBuffers();
                try {
                    DataInputStream stream = GameScreen.getDataStream("/Levels.bin", stateParams[2]);
                    readByteBlock(stream);
                    readStateOps(stream);
                    stream.close();
                } catch (Exception e) {
                }
                processTriggers((byte) 1);
                onSoundProgress(950);
                updatePosition(true);
                centerOnPosition(false);
                sendEvent(-1, 25, 0, GameScreen.screenHeight / 2);

                mapX = 0;
                mapY = 0;
                mapWidth = 0;
                mapHeight = 0;
                layerCount = 0;
                layerIndex = 0;
                routeCount = 0;
                routeIndex = 0;
                tileRows = 1;
                tileWidth = 5000;
                tileHeight = 0;

                tileColumns = stateParams[3];
                if (null != player) player.pos[2] = 0xce40000;
                onSoundProgress(1000);
                if (tileColumns == 0)
                    scheduleEvent(0, -1, 6, 0, 0);

                for (int i = 0; i < spriteTable.length; i++) {
                    ComponentData gd = spriteTable[i];
                    // Applies column 0 of this chapter's door row to sprites that loaded field
                    // 0x800 and do not have bit 0x80 of flagsB set.
                    if (gd != null && (gd.m_availableComponents & 0x800) != 0 && (gd.m_info_2 & 0x80) == 0) {
                        gd.m_odds = (byte) tileIds[tileColumns][0];
                    }
                }
                statsSaved = false;
                endLoading(true);
            }
        } catch (Exception e) {
            ConsoleLog.showError(e);
        }
    }

    private void countMarkedEntries() {
        markerType = 0;
        for (int i = 0; i < actionOffsets.size; i++) {
            int entryIdx = actionOffsets.data[i];
            int opcode = actions.data[entryIdx];
            // Counts opcode-11 entries whose third argument is 37. markerType is a byte, so a count
            // past 127 wraps negative.
            if (opcode == 11 && actions.data[entryIdx + 1 + 2] == 37) {
                markerType++;
            }
        }
    }

    protected final void startShake(int time, int amplitude) {
        shakeTimer = time;
        shakeAmplitude = amplitude;
    }

    private void clearStats() {
        for (int i = 0; i < 7; i++) {
            stats[i] = 0;
            statsBest[i] = 0;
        }
    }

    private int computeScore() {
        // For example, transform 1, health 3, damage taken 4, freeze 2 and freeze damage 1 give
        // 500 + 30 + 20 + 40 + 100 = 690.
        int score = 0;
        if (stats[ST_TRANSFORM] > 0) {
            score = 500;
        }
        score += stats[ST_HEALTH] * 10;
        score += stats[ST_TAKEDMG] * 5;
        score += stats[ST_FREEZE] * 20;
        score += stats[ST_FREEZEDMG] * 100;
        if (currentState == 42) {
            int mod = player.kind.getLevel() - player.hp;
            score += 0;
        }
        return score;
    }

    protected static void drawIcon(Canvas2 canvas, int xv, int yv) {
        drawTiles(canvas, 373, xv, yv);
    }

    void paintPanel(Canvas2 canvas, int xv, int yv, int icon, int style) {
        drawIcon(canvas, xv, yv);
    }

    private void beginLoading(String loadingText, boolean b) {
        loadDone = b;
        // Loads can nest. Only the outermost call resets the text and the progress. Nested calls
        // keep the progress already shown, because onSoundProgress ignores lower values.
        if (loadTarget++ == 0) {
            if (!loadDone) stopAllPlayers();
            textScroll = 0;
            // Page height is 184 pixels divided by the font height.
            textPageSize = 184 / GameScreen.getFontHeight(0);
            if (loadingText != null)
                textLines = wrapText(loadingText, 0, 210);
            else {
                textLines = null;
            }
            loadProgress = 0;
        }
        super.drawLock = loadDone ? 0 : 1;
        onSoundProgress(0);
    }

    /**
     * loadTarget is lowered only on the false path, through finishLoading.
     */
    private void endLoading(boolean flag) {
        onSoundProgress(1000);
        if (flag) {
            clearAllKeys();
        } else {
            finishLoading();
        }
    }

    public final void onSoundProgress(int percent) {
        // Progress only moves forward, and each accepted step repaints at once so the screen
        // updates during blocking loads.
        if (loadTarget <= 0 || percent < loadProgress) return;
        loadProgress = percent;
        ConsoleLog.logMemory();
        ConsoleLog.print("Loading_UpdateProgress: " + loadProgress);
        render();
    }

    private void finishLoading() {
        // Only the last nested load clears the text and the soft keys.
        if (--loadTarget == 0) {
            this.textLines = null;
            super.drawLock = loadDone ? 0 : 1;
            setSoftKeys(-1, -1);
        }
    }

    // ── Menu / UI ─────────────────────────────────────────────────────────
    private void toggleMenu() {
        int[] newMenu = ingameMenu;
        // Opens or closes only when bit 0x10 of currentState is clear, nothing is loading and the
        // top layer is not an overlay. The initial currentState of 16 has that bit set.
        boolean canOpen = (0 == (currentState & 0x10)) && loadTarget <= 0 && topIsNotOverlay();
        if (canOpen) {
            this.textLines = null;
            this.inventory = newMenu;
            // Opening pushes blank soft keys before the set, and closing pops in the reverse
            // order, so the two stacks stay paired.
            this.skipPauseOnResume = !this.skipPauseOnResume;
            if (this.skipPauseOnResume) {
                stopAllPlayers();
                pushSoftKeys(-1, -1);
                setConditionSet(this.inventory);
            } else {
                popConditionSet();
                popSoftKeys();
            }
        }
    }

    private void drawMessage(Canvas2 canvas, int softKeyId) {
        drawTiles(canvas, 365, 120, 160);
        if (softKeyId != -1) {
            drawTextLines(canvas, wrapText(getSoftKeyText(softKeyId), 2, 230), 2, 5, 250, 6, 0);
        }
    }

    private void drawLoadingScreen(Canvas2 canvas) {
        drawTiles(canvas, 371, 120, 160);
        drawText(canvas, getSoftKeyText(74), 2, 5, 152, 6, 0);
    }

    private String getStatText(int statId) {
        switch (statId) {
        case 76:
            return getSoftKeyText(78);
        case 77:
            return getSoftKeyText(stats[ST_TRANSFORM] > 0 ? 78 : 79);
        case 80:
            return formatTime(stats[ST_TIME], false, true, true, false);
        case 81:
            return Integer.toString(stats[ST_HEALTH]);
        case 82:
        // Ids 82 and 83 both show damage taken, and unknown ids give an empty string.
        case 83:
            return Integer.toString(stats[ST_TAKEDMG]);
        case 84:
            return Integer.toString(stats[ST_FREEZE]);
        case 85:
            return new StringBuffer().append(Integer.toString(stats[ST_FREEZEDMG])).append("/")
                    .append(Integer.toString(markerType)).toString();
        case 86:
            return Integer.toString(player.kind.getLevel() - player.hp);
        case 87:
            return Integer.toString(computeScore());
        case 88:
            return Integer.toString(sumColumn(0));
        default:
            return "";
        }
    }

    private void chooseMenuState() {
        if (callbackId == 15) {
            pushSoftKeys(15, 10);
        } else if (callbackId == 203) {
            pushSoftKeys(203, 10);
        } else if (-1 != callbackId) {
            pushSoftKeys(8, 9);
        } else {
            // The paging soft key appears only when the text is longer than one page and free
            // scrolling is off.
            int sk1 = (textLines.size() > textPageSize && !autoScroll) ? 6 : -1;
            pushSoftKeys(sk1, 10);
        }
    }

    // ── Text display ──────────────────────────────────────────────────────
    private void showText(String str) {
        if (null == str) {
            this.textLines = null;
            return;
        }
        // Text is wrapped to 210 by 184, with style 0 when no item is highlighted and 2 otherwise.
        // It always returns to paging mode.
        setWrappedText(str, 210, 184, -1 == this.callbackId ? 0 : 2);
        this.autoScroll = false;
    }

    private void dismissText() {
        this.textLines = null;
        popSoftKeys();
    }

    private static boolean isMenuKeyPressed() {
        if (wasKeyPressed(-7) || wasKeyPressed(-8))
            return true;
        return false;
    }

    private void updateScroll(int deltaTime) {
        if (autoScroll) {
            if (GameScreen.isGameActionPressed(1)) {
                // In free scrolling, each pressed frame changes the speed by 655360, clamped to 0
                // to 2621440 (four steps). textX * deltaTime stays within int only while deltaTime
                // is under 820.
                textX -= 655360;
            } else if (GameScreen.isGameActionPressed(6)) {
                textX += 655360;
            }
            textX = Math.max(0, Math.min(textX, 2621440));
            textY += textX * deltaTime / 1000;
            // The position wraps modulo textMaxLength, which must be nonzero. For example, speed 655360
            // over 50 ms moves it 32768.
            textY %= textMaxLength;
        } else if (GameScreen.isGameActionPressed(1)) {
            // Page up
            textScroll = Math.max(0, textPageSize * (textScroll / textPageSize - 1));
            if (textScroll + textPageSize < textLines.size())
                setSoftKey(0, 6);
        } else if (GameScreen.isGameActionPressed(6) || GameScreen.isGameActionPressed(8)
                || GameScreen.wasKeyPressed(-6)) {
            // Page down
            int oi = textScroll + textPageSize < textLines.size() ? textScroll + textPageSize : textScroll;
            if (oi + textPageSize >= textLines.size())
                setSoftKey(0, -1);
            if (oi != textScroll) textScroll = oi;
        }
    }


    private void paintList(Canvas2 canvas) {

        drawTiles(canvas, 405, 120, 160);

        drawTextLines(canvas, wrapText(getSoftKeyText(textTitle), 2, 240), 2, 120, 76, 3, 16685063);

        if (null == textLines) {
            return;
        }

        if (autoScroll) {

            // Saved clip: x, y, width, height
            int[] clip = new int[4];
            clip[0] = canvas.graphics.getClipX();
            clip[1] = canvas.graphics.getClipY();
            clip[2] = canvas.graphics.getClipWidth();
            clip[3] = canvas.graphics.getClipHeight();

            canvas.clipRect(14, 103, 210, 184);

            int lineHeight = getFontHeight(0);
            int scroll = toInt(textY);

            for (int i = 0; i < textLines.size(); i++) {
                // Lines start at y 287, the bottom edge of the clip box (103 + 184), and rise as
                // the scroll grows. The clip hides anything outside the box.
                drawText(canvas, (String) textLines.elementAt(i), 0, 14, 287 - scroll + (lineHeight * i), 20, 16685063);
            }

            // Restores the saved clip so later painting is not cut to the text box.
            canvas.setClip(clip[0], clip[1], clip[2], clip[3]);

        } else {
            int lineHeight = getFontHeight(0);
            int end = Math.min(textLines.size(), textScroll + textPageSize);
            // Centres on 195 using end, not the visible count. With end 4 and lineHeight 16, top
            // is 163.
            int top = 195 - ((end * lineHeight) / 2);

            for (int i = textScroll; i < end; i++) {
                if (-1 != callbackId) {
                    drawText(canvas, ((String) textLines.elementAt(i)), 2, 119, top + ((i - textScroll) * lineHeight), 17, 16685063);

                } else {
                    drawText(canvas, ((String) textLines.elementAt(i)), 0, 14, 103 + ((i - textScroll) * lineHeight), 20, 16685063);
                }
            }

            // Arrows appear only when lines are hidden above or below the visible range.
            if (textScroll > 0) {
                drawTiles(canvas, 94, 120, 298);
            }

            if (textScroll + textPageSize < textLines.size()) {
                drawTiles(canvas, 91, 120, 304);
            }
        }
    }

    private void setWrappedText(String string, int width, int height, int font) {

        textScroll = 0;
        // Integer division, so a height smaller than one line gives zero visible lines.
        textPageSize = height / getFontHeight(font);
        textLines = wrapText(string, font, width);
    }

    private boolean appendPendingChar() {
        // Appends only when there is room and a nonzero character is pending. Clearing it stops
        // the same character being added twice.
        if (textBuffer.length() < lastKeyCode && '\0' != lastKeyChar) {
            textBuffer.append(lastKeyChar);
            textResult = textBuffer.toString();
            lastKeyChar = '\0';
            return true;
        }

        return false;
    }

    private void paintStats(Canvas2 canvas) {
        drawTiles(canvas, 405, 120, 160);
        drawTextLines(canvas, wrapText(getSoftKeyText(150), 2, 240), 2, 120, 57, 3, 16685063);
        canvas.setColor(16356615);
        canvas.fillRect(0, 83, 240, 1);
        canvas.setColor(16356615);
        canvas.fillRect(0, 149, 240, 1);

        for (int i = 0; i < textKeys.length; i++) {
            int offsetY = 15 * i;
            drawText(canvas, getSoftKeyText(textKeys[i]), 1, 7, (offsetY + 95), 6, 16685063);

            drawText(canvas, statValueText(textKeys[i]), 1, 234, (offsetY + 95), 10, 16685063);
        }

        drawText(canvas, getSoftKeyText(88), 2, 14, 174, 6, 16685063);

        drawText(canvas, statValueText(88), 2, 232, 174, 10, 16685063);
    }

    private String statValueText(int textId) {
        int target = -1;
        switch (textId) {
            case 81:
                
                target = 1;
                    break;
            case 82:
                target = 2;
                    break;
            case 85:
                target = 4;
                    break;
            case 84:
                target = 3;
                    break;
            case 88:
                target = 0;
                    break;

        }

        // Any id outside 81, 82, 84, 85 and 88 passes -1 to sumColumn.
        return Integer.toString(sumColumn(target));
    }

    private void paintNames(Canvas2 canvas) {

        drawTiles(canvas, 405, 120, 160);
        drawText(canvas, getSoftKeyText(35), 2, 120, 70, 17, 16685063);

        // Keeps the selected title inside the four-row window: top becomes max(min(selected, top),
        // selected - 3). With the selection at 5 and the top at 0, the top moves to 2, so rows 2
        // to 5 show.
        historyIndex = Math.max(Math.min(historyCount, historyIndex), historyCount - 4 + 1);

        // Draws at most four rows, and fewer when fewer titles exist.
        for (int i = 0; i < Math.min(4, pendingSlot); i++) {
            int index;
            if ((index = historyIndex + i) == historyCount) {
                drawTextLines(canvas, wrapText(chapterTitles[index], 2, 240), 2, 120, (117 + (40 * i)), 3, 16685063);
            } else {
                drawTextLines(canvas, wrapText(chapterTitles[index], 2, 240), 2, 120, (117 + (40 * i)), 3, 14380042);
            }
        }

        if (historyIndex > 0) {
            drawTiles(canvas, 94, 120, 304);
        }

        if ((historyIndex + 4) < pendingSlot) {
            drawTiles(canvas, 91, 120, 310);
        }
    }

    private void readTables(DataInputStream dataInputStream) throws IOException {

        // The count is a signed short, so a negative value makes the array allocation throw.
        int count = dataInputStream.readShort();
        mapLayers = new int[count][][];
        routes = new int[count][][];
        tileFlags = new byte[count][4];
        tileIds = new short[count][13];

        for (int i = 0; i < count; i++) {
            int j = 0;

            while (j < 4) {
                tileFlags[i][j] = dataInputStream.readByte();
                j++;
            }

            j = 0;

            while (j < 13) {
                // The first field is read as a four-byte int and narrowed to short. The other
                // twelve are unsigned bytes from 0 to 255. The read order must match the stream
                // layout exactly.
                tileIds[i][j] = (j == 0 ? (short) dataInputStream.readInt() : (short) dataInputStream.readUnsignedByte());
                j++;
            }

            mapLayers[i] = new int[dataInputStream.readShort()][4];

            for (int k = 0; k < mapLayers[i].length; k++) {

                mapLayers[i][k][0] = dataInputStream.readInt();
                mapLayers[i][k][1] = dataInputStream.readInt();
                mapLayers[i][k][2] = dataInputStream.readInt();
                mapLayers[i][k][3] = dataInputStream.readByte();
            }

            routes[i] = new int[dataInputStream.readShort()][2];
            for (int k = 0; k < routes[i].length; k++) {
                routes[i][k][0] = dataInputStream.readInt();
                routes[i][k][1] = dataInputStream.readByte();
            }
        }
    }

    // Blends two RGB triplets channel by channel into one packed color
    private static int combineResults(int[] result0, int[] result1, int t, int r, int s) {
        int color = 0;

        for (int i = 0; i < 3; i++) {
            // Channel 0 lands in bits 16 to 23, channel 1 in bits 8 to 15, and channel 2 in bits 0
            // to 7.
            color |= lerpFixed(result0[i], result1[i], 0, r, s) << (8 * (2 - i));
        }

        return color;
    }

    private boolean checkRequirements(boolean alt) {
        // alt reads thresholds from columns 1 and 3 instead of columns 0 and 2.
        byte minCleared = alt ? tileFlags[tileColumns][1] : tileFlags[tileColumns][0];
        byte minHealth = alt ? tileFlags[tileColumns][3] : tileFlags[tileColumns][2];
        int total = 0;

        for (int i = 0; i < mapLayers[tileColumns].length; i++) {
            ComponentData component;
            if ((component = getUnitType(mapLayers[tileColumns][i][2])) != null && component.hasFlagB(128)) {
                total++;
            }
        }

        // Integer division. If no component carries flag 128, total is zero and this throws
        // ArithmeticException. With 3 cleared out of 4, the result is 75.
        int clearedPercent = 100 * stats[2] / total;
        // Health as a percentage of getLevel(). A level of zero throws here.
        int healthPercent = 100 * player.hp / player.kind.getLevel();
        if (clearedPercent >= minCleared && healthPercent >= minHealth) {
            return true;
        }
        return false;
    }

    protected final int getCount() {
        return routeIndex;
    }

    public final void resetDelay() {
        hudBarWidth = 1000;
        targetLocked = false;
    }

    public final void advanceTurn() {
        hudBarX--;
        hudBarY = hudY;
        shakeTimer = 500;
    }

    public final void removeUnit(Actor unit) {
        // The count rises even when the unit is not in any slot. Only the first matching slot is
        // cleared.
        stats[2]++;

        for (int i = 0; i < 4; i++) {
            if (targets[i] == unit) {
                targets[i] = null;
                break;
            }
        }

        // Same reset as resetDelay.
        hudBarWidth = 1000;
        targetLocked = false;
    }

    private void initSlots() {
        targets = new Actor[4];

        for (int i = 0; i < 4; i++) {
            ComponentData component;
            // Each of the four slots uses one hudLayouts row, and column 5 selects the component.
            Actor unit = new Actor(component = getUnitType(hudLayouts[i][5]), -1);

            // Columns 3 and 4 of the slot row give the position
            short column = hudLayouts[i][3];
            short row = hudLayouts[i][4];
            unit.pos[0] = worldX(column, row);
            unit.pos[1] = worldY(column, row);
            unit.pos[2] = (fadeParams == defaultMatrix ? defaultMatrix[2] : 0);
            unit.setState(11);
            unit.advanceAnim(0);

            targets[i] = unit;
        }
    }

    private int getStatA() {
        return hudLayouts[hudWidth][0];
    }

    private int getScaledStat() {
        // Multiplication comes before division. For row 0 with hudHeight 20, the result is 118 + 20
        // * 100 / 100 = 138. Fatigue above 120 pulls the value below column 1.
        return hudLayouts[hudWidth][1] + (hudLayouts[hudWidth][2] * (120 - hudHeight) / 100);
    }

    private static final int STATE_MENU          = 0x10;
    private static final int STATE_PAUSED        = 0x20;
    private static final int STATE_BRIEFING      = 0x80000;

    public static final int DIALOG_BRIEFING      = 0;
    public static final int DIALOG_GAME_OVER     = 1;
    public static final int DIALOG_NOTEBOOK      = 3;
    public static final int DIALOG_MISSION_FAIL  = 4;
    public static final int DIALOG_MINIGAME      = 5;
    public static final int DIALOG_GAME_ENDING   = 6;
    private static final int DIALOG_PAUSE        = 16;

    final boolean isBlinkOn()
    {
        return targetTimer < 250;
    }

    private boolean shouldPlayMusic()
    {
        return (currentState & STATE_MENU) != 0 && currentState != 22 && currentState != 23 && loadTarget == 0;
    }

    public final void onUpdate(int elapsedTime)
    {
        updateSoundTimer(elapsedTime);

        if (0 == loadTarget)
        {
            if (skipPauseOnResume == topIsOverlay())
            {
                switch (currentDialogId())
                {
                    case DIALOG_BRIEFING:
                    {
                        if (briefingIndex != -1)
                        {
                            if (isKeyDown(-7) && lastVisibleLine < briefingText.size())
                            {
                                popState();
                            }
                            else if (isGameActionPressed(8)
                                     || isGameActionPressed(6)
                                     || wasKeyPressed(-6))
                            {
                                turnPage(true, !isGameActionPressed(6));
                                clearAllKeys();
                            }
                            else if (isGameActionPressed(1))
                            {
                                turnPage(false, false);
                                clearAllKeys();
                            }
                        }

                        break;
                    }

                    case DIALOG_GAME_OVER:
                    {
                        if (wasKeyPressed(-6) || isGameActionPressed(8))
                        {
                            if(RedFaction.demoMode)
                            {
                                popState();
                                setState(17, null);
                                setState(18, new int[] {200, 204, 203});
                            }
                            else
                            {
                                advanceChapter();
                                popState();
                            }

                            clearAllKeys();
                        }
                        else if (wasKeyPressed(-7))
                        {
                            confirmTextId = 51;
                            pushDialog(4, (Object[]) null);
                        }

                        break;
                    }

                    case DIALOG_NOTEBOOK:
                    {
                        updateScroll(elapsedTime);

                        if (wasKeyPressed(-7))
                        {
                            historyCount = 0;
                            popState();
                            clearAllKeys();
                        }

                        break;
                    }

                    case DIALOG_MISSION_FAIL:
                    {
                        if (wasKeyPressed(-6))
                        {
                            clearAllKeys();
                            startChapter(false);
                            popState();
                            popState();
                        }
                        else if (wasKeyPressed(-7))
                        {
                            clearAllKeys();
                            popState();
                        }

                        break;
                    }

                    case DIALOG_MINIGAME:
                    {
                        hudY += elapsedTime;
                        targetX += elapsedTime;
                        targetTimer = (targetTimer + elapsedTime) % 500;

                        boolean finished = true;

                        for (int i = 0; i < 4; i++)
                        {
                            if (targets[i] != null)
                            {
                                finished = false;

                                break;
                            }
                        }

                        finished = finished || (hudBarX <= 0 && hudY - hudBarY > 500);

                        if (finished)
                        {
                            targets = null;

                            if (hudBarX <= 0)
                            {
                                player.kill();
                            }

                            clearAllKeys();
                            popSoftKeys();
                            popState();

                            break;
                        }

                        // the aiming bar swings between 20 and 120 percent
                        int duration = 1200 - hudX * 200;
                        hudHeight = Math.abs(hudY % (duration << 1) - duration) * 100 / duration + 20;

                        if (wasKeyPressed(-6))
                        {
                            toggleMenu();

                            break;
                        }
                        if (isGameActionPressed(8))
                        {
                        	if (targets[hudWidth] != null && targets[hudWidth].getCurrentState() == 1)
                        	{
                        		targets[hudWidth].knockback(hudHeight);
                        		
                        		if(hudHeight >= 100)
                        		{
                        			stats[4] = stats[4] + 1;
                        		}
                        		
                        		targetX = 0;
                        		targetY = getStatA();
                        		targetRange = getScaledStat();
                        		
                        		requestSound(12);                        		
                        	}
                        }
                        else if (isGameActionPressed(1))
                        {
                            hudWidth = 0;
                        }
                        else if (isGameActionPressed(6))
                        {
                            hudWidth = 3;
                        }
                        else if (isGameActionPressed(2))
                        {
                            hudWidth = 1;
                        }

                        if (isGameActionPressed(5))
                        {
                            hudWidth = 2;
                        }

                        for (int i = 0; i < 4; i++)
                        {
                            if (targets[i] != null)
                            {
                                targets[i].update(elapsedTime);
                            }
                        }

                        if (!targetLocked)
                        {
                            hudBarWidth -= elapsedTime;

                            if (hudBarWidth < 0)
                            {
                                Vector units = new Vector();

                                for (int i = 0; i < 4; i++)
                                {
                                    if (targets[i] != null)
                                    {
                                        units.addElement(targets[i]);
                                    }
                                }

                                Actor target = (Actor) units.elementAt(randomInt(units.size()));
                                target.resetTimer();
                                targetLocked = true;
                            }
                        }

                        if (shakeTimer > 0)
                        {
                            targetIndex = randomInt(10) - 5;
                            targetCount = randomInt(10) - 5;
                            shakeTimer -= elapsedTime;
                        }
                        else
                        {
                            targetIndex = 0;
                            targetCount = 0;
                        }

                        break;
                    }

                    case DIALOG_GAME_ENDING:
                    {
                        if (isGameActionPressed(8))
                        {
                            popState();
                            clearAllKeys();
                        }

                        break;
                    }

                    default :
                        break;
                }

                if (!callbackStack.empty())
                {
                    Object[] entry = (Object[]) callbackStack.elementAt(0);
                    int stateId = ((Integer) entry[0]).intValue();
                    if (canPush(stateId))
                    {
                        pushDialog(stateId, (Object[]) entry[1]);
                        callbackStack.removeElementAt(0);
                    }
                }
            }
        }

        if (!skipPauseOnResume && 0 == loadTarget && !topIsModal() && (STATE_MENU & currentState) == 0)
        {
            if (hasSelection())
            {
                if (wrapEnabled)
                {
                    if (scrollOffset < 27)
                    {
                        scrollOffset += Math.max((elapsedTime * 25) / 1000, 1);
                    }

                    if (scrollOffset > 27)
                    {
                        scrollOffset = 27;
                    }
                }
                else
                {
                    if (scrollOffset > 0)
                    {
                        scrollOffset -= Math.max((elapsedTime * 25) / 1000, 1);
                    }

                    if (scrollOffset <= 0)
                    {
                        scrollOffset = 0;
                        endSelection();
                    }
                }
            }

            updateChildren(elapsedTime);
        }

        if (!skipPauseOnResume && loadTarget == 0 && (currentState & STATE_PAUSED) != 0 && wasKeyPressed(-6))
        {
            if (softKeyValues[0] == 12)
            {
                clearAllKeys();
                toggleMenu();
            }
        }

        if (skipPauseOnResume)
        {
            if (inventoryOpen)
            {
                if (isMenuKeyPressed())
                {
                    historyCount = 0;
                    dismissText();
                    inventoryOpen = false;
                }

                updateScroll(0);
            }
        }
        else if (!topIsModal() && (stateFlags & STATE_BRIEFING) == 0)
        {
            if (0 == loadTarget)
            {
                updateBullets(elapsedTime);
                updateEffects(elapsedTime);
                updateTimers(elapsedTime);
            }

            if (!isDirty())
            {
                if (loadTarget > 0)
                {
                    // 1 while the last page of the text box is shown
                    int readyState = 1;
                    lastFrameTime = 0;

                    if (null != textLines)
                    {
                        if (textScroll + textPageSize < textLines.size())
                        {
                            readyState = 0;
                        }

                        if (isGameActionPressed(1))
                        {
                            textScroll = textScroll
                                        - textPageSize >= 0 ? textScroll - textPageSize : 0;
                        }
                        else if (isGameActionPressed(6)
                                 || isGameActionPressed(8)
                                 || wasKeyPressed(-6))
                        {
                            textScroll = (readyState != 0) ? textScroll : textScroll + textPageSize;
                        }
                    }

                    if (loadProgress >= 1000)
                    {
                        int lsk = (readyState != 0) ? 3 : 6;
                        int rsk = (textScroll + textPageSize < textLines.size()) ? 4 : -1;
                        setSoftKeys(lsk, rsk);

                        if ((readyState != 0
                                && (isGameActionPressed(8)
                                    || wasKeyPressed(-6)))
                            || (softKeyValues[1] == 4 && wasKeyPressed(-7)))
                        {
                            super.resetTiming();
                            finishLoading();

                            if (0 != (STATE_PAUSED & currentState))
                            {
                                pushSoftKeys(12, -1);
                            }

                            System.gc();
                            ConsoleLog.logMemory();
                        }
                    }
                }
                else
                {
                    if ((currentState & STATE_MENU) == 0)
                    {
                        stats[0] += elapsedTime;
                    }

                    stateSwitch:
                    switch (currentState)
                    {
                        case 18:
                        {
                            if (isMenuKeyPressed())
                            {
                                setState(returnScreen, (callbackId == 31 ? playMenu : null));

                                break;
                            }

                            if (-1 != callbackId)
                            {
                                if (isGameActionPressed(8)
                                        || wasKeyPressed(-6))
                                {
                                    switch (callbackId)
                                    {
                                        case 15 :
                                        {
                                            selectedChapter = -1;
                                            setState(returnScreen, difficultyMenu);

                                            break;
                                        }

                                        case 16 :
                                        {
                                            setState(22, new int[] {1});

                                            break;
                                        }

                                        case 31 :
                                        {
                                            setState(19, new int[] {31});

                                            break;
                                        }

                                        case 34 :
                                        {
                                            highScores = new int[0];
                                            highScoreNames = new String[0];

                                            setState(20, null);

                                            break;
                                        }

                                        case 57 :
                                        {
                                            toggleSound();
                                            setState(returnScreen, null);

                                            break;
                                        }

                                        case 203 :
                                        {
                                            openUrl(RedFaction.demoUrl);
                                            setState(17, null);

                                            break;
                                        }

                                        default:
                                        {
                                            ConsoleLog.print("Unknown callback");

                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                updateScroll(elapsedTime);
                            }

                            break;
                        }

                        case 19:
                        {
                            if (!wasKeyPressed(-6)
                                    && (!isGameActionPressed(8) || wasKeyPressed(53)))
                            {
                                if (wasKeyPressed(-7) || wasKeyPressed(-8))
                                {
                                    if ('\u0000' != lastKeyChar)
                                    {
                                        lastKeyChar = 0;
                                    }
                                    else if (textBuffer.length() > 0)
                                    {
                                        textBuffer.deleteCharAt(textBuffer.length() - 1);
                                        textResult = textBuffer.toString();
                                    }
                                    else
                                    {
                                        switch (stateParams[0])
                                        {
                                            case 31 :
                                            {
                                                setState(17, playMenu);

                                                break;
                                            }

                                            case 40 :
                                            {
                                                setState(17, optionsMenu);

                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                appendPendingChar();

                                if (textResult.length() > 0)
                                {
                                    playerName = textResult;

                                    switch (stateParams[0])
                                    {
                                        case 31 :
                                        {
                                            GameScreen.stopAllPlayers();
                                            this.resetState();
                                            this.saveSlots = new int[levelCounts.length][5];
                                            this.savedDifficulty = this.difficulty;
                                            this.startChapter(false);

                                            break;
                                        }

                                        case 40 :
                                        {
                                            setState(17, optionsMenu);

                                            break;
                                        }
                                    }
                                }
                            }

                            // a pending key character is committed after one second
                            if ((int) (now() - lastKeyTime) >= 1000)
                            {
                                appendPendingChar();
                            }

                            boolean isEmpty = (textBuffer.length() == 0) && (lastKeyChar == '\u0000');

                            int lsk = isEmpty ? -1 : 3;
                            int rsk = isEmpty ? 10 : 7;

                            setSoftKeys(lsk, rsk);

                            break;
                        }

                        case 20:
                        {
                            if (wasKeyPressed(-7)
                                    || wasKeyPressed(-8))
                            {
                                setState(17, null);
                            }
                            else if (wasKeyPressed(-6) && highScoreNames.length > 0)
                            {
                                setState(18, new int[] {48, 53, 34, 20});
                            }

                            break;
                        }

                        case 21:
                        {
                            if (wasKeyPressed(-7) || wasKeyPressed(-8))
                            {
                                setState(17, playMenu);
                            }

                            if (isGameActionPressed(1))
                            {
                                historyCount--;
                            }
                            else if (isGameActionPressed(6))
                            {
                                historyCount++;
                            }
                            else if ((isGameActionPressed(8) || wasKeyPressed(-6))
                                     && historyCount >= 0 && historyCount < pendingSlot)
                            {
                                popSoftKeys();
                                selectedChapter = (byte) historyCount;
                                enterState(17, (int[]) null);
                                setConditionSet(difficultyMenu);
                            }

                            if (historyCount < 0)
                            {
                                historyCount = 0;
                            }
                            else if (historyCount > pendingSlot - 1)
                            {
                                historyCount = pendingSlot - 1;
                            }

                            break;
                        }

                        case 22:
                        {
                        	captionY += elapsedTime;

                        	if(isGameActionPressed(8))
                	        {
                	        	captionY = captions[captionTimer][0];
                	        }
                        	
                        	if(captionY >= captions[captionTimer][0])
                        	{
                        		captionTimer++;
                        		captionY = 0;
                        		
                        		if(captionTimer == captions.length)
                        		{
                        			switch(captionIndex)
                        			{
                        				case 0:
                        				{
                        					setState(17, null);
                        					break;
                        				}
                        				case 1:
                        				{
                        					quit();
                        					break;
                        				}
                        				default : break;
                        			}                    			
                        		}
                        	}
                        	
                            break;
                        }

                        case 23:
                        {
                            if (wasKeyPressed(-6) || wasKeyPressed(-7))
                            {
                                setSoundEnabled(wasKeyPressed(-6));
                                setState(22, new int[] {0});
                            }

                            break;
                        }

                        case 24:
                        {
                            if (wasKeyPressed(-6) || isGameActionPressed(8))
                            {
                                setState(20, new int[] {1});
                            }

                            break;
                        }

                        case 41:
                        {
                            idleTicks = (idleTicks + elapsedTime) % 1000;
                            markerTimer -= elapsedTime;

                            Vector pawns = actors;
                            int size = pawns.size();

                            nextActor:
                            for (int i = 0; i < size; i++)
                            {
                                Actor unit = (Actor) pawns.elementAt(i);

                                // only actors not yet used up and within the player's reach
                                if (((unit.flags | unit.kind.m_info_1) & 0x4000) == 0
                                        && unit.distanceTo(player) <= 2 * player.kind.m_val)
                                {
                                    switch (unit.kind.m_type)
                                    {
                                        case 15:
                                            if (!player.adjustHp(unit.hp, false))
                                            {
                                                continue;
                                            }
                                            break;

                                        case 16:
                                            if (!player.addStat(1, unit.hp))
                                            {
                                                continue;
                                            }
                                            break;

                                        case 46:
                                            if (Actor.randomShort() != Actor.damageBudget)
                                            {
                                                Actor.damageBudget = Actor.randomShort();
                                                break;
                                            }
                                            continue;

                                        case 57:
                                            if (!player.addStat(2, unit.hp))
                                            {
                                                continue;
                                            }
                                            break;

                                        case 58:
                                            if (!player.addStat(3, unit.hp))
                                            {
                                                continue;
                                            }
                                            break;

                                        default:
                                            if (0 != (unit.abilities & 0x200) && 1 == unit.getCurrentState())
                                            {
                                                collectFlag(unit);
                                                break;
                                            }
                                            continue;
                                    }

                                    if (((unit.flags | unit.kind.m_info_1) & 0x8000) != 0)
                                    {
                                        // grouped actors fire their event only once every member is used up
                                        unit.flags |= 0x4020;
                                        pickupList.removeAllElements();

                                        for (int j = 0; j < objects.size(); j++)
                                        {
                                            Actor member = (Actor) objects.elementAt(j);

                                            if (member.kind.m_type == unit.kind.m_type && member.hasEffect(32768))
                                            {
                                                if (!member.hasEffect(16384))
                                                {
                                                    continue nextActor;
                                                }

                                                pickupList.addElement(member);
                                            }
                                        }

                                        scheduleEvent(15000, ((Actor) pickupList.elementAt(randomInt(pickupList.size()))).uid, 6, 16416, 0);
                                    }
                                    else
                                    {
                                        scheduleEvent(0, -1, 0, unit.uid, 0);
                                    }
                                }
                            }

                            if (shakeTimer > 0)
                            {
                                cameraOffsetX = randomInt(shakeAmplitude << 1) - shakeAmplitude;
                                cameraOffsetY = randomInt(shakeAmplitude << 1) - shakeAmplitude;
                                shakeTimer -= elapsedTime;
                            }
                            else
                            {
                                cameraOffsetX = 0;
                                cameraOffsetY = 0;
                            }

                            finishBriefing();

                            break;
                        }

                        case 42:
                        {
                        	mapX += elapsedTime;
                        	mapWidth -= elapsedTime;
                        	
                        	finishBriefing();
                        	
                        	tileHeight = tileHeight + elapsedTime * (1 - tileRows);
                        	tileWidth = tileWidth - elapsedTime;
                        	
                        	if(tileWidth <= 0)
                        	{
                        		if(tileRows == 1)
                        		{
                        			tileRows = (randomInt(2) == 0) ? 0 : 2;
                        			tileWidth = 5000;
                        		}
                        		else
                        		{
                        			tileRows = 1;
                        			tileWidth = 2500;
                        		}
                        	}
                            
                        	routeTime = (routeIndex * frameTime) / 1000L;
                        	
                        	Vector pawns = actors;
                        	int size = pawns.size();
                        	
                        	// spawns every wave whose delay has passed
                        	while((layerCount < mapLayers[tileColumns].length) && (mapLayers[tileColumns][layerCount][0] <= mapX - mapHeight))
                        	{
                        		mapHeight = mapX;
                        		
                        		int[] data = mapLayers[tileColumns][layerCount];
                        		
                        		movePos[0] = toFixed(data[3]);
                        		
                        		// lanes are bounded at 7.5 in 16.16 fixed point
                        		switch(data[1])
                        		{
                        			case 0 : movePos[0] = Math.min(0, movePos[0]) - 491520; break;
                        			case 1 : movePos[0] = Math.max(-491520, Math.min(movePos[0], 491520)); break;
                        			case 2 : movePos[0] = Math.max(0, movePos[0]) + 491520; break;
                        			default : break;                    		
                        		}
                        		
                        		movePos[1] = 1966080;
                        		movePos[2] = 216268800;
                        		
                        		// -1 marks the end of the wave list
                        		if(-1 == data[2])
                        		{
                        			if(checkRequirements(true))
                        			{
                        				stats[1] = 1;
                        			}
                        			
                        			stopAllSounds(checkRequirements(false));
                        			break stateSwitch;
                        		}
                        		
                        		spawnObjectWithArgs(data[2], false, 0, movePos);
                        		layerCount++;
                        	}
                        	
                        	while((routeCount < routes[tileColumns].length) && (routes[tileColumns][routeCount][0] <= mapX - layerIndex))
                        	{
                        		layerIndex = mapX;
                                routeIndex = routes[tileColumns][routeCount][1];
                        		routeCount++;
                        	}
                        	
                        	if(player != null)
                        	{               		
                        		for(int i = 0; i < size; i++)
                        		{
                        			Actor unit = (Actor) pawns.elementAt(i);
                        			
                        			if(unit.kind.hasFlagB(1) && unit.isMovable())
                        			{
                        				if(unit.pos[1] < 6553600)
                        				{
                        					unit.flags |= 1;
                        				}
                        				else
                        				{
                        					unit.flags &= ~1;
                        				}
                        				
                        				if(1 == unit.getCurrentState())
                        				{    					
                        					int endPos = unit.kind.hasFlagB(128) ? 7864320 : 8519680;
                        					
                        					// an enemy that got through hurts the player
                        					if(unit.pos[1] >= endPos)
                        					{
                        						unit.setState(6);
                        						
                        						if(unit.kind.hasFlagB(128))
                        						{
                        							player.adjustHp(-8, false);
                        						}
                        						else
                        						{
                        							player.adjustHp(-5, false);
                        						}
                        						
                        						mapY = 300;
                        					}
                        				}
                        			}                		
                        		}
                        		
                        		if(mapY > 0)
                        		{
                        			menuState = randomInt(10) - 5;
                        			menuCursor = randomInt(10) - 5;
                        			mapY -= elapsedTime;
                        		}
                        		else
                        		{
                        			menuState = 0;
                        			menuCursor = 0;
                        		}
                        	
                        		// attacks the nearest enemy in the chosen lane
                        		int side = -1;
                        	
                        		if(isGameActionPressed(2))
                        		{
                        			side = 0;
                        		}
                        		else if(isGameActionPressed(1))
                        		{
                        			side = 1;
                        		}   	
                        		else if(isGameActionPressed(5))
                        		{
                        			side = 2;
                        		}  	
                        		
                        		if(side >= 0)
                        		{
                        			Actor pawn = null;
                        			
                        			for(int i = 0; i < size; i++)
                        			{
                        				Actor unit = (Actor) pawns.elementAt(i);
                        				
                        				if(unit.kind.hasFlagB(1) && unit.isMovable())
                        				{
                        					boolean passed = false;
                        					
                        					switch (side)
                        					{
    											case 0:
    											{
    												passed = unit.pos[0] <= -491520;
    												break;
    											}
    											case 1:
    											{
    												passed = (unit.pos[0] > -491520 && unit.pos[0] < 491520);
    												break;
    											}
    											case 2:
    											{
    												passed = unit.pos[0] >= 491520;
    												break;
    											}
    											default :
    											{
    												passed = true;
    												break;
    											}
    										}                   					
                        					
                        					if(passed)
                        					{
                        						if((null == pawn) || unit.pos[1] > pawn.pos[1])
                    							{
                    								pawn = unit;
                    							}
                        					}
                        				}
                        			}

                        			if(null != pawn)
                        			{
                        				pawn.adjustHp(-10, false);
                        				player.tryMove(pawn.pos, 0);
                        				mapWidth = 200;
                        			}
                        		}
                        	}   
                        	break;
                        }

                        default :
                        {
                            break;
                        }
                    }

                    if (shouldPlayMusic() && !isPlaying(0))
                    {
                        requestSound(0);
                    }
                }
            }
        }

        if (messageTimer > 0)
        {
            messageTimer -= elapsedTime;

            if (messageTimer <= 0)
            {
                if (!messages.isEmpty())
                {
                    messages.removeElementAt(0);
                }

                if (!messages.isEmpty())
                {
                    messageTimer = 1000;
                }
            }
        }

        if (!skipPauseOnResume)
        {
            updatePosition(false);
            centerOnPosition(true);

            // rebuilds the list of actors near the screen once the view has moved far enough
            if (Math.abs(viewX - activeIndex) > 40 || Math.abs(viewY - cameraY) > 40)
            {
                actors.removeAllElements();

                int centerX = viewX + (screenWidth >> 1);
                int centerY = viewY + (screenHeight >> 1);

                int size = objects.size();

                for (int i = 0; i < size; i++)
                {
                    Actor unit = (Actor) objects.elementAt(i);

                    if (0 != (unit.kind.m_info_2 & 64))
                    {
                        actors.addElement(unit);
                    }
                    else
                    {
                        unit.getRenderPos(movePos, 1);

                        int width = Math.abs(movePos[0] - centerX);
                        int right = width - (screenWidth >> 1);

                        int dist = Math.abs(movePos[1] - centerY);
                        int bottom = dist - (screenHeight >> 1);

                        if (right <= 90 && bottom <= 90)
                        {
                            unit.flags &= ~64;
                            actors.addElement(unit);
                        }
                        else
                        {
                            unit.flags |= 64;
                        }
                    }
                }

                updateClipRects(centerX, centerY);
                activeIndex = viewX;
                cameraY = viewY;
            }
        }
    }


    private int animPhase2;

    protected final void onDraw() {
        if (-1 != pendingScreen) {
            int action = pendingScreen;
            switch (action) {
                case 16:
                    if (skipPauseOnResume) {
                        pushConditionSet(exitConfirmMenu);
                        break;
                    }
                    setState(18, new int[]{48, 49, action});
                    break;
                case 17:
                    GameScreen.clearAllKeys();
                    toggleMenu();
                    break;
                case 18:
                    pushConditionSet(optionsMenu);
                    remapConditionalIds();
                    break;
                case 19:
                    pushConditionSet(quitConfirmMenu);
                    break;
                case 20:
                    // This is an identity comparison against the difficultyMenu array itself, not a
                    // comparison of its contents.
                    if (returnStack.peek() == difficultyMenu && selectedChapter != -1) {
                        setState(21, null);
                        break;
                    }
                    // With only one menu on the stack there is nothing to go back to, so the menu
                    // state is entered directly.
                    if (screenStack.size() == 1) {
                        setState(17, null);
                        break;
                    }
                    popConditionSet();
                    break;
                case 21:
                case 22:
                    GameScreen.toggleSound();
                    // The ids are remapped after the toggle so the menu shows the label for the
                    // new setting.
                    remapConditionalIds();
                    // A sound is only requested once sound is on, and skipPauseOnResume selects which one.
                    if (GameScreen.isSoundEnabled()) {
                        if (!skipPauseOnResume) {
                            GameScreen.requestSound(0);
                            break;
                        }
                        GameScreen.requestSound(1);
                    }
                    break;
                case 23:
                case 24:
                    GameScreen.toggleOption();
                    remapConditionalIds();
                    break;
                case 25:
                case 26:
                    GameScreen.toggleBlood();
                    remapConditionalIds();
                    break;
                case 27:
                    if (skipPauseOnResume) {
                        inventoryOpen = true;
                        textTitle = 27;
                        callbackId = -1;
                        returnScreen = 17;
                        showText(getSoftKeyText(45));
                        chooseMenuState();
                        GameScreen.clearAllKeys();
                        break;
                    }
                    setState(18, new int[]{27, 45});
                    break;
                case 28:
                    setState(18, new int[]{28, 46, -1, 17, 0});
                    break;
                case 29:
                    pushConditionSet(playMenu);
                    break;
                case 30:
                    selectedChapter = -1;
                    startChapter(false);
                    break;
                case 31:
                    selectedChapter = -1;
                    pushConditionSet(difficultyMenu);
                    break;
                case 32:
                    pushConditionSet(restartConfirmMenu);
                    break;
                case 33:
                    // difficulty is set before popState and startChapter, which run after it.
                    difficulty = savedDifficulty;
                    popState();
                    startChapter(true);
                    break;
                case 34:
                    setState(20, new int[]{0});
                    break;
                case 35:
                    setState(21, null);
                    break;
                case 37:
                    if (skipPauseOnResume) {
                        toggleMenu();
                    } else {
                        popState();
                    }
                    setState(17, null);
                    break;
                case 38:
                    setState(22, new int[]{1});
                    break;
                case 39:
                    if (skipPauseOnResume) {
                        toggleMenu();
                        popSoftKeys();
                    } else {
                        popState();
                    }
                    startChapter(false);
                    break;
                case 40:
                    setState(19, new int[]{40});
                    break;
                case 41:
                    pushDialog(3, (Object[]) null);
                    break;
                case 43:
                case 44:
                    // difficulty takes the selected menu index within difficultyMenu.
                    difficulty = (byte) historyCount;
                    if (selectedChapter != -1) {
                        startChapter(false);
                        break;
                    }
                    // Only plot progress strictly between 0 and levelCounts.length takes the
                    // confirmation path.
                    if (plotProgress > 0 && plotProgress < levelCounts.length) {
                        setState(18, new int[]{48, 50, 31});
                        break;
                    }
                    setState(19, new int[]{31});
                    break;
                case 200:
                    setState(18, new int[]{200, 204, 203});
                    break;
                case 201:
                    setState(18, new int[]{205, 206, 15});
                    break;
                case 202:
                    if (RedFaction.telstraMode) {
                        loadPromoImages();
                    } else {
                        GameScreen.openUrl(RedFaction.gameUrls[RedFaction.counter]);
                    }
                    historyCount = 0;
                    break;
                default:
                    break;
            }
            // Every pending action is consumed once, including unknown ids that fall to default.
            pendingScreen = -1;
        }

        // The state entry is deferred until no overlay is on top.
        if (topIsNotOverlay() && isDirty()) {
            enterState(nextState, nextStateParams);
        }
    }

    private void updateChildren(int dt) {
        // While bit 0x20000 is set, actors are frozen and get no update.
        if ((stateFlags & 0x20000) != 0) {
            return;
        }
        Vector list = actors;
        // The size is read once, so actors appended during the pass are first updated on the next
        // call.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((Actor) list.elementAt(i)).update(dt);
        }
    }

    private void updatePosition(boolean p3) {
        // Bit 0x10000 locks the cursor unless the caller forces an update with p3.
        if (!p3 && (stateFlags & 0x10000) != 0) {
            return;
        }

        int xB = cursorX - cameraOffsetX;
        int yB = cursorY - cameraOffsetY;
        int count = 0;

        movePos[0] = 0;
        movePos[1] = 0;

        // Compute weighted centroid of attached entities

        Vector list = actors;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Actor actor = (Actor) list.elementAt(i);
            // The actor's mode byte is its weight in the centroid, so an actor with mode 0 does
            // not pull the cursor at all.
            byte weight = actor.phase;

            if (weight != 0) {
                // movePos and tempPos are static, so every instance shares them. Here movePos
                // accumulates the weighted sum and tempPos receives each position, and both are
                // reused below as the steering input and output.
                actor.getRenderPos(tempPos, 2);
                movePos[0] += weight * tempPos[0];
                movePos[1] += weight * tempPos[1];
                count += weight;
            }
        }

        if (count != 0) {
            // Integer division truncates toward zero. Weights 1 and 2 at x = 10 and x = 40 give
            // (10 + 80) / 3 = 30. When the weights sum to zero, the target stays at the
            // camera-relative cursor.
            xB = movePos[0] / count;
            yB = movePos[1] / count;
        }

        // Pass the target through the grid matrix when bit 0x1000 is set

        if ((stateFlags & 0x1000) != 0) {
            movePos[0] = xB;
            movePos[1] = yB;

            GameScreen.updateChainPosition(gridMatrix, movePos, tempPos, p3);

            xB = tempPos[0];
            yB = tempPos[1];
        }

        cursorX = xB + cameraOffsetX;
        cursorY = yB + cameraOffsetY;
    }

    public final void refreshLayout() {
        // This forces a cursor update even when bit 0x10000 is set, then recentres the view on the
        // result.
        updatePosition(true);
        centerOnPosition(true);
    }

    private void centerOnPosition(boolean skipFade) {
        int xB = projectX(cursorX, cursorY) - viewWidth / 2;
        int yB = projectY(cursorX, cursorY, 65536) - viewHeight / 2;

        if (xB != viewX || yB != viewY || !skipFade) {
            viewX = xB;
            viewY = yB;
        }
    }

    public final boolean onBeforeDraw(Canvas2 g) {
        // Until loading finishes, only the language list is drawn, and false is returned.
        if (!loaded) {
            if (null != stringTable && null != stringTable[0]) {
                int clipX = g.graphics.getClipX();
                int clipY = g.graphics.getClipY();
                int clipW = g.graphics.getClipWidth();
                int clipH = g.graphics.getClipHeight();

                // Clear the background

                g.setColor(0x000000);
                g.fillRect(clipX, clipY, clipW, clipH);

                int colH = GameScreen.getFontHeight(0) + 4;
                // The rows are centred vertically with 4 pixels of padding each. Three languages
                // with a font height of 12 give colH 16 and y = 160 - 24 = 136 in a 320-pixel
                // clip.
                int y = clipH / 2 - stringTable.length * colH / 2;

                for (int iB = 0; iB < stringTable.length; iB++) {
                    if (iB == languageIndex) {
                        // Draw selection rect

                        g.setColor(0xffffff);
                        g.fillRect(clipX + (clipW - 80) / 2, clipY + y + iB * colH, 80, colH);
                    }

                    GameScreen.drawText(g, stringTable[iB][1], 0, clipX + clipW / 2, clipY + y + iB * colH + colH / 2, 3,
                            iB == languageIndex ? 0x000000 : 0xffffff);
                }
            }
            return false;
        }

        if (loadTarget == 0 && 0 == (stateFlags & 0x100000)) {
            // A frame is skipped while a non-modal state is on top and still dirty.
            if (!topIsModal() && isDirty()) {
                return false;
            }
            if (!hasBlockingDialog()) {
                if (loadTarget <= 0) {
                    switch (currentState) {
                        case 42: {
                            g.translate(menuState, menuCursor);
                            // Each tileIds row needs at least 13 entries. Entry 0 is the
                            // forced palette, and 1-3, 4-6, 7-9 and 10-12 are the two colour pairs
                            // that combineResults blends across depth 0 to 11141120.
                            GameScreen.setForcedPalette(tileIds[tileColumns][0]);
                            // animTick moves the first stripe through one 12-unit spacing. The
                            // parity term flips each time a full spacing has passed, so the
                            // colours stay attached to the same stripes as they scroll.
                            int animTick = (int) (routeTime % 12L);
                            int stripe = (int) (routeTime / 12L % 2L);
                            GameScreen.soundVolumes[0] = tileIds[tileColumns][1];
                            GameScreen.soundVolumes[1] = tileIds[tileColumns][2];
                            GameScreen.soundVolumes[2] = tileIds[tileColumns][3];
                            GameScreen.tileRect[0] = tileIds[tileColumns][4];
                            GameScreen.tileRect[1] = tileIds[tileColumns][5];
                            GameScreen.tileRect[2] = tileIds[tileColumns][6];
                            GameScreen.clipBounds[0] = tileIds[tileColumns][7];
                            GameScreen.clipBounds[1] = tileIds[tileColumns][8];
                            GameScreen.clipBounds[2] = tileIds[tileColumns][9];
                            GameScreen.scratchRect[0] = tileIds[tileColumns][10];
                            GameScreen.scratchRect[1] = tileIds[tileColumns][11];
                            GameScreen.scratchRect[2] = tileIds[tileColumns][12];

                            // Alternating stripes drawn from the top of the screen into the distance
                            int y1 = projectY(0, 0, 0);
                            int depth = GameScreen.toFixed(animTick + 12);
                            int y0;
                            // The loop stops at screen row 320 or at the depth limit, whichever
                            // comes first. Each stripe runs from the previous projected row to the
                            // row of the next depth.
                            for (; y1 < 320 && depth < 11141120; y1 = y0, depth += GameScreen.toFixed(12)) {
                                int width = projectX(491520, depth) - projectX(-491520, depth);
                                y0 = projectY(0, depth, 0);
                                g.setColor(0 == stripe++ % 2
                                        ? combineResults(GameScreen.soundVolumes, GameScreen.tileRect, 0, 11141120, depth)
                                        : combineResults(GameScreen.clipBounds, GameScreen.scratchRect, 0, 11141120, depth));
                                g.fillRect(120 - width / 2, y1, width, y0 - y1);
                            }

                            short frame = medalFrames[tileRows];
                            // For any tileRows other than 1, the frame id one below the table value
                            // is drawn while tileWidth is outside 200..4800.
                            if (tileRows != 1 && (tileWidth < 200 || tileWidth > 4800)) {
                                frame--;
                            }
                            GameScreen.drawTiles(g, frame, 120, 160);

                            // Scrolling bands, each moving at its own rate
                            for (int band = 0; band < 3; band++) {
                                short tileWidth = GameScreen.getTileWidth(medalShadowFrames[band]);
                                // Two extra tiles cover the partial tile at each end after the
                                // shift. A width of 64 gives 260 / 64 + 2 = 6 tiles, which span x
                                // = -18 to 366.
                                int tileCount = 260 / tileWidth + 2;
                                int offset;
                                // The scroll offset is reduced modulo the tile width and shifted
                                // into (-tileWidth, 0], then moved 10 more pixels left, so the
                                // first tile always starts at or left of the screen edge. For
                                // example, scale 6, tileHeight 20000 and tileWidth 64 give 120 %
                                // 64 = 56, then -8, then -18.
                                if ((offset = medalThresholds[band] * tileHeight / 1000 % tileWidth) > 0) {
                                    offset -= tileWidth;
                                }
                                offset -= 10;
                                for (int j = 0; j < tileCount; j++) {
                                    GameScreen.drawTiles(g, medalShadowFrames[band], offset + tileWidth * j, 160);
                                }
                            }

                            // The forced palette and the translation must be undone here, or every
                            // later draw in the frame is tinted and offset.
                            GameScreen.setForcedPalette(-1);
                            g.translate(-menuState, -menuCursor);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // The world is drawn clipped to the viewport rectangle and shifted by the view
                // scroll. The matching translate and setClip below restore the screen coordinates.
                g.setClip(menuState, menuCursor, animPhase, menuCount);
                g.translate(menuState - viewX, menuCursor - viewY);

                drawScene(g, 0, true, false);
                drawScene(g, 1, true, false);
                drawScene(g, 2, true, false);
                // Layer 3 is the only one drawn with the final flag set.
                drawScene(g, 3, true, true);
                drawScene(g, 4, true, false);

                g.translate(viewX - menuState, viewY - menuCursor);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            paintState(g, 1);
        }

        if (!hasBlockingDialog()) {
            if (loadTarget > 0) {
                if (loadDone) {
                    // Loading screen with progress bar
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    GameScreen.drawText(g, getSoftKeyText(2), 0, 120, 160, 3, 0xffffff);
                    int barY = 160 + GameScreen.getFontHeight(0);
                    g.setColor(0xffffff);
                    g.drawRect(60, barY, 119, 6);
                    // loadProgress is progress in thousandths. A value of 500 fills 58 of the 116 pixels.
                    g.fillRect(62, barY + 2, 116 * loadProgress / 1000, 3);
                } else {
                    GameScreen.drawTiles(g, 405, 120, 160);
                    GameScreen.drawTextLines(g, GameScreen.wrapText(chapterTitles[currentChapter], 2, 240), 2, 120, 76, 3, 0xfe9807);
                    if (null != textLines && !textLines.isEmpty()) {
                        int lineH = GameScreen.getFontHeight(0);
                        // Drawing stops at the end of the text even when fewer than textPageSize
                        // lines remain.
                        for (int line = textScroll; line < Math.min(textLines.size(), textScroll + textPageSize); line++) {
                            GameScreen.drawText(g, (String) textLines.elementAt(line), 0, 16, 100 + (line - textScroll) * lineH, 20, 0xfe9807);
                        }
                    }
                    // Once progress reaches 1000, the progress bar gives way to the scroll arrows
                    // for the text.
                    if (1000 == loadProgress) {
                        if (textScroll > 0) {
                            GameScreen.drawTiles(g, 94, 120, 298);
                        }
                        if (textScroll + textPageSize < textLines.size()) {
                            GameScreen.drawTiles(g, 91, 120, 304);
                        }
                    } else {
                        drawClipped(g, 119, 308, 41, 307, 156 * loadProgress / 1000, 3, 413, 414);
                    }
                }
            } else {
                switch (currentState) {
                    case 17: {
                        GameScreen.drawTiles(g, 405, 120, 160);
                        int[] items = (int[]) screenStack.peek();

                        // Title is shown when the menu starts with the first two option entries
                        boolean startsWithOptions = false;
                        // The title appears only when the first two items are the first two
                        // entries of optionsMenu. That check needs at least two items, and no
                        // more than optionsMenu has.
                        if (items.length >= 2 && items.length <= optionsMenu.length) {
                            startsWithOptions = true;
                            for (int i = 0; i < 2; i++) {
                                if (items[i] != optionsMenu[i]) {
                                    startsWithOptions = false;
                                    break;
                                }
                            }
                        }
                        if (startsWithOptions) {
                            GameScreen.drawText(g, getSoftKeyText(18), 2, 120, 76, 3, 0xfe9807);
                        }

                        for (int i = 0; i < items.length; i++) {
                            String text = getSoftKeyText(items[i]);
                            boolean selected = i == historyCount;
                            GameScreen.drawText(g, text, 2, 28, 221 + i * 13, 6,
                                    selected ? 0xfe9807 : items[i] == 202 && RedFaction.telstraMode ? 0xffffff : 0xdb6c0a);
                            if (selected) {
                                // The selection is marked by open top, left and bottom lines, with
                                // tile 415 closing the right side.
                                int textW = GameScreen.getStringWidth(2, text) + 8;
                                int top = 214 + i * 13;
                                int right = textW + 24 - 1;
                                int bottom = top + 14 - 1;
                                g.setColor(0xfe9807);
                                g.drawLine(24, top, right, top);
                                g.drawLine(24, top, 24, bottom);
                                g.drawLine(24, bottom, right, bottom);
                                GameScreen.drawTiles(g, 415, textW + 24 - 2, 221 + i * 13);
                            }
                        }
                        break;
                    }
                    case 18:
                        paintList(g);
                        break;
                    case 19: {
                        // Text entry box
                        GameScreen.drawTiles(g, 405, 120, 160);
                        GameScreen.drawTextLines(g, GameScreen.wrapText(getSoftKeyText(58), 2, 226), 2, 120, 88, 33, 0xfe9807);
                        g.setColor(0);
                        g.fillRect(16, 95, 206, 20);
                        g.setColor(0xfe9807);
                        g.drawRect(16, 95, 205, 19);
                        GameScreen.drawText(g, textResult, 2, 31, 105, 6, 0xdb6c0a);
                        // An uncommitted character is shown in place of the cursor.
                        if ('\0' != lastKeyChar) {
                            GameScreen.drawText(g, String.valueOf(lastKeyChar), 2, 31 + GameScreen.getStringWidth(2, textResult), 105, 6, 0xfe9807);
                            break;
                        }
                        // Blinking cursor
                        if (textBuffer.length() < lastKeyCode && GameScreen.frameTime / 200L % 2L != 0L) {
                            GameScreen.drawText(g, "_", 2, 31 + GameScreen.getStringWidth(2, textResult), 105, 6, 0xfe9807);
                        }
                        break;
                    }
                    case 20: {
                        GameScreen.drawTiles(g, 405, 120, 160);
                        GameScreen.drawTextLines(g, GameScreen.wrapText(getSoftKeyText(70), 2, 240), 2, 120, 70, 17, 0xfe9807);
                        for (int i = 0; i < highScoreNames.length; i++) {
                            GameScreen.drawText(g, "" + (i + 1) + ". " + highScoreNames[i], 2, 10, 120 + i * 13, 20, 0xfe9807);
                        }
                        for (int i = 0; i < highScores.length; i++) {
                            GameScreen.drawText(g, "" + highScores[i], 2, 194, 120 + i * 13, 20, 0xfe9807);
                        }
                        break;
                    }
                    case 21:
                        paintNames(g);
                        break;
                    case 22: {
                        // Past the last row nothing is drawn. Each row holds the background
                        // colour, tile, text id and text colour at indices 1 to 4.
                        if (captionTimer < captions.length) {
                            int clipX = g.graphics.getClipX();
                            int clipY = g.graphics.getClipY();
                            int clipW = g.graphics.getClipWidth();
                            int clipH = g.graphics.getClipHeight();
                            int centerX = clipX + clipW / 2;
                            int centerY = clipY + clipH / 2;
                            g.setColor(captions[captionTimer][1]);
                            g.fillRect(clipX, clipY, clipW, clipH);
                            GameScreen.drawTiles(g, captions[captionTimer][2], centerX, centerY);
                            GameScreen.drawTextLines(g, GameScreen.wrapText(getSoftKeyText(captions[captionTimer][3]), 0, clipW), 0,
                                    centerX, clipY + clipH, 33, captions[captionTimer][4]);
                        }
                        break;
                    }
                    case 23:
                        GameScreen.drawTiles(g, 405, 120, 160);
                        GameScreen.drawTextLines(g, GameScreen.wrapText(getSoftKeyText(57), 2, 220), 2, 120, 168, 3, 0xfe9807);
                        break;
                    case 24:
                        paintStats(g);
                        break;
                    case 41:
                        if (!pauseActive) {
                            drawHud(g);
                        }
                        break;
                    case 42: {
                        int animId = animPhase2 > 0 ? 120 : 119;
                        short[] frames = GameScreen.getTiledClip(animId)[0];
                        // The animation runs over twice its frame count, and subtracting the count
                        // holds frame 0 for the first half. With 4 frames, steps 0-4 show frame 0
                        // and steps 5, 6 and 7 show frames 1, 2 and 3.
                        GameScreen.drawTiles(g, frames[Math.max(0, GameScreen.interpolateAngle(player.angle, frames.length << 1, true) - frames.length)], 121, 298);
                        if (!pauseActive) {
                            drawHud(g);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        paintState(g, 4);

        if (messages != null && !messages.isEmpty() && !topIsModal()) {
            // Only the oldest queued message is shown, and nothing is shown while a modal state is
            // on top.
            String message = (String) messages.elementAt(0);

            GameScreen.drawTextLines(g, GameScreen.wrapText(message, 2, 200), 2, 120, 156, 3, 0xfd930c, 0x000000);
        }

        // Draw bars at the top and bottom of the screen

        if (hasSelection()) {
            int barH = scrollOffset;

            // Clear background

            g.setColor(0x000000);
            int clipX = g.graphics.getClipX();
            int clipY = g.graphics.getClipY();
            g.fillRect(clipX, clipY, g.graphics.getClipWidth(), barH);

            // The top bar is always drawn, while the bottom bar is only drawn when a dialog id is
            // set.
            if (0 != currentDialogId()) {
                int bottomX = g.graphics.getClipX();
                int bottomY = g.graphics.getClipY() + g.graphics.getClipHeight() - barH;
                g.fillRect(bottomX, bottomY, g.graphics.getClipWidth(), barH);
            }
        }

        if (skipPauseOnResume && !topIsOverlay()) {
            if (skipPauseOnResume) {
                if (inventoryOpen) {
                    paintList(g);
                } else {
                    drawMessage(g, 56);

                    int[] items = (int[]) screenStack.peek();
                    int visible = Math.min(3, items.length);

                    // Keep the selected entry inside the visible window
                    historyIndex = Math.max(historyIndex, historyCount - visible + 1);
                    historyIndex = Math.min(historyIndex, historyCount);

                    for (int i = 0; i < visible; i++) {
                        int index = historyIndex + i;
                        boolean selected = index == historyCount;
                        String text = getSoftKeyText(items[index]);

                        GameScreen.drawText(g, text, 2, 12, 275 + i * 13, 6, selected ? 0xfe9807 : 0xdb6c0a);

                        if (selected) {
                            int textW = GameScreen.getStringWidth(2, text) + 4;
                            int top = 268 + i * 13;
                            int right = textW + 10 - 1;
                            int bottom = top + 14 - 1;

                            g.setColor(0xfe9807);
                            g.drawLine(10, top, right, top);
                            g.drawLine(10, top, 10, bottom);
                            g.drawLine(10, bottom, right, bottom);

                            GameScreen.drawTiles(g, 415, textW + 10 - 2, 275 + i * 13);
                        }
                    }

                    // The arrows appear only when entries lie above or below the three-row window.
                    if (historyIndex > 0) {
                        GameScreen.drawTiles(g, 94, 120, 265);
                    }
                    if (historyIndex + visible < items.length) {
                        GameScreen.drawTiles(g, 91, 120, 310);
                    }

                    if (null != textLines) {
                        g.setColor(0);
                        g.fillRect(0, 52, 240, 74);
                        GameScreen.drawTextLines(g, textLines, 2, 120, 89, 3, 0xf99a0c);
                    }
                }
            }
        }

        return true;
    }


	private IntList drawScene(Canvas2 g, int pass, boolean unused, boolean sorted)
	{
		drawEnabled = true;
		depthSort = sorted;
		// The queue holds only the current pass.
		spriteQueue.size = 0;
		if (pass == 0 && (this.stateFlags & 0x100) != 0)
		{
			g.setColor(0);
			g.fillRect(this.viewX, this.viewY, this.animPhase, this.menuCount);
		}
		if (this.gameState != null)
		{
			this.gameState.paintLayer(g, (byte)pass);
		}
		Vector entities = this.actors;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			((Actor)entities.elementAt(i)).draw(g, (byte)pass);
		}
		// Markers draw only on pass 3; a marker needs both entry 6 and sprite entry 9 set to
		// something other than -1.
		if (this.bullets != null && (byte)pass == 3)
		{
			for (int i = 0; i < 32; i++)
			{
				int[] marker = this.bullets[i];
				if (marker[6] != -1 && marker[9] != -1)
				{
					queueDraw(g, marker[9], screenX(marker), screenY(marker));
				}
			}
		}
		for (int i = 0; i < 128; i++)
		{
			ActorState slot = effectSlots[i];
			if (null != slot.target)
			{
				slot.target.draw(slot, g, (byte)pass);
			}
		}
		if (sorted)
		{
			for (int i = 0; i < spriteQueue.size; i += 9)
			{
				// clipRect narrows the current clip, so the clip is saved here and restored after
				// each entry; otherwise each queued sprite would be clipped by the earlier ones as
				// well.
				int clipX = g.graphics.getClipX();
				int clipY = g.graphics.getClipY();
				int clipWidth = g.graphics.getClipWidth();
				int clipHeight = g.graphics.getClipHeight();
				g.clipRect(spriteQueue.data[i + 5], spriteQueue.data[i + 6], spriteQueue.data[i + 7], spriteQueue.data[i + 8]);
				GameScreen.setForcedPalette(spriteQueue.data[i + 4]);
				GameScreen.drawTiles(g, spriteQueue.data[i], spriteQueue.data[i + 1], spriteQueue.data[i + 2]);
				GameScreen.setForcedPalette(-1);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		return null;
	}

	static void queueDraw(Canvas2 g, int sprite, int x, int y)
	{
		// When a scene pass is drawn unsorted, sprites go straight to the screen; otherwise they
		// are queued.
		if (drawEnabled && !depthSort)
		{
			GameScreen.drawTiles(g, sprite, x, y);
			return;
		}
		if (-1 == cachedAngle)
		{
			cachedAngle = y;
		}
		int pos = spriteQueue.size;
		if (depthSort)
		{
			// insert after all entries whose sort key is not greater
			for (pos = 0; pos < spriteQueue.size && spriteQueue.data[pos + 3] <= cachedAngle; pos += 9) {}
		}
		spriteQueue.insertGap(9, pos);
		spriteQueue.data[pos++] = sprite;
		spriteQueue.data[pos++] = x;
		spriteQueue.data[pos++] = y;
		spriteQueue.data[pos++] = cachedAngle;
		spriteQueue.data[pos++] = GameScreen.forcedPalette;
		// The clip and tint are captured at queue time so the replay in drawScene reproduces them.
		spriteQueue.data[pos++] = g.graphics.getClipX();
		spriteQueue.data[pos++] = g.graphics.getClipY();
		spriteQueue.data[pos++] = g.graphics.getClipWidth();
		spriteQueue.data[pos] = g.graphics.getClipHeight();
		// Resetting to -1 makes the next queued sprite sort by its own y unless a key is set
		// before the call.
		cachedAngle = -1;
	}

	public final void onMessage(Canvas2 g, String bottomText, String topText)
	{
		if (null != topText)
		{
			GameScreen.drawText(g, topText, 2, 2, 321, 36, 16291075);
		}
		if (null != bottomText)
		{
			GameScreen.drawText(g, bottomText, 2, 238, 321, 40, 16291075);
		}
	}

	/**
	 * Formats as mm:ss, e.g. 65000 gives "01:05"; minutes are not capped, so 6000000 gives
	 * "100:00".
	 */
	private static String formatTime(int millis, boolean flagA, boolean flagB, boolean flagC, boolean flagD)
	{
		String text = "";
		int minutes = millis / 60000;
		if (minutes < 10)
		{
			text = text + "0";
		}
		text = text + minutes + ":";
		int seconds = millis % 60000 / 1000;
		if (seconds < 10)
		{
			text = text + "0";
		}
		return text + seconds;
	}

	public final Object findAt(int x, int y, int z, boolean flagA, boolean flagB, Actor exclude, int includeMask, int excludeMask)
	{
		Vector entities = this.actors;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			Actor entity = (Actor)entities.elementAt(i);
			// includeMask -1 disables the include test; entity and type flags are combined for
			// both masks, and the first match in list order wins, before the layer.
			if (entity != exclude && (includeMask == -1 || ((entity.flags | entity.kind.m_info_1) & includeMask) != 0)
					&& ((entity.flags | entity.kind.m_info_1) & excludeMask) == 0 && entity.tryAbility(x, y, z))
			{
				return entity;
			}
		}
		if (this.gameState != null && this.gameState.hitTest(x, y, z))
		{
			return this.gameState;
		}
		return null;
	}

	public final Object findColliding(Actor exclude, int paramA, int paramB)
	{
		Vector entities = this.actors;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			Actor entity = (Actor)entities.elementAt(i);
			if (entity != exclude)
			{
				int flags = entity.flags | entity.kind.m_info_1;
				if (entity.canInteract(exclude))
				{
					return entity;
				}
			}
		}
		return null;
	}

	private boolean isInView(int x, int y)
	{
		// The view is half-open: the right and bottom edges are outside.
		if (x >= this.viewX && x < this.viewX + this.viewWidth && y >= this.viewY && y < this.viewY + this.viewHeight)
		{
			return true;
		}
		return false;
	}

	public final boolean isPointVisible(int[] point)
	{
		return isInView(screenX(point), screenY(point));
	}

	public final boolean isEntityVisible(Actor entity)
	{
		entity.getRenderPos(movePos, 1);
		if (isInView(movePos[0], movePos[1]))
		{
			return true;
		}
		if (0 != (entity.abilities & 2))
		{
			// test the four corners of the entity's outline
			for (int corner = 0; corner < 4; corner++)
			{
				// The position is reloaded for every corner because the offsets are added to the
				// shared movePos in place.
				entity.getRenderPos(movePos, 0);
				int row = corner / 2;
				int column = corner % 2;
				switch (entity.kind.m_state)
				{
					// Shape 0 tests four points on the axes at distance m_val; shapes 1 and 2
					// test the rectangle corners at (±m_val, ±m_targetVal); other shapes add no
					// offset.
					case 0:
						movePos[0] += entity.kind.m_val * (1 - row) * (1 - column * 2);
						movePos[1] += entity.kind.m_val * row * (1 - column * 2);
						break;
					case 1:
					case 2:
						movePos[0] += entity.kind.m_val * (1 - row * 2);
						movePos[1] += entity.kind.m_targetVal * (1 - column * 2);
						break;
					default:
						break;
				}
				if (isPointVisible(movePos))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static int projectX(int x, int y)
	{
		if (fadeParams == defaultMatrix)
		{
			// Beyond this depth the divisor defaultMatrix[1] - y would shrink toward zero or go
			// negative; with the perspective table the smallest allowed divisor is 11141120 -
			// 10813440 = 327680, and deeper points get 32767 so they fall outside any view.
			if (y > 10813440)
			{
				return 32767;
			}
			return GameScreen.toInt(GameScreen.fixedDiv(GameScreen.fixedMul(x, defaultMatrix[0]), defaultMatrix[1] - y));
		}
		return GameScreen.toInt(GameScreen.fixedMul(x, defaultMatrix[0]) + GameScreen.fixedMul(y, defaultMatrix[2]));
	}

	public static int projectY(int x, int y, int z)
	{
		if (fadeParams == defaultMatrix)
		{
			if (y > 10813440)
			{
				return 32767;
			}
			return defaultMatrix[3] + GameScreen.toInt(GameScreen.fixedDiv(defaultMatrix[2], defaultMatrix[1] - y));
		}
		return GameScreen.toInt(GameScreen.fixedMul(x, defaultMatrix[1]) + GameScreen.fixedMul(y, defaultMatrix[3])) - (z >> 12);
	}

	public static int screenX(int[] point)
	{
		return projectX(point[0], point[1]);
	}

	public static int screenY(int[] point)
	{
		return projectY(point[0], point[1], point[2]);
	}

	public static int worldX(int x, int y)
	{
		if (fadeParams == defaultMatrix)
		{
			// In perspective mode the depth comes from worldY first, because the horizontal scale
			// depends on it.
			return GameScreen.fixedDiv(GameScreen.fixedMul(GameScreen.toFixed(x), defaultMatrix[1] - worldY(x, y)), defaultMatrix[0]);
		}
		return GameScreen.fixedMul(GameScreen.toFixed(x), defaultMatrix[4]) + GameScreen.fixedMul(GameScreen.toFixed(y), defaultMatrix[6]);
	}

	public static int worldY(int x, int y)
	{
		if (fadeParams == defaultMatrix)
		{
			return defaultMatrix[1] - GameScreen.fixedDiv(defaultMatrix[2], GameScreen.toFixed(y - defaultMatrix[3]));
		}
		return GameScreen.fixedMul(GameScreen.toFixed(x), defaultMatrix[5]) + GameScreen.fixedMul(GameScreen.toFixed(y), defaultMatrix[7]);
	}

	public final void onSoftKey(int keyCode)
	{
		if (!topIsOverlay() && currentDialogId() != 6 && !this.inventoryOpen)
		{
			// Until a choice is confirmed, keys only move through stringTable.
			if (!this.loaded)
			{
				if (null != this.stringTable)
				{
					// game actions: 1 up, 6 down, 8 fire
					switch (getGameAction(keyCode))
					{
						case 1:
							// Up wraps: from 0 with 4 items this gives (0 - 1 + 4) % 4 = 3.
							languageIndex = (languageIndex - 1 + this.stringTable.length) % this.stringTable.length;
							return;
						case 6:
							languageIndex = (languageIndex + 1) % this.stringTable.length;
							break;
						case 8:
							this.loaded = true;
							return;
						default:
							break;
					}
				}
				return;
			}
			if (currentState == 17 || this.skipPauseOnResume || currentDialogId() == 2)
			{
				if (!this.screenStack.empty())
				{
					int[] items = (int[])this.screenStack.peek();
					if (null != items)
					{
						int previousCursor = this.historyCount;
						try
						{
							int gameAction = getGameAction(keyCode);
							if (!this.inventoryOpen)
							{
								switch (gameAction)
								{
									case 1:
										this.historyCount--;
										break;
									case 6:
										this.historyCount++;
										break;
									case 8:
										this.pendingScreen = items[this.historyCount];
										break;
									default:
										break;
								}
							}
						}
						catch (IllegalArgumentException e) {}
						if (keyCode == -8)
						{
							if (isInCurrentSet(17))
							{
								this.pendingScreen = 17;
							}
							else if (isInCurrentSet(16))
							{
								this.pendingScreen = 16;
							}
							else if (isInCurrentSet(20))
							{
								this.pendingScreen = 20;
							}
						}
						else if (keyCode == -7 && this.softKeyValues[1] == 10)
						{
							if (isInCurrentSet(17))
							{
								this.pendingScreen = 17;
							}
							else
							{
								this.pendingScreen = 20;
							}
						}
						else if (keyCode == -6 && this.softKeyValues[0] != -1)
						{
							this.pendingScreen = items[this.historyCount];
						}
						int[] currentItems = (int[])this.screenStack.peek();
						// Clamping after the move stops the cursor at the ends instead of
						// wrapping, e.g. up at 0 stays at 0.
						this.historyCount = Math.max(0, this.historyCount);
						this.historyCount = Math.min(this.historyCount, currentItems.length - 1);
						// The sound preview plays only when the cursor actually moved.
						if (previousCursor != this.historyCount)
						{
							int item = currentItems[this.historyCount];
							// preview the sound of the highlighted item
							if (optionsMenu == this.returnStack.peek())
							{
								switch (item)
								{
									case 40:
										playSound(3, 10);
										break;
									default:
										// menuDefaults rows line up with menusWithDefaults, so for
										// optionsMenu this plays menuDefaults[0], i.e. playSound(14,
										// 10).
										for (int i = 0; i < menusWithDefaults.length; i++)
										{
											if (optionsMenu == menusWithDefaults[i])
											{
												playSound(menuDefaults[i][1], menuDefaults[i][2]);
												break;
											}
										}
										break;
								}
							}
						}
					}
				}
			}
			if (currentState == 19)
			{
				// multi-tap text entry on the number keys
				if (keyCode >= 48 && keyCode <= 57)
				{
					String chars = getSoftKeyText(keyCode - 48 + 60);
					if (keyCode == this.textCursor && '\0' != this.lastKeyChar && 1 < chars.length())
					{
						int index = chars.indexOf(this.lastKeyChar);
						// Pressing the same key again cycles the pending character, e.g. with
						// "abc" and pending 'c' this gives (2 + 1) % 3 = 0, so 'a'; an unknown
						// character restarts at the first one.
						this.lastKeyChar = chars.charAt(-1 == index ? 0 : (index + 1) % chars.length());
					}
					else
					{
						// A different key commits the pending character, and a new one starts only
						// while the text is below lastKeyCode.
						appendPendingChar();
						if (this.textBuffer.length() < this.lastKeyCode)
						{
							this.lastKeyChar = chars.charAt(0);
						}
					}
					this.textCursor = keyCode;
					this.lastKeyTime = GameScreen.now();
				}
			}
			if (RedFaction.cheatsEnabled)
			{
				switch (keyCode)
				{
					case 48:
						// Bit 0x10 of currentState and a nonzero loadTarget both disable the cheat
						// keys; the starting state 16 has that bit set.
						if ((currentState & 0x10) == 0 && 0 == this.loadTarget)
						{
							stopAllSounds(true);
							return;
						}
						break;
					case 49:
						if ((currentState & 0x10) == 0 && 0 == this.loadTarget && null != this.player)
						{
							this.player.hp = this.player.kind.getLevel();
						}
						break;
					default:
						break;
				}
			}
			return;
		}
	}

	public int			m_PlayerWorldX;
	public int			m_PlayerWorldY;

	protected static int GRID_CELL_WIDTH	= 16;

	public final void processTriggers( byte type )	// actions
	{
		if ( ! scriptActive )
			return;
		for ( int i = 0; i < triggerOffsets.size; i++ )
		{
			int trigger = triggerOffsets.data[ i ];
			// A trigger record in triggers is [type, flags, first action, last action
			// exclusive, params...]. It is tested only when the whole flag word is 0, so either
			// the disabled bit (1) or the off-screen bit (2, set in updateClipRects) keeps it from
			// firing.
			if ( triggers.data[ trigger ] == type && triggers.data[ trigger + 1 ] == 0 )
			{
				int[] triggerData = triggers.data;
				int condition = triggerData[ trigger ];
				int params = trigger + 4;
				boolean fired;
				switch ( condition )
				{
				case 1:
					fired = true;
					break;
				case 2:
					fired = triggerData[ params ]		==	lastEvent[ 2 ]	&&
							triggerData[ params + 1 ]	==	lastEvent[ 3 ]	&&
							triggerData[ params + 2 ]	==	lastEvent[ 4 ];
					break;
				case 3:	// ACTION_COLLECTED
					fired = false;
					if ( null != spawnedUids )
					{
						fired = true;
						// Every listed id must be in the list. A count of 0 fires as long as the
						// list exists.
						int count = triggerData[ params ];
						for ( int j = 0; j < count; j++ )
						{
							if ( -1 == spawnedUids.indexOf( triggerData[ params + 1 + j ] ) )
							{
								fired = false;
								break;
							}
						}
					}
					break;
				case 4:	// ACTION_ENTER
				case 5:	// ACTION_LEAVE
				{
					int rectX = triggerData[ params ];
					int rectY = triggerData[ params + 1 ];
					int rectW = triggerData[ params + 2 ];
					int rectH = triggerData[ params + 3 ];
					int actorType = triggerData[ params + 4 ];
					int excludedType = triggerData[ params + 5 ];
					fired = false;
					int size = actors.size();
					for ( int j = 0; j < size; j++ )
					{
						Actor actor = (Actor) actors.elementAt( j );
						if ( ( 255 == actorType || actor.uid == actorType ) && actor.uid != excludedType )
						{
							int[] prevPos = actor.prevPos;
							int[] pos = actor.pos;
							boolean wasInside = prevPos[ 0 ] >= rectX && prevPos[ 1 ] >= rectY
									&& prevPos[ 0 ] < rectX + rectW && prevPos[ 1 ] < rectY + rectH;
							boolean isInside = pos[ 0 ] >= rectX && pos[ 1 ] >= rectY
									&& pos[ 0 ] < rectX + rectW && pos[ 1 ] < rectY + rectH;
							if ( condition == 4 ? ( isInside && ! wasInside ) : ( ! isInside && wasInside ) )
							{
								fired = true;
								break;
							}
							// With a specific actor type, only the first actor of that type is
							// tested. With 255, every actor is tested until one crosses the
							// rectangle edge.
							if ( 255 != actorType )
								break;
						}
					}
					break;
				}
				case 6:	// ACTION_STATE
					// Fires only when every bit of the mask is set in flagCount. A mask of 0
					// always fires.
					fired = triggerData[ params ] == ( flagCount & triggerData[ params ] );
					break;
				default:
					fired = false;
					break;
				}
				if ( fired )
				{
					// The flag word is set before the actions run, so an action that re-enters
					// processTriggers cannot fire this same trigger again. Only action 12 clears
					// it.
					triggers.data[ trigger + 1 ] = 1;
					int first = triggers.data[ trigger + 2 ];
					int last = triggers.data[ trigger + 3 ];
					for ( int k = first; k < last; k++ )
					{
						int action = actionOffsets.data[ k ];
						// Each action has its own try block, so one failing action is logged and
						// the rest still run.
						try
						{
							int[] code = actions.data;
							int op = code[ action ];
							int args = action + 1;
							switch ( op )
							{
							case 1:
								stopAllSounds( 0 != code[ args ] );
								break;

							case 3:	// CODE_ACTION_HIDE_TILE_LAYER
							case 4:	// CODE_ACTION_SHOW_TILE_LAYER
								gameState.setLayerState( code[ args ], 3 == op ? (byte) 0 : (byte) 1 );
								break;

							case 5:	// CODE_ACTION_COLLECT
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int id = code[ args + 1 + n ];
									// Type 3 triggers are checked again only when the id was newly
									// added.
									if ( null == loadObjectAt( id )	&&	spawnedUids.addUnique( id ) )
										processTriggers( (byte) 3 );
								}
								break;
							}

							case 6:	// CODE_ACTION_DESTROY
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int id = code[ args + 1 + n ];
									for ( int index = objects.size() - 1; index >= 0; index-- )
									{
										Actor object;
										if ( ( object = (Actor) objects.elementAt( index ) ).uid == id )
											removeObject( object );
									}
								}
								break;
							}

							case 7:
							case 8:
								pushDialog( 0, new Object[] { new Integer( code[ args ] ), new Integer( 0 ) } );
								break;

							case 9:
							case 10:
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int tile = code[ args + 1 + n ];
									gameState.setFlagBit( tile, 9 == op ? (byte) 0 : (byte) 1 );
								}
								break;
							}

							case 11:
								// A negative delay sends the event at once. Otherwise it is queued
								// as [delay, receiver, event, p1, p2].
								if ( code[ args ] < 0 )
								{
									sendEvent( code[ args + 1 ], code[ args + 2 ], code[ args + 3 ], code[ args + 4 ] );
									break;
								}
								scheduleEvent( code[ args ], code[ args + 1 ], code[ args + 2 ], code[ args + 3 ], code[ args + 4 ] );
								break;

							case 12:	// CODE_ACTION_ENABLE_TRIGGER
							case 13:	// CODE_ACTION_DISABLE_TRIGGER
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int triggerId = code[ args + 1 + n ];
									if ( 12 == op )
										triggers.data[ triggerOffsets.data[ triggerId ] + 1 ] &= ~1;
									else
										triggers.data[ triggerOffsets.data[ triggerId ] + 1 ] |= 1;
								}
								break;
							}

							case 14:
							case 15:
								gameState.setLayerFlag( code[ args ], ( 14 == op ) ? (byte) 0 : (byte) 1 );
								break;

							case 16:
							case 17:
							case 21:
								if ( null != getUnitType( code[ args ] ) )
								{
									int position = 0;
								}
								break;

							case 18:
							{
								int position = 0;
								break;
							}

							case 20:
							{
								int target = triggerOffsets.data[ code[ args ] ];
								// This is the centre of the target trigger's rectangle. For
								// example, x 32, y 48, w 16, h 8 gives (40, 52).
								center[ 0 ] = triggers.data[ target + 4 ] + triggers.data[ target + 4 + 2 ] / 2;
								center[ 1 ] = triggers.data[ target + 4 + 1 ] + triggers.data[ target + 4 + 3 ] / 2;
								center[ 2 ] = 0;
								break;
							}

							case 22:	// CODE_ACTION_SOUND
								ConsoleLog.print( new StringBuffer().append( "PlaySound: " ).append( code[ args ] ).toString() );
								requestSound( code[ args ] );
								break;

							case 24:	// CODE_ACTION_SET_STATE
							{
								int iConfig = code[ args ];
								ConsoleLog.print( new StringBuffer().append( "ETA_SET_STATE: " ).append( iConfig ).append( " (" ).append( flagCount ).append( ")" ).toString() );
								switch ( code[ args + 1 ] )
								{
								case 0:
									flagCount &= ~iConfig;
									break;
								case 1:
									flagCount |=	iConfig;
									break;
								case 2:
									flagCount ^= iConfig;
									break;
								default:
									break;
								}
								ConsoleLog.print( new StringBuffer().append( "ETA_SET_STATE: m_StateFlags = " ).append( flagCount ).toString() );
								processTriggers( (byte) 6 );	// check ETA_STATE actions
								break;
							}

							default:
								break;
							}
						}
						catch ( Exception exception )
						{
							ConsoleLog.showError( exception );
						}
					}
				}
			}
		}
	}

	private void updateClipRects( int x, int y )
	{
		if ( ! scriptActive )
			return;

		// The clip rectangle is the world position of (x, y), widened on each side by the world
		// size of the screen plus a 90 pixel margin.
		scratchRect[ 0 ] = worldX( x, y ) - worldX( screenWidth + 90, 0 );
		scratchRect[ 1 ] = worldY( x, y ) - worldY( 0, screenHeight + 90 );
		scratchRect[2]	= worldX(x, y) + worldX(screenWidth + 90, 0);
		scratchRect[3]	= worldY(x, y) + worldY(0, screenHeight + 90);

		for ( int i = 0; i < triggerOffsets.size; i++ )
		{
			int trigger = triggerOffsets.data[ i ];
			int[] triggerData = triggers.data;
			switch ( triggerData[ trigger ] )
			{
			case 4:	// ACTION_ENTER
			case 5:	// ACTION_LEAVE
				scratchRect2[ 0 ] = triggerData[ trigger + 4 ];
				scratchRect2[ 1 ] = triggerData[ trigger + 4 + 1 ];
				scratchRect2[ 2 ]	= scratchRect2[ 0 ] + triggerData[ trigger + 4 + 2 ];
				scratchRect2[ 3 ]	= scratchRect2[ 1 ] + triggerData[ trigger + 4 + 3 ];
				// Enter and leave triggers whose rectangle lies outside the clip area get flag bit
				// 2. That makes them skip the exact-zero test in processTriggers.
				if ( rectsIntersect( scratchRect, scratchRect2 ) )
				{
					triggerData[ trigger + 1 ] &= ~2;
					break;
				}
				triggerData[ trigger + 1 ] |= 2;
				break;
			default:
				break;
			}
		}
	}

	/*
	* Show a plain text message.
	*
	*   @param msg  the message to show
	*/
	public final void showMessage( String msg )
	{
		queueMessage( msg, 0 );
	}


	private void queueMessage(String info, int invoke) {
		if (null == messages)
			return;
		// Messages are ignored until messages exists. Each new one resets the active index and
		// restarts the 1000 fade timer.
		messageIndex = 0;
		messages.addElement(info);
		messageTimer = 1000;
	}

	final void scheduleEvent( int delayTime, int receiver, int event, int param1, int param2 )
	{
		eventQueue.add( delayTime );
		eventQueue.add( receiver );
		eventQueue.add( event );
		eventQueue.add( param1 );
		eventQueue.add( param2 );
	}


	private boolean sendEvent(int receiver, int event, int buldId, int stateId) {
		ConsoleLog.print(new StringBuffer().append("***** Events_SendEvent: Event = ").append(event).append(" Object = ").append(receiver).append(" P1 = ").append(buldId).append(" P2 = ").append(stateId).toString());
		
		if(receiver == -1) {
			switch(event) {
			case 0:
				removeObject(findUnitById(buldId));
				return true;
			case 6:
				pushDialog(0,new Object[] {new Integer(buldId),new Integer(0)});
				return true;
			case 8:
				cooldowns[buldId] = stateId;
				return true;
			case 21:
				pushDialog(buldId,new Object[] { new Integer(stateId)} );
				return true;
			case 7:
				loadObjectAt(buldId);
				return true;
			case 22:
				removeState(buldId);
				return true;
			case 30:
				hudX = buldId;
				hudY = stateId;
				hudWidth = 0;
				hudHeight = randomInt(4);
				hudBarX = 4;
				hudBarY = Integer.MAX_VALUE;
				hudBarWidth = 1000;
				targetLocked = false;
				initSlots();
				targetX = 200;
				Actor.timeLimit = fixedMul(getDifficultySetting(5), 4500) - buldId * 700;
				pushSoftKeys(12,-1);
				pushDialog(5,(Object[]) null);
				break;
			case 34:
				// A checkpoint is saved only when buldId is higher than the current one.
				if (stats[6] < buldId) {
					queueMessage(getSoftKeyText(89), 0);
					saveMarkers();
					copyVec3(dragVector, player.pos);
					markerX = player.hp;
					markerY = Actor.damageBudget;
					stats[6] = buldId;
					System.arraycopy(stats, 0, statsBest, 0, 7);
				}
				break;
			case 1:
				if(0 == stateId) {
					focusedId = buldId;
					stateFlags |= 512;
					scrollOffset = 0;
					wrapEnabled = true;
					pushSoftKeys(-1, -1);
				}
				else
					wrapEnabled = false;
				return true;
			
			case 10:
				String info = getSoftKeyText(buldId);
				queueMessage(info, 0);
				return true;
			case 23:
			case 25:
				cursorX = worldX(buldId,stateId);
				cursorY = worldY(buldId,stateId);
				stateFlags |= 65536;
				if(23 == event)
					stateFlags |= 131072;
				return true;
			case 24:
			case 26:
				// -65537 is ~65536 and -131073 is ~131072. They clear the bits set by events 23
				// and 25.
				stateFlags &= -65537;
				if(24 == event)
					stateFlags &= -131073;
				return true;
			case 27:
				drawLock = buldId;
				break;
			case 35:
				queueMessage(getSoftKeyText(90), 0);
				return true;
			case 36:
				stats[1] = 1;
				queueMessage(getSoftKeyText(91), 0);
				requestSound(5);
				return true;
			case 37:
				stats[5]++;
				pushDialog(0,new Object[] {new Integer(17),new Integer(1)});
				requestSound(4);
				return true;
			case 38:
				startShake(buldId,19660);
				return true;
			case 39:
				markerTimer = buldId;
				return true;
			case 33:
				removeObject(findUnitByType(42));
				return true;
			case 31:
				removeObject(findUnitByType(42));
				Actor pig = spawnObjectAt(42,false,0,(cursorX - cameraOffsetX),(cursorY - cameraOffsetY),0);
				pig.phase = 1;
				pig.behaviorFlags |= 18;
				pig.followLeader(current.findUnitById(buldId),stateId,-1);
				return true;
			case 29:
				if(player != null && player.owner != null && player.actionPhase != 0)
					player.exitAction();
				break;
			default:
				break;
			}
			// remember the last global event so triggers can react to it
			lastEvent[2] = event;
			lastEvent[3] = buldId;
			lastEvent[4] = stateId;
			processTriggers((byte) 2);
			return true;
		} else {
			Actor pSender = findUnitById(receiver);
			if(pSender == null) {
				ConsoleLog.print("  wasted");
				// A missing receiver still counts as handled, so the event is dropped rather than
				// retried.
				return true;
			}
			return pSender.applyEffect(event,buldId,stateId);
		} 
	}

	private void updateTimers(int elapsed) {
		int index = 0;
		while (index < eventQueue.size) {
			// The data array is fetched on every pass because sendEvent can append new records
			// while this loop runs.
			int[] events = eventQueue.data;
			int remaining;
			if ((remaining = events[index]) > 0)
				events[index] = remaining - elapsed;
			else if (sendEvent(events[index + 1], events[index + 2], events[index + 3], events[index + 4])) {
				eventQueue.removeRange(5, index);
				// The index is not advanced, so the record that follows the removed one is read
				// next.
				continue;
			}
			index += 5;
		}
		for (int t = 0; t < cooldowns.length; t++) {
			if (cooldowns[t] > 0) {
				cooldowns[t] -= elapsed;
				if (cooldowns[t] <= 0)
					sendEvent(-1, 5, t, 0);
			}
		}
	}

	/**
	 * The effect pool is fixed at 128 slots. The track count is read as a short, and then each
	 * track reads its own data.
	 */
	private static void loadEffects( DataInputStream datainputstream )	throws IOException
	{
	  int i = 128;
	  effectSlots = new ActorState[ i ];
	  for ( int j = 0; j < i; j++ )
	    effectSlots[ j ] = new ActorState();

	  effectTypes = new AnimationTrack[ datainputstream.readShort() ];
	  for ( int k = 0; k < effectTypes.length; k++ )
	  {
	    effectTypes[ k ] = new AnimationTrack();
	    effectTypes[ k ].load( datainputstream );
	  }
	}

	private static void updateEffects( int i )
	{
		for ( int j = 0; j < 128; j++ )
		{
			ActorState	effect;
			// A slot is in use while its track is non-null. When advance returns false, the effect
			// is shut down and the slot can be reused.
			if ( null != ( effect = effectSlots[ j ] ).target )
				if ( !effect.target.advance( effect, i ) )
				{
					int k;
					if ( ( k = j ) != -1 )
						effectSlots[ k ].reset();
				}
		}
	}

	/**
	 * Takes the first free slot and returns its index, or -1 when all 128 are in use. Callers keep
	 * this index for getFont.
	 */
	static int createEffect( int effect, int[] coords, Object obj )
	{
		for ( int i = 0; i < 128; i++ )
		{
			ActorState effects;
			if ( null == ( effects = effectSlots[ i ] ).target )
			{
				effects.target = effectTypes[ effect ];
				effects.target.reset( effects, coords, obj );
				return i;
			}
		}
		ConsoleLog.print( "Effects_Create: max number of effects reached" );
		return -1;
	}

	static ActorState getFont( int pos )
	{
		// Returns null for -1 or for a slot whose effect has already ended.
		if ( pos == -1 )
			return null;
		if ( null == effectSlots[ pos ].target )
			return null;
		return effectSlots[ pos ];
	}

	/*
	* bullets stuff
	*/

	private static final int MAX_BULLETS = 32;
	/**
	 * A bullet is [x, y, z, vx, vy, owner type, track or -1 when free, elapsed, trail effect slot
	 * or -1, clip frame or -1].
	 */
	private static final int BULLET_DATA_SIZE = 10;

	private void loadBullets(DataInputStream datainputstream)
	  throws IOException
	{
	  bullets = new int[MAX_BULLETS][];
	  for (int i = 0; i < MAX_BULLETS; i++)
	    bullets[i] = new int[BULLET_DATA_SIZE];

	  bulletTypes = new int[datainputstream.readShort()][BULLET_DATA_SIZE];
	  for (int j = 0; j < bulletTypes.length; j++)
	    for (int k = 0; k < BULLET_DATA_SIZE; k++)
	      bulletTypes[j][k] = datainputstream.readInt();
	}

	protected final boolean isBulletInView()
	{
		for ( int i = 0; i < MAX_BULLETS; i++ )
		{
			int[] bullet;
			// Bullets fired by the player's type are ignored. The viewport test is half-open on
			// the right and bottom edges.
			if ( ( -1 != ( bullet = bullets[ i ] )[6] ) && ( player.uid != bullet[5] ) )
			{
				int x = screenX( bullet );
				int y = screenY( bullet );

				if (( x >= viewX ) && ( x < ( (viewX	+ viewWidth) ) ) && ( y >= viewY ) && ( y < ( (viewY	+ viewHeight) ) ) )
					return true;
			}
		}
		return false;
	}

	public final void fireBullet( int tracks, int[] position, int angle, int owner, int maxDist, int extraEffect )
	{
		int i = 0;
		int[] pBullet = null;
		for ( ; i < MAX_BULLETS; i++ )
			if ( -1 == ( pBullet = bullets[ i ] )[6] )
				break;
		if ( i == MAX_BULLETS )
		{
			ConsoleLog.print( "Bullets_Create: max number of bullets reached" );
			return;
		}

		GameScreen.copyVec3( pBullet, position );
		int totalSpeed = bulletTypes[tracks][1];

		GameScreen.computePoint( angle, totalSpeed );
		pBullet[3] = GameScreen.pointX;
		pBullet[4] = GameScreen.pointY;
		pBullet[5] = owner;
		pBullet[6] = tracks;
		pBullet[8] = -1;
		pBullet[7] = 0;
		// This is a sweep over the full range before the bullet is shown. For example, maxDist 64
		// at speed 200 gives 64 * 1000 / 200 = 320 time units. If something is hit within that
		// range, the slot is freed at once and no trail effect is made. A speed of 0 throws
		// ArithmeticException here.
		if ( containsKey( pBullet, maxDist * 1000 / totalSpeed ) )
		{
			pBullet[6] = -1;
		}
		else
		{
			int effect = bulletTypes[ tracks ][ 4 ];
			if ( effect >= 0 )
				pBullet[ 8 ] = createEffect( effect, pBullet, pBullet );
		}
		// The extra effect is created even when the bullet was freed by the sweep above.
		if ( extraEffect >= 0 )
			createEffect( extraEffect, pBullet, pBullet );
		if ( bulletTypes[tracks][5] < 0 )
		{
			pBullet[9] = -1;
			return;
		}
		short[][] clip = GameScreen.getTiledClip( bulletTypes[tracks][5] );
		pBullet[9] = clip[GameScreen.interpolateAngle( angle, clip.length, false )][0];
	}

	private void updateBullets( int elapsedTime )
	{
		for ( int i = 0; i < MAX_BULLETS; i++ )
		{
			int[] bullet;
			if ( ( -1 != ( bullet = bullets[ i ] )[ 6 ] ) && containsKey( bullet, elapsedTime ) )
			{
				if ( bullet[8] >= 0 )
				{
					ActorState particles;
					if ( ( null != ( particles = getFont( bullet[8] ) ) ) && ( null != particles.source ) )
					{
						GameScreen.copyVec3( particles.savedOffset, particles.currentValues() );
						// Clearing source detaches the trail effect from this bullet record, which
						// is about to be freed.
						particles.source = null;
					}
				}
				bullet[6] = -1;
			}
		}
	}
	
	private boolean containsKey( int[] pBullet, int timeStep)
	{
		int[] buldTrack = bulletTypes[ pBullet[6] ];
		// The step is clamped to the remaining lifetime. For example, lifetime 500, elapsed 450
		// and step 100 give a step of 50.
		if ( buldTrack[6] - pBullet[7] < timeStep )
			timeStep = buldTrack[6] - pBullet[7];

		// Velocity is per 1000 time units. Velocity 200 over a step of 50 moves the bullet 10.
		movePos[0] = pBullet[0] + timeStep * pBullet[3] / 1000;
		movePos[1] = pBullet[1] + timeStep * pBullet[4] / 1000;
		movePos[2] = pBullet[2];

		if ( pBullet[8] >= 0 )
		{
			ActorState pEffect;
			if ( ( null != ( pEffect = getFont( pBullet[8] ) ) ) && ( pEffect.elapsed + timeStep >= pEffect.target.duration ) )
			{
				int wraps = timeStep / pEffect.target.duration;
				pEffect.elapsed -= ( 1	+ wraps ) * pEffect.target.duration;
			}
		}

		int owner = pBullet[5];
		int ignoreMask = buldTrack[8];

		// first actor hit by the bullet, otherwise the level itself
		Object obj = null;
		int size = actors.size();
		for ( int i = 0; i < size; i++ )
		{
			Actor actor = (Actor) actors.elementAt( i );
			if ( actor.uid != owner && ( ( actor.flags | actor.kind.m_info_1 ) & ignoreMask ) == 0
					&& actor.sweepCollide( pBullet, movePos, tempPos, null ) )
			{
				obj = actor;
				break;
			}
		}

		if ( obj == null )
		{
			if ( null != gameState )
				obj = gameState.traceRay( pBullet, movePos, tempPos, null ) ? gameState : null;
		}

		if ( null != obj )
		{
			// The hit point must be copied out before tempPos is reused below as the push
			// vector.
			GameScreen.copyVec3( pBullet, tempPos );
			int mL = buldTrack[3];
			if ( obj instanceof Actor )
			{
				Actor monster = (Actor)obj;
				tempPos[0] = GameScreen.fixedMul( pBullet[3], buldTrack[2] );
				tempPos[1] = GameScreen.fixedMul( pBullet[4], buldTrack[2] );
				tempPos[2] = 0;
				monster.addOffset( tempPos );

				int rB = -monster.scaleByStat( pBullet[6], buldTrack[0] );
				monster.adjustHp( rB, true );
				monster.tickDamage( pBullet[5] );
				ComponentData template = monster.kind;
				// Templates with property bit 0x80 or flag bit 0x800 always use impact effect 33.
				// With blood turned off, that effect is dropped.
				int iR = (template.m_availableComponents & 0x80) == 0 && (template.m_info_1 & 0x800) == 0 ? -1 : 33;
				if ( iR != -1 )
					mL = iR;
				if ( ( !GameScreen.isBloodOn() ) && ( mL == 33 ) )
					mL = -1;
			}
			if ( mL >= 0 )
				createEffect( mL, pBullet, null );
			if ( buldTrack[7] != -1 )
			{
				removeObject( spawnObjectWithArgs( buldTrack[7], false, -1, pBullet ) );
			}
			// Track field 9 at 0 makes the bullet stop on its first hit. Any other value lets it
			// keep flying.
			if ( buldTrack[9] == 0 )
				return true;
		}
		GameScreen.copyVec3( pBullet, movePos );
		pBullet[ 7 ] += timeStep;
		if ( pBullet[ 7 ] >= buldTrack[ 6 ] )
			return true;
		return false;
	}

	
	private int insert_highscore(String name, int score)
    {
        int pos = 0;
        int newScoresAmount = Math.min(5, highScores.length + 1);
        int newScoreList[] = new int[newScoresAmount];
        String newScoreNameList[] = new String[newScoresAmount];
        int readPos = 0;
        for(int i = 0; i < newScoreList.length; i++) {
        	// Scores stay in descending order, and a new score goes after any equal ones. After
        	// the insert, readPos < i copies the rest. For example, [500, 300, 100] plus 300 gives
        	// [500, 300, 300, 100] and returns 2. The list is capped at 5.
        	if(readPos < highScores.length && (score <= highScores[readPos] || readPos < i)) {
				newScoreList[i] = highScores[readPos];
				newScoreNameList[i] = highScoreNames[readPos];
				readPos++;
			} else {
				newScoreList[i] = score;
				newScoreNameList[i] = name;
				pos = i;
			}
		}
        highScores = newScoreList;
        highScoreNames = newScoreNameList;
        return pos;
    }
}
