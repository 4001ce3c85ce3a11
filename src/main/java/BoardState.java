final class BoardState {

    BoardState next;
    BoardState prevByPriority;
    static BoardState head;
    BoardState nextByZ;
    BoardState next2;
    static BoardState head2;
    int state = -1;
    int animFrame;
    int transform;
    int flags;
    int lives = 3;
    int depth;
    int delay;
    short[] attributes;
    int[] counters = new int[15];
    static int[] scratch = new int[32];
    Sprite animator;
    SoundPlayer animator2;
    BoardState child;
    static BoardState player;
    static BoardState[] actors;
    static BoardState target;
    public static int activeCount;
    public static int currentIndex;
    public static int level;
    public static BoardState currentActor;
    public static BoardState cameraTarget;
    public static int frameTicks;
    public static boolean paused;
    public static boolean paused2;
    int posX;
    int posY;
    int velocity;
    int velocityY;
    int offsetX2;
    int offsetY;
    int animOffsetX;
    int animOffsetY;
    int lastX;
    int lastY;
    int[] bounds = new int[4];
    int[] altBounds = new int[4];
    static int[] buttonState = new int[4];
    static int[] bestExtents = new int[4];
    static int[] collisionBuffer = new int[4];
    int angle;
    public static boolean debugMode;
    public static boolean alerted;
    public static int animDefaultState;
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
    public static boolean hasSave;
    public static int countdown;
    public static boolean disabled;
    public static int count;
    public static int currentAction;
    public static int[] ammoCounts = new int[10];
    public static int blinkTimer;
    public static BoardState lastObject;
    public static boolean bonusReady;
    public static BoardState lastTarget;
    private static int baseIndex;
    public static boolean boardFull;
    public static int gridY;
    public static int cameraX;
    public static int cameraY;
    public static int coins;
    public static boolean levelFlag;
    public static int garbageRows;
    public static int comboCount;
    public static int bonus;
    public static int entityCount;
    public static boolean isLooping;
    public static BoardState activeSprite;
    public static int spawnReserve;
    public static long randomSeed;
    public static BoardState targetActor;
    public static short energy;
    public static int comboCount2;
    public static int[] levelData = new int[15];
    public static int levelDataCount;
    public static int[] comboFlags = new int[15];
    public static int historyIndex;
    public static int[] effectTable = new int[25];
    static int bodyOffsetX;
    static int bodyOffsetY;
    static int[] bodyX = new int[60];
    static int[] bodyY = new int[60];
    static boolean debugView;
    static int mapSize = 4096;
    public static int[][] grid = new int[64][8];
    public static int layerCount;
    static BoardState mainUnit;
    static BoardState parent;
    static int cameraX2;
    static int cameraY2;
    static int maxAccelX;
    static int maxAccelY;
    static BoardState playerSprite;
    static BoardState enemySprite;
    static BoardState bulletSprite;
    static boolean cameraLocked;
    static int cameraDelay;
    static int cameraAnchorX;
    public static int exitCount;
    public static int offsetX;
    public static int menuIndex;
    static int[] animTable;
    public int category;
    public int actionId;
    public int boundsRight;
    public int boundsBottom;
    public int[] frameOffsets;
    public int frameIndex;
    public int cooldown;
    public int buildVersion;
    public static int levelWidth;
    public static int levelHeight;
    public int[] altTable;
    public int seqIndex;
    public int altIndex;
    int facing;
    int flagBits;
    int targetIndex;
    int lockId;
    int deltaX;
    int deltaY;
    int pendingF;
    static int[] eventQueue = new int[20];
    static int eventCount = 0;
    static int hitCount = 0;
    static final int[] cornerOffsetX = new int[]{128, -128, 128, -128};
    static final int[] cornerOffsetY = new int[]{-128, -128, 128, 128};
    private static final short[] stepOffsetX = new short[]{(short) 1, (short) 1, (short) 0, (short) 0};
    private static final short[] stepOffsetY = new short[]{(short) 1, (short) 1, (short) -1, (short) -1};
    static final int[] neighborOffsets = {-1, 0, 0, -1, 1, 0, 0, 1};
    static final int[] buttonMap = new int[]{4, 264, 7, 261, 8, 1, 5, 6, 519, 773, 0, 258, 517, 518, 2, 3};

    private void syncAnimation() {
        if ((this.flags & 256) != 0) {
        } else {
            if (hasDataFlag(8)) {
                animOffsetX = ImageUtil.toFixed(getOffsetX());
                animOffsetY = ImageUtil.toFixed(getOffsetY());
            }
            if (animator2 != null && !hasStatus(262144)) {
                int animSrc = animator2.currentAnimation;
                int animDst = animator2.currentFrame;
                // Status 512 stores the animation and frame from before this tick's update in
                // counters 12 and 11.
                if (hasStatus(512)) {
                    counters[12] = animSrc;
                    counters[11] = animDst;
                }
                // restart a looping animation once it has run out
                if (hasStatus(32768) && isAnimationDone()) {
                    animator2.setAnimation(animSrc, 1);
                }
                animator2.update(GameScreen.frameStep);
                updateClipRect();
                // A frame number lower than before the update means the animation wrapped, so the
                // tracked offsets start again from zero.
                if (hasDataFlag(8) && animator2.currentFrame < animDst) {
                    animOffsetX = 0;
                    animOffsetY = 0;
                }
            }
        }
    }


    private void updateLayout() {
        if (hasStatus(65536)) {
        } else {
            updateState();
        }
    }

    static void runScriptedSprites() {
        if (parent == null) {
            mainUnit = getTemplate();
        }
        for (int i = 0; i < GameScreen.counter; i++) {
            short[] layout;
            if ((layout = GameScreen.levelLayouts[i]) != null) {
                int visible = 0;
                // 12352 is 8192 + 4096 + 64. A layout that is already live (4096), marked removed
                // (8192) or has bit 64 set is not instantiated again.
                if ((layout[4] & 12352) == 0 && hitTest(layout, ImageUtil.toFixed(layout[2]), ImageUtil.toFixed(layout[3]))) {
                    visible = 1;
                }
                // Clearing 8192 once such a layout is out of view lets it spawn again when it next
                // comes into view. The listed types keep the mark.
                if ((layout[4] & 8192) != 0 && layout[0] != 21 && layout[0] != 11 && layout[0] != 13 && layout[0] != 3 && layout[0] != 4 && layout[0] != 40 && layout[0] != 5 && !hitTest(layout, ImageUtil.toFixed(layout[2]), ImageUtil.toFixed(layout[3]))) {
                    layout[4] &= -8193;
                }
                if (visible != 0) {
                    if (layout[0] == 11) {
                        // A type-11 layout in state 2 moves to state 1 only when claimSlot
                        // succeeds.
                        if ((layout[6] == 2) && claimSlot(layout[2], layout[3], false, false)) {
                            layout[6] = 1;
                        }
                    }
                    instantiate(layout);
                }
            }
        }
    }

    private static boolean hitTest(short[] layout, int locationX, int locationY) {
        // Type 1, types 200 and up, and the layout whose id equals the template's animFrame are
        // always treated as visible.
        if (layout[0] == 1 || layout[0] >= 200 || layout[1] == getTemplate().animFrame) {
            return true;
        }
        if (layout[0] == 23 || layout[0] == 24 || layout[0] == 68) {
            return true;
        }
        if (layout[0] == 91 || (layout[0] == 0 && (layout[13] & 4) != 0)) {
            return true;
        }
        boolean hitD;
        if (layout[0] == 0 || layout[0] == 37) {
            // type 37 keeps its size data two slots further on
            int shift = 0;
            if (layout[0] == 37) {
                shift = 2;
            }
            hitD = isRectVisible(locationX, locationY,
                    ImageUtil.toFixed(layout[10 + shift]) * layout[8 + shift],
                    ImageUtil.toFixed(layout[11 + shift]) * layout[9 + shift]);
        } else if (layout[0] == 3 && layout[1] != parent.animFrame && player != null) {
            // Type 3 counts as visible only while the player's position lies inside the layout's
            // rectangle.
            bestExtents[0] = ImageUtil.toFixed(layout[2]);
            bestExtents[1] = ImageUtil.toFixed(layout[3]);
            bestExtents[2] = ImageUtil.toFixed(layout[2] + layout[6]);
            bestExtents[3] = ImageUtil.toFixed(layout[3] + layout[7]);
            // With layout flag 8 and a nonzero slot 8, the bottom grows by 12288. If the height is
            // under 320, the top is then set 81920 above the new bottom.
            if ((layout[12] & 8) != 0 && layout[8] != 0) {
                bestExtents[3] += 12288;
                if (layout[7] < 320) {
                    bestExtents[1] = bestExtents[3] - 81920;
                }
            }
            hitD = pointInRect(player.posX, player.posY, bestExtents);
        } else if (layout[0] == 19) {
            hitD = isRectVisible(locationX, locationY, ImageUtil.toFixed(layout[6]), ImageUtil.toFixed(layout[7]));
        } else if (layout[0] == 4) {
            hitD = isRectVisible(locationX, locationY, ImageUtil.toFixed(layout[6]), ImageUtil.toFixed(layout[7]));
        } else if (layout[0] == 61) {
            hitD = isRectVisible(locationX, locationY, ImageUtil.toFixed(layout[7]), ImageUtil.toFixed(layout[8]));
        } else if (layout[0] == 2) {
            hitD = isRectVisible(locationX + ImageUtil.toFixed(layout[8]),
                    locationY + ImageUtil.toFixed(layout[9]),
                    ImageUtil.toFixed(layout[10]),
                    ImageUtil.toFixed(layout[11]));
        } else if (layout[0] == 33) {
            hitD = isRectVisible(locationX, locationY, ImageUtil.toFixed(layout[10]) * layout[9], 0);
        } else if (layout[0] == 51) {
            hitD = isRectVisible(locationX, locationY, ImageUtil.toFixed(layout[7]), ImageUtil.toFixed(layout[8]));
        } else if (layout[0] == 29 || layout[0] == 30 || layout[0] == 65) {
            hitD = isShapeVisible(layout);
        } else if (layout[0] == 53) {
            hitD = isRectVisible(ImageUtil.toFixed(layout[2]),
                    ImageUtil.toFixed(layout[3]),
                    ImageUtil.toFixed(layout[9]),
                    ImageUtil.toFixed(layout[10]));
        } else if (layout[0] == 18) {
            hitD = isRectVisible(ImageUtil.toFixed(layout[2]),
                    ImageUtil.toFixed(layout[3]),
                    ImageUtil.toFixed(layout[12]),
                    ImageUtil.toFixed(layout[13]));
        } else if (layout[0] == 35) {
            hitD = isRectVisible(ImageUtil.toFixed(layout[2]),
                    ImageUtil.toFixed(layout[3]),
                    ImageUtil.toFixed(layout[15]),
                    ImageUtil.toFixed(layout[16]));
        } else if (layout[0] == 59) {
            // Type 59 is widened by 61440 on each side, so its width is (width + 61440) * 2.
            hitD = isRectVisible(ImageUtil.toFixed(layout[2]) - 61440,
                    ImageUtil.toFixed(layout[3]),
                    (ImageUtil.toFixed(layout[8]) + 61440) * 2,
                    ImageUtil.toFixed(layout[9]));
        } else if (layout[0] == 64) {
            hitD = isRectVisible(ImageUtil.toFixed(layout[2]),
                    ImageUtil.toFixed(layout[3]),
                    ImageUtil.toFixed(layout[12]),
                    ImageUtil.toFixed(layout[13]));
        } else if (layout[0] == 60) {
            // Type 60 uses a square of side slot8 * slot9 centred on its position.
            int size = ImageUtil.toFixed(layout[8] * layout[9]);
            hitD = isRectVisible(locationX - (size >> 1), locationY - (size >> 1), size, size);
        } else if ((layout[5] & 1024) != 0) {
            // This is a fixed 480 by 640 box centred on the position.
            hitD = isRectVisible(locationX - 240, locationY - 320, 480, 640);
        } else {
            hitD = isPointVisible(locationX, locationY);
        }
        return hitD;
    }

    public static int getGroup(short[] layout) {
        short spriteIndex = -1;
        if (layout[0] == 0) {
            spriteIndex = layout[7];
        } else if (layout[0] < 200) {
            // Negative saveBuffer entries mean the type has no sprite group. Types 200 and up
            // always return -1.
            if (GameScreen.saveBuffer[layout[0]] >= 0) {
                spriteIndex = GameScreen.saveBuffer[layout[0]];
            }
        }
        return spriteIndex;
    }

    public static long flagsForType(int type) {
        long u1 = 0;
        if (type != -1) {
            // Java masks a long shift count to six bits, so type 65 sets the same bit as type 1.
            // Type -1 sets no bit of its own, and the extra bits below are added only for the
            // listed types.
            u1 = 1L << type;
        }

        if (type == 1) {
            u1 = (u1) | 8;
            u1 = (u1) | 4096;
        } else if (type == 30) {
            u1 |= (((long) 1) << 31);
            u1 |= (((long) 1) << 54);
        } else if (type == 40) {
            u1 |= (((long) 1) << 33);
        } else if (type == 41) {
            u1 |= (((long) 1) << 24);
            u1 |= (((long) 1) << 5);
        } else if (type == 44) {
            u1 |= (((long) 1) << 39);
        } else if (type == 46) {
            u1 |= (((long) 1) << 19);
            u1 |= (((long) 1) << 20);
            u1 |= (((long) 1) << 5);
            u1 |= (((long) 1) << 22);
        } else if (type == 38) {
            u1 |= (((long) 1) << 5);
            u1 |= (((long) 1) << 22);
        } else if (type == 55) {
            u1 |= (((long) 1) << 5);
            u1 |= (((long) 1) << 31);
        }
        return u1;
    }


    final void deactivate(boolean z) {
        boolean remove = z;
        // Removal is forced for data flag 1 outside states 13 and 40. It is also forced for a
        // state-11 object with status 4 and lockId -1 once posY is more than 40 * 1024 = 40960
        // below cameraY2.
        if (hasDataFlag(1) && state != 13 && state != 40 || state == 11 && hasStatus(4) && lockId == -1 && posY > cameraY2 + 40 * 1024) {
            remove = true;
        }
        if (remove) {
            // A handler result of 2 vetoes the change, and the object stays fully live. Event 101
            // is sent for removal and 100 for a plain deactivation.
            if ((handleEvent(this, 101, 0)) == 2) {
                return;
            }
        } else if ((handleEvent(this, 100, 0)) == 2) {
            return;
        }
        // attributes is the same array held in levelLayouts, so clearing 4096 there lets
        // runScriptedSprites instantiate this layout again.
        attributes[4] &= -4097;
        clearStatus(4096);
        if (remove) {
            attributes[4] |= 8192;
            setStatus(8192);
        }
        if ((16384 & attributes[4]) != 0) {
            GameScreen.handleMap.remove(new Integer(animFrame));
            GameScreen.levelLayouts[attributes[attributes.length - 1]] = null;
        }
        destroy();

    }

    private void activate() {
        attributes[4] |= 4096;
        setStatus(4096);
        applyAction();
        // The object with state 1 becomes the player when it is activated.
        if (state == 1) {
            player = this;
            setTarget(this, true);
        }
    }

    final boolean hasStatus(int setmask) {
        if ((transform & setmask) != 0) {
            return true;
        }
        return false;
    }

    private boolean hasDataFlag(int i) {
        if ((flags & i) != 0) {
            return true;
        }
        return false;
    }

    final void setStatus(int setmask) {
        transform |= setmask;
    }

    final void clearStatus(int setmask) {
        transform &= ~setmask;
    }


    private boolean isMirrored() {
        return hasStatus(1);
    }

    private void setMirrored(boolean flipped) {
        if (flipped == hasStatus(1)) {
            return;
        }
        if (flipped) {
            transform |= 1;
        } else {
            transform &= -2;
        }
        // The left and right edges are swapped and negated so the box mirrors about the origin.
        // For example, left -10 and right 30 become left -30 and right 10. The early return above
        // prevents a second swap from undoing this.
        int tempCb = bounds[0];
        bounds[0] = -bounds[2];
        bounds[2] = -tempCb;
    }

    private void flipHorizontal() {
        setMirrored(isMirrored() ? false : true);
        velocity = -velocity;
    }

    /**
     * State 58 with actions 2002 or 2004 changes state instead of turning around. Every other case
     * mirrors the object and reverses its velocity.
     */
    private void advanceState() {
        int actionState = state;
        switch (actionState) {
            case 58:
                if (actionId == 2002) {
                    changeState(0, 2001, 0);
                    return;
                }
                if (actionId == 2004) {
                    changeState(0, 2005, 0);
                    return;
                }
                break;
            default:
                break;
        }
        flipHorizontal();
    }

    private static int randomInRange(int min, int max) {
        if (min == max) {
            return min;
        }
        int randomValue = ImageUtil.nextRandom();
        if (randomValue < 0) {
            randomValue = -randomValue;
        }
        // The result is inclusive of both ends. For example, min 2 and max 5 gives min plus a
        // remainder of 0 to 3, so one of 2, 3, 4 or 5.
        return min + (randomValue) % (max - min + 1);
    }

    private int tileAt(int animation, int frame) {
        if (animation < 0) {
            animation = animator2.currentAnimation;
            frame = animator2.currentFrame;
        }
        int imgx = animator.getFrameIndex(animation, frame);
        return animator.getImageId(imgx);

    }

    /**
     * Yields an all-zero box when there is no sprite, no current animation, or status 32 is set.
     * An animation below zero means the current animation and frame.
     */
    private int[] computeBounds(int[] out, int index, int animation, int frame) {
        if (animator != null && animator2.currentAnimation != -1 && !hasStatus(32)) {
            if (animation < 0) {
                animation = animator2.currentAnimation;
                frame = animator2.currentFrame;
            }
            if ((animator.flags & 32768) != 0) {
                animator.getHitBox(animation, frame, index, out, transform & 2);
                // A zero-width hitbox yields an all-zero box.
                if (out[2] == 0) {
                    out[3] = out[2];
                    out[0] = out[3];
                    out[1] = out[3];
                    return out;
                }
                int imgx = animator.animationStart[animation] + frame;
                int k = 0;
                int l = 0;
                // With data flag 8, frame offsets are tracked in animOffsetX/Y, so they are not
                // added to the box again.
                if (!hasDataFlag(8)) {
                    k = animator.getOffsetX(imgx);
                    l = animator.getOffsetY(imgx);
                }
                out[0] = (ImageUtil.toFixed(out[0] + k));
                out[1] = (ImageUtil.toFixed(out[1] + l));
                out[2] = out[0] + (ImageUtil.toFixed(out[2]));
                out[3] = out[1] + (ImageUtil.toFixed(out[3]));
            } else if (index == 0) {
                animator.getBounds(out, animation, frame, 0, 0, transform & 2);
                out[0] = ImageUtil.toFixed(out[0]);
                out[1] = ImageUtil.toFixed(out[1]);
                out[2] = ImageUtil.toFixed(out[2]);
                out[3] = ImageUtil.toFixed(out[3]);
            } else {
                // Only index 0 has a box when the sprite has no hitbox data. Any other index
                // yields an all-zero box.
                out[3] = 0;
                out[2] = out[3];
                out[0] = out[2];
                out[1] = out[0];
                return out;
            }
            return out;
        }
        out[3] = 0;
        out[2] = out[3];
        out[0] = out[2];
        out[1] = out[0];
        return out;
    }

    private int getOffsetX() {
        if (animator == null || animator2.currentAnimation == -1) {
            return 0;
        }
        int imgx = animator.animationStart[animator2.currentAnimation] + animator2.currentFrame;
        // Only the X offset is negated when mirrored; the Y offset is unchanged.
        if (isMirrored()) {
            return -animator.getOffsetX(imgx);
        }
        return animator.getOffsetX(imgx);
    }

    private int getOffsetY() {
        if (animator == null || animator2.currentAnimation == -1) {
            return 0;
        }
        int imgx = animator.animationStart[animator2.currentAnimation] + animator2.currentFrame;
        return animator.getOffsetY(imgx);
    }

    public final void setAnimation(int animation, int mode) {
        if (hasDataFlag(8)) {
            if (animation != animator2.currentAnimation) {
                animOffsetX = 0;
                animOffsetY = 0;
            } else {
                animOffsetX = (ImageUtil.toFixed(getOffsetX()));
                animOffsetY = (ImageUtil.toFixed(getOffsetY()));
            }
        }
        if (animator2 == null) {
            System.out.println(new StringBuffer().append("_animationPlayer is NNNNNUUUUULLLLLLLLLL!!!!!!!!!!!!!!!!   ").append(state).toString());
        }
        int flipped = -1;
        int drawY = posY;
        if ((mode & 2) != 0) {
            flipped = 1;
        }
        // Mode 1 forces a restart. Setting animation -1 first makes an unchanged animation start
        // again.
        if ((mode & 1) != 0 && animator2.currentAnimation == animation) {
            animator2.setAnimation(-1, flipped);
        }
        // Modes 4 and 8 keep the bottom edge (bounds[3]) or top edge (bounds[1]) in place across
        // the switch. For example, with posY 0, old bounds[3] 100 and new bounds[3] 60, posY
        // becomes 100 - 60 = 40.
        if ((mode & 4) != 0) {
            drawY += bounds[3];
        }
        if ((mode & 8) != 0) {
            drawY += bounds[1];
        }
        animator2.setAnimation(animation, flipped);
        if ((mode & 16) != 0) {
            animator2.setFrame(animator2.getFrameCount() - 1);
        }
        updateClipRect();
        if ((mode & 4) != 0) {
            drawY -= bounds[3];
        }
        if ((mode & 8) != 0) {
            drawY -= bounds[1];
        }
        posY = drawY;
        // Mode 32 sets status 262144, which makes syncAnimation stop stepping this animation.
        if ((mode & 32) == 0) {
            clearStatus(262144);
        } else {
            setStatus(262144);
        }
        if ((mode & 64) == 0) {
        } else {
            velocity = 0;
            setDrawY(0);
        }
    }


    private boolean isAnimationDone() {
        if (animator2 != null && !animator2.isFinished()) {
            return false;
        }
        return true;
    }


    static BoardState spawnFromData(short[] levelLayout, int newState, int newId, int x, int y, int type) {
        // The copy has one extra slot at the end that holds this layout's index in levelLayouts.
        // deactivate() reads that slot to null the entry.
        short[] state = new short[levelLayout.length + 1];
        System.arraycopy(levelLayout, 0, state, 0, levelLayout.length);
        state[0] = (short) newState;
        // mapHeight is post-incremented, so each spawned layout gets a fresh id, which is also its
        // handleMap key.
        state[1] = (short) ((GameScreen.mapHeight++));
        state[2] = (short) ImageUtil.fromFixed(x);
        state[3] = (short) ImageUtil.fromFixed(y);
        // Bit 16384 marks a spawned layout. deactivate() removes only those from handleMap and
        // levelLayouts.
        state[4] = (short) (type | 16384);
        state[6] = (short) newId;
        state[state.length - 1] = (short) GameScreen.counter;
        GameScreen.levelLayouts[GameScreen.counter++] = state;
        GameScreen.handleMap.put(new Integer(state[1]), state);
        return instantiate(state);
    }

    private static BoardState spawnNew(int state, int activityId, int x, int y, int flags, int type2, int deciCount) {
        // spawnFromData writes slots 0 to 6, so the layout needs at least 7 entries. A larger
        // deciCount keeps the extra slots at zero.
        short[] layout = new short[Math.max(7, deciCount)];
        layout[5] = (short) type2;
        return spawnFromData(layout, state, activityId, x, y, flags);
    }


    private static BoardState instantiate(short[] layout) {
        // Bit 4096 is set by load() and cleared by deactivate(). While it is set, the existing
        // object is looked up by id instead of building a duplicate.
        if ((layout[4] & 4096) != 0) {
            return (findCachedFrame(layout[1], false));
        }
        BoardState newObject = new BoardState();
        newObject.load(layout);
        insertIntoLists(newObject);
        return newObject;
    }

    /**
     * Moves an entry only when it is out of order with a neighbour, for example after its depth
     * changed. It unlinks the entry and re-inserts it by walking from head2.
     */
    static void resortZ(BoardState pair) {
        if (pair.nextByZ != null && (pair.depth > pair.nextByZ.depth || pair.depth == pair.nextByZ.depth && pair.animFrame >= pair.nextByZ.animFrame)
                || pair.next2 != null && (pair.depth < pair.next2.depth || pair.depth == pair.next2.depth && pair.animFrame < pair.next2.animFrame)) {
            // Here "before" is the following node (nextByZ) and "after" is the preceding one
            // (next2). With no preceding node the entry is head2, so head2 passes to the follower.
            BoardState before = pair.nextByZ;
            BoardState after = pair.next2;
            if (before != null) {
                before.next2 = after;
            }
            if (after == null) {
                head2 = before;
            } else {
                after.nextByZ = before;
            }
            insertZ(pair);
        }
    }

    private static void insertIntoLists(BoardState pair) {
        // Only entries with delay below 10001 join the priority list; every entry joins the
        // z-list. destroy() uses the same test, so delay must not cross 10001 while an entry is
        // linked, or it gets unlinked from a list it is not in.
        if (pair.delay < 10001) {
            insertPriority(pair);
        }
        insertZ(pair);
    }

    /**
     * The priority list is sorted by ascending delay, with animFrame breaking ties. runFrame
     * relies on this to stop its movement pass at the first delay of 10000 or more.
     */
    private static void insertPriority(BoardState pair) {
        BoardState lastSibling = null;
        BoardState sibling = head;
        while (sibling != null && (pair.delay > sibling.delay || pair.delay == sibling.delay && pair.animFrame >= sibling.animFrame)) {
            lastSibling = sibling;
            sibling = sibling.next;
        }
        pair.prevByPriority = lastSibling;
        pair.next = sibling;
        if (lastSibling == null) {
            head = pair;
        } else {
            lastSibling.next = pair;
        }
        if (sibling != null) {
            sibling.prevByPriority = pair;
        }
    }

    /**
     * The z-list runs forward through nextByZ and back through next2, starting at head2 with the
     * smallest depth. Equal depths are ordered by animFrame, and the >= test puts a new entry
     * after an existing one with the same animFrame.
     */
    private static void insertZ(BoardState pair) {
        BoardState lastSibling = null;
        BoardState sibling = head2;
        while (sibling != null && (pair.depth > sibling.depth || pair.depth == sibling.depth && pair.animFrame >= sibling.animFrame)) {
            lastSibling = sibling;
            sibling = sibling.nextByZ;
        }
        pair.next2 = lastSibling;
        pair.nextByZ = sibling;
        if (lastSibling == null) {
            head2 = pair;
        } else {
            lastSibling.nextByZ = pair;
        }
        if (sibling != null) {
            sibling.next2 = pair;
        }
    }

    private void destroy() {
        if (delay < 10001) {
            unlinkPriority();
        }
        unlinkZ();
        GameScreen.imageCache.remove(new Integer((animFrame)));
        child = null;
    }

    private void unlinkPriority() {
        if (prevByPriority != null) {
            prevByPriority.next = next;
        } else {
            head = next;
        }
        if (next != null) {
            next.prevByPriority = prevByPriority;
        }
    }

    private void unlinkZ() {
        if (next2 != null) {
            next2.nextByZ = nextByZ;
        } else {
            head2 = nextByZ;
        }
        if (nextByZ != null) {
            nextByZ.next2 = next2;
        }
    }

    static void destroyAll() {
        while (head != null) {
            head.destroy();
        }
        // The first loop empties the priority list. Entries with delay 10001 or more are only on
        // the z-list, so they are cleared here. Each destroy() unlinks the current head, which is
        // what ends both loops.
        while (head2 != null) {
            head2.destroy();
        }
    }

    static void tickAll() {
        for (BoardState sprite = head2; sprite != null; sprite = sprite.nextByZ) {
            sprite.processAction();
            // Animation stepping is skipped while GameScreen.dirty is set; actions still run.
            if (!GameScreen.dirty) {
                sprite.syncAnimation();
            }
        }
    }

    static void runFrame() {
        prepareFrame();
        runScriptedSprites();
        // Because the list is sorted by delay, stopping at the first delay of 10000 or more skips
        // every later entry as well.
        for (BoardState list = head; list != null && (list.delay < 10000); list = list.next) {
            list.updateMovement();
        }
        boardFull = false;
        coins = 0;
        for (BoardState list = head; list != null; list = list.next) {
            if (!list.hasStatus(32768)) {
                if (list.hasStatus(136) && !list.hasStatus(16) && (list.delay < 200)) {
                    // The contact loop starts each entry from its own altBounds. It repeats
                    // updateContacts/processEvents until processEvents reports no further move,
                    // and hitCount counts the passes.
                    System.arraycopy(list.altBounds, 0, bestExtents, 0, list.altBounds.length);
                    list.resetFrame();
                    hitCount = 0;
                    boolean moved;
                    do {
                        list.updateContacts();
                        moved = list.processEvents();
                        hitCount++;
                    } while (moved);
                }
                list.advance();
                list.updateLayout();
            }
        }
    }


    private void load(short[] layout) {
        // Registering by id lets instantiate() and findCachedFrame return this object while layout
        // bit 4096 stays set.
        GameScreen.imageCache.put(new Integer((layout[1])), this);
        layout[4] |= 4096;
        state = layout[0];
        animFrame = layout[1];
        flags = layout[5];
        // attributes shares the layout array rather than copying it, so later flag edits show up
        // in levelLayouts.
        attributes = layout;
        lives = 3;
        animOffsetX = 0;
        animOffsetY = 0;
        for (int i = counters.length - 1; i >= 0; i--) {
            counters[i] = 0;
        }
        if ((attributes[5] & 4) != 0) {
            Integer key = new Integer((layout[1]));
            Object cached = null;
        }
        transform = layout[4];
        setPosition(ImageUtil.toFixed(layout[2]), ImageUtil.toFixed(layout[3]));
        animator = null;
        int group = getGroup(layout);

        // Types 63 and 15 always use the first effect sprite. Other types use their group's
        // sprite, or none when the group is -1.
        if (state != 63 && state != 15) {
            if (group != -1) {
                animator = GameScreen.sprites[group];
            }
        } else {
            animator = GameScreen.effectList[0];
        }

        if (animator != null) {
            animator2 = new SoundPlayer(animator, layout[2], layout[3]);
        }
        updateClipRect();
        activate();
    }

}
