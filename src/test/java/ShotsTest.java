/*
 * Checks which projectile action each power-up gives on level 2, and the wall hold of power-up 3
 * on level 3. throwShot taps FIRE and reads the action from the shot slot. cheat grants power-ups
 * through the debug keys. The wall test reads DevicesTest.state as category plus action.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Issue 16: power-ups 2 and 3 and Power Up throw their own shots; power-up 3 holds walls. */
public class ShotsTest {
    /**
     * The category that is added to an action number in DevicesTest.state, as in GROUND + 55.
     */
    static final int GROUND = 0x10000;

    /** Throws, and returns the projectile's action once it has left the hand. */
    static int throwShot() {
        Play.press(Play.FIRE);
        Play.step(1);
        Play.release(Play.FIRE);
        Play.step(8);
        // shotSlot selects the pool entry of the shot just thrown.
        return BoardState.shotPool[BoardState.shotSlot].actionId;
    }

    /** Page 2 of the debug cheats (free mode on and off around it), then key. */
    static void cheat(final int key) {
        // The debug keys only work while debugEnabled is set, and it is cleared again so that
        // later input plays normally.
        GameScreen.debugEnabled = true;
        DebugTest.key(Canvas.KEY_STAR);
        DebugTest.key(Canvas.KEY_NUM5);
        DebugTest.key(Canvas.KEY_NUM8);
        DebugTest.key(key);
        DebugTest.key(Canvas.KEY_STAR);
        GameScreen.debugEnabled = false;
        // 20 frames let the cheat's effect settle before the caller checks it.
        Play.step(20);
    }

    @Test
    public void eachPowerUpThrowsItsShot() throws Exception {
        Play.level(2);
        final BoardState p = Play.player();
        p.setPosition(BaseCanvas.toFixed(250), p.posY);
        Play.step(2);
        assertEquals("plain throw", 2001, throwShot());
        BoardState item = null;
        // Up to 20 frames for the box's item (type 11, action 2024) to appear after the plain
        // throw.
        for (int i = 0; i < 20 && item == null; ++i) {
            Play.step(1);
            for (BoardState s = BoardState.head; s != null; s = s.next) {
                item = s.objectType == 11 && s.actionId == 2024 ? s : item;
            }
        }
        p.setPosition(item.posX, item.posY);
        Play.step(20);
        assertTrue("the box's item gives power-up 2", BoardState.isPowerUp(2));
        assertEquals(2006, throwShot());
        cheat(Canvas.KEY_NUM7);
        assertTrue("power-up 3", BoardState.isPowerUp(3));
        assertEquals(2002, throwShot());
        cheat(Canvas.KEY_NUM1);
        assertTrue("Power Up", BoardState.bonusReady);
        assertEquals(2000, throwShot());
        // Cleared so that bonusReady does not stay set for the tests that follow.
        BoardState.bonusReady = false;
    }

    /** Falling against a wall, power-up 3 holds it (no gravity, 55); down slides (56). */
    @Test
    public void powerUpThreeHoldsAWall() throws Exception {
        Play.level(3);
        final BoardState p = DevicesTest.standAt(50);
        cheat(Canvas.KEY_NUM7);
        Play.press(Play.UP);
        // UP is held for 5 frames so the player leaves the ground before LEFT steers it into the
        // wall.
        Play.step(5);
        Play.press(Play.LEFT);
        Play.step(12);
        assertEquals("holds the level's left wall", GROUND + 55, DevicesTest.state(p));
        final int y = p.posY;
        // Holding the wall, posY stays the same over 5 more frames.
        Play.step(5);
        assertEquals("without falling", y, p.posY);
        Play.press(Play.DOWN);
        Play.step(3);
        assertEquals(GROUND + 56, DevicesTest.state(p));
        assertTrue("slides down", p.posY > y);
        // The keys are released in reverse order of pressing.
        Play.release(Play.DOWN);
        Play.release(Play.LEFT);
        Play.release(Play.UP);
    }
}
