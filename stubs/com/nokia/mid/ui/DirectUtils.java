/*
 * A stand-in written for this project for the Nokia UI API (com.nokia.mid.ui), which no package
 * registry serves. Only the member the game calls is here. It works on MicroEmulator, whose
 * Graphics of a canvas or mutable image draws into a java.awt.image.BufferedImage.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new Direct(g);
    }

    /** Reads back the BufferedImage under a MicroEmulator Graphics. */
    static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(final Graphics g) {
            this.g = g;
        }

        public void getPixels(final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final int format) {
            // Only format 888 is read; any other throws here, while Nokia's DirectGraphics also
            // takes formats such as 8888 ARGB.
            if (format != TYPE_INT_888_RGB) {
                throw new IllegalArgumentException("format " + format);
            }
            // J2SEDisplayGraphics.getImage() then J2SEMutableImage.getImage(), called by reflection: in
            // MicroEmulator's window the MIDlet's class loader holds its own copy of those classes,
            // so a cast to them fails there.
            final BufferedImage image;
            try {
                final Object mutable = g.getClass().getMethod("getImage").invoke(g);
                image = (BufferedImage) mutable.getClass().getMethod("getImage").invoke(mutable);
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
            image.getRGB(x + g.getTranslateX(), y + g.getTranslateY(), width, height, pixels, offset, scanlength);
            for (int r = 0; r < height; ++r) {
                for (int c = 0; c < width; ++c) {
                    pixels[offset + r * scanlength + c] |= 0xFF000000;
                }
            }
        }
    }
}
