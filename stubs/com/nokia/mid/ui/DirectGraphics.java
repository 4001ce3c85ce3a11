/*
 * A stand-in written for this project for the Nokia UI API (com.nokia.mid.ui), which no package
 * registry serves. Only the member the game calls is here.
 */
package com.nokia.mid.ui;

/** Nokia's extended Graphics: here only the read-back of pixels already drawn. */
public interface DirectGraphics {
    /** Pixel format 0xRRGGBB, 8 bits a channel. */
    int TYPE_INT_888_RGB = 888;

    /**
     * Copies the width*height pixels at (x, y), in the Graphics' translated coordinates, into
     * pixels from offset with row stride scanlength. Format 888 only; the top byte is 0xFF.
     */
    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
