import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class scene2x extends GameEngine
{
	private static int[] m_bulletPos = new int[ 3 ];
	private static int[] m_bulletBuf = new int[ 3 ];

	private static int[] m_clipRect = new int[ 4 ];
	private static int[] m_testRect = new int[ 4 ];

	public static scene2x current;

	private int	m_ModeFlags;

	protected Level		m_Level;
	private int			m_ViewAtWorldX;
	private int			m_ViewAtWorldY;

	protected int		m_screenOriginX;
	protected int		m_screenOriginY;
	private int			m_ViewOffsetX;
	private int			m_ViewOffsetY;
	private int			m_viewportWidth;
	private int			m_viewportHeight;
	public int			m_PlayerWorldX;
	public int			m_PlayerWorldY;

	protected static int GRID_CELL_WIDTH	= 16;

	private Vector m_Objects = new Vector();

	public Actor m_Player;

	private Vector m_Actors = new Vector();

	private int m_panelHeight = 0;

	private boolean m_bPanelRight = true;

	private int	m_focusPtr = -1;

	private boolean m_bHasDialogScene;
	private IntList m_ETA;
	private IntList m_fadeTimers;
	private IntList m_actionBuf;
	private IntList m_codeBuf;

	private IntList m_unstreamedObjectsList;
	private int[] m_ForcePlayerPositionInCell;
	private int m_StateFlags;

	private Vector m_Messages;
	private int m_HUDFadeTimer;
	private int m_ActiveMessage;

	private IntList EventsBuf = new IntList();
	private int[] m_scenePointers = new int[ 5 ];

	/*
	 * a generic array of cooldown timers
	 */
	private int[] m_CooldownTimers = new int[ 5 ];

	private int[] highScores;
	private String[] highScoreNames;

	byte m_Phase;
	int m_Counter = 0;

	private int[] coordBuffer = new int[ 3 ];
	private short savedPosition;
	private short savedCounter;
	private int m_ScriptValue;

	public int[] stats = new int[ 7 ];
	private int[] savedCounters = new int[ 7 ];

	private int m_gameLevel;
	private int animFrame;
	private int m_gameStep;
	private int m_randomValue;
	private int baseSpeed;
	private int m_bestValue;
	private int delay;
	private boolean m_gameFinished;
	private int m_gameTimer;

	public final void processTriggers( byte type )	// actions
	{
		if ( ! m_bHasDialogScene )
			return;
		for ( int i = 0; i < m_ETA.size; i++ )
		{
			int trigger = m_ETA.data[ i ];
			// A trigger record in m_fadeTimers is [type, flags, first action, last action
			// exclusive, params...]. It is tested only when the whole flag word is 0, so either
			// the disabled bit (1) or the off-screen bit (2, set in updateClipRects) keeps it from
			// firing.
			if ( m_fadeTimers.data[ trigger ] == type && m_fadeTimers.data[ trigger + 1 ] == 0 )
			{
				int[] triggerData = m_fadeTimers.data;
				int condition = triggerData[ trigger ];
				int params = trigger + 4;
				boolean fired;
				switch ( condition )
				{
				case 1:
					fired = true;
					break;
				case 2:
					fired = triggerData[ params ]		==	m_scenePointers[ 2 ]	&&
							triggerData[ params + 1 ]	==	m_scenePointers[ 3 ]	&&
							triggerData[ params + 2 ]	==	m_scenePointers[ 4 ];
					break;
				case 3:	// ACTION_COLLECTED
					fired = false;
					if ( null != m_unstreamedObjectsList )
					{
						fired = true;
						// Every listed id must be in the list. A count of 0 fires as long as the
						// list exists.
						int count = triggerData[ params ];
						for ( int j = 0; j < count; j++ )
						{
							if ( -1 == m_unstreamedObjectsList.indexOf( triggerData[ params + 1 + j ] ) )
							{
								fired = false;
								break;
							}
						}
					}
					break;
				case 4:	// ACTION_ENTER
				case 5:	// ACTION_LEAVE
				{
					int rectX = triggerData[ params ];
					int rectY = triggerData[ params + 1 ];
					int rectW = triggerData[ params + 2 ];
					int rectH = triggerData[ params + 3 ];
					int actorType = triggerData[ params + 4 ];
					int excludedType = triggerData[ params + 5 ];
					fired = false;
					int size = m_Actors.size();
					for ( int j = 0; j < size; j++ )
					{
						Actor actor = (Actor) m_Actors.elementAt( j );
						if ( ( 255 == actorType || actor.m_Type == actorType ) && actor.m_Type != excludedType )
						{
							int[] prevPos = actor.m_PrevPos;
							int[] pos = actor.m_Pos;
							boolean wasInside = prevPos[ 0 ] >= rectX && prevPos[ 1 ] >= rectY
									&& prevPos[ 0 ] < rectX + rectW && prevPos[ 1 ] < rectY + rectH;
							boolean isInside = pos[ 0 ] >= rectX && pos[ 1 ] >= rectY
									&& pos[ 0 ] < rectX + rectW && pos[ 1 ] < rectY + rectH;
							if ( condition == 4 ? ( isInside && ! wasInside ) : ( ! isInside && wasInside ) )
							{
								fired = true;
								break;
							}
							// With a specific actor type, only the first actor of that type is
							// tested. With 255, every actor is tested until one crosses the
							// rectangle edge.
							if ( 255 != actorType )
								break;
						}
					}
					break;
				}
				case 6:	// ACTION_STATE
					// Fires only when every bit of the mask is set in m_StateFlags. A mask of 0
					// always fires.
					fired = triggerData[ params ] == ( m_StateFlags & triggerData[ params ] );
					break;
				default:
					fired = false;
					break;
				}
				if ( fired )
				{
					// The flag word is set before the actions run, so an action that re-enters
					// processTriggers cannot fire this same trigger again. Only action 12 clears
					// it.
					m_fadeTimers.data[ trigger + 1 ] = 1;
					int first = m_fadeTimers.data[ trigger + 2 ];
					int last = m_fadeTimers.data[ trigger + 3 ];
					for ( int k = first; k < last; k++ )
					{
						int action = m_actionBuf.data[ k ];
						// Each action has its own try block, so one failing action is logged and
						// the rest still run.
						try
						{
							int[] code = m_codeBuf.data;
							int op = code[ action ];
							int args = action + 1;
							switch ( op )
							{
							case 1:
								stopAllSounds( 0 != code[ args ] );
								break;

							case 3:	// CODE_ACTION_HIDE_TILE_LAYER
							case 4:	// CODE_ACTION_SHOW_TILE_LAYER
								m_Level.setLayerVisibility( code[ args ], 3 == op ? (byte) 0 : (byte) 1 );
								break;

							case 5:	// CODE_ACTION_COLLECT
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int id = code[ args + 1 + n ];
									// Type 3 triggers are checked again only when the id was newly
									// added.
									if ( null == loadObjectAt( id )	&&	m_unstreamedObjectsList.addIfAbsent( id ) )
										processTriggers( (byte) 3 );
								}
								break;
							}

							case 6:	// CODE_ACTION_DESTROY
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int id = code[ args + 1 + n ];
									for ( int index = m_Objects.size() - 1; index >= 0; index-- )
									{
										Actor object;
										if ( ( object = (Actor) m_Objects.elementAt( index ) ).m_Type == id )
											removeObject( object );
									}
								}
								break;
							}

							case 7:
							case 8:
								pushDialog( 0, new Object[] { new Integer( code[ args ] ), new Integer( 0 ) } );
								break;

							case 9:
							case 10:
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int tile = code[ args + 1 + n ];
									m_Level.setTileVisibility( tile, 9 == op ? (byte) 0 : (byte) 1 );
								}
								break;
							}

							case 11:
								// A negative delay sends the event at once. Otherwise it is queued
								// as [delay, receiver, event, p1, p2].
								if ( code[ args ] < 0 )
								{
									sendEvent( code[ args + 1 ], code[ args + 2 ], code[ args + 3 ], code[ args + 4 ] );
									break;
								}
								scheduleEvent( code[ args ], code[ args + 1 ], code[ args + 2 ], code[ args + 3 ], code[ args + 4 ] );
								break;

							case 12:	// CODE_ACTION_ENABLE_TRIGGER
							case 13:	// CODE_ACTION_DISABLE_TRIGGER
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int triggerId = code[ args + 1 + n ];
									if ( 12 == op )
										m_fadeTimers.data[ m_ETA.data[ triggerId ] + 1 ] &= ~1;
									else
										m_fadeTimers.data[ m_ETA.data[ triggerId ] + 1 ] |= 1;
								}
								break;
							}

							case 14:
							case 15:
								m_Level.setActionLayerVisibility( code[ args ], ( 14 == op ) ? (byte) 0 : (byte) 1 );
								break;

							case 16:
							case 17:
							case 21:
								if ( null != getTemplate( code[ args ] ) )
								{
									int position = 0;
								}
								break;

							case 18:
							{
								int position = 0;
								break;
							}

							case 20:
							{
								int target = m_ETA.data[ code[ args ] ];
								// This is the centre of the target trigger's rectangle. For
								// example, x 32, y 48, w 16, h 8 gives (40, 52).
								m_ForcePlayerPositionInCell[ 0 ] = m_fadeTimers.data[ target + 4 ] + m_fadeTimers.data[ target + 4 + 2 ] / 2;
								m_ForcePlayerPositionInCell[ 1 ] = m_fadeTimers.data[ target + 4 + 1 ] + m_fadeTimers.data[ target + 4 + 3 ] / 2;
								m_ForcePlayerPositionInCell[ 2 ] = 0;
								break;
							}

							case 22:	// CODE_ACTION_SOUND
								Debug.print( new StringBuffer().append( "PlaySound: " ).append( code[ args ] ).toString() );
								requestSound( code[ args ] );
								break;

							case 24:	// CODE_ACTION_SET_STATE
							{
								int iConfig = code[ args ];
								Debug.print( new StringBuffer().append( "ETA_SET_STATE: " ).append( iConfig ).append( " (" ).append( m_StateFlags ).append( ")" ).toString() );
								switch ( code[ args + 1 ] )
								{
								case 0:
									m_StateFlags &= ~iConfig;
									break;
								case 1:
									m_StateFlags |=	iConfig;
									break;
								case 2:
									m_StateFlags ^= iConfig;
									break;
								default:
									break;
								}
								Debug.print( new StringBuffer().append( "ETA_SET_STATE: m_StateFlags = " ).append( m_StateFlags ).toString() );
								processTriggers( (byte) 6 );	// check ETA_STATE actions
								break;
							}

							default:
								break;
							}
						}
						catch ( Exception exception )
						{
							Debug.showError( exception );
						}
					}
				}
			}
		}
	}

	private void updateClipRects( int x, int y )
	{
		if ( ! m_bHasDialogScene )
			return;

		// The clip rectangle is the world position of (x, y), widened on each side by the world
		// size of the screen plus a 90 pixel margin.
		m_clipRect[ 0 ] = toWorldX( x, y ) - toWorldX( m_screenWidth + 90, 0 );
		m_clipRect[ 1 ] = toWorldY( x, y ) - toWorldY( 0, m_screenHeight + 90 );
		m_clipRect[2]	= toWorldX(x, y) + toWorldX(m_screenWidth + 90, 0);
		m_clipRect[3]	= toWorldY(x, y) + toWorldY(0, m_screenHeight + 90);

		for ( int i = 0; i < m_ETA.size; i++ )
		{
			int trigger = m_ETA.data[ i ];
			int[] triggerData = m_fadeTimers.data;
			switch ( triggerData[ trigger ] )
			{
			case 4:	// ACTION_ENTER
			case 5:	// ACTION_LEAVE
				m_testRect[ 0 ] = triggerData[ trigger + 4 ];
				m_testRect[ 1 ] = triggerData[ trigger + 4 + 1 ];
				m_testRect[ 2 ]	= m_testRect[ 0 ] + triggerData[ trigger + 4 + 2 ];
				m_testRect[ 3 ]	= m_testRect[ 1 ] + triggerData[ trigger + 4 + 3 ];
				// Enter and leave triggers whose rectangle lies outside the clip area get flag bit
				// 2. That makes them skip the exact-zero test in processTriggers.
				if ( intersects( m_clipRect, m_testRect ) )
				{
					triggerData[ trigger + 1 ] &= ~2;
					break;
				}
				triggerData[ trigger + 1 ] |= 2;
				break;
			default:
				break;
			}
		}
	}

	/*
	* Show a plain text message.
	*
	*   @param msg  the message to show
	*/
	public final void showMessage( String msg )
	{
		queueMessage( msg, 0 );
	}


	private void queueMessage(String info, int invoke) {
		if (null == m_Messages)
			return;
		// Messages are ignored until m_Messages exists. Each new one resets the active index and
		// restarts the 1000 fade timer.
		m_ActiveMessage = 0;
		m_Messages.addElement(info);
		m_HUDFadeTimer = 1000;
	}

	final void scheduleEvent( int delayTime, int receiver, int event, int param1, int param2 )
	{
		EventsBuf.append( delayTime );
		EventsBuf.append( receiver );
		EventsBuf.append( event );
		EventsBuf.append( param1 );
		EventsBuf.append( param2 );
	}


	private boolean sendEvent(int receiver, int event, int buldId, int stateId) {
		Debug.print(new StringBuffer().append("***** Events_SendEvent: Event = ").append(event).append(" Object = ").append(receiver).append(" P1 = ").append(buldId).append(" P2 = ").append(stateId).toString());
		
		if(receiver == -1) {
			switch(event) {
			case 0:
				removeObject(greenChannel(buldId));
				return true;
			case 6:
				pushDialog(0,new Object[] {new Integer(buldId),new Integer(0)});
				return true;
			case 8:
				m_CooldownTimers[buldId] = stateId;
				return true;
			case 21:
				pushDialog(buldId,new Object[] { new Integer(stateId)} );
				return true;
			case 7:
				loadObjectAt(buldId);
				return true;
			case 22:
				removeState(buldId);
				return true;
			case 30:
				m_gameLevel = buldId;
				animFrame = stateId;
				m_gameStep = 0;
				m_randomValue = randomInt(4);
				baseSpeed = 4;
				m_bestValue = Integer.MAX_VALUE;
				delay = 1000;
				m_gameFinished = false;
				initSlots();
				m_gameTimer = 200;
				Actor.s_Timer = fixedMul(getSetting(5), 4500) - buldId * 700;
				pushSoftKeys(12,-1);
				pushDialog(5,(Object[]) null);
				break;
			case 34:
				// A checkpoint is saved only when buldId is higher than the current one.
				if (stats[6] < buldId) {
					queueMessage(getSoftKeyText(89), 0);
					saveMarkers();
					copyVec3(coordBuffer, m_Player.m_Pos);
					savedPosition = m_Player.m_Direction;
					savedCounter = Actor.s_Counter;
					stats[6] = buldId;
					System.arraycopy(stats, 0, savedCounters, 0, 7);
				}
				break;
			case 1:
				if(0 == stateId) {
					m_focusPtr = buldId;
					m_ModeFlags |= 512;
					m_panelHeight = 0;
					m_bPanelRight = true;
					pushSoftKeys(-1, -1);
				}
				else
					m_bPanelRight = false;
				return true;
			
			case 10:
				String info = getSoftKeyText(buldId);
				queueMessage(info, 0);
				return true;
			case 23:
			case 25:
				m_ViewAtWorldX = toWorldX(buldId,stateId);
				m_ViewAtWorldY = toWorldY(buldId,stateId);
				m_ModeFlags |= 65536;
				if(23 == event)
					m_ModeFlags |= 131072;
				return true;
			case 24:
			case 26:
				// -65537 is ~65536 and -131073 is ~131072. They clear the bits set by events 23
				// and 25.
				m_ModeFlags &= -65537;
				if(24 == event)
					m_ModeFlags &= -131073;
				return true;
			case 27:
				m_drawLockedActor = buldId;
				break;
			case 35:
				queueMessage(getSoftKeyText(90), 0);
				return true;
			case 36:
				stats[1] = 1;
				queueMessage(getSoftKeyText(91), 0);
				requestSound(5);
				return true;
			case 37:
				stats[5]++;
				pushDialog(0,new Object[] {new Integer(17),new Integer(1)});
				requestSound(4);
				return true;
			case 38:
				positiveMod(buldId,19660);
				return true;
			case 39:
				m_ScriptValue = buldId;
				return true;
			case 33:
				removeObject(ensurePlayerLoaded(42));
				return true;
			case 31:
				removeObject(ensurePlayerLoaded(42));
				Actor pig = spawnObjectAt(42,false,0,(m_ViewAtWorldX - m_screenOriginX),(m_ViewAtWorldY - m_screenOriginY),0);
				pig.mode = 1;
				pig.actionFlags |= 18;
				pig.setTarget(current.greenChannel(buldId),stateId,-1);
				return true;
			case 29:
				if(m_Player != null && m_Player.m_Interaction != null && m_Player.m_InteractionTime != 0)
					m_Player.cancelInteraction();
				break;
			default:
				break;
			}
			// remember the last global event so triggers can react to it
			m_scenePointers[2] = event;
			m_scenePointers[3] = buldId;
			m_scenePointers[4] = stateId;
			processTriggers((byte) 2);
			return true;
		} else {
			Actor pSender = greenChannel(receiver);
			if(pSender == null) {
				Debug.print("  wasted");
				// A missing receiver still counts as handled, so the event is dropped rather than
				// retried.
				return true;
			}
			return pSender.handleCommand(event,buldId,stateId);
		} 
	}

	private void updateTimers(int elapsed) {
		int index = 0;
		while (index < EventsBuf.size) {
			// The data array is fetched on every pass because sendEvent can append new records
			// while this loop runs.
			int[] events = EventsBuf.data;
			int remaining;
			if ((remaining = events[index]) > 0)
				events[index] = remaining - elapsed;
			else if (sendEvent(events[index + 1], events[index + 2], events[index + 3], events[index + 4])) {
				EventsBuf.remove(5, index);
				// The index is not advanced, so the record that follows the removed one is read
				// next.
				continue;
			}
			index += 5;
		}
		for (int t = 0; t < m_CooldownTimers.length; t++) {
			if (m_CooldownTimers[t] > 0) {
				m_CooldownTimers[t] -= elapsed;
				if (m_CooldownTimers[t] <= 0)
					sendEvent(-1, 5, t, 0);
			}
		}
	}

	private static Effect[] m_effects;
	static EffectTrack[] m_effectsTracks;
	/**
	 * The effect pool is fixed at 128 slots. The track count is read as a short, and then each
	 * track reads its own data.
	 */
	private static void loadEffects( DataInputStream datainputstream )	throws IOException
	{
	  int i = 128;
	  m_effects = new Effect[ i ];
	  for ( int j = 0; j < i; j++ )
	    m_effects[ j ] = new Effect();

	  m_effectsTracks = new EffectTrack[ datainputstream.readShort() ];
	  for ( int k = 0; k < m_effectsTracks.length; k++ )
	  {
	    m_effectsTracks[ k ] = new EffectTrack();
	    m_effectsTracks[ k ].load( datainputstream );
	  }
	}

	private static void updateEffects( int i )
	{
		for ( int j = 0; j < 128; j++ )
		{
			Effect	effect;
			// A slot is in use while its track is non-null. When advance returns false, the effect
			// is shut down and the slot can be reused.
			if ( null != ( effect = m_effects[ j ] ).track )
				if ( !effect.track.advance( effect, i ) )
				{
					int k;
					if ( ( k = j ) != -1 )
						m_effects[ k ].shutdown();
				}
		}
	}

	/**
	 * Takes the first free slot and returns its index, or -1 when all 128 are in use. Callers keep
	 * this index for getFont.
	 */
	static int createEffect( int effect, int[] coords, Object obj )
	{
		for ( int i = 0; i < 128; i++ )
		{
			Effect effects;
			if ( null == ( effects = m_effects[ i ] ).track )
			{
				effects.track = m_effectsTracks[ effect ];
				effects.track.reset( effects, coords, obj );
				return i;
			}
		}
		Debug.print( "Effects_Create: max number of effects reached" );
		return -1;
	}

	static Effect getFont( int pos )
	{
		// Returns null for -1 or for a slot whose effect has already ended.
		if ( pos == -1 )
			return null;
		if ( null == m_effects[ pos ].track )
			return null;
		return m_effects[ pos ];
	}

	/*
	* bullets stuff
	*/

	private static final int MAX_BULLETS = 32;
	/**
	 * A bullet is [x, y, z, vx, vy, owner type, track or -1 when free, elapsed, trail effect slot
	 * or -1, clip frame or -1].
	 */
	private static final int BULLET_DATA_SIZE = 10;

	private int[][] m_bulletsTracks;
	private int[][] m_bullets;

	private void loadBullets(DataInputStream datainputstream)
	  throws IOException
	{
	  m_bullets = new int[MAX_BULLETS][];
	  for (int i = 0; i < MAX_BULLETS; i++)
	    m_bullets[i] = new int[BULLET_DATA_SIZE];

	  m_bulletsTracks = new int[datainputstream.readShort()][BULLET_DATA_SIZE];
	  for (int j = 0; j < m_bulletsTracks.length; j++)
	    for (int k = 0; k < BULLET_DATA_SIZE; k++)
	      m_bulletsTracks[j][k] = datainputstream.readInt();
	}

	protected final boolean isBulletInView()
	{
		for ( int i = 0; i < MAX_BULLETS; i++ )
		{
			int[] bullet;
			// Bullets fired by the player's type are ignored. The viewport test is half-open on
			// the right and bottom edges.
			if ( ( -1 != ( bullet = m_bullets[ i ] )[6] ) && ( m_Player.m_Type != bullet[5] ) )
			{
				int x = toScreenX( bullet );
				int y = toScreenY( bullet );

				if (( x >= m_ViewOffsetX ) && ( x < ( (m_ViewOffsetX	+ m_viewportWidth) ) ) && ( y >= m_ViewOffsetY ) && ( y < ( (m_ViewOffsetY	+ m_viewportHeight) ) ) )
					return true;
			}
		}
		return false;
	}

	public final void fireBullet( int tracks, int[] position, int angle, int owner, int maxDist, int extraEffect )
	{
		int i = 0;
		int[] pBullet = null;
		for ( ; i < MAX_BULLETS; i++ )
			if ( -1 == ( pBullet = m_bullets[ i ] )[6] )
				break;
		if ( i == MAX_BULLETS )
		{
			Debug.print( "Bullets_Create: max number of bullets reached" );
			return;
		}

		GameEngine.copyVec3( pBullet, position );
		int totalSpeed = m_bulletsTracks[tracks][1];

		GameEngine.computePoint( angle, totalSpeed );
		pBullet[3] = GameEngine.pointX;
		pBullet[4] = GameEngine.pointY;
		pBullet[5] = owner;
		pBullet[6] = tracks;
		pBullet[8] = -1;
		pBullet[7] = 0;
		// This is a sweep over the full range before the bullet is shown. For example, maxDist 64
		// at speed 200 gives 64 * 1000 / 200 = 320 time units. If something is hit within that
		// range, the slot is freed at once and no trail effect is made. A speed of 0 throws
		// ArithmeticException here.
		if ( containsKey( pBullet, maxDist * 1000 / totalSpeed ) )
		{
			pBullet[6] = -1;
		}
		else
		{
			int effect = m_bulletsTracks[ tracks ][ 4 ];
			if ( effect >= 0 )
				pBullet[ 8 ] = createEffect( effect, pBullet, pBullet );
		}
		// The extra effect is created even when the bullet was freed by the sweep above.
		if ( extraEffect >= 0 )
			createEffect( extraEffect, pBullet, pBullet );
		if ( m_bulletsTracks[tracks][5] < 0 )
		{
			pBullet[9] = -1;
			return;
		}
		short[][] clip = GameEngine.getTiledClip( m_bulletsTracks[tracks][5] );
		pBullet[9] = clip[GameEngine.interpolateAngle( angle, clip.length, false )][0];
	}

	private void updateBullets( int elapsedTime )
	{
		for ( int i = 0; i < MAX_BULLETS; i++ )
		{
			int[] bullet;
			if ( ( -1 != ( bullet = m_bullets[ i ] )[ 6 ] ) && containsKey( bullet, elapsedTime ) )
			{
				if ( bullet[8] >= 0 )
				{
					Effect particles;
					if ( ( null != ( particles = getFont( bullet[8] ) ) ) && ( null != particles.owner ) )
					{
						GameEngine.clipRect( particles.anchor, particles.getPosition() );
						// Clearing owner detaches the trail effect from this bullet record, which
						// is about to be freed.
						particles.owner = null;
					}
				}
				bullet[6] = -1;
			}
		}
	}
	
	private boolean containsKey( int[] pBullet, int timeStep)
	{
		int[] buldTrack = m_bulletsTracks[ pBullet[6] ];
		// The step is clamped to the remaining lifetime. For example, lifetime 500, elapsed 450
		// and step 100 give a step of 50.
		if ( buldTrack[6] - pBullet[7] < timeStep )
			timeStep = buldTrack[6] - pBullet[7];

		// Velocity is per 1000 time units. Velocity 200 over a step of 50 moves the bullet 10.
		m_bulletPos[0] = pBullet[0] + timeStep * pBullet[3] / 1000;
		m_bulletPos[1] = pBullet[1] + timeStep * pBullet[4] / 1000;
		m_bulletPos[2] = pBullet[2];

		if ( pBullet[8] >= 0 )
		{
			Effect pEffect;
			if ( ( null != ( pEffect = getFont( pBullet[8] ) ) ) && ( pEffect.elapsed + timeStep >= pEffect.track.duration ) )
			{
				int wraps = timeStep / pEffect.track.duration;
				pEffect.elapsed -= ( 1	+ wraps ) * pEffect.track.duration;
			}
		}

		int owner = pBullet[5];
		int ignoreMask = buldTrack[8];

		// first actor hit by the bullet, otherwise the level itself
		Object obj = null;
		int size = m_Actors.size();
		for ( int i = 0; i < size; i++ )
		{
			Actor actor = (Actor) m_Actors.elementAt( i );
			if ( actor.m_Type != owner && ( ( actor.m_Flags | actor.m_Template.m_Flags ) & ignoreMask ) == 0
					&& actor.collides( pBullet, m_bulletPos, m_bulletBuf, null ) )
			{
				obj = actor;
				break;
			}
		}

		if ( obj == null )
		{
			if ( null != m_Level )
				obj = m_Level.collides( pBullet, m_bulletPos, m_bulletBuf ) ? m_Level : null;
		}

		if ( null != obj )
		{
			// The hit point must be copied out before m_bulletBuf is reused below as the push
			// vector.
			GameEngine.copyVec3( pBullet, m_bulletBuf );
			int mL = buldTrack[3];
			if ( obj instanceof Actor )
			{
				Actor monster = (Actor)obj;
				m_bulletBuf[0] = GameEngine.fixedMul( pBullet[3], buldTrack[2] );
				m_bulletBuf[1] = GameEngine.fixedMul( pBullet[4], buldTrack[2] );
				m_bulletBuf[2] = 0;
				monster.push( m_bulletBuf );

				int rB = -monster.computeDamage( pBullet[6], buldTrack[0] );
				monster.changeHealth( rB, true );
				monster.setAttacker( pBullet[5] );
				ActorTemplate template = monster.m_Template;
				// Templates with property bit 0x80 or flag bit 0x800 always use impact effect 33.
				// With blood turned off, that effect is dropped.
				int iR = (template.m_Properties & 0x80) == 0 && (template.m_Flags & 0x800) == 0 ? -1 : 33;
				if ( iR != -1 )
					mL = iR;
				if ( ( !GameEngine.isBloodOn() ) && ( mL == 33 ) )
					mL = -1;
			}
			if ( mL >= 0 )
				createEffect( mL, pBullet, null );
			if ( buldTrack[7] != -1 )
			{
				removeObject( spawnObjectWithArgs( buldTrack[7], false, -1, pBullet ) );
			}
			// Track field 9 at 0 makes the bullet stop on its first hit. Any other value lets it
			// keep flying.
			if ( buldTrack[9] == 0 )
				return true;
		}
		GameEngine.copyVec3( pBullet, m_bulletPos );
		pBullet[ 7 ] += timeStep;
		if ( pBullet[ 7 ] >= buldTrack[ 6 ] )
			return true;
		return false;
	}

	
	private int insert_highscore(String name, int score)
    {
        int pos = 0;
        int newScoresAmount = Math.min(5, highScores.length + 1);
        int newScoreList[] = new int[newScoresAmount];
        String newScoreNameList[] = new String[newScoresAmount];
        int readPos = 0;
        for(int i = 0; i < newScoreList.length; i++) {
        	// Scores stay in descending order, and a new score goes after any equal ones. After
        	// the insert, readPos < i copies the rest. For example, [500, 300, 100] plus 300 gives
        	// [500, 300, 300, 100] and returns 2. The list is capped at 5.
        	if(readPos < highScores.length && (score <= highScores[readPos] || readPos < i)) {
				newScoreList[i] = highScores[readPos];
				newScoreNameList[i] = highScoreNames[readPos];
				readPos++;
			} else {
				newScoreList[i] = score;
				newScoreNameList[i] = name;
				pos = i;
			}
		}
        highScores = newScoreList;
        highScoreNames = newScoreNameList;
        return pos;
    }
}
