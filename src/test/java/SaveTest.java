/*
 * Checks that the checkpoint, the spare lives and the progress flags survive in the "save" record
 * store. The first test plays to a checkpoint, resets the values to a fresh start's, and runs a
 * new GameScreen's init, which has to restore them. The second test writes a record for level 99
 * and expects loadProgress to ignore it. Each test deletes the store when it finishes, so later
 * runs do not continue from it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: the checkpoint and progress in the phone's record store, read back at the next start. */
public class SaveTest {
    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
    }

    @Test
    public void aCheckpointIsSavedAndTheNextStartContinuesThere() throws Exception {
        Play.level(1);
        deleteSave();
        try {
            GameScreen.checkpointId = -1;
            // 5 spare lives and flag 22 are distinct from the start values below (2 and 0), so the
            // assertions show they were read back.
            GameScreen.saveData[1] = 5;
            GameScreen.progressFlags[22] = 1;
            final BoardState p = Play.player();
            p.setPosition(BaseCanvas.toFixed(400), p.posY);
            for (int i = 0; i < 100 && GameScreen.checkpointId < 0; ++i) {
                Play.step(1);
            }
            assertEquals(20, GameScreen.checkpointId);

            // What a new start has before it reads the record store.
            GameScreen.checkpointId = -1;
            GameScreen.saveData[1] = 2;
            GameScreen.progressFlags[22] = 0;
            BoardState.ammoCounts[1] = 9;
            BaseCanvas.release();
            BaseCanvas.loop.join(2000);
            // A first startApp's screen (Display.getDisplay fails once StartTest destroyed the MIDlet).
            new GameScreen(GloftCAOF.instance, BaseCanvas.display).init();
            // Read before Play.level(1), which loads the level again and moves the player to its
            // start.
            final int x = BaseCanvas.fromFixed(BoardState.player.posX);
            Play.level(1); // stops its loop
            assertEquals("continued at the checkpoint", 560, x);
            assertEquals("the spare lives saved", 5, BoardState.ammoCounts[1]);
            assertEquals("progress flags", 1, GameScreen.progressFlags[22]);
        } finally {
            GameScreen.progressFlags[22] = 0;
            GameScreen.saveData[1] = 2;
            GameScreen.checkpointId = -1;
            deleteSave();
        }
    }

    @Test
    public void aRecordOfALevelNotShippedIsNotContinued() throws Exception {
        Play.level(1);
        try {
            GameScreen.levelIndex = 99;
            GameScreen.checkpointId = 20;
            // Writes a record with level 99 and checkpoint 20.
            GameScreen.saveGame(true);
            GameScreen.levelIndex = 1;
            GameScreen.checkpointId = -1;
            // Neither value may change, so the record is passed over.
            GameScreen.loadProgress();
            assertEquals(1, GameScreen.levelIndex);
            assertEquals(-1, GameScreen.checkpointId);
        } finally {
            deleteSave();
        }
    }
}
