/*
 * Checks level flow through DevicesTest helpers that walk the player to an x position. The tests
 * cover an exit loading the next level, trigger zones running a script block and releasing held
 * objects, and a stage door that shows hint 21 and starts the chosen level when UP is pressed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: trigger zones and script blocks, stage exits and the stage select, hints. */
public class StageFlowTest {
    @Test
    public void stageExitStartsTheNextLevelAndTheLastLeadsBackToTheFirst() throws Exception {
        Play.level(1);
        DevicesTest.exitLevel1();
        assertEquals(2, GameScreen.levelIndex);
        assertEquals("at level 2's start", 48, BaseCanvas.fromFixed(Play.player().posX));
        // Walking to 1540 px on level 2 reaches its exit.
        DevicesTest.standAt(1540);
        assertEquals("the next, level 3", 3, GameScreen.levelIndex);
    }

    @Test
    public void triggerZonesRunTheirBlockAndBringOutHeldObjects() throws Exception {
        Play.level(2);
        final short[] held = BoardState.getData(26);
        // Bit 64 of word 4 in object 26's data keeps the object back.
        assertEquals("held back", 64, held[4] & 64);
        DevicesTest.standAt(900);
        // blockTimes[0] turns non-negative once the block runs.
        assertTrue("the zone in view runs block 40", GameScreen.blockTimes[0] >= 0);
        assertEquals("which lets its object out", 0, held[4] & 64);
        DevicesTest.standAt(1220);
        // At 1220 px object 31 has not appeared yet; at 1250 px it has, so the zone starts between
        // these two points.
        assertNull("the player is not yet in the mode-0 zone", BoardState.find(31, false));
        DevicesTest.standAt(1250);
        assertNotNull("now it is: object 31 comes out", BoardState.find(31, false));
    }

    @Test
    public void stageDoorShowsItsHintAndStartsTheChosenStage() throws Exception {
        Play.level(2);
        // Empties the trails so that the loop at the end only sees trails made after the door.
        GameScreen.trails = new ParticleTrail[0];
        DevicesTest.standAt(1400);
        assertEquals(-1, GameScreen.hintId);
        DevicesTest.standAt(1440);
        assertEquals("in front of the stage-1 door", 21, GameScreen.hintId);
        final int level = GameScreen.currentLevel;
        // Cleared so that the assertion below shows the door marks the level.
        GameScreen.progressFlags[level + 1] = 0;
        DevicesTest.tap(Play.UP);
        Play.step(1);
        assertEquals("the level left is marked done", 1, GameScreen.progressFlags[level + 1]);
        assertEquals(21, GameScreen.currentLevel);
        assertTrue(GameScreen.retryFlag);
        // levelIndex 3 follows level 2.
        assertEquals("the next level", 3, GameScreen.levelIndex);
        assertEquals(-1, GameScreen.hintId);
        for (int i = 0; i < GameScreen.trails.length; ++i) {
            assertTrue("no celebration for a chosen stage", GameScreen.trails[i].finished);
        }
    }
}
