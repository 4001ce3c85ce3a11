/*
 * Drives level 1 frame by frame through Play to check what an enemy's touch does to the player.
 * touchEnemy puts the player beside enemy 10 for one frame. die steps until that enemy is on
 * screen, then zeroes lives and blinkTimer so the touch is fatal, and waits until Play.player()
 * returns a new object. Both tests share the game's static state, so each begins with
 * Play.level(1).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5 on level 1: contact damage, death, restart at the checkpoint, the last life. */
public class LivesTest {
    /** Puts the player on the patrolling enemy (id 10), facing it, for one frame. */
    static void touchEnemy() {
        final BoardState enemy = (BoardState) GameScreen.liveObjects.get(new Integer(10));
        // 8 px to the enemy's left at its height, so a velocity below zero afterwards means moving
        // away from it.
        Play.player().setPosition(enemy.posX - BaseCanvas.toFixed(8), enemy.posY);
        Play.step(1);
    }

    static boolean onScreen(final BoardState s) {
        // Null counts as off screen, so callers keep stepping until the object exists. The view is
        // 240 px wide from cameraLeft, with both ends excluded.
        return s != null && s.posX > BoardState.cameraLeft && s.posX < BoardState.cameraLeft + BaseCanvas.toFixed(240);
    }

    static int scatteredRings() {
        int n = 0;
        for (BoardState s = BoardState.head; s != null; s = s.next) {
            // Walks the list from head through next and counts type-11 objects in action 2020.
            n += s.objectType == 11 && s.actionId == 2020 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void anEnemysTouchScattersTheRingsBlinksAndKnocksBack() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        assertEquals("rings at the start", 3, p.lives);
        touchEnemy();
        assertEquals(0, p.lives);
        // All 3 rings leave the player: lives falls from 3 to 0 and 3 scattered rings appear.
        assertEquals(3, scatteredRings());
        assertTrue("blinks", BoardState.blinkTimer > 0);
        assertEquals("hurt", ConstantTables2.AIR + 16, p.category + p.actionId);
        assertTrue("knocked back, away from the enemy", p.velocity < 0);
        touchEnemy();
        // blinkTimer is still above zero, so this second touch must not kill.
        assertNotEquals("no harm while blinking", ConstantTables2.DEAD, p.category);
    }

    /** Kills the player by the enemy's touch without rings, then steps until the level is back. */
    static void die() {
        final BoardState dead = Play.player();
        dead.setPosition(BaseCanvas.toFixed(150), dead.posY);
        // Gives enemy 10 up to 100 frames to come into view; a null lookup keeps the loop going.
        for (int i = 0; i < 100 && !onScreen((BoardState) GameScreen.liveObjects.get(new Integer(10))); ++i) {
            Play.step(1);
        }
        // With no rings and no blinking, the next touch is fatal.
        dead.lives = 0;
        BoardState.blinkTimer = 0;
        touchEnemy();
        assertEquals(ConstantTables2.DEAD, dead.category);
        // The restart replaces the player object, so the loop ends once Play.player() is no longer
        // the dead one.
        for (int i = 0; i < 100 && Play.player() == dead; ++i) {
            Play.step(1);
        }
    }

    @Test
    public void deathRestartsAtTheCheckpointAndTheLastLifeEndsTheGame() throws Exception {
        Play.level(1);
        // -1 lets the loop below notice the frame in which the checkpoint registers.
        GameScreen.checkpointId = -1;
        // One spare life: the first death uses it and the second ends the game.
        BoardState.ammoCounts[1] = 1;
        final BoardState p = Play.player();
        p.setPosition(BaseCanvas.toFixed(400), p.posY);
        for (int i = 0; i < 100 && GameScreen.checkpointId < 0; ++i) {
            Play.step(1);
        }
        assertEquals("the checkpoint came into view", 20, GameScreen.checkpointId);
        die();
        assertEquals("a spare life used", 0, BoardState.ammoCounts[1]);
        assertEquals(GameScreen.SCREEN_PLAY, GameScreen.screen);
        assertEquals("back at the checkpoint", 560, BaseCanvas.fromFixed(Play.player().posX));

        die();
        assertEquals("the last life leads to screen 15", 15, GameScreen.screen);
        assertEquals("GAME OVER", BaseCanvas.getText(15));
        // 20 frames without a key leave the game-over screen in place.
        Play.step(20);
        assertEquals("until a key", 15, GameScreen.screen);
        Play.press(Play.FIRE);
        Play.step(1);
        Play.release(Play.FIRE);
        assertEquals(GameScreen.SCREEN_PLAY, GameScreen.screen);
        assertEquals("a new game's lives", 2, BoardState.ammoCounts[1]);
        assertEquals("from the start", 48, BaseCanvas.fromFixed(Play.player().posX));
    }
}
