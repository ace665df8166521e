package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawImage that
 * the game calls. DirectUtils gives the implementation.
 */
public interface DirectGraphics {
  /**
   * @param manipulation 0 draws the image as it is, 0x2000 mirrors it left to right
   */
  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
