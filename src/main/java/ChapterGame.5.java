import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ChapterGame extends GameScreen {

    private void paintList(Canvas2 canvas) {

        drawTiles(canvas, 405, 120, 160);

        drawTextLines(canvas, wrapText(getSoftKeyText(fireTimer), 2, 240), 2, 120, 76, 3, 16685063);

        if (null == weaponList) {
            return;
        }

        if (textEntryActive) {

            // Saved clip: x, y, width, height
            int[] clip = new int[4];
            clip[0] = canvas.graphics.getClipX();
            clip[1] = canvas.graphics.getClipY();
            clip[2] = canvas.graphics.getClipWidth();
            clip[3] = canvas.graphics.getClipHeight();

            canvas.clipRect(14, 103, 210, 184);

            int lineHeight = getFontHeight(0);
            int scroll = toInt(textY);

            for (int i = 0; i < weaponList.size(); i++) {
                // Lines start at y 287, the bottom edge of the clip box (103 + 184), and rise as
                // the scroll grows. The clip hides anything outside the box.
                drawText(canvas, (String) weaponList.elementAt(i), 0, 14, 287 - scroll + (lineHeight * i), 20, 16685063);
            }

            // Restores the saved clip so later painting is not cut to the text box.
            canvas.setClip(clip[0], clip[1], clip[2], clip[3]);

        } else {
            int lineHeight = getFontHeight(0);
            int end = Math.min(weaponList.size(), weaponIndex + weaponCount);
            // Centres on 195 using end, not the visible count. With end 4 and lineHeight 16, top
            // is 163.
            int top = 195 - ((end * lineHeight) / 2);

            for (int i = weaponIndex; i < end; i++) {
                if (-1 != selectedWeapon) {
                    drawText(canvas, ((String) weaponList.elementAt(i)), 2, 119, top + ((i - weaponIndex) * lineHeight), 17, 16685063);

                } else {
                    drawText(canvas, ((String) weaponList.elementAt(i)), 0, 14, 103 + ((i - weaponIndex) * lineHeight), 20, 16685063);
                }
            }

            // Arrows appear only when lines are hidden above or below the visible range.
            if (weaponIndex > 0) {
                drawTiles(canvas, 94, 120, 298);
            }

            if (weaponIndex + weaponCount < weaponList.size()) {
                drawTiles(canvas, 91, 120, 304);
            }
        }
    }

    private void setWrappedText(String string, int width, int height, int font) {

        weaponIndex = 0;
        // Integer division, so a height smaller than one line gives zero visible lines.
        weaponCount = height / getFontHeight(font);
        weaponList = wrapText(string, font, width);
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
            if ((component = redChannel(mapLayers[tileColumns][i][2])) != null && component.hasFlagB(128)) {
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
        pointerX = 500;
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
            Actor unit = new Actor(component = redChannel(hudLayouts[i][5]), -1);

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
}
