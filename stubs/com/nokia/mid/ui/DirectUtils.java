/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves, drawing
 * through MIDP 2.0's own Image and Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

  /** Decodes the picture into a mutable image, so that it can be drawn on. */
  public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
    Image decoded = Image.createImage(imageData, imageOffset, imageLength);
    Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
    image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
    return image;
  }

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
