/*
 * Tests level 2's devices by placing the player with standAt, stepping the game frame by frame,
 * and then reading object state: category plus actionId, counters, statuses and counts of live
 * objects. Other test classes call standAt, exitLevel1, tap, state and count, so changing their
 * timing changes those tests as well. Every test starts from Play.level(2). The static
 * BoardState.switchState is cleared by hand at the start and end of the test that changes it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7 on level 2: doors, switch and gravity zone, swing anchor, spawner, shooter, falling bridge, mover. */
public class DevicesTest {
    /**
     * Category values that state adds to an actionId; for example, SWING + 501 is one category
     * plus one action.
     */
    static final int GROUND = 0x10000, AIR = 0x20000, SWING = 0x90000, BUBBLE = 0x80000;

    /** Puts the player on the ground at x, with the camera on it, and lets the level settle. */
    static BoardState standAt(final int x) {
        final BoardState p = Play.player();
        // Every caller gets the same y of 431 px. setTarget puts the camera on the player, and the
        // five steps let nearby objects spawn and start before anything is read.
        p.setPosition(BaseCanvas.toFixed(x), BaseCanvas.toFixed(431));
        BoardState.setTarget(p, true);
        Play.step(5);
        return p;
    }

    /** Stands at level 1's exit until the auto-scroll zone has brought it into view and it acts. */
    static void exitLevel1() {
        standAt(1370);
        // Capped at 200 steps, so a level that never ends fails at the caller's asserts instead of
        // hanging; the loop stops as soon as levelIndex leaves 1.
        for (int i = 0; i < 200 && GameScreen.levelIndex == 1; ++i) {
            Play.step(1);
        }
    }

    static void tap(final int gameAction) {
        Play.press(gameAction);
        Play.step(1);
        // No step follows the release, so the key is seen as up at the caller's next Play.step.
        Play.release(gameAction);
    }

    static int state(final BoardState s) {
        // Folds category and actionId into one int so that a single assertEquals checks both; for
        // example, GROUND + 47 is 0x10000 + 47 = 65583.
        return s.category + s.actionId;
    }

    @Test
    public void doorTakesThePlayerToItsExitDoorWhichHidesAgain() throws Exception {
        Play.level(2);
        // Away from a door, UP must start a jump; the 40 steps that follow let the player come
        // down before standAt moves him.
        tap(Play.UP);
        assertEquals("up away from a door is a jump", AIR, Play.player().category);
        Play.step(40);
        final BoardState p = standAt(165);
        tap(Play.UP);
        Play.step(2);
        // The object found with id 11 is checked as the exit door: the player must arrive at x
        // 1360 px, and status 32 must be clear, then set again within 20 steps.
        final BoardState exit = BoardState.find(11, false);
        assertEquals(1360, BaseCanvas.fromFixed(p.posX));
        assertFalse("the exit door shows", exit.hasStatus(32));
        Play.step(20);
        assertTrue("and hides once the player is out", exit.hasStatus(32));
        assertEquals(GROUND, state(p));
    }

    @Test
    public void switchTurnsGravityOverInItsZone() throws Exception {
        Play.level(2);
        // switchState is static and outlives other tests, so it is reset here and again at the
        // end.
        BoardState.switchState = 0;
        final BoardState p = Play.player();
        Play.press(Play.RIGHT);
        Play.step(16);
        Play.release(Play.RIGHT);
        assertEquals("the switch takes the player", GROUND + 47, state(p));
        Play.step(12);
        assertEquals("and turns on", 1, BoardState.switchState);
        Play.step(30);
        // Status 2048 on the player marks the turned-over gravity; in that zone the player must
        // stand at y 289 px, and 431 px once he is back out.
        assertTrue("in the zone (2 + 1 = 3) gravity is over", p.hasStatus(2048));
        assertEquals("the player stands under the ceiling", 289, BaseCanvas.fromFixed(p.posY));
        Play.press(Play.RIGHT);
        Play.step(15);
        Play.release(Play.RIGHT);
        Play.step(30);
        assertFalse("out of the zone it is back", p.hasStatus(2048));
        assertEquals(431, BaseCanvas.fromFixed(p.posY));
        BoardState.switchState = 0;
    }

    @Test
    public void anchorSwingsThePlayerUntilUpOrItsLapsRunOut() throws Exception {
        Play.level(2);
        final BoardState p = standAt(815);
        final BoardState anchor = BoardState.find(23, false);
        tap(Play.UP);
        Play.step(3);
        assertEquals("caught at the anchor", SWING + 501, state(p));
        Play.step(40);
        // The anchor's counters[3] counts the laps left: 3 when full, 2 after one lap, and 3 again
        // once UP lets go.
        assertEquals("a lap used", 2, anchor.counters[3]);
        tap(Play.UP);
        assertEquals("up lets go", AIR, p.category);
        assertEquals("and the laps are back", 3, anchor.counters[3]);

        Play.step(40);
        standAt(815);
        tap(Play.UP);
        // Spare lives sit in ammoCounts[1]. Reaching state SWING + 503 after three laps does not
        // take one yet; it is taken only within the next 30 steps.
        final int spares = BoardState.ammoCounts[1];
        Play.step(40);
        assertEquals(SWING + 501, state(p));
        Play.step(80);
        assertEquals("three laps, then spun into it", SWING + 503, state(p));
        assertEquals(spares, BoardState.ammoCounts[1]);
        Play.step(30);
        assertEquals("which costs a spare life", spares - 1, BoardState.ammoCounts[1]);
        assertTrue("and drops the player", p.category != SWING);
    }

    /** The live objects of that type. */
    static int count(final int type) {
        int n = 0;
        // Scans the whole live list from head through next and counts objects of that objectType;
        // an empty list gives 0.
        for (BoardState s = BoardState.head; s != null; s = s.next) {
            n += s.objectType == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void spawnerKeepsUpToItsCountOfWalkers() throws Exception {
        Play.level(2);
        standAt(250);
        assertEquals("one walker at once", 1, count(10));
        Play.step(70);
        // Walkers (type 10) go from 1 to 2 after 70 steps and stop at 3. Removing one with
        // deactivate must let a third come back within 62 steps.
        assertEquals("the next 3 s later", 2, count(10));
        Play.step(200);
        assertEquals("no more than attributes[13]", 3, count(10));
        for (BoardState s = BoardState.head; s != null; s = s.next) {
            if (s.objectType == 10) {
                s.deactivate(true);
                break;
            }
        }
        assertEquals(2, count(10));
        Play.step(62);
        assertEquals("a walker gone makes room for one more", 3, count(10));
    }

    @Test
    public void shotShutsThePlayerInABubbleThatFirePressesOpen() throws Exception {
        Play.level(2);
        final BoardState p = standAt(560);
        // Waits up to 100 steps for a shot to put the player in the BUBBLE category. Eight steps
        // then take action 44 to 45, and three FIRE taps plus one step take it to 46.
        for (int i = 0; i < 100 && p.category != BUBBLE; ++i) {
            Play.step(1);
        }
        assertEquals("caught by a shot", BUBBLE + 44, state(p));
        Play.step(8);
        assertEquals("shut in", BUBBLE + 45, state(p));
        tap(Play.FIRE);
        tap(Play.FIRE);
        tap(Play.FIRE);
        Play.step(1);
        assertEquals("three presses open the 3-s bubble", BUBBLE + 46, state(p));
    }

    @Test
    public void bridgeBlockFallsOnceStoodOnAndComesBack() throws Exception {
        Play.level(2);
        final BoardState p = standAt(900);
        p.setPosition(BaseCanvas.toFixed(966), BaseCanvas.toFixed(380));
        Play.step(6);
        // supportId names the object under the player. Its attributes array is kept because
        // layout[1] is later the id used to find the block that returns.
        final BoardState block = BoardState.find(p.supportId, false);
        assertEquals("the player stands on a block", 41, block.objectType);
        final short[] layout = block.attributes;
        Play.step(12);
        assertTrue("which shook, then fell", block.posY > BaseCanvas.toFixed(410));
        Play.step(20);
        assertEquals("the player on the ground below", 431, BaseCanvas.fromFixed(p.posY));
        final BoardState back = BoardState.find(layout[1], false);
        assertEquals("the block is back in place", 400, BaseCanvas.fromFixed(back.posY));
        // Action 2000 is the returned block's resting action, the same value the mover test
        // expects once the mover is home.
        assertEquals(2000, back.actionId);
    }

    @Test
    public void moverComesOutDashesAcrossAndHidesAtHome() throws Exception {
        Play.level(2);
        final BoardState mover = BoardState.find(32, false);
        assertTrue("always live, hidden at home", mover.hasStatus(32));
        // minX and maxX record the furthest points reached over 40 steps; a dash counts only in
        // action 2002 at speed 76800 in either direction.
        int minX = mover.posX, maxX = mover.posX;
        boolean dashed = false;
        for (int i = 0; i < 40; ++i) {
            Play.step(1);
            minX = Math.min(minX, mover.posX);
            maxX = Math.max(maxX, mover.posX);
            dashed |= mover.actionId == 2002 && Math.abs(mover.velocity) == 76800;
        }
        // The far left point must be within 2 px of 1100.
        assertEquals("crept to one end of its region", 1100, BaseCanvas.fromFixed(minX), 2);
        assertTrue("dashed to the other", BaseCanvas.fromFixed(maxX) > 1240);
        assertTrue(dashed);
        Play.step(10);
        assertEquals("home, hidden", 2000, mover.actionId);
        assertTrue(mover.hasStatus(32));
    }
}
