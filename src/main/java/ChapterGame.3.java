import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class ChapterGame extends GameScreen {

    public static ChapterGame current;
    private static int[] keyTableB;
    private int stateFlags;
    private int focusObjId;
    private int[][] viewportMatrix = new int[15][3];
    private int menuSelection;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private int chapterState;

    private static boolean paused3;

    protected static int currentState;

    private short[] blockOffsets;

    private DataInputStream blockStream;

    private static final int[][] DIALOG_FLAGS = {{8, 0, 0}, {8, 0, 0}, {8, 0, 0}, {40, 0, 0}, {8, 1, 1}, {17, 1, 1}, {1, 0, 0}};

    private Stack actionStack = new Stack<>();

    private byte[] briefingIds;

    private byte[] briefingOffsets;

    private short[] paletteShorts;

    private int[] intTable;

    private Vector entryIds;

    private Vector effectList;

    private byte curBriefingIndex = -1;

    private byte currentEntryIndex;

    private int entryMask;

    private Vector messageList;

    private byte musicTrack;

    private byte pageLast;

    private int focusedId = -1;

    private boolean dialogOpen;

    private IntList indexList;

    private IntList stateList;

    private IntList countBuf;

    private IntList keyTable;

    private IntList datFlagObjectIds;

    private boolean inputLocked;

    private byte[] datFlagState;

    private int[] sortedIds;

    private int flagCount;

    byte subState;

    private Stack menuStack = new Stack<>();

    private int menuCursor = 0;

    private int[] activeCodes;

    private Vector textLines;

    private int firstLine;

    private int visibleLines;

    private Vector listData;

    private static final short[][] progressPosList = {{144, 118, 20, 145, 157, 67, 142, 165, 1110, 1105}, {60, 109, 30, 61, 198, 33, 43, 213, 1107, 1103}, {208, 126, 40, 209, 217, 33, 203, 230, 1108, 1104}, {122, 182, 40, 121, 294, 44, 112, 285, 1109, 1102}};

    private int spriteVariant;

    private int selectedSlot;

    private int selectProgress;

    private int markCount;

    private Unit[] slotUnits;

    private int offsetX;

    private int offsetY;

    private int effectTimer;

    private int effectX;

    private int effectY;

    private int hintTimer;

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
        for (index = size - 1; index > 0 && (!matchesLayer(flags = ((Integer) ((Object[]) actionStack.elementAt(index))[1]).intValue(), layer) || 0 == (flags & 1)); index--) {
        }
        for (; index < size; index++) {
            Object[] state = (Object[]) actionStack.elementAt(index);
            if (matchesLayer(((Integer) state[1]).intValue(), layer)) {
                int type = (Integer) state[0];
                switch (type) {
                    case 0:
                        if (curBriefingIndex != -1) {
                            int entryId = (Integer) entryIds.elementAt(currentEntryIndex);
                            drawBriefingBox(g, intTable[entryId]);
                            int lineHeight = GameScreen.fontHeight(0);
                            // musicTrack and pageLast hold the first and one-past-last visible
                            // line of messageList.
                            for (int line = musicTrack; line < pageLast; line++) {
                                GameScreen.drawText(g, (String) messageList.elementAt(line), 0, 4, 263 + lineHeight * (line - musicTrack), 20, 14380042);
                            }
                            int linesPerPage = 49 / lineHeight;
                            // Rounded up to whole pages so the bar moves in page steps: with
                            // 12-pixel lines, 49 / 12 = 4 lines per page, and 10 lines give (9 / 4
                            // + 1) * 4 = 12.
                            int totalLines = ((messageList.size() - 1) / linesPerPage + 1) * linesPerPage;
                            // The bar is drawn only when the text needs more than one page.
                            if (linesPerPage < messageList.size()) {
                                g.setColor(0);
                                g.fillRect(232, 267, 5, 40);
                                // With lines 4 to 8 shown out of 12, the bar covers pixels 13 to
                                // 26 of its 40-pixel track.
                                int barTop = musicTrack * 40 / totalLines;
                                g.setColor(14380042);
                                g.fillRect(232, barTop + 267, 5, (musicTrack + linesPerPage) * 40 / totalLines - barTop);
                            }
                        }
                        break;
                    case 1:
                        drawLoadingScreen(g);
                        g.setColor(11632385);
                        g.fillRect(0, 289, 240, 1);
                        for (int row = 0; row < activeCodes.length; row++) {
                            int rowY = row * 15;
                            GameScreen.drawText(g, getSoftKeyText(activeCodes[row]), 1, 9, rowY + 176, 6, 15701760);
                            GameScreen.drawText(g, getStatText(activeCodes[row]), 1, 233, rowY + 176, 10, 11632385);
                        }
                        GameScreen.drawText(g, getSoftKeyText(88), 1, 9, 300, 6, 11632385);
                        GameScreen.drawText(g, getStatText(88), 1, 233, 300, 10, 11632385);
                        break;
                    case 2:
                        GameScreen.drawTextOutlined(g, getSoftKeyText(75), 2, 7, 67, 6, 1259271, 16776960);
                        g.setColor(16776960);
                        g.fillRect(0, 74, 240, 57);
                        g.setColor(1259271);
                        g.fillRect(0, 75, 240, 55);
                        g.setColor(16776960);
                        g.fillRect(0, 308, 240, 12);
                        g.setColor(1259271);
                        g.fillRect(0, 309, 240, 11);
                        int[] items = (int[]) menuStack.peek();
                        for (int item = 0; item < items.length; item++) {
                            GameScreen.drawText(g, getSoftKeyText(items[item]), 2, 8, 89 + item * 13, 6, (item == menuCursor) ? 16776960 : 11312384);
                        }
                        break;
                    case 3:
                        GameScreen.drawTiles(g, 372, 120, 241);
                        GameScreen.drawText(g, getSoftKeyText(41), 2, 5, 152, 6, 0);
                        int lineHeight = GameScreen.fontHeight(1);
                        int end = Math.min(textLines.size(), firstLine + visibleLines);
                        for (int line = firstLine; line < end; line++) {
                            GameScreen.drawText(g, (String) textLines.elementAt(line), 1, 10, 170 + (line - firstLine) * lineHeight, 20, 16750094);
                        }
                        if (firstLine > 0) {
                            GameScreen.drawTiles(g, 94, 120, 298);
                        }
                        if (firstLine + visibleLines < textLines.size()) {
                            GameScreen.drawTiles(g, 91, 120, 304);
                        }
                        break;
                    case 4:
                        drawLoadingScreen(g);
                        GameScreen.drawTextLines(g, listData, 2, 119, 237, 3, 16291075);
                        break;
                    case 5:
                        // The translation is undone below so states drawn later are not shifted.
                        g.translate(offsetX, offsetY);
                        GameScreen.drawTiles(g, 1106 + spriteVariant, 120, 160);
                        for (int slot = 0; slot < 4; slot++) {
                            if (slotUnits[slot] != null) {
                                slotUnits[slot].render(g, (byte) 1);
                            }
                            GameScreen.drawTiles(g, progressPosList[slot][8] + spriteVariant, progressPosList[slot][6], progressPosList[slot][7]);
                        }
                        if (effectTimer < 200) {
                            short[] frames = GameScreen.getTiledClip(91)[0];
                            // effectTimer 0..199 spans all frames: with 8 frames, 100 selects
                            // frame 4.
                            GameScreen.drawTiles(g, frames[frames.length * effectTimer / 200], effectX, effectY);
                        }
                        g.translate(-offsetX, -offsetY);
                        int activeSlot;
                        // activeSlot ends at the first slot whose unit is in state 1, or at 4 when
                        // there is none.
                        for (activeSlot = 0; activeSlot < 4 && (slotUnits[activeSlot] == null || slotUnits[activeSlot].getState() != 1); activeSlot++) {
                        }
                        int cursorX = getStatA();
                        int cursorY = getScaledStat();
                        int cursorSprite = 1117;
                        // The next sprite is used once the active slot is the selected one and
                        // selectProgress has reached 100.
                        if (selectProgress >= 100 && selectedSlot == activeSlot) {
                            cursorSprite++;
                        }
                        GameScreen.drawTiles(g, cursorSprite, cursorX, cursorY);
                        if (activeSlot < 4 && selectedSlot != activeSlot && hintTimer < 250) {
                            GameScreen.drawTiles(g, progressPosList[activeSlot][9], cursorX, cursorY);
                        }
                        for (int mark = 0; mark < 4; mark++) {
                            // The first markCount marks use the second sprite, placed right to
                            // left from x 223 in 12-pixel steps.
                            GameScreen.drawTiles(g, 1115 + (mark >= markCount ? 0 : 1), 223 - mark * 12, 302);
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
     * type must be 0..6 to index DIALOG_FLAGS.
     */
    private void applyState(Object[] state) {
        if (null == state) {
            return;
        }
        int type = (Integer) state[0];
        ((Integer) state[1]).intValue();
        // A nonzero third column replaces inputMode; zero leaves it unchanged.
        if (0 != DIALOG_FLAGS[type][2]) {
            inputMode = DIALOG_FLAGS[type][2];
        }
        switch (type) {
            case 0:
                if (curBriefingIndex != -1) {
                    popSoftKeys();
                    // The briefing id is read through curBriefingIndex, so the event is scheduled
                    // before the index is reset.
                    scheduleEvent(0, -1, 4, briefingIds[curBriefingIndex], 0);
                    curBriefingIndex = -1;
                    messageList = null;
                    stateFlags &= ~entryMask;
                }
                return;
            case 1:
                popSoftKeys();
                return;
            case 2:
                closeMenu();
                popSoftKeys();
                return;
            case 3:
                textLines = null;
                popSoftKeys();
                return;
            case 4:
                listData = null;
                popSoftKeys();
                return;
            case 6:
                GameScreen.pauseActive = false;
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
        paletteShorts = new short[tableSize];
        intTable = new int[tableSize];
        for (byte i = 0; i < tableSize; i++) {
            int id = stream.readInt();
            paletteShorts[id] = stream.readShort();
            intTable[id] = stream.readInt();
        }
        byte briefingCount = (byte) stream.readShort();
        briefingIds = new byte[briefingCount];
        briefingOffsets = new byte[briefingCount + 1];
        entryIds = new Vector();
        effectList = new Vector();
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
                entryIds.addElement(new Integer(stream.readInt()));
                effectList.addElement(getSoftKeyText(stream.readInt()));
            }
        }
    }

    /**
     * args[0] is the briefing id; a nonzero args[1] suppresses the sound. Fails when a briefing is
     * already open, the id is unknown, or it has no entry to show; the last case pops the soft
     * keys pushed here so pushes and pops stay paired.
     */
    private boolean enterBriefing(Object[] args) {
        if (curBriefingIndex != -1) {
            return false;
        }
        entryMask = 0;
        byte briefingId = (byte) ((Integer) args[0]).intValue();
        boolean silent = 0 != ((Integer) args[1]).intValue();
        curBriefingIndex = -1;
        for (int i = 0; i < briefingIds.length; i++) {
            if (briefingIds[i] == briefingId) {
                curBriefingIndex = (byte) i;
                break;
            }
        }
        if (-1 == curBriefingIndex) {
            ConsoleLog.print("Invalid briefing ID " + briefingId);
            return false;
        }
        pushSoftKeys(-1, -1);
        musicTrack = 0;
        pageLast = 0;
        if (advanceEntry(briefingOffsets[curBriefingIndex])) {
            if (!silent) {
                GameScreen.requestSound(3);
            }
            // Both bits are also recorded in entryMask so closing the briefing clears exactly
            // these.
            stateFlags |= 65536;
            stateFlags |= 131072;
            entryMask |= 196608;
            return true;
        }
        curBriefingIndex = -1;
        popSoftKeys();
        return false;
    }

    private void turnPage(boolean forward, boolean reset) {
        if (curBriefingIndex == -1) {
            return;
        }
        if (messageList != null) {
            if (forward && (pageLast != messageList.size() || reset)) {
                musicTrack = pageLast;
                // With 10 lines at 4 per page the steps are 0..4, 4..8 and 8..10. With reset set,
                // the step happens even on the last page, which lets advanceEntry open the first
                // page from pageLast 0.
                pageLast = (byte) Math.min(messageList.size(), musicTrack + 49 / GameScreen.fontHeight(0));
            } else if (!forward && 0 != musicTrack) {
                pageLast = musicTrack;
                musicTrack = (byte) Math.max(0, pageLast - 49 / GameScreen.fontHeight(0));
            }
            // The last page gets a single soft key; earlier pages get two.
            if (pageLast == messageList.size()) {
                setSoftKeys(3, -1);
            } else {
                setSoftKeys(6, 4);
            }
        }
        // A reset step that shows no new line means the entry is used up (or its text is empty),
        // so the next shown entry is loaded; when none is left, the top state is popped and
        // applyState closes the briefing.
        if (reset && musicTrack == pageLast && !advanceEntry((byte) (currentEntryIndex + 1))) {
            popState();
        }
    }

    /**
     * Scans from start to the end of the current briefing's range and loads the first entry that
     * may be shown, opening its first page. Returns false when none remains; currentEntryIndex is
     * left at the entry found or at the range end.
     */
    private boolean advanceEntry(byte start) {
        boolean showOptional = GameScreen.isOptionOn();
        // Entries of type 1 are optional and skipped unless the option is on.
        for (currentEntryIndex = start; currentEntryIndex < briefingOffsets[curBriefingIndex + 1]; currentEntryIndex++) {
            if (showOptional || ((Integer) entryIds.elementAt(currentEntryIndex)).intValue() != 1) {
                if (curBriefingIndex != -1) {
                    musicTrack = 0;
                    pageLast = 0;
                    messageList = GameScreen.wrapText((String) effectList.elementAt(currentEntryIndex), 0, 226);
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
        indexList = new IntList();
        stateList = new IntList();
        countBuf = new IntList();
        keyTable = new IntList();
        datFlagObjectIds = new IntList();
        dialogOpen = true;
        sortedIds = new int[3];
        sortedIds[2] = -1;
    }

    private void releaseBuffers() {
        sortedIds = null;
        indexList = null;
        stateList = null;
        countBuf = null;
        keyTable = null;
        datFlagObjectIds = null;
        dialogOpen = false;
    }

    private void readStateOps(DataInputStream stream) throws IOException {
        int triggerCount = stream.readUnsignedByte();
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            int start = stateList.size;
            // Reserve the 4-slot header, filled in once the actions are read.
            stateList.insertGap(4, stateList.size);
            byte type = stream.readByte();
            switch (type) {
                // Type 2 stores a byte and an int, then shares the trailing int read with type 6.
                case 2:
                    stateList.append2(stream.readUnsignedByte());
                    stateList.append2(stream.readInt());
                    // falls through
                case 6:
                    stateList.append2(stream.readInt());
                    break;
                case 3: {
                    int count = stream.readUnsignedByte();
                    stateList.append2(count);
                    for (int i = 0; i < count; i++) {
                        stateList.append2(stream.readUnsignedByte());
                    }
                    break;
                }
                case 4:
                case 5: {
                    short tileX = stream.readShort();
                    short tileY = stream.readShort();
                    stateList.append2(toWorldX(tileX, tileY));
                    stateList.append2(toWorldY(tileX, tileY));
                    // The byte is doubled and shifted into 12-bit fixed point: 3 becomes 6 << 12 =
                    // 24576.
                    stateList.append2(stream.readUnsignedByte() << 1 << 12);
                    stateList.append2(stream.readUnsignedByte() << 1 << 12);
                    stateList.append2(stream.readUnsignedByte());
                    stateList.append2(stream.readUnsignedByte());
                    break;
                }
                // An unknown trigger type reads no parameters, leaving only the header before the
                // action count.
                default:
                    break;
            }
            short actionCount = stream.readShort();
            for (int action = 0; action < actionCount; action++) {
                // countBuf records where each action begins in keyTable, so an action's op code
                // and operands run from its entry up to the next one.
                countBuf.append2(keyTable.size);
                byte op = stream.readByte();
                keyTable.append2(op);
                switch (op) {
                    case 1:
                        keyTable.append2(stream.readByte());
                        break;
                    case 3:
                    case 4:
                    case 14:
                    case 15:
                        keyTable.append2(stream.readByte());
                        break;
                    case 5:
                    case 6:
                    case 12:
                    case 13: {
                        int count = stream.readUnsignedByte();
                        keyTable.append2(count);
                        for (int i = 0; i < count; i++) {
                            keyTable.append2(stream.readUnsignedByte());
                        }
                        break;
                    }
                    case 7:
                        keyTable.append2(stream.readUnsignedByte());
                        break;
                    case 8:
                        keyTable.append2(stream.readUnsignedByte());
                        break;
                    case 9:
                    case 10: {
                        int count = stream.readUnsignedByte();
                        keyTable.append2(count);
                        for (int i = 0; i < count; i++) {
                            keyTable.append2(stream.readShort());
                        }
                        break;
                    }
                    case 11: {
                        keyTable.append2(stream.readInt());
                        int value = stream.readUnsignedByte();
                        // A byte of 255 is stored as -1; all other values keep their range 0..254.
                        keyTable.append2(255 == value ? -1 : value);
                        keyTable.append2(stream.readUnsignedByte());
                        keyTable.append2(stream.readInt());
                        keyTable.append2(stream.readInt());
                        break;
                    }
                    case 16:
                    case 17:
                    case 21:
                        keyTable.append2(stream.readShort());
                        keyTable.append2(stream.readByte());
                        break;
                    case 18: {
                        short tileX = stream.readShort();
                        short tileY = stream.readShort();
                        keyTable.append2(stream.readInt());
                        keyTable.append2(toWorldX(tileX, tileY));
                        keyTable.append2(toWorldY(tileX, tileY));
                        // The short is stored in 12-bit fixed point: 5 becomes 20480.
                        keyTable.append2(stream.readShort() << 12);
                        break;
                    }
                    case 19: {
                        keyTable.append2(stream.readByte());
                        keyTable.append2(stream.readUnsignedByte());
                        keyTable.append2(stream.readInt());
                        keyTable.append2(stream.readByte());
                        int count = stream.readUnsignedByte();
                        keyTable.append2(count);
                        for (int i = 0; i < count; i++) {
                            keyTable.append2(stream.readShort());
                        }
                        break;
                    }
                    case 20:
                        keyTable.append2(stream.readUnsignedByte());
                        break;
                    case 22:
                        keyTable.append2(stream.readByte());
                        break;
                    case 24:
                        keyTable.append2(stream.readInt());
                        keyTable.append2(stream.readByte());
                        break;
                    // An unknown op appends only its code and reads no operands, so the stream
                    // must match these cases exactly or every later field is read at the wrong
                    // place.
                    default:
                        break;
                }
            }
            // The header is written only now because actionCount is read after the type
            // parameters. Slot +1 starts at 0, slot +2 is the index in countBuf of this trigger's
            // first action, and slot +3 is one past its last.
            indexList.append2(start);
            stateList.data[start] = type;
            stateList.data[start + 1] = 0;
            stateList.data[start + 2] = countBuf.size - actionCount;
            stateList.data[start + 3] = countBuf.size;
        }
    }

    public final void collectFlag(Unit unit) {
        // Ignored outside the span between initBuffers and releaseBuffers.
        if (!dialogOpen) {
            return;
        }
        // Only units with flag bit 16 and a uid other than -1 are recorded, each uid once.
        if (0 != (unit.stats.flags & 16) && unit.uid != -1) {
            // Once set, this stays set until finishBriefing clears it.
            inputLocked |= datFlagObjectIds.addIfAbsent(unit.uid);
        }
    }

    private void saveMarkers() {
        // Keeps slot +1 of each trigger header; values are narrowed to a byte.
        datFlagState = new byte[indexList.size];
        for (int i = 0; i < indexList.size; i++) {
            datFlagState[i] = (byte) stateList.data[indexList.data[i] + 1];
        }
    }

    private void restoreMarkers() {
        // Does nothing until saveMarkers has run; indexList must still list the same triggers in
        // the same order.
        if (datFlagState == null) {
            return;
        }
        for (int i = 0; i < indexList.size; i++) {
            stateList.data[indexList.data[i] + 1] = datFlagState[i];
        }
    }

    private void finishBriefing() {
        if (!dialogOpen) {
            return;
        }
        // Type-3 triggers run only when collectFlag has set inputLocked since the last call; types
        // 4 and 5 run every time.
        if (inputLocked) {
            inputLocked = false;
            runTriggers((byte) 3);
        }
        runTriggers((byte) 4);
        runTriggers((byte) 5);
    }

    static {
        ChapterGame.currentState = 16;
        ChapterGame.keyTableB = new int[4];
    }
}
