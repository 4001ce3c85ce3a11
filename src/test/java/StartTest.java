/*
 * Starts the GloftCAOF MIDlet once in MicroEmulator's headless mode, with record stores in memory
 * and a 240 by 320 screen. The instance is shared by all later tests, and Play uses start() too.
 * The test checks that frames tick while the game shows, stop after pauseApp with a Form in front,
 * resume after startApp, and that destroyApp ends the loop thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Job 1: GloftCAOF started as the phone starts it, in MicroEmulator's headless mode. */
public class StartTest {
    static MIDletAccess start() throws Exception {
        // Headless.main is run only once; later calls reuse the running instance.
        if (GloftCAOF.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GloftCAOF"});
        }
        return MIDletBridge.getMIDletAccess(GloftCAOF.instance);
    }

    /**
     * Polls every 50 ms for up to 10 s and returns the frames that passed, which may be more than
     * asked for.
     */
    static int waitFrames(int frames) throws InterruptedException {
        final int start = BaseCanvas.frameCounter;
        for (int i = 0; i < 200 && BaseCanvas.frameCounter < start + frames; ++i) {
            Thread.sleep(50);
        }
        return BaseCanvas.frameCounter - start;
    }

    @Test
    public void startPauseResumeDestroy() throws Exception {
        final MIDletAccess access = start();
        if (!BaseCanvas.loop.isAlive()) {
            ((BaseCanvas) GloftCAOF.gameScreen).init(); // a test run before this one (Play) stopped it
        }
        assertTrue(waitFrames(3) >= 3);
        assertSame(GloftCAOF.gameScreen, Display.getDisplay(GloftCAOF.instance).getCurrent());
        // graphics is non-null once the loop has painted.
        assertNotNull("the loop paints", BaseCanvas.graphics);

        final Display display = Display.getDisplay(GloftCAOF.instance);
        display.setCurrent(new Form("call"));
        access.pauseApp();
        // The first 200 ms let a tick already under way finish before the frame count is taken.
        Thread.sleep(200);
        final int paused = BaseCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals("no tick while hidden", paused, BaseCanvas.frameCounter);
        access.startApp();
        assertTrue("onShow lets the loop run again", waitFrames(3) >= 3);

        access.destroyApp(true);
        // Waits up to 2 s for the loop thread to end.
        BaseCanvas.loop.join(2000);
        assertFalse(BaseCanvas.loop.isAlive());
    }
}
