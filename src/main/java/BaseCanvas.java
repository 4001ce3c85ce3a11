import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The engine canvas: the game loop thread (one logic tick, then repaint and serviceRepaints, at a
 * steady frame period) and the phone's keys, recorded as the key codes 1..16 that the logic tick
 * reads: 1 up, 2 down, 3 left, 4 right, 5 fire (also the keys 2, 8, 4, 6, 5), 6 + digit for the
 * other number keys, 16 star or pound.
 */
abstract class BaseCanvas extends Canvas implements Runnable {
    static final int FRAME_PERIOD = 62;
    static final int KEY_COUNT = 17;
    /** A full turn in angle units; a power of two. */
    static int angleRange = 2048;

    static Display display;
    static Thread loop;
    static volatile boolean running;
    static Graphics graphics;
    static long time;
    static int frameCounter;

    /**
     * Slot 0 takes every key that toCode maps to 0, so unused keys need no check; getKeyCode
     * starts at 1 to skip it.
     */
    private static final boolean[] held = new boolean[KEY_COUNT];
    private static final boolean[] pending = new boolean[KEY_COUNT];
    private static final boolean[] pressed = new boolean[KEY_COUNT];

    BaseCanvas(final Display display) {
        BaseCanvas.display = display;
        setFullScreenMode(true);
    }

    /** One logic frame of the game, run by the loop before each repaint. */
    abstract void logicTick();

    void init() {
        display.setCurrent(this);
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    static void release() {
        running = false;
        if (loop != null) {
            loop.interrupt();
        }
    }

    public void run() {
        while (running) {
            final long start = System.currentTimeMillis();
            // The loop waits while the screen is hidden, as when the phone pauses the game.
            if (isShown()) {
                time = start;
                latchKeys();
                logicTick();
                ++frameCounter;
                repaint();
                serviceRepaints();
            }
            // A tick that overruns 62 ms still sleeps 1 ms so the event thread can run; 80 ms of
            // work gives a wait of -18 and a 1 ms sleep.
            final long wait = FRAME_PERIOD - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // release() interrupts this sleep, so the loop ends at once instead of waiting out
                // the frame period.
                return;
            }
        }
    }

    /** The codes of the keys 0..9: 2, 4, 5, 6 and 8 are the phone's up, left, fire, right, down. */
    static final int[] DIGIT_CODES = {6, 7, 1, 9, 3, 5, 4, 13, 2, 15};

    /** The code 1..16 of a phone key, 0 for a key the game does not use. */
    final int toCode(final int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return DIGIT_CODES[keyCode - KEY_NUM0];
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return 16;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP: return 1;
        case DOWN: return 2;
        case LEFT: return 3;
        case RIGHT: return 4;
        case FIRE: return 5;
        }
        return 0;
    }

    /** The keys that went down since the last logic frame become this frame's pressed keys. */
    static void latchKeys() {
        // This one lock on held guards all three arrays, because keyPressed and keyReleased run on
        // the event thread while latchKeys and resetKeys run on another thread.
        synchronized (held) {
            for (int k = 0; k < KEY_COUNT; ++k) {
                // Latching through pending keeps a key that went down and up between two ticks
                // visible as pressed for exactly one frame.
                pressed[k] = pending[k];
                pending[k] = false;
            }
        }
    }

    protected void keyPressed(final int keyCode) {
        final int code = toCode(keyCode);
        synchronized (held) {
            // An unused key writes slot 0 here.
            held[code] = true;
            pending[code] = true;
        }
    }

    protected void keyReleased(final int keyCode) {
        synchronized (held) {
            held[toCode(keyCode)] = false;
        }
    }

    /**
     * drawRGB on the Graphics being painted. MicroEmulator's drawRGB stores ARGB pixels as they are
     * (alpha 0 paints black), so with alpha the pixels are blended here over the screen read back
     * (DirectUtils), as a phone's drawRGB does, within the clip.
     */
    static void drawPixels(final int[] rgb, final int off, final int scan, final int x, final int y, final int w, final int h, final boolean alpha) {
        if (!alpha) {
            graphics.drawRGB(rgb, off, scan, x, y, w, h, false);
            return;
        }
        final int cx = Math.max(x, graphics.getClipX());
        final int cy = Math.max(y, graphics.getClipY());
        final int cw = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth()) - cx;
        final int ch = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight()) - cy;
        if (cw <= 0 || ch <= 0) {
            return;
        }
        final int[] px = new int[cw * ch];
        DirectUtils.getDirectGraphics(graphics).getPixels(px, 0, cw, cx, cy, cw, ch, DirectGraphics.TYPE_INT_888_RGB);
        for (int r = 0; r < ch; ++r) {
            for (int c = 0; c < cw; ++c) {
                // The source index is shifted by how far the clip cut into the rectangle on the
                // left and top.
                final int src = rgb[off + (cy - y + r) * scan + cx - x + c];
                final int a = src >>> 24;
                final int dst = px[r * cw + c];
                // The result is opaque because it is drawn back with alpha off.
                int out = 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    // Each channel is (src * a + dst * (255 - a)) / 255. Alpha 255 gives the
                    // source and 0 gives the screen; a = 128 with src 255 over dst 0 gives 128.
                    out |= (((src >> shift) & 255) * a + ((dst >> shift) & 255) * (255 - a)) / 255 << shift;
                }
                px[r * cw + c] = out;
            }
        }
        graphics.drawRGB(px, 0, cw, cx, cy, cw, ch, false);
    }

    /** Degrees to angle units; negative and large values are allowed. */
    static int scale(final int deg) {
        // scale(90) = 90 * 2048 / 360 = 512, and scale(-1) truncates to -5. The product overflows
        // int from 1048576 degrees.
        return deg * angleRange / 360;
    }

    // Fixed point 24.8: 1 px = 256.
    static int toFixed(final int px) {
        return px << 8;
    }

    static int fromFixed(final int v) {
        return v >> 8;
    }

    static int mul(final int a, final int b) {
        // The long product keeps the full 48 bits; mul(384, 512) is 1.5 * 2.0 = 768, that is 3.0.
        return (int) ((long) a * b >> 8);
    }

    static int fixedDiv(final int a, final int b) {
        // A b of 0 throws ArithmeticException; fixedDiv(256, 512) = 128, that is 0.5.
        return (int) (((long) a << 8) / b);
    }

    /** Integer square root, rounded down. */
    static int sqrt(final long v) {
        // The double root can be one off for large values, so the two loops settle on the exact
        // floor.
        long r = (long) Math.sqrt((double) v);
        while (r * r > v) {
            --r;
        }
        while ((r + 1) * (r + 1) <= v) {
            ++r;
        }
        return (int) r;
    }

    // Angles: a full turn is angleRange units; 0 points right, a quarter turn down.
    static int baseAngle = angleRange / 4;
    static int angleHalf = angleRange / 2;
    static int angleThreeQuarters = angleRange * 3 / 4;
    /** Added to a wall angle turned against the motion; the angles need no bias. */
    static int angleBias = 0;
    /** The crossing found by the last GameScreen.segmentIntersection, world fixed point. */
    static int hitX, hitY;
    private static final int[] sines = new int[angleRange];
    static {
        for (int a = 0; a < angleRange; ++a) {
            sines[a] = (int) Math.floor(Math.sin(a * 2 * Math.PI / angleRange) * 256 + 0.5);
        }
    }

    /** Sine scaled by 256. */
    static int sin(final int a) {
        // The mask needs angleRange to be a power of two; it also wraps negative angles, so -1 &
        // 2047 gives 2047.
        return sines[a & angleRange - 1];
    }

    static int cos(final int a) {
        return sines[a + baseAngle & angleRange - 1];
    }

    /** Tangent scaled by 256, for angles short of a quarter turn. */
    static int tan(final int a) {
        // cos is 0 at a quarter turn (sines[1024] rounds to 0), so there fixedDiv divides by zero
        // and throws ArithmeticException.
        return fixedDiv(sin(a), cos(a));
    }

    /** Angle of the vector (dx, dy), 0..angleRange-1. */
    static int atan2(final int dx, final int dy) {
        // Screen y grows down, so dy > 0 lands in the lower half of the circle; atan2(0, 1) = 512.
        final int a = (int) Math.floor(Math.atan2(dy, dx) * angleRange / (2 * Math.PI) + 0.5);
        return a & angleRange - 1;
    }

    static final java.util.Random random = new java.util.Random();

    /** Random int in [min, max): the upper bound is excluded. */
    static int randomInt(final int min, final int max) {
        if (max <= min) {
            return min;
        }
        // Clearing the sign bit keeps the remainder non-negative. max - min overflows when the
        // range exceeds Integer.MAX_VALUE.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min);
    }

    static int nextRandom() {
        return random.nextInt();
    }

    /** False only when a and b have strictly opposite signs. */
    static boolean sameDirection(final int a, final int b) {
        // Zero agrees with either sign.
        return !(a < 0 && b > 0 || a > 0 && b < 0);
    }

    static int getByte(final byte[] a, final int i) {
        return a[i];
    }

    static void setByte(final byte[] a, final int i, final byte v) {
        a[i] = v;
    }

    static boolean isKeyDown(final int k) {
        return held[k];
    }

    /** The key went down since the previous logic frame. */
    static boolean isKeyPressed(final int k) {
        return pressed[k];
    }

    /** The code of a key now pressed, -1 for none. */
    static int getKeyCode() {
        // With several keys pressed, the lowest code is returned.
        for (int k = 1; k < KEY_COUNT; ++k) {
            if (pressed[k]) {
                return k;
            }
        }
        return -1;
    }

    static void resetKeys() {
        synchronized (held) {
            for (int k = 0; k < KEY_COUNT; ++k) {
                held[k] = pending[k] = pressed[k] = false;
            }
        }
    }

    /** Changes whenever the game asks the states waiting on it to end. */
    static int syncCounter;

    static void setColor(final int rgb) {
        graphics.setColor(rgb);
    }

    static int getColor() {
        return graphics.getColor();
    }

    static void setClip(final int x, final int y, final int w, final int h) {
        graphics.setClip(x, y, w, h);
    }

    static void drawLine(final int x1, final int y1, final int x2, final int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawString(final String s, final int x, final int y, final int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    private static String[] texts;

    /** The text with that id, from the resource /texts.txt (one "id text" a line). */
    static String getText(final int id) {
        if (texts == null) {
            texts = new String[256];
            final String all = readText("/texts.txt");
            // An id outside 0..255, or one that is not a number, throws out of getText; trim drops
            // a trailing \r.
            for (int pos = 0, end; pos < all.length(); pos = end + 1) {
                end = all.indexOf('\n', pos);
                if (end < 0) {
                    end = all.length();
                }
                final String l = all.substring(pos, end).trim();
                final int space = l.indexOf(' ');
                // A line with no space after its id, or one starting with #, is skipped.
                if (space > 0 && !l.startsWith("#")) {
                    texts[Integer.parseInt(l.substring(0, space))] = l.substring(space + 1);
                }
            }
        }
        return texts[id] == null ? "" : texts[id];
    }

    /** The whole text of a resource, "" when there is none. */
    static String readText(final String name) {
        final StringBuffer text = new StringBuffer();
        try {
            final java.io.InputStream in = BaseCanvas.class.getResourceAsStream(name);
            for (int c = in.read(); c >= 0; c = in.read()) {
                // Each byte becomes one char, so a multi-byte character arrives as several chars.
                text.append((char) c);
            }
            in.close();
        } catch (Exception e) {
        }
        return text.toString();
    }
}
