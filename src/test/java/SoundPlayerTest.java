/*
 * Checks SoundPlayer's timing with the "steps" data, whose frames last 1, 3 and 2 ticks of 62 ms.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPlayerTest {
    @Test
    public void stepsByDurationsThenFinishes() {
        final SoundPlayer player = new SoundPlayer(new Sprite().load("steps"), 0, 0);
        player.setAnimation(0, 1);
        // 61 ms stays in frame 0; the next 1 ms reaches 62 and moves on.
        player.update(61);
        assertEquals(0, player.frame);
        player.update(1);
        assertEquals("1 tick of 62 ms", 1, player.frame);
        player.update(185);
        assertEquals(1, player.frame);
        // Frame 1 needs 186 ms: 185 plus 124 passes it, leaving 123 of frame 2's 124 ms.
        player.update(1 + 123);
        assertEquals("3 ticks, then 2", 2, player.frame);
        assertFalse(player.isFinished());
        player.update(1);
        assertEquals(2, player.frame);
        assertTrue(player.isFinished());

        player.setAnimation(0, 1);
        assertEquals("a finished animation starts again", 0, player.frame);
        player.setAnimation(-1, 0);
        player.setAnimation(0, -1);
        // One loop is 6 ticks, 372 ms; 442 - 372 = 70 passes frame 0's 62 ms, landing on frame 1.
        player.update(6 * 62 + 70);
        assertEquals("looping wraps to the start", 1, player.frame);
        assertFalse(player.isFinished());
    }
}
