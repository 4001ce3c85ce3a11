/*
 * Checks the debug mode by driving level 1 through Play's key and step helpers. The star key turns
 * on free movement only once GameScreen.debugEnabled is set. Number keys then open a debug page
 * and pick a cheat on it, pound turns free movement off again, and item 1 on page 5 ends the stage
 * so that level 2 loads. The static image receives each painted frame through Play.g, which lets
 * textAt look for the page's magenta text. Both tests set static flags on GameScreen and
 * BoardState and clear them before they end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 13: in a debug build, key 16 frees the player and the debug pages switch the cheats. */
public class DebugTest {
    static Image image;

    /**
     * Runs one step after the press and another after the release, so the game sees the key down
     * in one frame and up in the next.
     */
    static void key(final int keyCode) {
        Play.screen.keyPressed(keyCode);
        Play.step(1);
        Play.screen.keyReleased(keyCode);
        Play.step(1);
    }

    /** A line of the debug page's magenta text is drawn at y. */
    static boolean textAt(final int y) {
        // Reads a band 240 px wide and 10 rows high that starts at y, and masks off alpha before
        // comparing; for example, y 90 covers rows 90 to 99.
        final int[] row = new int[240 * 10];
        image.getRGB(row, 0, 240, 0, y, 240, 10);
        for (int i = 0; i < row.length; ++i) {
            if ((row[i] & 0xFFFFFF) == 0xFF00FF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void keyStarFreesThePlayerAndThePagesSwitchCheats() throws Exception {
        Play.level(1);
        image = Image.createImage(240, 320);
        Play.g = image.getGraphics();
        key(Canvas.KEY_STAR);
        // The first star press comes while debugEnabled is still false, so it must leave free
        // movement off.
        assertFalse("no debug menu unless the build enables it", BoardState.debugFreeMove);
        GameScreen.debugEnabled = true;
        key(Canvas.KEY_STAR);
        final BoardState p = Play.player();
        final int y = p.posY;
        Play.press(Play.UP);
        Play.step(4);
        Play.release(Play.UP);
        Play.step(10);
        assertTrue("moves freely, without gravity", p.posY < y);
        // Before any page is chosen there is text in the band at 90 and none in the band at 130;
        // picking page 5 adds text at 130.
        assertTrue(textAt(90) && !textAt(130));

        key(Canvas.KEY_NUM5);
        assertTrue("page 5", BoardState.debugPage == 5 && textAt(130));
        key(Canvas.KEY_NUM9);
        assertTrue("NoHurt", BoardState.noHurtCheat);
        // After a cheat key, debugPage must fall back to 0, so the page has to be chosen again
        // before the next cheat.
        assertEquals("a cheat key leaves the page", 0, BoardState.debugPage);
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM8);
        assertEquals(2, BoardState.debugPage);
        key(Canvas.KEY_NUM1);
        assertTrue("Power Up", BoardState.bonusReady);

        key(Canvas.KEY_POUND);
        assertFalse(BoardState.debugFreeMove);
        final int top = p.posY;
        Play.step(5);
        assertTrue("falls again", p.posY > top);
        // Clears the shared statics so later tests start without debug mode or cheats.
        GameScreen.debugEnabled = BoardState.noHurtCheat = BoardState.bonusReady = false;
    }

    /** Page 5's Pass Level: the player's state 52 ends the stage, and the next level loads. */
    @Test
    public void passLevelGoesOnToTheNextStage() throws Exception {
        Play.level(1);
        GameScreen.debugEnabled = true;
        key(Canvas.KEY_STAR);
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM1);
        // The player's category plus actionId must equal ConstantTables2.AIR + 52 straight after
        // the item key; ten steps later the screen must be 17.
        assertEquals(ConstantTables2.AIR + 52, Play.player().category + Play.player().actionId);
        Play.step(10);
        assertEquals("stage clear", 17, GameScreen.screen);
        // Key 0 on that screen must return to SCREEN_PLAY with levelIndex 2.
        key(Canvas.KEY_NUM0);
        assertEquals(GameScreen.SCREEN_PLAY, GameScreen.screen);
        assertEquals(2, GameScreen.levelIndex);
        BoardState.debugFreeMove = GameScreen.debugEnabled = false;
    }
}
