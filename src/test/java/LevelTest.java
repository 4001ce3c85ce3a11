/*
 * Checks level 1's basics. Objects must appear in GameScreen.liveObjects once the camera nears
 * them, keys must walk and jump the player, gravity must land him, and a wall must stop him. drawn
 * walks the draw-order list from headByZ to tell whether an object is in it. Positions are
 * compared in fixed point unless converted with BaseCanvas.fromFixed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2, 3 and 4 on level 1: spawning, player control, terrain and collision. */
public class LevelTest {
    static boolean drawn(final BoardState object) {
        // A linear scan that compares by identity; an empty list gives false.
        for (BoardState s = BoardState.headByZ; s != null; s = s.nextByZ) {
            if (s == object) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void objectsSpawnAsTheCameraReachesThemAndAreUpdated() throws Exception {
        Play.level(1);
        // liveObjects is keyed by Integer ids: 16 for the far ring and 10 for the enemy.
        final Integer farRing = new Integer(16);
        assertNull("the ring at x 824 waits off screen", GameScreen.liveObjects.get(farRing));
        final BoardState enemy = (BoardState) GameScreen.liveObjects.get(new Integer(10));
        final int enemyX = enemy.posX;
        Play.step(10);
        assertTrue("the enemy patrols", enemy.posX != enemyX);
        assertTrue(drawn(enemy));
        // Moving the player to x 700 px and running 150 steps gives the camera time to bring the
        // ring at x 824 into view.
        Play.player().setPosition(BaseCanvas.toFixed(700), Play.player().posY);
        Play.step(150);
        final BoardState ring = (BoardState) GameScreen.liveObjects.get(farRing);
        assertNotNull("spawned once in view", ring);
        assertTrue(drawn(ring));
    }

    @Test
    public void keysWalkAndJumpThePlayer() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        // ground is the settled starting y, used as the landing height after the jump.
        final int x = p.posX, ground = p.posY;
        Play.press(Play.RIGHT);
        Play.step(6);
        Play.release(Play.RIGHT);
        assertTrue("walks right", p.posX > x);
        Play.step(20);
        Play.press(Play.UP);
        Play.step(4);
        Play.release(Play.UP);
        assertTrue("the jump lifts it", p.posY < ground - BaseCanvas.toFixed(10));
        Play.step(60);
        assertEquals("and it lands again", ground, p.posY);
    }

    @Test
    public void gravityLandsOnAShapeAndWallsStop() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        final int ground = p.posY;
        p.setPosition(BaseCanvas.toFixed(100), BaseCanvas.toFixed(300));
        Play.step(2);
        assertTrue("falls", p.posY > BaseCanvas.toFixed(300));
        Play.step(60);
        // The fall from y 300 px must end at the same y the player started at.
        assertEquals("lands on the ground shape at y 432", ground, p.posY);
        Play.press(Play.LEFT);
        Play.step(60);
        Play.release(Play.LEFT);
        // posX + bounds[0] is taken as the player's left edge, which must be within 1 px of the
        // wall at x 32.
        assertEquals("the wall (x 32) stops it", 32, BaseCanvas.fromFixed(p.posX + p.bounds[0]), 1);
        // Six throws, each held for 2 steps with 12 more after, must leave the player still
        // stopped at the wall when he walks left again.
        for (int i = 0; i < 6; ++i) {
            Play.press(Play.FIRE);
            Play.step(2);
            Play.release(Play.FIRE);
            Play.step(12);
        }
        Play.press(Play.LEFT);
        Play.step(30);
        Play.release(Play.LEFT);
        assertEquals("throws at it leave it standing", 32, BaseCanvas.fromFixed(p.posX + p.bounds[0]), 1);
    }
}
