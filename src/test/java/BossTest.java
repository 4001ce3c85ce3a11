import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 8: each boss, in an arena level of its own, runs its phases, hurts the player and is beaten. */
public class BossTest {
    static BoardState object(final int id) {
        return (BoardState) GameScreen.imageCache.get(new Integer(id));
    }

    /** Steps until the object is in the action (or, for -1, gone), at most n frames; true if so. */
    static boolean until(final int id, final int action, final int n) {
        for (int i = 0; i < n; ++i) {
            final BoardState b = object(id);
            if (action == -1 ? b == null : b != null && b.actionId == action) {
                return true;
            }
            Play.step(1);
        }
        return false;
    }

    /** Steps until the player is hurt (knocked back, action 16), at most n frames. */
    static boolean playerHurt(final int n) {
        for (int i = 0; i < n && Play.player().actionId != 16; ++i) {
            Play.step(1);
        }
        return Play.player().actionId == 16;
    }

    static void fire() {
        Play.press(Play.FIRE);
        Play.step(2);
        Play.release(Play.FIRE);
    }

    @After
    public void hurtAgain() {
        BoardState.alerted = false;
    }

    @Test
    public void boss72ShootsBurstsThenFallsToFiveHitsWhileOpen() throws Exception {
        Play.level(3);
        assertTrue(until(10, 3007, 100));
        assertTrue("its shots hurt", playerHurt(200));
        BoardState.alerted = true;
        Play.step(40);
        Play.player().setPosition(BaseCanvas.toFixed(120), Play.player().posY);
        Play.press(Play.RIGHT);
        Play.step(1);
        Play.release(Play.RIGHT);
        for (int hit = 1; hit <= 5; ++hit) {
            assertTrue(until(10, 3010, 600));
            fire();
            Play.step(10);
            assertEquals(5 - hit, object(10).lives);
        }
        assertTrue("3004, then dying", until(10, 1002, 5));
        assertTrue("the death drawing removes it", until(10, -1, 400));
        Play.step(2);
        assertTrue("the stage ends", GameScreen.levelIndex != 3);
    }
}
