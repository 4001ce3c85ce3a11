import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The engine canvas: the game loop thread (one logic tick, then repaint and serviceRepaints, at a
 * steady frame period) and the phone's keys, recorded as the key codes 1..16 that the logic tick
 * reads: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 + digit for the number keys, 16 star or pound.
 */
abstract class BaseCanvas extends Canvas implements Runnable {
    static final int FRAME_PERIOD = 50;
    static final int KEY_COUNT = 17;
    /** A full turn in angle units; a power of two. */
    static int angleRange = 2048;

    static BaseCanvas instance;
    static Display display;
    static Thread loop;
    static volatile boolean running;
    static Graphics graphics;
    static long time;
    static int frameCounter;

    private static final boolean[] held = new boolean[KEY_COUNT];
    private static final boolean[] pending = new boolean[KEY_COUNT];
    private static final boolean[] pressed = new boolean[KEY_COUNT];

    BaseCanvas(final Display display) {
        BaseCanvas.display = display;
        instance = this;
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
                synchronized (held) {
                    for (int k = 0; k < KEY_COUNT; ++k) {
                        pressed[k] = pending[k];
                        pending[k] = false;
                    }
                }
                logicTick();
                ++frameCounter;
                repaint();
                serviceRepaints();
            }
            final long wait = FRAME_PERIOD - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The code 1..16 of a phone key, 0 for a key the game does not use. */
    final int toCode(final int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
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

    protected void keyPressed(final int keyCode) {
        final int code = toCode(keyCode);
        synchronized (held) {
            held[code] = true;
            pending[code] = true;
        }
    }

    protected void keyReleased(final int keyCode) {
        synchronized (held) {
            held[toCode(keyCode)] = false;
        }
    }

    /** Degrees to angle units; negative and large values are allowed. */
    static int scale(final int deg) {
        return deg * angleRange / 360;
    }
}
