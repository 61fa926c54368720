/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the call the game
 * makes is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the whole image turned by manipulation: 90, 180 or 270 degrees counter-clockwise,
     * 8192 flipped horizontally or 16384 flipped vertically.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
