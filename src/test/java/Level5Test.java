/*
 * Runs level 5: the launcher that holds, swings and flings the player, then moving devices and
 * enemies. Most checks wait for an actionId with until instead of a fixed number of steps. at
 * places the player and runs one step, so the timing comes mostly from until's frame limits. row
 * gives the mean row of pixels of one value, which lets the plank test compare the two ends of a
 * rotated pattern.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Issue 19 on level 5: the launcher (type 81), devices (70, 52, 59, 60, 69 with 71) and enemies (58, 65). */
public class Level5Test {
    static final int GROUND = 0x10000, AIR = 0x20000;

    /**
     * Unlike DevicesTest.standAt, this keeps the given y and runs one step instead of five.
     */
    static BoardState at(final int x, final int y) {
        final BoardState p = Play.player();
        p.setPosition(BaseCanvas.toFixed(x), BaseCanvas.toFixed(y));
        BoardState.setTarget(p, true);
        Play.step(1);
        return p;
    }

    /** Steps until the object is in the action, at most frames; false if it never gets there. */
    static boolean until(final BoardState s, final int action, final int frames) {
        // Stops at the first frame where actionId matches, so it may run no step at all; after
        // frames steps without a match it returns false. For example, until(p, 51, 5) gives up
        // after five.
        for (int i = 0; i < frames && s.actionId != action; ++i) {
            Play.step(1);
        }
        return s.actionId == action;
    }

    /** The mean row of the pixels of that value in a w-wide image. */
    static double row(final int[] image, final int w, final int value) {
        double sum = 0;
        int n = 0;
        for (int i = 0; i < image.length; ++i) {
            if (image[i] == value) {
                // The row of index i is i / w by integer division; for example, index 130 in an
                // 8-wide image is row 16. With no matching pixel, n stays 0 and the result is NaN,
                // so every comparison with it is false.
                sum += i / w;
                ++n;
            }
        }
        return sum / n;
    }

    @Test
    public void launcherHoldsThePlayerSwingsAndFlingsItOutOfTheLevel() throws Exception {
        Play.level(5);
        final BoardState p = DevicesTest.standAt(2030);
        final BoardState launcher = BoardState.find(70, false);
        assertTrue("the player in its region: ready", until(launcher, 2002, 10));
        assertNotNull("its trigger zone found the ring on the flight", BoardState.find(72, false));
        Play.press(Play.RIGHT);
        assertTrue("walked into, it takes the player", until(p, 49, 20));
        Play.release(Play.RIGHT);
        assertEquals("held", 49, p.animPlayer.animId);
        assertTrue("and swings", until(launcher, 2004, 20));
        // counters[3] holds the swing angle; three steps must add 24, which is 8 a frame.
        final int angle = launcher.counters[3];
        Play.step(3);
        assertEquals("8 degrees a frame", angle + 24, launcher.counters[3]);
        assertEquals("the player is held", GROUND + 49, DevicesTest.state(p));
        // The key goes straight to the screen with no step, and until then steps until the player
        // reaches action 51.
        Play.screen.keyPressed(Canvas.KEY_NUM9);
        assertTrue("key 9 flings the player", until(p, 51, 5));
        Play.screen.keyReleased(Canvas.KEY_NUM9);
        final int vy = p.velocityY;
        assertTrue("up and back, to the left", vy < 0 && p.velocity < 0);
        assertEquals("flying", 51, p.animPlayer.animId);
        Play.step(5);
        // velocityY must be unchanged after five steps, which shows no gravity acts during the
        // flight.
        assertEquals("no gravity in the flight", vy, p.velocityY);
        assertTrue("the flight meets the relauncher, which flings the player on", until(p, 50, 20));
        assertEquals(AIR + 50, DevicesTest.state(p));
        // The relauncher sends the player left at -76800, the same speed the mover's dash uses in
        // DevicesTest.
        assertEquals("left, as the item faces", -76800, p.velocity);
        Play.step(1);
        assertTrue("its pieces fly out and send rings to the HUD", DevicesTest.count(11) > 5);
        assertTrue("above the view's zone the level is passed", until(p, 52, 40));
        assertEquals(AIR + 52, DevicesTest.state(p));
        // Being passed must put the player in AIR + 52 and set GameScreen.scrollLock.
        assertTrue("its trigger zone's [19] sets scrollLock", GameScreen.scrollLock);
    }

    @Test
    public void devicesMoveAsTheirCodeSays() throws Exception {
        Play.level(5);
        BoardState p = at(200, 380);
        final BoardState spring = BoardState.find(13, false);
        assertTrue("landed on, the low spring is pressed", until(spring, 11, 20));
        assertTrue(until(p, 209, 10));
        // The expected value is -92160 + 10240 = -81920, which is the launch speed with one frame
        // of gravity already applied.
        assertEquals("and launches the player less high than type 14 (a frame's gravity on)", -92160 + 10240, p.velocityY);

        p = at(470, 380);
        p.velocityY = 0;
        final BoardState plank = BoardState.find(15, false);
        Play.step(4);
        // The plank's attributes[7] picks its line in shapePoints; entries [1] and [3] are
        // compared as the y of its two ends.
        final int[] line = GameScreen.shapePoints[plank.attributes[7]];
        assertTrue("stood on right of its middle, the plank tilts that way", plank.counters[0] > 0 && line[3] > line[1]);
        final int[] box = new int[4];
        // A 4x2 pattern of ones over twos is rotated by angleRange minus the plank's tilt. box[2]
        // is then passed to row as the width of the result, and the twos' mean row must be lower
        // than the ones'.
        final int[] turned = GameScreen.rotate(new int[] {1, 1, 1, 1, 2, 2, 2, 2}, 8, 1, 4, 0, BaseCanvas.angleRange - plank.counters[0], box);
        assertTrue("and is drawn so: its right end lower", row(turned, box[2], 2) > row(turned, box[2], 1));

        at(700, 431);
        final BoardState block = BoardState.find(20, false);
        assertTrue("the block runs down to the ground", until(block, 2001, 80));
        assertEquals(431, Level4Test.px(block.posY));
        assertEquals("and runs for the next node", 22, block.pathNodeId);
        assertTrue(until(block, 2000, 20));
        Play.step(10);
        assertTrue("back up", Level4Test.px(block.posY) < 400);

        at(900, 431);
        final BoardState row = BoardState.find(30, false);
        assertTrue(until(row, 2002, 80));
        // counters[1] is the columns' spacing in fixed point: 40 px when spread and 24 px when
        // closed.
        assertEquals("the columns spread to 40 px", 40, Level4Test.px(row.counters[1]));
        assertTrue(until(row, 2000, 80));
        assertEquals("and close to 24 px", 24, Level4Test.px(row.counters[1]));

        at(1100, 431);
        final BoardState hub = BoardState.find(40, false);
        final BoardState ball = BoardState.find(41, false);
        for (int i = 0; i < 10; ++i) {
            Play.step(1);
            final int dx = Level4Test.px(ball.posX - hub.posX), dy = Level4Test.px(ball.posY - hub.posY);
            // On each of ten frames, the ball's distance from the hub must be 40 px within 2.
            assertEquals("the hub turns its ball at its radius", 40, Math.sqrt(dx * dx + dy * dy), 2);
        }
    }

    @Test
    public void enemiesChargeAndFireAtThePlayerInSight() throws Exception {
        Play.level(5);
        at(1300, 431);
        final BoardState enemy = BoardState.find(50, false);
        assertTrue("the player ahead and in view: it sees him", until(enemy, 2003, 300));
        assertTrue("and charges", until(enemy, 2004, 20));
        // The charge speed is -23040, negative as with the leftward moves above, and the enemy
        // must stop within 10 px of 1360.
        assertEquals(-23040, enemy.velocity);
        assertTrue("to the end of its region", until(enemy, 2005, 30));
        assertEquals(1360, Level4Test.px(enemy.posX), 10);
        // Type-66 objects are counted as the launcher's shots: none while the player is at 1300
        // px, and at least one within 80 steps at 1700 px.
        assertEquals("out of its rect the launcher holds fire", 0, DevicesTest.count(66));
        at(1700, 431);
        for (int i = 0; i < 80 && DevicesTest.count(66) == 0; ++i) {
            Play.step(1);
        }
        assertTrue("in it, the launcher fires", DevicesTest.count(66) > 0);
    }
}
