/*
 * Checks the peel of a beaten boss on level 6 by comparing painted frames. The boss is put into
 * action 1002 directly. counters[1] shows when blinking gives way to the peel, and changedAbove
 * measures the peel's drawing in a 48 by 48 px square on top of the boss's box. The test steps
 * until find(10, false) no longer returns the boss.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: the death peel of a beaten boss (data flag 1024, action 1002). */
public class PeelTest {
    /** Pixels in the 48 px above the object's box that differ between two frames (b null: that are black). */
    static int changedAbove(final int[] a, final int[] b, final BoardState o) {
        // Both values are converted from fixed point to pixels; bounds[1] is the box's top offset
        // from posY.
        final int x = BaseCanvas.fromFixed(o.posX), top = BaseCanvas.fromFixed(o.posY + o.bounds[1]);
        int n = 0;
        for (int y = top - 48; y < top; ++y) {
            // dx runs from -24 to 23, so the square is 48 px wide and centred on posX.
            for (int dx = -24; dx < 24; ++dx) {
                final int c = EffectsTest.at(a, x + dx, y);
                n += (b == null ? c == 0 : c != EffectsTest.at(b, x + dx, y)) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void beatenBossBlinksThenPeelsUpAndAwayAndIsRemoved() throws Exception {
        Play.level(6);
        final BoardState boss = BoardState.find(10, false);
        boss.changeState(0, 1002, 0);
        // 49 frames after the change, the blink is not yet over, so counters[1] is still 0.
        Play.step(49);
        final int[] blink = EffectsTest.frame();
        assertEquals("50 frames of blinking", 0, boss.counters[1]);
        Play.step(5);
        assertTrue("then the peel runs", boss.counters[1] > 0);
        final int[] peel = EffectsTest.frame();
        assertTrue("and draws its columns rising above the box", changedAbove(blink, peel, boss) > 0);
        // With b null, this counts black pixels, so a peel drawn with alpha 0 as black would fail.
        assertEquals("blended over the screen (alpha 0 left out, not black)", 0, changedAbove(peel, null, boss));
        // Gives up after 200 frames if the boss stays.
        for (int i = 0; i < 200 && BoardState.find(10, false) == boss; ++i) {
            Play.step(1);
        }
        assertNotSame("at its end the boss is removed", boss, BoardState.find(10, false));
    }
}
