/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: getDirectGraphics
 * returns a DirectGraphics that maps the Nokia flips and rotations onto Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // Sprite transforms for a mirror (first index) and then a clockwise turn of 0, 90, 180, 270
    private static final int[][] TRANSFORMS = {
            {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
            {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                                   int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // each 4-bit channel n becomes the byte n * 17 (0xF -> 0xFF)
                        int c = ((p & 0xF000) << 12 | (p & 0x0F00) << 8 | (p & 0x00F0) << 4 | (p & 0x000F)) * 17;
                        argb[row * width + col] = transparency ? c : c | 0xFF000000;
                    }
                }
                Image img = Image.createRGBImage(argb, width, height, transparency);
                drawImage(img, x, y, 0, manipulation);
            }
        };
    }

    // A vertical flip is a mirror turned 180 degrees; a counter-clockwise turn of a is 360 - a clockwise.
    static int transform(int manipulation) {
        boolean h = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int ccw = manipulation & 0x1FF;
        int quarters = ((v ? 2 : 0) + (4 - ccw / 90 % 4)) % 4;
        return TRANSFORMS[h != v ? 1 : 0][quarters];
    }
}
