final class BoardState {

    static BoardState lastInstance;

    int transform;

    int maxDropMobs = 3;

    int subType;

    short[] attributes;

    int[] counters = new int[15];

    Animator animator;

    AnimationState animator2;

    BoardState child;

    static BoardState player;

    int posX;

    int posY;

    int velocity;

    int speed;

    int step;

    int[] bounds = new int[4];

    static int[] sharedRect = new int[4];

    public static boolean globalFlag;

    public static boolean disabled;

    public static int historyIndex;

    public static int[] effectTable;

    static BoardState mainUnit;

    static int cameraX2, cameraY2;

    public int actionId;


    // Returns the next action id for the current one, or -99 to stay in it.
    private int computeNextState() {
        int targetPos = 0, targetVelocity = 0;
        int curX = posX;
        // Cases that "break done" skip the spawn code below and go to the approach check. Cases
        // that only "break" (2012, and 2014 when no link is chosen) fall through to spawn the next
        // dropping unit.
        done:
        {
            switch (actionId) {
                case 2002:
                    if (counters[5] <= 0) {
                        return 2010;
                    }
                    counters[7] = randomInRange(0, 1);

                    // Mode 0 picks each id on its own random draw, so counters[8] and counters[9]
                    // may name the same unit. Only the left one starts here; the right one is
                    // started from 2003.
                    if (counters[7] == 0) {
                        counters[8] = attributes[12 + randomInRange(0, 1)];
                        counters[9] = attributes[13 - randomInRange(0, 1)];
                        BoardState left = findCachedFrame(counters[8], true);

                        left.changeState(0, 2001, 0);
                    } else {
                        counters[8] = attributes[12];
                        counters[9] = attributes[13];
                        BoardState left = findCachedFrame(attributes[12], true);

                        left.changeState(0, 2001, 0);

                        BoardState right = findCachedFrame(attributes[13], true);
                        right.changeState(0, 2001, 0);
                    }
                    return 2003;
                // A round ends only when both units are back in 2000. In mode 0, counters[6] lets
                // the right unit start only while it is below 2, and it is not reset in this
                // method.
                case 2003: {
                    BoardState left = findCachedFrame(counters[8], true);
                    if (left.actionId == 2000) {
                        BoardState right = findCachedFrame(counters[9], true);
                        if (counters[7] == 0) {
                            counters[6]++;
                            if ((right.actionId == 2000) && (counters[6] < 2)) {
                                right.changeState(0, 2001, 0);
                            }
                        }
                        if (right.actionId == 2000) {
                            counters[5]--;
                            return 2002;
                        }
                    }
                    break done;
                }
                case 2004: {
                    if (counters[10] > 0) {
                        return 2005;
                    } else {
                        return 2008;
                    }
                }
                case 2007: {
                    int[] attackRect;
                    if ((attackRect = getScreenRect())[0] != attackRect[2]) {
                        int attackX = posX + attackRect[0];
                        int attackY = posY - bounds[1] - attackRect[1];
                        short[] toAttack = new short[18];
                        // Indices 11 and 15 are written here and may be overwritten just below
                        // when disabled is set.
                        toAttack[6 + 5] = 0;
                        toAttack[9 + 6] = -1;
                        if (disabled) {
                            toAttack[11] = 3;
                            toAttack[15] = 1;
                        }
                        // Positions are 8-bit fixed point, so >> 8 turns them into the units of
                        // attributes[7..10].
                        short deltaX = (short) (posX >> 8);
                        short deltaY = (short) (posY >> 8);
                        toAttack[7] = (short) (attributes[7] - deltaX);
                        toAttack[8] = (short) (attributes[8] - deltaY);
                        toAttack[9] = (short) (attributes[9] - attributes[7]);
                        toAttack[10] = (short) (attributes[10] - attributes[8]);

                        BoardState spawned;

                        (spawned = BoardState.spawnFromData(toAttack, 10, 0, attackX, attackY, 1)).changeState(0, 202, 0);
                        // 102400 >> 2 is 25600. The two spawns move apart at the same speed in
                        // opposite directions.
                        spawned.velocity = -102400 >> 2;

                        (spawned = BoardState.spawnFromData(toAttack, 10, 0, posX + attackRect[2], attackY, 0)).changeState(0, 202, 0);
                        spawned.velocity = 102400 >> 2;
                        // One pair is spawned per pass. State 2004 keeps choosing 2005 while this
                        // count stays above 0.
                        counters[10]--;
                    }
                    break done;
                }
                case 2009: {
                    targetPos = attributes[10] << 8;
                    targetVelocity = 102400 >> 2;
                    break done;
                }
                case 2010: {
                    // shake is always even, and setShake gets 512 times it.
                    int shake = BaseCanvas.randomInt(0, 5) << 1;
                    targetPos = counters[11] << 8;
                    targetVelocity = 102400 >> 2;
                    BoardState.setShake(512 * shake);
                    break done;
                }
                case 2011: {
                    if (counters[12] <= 0) {
                        return 2015;
                    }
                    setState(2014, 0);
                    break done;
                }
                case 2012:
                    break;
                case 2013: {
                    BoardState link = findCachedFrame(counters[14], true);
                    // This walks the chain through attributes[7] until -1, putting idle links back
                    // into 2002 at the counters[11] height.
                    while (true) {
                        if (link.actionId == 2000) {
                            link.posY = counters[11] << 8;
                            link.setState(2002, 0);
                        }
                        if (link.attributes[7] == -1) {
                            break;
                        }
                        link = findCachedFrame(link.attributes[7], true);
                    }
                    // Only when the tail has reached 2004 or 2005 is the whole chain reset to 2000
                    // and one drop consumed.
                    if (link.actionId != 2004 && link.actionId != 2005) {
                        break done;
                    }
                    for (BoardState node = findCachedFrame(counters[14], true); node != null && node.actionId != 2000; node = findCachedFrame(node.attributes[7], true)) {
                        node.posY = counters[11] << 8;
                        node.setState(2000, 0);
                    }
                    counters[12]--;
                    return 2011;
                }
                case 2014:
                    if (counters[13] <= 0) {
                        BoardState left = findCachedFrame(counters[14], true);

                        boolean flag = false;
                        if (left == null) {
                            flag = true;
                        } else if (left.actionId == 2000) {
                            flag = true;
                        }

                        if (flag) {
                            if ((maxDropMobs > 2) && (counters[12] > 1)) {
                                // This is attributes[17 - counters[12]]: 3 reads attributes[14]
                                // and 2 reads attributes[15]. Otherwise a random entry starting at
                                // attributes[16] is used.
                                counters[14] = attributes[14 - counters[12] + 3];
                            } else {
                                counters[14] = attributes[2 + 14 + randomInRange(0, 2)];
                            }
                            return 2013;
                        }
                        break;
                    }
                    return 2012;
                case 2015: {
                    targetPos = attributes[10] << 8;
                    targetVelocity = 102400 >> 2;
                    break done;
                }
                case 2016: {
                    int shake = BaseCanvas.randomInt(0, 5) << 1;
                    targetPos = counters[11] << 8;
                    targetVelocity = 102400 >> 2;
                    BoardState.setShake(512 * shake);
                    break done;
                }
                case 2017: {
                    if (child.actionId == 2003) {
                        return 2018;
                    }
                    break done;
                }
                case 2018: {
                    switch (child.actionId) {
                        case 2004: {
                            return 2019;
                        }
                        case 2005: {
                            return 2019;
                        }
                        case 2006:
                            return 2021;
                        case 2007:
                            return 2020;
                        default:
                            break done;
                    }
                }
                case 2019: {
                    if (maxDropMobs <= 0) {
                        child.changeState(0, 1002, 0);
                        changeState(0, 1002, 0);
                    }
                    break done;
                }
                case 2022: {
                    int shake = BaseCanvas.randomInt(0, 5) << 1;
                    targetPos = counters[11] << 8;
                    targetVelocity = 102400 >> 2;
                    BoardState.setShake(512 * shake);
                    break done;
                }
                case 2023: {
                    targetPos = attributes[10] << 8;
                    targetVelocity = 102400 >> 2;
                    break done;
                }
                default:
                    break done;
            }

            // reached from 2012 and 2014: spawn the next dropping unit
            int[] attackRect;
            if ((attackRect = getScreenRect())[0] != attackRect[2]) {
                int attackX = posX + rectCenterX(attackRect);
                int attackY = posY + rectCenterY(attackRect);
                short[] toAttack = new short[18];

                BoardState left = BoardState.spawnFromData(toAttack, 92, 5 + 10, attackX, attackY, 0);
                // The spawned unit's id becomes the head of the chain that 2013 and 2014 follow.
                counters[14] = left.attributes[1];
                left.changeState(0, 2001, 0);
                counters[13]--;
                return 2014;
            }
        }

        // approach runs only when a moving case set a velocity. It starts from the x captured
        // before the switch.
        if ((targetVelocity != 0) && approach(targetVelocity, curX, targetPos)) {
            switch (actionId) {
                case 2009:
                    return 2002;
                case 2010:
                    return 2011;
                case 2015:
                    return 2016;
                case 2016:
                    return 2017;
                case 2022:
                    return 2001;
                case 2023:
                    return 2022;
                default:
                    break;
            }
        }
        return -99;
    }


    private void computeTargets(int stateTimer, int[] desiredX, int[] desiredY) {
        int length;
        // At least 7 entries are needed in both arrays. Slots 0 to 4 form a closed loop whose last
        // point repeats the first.
        if ((length = Math.min(desiredY.length, desiredX.length) - 1) >= 6) {
            int jumpDir = counters[8] & 255;
            BoardState left;
            // 81920 - 12800 = 69120, which is 270 units in 8-bit fixed point. 8192 below is 32
            // units.
            int kihHeight = mainUnit.posY + 81920 - 12800;
            if (attributes[11] != -1) {
                if ((left = findCachedFrame(attributes[11], true)) != null) {
                    kihHeight = left.posY;
                }
            }
            desiredX[0] = getRightBound() - 8192;
            desiredY[0] = mainUnit.posY + bounds[3] + 12800 + 8192;
            desiredX[1] = desiredX[0];
            desiredY[1] = kihHeight + bounds[1];
            desiredX[2] = getLeftBound() + 8192;
            desiredY[2] = desiredY[1];
            desiredX[3] = desiredX[2];
            desiredY[3] = mainUnit.posY + bounds[3] + 12800 + 8192;
            desiredX[4] = desiredX[0];
            desiredY[4] = desiredY[0];

            // Flag 512 turns on once the step index reaches 3. When the index returns to 0, it is
            // cleared and 1024 is set, so the loop is walked once.
            if (!hasFlag2(512)) {
                if (counters[5] == 3) {
                    setFlag(512);
                }
            } else if (counters[5] == 0) {
                clearFlag(512);
                setFlag(1024);
            }

            counters[5] = stepIndex(stateTimer, desiredX, desiredY, true, counters[5], hasFlag2(512));

            // After stepping, slot 0 is replaced for these actions, so these targets override the
            // loop.
            if (actionId == 3004) {
                if (posX <= player.posX) {
                    desiredX[0] = mainUnit.posX - 16384;
                } else {
                    desiredX[0] = getRightBound() + 16384;
                }
                desiredY[0] = posY;
                return;
            }
            if ((actionId == 2002) || (actionId == 2000)) {
                if (jumpDir == 1) {
                    if (posX <= player.posX) {
                        desiredX[0] = getLeftBound() + 8192;
                        desiredY[0] = kihHeight - 4096;
                    } else {
                        desiredX[0] = getRightBound() - 8192;
                        desiredY[0] = kihHeight - 4096;
                    }
                    return;
                }
            }
            if (actionId >= 2062) {
                desiredX[0] = mainUnit.posX;
                desiredY[0] = mainUnit.posY + 81920 - 12800;
            }
        }
    }

    /**
     * Little-endian. 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. The byte cast drops the sign bits
     * that >> 24 keeps.
     */
    private static byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (num & 255);
        bytes[1] = (byte) ((num & 65280) >> 8);
        bytes[2] = (byte) ((num & 16711680) >> 16);
        bytes[3] = (byte) ((num & -16777216) >> 24);
        return bytes;
    }

    private static int bytesToInt(byte[] bytes) {
        // & 0xff stops sign extension of each byte. This reverses intToBytes.
        return (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8 | bytes[0] & 0xff;
    }

    // Draws the trail from a ring buffer of 5 entries (frameX, frameY, posX, posY), then stores the current one.
    private void recordHistory(int animation) {
        int dx, dy, curDx, curDy;
        int curX, curY, nextX, nextY, historyX, histIdx, hisCount;

        hisCount = 5;

        // effectTable needs at least 20 entries, 4 per slot. historyIndex is static, so every
        // instance shares one trail.
        dx = effectTable[(historyIndex << 2) + 2] - posX;
        dy = effectTable[(historyIndex << 2) + 3] - posY;
        // The trail is drawn only after moving at least 512, which is 2 units in fixed point, from
        // the newest stored entry.
        if ((Math.abs(dx) >= 512) || (Math.abs(dy) >= 512)) {
            for (int i = 0; i < hisCount; i++) {
                histIdx = (historyIndex + i) % hisCount;
                historyX = histIdx << 2;
                curX = effectTable[historyX++];
                curY = effectTable[historyX++];
                nextX = effectTable[historyX++];
                nextY = effectTable[historyX];
                curDx = nextX - posX;
                curDy = nextY - posY;
                // The walk stops at the first entry that is too close to the current position.
                // Entries with negative frameX are skipped but do not stop it.
                if ((Math.abs(curDx) >= 512) || (Math.abs(curDy) >= 512)) {
                    if (curX >= 0) {
                        animator.setLayer(2 + i);
                        GameScreen.drawFrame(animation, curX, curY, nextX, nextY, transform);

                    }
                } else {
                    break;
                }
            }
        }

        // The layer is reset before storing, so later drawing uses layer 0.
        animator.setLayer(0);
        historyIndex = ++historyIndex % hisCount;
        historyX = historyIndex << 2;
        effectTable[historyX++] = animator2.frameX;
        effectTable[historyX++] = animator2.frameY;
        effectTable[historyX++] = posX;
        effectTable[historyX] = posY;
    }

    private void drawGradientBar(int x, int y, int modifier) {
        int[] gradient = new int[]{0xffffff, 0xffffff, 0xfbecfe, 0xfae7fd, 0xf8dffd, 0xf6d8fe, 0xf5cefd, 0xf3c3fe, 0xe99bfd, 0xe68bfd, 0xde58fe, 0xd629fe, 0xd008fe};

        int curX, curY, screenX, screenY, length;
        // Clamped to 0..12, the highest gradient index. A modifier step of 3 can push counters[7]
        // past the range, but the next call clamps it again.
        int initMax, curMax = Math.min(counters[7], 0xc);

        curMax = Math.max(curMax, 0);
        initMax = curMax;
        length = 240 - BaseCanvas.toScreen(x - cameraX2);

        screenX = BaseCanvas.toScreen(x - cameraX2);
        screenY = BaseCanvas.toScreen(y - cameraY2);
        curX = 0;
        curY = 0;
        for (int count = 1; count <= initMax; count++) {
            curX = screenX;
            curY = screenY;
            // -939524096 is 0xC8000000. It is ORed onto the RGB value as the top byte. The colour
            // comes from the distance to the centre line.
            GameScreen.drawColorLine(curX, curY - count, curX + length, curY - count, -939524096 | ((count <= 0xc) ? gradient[count] : gradient[0xc]));
        }
        GameScreen.drawColorLine(curX, curY, curX + length, curY, -939524096 | gradient[0]);
        for (int count = 1; count <= initMax; count++) {
            GameScreen.drawColorLine(screenX, screenY + count, screenX + length, screenY + count, -939524096 | ((count <= 0xc) ? gradient[count] : gradient[0xc]));
        }
        switch (modifier) {
            case 1: {
                if (curMax < 0xc) {
                    counters[7] += 3;
                }
            }
            break;
            case 2: {
                if (curMax > 0) {
                    counters[7] -= 3;
                }
            }
            break;
            default:
                break;
        }

        // This packs the bar length in the high 16 bits and counters[7] in the low 16. For
        // example, length 100 and value 6 give 6553606. collidesWith unpacks it.
        counters[8] = (length << 16) + counters[7];
    }

    /**
     * Three horizontal segments of width sizeX are tested against the partner's rect: at y, one
     * sizeY above and one sizeY below. Testing stops at the first hit.
     */
    private boolean collidesWith(BoardState partner, int x, int y) {
        int sizeX, sizeY, x2, y2, rectArea;
        int[] bounds;
        boolean found = false;
        rectArea = (counters[8] & (~((1 << 16) - 1))) >> 16;
        sizeX = BaseCanvas.cellSize(rectArea);

        rectArea = counters[8] & ((1 << 16) - 1);
        sizeY = BaseCanvas.cellSize(rectArea);

        x2 = x + sizeX;
        y2 = y;

        bounds = partner.offsetRectToScreen(partner.bounds);

        found = clipSegmentToRect(x, y, x2, y2, bounds);
        if (!found) {
            found = clipSegmentToRect(x, y - sizeY, x2, y2 - sizeY, bounds);
            if (!found) {
                found = clipSegmentToRect(x, y + sizeY, x2, y2 + sizeY, bounds);
            }
        }

        return found;
    }
}
