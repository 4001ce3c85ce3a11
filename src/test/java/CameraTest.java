/*
 * Drives level 1 and checks the camera: following the player, holding inside a camera zone,
 * scrolling by itself along a zone's path, shaking when bricks break overhead, and an off-screen
 * enemy's pointer at the screen edge. Each test reloads the level and moves the player by key
 * presses or setPosition.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9 on level 1: follow, camera zones (hold, auto-scroll), shake, off-screen pointers. */
public class CameraTest {
    /**
     * Left edge of the view in pixels, from the fixed-point camera position.
     */
    static int viewX() {
        return BaseCanvas.fromFixed(BoardState.cameraLeft);
    }

    @Test
    public void theViewFollowsIsHeldInAZoneAndScrollsByItselfAlongAPath() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        Play.press(Play.RIGHT);
        Play.step(30);
        Play.release(Play.RIGHT);
        assertTrue("follows", viewX() > 0);
        Play.step(20);
        p.setPosition(BaseCanvas.toFixed(430), p.posY);
        Play.step(100);
        // The zone's right edge 440 less the 240-pixel view gives 200.
        assertEquals("held inside zone 30 (x 0..440)", 440 - 240, viewX());

        p.setPosition(BaseCanvas.toFixed(1300), p.posY);
        Play.step(1);
        assertEquals("zone 31 runs along its path", 32, BoardState.cameraZone.pathNodeId);
        final int x = viewX();
        Play.step(20);
        assertTrue("by itself", viewX() > x);
        Play.step(100);
        // The path ends at centre 1320, so the left edge is 1320 - 120 = 1200, within 2 pixels.
        assertEquals("to the path's end (centre 1320)", 1200, viewX(), 2);

        // Running back left, the player leaves the zone through its left edge, and the view,
        // following him again, keeps him in sight.
        Play.press(Play.LEFT);
        Play.step(80);
        Play.release(Play.LEFT);
        // A negative path node means no zone path steers the view any more.
        assertTrue(BoardState.cameraZone.pathNodeId < 0);
        assertTrue("in view", BaseCanvas.fromFixed(p.posX) > viewX());
    }

    @Test
    public void breakingBricksWithTheHeadShakesTheView() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        p.setPosition(BaseCanvas.toFixed(336), p.posY);
        // Lets the player settle before the camera top is recorded.
        Play.step(40);
        final int y = BoardState.cameraTop;
        boolean shook = false;
        Play.press(Play.UP);
        for (int i = 0; i < 30; ++i) {
            Play.step(1);
            // The shake may be over within the 30 frames, so any change counts, not the last
            // value.
            shook |= BoardState.cameraTop != y;
        }
        Play.release(Play.UP);
        assertEquals("a brick broke", -1, GameScreen.collisionTiles[22 * GameScreen.mapColumns + 21]);
        assertTrue(shook);
    }

    @Test
    public void anEnemyOffScreenShowsAPointerAtTheScreenEdge() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        p.setPosition(BaseCanvas.toFixed(820), p.posY);
        boolean shown = false, hidden = false;
        for (int i = 0; i < 500; ++i) {
            Play.step(1);
            final BoardState enemy = BossTest.object(22);
            final BoardState pointer = BoardState.rightPointer;
            if (enemy != null && pointer != null) {
                // Right of cameraLeft + 240 is past the view's right edge; the pointer should then
                // be in action 2012 at screen x 210.
                if (enemy.posX > BoardState.cameraLeft + BaseCanvas.toFixed(240)) {
                    shown |= pointer.actionId == 2012 && BaseCanvas.fromFixed(pointer.posX - BoardState.cameraLeft) == 210;
                } else if (LivesTest.onScreen(enemy) && enemy.velocity > 0) {
                    hidden |= pointer.actionId == 2011;
                }
            }
        }
        assertTrue("shown on its side while it is off screen", shown);
        assertTrue("hidden while it is on screen", hidden);
    }
}
