final class BoardState {
    BoardState next;
    static BoardState head;
    BoardState next2;
    static BoardState head2;
    int state = -1;
    int animFrame;
    short[] attributes;
    /**
     * State-specific slots. State 60 uses index 3 onward for linked ids.
     */
    int[] counters = new int[15];
    /**
     * Shared output of setPolarOffset and rotateAround in slots 2 and 3. It must be read before
     * the next such call.
     */
    static int[] scratch = new int[32];
    static BoardState player;
    public static boolean paused2;
    int posX;
    int posY;
    int velocity;
    int velocityY;
    int offsetX2;
    int offsetY;
    int rotation;
    int slot;
    int lastX;
    /**
     * Offsets from posX and posY: [0] left, [2] right, [1] and [3] the vertical extents, [3] on
     * the foot side when not flipped.
     */
    int[] bounds = new int[4];
    int[] altBounds = new int[4];
    static int[] bestExtents = new int[4];
    public static boolean gameOver;
    public static boolean ghostVisible;
    public static boolean flagged;
    public static boolean gameOver2;
    public static BoardState lastObject;
    public static boolean boardFull;
    public static int cameraX;
    public static int cameraY;
    public static long randomSeed;
    static boolean debugView;
    static boolean cameraLocked;
    static int cameraDelay;
    public int category;
    public int actionId;
    public int[] altTable;
    public int seqIndex;
    public int altIndex;
    int flagBits;
    int targetIndex;
    int lockId;
    int deltaX;
    static int hitCount;
    /**
     * Indexed by corner 0..3 in moveAgainst.
     */
    static final int[] cornerOffsetX;
    static final int[] cornerOffsetY;

    private boolean seekSequence(int sequenceId) {
        int idx = -1;
        int length = this.altTable.length;
        int result = -1;
        if (sequenceId < 0) {
            // A negative id takes the id stored after the current header. If that is -1 the
            // current sequence restarts.
            sequenceId = this.altTable[this.seqIndex + 1];
        }
        if (sequenceId != -1) {
            // Records are three ints wide. Both branches skip two, and the loop adds one.
            while (++idx < length) {
                // sequence headers carry a fixed tag above the low byte
                if ((this.altTable[idx] & 0xffffff00) == 0xeeffee00) {
                    // Only the low byte is compared, so ids above 255 can never match.
                    int id = this.altTable[idx] & 0xff;
                    if (id == sequenceId) {
                        result = idx;
                        break;
                    }
                    idx+=2;
                } else {
                    idx+=2;
                }
            }
        } else {
            result = this.seqIndex;
        }
        if (result < 0) {
            StringBuffer str = new StringBuffer();
            str.append("Can't found sequence id ").append(sequenceId);
            return false;
        }
        this.seqIndex = result;
        this.altIndex = result + 2;
        return changeStateIndex(this.altTable[this.altIndex + 0], 0);
    }
    private void updateMovement() {
        int speed;
        if (isIdle()) {
            return;
        }
        if (hasStatus(16)) {
            return;
        }
        if (hasStatus(4)) {
            speed = 655360;
            switch (this.state) {
                case 1:
                    clearStatus(131072);
                    if (boardFull && this.category == 65536) {
                        speed = 0;
                    } else if (this.category == 65536 && (this.actionId == 55 || this.actionId == 56)) {
                        speed = 0;
                    } else if (this.category == 131072 && this.actionId == 221) {
                        speed = 0;
                    } else if (this.category == 458752) {
                        speed = 0;
                    } else if (this.category == 589824) {
                        speed = 0;
                    } else if (this.category == 131072 && (this.actionId == 9 || this.actionId == 27 || this.actionId == 39 || this.actionId == 53 || this.actionId == 54)) {
                        speed = 0;
                    } else if (this.actionId == 2 || this.actionId == 5 || this.actionId == 6 || this.actionId == 4) {
                        speed = 1310720;
                    } else if (this.actionId == 49 || this.actionId == 50 || this.actionId == 51 || this.actionId == 52) {
                        speed = 0;
                    }
                    if (debugView) {
                        speed = 0;
                    }
                    break;
                case 11:
                    if (this.actionId == 2018 || this.actionId == 2020 || this.actionId == 2023) {
                        speed = 163840;
                    }
                    break;
                case 67:
                    if (this.actionId == 3008 || this.actionId == 3009 || this.actionId == 3010 || this.actionId == 3011 || this.actionId == 3013 || this.actionId == 3017) {
                        speed = 0;
                    }
                    break;
                case 78:
                    if (this.actionId == 2002 || this.actionId == 2003) {
                        speed = 0;
                    }
                    break;
                case 92:
                    if (this.actionId == 2003 || this.actionId == 2001) {
                        speed = 15360;
                    } else {
                        speed = 0;
                    }
                    break;
                default:
                    // Only unlocked objects (lockId -1) get the slower fall. Locked ones keep the
                    // default.
                    if (this.lockId == -1) {
                        speed = 327680;
                    }
                    break;
            }
            // Status 2048 inverts vertical direction, matching the flip used in moveAgainst.
            if (hasStatus(2048)) {
                speed = 0 - speed;
            }
            addScaledY(speed);
        }
        this.offsetX2 = multiplyFixed(this.velocity);
        this.offsetY = multiplyFixed(this.velocityY);
        // Linked objects are placed after this object's own offsets are set, and before it moves.
        if (hasStatus(256)) {
            runAction();
        }
        // rotation and slot serve as anchor coordinates here, so the offset pulls toward
        // getOffsetX and getOffsetY.
        if (hasDataFlag(8)) {
            this.offsetX2 = (this.offsetX2 + MathUtil.toFixed(getOffsetX())) - this.rotation;
            this.offsetY = (this.offsetY + MathUtil.toFixed(getOffsetY())) - this.slot;
        }
        if (cameraLocked) {
            this.offsetX2 -= multiplyFixed(cameraDelay);
        }
        moveByVelocity();
    }
    private boolean isIdle() {
        boolean isVisible;
        if (hasStatus(32832) || hasDataFlag(1024)) {
            return false;
        }
        // Objects that fail the hit test are deactivated as a side effect and skip movement,
        // unless status 32832 or data flag 1024 keeps them active.
        isVisible = hitTest(this.attributes, this.posX, this.posY);
        if (!isVisible) {
            deactivate(false);
            return true;
        }
        return false;
    }
    private void runAction() {
        if (this.state == 35) {
            this.counters[0] += this.counters[1];
            int radius = MathUtil.toFixed(this.attributes[12]);
            int angle = this.counters[0];
            for (int i = 0; i < 4; i++) {
                BoardState enemy;
                // The angle advances only for links that exist, so a missing link leaves no gap in
                // the spacing.
                if ((enemy = findCachedFrame(this.attributes[8 + i], false)) != null) {
                    setPolarOffset(radius, angle, this.posX, this.posY);
                    enemy.offsetX2 = scratch[2] - enemy.posX;
                    enemy.offsetY = (scratch[3] - enemy.posY) - rectCenterY(enemy.bounds);
                    angle += this.counters[2];
                }
            }
        } else if (this.state == 60) {
            // Linked ids sit in counters[3 + k], so with 15 counters the count must not exceed 12.
            short count = this.attributes[8];
            if (this.attributes[7] == 0) {
                // Spacing centred on counters[0]. Count 3, centre 100, spacing 10 gives 90, 100,
                // 110. An even count starts one spacing further left of centre than it ends right.
                int x = (this.counters[0] - (this.counters[1] * (count / 2)));
                for (int k = 0; k < count; k++) {
                    BoardState enemy1;
                    if ((enemy1 = findCachedFrame(this.counters[3 + k], true)) != null) {
                        enemy1.offsetX2 = x - enemy1.posX;
                    }
                    x += this.counters[1];
                }
            } else {
                int lineX = this.counters[0] - (this.counters[1] * (count / 2));
                int lineAngle = this.counters[2];
                for (int k = 0; k < count; k++) {
                    // Places each link on a line through (counters[0], posY) tilted by
                    // counters[2]. Only Y is set here; X stays as is.
                    int lineY = ((lineX - this.counters[0]) * MathUtil.sin(lineAngle)) / MathUtil.cos(lineAngle);
                    lineY += this.posY;
                    BoardState enemy2;
                    if ((enemy2 = findCachedFrame(this.counters[3 + k], true)) != null) {
                        enemy2.offsetY = lineY - enemy2.posY;
                    }
                    lineX += this.counters[1];
                }
            }
        } else if (this.state == 18 || this.state == 33) {
            int attrIndex = 10;
            if (this.state == 33) {
                attrIndex = 11;
            }
            BoardState enemy3;
            if ((enemy3 = findCachedFrame(this.attributes[attrIndex], true)) != null) {
                int step = multiplyFixed(MathUtil.toFixed(enemy3.attributes[7]));
                if (enemy3.hasStatus(1)) {
                    step = 0 - step;
                }
                int pos = this.counters[0];
                int width = (this.bounds[2] - this.bounds[0]) + MathUtil.toFixed(enemy3.attributes[8] << 1);
                int height = (this.bounds[3] - this.bounds[1]) + MathUtil.toFixed(enemy3.attributes[8] << 1);
                // Perimeter of this object's bounds grown by the follower's attributes[8] on every
                // side, e.g. a 40 by 20 rect gives 120.
                int perimeter = (width << 1) + (height << 1);
                this.counters[0] += step;
                this.counters[0] += perimeter;
                // Adding the perimeter first keeps a reversed step non-negative before the modulo,
                // as long as the step is no larger than the perimeter. A zero perimeter makes the
                // modulo throw.
                this.counters[0] %= perimeter;
                int x = 0;
                int y = 0;
                // walk the rectangle's edges: top, right, bottom, left
                if (pos < width) {
                    x = (this.posX - (width >> 1)) + pos;
                    y = this.posY - (height >> 1);
                } else if (pos < (width + height)) {
                    int along = pos - width;
                    x = this.posX + (width >> 1);
                    y = (this.posY - (height >> 1)) + along;
                } else if (pos < (width + width) + height) {
                    x = (this.posX + (width >> 1)) - (pos - (width + height));
                    y = this.posY + (height >> 1);
                } else if (pos < ((width + width) + height) + height) {
                    int along = pos - ((width + height) + width);
                    x = this.posX - (width >> 1);
                    y = (this.posY + (height >> 1)) - along;
                }
                // The edge walk uses the value from before this call's step, so the follower lags
                // one step behind counters[0]. On a 40 by 20 rect, pos 50 lands on the right edge
                // at posY.
                enemy3.offsetX2 = (x + rectCenterX(this.bounds)) - enemy3.posX;
                enemy3.offsetY = (y + rectCenterY(this.bounds)) - enemy3.posY;
                enemy3.advance();
            }
        } else if (this.state == 52) {
            // counters[3] holds last call's change of angle, so the shape is rebuilt only on calls
            // after the angle actually moved.
            if (this.counters[3] != 0) {
                int angle = this.counters[0];
                short shape = this.attributes[7];
                Terrain.enemyTable[shape][0] = angle & (MathUtil.angleFull - 1);
                rotateAround(MathUtil.toFixed(-this.attributes[8]), -3072, angle, 0, 0);
                Terrain.layerPoints[shape][0] = scratch[2];
                Terrain.layerPoints[shape][1] = scratch[3];
                rotateAround(MathUtil.toFixed(this.attributes[8]), -3072, angle, 0, 0);
                Terrain.layerPoints[shape][2] = scratch[2];
                Terrain.layerPoints[shape][3] = scratch[3];
                this.counters[3] = 0;
                updateClipRect();
            }
            this.counters[3] = this.counters[0];
            this.counters[0] += this.counters[1];
            // Hitting either limit also zeroes the turn rate, so motion stops rather than pressing
            // on the limit.
            if (this.counters[0] >= GameConfig.largeOffset) {
                this.counters[0] = GameConfig.largeOffset;
                this.counters[1] = 0;
            } else if (this.counters[0] <= -GameConfig.largeOffset) {
                this.counters[0] = -GameConfig.largeOffset;
                this.counters[1] = 0;
            }
            // counters[3] becomes the real change after clamping, so a pinned angle stops further
            // rebuilds.
            this.counters[3] = this.counters[0] - this.counters[3];
        } else if (this.state == 63) {
            int dx = 0;
            int dy = 0;
            BoardState enemy4;
            if ((enemy4 = findCachedFrame(this.attributes[9], true)) != null) {
                this.counters[4] += MathUtil.fromDegrees((enemy4.attributes[7]));
                setPolarOffset(MathUtil.toFixed(enemy4.attributes[8]), this.counters[4], this.posX, this.posY);
                enemy4.offsetX2 = scratch[2] - enemy4.posX;
                enemy4.offsetY = scratch[3] - enemy4.posY;
                enemy4.advance();
            }
        } else if (this.state == 69) {
            for (int k = 0; k < 4; k++) {
                BoardState enemy5;
                if ((enemy5 = findCachedFrame(this.attributes[7 + k], true)) != null) {
                    this.counters[0 + k] += MathUtil.fromDegrees(enemy5.attributes[7]);
                    setPolarOffset(MathUtil.toFixed(enemy5.attributes[8]), this.counters[0 + k], this.posX, this.posY);
                    enemy5.offsetX2 = scratch[2] - enemy5.posX;
                    enemy5.offsetY = scratch[3] - enemy5.posY;
                    enemy5.advance();
                }
            }

        } else if (this.state == 84) {
            if (this.actionId == 2026 || this.actionId == 2027) {
                for (BoardState enemy6 = head; enemy6 != null; enemy6 = enemy6.next) {
                    // 2026 turns each matching object 5 degrees per call around this one; 2027
                    // holds them at their current angle.
                    if ((enemy6.state == 56 || enemy6.state == 42) && enemy6.actionId == 2003) {
                        if (this.actionId == 2026) {
                            enemy6.counters[2] += MathUtil.fromDegrees(5);
                        }
                        setPolarOffset(12800, enemy6.counters[2], this.posX, this.posY);
                        enemy6.offsetX2 = scratch[2] - enemy6.posX;
                        enemy6.offsetY = scratch[3] - enemy6.posY;
                    }
                }
            }
        } else if (this.state == 11) {
            for (int k = 0; k < 3; k++) {
                if (this.attributes[18 + k] >= 0) {
                    boolean firstTime = false;
                    // counters[2] marks that the first lookup has happened. Only the first present
                    // link of the first call passes true.
                    if (this.counters[2] <= 0) {
                        firstTime = true;
                        this.counters[2] = 1;
                    }
                    BoardState enemy7;
                    if ((enemy7 = findCachedFrame(this.attributes[18 + k], firstTime)) == null || enemy7.category == 655360) {
                        continue;
                    }
                    // A stored angle of exactly zero counts as unset and is recomputed from atan2.
                    if (enemy7.counters[1] == 0) {
                        enemy7.counters[1] = MathUtil.atan2(this.posX - enemy7.posX, this.posY - enemy7.posY);
                    }
                    enemy7.counters[1] += MathUtil.fromDegrees(enemy7.attributes[17]);
                    setPolarOffset(MathUtil.toFixed(enemy7.attributes[16]), enemy7.counters[1], this.posX, this.posY);
                    // Writes the position directly instead of an offset, unlike the other linked
                    // states.
                    enemy7.posX = scratch[2];
                    enemy7.posY = scratch[3];
                }

            }

        } else if (this.state == 87) {
            if (this.counters[3] != 0) {
                int angle = this.counters[0];
                short shape = this.attributes[7];
                int offset = 0;
                if (isMirrored()) {
                    // The subtraction binds before the mask, which keeps the mirrored angle within
                    // one full turn.
                    Terrain.enemyTable[shape][0] = MathUtil.angleHalf - angle & MathUtil.angleFull - 1;
                    rotateAround(-11520, 0, -angle, 0, 0);
                    Terrain.layerPoints[shape][2] = scratch[2];
                    Terrain.layerPoints[shape][3] = scratch[3];
                    Terrain.layerPoints[shape][0] = 0;
                    Terrain.layerPoints[shape][1] = 0;
                } else {
                    Terrain.enemyTable[shape][0] = angle & MathUtil.angleFull - 1;
                    Terrain.layerPoints[shape][0] = 0;
                    Terrain.layerPoints[shape][1] = 0;
                    rotateAround(11520, 0, angle, 0, 0);
                    Terrain.layerPoints[shape][2] = scratch[2];
                    Terrain.layerPoints[shape][3] = scratch[3];
                }
                this.counters[3] = 0;
                updateClipRect();
            }
            this.counters[3] = this.counters[0];
            this.counters[0] += this.counters[1];
            // Clamped to a quarter turn. counters[1] is kept, but the clamp leaves counters[3] at
            // zero while pinned, so no rebuild happens.
            this.counters[0] = Math.max(0, this.counters[0]);
            this.counters[0] = Math.min(MathUtil.angleQuarter, this.counters[0]);
            this.counters[3] = this.counters[0] - this.counters[3];
        }
    }
    private void setFlipped(boolean flip) {
        // No-op when already in the requested orientation, so the position is not shifted twice.
        if (hasStatus(2) == flip) {
            return;
        }
        if (flip) {
            // Shifts by the bound on the side that becomes the pivot before the status bit
            // changes.
            setPosition(this.posX, this.posY + this.bounds[1]);
            setStatus(2);
        } else {
            setPosition(this.posX, this.posY + this.bounds[3]);
            clearStatus(2);
        }
        updateClipRect();
    }
    private static int allocShape(int[] points) {
        // Builds one horizontal segment from points[0] to points[2] at height points[1].
        return allocShapeRaw(points[0], points[1], points[2], points[1], -1);
    }
    private static int allocShapeAt(int[] points, int slot) {
        return allocShapeRaw(points[0], points[1], points[2], points[1], slot);
    }
    private static int allocShapeRaw(int x1, int y1, int x2, int y2, int slot) {
        int idx = slot;
        // -1 appends at layerCount and grows it. Any other slot is overwritten in place.
        if (slot == -1) {
            idx = Terrain.layerCount;
        }
        // 0x18 includes 0x10, so allocated shapes are one-sided and ignore head corners.
        Terrain.layerOffsets[idx] = 0x18;
        Terrain.enemyTable[idx] = new int[1];
        Terrain.layerPoints[idx] = new int[4];
        Terrain.enemyTable[idx][0] = 0;
        Terrain.layerPoints[idx][0] = x1;
        Terrain.layerPoints[idx][1] = y1;
        Terrain.layerPoints[idx][2] = x2;
        Terrain.layerPoints[idx][3] = y2;
        if (slot == -1) {
            return Terrain.layerCount++;
        }
        return slot;
    }
    private boolean isBraking() {
        // True only when the board is not full, deltaX is positive and there is no lock.
        return boardFull == false && this.deltaX > 0 && !(lockId >= 0);
    }
    private boolean isSpeedChanging() {
        return this.deltaX != lockId;
    }
    private void addFlags(int spec) {
        flagBits |= spec;
    }
    private void setSpeedFlags(int targetId, int flags, int animFrame) {
        int temp = normalizeFlags(flags);
        // A move flag (0xe000) together with bit 0x8 locks onto targetId before the lock test
        // below.
        if ((temp & 0xe000) != 0 && ((temp & 0x8) != 0)) {
            this.lockId = targetId;
            addFlags(temp);
            addHighFlags(animFrame);
        }
        // Here lockId 0 counts as unlocked, while isBraking and updateMovement treat any lockId of
        // 0 or more as locked.
        if (this.lockId <= 0) {
            addFlags(temp);
            addHighFlags(animFrame);
        } else {
            addFlags(temp & 0xf);
        }
        this.targetIndex = targetId;
    }
    private static int normalizeFlags(int flags) {
        int mask = 0;
        if ((flags & 0x2000) != 0) {
            int bits = flags & ~0x1e00;
            // swap bits 0x2 and 0x8
            if ((bits & 0x2) != 0) {
                bits &= 0xfffffffd;
                mask = 0x8;
            }
            if ((bits & 0x8) != 0) {
                bits &= 0xfffffff7;
                mask |= 0x2;
            }
            // Only when 0x2000 is set: drops 0x1e00 and swaps bits 0x2 and 0x8, e.g. 0x2202
            // becomes 0x2008.
            flags = (bits & ~0x1e00) | mask;
        }
        return flags;
    }
    private void addHighFlags(int animFrame) {
        // ORed in and never cleared here, so the high half accumulates bits from successive
        // frames.
        flagBits |= animFrame << 16;
    }
    private int getHighFlags() {
        return flagBits >> 16;
    }
    private boolean collideWithAll(int[] offset, BoardState enemy) {
        boolean result = false;
        short attr = enemy.attributes[7];
        int[] points;
        // Points are stored as x,y pairs, so n points give n - 1 segments: 6 ints make 2 segments.
        // |= tests every segment with no early exit.
        int count = (points = Terrain.layerPoints[attr]).length - 2 >> 1;
        for (int i = 0; i < count; i++) {
            result |= collideFrame(offset, enemy, i);
        }

        return result;
    }
    private boolean collideFrame(int offset[], BoardState enemy, int slot) {
        boolean hit = false;
        if (collidesWithSegment(offset, enemy, slot)) {
            // Packs a 0x8000 marker, the shape's frame in the high half and the segment index low.
            int key = 0x8000 | (enemy.animFrame << 16) | slot;
            hit = true;
            // A hit on the shape already targeted counts but queues no event.
            if (targetIndex != enemy.animFrame) {
                queueEvent(key);
                return true;
            }
        }
        return hit;
    }
    private static int adjustAngle(int hit, int signX, int signY) {
        int temp = hit;
        // only horizontal movement (signY == 0)
        if (signY == 0) {
            if (signX > 0) {
                if (temp > MathUtil.angleQuarter && temp < MathUtil.angleThreeQuarters) {
                    temp += MathUtil.angleHalf;
                }
                temp += 0;
            } else if (signX < 0) {
                if (temp < MathUtil.angleQuarter || temp > MathUtil.angleThreeQuarters) {
                    temp += MathUtil.angleHalf;
                }
                temp -= MathUtil.angleHalf;
            }
        }
        // Flips the wall angle by a half turn so it faces against the motion on one axis. A zero
        // sign on both axes only adds the bias.
        if (signX == 0) {
            if (signY > 0) {
                if (temp >= MathUtil.angleHalf) {
                    temp += MathUtil.angleHalf;
                }
                temp += 0;
            } else if (signY < 0) {
                if (temp < MathUtil.angleHalf) {
                    temp += MathUtil.angleHalf;
                }
                temp -= MathUtil.angleHalf;
            }
        }
        return temp + MathUtil.angleBias;
    }
    private boolean moveAgainst(BoardState enemy1, BoardState enemy2, int index) {
        boolean hit = false;
        int shape = 0;
        short attr = enemy2.attributes[7];
        int[] points;
        if ((points = Terrain.layerPoints[attr]).length < 4) {
            return false;
        }
        int shapeFlags = Terrain.layerOffsets[attr];
        int key = 0x8000 | (shapeFlags & ~0xf);
        int pointIndex = index << 1;
        int x1 = points[pointIndex];
        int y1 = points[pointIndex + 1];
        int x2 = points[pointIndex + 2];
        int y2 = points[pointIndex + 3];
        int side = this.offsetY - enemy2.offsetY;
        int hitCacheX = 0;
        int hitCacheY = 0;
        boolean flip = enemy1.hasStatus(2048);
        for (int corner = 0; corner < 4; corner++) {
            int headCorner = (corner >= 2 ? 1 : 0);
            int footCorner = (headCorner == 0 ? 1 : 0);
            int hitAdjust = 0;
            int hitSpan = 0;
            // Even corners take the left bound (index 0), odd corners the right (index 2).
            int boundXIndex = (corner & 1) << 1;
            // Corners 0 and 1 use bounds[3], the foot side; 2 and 3 use bounds[1]. Status 2048
            // swaps the two.
            int boundYIndex = 3 - (corner & 2);
            if (flip) {
                boundYIndex = 4 - boundYIndex;
            }
            int slopeMask = 0;
            slopeMask = (boundXIndex == 0 ? 1 : 0);
            int rightSide = (slopeMask == 0 ? 1 : 0);
            // Shapes with flag 0x10 only block from one side, so head corners never hit them.
            if (headCorner != 0 && (shapeFlags & 0x10) != 0) {
                continue;
            }
            int cornerX = (enemy1.posX + enemy1.bounds[boundXIndex]);
            int cornerY = (footCorner != 0 ? enemy1.posY + enemy1.bounds[boundYIndex] : enemy1.posY + enemy1.bounds[boundYIndex]);
            int targetX = cornerX + enemy1.offsetX2;
            int targetY = cornerY + enemy1.offsetY;
            boolean otherMoving = enemy2.offsetX2!= 0 || enemy2.offsetY != 0;
            // the path starts from where the other object has moved to
            if (otherMoving) {
                cornerX += enemy2.offsetX2;
                cornerY += enemy2.offsetY;
            }
            // For this state every corner starts at posX, so corners 0 and 1 would test the same
            // point. Corner 0 is skipped.
            if (enemy2.state == 52) {
                if (corner == 0) {
                    continue;
                }
                cornerX = enemy1.posX;
                targetX = cornerX + enemy1.offsetX2;
            }
            // does this corner's path cross the shape's segment
            if (Terrain.segmentIntersection(x1 + enemy2.posX, y1 + enemy2.posY, x2 + enemy2.posX, y2 + enemy2.posY, cornerX, cornerY, targetX, targetY) == 1) {
                // Picks segment index's own angle: (4 * index + 2) >> 2 equals index, so segment 3
                // (pointIndex 6) reads enemyTable[attr][3].
                int wallAngle = Terrain.enemyTable[attr][pointIndex + pointIndex + 2 >> 2] & (MathUtil.angleFull - 1);
                int tolerance = MathUtil.fromDegrees(20);
                if (headCorner != 0) {
                    tolerance = MathUtil.fromDegrees(40);
                }
                // A wall within 20 degrees of vertical (40 for head corners) counts as a side hit
                // and pushes along the wall instead of landing.
                if (wallAngle > MathUtil.angleQuarter - tolerance && wallAngle < MathUtil.angleQuarter + tolerance) {
                    hitAdjust = 1;
                } else if (wallAngle > MathUtil.angleThreeQuarters - tolerance && wallAngle < MathUtil.angleThreeQuarters + tolerance) {
                    hitAdjust = 1;
                }
                int hit3 = MathUtil.fromDegrees(45);
                if (enemy2.state == 52) {
                    hit3 = MathUtil.fromDegrees(60);
                }
                // Slopes within 45 degrees of vertical (60 for state 52) get the extra foot nudge,
                // but only when this object is not already standing on the shape.
                if (enemy1.targetIndex != enemy2.animFrame && wallAngle >= MathUtil.angleQuarter - hit3 && wallAngle <= MathUtil.angleQuarter + hit3) {
                    hitSpan = 1;
                } else if (enemy1.targetIndex != enemy2.animFrame && wallAngle >= MathUtil.angleThreeQuarters - hit3 && wallAngle <= MathUtil.angleThreeQuarters + hit3) {
                    hitSpan = 1;
                }
                if (hitAdjust != 0) {
                    int pushY = cornerY + enemy1.offsetY - MathUtil.hitY;
                    shape = adjustAngle(wallAngle, 0, pushY);
                    enemy1.offsetX2 = MathUtil.hitX - cornerX + MathUtil.mul(pushY, MathUtil.cos(shape));
                    enemy1.offsetY = MathUtil.hitY - cornerY + MathUtil.mul(pushY, MathUtil.sin(shape));
                    enemy1.offsetX2 += cornerOffsetX[corner];
                    if (enemy1.isMirrored() ? rightSide != 0 : slopeMask != 0) {
                        key |= 1;
                    } else {
                        key |= 4;
                    }
                    enemy1.moveByVelocity();
                    if (updateExtents())
                        return true;
                    enemy1.handleEvent(enemy2, 5, key, x2 - x1, y2 - y1, true);
                    enemy1.setSpeedFlags(enemy2.animFrame, key, index);
                } else {
                    // Approach test uses the vertical offset difference; its sign is inverted when
                    // flipped. State 52 allows up to 1024 of overlap.
                    boolean approaching = flip ? (side <= 0) : (side >= 0);
                    if (enemy2.state == 52) {
                        approaching = side >= -1024;
                    }
                    if ((shapeFlags & 0x10) == 0 || approaching) {
                        int pushX = cornerX + enemy1.offsetX2 - MathUtil.hitX;
                        shape = adjustAngle(wallAngle, pushX, 0);
                        if (footCorner != 0) {
                            if (flip) {
                                if (hitSpan != 0) {
                                    pushX += MathUtil.mul(-1024, MathUtil.sin(shape));
                                } else if (pushX > 1024 || pushX < -1024) {
                                    pushX += MathUtil.mul(-1024, MathUtil.sin(shape));
                                }
                            } else if (hitSpan != 0) {
                                if (1024 < enemy1.offsetY) {
                                    pushX += MathUtil.mul(1024, MathUtil.sin(shape));
                                }
                            } else if (pushX > 1024 || pushX < -1024) {
                                pushX += MathUtil.mul(1024, MathUtil.sin(shape));
                            }
                        } else {
                            pushX = 0;
                        }
                        cornerX = MathUtil.hitX - cornerX + MathUtil.mul(pushX, MathUtil.cos(shape));
                        cornerY = MathUtil.hitY - cornerY + MathUtil.mul(pushX, MathUtil.sin(shape));
                        if (footCorner != 0) {
                            key |= 8;
                        } else {
                            key |= 2;
                        }
                        if (flip) {
                            cornerY-= cornerOffsetY[corner];
                        } else {
                            cornerY+= cornerOffsetY[corner];
                        }
                        enemy1.layoutDrawRect(cornerX, cornerY, false);
                        int response = enemy1.handleEvent(enemy2, 5, key, x2 - x1, y2 - y1, true);
                        // Response 3 or 4 keeps the vertical draw speed. Response 4 also skips
                        // applying the correction and the extent update.
                        if (response == 3 || response == 4) {

                        } else {
                            if (footCorner != 0) {
                                if (flip) {
                                    if (velocityY < 0) {
                                        enemy1.setDrawY(0);
                                    }
                                } else if (velocityY > 0) {
                                    enemy1.setDrawY(0);
                                }
                            } else if (flip) {
                                if (velocityY > 0) {
                                    enemy1.setDrawY(0);
                                }
                            } else if (velocityY < 0) {
                                enemy1.setDrawY(0);
                            }
                        }
                        if (response != 4) {
                            enemy1.offsetX2 = cornerX;
                            enemy1.offsetY = cornerY;

                            if (footCorner != 0 && enemy2.hasDataFlag(32) && enemy1.targetIndex != enemy2.animFrame) {
                                updateFrom(enemy2);
                            }
                            enemy1.moveByVelocity();
                            enemy1.setSpeedFlags(enemy2.animFrame, key, index);
                            if (enemy2.state != 2 && enemy1.isSpeedChanging()) {
                                enemy2.handleEvent(enemy1, 9, 0, wallAngle, 0, true);
                            }
                            if (updateExtents())
                                return true;
                        }
                        // Runs on every path through the floor branch, including response 4.
                        enemy1.moveByVelocity();
                    }
                }
            }
        }
        return false;
    }
    private boolean updateExtents() {
        // Extents are no longer widened after more than four hits, so moveAgainst stops returning
        // early.
        if (hitCount > 4) {
            return false;
        }
        // Widens only one side of the static bestExtents per call and reports it, which ends the
        // caller's corner loop.
        if (this.altBounds[0] < bestExtents[0]) {
            bestExtents[0] = this.altBounds[0];
            return true;
        }
        if (this.altBounds[2] > bestExtents[2]) {
            bestExtents[2] = this.altBounds[2];
            return true;
        }
        if (this.altBounds[1] < bestExtents[1]) {
            bestExtents[1] = this.altBounds[1];
            return true;
        }
        if (this.altBounds[3] > bestExtents[3]) {
            bestExtents[3] = this.altBounds[3];
            return true;
        }
        return false;
    }
}
