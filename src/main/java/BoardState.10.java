import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardState {
    static BoardState firstActor;
    BoardState nextActor;
    static BoardState lastActor;
    int category;
    int transform;
    int lives = 3;
    int subType;
    short[] attributes;
    int[] counters = new int[15];
    static int[] sharedState = new int[32];
    Sprite sprite;
    AnimationPlayer animation;
    BoardState owner;
    static BoardState player;
    static BoardState target;
    public static BoardState cameraTarget;
    int posX;
    int posY;
    int velocity;
    int velocityY;
    int slot;
    int[] bounds = new int[4];
    static int[] tempBounds = new int[4];
    public static int globalTick;
    public static int animWalkState = 7;
    public static int animJumpState = 13;
    public static int animFallState = 15;
    public static int animHitState = 9;
    public static int animIdleState = 1;
    public static boolean alt1Tapped;
    public static boolean hasSilverKey;
    public static boolean levelCleared;
    public static boolean gameOver;
    public static long lastTickTime;
    public static BoardState otherActor;
    public static short messageY;
    static BoardState mainUnit;
    static int cameraX;
    static int cameraY;
    public int actionArg;
    public int actionId;

    private void spawnDustEffects() {
        int halfWidth = bounds[2] - bounds[0] >> 1;
        int halfHeight = bounds[3] - bounds[1] >> 1;
        // counters[0] also serves as the flag bits of setFlag and as the angle in drawRotated.
        // Here any nonzero value stops the three puffs, so they spawn once until counters[0] is
        // cleared.
        if (counters[0] <= 0) {
            addQueuedSprite(256, category, 3, 5, 0, posX + halfWidth, posY + halfHeight);
            addQueuedSprite(256, category, 3, 5, 0, posX + -halfWidth, posY + halfHeight);
            addQueuedSprite(256, category, 3, 5, 0, posX + 0, posY + halfHeight);
            counters[0]++;
        }
    }

    private int updateHazard() {
        switch (actionId) {
            case 2000:
                if (isInRegion(Engine.toWorld(attributes[10]), Engine.toWorld(attributes[11]),
                        Engine.toWorld(attributes[12]), Engine.toWorld(attributes[13]))) {
                    return -101;
                }
                return -100;
            case 2001:
                spawnDustEffects();
                break;
            case 2002:
                if (!isInRegion(Engine.toWorld(attributes[10]), Engine.toWorld(attributes[11]),
                        Engine.toWorld(attributes[12]), Engine.toWorld(attributes[13]))) {
                    changeStateIndex(2000, 0);
                }
                break;
            case 2003:
                spawnDustEffects();
                break;
            case 2004:
                {
                    // swing back and forth between 8 and the configured maximum angle
                    short maxAngle = attributes[9];
                    // counters[1] is the swing direction. counters[3] moves 8 per tick and turns
                    // at the first value at or past attributes[9] and at 8. With a maximum of 30
                    // it climbs 8, 16, 24, 32, then falls back to 8, so a maximum that is not a
                    // multiple of 8 is overshot.
                    if (counters[1] == 0) {
                        counters[3] += 8;
                    } else {
                        counters[3] -= 8;
                    }
                    if (counters[3] >= maxAngle) {
                        counters[1] = 1;
                    } else if (counters[3] <= 8) {
                        counters[1] = 0;
                    }
                    if (gameOver) {
                        return -101;
                    }
                    break;
                }
            default:
                break;
        }
        return -99;
    }

    private void checkPushBack() {
        int pushBack = 0;
        int mirrored = 0;
        // Cleared on every call. It is set again only when a push happens and
        // otherActor.attributes[19] is positive.
        GameScreen.scrollLock = false;
        if (otherActor != null) {
            if (isMirrored()) {
                mirrored = 1;
            }
            // The side test uses this actor's mirroring, not otherActor's. Being above mainUnit or
            // a player stateTimer over 2000 also forces the push.
            if (player.posX >= otherActor.posX && mirrored == 0 || player.posX <= otherActor.posX && mirrored != 0
                    || player.posY < mainUnit.posY || player.stateTimer > 2000) {
                pushBack = 1;
                if (otherActor.attributes[19] > 0) {
                    GameScreen.scrollLock = true;
                }
            }
        }
        if (pushBack != 0) {
            player.velocity = 76800;
            if (isMirrored()) {
                player.velocity = -player.velocity;
            }
            changeState(131072, 52, 536870912);
        }
    }

    private void showStatusMessage() {
        int flags = counters[7];
        int textId = 102;
        int drawOverlay = 0;
        int show = 0;
        // Bit 1 suppresses everything. Otherwise bit 2 wins and is the only one that switches to
        // text 103 and draws the overlay.
        if ((flags & 1) == 0) {
            if ((flags & 2) != 0) {
                textId = 103;
                show = 1;
                drawOverlay = 1;
            } else if ((flags & 4) != 0) {
                show = 1;
            } else if ((flags & 8) != 0) {
                show = 1;
            } else if ((flags & 0x10) != 0) {
                show = 1;
            }
        }
        if (show != 0) {
            // The text is drawn at the value before the step. Starting at 150 it draws at 150,
            // then 160 from then on.
            short textY = messageY;
            if (messageY >= 160) {
                messageY = 160;
            } else {
                messageY += 10;
            }
            GameScreen.showText(1, Engine.getText(textId), 120, textY, 17);
        }
        if (drawOverlay != 0) {
            GameScreen.drawOverlay(Engine.graphics);
        }
    }

    // Reads the image's pixels and clears every pixel of the key colour to fully transparent.
    private static void readKeyedRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height, int keyColor) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                // The index uses width as the row stride, which matches only when offset is 0 and
                // scanLength equals width, as both callers pass.
                if (rgb[col + row * width] == keyColor) {
                    rgb[col + row * width] = 0;
                }
            }
        }
    }

    private static Image renderFrame(Sprite sprite, int animId, int frame, int transform, int background) {
        int frameId = sprite.getFrameId(animId, frame);
        int width = sprite.getFrameWidth(frameId);
        int height = sprite.getFrameHeight(frameId);
        Image image;
        Graphics graphics;
        (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(background);
        graphics.fillRect(0, 0, width, height);
        int[] frameBounds = new int[4];
        sprite.getFrameBounds(frameBounds, animId, frame, 0, 0, transform & 3);
        // Shifting by the negated bounds origin puts the frame's top-left at the image origin.
        // Only the low two transform bits reach the sprite.
        sprite.drawFrame(graphics, animId, frame, -frameBounds[0], -frameBounds[1], transform & 3, 0, 0);
        return image;
    }

    private void drawRotated(int x, int y) {
        int animId = animation.animId;
        int frame = animation.frame;
        // The frame is painted on this colour and every pixel matching it is cleared afterwards,
        // so a sprite pixel of exactly this colour also becomes transparent.
        int keyColor = -65281;
        Image image;
        int width = (image = renderFrame(sprite, animId, frame, transform, keyColor)).getWidth();
        int height = image.getHeight();
        int size;
        // The buffer is square on the larger side so the rotation has room. Entries beyond the
        // copied pixels stay 0, which is fully transparent.
        int[] rgb = new int[(size = Math.max(width, height)) * size];
        readKeyedRgb(image, rgb, 0, width, 0, 0, width, height, keyColor);
        int[] rotatedBounds = new int[4];
        int offsetX = width >> 1;
        if (isMirrored()) {
            offsetX = -offsetX;
        }
        int angle = counters[0];
        int pivotX = 0;
        int pivotY = height >> 1;
        if (isMirrored()) {
            pivotX = width;
        } else {
            // counters[0] is already in engine angle units here, while drawSwinging converts
            // counters[3] from the 0..360 scale with toAngle. Unmirrored frames turn the opposite
            // way.
            angle = Engine.fullCircle - angle;
        }
        int[] rotated = GameScreen.rotate(rgb, size, size, pivotX, pivotY, angle, rotatedBounds);
        Engine.graphics.drawRGB(rotated, 0, rotatedBounds[2], x - pivotX + rotatedBounds[0] + offsetX,
                y - pivotY + rotatedBounds[1] + 0, rotatedBounds[2], rotatedBounds[3], true);
    }

    private void drawSwinging(int x, int y) {
        int animId = animation.animId;
        int frame = animation.frame;
        int keyColor = -65281;
        Image image = renderFrame(sprite, animId, frame, transform, keyColor);
        int[] frameBounds = new int[4];
        sprite.getFrameBounds(frameBounds, animId, frame, 0, 0, transform & 3);
        int width = image.getWidth();
        int height = image.getHeight();
        int size;
        int[] rgb = new int[(size = Math.max(width, height)) * size];
        readKeyedRgb(image, rgb, 0, width, 0, 0, width, height, keyColor);
        int[] rotatedBounds = new int[4];
        int offsetX = frameBounds[2] + frameBounds[0] >> 1;
        int offsetY = -height;
        if (isMirrored()) {
            offsetX = -offsetX;
        }
        int angle = counters[3];
        // The pivot sits a third of the way in and at mid-height, and the image is lifted by its
        // full height.
        int pivotX = width / 3;
        int pivotY = height >> 1;
        if (isMirrored()) {
            angle = 360 - angle;
        }
        int[] rotated;
        Engine.drawRgb(rotated = GameScreen.rotate(rgb, size, size, pivotX, pivotY, Engine.toAngle(angle),
                rotatedBounds), 0, rotatedBounds[2], x + offsetX + (rotatedBounds[0] - pivotX),
                y + offsetY + (rotatedBounds[1] - pivotY), rotatedBounds[2], rotatedBounds[3], true);
    }

    private void drawTether() {
        int angle = Engine.toAngle(this.counters[3]);
        // The start point is 20480 beyond the right bounds edge, or the left edge when mirrored,
        // and relative to posX and posY. The end point already includes the position.
        int startX = bounds[2] + 20480;
        int startY = rectCenterY(bounds);
        int endX = posX + bounds[0] + rectWidth(bounds) / 3;
        int endY = posY + rectCenterY(bounds);
        if (isMirrored()) {
            startX = bounds[0] - 20480;
            endX = posX + bounds[2] - rectWidth(bounds) / 3;
        }
        drawSegment(posX + startX, posY + startY, -angle, endX, endY);
        int screenX = Engine.fromFixed(sharedState[2] - cameraX);
        int screenY = Engine.fromFixed(sharedState[3] - cameraY);
        Sprite effects;
        if ((effects = GameScreen.sprites[2]) == null) {
            return;
        }
        int frameCount = GameScreen.sprites[2].getFrameCount(73);
        int frame = this.counters[2];
        GameScreen.sprites[2].drawAnimation(Engine.graphics, 73, frame % frameCount, screenX, screenY, 0);
        int[] counters = this.counters;
        int nextFrame;
        // This equals frame == frameCount. The counter runs 0..frameCount before wrapping, so with
        // 4 frames it goes 0,1,2,3,4,0 and frame 0 is shown twice per cycle. A frame count of 0
        // would throw on the modulus.
        if ((frame ^ frameCount) == 0) {
            nextFrame = 0;
        } else {
            frame++;
            nextFrame = frame;
        }
        counters[2] = nextFrame;
    }

    private void reset() {
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        // The most recently reset actor becomes the shared target.
        target = this;
    }

    private void setFlag(int flag) {
        counters[0] |= flag;
    }

    private boolean hasFlag(int flag) {
        if ((counters[0] & flag) != 0) {
            return true;
        }
        return false;
    }

    private void clearFlag(int flag) {
        counters[0] &= ~flag;
    }

    /**
     * The byte comes back signed, so stored values 128..255 read as negative.
     */
    private int getByte(int packed, int index) {
        byte[] bytes;
        return (bytes = intToBytes(packed))[index];
    }

    private int setByte(int packed, int index, int value, int delta) {
        byte[] bytes;
        (bytes = intToBytes(packed))[index] = (byte) (value + delta & 0xff);
        return bytesToInt(bytes);
    }

    private static int[] newArray(int lastIndex) {
        return new int[lastIndex + 1];
    }

    // Moves along a path of points; the last slot of xs holds the current point index.
    private int stepPath(int speed, int[] xs, int[] ys, boolean reset, int start, boolean backwards) {
        int count = Math.min(ys.length, xs.length);
        if (reset) {
            if (start >= 0 && start < count - 1) {
                xs[count - 1] = start;
            } else {
                xs[count - 1] = 0;
            }
            return xs[count - 1];
        }
        int index = xs[count - 1];
        if (!backwards) {
            if (index < count) {
                if (moveTo(speed, xs[index], ys[index])) {
                    index++;
                }
                // Moving forward stops at point count-2 and keeps targeting it. Moving backward
                // stops at point 0. Neither direction wraps.
                xs[count - 1] = Math.min(index, count - 2);
            } else {
                xs[count - 1] = 0;
            }
        } else if (index >= 0) {
            if (moveTo(speed, xs[index], ys[index])) {
                index--;
            }
            xs[count - 1] = Math.max(index, 0);
        } else {
            xs[count - 1] = count - 2;
        }
        return xs[count - 1];
    }

    private BoardState spawnProjectile(int type) {
        int dataLength = 0;
        int param = 0;
        BoardState projectile = null;
        switch (type) {
            case 57:
                dataLength = 9;
                param = 5;
                break;
            case 78:
                dataLength = 7;
                param = 10;
                break;
            default:
                break;
        }
        int[] rect;
        short[] data;
        // A screen rect with equal left and right spawns nothing and returns null. The flip leaves
        // the projectile's mirror flag opposite to the spawner's.
        if ((rect = getScreenRect())[0] != rect[2] && (projectile = spawnFromData(data = new short[dataLength], type,
                param, posX + rectCenterX(rect), posY + rectCenterY(rect), 0)) != null
                && projectile.isMirrored() == isMirrored()) {
            projectile.flipHorizontal();
        }
        return projectile;
    }

    private void startPhase(int phase) {
        if (phase > 0) {
            GameScreen.triggerEvent(attributes[9 + phase - 1]);
            player.changeState(65536, 0, 0);
        }
        counters[5] = 0;
        counters[6] = 0;
        counters[9] = 0;
        // counters[8] holds the next phase, not the current one: startPhase(0) leaves 1, and phase
        // 1 triggers attributes[9], phase 2 attributes[10].
        counters[8] = phase + 1;
        // -1 clears every bit of counters[0], including the 256 and 512 flags the boss states
        // test.
        clearFlag(-1);
        if (lives <= 0) {
            return;
        }
        if (phase < 2) {
            changeState(0, 3015, 0);
            return;
        }
        changeState(0, 3000, 0);
    }

    /**
     * Each call starts the phase stored in counters[8] once the boss is back at the spawn point,
     * within 8192 of its x on the side away from the anchor, and canAttackTarget agrees. Phase 0
     * always starts at once, so the first call moves counters[8] to 1.
     */
    private int updateBoss(boolean animationEnded) {
        int[] targetPos = getTargetPosition();
        int[] spawnPoint = getSpawnPoint();
        int spawnEffect = 0;
        int phase = counters[8];
        int reached;
        if ((reached = this.posY >= spawnPoint[1]
                && (spawnPoint[0] > targetPos[0] && this.posX > spawnPoint[0] - 8192
                        || spawnPoint[0] < targetPos[0] && this.posX < spawnPoint[0] + 8192) ? 1 : 0) != 0
                && canAttackTarget() || phase == 0) {
            startPhase(phase);
        }
        if (actionId != 3015 && actionId != 3010 && actionId != 3011 && actionId != 3012 && actionId != 3013) {
            faceTarget();
        }
        if (hasFlag(256) && velocityY < 0) {
            clearFlag(256);
        }
        switch (actionId) {
            case 3000:
                if (animationEnded) {
                    switch (phase) {
                        case 1:
                            {
                                changeState(0, 3006, 0);
                                break;
                            }
                        case 2:
                            // Counts 0, 3, 6… pick 3007 and the rest pick 3006.
                            if (counters[5] % 3 == 0) {
                                changeState(0, 3007, 0);
                            } else {
                                changeState(0, 3006, 0);
                            }
                            counters[5]++;
                            break;
                        case 3:
                            {
                                if (hasFlag(512)) {
                                    if (counters[5] % 3 == 0) {
                                        changeState(0, 3007, 0);
                                    } else {
                                        changeState(0, 3006, 0);
                                    }
                                    // On the pass where counters[9] is already 7, the choice just
                                    // made is overridden by 3008.
                                    if (counters[9] > 6) {
                                        clearFlag(512);
                                        counters[9] = 0;
                                        changeState(0, 3008, 0);
                                        counters[5] = 0;
                                        return -99;
                                    }
                                    counters[5]++;
                                    counters[9]++;
                                    break;
                                }
                                setMirrored(false);
                                changeState(0, 3008, 0);
                                break;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 3002:
                if (counters[6] >= 12288) {
                    counters[6] = 0;
                    changeStateIndex(3000, 0);
                } else {
                    int step = multiplyFixed(12288);
                    counters[6] += Math.abs(step);
                }
                spawnEffect = 1;
                break;
            case 3006:
                {
                    int[] rect;
                    if ((rect = getScreenRect())[0] != rect[2]) {
                        spawnProjectile(57);
                        return -101;
                    }
                    break;
                }
            case 3007:
                {
                    int[] rect;
                    if ((rect = getScreenRect())[0] != rect[2]) {
                        spawnProjectile(78);
                        return -101;
                    }
                    break;
                }
            case 3008:
                {
                    int targetY = targetPos[1] - 27306;
                    int targetX;
                    int speed;
                    if (counters[5] != 0 && counters[5] < 3) {
                        targetX = this.posX;
                        speed = 179200;
                    } else if (this.posY != targetY) {
                        targetX = this.posX;
                        speed = 179200;
                    } else {
                        targetX = getRightBound();
                        speed = 49152;
                        if (animation.animId != 0) {
                            animation.setAnimation(0, -1);
                        }
                    }
                    moveTo(speed, targetX, targetY);
                    if (this.posX == targetX && this.posY == targetY) {
                        // From counters[5] 0 the boss rises at 179200, then crosses to the right
                        // bound at 49152 and reports -101 there. Values 1 and 2 only rise and then
                        // hand over to 3009. At 3 or more, reaching the right bound resets the
                        // count.
                        if (counters[5] == 0) {
                            if (targetX == getRightBound()) {
                                counters[5]++;
                                return -101;
                            }
                            break;
                        }
                        if (counters[5] >= 3) {
                            if (targetX == getRightBound()) {
                                counters[5] = 0;
                            }
                            break;
                        }
                        counters[5]++;
                        changeState(0, 3009, 0);
                    }
                    break;
                }
            case 3009:
                {
                    int left = getLeftBound();
                    int right = getRightBound();
                    int targetY = targetPos[1] - 27306;
                    int targetX = player.posX;
                    // Every third pass aims at the anchor and sets flag 512 instead of following
                    // the player. The target is then kept inside the left and right bounds.
                    if (counters[5] % 3 == 0) {
                        targetX = getTargetPosition()[0];
                        setFlag(512);
                    }
                    if (targetX < left) {
                        targetX = left;
                    }
                    if (targetX > right) {
                        targetX = right;
                    }
                    moveTo(24576, targetX, targetY);
                    // A zero velocity is taken as arrival.
                    if (velocity == 0) {
                        return -101;
                    }
                    break;
                }
            case 3010:
                {
                    if (animationEnded && this.posX > spawnPoint[0] - 11520 && this.posX < spawnPoint[0] + 11520) {
                        setFlag(512);
                        counters[5] = 0;
                        changeStateIndex(3017, 0);
                    }
                    // Targeting its own position makes the boss hold still until it is near the
                    // spawn point.
                    moveTo(179200, this.posX, this.posY);
                    break;
                }
            case 3011:
                {
                    int targetX = this.posX;
                    // This puts the bottom bounds edge one unit above the anchor's top.
                    int targetY = targetPos[1] - bounds[3] - 1;
                    moveTo(179200, targetX, targetY);
                    if (this.posY == targetY) {
                        return -101;
                    }
                    break;
                }
            case 3012:
                // Alternates 0 and 2, so the shake alternates 0 and 4096 every tick.
                counters[7] = counters[7] == 0 ? 2 : 0;
                setShake(512 * (counters[7] << 2));
                spawnEffect = 1;
                break;
            case 3013:
                {
                    int targetY = targetPos[1] - 27306;
                    moveTo(24576, getLeftBound(), targetY);
                    if (velocity == 0) {
                        return -101;
                    }
                    BoardState projectile;
                    // A projectile is spawned every tick until the left bound is reached.
                    if ((projectile = spawnProjectile(78)) != null) {
                        projectile.changeStateIndex(2002, 0);
                    }
                    break;
                }
            case 3014:
                {
                    if (phase == 3) {
                        clearFlag(512);
                        counters[5] = 0;
                        return -101;
                    }
                    int speed = 94208;
                    int targetX;
                    if (this.posX >= targetPos[0]) {
                        // The approach point is counters[6]-12288 out on the boss's own side and
                        // never past the anchor. Any counters[6] up to 12288 targets the anchor x
                        // exactly, while 16384 stops 4096 short.
                        if ((targetX = targetPos[0] + counters[6] - 12288) < targetPos[0]) {
                            targetX = targetPos[0];
                        }
                    } else if ((targetX = targetPos[0] - counters[6] + 12288) > targetPos[0]) {
                        targetX = targetPos[0];
                    }
                    moveTo(speed, targetX, targetPos[1] + rectCenterY(bounds));
                    if (velocity == 0) {
                        return -101;
                    }
                    break;
                }
            case 3015:
                // While behind the anchor the boss only accumulates counters[6] up to 8192, then
                // reports -101. Otherwise it walks to the anchor's exact x before returning to
                // 3000.
                if (!isMirrored() && this.posX > targetPos[0] || isMirrored() && this.posX < targetPos[0]) {
                    if (counters[6] >= 8192) {
                        counters[6] = 0;
                        return -101;
                    }
                    int step = multiplyFixed(12288);
                    counters[6] += Math.abs(step);
                } else {
                    if (this.posX != targetPos[0]) {
                        moveTo(94208, targetPos[0], targetPos[1] + rectCenterY(bounds));
                    }
                    if (this.posX == targetPos[0]) {
                        changeStateIndex(3000, 0);
                    }
                }
                spawnEffect = 1;
                break;
            case 3017:
                {
                    int targetX = targetPos[0];
                    moveTo(179200, targetX, this.posY);
                    if (this.posX == targetX) {
                        return -101;
                    }
                    break;
                }
            default:
                break;
        }
        if (spawnEffect != 0) {
            int x = this.posX;
            int y = this.posY;
            int effectX;
            // The effect goes at the trailing bounds edge and only when none is already queued.
            if (isMirrored()) {
                effectX = x + bounds[2];
            } else {
                effectX = x + bounds[0];
            }
            if (isNotQueued(category, 3, 10)) {
                addQueuedSprite(256, category, 3, 10, 0, effectX, y);
            }
        }
        return -99;
    }

    private BoardState getAnchorActor() {
        int phase = counters[8];
        // Phases 0 and 1 both anchor on attributes[13], phase 2 on attributes[14] and phase 3 on
        // attributes[15]. For phase 0 attributes[12] is still read before being replaced, so the
        // array needs at least 14 entries.
        short anchorId = attributes[13 + phase - 1];
        if (phase == 0) {
            anchorId = attributes[13];
        }
        return findActor(anchorId, true);
    }

    private int[] getTargetPosition() {
        int[] pos = new int[2];
        BoardState actor;
        if ((actor = getAnchorActor()) != null) {
            pos[0] = actor.posX;
            pos[1] = actor.posY + actor.bounds[1];
        }
        return pos;
    }

    private boolean canAttackTarget() {
        BoardState actor;
        BoardState linked;
        if ((actor = getAnchorActor()) != null && (linked = findActor(actor.attributes[7], true)) != null
                && (linked.actionId != 3002 && linked.counters[3] == 0 || target.posY >= linked.posY)) {
            return true;
        }
        return false;
    }

    private int[] getSpawnPoint() {
        int[] point = new int[2];
        BoardState actor;
        if ((actor = getAnchorActor()) != null) {
            BoardState first = findActor(actor.attributes[7], true);
            BoardState second = findActor(actor.attributes[8], true);
            if (first != null && second != null) {
                point[0] = second.posX + first.posX >> 1;
                point[1] = second.posY;
            }
        }
        return point;
    }

    private int getLeftBound() {
        // The arena is 61440 wide from mainUnit.posX, and the boss is kept half its width plus
        // 2048 inside each edge. A width of 16384 gives mainUnit.posX+10240 to
        // mainUnit.posX+51200.
        return mainUnit.posX + (rectWidth(bounds) >> 1) + 2048;
    }

    private int getRightBound() {
        return mainUnit.posX + 61440 - (rectWidth(bounds) >> 1) - 2048;
    }

    private void faceTarget() {
        boolean mirrored = isMirrored();
        int facing;
        // Equal x counts as not facing, so while the boss and player share an x the flag flips on
        // every call.
        if ((facing = posX < player.posX && mirrored || posX > player.posX && !mirrored ? 1 : 0) == 0) {
            setMirrored(!mirrored);
        }
    }

    private int updateAction() {
        BoardState linked;
        if ((linked = findActor(attributes[7], true)) != null) {
            if (linked.actionId == 0) {
                // An idle linked actor is started in 2001.
                linked.changeStateIndex(2001, 0);
            }
            if (actionId != 3011 && actionId != 3000 && actionId != 3006 && actionId != 3007) {
                if (actionId == 3010 || actionArg == 0) {
                    // attributes[9] on the linked actor is the same slot updateHazard case 2004
                    // reads as its swing maximum. It is set to 1 in 3010 or when actionArg is 0,
                    // set to 0 in 3000, 3006, 3007 and 3011, and otherwise left as it was.
                    linked.attributes[9] = 1;
                }
            } else {
                linked.attributes[9] = 0;
            }
        }
        switch (actionId) {
            case 3004:
                if (lives <= 0) {
                    changeState(0, 1002, 0);
                }
                break;
            case 3007:
                {
                    int shotLimit;
                    if ((shotLimit = this.counters[6]) >= 6) {
                        return -101;
                    }
                    // counters[6] is the burst length. Every shotLimit+1 shots the state returns
                    // to 3000, but this tick still fires. With shotLimit 2 that happens at shot
                    // counts 3, 6, 9. A counters[6] of -1 would make the modulus zero and throw
                    // ArithmeticException.
                    if (this.counters[5] != 0 && this.counters[5] % (shotLimit + 1) == 0) {
                        changeState(0, 3000, 0);
                    }
                    int[] rect;
                    if ((rect = getScreenRect())[0] == rect[2]) {
                        break;
                    }
                    int startX = posX + rectCenterX(rect);
                    int startY = posY + rectCenterY(rect);
                    int dy = startY - player.posY;
                    int dx = startX - player.posX;
                    int spread = 15360;
                    int roll;
                    if ((roll = Engine.randomInt(0, 3)) == 0) {
                        spread = 0;
                    } else if (roll == 1) {
                        spread = -15360;
                    }
                    int aimX = dx + spread;
                    // A zero vertical distance is replaced by 256 so fixedDiv never divides by
                    // zero.
                    if (dy == 0) {
                        dy = 256;
                    }
                    BoardState bullet = spawnNew(44, 2, startX, startY, 0, 0, 10);
                    // The shot count advances even when no bullet could be spawned.
                    this.counters[5]++;
                    if (bullet != null) {
                        // Horizontal speed is aim distance times 20480 over vertical distance,
                        // clamped to ±81920 and then quartered. The bullet never moves faster than
                        // 20480 per tick and never moves vertically.
                        int speed = Engine.fixedDiv(Engine.fixedMul(aimX, 20480), dy);
                        int maxSpeed = 81920;
                        if (Math.abs(speed) > maxSpeed) {
                            speed = speed >= 0 ? maxSpeed : -maxSpeed;
                        }
                        bullet.velocity = speed >> 2;
                        bullet.velocityY = 0;
                        bullet.setMirrored(true);
                        bullet.owner = this;
                    }
                    break;
                }
            default:
                break;
        }
        return -99;
    }
}
