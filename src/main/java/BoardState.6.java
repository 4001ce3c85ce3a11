/**
 * An actor in a level: its position, motion, state code, action and per-state counters.
 */
final class BoardState {

    static BoardState head;

    BoardState next2;
    static BoardState head2;

    int state = -1;

    int animFrame;

    int transform;

    int lives = 3;

    int timer;

    short[] attributes;

    int[] counters = new int[15];

    static int[] scratch = new int[32];

    Sprite animator;

    SoundPlayer animator2;

    BoardState child;

    static BoardState player;

    public static int level;

    public static boolean paused;

    public static boolean holdFlag;

    int posX;
    int posY;
    int velocity;
    int velocityY;
    int depth;
    int shade;
    int lastX;
    int lastY;
    int[] bounds = new int[4];
    static int[] bestExtents = new int[4];
    int variant;
    public static boolean lockFlag;
    public static boolean stageFlag;
    public static boolean pauseFlag;
    public static boolean forcedDirection;
    public static int forcedSide;
    public static boolean stageEndFlag;
    public static int[] ammoCounts = new int[10];
    public static boolean bonusReady;
    public static boolean checkpointSet;
    public static int checkpointTimer;
    public static int comboCount;
    public static int bonus;
    public static BoardState helper;
    public static BoardState linkedActor;
    public static short linkCounter;
    public static int slotCount;

    public static int[] levelData;

    static BoardState mainUnit;

    static int cameraX2;

    static int cameraY2;

    static int maxAccelX;

    public int category;

    public int actionId;

    public int previousActionId;

    public int[] frameOffsets;

    public int frameIndex;

    public int cooldown;

    public int buildVersion;

    int facing;

    /**
     * Applies the state-specific effects of this actor's current action.
     */
    private void handleCommand(int compositeCode, int kind) {
        // Sums a category and an action id into one code. Action ids here stay far below the 65536
        // category step, so one sum names both: 458752 + 323 = 459075, and 131072 + 204 = 131276.
        int combinedCode = category + actionId;
        // The frame word at frameIndex + 6 carries per-frame flags. Bit 0x80 halts horizontal
        // motion once attributes[9] equals attributes[7], and bit 131072 requests a message.
        int actionValue = frameOffsets[frameIndex + 6];
        if ((actionValue & 0x80) != 0 && attributes[9] == attributes[7]) {
            velocity = 0;
            if (state == 10 && actionId == 1) {
                setAnimation(0, 0);
            }
        }
        if ((actionValue & 131072) != 0) {
            // The message id is the word's top byte. For example, 0x05020000 shows message 5. The
            // mask keeps the sign bit and >> is arithmetic, so a top byte of 0x80 or more gives a
            // negative id.
            GameScreen.showMessage(1, (actionValue & ~0xffffff) >> 24);
        }
        switch (state) {
            case 1:
                if (kind == 9 || kind == 27) {
                    velocityY = 0;
                }
                if (actionId == 44) {
                    // The helper is created once and then reused. Each later action 44 only
                    // re-flags it and clears its frame offsets.
                    if (helper == null) {
                        helper = spawnNew(57, 0, posX, posY, 0, 0, 10);
                    }
                    helper.setStatus(32);
                    helper.frameOffsets = null;
                    return;
                }
                if (category == 65536 && (actionId == 1 || actionId == 2 || actionId == 20)) {
                    resetMotion();
                }
                if (category == 720896) {
                    switch (actionId) {
                        case 550:
                            addQueuedSprite(256, animFrame, 3, 5, 0, posX, posY);
                            bonusReady = false;
                            // The autofire and banner reset happen only when the combo had already
                            // run out. The combo is then refilled to 128.
                            if (comboCount <= 0) {
                                GameScreen.autoFire = false;
                                GameScreen.bannerReset = true;
                            }
                            bonus = 0;
                            comboCount = 128;
                            animator = GameScreen.sprites[5];
                            animator2.setSprite(animator);
                            break;
                        case 551:
                            addQueuedSprite(256, animFrame, 3, 5, 0, posX, posY);
                            bonusReady = false;
                            if (comboCount <= 0) {
                                GameScreen.autoFire = false;
                                GameScreen.bannerReset = true;
                            }
                            bonus = 0;
                            comboCount = 128;
                            animator = GameScreen.sprites[22];
                            animator2.setSprite(animator);
                            if (hasFlag(2048)) {
                                setActive(false);
                            }
                            break;
                        case 555:
                        case 556:
                            // Actions 555 and 556 react only when the caller's code is 458752.
                            if (compositeCode == 458752) {
                                changeState(458752, 300, 0);
                            }
                            break;
                        case 557:
                            addQueuedSprite(256, animFrame, 3, 5, 0, posX, posY);
                            animator = GameScreen.sprites[54];
                            animator2.setSprite(animator);
                            clearStatus(4);
                            break;
                        default:
                            break;
                    }
                }
                if (combinedCode == 459075) {
                    setDirection(5);
                }
                if (combinedCode == 459073 || combinedCode == 459077) {
                    setDirection(4);
                }
                // Codes 131273, 131275, 131276, 131278 and 131279 (category 131072 with actions
                // 201, 203, 204, 206 and 207) skip the speed setup below and only check kind 20.
                if (combinedCode != 131276 && combinedCode != 131278 && combinedCode != 131273
                        && combinedCode != 131275 && combinedCode != 131279) {
                    if (combinedCode == 65537 && !isBoosted()) {
                        // 15360 is in the same fixed-point units as posX. The sign follows
                        // isMirrored().
                        velocity = 15360;
                        if (isMirrored()) {
                            velocity = -velocity;
                        }
                    }
                    if (actionId == 52 && counters[7] == 0) {
                        cooldown = 500;
                    }
                    // A boosted actor returns early, so the break below runs only when isBoosted()
                    // is false. Action 2 then moves at 61440 in its facing direction.
                    if (isBoosted()) {
                        if (actionId == 2) {
                            if (velocity < 0) {
                                velocity = -velocity;
                            }
                            velocity = 61440;
                            if (isMirrored()) {
                                velocity = -velocity;
                            }
                        }
                        return;
                    }
                    break;
                }
                if (kind == 20) {
                    return;
                }
                break;
            case 7: 
            if ((actionId != 2007 && actionId != 2009 && actionId != 2011)) {
                    if (actionId == 2008) {
                        clearStatus(8);
                        if (previousActionId == 2009) {
                            // This gives 5000 - 900 * level, so level 2 yields 3200. level is
                            // static, so every actor in state 7 shares the count that action 2009
                            // raises and action 2012 resets.
                            cooldown = 5000 - (3 * level * 300);
                        } else {
                            cooldown = 5000;
                        }
                    } else if (actionId == 2012) {
                        level = 0;
                    }
                } else {
                    cooldown = 300;
                    if (actionId == 2009) {
                        clearStatus(8);
                        level++;
                    }
                }
                break;
            case 10:
                switch (attributes[11]) {
                    case 5:
                        if (actionId == 0) {
                            // Attribute durations are scaled by 100 throughout, so an attribute of
                            // 15 gives a cooldown of 1500.
                            cooldown = attributes[16] * 100;
                        }
                        break;
                    case 7:
                        if (actionId == 0 || actionId == 1) {
                            cooldown = attributes[16] * 100;
                        }
                        if (actionId == 204) {
                            cooldown = attributes[17] * 100;
                        }
                        break;
                    case 9:
                        if (actionId == 203) {
                            cooldown = attributes[16] * 100;
                        }
                        if (actionId == 205) {
                            cooldown = attributes[17] * 100;
                            if (attributes[12] <= 0) {
                                // A non-positive attributes[12] means no target has been chosen
                                // yet. The nearest candidate's animFrame is cached there as a
                                // short id.
                                int[] candidates = collectCandidates();
                                attributes[12] = (short) nearestOf(candidates, 2).animFrame;
                            }
                            BoardState target = findSprite(attributes[12], true);
                            target.setEnabled(true);
                            // This break skips the disabling block below, so action 205 only ever
                            // enables the target.
                            break;
                        }
                        if (actionId != 206 && attributes[12] > 0) {
                            BoardState target = findSprite(attributes[12], true);
                            target.setEnabled(false);
                        }
                        break;
                    default:
                        break;
                }
                // && binds tighter than ||, so this continues only when actionId is 1002 and
                // either isDirection(1) or forcedDirection holds.
                if (!isDirection(1) && !forcedDirection || actionId != 1002) {
                    break;
                }
                velocity = 46080;
                if (forcedDirection) {
                    if (forcedSide == 1) {
                        velocity = -velocity;
                    }
                } else if (player.posX > posX) {
                    velocity = -velocity;
                }
                setAnimation(19, 2);
                return;
            case 11: 
            {
                    int remaining = -1;
                    boolean levelExitSpawned = false;
                    switch (actionId) {
                        case 2001: {
                            player.lives++;
                            // Every 100 lives wraps back down and grants one ammoCounts[1], which
                            // is capped at 99.
                            if (player.lives >= 100) {
                                player.lives -= 100;
                                if (ammoCounts[1] < 99) {
                                    ammoCounts[1]++;
                                }
                                GameScreen.playSound(3);
                            }
                            // ammoCounts[2] mirrors the player's lives after the wrap.
                            ammoCounts[2] = player.lives;
                            remaining = 6;
                            attributes[7] = 0;
                            int[] frameBounds = new int[4];
                            animator.getFrameBounds(frameBounds, animator2.sequence, animator2.frame, 0, 0, transform);
                            // lastX and lastY are screen coordinates, offset by the frame's
                            // top-left corner so the sprite's corner lands at (149, 3). They are
                            // converted with toFixed before use.
                            lastX = 149 - frameBounds[0];
                            lastY = 3 - frameBounds[1];
                            if (counters[6] == 0) {
                                GameScreen.showMessage(1, 3);
                            }
                            break;
                        }
                        case 2003:
                            clearStatus(140);
                            if ((counters[5]) == 0) {
                                GameScreen.showMessage(1, 20);
                            }
                            // counters[5] counts actors spawned by this action. After ten, flag 4
                            // is applied instead of spawning.
                            if ((counters[5]) < 10) {
                                BoardState nectar = spawnNew(11, 0, posX, posY, 0, 0, 21);
                                (nectar).counters[6] = 1;
                                nectar.changeState(655360, 2001, 0);
                                (counters[5])++;
                            } else {
                                applyFlags(4);
                            }
                            break;
                        case 2005: {
                            levelExitSpawned = true;
                            (ammoCounts[3])++;
                            boolean face2player = (attributes[4] & 0x4000) != 0;
                            claimSlot((attributes[2]), (attributes[3]), true, face2player);
                            remaining = 7;
                            (attributes[7]) = 2;
                            (lastX) = 90;
                            (lastY) = 320;
                            break;
                        }
                        case 2007:
                            levelExitSpawned = true;
                            if ((ammoCounts[1]) < 99) {
                                (ammoCounts[1])++;
                            }
                            remaining = 6;
                            (attributes[7]) = 3;
                            (lastX) = 16;
                            (lastY) = 42;
                            break;
                        case 2009:
                            levelExitSpawned = true;
                            (player.lives) = (ammoCounts[0]);
                            remaining = 6;
                            (lastX) = 56;
                            (lastY) = 8;
                            break;
                        case 2011:
                            levelExitSpawned = true;
                            (ammoCounts[4])++;
                            remaining = 6;
                            (attributes[7]) = 4;
                            (lastX) = 188;
                            (lastY) = 22;
                            break;
                        case 2013:
                            levelExitSpawned = true;
                            GameScreen.bannerReset = true;
                            addQueuedSprite(256, -1, 6, 7, 0, posX, posY);
                            finishStageSequence(-1, 0);
                            bonusReady = true;
                            break;
                        case 2015:
                            finishStage(1);
                            break;
                        case 2017:
                            if (isDirection(1)) {
                                remaining = 6;
                                (lastX) = 34;
                                (lastY) = 8;
                                addQueuedSprite(256, -1, 6, 6, 0, posX, posY);
                                // The combo gains 20 per pickup, capped at 100.
                                comboCount += 20;
                                if (comboCount > 100) {
                                    comboCount = 100;
                                }
                            }
                            break;
                        case 2023:
                            (velocity) = FixedMath.fromFixed(97280 * FixedMath.cos(counters[3]));
                            (velocityY) = 0;
                            // velocityY was zeroed just above, so this branch always leaves it at
                            // -2048.
                            if (Math.abs(velocityY) < 2048) {
                                if (velocityY > 0) {
                                    velocityY = 2048;
                                } else {
                                    velocityY = -2048;
                                }
                            }
                            break;
                        case 2025:
                            bonusReady = false;
                            finishStage(2);
                            finishStageSequence(-1, 0);
                            break;
                        case 2027:
                            bonusReady = false;
                            finishStage(3);
                            finishStageSequence(-1, 0);
                            break;
                        case 2030:
                            // This applies only while the player is in category 458752.
                            if ((player.category == 458752)) {
                                bonusReady = false;
                                if ((comboCount) <= 0) {
                                    GameScreen.autoFire = false;
                                    GameScreen.bannerReset = true;
                                    GameScreen.playSound(6);
                                }
                                comboCount = 100;
                                player.changeState(720896, 557, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // Only the level-exit actions play effect 23, and it plays even when remaining
                    // stays -1.
                    if (levelExitSpawned) {
                        playEffect(23, -1, -1);
                    }
                    // Any action that set remaining queues its sprite and returns here. This skips
                    // the break below and the rest of the method.
                    if (remaining >= 0) {
                        (facing) = 0;
                        addQueuedSprite(256, animFrame, 6, remaining, 0, (posX), (posY));
                        (lastX) = FixedMath.toFixed(lastX);
                        (lastY) = FixedMath.toFixed(lastY);
                        clearStatus(140);
                        return;
                    }
                    break;
                }
            case 12:
                if ((actionId == 2000) || (actionId == 2005) ) {
                    GameScreen.drawX = 0;
                    GameScreen.itemOffset = 0;
                    GameScreen.gameOver = false;
                    GameScreen.lastScore = 0;
                    GameScreen.answerReady = false;
                    GameScreen.itemOffset = 0;
                    // Restarting resets the screen state and starts the bonus total at -50.
                    GameScreen.bonusTotal = -50;
                    GameScreen.canContinue = true;
                }
            break;
            case 21:
                if (actionId == 2008) {
                    buildVersion = 301;
                    counters[0] = 3;
                }
                break;
            case 23: 
                if (actionId == 19) {
                    // enter from the left edge or from the top, at a random point along it
                    if (FixedMath.randomBetween(0, 2) == 0) {
                        // The actor enters just outside the camera, 4096 units past its left or
                        // top edge. setPolarVector's second argument is an angle between 16 and
                        // 40.
                        setPosition(cameraX2 - 4096, FixedMath.randomBetween(cameraY2 - 4096, cameraY2 + 40960));
                    } else {
                        setPosition(FixedMath.randomBetween(cameraX2 - 4096, cameraX2 + 30720), cameraY2 - 4096);
                    }
                    setPolarVector(FixedMath.randomBetween(12800, 25600), FixedMath.randomBetween(16, 40));
                }
                break;
            case 24:
                if (actionId == 19) {
                    // The actor starts 4096 units beyond the camera's right edge, corrected by its
                    // own left extent, and drifts left at 1280 to 3840.
                    setPosition(cameraX2 + 61440 + 4096 - bounds[0], FixedMath.randomBetween(cameraY2 + 4096, cameraY2 + 27306));
                    velocity = -FixedMath.randomBetween(1280, 3840);
                }
                break;
            case 28:
                if (actionId == 2004) {
                    cooldown = attributes[7] * 100;
                }
                break;
            case 29: {
                           short r5 = attributes[14];
                BoardState panel = null;
                if ((r5 >= 0)) {
                    panel = findSprite((r5), false);
                    // A panel already in action 1001, 1002 or 1012 counts as absent, so it is not
                    // driven again.
                    if ((panel != null && (panel.actionId == 1002 || panel.actionId == 1001 || panel.actionId == 1012))) {
                        panel = null;
                    }
                }
                if (actionId == 2001) {
                    cooldown = (attributes[11]) * 100;
                    if (panel == null) {
                        // With no panel, the cooldown becomes -10001, the same value cases 36 and
                        // 49 use for an empty duration.
                        cooldown = -10001;
                    }
                }
                // Losing the panel returns this actor to action 2001. Otherwise actions 2001/2002
                // and 2003 send the panel to 203 and 204.
                if ((panel == null && actionId != 2001)) {
                    changeState(0, 2001, 0);
                } else {
                    if (actionId == 2001 || actionId == 2002) {
                    if (panel != null) {
                            panel.changeState(0, 203, 0);
                        }
                    }
                    if (actionId == 2003) {
                        if (panel != null) {
                            panel.changeState(0, 204, 0);
                        }
                    }
                }
                break;
            }
            case 30: 
                if (actionId == 2002) {
                    spawnNew(74, 27, (posX), (posY), actionValue, 0, 7);
                }
                break;
            case 36: if (actionId == 2000) {
                    cooldown = (attributes[7]) * 100;
                    // Zero and negative durations both become -10001 here. Case 49 replaces only
                    // an exact zero.
                    if (cooldown <= 0) {
                        cooldown = -10001;
                    }
                }
                if (actionId == 2003) {
                    cooldown = (attributes[8]) * 100;
                }
                break;
            case 40: if (actionId == 2004) {
                    if (lives > 0) {
                        // lives counts the remaining bombs, and the bomb kind is read from the
                        // last one first. With lives 3 it uses attributes[13], then 12, then 11.
                        spawnBomb((attributes[11 + lives - 1]), (posX), (posY) + (bounds[1]) - 4096);
                        lives--;
                        decrementTarget(animFrame);
                    }
                }
                break;
            case 47: if (actionId == 2001) {
                    velocity = randomInRange(0, 25600);
                    if (randomInRange(0, 1) == 0) {
                        velocity = -velocity;
                    }
                    // keep the wandering inside the range given by attributes 7 and 9
                    if (attributes[7] != attributes[9]) {
                        // posX >> 8 drops the fraction so it can be compared with the whole-unit
                        // bounds in attributes[7] and attributes[9]. At or past a bound, the speed
                        // is turned back inward whatever sign was drawn.
                        if (((posX) >> 8) <= (attributes[7])) {
                            velocity = Math.abs(velocity);
                        } else if (((posX) >> 8) >= (attributes[9])) {
                            velocity = -Math.abs(velocity);
                        }
                    }
                }
                break;
            case 49: if (actionId == 2000) {
                    cooldown = (attributes[8]) * 100;
                    if (cooldown == 0) {
                        cooldown = -10001;
                    }
                }
                if (actionId == 2002) {
                    cooldown = (attributes[7]) * 100;
                } 
                break;
            case 50: 
                if (actionId == 203) {
                    cooldown = (attributes[7]) * 100;
                }
                break;
            case 56: 
                if (actionId == 0) {
                    // Actions 550, 551 and 557 queue an effect and swap the sprite set. 551 also
                    // deactivates the actor when flag 2048 is set.
                    lives = 1;
                    setPosition(FixedMath.toFixed(attributes[2]), FixedMath.toFixed(attributes[3]));
                }
                // An attributes[12] of -2 stops horizontal motion in action 2.
                if (actionId == 2 && attributes[12] == -2) {
                    velocity = 0;
                }
                break;
            case 57: 
                if (actionId == 2000) {
                    cooldown = attributes[7] * 100;
                }
                break;
            case 60: if (actionId == 2000 || actionId == 2002) {
                    cooldown = (attributes[12]) * 100;
                } else if (actionId == 2001 || actionId == 2003) {
                    cooldown = (attributes[13]) * 100;
                }
                break;
            case 61: if (attributes[10] > 0) {
                            // The trigger fires once counters[0] reaches 100 times attributes[10].
                            // A zero or negative attribute never fires it.
                            if ((counters[0]) >= (attributes[10]) * 100) {
                                applyFlags(4);
                            }
                        }
                break;
            case 64: if (actionId == 2001) {
                    if (attributes[9] == 0) {
                        setAnimation(2, 2);
                    } else {
                        setAnimation(1, 2);
                    }
                    counters[2] = 0;
                }
                if (actionId == 2000 || actionId == 40) {
                    cooldown = (attributes[10]) * 100;
                }
                if (actionId == 2002) {
                    cooldown = (attributes[11]) * 100;
                }
                break;
            case 65:
                if (actionId == 2001) {
                    cooldown = (attributes[11]) * 100;
                }
                if (actionId == 2002) {
                    // bestExtents is shared static scratch that each call rebuilds. The rectangle
                    // is the spawn point plus offsets (attributes 7 and 8) and a size (attributes
                    // 9 and 10).
                    bestExtents[0] = FixedMath.toFixed(attributes[2] + attributes[7]);
                    bestExtents[1] = FixedMath.toFixed(attributes[3] + attributes[8]);
                    bestExtents[2] = bestExtents[0] + FixedMath.toFixed(attributes[9]);
                    bestExtents[3] = bestExtents[1] + FixedMath.toFixed(attributes[10]);
                    // Once the player leaves the rectangle, the actor falls back to action 2001.
                    if (!pointInRect((player.posX), (player.posY), bestExtents)) {
                        changeState(0, 2001, 0);
                    }
                }
                break;
            case 66:
                if (actionId == 2002) {
                    spawnNew(74, 27, (posX), (posY), actionValue, 0, 7);
                }
                break;
            case 67:
                switch (actionId) {
                    case 3000:
                        counters[6] = 0;
                        cooldown = 1500;
                        break;
                    case 3002:
                        counters[5] = 0;
                        velocity = 12288;
                        if (isMirrored()) {
                            velocity = -velocity;
                        }
                        // counters[6] is the horizontal distance stored by action 3003, so the
                        // jump weakens as the distance grows. Distance 0 gives -81920, 6144 gives
                        // -40960, and 12288 gives 0.
                        velocityY = -(81920 * (12288 - (counters[6])) / 12288);
                        break;
                    case 3003: {
                        cooldown = 1500;
                        int[] target = targetPosition();
                        counters[6] = Math.abs(target[0] - posX);
                        break;
                    }
                    case 3004:
                        cooldown = 1000;
                        break;
                    case 3006:
                        if (counters[8] == 2) {
                            animator2.play(16, -1);
                            break;
                        }
                        // In mode 3, sound 16 plays only when counters[5] % 3 == 2, that is, on
                        // every third count.
                        if (counters[8] == 3 && counters[5] % 3 == 2) {
                            animator2.play(16, -1);
                        }
                        break;
                    case 3009:
                        cooldown = 5000;
                        break;
                    case 3010:
                        if ((previousActionId == 3017)) {
                            cooldown = 300;
                        } else {
                            cooldown = 1000;
                        }
                        counters[7] = 0;
                        break;
                    case 3015:
                        velocity = -12288;
                        if (isMirrored()) {
                            velocity = -velocity;
                        }
                        velocityY = -81920;
                        break;
                    case 3016:
                        cooldown = 1500;
                        break;
                    default:
                        break;
                }
                break;
            case 72: 
                switch (actionId) {
                    case 3000:
                        counters[5] = 1;
                        counters[6]++;
                        // counters[6] counts up on each action 3000 but is capped at 6.
                        counters[6] = Math.min(6, counters[6]);
                        break;
                    case 3002:
                        cooldown = 1500;
                        break;
                    case 3007:
                        cooldown = 10000;
                        break;
                    case 3010:
                        cooldown = 10000;
                        counters[5] = 0;
                        counters[6] = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 78: 
                if (actionId == 2001) {
                    spawnNew(74, 27, (posX), (posY), actionValue, 0, 7);
                }
                break;
            case 81: {
                counters[0] = 0;
                boolean linked = attributes[14] == 1;
                switch (actionId) {
                    case 2002:
                        linkCounter = 0;
                        // attributes[14] == 1 links this actor to action 2003 instead of 2002.
                        // Only the linked action restarts the actor found through attributes[7].
                        if (!linked) {
                            linkedActor = findSprite(attributes[7], true);
                            if (linkedActor != null) {
                                linkedActor.finishStageSequence(2001, 0);
                                linkedActor.attributes[9] = 0;
                            }
                        }
                        break;
                    case 2003:
                        player.setMirrored(isMirrored());
                        paused = true;
                        if (linked) {
                            linkedActor = findSprite(attributes[7], true);
                            if (linkedActor != null) {
                                // While the linked actor runs, mainUnit is held unless it is the
                                // current focus.
                                if (mainUnit != focusActor()) {
                                    mainUnit.setHeld(true);
                                }
                                linkedActor.finishStageSequence(2001, 0);
                                linkedActor.attributes[9] = 0;
                            }
                        }
                        break;
                    case 2006: {
                        int nextAction = 131123;
                        slotCount = 0;
                        // Action 2006 clears every slot in levelData and resets slotCount before
                        // relaunching the player.
                        for (int k = levelData.length - 1; k >= 0; k--) {
                            levelData[k] = 0;
                        }
                        player.finishStageSequence(nextAction, 0);
                        linkedActor = findSprite(attributes[7], true);
                        if (linkedActor != null) {
                            if (linkedActor.actionId == 0) {
                                linkedActor.finishStageSequence(2001, 0);
                            }
                            linkedActor.attributes[9] = 1;
                        }
                        // place the player at this actor's side, rotated around a pivot near its base, and launch it
                        int angle = FixedMath.toAngle(counters[3]);
                        int offsetX = bounds[2] + player.bounds[2];
                        int offsetY = rectHeight(bounds) - rectHeight(player.bounds);
                        // The pivot sits one third of the width in from the leading edge, at the
                        // bottom of this actor's bounds. Mirroring moves both the pivot and the
                        // offset to the other side.
                        int pivotX = posX + bounds[0] + rectWidth(bounds) / 3;
                        int pivotY = posY + rectHeight(bounds);
                        if (isMirrored()) {
                            offsetX = bounds[0] + player.bounds[0];
                            pivotX = posX + bounds[2] - rectWidth(bounds) / 3;
                        }
                        rotateAround(posX + offsetX, posY + offsetY, -angle, pivotX, pivotY);
                        // rotateAround leaves its result in scratch[2] and scratch[3]. Those
                        // values must be read before any other call reuses scratch.
                        player.posX = scratch[2];
                        player.posY = scratch[3];
                        int speed = 76800;
                        if (isMirrored()) {
                            speed = -speed;
                        }
                        // The launch angle is baseAngle minus the rotation, and its speed sign
                        // follows the mirroring.
                        player.setPolarVector(speed, FixedMath.baseAngle - angle);
                        addQueuedSprite(256, player.animFrame, 3, 1, 0, scratch[2], scratch[3]);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 86: {
                BoardState first = findSprite((attributes[7]), true);
                BoardState second = findSprite((attributes[8]), true);
                if (actionId == 3000) {
                    // Both partner actors must exist. Otherwise neither one changes action.
                    if ((first != null && second != null)) {
                        first.changeState(0, 3002, 0);
                        second.changeState(0, 3002, 0);
                    }
                } else if (actionId == 3002 && (first != null && second != null)) {
                    first.changeState(0, 3001, 0);
                    second.changeState(0, 3001, 0);
                }
                break;
            }
            case 87:
                if (actionId == 3001) {
                    // counters[1] holds a tilt of +30 or -30 degrees for actions 3001 and 3002,
                    // and is zeroed for any other action.
                    counters[1] = FixedMath.toAngle(30);
                    return;
                }
                if (actionId == 3002) {
                    counters[1] = FixedMath.toAngle(-30);
                    return;
                }
                counters[1] = 0;
                break;
            case 89:
                switch (actionId) {
                    case 2001:
                        // Fewer than 3 lives gives counters[10] = 2, otherwise 1.
                        counters[10] = lives < 3 ? 2 : 1;
                        // falls through
                    case 2006:
                        cooldown = attributes[11] * 100;
                        break;
                    case 2002:
                        counters[6] = 0;
                        break;
                    case 2008:
                        counters[5] = 2;
                        counters[11] = attributes[3];
                        cooldown = attributes[11] * 100;
                        break;
                    case 2010:
                        if (lives == 5) {
                            counters[12] = 3;
                        } else {
                            counters[12] = 2;
                        }
                        break;
                    case 2011: {
                        short[] src = getFrameData(attributes[14]);
                        counters[11] = src[3];
                        if (lives > 2) {
                            // counters[12] is 2 or 3 from action 2010, so this gives 5 or 3. Two
                            // or fewer lives always give 7.
                            counters[13] = 2 * (4 - counters[12]) + 1;
                        } else {
                            counters[13] = 7;
                        }
                        break;
                    }
                    case 2015:
                        counters[11] = attributes[3];
                        break;
                    case 2017: {
                        BoardState spawned = spawnFromData(new short[7], 90, 20, posX, posY, 0);
                        spawned.changeState(0, 2001, 0);
                        child = spawned;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 90:
                if (actionId == 2002) {
                    timer = 50;
                    // The timer is set before resortZ so the re-sort sees the new value.
                    resortZ(this);
                } else if (actionId == 2003) {
                    cooldown = 6000;
                } else if (actionId == 2006 || actionId == 2005 || actionId == 2007) {
                    cooldown = 600;
                } else if (actionId == 2009) {
                    timer = 15;
                    resortZ(this);
                }
                break;
            case 91:
                if (actionId == 2000) {
                    setStatus(32);
                    counters[0] = (attributes[2]);
                } else if (actionId == 2001) {
                    clearStatus(32);
                }
                break;
            case 92:
                switch (actionId) {
                    case 2000:
                        setStatus(32);
                        break;
                    case 2002:
                        clearStatus(32);
                        cooldown = attributes[8] * 100;
                        break;
                    case 2004:
                        // Only the first hit stores a checkpoint. Setting checkpointSet makes
                        // later hits keep the first position, with the player's counters 9 and 10
                        // holding it.
                        if (!checkpointSet) {
                            player.counters[9] = posX;
                            player.counters[10] = posY;
                            checkpointTimer = 0;
                            checkpointSet = true;
                        }
                        break;
                    case 2005:
                        addQueuedSprite(256, -1, 31, 5, 0, posX, posY);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** Ends the stage with the given outcome and queues the closing effects. */
    private void finishStage(int kind) {
        // Only outcomes 1 and 3 force the player into action 400 of category 65536.
        if (kind == 1 || kind == 3) {
            player.changeState(65536, 400, 0);
        }
        setDirection(kind);
        GameScreen.autoFire = false;
        GameScreen.bannerReset = true;
        GameScreen.playSound(6);
        // One closing effect is queued at the player's left edge and one at this actor.
        addQueuedSprite(256, -1, 3, 5, 0, player.posX - player.bounds[0], player.posY);
        addQueuedSprite(256, -1, 6, 6, 0, posX, posY);
        bonus = 0;
        // Every outcome clears the bonus and refills the combo to 100.
        comboCount = 100;
    }

    /**
     * Looks up (x, y) in the current level's slot table and, if upgrade is set, stores it there
     * (or clears the slot when valid is set). Returns false only when nothing was found or stored.
     */
    private static boolean claimSlot(short x, short y, boolean upgrade, boolean valid) {
        int i;
        int index = GameScreen.levelIndex;
        index *= 7;
        short n = GameScreen.levelData[index + 0];
        // An empty or negative count reports success without touching the table.
        if (n <= 0) {
            return true;
        }
        // Each level owns 7 shorts in levelData starting at 7 * levelIndex: a count, then three
        // (x, y) pairs.
        for (i = n; i < 3; i++) {
            int index2 = index + (i * 2);
            if ((GameScreen.levelData[(index2 + 1)] == x && GameScreen.levelData[(index2 + 2)] == y)) {
                return true;
            }
        }
        if ((upgrade)) {
            // A store writes pair n - 1 and then lowers the count, so slots fill from the last
            // pair down. With n = 3 it writes offsets 5 and 6 and leaves the count at 2.
            i = index + (((n - 1) * 2));
            // A set valid flag zeroes the pair instead of storing (x, y). Case 2005 passes bit
            // 0x4000 of attributes[4] here.
            if (valid) {
                GameScreen.levelData[(i + 1)] = 0;
                GameScreen.levelData[(i + 2)] = 0;
            } else {
                GameScreen.levelData[(i + 1)] = x;
                GameScreen.levelData[(i + 2)] = y;
            }
            --GameScreen.levelData[index];
        } else {
            return false;
        }
        return true;
    }
}
