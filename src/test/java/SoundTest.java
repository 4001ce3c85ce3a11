/*
 * Checks that sounds really reach the end of playback. playsToItsEnd attaches a listener to
 * GameScreen.player and waits up to 3 s for END_OF_MEDIA. Each test sets player to null first, so
 * a non-null player afterwards proves a new sound was started.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Job 14: the sounds play through MicroEmulator's media API (an ALSA null device in the tests). */
public class SoundTest {
    /** True once the sound GameScreen started last has played to its end. */
    static boolean playsToItsEnd() throws InterruptedException {
        // A one-element array, because the anonymous listener cannot assign a local variable.
        final boolean[] end = new boolean[1];
        GameScreen.player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(final Player p, final String event, final Object data) {
                // The OR keeps the flag set once the end has been seen, whatever events come after
                // it.
                end[0] |= PlayerListener.END_OF_MEDIA.equals(event);
            }
        });
        // 60 polls of 50 ms, up to 3 s.
        for (int i = 0; i < 60 && !end[0]; ++i) {
            Thread.sleep(50);
        }
        return end[0];
    }

    @Test
    public void aCollectedRingPlaysItsSound() throws Exception {
        Play.level(1);
        GameScreen.player = null;
        // x 90 px on level 1 takes the player into a ring within the 5 frames.
        Play.player().setPosition(BaseCanvas.toFixed(90), Play.player().posY);
        Play.step(5);
        assertNotNull(GameScreen.player);
        assertTrue(playsToItsEnd());
    }

    @Test
    public void eachSoundTheCodePlaysIsThere() throws Exception {
        // The sound ids the game plays, each started directly without gameplay.
        final int[] ids = {2, 3, 6, 18, 20, 21, 22};
        for (int i = 0; i < ids.length; ++i) {
            GameScreen.player = null;
            GameScreen.playSound(ids[i]);
            assertTrue("sound " + ids[i], GameScreen.player != null && playsToItsEnd());
        }
    }
}
