/*
 * Checks three pickups on level 1: a ring, the item box, and the beam that gives a form. Each test
 * moves the player with setPosition, steps frames through Play, and reads static state from
 * BoardState and GameScreen. The item-box test also uses LivesTest.touchEnemy to show that
 * power-up 1 protects the player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6 on level 1: rings to the HUD, the item box's power-up 1 and the beam's form 551. */
public class PickupTest {
    @Test
    public void aRingFliesToTheHudAndCounts() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        final BoardState ring = BossTest.object(11);
        // Only x changes, so the player stays on its ground line and reaches the ring in one
        // frame.
        p.setPosition(ring.posX, p.posY);
        Play.step(1);
        // lives is the ring count here, 3 at the start plus this one.
        assertEquals("counted", 4, p.lives);
        assertEquals(ConstantTables2.TO_HUD, ring.category);
        Play.step(20);
        // The ring's height on screen is taken relative to cameraTop.
        assertTrue("rising to the HUD", BaseCanvas.fromFixed(ring.posY - BoardState.cameraTop) < 100);
        Play.step(20);
        assertNull("gone at the HUD", BossTest.object(11));
    }

    /** The box breaks under a thrown projectile and its item gives power-up 1 for 15 s. */
    @Test
    public void anItemBoxGivesPowerUpOneUntilItsTimeRunsOut() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        Play.press(Play.FIRE);
        Play.step(2);
        Play.release(Play.FIRE);
        BoardState item = null;
        // Up to 40 frames for the box's item (type 11, action 2014) to appear. The inner loop
        // keeps the last match in the list.
        for (int i = 0; i < 40 && item == null; ++i) {
            Play.step(1);
            for (BoardState s = BoardState.head; s != null; s = s.next) {
                item = s.objectType == 11 && s.actionId == 2014 ? s : item;
            }
        }
        // The item is released above the player, so it is stepped until it reaches the player's
        // height.
        while (item.posY < p.posY) {
            Play.step(1); // it lands, then runs along the ground
        }
        p.setPosition(item.posX, p.posY);
        Play.step(1);
        assertTrue("power-up 1", BoardState.isPowerUp(1));
        assertEquals(400, p.actionId);
        Play.step(5);
        assertNull("the box broke", BossTest.object(21));
        final int rings = p.lives;
        LivesTest.touchEnemy();
        assertEquals("an enemy's touch does no harm", rings, p.lives);
        // A removed enemy counts as beaten: 1002 stands in for its action, and otherwise its
        // action must be nonzero.
        assertNotEquals("and beats the enemy", 0, BossTest.object(10) == null ? 1002 : BossTest.object(10).actionId);
        // 7 frames have passed since the pickup (1 + 5 + touchEnemy's 1), so this brings the total
        // to 14000 ms.
        Play.step(14000 / BaseCanvas.FRAME_PERIOD - 7);
        assertTrue("still on at 14 s", BoardState.isPowerUp(1));
        Play.step(20);
        assertTrue("its time ran out", BoardState.isPowerUp(0));
        assertEquals(0, BoardState.powerUpEnergy);
    }

    @Test
    public void theBeamGivesAFormWhoseEnergyRunsOut() throws Exception {
        Play.level(1);
        final BoardState p = Play.player();
        p.setPosition(BaseCanvas.toFixed(760), p.posY);
        // Up to 200 frames for object 23 to come into view, then 10 more frames before walking
        // left into it.
        for (int i = 0; i < 200 && !LivesTest.onScreen(BossTest.object(23)); ++i) {
            Play.step(1);
        }
        Play.step(10);
        Play.press(Play.LEFT);
        for (int i = 0; i < 40 && p.category != ConstantTables2.FORM; ++i) {
            Play.step(1);
        }
        Play.release(Play.LEFT);
        assertEquals("the beam's touch", ConstantTables2.FORM, p.category);
        assertSame(GameScreen.sprites[22], p.sprite);
        // Moves the player well away from the beam so that the energy only drains.
        p.setPosition(BaseCanvas.toFixed(600), BaseCanvas.toFixed(380));
        Play.step(4);
        final int energy = BoardState.powerUpEnergy;
        Play.step(20);
        // 6 * 4 + 4 = 28 is 7 drops of 4 over these 20 frames; the delta of 4 allows one drop more
        // or fewer.
        assertEquals("4 off every 150 ms, away from the beam", energy - 6 * 4 - 4, BoardState.powerUpEnergy, 4);
        Play.step(100);
        assertNotEquals("out of energy", ConstantTables2.FORM, p.category);
        // Sprite 1 is back once the energy runs out.
        assertSame(GameScreen.sprites[1], p.sprite);
    }
}
