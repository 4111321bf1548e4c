import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Holds the state of one running game in instance fields, while level tables, effect slots, the
 * camera transform and the draw queue are static so that static helpers such as createEffect,
 * queueDraw and the coordinate converters can reach them without an instance.
 */
public final class GameCanvas2 extends MainCanvas
{
   /**
    * Set in init once the base class has initialised; resume checks it so that the pause menu is
    * not opened before init has run, and handleEvent uses it to look up entities.
    */
   public static GameCanvas2 instance2;

   /**
    * In freemium mode the language is fixed to index 0 and loadingDone starts true, so init skips
    * the language-selection loop and drawScene skips the language list.
    */
   GameCanvas2( MIDlet midlet )
   {
      super( midlet );
      if ( RedFaction.freemiumMode )
      {
         languageIndex = 0;
         loadingDone = true;
      }
   }

   // ------------------------------------------------------------------
   final void init()
   {
      // Loads everything needed before the first screen, in a fixed order: language table,
      // language choice, menu pruning, strings of the chosen language, then the resource files.
      // Any Throwable goes through rethrow, so checked exceptions leave init unchanged without
      // being declared or wrapped.
      try
      {
         super.init();

         instance2 = this;

         ////////////////////////////////////////////////////////////////////
         DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/Languages.bin" ) );

         // Languages.bin starts with a short count; each language then has an int that is skipped
         // and a string array. drawScene shows element 1 of each array as the language's name in
         // the selection list.
         languageTable = new String[ dis.readShort() ][];
         for ( int i = 0; i < languageTable.length; i++ )
         {
            dis.readInt();
            languageTable[ i ] = readStringArray( dis );
         }

         dis.close();
         ////////////////////////////////////////////////////////////////////

         // wait for the language selection
         while ( !loadingDone )
         {
            // Keeps repainting the language list every 100 ms; onKeyPressed moves languageIndex
            // with up and down and sets loadingDone on fire, which ends this loop on the init
            // thread.
            render();

            try { Thread.sleep( 100L ); } catch ( Exception e ) {}
         }

         RedFaction.language = languageIndex;

         // Menu item 202 resolves to a fixed per-language label in getLabel, so it is dropped when
         // fullVersionOffer is off.
         if ( !RedFaction.fullVersionOffer )
         {
            mainMenu = RedFaction.removeItem( mainMenu, 202 );
         }

         // Full builds drop items 200 and 201, while lite builds drop item 29 instead; removeItem
         // returns a new array, so the result is stored back into mainMenu.
         if ( !RedFaction.isLite )
         {
            mainMenu = RedFaction.removeItem( mainMenu, 200 );
            mainMenu = RedFaction.removeItem( mainMenu, 201 );
         } else
         {
            mainMenu = RedFaction.removeItem( mainMenu, 29 );
         }

         // Must run before bin.all is parsed, because readLevels and readBriefings resolve label
         // ids through getLabel, which reads the strings array filled here.
         loadLanguages();

         // Progress values are out of 1000; onLoadProgress ignores any value lower than the last
         // one, so the steps below must keep rising.
         beginLoading( "", true );
         {
            loadSounds( true, 0, 100 );
            onLoadProgress( 100 );

            loadResources( getClass().getResourceAsStream( "/idx.all" ) );
            onLoadProgress( 200 );

            // The sections of bin.all are read back to back from one stream, so the reader calls
            // must stay in the same order as the sections in the file: tiled clips, levels,
            // briefings, tile table, effect types, bullets.
            DataInputStream bin = new DataInputStream( getClass().getResourceAsStream( "/bin.all" ) );
            loadTiledClips( bin );
            onLoadProgress( 350 );

            readLevels( bin );
            onLoadProgress( 400 );

            readBriefings( bin );
            onLoadProgress( 450 );

            readTileTable( bin );
            onLoadProgress( 500 );

            readEffectTypes( bin );
            onLoadProgress( 550 );

            readBullets( bin );
            onLoadProgress( 600 );

            bin.close();

            GameObject.loadAlarmIcons();

            // Default best-results table with one row of five ints per level: the chapter score
            // followed by four stats, as pushDialog case 1 fills it.
            chapterStats = new int[ levelDefs.length ][ 5 ];
            // Default high-score table of three entries whose names are labels 70 to 72; a valid
            // save replaces both arrays below.
            menuValues = new int[] { 65, 60, 45 };
            menuLabels = new String[] { getLabel( 70 ), getLabel( 71 ), getLabel( 72 ) };

            // Zeroes chapter progress first, so a missing, unreadable or older-version save leaves
            // a fresh game.
            resetSaveState( );

            //
            // try to load the game

            try
            {
               // Opening with create set to true makes the store on first run; the store then has
               // no record 1, getRecord throws, and data stays null.
               RecordStore rs = RecordStore.openRecordStore( "redfaction", true );
               byte[] data = null;
               try { data = rs.getRecord( 1 ); } catch ( Exception e ) {}
               rs.closeRecordStore( );

               if ( null != data )
               {
                  DataInputStream save = new DataInputStream( new ByteArrayInputStream( data ) );
                  // The version byte must match the one written by saveGame; any other version
                  // skips all fields and keeps the defaults set above. The fields that follow are
                  // read in exactly the order saveGame writes them.
                  if ( 15 == save.readByte( ) ) // save format version
                  {
                     readOptions( save );

                     chapterPlot = save.readByte( );
                     chapterSaved = save.readByte( );

                     playerName = save.readUTF( );
                     menuValues = readIntArray( save );
                     menuLabels = readStringArray( save );
                     chapterStats = readIntMatrix( save );

                     // Highest chapter index that has been started; the chapter list screen offers
                     // that many entries and filterMenuIds shows item 35 only when it is above 0.
                     chaptersUnlocked = save.readByte( );
                  }
                  save.close( );
               }
            } catch ( Exception e ) {}
         }

         // Load failures of the save are swallowed above, so progress still reaches 800 and the
         // game starts with defaults.
         onLoadProgress( 800 );

         messages = new Vector();

         // Images 10 and 1 are marked as needed before preloadImages loads the retained set while
         // reporting progress from 800 to 1000.
         retainImage( 10 );
         retainImage( 1 );

         preloadImages( true, 800, 1000 );

         frameTime = now();
         // endLoading(false) calls finishLoading, which decrements loadDepth back to zero and so
         // balances the beginLoading call above.
         endLoading( false );
      } catch ( Throwable thrown )
      {
         // rethrow's generic return type lets the original Throwable escape without being wrapped;
         // the throw keyword only satisfies the compiler's flow checks.
         throw rethrow( thrown );
      }
   }

   // ------------------------------------------------------------------
   public final void stopGame()
   {
      // If the chapter summary dialog (id 1) is on top, the chapter counts as finished, so
      // progress is advanced before it is written out.
      if ( getTopDialogId() == 1 )
         nextChapter();

      saveGame();

      // With messages null, addMessage ignores any message produced while shutting down.
      messages = null;

      stopSounds();

      super.stopGame();
   }

   // ------------------------------------------------------------------
   public final synchronized void resume()
   {
      // Pauses the game on resume by opening the pause menu, unless it is already open or init has
      // not yet set instance2.
      super.resume();
      if ( null != instance2 && !menuOpen )
         toggleMenu();
   }

   // ------------------------------------------------------------------
   private void saveGame()
   {
      // Serialises progress in the same field order that init reads back, behind version byte 15.
      // Any failure is only logged, so a failed save leaves the previous record in place or no
      // record at all.
      try
      {
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream( os );

         dos.writeByte( 15 ); // save format version

         writeOptions( dos );

         dos.writeByte( chapterPlot );
         dos.writeByte( chapterSaved );

         dos.writeUTF( playerName );
         writeIntArray( dos, menuValues );
         writeStringArray( dos, menuLabels );
         writeIntMatrix( dos, chapterStats );

         dos.writeByte( chaptersUnlocked );

         byte[] buff = os.toByteArray();

         // Record 1 is overwritten in place. Only when it is missing is the store recreated, so
         // the single record is always record 1, which is what init reads.
         boolean written = false;
         RecordStore rs = RecordStore.openRecordStore( "redfaction", true );
         try
         {
            // On first run record 1 does not exist, setRecord throws InvalidRecordIDException, and
            // written stays false so the block below adds the record.
            try { rs.setRecord( 1, buff, 0, buff.length ); written = true; } catch ( InvalidRecordIDException e ) {}
         } finally
         {
            rs.closeRecordStore();
         }

         if ( !written )
         {
            // The store is deleted before adding, so the added record is the first one in a new
            // store; a delete failure is ignored and the add is still tried.
            try { RecordStore.deleteRecordStore( "redfaction" ); } catch ( Exception e ) {}

            rs = RecordStore.openRecordStore( "redfaction", true );
            try
            {
               rs.addRecord( buff, 0, buff.length );
            } finally
            {
               rs.closeRecordStore();
            }
         }
      }
      catch ( Exception e )
      {
         Log.error( e );
      }
   }

   // ------------------------------------------------------------------
   private void readTileTable( DataInputStream dis ) throws IOException
   {
      // Actor types are indexed by their own id in a 67-slot table; types read with id -1 or 67
      // are consumed from the stream but not stored, and getRed returns null for any slot left
      // empty.
      entityTypes = new ActorType[ 67 ];

      short count = dis.readShort();
      for ( int i = 0; i < count; i++ )
      {
         ActorType tt = new ActorType();
         tt.read( dis );

         // Keys each type by tt.id, so two entries with the same id leave the later one in the
         // slot.
         if ( -1 != tt.id && 67 != tt.id )
            entityTypes[ tt.id ] = tt;
      }

      // Second table: for each object id an animation id and a sound id, stored in two static
      // 15-slot arrays shared through ActorType.
      ActorType.animIds = new int[ 15 ];
      ActorType.soundIds = new int[ 15 ];

      count = dis.readShort();
      for ( int i = 0; i < count; i++ )
      {
         int objectID = dis.readInt();
         int animID = dis.readInt();
         int soundID = dis.readInt();

         // Entries with object id 15 are read but not stored, which keeps the writes within the
         // 15-slot arrays.
         if ( 15 == objectID )
            continue;

         ActorType.animIds[ objectID ] = animID;
         ActorType.soundIds[ objectID ] = soundID;
      }
   }

   // ------------------------------------------------------------------
   public final ActorType getRed( int index )
   {
      // Bounds-checked type lookup; returns null for negative or too large indices and for slots
      // readTileTable left empty, and callers such as createEntity and ensurePlayer treat null as
      // an unknown type.
      if ( index < 0 || index >= entityTypes.length )
         return null;

      return entityTypes[ index ];
   }

   // ------------------------------------------------------------------
   public final GameObject getGreen( int uniqueID )
   {
      // Linear search by uniqueId over all entities, not only the visible ones; returns the first
      // match or null when the entity has been removed.
      for ( int i = 0; i < entities.size(); i++ )
      {
         GameObject m = (GameObject)entities.elementAt( i );
         if ( m.uniqueId == uniqueID )
            return m;
      }
      return null;
   }

   // ------------------------------------------------------------------
   private GameObject sendKey( int objectID )
   {
      // Returns the first entity whose type id is 42, or null; handleEvent uses it to find the
      // entity created by event 31 so that the old one is removed before a new one is made.
      for ( int i = 0; i < entities.size(); i++ )
      {
         GameObject m = (GameObject)entities.elementAt( i );
         if ( m.type.id == 42 )
            return m;
      }
      return null;
   }

   // ------------------------------------------------------------------
   public final Vector findPlayingSound() { return visibleEntities; }

   // ------------------------------------------------------------------
   private GameObject createEntity( int objectID, boolean keepID, int uniqueID, int[] pos )
   {
      // Returns null for a missing position or unknown type. New ids come from nextEntityId, which
      // changeScreen resets to 1000; level objects use their slot index, which ensurePlayer reads
      // as an unsigned byte, so the two ranges cannot collide.
      if ( null == pos )
         return null;

      ActorType tt = getRed( objectID );
      if ( tt == null )
         return null;

      // With keepID false the passed uniqueID is replaced, so the next free id is consumed even if
      // the caller passed one.
      if ( !keepID )
         uniqueID = nextEntityId++;

      GameObject m = new GameObject( tt, uniqueID );
      entities.addElement( m );
      visibleEntities.addElement( m );

      // Drops the entity's id from scriptFlags when present, which changes the result of type-3
      // triggers that list this id.
      if ( scriptingEnabled && -1 != m.uniqueId )
      {
         int index = scriptFlags.indexOf( m.uniqueId );
         if ( -1 != index )
            scriptFlags.remove( 1, index );
      }

      // A type with flag 2048 becomes playerEntity, and the shared damage budget restarts at 0 for
      // the new player.
      if ( m.type.hasFlag( 2048 ) )
      {
         playerEntity = m;

         GameObject.sharedDamageBudget = 0;
      }

      // The entity is already in both vectors when its position is set, so the visibility pass in
      // onUpdate can find it even before the view moves.
      if ( null != m )
         m.setPosition( pos );

      return m;
   }

   // ------------------------------------------------------------------
   public final GameObject resetEntity( int objectID, boolean keepID, int uniqueID, GameObject m )
   {
      // Copies the position of m (mode 0 of copyPosition) into tmpVecC and creates a new entity of
      // objectID there with a freshly generated id; m itself stays in the world.
      m.copyPosition( tmpVecC, 0 );
      return createEntity( objectID, false, 0, tmpVecC );
   }

   // ------------------------------------------------------------------
   private GameObject createEntityAt( int objectID, boolean keepID, int uniqueID, int x, int y, int z )
   {
      // Builds the position in the shared tmpVecA with z forced to 0, so the array is overwritten
      // by the next user of tmpVecA.
      tmpVecA[ 0 ] = x;
      tmpVecA[ 1 ] = y;
      tmpVecA[ 2 ] = 0;
      return createEntity( objectID, keepID, uniqueID, tmpVecA );
   }

   // ------------------------------------------------------------------
   public final GameObject spawnEntity( int objectID, boolean keepID, int uniqueID, int[] pos )
   {
      // After creation it queues global event 0 for the new id, delayed by the entity's state
      // delay; handleEvent case 0 then removes it. For example, a state delay of 500 removes the
      // entity about half a second later.
      GameObject m = createEntity( objectID, false, 0, pos );
      if ( null != m )
         interpolate( m.getStateDelay( m.getState() ), -1, 0, m.uniqueId, 0 );

      return m;
   }

   // ------------------------------------------------------------------
   private void removeEntity( GameObject entity )
   {
      // A null entity is ignored, which lets callers pass lookups such as getGreen or sendKey
      // straight in.
      if ( null == entity )
         return;

      // Losing the player ends the level with the failure dialog (pushDialog id 2).
      if ( entity == playerEntity )
         setPlayersPrefetched( false );

      // applyAura runs before the entity leaves the vectors; containsKey relies on this when it
      // creates and removes an entity at once.
      entity.applyAura();

      entities.removeElement( entity );
      visibleEntities.removeElement( entity );

      // Lets the level script notice the removal through scriptFlags and the type-3 triggers.
      markEntityChanged( entity );
   }

   // ------------------------------------------------------------------
   private void closeLevelStream()
   {
      // Drops the per-object offsets with the stream; ensurePlayer must not run after this until
      // startLevel builds both again.
      levelOffsets = null;

      try
      {
         levelStream.close();
      } catch ( Exception e )
      {
         Log.error( e );
      }
   }

   // ------------------------------------------------------------------
   // spawns the level object stored in the given slot of the level data
   private GameObject ensurePlayer( int slot )
   {
      // A level object record holds an unsigned type byte, short x and z, a heading byte, a camera
      // weight byte, an int of spawn flags, an int that is skipped, and then an optional spline
      // block and property list chosen by the type's resourceFlags bits 2 and 4.
      GameObject m = null;

      try
      {
         // levelStream wraps a ByteArrayInputStream, so reset returns to the start of the packed
         // buffer and skip jumps to the slot's offset taken from levelOffsets.
         levelStream.reset();
         levelStream.skip( levelOffsets[ slot ] );

         // For an unknown type nothing more is read and null is returned, without an entity being
         // created.
         int objectID = levelStream.readUnsignedByte();

         ActorType tt = getRed( objectID );
         if ( null != tt )
         {
            short x = levelStream.readShort();
            short z = levelStream.readShort();
            // The level stores level-grid coordinates; positiveMod and toWorldY map them through
            // camTransform entries 4 to 7 into world coordinates.
            int px = positiveMod( x, z );
            int py = toWorldY( x, z );

            // The stored heading byte is scaled by a fixed factor into the unit setHeading
            // expects.
            int facing = levelStream.readUnsignedByte() * 51472;

            byte latent = levelStream.readByte();

            int spawnFlags = levelStream.readInt();
            levelStream.readInt();

            // keepID is true, so the slot index becomes the entity's uniqueId; script actions 5
            // and 6 and scriptFlags refer to objects by these slot numbers.
            m = createEntityAt( objectID, true, slot, px, py, 0 );
            if ( null != m )
            {
               m.setHeading( facing );

               // Behaviour flag bit 1 puts the new entity into state 0 straight away.
               if ( 0 != ( m.behaviorFlags & 1 ) )
                  m.setState( 0 );

               // The stored byte becomes the entity's weight in the camera average that
               // updateTarget computes; 0 leaves it out.
               m.cameraWeight = latent;

               // Spawn flags are ORed onto the flags the entity already has, so they add bits and
               // clear none.
               m.flags |= spawnFlags;

               //
               // read spline data

               if ( ( tt.resourceFlags & 2 ) != 0 && levelStream.readByte() != 0 )
               {
                  // When the spline flag byte is nonzero, an int is skipped and the following byte
                  // becomes the path mode.
                  levelStream.readInt();
                  m.pathMode = levelStream.readByte();
               }

               //
               // read custom entity properties data

               if ( ( tt.resourceFlags & 4 ) != 0 )
               {
                  byte numProps = levelStream.readByte();
                  for ( int i = 0; i < numProps; i++ )
                  {
                     // Property id 0 and 1 each let the entity read its own payload; any other id
                     // consumes only the id byte.
                     byte propID = levelStream.readByte();
                     if ( 0 == propID )
                     {
                        m.readProperty( levelStream );
                     } else if ( 1 == propID )
                     {
                        m.readExtraProperty( levelStream );
                     }
                  }
               }
            }
         }
      } catch ( Exception e )
      {
         // Errors are logged and the partly set-up entity, or null, is still returned, so callers
         // treat null as a failed spawn.
         Log.error( e );
      }

      return m;
   }

   // ------------------------------------------------------------------
   private void loadLanguages() throws IOException
   {
      // The full table used by the language picker is released and a collection is requested
      // first, so only the chosen language's strings stay in memory.
      languageTable = null;
      System.gc();

      DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/Languages.bin" ) );

      short count = dis.readShort();
      for ( int i = 0; i < count; i++ )
      {
         dis.readInt();
         // Only the chosen language is kept as strings; the others are skipped by reading a short
         // count and that many UTF strings, which assumes readStringArray consumes the same
         // layout.
         if ( i == languageIndex )
         {
            strings = readStringArray( dis );
         } else
         {
            short size = dis.readShort();

            for ( int j = 0; j < size; j++ )
               dis.readUTF();
         }
      }

      dis.close();
   }

   // ------------------------------------------------------------------
   public final String getLabel( int stringID )
   {
      // Ids 200 to 206 come from fixed per-language arrays indexed by the chosen language rather
      // than from Languages.bin; every other id is looked up in strings.
      if ( stringID == 200 )
      {
         return RedFaction.freemiumLabels[ RedFaction.language ];
      } else if ( stringID == 201 )
      {
         return RedFaction.liteLabels[ RedFaction.language ];
      } else if ( stringID == 202 )
      {
         return RedFaction.fullmiumLabels[ RedFaction.language ];
      } else if ( stringID == 203 )
      {
         return RedFaction.buyLabels[ RedFaction.language ];
      } else if ( stringID == 204 )
      {
         return RedFaction.freeLabels[ RedFaction.language ];
      } else if ( stringID == 205 )
      {
         return RedFaction.freeRestrictLabels[ RedFaction.language ];
      } else if ( stringID == 206 )
      {
         return RedFaction.yesLabels[ RedFaction.language ];
      }

      // Out-of-range ids are logged and give null, which then reaches drawText or wrapText
      // unchanged.
      if ( !( stringID >= 0 && stringID < strings.length ) )
      {
         Log.log( new StringBuffer().append( "!!! Invalid string ID - " ).append( stringID ).toString() );
         return null;
      }

      return strings[ stringID ];
   }

   // ------------------------------------------------------------------
   private boolean hasPendingScreen()
   {
      // Compares the argument arrays by reference, so queueing the same screen with a new array,
      // even one with equal contents, still counts as a pending change.
      return ( requestedScreen != activeScreen || screenArgs != pendingScreenArgs );
   }

   // ------------------------------------------------------------------
   protected final void changeScreen( int nextScreen, int[] arg )
   {
      // Ignored while loading, so the request stays pending and onFrame tries again on a later
      // frame. First tears down the current screen, then resets shared state, then sets up the new
      // screen, and only then makes it the active one.
      if ( loadDepth > 0 )
      {
         return;
      }

      //////////////////////////////////////////////////////////////////

      switch ( activeScreen )
      {
         // Each case undoes what the matching setup case below did: menus pop, text is closed,
         // soft-key states pushed on entry are popped, and cutscene or level images retained on
         // entry are released.
         case 17:

         popMenu();

         break;

         case 18:

         closeText();

         break;

         case 19:

         inputBuffer = null;

         popState();

         break;

         case 20:
         menuSel = 0;
         menuScroll = 0;
         popState();
         break;

         case 21:
         menuSel = 0;
         menuScroll = 0;
         popState();
         break;

         // Releases the same images that the setup for each cutscene id retained.
         case 22:

         switch ( cutsceneId )
         {
            case 0:
            releaseImage( 0 );
            releaseImage( 7 );
            break;

            case 1:
            releaseImage( 0 );
            break;
         }
         break;

         case 23:

         popState();

         break;

         case 24:

         popState();
         clearKeys();

         break;

         // Leaving a level releases its spawn images, closes the packed object stream and drops
         // all script buffers and the scene.
         case 41:
         {
            for ( int i = 0; i < levelSpawns[ levelIndex ].length; i++ )
            {
               releaseImage( levelSpawns[ levelIndex ][ i ] );
            }

            closeLevelStream();

            scriptNodes = null;
            scriptStates = null;
            scriptCondIndex = null;
            scriptCode = null;
            scriptFlags = null;
            scriptingEnabled = false;

            scene.dispose();
            scene = null;

            break;
         }
      }

      //////////////////////////////////////////////////////////////////

      drawQueue.size = 0;

      // Entities are cleared before loading starts, so nothing of the old level is updated or
      // drawn while the loading screen shows.
      entities.removeAllElements();
      visibleEntities.removeAllElements();
      playerEntity = null;

      // 16 serves as the in-between screen; it has bit 0x10 set, so onUpdate and toggleMenu treat
      // it like a menu screen during the change.
      activeScreen = 16;

      // Screens without bit 0x10, such as the level screen 41, show the loading screen titled by
      // levelDescs[arg[0]]; the args are the level definition without its screen id, so arg[0] is
      // the level index.
      if ( 0 == ( nextScreen & 0x10 ) )
      {
         beginLoading( levelDescs[ arg[ 0 ] ], false );

         // The first full collection is done only once per session, tracked by gcDone.
         if ( !gcDone )
         {
            System.gc();
            gcDone = true;
         }
      }

      // resetState pops dialogs and closes the briefing, so it has to run after the old screen's
      // own teardown above.
      resetState();

      //////////////////////////////////////////////////////////////////

      requestedScreen = nextScreen;
      // Both argument fields point at the same array, so hasPendingScreen reports no change until
      // queueScreen is called again.
      screenArgs = arg;
      pendingScreenArgs = arg;

      // Entities are cleared again because teardown and resetState can spawn nothing, but dialogs
      // closed by resetState queue events and may have touched the vectors.
      entities.removeAllElements();
      nextEntityId = 1000;
      visibleEntities.removeAllElements();

      //////////////////////////////////////////////////////////////////

      switch ( nextScreen )
      {
         // Opens the menu passed in the args, or the main menu when the args are null.
         case 17:

         if ( null != screenArgs )
            openMenu( screenArgs );
         else
            openMenu( mainMenu );

         break;

         // Args are [title label, text label, callback id (default -1), screen opened by a soft
         // key (default 17), auto-scroll flag]; for example, onFrame case 28 queues {28, 46, -1,
         // 17, 0}.
         case 18:

         dialogTitleId = screenArgs[ 0 ];

         if ( screenArgs.length > 2 )
            dialogCallbackId = screenArgs[ 2 ];
         else
            dialogCallbackId = -1;

         if ( screenArgs.length > 3 )
            dialogCallbackArg = screenArgs[ 3 ];
         else
            dialogCallbackArg = 17;

         // Text label 46 takes one argument, filled with the MIDlet-Version property, or "1.0"
         // when the property is missing.
         if ( 46 != screenArgs[ 1 ] )
            showText( getLabel( screenArgs[ 1 ] ) );
         else
         {
            String ver = midlet.getAppProperty( "MIDlet-Version" );
            if ( null == ver )
               ver = "1.0";
            showText( formatString( getLabel( screenArgs[ 1 ] ), new Object[] { ver } ) );
         }

         // Auto-scroll mode: scrollMax covers all lines plus the 178-pixel text area, so
         // scrollText's modulo wraps only after the last line has moved out of view.
         if ( screenArgs.length > 4 && screenArgs[ 4 ] != 0 )
         {
            textScrollMode = true;
            scrollVel = 1310720;
            scrollPos = 0;
            scrollMax = toFixed( getFontHeight( 0 ) * textLines.size() + 178 );
         }

         updateDialogTarget();

         break;

         // Name entry starts with the saved name, or label 58 when none is set, and is limited to
         // 8 characters; the soft-key state differs between the two cases.
         case 19:
         pendingChar = '\0';
         inputBuffer = new StringBuffer( playerName.equals( "" ) ? getLabel( 58 ) : playerName );
         inputText = inputBuffer.toString();
         inputMaxLen = 8;
         pushState( playerName.equals( "" ) ? -1 : 3, playerName.equals( "" ) ? 10 : 7 );
         break;

         // With args[0] nonzero the current player is inserted with the sum of all chapter scores
         // before the table is shown.
         case 20:
         {
            menuSel = 0;
            boolean restored = false;
            if ( null != screenArgs )
               restored = screenArgs[ 0 ] != 0;

            if ( restored )
               insertMenuItem( playerName, sumChapterStat( 0 ) );

            pushState( menuLabels.length > 0 ? 13 : -1, restored ? 11 : 10 );
            break;
         }

         // chapterChoice -1 means no chapter picked yet; the list offers as many chapters as have
         // been unlocked.
         case 21:
         chapterChoice = -1;
         pushState( 5, 10 );
         menuSel = 0;
         menuScroll = 0;
         choiceCount = chaptersUnlocked;
         break;

         // Music stops and the cutscene restarts at step 0; each cutscene id retains its images
         // here and picks its frame table.
         case 22:

         stopSounds();
         cutsceneId = screenArgs[ 0 ];
         cutsceneStep = 0;
         cutsceneTick = 0;

         switch ( cutsceneId )
         {
            case 0:
            retainImage( 0 );
            retainImage( 7 );
            preloadImages( false, 0, 0 );
            cutsceneFrames = introScript;
            break;

            case 1:
            retainImage( 0 );
            preloadImages( false, 0, 0 );
            cutsceneFrames = outroScript;
            break;
         }

         break;

         case 23:

         pushState( 8, 9 );

         break;

         case 24:

         pushState( 3, -1 );

         break;

         //////////////////////////////////////////////////////////////////

         case 41:

         // startLevel reads screenArgs, which were set above, and reports its own progress up to
         // 1000.
         startLevel();

         break;
      }

      //////////////////////////////////////////////////////////////////

      activeScreen = nextScreen;

      // endLoading(true) only clears keys and leaves loadDepth raised, so the loading screen stays
      // until onUpdate sees the player confirm and calls finishLoading.
      if ( 0 == ( nextScreen & 0x10 ) )
         endLoading( true );

      Log.mark();
   }

   // ------------------------------------------------------------------
   private void queueScreen( int screen, int[] args )
   {
      // Only records the request; onFrame applies it through changeScreen when input may be
      // processed. A later call in the same frame replaces an earlier one.
      requestedScreen = screen;
      pendingScreenArgs = args;
   }

   // ------------------------------------------------------------------
   public final void resetState()
   {
      // Clears the per-screen state shared by all screens: briefing or overlay, camera, dialogs,
      // messages, queued events, timers, and the effect and bullet pools.
      super.resetState();

      // clearBriefing and the popDialog loop below both queue events; the event queue is emptied
      // further down, so none of those events survive the reset.
      clearBriefing();

      flags = 0;

      originX = 0;
      originY = 0;
      targetX = 0;
      targetY = 0;
      lastTargetX = -1;
      lastTargetY = -1;
      scrollOffsetX = 0;
      scrollOffsetY = 0;
      // The view and the screen size both fall back to the full screen constants.
      viewWidth = screenW = SCREEN_WIDTH;
      viewHeight = screenH = SCREEN_HEIGHT;

      pendingDialogs.removeAllElements();

      // Pops each dialog through closeDialog so its cleanup, such as popState, still runs.
      while ( !dialogStack.empty() )
        popDialog();

      if ( null != messages )
         messages.removeAllElements();

      messageTimer = 0;

      // Drops every queued event record at once by resetting the buffer length.
      effectQueue.size = 0;

      for ( int i = 0; i < timers.length; i++ )
         timers[ i ] = 0;

      // Frees all 16 effect slots; a slot counts as free when its type is null.
      for ( int i = 0; i < 16; i++ ) // free effects
         effectSlots[ i ].reset();

      // A bullet slot counts as free when element 6 holds -1, so this frees all eight.
      for ( int i = 0; i < 8; i++ ) // free bullets
         bulletSlots[ i ][ 6 ] = -1;

      // Unwinds every soft-key state pushed by earlier screens until popState returns null.
      while ( null != popState() ) {}

      elapsedMs = 0L;
      framesRendered = 0;
      menuOpen = false;
   }

   // ------------------------------------------------------------------
   protected final boolean allowSoundUpdate()
   {
      // Sound updates are skipped while the pause menu is open.
      if ( !menuOpen )
         return true;

      return false;
   }

   // ------------------------------------------------------------------
   private void setPlayersPrefetched( boolean fetched )
   {
      // Ends the level: true opens the summary dialog (id 1), false the failure dialog (id 2). It
      // leaves the level's own soft-key state and any active overlay first, so the dialog's
      // pushState sits on a clean stack.
      if ( 0 != ( 0x20 & activeScreen ) )
         popState();
      if ( isOverlayActive() )
         clearBriefing();

      if ( fetched )
         pushDialog( 1, null );
      else
         pushDialog( 2, null );
   }

   // ------------------------------------------------------------------
   // opens the dialog, or queues it if it can't be opened now
   private void pushDialog( int id, Object[] args )
   {
      // Returns without opening anything when briefing setup fails or the id is unknown, and in
      // that case nothing is queued either.
      if ( !canPushDialog( id ) )
      {
         pendingDialogs.push( new Object[] { new Integer( id ), args } );
         return;
      }

      // A dialog record is [id, flags, null]; the flags start as column 0 of dialogFlags for the
      // id.
      Object[] dialog = new Object[ 3 ];

      int initalFlags = dialogFlags[ id ][ 0 ];

      switch ( id )
      {
         case 0:

         // Briefings open only when startBriefing finds the id and shows an entry; otherwise no
         // record is pushed.
         if ( !startBriefing( args ) )
            return;

         break;

         case 1:
         {
            // Switches the stats frame to the summary rows that getStatText formats.
            statLabelIds = summaryStatIds;

            pushState( 15, 5 );

            playSound( 6 );

            // A new chapter best replaces the whole row (score plus stats 2 to 5) and is saved at
            // once; a lower or equal score keeps the old row. For example, with stats[1]=1,
            // stats[2]=30, stats[3]=5, stats[4]=0 and stats[5]=2, computeScore gives
            // 100+30+5+0+20=155.
            int score = computeScore();
            if ( score > chapterStats[ currentChapter ][ 0 ] )
            {
               int[] data = new int[] {
                  score,
                  stats[ 2 ],
                  stats[ 3 ],
                  stats[ 4 ],
                  stats[ 5 ]
               };

               System.arraycopy( data, 0, chapterStats[ currentChapter ], 0, 5 );

               saveGame();
            }

            break;
         }

         case 2:

         // Failure dialog: shows failedMenu, whose items are drawn by drawDialogs case 2 and
         // picked through onKeyPressed.
         openMenu( failedMenu );

         pushState( 3, -1 );

         break;

         case 3:

         dialogCallbackId = -1;

         // Level description dialog: text is wrapped to width 220 in font 1 and paged by the
         // number of lines fitting in 101 pixels.
         loadText( levelDescs[ levelIndex ], 220, 101, 1 );

         updateDialogTarget();

         break;

         case 4:

         // Confirmation dialog showing the label set in dialogId before the push, as onUpdate does
         // with label 51.
         dialogLines = wrapText( getLabel( dialogId ), 2, 207 );

         pushState( 8, 9 );

         break;

         default:
         Log.log( new StringBuffer().append( "Dialogs_Create: Invalid Dialog ID " ).append( id ).toString() );
         return;
      }

      // The third record element is not read in this class.
      dialog[ 0 ] = new Integer( id );
      dialog[ 1 ] = new Integer( initalFlags );
      dialog[ 2 ] = null;
      dialogStack.push( dialog );

      // Column 1 of dialogFlags makes the next frame be skipped when the dialog opens; in the
      // table only id 4 sets it.
      if ( 0 != dialogFlags[ id ][ 1 ] )
         skipFrame = dialogFlags[ id ][ 1 ];

      // Clears keys so the press that opened the dialog is not also handled by it.
      clearKeys();
   }

   // ------------------------------------------------------------------
   private int getTopDialogId()
   {
      // Returns -1 when no dialog is open, so checks such as == 1 or == 2 fail cleanly.
      if ( dialogStack.empty() )
         return -1;
      return ( (Integer)( (Object[])dialogStack.peek() )[ 0 ] ).intValue();
   }

   // ------------------------------------------------------------------
   private boolean hasModalDialog()
   {
      // True when any open dialog, not only the top one, has flag bit 1; drawScene then skips the
      // world and screen painting beneath.
      for ( int i = 0; i < dialogStack.size(); i++ )
         if ( 0 != ( ( (Integer)( (Object[])dialogStack.elementAt( i ) )[ 1 ] ).intValue() & 1 ) )
            return true;

      return false;
   }

   // ------------------------------------------------------------------
   private boolean isTopDialogPassive()
   {
      // True when a dialog is open and its flags lack bit 2; a passive top dialog stops world
      // updates in onUpdate and blocks screen changes unless bit 0x10 is also set.
      return ( !dialogStack.empty() && 0 == ( ( (Integer)( (Object[])dialogStack.peek() )[ 1 ] ).intValue() & 2 ) );
   }

   // ------------------------------------------------------------------
   private boolean isTopDialogOverlay()
   {
      // Overlay dialogs (flag bit 0x20, dialog 3 in the table) take input while the pause menu is
      // open, which is what onUpdate's menuOpen check compares against.
      return ( isTopDialogPassive() && 0 != ( ( (Integer)( (Object[])dialogStack.peek() )[ 1 ] ).intValue() & 0x20 ) );
   }

   // ------------------------------------------------------------------
   private boolean canProcessInput()
   {
      // Input and screen changes go ahead with no passive dialog on top, or when the passive top
      // dialog has bit 0x10.
      return ( !isTopDialogPassive() || ( 0 != ( ( (Integer)( (Object[])dialogStack.peek() )[ 1 ] ).intValue() & 0x10 ) ) );
   }

   // ------------------------------------------------------------------
   private boolean canPushDialog( int id )
   {
      // Returns false while loading, when the same id is already open, and for dialogs with flag
      // bit 4 under the conditions below; pushDialog then queues the request.
      if ( loadDepth > 0 )
         return false;

      for ( int i = 0; i < dialogStack.size(); i++ )
      {
         int flagsIn = ( (Integer)( (Object[])dialogStack.elementAt( i ) )[ 1 ] ).intValue();

         // At most one dialog per id is open at a time.
         if ( id == ( (Integer)( (Object[])dialogStack.elementAt( i ) )[ 0 ] ).intValue() )
            return false;

         // Bit 4 dialogs are refused while any open dialog lacks bit 2, and also whenever the new
         // dialog's own flags are nonzero.
         if ( 0 != ( 4 & dialogFlags[ id ][ 0 ] ) )
            if ( 0 == ( flagsIn & 2 ) || 0 != dialogFlags[ id ][ 0 ] )
               return false;
      }
      return true;
   }

   // ------------------------------------------------------------------
   private static boolean dialogVisibleFor( int flagsIn, int pass )
   {
      // Pass 1 draws dialogs without flag bit 8 and pass 4 those with it; drawScene runs pass 1
      // after the world and pass 4 after the screen content, so bit 8 puts a dialog on top of the
      // screen.
      switch ( pass )
      {
         case 1:
         if ( 0 == ( flagsIn & 8 ) )
            return true;
         return false;

         case 4:
         if ( 0 != ( flagsIn & 8 ) )
            return true;
         return false;
      }

      return false;
   }

   // ------------------------------------------------------------------
   private void drawDialogs( Graphics g, int pass )
   {
      // Draws the stack from bottom to top, starting at the topmost modal dialog of this pass so
      // that dialogs hidden under it are skipped; without a modal one it starts at index 0.
      int size = dialogStack.size();
      if ( 0 == size )
         return;

      int i;

      // start with the topmost modal dialog of this pass
      for ( i = size - 1; i > 0; i-- )
      {
         int flagsInPrev = ( (Integer)( (Object[])dialogStack.elementAt( i ) )[ 1 ] ).intValue();

         if ( dialogVisibleFor( flagsInPrev, pass )
         && 0 != ( flagsInPrev & 1 ) )
            break;
      }

      // Continues with the index the search loop stopped at, which is 0 when no modal dialog was
      // found.
      for ( ; i < size; i++ )
      {
         Object[] od = (Object[])dialogStack.elementAt( i );
         int flagsIn = ( (Integer)od[ 1 ] ).intValue();

         if ( !dialogVisibleFor( flagsIn, pass ) )
            continue;

         int id = ( (Integer)od[ 0 ] ).intValue();

         switch ( id )
         {
            case 0:

            // Draws the briefing page from lineStart to lineEnd under a popup frame, with a
            // scrollbar when the entry has more lines than fit.
            if ( briefingIndex != -1 )
            {
               int k = ( (Integer)briefingCodes.elementAt( briefingCursor ) ).intValue();

               // briefingTimes is indexed by the entry's code and its value is used as the popup's
               // title label id.
               drawPopupFrame( g, briefingTimes[ k ] );

               final int fontHeight = getFontHeight( 0 );

               for ( int j = lineStart; j < lineEnd; j++ )
                  drawText( g, (String)briefingLines.elementAt( j ), 0, 4, 186 + fontHeight * ( j - lineStart ), 20, 14380042 );

               // scrollbar
               final int maxLines = 52 / fontHeight;
               // Pages hold 52 / fontHeight lines and the total is rounded up to whole pages.
               // Example with fontHeight 13: 4 lines per page; 10 lines give numLines 12; at
               // lineStart 4 the slider top is 4*51/12=17 and its height is 8*51/12-17=17.
               final int numLines = ( ( briefingLines.size() - 1 ) / maxLines + 1 ) * maxLines;

               if ( maxLines < briefingLines.size() )
               {
                  g.setColor( 0 );
                  g.fillRect( 232, 187, 5, 51 );

                  // slider
                  int tmp = lineStart * 51 / numLines;
                  g.setColor( 14380042 );
                  g.fillRect( 232, tmp + 187, 5, ( lineStart + maxLines ) * 51 / numLines - tmp );
               }
            }

            break;

            case 1:

            // Chapter summary: each row shows a label on the left and the value from getStatText
            // on the right, and the total score is shown at the bottom.
            drawStatsFrame( g );

            g.setColor( 11632385 );
            g.fillRect( 0, 216, 240, 1 );

            g.setColor( 0 );
            g.fillRect( 0, 258, 240, 5 );

            // Rows are 20 pixels apart, starting at y 98.
            for ( int k = 0; k < statLabelIds.length; k++ )
            {
               int top = k * 20;
               drawText( g, getLabel( statLabelIds[ k ] ), 1, 0, top + 98, 6, 15701760 );
               drawText( g, getStatText( statLabelIds[ k ] ), 1, 240, top + 98, 10, 11632385 );
            }
            // Label 87 is the sum of all chapter best scores (sumChapterStat(0)).
            drawText( g, getLabel( 87 ), 1, 1, 228, 6, 11632385 );
            drawText( g, getStatText( 87 ), 1, 239, 228, 10, 11632385 );

            break;

            case 2:
            {
               drawTextStyled( g, getLabel( 74 ), 2, 7, 54, 6, 1259271, 16776960 );

               g.setColor( 16776960 );
               g.fillRect( 0, 65, 240, 72 );
               g.setColor( 1259271 );
               g.fillRect( 0, 66, 240, 70 );

               g.setColor( 16776960 );
               g.fillRect( 0, 242, 240, 18 );
               g.setColor( 1259271 );
               g.fillRect( 0, 243, 240, 17 );

               // The failure dialog's menu comes from the top of menuStack, with the selected item
               // highlighted.
               int[] mi = (int[])menuStack.peek();

               for ( int j = 0; j < mi.length; j++ )
                  drawText( g, getLabel( mi[ j ] ), 2, 8, 81 + j * 19, 6, j == menuSel ? 16776960 : 11312384 );

               break;
            }

            case 3:
            {
               // Level description page; scroll arrows appear when lines lie above or below the
               // visible page.
               drawTile( g, 227, 120, 167 );

               drawTextStyled( g, getLabel( 41 ), 2, 5, 121, 6, 0, 16750094 );

               final int tmp = getFontHeight( 1 );
               // Stops at the last line, so a short text shows fewer lines than a page holds.
               int count = Math.min( textLines.size(), textScroll + textPageSize );

               for ( int j = textScroll; j < count; j++ )
                  drawText( g, (String)textLines.elementAt( j ), 1, 10, 139 + ( j - textScroll ) * tmp, 20, 16750094 );

               if ( textScroll > 0 )
                  drawTile( g, 155, 120, 244 );
               if ( textScroll + textPageSize < textLines.size() )
                  drawTile( g, 154, 120, 250 );

               break;
            }

            case 4:

            drawStatsFrame( g );

            drawLines( g, dialogLines, 2, 119, 160, 3, 16291075 );

            break;
         }
      }
   }

   // ------------------------------------------------------------------
   private void popDialog()
   {
      // Popping an empty stack passes null, which closeDialog ignores.
      Object[] od = null;
      if ( !dialogStack.empty() )
         od = (Object[])dialogStack.pop();

      closeDialog( od );
   }

   // ------------------------------------------------------------------
   // cleans the data associated with the dialog
   private void closeDialog( Object[] od )
   {
      // Runs a closing dialog's cleanup, including popState for the state its setup pushed; it
      // does not touch dialogStack itself.
      if ( null == od )
         return;

      int id = ( (Integer)od[ 0 ] ).intValue();

      // Column 2 of dialogFlags makes the next frame be skipped when the dialog closes.
      if ( 0 != dialogFlags[ id ][ 2 ] )
         skipFrame = dialogFlags[ id ][ 2 ];

      switch ( id )
      {
         case 0:
            // Queues event 4 with the briefing's id so the level script can react, then clears the
            // briefing and the camera-lock and freeze bits it set in flags.
            if ( briefingIndex != -1 )
            {
               popState();
               // Delay 0 makes onUpdate dispatch the event on its next pass through the queue.
               interpolate( 0, -1, 4, briefingIds[ briefingIndex ], 0 );
               briefingIndex = -1;
               briefingLines = null;
               // briefingFlags holds 0x30000, the bits startBriefing set, so only those bits are
               // cleared.
               flags &= ~briefingFlags;
            }
            return;

         case 1:
            popState();
            return;

         case 2:
            // The failure dialog's menu was pushed by openMenu, so it is popped along with the
            // dialog's state.
            popMenu();
            popState();
            return;

         case 3:
            // The text lines loaded for the description are dropped before its state is popped.
            textLines = null;
            popState();
            break;

         case 4:
            dialogLines = null;
            popState();
            return;
      }
   }

   // ------------------------------------------------------------------
   private void removeDialog( int id )
   {
      // Searches from the top and closes only the first dialog with the id, so its cleanup runs
      // even when it is not the top one.
      for ( int i = dialogStack.size() - 1; i >= 0; i-- )
      {
         Object[] od = (Object[])dialogStack.elementAt( i );
         if ( id == ( (Integer)od[ 0 ] ).intValue() )
         {
            closeDialog( od );
            dialogStack.removeElementAt( i );
            return;
         }
      }
   }

   // ------------------------------------------------------------------
   private void readBriefings( DataInputStream dis ) throws IOException
   {
      // Counts are stored as shorts but cast to byte, so each section holds at most 127 entries.
      byte count = (byte)dis.readShort( );

      briefingMeta = new short[ count ];
      briefingTimes = new int[ count ];

      for ( byte j = 0; j < count; j++ )
      {
         // Each entry is stored at the index read from the stream, not at the loop index, so the
         // indices must lie within count.
         int i = dis.readInt( );

         briefingMeta[ i ] = dis.readShort( );
         briefingTimes[ i ] = dis.readInt( );
      }

      // read briefings

      byte numBriefings = (byte)dis.readShort( );

      briefingIds = new byte[ numBriefings ];

      // Holds the start index of each briefing's entries plus an end marker, so the entries of
      // briefing i are those from briefingIndexes[i] to briefingIndexes[i+1].
      briefingIndexes = new byte[ numBriefings + 1 ];

      briefingCodes = new Vector( );
      briefingTexts = new Vector( );

      for ( int i = 0; i < numBriefings; i++ )
      {
         briefingIds[ i ] = dis.readByte( );

         byte numCodes = (byte)dis.readShort( );

         // set first index

         if ( 0 == i )
            briefingIndexes[ i ] = 0;

         // Running sum of entry counts; for example, counts 3 and 2 give [0, 3, 5], so briefing 1
         // uses entries 3 and 4.
         briefingIndexes[ i + 1 ] = (byte)( briefingIndexes[ i ] + numCodes );

         for ( byte j = 0; j < numCodes; j++ )
         {
            briefingCodes.addElement( new Integer( dis.readInt( ) ) );

            // Texts are resolved to strings while loading, so they are in the language chosen at
            // startup.
            briefingTexts.addElement( getLabel( dis.readInt( ) ) );
         }
      }
   }

   // ------------------------------------------------------------------
   private boolean startBriefing( Object[] args )
   {
      // Only one briefing runs at a time; a second request fails and pushDialog then drops it.
      if ( briefingIndex != -1 )
         return false;

      briefingFlags = 0;

      // args[0] is the briefing id, args[1] nonzero suppresses the opening sound.
      byte briefingID = (byte)( (Integer)args[ 0 ] ).intValue();
      boolean noSound = ( 0 != ( (Integer)args[ 1 ] ).intValue() );

      briefingIndex = -1;
      for ( int i = 0; i < briefingIds.length; i++ )
      {
         if ( briefingIds[ i ] == briefingID )
         {
            briefingIndex = (byte)i;
            break;
         }
      }

      if ( -1 == briefingIndex )
      {
         Log.log( new StringBuffer().append( "Invalid briefing ID " ).append( briefingID ).toString() );
         return false;
      }

      // Pushed before any entry is shown, so scrollBriefing's restoreState calls work on this
      // state; the failure path below pops it again.
      pushState( -1, -1 );

      lineStart = 0;
      lineEnd = 0;

      // Starts from the briefing's first entry; it fails when every entry is skipped, for example
      // when all need sound effects that are off.
      if ( advanceBriefing( briefingIndexes[ briefingIndex ] ) )
      {
         if ( !noSound )
            playSound( 3 );

         // Bit 0x10000 stops updateTarget from moving the camera and bit 0x20000 freezes entity
         // updates while the briefing shows; briefingFlags records both for closeDialog.
         flags |= 0x10000;
         flags |= 0x20000;
         briefingFlags |= 0x30000;

         return true;
      }

      // No entry could be shown, so the state pushed above is undone.
      briefingIndex = -1;
      popState();

      return false;
   }

   // ------------------------------------------------------------------
   private void scrollBriefing( boolean down, boolean next )
   {
      // Pages by whole screens of 52 / fontHeight lines. With next set it may step past the last
      // page, leaving lineStart equal to lineEnd, which is the signal to move on to the next
      // entry.
      if ( briefingIndex == -1 )
         return;

      if ( null != briefingLines )
      {
         // Example with 10 lines and 4 per page: pages 0–4, 4–8, 8–10; on 8–10 with next set,
         // lineStart becomes 10 and lineEnd stays 10, so the next entry is loaded, or the dialog
         // closes when none is left.
         if ( down && ( lineEnd != briefingLines.size() || next ) )
         {
            lineStart = lineEnd;
            lineEnd = (byte)Math.min( briefingLines.size(), lineStart + 52 / getFontHeight( 0 ) );
         } else if ( !down && 0 != lineStart )
         {
            lineEnd = lineStart;
            lineStart = (byte)Math.max( 0, lineEnd - 52 / getFontHeight( 0 ) );
         }

         // The soft-key state shown depends on whether the last page of the entry is shown.
         if ( lineEnd == briefingLines.size() )
            restoreState( 3, -1 );
         else
            restoreState( 6, 4 );
      }

      // advanceBriefing calls back into this method for the new entry, so an entry whose text
      // wraps to no lines moves straight on to the next one.
      if ( next && lineStart == lineEnd && !advanceBriefing( (byte)( briefingCursor + 1 ) ) )
         popDialog( );
   }

   // ------------------------------------------------------------------
   private boolean advanceBriefing( byte index )
   {
      // Starts at entry index and skips entries that cannot be shown; returns false once the
      // cursor reaches the briefing's end marker.
      boolean soundOn = isSfxOn();

      // briefingCursor indexes the flat briefingCodes and briefingTexts vectors shared by all
      // briefings.
      briefingCursor = index;
      while ( briefingCursor < briefingIndexes[ briefingIndex + 1 ] )
      {
         // entries of type 1 are only shown with sound effects on
         if ( !soundOn
         && ( (Integer)briefingCodes.elementAt( briefingCursor ) ).intValue() == 1 )
         {
            briefingCursor++;
            continue;
         }

         if ( briefingIndex != -1 )
         {
            lineStart = 0;
            lineEnd = 0;

            // Text is wrapped to 226 pixels in font 0, the width drawDialogs leaves beside the
            // scrollbar.
            briefingLines = wrapText( (String)briefingTexts.elementAt( briefingCursor ), 0, 226 );

            // With lineStart and lineEnd at 0 this shows the first page of the new entry.
            scrollBriefing( true, true );
         }

         return true;
      }

      return false;
   }

   // ------------------------------------------------------------------
   private void clearBriefing()
   {
      // Ends the overlay started by handleEvent event 1: clears flag 0x200, queues event 9 with
      // the stored pendingEvent, and pops the state pushed there.
      flags &= ~0x200;

      // The event carries the id given when the overlay began, so the script can react when it
      // ends.
      interpolate( 0, -1, 9, pendingEvent, 0 );
      pendingEvent = -1;

      // resetState also calls this, so popState must cope with an empty stack.
      popState();
   }

   // ------------------------------------------------------------------
   public final boolean isOverlayActive()
   {
      return ( 0x200 == ( 0x200 & flags ) );
   }

   // ------------------------------------------------------------------
   private void readLevelScript( DataInputStream dis ) throws IOException
   {
      // Each node becomes a 4-int header [type, state, first action, end action] followed by its
      // type's arguments in scriptStates; its actions go to scriptCode, with each action's start
      // position recorded in scriptCondIndex.
      final int numStates = dis.readUnsignedByte( );

      for ( int i = 0; i < numStates; i++ )
      {
         // Position of this node's header, filled in once its actions have been read.
         int statePos = scriptStates.size;

         // reserve the node header
         scriptStates.insert( 4, scriptStates.size );

         byte type = dis.readByte( );

         switch ( type )
         {
            // Type 2 falls through into type 6, so it stores a byte and two ints: the event id and
            // two parameters that processScript compares with the last global event.
            case 2:
               scriptStates.add( dis.readUnsignedByte( ) );
               scriptStates.add( dis.readInt( ) );
            case 6:
               scriptStates.add( dis.readInt( ) );
            break;

            case 3:
            {
               // Type 3 stores a count followed by that many object ids.
               int count = dis.readUnsignedByte( );

               scriptStates.add( count );
               for ( int j = 0; j < count; j++ )
                  scriptStates.add( dis.readUnsignedByte( ) );
            }
            break;

            case 4:
            case 5:
            {
               // The region corner is converted from level to world coordinates like level objects
               // in ensurePlayer.
               short left = dis.readShort( );
               short right = dis.readShort( );

               scriptStates.add( positiveMod( left, right ) );
               scriptStates.add( toWorldY( left, right ) );

               // Width and height are stored as bytes and shifted left by 13 into world units.
               scriptStates.add( dis.readUnsignedByte( ) << 1 << 12 );
               scriptStates.add( dis.readUnsignedByte( ) << 1 << 12 );

               // The object id that must enter or leave (255 for any) and an id that is ignored.
               scriptStates.add( dis.readUnsignedByte( ) );
               scriptStates.add( dis.readUnsignedByte( ) );
            }
            break;
         }

         // Actions are read for every node type, including types with no arguments.
         final short numActions = dis.readShort( );
         for ( int j = 0; j < numActions; j++ )
         {
            scriptCondIndex.add( scriptCode.size ); // mark action position

            byte code = dis.readByte( );
            scriptCode.add( code );

            switch ( code )
            {
               case 1:
                  scriptCode.add( dis.readByte( ) );
               break;

               case 3:
               case 4:
               case 14:
               case 15:
                  scriptCode.add( dis.readByte( ) );
               break;

               case 5:
               case 6:
               case 12:
               case 13:
               {
                  int num = dis.readUnsignedByte( );
                  scriptCode.add( num );
                  for ( int k = 0; k < num; k++ )
                     scriptCode.add( dis.readUnsignedByte( ) );
               }
               break;

               case 7:
                  scriptCode.add( dis.readUnsignedByte( ) );
               break;

               case 8:
                  scriptCode.add( dis.readUnsignedByte( ) );
               break;

               case 9:
               case 10:
               {
                  int num = dis.readUnsignedByte( );
                  scriptCode.add( num );
                  for ( int k = 0; k < num; k++ )
                     scriptCode.add( dis.readShort( ) );
               }
               break;

               // Stored as [delay, object id, event id, p1, p2]; processScript sends it through
               // handleEvent at once when the delay is negative and queues it otherwise.
               case 11:
               {
                  scriptCode.add( dis.readInt( ) );
                  int objectID = dis.readUnsignedByte( );
                  // An object byte of 255 becomes -1, which handleEvent treats as a global event.
                  scriptCode.add( 255 == objectID ? -1 : objectID );
                  scriptCode.add( dis.readUnsignedByte( ) );
                  scriptCode.add( dis.readInt( ) );
                  scriptCode.add( dis.readInt( ) );
               }
               break;

               case 16:
               case 17:
               case 21:
                  scriptCode.add( dis.readShort( ) );
                  scriptCode.add( dis.readByte( ) );
               break;

               // Stores an int, the converted point and a short shifted left by 12.
               case 18:
               {
                  short x = dis.readShort( );
                  short z = dis.readShort( );

                  scriptCode.add( dis.readInt( ) );

                  scriptCode.add( positiveMod( x, z ) );
                  scriptCode.add( toWorldY( x, z ) );

                  scriptCode.add( dis.readShort( ) << 12 );
               }
               break;

               // Variable-length action: three fixed values and a byte, then a counted list of
               // shorts.
               case 19:
               {
                  scriptCode.add( dis.readByte( ) );
                  scriptCode.add( dis.readUnsignedByte( ) );
                  scriptCode.add( dis.readInt( ) );
                  scriptCode.add( dis.readByte( ) );

                  int count = dis.readUnsignedByte( );
                  scriptCode.add( count );

                  for ( int k = 0; k < count; k++ )
                     scriptCode.add( dis.readShort( ) );
               }
               break;

               case 22:
                  scriptCode.add( dis.readByte( ) );
               break;

               case 24:
                  scriptCode.add( dis.readInt( ) );
                  scriptCode.add( dis.readByte( ) );
               break;
            }
         }

         // fill the node header: type, state, first and end action index

         scriptNodes.add( statePos );
         // Header fill: the state starts at 0, meaning armed, and the action range is the last
         // numActions entries of scriptCondIndex.
         scriptStates.data[ statePos ] = type;
         scriptStates.data[ statePos + 1 ] = 0;
         // For example, if scriptCondIndex held 5 entries before this node and it has 3 actions,
         // the range is 5 to 8.
         scriptStates.data[ statePos + 2 ] = scriptCondIndex.size - numActions;
         scriptStates.data[ statePos + 3 ] = scriptCondIndex.size;
      }
   }

   // ------------------------------------------------------------------
   public final void markEntityChanged( GameObject m )
   {
      // Only types with resource flag 0x10 and a real id take part, and only while a level script
      // is loaded.
      if ( !scriptingEnabled )
         return;

      if ( 0 != ( m.type.resourceFlags & 0x10 ) && m.uniqueId != -1 )
      {
         // flagsDirty becomes true when the id was present; onUpdate then reruns the type-3
         // triggers once.
         flagsDirty |= scriptFlags.removeValue( m.uniqueId );
      }
   }

   // ------------------------------------------------------------------
   private void saveStates()
   {
      // Snapshots the state word of every node at a checkpoint, narrowed to a byte.
      savedStates = new byte[ scriptNodes.size ];

      for ( int i = 0; i < scriptNodes.size; i++ )
         savedStates[ i ] = (byte)scriptStates.data[ scriptNodes.data[ i ] + 1 ];
   }

   // ------------------------------------------------------------------
   private void restoreStates()
   {
      // Puts the checkpoint's state words back after startLevel has rebuilt the script for a
      // restart; does nothing when no checkpoint was saved.
      if ( savedStates == null )
         return;

      for ( int i = 0; i < scriptNodes.size; i++ )
         scriptStates.data[ scriptNodes.data[ i ] + 1 ] = savedStates[ i ];
   }

   // ------------------------------------------------------------------
   public final void processScript( byte eventID )
   {
      // Runs every node whose type equals eventID and whose state word is 0; a fired node (bit 1)
      // or a region outside the view (bit 2) is skipped. A triggered node is marked fired before
      // its actions run, so it fires at most once until action 12 re-arms it.
      if ( !scriptingEnabled )
         return;

      for ( int i = 0; i < scriptNodes.size; i++ )
      {
         int statePos = scriptNodes.data[ i ]; // position of current node in the state buffer

         // The node type is the event it listens to, so eventID 4 checks only enter-region nodes.
         if ( scriptStates.data[ statePos ] != eventID )
            continue;

         // Any nonzero state blocks the node, so an off-screen mark from onUpdate also stops an
         // armed node.
         if ( scriptStates.data[ statePos + 1 ] != 0 )
            continue;

         final int[] states = scriptStates.data;
         final int type = states[ statePos ];
         final int argPos = statePos + 4;

         boolean triggered;

         switch ( type )
         {
            // Type 1 fires unconditionally; startLevel dispatches it once after the level is
            // built.
            case 1:
            triggered = true;
            break;

            // Matches the last global event that handleEvent did not consume, stored in scriptVars
            // 2 to 4.
            case 2:
            triggered = states[ argPos ] == scriptVars[ 2 ]
            && states[ argPos + 1 ] == scriptVars[ 3 ]
            && states[ argPos + 2 ] == scriptVars[ 4 ];
            break;

            // Fires only when every listed id is present in scriptFlags; with no scriptFlags
            // buffer it never fires.
            case 3:
            {
               triggered = false;
               if ( null != scriptFlags )
               {
                  triggered = true;
                  int count = states[ argPos ];
                  for ( int j = 0; j < count; j++ )
                  {
                     if ( -1 == scriptFlags.indexOf( states[ argPos + 1 + j ] ) )
                     {
                        triggered = false;
                        break;
                     }
                  }
               }
            }
            break;

            // entering (4) or leaving (5) a region
            case 4:
            case 5:
            {
               // Region arguments: corner, size, the id that must cross (255 for any) and an id
               // that never counts.
               final int regionX = states[ argPos ];
               final int regionY = states[ argPos + 1 ];
               final int regionWidth = states[ argPos + 2 ];
               final int regionHeight = states[ argPos + 3 ];
               final int wantID = states[ argPos + 4 ];
               final int excludeID = states[ argPos + 5 ];

               triggered = false;

               Vector v = visibleEntities;

               for ( int k = 0, size = v.size(); k < size; k++ )
               {
                  GameObject m = (GameObject)v.elementAt( k );

                  // Only visible entities are tested, so entities outside the visibility margin
                  // cannot cross a region.
                  if ( ( 255 == wantID || m.uniqueId == wantID ) && m.uniqueId != excludeID )
                  {
                     int[] xy1 = m.prevPosition;
                     int[] xy2 = m.position;

                     boolean isInside1 = ( xy1[ 0 ] >= regionX && xy1[ 1 ] >= regionY && xy1[ 0 ] < regionX + regionWidth && xy1[ 1 ] < regionY + regionHeight );
                     boolean isInside2 = ( xy2[ 0 ] >= regionX && xy2[ 1 ] >= regionY && xy2[ 0 ] < regionX + regionWidth && xy2[ 1 ] < regionY + regionHeight );

                     // Compares the previous and the current position; for example, with region x
                     // 100 and width 50, an entity moving from x 90 to x 110 fires an enter node
                     // (type 4), and moving back fires a leave node (type 5).
                     if ( type == 4 ? isInside2 && !isInside1 : !isInside2 && isInside1 )
                     {
                        triggered = true;
                        break;
                     }

                     // When a specific id is wanted, the loop stops after the first entity with
                     // that id, whether or not it crossed.
                     if ( 255 != wantID )
                        break;
                  }
               }
            }
            break;

            // Fires when every bit of the mask is set in stateFlagBits; for example, mask 5 and
            // bits 7 give 7 & 5 = 5, so it fires.
            case 6:
            triggered = states[ argPos ] == ( stateFlagBits & states[ argPos ] );
            break;

            default:
            triggered = false;
            break;
         }

         if ( !triggered )
            continue;

         // Marked before the actions run, so recursive processScript calls made by the actions do
         // not fire this node again.
         scriptStates.data[ statePos + 1 ] = 1;

         int conditionStart = scriptStates.data[ statePos + 2 ];
         int conditionEnd = scriptStates.data[ statePos + 3 ];

         // Actions run in stored order, from the first to the end index held in the header.
         for ( int k = conditionStart; k < conditionEnd; k++ )
         {
            int codePos = scriptCondIndex.data[ k ]; // position of the action in the code buffer

            // Each action has its own try, so one failing action is logged and the remaining ones
            // still run.
            try
            {
               final int[] code = scriptCode.data;
               final int actionType = code[ codePos ];
               final int arg = codePos + 1;

               switch ( actionType )
               {
                  // Ends the level: nonzero opens the summary, zero the failure dialog.
                  case 1:
                  setPlayersPrefetched( 0 != code[ arg ] );
                  break;

                  // Sets a scene layer's state: 0 for action 3, 1 for action 4.
                  case 3:
                  case 4:
                  scene.setLayerState( code[ arg ], 3 == actionType ? (byte)0 : (byte)1 );
                  break;

                  // Spawns the level objects in the listed slots through ensurePlayer.
                  case 5:
                  {
                     int count = code[ arg ];
                     for ( int j = 0; j < count; j++ )
                     {
                        int slot = code[ arg + 1 + j ];

                        // When a spawn fails and its slot was present in scriptFlags, the type-3
                        // triggers are rerun immediately.
                        if ( null == ensurePlayer( slot ) && scriptFlags.removeValue( slot ) )
                           processScript( (byte)3 );
                     }
                  }
                  break;

                  // Removes every entity with each listed id.
                  case 6:
                  {
                     int count = code[ arg ];
                     for ( int j = 0; j < count; j++ )
                     {
                        int uniqueID = code[ arg + 1 + j ];

                        // Iterates backwards because removeEntity shrinks the vector.
                        for ( int l = entities.size() - 1; l >= 0; l-- )
                        {
                           GameObject m = (GameObject)entities.elementAt( l );
                           if ( m.uniqueId == uniqueID )
                              removeEntity( m );
                        }
                     }
                  }
                  break;

                  // Both codes open briefing dialog 0 with the stored id and with sound on.
                  case 7:
                  case 8:
                  pushDialog( 0, new Object[] { new Integer( code[ arg ] ), new Integer( 0 ) } );
                  break;

                  case 9:
                  case 10:
                  {
                     int count = code[ arg ];
                     for ( int j = 0; j < count; j++ )
                     {
                     }
                  }
                  break;

                  // A negative delay dispatches the event now; otherwise it is queued with the
                  // stored delay.
                  case 11:
                  if ( code[ arg ] < 0 )
                  {
                     handleEvent( code[ arg + 1 ], code[ arg + 2 ], code[ arg + 3 ], code[ arg + 4 ] );
                     break;
                  }
                  interpolate( code[ arg ], code[ arg + 1 ], code[ arg + 2 ], code[ arg + 3 ], code[ arg + 4 ] );
                  break;

                  // Action 12 clears the fired bit of the listed nodes, re-arming them; action 13
                  // sets it, disabling them.
                  case 12:
                  case 13:
                  {
                     int count = code[ arg ];
                     for ( int j = 0; j < count; j++ )
                     {
                        int index = code[ arg + 1 + j ];
                        if ( 12 == actionType )
                           scriptStates.data[ scriptNodes.data[ index ] + 1 ] &= ~1;
                        else
                           scriptStates.data[ scriptNodes.data[ index ] + 1 ] |= 1;
                     }
                  }
                  break;

                  case 16:
                  case 17:
                  case 21:
                  if ( null != getRed( code[ arg ] ) )
                  {
                  }
                  break;

                  case 18:
                  break;

                  // Plays the sound id stored in the action.
                  case 22:
                  Log.log( new StringBuffer().append( "PlaySound: " ).append( code[ arg ] ).toString() );
                  playSound( code[ arg ] );
                  break;

                  // Changes stateFlagBits: operation 0 clears, 1 sets, 2 toggles the given bits.
                  case 24:
                  {
                     int bits = code[ arg ];
                     Log.log( new StringBuffer().append( "ETA_SET_STATE: " ).append( bits ).append( " (" ).append( stateFlagBits ).append( ")" ).toString() );

                     switch ( code[ arg + 1 ] )
                     {
                        case 0: stateFlagBits &= ~bits; break;
                        case 1: stateFlagBits |= bits; break;
                        case 2: stateFlagBits ^= bits; break;
                     }

                     Log.log( new StringBuffer().append( "ETA_SET_STATE: m_StateFlags = " ).append( stateFlagBits ).toString() );

                     // Reruns type-6 nodes at once so that they see the new bits in the same
                     // update.
                     processScript( (byte)6 );
                  }
                  break;
               }
            } catch ( Exception e )
            {
               Log.error( e );
            }
         }
      }
   }

   // ------------------------------------------------------------------
   public final void showMessage( String text )
   {
      // Public entry point for other classes; shows the text like any other interaction message.
      addMessage( text, 0 );
   }

   // ------------------------------------------------------------------
   private void addMessage( String text, int time )
   {
      // Ignored when messages is null, which is the case before init creates it and after
      // stopGame.
      if ( null == messages )
         return;

      messageIndex = 0;
      messages.addElement( text );
      // Each text shows for 1000 ms; onUpdate drops the front entry when the timer runs out and
      // restarts it while more are queued.
      messageTimer = 1000;
   }

   // ------------------------------------------------------------------
   final void interpolate( int delay, int objectID, int eventID, int p1, int p2 )
   {
      // Appends a 5-int record [delay, object id, event id, p1, p2]; onUpdate counts the delay
      // down and calls handleEvent once it is 0 or less. Records appended during dispatch are
      // reached in the same pass.
      effectQueue.add( delay );
      effectQueue.add( objectID );
      effectQueue.add( eventID );
      effectQueue.add( p1 );
      effectQueue.add( p2 );
   }

   // ------------------------------------------------------------------
   private boolean handleEvent( int objectID, int eventID, int p1, int p2 )
   {
      // Returns whether the queued record may be removed; every branch shown returns true, except
      // that an object's onEvent may return false and so keep its record for a later retry.
      Log.log( new StringBuffer().append( "***** Events_SendEvent: Event = " ).append( eventID ).append( " Object = " ).append( objectID ).append( " P1 = " ).append( p1 ).append( " P2 = " ).append( p2 ).toString() );

      // Global events are handled here; any global id not consumed by a return below is recorded
      // for type-2 script nodes.
      if ( objectID == -1 ) // global event
      {
         GameObject m;

         switch ( eventID )
         {
            // Removes the entity with id p1; spawnEntity schedules this event to end temporary
            // entities.
            case 0:
            removeEntity( getGreen( p1 ) );
            return true;

            // Starts the overlay when p2 is 0: bars grow from 0 while fireHeld is true, and p1 is
            // kept for the event clearBriefing queues. A nonzero p2 releases it, so onUpdate
            // shrinks the bars and then clears it.
            case 1:
            if ( 0 == p2 )
            {
               pendingEvent = p1;
               flags |= 0x200;
               fadeLevel = 0;
               fireHeld = true;
               pushState( -1, -1 );
            } else
            {
               fireHeld = false;
            }
            return true;

            // Opens briefing p1 with sound.
            case 6:
            pushDialog( 0, new Object[] { new Integer( p1 ), new Integer( 0 ) } );
            return true;

            // Spawns the level object in slot p1.
            case 7:
            ensurePlayer( p1 );
            return true;

            // Starts timer p1 with p2 milliseconds; when it expires, onUpdate sends global event 5
            // with the timer index.
            case 8:
            timers[ p1 ] = p2;
            return true;

            // Shows label p1 as an interaction message.
            case 10:
            addMessage( getLabel( p1 ), 0 );
            return true;

            // Opens dialog p1 with a single argument p2.
            case 21:
            pushDialog( p1, new Object[] { new Integer( p2 ) } );
            return true;

            // Closes dialog p1 wherever it sits in the stack.
            case 22:
            removeDialog( p1 );
            return true;

            // Pins the camera on a level-grid point: 0x10000 stops updateTarget unless forced, and
            // event 23 also freezes entity updates.
            case 23:
            case 25:
            targetX = positiveMod( p1, p2 );
            targetY = toWorldY( p1, p2 );
            flags |= 0x10000;
            if ( 23 == eventID )
               flags |= 0x20000;
            return true;

            // Releases the camera; event 24 also lets entities update again.
            case 24:
            case 26:
            flags &= ~0x10000;
            if ( 24 == eventID )
               flags &= ~0x20000;
            return true;

            // Breaks instead of returning, so after setting skipFrame the event is still recorded
            // for type-2 script nodes.
            case 27:
            skipFrame = p1;
            break;

            // Detaches the player's attachment when one is present and active.
            case 29:
            if ( playerEntity != null && playerEntity.attachment != null && playerEntity.attachmentState != 0 )
               playerEntity.detach();
            break;

            // Replaces the follow entity of type 42: the old one is removed and a new one with
            // camera weight 1 follows the entity p1 at distance p2.
            case 31:
            removeEntity( sendKey( 42 ) );
            m = createEntityAt( 42, false, 0, targetX - scrollOffsetX, targetY - scrollOffsetY, 0 );
            m.cameraWeight = 1;
            m.renderFlags |= 0x12;
            m.startFollowing( instance2.getGreen( p1 ), p2, -1 );
            return true;

            // Removes the follow entity created by event 31.
            case 33:
            removeEntity( sendKey( 42 ) );
            return true;

            // Checkpoint: only a value above the current stats[6] saves script states, player
            // position, health, damage budget and stats. startLevel sends its own stats[6], which
            // saves nothing but still reaches the type-2 nodes.
            case 34:
            if ( stats[ 6 ] < p1 )
            {
               addMessage( getLabel( 88 ), 0 );

               // Snapshot order matters: states are saved before stats[6] changes, and the stats
               // copy includes the new checkpoint value.
               saveStates();

               copyVec3( savedPos, playerEntity.position );

               savedStatA = playerEntity.health;
               savedStatB = GameObject.sharedDamageBudget;

               stats[ 6 ] = p1;
               System.arraycopy( stats, 0, savedStats, 0, 7 );
            }
            break;

            // Shows label 89.
            case 35:
            addMessage( getLabel( 89 ), 0 );
            return true;

            // Sets the stat that earns the 100-point bonus in computeScore and announces it.
            case 36:
            stats[ 1 ] = 1;
            addMessage( getLabel( 90 ), 0 );
            playSound( 5 );
            return true;

            // Counts an objective and shows briefing 17 without sound; countObjectives counts
            // these events in the script to give the total.
            case 37:
            stats[ 5 ]++;
            pushDialog( 0, new Object[] { new Integer( 17 ), new Integer( 1 ) } );
            playSound( 4 );
            return true;

            // Shakes the screen for p1 ms; onUpdate turns the amplitude into random scroll
            // offsets.
            case 38:
            shakeTimer = p1;
            shakeAmp = 19660;
            return true;
         }

         // Records the event for processScript type 2, which compares these three values with each
         // node's arguments.
         scriptVars[ 2 ] = eventID;
         scriptVars[ 3 ] = p1;
         scriptVars[ 4 ] = p2;

         processScript( (byte)2 );

         return true;
      }

      // Events for an object go to that entity's onEvent, whose result decides whether the queued
      // record is removed.
      GameObject sp = getGreen( objectID );
      if ( null != sp )
      {
         return sp.onEvent( eventID, p1, p2 );
      }

      // event sent to a removed object
      Log.log( "  wasted" );

      // The entity is gone, so true is returned to drop the event.
      return true;
   }

   // ------------------------------------------------------------------
   private static void readEffectTypes( DataInputStream dis ) throws IOException
   {
      // Creates the fixed pool of 16 effect slots; createEffect hands out free ones and resetState
      // and onUpdate return them.
      effectSlots = new EffectSlot[ 16 ];
      for ( int i = 0; i < 16; i++ )
         effectSlots[ i ] = new EffectSlot();

      // Sprite types are indexed by their position in the file; createEffect uses that index as
      // the effect type.
      spriteTypes = new SpriteType[ dis.readShort() ];

      for ( int i = 0; i < spriteTypes.length; i++ )
      {
         spriteTypes[ i ] = new SpriteType();

         spriteTypes[ i ].read( dis );
      }
   }

   // ------------------------------------------------------------------
   static int createEffect( int objectType, int[] pos, Object effectInst )
   {
      // Takes the first slot whose type is null and returns its index, or -1 when all 16 are busy;
      // the caller keeps the index, as spawnBullet does in bullet slot 8.
      for ( int i = 0; i < 16; i++ )
      {
         EffectSlot e = effectSlots[ i ];
         if ( null == e.type )
         {
            // Setting the type marks the slot busy before start initialises it with the position
            // and owner object.
            e.type = spriteTypes[ objectType ];
            e.type.start( e, pos, effectInst );

            return i;
         }
      }
      Log.log( "Effects_Create: max number of effects reached" );

      return -1;
   }

   // ------------------------------------------------------------------
   private static EffectSlot getEffect( int id )
   {
      // Returns null for -1 or for a slot that has been freed, so a stored index whose effect has
      // ended gives null.
      if ( id == -1 )
         return null;

      if ( null == effectSlots[ id ].type )
         return null;

      return effectSlots[ id ];
   }

   // ------------------------------------------------------------------
   private void readBullets( DataInputStream dis ) throws IOException
   {
      // Eight bullet slots of 10 ints: 0–2 position, 3–4 velocity, 5 owner id, 6 bullet type (-1 =
      // free), 7 elapsed lifetime, 8 trail effect slot, 9 tile to draw (-1 = none).
      bulletSlots = new int[ 8 ][];
      for ( int i = 0; i < 8; i++ )
         bulletSlots[ i ] = new int[ 10 ];

      // Bullet types of 10 ints: 0 damage input, 1 speed, 2 impulse factor, 3 impact effect, 4
      // trail effect, 5 tiled clip, 6 lifetime, 7 entity type spawned on hit, 8 ignored flags, 9
      // bounce.
      bulletTypes = new int[ dis.readShort() ][ 10 ];
      for ( int i = 0; i < bulletTypes.length; i++ )
         for ( int j = 0; j < 10; j++ )
            bulletTypes[ i ][ j ] = dis.readInt( );
   }

   // ------------------------------------------------------------------
   public final void spawnBullet( int objectType, int[] pos, int angle, int ownerID, int distance, int effectType )
   {
      // Takes the first free slot; with all eight busy the shot is logged and dropped.
      int[] bulletSlot = null;

      int i;
      for ( i = 0; i < 8; i++ )
      {
         bulletSlot = bulletSlots[ i ];
         if ( -1 == bulletSlot[ 6 ] )
            break;
      }

      // The loop only exits early on a free slot, so i equal to 8 means none was found.
      if ( i == 8 )
      {
         Log.log( "Bullets_Create: max number of bullets reached" );
         return;
      }

      // The spawn position is copied, so the caller's array is not kept.
      copyVec3( bulletSlot, pos ); // bullet position

      int speed = bulletTypes[ objectType ][ 1 ];

      // setAngleOutputs turns angle and speed into outX and outY, which become the per-second
      // velocity the movement code divides by 1000.
      setAngleOutputs( angle, speed );
      bulletSlot[ 3 ] = outX;
      bulletSlot[ 4 ] = outY;

      bulletSlot[ 5 ] = ownerID;
      bulletSlot[ 6 ] = objectType;
      bulletSlot[ 8 ] = -1; // trail effect
      bulletSlot[ 7 ] = 0; // reset lifetime

      // Advances the bullet at once by the time it needs to cover distance: distance 20 at speed
      // 400 gives 20*1000/400 = 50 ms. A hit during that step frees the slot again and no trail is
      // made.
      if ( containsKey( bulletSlot, distance * 1000 / speed ) )
      {
         bulletSlot[ 6 ] = -1;
      } else
      {
         // create trail effect
         final int effectTypeMain = bulletTypes[ objectType ][ 4 ];
         // A trail effect is only created for a bullet that survived its first step; its slot
         // index is kept so the trail can be released with the bullet.
         if ( effectTypeMain >= 0 )
            bulletSlot[ 8 ] = createEffect( effectTypeMain, bulletSlot, bulletSlot );
      }

      // The extra effect is created even when the bullet already hit, so muzzle-style effects
      // still show.
      if ( effectType >= 0 )
         createEffect( effectType, bulletSlot, bulletSlot );

      // Types without a tiled clip get no tile and are not drawn by renderLayer.
      if ( bulletTypes[ objectType ][ 5 ] < 0 )
      {
         bulletSlot[ 9 ] = -1;
         return;
      }

      short[][] grid = getTiledClip( bulletTypes[ objectType ][ 5 ] );

      // The clip's frame row is chosen by scaling the angle to the number of rows, so the sprite
      // faces the flight direction.
      bulletSlot[ 9 ] = grid[ scaleAngle( angle, grid.length, false ) ][ 0 ];
   }

   // ------------------------------------------------------------------
   // moves the bullet, returns true if it has to be removed
   private boolean containsKey( int[] bulletSlot, int dd )
   {
      // dd is the time step in ms; the bullet travels velocity × dd / 1000 along x and y, keeping
      // its height.
      final int[] bulletType = bulletTypes[ bulletSlot[ 6 ] ];

      // The step is clamped to the remaining lifetime, so the bullet never flies past its range.
      dd = Math.min( dd, bulletType[ 6 ] - bulletSlot[ 7 ] );

      // The target point goes into tmpVecA, and collides writes the hit point into tmpVecB.
      tmpVecA[ 0 ] = bulletSlot[ 0 ] + dd * bulletSlot[ 3 ] / 1000;
      tmpVecA[ 1 ] = bulletSlot[ 1 ] + dd * bulletSlot[ 4 ] / 1000;
      tmpVecA[ 2 ] = bulletSlot[ 2 ];

      // Keeps the trail effect's time inside its duration by subtracting whole durations; for
      // example, duration 100, time 90 and dd 30 subtract 100, leaving 20 after the effect adds
      // the step.
      if ( bulletSlot[ 8 ] >= 0 )
      {
         final EffectSlot p = getEffect( bulletSlot[ 8 ] );
         if ( null != p && p.time + dd >= p.type.duration )
            p.time -= ( 1 + dd / p.type.duration ) * p.type.duration;
      }

      final int ownerID = bulletSlot[ 5 ];
      final int ignoreFlags = bulletType[ 8 ];

      Object detected = null;

      Vector v = visibleEntities;
      for ( int i = 0, size = v.size(); i < size; i++ )
      {
         GameObject m = (GameObject)v.elementAt( i );

         // Skips the owner and entities whose own or type flags share a bit with the bullet type's
         // ignore flags.
         if ( m.uniqueId != ownerID
         && 0 == ( ( m.flags | m.type.flags ) & ignoreFlags )
         && m.collides( bulletSlot, tmpVecA, tmpVecB, null ) )
         {
            detected = m;
            break;
         }
      }

      // The scene is only tested when no entity was hit, so entities in front of walls are found
      // first.
      if ( null == detected && null != scene && scene.collides( bulletSlot, tmpVecA, tmpVecB ) )
         detected = scene;

      if ( null != detected )
      {
         // The bullet moves to the hit point, so effects and spawned entities appear there.
         copyVec3( bulletSlot, tmpVecB );

         int impactEffect = bulletType[ 3 ];

         if ( detected instanceof GameObject )
         {
            GameObject dp = (GameObject)detected;

            // The push is the bullet's velocity scaled by the type's impulse factor, with no
            // vertical part.
            tmpVecB[ 0 ] = fixedMul( bulletSlot[ 3 ], bulletType[ 2 ] );
            tmpVecB[ 1 ] = fixedMul( bulletSlot[ 4 ], bulletType[ 2 ] );
            tmpVecB[ 2 ] = 0;
            dp.applyImpulse( tmpVecB );
            // computeDamage receives the bullet type and its damage input, and the result is
            // subtracted from the entity's health.
            dp.addHealth( -dp.computeDamage( bulletSlot[ 6 ], bulletType[ 0 ] ), true );

            dp.setAttacker( bulletSlot[ 5 ] );

            // Targets with material flag 0x40 or type flag 0x800 use effect 24 instead of the
            // type's impact effect.
            int goreEffect = ( dp.type.materialFlags & 0x40 ) == 0 && ( dp.type.flags & 0x800 ) == 0 ? -1 : 24;
            if ( goreEffect != -1 )
               impactEffect = goreEffect;

            // With blood off, effect 24 is suppressed and no impact effect is shown at all.
            if ( !isBloodOn() && impactEffect == 24 )
               impactEffect = -1;
         }

         if ( impactEffect >= 0 )
            createEffect( impactEffect, bulletSlot, null );

         // The spawned entity is removed at once; removeEntity still runs its applyAura at the hit
         // point.
         if ( bulletType[ 7 ] != -1 )
            removeEntity( createEntity( bulletType[ 7 ], false, -1, bulletSlot ) );

         // check for bouncing

         if ( bulletType[ 9 ] == 0 )
            return true;
      }

      // Bouncing bullets continue and reach here; the position is set to the unblocked target
      // point.
      copyVec3( bulletSlot, tmpVecA );

      // Lifetime reaching the type's limit frees the bullet; the caller resets slot 6.
      bulletSlot[ 7 ] += dd;
      if ( bulletSlot[ 7 ] >= bulletType[ 6 ] )
         return true;

      return false;
   }

   // ------------------------------------------------------------------
   private int insertMenuItem( String value, int intValue )
   {
      // Inserts a score into the high-score table, kept in descending order and capped at 5
      // entries, and returns the new entry's index; with all 5 slots taken by higher or equal
      // scores the new entry is dropped and 0 is returned.
      final int MAX_ENTRIES = 5;
      final int entrySize = Math.min( MAX_ENTRIES, menuValues.length + 1 );

      int[] newValues = new int[ entrySize ];
      String[] newKeys = new String[ entrySize ];

      int oldEntryID = 0;
      int insertionIndex = 0;

      for ( int i0 = 0; i0 < newValues.length; i0++ )
      {
         // Equal scores keep the older entry first. Example: {65, 60, 45} plus 50 gives {65, 60,
         // 50, 45} and returns 2, because the check fails at 45 and the later slots then take the
         // remaining old entries.
         if ( oldEntryID < menuValues.length
         && ( intValue <= menuValues[ oldEntryID ] || oldEntryID < i0 ) )
         {
            newValues[ i0 ] = menuValues[ oldEntryID ];
            newKeys[ i0 ] = menuLabels[ oldEntryID ];

            oldEntryID++;
         } else
         {
            newValues[ i0 ] = intValue;
            newKeys[ i0 ] = value;

            insertionIndex = i0;
         }
      }

      // The old arrays are replaced, not changed, so the default arrays from init stay untouched.
      menuValues = newValues;
      menuLabels = newKeys;

      return insertionIndex;
   }

   // ------------------------------------------------------------------
   private int sumChapterStat( int col )
   {
      // Adds one column over all chapters; column 0 holds each chapter's best score.
      int sum = 0;
      for ( int i = 0; i < chapterStats.length; i++ )
         sum += chapterStats[ i ][ col ];
      return sum;
   }

   // ------------------------------------------------------------------
   private void readLevels( DataInputStream dis ) throws IOException
   {
      // Each level record: arena, name label, description label, two ints for the screen args, an
      // image id, the spawn image list and the event list; a table of pickup rows follows all
      // levels.
      final short numLevels = dis.readShort( );

      levelDefs = new int[ numLevels ][];
      levelSpawns = new int[ numLevels ][];
      levelEvents = new int[ numLevels ][];

      levelNames = new String[ numLevels ];
      levelDescs = new String[ numLevels ];
      levelFlags = new int[ numLevels ];

      for ( int i = 0; i < numLevels; i++ )
      {
         int arena = dis.readInt( );

         levelNames[ i ] = getLabel( dis.readInt( ) );

         levelDescs[ i ] = getLabel( dis.readInt( ) );

         levelDefs[ i ] = new int[ 4 ];
         // The definition is [screen id, level index, scene id, level data id]; updateSoundFocus
         // drops element 0 and passes the rest as screen args, so startLevel reads scene id as
         // args[1] and level data as args[2].
         levelDefs[ i ][ 0 ] = arena + 41;
         levelDefs[ i ][ 1 ] = i;

         levelDefs[ i ][ 2 ] = dis.readInt( );
         levelDefs[ i ][ 3 ] = dis.readInt( );

         // Image kept retained while the scene loads in startLevel.
         levelFlags[ i ] = dis.readInt( );

         // Image ids retained for the level's objects and released by changeScreen when the level
         // is left.
         levelSpawns[ i ] = new int[ dis.readShort( ) ];
         for ( int j = 0; j < levelSpawns[ i ].length; j++ )
            levelSpawns[ i ][ j ] = dis.readInt( );

         levelEvents[ i ] = new int[ dis.readShort( ) ];
         for ( int j = 0; j < levelEvents[ i ].length; j++ )
            levelEvents[ i ][ j ] = dis.readInt( );
      }

      // Nine ints per row; getFontByIndex reads the row of the selected chapter.
      pickupTable = new int[ dis.readShort( ) ][ 9 ];
      for ( int i = 0; i < pickupTable.length; i++ )
         for ( int j = 0; j < 9; j++ )
            pickupTable[ i ][ j ] = dis.readInt( );
   }

   // ------------------------------------------------------------------
   private void resetSaveState()
   {
      // Resets story progress, the current chapter, the chapter pick and unlocks; the best-results
      // table is not cleared here.
      chapterPlot = 0;
      currentChapter = 0;

      chapterChoice = -1;

      chaptersUnlocked = 0;
   }

   // ------------------------------------------------------------------
   private void nextChapter()
   {
      // A chapter picked from the list returns to the list instead of advancing the story.
      if ( -1 != chapterChoice )
      {
         queueScreen( 21, null );
         return;
      }

      // Story mode moves on to the chapter after the current one and starts it.
      chapterPlot = (byte)( currentChapter + 1 );

      updateSoundFocus( false );
   }

   // ------------------------------------------------------------------
   // starts the current chapter
   private void updateSoundFocus( boolean restart )
   {
      // The chapter is the story position unless one was picked from the list; starting it raises
      // chaptersUnlocked when needed.
      currentChapter = chapterPlot;
      if ( -1 != chapterChoice )
         currentChapter = chapterChoice;

      Log.log( new StringBuffer().append( "m_currentChapters=" ).append( currentChapter ).toString() );
      Log.log( new StringBuffer().append( "m_gamePlotProgress=" ).append( chapterPlot ).toString() );

      // Unlocks only upward, so replaying an earlier chapter keeps later ones available.
      if ( currentChapter > chaptersUnlocked )
         chaptersUnlocked = currentChapter;

      // Past the last level the final stats screen (24) is shown instead.
      if ( currentChapter >= levelDefs.length )
      {
         queueScreen( 24, null );
         return;
      }

      // change screen
      int[] def = levelDefs[ currentChapter ];
      // Screen id and args come from levelDefs; for example, {41, 2, s, d} queues screen 41 with
      // args {2, s, d}.
      int screenID = def[ 0 ];
      int[] levelArgs = new int[ def.length - 1 ];
      System.arraycopy( def, 1, levelArgs, 0, levelArgs.length );

      // Queued rather than applied, so the caller's dialog cleanup finishes before the level is
      // left.
      queueScreen( screenID, levelArgs );

      // restore stats of current run
      if ( restart )
         System.arraycopy( savedStats, 0, stats, 0, 7 );
      else
         resetStats();
   }

   // ------------------------------------------------------------------
   public final int getFontByIndex( int i ) { return pickupTable[ selectedChapter ][ i ]; }

   // ------------------------------------------------------------------
   private void updateMenuSwap( )
   {
      // Each setting has two menu ids, one per state; the id matching the current state replaces
      // the other in every open menu and in optionsMenu, so labels follow the setting.
      int removeID = 0;
      int addID = 0;

      if ( !isSoundEnabled() )
      {
         removeID = 21;
         addID = 22;
      }

      if ( isSoundEnabled() )
      {
         removeID = 22;
         addID = 21;
      }

      // optionsMenu is changed in place, so the swapped ids persist for later openings of the
      // options menu.
      swapMenuIds( removeID, addID );
      swapIdsIn( removeID, addID, optionsMenu );

      //

      removeID = 0;
      addID = 0;
      if ( !isSfxOn() )
      {
         removeID = 23;
         addID = 24;
      }

      if ( isSfxOn() )
      {
         removeID = 24;
         addID = 23;
      }

      swapMenuIds( removeID, addID );
      swapIdsIn( removeID, addID, optionsMenu );

      //

      removeID = 0;
      addID = 0;
      if ( !isBloodOn() )
      {
         removeID = 25;
         addID = 26;
      }

      if ( isBloodOn() )
      {
         removeID = 26;
         addID = 25;
      }

      swapMenuIds( removeID, addID );
      swapIdsIn( removeID, addID, optionsMenu );
   }

   // ------------------------------------------------------------------
   private boolean topMenuContains( int id )
   {
      // Checks only the filtered top menu, so hidden items do not count.
      int[] p = (int[])menuStack.peek();
      for ( int i = 0; i < p.length; i++ )
         if ( p[ i ] == id )
            return true;
      return false;
   }

   // ------------------------------------------------------------------
   private void swapMenuIds( int remove, int add )
   {
      // Changes the filtered copies on menuStack; the originals on menuIdStack are handled through
      // swapIdsIn on optionsMenu.
      for ( int i = 0; i < menuStack.size(); i++ )
      {
         int[] p = (int[])menuStack.elementAt( i );

         swapIdsIn( remove, add, p );
      }
   }

   // ------------------------------------------------------------------
   private static void swapIdsIn( int remove, int add, int[] p )
   {
      // Replaces every occurrence of remove with add in place.
      for ( int i = 0; i < p.length; i++ )
         if ( p[ i ] == remove )
            p[ i ] = add;
   }

   // ------------------------------------------------------------------
   private int filterMenuIds( int[] items, int[] dest )
   {
      // Used in two passes: with dest null it only counts the visible items, then it fills dest of
      // that size.
      int count = 0;
      for ( int i = 0; i < items.length; i++ )
      {
         int id = items[ i ];

         boolean compatMode;

         switch ( id )
         {
            // Blood toggle items appear only when the device supports the blood option.
            case 25:
            case 26:
            compatMode = isBloodSupported();
            break;

            // Item 30 needs a started story that has not reached its end.
            case 30:
            compatMode = ( chapterPlot > 0 && chapterPlot < levelDefs.length );
            break;

            // Item 33 needs a checkpoint, recorded in stats[6].
            case 33:
            compatMode = stats[ 6 ] > 0;
            break;

            // Item 35 needs at least one unlocked chapter.
            case 35:
            compatMode = ( chaptersUnlocked > 0 );
            break;

            // Item 40 has the same story condition as item 30 and is hidden while the pause menu
            // is open.
            case 40:
            compatMode = ( chapterPlot > 0 && chapterPlot < levelDefs.length ) && !menuOpen;
            break;

            default:
            compatMode = true;
            break;
         }

         if ( compatMode )
         {
            if ( null != dest )
               dest[ count ] = items[ i ];

            count++;
         }
      }

      return count;
   }

   // ------------------------------------------------------------------
   private void openMenu( int[] menuInfo )
   {
      // Starts a fresh menu stack and clears any text block shown above a menu.
      menuStack.removeAllElements();
      menuIdStack.removeAllElements();

      menuSel = 0;
      menuScroll = 0;

      pushMenu( menuInfo );

      textLines = null;
   }

   // ------------------------------------------------------------------
   private void pushMenu( int[] menuInfo )
   {
      // Pushes the filtered items for display and the original array for identity checks, such as
      // the comparisons with menuScreens and confirmMenu.
      int[] newMenuData = new int[ filterMenuIds( menuInfo, null ) ];

      filterMenuIds( menuInfo, newMenuData );

      menuStack.push( newMenuData );
      menuIdStack.push( menuInfo );

      menuScroll = 0;
      menuSel = 0;

      // set current menu item ID and button state
      for ( int i = 0; i < menuScreens.length; i++ )
      {
         // Menus listed in menuScreens set their initial selection and, when either soft key is
         // not -1, push a soft-key state that popMenu pops again.
         if ( menuInfo != menuScreens[ i ] )
            continue;

         menuSel = menuScreenOptions[ i ][ 0 ];

         if ( menuScreenOptions[ i ][ 1 ] != -1 || menuScreenOptions[ i ][ 2 ] != -1 )
            pushState( menuScreenOptions[ i ][ 1 ], menuScreenOptions[ i ][ 2 ] );

         break;
      }

      // description text
      int desc = -1;

      // Three of the small menus show a description text above the items.
      if ( dialogMenuB == menuInfo )
         desc = 51;
      else if ( dialogMenuA == menuInfo )
         desc = 52;
      else if ( dialogMenuC == menuInfo )
         desc = 49;

      if ( desc != -1 )
         textLines = wrapText( getLabel( desc ), 2, 210 );
   }

   // ------------------------------------------------------------------
   private void popMenu()
   {
      // Reads the original array before popping, to find the same menuScreens entry that pushMenu
      // used.
      int[] mi = (int[])menuIdStack.peek();

      menuStack.pop();
      menuIdStack.pop();

      menuScroll = 0;

      // unset current menu item ID and button state
      for ( int i = 0; i < menuScreens.length; i++ )
      {
         if ( mi != menuScreens[ i ] )
            continue;

         // Pops only when pushMenu pushed for this menu, keeping the state stack paired.
         if ( menuScreenOptions[ i ][ 1 ] != -1 || menuScreenOptions[ i ][ 2 ] != -1 )
           popState();

         break;
      }

      // return to default
      menuSel = 0;

      textLines = null;
   }

   // ------------------------------------------------------------------
   private void startLevel()
   {
      // Builds a level: camera and view reset, scene load, image preload, the packed object data
      // and script from Levels.bin, then start triggers, checkpoint restore and camera placement.
      // Progress runs from 100 up to 1000.
      camTransform = cameraDefault;
      renderMode = 1;

      originX = 0;
      originY = 0;
      screenW = SCREEN_WIDTH;
      screenH = SCREEN_HEIGHT;
      viewWidth = screenW;
      viewHeight = screenH;

      // Sets bit 0x1000, which enables the camera smoothing in updateTarget, together with bit 1.
      flags |= 0x1001;

      levelIndex = currentChapter;
      shakeTimer = 0;

      // The loading image is retained only while the scene loads and is released again below.
      retainImage( levelFlags[ levelIndex ] );
      preloadImages( false, 0, 0 );

      if ( null == scene )
         scene = new Projectile();

      scene.load( screenArgs[ 1 ] );

      releaseImage( levelFlags[ levelIndex ] );
      onLoadProgress( 100 );

      // Spawn images are preloaded now so that objects spawned by the script do not load images
      // during play.
      for ( int i = 0; i < levelSpawns[ levelIndex ].length; i++ )
         retainImage( levelSpawns[ levelIndex ][ i ] );

      preloadImages( true, 100, 800 );

      // The script and its state start empty for each level; restoreStates puts back checkpoint
      // states afterwards.
      stateFlagBits = 0;
      scriptNodes = new IntBuffer();
      scriptStates = new IntBuffer();
      scriptCondIndex = new IntBuffer();
      scriptCode = new IntBuffer();
      scriptFlags = new IntBuffer();
      scriptingEnabled = true;

      try
      {
         // args[2] selects the level's data within Levels.bin.
         DataInputStream dis = openResource( "/Levels.bin", screenArgs[ 2 ] );

         // level objects are kept as one buffer with an offset per object
         int count = dis.readUnsignedByte();
         levelOffsets = new short[ count ];
         byte[][] chunks = new byte[ count ][];
         short offset = 0;
         for ( int i = 0; i < count; i++ )
         {
            // Each object is a length byte followed by its bytes; for example, lengths 12, 20 and
            // 8 give offsets 0, 12 and 32 and a 40-byte buffer.
            int length = dis.readUnsignedByte();
            levelOffsets[ i ] = offset;
            chunks[ i ] = new byte[ length ];
            dis.readFully( chunks[ i ] );
            offset += length;
         }

         // The chunks are packed into one array so that ensurePlayer can seek any object with
         // reset and skip.
         byte[] data = new byte[ offset ];
         for ( int i = 0; i < count; i++ )
            System.arraycopy( chunks[ i ], 0, data, levelOffsets[ i ], chunks[ i ].length );

         // A short is skipped between the object data and the script.
         dis.readShort();
         System.gc();
         levelStream = new DataInputStream( new ByteArrayInputStream( data ) );
         System.gc();

         onLoadProgress( 850 );

         // Any exception while reading is swallowed, leaving the level with whatever was read so
         // far.
         readLevelScript( dis );
         dis.close();
      } catch ( Exception e ) {}

      onLoadProgress( 900 );

      // Type-1 nodes run once here, typically spawning the level's initial objects.
      processScript( (byte)1 );

      onLoadProgress( 950 );

      // Sends the current checkpoint as event 34; being no higher than stats[6], it saves nothing
      // but reaches type-2 nodes.
      handleEvent( -1, 34, stats[ 6 ], 0 );

      if ( stats[ 6 ] > 0 )
      {
         restoreStates();
         // Restoring position and health needs the script run above to have created the player.
         copyVec3( playerEntity.position, savedPos );
         playerEntity.health = savedStatA;
         GameObject.sharedDamageBudget = savedStatB;
      }

      // Forced target and viewport updates place the camera before the first frame.
      updateTarget( true );
      updateViewport( false );

      onLoadProgress( 1000 );

      // Must run after readLevelScript, because it scans the script's actions.
      countObjectives();
   }

   // ------------------------------------------------------------------
   private void countObjectives()
   {
      // Counts the event actions for event 37 (the objective event), giving the total shown as the
      // second half of "n/total".
      objectiveTotal = 0;

      for ( int i = 0; i < scriptCondIndex.size; i++ )
      {
         int codePos = scriptCondIndex.data[ i ];
         // Event actions store the event id two ints after the action code: delay, object, event.
         if ( scriptCode.data[ codePos ] == 11 && scriptCode.data[ codePos + 1 + 2 ] == 37 )
            objectiveTotal++;
      }
   }

   // ------------------------------------------------------------------
   private void resetStats()
   {
      // Clears both the live stats and the checkpoint copy.
      for ( int i = 0; i < 7; i++ )
      {
         stats[ i ] = 0;
         savedStats[ i ] = 0;
      }
   }

   // ------------------------------------------------------------------
   private int computeScore()
   {
      // A nonzero stats[1] is worth 100, stats 2 to 4 add as they are, and each objective in
      // stats[5] is worth 10.
      int score = 0;

      if ( stats[ 1 ] > 0 ) score += 100;

      score += stats[ 2 ];
      score += stats[ 3 ];
      score += stats[ 4 ];
      score += stats[ 5 ] * 10;

      return score;
   }

   // ------------------------------------------------------------------
   protected static void drawOverlayIcon( Graphics g, int x, int y )
   {
      drawTile( g, 228, x, y );
   }

   // ------------------------------------------------------------------
   private void beginLoading( String message, boolean showBar )
   {
      // Loading can nest; only the outermost call resets the text, page size and progress. A level
      // load (no bar) stops sounds first.
      loadShowBar = showBar;
      // Incremented on every call and decremented by finishLoading, so calls must come in pairs.
      if ( loadDepth++ == 0 )
      {
         if ( !loadShowBar )
            stopSounds();

         textScroll = 0;
         // The page size is the number of font-0 lines fitting in 178 pixels.
         textPageSize = ( 178 / getFontHeight( 0 ) );

         if ( null != message )
            textLines = wrapText( message, 0, 210 );
         else
            textLines = null;

         loadProgress = 0;
      }
      // Level loading skips a frame while the bar screen does not.
      skipFrame = loadShowBar ? 0 : 1;
      onLoadProgress( 0 );
   }

   // ------------------------------------------------------------------
   private void endLoading( boolean restore )
   {
      // Reports 1000 first, so the bar or the arrows show completion before the loading state
      // changes.
      onLoadProgress( 1000 );
      if ( restore )
         clearKeys();
      else
         finishLoading();
   }

   // ------------------------------------------------------------------
   public final void onLoadProgress( int show )
   {
      // Ignored when not loading and when the value would go down, so nested loads cannot move the
      // bar back.
      if ( loadDepth <= 0 // not loading ?
      || show < loadProgress ) // can't reduce
         return;

      loadProgress = show;
      Log.mark();
      Log.log( new StringBuffer().append( "Loading_UpdateProgress: " ).append( loadProgress ).toString() );
      // Renders synchronously, so progress shows while init or startLevel block the game thread.
      render();
   }

   // ------------------------------------------------------------------
   private void finishLoading()
   {
      // Only the outermost finish drops the text and restores the soft keys.
      if ( --loadDepth == 0 )
      {
         textLines = null;

         skipFrame = loadShowBar ? 0 : 1;

         // Both -1 soft keys are restored on the state on top of the stack.
         restoreState( -1, -1 );
      }
   }

   // ------------------------------------------------------------------
   private void toggleMenu()
   {
      // Opens or closes the pause menu, but only on screens without bit 0x10 (the level), when not
      // loading and when input may be processed; otherwise the call does nothing.
      final int[] s = pauseMenu;

      // A screen id with bit 0x10 is a menu screen, where there is nothing to pause.
      boolean compatMode = 0 == ( 0x10 & activeScreen );
      compatMode &= loadDepth <= 0;
      compatMode &= canProcessInput();

      if ( compatMode )
      {
         textLines = null;
         pendingMenu = s;
         menuOpen = !menuOpen;
         if ( menuOpen )
         {
            stopSounds();

            // Opening pushes one state and a menu; closing pops both in reverse order.
            pushState( -1, -1 );
            openMenu( pendingMenu );
         }
         else
         {
            popMenu();
            popState();
         }
      }
   }

   // ------------------------------------------------------------------
   // draws the popup background and its title
   private void drawPopupFrame( Graphics g, int titleID )
   {
      // The title label is wrapped to 220 pixels and can span several lines; -1 skips the title.
      drawTile( g, 224, 120, 130 );
      if ( titleID != -1 )
         drawLinesStyled( g, wrapText( getLabel( titleID ), 2, 220 ), 2, 10, 173, 6, 0, 16750094 );
   }

   private void drawStatsFrame( Graphics g )
   {
      drawTile( g, 226, 120, 130 );
      drawTextStyled( g, getLabel( 73 ), 2, 7, 70, 6, 0, 16750094 );
   }

   // ------------------------------------------------------------------
   private String getStatText( int textType )
   {
      // Formats a summary value by label id; unknown ids give an empty string.
      switch ( textType )
      {
         case 79:
         {
            int elapsed = stats[ 0 ];
            // the player time as mm:ss
            int minutes = elapsed / 60000;
            // Formats the elapsed time in stats[0] as mm:ss; for example, 125000 ms gives "02:05".
            // Minutes are not capped, so 100 minutes show as "100:00".
            String timerText = "";
            if ( minutes < 10 )
               timerText = new StringBuffer().append( timerText ).append( "0" ).toString();
            timerText = new StringBuffer().append( timerText ).append( minutes ).toString();
            timerText = new StringBuffer().append( timerText ).append( ":" ).toString();
            int seconds = ( elapsed % 60000 ) / 1000;
            if ( seconds < 10 )
               timerText = new StringBuffer().append( timerText ).append( "0" ).toString();
            timerText = new StringBuffer().append( timerText ).append( seconds ).toString();

            return timerText;
         }

         case 80:
         return Integer.toString( stats[ 2 ] );

         case 81:
         case 82:
         return Integer.toString( stats[ 3 ] );

         case 83:
         return Integer.toString( stats[ 4 ] );

         case 84:
         // Objectives done out of the total found in the level script, for example "2/5".
         return new StringBuffer().append( Integer.toString( stats[ 5 ] ) ).append( "/" ).append( Integer.toString( objectiveTotal ) ).toString();

         case 85:
         // Health lost is the type's maximum minus the current health.
         return Integer.toString( playerEntity.type.getMaxHealth() - playerEntity.health );

         case 86:
         return Integer.toString( computeScore() );

         case 87:
         return Integer.toString( sumChapterStat( 0 ) );
      }
      return "";
   }

   // ------------------------------------------------------------------
   private void updateDialogTarget()
   {
      // Chooses soft keys for the text screen: callbacks 15 and 203 use their own id for the left
      // key, any other callback uses the 8/9 pair, and plain text shows key 6 only when it has
      // more than one page and is not auto-scrolled.
      int leftKey;
      if ( dialogCallbackId == 15 )
         leftKey = 15;
      else if ( dialogCallbackId == 203 )
         leftKey = 203;
      else
      {
         if ( -1 != dialogCallbackId )
         {
            pushState( 8, 9 );
            return;
         }
         // Needs textLines to be set; showText or loadText must run first.
         leftKey = textLines.size() > textPageSize && !textScrollMode ? 6 : -1;
      }
      pushState( leftKey, 10 );
   }

   // ------------------------------------------------------------------
   private void showText( String str )
   {
      // A null label clears the text instead of failing in wrapText.
      if ( null == str )
      {
         textLines = null;
         return;
      }
      // Callback dialogs use font 2; plain text uses font 0.
      loadText( str, 210, 178, -1 == dialogCallbackId ? 0 : 2 );
      textScrollMode = false;
   }

   // ------------------------------------------------------------------
   private void closeText()
   {
      // Pops the state that updateDialogTarget pushed for the text.
      textLines = null;
      popState();
   }

   // ------------------------------------------------------------------
   private static boolean isSoftKeyPressed()
   {
      // True when either key -7 or key -8 was pressed.
      return ( isPrevPressed( -7 ) || isPrevPressed( -8 ) );
   }

   // ------------------------------------------------------------------
   private void scrollText( int time )
   {
      // In auto-scroll mode up and down change the speed; otherwise they page by whole screens.
      if ( textScrollMode )
      {
         if ( isPrevHeldAction( 1 ) )
            scrollVel -= 655360;
         else if ( isPrevHeldAction( 6 ) )
            scrollVel += 655360;

         // The speed stays between 0 and a fixed maximum, so it cannot run backwards.
         scrollVel = Math.max( 0, Math.min( scrollVel, 2621440 ) );

         scrollPos += scrollVel * time / 1000;
         // The position wraps at scrollMax, so the credits start over once they are past.
         scrollPos %= scrollMax;
         return;
      }

      if ( isPrevHeldAction( 1 ) )
      {
         // Goes back to the start of the previous page; for example, with page size 5, textScroll
         // 10 gives 5*(2-1)=5 and textScroll 3 gives 0.
         textScroll = Math.max( 0, textPageSize * ( textScroll / textPageSize - 1 ) );

         if ( textScroll + textPageSize < textLines.size() )
            replaceState( 0, 6 );
      } else if ( isPrevHeldAction( 6 )
      || isPrevHeldAction( 8 )
      || isPrevPressed( -6 ) )
      {
         // Stays put on the last page, so the next press does not move past the end.
         final int nextScreen = textScroll + textPageSize < textLines.size() ? textScroll + textPageSize : textScroll;

         if ( nextScreen + textPageSize >= textLines.size() )
            replaceState( 0, -1 );

         if ( nextScreen != textScroll )
            textScroll = nextScreen;
      }
   }

   // ------------------------------------------------------------------
   private void drawTextView( Graphics g )
   {
      // Draws screen 18's title and body; the caller paints over whatever lies beneath.
      g.setColor( 0 );
      g.fillRect( 0, 0, 240, 260 );

      drawTile( g, 240, 120, 130 );

      drawLines( g, wrapText( getLabel( dialogTitleId ), 2, 240 ), 2, 120, 45, 3, 16685063 );

      if ( null == textLines )
         return;

      if ( textScrollMode )
      {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipW = g.getClipWidth();
         int clipH = g.getClipHeight();

         // Clips to the 210 by 178 text area, and the previous clip is restored before returning.
         g.clipRect( 15, 59, 210, 178 );

         int fh = getFontHeight( 0 );
         int dy = fixedToInt( scrollPos );
         // Lines start just below the area at y 237 and move up as scrollPos grows.
         for ( int i = 0; i < textLines.size(); i++ )
            drawText( g, (String)textLines.elementAt( i ), 0, 15, 237 - dy + fh * i, 20, 16685063 );

         g.setClip( clipX, clipY, clipW, clipH );
         return;
      }

      final int fh = getFontHeight( 0 );
      final int count = Math.min( textLines.size(), textScroll + textPageSize );
      // Callback dialogs center their lines around y 148; plain text starts at the top of the
      // area.
      int yOffset = 148 - count * fh / 2;
      for ( int i = textScroll; i < count;  i++ )
      {
         if ( -1 != dialogCallbackId )
            drawText( g, (String)textLines.elementAt( i ), 2, 120, yOffset + ( i - textScroll ) * fh, 17, 16685063 );
         else
            drawText( g, (String)textLines.elementAt( i ), 0, 15, 59 + ( i - textScroll ) * fh, 20, 16685063 );
      }

      if ( textScroll > 0 )
         drawTile( g, 155, 120, 244 );
      if ( textScroll + textPageSize < textLines.size() )
         drawTile( g, 154, 120, 250 );
   }

   // ------------------------------------------------------------------
   private void loadText( String str, int textWidth, int areaHeight, int fontID )
   {
      // Resets paging and sets the page size to the lines of this font that fit in areaHeight.
      textScroll = 0;
      textPageSize = areaHeight / getFontHeight( fontID );

      textLines = wrapText( str, fontID, textWidth );
   }

   // ------------------------------------------------------------------
   // appends the pending character to the input text, returns whether one was appended
   private boolean flushInput()
   {
      // Commits the multi-tap character when one is pending and the limit allows; onKeyPressed
      // calls it before starting a new character.
      if ( inputBuffer.length() < inputMaxLen && '\0' != pendingChar )
      {
         inputBuffer.append( pendingChar );
         inputText = inputBuffer.toString();
         pendingChar = '\0';
         return true;
      }

      return false;
   }

   // ------------------------------------------------------------------
   private void drawStats( Graphics g )
   {
      // Final totals over all chapters, each row summed by getStatValue.
      drawTile( g, 240, 120, 130 );

      drawLines( g, wrapText( getLabel( 135 ), 2, 240 ), 2, 120, 53, 3, 16685063 );

      g.setColor( 16356615 );
      g.fillRect( 0, 77, 240, 1 );
      g.setColor( 16356615 );
      g.fillRect( 0, 211, 240, 1 );

      // Rows are 17 pixels apart, starting at y 90.
      for ( int k = 0; k < statRowIds.length; k++ )
      {
         int top = k * 17;
         drawText( g, getLabel( statRowIds[ k ] ), 1, 10, top + 90, 6, 16685063 );
         drawText( g, getStatValue( statRowIds[ k ] ), 1, 230, top + 90, 10, 16685063 );
      }

      drawText( g, getLabel( 87 ), 2, 14, 226, 6, 16685063 );
      drawText( g, getStatValue( 87 ), 2, 230, 226, 10, 16685063 );
   }

   // ------------------------------------------------------------------
   private String getStatValue( int id )
   {
      // Maps a label id to its column in chapterStats and sums that column over all chapters.
      int k = -1;
      switch ( id )
      {
         case 80: k = 1; break;
         case 81: k = 2; break;
         case 83: k = 3; break;
         case 84: k = 4; break;
         case 87: k = 0; break;
      }
      return Integer.toString( sumChapterStat( k ) );
   }

   // --- chapter selection --------------------------------------------

   private static final int VISIBLE_CHAPTERS = 3;

   /**
    * -1 means playing in story order; otherwise the chapter index picked from the list.
    */
   private byte chapterChoice = -1;

   /**
    * The chapter chosen on the confirm menu; getFontByIndex reads the pickup table through it.
    */
   private byte selectedChapter;

   /**
    * Number of chapters listed on the chapter screen.
    */
   private byte choiceCount;

   // ------------------------------------------------------------------
   private void drawChapterList( Graphics g )
   {
      // Shows up to three chapter names, scrolled so the selection stays visible.
      g.setColor( 0 );
      g.fillRect( 0, 0, 240, 260 );

      drawTile( g, 240, 120, 130 );

      drawText( g, getLabel( 35 ), 2, 120, 45, 17, 16685063 );

      // Clamps the scroll so the selection stays inside the three-row window; for example, menuSel
      // 4 with menuScroll 0 gives max(0, 4-3+1)=2, showing rows 2 to 4.
      menuScroll = Math.max( Math.min( menuSel, menuScroll ), menuSel - VISIBLE_CHAPTERS + 1 );

      for ( int i = 0; i < Math.min( VISIBLE_CHAPTERS, choiceCount ); i++ )
      {
         final int y = 97 + i * 50;
         final int index = menuScroll + i;

         if ( index == menuSel )
            drawLines( g, wrapText( levelNames[ index ], 2, 240 ), 2, 120, y, 3, 16685063 );
         else
            drawLines( g, wrapText( levelNames[ index ], 2, 240 ), 2, 120, y, 3, 14380042 );
      }

      if ( menuScroll > 0 )
         drawTile( g, 155, 120, 244 );

      if ( menuScroll + VISIBLE_CHAPTERS < choiceCount )
         drawTile( g, 154, 120, 250 );
   }

   // --- controller ---------------------------------------------------

   // ------------------------------------------------------------------
   public final void onUpdate( int time )
   {
      // Dialog input is handled when the menu state matches the top dialog: with the menu closed
      // the top must not be an overlay, and with the menu open it must be one.
      if ( 0 == loadDepth
      && menuOpen == isTopDialogOverlay() )
      {
         // Each dialog id reads its own keys; -1 (no dialog) matches no case.
         switch ( getTopDialogId() )
         {
            case 0:

            // Key -7 skips the whole briefing only while lines remain below the current page.
            if ( briefingIndex != -1 )
            {
               // A skip closes the dialog right away, which still queues event 4 through
               // closeDialog.
               if ( isPrevPressed( -7 ) && lineEnd < briefingLines.size() )
               {
                  popDialog();
                  break;
               }

               if ( !isPrevHeldAction( 8 )
               && !isPrevHeldAction( 6 )
               && !isPrevPressed( -6 ) )
               {
                  if ( isPrevHeldAction( 1 ) )
                  {
                     scrollBriefing( false, false );
                     clearKeys();
                  }
                  break;
               }

               // Fire or key -6 also moves to the next entry after the last page, while down only
               // pages.
               scrollBriefing( true, !isPrevHeldAction( 6 ) );
               clearKeys();
            }
            break;

            case 1:

            // Without a confirm press, key -7 opens confirmation dialog 4 with label 51.
            if ( !isPrevPressed( -6 ) && !isPrevHeldAction( 8 ) )
            {
               if ( isPrevPressed( -7 ) )
               {
                  dialogId = 51;
                  pushDialog( 4, null );
               }
               break;
            }

            // Lite builds return to the main menu and then show the upsell text; queueScreen keeps
            // only the later request.
            if ( RedFaction.isLite )
            {
               popDialog();
               queueScreen( 17, null );
               queueScreen( 18, new int[] { 200, 204, 203 } );
            } else
            {
               // nextChapter queues the next level before popDialog runs the summary's cleanup.
               nextChapter();
               popDialog();
            }
            clearKeys();

            break;

            case 3:

            // The description dialog pages with the keys; key -7 closes it.
            scrollText( time );
            if ( isPrevPressed( -7 ) )
            {
               popDialog();
               clearKeys();
            }

            break;

            case 4:

            // Key -6 restarts the chapter with fresh stats, then closes this dialog and the one
            // beneath it.
            if ( isPrevPressed( -6 ) ) // restart the chapter
            {
               clearKeys();
               updateSoundFocus( false );
               popDialog();
               popDialog();
               break;
            }

            if ( isPrevPressed( -7 ) )
            {
               clearKeys();
               popDialog();
            }

            break;
         }

         if ( !pendingDialogs.empty() ) // open the first queued dialog when possible
         {
            // Opens the oldest queued request, at most one per update, and leaves the rest
            // waiting.
            Object[] od = (Object[])pendingDialogs.elementAt( 0 );
            int id = ( (Integer)od[ 0 ] ).intValue();
            if ( canPushDialog( id ) )
            {
               pushDialog( id, (Object[])od[ 1 ] );
               pendingDialogs.removeElementAt( 0 );
            }
         }
      }

      // The world runs only outside the pause menu, after loading, with no passive dialog and on a
      // screen without bit 0x10.
      if ( !menuOpen && 0 == loadDepth
      && !isTopDialogPassive() && 0 == ( 0x10 & activeScreen ) )
      {
         if ( isOverlayActive() )
         {
            if ( fireHeld )
            {
               // The bars grow by 25 pixels per second, at least 1 per update, up to 27; for
               // example, a 40 ms update adds 1 and a 100 ms update adds 2.
               if ( fadeLevel < 27 )
                  fadeLevel += Math.max( time * 25 / 1000, 1 );
               if ( fadeLevel > 27 )
                  fadeLevel = 27;
            } else
            {
               if ( fadeLevel > 0 )
                  fadeLevel -= Math.max( time * 25 / 1000, 1 );
               // Once shrunk to 0, the overlay ends and its pending event is queued.
               if ( fadeLevel <= 0 )
               {
                  fadeLevel = 0;
                  clearBriefing();
               }
            }
         }

         // Bit 0x20000, set by briefings and event 23, freezes entity updates.
         if ( 0 == ( flags & 0x20000 ) )
         {
            Vector v = visibleEntities;
            for ( int i = 0, size = v.size(); i < size; i++ )
               ( (GameObject)v.elementAt( i ) ).update( time );
         }
      }

      // On the level screen, key -6 opens the pause menu when the left soft key shows id 12.
      if ( !menuOpen && 0 == loadDepth
      && ( 0x20 & activeScreen ) != 0 && isPrevPressed( -6 ) && softKeyIds[ 0 ] == 12 )
      {
         clearKeys();
         toggleMenu();
      }

      // While the pause menu shows text from option 27, either soft key closes it and the keys
      // page it.
      if ( menuOpen )
      {
         if ( dialogPending )
         {
            if ( isSoftKeyPressed() )
            {
               closeText();
               dialogPending = false;
            }

            scrollText( 0 );
         }
      } else if ( !isTopDialogPassive() && 0 == ( flags & 0x80000 ) )
      {
         // Bullets, effects, queued events and timers advance only when not loading.
         if ( 0 == loadDepth )
         {
            //
            // bullets

            for ( int i = 0; i < 8; i++ )
            {
               int[] bt = bulletSlots[ i ];

               // A bullet is freed when containsKey says it hit or expired.
               if ( -1 != bt[ 6 ] && containsKey( bt, time ) )
               {
                  // free bullet trail
                  if ( bt[ 8 ] >= 0 )
                  {
                     // The trail stays at the bullet's last position without its owner, so it can
                     // play out where the bullet ended.
                     EffectSlot p = getEffect( bt[ 8 ] );
                     if ( null != p && null != p.owner )
                     {
                        copyVec3( p.position, p.getPosition() );
                        p.owner = null;
                     }
                  }

                  bt[ 6 ] = -1;
               }
            }

            //
            // effects

            for ( int i = 0; i < 16; i++ )
            {
               EffectSlot p = effectSlots[ i ];

               // An effect whose update returns false is finished and its slot is freed.
               if ( null != p.type && !p.type.update( p, time ) )
                  if ( i != -1 )
                     effectSlots[ i ].reset();
            }

            //
            // events

            int i = 0;
            // Walks records of 5 ints; after a removal the next record has moved into position i,
            // so i is not advanced.
            while ( i < effectQueue.size )
            {
               int[] queue = effectQueue.data;
               int delay = queue[ i ];

               // A positive delay is only counted down; for example, a 15000 ms delay at 50 ms per
               // update is dispatched after about 300 updates.
               if ( delay > 0 ) // timed event ?
                  queue[ i ] = delay - time;
               else if ( handleEvent( queue[ i + 1 ], queue[ i + 2 ], queue[ i + 3 ], queue[ i + 4 ] ) )
               {
                  // A record whose handler returns false stays and is retried on the next update.
                  effectQueue.remove( 5, i );
                  continue;
               }

               i += 5;
            }

            //
            // timers

            for ( int j = 0; j < timers.length; j++ )
            {
               // Expired timers send global event 5 with the timer index once, then stay at 0 or
               // below.
               if ( timers[ j ] > 0 )
               {
                  timers[ j ] -= time;
                  if ( timers[ j ] <= 0 )
                     handleEvent( -1, 5, j, 0 );
               }
            }
         }

         // Screen logic waits while a change is queued, so it does not act on a screen that is
         // about to go.
         if ( !hasPendingScreen() )
         {
            // While loading, the description text can be paged, and once progress reaches 1000 the
            // player must confirm to leave the loading screen.
            if ( loadDepth > 0 )
            {
               lastFrameTime = 0L;

               boolean lastPage = true;
               if ( null != textLines )
               {
                  if ( textScroll + textPageSize < textLines.size() )
                     lastPage = false;

                  // Up goes back one page, down or fire forward one, stopping at the last page.
                  if ( isPrevHeldAction( 1 ) )
                     textScroll = textScroll - textPageSize >= 0 ? textScroll - textPageSize : 0;
                  else if ( isPrevHeldAction( 6 )
                  || isPrevHeldAction( 8 )
                  || isPrevPressed( -6 ) )
                     textScroll = lastPage ? textScroll : textScroll + textPageSize;
               }

               // Soft keys show scrolling arrows until the last page and then a confirm key.
               if ( loadProgress >= 1000 )
               {
                  restoreState( lastPage ? 3 : 6, textScroll + textPageSize < textLines.size() ? 4 : -1 );

                  // Confirming with fire or -6 needs the last page; key -7 works whenever the
                  // right soft key shows id 4.
                  if ( ( lastPage
                        && ( isPrevHeldAction( 8 )
                             || isPrevPressed( -6 ) ) )
                       || ( softKeyIds[ 1 ] == 4
                            && isPrevPressed( -7 ) ) )
                  {
                     // Calls the base reset rather than this class's, so the level state that was
                     // just built is kept.
                     super.resetState();

                     finishLoading();

                     // Level screens (bit 0x20) then push their in-game soft-key state.
                     if ( 0 != ( 0x20 & activeScreen ) )
                        pushState( 12, -1 );

                     System.gc();

                     Log.mark();
                  }
               }
            } else
            {
               // Play time only counts on screens without bit 0x10, that is inside a level.
               if ( 0 == ( activeScreen & 0x10 ) )
                  stats[ 0 ] += time;

               switch ( activeScreen )
               {
                  // A soft key leaves for the callback argument screen; callback 31 gives that
                  // screen the revisit menu.
                  case 18:
                  {
                     if ( isSoftKeyPressed() )
                     {
                        // queueScreen, not an immediate change, so the text still draws this
                        // frame.
                        queueScreen( dialogCallbackArg, dialogCallbackId == 31 ? revisitMenu : null );
                        break;
                     }

                     // With a callback, only fire or key -6 triggers it.
                     if ( -1 != dialogCallbackId )
                     {
                        if ( !isPrevHeldAction( 8 ) && !isPrevPressed( -6 ) )
                           break;

                        // Callback 34 clears the high-score table and shows it empty.
                        switch ( dialogCallbackId )
                        {
                           case 15:
                           chapterChoice = -1;
                           queueScreen( dialogCallbackArg, confirmMenu );
                           break;

                           case 16:
                           queueScreen( 22, new int[] { 1 } );
                           break;

                           case 31:
                           queueScreen( 19, new int[] { 31 } );
                           break;

                           case 34:
                           menuValues = new int[ 0 ];
                           menuLabels = new String[ 0 ];
                           queueScreen( 20, null );
                           break;

                           case 56:
                           toggleSound();
                           queueScreen( dialogCallbackArg, null );
                           break;

                           case 203:
                           openUrl( RedFaction.buyUrls[ RedFaction.language ] );
                           break;

                           default:
                           Log.log( "Unknown callback" );
                           break;
                        }
                        break;
                     }

                     // Plain text pages with up and down.
                     scrollText( time );
                  }
                  break;

                  // Name entry: soft keys edit, and fire or -6 confirms, with a held fire ignored
                  // while key 5 is pressed since 5 is also a typing key.
                  case 19:
                  {
                     // This branch is taken for anything other than a confirm.
                     if ( !isPrevPressed( -6 ) && ( !isPrevHeldAction( 8 ) || isPrevPressed( 53 ) ) )
                     {
                        if ( isPrevPressed( -7 ) || isPrevPressed( -8 ) )
                        {
                           // A cancel first drops the pending character, then deletes the last
                           // one, and on an empty field leaves the screen.
                           if ( '\0' != pendingChar )
                              pendingChar = '\0';
                           else if ( inputBuffer.length() > 0 )
                           {
                              inputBuffer.deleteCharAt( inputBuffer.length() - 1 );
                              inputText = inputBuffer.toString();
                           } else
                           {
                              // args[0] tells which menu led here, and that menu decides where a
                              // cancel returns to.
                              switch ( screenArgs[ 0 ] )
                              {
                                 case 31:
                                 queueScreen( 17, revisitMenu );
                                 break;

                                 case 40:
                                 queueScreen( 17, optionsMenu );
                                 break;
                              }
                           }
                        }
                     } else
                     {
                        // A pending character counts as typed before the name is taken.
                        flushInput();

                        if ( inputText.length() > 0 )
                        {
                           playerName = inputText;

                           switch ( screenArgs[ 0 ] )
                           {
                              // New game: progress and best results are reset and the chosen
                              // chapter starts in story order.
                              case 31:
                              stopSounds();

                              resetSaveState();

                              chapterStats = new int[ levelDefs.length ][ 5 ];

                              chapterSaved = selectedChapter;

                              updateSoundFocus( false );
                              break;

                              case 40:
                              queueScreen( 17, optionsMenu );
                              break;
                           }
                        }
                     }

                     // A pending character is committed after 1000 ms without a key.
                     if ( (int)( now() - lastKeyTime ) >= 1000 )
                        flushInput();

                     // Soft keys show confirm only when something has been typed.
                     final boolean empty = inputBuffer.length() == 0 && pendingChar == '\0';
                     restoreState( empty ? -1 : 3, empty ? 10 : 7 );
                  }
                  break;

                  // Key -6 asks for confirmation to clear a non-empty table; -7 or -8 returns to
                  // the main menu.
                  case 20:
                  if ( !isPrevPressed( -7 ) && !isPrevPressed( -8 ) )
                  {
                     if ( isPrevPressed( -6 ) && menuLabels.length > 0 )
                        queueScreen( 18, new int[] { 48, 53, 34, 20 } );
                     break;
                  }
                  queueScreen( 17, null );
                  break;

                  // Up and down move through the unlocked chapters and fire or -6 picks one; -7
                  // and -8 return to the revisit menu.
                  case 21:
                  {
                     if ( isPrevPressed( -7 ) || isPrevPressed( -8 ) )
                        queueScreen( 17, revisitMenu );

                     if ( isPrevHeldAction( 1 ) )
                     {
                        menuSel--;
                     } else if ( isPrevHeldAction( 6 ) )
                     {
                        menuSel++;
                     } else if ( ( isPrevHeldAction( 8 ) || isPrevPressed( -6 ) )
                     && menuSel >= 0 && menuSel < choiceCount )
                     {
                        // The list's state is popped before the direct screen change below, which
                        // does not pop it.
                        popState();
                        chapterChoice = (byte)menuSel;

                        int[] menuInfo = confirmMenu;

                        // Calls changeScreen directly, not through queueScreen, so that the
                        // confirm menu can be pushed on top of the new main menu at once.
                        changeScreen( 17, (int[])null );
                        pushMenu( menuInfo );
                     }

                     // The selection is clamped after moving, so it stays within 0 and
                     // choiceCount-1.
                     if ( menuSel < 0 )
                        menuSel = 0;
                     else if ( menuSel > choiceCount - 1 )
                        menuSel = choiceCount - 1;
                  }
                  break;

                  // Each frame row holds a duration, background color, tile, text label and text
                  // color; fire jumps to the end of the current frame.
                  case 22:

                  cutsceneTick += time;

                  if ( isPrevHeldAction( 8 ) )
                     cutsceneTick = cutsceneFrames[ cutsceneStep ][ 0 ];

                  if ( cutsceneTick >= cutsceneFrames[ cutsceneStep ][ 0 ] )
                  {
                     cutsceneStep++;
                     cutsceneTick = 0;
                     // After the last frame the intro goes to the main menu and the outro closes
                     // the application.
                     if ( cutsceneStep == cutsceneFrames.length )
                     {
                        switch ( cutsceneId )
                        {
                           case 0:
                           queueScreen( 17, null );
                           break;

                           case 1:
                           exitApp();
                           break;
                        }
                     }
                  }

                  break;

                  // Key -6 turns sound on and -7 turns it off; either one then starts the intro
                  // cutscene.
                  case 23:
                  if ( !isPrevPressed( -6 ) && !isPrevPressed( -7 ) )
                     break;
                  setSoundEnabled( isPrevPressed( -6 ) );

                  queueScreen( 22, new int[] { 0 } );
                  break;

                  // Confirming the final stats shows the high scores with the player's total
                  // inserted.
                  case 24:

                  if ( !isPrevPressed( -6 ) && !isPrevHeldAction( 8 ) )
                     break;
                  queueScreen( 20, new int[] { 1 } );

                  break;

                  // Checks objects near the player for pickup or use, then updates the shake and
                  // runs the region and flag triggers.
                  case 41:
                  {
                     // handle objects the player is close to

                     Vector v = visibleEntities;
                     entityLoop:
                     for ( int i = 0, size = v.size(); i < size; i++ )
                     {
                        GameObject sp = (GameObject)v.elementAt( i );

                        // Flag 0x4000 marks objects already taken.
                        if ( 0 != ( ( sp.flags | sp.type.flags ) & 0x4000 ) )
                           continue;

                        // Only objects within twice the player's range count.
                        if ( sp.distanceTo( playerEntity ) > 2 * playerEntity.type.range )
                           continue;

                        // Each pickup type is consumed only when the player can take it; a refusal
                        // skips the object.
                        switch ( sp.type.id )
                        {
                           case 15:
                           if ( !playerEntity.addHealth( sp.health, false ) ) continue;
                           break;

                           case 16:
                           if ( !playerEntity.addItem( 1, sp.health ) ) continue;
                           break;

                           case 46:
                           // Type 46 is skipped when the budget already has the value a new roll
                           // would give; otherwise it takes a new value.
                           if ( GameObject.randomRoll() == GameObject.sharedDamageBudget ) continue;
                           GameObject.sharedDamageBudget = GameObject.randomRoll();
                           break;

                           case 57:
                           if ( !playerEntity.addItem( 2, sp.health ) ) continue;
                           break;

                           case 58:
                           if ( !playerEntity.addItem( 3, sp.health ) ) continue;
                           break;

                           default:
                           // Other objects count only when behaviour flag 0x100 is set and they
                           // are in state 1, and then they update the script flags.
                           if ( 0 == ( sp.behaviorFlags & 0x100 ) || 1 != sp.getState() )
                              continue;
                           markEntityChanged( sp );
                           break;
                        }

                        // Group objects (flag 0x8000) are marked taken; once every member of the
                        // same type is taken, a random member gets event 6 after 15 s. Other
                        // objects are removed through event 0.
                        if ( 0 != ( ( sp.flags | sp.type.flags ) & 0x8000 ) )
                        {
                           sp.flags |= 0x4020;

                           selectedEntities.removeAllElements();
                           for ( int k = 0; k < entities.size(); k++ )
                           {
                              final GameObject sp2 = (GameObject)entities.elementAt( k );
                              // Any untaken group member skips the rest of this object's handling.
                              if ( sp2.type.id == sp.type.id
                              && sp2.hasFlag( 32768 ) )
                              {
                                 if ( !sp2.hasFlag( 16384 ) )
                                    continue entityLoop;

                                 selectedEntities.addElement( sp2 );
                              }
                           }

                           // p1 holds the bits 0x4000 and 0x20 that were just set on the object.
                           interpolate( 15000, ( (GameObject)selectedEntities.elementAt( randomInt( selectedEntities.size() ) ) ).uniqueId, 6, 16416, 0 );
                        } else
                           interpolate( 0, -1, 0, sp.uniqueId, 0 );
                     }

                     // screen shake

                     if ( shakeTimer > 0 )
                     {
                        // Random offsets from -shakeAmp up to just below +shakeAmp, applied to the
                        // camera target.
                        scrollOffsetX = randomInt( shakeAmp << 1 ) - shakeAmp;
                        scrollOffsetY = randomInt( shakeAmp << 1 ) - shakeAmp;

                        shakeTimer -= time;
                     } else
                     {
                        scrollOffsetX = 0;
                        scrollOffsetY = 0;
                     }

                     // process level script

                     if ( scriptingEnabled )
                     {
                        // Type-3 nodes run at most once per update and only after a change was
                        // flagged.
                        if ( flagsDirty )
                        {
                           flagsDirty = false;
                           processScript( (byte)3 );
                        }

                        // Region enter and leave nodes are checked every update.
                        processScript( (byte)4 );
                        processScript( (byte)5 );
                     }
                  }
                  break;
               }

               // On menu screens other than the cutscene and the sound prompt, sound 0 restarts
               // whenever it has stopped.
               if ( ( activeScreen & 0x10 ) != 0
               && activeScreen != 22
               && activeScreen != 23
               && 0 == loadDepth && !isSoundPlaying( 0 ) )
                  playSound( 0 );
            }
         }
      }

      //
      // display messages

      if ( messageTimer > 0 )
      {
         // Only the front message counts down; when it expires it is removed and the next one gets
         // a full second.
         messageTimer -= time;
         if ( messageTimer <= 0 )
         {
            if ( !messages.isEmpty() )
               messages.removeElementAt( 0 );
            if ( !messages.isEmpty() )
               messageTimer = 1000;
         }
      }

      // The camera follows its targets every update while the pause menu is closed.
      if ( !menuOpen )
      {
         //
         // center camera

         updateTarget( false );
         updateViewport( true );

         //
         // update the set of visible entities

         if ( Math.abs( viewX - lastTargetX ) > 60
         || Math.abs( viewY - lastTargetY ) > 60 )
         {
            // Visibility is rebuilt only when the view has moved more than 60 pixels since the
            // last rebuild.
            visibleEntities.removeAllElements();

            int cx = viewX + SCREEN_WIDTH / 2;
            int cy = viewY + SCREEN_HEIGHT / 2;

            for ( int i = 0, size = entities.size(); i < size; i++ )
            {
               GameObject sp = (GameObject)entities.elementAt( i );

               // Types with resource flag 0x40 stay visible wherever they are.
               if ( 0 != ( sp.type.resourceFlags & 0x40 ) )
               {
                  visibleEntities.addElement( sp );
                  continue;
               }

               sp.copyPosition( tmpVecA, 1 );

               // Distance beyond the screen edge; for example, an entity 300 pixels right of
               // center on a 240-wide screen is 180 past the edge, beyond the 80-pixel margin, so
               // it is flagged 0x40 and left out.
               int disX = Math.abs( tmpVecA[ 0 ] - cx ) - SCREEN_WIDTH / 2;
               int disY = Math.abs( tmpVecA[ 1 ] - cy ) - SCREEN_HEIGHT / 2;

               if ( disX <= 80 && disY <= 80 )
               {
                  sp.flags &= ~0x40;
                  visibleEntities.addElement( sp );
               } else
               {
                  sp.flags |= 0x40;
               }
            }

            // mark script regions outside the view

            if ( scriptingEnabled )
            {
               // The view center and the screen size plus margin are mapped into world coordinates
               // to test script regions against the same margin.
               viewBounds[ 0 ] = positiveMod( cx, cy ) - positiveMod( SCREEN_WIDTH + 80, 0 );
               viewBounds[ 1 ] = toWorldY( cx, cy ) - toWorldY( 0, SCREEN_HEIGHT + 80 );
               viewBounds[ 2 ] = positiveMod( cx, cy ) + positiveMod( SCREEN_WIDTH + 80, 0 );
               viewBounds[ 3 ] = toWorldY( cx, cy ) + toWorldY( 0, SCREEN_HEIGHT + 80 );

               for ( int i = 0; i < scriptNodes.size; i++ )
               {
                  int statePos = scriptNodes.data[ i ];

                  final int[] as = scriptStates.data;

                  switch ( as[ statePos ] )
                  {
                     case 4:
                     case 5:
                     objectBounds[ 0 ] = as[ statePos + 4 ];
                     objectBounds[ 1 ] = as[ statePos + 4 + 1 ];
                     objectBounds[ 2 ] = objectBounds[ 0 ] + as[ statePos + 4 + 2 ];
                     objectBounds[ 3 ] = objectBounds[ 1 ] + as[ statePos + 4 + 3 ];
                     // Regions outside the view get state bit 2, which stops processScript from
                     // checking them until they are in view again.
                     if ( intersects( viewBounds, objectBounds ) )
                        as[ statePos + 1 ] &= ~2;
                     else
                        as[ statePos + 1 ] |= 2;
                     break;
                  }
               }
            }

            // Remembers where this rebuild happened for the 60-pixel test.
            lastTargetX = viewX;
            lastTargetY = viewY;
         }
      }
   }

   // ------------------------------------------------------------------
   protected final void onFrame()
   {
      // Runs the menu item chosen in onKeyPressed once, then clears it; item ids double as label
      // ids.
      if ( -1 != pendingAction )
      {
         int requiredID = pendingAction;
         switch ( requiredID )
         {
            // Item 16 asks for confirmation: a small menu inside the pause menu, or a text screen
            // otherwise.
            case 16:
            if ( menuOpen )
               pushMenu( dialogMenuC );
            else
               queueScreen( 18, new int[] { 48, 49, requiredID } );
            break;

            // Clears keys first, so the press that chose the item does not reach the game.
            case 17:
            clearKeys();
            toggleMenu();
            break;

            // Opens the options menu and swaps the toggle items to match the current settings.
            case 18:
            pushMenu( optionsMenu );
            updateMenuSwap();
            break;

            case 19:
            pushMenu( dialogMenuA );
            break;

            // Back: from the chapter confirm menu to the chapter list, from a top-level menu to
            // the main menu, otherwise one menu level up.
            case 20:
            if ( menuIdStack.peek() == confirmMenu && chapterChoice != -1 )
               queueScreen( 21, null );
            else if ( menuStack.size() == 1 )
               queueScreen( 17, null );
            else
               popMenu();
            break;

            // Toggles music and plays the menu or the game track to match.
            case 21:
            case 22:
            toggleSound();
            updateMenuSwap();
            if ( isSoundEnabled() )
            {
               if ( !menuOpen )
                  playSound( 0 );
               else
                  playSound( 1 );
            }
            break;

            case 23:
            case 24:
            toggleSfx();
            updateMenuSwap();
            break;

            case 25:
            case 26:
            toggleBlood();
            updateMenuSwap();
            break;

            // In the pause menu the text shows over the menu; elsewhere it opens screen 18.
            case 27:
            if ( menuOpen )
            {
               dialogPending = true;

               dialogTitleId = 27;
               dialogCallbackId = -1;
               dialogCallbackArg = 17;
               showText( getLabel( 45 ) );

               updateDialogTarget();

               clearKeys();
            } else
               queueScreen( 18, new int[] { 27, 45 } );
            break;

            // Auto-scrolling text screen 18 with label 46 and the version filled in.
            case 28:
            queueScreen( 18, new int[] { 28, 46, -1, 17, 0 } );
            break;

            case 29:
            pushMenu( revisitMenu );
            break;

            // Continues the story from its current position.
            case 30:
            chapterChoice = -1;
            updateSoundFocus( false );
            break;

            // New game: clears a chapter pick and asks for confirmation.
            case 31:
            chapterChoice = -1;
            pushMenu( confirmMenu );
            break;

            case 32:
            pushMenu( dialogMenuB );
            break;

            // Restarts from the checkpoint, with the stats restored from the copy saved then.
            case 33:
            selectedChapter = chapterSaved;
            popDialog();
            updateSoundFocus( true );
            break;

            case 34:
            queueScreen( 20, new int[] { 0 } );
            break;

            case 35:
            queueScreen( 21, null );
            break;

            // Quits to the main menu from the pause menu or a dialog.
            case 37:
            if ( menuOpen )
               toggleMenu();
            else
               popDialog();

            queueScreen( 17, null );
            break;

            case 38:
            queueScreen( 22, new int[] { 1 } );
            break;

            // Restarts the chapter with fresh stats; from the pause menu a further state is popped
            // after closing it.
            case 39:
            if ( menuOpen )
            {
               toggleMenu();
               popState();
            } else
               popDialog();
            updateSoundFocus( false );
            break;

            case 40:
            queueScreen( 19, new int[] { 40 } );
            break;

            case 41:
            pushDialog( 3, (Object[])null );
            break;

            // From the chapter list the picked chapter starts; with story progress a warning
            // appears first, and otherwise name entry starts.
            case 43:
            case 44:
            selectedChapter = (byte)menuSel;
            if ( chapterChoice != -1 )
               updateSoundFocus( false );
            else if ( chapterPlot > 0 && chapterPlot < levelDefs.length )
               queueScreen( 18, new int[] { 48, 50, 31 } );
            else
               queueScreen( 19, new int[] { 31 } );
            break;

            // Upsell text with callback 203.
            case 200:
            queueScreen( 18, new int[] { 200, 204, 203 } );
            break;

            // Lite text with callback 15.
            case 201:
            queueScreen( 18, new int[] { 205, 206, 15 } );
            break;

            // Freemium builds run handleFreemium; other builds open the buy link for the chosen
            // language.
            case 202:
            if ( RedFaction.freemiumMode )
               handleFreemium();
            else
               openUrl( RedFaction.buyUrls[ RedFaction.language ] );
            menuSel = 0;
            break;
         }

         // Cleared after handling, so the same item runs only once per press.
         pendingAction = -1;
      }

      // A pending screen change is applied only when input may be processed, so a passive dialog
      // delays it.
      if ( canProcessInput()
      && hasPendingScreen() )
         changeScreen( requestedScreen, pendingScreenArgs );
   }

   // ------------------------------------------------------------------
   private void updateTarget( boolean force )
   {
      // Unless forced, a camera pinned by a briefing or event 23 stays where it is.
      if ( !force && 0 != ( flags & 0x10000 ) )
         return;

      // Shake offsets are removed first, so smoothing works on the steady target and the shake is
      // added back at the end.
      int newTargetX = targetX - scrollOffsetX;
      int newTargetY = targetY - scrollOffsetY;
      int sum = 0;

      // weighted center of the entities the camera follows
      tmpVecA[ 0 ] = 0;
      tmpVecA[ 1 ] = 0;

      Vector v = visibleEntities;
      for ( int i = 0, size = v.size(); i < size; i++ )
      {
         GameObject sp = (GameObject)v.elementAt( i );
         byte weight = sp.cameraWeight;

         // Entities with weight 0 are ignored; without any weighted entity the target stays put.
         if ( weight == 0 )
            continue;

         sp.copyPosition( tmpVecB, 2 );
         tmpVecA[ 0 ] += weight * tmpVecB[ 0 ];
         tmpVecA[ 1 ] += weight * tmpVecB[ 1 ];

         sum += weight;
      }

      // Weighted mean; for example, weight 1 at (100, 50) and weight 3 at (200, 90) give
      // ((100+600)/4, (50+270)/4) = (175, 80).
      if ( sum != 0 )
      {
         newTargetX = tmpVecA[ 0 ] / sum;
         newTargetY = tmpVecA[ 1 ] / sum;
      }

      // When bit 0x1000 is set, smoothPoints filters the target using the viewMatrix history.
      if ( 0 != ( flags & 0x1000 ) )
      {
         tmpVecA[ 0 ] = newTargetX; tmpVecA[ 1 ] = newTargetY;
         smoothPoints( viewMatrix, tmpVecA, tmpVecB, force );

         newTargetX = tmpVecB[ 0 ];
         newTargetY = tmpVecB[ 1 ];
      }

      // Adds the shake back onto the smoothed target.
      final int x = newTargetX + scrollOffsetX;
      final int y = newTargetY + scrollOffsetY;

      targetX = x;
      targetY = y;
   }

   // ------------------------------------------------------------------
   public final void refreshCamera()
   {
      // Snaps the camera now, ignoring the camera lock.
      updateTarget( true );
      updateViewport( true );
   }

   // ------------------------------------------------------------------
   private void updateViewport( boolean update )
   {
      // Centres the view on the target's screen position, with 65536 passed as its height.
      final int left = screenX( targetX, targetY ) - viewWidth / 2;
      final int top = screenY( targetX, targetY, 65536 ) - viewHeight / 2;

      if ( left != viewX || top != viewY || !update )
      {
         viewX = left;
         viewY = top;
      }
   }

   // ------------------------------------------------------------------
   public final boolean drawScene( Graphics g )
   {
      // Returns false while the language is chosen and while a screen change is pending, and true
      // once a full frame is drawn.
      if ( !loadingDone )
      {
         // language selection
         if ( null != languageTable
         && null != languageTable[ 0 ] )
         {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            g.setColor( 0 );
            g.fillRect( clipX, clipY, clipW, clipH );

            final int HEIGHT = getFontHeight( 0 ) + 4;

            // Centres the list vertically; the chosen language is drawn in black on a white bar.
            int top = clipH / 2 - languageTable.length * HEIGHT / 2;

            for ( int i = 0; i < languageTable.length; i++ )
            {
               if ( i == languageIndex )
               {
                  g.setColor( 16777215 );
                  g.fillRect( clipX + ( clipW - 80 ) / 2, clipY + top + i * HEIGHT, 80, HEIGHT );
               }
               drawText( g, languageTable[ i ][ 1 ], 0, clipX + clipW / 2, clipY + top + i * HEIGHT + HEIGHT / 2, 3, i == languageIndex ? 0 : 16777215 );
            }
         }

         return false;
      }

      // The world is drawn only when not loading and bit 0x100000 is clear.
      if ( loadDepth == 0
      && 0 == ( flags & 0x100000 ) )
      {
         // Skips a frame that would show the old screen right before a queued change.
         if ( !isTopDialogPassive() && hasPendingScreen() )
            return false;

         //
         // paint level and objects

         if ( !hasModalDialog() )
         {
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, 260 );

            g.setClip( 0, 0, screenW, screenH );
            // The world is drawn in world coordinates by shifting the origin by the view position,
            // and the shift is undone afterwards.
            g.translate( 0 - viewX, 0 - viewY );

            // Layers 0, 3 and 4 are drawn in that order; only layer 3 sorts its sprites.
            renderLayer( g, 0, true, false );
            renderLayer( g, 3, true, true );
            renderLayer( g, 4, true, false );

            g.translate( viewX, viewY );
            g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
         }

         // Pass 1 draws dialogs without flag bit 8 over the world.
         drawDialogs( g, 1 );
      }

      if ( !hasModalDialog() )
      {
         // Startup and menu loads show a plain bar; level loads show the level name, description
         // and a tiled bar.
         if ( loadDepth > 0 )
         {
            if ( loadShowBar )
            {
               g.setColor( 0 );
               g.fillRect( 0, 0, 240, 260 );
               drawText( g, getLabel( 2 ), 0, 120, 130, 3, 16777215 );
               int top = 130 + getFontHeight( 0 );

               g.setColor( 16777215 );
               g.drawRect( 60, top, 119, 6 );
               // The inner bar is 116 pixels at full progress; at 500 it is 116*500/1000 = 58.
               g.fillRect( 62, top + 2, 116 * loadProgress / 1000, 3 );
            } else
            {
               g.setColor( 0 );
               g.fillRect( 0, 0, 240, 260 );

               drawTile( g, 240, 120, 130 );

               // The description pages like a text screen; arrows appear once loading is complete.
               drawLines( g, wrapText( levelNames[ currentChapter ], 2, 240 ), 2, 120, 52, 3, 16685063 );

               if ( null != textLines && !textLines.isEmpty() )
               {
                  int lineHeight = getFontHeight( 0 );

                  for ( int k = textScroll; k < Math.min( textLines.size(), textScroll + textPageSize ); k++ )
                     drawText( g, (String)textLines.elementAt( k ), 0, 15, 75 + ( k - textScroll ) * lineHeight, 20, 16685063 );
               }

               // Needs textLines here; beginLoading set them from the level description.
               if ( 1000 == loadProgress )
               {
                  if ( textScroll > 0 )
                     drawTile( g, 155, 120, 244 );
                  if ( textScroll + textPageSize < textLines.size() )
                     drawTile( g, 154, 120, 250 );
               } else
               {
                  // progress bar
                  final int progressWidth = 156 * loadProgress / 1000;

                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipW = g.getClipWidth();
                  int clipH = g.getClipHeight();

                  drawTile( g, 161, 119, 250 );
                  // The filled tile is clipped to 156 × progress / 1000 pixels; at 500 that is 78.
                  g.clipRect( 41, 249, progressWidth, 3 );
                  drawTile( g, 162, 119, 250 );

                  g.setClip( clipX, clipY, clipW, clipH );
               }
            }
         } else if ( activeScreen == 17 )
         {
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, 260 );

            drawTile( g, 240, 120, 130 );

            // Draws the menu with a box around the selected item.
            final int[] mi = (int[])menuStack.peek();

            // the title is only shown with the options menu
            boolean acceptTitle = true;

            // The title shows when the first two items match optionsMenu's; since updateMenuSwap
            // changes both arrays alike, the options menu still matches after a toggle.
            if ( mi.length >= 2 && mi.length <= optionsMenu.length )
            {
               for ( int k = 0; k < 2; k++ )
               {
                  if ( mi[ k ] != optionsMenu[ k ] )
                  {
                     acceptTitle = false;
                     break;
                  }
               }
            } else
               acceptTitle = false;

            if ( acceptTitle )
            {
               drawText( g, getLabel( 18 ), 2, 120, 45, 3, 16685063 );
            }

            for ( int k = 0; k < mi.length; k++ )
            {
               final String text = getLabel( mi[ k ] );

               final boolean flag2 = ( k == menuSel );

               // In freemium mode item 202 is drawn white when it is not selected.
               drawText( g, text, 2, 18, 81 + k * 22, 6, flag2 ? 16685063 : ( mi[ k ] == 202 && RedFaction.freemiumMode ? 16777215 : 14380042 ) );

               if ( !flag2 )
                  continue;

               // The box spans the text width plus a 4-pixel gap from x 16.
               final int x2 = textWidth( 2, text ) + 4 + 16 - 1;
               final int y1 = 70 + k * 22;
               final int y2 = y1 + 23 - 1;

               g.setColor( 16685063 );
               g.drawLine( 16, y1, x2, y1 );
               g.drawLine( 16, y1, 16, y2 );
               g.drawLine( 16, y2, x2, y2 );
               g.drawLine( x2, y1, x2, y2 );
            }

         } else if ( activeScreen == 18 )
         {
            drawTextView( g );
         } else if ( activeScreen == 19 )
         {
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, 260 );

            drawTile( g, 240, 120, 130 );

            drawLines( g, wrapText( getLabel( 57 ), 2, 226 ), 2, 120, 88, 33, 16685063 );

            g.setColor( 0 );
            g.fillRect( 16, 95, 206, 21 );

            g.setColor( 16685063 );
            g.drawRect( 16, 95, 205, 20 );

            drawText( g, inputText, 2, 31, 105, 6, 14380042 );

            // A pending multi-tap character is shown after the text; otherwise a cursor blinks
            // every 200 ms while room remains.
            if ( '\0' != pendingChar )
               drawText( g, String.valueOf( pendingChar ), 2, 31 + textWidth( 2, inputText ), 105, 6, 16685063 );
            else if ( inputBuffer.length() < inputMaxLen && frameTime / 200L % 2L != 0L ) // blinking cursor
               drawText( g, "_", 2, 31 + textWidth( 2, inputText ), 105, 6, 16685063 );
         } else if ( activeScreen == 20 )
         {
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, 260 );

            drawTile( g, 240, 120, 130 );

            drawLines( g, wrapText( getLabel( 69 ), 2, 240 ), 2, 120, 48, 17, 16685063 );

            // Names and scores are drawn in two columns, 19 pixels apart.
            for ( int k = 0; k < menuLabels.length; k++ )
               drawText( g, new StringBuffer().append( "" ).append( k + 1 ).append( ". " ).append( menuLabels[ k ] ).toString(), 2, 10, 78 + k * 19, 20, 16685063 );
            for ( int k = 0; k < menuValues.length; k++ )
               drawText( g, new StringBuffer().append( "" ).append( menuValues[ k ] ).toString(), 2, 194, 78 + k * 19, 20, 16685063 );
         } else if ( activeScreen == 21 )
         {
            drawChapterList( g );
         } else if ( activeScreen == 22 )
         {
            // The frame's background fills the clip, its tile sits in the centre and its text is
            // anchored at the bottom.
            if ( cutsceneStep < cutsceneFrames.length )
            {
               final int x = g.getClipX();
               final int y = g.getClipY();
               final int w = g.getClipWidth();
               final int h = g.getClipHeight();

               final int cx = x + w / 2; // center of screen
               final int cy = y + h / 2; // center of screen

               g.setColor( cutsceneFrames[ cutsceneStep ][ 1 ] );
               g.fillRect( x, y, w, h );

               drawTile( g, cutsceneFrames[ cutsceneStep ][ 2 ], cx, cy );

               drawLines( g, wrapText( getLabel( cutsceneFrames[ cutsceneStep ][ 3 ] ), 0, w ), 0, cx, y + h, 33, cutsceneFrames[ cutsceneStep ][ 4 ] );
            }
         } else if ( activeScreen == 23 )
         {
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, 260 );

            drawTile( g, 240, 120, 130 );

            drawLines( g, wrapText( getLabel( 56 ), 2, 220 ), 2, 120, 138, 3, 16685063 );
         } else if ( activeScreen == 24 )
         {
            drawStats( g );
         } else if ( activeScreen == 41 )
         {
            // The HUD is hidden while paused or while the overlay bars show.
            if ( !paused && !isOverlayActive() )
            {
               switch ( renderMode )
               {
                  case 1:

                  drawTile( g, 221, 0, 0 );
                  drawTile( g, 222, 240, 0 );

                  if ( null != playerEntity )
                  {
                     // The bars are overdrawn with dark fill for the missing part; for example,
                     // health 50 of 100 gives hp 14, covering 14 pixels from x 44.
                     final int hp = 28 * playerEntity.health / playerEntity.type.getMaxHealth();
                     g.setColor( 1325063 );
                     g.fillRect( hp + 30, 5, 28 - hp, 7 );

                     // The second bar shows the damage budget relative to the value randomRoll
                     // returns.
                     final int ap = 24 * GameObject.sharedDamageBudget / GameObject.randomRoll();
                     g.setColor( 1325063 );
                     g.fillRect( ap + 34, 15, 24 - ap, 7 );

                     drawTile( g, 233 + playerEntity.getSelected(), 240, 0 );

                     // Ammo and reload time show only for weapons whose entry 13 is positive.
                     if ( playerEntity.type.weapons[ playerEntity.getSelected() ][ 13 ] > 0 )
                     {
                        drawText( g, Integer.toString( playerEntity.getAmmo() ), 0, 198, 12, 3, 1993984 );

                        drawText( g, Integer.toString( playerEntity.getReloadTimer() ), 0, 225, 12, 3, 16510218 );
                     }
                  }
                  break;
               }
            }
         }
      }

      // Pass 4 draws dialogs with flag bit 8 above the screen content.
      drawDialogs( g, 4 );

      if ( null != messages ) // show interaction messages
      {
         // The front message is hidden while a passive dialog is on top.
         if ( !messages.isEmpty() && !isTopDialogPassive() )
         {
            String text = (String)messages.elementAt( 0 );
            drawLinesStyled( g, wrapText( text, 2, 200 ), 2, 120, 126, 3, 16618252, 0 );
         }
      }

      // Bars of fadeLevel height cover the top edge, and the bottom edge too unless a briefing is
      // the top dialog.
      if ( isOverlayActive() )
      {
         // draw black bars

         final int barHeight = fadeLevel;

         g.setColor( 0 );
         g.fillRect( g.getClipX(), g.getClipY(), g.getClipWidth(), barHeight );
         if ( 0 != getTopDialogId() )
            g.fillRect( g.getClipX(), g.getClipY() + g.getClipHeight() - barHeight, g.getClipWidth(), barHeight );
      }

      // Overlay dialogs hide the pause menu; menu text from item 27 replaces it.
      if ( menuOpen && !isTopDialogOverlay() )
      {
         if ( dialogPending )
         {
            drawTextView( g );
         } else
         {
            drawPopupFrame( g, 55 );

            final int[] mi = (int[])menuStack.peek();

            // At most two items show; the scroll keeps the selection inside that window.
            int maxOptionsVisible = Math.min( 2, mi.length );
            menuScroll = Math.max( menuScroll, menuSel - maxOptionsVisible + 1 );
            menuScroll = Math.min( menuScroll, menuSel );

            for ( int k = 0; k < maxOptionsVisible; k++ )
            {
               final int index = menuScroll + k;

               final boolean flag2 = ( index == menuSel );

               String text = getLabel( mi[ index ] );
               drawText( g, text, 2, 12, 204 + k * 19, 6, flag2 ? 16685063 : 14380042 );

               if ( !flag2 )
                  continue;

               final int x2 = textWidth( 2, text ) + 4 + 10 - 1;
               final int y1 = 195 + k * 19;
               final int y2 = y1 + 20 - 1;

               g.setColor( 16685063 );
               g.drawLine( 10, y1, x2, y1 );
               g.drawLine( 10, y1, 10, y2 );
               g.drawLine( 10, y2, x2, y2 );
               g.drawLine( x2, y1, x2, y2 );
            }

            if ( menuScroll > 0 )
               drawTile( g, 155, 120, 192 );
            if ( menuScroll + maxOptionsVisible < mi.length )
               drawTile( g, 154, 120, 249 );

            // Description text of small menus, such as the quit confirmations, is drawn in a black
            // band above them.
            if ( null != textLines )
            {
               g.setColor( 0 );
               g.fillRect( 0, 4, 240, 101 );

               drawLines( g, textLines, 2, 120, 54, 3, 16357900 );
            }
         }
      }

      return true;
   }

   // ------------------------------------------------------------------
   private IntBuffer renderLayer( Graphics g, int layer, boolean onTop, boolean twoPass )
   {
      // Draws the scene, entities, bullets and effects of one layer; with twoPass sprites are
      // collected in drawQueue, sorted, and drawn together at the end.
      overlayRendering = true;
      overlayFlag = twoPass;
      drawQueue.size = 0;

      // Flag 0x100 clears the view to black before layer 0.
      if ( layer == 0 && ( flags & 0x100 ) != 0 )
      {
         g.setColor( 0 );
         g.fillRect( viewX, viewY, screenW, screenH );
      }

      if ( null != scene )
         scene.draw( g, (byte)layer );

      Vector v = visibleEntities;
      for ( int i = 0, size = v.size(); i < size; i++ )
      {
         GameObject m = (GameObject)v.elementAt( i );
         m.draw( g, (byte)layer );
      }

      final byte z = (byte)layer;

      // Bullets belong to layer 3 and are projected to screen coordinates.
      if ( bulletSlots != null && z == 3 )
      {
         for ( int i = 0; i < 8; i++ )
         {
            int[] bullet = bulletSlots[ i ];
            if ( bullet[ 6 ] != -1 && bullet[ 9 ] != -1 )
               queueDraw( g, bullet[ 9 ], clearArray8( bullet ), getScreenY( bullet ) );
         }
      }

      for ( int i = 0; i < 16; i++ )
      {
         EffectSlot p = effectSlots[ i ];
         if ( null != p.type )
            p.type.draw( p, g, z );
      }

      // Each queued sprite is drawn with the clip that was active when it was queued.
      if ( twoPass )
      {
         for ( int i = 0; i < drawQueue.size; i += 9 )
         {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            g.clipRect( drawQueue.data[ i + 5 ], drawQueue.data[ i + 6 ], drawQueue.data[ i + 7 ], drawQueue.data[ i + 8 ] );

            drawTile( g, drawQueue.data[ i ], drawQueue.data[ i + 1 ], drawQueue.data[ i + 2 ] );

            g.setClip( clipX, clipY, clipW, clipH );
         }
      }

      // Returns null; callers ignore the result.
      return null;
   }

   // ------------------------------------------------------------------
   static void queueDraw( Graphics g, int iIndex, int iX, int iY )
   {
      // Draws at once unless the current layer sorts its sprites.
      if ( overlayRendering && !overlayFlag )
      {
         drawTile( g, iIndex, iX, iY );
         return;
      }

      // the render priority defaults to the y position
      if ( -1 == pendingDrawZ )
         pendingDrawZ = iY;

      // Without sorting the record goes to the end of the queue.
      int index = drawQueue.size;

      if ( overlayFlag )
      {
         // keep the queue sorted by render priority
         for ( index = 0; index < drawQueue.size && drawQueue.data[ index + 3 ] <= pendingDrawZ; index += 9 ) {}
      }

      // Records are 9 ints: tile, x, y, priority, one unused slot, and the clip rectangle.
      drawQueue.insert( 9, index );

      drawQueue.data[ index++ ] = iIndex;

      drawQueue.data[ index++ ] = iX;
      drawQueue.data[ index++ ] = iY;

      drawQueue.data[ index++ ] = pendingDrawZ;

      // Slot 4 of the record is left as is.
      index++;

      drawQueue.data[ index++ ] = g.getClipX();
      drawQueue.data[ index++ ] = g.getClipY();
      drawQueue.data[ index++ ] = g.getClipWidth();
      drawQueue.data[ index ] = g.getClipHeight();

      // The priority goes back to -1, so the next sprite defaults to its own y.
      pendingDrawZ = -1;
   }

   // ------------------------------------------------------------------
   public final void drawOverlay( Graphics g, String softkey1, String softkey2 )
   {
      // Soft-key labels sit in the bottom corners, the second on the left and the first on the
      // right.
      if ( null != softkey2 )
      {
         drawText( g, softkey2, 2, 2, 260, 36, 16291075 );
      }

      if ( null != softkey1 )
      {
         drawText( g, softkey1, 2, 238, 260, 40, 16291075 );
      }
   }

   // --- common support -----------------------------------------------

   // ------------------------------------------------------------------
   public final Object findTarget( int x, int y, int offset, boolean testVolumes, boolean testIDs, GameObject ignoreShape, int flagsRequired1, int flagsRequired2 )
   {
      // Returns the first visible entity that passes the flag filters and contains the point,
      // otherwise the scene if it contains the point, else null.
      Vector v = visibleEntities;
      for ( int i = 0, size = v.size(); i < size; i++ )
      {
         GameObject m = (GameObject)v.elementAt( i );
         if ( m == ignoreShape )
            continue;

         // flagsRequired1 of -1 disables the required-flags test.
         if ( flagsRequired1 != -1 )
            if ( 0 == ( ( m.flags | m.type.flags ) & flagsRequired1 ) )
               continue;

         if ( 0 != ( ( m.flags | m.type.flags ) & flagsRequired2 ) )
            continue;

         if ( m.contains( x, y, offset ) )
            return m;
      }

      // The scene is tested last, so entities in front of it are found first.
      if ( scene != null && scene.contains( x, y, offset ) )
         return scene;

      return null;
   }

   // ------------------------------------------------------------------
   public final boolean isEntityOnScreen( GameObject m )
   {
      // Tests the entity's screen position (copyPosition mode 1) against the current view.
      m.copyPosition( tmpVecA, 1 );

      int x = tmpVecA[ 0 ];
      int y = tmpVecA[ 1 ];

      return ( x >= viewX && x < viewX + viewWidth && y >= viewY && y < viewY + viewHeight );
   }

   // ------------------------------------------------------------------
   private static int screenX( int x, int y )
   {
      // camTransform entries 0 to 3 form the world-to-screen matrix.
      return fixedToInt( fixedMul( x, camTransform[ 0 ] ) + fixedMul( y, camTransform[ 2 ] ) );
   }

   // ------------------------------------------------------------------
   private static int screenY( int x, int y, int z )
   {
      // The height z, shifted right by 12, lifts the point up the screen.
      return fixedToInt( fixedMul( x, camTransform[ 1 ] ) + fixedMul( y, camTransform[ 3 ] ) ) - ( z >> 12 );
   }

   // ------------------------------------------------------------------
   public static int clearArray8( int[] p )
   {
      // Screen x of a position array, used for bullet sprites.
      return screenX( p[ 0 ], p[ 1 ] );
   }

   // ------------------------------------------------------------------
   public static int getScreenY( int[] p )
   {
      // Screen y of a position array, including its height.
      return screenY( p[ 0 ], p[ 1 ], p[ 2 ] );
   }

   // ------------------------------------------------------------------
   public static int positiveMod( int x, int y )
   {
      // Maps level-grid coordinates to world x through camTransform entries 4 and 6.
      return fixedMul( toFixed( x ), camTransform[ 4 ] ) + fixedMul( toFixed( y ), camTransform[ 6 ] );
   }

   // ------------------------------------------------------------------
   public static int toWorldY( int x, int y )
   {
      // Maps level-grid coordinates to world y through camTransform entries 5 and 7.
      return fixedMul( toFixed( x ), camTransform[ 5 ] ) + fixedMul( toFixed( y ), camTransform[ 7 ] );
   }

   // ------------------------------------------------------------------
   public final void onKeyPressed( int key )
   {
      // Keys are ignored while an overlay dialog or the pause-menu text is shown.
      if ( isTopDialogOverlay() || dialogPending )
         return;

      if ( !loadingDone )
      {
         // language selection
         if ( null != languageTable )
         {
            // Up and down move through the languages with wrap-around; fire confirms and releases
            // the init loop.
            switch ( getGameAction( key ) )
            {
               case 1:
               languageIndex = ( languageIndex - 1 + languageTable.length ) % languageTable.length;
               return;

               case 6:
               languageIndex = ( languageIndex + 1 ) % languageTable.length;
               break;

               case 8:
               loadingDone = true;
               return;
            }
         }
         return;
      }

      // Menu keys work on the main menu screen, in the pause menu and in the failure dialog.
      if ( activeScreen == 17 || menuOpen || getTopDialogId() == 2 )
      {
         if ( !menuStack.empty() )
         {
            int[] items = (int[])menuStack.peek();
            if ( null != items )
            {
               int prevSel = menuSel;
               try
               {
                  // getGameAction throws IllegalArgumentException for codes without an action; the
                  // catch below then skips only the navigation part.
                  int gameAction = getGameAction( key );
                  // Keypad digits are mapped to game actions (5 fire, 2 up, 4 left, 6 right, 8
                  // down), and the soft keys and 0 to no action.
                  if ( key == 53 )
                     gameAction = 8;
                  else if ( key == 50 )
                     gameAction = 1;
                  else if ( key == 52 )
                     gameAction = 2;
                  else if ( key == 54 )
                     gameAction = 5;
                  else if ( key == 56 )
                     gameAction = 6;
                  else if ( key == -6 )
                     gameAction = 0;
                  else if ( key == -7 )
                     gameAction = 0;
                  else if ( key == 48 )
                     gameAction = 0;

                  if ( !dialogPending )
                  {
                     switch ( gameAction )
                     {
                        case 1:
                        menuSel--;
                        break;

                        case 6:
                        menuSel++;
                        break;

                        case 8:
                        // The chosen item runs in onFrame; in the pause menu the selection also
                        // resets.
                        pendingAction = items[ menuSel ];
                        if ( topMenuContains( 17 ) )
                           menuSel = 0;
                        break;
                     }
                  }
               } catch ( IllegalArgumentException e ) {}

               // Key -8 backs out: closing the pause menu, asking to quit, or going up a level,
               // depending on what the top menu holds.
               if ( key == -8 )
               {
                  if ( topMenuContains( 17 ) )
                     pendingAction = 17;
                  else if ( topMenuContains( 16 ) )
                     pendingAction = 16;
                  else if ( topMenuContains( 20 ) )
                     pendingAction = 20;
               } else if ( key == -7 && softKeyIds[ 1 ] == 10 )
               {
                  // With the right soft key showing id 10, key -7 acts as back.
                  if ( topMenuContains( 17 ) )
                     pendingAction = 17;
                  else
                     pendingAction = 20;
               } else if ( key == -6 && softKeyIds[ 0 ] != -1 )
               {
                  // Key -6 activates the selection when a left soft key is shown.
                  pendingAction = items[ menuSel ];
               }

               int[] current = (int[])menuStack.peek();
               // The selection is clamped to the top menu's items.
               menuSel = Math.max( 0, menuSel );
               menuSel = Math.min( menuSel, current.length - 1 );

               if ( prevSel != menuSel )
               {
                  int id = current[ menuSel ];
                  // In the options menu the soft keys follow the selected item: item 40 shows 3
                  // and 10, others the options defaults.
                  if ( optionsMenu == menuIdStack.peek() )
                  {
                     switch ( id )
                     {
                        case 40:
                        restoreState( 3, 10 );
                        break;

                        default:
                        for ( int i = 0; i < menuScreens.length; i++ )
                        {
                           if ( optionsMenu == menuScreens[ i ] )
                           {
                              restoreState( menuScreenOptions[ i ][ 1 ], menuScreenOptions[ i ][ 2 ] );
                              break;
                           }
                        }
                        break;
                     }
                  }
               }
            }
         }
      }

      // Name entry uses multi-tap: each digit key has a list of characters, taken from labels 59
      // to 68.
      if ( activeScreen == 19 )
      {
         switch ( key )
         {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            {
               // multi-tap text input
               String chars = getLabel( key - 48 + 59 );
               // Pressing the same key again cycles through its characters; for example, with
               // "abc", presses give a, b, c, then a again.
               if ( key == lastKey && '\0' != pendingChar && 1 < chars.length() )
               {
                  int indexOf = chars.indexOf( pendingChar );
                  pendingChar = chars.charAt( -1 == indexOf ? 0 : ( indexOf + 1 ) % chars.length() );
               } else
               {
                  // A different key first commits the pending character, then starts a new one if
                  // there is room.
                  flushInput();
                  if ( inputBuffer.length() < inputMaxLen )
                     pendingChar = chars.charAt( 0 );
               }
               lastKey = key;
               lastKeyTime = now();
               break;
            }
         }
      }

      // Debug keys: 0 ends the level as won, 1 sets the player's health to 10000.
      if ( RedFaction.cheatsEnabled )
      {
         switch ( key )
         {
            case 48:
            if ( ( activeScreen & 0x10 ) == 0 && 0 == loadDepth )
            {
               setPlayersPrefetched( true );
               return;
            }
            break;

            case 49:
            if ( ( activeScreen & 0x10 ) == 0 && 0 == loadDepth && null != playerEntity )
               playerEntity.health = 10000;
            break;
         }
      }
   }

   // ------------------------------------------------------------------
   protected final void pointerReleased( int x, int y )
   {
      // Taps in the bottom strip act as the soft keys; in a level, the two touch buttons act as
      // the * and # keys and the top-left corner as 0.
      if ( y > 270 )
      {
         if ( x < 60 )
         {
            keyReleased( -6 );
            return;
         }
         if ( x > 180 )
         {
            keyReleased( -7 );
            return;
         }
      }

      // The touch buttons mirror each other horizontally on a 240-pixel-wide screen.
      if ( activeScreen == 41 )
      {
         if ( y >= touchButtonY && y <= touchButtonY + touchButtonSize )
         {
            if ( x >= touchButtonX && x <= touchButtonX + touchButtonSize )
            {
               keyReleased( 42 );
               return;
            }
            if ( x >= 240 - touchButtonX - touchButtonSize && x <= 240 - touchButtonX )
            {
               keyReleased( 35 );
               return;
            }
         } else if ( x < 60 && y < 60 )
         {
            keyReleased( 48 );
            return;
         }
      }
   }

   // ------------------------------------------------------------------
   protected final void pointerPressed( int x, int y )
   {
      // Same regions as pointerReleased, but sending key presses.
      if ( y > 270 )
      {
         if ( x < 60 )
         {
            keyPressed( -6 );
            return;
         }
         if ( x > 180 )
         {
            keyPressed( -7 );
            return;
         }
      }

      if ( activeScreen == 41 )
      {
         if ( y >= touchButtonY && y <= touchButtonY + touchButtonSize )
         {
            if ( x >= touchButtonX && x <= touchButtonX + touchButtonSize )
            {
               keyPressed( 42 );
               return;
            }
            if ( x >= 240 - touchButtonX - touchButtonSize && x <= 240 - touchButtonX )
            {
               keyPressed( 35 );
               return;
            }
         } else if ( x < 60 && y < 60 )
         {
            keyPressed( 48 );
            return;
         }
      }
   }

   // ------------------------------------------------------------------
   private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
   {
      // T is inferred at each call site, so the unchecked cast lets any Throwable pass as
      // unchecked without wrapping.
      throw (T)thrown;
   }

   // ------------------------------------------------------------------
   private static int[] tmpVecA = new int[ 3 ];
   /**
    * Scratch vectors shared by many methods; a method must not expect its values to survive a call
    * into another user of the same vector.
    */
   private static int[] tmpVecB = new int[ 3 ];
   private static int[] tmpVecC = new int[ 3 ];

   // ------------------------------------------------------------------
   private static int[] viewBounds = new int[ 4 ];
   /**
    * viewBounds and objectBounds are reused by the region test in onUpdate.
    */
   private static int[] objectBounds = new int[ 4 ];

   // ------------------------------------------------------------------
   private int flags;

   /**
    * The level scene used for drawing, collisions, containment and layer states; created on the
    * first level and disposed when the level ends.
    */
   protected Projectile scene;

   /**
    * Camera target in world coordinates, shake included.
    */
   private int targetX;
   private int targetY;
   /**
    * View position at the last visibility rebuild.
    */
   private int lastTargetX;
   private int lastTargetY;
   /**
    * Shake offsets added to the target; 0 when there is no shake.
    */
   private int scrollOffsetX;
   private int scrollOffsetY;
   /**
    * History passed to smoothPoints for camera smoothing.
    */
   private int[][] viewMatrix = new int[ 10 ][ 3 ];
   /**
    * Top-left of the view in screen coordinates, set by updateViewport.
    */
   private int viewX;
   private int viewY;
   /**
    * View size used to centre the camera.
    */
   private int viewWidth;
   private int viewHeight;
   private int originX;
   private int originY;
   private int screenW;
   private int screenH;

   // ------------------------------------------------------------------
   private static boolean overlayRendering;

   /**
    * True while the current layer sorts its sprites through drawQueue.
    */
   private static boolean overlayFlag;

   /**
    * Queued sprites, 9 ints each, shared by renderLayer and queueDraw.
    */
   private static IntBuffer drawQueue = new IntBuffer();

   public int cursorX;
   public int cursorY;

   // ------------------------------------------------------------------
   private static int activeScreen = 16;
   /**
    * Screen asked for by queueScreen, applied by onFrame.
    */
   private int requestedScreen = 16;
   private int[] screenArgs = null;
   private int[] pendingScreenArgs = null;
   /**
    * Ensures the first-load collection happens only once.
    */
   private boolean gcDone = false;

   // ------------------------------------------------------------------
   private ActorType[] entityTypes;
   /**
    * Next generated entity id, reset to 1000 on each screen change.
    */
   private int nextEntityId;
   /**
    * Every entity of the level, including off-screen ones.
    */
   private Vector entities = new Vector();
   private GameObject playerEntity;
   /**
    * Entities within the visibility margin, rebuilt when the view moves; updates, collisions,
    * drawing and region triggers use this subset.
    */
   private Vector visibleEntities = new Vector();
   /**
    * Byte offsets of each level object inside levelStream.
    */
   private short[] levelOffsets;
   /**
    * Packed object data of the current level, read by ensurePlayer.
    */
   private DataInputStream levelStream;

   // ------------------------------------------------------------------
   private String[] strings;
   /**
    * All languages' strings, held only during language selection.
    */
   private String[][] languageTable;
   /**
    * Index of the chosen language.
    */
   private static int languageIndex;
   /**
    * Set when the language is chosen; ends init's wait and enables normal drawing and key
    * handling.
    */
   private boolean loadingDone;

   // ------------------------------------------------------------------
   // behaviour flags, skip frame on open, skip frame on close
   private static final int[][] dialogFlags =
   {
      { 8, 0, 0 },
      { 8, 0, 0 },
      { 8, 0, 0 },
      { 40, 0, 0 },
      { 8, 1, 1 },
   };

   // contains dialog id, dialog flags
   private Stack dialogStack = new Stack();

   // dialogs waiting to be opened
   private Stack pendingDialogs = new Stack();

   // ------------------------------------------------------------------
   private byte[] briefingIds;
   /**
    * Start index of each briefing's entries, plus an end marker.
    */
   private byte[] briefingIndexes;
   private short[] briefingMeta;
   /**
    * Indexed by entry code; the value is used as the briefing frame's title label id.
    */
   private int[] briefingTimes;
   /**
    * Entry codes; code 1 entries show only with sound effects on.
    */
   private Vector briefingCodes;
   private Vector briefingTexts;
   /**
    * Index of the active briefing, or -1 when none.
    */
   private byte briefingIndex = -1;
   /**
    * Current entry in the flat entry vectors.
    */
   private byte briefingCursor;
   /**
    * Flag bits set by the briefing, cleared when it closes.
    */
   private int briefingFlags;
   private Vector briefingLines;
   /**
    * First shown line of the entry; lineEnd is one past the last.
    */
   private byte lineStart;
   private byte lineEnd;

   // ------------------------------------------------------------------
   private int fadeLevel = 0;
   /**
    * True while the overlay bars grow, false while they shrink.
    */
   private boolean fireHeld = true;
   /**
    * Id sent with event 9 when the overlay ends.
    */
   private int pendingEvent = -1;

   // ------------------------------------------------------------------
   private boolean scriptingEnabled;
   /**
    * Position of each node's header within scriptStates.
    */
   private IntBuffer scriptNodes;
   /**
    * Node headers [type, state, first action, end action] followed by their arguments.
    */
   private IntBuffer scriptStates;
   /**
    * Start of each action within scriptCode.
    */
   private IntBuffer scriptCondIndex;
   /**
    * Flattened action codes with their arguments.
    */
   private IntBuffer scriptCode;
   /**
    * Object ids consulted by type-3 triggers.
    */
   private IntBuffer scriptFlags;
   /**
    * Set when scriptFlags changed; onUpdate reruns type-3 nodes once.
    */
   private boolean flagsDirty;
   /**
    * Node states saved at the last checkpoint.
    */
   private byte[] savedStates;
   /**
    * Bit set changed by action 24 and tested by type-6 nodes.
    */
   private int stateFlagBits;
   /**
    * Interaction messages; the front one is shown.
    */
   private Vector messages;
   /**
    * Remaining display time of the front message.
    */
   private int messageTimer;
   private int messageIndex;
   /**
    * Delayed event records of 5 ints each.
    */
   private IntBuffer effectQueue = new IntBuffer();
   /**
    * Entries 2 to 4 hold the last global event for type-2 nodes.
    */
   private int[] scriptVars = new int[ 5 ];
   /**
    * Countdown timers in ms; expiry sends global event 5.
    */
   private int[] timers = new int[ 5 ];

   // ------------------------------------------------------------------
   static SpriteType[] spriteTypes;
   /**
    * Pool of 16 effect slots.
    */
   private static EffectSlot[] effectSlots;
   /**
    * Bullet type table, 10 ints each.
    */
   private int[][] bulletTypes;
   /**
    * Pool of eight bullet slots.
    */
   private int[][] bulletSlots;

   // ------------------------------------------------------------------
   private String playerName = "";
   /**
    * Best result per chapter: score and four stats.
    */
   private int[][] chapterStats;
   /**
    * High-score values, in descending order; menuLabels holds the matching names.
    */
   private int[] menuValues;
   private String[] menuLabels;

   // ------------------------------------------------------------------
   private static int[][] levelDefs;
   /**
    * Image ids for each level's objects.
    */
   private static int[][] levelSpawns;
   /**
    * Event list of each level.
    */
   protected static int[][] levelEvents;
   private static String[] levelNames;
   private static String[] levelDescs;
   /**
    * Pickup values per chapter, nine each.
    */
   private int[][] pickupTable;
   /**
    * Image id kept while each level's scene loads.
    */
   private int[] levelFlags;
   /**
    * Story position: the chapter to play next in story order.
    */
   private byte chapterPlot;
   /**
    * Chapter remembered for a new game, set from the confirm menu choice.
    */
   private byte chapterSaved;
   /**
    * Chapter being played.
    */
   byte currentChapter;

   // ------------------------------------------------------------------
   private static int[] mainMenu = { 201, 200, 29, 34, 18, 27, 28, 202, 16 };
   /**
    * Menu item ids double as label ids and as the actions onFrame runs.
    */
   private static int[] confirmMenu = { 43, 44 };
   private static int[] revisitMenu = { 30, 31, 35 };
   private static int[] failedMenu = { 33, 32, 19 };
   private static int[] pauseMenu = { 17, 41, 32, 18, 27, 19, 16 };
   private static int[] dialogMenuA = { 20, 37 };
   private static int[] dialogMenuB = { 20, 39 };
   private static int[] dialogMenuC = { 20, 38 };
   private static int[] optionsMenu = { 21, 23, 25, 40 };
   /**
    * Menus with their own selection and soft keys, compared by identity; menuScreenOptions has one
    * row per entry.
    */
   private static int[][] menuScreens = { optionsMenu, revisitMenu, dialogMenuC, dialogMenuA, confirmMenu };
   // initial selection, left and right soft key of the menus above
   private static int[][] menuScreenOptions = { { 0, 14, 10 }, { 0, -1, 10 }, { 0, -1, -1 }, { 0, -1, -1 }, { 0, -1, 10 } };
   /**
    * Filtered item arrays as displayed.
    */
   private Stack menuStack = new Stack();
   /**
    * Original menu arrays, used for identity checks.
    */
   private Stack menuIdStack = new Stack();
   /**
    * Selected row of the top menu.
    */
   private int menuSel = 0;
   private int menuScroll = 0;
   /**
    * Menu item waiting to run in onFrame, or -1.
    */
   private int pendingAction = -1;
   /**
    * HUD style; startLevel sets 1.
    */
   private int renderMode = 0;

   // ------------------------------------------------------------------
   private static int[] cameraDefault = { 1048576, 0, 0, 1048576, 4096, 0, 0, 4096 };
   private int shakeTimer;
   private int shakeAmp;
   private int levelIndex;
   /**
    * Player position saved at the last checkpoint.
    */
   private int[] savedPos = new int[ 3 ];
   private short savedStatA;
   private short savedStatB;
   /**
    * Number of objective events in the level script.
    */
   private byte objectiveTotal;
   /**
    * Scratch list of group objects in onUpdate.
    */
   private Vector selectedEntities = new Vector();
   /**
    * Indices: 0 play time in ms, 1 bonus flag, 2–4 counted stats, 5 objectives, 6 checkpoint.
    */
   public int[] stats = new int[ 7 ];
   /**
    * Stats saved at the last checkpoint.
    */
   private int[] savedStats = new int[ 7 ];

   // ------------------------------------------------------------------
   private int loadDepth;
   /**
    * Progress out of 1000; it only rises within a load.
    */
   private int loadProgress;
   private boolean loadShowBar;
   /**
    * True while the pause menu is open.
    */
   private boolean menuOpen;
   private int[] pendingMenu;
   /**
    * True while the pause menu shows item 27's text.
    */
   private boolean dialogPending;

   // ------------------------------------------------------------------
   private static final int[] summaryStatIds = { 79, 80, 81, 83, 84, 86 };
   /**
    * Rows shown by the summary dialog.
    */
   private int[] statLabelIds;
   private Vector textLines;
   private int textScroll;
   private int textPageSize;
   /**
    * Action run by the text screen's confirm, or -1 for plain text.
    */
   private int dialogCallbackId;
   private int dialogCallbackArg;
   private int dialogTitleId;
   private boolean textScrollMode;
   /**
    * Auto-scroll speed and position in fixed point.
    */
   private int scrollVel;
   private int scrollPos;
   private int scrollMax;

   // ------------------------------------------------------------------
   private StringBuffer inputBuffer;
   /**
    * Name text as displayed, without the pending character.
    */
   private String inputText;
   private int lastKey;
   private long lastKeyTime;
   private int inputMaxLen;
   private char pendingChar;

   // ------------------------------------------------------------------
   private static final int[] statRowIds = { 80, 81, 83, 84 };
   /**
    * Highest chapter started so far.
    */
   private byte chaptersUnlocked = 0;

   // ------------------------------------------------------------------
   // duration, background color, tile, text, text color
   private static final int[][] introScript = { { 2000, 0, 338, 136, 16777215 }, { 2000, 0, 334, 136, 16777215 },
         { 2000, 0, 341, 136, 16777215 } };
   /**
    * Outro frames in the same layout as introScript.
    */
   private static final int[][] outroScript = { { 2000, 0, 337, 136, 16777215 } };
   private int cutsceneId;
   private int cutsceneStep;
   private int cutsceneTick;
   private int[][] cutsceneFrames;
   private int dialogId;
   private Vector dialogLines;

   // ------------------------------------------------------------------
   private static int pendingDrawZ = -1;

   /**
    * Holds the same initial camera array as camTransform.
    */
   private static int[] transformBase;
   /**
    * Entries 0–3 map world to screen and 4–7 level grid to world; startLevel replaces it with
    * cameraDefault.
    */
   private static int[] camTransform = transformBase = new int[] { 1048576, 0, 0, 1048576, 4096, 0, 0, 4096 };

   private Image backgroundImage = null;

   /**
    * Top-left corner and size of the left touch button; the right one is mirrored.
    */
   private int touchButtonX = 10;
   private int touchButtonY = 60;
   private int touchButtonSize = 40;
}
