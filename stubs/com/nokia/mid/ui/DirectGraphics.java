package com.nokia.mid.ui;

/**
 * Stand-in for the phone vendor's DirectGraphics, which no registry serves: only the member that
 * SpriteSheet calls. DirectUtils hands out the working implementation.
 */
public interface DirectGraphics
{
    /**
     * Draws width by height pixels from pixels, starting at offset with scanlength per row, at
     * (x, y). This stand-in takes format 8888 (ARGB) with no manipulation, as SpriteSheet passes.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
