import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Default in-world gameplay screen: loading, HUD, dialogue, pause/menu, and result display.
 */
public final class ChapterGame extends GameScreen {

    // ── Defines ───────────────────────────────────────────────────────────

    // Menu entry codes that are only shown when a condition holds.
    private static final int CLIP_BLOOD_ON      = 25;
    private static final int CLIP_BLOOD_OFF     = 26;
    private static final int CLIP_HAS_RANK      = 30;   // plot progress inside the chapter list
    private static final int CLIP_HAS_SAVES     = 33;   // stats[ST_CRATES] > 0
    private static final int CLIP_PLOT_STARTED  = 35;   // a chapter has been reached
    private static final int CLIP_HAS_NEXT_TLIST= 40;   // plot progress and menu not open

    public static ChapterGame current;

    private static int[] myVec = new int[3];
    private static int[] targetPos = new int[3];
    private static int[] pos_fp = new int[3];
    private static int[] tempRectA = new int[4];
    private static int[] tempRectB = new int[4];

    private int pendingSlot;
    // ── Map & world state ─────────────────────────────────────────────────
    protected TileMap tileMap;

    private int activeIndex;

    private int viewX;
    private int viewHeight;

    private int menuCursor;
    private int animPhase;
    private int menuCount;
    private static boolean paused3;
    private static boolean dirtyPass;

    private static IntList sharedList = new IntList();

    /**
     * Bit 0x10 of this value blocks the in-game menu.
     */
    protected static int currentState = 16;

    private int fps = 16;

    private int[] sR1 = null;
    private int[] sR2 = null;

    // ── Game state ────────────────────────────────────────────────────────
    private boolean paused2 = false;

    private ComponentData[] spriteTable;
    private int actorCount;

    public Unit player;

    private IntList countBuf;
    private IntList codeTable;

    private int[] center;

    static AnimationTrack[] effectTypes;

    // ── Player progress persistence ──────────────────────────────────────
    private int[][] saveSlots;
    /** [chapterIndex][0: id + 41, 1: chapter index, 2..4: values read from the stream] */
    private static int[][] levelCounts;
    private static int[][] levelSizes;
    protected static int[][] chapterLinks;
    private static String[] chapterTitles;
    private static String[] chapterNames;
    private int[][] statTable;

    // ── Chapter/menu state ────────────────────────────────────────────────
    private byte difficulty;
    byte categoryIndex;
    private byte currentState2;

    // ── Condition sets ────────────────────────────────────────────────────
    private static int[] keyCodesE = {17, 41, 32, 18, 27, 19, 16};
    private static int[] enterPath = {20, 37};
    private static int[] exitPath = {20, 39};
    private static int[] backPath = {20, 38};
    private static int[] dialogOptions = {21, 23, 25, 40};
    /**
     * Parallel to conditionSetMeta by index. Entries are matched by identity, not content.
     */
    private static int[][] conditionSets = {dialogOptions, settingsItems, backPath, enterPath, mainItems};
    /** Per condition set: start group, left soft key, right soft key (-1 = none). */
    private static int[][] conditionSetMeta = {{0, 14, 10}, {0, -1, 10}, {0, -1, -1}, {0, -1, -1}, {0, -1, 10}};
    private Stack stateStack = new Stack();
    private Stack conditionSourceStack = new Stack();
    private int activeGroup = 0;
    private int frameCount2 = 0;
    int hudMode = 0;

    private int flashTimer;
    private int offsetY;
    private int idleTicks;
    private int[] coordBuffer = new int[3];
    private short savedPosition;
    private short savedCounter;
    private int extraFlags;
    private byte byteA;         // total collectable count for level

    // ── Loading state ─────────────────────────────────────────────────────
    private int animStart = 0;
    private int animLength = 0;
    private int animDuration = 0;

    // ── Flags ─────────────────────────────────────────────────────────────
    private boolean flagA = false;   // loading a level
    private boolean flagB = false;   // loading a stage

    // ── Stats ─────────────────────────────────────────────────────────────
    private static final int ST_TIME = 0;
    private static final int ST_TRANSFORM = 1;
    private static final int ST_HEALTH = 2;
    private static final int ST_TAKEDMG = 3;
    private static final int ST_FREEZE = 4;
    private static final int ST_FREEZEDMG = 5;
    private static final int ST_CRATES = 6;
    public int[] stats = new int[7];
    private int[] savedCounters = new int[7];

    // ── Language / text overlay ───────────────────────────────────────────
    private int busy;           // loading nesting depth; visible when > 0
    private int intC;           // last painted progress value
    private boolean boolA;
    private boolean boolB;      // in-game menu open
    private int[] intArrayA;
    private Vector textLines;
    private int firstLine, visibleLines;
    private int highlight;
    private boolean boolD;      // free scrolling instead of paging
    private int intI, intJ, intK;     // scroll speed, position and length
    /**
     * -1 means no forced chapter. Any other value overrides the plot chapter in startChapter.
     */
    private byte byteB = -1;      // -1 = no forced chapter
    private byte byteC = 0;       // max chapter reached

    // ── Stage state ───────────────────────────────────────────────────────
    private int stageHits;
    private int stageMisses;
    private int stageCombo;
    private int stageBonus;
    private int stageLaps;
    private int stageDistance;
    private int stageTicks;
    private int currentSpeed;
    private short[][] chapterDoorTable;
    private int currentChapter;
    private int intAA;
    private int intAB;
    private int bonusRound;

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
        difficulty = 0;
        categoryIndex = 0;
        byteB = -1;
        byteC = 0;
    }

    private void advanceChapter() {
        // A forced chapter ends in state 21 instead of advancing the plot.
        if (-1 != byteB) {
            setState(21, null);
            return;
        }
        // Move the plot on to the chapter after the current one
        difficulty = (byte) (categoryIndex + 1);
        startChapter(false);
    }

    private void startChapter(boolean b) {
        categoryIndex = difficulty;
        if (-1 != byteB)
            categoryIndex = byteB;

        ConsoleLog.print("m_currentChapters=" + categoryIndex);
        ConsoleLog.print("m_gamePlotProgress=" + difficulty);
        // byteC only grows, recording the furthest chapter reached.
        if (categoryIndex > byteC)
            byteC = categoryIndex;
        // Past the last chapter, state 24 is entered and no chapter is started.
        if (categoryIndex >= levelCounts.length) {
            // All chapters done
            setState(24, null);
            return;
        }
        int[] clip1, clip2;
        // Element 0 becomes the state id and the rest become its arguments. For example, a row of
        // {44, 2, a, b, c} gives setState(44, {2, a, b, c}).
        clip2 = new int[(clip1 = levelCounts[categoryIndex]).length - 1];
        System.arraycopy(clip1, 1, clip2, 0, clip2.length);
        setState(clip1[0], clip2);
        // true restores the stats saved at the checkpoint. false zeroes both stats and
        // savedCounters.
        if (b) {
            System.arraycopy(this.savedCounters, 0, this.stats, 0, 7);
            return;
        }
        clearStats();
    }

    public final int pressSoftKey(int slot) {
        // currentState2 selects the statTable row, and slot must be in 0 to 8.
        return statTable[currentState2][slot];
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
        // dialogOptions is rewritten separately because the stack holds filtered copies, not the
        // source arrays.
        replaceValue(fromS, toS, dialogOptions);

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
        replaceValue(fromM, toM, dialogOptions);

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
        replaceValue(fromB, toB, dialogOptions);
    }

    private boolean isInCurrentSet(int value) {
        int[] current = (int[]) stateStack.peek();
        for (int i = 0; i < current.length; i++) {
            if (current[i] == value) return true;
        }
        return false;
    }

    private void replaceInAllSets(int from, int to) {
        for (int i = 0; i < stateStack.size(); i++) {
            replaceValue(from, to, (int[]) stateStack.elementAt(i));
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
                keep = (difficulty > 0 && difficulty < levelCounts.length);
                break;
            case CLIP_HAS_SAVES:
                keep = (stats[ST_CRATES] > 0);
                break;
            case CLIP_PLOT_STARTED:
                keep = (byteC > 0);
                break;
            case CLIP_HAS_NEXT_TLIST:
                keep = difficulty > 0 && difficulty < levelCounts.length && !boolB;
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
        stateStack.removeAllElements();
        conditionSourceStack.removeAllElements();
        activeGroup = 0;
        frameCount2 = 0;
        pushConditionSet(source);
        textLines = null;
    }

    private void pushConditionSet(int[] source) {
        // Two passes over the same source: the first only counts, the second fills an array of
        // exactly that size.
        int[] filtered = new int[filterConditions(source, null)];
        filterConditions(source, filtered);
        stateStack.push(filtered);
        conditionSourceStack.push(source);
        frameCount2 = 0;
        activeGroup = 0;
        for (int i = 0; i < conditionSets.length; i++) {
            // Matching is by array identity, so only the very arrays listed in conditionSets get a
            // start group and soft keys. keyCodesE and exitPath get neither.
            if (source != conditionSets[i]) continue;
            activeGroup = conditionSetMeta[i][0];
            // Soft keys are pushed only when one side is not -1. popConditionSet repeats the same
            // test, so pushes and pops stay balanced.
            if (conditionSetMeta[i][1] != -1 || conditionSetMeta[i][2] != -1) {
                pushSoftKeys(conditionSetMeta[i][1], conditionSetMeta[i][2]);
            }
            break;
        }
        int line = -1;
        if (exitPath == source)
            line = 51;
        else if (enterPath == source)
            line = 52;
        else if (backPath == source)
            line = 49;
        if (line != -1) {
            this.textLines = wrapText(getSoftKeyText(line), 2, 210);
        }
    }

    private void popConditionSet() {
        // The source is read before popping because the soft-key lookup below needs it.
        int[] source = (int[]) conditionSourceStack.peek();
        stateStack.pop();
        conditionSourceStack.pop();
        frameCount2 = 0;
        for (int i = 0; i < conditionSets.length; i++) {
            if (source != conditionSets[i]) continue;
            if (conditionSetMeta[i][1] != -1 || conditionSetMeta[i][2] != -1) {
                popSoftKeys();
            }
            break;
        }
        activeGroup = 0;
        this.textLines = null;
    }

    public static void syncPlayerHealth() {
        Unit first = Unit.selected;
        // Sets idleTimer to column 8 of the stat row for the unit's current frame.
        first.idleTimer = Unit.selected.stats.statRows[first.getFrame()][8];
    }

    private void drawHud(Canvas2 screenCanvas) {
        if (hasSelection())
            return;

        // Direction marker pointing at the target
        if (center[2] == 0 && idleTicks < 500) {
            subVec2(myVec, center, player.pos);
            int i_angle = wrapAngle(lengthVec2(myVec));
            short[] frames = tileSequences(95)[0];
            drawTiles(screenCanvas, frames[angleIndex(i_angle, frames.length, false)], 120, 160);
        }
        switch (hudMode) {
        case 1:
            {
                drawTiles(screenCanvas, 356, 0, 0);
                drawTiles(screenCanvas, 357, 240, 0);
                if (null != player) {
                    // The fill width is 28 * health / level, and the empty remainder is painted
                    // over. For example, health 50 of level 100 gives 14, so x 44 to 57 is
                    // covered. The level must be nonzero.
                    int fp = 28 * player.health / player.stats.getLevel();
                    screenCanvas.setColor(1325063);
                    // The missing part of the bar is covered.
                    screenCanvas.fillRect(fp + 30, 5, 28 - fp, 7);

                    fp = 24 * Unit.knockback / Unit.randomDelay();
                    screenCanvas.setColor(1325063);
                    screenCanvas.fillRect(fp + 34, 15, 24 - fp, 7);
                    drawTiles(screenCanvas, 396 + player.getFrame(), 240, 0);
                    if (player.stats.statRows[player.getFrame()][13] > 0) {
                        drawText(screenCanvas, Integer.toString(player.getEnergy()), 0, 207, 8, 3, 16510218);
                        drawText(screenCanvas, Integer.toString(player.getCooldown()), 0, 224, 8, 3, 16510218);
                    }
                }
                if (extraFlags > 0) {
                    drawTiles(screenCanvas, 346, 221, 32);
                    String str = formatTime(extraFlags, false, true, true, false);
                    // The first character of the formatted time is dropped.
                    drawText(screenCanvas, str.substring(1), 3, 221, 32, 3, 16448512);
                }
            }
            break;
        case 2:
            {
                drawTiles(screenCanvas, 384, 0, 0);
                drawTiles(screenCanvas, 385, 240, 0);
                if (Unit.selected != null) {
                    int i_frame = Unit.selected.getFrame();
                    // The maximum is column 8 of the frame's stat row, the same value
                    // syncPlayerHealth copies into idleTimer, so a synced bar is full.
                    int i_width = 62 * Unit.selected.idleTimer / Unit.selected.stats.statRows[i_frame][8];
                    screenCanvas.setColor(1325063);
                    // This bar fills from right to left
                    screenCanvas.fillRect(232 - i_width, 5, i_width, 8);

                    // Above 500, the health bar is drawn as fully empty.
                    i_width = Unit.scrollPhase > 500 ? 0 : 28 * Unit.selected.health / Unit.selected.stats.getLevel();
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
                    int fp = 28 * player.health / player.stats.getLevel();
                    screenCanvas.setColor(1325063);
                    screenCanvas.fillRect(fp + 30, 5, 28 - fp, 7);
                }
                // Speedometer
                drawTiles(screenCanvas, 629, 185, 302);
                // Nine segments, full at speed 80 and capped above it. For example, speed 40 gives
                // 4 segments, tiles 635 to 638.
                int t2 = Math.min(9, 9 * currentSpeed / 80);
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
        if ((flagA || flagB) && GameScreen.paused) return true;
        // Each call loads at most one image, so the load is spread over frames. The caller must
        // keep calling until this returns false.
        if (flagA) {
            try {
                int index = this.animStart;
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
                    GameScreen.instance.onSoundProgress(GameScreen.lerpFixed(animLength, animDuration, 0,
                            GameScreen.imageRefCounts.length - 1, index));
                    this.animStart++;
                } else {
                    initBuffers();
                    try {
                        // The section of Levels.bin is chosen by sR1[2]. Read errors are
                        // swallowed, so the level still starts without that data.
                        DataInputStream stream = GameScreen.getDataStream("/Levels.bin", sR1[2]);
                        readByteBlock(stream);
                        readStateOps(stream);
                        stream.close();
                    } catch (Exception e) {}
                    runTriggers((byte) 1);
                    onSoundProgress(950);
                    sendEvent(-1, 34, stats[ST_CRATES], 0);
                    // A positive crate count restores the saved position, health and knockback
                    // instead of the level's start values.
                    if (stats[ST_CRATES] > 0) {
                        restoreMarkers();
                        copyVec3(player.pos, coordBuffer);
                        player.health = savedPosition;
                        Unit.knockback = savedCounter;
                    }
                    updatePosition(true);
                    centerOnPosition(false);
                    onSoundProgress(1000);
                    idleTicks = 0;
                    extraFlags = 0;
                    Unit.resetStaticTargets();
                    Unit targetUnit = ensurePlayerLoaded(47);
                    if (targetUnit != null) targetUnit.clearPath();
                    countMarkedEntries();
                    // Cleared before endLoading so the return value below reports completion on
                    // this same call.
                    flagA = false;
                    endLoading(true);
                }
            } catch (Exception e) {
                ConsoleLog.showError(e);
            }
        } else if (flagB) {
            loadStage(this.animStart);
        }
        return flagA || flagB;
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
                GameScreen.instance.onSoundProgress(GameScreen.lerpFixed(animLength, animDuration, 0,
                        GameScreen.imageRefCounts.length - 1, index));
                this.animStart++;
            } else {
                // All images loaded — finish transition
                initBuffers();
                try {
                    DataInputStream stream = GameScreen.getDataStream("/Levels.bin", sR1[2]);
                    readByteBlock(stream);
                    readStateOps(stream);
                    stream.close();
                } catch (Exception e) {
                }
                runTriggers((byte) 1);
                onSoundProgress(950);
                updatePosition(true);
                centerOnPosition(false);
                sendEvent(-1, 25, 0, GameScreen.screenHeight / 2);

                stageHits = 0;
                stageMisses = 0;
                stageCombo = 0;
                stageBonus = 0;
                stageLaps = 0;
                stageDistance = 0;
                stageTicks = 0;
                currentSpeed = 0;
                intAA = 1;
                intAB = 5000;
                bonusRound = 0;

                currentChapter = sR1[3];
                if (null != player) player.pos[2] = 0xce40000;
                onSoundProgress(1000);
                if (currentChapter == 0)
                    scheduleEvent(0, -1, 6, 0, 0);

                for (int i = 0; i < spriteTable.length; i++) {
                    ComponentData gd = spriteTable[i];
                    // Applies column 0 of this chapter's door row to sprites that loaded field
                    // 0x800 and do not have bit 0x80 of flagsB set.
                    if ((gd.loadedFields & 0x800) != 0 && (gd.flagsB & 0x80) == 0) {
                        gd.tierB = (byte) chapterDoorTable[currentChapter][0];
                    }
                }
                flagB = false;
                endLoading(true);
            }
        } catch (Exception e) {
            ConsoleLog.showError(e);
        }
    }

    private void countMarkedEntries() {
        byteA = 0;
        for (int i = 0; i < countBuf.size; i++) {
            int entryIdx = countBuf.data[i];
            int opcode = codeTable.data[entryIdx];
            // Counts opcode-11 entries whose third argument is 37. byteA is a byte, so a count
            // past 127 wraps negative.
            if (opcode == 11 && codeTable.data[entryIdx + 1 + 2] == 37) {
                byteA++;
            }
        }
    }

    protected final void positiveMod(int mx, int my) {
        flashTimer = mx;
        offsetY = my;
    }

    private void clearStats() {
        for (int i = 0; i < 7; i++) {
            stats[i] = 0;
            savedCounters[i] = 0;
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
            int mod = player.stats.getLevel() - player.health;
            score += 0;
        }
        return score;
    }

    protected static void drawIcon(Canvas2 canvas, int xv, int yv) {
        drawTiles(canvas, 373, xv, yv);
    }

    private void beginLoading(String loadingText, boolean b) {
        boolA = b;
        // Loads can nest. Only the outermost call resets the text and the progress. Nested calls
        // keep the progress already shown, because onSoundProgress ignores lower values.
        if (busy++ == 0) {
            if (!boolA) stopAllPlayers();
            firstLine = 0;
            // Page height is 184 pixels divided by the font height.
            visibleLines = 184 / GameScreen.fontHeight(0);
            if (loadingText != null)
                textLines = wrapText(loadingText, 0, 210);
            else {
                textLines = null;
            }
            intC = 0;
        }
        super.drawLock = boolA ? 0 : 1;
        onSoundProgress(0);
    }

    /**
     * busy is lowered only on the false path, through finishLoading.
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
        if (busy <= 0 || percent < intC) return;
        intC = percent;
        ConsoleLog.logMemory();
        ConsoleLog.print("Loading_UpdateProgress: " + intC);
        render();
    }

    private void finishLoading() {
        // Only the last nested load clears the text and the soft keys.
        if (--busy == 0) {
            this.textLines = null;
            super.drawLock = boolA ? 0 : 1;
            setSoftKeys(-1, -1);
        }
    }

    // ── Menu / UI ─────────────────────────────────────────────────────────
    private void toggleMenu() {
        int[] newMenu = keyCodesE;
        // Opens or closes only when bit 0x10 of currentState is clear, nothing is loading and the
        // top layer is not an overlay. The initial currentState of 16 has that bit set.
        boolean canOpen = (0 == (currentState & 0x10)) && busy <= 0 && topIsNotOverlay();
        if (canOpen) {
            this.textLines = null;
            this.intArrayA = newMenu;
            // Opening pushes blank soft keys before the set, and closing pops in the reverse
            // order, so the two stacks stay paired.
            this.boolB = !this.boolB;
            if (this.boolB) {
                stopAllPlayers();
                pushSoftKeys(-1, -1);
                setConditionSet(this.intArrayA);
            } else {
                popConditionSet();
                popSoftKeys();
            }
        }
    }

    private void drawMessage(Canvas2 canvas, int softKeyId) {
        drawTiles(canvas, 365, 120, 160);
        if (softKeyId != -1) {
            drawText(canvas, wrapText(getSoftKeyText(softKeyId), 2, 230), 2, 5, 250, 6, 0);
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
                    .append(Integer.toString(byteA)).toString();
        case 86:
            return Integer.toString(player.stats.getLevel() - player.health);
        case 87:
            return Integer.toString(computeScore());
        case 88:
            return Integer.toString(sumColumn(0));
        default:
            return "";
        }
    }

    private void chooseMenuState() {
        if (highlight == 15) {
            pushSoftKeys(15, 10);
        } else if (highlight == 203) {
            pushSoftKeys(203, 10);
        } else if (-1 != highlight) {
            pushSoftKeys(8, 9);
        } else {
            // The paging soft key appears only when the text is longer than one page and free
            // scrolling is off.
            int sk1 = (textLines.size() > visibleLines && !boolD) ? 6 : -1;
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
        setWrappedText(str, 210, 184, -1 == this.highlight ? 0 : 2);
        this.boolD = false;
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
        if (boolD) {
            if (GameScreen.isGameActionPressed(1)) {
                // In free scrolling, each pressed frame changes the speed by 655360, clamped to 0
                // to 2621440 (four steps). intI * deltaTime stays within int only while deltaTime
                // is under 820.
                intI -= 655360;
            } else if (GameScreen.isGameActionPressed(6)) {
                intI += 655360;
            }
            intI = Math.max(0, Math.min(intI, 2621440));
            intJ += intI * deltaTime / 1000;
            // The position wraps modulo intK, which must be nonzero. For example, speed 655360
            // over 50 ms moves it 32768.
            intJ %= intK;
        } else if (GameScreen.isGameActionPressed(1)) {
            // Page up
            firstLine = Math.max(0, visibleLines * (firstLine / visibleLines - 1));
            if (firstLine + visibleLines < textLines.size())
                setSoftKey(0, 6);
        } else if (GameScreen.isGameActionPressed(6) || GameScreen.isGameActionPressed(8)
                || GameScreen.wasKeyPressed(-6)) {
            // Page down
            int oi = firstLine + visibleLines < textLines.size() ? firstLine + visibleLines : firstLine;
            if (oi + visibleLines >= textLines.size())
                setSoftKey(0, -1);
            if (oi != firstLine) firstLine = oi;
        }
    }
}
