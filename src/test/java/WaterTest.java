import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: level 2's pool (type 51 zone, surface shape flag 0x40): in, up out of it, back in, out beside it. */
public class WaterTest {
    /**
     * Category of the swimming states; state values add the action, as SWIM + 304.
     */
    static final int SWIM = 0x70000;

    /** Up strokes (a press, held) until the player's feet are above the water line; false after n. */
    static boolean strokeOut(final BoardState p, final int n) {
        // y grows downward, so feet above the water line means posY below waterSurfaceY.
        for (int i = 0; i < n && p.posY >= BoardState.waterSurfaceY; ++i) {
            Play.press(Play.UP);
            // One stroke: up held 6 frames, then 2 frames released.
            Play.step(6);
            Play.release(Play.UP);
            Play.step(2);
        }
        return p.posY < BoardState.waterSurfaceY;
    }

    @Test
    public void playerSwimsUpOutOfThePoolFallsBackInAndFallsOutBesideIt() throws Exception {
        Play.level(2);
        final BoardState p = DevicesTest.standAt(712);
        assertEquals("standing in the pool, the player swims", SWIM, p.category);
        assertEquals(376, BaseCanvas.fromFixed(BoardState.waterSurfaceY));
        assertTrue("up at the surface lifts the player 30 px out of it", strokeOut(p, 10));
        for (int i = 0; i < 60 && DevicesTest.state(p) != SWIM + 304; ++i) {
            Play.step(1);
        }
        assertEquals("it falls back onto the water and in, 30 px under its line", SWIM + 304, DevicesTest.state(p));
        // 406 is the 376 px surface plus 30.
        assertTrue(BaseCanvas.fromFixed(p.posY) >= 406);
        // Left stays held so the strokes carry the player toward the pool's left edge.
        Play.press(Play.LEFT);
        assertTrue(strokeOut(p, 10));
        // Out of the water the player still swims; its last stroke ends at its top (the record's
        // follow-on): it falls.
        for (int i = 0; i < 10 && (p.posX > BaseCanvas.toFixed(652) || p.actionId != 301); ++i) {
            Play.press(Play.UP);
            Play.step(6);
            Play.release(Play.UP);
            Play.step(2);
        }
        // Up to 30 frames for the swim state to end.
        for (int i = 0; i < 30 && p.category == SWIM; ++i) {
            Play.step(1);
        }
        Play.release(Play.LEFT);
        assertEquals("and falls beside the pool", DevicesTest.AIR + 209, DevicesTest.state(p));
        // Left of x 664, beside the pool.
        assertTrue(BaseCanvas.fromFixed(p.posX) < 664);
    }

    /** Issue 16: the pool's item, taken while swimming, gives form 557: power-up 4, and 5 while it dashes. */
    @Test
    public void theWaterFormSwimsAndDashes() throws Exception {
        Play.level(2);
        final BoardState p = DevicesTest.standAt(712);
        // Up to 4 up taps while still swimming and before action 320, to reach the pool's item.
        for (int i = 0; i < 4 && p.category == SWIM && p.actionId < 320; ++i) {
            DevicesTest.tap(Play.UP);
            Play.step(4);
        }
        Play.step(6);
        assertEquals("the form swims", SWIM + 325, DevicesTest.state(p));
        assertTrue(BoardState.isPowerUp(4));
        DevicesTest.tap(Play.FIRE);
        Play.step(4);
        assertEquals("and dashes", SWIM + 323, DevicesTest.state(p));
        assertTrue(BoardState.isPowerUp(5));
    }
}
