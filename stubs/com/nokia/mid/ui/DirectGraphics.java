/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the member GameMap calls; DirectUtils.getDirectGraphics returns one.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Draws img on the wrapped Graphics; manipulation 0 draws it as stored. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
