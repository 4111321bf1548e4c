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

    private int reserved;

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

    private static boolean paused3;
    private static boolean pauseActive;

    private static boolean dirtyPass;

    private static IntList audioPlayer = new IntList();

    public int focusY;
    public int focusX;

    protected static int currentState = 16;
    private int fps = 16;
    private int[] spawnQueueA = null;
    private int[] spawnQueueB = null;
    private boolean paused2 = false;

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

    private short[] paletteShorts;
    private int[] intTable;
    private Vector entryIds;
    private Vector effectList;

    private byte briefingIndex = -1;
    private byte entryIndex;

    private int clearMask;
    private Vector messageList;

    private byte musicTrack;
    private byte pageLast;
    private int scrollOffset = 0;

    private boolean wrapEnabled = true;
    private int focusedId = -1;
    private boolean dialogOpen;
    private IntList blockIndex;
    private IntList fadeTimer;
    private IntList countBuf;

    private IntList codeTable;
    private IntList collisionGrid;
    private boolean inputLocked;
    private byte[] compressedData;
    private int[] center;

    private int flagCount;
    private Vector messages;
    private int listIndex;
    private int lives;

    private IntList rng = new IntList();

    private int[] eventParams = new int[5];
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
    private byte difficulty;
    private byte musicVolume;

    byte categoryIndex;

    private byte currentState2;

    private static int[] keyCodesA = {201, 200, 29, 34, 18, 27, 28, 202, 16};
    private static int[] keyCodesB = {43, 44};
    private static int[] keyCodesC = {30, 31, 35};
    private static int[] keyCodesD = {33, 32, 19};
    private static int[] keyCodesE = {17, 41, 32, 18, 27, 19, 16};
    private static int[] keyCodesF = {20, 37};
    private static int[] keyCodesG = {20, 39};
    private static int[] keyCodesH = {20, 38};
    private static int[] keyCodesI = {21, 23, 25, 40};
    /**
     * keyCodeSets and keyCodeSetLinks are parallel arrays: row n of the links belongs to set n.
     */
    private static int[][] keyCodeSets = {keyCodesI, keyCodesC, keyCodesH, keyCodesF, keyCodesB};
    private static int[][] keyCodeSetLinks = {{0, 14, 10}, {0, -1, 10}, {0, -1, -1}, {0, -1, -1}, {0, -1, 10}};

    private Stack screenStack = new Stack();
    private Stack returnStack = new Stack();
    private int historyCount = 0;
    private int historyIndex = 0;
    private int pendingScreen = -1;
    int frameCounter = 0;
    private static int[] fixedConstants = {988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453};
    private int pointerX;
    private int pointerY;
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
    private Vector weaponList;
    private int weaponIndex;
    private int weaponCount;
    private int selectedWeapon;
    private int switchTimer;
    private int fireTimer;
    private boolean textEntryActive;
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
    private byte selectedSlot = -1;
    private byte extraSetting = 0;
    private byte pendingSlot;
    private static final int[][] introCaptions = {{2000, 0, 1123, 152, 16777215}, {2000, 0, 1119, 152, 16777215},
            {2000, 0, 1126, 152, 16777215}};
    private static final int[][] outroCaptions = {{2000, 0, 1122, 152, 16777215}};
    private int captionIndex;
    private int captionTimer;
    private int captionY;
    private int[][] captions;
    private int captionCount;
    private Vector floatingTexts;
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
                    keyCodesA = RedFaction.removeValue(keyCodesA, 202);
                }

                if (!RedFaction.demoMode) {
                    keyCodesA = RedFaction.removeValue(keyCodesA, 200);
                    keyCodesA = RedFaction.removeValue(keyCodesA, 201);
                } else {
                    keyCodesA = RedFaction.removeValue(keyCodesA, 29);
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
                            this.difficulty = in.readByte();
                            this.musicVolume = in.readByte();
                            this.playerName = in.readUTF();
                            this.highScores = readIntArray(in);
                            this.highScoreNames = readStringArray(in);
                            this.saveSlots = readIntMatrix(in);
                            this.extraSetting = in.readByte();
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
            out1.writeByte(this.difficulty);
            out1.writeByte(this.musicVolume);
            out1.writeUTF(this.playerName);
            writeIntArray(out1, this.highScores);
            writeStringArray(out1, this.highScoreNames);
            writeIntMatrix(out1, this.saveSlots);
            out1.writeByte(this.extraSetting);
            byte[] data = out.toByteArray();

            try {
                // The store is deleted and recreated so the new record is its only one. In a fresh
                // store that record gets id 1, which is the id initGame reads.
                RecordStore.deleteRecordStore("redfaction");
            } catch (Exception ignored) {
            }

            RecordStore recordStore = RecordStore.openRecordStore("redfaction", true);
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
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

    public final ComponentData redChannel(int i) {
        // Ids outside the table return null, and so do ids whose entry was never filled.
        return i >= 0 && i < this.spriteTable.length ? this.spriteTable[i] : null;
    }

    public final Actor greenChannel(int id) {
        // Linear search by uid that returns the first match, or null.
        for (int i = 0; i < this.objects.size(); ++i) {
            Actor ne;
            if ((ne = (Actor) this.objects.elementAt(i)).uid == id) {
                return ne;
            }
        }

        return null;
    }

    private Actor ensurePlayerLoaded(int i) {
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
        if ((la = this.redChannel(i)) == null) {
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
        // collisionGrid.
        if (owner.dialogOpen && newObj.uid != -1) {
            lst = owner.collisionGrid;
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
            if ((la = this.redChannel(i3 = in.readUnsignedByte())) != null) {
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
        // spawnQueueA and spawnQueueB are compared by reference, not by content.
        return this.fps != ChapterGame.currentState || this.spawnQueueA != this.spawnQueueB;
    }

}
