import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BmpReader {
   protected static final int transparentColor;
   int rows;
   int rowStride;
   int paletteSize;
   int[] palette;
   byte[] pixels;
   int transparentIndex;

   static {
      transparentColor = packRgb(255, 0, 255);
   }

   BmpReader() {
   }

   private static int packRgb(int r, int g, int b) {
      return (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
   }

   static final BmpReader open(InputStream stream) throws IOException {
      BmpReader reader;
      (reader = new BmpReader()).load(new DataInputStream(stream));
      return reader;
   }

   final void copyRows(int[] dst, int dstStride, int sx, int sy, int width, int height, int dx, int dy, int[] overrides) {
      if(null == overrides) {
         overrides = this.palette;
      }

      int xStep = width > 0?1:-1;
      int yStep = height > 0?1:-1;
      int srcRow = rowStride * yStep;
      int srcIdx = sy * rowStride + sx;
      int dstIdx = dy * dstStride + dx;

      for(int rowEnd = sy + height; sy != rowEnd; sy += yStep) {
          int i = srcIdx;
          int j = dstIdx;

          int src = srcIdx + width;

          for(int chunks = width >> 3; chunks > 0; chunks--, i += xStep * 8) {
            byte valo;
            // Unrolled: eight pixels per chunk
            if((valo = pixels[i]) != transparentIndex) {
               dst[j] = overrides[valo];
            }

            j++;
            byte valt;
            if((valt = pixels[i + xStep]) != transparentIndex) {
               dst[j] = overrides[valt];
            }

            j++;
            byte valth;
            if((valth = pixels[i + xStep * 2]) != transparentIndex) {
               dst[j] = overrides[valth];
            }

            j++;
            byte valf;
            if((valf = pixels[i + xStep * 3]) != transparentIndex) {
               dst[j] = overrides[valf];
            }

            j++;
            byte valfv;
            if((valfv = pixels[i + xStep * 4]) != transparentIndex) {
               dst[j] = overrides[valfv];
            }

            j++;
            byte valsx;
            if((valsx = pixels[i + xStep * 5]) != transparentIndex) {
               dst[j] = overrides[valsx];
            }

            j++;
            byte valsv;
            if((valsv = pixels[i + xStep * 6]) != transparentIndex) {
               dst[j] = overrides[valsv];
            }

            j++;
            if((valsv = pixels[i + xStep * 7]) != this.transparentIndex) {
               dst[j] = overrides[valsv];
            }

            j++;
         }

         while(i != src) {
            byte val;
            if((val = pixels[i]) != transparentIndex) {
               dst[j] = overrides[val];
            }

            i += xStep;
            ++j;
         }

         srcIdx += srcRow;
         dstIdx += dstStride;
      }

   }

   protected static final int readUShort(DataInputStream is) throws IOException {
      return is.readUnsignedByte() | is.readUnsignedByte() << 8;
   }

   protected static final int readInt(DataInputStream is) throws IOException {
       return is.readUnsignedByte() | is.readUnsignedByte() << 8 | is.readUnsignedByte() << 16 | is.readUnsignedByte() << 24;
   }

   public final void load(DataInputStream is) throws IOException {
      readUShort(is);
      readInt(is);
      readUShort(is);
      readUShort(is);
      readInt(is);
      // Bitmap info header
      int biSize = readInt(is);
      int w = readInt(is);
      int h = readInt(is);
      readUShort(is);
      // Bits per pixel (used for palette size in case of paletted images)
      int bpp = readUShort(is);
      readInt(is);
      int imageSize = readInt(is);
      readInt(is);
      readInt(is);
      int ps = readInt(is);
      readInt(is);
      if(bpp < 1 || bpp > 8 || ps < 0 || ps > 1 << bpp || w <= 0 || h < 0) {
         throw new IOException("Unsupported bitmap header");
      }
      is.skip(14L + (biSize) - 54L);
      // Read palette
      this.paletteSize = ps != 0?ps:1 << bpp;
      this.palette = new int[this.paletteSize];

      for(int i = 0; i < this.paletteSize; ++i) {
         int b = is.readUnsignedByte();
         int g = is.readUnsignedByte();
         int r = is.readUnsignedByte();
         is.readUnsignedByte();
         this.palette[i] = packRgb(r, g, b);
         if(this.palette[i] == transparentColor) {
            this.transparentIndex = i;
         }
      }

      // Calculate row stride, padded to a multiple of four bytes
      long stride = (((long)w * bpp + 7L) / 8L + 3L) & -4L;
      if(stride * h + 8L > Integer.MAX_VALUE) {
         throw new IOException("Unsupported bitmap size");
      }
      this.rowStride = (int)stride;

      // Calculate size of byte array required to store bitmap, plus 8 spare bytes
      int datamapsize = this.rowStride * h + 8;
      this.pixels = new byte[datamapsize];

      for(int i = this.rowStride * h - this.rowStride; i >= 0; i -= this.rowStride) {
         is.readFully(this.pixels, i, this.rowStride);
      }

      if(imageSize != 0) {
         is.skip(2L);
      }

      this.rows = h;
   }
}
