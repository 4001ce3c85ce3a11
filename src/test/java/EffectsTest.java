/*
 * Checks drawn effects by rendering single frames into an off-screen 240x320 image and reading the
 * colour at world coordinates. frame swaps Play.g for the image's graphics for one step and then
 * restores it. at turns a world point into an index in that pixel array using the camera's
 * top-left corner. The player is placed with DevicesTest's helpers, so positions there apply here
 * too.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 12: stage-clear particle trails, blended objects, queued effect sprites, afterimages. */
public class EffectsTest {
    /** One step whose paint goes to an image; returns its pixels. */
    static int[] frame() {
        final Image image = Image.createImage(240, 320);
        // The old Graphics is put back after the step, so steps outside frame keep drawing where
        // they did before.
        final Graphics g = Play.g;
        Play.g = image.getGraphics();
        Play.step(1);
        Play.g = g;
        final int[] px = new int[240 * 320];
        image.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    /** The colour at world px (x, y). */
    static int at(final int[] px, final int x, final int y) {
        // Subtracts the camera's top-left in px and indexes row by row with a stride of 240,
        // masking off alpha. For example, camera (100, 200) and world (160, 367) give (367 - 200)
        // * 240 + 60 = 40140. The point must lie inside the 240x320 view.
        return px[(y - BaseCanvas.fromFixed(BoardState.cameraTop)) * 240 + x - BaseCanvas.fromFixed(BoardState.cameraLeft)] & 0xFFFFFF;
    }

    @Test
    public void clearedStageRaisesParticleTrailsFromTheBottom() throws Exception {
        Play.level(1);
        DevicesTest.exitLevel1();
        // Once level 1's exit has acted there must be four trails; ParticleTrail.lastY is read as
        // how high the heads have got.
        assertEquals(4, GameScreen.trails.length);
        Play.step(10);
        assertTrue("the heads have risen from the bottom", ParticleTrail.lastY < 300);
        for (int i = 0; i < 4; ++i) {
            assertFalse(GameScreen.trails[i].finished);
        }
        Play.step(40);
        for (int i = 0; i < 4; ++i) {
            assertTrue("and they end", GameScreen.trails[i].finished);
        }
    }

    @Test
    public void spawnerAndAnchorDrawThroughTheBlendedRenderer() throws Exception {
        Play.level(2);
        DevicesTest.standAt(400);
        // Both devices' boxes must show 0x302810, and the first entry of effectList must be a
        // BlendedRenderer with blendMode 1.
        assertEquals("the spawner's box", 0x302810, at(frame(), 430, 390));
        DevicesTest.standAt(780);
        assertEquals("the anchor's box", 0x302810, at(frame(), 808, 358));
        assertEquals("drawn again displacing what is under it", 1, ((BlendedRenderer) GameScreen.effectList[0]).blendMode);
    }

    @Test
    public void doorPromptIsAQueuedSpriteShownOnlyWhileThePlayerIsInFront() throws Exception {
        Play.level(2);
        DevicesTest.standAt(165);
        assertEquals("the prompt over the door", 0xE0C040, at(frame(), 160, 367));
        DevicesTest.standAt(260);
        Play.step(10);
        // 0x203050 is the colour this test and the afterimage test expect at a point where no
        // effect is drawn.
        assertEquals("gone once it played out", 0x203050, at(frame(), 160, 367));
    }

    @Test
    public void secondJumpLeavesAnAfterimageTrail() throws Exception {
        Play.level(2);
        final BoardState p = DevicesTest.standAt(260);
        DevicesTest.tap(Play.UP);
        Play.step(5);
        assertEquals("a plain jump leaves none", 0x203050, at(frame(), 260, BaseCanvas.fromFixed(p.posY) + 8));
        DevicesTest.tap(Play.UP);
        // The second UP must give AIR + 211; two steps later the afterimage colour is sampled 8 px
        // below the player's y.
        assertEquals(0x20000 + 211, p.category + p.actionId);
        Play.step(2);
        final int[] px = frame();
        assertEquals("the player's copies below it", 0x3060C0, at(px, 260, BaseCanvas.fromFixed(p.posY) + 8));
    }
}
