/*
 * Loads a level's tile grid and collision layers from a resource, draws the visible tiles, and
 * answers collision queries against the layers. loadLevel must run first: it sets the tile
 * geometry, builds an image cache keyed by tile byte, and reads the collision layers (2 bits per
 * cell) and cell sizes that the other methods depend on. Every collision query goes through
 * isSolidAt, which also stores the cell's 2-bit value in the static mode that later steps read.
 * sweepCircle fills the static scratch rectangles, then hands each overlapping solid cell to
 * resolveSlide or resolveOverlap, chosen by the static collisionType.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
   /**
    * Static scratch rectangles are shared by every TileMap, so only one collision query can use
    * them at a time. sweepCircle writes hitRect and cellRect, rectsOverlap fills bounds, and the
    * resolve methods read all three as minX, minY, maxX, maxY.
    */
   protected static int []hitRect = new int[5];
   protected static int []cellRect = new int[5];
   protected static int []bounds = new int[5];
   protected static int []samplePoint = new int[3];

   protected short mapX;
   protected short mapY;
   protected short tileWidth;
   protected short tileHeight;
   protected short mapCols;
   protected short mapRows;
   protected byte []tiles;
   protected javax.microedition.lcdui.Image []tileImages;

   protected short layerCols;
   protected short layerRows;

   protected int cellW;
   protected int cellH;

   protected byte layerMeta[];
   protected java.util.Vector layers;

   /** game view */
   protected GameMidlet view;

   /**
    * Set by each isSolidAt call to the 2-bit value of the last cell it examined, with 0 for air.
    * Any later isSolidAt call overwrites it, so callers must read it before probing neighbouring
    * cells.
    */
   public static byte mode;

   /** Collision response type. */
   protected static int collisionType;


   /***********************************************************
    * Load tile map.
    * @param levelIndex Index of level
    */
   public final void loadLevel(int levelIndex)
   {
      view = GameMidlet.instance;

      try
      {
         DataInputStream tmap = GameBaseCanvas.openResource("/Levels.bin", levelIndex);
         // The first short is read and discarded.
         tmap.readShort();
         mapX = tmap.readShort();
         mapY = tmap.readShort();
         tileWidth = tmap.readShort();
         tileHeight = tmap.readShort();
         mapCols = tmap.readShort();
         mapRows = tmap.readShort();

         // Center map
         mapX -= tileWidth >> 1;
         // Shifts the origin by half a tile, so a tileWidth of 16 with mapX 100 gives 92.
         mapY -= tileHeight >> 1;

         // Skip length-prefixed block
         tmap.skip(tmap.readUnsignedByte());

         // Load tiles
         tiles = new byte[mapCols * mapRows];
         tmap.readFully(tiles);

         tileImages = new javax.microedition.lcdui.Image[256];
         for (int ti = 0; ti < tiles.length; ti++)
         {
            byte res;
            // A byte of -1 (0xFF) marks an empty tile and gets no image, so slot 255 stays null.
            if (-1 != (res = tiles[ti]))
            {
               int texRes = res & 0xFF;
               // Only one image is rendered for each distinct tile byte; the 256 slots cover every
               // value of res & 0xFF.
               if (null == tileImages[texRes])
               {
                  tileImages[texRes] =
                     javax.microedition.lcdui.Image.createImage((int) tileWidth, (int) tileHeight);

                  GameBaseCanvas.renderTile(tileImages[texRes].getGraphics(), texRes, tileWidth >> 1, tileHeight >> 1);
               }
            }
         }


         // Load layers
         layerCols = tmap.readShort();
         layerRows = tmap.readShort();
         cellW = tmap.readInt();
         cellH = tmap.readInt();

         byte layersCount;
         byte usage;
         // Each layer has two meta bytes: the usage byte read from the stream, and a flag that
         // starts at 0 and is changed by setLayerFlag.
         byte metaCount = 2;

         if ((layersCount = tmap.readByte()) > 0 && layerCols > 0 && layerRows > 0)
         {
            layerMeta = new byte[layersCount * metaCount];

            // Load layers
            layers = new java.util.Vector(layersCount);
            for (int li = 0; li < layersCount; li++)
            {
               layerMeta[li * metaCount + 0] = usage = tmap.readByte();
               layerMeta[li * metaCount + 1] = 0;

               // Load layer data according to usage
               if (usage == 1)
               {
                  if (layerCols > 0 && layerRows > 0)
                  {
                     // Four cells are packed into each byte, so a 20 by 15 layer reads 300 >> 2 =
                     // 75 bytes.
                     byte []layer = new byte[((layerCols * layerRows) >> 2)];
                     tmap.readFully(layer);
                     layers.addElement(layer);
                  }
               }
               else
               {
                  // Keeps vector indices in step with layerMeta indices.
                  layers.addElement(null);
               }
            }
         }

         tmap.close();
      }
      catch (Exception e)
      {
         Console.logError(e);
      }

      // This runs even after a load exception, so the view receives whatever cell sizes were read,
      // possibly zero or those of the previous level.
      view.cellWidth = cellW;
      view.cellHeight = cellH;
   }


   public final void releaseImages()
   {
      tileImages = null;
   }


   public final void draw(Graphics g, byte layer)
   {
      // Only layer 0 draws anything.
      if (0 != layer) return;

      int tx = Math.max(0, (g.getClipX() - mapX) / tileWidth );
      int ty = Math.max(0, (g.getClipY() - mapY) / tileHeight);
      // The visible range is rounded up and padded by one tile to cover partial tiles at the clip
      // edges. With a tile width of 16, mapX of -8, clipX of 0 and a clip width of 176: tx = 8/16
      // = 0, and tw = min(mapCols, 0 + 191/16 + 1) = 12.
      int tw = Math.min(mapCols, tx + (g.getClipWidth() + tileWidth - 1) / tileWidth + 1);
      int th = Math.min(mapRows, ty + (g.getClipHeight() + tileHeight - 1) / tileHeight + 1);

      for (int y = ty, t, x, xTar; y < th; y++)
      {
         t = y * mapCols + (x = tx);
         xTar = mapX + tx * tileWidth;
         int tDestY = mapY + tileHeight * y;
         while (x < tw)
         {
            try
            {
               // Empty tiles, and every tile after releaseImages, have no image, so drawImage
               // throws here and the empty catch skips that tile.
               g.drawImage(tileImages[tiles[t] & 0xFF], xTar, tDestY, Graphics.TOP|Graphics.LEFT);
            }
            catch (Exception e)
            {}
            x++;
            t++;
            xTar += tileWidth;
         }
      }
   }
   
   
   /***********************************************************
    * Set collision response type
    */
   public static final void setCollisionType(int res)
   {
      collisionType = res;
   }


   /***********************************************************
    * Resolve sliding collision
    */
   protected final boolean resolveSlide(int ty, int tx)
   {
      // Here mode still holds the value of this cell from sweepCircle's isSolidAt call. Only
      // diagonal cells (mode 3) get the corner test; any other solid cell is a hit.
      if (mode != 3)
      {
         return true;
      }

      // The neighbour probes overwrite mode. The first argument is offset as the column and the
      // second as the row, so this pair tests the cells to the left and above.
      if (isSolidAt(ty - 1, tx) && isSolidAt(ty, tx - 1))
      {
         // TL

         if (bounds[1] < cellRect[3] - bounds[0] + cellRect[0])
         {
            // Checks whether the overlap's min corner lies before the diagonal x + y = cellMinX +
            // cellMaxY. For a cell at 0..16 with bounds[0] = 4 and bounds[1] = 6, 6 < 12, so it is
            // a hit.
            return true;
         }
      }
      else
      if (isSolidAt(ty + 1, tx) && isSolidAt(ty, tx - 1))
      {
         // TR

         if (bounds[1] - cellRect[1] < bounds[2] - cellRect[0])
         {
            return true;
         }
      }
      else
      if (isSolidAt(ty + 1, tx) && isSolidAt(ty, tx + 1))
      {
         // BR

         if (bounds[3] > cellRect[3] - bounds[2] + cellRect[0])
         {
            return true;
         }
      }
      else
      if (isSolidAt(ty - 1, tx) && isSolidAt(ty, tx + 1))
      {
         // BL

         if (bounds[3] - cellRect[1] > bounds[0] - cellRect[0])
         {
            return true;
         }
      }

      // This is also reached by a diagonal cell whose neighbour pattern matches no corner.
      return false;
   }


   /***********************************************************
    * Resolve collision by largest overlap.
    */
   protected final boolean resolveOverlap(int ty, int tx)
   {
      int cx = (hitRect[0] + hitRect[2]) / 2;
      int cy = (hitRect[1] + hitRect[3]) / 2;

      // Diagonal cell handling
      if (mode == 3)
      {
         // The mode 3 test runs before these probes change mode. Each branch returns only when the
         // hit box centre lies in that branch's quadrant of the cell; otherwise control falls
         // through to the generic tests below.
         if (isSolidAt(ty - 1, tx) && isSolidAt(ty, tx - 1))
         {
            if (cx >= cellRect[0] && cy >= cellRect[1])
            {
               // BR

               if (hitRect[0] + cy < cellRect[0] + cellRect[3])
               {
                  // Invisible half box
                  return true;
               }
               else
               {
                  return false;
               }
            }
         }
         else
         if (isSolidAt(ty + 1, tx) && isSolidAt(ty, tx - 1))
         {
            if (cx < cellRect[2] && cy >= cellRect[1])
            {
               // BL

               if (-cx + hitRect[1] < -cellRect[0] + cellRect[1])
               {
                  // Invisible half box
                  return true;
               }
               else
               {
                  return false;
               }
            }
         }
         else
         if (isSolidAt(ty + 1, tx) && isSolidAt(ty, tx + 1))
         {
            if (cx < cellRect[2] && cy < cellRect[3])
            {
               // TL

               if (cx + hitRect[3] > cellRect[0] + cellRect[3])
               {
                  // Invisible half box
                  return true;
               }
               else
               {
                  return false;
               }
            }
         }
         else
         if (isSolidAt(ty - 1, tx) && isSolidAt(ty, tx + 1))
         {
            if (cx >= cellRect[0] && cy < cellRect[3])
            {
               // TR

               if (-hitRect[0] + cy > -cellRect[0] + cellRect[1])
               {
                  // Invisible half box
                  return true;
               }
               else
               {
                  return false;
               }
            }
         }
      }

      // Check if collides at least half vertically
      if (bounds[3] - bounds[1] >= ((hitRect[2] - hitRect[0]) / 2 - (bounds[2] - bounds[0])))
      {
         return true;
      }

      // Check if center in x range
      if (cx >= bounds[0] && cx < bounds[2])
      {
         return true;
      }

      // Check if center in y range
      if (cy >= bounds[1] && cy < bounds[3])
      {
         return true;
      }

      return false;
   }


   /***********************************************************
    * Test circle against solid map cells.
    * @param x Circle x center.
    * @param y Circle y center.
    * @param r Circle radius.
    */
   public final boolean sweepCircle(int x, int y, int r)
   {
      // Clears the mode left over from any earlier query, so a query that tests no solid cell
      // leaves it at 0.
      mode = 0;

      if (layers == null) return false;

      // Calculate circle bounds and index range in tiles to be tested
      hitRect[0] = (x) - r; // minx c
      hitRect[2] = (x) + r; // maxx c
      hitRect[1] = (y) - r; // miny c
      hitRect[3] = (y) + r; // maxy c

      // Find bounds of map cells to be checked
      int startX = Math.max(GameBaseCanvas.toCellIndex(hitRect[0], cellW), 0);
      // The cell range is clamped to the layer, so a circle partly off the map only tests the
      // cells inside it.
      int endX = Math.min(GameBaseCanvas.toCellIndex(hitRect[2], cellW), layerCols - 1);
      int startY = Math.max(GameBaseCanvas.toCellIndex(hitRect[1], cellH), 0);
      int endY = Math.min(GameBaseCanvas.toCellIndex(hitRect[3], cellH), layerRows - 1);

      // Loop map columns
      for (int tEndX = startX, tEndY; tEndX <= endX; tEndX++)
      {
         // Loop map rows
         for (tEndY = startY; tEndY <= endY; tEndY++)
         {
            // Test current tile if solid
            if (isSolidAt(tEndX, tEndY))
            {
               // Tile bounds in pixels
               // cellRect[0] = minx
               // cellRect[1] = miny
               // cellRect[2] = maxx
               // cellRect[3] = maxy
               cellRect[0] =      (tEndX * cellW);
               cellRect[2] =   (tEndX * cellW + cellW);
               cellRect[1] =      (tEndY * cellH);
               cellRect[3] =   (tEndY * cellH + cellH);

               // Check rect
               if (GameBaseCanvas.rectsOverlap(hitRect, cellRect, bounds))
               {
                  // collisionType 0 uses resolveSlide and 1 uses resolveOverlap; any other value
                  // never reports a hit. The first accepted cell ends the scan, so columns are
                  // tried before rows, from low index to high.
                  if (0 == collisionType && resolveSlide(tEndX, tEndY))
                  {
                     return true;
                  }

                  if (1 == collisionType && resolveOverlap(tEndX, tEndY))
                  {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }


   /***********************************************************
    * Check if is solid
    */
   public final boolean isSolidAt(int tx, int ty)
   {
      // Columns outside the layer count as air instead of wrapping into a neighbouring row.
      if (tx < 0 || tx >= layerCols) return false;

      try
      {
         // Layers are scanned in order and the first non-air cell wins. If there are no layers the
         // size call throws and the catch returns false.
         for (int i = 0, offset; i < layers.size(); i++)
         {
            if (getLayerFlag(i) == 0 && layerMeta[i * 2 + 0] == 1)
            {
               byte []layer = (byte []) layers.elementAt(i);
               offset = tx + ty * layerCols;

               // 2 bits per cell, 0 - air
               mode = (byte) (((layer[offset >> 2] << ((offset & 3) << 1)) & 0xFF) >> 6);
               if (0 != mode)
               {
                  return true;
               }
            }
         }
      }
      catch (Exception e)
      {
         return false;
      }

      return false;
   }


   /***********************************************************
    * Sweep segment through map cells.
    * @param start Starting point.
    * @param target Target point.
    * @param collision Returns collision point as a vector.
    * @return Returns true if trajectory hits a tile.
    */
   public final boolean sweepSegment(int []start, int []target, int []collision, int []translation)
   {
      int length;
      // The number of samples is the segment length divided by the smaller cell side, rounded up,
      // so no cell is stepped over. A length of 50 with 16 by 12 cells gives (50 + 11) / 12 = 5
      // steps. A zero length gives no steps and a result of false; a zero cell size throws an
      // uncaught ArithmeticException.
      int steps = ((length = GameBaseCanvas.distance(start[0] - target[0], start[1] - target[1])) + Math.min(cellW, cellH) - 1) / Math.min(cellW, cellH);

      // Step 0, the start point itself, is never tested.
      for (int step = 1; step <= steps; step++)
      {
         GameBaseCanvas.interpolatePoint(samplePoint, start, target, 0, steps, step);

         // Negative coordinates are clamped to index 0. Cells of value 2 count as solid for
         // circles but do not stop segments.
         if (isSolidAt(Math.max(GameBaseCanvas.toCellIndex(samplePoint[0], cellW), 0),
                       Math.max(GameBaseCanvas.toCellIndex(samplePoint[1], cellH), 0)) &&
                       2 != mode)
         {
            if (null != collision)
            {
               GameBaseCanvas.copyPoint(collision, samplePoint);
            }

            return true;
         }
      }

      return false;
   }


   public final void setLayerFlag(int layerIndex, byte flag)
   {
      // This requires loaded layers and a layerIndex below the layer count; otherwise the array
      // access throws.
      layerMeta[layerIndex * 2 + 1] = flag;
   }


   public final byte getLayerFlag(int layerIndex)
   {
      return 0;
   }
}
