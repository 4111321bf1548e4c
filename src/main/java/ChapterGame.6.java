import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;

public final class ChapterGame extends GameScreen
{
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
                            if (isKeyDown(-7) && pageLast < messageList.size())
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
                            captionCount = 51;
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
                                targets[i].tickTimer(elapsedTime);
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

                        if (pointerX > 0)
                        {
                            targetIndex = randomInt(10) - 5;
                            targetCount = randomInt(10) - 5;
                            pointerX -= elapsedTime;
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
        else if (!topIsModal() && (reserved & STATE_BRIEFING) == 0)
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

                    if (null != weaponList)
                    {
                        if (weaponIndex + weaponCount < weaponList.size())
                        {
                            readyState = 0;
                        }

                        if (isGameActionPressed(1))
                        {
                            weaponIndex = weaponIndex
                                        - weaponCount >= 0 ? weaponIndex - weaponCount : 0;
                        }
                        else if (isGameActionPressed(6)
                                 || isGameActionPressed(8)
                                 || wasKeyPressed(-6))
                        {
                            weaponIndex = (readyState != 0) ? weaponIndex : weaponIndex + weaponCount;
                        }
                    }

                    if (loadProgress >= 1000)
                    {
                        int lsk = (readyState != 0) ? 3 : 6;
                        int rsk = (weaponIndex + weaponCount < weaponList.size()) ? 4 : -1;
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
                                setState(switchTimer, (selectedWeapon == 31 ? keyCodesC : null));

                                break;
                            }

                            if (-1 != selectedWeapon)
                            {
                                if (isGameActionPressed(8)
                                        || wasKeyPressed(-6))
                                {
                                    switch (selectedWeapon)
                                    {
                                        case 15 :
                                        {
                                            selectedSlot = -1;
                                            setState(switchTimer, keyCodesB);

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
                                            setState(switchTimer, null);

                                            break;
                                        }

                                        case 203 :
                                        {
                                            openUrl(RedFaction.gameUrls[RedFaction.counter]);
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
                                        switch (spawnQueueA[0])
                                        {
                                            case 31 :
                                            {
                                                setState(17, keyCodesC);

                                                break;
                                            }

                                            case 40 :
                                            {
                                                setState(17, keyCodesI);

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

                                    switch (spawnQueueA[0])
                                    {
                                        case 31 :
                                        {
                                            GameScreen.stopAllPlayers();
                                            this.resetState();
                                            this.saveSlots = new int[levelCounts.length][5];
                                            this.musicVolume = this.currentState2;
                                            this.startChapter(false);

                                            break;
                                        }

                                        case 40 :
                                        {
                                            setState(17, keyCodesI);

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
                                setState(17, keyCodesC);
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
                                selectedSlot = (byte) historyCount;
                                setState(17, (int[]) null);
                                setConditionSet(keyCodesB);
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

                            if (pointerX > 0)
                            {
                                cameraOffsetX = randomInt(pointerY << 1) - pointerY;
                                cameraOffsetY = randomInt(pointerY << 1) - pointerY;
                                pointerX -= elapsedTime;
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
                        			
                        			if(unit.kind.hasFlagA(1) && unit.isMovable())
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
                        					int endPos = unit.kind.hasFlagA(128) ? 7864320 : 8519680;
                        					
                        					// an enemy that got through hurts the player
                        					if(unit.pos[1] >= endPos)
                        					{
                        						unit.setState(6);
                        						
                        						if(unit.kind.hasFlagA(128))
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
                        				
                        				if(unit.kind.hasFlagA(1) && unit.isMovable())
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

        if (listIndex > 0)
        {
            listIndex -= elapsedTime;

            if (listIndex <= 0)
            {
                if (!messages.isEmpty())
                {
                    messages.removeElementAt(0);
                }

                if (!messages.isEmpty())
                {
                    listIndex = 1000;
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

}
