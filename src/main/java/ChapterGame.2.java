import java.util.Stack;
import java.util.Vector;

public final class ChapterGame extends GameScreen
{
	private int menuIndex;

	protected final void enterState( int newState, int[] data )
	{
		// While loadTarget is positive the whole transition is dropped, so neither the old state's
		// teardown nor the new state's setup runs.
		if ( loadTarget > 0 )
		{
			return;
		}
		// leave the current state
		switch ( currentState )
		{
		case 17:
			popConditionSet();
			break;
		case 18:
			dismissText();
			break;
		case 19:
			textBuffer = null;
			popSoftKeys();
			break;
		case 20:
			historyCount = 0;
			historyIndex = 0;
			popSoftKeys();
			break;
		case 21:
			historyCount = 0;
			historyIndex = 0;
			popSoftKeys();
			break;
		case 22:
			// Must mirror the image refs added for each captionIndex on entry (0 adds 2 and 20, 1
			// adds 2).
			switch ( captionIndex )
			{
			case 1:
				releaseImage( 2 );
				break;
			case 0:
				releaseImage( 2 );
				releaseImage( 20 );
				break;
			}
			break;
		case 23:
			popSoftKeys();
			break;
		case 24:
			popSoftKeys();
			clearAllKeys();
			break;
		case 41:
			// Releases the same levelSizes row that entry added, so menuIndex must not change
			// while in 41 or 42.
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				releaseImage(levelSizes[menuIndex][k]);
			}
			closeBlockStream();
			releaseBuffers();
			gameState = null;
			break;
		case 42:
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				releaseImage(levelSizes[menuIndex][k]);
			}
			closeBlockStream();
			releaseBuffers();
			break;
		}
		audioPlayer.size = 0;
		objects.removeAllElements();
		actors.removeAllElements();
		player = null;
		// currentState stays at the neutral 16 during setup and only takes newState at the end.
		currentState = 16;
		// Only states without bit 0x10 (41 = 0x29, 42 = 0x2A) show the loading screen, and they
		// need data[0] to be a valid chapterNames index.
		if ( 0 == ( newState & 0x10 ) )
		{
			beginLoading(chapterNames[data[0]], false);
			if (!paused2)
			{
				System.gc();
				paused2 = true;
			}
		}
		
		resetTiming();
		fps = newState;
		spawnQueueA = spawnQueueB = data;
		int id = newState;
		objects.removeAllElements();
		actorCount = 1000;
		actors.removeAllElements();

		// set up the new state
		switch ( id )
		{
		case 17:
			if ( null != spawnQueueA )
			{
				setConditionSet( spawnQueueA );
			}
			else
			{
				setConditionSet( keyCodesA );
			}
			break;
		case 18:
			// Layout: [0] text param, [1] text id, then optional [2] highlight (default -1), [3]
			// callback id (default 17) and [4] a nonzero value that turns on auto-scroll.
			fireTimer = spawnQueueA[0];
			if ( spawnQueueA.length > 2 )
			{
				selectedWeapon = spawnQueueA[2];
			}
			else
			{
				selectedWeapon = -1;
			}
			if ( spawnQueueA.length > 3 )
			{
				switchTimer = spawnQueueA[3];
			}
			else
			{
				switchTimer = 17;
			}
			if ( 46 != spawnQueueA[1] )
			{
				showText( getSoftKeyText( spawnQueueA[1] ) );
			}
			else
			{
				// Text 46 takes the version in its first slot; "1.0" is used when the property is
				// absent.
				String version = midlet.getAppProperty( "MIDlet-Version" );
				if ( null == version )
				{
					version = "1.0";
				}
				showText( formatString( getSoftKeyText( spawnQueueA[1] ), new Object[] { version } ) );
			}
			if ( spawnQueueA.length > 4 && spawnQueueA[4] != 0 )
			{
				textEntryActive = true;
				// 1310720 is 20 << 16, i.e. 20 in 16.16 fixed point.
				textX = 1310720;
				textY = 0;
				textMaxLength = toFixed( getFontHeight( 0 ) * weaponList.size() + 184 );
			}
			chooseMenuState();
			break;
		case 19:
			lastKeyChar = '\0';
			textBuffer = new StringBuffer( playerName.equals( "" ) ? getSoftKeyText( 59 ) : playerName );
			textResult = textBuffer.toString();
			lastKeyCode = 8;
			pushSoftKeys( playerName == "" ? -1 : 3, playerName == "" ? 10 : 7 );
			break;
		case 20:
			historyCount = 0;
			boolean isPartialRecord = false;
			if ( null != spawnQueueA )
			{
				isPartialRecord = spawnQueueA[0] != 0;
			}
			if ( isPartialRecord )
			{
				insert_highscore( playerName, sumColumn( 0 ) );
			}
			pushSoftKeys( ( highScoreNames.length > 0 ) ? 13 : -1, isPartialRecord ? 11 : 10 );
			break;
		case 21:
			selectedSlot = -1;
			pushSoftKeys( 5, 10 );
			historyCount = 0;
			historyIndex = 0;
			pendingSlot = extraSetting;
			break;
		case 22:
			stopAllPlayers();
			captionIndex = spawnQueueA[0];
			captionTimer = 0;
			captionY = 0;
			switch ( captionIndex )
			{
			case 0:
				addImageRef( 2 );
				addImageRef( 20 );
				loadImages( false, 0, 0 );
				captions = introCaptions;
				break;
			case 1:
				addImageRef( 2 );
				loadImages( false, 0, 0 );
				captions = outroCaptions;
				break;
			}
			break;
		case 23:
			pushSoftKeys( 8, 9 );
			break;
		case 24:
			pushSoftKeys( 3, -1 );
			break;
		case 41:
			defaultMatrix = fixedConstants;
			frameCounter = 1;
			menuState = 0;
			menuCursor = 0;
			animPhase = viewWidth = screenWidth;
			menuCount = viewHeight = screenHeight;
			reserved |= 0x1001;
			menuIndex = categoryIndex;
			pointerX = 0;
			if ( null == gameState )
			{
				gameState = new Level();
			}
			gameState.loadLevel( spawnQueueA[1] );
			onSoundProgress( 100 );
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				addImageRef(levelSizes[menuIndex][k]);
			}
			statKills = 0;
			statScore = 100;
			statTime = 900;
			statsShown = true;
			break;
		case 42:
			defaultMatrix = fadeParams;
			frameCounter = 4;
			menuState = 0;
			menuCursor = 0;
			animPhase = viewWidth = screenWidth;
			menuCount = viewHeight = screenHeight;
			menuIndex = categoryIndex;
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				addImageRef(levelSizes[menuIndex][k]);
			}
			statKills = 0;
			statScore = 100;
			statTime = 900;
			statsSaved = true;
			break;
		}
		currentState = newState;
		// Cases 41 and 42 set statsShown or statsSaved, which skips endLoading here for those states.
		if ( 0 == ( newState & 0x10 ) && !statsShown && !statsSaved )
		{
			endLoading( true );
		}
		ConsoleLog.logMemory();
	}

	void setState( int newState, int[] data )
	{
		// Records the pending state and its data without running any exit or entry steps.
		fps = newState;
		spawnQueueB = data;
	}

	public final void resetTiming()
	{
		super.resetTiming();
		endSelection();
		reserved = 0;
		menuState = 0;
		menuCursor = 0;
		cursorX = 0;
		cursorY = 0;
		activeIndex = -1;
		cameraY = -1;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		animPhase = viewWidth = screenWidth;
		menuCount = viewHeight = screenHeight;
		// Queued dialogs are cleared before the stack is drained, so none of them survive a reset.
		callbackStack.removeAllElements();
		while ( !actionStack.empty() )
		{
			popState();
		}
		if ( messages != null )
		{
			messages.removeAllElements();
		}

		listIndex = 0;

		rng.size = 0;
		for ( int i = 0; i < cooldowns.length; i++ )
		{
			cooldowns[i] = 0;
		}

		// Assumes effectSlots has at least 128 non-null entries and bullets at least 32 rows of at
		// least 7 columns.
		for ( int i = 0; i < 128; i++ )
		{
			effectSlots[i].reset();
		}

		for ( int i = 0; i < 32; i++ )
		{
			bullets[i][6] = -1;
		}
		// drain every pushed soft key set
		while ( null != popSoftKeys() )
		{
		}
		totalTime = 0L;
		totalFrames = 0;
		skipPauseOnResume = false;
	}

	private boolean canOpenDialog()
	{
		// The pause dialog 6 opens only once, only in 0x10 states other than 22 and 23, and only
		// when not busy.
		return currentDialogId() != 6 && 0 != ( currentState & 0x10 ) && currentState != 22 && currentState != 23 && 0 == loadTarget;
	}

	protected final boolean shouldPauseSound()
	{
		return false;
	}

	protected final void onPauseHook()
	{
		if ( canOpenDialog() )
		{
			pushDialog( 6, (Object[])null );
		}
	}

	protected final void pointerReleased( int x, int y )
	{
		// Assumes a 240-wide screen: the strip below y 270 maps its left and right ends to soft
		// keys -6 and -7.
		if ( y > 270 )
		{
			if ( x < 60 )
			{
				keyReleased( -6 );
				return;
			}
			else if ( x > 180 )
			{
				keyReleased( -7 );
				return;
			}
		}
		if ( currentState == 41 || currentState == 42 )
		{
			// Two 40-pixel buttons at y 60..100, left one (x 10..50) sends KEY_STAR 42 and right
			// one (x 190..230) KEY_POUND 35; the top-left 60x60 corner sends KEY_NUM0 48.
			if ( y >= fadeDelay && y <= fadeDelay + fadeLength )
			{
				if ( x >= fadeStep && x <= fadeStep + fadeLength )
				{
					keyReleased( 42 );
					return;
				}
				else if ( x >= ( 240 - fadeStep - fadeLength ) && x <= ( 240 - fadeStep ) )
				{
					keyReleased( 35 );
					return;
				}
			}
			else if ( x < 60 && y < 60 )
			{
				keyReleased( 48 );
				return;
			}
		}
	}

	protected final void pointerPressed( int x, int y )
	{
		if ( y > 270 )
		{
			if ( x < 60 )
			{
				keyPressed( -6 );
				return;
			}
			else if ( x > 180 )
			{
				keyPressed( -7 );
				return;
			}
		}
		if ( currentState == 41 || currentState == 42 )
		{
			// Must use the same geometry as pointerReleased so a press and its release hit the
			// same key.
			if ( y >= fadeDelay && y <= fadeDelay + fadeLength )
			{
				if ( x >= fadeStep && x <= fadeStep + fadeLength )
				{
					keyPressed( 42 );
					return;
				}
				else if ( x >= ( 240 - fadeStep - fadeLength ) && x <= ( 240 - fadeStep ) )
				{
					keyPressed( 35 );
					return;
				}
			}
			else if ( x < 60 && y < 60 )
			{
				keyPressed( 48 );
				return;
			}
		}
	}

	private void stopAllSounds( boolean win )
	{
		// Bit 0x20 is set only in the game states 41 and 42, whose soft keys are removed before
		// the result dialog is pushed.
		if ( 0 != ( 0x20 & currentState ) )
		{
			popSoftKeys();
		}
		if ( hasSelection() )
		{
			endSelection();
		}
		if ( win )
		{
			pushDialog( 1, (Object[])null );
		}
		else
		{
			pushDialog( 2, (Object[])null );
		}
	}

	private void pushDialog( int dialogType, Object[] prevData )
	{
		// A refused dialog is queued with its data and is not lost; a refused dialog 0 from
		// enterBriefing is neither pushed nor queued.
		if ( !canPush( dialogType ) )
		{
			// queue the dialog until it can be shown
			callbackStack.push( new Object[] { new Integer( dialogType ), prevData } );
			return;
		}
		Object[] newDialog = new Object[3];
		// dialogType must be 0..6, the rows of dialogFlagTable; column 0 holds the dialog flags
		// and column 1 a drawLock value applied when nonzero.
		int flags = dialogFlagTable[ dialogType ][ 0 ];

		switch ( dialogType )
		{
		case 0:
			if ( !enterBriefing( prevData ) )
			{
				return;
			}
			break;
		case 1:
			if ( currentState == 42 )
			{
				weaponAmmo = weaponIdsLimited;
			}
			else
			{
				weaponAmmo = weaponIdsFull;
			}
			pushSoftKeys( 15, 5 );
			requestSound( 6 );
			int total = computeScore();
			// A new best replaces the slot with total plus stats[2..5], five values in all.
			if (total > saveSlots[categoryIndex][0])
			{
				int[] record = new int[] {total,
					stats[2], stats[3], stats[4], stats[5]};
				System.arraycopy( record, 0, saveSlots[categoryIndex], 0, 5 );
				saveRecord();
			}
			break;
		case 2:
			setConditionSet( keyCodesD );
			pushSoftKeys( 3, -1 );
			break;
		case 3:
			selectedWeapon = -1;
			setWrappedText( chapterNames[menuIndex], 220, 131, 1 );
			chooseMenuState();
			break;
		case 4:
			floatingTexts = wrapText( getSoftKeyText( captionCount ), 2, 207 );
			pushSoftKeys( 8, 9 );
			break;
		case 5:
			break;
		case 6:
			pauseActive = true;
			pushSoftKeys( -1, -1 );
			break;
		default:
			ConsoleLog.print( "Dialogs_Create: Invalid Dialog ID " + dialogType );
			return;
		}

		newDialog[0] = new Integer( dialogType );
		newDialog[1] = new Integer( flags );
		newDialog[2] = null;
		actionStack.push( newDialog );
		
		if ( 0 != dialogFlagTable[ dialogType ][ 1 ] )
		{
			drawLock = dialogFlagTable[ dialogType ][ 1 ];
		}

		// Key state held before the dialog is cleared so it does not act on the new dialog.
		clearAllKeys();
	}

	private int currentDialogId()
	{
		if( actionStack.empty() )
		{
			// -1 means no dialog is open.
			return -1;
		}
		return ( (Integer)( ( (Object[])actionStack.peek() )[0] ) ).intValue();
	}

	private boolean hasBlockingDialog()
	{
		int size = actionStack.size();
		for ( int i = 0; i < size; i++ )
		{
			Object[] element = (Object[])actionStack.elementAt( i );
			// Bit 1 of a dialog's flags marks it as blocking.
			if ( 0 != ( 1 & ( ( (Integer)element[1] ).intValue() ) ) )
			{
				return true;
			}
		}
		return false;
	}

	private boolean topIsModal()
	{
		if ( !actionStack.empty() )
		{
			Object[] top = (Object[])actionStack.peek();
			// A top dialog without bit 2 counts as modal; bit 0x20 makes it an overlay, bit 0x10
			// lets it pass as not an overlay.
			if ( 0 == ( 2 & ( ( (Integer)top[1] ).intValue() ) ) )
			{
				return true;
			}
		}
		return false;
	}

	private boolean topIsOverlay()
	{
		return topIsModal() && 0 != ( 0x20 & ( ( (Integer)( (Object[])actionStack.peek() )[1] ).intValue() ) );
	}

	private boolean topIsNotOverlay()
	{
		return ( !topIsModal() ) || ( 0 != ( 0x10 & ( ( (Integer)( (Object[])actionStack.peek() )[1] ).intValue() ) ) );
	}

	private boolean canPush( int dialogType )
	{
		if ( loadTarget > 0 )
		{
			return false;
		}
		int size = actionStack.size();
		for ( int i = 0; i < size; i++ )
		{
			Object[] element = (Object[])actionStack.elementAt( i );

			int flags = ( (Integer)element[1] ).intValue();
			// No dialog type is stacked twice; a duplicate is refused and pushDialog queues it.
			if ( dialogType == ( ( (Integer)element[0] ).intValue() ) )
			{
				return false;
			}
			else if ( 0 != ( 4 & dialogFlagTable[ dialogType ][ 0 ] ) )
			{
				if ( 0 == ( 2 & flags ) || 0 != dialogFlagTable[ dialogType ][ 0 ] )
				{
					return false;
				}
			}
		}
		return true;
	}

	private static boolean matchesFlags( int dialogFlags, int flagMask )
	{
		switch ( flagMask )
		{
		// Mask 1 matches dialogs without bit 8, mask 4 those with it; any other mask never
		// matches.
		case 1:
			return 0 == ( 8 & dialogFlags );
		case 4:
			return 0 != ( 8 & dialogFlags );
		}
		return false;
	}

}
