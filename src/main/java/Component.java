/*
 * Loads one game component from a binary stream and answers queries about it. readFrom reads the
 * type and an optional prototype id, then a group id, flags and an extra int, then a counted list
 * of tagged fields. A prototype's values are copied over before the tags are read, so tags only
 * override what they carry. readField parses one tag and records it as a bit in presentMask.
 * scaledIndex, findLinkIndex, mapTypeCode and hasFlag read that loaded state.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Component
{
    public static int[] indexTable;
    public static int[] weightTable;
    
    private short groupId;
    public int stateFlags;
    public int presentMask;
    /**
     * Stays -1 until readFrom sets it.
     */
    public byte type = -1;
    public byte subType;
    public byte mode;
    public int level;
    
    public int speed;
    public int value;
    public int minValue;
    public int maxValue;
    public boolean enabled;
    public boolean loop;
    
    private int duration = 0;
    
    public int[][] ranges;
    public int[][] pairs;
	public int[][] links;
	public int[][] grid;
	public int[]   pair;
	public int[]   fiveA;
	public int[]   twoA;
	public int[]   fiveB;
	public int extra;
	public int count;
	public int limit;
	
    Component(){}
    
    public final String toString() {
        return "m_type " + type;
    }
    
    public final void readFrom( final DataInputStream in ) throws IOException
    {
        type = (byte)in.readInt();

        int protoId = in.readInt();
        // An id of -1 means no prototype.
        if( -1 != protoId )
        {
            // Share all field data with the prototype component
            final Component protoType = Game.instance.getComponent( protoId );

            Logger.log( "AssignComponents: " + type + " from " + protoType.type );

            
            // The prototype's presentMask is copied, so tags it carried count as present here too.
            // Arrays are assigned by reference and stay shared with the prototype. A later tag
            // replaces the reference with a fresh array rather than writing into the shared one.
            // groupId, stateFlags and extra are not copied because they are read straight after.
            this.presentMask	= protoType.presentMask;
            
			this.ranges			= protoType.ranges;
			this.subType		= protoType.subType;
			this.mode			= protoType.mode;
			this.speed			= protoType.speed;
			this.value			= protoType.value;
			this.minValue		= protoType.minValue;
			this.maxValue		= protoType.maxValue;
			this.enabled		= protoType.enabled;
			this.level			= protoType.level;
			this.loop			= protoType.loop;
			this.duration		= protoType.duration;
			this.grid			= protoType.grid;
			this.pair			= protoType.pair;
			this.fiveA			= protoType.fiveA;
			this.twoA			= protoType.twoA;
			this.fiveB			= protoType.fiveB;
			this.links			= protoType.links;
			this.count			= protoType.count;
			this.limit			= protoType.limit;
			this.pairs			= protoType.pairs;
        }        
        
        groupId = in.readShort();
        stateFlags = in.readInt();
        extra = in.readInt();
        
        // readShort is signed, so a negative count leaves the loop body unrun.
        int fieldCount = in.readShort();
        
        for( int i = 0; i < fieldCount; ++i )
        {
            final int fieldId  = in.readInt();
            
            this.readField( in, fieldId );
        }        
    }
    
    /**
     * Each known tag reads a fixed layout. A tag with no case reads nothing but still gets its bit
     * set below. Java uses only the low five bits of the shift count, so tag 32 would set bit 0.
     */
    private void readField( final DataInputStream in, final int fieldType ) throws IOException
    {
        switch( fieldType )
        {
        case 0:
            subType = (byte)in.readInt();
            ranges = new int[ in.readShort() ][];
            for( int i = 0; i < ranges.length; ++i )
            {                
                ranges[ i ] = new int[ 3 ];
                
                ranges[ i ][ 0 ] = in.readInt();
                ranges[ i ][ 1 ] = in.readInt();
                ranges[ i ][ 2 ] = in.readInt();
                
                // A zero third entry is stored as Integer.MAX_VALUE. For example, 5, 10, 0 becomes
                // 5, 10, 2147483647.
                if( 0 == ranges[ i ][ 2 ] ) {
                    ranges[ i ][ 2 ] = Integer.MAX_VALUE;
                }
            }
            break;

        case 1:
            mode  = (byte)in.readInt();
            speed = in.readInt();
            value = in.readInt();
            // Modes 0 and 1 use the first value for both
            switch( mode ) {
                case 0:
                case 1:
                    value = speed;
                    break;
            }
			// This tag returns early, so it sets its own bit here instead of below.
			presentMask |= 1 << fieldType;
			return;
            
        case 2:
            
            minValue = in.readInt();
            maxValue = in.readInt();
            enabled  = in.readBoolean();
            break;
            
        case 4:
			// Every row holds exactly 15 ints.
			grid = new int[ in.readShort() ][ 15 ];
            for( int i = 0; i < grid.length; ++i )
            {
                for( int j = 0; j < 15; ++j )
                {
                    grid[ i ][ j ] = in.readInt();
                }
            }
            break;
            
        case 5:
            level = in.readInt();
            loop  = in.readBoolean();
            duration  = in.readInt();
            break;
			
		case 6:
			fiveA = new int[ 5 ];
			
			for( int i = 0; i < 5; ++i )
                {
                    fiveA[ i ] = in.readInt();
                }
                break;
				
		case 7:
			pair = new int[ 2 ];
			for (int i = 0; i < 2; ++i)
			{
				pair[i] = in.readInt();
			}
			break;
			
		case 9:
			twoA = new int[ 2 ];
	            
           for( int i = 0; i < 2; ++i )
                {
                    twoA[ i ] = in.readInt();
                }
                break;
			
		case 10:
			fiveB = new int[ 5 ];
			
			for( int i = 0; i < 5; ++i )
                {
                    fiveB[ i ] = in.readInt();
                }
                break;
		
		case 11:
			count = in.readInt();
			limit = in.readInt();
			
			links = new int[ in.readShort() ][ 2 ];
			for ( int i = 0; i < links.length; ++i )
			{
				links[ i ][ 0 ] = in.readInt();
				// The boolean is kept as 1 or 0 so it fits the int rows.
				links[ i ][ 1 ] = in.readBoolean() ? 1 : 0;
			}
			break;
		
		case 13:
			pairs = new int[ in.readShort() ][ 2 ];
			for( int i = 0; i < pairs.length; i++ )
            {
				for( int j = 0; j < 2; ++j )
                    {
                        pairs[ i ][ j ] = in.readInt();
                }
            }	                        
            break;
           

        }
        
			// Bit n marks tag n. For example, tag 6 sets 0x40, which scaledIndex tests.
			presentMask |= 1 << fieldType;
    }
    
    
	
    /**
     * The checks run in order and the first match picks the scale index: flag 2048, then type 15,
     * then tag 6 present, then type 21. Index 2 is never chosen here. With no match, groupId is
     * returned unscaled. A scaled result is cast to short, keeping only its low 16 bits.
     */
    final short scaledIndex(){
        int index = -1;
        
        if( hasFlag( 2048 ) )
        {
            index = 0;
        }
        else if( 15 == type )
        {
            index = 1;
        }
        else if( 0 != ( presentMask & 0x40 ) )
        {
            index = 3;
        }
        else if( 21 == type )
        {
            index = 4;
        }
        
        if( -1 != index )
        {
            return (short)GameCore.mul( groupId, Game.instance.getScaleFactor( index ) );
        }
        
        return groupId;
    }
	
	/**
	 * Returns the position of the first entry whose stored type equals link's type. If links is
	 * null or nothing matches, it returns Integer.MAX_VALUE, which is greater than any real index.
	 */
	final int findLinkIndex( final Component link )
	{
		if( null != links )
		{
			for( int i = 0; i < links.length; ++i )
			{
				if( links[ i ][ 0 ] == link.type )
				{
					return i;
				}
			}
		}
		
		return Integer.MAX_VALUE;
	}
	
	
	/**
	 * Only five types map to a code; every other type gives -1.
	 */
	final int mapTypeCode(){
        switch( type )
        {
        case 2:
            return 26;
        case 23:
            return 40;
        case 24:
            return 41;
        case 39:
            return 65;
        case 60:
            return 66;
        }
        
        return -1;
    }

    /**
     * -1 matches regardless of stateFlags. Otherwise any shared bit is enough: flag 6 with
     * stateFlags 4 returns true, while flag 0 always returns false.
     */
    final boolean hasFlag( final int flag )
    {
        if( -1 == flag )
            return true;
        
        if( 0 != ( stateFlags & flag ) )
        {
            return true;
        }
        return false;
    }
}
