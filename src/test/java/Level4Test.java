import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7 on level 4: hazards, conveyor, charger, wheels, geyser and risers (types 33..50). */
public class Level4Test {
    static final int AIR = 0x20000;

    /** Puts the player, standing, at (x, y) with the camera on him, with rings to lose, and lets the level run. */
    static BoardState at(final int x, final int y) {
        final BoardState p = Play.player();
        // Standing state with no speed, so nothing from the previous check carries into the next.
        p.changeState(0x10000, 0, 0);
        p.velocity = 0;
        p.lives = 10;
        p.setPosition(BaseCanvas.toFixed(x), BaseCanvas.toFixed(y));
        BoardState.setTarget(p, true);
        Play.step(3);
        return p;
    }

    static BoardState find(final int type) {
        for (BoardState s = BoardState.head; s != null; s = s.next) {
            if (s.objectType == type) {
                return s;
            }
        }
        return null;
    }

    static int px(final int fixed) {
        return BaseCanvas.fromFixed(fixed);
    }

    @Test
    public void hazardsDevicesAndEnemiesDoWhatTheirCodeSays() throws Exception {
        Play.level(4);
        // The spiked block (37) holds the player it touches in the air (AIR + 39), then lets him fall.
        BoardState p = at(470, 431);
        final BoardState block = BoardState.find(12, false);
        // 20 px below the block's position, so the player touches it.
        p.setPosition(block.posX, block.posY + BaseCanvas.toFixed(20));
        Play.step(2);
        // Sampled after two frames, once the block has caught the player.
        final int heldY = p.posY;
        Play.step(8);
        assertEquals(AIR + 39, DevicesTest.state(p));
        assertEquals("held", heldY, p.posY);
        Play.step(8);
        assertTrue("then falls", p.posY > heldY);
        // The conveyor (33) carries what stands on it 60 px a second.
        p = at(644, 390);
        final int x0 = px(p.posX);
        Play.step(12);
        // 45 px in 12 frames at 60 px a second is 0.75 s, so these steps run 16 frames a second.
        // One px of slack is allowed.
        assertEquals(x0 + 45, px(p.posX), 1);
        // The charger (43) charges once the player is in its region, and its hit knocks him back.
        p = at(790, 431);
        final BoardState charger = BoardState.find(21, false);
        // Waits up to 30 frames for the charger's hit to throw the player into the air.
        for (int i = 0; i < 30 && p.category != AIR; ++i) {
            Play.step(1);
        }
        assertEquals(AIR + 16, DevicesTest.state(p));
        assertTrue("it came at him", px(charger.posX) < 940);
        // The geyser (50) spits three shots after each eruption.
        p = at(1760, 431);
        int shots = 0;
        // Stops at the first frame with shots and counts every type-50 object in action 206 in
        // that frame.
        for (int i = 0; i < 80 && shots == 0; ++i) {
            Play.step(1);
            for (BoardState s = BoardState.head; s != null; s = s.next) {
                shots += s.objectType == 50 && s.actionId == 206 ? 1 : 0;
            }
        }
        assertEquals(3, shots);
        // The spawner's risers (47) rise in strokes until their top meets the water surface, where
        // they pop at the water line (BoardState.waterSurfaceY, the pool's top while the player swims in it).
        at(2320, 420);
        BoardState riser = null;
        for (int i = 0; i < 60 && riser == null; ++i) {
            Play.step(1);
            riser = find(47);
        }
        final int startY = riser.posY;
        // Steps while the same riser is still the first type 47 on the list. Once it pops, find
        // returns another riser or null.
        for (int i = 0; i < 100 && riser == find(47); ++i) {
            Play.step(1);
        }
        assertNotSame("popped", riser, find(47));
        // The popped riser stopped at y 376, within 2 px.
        assertEquals(376, px(riser.posY), 2);
        assertTrue(riser.posY < startY);
    }

    @Test
    public void playersWeightTurnsTheSecondWheelAQuarterAndRollsIt() throws Exception {
        Play.level(4);
        at(2440, 431);
        final BoardState wheel = BoardState.find(80, false);
        final BoardState right = BoardState.find(83, false);
        final BoardState p = Play.player();
        // 40 px right of the right platform and 10 px above it.
        p.setPosition(right.posX + BaseCanvas.toFixed(40), right.posY - BaseCanvas.toFixed(10));
        Play.step(60);
        // angleRange / 4 is a quarter of a full turn.
        assertEquals("stopped with his platform low", BaseCanvas.angleRange / 4, wheel.counters[0]);
        assertEquals(392, px(p.posY));
        assertTrue("rolled right along its path", px(wheel.posX) > 2540);
    }
}
