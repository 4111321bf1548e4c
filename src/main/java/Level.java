import java.io.DataInputStream;
import java.util.Vector;

/**
 * Holds one level's tile layers, per-cell flag bits and a 2-bit collision grid built from tile
 * objects, plus the hit and ray tests over that grid.
 */
public final class Level
{
	protected short tileset;
	protected short tileWidth, tileHeight;
	protected short[] tileData;
	protected int[] layerOffsets;
	protected byte[] layerFlags;
	protected byte[] flagBits;
	protected int rowCount;
	GridIndex visibility;
	protected boolean[] visited;
	protected short columns, rows;
	protected byte[] layerStates;
	protected Vector tileObjects;
	protected byte[] cache;
	protected ChapterGame renderer;
	public static byte state;
	protected static int mode;

	/**
	 * Shared scratch rectangles: hitTest fills hitRect and tileBounds and intersectRects writes
	 * the overlap into viewport, which isExposed and isCovered then read, so the class is not
	 * reentrant.
	 */
	protected static int[] hitRect = new int[5],
			tileBounds = new int[5],
			viewport = new int[5],
			step = new int[3];
	protected int cellWidth, cellHeight;

	public Level()
	{
		// the tile object list itself is only created when a level with objects is loaded
		new Vector();
	}

	public final void loadLevel(int level)
	{
		// remember the game renderer
		this.renderer = ChapterGame.current;

		try
		{
			// open the level record
			DataInputStream dis = GameScreen.getDataStream("/Levels.bin", level);

			// read the tileset index
			this.tileset = dis.readShort();

			// allocate and fill the tile data
			this.layerOffsets = new int[4];
			this.layerFlags = new byte[3];
			for (int i = 0; i < 3; ++i)
			{
				// Each short is the tile count of one layer, so layerOffsets becomes a running sum
				// and rowCount ends as the total over all three layers. Counts 5, 2, 4 give
				// offsets 0, 5, 7, 11.
				this.layerOffsets[i + 1] = this.rowCount = this.layerOffsets[i] + dis.readShort();
				this.layerFlags[i * 1 + 0] = 0;
			}

			// Three shorts per tile in the order x, y, sprite; drawTile and paintLayer index them
			// as p+0, p+1, p+2.
			this.tileData = new short[this.rowCount * 3];
			// One bit per tile, rounded up to whole bytes: 11 tiles need (11+7)>>3 = 2 bytes.
			this.flagBits = new byte[ (this.rowCount + 7) >> 3];

			for (int i = 0; i < this.tileData.length; ++i)
			{
				this.tileData[i] = dis.readShort();
			}

			// level dimensions in cells and the cell size
			this.columns = dis.readShort();
			this.rows = dis.readShort();
			this.cellWidth = dis.readInt();
			this.cellHeight = dis.readInt();

			// allocate the tile objects data
			byte count = dis.readByte();
			// The byte is signed, so a count above 127 reads as negative and no objects are
			// loaded; tileObjects stays null and hitTest then never reports a hit.
			if (count > 0 && this.columns > 0 && this.rows > 0)
			{
				this.layerStates = new byte[count * 2];
				this.tileObjects = new Vector(count);
				for (int i = 0; i < count; ++i)
				{
					// determine object type and set the tile object data
					byte type;
					this.layerStates[i * 2 + 0] = type = dis.readByte();
					this.layerStates[i * 2 + 1] = 0;

					if (type == 1 && this.columns > 0 && this.rows > 0)
					{
						// create the data
						byte[] mapData = new byte[ (this.columns * this.rows) >> 2];
						dis.readFully(mapData);
						this.tileObjects.addElement(mapData);
					}

					if (type == 2)
					{
						short[] areaData = new short[4];
						areaData[0] = dis.readShort();
						areaData[1] = dis.readShort();
						// Width and height are stored, but the box keeps exclusive right and
						// bottom edges, which fillCache loops up to.
						areaData[2] = (short) (dis.readShort() + areaData[0]);
						areaData[3] = (short) (dis.readShort() + areaData[1]);
						this.tileObjects.addElement(areaData);
					}

					// Keeps vector indices in step with layerStates indices.
					if (type != 1 && type != 2)
						this.tileObjects.addElement(null);
				}
			}

			dis.close();
		}
		catch (Exception e)
		{
		}

		// Any read error leaves the level partly loaded; the steps below still run on whatever was
		// read.
		System.gc();

		// build the visibility index
		this.visibility = new GridIndex();
		// Builds the index that markCells uses, over the 3 layers with 80 by 80 buckets.
		this.visibility.build(this, 3, 80, 80);

		// One mark per tile across all layers, reset on every paintLayer call.
		visited = new boolean[this.rowCount];

		// load the tile size
		if (this.tileset != -1)
		{
			this.tileWidth = GameScreen.getTileWidth(this.tileset);
			this.tileHeight = GameScreen.getTileHeight(this.tileset);
		}

		// The renderer receives the cell size here; the field names on the renderer side do not
		// match what is passed.
		renderer.m_PlayerWorldX = this.cellWidth;
		renderer.m_PlayerWorldY = this.cellHeight;
	}

	protected final void drawTile(int tile, int[] dims)
	{
		int p = tile * 3;
		GameScreen.getTileRect(this.tileData[p + 2], this.tileData[p + 0], this.tileData[p + 1], dims,
								 0);
	}

	public final void paintLayer(Canvas2 painter, byte index)
	{
		// Painter layer 0 maps to tile layer 0, 3 to 1 and 4 to 2; any other index stays 3 and
		// draws nothing.
		int idx = 3;
		if (index == 0)
		{
			idx = 0;
		}
		else if (index == 3)
		{
			idx = 1;
		}
		else if (index == 4)
		{
			idx = 2;
		}

		if ( (idx == 3) || (getLayerFlag(idx) != 0))
			return;

		// get the clipping bounds
		int startX = painter.graphics.getClipX();
		int startY = painter.graphics.getClipY();
		int endX = startX + painter.graphics.getClipWidth();
		int endY = startY + painter.graphics.getClipHeight();

		// draw the background
		if (idx == 0 && this.tileset != -1)
		{
			// Snaps the clip origin down to the tile grid so a partly visible first tile is still
			// drawn.
			int fromX = GameScreen.fixedDivFloor(startX, this.tileWidth) * this.tileWidth;
			int fromY = GameScreen.fixedDivFloor(startY, this.tileHeight) * this.tileHeight;

			for (int x = fromX; x < endX; x += this.tileWidth)
			{
				for (int y = fromY; y < endY; y += this.tileHeight)
					ChapterGame.queueDraw(painter, this.tileset, x, y);
			}
		}

		// get the tile range of the layer
		int i = this.layerOffsets[idx], n = this.layerOffsets[idx + 1], id;

		// clear the visibility marks
		int j = 0;
		// Unrolled clear. The j++ in the header plus seven inside clear eight entries per pass;
		// the loop below clears the leftover tail.
		for (; j < this.rowCount - 8; j++)
		{
			this.visited[j++] = false;
			this.visited[j++] = false;
			this.visited[j++] = false;
			this.visited[j++] = false;

			this.visited[j++] = false;
			this.visited[j++] = false;
			this.visited[j++] = false;
			this.visited[j] = false;
		}

		for (; j < this.rowCount; j++)
		{
			this.visited[j] = false;
		}

		// mark the tiles visible in the clip area
		this.visibility.markCells(idx, startX, startY, endX, endY, this.visited);

		// Only tiles of this layer that the index marked and whose flag bit is 0 are drawn; a set
		// flag bit hides the tile.
		for (; i < n; ++i)
		{
			if (this.visited[i])
			{
				id = getFlagBit(i);
				if (id == 0)
				{
					int p = i * 3;
					ChapterGame.queueDraw(painter, this.tileData[p + 2], this.tileData[p + 0], this.tileData[p + 1]);
				}
			}
		}
	}

	public static final void setMode(int newMode)
	{
		mode = newMode;
	}

	/**
	 * Used in mode 0. state is the value of the cell last read by isSolid, and the diagonal calls
	 * overwrite it. Only a cell with value 3 gets the corner test; any other solid value always
	 * counts as a hit.
	 */
	protected final boolean isExposed(int cx, int cy)
	{
		if (state != 3)
			return true;

		if (isSolid(cx - 1, cy) && isSolid(cx, cy - 1))
		{
			// test against the diagonal from bottom-left to top-right
			if (viewport[1] < tileBounds[3] - viewport[0] + tileBounds[0])
				return true;
		}
		else if (isSolid(cx + 1, cy) && isSolid(cx, cy - 1))
		{
			// test against the diagonal from bottom-right to top-left
			if (viewport[1] - tileBounds[1] < viewport[2] - tileBounds[0])
				return true;
		}
		else if (isSolid(cx + 1, cy) && isSolid(cx, cy + 1))
		{
			// test against the diagonal from top-left to bottom-right
			if (viewport[3] > tileBounds[3] - viewport[2] + tileBounds[0])
				return true;
		}
		else if (isSolid(cx - 1, cy) && isSolid(cx, cy + 1))
		{
			// test against the diagonal from top-right to bottom-left
			if (viewport[3] - tileBounds[1] > viewport[0] - tileBounds[0])
				return true;
		}

		// the overlap lies on the open side of the cell
		return false;
	}

	/**
	 * Used in mode 1. For a state-3 corner cell whose box center lies inside the cell, only the
	 * diagonal test decides. Otherwise a large enough overlap, or a box midline crossing the
	 * overlap, counts as a hit.
	 */
	protected final boolean isCovered(int cx, int cy)
	{
		// get the center point of the test box
		int centerX = (hitRect[0] + hitRect[2]) / 2,
				centerY = (hitRect[1] + hitRect[3]) / 2;

		// see if we're in one of the four types of transitional cells
		if (state == 3)
		{
			if (isSolid(cx - 1, cy) && isSolid(cx, cy - 1))
			{
				// test against the diagonal from bottom-left to top-right
				if (centerX >= tileBounds[0] && // we must be inside the tile cell
							   centerY >= tileBounds[1])
				{
					if (hitRect[0] + centerY < tileBounds[0] + tileBounds[3])
						return true;
					else
						return false;
				}
			}
			else
			{
				if (isSolid(cx + 1, cy) && isSolid(cx, cy - 1))
				{
					// test against the diagonal from bottom-right to top-left
					if (centerX < tileBounds[2] && // we must be inside the tile cell
						   centerY >= tileBounds[1])
					{
						if (-centerX + hitRect[1] < -tileBounds[0] + tileBounds[1])
							return true;
						else
							return false;
					}
				}
				else
				{
					if (isSolid(cx + 1, cy) && isSolid(cx, cy + 1))
					{
						// test against the diagonal from top-left to bottom-right
						if (centerX < tileBounds[2] && // we must be inside the tile cell
							   centerY < tileBounds[3])
						{
							if (centerX + hitRect[3] > tileBounds[0] + tileBounds[3])
								return true;
							else
								return false;
						}
					}
					else
					{
						if (isSolid(cx - 1, cy) && isSolid(cx, cy + 1))
						{
							// test against the diagonal from top-right to bottom-left
							if (centerX >= tileBounds[0] &&
								   centerY < tileBounds[3])
							{
								if (-hitRect[0] + centerY > -tileBounds[0] + tileBounds[1])
									return true;
								else
									return false;
							}
						}
					}
				}
			}
		}

		// if the vertical space is enough for the sprite, assume collision
		if ( (viewport[3] - viewport[1]) >= (hitRect[2] - hitRect[0]) / 2 - (viewport[2] - viewport[0]))
			return true;

		// if the midlines of the sprite lie within the overlap, assume
		// collision
		if (centerX >= viewport[0] && centerX < viewport[2])
			return true;
		if (centerY >= viewport[1] && centerY < viewport[3])
			return true;

		// no collision
		return false;
	}

	/**
	 * Tests a square of half-size spread around (x, y) against solid cells. It returns on the
	 * first hit, so state then holds that cell's value. Any mode other than 0 or 1 never reports a
	 * hit.
	 */
	public final boolean hitTest(int x, int y, int spread)
	{
		// set empty state
		state = 0;

		// if no tile objects, no collision
		if (this.tileObjects == null)
			return false;

		// calculate test limits
		hitRect[0] = x - spread;
		hitRect[2] = x + spread;
		hitRect[1] = y - spread;
		hitRect[3] = y + spread;

		// get tile coords of testing rectangle
		int left = Math.max(GameScreen.fixedDivFloor(hitRect[0], this.cellWidth), 0),
				right = Math.min(GameScreen.fixedDivFloor(hitRect[2], this.cellWidth), this.columns - 1), top = Math.max(GameScreen.fixedDivFloor(hitRect[1], this.cellHeight), 0), bottom = Math.min(GameScreen.fixedDivFloor(hitRect[3], this.cellHeight), this.rows - 1);

		// check the covered cells
		for (int i = left; i <= right; ++i)
		{
			for (int j = top; j <= bottom; ++j)
			{
				// check only for solid tiles
				if (isSolid(i, j))
				{
					// calculate cell coords
					tileBounds[0] = i * this.cellWidth;
					tileBounds[2] = tileBounds[0] + this.cellWidth;
					tileBounds[1] = j * this.cellHeight;
					tileBounds[3] = tileBounds[1] + this.cellHeight;
					// check for box intersection
					if (GameScreen.intersectRects(hitRect, tileBounds, viewport))
					{
						// tile is found solid and in proximity - check if
						// collision
						// must be notified
						if (0 == Level.mode && isExposed(i, j))
							return true;
						if (1 == Level.mode && isCovered(i, j))
							return true;
					}
				}
			} // for j
		} // for i

		// no collision
		return false;
	}

	/**
	 * Also stores the cell value in the static state as a side effect; callers read it afterwards.
	 */
	public final boolean isSolid(int col, int row)
	{
		// coordinates outside the grid are treated as nonblocking
		if ( (col < 0 || col >= this.columns) || (row < 0 || row >= this.rows))
			return false;

		try
		{
			// The first read builds the cache. An index error from a short map array is treated as
			// an empty cell.
			state = cellAt(col, row);

			if (0 == state)
				return false;
		}
		catch (Exception e)
		{
			return false;
		}

		// we have solid tile
		return true;
	}

	/**
	 * Steps along the segment at intervals no longer than the smaller cell side, so no cell is
	 * skipped. Cells with value 2 are passed through; hitCell is not written.
	 */
	public final boolean traceRay(int[] startPos, int[] endPos, int[] hit, int[] hitCell)
	{
		int lineLength = GameScreen.approxHypot(startPos[0] - endPos[0], startPos[1]
										  - endPos[1]), stepSize = Math.min(this.cellWidth, this.cellHeight), steps = (lineLength + stepSize - 1)
										  / stepSize;

		// Starts at 1, so the start cell is never tested. A zero length gives zero steps and no
		// hit.
		for (int i = 1; i <= steps; ++i)
		{
			GameScreen.lerpVec3(step, startPos, endPos, 0, steps, i);

			if (isSolid(GameScreen.fixedDivFloor(step[0], this.cellWidth), GameScreen.fixedDivFloor(step[1], this.cellHeight)))
				if (2 != state)
				{
					if (null != hit)
						GameScreen.copyVec3(hit, step);

					// line intersects the level!
					return true;
				}
		}

		// no collision!
		return false;
	}

	/**
	 * Any change to object visibility drops the cache, so the next cell query rebuilds it.
	 */
	public final void setLayerState(int index, byte visible)
	{
		this.layerStates[index * 2 + 1] = visible;
		clearCache();
	}

	public final byte getLayerState(int index)
	{
		return this.layerStates[index * 2 + 1];
	}

	public final void setLayerFlag(int layer, byte newFlag)
	{
		this.layerFlags[layer * 1 + 0] = newFlag;
	}

	public final byte getLayerFlag(int layer)
	{
		return this.layerFlags[layer * 1 + 0];
	}

	/**
	 * Values other than 0 or 1 leave the bit unchanged.
	 */
	public final void setFlagBit(int cell, byte value)
	{
		// check if true
		if (value == 1)
			this.flagBits[cell >> 3] |= 1 << (cell & 7);
		if (value == 0)
			this.flagBits[cell >> 3] &= ~ (1 << (cell & 7));
	}

	public final byte getFlagBit(int cell)
	{
		if ( ( (this.flagBits[cell >> 3] >> (cell & 7)) & 1) == 1)
			return 1;

		return 0;
	}

	public final void clearCache()
	{
		this.cache = null;
	}

	private final boolean hasCache()
	{
		if (this.cache != null)
			return true;

		return false;
	}

	/**
	 * Only objects whose state byte is 0 count. The first type-1 map is copied in as the base,
	 * then every type-2 box is stamped over it with value 1. If no map is active, the reused cache
	 * keeps its old contents.
	 */
	private final void buildCache()
	{
		// safety measure
		if (null == this.tileObjects)
			return;

		// calculate size of all map objects
		int objectsSize = (this.columns * this.rows) >> 2;

		// allocate the level cache if needed
		if (null == cache)
			this.cache = new byte[objectsSize];

		// pick map items
		for (int i = 0; i < this.tileObjects.size(); ++i)
		{
			// if the object's status is zero
			if (getLayerState(i) == 0)
			{
				// copy the first such map object into the cache
				if (this.layerStates[i * 2 + 0] == 1)
				{
					byte[] mapData = (byte[]) this.tileObjects.elementAt ( (i));
					System.arraycopy(mapData, 0, this.cache, 0, objectsSize);
					break;
				}
			}
		}

		// add box objects to cache
		for (int i = 0; i < this.tileObjects.size(); ++i)
		{
			// if the object's status is zero
			if (getLayerState(i) == 0)
			{
				// overlay box objects to cache
				if (this.layerStates[i * 2 + 0] == 2)
				{
					short[] boxObj = (short[]) this.tileObjects.elementAt ( (i));
					fillCache(boxObj[0], boxObj[1], boxObj[2], boxObj[3], (byte) 1);
				}
			}
		}
	}

	public final void fillCache(int left, int top, int right, int bottom, byte fillStatus)
	{
		for (int i = left; i < right; ++i)
		{
			for (int j = top; j < bottom; ++j)
			{
				final int ofs = i + j * this.columns;
				// Cells are packed high bits first: cell 0 of a byte uses bits 7-6 and cell 3 uses
				// bits 1-0. For ofs 5, bshl is 6-2 = 4.
				final int bshl = 6 - ( (ofs & 0x03) << 1);
				// Clears the 2-bit slot before OR-ing in the new value, so overwriting 3 with 1
				// gives 1, not 3.
				this.cache[ofs >> 2] &= ~ ( (byte) 3 << bshl);
				this.cache[ofs >> 2] |= fillStatus << bshl;
			}
		}
	}

	private final byte cellAt(int x, int y)
	{
		// if not cached, create cache
		if (!hasCache())
			buildCache();

		// the cache is 2-bit (4 cells per byte)
		int cel = x + y * this.columns;

		// manually shift the data unit
		int value = this.cache[cel >> 2] << ( (cel & 0x03) << 1) & 0xFF;

		// return the two highest bits
		return (byte) (value >> 6);
	}
}
