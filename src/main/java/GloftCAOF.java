import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCAOF extends MIDlet {
    static GameScreen gameScreen = null;
    static GloftCAOF instance = null;
    
    public GloftCAOF() {
        instance = this;
    }

    /**
     * The screen is built and initialised only on the first start; later starts after a pause
     * reuse it and only call onShow.
     */
    public final void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen(this, Display.getDisplay(this));
            gameScreen.init();
        }
        gameScreen.onShow();
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            BaseCanvas.release();
        }
    }
}
