import java.util.Stack;
import java.util.Vector;

public final class ChapterGame extends GameScreen {
    private int animPhase2;

    protected final void onDraw() {
        if (-1 != pendingScreen) {
            int action = pendingScreen;
            switch (action) {
                case 16:
                    if (skipPauseOnResume) {
                        setConditionSet(keyCodesH);
                        break;
                    }
                    setState(18, new int[]{48, 49, action});
                    break;
                case 17:
                    GameScreen.clearAllKeys();
                    toggleMenu();
                    break;
                case 18:
                    setConditionSet(keyCodesI);
                    remapConditionalIds();
                    break;
                case 19:
                    setConditionSet(keyCodesF);
                    break;
                case 20:
                    // This is an identity comparison against the keyCodesB array itself, not a
                    // comparison of its contents.
                    if (returnStack.peek() == keyCodesB && selectedSlot != -1) {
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
                        fireTimer = 27;
                        selectedWeapon = -1;
                        switchTimer = 17;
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
                    setConditionSet(keyCodesC);
                    break;
                case 30:
                    selectedSlot = -1;
                    startChapter(false);
                    break;
                case 31:
                    selectedSlot = -1;
                    setConditionSet(keyCodesB);
                    break;
                case 32:
                    setConditionSet(keyCodesG);
                    break;
                case 33:
                    // currentState2 is set before popState and startChapter, which run after it.
                    currentState2 = musicVolume;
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
                    // currentState2 takes the selected menu index within keyCodesB.
                    currentState2 = (byte) historyCount;
                    if (selectedSlot != -1) {
                        startChapter(false);
                        break;
                    }
                    // Only a difficulty strictly between 0 and levelCounts.length takes the
                    // confirmation path.
                    if (difficulty > 0 && difficulty < levelCounts.length) {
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
            enterState(fps, spawnQueueB);
        }
    }

    private void updateChildren(int dt) {
        // While bit 0x20000 is set, actors are frozen and get no update.
        if ((reserved & 0x20000) != 0) {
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
        if (!p3 && (reserved & 0x10000) != 0) {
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

        if ((reserved & 0x1000) != 0) {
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

        if (loadTarget == 0 && 0 == (reserved & 0x100000)) {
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
                    GameScreen.drawTextLines(g, GameScreen.wrapText(chapterTitles[categoryIndex], 2, 240), 2, 120, 76, 3, 0xfe9807);
                    if (null != weaponList && !weaponList.isEmpty()) {
                        int lineH = GameScreen.getFontHeight(0);
                        // Drawing stops at the end of the text even when fewer than weaponCount
                        // lines remain.
                        for (int line = weaponIndex; line < Math.min(weaponList.size(), weaponIndex + weaponCount); line++) {
                            GameScreen.drawText(g, (String) weaponList.elementAt(line), 0, 16, 100 + (line - weaponIndex) * lineH, 20, 0xfe9807);
                        }
                    }
                    // Once progress reaches 1000, the progress bar gives way to the scroll arrows
                    // for the text.
                    if (1000 == loadProgress) {
                        if (weaponIndex > 0) {
                            GameScreen.drawTiles(g, 94, 120, 298);
                        }
                        if (weaponIndex + weaponCount < weaponList.size()) {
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
                        // entries of keyCodesI. That check needs at least two items, and no
                        // more than keyCodesI has.
                        if (items.length >= 2 && items.length <= keyCodesI.length) {
                            startsWithOptions = true;
                            for (int i = 0; i < 2; i++) {
                                if (items[i] != keyCodesI[i]) {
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

                    if (null != weaponList) {
                        g.setColor(0);
                        g.fillRect(0, 52, 240, 74);
                        GameScreen.drawTextLines(g, weaponList, 2, 120, 89, 3, 0xf99a0c);
                    }
                }
            }
        }

        return true;
    }

}
