/**
 * Board object whose behaviour is driven by the numeric state, category and actionId fields. The
 * static fields are shared by every instance: input flags, the player, the seed and level data.
 */
final class BoardState {
    static BoardState head;
    BoardState next2;
    static BoardState head2;
    int state = -1;
    int animFrame;
    short[] attributes;
    int[] counters = new int[15];
    BoardState child;
    static BoardState player;
    public static int activeCount;
    public static BoardState currentActor;
    public static boolean paused;
    int posX, posY, velocity, velocityY, rotation, slot;
    int[] bounds = new int[4];
    int[] altBounds = new int[4];
    int angle;
    public static int animWalkState = 7,
                      animHitState = 9,
                      animAttackState = 2;
    public static boolean climbRequested, upHeld, leftRequested, rightRequested, leftHeld, rightHeld, fireHeld, enabled;
    public static int currentAction, blinkTimer, comboCount;
    public static long randomSeed;

    public static short energy;
    public static int[] levelData;
    public static int[][] grid;

    public int category, actionId, artId;
    public int[] frameOffsets;
    public int frameIndex, cooldown, actionTime;

    int facing, flagBits;

    int targetIndex, lockId;
    int deltaX;

    private static final short[] defaultParams;

    // Response code for a contact between this object and another one
    private int interactionCode(BoardState other) {
        // Rules are tested in order and the first match wins, so reordering them changes results.
        // For example, state 7 with status 32 yields 0 before any rule about the other object is
        // reached.
        if (state == 7 && (hasStatus(32) || actionId == 2002 || actionId == 2001)) {
            return 0;
        }
        if (hasDataFlag(2)) {
            return 0;
        }
        if (hasStatus(8) && other.state == 19) {
            return 13;
        }
        if (state == 7) {
            if (other.hasStatus(128) && other.hasDataFlag(1)) {
                return 7168;
            }
            if (other.state == 29) {
                return 4;
            }
            if (other.state == 57 && other.actionId != 2006 && other.actionId != 2007) {
                return 5;
            }
            if (other.state == 30 || other.state == 66 || other.state == 78) {
                return 7168;
            }
            if (other.hasDataFlag(1024)) {
                return 7168;
            }
            if (other.state == 1 && (actionId == 2008 || actionId == 2010)) {
                return 1024;
            }
            if (other.state == 21 && other.actionId == 2002) {
                return 7168;
            }
        } else if (state == 64) {
            if (other.state == 13) {
                return 15;
            }
        } else if (state == 57) {
            if (other.state == 57) {
                if (counters[0] == 1) {
                    return 6144;
                }
            } else if (other.state == 67 && counters[0] == 1) {
                return 6144;
            }
            if (other.state == 71) {
                return 6144;
            }
        } else if (state == 67) {
            if (other.state == 1) {
                return 7680;
            }
            if (other.state == 86) {
                return 15;
            }
        } else if (state == 78) {
            if (other.hasDataFlag(1024) || other.actionId == 1002
                    || other.actionId == 1001) {
                return 0;
            }
            if (other.hasDataFlag(1) || other.state == 71) {
                return 7680;
            }
        } else if (state == 71) {
            if (other.actionId == 1002 || other.actionId == 1001) {
                return 0;
            }
            if (other.state == 78) {
                return 7680;
            }
        }
        // Reached only when no rule above returned. It applies when the other object is in state
        // 16, 59 or 64, and falls through to the later rules if nothing here matches.
        if (other.state == 16 || other.state == 59 || other.state == 64) {
            if (other.actionId == 1002 || other.actionId == 1001) {
                return 0;
            }
            if (actionId == 1002 || actionId == 1001) {
                return 0;
            }
            if (state == 16 && other.state == 16) {
                if (velocity != 0) {
                    return 0;
                }
                return 15;
            }
            if (state == 1 && other.state == 16) {
                if (other.lockId != -1) {
                    return 15;
                }
                return 7;
            }
            if (state == 42 || state == 56 || state == 13) {
                return 0;
            }
            if (hasDataFlag(1) || state == 43) {
                return 15;
            }
            if (hasStatus(4)
                    && (state == 16 || state == 14 || state == 70 || state == 11
                    || state == 66 || state == 30)) {
                return 15;
            }
            if (state == 44 && (actionId == 2001 || actionId == 2000)) {
                return 15;
            }
        }
        // The returned code is the other object's facing field as stored, so it can be any value
        // held there.
        if (state == 1 && other.hasStatus(128)) {
            return other.facing;
        }
        if (state == 74 && other.state != 67) {
            return 7680;
        }
        if (state == 30 || state == 66) {
            if (other.actionId == 1002 || other.actionId == 1001) {
                return 0;
            }
            if (other.state == 42 || other.state == 56) {
                return 0;
            }
            if (other.hasDataFlag(1) || other.state == 43) {
                return 7680;
            }
            if (other.state == 16 || other.state == 59) {
                return 7680;
            }
            if (other.state == 44 && (other.actionId == 2001 || other.actionId == 2000)) {
                return 7680;
            }
        }
        if (state == 11 && !hasStatus(4) && actionId != 2029) {
            return 0;
        }
        if (state == 91 && other.state == 10) {
            if (other.actionId != 1002 && other.actionId != 1012) {
                return other.facing;
            }
            return 0;
        }
        if (other.state == 7
                && (other.actionId == 2008 || other.actionId == 2009 || other.actionId == 2010 || other.actionId == 2011)) {
            return 2;
        }
        if (hasStatus(8) && other.hasDataFlag(2)) {
            // attributes[7] is used as an index into Game.itemFlags, so it must be non-negative
            // and within that array.
            short itemType = other.attributes[7];
            // With item bit 64 set, only state 11 outside action 2029 gets 0. Every other case
            // still gets 13.
            if ((Game.itemFlags[itemType] & 64) != 0) {
                if (state == 11 && actionId != 2029) {
                    return 0;
                }
            }
            return 13;
        }
        return 0;
    }

    /**
     * Returns 1, 3 or 4. Events 0 and 1 are handled and return early; every other event type falls
     * through to the state switches.
     */
    private int handleEvent(BoardState other, int eventType, int hitFlags, int hitX, int hitY, boolean isCollide) {
        if (eventType == 5 && other.state == 52) {
            other.postEvent(this, 9, hitFlags);
        }

        // States 66 and 78 are checked on both sides before the event type. When the other object
        // holds one of them, the method returns 1 and none of the later branches run.
        if (state == 66) {
            if (actionId == 2000) {
                changeStateIndex(2002, 0);
                return 1;
            }
            else if (actionId == 2003) {
                return 4;
            }
        } else if (other.state == 66) {
            if (other.actionId == 2000 || other.actionId == 2003) {
                other.changeStateIndex(2002, 0);
            }
            return 1;
        }
        if (state == 30 && actionId == 2000) {
            changeStateIndex(2002, 0);
            return 1;
        }
        if (state == 78) {
            if (actionId == 2000 || actionId == 2004) {
                // This reduces to: the other object is not in state 2, or bit 8 of hitFlags is
                // clear.
                if (other.state != 2 || other.state == 2 && (hitFlags & 8) == 0) {
                    changeStateIndex(2001, 0);
                    return 1;
                }
            }
            if (actionId == 2002) {
                changeStateIndex(2001, 0);
                return 1;
            }
        } else if (other.state == 78) {
            if (other.actionId == 2000 || other.actionId == 2002 || other.actionId == 2003) {
                other.changeStateIndex(2001, 0);
            }
            return 1;
        }
        if (eventType == 1) {
            if (other.state == 55 && other.attributes[11] >= 0) {
                // Only used when attributes[11] is non-negative; the lookup can give null, in
                // which case no event is posted.
                BoardState linked = findCachedFrame(other.attributes[11], false);
                if (linked != null) {
                    linked.postEvent(this, 12, hitFlags);
                }
            }
            // Slows velocity toward zero by 10240 and clamps at zero; exactly ±10240 is left
            // unchanged. For example, 15000 becomes 4760, 8000 becomes 0 and 10240 stays 10240.
            if (state == 10 && attributes[11] == 1) {
                if (velocity > 0 && velocity != 10240) {
                    velocity -= 10240;
                    if (velocity < 0) velocity = 0;
                }
                if (velocity < 0 && velocity != -10240) {
                    velocity += 10240;
                    if (velocity > 0) velocity = 0;
                }
            }
            return dispatchEvent(other, eventType, hitFlags, hitX, isCollide);
        }
        if (eventType == 0) {
            if (other.state == 55 && other.attributes[11] >= 0) {
                BoardState linked = findCachedFrame(other.attributes[11], false);
                if (linked != null) {
                    linked.postEvent(this, 11, hitFlags);
                }
            }
            if (state == 1 && other.hasDataFlag(1)) {
                // Works on a copy so the object's own bounds stay untouched. A top of 0 and bottom
                // of 3000 gives a trimmed bottom of 2000.
                int[] rect = new int[4];
                System.arraycopy(bounds, 0, rect, 0, bounds.length);
                // only the upper two thirds of the bounds count
                rect[3] = rect[1] + (rect[3] - rect[1]) * 2 / 3;
                // Without overlap of the trimmed rectangle, applyEffect is skipped but the event
                // still reports 1.
                if (!other.overlapsRect(offsetRectToScreen(rect))) {
                    return 1;
                }
            }
            applyEffect(other, hitFlags);
            return 1;
        }
        // Bit 8 means bottom and bit 2 means top. Mask 5 (bits 1 and 4) counts as a side hit.
        boolean hitBottom = (hitFlags & 8) != 0;
        boolean hitTop = (hitFlags & 2) != 0;
        boolean hitSide = (hitFlags & 5) != 0;
        if (eventType == 5 && hitBottom) {
            // The cooldown value -10002 switches to state index -1 on a bottom hit, before any
            // per-state handling.
            if (cooldown == -10002) {
                changeStateIndex(-1, 0);
                return 1;
            }
            switch (state) {
                case 10:
                    if ((hitFlags & 0x40) != 0) {
                        addQueuedSprite(256, -1, 3, 3, 0, posX, posY + rotateSum(bounds));
                        changeStateIndex(43778048, 0);
                    }
                    return 1;
                case 16:
                    if (deltaX != other.animFrame && actionId != 1001 && actionId != 1002) {
                        if ((hitFlags & 0x40) != 0) {
                            changeState(0, 2002, 0);
                        } else {
                            changeState(0, 0, 0);
                            // counters[1] holds a Y position. A fall of more than 16384 below it
                            // shakes the screen, and it is reset to 0 whether or not the state
                            // changed.
                            if (counters[1] > 0 && posY - counters[1] > 16384) {
                                setShake(512);
                            }
                        }
                    }
                    counters[1] = 0;
                    return 1;
                case 75:
                    if (actionId == 2008) {
                        changeState(0, 2009, 0);
                        // Snaps the object so the bottom of its bounds rests on floorY.
                        posY = MainCanvas.floorY - bounds[3];
                        if ((hitFlags & 0x20) != 0) {
                            addQueuedSprite(256, -1, 3, 32, 0, posX, MainCanvas.floorY);
                        }
                    }
                    if (actionId == 2002) {
                        changeStateIndex(43778048, 0);
                    }
                    if (actionId == 2004) {
                        // counters[5] counts down once per bottom hit. It reaches the 2007 branch
                        // only when it was exactly 1 beforehand. That branch sets counters[6] to 3
                        // and moves any child to 2008.
                        advanceState();
                        counters[5]--;
                        if (counters[5] == 0) {
                            counters[6] = 3;
                            changeState(0, 2007, 0);
                            if (child != null) {
                                child.changeState(0, 2008, 0);
                            }
                        } else {
                            changeState(0, 2003, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (eventType == 5) {
            // frameIndex + 6 must be inside frameOffsets. A side hit on a frame with these bits
            // advances the state and skips everything below.
            if (hitSide && frameOffsets != null && (frameOffsets[frameIndex + 6] & 0x80080) != 0) {
                advanceState();
                return 1;
            }
            switch (state) {
                case 16:
                    setShake(2048);
                    if (other.state == 19 && hitSide && velocity != 0) {
                        // push the physics bounds against the wall for the tile check
                        int side = 2;
                        int push = 8192;
                        if (velocity < 0) {
                            side = 0;
                            push = -8192;
                        }
                        altBounds[side] += push;
                        markBlockedTiles(altBounds);
                        altBounds[side] -= push;
                        return 4;
                    }
                    if (actionId != 1001 && actionId != 1002) {
                        changeState(0, 0, 0);
                    }
                    return 1;
                case 30:
                    if (actionId == 2000) {
                        changeState(0, 2002, 0);
                        if (other.state == 19) {
                            int side = 2;
                            int push = 2048;
                            if (velocity < 0) {
                                side = 0;
                                push = -2048;
                            }
                            altBounds[side] += push;
                            markBlockedTiles(altBounds);
                            altBounds[side] -= push;
                        }
                    }
                    return 1;
                case 43:
                    if (hitSide) {
                        changeState(0, 2004, 0);
                    }
                    break;
                case 59: {
                    short[] frameData;
                    // getFrameData can give null; angle is then kept.
                    if ((frameData = getFrameData(angle)) != null) {
                        angle = frameData[6];
                    }
                    setShake(512);
                    changeStateIndex(-1, 0);
                    return 1;
                }
                case 67:
                    if (hitBottom && other.state == 1) {
                        other.postEvent(other, 2, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (state) {
            case 1:
                switch (eventType) {
                    case 5:
                        // With status 2048 against state 19, top and bottom are swapped in these
                        // locals only. tryTrigger and the raw hitFlags tests below still see the
                        // unswapped bits, while hitTop and hitBottom use the swapped values.
                        if (hasStatus(2048) && other.state == 19) {
                            hitTop = !hitTop;
                            hitBottom = !hitBottom;
                        }
                        if (tryTrigger(other, hitFlags)) {
                            return 1;
                        }
                        // Requires blinkTimer 0. Event 2 is posted to this object, and 3 is
                        // returned so no further handling happens.
                        if ((hitFlags & 0x80) != 0 && actionId != 16 && blinkTimer == 0) {
                            postEvent(other, 2, 0);
                            return 3;
                        }
                        if ((hitFlags & 0x20) != 0 && !isDirection(1) && (hitFlags & 5) != 0) {
                            // counters[6] is -1 or 1 depending on which side of posX the player
                            // is. It picks the spawn edge, the mirroring and the sprite type.
                            counters[6] = -1;
                            if (MainCanvas.playerX > posX) {
                                counters[6] = 1;
                            }
                            changeState(65536, 42, 0);
                            int spriteType = 256;
                            int x = posX;
                            int spawnX;
                            if (counters[6] < 0) {
                                spawnX = x + bounds[0];
                                setMirrored(true);
                            } else {
                                spawnX = x + bounds[2];
                                spriteType = 257;
                                setMirrored(false);
                            }
                            // No sprite is queued on stage 4; the state change still happens.
                            if (Game.currentStage != 4) {
                                addQueuedSprite(spriteType, animFrame, 3, 31, 0, spawnX, posY);
                            }
                            return 1;
                        }
                        if (isDirection(3) && (hitFlags & 4) != 0 && (hitFlags & 0x4000) == 0) {
                            if (category == 131072 && (actionId == 209 || actionId == 208)) {
                                counters[6] = -1;
                                if (MainCanvas.playerX > posX) {
                                    counters[6] = 1;
                                }
                                changeState(65536, 55, 0);
                            }
                            counters[8] = 1;
                        }
                        if (hitSide) {
                            if (category == 65536 && actionId != 55 && actionId != 56) {
                                velocity = 0;
                            }
                            if (other.state == 19) {
                                if (category == 458752 && isDirection(5)) {
                                    int side = 2;
                                    int push = 2048;
                                    if (velocity < 0) {
                                        side = 0;
                                        push = -2048;
                                    }
                                    altBounds[side] += push;
                                    markBlockedTiles(altBounds);
                                    altBounds[side] -= push;
                                }
                            } else if (other.state == 2) {
                                if (category == 458752 && actionId == 323) {
                                    velocity = -69120;
                                    if (isMirrored()) {
                                        velocity = -velocity;
                                    }
                                } else if (category == 458752 && actionId == 324) {
                                    changeState(458752, 321, 0);
                                }
                            }
                        }
                        if (category == 458752) {
                            if (hitTop && (hitFlags & 0x40) != 0) {
                                // These are the shared static input flags. fireHeld also sets
                                // climbRequested, and the requested flags are only ever set here,
                                // never cleared.
                                if (!upHeld && !leftHeld && !rightHeld && !fireHeld) {
                                    if (hasStatus(131072)) {
                                        addQueuedSprite(256, animFrame, 31, 1, 0, posX, MainCanvas.floorY);
                                        changeState(65536, 0, 0);
                                        clearStatus(131072);
                                    }
                                } else {
                                    if (upHeld) {
                                        climbRequested = true;
                                    }
                                    if (leftHeld) {
                                        leftRequested = true;
                                    }
                                    if (rightHeld) {
                                        rightRequested = true;
                                    }
                                    if (fireHeld) {
                                        climbRequested = true;
                                    }
                                    if (category == 458752 && actionId == 321 && (climbRequested || rightRequested || leftRequested)) {
                                        Game.scrollLocked = false;
                                        comboCount = 0;
                                        setDirection(0);
                                        changeState(720896, 555, 0);
                                        Game.showMessage(1, 18);
                                    }
                                    // When there is headroom, the object moves up 7680 and returns
                                    // 4, skipping the bottom-hit handling below.
                                    if (hasHeadroom()) {
                                        posY -= 7680;
                                        addQueuedSprite(256, animFrame, 31, 1, 0, posX, MainCanvas.floorY);
                                        Game.showMessage(1, 18);
                                        return 4;
                                    }
                                }
                            } else if (hitBottom && other.state == 2 && !isDirection(4) && !isDirection(5) && actionId != 302) {
                                changeState(458752, 302, 0);
                            }
                        }
                        if (hitBottom) {
                            if (category == 524288) {
                                return 1;
                            }
                            if ((hitFlags & 0x40) != 0) {
                                // && binds tighter than ||. This reads as (category 458752 and
                                // action 304) or (category 131072 and velocityY <= 0).
                                if (category == 458752 && actionId == 304 || category == 131072 && velocityY <= 0) {
                                    return 4;
                                }
                                if (category == 131072 && ((actionId == 209 || actionId == 208) && actionTime > 500 || isSpecialAction())) {
                                    posY = MainCanvas.floorY + 7680;
                                    changeState(458752, 304, 0);
                                    return 4;
                                }
                                posY = MainCanvas.floorY + 7680;
                                changeState(458752, 304, 0);
                                return 4;
                            }
                            if (category == 131072) {
                                if (isDirection(1)) {
                                    if ((hitFlags & 0x20) != 0) {
                                        addQueuedSprite(256, animFrame, 1, 18, 0, posX, posY);
                                    } else {
                                        addQueuedSprite(256, animFrame, 3, 9, 0, posX, posY);
                                    }
                                }

                                if ((hitFlags & 0x20) != 0 && !isDirection(1) && actionId != 201 && actionId != 202 && actionId != 204 && actionId != 205) {
                                    // Spawns at the horizontal centre and the bottom edge of
                                    // altBounds. For example, edges 1000 and 3000 give x 2000.
                                    addQueuedSprite(256, animFrame, 1, 18, 0, (altBounds[0] + altBounds[2]) >> 1, altBounds[3]);
                                    changeState(65536, 18, 134217728);
                                } else if (other.state == 18 && actionId != 201 && actionId != 204) {
                                    changeState(65536, 0, 0);
                                    if (isDirection(1)) {
                                        other.changeState(0, 2001, 0);
                                    }
                                } else {
                                    if (velocity != 0 || actionId == 27 || actionId == 9 || actionId == 209 || actionId == 212 || actionId == 211
                                            || actionId == 214 || actionId == 213 || actionId == 217) {
                                        // When action 217 has the held direction matching its
                                        // facing, currentAction takes animWalkState if mirrored
                                        // and animHitState otherwise.
                                        if (actionId == 217 && (isMirrored() && leftHeld || !isMirrored() && rightHeld)) {
                                            currentAction = isMirrored() ? animWalkState : animHitState;
                                            changeState(65536, 2, 0);
                                            return 1;
                                        }
                                        if (actionId == 209) {
                                            changeStateIndex(-1, 0);
                                            return 1;
                                        }
                                        changeState(65536, 20, 0);
                                        return 1;
                                    }
                                    if (actionId != 218 && actionId != 220) {
                                        if (actionId != 201 && actionId != 204 && actionId != 39 && actionId != 43) {
                                            changeState(65536, 0, 0);
                                        }
                                    } else {
                                        if (other.state == 19) {
                                            if (hasStatus(2048)) {
                                                altBounds[1] -= 2048;
                                                markBlockedTiles(altBounds);
                                                altBounds[1] += 2048;
                                            } else {
                                                altBounds[3] += 2048;
                                                markBlockedTiles(altBounds);
                                                altBounds[3] -= 2048;
                                            }
                                            if (actionId == 218) {
                                                changeState(131072, 220, 134217728);
                                            }
                                            setShake(512);
                                            return 3;
                                        }
                                        // The ranges are tested in order. Above threshold(40) up
                                        // to rightLimit moves right at 66560. Otherwise, below
                                        // threshold(320) down to leftLimit moves left. Anything
                                        // else shakes and switches to 41.
                                        int hitDistance = MainCanvas.distanceTo(hitX, hitY);
                                        if (hitDistance > MainCanvas.threshold(40) && hitDistance <= MainCanvas.rightLimit) {
                                            setMirrored(false);
                                            velocity = 66560;
                                            changeState(65536, 5, 0);
                                            currentAction = animAttackState;
                                        } else if (hitDistance < MainCanvas.threshold(320) && hitDistance >= MainCanvas.leftLimit) {
                                            setMirrored(true);
                                            velocity = -66560;
                                            changeState(65536, 5, 0);
                                            currentAction = animAttackState;
                                        } else {
                                            setShake(512);
                                            changeState(65536, 41, 0);
                                            addQueuedSprite(256, animFrame, 3, 18, 0, posX, MainCanvas.floorY);
                                        }
                                    }
                                }
                            }
                        } else if (category == 131072 && hitTop && other.state == 19) {
                            // Actions 215 and 407 push 6144 instead of 2048. Status 2048 flips
                            // which vertical edge is pushed, matching the swap at the top of this
                            // case.
                            int push = 2048;
                            if (actionId == 215 || actionId == 407) {
                                push = 6144;
                            }
                            if (hasStatus(2048)) {
                                altBounds[3] += push;
                                markBlockedTiles(altBounds);
                                altBounds[3] -= push;
                            } else {
                                altBounds[1] -= push;
                                markBlockedTiles(altBounds);
                                altBounds[1] += push;
                            }
                            if (actionId == 215 || actionId == 407) {
                                return 4;
                            }
                            setShake(512);
                            changeState(131072, 209, 0);
                            velocityY = 655360;
                        }
                        // Checks and changes the static player, not this object. The pushed edge
                        // follows this object's mirroring.
                        if (isDirection(1) && other.state == 19 && player.shouldTurnAround() && hitSide && player.category == 65536) {
                            int side = 2;
                            int push = 2048;
                            if (isMirrored()) {
                                side = 0;
                                push = -2048;
                            }
                            altBounds[side] += push;
                            markBlockedTiles(altBounds);
                            altBounds[side] -= push;
                            if (player.actionId != 408) {
                                player.changeState(65536, 408, 0);
                            }
                        }
                        return 1;
                    default:
                        return 1;
                }
            case 7:
                if (eventType == 5) {
                    boolean advance = true;
                    // Only actions 2000 and 2006 react; others leave the switch.
                    if (actionId != 2000 && actionId != 2006) {
                        break;
                    }
                    if (other.state == 19) {
                        int side = 2;
                        int push = 2048;
                        if (velocity < 0) {
                            side = 0;
                            push = -2048;
                        }
                        altBounds[side] += push;
                        markBlockedTiles(altBounds);
                        altBounds[side] -= push;
                        // A wall hit keeps action 2000 from advancing to 2004 below.
                        if (actionId == 2000) {
                            advance = false;
                        }
                    }
                    if (other.hasDataFlag(2)) {
                        if (actionId == 2006 && other.state != 18) {
                            changeState(0, 2007, 0);
                        } else {
                            // react at most once per frame and only for the first three hits
                            if (counters[3] == MainCanvas.frameCounter) {
                                return 3;
                            }
                            counters[3] = MainCanvas.frameCounter;
                            // Post-increment lets counter values 0, 1 and 2 react. From the fourth
                            // hit on, control falls through to the advance check.
                            if (counters[1]++ < 3) {
                                reactToHit(hitX, hitY);
                                return 3;
                            }
                        }
                    }
                    if (advance && actionId == 2000) {
                        changeState(0, 2004, 0);
                    }
                }
                break;
            case 11:
                if (hasStatus(4)) {
                    if (eventType == 5 && hitBottom) {
                        setStatus(128);
                        // A nonzero counters[4] stops vertical motion outright, with no bounce.
                        if (counters[4] != 0) {
                            velocityY = 0;
                            return 3;
                        }
                        if (velocityY > 0) {
                            // Downward (positive) speed is reversed and cut to three quarters, for
                            // example 4000 becomes -3000.
                            velocityY = -velocityY * 3 / 4;
                        }
                        // Once the bounce is at or below this threshold, motion stops. Action 2012
                        // keeps its horizontal velocity.
                        if (Math.abs(velocityY) <= multiplyFixed(163840) + 256) {
                            if (actionId != 2012) {
                                velocity = 0;
                            }
                            velocityY = 0;
                        }
                        return 3;
                    } else if (eventType == 5 && hitSide) {
                        setStatus(128);
                        // A side hit reverses horizontal velocity at full speed.
                        velocity = -velocity;
                        return 3;
                    }
                }
                if (category == 0 && actionId == 2029 && hasStatus(16384) && hitTop) {
                    posY = MainCanvas.floorY;
                    addQueuedSprite(256, -1, 3, 3, 0, posX, posY);
                    applyFlags(4);
                }
                break;

            case 18:
                if (eventType == 9 && other == player && attributes[8] == 0 && actionId == 0) {
                    changeStateIndex(-1, 0);
                }
                break;
            case 32:
                if (eventType == 9 && other == player) {
                    if (actionId == 2000 || actionId == 2002) {
                        // Evaluated as (posX >> 8 < attributes[8]) == isMirrored(). posX is
                        // shifted right by 8 before the compare, so 25600 compares as 100.
                        if (posX >> 8 < attributes[8] == isMirrored()) {
                            changeState(0, 2002, 0);
                            artId = 2001;
                        } else {
                            changeState(0, 2001, 0);
                        }
                    }
                }
                break;
            case 41:
                if (eventType == 9 && other.state == 1 && actionId == 2000) {
                    changeStateIndex(-1, 0);
                }
                break;
            case 47:
                if (hitTop) {
                    posY = MainCanvas.floorY;
                    addQueuedSprite(256, -1, 3, 3, 0, posX, posY);
                    applyFlags(4);
                }
                break;
            default:
                break;
        }
        return 1;
    }

    /**
     * Returns true only after posting event 15 to this object.
     */
    private boolean tryTrigger(BoardState other, int hitFlags) {
        int flags = flagBits | hitFlags;
        boolean ok = false;
        if (other.hasDataFlag(2048)) {
            // Flag 1024 is set here even when the method later returns false, and it makes later
            // calls succeed through the check below.
            setFlag(1024);
        }
        // Needs status 131072 and, in flagBits merged with hitFlags, either both bits 2 and 8 or
        // both bits 1 and 4. For example, 0x0A passes and 0x06 does not.
        if (!hasStatus(131072) || (flags & 10) != 10 && (flags & 5) != 5) {
            return ok;
        }
        BoardState linked = findCachedFrame(targetIndex, false);
        // Flag 1024 alone succeeds and skips the linked-object checks.
        if (hasFlag(1024)) {
            ok = true;
        } else {
            if (other.hasDataFlag(2048)) {
                ok = true;
            } else if (linked != null && linked.hasDataFlag(2048)) {
                ok = true;
            }
            // Solid means data flag 2 and a state other than 18. Without a linked object the
            // result is false, even if the other object has flag 2048.
            if (linked != null) {
                boolean selfSolid = other.hasDataFlag(2) && other.state != 18;
                boolean linkedSolid = linked.hasDataFlag(2) && linked.state != 18;
                if (selfSolid && linkedSolid) {
                    ok = false;
                } else if (selfSolid && linked.state == 19 || linkedSolid && other.state == 19) {
                    ok = false;
                }
            } else {
                ok = false;
            }
        }

        if (ok) {
            postEvent(this, 15, 0);
            return true;
        }
        return false;
    }
}
