/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: draws on a
 * MIDP 2.0 Graphics, within its clip. MicroEmulator's drawRGB ignores the clip and the alpha, so
 * pixels go through an RGB image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

  public static final int TYPE_USHORT_4444_ARGB = 4444;
  public static final int FLIP_HORIZONTAL = 1;
  /** Turns counter-clockwise. */
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_270 = 270;

  private Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /** Draws ARGB 4444 pixels; without transparency every pixel is opaque. */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
      int manipulation, int format) {
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int pixel = pixels[offset + row * scanlength + col];
        int color = 0;
        // each 4-bit channel fills both nibbles of its byte
        for (int shift = 12; shift >= 0; shift -= 4) {
          color = color << 8 | (pixel >> shift & 0xF) * 0x11;
        }
        argb[row * width + col] = transparency ? color : color | 0xFF000000;
      }
    }
    g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Fills the polygon with the colour blended by its alpha. */
  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
    int left = g.getClipX();
    int top = g.getClipY();
    int width = g.getClipWidth();
    int height = g.getClipHeight();
    if (width <= 0 || height <= 0) {
      return;
    }
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      double py = top + row + 0.5;
      for (int col = 0; col < width; col++) {
        double px = left + col + 0.5;
        // even-odd rule: a pixel centre is inside when a ray from it crosses the edges an odd
        // number of times
        boolean inside = false;
        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
          int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
          int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
          if ((yi > py) != (yj > py) && px < xi + (double) (xj - xi) * (py - yi) / (yj - yi)) {
            inside = !inside;
          }
        }
        argb[row * width + col] = inside ? argbColor : 0;
      }
    }
    g.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
  }

  /** Draws the image plain (0), mirrored or turned counter-clockwise. */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
        : manipulation == ROTATE_90 ? Sprite.TRANS_ROT270
        : manipulation == ROTATE_270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }
}
