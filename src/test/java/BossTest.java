import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.After;
import org.junit.Test;

/** Job 8: each boss, in an arena level of its own, runs its phases, hurts the player and is beaten. */
public class BossTest {
    static BoardState object(final int id) {
        // Objects are keyed by Integer id and are absent once removed.
        return (BoardState) GameScreen.liveObjects.get(new Integer(id));
    }

    /** Steps until the object is in the action (or, for -1, gone), at most n frames; true if so. */
    static boolean until(final int id, final int action, final int n) {
        for (int i = 0; i < n; ++i) {
            final BoardState b = object(id);
            // Action -1 means the wait is for the object to be gone.
            if (action == -1 ? b == null : b != null && b.actionId == action) {
                return true;
            }
            Play.step(1);
        }
        return false;
    }

    /** Steps until the player is hurt, at most n frames. */
    static boolean playerHurt(final int n) {
        // Lives serve as the player's rings here.
        final int rings = Play.player().lives;
        for (int i = 0; i < n && !hurt(rings); ++i) {
            Play.step(1);
        }
        return hurt(rings);
    }

    /** Knocked back, its rings lost, or caught (category 0x80000, a type-57 shot's bubble). */
    static boolean hurt(final int rings) {
        final BoardState p = Play.player();
        // Any one of the three signs counts as hurt.
        return p.actionId == 16 || p.lives != rings || p.category == 0x80000;
    }

    /** A live object of the type in the action, stepping until there is one (at most n frames). */
    static BoardState awaitObject(final int type, final int action, final int n) {
        for (int i = 0; i < n; ++i) {
            for (Enumeration e = GameScreen.liveObjects.elements(); e.hasMoreElements();) {
                final BoardState b = (BoardState) e.nextElement();
                if (b.objectType == type && b.actionId == action) {
                    return b;
                }
            }
            Play.step(1);
        }
        return null;
    }

    static void face(final int gameAction) {
        // A press held for one step turns the player without walking him far.
        Play.press(gameAction);
        Play.step(1);
        Play.release(gameAction);
    }

    /** The boss dies (1002), the death drawing removes it and the stage ends. */
    static void beaten(final int id, final int level) {
        // Allows at most 60 frames to die and 400 for removal. The two further steps let the level
        // change.
        assertTrue("dying", until(id, 1002, 60));
        assertTrue("the death drawing removes it", until(id, -1, 400));
        Play.step(2);
        assertTrue("the stage ends", GameScreen.levelIndex != level);
    }

    static void fire() {
        Play.press(Play.FIRE);
        // Fire is held for two steps so that the press is seen.
        Play.step(2);
        Play.release(Play.FIRE);
    }

    @After
    public void hurtAgain() {
        // Every test that turns hurting off gets it back, so later tests can be hurt.
        BoardState.noHurtCheat = false;
    }

    /** The boss's level, with rings in hand so that a hurt player lives on (LivesTest: no rings, death). */
    static void arena(final int n) throws Exception {
        Play.level(n);
        // 50 rings keep every hurt before the cheat from being fatal.
        Play.player().lives = 50;
    }

    /**
     * Boss 75 drops a power-up item at each hit (spawnBomb(1)); power-up 1 does not throw, so the
     * test leaves it: the item is taken out and a power-up it gave is ended.
     */
    static void leavePowerUp() throws Exception {
        for (BoardState q = BoardState.head; q != null; q = q.next) {
            // Items of type 11 in actions 2014 or 2015 are taken out before the player can pick
            // them up.
            if (q.objectType == 11 && (q.actionId == 2014 || q.actionId == 2015)) {
                q.deactivate(true);
            }
        }
        if (!BoardState.isPowerUp(0)) {
            // setPowerUp is private, so it is reached by reflection. The player is then put in
            // state 65536.
            final java.lang.reflect.Method setPowerUp = BoardState.class.getDeclaredMethod("setPowerUp", int.class);
            setPowerUp.setAccessible(true);
            setPowerUp.invoke(null, new Integer(0));
            BoardState.player.changeState(65536, 0, 0);
        }
    }

    @Test
    public void boss72ShootsBurstsThenFallsToFiveHitsWhileOpen() throws Exception {
        arena(6);
        assertTrue(until(10, 3007, 100));
        assertTrue("its shots hurt", playerHurt(200));
        // Turned on only after a hurt is seen, so that later steps cannot end the player.
        BoardState.noHurtCheat = true;
        Play.step(40);
        // At x 120 and facing right, fire reaches the boss while it is open (3010).
        Play.player().setPosition(BaseCanvas.toFixed(120), Play.player().posY);
        face(Play.RIGHT);
        for (int hit = 1; hit <= 5; ++hit) {
            assertTrue(until(10, 3010, 600));
            fire();
            Play.step(10);
            assertEquals(5 - hit, object(10).lives);
        }
        beaten(10, 6);
    }

    @Test
    public void boss75ShootsDivesDropsAndFallsToFiveHits() throws Exception {
        arena(7);
        assertTrue("aims, then shoots from the top", until(10, 2002, 100));
        assertTrue("its shots hurt", playerHurt(300));
        BoardState.noHurtCheat = true;
        assertTrue("dives across", until(10, 2004, 600));
        for (int hit = 1; hit <= 5; ++hit) {
            assertTrue("drops", until(10, 2008, 1500));
            final BoardState boss = object(10);
            // Places the player 36 px on the inner side of the boss and facing it.
            final boolean left = boss.posX > BaseCanvas.toFixed(120);
            Play.player().setPosition(boss.posX + BaseCanvas.toFixed(left ? -36 : 36), Play.player().posY);
            leavePowerUp();
            face(left ? Play.RIGHT : Play.LEFT);
            // Waits for the boss to come below y 250, for at most 40 frames.
            for (int i = 0; i < 40 && boss.posY < BaseCanvas.toFixed(250); ++i) {
                Play.step(1);
            }
            fire();
            Play.step(6);
            // Hits one to four leave it hurt (2014). The fifth goes straight to dying.
            assertEquals(hit < 5 ? 2014 : 1002, boss.actionId);
            leavePowerUp();
        }
        beaten(10, 7);
    }

    @Test
    public void boss77SweepsFiresMissilesDropsRocksAndFallsToFiveBlasts() throws Exception {
        arena(8);
        assertTrue("sweeps", until(10, 2004, 100));
        assertTrue("fires a missile", until(10, 2010, 200));
        assertTrue("drops rocks", awaitObject(80, 2002, 100) != null);
        assertTrue("its missile hurts", playerHurt(400));
        BoardState.noHurtCheat = true;
        for (int hit = 1; hit <= 5; ++hit) {
            final BoardState missile = awaitObject(66, 2000, 800);
            // Moving the missile onto the boss lets its own blast take a life.
            missile.setPosition(object(10).posX, object(10).posY);
            Play.step(3);
            assertEquals("its blast hurts the boss", 5 - hit, object(10).lives);
        }
        beaten(10, 8);
    }

    @Test
    public void boss67IsKnockedOntoItsTrapdoorsByItsOwnShotsThreeTimes() throws Exception {
        arena(9);
        assertTrue("throws a shot", until(10, 3006, 60));
        assertTrue("its shots hurt", playerHurt(100));
        // Reloads the level after the hurt, so the phases start from the first.
        arena(9);
        BoardState.noHurtCheat = true;
        for (int phase = 2; phase <= 4; ++phase) {
            // counters[8] holds the boss's phase. Fire is pressed only for a type-57 shot in
            // action 2006 with counters[0] at 0 within 50 px of the player.
            for (int i = 0; i < 2000 && object(10).counters[8] < phase; ++i) {
                final BoardState shot = awaitObject(57, 2006, 1);
                if (shot != null && shot.counters[0] == 0 && Math.abs(shot.posX - Play.player().posX) < BaseCanvas.toFixed(50)) {
                    fire();
                }
                Play.step(1);
            }
            assertEquals("a shot thrown back knocks it onto the open trapdoors: next phase", phase, object(10).counters[8]);
        }
        beaten(10, 9);
    }

    @Test
    public void boss89SendsRamsAndDropsThenLowersItsHeadToFiveDives() throws Exception {
        arena(10);
        assertTrue("sends its rams", until(10, 2003, 60));
        assertTrue("they hurt", playerHurt(200));
        arena(10);
        BoardState.noHurtCheat = true;
        assertTrue("lets drops fall", until(10, 2013, 400));
        for (int hit = 1; hit <= 5; ++hit) {
            final BoardState head = awaitObject(90, 2003, 1500);
            // 50 px above the lowered head, the held DOWN makes a dive onto it.
            Play.player().setPosition(head.posX, head.posY - BaseCanvas.toFixed(50));
            Play.press(Play.DOWN);
            Play.step(10);
            Play.release(Play.DOWN);
            assertEquals("a dive on the lowered head", 5 - hit, object(10).lives);
        }
        beaten(10, 10);
    }

    /** Boss 84: one life a dive while it lands (2007, 2030), none more while hurt (3004); at 0 it flees and comes back riding. */
    @Test
    public void boss84SummonsMinionsShootsAndFleesAfterFiveDives() throws Exception {
        arena(11);
        assertTrue("summons its minions", until(10, 2024, 60));
        assertTrue("they hurt", playerHurt(300));
        arena(11);
        BoardState.noHurtCheat = true;
        assertTrue("sends them", until(10, 2027, 200));
        final BoardState boss = object(10);
        for (int hit = 1; hit <= 5; ++hit) {
            // Waits at most 800 frames for it to land in either action.
            for (int i = 0; i < 800 && boss.actionId != 2007 && boss.actionId != 2030; ++i) {
                Play.step(1);
            }
            Play.player().setPosition(boss.posX, boss.posY - BaseCanvas.toFixed(60));
            Play.press(Play.DOWN);
            Play.step(4);
            Play.release(Play.DOWN);
            Play.step(10);
            assertEquals("a dive while it lands", 5 - hit, boss.lives);
        }
        assertTrue("it flees and comes back riding its parts", until(10, 2062, 200));
        // Object 11 is the exit it brings out.
        assertNotNull("having brought out the exit", object(11));
    }

    /**
     * Steps at most n frames, the player walking right of x 120 against the ride's scroll; returns
     * the player once hurt or, for a shot, a shot rolling left of x 150 (null when none came).
     */
    static BoardState keepUp(final int n, final boolean shot) {
        final int rings = Play.player().lives;
        BoardState found = null;
        for (int i = 0; i < n && found == null; ++i) {
            // Walks right only while left of x 120, so the player holds his place against the
            // scroll.
            if (Play.player().posX < BaseCanvas.toFixed(120)) {
                Play.press(Play.RIGHT);
            } else {
                Play.release(Play.RIGHT);
            }
            Play.step(1);
            if (!shot && hurt(rings)) {
                found = Play.player();
            }
            for (BoardState o = BoardState.head; shot && o != null; o = o.next) {
                // A shot counts once it is type 10 in action 202, below y 270 and left of x 150.
                if (o.objectType == 10 && o.actionId == 202 && o.posY > BaseCanvas.toFixed(270) && o.posX < BaseCanvas.toFixed(150)) {
                    found = o;
                }
            }
        }
        Play.release(Play.RIGHT);
        return found;
    }

    /** Boss 94, the parts boss 84 rides: they shoot and ram; three kicked shells collapse them, then they rise. */
    @Test
    public void boss94PartsHurtAndCollapseAfterThreeKickedShells() throws Exception {
        arena(11);
        assertTrue(until(10, 2027, 200));
        final BoardState boss = object(10);
        // As the fifth dive leaves it.
        boss.lives = 0;
        // Sets the state the fifth dive would leave, so the ride starts without five dives.
        boss.changeState(0, 3004, 0);
        assertTrue(until(10, 2062, 100));
        Play.step(1);
        // attributes[14] holds the id of the lower part.
        final BoardState lower = BoardState.find(boss.attributes[14], false);
        assertEquals(2013, lower.actionId);
        Play.player().setPosition(BaseCanvas.toFixed(150), Play.player().posY);
        assertNotNull("their shots and the arm hurt", keepUp(300, false));
        BoardState.noHurtCheat = true;
        int hits = 0;
        // At most ten tries are given for three kicked shells.
        for (int n = 0; n < 10 && hits < 3; ++n) {
            final BoardState shot = keepUp(400, true);
            face(Play.LEFT);
            Play.step(8);
            // A throw makes the shot a shell and kicks it away, to the left.
            Play.player().setPosition(shot.posX + BaseCanvas.toFixed(40), Play.player().posY);
            fire();
            for (int i = 0; i < 20 && lower.actionId != 2014; ++i) {
                Play.step(1);
            }
            hits += lower.actionId == 2014 ? 1 : 0;
        }
        assertTrue("the third shell collapses them", until(10, 2070, 20));
        assertEquals(3, lower.lives);
        assertTrue("the boss is down on them", until(10, 2072, 30));
        assertTrue(until(10, 2062, 60));
        for (int i = 0; i < 10 && lower.actionId != 2017; ++i) {
            Play.step(1);
        }
        assertEquals("then they rise", 2017, lower.actionId);
        // At x 224 the player reaches the exit.
        Play.player().setPosition(BaseCanvas.toFixed(224), Play.player().posY);
        Play.step(4);
        assertTrue("the exit ends the stage", GameScreen.levelIndex != 11);
    }
}
