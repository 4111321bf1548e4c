import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class ChapterGame extends GameScreen {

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
                            int entryId = (Integer) entryIds.elementAt(entryIndex);
                            drawMessage(g, intTable[entryId]);
                            int lineHeight = GameScreen.getFontHeight(0);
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
                        int end = Math.min(weaponList.size(), weaponIndex + weaponCount);
                        for (int line = weaponIndex; line < end; line++) {
                            GameScreen.drawText(g, (String) weaponList.elementAt(line), 1, 10, 170 + (line - weaponIndex) * lineHeight, 20, 16750094);
                        }
                        if (weaponIndex > 0) {
                            GameScreen.drawTiles(g, 94, 120, 298);
                        }
                        if (weaponIndex + weaponCount < weaponList.size()) {
                            GameScreen.drawTiles(g, 91, 120, 304);
                        }
                        break;
                    case 4:
                        drawLoadingScreen(g);
                        GameScreen.drawTextLines(g, floatingTexts, 2, 119, 237, 3, 16291075);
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
                    messageList = null;
                    reserved &= ~clearMask;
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
                weaponList = null;
                popSoftKeys();
                return;
            case 4:
                floatingTexts = null;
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
        musicTrack = 0;
        pageLast = 0;
        if (advanceEntry(briefingOffsets[briefingIndex])) {
            if (!silent) {
                GameScreen.requestSound(3);
            }
            // Both bits are also recorded in clearMask so closing the briefing clears exactly
            // these.
            reserved |= 65536;
            reserved |= 131072;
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
        if (messageList != null) {
            if (forward && (pageLast != messageList.size() || reset)) {
                musicTrack = pageLast;
                // With 10 lines at 4 per page the steps are 0..4, 4..8 and 8..10. With reset set,
                // the step happens even on the last page, which lets advanceEntry open the first
                // page from pageLast 0.
                pageLast = (byte) Math.min(messageList.size(), musicTrack + 49 / GameScreen.getFontHeight(0));
            } else if (!forward && 0 != musicTrack) {
                pageLast = musicTrack;
                musicTrack = (byte) Math.max(0, pageLast - 49 / GameScreen.getFontHeight(0));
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
        if (reset && musicTrack == pageLast && !advanceEntry((byte) (entryIndex + 1))) {
            popState();
        }
    }

    /**
     * Scans from start to the end of the current briefing's range and loads the first entry that
     * may be shown, opening its first page. Returns false when none remains; entryIndex is
     * left at the entry found or at the range end.
     */
    private boolean advanceEntry(byte start) {
        boolean showOptional = GameScreen.isOptionOn();
        // Entries of type 1 are optional and skipped unless the option is on.
        for (entryIndex = start; entryIndex < briefingOffsets[briefingIndex + 1]; entryIndex++) {
            if (showOptional || ((Integer) entryIds.elementAt(entryIndex)).intValue() != 1) {
                if (briefingIndex != -1) {
                    musicTrack = 0;
                    pageLast = 0;
                    messageList = GameScreen.wrapText((String) effectList.elementAt(entryIndex), 0, 226);
                    turnPage(true, true);
                }
                return true;
            }
        }
        return false;
    }

    private void endSelection() {
        reserved &= ~512;
        // focusedId is passed before it is reset to -1.
        scheduleEvent(0, -1, 9, focusedId, 0);
        focusedId = -1;
        popSoftKeys();
    }

    public final boolean hasSelection() {
        // Bit 512 of reserved marks an active selection; endSelection clears it.
        if (512 == (512 & reserved)) {
            return true;
        }
        return false;
    }

    private void initBuffers() {
        flagCount = 0;
        blockIndex = new IntList();
        fadeTimer = new IntList();
        countBuf = new IntList();
        codeTable = new IntList();
        collisionGrid = new IntList();
        dialogOpen = true;
        center = new int[3];
        center[2] = -1;
    }

    private void releaseBuffers() {
        center = null;
        blockIndex = null;
        fadeTimer = null;
        countBuf = null;
        codeTable = null;
        collisionGrid = null;
        dialogOpen = false;
    }

    private void readStateOps(DataInputStream stream) throws IOException {
        int triggerCount = stream.readUnsignedByte();
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            int start = fadeTimer.size;
            // Reserve the 4-slot header, filled in once the actions are read.
            fadeTimer.insertGap(4, fadeTimer.size);
            byte type = stream.readByte();
            switch (type) {
                // Type 2 stores a byte and an int, then shares the trailing int read with type 6.
                case 2:
                    fadeTimer.add(stream.readUnsignedByte());
                    fadeTimer.add(stream.readInt());
                    // falls through
                case 6:
                    fadeTimer.add(stream.readInt());
                    break;
                case 3: {
                    int count = stream.readUnsignedByte();
                    fadeTimer.add(count);
                    for (int i = 0; i < count; i++) {
                        fadeTimer.add(stream.readUnsignedByte());
                    }
                    break;
                }
                case 4:
                case 5: {
                    short tileX = stream.readShort();
                    short tileY = stream.readShort();
                    fadeTimer.add(worldX(tileX, tileY));
                    fadeTimer.add(worldY(tileX, tileY));
                    // The byte is doubled and shifted into 12-bit fixed point: 3 becomes 6 << 12 =
                    // 24576.
                    fadeTimer.add(stream.readUnsignedByte() << 1 << 12);
                    fadeTimer.add(stream.readUnsignedByte() << 1 << 12);
                    fadeTimer.add(stream.readUnsignedByte());
                    fadeTimer.add(stream.readUnsignedByte());
                    break;
                }
                // An unknown trigger type reads no parameters, leaving only the header before the
                // action count.
                default:
                    break;
            }
            short actionCount = stream.readShort();
            for (int action = 0; action < actionCount; action++) {
                // countBuf records where each action begins in codeTable, so an action's op code
                // and operands run from its entry up to the next one.
                countBuf.add(codeTable.size);
                byte op = stream.readByte();
                codeTable.add(op);
                switch (op) {
                    case 1:
                        codeTable.add(stream.readByte());
                        break;
                    case 3:
                    case 4:
                    case 14:
                    case 15:
                        codeTable.add(stream.readByte());
                        break;
                    case 5:
                    case 6:
                    case 12:
                    case 13: {
                        int count = stream.readUnsignedByte();
                        codeTable.add(count);
                        for (int i = 0; i < count; i++) {
                            codeTable.add(stream.readUnsignedByte());
                        }
                        break;
                    }
                    case 7:
                        codeTable.add(stream.readUnsignedByte());
                        break;
                    case 8:
                        codeTable.add(stream.readUnsignedByte());
                        break;
                    case 9:
                    case 10: {
                        int count = stream.readUnsignedByte();
                        codeTable.add(count);
                        for (int i = 0; i < count; i++) {
                            codeTable.add(stream.readShort());
                        }
                        break;
                    }
                    case 11: {
                        codeTable.add(stream.readInt());
                        int value = stream.readUnsignedByte();
                        // A byte of 255 is stored as -1; all other values keep their range 0..254.
                        codeTable.add(255 == value ? -1 : value);
                        codeTable.add(stream.readUnsignedByte());
                        codeTable.add(stream.readInt());
                        codeTable.add(stream.readInt());
                        break;
                    }
                    case 16:
                    case 17:
                    case 21:
                        codeTable.add(stream.readShort());
                        codeTable.add(stream.readByte());
                        break;
                    case 18: {
                        short tileX = stream.readShort();
                        short tileY = stream.readShort();
                        codeTable.add(stream.readInt());
                        codeTable.add(worldX(tileX, tileY));
                        codeTable.add(worldY(tileX, tileY));
                        // The short is stored in 12-bit fixed point: 5 becomes 20480.
                        codeTable.add(stream.readShort() << 12);
                        break;
                    }
                    case 19: {
                        codeTable.add(stream.readByte());
                        codeTable.add(stream.readUnsignedByte());
                        codeTable.add(stream.readInt());
                        codeTable.add(stream.readByte());
                        int count = stream.readUnsignedByte();
                        codeTable.add(count);
                        for (int i = 0; i < count; i++) {
                            codeTable.add(stream.readShort());
                        }
                        break;
                    }
                    case 20:
                        codeTable.add(stream.readUnsignedByte());
                        break;
                    case 22:
                        codeTable.add(stream.readByte());
                        break;
                    case 24:
                        codeTable.add(stream.readInt());
                        codeTable.add(stream.readByte());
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
            blockIndex.add(start);
            fadeTimer.data[start] = type;
            fadeTimer.data[start + 1] = 0;
            fadeTimer.data[start + 2] = countBuf.size - actionCount;
            fadeTimer.data[start + 3] = countBuf.size;
        }
    }

    public final void collectFlag(Actor unit) {
        // Ignored outside the span between initBuffers and releaseBuffers.
        if (!dialogOpen) {
            return;
        }
        // Only units with flag bit 16 and a uid other than -1 are recorded, each uid once.
        if (0 != (unit.kind.m_info_2 & 16) && unit.uid != -1) {
            // Once set, this stays set until finishBriefing clears it.
            inputLocked |= collisionGrid.addUnique(unit.uid);
        }
    }

    private void saveMarkers() {
        // Keeps slot +1 of each trigger header; values are narrowed to a byte.
        compressedData = new byte[blockIndex.size];
        for (int i = 0; i < blockIndex.size; i++) {
            compressedData[i] = (byte) fadeTimer.data[blockIndex.data[i] + 1];
        }
    }

    private void restoreMarkers() {
        // Does nothing until saveMarkers has run; blockIndex must still list the same triggers in
        // the same order.
        if (compressedData == null) {
            return;
        }
        for (int i = 0; i < blockIndex.size; i++) {
            fadeTimer.data[blockIndex.data[i] + 1] = compressedData[i];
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
            processTriggers((byte) 3);
        }
        processTriggers((byte) 4);
        processTriggers((byte) 5);
    }

    static {
        ChapterGame.currentState = 16;
    }
}
