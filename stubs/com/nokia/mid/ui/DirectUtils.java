/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the members GameMap calls, done with plain MIDP 2.0; built into the game jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    /** A mutable image of w x h filled with the colour argb. */
    public static Image createImage(int w, int h, int argb)
    {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** A DirectGraphics that draws on g. */
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                // The manipulation is ignored here; Nokia's DirectGraphics flips or rotates the
                // image.
                g.drawImage(img, x, y, anchor);
            }
        };
    }
}
