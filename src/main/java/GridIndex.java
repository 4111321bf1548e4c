/**
 * Buckets each level layer's tiles into a uniform grid of cells so that a rectangle query touches
 * only the tiles in the cells it overlaps.
 */
public final class GridIndex {
   int cellWidth;
   int cellHeight;
   /**
    * Four ints per layer at layer*4 hold the layer's bounding box as min x, min y, max x, max y;
    * markCells offsets query coordinates by the min corner.
    */
   int[] bounds;
   /**
    * Two ints per layer at layer*2 hold the grid width and height in cells.
    */
   int[] cellDims;
   /**
    * Indexed as [layer][x + y*width]; each entry lists the tile indices whose bounds overlap that
    * cell.
    */
   short[][][] cells;
   /**
    * Static scratch arrays, shared by every instance and call.
    */
   protected static int[] tmpBounds = new int[5];
   protected static int[] tmpCounts = new int[4];

   public GridIndex() {
   }

   /**
    * Layers are indexed in order, and addCells overwrites the shared scratch arrays on each call.
    */
   public final void build(Level level, int layerCount, int cellWidth, int cellHeight) {
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
      this.bounds = new int[layerCount * 4];
      this.cellDims = new int[layerCount * 2];
      this.cells = new short[layerCount][][];

      for(int i = 0; i < layerCount; ++i) {
         // After each layer's index is built, its temporary count array is unreachable, and a
         // collection is requested.
         this.addCells(level, i);
         System.gc();
      }

   }

   public final void addCells(Level level, int layer) {
      // This layer's tiles run from layerOffsets[layer] up to, but not including,
      // layerOffsets[layer + 1].
      int startidx = level.layerOffsets[layer];
      int endidx = level.layerOffsets[layer + 1];
      tmpCounts[0] = 0;
      tmpCounts[1] = 0;
      tmpCounts[2] = 0;
      tmpCounts[3] = 0;

      int x;
      for(x = startidx; x < endidx; ++x) {
         level.drawTile(x, tmpBounds);
         GameScreen.expandBounds(tmpCounts, tmpBounds);
      }

      this.bounds[layer * 4 + 0] = tmpCounts[0];
      this.bounds[layer * 4 + 1] = tmpCounts[1];
      this.bounds[layer * 4 + 2] = tmpCounts[2];
      this.bounds[layer * 4 + 3] = tmpCounts[3];
      int xmin = tmpCounts[0];
      int ymin = tmpCounts[1];
      int width = tmpCounts[2] - xmin;
      int height = tmpCounts[3] - ymin;
      // Ceiling division, so a partial cell is kept: a span of 100 with cellWidth 32 gives
      // (100+31)/32 = 4 cells.
      width = (width + this.cellWidth - 1) / this.cellWidth;
      height = (height + this.cellHeight - 1) / this.cellHeight;
      this.cellDims[layer * 2 + 0] = width;
      this.cellDims[layer * 2 + 1] = height;
      short[] cst = new short[width * height];

      label71:
      for(int i = startidx; i < endidx; ++i) {
         level.drawTile(i, tmpBounds);
         tmpBounds[0] -= xmin;
         tmpBounds[1] -= ymin;
         tmpBounds[2] -= xmin;
         tmpBounds[3] -= ymin;
         // Tile max edges are exclusive, so (max-1)/cell gives the last cell: x 30..70 with width
         // 32 covers cells 0 to 2.
         int cx = tmpBounds[0] / this.cellWidth;

         while(true) {
            while(true) {
               if(cx > (tmpBounds[2] - 1) / this.cellWidth) {
                  continue label71;
               }

               for(int cy = tmpBounds[1] / this.cellHeight; cy <= (tmpBounds[3] - 1) / this.cellHeight; ++cy) {
                  ++cst[cx + cy * width];
               }

               ++cx;
            }
         }
      }

      // Each cell array gets exactly its counted size, so the next pass can fill every slot.
      this.cells[layer] = new short[width * height][];

      for(x = 0; x < width; ++x) {
         for(int y = 0; y < height; ++y) {
            this.cells[layer][x + y * width] = new short[cst[x + y * width]];
         }
      }

      label52:
      for(x = startidx; x < endidx; ++x) {
         level.drawTile(x, tmpBounds);
         tmpBounds[0] -= xmin;
         tmpBounds[1] -= ymin;
         tmpBounds[2] -= xmin;
         tmpBounds[3] -= ymin;
         int ind = tmpBounds[0] / this.cellWidth;

         while(true) {
            while(true) {
               if(ind > (tmpBounds[2] - 1) / this.cellWidth) {
                  continue label52;
               }

               for(int idy = tmpBounds[1] / this.cellHeight; idy <= (tmpBounds[3] - 1) / this.cellHeight; ++idy) {
                  // Fill each cell from its end, using the remaining count as the slot offset
                  short[] cell = this.cells[layer][ind + idy * width];
                  cell[cell.length - cst[ind + idy * width]] = (short)x;
                  // Once every tile is placed, the counts are back at zero.
                  --cst[ind + idy * width];
               }

               ++ind;
            }
         }
      }

   }

   /**
    * The query box is [x0,x1) by [y0,y1) in level coordinates, and enabled must be indexed by tile
    * number.
    */
   public final void markCells(int cat, int x0, int y0, int x1, int y1, boolean[] enabled) {
      int xmin = GameScreen.fixedDivFloor(x0 - this.bounds[cat * 4 + 0], this.cellWidth);
      int xmax = GameScreen.fixedDivFloor(x1 - 1 - this.bounds[cat * 4 + 0], this.cellWidth) + 1;
      int ymin = GameScreen.fixedDivFloor(y0 - this.bounds[cat * 4 + 1], this.cellHeight);
      int ymax = GameScreen.fixedDivFloor(y1 - 1 - this.bounds[cat * 4 + 1], this.cellHeight) + 1;
      int width = this.cellDims[cat * 2 + 0];
      int height = this.cellDims[cat * 2 + 1];
      if(xmin < 0) {
         xmin = 0;
      }

      // Clamps the cell range to the grid, so parts of the query outside the layer's bounds are
      // skipped.
      if(xmax >= width) {
         xmax = width;
      }

      if(ymin < 0) {
         ymin = 0;
      }

      if(ymax >= height) {
         ymax = height;
      }

      for(int x = xmin; x < xmax; ++x) {
         for(int y = ymin; y < ymax; ++y) {
            short[] cell = this.cells[cat][x + y * width];

            for(int i = 0; i < cell.length; ++i) {
               // A tile that spans several cells is set more than once, which gives the same
               // result.
               enabled[cell[i]] = true;
            }
         }
      }

   }
}
