/*
 * Animates a burst of ten particles fanning out from a start point. reset chooses a random start
 * colour, position and per-particle velocities. advance extends the trail by random-walk colour
 * steps recorded per index, and render draws each particle's recent positions along a rising path
 * that gravity bends back down. reset must run before render because it allocates the arrays;
 * until then trailLength is 0 and render returns at once. The newest position of each particle is
 * published through the static lastX/lastY for GameScreen.drawTrailHead.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleTrail {
    int speed;
    int trailLength;
    byte mode;
    private int baseX;
    private int baseY;
    private int[] offsetsX;
    private int[] offsetsY;
    private int red, green, blue;
    boolean finished = true;
    private int head;
    int tailLength = 6;
    boolean thin;
    byte[][] channels;
    static int[] palette = new int[] {    6031882, 11555, 6199, 986949, 4328514 };
    public static int lastX, lastY;
    public static Random random = new Random();
    
    static int randomBelow(final int max) {
        if (max == 0) return 0;
        // Keeps the low 12 bits, so the result is never negative and lies in 0..max-1 for a
        // positive max; a max of 0 returns 0.
        return (random.nextInt() & 0xFFF) % max;
    }
    
    /**
     * Interpolates each channel linearly with step clamped to 0..max and sets full alpha; e.g. red
     * 200 toward 0 at step 3 of max 4 gives 200 - 600/4 = 50.
     */
    private static int blendColor(int start, final int end, int step, final int max) {
        if (step < 0) step = 0;
        if (step > max) step = max;
        final int r0 = start >> 16 & 0xFF, g0 = start >> 8 & 0xFF, b0 = start & 0xFF;
        final int r1 = end >> 16 & 0xFF, g1 = end >> 8 & 0xFF, b1 = end & 0xFF;
        final int r2 = r0 + (r1 - r0) * step / max;
        final int g2 = g0 + (g1 - g0) * step / max;
        final int b2 = b0 + (b1 - b0) * step / max;
        return (0xFF << 24) + (r2 << 16) + (g2 << 8) + b2;
    }
    
    public ParticleTrail(final int mode) {
        this.mode = (byte)mode;
    }
    
    public final void reset(final int speed, final int trailLength, final boolean thin) {
        this.speed = speed;
        this.trailLength = trailLength;
        this.thin = thin;
        this.offsetsX = new int[10];
        this.offsetsY = new int[10];
        // Each colour starts at 128 to 255, and one byte per channel is stored for every trail
        // index.
        this.channels = new byte[3][this.trailLength];
        this.red = 128 + randomBelow(128);
        this.green = 128 + randomBelow(128);
        this.blue = 128 + randomBelow(128);
        
        switch (mode) {
        case 0:
            this.baseX = 11 + randomBelow(84) + 30;
            this.baseY = 18 + randomBelow(65) + 10;
            break;
        case 1:
            this.baseX = 11 + randomBelow(84) + 114;
            this.baseY = 18 + randomBelow(65) + 10;
            break;
        case 2:
            this.baseX = 11 + randomBelow(84) + 30;
            this.baseY = 18 + randomBelow(65) + 75;
            break;
        case 3:
            this.baseX = 11 + randomBelow(84) + 114;
            this.baseY = 18 + randomBelow(65) + 75;
            break;
        }
        this.baseY = 320;
        
        for (int i = 0; i < 10; ++i) {
            // Ten particles spread sideways by about ±speed/2 and move upward at a speed
            // starting from 2*speed.
            this.offsetsX[i] = randomBelow(this.speed) - (this.speed >> 1);
            this.offsetsY[i] = (this.speed << 1) + (randomBelow(this.speed * 7) >> 3);
        }
        this.head = 0;
        this.finished = false;
    }
    
    /**
     * Each call takes (head>>4)+1 steps, so the trail lengthens faster as it grows: one step per
     * call up to head 15, two from 16. Each step moves each channel by -32..31, keeping only moves
     * that stay within 0..255. Once trailLength is reached, head still rises by one per call, and
     * finished is set after tailLength more calls.
     */
    final void advance() {
        if (this.finished) return;
        for (int i = 0; i <= this.head >> 4; ++i) {
            ++this.head;
            if (this.head >= this.trailLength) break;
            final int newR = this.red + randomBelow(64) - 32;
            if (newR >= 0 && newR < 256) this.red = newR;
            final int newG = this.green + randomBelow(64) - 32;
            if (newG >= 0 && newG < 256) this.green = newG;
            final int newB = this.blue + randomBelow(64) - 32;
            if (newB >= 0 && newB < 256) this.blue = newB;
            this.channels[0][this.head] = (byte)this.red;
            this.channels[1][this.head] = (byte)this.green;
            this.channels[2][this.head] = (byte)this.blue;
        }
        if (this.head >= this.trailLength + this.tailLength) this.finished = true;
    }
    
    final void render(final Graphics g) {
        if (this.trailLength == 0) return;
        // The segment is taken before advance runs, so it covers the last tailLength+1 indices
        // recorded so far, capped at trailLength-1.
        int segmentStart = this.head - this.tailLength;
        int segmentEnd = this.head;
        if (segmentStart < 0) segmentStart = 0;
        if (segmentEnd >= this.trailLength) segmentEnd = this.trailLength - 1;
        this.advance();
        if (this.finished) return;
        for (int i = segmentStart; i <= segmentEnd; ++i) {
            // Index i acts as time: the offsets scale with i and gravity with i squared; e.g.
            // offsetsY 64 at i 10 rises 320>>6 = 5 pixels while gravity adds 90000>>12 = 21.
            final int gravityY = (900 * i * i) >> 12;
            for (int particle = 0; particle < 10; ++particle) {
                final int x = this.baseX + (this.offsetsX[particle] * i >> 6);
                final int y = this.baseY - (this.offsetsY[particle] * i / 2 >> 6) + gravityY;
                // The newest position is not drawn as a dot; it records the position in
                // lastX/lastY and draws the head there instead.
                if (i != segmentEnd) {
                    int color = ((this.channels[0][i] & 0xFF) << 16) + ((this.channels[1][i] & 0xFF) << 8) + (this.channels[2][i] & 0xFF);
                    // In the second half of the trail the colour fades toward palette[0] in
                    // proportion to i/trailLength.
                    if (i > this.trailLength >> 1) {
                        color = blendColor(color, palette[0], i, this.trailLength);
                    }
                    g.setColor(color);
                    if (i > 10 || this.thin) {
                        g.fillRect(x, y, 2, 2);
                    } else {
                        g.fillRect(x, y, 1, 1);
                    }
                } else { // last point
                    lastX = x;
                    lastY = y;
                    GameScreen.drawTrailHead(g);
                }
            }
        }
    }
}
