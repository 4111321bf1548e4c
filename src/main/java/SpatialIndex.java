/**
 * Builds, for each of three tile layers, a uniform grid of cell-size buckets listing the tiles
 * whose bounds overlap each bucket, then answers rectangle queries against it. Build makes three
 * passes per layer over the map's tile range: it measures the layer's extent, counts tiles per
 * cell, allocates exact-size arrays, and fills them. Tile maxima are treated as exclusive, both
 * when bucketing and when querying. MarkCells converts a rectangle to clamped cell ranges and
 * flags every tile listed in those cells. The static bounds and totals arrays are shared scratch
 * across all instances.
 */
public final class SpatialIndex
{
	private int cellWidth;
	private int cellHeight;
	private int[] origins; // xsMin, ysMin, xsMax, ysMax per layer
	private int[] cellCounts; // nx, ny per layer
	private short[][][] cells;
	private static int[] bounds = new int[5];
	private static int[] totals = new int[4];

    /// A collision will be computed only when tiles from the same layer intersect at least in one cell of the index
	public final void build(TileMap map, int cellWidth, int cellHeight, int cellDepth)
	{
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		// Four ints per layer at layer << 2; cellCounts holds two per layer at layer << 1.
		this.origins = new int[3 << 2];
		this.cellCounts = new int[3 << 1];
		this.cells = new short[3][][];
		for (int layer = 0; layer < 3; layer++) {
			int i0 = map.layerStarts[layer];
			int i1 = map.layerStarts[layer + 1];
			// Totals start at zero for each layer before expandBounds folds in every tile's
			// bounds.
			totals[0] = 0;
			totals[1] = 0;
			totals[2] = 0;
			totals[3] = 0;
			for (int i = i0; i < i1; i++) {
				map.getTileBounds(i, bounds);
				GameScreen.expandBounds(totals, bounds);
			}
			this.origins[layer << 2] = totals[0];
			this.origins[(layer << 2) + 1] = totals[1];
			this.origins[(layer << 2) + 2] = totals[2];
			this.origins[(layer << 2) + 3] = totals[3];
			
			int xsMin = totals[0];
			int ysMin = totals[1];
			int xsMax = totals[2]; // for inclusive flag
			int ysMax = totals[3]; // for inclusive flag
			int xs = xsMax - xsMin;
			int ys = ysMax - ysMin;
			
			// Ceiling division: a span of 100 with cells of 32 needs 4 cells.
			int nx = (xs + this.cellWidth - 1) / this.cellWidth;
			int ny = (ys + this.cellHeight - 1) / this.cellHeight;
			this.cellCounts[layer << 1] = nx;
			this.cellCounts[(layer << 1) + 1] = ny;
			short[] counts = new short[nx * ny];
			for (int i = i0; i < i1; i++) {
				map.getTileBounds(i, bounds);
				bounds[0] -= xsMin;
				bounds[1] -= ysMin;
				bounds[2] -= xsMin; // for inclusive flag				
				bounds[3] -= ysMin; // for inclusive flag				
				// The maximum is exclusive, so a tile spanning 0 to 32 with cell width 32 sits
				// only in cell 0.
				for (int cx = bounds[0] / this.cellWidth; cx <= (bounds[2] - 1) / this.cellWidth; cx++) {
					for (int cy = bounds[1] / this.cellHeight; cy <= (bounds[3] - 1) / this.cellHeight; cy++) {
						counts[cx + cy * nx]++;
					}
				}
			}
			// Allocated from the counts so each bucket is exactly as long as its tile list.
			this.cells[layer] = new short[nx * ny][];
			for (int cx = 0; cx < nx; cx++) {
				for (int cy = 0; cy < ny; cy++) {
					this.cells[layer][cx + cy * nx] = new short[counts[cx + cy * nx]];
				}
			}
			for (int i = i0; i < i1; i++) {
				map.getTileBounds(i, bounds);
				bounds[0] -= xsMin;
				bounds[1] -= ysMin;				
				bounds[2] -= xsMin; // for inclusive flag				
				bounds[3] -= ysMin; // for inclusive flag				
				for (int cx = bounds[0] / this.cellWidth; cx <= (bounds[2] - 1) / this.cellWidth; cx++) {
					for (int cy = bounds[1] / this.cellHeight; cy <= (bounds[3] - 1) / this.cellHeight; cy++) {
						// Slot is length minus the remaining count, so buckets fill from the front
						// in ascending tile order and counts ends at zero.
						this.cells[layer][cx + cy * nx][this.cells[layer][cx + cy * nx].length - counts[cx + cy * nx]] = (short)i;
						counts[cx + cy * nx]--;
					}
				}
			}
			System.gc();
		}		
	}

	public final void markCells(int layer, int xsMin, int ysMin, int xsMax, int ysMax, boolean[] tilesUsed)
	{
		// Flooring keeps positions left of the origin negative so the clamps below catch them; the
		// exclusive maximum gets +1 to make the end bound exclusive.
		int cx0 = GameScreen.fixedDivFloor(xsMin - origins[layer << 2], cellWidth);
		int cx1 = GameScreen.fixedDivFloor(xsMax - 1 - origins[layer << 2], cellWidth) + 1;
		int cy0 = GameScreen.fixedDivFloor(ysMin - origins[(layer << 2) + 1], cellHeight);
		int cy1 = GameScreen.fixedDivFloor(ysMax - 1 - origins[(layer << 2) + 1], cellHeight) + 1;
		int nx = cellCounts[layer << 1];
		int ny = cellCounts[(layer << 1) + 1];
		if (cx0 < 0) {
			cx0 = 0;
		}
		// Clamps the ranges to the grid, so a rectangle outside it marks nothing.
		if (cx1 >= nx) {
			cx1 = nx;
		}
		if (cy0 < 0) {
			cy0 = 0;
		}
		if (cy1 >= ny) {
			cy1 = ny;
		}
		for (int cx = cx0; cx < cx1; cx++) {
			for (int cy = cy0; cy < cy1; cy++) {
				short[] indices = cells[layer][cx + cy * nx];
				for (int i = 0; i < indices.length; i++) {
					// Indexed by global tile number and never cleared here, so the caller must
					// size it for the whole map and reset it between queries.
					tilesUsed[indices[i]] = true;
				}
			}
		}			
	}
}
