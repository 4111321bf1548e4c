import java.util.Stack;
import java.util.Vector;

public final class ChapterGame extends GameScreen
{
	public static ChapterGame current;
	private static int[] vec3A = new int[3];
	private static int[] vec3B = new int[3];
	private static int[] vec4A = new int[4];
	private static int[] vec4B = new int[4];
	private int flags;
	protected TileMap gameState;
	private int cursorX;
	private int cursorY;
	private int activeIndex;
	private int cameraY;
	protected int cameraOffsetX;
	protected int cameraOffsetY;
	private int[][] gridMatrix = new int[15][3];
	private int viewY;
	private int animPhase;
	private int menuCount;
	private int menuState;
	private int menuCursor;
	private int viewWidth;
	private int viewHeight;
	private static boolean globalFlag;
	private static IntList audioPlayer = new IntList();
	protected static int currentState = 16;
	private int fps = 16;
	private int[] spawnQueueA = null;
	private int[] spawnQueueB = null;
	private boolean gcDone = false;
	private ComponentData[] spriteTable;
	private int actorCount;
	private Vector objects = new Vector();
	public Unit player;
	private Vector actors = new Vector();
	private static final int[][] dialogFlagTable = { { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 }, { 40, 0, 0 }, { 8, 1, 1 }, { 17, 1, 1 }, { 1, 0, 0 } };
	private Stack actionStack = new Stack();
	private Stack callbackStack = new Stack();
	private Vector messages;
	private int listIndex;
	private IntList rng = new IntList();
	private int[] cooldowns = new int[5];
	private static CellRef[] effectSlots;
	private int[][] bullets;
	private String playerName = "";
	private int[][] saveSlots;
	private String[] highScoreNames;
	private static int[][] levelSizes;
	protected static int[][] chapterLinks;
	private static String[] chapterNames;
	byte categoryIndex;
	private static int[] defaultConditions = { 201, 200, 29, 34, 18, 27, 28, 202, 16 };
	private static int[] defeatConditions = { 33, 32, 19 };
	private int activeGroup = 0;
	private int frameCount2 = 0;
	int counter = 0;
	private static int[] physicsConsts = { 988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453 };
	private int flashTimer;
	private int menuIndex;
	private int animStart = 0;
	private int animLength = 0;
	private int animDuration = 0;
	private boolean flagA = false;
	private boolean flagB = false;
	public int[] stats = new int[7];
	private int busy;
	private boolean finished;
	private static final int[] victoryCodes = { 76, 77, 80, 81, 82, 84, 85, 87 };
	private static final int[] combatVictoryCodes = { 76, 77, 81, 83, 86, 87 };
	private int[] activeCodes;
	private Vector textLines;
	private int highlight;
	private int callbackId;
	private int textParam;
	private boolean autoScroll;
	private int scrollY;
	private int scrollOffset;
	private int scrollLength;
	private StringBuffer inputBuffer;
	private String inputText;
	private int maxInputLength;
	private char pendingChar;
	private byte pendingChoice = -1;
	private byte defaultChoice = 0;
	private byte choice;
	private static final int[][] dialogTableA = { { 2000, 0, 1123, 152, 0xffffff }, { 2000, 0, 1119, 152, 0xffffff }, { 2000, 0, 1126, 152, 0xffffff } };
	private static final int[][] dialogTableB = { { 2000, 0, 1122, 152, 0xffffff } };
	private int introType;
	private int frameIndex;
	private int introStep;
	private int[][] activeTable;
	private int messageTextId;
	private Vector listData;
	private static int[] colorTable = { 39321600, 11141120, 216268800, 139 };
	private static int[] activeSpeed = defaultSpeed = new int[] { 0x00100000, 0, 0, 0x00100000, 0x00001000, 0, 0, 0x00001000 };
	private int imageWidth = 10;
	private int imageHeight = 60;
	private int buttonSize = 40;

	protected final void enterState( int newState, int[] data )
	{
		// While busy is positive the whole transition is dropped, so neither the old state's
		// teardown nor the new state's setup runs.
		if ( busy > 0 )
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
			inputBuffer = null;
			popSoftKeys();
			break;
		case 20:
			activeGroup = 0;
			frameCount2 = 0;
			popSoftKeys();
			break;
		case 21:
			activeGroup = 0;
			frameCount2 = 0;
			popSoftKeys();
			break;
		case 22:
			// Must mirror the image refs added for each introType on entry (0 adds 2 and 20, 1
			// adds 2).
			switch ( introType )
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
			if (!gcDone)
			{
				System.gc();
				gcDone = true;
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
				setConditionSet( defaultConditions );
			}
			break;
		case 18:
			// Layout: [0] text param, [1] text id, then optional [2] highlight (default -1), [3]
			// callback id (default 17) and [4] a nonzero value that turns on auto-scroll.
			textParam = spawnQueueA[0];
			if ( spawnQueueA.length > 2 )
			{
				highlight = spawnQueueA[2];
			}
			else
			{
				highlight = -1;
			}
			if ( spawnQueueA.length > 3 )
			{
				callbackId = spawnQueueA[3];
			}
			else
			{
				callbackId = 17;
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
				autoScroll = true;
				// 1310720 is 20 << 16, i.e. 20 in 16.16 fixed point.
				scrollY = 1310720;
				scrollOffset = 0;
				scrollLength = scaleValue( fontHeight( 0 ) * textLines.size() + 184 );
			}
			chooseMenuState();
			break;
		case 19:
			pendingChar = '\0';
			inputBuffer = new StringBuffer( playerName.equals( "" ) ? getSoftKeyText( 59 ) : playerName );
			inputText = inputBuffer.toString();
			maxInputLength = 8;
			pushSoftKeys( playerName == "" ? -1 : 3, playerName == "" ? 10 : 7 );
			break;
		case 20:
			activeGroup = 0;
			boolean isPartialRecord = false;
			if ( null != spawnQueueA )
			{
				isPartialRecord = spawnQueueA[0] != 0;
			}
			if ( isPartialRecord )
			{
				insertHighScore( playerName, sumColumn( 0 ) );
			}
			pushSoftKeys( ( highScoreNames.length > 0 ) ? 13 : -1, isPartialRecord ? 11 : 10 );
			break;
		case 21:
			pendingChoice = -1;
			pushSoftKeys( 5, 10 );
			activeGroup = 0;
			frameCount2 = 0;
			choice = defaultChoice;
			break;
		case 22:
			stopAllPlayers();
			introType = spawnQueueA[0];
			frameIndex = 0;
			introStep = 0;
			switch ( introType )
			{
			case 0:
				addImageRef( 2 );
				addImageRef( 20 );
				loadImages( false, 0, 0 );
				activeTable = dialogTableA;
				break;
			case 1:
				addImageRef( 2 );
				loadImages( false, 0, 0 );
				activeTable = dialogTableB;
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
			activeSpeed = physicsConsts;
			counter = 1;
			menuState = 0;
			menuCursor = 0;
			animPhase = viewWidth = S_WIDTH;
			menuCount = viewHeight = S_HEIGHT;
			flags |= 0x1001;
			menuIndex = categoryIndex;
			flashTimer = 0;
			if ( null == gameState )
			{
				gameState = new TileMap();
			}
			gameState.loadLevel( spawnQueueA[1] );
			onSoundProgress( 100 );
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				addImageRef(levelSizes[menuIndex][k]);
			}
			animStart = 0;
			animLength = 100;
			animDuration = 900;
			flagA = true;
			break;
		case 42:
			activeSpeed = colorTable;
			counter = 4;
			menuState = 0;
			menuCursor = 0;
			animPhase = viewWidth = S_WIDTH;
			menuCount = viewHeight = S_HEIGHT;
			menuIndex = categoryIndex;
			for (int k = 0; k < levelSizes[menuIndex].length; ++k)
			{
				addImageRef(levelSizes[menuIndex][k]);
			}
			animStart = 0;
			animLength = 100;
			animDuration = 900;
			flagB = true;
			break;
		}
		currentState = newState;
		// Cases 41 and 42 set flagA or flagB, which skips endLoading here for those states.
		if ( 0 == ( newState & 0x10 ) && !flagA && !flagB )
		{
			endLoading( true );
		}
		ConsoleLog.logMemory();
	}

	private void setState( int newState, int[] data )
	{
		// Records the pending state and its data without running any exit or entry steps.
		fps = newState;
		spawnQueueB = data;
	}

	public final void resetTiming()
	{
		super.resetTiming();
		endSelection();
		flags = 0;
		menuState = 0;
		menuCursor = 0;
		cursorX = 0;
		cursorY = 0;
		activeIndex = -1;
		cameraY = -1;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		animPhase = viewWidth = S_WIDTH;
		menuCount = viewHeight = S_HEIGHT;
		// Queued dialogs are cleared before the stack is drained, so none of them survive a reset.
		callbackStack.removeAllElements();
		while ( !actionStack.empty() )
		{
			popDialog();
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
		finished = false;
	}

	private boolean canOpenDialog()
	{
		// The pause dialog 6 opens only once, only in 0x10 states other than 22 and 23, and only
		// when not busy.
		return currentDialogId() != 6 && 0 != ( currentState & 0x10 ) && currentState != 22 && currentState != 23 && 0 == busy;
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
			if ( y >= imageHeight && y <= imageHeight + buttonSize )
			{
				if ( x >= imageWidth && x <= imageWidth + buttonSize )
				{
					keyReleased( 42 );
					return;
				}
				else if ( x >= ( 240 - imageWidth - buttonSize ) && x <= ( 240 - imageWidth ) )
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
			if ( y >= imageHeight && y <= imageHeight + buttonSize )
			{
				if ( x >= imageWidth && x <= imageWidth + buttonSize )
				{
					keyPressed( 42 );
					return;
				}
				else if ( x >= ( 240 - imageWidth - buttonSize ) && x <= ( 240 - imageWidth ) )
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
		// prepareDialog is neither pushed nor queued.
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
			if ( !prepareDialog( prevData ) )
			{
				return;
			}
			break;
		case 1:
			if ( currentState == 42 )
			{
				activeCodes = combatVictoryCodes;
			}
			else
			{
				activeCodes = victoryCodes;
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
			setConditionSet( defeatConditions );
			pushSoftKeys( 3, -1 );
			break;
		case 3:
			highlight = -1;
			setWrappedText( chapterNames[menuIndex], 220, 131, 1 );
			chooseMenuState();
			break;
		case 4:
			listData = wrapText( getSoftKeyText( messageTextId ), 2, 207 );
			pushSoftKeys( 8, 9 );
			break;
		case 5:
			break;
		case 6:
			promoDismissed = true;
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
		if ( busy > 0 )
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
