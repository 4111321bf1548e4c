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
        difficulty = 0;
        categoryIndex = 0;
        selectedSlot = -1;
        extraSetting = 0;
    }

    private void advanceChapter() {
        // A forced chapter ends in state 21 instead of advancing the plot.
        if (-1 != selectedSlot) {
            setState(21, null);
            return;
        }
        // Move the plot on to the chapter after the current one
        difficulty = (byte) (categoryIndex + 1);
        startChapter(false);
    }

    private void startChapter(boolean b) {
        categoryIndex = difficulty;
        if (-1 != selectedSlot)
            categoryIndex = selectedSlot;

        ConsoleLog.print("m_currentChapters=" + categoryIndex);
        ConsoleLog.print("m_gamePlotProgress=" + difficulty);
        // extraSetting only grows, recording the furthest chapter reached.
        if (categoryIndex > extraSetting)
            extraSetting = categoryIndex;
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
        // statsBest.
        if (b) {
            System.arraycopy(this.statsBest, 0, this.stats, 0, 7);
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
        // keyCodesI is rewritten separately because the stack holds filtered copies, not the
        // source arrays.
        replaceValue(fromS, toS, keyCodesI);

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
        replaceValue(fromM, toM, keyCodesI);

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
        replaceValue(fromB, toB, keyCodesI);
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
                keep = (difficulty > 0 && difficulty < levelCounts.length);
                break;
            case CLIP_HAS_SAVES:
                keep = (stats[ST_CRATES] > 0);
                break;
            case CLIP_PLOT_STARTED:
                keep = (extraSetting > 0);
                break;
            case CLIP_HAS_NEXT_TLIST:
                keep = difficulty > 0 && difficulty < levelCounts.length && !skipPauseOnResume;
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
        weaponList = null;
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
        for (int i = 0; i < keyCodeSets.length; i++) {
            // Matching is by array identity, so only the very arrays listed in keyCodeSets get a
            // start group and soft keys. keyCodesE and keyCodesG get neither.
            if (source != keyCodeSets[i]) continue;
            historyCount = keyCodeSetLinks[i][0];
            // Soft keys are pushed only when one side is not -1. popConditionSet repeats the same
            // test, so pushes and pops stay balanced.
            if (keyCodeSetLinks[i][1] != -1 || keyCodeSetLinks[i][2] != -1) {
                pushSoftKeys(keyCodeSetLinks[i][1], keyCodeSetLinks[i][2]);
            }
            break;
        }
        int line = -1;
        if (keyCodesG == source)
            line = 51;
        else if (keyCodesF == source)
            line = 52;
        else if (keyCodesH == source)
            line = 49;
        if (line != -1) {
            this.weaponList = wrapText(getSoftKeyText(line), 2, 210);
        }
    }

    private void popConditionSet() {
        // The source is read before popping because the soft-key lookup below needs it.
        int[] source = (int[]) returnStack.peek();
        screenStack.pop();
        returnStack.pop();
        historyIndex = 0;
        for (int i = 0; i < keyCodeSets.length; i++) {
            if (source != keyCodeSets[i]) continue;
            if (keyCodeSetLinks[i][1] != -1 || keyCodeSetLinks[i][2] != -1) {
                popSoftKeys();
            }
            break;
        }
        historyCount = 0;
        this.weaponList = null;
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
                        // The section of Levels.bin is chosen by spawnQueueA[2]. Read errors are
                        // swallowed, so the level still starts without that data.
                        DataInputStream stream = GameScreen.getDataStream("/Levels.bin", spawnQueueA[2]);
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
                    Actor targetUnit = ensurePlayerLoaded(47);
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
                    DataInputStream stream = GameScreen.getDataStream("/Levels.bin", spawnQueueA[2]);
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

                tileColumns = spawnQueueA[3];
                if (null != player) player.pos[2] = 0xce40000;
                onSoundProgress(1000);
                if (tileColumns == 0)
                    scheduleEvent(0, -1, 6, 0, 0);

                for (int i = 0; i < spriteTable.length; i++) {
                    ComponentData gd = spriteTable[i];
                    // Applies column 0 of this chapter's door row to sprites that loaded field
                    // 0x800 and do not have bit 0x80 of flagsB set.
                    if ((gd.m_availableComponents & 0x800) != 0 && (gd.m_info_2 & 0x80) == 0) {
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
        for (int i = 0; i < countBuf.size; i++) {
            int entryIdx = countBuf.data[i];
            int opcode = codeTable.data[entryIdx];
            // Counts opcode-11 entries whose third argument is 37. markerType is a byte, so a count
            // past 127 wraps negative.
            if (opcode == 11 && codeTable.data[entryIdx + 1 + 2] == 37) {
                markerType++;
            }
        }
    }

    protected final void positiveMod(int mx, int my) {
        pointerX = mx;
        pointerY = my;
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
            weaponIndex = 0;
            // Page height is 184 pixels divided by the font height.
            weaponCount = 184 / GameScreen.getFontHeight(0);
            if (loadingText != null)
                weaponList = wrapText(loadingText, 0, 210);
            else {
                weaponList = null;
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
            this.weaponList = null;
            super.drawLock = loadDone ? 0 : 1;
            setSoftKeys(-1, -1);
        }
    }

    // ── Menu / UI ─────────────────────────────────────────────────────────
    private void toggleMenu() {
        int[] newMenu = keyCodesE;
        // Opens or closes only when bit 0x10 of currentState is clear, nothing is loading and the
        // top layer is not an overlay. The initial currentState of 16 has that bit set.
        boolean canOpen = (0 == (currentState & 0x10)) && loadTarget <= 0 && topIsNotOverlay();
        if (canOpen) {
            this.weaponList = null;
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
        if (selectedWeapon == 15) {
            pushSoftKeys(15, 10);
        } else if (selectedWeapon == 203) {
            pushSoftKeys(203, 10);
        } else if (-1 != selectedWeapon) {
            pushSoftKeys(8, 9);
        } else {
            // The paging soft key appears only when the text is longer than one page and free
            // scrolling is off.
            int sk1 = (weaponList.size() > weaponCount && !textEntryActive) ? 6 : -1;
            pushSoftKeys(sk1, 10);
        }
    }

    // ── Text display ──────────────────────────────────────────────────────
    private void showText(String str) {
        if (null == str) {
            this.weaponList = null;
            return;
        }
        // Text is wrapped to 210 by 184, with style 0 when no item is highlighted and 2 otherwise.
        // It always returns to paging mode.
        setWrappedText(str, 210, 184, -1 == this.selectedWeapon ? 0 : 2);
        this.textEntryActive = false;
    }

    private void dismissText() {
        this.weaponList = null;
        popSoftKeys();
    }

    private static boolean isMenuKeyPressed() {
        if (wasKeyPressed(-7) || wasKeyPressed(-8))
            return true;
        return false;
    }

    private void updateScroll(int deltaTime) {
        if (textEntryActive) {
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
            weaponIndex = Math.max(0, weaponCount * (weaponIndex / weaponCount - 1));
            if (weaponIndex + weaponCount < weaponList.size())
                setSoftKey(0, 6);
        } else if (GameScreen.isGameActionPressed(6) || GameScreen.isGameActionPressed(8)
                || GameScreen.wasKeyPressed(-6)) {
            // Page down
            int oi = weaponIndex + weaponCount < weaponList.size() ? weaponIndex + weaponCount : weaponIndex;
            if (oi + weaponCount >= weaponList.size())
                setSoftKey(0, -1);
            if (oi != weaponIndex) weaponIndex = oi;
        }
    }
}
