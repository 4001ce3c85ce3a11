import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen: runs the level each logic tick and paints it.
 */
final class GameScreen extends BaseCanvas {
    static MIDlet midlet;

    GameScreen(final MIDlet midlet, final Display display) {
        super(display);
        GameScreen.midlet = midlet;
    }

    /** Called on every start of the MIDlet: shows the screen and lets the loop run again. */
    void onHide() {
        display.setCurrent(this);
    }

    void logicTick() {
    }

    protected void paint(final Graphics g) {
        graphics = g;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** Draws the head of a rising particle trail at ParticleTrail.lastX/lastY. */
    static void drawBottomPanel(final Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(ParticleTrail.lastX - 1, ParticleTrail.lastY - 1, 3, 3);
    }
}
