import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A frame set: frames (a box of w*h px at an anchor offset from the origin, with hit boxes),
 * animations made of aframes (frame id, x/y offset, duration in ticks of 62 ms) and palettes.
 * It is read from /sprites/NAME.txt (format described in those files). The art is a blank
 * placeholder: a frame paints as a filled rectangle of its size in the file's colour, shaded by
 * the palette. A module is a frame's rectangle.
 */
class Sprite {
    /** [palette][frame] -> ARGB pixels (w*h, stride w) that BlendedRenderer uses instead of loadPixels. */
    static int[][][] cachedPixels;
    /** The Graphics that BlendedRenderer's DirectGraphics wraps. */
    static Graphics targetGraphics;

    /** Current palette, set by setPalette. */
    int palette;
    /** Per-draw override set by callers before drawing; -1 = none. Draw does not read it. */
    int frameStep = -1;
    /** Bit 32768: the file gives per-frame hit boxes. */
    int flags;
    /** First aframe index of each animation. */
    int[] animationStart;

    private int color;
    private int palettes = 1;
    private int[] alpha = {255};
    private int[] frameW;
    private int[] frameH;
    private int[] frameX;
    private int[] frameY;
    private int[][] boxes;
    private int[] animLength;
    private int[] afFrame;
    private int[] afX;
    private int[] afY;
    private int[] afDuration;

    /** A new Sprite read from /sprites/GROUP.txt. */
    static Sprite load(final int group) {
        // The group number is the file name, so group 3 reads /sprites/3.txt.
        return new Sprite().load(String.valueOf(group));
    }

    /** Reads /sprites/NAME.txt into this sprite (a BlendedRenderer too) and returns it. */
    Sprite load(final String name) {
        final String text = BaseCanvas.readText("/sprites/" + name + ".txt");
        // An empty text stops the load here, so a Sprite never holds empty tables.
        if (text.length() == 0) {
            throw new IllegalArgumentException("no sprite " + name);
        }
        final Vector frames = new Vector();
        final Vector anims = new Vector();
        int start = 0;
        // The last line needs no trailing newline, because end stops at the text's length and
        // start = end + 1 then ends the loop.
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n') {
                ++end;
            }
            final String[] t = tokens(text.substring(start, end));
            start = end + 1;
            if (t.length == 0) {
                continue;
            }
            if (t[0].equals("color")) {
                // The value is parsed as a long past its two-character prefix and cast to int, so
                // eight hex digits with a high alpha byte, such as 0x80FF0000, keep that byte
                // instead of overflowing Integer.parseInt.
                color = (int) Long.parseLong(t[1].substring(2), 16);
            } else if (t[0].equals("palettes")) {
                palettes = Integer.parseInt(t[1]);
            } else if (t[0].equals("frame")) {
                frames.addElement(ints(t, 1));
            } else if (t[0].equals("anim")) {
                // "anim 2-4 ..." gives animations 2, 3 and 4 the same step array, and "anim 5 ..."
                // gives one animation. A later line for the same index replaces the earlier one.
                final int dash = t[1].indexOf('-');
                final int first = Integer.parseInt(dash < 0 ? t[1] : t[1].substring(0, dash));
                final int last = dash < 0 ? first : Integer.parseInt(t[1].substring(dash + 1));
                final int[] steps = ints(t, 2);
                for (int a = first; a <= last; ++a) {
                    // Indices skipped by the file are filled with empty arrays, which become
                    // animations of no aframes.
                    while (anims.size() <= a) {
                        anims.addElement(new int[0]);
                    }
                    anims.setElementAt(steps, a);
                }
            } else {
                // An unknown keyword fails the whole load rather than being skipped.
                throw new IllegalArgumentException("sprite " + name + ": " + t[0]);
            }
        }
        // This runs after parsing, so the "palettes" and "color" lines may come in any order in
        // the file. Every palette starts with the same alpha.
        alpha = new int[palettes];
        for (int p = 0; p < palettes; ++p) {
            // 0xAARRGGBB gives the alpha, 0xRRGGBB opaque.
            alpha[p] = color >>> 24 == 0 ? 255 : color >>> 24;
        }
        final int n = frames.size();
        frameW = new int[n];
        frameH = new int[n];
        frameX = new int[n];
        frameY = new int[n];
        boxes = new int[n][];
        for (int f = 0; f < n; ++f) {
            final int[] v = (int[]) frames.elementAt(f);
            // Each frame line is w h x y, then four numbers per hit box. A line with fewer than
            // four numbers throws here.
            frameW[f] = v[0];
            frameH[f] = v[1];
            frameX[f] = v[2];
            frameY[f] = v[3];
            boxes[f] = new int[v.length - 4];
            System.arraycopy(v, 4, boxes[f], 0, v.length - 4);
            // One frame with boxes is enough to set the flag for the whole sprite.
            if (v.length > 4) {
                flags |= 32768;
            }
        }
        animationStart = new int[anims.size()];
        animLength = new int[anims.size()];
        int total = 0;
        // Starts are running sums. Animations of 2 and 3 aframes start at 0 and 2, and total is 5.
        // Numbers left over past a multiple of four are dropped by the division.
        for (int a = 0; a < anims.size(); ++a) {
            animationStart[a] = total;
            animLength[a] = ((int[]) anims.elementAt(a)).length / 4;
            total += animLength[a];
        }
        afFrame = new int[total];
        afX = new int[total];
        afY = new int[total];
        afDuration = new int[total];
        for (int a = 0; a < anims.size(); ++a) {
            final int[] v = (int[]) anims.elementAt(a);
            for (int i = 0; i < animLength[a]; ++i) {
                afFrame[animationStart[a] + i] = v[4 * i];
                afX[animationStart[a] + i] = v[4 * i + 1];
                afY[animationStart[a] + i] = v[4 * i + 2];
                afDuration[animationStart[a] + i] = v[4 * i + 3];
            }
        }
        return this;
    }

    /** The words of a line, up to a '#' comment. */
    private static String[] tokens(final String line) {
        final Vector words = new Vector();
        int i = 0;
        while (i < line.length() && line.charAt(i) != '#') {
            // Every char up to ' ' counts as a separator, so tabs and a trailing '\r' are skipped.
            if (line.charAt(i) <= ' ') {
                ++i;
                continue;
            }
            final int from = i;
            while (i < line.length() && line.charAt(i) > ' ' && line.charAt(i) != '#') {
                ++i;
            }
            words.addElement(line.substring(from, i));
        }
        final String[] out = new String[words.size()];
        words.copyInto(out);
        return out;
    }

    private static int[] ints(final String[] t, final int from) {
        final int[] v = new int[t.length - from];
        for (int i = 0; i < v.length; ++i) {
            v[i] = Integer.parseInt(t[from + i]);
        }
        return v;
    }

    /** Selects palette p (0 when the sprite has fewer palettes). */
    void setPalette(final int p) {
        // A palette out of range falls back to 0 rather than throwing later in argb.
        palette = p >= 0 && p < palettes ? p : 0;
    }

    /** Alpha 0..255 of a palette, used by draw and loadPixels. */
    void setOpacity(final int palette, final int a) {
        // An out-of-range palette is ignored.
        if (palette >= 0 && palette < palettes) {
            alpha[palette] = a;
        }
    }

    /** ARGB of the current palette: the group colour darkened by 1/8 per palette step. */
    private int argb() {
        // Palette 0 gives k = 8 (full colour) and palette 7 gives k = 1. The modulo makes palette
        // 8 full again. With red 0xFF, palette 2 gives 255 * 6 / 8 = 191.
        final int k = 8 - palette % 8;
        final int r = (color >> 16 & 0xFF) * k / 8;
        final int g = (color >> 8 & 0xFF) * k / 8;
        final int b = (color & 0xFF) * k / 8;
        // The alpha comes from the per-palette table, so setOpacity overrides the alpha given in
        // the file.
        return alpha[palette] << 24 | r << 16 | g << 8 | b;
    }

    int getFrameWidth(final int frame) {
        return frameW[frame];
    }

    int getFrameHeight(final int frame) {
        return frameH[frame];
    }

    /** The frame in the current palette: int[] ARGB of w*h, stride w. */
    int[] loadPixels(final int frame) {
        final int[] px = new int[frameW[frame] * frameH[frame]];
        final int c = argb();
        for (int i = 0; i < px.length; ++i) {
            px[i] = c;
        }
        return px;
    }

    /** Paints frame as its w*h box with the top-left corner at (x, y). */
    void draw(final Graphics g, final int frame, final int x, final int y, final int transform) {
        final int a = alpha[palette];
        // Alpha 0 and a bad frame id both paint nothing. The transform is not used by this method.
        if (frame < 0 || frame >= frameW.length || a == 0) {
            return;
        }
        // The opaque case uses fillRect with the RGB part only and skips the pixel buffer.
        if (a == 255) {
            g.setColor(argb() & 0xFFFFFF);
            g.fillRect(x, y, frameW[frame], frameH[frame]);
            return;
        }
        // Translucent: blended over the screen, within its clip (BaseCanvas.drawPixels).
        BaseCanvas.drawPixels(loadPixels(frame), 0, frameW[frame], x, y, frameW[frame], frameH[frame], true);
    }

    /** Index of aframe `frame` of anim, or -1 when there is none. */
    private int aframe(final int anim, final int frame) {
        if (anim < 0 || anim >= animationStart.length || frame < 0 || frame >= animLength[anim]) {
            return -1;
        }
        return animationStart[anim] + frame;
    }

    /** Paints aframe `frame` of anim with the sprite origin at (x, y). */
    void draw(final Graphics g, final int anim, final int frame, final int x, final int y, final int transform) {
        final int i = aframe(anim, frame);
        if (i >= 0) {
            final int f = afFrame[i];
            final int[] box = new int[4];
            // The transform only moves the box. The frame itself is painted unflipped at the box's
            // top-left corner.
            getFrameBounds(box, anim, frame, x, y, transform);
            draw(g, f, box[0], box[1], transform);
        }
    }

    /** The 6-argument draw; the two extra ints (0, 0 at every call) are not used. */
    void drawAnimFrameEx(final Graphics g, final int anim, final int frame, final int x, final int y, final int transform, final int p6, final int p7) {
        draw(g, anim, frame, x, y, transform);
    }

    int frameCount(final int anim) {
        return anim >= 0 && anim < animLength.length ? animLength[anim] : 0;
    }

    /** Duration of the aframe in ticks of 62 ms. */
    int frameDuration(final int anim, final int frame) {
        // There is no bounds check. The frame must be below frameCount(anim), or the value read
        // belongs to the next animation.
        return afDuration[animationStart[anim] + frame];
    }

    /** The frame id that aframe `frame` of anim shows. */
    int getFrameIndex(final int anim, final int frame) {
        return afFrame[animationStart[anim] + frame];
    }

    /**
     * Takes the global aframe index (animationStart[anim] + frame), not an anim/frame pair.
     */
    int getOffsetX(final int aframe) {
        return afX[aframe];
    }

    int getOffsetY(final int aframe) {
        return afY[aframe];
    }

    /** Number of hit boxes of the frame. */
    int getHitBoxCount(final int frameId) {
        return boxes[frameId].length / 4;
    }

    /** Hit box `index` of the aframe -> out = {x, y, w, h} px from the origin (w 0 = none); flip 2 turns it upside down. */
    void getHitBox(final int anim, final int frame, final int index, final int[] out, final int flip) {
        final int[] b = boxes[getFrameIndex(anim, frame)];
        // An index past the frame's boxes yields an all-zero box, whose w of 0 means none.
        if (index < 0 || 4 * index >= b.length) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        out[0] = b[4 * index];
        // Mirroring in y keeps the height: y = -20, h = 10 gives y = 10, covering 10..20 instead
        // of -20..-10. Bit 1 does not change x.
        out[1] = (flip & 2) != 0 ? -b[4 * index + 1] - b[4 * index + 3] : b[4 * index + 1];
        out[2] = b[4 * index + 2];
        out[3] = b[4 * index + 3];
    }

    /** Box of the aframe -> out = {left, top, right, bottom} px, origin at (x, y), flipped by transform 1 and 2. */
    void getFrameBounds(final int[] out, final int anim, final int frame, final int x, final int y, final int transform) {
        final int i = aframe(anim, frame);
        // A missing aframe gives an empty box at (x, y).
        if (i < 0) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
            return;
        }
        final int f = afFrame[i];
        int left = afX[i] + frameX[f];
        int top = afY[i] + frameY[f];
        if ((transform & 1) != 0) {
            // Mirrors the box about the origin: left -6 with w 20 becomes 6 - 20 = -14, so -6..14
            // becomes -14..6.
            left = -left - frameW[f];
        }
        if ((transform & 2) != 0) {
            top = -top - frameH[f];
        }
        out[0] = x + left;
        out[1] = y + top;
        out[2] = out[0] + frameW[f];
        out[3] = out[1] + frameH[f];
    }

    /** The module (here: the frame) of aframe b of anim a. */
    int moduleIndex(final int a, final int b) {
        return getFrameIndex(a, b);
    }

    int moduleWidth(final int m) {
        return frameW[m];
    }

    int moduleHeight(final int m) {
        return frameH[m];
    }
}
