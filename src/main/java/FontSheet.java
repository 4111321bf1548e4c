/*
 * Loads four bitmap fonts, each one a table of glyph offsets and widths read in turn from a single
 * metrics stream plus a PNG sheet named by its index, and draws or measures text by indexing those
 * tables with the low byte of each char. Drawing takes the current Graphics colour and asks
 * getColorImage for a sheet in that colour. That method reuses one of nine cached images when a
 * cached colour is near enough, and otherwise rereads the PNG, has recolorPng replace the white
 * palette entry and rewrite the PLTE CRC, and caches the new image. loadFonts must run before
 * getFont, getDefaultFont or any font is used, since all fonts live in the static m_instances.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// **************************************************************************************
//
//                                       class FontSheet
//
// **************************************************************************************
public final class FontSheet {
        /**
         * Filled only by loadFonts, with four entries; getFont and getDefaultFont index it
         * directly.
         */
        private static FontSheet[] m_instances;
        
        /**
         * Advance width per glyph, indexed by the low 8 bits of a char.
         */
        private short[] m_charWidths;
        
        /**
         * X position of each glyph inside the sheet image, the source x used by drawChars.
         */
        private short[] m_charOffsets;
        
        /**
         * Set from the height of the white sheet image, not from the metrics stream.
         */
        private int m_lineHeight;
        
        private int m_fontIndex;
        
        /**
         * Nine parallel cache slots with m_cachedColors, filled from index 0 upward with no gaps;
         * slot 0 holds the white sheet loaded at start-up, and getColorImage stops scanning at the
         * first empty slot.
         */
        private Image[] m_cachedImages = new Image[9];
        
        private int[] m_cachedColors = new int[9];
        
        // CRC-32 lookup table used when patching a recoloured palette chunk
        private static int[] m_crcTable = new int[256];
        
        /**
         * Throws if loadFonts has not run, or for an id outside 0 to 3.
         */
        static FontSheet getFont(int fontId) {
                return m_instances[fontId];
        }
        
        /**
         * The four metrics tables follow one another in the stream, so fonts must be read in index
         * order. Slot 0 of each cache is the sheet as loaded, recorded as white because recolorPng
         * always replaces white.
         */
        static void loadFonts(InputStream in, int name) {
                try {
                        DataInputStream ds = new DataInputStream(in);
                        m_instances = new FontSheet[4];
                        for (int ss = 0; ss < 4; ++ss) {
                                FontSheet font = m_instances[ss] = new FontSheet(ds);
                                font.m_fontIndex = ss;
                                InputStream imageStream = font.getClass().getResourceAsStream(
                                                font.getResourcePath());
                                try {
                                        font.m_cachedImages[0] = Image.createImage(imageStream);
                                } finally {
                                        if (imageStream != null) {
                                                imageStream.close();
                                        }
                                }
                                
                                font.m_cachedColors[0] = 0xFFFFFF;
                                font.m_lineHeight = font.m_cachedImages[0].getHeight();
                        }
                        in.close();
                } catch (Throwable t) {
                        try {
                                in.close();
                        } catch (Throwable ignored) {
                        }
                        throw sneakyThrow(t);
                }
        }
        
        static FontSheet getDefaultFont() {
                return m_instances[0];
        }
        
        final int getLineHeight() {
                return m_lineHeight;
        }
        
        /**
         * Sums the widths of chars start to start + chars - 1; a char such as 0x141 measures as
         * 0x41 because only its low byte is used, and the metrics table must hold an entry for
         * every low byte that occurs.
         */
        final int measureChars(final char[] text, final int start, final int chars) {
                int width = 0;
                for (int x = start; x < (start + chars); ++x) {
                        width += m_charWidths[(int) text[x] & 0xFF];
                }
                return width;
        }
        
        final int charWidth(final char ch) {
                return m_charWidths[(int) ch & 0xFF];
        }
        
        final int measureString(final String str) {
                return measureChars(str.toCharArray(), 0, str.length());
        }
        
        // **************************************************************************************
        // FontSheet::drawChars
        //
        // Draws the part of the text that lies inside the given window, starting at startX, startY.
        // **************************************************************************************
        final void drawChars(final Canvas2 g, final char[] text, int textFirst,
                        int chars, int windowX, int windowY, int windowW, int windowH,
                        int startX, int startY) {
                // Vertical clip against the glyph row: source rows run from max(0, windowY) to
                // min(lineHeight, windowY + windowH), and nothing is drawn when that span is
                // empty.
                final int startY_windowY = Math.max(0, windowY);
                final int startY_windowH = Math.min(m_lineHeight + 0,
                                windowY + windowH);
                final int h = startY_windowH - startY_windowY;
                if (h <= 0) return;
                // The sheet is chosen by the current colour of the graphics object, so the caller
                // sets the colour before drawing.
                Image img = getColorImage(g.graphics.getColor());
                int width = 0;
                for (int x = 0; x < chars; ++x) {
                        // pro kazdý znak
                        
                        final int charX = (int) text[textFirst + x] & 0xFF;
                        // Each glyph spans width to width + charWidth in text coordinates and is
                        // clipped to windowX to windowX + windowW.
                        int charStart_textUrl = m_charOffsets[charX];
                        int charWidth = m_charWidths[charX];
                        
                        int startX_topleft = Math.max(width, windowX);
                        int endX_bottomright = Math.min(width + charWidth, windowX + windowW);
                        int w = endX_bottomright - startX_topleft;
                        if (w > 0) {
                                // Skips the clipped-off left part of the glyph in the sheet: with
                                // windowX 5 and a glyph from 0 to 8, drawing starts 5 pixels into
                                // the glyph with w 3.
                                charStart_textUrl += startX_topleft - width;
                                g.drawImageRegion(img, charStart_textUrl, startY_windowY, w,
                                                h, startX, startY, false, false);
                                // The destination advances only by the visible width, so startX is
                                // where the first visible pixel lands, not where the text begins.
                                startX += w;
                        }
                        // Advances by the full width whether or not the glyph was visible, keeping
                        // later glyphs at their true text positions.
                        width += m_charWidths[(int) text[textFirst + x] & 0xFF];
                }
        }
        
        private FontSheet(final DataInputStream ds) throws IOException {
                readMetrics(ds);
        }
        
        /**
         * Each glyph record is 13 bytes: offset, a skipped short, width, three skipped shorts and
         * a skipped byte. A short after the table is also consumed so the next font's table starts
         * at the right byte.
         */
        private void readMetrics(final DataInputStream ds) throws IOException {
                final short charCount = ds.readShort();
                m_charWidths = new short[charCount];
                m_charOffsets = new short[charCount];
                for (int x = 0; x < charCount; ++x) {
                        m_charOffsets[x] = ds.readShort();
                        ds.readShort(); // unused
                        m_charWidths[x] = ds.readShort();
                        ds.readShort(); // unused
                        ds.readShort(); // unused
                        ds.readShort(); // unused
                        ds.readByte(); // unused
                }
                ds.readShort();
        }
        
        /**
         * Returns the cached sheet with the smallest summed per-channel RGB difference to the
         * requested colour; the first slot wins a tie.
         */
        private Image getColorImage(final int color) {
                final int color1 = color & 0xFFFFFF;
                
                int distance = Integer.MAX_VALUE;
                int imageIndex = 0;
                
                int cacheIndex = 0;
                for (; cacheIndex < 9 && null != m_cachedImages[cacheIndex]; ++cacheIndex) {
                        final int cachedColor = m_cachedColors[cacheIndex];
                        
                        final int dist = Math
                                        .abs((color1 >> 0x10 & 0xFF) - (cachedColor >> 0x10 & 0xFF))
                                        + Math.abs((color1 >> 0x08 & 0xFF) - (cachedColor >> 0x08 & 0xFF))
                                        + Math.abs((color1 & 0xFF) - (cachedColor & 0xFF));
                        
                        if (dist < distance) {
                                distance = dist;
                                imageIndex = cacheIndex;
                        }
                }
                
                // no cached colour is close enough: build a recoloured copy of the sheet
                if (distance > 32 && cacheIndex < 9) {
                        try {
                                m_cachedColors[cacheIndex] = color1;
                                // Fills the shared CRC-32 table from the reflected polynomial
                                // 0xEDB88320 before recolorPng uses it.
                                for (int n = 0; n < 256; n++) {
                                        int c = n;
                                        for (int k = 0; k < 8; k++) {
                                                if ((c & 1) == 1)
                                                        c = 0xedb88320 ^ (c >>> 1);
                                                else
                                                        c = c >>> 1;
                                        }
                                        m_crcTable[n] = c;
                                }
                                String path = getResourcePath();
                                // The resource is read once just to count its bytes, then opened
                                // again and read fully into an array of exactly that size.
                                InputStream countStream = getClass().getResourceAsStream(path);
                                int length = 0;
                                while (countStream.read() != -1) {
                                        length++;
                                }
                                countStream.close();
                                System.out.println("length==" + length);
                                InputStream workstream = getClass().getResourceAsStream(path);
                                byte[] png = new byte[length];
                                new DataInputStream(workstream).readFully(png);
                                workstream.close();
                                System.gc();
                                // White (255, 255, 255) is the source palette colour, matching the
                                // white recorded for slot 0 at load time.
                                byte[] recolored = recolorPng(png, 255, 255, 255,
                                                color1 >> 0x10 & 0xFF, color1 >> 0x08 & 0xFF,
                                                color1 & 0xFF);
                                m_cachedImages[cacheIndex] = Image.createImage(recolored, 0,
                                                recolored.length);
                                imageIndex = cacheIndex;
                        } catch (final Exception e) {
                                // The slot takes the requested colour and the closest image, so
                                // later requests for this colour get that image without retrying.
                                // A null from recolorPng also ends here, because createImage fails
                                // on it.
                                ConsoleLog.showError(e);
                                
                                m_cachedColors[cacheIndex] = color1;
                                m_cachedImages[cacheIndex] = m_cachedImages[imageIndex];
                        }
                }
                
                return m_cachedImages[imageIndex];
        }
        
        private String getResourcePath() {
                return "/Font" + m_fontIndex + ".png";
        }
        
        // Replaces the palette colour (r1, g1, b1) with (r2, g2, b2) in the PLTE chunk
        // of the PNG data and rewrites the chunk's CRC. Returns null on failure.
        private byte[] recolorPng(byte[] png, int r1, int g1,
                        int b1, int r2, int g2, int b2) {
                // Bytes 1 to 7 must match the PNG signature; otherwise nothing is changed and null
                // is returned.
                int length = 0;
                String filesignature[] = {"49", "44", "41", "54"}; // IDAT
                String plte[] = {"50", "4c", "54", "45"}; // PLTE
                int i = 0;
                // is this really a PNG file header?
                if ((0x50 == png[1]) && // P
                                (0x4e == png[2]) && // N
                                (0x47 == png[3]) && // G
                                (0x0d == png[4]) && // \r
                                (0x0a == png[5]) && // \n
                                (0x1a == png[6]) &&
                                (0x0a == png[7])) // \n
                {
                        int pos;
                        // Scans for the chunk type bytes while i counts how many have matched; a
                        // byte that matches neither next expected byte resets i. When all four
                        // PLTE bytes match, pos is on the final E.
                        for (pos = 0; pos < png.length; pos++) {
                                // Integer.toHexString sign-extends a byte, so values from 0x80 up
                                // give eight hex digits and never match; every searched byte is
                                // below 0x80.
                                if (Integer.toHexString(png[pos]).equals(plte[i])) {
                                        if (++i >= 4) {
                                                // the chunk length is stored in the 4 bytes before "PLTE"
                                                for (int k = 4; k > 0; k--) {
                                                        // The chunk length is big-endian in the four bytes
                                                        // before the chunk type, at pos - 7 to pos - 4;
                                                        // bytes 00 00 00 30 give 48, sixteen palette
                                                        // entries.
                                                        int b = png[pos - k - 3] & 0xFF;
                                                        if (0 != b) {
                                                                switch (k) {
                                                                        case 1:
                                                                                length += b;
                                                                                break;
                                                                        case 2:
                                                                                length += b * 256;
                                                                                break;
                                                                        case 3:
                                                                                length += b * 65536;
                                                                                break;
                                                                        case 4:
                                                                                length += b * 16777216;
                                                                                break;
                                                                        default:
                                                                                length = -1; // error
                                                                                System.out.println("length ERROR!");
                                                                                break;
                                                                }
                                                        }
                                                }
                                                int start = pos + 1;
                                                int idx = start;
                                                boolean found = false;
                                                while (true) {
                                                        // Steps through the palette three bytes at a time
                                                        // and replaces only the first entry equal to the
                                                        // source colour; if none matches, null is returned.
                                                        if (idx - start > length - 3) {
                                                                break;
                                                        }
                                                        if (png[idx] == toSignedByte(r1)
                                                                        && png[idx + 1] == toSignedByte(g1)
                                                                        && png[idx + 2] == toSignedByte(b1)) {
                                                                png[idx] = toSignedByte(r2);
                                                                png[idx + 1] = toSignedByte(g2);
                                                                png[idx + 2] = toSignedByte(b2);
                                                                found = true;
                                                                break;
                                                        }
                                                        idx += 3;
                                                }
                                                if (!found) {
                                                        return null;
                                                }
                                                break;
                                        }
                                } else if (Integer.toHexString(png[pos]).equals(
                                                filesignature[i])) {
                                        if (++i >= 4) {
                                                System.out
                                                                .println("This file do NOT contain PLTE!!!"
                                                                                + "You should recreate your PNG file.");
                                                return null;
                                        }
                                } else if (0 != i) // reset the search status
                                {
                                        i = 0;
                                }
                        }
                        
                        // CRC over the chunk type and the palette data
                        int position = pos - 3;
                        int crc = 0xffffffff;
                        int l = length + 4; // length plus the 4 chunk type bytes
                        for (int n = 0; n < l; n++) {
                                crc = m_crcTable[(crc ^ png[position + n]) & 0xff]
                                                ^ (crc >>> 8);
                        }
                        
                        crc = crc ^ 0xffffffff;
                        
                        // The new CRC is written big-endian just after the data; with length 48
                        // its bytes sit at pos + 49 to pos + 52, most significant first.
                        png[pos + length + 4] = (byte) (crc);
                        png[pos + length + 3] = (byte) (crc >>> 8);
                        png[pos + length + 2] = (byte) (crc >>> 16);
                        png[pos + length + 1] = (byte) (crc >>> 24);
                        
                        System.out.println("CRC==" + Integer.toHexString(crc));
                        return png;
                }
                System.out.println("INCORRECT");
                return null;
        }
        
        /**
         * Converts a colour component to the signed byte stored in the PNG data.
         */
        private static byte toSignedByte(int x) {
                // A value from 0 to 255 casts to the stored byte, so 255 becomes -1, the value the
                // PNG array holds for 0xFF; a negative value is shifted up by 256 first.
                if (x > -1) {
                        return (byte) x;
                } else {
                        return (byte) (x + 256);
                }
        }
        
        /**
         * Rethrows the given throwable without declaring it.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The unchecked cast to the erased type lets a checked throwable escape without a
                // throws clause; the method never returns, and callers write throw sneakyThrow(t)
                // so the compiler sees the path end.
                throw (T) thrown;
        }
}
