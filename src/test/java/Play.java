import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game as the phone does, but frame by frame: the MIDlet is started in MicroEmulator,
 * its loop is stopped, and each step is one logic tick (BaseCanvas.FRAME_PERIOD ms) and one paint.
 */
final class Play {
    static GameScreen screen;
    static Graphics g;

    static void level(final int n) throws Exception {
        if (GloftCAOF.instance == null) {
            StartTest.start();
        }
        BaseCanvas.release();
        // release ends the MIDlet's own loop; the join waits up to 2 s so it no longer ticks
        // beside step.
        BaseCanvas.loop.join(2000);
        screen = GloftCAOF.gameScreen;
        // Off-screen 240x320 target, the size the device is started with.
        g = Image.createImage(240, 320).getGraphics();
        BaseCanvas.resetKeys();
        GameScreen.screen = GameScreen.SCREEN_PLAY;
        // Both random sources are seeded with the level number so each run replays the same.
        BaseCanvas.random.setSeed(n);
        ParticleTrail.random.setSeed(n);
        GameScreen.loadLevel(n);
        step(20);
    }

    static void step(final int frames) {
        for (int i = 0; i < frames; ++i) {
            // Time moves one frame period before keys are latched, so timed code sees one frame
            // per step.
            BaseCanvas.time += BaseCanvas.FRAME_PERIOD;
            BaseCanvas.latchKeys();
            screen.logicTick();
            ++BaseCanvas.frameCounter;
            screen.paint(g);
        }
    }

    static void press(final int gameAction) {
        screen.keyPressed(screen.getKeyCode(gameAction));
    }

    static void release(final int gameAction) {
        screen.keyReleased(screen.getKeyCode(gameAction));
    }

    static BoardState player() {
        return BoardState.player;
    }

    static final int RIGHT = Canvas.RIGHT, LEFT = Canvas.LEFT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
}
