final class BoardState {
    BoardState next2;
    static BoardState head2;
    int state = -1;
    int animFrame;
    int flags;
    short[] attributes;
    int[] counters = new int[15];
    BoardState child;
    static BoardState player;
    static BoardState[] actors;
    static BoardState target;
    public static int activeCount;
    public static int currentIndex;
    public static BoardState currentActor;
    public static BoardState cameraTarget;
    public static int frameTicks;
    public static boolean paused;
    public static boolean paused2;
    int posX;
    int posY;
    int velocity;
    int velocityY;
    int lastX;
    int lastY;
    int[] bounds = new int[4];
    int[] altBounds = new int[4];
    int angle;
    public static boolean debugMode;
    public static boolean alerted;
    public static int globalTick;
    public static int animWalkState = 7;
    public static int animJumpState = 13;
    public static int animFallState = 15;
    public static int animHitState = 9;
    public static int animIdleState = 1;
    public static int animAttackState = 2;
    public static int animDeadState = 6;
    public static boolean soundOn;
    public static boolean alt1Held;
    public static boolean hasBlueKey;
    public static boolean alt1Tapped;
    public static boolean canMove;
    public static boolean canShoot;
    public static boolean guardTapped;
    public static boolean fireHeld;
    public static boolean altHeld;
    public static boolean hasSilverKey;
    public static boolean enabled;
    public static boolean enabled2;
    public static boolean gameOver;
    public static boolean ghostVisible;
    public static boolean flagged;
    public static boolean gameOver2;
    public static boolean blocked;
    public static int currentAction;
    public static boolean bonusReady;
    private static int baseIndex;
    static int mapSize;
    static BoardState mainUnit;
    public int category;
    public int actionId;
    public int boundsRight;
    int targetIndex;
    private static final short[] lookupTable;

    private void applyFrame(int frame) {
        this.angle = frame;
        if (this.angle > 0) {
            short[] frameData = getFrameData(this.angle);
            setPosition(BaseCanvas.tileToWorld(frameData[2]), BaseCanvas.tileToWorld(frameData[3]));
            // In these states the unit follows the frame position, but attributes[2] and [3] keep
            // their earlier values.
            if (state != 18 && state != 53 && state != 59 && state != 64 && state != 3) {
                attributes[2] = frameData[2];
                attributes[3] = frameData[3];
            }
        }
    }

    private boolean updateStanding(boolean force) {
        boolean result;
        short[] frameData;
        short[] nextData;
        // While the wait timer in counters[14] is running, tryLinkSix is skipped, so the unit
        // holds still instead of re-approaching. It also counts as standing when the frame that
        // frameData[11] points to has bit 8192 clear.
        if (!(result = counters[14] != 0 || tryLinkSix(force)) && (frameData = getFrameData(angle)) != null && (nextData = getFrameData(frameData[11])) != null && (nextData[4] & 8192) == 0) {
            result = true;
        }
        if (result) {
            this.velocity = 0;
            velocityY = 0;
            if (counters[14] == 0) {
                short[] data2;
                if ((data2 = getFrameData(angle)) != null) {
                    // Arriving starts a wait of frameData[10]·100. A zero wait reports done at
                    // once; otherwise the wait is reduced by frameStep on each call, and true is
                    // returned only once, on the call where it runs out.
                    counters[14] = data2[10] * 100;
                    result = counters[14] == 0;
                }
            } else {
                counters[14] -= GameScreen.frameStep;
                if (counters[14] <= 0) {
                    counters[14] = 0;
                } else {
                    result = false;
                }
            }
        } else {
            // Leaving the link point discards any partial wait, so the next arrival starts the
            // full wait again.
            counters[14] = 0;
        }
        return result;
    }

    private boolean tryLinkNine(boolean force) {
        return tryLink(9, force);
    }

    private boolean tryLinkSix(boolean force) {
        return tryLink(6, force);
    }

    private boolean tryLink(int index, boolean force) {
        // A negative angle means no path, which counts as already arrived.
        if (angle < 0) {
            return true;
        }
        short[] frameData;
        int range = (frameData = getFrameData(angle))[8] * 96;
        short[] linkData;
        if (index == 6) {
            // A negative link ends the path. Only a forced call clears angle to -1.
            if (frameData[index] < 0) {
                if (force) {
                    angle = -1;
                }
                return true;
            }
            linkData = getFrameData(frameData[index]);
        } else {
            // Index 9 approaches the current frame's own point rather than a linked one.
            linkData = frameData;
        }
        if (approach(range, BaseCanvas.tileToWorld(linkData[2]), BaseCanvas.tileToWorld(linkData[3]))) {
            // A -1 link is not adopted unless forced, so an unforced call stays on the last frame.
            if (frameData[index] != -1 || force) {
                angle = frameData[index];
            }
            return true;
        }
        return false;
    }

    private boolean approach(int range, int targetX, int targetY) {
        int dist;
        // Within range/32 of the target, velocity is set from the remaining offset and the step
        // counts as arrived. Within range/16 it moves at half speed, and beyond that at full
        // speed. With range 960, the snap radius is 30 and the half-speed zone ends at 60.
        if ((dist = approxDistance(posX - targetX, posY - targetY)) < range / 16 / 2) {
            int dx = targetX - posX;
            int dy = targetY - posY;
            this.velocity = BaseCanvas.fixedDiv(dx, GameScreen.cameraY2);
            setDrawY(BaseCanvas.fixedDiv(dy, GameScreen.cameraY2));
            return true;
        }
        if (dist < range / 16) {
            setPolar(range / 2, targetX - posX, targetY - posY);
        } else {
            setPolar(range, targetX - posX, targetY - posY);
        }
        return false;
    }

    private boolean isAdjacentTo(BoardState other, int range) {
        int adjacent = 0;
        int unused = 0;
        // A mirrored other must be to the right of this, with its left bound closer than range to
        // this one's right bound. Otherwise the mirror case applies.
        if (other.isMirrored() ? other.posX > posX && other.posX + other.bounds[0] - (posX + bounds[2]) < range : other.posX < posX && posX + bounds[0] - (other.posX + other.bounds[2]) < range) {
            adjacent = 1;
        }
        if (adjacent != 0) {
            // Vertical tolerance is fixed at 2048 regardless of range.
            if (Math.abs(posY - other.posY) < 2048) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    // Approximate vector length from the larger and smaller component, using shifts only
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int big;
        if (dx < dy) {
            small = dx;
            big = dy;
        } else {
            small = dy;
            big = dx;
        }
        // The sum weights the larger component by 246/256 and the smaller by 102/256, about
        // 0.96·big + 0.40·small. For dx=3, dy=4 this gives (4·246 + 3·102) >> 8 = 1290 >> 8 = 5.
        return (big << 8) - (big << 3) - (big << 1) + (small << 6) + (small << 5) + (small << 2) + (small << 1) >> 8;
    }

    private void handleInput() {
        // globalTick 5 and 2 are key menus that leave on any other key. Any other value moves
        // freely.
        if (globalTick == 5) {
            if (BaseCanvas.isKeyPressed(animWalkState)) {
                changeState(131072, 52, 536870912);
            }
            if (BaseCanvas.isKeyPressed(animJumpState)) {
                debugMode = !debugMode;
            }
            if (BaseCanvas.isKeyPressed(animFallState)) {
                alerted = !alerted;
            }
            if (BaseCanvas.isKeyPressed(animIdleState)) {
                if (target != null) {
                    if (target.state == 89 && target.child != null) {
                        target.child.changeState(0, 1002, 0);
                    }
                    target.changeState(0, 1002, 0);
                } else if (mainUnit.angle > 0) {
                    mainUnit.angle = -1;
                    mainUnit.deactivate(true);
                }
            }
            if (BaseCanvas.isKeyDown(2)) {
                globalTick = 2;
                BaseCanvas.resetKeys();
            }
            if (BaseCanvas.getKeyCode() != -1 && !BaseCanvas.isKeyDown(5) && !BaseCanvas.isKeyDown(2)) {
                globalTick = 0;
                BaseCanvas.resetKeys();
            }
            return;
        } else if (globalTick == 2) {
            if (BaseCanvas.isKeyPressed(animWalkState)) {
                bonusReady = !bonusReady;
            }
            if (BaseCanvas.isKeyPressed(animIdleState)) {
                bonusReady = false;
                finishStage(1);
            }
            if (BaseCanvas.isKeyPressed(animHitState)) {
                bonusReady = false;
                finishStage(2);
            }
            if (BaseCanvas.isKeyPressed(animJumpState)) {
                bonusReady = false;
                finishStage(3);
            }
            if (BaseCanvas.isKeyPressed(animFallState)) {
                bonusReady = false;
                finishStage(4);
            }
            if (BaseCanvas.getKeyCode() != -1) {
                globalTick = 0;
                BaseCanvas.resetKeys();
            }
            return;
        }
        if (BaseCanvas.isKeyDown(5)) {
            globalTick = 5;
            BaseCanvas.resetKeys();
        }
        this.velocity = 0;
        setDrawY(0);
        int prevX = this.posX;
        int prevY = this.posY;
        if (BaseCanvas.isKeyDown(3)) {
            this.posX -= mapSize;
        }
        if (BaseCanvas.isKeyDown(4)) {
            this.posX += mapSize;
        }
        if (BaseCanvas.isKeyDown(1)) {
            this.posY -= mapSize;
        }
        if (BaseCanvas.isKeyDown(2)) {
            this.posY += mapSize;
        }
        if (BaseCanvas.isKeyPressed(7)) {
            this.posX -= 256;
        }
        if (BaseCanvas.isKeyPressed(9)) {
            this.posX += 256;
        }
        if (BaseCanvas.isKeyPressed(13)) {
            this.posX -= 2048;
        }
        if (BaseCanvas.isKeyPressed(15)) {
            this.posX += 2048;
        }
        if (BaseCanvas.isKeyPressed(5)) {
            // Snaps posX down to a multiple of 4096. A negative result is clamped to 0 below.
            this.posX -= this.posX % 4096;
        }
        if (this.posX < 0) {
            this.posX = 0;
        }
        if (this.posY < 0) {
            this.posY = 0;
        }
        // A stationary frame resets the step to 4096. Each moving frame adds 64, so holding a key
        // speeds up.
        if (prevX == this.posX && prevY == this.posY) {
            mapSize = 4096;
            return;
        }
        mapSize += 64;
    }

    private static void refreshInputState() {
        // Status 2048 exchanges the key codes pairwise: 7 with 13, 9 with 15, and 1 with 2. Every
        // flag below follows the swapped mapping.
        if (player.hasStatus(2048)) {
            animWalkState = 13;
            animJumpState = 7;
            animFallState = 9;
            animHitState = 15;
            animIdleState = 2;
            animAttackState = 1;
        } else {
            animWalkState = 7;
            animJumpState = 13;
            animFallState = 15;
            animHitState = 9;
            animIdleState = 1;
            animAttackState = 2;
        }
        soundOn = BaseCanvas.isKeyPressed(animIdleState);
        alt1Held = BaseCanvas.isKeyPressed(animAttackState);
        hasBlueKey = BaseCanvas.isKeyDown(animIdleState);
        alt1Tapped = BaseCanvas.isKeyDown(animAttackState);
        guardTapped = BaseCanvas.isKeyDown(animDeadState);
        fireHeld = BaseCanvas.isKeyPressed(animWalkState);
        altHeld = BaseCanvas.isKeyPressed(animHitState);
        hasSilverKey = BaseCanvas.isKeyDown(animWalkState);
        enabled = BaseCanvas.isKeyDown(animHitState);
        canMove = BaseCanvas.isKeyDown(3);
        canShoot = BaseCanvas.isKeyDown(4);
        gameOver2 = BaseCanvas.isKeyPressed(5);
        blocked = BaseCanvas.isKeyDown(5);
        enabled2 = BaseCanvas.isKeyDown(animJumpState);
        gameOver = BaseCanvas.isKeyDown(animFallState);
        ghostVisible = BaseCanvas.isKeyPressed(animJumpState);
        flagged = BaseCanvas.isKeyPressed(animFallState);
    }

    private boolean shouldTurnAround() {
        boolean mirrored = this.isMirrored();
        if (BoardState.canMove && mirrored || BoardState.canShoot && !mirrored) {
            return true;
        }
        return false;
    }

    private boolean isHeldTowardsFacing() {
        boolean mirrored = this.isMirrored();
        if ((BoardState.hasSilverKey || BoardState.enabled2) && mirrored || (BoardState.enabled || BoardState.gameOver) && !mirrored) {
            return true;
        }
        return false;
    }

    private boolean isMovingAway() {
        boolean mirrored = this.isMirrored();
        if (BoardState.canMove && !mirrored || BoardState.canShoot && mirrored) {
            return true;
        }
        return false;
    }

    private boolean isMovingToward() {
        boolean mirrored = this.isMirrored();
        if ((BoardState.hasSilverKey || BoardState.enabled2) && !mirrored || (BoardState.enabled || BoardState.gameOver) && mirrored) {
            return true;
        }
        return false;
    }

    private static void setDirection(int dir) {
        baseIndex = dir;
    }

    public static int getDirection() {
        return baseIndex;
    }

    public static boolean isDirection(int dir) {
        if (baseIndex == dir) {
            return true;
        }
        return false;
    }

    private boolean trySpawnProjectile() {
        BoardState other;
        // Grabbing an object returns false, so the caller does not also advance the slot.
        if (BoardState.gameOver2 && (this.category == 65536 || this.category == 131072) && this.actionId != 43 && (other = findNearby(7, 57, 2006, 17920)) != null) {
            changeState(this.category, 43, 0);
            other.setStatus(32);
            other.posX = this.posX;
            other.posY = this.posY;
            other.velocity = 0;
            this.child = other;
            return false;
        } else if (BoardState.gameOver2 && this.actionId != 9 && this.actionId != 27 && this.actionId != 53) {
            if (!BoardState.bonusReady || BoardState.actors[BoardState.currentIndex].actionId != 0) {
                if (!BoardState.bonusReady && BoardState.actors[BoardState.currentIndex].actionId != 2006) {
                    // The slot index is taken before the increment, and only the counter wraps.
                    // currentIndex therefore stays in 0..4, and a counter of 4 yields slot 4 and
                    // then resets to 0.
                    BoardState.currentIndex = BoardState.activeCount++;
                    BoardState.activeCount %= 5;
                    return true;
                }
                return false;
            } else {
                BoardState.currentIndex = BoardState.activeCount++;
                BoardState.activeCount %= 5;
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean tryAttack() {
        // -65536 marks that no action was chosen. Later checks override earlier ones, so the
        // animDeadState key wins over fire, and fire wins over soundOn.
        int action = -65536;
        int is42 = this.actionId == 42 ? 1 : 0;
        int is55 = this.actionId == 55 ? 1 : 0;
        if (BoardState.soundOn && is42 == 0 && is55 == 0) {
            BoardState.currentAction = BoardState.animIdleState;
            if (this.hasFlag(32)) {
                addQueuedSprite(256, this.animFrame, 1, 18, 0, this.posX, this.posY);
            }
            action = this.actionId == 20 ? 204 : 201;
            if (this.velocity != 0) {
                action = 204;
            }
        }
        if (fireHeld || altHeld) {
            // counters[6] holds the facing sign. Holding back against the current facing during
            // action 42 or 55 cancels the attack.
            if ((is42 != 0 || is55 != 0) && ((counters[6] < 0 && hasSilverKey) || (counters[6] > 0 && enabled))) {
                return false;
            }
            BoardState.currentAction = BoardState.hasSilverKey ? BoardState.animWalkState : BoardState.animHitState;
            // Facing is taken from the held key, so firing also turns the unit.
            this.setMirrored(BoardState.hasSilverKey);
            if (this.hasFlag(32)) {
                addQueuedSprite(256, this.animFrame, 1, 18, 0, this.posX, this.posY);
            }
            action = is42 == 0 && is55 == 0 ? 204 : 207;
        }
        if (BaseCanvas.isKeyDown(BoardState.animDeadState) && is42 == 0 && is55 == 0) {
            BoardState.currentAction = BoardState.animDeadState;
            action = 201;
        }
        if (action != -65536) {
            if (GameScreen.currentStage != 4 && (is42 != 0 || is55 != 0)) {
                int spawnFlag = 256;
                int spawnX;
                // The spawn point is the left bound when facing negative, and the right bound with
                // flag 257 otherwise.
                if (counters[6] < 0) {
                    spawnX = this.posX + this.bounds[0];
                } else {
                    spawnX = this.posX + this.bounds[2];
                    spawnFlag = 257;
                }
                if (is42 != 0) {
                    addQueuedSprite(spawnFlag, this.animFrame, 1, 50, 0, spawnX, this.posY);
                } else {
                    addQueuedSprite(spawnFlag, this.animFrame, 3, 20, 0, spawnX, this.posY);
                }
            }
            changeState(131072, action, 0);
            // Speed is clamped to ±40960 after the state change, keeping the sign.
            if (Math.abs(this.velocity) > 40960) {
                this.velocity = (this.velocity > 0 ? 1 : -1) * 40960;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean attackIfReady() {
        return tryAttack();
    }

    private void tryGrabLedge() {
        BoardState other;
        int index;
        // The cached frame must be state 33, with action 2000 matching a mirrored unit and 2001 an
        // unmirrored one. The push of 20480 then follows the facing.
        if (this.hasFlag(32768) && (other = findCachedFrame(index = this.targetIndex, false)) != null && other.state == 33 && ((other.actionId == 2000 && this.isMirrored()) || (other.actionId == 2001 && !this.isMirrored()))) {
            if (this.actionId != 1) {
                changeState(65536, 1, 0);
            }
            this.velocity = 20480;
            if (this.isMirrored()) {
                this.velocity = -this.velocity;
            }
        }
    }

    private boolean isSpecialAction() {
        if (this.actionId != 218 && this.actionId != 220 && this.actionId != 219) {
            return false;
        }
        return true;
    }

    private boolean decelerate() {
        if (this.isAirborne()) {
            if (this.boundsRight == 65538) {
                // Per-call friction is 6/24 (25%) on the ground, and in the air 6/72 or 6/44 when
                // boundsRight is 65538. For example, 40960 on the ground becomes 30720.
                this.velocity -= this.velocity * 6 / 44;
            } else {
                this.velocity -= this.velocity * 6 / 72;
            }
        } else {
            this.velocity -= this.velocity * 6 / 24;
        }
        // Below 15360 the unit stops. Action 5 returns false even then, and may re-launch at 23040
        // in its facing direction if checkCollision(0, -3584) holds.
        if (Math.abs(this.velocity) < 15360) {
            this.velocity = 0;
            if (this.actionId != 5) {
                return true;
            }
            if (checkCollision(0, -3584)) {
                this.velocity = 23040;
                if (this.isMirrored()) {
                    this.velocity = -this.velocity;
                }
            }
        }
        return false;
    }

    private boolean isAirborne() {
        // Direction 3 never counts as airborne, whatever flag 256 says.
        if (!isDirection(3)) {
            return this.hasFlag(256);
        }
        return false;
    }

    private boolean accelerate() {
        int limit = 32768;
        int speed = 40960;
        if (this.isAirborne()) {
            limit = 32768;
            speed = 61440;
        }
        if (this.isMirrored()) {
            limit = -32768;
            speed = -speed;
        }
        addScaledX(limit);
        // Once the capped magnitude of 40960 is reached, speed is set to the mode's value, so in
        // the air it jumps to 61440.
        if (this.isMirrored() ? this.velocity <= -40960 : this.velocity >= 40960) {
            this.velocity = speed;
            return true;
        }
        return false;
    }

    private boolean overlapsPlayer(int left, int top, int right, int bottom) {
        int minX;
        // right and bottom are extents added to the offset corner, not absolute edges. The bounds
        // are inclusive: left -100 with right 200 covers posX-100..posX+100.
        int maxX = (minX = this.posX + left) + right;
        int minY;
        int maxY = (minY = this.posY + top) + bottom;
        if (BoardState.player.posX < minX) {
            return false;
        }
        if (BoardState.player.posX > maxX) {
            return false;
        }
        if (BoardState.player.posY < minY) {
            return false;
        }
        if (BoardState.player.posY > maxY) {
            return false;
        }
        return true;
    }
}
