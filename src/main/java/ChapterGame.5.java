import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ChapterGame extends GameScreen {

    public static ChapterGame current = null;
    private static int[] scratch = new int[3];

    private int cursorX;
    protected int cameraOffsetY;
    private Vector objects = new Vector();
    public Unit player;
    private Vector actors = new Vector();
    private short[] blockOffsets;
    private DataInputStream blockStream;
    protected static int[][] chapterLinks;
    
    private static String[] chapterTitles;

    byte categoryIndex;
    // Selected entry in the title list
    private int activeGroup = 0;
    // First visible entry in the title list
    private int frameCount2 = 0;
    int counter = 0;
    private int flashTimer;
    public int[] stats = new int[7];
    private Vector textLines;
    private int firstLine;
    private int visibleLines;
    private int highlight;
    private int titleTextId;
    private boolean autoScroll;
    private int scrollTime;
    private StringBuffer inputBuffer;
    private String inputText;
    private int maxInputLength;
    private char pendingChar;
    private static final int[] statTextIds = { 81, 82, 84, 85 };
    private byte titleCount;
    private static int[] colorTable;
    static { colorTable = new int[] { 39321600, 11141120, 216268800, 139 }; }
    private int[][][] cube;
    private int[][][] cubeB;
    private int currentSpeed;
    private byte[][] byteGrid;
    private short[][] chapterDoorTable;
    private int currentChapter;
    private static final short[][] shortTable = new short[][] { { 144, 118, 20, 145, 157, 67, 142, 165, 1110, 1105 }, { 60, 109, 30, 61, 198, 33, 43, 213, 1107, 1103 }, { 208, 126, 40, 209, 217, 33, 203, 230, 1108, 1104 }, { 122, 182, 40, 121, 294, 44, 112, 285, 1109, 1102 } };
    private int turnLength;
    // Row of shortTable in use
    private int slotIndex;
    private int fatigue;
    private int baseSpeed;
    private int turnTimer;
    private int delay;
    private boolean delayExpired;
    private Unit[] objectArray;
    private static int[] defaultTransform = transform = new int[] { 1048576, 0, 0, 1048576, 4096, 0, 0, 4096 };

    private void paintList(Canvas2 canvas) {

        drawTiles(canvas, 405, 120, 160);

        drawText(canvas, wrapText(getSoftKeyText(titleTextId), 2, 240), 2, 120, 76, 3, 16685063);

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

            int lineHeight = fontHeight(0);
            int scroll = toInt(scrollTime);

            for (int i = 0; i < textLines.size(); i++) {
                // Lines start at y 287, the bottom edge of the clip box (103 + 184), and rise as
                // the scroll grows. The clip hides anything outside the box.
                drawText(canvas, (String) textLines.elementAt(i), 0, 14, 287 - scroll + (lineHeight * i), 20, 16685063);
            }

            // Restores the saved clip so later painting is not cut to the text box.
            canvas.setClip(clip[0], clip[1], clip[2], clip[3]);

        } else {
            int lineHeight = fontHeight(0);
            int end = Math.min(textLines.size(), firstLine + visibleLines);
            // Centres on 195 using end, not the visible count. With end 4 and lineHeight 16, top
            // is 163.
            int top = 195 - ((end * lineHeight) / 2);

            for (int i = firstLine; i < end; i++) {
                if (-1 != highlight) {
                    drawText(canvas, ((String) textLines.elementAt(i)), 2, 119, top + ((i - firstLine) * lineHeight), 17, 16685063);

                } else {
                    drawText(canvas, ((String) textLines.elementAt(i)), 0, 14, 103 + ((i - firstLine) * lineHeight), 20, 16685063);
                }
            }

            // Arrows appear only when lines are hidden above or below the visible range.
            if (firstLine > 0) {
                drawTiles(canvas, 94, 120, 298);
            }

            if (firstLine + visibleLines < textLines.size()) {
                drawTiles(canvas, 91, 120, 304);
            }
        }
    }

    private void setWrappedText(String string, int width, int height, int font) {

        firstLine = 0;
        // Integer division, so a height smaller than one line gives zero visible lines.
        visibleLines = height / fontHeight(font);
        textLines = wrapText(string, font, width);
    }

    private boolean appendPendingChar() {
        // Appends only when there is room and a nonzero character is pending. Clearing it stops
        // the same character being added twice.
        if (inputBuffer.length() < maxInputLength && '\0' != pendingChar) {
            inputBuffer.append(pendingChar);
            inputText = inputBuffer.toString();
            pendingChar = '\0';
            return true;
        }

        return false;
    }

    private void paintStats(Canvas2 canvas) {
        drawTiles(canvas, 405, 120, 160);
        drawText(canvas, wrapText(getSoftKeyText(150), 2, 240), 2, 120, 57, 3, 16685063);
        canvas.setColor(16356615);
        canvas.fillRect(0, 83, 240, 1);
        canvas.setColor(16356615);
        canvas.fillRect(0, 149, 240, 1);

        for (int i = 0; i < statTextIds.length; i++) {
            int offsetY = 15 * i;
            drawText(canvas, getSoftKeyText(statTextIds[i]), 1, 7, (offsetY + 95), 6, 16685063);

            drawText(canvas, statValueText(statTextIds[i]), 1, 234, (offsetY + 95), 10, 16685063);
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
        frameCount2 = Math.max(Math.min(activeGroup, frameCount2), activeGroup - 4 + 1);

        // Draws at most four rows, and fewer when fewer titles exist.
        for (int i = 0; i < Math.min(4, titleCount); i++) {
            int index;
            if ((index = frameCount2 + i) == activeGroup) {
                drawText(canvas, wrapText(chapterTitles[index], 2, 240), 2, 120, (117 + (40 * i)), 3, 16685063);
            } else {
                drawText(canvas, wrapText(chapterTitles[index], 2, 240), 2, 120, (117 + (40 * i)), 3, 14380042);
            }
        }

        if (frameCount2 > 0) {
            drawTiles(canvas, 94, 120, 304);
        }

        if ((frameCount2 + 4) < titleCount) {
            drawTiles(canvas, 91, 120, 310);
        }
    }

    private void readTables(DataInputStream dataInputStream) throws IOException {

        // The count is a signed short, so a negative value makes the array allocation throw.
        int count = dataInputStream.readShort();
        cube = new int[count][][];
        cubeB = new int[count][][];
        byteGrid = new byte[count][4];
        chapterDoorTable = new short[count][13];

        for (int i = 0; i < count; i++) {
            int j = 0;

            while (j < 4) {
                byteGrid[i][j] = dataInputStream.readByte();
                j++;
            }

            j = 0;

            while (j < 13) {
                // The first field is read as a four-byte int and narrowed to short. The other
                // twelve are unsigned bytes from 0 to 255. The read order must match the stream
                // layout exactly.
                chapterDoorTable[i][j] = (j == 0 ? (short) dataInputStream.readInt() : (short) dataInputStream.readUnsignedByte());
                j++;
            }

            cube[i] = new int[dataInputStream.readShort()][4];

            for (int k = 0; k < cube[i].length; k++) {

                cube[i][k][0] = dataInputStream.readInt();
                cube[i][k][1] = dataInputStream.readInt();
                cube[i][k][2] = dataInputStream.readInt();
                cube[i][k][3] = dataInputStream.readByte();
            }

            cubeB[i] = new int[dataInputStream.readShort()][2];
            for (int k = 0; k < cubeB[i].length; k++) {
                cubeB[i][k][0] = dataInputStream.readInt();
                cubeB[i][k][1] = dataInputStream.readByte();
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
        byte minCleared = alt ? byteGrid[currentChapter][1] : byteGrid[currentChapter][0];
        byte minHealth = alt ? byteGrid[currentChapter][3] : byteGrid[currentChapter][2];
        int total = 0;

        for (int i = 0; i < cube[currentChapter].length; i++) {
            ComponentData component;
            if ((component = redChannel(cube[currentChapter][i][2])) != null && component.hasFlagB(128)) {
                total++;
            }
        }

        // Integer division. If no component carries flag 128, total is zero and this throws
        // ArithmeticException. With 3 cleared out of 4, the result is 75.
        int clearedPercent = 100 * stats[2] / total;
        // Health as a percentage of getLevel(). A level of zero throws here.
        int healthPercent = 100 * player.health / player.stats.getLevel();
        if (clearedPercent >= minCleared && healthPercent >= minHealth) {
            return true;
        }
        return false;
    }

    protected final int getCount() {
        return currentSpeed;
    }

    public final void resetDelay() {
        delay = 1000;
        delayExpired = false;
    }

    public final void advanceTurn() {
        baseSpeed--;
        turnTimer = turnLength;
        flashTimer = 500;
    }

    public final void removeUnit(Unit unit) {
        // The count rises even when the unit is not in any slot. Only the first matching slot is
        // cleared.
        stats[2]++;

        for (int i = 0; i < 4; i++) {
            if (objectArray[i] == unit) {
                objectArray[i] = null;
                break;
            }
        }

        // Same reset as resetDelay.
        delay = 1000;
        delayExpired = false;
    }

    private void initSlots() {
        objectArray = new Unit[4];

        for (int i = 0; i < 4; i++) {
            ComponentData component;
            // Each of the four slots uses one shortTable row, and column 5 selects the component.
            Unit unit = new Unit(component = redChannel(shortTable[i][5]), -1);

            // Columns 3 and 4 of the slot row give the position
            short column = shortTable[i][3];
            short row = shortTable[i][4];
            unit.pos[0] = toWorldX(column, row);
            unit.pos[1] = toWorldY(column, row);
            unit.pos[2] = (colorTable == defaultTransform ? defaultTransform[2] : 0);
            unit.setState(11);
            unit.updateAnimation(0);

            objectArray[i] = unit;
        }
    }

    private int getStatA() {
        return shortTable[slotIndex][0];
    }

    private int getScaledStat() {
        // Multiplication comes before division. For row 0 with fatigue 20, the result is 118 + 20
        // * 100 / 100 = 138. Fatigue above 120 pulls the value below column 1.
        return shortTable[slotIndex][1] + (shortTable[slotIndex][2] * (120 - fatigue) / 100);
    }
}
