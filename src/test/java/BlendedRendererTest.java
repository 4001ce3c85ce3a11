/*
 * Checks each BlendedRenderer blend mode by drawing one 32-pixel frame from the cached pixel table
 * onto a 40-pixel picture in a mutable image, then comparing every pixel with a value the test
 * works out itself. Outside the frame, and in mode 5 outside the clip, the picture must stay as it
 * was; inside, the expected value depends on the mode and on the frame pixel's level. The running
 * game loop is hidden first and restored at the end, and the cached pixels are cleared, so later
 * tests draw as before.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** BlendedRenderer's modes over a known picture in a MicroEmulator mutable image. */
public class BlendedRendererTest {
    static final int S = 40;
    static final int W = 32;
    static final int AT = 4;

    /**
     * Expected colour, channel by channel: with level below 0 it adds b's channel to a's;
     * otherwise it brightens a by level/8, so 100 at level 4 gives 150. Each channel is clamped to
     * 255 and the result is opaque.
     */
    static int channels(final int a, final int b, final int level) {
        int out = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            final int v = a >> shift & 0xFF;
            final int w = level < 0 ? v + (b >> shift & 0xFF) : v + v * level / 8;
            out |= Math.min(255, w) << shift;
        }
        return out;
    }

    @Test
    public void modes() throws Exception {
        if (GloftCAOF.instance == null) {
            StartTest.start(); // the device, for Image
        }
        // While the game loop runs, hide its screen so that it stops setting BaseCanvas.graphics.
        final Display display = BaseCanvas.loop.isAlive() ? Display.getDisplay(GloftCAOF.instance) : null;
        if (display != null) {
            display.setCurrent(new Form("test"));
            // Gives the loop time to see the change before the test draws.
            Thread.sleep(200);
        }
        try {
            final int[] picture = new int[S * S];
            for (int i = 0; i < picture.length; ++i) {
                // Row sets red, column green and their sum blue; the largest values are 39*6 = 234
                // and 78*3 = 234, so no channel spills into the next.
                picture[i] = 0xFF000000 | (i / S * 6) << 16 | (i % S * 6) << 8 | (i / S + i % S) * 3;
            }
            // Frame data: blue's top three bits give the row shift (mode 1) or level (mode 2), down to the
            // last row, where no row of the frame lies below.
            final int[] data = new int[W * W];
            for (int i = 0; i < data.length; ++i) {
                final int r = i / W;
                // The level is r % 8, so it cycles 0..7 down the frame.
                data[i] = (r * 8) << 16 | (i % W * 8) << 8 | (r % 8) << 5 | 3;
            }
            final BlendedRenderer br = (BlendedRenderer) new BlendedRenderer().load("effect0");
            // Palette 0, frame 0: the renderer takes this table instead of loadPixels.
            Sprite.cachedPixels = new int[][][] {{data}};
            // Mode 5 is mode 4 under a clip that the frame overhangs on all four sides.
            for (int mode = 0; mode <= 5; mode = mode == 2 ? 4 : mode + 1) {
                final Image image = Image.createImage(S, S);
                final Graphics g = image.getGraphics();
                g.drawRGB(picture, 0, S, 0, 0, S, S, false);
                // The result is read back from this image, and the loop, hidden above, no longer
                // overwrites this.
                BaseCanvas.graphics = g;
                br.blendMode = Math.min(mode, 4);
                if (mode == 5) {
                    g.setClip(AT + 12, AT + 12, 12, 12);
                }
                br.draw(g, 0, AT, AT, 0);
                final int[] out = new int[S * S];
                image.getRGB(out, 0, S, 0, 0, S, S);
                for (int y = 0; y < S; ++y) {
                    for (int x = 0; x < S; ++x) {
                        int want = picture[y * S + x];
                        if (x >= AT && x < AT + W && y >= AT && y < AT + W && (mode < 5 || g.getClipX() <= x && x < AT + 24 && g.getClipY() <= y && y < AT + 24)) {
                            final int d = data[(y - AT) * W + x - AT];
                            final int level = (d & 0xFF) >> 5;
                            if (mode == 0) {
                                want = 0xFF302810;
                            } else if (mode == 1) {
                                // Row 6 of the frame (y 10, level 6) shows picture row 16; near
                                // the bottom, y 35 with level 7 would reach 42, past the frame, so
                                // it keeps its own pixel.
                                want = picture[(y + level < AT + W ? y + level : y) * S + x];
                            } else if (mode == 2 && level > 0) {
                                // Level 5 takes the row 5/4 = 1 below and brightens it by 5/8;
                                // level 0 falls through and keeps the picture.
                                want = channels(picture[(y + level / 4 < AT + W ? y + level / 4 : y) * S + x], 0, level);
                            } else if (mode >= 4) {
                                // At (4, 4) picture 0xFF181818 plus frame 0x000003 gives
                                // 0xFF18181B.
                                want = channels(picture[y * S + x], d, -1);
                            }
                        }
                        // Hex strings make a failing pixel readable in the message.
                        assertEquals("mode " + mode + " at " + x + "," + y, Integer.toHexString(want), Integer.toHexString(out[y * S + x]));
                    }
                }
            }
        } finally {
            Sprite.cachedPixels = null;
            if (display != null) {
                display.setCurrent(GloftCAOF.gameScreen);
            }
        }
    }
}
