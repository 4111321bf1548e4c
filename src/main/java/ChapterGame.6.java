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

    private static int[] movePos = new int[3];
    private static int[] outputBuffer = new int[3];
    private static int[] clipRect = new int[4];

    private static int[] keyTable = new int[4];

    private int stateFlags;

    private int cursorX;
    private int cursorY;

    private int activeIndex;

    private int cameraY;
    protected int cameraOffsetX;
    protected int cameraOffsetY;
    
    private int[][] gridMatrix = new int[15][3];
    private int viewX;
    private int viewY;

    private int menuState;
    private int menuCursor;

    private int animPhase;

    protected static int currentState = DIALOG_PAUSE;

    private int[] spawnQueueA = null;

    private int[] spawnQueueB = null;

    private ComponentData[] spriteTable;

    private int actorCount;
    private Vector objects = new Vector();
    public Unit player;
    private Vector actors = new Vector();
    private short[] blockOffsets;
    private DataInputStream blockStream;

    private Stack callbackStack = new Stack();
    private byte briefingIndex = -1;

    private Vector messageList;
    private byte pageLast;

    private int bottomBarHeight = 0;
    private boolean wrapEnabled = true;

    private Vector messages;
    private int messageCount;

    private String playerName = "";
    private int[][] saveSlots;
    private int[] highScores;
    private String[] highScoreNames;

    private int[][] activeTable;

    
    private static int[][] levelCounts;

    
    protected static int[][] chapterLinks;

    private byte musicVolume;
    private byte defaultMusicVolume;

    private static int[] ackPath = {43, 44};
    private static int[] backOptions = {30, 31, 35};
    
    private static int[] dialogOptions = {21, 23, 25, 40};

    
    private int activeGroup = 0;

    
    int counter = 0;

    
    private int flashTimer;
    private int offsetY;
    private int idleTicks;
    private int extraFlags;
    private Vector eventList = new Vector();
    public int[] stats = new int[7];
    private int busy;
    private int textBoxTime;
    private boolean inMenu;
    private boolean menuPending;
    private Vector textLines;
    private int firstLine;
    private int visibleLines;
    private int highlight;
    private int callbackId;
    private StringBuffer inputBuffer;
    private String inputText;
    private long lastDigitTime;
    private char pendingChar;
    private byte selectedSlot = -1;
    private byte slotCount;
    private int sequenceEndAction;
    private int sequenceStep;
    private int sequenceTime;
    private int dialogTextId;
    private int runTime;
    private int alarmTimer;
    private int attackTimer;
    private int lastSpawnTime;
    private int[][][] spawnWaves;
    private int spawnIndex;
    private int lastSpeedChange;
    private int[][][] speedChanges;
    private int speedIndex;
    private int currentSpeed;
    private long elapsedTicks;
    private int currentChapter;
    private int scrollDirection;
    private int directionTimer;
    private int bonusRound;
    private int difficulty;
    private int minigameTime;
    private int selectedTarget;
    private int fatigue;
    private int baseSpeed;
    private int endTime;
    private int delay;
    private boolean triggered;
    private Unit[] objectArray;
    private int shakeX;
    private int shakeY;
    private int shotTime;
    private int barX;
    private int barY;
    private int blinkTime;


    public final void onUpdate(int elapsedTime)
    {
        updateSoundTimer(elapsedTime);

        if (0 == busy)
        {
            if (inMenu == topIsOverlay())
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
                            dialogTextId = 51;
                            pushDialog(4, (Object[]) null);
                        }

                        break;
                    }

                    case DIALOG_NOTEBOOK:
                    {
                        tickState(elapsedTime);

                        if (wasKeyPressed(-7))
                        {
                            activeGroup = 0;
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
                        minigameTime += elapsedTime;
                        shotTime += elapsedTime;
                        blinkTime = (blinkTime + elapsedTime) % 500;

                        boolean finished = true;

                        for (int i = 0; i < 4; i++)
                        {
                            if (objectArray[i] != null)
                            {
                                finished = false;

                                break;
                            }
                        }

                        finished = finished || (baseSpeed <= 0 && minigameTime - endTime > 500);

                        if (finished)
                        {
                            objectArray = null;

                            if (baseSpeed <= 0)
                            {
                                player.die();
                            }

                            clearAllKeys();
                            popSoftKeys();
                            popState();

                            break;
                        }

                        // the aiming bar swings between 20 and 120 percent
                        int duration = 1200 - difficulty * 200;
                        fatigue = Math.abs(minigameTime % (duration << 1) - duration) * 100 / duration + 20;

                        if (wasKeyPressed(-6))
                        {
                            toggleMenu();

                            break;
                        }
                        if (isGameActionPressed(8))
                        {
                        	if (objectArray[selectedTarget] != null && objectArray[selectedTarget].getState() == 1)
                        	{
                        		objectArray[selectedTarget].applyRecoil(fatigue);
                        		
                        		if(fatigue >= 100)
                        		{
                        			stats[4] = stats[4] + 1;
                        		}
                        		
                        		shotTime = 0;
                        		barX = calcBarX();
                        		barY = calcBarY();
                        		
                        		requestSound(12);                        		
                        	}
                        }
                        else if (isGameActionPressed(1))
                        {
                            selectedTarget = 0;
                        }
                        else if (isGameActionPressed(6))
                        {
                            selectedTarget = 3;
                        }
                        else if (isGameActionPressed(2))
                        {
                            selectedTarget = 1;
                        }

                        if (isGameActionPressed(5))
                        {
                            selectedTarget = 2;
                        }

                        for (int i = 0; i < 4; i++)
                        {
                            if (objectArray[i] != null)
                            {
                                objectArray[i].updateLogic(elapsedTime);
                            }
                        }

                        if (!triggered)
                        {
                            delay -= elapsedTime;

                            if (delay < 0)
                            {
                                Vector units = new Vector();

                                for (int i = 0; i < 4; i++)
                                {
                                    if (objectArray[i] != null)
                                    {
                                        units.addElement(objectArray[i]);
                                    }
                                }

                                Unit target = (Unit) units.elementAt(randomInt(units.size()));
                                target.resetIdle();
                                triggered = true;
                            }
                        }

                        if (flashTimer > 0)
                        {
                            shakeX = randomInt(10) - 5;
                            shakeY = randomInt(10) - 5;
                            flashTimer -= elapsedTime;
                        }
                        else
                        {
                            shakeX = 0;
                            shakeY = 0;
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

        if (!inMenu && 0 == busy && !topIsModal() && (STATE_MENU & currentState) == 0)
        {
            if (hasSelection())
            {
                if (wrapEnabled)
                {
                    if (bottomBarHeight < 27)
                    {
                        bottomBarHeight += Math.max((elapsedTime * 25) / 1000, 1);
                    }

                    if (bottomBarHeight > 27)
                    {
                        bottomBarHeight = 27;
                    }
                }
                else
                {
                    if (bottomBarHeight > 0)
                    {
                        bottomBarHeight -= Math.max((elapsedTime * 25) / 1000, 1);
                    }

                    if (bottomBarHeight <= 0)
                    {
                        bottomBarHeight = 0;
                        endSelection();
                    }
                }
            }

            updateChildren(elapsedTime);
        }

        if (!inMenu && busy == 0 && (currentState & STATE_PAUSED) != 0 && wasKeyPressed(-6))
        {
            if (softKeyValues[0] == 12)
            {
                clearAllKeys();
                toggleMenu();
            }
        }

        if (inMenu)
        {
            if (menuPending)
            {
                if (isMenuKeyPressed())
                {
                    activeGroup = 0;
                    dismissText();
                    menuPending = false;
                }

                tickState(0);
            }
        }
        else if (!topIsModal() && (stateFlags & STATE_BRIEFING) == 0)
        {
            if (0 == busy)
            {
                updateBullets(elapsedTime);
                updateEffects(elapsedTime);
                updateTimers(elapsedTime);
            }

            if (!isDirty())
            {
                if (busy > 0)
                {
                    // 1 while the last page of the text box is shown
                    int readyState = 1;
                    lastFrameTime = 0;

                    if (null != textLines)
                    {
                        if (firstLine + visibleLines < textLines.size())
                        {
                            readyState = 0;
                        }

                        if (isGameActionPressed(1))
                        {
                            firstLine = firstLine
                                        - visibleLines >= 0 ? firstLine - visibleLines : 0;
                        }
                        else if (isGameActionPressed(6)
                                 || isGameActionPressed(8)
                                 || wasKeyPressed(-6))
                        {
                            firstLine = (readyState != 0) ? firstLine : firstLine + visibleLines;
                        }
                    }

                    if (textBoxTime >= 1000)
                    {
                        int lsk = (readyState != 0) ? 3 : 6;
                        int rsk = (firstLine + visibleLines < textLines.size()) ? 4 : -1;
                        setSoftKeys(lsk, rsk);

                        if ((readyState != 0
                                && (isGameActionPressed(8)
                                    || wasKeyPressed(-6)))
                            || (softKeyValues[1] == 4 && wasKeyPressed(-7)))
                        {
                            super.closeTextBox();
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
                                setState(callbackId, (highlight == 31 ? backOptions : null));

                                break;
                            }

                            if (-1 != highlight)
                            {
                                if (isGameActionPressed(8)
                                        || wasKeyPressed(-6))
                                {
                                    switch (highlight)
                                    {
                                        case 15 :
                                        {
                                            selectedSlot = -1;
                                            setState(callbackId, ackPath);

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
                                            setState(callbackId, null);

                                            break;
                                        }

                                        case 203 :
                                        {
                                            openUrl(RedFaction.gameLinkUrls[RedFaction.pendingCount]);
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
                                tickState(elapsedTime);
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
                                    if ('\u0000' != pendingChar)
                                    {
                                        pendingChar = 0;
                                    }
                                    else if (inputBuffer.length() > 0)
                                    {
                                        inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                                        inputText = inputBuffer.toString();
                                    }
                                    else
                                    {
                                        switch (spawnQueueA[0])
                                        {
                                            case 31 :
                                            {
                                                setState(17, backOptions);

                                                break;
                                            }

                                            case 40 :
                                            {
                                                setState(17, dialogOptions);

                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                appendPendingChar();

                                if (inputText.length() > 0)
                                {
                                    playerName = inputText;

                                    switch (spawnQueueA[0])
                                    {
                                        case 31 :
                                        {
                                            GameScreen.stopAllPlayers();
                                            this.resetState();
                                            this.saveSlots = new int[levelCounts.length][5];
                                            this.musicVolume = this.defaultMusicVolume;
                                            this.startChapter(false);

                                            break;
                                        }

                                        case 40 :
                                        {
                                            setState(17, dialogOptions);

                                            break;
                                        }
                                    }
                                }
                            }

                            // a pending key character is committed after one second
                            if ((int) (now() - lastDigitTime) >= 1000)
                            {
                                appendPendingChar();
                            }

                            boolean isEmpty = (inputBuffer.length() == 0) && (pendingChar == '\u0000');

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
                                setState(17, backOptions);
                            }

                            if (isGameActionPressed(1))
                            {
                                activeGroup--;
                            }
                            else if (isGameActionPressed(6))
                            {
                                activeGroup++;
                            }
                            else if ((isGameActionPressed(8) || wasKeyPressed(-6))
                                     && activeGroup >= 0 && activeGroup < slotCount)
                            {
                                popSoftKeys();
                                selectedSlot = (byte) activeGroup;
                                switchState(17, (int[]) null);
                                setMenuItems(ackPath);
                            }

                            if (activeGroup < 0)
                            {
                                activeGroup = 0;
                            }
                            else if (activeGroup > slotCount - 1)
                            {
                                activeGroup = slotCount - 1;
                            }

                            break;
                        }

                        case 22:
                        {
                        	sequenceTime += elapsedTime;

                        	if(isGameActionPressed(8))
                	        {
                	        	sequenceTime = activeTable[sequenceStep][0];
                	        }
                        	
                        	if(sequenceTime >= activeTable[sequenceStep][0])
                        	{
                        		sequenceStep++;
                        		sequenceTime = 0;
                        		
                        		if(sequenceStep == activeTable.length)
                        		{
                        			switch(sequenceEndAction)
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
                            extraFlags -= elapsedTime;

                            Vector pawns = actors;
                            int size = pawns.size();

                            nextActor:
                            for (int i = 0; i < size; i++)
                            {
                                Unit unit = (Unit) pawns.elementAt(i);

                                // only actors not yet used up and within the player's reach
                                if (((unit.flags | unit.stats.behaviorFlags) & 0x4000) == 0
                                        && unit.distanceTo(player) <= 2 * player.stats.range)
                                {
                                    switch (unit.stats.type)
                                    {
                                        case 15:
                                            if (!player.damage(unit.value, false))
                                            {
                                                continue;
                                            }
                                            break;

                                        case 16:
                                            if (!player.addItem(1, unit.value))
                                            {
                                                continue;
                                            }
                                            break;

                                        case 46:
                                            if (Unit.currentSection() != Unit.lastSection)
                                            {
                                                Unit.lastSection = Unit.currentSection();
                                                break;
                                            }
                                            continue;

                                        case 57:
                                            if (!player.addItem(2, unit.value))
                                            {
                                                continue;
                                            }
                                            break;

                                        case 58:
                                            if (!player.addItem(3, unit.value))
                                            {
                                                continue;
                                            }
                                            break;

                                        default:
                                            if (0 != (unit.typeFlags & 0x200) && 1 == unit.getState())
                                            {
                                                interactWith(unit);
                                                break;
                                            }
                                            continue;
                                    }

                                    if (((unit.flags | unit.stats.behaviorFlags) & 0x8000) != 0)
                                    {
                                        // grouped actors fire their event only once every member is used up
                                        unit.flags |= 0x4020;
                                        eventList.removeAllElements();

                                        for (int j = 0; j < objects.size(); j++)
                                        {
                                            Unit member = (Unit) objects.elementAt(j);

                                            if (member.stats.type == unit.stats.type && member.hasFlag(32768))
                                            {
                                                if (!member.hasFlag(16384))
                                                {
                                                    continue nextActor;
                                                }

                                                eventList.addElement(member);
                                            }
                                        }

                                        triggerEvent(15000, ((Unit) eventList.elementAt(randomInt(eventList.size()))).eventId, 6, 16416, 0);
                                    }
                                    else
                                    {
                                        triggerEvent(0, -1, 0, unit.eventId, 0);
                                    }
                                }
                            }

                            if (flashTimer > 0)
                            {
                                cameraOffsetX = randomInt(offsetY << 1) - offsetY;
                                cameraOffsetY = randomInt(offsetY << 1) - offsetY;
                                flashTimer -= elapsedTime;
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
                        	runTime += elapsedTime;
                        	attackTimer -= elapsedTime;
                        	
                        	finishBriefing();
                        	
                        	bonusRound = bonusRound + elapsedTime * (1 - scrollDirection);
                        	directionTimer = directionTimer - elapsedTime;
                        	
                        	if(directionTimer <= 0)
                        	{
                        		if(scrollDirection == 1)
                        		{
                        			scrollDirection = (randomInt(2) == 0) ? 0 : 2;
                        			directionTimer = 5000;
                        		}
                        		else
                        		{
                        			scrollDirection = 1;
                        			directionTimer = 2500;
                        		}
                        	}
                            
                        	elapsedTicks = (currentSpeed * frameTime) / 1000L;
                        	
                        	Vector pawns = actors;
                        	int size = pawns.size();
                        	
                        	// spawns every wave whose delay has passed
                        	while((spawnIndex < spawnWaves[currentChapter].length) && (spawnWaves[currentChapter][spawnIndex][0] <= runTime - lastSpawnTime))
                        	{
                        		lastSpawnTime = runTime;
                        		
                        		int[] data = spawnWaves[currentChapter][spawnIndex];
                        		
                        		movePos[0] = intToFixed(data[3]);
                        		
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
                        		spawnIndex++;
                        	}
                        	
                        	while((speedIndex < speedChanges[currentChapter].length) && (speedChanges[currentChapter][speedIndex][0] <= runTime - lastSpeedChange))
                        	{
                        		lastSpeedChange = runTime;
                                currentSpeed = speedChanges[currentChapter][speedIndex][1];
                        		speedIndex++;
                        	}
                        	
                        	if(player != null)
                        	{               		
                        		for(int i = 0; i < size; i++)
                        		{
                        			Unit unit = (Unit) pawns.elementAt(i);
                        			
                        			if(unit.stats.hasFlag(1) && unit.isAlive())
                        			{
                        				if(unit.pos[1] < 6553600)
                        				{
                        					unit.flags |= 1;
                        				}
                        				else
                        				{
                        					unit.flags &= ~1;
                        				}
                        				
                        				if(1 == unit.getState())
                        				{    					
                        					int endPos = unit.stats.hasFlag(128) ? 7864320 : 8519680;
                        					
                        					// an enemy that got through hurts the player
                        					if(unit.pos[1] >= endPos)
                        					{
                        						unit.setState(6);
                        						
                        						if(unit.stats.hasFlag(128))
                        						{
                        							player.damage(-8, false);
                        						}
                        						else
                        						{
                        							player.damage(-5, false);
                        						}
                        						
                        						alarmTimer = 300;
                        					}
                        				}
                        			}                		
                        		}
                        		
                        		if(alarmTimer > 0)
                        		{
                        			menuState = randomInt(10) - 5;
                        			menuCursor = randomInt(10) - 5;
                        			alarmTimer -= elapsedTime;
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
                        			Unit pawn = null;
                        			
                        			for(int i = 0; i < size; i++)
                        			{
                        				Unit unit = (Unit) pawns.elementAt(i);
                        				
                        				if(unit.stats.hasFlag(1) && unit.isAlive())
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
                        				pawn.damage(-10, false);
                        				player.tryMoveTo(pawn.pos, 0);
                        				attackTimer = 200;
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

        if (messageCount > 0)
        {
            messageCount -= elapsedTime;

            if (messageCount <= 0)
            {
                if (!messages.isEmpty())
                {
                    messages.removeElementAt(0);
                }

                if (!messages.isEmpty())
                {
                    messageCount = 1000;
                }
            }
        }

        if (!inMenu)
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
                    Unit unit = (Unit) objects.elementAt(i);

                    if (0 != (unit.stats.displayFlags & 64))
                    {
                        actors.addElement(unit);
                    }
                    else
                    {
                        unit.fillPos(movePos, 1);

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
