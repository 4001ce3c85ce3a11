import javax.microedition.lcdui.Graphics;

/**
 * Despite its name, the animation player of one object over a Sprite: the current animation and
 * aframe, stepped by the aframe durations (ticks of 62 ms). The static members hold the scroll
 * offsets and sizes of the 5 background layers and draw the global effects.
 */
final class SoundPlayer {
    /** Width and height px of each background layer, filled by the level loader. */
    static int[] layerWidth = new int[5];
    static int[] layerHeight = new int[5];
    /** Scroll offset px of each background layer. */
    static int[] layerOffsetX = new int[5];
    static int[] layerOffsetY = new int[5];
    /** The sprite whose animation `id` play(g, id) draws; null draws nothing. */
    static Sprite effects;

    Sprite sprite;
    int animId = -1;
    int frame;
    /** Draw transform: 1 = h-flip, 2 = v-flip. */
    int flags;
    private int x;
    private int y;
    /**
     * ms spent in the current aframe.
     */
    private int timer;
    /**
     * -1 forever; otherwise how many more plays are due.
     */
    private int playsLeft;
    private boolean finished;

    SoundPlayer(final Sprite s, final int x, final int y) {
        sprite = s;
        this.x = x;
        this.y = y;
    }

    /**
     * Starts anim at aframe 0; the same anim keeps running unless it has finished. loops -1 plays
     * forever, n > 0 plays n times and then isFinished. anim -1 = none.
     */
    void setAnimation(final int anim, final int loops) {
        // Calling this every tick with the same anim keeps it running; only a finished one starts
        // over, and loops is ignored while it runs.
        if (anim == animId && !finished) {
            return;
        }
        animId = anim;
        frame = 0;
        timer = 0;
        playsLeft = loops;
        finished = false;
    }

    void update(final int ms) {
        if (animId < 0 || finished) {
            return;
        }
        timer += ms;
        final int count = getFrameCount();
        int duration;
        // A 0-tick aframe stops the loop, so that frame holds. A large ms skips several aframes:
        // with 2-tick frames and ms = 3 * FRAME_PERIOD, one step leaves FRAME_PERIOD in the timer.
        while (count > 0 && (duration = sprite.frameDuration(animId, frame) * BaseCanvas.FRAME_PERIOD) > 0 && timer >= duration) {
            timer -= duration;
            if (frame + 1 < count) {
                ++frame;
            } else if (playsLeft < 0 || --playsLeft > 0) {
                frame = 0;
            } else {
                finished = true;
                // The frame stays on the last aframe, so draw keeps showing it.
                timer = 0;
                return;
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    int getFrameCount() {
        return animId < 0 ? 0 : sprite.frameCount(animId);
    }

    /** Jumps to aframe f with the timer at 0. */
    void setFrame(final int f) {
        frame = f;
        timer = 0;
    }

    /** Number of animations in the sprite. */
    int getAnimationCount() {
        return sprite.animationStart.length;
    }

    void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    void draw() {
        if (animId >= 0) {
            // x, y go to Sprite.draw unconverted, so they are screen px, unlike drawFrame's fixed
            // world coordinates.
            sprite.draw(BaseCanvas.graphics, animId, frame, x, y, flags);
        }
    }

    /** Rebinds to another sprite, keeping the animation state. */
    void setSprite(final Sprite s) {
        sprite = s;
    }

    static void setLayerOffset(final int layer, final int x, final int y) {
        layerOffsetX[layer] = x;
        layerOffsetY[layer] = y;
    }

    static int getLayerWidth(final int layer) {
        return layerWidth[layer];
    }

    static int getLayerHeight(final int layer) {
        return layerHeight[layer];
    }

    /** Draws global effect id: animation id of `effects` at the screen origin, one aframe per logic frame. */
    static void play(final Graphics g, final int id) {
        final int count = effects == null ? 0 : effects.frameCount(id);
        if (count > 0) {
            // The global frame counter picks the aframe, so effects keep no state of their own and
            // stay in step with each other.
            effects.draw(g, id, BaseCanvas.frameCounter % count, 0, 0, 0);
        }
    }
}
