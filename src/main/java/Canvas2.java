/*
 * Wraps a MIDP Graphics for drawing: most methods forward straight to it, and drawText measures a
 * bitmap FontSheet string, cuts its box down to the current clip and hands the font the visible
 * part. The graphics field is not set by the constructor, so it must be assigned before any
 * drawing call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Canvas2 {
  Graphics graphics;
  FontSheet font = FontSheet.getDefaultFont();
  private int drawX;
  private int drawY;
  private int drawWidth;
  private int drawHeight;

  Canvas2(int n, int length) {
  }

  final void translate(int x, int y) {
    this.graphics.translate(x, y);
  }

  final void setClip(int x, int y, int width, int height) {
    this.graphics.setClip(x, y, width, height);
  }

  final void clipRect(int x, int y, int width, int height) {
    this.graphics.clipRect(x, y, width, height);
  }

  final void setColor(int rgb) {
    this.graphics.setColor(rgb);
  }

  /**
   * The transform XORs MIDP Sprite codes: flipX gives TRANS_MIRROR (2), flipY gives
   * TRANS_MIRROR_ROT180 (1), and both give 3, TRANS_ROT180, which mirrors on both axes. Anchor 20
   * is TOP|LEFT, so (x, y) is the top-left corner.
   */
  final void drawImageRegion(Image image, int xSrc, int ySrc, int width, int height, int x, int y, boolean flipX, boolean flipY) {
    this.graphics.drawRegion(image, xSrc, ySrc, width, height, (flipX ? 2 : 0) ^ (flipY ? 1 : 0), x, y, 20);
  }

  final void drawText(String text, int x, int y, int n) {
    char[] array = text.toCharArray();
    int length = text.length();
    // anchor is always TOP | LEFT
    int anchor = 20;
    int top = y;
    int left = x;
    int textWidth = this.font.measureChars(array, 0, length);
    int lineHeight = this.font.getLineHeight();
    // With anchor 20 the RIGHT (8), HCENTER (1), BOTTOM|BASELINE (0x60) and VCENTER (2) tests all
    // fail, so left and top stay at x and y.
    if (0 != (anchor & 8)) {
      left -= textWidth;
    }
    else if (0 != (anchor & 1)) {
      left -= textWidth / 2;
    }
    if (0 != (anchor & 0x60)) {
      top -= lineHeight;
    }
    else if (0 != (anchor & 2)) {
      top -= lineHeight / 2;
    }
    // intersect the text box with the current clip
    this.drawX = Math.max(this.graphics.getClipX(), left);
    this.drawY = Math.max(this.graphics.getClipY(), top);
    int clipX = this.graphics.getClipX();
    // The end is the smaller right edge. Example: clip x 0 width 100, left 90, textWidth 30 gives
    // drawX 90 and drawWidth min(100, 120) - 90 = 10.
    this.drawWidth = Math.min(clipX + this.graphics.getClipWidth(), left + textWidth) - this.drawX;
    int clipY = this.graphics.getClipY();
    this.drawHeight = Math.min(clipY + this.graphics.getClipHeight(), top + lineHeight) - this.drawY;
    // The two offsets are the pixels trimmed off the text's left and top. Example: clipX 50 and
    // left 40 gives a source x offset of 10.
    this.font.drawChars(this, array, 0, length, this.drawX - left, this.drawY - top, this.drawWidth, this.drawHeight, this.drawX, this.drawY);
  }

  final void drawLine(int n, int n2, int n3, int n4) {
    this.graphics.drawLine(n, n2, n3, n4);
  }

  final void drawRect(int x, int y, int width, int height) {
    this.graphics.drawRect(x, y, width, height);
  }

  final void fillRect(int x, int y, int width, int height) {
    this.graphics.fillRect(x, y, width, height);
  }
}
