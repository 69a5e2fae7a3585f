package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone vendor's DirectUtils, which no registry serves: only the member that
 * SpriteSheet calls. Its DirectGraphics draws ARGB 8888 pixels through the MIDP Graphics.drawRGB.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            // Ignores manipulation and format, unlike Nokia's DirectGraphics.
            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
            }
        };
    }
}
