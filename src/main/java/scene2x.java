import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class scene2x extends GameEngine
{
	public int			m_PlayerWorldX;
	public int			m_PlayerWorldY;

	protected static int GRID_CELL_WIDTH	= 16;

	public final void processTriggers( byte type )	// actions
	{
		if ( ! dialogOpen )
			return;
		for ( int i = 0; i < blockIndex.size; i++ )
		{
			int trigger = blockIndex.data[ i ];
			// A trigger record in fadeTimer is [type, flags, first action, last action
			// exclusive, params...]. It is tested only when the whole flag word is 0, so either
			// the disabled bit (1) or the off-screen bit (2, set in updateClipRects) keeps it from
			// firing.
			if ( fadeTimer.data[ trigger ] == type && fadeTimer.data[ trigger + 1 ] == 0 )
			{
				int[] triggerData = fadeTimer.data;
				int condition = triggerData[ trigger ];
				int params = trigger + 4;
				boolean fired;
				switch ( condition )
				{
				case 1:
					fired = true;
					break;
				case 2:
					fired = triggerData[ params ]		==	eventParams[ 2 ]	&&
							triggerData[ params + 1 ]	==	eventParams[ 3 ]	&&
							triggerData[ params + 2 ]	==	eventParams[ 4 ];
					break;
				case 3:	// ACTION_COLLECTED
					fired = false;
					if ( null != collisionGrid )
					{
						fired = true;
						// Every listed id must be in the list. A count of 0 fires as long as the
						// list exists.
						int count = triggerData[ params ];
						for ( int j = 0; j < count; j++ )
						{
							if ( -1 == collisionGrid.indexOf( triggerData[ params + 1 + j ] ) )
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
					int size = actors.size();
					for ( int j = 0; j < size; j++ )
					{
						Actor actor = (Actor) actors.elementAt( j );
						if ( ( 255 == actorType || actor.uid == actorType ) && actor.uid != excludedType )
						{
							int[] prevPos = actor.prevPos;
							int[] pos = actor.pos;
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
					// Fires only when every bit of the mask is set in flagCount. A mask of 0
					// always fires.
					fired = triggerData[ params ] == ( flagCount & triggerData[ params ] );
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
					fadeTimer.data[ trigger + 1 ] = 1;
					int first = fadeTimer.data[ trigger + 2 ];
					int last = fadeTimer.data[ trigger + 3 ];
					for ( int k = first; k < last; k++ )
					{
						int action = countBuf.data[ k ];
						// Each action has its own try block, so one failing action is logged and
						// the rest still run.
						try
						{
							int[] code = codeTable.data;
							int op = code[ action ];
							int args = action + 1;
							switch ( op )
							{
							case 1:
								stopAllSounds( 0 != code[ args ] );
								break;

							case 3:	// CODE_ACTION_HIDE_TILE_LAYER
							case 4:	// CODE_ACTION_SHOW_TILE_LAYER
								gameState.setLayerState( code[ args ], 3 == op ? (byte) 0 : (byte) 1 );
								break;

							case 5:	// CODE_ACTION_COLLECT
							{
								int count = code[ args ];
								for ( int n = 0; n < count; n++ )
								{
									int id = code[ args + 1 + n ];
									// Type 3 triggers are checked again only when the id was newly
									// added.
									if ( null == loadObjectAt( id )	&&	collisionGrid.addUnique( id ) )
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
									for ( int index = objects.size() - 1; index >= 0; index-- )
									{
										Actor object;
										if ( ( object = (Actor) objects.elementAt( index ) ).uid == id )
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
									gameState.setFlagBit( tile, 9 == op ? (byte) 0 : (byte) 1 );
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
										fadeTimer.data[ blockIndex.data[ triggerId ] + 1 ] &= ~1;
									else
										fadeTimer.data[ blockIndex.data[ triggerId ] + 1 ] |= 1;
								}
								break;
							}

							case 14:
							case 15:
								gameState.setLayerFlag( code[ args ], ( 14 == op ) ? (byte) 0 : (byte) 1 );
								break;

							case 16:
							case 17:
							case 21:
								if ( null != redChannel( code[ args ] ) )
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
								int target = blockIndex.data[ code[ args ] ];
								// This is the centre of the target trigger's rectangle. For
								// example, x 32, y 48, w 16, h 8 gives (40, 52).
								center[ 0 ] = fadeTimer.data[ target + 4 ] + fadeTimer.data[ target + 4 + 2 ] / 2;
								center[ 1 ] = fadeTimer.data[ target + 4 + 1 ] + fadeTimer.data[ target + 4 + 3 ] / 2;
								center[ 2 ] = 0;
								break;
							}

							case 22:	// CODE_ACTION_SOUND
								ConsoleLog.print( new StringBuffer().append( "PlaySound: " ).append( code[ args ] ).toString() );
								requestSound( code[ args ] );
								break;

							case 24:	// CODE_ACTION_SET_STATE
							{
								int iConfig = code[ args ];
								ConsoleLog.print( new StringBuffer().append( "ETA_SET_STATE: " ).append( iConfig ).append( " (" ).append( flagCount ).append( ")" ).toString() );
								switch ( code[ args + 1 ] )
								{
								case 0:
									flagCount &= ~iConfig;
									break;
								case 1:
									flagCount |=	iConfig;
									break;
								case 2:
									flagCount ^= iConfig;
									break;
								default:
									break;
								}
								ConsoleLog.print( new StringBuffer().append( "ETA_SET_STATE: m_StateFlags = " ).append( flagCount ).toString() );
								processTriggers( (byte) 6 );	// check ETA_STATE actions
								break;
							}

							default:
								break;
							}
						}
						catch ( Exception exception )
						{
							ConsoleLog.showError( exception );
						}
					}
				}
			}
		}
	}

	private void updateClipRects( int x, int y )
	{
		if ( ! dialogOpen )
			return;

		// The clip rectangle is the world position of (x, y), widened on each side by the world
		// size of the screen plus a 90 pixel margin.
		scratchRect[ 0 ] = worldX( x, y ) - worldX( screenWidth + 90, 0 );
		scratchRect[ 1 ] = worldY( x, y ) - worldY( 0, screenHeight + 90 );
		scratchRect[2]	= worldX(x, y) + worldX(screenWidth + 90, 0);
		scratchRect[3]	= worldY(x, y) + worldY(0, screenHeight + 90);

		for ( int i = 0; i < blockIndex.size; i++ )
		{
			int trigger = blockIndex.data[ i ];
			int[] triggerData = fadeTimer.data;
			switch ( triggerData[ trigger ] )
			{
			case 4:	// ACTION_ENTER
			case 5:	// ACTION_LEAVE
				scratchRect2[ 0 ] = triggerData[ trigger + 4 ];
				scratchRect2[ 1 ] = triggerData[ trigger + 4 + 1 ];
				scratchRect2[ 2 ]	= scratchRect2[ 0 ] + triggerData[ trigger + 4 + 2 ];
				scratchRect2[ 3 ]	= scratchRect2[ 1 ] + triggerData[ trigger + 4 + 3 ];
				// Enter and leave triggers whose rectangle lies outside the clip area get flag bit
				// 2. That makes them skip the exact-zero test in processTriggers.
				if ( rectsIntersect( scratchRect, scratchRect2 ) )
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
		if (null == messages)
			return;
		// Messages are ignored until messages exists. Each new one resets the active index and
		// restarts the 1000 fade timer.
		lives = 0;
		messages.addElement(info);
		listIndex = 1000;
	}

	final void scheduleEvent( int delayTime, int receiver, int event, int param1, int param2 )
	{
		rng.add( delayTime );
		rng.add( receiver );
		rng.add( event );
		rng.add( param1 );
		rng.add( param2 );
	}


	private boolean sendEvent(int receiver, int event, int buldId, int stateId) {
		ConsoleLog.print(new StringBuffer().append("***** Events_SendEvent: Event = ").append(event).append(" Object = ").append(receiver).append(" P1 = ").append(buldId).append(" P2 = ").append(stateId).toString());
		
		if(receiver == -1) {
			switch(event) {
			case 0:
				removeObject(greenChannel(buldId));
				return true;
			case 6:
				pushDialog(0,new Object[] {new Integer(buldId),new Integer(0)});
				return true;
			case 8:
				cooldowns[buldId] = stateId;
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
				hudX = buldId;
				hudY = stateId;
				hudWidth = 0;
				hudHeight = randomInt(4);
				hudBarX = 4;
				hudBarY = Integer.MAX_VALUE;
				hudBarWidth = 1000;
				targetLocked = false;
				initSlots();
				targetX = 200;
				Actor.timeLimit = fixedMul(pressSoftKey(5), 4500) - buldId * 700;
				pushSoftKeys(12,-1);
				pushDialog(5,(Object[]) null);
				break;
			case 34:
				// A checkpoint is saved only when buldId is higher than the current one.
				if (stats[6] < buldId) {
					queueMessage(getSoftKeyText(89), 0);
					saveMarkers();
					copyVec3(dragVector, player.pos);
					markerX = player.hp;
					markerY = Actor.damageBudget;
					stats[6] = buldId;
					System.arraycopy(stats, 0, statsBest, 0, 7);
				}
				break;
			case 1:
				if(0 == stateId) {
					focusedId = buldId;
					reserved |= 512;
					scrollOffset = 0;
					wrapEnabled = true;
					pushSoftKeys(-1, -1);
				}
				else
					wrapEnabled = false;
				return true;
			
			case 10:
				String info = getSoftKeyText(buldId);
				queueMessage(info, 0);
				return true;
			case 23:
			case 25:
				cursorX = worldX(buldId,stateId);
				cursorY = worldY(buldId,stateId);
				reserved |= 65536;
				if(23 == event)
					reserved |= 131072;
				return true;
			case 24:
			case 26:
				// -65537 is ~65536 and -131073 is ~131072. They clear the bits set by events 23
				// and 25.
				reserved &= -65537;
				if(24 == event)
					reserved &= -131073;
				return true;
			case 27:
				drawLock = buldId;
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
				markerTimer = buldId;
				return true;
			case 33:
				removeObject(ensurePlayerLoaded(42));
				return true;
			case 31:
				removeObject(ensurePlayerLoaded(42));
				Actor pig = spawnObjectAt(42,false,0,(cursorX - cameraOffsetX),(cursorY - cameraOffsetY),0);
				pig.phase = 1;
				pig.behaviorFlags |= 18;
				pig.followLeader(current.greenChannel(buldId),stateId,-1);
				return true;
			case 29:
				if(player != null && player.owner != null && player.actionPhase != 0)
					player.exitAction();
				break;
			default:
				break;
			}
			// remember the last global event so triggers can react to it
			eventParams[2] = event;
			eventParams[3] = buldId;
			eventParams[4] = stateId;
			processTriggers((byte) 2);
			return true;
		} else {
			Actor pSender = greenChannel(receiver);
			if(pSender == null) {
				ConsoleLog.print("  wasted");
				// A missing receiver still counts as handled, so the event is dropped rather than
				// retried.
				return true;
			}
			return pSender.applyEffect(event,buldId,stateId);
		} 
	}

	private void updateTimers(int elapsed) {
		int index = 0;
		while (index < rng.size) {
			// The data array is fetched on every pass because sendEvent can append new records
			// while this loop runs.
			int[] events = rng.data;
			int remaining;
			if ((remaining = events[index]) > 0)
				events[index] = remaining - elapsed;
			else if (sendEvent(events[index + 1], events[index + 2], events[index + 3], events[index + 4])) {
				rng.removeRange(5, index);
				// The index is not advanced, so the record that follows the removed one is read
				// next.
				continue;
			}
			index += 5;
		}
		for (int t = 0; t < cooldowns.length; t++) {
			if (cooldowns[t] > 0) {
				cooldowns[t] -= elapsed;
				if (cooldowns[t] <= 0)
					sendEvent(-1, 5, t, 0);
			}
		}
	}

	/**
	 * The effect pool is fixed at 128 slots. The track count is read as a short, and then each
	 * track reads its own data.
	 */
	private static void loadEffects( DataInputStream datainputstream )	throws IOException
	{
	  int i = 128;
	  effectSlots = new ActorState[ i ];
	  for ( int j = 0; j < i; j++ )
	    effectSlots[ j ] = new ActorState();

	  effectTypes = new AnimationTrack[ datainputstream.readShort() ];
	  for ( int k = 0; k < effectTypes.length; k++ )
	  {
	    effectTypes[ k ] = new AnimationTrack();
	    effectTypes[ k ].load( datainputstream );
	  }
	}

	private static void updateEffects( int i )
	{
		for ( int j = 0; j < 128; j++ )
		{
			ActorState	effect;
			// A slot is in use while its track is non-null. When advance returns false, the effect
			// is shut down and the slot can be reused.
			if ( null != ( effect = effectSlots[ j ] ).target )
				if ( !effect.target.advance( effect, i ) )
				{
					int k;
					if ( ( k = j ) != -1 )
						effectSlots[ k ].reset();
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
			ActorState effects;
			if ( null == ( effects = effectSlots[ i ] ).target )
			{
				effects.target = effectTypes[ effect ];
				effects.target.reset( effects, coords, obj );
				return i;
			}
		}
		ConsoleLog.print( "Effects_Create: max number of effects reached" );
		return -1;
	}

	static ActorState getFont( int pos )
	{
		// Returns null for -1 or for a slot whose effect has already ended.
		if ( pos == -1 )
			return null;
		if ( null == effectSlots[ pos ].target )
			return null;
		return effectSlots[ pos ];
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

	private void loadBullets(DataInputStream datainputstream)
	  throws IOException
	{
	  bullets = new int[MAX_BULLETS][];
	  for (int i = 0; i < MAX_BULLETS; i++)
	    bullets[i] = new int[BULLET_DATA_SIZE];

	  bulletTypes = new int[datainputstream.readShort()][BULLET_DATA_SIZE];
	  for (int j = 0; j < bulletTypes.length; j++)
	    for (int k = 0; k < BULLET_DATA_SIZE; k++)
	      bulletTypes[j][k] = datainputstream.readInt();
	}

	protected final boolean isBulletInView()
	{
		for ( int i = 0; i < MAX_BULLETS; i++ )
		{
			int[] bullet;
			// Bullets fired by the player's type are ignored. The viewport test is half-open on
			// the right and bottom edges.
			if ( ( -1 != ( bullet = bullets[ i ] )[6] ) && ( player.uid != bullet[5] ) )
			{
				int x = screenX( bullet );
				int y = screenY( bullet );

				if (( x >= viewX ) && ( x < ( (viewX	+ viewWidth) ) ) && ( y >= viewY ) && ( y < ( (viewY	+ viewHeight) ) ) )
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
			if ( -1 == ( pBullet = bullets[ i ] )[6] )
				break;
		if ( i == MAX_BULLETS )
		{
			ConsoleLog.print( "Bullets_Create: max number of bullets reached" );
			return;
		}

		GameScreen.copyVec3( pBullet, position );
		int totalSpeed = bulletTypes[tracks][1];

		GameScreen.computePoint( angle, totalSpeed );
		pBullet[3] = GameScreen.pointX;
		pBullet[4] = GameScreen.pointY;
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
			int effect = bulletTypes[ tracks ][ 4 ];
			if ( effect >= 0 )
				pBullet[ 8 ] = createEffect( effect, pBullet, pBullet );
		}
		// The extra effect is created even when the bullet was freed by the sweep above.
		if ( extraEffect >= 0 )
			createEffect( extraEffect, pBullet, pBullet );
		if ( bulletTypes[tracks][5] < 0 )
		{
			pBullet[9] = -1;
			return;
		}
		short[][] clip = GameScreen.getTiledClip( bulletTypes[tracks][5] );
		pBullet[9] = clip[GameScreen.interpolateAngle( angle, clip.length, false )][0];
	}

	private void updateBullets( int elapsedTime )
	{
		for ( int i = 0; i < MAX_BULLETS; i++ )
		{
			int[] bullet;
			if ( ( -1 != ( bullet = bullets[ i ] )[ 6 ] ) && containsKey( bullet, elapsedTime ) )
			{
				if ( bullet[8] >= 0 )
				{
					ActorState particles;
					if ( ( null != ( particles = getFont( bullet[8] ) ) ) && ( null != particles.source ) )
					{
						GameScreen.copyVec3( particles.savedOffset, particles.currentValues() );
						// Clearing source detaches the trail effect from this bullet record, which
						// is about to be freed.
						particles.source = null;
					}
				}
				bullet[6] = -1;
			}
		}
	}
	
	private boolean containsKey( int[] pBullet, int timeStep)
	{
		int[] buldTrack = bulletTypes[ pBullet[6] ];
		// The step is clamped to the remaining lifetime. For example, lifetime 500, elapsed 450
		// and step 100 give a step of 50.
		if ( buldTrack[6] - pBullet[7] < timeStep )
			timeStep = buldTrack[6] - pBullet[7];

		// Velocity is per 1000 time units. Velocity 200 over a step of 50 moves the bullet 10.
		movePos[0] = pBullet[0] + timeStep * pBullet[3] / 1000;
		movePos[1] = pBullet[1] + timeStep * pBullet[4] / 1000;
		movePos[2] = pBullet[2];

		if ( pBullet[8] >= 0 )
		{
			ActorState pEffect;
			if ( ( null != ( pEffect = getFont( pBullet[8] ) ) ) && ( pEffect.elapsed + timeStep >= pEffect.target.duration ) )
			{
				int wraps = timeStep / pEffect.target.duration;
				pEffect.elapsed -= ( 1	+ wraps ) * pEffect.target.duration;
			}
		}

		int owner = pBullet[5];
		int ignoreMask = buldTrack[8];

		// first actor hit by the bullet, otherwise the level itself
		Object obj = null;
		int size = actors.size();
		for ( int i = 0; i < size; i++ )
		{
			Actor actor = (Actor) actors.elementAt( i );
			if ( actor.uid != owner && ( ( actor.flags | actor.kind.m_info_1 ) & ignoreMask ) == 0
					&& actor.sweepCollide( pBullet, movePos, tempPos, null ) )
			{
				obj = actor;
				break;
			}
		}

		if ( obj == null )
		{
			if ( null != gameState )
				obj = gameState.traceRay( pBullet, movePos, tempPos, null ) ? gameState : null;
		}

		if ( null != obj )
		{
			// The hit point must be copied out before tempPos is reused below as the push
			// vector.
			GameScreen.copyVec3( pBullet, tempPos );
			int mL = buldTrack[3];
			if ( obj instanceof Actor )
			{
				Actor monster = (Actor)obj;
				tempPos[0] = GameScreen.fixedMul( pBullet[3], buldTrack[2] );
				tempPos[1] = GameScreen.fixedMul( pBullet[4], buldTrack[2] );
				tempPos[2] = 0;
				monster.addOffset( tempPos );

				int rB = -monster.scaleByStat( pBullet[6], buldTrack[0] );
				monster.adjustHp( rB, true );
				monster.tickDamage( pBullet[5] );
				ComponentData template = monster.kind;
				// Templates with property bit 0x80 or flag bit 0x800 always use impact effect 33.
				// With blood turned off, that effect is dropped.
				int iR = (template.m_availableComponents & 0x80) == 0 && (template.m_info_1 & 0x800) == 0 ? -1 : 33;
				if ( iR != -1 )
					mL = iR;
				if ( ( !GameScreen.isBloodOn() ) && ( mL == 33 ) )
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
		GameScreen.copyVec3( pBullet, movePos );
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
