import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 16 on level 2: the item boxes' power-ups 2 and 3, and Power Up, throw their own shots. */
public class ShotsTest {
    /** Throws, and returns the projectile's action once it has left the hand. */
    static int throwShot() {
        Play.press(Play.FIRE);
        Play.step(1);
        Play.release(Play.FIRE);
        Play.step(8);
        return BoardState.actors[BoardState.currentIndex].actionId;
    }

    /** Waits for the item in that state (a broken box's) to land, and takes it. */
    static void take(final int action) {
        BoardState item = null;
        for (int i = 0; i < 40 && item == null; ++i) {
            Play.step(1);
            for (BoardState s = BoardState.head; s != null; s = s.next) {
                item = s.state == 11 && s.actionId == action ? s : item;
            }
        }
        Play.step(20);
        Play.player().setPosition(item.posX, Play.player().posY);
        Play.step(2);
    }

    @Test
    public void eachPowerUpThrowsItsShot() throws Exception {
        Play.level(2);
        final BoardState p = Play.player();
        p.setPosition(BaseCanvas.toFixed(140), p.posY);
        Play.step(2);
        assertEquals("plain throw", 2001, throwShot());
        take(2024);
        assertTrue("power-up 2", BoardState.isDirection(2));
        p.setPosition(BaseCanvas.toFixed(140), p.posY);
        Play.step(10);
        assertEquals(2006, throwShot());
        take(2026);
        assertTrue("power-up 3, from the box the shot went on to", BoardState.isDirection(3));
        // finishStage(3) puts the player in 400 as power-up 1 does: 401 and 402 throw nothing,
        // a jump leaves them.
        Play.step(20);
        assertEquals(401, p.actionId);
        Play.press(Play.UP);
        Play.step(2);
        Play.release(Play.UP);
        Play.step(30);
        assertEquals(2002, throwShot());
        BoardState.bonusReady = true;
        Play.step(20);
        assertEquals("Power Up", 2000, throwShot());
        BoardState.bonusReady = false;
    }
}
