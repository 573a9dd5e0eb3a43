/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the two members
 * the game calls. DirectUtils hands out the implementation, which draws through MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Mirrors left to right. */
    int FLIP_HORIZONTAL = 8192;
    /** Mirrors top to bottom. */
    int FLIP_VERTICAL = 16384;

    /**
     * Draws img with a manipulation: FLIP_HORIZONTAL and FLIP_VERTICAL bits, plus a rotation of
     * 90, 180 or 270 degrees counter-clockwise, applied after the flips.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Draws width x height ARGB4444 pixels at x, y with the same manipulations as drawImage. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format);
}
